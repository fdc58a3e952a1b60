/*
 * Keyboard whose XML keys are all built as LatinKey, a key that can scale and restore its bounds
 * and icon and can ignore release. Once findShiftKey locates the shift key, shift is tracked in
 * three states (off, on, locked), and isShifted and setShifted use them instead of the base class.
 * Before that, or without a shift key, both fall back to the base class. Height and minimum width
 * come from stored fields, copied from the base values in two constructors and changeable through
 * setHeight and setMinWidth. applyKeyType rewrites a special key's popup, text, label and icons by
 * type.
 */
package com.dorritec.polnav.mobile.keyboards;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;

import com.dorritec.polnav.mobile.util.DrawableUtils;

public class PolstarKeyboard extends Keyboard {

    public static final String TAG = "PolstarKeyboard";
    Context context;

    /**
     * Set by findShiftKey; while it is null, shift queries go to the base Keyboard.
     */
    private Key shiftKey;
    private Drawable defaultIcon;
    private Drawable lockedIcon;
    private Key specialKey;

    /**
     * SHIFT_ON and SHIFT_LOCKED both count as shifted in isShifted.
     */
    private static final int SHIFT_OFF = 0;
    private static final int SHIFT_ON = 1;
    private static final int SHIFT_LOCKED = 2;

    /**
     * Stored sizes returned by getHeight and getMinWidth in place of the base values.
     */
    private int height;
    private int minWidth;

    private int defaultHeight;

    private int defaultMinWidth;
    /**
     * Starts as SHIFT_ON, so the keyboard reports shifted as soon as a shift key is found, until
     * setShifted(false) is called.
     */
    private int shiftState = SHIFT_ON;

    /**
     * This constructor leaves height and minWidth at 0, so getHeight and getMinWidth return 0
     * until setHeight and setMinWidth are called.
     */
    public PolstarKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    /**
     * The shift overrides take effect only after this runs. A negative index means the layout has
     * no shift key, and then nothing changes. A LatinKey shift key is made to ignore release, and
     * its current icon is kept for setShifted(false).
     */
    void findShiftKey() {
        final int shiftKeyIndex = getShiftKeyIndex();

        if(shiftKeyIndex >= 0) {
            shiftKey = getKeys().get(shiftKeyIndex);

            if(shiftKey instanceof LatinKey) {
                ((LatinKey)shiftKey).keepPressed();
            }

            defaultIcon = shiftKey.icon;
        }
    }

