package net.londatiga.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens that fill a quick action (CoordinateActivity, the list contexts) don't compile yet,
 * so this fills one the way CoordinateActivity does and picks an item from the shown popup.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickActionTest {

    @Test
    public void reportsTheItemPicked() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button anchor = new Button(activity);
        activity.setContentView(anchor);
        QuickAction quickAction = new QuickAction(activity);
        ActionItem degree = new ActionItem(0, "degree", null, null);
        degree.setSelected(true);
        quickAction.addActionItem(degree);
        quickAction.addActionItem(new ActionItem(1, "minute", null, null));
        quickAction.addActionItem(new ActionItem(7, "second", null, null));
        int[] picked = {-1, -1};
        quickAction.setOnActionItemClickListener((source, pos, actionId) -> {
            picked[0] = pos;
            picked[1] = actionId;
        });

        quickAction.show(anchor);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup rows = (ViewGroup) popup.getContentView();
        assertEquals(3, rows.getChildCount());
        rows.getChildAt(2).performClick();

        assertEquals(2, picked[0]);
        assertEquals(7, picked[1]);
        assertEquals(2, quickAction.getSelectedIndex());
        assertEquals(false, quickAction.isShowing());
    }
}
