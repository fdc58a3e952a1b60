/*
 * Holds the two attributes of a TTSInfo XML element: the voice directory name and the voice name.
 */
package com.dorritec.polnav.mobile.purchase;

import org.simpleframework.xml.Attribute;

public class TTSInfo {
    @Attribute
    private String dirname;
    @Attribute
    private String voiceName;

    public String getDirName() {
        return dirname;
    }

    public String getVoiceName() {
        return voiceName;
    }
}
