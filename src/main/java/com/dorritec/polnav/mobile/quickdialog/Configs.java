/*
 * A collection of Config entries that can be loaded, refreshed, committed, searched by key,
 * extended and given a shared dirty state.
 */
package com.dorritec.polnav.mobile.quickdialog;

public interface Configs {
    
    void commit();
    void refresh();
    Config findByKey(String key);
    Config[] getAll();
    void load();
    int getDirtyState();
    void setDirtyState(int dirtyState);
    Config addConfig(String key, String value, int mode, String summary);
       
}
