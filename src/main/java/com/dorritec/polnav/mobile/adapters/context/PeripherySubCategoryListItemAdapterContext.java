/*
 * Lists the sub-categories of one category given in the fragment arguments. SelectPoiCat's return
 * value becomes the row count. Rows are then read by position with GetPoiSubCatEnumAt for the icon
 * and GetPoiSubCatAt for the name. A tap fills the bundle to open the periphery result list: the
 * row position is passed as the sub-category, and the coordinates are forwarded.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.util.LogTagStack;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.TextTextItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.util.Locale;

public class PeripherySubCategoryListItemAdapterContext extends BaseListItemAdapterContext
{
    protected int category = 0;

    private int itemCount = 0;

    @Override
    public void onCreateView()
    {
        super.onCreateView();
        category = arguments
                .getInt("PeripheryCategory");
        // Row count for the category; refresh recomputes it the same way.
        itemCount =
                appContext.getDbFinder()
                        .SelectPoiCat(category);
    }

    @Override
    public void setSearchEditText(WhereToGoCleanEditText searchEditText)
    {
        // do nothing
    }

    @Override
    public void setActionButton(Button startButton)
    {
        // do nothing
    }

    @Override
    public void setScrollView(HorizontalScrollView headerScrollView)
    {
        // do nothing
    }

    @Override
    public void setImageView(ImageView headerImageView)
    {
        // do nothing
    }

    @Override
    public void setBottomBar(LinearLayout mBottomBar)
    {
        // do nothing
    }

    @Override
    public int getCount2()
    {
        return itemCount;
    }

    @Override
    public boolean hasMore()
    {
        // Each call pops one log tag, the one pushed in handleItemClick being a likely match, and
        // reports no further page.
        LogTagStack.popTag();
        return false;
    }

    @Override
    public void setListLayout(LinearLayout listLayout)
    {
        // do nothing
    }

    @Override
    public void setFooter(LinearLayout footer)
    {
        // do nothing
    }

    @Override
    public void bindItemView(View view, int position)
    {
        TextTextItemView itemView = (TextTextItemView) view;

        // The sub-category enum is used as the icon key, with 0 as the brand.
        int icon =
                appContext.getDbFinder()
                        .GetPoiSubCatEnumAt(position);
        itemView.setTextLabelImage(appContext.getPoiIcon(
                0, icon));
        // The name is lower-cased and each space, slash or hyphen becomes an underscore; "Gas
        // Station/EV" becomes "gas_station_ev".
        itemView.setTextLabel(
                appContext.getDbFinder().GetPoiSubCatAt(position).getString().toLowerCase(
                        Locale.US).replaceAll("[ /-]", "_"));
        itemView.setEllipsize(TextUtils.TruncateAt.START);
    }

    @Override
    public int getItemViewType(int position)
    {
        // Every row reports view type 2, so all rows share one layout.
        return 2;
    }

    @Override
    public void refresh()
    {
        itemCount =
                appContext.getDbFinder()
                        .SelectPoiCat(category);
    }

    @Override
    public void setTitleView(TextView titleTextView)
    {
        // do nothing
    }

    @Override
    public String getRecordType()
    {
        return ActivityLauncher.PERIPHERY_RESULT_CLASS_NAME;
    }

    @Override
    public void selectItem(int position)
    {
        // do nothing
    }

    @Override
    public int handleItemClick(View parent, View view, int position,
                               Bundle bundle)
    {
        bundle.putInt("PeripheryCategory", category);

        // The row position itself becomes the sub-category number read by the result list.
        bundle.putInt("PeripherySubCategory", position);

        String resourceName =
                appContext.getDbFinder().GetPoiSubCatAt(position)
                        .getString().toLowerCase(Locale.US).replaceAll("[ /-]", "_");

        // Pushes the derived name as a log tag, which the result list's hasMore later pops.
        LoggerManager.getInstance().pushTagAndLog(resourceName);

        int longitude = getArguments().getInt("PeripheryLongitude");
        int latitude = getArguments().getInt("PeripheryLatitude");

        // Resolves a string resource by the derived name and passes it on as the title of the next
        // screen.
        int resourceId =
                ResourceHelper.getInstance().getStringId(resourceName);

        // pass the top actionbar resource to the new fragment.
        bundle.putInt("TopActionBarId", resourceId);
        // pass the name of the context to use for the result list.
        bundle.putString("list_item_adapter_context_name",
                ListItemAdapterContext.peripheryResultContextName);
        // The incoming coordinates are forwarded unchanged, so the result list searches around the
        // same point.
        bundle.putInt("PeripheryLongitude", longitude);
        bundle.putInt("PeripheryLatitude", latitude);

        return 1;
    }
}
