/*
 * A lazily created singleton that holds one pending shared text and URL and resolves them to
 * coordinates. setPendingShare stores the pair, and checkPendingRequest later starts an
 * asynchronous SharedLinkLocationParser parse and clears the pending flag. The callback reports
 * success or failure to the registered MapGestureListeners and then clears the stored pair, unless
 * a new share has arrived meanwhile. Each notify method re-enables ThirdPartyRequest after
 * informing listeners, whether or not any are registered.
 */
package com.dorritec.polnav.mobile.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.dorritec.polnav.mobile.manager.ThirdPartyRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import listeners.MapGestureListener;

public class ShareLocationManager implements ShareLocationSource {
   private static ShareLocationManager instance = null;
   private WebView webView;
   private boolean hasPendingRequest = false;
   private List<MapGestureListener> listeners = new ArrayList();
   private List<Activity> activities = new ArrayList();
   private SharedLinkLocationParser placeShareRequest;
   private String sharedText;
   private String sharedUrl;
   /**
    * The text captured when a parse started, so a later setPendingShare does not change the text
    * that listeners receive for that parse.
    */
   private String parsingText;

   private ShareLocationManager() {
   }

   private void handleShareResponse(SharedLinkLocationParser.ParseResult result) {
      // A null latLng means the link could not be resolved. On success, longitude is passed before
      // latitude.
      if (result.latLng != null) {
         String longitude = Double.toString(result.latLng.longitude);
         String latitude = Double.toString(result.latLng.latitude);
         Log.d("3rdRequest", "ShareLocationParser result : " + longitude + ", " + latitude);
         this.notifyShareSucceeded(longitude, latitude, this.parsingText);
      } else {
         this.notifyShareError();
      }

      // A setPendingShare that arrived during parsing sets the flag again, and reset would discard
      // that newer share, so reset is skipped.
      if (!this.hasPendingRequest) {
         this.reset();
      }
   }

   public static ShareLocationManager getInstance() {
      if (instance == null) {
         instance = new ShareLocationManager();
      }

      return instance;
   }

   private String nullToEmpty(String value) {
      String result = value;
      if (value == null) {
         result = "";
      }

      return result;
   }

   @Override
   public void setListener(MapGestureListener listener) {
      // Clearing first means at most one listener is ever registered.
      this.listeners.clear();
      this.listeners.add(listener);
   }

   @Override
   public void removeListener(MapGestureListener listener) {
      this.listeners.remove(listener);
   }

   @Override
   public void notifyShareCancelled() {
      if (this.listeners.size() > 0) {
         Iterator iterator = this.listeners.iterator();

         while(iterator.hasNext()) {
            ((MapGestureListener)iterator.next()).onShareCancelled();
         }
      }

      // Runs even with no listeners, so ThirdPartyRequest is re-enabled after every outcome.
      ThirdPartyRequest.getInstance().setEnabled(true);
   }

   @Override
   public void notifyShareSucceeded(String longitude, String latitude, String text) {
      Log.i("3rdRequest", "notifyGoogleMapSharePlaceListener");
      if (this.listeners.size() > 0) {
         Iterator iterator = this.listeners.iterator();

         while(iterator.hasNext()) {
            ((MapGestureListener)iterator.next()).onSharePlaceReceived(longitude, latitude, text);
         }
      }

      ThirdPartyRequest.getInstance().setEnabled(true);
   }

   @Override
   public void notifyShareError() {
      Log.i("3rdRequest", "notifyReceivedError");
      if (this.listeners.size() > 0) {
         Iterator iterator = this.listeners.iterator();

         while(iterator.hasNext()) {
            ((MapGestureListener)iterator.next()).onShareError();
         }
      }

      ThirdPartyRequest.getInstance().setEnabled(true);
   }

   public boolean checkPendingRequest(Context context, View view) {
      Log.d("3rdRequest", "checkHasNewRequest");
      if (this.hasPendingRequest) {
         if (this.placeShareRequest == null) {
            // Created on first use and reused for later requests.
            this.placeShareRequest = new SharedLinkLocationParser(context);
         }

         // Captured now because sharedText may be replaced or reset before the callback runs.
         final String text = this.sharedText;
         this.placeShareRequest.parseAsync(this.getSharedUrl(), result -> {
            this.parsingText = text;
            this.handleShareResponse(result);
         });
         // Cleared after the parse starts, so a second call without a new setPendingShare returns
         // false.
         this.hasPendingRequest = false;
         return true;
      } else {
         return false;
      }
   }

   public String getSharedText() {
      return this.sharedText;
   }

   public String getSharedUrl() {
      return this.sharedUrl;
   }

   public boolean isGoogleMapsLink() {
      // Any state other than 2 returns true without looking at the URL. In state 2, only URLs with
      // one of the two prefixes return true, and a null URL returns false.
      if (2 != ThirdPartyRequest.getInstance().getState()) {
         return true;
      }

      if (this.sharedUrl == null) {
         return false;
      }

      return this.sharedUrl.startsWith("https://maps.app.goo.gl/") || this.sharedUrl.startsWith("https://goo.gl/maps/");
   }

   /**
    * Leaves listeners, parsingText and the parser untouched.
    */
   public void reset() {
      this.hasPendingRequest = false;
      this.sharedText = null;
      this.sharedUrl = null;
   }

   public void setPendingShare(String text, String url) {
      this.hasPendingRequest = true;
      this.sharedText = text;
      this.sharedUrl = url;
   }
}
