/*
 * Empty Application subclass; it adds no state or behavior to the platform Application.
 */
package com.dorritec.polnav.mobile.util.Billing;

import android.app.Application;

public class BillingApplication extends Application {

}
