/*
 * Stand-in for the markupartist android-actionbar widget (outside code, not served by any registry),
 * written from this project's callers: a bar that shows a home and a back button, a title, a
 * progress indicator and a row of action buttons, and runs an action when its button is tapped.
 * Its views are built in code.
 */
package com.markupartist.android.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import toolbar.ToolBarAction;

public class ActionBar extends LinearLayout {

    /** A button on the bar: its icon, its background (0 for none) and what a tap does. */
    public interface Action {
        int getDrawable();

        int getBackgroundResId();

        void performAction(View view);
    }

    /** Asked before the home action runs; false keeps the user where he is. */
    public interface HomeActionListener {
        boolean onHomeAction();
    }

    /** An action that starts an activity. */
    public static class IntentAction implements Action {
        private final Context context;
        private final Intent intent;
        private final int drawable;

        public IntentAction(Context context, Intent intent, int drawable) {
            this.context = context;
            this.intent = intent;
            this.drawable = drawable;
        }

        @Override
        public int getDrawable() {
            return drawable;
        }

        @Override
        public int getBackgroundResId() {
            return 0;
        }

        @Override
        public void performAction(View view) {
            context.startActivity(intent);
        }
    }

    private final ImageButton backButton;
    private final ImageButton homeButton;
    private final TextView titleView;
    private final ProgressBar progressBar;
    private final LinearLayout actionsView;
    private HomeActionListener homeActionListener;
    private int actionItemBackground;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        backButton = new ImageButton(context);
        homeButton = new ImageButton(context);
        titleView = new TextView(context);
        progressBar = new ProgressBar(context);
        actionsView = new LinearLayout(context);
        backButton.setVisibility(GONE);
        homeButton.setVisibility(GONE);
        titleView.setSingleLine(true);
        progressBar.setVisibility(GONE);
        addView(backButton);
        addView(homeButton);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(progressBar);
        addView(actionsView);
    }

    private void bind(ImageButton button, final Action action) {
        if (action.getDrawable() != 0) {
            button.setImageResource(action.getDrawable());
        }
        if (action.getBackgroundResId() != 0) {
            button.setBackgroundResource(action.getBackgroundResId());
        } else if (actionItemBackground != 0) {
            button.setBackgroundResource(actionItemBackground);
        }
        button.setTag(action);
        if (action instanceof ToolBarAction) {
            ((ToolBarAction) action).setAnchorView(button);
        }
    }

    public void setBackAction(final Action action) {
        bind(backButton, action);
        backButton.setOnClickListener(v -> action.performAction(v));
        backButton.setVisibility(VISIBLE);
    }

    public void setHomeAction(final Action action) {
        bind(homeButton, action);
        homeButton.setOnClickListener(v -> {
            if (homeActionListener == null || homeActionListener.onHomeAction()) {
                action.performAction(v);
            }
        });
        homeButton.setVisibility(VISIBLE);
    }

    public void setGoHomeAction(HomeActionListener listener) {
        this.homeActionListener = listener;
    }

    public void clearHomeAction() {
        homeButton.setVisibility(GONE);
    }

    public void clearBackAction() {
        backButton.setVisibility(GONE);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setProgressBarVisibility(int visibility) {
        progressBar.setVisibility(visibility);
    }

    /** Background for the action buttons that bring none of their own. */
    public void setActinItemBackground(int resId) {
        this.actionItemBackground = resId;
    }

    public void addAction(final Action action) {
        ImageButton button = new ImageButton(getContext());
        bind(button, action);
        button.setOnClickListener(v -> action.performAction(v));
        actionsView.addView(button);
    }

    public void removeActionAt(int index) {
        actionsView.removeViewAt(index);
    }

    public int getActionCount() {
        return actionsView.getChildCount();
    }

    private View findAction(Action action) {
        for (int i = 0; i < actionsView.getChildCount(); i++) {
            if (actionsView.getChildAt(i).getTag() == action) {
                return actionsView.getChildAt(i);
            }
        }
        return null;
    }

    public void setActionVisibility(Action action, int visibility) {
        View view = findAction(action);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /** Icon and background of the last action button, the quick action menu's (e.g. a country flag). */
    public void setActionIcon(int iconResId, int backgroundResId) {
        if (actionsView.getChildCount() > 0) {
            ImageButton button = (ImageButton) actionsView.getChildAt(actionsView.getChildCount() - 1);
            button.setImageResource(iconResId);
            button.setBackgroundResource(backgroundResId);
        }
    }
}
