/*
 * Drag callbacks for a ListView: the start and stop methods get the item view, and onDrag gets
 * coordinates.
 */
package dragdrop;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
    void onStartDrag(View itemView);

    void onDrag(int x, int y, ListView listView);

    void onStopDrag(View itemView);
}
