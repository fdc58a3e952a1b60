/*
 * Stand-in for the item of the londatiga QuickAction popup (outside code, not served by any
 * registry), written from this project's callers: an id, a title, an icon, a row background and
 * whether it is the chosen one.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

    private final int actionId;
    private final String title;
    private Drawable icon;
    private final Drawable background;
    private boolean selected;

    public ActionItem(int actionId, String title, Drawable icon, Drawable background) {
        this.actionId = actionId;
        this.title = title;
        this.icon = icon;
        this.background = background;
    }

    public ActionItem(int actionId, String title, Drawable icon) {
        this(actionId, title, icon, null);
    }

    public int getActionId() {
        return actionId;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Drawable getBackground() {
        return background;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
