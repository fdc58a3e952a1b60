/*
 * Shows the working itinerary's destinations as a list. Each row gets a numbered or checkered-flag
 * icon, an arrival state, and per-leg trip text read from the route planner. The class also wires
 * up an edit action in the action bar, an add-destination button, and a toolbar with navigate,
 * simulate and save actions; these either open other screens or start a route calculation. Route
 * calculation goes through MultiRouteManager.startRoute with a handler on a background
 * HandlerThread, and its callbacks update configuration flags, record the leg that failed, and may
 * start navigation on the UI thread. onCreateView loads itineraryStore and destinations, which
 * setActionBar, setToolBar and refresh then read. A CountdownTimer exists only when a route was
 * present at creation, and its ticks reload and repaint the list.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.googlecode.javacpp.WCharPointer;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.itinerary.ItineraryDetailActivity;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.Itinerary;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.keyboards.freeinputs.FreeInput;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.DialogManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import net.londatiga.android.QuickAction;

import toolbar.ToolBarAction;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ItineraryDestinationListItemAdapterContext extends BaseListItemAdapterContext
        implements ActionBarAndMenuCallbacks, CountdownTimer.TimeoutListener {

    /**
     * Launcher singleton used for every screen change here; it is assigned in onCreateView, so
     * nothing that navigates may run before that.
     */
    private ActivityLauncher pageNavigator;
    /**
     * Text naming the leg that could not be routed, such as "(2)<->(3)". It is built just before
     * the can-not-route dialog is shown and used as that dialog's message prefix.
     */
    private String routeLabel;
    private Activity activity;

    /**
     * These four 24-wide JavaCPP wide-char buffers are shared by every row. Each bind method fills
     * them through GetTripInfo2 for its own row before bindItineraryItem reads them, so that order
     * must be kept or a row shows another row's leg text.
     */
    private final WCharPointer fromName = new WCharPointer(24);
    private final WCharPointer fromCode = new WCharPointer(24);
    private final WCharPointer toName = new WCharPointer(24);
    private final WCharPointer toCode = new WCharPointer(24);

    /**
     * Index into destinations of the leg that failed routing. onResult reads it to pick
     * currentDestination, so it must stay within the list's bounds.
     */
    private int blockedIndex = 0;
    private Button addDestinationButton;
    private Itinerary itineraryStore = null;

    private ActionBar actionBar;
    private ActionBar.Action editAction;

    /**
     * Holds the row most recently bound; each bind overwrites it, so it is only meaningful during
     * a bind.
     */
    private RouteItem selectedDestination = null;
    /**
     * Destination at blockedIndex after an asynchronous route result. While routeChecked is false
     * and there is no route, the row whose item id matches this one is painted red.
     */
    private RouteItem currentDestination;
    private ItineraryManager itineraryManager;

    /**
     * Taken from itineraryStore.getItems() in onCreateView, in refresh and on timer ticks outside
     * simulation. removeDuplicateDestinations removes entries from it directly.
     */
    private List<RouteItem> destinations = new ArrayList<>();
    /**
     * Looper-backed handler on handlerThread, passed to startRoute. The thread is quit in
     * clearState.
     */
    private Handler workHandler;
    private HandlerThread handlerThread;

    private ToolBar toolBar = null;
    /**
     * Set to true by onCreateView and refresh; onResult sets it to its synchronous flag. A false
     * value enables the red highlight of the failed leg in bindDestinationItem.
     */
    private boolean routeChecked;
    /**
     * Captured once in onCreateView. It selects bindSimulatedItem over bindDestinationItem and
     * hides the add button, and a later change of engine state is not seen until the next
     * onCreateView.
     */
    private boolean isSimulating = false;

    private NavigateAction navigateAction;
    private SimulateNavigation simulateAction;
    private SaveAction saveAction;

    private final DialogManager dialogManager = DialogManager.getInstance();
    /**
     * Progress dialog created on first need and registered with dialogManager under id 1. onResult
     * dismisses the dialog found under that same id.
     */
    private Dialog routingDialog = null;

    /**
     * Holds the activity weakly so that pending messages do not keep a closed screen alive. Once
     * the activity is collected, messages are dropped.
     */
    private static class DialogHandler extends Handler {
        private final WeakReference<Activity> activityRef;

        public DialogHandler(Activity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            Activity activity = activityRef.get();
            if (activity == null) return;

            // Message 1 carries a ProgressDialog2 in obj and a progress value in arg1. Zero shows
            // the dialog and a value above the maximum dismisses it; for example, with a maximum
            // of 100, 101 dismisses while 50 only updates the bar.
            if (msg.what == 1) {
                DialogHelper.ProgressDialog2 dialog = (DialogHelper.ProgressDialog2) msg.obj;
                dialog.setProgress(msg.arg1);
                if (msg.arg1 == 0) {
                    DialogHelper.showDialog(activity, dialog);
                } else if (msg.arg1 > dialog.getMaxProgress()) {
                    DialogHelper.dismissDialog(activity, dialog);
                }
            }
        }
    }

    /**
     * Created on first use in prepareRoutingDialog and then reused, so refresh does not stack new
     * handlers.
     */
    private Handler dialogHandler;

    /**
     * Chooses what startNavigation does after a route completes. NavigateAction sets initialState
     * (0), which skips arrived stops and goes home; SimulateNavigation sets secondState (1), which
     * starts real navigation when it applies.
     */
    private int pendingAction = 0;
    private final int initialState = 0;
    private final int secondState = 1;

    /**
     * Stays null when no route existed at creation; every later use checks for null, and refresh
     * can only restart an existing timer.
     */
    private CountdownTimer refreshTimer = null;
    /**
     * Read from the "itinerary_from_load_page" argument in onCreateView and again in refresh. When
     * true, finishOrReturn first reopens the route-functions screen.
     */
    private boolean fromLoadPage;

    @Override
    public void onCreateView() {
        super.onCreateView();
        pageNavigator = ActivityLauncher.getInstance();
        // Simulation state is read once here; the bind path and the add button's visibility depend
        // on this snapshot.
        isSimulating = this.appContext.getNaviEngine().IsSimulate();

        routeChecked = true;
        this.activity = this.adapter.getActivity();
        itineraryManager = ItineraryManager.getInstance();
        // The fragment arguments must be present, because getBoolean is called on them directly,
        // here and in refresh, finishOrReturn and SaveAction.
        Bundle args = getArguments();
        fromLoadPage = args.getBoolean("itinerary_from_load_page", false);

        handlerThread = new HandlerThread("Handler msg");
        // The thread must be started before getLooper is called, since an unstarted HandlerThread
        // has no looper to give the handler.
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());

        // The refresh timer is created with 1000 and this class as its TimeoutListener, but only
        // when a route already exists. Otherwise onTimeout never fires for this screen.
        if (this.appContext.getRoutePlanner().HasRoute()) {
            refreshTimer = new CountdownTimer(1000, this);
            refreshTimer.start();
        }

        itineraryStore = itineraryManager.getWorkingItinerary();
        destinations = itineraryStore.getItems();
    }

    @Override
    public void setActionBar(ActionBar actionBar) {
        // The edit action is added first and its visibility then depends on destinations, so
        // onCreateView must already have loaded the list.
        this.actionBar = actionBar;

        editAction = new EditAction();
        actionBar.addAction(editAction);
        updateEditVisibility();
    }

    @Override
    public void setActionButton(Button actionButton) {
        Log.d(this.className, "setSortButton itineraryDestlist");
        this.addDestinationButton = actionButton;

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(className, "setSortButton itineraryDestlist click");

                // Same pill shape as styleAddButton, but with alpha 230 instead of 192 to give a
                // pressed look. A corner radius of half the screen width exceeds half the button
                // height, so both ends round fully. styleAddButton restores the lighter color
                // after the launched screen returns.
                GradientDrawable shadowButton = new GradientDrawable();
                shadowButton.setShape(GradientDrawable.RECTANGLE);
                shadowButton.setColor(Color.argb(230, 26, 62, 144)); // darker semi-transparent
                shadowButton.setCornerRadius(addDestinationButton.getResources().getDisplayMetrics().widthPixels / 2);

                addDestinationButton.setBackground(shadowButton);

                // Selected mode 1 is set before the where-to-go list opens; refresh sets it back
                // to 0 and handleItemClick sets 3.
                itineraryManager.setSelectedMode(1);

                Bundle bundle = new Bundle();
                bundle.putInt("TopActionBarId", R.string.home_where_you_go_n);
                bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.whereToGoContextName);
                pageNavigator.startActivityForTask(
                        adapter.getActivity(),
                        bundle,
                        ActivityLauncher.LIST_ITEM_CLASS_NAME
                );
            }
        });
        // Applies text, the normal background, and visibility that follows isSimulating.
        styleAddButton();
    }

    @Override
    public void setSearchEditText(WhereToGoCleanEditText searchEditText) {
    }

    @Override
    public void setScrollView(HorizontalScrollView scrollView) {
    }

    @Override
    public void setImageView(ImageView imageView) {
    }

    @Override
    public void setQuickAction(QuickAction quickAction) {
    }

    /**
     * Handles binding itinerary destination items
     * @param view the itinerary item
     * @param position the position index
     */
    @Override
    public void bindItemView(View view, int position) {
        // The row view must be a ListItemView, or the cast throws. Simulation mode decides which
        // binder fills the row.
        ListItemView lv = (ListItemView) view;
        if (isSimulating) {
            bindSimulatedItem(lv, position);
        } else {
            bindDestinationItem(lv, position);
        }
    }

    /**
     * IsItineraryVisited is asked with the raw list position. Visited rows are greyed with the
     * "arrived" label and the raw icon id used for arrived rows elsewhere. Other rows show the
     * from and to names joined with their localized codes, read from the shared buffers that the
     * calling binder has just filled.
     */
    private void bindItineraryItem(ListItemView listItemView, int position) {
        boolean isVisited = this.appContext.getNaviEngine().GetRoutePlanner().IsItineraryVisited(position);
        if (isVisited) {
            listItemView.setTextLogoImage(2131231176);
            listItemView.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.disable_list_item_text_color));
            listItemView.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.disable_list_item_text_color));
            listItemView.setAccessoryDetailTextLabel_1String(null);
            listItemView.setAccessoryDetailTextLabelString(adapter.getActivity().getResources().getString(R.string.dest_arrived));
            listItemView.setAccessoryDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.disable_list_item_text_color));
        } else {
            listItemView.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.black));
            listItemView.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.black));
            listItemView.setAccessoryDetailTextLabel_1String(fromName.getString() + ResourceHelper.getInstance().getLocalizedString(fromCode.getString()));
            listItemView.setAccessoryDetailTextLabelString(toName.getString() + ResourceHelper.getInstance().getLocalizedString(toCode.getString()));
            listItemView.setAccessoryDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.disable_list_item_text_color));
        }
    }

    /**
     * Renders base at its intrinsic size into a new bitmap, ARGB_8888 when base is not opaque and
     * RGB_565 otherwise, and draws label centred on it. The ShapeDrawable is never drawn; only its
     * Paint is used for the text. The intrinsic width and height must be positive, because
     * Bitmap.createBitmap rejects zero or negative sizes.
     */
    private Drawable createNumberedIcon(Drawable base, String label) {
        int width = base.getIntrinsicWidth();
        int height = base.getIntrinsicHeight();
        Bitmap output = Bitmap.createBitmap(width, height,
                base.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        ShapeDrawable circle = new ShapeDrawable();
        circle.setShape(new RectShape());
        circle.getPaint().setColor(0xFF000000);
        circle.getPaint().setFakeBoldText(true);
        // Text size is a quarter of the icon height, so a 96 px icon gets 24 px digits.
        circle.getPaint().setTextSize(height / 4);
        circle.getPaint().setTextAlign(Paint.Align.CENTER);

        Canvas canvas = new Canvas(output);
        // Color 0 is fully transparent, so the bitmap starts clear before the base image is
        // painted onto it.
        canvas.drawColor(0);
        base.setBounds(0, 0, width, height);
        base.draw(canvas);

        // draw text to the Canvas center
        int xPos = (width / 2);
        // ascent is negative, so subtracting half of (descent + ascent) moves the baseline down
        // until the glyphs sit on the centre. For example, height 96, ascent -22 and descent 6
        // give 48 + 8 = 56.
        float yPos = (height / 2) - (circle.getPaint().descent() + circle.getPaint().ascent()) / 2.0F;
        canvas.drawText(label, xPos, yPos, circle.getPaint());
        Drawable d = new BitmapDrawable(adapter.getActivity().getResources(), output);

        return d;
    }

    /**
     * A non-negative returnValue counts as success: ItineraryDetailActivity gets code 18 and the
     * value becomes blockedIndex. A negative value in planning mode 0 or 1 goes to
     * showCannotRouteDialog, and mode 2 is handled below. A negative value in any other mode
     * changes nothing.
     */
    private void handleRouteResult(int planningMode, int returnValue) {
        if (returnValue >= 0) {
            if (adapter.getActivity() instanceof ItineraryDetailActivity) {
                ((ItineraryDetailActivity)adapter.getActivity()).handleRouteResult(18);
            }
            this.blockedIndex = returnValue;
        } else if (planningMode == 0 || planningMode == 1) {
            showCannotRouteDialog(returnValue);
        } else if (planningMode == 2) {
            // In mode 2 the absolute value n names the leg from stop n to stop n+1, and
            // blockedIndex becomes n. For example, -2 gives "(2)<->(3)" and index 2, which differs
            // from the n-1 rule in showCannotRouteDialog.
            returnValue = Math.abs(returnValue);
            routeLabel = "(" + returnValue + ")<->(" + (returnValue + 1) + ")";
            blockedIndex = returnValue;

            DialogHelper.showOneButtonTextDialog(adapter.getActivity(),
                    ResourceHelper.getInstance().getString(R.string.itinerary_can_not_route),
                    routeLabel + ResourceHelper.getInstance().getString(R.string.dilog_can_not_route_btw_destinations));
            // After the failure is shown, the route is marked invalid, destinations are set back
            // to pending, and navigation mode returns to 0.
            appContext.getCommonConfigures().setRouteValid(false);
            itineraryManager.markDestinationsPending();
            appContext.getCommonConfigures().setNaviMode(0);
        }
    }

    private void showNoRouteLeaveDialog() {
        DialogHelper.showConfirmDialog(adapter.getActivity(),
                R.string.itinerary_no_route,
                R.string.itinerary_no_route_leave,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE, so only the confirm button leaves
                        // for the home screen; any other button keeps the user on this list.
                        if (which == -1) {
                            pageNavigator.startHomeActivity(adapter.getActivity());
                        }
                    }
                });
    }

    private void showNoRouteDialog() {
        DialogHelper.showConfirmDialog(adapter.getActivity(),
                R.string.itinerary_no_route,
                R.string.itinerary_no_route_leave,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before finishOrReturn may finish the activity,
                        // so it is not left attached to a closing window.
                        dialog.dismiss();
                        if (which == -1) {
                            finishOrReturn();
                        }
                    }
                });
    }

    /**
     * Returns the first index whose getVisible is false. The binders treat a visible item as
     * arrived, so this is the first stop not yet reached. The result is -2 when the list is empty
     * or every item is visible, and callers test it with >= 0 or compare it with the last index.
     */
    private int findFirstUnarrivedIndex() {
        int itemCount = destinations.size();
        for (int i = 0; i < itemCount; i++) {
            if (!destinations.get(i).getVisible()) return i;
        }
        return -2;
    }

    /**
     * Itinerary count minus remaining trip count gives the number of legs already consumed, which
     * converts a row position into the planner's remaining-trip index. For example, 5 legs with 3
     * remaining gives an offset of 2, so row 3 maps to trip 1 and rows 0 and 1 map to negative
     * indexes.
     */
    private int getRemainingTripOffset() {
        return this.appContext.getNaviEngine().GetRoutePlanner().GetItineraryCount() -
                this.appContext.getNaviEngine().GetRoutePlanner().GetRemainingTripCount();
    }

    private void startNavigation() {
        ActivityLauncher navigator = ActivityLauncher.getInstance();
        // With pendingAction 0, BypassNext is called once for each visible (arrived) destination
        // before going home; for example, two arrived stops give two bypasses. With 1, real
        // navigation starts only when a route exists and the engine is not simulating. Any other
        // value does nothing.
        if (this.pendingAction == 0) {
            for (RouteItem item : destinations) {
                if (item.getVisible()) {
                    this.appContext.getRoutePlanner().BypassNext();
                }
            }
            navigator.startHomeActivity(adapter.getActivity());
        } else if (1 == this.pendingAction) {
            if (this.appContext.getRoutePlanner().HasRoute() && !this.appContext.getNaviEngine().IsSimulate()) {
                this.appContext.startNavigation();
            }
            navigator.startHomeActivity(adapter.getActivity());
        }
    }

    /**
     * Builds the progress dialog and handler once, then registers both with the shared
     * DialogManager on every call. reload undoes this by passing null to set_dialog_manager.
     */
    private void prepareRoutingDialog() {
        if (routingDialog == null) {
            routingDialog = DialogHelper.createProgressDialog(adapter.getActivity(), R.string.routing);
        }
        if (dialogHandler == null) {
            dialogHandler = new DialogHandler(adapter.getActivity());
        }
        dialogManager.setHandler(dialogHandler);
        dialogManager.setAlertDialog(1, routingDialog);
        appContext.set_dialog_manager(null, dialogManager);
    }

    /**
     * Reports whether a hint is still pending. If the hint flag is set, the stored time, which
     * must use the same "yyyy-MM-dd HH:mm:ss" pattern, is compared with the current time formatted
     * and parsed the same way. An age below the threshold keeps the result true; for example, a
     * short hint shown 5 s ago gives 8 > 5. Otherwise the flag is cleared. A missing stored time
     * returns false without clearing the flag, and a parse failure also returns false.
     */
    private boolean isRouteStale() {
        boolean isStale = this.appContext.getCommonConfigures().isHintShown();
        if (isStale) {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            String prevTime = this.appContext.getCommonConfigures().getHintTime();
            String currentTime = df.format(Calendar.getInstance().getTime());
            if (prevTime != null && currentTime != null) {
                Date currentDate = null;
                Date previousDate = null;
                try {
                    currentDate = df.parse(currentTime);
                    previousDate = df.parse(prevTime);
                } catch (ParseException ex) {
                    isStale = false;
                    ex.printStackTrace();
                }
                if (currentDate == null || previousDate == null) {
                    return isStale;
                }
                long previousDiff = currentDate.getTime() - previousDate.getTime();
                // The difference is reduced to whole seconds, so the full age is compared. For
                // example, a notice 65 s old gives 65 and is no longer pending.
                previousDiff /= 1000; // diff in seconds
                // A long hint stays pending for 10 seconds and a short one for 8.
                int expiryThreshold = this.appContext.getCommonConfigures().isLongHint() ? 10 : 8;
                if (expiryThreshold > previousDiff) {
                    return isStale;
                }
                this.appContext.getCommonConfigures().setHintShown(false);
            }
            isStale = false;
        }
        return isStale;
    }

    /**
     * While the hint is still pending, simulation just clears the flag, and real driving shows
     * custom toast 0 over the given activity instead.
     */
    private void checkLocationAndStart(Activity parentActivity) {
        if (isRouteStale()) {
            if (this.appContext.getNaviEngine().IsSimulate()) {
                this.appContext.getCommonConfigures().setHintShown(false);
            } else {
                ToastManager.getInstance().showCustomToast(parentActivity, 0);
            }
        }
    }

    /**
     * The planner is reset and completed stops are dropped before the route and its settings are
     * pushed back. Only then is a new calculation requested, which requestGpsThenRoute skips
     * whenever HasRoute is still true.
     */
    public void resetItinerary() {
        this.appContext.getRoutePlanner().Reset();
        this.itineraryManager.removeCompletedDestinations();
        this.itineraryManager.applyRouteToNavigation();
        this.itineraryManager.applyRoutePlanSettings();
        requestGpsThenRoute();
    }

    private void updateEditVisibility() {
        boolean simulating = this.appContext.getNaviEngine().IsSimulate();

        // INVISIBLE keeps the action's space in the bar. The action is hidden for an empty or null
        // list and during simulation, when editing is not offered.
        if (this.destinations == null || this.destinations.size() <= 0 || simulating) {
            actionBar.setActionVisibility(editAction, View.INVISIBLE);
        } else {
            actionBar.setActionVisibility(editAction, View.VISIBLE);
        }
    }

    /**
     * Normal add-button look: white text, the same pill shape as the pressed state with alpha 192,
     * and the button hidden while simulating.
     */
    private void styleAddButton() {
        addDestinationButton.setText(R.string.itinerary_add_destination_btn_simple);
        addDestinationButton.setTextColor(Color.WHITE);

        GradientDrawable shadowButton = new GradientDrawable();
        shadowButton.setShape(GradientDrawable.RECTANGLE);
        shadowButton.setColor(Color.argb(192, 26, 62, 144));
        shadowButton.setCornerRadius(addDestinationButton.getResources().getDisplayMetrics().widthPixels / 2);

        addDestinationButton.setBackground(shadowButton);
        if (isSimulating) addDestinationButton.setVisibility(View.INVISIBLE);
        else addDestinationButton.setVisibility(View.VISIBLE);
    }

    @Override
    public int getCount2() {
        return destinations.size();
    }

    private void bindAddDestinationItem(ListItemView lv) {
        lv.setTextLogoImageName(null);
        lv.setTextLabelImage(R.drawable.add_destination_x2);
        lv.setTextLabel(R.string.itinerary_add_destination);
        lv.setDetailTextLabelString("");
        lv.setHeadCheckedBoxVisibility(View.GONE);
        lv.setDetailTextLabelVisiable(View.GONE);
        lv.setAccessoryDetailTextLabelVisiable(View.GONE);
        lv.setDetailTextLabelVisiable_1Visiable(View.GONE);
        lv.setAccessoryImageNameWithVisibility(null, View.GONE);
    }

    @Override
    public void onTimeout(CountdownTimer tick) {
        // Ticks are ignored while a route is active. Outside simulation the list is reloaded, and
        // the screen repaints only for an archived itinerary.
        if (this.appContext.getCommonConfigures().isRouteActive()) {
            return;
        }
        if (!isSimulating) {
            destinations = itineraryStore.getItems();
        }
        if (itineraryStore.getArchived()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing while the planner already has a route. Otherwise the calculation is handed to
     * MultiRouteManager together with the background handler.
     */
    private void requestGpsThenRoute() {
        if (this.appContext.getRoutePlanner().HasRoute()) return;

        MultiRouteManager.getInstance().startRoute(new MultiRouteManager.RouteFlowCallback() {
            @Override
            public void onStart() { }

            @Override
            public void onCancel() { }

            @Override
            public void onError(int planningMode) {
            }

            @Override
            public void onResult(boolean synchronous, int returnValue) {
                // A synchronous result confirms the route in start mode 2 and clears the itinerary
                // flag. Any other result turns routeChecked false, which lets the binder paint the
                // failed leg red.
                routeChecked = synchronous;
                if (synchronous) {
                    if (2 == ItineraryDestinationListItemAdapterContext.this.appContext.getCommonConfigures().getStartMode()) {
                        ItineraryDestinationListItemAdapterContext.this.appContext.getCommonConfigures().setRouteConfirmed(true);
                    }
                    ItineraryDestinationListItemAdapterContext.this.itineraryManager.clearFlaggedItinerary();
                } else {
                    // On a non-synchronous result the routing progress dialog registered under id
                    // 1 is dismissed first. In start mode 2 the planner is rebuilt from
                    // destinations before the result is examined.
                    DialogHelper.dismissDialog(ItineraryDestinationListItemAdapterContext.this.adapter.getActivity(), DialogManager.getInstance().getAlertDialog(1));
                    int planningMode = appContext.getCommonConfigures().getStartMode();
                    if (2 == planningMode) {
                        appContext.getRoutePlanner().Reset();
                        itineraryManager.syncRoutePlanner(destinations);
                    }
                    // When the calculation was interrupted, handleRouteResult is skipped and
                    // blockedIndex keeps its earlier value, so the red row refers to the
                    // previously failed leg.
                    if (!appContext.getRoutePlanner().IsInterruptRouteCalculate()) {
                        handleRouteResult(planningMode, returnValue);
                    }

                    ItineraryDestinationListItemAdapterContext.this.appContext.getCommonConfigures().setRouteConfirmed(false);
                    ItineraryDestinationListItemAdapterContext.this.appContext.getCommonConfigures().setNaviMode(0);
                    ItineraryDestinationListItemAdapterContext.this.itineraryManager.setItineraryFlag(false);
                    // blockedIndex must lie within destinations here, or get throws.
                    // handleRouteResult sets it from the result, for example to n-1 for a mode 0
                    // or 1 failure.
                    ItineraryDestinationListItemAdapterContext.this.currentDestination = destinations.get(blockedIndex);
                }
            }

            @Override
            public void onFinish2() { }

            @Override
            public void onComplete(boolean startNavigation) {
                // The route is marked updated on every completion. Starting navigation is posted
                // to the UI thread, because it may show the multi-route chooser and open the home
                // screen.
                appContext.getCommonConfigures().setRouteUpdated(true);
                if (startNavigation) {
                    final Activity activity = ItineraryDestinationListItemAdapterContext.this.adapter.getActivity();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the chooser is shown, navigation waits for the user's choice
                            // instead of starting here.
                            boolean needsConfirmation = MultiRouteManager.getInstance().showMultiRouteIfNeeded(activity);
                            if (!needsConfirmation) startNavigation();
                        }
                    });
                }
            }

        }, adapter.getActivity(), workHandler);
    }

    /**
     * logoId is 1-based for the icon label, while remainingIndex maps the row into the planner's
     * remaining trips to fill the shared buffers. Text, accessory and colours are set first so
     * values from an earlier bind do not remain on the row.
     */
    private void bindDestinationItem(ListItemView lv, int position) {
        int logoId = position + 1;
        int remainingIndex = position - this.getRemainingTripOffset();
        this.appContext.getNaviEngine().GetRoutePlanner()
                .GetTripInfo2(remainingIndex, fromName, fromCode, toName, toCode);

        lv.setTextLabelImageName(null);
        lv.setAccessoryImageNameWithVisibility(null, View.GONE);

        if (!this.appContext.getRoutePlanner().HasRoute()) {
            lv.setAccessoryDetailTextLabel_1String(null);
        }
        lv.setAccessoryTextLabelString("");
        lv.setAccessoryDetailTextLabelString("");
        lv.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.black));
        lv.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.black));

        int count = this.getCount2();
        selectedDestination = destinations.get(position);
        // The last row gets the checkered flag and every other row gets a waypoint icon with its
        // number; for example, position 0 shows "1".
        if (count-1 == position) {
            lv.setTextLogoImage(R.drawable.flag_checkered);
        } else {
            Drawable markerIcon = ResourceHelper.getInstance().getDrawableByName("iti_waypoint");
            lv.setTextLogoImage(createNumberedIcon(markerIcon, Integer.toString(logoId)));
        }

        String title = selectedDestination.getName();
        // Item index 9 is titled with the home string and 13 with the office string; any other
        // index keeps the stored name.
        if (selectedDestination.getIndex() == 9) {
            title = adapter.getActivity().getResources().getString(R.string.my_home);
        } else if (selectedDestination.getIndex() == 13) {
            title = adapter.getActivity().getResources().getString(R.string.my_office);
        }
        lv.setTextLabelString(title);
        lv.setDetailTextLabelString(selectedDestination.getAddress());

        // An arrived (visible) item is greyed, given the arrived label, and its icon is replaced,
        // overriding the number just set.
        if (selectedDestination.getVisible()) {
            lv.setTextLogoImage(2131231176);
            lv.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.disable_list_item_text_color));
            lv.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.disable_list_item_text_color));
            lv.setAccessoryDetailTextLabel_1String(null);
            lv.setAccessoryDetailTextLabelString(activity.getResources().getString(R.string.dest_arrived));
            lv.setAccessoryDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.disable_list_item_text_color));
        }

        // Without a route, a failed result leaves the matching row red; with a route,
        // bindItineraryItem sets colours and leg text from the planner's visited state.
        if (!this.appContext.getRoutePlanner().HasRoute()) {
            if (!routeChecked && selectedDestination.getItemId() != null && currentDestination.getItemId() != null) {
                if(selectedDestination.getItemId().longValue() == currentDestination.getItemId().longValue()) {
                    // RED for any leg that can NOT be calculated
                    lv.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.red));
                    lv.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.red));
                }
            }
        } else {
            bindItineraryItem(lv,position);
        }
    }

    /**
     * Same layout as bindDestinationItem, except that arrival comes from the configured route
     * index instead of the item's own flag.
     */
    private void bindSimulatedItem(ListItemView lv, int position) {
        int logoId = position + 1;
        int arrivedIndex = this.appContext.getCommonConfigures().getRouteIndex();
        int remainingIndex = position - this.getRemainingTripOffset();
        this.appContext.getNaviEngine().GetRoutePlanner().GetTripInfo2(remainingIndex, fromName, fromCode, toName, toCode);

        lv.setTextLabelImageName(null);
        lv.setAccessoryImageNameWithVisibility(null, View.GONE);

        if (!this.appContext.getRoutePlanner().HasRoute()) {
            lv.setAccessoryDetailTextLabel_1String(null);
        }

        lv.setAccessoryTextLabelString("");
        lv.setAccessoryDetailTextLabelString("");
        lv.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.black));
        lv.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.black));

        if (position == this.getCount2()-1) {
            lv.setTextLogoImage(R.drawable.flag_checkered);
        } else {
            Drawable markerIcon = ResourceHelper.getInstance().getDrawableByName("iti_waypoint");
            lv.setTextLogoImage(createNumberedIcon(markerIcon, Integer.toString(logoId)));
        }

        selectedDestination = destinations.get(position);
        String title = selectedDestination.getName();
        String detailName = selectedDestination.getAddress();
        if (selectedDestination.getIndex() == 9) {
            title = adapter.getActivity().getResources().getString(R.string.my_home);
        } else if (selectedDestination.getIndex() == 13) {
            title = adapter.getActivity().getResources().getString(R.string.my_office);
        }
        lv.setTextLabelString(title);
        lv.setDetailTextLabelString(detailName);

        // Rows whose 1-based number is at or below the route index are arrived. For example, index
        // 2 greys positions 0 and 1, while index 0 greys none.
        if (arrivedIndex > 0 && logoId <= arrivedIndex) {
            lv.setTextLogoImage(2131231176);
            lv.setTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.disable_list_item_text_color));
            lv.setDetailTextLabelColor(ContextCompat.getColor(adapter.getActivity(), R.color.disable_list_item_text_color));
            lv.setAccessoryDetailTextLabel_1String(null);
            lv.setAccessoryDetailTextLabelString(adapter.getActivity().getResources().getString(R.string.dest_arrived));
        } else {
            bindItineraryItem(lv,position);
        }
    }

    /**
     * Returns true, meaning handled, when there are destinations but no route, and asks the user
     * first; otherwise it leaves the screen and returns false.
     */
    @Override
    public boolean hasMore() {
        if (!this.appContext.getRoutePlanner().HasRoute() && destinations.size() > 0) {
            showNoRouteDialog();
            return true;
        }
        finishOrReturn();
        return false;
    }

    @Override
    public void setListLayout(LinearLayout listLayout) {
    }

    /**
     * The absolute value n names the failing leg. n == 1 means the car position to stop 1;
     * otherwise the leg runs from n-1 to n, and blockedIndex becomes n-1. For example, -3 gives
     * "(2)<->(3)" and index 2, and -1 gives index 0.
     */
    private void showCannotRouteDialog(int returnValue) {
        returnValue = Math.abs(returnValue);
        if (returnValue == 1) {
            routeLabel = adapter.getActivity().getResources().getString(R.string.itinerary_current_car_position) + "<->(" + (returnValue) + ")";
        } else {
            routeLabel = "(" + (returnValue - 1) + ")<->(" + returnValue + ")";
        }
        blockedIndex = returnValue - 1;

        DialogHelper.showOneButtonTextDialog(adapter.getActivity(),
                ResourceHelper.getInstance().getString(R.string.itinerary_can_not_route),
                routeLabel + ResourceHelper.getInstance().getString(R.string.dilog_can_not_route_btw_destinations));
    }

    @Override
    public void refresh() {
        super.refresh();
        Bundle args = getArguments();
        fromLoadPage = args.getBoolean("itinerary_from_load_page", false);
        itineraryStore = itineraryManager.getWorkingItinerary();
        destinations = itineraryStore.getItems();

        adapter.notifyDataSetChanged();
        updateToolbarButtons();

        updateEditVisibility();
        ItineraryManager.getInstance().setSelectedMode(0);
        routeChecked = true;
        // The timer runs only for an archived itinerary with a route and is stopped otherwise.
        // refresh never creates a timer, so this has no effect when none was made at creation.
        if (itineraryStore.getArchived() && this.appContext.getRoutePlanner().HasRoute()) {
            if (refreshTimer != null && !refreshTimer.isRunning()) {
                refreshTimer.start();
            }
        } else {
            if (refreshTimer != null && refreshTimer.isRunning()) {
                refreshTimer.stop();
            }
        }
        // The routing dialog is registered again because reload removes it, and the hint check
        // then runs against the current activity.
        prepareRoutingDialog();
        checkLocationAndStart(adapter.getActivity());
    }

    @Override
    public void reload() {
        // Stops the ticks and unregisters the dialog manager, which refresh registers again.
        super.reload();
        if (refreshTimer != null && refreshTimer.isRunning()) {
            refreshTimer.stop();
        }
        appContext.set_dialog_manager(null, null);
    }

    @Override
    public void clearState() {
        // The background looper is quit so its thread does not outlive this screen; any route
        // callbacks still queued on it are then not delivered.
        if (handlerThread != null) {
            handlerThread.quit();
        }
        super.clearState();
    }

    private void finishOrReturn() {
        // The route-functions screen is opened with CLEAR_TOP, and the code then still goes on to
        // stop the timer and finish or go home.
        if (this.fromLoadPage) {
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.map_route_functions);
            pageNavigator.startActivityWithBundleAndFlags(adapter.getActivity(),
                    bundle,
                    ActivityLauncher.ROUTE_FUNCTION_CLASS_NAME,
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        if (refreshTimer != null && refreshTimer.isRunning()) {
            refreshTimer.stop();
        }
        Bundle args = getArguments();
        // A shared itinerary returns to the home screen instead of just finishing this activity.
        if (args.getBoolean("isFromItineraryShared")) {
            pageNavigator.startHomeActivity(adapter.getActivity());
        } else {
            adapter.getActivity().finish();
        }
    }

    @Override
    public boolean canNavigateBack() {
        // True means back was consumed. With destinations but no route, the user is asked before
        // leaving.
        if (!this.appContext.getRoutePlanner().HasRoute() && destinations.size() > 0) {
            showNoRouteLeaveDialog();
            return true;
        }
        return false;
    }

    @Override
    public void setTitleView(TextView titleView) {
    }

    @Override
    public void setBottomBar(LinearLayout bottomBarLayout) {
    }

    @Override
    public String getRecordType() {
        return ActivityLauncher.POLNAV_MAP_CLASS_NAME;
    }

    /**
     * The three actions are built here, so SimulateNavigation takes its simulation snapshot, and
     * with it its label and behaviour, when the toolbar is attached.
     */
    @Override
    public void setToolBar(ToolBar toolBar) {
        this.toolBar = toolBar;
        this.toolBar.setVisibility(View.VISIBLE);

        navigateAction = new NavigateAction();
        simulateAction = new SimulateNavigation();
        saveAction = new SaveAction();

        this.toolBar.addAction(navigateAction);
        this.toolBar.addAction(simulateAction);
        this.toolBar.addAction(saveAction);

        updateToolbarButtons();
    }

    /**
     * An empty list disables all three actions. Otherwise save is on, and navigate is off only for
     * a routed, archived itinerary whose arrived index is 0. Simulate is on when there is no
     * route, or when a route exists and some stop is not yet arrived.
     */
    private void updateToolbarButtons() {
        if (destinations != null && destinations.size() > 0) {
            this.toolBar.setActionEnabled(saveAction, true);
            boolean isRouted = appContext.getRoutePlanner().HasRoute();
            boolean isArchived = itineraryStore.getArchived();
            int arrivedIndex = itineraryStore.getArrivedIndex();
            if (isRouted && isArchived && arrivedIndex == 0) {
                this.toolBar.setActionEnabled(navigateAction, false);
            } else {
                this.toolBar.setActionEnabled(navigateAction, true);
            }
            if (isRouted) {
                int simulateIndex = this.findFirstUnarrivedIndex();
                if (simulateIndex >= 0) {
                    this.toolBar.setActionEnabled(simulateAction, true);
                } else {
                    this.toolBar.setActionEnabled(simulateAction, false);
                }
            } else {
                this.toolBar.setActionEnabled(simulateAction, true);
            }
        } else {
            this.toolBar.setActionEnabled(saveAction, false);
            this.toolBar.setActionEnabled(navigateAction, false);
            this.toolBar.setActionEnabled(simulateAction, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1006 with RESULT_OK runs startNavigation with whatever pendingAction was
        // last set.
        if (requestCode == 1006 && resultCode == Activity.RESULT_OK) {
            startNavigation();
        }
        // Restores the lighter button colour set before the where-to-go screen was opened.
        styleAddButton();
    }

    @Override
    public void selectItem(int position) {
    }

    /**
     * Returns 0 without any side effect while simulating. Otherwise it finds or creates the
     * history record for the clicked destination and stamps and saves it. It then marks the
     * "History" backup, sets selected mode 3, and writes the record's key and map title into
     * itemArgs, which must not be null, before returning 1.
     */
    @Override
    public int handleItemClick(View view, View view1, int position, Bundle itemArgs) {
        if (this.appContext.getNaviEngine().IsSimulate()) {
            return 0;
        }
        PoiMarker poiMarker = itineraryManager.findOrCreateRecord(destinations.get(position));
        poiMarker.setUpdatedAt(new Date());

        DatabaseManager.getInstance().getRecordDao().insertOrReplace(poiMarker);
        AwsBackupManager.getInstance().markBackupComplete("History");
        itineraryManager.setSelectedMode(3);

        itemArgs.putLong("primary_key", poiMarker.getId());
        itemArgs.putString("map_action_bar_title", ResourceHelper.getInstance().getString(R.string.map_view_dest));
        return 1;
    }

    @Override
    public void setFooter(LinearLayout footer) {
    }

    private class NavigateAction extends ToolBarAction {
        @Override
        public int getBackgroundResId() {
            return 0;
        }

        @Override
        public void performAction(View view) {
            // Navigation mode is reset on every tap. A route is calculated only when none exists
            // and the list is not empty, with pendingAction 0 so completion skips arrived stops
            // and goes home.
            appContext.getCommonConfigures().setNaviMode(0);
            if (!appContext.getRoutePlanner().HasRoute()) {
                pendingAction = initialState;
                int destCount = destinations.size();
                if (destCount > 0) {
                    if (destCount > 1) {
                        removeDuplicateDestinations();
                    }
                    itineraryManager.applyRoutePlanSettings();
                    requestGpsThenRoute();
                }
            }
        }

        /**
         * Compares each item with the next by flag and level and removes the next one when both
         * match. The index is then held in place so a run collapses fully; for example, A, A, A, B
         * becomes A, B. totalCount is decremented with each removal, and the loop stops at the
         * last element. Any change is written back to the itinerary and the planner, and the list
         * repaints.
         */
        private boolean removeDuplicateDestinations() {
            boolean wasUpdated = false;
            int index = 0;
            int totalCount = destinations.size();
            while (index < totalCount) {
                RouteItem previousItem = destinations.get(index);
                if (index == destinations.size()-1) {
                    break;
                }
                RouteItem currentItem = destinations.get(index+1);

                int x2 = previousItem.getFlag();
                int y2 = previousItem.getLevel();
                int x1 = currentItem.getFlag();
                int y1 = currentItem.getLevel();
                if (x2 == x1 && y2 == y1) {
                    destinations.remove(index + 1);
                    wasUpdated = true;
                    index--;
                    totalCount--;
                }
                index++;
            }
            if (wasUpdated) {
                itineraryManager.replaceItineraryDestinations(destinations);
                itineraryManager.syncRoutePlanner(destinations);
                adapter.notifyDataSetChanged();
            }
            return wasUpdated;
        }

        @Override
        public int getDrawable() {
            return 0;
        }

        @Override
        public String getText() {
            return activity.getResources().getString(R.string.navigation);
        }
    }

    private class SimulateNavigation extends ToolBarAction {
        /**
         * Read when the action is constructed in setToolBar, so the label and the stop-or-start
         * choice follow the engine state at that moment.
         */
        private final boolean simulating = appContext.getNaviEngine().IsSimulate();

        @Override
        public int getBackgroundResId() {
            return 0;
        }

        @Override
        public void performAction(View view) {
            // Stopping resets destinations and navigation mode. If a route existed before
            // simulating, the planner is rebuilt and recalculated; otherwise the flag is cleared,
            // the planner is synced, and the user is sent home.
            if (this.simulating) {
                appContext.stopDemo();
                itineraryManager.markDestinationsPending();
                appContext.getCommonConfigures().setNaviMode(0);
                if (appContext.getCommonConfigures().hadRouteBeforeSimulation()) {
                    itineraryManager.syncRoutePlanner(destinations);
                    itineraryManager.applyRoutePlanSettings();
                    requestGpsThenRoute();
                } else {
                    itineraryManager.setItineraryFlag(false);
                    itineraryManager.syncRoutePlanner(destinations);
                    pageNavigator.startHomeActivity(adapter.getActivity());
                }
            } else {
                // Starting records whether a route existed, so stopping can restore it, and uses
                // pendingAction 1 so completion starts navigation when it applies.
                appContext.getCommonConfigures().setHadRouteBeforeSimulation(appContext.getRoutePlanner().HasRoute());
                pendingAction = secondState;
                appContext.getCommonConfigures().setRouteFinished(false);
                appContext.getCommonConfigures().setRouteIndex(0);
                int itemCount = itineraryManager.getWorkingItinerary().getItems().size();
                // A single stop not yet reached, or a first unarrived stop that is the last one,
                // switches to mode 1 and recalculates. For example, 3 stops with the first two
                // arrived gives index 2, which equals 3 - 1. Any other case goes to
                // ItineraryDetailActivity with code 17.
                if (itemCount == 1 && findFirstUnarrivedIndex() >= 0) {
                    appContext.getCommonConfigures().setNaviMode(1);
                    resetItinerary();
                } else if (findFirstUnarrivedIndex() == itemCount-1) {
                    appContext.getCommonConfigures().setNaviMode(1);
                    resetItinerary();
                } else {
                    if (adapter.getActivity() instanceof ItineraryDetailActivity) {
                        ((ItineraryDetailActivity)adapter.getActivity()).handleRouteResult(17);
                    }
                }
            }
        }

        @Override
        public int getDrawable() {
            return 0;
        }

        @Override
        public String getText() {
            // The label follows the snapshot taken at construction.
            if (this.simulating) {
                return activity.getResources().getString(R.string.stop_simulate_navigation);
            }
            return activity.getResources().getString(R.string.simulate_navigation);
        }
    }

    private class SaveAction extends ToolBarAction {
        @Override
        public int getBackgroundResId() {
            return 0;
        }

        @Override
        public void performAction(View view) {
            // Opens the save screen with the free-input keyboard configuration and passes on the
            // shared-itinerary flag when it is set.
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.itinerary_mine);
            bundle.putString("polnav_search_type", "");
            bundle.putString("input_method_type", InputMethod.FREE_INPUT_METHOD_CLASS);
            bundle.putString("free_search_type", FreeInput.taiwanClassName);
            bundle.putBoolean("free_keyboard", true);
            Bundle args = getArguments();
            if (args.getBoolean("isFromItineraryShared")) {
                bundle.putBoolean("isFromItineraryShared", true);
            }
            pageNavigator.startActivityForTask(
                    adapter.getActivity(),
                    bundle,
                    ActivityLauncher.ITINERARY_SAVE_CLASS_NAME
            );
        }

        @Override
        public int getDrawable() {
            return 0;
        }

        @Override
        public String getText() {
            return activity.getResources().getString(R.string.save);
        }
    }

    private class EditAction implements ActionBar.Action {

        @Override
        public void performAction(View view) {
            // Opens the destination edit screen in editing mode for the current itinerary,
            // launched from the activity captured in onCreateView.
            Bundle bundle = new Bundle();
            bundle.putInt("TopActionBarId", R.string.itinerary_edit);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.itineraryDestinationEditContextName);
            bundle.putBoolean("itinerary_current_page", true);
            bundle.putBoolean("is_editing", true);

            ActivityLauncher.getInstance().startActivityForTask(
                    activity,
                    bundle,
                    ActivityLauncher.ITINERARY_DESTINATION_EDIT_CLASS_NAME
            );
        }

        @Override
        public int getBackgroundResId() {
            return 0;
        }

        @Override
        public int getDrawable() {
            // Raw drawable id for the action bar icon; unlike the toolbar actions, this action
            // returns a non-zero value here.
            return 2131230824;
        }
    }
}
