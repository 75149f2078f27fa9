/*
 * Runs a grid puzzle on a SurfaceView: balls sit on a 10 by 11 board, the player places up to five
 * numbered pins on empty cells, and each pin, fired in number order, sends shots left, right, up
 * and down that each pop the first ball they meet. A render thread calls logic() and onDraw() once
 * per pass under the activity's lock, and onTouchEvent and the menu handler take the same lock, so
 * gameState, userAction and the board change only between frames. logic() is a state machine:
 * STATE_NEWSTART resets counters, STATE_READY builds a round, STATE_GAME waits for the fire
 * button, and STATE_FIRE animates the chain. Leftover balls then lead to arrow firing in challenge
 * mode or to game over. Dialogs pause logic through gamePause and set the next state from their
 * buttons, and records and tutorial progress are written through saveOption() as they change.
 */
package com.obberel.game.pangpangfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.Random;

public class PangPangGame extends BaseActivity {
	
	/**
	 * The board is BOARD_MAX_X columns by BOARD_MAX_Y rows; every index into board and backup
	 * stays within these bounds.
	 */
	private static final int BOARD_MAX_X = 10;
	private static final int BOARD_MAX_Y = 11;
	
	/**
	 * Side of one board cell in pixels; touch handling and drawing convert between cells and
	 * pixels with it.
	 */
	private static final int BOARD_ONE_SIZE = 30;
	/**
	 * Horizontal pixel step between digits in drawNumber.
	 */
	private static final int NUMBER_WIDTH = 10;
	
	/**
	 * Sizes for getMaskedBitmap: type A yields a 10 by 12 bitmap, any other type 20 by 30.
	 */
	private static final int MASK_TYPE_A = 0;
	private static final int MASK_TYPE_A_WIDTH = 10;
	private static final int MASK_TYPE_A_HEIGHT = 12;
	private static final int MASK_TYPE_B_WIDTH = 20;
	private static final int MASK_TYPE_B_HEIGHT = 30;
	
	/**
	 * Board cell encoding: a positive value is the number of balls stacked there, drawn with
	 * bitmapBall[count - 1]; zero is empty; a negative value -(n + 1) holds pin n. STUFF_POINT
	 * marks a solution cell only while makeBoard runs, and since it equals pin 0's marker it is
	 * emptied before play.
	 */
	private static final int STUFF_NULL = 0;
	private static final int STUFF_POINT = -1;
	
	private static final int MAX_PIN_ANIMATION_BASE = 6;
	/**
	 * Six pin frames shown three times each, so the frame index taken modulo the base cycles
	 * evenly.
	 */
	private static final int MAX_PIN_ANIMATION = MAX_PIN_ANIMATION_BASE * 3;
	/**
	 * A shot cycles stepFire through 2, 0, 1, and each step first waits MAX_STEP_FIRE_TICK frames.
	 * The MAX_FIRE shots are indexed by direction: 0 left, 1 right, 2 up, 3 down.
	 */
	private static final int MAX_STEP_FIRE = 2;
	private static final int MAX_STEP_FIRE_TICK = 5;
	private static final int MAX_FIRE = 4;
	
	/**
	 * Steps a popped ball shows its bomb image; Fire.bomb counts down from here.
	 */
	private static final int MAX_BOMB_ANIMATION = 2;
	/**
	 * setBoardTutorial builds levels 0 to this one.
	 */
	private static final int MAX_TUTORIAL_LEVEL = 2;
	private static final int FIRE_NULL = 0;
	private static final int FIRE_SHOT = 1;
	private static final int FIRE_BOMB = 2;
	
	/**
	 * Touch states: PICKED_PIN while a pin follows the finger, DROPED_PIN while it sits over a
	 * cell waiting to be nudged or confirmed, ON_BALL after a confirm was refused because the cell
	 * is taken, and FIRE while the fire button is pressed.
	 */
	private static final int USER_ACTION_NONE = 0;
	private static final int USER_ACTION_PICKED_PIN = 1;
	private static final int USER_ACTION_DROPED_PIN = 2;
	private static final int USER_ACTION_ON_BALL = 3;
	private static final int USER_ACTION_FIRE = 4;
	
	/**
	 * Arrows given per challenge game, five in the free version and ten otherwise; the arrow array
	 * is always sized for MAX_ARROW_PAY.
	 */
	private static final int MAX_ARROW_FREE = 5;
	private static final int MAX_ARROW_PAY = 10;
	private static final int MAX_ARROW_ANIMATION = 2;
	
	private static final int DIALOG_TYPE_ROUND_CLEAR = 0;
	private static final int DIALOG_TYPE_GAME_OVER = 1;
	private static final int DIALOG_TYPE_TUTORIAL_START = 2;
	private static final int DIALOG_TYPE_TUTORIAL_CLEAR = 3;
	private static final int DIALOG_TYPE_CHALLENGE_UNLOCK = 4;
	private static final int DIALOG_TYPE_SOLUTION = 5;
	
	private static final int DURATION_VIB_GAMEOVER = 300; // mille-seconds
	
	/**
	 * Caps for the shown and stored counters; each counter is clamped right after it is
	 * incremented.
	 */
	private static final int MAX_ROUNDS = 999;
	private static final int MAX_COMBOS = 999;
	
	private static final int MAX_TOTAL_GAMES = 99999;
	private static final int MAX_TOTAL_ROUNDS = 999999;
	
	private static final int MAX_PIN = 5;
	
	/**
	 * Padding prefix for drawNumber, so a value with fewer digits than requested gets leading
	 * zeros.
	 */
	private static final String NUMBER_DEFAULT = "00000000";
	/**
	 * Shared generator behind random(), used for board generation.
	 */
	private static Random rand = new Random();
	
	/**
	 * Sample ids returned by SoundPool.load and passed to play().
	 */
	private int soundStart;
	private int soundGameover;
	private int soundClear;
	private int soundDrop;
	private int soundStick;
	private int soundDontset;
	private int soundReady;
	private int soundPop;
	private SoundPool soundPool;
	/**
	 * True when the ringer was in normal mode at onCreate; playSound combines it with
	 * followSystem.
	 */
	private boolean systemSound;

