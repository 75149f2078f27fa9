/*
 * Checks the tutorial list with two tutorials unlocked and the second one being played. It checks
 * each row's icon and both labels, checks that the menu is hidden, and checks that only an
 * unlocked pick closes the screen with a result. GameTest also uses pick, to choose a row as a tap
 * would.
 */
package com.obberel.game.pangpangfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListViewTest {

	static void pick(Activity list, int position) {
		ListView listView = list.findViewById(android.R.id.list);
		// getView builds the row view for the position, and the position doubles as the row id
		// passed to the click.
		listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
	}

	@Test
	public void listShowsTutorialsAndReturnsOnlyUnlockedPicks() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomListView.class)
				.putExtra("GAME_LEVEL", 1).putExtra("UNLOCK_LEVEL", 2);
		Activity list = Robolectric.buildActivity(CustomListView.class, intent).setup().get();
		ListView listView = list.findViewById(android.R.id.list);
		// Expected icons for GAME_LEVEL 1 and UNLOCK_LEVEL 2: row 0 is unlocked but not current,
		// row 1 is current, and row 2 is locked.
		int[] icons = { R.drawable.icon_radio_off, R.drawable.icon_radio_on, R.drawable.icon_lock };
		assertEquals(3, listView.getAdapter().getCount());
		for (int row = 0; row < 3; row++) {
			View view = listView.getAdapter().getView(row, null, listView);
			assertEquals(icons[row], shadowOf(((ImageView) view.findViewById(R.id.lrow_image)).getDrawable()).getCreatedFromResId());
			assertEquals(list.getString(R.string.tutorialName1 + row), ((TextView) view.findViewById(R.id.lrow_label1)).getText().toString());
			assertEquals(list.getString(R.string.tutorialTitle1 + row), ((TextView) view.findViewById(R.id.lrow_label2)).getText().toString());
		}

		TitleTest.assertMenuHidden(list);
		pick(list, 2);
		assertFalse(list.isFinishing());
		pick(list, 0);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		// The default of -1 tells a missing extra apart from the picked row 0.
		assertEquals(0, shadowOf(list).getResultIntent().getIntExtra("GAME_LEVEL", -1));
	}
}
