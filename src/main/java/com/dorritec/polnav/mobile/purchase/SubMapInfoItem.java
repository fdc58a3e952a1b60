/*
 * A collapsible MapInfoItem linked to a main map. registerMainMap records the main map's name and
 * unique name, and isMainMapActive later looks that map up by unique name through
 * PurchaseInfoManager and checks the score on its record.
 */
package com.dorritec.polnav.mobile.purchase;

import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;

import java.util.List;

public class SubMapInfoItem extends MapInfoItem {
    private String mainMapName = null;
    private String mainMapUniqueName = null;

    @Override
    public boolean isCollapsible() {
        return true;
    }

    public String getMainMapName() {
        return mainMapName;
    }
    public String getMainMapUniqueName() {
        return mainMapUniqueName;
    }

    public boolean isMainMapActive() {
        // mainMapUniqueName is null until registerMainMap runs. A score of 0 or 6 counts as
        // inactive, and any other score counts as active.
        int status = PurchaseInfoManager.getInstance()
                .getPurchaseInfo()
                .findByUniqueName(mainMapUniqueName)
                .getRecord()
                .getScore();

        return status == 0 || status == 6 ? false : true;
    }

    public void addMainMapElements(ElementGroup mapset, PurchaseInfo mainMap) {
        for (PurchaseItem item : getItems()) {
            item.constructSubMapItems(mapset, this, mainMap);
        }
    }

    public void registerMainMap(List<PurchaseInfo> purchaseList, PurchaseInfo mainMap) {
        // Adds this info to the list through the parent's collectInfos before storing the main
        // map's names.
        super.collectInfos(purchaseList);
        mainMapName = mainMap.getName();
        mainMapUniqueName = mainMap.getUniqueName();
    }

    @Override
    public boolean hasSubInfos() {
        return false;
    }
}
