/*
 * Creates the engine singleton with 800 and 480 and runs its setup on a handler for the main
 * looper. It then checks that getInstance returns the object just created and that the config
 * manager reports the licence invalid.
 */
package com.dorritec.polnav.mobile.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolnavAndroidApplicationTest {

	@Test
	public void engineStartsOnTheStandInAndTheLicenceIsRefused() {
		// getOrCreateInstance is given the Robolectric application as context.
		PolnavAndroidApplication engine = PolnavAndroidApplication.getOrCreateInstance(RuntimeEnvironment.getApplication(), 800, 480);
		engine.startSetup(new Handler(Looper.getMainLooper()));

		assertSame(engine, PolnavAndroidApplication.getInstance());
		// Setup has run before this check, so the answer is the one after startup.
		assertFalse(engine.getConfigManager().IsLicenseValid());
	}
}
