/*
 * Binds a labelled on/off switch row to a config entry, with side effects keyed on
 * config.getKey(). handleClick stores the "switch_is_checked" string from the bundle, and the
 * updateConfigValue override re-applies landmark display when "display_3d" changes. bindView
 * registers this object as the switch's click listener, so onClick runs key-specific actions:
 * turning traffic off for "tmc_trf", and warning when "on_prohibited_roads_alert" is off. The
 * alert row is disabled in bindView unless motor or truck mode is active.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.NavigationState;
import com.dorritec.polnav.mobile.manager.TrafficManager;
import com.dorritec.polnav.mobile.views.SwitchItemView;

import org.simpleframework.xml.Root;

@Root
public class ElementTextSwitch extends Element implements View.OnClickListener {
	/**
	 * Any value other than "ON", ignoring case, stops the traffic flow, resets the engine
	 * traverse, persists traffic as disabled and releases the manager. The navigation state is
	 * refreshed in both cases.
	 */
	private void applyTmcSetting() {
		if (config.getKey().equals("tmc_trf")) {
			if (!config.getValue().equalsIgnoreCase("ON")) {
				TrafficManager.getInstance().disableTrafficFlow();
				polnavApp.getNaviEngine().ResetTraverse();
				polnavApp.getCommonConfigures().setTrafficEnabled(false);
				TrafficManager.getInstance().release();

			} 
			NavigationState.getInstance().refresh();
		}
	}
	
	/**
	 * 从View获取宿主Activity
	 * @param v View
	 * @return Activity实例
	 */
	private Activity getActivityFromView(View v) {
		// Yields null when the view's context is not itself an Activity, and the caller then skips
		// the dialog.
		Context context = v.getContext();
		return (context instanceof Activity)?(Activity)context:null;
	}


	@Override
	public String getTargetClass() {
		return ActivityLauncher.LIST_ITEM_CLASS_NAME;
	}

	@Override
	public int getViewType() {
		return 1;
	}

	@Override
	public int handleClick(ContextListAdapter adapter, View viewParent ,View view,
			int position, Bundle bundle) {
		// View本身已经处理了选择操作，在这里只是得到选择的值
		String sss = bundle.getString("switch_is_checked");
		updateConfigValue(sss);
		// Changing the route traffic bar setting also tells traffic listeners to stop.
		if (config.getKey().equals("traffic_route_bar")) {
			TrafficManager.getInstance().notifyListenersStop();
		}
		return 0;
	}

	@Override
	public void updateConfigValue(String value) {
		super.updateConfigValue(value); // 首先更新保存在内存中的值

		if ("display_3d".equals(config.getKey())) {
			polnavApp.applyLandmarkDisplay(); // 如果修改的是3D地图的开/关，则直接生效
		}
	}

	@Override
	public void onClick(View v) {
		if (config.getKey().equals("tmc_trf")) {
			applyTmcSetting();
		} else if (config.getKey().equals("on_prohibited_roads_alert")) {
			// The warning appears only when the setting reads false, that is, when the alert has
			// just been switched off.
			if (!PolnavAndroidApplication.getInstance().getConfigBool(config)) {
				Activity activity = getActivityFromView(v);
				if (activity != null) {
					// 当用户想要关闭"是否启用禁止车辆行驶提示"功能时，需要提示给用户有关信息
					DialogHelper.showOneButtonDialog(activity, R.string.message_title_warning, R.string.disable_on_prohibited_roads_alert_message);
				}
			}
		}
	}

	@Override
	public void bindView(View view) {
		// 初始化ITEM视图
		SwitchItemView switchItemView = (SwitchItemView) view;
		switchItemView.clearPadding();

		// Integer.decode accepts decimal, "0x" hex or leading-zero octal, and throws
		// NumberFormatException for non-numeric text.
		if (this.poiIcon != null && !this.poiIcon.isEmpty()) {
			// 如果poi_icon属性有值的话，优先使用;
			switchItemView.setTextLabelImage(
					this.polnavApp.getPoiIcon(Integer.decode(this.poiIcon), 0));
		} else {
			// 使用图标属性
			switchItemView.setTextLabelImageName(iconName);
		}

		switchItemView.setTextLabel(name);
		switchItemView.setAccessorySwitchOnOrOff(config.getValue());
		switchItemView.setSwitchClickListener(this);

		if (config.getKey().equals("on_prohibited_roads_alert")) {
			// 如果用户没有启动车辆,那么提示功能不能被启用
			if (this.polnavApp.getNaviEngine().isMotorMode() == false && !this.polnavApp.getRoutePlanner().IsTruckMode()) {
				switchItemView.setEnableItemView(false);
			}
		}
	}

}
