/*
 * Stand-in for the wizard pager library's model (outside code, not served by any registry), written
 * from this project's callers: told when a page's data or the list of pages changes.
 */
package com.dorritec.android.wizardpager.wizard.model;

public interface WizardModelListener {
    void onPageChanged(Page page);

    void onPagesChanged();
}
