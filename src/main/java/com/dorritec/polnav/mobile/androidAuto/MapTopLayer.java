/*
 * Renders the Android Auto map overlays into bitmaps. renderLayer sizes a transparent canvas,
 * picks one create* builder by view type, draws that builder's image at the frame rectangle and
 * returns the whole canvas flipped vertically. The builders assemble widgets from the draw*
 * helpers: the road-name box, speed circle, camera or shoulder warnings, route and forbidden-road
 * banners, the lane image and the traffic route bar. The helpers read live values from
 * CarNavigationState, AndroidAutoManager and the route planner on every call. The single shared
 * instance carries state between calls, such as the screen size and margins set by renderLayer,
 * barHeight, the largeMode, enlarged and showTopLayer flags, and rectangles that one helper
 * records and another reads, so the order of helpers inside each builder matters.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.TrafficRouteBarView;

import com.dorritec.polnav.mobile.jni.Polnav6;
import app.guidance.AlertDetail;
import listeners.CarCallback;

/**
 * Reached only through getInstance, since the constructor is private and does nothing but log, so
 * every caller shares the fields below.
 */
public class MapTopLayer {

    public static final String TAG 	= "MapUiTopLayer";
    /**
     * View types accepted by renderLayer: 0 builds the main layer, 1 the full layer, 2 the blank
     * layer, 3 the route bar, 4 a fixed blue text banner, 5 the alternate layer, 6 the overlay and
     * 7 an empty bitmap; any other value draws nothing.
     */
    public static final int VIEW_TYPE_0	= 0;
    public static final int VIEW_TYPE_1	= 1;
    public static final int VIEW_TYPE_2	= 2;
    public static final int VIEW_TYPE_3	= 3;
    public static final int VIEW_TYPE_4	= 4;
    public static final int VIEW_TYPE_5	= 5;
    public static final int VIEW_TYPE_6	= 6;
    public static final int VIEW_TYPE_7	= 7;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MapTopLayer instance;

    private TrafficRouteBarView 	routeBarView;
    private TextView 				primaryTextView;
    private TextView 				secondaryTextView;
    private LinearLayout 			layout;

    /**
     * Segment colours and the car's grid position are filled only by restoreState and are consumed
     * by createRouteBarImage.
     */
    private int[]	trafficBarColors;
    /**
     * screenWidth and screenHeight are set by each renderLayer call, and screenHeight drives the
     * large-size thresholds at 600 and 605; barHeight is set only by the VIEW_TYPE_3 branch.
     */
    private int		carGridPosition,flagDistance,screenWidth,screenHeight,barHeight;
    private boolean showFlag;
    protected final IntPointer pixelBufferA	= new IntPointer();
    protected final IntPointer pixelBufferB	= new IntPointer();
    protected final IntPointer pixelBufferC	= new IntPointer();
    protected final IntPointer pixelBufferD	= new IntPointer();
    private Context context;
    private final int defaultMargin 	= 30;
    private final int topOffset 		= 90;
    /**
     * Both margins are recomputed on every renderLayer call, and only the VIEW_TYPE_4 banner reads
     * them.
     */
    private int leftMargin		= 20;
    private int rightMargin		= leftMargin+310;
    /**
     * Shared by several draw helpers; most of them reset it before testing screenHeight, so its
     * value reflects whichever helper ran last.
     */
    private boolean largeMode;
    /**
     * True only when drawBottomBitmap found a lane bitmap and drew it during the current
     * full-layer pass.
     */
    private boolean bottomImageDrawn;
    /**
     * bannerRect is the last banner drawn by any helper, screenRect is a copy of the frame
     * rectangle that every helper centres against, and nameBoxRect is the road-name box, recorded
     * even when it is not painted.
     */
    private Rect bannerRect,screenRect,nameBoxRect;
    private boolean highwayDrawn 	= false;
    private boolean routeFlagOn 	= false;
    /**
     * Only ever set to true by the road-name helpers once screenHeight reaches 600, so the larger
     * text stays in effect for later frames.
     */
    private boolean enlarged		= false;
    private int layoutHeight		= 0;
    private Rect lastBannerRect		= null;
    AlertDetail pendingRoadInfo 	= null;
    private AlertDetail cachedRoadInfo 		= null;
    private AlertDetail forbiddenRoadInfo	= null;
    /**
     * Reset to true at the start of each drawBottomBitmap call and cleared there when the lane
     * image drops to the bottom; drawRoadNameBox paints its box and text only while this is true.
     */
    boolean showTopLayer = true;


    private MapTopLayer() {
        Log.d(TAG, TAG+" construct");
    }

    /**
     * Lazily creates the shared instance on the first call and returns that same object on every
     * later call.
     */
    public static MapTopLayer getInstance(){
        if (instance==null) {
            instance = new MapTopLayer();
        };
        return instance;
    }

    /**
     * Restores the traffic-bar inputs from a saved Bundle; a missing int key yields 0, a missing
     * boolean yields false and a missing array yields null.
     */
    public void restoreState(Bundle savedInstanceState) {
        trafficBarColors 	= savedInstanceState.getIntArray("key_traffic_route_bar_color_array");
        carGridPosition 	= savedInstanceState.getInt("key_traffic_route_bar_car_grid_position");
        flagDistance 		= savedInstanceState.getInt("key_traffic_route_bar_flag_distance");
        showFlag 			= savedInstanceState.getBoolean("key_traffic_route_bar_show_flag");
    }

