/*
 * Shows a rounded ad banner near the bottom of the screen whose ads are fetched as JSON from a
 * server and shown as images in a ViewPager2 that slides by itself. requestAds starts the flow:
 * fetchAds and every image download run on one background executor, and their results go back to
 * the main thread through mainHandler. The first image's width-to-height ratio decides when the
 * banner becomes visible and how big it is. pageRatios and ratio are shared by the adapter, the
 * page callback and updateLayoutSize so the container can be resized whenever the current page's
 * image has a different shape. Auto-sliding waits longer after the user swipes, and hideAds stores
 * the hidden state, fades the view out and removes it.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.manager.ServerApiManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AdBannerView – A FrameLayout-based view that displays a swipeable/auto-sliding ad banner.
 *
 */
public class AdBannerView extends FrameLayout {

  private FrameLayout adContainer;
  private ViewPager2 viewPager;
  private ImageView closeButton;
  /**
   * Replaced as a whole, on the main thread only, each time a fetch succeeds; the adapter and the
   * auto-slide runnable read it from there.
   */
  private List<AdItem> ads = new ArrayList<>();
  private boolean closeable = false;
  /**
   * Width/height ratios of images already decoded, keyed by page index; cleared when a new ad list
   * arrives so stale shapes are not reused.
   */
  private Map<Integer, Double> pageRatios = new HashMap<>(); // page position to ratio mapping
  /**
   * Ratio the container is currently sized for; 0 means no image is known yet, and
   * updateLayoutSize does nothing in that state.
   */
  private double ratio = 0; // current ratio

  private Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so the ad request and the first image download run one after the other, in
   * the order they were queued.
   */
  private ExecutorService executor = Executors.newSingleThreadExecutor();

  private Runnable autoSlideRunnable;
  /**
   * True while the pending slide is the 30 s pause after a swipe, so the slide that follows it
   * switches back to the 5 s rhythm.
   */
  private boolean slowSlide = false;
  private boolean userDragging = false;
  private LruCache<String, Bitmap> bitmapCache;

  public AdBannerView( @NonNull Context context ) {
    super(context);
    initBitmapCache();
    initView(context);
  }

