/*
 * Stand-in for the wizard pager library's model (outside code, not served by any registry), written
 * from this project's callers: one step of a wizard, with a key, its data, whether it must be
 * completed before the next step, the fragment that shows it and the choices it collected.
 */
package com.dorritec.android.wizardpager.wizard.model;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.List;

public abstract class Page {

    protected final WizardModel model;
    protected final Bundle data = new Bundle();
    private final String key;
    private boolean required;

    protected Page(WizardModel model, String key) {
        this.model = model;
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Bundle getData() {
        return data;
    }

    public boolean isRequired() {
        return required;
    }

    public Page setRequired(boolean required) {
        this.required = required;
        return this;
    }

    public boolean isCompleted() {
        return true;
    }

    public abstract Fragment createFragment();

    public abstract void collectItems(List<WizardItem> items);

    /** Called by the page's fragment after it changed the page's data. */
    public void notifyDataChanged() {
        model.onPageChanged(this);
    }
}
