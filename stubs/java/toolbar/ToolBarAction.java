/*
 * Stand-in for the action type of the markupartist action bar fork (outside code, not served by any
 * registry), written from this project's callers: a button for the ActionBar or the ToolBar with a
 * label, an icon, a background and what a tap does. The bar that shows it hands it its button, the
 * anchor a popup opened from it is shown at.
 */
package toolbar;

import android.view.View;

import com.markupartist.android.widget.ActionBar;

public abstract class ToolBarAction implements ActionBar.Action {

    private View anchorView;

    public abstract String getText();

    public View getAnchorView() {
        return anchorView;
    }

    public void setAnchorView(View anchorView) {
        this.anchorView = anchorView;
    }
}