	/**
	 * Builds a full-screen frame with the game view below and the inflated ad layout stacked on
	 * top, loads the eight sounds into a pool of up to eight streams, and reads the level chosen
	 * by the caller from the intent, which must carry extras.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		FrameLayout fl = new FrameLayout(this);
		
		GameView gameView = new GameView(this);
		
		fl.addView(gameView, new LinearLayout.LayoutParams(
		                             LinearLayout.LayoutParams.FILL_PARENT,
		                             LinearLayout.LayoutParams.FILL_PARENT));
		
		// 광고 화면 추가
		View adView = this.getLayoutInflater().inflate(R.layout.admob, null);
		fl.addView(adView, new LinearLayout.LayoutParams(
		                               LinearLayout.LayoutParams.FILL_PARENT,
		                               LinearLayout.LayoutParams.FILL_PARENT));
		
		// 프레임레이아웃을 set한다.
		setContentView(fl);
		
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		// Sampled only here, so later ringer changes do not reach systemSound.
		systemSound = (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
		
		soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		soundStart = soundPool.load(getApplicationContext(), R.raw.start, 1);
		soundGameover = soundPool.load(getApplicationContext(), R.raw.gameover, 1);
		soundClear = soundPool.load(getApplicationContext(), R.raw.clear, 1);
		soundDrop = soundPool.load(getApplicationContext(), R.raw.drop, 1);
		soundStick = soundPool.load(getApplicationContext(), R.raw.stick, 1);
		soundDontset = soundPool.load(getApplicationContext(), R.raw.dontset, 1);
		soundReady = soundPool.load(getApplicationContext(), R.raw.ready, 1);
		soundPop = soundPool.load(getApplicationContext(), R.raw.pop, 1);
		
		gameLevel = getIntent().getExtras().getInt(KEY_STRING_GAME_LEVEL);
		
		// start a new game
		gameState = STATE_NEWSTART;
	}
	
	/**
	 * loadOption runs on every return to the activity; onActivityResult also calls it after the
	 * settings screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		loadOption();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Releases the pool and its samples with the activity.
		soundPool.release();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		boolean return_val = super.onPrepareOptionsMenu(menu);
		
		// The new game item is shown only outside the tutorials. In that case the tutorial list
		// item is hidden.
		if (gameLevel >= LEVEL_CHALLENGE) {
			// Menu.getItem looks items up by position, while onOptionsItemSelected compares these
			// same constants with item ids.
			menu.getItem(MENU_NEWSTART).setVisible(true);
			menu.getItem(MENU_SELECT).setVisible(false);
		} else {
			menu.getItem(MENU_NEWSTART).setVisible(false);
		}
		
		return return_val;
	}
	
	/**
	 * Synchronized on the activity, the lock the render thread holds around logic() and onDraw(),
	 * so a new-start request takes effect between frames. Opening the list or settings screen sets
	 * gamePause first, which stops logic() until onActivityResult clears it.
	 */
	@Override
	public synchronized boolean onOptionsItemSelected(MenuItem item) {
		boolean bHandled = false;
		switch (item.getItemId()) {
		case MENU_NEWSTART:
			gameState = STATE_NEWSTART;
			bHandled = true;
			break;
		case MENU_SELECT: {
				gamePause = true;
				Intent intentTutorial = new Intent(this, CustomListView.class);
				intentTutorial.putExtra(KEY_STRING_GAME_LEVEL, gameLevel);
				intentTutorial.putExtra(KEY_STRING_UNLOCK_LEVEL, tutorialClear);
				startActivityForResult(intentTutorial, REQUEST_TUTORIAL);
				bHandled = true;
				break;
			}
		case MENU_SETTING: {
				gamePause = true;
				Intent intentSetting = new Intent(this, Settings.class);
				startActivityForResult(intentSetting, REQUEST_SETTINGS);
				bHandled = true;
				break;
			}
		case MENU_GOTITLE:
			// Going to the title and exiting differ only in the result code given back to the
			// caller.
			setResult(RESULT_CANCELED, getIntent());
			finish();
			bHandled = true;
			break;
		case MENU_EXIT:
			setResult(RESULT_OK, getIntent());
			finish();
			bHandled = true;
			break;
		}
		return bHandled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Picking a tutorial starts a round (STATE_READY), not a new game, so the arrow and game
		// counters are left as they are.
		if(requestCode == REQUEST_TUTORIAL) {
			// A cancelled tutorial pick leaves level and state as they were.
			if(resultCode == RESULT_OK) {
				gameLevel = data.getIntExtra(KEY_STRING_GAME_LEVEL, 0);
				gameState = STATE_READY;
				userPause = false;
				nowTutorial = gameLevel;
				saveOption();
			}
		} else if(requestCode == REQUEST_SETTINGS) {
			// 환경설정 종료시
			loadOption();
		}
		
		// Cleared for every returning request, including a cancelled pick, so play resumes.
		gamePause = false;
	}
	
	/**
	 * Pin state, also used for arrows. solve_x and solve_y hold a solution cell for pins and a
	 * target ball cell for arrows; x and y hold the placed cell for pins and a tray pixel offset
	 * for arrows; set means placed on the board, or for arrows assigned a target; animation and
	 * bomb drive the launch and explosion frames.
	 */
	class Pin {
		int solve_x;
		int solve_y;
		int x;
		int y;
		boolean enable;
		boolean set;
		int animation;
		boolean bomb;
	}
	
	/**
	 * Inclusive at both ends: random(1, 8) returns one of the eight values 1 to 8. max must not be
	 * below min.
	 */
	public static int random(int min, int max) {
		return rand.nextInt(max - min + 1) + min;
	}
	
	/**
	 * One of the four shots a firing pin sends out; x and y are its cell, state is FIRE_NULL,
	 * FIRE_SHOT or FIRE_BOMB, and bomb counts the explosion steps left.
	 */
	class Fire {
		int x;
		int y;
		int state;
		int bomb;
	}
	
	class GameView extends SurfaceView implements SurfaceHolder.Callback {
		
		/**
		 * Cell contents by [column][row], encoded as described at STUFF_NULL.
		 */
		private int[][] board;
		// for animation
		private Pin pin[];
		/**
		 * Pixel position of the pin being carried; pickPinX and pickPinY hold the last board cell
		 * under the finger while a dropped pin is nudged.
		 */
		private int movePinX;
		private int movePinY;
		private int pickPinX;
		private int pickPinY;
		private Fire fire[];
		/**
		 * Phase in the 2, 0, 1 shot cycle, and frames waited in the current phase.
		 */
		private int stepFire;
		private int stepFireTick;
		/**
		 * Index of the pin that fires next; pins fire in index order 0 to maxPin - 1.
		 */
		private int nextFire;
		private int pickedPinNum;
		
		private Pin arrow[];
		/**
		 * Arrows are used from nowArrow downward. lastArrow sits one below the last arrow given a
		 * target, so when nowArrow falls to lastArrow every assigned arrow has fired. Both go
		 * negative when leftovers outnumber arrows.
		 */
		private int nowArrow;
		private int maxArrow;
		private int lastArrow;
		
		/**
		 * Pins in play this round: MAX_PIN outside tutorials, 1, 2 or 4 in tutorial levels 0 to 2.
		 */
		private int maxPin;
		
		/**
		 * Scan cursor used when counting leftover balls after the last pin.
		 */
		private int resultX;
		private int resultY;
		
		private int userAction;
		private Vibrator vibe;
		private Paint canvasPaint;
		
		private Bitmap bitmapBG;
		private Bitmap bitmapBoardEmpty;
		private Bitmap bitmapBoardFire;
		private Bitmap[] bitmapNumber;
		private Bitmap[] bitmapBall;
		private Bitmap bitmapPinFull;
		private Bitmap[] bitmapPin;
		private Bitmap bitmapPickPin;
		private Bitmap bitmapPickPinBall;
		private Bitmap[] bitmapPinAni;
		private Bitmap[] bitmapBombAni;
		
		private int screenWidth;
		private int screenHeight;
		
		private int midX;
		private int midY;
		private int sizeX;
		private int sizeY;
		private int boardX;
		
		private int startX;
		private int startY;
		
		private int startXinfo;
		private int startYinfo;
		
		private int gameRound;
		private int combo;
		
		/**
		 * True while the stored solution is replayed; combos are not counted and the clear dialog
		 * offers another replay.
		 */
		private boolean viewSolution;
		
		/**
		 * Copy of the board as built, before any pin is placed, so STATE_SOLUTION can restore it.
		 */
		private int[][] backup;
		
		/**
		 * Recreated in surfaceCreated when the previous thread has ended, since a Thread cannot be
		 * started twice.
		 */
		private GameViewThread gameViewThread;
		
