/*
 * KeyboardView that draws a translucent mask over every key whose first code is 0 and shows a text
 * preview popup at given coordinates. It also maps some long presses to close, to symbol mode, or
 * to '+' on the phone keyboard. startTyping replays a string on the current layout: MyHandler
 * alternates MSG_NEXT, which sends a touch down on the key for the next character, and
 * MSG_RELEASE, which sends the matching touch up and advances charIndex. keysByCode, rebuilt on
 * each setKeyboard, finds a key by character code. setKeyboard must run before startTyping,
 * because it creates the handler.
 */
package com.dorritec.polnav.mobile.keyboards;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

public class PolstarKeyboardView extends KeyboardView {

    /**
     * CODE_DELETE is the backspace character code; CODE_CLOSE and CODE_SYMBOL_MODE are negative,
     * so they never clash with character keys and never enter keysByCode.
     */
    public static final int CODE_DELETE = 0x0008;
    public static final int CODE_CLOSE = -100;
    public static final boolean ENABLED = true;
    public static final int CODE_SYMBOL_MODE = -101;

    public PopupWindow previewPopup;
    public TextView previewText;

    private Keyboard phoneKeyboard;

    private Drawable keyMask;

    public Paint paint;
    public int previewColor;

    /**
     * Delay, in milliseconds, between a redraw during replay and the next replay step.
     */
    private final static int REPEAT_DELAY = 20;
    Handler handler;

    private static final int MSG_NEXT = 1;
    private static final int MSG_RELEASE = 2;

    /**
     * Key for each character code 0..255 on the current layout, used to find which key to touch
     * when replaying text.
     */
    private final Keyboard.Key[] keysByCode = new Keyboard.Key[256];

    /**
     * Replay state: typing while a string is being replayed, pressing between a touch down and its
     * up, and charIndex as the position in pendingText.
     */
    private boolean typing, pressing;
    private int charIndex;
    private String pendingText;

