/*
 * A list row with a label, a progress bar, a download-size caption and an optional accessory icon
 * on the right. Its subviews are looked up in initLayout, and every setter dereferences them, so
 * setters must not be called before initLayout has run. Labels and drawables can come from
 * resource IDs, string keys or drawable names resolved through ResourceHelper.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.util.ResourceHelper;

/** Mapping of a List Item UI, Supports Text and a Image */
public class ProgressListItemView extends BaseItemView {

  private TextView accessoryView, labelView, logoView, downloadLabel;
  private ProgressBar progressBar;

  public ProgressListItemView(Context context) {
    super(context);
  }

  private void setAccessoryImage(Drawable drawable) {
    // setCompoundDrawables keeps whatever bounds the drawable already has and does not set them
    // from its intrinsic size; the accessory is made visible but never hidden again here.
    accessoryView.setCompoundDrawables(null, null, drawable, null);
    accessoryView.setVisibility(View.VISIBLE);
  }

  @Override
  protected void initLayout(Context context) {
    LayoutInflater.from(context).inflate(R.layout.progress_list_item_view, this,
            true);

    this.logoView = this
            .findViewById(R.id.progress_list_item_view_text_logo);

    this.labelView = this
            .findViewById(R.id.progress_list_item_view_text_label);

    this.downloadLabel = this
            .findViewById(R.id.progress_list_item_view_download_text_label);

    this.progressBar = this
            .findViewById(R.id.progress_list_item_view_progress_bar);

    this.accessoryView = this
            .findViewById(R.id.progress_list_item_view_accessory);
  }

  public void setDownloadProgress(String downloaded, String total) {
    // Appends "MB" to both values as given, so "12.5" and "100" show as "12.5MB/100MB".
    downloadLabel.setText(String.format("%s%s/%s%s", downloaded, "MB", total, "MB"));
  }

  public void setProgressValue(int value) {
    progressBar.setProgress(value);
  }

  public void setTextLabel(String textKey) {
    // textKey is a resource name that ResourceHelper maps to a string resource ID.
    labelView.setText(ResourceHelper.getInstance().getStringId(textKey));
  }

  public void setTextLabelString(String text) {
    labelView.setText(text);
  }

  public void setAccessoryImage(int drawableId) {
    setAccessoryImage(ResourceHelper.getInstance().getDrawable(drawableId));
  }

  public void setAccessoryImageName(String name) {
    setAccessoryImage(ResourceHelper.getInstance().getDrawableByName(name));
  }
}