    /**
     * Builds one frame. gwith and gheight are the surface size and frameRect is where the layer
     * image is placed; the result is the rounded-size canvas, flipped vertically, except for
     * VIEW_TYPE_4, which returns the separate banner canvas instead.
     */
    public Bitmap renderLayer(int type, int gwith, int gheight, Rect frameRect) {
        leftMargin = 20;
        rightMargin = leftMargin+310;
        // Surfaces wider than 833 px widen the left margin to 27 and end the right margin 8 px
        // short of the frame's left edge; narrower ones use 5 px. For example, gwith 1280 with a
        // 400 px frame gives a leftMargin of 27 and a rightMargin of 872.
        if (gwith > 833) {
            rightMargin = gwith - frameRect.width() - 8;
            leftMargin +=7;
        } else
            rightMargin = gwith - frameRect.width() - 5;
        screenHeight = gheight;
        screenWidth=gwith;
        AndroidAutoManager.getInstance().setViewportWidth(screenHeight);
        AndroidAutoManager.getInstance().setViewportHeight(screenWidth);

        // The frame is copied, so later changes to the caller's rectangle do not move the widgets
        // drawn by the helpers.
        screenRect = new Rect(frameRect);
        // Each dimension is rounded up to 512, 1024 or 2048; for example, 800×480 gives a 1024×512
        // canvas, and anything over 1024 gives 2048.
        int bitmapWidth = 512;
        int bitmapHeight = 512;
        if (gwith>1024)
            bitmapWidth = 2048;
        else if (gwith>512)
            bitmapWidth = 1024;
        if (gheight>1024)
            bitmapHeight = 2048;
        else if (gheight>512)
            bitmapHeight = 1024;

        // The banner layer keeps the rounded height even when the overlay uses the real one
        int transHeight = bitmapHeight;
        // For an overlay at gheight 720, the layer canvas is 720 px tall while transHeight stays
        // at 1024.
        if (type == VIEW_TYPE_6) bitmapHeight = gheight;

// Transparent base
        Bitmap unbiasedBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
// below line is not necessary
        unbiasedBitmap.eraseColor(0);
        Canvas unbiasedCanvas = new Canvas(unbiasedBitmap);

        unbiasedCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        // While a search is active, outlines are drawn for layout checks: a 10 px red border
        // around the whole canvas, a yellow rectangle of the surface size anchored at the origin,
        // and the frame rectangle in blue.
        if (AndroidAutoManager.getInstance().isSearchActive()) {
// set up the Paint object
            Paint paint = new Paint();
            final int h = unbiasedCanvas.getHeight();
            final int w = unbiasedCanvas.getWidth();
            paint.setStrokeWidth(10);
            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
// draw the rectangle using the settings above
            unbiasedCanvas.drawLine(0,0,w, 0, paint);
            unbiasedCanvas.drawLine(w,0, w, h, paint);
            unbiasedCanvas.drawLine(w,h, 0, h, paint);
            unbiasedCanvas.drawLine(0,h, 0, 0, paint);

            int s_w = AndroidAutoManager.getInstance().getSurfaceWidth();
            int s_h = AndroidAutoManager.getInstance().getSurfaceHeight();

            paint.setStrokeWidth(5);
            paint.setColor(Color.YELLOW);
            paint.setStyle(Paint.Style.STROKE);
// draw the rectangle using the settings above
            unbiasedCanvas.drawLine(0,0,s_w, 0, paint);
            unbiasedCanvas.drawLine(s_w,0, s_w, s_h, paint);
            unbiasedCanvas.drawLine(s_w,s_h, 0, s_h, paint);
            unbiasedCanvas.drawLine(0,s_h, 0, 0, paint);

            paint.setStrokeWidth(5);
            paint.setColor(Color.BLUE);
            paint.setStyle(Paint.Style.STROKE);
// draw the rectangle using the settings above
            unbiasedCanvas.drawRect(screenRect, paint);
        }

        // This second canvas is drawn on only by the VIEW_TYPE_4 branch; every other type returns
        // the first canvas.
        Bitmap transparentBitmap = Bitmap.createBitmap(bitmapWidth, transHeight, Bitmap.Config.ARGB_8888);
// below line is not necessary
        transparentBitmap.eraseColor(0);
        Canvas transCanvas = new Canvas(transparentBitmap);

        transCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        Bitmap img = null;

        // In truck mode, AndroidAutoManager's street-limit check runs once per frame, before any
        // layer is built.
        if (PolnavAndroidApplication.getInstance().getRoutePlanner().IsTruckMode()) {
            AndroidAutoManager.getInstance().checkCurrentStreetLimit();
        }

        // Most builders get the frame size and are drawn at the frame's corner. VIEW_TYPE_2 gets
        // the full canvas height and is drawn at y 0, and VIEW_TYPE_5 fills the whole canvas from
        // the origin.
        switch (type) {
            case VIEW_TYPE_1: {
                img = createFullLayerBitmap(frameRect.width(), frameRect.height());
                unbiasedCanvas.drawBitmap(img, frameRect.left, frameRect.top,  null);
            }break;
            case VIEW_TYPE_0: {
                img = createMainLayerBitmap(frameRect.width(), frameRect.height());
                unbiasedCanvas.drawBitmap(img, frameRect.left, frameRect.top, null);
            }break;
            case VIEW_TYPE_2: {
                img = createBlankLayerBitmap(frameRect.width(), bitmapHeight);
                unbiasedCanvas.drawBitmap(img, frameRect.left, 0,null);
            }break;
            case VIEW_TYPE_3: {
                // barHeight has to be stored before createRouteBarBitmap runs, because
                // createRouteBarImage reads the field rather than a parameter; the bar bitmap is
                // also 20 px wider than the frame.
                barHeight = Math.round(frameRect.height());
                img = createRouteBarBitmap(frameRect.width()+20, frameRect.height());
                unbiasedCanvas.drawBitmap(img, frameRect.left, frameRect.top,null);
            }break;
            case VIEW_TYPE_5: {
                img = createAlternateLayerBitmap(bitmapWidth, bitmapHeight);
                unbiasedCanvas.drawBitmap(img, 0,0,null);
            }break;
            case VIEW_TYPE_6: {
                img = createOverlayBitmap(frameRect.width(), frameRect.height());
                unbiasedCanvas.drawBitmap(img, frameRect.left, frameRect.top, null);
            }break;
            case VIEW_TYPE_7: {
                img = createEmptyBitmap(frameRect.width(), frameRect.height());
                unbiasedCanvas.drawBitmap(img, frameRect.left, frameRect.top,null);
            }break;
            case VIEW_TYPE_4: {
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setAntiAlias(true);

                paint.setColor(Color.argb(255, 0, 102, 204));

                // The banner spans the margins horizontally and sits between 135 and 85 px above
                // the canvas bottom; with a transHeight of 512, that is y 377 to 427.
                transCanvas.drawRoundRect(leftMargin, transCanvas.getHeight()-135, rightMargin, transCanvas.getHeight()-85, 5, 5, paint);

                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                Rect bounds = new Rect();

                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                textPaint.setColor(Color.WHITE);
                textPaint.setTextSize(20);

                // The banner text is a fixed literal, measured twice below with the same result.
                String infoText = ""+"HWINfo";
                infoText+="  16km";

                textPaint.getTextBounds(infoText, 0, infoText.length(), bounds);

                bounds = new Rect();
                textPaint.getTextBounds(infoText, 0, infoText.length(), bounds);
                // x is the canvas width divided by 32 using integer division, so a 1024 px canvas
                // puts the text at x 32; the baseline is lifted by half the text height above y =
                // height - 90.
                transCanvas.drawText(infoText
                        , Math.round(transCanvas.getWidth()/32), transCanvas.getHeight()-90 - (bounds.height() / 2), textPaint);

// Matrix for flipping the bitmap
                Matrix flip = new Matrix();
                flip.preScale(1, -1);
// Use the custom flip
                Bitmap flippedBitmap = Bitmap.createBitmap(transparentBitmap, 0, 0, transparentBitmap.getWidth(), transparentBitmap.getHeight(), flip, true);

                return flippedBitmap;
            }
            default: {

            }
        }

// Matrix for flipping the bitmap
        Matrix flip = new Matrix();
        // preScale(1, -1) mirrors the image top to bottom, so the first row drawn on the canvas
        // becomes the last row of the returned bitmap.
        flip.preScale(1, -1);
// Use the custom flip
        Bitmap flippedBitmap = Bitmap.createBitmap(unbiasedBitmap, 0, 0, unbiasedBitmap.getWidth(), unbiasedBitmap.getHeight(), flip, true);

        return flippedBitmap;
    }

