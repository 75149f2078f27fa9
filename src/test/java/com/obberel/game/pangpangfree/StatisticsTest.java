/*
 * Tests the Statistics and Ranking screens against a local HTTP server that ScoreServer starts on
 * a free port. The JVM's http.proxyHost and http.proxyPort properties send the app's plain HTTP
 * requests to that server, and the failure helpers repoint the port at a closed or a silent
 * socket. Requests finish off the main thread, so await polls and idles the main looper until the
 * screen or a toast shows the outcome. Each test starts from openStatistics, which stores a user
 * name and a full set of records in the option preferences before the screen opens.
 */
package com.obberel.game.pangpangfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import scores.ScoreServer;

/** Statistics and Ranking against the score server stand-in, reached through the JVM's proxy. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	/**
	 * Ranking buttons in the same order as their expected screen titles in RANK_TITLES; both
	 * arrays are read by the same index.
	 */
	private static final int[] RANK_BUTTONS = { R.id.buttonMaxRoundsChallenge, R.id.buttonMaxCombosChallenge,
			R.id.buttonMaxRoundsSurvival, R.id.buttonMaxCombosSurvival };
	private static final int[] RANK_TITLES = { R.string.statMaxRoundsChallenge, R.string.statMaxCombosChallenge,
			R.string.statMaxRoundsSurvival, R.string.statMaxCombosSurvival };

	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which is read back through the server's
		// address.
		server = ScoreServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		// Stops the server at once and clears the proxy, so later tests connect directly.
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void serverUnreachable() throws Exception {
		// The socket is bound only to reserve a free port, and it closes when the block ends.
		// Nothing listens on that port afterwards, so connections to it are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	/** Points the proxy at a socket that takes the request and answers nothing; it closes 2 s on. */
	private static void serverSilent() throws Exception {
		// Nothing ever accepts on this socket, and the system can queue the connection, so the
		// request hangs until the close 2 s later.
		ServerSocket silent = new ServerSocket(0);
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		new Thread(() -> {
			try {
				Thread.sleep(2000);
				silent.close();
			} catch (Exception e) {
			}
		}).start();
	}

	/** Runs the main looper until done holds; the server's answer comes back to it from another thread. */
	private static void await(BooleanSupplier done) throws Exception {
		// Up to 500 polls 10 ms apart, about 5 s in all. Each poll is followed by a looper idle so
		// posted results reach the screen.
		for (int cnt = 0; cnt < 500 && !done.getAsBoolean(); cnt++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Taps upload, which shows its toast at once, and returns the toast that the answer brings. */
	private static String upload(Statistics statistics) throws Exception {
		String uploading = statistics.getString(R.string.textMsgUploading);
		statistics.findViewById(R.id.buttonUpload).performClick();
		assertEquals(uploading, ShadowToast.getTextOfLatestToast());
		// Waits until a different toast replaces the uploading one.
		await(() -> !uploading.equals(ShadowToast.getTextOfLatestToast()));
		return ShadowToast.getTextOfLatestToast();
	}

	/** Saves Kim's records (rounds and combos 5, 6, 7, 8) and opens Statistics from the title. */
	private static Statistics openStatistics() throws Exception {
		BaseActivity title = TitleTest.launch().get();
		title.getSharedPreferences("option", 0).edit().putString("option_username", "Kim")
				.putInt("option_total_games", 12).putInt("option_total_rounds", 34)
				.putInt("option_max_rounds_challenge", 5).putInt("option_max_combos_challenge", 6)
				.putInt("option_max_rounds_survival", 7).putInt("option_max_combos_survival", 8).commit();
		title.findViewById(R.id.buttonStatistics).performClick();
		Intent intent = shadowOf(title).getNextStartedActivity();
		return Robolectric.buildActivity(Statistics.class, intent).setup().get();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String rename(Statistics statistics, String typed, int button) {
		statistics.findViewById(R.id.buttonName).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText edit = dialog.findViewById(R.id.username_edit);
		// The dialog opens prefilled with the current name.
		assertEquals(statistics.userName, edit.getText().toString());
		edit.setText(typed);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Whichever button is pressed, the stored name matches the screen's userName field
		// afterwards.
		assertEquals(statistics.userName, statistics.getSharedPreferences("option", 0).getString("option_username", null));
		return text(statistics, R.id.yourName);
	}

	private Ranking openRanking(Statistics statistics, int button) {
		statistics.findViewById(button).performClick();
		Intent intent = shadowOf(statistics).getNextStartedActivity();
		// The ranking type passed on is the id of the button that was tapped.
		assertEquals(button, intent.getIntExtra("RANK_TYPE", 0));
		return Robolectric.buildActivity(Ranking.class, intent).setup().get();
	}

	private static Ranking loaded(Ranking ranking) throws Exception {
		// An empty message means the ranking is still loading.
		await(() -> text(ranking, R.id.textMsgRanking).length() > 0);
		return ranking;
	}

	@Test
	public void statisticsShowsSavedRecords() throws Exception {
		Statistics statistics = openStatistics();
		assertEquals("Kim", text(statistics, R.id.yourName));
		assertEquals("12", text(statistics, R.id.totalGames));
		assertEquals("34", text(statistics, R.id.totalRounds));
		assertEquals("5", text(statistics, R.id.maxRoundsChallenge));
		assertEquals("6", text(statistics, R.id.maxCombosChallenge));
		assertEquals("7", text(statistics, R.id.maxRoundsSurvival));
		assertEquals("8", text(statistics, R.id.maxCombosSurvival));
	}

	@Test
	public void nameDialogCleansEmptiesCutsAndCancels() throws Exception {
		Statistics statistics = openStatistics();
		// Quotes, the ampersand and the comma are removed from the typed name.
		assertEquals("Kim Lee", rename(statistics, "\"Kim&, Lee\"", AlertDialog.BUTTON_POSITIVE));
		// Cancel keeps the previous name.
		assertEquals("Kim Lee", rename(statistics, "Bo", AlertDialog.BUTTON_NEGATIVE));
		// An empty name falls back to the anonymous string.
		assertEquals(statistics.getString(R.string.anonymous), rename(statistics, "", AlertDialog.BUTTON_POSITIVE));
		// A 36-character name is cut to its first 30 characters.
		assertEquals("abcdefghijklmnopqrstuvwxyz0123", rename(statistics, "abcdefghijklmnopqrstuvwxyz0123456789", AlertDialog.BUTTON_POSITIVE));
	}

	@Test
	public void uploadReachesTheServerOrToastsItsError() throws Exception {
		Statistics statistics = openStatistics();
		assertEquals(statistics.getString(R.string.textMsgUploadOk), upload(statistics));
		try (InputStream list = new URL("http://127.0.0.1:" + server.getAddress().getPort()
				+ "/pangpang/list_mcs.php?sum=100&aid=x").openStream()) {
			String body = new String(list.readAllBytes());
			// List rows are comma separated. The saved name leads the first row, and its fourth
			// field holds 8, the stored survival combo record.
			assertTrue(body, body.startsWith("Kim,United States,F,8,"));
		}

		serverUnreachable();
		assertEquals(statistics.getString(R.string.textMsgServerError), upload(statistics));
	}

	@Test
	public void rankingListsEachRecordWithYourPosition() throws Exception {
		Statistics statistics = openStatistics();
		Ranking none = loaded(openRanking(statistics, R.id.buttonMaxRoundsChallenge));
		// Before any upload the saved user has no place in the ranking.
		assertTrue(text(none, R.id.textMsgRanking).endsWith(statistics.getString(R.string.textMsgNone)));

		new URL("http://127.0.0.1:" + server.getAddress().getPort()
				+ "/pangpang/insert.php?aid=other&name=Bo&lo=Chile&pay=P&mrc=6&mcc=1&mrs=9&mcs=1").openStream().close();
		upload(statistics);
		// Bo leads the first and third records, Kim the second and fourth.
		for (int type = 0; type < 4; type++) {
			Ranking ranking = loaded(openRanking(statistics, RANK_BUTTONS[type]));
			assertEquals(statistics.getString(RANK_TITLES[type]), ranking.getTitle().toString());
			ListView list = ranking.findViewById(R.id.listviewRanking);
			// The list holds 100 rows even with only two players, and the third row has an empty
			// name column.
			assertEquals(100, list.getAdapter().getCount());
			Map<?, ?> first = (Map<?, ?>) list.getAdapter().getItem(0);
			Map<?, ?> third = (Map<?, ?>) list.getAdapter().getItem(2);
			assertEquals("1", first.get("rowid"));
			assertEquals(type % 2 == 0 ? "Bo" : "Kim", first.get("col_1"));
			// col_4 holds the leader's record, which is 6, 6, 9 and 8 by type.
			assertEquals(new String[] { "6", "6", "9", "8" }[type], first.get("col_4"));
			assertEquals("", third.get("col_1"));
			// The saved user is second where the other player leads and first in the other two.
			String position = statistics.getString(R.string.textMsgYourPosition) + (type % 2 == 0 ? 2 : 1);
			assertTrue(text(ranking, R.id.textMsgRanking).startsWith(statistics.getString(R.string.textMsgYourName) + "Kim"));
			assertTrue(text(ranking, R.id.textMsgRanking).endsWith(position));
		}

		serverUnreachable();
		Ranking failed = loaded(openRanking(statistics, R.id.buttonMaxCombosSurvival));
		assertEquals(statistics.getString(R.string.textMsgServerError), text(failed, R.id.textMsgRanking));
		// On failure the message shows the server error and no list adapter is set.
		assertNull(((ListView) failed.findViewById(R.id.listviewRanking)).getAdapter());

		// A server that is slow to answer does not hold the screen up.
		serverSilent();
		Ranking waiting = openRanking(statistics, R.id.buttonMaxRoundsChallenge);
		// The screen is already up with an empty message while the request is still waiting.
		assertEquals("", text(waiting, R.id.textMsgRanking));
		assertEquals(statistics.getString(R.string.textMsgServerError), text(loaded(waiting), R.id.textMsgRanking));
	}
}
