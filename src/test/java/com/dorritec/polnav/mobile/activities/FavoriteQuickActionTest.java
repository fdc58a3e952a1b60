/*
 * Checks the favourites list's quick action: a click on the action bar's last action opens a popup
 * with two rows. Picking the second row starts ListItemActivity again in the favourite context,
 * with the editing flag set.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.Date;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiItem;
import com.markupartist.android.widget.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The favourites list's quick action (search / edit) shows its items and hands the picked one to the list. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteQuickActionTest {

    @Test
    public void theEditItemPickedOpensTheListForEditing() {
        // Readies the app and its database before the favourite is inserted directly through the
        // DAO.
        AppStart.ready();
        // a favourite as the cloud restore stores it (FavoriteBackup: every column, used count 0)
        PolnavAndroidApplication.getInstance().getFavoriteDao().insert(new PoiItem(null, 2, 1, "Harbour", 1,
                121560000, 25040000, 0, 2, null, null, null, null, null, null, null, 0, null, 0, null, null,
                null, null, 0, null, new Date(), 0, 1, null, null));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListItemActivity.class)
                .putExtra("TopActionBarId", R.string.favorite)
                .putExtra("list_item_adapter_context_name", ListItemAdapterContext.favoriteContextName);
        ListItemActivity list = Robolectric.buildActivity(ListItemActivity.class, intent).setup().get();

        // the quick action is the bar's last action
        ActionBar bar = list.findViewById(R.id.basic_activity_actionbar);
        // The bar's last child holds its actions, and the last of those is the quick action.
        ViewGroup actions = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        actions.getChildAt(actions.getChildCount() - 1).performClick();
        // The popup that the click opened, found through the application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup rows = (ViewGroup) popup.getContentView();
        // The two rows are search and edit, in that order, so index 1 picks edit.
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();

        // The list itself starts the next screen, so the intent is read from the activity's
        // shadow.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(ListItemAdapterContext.favoriteContextName, next.getStringExtra("list_item_adapter_context_name"));
        // False is the default, so the check passes only when the editing flag was put as true.
        assertTrue(next.getBooleanExtra("is_editing", false));
    }
}
