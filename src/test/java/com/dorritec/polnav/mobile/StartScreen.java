package com.dorritec.polnav.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (run on its own with -Dtest=StartScreen): does what a device does
 * when the launcher icon is tapped. Robolectric has already created the manifest's Application;
 * on a device with mounted shared storage, this starts the manifest's launcher activity, runs the
 * main looper a while, starts each activity the app asks for and hands back the results asked for
 * (the system's part), allows what the app asks permission for (the user's part), then prints the
 * activity in front with the text of its visible views and saves target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // the device's shared storage: mounted, with room
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 900000, 900000);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        if (launchers.isEmpty()) {
            System.out.println("No launcher activity in the manifest");
            return;
        }
        launch.setClassName(launchers.get(0).activityInfo.packageName, launchers.get(0).activityInfo.name);
        Activity front;
        try {
            front = show(launch);
        } catch (ClassNotFoundException e) {
            System.out.println("Launcher activity " + e.getMessage() + " is not in the build");
            return;
        }
        ArrayDeque<Activity> below = new ArrayDeque<>();  // the activities under the front one ...
        ArrayDeque<ShadowActivity.IntentForResult> starts = new ArrayDeque<>();  // ... and how each above was started
        for (int i = 0; i < 20; i++) {
            allow(front);
            if (front.isFinishing() && !below.isEmpty()) {  // back to the one below, with the result it asked for
                ShadowActivity.IntentForResult start = starts.pop();
                if (start.requestCode >= 0) {
                    shadowOf(below.peek()).receiveResult(start.intent, shadowOf(front).getResultCode(), shadowOf(front).getResultIntent());
                }
                front = below.pop();
                run(2);
            }
            ShadowActivity.IntentForResult next = shadowOf(front).getNextStartedActivityForResult();
            for (int s = 0; next == null && s < 60; s++) {  // the app's own work (setup threads) a while
                run(1);
                next = shadowOf(front).getNextStartedActivityForResult();
            }
            if (next == null || next.intent.getComponent() == null) break;
            below.push(front);
            starts.push(next);
            front = show(next.intent);
        }
        System.out.println("Activity shown: " + front.getClass().getName() + (front.isFinishing() ? " (finishing)" : ""));
        View root = front.getWindow().getDecorView();
        printTexts(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        run(3);
        return activity;
    }

    /** The user's Allow: the app's notice before a permission request confirmed, each request granted. */
    private static void allow(Activity activity) throws InterruptedException {
        ShadowActivity.PermissionsRequest answered = null;
        for (int i = 0; i < 10; i++) {
            AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
            if (notice != null && notice.isShowing() && ((ContextWrapper) notice.getContext()).getBaseContext() == activity) {
                notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                run(1);
            }
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked == null || asked == answered) return;
            shadowOf(activity).getNextStartedActivityForResult();  // the system's dialog that the request opened
            shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
            // every entry PERMISSION_GRANTED (0)
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
            answered = asked;
            run(1);
        }
    }

    /** Lets the main looper (and the app's own worker threads) run for a while. */
    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