		/**
		 * Lays out from the display size: the 300-pixel board is centred horizontally with its top
		 * 230 pixels above mid-screen, and the info panel starts 160 pixels left of centre and 341
		 * pixels below the board top. Every bitmap is decoded once here, and the pin, fire and
		 * arrow arrays are filled.
		 */
		public GameView(Context context) {
			
			super(context);
			
			vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
			canvasPaint = new Paint();
			
			WindowManager wMan = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wMan.getDefaultDisplay();
			
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			
			board = new int[BOARD_MAX_X][BOARD_MAX_Y];
			backup = new int[BOARD_MAX_X][BOARD_MAX_Y];
			
			midX = screenWidth / 2;
			midY = screenHeight / 2;
			sizeX = BOARD_ONE_SIZE;
			sizeY = BOARD_ONE_SIZE;
			boardX = sizeX * BOARD_MAX_X;
			
			startX = midX - (boardX / 2);
			startY = midY - 230;
			
			startXinfo = midX - 160;
			startYinfo = startY + 341;
			
			pin = new Pin[MAX_PIN];
			fire = new Fire[MAX_FIRE];
			arrow = new Pin[MAX_ARROW_PAY];
			
			// Registers for surface events; the render thread starts only in surfaceCreated.
			getHolder().addCallback(this);
			gameViewThread = new GameViewThread(getHolder(), this);
			
			setFocusable(true);
			
			canvasPaint.setStyle(Paint.Style.FILL);
			
			Resources res = context.getResources();
			bitmapBG = BitmapFactory.decodeResource(res, R.drawable.bg_mdpi);
			bitmapBoardEmpty = BitmapFactory.decodeResource(res, R.drawable.board_empty);
			bitmapBoardFire = BitmapFactory.decodeResource(res, R.drawable.board_fire);
			
			bitmapNumber = new Bitmap[10];
			bitmapNumber[0] = BitmapFactory.decodeResource(res, R.drawable.number_0);
			bitmapNumber[1] = BitmapFactory.decodeResource(res, R.drawable.number_1);
			bitmapNumber[2] = BitmapFactory.decodeResource(res, R.drawable.number_2);
			bitmapNumber[3] = BitmapFactory.decodeResource(res, R.drawable.number_3);
			bitmapNumber[4] = BitmapFactory.decodeResource(res, R.drawable.number_4);
			bitmapNumber[5] = BitmapFactory.decodeResource(res, R.drawable.number_5);
			bitmapNumber[6] = BitmapFactory.decodeResource(res, R.drawable.number_6);
			bitmapNumber[7] = BitmapFactory.decodeResource(res, R.drawable.number_7);
			bitmapNumber[8] = BitmapFactory.decodeResource(res, R.drawable.number_8);
			bitmapNumber[9] = BitmapFactory.decodeResource(res, R.drawable.number_9);
			
			bitmapBall = new Bitmap[5];
			bitmapBall[0] = BitmapFactory.decodeResource(res, R.drawable.ball_1);
			bitmapBall[1] = BitmapFactory.decodeResource(res, R.drawable.ball_2);
			bitmapBall[2] = BitmapFactory.decodeResource(res, R.drawable.ball_3);
			bitmapBall[3] = BitmapFactory.decodeResource(res, R.drawable.ball_4);
			bitmapBall[4] = BitmapFactory.decodeResource(res, R.drawable.ball_5);
			
			bitmapPinFull = BitmapFactory.decodeResource(res, R.drawable.pin_full);
			bitmapPin = new Bitmap[12];
			bitmapPin[0] = BitmapFactory.decodeResource(res, R.drawable.pin_left_1);
			bitmapPin[1] = BitmapFactory.decodeResource(res, R.drawable.pin_left_2);
			bitmapPin[2] = BitmapFactory.decodeResource(res, R.drawable.pin_left_3);
			bitmapPin[3] = BitmapFactory.decodeResource(res, R.drawable.pin_right_1);
			bitmapPin[4] = BitmapFactory.decodeResource(res, R.drawable.pin_right_2);
			bitmapPin[5] = BitmapFactory.decodeResource(res, R.drawable.pin_right_3);
			bitmapPin[6] = BitmapFactory.decodeResource(res, R.drawable.pin_up_1);
			bitmapPin[7] = BitmapFactory.decodeResource(res, R.drawable.pin_up_2);
			bitmapPin[8] = BitmapFactory.decodeResource(res, R.drawable.pin_up_3);
			bitmapPin[9] = BitmapFactory.decodeResource(res, R.drawable.pin_down_1);
			bitmapPin[10] = BitmapFactory.decodeResource(res, R.drawable.pin_down_2);
			bitmapPin[11] = BitmapFactory.decodeResource(res, R.drawable.pin_down_3);
			bitmapPickPin = BitmapFactory.decodeResource(res, R.drawable.pick_pin);
			bitmapPickPinBall = BitmapFactory.decodeResource(res, R.drawable.pick_pin_ball);
			
			bitmapPinAni = new Bitmap[MAX_PIN_ANIMATION_BASE];
			bitmapPinAni[0] = BitmapFactory.decodeResource(res, R.drawable.pin_ani_1);
			bitmapPinAni[1] = BitmapFactory.decodeResource(res, R.drawable.pin_ani_2);
			bitmapPinAni[2] = BitmapFactory.decodeResource(res, R.drawable.pin_ani_3);
			bitmapPinAni[3] = BitmapFactory.decodeResource(res, R.drawable.pin_ani_4);
			bitmapPinAni[4] = BitmapFactory.decodeResource(res, R.drawable.pin_ani_5);
			// The last launch frame is the full pin image.
			bitmapPinAni[5] = BitmapFactory.decodeResource(res, R.drawable.pin_full);
			
			bitmapBombAni = new Bitmap[MAX_BOMB_ANIMATION];
			bitmapBombAni[0] = BitmapFactory.decodeResource(res, R.drawable.bomb_1);
			bitmapBombAni[1] = BitmapFactory.decodeResource(res, R.drawable.bomb_2);
			
			for(int cnt = 0; cnt < MAX_PIN; cnt++) {
				pin[cnt] = new Pin();
			}
			
			for(int cnt = 0; cnt < MAX_FIRE; cnt++) {
				fire[cnt] = new Fire();
			}
			
			for(int cnt = 0; cnt < MAX_ARROW_PAY; cnt++) {
				arrow[cnt] = new Pin();
			}
		}
		
		public void surfaceChanged(SurfaceHolder holder, int format,
		                           int width, int height) { }
		
		public void surfaceCreated(SurfaceHolder holder) {
			
			if(gameViewThread.getState() == Thread.State.TERMINATED) {
				gameViewThread = new GameViewThread(getHolder(), this);
			}
			
			gameViewThread.setRunning(true);
			gameViewThread.start();
		}
		
		public void surfaceDestroyed(SurfaceHolder holder) {
			
			boolean retry = true;
			// Stops the loop, then waits for the thread to end before the surface goes away,
			// retrying the join if interrupted, so no frame draws onto a released surface.
			gameViewThread.setRunning(false);
			while (retry) {
				try {
					gameViewThread.join();
					retry = false;
				} catch (InterruptedException e) { }
			}
		}
		
		public void playSound(int soundType) {
			// Plays when sound does not follow the system, or when it does and the ringer was
			// normal; the same test is repeated inline where sounds are played directly.
			if ((followSystem & systemSound) | !followSystem) {
				soundPool.play(soundType, soundVolume, soundVolume, 0, 0, 1f);
			}
		}
		
