/*
 * Extends the list item screen with an exit confirmation on back and a one-time unzip-failure
 * message at creation. Back goes back normally unless no navigation view is showing, which is
 * always assumed when launched from loading; then it asks whether to exit the app, with a
 * different message while downloads run. ToggleState serves as a shared flag: when set at creation
 * the failure dialog is shown and the flag is cleared so it appears once.
 */
package com.dorritec.polnav.mobile.activities;

import android.content.DialogInterface;
import android.os.Bundle;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.ToggleState;
import com.dorritec.polnav.mobile.manager.UpdateManager;

public class ShoppingCartActivity extends ListItemActivity
{

  /**
   * Only code 33 has a dialog, with the unzip-failure text; any other code shows nothing.
   */
  private void showErrorDialog(int error)
  {
    switch (error)
    {
      case 33:
      {
        DialogHelper
            .showOneButtonTextDialog(this, getString(R.string.message_title),
                getString(R.string.download_unzip_fail_message));
      }
        break;

      default:
        break;
    }
  }

  @Override
  public void onBackPressed()
  {

    Bundle bundle = getIntent().getExtras();
    boolean isNavViewGone;
    // getBoolean with a false default treats a missing launch_from_loading extra as a normal
    // launch.
    if (bundle != null && bundle.getBoolean("launch_from_loading", false))
    {
      isNavViewGone = true;
    }
    else
    {
      isNavViewGone = navEngine.isNavViewGone();
    }

    if (!isNavViewGone)
    {
      super.onBackPressed();
    }
    else
    {
      UpdateManager manager = UpdateManager.getInstance();
      boolean hasDownloading = manager.isDownloading();

      int msgId = hasDownloading ? R.string.exit_has_downloading_message : R.string.exit_message;
      DialogHelper.showConfirmDialog(this, R.string.exit_polnav, msgId,
          new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Only the positive button exits the app; other buttons do nothing here.
              if (which == DialogInterface.BUTTON_POSITIVE) {
                ((MobileApplication)getApplication()).exit();
              }
            }
          });
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // A restored or uninitialized instance skips the failure dialog and leaves the ToggleState
    // flag as it is.
    if (savedInstanceState != null)
    {
      return;
    }

    if (!application.isInitialized())
    {
      return;
    }

    if (ToggleState.getInstance().isEnabled())
    {
      int curDownDlState = 33;
      showErrorDialog(curDownDlState);
      ToggleState.getInstance().setEnabled(false);
    }
  }

}