    /**
     * Needs the view's layout params to hold exact positive pixel sizes: they set both the bitmap
     * size and the EXACTLY measure specs, and Bitmap.createBitmap throws on a zero or negative
     * size. The view is laid out at the origin before it is drawn.
     */
    private Bitmap renderViewToBitmap(final View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getLayoutParams().width, view.getLayoutParams().height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(view.getLayoutParams().height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.draw(canvas);

        return bitmap;
    }

    /**
     * Draws nothing on the canvas; like the blank and alternate helpers below, it only triggers
     * MobileApplication's update.
     */
    private void drawBaseLayer(Canvas p, boolean useBigUI) {
        MobileApplication.getInstance().update();
    }
    private void drawBlankLayer(Canvas p) {
        MobileApplication.getInstance().update();
    }
    private void drawAlternateLayer(Canvas p) {
        MobileApplication.getInstance().update();
    }
    /**
     * Draws the road name in a rounded box near the bottom centre of the frame. When
     * AndroidAutoManager reports a pending forbidden-road callback, it also draws a red warning
     * banner near the top. It returns early when there is no road name.
     */
    private void drawRoadNameBox(Canvas p, boolean useBigUI) {
        String street = CarNavigationState.getInstance().getRoadName();
        if (street == null || street.isEmpty()) return;
        if (screenHeight>=600) enlarged = true;
        // Text Properties
        Paint textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint2.setTypeface(Typeface.DEFAULT_BOLD);

        // Day mode gets dark text on a near-white box; any other mode gets white text on a
        // near-black box.
        if (PolnavAndroidApplication.getInstance().getConfigManager().IsDayMode())
            textPaint2.setColor(Color.argb(229, 59, 59, 59));
        else
            textPaint2.setColor(Color.WHITE);
        textPaint2.setTextSize(24);
        if (enlarged) textPaint2.setTextSize(30);
        Rect bounds = new Rect();

        textPaint2.getTextBounds(street, 0, street.length(), bounds);

        // For example, an 800 px-wide frame with a 200×20 text bound gives x 285, x1 520, y at the
        // frame height minus 40, and a box bottom 18 px below y1.
        int x = (screenRect.width() - bounds.width()) / 2 - 15;
        int y = screenRect.height()- bounds.height()-20;
        int x1=x+ bounds.width()+35;
        int y1=y+ bounds.height();
        // The corner radius is half of the text height plus 20, computed with integer division
        // before the conversion to float; 20 px text gives a radius of 20.
        float rx = (y1+20-y)/2;
        float ry = rx;

// Rounded Rectangle
        Paint paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint3.setStyle(Paint.Style.FILL);

        if (PolnavAndroidApplication.getInstance().getConfigManager().IsDayMode())
            paint3.setColor(Color.argb(244, 255, 255, 255));
        else
            paint3.setColor(Color.argb(229, 20, 20, 20));

        Paint paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint4.setStyle(Paint.Style.STROKE);
        paint4.setStrokeWidth(1);

        if (PolnavAndroidApplication.getInstance().getConfigManager().IsDayMode())
            paint4.setColor(Color.argb(229, 220, 220, 220));
        else
            paint4.setColor(Color.argb(229, 64, 64, 64));
        if (showTopLayer) {
            p.drawRoundRect(x, y, x1, y1 + 18, rx, ry, paint3);
            p.drawRoundRect(x, y, x1, y1 + 18, rx, ry, paint4);
        }
        // Recorded even when the box is hidden, because drawBottomBitmap uses the box height on
        // its next pass.
        nameBoxRect = new Rect ( x, y, x1, y1+18);

        if (showTopLayer)
            p.drawText(street, (screenRect.width() - bounds.width()) / 2, screenRect.height()- bounds.height()+10, textPaint2);

        forbiddenRoadInfo = AndroidAutoManager.getInstance().getPendingCallback();
        if (forbiddenRoadInfo!=null) {
// Transparent base red box
            Log.e("auto_free_run", "Truck On Forbidden road");

            // The first element of the reason pair must be an Integer; it selects the restriction
            // icon, which is then scaled to 60 percent.
            Polnav6.fiImagePointer grNumber 	= PolnavAndroidApplication.getInstance().getRoutePlanner().GetTruckForbiddenReasonImage((Integer)forbiddenRoadInfo.getReason().getFirst());

            Bitmap mapRestrictedImage = PolnavAndroidApplication.getInstance().toBitmap(grNumber); // 제한된 도로

            int newWidth =  (int) Math.round(0.6 * mapRestrictedImage.getWidth());
            int newHeight = (int) Math.round(0.6 * mapRestrictedImage.getHeight());

            Bitmap resized = Bitmap.createScaledBitmap(mapRestrictedImage, newWidth, newHeight, true);

            Paint paint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint5.setTextSize(30);
            paint5.setColor(Color.WHITE);

            String restrictionReason = ResourceHelper.getInstance().getString(R.string.truck_restricted_road);
            bounds = new Rect();
            paint5.getTextBounds(restrictionReason, 0, restrictionReason.length(), bounds);

// x, y 최상단 문자열 위치
            x = (screenRect.width() - bounds.width())/ 3;
            if (enlarged) {
                Log.e("auto_free_run", "bIsEnlargeHW: ---");
                x +=  resized.getWidth() * 2;
            }
            y = (screenRect.height()/10)+ 32;
            // The width is 1.5 times the text width plus two fifths of it, both with integer
            // maths; 200 px of text gives a box 380 px wide, and the height is 5/4 of the icon
            // height.
            x1 = Math.round(bounds.width() * 3 / 2) + x + Math.round(bounds.width() * 2 / 5);
            y1 = y + Math.round(resized.getHeight() * 5 / 4);

// a new paint object for the fill
            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.argb(200, 255, 36, 36));
            // The corners use half the road-name box radius.
            p.drawRoundRect(x, y, x1, y1, rx/2, ry/2, fillPaint);

            p.drawBitmap(resized, x+4, y + (bounds.height()/5), fillPaint);

            bannerRect = new Rect ( x, y, x1, y1);

            Math.round(resized.getWidth() * 11 / 10);

            // The text baseline sits two thirds of the way down the banner, and the text starts
            // after the icon plus a third of its width.
            y1= y + (bannerRect.height()/3) + (bannerRect.height()/3);
// x, y 최상단 문자열 위치
            p.drawText(restrictionReason, x + 4 + Math.round(resized.getWidth() * 4 / 3), y1
                    , paint5);
        }
    }

    /**
     * Draws the tunnel or enforcement-camera badge above the bottom-right corner: an orange box
     * with a black border holding a mirrored camera image, a small unit label and a distance text.
     */
    private void drawCameraWarning(Canvas p, boolean useBigUI) {
        largeMode = false;
        if (screenHeight>=605) largeMode = true;
        int width = 70;
        if (largeMode) width = 140;
        // If the resource cannot be decoded as a bitmap, the drawable is rendered into a new
        // bitmap at its intrinsic size instead.
        Bitmap mapCameraImage = BitmapFactory.decodeResource(PolnavAndroidApplication.getInstance().getContext()
                        .getApplicationContext().getResources(),
                R.drawable.naviview_traffic_enforcement_camera_mark); // 고정식 카메라

        if (mapCameraImage == null) {
            Drawable icon1 = ResourcesCompat.getDrawable(PolnavAndroidApplication.getInstance().getContext().getResources(),
                    R.drawable.naviview_traffic_enforcement_camera_mark, null);
            mapCameraImage = Bitmap.createBitmap(icon1.getIntrinsicWidth(), icon1.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mapCameraImage);
            icon1.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon1.draw(canvas);
        }

        // Keeps the aspect ratio at the target width; for example, a 100×120 image at width 70
        // becomes 84 px tall.
        int imagePixelHeight = Math.round((mapCameraImage.getHeight()*((float)width/mapCameraImage.getWidth())));

        String speed 	= CarNavigationState.getInstance().getCameraFromPoint();
        String limit 	= CarNavigationState.getInstance().getCameraUnit();

        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setStyle(Paint.Style.FILL);

        paint2.setColor(Color.argb(255, 242, 177, 61));


        Paint textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

        Rect bounds = new Rect();

        textPaint2.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint2.setColor(Color.BLACK);
        paint2.setColor(Color.argb(255, 242, 177, 61));

        int x,y,x1,y1;

        p.getWidth();
        // The image top sits 161 px plus the image height above the canvas bottom, or 200 px plus
        // the image height in large mode.
        y = p.getHeight() - (imagePixelHeight + 161);
        if (largeMode) y = p.getHeight() - (imagePixelHeight + 200);

        int boxWidth = 75;
        int boxTop = 28;
        if (largeMode) {
            boxWidth = 150;
            boxTop = 35;
        }
        // The box is 75 px wide, or 150 px in large mode, and moves 5 px further left when the
        // traffic route bar occupies the right edge.
        x = p.getWidth() - boxWidth;
        if (AndroidAutoManager.getInstance().isTrafficRouteBarEnabled()) {
            x -= 5;
        }
        y1 = y - boxTop;

        int shiftX=0, shiftY=0;
        // If the box would start above the canvas, shiftX works out to x minus 5, which moves the
        // box to x 5. shiftY moves it down so the image bottom sits 5 px above the canvas bottom.
        if (y1<0) {
            shiftX = p.getWidth() - (p.getWidth()-x) - 5;
            shiftY = p.getHeight() - (y+imagePixelHeight) - 5;
        }

// Rounded Rectangle
        p.drawRoundRect(x-shiftX, y1+shiftY, screenRect.width()-5-shiftX, y+imagePixelHeight+2+shiftY, 6, 6, paint2);

        Paint paint6 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint6.setStyle(Paint.Style.STROKE);
        paint6.setColor(Color.BLACK);
        paint6.setStrokeWidth(3);
// Rounded Rectangle

        p.drawRoundRect(x-shiftX, y1+shiftY, screenRect.width()-5-shiftX, y+imagePixelHeight+2+shiftY, 6, 6, paint6);
        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1); // 가로 대칭

