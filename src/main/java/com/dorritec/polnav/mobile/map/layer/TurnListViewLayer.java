/*
 * Shows the planned route one turn at a time. The prev and next buttons move an index kept in the
 * map view's view state. Each draw of this layer calls updateTurnView, which clamps that index,
 * fills native buffers with the turn's name and center, and moves, zooms and rotates the map to
 * that turn. With traffic purchased and a camera near the turn's highway position, an icon
 * appears; clicking it toggles a container whose CctvView plays the URL left in cctvUrlBuffer.
 * Opening shifts the map by half the camera area's size, and closing shifts it back.
 */
package com.dorritec.polnav.mobile.map.layer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.javacpp.BoolPointer;
import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.EventManager;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.CctvView;
import com.dorritec.polnav.mobile.views.HighwayCCTVView;

import org.jetbrains.annotations.NotNull;

import kotlin.Unit;

import timber.log.Timber;

public class TurnListViewLayer extends BasicLayer {
    private static final String LOG_TAG = "Traffic2";
    protected int actionBarHeight = 0;
    /**
     * Field initializers run after the BasicLayer constructor returns, so every view looked up
     * here must already be in this layer's hierarchy by then.
     */
    private final LinearLayout displayLayout = (LinearLayout) findViewById(R.id.map_turn_list_view_display_layout);
    private final View prevPageButton = (View) findViewById(R.id.map_turn_list_view_prev_page_button);
    private final View nextPageButton = (View) findViewById(R.id.map_turn_list_view_next_page_button);
    private final TextView pageCountText = (TextView) findViewById(R.id.map_turn_list_view_page_count_text);
    private final TextView roadText = (TextView) findViewById(R.id.map_turn_list_view_road_text);
    private final TextView cctvControl=(TextView)findViewById(R.id.turn_list_view_cctv_control);
    private final CctvView cctvView = (CctvView) findViewById(R.id.turn_list_view_cctv);
    private final ImageView cctvImage=(ImageView) findViewById(R.id.turn_list_cctv_image);
    private final ImageView cctvFlag=(ImageView)findViewById(R.id.turn_list_view_cctv_flag);
    private final ImageView cctvIcon=(ImageView)findViewById(R.id.turn_list_view_cctv_image);
    private final ViewGroup  cctvContainer=(ViewGroup)findViewById(R.id.turn_list_view_cctv_container);
    private final View cctvArea =findViewById(R.id.turn_list_view_cctv_area);

    /**
     * Reusable native wide-char buffers of 128 characters that GetTurnName fills with the turn's
     * name and destination on each update.
     */
    private final WCharPointer turnNameBuffer=new WCharPointer(128);
    private final WCharPointer turnDestBuffer=new WCharPointer(128);
    private final IntPointer turnTypeOut=new IntPointer();
    /**
     * Out-flag set by GetTurnName; when true the road text gets the localized towards prefix.
     */
    private final BoolPointer towardsFlag=new BoolPointer(1);
    /**
     * Index and count of the last rendered turn; -1 never equals a clamped index, so the first
     * update always runs.
     */
    private int lastTurnIndex = -1;
    private int lastTurnCount = -1;
    /**
     * Filled by GetTurnAtHighwayLocation with the highway id and a position string that is then
     * parsed with Integer.parseInt.
     */
    private WCharPointer highwayIdBuffer = new WCharPointer(128);
    private WCharPointer highwayKmBuffer = new WCharPointer(128);
    /**
     * Camera URL and id from GetNearestHighwayCCTVAtPosition; showCctv plays whatever URL is in
     * cctvUrlBuffer, so it is cleared when no camera is found.
     */
    private WCharPointer cctvUrlBuffer = new WCharPointer(256);
    private WCharPointer cctvIdBuffer = new WCharPointer(16);
    /**
     * Half the camera area's measured height and width, set when a camera is found; e.g. an area
     * 600 high gives cctvPanX 300, the vertical shift in portrait, while cctvPanY is the
     * horizontal shift in landscape.
     */
    float cctvPanX=0;
    float cctvPanY=0;
    /**
     * At most one auto-close timer runs; an earlier one is cancelled before a new one starts.
     */
    private CountDownTimer cctvTimer;
    /**
     * The CCTV icon and the control text share one listener, so both toggle the same container.
     */
    private void bindClickListeners() {
        prevPageButton.setOnClickListener(prevPageListener);
        nextPageButton.setOnClickListener(nextPageListener);
        cctvIcon.setOnClickListener(cctvClickListener);
        cctvControl.setOnClickListener(cctvClickListener);
    }

    /**
     * Toggles from the container's current visibility, with move true so the stream and map shift
     * follow the toggle.
     */
    private void onCctvClick(View view){
        showCctv(cctvContainer.getVisibility()!=View.VISIBLE,true);
    }