  /**
   * Initializes the LruCache for image bitmaps.
   * The cache size is set to 1/8 of the available memory.
   */
  private void initBitmapCache() {
    // For example, a 256 MB heap gives 262144 KB, and one eighth of that is a 32768 KB cache
    // budget, counted in KB by sizeOf below.
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 8;
    bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // Return the size in KB
        return bitmap.getByteCount() / 1024;
      }
    };
  }

  private void initView(Context context) {
    // Stays hidden until showAd has a decoded image to size against.
    setVisibility(GONE);

    adContainer = new FrameLayout(context);
    adContainer.setElevation(dp(4));
    GradientDrawable bgDrawable = new GradientDrawable();
    bgDrawable.setColor(Color.TRANSPARENT);
    bgDrawable.setCornerRadius(dp(10));
    adContainer.setBackground(bgDrawable);
    // Clipping to the rounded background's outline is what rounds the corners of the pager inside
    // it.
    adContainer.setClipToOutline(true);

    // Created at 0×0; updateLayoutSize sets the real size and margin once the image ratio is
    // known.
    LayoutParams containerParams = new LayoutParams(0, 0);
    containerParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    containerParams.bottomMargin = dp(20);
    addView(adContainer, containerParams);

    viewPager = new ViewPager2(context);
    viewPager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    adContainer.addView(viewPager);

    // Close button
    closeButton = new ImageView(context);
    closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
    ImageViewCompat.setImageTintList(closeButton, ColorStateList.valueOf(Color.BLACK));
    closeButton.setPadding(dp(5), dp(5), dp(5), dp(5));

    // create close button container with white background
    FrameLayout closeButtonContainer = new FrameLayout(context);
    closeButtonContainer.setElevation(dp(5));
    GradientDrawable closeButtonBg = new GradientDrawable();
    closeButtonBg.setColor(Color.WHITE);
    closeButtonBg.setShape(GradientDrawable.OVAL);
    closeButtonBg.setStroke(dp(1), Color.LTGRAY);
    closeButtonContainer.setBackground(closeButtonBg);

    LayoutParams closeBtnContainerParams = new LayoutParams(dp(24), dp(24));
    closeBtnContainerParams.gravity = Gravity.TOP | Gravity.RIGHT;
    closeBtnContainerParams.topMargin = dp(5);
    closeBtnContainerParams.rightMargin = dp(5);
    closeButtonContainer.addView(closeButton, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Shown only by showAd, and only when the server marks the ads as closeable.
    closeButtonContainer.setVisibility(GONE);

    closeButton.setOnClickListener(this::onCloseClicked);
    adContainer.addView(closeButtonContainer, closeBtnContainerParams);

    setupPageListener();
  }

  private void removeFromParent() {
    ViewGroup parent = (ViewGroup) getParent();
    if (parent != null) {
      parent.removeView(this);
    }
  }

  /**
   * Runs on the executor, so the blocking network call stays off the main thread. email and
   * deviceId must not be null because isEmpty is called on them. courierId is sent as the version
   * parameter only when it is positive. A response code other than 200, a missing map_ads object
   * or an empty ads array leaves the view unchanged and hidden. Any exception is printed and
   * swallowed.
   */
  private void fetchAds(String email, String deviceId, int courierId) {
    HttpURLConnection conn = null;
    try {
      String urlString = "https://ads.backend.example/v1/ads?app=YOUR_APP_ID&platform=Android";
      if (!email.isEmpty()) {
        urlString = "https://ads.backend.example/v1/ads?app=YOUR_APP_ID&platform=Android&email=" + URLEncoder.encode(email, "UTF-8");
      }
      if (!deviceId.isEmpty()) {
        urlString += "&deviceid=" + URLEncoder.encode(deviceId, "UTF-8");
      }
      if (courierId > 0) {
        urlString += "&version=" + courierId;
      }

      conn = (HttpURLConnection) new URL(ServerApiManager.resolveHost(urlString)).openConnection();
      conn.setRequestMethod("GET");

      if (conn.getResponseCode() == 200) {
        String response;
        try (InputStream in = conn.getInputStream()) {
          response = readStream(in);
        }
        JSONObject json = new JSONObject(response);
        JSONObject mapAds = json.optJSONObject("map_ads");
        if (mapAds == null) {
          return;
        }
        JSONArray adArray = mapAds.optJSONArray("ads");
        if (adArray == null || adArray.length() == 0) {
          return;
        }

        final boolean newCloseable = mapAds.optBoolean("closeable", false);
        final List<AdItem> newAds = new ArrayList<>();

        for (int i = 0; i < adArray.length(); i++) {
          JSONObject ad = adArray.optJSONObject(i);
          if (ad == null) continue;
          String imgUrl = ad.optString("img_url", "");
          String redirectUrl = ad.optString("redirect_url", "");
          // Entries without an image URL are skipped; an empty redirect_url is kept, and
          // openAdLink then does nothing on tap.
          if (!imgUrl.isEmpty()) newAds.add(new AdItem(imgUrl, redirectUrl));
        }
        // The fields are swapped on the main thread because the adapter and the page callback read
        // them there. This post is queued before the one that loadBitmap makes later, so showAd
        // always sees the new list.
        mainHandler.post(() -> {
          closeable = newCloseable;
          ads = newAds;
          pageRatios.clear();
        });

        // Only the first image is loaded before showing, because its ratio sizes the banner; the
        // pager loads the other images as their pages are bound.
        if (!newAds.isEmpty()) downloadImage(newAds.get(0).imageUrl);
      }

    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private void downloadImage(String imgUrl) {
    executor.execute(() -> loadBitmap(imgUrl));
  }

  /**
   * Checks the cache first and downloads on a miss. The height > 0 check protects the division,
   * and a null result from decodeStream (data that cannot be decoded) means the banner is never
   * shown. Example: a 1200×400 image gives mRatio 3.0.
   */
  private void loadBitmap(String imgUrl) {
    try {
      Bitmap bitmap = bitmapCache.get(imgUrl);
      if (bitmap == null) {
        HttpURLConnection conn = (HttpURLConnection) new URL(imgUrl).openConnection();
        try (InputStream in = conn.getInputStream()) {
          bitmap = BitmapFactory.decodeStream(in);
        } finally {
          conn.disconnect();
        }
        if (bitmap != null) {
          bitmapCache.put(imgUrl, bitmap);
        }
      }
      if (bitmap != null && bitmap.getHeight() > 0) {
        final double mRatio = (double) bitmap.getWidth() / bitmap.getHeight();
        mainHandler.post(() -> showAd(mRatio));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void onCloseClicked(View v) {
    hideAds();
  }

  /**
   * Must run on the main thread. Page 0's ratio is recorded so onPageSelected can resize back when
   * the pager returns to the first page. A new adapter is built every time, and auto-sliding
   * starts only when there is more than one ad.
   */
  private void showAd(double mRatio) {
    pageRatios.put(0, mRatio);
    ratio = mRatio;
    updateLayoutSize();
    setVisibility(VISIBLE);

    ((ViewGroup) closeButton.getParent()).setVisibility(closeable ? VISIBLE : GONE);

    AdPagerAdapter adapter = new AdPagerAdapter(ads);
    viewPager.setAdapter(adapter);

    if (ads.size() > 1) scheduleAutoSlide(5000);
  }

  /**
   * Public entry point; the work is queued on the background executor and this method returns at
   * once.
   */
  public void requestAds(String email, String deviceId, int courierId) {
    executor.execute(() -> fetchAds(email, deviceId, courierId));
  }

  private class AdPagerAdapter extends RecyclerView.Adapter<AdPagerAdapter.AdViewHolder> {

    private List<AdItem> items;

    public AdPagerAdapter(List<AdItem> items) {
      this.items = items;
    }

    @NonNull
    @Override
    public AdViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      ImageView imageView = new ImageView(parent.getContext());
      imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

      // Apply round corner outline
      imageView.setOutlineProvider(new ViewOutlineProvider() {
        @Override
        public void getOutline(View view, android.graphics.Outline outline) {
          int cornerRadius = Math.round(view.getResources().getDisplayMetrics().density * 10);
          outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
        }
      });
      imageView.setClipToOutline(true);

      return new AdViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull AdViewHolder holder, int position) {
      // Each bind replaces the click listener, because recycled holders show different items.
      AdItem item = items.get(position);
      holder.imageView.setOnClickListener(v -> openAdLink(item, v));

      Bitmap cachedBitmap = bitmapCache.get(item.imageUrl);
      if (cachedBitmap != null) {
        pageRatios.put(position, (double) cachedBitmap.getWidth() / cachedBitmap.getHeight());
        bindBitmap(holder.imageView, cachedBitmap);
      } else {
        // Clear image while loading new one
        holder.imageView.setImageBitmap(null);
        executor.execute(() -> loadImage(item, position, holder));
      }
    }

    @Override
    public int getItemCount() {
      return items.size();
    }

    /**
     * Downloads image, updates ViewPager, and binds it to holder.
     */
    private void loadImage(AdItem item, int position, AdViewHolder holder) {
      try {
        HttpURLConnection conn = (HttpURLConnection) new URL(item.imageUrl).openConnection();
        Bitmap bitmap;
        try (InputStream in = conn.getInputStream()) {
          bitmap = BitmapFactory.decodeStream(in);
        } finally {
          conn.disconnect();
        }
        if (bitmap != null) {
          bitmapCache.put(item.imageUrl, bitmap);
          double mRatio = (double) bitmap.getWidth() / bitmap.getHeight();
          mainHandler.post(() -> onImageLoaded(position, mRatio, holder, bitmap));
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Updates ratio map, adjusts ViewPager height if current page,
     * and binds image to holder with rounded corners.
     */
    private void onImageLoaded(int position, double mRatio, AdViewHolder holder, Bitmap bitmap) {
      pageRatios.put(position, mRatio);

      // Only the page the user is looking at may resize the container; the 0.01 tolerance avoids
      // relayouts for ratios that differ by rounding alone.
      if (viewPager.getCurrentItem() == position && Math.abs(ratio - mRatio) > 0.01) {
        ratio = mRatio;
        updateLayoutSize();
      }

      // The holder may have been recycled for another page during the download; binding only when
      // its adapter position still matches stops the wrong image from appearing.
      if (holder.getAdapterPosition() == position) bindBitmap(holder.imageView, bitmap);
    }

    /**
     * Creates rounded drawable from bitmap and sets it into ImageView.
     */
    private void bindBitmap(ImageView imageView, Bitmap bitmap) {
      RoundedBitmapDrawable drawable =
              RoundedBitmapDrawableFactory.create(
                      getResources(), bitmap);
      drawable.setCornerRadius(dp(10));
      drawable.setAntiAlias(true);
      imageView.setImageDrawable(drawable);
    }

    private void openAdLink(AdItem item, View v) {
      try {
        if (!item.linkUrl.isEmpty()) {
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.linkUrl));
          // Needed because getContext() may not be an Activity; an empty link does nothing, and a
          // failure such as no app to open the link is printed and ignored.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          getContext().startActivity(intent);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {
      ImageView imageView;

      public AdViewHolder(@NonNull View itemView) {
        super(itemView);
        imageView = (ImageView) itemView;
      }
    }
  }

  private void setupPageListener() {
    viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
      @Override
      public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);

        // A drag cancels the pending slide. When the pager settles after a user drag, the next
        // slide waits 30 s. Slides started by code never reach the DRAGGING state, so they do not
        // cause this pause.
        if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
          userDragging = true;
          cancelAutoSlide();
        } else if (state == ViewPager2.SCROLL_STATE_IDLE) {
          if (userDragging && ads.size() > 1) {
            userDragging = false;
            scheduleAutoSlide(30000); // 30s pause after swipe
          }
        }
      }

      @Override
      public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Pages whose image is not decoded yet keep the current size; onImageLoaded resizes later
        // if that page is still current.
        if (pageRatios.containsKey(position)) {
          double mRatio = pageRatios.get(position);
          if (Math.abs(ratio - mRatio) > 0.01) {
            ratio = mRatio;
            updateLayoutSize();
          }
        }
      }
    });
  }

  /**
   * Replaces any pending slide, so only one runnable is queued at a time. Delay 30000 marks the
   * post-swipe pause: that runnable slides once and then schedules a fresh 5 s runnable. Otherwise
   * the runnable re-posts itself every 5 s, wrapping from the last page to page 0 with the modulo.
   */
  private void scheduleAutoSlide(long delay) {
    cancelAutoSlide();
    slowSlide = (delay == 30000);
    autoSlideRunnable = new Runnable() {
      @Override
      public void run() {
        if (ads.size() <= 1) return;
        int nextItem = (viewPager.getCurrentItem() + 1) % ads.size();
        viewPager.setCurrentItem(nextItem, true);

        if (slowSlide) {
          slowSlide = false;
          scheduleAutoSlide(5000); // Post-swipe final interval
        } else {
          mainHandler.postDelayed(this, 5000);
        }
      }
    };
    mainHandler.postDelayed(autoSlideRunnable, delay);
  }

  private void cancelAutoSlide() {
    if (autoSlideRunnable != null) {
      mainHandler.removeCallbacks(autoSlideRunnable);
      autoSlideRunnable = null;
    }
  }

  private void updateLayoutSize() {
    // No ratio is known before the first image arrives, so the size is left as it is.
    if (ratio <= 0 || getContext() == null) return;

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    int screenWidth = metrics.widthPixels;
    int screenHeight = metrics.heightPixels;
    boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

    int containerHeight = (int) (screenHeight * 0.25);

    int finalWidth, finalHeight;

    // Portrait fits the width and caps the height at a quarter of the screen; landscape does the
    // reverse. Example 1080×2400 portrait: ratio 3.0 gives 1015×338; ratio 1.0 gives 1015 high,
    // more than the 600 cap, so the size becomes 600×600. Example 2400×1080 landscape: ratio 3.0
    // gives 810×270; ratio 10 gives 2700 wide, over the 2256 cap, so the size becomes 2256×225.
    if (isPortrait) {
      finalWidth = (int) (screenWidth * 0.94);
      finalHeight = (int) (finalWidth / ratio);

      if (finalHeight > containerHeight) {
        finalHeight = containerHeight;
        finalWidth = (int) (finalHeight * ratio);
      }
    } else {
      finalHeight = (int) (screenHeight * 0.25);
      finalWidth = (int) (finalHeight * ratio);

      if (finalWidth > screenWidth * 0.94) {
        finalWidth = (int) (screenWidth * 0.94);
        finalHeight = (int) (finalWidth / ratio);
      }
    }

    LayoutParams params = (LayoutParams) adContainer.getLayoutParams();
    params.width = finalWidth;
    params.height = finalHeight;
    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

    // The bottom margin differs by orientation and replaces the 20dp set in initView.
    if (isPortrait) {
      params.bottomMargin = dp(76);
    } else {
      params.bottomMargin = dp(10);
    }

    adContainer.setLayoutParams(params);
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Screen size and orientation change here, so the banner is sized again from the same ratio.
    updateLayoutSize();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Stops the self-posting slide runnable once the view has left the window.
    cancelAutoSlide();
  }

  /**
   * Returns the container height plus its bottom margin, or 0 while the banner is not visible.
   */
  public int getOccupiedHeight() {
    if (getVisibility() != View.VISIBLE || adContainer == null)
      return 0;

    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adContainer.getLayoutParams();
    if (params == null)
      return 0;

    return params.height + params.bottomMargin;
  }

  /**
   * Hide ad view
   */
  public void hideAds() {

    /* store the ad is hidden */
    MobileApplication.getAppComponent().getSettings().setAdHidden(true);

    /* hide ad banner */
    cancelAutoSlide();
    animate().alpha(0f).setDuration(300).withEndAction(() -> removeFromParent()).start();
  }

  private String readStream(InputStream stream) {
    // The \A delimiter makes the whole stream a single token; an empty stream gives "".
    Scanner scanner = new Scanner(stream).useDelimiter("\\A");
    return scanner.hasNext() ? scanner.next() : "";
  }

  /**
   * Converts dp to pixels, rounding to the nearest pixel; at density 2.75, dp(10) becomes 28.
   */
  private int dp(int val) {
    return Math.round(val * getResources().getDisplayMetrics().density);
  }

  private static class AdItem {
    String imageUrl, linkUrl;

    AdItem(String imageUrl, String linkUrl) {
      this.imageUrl = imageUrl;
      this.linkUrl = linkUrl;
    }
  }
}
