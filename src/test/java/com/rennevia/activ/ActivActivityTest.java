/*
 * Checks that ActivActivity passes its lifecycle callbacks and menu selections to every listener
 * still registered, in the order they were added. Each listener writes its events to one shared
 * log, and the log string is compared as a whole.
 */
package com.rennevia.activ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivActivityTest {

	/**
	 * One log shared by every listener in a test. JUnit makes a new instance per test, so each
	 * test starts with it empty.
	 */
	private final List<String> calls = new ArrayList<String>();

	/**
	 * Builds a listener that logs its name with each event. The selects value is its answer to a
	 * menu selection.
	 */
	private ActivListener listener(final String name, final boolean selects) {
		return new DefaultActivListener() {
			@Override
			public void onCreate(Activity target, Bundle savedInstanceState) {
				calls.add(name + " create");
			}

			@Override
			public void onResume(Activity target) {
				calls.add(name + " resume");
			}

			@Override
			public void onDestroy(Activity target) {
				calls.add(name + " destroy");
			}

			@Override
			public boolean onMenuItemSelected(Activity target, int featureId, MenuItem item) {
				calls.add(name + " menu");
				return selects;
			}
		};
	}

	@Test
	public void lifecycleAndMenuCallsReachEveryListenerInOrder() {
		ActivityController<ActivActivity> controller = Robolectric.buildActivity(ActivActivity.class);
		ActivActivity activity = controller.get();
		// Listeners are added before setup() so that they see onCreate. The removed one must
		// appear nowhere in the log.
		activity.addActivListener(listener("a", true));
		ActivListener removed = listener("x", true);
		activity.addActivListener(removed);
		activity.addActivListener(listener("b", false));
		activity.removeActivListener(removed);
		controller.setup();

		// Listener a answers true, yet b is still called, as the log shows "b menu". So one true
		// answer does not stop the others from being asked.
		assertTrue(activity.onMenuItemSelected(0, new RoboMenuItem(1)));
		// Only create, resume, menu and destroy are logged by these listeners, so pause and stop
		// leave no trace in the log.
		controller.pause().stop().destroy();
		assertEquals("[a create, b create, a resume, b resume, a menu, b menu, a destroy, b destroy]", calls.toString());
	}

	@Test
	public void menuSelectionIsTheOrOfTheListenersAnswers() {
		ActivityController<ActivActivity> controller = Robolectric.buildActivity(ActivActivity.class);
		controller.get().addActivListener(listener("a", false));
		controller.get().addActivListener(listener("b", false));
		controller.setup();
		// When both listeners answer false, the activity reports the item as not handled.
		assertFalse(controller.get().onMenuItemSelected(0, new RoboMenuItem(1)));
	}
}
