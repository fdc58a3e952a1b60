/*
 * Shows the map file version date, formatted as eight digits year, month, day, as a row's
 * accessory text. getStatusType reports 0 or 1 from the product and map file status.
 * setPurchaseInfo must be called before bindView or getStatusType, since both read purchaseInfo
 * without a null check.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.view.View;

import com.dorritec.polnav.mobile.constants.PurchaseConstants;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.views.TextTextItemView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class ElementTextVersion extends ElementTextText {

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd",
			Locale.US);

	private PurchaseInfo purchaseInfo;

	@Override
	public void bindView(View view) {

		TextTextItemView itemView = (TextTextItemView) view;

		itemView.setTextLabelImageName(iconName);
		itemView.setTextLabel(name);
		itemView.setAccessoryTextLabelString(dateFormat.format(purchaseInfo
				.getMapFileInfo().getVersionDate()));
		itemView.setAccessoryTextLabelImageName(null);
	}

	public void setPurchaseInfo(PurchaseInfo purchaseInfo) {
		this.purchaseInfo = purchaseInfo;
	}

	@Override
	public int getStatusType() {
		int state = purchaseInfo.getMapFileInfo().getStatus();
		// Because && binds tighter than ||, this reads: hidden product, or a map status other than
		// 1, 4 and 5, gives 0.
		if (purchaseInfo.getPurchaseRecord().getProductInfo().getStatus()
				.intValue() == PurchaseConstants.PRODUCT_STATUS_HIDDEN
				|| state != 1
				&& state != 4
				&& state != 5)
			return 0;
		else
			return 1;
	}

}
