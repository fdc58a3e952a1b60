package com.markupartist.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens that use the action bar (BasicActivity and its subclasses) don't compile yet, so this
 * drives the bar the way they do: title, an added action, home and back actions.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {

    private final List<String> ran = new ArrayList<>();

    private ActionBar.Action action(final String name) {
        return new ActionBar.Action() {
            @Override
            public int getDrawable() {
                return 0;
            }

            @Override
            public int getBackgroundResId() {
                return 0;
            }

            @Override
            public void performAction(View view) {
                ran.add(name);
            }
        };
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void showsTitleAndRunsTappedAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBar bar = new ActionBar(activity);
        activity.setContentView(bar);
        bar.setTitle("Itinerary");
        ActionBar.Action search = action("search");
        bar.addAction(search);

        TextView title = findText(bar, "Itinerary");
        assertNotNull(title);
        assertEquals(View.VISIBLE, title.getVisibility());
        bar.findViewWithTag(search).performClick();
        assertEquals(List.of("search"), ran);
    }

    @Test
    public void homeActionRunsOnlyWhenTheListenerAllowsIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBar bar = new ActionBar(activity);
        ActionBar.Action home = action("home");
        bar.setHomeAction(home);
        boolean[] allowed = {false};
        bar.setGoHomeAction(() -> allowed[0]);

        bar.findViewWithTag(home).performClick();
        allowed[0] = true;
        bar.findViewWithTag(home).performClick();
        assertEquals(List.of("home"), ran);
    }
}
