/*
 * Browses folders and image files under a root directory chosen by the "dcim_directory" argument,
 * with Picasso thumbnails. The FileManager singleton holds the current path and the loaded names.
 * fileNames is taken from it on create and replaced when a folder is opened, and full paths join
 * the current path with a name. hasMore pages in more entries until the manager reports fully
 * loaded. Clicking a folder descends into it, and clicking an image opens a photo detail screen
 * with its EXIF rotation.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.device.jockels.open.StorageException;
import com.device.jockels.open.StoragePaths;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.manager.FileManager;
import com.dorritec.polnav.mobile.util.ExifUtils;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.BaseItemView;
import com.dorritec.polnav.mobile.views.ImageTextItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class PictureListItemAdapterContext extends BaseListItemAdapterContext {
	/**
	 * Thumbnails are resized to 256x256 and center-cropped, so non-square images are cut to fit.
	 */
	private static final int thumbnailWidth = 256;
	private static final int thumbnailHeight = 256;

	private final FileManager fileManager = FileManager.getInstance();
	/**
	 * Set in onCreateView and swapped by handleItemClick when a folder is opened; positions index
	 * into it.
	 */
	private ArrayList<String> fileNames;
	
	private String getFileNameAt(int index) {
		String fileName = fileNames.get(index);

		return fileName;
	}

	/**
	 * For example, current path "/sdcard/Pictures" and name "a.jpg" give "/sdcard/Pictures/a.jpg".
	 */
	private String getFullPathAt(int index) {
		String fileName = fileNames.get(index);
		String fullPath = fileManager.getCurrentPath() + "/" + fileName;

		return fullPath;
	}
	
	/**
	 * Path, name and orientation travel under "gps_photo_" keys to the photo detail screen.
	 */
	private void openPhoto(String fullPath, String name, int orientation) {
		ActivityLauncher lanch = ActivityLauncher.getInstance();
		Bundle b = new Bundle();
		b.putCharSequence("gps_photo_full_path", fullPath);
		b.putCharSequence("gps_photo_name", name);
		b.putInt("gps_photo_orientation", orientation);
		lanch.startActivityForTask(adapter.getActivity(), b, ActivityLauncher.PHOTO_REVIEW_DETAIL_CLASS_NAME);
	}
	
	@Override
	public void onCreateView() {
		super.onCreateView();
		fileNames = fileManager.getFileNames();
		// A missing argument counts as 0, the app picture path; 1 selects the device DCIM folder;
		// any other value leaves the root unchanged.
		int dcimDirectory = getArguments().getInt("dcim_directory", 0);
		if (dcimDirectory == 0) {
			fileManager.setRootPath(MobileApplication.PICTURE_PATH);
		} else if (1 == dcimDirectory) {
			try {
				File file = StoragePaths.getInstance().getDirectory(Environment.DIRECTORY_DCIM);
				String fullPath = file.getPath();
				fileManager.setRootPath(fullPath);
			} catch (StorageException e) {
				e.printStackTrace();
			}
		} 

	}
	
	@Override
	public void setActionButton(Button actionButton) {
	}
	
	@Override
	public void setSearchEditText(WhereToGoCleanEditText searchText) {
	}

	@Override
	public void setScrollView(HorizontalScrollView sv) {
		
	}

	@Override
	public void setImageView(ImageView iconView) {
	}
	
	@Override
	public int getCount2() {
		// Requires onCreateView to have set fileNames.
		return fileNames.size();
	}
	
	@Override
	public boolean hasMore() {
		// While not fully loaded, each call loads more, tells the adapter to refresh, and reports
		// true; afterwards it returns false without loading.
		if (!fileManager.isFullyLoaded()) {
			fileManager.loadMore();
			adapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}

	@Override
	public void setListLayout(LinearLayout listLayout) {
	}

	@Override
	public void setTitleView(TextView textView) {
	}

	@Override
	public void setBottomBar(LinearLayout bottombar) {
		
	}
	
	
	@Override
	public void selectItem(int selection) {
	}
	
	
	@Override
	public int handleItemClick(View v, View focusedView, int position, Bundle bundle) {
		String fullPath = getFullPathAt(position);
		File file = new File(fullPath);
		
		if (file.isDirectory()) {
			//enter sub directory
			String folder = fileManager.getCurrentPath();
			String subPath = fileNames.get(position);
			File folderFileTree = new File(folder + "/" + subPath);
			// The subfolder is opened by name relative to the current path, and its listing
			// replaces fileNames; a folder click returns 3 either way.
			if (folderFileTree.isDirectory()) {
				
				fileNames = fileManager.openDirectory(folderFileTree.getName(), false);
			}
			return 3;
		} else if (file.isFile()) {
			// The extension is the text after the last dot; a name with no dot, such as "photo",
			// stays whole and matches no type.
			String fileName = file.getName().substring(file.getName().lastIndexOf(".")+1);
			// Comparison ignores case, so "IMG.JPG" qualifies.
			if (fileName.equalsIgnoreCase("png") || fileName.equalsIgnoreCase("jpg") || fileName.equalsIgnoreCase("jpeg") || fileName.equalsIgnoreCase("gif") || fileName.equalsIgnoreCase("tiff")) {
				openPhoto(fullPath, getFileNameAt(position), ExifUtils.getExifRotation(fullPath));
			}
		}
		// Image clicks, other files and paths that are neither file nor folder all return 0.
		return 0;
	}

	@Override
	public void setFooter(LinearLayout footer) {
	}

	@Override
	public void bindItemView(View v, int position) {
		BaseItemView itemView = (BaseItemView) v;
		String folder = fileManager.getCurrentPath();
		String subPath = fileNames.get(position);
		File file = new File(folder + "/" + subPath);
		String fileName = file.getName();
		final ImageTextItemView imageTextItemView = (ImageTextItemView) itemView;
		imageTextItemView.setVisibility(View.VISIBLE);
		// Folders show the folder drawable and their name as the label.
		if (file.isDirectory()) {
			Picasso.with(adapter.getContext()).load(ResourceHelper.getInstance().getResourceId("gps_picture_folder_icon", "drawable")).resize(thumbnailWidth, thumbnailHeight).centerCrop().error(2131231088).placeholder(2131231091).into(imageTextItemView.getImageView());
			imageTextItemView.setTextLabelString(fileName);
		} else if (file.isFile()) {
			long fileSize = file.length();
			String suffix = fileName.substring(fileName.lastIndexOf(".")+1);
			if (suffix.equalsIgnoreCase("png") || suffix.equalsIgnoreCase("jpg") 
					|| suffix.equalsIgnoreCase("jpeg") || suffix.equalsIgnoreCase("gif") 
					|| suffix.equalsIgnoreCase("tiff")) {
				// Zero-length image files load the error drawable directly instead of decoding the
				// empty file.
				if (fileSize != 0) {
					Picasso.with(adapter.getContext()).load(file).resize(thumbnailWidth, thumbnailHeight).centerCrop().error(2131231088).placeholder(2131231091).into(imageTextItemView.getImageView());
				} else {
					Picasso.with(adapter.getContext()).load(2131231088).resize(thumbnailWidth, thumbnailHeight).centerCrop().error(2131231088).placeholder(2131231091).into(imageTextItemView.getImageView());
				}
				imageTextItemView.setTextLabelString("");
			} else {
				// Cancelling any pending load stops a recycled row from later receiving an earlier
				// thumbnail.
				Picasso.with(adapter.getContext()).cancelRequest(imageTextItemView.getImageView());
				imageTextItemView.getImageView().setImageDrawable(null);
				imageTextItemView.setTextLabelString("");
			}
		} else {
			// Entries that are neither file nor folder, such as ones since deleted, are hidden.
			imageTextItemView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		// Every position reports the same view type, 5.
		return 5;
	}

	

}
