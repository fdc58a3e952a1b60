/*
 * Handles Firebase messages that carry a currentBonus data field. The value is parsed to an int
 * and broadcast as a broadcast_event_report intent, with the notification body added when present.
 * A notification is shown only when the message includes one. Messages with no data, or with a
 * missing or empty bonus, are ignored.
 */
package com.dorritec.polnav.mobile.comm;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.manager.NotificationHelper;

public class PSTFireBaseMessagingService
 extends FirebaseMessagingService
{
	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		if (message.getData().size() > 0)
		{
			String bonus = (String)message.getData().get("currentBonus");
			
			if ((bonus == null) || (bonus.equals("")))
			{
				return;
			}
			
			// A bonus that is not a number makes parseInt throw NumberFormatException, which is
			// not caught here.
			int iBonus = Integer.parseInt(bonus);
			
			Intent i = new Intent("broadcast_event_report");
			Bundle bundle = new Bundle();
			bundle.putInt("currentBonus", iBonus);
			if (message.getNotification() != null)
			{
				bundle.putString("notification", message.getNotification().getBody());
			}
			i.putExtras(bundle);
			// Only receivers that hold the SEND_SMS permission get this broadcast.
			MobileApplication.getInstance().sendBroadcast(i, "android.permission.SEND_SMS");
			
			if (message.getNotification() != null)
			{
				NotificationHelper.getInstance().showEventNotification(this, message.getNotification().getBody(), null);
			}
		}
	}
}