    public PolstarKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreview(context);
    }

    /**
     * Later keys with the same code win. Slots are cleared first, so a code missing from the new
     * layout has no key.
     */
    private void buildKeyMap() {
        Arrays.fill(keysByCode, null);
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        for (int i = 0; i < keys.size(); i++) {
            int code = keys.get(i).codes[0];
            // Negative control codes and codes above 0xff are left out, so replay skips such
            // characters.
            if (code >= 0 && code <= 0xff) {
                keysByCode[code] = keys.get(i);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // During replay, each redraw replaces the pending step with one due in 20 ms, cutting the
        // handler's 500 ms wait; pressing decides which kind of step is sent.
        if (typing) {
            handler.removeMessages(MSG_NEXT);
            handler.removeMessages(MSG_RELEASE);
            if (pressing) {
                handler.sendEmptyMessageDelayed(MSG_RELEASE, REPEAT_DELAY);
            } else {
                handler.sendEmptyMessageDelayed(MSG_NEXT, REPEAT_DELAY);
            }
        }

        // Cover disabled keys with the mask.
        for (Keyboard.Key key : getKeyboard().getKeys()) {
            // Keys disabled by applyKeyboard carry code 0 and are covered by keyMask drawn to
            // their bounds.
            if (key.codes[0] == 0) {
                Drawable mask = keyMask;
                mask.setBounds(key.x, key.y, key.x + key.width, key.y + key.height);
                mask.draw(canvas);
            }
        }
    }

    public void dismissPreview() {
        if (previewPopup.isShowing()) {
            previewPopup.dismiss();
        }
    }

    protected void initPreview(final Context context) {
        // setup preview popup.---------------------------------------------
        previewPopup = new PopupWindow(context);
        previewText = (TextView) LayoutInflater.from(context).inflate(R.layout.candidate_preview, null);
        previewPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        previewPopup.setContentView(previewText);
        previewPopup.setBackgroundDrawable(null);
        previewColor = ContextCompat.getColor(context, R.color.candidate_normal);

        keyMask = ContextCompat.getDrawable(context, R.drawable.keyboard_key_mask);
        // (int)(0.5 * 300) gives alpha 150 out of 255.
        keyMask.setAlpha((int) (0.5 * 300));

        paint = new Paint();
        paint.setColor(previewColor);
        paint.setAntiAlias(true);
        // paint uses the preview text size, so showPreview can measure the text width with it.
        paint.setTextSize(previewText.getTextSize());
        paint.setStrokeWidth(0);
        // end setup for preview popup.------------------------------------
    }

    public void showPreview(String text, int x, int y) {
        previewText.setText(text);
        previewText.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Width is the measured text plus 40 plus horizontal padding: 60 px of text with 8 px
        // padding on each side gives 116.
        int popupWidth = (int) paint.measureText(text, 0, text.length()) + 40;
        popupWidth += previewText.getPaddingLeft() + previewText.getPaddingRight();
        int popupHeight = previewText.getMeasuredHeight();
        // x is shifted left by the padding and y is raised 65 px; coord[1] converts the
        // view-relative y to window coordinates.
        x = x - previewText.getPaddingLeft();
        y = y - 65;

        final int[] coord = new int[2];
        getLocationInWindow(coord);

        if (previewPopup.isShowing()) {
            previewPopup.update(x, y + coord[1], popupWidth, popupHeight);
        } else {
            previewPopup.setWidth(popupWidth);
            previewPopup.setHeight(popupHeight);
            previewPopup.showAtLocation(this, Gravity.NO_GRAVITY, x, y + coord[1]);
        }
    }

    /**
     * Characters are lowercased, so 'A' is typed with the key whose code is 'a'. A later call
     * restarts at charIndex 0. handler exists only after setKeyboard has run.
     */
    public void startTyping(String text) {
        if (text == null) {
            return;
        }
        pendingText = text.toLowerCase();
        typing = true;
        pressing = false;
        charIndex = 0;
        handler.sendEmptyMessageDelayed(MSG_NEXT, 10);
    }

    @Override
    protected boolean onLongPress(final Keyboard.Key key) {
        final int primaryCode = key.codes[0];
        // Long press on code -2 (Keyboard.KEYCODE_MODE_CHANGE) sends CODE_CLOSE. On -1
        // (Keyboard.KEYCODE_SHIFT) it sends CODE_SYMBOL_MODE and redraws. On '0' it sends '+' only
        // while the keyboard given to setPhoneKeyboard is current.
        if (primaryCode == -2) {
            getOnKeyboardActionListener().onKey(CODE_CLOSE, null);
            return true;
        } else if (primaryCode == -1) {
            getOnKeyboardActionListener().onKey(CODE_SYMBOL_MODE, null);
            invalidate();
            return true;
        } else if (primaryCode == '0' && getKeyboard() == phoneKeyboard) {
            getOnKeyboardActionListener().onKey('+', null);
            return true;
        } else {
            return super.onLongPress(key);
        }
    }

    @Override
    public void setKeyboard(Keyboard keyboard) {
        // The key map is rebuilt for each new layout, while the handler is made once and reused.
        super.setKeyboard(keyboard);
        buildKeyMap();

        if (handler == null) {
            handler = new MyHandler(this);
        }
    }

    public PolstarKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPreview(context);
    }

    public void setPhoneKeyboard(Keyboard keyboard) {
        phoneKeyboard = keyboard;
    }

    //---------------------------------------------------------
    // Holds the view weakly so it is not leaked
    //---------------------------------------------------------
    private static class MyHandler extends Handler {
        private final WeakReference<PolstarKeyboardView> viewRef;
        public MyHandler(PolstarKeyboardView view) {
            viewRef = new WeakReference<PolstarKeyboardView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            PolstarKeyboardView parent = viewRef.get();
            if (parent ==  null) return; // The View is garbage collected

            // Both kinds are cancelled so that only the step scheduled here stays pending, and
            // replay stops once typing is false.
            removeMessages(MSG_NEXT);
            removeMessages(MSG_RELEASE);
            if (!isTyping(parent)){
                return;
            }
            MotionEvent me;
            Keyboard.Key k;
            char c;
            if (msg.what == MSG_NEXT) {
                // Characters above 0xff or without a key are skipped, and running past the end
                // ends replay. E.g. 'a1' with a key only for 'a' presses 'a', releases it, then
                // skips '1' and stops.
                if (getCharIndex(parent) >= getPendingText(parent).length()) {
                    setTyping(parent, false);
                    return;
                }
                c = getPendingText(parent).charAt(getCharIndex(parent));
                while (c > 0xff || getKeyMap(parent)[c] == null) {
                    setCharIndex(parent, getCharIndex(parent) + 1);
                    if (getCharIndex(parent) >= getPendingText(parent).length()) {
                        setTyping(parent, false);
                        return;
                    }
                    c = getPendingText(parent).charAt(getCharIndex(parent));
                }
                k = getKeyMap(parent)[c];
                // The touch lands 10 px right of and 26 px below the key's top-left corner; the
                // release is due in 500 ms unless a redraw shortens the wait.
                me = MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN,
                        k.x + 10, k.y + 26,
                        0);
                parent.dispatchTouchEvent(me);
                me.recycle();

                sendEmptyMessageDelayed(MSG_RELEASE, 500);
                setPressing(parent, true);
            } else if (msg.what == MSG_RELEASE) {
                // The character at charIndex is the one pressed by MSG_NEXT; charIndex advances
                // here, after the release.
                c = getPendingText(parent).charAt(getCharIndex(parent));
                k = getKeyMap(parent)[c];
                setCharIndex(parent, getCharIndex(parent) + 1);
                // A layout switched since the press has no key for it: no release is sent.
                if (k != null) {
                    me = MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP,
                            k.x + 10, k.y + 26,
                            0);

                    parent.dispatchTouchEvent(me);
                    me.recycle();
                }

                // The next character is due in 500 ms, or sooner after a redraw.
                sendEmptyMessageDelayed(MSG_NEXT, 500);
                setPressing(parent, false);
            }
        }
    }

    /**
     * Accessors through which MyHandler reads and updates the replay state of the view it holds.
     */
    static Keyboard.Key[] getKeyMap(PolstarKeyboardView view) {
        return view.keysByCode;
    }

    static boolean isTyping(PolstarKeyboardView view) {
        return view.typing;
    }

    static int getCharIndex(PolstarKeyboardView view) {
        return view.charIndex;
    }

    static String getPendingText(PolstarKeyboardView view) {
        return view.pendingText;
    }

    static void setPressing(PolstarKeyboardView view, boolean value) {
        view.pressing = value;
    }

    static void setTyping(PolstarKeyboardView view, boolean value) {
        view.typing = value;
    }

    static void setCharIndex(PolstarKeyboardView view, int value) {
        view.charIndex = value;
    }
}
