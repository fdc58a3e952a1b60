/*
 * Row for an uninstalled purchase entry that shows feature icons and a localized name, and asks a
 * listener to download the entry when tapped. setPurchaseInfo and setListener must be called
 * before binding or clicking, because both fields are dereferenced without null checks. Entries
 * with sub-infos act as headers: a tap does nothing, and the row shows only the name, unindented.
 */
package com.dorritec.polnav.mobile.quickdialog.purchase;

import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseInfoItemContainer;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.InstalledItemView;

public class ElementUninstalled extends Element {
    /**
     * Event code passed to onItemAction for a download request.
     */
    public static final int EVENT_DOWNLOAD = 0;

    private PurchaseInfo purchaseInfo = null;
    private ScheduleEntry purchaseData = null;
    private ElementUninstalledListener mListener = null;

    @Override
    public String getTargetClass(){
        return ActivityLauncher.LIST_ITEM_CLASS_NAME;
    }

    @Override
    public int getViewType(){
        return 9;
    }

    /**
     * Returns 0 in every case. Only entries without sub-infos notify the listener, each time with
     * a new container wrapping purchaseInfo.
     */
    @Override
    public int handleClick(ContextListAdapter adapter, View lastItem, View currentItem, int index, Bundle args){
        if(this.purchaseInfo.hasSubInfos())
            return 0;

        PurchaseInfoItemContainer container = new PurchaseInfoItemContainer(this.purchaseInfo);
        this.mListener.onItemAction(container, ElementUninstalled.EVENT_DOWNLOAD);

        return 0;
    }

    @Override
    public void bindView(View view) {
        int score = this.purchaseData.getScore();
        InstalledItemView installedItemView = (InstalledItemView)view;
        // Reset first because every icon setter below runs only when its item type is present.
        installedItemView.reset();

        if(this.purchaseInfo.hasItemType(5))
                installedItemView.setDetailFeature1Image(R.drawable.shop_function_navi_map);
        if(this.purchaseInfo.hasItemType(3))
                installedItemView.setDetailFeature2Image(R.drawable.shop_function_lane_map);
        if(this.purchaseInfo.hasItemType(4))
            installedItemView.setDetailFeature3Image(R.drawable.shop_function_3d);
        if(this.purchaseInfo.hasItemType(13))
            installedItemView.setDetailFeature4Image(R.drawable.shop_function_motor);
        if(this.purchaseInfo.hasItemType(18) || this.purchaseInfo.hasItemType(17))
            installedItemView.setDetailFeature5Image(R.drawable.shop_function_speedcam_tts);

        String uniqueName = this.purchaseInfo.getUniqueName();
        String productName = ResourceHelper.getInstance().getLocalizedString(uniqueName);

        // Header entries are reset again and then given only the name, unindented.
        if(this.purchaseInfo.hasSubInfos()){
            installedItemView.reset();
            installedItemView.setTextLabelString(productName);
            installedItemView.setIndented(false);
        } else {
            boolean expanded = this.purchaseInfo.isCollapsible();

            // Entries without sub-infos get a label only when the record score is 6; indentation
            // follows isCollapsible and an indicator icon is added. Any other score leaves the
            // icons but no label.
            if(score == 6){
                installedItemView.setTextLabelString(productName);
                installedItemView.setIndented(expanded);
                installedItemView.setAccessoryImage(R.drawable.list_item_indicator_selector);
            }
        }
    }

    public PurchaseInfo getPurchaseInfo(){ return this.purchaseInfo; }
    public void setListener(final ElementUninstalledListener listener){
        this.mListener = listener;
    }

    /**
     * Also caches the info's record, whose score bindView reads. The info must not be null.
     */
    public void setPurchaseInfo(final PurchaseInfo info){
        this.purchaseInfo = info;
        this.purchaseData = info.getRecord();
    }

    public interface ElementUninstalledListener{
        public void onItemAction(PurchaseInfoItemContainer container, int event);
    }
}
