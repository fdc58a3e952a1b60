/*
 * Lets the user edit a truck profile for the truck type passed in the launch intent: length,
 * width, height, weight, trailer and axle counts, and nine hazardous-material flags. onCreate
 * binds the views, and initViews fills them from type presets, or from navEngine config when the
 * stored selected type matches. After that, the text fields and the hazardousNames list hold the
 * working values, which input dialogs and check toggles update. The confirm toolbar action
 * compares these values with stored config; on a difference it saves them (metres × 100 as cm,
 * tonnes × 1000 as kg) and pushes them to the route planner. It then restarts route calculation
 * through MultiRouteManager on a worker HandlerThread, or finishes with result 1019. Progress
 * dialog updates arrive through a DialogHandler registered with DialogManager.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.AppConstants;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.DialogManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import toolbar.ToolBarAction;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TruckDetailDataActivity extends BasicActivity
{
    private final String tag = "TruckDetailDataActivity";
    /**
     * Shown instead of lengthLayout for types 1 and 4, whose length is not edited here but set to
     * a fixed value in loadConfig.
     */
    private LinearLayout fixedLengthLayout;
    private LinearLayout lengthLayout;
    private LinearLayout widthLayout;
    private LinearLayout heightLayout;
    private LinearLayout weightLayout;
    private LinearLayout trailerLayout;
    private LinearLayout axleLayout;
    private TextView titleView;
    private TextView lengthView;
    private TextView fixedLengthView;
    private TextView widthView;
    private TextView heightView;
    private TextView weightView;
    private TextView trailerView;
    private TextView axleView;
    private LinearLayout dangerousGoodsLayout;
    private TextView forbiddenReasonView;
    private CheckedTextView explosivesCheck;
    private CheckedTextView gasCheck;
    private CheckedTextView flammableCheck;
    private CheckedTextView flammableSolidCheck;
    private CheckedTextView organicCheck;
    private CheckedTextView poisonCheck;
    private CheckedTextView radioactiveCheck;
    private CheckedTextView corrosiveCheck;
    private CheckedTextView explosivesBox;
    /**
     * The one number-input dialog for length, width, height or weight; each row click replaces it,
     * and onConfigurationChanged dismisses it if it is open.
     */
    Dialog configDialog;
    /**
     * Holds whichever of the trailer or axle integer dialogs showTrailerAxleDialog created last,
     * so one field covers both for dismissal.
     */
    private Dialog trailerDialog;
    /**
     * Progress dialog created once in initDialogManager and registered with DialogManager as alert
     * dialog 1; the route failure callback dismisses it by that same index.
     */
    private Dialog dialog2 = null;
    /**
     * Background looper created at the end of onCreate and quit in onDestroy; workHandler2 posts
     * onto it and is handed to MultiRouteManager.startRoute.
     */
    private HandlerThread workThread;
    private Handler workHandler2;
    /**
     * Built with the no-argument Handler constructor during activity construction, so it handles
     * DialogManager's progress messages on that thread's looper; it keeps the activity only
     * through a weak reference.
     */
    private final Handler dialogHandler = new DialogHandler(this);
    ToolBar toolBar;
    /**
     * Start at 0 trailers and 2 axles, the same defaults applyTruckToRoutePlanner sends for types
     * other than 5, 6 and 11; only the trailer and axle input dialogs change them.
     */
    private int trailerCount = 0;
    private int axleCount = 2;
    /**
     * Working dimension values as text: metres for length, width and height, and tonnes for
     * weight. Every conversion multiplies them by 100 for centimetres or 1000 for kilograms, so
     * "4.50" becomes 4500 kg. They must parse as floats wherever they are saved, compared or
     * applied.
     */
    private String lengthText = "";
    private String heightText = "";
    private String weightText = "";
    private String widthText = "";
    /**
     * Replaced in onCreate from the intent extra, default 1; it picks the presets, the visible
     * rows, the dangerous-goods section and the code from getTruckTypeCode.
     */
    private int truckType = 1;
    /**
     * Intent extras kept for hasConfigChanged and saveConfig; both read them without a null check,
     * so the activity expects to be started with extras.
     */
    private Bundle extras;

    /**
     * Only the positive button changes anything. The typed text goes to the view unchanged while
     * Integer.valueOf parses the count, so "03" shows as "03" and stores 3. Non-numeric text
     * throws NumberFormatException.
     */
    DialogHelper.TextInputCallback trailerInputListener = new DialogHelper.TextInputCallback()
    {
        @Override
        public void onResult(DialogInterface dialog, int which, String value)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    trailerView.setText(value);
                    trailerCount = Integer.valueOf(value);
                    break;
            }
        }
    };

    /**
     * Same flow as trailerInputListener, writing axleView and axleCount.
     */
    DialogHelper.TextInputCallback axleInputListener = new DialogHelper.TextInputCallback()
    {
        @Override
        public void onResult(DialogInterface dialog, int which, String value)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    axleView.setText(value);
                    axleCount = Integer.valueOf(value);
                    break;
            }
        }
    };

    /**
     * Argument 0 selects the trailer dialog in showTrailerAxleDialog; axleClickListener passes 1
     * for the axle dialog.
     */
    private View.OnClickListener trailerClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            showTrailerAxleDialog(0);
        }
    };
    private View.OnClickListener axleClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            showTrailerAxleDialog(1);
        }
    };
    /**
     * Shared by all nine hazard checks. It flips the clicked check and mirrors the new state into
     * hazardousNames under that check's id name, so the count label and the later hazard mask
     * follow what is shown. Clicks from any other view id do nothing.
     */
    private View.OnClickListener hazardClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.truck_hazardous_materials_explosives)
            {
                explosivesCheck.setChecked(!explosivesCheck.isChecked());
                updateHazardousSelection("truck_hazardous_materials_explosives", explosivesCheck.isChecked());
            }
            else if (v.getId() == R.id.truck_hazardous_materials_gas)
            {
                gasCheck.setChecked(!gasCheck.isChecked());
                updateHazardousSelection("truck_hazardous_materials_gas", gasCheck.isChecked());
            }
            else if (v.getId() == R.id.truck_hazardous_materials_flammable)
            {
                flammableCheck.setChecked(!flammableCheck.isChecked());
                updateHazardousSelection("truck_hazardous_materials_flammable", flammableCheck.isChecked());
            }
            else if (v.getId() == R.id.truck_hazardous_materials_flammable_solid)
            {
                flammableSolidCheck.setChecked(!flammableSolidCheck.isChecked());
                updateHazardousSelection(
                        "truck_hazardous_materials_flammable_solid", flammableSolidCheck.isChecked()
                );
            }
            else if (v.getId() == R.id.truck_hazardous_materials_organic)
            {
                organicCheck.setChecked(!organicCheck.isChecked());
                updateHazardousSelection("truck_hazardous_materials_organic", organicCheck.isChecked());
            }
            else if (v.getId() == R.id.truck_hazardous_materials_poison)
            {
                poisonCheck.setChecked(!poisonCheck.isChecked());
                updateHazardousSelection("truck_hazardous_materials_poison", poisonCheck.isChecked());
            }
            else if (v.getId() == R.id.truck_hazardous_materials_radioactive)
            {
                radioactiveCheck.setChecked(!radioactiveCheck.isChecked());
                updateHazardousSelection("truck_hazardous_materials_radioactive", radioactiveCheck.isChecked());
            }
            else if (v.getId() == R.id.truck_hazardous_materials_corrosive)
            {
                corrosiveCheck.setChecked(!corrosiveCheck.isChecked());
                updateHazardousSelection("truck_hazardous_materials_corrosive", corrosiveCheck.isChecked());
            }
            else if (v.getId() == R.id.truck_hazardous_materials_other)
            {
                // This check is held in explosivesBox but is bound to the
                // truck_hazardous_materials_other id and name, which buildHazardousCodes maps to
                // code 9 and saveConfig stores as truck_hazard_material_9.
                explosivesBox.setChecked(!explosivesBox.isChecked());
                updateHazardousSelection("truck_hazardous_materials_other", explosivesBox.isChecked());
            }
        }
    };
    /**
     * Names of the currently checked hazards, kept duplicate-free by updateHazardousSelection and
     * ordered by when each was checked; its size is the count shown in forbiddenReasonView.
     */
    private List<String> hazardousNames = new ArrayList<>();
    /**
     * Rebuilt from hazardousNames by buildHazardousCodes each time getHazardousMask runs; codes 1
     * to 9 follow the same order as the truck_hazard_material_N keys.
     */
    private List<Integer> hazardousCodes = new ArrayList<>();
    /**
     * Opens a number dialog for dimension index 1, seeded with lengthText through
     * getDimensionText; indices 1 to 4 mean length, width, height and weight, as in
     * getDimensionText and formatDimension.
     */
    View.OnClickListener lengthClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            configDialog = DialogHelper.createNumberInputDialog(
                    TruckDetailDataActivity.this, truckType, 1,
                    ResourceHelper.getInstance().getString(R.string.truck_configuration_length),
                    getDimensionText(1),
                    R.string.save,
                    new DialogHelper.TextInputCallback()
                    {
                        @Override
                        public void onResult(DialogInterface dialog, int which, String value)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reformatting through decimalFormat gives two decimals, so
                                    // "7" becomes "7.00". Reading the view back keeps lengthText
                                    // identical to what is displayed. Text that Double.valueOf
                                    // cannot parse throws NumberFormatException.
                                    lengthView.setText(decimalFormat.format(Double.valueOf(value)));
                                    lengthText = (String) lengthView.getText();
                                    break;
                            }
                        }
                    },
                    true
            );
            // createNumberInputDialog may return null, and a dialog that is already open is not
            // shown a second time.
            if ((configDialog != null) && (!configDialog.isShowing())) {
                configDialog.show();
            }
        }
    };

    /**
     * Same flow as lengthClickListener with index 3, writing heightView and heightText.
     */
    View.OnClickListener heightClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            configDialog = DialogHelper.createNumberInputDialog(
                    TruckDetailDataActivity.this, truckType, 3,
                    ResourceHelper.getInstance().getString(R.string.truck_configuration_height),
                    getDimensionText(3),
                    R.string.save,
                    new DialogHelper.TextInputCallback()
                    {
                        @Override
                        public void onResult(DialogInterface dialog, int which, String value)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    heightView.setText(decimalFormat.format(Double.valueOf(value)));
                                    heightText = (String) heightView.getText();
                                    break;
                            }
                        }
                    },
                    true
            );
            if ((configDialog != null) && (!configDialog.isShowing())) {
                configDialog.show();
            }
        }
    };
    /**
     * Same flow as lengthClickListener with index 2, writing widthView and widthText.
     */
    View.OnClickListener widthClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            configDialog = DialogHelper.createNumberInputDialog(
                    TruckDetailDataActivity.this, truckType, 2,
                    ResourceHelper.getInstance().getString(R.string.truck_configuration_width),
                    getDimensionText(2),
                    R.string.save,
                    new DialogHelper.TextInputCallback()
                    {
                        @Override
                        public void onResult(DialogInterface dialog, int which, String value)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    widthView.setText(decimalFormat.format(Double.valueOf(value)));
                                    widthText = (String) widthView.getText();
                                    break;
                            }
                        }
                    },
                    true
            );
            if ((configDialog != null) && (!configDialog.isShowing())) {
                configDialog.show();
            }
        }
    };
    /**
     * Same flow with index 4; the value is in tonnes, so entering "11" shows "11.00" and is later
     * saved as 11000 kg.
     */
    View.OnClickListener weightClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            configDialog = DialogHelper.createNumberInputDialog(
                    TruckDetailDataActivity.this, truckType, 4,
                    ResourceHelper.getInstance().getString(R.string.truck_configuration_weight),
                    getDimensionText(4),
                    R.string.save,
                    new DialogHelper.TextInputCallback()
                    {
                        @Override
                        public void onResult(DialogInterface dialog, int which, String value)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    weightView.setText(decimalFormat.format(Double.valueOf(value)));
                                    weightText = (String) weightView.getText();
                                    break;
                            }
                        }
                    },
                    true
            );
            if ((configDialog != null) && (!configDialog.isShowing())) {
                configDialog.show();
            }
        }
    };

    /**
     * Toolbar action added in initToolBar; its label comes from R.string.confirm, and its click
     * commits the edits and decides where the screen goes next.
     */
    private class ConfirmAction
            extends ToolBarAction
    {
        private ConfirmAction()
        {
        }

        @Override
        public int getDrawable()
        {
            return 0;
        }

        @Override
        public int getBackgroundResId()
        {
            return 0;
        }

        @Override
        public String getText()
        {
            return TruckDetailDataActivity.this.getString(R.string.confirm);
        }

        @Override
        public void performAction(View v)
        {
            // Saving and pushing to the planner happen only when something differs from stored
            // config. The MobileApplication flag is set first, then config is written, then the
            // planner is updated from the same text fields.
            if (TruckDetailDataActivity.this.hasConfigChanged())
            {
                MobileApplication.getInstance().setTruckConfigChanged(true);
                TruckDetailDataActivity.this.saveConfig();
                TruckDetailDataActivity.this.applyTruckToRoutePlanner();
            }
            // A route is recalculated whenever one exists, even when nothing changed. Without a
            // route the activity closes with 1019, a code that onActivityResult in this class also
            // treats as a reason to finish.
            if (TruckDetailDataActivity.this.navEngine.getRoutePlanner().HasRoute()) {
                TruckDetailDataActivity.this.registerRouteListener();
            } else {
                TruckDetailDataActivity.this.setResult(1019);
                TruckDetailDataActivity.this.finish();
            }
        }
    }

    ConfirmAction confirmAction = (new ConfirmAction());

    /**
     * Locale.US fixes '.' as the decimal separator, so Float.parseFloat can read the formatted
     * text back. The pattern gives two decimals (3.5 gives "3.50") and drops a leading zero below
     * 1 (0.5 gives ".50"), which still parses.
     */
    DecimalFormat decimalFormat = new DecimalFormat("##.00", new DecimalFormatSymbols(Locale.US));

    /**
     * Shown on back press. Confirming closes with RESULT_OK without calling saveConfig, so unsaved
     * edits are dropped; any other button keeps the screen open.
     */
    private void showLeaveConfirmDialog()
    {
        DialogHelper.showConfirmDialog(
                this, R.string.itinerary_no_route, R.string.truck_config_edit_not_save_leave,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            TruckDetailDataActivity.this.setResult(Activity.RESULT_OK);
                            TruckDetailDataActivity.this.finish();
                        }
                    }
                }
        );
    }

    /**
     * Shown after a failed route calculation; its single button still goes to the home activity
     * through launchRouteCalc.
     */
    private void showCannotRouteDialog()
    {
        DialogHelper.showOneButtonDialogWithListener(
                this, R.string.itinerary_can_not_route, R.string.dilog_can_not_route_btw_destinations,
                new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                TruckDetailDataActivity.this.launchRouteCalc();
            }
        });
    }

    /**
     * ORs together the route planner's mask for each checked hazard code, so codes 1 and 3 give
     * GetSdkTruckHazardousMask(1) | GetSdkTruckHazardousMask(3). With nothing checked it returns 0
     * without calling the planner.
     */
    private int getHazardousMask()
    {
        // Codes are rebuilt first so the mask reflects hazardousNames as it is at this moment.
        buildHazardousCodes();
        if (this.hazardousCodes.size() == 0) {
            return 0;
        }
        int mask = 0;
        for (int i = 0; i < this.hazardousCodes.size(); i++) {
            mask |= PolnavAndroidApplication.getInstance().getRoutePlanner().GetSdkTruckHazardousMask(((Integer)this.hazardousCodes.get(i)).intValue());
        }
        return mask;
    }

    /**
     * Returns the working text for index 1 (length), 2 (width), 3 (height) or 4 (weight); any
     * other index yields "1.00".
     */
    private String getDimensionText(int type)
    {
        String strRet = "1.00";
        switch (type)
        {
            case 1:
                strRet = lengthText;
                break;
            case 2:
                strRet = widthText;
                break;
            case 3:
                strRet = heightText;
                break;
            case 4:
                strRet = weightText;
                break;
        }
        return strRet;
    }

    /**
     * With dotToEnd it returns the digits after the last '.', so "12.50" gives "50"; text with no
     * dot comes back whole, since lastIndexOf gives -1. Otherwise it returns the truncated whole
     * part, so "12.50" gives "12". Unknown indices start from "0".
     */
    private String formatDimension(boolean dotToEnd, int type)
    {
        String strRet = "0";
        switch (type)
        {
            case 1:
                strRet = lengthText;
                break;
            case 2:
                strRet = widthText;
                break;
            case 3:
                strRet = heightText;
                break;
            case 4:
                strRet = weightText;
                break;
        }
        // Parsing runs in both modes, so text that is not a float throws NumberFormatException
        // even when only the decimals are wanted.
        float temp = Float.parseFloat(strRet);

        strRet = dotToEnd ? strRet.substring(strRet.lastIndexOf(".") + 1, strRet.length()) : String.valueOf((int) temp);

        return strRet;
    }

    // Maps the selected truck type to the truck type code passed to the route planner.
    private int getTruckTypeCode()
    {
        int type = 0;
        // Types 5 and 6 give 1, types 7 to 10 give 11 to 14, and 15 gives 15. Any other type, such
        // as 1, 2, 3, 4 or 11, stays 0.
        switch (this.truckType)
        {
            case 5:
                type = 1;
                break;
            case 6:
                type = 1;
                break;
            case 10:
                type = 14;
                break;
            case 9:
                type = 13;
                break;
            case 8:
                type = 12;
                break;
            case 7:
                type = 11;
                break;
            case 15:
                type = 15;
        }
        return type;
    }

    /**
     * Reached from the cannot-route dialog, from a successful route completion without a
     * multi-route choice, and from a RESULT_OK on request 1006.
     */
    private void launchRouteCalc()
    {
        ActivityLauncher.getInstance().startHomeActivity(this);
    }

    /**
     * Must run before initViews, because loadConfig sets these checks and hazardClickListener
     * toggles them.
     */
    private void bindHazardViews()
    {
        this.explosivesCheck = ((CheckedTextView)findViewById(R.id.truck_hazardous_materials_explosives));
        this.gasCheck = ((CheckedTextView)findViewById(R.id.truck_hazardous_materials_gas));
        this.flammableCheck = ((CheckedTextView)findViewById(R.id.truck_hazardous_materials_flammable));
        this.flammableSolidCheck = ((CheckedTextView)findViewById(R.id.truck_hazardous_materials_flammable_solid));
        this.organicCheck = ((CheckedTextView)findViewById(R.id.truck_hazardous_materials_organic));
        this.poisonCheck = ((CheckedTextView)findViewById(R.id.truck_hazardous_materials_poison));
        this.radioactiveCheck = ((CheckedTextView)findViewById(R.id.truck_hazardous_materials_radioactive));
        this.corrosiveCheck = ((CheckedTextView)findViewById(R.id.truck_hazardous_materials_corrosive));
        this.explosivesBox = ((CheckedTextView)findViewById(R.id.truck_hazardous_materials_other));

        this.explosivesCheck.setOnClickListener(this.hazardClickListener);
        this.gasCheck.setOnClickListener(this.hazardClickListener);
        this.flammableCheck.setOnClickListener(this.hazardClickListener);
        this.flammableSolidCheck.setOnClickListener(this.hazardClickListener);
        this.organicCheck.setOnClickListener(this.hazardClickListener);
        this.poisonCheck.setOnClickListener(this.hazardClickListener);
        this.radioactiveCheck.setOnClickListener(this.hazardClickListener);
        this.corrosiveCheck.setOnClickListener(this.hazardClickListener);
        this.explosivesBox.setOnClickListener(this.hazardClickListener);
    }

    /**
     * The progress dialog is created once and reused. Registering it as alert dialog 1 together
     * with dialogHandler lets DialogManager post progress messages to this screen, and the route
     * failure path dismisses the same dialog by that index.
     */
    private void initDialogManager()
    {
        if (this.dialog2 == null) {
            this.dialog2 = DialogHelper.createProgressDialog(this, R.string.routing);
        }
        DialogManager dialogManager = DialogManager.getInstance();
        dialogManager.setHandler(this.dialogHandler);
        dialogManager.setAlertDialog(1, this.dialog2);
        this.navEngine.set_dialog_manager(null, dialogManager);
    }

    // Any hazard whose check state differs from its stored flag counts as a change.
    private boolean hasConfigChanged()
    {
        boolean hazardStored;

        int selectTruckTypeExistNum;
        selectTruckTypeExistNum =
                Integer.parseInt(this.navEngine.findConfig("truck_selected_type").getValue());
        // The type compared here is the intent extra rather than truckType, though onCreate reads
        // both from the same key with the same default.
        if (this.extras.getInt(AppConstants.truckTypeKeyValue, 1) != selectTruckTypeExistNum) {
            return true;
        }
        int existLength;
        existLength = (int)Float.parseFloat(
                this.navEngine.findConfig("truck_length_cm").getValue()
        );
        // Each dimension is converted exactly as saveConfig and applyTruckToRoutePlanner convert
        // it (text × 100 or × 1000, truncated to int), so "7.00" gives 700 against a stored 700.
        // The stored length is parsed as a float and truncated; width, height and weight must be
        // plain integer strings.
        if ((int) (Float.parseFloat(this.lengthText) * 100.0F) != existLength) {
            return true;
        }
        int existWidth;
        existWidth = Integer.parseInt(
                this.navEngine.findConfig("truck_width_cm").getValue()
        );
        if ((int) (Float.parseFloat(this.widthText) * 100.0F) != existWidth) {
            return true;
        }
        int existHeight;
        existHeight = Integer.parseInt(
                this.navEngine.findConfig("truck_height_cm").getValue()
        );
        if ((int) (Float.parseFloat(this.heightText) * 100.0F) != existHeight) {
            return true;
        }
        int existWeight;
      existWeight = Integer.parseInt( this.navEngine.findConfig("truck_weight_kg").getValue()
        );
        if ((int) (Float.parseFloat(this.weightText) * 1000.0F) != existWeight) {
            return true;
        }
      // saveConfig stores hazard flags as "1" or "0"; any stored value other than 1 counts as
      // unchecked.
      hazardStored=
         Integer.parseInt( this.navEngine.findConfig("truck_hazard_material_1").getValue()) == 1;
        if (explosivesCheck.isChecked() != hazardStored) {
            return true;
        }
      hazardStored=
         Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_2").getValue()) == 1;
        if (gasCheck.isChecked() != hazardStored) {
            return true;
        }
      hazardStored=
         Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_3").getValue()) == 1;
        if (flammableCheck.isChecked() != hazardStored) {
            return true;
        }
      hazardStored=
         Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_4").getValue()) == 1;
        if (flammableSolidCheck.isChecked() != hazardStored) {
            return true;
        }
      hazardStored=
         Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_5").getValue()) == 1;
        if (organicCheck.isChecked() != hazardStored) {
            return true;
        }
      hazardStored=
         Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_6").getValue()) == 1;
        if (poisonCheck.isChecked() != hazardStored) {
            return true;
        }
      hazardStored=
        Integer.parseInt( this.navEngine.findConfig("truck_hazard_material_7").getValue())==1;
        if (radioactiveCheck.isChecked() != hazardStored) {
            return true;
        }
      hazardStored=
         Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_8").getValue())==1;
        if (corrosiveCheck.isChecked() != hazardStored) {
            return true;
        }
      hazardStored=
         Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_9").getValue())==1;
        if (explosivesBox.isChecked() != hazardStored) {
            return true;
        }
      // Trailer and axle counts are compared for every type, including types whose trailer and
      // axle rows are hidden.
      int selectTrailerNum=
         Integer.parseInt(this.navEngine.findConfig("truck_trailer_num").getValue());
        Log.e("trailer","Config_trailerNum["+selectTrailerNum+"], iCurrentTrailerNum["+this.trailerCount+"]");
        if (this.trailerCount != selectTrailerNum) {
            return true;
        }
        int existAxleNum;
        existAxleNum=
                Integer.parseInt(this.navEngine.findConfig("truck_axle_num").getValue());
        Log.e("trailer","Config_taxleNum["+existAxleNum+"], iCurrentAxleNum["+this.axleCount+"]");
        // Each earlier mismatch returns true at once; reaching here means everything else matched,
        // so the axle count alone decides the result.
        return this.axleCount != existAxleNum;
    }

    /**
     * Hides the hazard section for types 7, 8, 9, 10 and 15, the same types getTruckTypeCode maps
     * to codes 11 to 15. The checks stay bound and still feed saveConfig and the hazard mask.
     */
    private boolean shouldShowDangerousGoods()
    {
        return (7 != this.truckType) && (8 != this.truckType) && (9 != this.truckType) && (10 != this.truckType) && 15 != this.truckType;
    }

    /**
     * Starts a recalculation through MultiRouteManager with this activity and the worker handler.
     * Only onResult and onComplete act. onComplete posts its UI work with runOnUiThread, so that
     * work runs on the main thread whichever thread delivers the callback.
     */
    private void registerRouteListener()
    {
        MultiRouteManager.getInstance().startRoute(new MultiRouteManager.RouteFlowCallback()
        {
            @Override
            public void onStart() {}

            @Override
            public void onCancel() {}

            @Override
            public void onError(int errorCode) {}

            @Override
            public void onResult(boolean isSuccess, int resultCode)
            {
                // On failure the planner is reset and the progress dialog registered in
                // initDialogManager is dismissed; the cannot-route dialog appears only when the
                // calculation was not interrupted.
                if (!isSuccess)
                {
                    TruckDetailDataActivity.this.navEngine.getRoutePlanner().Reset();
                    DialogHelper.dismissDialog(TruckDetailDataActivity.this,
                            DialogManager.getInstance().getAlertDialog(1));
                    if (!TruckDetailDataActivity.this.navEngine.getRoutePlanner().IsInterruptRouteCalculate()) {
                        TruckDetailDataActivity.this.showCannotRouteDialog();
                    }
                }
            }

            @Override
            public void onFinish2() {}

            @Override
            public void onComplete(boolean isSuccess)
            {
                // The route is marked updated on both success and failure.
                TruckDetailDataActivity.this.navEngine.getCommonConfigures().setRouteUpdated(true);
                if (isSuccess)
                {
                    final Activity activity = TruckDetailDataActivity.this;
                    TruckDetailDataActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // If MultiRouteManager shows a route choice, it takes over the next
                            // step; otherwise the screen goes straight to the home activity.
                            if (!MultiRouteManager.getInstance().showMultiRouteIfNeeded(activity)) {
                                TruckDetailDataActivity.this.launchRouteCalc();
                            }
                        }
                    });
                }
                else
                {
                    TruckDetailDataActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {}
                    });
                }
            }
        }, this, this.workHandler2);
    }

    /**
     * Writes every field as a string: the vehicle type setting from the show_check_box extra
     * (default "1"), the selected type, dimensions in cm and kg truncated to int ("7.00" m gives
     * 700), trailer and axle counts, and nine hazard flags as "1" or "0". These are the keys
     * loadConfig and hasConfigChanged read back.
     */
    private void saveConfig()
    {
        this.navEngine.setConfigValue("setting_vehicle_type", this.extras.getString("show_check_box", "1"));
        this.navEngine.setConfigValue("truck_selected_type", String.valueOf(this.truckType));
        float lengthCm = (Float.parseFloat(this.lengthText) * 100.0F);
        this.navEngine.setConfigValue("truck_length_cm", String.valueOf((int)lengthCm));
        float widthCm = (Float.parseFloat(this.widthText) * 100.0F);
        this.navEngine.setConfigValue("truck_width_cm", String.valueOf((int)widthCm));
        float heightCm = (Float.parseFloat(this.heightText) * 100.0F);
        this.navEngine.setConfigValue("truck_height_cm", String.valueOf((int)heightCm));
        float weightKg = (Float.parseFloat(this.weightText) * 1000.0F);
        this.navEngine.setConfigValue("truck_weight_kg", String.valueOf((int)weightKg));
        this.navEngine.setConfigValue("truck_trailer_num", String.valueOf(this.trailerCount));
        this.navEngine.setConfigValue("truck_axle_num", String.valueOf(this.axleCount));

        int enable1 = this.explosivesCheck.isChecked() ? 1 : 0;
        this.navEngine.setConfigValue("truck_hazard_material_1", String.valueOf(enable1));
        int enable2 = this.gasCheck.isChecked() ? 1 : 0;
        this.navEngine.setConfigValue("truck_hazard_material_2", String.valueOf(enable2));
        int enable3 = this.flammableCheck.isChecked() ? 1 : 0;
        this.navEngine.setConfigValue("truck_hazard_material_3", String.valueOf(enable3));
        int enable4 = this.flammableSolidCheck.isChecked() ? 1 : 0;
        this.navEngine.setConfigValue("truck_hazard_material_4", String.valueOf(enable4));
        int enable5 = this.organicCheck.isChecked() ? 1 : 0;
        this.navEngine.setConfigValue("truck_hazard_material_5", String.valueOf(enable5));
        int enable6 = this.poisonCheck.isChecked() ? 1 : 0;
        this.navEngine.setConfigValue("truck_hazard_material_6", String.valueOf(enable6));
        int enable7 = this.radioactiveCheck.isChecked() ? 1 : 0;
        this.navEngine.setConfigValue("truck_hazard_material_7", String.valueOf(enable7));
        int enable8 = this.corrosiveCheck.isChecked() ? 1 : 0;
        this.navEngine.setConfigValue("truck_hazard_material_8", String.valueOf(enable8));
        int enable9 = this.explosivesBox.isChecked() ? 1 : 0;
        this.navEngine.setConfigValue("truck_hazard_material_9", String.valueOf(enable9));
    }

    /**
     * Sets the title and default dimensions per type. Types 1 and 4 leave lengthView alone,
     * because their length row is replaced by fixedLengthView; type 4 writes a fixed trailer
     * length label there. Unknown types change nothing. These values reach the working fields only
     * when initViews reads the views afterwards.
     */
    private void applyTruckTypePresets(int type)
    {
        switch (type)
        {
            case 1:
                this.titleView.setText(R.string.n1_light_truck);
                this.widthView.setText("1.85");
                this.heightView.setText("3.50");
                this.weightView.setText("4.50");
                break;
            case 2:
                this.titleView.setText(R.string.n2_heavy_truck);
                this.lengthView.setText("7.00");
                this.widthView.setText("2.20");
                this.heightView.setText("3.55");
                this.weightView.setText("11.00");
                break;
            case 3:
                this.titleView.setText(R.string.n3_heavy_truck);
                this.lengthView.setText("11.00");
                this.widthView.setText("2.50");
                this.heightView.setText("3.75");
                this.weightView.setText("13.00");
                break;
            case 4:
                this.titleView.setText(R.string.automobile_with_trailer);
                this.fixedLengthView.setText(getString(R.string.trailer) + " \u22647" + getString(R.string.m));
                this.widthView.setText("1.80");
                this.heightView.setText("3.55");
                this.weightView.setText("4.50");
                break;
            case 5:
                this.titleView.setText(R.string.tractor_semi_trailer);
                this.lengthView.setText("12.00");
                this.widthView.setText("2.50");
                this.heightView.setText("3.80");
                this.weightView.setText("34.00");
                break;
            case 6:
                this.titleView.setText(R.string.tractor_full_trailer);
                this.lengthView.setText("12.00");
                this.widthView.setText("2.50");
                this.heightView.setText("4.15");
                this.weightView.setText("41.00");
                break;
            case 7:
                this.titleView.setText(R.string.truck_bus_type_a);
                this.lengthView.setText("12.00");
                this.widthView.setText("2.50");
                this.heightView.setText("3.50");
                this.weightView.setText("6.00");
                break;
            case 8:
                this.titleView.setText(R.string.truck_bus_type_b);
                this.lengthView.setText("7.80");
                this.widthView.setText("2.30");
                this.heightView.setText("3.00");
                this.weightView.setText("5.00");
                break;
            case 9:
                this.titleView.setText(R.string.truck_bus_type_c);
                this.lengthView.setText("5.50");
                this.widthView.setText("2.00");
                this.heightView.setText("2.00");
                this.weightView.setText("4.00");
                break;
            case 10:
                this.titleView.setText(R.string.truck_bus_type_d);
                this.lengthView.setText("5.10");
                this.widthView.setText("1.80");
                this.heightView.setText("1.95");
                this.weightView.setText("3.00");
                break;
            case 11:
                this.titleView.setText(R.string.truck_user_definition);
                this.lengthView.setText("6.00");
                this.widthView.setText("1.80");
                this.heightView.setText("2.80");
                this.weightView.setText("3.50");
                // Only the view text is reset here; trailerCount and axleCount already start at 0
                // and 2.
                trailerLayout.setVisibility(View.VISIBLE);
                trailerView.setText("0");
                axleLayout.setVisibility(View.VISIBLE);
                axleView.setText("2");
                break;
            case 15:
                this.titleView.setText(R.string.truck_bus_type_dump_car);
                this.lengthView.setText("7.50");
                this.widthView.setText("2.50");
                this.heightView.setText("3.20");
                this.weightView.setText("35.00");
        }
    }

    /**
     * Turns on truck mode in the planner and motor mode on the navi engine, then sends the profile
     * through SetTruckPhy in this argument order: height, length, width, weight, trailers, hazard
     * mask, type code, axles.
     */
    private void applyTruckToRoutePlanner()
    {
        Polnav6.CRoutePlanner routePlanner = PolnavAndroidApplication.getInstance().getRoutePlanner();
        routePlanner.SetTruckMode(true);
        PolnavAndroidApplication.getInstance().getNaviEngine().SetMotorMode(0, true);

        int hazardousMask = getHazardousMask();

        // Same conversions as saveConfig, so "12.00" m gives 1200 cm and "34.00" t gives 34000 kg.
        int length_cm = (int)(Float.parseFloat(this.lengthText) * 100.0F);
        int width_cm = (int)(Float.parseFloat(this.widthText) * 100.0F);
        int height_cm = (int)(Float.parseFloat(this.heightText) * 100.0F);
        int weight_kg = (int)(Float.parseFloat(this.weightText) * 1000.0F);

        int trailerNum = 0;
        int axleNum = 2;

        // Types 5 and 6 send one trailer with two axles, type 11 sends the user's counts, and
        // every other type sends 0 trailers and 2 axles.
        if ((this.truckType != 5) && (this.truckType != 6))
        {
            if (this.truckType == 11)
            {
                trailerNum = this.trailerCount;
                axleNum = this.axleCount;
            }
        }
        else {
            trailerNum = 1;
        }
        PolnavAndroidApplication.getInstance().getRoutePlanner().SetTruckPhy(
                height_cm,
                length_cm,
                width_cm,
                weight_kg,
                trailerNum,
                hazardousMask,
                getTruckTypeCode(),
                axleNum);
        // Logs the values sent together with the planner's HasDangerousGoods result and the type
        // code.
        Log.i(
                "1218",
                "Set to PolnavSdk: iAxle[" + axleNum + "], height_cm[" + height_cm + "], length_cm[" + length_cm + "], width_cm[" + width_cm + "], weight_kg[" + weight_kg + "], iTrailer[" + trailerNum + "], ihazardMask["+ hazardousMask + "],hasDangerousGoods[" + PolnavAndroidApplication.getInstance().getRoutePlanner().HasDangerousGoods() + "],getTruckType(" + getTruckTypeCode() + ")");
    }

    /**
     * The toolbar's confirm action is the path that saves the profile and applies it.
     */
    private void initToolBar()
    {
        this.toolBar = ((ToolBar)findViewById(R.id.truck_btn_layout));
        this.toolBar.addAction(this.confirmAction);
    }

    /**
     * Reads stored cm and kg values and shows them as metres and tonnes, so 250 cm gives "2.50"
     * and 34000 kg gives "34.00". Types 1 and 4 ignore the stored length and set lengthText to
     * "5.50" or "6.00" beside a fixed label. Each other working field is read back from its view,
     * so it matches the display.
     */
    private void loadConfig(int type)
    {
        float lengthCm = Float.parseFloat(this.navEngine.findConfig("truck_length_cm").getValue());
        float widthCm = Float.parseFloat(this.navEngine.findConfig("truck_width_cm").getValue());
        float heightCm = Float.parseFloat(this.navEngine.findConfig("truck_height_cm").getValue());
        float weightKg = Float.parseFloat(this.navEngine.findConfig("truck_weight_kg").getValue());
        if (type == 1)
        {
            this.fixedLengthView.setText("< 6" + getString(R.string.m));
            this.lengthText = "5.50";
        }
        else if (type == 4)
        {
            this.fixedLengthView.setText(getString(R.string.trailer) + "\u2264 7" + getString(R.string.m));
            this.lengthText = "6.00";
        }
        else
        {
            this.lengthView.setText(this.decimalFormat.format(lengthCm / 100.0F));
            this.lengthText = ((String)this.lengthView.getText());
        }
        int trailerNum = Integer.parseInt(this.navEngine.findConfig("truck_trailer_num").getValue());
        this.trailerView.setText(String.valueOf(trailerNum));
        this.widthView.setText(this.decimalFormat.format(widthCm / 100.0F));
        this.widthText = ((String)this.widthView.getText());
        this.heightView.setText(this.decimalFormat.format(heightCm / 100.0F));
        this.heightText = ((String)this.heightView.getText());
        Log.i("truck", "set by config: currentHeight[" + this.heightText + "]");

        this.weightView.setText(this.decimalFormat.format(weightKg / 1000.0F));
        this.weightText = ((String)this.weightView.getText());

        // Each stored flag becomes a check state, and updateHazardousSelection adds the checked
        // ones to hazardousNames, so the count label and later hazard mask match the stored
        // profile.
        int hazardFlag1 = Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_1").getValue());
        int hazardFlag2 = Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_2").getValue());
        int hazardFlag3 = Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_3").getValue());
        int hazardFlag4 = Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_4").getValue());
        int hazardFlag5 = Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_5").getValue());
        int hazardFlag6 = Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_6").getValue());
        int hazardFlag7 = Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_7").getValue());
        int hazardFlag8 = Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_8").getValue());
        int hazardFlag9 = Integer.parseInt(this.navEngine.findConfig("truck_hazard_material_9").getValue());

        this.explosivesCheck.setChecked(1 == hazardFlag1);
        updateHazardousSelection("truck_hazardous_materials_explosives", this.explosivesCheck.isChecked());
        this.gasCheck.setChecked(1 == hazardFlag2);
        updateHazardousSelection("truck_hazardous_materials_gas", this.gasCheck.isChecked());
        this.flammableCheck.setChecked(1 == hazardFlag3);
        updateHazardousSelection("truck_hazardous_materials_flammable", this.flammableCheck.isChecked());
        this.flammableSolidCheck.setChecked(1 == hazardFlag4);
        updateHazardousSelection("truck_hazardous_materials_flammable_solid", this.flammableSolidCheck.isChecked());
        this.organicCheck.setChecked(1 == hazardFlag5);
        updateHazardousSelection("truck_hazardous_materials_organic", this.organicCheck.isChecked());
        this.poisonCheck.setChecked(1 == hazardFlag6);
        updateHazardousSelection("truck_hazardous_materials_poison", this.poisonCheck.isChecked());
        this.radioactiveCheck.setChecked(1 == hazardFlag7);
        updateHazardousSelection("truck_hazardous_materials_radioactive", this.radioactiveCheck.isChecked());
        this.corrosiveCheck.setChecked(1 == hazardFlag8);
        updateHazardousSelection("truck_hazardous_materials_corrosive", this.corrosiveCheck.isChecked());
        this.explosivesBox.setChecked(1 == hazardFlag9);
        updateHazardousSelection("truck_hazardous_materials_other", this.explosivesBox.isChecked());
    }

    /**
     * Type 0 opens an integer dialog for trailers and type 1 one for axles, each seeded with its
     * view's current text. Both share trailerDialog so onConfigurationChanged can dismiss either
     * one.
     */
    private void showTrailerAxleDialog(int type)
    {
        if (type == 0)
        {
            this.trailerDialog = DialogHelper.createIntegerInputDialog(
                    this,
                    0,
                    this.trailerView.getText().toString(),
                    this.trailerInputListener,
                    true);
        }
        else if (1 == type)
        {
            this.trailerDialog = DialogHelper.createIntegerInputDialog(
                    this,
                    1,
                    this.axleView.getText().toString(),
                    this.axleInputListener,
                    true);
        }
        if ((this.trailerDialog != null) && (!this.trailerDialog.isShowing()))
        {
            Log.d("326", "Show trailerDialog");
            this.trailerDialog.show();
        }
    }

    /**
     * Formats the number of checked hazards into R.string.truck_configuration_hazardous_count, so
     * that string expects one integer format argument.
     */
    private void updateHazardousCount()
    {
        this.forbiddenReasonView.setText(String.format(getString(R.string.truck_configuration_hazardous_count), Integer.valueOf(this.hazardousNames.size())));
    }

    /**
     * Clears and refills hazardousCodes from hazardousNames in list order, mapping each known name
     * to a code from 1 to 9; any other name adds nothing.
     */
    private void buildHazardousCodes()
    {
        this.hazardousCodes.clear();
        for (String name : this.hazardousNames) {
            if (name.equals("truck_hazardous_materials_explosives"))
            {
                this.hazardousCodes.add(Integer.valueOf(1));
            }
            else if (name.equals("truck_hazardous_materials_gas"))
            {
                this.hazardousCodes.add(Integer.valueOf(2));
            }
            else if (name.equals("truck_hazardous_materials_flammable"))
            {
                this.hazardousCodes.add(Integer.valueOf(3));
            }
            else if (name.equals("truck_hazardous_materials_flammable_solid"))
            {
                this.hazardousCodes.add(Integer.valueOf(4));
            }
            else if (name.equals("truck_hazardous_materials_organic"))
            {
                this.hazardousCodes.add(Integer.valueOf(5));
            }
            else if (name.equals("truck_hazardous_materials_poison"))
            {
                this.hazardousCodes.add(Integer.valueOf(6));
            }
            else if (name.equals("truck_hazardous_materials_radioactive"))
            {
                this.hazardousCodes.add(Integer.valueOf(7));
            }
            else if (name.equals("truck_hazardous_materials_corrosive"))
            {
                this.hazardousCodes.add(Integer.valueOf(8));
            }
            else if (name.equals("truck_hazardous_materials_other"))
            {
                this.hazardousCodes.add(Integer.valueOf(9));
            }
        }
    }

    /**
     * Treats hazardousNames as a set. Adding a name already present, or removing one that is
     * absent, returns early without touching the label, so the count text is refreshed only when
     * membership changes.
     */
    private void updateHazardousSelection(String name, boolean checked)
    {
        if (!checked)
        {
            if (!this.hazardousNames.contains(name)) {
                return;
            }
            this.hazardousNames.remove(name);
        }
        else
        {
            if (this.hazardousNames.contains(name)) {
                return;
            }
            this.hazardousNames.add(name);
        }
        updateHazardousCount();
    }

    public void initViews(Bundle bundle)
    {
        // Presets go in first; when the stored selected type is the same, loadConfig then
        // overwrites them with stored values, so choosing a different type starts from presets.
        applyTruckTypePresets(this.truckType);
        int selectTruckTypeExistNum = Integer.parseInt(this.navEngine.findConfig("truck_selected_type").getValue());
        if (this.truckType == selectTruckTypeExistNum) {
            loadConfig(this.truckType);
        }
        // These reads overwrite whatever the presets or loadConfig stored in the text fields,
        // except a length that loadConfig already set. From here on, the fields are what gets
        // saved, compared and sent to the route planner.
        if (this.truckType != selectTruckTypeExistNum) {
            this.lengthText = ((String)this.lengthView.getText());
        }
        this.widthText = ((String)this.widthView.getText());
        this.weightText = ((String)this.weightView.getText());
        this.heightText = ((String)this.heightView.getText());
        // Row clicks open the input dialogs; rows hidden with GONE in onCreate keep their
        // listeners but receive no taps.
        this.lengthLayout.setOnClickListener(this.lengthClickListener);
        this.widthLayout.setOnClickListener(this.widthClickListener);
        this.heightLayout.setOnClickListener(this.heightClickListener);
        this.weightLayout.setOnClickListener(this.weightClickListener);
        this.trailerLayout.setOnClickListener(this.trailerClickListener);
        this.axleLayout.setOnClickListener(this.axleClickListener);
    }

    @Override
    protected void setActionBar(ActionBar actionBar) {
        // Keeps the base class's action bar setup but clears its home action.
        super.setActionBar(actionBar);
        actionBar.clearHomeAction();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A 1019 result, the code ConfirmAction finishes with, closes this screen too; this check
        // runs independently of the request code below.
        if (resultCode == 1019) {
            finish();
        }
        // For request 1006 the base handler is skipped, and RESULT_OK (-1) leads to
        // launchRouteCalc.
        if (requestCode != 1006)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            if (resultCode == -1) {
                launchRouteCalc();
            }
        }
    }

    /**
     * Static with a WeakReference, so a queued message does not keep the activity reachable; once
     * the activity is collected, messages are ignored.
     */
    private static class DialogHandler
            extends Handler
    {
        private final WeakReference<Activity> activityRef;

        DialogHandler(Activity activity)
        {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                Activity activity = (Activity)activityRef.get();
                if (activity == null) {
                    return;
                }
                // Message 1 carries a ProgressDialog2 in obj and progress in arg1. A value of 0
                // shows the dialog, a value above getMaxProgress dismisses it, and anything
                // between only updates the progress. Other message codes are ignored, and any
                // exception, such as an obj of another type, is swallowed.
                if (msg.what == 1)
                {
                    DialogHelper.ProgressDialog2 dialog = (DialogHelper.ProgressDialog2)msg.obj;
                    dialog.setProgress(msg.arg1);
                    if (msg.arg1 == 0)
                    {
                        DialogHelper.showDialog(activity, dialog);
                    }
                    else if (msg.arg1 > dialog.getMaxProgress())
                    {
                        DialogHelper.dismissDialog(activity, dialog);
                    }
                }
            }
            catch (Exception ignored) {}
        }
    }

    @Override
    protected void onDestroy()
    {
        // Quitting the worker looper lets its thread end; the null check covers starts where
        // onCreate skipped setup and no thread was created.
        if (this.workThread != null) {
            this.workThread.quit();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back never finishes directly; the leave dialog decides whether the screen closes.
        showLeaveConfirmDialog();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Open input dialogs are dismissed when the configuration changes while the activity stays
        // alive.
        if ((this.configDialog != null) && (this.configDialog.isShowing())) {
            this.configDialog.dismiss();
        }
        if ((this.trailerDialog != null) && (this.trailerDialog.isShowing())) {
            this.trailerDialog.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Setup runs only on a fresh start with an initialized application.
        if ((savedInstanceState == null) && (this.application.isInitialized())) {
            setContentView(R.layout.truck_setting_layout);
            setTitleResource(R.string.truck_configuration);
            this.extras = getIntent().getExtras();
            this.truckType = this.extras.getInt(AppConstants.truckTypeKeyValue, 1);
            this.fixedLengthLayout = ((LinearLayout)findViewById(R.id.truck_fixed_length_layout));
            this.lengthLayout = ((LinearLayout)findViewById(R.id.truck_length_layout));
            // Types 1 and 4 show the fixed length label instead of the editable length row.
            if ((1 == this.truckType) || (4 == this.truckType))
            {
                this.fixedLengthLayout.setVisibility(View.VISIBLE);
                this.lengthLayout.setVisibility(View.GONE);
            }
            else
            {
                this.fixedLengthLayout.setVisibility(View.GONE);
                this.lengthLayout.setVisibility(View.VISIBLE);
            }
            this.lengthLayout = ((LinearLayout)findViewById(R.id.truck_length_layout));
            this.widthLayout = ((LinearLayout)findViewById(R.id.truck_width_layout));
            this.heightLayout = ((LinearLayout)findViewById(R.id.truck_height_layout));
            this.weightLayout = ((LinearLayout)findViewById(R.id.truck_weight_layout));
            this.trailerLayout = ((LinearLayout)findViewById(R.id.truck_trailer_layout));
            this.trailerView = ((TextView)findViewById(R.id.truck_trailer_val));
            this.axleLayout = ((LinearLayout)findViewById(R.id.truck_axle_layout));
            this.axleView = ((TextView)findViewById(R.id.truck_axle_val));
            // Only type 11 shows the trailer and axle rows, and it is the only type whose
            // user-entered counts applyTruckToRoutePlanner sends.
            if (11 == this.truckType)
            {
                this.trailerLayout.setVisibility(View.VISIBLE);
                this.axleLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                this.trailerLayout.setVisibility(View.GONE);
                this.axleLayout.setVisibility(View.GONE);
            }
            this.titleView = ((TextView)findViewById(R.id.truck_title));
            this.fixedLengthView = ((TextView)findViewById(R.id.truck_fixed_length_val));
            this.lengthView = ((TextView)findViewById(R.id.truck_length_val));
            this.widthView = ((TextView)findViewById(R.id.truck_width_val));
            this.heightView = ((TextView)findViewById(R.id.truck_height_val));
            this.weightView = ((TextView)findViewById(R.id.truck_weight_val));
            this.forbiddenReasonView = ((TextView)findViewById(R.id.truck_forbidden_reason_hazardous_materials));
            this.dangerousGoodsLayout = ((LinearLayout)findViewById(R.id.dangerous_goods_layout));
            if (shouldShowDangerousGoods()) {
                this.dangerousGoodsLayout.setVisibility(View.VISIBLE);
            } else {
                this.dangerousGoodsLayout.setVisibility(View.GONE);
            }
            // Order matters: views are found before bindHazardViews and initViews write to them,
            // and the hazard checks are bound before initViews loads their states.
            bindHazardViews();
            initViews(this.extras);
            // Needed because updateHazardousSelection skips the label when nothing is loaded as
            // checked, so an empty list would otherwise leave the count text unset.
            updateHazardousCount();
            initToolBar();
            initDialogManager();
            // The worker thread starts last, before any confirm click can need workHandler2 in
            // registerRouteListener.
            this.workThread = new HandlerThread("Handler msg");
            this.workThread.start();
            this.workHandler2 = new Handler(this.workThread.getLooper());
        }
    }
}