        // The image is shrunk by 10 px in each dimension so it fits inside the 3 px border, then
        // mirrored horizontally.
        imagePixelHeight -= 10; // 테두리
        Bitmap scaledDown = Bitmap.createScaledBitmap(mapCameraImage, width - 10, imagePixelHeight, true);
        mapCameraImage = Bitmap.createBitmap(scaledDown, 0, 0, scaledDown.getWidth(), scaledDown.getHeight(), matrix, true);

        // Centres the image within the box. With the frame as wide as the canvas, this is 0 for
        // the small box, or 2 when the route bar shifts the box left.
        int margin = ((screenRect.width() - 5)-x-width)/2;

        p.drawBitmap(mapCameraImage,x+margin-shiftX+5, (largeMode ? y-35 : y-28)+margin+shiftY+5,  new Paint(Paint.FILTER_BITMAP_FLAG));

        textPaint2.setTextSize(12);
        textPaint2.getTextBounds(limit, 0, limit.length(), bounds);
        int limitWidth = bounds.width();

        x1 = p.getWidth()-(limitWidth + 5);
        if (largeMode) y1 = p.getHeight()-210;
        else y1 = p.getHeight()-169;
        if (largeMode) y1 -= 5;
        x1 -= 5;

        p.drawText(limit, x1-shiftX, y1+margin+shiftY, textPaint2);

        // In large mode the speed text is measured at 22 px but drawn at 38 px, and the extra 35
        // px shift left is applied to a position computed from the smaller width.
        textPaint2.setTextSize(22);
        textPaint2.getTextBounds(speed, 0, speed.length(), bounds);

// x, y 최상단 문자열 위치
        x1 = p.getWidth()-5-limitWidth-bounds.width();
        if (largeMode) {
            textPaint2.setTextSize(38);
            y = p.getHeight()-203;
        } else {
            y = p.getHeight()-169;
        }

