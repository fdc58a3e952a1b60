/*
 * Binds a read-only row that shows an icon, a label and the config value as accessory text. A
 * click copies the value to the system clipboard only for the "terminal_serial_number" key and
 * confirms with a short toast. Every other key makes the click a no-op, and handleClick always
 * returns 0.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.views.TextTextItemView;

import org.simpleframework.xml.Root;

@Root
public class ElementTextText extends Element {

	@Override
	public String getTargetClass() {
		return ActivityLauncher.LIST_ITEM_CLASS_NAME;
	}

	@Override
	public int getViewType() {
		return 2;
	}

	@Override
	public int handleClick(ContextListAdapter adapter, View viewParent ,View view,
			int position, Bundle bundle) {
		// 终端序列号如果要复制进入系统的剪贴板
		if (config.getKey().equals("terminal_serial_number")) {
			// The clipboard service is fetched from the adapter's activity, and the clip is
			// labelled "tsn".
			Activity activity = adapter.getActivity();
			ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("tsn", config.getValue());
			clipboard.setPrimaryClip(clip);
			ToastManager.getInstance().showResToastWithDuration(activity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT);
		}

		return 0;
	}

	@Override
	public void bindView(View view) {
		// 初始化ITEM视图
		TextTextItemView textTextItemView = (TextTextItemView) view;
		textTextItemView.setTextLabelImageName(iconName);
		textTextItemView.setTextLabel(name);
		// A null config shows an empty accessory string. The accessory image is cleared in both
		// branches.
		if (config != null) { // config可能是空的
			textTextItemView.setAccessoryTextLabelString(config.getValue());
		} else {
			textTextItemView.setAccessoryTextLabelString("");
		}
		textTextItemView.setAccessoryTextLabelImage(null);
	}


}
