/*
 * A download-progress row whose text, progress, downloaded and total sizes and image name are XML
 * attributes. bindView copies them all into a ProgressListItemView, and taps do nothing.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.adapters.ListAdapter;
import com.dorritec.polnav.mobile.views.ProgressListItemView;

import org.simpleframework.xml.Attribute;

public class ElementTextProgressBar extends Element {

	/**
	 * Each attribute is required, so reading XML that lacks any of them fails.
	 */
	@Attribute
	private String text;
	@Attribute
	private int downloadSize;
	@Attribute
	private int totalSize;
	@Attribute
	private int progress;
	@Attribute
	private String imageName;

	@Override
	public int onItemClick(ListAdapter adapter, View selectedView, View view,
			int position, Bundle extra) {
		return 0;
	}

	@Override
	public void bindView(View view) {
		ProgressListItemView itemView = (ProgressListItemView) view;
		itemView.setTextLabelString(text);
		itemView.setProgressValue(progress);
		// The sizes are passed as plain decimal strings, e.g. 512 and 2048 become "512" and
		// "2048"; any units or layout are left to the view.
		itemView.setDownloadProgress(String.valueOf(downloadSize), String.valueOf(totalSize));
		itemView.setAccessoryImageName(imageName);
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	public void setTotalSize(int totalSize) {
		this.totalSize = totalSize;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getLayoutName() {
		return null;
	}

	@Override
	public int getType() {
		return 7;
	}

	public String getText() {
		return text;
	}
	
	public int getDownloadSize() {
		return downloadSize;
	}
	
	public int getTotalSize() {
		return totalSize;
	}
	
	public int getProgress() {
		return progress;
	}
	
	public String getImageName() {
		return imageName;
	}
	
	public void setImageName(String imageName) {
		this.imageName = imageName;
	}
}
