/*
 * Reads orientation and GPS position from image EXIF data with ExifInterface and converts
 * coordinate text to decimal degrees. It handles EXIF rational triples, degree-minute-second
 * strings with °, ' and " marks, and colon-separated values. It also copies an asset to a file and
 * replaces text with a change of case. Most I/O failures are printed and turned into a default
 * result, such as rotation 0, false or zero coordinates.
 */
package com.dorritec.polnav.mobile.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {
   // Converts an EXIF rational triple "deg/div,min/div,sec/div" into decimal degrees.
   private static double parseRationalCoordinate(String value) {
      // Example: "52/1,30/1,1800/100" gives 52 + 30/60 + 18/3600 = 52.505. Fewer than three parts,
      // or a part without "/", throws ArrayIndexOutOfBoundsException. A zero denominator gives
      // Infinity or NaN rather than an exception.
      String[] parts = value.split(",", 3);
      String[] fraction = parts[0].split("/", 2);
      Double degrees = Double.valueOf(Double.valueOf(fraction[0]).doubleValue() / Double.valueOf(fraction[1]).doubleValue());
      fraction = parts[1].split("/", 2);
      Double minutes = Double.valueOf(Double.valueOf(fraction[0]).doubleValue() / Double.valueOf(fraction[1]).doubleValue());
      fraction = parts[2].split("/", 2);
      Double seconds = Double.valueOf(Double.valueOf(fraction[0]).doubleValue() / Double.valueOf(fraction[1]).doubleValue());
      return degrees + minutes / 60.0D + seconds / 3600.0D;
   }

   public static void copyAsset(Context context, String assetName, String targetPath) {
      try (InputStream input = context.getResources().getAssets().open(assetName);
           FileOutputStream output = new FileOutputStream(new File(targetPath))) {
         // Copies in 1 KB chunks until read returns -1. The try-with-resources also closes both
         // streams. A missing asset or unwritable target is only printed, and any bytes already
         // written stay in the target file.
         byte[] buffer = new byte[1024];
         int read;

         while((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
         }

         input.close();
         output.close();
      } catch (FileNotFoundException e) {
         e.printStackTrace();
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   // Turns "d:m:s" into d°m's".
   public static String formatCoordinate(String value) {
      StringBuilder builder = new StringBuilder();
      String[] parts = value.split(":");

      // Example: "12:34:56.7" becomes 12°34'56.7". A single part gives "12°", and parts after the
      // third are dropped.
      for(int i = 0; i < parts.length; ++i) {
         if (i != 0) {
            if (i != 1) {
               if (i == 2) {
                  builder.append(parts[i]);
                  builder.append("\"");
               }
            } else {
               builder.append(parts[i]);
               builder.append("'");
            }
         } else {
            builder.append(parts[i]);
            builder.append("°");
         }
      }

      return builder.toString();
   }

   /**
    * Example: "12°30'15"" gives [12, 30, 15]. Seconds start after the later of the ° and ' marks,
    * so "12°15"" skips minutes. Missing marks leave zeros. A string without ° throws, because
    * substring(0, -1) is invalid.
    */
   private static double[] parseDmsString(String value) {
      double[] result = new double[3];
      int degreeIndex = value.indexOf("°");
      result[0] = Double.parseDouble(value.substring(0, degreeIndex));
      int minuteIndex = value.indexOf("'");
      if (minuteIndex > -1) {
         result[1] = Double.parseDouble(value.substring(degreeIndex + 1, minuteIndex));
      }

      int secondIndex = value.indexOf("\"");
      if (secondIndex > -1) {
         result[2] = Double.parseDouble(value.substring(Math.max(minuteIndex, degreeIndex) + 1, secondIndex));
      }

      return result;
   }

   public static int getExifRotation(String path) {
      try {
         ExifInterface exif = new ExifInterface(path);
         // Only orientation values 6, 3 and 8 map to 90, 180 and 270 degrees. A missing tag
         // defaults to 1, and it and every other value, including mirrored ones, returns 0.
         int orientation = exif.getAttributeInt("Orientation", 1);
         if (orientation == 6) {
            return 90;
         } else {
            if (orientation == 3) {
               return 180;
            }

            if (orientation == 8) {
               return 270;
            }
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return 0;
   }

   public static boolean hasExifLocation(String path) {
      return readExifLocation(path, new float[2]);
   }

   /**
    * latLong must hold at least two elements and receives latitude in [0] and longitude in [1].
    */
   public static boolean readExifLocation(String path, float[] latLong) {
      boolean found = false;

      try {
         ExifInterface exif = new ExifInterface(path);
         found = exif.getLatLong(latLong);
         // Falls back to parsing the raw rational tags when getLatLong fails. A parse error is
         // caught below and returns false, but latLong[0] may already have been overwritten.
         if (!found) {
            String longitude = exif.getAttribute("GPSLongitude");
            if (longitude != null) {
               String latitude = exif.getAttribute("GPSLatitude");
               if (latitude != null) {
                  latLong[0] = (float)parseRationalCoordinate(latitude);
                  latLong[1] = (float)parseRationalCoordinate(longitude);
                  found = true;
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return found;
   }

   public static boolean fileExists(String path) {
      boolean exists = false;
      File file = new File(path);
      // isFile already implies existence, so this is true only for an existing regular file.
      if (file.isFile() && file.exists()) {
         exists = true;
      }

      return exists;
   }

   public static double[] getExifCoordinates(String path) {
      double[] coordinates = new double[2];

      try {
         ExifInterface exif = new ExifInterface(path);
         String longitude = exif.getAttribute("GPSLongitude");
         String latitude = exif.getAttribute("GPSLatitude");
         // The order is the reverse of readExifLocation: longitude in [0] and latitude in [1].
         // Both stay 0 if either tag is missing or on IOException. A malformed value throws
         // NumberFormatException, which is not caught here.
         if (longitude != null && latitude != null) {
            coordinates[0] = parseRationalCoordinate(longitude);
            coordinates[1] = parseRationalCoordinate(latitude);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return coordinates;
   }

   public static double dmsToDecimal(String value) {
      // Parses the same string three times, once per component, and gets the same array each time.
      return parseDmsString(value)[0] + parseDmsString(value)[1] / 60.0D + parseDmsString(value)[2] / 3600.0D;
   }

   @SuppressLint({"DefaultLocale"})
   public static String replaceAndCase(String value, String regex, String replacement, boolean upperCase) {
      if (upperCase) {
         // Every "/" is also replaced with the same replacement, so ("A B/C", " ", "_", false)
         // gives "a_b_c". The replacement is a regex replacement string, so "$" and "\" are
         // special in both passes. The lower-case branch skips the slash pass when there is no
         // "/", which gives the same output.
         return value.replaceAll(regex, replacement).replaceAll("/", replacement).toUpperCase();
      } else {
         return value.contains("/") ? value.replaceAll(regex, replacement).replaceAll("/", replacement).toLowerCase() : value.replaceAll(regex, replacement).toLowerCase();
      }
   }
}
