/*
 * Feeds a list of String[] category rows into a RecyclerView, showing index 1 as each row's title
 * and reporting taps by adapter position to a single listener. The listener maps the position back
 * to an id with getCategoryId. getSectionName gives the fast-scroll popup the first letter of each
 * title.
 */
package com.dortalor.spincasttv;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> implements FastScrollRecyclerView.SectionedAdapter {

	private LayoutInflater inflater;
	/**
	 * Kept as passed in, not copied; index 0 of each row is the id and index 1 the title.
	 */
	private ArrayList<String[]> categories;
	private CategoryAdapter.OnItemClickListener onItemClickListener;

	CategoryAdapter(Context context, ArrayList<String[]> categories) {
		inflater = LayoutInflater.from(context);
		this.categories = categories;
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

	public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView titleView;

		CategoryViewHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.index_drawer_rowlayout_entry_title);
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// With no listener registered, the tap is ignored.
			if (onItemClickListener != null)
				onItemClickListener.onItemClick(view, getAdapterPosition());
		}
	}

	/**
	 * BaseNavigationActivity.onItemClick uses this to turn a tapped position into the category id.
	 */
	String getCategoryId(int position) {
		return categories.get(position)[0];
	}

	@Override
	public void onBindViewHolder(CategoryViewHolder holder, int position) {
		String title = categories.get(position)[1];
		holder.titleView.setText(title);
	}

	@Override
	public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = inflater.inflate(R.layout.index_drawer_rowlayout, parent, false);
		return new CategoryViewHolder(view);
	}

	@Override
	public int getItemCount() {
		return categories.size();
	}

	void setOnItemClickListener(CategoryAdapter.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@Override
	public String getSectionName(int i) {
		// For a title such as News the popup shows N; every title needs at least one character,
		// since substring(0, 1) is taken.
		return String.format("%s", categories.get(i)[1].substring(0, 1));
	}
}
