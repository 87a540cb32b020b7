/*
 * Checks two widgets: HtmlView loading a raw resource as its text, and ImageButtonSelect tinting
 * while touched and clicking on release. Touches are sent straight to onTouchEvent rather than
 * through a window.
 */
package com.rennevia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;

import com.obredex.wtfweather.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void htmlViewShowsARawResource() {
		HtmlView view = new HtmlView(context);
		// The raw resource is expected to contain the quoted text "United Kingdom".
		view.setHtml(R.raw.codes);
		assertTrue(view.getText().toString(), view.getText().toString().contains("\"United Kingdom\""));
	}

	private static boolean touch(ImageButtonSelect button, int action) {
		// A touch at point (5, 5) with times of zero, passed straight to the button's own handler.
		return button.onTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
	}

	@Test
	public void imageButtonSelectTintsWhilePressedAndClicksOnRelease() {
		ImageButtonSelect button = new ImageButtonSelect(context);
		int[] clicks = {0};
		button.setOnClickListener(v -> clicks[0]++);
		button.setSelectorColor(Color.RED);

		// Down sets a colour filter, and up clears it and counts one click.
		touch(button, MotionEvent.ACTION_DOWN);
		assertNotNull(button.getColorFilter());
		touch(button, MotionEvent.ACTION_UP);
		assertNull(button.getColorFilter());
		assertEquals(1, clicks[0]);
		// Once the button is disabled, the later touches must not add a click.
		button.setEnabled(false);
		touch(button, MotionEvent.ACTION_DOWN);
		touch(button, MotionEvent.ACTION_UP);
		assertEquals(1, clicks[0]);
		button.setEnabled(true);

		touch(button, MotionEvent.ACTION_DOWN);
		// A cancel also removes the tint.
		touch(button, MotionEvent.ACTION_CANCEL);
		assertNull(button.getColorFilter());

		// A button disabled before any touch is never tinted and never clicks. The shared counter
		// stays at 1.
		ImageButtonSelect disabled = new ImageButtonSelect(context);
		disabled.setOnClickListener(v -> clicks[0]++);
		disabled.setSelectorColor(Color.RED);
		disabled.setEnabled(false);
		touch(disabled, MotionEvent.ACTION_DOWN);
		touch(disabled, MotionEvent.ACTION_UP);
		assertNull(disabled.getColorFilter());
		assertEquals(1, clicks[0]);
	}
}
