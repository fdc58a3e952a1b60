/*
 * Stand-in for the londatiga QuickAction popup (outside code, not served by any registry), written
 * from this project's callers: a popup below an anchor view that lists its items, marks the chosen
 * one, and reports the item picked (position and id) to its listener. Its views are built in code.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final List<ActionItem> items = new ArrayList<>();
    private final PopupWindow window;
    private OnActionItemClickListener listener;
    private int iconResId = -1;
    private int backgroundResId = -1;
    private int popupBackground;

    public QuickAction(Context context) {
        this.context = context;
        this.window = new PopupWindow(context);
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setBackgroundDrawable(new ColorDrawable(0xEE333333));
    }

    public void addActionItem(ActionItem item) {
        items.add(item);
    }

    public ActionItem getActionItem(int index) {
        return items.get(index);
    }

    public int getActionItemCount() {
        return items.size();
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    /** Icon and background for the button that opens this popup; -1 while none is set. */
    public void setIcons(int iconResId, int backgroundResId) {
        this.iconResId = iconResId;
        this.backgroundResId = backgroundResId;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }

    public void setPopupBackground(int resId) {
        this.popupBackground = resId;
    }

    public void setSelectedItem(int index) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setSelected(i == index);
        }
    }

    /** Position of the chosen item, -1 when there is none. */
    public int getSelectedIndex() {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSelected()) {
                return i;
            }
        }
        return -1;
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void show(View anchor) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        if (popupBackground != 0) {
            list.setBackgroundResource(popupBackground);
        }
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            final int pos = i;
            final ActionItem item = items.get(i);
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setTextColor(0xFFFFFFFF);
            row.setPadding(padding, padding, padding, padding);
            row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
            row.setTypeface(null, item.isSelected() ? Typeface.BOLD : Typeface.NORMAL);
            row.setSelected(item.isSelected());
            if (item.getBackground() != null && item.getBackground().getConstantState() != null) {
                row.setBackground(item.getBackground().getConstantState().newDrawable());
            }
            row.setOnClickListener(v -> {
                window.dismiss();
                setSelectedItem(pos);
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, pos, item.getActionId());
                }
            });
            list.addView(row);
        }
        window.setContentView(list);
        window.showAsDropDown(anchor);
    }

    /** Shows the popup again at the anchor, e.g. after the screen turned. */
    public void reposition(View anchor) {
        window.dismiss();
        show(anchor);
    }
}
