/*
 * Lets the user pick a detour distance on a vertical seek bar and asks the route planner for a car
 * detour of that length. The bar runs from 0 to 100 percent of a base distance read from the first
 * unvisited itinerary. Both the route button and startRouting set the routing flag and pause the
 * application task queue before planning, then mark the route updated, clear the flag and resume
 * the queue. startRouting runs on a private HandlerThread, which onDestroy quits. onResume
 * registers a routing progress dialog whose updates arrive through messageHandler.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.activities.BasicActivity;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.DialogManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.views.VerticalSeekbar;

import java.util.Locale;

@SuppressLint("HandlerLeak")
public class AlternateRoadActivity extends BasicActivity {

    private final String tag = "AlternateRoadActivity";


    private Handler workerHandler;
    private HandlerThread workerThread;

    VerticalSeekbar verticalSeekbar;

    TextView distanceLabel,progressText,distanceText;
    ItineraryManager navigationManager;
    Button routeButton;

    /**
     * Base distance set by updateAlternateDistance; 0 when no unvisited itinerary was found.
     */
    int distance;
    /** The detour distance chosen on the seek bar (shown in progressText). */
    int detourDistance;
    protected DialogManager dialogManager = DialogManager.getInstance();
    final String destinationKey = "destination";
    final String waypointKey = "waypoint";


    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            AppLogger.debug(tag, "progress value => "+progress);
            int dValue;

            // Integer percentage of the base distance. With distance 25000 and progress 40 this
            // gives 10000, which shows as "10km".
            dValue = (distance * progress) / 100;
            detourDistance = dValue;
            String distanceStr;
            // Strictly greater, so 1000 shows as "1000m", while 1999 becomes "1km" after integer
            // division.
            if (dValue > 1000) {
                distanceStr = String.format(Locale.US, "%dkm", dValue / 1000);
            } else {
                distanceStr = String.format(Locale.US, "%dm", dValue);
            }

            progressText.setText(distanceStr);
        }
    };


    View.OnClickListener routeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppLogger.debug(tag, "set distance => "+progressText.getText().toString());

            // The routing flag and the paused task queue bracket the planner call. The same flag
            // updates run whether or not the detour succeeds.
            navEngine.getCommonConfigures().setRouting(true);
            ((MobileApplication) getApplication()).getTaskQueue().pause();

            // On success the home screen is opened. On failure the planner is reset and only a
            // toast is shown, so the user stays on this screen.
            if(navEngine.getRoutePlanner().DetourByCar(detourDistance)){
                AppLogger.debug(tag, "Can Route");

                navigator.startHomeActivity(AlternateRoadActivity.this);
            }else{
                AppLogger.debug(tag, "Can not Route");
                navEngine.getRoutePlanner().Reset();
                Toast.makeText(AlternateRoadActivity.this,
                        getResources().getString(R.string.alternate_can_not_route), Toast.LENGTH_LONG).show();
            }

            ((MobileApplication) getApplication()).getTaskQueue().resume();
            navEngine.getCommonConfigures().setRouteUpdated(true);
            navEngine.getCommonConfigures().setRouting(false);
            ((MobileApplication) getApplication()).getTaskQueue().resume();
        }
    };

    IntPointer resultCode = new IntPointer(1);
	private String canNotRouteDests = "";

	/**
	 * Handles progress messages for the dialog stored under id 1: msg.obj carries the dialog and
	 * arg1 the progress.
	 */
	protected Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// route progress dialog
			case 1:
				DialogHelper.ProgressDialog2 progressDialog = (DialogHelper.ProgressDialog2) msg.obj;
				progressDialog.setProgress(msg.arg1);
				// A progress of 0 opens the dialog. Only a value above the dialog's maximum closes
				// it, so reaching exactly the maximum leaves it showing.
				if (msg.arg1 == 0) {
					AppLogger.debug(tag, "route dialog show !");
					progressDialog.show();
				} else {
					if (msg.arg1 > progressDialog.getMaxProgress()) {
						AppLogger.debug(tag, "DIALOG_ROUTE_PROGRESS: arrive max and dialog dismiss ");
						progressDialog.dismiss();
					}
				}

				break;
			default:
				break;
			}
		}
	};

	/**
	 * Stores this activity's handler and a new routing dialog under id 1 in the shared
	 * DialogManager, then hands the manager to the engine. messageHandler and startRouting's
	 * failure path both reach the dialog through that id.
	 */
	private void showRoutingProgress() {
		DialogHelper.ProgressDialog2 progressDialog = DialogHelper.createProgressDialog(AlternateRoadActivity.this, R.string.routing);
		dialogManager.setHandler(messageHandler);
		dialogManager.setAlertDialog(1, progressDialog);
		navEngine.set_dialog_manager(null, dialogManager);
	}

    /**
     * Four 24-character buffers filled by the planner's trip info calls and reused on each update.
     */
    WCharPointer firstTripInfo = new WCharPointer(24), secondTripInfo = new WCharPointer(24),
            thirdTripInfo = new WCharPointer(24), fourthTripInfo = new WCharPointer(24);

    /**
     * Takes the distance from the first itinerary not yet visited and shows it with a space before
     * the unit, for example "12 km". With no unvisited itinerary the label reads "0 m".
     */
    private void updateAlternateDistance() {
        distance = 0;

        int iItinTotal = navEngine.getNaviEngine().GetRoutePlanner().GetItineraryCount();
        for (int i = 0; i < iItinTotal; i++) {
            if (navEngine.getNaviEngine().GetRoutePlanner().IsItineraryVisited(i)) {
                continue;
            }

            navEngine.getNaviEngine().GetRoutePlanner().GetTripInfo2(i,
                    firstTripInfo,
                    secondTripInfo,
                    thirdTripInfo,
                    fourthTripInfo);

            // Only the first buffer is parsed, as a plain integer; text that is not an integer
            // throws NumberFormatException here.
            distance = Integer.parseInt(firstTripInfo.getString());

            // This overwrites the first and third buffers after the distance has been read; the
            // new first value is only logged.
            navEngine.getNaviEngine().GetRoutePlanner().GetTripInfoDistToWaypoint(firstTripInfo, thirdTripInfo);
            AppLogger.debug(tag, ">>>> setAlternateDistance dist[ "+firstTripInfo.getString()+ " ]");
            break;
        }
        String distanceStr;
        if (distance > 1000) {
            distanceStr = String.format(Locale.US, "%d km", distance / 1000);
        } else {
            distanceStr = String.format(Locale.US, "%d m", distance);
        }

        distanceText.setText(distanceStr);
    }

    /**
     * Builds a coordinate feature from the given x and y and adds it to the route planner as a via
     * point.
     */
    public void addViaPoint(int x, int y) {
        Polnav6.CSdkFeature viaFeatutre = navEngine.getDbFinder().CreateCoordinateFeature(x,
                y);
        navEngine.getRoutePlanner().AddVia(viaFeatutre);
    }

    public void refreshDisplay() {
        navigationManager.filterDestinations(true);
    }

    /**
     * Plans on the worker thread, and only when the planner has no route yet; otherwise the posted
     * task does nothing.
     */
    public void startRouting() {
        workerHandler.post(new Runnable() {

            @Override
            public void run() {
                boolean hasRoute = navEngine.getRoutePlanner().HasRoute();

                if (!hasRoute) {
                    navEngine.getCommonConfigures().setRouting(true);
                    ((MobileApplication) getApplication()).getTaskQueue()
                            .pause();
                    // Cleared before DoRoute so that a failure code reflects this attempt alone.
                    resultCode.put(0);

                    if (navEngine.getRoutePlanner().DoRoute(resultCode)) {
                        ActivityLauncher.getInstance().startHomeActivity(AlternateRoadActivity.this);
                    } else {

                        // On failure the itinerary flag is cleared, the progress dialog closes and
                        // the planner's code picks which leg is reported.
                        navigationManager.setItineraryFlag(false);
                        DialogManager.getInstance().getAlertDialog(1).dismiss();
                        showCanNotRouteDialog(resultCode.get(0));
                        }
                    navEngine.getCommonConfigures().setRouteUpdated(true);
                    navEngine.getCommonConfigures().setRouting(false);
                    ((MobileApplication) getApplication()).getTaskQueue()
                            .resume();

                }
            }
        });
    }

    final void showCanNotRouteDialog(int iReturn) {
        AppLogger.debug(tag, "canNotRouteDialog, iReturn[ "+iReturn+ " ]");

        // Uses the absolute value of the code. A code of -3 gives "(2)<->(3)"; a magnitude of 1
        // names the current car position as the start of the leg.
        int reduced = Math.abs(iReturn);
        if (reduced == 1) {
            canNotRouteDests = getResources().getString(R.string.itinerary_current_car_position)+"<->("+reduced+")";
        }else{
            canNotRouteDests = "("+(reduced-1)+")<->("+reduced+")";
        }
        AppLogger.debug(tag, "canNotRouteDialog, sCanNotRouteDests[ "+canNotRouteDests+ " ]");

        showCanNotRouteAlert();
    }

    public String getCanNotRouteDests() {
        return canNotRouteDests;
    }

    public void showCanNotRouteAlert(){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getResources().getString(R.string.itinerary_can_not_route));
        alertDialog.setMessage(getCanNotRouteDests()
                + getResources().getString(R.string.dilog_can_not_route_btw_destinations));
        alertDialog.setButton(
                getResources().getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    } });
        alertDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppLogger.debug(tag, "onCreate");
        super.onCreate(savedInstanceState);

        // Views, the worker thread and the itinerary manager exist only after a fresh start with
        // the app ready.
        if(savedInstanceState == null && application.isReady()){

            setContentView(R.layout.alternative_road_activity);
            Bundle extras = this.getIntent().getExtras();
            if(extras.getInt("TopActionBarId") != 0){
                setTitleResource(extras.getInt("TopActionBarId"));
            }
            verticalSeekbar = (VerticalSeekbar)findViewById(R.id.verticalSeekbar);
            verticalSeekbar.setContext(this);
            verticalSeekbar.setOnSeekBarChangeListener(seekBarListener);
            distanceText = (TextView)findViewById(R.id.alternate_distance);

            progressText = (TextView)findViewById(R.id.alternate_road_progress_value);
            progressText.setText(Integer.toString(1));
            routeButton = (Button)findViewById(R.id.alternate_road_route_btn);
            routeButton.setOnClickListener(routeClickListener);
            // The worker thread's looper backs workerHandler, so startRouting must not run before
            // this point.
            workerThread = new HandlerThread("Handler msg");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
            navigationManager = ItineraryManager.getInstance();
            updateAlternateDistance();
            // The detour starts at half the base distance. For a base of 25000 it is 12500 and
            // shows as "12km"; that replaces the initial "1" text.
            int dist = distance / 2;
            detourDistance = dist;


            String distanceStr;
            if (dist > 1000) {
                distanceStr = String.format(Locale.US, "%dkm", (int) (dist / 1000));
            } else {
                distanceStr = String.format(Locale.US, "%dm", (int) dist);
            }

            progressText.setText(distanceStr);
        }
    }
    @Override
	public void onResume() {
		AppLogger.debug(tag, "onResume");
		super.onResume();
		// Runs on every resume, so a new progress dialog replaces the one stored under id 1 each
		// time.
		showRoutingProgress();
	}

    @Override
    public void onDestroy() {
        // workerThread is null when onCreate skipped setup, hence the check.
        if (workerThread != null) {
            workerThread.quit();
        }
        super.onDestroy();
    }

}
