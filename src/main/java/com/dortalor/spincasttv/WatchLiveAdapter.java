/*
 * Cursor adapter for live videos that shows column 2 as the title, 3 as the subtitle and 4 as the
 * thumbnail URL, and on tap passes columns 3 and 5 to an optional listener. The adapter holds the
 * ImageLoader its inner holders use, fetched in the constructor. Each bind positions the shared
 * cursor, calls B and d_4.bindView, and installs a click listener for the row.
 */
package com.dortalor.spincasttv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class WatchLiveAdapter extends d.a.a.a<WatchLiveAdapter.WatchLiveViewHolder> {

	private WatchLiveItemClickListener itemClickListener;
	/**
	 * Set once in the constructor; every holder reads it through its enclosing adapter instance.
	 */
	public final ImageLoader imageLoader;

	public interface WatchLiveItemClickListener {
		void onItemClick(View view, String[] values);
	}

	public class WatchLiveViewHolder extends d.a.a.b_2 implements View.OnClickListener {
		public View itemView;
		public final TextView titleView;
		public final TextView subtitleView;
		public final ImageView thumbView;

		public WatchLiveViewHolder(View itemView) {
			super(itemView);
			this.itemView = itemView;
			this.itemView.setOnClickListener(this);
			this.titleView = this.itemView.findViewById(R.id.textView_live_videotitle);
			this.subtitleView = this.itemView.findViewById(R.id.textView_live_videosubtitle);
			this.thumbView = this.itemView.findViewById(R.id.imageView_live_videothumb);
		}

		/**
		 * Uses the outer adapter's imageLoader, so a holder can only be created through an adapter
		 * instance.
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

	public WatchLiveAdapter(Context context) {
		super(context);
		ImageLoaderConfiguration.createDefault(this.c);
		this.imageLoader = ImageLoader.getInstance();
		this.C(null, 0, R.layout.watch_live_rowlayout, false);
	}

	@Override
	public WatchLiveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new WatchLiveViewHolder(this.d_4.newView(this.c, this.d_4.getCursor(), parent));
	}

	@Override
	public void onBindViewHolder(WatchLiveViewHolder holder, final int position) {
		// Puts the shared cursor on this row before anything reads from it.
		this.d_4.getCursor().moveToPosition(position);
		this.B(holder);
		this.d_4.bindView(null, this.c, this.d_4.getCursor());
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Seeks again when tapped because other binds move the same cursor in between;
				// tapping row 5 yields getString(3) and getString(5) of row 5.
				WatchLiveAdapter.this.d_4.getCursor().moveToPosition(position);
				// If no listener was set, the tap is dropped.
				if (itemClickListener != null) {
					itemClickListener.onItemClick(view, new String[] {WatchLiveAdapter.this.d_4.getCursor().getString(3), WatchLiveAdapter.this.d_4.getCursor().getString(5)});
				}
			}
		});
	}

	void setOnItemClickListener(WatchLiveAdapter.WatchLiveItemClickListener itemClickListener) {
		// Holds a single listener; setting another replaces it.
		this.itemClickListener = itemClickListener;
	}
}
