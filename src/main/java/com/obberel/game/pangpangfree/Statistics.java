/*
 * Shows the player's stored totals and best scores. From here the player can rename themselves,
 * upload their best scores to the score server, or open the Ranking screen for one of four
 * leaderboards. The displayed values and userName come from fields inherited from BaseActivity.
 * The rename dialog cleans the name, stores it through saveOption and refreshes the label. An
 * upload builds a GET query in sendData, sends it on a worker thread through getStringFromWeb, and
 * reports the outcome with toasts prepared in onCreate, where the response "e" marks failure.
 */
package com.obberel.game.pangpangfree;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class Statistics extends BaseActivity implements View.OnClickListener {
	private Button btReturn;
	private Button btUpload;

	private Button btYourName;

	private Button btMaxRoundsChallenge;
	private Button btMaxCombosChallenge;
	private Button btMaxRoundsSurvival;
	private Button btMaxCombosSurvival;

	private TextView tvYourName;

	private TextView tvTotalGames;
	private TextView tvTotalRounds;

	private TextView tvMaxRoundsChallenge;
	private TextView tvMaxCombosChallenge;
	private TextView tvMaxRoundsSurvival;
	private TextView tvMaxCombosSurvival;

	/**
	 * These toasts are built once in onCreate and reused; toastUpload is cancelled when a result
	 * toast replaces it.
	 */
	private Toast toastLoading;
	private Toast toastUpload;
	private Toast toastUploadOk;
	private Toast toastUploadFail;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.statistics);

		tvYourName = (TextView) findViewById(R.id.yourName);

		tvTotalGames = (TextView) findViewById(R.id.totalGames);
		tvTotalRounds = (TextView) findViewById(R.id.totalRounds);

		tvMaxRoundsChallenge = (TextView) findViewById(R.id.maxRoundsChallenge);
		tvMaxCombosChallenge = (TextView) findViewById(R.id.maxCombosChallenge);
		tvMaxRoundsSurvival = (TextView) findViewById(R.id.maxRoundsSurvival);
		tvMaxCombosSurvival = (TextView) findViewById(R.id.maxCombosSurvival);

		btYourName = (Button) findViewById(R.id.buttonName);

		btMaxRoundsChallenge = (Button) findViewById(R.id.buttonMaxRoundsChallenge);
		btMaxCombosChallenge = (Button) findViewById(R.id.buttonMaxCombosChallenge);
		btMaxRoundsSurvival = (Button) findViewById(R.id.buttonMaxRoundsSurvival);
		btMaxCombosSurvival = (Button) findViewById(R.id.buttonMaxCombosSurvival);

		btUpload = (Button) findViewById(R.id.buttonUpload);
		btReturn = (Button) findViewById(R.id.buttonReturn);

		btYourName.setOnClickListener(this);

		btMaxRoundsChallenge.setOnClickListener(this);
		btMaxCombosChallenge.setOnClickListener(this);
		btMaxRoundsSurvival.setOnClickListener(this);
		btMaxCombosSurvival.setOnClickListener(this);

		btUpload.setOnClickListener(this);
		btReturn.setOnClickListener(this);

		// Values are read from the inherited fields once, when the screen is created; only the
		// name label is refreshed later, after a rename.
		tvYourName.setText(userName);
		tvTotalGames.setText(String.format("%d", totalGames));
		tvTotalRounds.setText(String.format("%d", totalRounds));
		tvMaxRoundsChallenge.setText(String.format("%d", maxRoundsChallenge));
		tvMaxCombosChallenge.setText(String.format("%d", maxCombosChallenge));
		tvMaxRoundsSurvival.setText(String.format("%d", maxRoundsSurvival));
		tvMaxCombosSurvival.setText(String.format("%d", maxCombosSurvival));

		toastLoading = Toast.makeText(this, R.string.textMsgLoading, Toast.LENGTH_SHORT);
		toastLoading.setGravity(Gravity.CENTER, 0, 0);

		toastUpload = Toast.makeText(this, R.string.textMsgUploading, Toast.LENGTH_SHORT);
		toastUpload.setGravity(Gravity.CENTER, 0, 0);

		toastUploadOk = Toast.makeText(this, R.string.textMsgUploadOk, Toast.LENGTH_SHORT);
		toastUploadOk.setGravity(Gravity.CENTER, 0, 0);

		toastUploadFail = Toast.makeText(this, R.string.textMsgServerError, Toast.LENGTH_SHORT);
		toastUploadFail.setGravity(Gravity.CENTER, 0, 0);
	}

	// Disable main menu items
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean return_value = super.onPrepareOptionsMenu(menu);
		// Hides the same five base menu entries as Ranking, by item position.
		menu.getItem(MENU_NEWSTART).setVisible(false);
		menu.getItem(MENU_SELECT).setVisible(false);
		menu.getItem(MENU_SETTING).setVisible(false);
		menu.getItem(MENU_GOTITLE).setVisible(false);
		menu.getItem(MENU_EXIT).setVisible(false);
		return return_value;
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.buttonName: // If clicked user name, then show dialog to type
								// user name
			final AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(R.string.dialogTitleEYN);
			ad.setMessage(R.string.dialogMsgEYN);

			// Get alert_dialog_text_entry xml
			LayoutInflater li = LayoutInflater.from(this);
			View textEntryView = li.inflate(R.layout.alert_dialog_text_entry,
					null);

			final EditText edit = (EditText) textEntryView
					.findViewById(R.id.username_edit);
			// Prefills the field with the current name so the player edits it rather than retyping
			// it.
			edit.setText(userName);

			// Create view to dialog builder
			ad.setView(textEntryView);

			// Dialog accepted
			ad.setPositiveButton(R.string.buttonOk,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							String editStr = edit.getText().toString();

							// If input is empty, use "anonymous"
							if (editStr.length() == 0)
								editStr = getString(R.string.anonymous);

							// If input is upper than 30 characters, crop the
							// string
							if (editStr.length() > MAX_VIEW_USERNAME)
								editStr = editStr.substring(0, MAX_VIEW_USERNAME);

							// Delete insecure characters
							String fixStr = "";
							// Drops every '"', '&' and ',' character. The empty check and
							// truncation both run before this filter, so input made only of these
							// characters, such as "&&", ends as an empty name rather than the
							// anonymous one, and a truncated name can end up shorter than the
							// limit.
							for (int cnt = 0; cnt < editStr.length(); ++cnt) {
								if (editStr.charAt(cnt) == '"')
									continue;
								if (editStr.charAt(cnt) == '&')
									continue;
								if (editStr.charAt(cnt) == ',')
									continue;
								fixStr += editStr.charAt(cnt);
							}

							// The inherited field is updated first, then handed to saveOption and
							// shown; the negative button below does nothing and leaves the old
							// name in place.
							userName = fixStr;
							saveOption();

							tvYourName.setText(userName);

						}
					});

			// Dialog cancelled
			ad.setNegativeButton(R.string.buttonCancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			// Must be called on UI thread
			ad.create();
			// onClick already runs on the UI thread, where runOnUiThread executes the action at
			// once, so the dialog appears immediately.
			runOnUiThread(new Runnable() {
				public void run() {
					ad.show();
				}
			});

			break;

		case R.id.buttonUpload:
			toastUpload.show();
			// sendData returns as soon as its worker thread starts; toastUpload stays up until the
			// result toast replaces it.
			sendData(userName);
			break;

		case R.id.buttonMaxRoundsChallenge:
		case R.id.buttonMaxCombosChallenge:
		case R.id.buttonMaxRoundsSurvival:
		case R.id.buttonMaxCombosSurvival:
			// Passes the clicked button's id as RANK_TYPE; Ranking switches on these same ids to
			// choose its title and list path.
			Intent intentRanking = new Intent(this, Ranking.class);
			intentRanking.putExtra("RANK_TYPE", v.getId());
			startActivity(intentRanking);
			break;

		case R.id.buttonReturn:
			finish();
			break;

		default:
			break;
		}
	}
	
	// Send score information to server
	public void sendData(String userName) {
		// If input user name, encode to utf-8
		String utfUserName;
		try {
			// Encoding makes spaces and non-ASCII letters safe inside the query; if UTF-8 encoding
			// fails, the anonymous string is sent unencoded.
			utfUserName = URLEncoder.encode(userName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			utfUserName = getString(R.string.anonymous);
		}

		// Get country
		String country;
		try {
			// Uses the locale's country name in English, URL-encoded; an empty name, as for a
			// locale with no country, or any exception gives "n/a".
			country = getResources().getConfiguration().locale
					.getDisplayCountry(Locale.ENGLISH);
			country = URLEncoder.encode(country, "UTF-8");
			if (country.equals(""))
				country = "n/a";
		} catch (Exception e) {
			country = "n/a";
		}

		// The finished query carries aid, name, lo, pay, mrc, mcc, mrs and mcs in that order, with
		// the four best scores appended as decimal integers.
		String path = "http://scores.example/pangpang/insert.php?aid=";
		path += Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);		

		// Query = user name, country, edition (K/F free, P paid) and best scores

		path += "&name=";
		path += utfUserName;

		path += "&lo=";
		path += country;

		path += "&pay=";
		if (versionFree)
			path += (versionKorea ? "K" : "F");
		else
			path += "P";

		path += "&mrc=";
		path += maxRoundsChallenge;

		path += "&mcc=";
		path += maxCombosChallenge;

		path += "&mrs=";
		path += maxRoundsSurvival;

		path += "&mcs=";
		path += maxCombosSurvival;

		// Send off the UI thread, then show the result on the UI thread
		final String location = path;
		new Thread(new Runnable() {
			public void run() {
				final String response = getStringFromWeb(location);
				runOnUiThread(new Runnable() {
					public void run() {
						// getStringFromWeb never returns null and maps every failure to "e", so
						// only that exact string counts as failure; an empty or any other body is
						// reported as success.
						if (response.equals("e")) {
							toastUpload.cancel();
							toastUploadFail.show();
						} else {
							toastUpload.cancel();
							toastUploadOk.show();
						}
					}
				});
			}
		}).start();
	}

	// Get string data from web
	private String getStringFromWeb(String location) {
		// Unlike the reader in Ranking, this returns the whole body as one string and signals any
		// failure with "e" rather than null.
		URL url = null;
		HttpURLConnection http = null;
		InputStream in = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		String response = null;

		try {
			url = new URL(location);
		} catch (Exception e) {
			response = "e";
			return response;
		}

		try {
			http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.connect();
		} catch (Exception e) {
			try {
				// http is still null if openConnection threw, so the empty catch absorbs that case
				// too.
				http.disconnect();
			} catch (Exception e1) {
			}
			response = "e";
			return response;
		}

		try {
			in = http.getInputStream();
			int len;
			byte[] buf = new byte[4096];
			// Reads in 4096-byte chunks until read returns -1 at the end of the stream; the
			// collected bytes decode with the platform default charset.
			while ((len = in.read(buf)) > 0) {
				baos.write(buf, 0, len);
			}
			response = new String(baos.toByteArray());
		} catch (Exception e) {
			response = "e";
		} finally {
			try {
				// in is null if getInputStream threw, so that close failure is swallowed as well.
				in.close();
			} catch (Exception e1) {
			}
			try {
				http.disconnect();
			} catch (Exception e1) {
			}
		}

		return response;
	}
}
