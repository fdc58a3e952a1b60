/*
 * Drives an on-screen keyboard for an activity. It builds a rotating list of keyboard layouts,
 * sends key events from the keyboard view to abstract hooks that subclasses implement, and watches
 * a bound edit text to redraw the keyboard and the candidate bar. For the handwriting layout it
 * shows a popup whose gesture overlay records strokes into a shared array, which is copied into a
 * native buffer for the app's recognizer. Construction loads the optional input engines by
 * reflection, then init fills keyboardOrder and attach shows its first entry, so the order must be
 * nonempty before anything reads index 0. The current layout id and mode, and the shift, symbols
 * and special-alphabet flags, are shared state that showKeyboard, the toggles and onTimeout all
 * read or change.
 */
package com.dorritec.polnav.mobile.keyboards;

import android.app.Activity;
import android.content.Context;
import android.gesture.GestureOverlayView;
import android.graphics.Point;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.core.content.ContextCompat;

import com.googlecode.javacpp.ShortPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.keyboards.freeinputs.FreeInput;
import com.dorritec.polnav.mobile.keyboards.inputs.PolnavInput;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.views.CleanEditText;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the timeout listener so that the countdown started by restartTimer calls back
 * onTimeout, which redraws the current layout.
 */
public abstract class InputMethod implements CountdownTimer.TimeoutListener {

    private static final String TAG = "InputMethod";
    /**
     * Capacity of the native stroke and result buffers and of strokeArray; the gesture callbacks
     * stop writing just before this limit.
     */
    public static final int BUFFER_SIZE = 512;

    public static final int KEY_BACKSPACE = 8;
    public static final int KEY_SHIFT = Keyboard.KEYCODE_SHIFT;
    public static final int KEY_ENTER = 10;
    public static final int KEY_SPACE = ' ';

