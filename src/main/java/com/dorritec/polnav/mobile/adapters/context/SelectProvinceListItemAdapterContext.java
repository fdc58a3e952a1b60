/*
 * Lists provinces, or a supplied list of countries, with an optional leading row for the current
 * city. getCount2 reads the screen arguments and stores three flags that handleItemClick and
 * bindItemView rely on, so it has to run before either of them. Both of those methods apply the
 * same position shift for the extra row. Clicking a row selects it in the db finder. It then
 * either asks for the next list (result 1, with the next context named in the bundle) or stays on
 * this one (result 2).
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
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.util.ArrayList;

public class SelectProvinceListItemAdapterContext extends BaseListItemAdapterContext {

	/**
	 * Set by getCount2. It is true only when the argument asks for it and the car country index is
	 * not -1.
	 */
	private boolean showCurrentCity = false;
	/**
	 * Null or empty means the provinces come from the db finder instead of from this list.
	 */
	private ArrayList<String> provinceList = null;
	private boolean onlySelectProvince = false;
	

	public SelectProvinceListItemAdapterContext() {
	}

	@Override
	public void setListLayout(LinearLayout lytListLayout) {
	}

	@Override
	public void setTitleView(TextView txvTitle) {
	}

	@Override
	public void setActionButton(Button btnRight) {
	}
	
	@Override
	public void setSearchEditText(WhereToGoCleanEditText etxChar) {
	}
	
	@Override
	public void setScrollView(HorizontalScrollView sclView) {
	}
	
	@Override
	public void setImageView(ImageView imgTop) {
	}

	@Override
	public void setBottomBar(LinearLayout lytBottomBar) {
	}

	@Override
	public void selectItem(int position) {
	}

	@Override
	public void setFooter(LinearLayout lytFooter) {
	}

	@Override
	public int getCount2() {
		// With 5 provinces and the current-city row there are 6 rows, and position 3 later maps to
		// province 2.
		showCurrentCity = arguments.getBoolean("show_current_city") && -1 != appContext.getCarCountryIndex();
		provinceList = arguments.getStringArrayList("province_list");
		onlySelectProvince = arguments.getBoolean("only_select_province", false);
		int count;
		if (null == provinceList || provinceList.isEmpty()) {
			count  = appContext.getDbFinder().GetProvinceCount();
		} else {
			count = provinceList.size();
		}
		
		return  (showCurrentCity ? count + 1 : count); 
	}

	@Override
	public int handleItemClick(View parentView, View view, int position, Bundle arg3) {
		// The current-city test uses the position before the decrement below shifts it.
		boolean current_city = (position == 0);
		if (showCurrentCity) {
			-- position;
		}
		
		boolean sameCountry = this.appContext.isCountryCurrent();
		
		if (showCurrentCity && current_city) {
			// When the current country differs, the car's country is selected before the current
			// city.
			if (!sameCountry) {
				appContext.selectCountryByCar();
			} 
			
			appContext.getDbFinder().City_SelectCurrentCity();
			
		} else {
			// A province row passes the province name as the title and moves on to the city list.
			if (null == provinceList || provinceList.isEmpty()) {
				String na = appContext.getDbFinder().GetProvinceAt(position).getString();
				appContext.getDbFinder().SelectProvince(position);

				arg3.putString("top_action_bar_name",  na);
				
				arg3.putString("list_item_adapter_context_name", ListItemAdapterContext.selectHighCityContextName);
				
				return 1;
			} else {
				if (onlySelectProvince) {
					// 找出国家位置
					int countryIndex = appContext.findCountryIndex(provinceList.get(position));
					appContext.getDbFinder().SelectCountry(countryIndex);
					
					// Stays on this list (result 2) and redraws it, so the check marks follow the
					// newly selected country.
					adapter.notifyDataSetInvalidated();
				} else {
					// 国家名字对应字符串，从R.strings中init进去
					int countryIndex = appContext.findCountryIndex(provinceList.get(position));
					appContext.getDbFinder().SelectCountry(countryIndex);
					
					// Here the title is passed as a string resource id looked up from the country
					// name, not as text.
					arg3.putInt("TopActionBarId",  ResourceHelper.getInstance().getStringId(provinceList.get(position)));
					
					arg3.putString("list_item_adapter_context_name", ListItemAdapterContext.selectHighCityContextName);
					
					return 1;
				}
			}
		}
		
		
		return 2;
	}
	@Override
	public void bindItemView(View view, int position) {
		
		ListItemView listItemView = (ListItemView) view;
		int image = R.drawable.list_item_indicator_selector;
		boolean show_current_city = (position == 0);

		if (showCurrentCity) {
			-- position;
		}
		// 0 equals View.VISIBLE, so the accessory shows unless a branch below hides it.
		int visibility = 0;
		String text = "";
		if (showCurrentCity && show_current_city) {
			visibility = View.INVISIBLE;
			
			text = ResourceHelper.getInstance().getString(R.string.current_city) 
			+ "( " + appContext.getDbFinder().City_GetCurrentCityName().getString() + " )";
		}
		else {
			if (null == provinceList || provinceList.isEmpty()) {
				text = appContext.getDbFinder().GetProvinceAt(position).getString();
			} else {
				text = provinceList.get(position);
				text = ResourceHelper.getInstance().getLocalizedString(text);
				// Appends a short form only when a string resource named "<name>_short" exists,
				// giving "Name(short)".
				int countryShortResId = ResourceHelper.getInstance().getStringId(provinceList.get(position) + "_short");
				if (0 != countryShortResId) {
					text = text + "(" + ResourceHelper.getInstance().getString(countryShortResId) + ")";
				}
				int selectIndex = appContext.getDbFinder().GetCountryId();
				// 指针指向本国为选中状态
				int countryIndex = appContext.findCountryIndex(provinceList.get(position));
				if (onlySelectProvince) {
					image = R.drawable.list_item_check_selector;
					// In pick-only mode the check mark shows only on the country the db finder has
					// selected.
					visibility = (selectIndex == countryIndex) ? View.VISIBLE : View.INVISIBLE;
				} 
			}
				
		}
		
		listItemView.setTextLabelString(text);
		listItemView.setAccessoryImageResourceWithVisibility(image, visibility);
	}
}
