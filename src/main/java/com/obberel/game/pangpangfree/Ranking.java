/*
 * Downloads one leaderboard from the score server and shows it as a five-column list below a line
 * giving the player's name and position. onCreate picks the title and the request path from the
 * RANK_TYPE extra. A worker thread then calls getScore, which finishes the query and parses the
 * response into the strResult field. A runnable posted to the UI thread reads that field
 * afterwards and shows a server error message when it is null. The path must be set before
 * getScore runs, because getScore appends to it.
 */
package com.obberel.game.pangpangfree;

import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class Ranking extends BaseActivity implements View.OnClickListener {
	/**
	 * Upper bound on bytes buffered for one response field; a field that reaches this length
	 * aborts the whole parse.
	 */
	private final int MAX_BUF = 256;
	/**
	 * Byte value that ends each field in the ranking response.
	 */
	private final int COMMA = 44;
	private final int TOTAL_COLUMN = 5;
	private final int TOTAL_MEMBER = 500;
	/**
	 * Slots in the parsed array: 500 list cells (100 rows of 5 columns) plus 3 trailing fields,
	 * the last two being the player's name and position.
	 */
	private final int TOTAL_DISPLAY = TOTAL_MEMBER + 3;
	/**
	 * Row count sent to the server as the sum parameter; 100 rows of TOTAL_COLUMN cells fill
	 * TOTAL_MEMBER.
	 */
	private final int TOTAL_LIST = 100;

	private Button btReturn;
	private String path;
	private String[] strResult;
	private int rankType;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fullscreen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.ranking);

		btReturn = (Button) findViewById(R.id.buttonReturn);
		btReturn.setOnClickListener(this);

		// Check ranking type
		Bundle extra = this.getIntent().getExtras();
		// The value is the id of the Statistics button that opened this screen, so the cases below
		// match those button ids; any other value leaves path null.
		rankType = extra.getInt("RANK_TYPE");
		
		switch (rankType) {
		case R.id.buttonMaxRoundsChallenge:
			setTitle(getString(R.string.statMaxRoundsChallenge));
			path = "http://scores.example/pangpang/list_mrc.php?sum=";
			break;

		case R.id.buttonMaxCombosChallenge:
			setTitle(getString(R.string.statMaxCombosChallenge));
			path = "http://scores.example/pangpang/list_mcc.php?sum=";
			break;

		case R.id.buttonMaxRoundsSurvival:
			setTitle(getString(R.string.statMaxRoundsSurvival));
			path = "http://scores.example/pangpang/list_mrs.php?sum=";
			break;

		case R.id.buttonMaxCombosSurvival:
			setTitle(getString(R.string.statMaxCombosSurvival));
			path = "http://scores.example/pangpang/list_mcs.php?sum=";
			
			break;

		default:
			break;
		}
		
		TextView text = (TextView) findViewById(R.id.textMsgRanking);

		// Get ranking information from server off the UI thread, then display it on the UI thread
		new Thread(new Runnable() {
			public void run() {
				getScore(TOTAL_LIST);
				runOnUiThread(new Runnable() {
					public void run() {
						// If can't get ranking information
						if (strResult == null) {
							text.setText(R.string.textMsgServerError);
							return;
						}

						// Display user name and position
						String strTemp = getString(R.string.textMsgYourName);
						// Index 501 holds the player's name and index 502 the position, where "0"
						// means the player has no rank.
						strTemp += strResult[TOTAL_DISPLAY - 2];
						strTemp += "     ";
						strTemp += getString(R.string.textMsgYourPosition);
						if (strResult[TOTAL_DISPLAY - 1].equals("0"))
							strTemp += getString(R.string.textMsgNone);
						else
							strTemp += strResult[TOTAL_DISPLAY - 1];
						text.setText(strTemp);

						ListView lv = (ListView) findViewById(R.id.listviewRanking);
		
						String[] from = { "rowid", "col_1", "col_2", "col_3", "col_4" };
						int[] to = { R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5 };

						ArrayList<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
						// Builds one adapter row per five array cells: i = 0, 5, ..., 495 gives
						// 100 rows, and each row's rowid is the locally generated position number.
						for (int i = 0; i < TOTAL_MEMBER; i += TOTAL_COLUMN) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("rowid", strResult[i]);
							map.put("col_1", strResult[i + 1]);
							map.put("col_2", strResult[i + 2]);
							map.put("col_3", strResult[i + 3]);
							map.put("col_4", strResult[i + 4]);
							fillMaps.add(map);
						}
						SimpleAdapter adapter = new SimpleAdapter(Ranking.this, fillMaps, R.layout.listview_griditem_row, from, to);

						lv.setAdapter(adapter);
					}
				});
			}
		}).start();
	}
	
	// Disable main menu items
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean return_value = super.onPrepareOptionsMenu(menu);
		// The MENU_ values are item positions passed to getItem; all five base menu entries are
		// hidden on this screen.
		menu.getItem(MENU_NEWSTART).setVisible(false);
		menu.getItem(MENU_SELECT).setVisible(false);
		menu.getItem(MENU_SETTING).setVisible(false);
		menu.getItem(MENU_GOTITLE).setVisible(false);
		menu.getItem(MENU_EXIT).setVisible(false);
		return return_value;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonReturn:
			finish();
			break;

		default:
			break;
		}
	}

	public void getScore(int total) {
		// Turns path into the list URL followed by "100&aid=" and the device's ANDROID_ID. If path
		// was left null, the concatenation yields a string with no protocol, URL construction
		// fails and the screen shows the server error.
		path += total;
		path += "&aid=";
		path += Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				
		// Get score information from server
		strResult = getStringFromWeb(path);
	}

	// Get webpage from server
	private String[] getStringFromWeb(String location) {
		URL url = null;
		HttpURLConnection http = null;
		InputStream in = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Filled with TOTAL_DISPLAY fields; every failure path returns null instead, so the caller
		// shows the error message.
		String[] result = new String[TOTAL_DISPLAY];
		
		try {
			url = new URL(location);
		} catch (Exception e) {
			result = null;
			return result;
		}

		try {
			http = (HttpURLConnection) url.openConnection();
			http.setRequestMethod("GET");
			http.connect();
		} catch (Exception e) {
			// http is still null when openConnection throws, so the empty catch also absorbs that
			// case.
			try {
				http.disconnect();
			} catch (Exception e1) {
			}
			result = null;
			return result;
		}

		try {
			in = http.getInputStream();
			for (int cnt = 0; cnt < TOTAL_DISPLAY; ++cnt) {
				// Row number column is generated locally, not read from the response
				if (cnt % TOTAL_COLUMN == 0 && cnt != TOTAL_MEMBER) {
					result[cnt] = String.valueOf((cnt / TOTAL_COLUMN) + 1);
					continue;
				}

				byte[] buf = new byte[MAX_BUF];
				int len = 0;

				// Reads one byte at a time into buf[len]; a short read, meaning the stream ended
				// before a comma, aborts the whole parse.
				if (in.read(buf, len, 1) != 1)
					throw new IOException();
				
				// Leaves len as the count of bytes before the comma, so an immediate comma yields
				// an empty field. At most 255 bytes fit before len reaches MAX_BUF and the parse
				// aborts.
				while (buf[len] != COMMA) {
					len++;
					if (len >= MAX_BUF || in.read(buf, len, 1) != 1)
						throw new IOException();
				}

				baos.reset();
				baos.write(buf, 0, len);

				// The comma itself is excluded; bytes decode with the platform default charset.
				result[cnt] = new String(baos.toByteArray());
			}
		} catch (Exception e) {
			result = null;
		} finally {
			try {
				// in is null when getInputStream threw, so the empty catch also covers that case.
				in.close();
			} catch (Exception e) {
			}
			try {
				http.disconnect();
			} catch (Exception e) {
			}
		}

		return result;
	}
}
