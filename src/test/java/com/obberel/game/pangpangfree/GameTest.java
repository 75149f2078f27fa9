/*
 * Drives PangPangGame end to end under Robolectric. open stores a tutorialClear value, lets the
 * title reread it and starts the game from a title button. The other helpers step frames, touch
 * the view at pixels derived from its private layout fields, and answer dialogs. runUntilDialog
 * paces every test: it runs frames until the game pauses on a dialog. Results are read back from
 * the option preferences that the title and the game share.
 */
package com.obberel.game.pangpangfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Plays the game screen as the render thread and the touch screen would: logic() and onDraw per
 * frame, pins dragged from the tray onto cells and fired with the fire button.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	/**
	 * Cells, as {x, y}, where tutorial levels 0 to 2 expect their pins. Pin n of the tray goes on
	 * the nth pair, so the levels take one, two and four pins.
	 */
	private static final int[][][] TUTORIAL_CELLS = { { { 4, 5 } }, { { 5, 6 }, { 3, 4 } },
			{ { 4, 7 }, { 6, 5 }, { 4, 3 }, { 3, 5 } } };

	private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
	private ActivityController<? extends BaseActivity> title;
	private Intent gameIntent;
	private PangPangGame game;
	private PangPangGame.GameView view;

	private SharedPreferences prefs() {
		return title.get().getSharedPreferences("option", 0);
	}

	/** Opens the title with the given tutorialClear, then the game through one of its buttons. */
	private void open(int tutorialClear, int buttonId) throws Exception {
		title = TitleTest.launch();
		// The pause and resume make the title read the new value before its buttons are used, as
		// TitleTest shows it does on resume.
		prefs().edit().putInt("option_tutorial_clear", tutorialClear).commit();
		title.pause().resume();
		title.get().findViewById(buttonId).performClick();
		gameIntent = shadowOf(title.get()).getNextStartedActivity();
		game = Robolectric.buildActivity(PangPangGame.class, gameIntent).setup().get();
		ViewGroup frame = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		view = (PangPangGame.GameView) frame.getChildAt(0);
	}

	private Object field(String name) throws Exception {
		Field field = PangPangGame.GameView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(view);
	}

	private void frame() {
		// One frame in the order the render thread would run it: game logic first, then drawing.
		view.logic();
		view.onDraw(canvas);
	}

	private AlertDialog runUntilDialog() {
		// At most 20000 frames run; the assertion below fails the test if no dialog has paused the
		// game by then.
		for (int cnt = 0; cnt < 20000 && !game.gamePause; cnt++) {
			frame();
		}
		assertTrue(game.gamePause);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The back key on a dialog, which cancels it. */
	private void back(AlertDialog dialog) {
		// The first idle lets pending main-thread work finish before the key arrives. Both the
		// down and up events are dispatched, then the looper is idled again so the cancel takes
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void touch(int action, int x, int y) {
		view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void placePin(int pin, int cellX, int cellY) throws Exception {
		// Pins sit in the tray 45 pixels apart, so pin 2 is picked at startXinfo + 125. The drop
		// lands on the centre of a 30-pixel cell, so cell (4, 5) is at startX + 135, startY + 165.
		touch(MotionEvent.ACTION_DOWN, (int) field("startXinfo") + 35 + pin * 45, (int) field("startYinfo") + 25);
		touch(MotionEvent.ACTION_UP, (int) field("startX") + cellX * 30 + 15, (int) field("startY") + cellY * 30 + 15);
	}

	private void fire() throws Exception {
		// The fire button sits 270 pixels right of the tray origin. One frame runs while it is
		// held down.
		int x = (int) field("startXinfo") + 270, y = (int) field("startYinfo") + 35;
		touch(MotionEvent.ACTION_DOWN, x, y);
		frame();
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Places the round's pins on their generated targets, the last target firing first. */
	private void placeSolution(int pins) throws Exception {
		PangPangGame.Pin[] pin = (PangPangGame.Pin[]) field("pin");
		for (int cnt = 0; cnt < pins; cnt++) {
			// Pin cnt goes on the target stored in pin[4 - cnt], so pin 0 takes pin[4]'s target. A
			// count of 4 leaves the last tray pin for the caller to place.
			placePin(cnt, pin[4 - cnt].solve_x, pin[4 - cnt].solve_y);
		}
	}

	private int ballsLeft() throws Exception {
		int balls = 0;
		for (int[] column : (int[][]) field("board")) {
			for (int cell : column) {
				// Cells below zero count as no balls; only positive cells add to the total.
				balls += Math.max(cell, 0);
			}
		}
		return balls;
	}

	/** New game is offered outside the tutorials, the tutorial list only in them. */
	private void assertMenuOffers(boolean newGame) {
		Menu menu = TitleTest.preparedMenu(game);
		assertEquals(newGame, menu.getItem(BaseActivity.MENU_NEWSTART).isVisible());
		assertEquals(!newGame, menu.getItem(BaseActivity.MENU_SELECT).isVisible());
	}

	private String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void tutorialsClearInTurnAndUnlockTheModes() throws Exception {
		open(1, R.id.buttonTutorial);
		// Starting from tutorialClear 1, each clear raises the stored value: to 2, then 3, then 10
		// after the last level.
		for (int level = 0; level < 3; level++) {
			AlertDialog start = runUntilDialog();
			assertEquals(game.getString(R.string.tutorialTitle1 + level), shadowOf(start).getTitle().toString());
			assertEquals(game.getString(R.string.tutorialText1 + level), message(start));
			assertEquals(game.getString(R.string.buttonStart), start.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
			click(start, AlertDialog.BUTTON_NEGATIVE);
			for (int pin = 0; pin < TUTORIAL_CELLS[level].length; pin++) {
				placePin(pin, TUTORIAL_CELLS[level][pin][0], TUTORIAL_CELLS[level][pin][1]);
			}
			fire();
			AlertDialog clear = runUntilDialog();
			assertEquals(0, ballsLeft());
			if (level < 2) {
				assertEquals(game.getString(R.string.dialogMsgTutorialClear, level + 1), message(clear));
				assertEquals(level + 2, prefs().getInt("option_tutorial_clear", 0));
				click(clear, AlertDialog.BUTTON_POSITIVE);
				// Pressing the positive button stores level + 1 as the current tutorial.
				assertEquals(level + 1, prefs().getInt("option_now_tutorial", 0));
			} else {
				assertEquals(game.getString(R.string.dialogMsgTutorialAll), message(clear));
				// After the last tutorial the stored value becomes 10, and the title checks it
				// below to enable both modes.
				assertEquals(10, prefs().getInt("option_tutorial_clear", 0));
				click(clear, AlertDialog.BUTTON_POSITIVE);
				assertTrue(game.isFinishing());
			}
		}
		title.pause().resume();
		assertTrue(title.get().findViewById(R.id.buttonChallenge).isEnabled());
		assertTrue(title.get().findViewById(R.id.buttonSurvival).isEnabled());
	}

	@Test
	public void tutorialPinOnWrongCellEndsInGameOverAndTheBackKeyLeaves() throws Exception {
		open(1, R.id.buttonTutorial);
		// Backing out of the start dialog cancels it and unpauses the game.
		back(runUntilDialog());
		assertFalse(game.gamePause);
		placePin(0, 0, 0);
		fire();
		AlertDialog over = runUntilDialog();
		assertEquals(game.getString(R.string.dialogTitleGameOver), shadowOf(over).getTitle().toString());
		assertEquals(4, ballsLeft());
		assertEquals(1, prefs().getInt("option_tutorial_clear", 0));
		// The back key on the game over dialog finishes the game with RESULT_CANCELED.
		back(over);
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
	}

	@Test
	public void challengeCountsRecordsSpendsFiveArrowsAndShowsTheSolution() throws Exception {
		open(10, R.id.buttonChallenge);
		// The first frame counts a new game and the second counts a new round, and each count is
		// stored right away.
		frame();
		assertEquals(1, prefs().getInt("option_total_games", 0));
		frame();
		assertEquals(1, prefs().getInt("option_total_rounds", 0));
		placeSolution(5);
		fire();
		AlertDialog clear = runUntilDialog();
		assertEquals(game.getString(R.string.dialogTitleRoundClear), shadowOf(clear).getTitle().toString());
		// Five pins fired on their targets give a five-combo record under the challenge keys.
		assertEquals(5, prefs().getInt("option_max_combos_challenge", 0));
		assertEquals(1, prefs().getInt("option_max_rounds_challenge", 0));

		// Each following round leaves the last pin in a corner, so its balls go to the arrows.
		int leftover = 0;
		// leftover sums the balls left over each round. Once the total passes 5, the round ends in
		// game over instead of round clear.
		AlertDialog dialog = clear;
		do {
			click(dialog, AlertDialog.BUTTON_POSITIVE);
			frame();
			placeSolution(4);
			placePin(4, 0, 0);
			fire();
			// Frames run until the shot is spent, so the board is read after it settles and before
			// the dialog appears.
			while (game.gameState == BaseActivity.STATE_GAME || game.gameState == BaseActivity.STATE_FIRE) {
				frame();
			}
			leftover += ballsLeft();
			dialog = runUntilDialog();
			assertEquals(game.getString(leftover > 5 ? R.string.dialogTitleGameOver : R.string.dialogTitleRoundClear),
					shadowOf(dialog).getTitle().toString());
		} while (leftover <= 5);

		click(dialog, AlertDialog.BUTTON_POSITIVE);
		frame();
		// Firing with no pins placed after game over brings up the solution dialog, and the board
		// ends empty.
		fire();
		AlertDialog solution = runUntilDialog();
		assertEquals(game.getString(R.string.dialogTitleSolution), shadowOf(solution).getTitle().toString());
		assertEquals(0, ballsLeft());
	}

	@Test
	public void survivalEndsAtTheFirstLeftoverAndRetryStartsANewGame() throws Exception {
		open(10, R.id.buttonSurvival);
		frame();
		frame();
		placeSolution(5);
		fire();
		AlertDialog clear = runUntilDialog();
		// Survival records go to their own keys, so the challenge combo record stays 0.
		assertEquals(1, prefs().getInt("option_max_rounds_survival", 0));
		assertEquals(5, prefs().getInt("option_max_combos_survival", 0));
		assertEquals(0, prefs().getInt("option_max_combos_challenge", 0));
		click(clear, AlertDialog.BUTTON_POSITIVE);
		frame();
		placeSolution(4);
		placePin(4, 0, 0);
		fire();
		AlertDialog over = runUntilDialog();
		assertEquals(game.getString(R.string.dialogTitleGameOver), shadowOf(over).getTitle().toString());
		assertTrue(ballsLeft() > 0);
		// The neutral button on game over retries, and the next frame counts a second game.
		click(over, AlertDialog.BUTTON_NEUTRAL);
		frame();
		assertEquals(2, prefs().getInt("option_total_games", 0));
	}

	@Test
	public void gameMenuSelectsTutorialOpensSettingsAndLeaves() throws Exception {
		// tutorialClear 2 unlocks tutorials 0 and 1, so the list accepts a pick of 1.
		open(2, R.id.buttonTutorial);
		assertMenuOffers(false);

		shadowOf(game).clickMenuItem(BaseActivity.MENU_SELECT);
		Intent select = shadowOf(game).getNextStartedActivity();
		Activity list = Robolectric.buildActivity(CustomListView.class, select).setup().get();
		ListViewTest.pick(list, 1);
		shadowOf(game).receiveResult(select, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		AlertDialog start = runUntilDialog();
		assertEquals(game.getString(R.string.tutorialTitle2), shadowOf(start).getTitle().toString());
		assertEquals(1, prefs().getInt("option_now_tutorial", 0));

		shadowOf(game).clickMenuItem(BaseActivity.MENU_SETTING);
		assertEquals(Settings.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

		// Going to the title finishes the game with RESULT_CANCELED, which leaves the title open.
		// Exit below returns RESULT_OK, which closes the title as well.
		shadowOf(game).clickMenuItem(BaseActivity.MENU_GOTITLE);
		assertTrue(game.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(game).getResultCode());
		shadowOf(title.get()).receiveResult(gameIntent, shadowOf(game).getResultCode(), null);
		assertFalse(title.get().isFinishing());

		title.get().findViewById(R.id.buttonTutorial).performClick();
		Intent again = shadowOf(title.get()).getNextStartedActivity();

		game = Robolectric.buildActivity(PangPangGame.class, again).setup().get();
		shadowOf(game).clickMenuItem(BaseActivity.MENU_EXIT);
		assertEquals(Activity.RESULT_OK, shadowOf(game).getResultCode());
		shadowOf(title.get()).receiveResult(again, shadowOf(game).getResultCode(), null);
		assertTrue(title.get().isFinishing());
	}

	@Test
	public void renderThreadOutlivesASurfaceWithNoCanvas() throws Exception {
		open(10, R.id.buttonChallenge);
		// Robolectric's surface is never ready: its holder's lockCanvas returns null.
		view.surfaceCreated(view.getHolder());
		Thread render = (Thread) field("gameViewThread");
		// Waits up to half a second. A thread still running means it kept looping with no canvas.
		render.join(500);
		assertTrue(render.isAlive());
		view.surfaceDestroyed(view.getHolder());
		// surfaceDestroyed returns only once the thread has ended, since isAlive is already false
		// right after the call.
		assertFalse(render.isAlive());
	}

	@Test
	public void newGameFromTheMenuRestartsChallenge() throws Exception {
		open(10, R.id.buttonChallenge);
		frame();
		frame();
		assertMenuOffers(true);
		shadowOf(game).clickMenuItem(BaseActivity.MENU_NEWSTART);
		// After the menu restart, one frame counts a second game.
		frame();
		assertEquals(2, prefs().getInt("option_total_games", 0));
	}
}
