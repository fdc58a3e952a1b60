/*
 * Sub-map purchase row whose getVisible returns 1 once the main item's entity has non-zero
 * availability, and 0 otherwise. setMainPurchaseItem must be called before visibility is checked.
 */
package com.dorritec.polnav.mobile.quickdialog.purchase;

import com.dorritec.polnav.mobile.dao.ItemEntity;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;

public class ElementSubMapPurchaseItem extends ElementPurchaseItem{
    private PurchaseItem mainPurchaseItem = null;

    public PurchaseItem getMainPurchaseItem(){
        return this.mainPurchaseItem;
    }

    public void setMainPurchaseItem(PurchaseItem item){
        this.mainPurchaseItem = item;
    }

    @Override
    public int getVisible(){
        ItemEntity entity = this.mainPurchaseItem.getPurchase();
        if(entity.getAvailability() != 0)
            return 1;

        return 0;
    }

}
