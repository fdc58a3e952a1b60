/*
 * Runs the vehicle-type settings screen, where the user picks a car, one of two motorcycle
 * classes, or one of several truck types from a single radio group. Each change of selection
 * rebuilds the bottom toolbar: a truck pick shows a Next button that opens a truck-detail screen
 * with a numeric type code, and any other pick shows Confirm, plus Cancel if the caller asked for
 * it. Confirm writes the chosen type index to the engine's "vehicle_type" config and applies motor
 * mode. If the choice changed or truck mode was on, it also recalculates an existing route through
 * MultiRouteManager on a private worker thread, with a routing progress dialog driven through
 * DialogManager and DialogHandler. When truck mode is both enabled and active, onResume instead
 * preselects the stored truck button and shows a dialog summarising the truck's stored dimensions
 * and hazardous goods.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.AppConstants;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.DialogManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import toolbar.ToolBarAction;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class VehicleTypeActivity extends BasicActivity
{

    /**
     * Tag used for the debug log in hideTruckOptions.
     */
    private final String logTag = "VehicleTypeActivity";

    /**
     * Holds the car, motorcycle and truck radio buttons; its check-change listener, set in
     * onCreate, decides which toolbar actions appear.
     */
    private RadioGroup vehicleTypeGroup;
    /**
     * Last code read from the "truck_selected_type" config by getTruckTypeViewId; reset to -1 on
     * each call, so it stays -1 when that config is absent.
     */
    private int truckTypeIndex = -1;
    /**
     * Truck code set by parseVehicleType and sent to the detail screen by NextAction; it keeps its
     * previous value when no known truck substring matches.
     */
    private int vehicleTypeCode;

    /**
     * True while the checked button is a truck type; setupActions then offers Next instead of
     * Confirm.
     */
    private boolean showNextAction = false;
    /**
     * Set by ConfirmAction so that a later onResume no longer re-applies the configuration the
     * screen opened with.
     */
    boolean actionConfirmed = false;
    /**
     * Gate for showTruckInfoDialog: a dialog is shown only while this is true, and showing it sets
     * it back to false; onResume and onConfigurationChanged re-arm it.
     */
    private boolean dialogPending = true;

    /**
     * Replaced with a new instance on every showTruckInfoDialog call; the previous one is
     * dismissed first if still showing.
     */
    Dialog truckInfoDialog;

    /*
     * Truck parameters
     */
    private List<Integer> hazardousMaterials;

    private boolean resumePending = false;
    /**
     * Always prints two decimals with no forced leading digit: 1234 cm / 100 gives "12.34", 7500
     * kg / 1000 gives "7.50", and 50 cm / 100 gives ".50".
     */
    DecimalFormat distanceFormat = new DecimalFormat("##.00");

    /**
     * The confirm and next instances are reused each time setupActions rebuilds the toolbar.
     */
    ConfirmAction confirmAction = new ConfirmAction();
    NextAction nextAction = new NextAction();
    CancelAction cancelAction = new CancelAction();

    /**
     * Static with a weak activity reference, so a queued message does not keep a destroyed
     * activity reachable; setupDialogManager installs it into DialogManager.
     */
    private static class DialogHandler extends Handler
    {
        private final WeakReference<Activity> activityRef;

        DialogHandler(Activity activity)
        {
            activityRef = new WeakReference<Activity>(activity);
        }

        // shows or dismisses the routing progress dialog
        @Override
        public void handleMessage( Message msg )
        {
            // Any exception raised while handling a message, for example a wrong type in msg.obj,
            // is caught and ignored.
            try
            {
                Activity activity = activityRef.get();
                // Once the activity has been collected, messages are dropped without touching any
                // dialog.
                if( activity == null )
                {
                    return;
                }

                // Only message code 1 is acted on. arg1 of 0 shows the dialog, a value above the
                // dialog's maximum dismisses it, and anything between only updates progress; with
                // a maximum of 100, the values 0, 50 and 101 show, update and dismiss.
                if( msg.what == 1 )
                {
                    DialogHelper.ProgressDialog2 dlg = (DialogHelper.ProgressDialog2)msg.obj;
                    dlg.setProgress( msg.arg1 );
                    if( msg.arg1 == 0 )
                    {
                        Log.e("DIALOG", "Vehicle Type dialog ");
                        DialogHelper.showDialog( activity, dlg );
                    }
                    else if( msg.arg1 > dlg.getMaxProgress() )
                    {
                        DialogHelper.dismissDialog( activity, dlg );
                    }
                }
            }
            catch( Exception e )
            {
            }
        }
    }

    /**
     * Registers the three car and motorcycle buttons and their three labels with the application;
     * the truck buttons are not registered here.
     */
    private void setupTouchViews()
    {
        View car_tv = findViewById( R.id.vehicle_type_car );
        View motor_125_tv = findViewById( R.id.vehicle_type_motor_125 );
        View motor_250_tv = findViewById( R.id.vehicle_type_motor_250 );
        View car_text_tv = findViewById( R.id.vehicle_type_car_text );
        View motor_125_text_tv = findViewById( R.id.vehicle_type_motor_125_text );
        View motor_250_text_tv = findViewById( R.id.vehicle_type_motor_250_text );

        MobileApplication.getInstance().registerTouchView( car_tv );
        MobileApplication.getInstance().registerTouchView( motor_125_tv );
        MobileApplication.getInstance().registerTouchView( motor_250_tv );

        MobileApplication.getInstance().registerTouchView( car_text_tv );
        MobileApplication.getInstance().registerTouchView( motor_125_text_tv );
        MobileApplication.getInstance().registerTouchView( motor_250_text_tv );
    }

    /**
     * Maps the stored truck code to its radio button id, using the same codes parseVehicleType
     * produces: 1 to 11 and 15, where 11 is the user-defined truck. A missing config, 0, or any
     * other code yields -1, and RadioGroup.check(-1) clears the selection. A non-numeric stored
     * value makes Integer.parseInt throw NumberFormatException.
     */
    private int getTruckTypeViewId()
    {
        truckTypeIndex = -1;
        int truckTypeViewId = -1;

        if( navEngine.findConfig( "truck_selected_type" ) != null )
        {
            truckTypeIndex = Integer.parseInt( navEngine.findConfig( "truck_selected_type" ).getValue() );
        }

        switch( truckTypeIndex )
        {
            case 1:
                truckTypeViewId = R.id.n1_light_truck;
                break;
            case 2:
                truckTypeViewId = R.id.n2_light_truck;
                break;
            case 3:
                truckTypeViewId = R.id.n3_light_truck;
                break;
            case 15:
                truckTypeViewId = R.id.truck_type_dump_car;
                break;
            case 7:
                truckTypeViewId = R.id.truck_bus_type_a;
                break;
            case 8:
                truckTypeViewId = R.id.truck_bus_type_b;
                break;
            case 9:
                truckTypeViewId = R.id.truck_bus_type_c;
                break;
            case 10:
                truckTypeViewId = R.id.truck_bus_type_d;
                break;
            case 4:
                truckTypeViewId = R.id.automobile_with_trailer;
                break;
            case 5:
                truckTypeViewId = R.id.tractor_semi_trailer;
                break;
            case 6:
                truckTypeViewId = R.id.tractor_full_trailer;
                break;
            case 11:
                truckTypeViewId = R.id.truck_user_definition;
                break;
            default:
                break;
        }

        return truckTypeViewId;
    }

    /**
     * Hands control to the home screen through the shared launcher.
     */
    private void openMainScreen()
    {
        ActivityLauncher.getInstance().startHomeActivity( this );
    }

    /**
     * Created once, on the first setupDialogManager call, and reused afterwards.
     */
    private Dialog routingDialog = null;
    /**
     * Built in a field initializer, so it is bound to the looper of the thread that constructs the
     * activity, which is the main thread.
     */
    private final Handler dialogHandler = new DialogHandler( this );
    /**
     * Registers the handler and the routing dialog in slot 1 of the shared DialogManager and gives
     * that manager to the engine; calculateRoute later dismisses slot 1 when a route fails, and
     * onDestroy passes null to detach it.
     */
    private void setupDialogManager()
    {
        if( routingDialog == null )
        {
            routingDialog = DialogHelper.createProgressDialog( this, R.string.routing );
        }

        DialogManager dm = DialogManager.getInstance();
        dm.setHandler( dialogHandler );
        dm.setAlertDialog( 1, routingDialog );
        navEngine.set_dialog_manager( null, dm );
    }

    /**
     * Used when the truck feature is not purchased. It hides every truck button, its text or
     * layout, and the eleven separator lines, leaving car and motorcycles visible. Every id looked
     * up here must exist in the layout, or setVisibility is called on null.
     */
    private void hideTruckOptions()
    {
        Log.d( logTag, "invisibleTruckOption" );
        // hide lines
        View line = findViewById( R.id.line_1 );
        line.setVisibility( View.GONE );
        line = findViewById( R.id.line_2 );
        line.setVisibility( View.GONE );
        line = findViewById( R.id.line_3 );
        line.setVisibility( View.GONE );
        line = findViewById( R.id.line_4 );
        line.setVisibility( View.GONE );
        line = findViewById( R.id.line_5 );
        line.setVisibility( View.GONE );
        line = findViewById( R.id.line_6 );
        line.setVisibility( View.GONE );
        line = findViewById( R.id.line_7 );
        line.setVisibility( View.GONE );
        line = findViewById( R.id.line_8 );
        line.setVisibility( View.GONE );
        line = findViewById( R.id.line_9 );
        line.setVisibility( View.GONE );
        line = findViewById( R.id.line_10 );
        line.setVisibility( View.GONE );
        line = findViewById( R.id.line_11 );
        line.setVisibility( View.GONE );

        // hide RadioButtons
        View truckTypeButton = findViewById( R.id.n1_light_truck );
        truckTypeButton.setVisibility( View.GONE );
        truckTypeButton = findViewById( R.id.n2_light_truck );
        truckTypeButton.setVisibility( View.GONE );
        truckTypeButton = findViewById( R.id.n3_light_truck );
        truckTypeButton.setVisibility( View.GONE );
        truckTypeButton = findViewById( R.id.tractor_semi_trailer );
        truckTypeButton.setVisibility( View.GONE );
        truckTypeButton = findViewById( R.id.tractor_full_trailer );
        truckTypeButton.setVisibility( View.GONE );
        truckTypeButton = findViewById( R.id.truck_bus_type_a );
        truckTypeButton.setVisibility( View.GONE );
        truckTypeButton = findViewById( R.id.truck_bus_type_b );
        truckTypeButton.setVisibility( View.GONE );
        truckTypeButton = findViewById( R.id.truck_bus_type_c );
        truckTypeButton.setVisibility( View.GONE );
        truckTypeButton = findViewById( R.id.truck_bus_type_d );
        truckTypeButton.setVisibility( View.GONE );
        truckTypeButton = findViewById( R.id.automobile_with_trailer );
        truckTypeButton.setVisibility( View.GONE );
        truckTypeButton = findViewById( R.id.truck_user_definition );
        truckTypeButton.setVisibility( View.GONE );
        truckTypeButton = findViewById( R.id.truck_type_dump_car );
        truckTypeButton.setVisibility( View.GONE );

        // hide TextViews
        View textView = findViewById( R.id.vehicle_type_truck_n1_text );
        textView.setVisibility( View.GONE );
        textView = findViewById( R.id.vehicle_type_truck_n2_text );
        textView.setVisibility( View.GONE );
        textView = findViewById( R.id.vehicle_type_truck_n3_text );
        textView.setVisibility( View.GONE );

        textView = findViewById( R.id.tractor_semi_trailer_text );
        textView.setVisibility( View.GONE );

        View linearLayout = findViewById( R.id.tractor_full_trailer_layout );
        linearLayout.setVisibility( View.GONE );
        linearLayout = findViewById( R.id.truck_bus_type_a_layout );
        linearLayout.setVisibility( View.GONE );
        linearLayout = findViewById( R.id.truck_bus_type_b_layout );
        linearLayout.setVisibility( View.GONE );
        linearLayout = findViewById( R.id.truck_bus_type_c_layout );
        linearLayout.setVisibility( View.GONE );
        linearLayout = findViewById( R.id.truck_bus_type_d_layout );
        linearLayout.setVisibility( View.GONE );
        linearLayout = findViewById( R.id.automobile_with_trailer_layout );
        linearLayout.setVisibility( View.GONE );
        linearLayout = findViewById( R.id.truck_user_definition_layout );
        linearLayout.setVisibility( View.GONE );
        linearLayout = findViewById( R.id.truck_type_dump_layout );
        linearLayout.setVisibility( View.GONE );
    }

    /**
     * Null when the caller passed show_check_box = false; every reader checks for null first.
     */
    private CheckBox notShowNextTimeBox;
    /**
     * Setting a CompoundButton to the state it already has does not notify listeners again, so
     * this call cannot recurse.
     */
    private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
        {
            notShowNextTimeBox.setChecked( isChecked );
        }
    };
    /**
     * The engine's "vehicle_type" config: onCreate parses its value as 0, 1 or 2, and its key is
     * used for every write of the type index.
     */
    private Config vehicleTypePref;

    /**
     * Returns false for the car and both motorcycles and true for every other button text, which
     * is then treated as a truck. For example, a text containing the N2 constant clears
     * lightTruckSelected, sets vehicleTypeCode to 2 and returns true.
     */
    private boolean applyTruckSelection( String type )
    {
        boolean needInvalidate = false;
        // Matching is by substring of the button's text, so the id names must appear in that text.
        if( type.contains( "vehicle_type_car" ) || type.contains( "vehicle_type_motor_125" )
                || type.contains( "vehicle_type_motor_250" ) )
        {
            // car or motorcycle: nothing to do
        }
        else
        {// Truck Type
            lightTruckSelected = false;
            if( type.contains( AppConstants.n1LightTruckTypeValue ) )
            {
                lightTruckSelected = true;
            }

            // set showNextAction to true for open DetailActivity
            needInvalidate = true;
            parseVehicleType( type );
        }
        return needInvalidate;
    }

    ToolBar actionToolBar;
    /**
     * Rebuilds the toolbar from scratch on every selection change and in onCreate; clearing first
     * keeps actions from piling up.
     */
    private void setupActions()
    {
        actionToolBar = (ToolBar)findViewById( R.id.btn_layout );
        if( actionToolBar.getBtnActionCount() > 0 )
        {
            actionToolBar.clearActions();
        }

        // a truck type was selected
        if( showNextAction )
        {
            actionToolBar.addAction( nextAction );
        }
        else
        {

            actionToolBar.addAction( confirmAction );
            // Cancel appears only when the caller sets show_cancel_button, and never next to Next.
            Bundle bundle = getIntent().getExtras();
            if( bundle != null && bundle.getBoolean( "show_cancel_button", false ) )
            {
                actionToolBar.addAction( new CancelAction() );
            }
        }
    }

    /**
     * Opens the truck-detail screen with the selected truck code, telling it to hide its home,
     * back and cancel actions.
     */
    private class NextAction extends ToolBarAction
    {
        @Override
        public String getText()
        {
            return getString( R.string.next );
        }

        @Override
        public int getBackgroundResId()
        {
            return 0;
        }

        @Override
        public int getDrawable()
        {
            return 0;
        }

        @Override
        public void performAction( View v )
        {
            Bundle extras = new Bundle();
            extras.putBoolean( "show_home_action", false );
            extras.putBoolean( "show_back_action", false );
            extras.putBoolean( "show_cancel_button", false );
            extras.putInt( AppConstants.truckTypeKeyValue, vehicleTypeCode );
            // Inverted like the saved setting: a checked "don't show next time" box sends "0", and
            // an unchecked or absent box sends "1".
            extras.putString( "show_check_box", "1" );
            if( notShowNextTimeBox != null )
            {
                extras.putString( "show_check_box", notShowNextTimeBox.isChecked() ? "0" : "1" );
            }

            ActivityLauncher.getInstance().startActivityForTask( VehicleTypeActivity.this, extras,
                                                                 ActivityLauncher.TRUCK_DETAIL_DATA_CLASS_NAME );
        }
    }

    /**
     * Tests the constants in the order listed and stops at the first substring that matches, so if
     * one constant contains another, the earlier one wins. The dump truck maps to 15 and the
     * user-defined truck to 11, matching the cases in getTruckTypeViewId.
     */
    private void parseVehicleType( String id )
    {
        if( id.contains( AppConstants.n1LightTruckTypeValue ) ) {
            vehicleTypeCode = 1;
        } else if( id.contains( AppConstants.n2LightTruckTypeValue ) ) {
            vehicleTypeCode = 2;
        } else if( id.contains( AppConstants.n3LightTruckTypeValue ) ) {
            vehicleTypeCode = 3;
        } else if( id.contains( AppConstants.automobileWithTrailerTypeValue ) ) {
            vehicleTypeCode = 4;
        } else if( id.contains( AppConstants.tractorSemiTrailerTypeValue ) ) {
            vehicleTypeCode = 5;
        } else if( id.contains( AppConstants.tractorFullTrailerTypeValue ) ) {
            vehicleTypeCode = 6;
        } else if( id.contains( AppConstants.truckBusTypeAValue ) ) {
            vehicleTypeCode = 7;
        } else if( id.contains( AppConstants.truckBusTypeBValue ) ) {
            vehicleTypeCode = 8;
        } else if( id.contains( AppConstants.truckBusTypeCValue ) ) {
            vehicleTypeCode = 9;
        } else if( id.contains( AppConstants.truckBusTypeDValue ) ) {
            vehicleTypeCode = 10;
        } else if( id.contains( AppConstants.dumpTruckTypeValue ) ) {
            vehicleTypeCode = 15;
        } else if( id.contains( AppConstants.truckUserDefinitionNameValue ) ) {
            vehicleTypeCode = 11;
        }
    }

    /**
     * Pairs the engine's vehicle type index with the radio button id that shows it; currentConfig
     * holds the pair the screen opened with.
     */
    private class VehicleTypeConfig
    {
        public VehicleTypeConfig( int typeIndex, int radioId )
        {
            super();
            this.radioId = radioId;
            this.typeIndex = typeIndex;
        }

        private final int radioId;
        private final int typeIndex;

        /**
         * Equal only when both fields match. For example, (0, car) and (0, some truck button)
         * differ, because saveVehicleSelection gives truck buttons type index 0 as well.
         */
        public boolean matches( VehicleTypeConfig rhs )
        {
            if( typeIndex != rhs.typeIndex || radioId != rhs.radioId )
            {
                return false;
            }

            return true;
        }
    }

    /**
     * Set by applyTruckSelection when the N1 light-truck constant matched.
     */
    private boolean lightTruckSelected = false;
    /**
     * Bound to handlerThread's looper and passed to MultiRouteManager.startRoute for the route
     * work.
     */
    private Handler workerHandler;
    private HandlerThread handlerThread;
    /**
     * The engine's "setting_vehicle_type" config, written from the checkbox on confirm.
     */
    private Config settingConfig;

    /**
     * When truck mode is enabled, it ignores cfg and checks the stored truck button instead.
     * Otherwise it turns off planner truck mode, writes the type index, checks the matching radio
     * button and applies motor mode. Checking a different button fires the group listener, which
     * rebuilds the toolbar.
     */
    private void applyConfig( VehicleTypeConfig cfg )
    {
        int typeIndex = cfg.typeIndex;
        int radioId = cfg.radioId;

        if( MobileApplication.getInstance().isTruckModeEnabled() )
        {
            int truckTypeViewId = getTruckTypeViewId();
            vehicleTypeGroup.check( truckTypeViewId );
        }
        else
        {
            PolnavAndroidApplication.getInstance().getRoutePlanner().SetTruckMode( false );

            navEngine.setConfigValue( vehicleTypePref.getKey(), String.valueOf( typeIndex ) );
            vehicleTypeGroup.check( radioId );
            navEngine.applyMotorMode( typeIndex );
        }
    }

    /**
     * Same steps as the non-truck branch of applyConfig, but taken whether or not truck mode is
     * enabled.
     */
    private void applyConfigDirect( VehicleTypeConfig cfg )
    {
        int typeIndex = cfg.typeIndex;
        int radioId = cfg.radioId;

        PolnavAndroidApplication.getInstance().getRoutePlanner().SetTruckMode( false );

        navEngine.setConfigValue( vehicleTypePref.getKey(), String.valueOf( typeIndex ) );
        vehicleTypeGroup.check( radioId );
        navEngine.applyMotorMode( typeIndex );
    }

    /**
     * Assigned only in onCreate, so it stays the selection the screen opened with. onResume and a
     * failed route calculation both restore it.
     */
    private VehicleTypeConfig currentConfig;

    private class ConfirmAction extends ToolBarAction
    {
        @Override
        public void performAction( View v )
        {
            // Set first, so no later onResume reverts the selection being confirmed.
            actionConfirmed = true;

            // Clears the stored truck type; getTruckTypeViewId maps 0 to -1, so no truck button is
            // preselected afterwards.
            navEngine.setConfigValue( "truck_selected_type", String.valueOf( 0 ) );

            // When the selection is unchanged, this call has already set RESULT_OK and finished
            // the activity.
            boolean changeConfig = saveVehicleSelection();

        	// Read after saveVehicleSelection, which may have changed engine state through
        	// applyConfigDirect.
        	boolean truckMode = navEngine.getRoutePlanner().IsTruckMode();
            // Neither changed nor in truck mode: just record the confirmation, since the activity
            // is already finishing.
            if( !changeConfig && !truckMode)
            {
                navEngine.getRoutePlanner().SetTruckMode( false );
                MobileApplication.getInstance().setVehicleTypeConfirmed( true );
            }
            else
            {

                // A changed selection, or one made while in truck mode, leaves truck mode and
                // recalculates an existing route; with no route, it simply returns RESULT_OK.
                MobileApplication.getInstance().setVehicleTypeConfirmed( true );

                navEngine.getRoutePlanner().SetTruckMode( false );
                if( navEngine.getRoutePlanner().HasRoute() )
                {
                    calculateRoute();
                }
                else
                {
                    setResult( RESULT_OK );
                    finish();
                }
            }
        }

        private boolean saveVehicleSelection()
        {
            // Stored inverted: a checked box saves "0" (do not show again), an unchecked box saves
            // "1".
            if( notShowNextTimeBox != null )
            {
                String show = notShowNextTimeBox.isChecked() ? "0" : "1";
                navEngine.setConfigValue( settingConfig.getKey(), show );
            }

            // Any id other than the three car and motorcycle buttons, including truck buttons and
            // -1 for no selection, keeps index 0, the same as the car.
            int typeIndex = 0;
            int radioId = vehicleTypeGroup.getCheckedRadioButtonId();
            if( radioId == R.id.vehicle_type_car )
            {
                typeIndex = 0;
            }
            else if( radioId == R.id.vehicle_type_motor_125 )
            {
                typeIndex = 1;
            }
            else if( radioId == R.id.vehicle_type_motor_250 )
            {
                typeIndex = 2;
            }

            VehicleTypeConfig config = new VehicleTypeConfig( typeIndex, radioId );

            boolean changeConfig = false;
            // A different pair is applied to the engine at once; an identical one closes the
            // screen with RESULT_OK.
            if( !currentConfig.matches( config ) )
            {
                changeConfig = true;
                applyConfigDirect( config );

            }
            else
            {
                setResult( RESULT_OK );
                finish();
            }

            return changeConfig;
        }

        /**
         * Starts route calculation on the worker handler and reports back through the callback.
         * Only onResult and onComplete do anything: a failed response resets the planner and
         * closes the progress dialog, and completion either moves on to route display or reverts
         * the vehicle type.
         */
        private void calculateRoute()
        {
            MultiRouteManager manager = MultiRouteManager.getInstance();
            manager.startRoute( new MultiRouteManager.RouteFlowCallback()
            {
                @Override
                public void onStart()
                {
                }

                @Override
                public void onCancel()
                {
                }

                @Override
                public void onError( int error_code )
                {
                }

                @Override
                public void onResult( boolean rspn, int routeId )
                {
                    // A negative response resets the planner and dismisses the dialog in slot 1;
                    // the "cannot route" dialog is skipped when the calculation was interrupted.
                    if( !rspn )
                    {
                        navEngine.getRoutePlanner().Reset();
                        DialogHelper.dismissDialog(
                               VehicleTypeActivity.this,
                                DialogManager.getInstance().getAlertDialog( 1 ) );

                        if( !navEngine.getRoutePlanner().IsInterruptRouteCalculate() )
                        {
                            showCannotRouteDialog();
                        }
                    }
                }

                @Override
                public void onFinish2()
                {
                }

                @Override
                public void onComplete( boolean success )
                {
                	// The route is flagged as updated whether calculation succeeded or failed.
                	navEngine.getCommonConfigures().setRouteUpdated( true );
                    if( success )
                    {
                    	// The UI work below goes through runOnUiThread so it runs on the main
                    	// thread whichever thread delivers this callback.
                    	final Activity activity = VehicleTypeActivity.this;
                        runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // When no multi-route choice is shown, go straight to the home
                                // screen.
                                if( !MultiRouteManager.getInstance().showMultiRouteIfNeeded( activity ) )
                                {
                                    openMainScreen();
                                }
                            }
                        } );
                    }
                    else
                    {
                        runOnUiThread( new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // A failed calculation restores the configuration the screen
                                // opened with; with truck mode enabled, applyConfig selects the
                                // stored truck button instead.
                                applyConfig( currentConfig );
                            }
                        } );
                    }
                }
            }, VehicleTypeActivity.this, workerHandler );
        }

        @Override
        public String getText()
        {
            return getString( R.string.confirm );
        }

        @Override
        public int getBackgroundResId()
        {
            return 0;
        }

        @Override
        public int getDrawable()
        {
            return 0;
        }

        /**
         * One-button error dialog whose button sends the user to the home screen.
         */
        private void showCannotRouteDialog()
        {
            DialogHelper.showOneButtonDialogWithListener(
                    VehicleTypeActivity.this,
                    com.dorritec.polnav.mobile.R.string.itinerary_can_not_route,
                    com.dorritec.polnav.mobile.R.string.dilog_can_not_route_btw_destinations,
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick( View v )
                        {
                            openMainScreen();
                        }
                    } );
        }
    };

    /**
     * Callers can hide the home and back actions through extras; by default both stay. NextAction
     * sets both to false for the detail screen.
     */
    @Override
    protected void setActionBar( ActionBar actionBar )
    {
        super.setActionBar( actionBar );

        Bundle extras = getIntent().getExtras();
        boolean show_home_action = true;
        boolean show_back_action = true;
        if( extras != null )
        {
            show_home_action = extras.getBoolean( "show_home_action", true );
            show_back_action = extras.getBoolean( "show_back_action", true );
        }
        if( !show_home_action )
            actionBar.clearHomeAction();
        if( !show_back_action )
            actionBar.clearBackAction();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // Result 1019, the code TruckInfoDialog's exit button sets, also finishes this activity.
        // There is no return here, so the request-code checks below still run.
        if( resultCode == 1019 )
        {
            finish();
        }
        // Only request 1006 is handled here; with RESULT_OK it leads to the home screen, and all
        // other requests go to the superclass.
        if( requestCode != 1006 )
        {
            super.onActivityResult( requestCode, resultCode, data );
            return;
        }
        if( resultCode == RESULT_OK )
        {
            openMainScreen();
        }
    }

    /**
     * Called only for configuration changes the activity handles itself. An open truck dialog is
     * rebuilt so its size matches the new orientation, and dialogPending is re-armed so the
     * rebuilt one is shown.
     */
    @Override
    public void onConfigurationChanged( Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );

        if( truckInfoDialog != null && truckInfoDialog.isShowing() )
        {
            Log.e("TRUCK_DIALOG", "onConfigurationChanged("+(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)+")");
            truckInfoDialog.dismiss();
            dialogPending = true;
            showTruckInfoDialog( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE );
        }
    }

    /**
     * Truck configuration Info Dialog
     */
    public class TruckInfoDialog extends Dialog
    {
        /**
         * Expects pre-labelled strings from showTruckInfoDialog and appends units: the metre
         * string to length, height and width, and the tonne string to weight. For example,
         * "Length: 12.34" becomes "Length: 12.34" followed by the metre text.
         */
        public TruckInfoDialog( String truckType, String length, String width, String height, String weight,
                String trailer, String axle, int dangerousGoodSize, String dangerousGood, boolean twoOption )
        {
            super( VehicleTypeActivity.this, R.style.CustomAlertDialog );
            LayoutInflater inflater = LayoutInflater.from( VehicleTypeActivity.this );
            View custom_layout = inflater.inflate( R.layout.customized_truck_info_ok_dialog, null );
            TextView truck_info_dialog_title = (TextView)custom_layout.findViewById( R.id.truck_info_dialog_title );
            TextView truck_info_width = (TextView)custom_layout.findViewById( R.id.truck_info_width );
            TextView truck_info_height = (TextView)custom_layout.findViewById( R.id.truck_info_height );
            TextView truck_info_length = (TextView)custom_layout.findViewById( R.id.truck_info_length );
            TextView truck_info_weight = (TextView)custom_layout.findViewById( R.id.truck_info_weight );
            TextView truck_info_trailer = (TextView)custom_layout.findViewById( R.id.truck_info_trailer );
            TextView truck_info_axle = (TextView)custom_layout.findViewById( R.id.truck_info_axle );
            TextView truck_info_dangerous_good_size = (TextView)custom_layout
                    .findViewById( R.id.truck_info_dangerous_good_list );
            TextView truck_info_dangerous_good = (TextView)custom_layout.findViewById( R.id.truck_info_dangerous_good );

            // Trailer and axle counts are shown only when the title equals the user-defined truck
            // string.
            if( ResourceHelper.getInstance().getString( R.string.truck_user_definition_info ).equals( truckType ) )
            {
                truck_info_trailer.setVisibility( View.VISIBLE );
                truck_info_axle.setVisibility( View.VISIBLE );
            }
            else
            {
                truck_info_trailer.setVisibility( View.GONE );
                truck_info_axle.setVisibility( View.GONE );
            }

            truck_info_dialog_title.setText( truckType );

            truck_info_length.setText( length
                    + ResourceHelper.getInstance().getString( R.string.m ) );
            truck_info_height.setText( height
                    + ResourceHelper.getInstance().getString( R.string.m ) );
            truck_info_width.setText( width
                    + ResourceHelper.getInstance().getString( R.string.m ) );
            truck_info_trailer.setText( trailer );
            truck_info_axle.setText( axle );
            truck_info_weight.setText( weight
                    + ResourceHelper.getInstance().getString( R.string.t ) );

            // With no hazardous goods, the whole "dangerous goods: none" text goes in the main
            // line. Otherwise the main line shows only the label and the second view shows the
            // newline-separated list.
            if( dangerousGoodSize <= 0 )
            {
                truck_info_dangerous_good.setText( dangerousGood );
            }
            else
            {
                truck_info_dangerous_good.setText( ResourceHelper.getInstance().getString(
                        R.string.truck_configuration_dangerous_good )
                        + ": " );
                truck_info_dangerous_good_size.setText( dangerousGood );
            }

            final Button truck_info_save_button = (Button)custom_layout.findViewById( R.id.truck_info_dialog_save_button );
            final Button truck_info_modify_button = (Button)custom_layout.findViewById( R.id.truck_info_modify_button );
            final Button truck_info_reserve_exit_button = (Button)custom_layout
                    .findViewById( R.id.truck_info_reserve_exit_button );

            // The default is a single save button that just closes the dialog; the two-option form
            // offers modify, which also just closes, and exit.
            if( !twoOption )
            {
                truck_info_save_button.setVisibility( View.VISIBLE );
                truck_info_modify_button.setVisibility( View.GONE );
                truck_info_reserve_exit_button.setVisibility( View.GONE );
            }
            else
            {
                truck_info_modify_button.setVisibility( View.VISIBLE );
                truck_info_reserve_exit_button.setVisibility( View.VISIBLE );
                truck_info_save_button.setVisibility( View.GONE );
            }

            android.view.View.OnClickListener ok_listener = new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    dismiss();
                }
            };
            // Exit closes the dialog and finishes this activity with result 1019.
            android.view.View.OnClickListener exit_listener = new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    dismiss();
                    VehicleTypeActivity.this.setResult( 1019 );
                    VehicleTypeActivity.this.finish();
                }
            };

            truck_info_save_button.setOnClickListener( ok_listener );
            truck_info_modify_button.setOnClickListener( ok_listener );
            truck_info_reserve_exit_button.setOnClickListener( exit_listener );

            setContentView( custom_layout );
        }
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Setup runs only on a fresh start with the application initialized; on recreation from
        // saved state none of the views or fields below are set up.
        if( savedInstanceState == null && application.isInitialized() )
        {
            actionConfirmed = false;
            setContentView( R.layout.vehicle_type_activity );
            setTitleResource( R.string.vehicles_setting );
            settingConfig = navEngine.findConfig( "setting_vehicle_type" );
            vehicleTypePref = navEngine.findConfig( "vehicle_type" );
            Bundle bundle = getIntent().getExtras();
            // The checkbox is shown unless the caller passes show_check_box = false; it starts
            // checked when the engine says the vehicle setting should not be shown.
            if( bundle == null || bundle.getBoolean( "show_check_box", true ) )
            {
                notShowNextTimeBox = (CheckBox)findViewById( R.id.not_show_next_time_checkbox );
                notShowNextTimeBox.setVisibility( View.VISIBLE );
                boolean showVehicleSetting = navEngine.isShowVehicleTypeSetting();
                notShowNextTimeBox.setChecked( !showVehicleSetting );
                notShowNextTimeBox.setOnCheckedChangeListener( checkListener );
                notShowNextTimeBox.setText( getResources().getString( R.string.not_show_next_time ) );
            }

            vehicleTypeGroup = (RadioGroup)findViewById( R.id.vehicle_type_radiogroup );

            vehicleTypeGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener()
            {

                @Override
                public void onCheckedChanged( RadioGroup group, int checkedId )
                {
                    showNextAction = false;
                    // findViewById returns null when the selection is cleared (checked id -1); the
                    // toolbar then falls back to Confirm.
                    RadioButton button = (RadioButton)findViewById( checkedId );
                    if( button == null )
                    {
                        setupActions();
                        return;
                    }
                    // The button's toString text is what applyTruckSelection matches against.
                    String type = button.toString();

                    boolean needInvalidate = applyTruckSelection( type );

                    if( needInvalidate )
                    {
                        showNextAction = true;
                    }

                    setupActions();
                }
            } );

            // A value other than 0, 1 or 2 leaves the button id at 0, which matches none of the
            // three buttons.
            int vehicleType = Integer.parseInt( vehicleTypePref.getValue() );

            int vehicleTypeBtnId = 0;
            if( vehicleType == 0 )
            {
                vehicleTypeBtnId = R.id.vehicle_type_car;
            }
            else if( vehicleType == 1 )
            {
                vehicleTypeBtnId = R.id.vehicle_type_motor_125;
            }
            else if( vehicleType == 2 )
            {
                vehicleTypeBtnId = R.id.vehicle_type_motor_250;
            }
            // Snapshot of the opening state, used later for change detection in
            // saveVehicleSelection and for reverts.
            currentConfig = new VehicleTypeConfig( vehicleType, vehicleTypeBtnId );
            applyConfig( currentConfig);

            setupActions();

            setupTouchViews();

            setupDialogManager();

            // The worker thread for route calculation is stopped in onDestroy.
            handlerThread = new HandlerThread( "Handler msg" );
            handlerThread.start();
            workerHandler = new Handler( handlerThread.getLooper() );

            // Without the purchased feature, only the car and motorcycles remain selectable.
            if( !PurchaseInfoManager.getInstance().isFeature22Purchased() )
            {
                hideTruckOptions();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // Lets the application know this screen has ended; onResume sets the flag back to false.
        MobileApplication.getInstance().setVehicleSettingFinished(true);

        if( handlerThread != null ) handlerThread.quit();

        // Detaches the dialog manager from the engine, so the engine no longer reaches this
        // activity's handler or routing dialog.
        navEngine.set_dialog_manager( null, null );

        super.onDestroy();
    }

    /**
     * Reads the stored truck dimensions in centimetres and kilograms, the nine hazardous-material
     * flags, the trailer and axle counts and the truck type. It turns these into labelled strings,
     * replaces any open dialog with a new TruckInfoDialog sized for the screen, and shows it if
     * dialogPending allows.
     */
    public void showTruckInfoDialog( boolean isLandScape )
    {
        ResourceHelper rh = ResourceHelper.getInstance();
        String strTruckLength = rh.getString( R.string.truck_configuration_length ) + ": ";
        String strTruckWidth = rh.getString( R.string.truck_configuration_width ) + ": ";
        String strTruckHeight = rh.getString( R.string.truck_configuration_height ) + ": ";
        String strTruckWeight = rh.getString( R.string.truck_configuration_weight ) + ": ";
        String strTruckTrailer = rh.getString( R.string.trailer ) + ": ";
        String strTruckAxle = rh.getString( R.string.axle ) + ": ";
        String strTruckDangerousGoods = rh.getString( R.string.truck_configuration_dangerous_good ) + ": "
                + rh.getString( R.string.truck_trailer_config_no );

        // Length
        float length = Float.parseFloat( navEngine.findConfig( "truck_length_cm" ).getValue() );
        // Width
        float width = Float.parseFloat( navEngine.findConfig( "truck_width_cm" ).getValue() );
        // Height
        float height = Float.parseFloat( navEngine.findConfig( "truck_height_cm" ).getValue() );
        // Weight
        float weight = Float.parseFloat( navEngine.findConfig( "truck_weight_kg" ).getValue() );
        // Converts centimetres to metres and kilograms to tonnes: 1850 cm gives "18.50" and 40000
        // kg gives "40.00".
        strTruckLength += distanceFormat.format( length / 100 );
        strTruckWidth += distanceFormat.format( width / 100 );
        strTruckHeight += distanceFormat.format( height / 100 );
        strTruckWeight += distanceFormat.format( weight / 1000 );

        int truck_hazard_material_1 = Integer.parseInt( navEngine.findConfig( "truck_hazard_material_1" )
                .getValue() );
        int truck_hazard_material_2 = Integer.parseInt( navEngine.findConfig( "truck_hazard_material_2" )
                .getValue() );
        int truck_hazard_material_3 = Integer.parseInt( navEngine.findConfig( "truck_hazard_material_3" )
                .getValue() );
        int truck_hazard_material_4 = Integer.parseInt( navEngine.findConfig( "truck_hazard_material_4" )
                .getValue() );
        int truck_hazard_material_5 = Integer.parseInt( navEngine.findConfig( "truck_hazard_material_5" )
                .getValue() );
        int truck_hazard_material_6 = Integer.parseInt( navEngine.findConfig( "truck_hazard_material_6" )
                .getValue() );
        int truck_hazard_material_7 = Integer.parseInt( navEngine.findConfig( "truck_hazard_material_7" )
                .getValue() );
        int truck_hazard_material_8 = Integer.parseInt( navEngine.findConfig( "truck_hazard_material_8" )
                .getValue() );
        int truck_hazard_material_9 = Integer.parseInt( navEngine.findConfig( "truck_hazard_material_9" )
                .getValue() );

        // Rebuilt on each call; a flag value of exactly 1 adds that material, in the fixed order 1
        // to 9.
        hazardousMaterials = new ArrayList<Integer>();
        if( 1 == truck_hazard_material_1 )
        {
            hazardousMaterials.add( 1 );// HAZMAT_EXPLOSIVE
        }
        if( 1 == truck_hazard_material_2 )
        {
            hazardousMaterials.add( 2 );// HAZMAT_GAS
        }
        if( 1 == truck_hazard_material_3 )
        {
            hazardousMaterials.add( 3 );// HAZMAT_FLAMMABLE
        }
        if( 1 == truck_hazard_material_4 )
        {
            hazardousMaterials.add( 4 );// HAZMAT_FLAMMABLE_SOLID
        }
        if( 1 == truck_hazard_material_5 )
        {
            hazardousMaterials.add( 5 );// HAZMAT_ORGANIC
        }
        if( 1 == truck_hazard_material_6 )
        {
            hazardousMaterials.add( 6 );// HAZMAT_POISON
        }
        if( 1 == truck_hazard_material_7 )
        {
            hazardousMaterials.add( 7 );// HAZMAT_RADIOACTIVE
        }
        if( 1 == truck_hazard_material_8 )
        {
            hazardousMaterials.add( 8 );// HAZMAT_CORROSIVE
        }
        if( 1 == truck_hazard_material_9 )
        {
            hazardousMaterials.add( 9 ); // HAZMAT_OTHER
        }
        // When any material is set, the default "none" text is replaced by one name per line, each
        // followed by a newline; flags 2 and 6 give the gas name, a newline, the poison name and a
        // trailing newline.
        if( hazardousMaterials.size() > 0 )
        {
            strTruckDangerousGoods = "";
            for( int i : hazardousMaterials )
            {
                if( i == 1 )
                {
                    strTruckDangerousGoods += ResourceHelper.getInstance().getString(
                            R.string.truck_hazardous_materials_explosives );
                    strTruckDangerousGoods += "\n";
                }
                else
                if( i == 2 )
                {
                    strTruckDangerousGoods += ResourceHelper.getInstance().getString(
                            R.string.truck_hazardous_materials_gas );
                    strTruckDangerousGoods += "\n";
                }
                else
                if( i == 3 )
                {
                    strTruckDangerousGoods += ResourceHelper.getInstance().getString(
                            R.string.truck_hazardous_materials_flammable );
                    strTruckDangerousGoods += "\n";
                }
                else
                if( i == 4 )
                {
                    strTruckDangerousGoods += ResourceHelper.getInstance().getString(
                            R.string.truck_hazardous_materials_flammable_solid );
                    strTruckDangerousGoods += "\n";
                }
                else
                if( i == 5 )
                {
                    strTruckDangerousGoods += ResourceHelper.getInstance().getString(
                            R.string.truck_hazardous_materials_organic );
                    strTruckDangerousGoods += "\n";
                }
                else
                if( i == 6 )
                {
                    strTruckDangerousGoods += ResourceHelper.getInstance().getString(
                            R.string.truck_hazardous_materials_poison );
                    strTruckDangerousGoods += "\n";
                }
                else
                if( i == 7 )
                {
                    strTruckDangerousGoods += ResourceHelper.getInstance().getString(
                            R.string.truck_hazardous_materials_radioactive );
                    strTruckDangerousGoods += "\n";
                }
                else
                if( i == 8 )
                {
                    strTruckDangerousGoods += ResourceHelper.getInstance().getString(
                            R.string.truck_hazardous_materials_corrosive );
                    strTruckDangerousGoods += "\n";
                }
                else
                if( i == 9 )
                {
                    strTruckDangerousGoods += ResourceHelper.getInstance().getString(
                            R.string.truck_hazardous_materials_other );
                    strTruckDangerousGoods += "\n";
                }
            }
        }

        // Trailer
        int truck_trailer_num = Integer.parseInt( navEngine.findConfig( "truck_trailer_num" ).getValue() );
        // Axle
        int truck_axle_num = Integer.parseInt( navEngine.findConfig( "truck_axle_num" ).getValue() );
        strTruckTrailer += truck_trailer_num;
        strTruckAxle += truck_axle_num;

        String strTruckType = "";
        // An unknown code leaves the title empty.
        int truck_type = Integer.parseInt( PolnavAndroidApplication.getInstance().findConfig( "truck_selected_type" )
                .getValue() );
        switch( truck_type )
        {
            case 1:
                strTruckType = ResourceHelper.getInstance().getString( R.string.n1_light_truck );
                break;
            case 2:
                strTruckType = ResourceHelper.getInstance().getString( R.string.n2_heavy_truck );
                break;
            case 3:
                strTruckType = ResourceHelper.getInstance().getString( R.string.n3_heavy_truck );
                break;
            case 15:
                strTruckType = ResourceHelper.getInstance().getString( R.string.truck_bus_type_dump_car );
                break;
            case 7:
                strTruckType = ResourceHelper.getInstance().getString( R.string.truck_bus_type_a );
                break;
            case 8:
                strTruckType = ResourceHelper.getInstance().getString( R.string.truck_bus_type_b );
                break;
            case 9:
                strTruckType = ResourceHelper.getInstance().getString( R.string.truck_bus_type_c );
                break;
            case 10:
                strTruckType = ResourceHelper.getInstance().getString( R.string.truck_bus_type_d );
                break;
            case 4: // setting length to ≤7m in this case.
                strTruckType = ResourceHelper.getInstance().getString( R.string.automobile_with_trailer );
                // The fixed text replaces the computed length, and TruckInfoDialog still appends
                // the metre suffix to it.
                strTruckLength = ResourceHelper.getInstance().getString( R.string.truck_configuration_length ) + ": ≤7";
                break;
            case 5:
                strTruckType = ResourceHelper.getInstance().getString( R.string.tractor_semi_trailer );
                break;
            case 6:
                strTruckType = ResourceHelper.getInstance().getString( R.string.tractor_full_trailer );
                break;
            case 11: // If users select "truck_user_definition_info", length
                     // will not be change.
                strTruckType = ResourceHelper.getInstance().getString( R.string.truck_user_definition_info );
                break;

        }

        Bundle bundle = getIntent().getExtras();
        // The two-option button layout is used only when the caller sets this extra.
        boolean truck_dialog_two_option_dialog = bundle != null
                && bundle.getBoolean( "truck_dialog_two_option_dialog", false );
        // Close the previous dialog before the field is overwritten.
        if( truckInfoDialog != null && truckInfoDialog.isShowing() )
        {
            truckInfoDialog.dismiss();
        }
        truckInfoDialog = new TruckInfoDialog( strTruckType, strTruckLength, strTruckWidth, strTruckHeight,
                strTruckWeight, strTruckTrailer, strTruckAxle, hazardousMaterials.size(), strTruckDangerousGoods,
                truck_dialog_two_option_dialog );
        WindowManager.LayoutParams params = truckInfoDialog.getWindow().getAttributes();
        Display display = getWindowManager().getDefaultDisplay();
        // On a 1920-pixel-tall display, the height is 1152 without hazardous goods and 1536 with
        // them; landscape overrides both, using 80% width and 90% height.
        if( hazardousMaterials.size() <= 0 )
        {
            params.height = (int)( display.getHeight() * .60 );
        }
        else
        {
            params.height = (int)( display.getHeight() * .80 );
        }
        if( isLandScape )
        {
            params.width = (int)( display.getWidth() * .80 );
            params.height = (int)( display.getHeight() * .90 );
        }

        truckInfoDialog.getWindow().setAttributes( params );

        // The dialog was just created and is not showing, so dialogPending is what decides;
        // showing it disarms dialogPending until it is re-armed.
        if( truckInfoDialog != null && !truckInfoDialog.isShowing() && dialogPending )
        {
            dialogPending = false;
            Log.e("TRUCK_DIALOG", "show Dialog("+isLandScape+")");
            if( isLandScape )
            {
                // In landscape the window is anchored to the top of the screen.
                truckInfoDialog.getWindow().setGravity( Gravity.TOP );
                truckInfoDialog.show();
            }
            else
            {
                truckInfoDialog.show();
            }
        }
    }

    /**
     * Each resume marks the setting as unfinished. In active truck mode it preselects the stored
     * truck button and shows the truck summary; otherwise, until Confirm has been pressed, it
     * re-applies the opening configuration and discards any unconfirmed change.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        MobileApplication.getInstance().setVehicleSettingFinished( false );
        resumePending = false;
        if( MobileApplication.getInstance().isTruckModeEnabled() && PolnavAndroidApplication.getInstance().getRoutePlanner().IsTruckMode() )
        {
            int truckTypeViewId = getTruckTypeViewId();
            vehicleTypeGroup.check( truckTypeViewId );
        }
        // Because this is set just above, the dialogPending term in the next condition is always
        // true here.
        dialogPending = true;
        if( MobileApplication.getInstance().isTruckModeEnabled() && PolnavAndroidApplication.getInstance().getRoutePlanner().IsTruckMode() && dialogPending )
        {
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            showTruckInfoDialog( landscape );
        }
        else if( !actionConfirmed )
        {
            applyConfigDirect( currentConfig );
        }
    }

    /**
     * Behaves like the system back button.
     */
    private class CancelAction extends ToolBarAction
    {
        @Override
        public void performAction( View v )
        {
               onBackPressed();
        }

        @Override
        public String getText()
        {
            return getString( R.string.cancel );
        }

        @Override
        public int getBackgroundResId()
        {
            return 0;
        }

        @Override
        public int getDrawable()
        {
            return 0;
        }
    }
}
