/*
 * Shows a full-screen dialog with a close button above a read-only, scrollable text box that is
 * prefilled with the given text. The constructor only stores the text and listener. onCreate
 * builds all views in code, so editText stays null until the dialog is first created. Pressing
 * close passes the box's current text to the listener, if there is one, and then dismisses the
 * dialog.
 */
package com.dorritec.polnav.mobile.comm;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

public class InputDialog extends Dialog
{
    private String text = null;
    private EditText editText = null;
    private ResultListener listener = null;
    
    public interface ResultListener
    {
        void onResult(String text);
    }
    
    public InputDialog(@NonNull final Context context, final int theme, final String text, final ResultListener listener) {
        super(context, theme);
        this.text = text;
        this.listener = listener;
    }
    
    /**
     * Multiplies by the display density and truncates toward zero, e.g. 16 dp at density 2.75
     * gives 44 px.
     */
    private int dpToPx(final Context context, final int dp) {
        return (int)(dp * context.getResources().getDisplayMetrics().density);
    }
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE. It must be requested before setContentView, which
        // is why it comes first here.
        this.requestWindowFeature(1);
        final Window window = this.getWindow();
        if (window != null) {
            // -1 is MATCH_PARENT for both width and height, so the dialog fills the screen.
            window.setLayout(-1, -1);
        }
        final Context context = this.getContext();
        final int padding = this.dpToPx(context, 16);
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(padding, padding, padding, padding);
        mainLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
        final LinearLayout buttonLayout = new LinearLayout(context);
        // The button row spans the full width (-1, MATCH_PARENT) and is only as tall as its
        // content (-2, WRAP_CONTENT).
        final LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(-1, -2);
        buttonLayout.setLayoutParams(buttonLayoutParams);
        // 8388613 is Gravity.END, which pushes the close button to the trailing edge.
        buttonLayout.setGravity(8388613);
        final ImageButton closeButton = new ImageButton(context);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
        closeButton.setContentDescription("\u95dc\u9589");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The listener is optional; without one, closing only dismisses the dialog.
                if (InputDialog.this.listener != null) {
                    InputDialog.this.listener.onResult(InputDialog.this.editText.getText().toString());
                }
                InputDialog.this.dismiss();
            }
        });
        buttonLayout.addView(closeButton);
        mainLayout.addView(buttonLayout);
        this.editText = new EditText(context);
        // A height of 0 with weight 1 makes the text box take all the vertical space left below
        // the button row.
        final LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        editTextParams.topMargin = this.dpToPx(context, 16);
        this.editText.setLayoutParams(editTextParams);
        // 8388659 is Gravity.TOP | Gravity.START, so text begins in the top-leading corner.
        this.editText.setGravity(8388659);
        this.editText.setHint("");
        // 655361 combines TYPE_CLASS_TEXT, TYPE_TEXT_FLAG_MULTI_LINE and
        // TYPE_TEXT_FLAG_NO_SUGGESTIONS.
        this.editText.setInputType(655361);
        this.editText.setVerticalScrollBarEnabled(true);
        this.editText.setBackgroundResource(android.R.drawable.editbox_background);
        final int editPadding = this.dpToPx(context, 8);
        this.editText.setPadding(editPadding, editPadding, editPadding, editPadding);
        // read-only: the text can be scrolled and selected but not edited
        this.editText.setKeyListener(null);
        mainLayout.addView(this.editText);
        // A null text leaves the box empty.
        if (this.text != null) {
            this.editText.setText(this.text);
        }
        this.setContentView(mainLayout);
    }
}
