/*
 * Adapts search-result rows from a cursor: the title comes from column 6, the subtitle from 7 and
 * the thumbnail URL from 8, and a tap passes columns 6 and 9 to an optional listener. Row views
 * come from d_4.newView. Each bind positions the shared cursor, calls B and d_4.bindView, then
 * installs a click listener.
 */
package com.dortalor.spincasttv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class SearchAdapter extends d.a.a.a<SearchAdapter.SearchViewHolder> {

	private SearchItemClickListener itemClickListener;

	public interface SearchItemClickListener {
		void onItemClick(View view, String[] values);
	}

	public class SearchViewHolder extends d.a.a.b_2 implements View.OnClickListener {
		public View itemView;
		public final TextView titleView;
		public final TextView subtitleView;
		public final ImageView thumbView;
		public final ImageLoader imageLoader = ImageLoader.getInstance();

		public SearchViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			this.itemView.setOnClickListener(this);
			this.titleView = this.itemView.findViewById(R.id.textView_search_videotitle);
			this.subtitleView = this.itemView.findViewById(R.id.textView_search_videosubtitle);
			this.thumbView = this.itemView.findViewById(R.id.imageView_search_videothumb);
		}

		/**
		 * Reads whichever row the cursor is on and never moves it.
		 */
		@Override
		public void L(Cursor cursor) {
			titleView.setText(cursor.getString(6));
			subtitleView.setText(cursor.getString(7));
			imageLoader.displayImage(cursor.getString(8), thumbView);
		}

		@Override
		public void onClick(View view) {
		}
	}

	public SearchAdapter(Context context) {
		super(context);
		this.C(null, 0, R.layout.search_rowlayout, false);
	}

	@Override
	public SearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new SearchViewHolder(this.d_4.newView(this.c, this.d_4.getCursor(), parent));
	}

	@Override
	public void onBindViewHolder(SearchViewHolder holder, final int position) {
		// Positions the shared cursor first so every read for this row sees the right data.
		this.d_4.getCursor().moveToPosition(position);
		this.B(holder);
		this.d_4.bindView(null, this.c, this.d_4.getCursor());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Repositioned at tap time since later binds move the same cursor; tapping row 2
				// reads getString(6) and getString(9) from row 2.
				SearchAdapter.this.d_4.getCursor().moveToPosition(position);
				// If no listener is set, the tap is dropped.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(view, new String[] {SearchAdapter.this.d_4.getCursor().getString(6), SearchAdapter.this.d_4.getCursor().getString(9)});
				}
			}
		});
	}

	void setOnItemClickListener(SearchAdapter.SearchItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
}
