/*
 * Receives Firebase token refresh callbacks and ignores them, since onTokenRefresh has an empty
 * body.
 */
package com.dorritec.polnav.mobile.comm;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class PSTFireBaseInstanceIdService
 extends FirebaseInstanceIdService
{
	@Override
	public void onTokenRefresh()
	{
	}
}
