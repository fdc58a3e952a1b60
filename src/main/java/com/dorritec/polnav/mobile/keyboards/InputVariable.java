package com.dorritec.polnav.mobile.keyboards;

/**
 * What an InputMethod is built with: the class names of its address-search (PolnavInput) and
 * free-text (FreeInput) engines, and whether only the number keyboard is offered.
 */
public class InputVariable {
    public final String polnavInputClass;
    public final String freeInputClass;
    public final boolean numberOnly;
    /** Keys go straight to the KBActionListener instead of the free-text engine. */
    public boolean passThrough = false;
    /** Keys are typed into the edit text instead of being composed. */
    public boolean directInput = false;

    public InputVariable(String polnavInputClass, String freeInputClass, boolean numberOnly) {
        this.polnavInputClass = polnavInputClass;
        this.freeInputClass = freeInputClass;
        this.numberOnly = numberOnly;
    }

    /** Told by the keyboard about keys it hands on and the enter, done and close actions. */
    public interface KBActionListener {
        void onKey(int primaryCode, int[] keyCodes);

        void onDone();

        default void onEnter() {
        }

        default void onClose() {
        }
    }
}
