/*
 * Holds the game's shared constants, plus the player's options and statistics as public fields
 * that are stored in the private "option" SharedPreferences file. Subclass activities get
 * onCreate, which fills the fields through loadOption, and an options menu with five fixed
 * entries. Subclasses change the fields directly and call saveOption to write all of them back.
 * loadOption replaces any unsaved field changes, and it runs again each time the options menu is
 * prepared.
 */
package com.obberel.game.pangpangfree;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

class BaseActivity extends Activity {
	//게임기본 설정
	public static final String KEY_STRING_RANKING_TYPE = "RANKING_TYPE";
	/**
	 * Intent extra key under which the title screen passes the chosen level to the game activity.
	 */
	public static final String KEY_STRING_GAME_LEVEL="GAME_LEVEL";
	public static final String KEY_STRING_UNLOCK_LEVEL = "UNLOCK_LEVEL";
	
	/**
	 * Request codes for startActivityForResult: PangPang sends REQUEST_GAME from every title
	 * button and REQUEST_SETTINGS from the settings menu item.
	 */
	public static final int REQUEST_GAME = 0;
	public static final int REQUEST_TUTORIAL = 1;
	public static final int REQUEST_SETTINGS = 2;

	public static final int RESULT_NOTHING = 0;
	public static final int RESULT_NEW_GAME = 1;

	/**
	 * Level values. PangPang treats tutorialClear equal to LEVEL_CHALLENGE as the condition that
	 * enables the challenge and survival buttons.
	 */
	public static final int LEVEL_TUTORIAL = 0;
	public static final int LEVEL_CHALLENGE = 10;
	public static final int LEVEL_SURVIVAL = 20;

	public static final int SHOW_TIME_TOAST = 200;
	
	/**
	 * Game state values held in gameState, which starts at STATE_TITLE.
	 */
	public static final int STATE_TITLE = 0;
	public static final int STATE_READY = 1;
	public static final int STATE_NEWSTART = 2;
	public static final int STATE_GAME = 3;
	public static final int STATE_FIRE = 4;
	public static final int STATE_GAMEOVER = 5;
	public static final int STATE_CLEAR = 6;
	public static final int STATE_GO_SETTINGS = 7;
	public static final int STATE_WAIT = 8;
	public static final int STATE_SOLUTION = 9;
	public static final int STATE_RESULT = 10;
	
	/**
	 * Fallback volume that loadOption uses when no value has been saved yet.
	 */
	public static final float DEFAULT_SOUND_VOLUME = 0.5f;
	public static final float DEFAULT_SOUND_STEP = 0.25f;
	
	public static final int MAX_VIEW_USERNAME=30;
	public boolean versionFree=true;
	public boolean versionKorea=false;
	public boolean versionTest=false;

	//게임옵션
	public int gameLevel;
	public int gameState = STATE_TITLE;
	public boolean userPause=false;
	public boolean gamePause=false;
	public float soundVolume;
	public boolean followSystem;
	public boolean optionVibration;
	public String userName;
	public int maxRoundsChallenge;
	public int maxCombosChallenge;
	public int maxRoundsSurvival;
	public int maxCombosSurvival;
	public int nowTutorial;
	public int tutorialClear;
	public int totalGames;
	public int totalRounds;

	/**
	 * Menu item ids. onPrepareOptionsMenu looks items up with getItem, which takes a position and
	 * not an id, so these must stay 0 to 4 in the order they are added.
	 */
	public static final int MENU_NEWSTART = 0;
	public static final int MENU_SELECT = 1;
	public static final int MENU_SETTING = 2;
	public static final int MENU_GOTITLE = 3;
	public static final int MENU_EXIT = 4;


	public Toast toastMsg=null;
	
