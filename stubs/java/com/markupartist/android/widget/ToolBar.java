/*
 * Stand-in for the button bar of the markupartist action bar fork (outside code, not served by any
 * registry), written from this project's callers: a row of text buttons, one per action, split by
 * thin lines; a tap runs the button's action, and an action can be disabled. Other views may be
 * added to it. Its views are built in code.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import toolbar.ToolBarAction;

public class ToolBar extends LinearLayout {

    private final List<View> actionViews = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>();
    private Drawable btnBackground;
    private Integer btnTextColor;
    private int btnSplitColor = 0x33000000;

    public ToolBar(Context context) {
        this(context, null);
    }

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addAction(final ToolBarAction action) {
        if (!buttons.isEmpty()) {
            View split = new View(getContext());
            split.setBackgroundColor(btnSplitColor);
            addView(split, new LayoutParams(1, LayoutParams.MATCH_PARENT));
            actionViews.add(split);
        }
        Button button = new Button(getContext());
        button.setText(action.getText());
        button.setCompoundDrawablesWithIntrinsicBounds(action.getDrawable(), 0, 0, 0);
        if (action.getBackgroundResId() != 0) {
            button.setBackgroundResource(action.getBackgroundResId());
        } else if (btnBackground != null) {
            button.setBackground(btnBackground.getConstantState() != null
                    ? btnBackground.getConstantState().newDrawable() : btnBackground);
        }
        if (btnTextColor != null) {
            button.setTextColor(btnTextColor);
        }
        button.setTag(action);
        button.setOnClickListener(v -> action.performAction(v));
        action.setAnchorView(button);
        addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        actionViews.add(button);
        buttons.add(button);
    }

    public void clearActions() {
        for (View view : actionViews) {
            removeView(view);
        }
        actionViews.clear();
        buttons.clear();
    }

    public int getBtnActionCount() {
        return buttons.size();
    }

    public void setActionEnabled(ToolBarAction action, boolean enabled) {
        for (Button button : buttons) {
            if (button.getTag() == action) {
                button.setEnabled(enabled);
            }
        }
    }

    public void setBtnBgColor(Drawable background) {
        this.btnBackground = background;
    }

    public void setBtnTextColor(int color) {
        this.btnTextColor = color;
    }

    public void setBtnSplitColor(int color) {
        this.btnSplitColor = color;
    }
}
