/*
 * Keeps one process-wide stack of tags and reads it as a dot-joined path, so pushing "map" then
 * "route" gives "map.route". An empty stack gives a null path, and popTag returns null when there
 * is nothing to remove.
 */
package com.dorritec.polnav.mobile.util;

import android.text.TextUtils;

import java.util.ArrayList;

public class LogTagStack {
   public static final ArrayList<String> tagStack = new ArrayList();

   public static void clearTags() {
      tagStack.clear();
   }

   public static String getTagPath() {
      ArrayList<String> tags = tagStack;
      String path;
      if (tags.size() == 0) {
         path = null;
      } else {
         path = TextUtils.join(".", tags);
      }

      return path;
   }

   public static String popTag() {
      ArrayList<String> tags = tagStack;
      if (tags.size() == 0) {
         return null;
      } else {
         String last = tags.get(tags.size() - 1);
         tags.remove(tags.size() - 1);
         return last;
      }
   }

   public static void pushTag(String tag) {
      tagStack.add(tag);
   }
}
