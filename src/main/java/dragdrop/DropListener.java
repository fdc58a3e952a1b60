/*
 * A single callback that takes a drop's source and target positions.
 */
package dragdrop;

public interface DropListener {
    void onDrop(int from, int to);
}