        if (largeMode) {
            x1 -= 35;
            p.drawText(speed, x1 - shiftX, y + margin + shiftY, textPaint2);
        } else {
            x1 -= 5;
            p.drawText(speed, x1 - shiftX, y + margin + shiftY, textPaint2);
        }
    }

    /**
     * Draws the top banner used by the main and full layers. A truck forbidden-road alert gets a
     * yellow two-line banner, but only while no route is active; otherwise, the road name is drawn
     * on a badge coloured by road class.
     */
    private void drawRouteNameBanner(Canvas p, boolean useBigUI) {
        largeMode = false;

        // The forbidden-street check runs first so that getRouteCallback returns the result for
        // the current position.
        AndroidAutoManager.getInstance().checkTruckForbiddenStreet();
        AlertDetail alertDetail = AndroidAutoManager.getInstance().getRouteCallback();

        if (alertDetail != null && !PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute()) {
            String placeName =  AndroidAutoManager.getInstance().getRouteDetail();
            // The sentinel name is replaced by the localized string, which needs the context set
            // through setContext or initialize.
            if (placeName.equalsIgnoreCase("anonymous_road"))
                placeName = context.getString(R.string.anonymous_road);
            placeName += "   "+AndroidAutoManager.getInstance().getRouteName();

            // The first line holds the place and route names; the second holds the localized
            // reason, the value with its localized unit, and the detail text.
            String infoText = placeName+"\n"+ ResourceHelper.getInstance().getLocalizedString((String) alertDetail.getReason().getSecond()) + " " +
                    alertDetail.getValue() + ResourceHelper.getInstance().getLocalizedString(alertDetail.getUnit())
                        + " " + alertDetail.getDetail();

            Bitmap largeicon = PolnavAndroidApplication.getInstance().toBitmap(PolnavAndroidApplication.getInstance().getRoutePlanner().GetTruckForbiddenReasonImage((Integer) alertDetail.getReason().getFirst()));

            Bitmap resized = Bitmap.createScaledBitmap(largeicon,
                    (int) Math.round((double) 0.6 * largeicon.getWidth()),
                    (int) Math.round((double) 0.6 * largeicon.getHeight()), true);

            Paint textPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint3.setTextSize(18);

            Rect textBounds = new Rect();
            textPaint3.getTextBounds(infoText, 0, infoText.length(), textBounds);
// x, y 최상단 문자열 위치
            int x = (screenRect.width() - textBounds.width()) / 2 - 12;
            int x1 = Math.round(textBounds.width() + x) - 20;
            int y1 = Math.round(textBounds.height() * 3);

            Paint paint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint5.setStyle(Paint.Style.FILL);
            paint5.setColor(Color.argb(255, 255, 210, 0));

            p.drawRoundRect(x, 1, x1, y1, 5, 5, paint5);

            // Both the current and last banner rectangles are updated together here.
            lastBannerRect = bannerRect = new Rect(x, 1, x1, y1);

            int y = Math.round(textBounds.height() / 5) + 1;
            x = (screenRect.width() - textBounds.width()) / 2;

            p.drawBitmap(resized, x, y, paint5);

            x += Math.round(resized.getWidth()*4/3);
            y = textBounds.height()+4;
            // Each line advances by the font's descent minus its ascent, which is the full line
            // height.
            for (String t : infoText.split("\n")) {
                p.drawText(t, x, y, textPaint3);
                y = (int) (y + (textPaint3.descent() - textPaint3.ascent()));
            }
        } else {
            if (!CarNavigationState.getInstance().isRoadNameVisible()) return;
            String street = CarNavigationState.getInstance().getRoadName();
            if (street == null || street.isEmpty()) return;

            if (screenHeight >= 600) enlarged = true;
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

            textPaint.setTextSize(22);
            if (enlarged) textPaint.setTextSize(26);

            Rect bounds = new Rect();

            textPaint.getTextBounds(street, 0, street.length(), bounds);

// assign the rectangle properties to the variables
            int x = (screenRect.width() - bounds.width()) / 2 - 12;
            int x1 = x + bounds.width() + 26;
            int y1 = (enlarged) ? 60 : 36;

            Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint2.setColor(Color.RED);
            paint2.setStyle(Paint.Style.FILL);
            Paint paint4 = new Paint();
            paint4.setStyle(Paint.Style.STROKE);
            paint4.setStrokeWidth(2);

            // Lane counts 3 and 4 give a blue badge and clear routeFlagOn; 1, 2 and 6 give a green
            // badge and set it. Any other count keeps the red fill, with the Paint default colour
            // on the text and the first outline.
            switch (CarNavigationState.getInstance().getLaneCount()) {
                case 3: // 고속도로 - 파랑
                case 4: {// 고속도로 - 파랑
                    routeFlagOn =false;
                    textPaint.setColor(Color.WHITE);
                    paint2.setColor(Color.argb(255, 0, 102, 204)); // 고속도로
                    paint4.setColor(Color.WHITE); // 고속도로
                }break;
                case 1: // 국도-녹색
                case 2: // 국도-녹색
                case 6: { // 외곽도
                    routeFlagOn = true;
                    textPaint.setColor(Color.WHITE);
                    paint2.setColor(Color.argb(255, 0, 144, 81)); // 국도
                    paint4.setColor(Color.WHITE); // 국도
                }break;
                default:
                    break;
            }

            // The badge is painted as a fill, then a 2 px outline, then a light-grey outline 0.5
            // px larger on every side.
            p.drawRoundRect(x, 1, x1, y1, 4, 4, paint2);

            p.drawRoundRect(x, 1, x1, y1, 4, 4, paint4);

            paint4.setColor(Color.argb(255, 238, 238, 238));
            p.drawRoundRect(x-(float)0.5, 1-(float)0.5, x1+(float)0.5, y1+(float)0.5, (float)4.5, (float)4.5, paint4);

            // The baseline is the text size plus 4, so 22 px text sits at y 26.
            int y = (int)textPaint.getTextSize();
            p.drawText(street, (screenRect.width() - bounds.width()) / 2, y+4,textPaint);
        }
    }

    /**
     * Draws the current speed in a circle at the bottom-right corner. When the speed limit is
     * exceeded, it also draws a red-ringed limit sign above it.
     */
    private void drawSpeedCircle(Canvas p, boolean useBigUI) {
        String speed = CarNavigationState.getInstance().getSpeedValue();
        String unit = CarNavigationState.getInstance().getSpeedUnit();
        String speed_limit = CarNavigationState.getInstance().getSpeedLimitText();
        boolean speederror = CarNavigationState.getInstance().isSpeedAlert();
        boolean over_speed = CarNavigationState.getInstance().isSpeedLimitExceeded();
        // A missing speed is shown as 0; the unit and limit strings are used without a null check.
        if (speed == null || speed.isEmpty()) speed = "0";
// a new paint object for the fill
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        largeMode = false;
        // The radius is 37 px, or 45 px once screenHeight reaches 600.
        if (screenHeight>=600) largeMode = true;
        int width = 37;
        if (largeMode) width = 45;
        // The centre sits one radius in from the right and bottom edges, so the circle touches
        // both; the route bar moves it 5 px left.
        int x = p.getWidth()-width;
        if (AndroidAutoManager.getInstance().isTrafficRouteBarEnabled()) {
            x -= 5;
        }
        int y = p.getHeight()-width;

        // A speed alert turns the circle red; otherwise it is dark grey, or a lighter grey when
        // the car display is in dark mode or the app is not in day mode.
        if (speederror) {
            paint2.setColor(Color.argb(232, 255, 0, 0));
        } else {
            paint2.setColor(Color.argb(232, 32, 32, 32));
            if (AndroidAutoManager.getInstance().isCarDarkMode() || !PolnavAndroidApplication.getInstance().getConfigManager().IsDayMode()) {
                paint2.setColor(Color.argb(232, 64, 64, 64));
            }
        }
        p.drawCircle(x,y,width, paint2);

// Text Properties
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect bounds = new Rect();

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.WHITE);

        if (largeMode) textPaint.setTextSize(42);
        else textPaint.setTextSize(30);

        textPaint.getTextBounds(speed, 0, speed.length(), bounds);
        p.drawText(speed, x-bounds.width()/2-2, y+bounds.height()/2-9, textPaint);

        textPaint.setTextSize(14);
        textPaint.getTextBounds(unit, 0, unit.length(), bounds);
        p.drawText(unit, x-bounds.width()/2, y+bounds.height()/2+14, textPaint);

        // The sign's centre is 3 radii plus 5 px above the bottom, leaving a 5 px gap above the
        // speed circle; at radius 37 it is 116 px up. A white disc 4 px smaller is drawn over the
        // red one to form the ring.
        if (over_speed) {
            int x2 = p.getWidth()-width;
            if (AndroidAutoManager.getInstance().isTrafficRouteBarEnabled()) x2 -= 5;
            int y2 = p.getHeight()-width*3-5;

            paint2.setColor(Color.RED);
            p.drawCircle(x2,y2,width, paint2);
            paint2.setColor(Color.WHITE);
            width -= 4;
            p.drawCircle(x2,y2,width, paint2);

            textPaint.setColor(Color.BLACK);
            if (largeMode) textPaint.setTextSize(42);
            else textPaint.setTextSize(28);
            textPaint.getTextBounds(speed_limit, 0, speed_limit.length(), bounds);
            p.drawText(speed_limit, x2-bounds.width()/2-2, y2+bounds.height()/2, textPaint);
        }

    }

    /**
     * Same layout as drawCameraWarning, but for speed-limit cameras: a dark box that can flash
     * red, a full-width mirrored image and no border.
     */
    private void drawSpeedCameraWarning(Canvas p, boolean useBigUI) {
        largeMode = false;
        if (screenHeight>=605) largeMode = true;
        int width = 70;
        if (largeMode) width = 140;
        // Camera type 1 selects the portable image and 2 the interval image; any other value keeps
        // the fixed-camera image.
        int cameraType  = CarNavigationState.getInstance().getCameraType();
        int imageId = R.drawable.naviview_speed_limit_camera_mark;
        Bitmap mapCameraImage = BitmapFactory.decodeResource(PolnavAndroidApplication.getInstance().getContext()
                .getApplicationContext().getResources(), R.drawable.naviview_speed_limit_camera_mark); // 고정식 카메라
        if (cameraType==1) {
            imageId = R.drawable.naviview_speed_limit_camera_portable_mark;
            mapCameraImage = BitmapFactory.decodeResource(PolnavAndroidApplication.getInstance().getContext()
                            .getApplicationContext().getResources(),
                    R.drawable.naviview_speed_limit_camera_portable_mark); // 이동식 카메라
        } else if (cameraType==2) {
            imageId = R.drawable.naviview_speed_limit_camera_interval_mark;
            mapCameraImage = BitmapFactory.decodeResource(PolnavAndroidApplication.getInstance().getContext()
                            .getApplicationContext().getResources(),
                    R.drawable.naviview_speed_limit_camera_interval_mark); // 구간식 카메라
        }

        // The fallback renders the same image that was chosen above from the camera type.
        if (mapCameraImage == null) {
            Drawable icon1 = ResourcesCompat.getDrawable(PolnavAndroidApplication.getInstance().getContext().getResources(),
                    imageId, null);
            mapCameraImage = Bitmap.createBitmap(icon1.getIntrinsicWidth(), icon1.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mapCameraImage);
            icon1.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon1.draw(canvas);
        }

        int imagePixelHeight = Math.round((mapCameraImage.getHeight()*((float)width/mapCameraImage.getWidth())));

        String speed 	= CarNavigationState.getInstance().getCameraFromPoint();
        String limit 	= CarNavigationState.getInstance().getCameraUnit();

        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setColor(Color.argb(215, 32, 32, 32));

        Paint textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);

        Rect bounds = new Rect();

        textPaint2.setTypeface(Typeface.DEFAULT_BOLD);

        textPaint2.setColor(Color.YELLOW);

        // A car display in dark mode takes priority over the speed-alert colours.
        if (AndroidAutoManager.getInstance().isCarDarkMode()) {
            paint2.setColor(Color.argb(215, 95, 95, 95));
        } else if (AndroidAutoManager.getInstance().checkSpeedAlert()) {
            textPaint2.setColor(Color.WHITE);
            // During a speed alert the box alternates every half second: alpha 100 in the second
            // half of each wall-clock second and alpha 215 in the first half.
            if (System.currentTimeMillis()%1000>500)
                paint2.setColor(Color.argb(100, 255, 0, 0)); // FlashRed
            else
                paint2.setColor(Color.argb(215, 255, 0, 0)); // FlashRed
        }


        int x,y,x1,y1;

        p.getWidth();
        y = p.getHeight() - (imagePixelHeight + 161);
        if (largeMode) y = p.getHeight() - (imagePixelHeight + 200);

        int boxWidth = 75;
        int boxTop = 28;
        if (largeMode) {
            boxWidth = 150;
            boxTop = 35;
        }
        x = p.getWidth() - boxWidth;
        if (AndroidAutoManager.getInstance().isTrafficRouteBarEnabled()) {
            x -= 5;
        }
        y1 = y - boxTop;

        // Same fallback as drawCameraWarning: the box moves to x 5 and is pulled down to 5 px
        // above the bottom.
        int shiftX=0, shiftY=0;
        if (y1<0) {
            shiftX = p.getWidth() - (p.getWidth()-x) - 5;
            shiftY = p.getHeight() - (y+imagePixelHeight) - 5;
        }

