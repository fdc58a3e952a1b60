/*
 * Receives Android Messages; defines sync start and done codes.
 */
package com.dorritec.polnav.mobile.member.cloud;

import android.os.Message;

public interface MessageListener {

    static final int MSG_SYNC_START = 0;
    static final int MSG_SYNC_DONE = 1;

    void onMessage(Message msg);
}
