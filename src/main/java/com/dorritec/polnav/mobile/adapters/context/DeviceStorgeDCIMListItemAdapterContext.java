/*
 * Lists picture storage locations: internal storage always, plus an SD card row when a card is
 * present. refresh rechecks storage and sets the row count, bindItemView draws the rows, and a
 * click opens a grid of pictures for the chosen location.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.os.Bundle;
import android.view.View;

import com.device.jockels.open.StorageInfo;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.views.ImageTextItemView;

public class DeviceStorgeDCIMListItemAdapterContext extends PictureListItemAdapterContext
{
    /**
     * Row count, zero until refresh has run; then 1 without an SD card and 2 with one.
     */
    private int count = 0;

    @Override
    public void bindItemView(final View view, final int position)
    {
        final ImageTextItemView imageTextItemView = (ImageTextItemView)view;
        // Position 0 is internal storage and position 1 the SD card, which matches the count set
        // in refresh.
        if (position == 0)
        {
            imageTextItemView.setImageLogo("gps_picture_storage_icon");
            imageTextItemView.setTextLabel(R.string.gps_photo_internal);
        }
        else if (1 == position)
        {
            imageTextItemView.setImageLogo("gps_picture_flash_icon");
            imageTextItemView.setTextLabel(R.string.gps_photo_sd_card);
        }
        else
        {
            imageTextItemView.setImageLogo(null);
        }
    }

    @Override
    public int getItemViewType(final int position)
    {
        // Every row uses view type 5.
        return 5;
    }

    @Override
    public int getCount2()
    {
        return this.count;
    }

    @Override
    public void refresh()
    {
        // StorageInfo is refreshed before hasSdCard is read, so the count reflects the current
        // storage state.
        super.refresh();
        StorageInfo.refresh();
        // a second entry is shown when an SD card is present
        if (StorageInfo.hasSdCard())
        {
            this.count = 2;
        }
        else
        {
            this.count = 1;
        }
    }

    @Override
    public int handleItemClick(final View view, final View view2, final int dcim_directory, final Bundle arguments)
    {
        final ActivityLauncher instance = ActivityLauncher.getInstance();
        final Bundle arguments2 = new Bundle();
        arguments2.putInt("TopActionBarId", R.string.gps_picture);
        arguments2.putString("list_item_adapter_context_name", ListItemAdapterContext.pictureContextName);
        arguments2.putInt("dcim_directory", dcim_directory);
        instance.startActivityForTask(adapter.getActivity(), arguments2, ActivityLauncher.GRID_ITEM_CLASS_NAME);
        return 0;
    }
}
