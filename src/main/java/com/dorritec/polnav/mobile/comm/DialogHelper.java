package com.dorritec.polnav.mobile.comm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Helper for managing all the dialogs.
 */
public class DialogHelper {

    /**
     * Callback for text input dialogs.
     */
    public interface TextInputCallback {
        /**
         * Called when the input is done.
         * @param dialogInterface the dialog being closed
         * @param which which button was clicked
         * @param input the input text
         */
        void onResult(DialogInterface dialogInterface, int which, String input);
    }


    /**
     * Shows a dialog with an edit text.
     * @param         activity the context of the current activity
     * @param         title the title of the dialog
     * @param         text the default text in the edit text dialog
     * @param         hint the hint of the input box
     * @param         positiveLabel the label of the positive button
     * @param         textInputCallback the callback of the dialog
     * @param         readyCloseClick whether the dialog can be cancelled by the back key or by touching outside
     */
    public static void showEditTextDialog(final Activity activity, final String title,
                                              final String text, final int hint, final int positiveLabel,
                                              final TextInputCallback textInputCallback, final boolean readyCloseClick) {
        // The dialog is built inside runOnUiThread, so inflation happens on the UI thread.
        // showDialog then posts the show itself, with its isShowing and isFinishing checks.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(activity, createEditTextDialog(activity, title, text, hint, positiveLabel,
                        textInputCallback, readyCloseClick));
            }
        });
    }

    /**
     * Shows a two-button confirmation dialog.
     * @param         activity the context of the current activity
     * @param         title resource id of the title of the dialog, can be 0 to ignore
     * @param         message resource id of the message dialog, can be 0 to ignore
     * @param         positiveLabel resource id of the positive button label, can be 0 to ignore
     * @param         negativeLabel resource id of the negative button label, can be 0 to ignore
     * @param         listener listener of the dialog
     */
    public static void showTwoButtonDialog(final Activity activity, final int title, final int message,
                                           final int positiveLabel, final int negativeLabel, final DialogInterface.OnClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(activity, createTwoButtonDialog(activity, title, message,
                        positiveLabel, negativeLabel, listener));
            }
        });
    }

    /**
     * Shows a two-button confirmation dialog.
     * @param         activity the context of the current activity
     * @param         title resource id of the title of the dialog, can be 0 to ignore
     * @param         message resource id of the message dialog, can be 0 to ignore
     * @param         listener listener of the dialog
     */
    public static void showConfirmDialog(final Activity activity, final int title, final int message,
                                         final DialogInterface.OnClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(activity, createConfirmDialog(activity, title, message, listener));
            }
        });
    }

    /**
     * Shows a two-button confirmation dialog.
     * @param         activity the context of the current activity
     * @param         title the title of the dialog
     * @param         message the message to show with the dialog
     * @param         listener the click listener
     */
    public static void showConfirmTextDialog(final Activity activity, final String title, final String message,
                                             final DialogInterface.OnClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(activity, createConfirmTextDialog(activity, title, message, listener));
            }
        });
    }

    /**
     * Shows a two-button confirmation dialog.
     * @param         activity the context of the current activity
     * @param         title the title of the dialog
     * @param         message the message to show with the dialog
     * @param         positiveLabel the label to show on the positive button
     * @param         negativeLabel the label to show on the the negative button
     * @param         listener listener of the dialog
     */
    public static void showTwoButtonTextDialog(final Activity activity, final String title, final String message,
                                               final String positiveLabel, final String negativeLabel,
                                               final DialogInterface.OnClickListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(activity, createTwoButtonTextDialog(activity, title, message,
                        positiveLabel, negativeLabel, listener));
            }
        });
    }

    /**
     * Shows a dialog with only one button.
     * @param         activity the context of the current activity
     * @param         title resource id of the title of the dialog, can be 0 to ignore
     * @param         message resource id of the message dialog, can be 0 to ignore
     */
    public static void showOneButtonDialog(final Activity activity, final int title, final int message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(activity, createOneButtonDialog(activity, title, message));
            }
        });
    }

    /**
     * Showing a dialog with only one button
     * @param         activity the context of the current activity
     * @param         title resource id of the title of the dialog, can be 0 to ignore
     * @param         message resource id of the message dialog, can be 0 to ignore
     * @param         buttonListener click listener of the confirm button
     */
    public static void showOneButtonDialogWithListener(final Activity activity, final int title,
    			final int message, final View.OnClickListener buttonListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(activity, createOneButtonDialogWithListener(activity, title,
                		message, buttonListener));
            }
        });
    }

    /**
     * Showing a dialog with only one button
     * @param         activity the context of the current activity
     * @param         title the title of the dialog
     * @param         message the message to show with the dialog
     */
    public static void showOneButtonTextDialog(final Activity activity, final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(activity, createOneButtonTextDialog(activity, title, message));
            }
        });
    }
    
    /**
     * Showing a dialog with only one button
     * @param         activity the context of the current activity
     * @param         title the title of the dialog
     * @param         message the message to show with the dialog
     * @param         buttonListener click listener of the confirm button
     */
    public static void showOneButtonTextDialogWithListener(final Activity activity, final String title, final String message,
    				final View.OnClickListener buttonListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(activity, createOneButtonTextDialogFull(activity, title, message, buttonListener, false));
            }
        });
    }

    /**
     * Shows a dialog listing a list of radio buttons.
     * @param         activity the context of the current activity
     * @param         title resource id of the title of the dialog, can be 0 to ignore
     * @param         message resource id of the message dialog, can be 0 to ignore
     * @param         radioButtons the radio buttons to show
     * @param         radioSelectionListener the select listener for the radio buttons
     */
    public static void showRadioOptionDialog(final Activity activity, final int title, final int message,
                                             final ArrayList<RadioButton> radioButtons,
                                             final RadioSelectionListener radioSelectionListener) {
        // Unlike the runOnUiThread helpers, this builds and shows on the calling thread and skips
        // the isFinishing check. Call it from the UI thread.
        new RadioOptionDialog(activity, title, message, radioButtons, radioSelectionListener).show();
    }

    /**
     * Builds on the calling thread, so call it from the UI thread. The options report
     * BUTTON_POSITIVE, BUTTON_NEUTRAL and BUTTON_NEGATIVE in order, and each dismisses the dialog.
     */
    public static void showThreeOptionDialog(final Activity activity, final int title, final int message,
                                             final int option1, final int option2, final int option3,
                                             final DialogInterface.OnClickListener onClickListener) {
        Dialog dialog = new ThreeOptionDialog(activity, title, message, option1, option2, option3, onClickListener);
        showDialog(activity, dialog);
    }

    /**
     * Builds on the calling thread. Each option gets its own View listener, nothing dismisses the
     * dialog, and a zero option id hides that option.
     */
    public static void showThreeOptionDialogWithListeners(final Activity activityContext, final int titleId,
                                                          final int messageId, final int cancelOptionStrResId,
                                                          final int finishOptionStrResId, final int resumeOptionStrResId,
                                                          final View.OnClickListener cancelOnClickListener,
                                                          final View.OnClickListener finishOnClickListener,
                                                          final View.OnClickListener resumeOnClickListener) {
        Dialog dialog = createThreeOptionDialog(activityContext, titleId, messageId, cancelOptionStrResId, finishOptionStrResId,
                resumeOptionStrResId, cancelOnClickListener, finishOnClickListener, resumeOnClickListener);
        showDialog(activityContext, dialog);
    }

    /**
     * Shows a number input dialog.
     * @param         vehicleType current vehicle type
     * @param         unitSystem the current unit system
     * @param         title the title of the dialog
     * @param         currentVal the current value in the dialog
     * @param         lowerLimit unused
     * @param         upperLimit unused
     * @param         unit unused
     * @param         positiveLabel the label for the positive button
     * @param         textInputCallback the callback for the dialog
     * @param         cancelable if the dialog is cancelable, i.e. user can move outside of the dialog
     */
    public static void showNumberInputDialog(final Activity activity, final int vehicleType,
                                             final int unitSystem, final String title, final String currentVal,
                                             final String lowerLimit, final String upperLimit, final int unit,
                                             final int positiveLabel, final TextInputCallback textInputCallback,
                                             final boolean cancelable) {
        // lowerLimit, upperLimit and unit are not passed on; the range comes from vehicleType and
        // unitSystem.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialog(activity, createNumberInputDialog(activity, vehicleType, unitSystem, title, currentVal,
                        positiveLabel, textInputCallback, cancelable));
            }
        });
    }

    /**
     * Safely dismiss a dialog from non-UI thread.
     * @param uIContext the UI context
     * @param dialog    to dismiss, if dialog is null, do nothing
     */
    public static void dismissDialog(final Activity uIContext, final Dialog dialog) {
        // The dismiss is only posted, so the dialog is still showing when this returns. A null
        // dialog or activity does nothing.
        if (dialog != null && uIContext != null) {
            uIContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Creates a dialog with an EditText.
     *
     * @param         activity                 the context of the current activity
     * @param         title the title of the dialog
     * @param         text the default text in the edit text dialog
     * @param         hint the hint of the input box
     * @param         positiveLabel the label of the positive button
     * @param         textInputCallback the callback of the dialog
     * @param         readyCloseClick whether the dialog can be cancelled by the back key or by touching outside
     * @return        dialog
     */
    public static Dialog createEditTextDialog(final Activity activity, final String title,
                                              final String text, final int hint, final int positiveLabel,
                                              final TextInputCallback textInputCallback, final boolean readyCloseClick) {
        return new EditTextDialog(activity, title, text, hint, positiveLabel,
                textInputCallback, readyCloseClick);
    }

    /**
     * Creates the favorite category list dialog.
     *
     * @param     activity        the context of the current activity
     * @param     adapter         the list adapter for the category list
     * @param     itemClicklistener the item click listener for the list
     */
    public static FavoriteCategoryDialog createFavoriteCategoryDialog(final Activity activity,
                                                                      final ArrayAdapter<String> adapter,
                                                                      final AdapterView.OnItemClickListener itemClicklistener) {
        return new FavoriteCategoryDialog(activity, adapter, itemClicklistener);
    }

    /**
     * This is the loading dialog with a message.
     * @param         activity the context of the current activity
     * @param         stringResId the message for the dialog, can be 0 to ignore
     * @return        loading dialog
     */
    public static LoadingDialog createLoadingDialog(final Activity activity, final int stringResId) {

        // A zero id gives an empty message, and the message view stays visible but blank.
        String msg =  stringResId == 0 ? "" : ResourceHelper.getInstance().getString(stringResId);
        return createLoadingDialogWithText(activity, msg);
    }

    /**
     * This is the loading dialog with a message.
     * @param         activity the context of the current activity
     * @param         message the message for the dialog
     * @return        loading dialog
     */
    public static LoadingDialog createLoadingDialogWithText(final Activity activity, final String message) {
        return new LoadingDialog(activity, message);
    }

    /**
     * This is the loading dialog with process bar only.
     * @param         activity the context of the current activity
     * @return        loading dialog
     */
    public static LoadingProgressBarDialog createLoadingProgressBarDialog(final Activity activity) {
        return new LoadingProgressBarDialog(activity);
    }

    /**
     * This is a dialog with two buttons.
     * @param         activity the context of the current activity
     * @param         title resource id of title of the dialog, can be 0 to ignore
     * @param         message resource id of the message of the dialog, can be 0 to ignore
     * @param         positiveLabel resource id of the label of the positive button, can be 0 to ignore
     * @param         negativeLabel resource id of the label of the negative button, can be 0 to ignore
     * @param         listener the click listener
     * @return        dialog
     */
    public static Dialog createTwoButtonDialog(final Activity activity, final int title, final int message,
                                               final int positiveLabel, final int negativeLabel,
                                               final DialogInterface.OnClickListener listener) {
        // Zero ids become empty strings rather than nulls. TwoButtonDialog sets them as text, so
        // those views stay visible but blank.
        String titleStr = "";
        if(title != 0)
        {
            titleStr = ResourceHelper.getInstance().getString(title);
        }

        String messageStr = "";
        if(message != 0)
        {
            messageStr = ResourceHelper.getInstance().getString(message);
        }

        String posLabelStr = "";
        if(positiveLabel != 0)
        {
            posLabelStr = ResourceHelper.getInstance().getString(positiveLabel);
        }

        String negLabelStr = "";
        if(negativeLabel != 0)
        {
            negLabelStr = ResourceHelper.getInstance().getString(negativeLabel);
        }

        // Dialogs built from resource ids here can never be cancelled by back or by touching
        // outside.
        return createTwoButtonTextDialogCancelable(activity, titleStr, messageStr, posLabelStr, negLabelStr, listener, false);
    }

    /**
     * This is the two-button confirmation dialog.
     * @param         activity the context of the current activity
     * @param         title resource id of title of the dialog, can be 0 to ignore
     * @param         message resource id of the message of the dialog, can be 0 to ignore
     * @param         listener the click listener
     * @return        the dialog
     */
    public static Dialog createConfirmDialog(final Activity activity, final int title, final int message,
                                             final DialogInterface.OnClickListener listener) {
        // Uses the fixed confirm and cancel labels. The positive button is confirm.
        return createTwoButtonDialog(activity, title, message, R.string.confirm, R.string.cancel, listener);
    }

    /**
     * This is the two-button confirmation dialog.
     * @param         activity the context of the current activity
     * @param         title the title of the dialog
     * @param         message the message for the dialog
     * @param         listener the click listener
     * @return        dialog
     */
    public static Dialog createConfirmTextDialog(final Activity activity, final String title, final String message,
                                                 final DialogInterface.OnClickListener listener) {
        // Not cancelable, with fixed confirm and cancel labels.
        return createTwoButtonTextDialogCancelable(activity, title, message, ResourceHelper.getInstance().getString(R.string.confirm),
                ResourceHelper.getInstance().getString(R.string.cancel), listener, false);
    }

    /**
     * This is the dialog with two buttons.
     * @param         activity  the context of the current activity
     * @param         title the title of the dialog
     * @param         message the message for the dialog
     * @param         positiveLabel the label for the positive button
     * @param         negativeLabel the label for the negative button
     * @param         listener the dialog click listener
     * @return        dialog
     */
    public static Dialog createTwoButtonTextDialog(final Activity activity, final String title, final String message,
                                                   final String positiveLabel, final String negativeLabel,
                                                   final DialogInterface.OnClickListener listener) {
        return createTwoButtonTextDialogCancelable(activity, title, message, positiveLabel, negativeLabel, listener, false);
    }

    /**
     * This is the dialog with two buttons.
     * @param         activity the context of the current activity
     * @param         title the title of the dialog
     * @param         message the message for the dialog
     * @param         positiveLabel the label for the positive button
     * @param         negativeLabel the label for the negative button
     * @param         listener the dialog click listener
     * @param         cancelable if the dialog is cancelable
     * @return        dialog
     */
    public static Dialog createTwoButtonTextDialogCancelable(final Activity activity, final String title, final String message,
                                                             final String positiveLabel, final String negativeLabel,
                                                             final DialogInterface.OnClickListener listener, final boolean cancelable) {
        return new TwoButtonDialog(activity, title, message, positiveLabel, negativeLabel, listener, cancelable);
    }

    /**
     * This is the dialog with one button only.
     * @param         activity the context of the current activity
     * @param         title resource id of title of the dialog, can be 0 to ignore
     * @param         message resource id of message of the dialog, can be 0 to ignore
     * @return        dialog
     */
    public static Dialog createOneButtonDialog(final Activity activity, final int title, final int message) {
        return createOneButtonDialogWithListener(activity, title, message, null);
    }
    
    /**
     * This is the dialog with one button only.
     * @param         activity the context of the current activity
     * @param         title resource id of title of the dialog, can be 0 to ignore
     * @param         message resource id of message of the dialog, can be 0 to ignore
     * @param         buttonListener click listener of the confirm button
     * @return        dialog
     */
    public static Dialog createOneButtonDialogWithListener(final Activity activity, final int title,
                         final int message, final View.OnClickListener buttonListener) {
        // Zero ids become empty strings, which OneButtonDialog shows as blank text.
        String titleStr = title == 0 ? "" : ResourceHelper.getInstance().getString(title);
        String msgStr = message == 0 ? "" : ResourceHelper.getInstance().getString(message);

        return createOneButtonTextDialogWithListener(activity, titleStr, msgStr, buttonListener);
    }

    /**
     * This is the dialog with one button only.
     * @param         activity the context of the current activity
     * @param         title the title of the dialog
     * @param         message the message of the dialog
     * @return        dialog
     */
    public static Dialog createOneButtonTextDialog(final Activity activity, final String title, final String message) {
        return createOneButtonTextDialogWithListener(activity, title, message, null);
    }
    
    /**
     * This is the dialog with one button only.
     * @param         activity the context of the current activity
     * @param         title the title of the dialog
     * @param         message the message of the dialog
     * @param         buttonListener click listener of the confirm button
     * @return        dialog
     */
    public static Dialog createOneButtonTextDialogWithListener(final Activity activity, final String title, final String message,
    					final View.OnClickListener buttonListener) {
        // Always non-cancelable; use createOneButtonTextDialogFull to choose.
        return createOneButtonTextDialogFull(activity, title, message, buttonListener, false);
    }
    
    /**
     * This is the dialog with one button only.
     * @param         activity the context of the current activity
     * @param         title the title of the dialog
     * @param         message the message of the dialog
     * @param         buttonListener click listener of the confirm button
     * @param         cancelable if the dialog is cancelable, i.e. user can move outside of the dialog
     * @return        dialog
     */
    public static Dialog createOneButtonTextDialogFull(final Activity activity, final String title, final String message,
				final View.OnClickListener buttonListener, final boolean cancelable) {
        return new OneButtonDialog(activity, title, message, buttonListener, cancelable);
    }

    /**
     * This is a progress dialog for showing percentages.
     * @param         activity the context of the current activity
     * @param         title resource id of title of the dialog
     * @return        dialog
     */
    public static ProgressDialog2 createProgressDialog(final Activity activity, final int title) {
    	return createProgressDialogWithListener(activity, title, null);
    }

    /**
     * This is the non-loading progress dialog having a Cancel button
     * @param         activity the context of the current activity
     * @param         title resource id of title of the dialog
     * @param        listener the click listener of Cancel button
     * @return        dialog
     */
    public static ProgressDialog2 createProgressDialogWithListener(final Activity activity, final int title, final DialogInterface.OnClickListener listener) {
        // There is no zero check here, unlike the other factories, so title must be a real
        // resource id.
        return new ProgressDialog2(activity, ResourceHelper.getInstance().getString(title), listener);
    }

    /**
     * Builds the variant with one View listener per option. A zero option id hides that option,
     * and the listeners must dismiss the dialog.
     */
    public static Dialog createThreeOptionDialog(final Activity activity, final int title, final int message,
                                                 final int cancelOptionStrResId, final int finishOptionStrResId,
                                                 final int resumeOptionStrResId,
                                                 final View.OnClickListener cancelOnClickListener,
                                                 final View.OnClickListener finishOnClickListener,
                                                 final View.OnClickListener resumeOnClickListener) {
        return new ThreeOptionDialog(activity, title, message, cancelOptionStrResId, finishOptionStrResId,
                resumeOptionStrResId, cancelOnClickListener, finishOnClickListener, resumeOnClickListener);
    }

    /**
     * Creates a Dialog for truck unit/integer value input
     *
     * @param activity  activity context
     * @param iNumType  0: trailer number input, 1: axle number input
     * @param sCurrVal  current value
     * @param callback  callback
     * @param canCancel if the dialog is cancelable
     * @return number input dialog for truck
     */
    public static Dialog createIntegerInputDialog(final Activity activity, final int iNumType,
                                                  final String sCurrVal, final TextInputCallback callback, final boolean canCancel)
    {
        // iNumType 0 is for trailers (0 to 10) and 1 for axles (2 to 29). The callback gets the
        // digits as typed.
        return new IntegerInputDialog(activity, iNumType, sCurrVal, callback, canCancel);
    }

    /**
     * Builds the decimal input dialog. The callback receives the trimmed text, and its accepted
     * range depends on vehicleType and unitType.
     */
    public static Dialog createNumberInputDialog(final Activity activity, final int vehicleType,
                                                 final int unitType, final String title,
                                                 final String currValue, final int positiveBtnTextId,
                                                 final TextInputCallback callback, final boolean canCancel) {
        return new NumberInputDialog(activity, vehicleType, unitType, title, currValue,
                positiveBtnTextId, callback, canCancel);
    }

    /**
     * Try to dismiss a dialog.
     * @param uIContext the UI context
     * @param dialog the dialog to dismiss
     * @return true if the dismiss was posted, false if the dialog or the activity is null.
     */
    public static boolean tryDismissDialog(Activity uIContext, final Dialog dialog) {
        // Returns true once the dismiss is posted, not once the dialog has closed.
        if (dialog != null && uIContext != null) {
            uIContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.dismiss();
                }
            });
            return true;
        }
        return false;
    }


    /**
     * 安全关闭对话框
     * 仅在对话框正在显示且Activity未结束、未销毁时才调用dismiss，防止java.lang.IllegalArgumentException: View=com.android.internal.policy.PhoneWindow$DecorView
     * @param uIContext activity对象
     * @param dialog dialog对象
     */
    public static void dismissSafely(Activity uIContext,final Dialog dialog){
        // Dismisses at once rather than posting, so call this on the UI thread. Errors from
        // dismiss are printed and swallowed.
        if (dialog != null && dialog.isShowing() && null != uIContext && !uIContext.isFinishing() && !uIContext.isDestroyed()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException IllegalArgumentException) {
                IllegalArgumentException.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used for single choice.
     */
    public interface RadioSelectionListener {
        /**
         * Call when user select an option.
         * @param viewId id of the checked radio button
         */
        void onRadioSelected(int viewId);
    }


    /**
     * Shows a dialog with a checkbox.
     * @param         activity the context of the current activity
     * @param         title resource id of the title of the dialog
     * @param         message resource id of the message of the dialog
     * @param         positiveLabel resource id of the positive button label
     * @param         checkBoxCallback callback for the dialog
     */
    public static void showCheckBoxDialog(final Activity activity, int title, int message,
                                          int positiveLabel, CheckBoxCallback checkBoxCallback) {
        // Builds and shows on the calling thread with no isFinishing check, so call it from the UI
        // thread.
        new CheckBoxDialog(activity, title, message, positiveLabel, checkBoxCallback).show();
    }

    /**
     * Helper to show a dialog on the UI thread.
     * @param         activity the context of the current activity
     * @param         dialog the dialog to show
     */
    public static void showDialog(Activity activity, final Dialog dialog) {
        showDialogOnUiThread(activity, dialog, false);
    }

    /**
     * Always goes through runOnUiThread, which runs the block at once when already on the UI
     * thread and posts it otherwise.
     */
    public static void showDialogOnUiThread(final Activity activity, final Dialog dialog, final boolean isUiThread) {
        if (dialog != null && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The isShowing check makes repeated show calls harmless. Skipping a finishing
                    // activity avoids showing on a window that is being torn down.
                    if (!dialog.isShowing() && activity != null) {
                        if (!activity.isFinishing()) {
                            dialog.show();
                        }
                    }
                }
            });
        }
    }

    // region - dialogs
    /**
     * Implementation for the OK-only dialog.
     */
    public static class OneButtonDialog extends Dialog {
        /**
         * cancelable controls both the back key and touching outside. The listener receives the
         * confirm button and runs before the dismiss is posted.
         */
        public OneButtonDialog(final Activity activity, final String title,
        		final String message, final View.OnClickListener buttonListener, final boolean cancelable) {
            super(activity, R.style.CustomAlertDialog);
            setCanceledOnTouchOutside(cancelable);
            setCancelable(cancelable);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.customized_one_button_dialog, null);

            TextView titleView = v.findViewById(R.id.title);
            try {
                titleView.setText(title);
            } catch (Exception e) {
                titleView.setVisibility(View.GONE);
            }


            TextView messageView = v.findViewById(R.id.message);

            try {
                messageView.setText(message);
                messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
            }
            catch (Exception e){
                messageView.setVisibility(View.GONE);
            }

            Button confirmButton = v.findViewById(R.id.confirm_button);
            confirmButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					if (null != buttonListener) {
						buttonListener.onClick(v);
					}
					DialogHelper.dismissDialog(activity, OneButtonDialog.this);
				}
            	
            });
            
            setContentView(v);
        }
    }

    /**
     * Implementation for the two-button dialog.
     */
    public static class TwoButtonDialog extends Dialog{
        /**
         * The negative button reports BUTTON_NEGATIVE and the positive one BUTTON_POSITIVE, each
         * followed by a posted dismiss. Labels are set as given, even when empty.
         */
        public TwoButtonDialog(final Activity activity, final String title,
                               final String message, final String positiveLabel, final String negativeLabel,
                               final DialogInterface.OnClickListener listener, final boolean cancelable) {
            super(activity, R.style.CustomAlertDialog);
            setCanceledOnTouchOutside(cancelable);
            setCancelable(cancelable);

            LayoutInflater inflater = LayoutInflater.from(activity);
            // getLayoutId is called from this constructor, before a subclass's field initializers
            // run. An override must return a constant, and its layout must hold title, message,
            // cancel_button and confirm_button.
            View v = inflater.inflate(getLayoutId(), null);

            TextView titleView = (TextView) v.findViewById(R.id.title);
            try {
                titleView.setText(title);
            } catch (Exception e) {
                titleView.setVisibility(View.GONE);
            }


            TextView messageView = (TextView) v.findViewById(R.id.message);

            try {
                messageView.setText(message);
                messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
            }
            catch (Exception e){
                messageView.setVisibility(View.GONE);
            }

            Button cancelButton = (Button) v.findViewById(R.id.cancel_button);
            cancelButton.setText(negativeLabel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(TwoButtonDialog.this, DialogInterface.BUTTON_NEGATIVE);
                    }
                    DialogHelper.dismissDialog(activity, TwoButtonDialog.this);
                }
            });

            Button confirmButton = (Button) v.findViewById(R.id.confirm_button);
            confirmButton.setText(positiveLabel);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(TwoButtonDialog.this, DialogInterface.BUTTON_POSITIVE);
                    }
                    DialogHelper.dismissDialog(activity, TwoButtonDialog.this);
                }
            });
            setContentView(v);
        }

        protected int getLayoutId(){
            return R.layout.customized_two_button_dialog;
        }
    }

    /**
     * Implementation for the three-option dialog
     */
    public static class ThreeOptionDialog extends Dialog {
        /**
         * Cannot be cancelled. The three listeners are attached as they are and nothing here
         * dismisses, so they must close the dialog themselves.
         */
        public ThreeOptionDialog(final Activity activity, final int title, final int message,
                                 final int cancelOptionStrResId, final int finishOptionStrResId,
                                 final int resumeOptionStrResId,
                                 final View.OnClickListener cancelOnClickListener,
                                 final View.OnClickListener finishOnClickListener,
                                 final View.OnClickListener resumeOnClickListener) {
            super(activity, R.style.CustomAlertDialog);
            setCanceledOnTouchOutside(false);
            setCancelable(false);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.customized_three_option_dialog, null);

            TextView titleView = v.findViewById(R.id.title);
            // setText with resource id 0 throws Resources.NotFoundException, and the catch hides
            // the view. This is how a zero title is ignored.
            try {
                titleView.setText(title);
            } catch (Exception e) {
                titleView.setVisibility(View.GONE);
            }

            TextView messageView = v.findViewById(R.id.message);
            LinearLayout messageLayout = v.findViewById(R.id.message_layout);

            // -99 hides the whole message area. A zero message id throws inside setText and hides
            // only the message text.
            try {
                // -99 hides the message area
                if(message == -99){
                    messageLayout.setVisibility(View.GONE);
                }else{
                    messageLayout.setVisibility(View.VISIBLE);
                    messageView.setText(message);
                    messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
                }

            }
            catch (Exception e){
                messageView.setVisibility(View.GONE);
            }

            TextView option1View = v.findViewById(R.id.option_1);
            // A zero option id throws in setText, so that option is hidden and its listener is
            // never attached.
            try {
                option1View.setText(cancelOptionStrResId);
                option1View.setOnClickListener(cancelOnClickListener);
            }
            catch (Exception e){
                option1View.setVisibility(View.GONE);
            }

            TextView option2View = v.findViewById(R.id.option_2);
            try {
                option2View.setText(finishOptionStrResId);
                option2View.setOnClickListener(finishOnClickListener);
            }
            catch (Exception e){
                option2View.setVisibility(View.GONE);
            }

            TextView option3View = v.findViewById(R.id.option_3);
            try {
                option3View.setText(resumeOptionStrResId);
                option3View.setOnClickListener(resumeOnClickListener);
            }
            catch (Exception e){
                option3View.setVisibility(View.GONE);
            }
            setContentView(v);
        }

        /**
         * Cannot be cancelled. The options report BUTTON_POSITIVE, BUTTON_NEUTRAL and
         * BUTTON_NEGATIVE in order, and each click posts a dismiss after the listener. The option
         * ids have no catch here, so all three must resolve.
         */
        public ThreeOptionDialog(final Activity activity, final int title,
                                 final int message, final int firstOption,
                                 final int secondOption, final int thirdOption,
                                 final DialogInterface.OnClickListener listener) {
            super(activity, R.style.CustomAlertDialog);
            setCanceledOnTouchOutside(false);
            setCancelable(false);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.customized_three_option_dialog, null);

            // As in the other constructor, a zero title or message id is hidden through the
            // NotFoundException catch.
            TextView titleView = v.findViewById(R.id.title);
            try {
                titleView.setText(title);
            } catch (Exception e) {
                titleView.setVisibility(View.GONE);
            }

            TextView messageView = v.findViewById(R.id.message);

            try {
                messageView.setText(message);
                messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
            }
            catch (Exception e){
                messageView.setVisibility(View.GONE);
            }

            TextView option1View = v.findViewById(R.id.option_1);
            option1View.setText(firstOption);
            option1View.setOnClickListener(clicked -> onOptionOneClicked(listener, activity, clicked)
            );

            TextView option2View = v.findViewById(R.id.option_2);
            option2View.setText(secondOption);
            option2View.setOnClickListener(clicked -> onOptionTwoClicked(listener, activity, clicked));

            TextView option3View = v.findViewById(R.id.option_3);
            option3View.setText(thirdOption);
            option3View.setOnClickListener(clicked -> onOptionThreeClicked(listener, activity, clicked));

            setContentView(v);

        }

        private void onOptionOneClicked( DialogInterface.OnClickListener listener,
                                         Activity activity, View v ) {
            if (listener != null) {
                listener.onClick(this, DialogInterface.BUTTON_POSITIVE);
            }
            DialogHelper.dismissDialog(activity, this);
        }

        private void onOptionTwoClicked(DialogInterface.OnClickListener listener,Activity activity, View v ) {
            if (listener != null) {
                listener.onClick(this, DialogInterface.BUTTON_NEUTRAL);
            }
            DialogHelper.dismissDialog(activity, this);

        }

        private void onOptionThreeClicked(DialogInterface.OnClickListener listener,
                                          Activity activity, View v) {
            if (listener != null) {
                listener.onClick(this, DialogInterface.BUTTON_NEGATIVE);
            }
            DialogHelper.dismissDialog(activity, this);
        }
    }

    /**
     * Implementation for the loading dialog with a message.
     */
    public static class LoadingDialog extends Dialog{
        private final TextView messageView;

        /**
         * Cannot be cancelled, so the caller must dismiss it. An empty message leaves the message
         * view visible but blank.
         */
        public LoadingDialog(final Activity activity, String message) {
            super(activity, R.style.CustomAlertDialog);
            setCanceledOnTouchOutside(false);
            setCancelable(false);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.customized_loading_dialog, null);

            messageView = v.findViewById(R.id.message);

            try {
                messageView.setText(message);
            }
            catch (Exception e){
                messageView.setVisibility(View.GONE);
            }
            setContentView(v);
        }

        /**
         * Both setMessage methods touch the view directly, so call them on the UI thread.
         */
        public void setMessage(final int resId) {
            messageView.setText(resId);
        }

        public void setMessage(final String message) {
            messageView.setText(message);
        }
    }

    /**
     * Implementation for the loading dialog with a progress bar only.
     */
    public static class LoadingProgressBarDialog extends Dialog{
        /**
         * Cannot be cancelled and has no buttons; it only closes through a dismiss call.
         */
        public LoadingProgressBarDialog(final Activity activity) {
            super(activity, R.style.CustomAlertDialog);
            setCanceledOnTouchOutside(false);
            setCancelable(false);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.customized_loading_progressbar_dialog, null);
            setContentView(v);
        }
    }

    /**
     * Implementation of the dialog listing favorite categories.
     */
    public static class FavoriteCategoryDialog extends Dialog{
        /** Category list */
        private static ListView categoryListView;

        /**
         * categoryListView is static, so each new dialog replaces it. getListView and
         * highlightItem always act on the most recently constructed dialog.
         */
        public FavoriteCategoryDialog(Activity activity, final ArrayAdapter<String> adapter,
                                      final AdapterView.OnItemClickListener itemClicklistener){
            super(activity, R.style.FavoriteCategoryDialog);

            // Touching outside cancels this dialog. Back-key cancelling is left at the Dialog
            // default.
            setCanceledOnTouchOutside(true);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.favorite_category_list_dialog, null);

            categoryListView = v.findViewById(R.id.category_listview);
            categoryListView.setAdapter(adapter);

            categoryListView.setOnItemClickListener(itemClicklistener);
            setContentView(v);
        }


        /**
         * Make the category list available
         */
        public static ListView getListView(){
            return categoryListView;
        }

        /**
         * Highlight the item in the category list to show it's currently selected
         */
        public static void highlightItem(final Activity activity, final int position){
            // getChildAt counts only the rows currently attached, with the first visible row at 0.
            // Once the list is scrolled, this index differs from the adapter position. A null row
            // past the end is skipped.
            TextView itemView = (TextView) categoryListView.getChildAt(position);
            if (itemView != null) {
                itemView.setBackground(ContextCompat.getDrawable(activity,
                        R.drawable.customized_dialog_bg));
            }

        }
    }

    /**
     * Dialog with a text input and clean, cancel and save buttons.
     */
    public static class EditTextDialog extends Dialog {

        /**
         * Save reports the text with BUTTON_POSITIVE and then dismisses. Cancel reports a null
         * input with BUTTON_NEGATIVE. hint is a string resource id.
         */
        public EditTextDialog(final Activity activity,
                              final String title, final String text, int hint,
                              final int posLabel, final TextInputCallback textInputCallback, final boolean autoDismiss){
            super(activity, R.style.CustomAlertDialog);

            setCanceledOnTouchOutside(autoDismiss);
            setCancelable(autoDismiss);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.customized_edittext_dialog, null);

            TextView titleView = v.findViewById(R.id.title);
            try {
                titleView.setText(title);
            } catch (Exception e) {
                titleView.setVisibility(View.GONE);
            }

            final EditText inputField = v.findViewById(R.id.input);
            final Button cleanButton = v.findViewById(R.id.clean_button);

            inputField.setHint(hint);

            // A null or empty default leaves the field empty and the clean button at its layout
            // visibility. Otherwise the cursor is placed after the default text.
            if (text != null && !text.isEmpty()) {
                inputField.setText(text);
                inputField.setSelection(text.length());

                cleanButton.setVisibility(View.VISIBLE);
            }

            inputField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The clean button follows the content. It also hides itself after its own
                    // click, since setText("") comes back through this watcher.
                    if(s.length() > 0){
                        cleanButton.setVisibility(View.VISIBLE);
                    }
                    else{
                        cleanButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s){

                }
            });

            cleanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(inputField != null){
                        inputField.setText("");
                    }
                }
            });

            Button cancelButton = v.findViewById(R.id.cancel_button);

            cancelButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v){
                    if (null != textInputCallback) {
                        textInputCallback.onResult(EditTextDialog.this, DialogInterface.BUTTON_NEGATIVE, null);
                    }
                    DialogHelper.dismissDialog(activity, EditTextDialog.this);
                }
            });


            Button saveButton = v.findViewById(R.id.save_button);

            saveButton.setText(posLabel);

            saveButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v){
                    if (null != textInputCallback) {
                        String inputStr = "";
                        if (inputField != null){
                            inputStr = inputField.getText().toString();
                        }

                        // Empty input keeps the dialog open and does not call the callback.
                        if(inputStr.isEmpty()){
                            return;
                        }

                        textInputCallback.onResult(EditTextDialog.this, DialogInterface.BUTTON_POSITIVE, inputStr);

                        DialogHelper.dismissDialog(activity, EditTextDialog.this);
                    }
                }

            });

            //Pressing virtual keyboard's button in edittext
            inputField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // If the event is a key-down event on the "enter" button
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER &&
                            event.getAction() == KeyEvent.ACTION_DOWN) {
                        //Hide virtual keyboard
                        InputMethodManager imm = (InputMethodManager) v.getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Enter only hides the keyboard; it does not save. Returning false lets
                        // the key still reach the EditText's own handling.
                        if(imm != null){
                            imm.hideSoftInputFromWindow(inputField.getWindowToken(),0);
                        }
                    }
                    return false;
                }
            });

            setContentView(v);
        }
    }


    /**
     * Cannot be cancelled and has only the confirm button. The callback always gets
     * BUTTON_POSITIVE with the checkbox state, then the dismiss is posted.
     */
    public static class CheckBoxDialog extends Dialog{
        public CheckBoxDialog(Activity activity, final int title, final int message, final int positiveLabel,
                              final CheckBoxCallback checkBoxCallback){
            super(activity, R.style.CustomAlertDialog);

            setCanceledOnTouchOutside(false);
            setCancelable(false);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.customized_checkbox_dialog, null);

            TextView titleView = v.findViewById(R.id.title);
            // setText with resource id 0 throws Resources.NotFoundException, so a zero title hides
            // the title view. The same catch hides the message for a zero message id, before the
            // link check runs.
            try {
                titleView.setText(title);
            } catch (Exception e) {
                titleView.setVisibility(View.GONE);
            }

            TextView messageView = v.findViewById(R.id.message);

            try {
                messageView.setText(message);
                messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
                //Support hyperlink in message.
                if(ResourceHelper.getInstance().getString(message).contains("http")){
                    // A message containing "http" gets auto-linking, and the link movement method
                    // replaces the scrolling one set above so links can be tapped.
                    messageView.setAutoLinkMask(Linkify.ALL);
                    messageView.setMovementMethod(LinkMovementMethod.getInstance());
                }

            }
            catch (Exception e){
                messageView.setVisibility(View.GONE);
            }

            final CheckBox checkBox = v.findViewById(R.id.checkBox);

            Button cancelButton = v.findViewById(R.id.cancel_button);
            // The cancel button is hidden, and the divider goes with it so the confirm button
            // stands alone.
            cancelButton.setVisibility(View.GONE);
            if (cancelButton.getVisibility() == View.GONE){
                v.findViewById(R.id.split_line).setVisibility(View.GONE);
            }
            Button confirmButton = v.findViewById(R.id.confirm_button);
            confirmButton.setText(positiveLabel);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBoxCallback != null) {
                        checkBoxCallback.onCheckResult(CheckBoxDialog.this, DialogInterface.BUTTON_POSITIVE, checkBox.isChecked());
                    }
                    DialogHelper.dismissDialog(activity, CheckBoxDialog.this);
                }
            });
            setContentView(v);
        }

    }

    /**
     * Callback for CheckBoxDialog. which is always BUTTON_POSITIVE, because only the confirm
     * button reports.
     */
    public interface  CheckBoxCallback{
        /**
         * Called when the input is done.
         * @param dialogInterface the dialog being closed
         * @param which which button was clicked
         * @param isChecked if checkBox is checked or not
         */
        void onCheckResult(DialogInterface dialogInterface, int which, boolean isChecked);
    }


    /**
     * This is the dialog with a group of radio buttons.
     */
    public static class RadioOptionDialog extends Dialog{
        /**
         * Cannot be cancelled, so the confirm button is the only way to close it.
         */
        public RadioOptionDialog(final Activity activity, final int title,
                                 final int message, final ArrayList<RadioButton> radioButtons,
                                 final RadioSelectionListener radioSelectionListener) {
            super(activity, R.style.CustomAlertDialog);

            setCanceledOnTouchOutside(false);
            setCancelable(false);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.customized_radio_option_dialog, null);

            TextView titleView = v.findViewById(R.id.title);
            try {
                titleView.setText(title);
            } catch (Exception e) {
                titleView.setVisibility(View.GONE);
            }


            TextView messageView = v.findViewById(R.id.message);

            try {
                messageView.setText(message);
                messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
            }
            catch (Exception e){
                messageView.setVisibility(View.GONE);
            }

            final RadioGroup radioGroup = v.findViewById(R.id.radio_group);
            // Each given button is added to the group. A RadioButton that already has a parent
            // makes addView throw IllegalStateException, so the same list cannot be shown in a
            // second dialog while the first still holds it. A null list shows no options.
            if (radioButtons != null){
                for (RadioButton radioButton: radioButtons){
                    radioGroup.addView(radioButton);
                }
            }

            Button confirmButton = v.findViewById(R.id.confirm_button);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (radioSelectionListener != null) {
                        // getCheckedRadioButtonId gives -1 when nothing is checked, so the
                        // listener may receive -1. The buttons need distinct ids for the group to
                        // tell them apart.
                        radioSelectionListener.onRadioSelected(radioGroup.getCheckedRadioButtonId());
                    }
                    DialogHelper.dismissDialog(activity, RadioOptionDialog.this);
                }
            });
            setContentView(v);
        }

    }

    /**
     * This is the dialog with progress bar.
     */
    public static class ProgressDialog2 extends Dialog{
        /**
         * ProgressHandler uses Handler's no-argument constructor, so it is bound to the looper of
         * the thread that builds the dialog. Build this dialog on the UI thread.
         */
        private final Handler handler;

        private final int maxProgress = 100;

        private final Activity activity;

        private final TextView titleView;

        private final ProgressBar progressBar;


        /** widget to show the current progress number */
        private final TextView progressNumberView;

        /** widget to show the percentage completed. */
        private final TextView progressPercentView;

        private final String progressFormat;

        /** Formatter for the progress percentage. */
        private final NumberFormat percentFormat;


        public ProgressDialog2(Activity activity, String title, final OnClickListener cancelButtonListener) {
            super(activity, R.style.CustomAlertDialog);

            this.activity = activity;
            setCanceledOnTouchOutside(false);
            setCancelable(false);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.customized_progress_dialog, null);

            titleView = v.findViewById(R.id.title);
            try {
                titleView.setText(title);
            } catch (Exception e) {
                titleView.setVisibility(View.GONE);
            }

            LinearLayout buttonLayout = v.findViewById(R.id.button_layout);
            // The button row stays hidden unless a listener is given. The cancel button only
            // forwards BUTTON_NEGATIVE and does not dismiss, so the listener or caller has to
            // close the dialog.
            buttonLayout.setVisibility(View.GONE);

            if(cancelButtonListener != null)
            {
                Button cancelButton = v.findViewById(R.id.cancel_button);
                cancelButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        cancelButtonListener.onClick(ProgressDialog2.this, DialogInterface.BUTTON_NEGATIVE);
                    }
                });
                buttonLayout.setVisibility(View.VISIBLE);
            }


            progressBar = v.findViewById(R.id.progress);
            // The maximum is fixed at 100, so setProgress effectively takes a percentage.
            progressBar.setMax(maxProgress);

            progressNumberView = v.findViewById(R.id.progress_number);
            progressPercentView = v.findViewById(R.id.progress_percent);

            progressFormat = "%1d/%2d";
            percentFormat = NumberFormat.getPercentInstance();
            percentFormat.setMaximumFractionDigits(0);
            handler = new ProgressHandler(ProgressDialog2.this);

            setContentView(v);
        }

        /**
         * Handler class used for ProgressDialog
         */
        private static class ProgressHandler extends Handler{

            /**
             * A weak reference keeps a queued refresh message from holding on to the dialog and
             * its activity. If the dialog has been collected, the message is ignored.
             */
            private final WeakReference<ProgressDialog2> dialogRef;

            public ProgressHandler(final ProgressDialog2 dialog) {
                this.dialogRef = new WeakReference<ProgressDialog2>(dialog);
            }

            @Override
            public void handleMessage(final Message msg){
                super.handleMessage(msg);

                ProgressDialog2 dialog = dialogRef.get();

                if(dialog == null){
                    return;
                }

                // The values are read back from the bar rather than carried in the message. That
                // way one refresh shows the latest progress, however many setProgress calls were
                // merged before it ran.
                final int progress
                        = dialog.progressBar.getProgress();
                final int max
                        = dialog.progressBar.getMax();
                if(dialog.progressFormat != null)
                {
                    String format = dialog.progressFormat;
                    // "%1d" and "%2d" are minimum field widths, not argument positions. Progress
                    // 37 with max 100 gives "37/100".
                    String text = String.format(format, progress, max);
                    dialog.progressNumberView.setText(text);
                }
                else
                {
                    dialog.progressNumberView.setText("");
                }
                if(dialog.percentFormat != null)
                {
                    // 37 of 100 gives 0.37, shown as "37%" in bold with no decimals. The exact
                    // format follows the default locale.
                    final double percent = (double) progress / (double) max;
                    final SpannableString tmp =
                            new SpannableString(dialog.percentFormat.format(percent));
                    tmp.setSpan(new StyleSpan(Typeface.BOLD), 0, tmp.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    dialog.progressPercentView.setText(tmp);
                }
                else
                {
                    dialog.progressPercentView.setText("");
                }
            }
        }

        /**
         * Get activity associated with the dialog.
         * @return the activity
         */
        public Activity getActivity(){
            return activity;
        }

        /**
         * Posts a refresh of the progress texts unless one is already pending.
         */
        private void notifyProgressChanged()
        {
            // hasMessages(0) merges bursts. While a refresh is pending, further setProgress calls
            // only move the bar, and the pending refresh picks up the newest value.
            if(handler != null)
            {
                if (!handler.hasMessages(0))
                {
                    handler.sendEmptyMessage(0);
                }
            }
        }

        /**
         * Get the maximum progress.
         * @return the maximum progress
         */
        public int getMaxProgress(){
            // Falls back to the constant 100 if the bar is absent.
            if(progressBar != null)
            {
                return progressBar.getMax();
            }
            return maxProgress;
        }

        /**
         * Set the current progress.
         * @param progress the progress value
         */
        public void setProgress(final int progress){
            // The bar clamps the value to 0..max, so 150 is shown as 100/100 and 100%.
            if(progressBar != null)
            {
                progressBar.setProgress(progress);
                notifyProgressChanged();
            }

        }

        /**
         * Set the title, use resource ID.
         * @param resId the resource ID for the title
         */
        @Override
        public void setTitle(int resId){
            // Both setTitle overrides write into the layout's own title view rather than the
            // window title.
            if(titleView != null)
            {
                titleView.setText(resId);
            }
        }

        /**
         * Set the title using String.
         * @param title the title
         */
        @Override
        public void setTitle(CharSequence title){
            if(titleView != null)
            {
                titleView.setText(title);
            }
        }

    }

    /**
     * Implementation for the number input dialog.
     */
    public static class NumberInputDialog extends Dialog{

        /** hint text */
        String hintText;

        /** title text */
        String titleText = "";

        /** decimal format, not used */
        DecimalFormat mDecimalFormat = new DecimalFormat("##.00");

        /** the input value */
        Float fVal = 0.0f;

        /** the maximum scaled value*/
        private final int MAX_SCALED_VALUE = 99990;
        /** the scale for the different measurement units **/
        private final int UNIT_SCALE = 1000;
        /** the maximum value **/
        private final int MAX_VALUE = 9999;
        /** the minimum value **/
        private final int MIN_VALUE = 100;

        /**
         * Constructor
         * @param activity         context
         * @param vehicleType      vehicle profile type
         * @param unitSystem      current figure unit system
         * @param title            prompt text
         * @param currValue        current value
         * @param positiveBtnTextId what is displayed on the positive button
         * @param callback         callback interface
         * @param cancelable       if user can click outside the dialog
         */
        public NumberInputDialog(final Activity activity, final int vehicleType,
                                 final int unitSystem, final String title, final String currValue,
                                 int positiveBtnTextId, final TextInputCallback callback,
                                 final boolean cancelable) {
            super(activity, R.style.CustomAlertDialog);
            setCanceledOnTouchOutside(cancelable);
            setCancelable(cancelable);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.customized_truck_edit_number_dialog, null);

            View titleLayout = v.findViewById(R.id.title_layout);

            TextView titleView = v.findViewById(R.id.title);
            TextInputLayout textInputLayout = v.findViewById(R.id.text_input_layout);
            TextInputEditText textInputEditText = v.findViewById(R.id.text_input_edit_text);

            String rangeText = getRangeString(vehicleType, unitSystem) + "  ";

            try {
                titleView.setText(buildTitle(activity, title, vehicleType, unitSystem));
            } catch (Exception e) {
                titleView.setVisibility(View.GONE);
            }

            // Unit 4 labels the field with R.string.t and every other unit with R.string.m. The
            // text watcher sets the same label again once text is entered, because the empty-field
            // branch swaps the hint for the range text.
            if (4 == unitSystem){
                textInputLayout.setHint(ResourceHelper.getInstance().getString(R.string.t));
            } else{
                textInputLayout.setHint(ResourceHelper.getInstance().getString(R.string.m));
            }

            if (textInputEditText != null) {
                textInputEditText.setText(currValue);
            }

            Button cancelButton = v.findViewById(R.id.num_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v){
                    if (null != callback) {
                        callback.onResult(NumberInputDialog.this, DialogInterface.BUTTON_NEGATIVE, null);
                    }
                    DialogHelper.dismissDialog(activity, NumberInputDialog.this);
                }
            });

            Button saveButton = v.findViewById(R.id.num_save_button);
            saveButton.setText(positiveBtnTextId);
            saveButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v){

                    if (null != callback) {
                        // An empty field or a lone "." turns the title area red and keeps the
                        // dialog open without calling the callback.
                        if ((textInputEditText.getText().length() > 0)
                                && !textInputEditText.getText().toString().equals(".")) {
                            String sInputTxtVal;
                            // The text is trimmed before validation. A value below 10 with two
                            // characters, such as "5.", becomes "5". Three or four characters,
                            // like "0.5" or "9.99", are kept. A value of 10 or more with over five
                            // characters keeps five, so "12.345" becomes "12.34".
                            if ((textInputEditText.getText().toString().length() > 1)
                                    && Float.parseFloat(textInputEditText.getText().toString()) < 10) {
                                if (textInputEditText.getText().toString().length() == 2) {
                                    sInputTxtVal = textInputEditText.getText().toString().substring(0, 1);
                                } else if (textInputEditText.getText().toString().length() == 3) {
                                    sInputTxtVal = textInputEditText.getText().toString().substring(0, 3);
                                } else if (textInputEditText.getText().toString().length() == 4) {
                                    sInputTxtVal = textInputEditText.getText().toString().substring(0, 4);
                                } else {
                                    sInputTxtVal = "";
                                }
                            } else if (textInputEditText.getText().toString().length() > 5) {
                                sInputTxtVal = textInputEditText.getText().toString().substring(0, 5);
                            } else {
                                sInputTxtVal = textInputEditText.getText().toString();
                            }
                            Log.i("1218", "Save: textInputEditText[" + textInputEditText.getText().toString() + "], After substring => sInputTxtVal[" + sInputTxtVal + "]");

                            // Unit system 0 skips the range check, and the trimmed text goes to
                            // the callback as it is.
                            if ( unitSystem != 0 &&
                                    !isValidInput(vehicleType, unitSystem, sInputTxtVal)){
                                titleLayout.setBackgroundColor(activity.getResources().getColor(R.color.traffic_route_bar_level_4_red, null));
                                return;
                            }

                            // The callback runs first and the dismiss is only posted, so the
                            // dialog is still showing while the callback reads it.
                            callback.onResult(NumberInputDialog.this, DialogInterface.BUTTON_POSITIVE, sInputTxtVal);
                            DialogHelper.dismissDialog(activity, NumberInputDialog.this);
                        } else {
                            //Should show red frame when input in wrong format.
                            titleLayout.setBackgroundColor(activity.getResources().
                                    getColor(R.color.traffic_route_bar_level_4_red, null));
                        }
                    }
                }

            });

            textInputLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {

                }
            });

            textInputEditText.addTextChangedListener(new TextWatcher(){
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Log.i("1218", "onTextChanged(" + s.toString() + "), length[" + s.toString().length() + "]");

                    // The lone-dot test runs before any Float.parseFloat, which rejects ".". The
                    // user must type "0.25" rather than ".25".
                    int borderFrameColor = activity.getResources().getColor(R.color.light_grey,null);
                    String sInputTxtVal= s.toString();

                    //Prevent user to input as ".25", user must input "0.25".
                    if (sInputTxtVal.equals(".")){
                        titleLayout.setBackgroundColor(activity.getResources().
                                getColor(R.color.traffic_route_bar_level_4_red, null));
                        return;
                    }

                    // A leading dot replaces the whole text with ".". That setText calls this
                    // watcher again, and the lone-dot test above then keeps the title red. So
                    // ".25" becomes ".".
                    if (sInputTxtVal.startsWith(".")){
                        titleLayout.setBackgroundColor(activity.getResources().
                                getColor(R.color.traffic_route_bar_level_4_red, null));
                        textInputEditText.setText(".");
                        textInputEditText.setSelection(textInputEditText.length());
                        return;
                    }

                    // Each setText in this block calls the watcher again with the cut text, so the
                    // checks rerun on the shorter value. Below 10, at most four characters stay
                    // ("9.999" becomes "9.99"). From 100 on, only two characters stay ("123"
                    // becomes "12"). In between, at most five stay ("10.555" becomes "10.55").
                    if(s.length() > 0){
                        // Values below 10 keep at most 4 characters, values from 100 are cut to 2, others keep at most 5
                        if(Float.parseFloat(textInputEditText.getText().toString()) < 10){
                            if(s.length() > 4){
                                sInputTxtVal = s.toString().substring(0,4);
                                textInputEditText.setText(s.toString().substring(0,4));
                                textInputEditText.setSelection(4);
                            }
                        }
                        else if(Float.parseFloat(textInputEditText.getText().toString()) >= 100){
                            sInputTxtVal = s.toString().substring(0,2);
                            textInputEditText.setText(s.toString().substring(0,2));
                            textInputEditText.setSelection(2);
                        }
                        else {
                            if (s.length() > 5) {
                                sInputTxtVal = s.toString().substring(0, 5);
                                textInputEditText.setText(s.toString().substring(0, 5));
                                textInputEditText.setSelection(5);
                            }
                        }

                        // sInputTxtVal holds the cut value, so validation sees what remains in the
                        // field rather than what was typed.
                        boolean isValid = isValidInput(vehicleType, unitSystem, sInputTxtVal);

                        Log.i("1218", "[" + sInputTxtVal + "] isValid[" + isValid + "]");

                        if (isValid){
                            borderFrameColor = activity.getResources().getColor(
                                    R.color.customized_dialog_text_frame_focused, null);
                            titleLayout.setBackgroundColor(borderFrameColor);
                        } else{
                            titleLayout.setBackgroundColor(activity.getResources().
                                    getColor(R.color.traffic_route_bar_level_4_red, null));

                        }
                        // Once there is text, the hint becomes the unit label in black. With the
                        // field empty, the branch below shows the range instead.
                        ColorStateList colorStateList = ColorStateList.valueOf(
                                activity.getResources().getColor(R.color.black,null));
                        textInputLayout.setHintTextColor(colorStateList);
                        if (4 == unitSystem){
                            textInputLayout.setHint(ResourceHelper.getInstance().getString(R.string.t));
                        } else {
                            textInputLayout.setHint(ResourceHelper.getInstance().getString(R.string.m));
                        }
                    }else {
                        // borderFrameColor still holds light_grey here, because only the non-empty
                        // branch assigns it again.
                        ColorStateList colorStateList = ColorStateList.valueOf(borderFrameColor);
                        textInputLayout.setHintTextColor(colorStateList);
                        textInputLayout.setHint(getRangeString(vehicleType,unitSystem));
                    }
                }

                @Override
                public void afterTextChanged(Editable s){

                }
            });

            setContentView(v);

            // the dialog width and height
            Window window = getWindow();
            // The dialog fills the screen width in portrait and the screen height in landscape,
            // and it is centred either way.
            if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }else{
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            window.setGravity(Gravity.CENTER);
        }

        /**
         * Get the hint text.
         *
         * @param       unitSystem the current unit system
         * @return      the hint text
         */
        private String getHintText(final int unitSystem){
            String hintText;

            if (4 == unitSystem){
                hintText = ResourceHelper.getInstance().getString(R.string.t);
            } else{
                hintText = ResourceHelper.getInstance().getString(R.string.m);
            }
            return hintText;
        }

        /**
         * Build the title text string
         * @param activity  current activity
         *                  to get string from xml
         * @param title     current title to display
         * @param profileType   current profile
         * @param iUnitType     current unit (1: metric, 4: ton)
         * @return  new title string
         */
        private String buildTitle(final Activity activity, final String title, final int profileType,
                                  final int iUnitType) {
            // The result is also stored in the titleText field. A profile not listed, or a unit
            // other than 1 or 4, leaves the title unchanged. Only unit 1 counts as metric here.
            titleText = title;
            boolean bIsMetric = 1 == iUnitType?
                                                        true : false;
            switch(profileType){
                case 1:  // 3.5t-5.0t
                case 4:
                    if (4 == iUnitType) {
                        String sUnit = activity.getResources().getString(R.string.t);
                        titleText = title + "(3.50~5.00"+ sUnit + ")";
                    }
                    break;
                    
                case 2: //5t-12t
                    if(bIsMetric){
                        String sUnit = activity.getResources().getString(R.string.m);
                        titleText = title + "(6.00~12.00"+ sUnit + ")";
                    }
                    else {
                        if (4 == iUnitType) {
                            String sUnit = activity.getResources().getString(R.string.t);
                            titleText = title + "(5.00~12.00"+ sUnit + ")";
                        }
                    }
                    break;

                case 3: //12t-
                    if(bIsMetric){
                        String sUnit = activity.getResources().getString(R.string.m);
                        titleText = title + "(≤12.00"+ sUnit + ")";
                    }
                    else {
                        if (4 == iUnitType) {
                            String sUnit = activity.getResources().getString(R.string.t);
                            titleText = title + "(≥12.00"+ sUnit + ")";
                        }
                    }
                    break;

                case 5:
                    if(bIsMetric){
                        String sUnit = activity.getResources().getString(R.string.m);
                        titleText = title + "(≤18.00"+ sUnit + ")";
                    }
                    else {
                        if (4 == iUnitType) {
                            String sUnit = activity.getResources().getString(R.string.t);
                            titleText = title + "(12.00~35.00"+ sUnit + ")";
                        }
                    }
                    break;

                case 6:
                    if(bIsMetric){
                        String sUnit = activity.getResources().getString(R.string.m);
                        titleText = title + "(≤20.00"+ sUnit + ")";
                    }
                    else {
                        if (4 == iUnitType) {
                            String sUnit = activity.getResources().getString(R.string.t);
                            titleText = title + "(12.00~42.00"+ sUnit + ")";
                        }
                    }
                    break;

                case 7:
                    if (bIsMetric){
                        titleText = title + "";
                    }
                    else {
                        if (4 == iUnitType) {
                            String sUnit = activity.getResources().getString(R.string.t);
                            titleText = title + "(≥5.00"+ sUnit + ")";
                        }
                    }
                    break;

                case 8:
                    if (4 == iUnitType) {
                        String sUnit = activity.getResources().getString(R.string.t);
                        titleText = title + "(≥4.50"+ sUnit + ")";
                    }
                    break;

                case 9:
                    if (4 == iUnitType) {
                        String sUnit = activity.getResources().getString(R.string.t);
                        titleText = title + "(3.50~4.50"+ sUnit + ")";
                    }
                    break;

                case 10:
                    if (4 == iUnitType) {
                        String sUnit = activity.getResources().getString(R.string.t);
                        titleText = title + "(≤3.50"+ sUnit + ")";
                    }
                    break;

                case 11:
                    if (4 == iUnitType) {
                        titleText = title;
                    }
                    break;

                case 15:
                    if (4 == iUnitType) {
                        String sUnit = activity.getResources().getString(R.string.t);
                        titleText = title + "(≤35.00"+ sUnit + ")";
                    }
                    break;

                default:
                    break;
            }
            return titleText;
        }

        /**
         * Check if the input is valid.
         * @param vehicleProfileType   the vehicle profile type
         * @param iUnit    the unit (1: metric, 4: ton)
         * @param inputVal the input value
         * @return true or false for valid/invalid
         */
        private boolean isValidInput(final int vehicleProfileType, final int iUnit, String inputVal) {
            // Starts false, so any profile type without a case below, or one that falls to the
            // default branch, is always rejected.
            boolean bIsValid = false;

            boolean bIsMetric = 1 == iUnit ?
                                                true : false;
            boolean bIsGBUnit = 4 == iUnit ?
                                                true : false;

            // Only the first five characters are parsed, so "12.345" is checked as "12.34". This
            // is the same cut the text watcher applies while typing.
            if(inputVal.length() >5){
                inputVal = inputVal.substring(0,5);
            }

            // Unit 4 is scaled by UNIT_SCALE (1000) and every other unit by 100, so all the ranges
            // below compare whole numbers. For example, "3.5" in unit 4 becomes 3500 and "6" in
            // unit 1 becomes 600. On the ×100 scale, MIN_VALUE (100) and MAX_VALUE (9999) mean
            // 1.00 to 99.99. On the ×1000 scale, MAX_SCALED_VALUE (99990) means 99.99. These match
            // the upper ends of the hint texts from getRangeString.
            if (bIsGBUnit) {
                fVal = Float.parseFloat(inputVal) * UNIT_SCALE;
            } else {
                fVal = Float.parseFloat(inputVal) * 100;
            }

            // Each profile's bounds here must stay in step with its title suffix in buildTitle and
            // its hint in getRangeString. For example, profile 2 in unit 4 accepts 5000 to 12000,
            // which is shown as 5.00 to 12.00 in both places.
            switch (vehicleProfileType) {
                // Profiles 1 and 4 carry the same bounds: 3.50 to 5.00 in unit 4, and the general
                // 1.00 to 99.99 otherwise.
                case 1:  // 3.5t-5.0t
                    if (bIsGBUnit){
                        if ((fVal <= 5000)
                                && (fVal >= 3500)) {
                            bIsValid = true;
                        }
                    } else{
                        if ((fVal <= MAX_VALUE) && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }

                    }
                    break;
                case 4: // 3.5t-5.0t
                    if (bIsGBUnit){
                        if ((fVal <= 5000)
                                && (fVal >= 3500)) {
                            bIsValid = true;
                        }
                    } else{
                        if ((fVal <= MAX_VALUE) && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    break;
                case 2: //5t-12t
                    if (bIsMetric){
                        if ((fVal <= 1200)
                                && (fVal >= 600)) {
                            bIsValid = true;
                        }
                    }
                    else if(bIsGBUnit) {
                        if ((fVal <= 12000)
                                && (fVal >= 5000)) {
                            bIsValid = true;
                        }
                    } else {
                        if ((fVal <= MAX_VALUE) && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    break;

                case 3:
                    if (bIsMetric){
                        if ((fVal <= 1200)
                                && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    else if(bIsGBUnit) {
                        // Profile 3 in unit 4 only has a lower bound of its own. Its upper bound
                        // is MAX_SCALED_VALUE, so "12" (12000) through "99.99" (99990) pass.
                        if ((fVal >= 12000) &&
                                (fVal <= MAX_SCALED_VALUE )) {
                            bIsValid = true;
                        }
                    } else {
                        if ((fVal <= MAX_VALUE) && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    break;

                case 5:
                    if (bIsMetric){
                        if ((fVal <= 1800)
                                && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    else if(bIsGBUnit) {
                        if ((fVal >= 12000)&&
                                (fVal <= 35000)) {
                            bIsValid = true;
                        }
                    }
                    else {
                        if ((fVal <= MAX_VALUE) && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    break;

                case 6:
                    if (bIsMetric){
                        if ((fVal <= 2000)
                                && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    else if(bIsGBUnit) {
                        if ((fVal >= 12000) &&
                                (fVal <= 42000)) {
                            bIsValid = true;
                        }
                    }
                    else {
                        if ((fVal <= MAX_VALUE) && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    break;

                case 7:
                    if (bIsGBUnit){
                        if ((fVal >= 5000) &&
                                (fVal <= MAX_SCALED_VALUE )) {
                            bIsValid = true;
                        }
                    } else {
                        if ((fVal <= MAX_VALUE) && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    break;

                case 8:
                    if (bIsGBUnit){
                        if ((fVal >= 4500) &&
                                (fVal <= MAX_SCALED_VALUE )) {
                            bIsValid = true;
                        }
                    } else {
                        if ((fVal <= MAX_VALUE) && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    break;

                case 9:
                    if (bIsGBUnit){
                        if ((fVal <= 4500)
                                && (fVal >= 3500)) {
                            bIsValid = true;
                        }
                    } else {
                        if ((fVal <= MAX_VALUE) && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    break;

                case 10:
                    // Profile 10 in unit 4 accepts 1000 to 3500, so "1" and "3.5" pass and "3.51"
                    // (3510) fails.
                    if (bIsGBUnit){
                        if ((fVal <= 3500)
                                && (fVal >= 1000)) {
                            bIsValid = true;
                        }
                    } else {
                        if ((fVal <= MAX_VALUE) && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    break;
                case 11:
                    if (bIsGBUnit){
                        // Profile 11 in unit 4 accepts 1.00 to 99.99. buildTitle adds no range to
                        // its title, and getRangeString falls back to the same general
                        // "1.00-99.99".
                        if ((fVal <= MAX_SCALED_VALUE)
                                && (fVal >= 1000)) {
                            bIsValid = true;
                        }
                    } else {
                        if ((fVal <= MAX_VALUE) && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    break;
                case 15:
                    if (bIsGBUnit){
                        if ((fVal >= 1000)
                                && (fVal <= 35000)) {
                            bIsValid = true;
                        }
                    } else {
                        if ((fVal <= MAX_VALUE) && (fVal >= MIN_VALUE)) {
                            bIsValid = true;
                        }
                    }
                    break;
                default:
                    break;
            }

            return bIsValid;
        }


        /**
         * Get the range text string
         * @param vehicleType   current profile
         * @param unitVal       current unit (1: metric, 4: ton)
         * @return  the range text string
         */
        private String getRangeString(final int vehicleType, final int unitVal) {
            // Starts from "1.00-99.99", the general range. It is kept for any profile or unit
            // without its own entry, and shown as the hint while the field is empty.
            boolean bIsGBUnit = (unitVal == 4)? true:false;
            boolean bIsMetric = (unitVal == 1)? true:false;

            String hintStr = "1.00-99.99";

            switch(vehicleType){

                case 1:  // 3.5t-5.0t
                case 4: // 3.5t-5.0t
                    if (bIsGBUnit){
                        hintStr = "3.50-5.00";
                    }
                    break;

                case 2: //5t-12t
                    if (bIsMetric){
                        hintStr = "6.00-12.00";
                    }
                    else if(bIsGBUnit) {
                        hintStr = "5.00-12.00";
                    }
                    break;

                case 3:
                    if (bIsMetric){
                        hintStr = "1.00-12.00";
                    }
                    else if(bIsGBUnit) {
                        hintStr = "12.00-99.99";
                    }
                    break;

                case 5:
                    if (bIsMetric){
                        hintStr = "1.00-18.00";
                    }
                    else if(bIsGBUnit) {
                        hintStr = "12.00-35.00";
                    }

                    break;

                case 6:
                    if (bIsMetric){
                        hintStr = "1.00-20.00";
                    }
                    else if(bIsGBUnit) {
                        hintStr = "12.00-42.00";
                    }
                    break;

                case 7:
                    if(bIsGBUnit) {
                        hintStr = "5.00-99.99";
                    }
                    break;

                case 8:
                    if(bIsGBUnit) {
                        hintStr = "4.50-99.99";
                    }
                    break;

                case 9:
                    if(bIsGBUnit) {
                        hintStr = "3.50-4.50";
                    }
                    break;
                case 10:
                    if (bIsGBUnit){
                        hintStr = "1.00-3.50";
                    }
                    break;
                case 15:
                    if (bIsGBUnit){
                        hintStr = "1.00-35.00";
                    }
                    break;
                default:
                    break;

            }


            return hintStr;
        }
    }

    /**
     * Dialog for integer input of trailer or axle counts.
     */
    public static class IntegerInputDialog extends Dialog {
        /**
         * iNumType 0 accepts trailer counts from 0 to 10, and 1 accepts axle counts from 2 to 29.
         * Any other type gets a blank title and hint, and every value fails.
         */
        public IntegerInputDialog(final Activity activity, final int iNumType,
                                  final String sCurrVal, final TextInputCallback callback, final boolean canCancel) {
            super(activity, R.style.CustomAlertDialog);
            setCanceledOnTouchOutside(canCancel);
            setCancelable(canCancel);

            LayoutInflater inflater = LayoutInflater.from(activity);
            View v = inflater.inflate(R.layout.customized_truck_int_number_dialog, null);

            View titleLayout = v.findViewById(R.id.title_layout);

            TextView titleView = v.findViewById(R.id.title);
            TextInputLayout textInputLayout = v.findViewById(R.id.text_input_layout);
            TextInputEditText textInputEditText = v.findViewById(R.id.text_input_edit_text);

            titleView.setText(getTitleText(iNumType));
            textInputLayout.setHint(getRangeHint(iNumType));
            textInputEditText.setText(sCurrVal);

            //Cancel button
            Button cancelButton = v.findViewById(R.id.num_cancel_button);
            cancelButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v){
                    if (null != callback) {
                        callback.onResult(IntegerInputDialog.this, DialogInterface.BUTTON_NEGATIVE, null);
                    }
                    DialogHelper.dismissDialog(activity, IntegerInputDialog.this);
                }
            });

            //Save button
            Button saveButton = v.findViewById(R.id.num_save_button);
            saveButton.setText(ResourceHelper.getInstance().getString(R.string.save));
            saveButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v){

                    if (null != callback) {
                        // The dot test comes before isValidInput because Integer.parseInt rejects
                        // text such as "1.5". Empty or dotted text turns the title red and leaves
                        // the dialog open.
                        if ((textInputEditText.getText().length() > 0)
                                && !textInputEditText.getText().toString().contains(".")
                                ) {
                            if (!isValidInput(iNumType, textInputEditText.getText().toString())){
                                titleLayout.setBackgroundColor(activity.getResources().
                                        getColor(R.color.traffic_route_bar_level_4_red, null));
                                return;
                            }

                            String sInputTxtVal = textInputEditText.getText().toString();
                            callback.onResult(IntegerInputDialog.this, DialogInterface.BUTTON_POSITIVE, sInputTxtVal);
                            DialogHelper.dismissDialog(activity, IntegerInputDialog.this);
                        } else {
                            //Should show red frame when input in wrong format.
                            titleLayout.setBackgroundColor(activity.getResources().
                                    getColor(R.color.traffic_route_bar_level_4_red, null));
                            return;
                        }
                    }
                }

            });

            textInputEditText.addTextChangedListener(new TextWatcher(){
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after){

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The dot check runs first for the same reason: parseInt would fail on "1." or
                    // ".".
                    String sInputTxtVal= s.toString();

                    //Input as '.', '1.xx'
                    if(sInputTxtVal.contains(".")){
                        //input dot symbol
                        titleLayout.setBackgroundColor(activity.getResources().
                                getColor(R.color.traffic_route_bar_level_4_red, null));
                        return;
                    }

                    // Empty or blank text skips validation and falls through to the focused frame
                    // color, so clearing the field removes the red mark.
                    if ( !sInputTxtVal.isEmpty() && !sInputTxtVal.isBlank() ){
                        //validate input value is within range
                        if ( !isValidInput(iNumType, sInputTxtVal) ) {
                            titleLayout.setBackgroundColor(activity.getResources().
                                    getColor(R.color.traffic_route_bar_level_4_red, null));
                            return;
                        }
                    }

                    int borderFrameColor = activity.getResources().getColor(
                            R.color.customized_dialog_text_frame_focused, null);
                    titleLayout.setBackgroundColor(borderFrameColor);
                }

                @Override
                public void afterTextChanged(Editable s){

                }
            });

            setContentView(v);

            // the dialog width and height
            Window window = getWindow();
            if(getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }else{
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            window.setGravity(Gravity.CENTER);
        }


        /**
         * Get the hint text of the dialog
         * @param iNumType   number type
         *                   0: trailer number input,
         *                   1: axle number input
         * @return  the hint string
         */
        private String getRangeHint(final int iNumType){
            // These texts must match the bounds in isValidInput. Unknown types get an empty hint.
            String result = "";

            if ( iNumType == 0 ){
                result = "0-10";
            } else if (1 == iNumType){
                result = "2-29";
            }

            return result;
        }

        /**
         * Returns the trailer or axle title string, or an empty string for any other type.
         */
        private String getTitleText(int iNumType) {
            String result = "";
            if( iNumType == 0 ){
                //num of trailer
                result = ResourceHelper.getInstance().getString(R.string.number_of_trailer);
            } else if (1 == iNumType){
                result = ResourceHelper.getInstance().getString(R.string.number_of_axle);
            }
            return result;
        }

        /**
         * Check if string input is ok.
         * @param iNumType  truck number type
         *                  0: trailer number input,
         *                  1: axle number input
         * @param inputVal user input string
         * @return  true for values are ok, false for values are wrong or an unknown type
         */
        private boolean isValidInput(final int iNumType, final String inputVal) {
            // Starts true, and each branch can only clear it, so an unknown type always ends
            // false. Bounds are inclusive: 0 and 10 trailers pass and 11 fails; 1 axle fails and 2
            // passes.
            boolean bIsValid = true;

            if( iNumType == 0 ){
                //num of trailer
                if ( Integer.parseInt(inputVal) < 0 || Integer.parseInt(inputVal) > 10 ){
                    bIsValid = false;
                }
            } else if (1 == iNumType){
                //num of axle
                if ( Integer.parseInt(inputVal) < 2 || Integer.parseInt(inputVal) > 29 ){
                    bIsValid = false;
                }
            } else {
                bIsValid = false;
            }

            Log.d("326", "isValid("+ iNumType + " , " + inputVal+ ")"
                    + " => " + bIsValid);

            return bIsValid;
        }
    }

    // endregion
}
