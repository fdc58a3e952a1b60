/*
 * Computes MD5 digests of strings, streams and files, and checks a file against an expected hex
 * digest. File and stream input is read in 8 KB chunks and returned as 32-character, zero-padded,
 * lowercase hex, which is the form verifyFileMd5 compares. md5OfString builds the same hex text
 * byte by byte, and md5AsInt keeps only part of the hash. A missing algorithm or file gives null
 * or 0, while read errors are rethrown as RuntimeException.
 */
package com.dorritec.polnav.mobile.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Utils {
   private static final String TAG = "s";

   public static int md5AsInt(String value) {
      MessageDigest digest;
      try {
         digest = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
         Log.e(TAG, "Exception while getting digest", e);
         return 0;
      }

      // getBytes uses the platform default charset, so the digest of non-ASCII text depends on
      // that charset.
      byte[] bytes = value.getBytes();
      digest.update(bytes, 0, bytes.length);
      byte[] hash = digest.digest();
      // The sign argument 1 makes the value positive. intValue then keeps only the low 32 bits,
      // which are the last four hash bytes, and the result may be negative.
      return (new BigInteger(1, hash)).intValue();
   }

   private static String md5OfFile(File file) {
      MessageDigest digest;
      try {
         digest = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
         Log.e(TAG, "Exception while getting digest", e);
         return null;
      }

      InputStream input;
      try {
         input = new FileInputStream(file);
      } catch (FileNotFoundException e) {
         Log.e(TAG, "Exception while getting FileInputStream", e);
         return null;
      }

      byte[] buffer = new byte[8192];

      try {
         while(true) {
            int read = input.read(buffer);
            // The loop ends at end of stream (-1); a zero-length read also stops it.
            if (read <= 0) {
               break;
            }

            digest.update(buffer, 0, read);
         }

         byte[] hash = digest.digest();
         // toString(16) drops leading zeros, so a hash starting with byte 0x0a yields 31 digits.
         // %32s pads it with a space on the left, and the space becomes '0', giving "0a…".
         return String.format("%32s", (new BigInteger(1, hash)).toString(16)).replace(' ', '0');
      } catch (IOException e) {
         throw new RuntimeException("Unable to process file for MD5", e);
      } finally {
         try {
            // Runs whether or not reading threw; a failure to close is logged and does not replace
            // the result.
            input.close();
         } catch (IOException e) {
            Log.e(TAG, "Exception on closing MD5 input stream", e);
         }

      }
   }

   /**
    * Closes the caller's stream once reading starts, so the stream cannot be reused afterwards. If
    * the digest cannot be created, it returns null and leaves the stream open.
    */
   public static String md5OfStream(InputStream input) {
      MessageDigest digest;
      try {
         digest = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException e) {
         Log.e(TAG, "Exception while getting digest", e);
         return null;
      }

      byte[] buffer = new byte[8192];

      try {
         while(true) {
            int read = input.read(buffer);
            if (read <= 0) {
               break;
            }

            digest.update(buffer, 0, read);
         }

         byte[] hash = digest.digest();
         return String.format("%32s", (new BigInteger(1, hash)).toString(16)).replace(' ', '0');
      } catch (IOException e) {
         throw new RuntimeException("Unable to process file for MD5", e);
      } finally {
         try {
            input.close();
         } catch (IOException e) {
            Log.e(TAG, "Exception on closing MD5 input stream", e);
         }

      }
   }

   public static String md5OfString(String value) {
      String result;
      try {
         MessageDigest digest = MessageDigest.getInstance("MD5");
         byte[] bytes = value.getBytes();
         digest.update(bytes, 0, bytes.length);
         byte[] hash = digest.digest();
         StringBuilder builder = new StringBuilder();
         int length = hash.length;
         int i = 0;

         while(true) {
            if (i >= length) {
               result = builder.toString();
               break;
            }

            // Each byte becomes exactly two hex digits, for example -1 becomes "ff", so the output
            // matches the 32-character form of md5OfStream.
            builder.append(String.format("%02x", hash[i]));
            ++i;
         }
      } catch (NoSuchAlgorithmException e) {
         Log.e(TAG, "Exception while getting digest", e);
         return null;
      }

      return result;
   }

   public static boolean verifyFileMd5(String expectedMd5, File file) {
      // An empty or null expected digest, or a null file, returns false without reading anything.
      if (!TextUtils.isEmpty(expectedMd5) && file != null) {
         String calculated = md5OfFile(file);
         if (calculated == null) {
            Log.e(TAG, "calculatedDigest null");
            return false;
         } else {
            String tag = TAG;
            StringBuilder builder = new StringBuilder();
            builder.append("Calculated digest: ");
            builder.append(calculated);
            Log.v(tag, builder.toString());
            tag = TAG;
            builder = new StringBuilder();
            builder.append("Provided digest: ");
            builder.append(expectedMd5);
            Log.v(tag, builder.toString());
            // The comparison ignores case, so an upper-case expected digest still matches the
            // lowercase hex.
            return calculated.equalsIgnoreCase(expectedMd5);
         }
      } else {
         Log.e(TAG, "MD5 string empty or updateFile null");
         return false;
      }
   }
}
