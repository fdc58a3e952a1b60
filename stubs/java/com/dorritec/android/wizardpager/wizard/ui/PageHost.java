/*
 * Stand-in for the wizard pager library's UI (outside code, not served by any registry), written
 * from this project's callers: the activity that hosts a wizard and hands its pages to their
 * fragments by key.
 */
package com.dorritec.android.wizardpager.wizard.ui;

import com.dorritec.android.wizardpager.wizard.model.Page;

public interface PageHost {
    Page findPage(String key);
}
