/*
 * Writes a JPEG with GPS tags into the app's pictures folder, then follows the photo screens from
 * WhereToGoActivity. The path runs through the folder grid, the same grid showing that folder's
 * thumbnails, the photo review and the map screen it starts. The map marker is loaded back by its
 * primary_key to check that the position came from the EXIF tags.
 */
package com.dorritec.polnav.mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ExifInterface;
import android.view.View;
import android.widget.GridView;

import com.dorritec.polnav.mobile.AppStart;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.itinerary.WhereToGoActivity;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiMarker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Photos from the where-to-go menu: the picture folders, a folder's thumbnails, a photo's EXIF position on the map. */
@RunWith(RobolectricTestRunner.class)
public class SearchPhotoTest {

    /**
     * Measures and lays out the grid at 480 by 800 pixels so getChildAt returns cells. It is
     * called again after each tap because the same GridView switches from folders to thumbnails.
     */
    private static GridView grid(android.app.Activity screen) {
        GridView grid = screen.findViewById(R.id.grid_item_activity_gridview);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    @Test
    public void photoWithGpsPositionOpensOnTheMap() throws Exception {
        AppStart.ready();
        // a photo taken at 25.5 N 121.25 E, in a folder of the pictures folder
        File photo = new File(MobileApplication.PICTURE_PATH + "Trip/IMG_1.jpg");
        photo.getParentFile().mkdirs();
        // An 8 by 8 JPEG is written first because ExifInterface edits the tags of an existing JPEG
        // file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // GPS tags are degree, minute and second rationals. 25/1, 30/1, 0/1 gives 25 + 30/60 =
        // 25.5 degrees; below, 121/1, 15/1, 0/1 gives 121 + 15/60 = 121.25 degrees.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "25/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,15/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // saveAttributes writes the tags back into the file before any screen reads it.
        exif.saveAttributes();

        WhereToGoActivity menu = Robolectric.buildActivity(WhereToGoActivity.class).setup().get();
        menu.findViewById(R.id.gps_picture).performClick();
        GridItemActivity pictures = Robolectric.buildActivity(GridItemActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        GridView folders = grid(pictures);
        // The pictures folder holds only the Trip folder created above, so exactly one folder cell
        // is expected.
        assertEquals(1, folders.getAdapter().getCount());
        assertTrue(ListItemActivityTest.findText(folders, "Trip") != null);
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        GridView thumbnails = grid(pictures);
        assertEquals(1, thumbnails.getAdapter().getCount());
        thumbnails.performItemClick(thumbnails.getChildAt(0), 0, 0);

        Intent open = shadowOf(pictures).getNextStartedActivity();
        // The review screen receives the full path of the photo the test wrote.
        assertEquals(photo.getPath(), open.getStringExtra("gps_photo_full_path"));
        PhotoReviewDetailActivity review = Robolectric.buildActivity(PhotoReviewDetailActivity.class, open).setup().get();
        review.findViewById(R.id.gps_picture_popupwindow_btn_choose).performClick();
        Intent map = shadowOf(review).getNextStartedActivity();
        assertEquals(PolnavMapActivity.class.getName(), map.getComponent().getClassName());
        PoiMarker marker = PolnavAndroidApplication.getInstance().getRecordDao().load(map.getLongExtra("primary_key", 0));
        // 121.25 degrees times 100 000 gives 12 125 000 for longitude, and 25.5 times 100 000
        // gives 2 550 000 for latitude.
        assertEquals(12125000, (int) marker.getSortOrder()); // longitude, latitude in 1e-5 degrees
        assertEquals(2550000, (int) marker.getPriority());
    }
}
