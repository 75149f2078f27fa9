package com.obberel.game.pangpangfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Tutorial list opened from the game's Select menu. Shows each tutorial with a radio icon (on for
 * the one being played) or a lock, and returns the picked unlocked tutorial in GAME_LEVEL.
 */
public class CustomListView extends BaseActivity implements AdapterView.OnItemClickListener {
	/**
	 * Rows 0 to TUTORIAL_COUNT - 1 are the tutorials; a row's position is the level it returns.
	 */
	private static final int TUTORIAL_COUNT = 3;

	// Tutorials below this number are unlocked; it is the game's tutorialClear.
	private int unlockLevel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_listview_list);

		// With no extras, tutorial 0 is current and unlockLevel 1 leaves only tutorial 0 open.
		int level = getIntent().getIntExtra(KEY_STRING_GAME_LEVEL, 0);
		unlockLevel = getIntent().getIntExtra(KEY_STRING_UNLOCK_LEVEL, 1);

		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (int cnt = 0; cnt < TUTORIAL_COUNT; cnt++) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			// Rows at or past unlockLevel show the lock even if they are the current level. For
			// example, unlockLevel 2 locks only row 2.
			if (cnt >= unlockLevel) {
				row.put("image", R.drawable.icon_lock);
			} else {
				row.put("image", cnt == level ? R.drawable.icon_radio_on : R.drawable.icon_radio_off);
			}
			// Tutorial names and titles have consecutive string ids.
			row.put("label1", getString(R.string.tutorialName1 + cnt));
			row.put("label2", getString(R.string.tutorialTitle1 + cnt));
			rows.add(row);
		}

		String[] from = { "image", "label1", "label2" };
		int[] to = { R.id.lrow_image, R.id.lrow_label1, R.id.lrow_label2 };

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(new SimpleAdapter(this, rows, R.layout.custom_listview_row, from, to));
		lv.setOnItemClickListener(this);
	}

	// Disable main menu items
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This screen handles none of the base menu's five items, so all of them are hidden.
		boolean return_value = super.onPrepareOptionsMenu(menu);
		menu.getItem(MENU_NEWSTART).setVisible(false);
		menu.getItem(MENU_SELECT).setVisible(false);
		menu.getItem(MENU_SETTING).setVisible(false);
		menu.getItem(MENU_GOTITLE).setVisible(false);
		menu.getItem(MENU_EXIT).setVisible(false);
		return return_value;
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A locked tutorial cannot be picked.
		if (position < unlockLevel) {
			Intent result = new Intent();
			result.putExtra(KEY_STRING_GAME_LEVEL, position);
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