    public static final int KEY_MODE = -100;
    public static final int KEY_SYMBOLS = -101;
    public static final int KEY_DONE = -4;
    public static final int KEY_SPECIAL = -104;
    public static final int KEY_ACTION = 293;
    public static final int KEY_NONE = 0;
    public static final String POLNAV_INPUT_METHOD_CLASS = PolnavInputMethod.class.getName();
    public static final String FREE_INPUT_METHOD_CLASS = FreeInputMethod.class.getName();
    /**
     * Static, so it is shared by every instance. loadKeyboardOrder sets it from the db finder
     * unless the keyboard is number-only, and at 0xB containsText becomes case-sensitive and
     * toUpperCaseKey leaves codes unchanged.
     */
    protected static int languageCode = 0;
    /**
     * Maps key codes to actions. Shift, mode, special, space, symbols, enter and done keys are
     * handled here; any other non-zero code goes to the subclass through onCharKey.
     */
    private final KeyboardView.OnKeyboardActionListener keyListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            switch (primaryCode) {
                case KEY_SHIFT:
                    toggleShiftMode();
                    break;
                case KEY_BACKSPACE:
                    // Backspace first goes to onCharKey like a character, and onBackspace runs
                    // only for keyboards that are not number-only, so number-only keyboards handle
                    // deletion in onCharKey alone.
                    hasPendingInput = true;
                    onCharKey(KEY_BACKSPACE, keyCodes);
                    if (!inputVariable.numberOnly) {
                        onBackspace();
                    }
                    break;
                case KEY_MODE:
                    nextKeyboard();
                    break;
                case KEY_SPECIAL:
                    toggleSpecialAlphabet();
                    break;
                case KEY_SPACE:
                    onSpaceKey();
                    break;
                case KEY_SYMBOLS:
                    toggleSymbols();
                    break;
                case KEY_ENTER:
                    // Candidates are hidden before the listener hears about enter, so the bar is
                    // already gone when the listener runs.
                    hideCandidates();
                    if (kbActionListener != null) kbActionListener.onEnter();
                    break;
                case KEY_DONE:
                    if (kbActionListener != null) {
                        kbActionListener.onDone();
                    }
                    break;
                default:
                    // Code 0 and keys whose first alternate code is shift are ignored. Every other
                    // key marks input as pending before the subclass sees it.
                    if (primaryCode != 0 && keyCodes[0] != Keyboard.KEYCODE_SHIFT) {
                        hasPendingInput = true;
                        onCharKey(primaryCode, keyCodes);
                    }
                    break;
            }
        }

        @Override
        public void onPress(int primaryCode) {
            switch (primaryCode) {
                case KEY_SHIFT:
                case KEY_SPECIAL:
                case KEY_BACKSPACE:
                case KEY_MODE:
                case KEY_SPACE:
                case KEY_SYMBOLS:
                case KEY_ENTER:
                case KEY_DONE:
                case KEY_NONE:
                    break; // This case equal to no deal.
                default:
                    // The number keyboard gets no preview. On other layouts the first key whose
                    // primary code matches shows its character at that key's position.
                    if (keyboardId != R.xml.kb_number) {
                        List<Keyboard.Key> keys = currentKeyboard.getKeys();
                        for (int i = 0; i < keys.size(); i++) {
                            Keyboard.Key key = keys.get(i);
                            if (key.codes[0] == primaryCode) {
                                keyboardView.showPreview(String.valueOf((char) primaryCode), key.x, key.y);
                                break;
                            }
                        }
                    }
                    break;
            }
        }

        @Override
        public void onRelease(int primaryCode) {
            // Runs for every key, including keys that showed no preview.
            keyboardView.dismissPreview();
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeUp() {
        }

        @Override
        public void onText(CharSequence text) {
        }
    };
    /**
     * Registered only for keyboards that are not number-only (see bindEditText).
     */
    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each edit notifies the subclass, resets candidate paging to the first page and
            // redraws the current layout with storeInfo false, so the saved layout stays the same.
            onTextEdited();
            hasPendingInput = true;
            candidatePage = 0;
            showKeyboard(keyboardId, keyboardMode, false);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The candidate bar is made visible only when candidateState is VISIBLE, the bar has
            // content and candidates are not hidden. Every other combination sets it to GONE.
            if (candidateView == null) {
                return;
            }

            if (candidateState == View.VISIBLE) {
                if (candidateView.getContentSize() > 0) {
                    if (!candidatesHidden) {
                        candidateView.setVisibility(View.VISIBLE);
                    } else {
                        candidateView.setVisibility(View.GONE);
                    }
                } else {
                    candidateView.setVisibility(View.GONE);
                }
            } else {
                candidateView.setVisibility(View.GONE);
            }
        }
    };
    /**
     * A touch on the edit text shows the candidates again unless they are hidden. The value from
     * consumeTouch, true by default, then marks the touch as consumed.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!candidatesHidden) {
                setCandidateState(View.VISIBLE);
                return consumeTouch();
            }
            return false;
        }
    };
    /**
     * JavaCPP native buffers passed to the recognizer. strokeArray is the Java-side array that is
     * copied into strokeBuffer before each recognition call.
     */
    private final ShortPointer strokeBuffer = new ShortPointer(BUFFER_SIZE);
    private final WCharPointer resultBuffer = new WCharPointer(BUFFER_SIZE);
    private final short[] strokeArray = new short[BUFFER_SIZE];
    protected final InputVariable inputVariable;
    protected final PolstarKeyboardView keyboardView;
    protected final CandidateViewContainer candidateView;
    /**
     * Layout resource ids in cycling order. Index 0 is the current base layout, which the toggles
     * and onTimeout return to, and nextKeyboard rotates the list.
     */
    protected final List<Integer> keyboardOrder = new ArrayList<Integer>();
    protected final PolnavAndroidApplication appServices;
    protected Activity context;
    protected boolean hasPendingInput = false;
    protected int candidatePage = 0;
    /**
     * Starts true, so the first layout opens in shift mode.
     */
    protected boolean uppercase = true;
    protected boolean specialAlphabetOn = false;
    protected boolean symbolsOn = false;
    /**
     * Recorded only when showKeyboard is called with storeInfo true.
     */
    protected int savedKeyboardId;
    protected int savedKeyboardMode;
    protected int keyboardId;
    protected int keyboardMode;
    protected PopupWindow popupWindow;
    protected LinearLayout gestureLayout;
    protected InputVariable.KBActionListener kbActionListener;
    protected PolnavInput polnavInput;
    protected FreeInput freeInput;
    protected CleanEditText editText;
    protected String composedText = "";
    public boolean handwritingMode = false;
    protected PolstarKeyboard currentKeyboard;
    /**
     * Holds a View visibility constant that subclasses set through setCandidateState. The initial
     * 0 is the value of View.VISIBLE.
     */
    protected int candidateState = 0;
    protected boolean candidatesHidden = false;
    protected GestureOverlayView gestureOverlay;
    /**
     * Replaced by a new timer on each restartTimer call.
     */
    CountdownTimer delayTimer = null;

    /**
     * Uses the views passed in. Engines are loaded before init because loadKeyboardOrder checks
     * freeInput when the language code is 0xB.
     */
    public InputMethod(Activity context, InputVariable variable, PolstarKeyboardView keyboardView, CandidateViewContainer candidateViewContainer) {
        AppLogger.debug2(TAG, "context[ " + context + " ] this:" + this);
        AppLogger.debug2(TAG, "InputVariable[ " + variable.polnavInputClass + " ] ");
        AppLogger.debug2(TAG, "InputVariable[ " + variable.freeInputClass + " ] ");
        AppLogger.debug2(TAG, "InputVariable[ " + variable.numberOnly + " ] ");
        AppLogger.debug2(TAG, "keyboardView: " + keyboardView);
        AppLogger.debug2(TAG, "candidateViewContainer: " + candidateViewContainer);
        this.context = context;
        this.inputVariable = variable;
        this.keyboardView = keyboardView;
        this.candidateView = candidateViewContainer;
        // The application context must be a MobileApplication, or this cast throws.
        this.appServices = ((MobileApplication) context
                .getApplicationContext()).getPolnavApplication();

        loadInputMethods(context, variable.polnavInputClass, variable.freeInputClass);
        init();
    }

    /**
     * Concatenates the decimal values with no separator, for example {97, 98} gives "9798".
     */
    public static String join(int[] arr) {
        StringBuilder ss = new StringBuilder("");
        for (int i : arr) {
            ss.append(String.valueOf(i));
        }
        return ss.toString();
    }

    /**
     * Looks the keyboard and candidate views up by id in the activity, so the activity's content
     * view must already contain them; otherwise both fields are null.
     */
    public InputMethod(Activity context, InputVariable variable) {
        AppLogger.debug2(TAG, "context[ " + context + " ] this:" + this);
        AppLogger.debug2(TAG, "InputVariable[ " + variable.polnavInputClass + " ] ");
        AppLogger.debug2(TAG, "InputVariable[ " + variable.freeInputClass + " ] ");
        AppLogger.debug2(TAG, "InputVariable[ " + variable.numberOnly + " ] ");

        this.context = context;
        this.inputVariable = variable;

        keyboardView = (PolstarKeyboardView) context
                .findViewById(R.id.polstar_keyboard_view);

        candidateView = (CandidateViewContainer) context.findViewById(R.id.cdvContainer);
        AppLogger.debug2(TAG, "keyboardView: " + keyboardView);
        AppLogger.debug2(TAG, "candidateViewContainer: " + candidateView);
        this.appServices = ((MobileApplication) context
                .getApplicationContext()).getPolnavApplication();
        loadInputMethods(context, variable.polnavInputClass, variable.freeInputClass);
        init();
    }

    /**
     * Sizes the popup to the whole display and then swaps in the inflated gesture layout as its
     * content. If no WindowManager is returned, popupWindow stays null.
     */
    private void setupPopupWindow() {
        Activity activity = context;
        WindowManager ws = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        if (ws == null) {
            return;
        }
        Display display = ws.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);
        int width = size.x;
        int height = size.y;

        // The keyboard view passed here is replaced by the setContentView call just below.
        popupWindow = new PopupWindow(keyboardView, width, height);
        gestureLayout = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.gusture_view, null);
        popupWindow.setContentView(gestureLayout);
        gestureOverlay = (GestureOverlayView) gestureLayout.findViewById(R.id.gestures);
        gestureOverlay.addOnGestureListener(new GestureListener());
        // Runs one recognition pass with the current stroke array right after the overlay is wired
        // up.
        recognizeHandwriting();
        popupWindow.setBackgroundDrawable(null);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setClippingEnabled(false);
    }

    // Instantiates the configured input engines by class name
    private void loadInputMethods(Activity activity, String polnavInputClass, String freeInputClass) {
        try {
            if (polnavInputClass != null && !polnavInputClass.isEmpty()) {
                polnavInput = (PolnavInput) Class.forName(polnavInputClass)
                        .getConstructor(Context.class)
                        .newInstance(activity.getApplicationContext());
            }
            if (freeInputClass != null && !freeInputClass.isEmpty()) {
                freeInput = (FreeInput) Class.forName(freeInputClass)
                        .getConstructor(Context.class)
                        .newInstance(activity.getApplicationContext());
            }
        } catch (SecurityException | NoSuchMethodException | InstantiationException
                | IllegalAccessException | ClassNotFoundException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search. At language code 0xB the match is exact, otherwise case is ignored: for
     * ["Abc"], the key "abc" matches unless the code is 0xB.
     */
    public static boolean containsText(ArrayList<String> arr, String key) {
        if (languageCode == 0xB) {
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i).equals(key)) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < arr.size(); i++) {
                if (arr.get(i).equalsIgnoreCase(key)) {
                    return true;
                }
            }
        }
        return false;
    }


    public abstract void onCandidateSelected(int index);

    public abstract void onBackspace();

    public abstract void applyKeyboard(PolstarKeyboard keyboard);

    public abstract void onCommit(String s);

    public abstract void setCandidateState(int candidateState);

    public abstract void onCharKey(int primaryCode, int[] keyCodes);

    public abstract void onTextEdited();

    public abstract void onSpaceKey();

    /**
     * Leaving symbols returns to the special alphabet if it is on, otherwise to the base layout.
     * The mode follows uppercase, and storeInfo is false, so the saved layout stays the same.
     */
    public void toggleSymbols() {
        int id;
        if (symbolsOn) {
            id = specialAlphabetOn ? R.xml.kb_special_alphabet : this.keyboardOrder.get(0);
            symbolsOn = false;
        } else {
            id = R.xml.kb_symbols;
            symbolsOn = true;
        }
        showKeyboard(id, uppercase ? R.id.mode_shift : R.id.mode_normal, false);
    }

    /**
     * The built-in preview is turned off because onPress draws its own. The first layout in
     * keyboardOrder is shown and saved. The candidate bar is bound only for keyboards that are not
     * number-only. Any exception, such as an empty order, is logged and skips the remaining steps.
     */
    public void attach(Activity context) {
        this.context = context;
        try {
            keyboardView.setOnKeyboardActionListener(keyListener);
            keyboardView.setPreviewEnabled(false);
            int keyboardResourceId = keyboardOrder.get(0);
            showKeyboard(keyboardResourceId, uppercase ? R.id.mode_shift : R.id.mode_normal, true);

            if (!inputVariable.numberOnly) {
                candidateView.bindViews();
                candidateView.setInputMethod(this);
            }
            setCandidateState(View.VISIBLE);
        } catch (Exception e) {
            AppLogger.debug2(TAG, "Can not find this resource ID");
        }
    }

    /**
     * The popup is dismissed first. onTimeout later redraws the layout through showKeyboard, which
     * reopens the popup only for handwriting. A new timer is created on each call.
     */
    public void restartTimer() {
        dismissPopup();
        delayTimer = new CountdownTimer(250, this);
        delayTimer.start();
    }

    public void selectCandidate() {
        onCandidateSelected(candidateView.getSelectedIndex());
    }

    /**
     * The text watcher is added only for keyboards that are not number-only; the touch listener is
     * always set.
     */
    public void bindEditText(CleanEditText editText) {
        this.editText = editText;
        if (!inputVariable.numberOnly) {
            editText.addTextWatcher(textWatcher);
        }
        this.editText.setOnTouchListener(touchListener);
    }

    public void setKbActionListener(
            InputVariable.KBActionListener actionListener) {
        this.kbActionListener = actionListener;
    }

    /**
     * Picks the label of a switch key from the layout id. The handwriting layout gets an icon and
     * a null label, and any unlisted id falls back to "123".
     */
    public void setKeyLabel(int keyboardResourceId, Keyboard.Key key) {
        String label;
        switch (keyboardResourceId) {
            case R.xml.kb_alphabet:
                label = uppercase ? "ABC" : "abc";
                break;
            case R.xml.kb_number:
                label = "123";
                break;
            case R.xml.kb_zhuyiu:
                label = context.getResources().getString(R.string.zhuyiu);
                break;
            case R.xml.kb_pinyin:
                label = context.getResources().getString(R.string.pinyin);
                break;
            case R.xml.kb_thai:
                label = "???";
                break;
            case R.xml.kb_handwriting:
                key.icon = ContextCompat.getDrawable(context, R.drawable.keyboard_write_icon);
                label = null;
                break;
            default:
                label = "123";
                break;
        }
        key.label = label;
    }

    /**
     * Builds a new keyboard on every call. The handwriting layout goes straight onto the view,
     * while the others go through the subclass's applyKeyboard. The popup is then shown for
     * handwriting and dismissed for every other layout.
     */
    public void showKeyboard(int keyboardId, int keyboardMode, boolean storeInfo) {
        PolstarKeyboard newKeyboard = new PolstarKeyboard(context, keyboardId, keyboardMode);
        this.currentKeyboard = newKeyboard;
        this.keyboardId = keyboardId;
        this.keyboardMode = keyboardMode;

        if (storeInfo) {
            this.savedKeyboardId = keyboardId;
            this.savedKeyboardMode = keyboardMode;
        }

        if (keyboardId == R.xml.kb_handwriting) {
            handwritingMode = true;
            keyboardView.setKeyboard(newKeyboard);
        } else {
            handwritingMode = false;
            applyKeyboard(newKeyboard);
        }
        showPopup(handwritingMode);
    }

    public void setKeyboardActionListener(KeyboardView.OnKeyboardActionListener listener) {
        keyboardView.setOnKeyboardActionListener(listener);
    }

    public void setCandidatesHidden(boolean hidden) {
        this.candidatesHidden = hidden;
    }

    /**
     * Creates the popup lazily. It places the popup right of the keyboard's minimum width with
     * small margins: on a 1080x1920 display with minWidth 200 and height 600, delta_w=32 and
     * delta_h=19, so the size is 848x581, placed at x=216 and y=1329.
     */
    public void showPopup(boolean show) {
        if (show) {
            if (popupWindow == null) {
                setupPopupWindow();
            }

            Activity activity = context;
            WindowManager ws = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            if (ws == null) return;

            Display display = ws.getDefaultDisplay();
            Point size = new Point();

            display.getSize(size);
            int width = size.x;
            int height = size.y;
            int delta_w = (int) (width * 0.03);
            int delta_h = (int) (height * 0.01);

            popupWindow.setWidth(width - currentKeyboard.getMinWidth() - delta_w);
            popupWindow.setHeight(currentKeyboard.getHeight() - delta_h);

            popupWindow.showAtLocation(keyboardView, Gravity.NO_GRAVITY,
                    currentKeyboard.getMinWidth() + delta_w / 2, height - currentKeyboard.getHeight() + delta_h / 2);
        } else {
            dismissPopup();
        }
    }

    @Override
    public void onTimeout(CountdownTimer counttimer) {
        AppLogger.debug2(TAG, "onTime");
        int id;

        if (symbolsOn) {
            id = R.xml.kb_symbols;
        } else {
            id = specialAlphabetOn ? R.xml.kb_special_alphabet : this.keyboardOrder.get(0);
        }

        showKeyboard(id, uppercase ? R.id.mode_shift : R.id.mode_normal, !symbolsOn);
        setCandidateState(getCandidateState());
        counttimer.stop();
    }

    /**
     * Subtracts 32 for a-z and U+00E0..U+00FE except U+00F7, and maps U+00FF to U+0178, unless
     * languageCode is 0xB, e.g. 'a' (97) becomes 'A' (65) and U+00E9 becomes U+00C9.
     */
    public int toUpperCaseKey(int primaryCode) {
        if (languageCode != 0xB) {
            if ((primaryCode >= 'a' & primaryCode <= 'z')
                    | (primaryCode >= '\u00E0' & primaryCode <= '\u00FE' & primaryCode != '\u00F7')) {
                primaryCode = primaryCode - 32;
            } else if (primaryCode == '\u00FF') {
                primaryCode = '\u0178';
            }
        }
        return primaryCode;
    }

    /**
     * Subclasses can override this to let the edit text's touch pass through instead of being
     * consumed.
     */
    protected boolean consumeTouch() {
        return true;
    }

    public void dismissPopup() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    public CleanEditText getEditText() {
        return editText;
    }

    public FreeInput getFreeInput() {
        return freeInput;
    }

    /**
     * Prefixes the input string to the layout name. Unlisted layouts return an empty string, not
     * the prefix alone.
     */
    public String getTitle(int keyboard_id) {
        StringBuffer title_buffer = new StringBuffer();
        title_buffer.append(context.getResources().getString(R.string.input));
        switch (keyboard_id) {
            case R.xml.kb_alphabet:
                title_buffer.append(context.getResources().getString(R.string.alphabet));
                break;
            case R.xml.kb_zhuyiu:
                title_buffer.append(context.getResources().getString(R.string.zhuyiu));
                break;
            case R.xml.kb_pinyin:
                title_buffer.append(context.getResources().getString(R.string.pinyin));
                break;
            case R.xml.kb_thai:
                title_buffer.append(context.getResources().getString(R.string.thai));
                break;
            default:
                return "";
        }
        return title_buffer.toString();
    }

    public int getCandidateState() {
        return candidateState;
    }

    public PolnavInput getPolnavInput() {
        return polnavInput;
    }

    /**
     * Deletes the one character just before the selection start: for "abc" with the cursor at 2
     * the text becomes "ac". It does nothing at position 0 or on empty text.
     */
    public void deleteChar() {
        int cursor = editText.getSelectionStart();
        Editable editable = editText.getEditable();
        if (editable != null && editable.length() > 0 && cursor > 0) {
            editable.delete(cursor - 1, cursor);
        }
    }

    /**
     * Candidates are hidden before the watcher is removed, so no later edit re-shows them.
     */
    public void detachTextWatcher() {
        setCandidateState(View.GONE);
        editText.removeTextWatcher(textWatcher);
    }

    /**
     * Copies the stroke array into the native buffer and calls the recognizer with 0 as the last
     * argument. The returned count is not used.
     */
    public void recognizeHandwriting() {
        strokeBuffer.put(strokeArray);
        appServices.getDbFinder().HandWritingRecongnize(strokeBuffer, resultBuffer, 0);
    }

    /**
     * The order must be loaded before attach, because attach reads keyboardOrder at index 0.
     */
    public void init() {
        loadKeyboardOrder();
        attach(context);
    }

    /**
     * A number-only keyboard gets just the number layout and leaves languageCode as it was.
     * Otherwise the db finder's code picks the layouts, and at 0xB pinyin is added only if a
     * free-input engine loaded. Entries are appended without clearing the list.
     */
    public void loadKeyboardOrder() {
        if (inputVariable.numberOnly) {
            keyboardOrder.add(Integer.valueOf(R.xml.kb_number));
            return;
        } else {
            languageCode = appServices.getDbFinder().GetLangCode();
        }

        switch (languageCode) {
            case 0x10:
                keyboardOrder.add(Integer.valueOf(R.xml.kb_thai));
                keyboardOrder.add(Integer.valueOf(R.xml.kb_alphabet));
                break;
            case 0xA:
                keyboardOrder.add(Integer.valueOf(R.xml.kb_zhuyiu));
                keyboardOrder.add(Integer.valueOf(R.xml.kb_alphabet));
                break;
            case 0xB:
                if (freeInput != null) {
                    keyboardOrder.add(Integer.valueOf(R.xml.kb_pinyin));
                }
                keyboardOrder.add(Integer.valueOf(R.xml.kb_alphabet));
                break;
            default:
                keyboardOrder.add(Integer.valueOf(R.xml.kb_alphabet));
                break;
        }
    }

    public void hideCandidates() {
        setCandidateState(View.GONE);
    }

    /**
     * Both overlay flags are cleared, so the next layout opens as a base layout.
     */
    public void nextKeyboard() {
        specialAlphabetOn = false;
        symbolsOn = false;
// Clear handwriting candidates when leaving the handwriting keyboard
        if (keyboardOrder.get(0) == R.xml.kb_handwriting) {
            candidateView.clearCandidates();
            candidateView.setVisibility(View.GONE);
        }
        // Moves the head to the tail: [zhuyiu, alphabet] becomes [alphabet, zhuyiu]. The new head
        // is shown and saved, and its title appears as a toast.
        int last_keyboard = keyboardOrder.get(0);
        keyboardOrder.remove(0);
        keyboardOrder.add(Integer.valueOf(last_keyboard));
        showKeyboard(keyboardOrder.get(0), uppercase ? R.id.mode_shift : R.id.mode_normal, true);
        ToastManager.getInstance().showTextToast(context, getTitle(keyboardOrder.get(0)), 0);
    }

    /**
     * The mode chosen is the opposite of the current uppercase value, and the flag is flipped only
     * afterwards. The base layout is always shown, which leaves symbols.
     */
    public void toggleShiftMode() {
        showKeyboard(keyboardOrder.get(0), uppercase ? R.id.mode_normal : R.id.mode_shift, true);
        symbolsOn = false;
        this.uppercase = !uppercase;
    }

    /**
     * The target is chosen from the old flag before the flag flips, and the layout is saved.
     */
    public void toggleSpecialAlphabet() {
        int id = specialAlphabetOn ? keyboardOrder.get(0) : R.xml.kb_special_alphabet;
        showKeyboard(id, uppercase ? R.id.mode_shift : R.id.mode_normal, true);
        specialAlphabetOn = !specialAlphabetOn;
    }

    // Collects strokes into strokeArray: [0] holds the stroke count, each stroke starts
    // with a header slot for its point count followed by x/y pairs.
    private class GestureListener implements GestureOverlayView.OnGestureListener {

        /**
         * A move of at most 2 pixels on both axes from the last kept point is dropped.
         */
        private static final int MIN_MOVE_DISTANCE = 2;
        private final Handler handler = new Handler();
        int strokeCount = 0;
        int pointOffset = 1;
        int pointCount = 1;
        float lastX, lastY;
        /**
         * Runs 1000 ms after a stroke ends unless a new stroke starts first. Results are shown
         * only if the count is positive, the keyboard is visible and handwriting is the base
         * layout. The list begins with an empty entry, followed by one candidate per result
         * character. The overlay and counters are reset either way.
         */
        private final Runnable recognizeTask = new Runnable() {
            @Override
            public void run() {
                strokeBuffer.put(strokeArray);
                int count = appServices.getDbFinder()
                        .HandWritingRecongnize(strokeBuffer, resultBuffer, 50);
                if (count > 0 && keyboardView.getVisibility() == View.VISIBLE
                        && keyboardOrder.get(0) == R.xml.kb_handwriting) {
                    List<CharSequence> candidates = new ArrayList<CharSequence>();
                    candidates.add("");

                    for (int i = 0; i < count; ++i) {
                        candidates.add(String.valueOf(resultBuffer.getString().charAt(i)));
                    }

                    candidateView.setCandidates(candidates, true, true, true);
                    candidateView.setVisibility(View.VISIBLE);
                }

                gestureOverlay.clear(true);
                reset();
            }
        };

        public void reset() {
            strokeCount = 0;
            pointOffset = 1;
            pointCount = 1;
            lastX = 0;
            lastY = 0;
        }

        @Override
        public void onGesture(GestureOverlayView overlay, MotionEvent event) {
            // Leaves room for this point and the stroke's end point.
            if (pointOffset + pointCount > BUFFER_SIZE - 4) {
                return;
            }

            // Points outside the popup's bounds are ignored.
            if (event.getX() > 0 && event.getX() < popupWindow.getWidth()
                    && event.getY() > 0 && event.getY() < popupWindow.getHeight()) {
                float dx = event.getX() - lastX;
                float dy = event.getY() - lastY;

                if (!(dx <= MIN_MOVE_DISTANCE && dx >= -MIN_MOVE_DISTANCE && dy <= MIN_MOVE_DISTANCE && dy >= -MIN_MOVE_DISTANCE)) {
                    strokeArray[pointOffset + pointCount++] = (short) event.getX();
                    strokeArray[pointOffset + pointCount++] = (short) event.getY();
                    lastX = event.getX();
                    lastY = event.getY();
                }
            }
        }

        @Override
        public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
            // The end point is recorded without a bounds check, but only if two slots remain.
            if (pointOffset + pointCount > BUFFER_SIZE - 2) {
                return;
            }
            strokeArray[pointOffset + pointCount++] = (short) event.getX();
            strokeArray[pointOffset + pointCount++] = (short) event.getY();
            // pointCount includes the header slot and is always odd here, so halving it gives the
            // point count: 7 slots mean 3 points.
            strokeArray[pointOffset] = (short) (pointCount / 2);
            strokeArray[0] = (short) (++strokeCount);
            pointOffset += pointCount;
            pointCount = 1;
            handler.postDelayed(recognizeTask, 1000);
        }

        @Override
        public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
            if (pointOffset + pointCount > BUFFER_SIZE - 4) {
                return;
            }
            // Cancels any pending recognition, so strokes drawn within the delay are recognized
            // together as one character.
            handler.removeCallbacks(recognizeTask);
            if (event.getX() > 0 && event.getX() < popupWindow.getWidth()
                    && event.getY() > 0 && event.getY() < popupWindow.getHeight()) {
                int nX = (int) event.getX();
                int nY = (int) event.getY();
                strokeArray[pointOffset + pointCount++] = (short) nX;
                strokeArray[pointOffset + pointCount++] = (short) nY;
                lastX = event.getX();
                lastY = event.getY();
            }
        }

        @Override
        public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
        }
    }

}
