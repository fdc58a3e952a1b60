/*
 * Binds the rows of a map-area info list from the purchase info that setPurchaseInfo supplies.
 * Position 0 is a text header with a fixed label. Any other row shows the area name and a "size MB
 * , date" detail built from the map file info. getCount reports one row, so only the header
 * position is requested through getCount.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.dao.MapFileInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.views.BaseItemView;
import com.dorritec.polnav.mobile.views.TextItemView;
import com.dorritec.polnav.mobile.views.ListItemView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MapInfoListItemAdapterContext extends BaseListItemAdapterContext {
	PurchaseInfo purchaseInfo = null;

	/**
	 * Formats dates as four-digit year, month and day separated by slashes, with Locale.US digits.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd",
			Locale.US);

	@Override
	public int onItemClick(View selectedView, View view, int position,
			Bundle extra) {
		return 0;
	}

	@Override
	public void bindView(View view) {
		BaseItemView headerView = (BaseItemView) view;
		// Position 0 is bound as a TextItemView; getViewType gives it type 4, and the cast must
		// match that type.
		if (headerView.getPosition() == 0) {
			TextItemView itemView = (TextItemView) view;
			itemView.setTextLabel("map_info_area");
		} else {
			// This branch reads purchaseInfo without a null check, so setPurchaseInfo must run
			// before such a row is bound.
			ListItemView itemView = (ListItemView) view;
			itemView.setBackground(R.drawable.list_item_background_selector);

			itemView.setTextLabel(purchaseInfo.getAreaName());
			String strAreaSize = "";
			MapFileInfo mapFileInfo = purchaseInfo.getMapFileInfo();
			// When the charge type is 1 or the status is 4, the update file size and update date
			// are shown; otherwise the current file size and version date are shown.
			if (mapFileInfo.getChargeType().intValue() == 1
					|| mapFileInfo.getStatus().intValue() == 4) {
				// Integer division truncates, e.g. 5,767,168 bytes shows as "5MB , ". With
				// getUpdateVersionDate null the detail text stays empty.
				if (mapFileInfo.getUpdateVersionDate() != null)
					strAreaSize = mapFileInfo.getUpdateFileSize() / ( 1024 * 1024 )
							+ "MB , "
							+  dateFormat.format(mapFileInfo.getUpdateVersionDate());
			} else if (mapFileInfo.getVersionDate() != null)
				strAreaSize = mapFileInfo.getFileSize() / (1024 * 1024 ) + "MB , "
						+ dateFormat.format(mapFileInfo.getVersionDate());
			itemView.setDetailTextLabelString(strAreaSize);
		}
	}

	public void setPurchaseInfo(PurchaseInfo purchaseInfo) {
		this.purchaseInfo = purchaseInfo;
	}

	@Override
	public int getViewType(int position) {
		// Position 0 gets type 4 and every other position gets type 0, matching the view classes
		// that bindView casts to.
		if (position == 0)
			return 4;
		else
			return 0;
	}

	@Override
	public int getCount() {
		return 1;
	}

}