// Rounded Rectangle
        p.drawRoundRect(x-shiftX, y1+shiftY, screenRect.width()-5-shiftX, y+imagePixelHeight+2+shiftY, 6, 6, paint2);

        Matrix matrix = new Matrix();
        matrix.preScale(-1, 1); // 가로 대칭
        // Unlike drawCameraWarning, the image keeps its full target size because there is no
        // border inset.
        Bitmap scaledDown = Bitmap.createScaledBitmap(mapCameraImage, width, imagePixelHeight, true);
        mapCameraImage = Bitmap.createBitmap(scaledDown, 0, 0, scaledDown.getWidth(), scaledDown.getHeight(), matrix, true);

        int margin = ((screenRect.width() - 5)-x-width)/2;

        p.drawBitmap(mapCameraImage,x+margin-shiftX, (largeMode ? y-35 : y-28)+margin+shiftY,  new Paint(Paint.FILTER_BITMAP_FLAG));

        textPaint2.setTextSize(12);
        textPaint2.getTextBounds(limit, 0, limit.length(), bounds);
        int limitWidth = bounds.width();

        x1 = p.getWidth()-(limitWidth + 5);
        if (largeMode) y1 = p.getHeight()-210;
        else y1 = p.getHeight()-169;
        if (largeMode) y1 -= 5;
        x1 -= 5;

        p.drawText(limit, x1-shiftX, y1+margin+shiftY, textPaint2);

        textPaint2.setTextSize(22);
        textPaint2.getTextBounds(speed, 0, speed.length(), bounds);

