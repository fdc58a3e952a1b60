/*
 * Shows a photo whose path comes from the intent, together with its name and, when its EXIF data
 * holds a location, its latitude and longitude. onCreate reads the extras and the EXIF location
 * into coordinates, then bindViews decodes a downsampled, rotated bitmap. The choose button is
 * enabled only for a photo with a location that the engine's finder does not flag. Choosing finds
 * or creates a record for the scaled coordinates, rewrites and saves it when its status is 2 or 3,
 * and opens the map activity with its id.
 */
package com.dorritec.polnav.mobile.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.BasePrefixedValue;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.LatitudeCoordinate;
import com.dorritec.polnav.mobile.comm.LongitudeCoordinate;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.util.ExifUtils;

public class PhotoReviewDetailActivity extends BasicActivity
{
    private String photoName;

    private String photoPath;
    private int orientation;
    /**
     * Degrees are turned into ints by multiplying and truncating toward zero; for example,
     * 25.03412 becomes 2503412 and -121.5 becomes -12150000, well within int range for any valid
     * coordinate.
     */
    private final int coordinateScale = 100000;
    /**
     * Index 0 is shown as latitude and index 1 as longitude in bindViews.
     */
    private final float[] coordinates = new float[2];
    private boolean hasGps = false;

    private final View.OnClickListener chooseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {

            PoiMarker marker;
            // The scaled longitude is passed before the scaled latitude.
            marker = navEngine.findOrCreateNamedRecord(
                    photoName,
                    6,
                    (int) (coordinates[1] * coordinateScale),
                    (int) (coordinates[0] * coordinateScale)
                    );

            if (marker.getStatus() == 2 || marker.getStatus() == 3)
            {
                marker.setAlias(photoName);
                marker.setTag(marker.getDisplayLabel());
                // sortOrder and level take the scaled longitude, and priority and score take the
                // scaled latitude.
                marker.setSortOrder((int) (coordinates[1] * coordinateScale));
                marker.setPriority((int) (coordinates[0] * coordinateScale));
                marker.setLevel((int) (coordinates[1] * coordinateScale));
                marker.setScore((int) (coordinates[0] * coordinateScale));
                navEngine.saveHistory(marker);
            }

            ActivityLauncher launcher = null;
            launcher = ActivityLauncher.getInstance();

            Bundle bd = new Bundle();
            // The map activity receives the record id under "primary_key" and its title under
            // "map_action_bar_title".
            bd.putLong("primary_key",
                       marker.getId());
            bd.putString("map_action_bar_title", PhotoReviewDetailActivity.this.getString(R.string.gps_picture));
            launcher.startActivityForTask(
                    PhotoReviewDetailActivity.this,
                    bd,
                    ActivityLauncher.POLNAV_MAP_CLASS_NAME);
        }
    };
    private final View.OnClickListener cancelClickListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            onBackPressed();
        }
    };

    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When recreated with saved state, or when access is not allowed, this returns before any
        // layout is set.
        if (savedInstanceState != null)
            return ;
        if (!application.isAccessAllowed())
            return;
        setContentView(R.layout.gps_picture_popupwindow);
        setTitleResource(R.string.gps_picture);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
        {
            this.photoPath = bundle.getString("gps_photo_full_path");
            this.photoName = bundle.getString("gps_photo_name");
            this.orientation = bundle.getInt("gps_photo_orientation", 0);
            // Without extras, hasGps stays false and the choose button is disabled in bindViews.
            this.hasGps = ExifUtils.readExifLocation(photoPath, coordinates);
        }
        bindViews();
    }

    private String formatLabel(int strId, BasePrefixedValue coordinateValue)
    {
        return getString(strId) +
               ":" +
               coordinateValue.toString();
    }

    private void bindViews()
    {
        ImageView photo = (ImageView)findViewById(R.id.gps_picture_popupwindow_imgview);
        TextView name = (TextView)findViewById(R.id.gps_picture_popupwindow_txtview_picture_title);

        Button btnChoose = (Button) findViewById(R.id.gps_picture_popupwindow_btn_choose);
        Button btnCancel = (Button) findViewById(R.id.gps_picture_popupwindow_btn_cancel);

        if (photoPath != null)
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The first decode only fills outWidth and outHeight; no pixels are loaded.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photoPath, opts);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            // Both divisions are done on ints before widening; for example, a 4000x3000 photo on a
            // 1080x2340 screen gives 3 and 1, so inSampleSize is 3.
            double widthRatio = opts.outWidth / dm.widthPixels;
            double heightRatio = opts.outHeight / dm.heightPixels;
            int filesize = (int) Math.max(widthRatio, heightRatio);
            opts.inSampleSize = filesize;
            opts.inJustDecodeBounds = false;
            Bitmap bm = BitmapFactory.decodeFile(photoPath, opts);
            // Rotates by the passed orientation in degrees into a new bitmap and recycles the
            // original; with orientation 0 the decoded bitmap is shown as is.
            if (bm != null && orientation != 0)
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0,
                        bm.getWidth(), bm.getHeight(), matrix, true);
                bm.recycle();
                photo.setImageBitmap(rotatedBitmap);
            }
            else
            {
                photo.setImageBitmap(bm);
            }
        }

        btnChoose.setOnClickListener(chooseClickListener);
        btnCancel.setOnClickListener(cancelClickListener);

        if (hasGps)
        {
            // A location the finder flags shows only the name, disables choose and raises a
            // one-button alert.
            if (isCoordinateIllegal()){
                name.setText(photoName);
                //this photo cannot be added to landmark,disable the choose button
                btnChoose.setClickable(false);
                btnChoose.setEnabled(false);
                String title = getResources().getString(R.string.china_alert_title);
                String context = getResources().getString(R.string.china_alert_context);
                DialogHelper.showOneButtonTextDialog(this,title,context);
            }
            else
            {
                // Each line reads as a label, a colon, then the coordinate's own string form.
                final String latString = formatLabel(R.string.latitude, new LatitudeCoordinate(coordinates[0], 0));
                final String lngString = formatLabel(R.string.longitude, new LongitudeCoordinate(coordinates[1], 0));

                name.setText(String.format("%s\n%s\n%s",
                        photoName,
                        latString,
                        lngString)
                );
            }
        }
        else
        {
            name.setText(photoName);
            btnChoose.setClickable(false);
            btnChoose.setEnabled(false);
        }
    }
    /**
     * Uses the same scaled ints as the choose action, with longitude passed first.
     */
    private boolean isCoordinateIllegal(){
        int latitude = (int)(coordinates[0] * coordinateScale);
        int longitude = (int)(coordinates[1] * coordinateScale);
        return navEngine.getDbFinder().IsCoordinateShownIllegal(longitude,latitude);
    }
}
