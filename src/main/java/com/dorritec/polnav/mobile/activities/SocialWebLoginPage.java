/*
 * Activity that shows a login button asking for the "email" read permission, and saves values for
 * any user the button reports into the shared SocialLoginManager store. onCreate sets up the
 * button. The button's callback assigns graphUser and then calls storeSessionInfo, which reads
 * that field, so the assignment must come first. onActivityResult forwards every activity result
 * to cp.k().a.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.c.l;
import com.facebook.cp;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ao;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.SocialLoginManager;

import java.util.ArrayList;

public class SocialWebLoginPage extends Activity{
	
	private SocialLoginManager loginStore;
	private LoginButton loginButton;
	
	l graphUser;

	public void onStatusChanged(String msg)
	{
	}
	
	private ArrayList<String> readPermissions = new ArrayList<String>();
	private void addEmailPermission() 
	{
		readPermissions.add("email");
	}
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) 
	{
	    super.onActivityResult(requestCode, responseCode, intent);
	    cp.k().a(this, requestCode, responseCode, intent);
	}
	
    final void storeSessionInfo()
    {
    	// Nothing is stored until the callback has delivered a non-null user.
    	if(graphUser != null)
    	{
    		loginStore.setValue("TOKEN", cp.k().f());
    		loginStore.setValue("USER_ID", graphUser.a());
    		
    		// EMAIL is written only when "email" appears in cp.k().h() and the user has a non-null
    		// "email" value.
    		if(cp.k().h().contains("email") && graphUser.f("email") != null)
    			loginStore.setValue("EMAIL", graphUser.f("email").toString());
    		
    		Log.d("FB", "USER_ID[" + loginStore.getValue("USER_ID") + "] EMAIL[" + loginStore.getValue("EMAIL") + "]");
    	}
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_web_log_in_page);
		
		loginStore = SocialLoginManager.getInstance();
		
		loginButton = (LoginButton)findViewById(R.id.login_button);
        
        // Puts "email" into the list before the list is handed to the button.
        addEmailPermission();
        
        loginButton.a();
		loginButton.setReadPermissions(readPermissions);
		loginButton.setUserInfoChangedCallback(new ao() {
			
			@Override
			public void a(l user) 
			{
				graphUser = user;
				storeSessionInfo();
			}
		});

	}

}
