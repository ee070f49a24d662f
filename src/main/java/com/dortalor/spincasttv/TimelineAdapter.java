/*
 * Lists timeline entries from a cursor. Each row view is made by d_4.newView from the current
 * cursor. onBindViewHolder moves the shared cursor to the row, calls B and d_4.bindView, and sets
 * a per-row click listener that hands the row's values to one optional TimelineItemClickListener.
 */
package com.dortalor.spincasttv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Cursor-backed timeline list; uses the same column layout as FavoritesAdapter: 2 title, 3
 * subtitle, 4 thumbnail, and the tap passes columns 2 and 6.
 */
public class TimelineAdapter extends d.a.a.a<TimelineAdapter.TimelineViewHolder> {

	private TimelineItemClickListener itemClickListener;

	public interface TimelineItemClickListener {
		void onItemClick(View view, String[] values);
	}

	public class TimelineViewHolder extends d.a.a.b_2 implements View.OnClickListener {
		public View itemView;
		public final TextView titleView;
		public final TextView subtitleView;
		public final ImageView thumbView;
		/**
		 * The shared singleton instance that loads thumbnails into thumbView.
		 */
		public final ImageLoader imageLoader = ImageLoader.getInstance();

		public TimelineViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			this.itemView.setOnClickListener(this);
			this.titleView = this.itemView.findViewById(R.id.textView_timeline_videotitle);
			this.subtitleView = this.itemView.findViewById(R.id.textView_timeline_videosubtitle);
			this.thumbView = this.itemView.findViewById(R.id.imageView_timeline_videothumb);
		}

		/**
		 * Depends on the cursor already sitting on the intended row.
		 */
		@Override
		public void L(Cursor cursor) {
			titleView.setText(cursor.getString(2));
			subtitleView.setText(cursor.getString(3));
			imageLoader.displayImage(cursor.getString(4), thumbView);
		}

		@Override
		public void onClick(View view) {
		}
	}

	public TimelineAdapter(Context context) {
		super(context);
		this.C(null, 0, R.layout.shop_timeline_rowlayout, false);
	}

	@Override
	public TimelineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new TimelineViewHolder(this.d_4.newView(this.c, this.d_4.getCursor(), parent));
	}

	@Override
	public void onBindViewHolder(TimelineViewHolder holder, final int position) {
		// All rows share one cursor, so this move must come before any read for this position.
		this.d_4.getCursor().moveToPosition(position);
		this.B(holder);
		this.d_4.bindView(null, this.c, this.d_4.getCursor());
		// Overrides the listener the holder set on itself in its constructor.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Seeks again on tap: after later binds the cursor may sit on row 7, so this
				// brings it back to the tapped row before reading.
				TimelineAdapter.this.d_4.getCursor().moveToPosition(position);
				// If no listener is set, nothing happens.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(view, new String[] {TimelineAdapter.this.d_4.getCursor().getString(2), TimelineAdapter.this.d_4.getCursor().getString(6)});
				}
			}
		});
	}

	/**
	 * Only one listener is kept; a later call replaces the earlier one.
	 */
	void setOnItemClickListener(TimelineAdapter.TimelineItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

}