    boolean isShiftLocked() {
        return shiftState == SHIFT_LOCKED;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Every key parsed from XML becomes a LatinKey.
     */
    @Override protected Keyboard.Key createKeyFromXml(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
        return new LatinKey(res, parent, x, y, parser);
    }

    /**
     * Resets the special key's popup and text, then picks a case from keyType masked with
     * 0x400000ff, which keeps the low byte and bit 30: 0x0305 gives 5, while any type with bit 30
     * set lands in default. Cases 2, 4, 5 and 6 drop the icons, case 3 drops the label, and
     * default drops icons and label and sets text to ':-) '. Nothing happens while specialKey is
     * null.
     */
    void applyKeyType(Resources res, int whichHanZi, int keyType) {
        if (specialKey != null) {
            specialKey.popupCharacters = null;
            specialKey.popupResId = 0;
            specialKey.text = null;
            switch(keyType & 0x400000ff) {
                default:
                    specialKey.icon = null;
                    specialKey.iconPreview = null;
                    specialKey.label = ":-)";
                    specialKey.text = ":-) ";
                    specialKey.label = null;
                    break;

                case 2:
                    specialKey.iconPreview = null;
                    specialKey.icon = null;
                    break;

                case 3:
                    specialKey.label = null;
                    break;

                case 4:
                    specialKey.iconPreview = null;
                    specialKey.icon = null;
                    break;

                case 5:
                    specialKey.iconPreview = null;
                    specialKey.icon = null;
                    break;

                case 6:
                    specialKey.iconPreview = null;
                    specialKey.icon = null;
                    break;
            }

            // A preview icon that remains gets bounds of its intrinsic size.
            if (specialKey.iconPreview != null)
                specialKey.iconPreview.setBounds(0, 0, specialKey.iconPreview.getIntrinsicWidth(), specialKey.iconPreview.getIntrinsicHeight());
        }

    }

    /**
     * true locks shift; false returns to SHIFT_ON rather than SHIFT_OFF, so isShifted still
     * reports true.
     */
    public void setShiftOn(boolean on) {
        if(shiftKey != null) {
            if (on) {
                shiftKey.on = true;
                shiftKey.icon = lockedIcon;
                shiftState = SHIFT_LOCKED;
            } else {
                shiftKey.on = false;
                shiftKey.icon = lockedIcon;
                shiftState = SHIFT_ON;
            }
        }
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    @Override
    public boolean isShifted() {
        // Any state but SHIFT_OFF, including locked, counts as shifted.
        if (shiftKey != null) {
            return shiftState != SHIFT_OFF;
        } else {
            return super.isShifted();
        }
    }

    @Override
    public boolean setShifted(boolean shifted) {
        // false always clears to SHIFT_OFF with the default icon and reports whether the state
        // changed. true moves only SHIFT_OFF to SHIFT_ON; from SHIFT_ON or SHIFT_LOCKED nothing
        // changes and false is returned, so shifting a locked keyboard keeps the lock.
        if (shiftKey != null) {
            if (shifted == false) {
                boolean weChanged = shiftState != SHIFT_OFF;
                shiftState = SHIFT_OFF;
                shiftKey.on = false;
                shiftKey.icon = defaultIcon;
                return weChanged;
            } else {
                if (shiftState == SHIFT_OFF) {
                    boolean weChanged = shiftState != SHIFT_ON;
                    shiftState = SHIFT_ON;
                    shiftKey.icon = lockedIcon;
                    return weChanged;
                }
            }
        } else {
            return super.setShifted(shifted);
        }
        return false;
    }


    public PolstarKeyboard(Context context, int xmlLayoutResId, int modeId) {
        super(context, xmlLayoutResId, modeId);
        this.context = context;

        // The base sizes are copied so the getHeight and getMinWidth overrides start from them.
        this.height = super.getHeight();
        this.minWidth = super.getMinWidth();
        this.defaultHeight = this.height;
        this.defaultMinWidth = this.minWidth;
    }

    public PolstarKeyboard(Context context, int layoutTemplateResId, CharSequence characters, int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);

        this.height = super.getHeight();
        this.minWidth = super.getMinWidth();
        this.defaultHeight = this.height;
        this.defaultMinWidth = this.minWidth;
    }

    @Override
    public int getHeight() {
        return this.height;
    }

    @Override
    public int getMinWidth() {
        return this.minWidth;
    }

    /**
     * Key that records its XML bounds, so that scaleBy can be undone by restoreBounds, and whose
     * release can be turned into a plain toggle of pressed.
     */
    static class LatinKey extends Keyboard.Key {

        final Resources resources;

        private boolean ignoreRelease;
        private ViewParameter savedParams;
        private Drawable unscaledIcon;
        private Drawable scaledIcon;

        public LatinKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);

            resources = res;

            // An empty popupCharacters string clears popupResId, so the key has no popup keyboard
            // resource.
            if (popupCharacters != null && popupCharacters.length() == 0) {
                popupResId = 0;
            }

            // Snapshot of the bounds as parsed, read back by restoreBounds.
            if(savedParams == null) {
                savedParams = new ViewParameter(this);

                savedParams = new ViewParameter(this.width, this.height, this.x, this.y);
            }
        }

        void keepPressed() {
            ignoreRelease = true;
        }

        /**
         * Returns to the snapshot bounds and, if the icon is still the one made by scaleBy, to the
         * icon from before scaling.
         */
        public void restoreBounds () {
            height = ViewParameter.getHeight2(savedParams);
            y = ViewParameter.getY(savedParams);
            width = ViewParameter.getWidth(savedParams);
            x = ViewParameter.getX(savedParams);
            if (scaledIcon != null && icon == scaledIcon)
                icon = unscaledIcon;
        }

        public void scaleBy(float mScaleX, float mScaleY) {
            // Int fields truncate and compound, e.g. height 45 scaled by 1.5 becomes 67. The icon
            // is restored by restoreBounds along with the bounds.
            height *= mScaleY;
            y *= mScaleY;
            width *= mScaleX;
            x *= mScaleX;
            // unscaledIcon keeps the icon from before the first scaling: when icon is already
            // scaledIcon it is not overwritten, so restoreBounds returns the original. The new
            // scaled icon is made from the current one and uses the vertical factor only.
            if (icon != null) {
                if (icon != scaledIcon)
                    unscaledIcon = icon;
                scaledIcon = DrawableUtils.scaleBitmapDrawable(resources, icon, mScaleY);
                icon = scaledIcon;
            }
        }

        @Override
        public void onReleased(boolean inside) {
            // Once keepPressed has been called, release skips the base handling and only flips
            // pressed, so each release switches the key's pressed look.
            if (!ignoreRelease) {
                super.onReleased(inside);
            } else {
                pressed = !pressed;
            }
        }

        /**
         * Immutable copy of a key's width, height, x and y.
         */
        private class ViewParameter {

            private final int width, height;
            private final int x, y;

            public ViewParameter (final Keyboard.Key key) {
                this.width = key.width;
                this.height = key.height;
                this.x = key.x;
                this.y = key.y;
            }

            public ViewParameter(int width, int height, int x, int y) {
                this.width = width;
                this.height = height;
                this.x = x;
                this.y = y;
            }

            static int getHeight2(ViewParameter viewParameter) {
                return viewParameter.height;
            }

            static int getWidth(ViewParameter viewParameter) {
                return viewParameter.width;
            }

            static int getX(ViewParameter viewParameter) {
                return viewParameter.x;
            }

            static int getY(ViewParameter viewParameter) {
                return viewParameter.y;
            }
        }
    }
}
