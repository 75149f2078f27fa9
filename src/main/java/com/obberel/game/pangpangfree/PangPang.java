/*
 * Shows the title screen, with the title layout and an ad layout stacked in one full-screen
 * FrameLayout, and routes its five buttons. Tutorial, challenge and survival start the game
 * activity with a level extra, statistics opens its own screen, and exit finishes. Challenge and
 * survival are enabled only when the stored tutorialClear equals LEVEL_CHALLENGE. That check runs
 * at creation and again on each resume after the options are reloaded. A RESULT_OK answer to
 * REQUEST_GAME finishes this screen as well.
 */
package com.obberel.game.pangpangfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class PangPang extends BaseActivity implements View.OnClickListener {
	
	private Button mButtonTutorial,mButtonChallenge,mButtonSurvival,mButtonStatistics,mButtonExit;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to precede it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// 루트 프레임 레이아웃
		FrameLayout layoutMain= new FrameLayout(this);
		
		View view = getLayoutInflater().inflate(R.layout.title, null);
		layoutMain.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		view = getLayoutInflater().inflate(R.layout.admob, null);
		layoutMain.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		setContentView(layoutMain);
		
		mButtonTutorial=  (Button) findViewById(R.id.buttonTutorial);
		mButtonChallenge= (Button) findViewById(R.id.buttonChallenge);
		mButtonSurvival = (Button) findViewById(R.id.buttonSurvival);
		mButtonStatistics= (Button) findViewById(R.id.buttonStatistics);
		mButtonExit =      (Button) findViewById(R.id.buttonExit);
		
		mButtonTutorial.setOnClickListener(this);
		mButtonChallenge.setOnClickListener(this);
		mButtonSurvival.setOnClickListener(this);
		mButtonStatistics.setOnClickListener(this);
		mButtonExit.setOnClickListener(this);


		
		mButtonChallenge.setEnabled(tutorialClear==LEVEL_CHALLENGE);
		mButtonSurvival.setEnabled(tutorialClear==LEVEL_CHALLENGE);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloads the options so that a tutorial cleared in the game activity enables the locked
		// buttons when the player comes back.
		loadOption();

		mButtonChallenge.setEnabled(tutorialClear==LEVEL_CHALLENGE);
		mButtonSurvival.setEnabled(tutorialClear==LEVEL_CHALLENGE);
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu  menu) {
		boolean returnValue = super.onPrepareOptionsMenu(menu);
		// Hides four of the five items and leaves only settings. The base call has already
		// reloaded the options and set the icons.
		menu.getItem(MENU_NEWSTART).setVisible(false);
		menu.getItem(MENU_SELECT).setVisible(false);
		menu.getItem(MENU_GOTITLE).setVisible(false);
		menu.getItem(MENU_EXIT).setVisible(false);
		return returnValue;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case MENU_SETTING:
			// Marks the game as paused before the settings screen takes over.
			gamePause=true;
			intent = new Intent(this, Settings.class);
			startActivityForResult(intent, REQUEST_SETTINGS);

			
			return true;
		}
		return false;
	}
	
	public void onClick(View v){
		Intent intent =null;
		if(v.getId()==R.id.buttonExit){
			finish();
		}else{
			switch(v.getId()){
			case R.id.buttonTutorial://튜토리얼
				intent = new Intent(PangPang.this, PangPangGame.class);
				// The tutorial resumes at the saved tutorial stage, nowTutorial, rather than at
				// LEVEL_TUTORIAL.
				intent.putExtra(KEY_STRING_GAME_LEVEL, nowTutorial);
				break;
			case R.id.buttonChallenge:
				intent = new Intent(PangPang.this, PangPangGame.class);
				intent.putExtra(KEY_STRING_GAME_LEVEL, LEVEL_CHALLENGE);
				break;
			case R.id.buttonSurvival:
				intent = new Intent(PangPang.this, PangPangGame.class);
				intent.putExtra(KEY_STRING_GAME_LEVEL, LEVEL_SURVIVAL);
				break;
			case R.id.buttonStatistics:
				intent = new Intent(PangPang.this, Statistics.class);
				break;
			}
			// Statistics is also started with REQUEST_GAME, so a RESULT_OK returned from it closes
			// the title screen too.
			startActivityForResult(intent, REQUEST_GAME);
			
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK && requestCode==REQUEST_GAME) {
			finish();
		}
	}
}
