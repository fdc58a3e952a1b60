/*
 * Wraps a search-bar EditText in a FrameLayout and adds a clear button that is shown only while
 * the field holds text, plus an optional voice button row. A hardware Enter key-down and the IME
 * Done action both lead to the same OnKeyDoneListener callback. A clear-button click empties the
 * field first and then notifies every listener added through setClickListenerToCleanButton, in the
 * order they were added. Several View listener setters are overridden to forward to the inner
 * EditText, so callers attach click, focus and touch handling to the text field rather than to the
 * container. initViews assigns every child-view field, so it has to run before any other method.
 */
package com.dorritec.polnav.mobile.views;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class CleanEditText extends FrameLayout {

    private EditText editText;
    private LinearLayout voiceButtonLayout = null;
    /**
     * List.add does not deduplicate, so a listener added twice fires twice per clear, and remove
     * drops only its first occurrence.
     */
    private final List<View.OnClickListener> clickListeners = new ArrayList<>();
    private Button cleanButton, voiceButton;
    private OnKeyDoneListener onKeyDoneListener = null;
    /**
     * Only ACTION_DOWN matches, so one Enter press (down, then up) calls onKeyDone once. Returning
     * the listener's result lets it consume the key. With no listener set, false is returned and
     * the EditText handles Enter as usual.
     */
    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (onKeyDoneListener != null)
                    return onKeyDoneListener.onKeyDone();
            }
            return false;
        }
    };

    /**
     * Covers keyboards that report completion as IME_ACTION_DONE instead of an Enter key event.
     * The return value follows the same rule as the key listener.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (onKeyDoneListener != null)
                    return onKeyDoneListener.onKeyDone();
            }
            return false;
        }
    };

    /**
     * Runs on every edit, including the setText("") done by the clear button, which hides the
     * button again. GONE means the hidden button takes up no layout space.
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0) {
                cleanButton.setVisibility(View.VISIBLE);
            } else {
                cleanButton.setVisibility(View.GONE);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public CleanEditText(Context context) {
        super(context);
        initViews();
    }

    public CleanEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        // Passing this as root attaches the layout's children directly to this FrameLayout, so the
        // findViewById calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.search_bar, this);
        cleanButton = findViewById(R.id.search_bar_clean_button);
        voiceButton = findViewById(R.id.search_bar_voice_button);
        editText = findViewById(R.id.search_bar_edit_text);
        voiceButtonLayout = findViewById(R.id.search_bar_voice_button_layout);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This setText("") fires textWatcher, which hides the clean button before the
                // registered listeners run.
                editText.setText("");
                notifyClickListeners(v);
            }
        });
        editText.addTextChangedListener(textWatcher);
        editText.setHint(R.string.hint_default);
        // Long press is off by default. The setLongClickable override lets callers turn it back on
        // for the EditText.
        editText.setLongClickable(false);
        editText.setOnEditorActionListener(editorActionListener);
        editText.setOnKeyListener(enterKeyListener);
    }

    private void notifyClickListeners(View view) {
        for (View.OnClickListener listener : clickListeners) {
            listener.onClick(view);
        }
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        editText.addTextChangedListener(textWatcher);
    }

    public void appendText(String text) {
        editText.append(text);
    }

    public void showVoiceButtonLayout() {
        voiceButtonLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Gives the same result as getInputText.
     */
    public String getEditTextInputValue() {
        return editText.getText().toString();
    }

    public Editable getEditable() {
        return editText.getText();
    }

    public EditText getEditText() {
        return this.editText;
    }

    public String getInputText() {
        return editText.getText().toString();
    }

    public int getSelectionStart() {
        return editText.getSelectionStart();
    }

    public void enableImeFocus(Activity activity) {
        // The flag is used as its own mask, so only FLAG_ALT_FOCUSABLE_IM changes. disableImeFocus
        // clears it again.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public void hideKeyboard() {
        // getSystemService may return null, so the call is guarded and does nothing in that case.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public void clearClickListeners() {
        clickListeners.clear();
    }

    public void removeClickListener(View.OnClickListener onClickListener) {
        clickListeners.remove(onClickListener);
    }

    public void removeTextWatcher(TextWatcher textWatcher) {
        editText.removeTextChangedListener(textWatcher);
    }

    public void hideSearchIcon() {
        findViewById(R.id.search_bar_icon).setVisibility(View.GONE);
    }

    public void disableImeFocus(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // On P and later the field takes focus first, so the show request targets a focused
            // view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                editText.requestFocus();
            }
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void setClickListenerToCleanButton(View.OnClickListener onClickListener) {
        clickListeners.add(onClickListener);
    }

    public void setEditTextHint(int resourceId) {
        editText.setHint(resourceId);
    }

    public void setEditTextInputValue(String value) {
        editText.setText(value);
    }

    public void setEditTextSelection(int end) {
        // setSelection throws when end is outside the text. For example, setEditTextSelection(10)
        // on a 4-character text prints the stack trace and leaves the selection as it was.
        try {
            editText.setSelection(end);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setLongClickable(boolean longClickable) {
        editText.setLongClickable(longClickable);
    }

    @Override
    public void setOnClickListener(final View.OnClickListener onClickListener) {
        // The listener is set on the inner EditText, so it receives that EditText as its view, and
        // taps that land only on the container do not reach it.
        editText.setOnClickListener(onClickListener);
    }

    public void setOnClickListenerToVoiceBtn(View.OnClickListener onClickListener) {
        voiceButton.setOnClickListener(onClickListener);
    }

    @Override
    public void setOnFocusChangeListener(final View.OnFocusChangeListener onFocusChangeListener) {
        editText.setOnFocusChangeListener(onFocusChangeListener);
    }

    @Override
    public void setOnTouchListener(final View.OnTouchListener onTouchListener) {
        editText.setOnTouchListener(onTouchListener);
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setTextHint(String text) {
        editText.setHint(text);
    }

    public void setTextHint(int resId) {
        editText.setHint(resId);
    }

    public void setOnKeyDoneListener(OnKeyDoneListener onKeyDoneListener) {
        // Holds a single listener: a new call replaces the previous one, and null turns the done
        // callback off.
        this.onKeyDoneListener = onKeyDoneListener;
    }

    public interface OnKeyDoneListener {
        boolean onKeyDone();
    }
}
