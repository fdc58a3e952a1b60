package com.dorritec.polnav.mobile.activities;

import android.inputmethodservice.Keyboard;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.keyboards.PolstarKeyboardView;

/** Test helper: taps keys of the in-app keyboard shown on a search screen, and taps result rows. */
public final class SearchKeys {

    private SearchKeys() {}

    /** The key now showing the given label, or null. */
    public static Keyboard.Key key(android.app.Activity screen, String label) {
        PolstarKeyboardView view = screen.findViewById(R.id.polstar_keyboard_view);
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            if (key.label != null && label.contentEquals(key.label)) return key;
        }
        return null;
    }

    /** Touches the middle of the key with that label, as a finger does. */
    public static void tap(android.app.Activity screen, String label) {
        View view = screen.findViewById(R.id.polstar_keyboard_view);
        Keyboard.Key key = key(screen, label);
        float x = view.getPaddingLeft() + key.x + key.width / 2f, y = view.getPaddingTop() + key.y + key.height / 2f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void type(android.app.Activity screen, String labels) {
        for (char c : labels.toCharArray()) tap(screen, String.valueOf(c));
    }

    /** Lays out the result list and taps its row. */
    public static ListView results(android.app.Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    public static void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
    }

    public static ViewGroup row(ListView list, int position) {
        return (ViewGroup) list.getChildAt(position);
    }
}