	/**
	 * Preferences file name and one key per stored field. loadOption and saveOption must use the
	 * same key for a field, or its value is lost between runs.
	 */
	private static final String OPTION_PREFS = "option";
	private static final String OPTION_SOUND_VOLUME = "option_sound_volume";
	private static final String OPTION_FOLLOW_SYSTEM = "option_follow_system";
	private static final String OPTION_VIBRATION = "option_vibration";
	private static final String OPTION_USERNAME= "option_username";
	private static final String OPTION_MAX_ROUNDS_CHALLENGE= "option_max_rounds_challenge";
	private static final String OPTION_MAX_COMBOS_CHALLENGE= "option_max_combos_challenge";
	private static final String OPTION_MAX_ROUNDS_SURVIVAL = "option_max_rounds_survival";
	private static final String OPTION_MAX_COMBOS_SURVIVAL = "option_max_combos_survival";
	private static final String OPTION_NOW_TUTORIAL ="option_now_tutorial";
	private static final String OPTION_TUTORIAL_CLEAR ="option_tutorial_clear";
	private static final String OPTION_TOTAL_GAMES ="option_total_games";
	private static final String OPTION_TOTAL_ROUNDS ="option_total_rounds";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadOption();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_NEWSTART, 0, R.string.menuNewStart);
		menu.add(0, MENU_SELECT, 0, R.string.menuSelect);
		menu.add(0, MENU_SETTING, 0, R.string.menuSettings);
		menu.add(0, MENU_GOTITLE, 0, R.string.menuGoTitle);
		menu.add(0,MENU_EXIT,0, R.string.menuExit);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu  menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Reloads the stored options before every menu display, so any field changes that have not
		// been saved are thrown away here.
		loadOption();
		// getItem takes a position, so it only finds the right item because each MENU_ constant
		// matches its insertion order.
		menu.getItem(MENU_NEWSTART).setIcon(R.drawable.icon_newstart);
		menu.getItem(MENU_SELECT).setIcon(R.drawable.icon_select);
		menu.getItem(MENU_SETTING).setIcon(R.drawable.icon_settings);
		menu.getItem(MENU_GOTITLE).setIcon(R.drawable.icon_gotitle);
		menu.getItem(MENU_EXIT).setIcon(R.drawable.icon_exit);
		return true;
	}
	
	public void loadOption(){
		// option loading
		SharedPreferences optionPrefs = this.getSharedPreferences(OPTION_PREFS, MODE_PRIVATE);
		
		// First-run defaults are half volume, system following off, vibration on, the localized
		// anonymous name and zero for every record. tutorialClear defaults to 1, which is not
		// LEVEL_CHALLENGE, so the challenge and survival buttons start disabled.
		soundVolume = optionPrefs.getFloat(OPTION_SOUND_VOLUME, DEFAULT_SOUND_VOLUME);
		followSystem = optionPrefs.getBoolean(OPTION_FOLLOW_SYSTEM, false);
		optionVibration = optionPrefs.getBoolean(OPTION_VIBRATION, true);
		userName=optionPrefs.getString(OPTION_USERNAME, getString(R.string.anonymous));
		maxRoundsChallenge=optionPrefs.getInt(OPTION_MAX_ROUNDS_CHALLENGE, 0);
		maxCombosChallenge=optionPrefs.getInt(OPTION_MAX_COMBOS_CHALLENGE, 0);
		maxRoundsSurvival=optionPrefs.getInt(OPTION_MAX_ROUNDS_SURVIVAL, 0);
		maxCombosSurvival=optionPrefs.getInt(OPTION_MAX_COMBOS_SURVIVAL, 0);
		nowTutorial=optionPrefs.getInt(OPTION_NOW_TUTORIAL, 0);
		tutorialClear=optionPrefs.getInt(OPTION_TUTORIAL_CLEAR, 1);
		totalGames=optionPrefs.getInt(OPTION_TOTAL_GAMES, 0);
		totalRounds=optionPrefs.getInt(OPTION_TOTAL_ROUNDS, 0);

	}
	public void saveOption(){

		//save option
		SharedPreferences optionPrefs = this.getSharedPreferences(OPTION_PREFS, MODE_PRIVATE);

		// use "editor" to save value into "option" SharedPreferences
		SharedPreferences.Editor optionPrefsEditor = optionPrefs.edit();
		
		// Every field goes into one editor and is stored together by the commit at the end, which
		// writes synchronously before returning.
		optionPrefsEditor.putFloat(OPTION_SOUND_VOLUME, soundVolume);
		optionPrefsEditor.putBoolean(OPTION_FOLLOW_SYSTEM, followSystem);
		optionPrefsEditor.putBoolean(OPTION_VIBRATION, optionVibration);
		optionPrefsEditor.putString(OPTION_USERNAME, userName);
		optionPrefsEditor.putInt(OPTION_MAX_ROUNDS_CHALLENGE, maxRoundsChallenge);
		optionPrefsEditor.putInt(OPTION_MAX_COMBOS_CHALLENGE, maxCombosChallenge);
		optionPrefsEditor.putInt(OPTION_MAX_ROUNDS_SURVIVAL, maxRoundsSurvival);
		optionPrefsEditor.putInt(OPTION_MAX_COMBOS_SURVIVAL, maxCombosSurvival);
		optionPrefsEditor.putInt(OPTION_NOW_TUTORIAL, nowTutorial);
		optionPrefsEditor.putInt(OPTION_TUTORIAL_CLEAR, tutorialClear);
		optionPrefsEditor.putInt(OPTION_TOTAL_GAMES, totalGames);
		optionPrefsEditor.putInt(OPTION_TOTAL_ROUNDS, totalRounds);
		

		// save
		optionPrefsEditor.commit();
	}
	
}
