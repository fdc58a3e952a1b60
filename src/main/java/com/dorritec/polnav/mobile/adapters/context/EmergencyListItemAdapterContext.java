/*
 * Builds the emergency list: a current-position row, a car-location row, then one row per
 * subcategory of POI category 8 from the finder. The row count comes from SelectPoiCat(8) in
 * onCreateView and refresh. Rows from position 2 on map to subcategory index position minus 2.
 * bindItemView casts each row to the view class its view type implies. A click on a subcategory
 * row fills the Bundle for the periphery result screen.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.util.LogTagStack;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.BaseItemView;
import com.dorritec.polnav.mobile.views.TextItemView;
import com.dorritec.polnav.mobile.views.TextMultiItemView;
import com.dorritec.polnav.mobile.views.TextTextItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.util.Locale;

public class EmergencyListItemAdapterContext extends BaseListItemAdapterContext
{
    private static final String PERIPHERY_SUBCATEGORY_PREFIX = "periphery_subcategory_";
    /**
     * Number of subcategories reported by SelectPoiCat(8); the list shows two more rows than this.
     */
    private int peripheryCategoryCount = 0;

    @Override
    public void bindItemView(final View view, final int peripherySubCategoryIndex)
    {
        final BaseItemView baseItemView = (BaseItemView) view;
        // The casts depend on getItemViewType: type 4 at row 0, type 8 at row 1 and type 2 after
        // that. Changing one without the other causes a ClassCastException.
        if (peripherySubCategoryIndex == 0)
        {
            ((TextItemView) baseItemView).setTextLabel(R.string.current_position);
        } else if (peripherySubCategoryIndex == 1)
        {
            ((TextMultiItemView) baseItemView).setTextLabelString(this.appContext.getCarLocationText());
        } else
        {
            TextTextItemView textTextItemView = (TextTextItemView) baseItemView;
            // The subcategory name is lower-cased with Locale.ROOT, and each space, slash or
            // hyphen becomes an underscore. For example, "Gas Station" gives the label key
            // "gas_station" and the icon name "periphery_subcategory_gas_station".
            String subCategoryStringId = this.appContext.getDbFinder().GetPoiSubCatAt(peripherySubCategoryIndex - 2).getString().toLowerCase(Locale.ROOT).replaceAll("[ /-]", "_");
            textTextItemView.setTextLabel(subCategoryStringId);
            textTextItemView.setTextLabelImageName(PERIPHERY_SUBCATEGORY_PREFIX + subCategoryStringId);
        }
    }

    @Override
    public int getItemViewType(final int position)
    {
        if (position == 0)// Current Position
        {
            return 4;
        }
        if (position == 1)
        {
            return 8;
        }
        return 2;
    }

    @Override
    public boolean hasMore()
    {
        // Pops two log tags on every call and reports that there is nothing more to load.
        LogTagStack.popTag();
        LogTagStack.popTag();
        return false;
    }

    @Override
    public void onCreateView()
    {
        super.onCreateView();
        peripheryCategoryCount = this.appContext.getDbFinder().SelectPoiCat(8);
    }

    @Override
    public void refresh()
    {
        // Re-queries the finder so that the row count follows its current subcategory list.
        this.peripheryCategoryCount = this.appContext.getDbFinder().SelectPoiCat(8);
    }

    @Override
    public int getCount2()
    {
        // For example, 5 subcategories give 7 rows.
        return peripheryCategoryCount + 2;
    }

    @Override
    public String getRecordType()
    {
        return ActivityLauncher.PERIPHERY_RESULT_CLASS_NAME;
    }

	@Override
	public void selectItem(int selectedIndex)
	{}

	@Override
	public void setActionButton(Button actionButton)
	{}

	@Override
	public void setBottomBar(LinearLayout bottomBar)
	{}

	@Override
	public void setFooter(LinearLayout footer)
	{}

	@Override
	public void setImageView(ImageView imageView)
	{}

	@Override
	public void setListLayout(LinearLayout listLayout)
	{}

	@Override
	public void setScrollView(HorizontalScrollView scrollView)
	{}

	@Override
	public void setSearchEditText(WhereToGoCleanEditText searchEditText)
	{}

	@Override
	public void setTitleView(TextView title)
	{}

	@Override
	public int handleItemClick(View view, View secondView, int peripherySubCategoryIndex, Bundle args)
    {

        // The first two rows return 0 and leave args untouched.
        if (peripherySubCategoryIndex == 0 || peripherySubCategoryIndex == 1)// first two rows are not subcategories
        {
            return 0;
        }

        // Row 5, for example, becomes subcategory index 3 of category 8.
        final int PERIPHERY_SUB_CATEGORY_INDEX = peripherySubCategoryIndex - 2;
        final int PERIPHERY_CATEGORY = 8;
        args.putInt("PeripheryCategory", PERIPHERY_CATEGORY);
        args.putInt("PeripherySubCategory", PERIPHERY_SUB_CATEGORY_INDEX);
        // The same normalization as in bindItemView turns the name into the string resource key
        // used for the title.
        final String subCategoryStringId = this.appContext.getDbFinder().GetPoiSubCatAt(PERIPHERY_SUB_CATEGORY_INDEX).getString().toLowerCase(Locale.ROOT).replaceAll("[ /-]", "_");
        args.putInt("TopActionBarId", ResourceHelper.getInstance().getStringId(subCategoryStringId));
        args.putString("list_item_adapter_context_name", ListItemAdapterContext.peripheryResultContextName);
        args.putString("map_action_bar_title", ResourceHelper.getInstance().getString(R.string.emergency));
        this.appContext.fillCursorBundle(args, 0);
        return 1;
    }
}
