/*
 * Cloud backup source contract: export records as a stream, import JSON records, and report quota
 * excess, category and count.
 */
package com.dorritec.polnav.mobile.member.cloud;

import java.io.InputStream;

import org.json.JSONArray;

public interface CloudDataSource {
    public
    InputStream openStream();

    public
    void saveRecords(JSONArray jsonArray);

    public
    boolean hasExcessRecords();

    public
    String getCategory();


    public
    int getCount();
}
