/*
 * Shows one configuration element group whose visible rows depend on a simple or advanced mode
 * stored in a config value. onCreateView reads that mode before the base class builds the row
 * list, and isSelectable compares each element's mode with it. When purchases allow,
 * setQuickAction adds a two-item menu. A menu click stores the new mode, reapplies configs and
 * route settings, retitles the action bar and rebuilds the rows. Row clicks go to the base class,
 * after which the changed configs are applied.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.quickdialog.Configs;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class ConfigurationListItemAdapterContext extends ElementGroupListItemAdapterContext
        implements ActionBarAndMenuCallbacks
{
    /**
     * Set by setActionBar; it must be set before a menu item is clicked, since the click retitles
     * it.
     */
    private ActionBar actionBar = null;

    /**
     * 0 stands for simple mode and 1 for advanced mode, as the menu items and titles below use
     * them.
     */
    private int mode = 0;
    private Config config = null;

    private void setActionBarTitle(int title)
    {
        this.actionBar.setTitle(title);
    }

    @Override
    public void onCreateView()
    {
        // The mode is parsed before super.onCreateView because the base builds the row list
        // through isSelectable, which reads this field. Integer.valueOf throws
        // NumberFormatException when the stored value is not an integer.
        this.config = ConfigManager.getInstance().getConfigMode();
        this.mode = Integer.valueOf(this.config.getValue()).intValue();
        super.onCreateView();
    }

    @Override
    public void setActionBar(ActionBar actionBar)
    {
        this.actionBar = actionBar;
    }

    @Override
    public void setActionButton(Button actionButton)
    {
    }

    @Override
    public void setSearchEditText(WhereToGoCleanEditText EditText)
    {
    }

    @Override
    public void setScrollView(HorizontalScrollView scrollView)
    {
    }

    @Override
    public void setImageView(ImageView imageView)
    {
    }

    @Override
    public void setBottomBar(LinearLayout bottomBar)
    {
    }

	@Override
	public void setFooter(LinearLayout footer)
	{}

	@Override
	public void setListLayout(LinearLayout listLayout)
	{}

	@Override
    public void setQuickAction(QuickAction Menu)
    {
        // The menu is filled only when one of these purchase checks holds; otherwise it is left
        // empty and no listener is set.
        if (PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("advanced_mode").hasItemType(7) || PurchaseInfoManager.getInstance().hasPremiumForever() || PurchaseInfoManager.getInstance().isFeature22Purchased())
        {
            Context context = this.adapter.getContext();
            final ActionItem[] items = new ActionItem[2];
            // Action ids 0 and 1 equal the mode each item stands for; both items use the same
            // drawable.
            items[0] = new ActionItem(0, context.getString(R.string.simple_mode), null, ContextCompat.getDrawable(context, 2131231862));
            items[1] = new ActionItem(1, context.getString(R.string.advanced_mode), null, ContextCompat.getDrawable(context, 2131231862));

            final ActionItem[] actionItems = items;
            // A mode other than 0 or 1 leaves neither item marked as selected.
            switch (this.mode)
            {
                case 0:
                {
                    items[0].setSelected(true);
                    break;
                }
                case 1:
                {
                    items[1].setSelected(true);
                    break;
                }
            }

            for (int i = 0; i < actionItems.length; i += 1)
            {
                Menu.addActionItem(actionItems[i]);
            }

            Menu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
            {

                @Override
                public void onItemClick(QuickAction source, final int pos, int actionId)
                {
                    // The new mode is taken from the item position, which matches the action id
                    // because the items are added in id order.
                    mode = pos;
                    config.setValue(String.valueOf(mode));
                    // Stored as a string, the same format onCreateView parses.
                    config.setDirtyState(3);
                    final Configs configs = ConfigurationListItemAdapterContext.this.configManager.getConfigs(ConfigurationListItemAdapterContext.this.pairName);
                    configs.refresh();

                    ItineraryManager itineraryManager = ItineraryManager.getInstance();

                    if (mode == 0)
                    {
                        setActionBarTitle(R.string.configuration_simple);
                    }
                    else if (1 == mode)
                    {
                        setActionBarTitle(R.string.configuration_advanced);
                    }

                    itineraryManager.applyRoutePlanSettings();
                    ConfigurationListItemAdapterContext.this.appContext.applyConfigs(configs, true);
                    // The rows are rebuilt because isSelectable now uses the new mode; for
                    // example, switching from 0 to 1 makes elements with getMode() 1 and
                    // getVisible() 1 appear.
                    ConfigurationListItemAdapterContext.this.elements.clear();
                    ConfigurationListItemAdapterContext.this.addVisibleElements(ConfigurationListItemAdapterContext.this.elements, ConfigurationListItemAdapterContext.this.group);
                    ConfigurationListItemAdapterContext.this.adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    protected boolean isSelectable(Element element)
    {
        // For example, in mode 0 an element of mode 1 is not selectable, while in mode 1 elements
        // of mode 0 and 1 both are.
        return element.getMode() <= this.mode;
    }

    @Override
    public void refresh()
    {
        // Unlike the base refresh, which only notifies, this rebuilds the list so that a mode
        // change takes effect.
        this.elements.clear();
        addVisibleElements(this.elements, this.group);
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public int handleItemClick(View view, View secondView, int Position, Bundle arguments)
    {
        // The base class runs the element's own click first. The configs of this pair are then
        // applied and refreshed, even when the base returns early with 3.
        int targetViewType = super.handleItemClick(view, secondView, Position, arguments);
        Configs configs = this.configManager.getConfigs(this.pairName);
        this.appContext.applyChangedConfigs(configs);
        configs.refresh();
        return targetViewType;
    }

	@Override
	public void selectItem(int selectedIndex)
	{}

	@Override
	public void setTitleView(TextView title)
	{}
}