		/**
		 * Called from the render thread. gamePause freezes logic() until a button or the back key
		 * clears it, and the dialog itself is shown on the UI thread.
		 */
		public void showDialog(int inType) {
			AlertDialog.Builder ad = new AlertDialog.Builder(PangPangGame.this);
			
			gamePause = true;
			
			switch (inType) {
			case DIALOG_TYPE_ROUND_CLEAR:
				ad.setTitle(R.string.dialogTitleRoundClear);
				ad.setMessage(R.string.dialogMsgRoundClear);
				ad.setPositiveButton(R.string.buttonNext, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						gameState = STATE_READY;
						gamePause = false;
					}
				});
				break;
			case DIALOG_TYPE_GAME_OVER:
				ad.setTitle(R.string.dialogTitleGameOver);
				String tempStr = getString(R.string.dialogMsgGameOver);
				ad.setMessage(tempStr);
				ad.setPositiveButton(R.string.buttonSolution, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// replay the round with its solution
						gameState = STATE_SOLUTION;
						gamePause = false;
					}
				});
				ad.setNeutralButton(R.string.buttonRetry, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						gameState = (gameLevel >= LEVEL_CHALLENGE ?
						             STATE_NEWSTART : STATE_READY);
						gamePause = false;
					}
				});
				break;
			case DIALOG_TYPE_TUTORIAL_START:
				// Title and text come from adding gameLevel to the first tutorial's resource ids,
				// so those ids must stay consecutive in level order. This dialog has only the
				// Start button added below.
				ad.setTitle(R.string.tutorialTitle1 + gameLevel);
				ad.setMessage(R.string.tutorialText1 + gameLevel);
				break;
			case DIALOG_TYPE_TUTORIAL_CLEAR:
			case DIALOG_TYPE_CHALLENGE_UNLOCK:
				ad.setTitle(R.string.dialogTitleTutorial);
				if (inType == DIALOG_TYPE_CHALLENGE_UNLOCK) {
					tempStr = getString(R.string.dialogMsgTutorialAll);
				} else {
					tempStr = String.format(getString(R.string.dialogMsgTutorialClear),
					                        gameLevel + 1);
				}
				ad.setMessage(tempStr);
				// On the last tutorial the button goes back to the title screen; before it, the
				// click moves to the next level, stores it as the current tutorial and readies its
				// round.
				ad.setPositiveButton((gameLevel == MAX_TUTORIAL_LEVEL ?
				                      R.string.buttonGoTitle : R.string.buttonNext),
				                     new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (gameLevel < MAX_TUTORIAL_LEVEL) {
							gameLevel++;
							nowTutorial = gameLevel;
							saveOption();
							gameState = STATE_READY;
						} else if (gameLevel == MAX_TUTORIAL_LEVEL) {
							finish();
						}
						gamePause = false;
					}
				});
				break;
			case DIALOG_TYPE_SOLUTION:
				// The replay is over; STATE_SOLUTION sets this again for another replay.
				viewSolution = false;
				ad.setTitle(R.string.dialogTitleSolution);
				ad.setMessage(R.string.dialogMsgSolution);
				ad.setPositiveButton(R.string.buttonViewAgain, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						gameState = STATE_SOLUTION;
						gamePause = false;
					}
				});
				break;
			}
			// Every dialog gets this button: Start for a tutorial's opening dialog, Exit for all
			// others.
			ad.setNegativeButton(inType == DIALOG_TYPE_TUTORIAL_START ?
			                     R.string.buttonStart : R.string.buttonExit,
			                     new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					gamePause = false;
					// Exit leaves the game as the menu's Exit does; Start plays the tutorial.
					if (inType != DIALOG_TYPE_TUTORIAL_START) {
						setResult(RESULT_OK, getIntent());
						finish();
					}
				}
			});
			// The back key starts a tutorial, or leaves the game as it does on the game screen.
			ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					gamePause = false;
					if (inType != DIALOG_TYPE_TUTORIAL_START) {
						finish();
					}
				}
			});
			// Built on the render thread and shown through runOnUiThread.
			ad.create();
			runOnUiThread(new Runnable() {
				public void run() {
					ad.show();
				}
			});
		}
		
		public void clearBoard() {
			
			for(int cx = 0; cx < BOARD_MAX_X; cx++) {
				for(int cy = 0; cy < BOARD_MAX_Y; cy++) {
					board[cx][cy] = STUFF_NULL;
				}
			}
		}
		
		/**
		 * Builds a solvable board backwards. For each of value pins it picks a free interior cell
		 * (columns 1 to 8, rows 1 to 9, so each of the four lines out of it has at least one
		 * cell), records it as that pin's solution, and lets setBoard add one ball on each line
		 * toward the edges. The cells are held as STUFF_POINT meanwhile, so no ball lands on a
		 * solution cell, then emptied.
		 */
		public void makeBoard(int value) {
			
			int x, y;
			
			for(int cnt = 0; cnt < value; cnt++) {
				do {
					x = random(1, BOARD_MAX_X - 2);
					y = random(1, BOARD_MAX_Y - 2);
				} while(board[x][y] != STUFF_NULL);
				
				board[x][y] = STUFF_POINT;
				
				pin[cnt].solve_x = x;
				pin[cnt].solve_y = y;
				
				// Up, down, left and right in that order; minus is true for the ranges that lie
				// past the point, at higher indexes.
				setBoard(x, 0, x, y, false);
				setBoard(x, y + 1, x, BOARD_MAX_Y, true);
				setBoard(0, y, x, y, false);
				setBoard(x + 1, y, BOARD_MAX_X, y, true);
			}
			
			for(int cnt = 0; cnt < value; cnt++) {
				board[pin[cnt].solve_x][pin[cnt].solve_y] = STUFF_NULL;
			}
		}
		
		public void backUpBoard() {
			for(int cx = 0; cx < BOARD_MAX_X; cx++) {
				for(int cy = 0; cy < BOARD_MAX_Y; cy++) {
					backup[cx][cy] = board[cx][cy];
				}
			}
		}
		
		/**
		 * Adds one ball on a straight run: one axis stays fixed (startX == maxX or startY == maxY)
		 * and the other ranges from its start to max - 1. The search starts next to the solution
		 * point and moves outward to the first cell already holding balls, and the pick is limited
		 * to cells from the point up to that cell inclusive, so at this moment nothing lies
		 * between the point and the new ball. Example: point at row 5 searching up, a ball at row
		 * 2: rows 2 to 4 are eligible, and row 2 stacks a second ball. Picks on a STUFF_POINT cell
		 * are drawn again.
		 */
		public void setBoard(int startX, int startY, int maxX, int maxY, boolean minus) {
			
			int x, y, cnt;
			
			do {
				if(startX == maxX) {
					x = startX;
				} else {
					int min = startX;
					int max = maxX - 1;
					
					if(!minus) {
						for(cnt = max; cnt >= min; cnt--) {
							if(board[cnt][startY] > STUFF_NULL) {
								min = cnt;
								break;
							}
						}
					}
					
					if(minus) {
						for(cnt = min; cnt < max + 1; cnt++) {
							if(board[cnt][startY] > STUFF_NULL) {
								max = cnt;
								break;
							}
						}
					}
					
					if(min == max) {
						x = min;
					} else {
						x = random(min, max);
					}
				}
				
				if(startY == maxY) {
					y = startY;
				} else {
					int min = startY;
					int max = maxY - 1;
					
					if(!minus) {
						for(cnt = max; cnt >= min; cnt--) {
							if(board[startX][cnt] > STUFF_NULL) {
								min = cnt;
								break;
							}
						}
					}
					
					if(minus) {
						for(cnt = min; cnt < max + 1; cnt++) {
							if(board[startX][cnt] > STUFF_NULL) {
								max = cnt;
								break;
							}
						}
					}
					
					if(min == max) {
						y = min;
					} else {
						y = random(min, max);
					}
				}
			} while(board[x][y] == STUFF_POINT);
			
			board[x][y]++;
		}
		
		/**
		 * Enables the first maxPin pins and returns them all to the tray; positions and solution
		 * cells are kept.
		 */
		public void setPin() {
			
			for(int cnt = 0; cnt < MAX_PIN; cnt++) {
				
				if(cnt < maxPin) {
					pin[cnt].enable = true;
				} else {
					pin[cnt].enable = false;
				}
				
				pin[cnt].set = false;
				pin[cnt].animation = 0;
			}
		}
		
		/**
		 * All four shots start at the same cell; in STATE_FIRE each moves only in its own
		 * direction.
		 */
		public void setFire(int inState, int inX, int inY) {
			
			for(int cnt = 0; cnt < MAX_FIRE; cnt++) {
				fire[cnt].state = inState;
				fire[cnt].x = inX;
				fire[cnt].y = inY;
				fire[cnt].bomb = 0;
			}
		}
		
		/**
		 * Loads the fixed layout for tutorial levels 0 to 2 onto a board the caller has cleared;
		 * any other level leaves the board and maxPin unchanged.
		 */
		public void setBoardTutorial() {
			
			switch(gameLevel) {
			case 0:
				maxPin = 1;
				board[4][2] = board[4][9] = board[2][5] = board[9][5] = 1;
				pin[0].solve_x = 4;
				pin[0].solve_y = 5;
				break;
			case 1:
				maxPin = 2;
				board[3][8] = board[5][9] = board[9][6] =
				                                                        board[7][4] = board[1][4] = board[5][4] = board[2][6] = 1;
				board[3][2] = 1;
				pin[0].solve_x = 3;
				pin[0].solve_y = 4;
				pin[1].solve_x = 5;
				pin[1].solve_y = 6;
				break;
			case 2:
				maxPin = 4;
				board[4][1] = board[2][5] = board[8][5] = board[4][9] = 1;
				board[3][3] = board[6][3] = board[3][7] = board[6][7] = 2;
				board[4][5] = 4;
				pin[0].solve_x = 3;
				pin[0].solve_y = 5;
				pin[1].solve_x = 4;
				pin[1].solve_y = 3;
				pin[2].solve_x = 6;
				pin[2].solve_y = 5;
				pin[3].solve_x = 4;
				pin[3].solve_y = 7;
				break;
			}
		}
		
		/**
		 * Lays the arrows out in a row 16 pixels apart, starting 65 pixels into the info panel,
		 * enabling only the first value; with value 0 none show.
		 */
		public void setArrow(int value) {
			
			for(int cnt = 0; cnt < MAX_ARROW_PAY; cnt++) {
				arrow[cnt].enable = (value > cnt);
				arrow[cnt].set = false;
				arrow[cnt].bomb = false;
				arrow[cnt].x = 65 + (cnt * 16);
				arrow[cnt].y = BOARD_ONE_SIZE + 3;
			}
		}
		
		/**
		 * Called once per pin fired. logic() resets the combo to 0 when the chain stops at a pin
		 * still in the tray, and each new best is saved for the current mode.
		 */
		public void checkCombo() {
			if(!viewSolution) {
				combo++;
				if (combo > MAX_COMBOS) { // 콤보 최대치
					combo = MAX_COMBOS;
				}
				if (gameLevel == LEVEL_CHALLENGE) {
					if (combo > maxCombosChallenge) {
						maxCombosChallenge = combo;
						saveOption();
					}
				} else {
					if (combo > maxCombosSurvival) {
						maxCombosSurvival = combo;
						saveOption();
					}
				}
				
			}
		}
		
		/**
		 * Advances the game by one call; only the render thread calls it, with the activity
		 * locked. Waits in STATE_FIRE and STATE_RESULT are counted in calls, not in time.
		 */
		public void logic() {
			
			if(gamePause | userPause) return;

			// STATE_WAIT, held while a dialog is open, has no case and does nothing.
			switch (gameState) {
			case STATE_NEWSTART: { // new game
					gameRound = 0;
					combo = 0;
					// Only challenge games get arrows; any other mode starts with none, so
					// leftovers there end the game.
					if (gameLevel == LEVEL_CHALLENGE) {
						if (versionFree) {
							maxArrow = MAX_ARROW_FREE;
						} else {
							maxArrow = MAX_ARROW_PAY;
						}
						// Arrows are used from the highest index down, so both cursors start at
						// the top.
						lastArrow = maxArrow - 1;
						nowArrow = lastArrow;
					} else {
						lastArrow = 0;
						nowArrow = 0;
						maxArrow = 0;
					}
					setArrow(maxArrow);
					totalGames++;
					if (totalGames > MAX_TOTAL_GAMES) { // 누적 게임 최대치
						totalGames = MAX_TOTAL_GAMES;
					}
					saveOption();
					gameState = STATE_READY;
					break;
				}
			case STATE_READY: { // new round
					viewSolution = false;
					// Round counters advance on every pass here, including a tutorial retry.
					gameRound++;
					if (gameRound > MAX_ROUNDS) {
						gameRound = MAX_ROUNDS;
					}
					totalRounds++;
					if (totalRounds > MAX_TOTAL_ROUNDS) { // 누적 라운드 최대치
						totalRounds = MAX_TOTAL_ROUNDS;
					}
					saveOption();
					// Each round starts firing from pin 0.
					nextFire = 0;
					
					clearBoard();
					if (gameLevel < LEVEL_CHALLENGE) {
						setBoardTutorial();
					} else {
						maxPin = MAX_PIN;
						makeBoard(maxPin);
					}
					
					// Saved before any pin is placed, so the backup holds balls only.
					backUpBoard();
					
					setPin();
					setFire(FIRE_NULL, 0, 0);
					
					userAction = USER_ACTION_NONE;
					
					playSound(soundStart);
					
					gameState = STATE_GAME;
					// The tutorial's opening dialog pauses play until Start is pressed.
					if (gameLevel < LEVEL_CHALLENGE) {
						showDialog(DIALOG_TYPE_TUTORIAL_START);
					}
					break;
				}
			case STATE_GAME: { // playing							
					// The button is drawn, and onPickPin accepts a press on it, only while the
					// next pin is placed.
					if(userAction == USER_ACTION_FIRE) {
						// The pin leaves the board view while its shots fly, but its board marker
						// stays until the shots finish.
						pin[nextFire].set = false;
						
						stepFire = MAX_STEP_FIRE;
						stepFireTick = 0;
						setFire(FIRE_SHOT, pin[nextFire].x, pin[nextFire].y);
						gameState = STATE_FIRE;
						
						checkCombo();
					}
					break;
				}
			case STATE_FIRE: { // firing pins
					
					// Each step waits here first: the counter runs 0 to 5 over five calls and the
					// sixth call acts, so a step takes six calls.
					if(stepFireTick < MAX_STEP_FIRE_TICK) {
						stepFireTick++;
						break;
					}
					
					// After the wait, the firing pin plays its 18-frame launch, one frame per
					// call, before any shot moves; stepFireTick stays at its limit meanwhile, so
					// these frames have no wait between them.
					if(pin[nextFire].animation < MAX_PIN_ANIMATION) {
						if(pin[nextFire].animation == 0) {
							if ((followSystem & systemSound) | !followSystem) {
								soundPool.play(soundReady, soundVolume, soundVolume, 0, 0, 1f);
							}
						}
						pin[nextFire].animation++;
						break;
					}
					
					// advance bomb animation
					for(int cnt = 0; cnt < MAX_FIRE; cnt++) {
						// A popped shot stops moving and stays a bomb for MAX_BOMB_ANIMATION steps
						// before it is cleared.
						if(fire[cnt].state == FIRE_BOMB && fire[cnt].bomb > 0) {
							fire[cnt].bomb--;
							if(fire[cnt].bomb == 0) {
								fire[cnt].state = FIRE_NULL;
							}
						}
					}
					
					stepFireTick = 0;
					
					// stepFire cycles MAX_STEP_FIRE (move the shots one cell), 0 (check for hits), 1
					// (hold one step).
					if(stepFire == 0) {
						// A shot pops at most one ball: on a cell with balls it removes one and
						// becomes a bomb. Cells that are empty or hold a pin are passed through.
						for(int cnt = 0; cnt < MAX_FIRE; cnt++) {
							
							if(fire[cnt].state == FIRE_SHOT) {
								if(board[fire[cnt].x][fire[cnt].y] > STUFF_NULL) {
									board[fire[cnt].x][fire[cnt].y]--;
									fire[cnt].state = FIRE_BOMB;
									fire[cnt].bomb = MAX_BOMB_ANIMATION;
									if ((followSystem & systemSound) | !followSystem) {
										soundPool.play(soundPop, soundVolume, soundVolume, 0, 0, 1f);
									}
								}
							}
						}
						
						// The chain moves on only when all four shots have left the board or
						// finished exploding.
						if(fire[0].state == FIRE_NULL && fire[1].state == FIRE_NULL && fire[2].state == FIRE_NULL && fire[3].state == FIRE_NULL) {
							pin[nextFire].enable = false;
							// Only now is the marker removed, so the cell stays occupied while its
							// pin fires.
							board[pin[nextFire].x][pin[nextFire].y] = STUFF_NULL;
							
							// The last pin has fired: scan row by row, columns fastest, for
							// leftover balls and give each ball one arrow aimed at its cell, so a
							// cell with 2 balls takes arrows lastArrow and lastArrow - 1.
							if(nextFire == maxPin - 1) {
								userAction = USER_ACTION_NONE;
								resultX = 0;
								resultY = 0;
								gameState = STATE_CLEAR;
								
								do {
									if(board[resultX][resultY] > STUFF_NULL) {
										int temp = board[resultX][resultY];
										
										do {
											// Balls beyond the arrows still push lastArrow below
											// zero; STATE_RESULT then runs out of arrows.
											if(lastArrow >= 0) {
												arrow[lastArrow].set = true;
												arrow[lastArrow].solve_x = resultX;
												arrow[lastArrow].solve_y = resultY;
												arrow[lastArrow].animation = 0;
											}
											lastArrow--;
										} while(--temp > 0);
										
										// Leftover balls go to arrow firing in challenge mode and
										// straight to game over in any other mode. With no balls
										// left, STATE_CLEAR stands.
										gameState = (gameLevel == LEVEL_CHALLENGE ?
										             STATE_RESULT : STATE_GAMEOVER);
									}
									
									resultX++;
									
									if(resultX == BOARD_MAX_X) {
										resultX = 0;
										resultY++;
									}
								} while(resultY < BOARD_MAX_Y);
								
								stepFireTick = 0;
								break;
							}
							
							// Otherwise the next pin fires at once if it is placed, extending the
							// combo; if it is still in the tray, control goes back to the player
							// to place it and the combo resets.
							nextFire++;
							
							if(pin[nextFire].set) {
								pin[nextFire].set = false;
								stepFire = MAX_STEP_FIRE;
								stepFireTick = 0;
								setFire(FIRE_SHOT, pin[nextFire].x, pin[nextFire].y);
								checkCombo();
							} else {
								userAction = USER_ACTION_NONE;
								gameState = STATE_GAME;
								combo = 0;
							}
						} else {
							stepFire++;
						}
					} else if(stepFire == 1) {
						stepFire++;
						break;
					} else if(stepFire == MAX_STEP_FIRE) {
						if(fire[0].state == FIRE_SHOT) {
							fire[0].x--;
							if(fire[0].x < 0) fire[0].state = FIRE_NULL;
						}
						
						if(fire[1].state == FIRE_SHOT) {
							fire[1].x++;
							if(fire[1].x == BOARD_MAX_X) fire[1].state = FIRE_NULL;
						}
						
						if(fire[2].state == FIRE_SHOT) {
							fire[2].y--;
							if(fire[2].y < 0) fire[2].state = FIRE_NULL;
						}
						
						if(fire[3].state == FIRE_SHOT) {
							
							fire[3].y++;
							if(fire[3].y == BOARD_MAX_Y) fire[3].state = FIRE_NULL;
						}
						
						stepFire = 0;
					}
					
					break;
				}
			case STATE_GAMEOVER: { // game over
					userAction = USER_ACTION_NONE;
					if(optionVibration) vibe.vibrate(DURATION_VIB_GAMEOVER);
					
					playSound(soundGameover);
					
					// STATE_WAIT holds the machine still until a dialog button sets the next
					// state.
					gameState = STATE_WAIT;
					showDialog(DIALOG_TYPE_GAME_OVER);
					break;
				}
			case STATE_CLEAR: { // round cleared
					playSound(soundClear);
					
					int dialogType;
					gameState = STATE_WAIT;
					
					// A replayed solution never counts toward tutorial progress or records.
					if (viewSolution) {
						dialogType = DIALOG_TYPE_SOLUTION;
					} else if (gameLevel < LEVEL_CHALLENGE) {
						dialogType = DIALOG_TYPE_TUTORIAL_CLEAR;
						// Example: tutorialClear 1 on clearing level 0 becomes 2; replaying level
						// 0 with tutorialClear 3 changes nothing; clearing level 2 with
						// tutorialClear 3 goes past 3, becomes LEVEL_CHALLENGE and switches to the
						// unlock dialog.
						if (tutorialClear <= gameLevel + 1) {
							tutorialClear++;
							if (tutorialClear > 3) {
								tutorialClear = LEVEL_CHALLENGE;
								dialogType = DIALOG_TYPE_CHALLENGE_UNLOCK;
							}
							saveOption();
						}
					} else {
						if (gameLevel == LEVEL_CHALLENGE) {
							if (gameRound > maxRoundsChallenge) {
								maxRoundsChallenge = gameRound;
								saveOption();
							}
						} else {
							if (gameRound > maxRoundsSurvival) {
								maxRoundsSurvival = gameRound;
								saveOption();
							}
						}
						dialogType = DIALOG_TYPE_ROUND_CLEAR;
					}
					showDialog(dialogType);
					
					break;
				}
			case STATE_SOLUTION: { // restart round with the solution
					for(int cx = 0; cx < BOARD_MAX_X; cx++) {
						for(int cy = 0; cy < BOARD_MAX_Y; cy++) {
							board[cx][cy] = backup[cx][cy];
						}
					}
					
					// Solution cells are used in reverse of the order makeBoard generated them, so
					// pin 0 gets the last one. That cell's balls were placed with nothing between
					// them and it, so firing it first pops them, and so on back to the first. No
					// board markers are written for these pins.
					for(int cnt = 0; cnt < maxPin; cnt++) {
						pin[cnt].x = pin[maxPin - cnt - 1].solve_x;
						pin[cnt].y = pin[maxPin - cnt - 1].solve_y;
						pin[cnt].set = true;
						pin[cnt].enable = true;
						pin[cnt].animation = 0;
					}
					
					nextFire = 0;
					
					viewSolution = true;
					// Play returns to STATE_GAME, so the replay runs when the player presses fire.
					gameState = STATE_GAME;
					break;
				}
			case STATE_RESULT: { // firing arrows at remaining balls
					
					if(stepFireTick < MAX_STEP_FIRE_TICK) {
						stepFireTick++;
						break;
					}
					
					stepFireTick = 0;
					
					if(nowArrow < 0) {
						// 화살 끝나면 게임 오버
						gameState = STATE_GAMEOVER;
						break;
					}
					
					// Each arrow flies for MAX_ARROW_ANIMATION steps, pops one ball at its target,
					// then counts its explosion back to 0 before the next arrow goes.
					if(arrow[nowArrow].set) {
						
						if(arrow[nowArrow].bomb) {
							// after bomb animation;
							if(arrow[nowArrow].animation > 0) {
								arrow[nowArrow].animation--;
								if(arrow[nowArrow].animation == 0) {
									arrow[nowArrow].enable = false;
									nowArrow--;
									
									if(nowArrow < 0) {
										gameState = STATE_GAMEOVER;
									}
									
									// Example: five arrows, indexes 4 to 0, and exactly five
									// leftovers leave lastArrow at -1; the last explosion drops
									// nowArrow to -1, which sets game over and is then replaced
									// here by clear. Unused arrows carry into the next round,
									// since STATE_READY does not reset them.
									if(nowArrow == lastArrow) {
										gameState = STATE_CLEAR;
									}
								}
							}
						} else {
							// before bomb animation;
							if(arrow[nowArrow].animation < MAX_ARROW_ANIMATION) {
								arrow[nowArrow].animation++;
								if(arrow[nowArrow].animation == MAX_ARROW_ANIMATION) {
									arrow[nowArrow].bomb = true;
									arrow[nowArrow].animation = MAX_ARROW_ANIMATION;
									board[arrow[nowArrow].solve_x][arrow[nowArrow].solve_y]--;
									if ((followSystem & systemSound) | !followSystem) {
										soundPool.play(soundPop, soundVolume, soundVolume, 0, 0, 1f);
									}
								}
							}
						}
					}
					break;
				}
			default: break;
			}
		}
		
		/**
		 * Draws one frame: background, the records panel outside tutorials, balls, the fire
		 * button, arrows, then the pins unless the user paused.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			
			int cnt, cx, cy;
			
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(bitmapBG, 0, startY - 10, null);
			
			if(gameLevel >= LEVEL_CHALLENGE) {
				drawNumber(canvas, gameRound, startXinfo + 66, startYinfo + 66, 3, 0, true);
				drawNumber(canvas, combo, startXinfo + 214, startYinfo + 66, 3, 0, true);
				// The best values shown belong to the current mode.
				drawNumber(canvas, gameLevel == LEVEL_CHALLENGE ? maxRoundsChallenge : maxRoundsSurvival, startXinfo + 130, startYinfo + 66, 3, 0, true);
				drawNumber(canvas, gameLevel == LEVEL_CHALLENGE ? maxCombosChallenge : maxCombosSurvival, startXinfo + 278, startYinfo + 66, 3, 0, true);
			}
			
			for(cx = 0; cx < BOARD_MAX_X; cx++) {
				for(cy = 0; cy < BOARD_MAX_Y; cy++) {
					if(board[cx][cy] > STUFF_NULL) {
						canvas.drawBitmap(bitmapBall[board[cx][cy] - 1], startX + (cx * sizeX), startY + (cy * sizeY), null);
					}
				}
			}
			
			// The fire button lights while the next pin to fire is placed.
			if(pin[nextFire].set) {
				canvas.drawBitmap(bitmapBoardFire, startXinfo + 250, startYinfo + 18, null);
			}
			
			for(cnt = 0; cnt < MAX_ARROW_PAY; cnt++) {
				if(arrow[cnt].enable) {
					// An exploding arrow shows bomb frame 0 then 1 as its animation counts 2 then
					// 1, drawn 10 pixels up and left of its target cell; a flying arrow uses the
					// pin frames from index 6 in the info panel.
					if(arrow[cnt].bomb) {
						// 아래는 화살이 폭발하는 모습(에니메이션)
						canvas.drawBitmap(bitmapBombAni[MAX_ARROW_ANIMATION - arrow[cnt].animation], startX + (arrow[cnt].solve_x * sizeX) - 10, startY + (arrow[cnt].solve_y * sizeY) - 10, null);
					} else {
						canvas.drawBitmap(bitmapPin[arrow[cnt].animation + MAX_PIN_ANIMATION_BASE], startXinfo + arrow[cnt].x, startYinfo + arrow[cnt].y, null);
					}
				}
			}
			
			// While paused by the user, pins are hidden.
			if(userPause) return;
			
			for(cnt = 0; cnt < maxPin; cnt++) {
				int posX, posY;
				
				if(pin[cnt].enable) {
					
					if(pin[cnt].set) {
						posX = startX + (pin[cnt].x * sizeX);
						posY = startY + (pin[cnt].y * sizeY);
					} else {
						posX = startXinfo + 20 + (cnt * 45);
						posY = startYinfo + 10;
					}
					
					// Each enabled pin keeps its tray slot drawn, 45 pixels apart, even while the
					// pin is on the board.
					canvas.drawBitmap(bitmapBoardEmpty, startXinfo + 20 + (cnt * 45), startYinfo + 10, null);
					
					if(gameState == STATE_FIRE) {
						// Bomb Animation
						if(nextFire == cnt) {
							// The launch cycles the six frames three times at fire[0]'s cell,
							// which is still the pin's cell since no shot has moved yet.
							if(pin[nextFire].animation < MAX_PIN_ANIMATION) {
								// 0 ~ 5 번을 x3 Animation
								canvas.drawBitmap(bitmapPinAni[pin[nextFire].animation % MAX_PIN_ANIMATION_BASE], startX + (fire[0].x * sizeX), startY + (fire[0].y * sizeY), null);
							} else {
								for(int cntf = 0; cntf < MAX_FIRE; cntf++) {
									if(fire[cntf].state == FIRE_SHOT) {
										// bitmapPin holds three frames per direction in the order
										// left, right, up, down, matching shot indexes 0 to 3;
										// stepFire picks the frame.
										canvas.drawBitmap(bitmapPin[(cntf * 3) + stepFire], startX + (fire[cntf].x * sizeX), startY + (fire[cntf].y * sizeY), null);
									} else if(fire[cntf].state == FIRE_BOMB) {// 화살이 폭파하는 부분
										canvas.drawBitmap(bitmapBombAni[MAX_BOMB_ANIMATION - fire[cntf].bomb], startX + (fire[cntf].x * sizeX) - 10, startY + (fire[cntf].y * sizeY) - 10, null);
									}
								}
							}
						} else {
							canvas.drawBitmap(bitmapPinFull, posX, posY, null);
							drawNumber(canvas, cnt + 1, posX + 10, posY + 9, 1, 0, false);
						}
					} else {
						// 핀 들었는지
						if(pickedPinNum == cnt) {
							if(userAction != USER_ACTION_NONE) {
								posX = movePinX;
								posY = movePinY;
							}
							canvas.drawBitmap(bitmapPinFull, posX, posY, null);
							drawNumber(canvas, cnt + 1, posX + 10, posY + 9, 1, 0, false);
							if(userAction == USER_ACTION_DROPED_PIN) {
								canvas.drawBitmap(bitmapPickPin, posX - 5, posY - 5, null);
							} else if(userAction == USER_ACTION_ON_BALL) {
								canvas.drawBitmap(bitmapPickPinBall, posX - 5, posY - 5, null);
							}
						} else {
							canvas.drawBitmap(bitmapPinFull, posX, posY, null);
							drawNumber(canvas, cnt + 1, posX + 10, posY + 9, 1, 0, false);
						}
					}
				}
			}
		}
		
		/**
		 * Draws the mask into a new ARGB bitmap of the type's size, then draws the source with
		 * SRC_IN, which keeps source pixels only where the mask has alpha. Both are drawn at the
		 * origin without scaling, so larger inputs are cropped.
		 */
		public Bitmap getMaskedBitmap(int type, Bitmap bmSource, Bitmap bmMask) {
			Bitmap output;
			int width, height;
			
			if(type == MASK_TYPE_A) {
				width = MASK_TYPE_A_WIDTH;
				height = MASK_TYPE_A_HEIGHT;
			} else {
				width = MASK_TYPE_B_WIDTH;
				height = MASK_TYPE_B_HEIGHT;
			}
			
			output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(output);
			
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			canvas.drawBitmap(bmMask, 0, 0, paint);
			
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			
			canvas.drawBitmap(bmSource, 0, 0, paint);
			
			return output;
		}
		
		/**
		 * Prints the last max digits of value, NUMBER_WIDTH pixels apart. Example: value 42 with
		 * max 3 is padded to 0000000042 and cut to 042; with zero false the leading zero is
		 * skipped but its slot kept, so 4 and 2 land in the second and third slots, and with zero
		 * true all three appear. Higher digits are dropped: 1234 with max 3 shows 234. Value 0
		 * with zero false draws nothing.
		 */
		public void drawNumber(Canvas canvas, long value, int posX, int posY, int max, int gap, boolean zero) {
			
			String strVal = NUMBER_DEFAULT + value;
			int len = strVal.length();
			int tempVal;
			
			strVal = strVal.substring(len - max, len);
			
			for (int cnt = 0; cnt < max; cnt++) {
				tempVal = strVal.charAt(cnt) - '0';
				
				if (tempVal > 0) {
					zero = true;
				}
				
				if (zero) {
					canvas.drawBitmap(bitmapNumber[tempVal], posX + (cnt * NUMBER_WIDTH) + gap, posY, null);
				}
			}
		}
		
		/**
		 * Turns a touch into one of three targets and returns true only when a pin was picked up.
		 * On the board, a placed pin is lifted back off: marker -3 gives pin 2. Off the board, the
		 * fire button area requests firing when the next pin is placed, returning false. Anything
		 * else is tried against the tray: 45-pixel slots from 20 pixels into the panel, first
		 * 45-pixel band only, for a pin not on the board. Otherwise userAction returns to NONE.
		 */
		public boolean onPickPin(int pickX, int pickY) {
			
			int tempX;
			int tempY;
			
			// Integer division truncates toward zero, so touches less than one cell left of or
			// above the board also map to index 0.
			tempX = (pickX - startX) / sizeX;
			tempY = (pickY - startY) / sizeY;
			
			if(tempX >= 0 && tempX < BOARD_MAX_X && tempY >= 0 && tempY < BOARD_MAX_Y) {
				if(board[tempX][tempY] < STUFF_NULL) {
					pickedPinNum = -(board[tempX][tempY] + 1);
					
					board[tempX][tempY] = STUFF_NULL;
					pin[pickedPinNum].set = false;
					
					movePinX = pickX;
					movePinY = pickY;
					
					userAction = USER_ACTION_PICKED_PIN;
					
					return true;
				}
			} else if(pickX > startXinfo + 245 && pickX < startXinfo + 300 && pickY > startYinfo + 10 && pickY < startYinfo + 60) {
				if(pin[nextFire].set) {
					userAction = USER_ACTION_FIRE;
					return false;
				}
			} else {
				tempX = (pickX - (startXinfo + 20)) / 45;
				tempY = (pickY - (startYinfo + 10)) / 45;
				if(tempX >= 0 && tempX < maxPin && tempY == 0 && !pin[tempX].set) {
					pickedPinNum = tempX;
					
					movePinX = pickX;
					movePinY = pickY;
					
					userAction = USER_ACTION_PICKED_PIN;
					
					return true;
				}
			}
			
			userAction = USER_ACTION_NONE;
			
			return false;
		}
		
		/**
		 * A pin is placed in two stages: down picks it, moves carry it, and up snaps it to the
		 * cell under the finger (DROPED_PIN), or drops it back when released off the board. While
		 * dropped, dragging on the board nudges it cell by cell and a touch off the board confirms
		 * it.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touches share the frame lock with the render thread.
			synchronized (PangPangGame.this) {
				if(gameState != STATE_GAME || userPause) {
					return true;
				}
			
				int pickX, pickY, tempX, tempY;
			
				pickX = (int)event.getX();
				pickY = (int)event.getY();
			
				switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if(userAction == USER_ACTION_NONE) {
						if(onPickPin(pickX, pickY)) {
							if ((followSystem & systemSound) | !followSystem) {
								soundPool.play(soundDrop, soundVolume, soundVolume, 0, 0, 1f);
							}
						}
					} else if(userAction == USER_ACTION_DROPED_PIN) {
						// A touch on the board only records the anchor cell for nudging.
						tempX = (pickX - startX) / sizeX;
						tempY = (pickY - startY) / sizeY;
					
						if(tempX >= 0 && tempX < BOARD_MAX_X && tempY >= 0 && tempY < BOARD_MAX_Y) {
							pickPinX = tempX;
							pickPinY = tempY;
						} else {
							// A touch off the board confirms the cell under the dropped pin; a
							// cell holding balls or another pin is refused.
							tempX = (movePinX - startX) / sizeX;
							tempY = (movePinY - startY) / sizeY;
						
							if(board[tempX][tempY] != STUFF_NULL) {
								userAction = USER_ACTION_ON_BALL;
								if ((followSystem & systemSound) | !followSystem) {
									soundPool.play(soundDontset, soundVolume, soundVolume, 0, 0, 1f);
								}
								break;
							}
						
							pin[pickedPinNum].x = tempX;
							pin[pickedPinNum].y = tempY;
							pin[pickedPinNum].set = true;
						
							// Pin n is stored as -(n + 1), e.g. pin 0 as -1, so onPickPin can
							// recover the index.
							board[tempX][tempY] = -(pickedPinNum + 1);
						
							// The confirming touch is then handled as a new one: it may pick a
							// tray pin or press fire, otherwise userAction returns to NONE.
							onPickPin(pickX, pickY);
							if ((followSystem & systemSound) | !followSystem) {
								soundPool.play(soundStick, soundVolume, soundVolume, 0, 0, 1f);
							}
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:
					if(userAction == USER_ACTION_PICKED_PIN) {
						movePinX = pickX;
						movePinY = pickY;
					} else if(userAction == USER_ACTION_DROPED_PIN) {
					
						// Moves the pin by whole cells by the finger's cell offset since the last
						// event, then clamps it to the board. Example: anchor at column 3, finger
						// now over column 5: movePinX grows by 60 pixels.
						tempX = (pickX - startX) / sizeX;
						tempY = (pickY - startY) / sizeY;
					
						movePinX -= ((pickPinX - tempX) * sizeX);
						movePinY -= ((pickPinY - tempY) * sizeY);
					
						if(movePinX < startX) movePinX = startX;
					
						pickX = startX + ((BOARD_MAX_X - 1) * sizeX);
						if(movePinX > pickX) movePinX = pickX;
					
						if(movePinY < startY) movePinY = startY;
					
						pickY = startY + ((BOARD_MAX_Y - 1) * sizeY);
						if(movePinY > pickY) movePinY = pickY;
					
						pickPinX = tempX;
						pickPinY = tempY;
					}
					break;
				case MotionEvent.ACTION_UP:
					if(userAction == USER_ACTION_PICKED_PIN) {
						tempX = (pickX - startX) / sizeX;
						tempY = (pickY - startY) / sizeY;
						if(tempX >= 0 && tempX < BOARD_MAX_X && tempY >= 0 && tempY < BOARD_MAX_Y) {
							// Snaps to the top-left pixel of the cell.
							movePinX = startX + (tempX * sizeX);
							movePinY = startY + (tempY * sizeY);
							userAction = USER_ACTION_DROPED_PIN;
						} else {
							userAction = USER_ACTION_NONE;
						}
					} else if(userAction == USER_ACTION_ON_BALL) {
						// A refused confirm returns to DROPED_PIN on release, so the pin can still
						// be nudged.
						userAction = USER_ACTION_DROPED_PIN;
					} else if(userAction == USER_ACTION_FIRE) {
						// If the finger lifts before the next logic() call sees FIRE, the request
						// is dropped.
						userAction = USER_ACTION_NONE;
					}
					break;
				}
			
				return true;
			}
		}
	}
	
	/**
	 * Render loop with no delay between passes, so game steps run once per posted frame; running
	 * is set before start and cleared in surfaceDestroyed.
	 */
	class GameViewThread extends Thread {
		
		private SurfaceHolder surfaceHolder;
		private GameView gameView;
		private boolean running = false;
		
		public GameViewThread(SurfaceHolder inSurfaceHolder, GameView inGameView) {
			surfaceHolder = inSurfaceHolder;
			gameView = inGameView;
		}
		
		public void setRunning(boolean run) {
			this.running = run;
		}
		
		@Override
		public void run() {
			
			Canvas canvas;
			
			// Prepares a Looper for this thread, since showDialog builds its AlertDialog here
			// rather than on the UI thread.
			Looper.prepare();
			while (running) {
				canvas = null;
				try {
					canvas = surfaceHolder.lockCanvas(null);
					
					// logic(), drawing, touches and menu actions share the activity's lock, so the
					// state does not change part way through a frame. With no canvas the frame is
					// skipped.
					synchronized (PangPangGame.this) {
						if (canvas != null) {
							gameView.logic();
							gameView.onDraw(canvas);
						}
					}
				} finally {
					// Posted even if logic() or onDraw() throws, so the surface is not left
					// locked.
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		}
	}
	
}
