/*
 * Shows an indeterminate progress dialog that the user cannot cancel, and resolves its message
 * resources through the stored Context.
 */
package com.dorritec.polnav.mobile.comm;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressWaitDialog extends ProgressDialog {
    private final Context context;

    public ProgressWaitDialog(Context pContext) {
        super(pContext);
        context = pContext;
        setCancelable(false);
        setIndeterminate(true);
    }

    public void setMessageFromResource(int pMessageResourceId) {
        setMessage(context.getString(pMessageResourceId));
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void show() {
        // A dialog already on screen is dismissed and then shown again, instead of being left as
        // it was.
        if (isShowing())
            dismiss();
        super.show();
    }
}
