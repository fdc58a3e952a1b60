/*
 * Stand-in for the wizard pager library's model (outside code, not served by any registry), written
 * from this project's callers: the pages of a wizard, found by key, and the listeners told of their
 * changes. A subclass gives the pages.
 */
package com.dorritec.android.wizardpager.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public abstract class WizardModel {

    protected final Context context;
    private final List<WizardModelListener> listeners = new ArrayList<>();
    private List<Page> pages;

    public WizardModel(Context context) {
        this.context = context;
    }

    protected abstract List<Page> onNewPageList();

    public List<Page> getPages() {
        if (pages == null) {
            pages = onNewPageList();
        }
        return pages;
    }

    public Page getPage(String key) {
        for (Page page : getPages()) {
            if (page.getKey().equals(key)) {
                return page;
            }
        }
        return null;
    }

    public void addListener(WizardModelListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WizardModelListener listener) {
        listeners.remove(listener);
    }

    public void onPageChanged(Page page) {
        for (WizardModelListener listener : new ArrayList<>(listeners)) {
            listener.onPageChanged(page);
        }
    }

    public Bundle saveState() {
        Bundle bundle = new Bundle();
        for (Page page : getPages()) {
            bundle.putBundle(page.getKey(), page.getData());
        }
        return bundle;
    }
}
