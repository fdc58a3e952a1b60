/*
 * Stand-in for the wizard pager library's model (outside code, not served by any registry), written
 * from this project's callers: one choice a wizard page collects, by key, with its value and the
 * settings element it is applied to.
 */
package com.dorritec.android.wizardpager.wizard.model;

public class WizardItem {

    private final String key;
    private final String value;
    private final Object element;

    public WizardItem(String key, String value, Object element) {
        this.key = key;
        this.value = value;
        this.element = element;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public Object getElement() {
        return element;
    }
}
