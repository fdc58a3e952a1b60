/*
 * Shows a read-only summary of the redeemed business license held by BusinessPartnerManager.
 * Positions 0 to 4 are fixed info and detail rows, followed by one row for each entry in
 * contentNames. bindItemView casts each row to the view class that getItemViewType's value
 * selects, so the two methods must agree on positions. The toolbar offers a discard-device action
 * that logs out after a network check and a confirmation dialog. onCreateView caches the activity
 * from the adapter, so the adapter must be set first.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.BusinessPartnerManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.views.BaseItemView;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.TextItemView;
import com.dorritec.polnav.mobile.views.TextTextItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import net.londatiga.android.QuickAction;

import org.json.JSONException;
import org.json.JSONObject;

import toolbar.ToolBarAction;

public class BusinessRedeemContentListItemAdapterContext extends BaseListItemAdapterContext implements ActionBarAndMenuCallbacks {
	private final static int itemTypeInfo = 0;
	private final static int itemTypeLicense = 1;
	private final static int itemTypeExpireDate = 2;
	private final static int itemTypeSupportDevices = 3;
	private final static int itemTypeFunction = 4;
	
	/**
	 * Number of fixed rows before the content list. With 3 content names getCount2 returns 8, and
	 * position 6 shows contentNames index 1.
	 */
	private final static int firstListItemIndex = 5;
	
    private ActionBar actionBar;
	private Activity activity;

	@Override
	public void onCreateView() {
		super.onCreateView();
		this.activity = adapter.getActivity();
	}
	
    @Override
    public void setActionBar(ActionBar actionBar) {
        this.actionBar = actionBar;
        updateTitle();
    }
    
    private void updateTitle() {
    }

	@Override
    public void setActionButton(Button actionButton) {
    }

    @Override
    public void setSearchEditText(WhereToGoCleanEditText searchEdittext) {
    }

    @Override
    public void setScrollView(HorizontalScrollView scrollView) {
    }

    @Override
    public void setImageView(ImageView imageView) {
    }

	@Override
    public void setQuickAction(QuickAction quick_actionMenu) {
    }

	@Override
    public int getCount2() {
        return (BusinessPartnerManager.getInstance().contentNames.size() + firstListItemIndex);
    }

	@Override
    public void setListLayout(LinearLayout layout) {
    }
	
	@Override
	public void refresh() {
		super.refresh();
		adapter.notifyDataSetChanged();
		updateTitle();
	}

	@Override
    public void setTitleView(TextView titleView) {
    }

	@Override
    public void setBottomBar(LinearLayout bottomBar) {
    }
	@Override
	public void setToolBar(ToolBar toolbar) {
		// The toolbar is visible only when the partner type is 0, but the discard action is added
		// either way.
		toolbar.setVisibility(BusinessPartnerManager.getInstance().getType() == 0 ? View.VISIBLE : View.GONE);
		toolbar.addAction(new LoadAction());
	}

	@Override
    public String getRecordType() {
		return ActivityLauncher.POLNAV_MAP_CLASS_NAME;
	}

	@Override
    public void selectItem(int position) {
	}
	
	@Override
	public int handleItemClick(View clickedView, View clickedContentView, int position,
	        Bundle argument) {
		return 0;
	}


	@Override
    public void setFooter(LinearLayout footer) {
   }

	@Override
	public void bindItemView(View convertView, int position) {
		BaseItemView listItemView = (BaseItemView)convertView;
		// Every row is disabled and has its listener removed; handleItemClick also does nothing
		// and returns 0.
		listItemView.setEnabled(false);
		listItemView.setOnClickListener(null);
		
		if(0 == position){
			((TextItemView)listItemView).setTextLabelString(activity.getResources().getString(R.string.redeem_code_info));
		}else if(1 == position){
			bindDetailRow((TextTextItemView)listItemView, activity.getResources().getString(R.string.redeem_code_license), 
					BusinessPartnerManager.getInstance().getLicense());
			
		}else if(2 == position){
			bindDetailRow((TextTextItemView)listItemView, activity.getResources().getString(R.string.redeem_code_expire_date),
					BusinessPartnerManager.getInstance().getExpireDate());
		
		}else if(3 == position){
			// This default stays when the mobile config is empty or when the JSON cannot be parsed
			// or lacks a key.
			String detail=activity.getResources().getString(R.string.redeem_code_support_devices_unlimited)+" - Android/iOS";
			String licenseConfig = BusinessPartnerManager.getInstance().getMobileConfig();
			if (licenseConfig.length() > 0) {
				try {
					JSONObject licenseConfigJson = new JSONObject(licenseConfig);
					
					// getString throws JSONException when the key is missing, which leaves the
					// default text. An empty platform falls back to "Android/iOS".
					String platform = licenseConfigJson.getString("platform");
					if(platform.length() == 0) {
						platform = "Android/iOS";
					}
					String quota = licenseConfigJson.getString("quota");
					// A quota of exactly 1 shows the single-device text; any other number shows
					// unlimited. For example, {"platform":"","quota":"1"} gives "<single> -
					// Android/iOS".
					detail = ((Integer.parseInt(quota) == 1) ? activity.getResources().getString(R.string.redeem_code_support_devices_single):
								activity.getResources().getString(R.string.redeem_code_support_devices_unlimited))
							+" - "+platform;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			bindDetailRow((TextTextItemView)listItemView, activity.getResources().getString(R.string.redeem_code_support_devices),
					detail);
			
		}else if(4==position){
			((TextItemView)listItemView).setTextLabelString(
					activity.getResources().getString(R.string.redeem_code_function));
			
		}else if(firstListItemIndex<=position){
			bindListItem((ListItemView) listItemView, position);
			
		}
		
	}
	
	private void bindDetailRow(TextTextItemView view, String titleText, String detailText){
		// The left padding of 12 indents the detail rows under their header rows.
		view.setTextPadding(12, 0, 0, 0);
		view.setAccessoryTextLabelImage(null);
		view.setTextLabelString(titleText);
		view.setAccessoryTextLabelString(detailText);
	}
	
	private void bindListItem(ListItemView itemView, int position){
		// Clears images, detail labels and the checkbox left over from recycled views, so only the
		// content name shows.
		itemView.setTextLabelImageName(null);
		itemView.setAccessoryImageNameWithVisibility(null, View.GONE);
		itemView.setTextLogoImageName(null);
		itemView.setTextLabelImageName(null);
		// Subtracting firstListItemIndex maps the list position to the contentNames index.
		itemView.setTextLabelString(BusinessPartnerManager.getInstance().contentNames.get(position-(firstListItemIndex)));
		itemView.setDetailTextLabelString("");
		itemView.setHeadCheckedBoxVisibility(View.GONE);
		itemView.setDetailTextLabelVisiable(View.GONE);
		itemView.setAccessoryDetailTextLabelVisiable(View.GONE);
		itemView.setDetailTextLabelVisiable_1Visiable(View.GONE);
		itemView.setAccessoryImageNameWithVisibility(null, View.GONE);
	}
	
	@Override
	public int getItemViewType(int position){
		// Info and function headers get type 4, the three detail rows get type 2, and content rows
		// keep 0.
		int value = 0;
		if(position == itemTypeInfo || position == itemTypeFunction){
			value = 4;
			
		}else{
			switch(position){
				case itemTypeLicense:
					value = 2;
					break;
				case itemTypeExpireDate:
					value = 2;
					break;
				case itemTypeSupportDevices:
					value = 2;
					break;
			}
		}
		return value;
	}
	
    /**
     * Toolbar action for discarding the device. Without a network connection it shows a toast and
     * stops. Otherwise it asks for confirmation and calls logout only when the positive button is
     * pressed.
     */
    private class LoadAction extends ToolBarAction {
        @Override
        public void performAction(View view) {
        	if (!ConnectionUtils.isNetworkConnected(adapter.getActivity())) {
        		Log.d("BusinessPartnerManager", "BusinessPartnerManager checkLicenseValid return (no internet)");
        		ToastManager.getInstance().showResToast(adapter.getActivity(), R.string.no_internet);
        		return;
        	}
        	
			DialogHelper.showConfirmDialog(adapter.getActivity(), R.string.discard_device, R.string.redeem_code_logout_confirm,
		        new DialogInterface.OnClickListener() {
		        @Override
		        public void onClick(DialogInterface dialog, int which) {
		            if (which == DialogInterface.BUTTON_POSITIVE) {
		                BusinessPartnerManager.getInstance().logout();
		            }
		        } 
			});
        }

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			return 0;
		}

		@Override
		public String getText() {
			// The button text is the same discard-device string used as the dialog title.
			return activity.getResources().getString(R.string.discard_device);
		}
    }

}
