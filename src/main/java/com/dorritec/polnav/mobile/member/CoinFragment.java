/*
 * Shows the member's bonus count and refreshes it from the server every 30 seconds while the
 * fragment lives. A Timer thread fires a task that moves onto the UI thread and checks for a
 * network and a non-empty member id. It then shows a loading dialog and fetches remote info, whose
 * bonus value is written to the label. The timer is created in onCreateView and cancelled on
 * destroy and on detach.
 */
package com.dorritec.polnav.mobile.member;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.ToastManager;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(11)
public class CoinFragment extends Fragment {
	private TextView bonusLabel;

	private Timer refreshTimer;

	/**
	 * A TimerTask can be scheduled only once, so this single instance relies on the null check in
	 * onCreateView to keep it from being scheduled again when the view is recreated.
	 */
	private final TimerTask refreshTask = new TimerTask() {
		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (ConnectionUtils.isNetworkConnected(getActivity()) &&
							!CloudMemberManager.getInstance().getMemberId().equals("")) {
						final Dialog dialog = DialogHelper.createLoadingDialog(getActivity(), R.string.member_please_wait);

						DialogHelper.showDialog(getActivity(), dialog);
						CloudMemberManager.getInstance().fetchRemoteInfo(new CloudMemberManager.JsonResultCallback() {
							@Override
							public void onResult(JSONObject response) {
								DialogHelper.dismissDialog(getActivity(), dialog);
								try {
									// A response without an integer bonus shows "?" instead of a
									// number.
									int bonusNum = response.getInt("bonus");
									bonusLabel.setText(bonusNum + "");
								} catch (JSONException e) {
									e.printStackTrace();
									bonusLabel.setText("?");
								}
							}
						});
					} else {
						// With no network the toast says the internet is disabled; otherwise it is
						// reporting an empty member id.
						ToastManager.getInstance().showTextToast(getActivity(), (ConnectionUtils.isNetworkConnected(getActivity()) ? "empty account" : "internet disabled"), Toast.LENGTH_SHORT);
					}
				}
			});
		}
	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_member_coin_fragment, container, false);

		bonusLabel = (TextView) rootView.findViewById(R.id.member_coin_label);

		if (refreshTimer == null) {
			refreshTimer = new Timer();
			// A delay of 0 starts the first fetch at once, then it repeats every 30000 ms.
			refreshTimer.schedule(refreshTask, 0, 30000);
		}
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		refreshTimer.cancel();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		refreshTimer.cancel();
	}
}
