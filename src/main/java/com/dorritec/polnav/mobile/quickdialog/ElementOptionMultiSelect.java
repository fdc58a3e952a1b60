/*
 * A checkbox row that adds or removes one option value in a comma-separated list held in the
 * config value. Checking adds the value and unchecking removes it. No more than 6 values can be
 * selected: checking a seventh is reverted. The checkbox listener and a row click (syncSelection)
 * apply the same rule. bindView must run before a row click or refreshCheckbox, because it sets
 * checkImageView.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import com.dorritec.polnav.mobile.adapters.ListAdapter;
import com.dorritec.polnav.mobile.constants.ElementConstants;
import com.dorritec.polnav.mobile.views.ImageImageTextItemView;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class ElementOptionMultiSelect extends Element {
	@Attribute
	String optionValue;

	boolean bItemSelected;

	private ImageImageTextItemView checkImageView;
	final String NOTHING_DRAWABLE = "check_box_noting";
	final String TAG = "ElementMultiOption";
	

	private void syncSelection()
	{
		boolean selected;
		// When 6 values are already selected and this one is not among them, the box is forced off
		// and nothing is added.
		if( getSelectedValues().size()>= 6 && getSelectedValues().contains(optionValue)==false)
		{
			checkImageView.setCheckboxState(false);
			selected = false;
		}
		else
		{
			// A row click takes the checkbox's current state as is; it does not toggle it.
			selected = checkImageView.isCheckboxChecked();
		}

		if ( selected )
		{
			if ( !getSelectedValues().contains(optionValue) )
			{
				String options = addOption(optionValue);
				setConfigValue(options);
			}
		}
		else
		{
			if ( getSelectedValues().contains(optionValue) )
			{
				String options = removeOption(optionValue);
				setConfigValue(options);
			}
		}
	}
	
	CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			boolean selected = isChecked;
			if( getSelectedValues().size()>= 6 && getSelectedValues().contains(optionValue)==false)
			{
				buttonView.setChecked(false);
				selected = false;
			}
			if ( selected )
			{
				if ( !getSelectedValues().contains(optionValue) )
				{
					String options = addOption(optionValue);
					setConfigValue(options);
				}
			}
			else
			{
				if ( getSelectedValues().contains(optionValue) )
				{
					String options = removeOption(optionValue);
					setConfigValue(options);
				}
			}
				
		}
	};
	
	@Override
	public int onItemClick(ListAdapter adapter, View selectedView, View view, int position, Bundle extra) {
		syncSelection();
		return 0;
	}

	@Override
	public void bindView(View view) {
		checkImageView = (ImageImageTextItemView) view;
		checkImageView.setImageLogoImageName(iconName);
		checkImageView.setTextLabel(name);
		checkImageView.setCheckboxCheckListener(checkListener);
		refreshCheckbox();
	}

	public void setOptionValue(String value) {
		optionValue = value;
	}

	@Override
	public String getLayoutName() {
		return ElementConstants.LIST_ITEM_LAYOUT;
	}

	@Override
	public int getType() {

		return 6;
	}

	public List<String> getSelectedValues() {

		List<String> selectedValues = new ArrayList<String>();

		// StringTokenizer skips empty tokens, so "" gives an empty list and "a,,b" gives [a, b].
		StringTokenizer token = new StringTokenizer(config.getValue(), ",");
		while (token.hasMoreTokens()) {
			String tokenvalue = token.nextToken();
			selectedValues.add(tokenvalue);
		}
		return selectedValues;
	}

	/**
	 * Example: with the value "a,b", adding c builds ",a,b,c" and then drops the leading comma to
	 * give "a,b,c"; with an empty value the result is just "c".
	 */
	public String addOption(String optionValue) {
		String options = "";
		List<String> tempList = getSelectedValues();
		if (tempList.size() > 0) {
			for (String temp : tempList) {
				options = options + "," + temp;
			}
			options = options + "," + optionValue;
		} else if (tempList.size() == 0) {
			options = optionValue;
		}
		if (tempList.size() > 0) {
			if (options.indexOf(",") == 0) {
				options = options.substring(1);
			}
		}

		return options;

	}

	/**
	 * Drops every copy of the value, e.g. "a,b,c" without b builds "a,c," and then trims the comma
	 * to give "a,c"; removing the only value gives "".
	 */
	public String removeOption(String optionValue) {

		List<String> tempList = new ArrayList<String>();

		StringTokenizer token = new StringTokenizer(config.getValue(), ",");
		while (token.hasMoreTokens()) {
			String tempValue = token.nextToken();
			if (!tempValue.equals(optionValue)) {
				tempList.add(tempValue);
			} 
		}
		String options = "";

		for (String tempOption : tempList) {
			options = options + tempOption + ",";
		}

		if (tempList.size() > 0) {
			int lastIndex = options.length() - 1;
			if (options.lastIndexOf(",") == lastIndex) {
				options = (String) options.subSequence(0, lastIndex);
			}
		}

		return options;
	}

	public String getOptionValue() {
		return optionValue;
	}

	public void refreshCheckbox() {
		if (getSelectedValues().contains(optionValue)) {
			checkImageView.setCheckboxState(true);
		} else {
			checkImageView.setCheckboxState(false);
		}
	}
}
