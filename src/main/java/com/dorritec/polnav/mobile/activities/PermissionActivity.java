/*
 * Asks the user for the runtime permissions the app needs, one permission group at a time, and
 * closes itself once nothing is left to ask for. On create and on restart, the permissions
 * registered for the running Android version are sorted into groups keyed by the platform's
 * permission group description resource. checkPermissionsOnStart may first show a
 * background-location notice, then requestMissingPermissions asks for the first enabled group that
 * still has an ungranted permission. The system's answer arrives in onRequestPermissionsResult,
 * which either moves on to the next group or shows a dialog whose buttons lead back to
 * requestMissingPermissions or to the app's settings page. When no group remains, finish stores a
 * flag in shared preferences and returns RESULT_OK.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;

import java.util.ArrayList;

public class PermissionActivity extends Activity
{
    /**
     * Created in registerPermissions and kept for the activity's lifetime, so groups, including
     * any disabled ones, survive an onRestart re-check.
     */
    CPermissionManager permissionManager = null;
    /**
     * Incremented only after the first direct request on API 29 and later, so the
     * background-location dialog branch in requestMissingPermissions can run only from the second
     * request on.
     */
    private int requestAttempts = 0;
    /**
     * Set to true whenever an enabled group holds ungranted background location; the shown code
     * never sets it back to false.
     */
    boolean needBackgroundLocation = false;
    /**
     * Holds the background-location dialog most recently built in requestMissingPermissions.
     */
    private AlertDialog permissionDialog = null;
    
    /**
     * Keeps groups in the order their first permission was added, which is the order
     * requestMissingPermissions asks for them.
     */
    class CPermissionManager
    {
        PackageManager packageManager;
        ArrayList<CPermissionGroup> permissionGroups = new ArrayList<CPermissionGroup>();

        CPermissionManager (PackageManager packageManager)
        {
            this.packageManager = packageManager;
        }

        /**
         * The group key is the description resource of the permission's platform group. If either
         * lookup throws, the key stays 0, so all such permissions share a single group with id 0.
         */
        void addPermission (String permission, boolean userRequired)
        {
            // Doubles as the group id and as the request code passed to requestPermissions, so
            // permissions whose groups share a description resource are requested together in one
            // system prompt.
            int groupDescription = 0;

            try
            {
                PermissionInfo permissionInfo = this.packageManager.getPermissionInfo(permission,
                                                                                      0);
                String group = permissionInfo.group;
                PermissionGroupInfo permissionGroupInfo = this.packageManager.getPermissionGroupInfo(group,
                                                                                                     0);
                groupDescription = permissionGroupInfo.descriptionRes;
            }
            catch (Exception e)
            {
            }

            // Appends a group only when no existing group has this key, so at most one group
            // exists per id and findGroup can return on the first match.
            CPermissionGroup permissionGroup = findGroup(groupDescription);
            if (permissionGroup == null)
            {
                permissionGroup = new CPermissionGroup(groupDescription);
                permissionGroup.addPermission(permission,
                                              userRequired);
                this.permissionGroups.add(permissionGroup);
            }
            else
            {
                permissionGroup.addPermission(permission,
                                              userRequired);
            }
        }

        /**
         * Linear search by id; returns null when no group has that id.
         */
        CPermissionGroup findGroup (int groupId)
        {
            for (CPermissionGroup group : this.permissionGroups)
            {
                if (group.groupId == groupId)
                    return group;
            }
            return null;
        }
    }

    /**
     * A set of permission names asked for in one request, under the group id as request code.
     */
    class CPermissionGroup
    {
        ArrayList<String> permissions = new ArrayList<String>();
        int groupId;
        boolean userRequired; // if some permission is marked user required,
                              // set it true.
        boolean disabled; // if user require the permission be disabled, set it
                          // to true.

        CPermissionGroup (int groupId)
        {
            this.groupId = groupId;
            this.userRequired = false;
            this.disabled = false;
        }

        /**
         * Duplicate names return before the userRequired update, so re-adding an existing
         * permission with true does not set the flag; otherwise the flag only ever turns on.
         */
        void addPermission (String permission, boolean userRequired)
        {
            for (String p : this.permissions)
            {
                if (p.equals(permission))
                    return;
            }
            this.permissions.add(permission);
            if (userRequired)
                this.userRequired = true;
        }

        /**
         * Disabled groups are skipped by requestMissingPermissions and checkPermissionsOnStart;
         * nothing in this class re-enables a group.
         */
        void disable ()
        {
            this.disabled = true;
        }
    }
    
    /**
     * Walks groups in order and acts on the first enabled group with any ungranted permission. At
     * most one request or dialog is issued per call, and its outcome comes back through
     * onRequestPermissionsResult with the group id as request code.
     */
    private void requestMissingPermissions()
    {
        for (CPermissionGroup group : permissionManager.permissionGroups)
        {
            if (group.disabled)
                continue;
            boolean permissionsNotGranted = false;
            for (String permission : group.permissions)
            {
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                               permission);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                {
                    permissionsNotGranted = true;
                    // Records that background location is still missing, even when the group is
                    // requested for other reasons.
                    if(permission.equals("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                        needBackgroundLocation = true;
                    }
                }
            }
            // A fully granted group is passed over so the next one can be checked.
            if (!permissionsNotGranted)
                continue;
            // API 29 and later: the first request, an API 29-only dialog, or a request split by
            // requestablePermissions.
            if (Build.VERSION.SDK_INT >= 29)
            {
                // the first request of this activity goes straight to the system
                if (requestAttempts == 0)
                {
                    String[] perms = requestablePermissions(group);
                    ActivityCompat.requestPermissions(
                            PermissionActivity.this,
                            perms,
                            group.groupId);
                    // This is the only place the counter changes, so every later call on API 29
                    // and later takes one of the two branches below.
                    requestAttempts = requestAttempts + 1;
                }
                else if (shouldShowBackgroundLocationDialog())
                {
                    // Reached only on API 29 with background location not granted (see
                    // shouldShowBackgroundLocationDialog); confirming requests the whole group at
                    // once.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setCancelable(false);
                    builder.setMessage(getString(R.string.bg_location_access_permission));
                    builder.setPositiveButton(
                            getString(R.string.confirm),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    dialog.dismiss();
                                    // Passes every permission of the group without splitting; on
                                    // API 29 requestablePermissions would return the same array.
                                    String[] perms = new String[group.permissions.size()];
                                    group.permissions.toArray(perms);
                                    ActivityCompat.requestPermissions(
                                            PermissionActivity.this,
                                            perms,
                                            group.groupId);
                                }
                            });
                    permissionDialog = builder.create();
                    // The dialog is shown only while the activity is not finishing; otherwise this
                    // pass ends with no request.
                    if (!isFinishing()) {
                        permissionDialog.show();
                    }
                }
                else
                {
                    String[] perms = requestablePermissions(group);
                    ActivityCompat.requestPermissions(
                            PermissionActivity.this,
                            perms,
                            group.groupId);
                }
            }
            else
            {
                // Below API 29 the whole group is requested in one prompt.
                String[] perms = new String[group.permissions.size()];
                group.permissions.toArray(perms);
                ActivityCompat.requestPermissions(
                        PermissionActivity.this,
                        perms,
                        group.groupId);
            }
            // Returning after the first pending group keeps a single request or dialog outstanding
            // at a time.
            return;
        }
        // Reached only when the list is empty or every enabled group is fully granted.
        finish();
    }
    
    /**
     * The message depends on the group's first permission only; for example, a group led by
     * GET_ACCOUNTS gets the contact message. Any permission not listed gives the empty string. A
     * group is created holding one permission, so get(0) has an element for any group that
     * findGroup returns.
     */
    private String getGroupMessage (int groupId)
    {
        String message = "";
        CPermissionGroup permissionGroup = this.permissionManager.findGroup(groupId);
        if (permissionGroup != null)
        {
            ArrayList<String> permissions = permissionGroup.permissions;
            Log.i("permission",
                  "alPermission size[ " + permissions.size() + " ]");
            switch (permissions.get(0))
            {
                case "android.permission.ACCESS_BACKGROUND_LOCATION":
                case "android.permission.ACCESS_COARSE_LOCATION":
                case "android.permission.ACCESS_FINE_LOCATION":
                    message = getString(R.string.request_permission_message_location);
                    break;
                case "android.permission.ACCESS_NOTIFICATION_POLICY":
                    message = getString(R.string.request_permission_message_notification);
                    break;
                case "android.permission.GET_ACCOUNTS":
                case "android.permission.READ_CONTACTS":
                    message = getString(R.string.request_permission_message_contact);
                    break;
                case "android.permission.RECORD_AUDIO":
                    message = getString(R.string.request_permission_message_microphone);
                    break;
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                    // From Android 11 the storage case uses the generic request message instead of
                    // the storage-specific one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        message = getString(R.string.request_permission_message);
                    } else {
                        message = getString(R.string.request_permission_message_storage);
                    }
            }
        }
        return message;
    }
    
    /**
     * Same mapping as getGroupMessage, but for a single permission, and it also covers
     * POST_NOTIFICATIONS; unlisted permissions give the empty string.
     */
    private String getPermissionMessage (String permission)
    {
        String message = "";
        switch (permission)
        {
            case "android.permission.ACCESS_BACKGROUND_LOCATION":
            case "android.permission.ACCESS_COARSE_LOCATION":
            case "android.permission.ACCESS_FINE_LOCATION":
                message = getString(R.string.request_permission_message_location);
                break;
            case "android.permission.ACCESS_NOTIFICATION_POLICY":
                message = getString(R.string.request_permission_message_notification);
                break;
            case "android.permission.GET_ACCOUNTS":
            case "android.permission.READ_CONTACTS":
                message = getString(R.string.request_permission_message_contact);
                break;
            case "android.permission.RECORD_AUDIO":
                message = getString(R.string.request_permission_message_microphone);
                break;
            case "android.permission.WRITE_EXTERNAL_STORAGE":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    message = getString(R.string.request_permission_message);
                } else {
                    message = getString(R.string.request_permission_message_storage);
                }
                break;
            case "android.permission.POST_NOTIFICATIONS":
                message = getString(R.string.request_permission_message_notification);
                break;
        }
        return message;
    }

    private boolean hasBackgroundLocation () {
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION");
        return PackageManager.PERMISSION_GRANTED == permissionCheck ;
    }

    private boolean isAndroidQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * From Android 11 (R), background location is asked for on its own, only after the other
     * members of its group are granted.
     */
    private String[] requestablePermissions (CPermissionGroup group) {
        String background = "android.permission.ACCESS_BACKGROUND_LOCATION";
        // Below Android 11, or when the group has no background location, the whole group is
        // returned. For example, a group of FINE, COARSE and BACKGROUND on Android 11 returns FINE
        // and COARSE while either is missing, and only BACKGROUND once both are granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !group.permissions.contains(background))
            return group.permissions.toArray(new String[group.permissions.size()]);
        // Set when any foreground member of the group is still ungranted.
        boolean othersMissing = false;
        ArrayList<String> others = new ArrayList<String>();
        for (String permission : group.permissions) {
            if (permission.equals(background))
                continue;
            others.add(permission);
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
                othersMissing = true;
        }
        // Foreground permissions are asked for first; background location is returned alone only
        // after all of them are granted.
        if (othersMissing)
            return others.toArray(new String[others.size()]);
        return new String[] { background };
    }

    /**
     * True only on API 29 (Q up to, but not including, R) and only while background location is
     * not granted.
     */
    private boolean shouldShowBackgroundLocationDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return false;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION");
        return PackageManager.PERMISSION_GRANTED != permissionCheck;
    }

    /**
     * Scans enabled groups only to update needBackgroundLocation, then either shows a
     * non-cancelable background-location notice or goes straight to requestMissingPermissions.
     */
    private void checkPermissionsOnStart() {
        for (CPermissionGroup group : permissionManager.permissionGroups)
        {
            if (group.disabled)
                continue;
            for (String permission : group.permissions)
            {
                int permissionCheck = ContextCompat.checkSelfPermission(this,
                        permission);
                if (permissionCheck != PackageManager.PERMISSION_GRANTED)
                {
                    if(permission.equals("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                        needBackgroundLocation = true;
                    }
                }
            }
        }
        // All three must hold: API 29 or later, background location not granted, and an enabled
        // group still missing it.
        if (isAndroidQOrLater() && !hasBackgroundLocation() && needBackgroundLocation) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(
                    getString(R.string.bg_location_access_declaration)
            );
            builder.setPositiveButton(
                    getString(R.string.turn_on),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            requestMissingPermissions();
                        }
                    }
            );

            builder.setNegativeButton(
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // finish runs the override below, so the preference flag and RESULT_OK
                            // are set before exitApp is called.
                            finish();
                            MobileApplication.getInstance().exitApp();
                        }
                    }
            );
            builder.create().show();
        } else {
            requestMissingPermissions();
        }
    }
    
    /**
     * groupId is the request code from onRequestPermissionsResult and must match a registered
     * group. A group that is not user-required, reached with the settings flag, is disabled
     * silently and the next group is requested. Otherwise a non-cancelable dialog offers a retry,
     * or the app's settings page, plus a keep-disabled button for groups that are not
     * user-required.
     */
    private void showGroupDialog (int groupId, boolean settingPage)
    {
        final boolean toSettings = settingPage;
        final CPermissionGroup group = this.permissionManager.findGroup(groupId);
        
        boolean required = group.userRequired;
        // registerPermissions adds every permission with userRequired true, so with the current
        // registrations this branch is skipped and the dialog has no negative button.
        if (!required && toSettings)
        {
            group.disable();
            this.requestMissingPermissions();
            return;
        }
        
        String message = getGroupMessage(groupId);
        
        String left = getString ((toSettings ? R.string.request_permission_dialog_setting : R.string.request_permission_dialog_allow));
        String right = getString (R.string.request_permission_dialog_keep_disable);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(left, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if( !toSettings ) {
                    requestMissingPermissions();
                }
                else{
                    // Opens the system details page for this package; after the user returns,
                    // onRestart re-runs the permission check from the start.
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                        .fromParts("package", getPackageName(), null));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        });
        // A required group has no way out but the positive button, because the dialog cannot be
        // cancelled.
        if( !required ) {
            builder.setNegativeButton(
                    right,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            group.disable();
                            requestMissingPermissions();
                        }
                    });
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /**
     * Per-permission variant of showGroupDialog: the message comes from getPermissionMessage, and
     * the negative button is always present.
     */
    private void showPermissionDialog(String permission, boolean settingPage)
    {
        final boolean toSettings = settingPage;
        
        String message = getPermissionMessage(permission);
        
        String left = getString ((toSettings ? R.string.request_permission_dialog_setting : R.string.request_permission_dialog_allow));
        String right = getString (R.string.request_permission_dialog_keep_disable);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setPositiveButton(left, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if( !toSettings ) {
                    requestMissingPermissions();
                }
                else{
                    Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri
                        .fromParts("package", getPackageName(), null));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        });
        builder.setNegativeButton(
                right,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Disables nothing, so requestMissingPermissions starts again from the
                        // same first pending group.
                        requestMissingPermissions();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
    
    /**
     * Every exit path through finish writes the string "true" to the private preferences file and
     * reports RESULT_OK, including the cancel button of the background-location notice.
     */
    @Override
    public void finish ()
    {
        SharedPreferences p = getSharedPreferences("polnav",
                                                   MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("share_pref_key_request_permissions",
                         Boolean.toString(true));
        editor.apply();
        
        setResult(RESULT_OK);
        super.finish();
    }
    
    /**
     * Adds permissions in the order they will be requested; repeated calls are harmless because
     * the same permission maps to the same group and duplicates are ignored.
     */
    void registerPermissions (boolean requestedOnce)
    {
        if (this.permissionManager == null)
        {
            this.permissionManager = new CPermissionManager(this.getPackageManager());
        }
        
        final int version = Build.VERSION.SDK_INT;
        
        // only requested up to Android 12
        if (version <= 31)
            this.permissionManager.addPermission("android.permission.WRITE_EXTERNAL_STORAGE",
                                                 true);
        this.permissionManager.addPermission("android.permission.GET_ACCOUNTS",
                                             true);
        this.permissionManager.addPermission("android.permission.ACCESS_FINE_LOCATION",
                                             true);
        this.permissionManager.addPermission("android.permission.ACCESS_COARSE_LOCATION",
                                             true);
        // READ_CONTACTS from Android 8 (O), background location from Android 10 (Q), notifications
        // from Android 13, and the location foreground-service permission from Android 14.
        if (version >= Build.VERSION_CODES.O)
            this.permissionManager.addPermission("android.permission.READ_CONTACTS",
                                                 true);
        if (version >= Build.VERSION_CODES.Q) {
            this.permissionManager.addPermission("android.permission.ACCESS_BACKGROUND_LOCATION",
                    true);
        }
        if (version >= Build.VERSION_CODES.TIRAMISU)
            this.permissionManager.addPermission("android.permission.POST_NOTIFICATIONS",
                                                 true);
        if (version >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            this.permissionManager.addPermission("android.permission.FOREGROUND_SERVICE_LOCATION",
                                                 true);
    }
    
    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reads back the flag that finish stores; any value other than "true" (ignoring case)
        // parses to false.
        String request = getSharedPreferences("polnav",
                                              MODE_PRIVATE).getString("share_pref_key_request_permissions",
                                                                      "");
        boolean requestedOnce = false;
        if (request != null)
            requestedOnce = Boolean.parseBoolean(request);
        this.registerPermissions(requestedOnce);
        checkPermissionsOnStart();
    }
    
    /**
     * Empty arrays mean the request was interrupted, so nothing is done. If every result is
     * granted, or grantResults is empty, the next group is requested. Otherwise only the first
     * permission that is still denied is handled.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            @NonNull String[] permissions,
                                            @NonNull int[] grantResults)
    {
        if (permissions.length == 0)
            return;

        boolean all_OK = true;
        if (grantResults.length > 0)
        {
            for (int grantResult : grantResults)
            {
                if (grantResult != PackageManager.PERMISSION_GRANTED)
                {
                    all_OK = false;
                    break;
                }
            }
        }
        if (all_OK)
        {
            this.requestMissingPermissions();
        }
        else
        {
            outerloop: for (String permission : permissions)
            {
                int permissionGranted = ContextCompat.checkSelfPermission(
                        this,
                        permission);
                if (permissionGranted == PackageManager.PERMISSION_GRANTED)
                    continue;
                            
                // When the system offers a rationale, API 30 and later show the single-permission
                // dialog that leads to settings, and older versions show the group dialog with a
                // retry button.
                boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                           permission);
                if (shouldShow)
                {
                    if (Build.VERSION.SDK_INT >= 30) {           // android 11 and above
                        showPermissionDialog(permission, true);
                        return;
                    } else {
                        this.showGroupDialog(requestCode, false);
                        return ;
                    }
                }
                else
                {
                    permissionGranted = ContextCompat.checkSelfPermission(
                            this,
                            permission);
                    // Without a rationale, API 33 and later use the permission dialog to settings,
                    // API 30 to 32 use the group dialog with the settings flag, and older versions
                    // use the group dialog with a retry button. If every listed permission already
                    // checks as granted, the loop ends without a dialog or request.
                    if (permissionGranted == PackageManager.PERMISSION_DENIED)
                    {
                        if (Build.VERSION.SDK_INT >= 33) {
                            showPermissionDialog(permission, true);
                            break outerloop;
                        } else if (Build.VERSION.SDK_INT >= 30) {
                            this.showGroupDialog(requestCode, true);
                            break outerloop;
                        }
                        else
                        {
                            this.showGroupDialog(requestCode, false);
                            break outerloop;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Runs when the user comes back from, for example, the settings page. Groups and
     * requestAttempts are kept, so disabled groups stay skipped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        checkPermissionsOnStart();
    }
}
