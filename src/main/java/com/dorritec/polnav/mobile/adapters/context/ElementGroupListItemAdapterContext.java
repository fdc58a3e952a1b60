/*
 * Base for screens that list the elements of one configuration group. onCreateView looks the group
 * up by the pair and group names in the screen arguments. It then flattens the group's visible
 * elements, including those of collapsible subgroups, into elements. isVisibleElement decides
 * visibility from keys, purchases, SDK level and the overridable isSelectable. Binding, view types
 * and clicks are then delegated to each element, with a few keys handled here first.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.FeatureGate;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.BaseItemView;

import java.util.ArrayList;
import java.util.List;

public abstract class ElementGroupListItemAdapterContext extends BaseListItemAdapterContext
{
    /**
     * pairName and groupName come from the screen arguments in onCreateView; group stays null when
     * no such group exists, which leaves elements empty.
     */
    protected String pairName = null;
    protected String groupName = null;
    protected ElementGroup group = null;
    protected final List<Element> elements = new ArrayList<>();

    /**
     * Target class of the last clicked element, reported by getRecordType; null before the first
     * click.
     */
    protected String targetClass = null;
    protected final ConfigManager configManager = ConfigManager.getInstance();

    /**
     * Checks run in order and the first match decides; the first one tests the element's name, the
     * others its key. The four named checks come first, regardless of mode. Elements of mode 0 or
     * 1 with a listed key depend only on purchases or the feature gate, ignoring getVisible and
     * isSelectable. Other elements of mode 0 or 1 need getVisible() 1 and isSelectable. Elements
     * above mode 1 are hidden unless they carry one of the two traffic keys and traffic is
     * purchased.
     */
    private boolean isVisibleElement(final Element element)
    {
        boolean elementVisible = false;
        // Hidden below API level 28
        if ("androidautogroup".equals(element.getName()) && Build.VERSION.SDK_INT < 28)
        {
            elementVisible = false;
        } else if ("watch_configuration_group".equals(element.getKey()))
        {
            // Visible only with the Taiwan map purchase.
            elementVisible = PurchaseInfoManager.getInstance().hasTaiwanMapPurchase();
        } else if ("download_32_bit_apk_disclaimer".equals(element.getKey()))
        {
            // always hidden
        } else if ("business_partner".equals(element.getKey()))
        {
            // always hidden
        } else
        if (element.getMode() <= 1)
        {
            final String key = element.getKey();
            if ("display_3d".equals(key))
            {
                if(PurchaseInfoManager.getInstance().getPurchaseInfo().hasItemType(4) || PurchaseInfoManager.getInstance().hasPremiumForever() || PurchaseInfoManager.getInstance().isFeature22Purchased())
                {
                    elementVisible = true;
                }
            }
            else if ("setting_vehicle_type".equals(key))
            {
                if(PurchaseInfoManager.getInstance().isAnyPurchased() || PurchaseInfoManager.getInstance().hasPremiumForever() || PurchaseInfoManager.getInstance().isFeature22Purchased())
                {
                    elementVisible = true;
                }
			} else if ("fleet_management_service".equals(key))
			{
				if (FeatureGate.getInstance().isActive() || PurchaseInfoManager.getInstance().isFeature22Purchased())
				{
					elementVisible = true;
				}
            } else if ("group_speed_camera_hint".equals(key) || "speed_camera_distance".equals(key))
            {
                // These two keys also accept feature 5, unlike the three camera keys below, which
                // need feature 17 or 18.
                if(PurchaseInfoManager.getInstance().isFeature17Or18Purchased())
                {
                    elementVisible = true;
                }
                else if (PurchaseInfoManager.getInstance().isFeature5Purchased())
                {
                    elementVisible = true;
                }
            } else if ("portable_speed_camera_hint".equals(key) || "interval_speed_camera_hint".equals(key) || "traffic_enforcement_camera_hint".equals(key))
            {
                if(PurchaseInfoManager.getInstance().isFeature17Or18Purchased())
                {
                    elementVisible = true;
                }
            }
            else if (element.getVisible() == 1 && isSelectable(element))
            {
                elementVisible = true;
            }
        }else
        {
            // Only elements above mode 1 reach this branch; every key other than the two traffic
            // keys stays hidden.
            final String key = element.getKey();
            if ("tmc_trf".equals(key) || "traffic_route_bar".equals(key))// only shown when traffic is purchased
            {
                elementVisible = TrafficManager.getInstance().isTrafficPurchased();
            }
        }

        return elementVisible;
    }

    @Override
    public void onCreateView()
    {
        super.onCreateView();
        this.elements.clear();
        // Both names are expected in the arguments; they select the group, and handleItemClick
        // forwards the pair name.
        this.pairName = this.arguments.getString("element_pair_name");
        this.groupName = this.arguments.getString("element_group_name");
        this.group = this.configManager.findElementGroup(this.pairName, this.groupName);
        if (this.group != null)
        {
            addVisibleElements(this.elements, this.group);
        }
    }

    /**
     * The default accepts every element; subclasses narrow it. isVisibleElement consults it only
     * for elements of mode 0 or 1 that have no listed key.
     */
    protected boolean isSelectable(Element element)
    {
        return true;
    }

    @Override
    public int getCount2()
    {
        return this.elements.size();
    }

    @Override
    public boolean hasMore()
    {
        // For the root quick menu, the first element's limit check blocks leaving: a toast is
        // shown and true is returned without calling the base. elements must hold at least one
        // entry here, because element 0 is read.
        if (this.groupName.equals("root_quick_menu") && this.elements.get(0).isUnderLimit())
        {
            ToastManager.getInstance().showTextToast(this.adapter.getContext(), "\u8acb\u9078\u64c7\u516d\u500b\u5feb\u6377\u9375", Toast.LENGTH_SHORT);
            return true;
        }
        return super.hasMore();
    }

    /**
     * Adds depth-first: a visible collapsible group is added, followed directly by its visible
     * children, so a group G with children a and b gives G, a, b. Children of a hidden group are
     * never added. Every element is given appContext before the visibility check, whether hidden
     * or not.
     */
    protected final void addVisibleElements(final List<Element> list, final ElementGroup elementGroup)
    {
        //Make hidden items not added to list
        final int count = elementGroup.getElementCount();
        for (int i = 0; i < count; i++) 
        {
            final Element element = elementGroup.getElement(i);
            element.setPolnavApp(appContext);
            if (isVisibleElement(element)) 
            {
                list.add(element);
                if ((element instanceof ElementGroup) && ((ElementGroup) element).isCollapsible())
                {
                    addVisibleElements(list, (ElementGroup) element);
                }
            }

        }
    }

    @Override
    public void refresh()
    {
        // Only redraws; elements is not rebuilt here, so a subclass must rebuild it for visibility
        // changes to show.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Each element chooses its own view type.
        int viewType = this.elements.get(position).getViewType();
        return viewType;
    }

    @Override
    public boolean canNavigateBack()
    {
        // Same root quick menu rule as in hasMore.
        if (this.groupName.equals("root_quick_menu") && this.elements.get(0).isUnderLimit())
        {
            ToastManager.getInstance().showTextToast(this.adapter.getContext(), "\u8acb\u9078\u64c7\u516d\u500b\u5feb\u6377\u9375", Toast.LENGTH_SHORT);
            return true;
        }
        return super.canNavigateBack();
    }

    @Override
    public String getRecordType()
    {
        return this.targetClass;
    }

    @Override
    public int handleItemClick(final View v, final View arg1, final int position, final Bundle args)
    {
        Element element = this.elements.get(position);

        // Recorded before any early return, so getRecordType reflects this click even when the
        // dialog path below is taken.
        targetClass = element.getTargetClass();
        // For a nested list screen, the same context name and pair name are forwarded, so the next
        // screen opens another group of the same pair.
        if (ActivityLauncher.LIST_ITEM_CLASS_NAME.equals(targetClass))
        {
            args.putString("list_item_adapter_context_name", this.arguments.getString("list_item_adapter_context_name"));
            args.putString("element_pair_name", this.pairName);
        }

        // Android 6 and older: show the location provider message instead
        if (Build.VERSION.SDK_INT <= 23)
        {
            // When both key and name are "location_provider", a dialog replaces the element's
            // click and 3 is returned.
            if ("location_provider".equals(element.getKey()) &&
                    "location_provider".equals(element.getName()))
            {
                DialogHelper.showOneButtonTextDialog(this.adapter.getActivity(), ResourceHelper.getInstance().getString(R.string.location_provider), ResourceHelper.getInstance().getString(R.string.android6_location_message));

                return 3;
            }
        }
        
        // Otherwise the element handles the click itself, and its result is returned as is.
        return element.handleClick(this.adapter, v, arg1, position, args);
    }

    @Override
    public void bindItemView(final View view, final int position)
    {
        BaseItemView baseItemView = (BaseItemView)view;
        // The view is reset before anything is set, so state from an earlier bind does not carry
        // over.
        baseItemView.reset();
        Element element = this.elements.get(position);
        // Only the Nuance Chinese voice entry is gated here: it is enabled with the Nuance
        // purchase and disabled without it, while other entries keep the state set by reset.
        if ("voice_language".equals(element.getKey()))
        {
            if(element.getName().equals("tts_chinese_NUANCE"))
            {
                if(PurchaseInfoManager.getInstance().hasNuancePurchase())
                {
                    baseItemView.setEnableItemView(true);
                }
                else
                {
                    baseItemView.setEnableItemView(false);
                }
            }


        }

        element.bindView(baseItemView);
    }
}
