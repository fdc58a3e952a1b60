/*
 * Shows toasts one at a time: each show cancels the previous toast and keeps the new one in a
 * field. The inner ToastBuilder makes two kinds. MODE_ACTIVITY gives a full-screen styled toast
 * filled with the last destination label and ETC cost from ItineraryManager. MODE_TEXT gives a
 * platform text toast with enlarged text. Every public show method ends in show2.
 */
package com.dorritec.polnav.mobile.manager;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.Constraints;

import com.dorritec.polnav.mobile.R;

public class ToastManager {

    private static ToastManager instance;
    /**
     * The last toast shown. show2 cancels it first, so a new message replaces the old one instead
     * of queueing behind it.
     */
    private Toast toast;

    public static final int MODE_ACTIVITY = 0;
    public static final int MODE_TEXT = 1;

    private ToastManager() {

    }

    public static ToastManager getInstance() {
        if (instance == null) {
            instance = new ToastManager();
        }
        return instance;
    }

    /**
     * The Activity constructor leaves the message empty and the duration short. The Context
     * constructor always sets MODE_TEXT and leaves activity null, so MODE_ACTIVITY comes only from
     * the first constructor.
     */
    private class ToastBuilder {
        private Activity activity;
        private int mode = MODE_ACTIVITY;
        private Context context;
        private String message;
        private int duration = Toast.LENGTH_SHORT;
        private int extraWidth = 0;

        public ToastBuilder(Activity activity, int mode) {
            this.activity = activity;
            this.mode = mode;
            this.context = activity;
            this.message = "";
        }

        public ToastBuilder(Context context, String message, int duration) {
            this.mode = MODE_TEXT;
            this.context = context;
            this.message = message;
            this.duration = duration;
        }

        /**
         * Builds only the view: the styled layout in MODE_ACTIVITY, otherwise the inflated
         * normal_toast_layout with the message.
         */
        public View createView() {
            View view = null;
            if (mode == MODE_ACTIVITY) {
                Toast toast = createStyledToast(activity);
                view = toast.getView();
                extraWidth = 100;
            } else {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.normal_toast_layout, null);
                TextView tv = (TextView) view.findViewById(R.id.normal_toast_textview);
                tv.setText(message);
            }
            return view;
        }

        /**
         * In MODE_TEXT the first child of the toast's view is resized to 18dip; the null check
         * skips this when the toast has no view.
         */
        public Toast createToast() {
            Toast toast = null;
            if (mode == MODE_ACTIVITY) {
                toast = createStyledToast(activity);
            } else {
                toast = Toast.makeText(context, message, duration);
                ViewGroup viewGroup = (ViewGroup) toast.getView();
                if (viewGroup != null) {
                    TextView tv = (TextView) viewGroup.getChildAt(0);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                }
            }
            return toast;
        }
    }

    /**
     * The layout fills its parent and the toast uses Gravity.FILL, so it covers the screen for
     * LENGTH_LONG. An error reading the destination label is printed and leaves that text unset.
     * The cost is cast to int, which truncates, so 35.9 shows as "35".
     */
    private Toast createStyledToast(Activity activity) {
        View layout = activity.getLayoutInflater().inflate(
                R.layout.etag_info_toast, null);
        layout.setLayoutParams(new Constraints.LayoutParams(
                Constraints.LayoutParams.MATCH_PARENT,
                Constraints.LayoutParams.MATCH_PARENT));
        TextView etagDestTextView = (TextView) layout
                .findViewById(R.id.etag_info_context_name);
        try {
            etagDestTextView.setText(ItineraryManager.getInstance().getLastDestinationLabel());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        TextView etagMoneyTextView = (TextView) layout
                .findViewById(R.id.etag_info_money);
        etagMoneyTextView.setText(String.valueOf((int) ItineraryManager.getInstance().getEtcCost()));

        Toast toast = new Toast(activity
                .getApplicationContext());

        toast.setGravity(Gravity.FILL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);

        return toast;
    }

    private void show2(Context context, ToastBuilder builder){
        if (toast != null) {
            toast.cancel();
        }
        toast = builder.createToast();
        toast.show();
    }

    /**
     * Passing MODE_TEXT here gives a text toast with an empty message.
     */
    public void showCustomToast(Activity activity, int mode){
        show2(activity, new ToastBuilder(activity, mode));
    }

    public void showResToast(Activity activity, int resId) {
        showResToastWithDuration(activity, resId, Toast.LENGTH_SHORT);
    }

    /**
     * Resolves the string resource on the given context, then follows the same path as
     * showTextToast.
     */
    public void showResToastWithDuration(Context context, int resId, int duration) {
        String message = context.getString(resId);
        showTextToast(context, message, duration);
    }

    public void showTextToast(Context context, String msg, int duration) {
        show2(context, new ToastBuilder(context, msg, duration));
    }

}