    private final View.OnClickListener cctvClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCctvClick(v);
        }
    };
    /**
     * Sets the player mode and routes its callbacks: a frame shows the bitmap and hides cctvFlag,
     * an error clears the image and shows cctvFlag.
     */
    private void initCctv(){
        cctvView.setMode(4);
        cctvView.setCallback(new HighwayCCTVView.CctvCallback() {
            @Override
            public void onProgress(@NotNull String phase) {

            }
            // Returns null typed as Unit to serve as the body of the lambda passed to
            // runOnMainThread.
            private Unit clearCctvFrame(){
                cctvImage.setImageBitmap(null);
                cctvFlag.setVisibility(View.VISIBLE);
                return null;
            }
            private Unit showCctvFrame(Bitmap bit){
                Timber.tag("Traffic2").d("TurnListViewLayer:onFrameUpdate:");
                cctvImage.setImageBitmap(bit);
                cctvFlag.setVisibility(View.INVISIBLE);
                return null;
            }
            @Override
            public void onFrame(@NotNull final Bitmap bitmap) {
                // The frame is handed to the main thread before the ImageView is touched, since
                // Android views may only be changed there.
                EventManager.INSTANCE.runOnMainThread(() -> showCctvFrame(bitmap));
            }

            @Override
            public void onError(@NotNull Exception e) {
                Timber.tag("Traffic2").d("TurnListViewLayer:catchException:"+e);
                EventManager.INSTANCE.runOnMainThread(() -> clearCctvFrame());

            }
        });
    }
    /**
     * With move false only the container visibility changes; stream, timer and map position are
     * left as they are. With move true, showing starts the stream and shifts the map one way, and
     * hiding stops it and shifts it back.
     */
    private void showCctv(boolean show,boolean move){
        cctvContainer.setVisibility(show?View.VISIBLE:View.INVISIBLE);
        if(!move)
            return;
        boolean isPortrait=activity.getScreenOrientation()== Configuration.ORIENTATION_PORTRAIT;
        int panx=0;
        int pany=0;
        // Example in portrait with cctvPanX 300: showing pans (0, 300) and hiding pans (0, -300),
        // so a show then a hide leaves the map where it was; landscape uses (-cctvPanY, 0) and
        // (cctvPanY, 0).
        if(show){
            if(isPortrait){
                panx=0;
                pany=(int)cctvPanX;
            }
            else{
                panx=(int)cctvPanY*-1;
                pany=0;
            }
            // Stopping first lets the player restart on the URL now in cctvUrlBuffer, which
            // changes with the turn.
            if(cctvView.isPlaying()){
                cctvView.stop();
            }
            cctvView.setUrl(cctvUrlBuffer.getString());
            Timber.tag("Traffic2").d("TurnListViewLayer:showCCTV:%d,%d",cctvContainer.getWidth(),cctvContainer.getHeight());
            cctvView.measure(cctvContainer.getWidth(), cctvContainer.getHeight());
            cctvView.play();

            // Stops the stream and hides the CCTV view after 5 seconds
            if(cctvTimer!=null){
                cctvTimer.cancel();
            }
            // onFinish acts only if the stream is still playing; if it has already stopped, the
            // container stays visible and the map is not shifted back.
            cctvTimer = new CountDownTimer(5000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    if (cctvView.isPlaying()) {
                        cctvView.stop();
                        showCctv(false,true);
                    }
                }
            }.start();
        }
        else{
            // Cancelling here keeps a pending onFinish from closing the view again later.
            if(cctvTimer!=null){
                cctvTimer.cancel();
                cctvTimer=null;
            }
            if(cctvView.isPlaying()){
                cctvView.stop();
            }
            if(isPortrait){
                panx=0;
                pany=(int)cctvPanX*-1;
            }
            else{
                panx=(int)cctvPanY;
                pany=0;
            }
        }
        mainController.getMapViewPanel().PanMap(panx,pany);
        mainController.redraw();
    }
    /**
     * Runs on every draw. It returns at once when there is no route, or when the clamped index and
     * turn count match the last render; otherwise each draw would re-center, re-zoom and redraw
     * the map.
     */
    private void updateTurnView() {
        if (!mainController.getRoutePlanner().HasRoute()) {
            return;
        }
        final int turnListSize=mainController.getRoutePlanner().GetTurnInfoCount();
        // Clamps the stored index into range, e.g. index 7 with 5 turns becomes 4 and -1 becomes
        // 0. It writes the value back so the paging buttons cannot push it past either end.
        final int targetIndex= Math.max(0,Math.min(activity.getMapView().getViewState().turnIndex,turnListSize-1));

        activity.getMapView().getViewState().turnIndex=targetIndex;
        if (this.lastTurnIndex == targetIndex && this.lastTurnCount == turnListSize) {
            return;
        }
        this.lastTurnIndex = targetIndex;
        this.lastTurnCount = turnListSize;
        // Page text is 1-based: index 2 of 5 turns shows 3/5.
        final String pageText= String.format("%d/%d",lastTurnIndex+1,lastTurnCount);
        pageCountText.setText(pageText);
        pageCountText.requestLayout();
        pageCountText.invalidate();
        final Polnav6.sdkTurnInfoId turnId=mainController.getRoutePlanner().GetNextTurn(targetIndex);
        // Cleared before each lookup so the flag reflects only this turn's call.
        towardsFlag.put(false);

        mainController.getNaviEngine().GetRoutePlanner().GetTurnName(turnId,turnNameBuffer,turnDestBuffer,towardsFlag,turnTypeOut);

        String turnName=mainController.adjustRoadName(turnNameBuffer);

        if(towardsFlag.get()){
            turnName= ResourceHelper.getInstance().getString(R.string.towards)+" "+turnName;
        }
        roadText.setText(turnName);

        // scratchX and scratchY receive the turn center, which becomes the map center at zoom
        // scale 0.2, rotated to the turn's orientation.
        mainController.getRoutePlanner().GetTurnCenter(turnId,scratchX,scratchY);
        mainController.getMapViewPanel().SetCenterXY(scratchX.get(), scratchY.get());
        mainController.setZoomScale(0.2f);
        mainController.getMapViewPanel().SetRotate(mainController.getRoutePlanner().GetTurnOrientation(turnId));
        mainController.redraw();
        // Camera lookups happen only with purchased traffic; otherwise only the icon is hidden and
        // the container is left alone.
        if(TrafficManager.getInstance().isTrafficPurchased()){
            if(mainController.getRoutePlanner().GetTurnAtHighwayLocation(turnId,highwayIdBuffer,highwayKmBuffer)){
                // Integer.parseInt throws NumberFormatException if the position text is not a
                // plain integer.
                if(mainController.getNaviEngine().GetNearestHighwayCCTVAtPosition(highwayIdBuffer,Integer.parseInt(highwayKmBuffer.getString()),1.0f,cctvUrlBuffer,cctvIdBuffer)){
                    cctvIcon.setVisibility(View.VISIBLE);
                    // (screenHeight - (screenHeight - h)) / 2 reduces to h / 2, so the shift is
                    // half the area's measured size, and 0 before the area has been measured.
                    cctvPanX=(float)(screenHeight-(screenHeight-cctvArea.getMeasuredHeight()))/2.0f;
                    cctvPanY=(float)(screenWidth-(screenWidth-cctvArea.getMeasuredWidth()))/2.0f;
                    // An already open container restarts playback on the new turn's camera.
                    if(cctvContainer.getVisibility()==View.VISIBLE){
                        showCctv(true,true);
                    }
                }
                else{
                    // Clearing the URL keeps a later showCctv from playing the previous turn's
                    // camera; with move false the container is only hidden.
                    cctvUrlBuffer.putString("");
                    cctvIdBuffer.putString("");
                    cctvIcon.setVisibility(View.INVISIBLE);
                    showCctv(false,false);
                }
            }
            else {
                showCctv(false,false);
                cctvIcon.setVisibility(View.INVISIBLE);
            }
        }
        else{
            cctvIcon.setVisibility(View.INVISIBLE);
        }

    }
    /**
     * Steps the index by one and re-renders; updateTurnView clamps it, so prev on the first page
     * yields the same index and the early return skips all work.
     */
    private final View.OnClickListener prevPageListener=new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            activity.getMapView().getViewState().turnIndex--;
            updateTurnView();
        }
    };
    private final View.OnClickListener nextPageListener=new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            activity.getMapView().getViewState().turnIndex++;
            updateTurnView();
        }
    };


    /**
     * This constructor binds no listeners and sets up no CCTV callbacks; only the Activity
     * constructor does.
     */
    public TurnListViewLayer(Context context) {
        super(context);
    }

    /**
     * Listeners and CCTV callbacks are set up in the body, after the field initializers have
     * looked up the views they use.
     */
    public TurnListViewLayer(Activity sourceActivity,int viewId) {
        super(sourceActivity,viewId);
        bindClickListeners();
        loadActionBarHeight();
        initCctv();
    }

    /**
     * While updates are paused, the layer draws its children without refreshing the turn.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {

        if (mainController.getCommonConfigures().isUpdatePaused()== true){
            super.dispatchDraw(canvas);
            return;
        }
        updateTurnView();
        super.dispatchDraw(canvas);
    }

    protected void loadActionBarHeight() {
        actionBarHeight = getResources()
                .getDimensionPixelSize(R.dimen.actionbar_height);
    }

}
