/*
 * Finds the launcher activity through the package manager instead of naming a class, builds it,
 * and checks that clicking its apriSquadre view starts Squadre.
 */
package org.solvelio.TuttoB;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensMainWhoseControlOpensSquadre() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class name from the launch Intent is loaded and narrowed to Activity, so Robolectric
		// can build it with that same Intent.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

		main.findViewById(R.id.apriSquadre).performClick();

		assertEquals(Squadre.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
