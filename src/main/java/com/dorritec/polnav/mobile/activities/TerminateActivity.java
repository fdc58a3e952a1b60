/*
 * Exists to shut the app down: on creation it calls MobileApplication.exit and then finishes
 * itself.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.Activity;
import android.os.Bundle;

import com.dorritec.polnav.mobile.app.MobileApplication;

public class TerminateActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    MobileApplication application = MobileApplication.getInstance();
    application.exit();



    finish();

  }

}
