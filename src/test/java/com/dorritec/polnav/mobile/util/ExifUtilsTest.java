/*
 * Checks that a GPS position written into the EXIF tags of a freshly made JPEG comes back from
 * ExifUtils.readExifLocation as decimal degrees, and that those degrees format as
 * hemisphere-prefixed degrees, minutes and seconds.
 */
package com.dorritec.polnav.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.media.ExifInterface;

import com.dorritec.polnav.mobile.comm.LatitudeCoordinate;
import com.dorritec.polnav.mobile.comm.LongitudeCoordinate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ExifUtilsTest {
    /**
     * The rule gives each test a fresh folder and deletes it afterwards, so the photo never
     * outlives the test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** A photo taken at 25°30'0" N 121°45'0" E is read as that place and labelled N/E. */
    @Test
    public void photoWithGpsPositionGivesItsCoordinate() throws Exception {
        File photo = folder.newFile("IMG_0001.jpg");
        // ExifInterface can only write tags into an existing image, so an 8x8 JPEG is made first;
        // saveAttributes then rewrites this file.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Degrees, minutes and seconds are rationals: 25/1 + (30/1)/60 + (0/1)/3600 = 25.5, the
        // value checked below.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "25/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        // 121 + 45/60 = 121.75 decimal degrees.
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,45/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();

        // readExifLocation fills this array, latitude at index 0 and longitude at index 1, and its
        // result must be true for the test to pass.
        float[] latLong = new float[2];
        assertTrue(ExifUtils.readExifLocation(photo.getPath(), latLong));
        assertEquals(25.5, latLong[0], 1e-6);
        assertEquals(121.75, latLong[1], 1e-6);
        // replaceAll drops every decimal fraction, so a seconds part printed as, say, 0.000 still
        // compares as 0, however many digits the formatter gives.
        assertEquals("N25°30'0\"", new LatitudeCoordinate(latLong[0], Location.FORMAT_SECONDS).toString().replaceAll("\\.\\d+", ""));
        assertEquals("E121°45'0\"", new LongitudeCoordinate(latLong[1], Location.FORMAT_SECONDS).toString().replaceAll("\\.\\d+", ""));
    }
}
