/*
 * Stand-in for the cursor-adapter library's ViewHolder (see a.java): a row that binds itself from
 * the cursor's current position.
 */
package d.a.a;

import android.database.Cursor;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class b_2 extends RecyclerView.ViewHolder {

    public b_2(View itemView) {
        super(itemView);
    }

    public abstract void L(Cursor cursor);
}
