/*
 * Tests the title screen reached the way the launcher reaches it. launch asks the package manager
 * for the app's MAIN and LAUNCHER activity, so the class under test comes from the manifest. The
 * other test classes share launch, preparedMenu and assertMenuHidden. The title reads the current
 * tutorial and the unlock value from the option preferences, so values stored before launch, or
 * before a pause and resume, show in what it starts and enables.
 */
package com.obberel.game.pangpangfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

/** The start: the launcher activity named by the manifest, opened as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class TitleTest {

	static ActivityController<? extends BaseActivity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		// Takes the first match; the test below checks that it is PangPang.
		ResolveInfo info = context.getPackageManager().queryIntentActivities(intent, 0).get(0);
		Class<? extends BaseActivity> launcher = Class.forName(info.activityInfo.name).asSubclass(BaseActivity.class);
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	/** The options menu as it opens: created, then prepared. */
	static Menu preparedMenu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		// Create, then prepare, in the order the framework calls them when the menu opens, so
		// items hidden in onPrepareOptionsMenu show as hidden.
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Screens that handle none of the base menu's five items hide them all. */
	static void assertMenuHidden(Activity activity) {
		Menu menu = preparedMenu(activity);
		// Exactly five items are expected, matching the five MENU_ positions that the screens
		// hide.
		assertEquals(5, menu.size());
		for (int item = 0; item < menu.size(); item++) {
			assertFalse(menu.getItem(item).isVisible());
		}
	}

	@Test
	public void titleOpensEachScreen() throws Exception {
		// Stored before launch, so the tutorial button passes level 2 on as GAME_LEVEL.
		RuntimeEnvironment.getApplication().getSharedPreferences("option", 0).edit().putInt("option_now_tutorial", 2).commit();
		ActivityController<? extends BaseActivity> controller = launch();
		BaseActivity title = controller.get();
		assertEquals(PangPang.class, title.getClass());
		Button challenge = title.findViewById(R.id.buttonChallenge);
		assertFalse(challenge.isEnabled());
		assertFalse(((Button) title.findViewById(R.id.buttonSurvival)).isEnabled());

		title.findViewById(R.id.buttonTutorial).performClick();
		Intent started = shadowOf(title).getNextStartedActivity();
		assertEquals(PangPangGame.class.getName(), started.getComponent().getClassName());
		assertEquals(2, started.getIntExtra(BaseActivity.KEY_STRING_GAME_LEVEL, -1));

		title.findViewById(R.id.buttonStatistics).performClick();
		assertEquals(Statistics.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());

		Menu menu = preparedMenu(title);
		for (int item = 0; item < menu.size(); item++) {
			// On the title, only the Settings item stays visible.
			assertEquals(item == BaseActivity.MENU_SETTING, menu.getItem(item).isVisible());
		}
		shadowOf(title).clickMenuItem(BaseActivity.MENU_SETTING);
		assertEquals(Settings.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());

		title.getSharedPreferences("option", 0).edit().putInt("option_tutorial_clear", 10).commit();
		// The pause and resume make the title read the new unlock value, and the same button
		// objects then report enabled.
		controller.pause().resume();
		assertTrue(challenge.isEnabled());
		assertTrue(((Button) title.findViewById(R.id.buttonSurvival)).isEnabled());

		title.findViewById(R.id.buttonExit).performClick();
		assertTrue(title.isFinishing());
	}
}
