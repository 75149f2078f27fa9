/*
 * Loads the saved sound volume, follow-system flag and vibration choice from BaseActivity's fields
 * into the radios and toggle. On Apply, onClick copies the checked controls back into those fields
 * and then calls saveOption, so the stored options change only on that path. Any other click
 * closes the screen and leaves them as they were.
 */
package com.obberel.game.pangpangfree;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.RadioButton;
import android.widget.ToggleButton;

/**
 * Options screen: sound volume in DEFAULT_SOUND_STEP steps, following the system sound mode and
 * vibration. Apply saves the choice and closes; Cancel closes without saving.
 */
public class Settings extends BaseActivity implements View.OnClickListener {
	// One radio per volume step, from off (0) to full (1).
	private static final int[] RADIO_SOUND = { R.id.radioSoundOff, R.id.radioSound25,
			R.id.radioSound50, R.id.radioSound75, R.id.radioSound100 };

	private ToggleButton tbFollowSystem;
	private RadioButton rbVibrationOn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		tbFollowSystem = (ToggleButton) findViewById(R.id.tbFollowSystem);
		rbVibrationOn = (RadioButton) findViewById(R.id.radioVibrationOn);

		((RadioButton) findViewById(RADIO_SOUND[Math.round(soundVolume / DEFAULT_SOUND_STEP)])).setChecked(true);
		tbFollowSystem.setChecked(followSystem);
		rbVibrationOn.setChecked(optionVibration);
		((RadioButton) findViewById(R.id.radioVibrationOff)).setChecked(!optionVibration);

		findViewById(R.id.buttonApply).setOnClickListener(this);
		findViewById(R.id.buttonCancel).setOnClickListener(this);
	}

	// Disable main menu items
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean return_value = super.onPrepareOptionsMenu(menu);
		menu.getItem(MENU_NEWSTART).setVisible(false);
		menu.getItem(MENU_SELECT).setVisible(false);
		menu.getItem(MENU_SETTING).setVisible(false);
		menu.getItem(MENU_GOTITLE).setVisible(false);
		menu.getItem(MENU_EXIT).setVisible(false);
		return return_value;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.buttonApply) {
			for (int cnt = 0; cnt < RADIO_SOUND.length; cnt++) {
				if (((RadioButton) findViewById(RADIO_SOUND[cnt])).isChecked()) {
					// This reverses the mapping in onCreate: index 1 stores 1 * 0.25 = 0.25.
					soundVolume = cnt * DEFAULT_SOUND_STEP;
				}
			}
			followSystem = tbFollowSystem.isChecked();
			optionVibration = rbVibrationOn.isChecked();
			saveOption();
		}
		finish();
	}
}
