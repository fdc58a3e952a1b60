/*
 * Tests the shop screen against a local update server and the UnpaidBillingClient billing client.
 * startServices writes the server's list files into a temporary folder, points the app at them,
 * installs a billing factory that records each new client in the static billing field, and waits
 * for UpdateManager to report ready. openShop then builds ShoppingCartActivity with the
 * purchase-list extras and a Google-type account, and each test drives list clicks and dialogs
 * from there. The UpdateManager singleton and billing are process-wide state, so startServices
 * clears them before use and tearDown clears them again and stops the server.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.billingstub.UnpaidBillingClient;
import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.serverstub.LocalUpdateServer;
import com.dorritec.polnav.mobile.serverstub.RefusingLicenseServer;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;
import com.dorritec.polnav.mobile.util.Billing.PurchaseRestoreTest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.Predicate;

/** The shop (ShoppingCartActivity with the purchase list) and buying through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopJobsTest {
    /**
     * Each test gets a fresh root for the server's files, deleted once the test ends.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Kept as a field so tearDown can stop it; it stays null when startServices throws before
     * returning, and tearDown then skips the stop.
     */
    private LocalUpdateServer server;
    /** The billing stand-in the last startServices connected to. */
    static UnpaidBillingClient billing;

    /**
     * Appends each visible TextView's text, followed by '|', in depth-first order, so a row with
     * the title "A" and a hidden price gives "A|". Visibility is checked only on the view itself,
     * so a visible text inside a hidden parent is still collected.
     */
    static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Returns the first ListView in depth-first order, or null if there is none; it does not
     * search inside a ListView it has found.
     */
    static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) view).getChildAt(i));
                if (l != null) return l;
            }
        return null;
    }

    /**
     * Tests the view before its children, so a matching parent is returned ahead of any matching
     * child; returns null when nothing matches.
     */
    static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Clears the private static singleton by reflection, first stopping the threads of any
     * existing manager, so the next getInstance builds a new one.
     */
    static void resetUpdates() throws Exception {
        Field instance = UpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) ((UpdateManager) instance.get(null)).stopThreads();
        instance.set(null, null);
    }

    /**
     * Billing and the update manager are reset before the server is stopped; a test that never
     * assigned server skips the stop.
     */
    @After public void tearDown() throws Exception {
        PurchaseRestoreTest.resetBilling();
        resetUpdates();
        if (server != null) server.stop();
    }

    /** The update server's lists (those the test has not written list nothing) and billing connected to the stand-in, as at start. */
    static LocalUpdateServer startServices(File root) throws Exception {
        // A list file is written, holding only a newline, only when it is missing, so a list a
        // test writes before this call is served as written.
        LocalUpdateServer server = new LocalUpdateServer(root);
        String url = server.start();
        new File(root, "WEBAPI").mkdirs();
        new File(root, "mobile").mkdirs();
        // Points the app's map server setting at the "mobile" folder under the server's url.
        Files.write(new File(root, "WEBAPI/APP_MAP_SERVER").toPath(), ("server=" + url + "mobile").getBytes("UTF-8"));
        for (String list : new String[] {"LastUpdated.txt", "maplist18.txt", "VoiceList2023.txt", "addOnPurchaseList.txt"})
            if (!new File(root, "mobile/" + list).exists()) Files.write(new File(root, "mobile/" + list).toPath(), "\n".getBytes("UTF-8"));
        AppStart.ready();
        PurchaseRestoreTest.resetBilling();
        resetUpdates();
        // Every client the billing manager creates replaces the static billing field, so tests
        // read the most recent connection.
        BillingClientManager.setClientFactory((context, listener) -> billing = new UnpaidBillingClient(listener));
        UpdateManager.getInstance();
        BillingClientManager.getInstance().startConnection(RuntimeEnvironment.getApplication());
        // Polls at most 50 rounds of AppStart.run(200) and does not fail on its own; callers such
        // as the first test assert isReady afterwards.
        for (int i = 0; i < 50 && !UpdateManager.getInstance().isReady(); i++) AppStart.run(200);
        return server;
    }

    /** The shop as the map's Shopping button opens it ("Root"), or a section of it as a tap on it there does, with a Google account. */
    private ShoppingCartActivity openShop(String group) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted before the account is added and before the activity is built.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(new Account("driver@example.com", "com.google"));
        // The group name picks the section: "Root" is the whole shop, and "moto_navi" is the
        // motorcycle navigation section.
        Intent intent = new Intent(app, ShoppingCartActivity.class)
                .putExtra("TopActionBarId", R.string.purchase_menu)
                .putExtra("list_item_adapter_context_name", ListItemAdapterContext.purchaseContextName)
                .putExtra("element_group_name", group)
                .putExtra("element_pair_name", "Purchase");
        ShoppingCartActivity activity = Robolectric.buildActivity(ShoppingCartActivity.class, intent).setup().get();
        // Runs the app's pending work for 300 before the list is read.
        AppStart.run(300);
        return activity;
    }

    @Test
    public void shopListsTheCatalogueAndBuyingRunsItsChecks() throws Exception {
        server = startServices(folder.getRoot());
        assertTrue(UpdateManager.getInstance().isReady());
        ListView list = findList(openShop("moto_navi").getWindow().getDecorView());
        StringBuilder row = new StringBuilder();
        texts(list.getAdapter().getView(0, null, list), row);
        // The full row text goes into the failure message, so a mismatch shows every text the row
        // held.
        assertTrue(row.toString(), row.toString().startsWith("tw - Motorcycle navigation/rm|"));

        // buying runs its checks first: here the store, the update lists and the account pass, and the
        // item's own check refuses (motorcycle navigation needs the map bought first)
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AppStart.run(300);
        StringBuilder dialog = new StringBuilder();
        // The whole visible text of the latest dialog is compared, title and button included.
        texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), dialog);
        assertEquals("Map not purchased|This map has not been purchased.|Confirm|", dialog.toString());
        assertFalse(PurchaseInfoManager.getInstance().getPurchaseInfo().findItem("taiwan_rm_motor_forever").isPurchased());
    }

    @Test
    public void eachShopGroupOpensWithItsTitle() throws Exception {
        server = startServices(folder.getRoot());
        // the map bought (the test's own call) and the shop refilled as after a purchase: the map's add-ons are offered
        PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm").getPrimaryItem().getPurchase().setFallback(1);
        PurchaseInfoManager.getInstance().updatePurchaseElements();
        ShoppingCartActivity shop = openShop("Root");
        for (int group : new int[] {R.string.junctionview3dcitymodelinfogroup, R.string.speedcamerainfogroup,
                R.string.trafficflowgroup, R.string.androidautogroup, R.string.twtruckgroup}) {
            // Each group is opened from the same shop instance, and its title is searched for only
            // inside that section's action bar.
            ListItemActivity section = SettingsJobsTest.open(shop, group);
            assertTrue(ListItemActivityTest.findText(section.findViewById(R.id.basic_activity_actionbar), shop.getString(group)) != null);
        }
    }

    @Test
    public void buyingRunsTheBillingFlowWhichEndsUnpaid() throws Exception {
        server = startServices(folder.getRoot());
        // the map bought (the test's own call), so the motorcycle navigation passes its own check
        PurchaseInfo map = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm");
        map.getPrimaryItem().getPurchase().setFallback(1);
        // Unlike the previous test, this also stores the purchase in the database, not just on the
        // in-memory item.
        DatabaseManager.getInstance().getPurchaseDao().insertOrReplace(map.getPrimaryItem().getPurchase());
        ShoppingCartActivity activity = openShop("moto_navi");
        ListView list = findList(activity.getWindow().getDecorView());
        StringBuilder row = new StringBuilder();
        texts(list.getAdapter().getView(0, null, list), row);
        assertTrue(row.toString(), row.toString().contains("NT$100")); // the store's price

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // picked
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0); // buy: the storage check, then the agreement
        // Taps the agreement dialog's agree button, which is the step that starts the purchase
        // flow.
        ListItemActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                activity.getString(R.string.agree)).performClick();
        AppStart.run(500);

        assertEquals(1, billing.launchedFlows); // the store's purchase flow ran and ended unpaid
        assertFalse(PurchaseInfoManager.getInstance().getPurchaseInfo().findItem("taiwan_rm_motor_forever").isPurchased());
    }

    @Test
    public void redeemingACodeFromTheShopShowsTheServersRefusal() throws Exception {
        // Started before the other services and stopped in the finally block, so it is shut down
        // even when an assertion fails.
        RefusingLicenseServer licence = new RefusingLicenseServer();
        licence.start();
        try {
            server = startServices(folder.getRoot());
            // Creating the data directory makes the shop offer redeeming.
            new File(MobileApplication.dataDirPath).mkdirs(); // a map installed: the shop offers redeeming
            ShoppingCartActivity activity = openShop("moto_navi");
            // The redeem button is found by the drawable of the ActionBar.Action held in its tag,
            // not by an id.
            find(activity.getWindow().getDecorView(), v -> v.getTag() instanceof ActionBar.Action
                    && ((ActionBar.Action) v.getTag()).getDrawable() == R.drawable.action_bar_redeem_input).performClick();
            AppStart.run(300);
            View input = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            ((EditText) find(input, v -> v instanceof EditText)).setText("ABCD-1234");
            ListItemActivityTest.findText(input, activity.getString(R.string.redeem)).performClick();

            String refusal = activity.getString(R.string.redeem_code_auth_fail);
            // Polls up to 100 rounds of AppStart.run(100) for the refusal text and does not fail
            // on a timeout; the assertion below catches a missing refusal.
            for (int i = 0; i < 100 && ListItemActivityTest.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), refusal) == null; i++)
                AppStart.run(100);
            StringBuilder dialog = new StringBuilder();
            texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), dialog);
            // The dialog must open with the redeem title and then the refusal text; anything after
            // them is ignored.
            assertTrue(dialog.toString(), dialog.toString().startsWith(activity.getString(R.string.redeem_code) + "|" + refusal + "|"));
        } finally {
            licence.stop();
        }
    }
}