// x, y 최상단 문자열 위치
        x1 = p.getWidth()-5-limitWidth-bounds.width();
        if (largeMode) {
            textPaint2.setTextSize(38);
            y = p.getHeight()-203;
        } else {
            y = p.getHeight()-169;
        }

        if (largeMode) {
            x1 -= 35;
            p.drawText(speed, x1 - shiftX, y + margin + shiftY, textPaint2);
        } else {
            x1 -= 5;
            p.drawText(speed, x1 - shiftX, y + margin + shiftY, textPaint2);
        }
    }
    private void drawEmptyOverlay(Canvas canvas3, boolean useBigUI) {

    }

    /**
     * Draws the open-shoulder sign while the car is on a highway whose shoulder is open right now;
     * truck mode suppresses it.
     */
    private void drawHighwayShoulder(Canvas p) {
        // Cleared first so that it is true only on passes where the sign was actually drawn.
        highwayDrawn = false;
        if (PolnavAndroidApplication.getInstance().getRoutePlanner().IsTruckMode()) return;
        if (!PolnavAndroidApplication.getInstance().getNaviEngine().IsOnHighway()) return;

        if (!PolnavAndroidApplication.getInstance().getNaviEngine().IsHighwayShoulderOpenNow()) return;
        // largeMode is only set here, never cleared, so below 605 it keeps whatever an earlier
        // helper in the same pass left; drawSpeedCircle sets it from 600 upward.
        if (screenHeight>=605) largeMode = true;
        int width = 70;
        if (largeMode) width = 140;
        int lid = R.drawable.highway_shoulder_open_zh;
        String locale;
        // On API 24 and above, the first default locale's language chooses the image, and anything
        // other than zh gets the English image; older versions always use the zh image.
        if (Build.VERSION.SDK_INT >= 24) {
            locale = LocaleList.getDefault().get(0).getLanguage();
        } else {
            locale = "zh";
        }

        if (!locale.equals("zh")) {
            lid = R.drawable.highway_shoulder_open_en;
        }
        Bitmap mapCameraImage = BitmapFactory.decodeResource(PolnavAndroidApplication.getInstance().getContext()
                .getApplicationContext().getResources(), lid); // 갓길 개방 중

        if (mapCameraImage == null) {
            Drawable icon1 = ResourcesCompat.getDrawable(PolnavAndroidApplication.getInstance().getContext().getResources(),
                    lid, null);
            mapCameraImage = Bitmap.createBitmap(icon1.getIntrinsicWidth(), icon1.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mapCameraImage);
            icon1.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            icon1.draw(canvas);
        }

        int imagePixelHeight = Math.round((mapCameraImage.getHeight()*((float)width/mapCameraImage.getWidth())));

        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setStyle(Paint.Style.FILL);
        paint2.setColor(Color.argb(85, 150, 150, 150));

        if (AndroidAutoManager.getInstance().isCarDarkMode()) {
            paint2.setColor(Color.argb(100, 50, 50, 50));
        }

        int gap = 5;

        // The image sits 5 px from the right edge, using the same vertical rule as the camera
        // badges.
        int x = p.getWidth() - width - gap;

        int y = p.getHeight()-(imagePixelHeight+161);
        if (largeMode) y = p.getHeight()-(imagePixelHeight+200);

        // Not enough room above: pin the image to the bottom-left corner
        if (y<0) {
            y = p.getHeight() - imagePixelHeight - gap;
            x = gap;
        }

        Matrix matrix = new Matrix();
        // The scaled image is copied with an identity matrix, so it is drawn unmirrored.
        Bitmap scaledDown = Bitmap.createScaledBitmap(mapCameraImage, width, imagePixelHeight, true);

        mapCameraImage = Bitmap.createBitmap(scaledDown, 0, 0, scaledDown.getWidth(), scaledDown.getHeight(), matrix, true);

        p.drawBitmap(mapCameraImage,x, y,  new Paint(Paint.FILTER_BITMAP_FLAG));

        highwayDrawn = true;
    }

    /**
     * Variant of drawRouteNameBanner used by the overlay. The forbidden-road banner here appears
     * whenever a route callback exists, with or without an active route, and its geometry and
     * road-name baseline differ.
     */
    public void drawRouteBanner(Canvas p) {
        largeMode = false;

        AndroidAutoManager.getInstance().checkTruckForbiddenStreet();
        AlertDetail alertDetail = AndroidAutoManager.getInstance().getRouteCallback();

        if (alertDetail == null) {
            if (!CarNavigationState.getInstance().isRoadNameVisible()) return;
            String street = CarNavigationState.getInstance().getRoadName();
            if (street == null || street.isEmpty()) return;

            if (screenHeight >= 600) enlarged = true;
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

            textPaint.setTextSize(22);
            if (enlarged) textPaint.setTextSize(26);

            p.getHeight();
            if (largeMode) p.getHeight();

            Rect bounds = new Rect();

            textPaint.getTextBounds(street, 0, street.length(), bounds);

// assign the rectangle properties to the variables
            int x = (screenRect.width() - bounds.width()) / 2 - 12;
            int x1 = x + bounds.width() + 26;
            int y1 = (enlarged) ? 60 : 36;

            Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint2.setColor(Color.RED);
            paint2.setStyle(Paint.Style.FILL);
            Paint paint4 = new Paint();
            paint4.setStyle(Paint.Style.STROKE);
            paint4.setStrokeWidth(2);

            switch (CarNavigationState.getInstance().getLaneCount()) {
                case 3: // 고속도로 - 파랑
                case 4: {// 고속도로 - 파랑
                    routeFlagOn =false;
                    textPaint.setColor(Color.WHITE);
                    paint2.setColor(Color.argb(255, 0, 102, 204)); // 고속도로
                    paint4.setColor(Color.WHITE); // 고속도로
                }break;
                case 1: // 국도-녹색
                case 2: // 국도-녹색
                case 6: { // 외곽도
                    routeFlagOn = true;
                    textPaint.setColor(Color.WHITE);
                    paint2.setColor(Color.argb(255, 0, 144, 81)); // 국도
                    paint4.setColor(Color.WHITE); // 국도
                }break;
                default:
                    break;
            }

            p.drawRoundRect(x, 1, x1, y1, 4, 4, paint2);

            p.drawRoundRect(x, 1, x1, y1, 4, 4, paint4);

            paint4.setColor(Color.argb(255, 238, 238, 238));
            p.drawRoundRect(x-(float)0.5, 1-(float)0.5, x1+(float)0.5, y1+(float)0.5, (float)4.5, (float)4.5, paint4);

            // The baseline is derived from the measured text height instead of the text size; 16
            // px bounds give a baseline of 19, or 26 when enlarged.
            y1 = (bounds.height() * 3 / 2) - 6;

            if (enlarged)
                y1 = (bounds.height() * 3 / 2) + 1;

            p.drawText(street, (screenRect.width() - bounds.width()) / 2, y1+1, textPaint);

        } else {
            String placeName =  AndroidAutoManager.getInstance().getRouteDetail();
            if (placeName.equalsIgnoreCase("anonymous_road"))
                placeName = context.getString(R.string.anonymous_road);
            placeName += "   "+AndroidAutoManager.getInstance().getRouteName();

            String infoText = placeName+"\n"+ ResourceHelper.getInstance().getLocalizedString((String) alertDetail.getReason().getSecond()) + " " +
                    alertDetail.getValue() + ResourceHelper.getInstance().getLocalizedString(alertDetail.getUnit())
                        + " " + alertDetail.getDetail();

            Bitmap largeicon = PolnavAndroidApplication.getInstance().toBitmap(PolnavAndroidApplication.getInstance().getRoutePlanner().GetTruckForbiddenReasonImage((Integer) alertDetail.getReason().getFirst()));

            Bitmap resized = Bitmap.createScaledBitmap(largeicon,
                    (int) Math.round((double) 0.6 * largeicon.getWidth()),
                    (int) Math.round((double) 0.6 * largeicon.getHeight()), true);

            Paint textPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint3.setTextSize(18);

            Rect textBounds = new Rect();
            textPaint3.getTextBounds(infoText, 0, infoText.length(), textBounds);
// x, y 최상단 문자열 위치
            int x = (screenRect.width() - textBounds.width()) / 2 - 12;
            // Integer maths: 200 px of text gives a box 250 px wide, starting 12 px left of the
            // text's centred position and four text-heights tall.
            int x1 = Math.round(textBounds.width() * 5 / 4 + x);
            int y1 = Math.round(textBounds.height() * 4);

            Paint paint5 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint5.setStyle(Paint.Style.FILL);
            paint5.setColor(Color.argb(255, 255, 210, 0));

            p.drawRoundRect(x, 1, x1, y1, 5, 5, paint5);

            lastBannerRect = bannerRect = new Rect(x, 1, x1, y1);

            // The icon sits two fifths of a text-height down, and the text starts after the icon
            // plus a quarter of its width.
            int y = Math.round(textBounds.height() * 2 / 5) + 1;
            x = (screenRect.width() - textBounds.width()) / 2;

            p.drawBitmap(resized, x, y, paint5);

            x += Math.round(resized.getWidth()*5/4);
            y = textBounds.height()+10;

            for (String t: infoText.split("\n")) {
                p.drawText(t, x, y, textPaint3);
                y = (int) (y + (textPaint3.descent() - textPaint3.ascent()));
            }
        }
    }

    /**
     * Draws the route bar flush with the bottom edge and 2 px in from the right edge.
     */
    public void drawRouteBarBottom(Canvas canvas) {
        Bitmap icon = createRouteBarImage();
        canvas.drawBitmap(icon, canvas.getWidth() - icon.getWidth() - 2, canvas.getHeight() - icon.getHeight(), null);
    }

    /**
     * Returns a fully transparent bitmap of the given size; Bitmap.createBitmap throws if either
     * size is zero or negative.
     */
    public Bitmap createEmptyBitmap(int gwith, int gheight) {

        Bitmap transparentBitmap = Bitmap.createBitmap(gwith, gheight, Bitmap.Config.ARGB_8888);
// below line is not necessary
        transparentBitmap.eraseColor(0);
        return transparentBitmap;
    }

    /**
     * Order matters: the road-name box is drawn first, then the speed circle, then one warning
     * badge. The route-name banner goes last so that it covers anything beneath it at the top.
     */
    public Bitmap createMainLayerBitmap(int gwith, int gheight) {

        Bitmap transparentBitmap = Bitmap.createBitmap(gwith, gheight, Bitmap.Config.ARGB_8888);
// below line is not necessary
        transparentBitmap.eraseColor(0);
        Canvas transCanvas = new Canvas(transparentBitmap);

        transCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        drawRoadNameBox(transCanvas, false);
        drawBaseLayer(transCanvas, false);
        drawSpeedCircle(transCanvas, false);
        // A speed camera takes priority over a tunnel camera, and the shoulder sign is tried only
        // when neither is ahead.
        if (CarNavigationState.getInstance().isSpeedCameraAhead()) {
            drawSpeedCameraWarning(transCanvas, false);
        } else {
            if (CarNavigationState.getInstance().isTunnelCameraAhead())
                drawCameraWarning(transCanvas, false);
            else drawHighwayShoulder(transCanvas);
        }
        drawRouteNameBanner(transCanvas, false);

        return transparentBitmap;
    }

    /**
     * Builds the overlay used for VIEW_TYPE_6; while guidance audio is playing, only the
     * base-layer update runs and the bitmap stays empty.
     */
    public Bitmap createOverlayBitmap(int gwith, int gheight) {

        Bitmap transparentBitmap = Bitmap.createBitmap(gwith, gheight, Bitmap.Config.ARGB_8888);
        transparentBitmap.eraseColor(Color.argb(128, 0, 0, 255));
        Canvas transCanvas = new Canvas(transparentBitmap);

        // The CLEAR draw turns every pixel transparent, including the blue fill above, so drawing
        // starts from an empty layer.
        transCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        drawBaseLayer(transCanvas, false);
        if (!AndroidAutoManager.getInstance().isGuidanceAudio()) {
            drawRoadNameBox(transCanvas, false);

            drawSpeedCircle(transCanvas, false);
            if (CarNavigationState.getInstance().isSpeedCameraAhead()) {
                drawSpeedCameraWarning(transCanvas, false);
            } else {
                if (CarNavigationState.getInstance().isTunnelCameraAhead())
                    drawCameraWarning(transCanvas, false);
                else drawHighwayShoulder(transCanvas);
            }
            drawRouteBanner(transCanvas);
        }
        return transparentBitmap;
    }


    /**
     * Blank transparent layer; its helper only triggers the application update.
     */
    public Bitmap createBlankLayerBitmap(int gwith, int gheight) {

        Bitmap transparentBitmap = Bitmap.createBitmap(gwith, gheight, Bitmap.Config.ARGB_8888);
// below line is not necessary
        transparentBitmap.eraseColor(0);
        Canvas transCanvas = new Canvas(transparentBitmap);

        transCanvas.drawColor(0, PorterDuff.Mode.CLEAR);

        drawBlankLayer(transCanvas);
        return transparentBitmap;
    }
    /**
     * Full layer: lane image first, then the same widgets as the main layer, drawn in the same
     * order.
     */
    public Bitmap createFullLayerBitmap(int gwith, int gheight) {

        Bitmap transparentBitmap = Bitmap.createBitmap(gwith, gheight, Bitmap.Config.ARGB_8888);
// below line is not necessary
        transparentBitmap.eraseColor(0);
        Canvas transCanvas = new Canvas(transparentBitmap);

        transCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        // Must come first, because it resets showTopLayer and may clear it, and drawRoadNameBox
        // reads that flag right after.
        drawBottomBitmap(transCanvas, true);

        drawRoadNameBox(transCanvas, true);
        drawBaseLayer(transCanvas, true);
        drawSpeedCircle(transCanvas, true);

        if (CarNavigationState.getInstance().isSpeedCameraAhead()) {
            drawSpeedCameraWarning(transCanvas, true);
        } else {
            if (CarNavigationState.getInstance().isTunnelCameraAhead())
                drawCameraWarning(transCanvas, true);
            else drawHighwayShoulder(transCanvas);
        }
        drawRouteNameBanner(transCanvas, true);
        return transparentBitmap;
    }

    /**
     * Alternate layer: transparent, apart from whatever the application update causes elsewhere.
     */
    public Bitmap createAlternateLayerBitmap(int gwith, int gheight) {

        Bitmap transparentBitmap = Bitmap.createBitmap(gwith, gheight, Bitmap.Config.ARGB_8888);
// below line is not necessary
        transparentBitmap.eraseColor(0);
        Canvas transCanvas = new Canvas(transparentBitmap);

        transCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        drawAlternateLayer(transCanvas);
        return transparentBitmap;
    }

    /**
     * Draws the lane guidance image, when there is one, centred above the road-name box. If that
     * position would be too high, or a dialog is showing, it moves the image to the bottom and
     * hides the road-name box.
     */
    private void drawBottomBitmap(Canvas p, boolean useBigUI) {
        bottomImageDrawn = false;
        showTopLayer = true;
        Bitmap bottomImage = CarNavigationState.getInstance().getLaneBitmap();
        if (bottomImage != null) {
            // Scales to a 64 px height while keeping the aspect ratio; a 200×100 image becomes
            // 128×64.
            int newWidth       = Math.round((64 / (float) bottomImage.getHeight()) * bottomImage.getWidth());
            Bitmap resized     = Bitmap.createScaledBitmap(bottomImage, newWidth, 64, true);
            int imagePixelWidth = newWidth;
            int imagePixelHeight = 64;
            int gp = 0;
            // nameBoxRect comes from the previous pass, since drawRoadNameBox runs after this
            // method; before any box exists, its height counts as 0.
            int y = p.getHeight()-(imagePixelHeight+(nameBoxRect != null ? nameBoxRect.height() : 0));

            // The visible limit: for example, a 720 px surface at zoom scale 0.25 gives 540.
            float full_h = (AndroidAutoManager.getInstance().getSurfaceHeight()-(AndroidAutoManager.getInstance().getSurfaceHeight()* AndroidAutoManager.getInstance().getZoomScale()));

            // If the image's lower edge, frame top plus y plus 32, would sit above that limit, the
            // image drops to 46 px above the canvas bottom and the road-name box is hidden;
            // otherwise it moves 14 px down.
            if ((screenRect.top + y+18) +14 < full_h || AndroidAutoManager.getInstance().isDialogShown()) {
                y = p.getHeight()-46;
                showTopLayer = false;
            } else y += 14;
            p.drawBitmap(resized, gp+ ((p.getWidth() - gp) - imagePixelWidth) / 2, y, null);

            bottomImageDrawn = true;
        }
    }

    /**
     * Transparent canvas of the requested size, with the route bar drawn at its bottom-right
     * corner.
     */
    public Bitmap createRouteBarBitmap(int gwith, int gheight) {

        Bitmap transparentBitmap = Bitmap.createBitmap(gwith, gheight, Bitmap.Config.ARGB_8888);
// below line is not necessary
        transparentBitmap.eraseColor(0);
        Canvas transCanvas = new Canvas(transparentBitmap);

        transCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
        drawRouteBarBottom(transCanvas);
        return transparentBitmap;
    }

    /**
     * Builds a 15 px-wide vertical bar barHeight pixels tall, using a TrafficRouteBarView fed with
     * the restored segment colours and car position, and renders it to a bitmap. It needs the
     * context, and a barHeight above 0 from an earlier VIEW_TYPE_3 frame.
     */
    public Bitmap createRouteBarImage() {
        LinearLayout layout = new LinearLayout(context);

        layoutHeight = barHeight;
        // The bar height is also passed to AndroidAutoManager.setManeuverCount on every build.
        AndroidAutoManager.getInstance().setManeuverCount(layoutHeight);

        LinearLayout.LayoutParams layoutViewLayoutParams = new LinearLayout.LayoutParams(15, layoutHeight);
        layout.setLayoutParams(layoutViewLayoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);

        routeBarView = new TrafficRouteBarView(context);
        LinearLayout.LayoutParams routeBarViewLayoutParams = new LinearLayout.LayoutParams(15, layoutHeight, 1);
        routeBarViewLayoutParams.weight = 0.5f;
        routeBarView.setLayoutParams(routeBarViewLayoutParams);

        routeBarView.setSegmentColors(trafficBarColors);
        routeBarView.setSelectedIndex(carGridPosition);

        layout.addView(routeBarView, routeBarViewLayoutParams);

        return renderViewToBitmap(layout);
    }

    /**
     * Stores the context used for localized strings and for building the route-bar views.
     */
    public void setContext(Context ctx) {
        context = ctx;
    }

    /**
     * Attaches TrafficManager with the car callback, then stores the context for the drawing
     * helpers.
     */
    public void initialize(Context context, CarCallback carCallback){
        TrafficManager.getInstance().attach(context, carCallback);
        setContext(context);
    }
}
