/*
 * A single-method callback for a removal, given one int argument.
 */
package dragdrop;

public interface RemoveListener {
    void onRemove(int which);
}
