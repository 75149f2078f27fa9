/*
 * Checks that Settings shows the stored options and that only Apply writes them. The same edits
 * are made twice, first ending with Cancel and then with Apply. Each pass first asserts the stored
 * values, so the second pass proves Cancel saved nothing, and the final assertions prove Apply
 * saved all three changes.
 */
package com.obberel.game.pangpangfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static boolean checked(Activity settings, int id) {
		return ((CompoundButton) settings.findViewById(id)).isChecked();
	}

	@Test
	public void settingsShowSavedOptionsAndOnlyApplyStoresAChange() throws Exception {
		BaseActivity title = TitleTest.launch().get();
		SharedPreferences prefs = title.getSharedPreferences("option", 0);
		// Volume 0.75 should select radioSound75. Follow-system on and vibration off are the other
		// stored values.
		prefs.edit().putFloat("option_sound_volume", 0.75f).putBoolean("option_follow_system", true)
				.putBoolean("option_vibration", false).commit();

		for (int button : new int[] { R.id.buttonCancel, R.id.buttonApply }) {
			shadowOf(title).clickMenuItem(BaseActivity.MENU_SETTING);
			Activity settings = Robolectric.buildActivity(Settings.class, shadowOf(title).getNextStartedActivity()).setup().get();
			assertTrue(checked(settings, R.id.radioSound75));
			assertFalse(checked(settings, R.id.radioSound50));
			assertTrue(checked(settings, R.id.tbFollowSystem));
			assertTrue(checked(settings, R.id.radioVibrationOff));
			TitleTest.assertMenuHidden(settings);

			settings.findViewById(R.id.radioSound25).performClick();
			settings.findViewById(R.id.tbFollowSystem).performClick();
			settings.findViewById(R.id.radioVibrationOn).performClick();
			// Cancel on the first pass, Apply on the second, and each one closes the screen.
			settings.findViewById(button).performClick();
			assertTrue(settings.isFinishing());
		}
		// A zero delta works here because 0.25 is exact in binary floating point.
		assertEquals(0.25f, prefs.getFloat("option_sound_volume", 0), 0);
		assertFalse(prefs.getBoolean("option_follow_system", true));
		assertTrue(prefs.getBoolean("option_vibration", false));
	}
}
