/*
 * Stand-in for the RecyclerView cursor-adapter library that the app calls under the names d.a.a.a
 * and d.a.a.b_2 (no registry serves it under any name). Only the members that the app calls: a
 * RecyclerView.Adapter over a Cursor, whose rows are inflated and bound by an androidx CursorAdapter.
 */
package d.a.a;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.recyclerview.widget.RecyclerView;

public abstract class a<VH extends b_2> extends RecyclerView.Adapter<VH> {

    protected Context c;
    protected CursorAdapter d_4;
    private b_2 holder;

    public a(Context context) {
        this.c = context;
    }

    /** Sets up d_4 to inflate layoutResId for each row and to bind it through the holder given to B. */
    protected void C(Cursor cursor, int flags, final int layoutResId, boolean autoRequery) {
        d_4 = new CursorAdapter(c, cursor, flags | (autoRequery ? CursorAdapter.FLAG_AUTO_REQUERY : 0)) {
            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                return LayoutInflater.from(context).inflate(layoutResId, parent, false);
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                holder.L(cursor);
            }
        };
    }

    /** Swaps the cursor in (the loader that made the old one closes it) and refreshes the list. */
    public void D(Cursor cursor) {
        d_4.swapCursor(cursor);
        notifyDataSetChanged();
    }

    /** The holder whose L binds the row at the next d_4.bindView. */
    protected void B(VH holder) {
        this.holder = holder;
    }

    @Override
    public int getItemCount() {
        return d_4 == null ? 0 : d_4.getCount();
    }
}
