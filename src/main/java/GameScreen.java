import com.samsung.util.AudioClip;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements Runnable, CommandListener {
	public static final int SCREEN_GAMEPLAY = 0;
	public static final int SCREEN_LOADING = 1;
	public static final int SCREEN_LOAD_MISSION = 3;
	public static final int SCREEN_MENU = 4;
	public static final int SCREEN_PAUSE_MENU = 5;
	public static final int SCREEN_CREDITS = 6;
	public static final int SCREEN_BOOT = 8;
	public static final int SCREEN_BRIEFING = 9;
	public static final int SCREEN_DEBRIEFING = 10;
	public static final int SCREEN_HELP = 13;
	public static final int SCREEN_MISSION_COMPLETE = 16;
	public static final int SCREEN_UNLOCK = 17;
	public static final int SCREEN_HINT = 18;
	public static final int SCREEN_EXIT = -1;

	public static final int STATE_INIT = 0;

	public static final int MAIN_CONTINUE = 0;
	public static final int MAIN_NEW_GAME = 1;
	public static final int MAIN_OPTIONS = 2;

	public static final int SUB_MAIN_MENU = 0;
	public static final int SUB_OPTIONS = 1;
	public static final int SUB_DIFFICULTY = 2;
	public static final int SUB_MISSION = 4;

	public static final int DIFF_NEWBIE = 0;
	public static final int DIFF_VETERAN = 1;
	public static final int DIFF_BACK = 2;

	public static final int PAUSE_RESUME = 0;
	public static final int PAUSE_SOUND = 1;
	public static final int PAUSE_HINTS = 2;
	public static final int PAUSE_MENU = 3;
	public static final int PAUSE_EXIT = 4;

	public static final int RECORD_INDEX_LEVEL = 0;
	public static final int RECORD_INDEX_DIFFICULTY = 1;
	public static final int RECORD_INDEX_BONUS_UNLOCKED = 2;
	public static final int RECORD_INDEX_UNLOCK1 = 3;
	public static final int RECORD_SIZE = 10;

	public static final int MAX_ENTITIES = 64;

	// Width and height of a tile in pixels.
	static final int TILE_SIZE = 20;

	static String errorText = "";

	static boolean alarmActive = false;

	static int lastShownHealth = -1;

	static boolean messageShown = false;

	static BitmapFont font;

	static Image[] images = new Image[4];

	static byte[] defaultBytes = { -1, 0, -1, -1, 0, 0, 33, 62, 32, 31 };

	static Command spaceCommand = new Command(" ", 1, 1);

	static Command backCommand = new Command("Back", 1, 1);

	static Command startCommand = new Command("Start", 1, 1);

	static Command menuCommand = new Command("Menu", 1, 1);

	static Command selectCommand = new Command("Select", 1, 1);

	static Command continueCommand = new Command("Continue", 1, 1);

	static Command nextCommand = new Command("Next", 1, 1);

	static Command prevCommand = new Command("Prev", 1, 1);

	static Command leftCommand = null;

	static Command rightCommand = null;

	Image backdropImage = null;

	Image logoImage = null;

	static Image tileSheet;

	static short fillPhase = 0;

	static short lastCounterValue = 0;

	static short failAnimStep = 0;

	static Random random = new Random();

	static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	static int stateStep = STATE_INIT;

	static int loadProgress = 0;

	static int screenState = SCREEN_BOOT;

	static int subState = 0;

	static boolean hidden = false;

	static boolean hintActive = false;

	static int cameraTargetX;

	static int cameraTargetY;

	static int viewOffset;

	static Image tempImage;

	static Image keyHintImage;

	static Image stickyTopImage;

	static Image stickyBottomImage;

	static Image hudImage;

	static Actor cameraEntity;

	static Actor player;

	static int missionNumber = 1;

	static int[] unlockedMissions = { 1, 1, 1 };

	static long[] stats;

	static int difficulty = DIFF_NEWBIE;

	static int bonusLevel = 0;

	static boolean bonusUnlocked = false;

	static int menuIndex = 0;

	static int settingsIndex = 0;

	static int difficultyIndex = 0;

	static int levelSelectIndex = 0;

	static int helpIndex;

	static int helpPage;

	static String[] mainMenuItems = { " Continue ", " New Game ", " Options ", " About ", " Exit " };

	static String[] settingsItems = { " --Sound-- ", " --Hints-- ", " Help ", " Back " };

	static String[] difficultyNames = { "Recruit", "Veteran" };

	static String[] pauseItems = { "Resume", "--Sound--", "--Hints--", "Menu", "Exit" };

	static String versionString;

	static String[][] copyrightLines = {
		{ "\u0001(c)2003Acme Games Ltd", "All Rights Reserved", "Acme Games and", "Acme Games logo",
		"are registered", " trademarks of", "Acme Games Ltd", "under license by", "Globex", "Corporation" },
		{ "", "Splinter Cell is", "a trademark of", "Globex", "Corporation", "in the US and/or", "other countries" },
		{ "", "", "also available on", "PC CD ROM", "and on your", "Next-Gen Console", "\u0001www.globex.example" }
	};

	static String[] briefings = {
		"\u0001ACROBATICS\u0000\n\n  4 or left to move left\n  6 or right to move right\n  2 or up to jump\n  8 or down to crouch\n  8 or down again to suspend",
	"\u0001ACTION\u0000\n\n  5 or i to shoot or to activate\n      a computer\n  7 or 9 to use flash grenades",
	"\u0001STEALTH\u0000\n\n  Press the jump key on a dark\n      niche to hide\n  Use the 0 key to activate the\n      sticky camera",
	"\u0001INGAME\u0000\n\n  Left or right menu keys to\n      open the pause menu"
	};

	static String[] creditsLines = {
		"\u0002(c) ACME GAMES 2003",
	"-",
	"\u0001Info and support:",
	"-",
	"\u0002www.acme-games.example",
	"\u0002support@acme-games.example",
	"*",
	"\u0001Splinter Cell",
	"Extended Ops",
	"\u0001v",
	"*",
	"\u0001Producer:",
	"-",
	"John Miller",
	"*",
	"\u0001Executive Producer:",
	"-",
	"Peter Novak",
	"*",
	"\u0001Game Design:",
	"-",
	"Daniel Weber",
	"*",
	"\u0001Programming:",
	"-",
	"Mark Evans",
	"Victor Stone",
	"*",
	"\u0001Graphics:",
	"-",
	"Paul Fischer",
	"*",
	"\u0001Sound:",
	"-",
	"Lucas Martin",
	"*",
	"\u0001Quality Assurance:",
	"-",
	"Thomas Keller",
	"*",
	"SplinterCell TM",
	"is licensed to",
	"\u0001Globex",
	"\u0001Corporation",
	"All Rights Reserved",
	"*"
	};

	public static GameScreen instance;

	static String resourcePath;

	static int resourceCount;

	static int[] resourceOffsets;

	static int resourceHeaderSize;

	static int[] resourceSizes;

	static int[] imageOffsets = { 0, 229, 1887, 2372, 2636, 3212, 13684, 13813, 13944 };

	static int[] imageSizes = { 229, 1658, 485, 264, 576, 10472, 129, 131, 297 };

	static int checkpointX = -1;

	static int checkpointY = -1;

	static boolean checkpointFacingLeft = false;

	static short[] liftHeights;

	static short[] pusherFrames;

	static boolean hintsEnabled = true;

	static int hintTextIndex = -1;

	static int hintPhase;

	static int hintAnimOffset;

	static Image sharedImage = null;

	static int briefingProgress = 0;

	static int briefingBaseIndex = 0;

	static byte[] briefingSequence = null;

	static int flashMessageType = 0;

	static int flashMessageTime = 0;

	static int lastPlayerStrength = 0;

	static int lastGrenadeCount = 0;

	static int healthFlashTimer = 0;

	static int grenadeFuse = 0;

	static boolean grenadeThrown = false;

	static int fadeTimer = 0;

	byte[][] decodedFrames = null;

	Sprite loader = null;

	byte[] rawFrameData = null;

	static boolean briefingTextShown = false;

	static boolean extraFlag = false;

	static boolean flashBlinkPhase = false;

	static boolean hudDirty = true;

	static Actor grenade = null;

	static boolean transitionPending = false;

	static boolean spareFlag1 = false;

	static Actor[] entities = null;

	static Actor[] overlayEntities = null;

	static Actor[] visibleTopEntities = null;

	static int topCount = 0;

	static int tilesPerRow;

	static int tilesPerColumn = 0;

	static byte[] tileMap = null;

	static Image offscreenImage = null;

	static Graphics offscreenGraphics = null;

	static boolean viewportValid = false;

	static int lastViewX = -128;

	static int lastViewY = -140;

	static int tileOffsetX;

	static int tileOffsetY;

	static int tileStartX;

	static int tileStartY;

	static int mapWidth = 0;

	static int mapHeight = 0;

	static byte[] mapTiles = null;

	static String[] briefingLines = null;

	static int lastTargetX = 0;

	static int lastTargetY = 0;

	static boolean cameraMoved;

	static int viewHalfWidth = 40;

	static int viewHalfHeight = 20;

	static Actor[] visibleEntities;

	static Actor[] interactiveEntities;

	static Actor[] fixedEntities;

	static Actor[] shotPool;

	static Actor[] spritePool;

	static int visibleCount;

	static int interactiveCount;

	static int fixedCount;

	static boolean lastCameraMode = false;

	static boolean stickyCameraActive = false;

	static boolean stickyCameraStarted = false;

	static int lastStickyToggle = 0;

	static int stickyFrames = 0;

	static int stickyTargetX = 0;

	static int stickyTargetY = 0;

	public static int noiseOnTicks = 0;

	public static int noiseOffTicks = 0;

	static int heldKeys = 0;

	static int pressedKeys = 0;

	static int releasedKeys = 0;

	static int currentKeys = 0;

	static int releasedPending = 0;

	static int inputLockTimer = 0;

	static boolean leftPressed = false;

	static boolean rightPressed = false;

	static boolean waitingForMission = false;

	static int frameCounter;

	static long lastFrameTime;

	static boolean timingActive;

	static boolean spareFlag2 = false;

	static int textColor = -8913152;

	static String errorMessage = null;

	static Exception lastException = null;

	static boolean errorReported = false;

	static int spareCounter1 = 0;

	static int spareCounter2 = 0;

	static long spareTime1 = 0L;

	static long spareTime2 = 0L;

	static boolean spareFlag3 = true;

	static AudioClip[] sounds = new AudioClip[13];

	static int soundCursor = 0;

	static int spareIndex = -1;

	static boolean soundEnabled = true;

	static int spareValue = 80;

	GameScreen() {
		GameScreen.instance = this;

		Display.getDisplay(cMIDlet.instance).setCurrent(this);

		Thread gameThread = new Thread(this);
		gameThread.start();
	}

	private static final void setSoftKeys(Command c1, Command c2) {
		if (rightCommand != null) {
			instance.removeCommand(rightCommand);
		}
		if (leftCommand != null) {
			instance.removeCommand(leftCommand);
		}
		instance.addCommand(c1);
		instance.addCommand(c2);
		leftCommand = c1;
		rightCommand = c2;
	}

	private static final boolean loadResourceTable(String tableName) {
		resourcePath = tableName;
		try {
			InputStream in = random.getClass().getResourceAsStream(tableName);
			resourceCount = in.read() & 0xff;
			resourceCount += (in.read() & 0xff) << 8;
			resourceHeaderSize = 2 + 4 * resourceCount;
			resourceOffsets = new int[resourceCount];
			resourceSizes = new int[resourceCount];
			for (int i = 0; i < resourceCount; i++) {
				resourceOffsets[i] = in.read() & 0xff;
				resourceOffsets[i] += (in.read() & 0xff) << 8;
				resourceOffsets[i] += (in.read() & 0xff) << 16;
				resourceOffsets[i] += (in.read() & 0xff) << 24;
				if (i != 0) {
					resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
				}
			}
			in.close();
			in = null;
			System.gc();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private static final byte[] loadResourceBytes(int index) {
		if (index < 0 || index >= resourceCount) {
			return null;
		}
		InputStream in = null;
		byte[] data = null;
		try {
			in = random.getClass().getResourceAsStream(resourcePath);
			in.skip(resourceOffsets[index] + resourceHeaderSize);
			data = new byte[resourceSizes[index]];
			in.read(data);
			in.close();
			in = null;
		} catch (Exception e) {
		}
		System.gc();
		return data;
	}

	private static final Image loadImage(int index) {
		InputStream in = null;
		byte[] data = null;
		try {
			in = random.getClass().getResourceAsStream("/i");
			in.skip(imageOffsets[index]);
			data = new byte[imageSizes[index]];
			in.read(data);
			in.close();
			in = null;
		} catch (Exception e) {
		}
		Image img = null;
		try {
			img = Image.createImage(data, 0, imageSizes[index]);
		} catch (Exception e) {
		}
		data = null;
		System.gc();
		return img;
	}

	private void loadGame() {
		syncRecordStore(false);

		if (soundEnabled) {
			pauseItems[PAUSE_SOUND] = "Sound: On";
			settingsItems[0] = "Sound: On";
		} else {
			pauseItems[PAUSE_SOUND] = "Sound: Off";
			settingsItems[0] = "Sound: Off";
		}
		if (hintsEnabled) {
			pauseItems[PAUSE_HINTS] = "Hints are On";
			settingsItems[1] = "Hints: On";
		} else {
			pauseItems[PAUSE_HINTS] = "Hints are Off";
			settingsItems[1] = "Hints: Off";
		}

		versionString = cMIDlet.instance.getAppProperty("MIDlet-Version");

		Sprite.instances = new Sprite[18];
		loadProgress = 10;
		repaint();
		serviceRepaints();

		loadResourceTable("/s");

		loadProgress = 20;
		repaint();
		serviceRepaints();
		try {
			InputStream in = resourcePath.getClass().getResourceAsStream(resourcePath);
			in.skip(resourceOffsets[0] + resourceHeaderSize);
			int bufferSize = resourceSizes[0];
			for (int i = 0; i < 18; i++) {
				byte[] buffer = new byte[resourceSizes[2 * i] + resourceSizes[2 * i + 1]];
				in.read(buffer);
				Sprite.instances[i] = new Sprite(i);
				Sprite.instances[i].load(buffer, 0, bufferSize, resourceSizes[2 * i + 1]);
				bufferSize = resourceSizes[2 * (i + 1)];
				loadProgress += 2;
				buffer = null;
				repaint();
				serviceRepaints();
			}
			in.close();
			in = null;
			System.gc();
		} catch (Exception e) {
		}

		loadProgress = 60;
		repaint();
		serviceRepaints();

		loadResourceTable("/d");

		loadTileData();

		loadProgress = 65;
		repaint();
		serviceRepaints();

		soundCursor = 0;
		int index = 0;

		try {
			while (index < sounds.length) {
				sounds[index] = new AudioClip(1, "/" + index + ".mmf");
				loadProgress++;
				repaint();
				serviceRepaints();
				index++;
			}
		} catch (Exception e) {
		}

		System.gc();
		loadProgress = 80;
		repaint();
		serviceRepaints();

		loadResourceTable("/l");

		loadProgress = 90;
		repaint();
		serviceRepaints();

		Actor.phase = 0;

		versionString = cMIDlet.instance.getAppProperty("MIDlet-Version");

		liftHeights = new short[16];
		pusherFrames = new short[16];

		entities = new Actor[MAX_ENTITIES];
		visibleEntities = new Actor[84];
		interactiveEntities = new Actor[64];
		fixedEntities = new Actor[4];
		shotPool = new Actor[10];
		for (int i = 0; i < 10; i++) {
			shotPool[i] = new Actor(false);
		}
		spritePool = new Actor[15];
		for (int i = 0; i < 15; i++) {
			spritePool[i] = new Actor(false, 0);
		}
		overlayEntities = new Actor[32];
		visibleTopEntities = new Actor[16];
		cameraEntity = new Actor();

		player = new Actor(1, 0, cameraEntity, 0, 0, 0, true, null);

		stats = new long[6];
		resetTracking();

		lastFrameTime = System.currentTimeMillis();

		stickyTopImage = loadImage(6);
		stickyBottomImage = loadImage(7);
		hudImage = loadImage(8);

		copyrightLines = null;
		System.gc();

		loadProgress = 100;

		if (soundEnabled) {
			sounds[7].play(1, 5);
		}

		repaint();
		serviceRepaints();

		setSoftKeys(spaceCommand, selectCommand);
		menuIndex = bonusLevel == 0 && unlockedMissions[0] <= 1 ? 1 : 0;
		pressedKeys = 0;
		inputLockTimer = 6;
		stateStep = STATE_INIT;
		screenState = SCREEN_MENU;
	}

	final static void showHint(int hintIndex) {
		if (!hintsEnabled) {
			return;
		}
		if (fadeTimer > 0) {
			return;
		}
		hintTextIndex = hintIndex;
		hintPhase = 0;
		hintAnimOffset = 1;
		screenState = SCREEN_HINT;
		hintActive = true;
	}

	private void drawScreen(Graphics g) {
		switch (screenState) {
			case SCREEN_GAMEPLAY: {
				drawGameplay(g);
				break;
			}
			case SCREEN_LOADING: {
				stateStep++;
				if (stateStep == 1) {
					g.setColor(0);
					g.fillRect(0, 0, 128, 160);
					backdropImage = loadImage(1);
					logoImage = loadImage(4);
					if (backdropImage != null) {
						g.drawImage(backdropImage, 64, logoImage.getHeight() - 2, 20);
					}
					if (logoImage != null) {
						g.drawImage(logoImage, 1, 1, 20);
					}
					logoImage = null;
					backdropImage = null;
					System.gc();
				}
				int barWidth = loadProgress * 25 / 100;
				g.setFont(smallFont);
				g.setColor(-16711936);
				g.drawString("loading", 127, 126, 24);
				g.setColor(-13619152);
				g.drawLine(94, 137, 119, 137);
				g.setColor(-8913152);
				g.drawLine(94, 137, 94 + barWidth, 137);
				break;
			}
			case SCREEN_LOAD_MISSION: {
				stateStep++;
				if (stateStep == 1) {
					offscreenImage = null;
					offscreenGraphics = null;
					backdropImage = null;
					logoImage = null;
					keyHintImage = null;
					mapTiles = null;
					briefingLines = null;
					visibleCount = 0;
					for (int i = 0; i < MAX_ENTITIES; i++) {
						entities[i] = null;
					}
					tempImage = null;
					System.gc();
					g.setColor(-16777216);
					g.fillRect(0, 0, 128, 140);
					textColor = 0;
					drawWrappedText(g, "loading...", 5, 5, 20);
					g.setFont(smallFont);
					g.setColor(-8913152);
					int titleShift = 0;
					int offsetY = 0;
					if (difficulty > DIFF_NEWBIE && (missionNumber == 3 || missionNumber == 6)) {
						offsetY = 15;
					}
					if (difficulty > DIFF_NEWBIE) {
						titleShift += 15;
						g.drawString("Do not trigger", 64, 70 + offsetY, 17);
						g.drawString("any alarm!", 64, 80 + offsetY, 17);
					}
					if (missionNumber == 3 || missionNumber == 6) {
						titleShift += 15;
						g.drawString("No weapon", 64, 70 - offsetY, 17);
						g.drawString("available!", 64, 80 - offsetY, 17);
					}
					g.drawString("Mission " + missionNumber, 64, 70 - titleShift, 17);
					break;
				}
				loadMap();
				loadBriefing();
				spawnLevelEntities();
				syncRecordStore(true);
				inputLockTimer = 6;
				briefingProgress = 0;
				briefingTextShown = false;
				screenState = SCREEN_BRIEFING;
				break;
			}
			case SCREEN_MENU: {
				drawMenu(g);
				break;
			}
			case SCREEN_PAUSE_MENU: {
				stateStep++;

				if (soundEnabled) {
					pauseItems[PAUSE_SOUND] = "Sound: On";
				} else {
					pauseItems[PAUSE_SOUND] = "Sound: Off";
				}
				if (hintsEnabled) {
					pauseItems[PAUSE_HINTS] = "Hints: On";
				} else {
					pauseItems[PAUSE_HINTS] = "Hints: Off";
				}

				int pauseMenuWidth = 90;
				int pauseMenuX = (128 - pauseMenuWidth) / 2;
				int y = 51;
				if ((pressedKeys & 0x402) != 0) {
					g.setColor(-8913152);
					font.setPalette(0);
					g.fillRect(pauseMenuX + 19, 26 + y + 2 + (menuIndex - 3) * 10 + 3, 4, 4);
					font.drawText(g, pauseItems[menuIndex], pauseMenuX + 30, 26 + y + (menuIndex - 3) * 10 + 5, 20);
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = 4;
					}
				} else if ((pressedKeys & 0x10004) != 0) {
					g.setColor(-8913152);
					font.setPalette(0);
					g.fillRect(pauseMenuX + 19, 26 + y + 2 + (menuIndex - 3) * 10 + 3, 4, 4);
					font.drawText(g, pauseItems[menuIndex], pauseMenuX + 30, 26 + y + (menuIndex - 3) * 10 + 5, 20);
					menuIndex++;
					if (menuIndex > 4) {
						menuIndex = 0;
					}
				} else if ((pressedKeys & 0x7079) != 0) {
					if (menuIndex == PAUSE_RESUME) {
						inputLockTimer = 10;
						currentKeys = 0;
						heldKeys = 0;
						pressedKeys = 0;
						screenState = SCREEN_GAMEPLAY;
						syncRecordStore(true);

						setSoftKeys(spaceCommand, menuCommand);
					} else if (menuIndex == PAUSE_SOUND) {
						soundEnabled = !soundEnabled;
						if (soundEnabled) {
							settingsItems[0] = "Sound: On";
						} else {
							settingsItems[0] = "Sound: Off";
						}
					} else if (menuIndex == PAUSE_HINTS) {
						hintsEnabled = !hintsEnabled;
						if (hintsEnabled) {
							settingsItems[1] = "Hints: On";
						} else {
							settingsItems[1] = "Hints: Off";
						}
					} else if (menuIndex == PAUSE_MENU) {
						offscreenImage = null;
						offscreenGraphics = null;
						System.gc();
						stateStep = STATE_INIT;
						screenState = SCREEN_MENU;
						subState = SUB_MAIN_MENU;
					} else if (menuIndex == PAUSE_EXIT) {
						screenState = SCREEN_EXIT;
					}

					if (menuIndex != PAUSE_SOUND && menuIndex != PAUSE_HINTS) {
						menuIndex = subState == SUB_MAIN_MENU && bonusLevel == 0 && unlockedMissions[DIFF_NEWBIE] <= 1 ? 1 : 0;
					}
					stateStep = STATE_INIT;
					break;
				}
				if (stateStep == 1) {
					setSoftKeys(spaceCommand, selectCommand);
					viewportValid = false;
					healthFlashTimer = 1;
					lastShownHealth = -1;
					g.setClip(4, 26, 128, 140);
					g.setColor(-16777216);
					g.fillRect(0, 129, 128, 25);
					drawStyledText(g, "Difficulty: " + difficultyNames[difficulty], 64, 139, 33, false);
					g.setColor(-16748544);
					g.fillRect(pauseMenuX + 3, 38, pauseMenuWidth - 12, 69);
					g.setColor(-8388737);
					g.drawRect(pauseMenuX + 2, 37, pauseMenuWidth - 11, 70);
					font.setPalette(0);
					g.setColor(-8913152);
					for (int i = 0; i < 5; i++) {
						g.fillRect(pauseMenuX + 19, 26 + y + 2 + (i - 3) * 10 + 3, 4, 4);
						font.drawText(g, pauseItems[i], pauseMenuX + 30, 26 + y + (i - 3) * 10 + 5, 20);
					}
					g.setClip(4, 26, 120, 100);
					break;
				}
				g.setColor(-1);
				g.fillRect(pauseMenuX + 19, 26 + y + 2 + (menuIndex - 3) * 10 + 3, 4, 4);
				font.setPalette(1);
				font.drawText(g, pauseItems[menuIndex], pauseMenuX + 30, 26 + y + (menuIndex - 3) * 10 + 5, 20);
				break;
			}
			case SCREEN_CREDITS: {
				stateStep++;
				if (stateStep == 2) {
					backdropImage = null;
					logoImage = null;
					keyHintImage = null;
					tempImage = null;
					offscreenImage = null;
					offscreenGraphics = null;
					System.gc();
					offscreenImage = Image.createImage(140, 120);
					offscreenGraphics = offscreenImage.getGraphics();
				}
				if ((pressedKeys & 0x7079) != 0) {
					stateStep = STATE_INIT;
					offscreenImage = null;
					offscreenGraphics = null;
					System.gc();
					screenState = SCREEN_MENU;
					subState = SUB_MAIN_MENU;
					break;
				}
				int dy = stateStep % 960;
				if (dy > 850) {
					dy = 850;
				}
				if (stateStep == 2) {
					setSoftKeys(spaceCommand, backCommand);
					offscreenGraphics.setClip(0, 0, 128, 140);
					offscreenGraphics.setColor(-16777216);
					offscreenGraphics.fillRect(0, 0, 128, 140);
					g.setColor(-16777216);
					g.fillRect(0, 0, 128, 140);
					stateStep = 3;
				} else {
					offscreenGraphics.setClip(0, 0, 128, 140);
					if (dy < 850) {
						offscreenGraphics.drawImage(offscreenImage, 0, -1, 20);
					}
					offscreenGraphics.setColor(-16777216);
					offscreenGraphics.drawLine(0, 139, 128, 139);
				}
				int lineY = 115 - dy;
				int clipY = stateStep == 3 ? (-10) : 90;
				for (int i = 0; i < creditsLines.length; i++) {
					if (creditsLines[i].charAt(0) == '*') {
						lineY += 48;
					} else if (creditsLines[i].charAt(0) == '-') {
						lineY += 4;
					} else {
						lineY += 12;
						if (lineY <= 102 && lineY >= clipY) {
							String line = creditsLines[i];
							if (i == 9) {
								line += versionString;
							}
							textColor = -2064;
							drawStyledText(offscreenGraphics, line, 64, lineY - 2, 17, false);
						}
					}
				}
				g.drawImage(offscreenImage, 0, 26, 20);
				break;
			}
			case SCREEN_BOOT: {
				switch (stateStep) {
					case 0:
						tempImage = loadImage(3);
						g.setColor(-1);
						g.fillRect(0, 0, 128, 160);
						g.drawImage(tempImage, 17, 59, 20);
						tempImage = null;
						System.gc();
						loadResourceTable("/s");
						break;
					case 1:
						int lengthSum = 0;
						try {
							for (int i = 0; i <= 17; i++) {
								lengthSum += resourceSizes[2 * i] + resourceSizes[2 * i + 1];
							}
							InputStream in = resourcePath.getClass().getResourceAsStream(resourcePath);
							in.skip(resourceOffsets[0] + resourceHeaderSize + lengthSum);
							rawFrameData = new byte[resourceSizes[36] + resourceSizes[37]];
							in.read(rawFrameData);
							in.close();
							in = null;
							System.gc();
						} catch (Exception e) {
						}
						break;
					case 2:
					case 4:
						setCommandListener(this);
						setSoftKeys(spaceCommand, spaceCommand);
						g.setColor(-16777216);
						g.fillRect(0, 0, 128, 160);
						int bootScreen = stateStep == 2 ? 0 : 1;
						textColor = 0;
						int count = copyrightLines[bootScreen].length;
						if (bootScreen == 0) {
							for (int i = 0; i < count; i++) {
								drawStyledText(g, copyrightLines[bootScreen][i], 64, (140 - count * 10) / 2 + i * 10, 17, true);
							}
						} else {
							for (int i = 0; i < count; i++) {
								drawStyledText(g, copyrightLines[1][i], 64, i * 10 - 2, 17, true);
							}
							for (int i = 0; i < count; i++) {
								drawStyledText(g, copyrightLines[2][i], 64, (count + i - 1) * 10 - 2, 17, true);
							}
						}
						break;
					case 3:
						loader = new Sprite(-1);
						decodedFrames = loader.load(rawFrameData, 0, resourceSizes[36], resourceSizes[37]);
						font = new BitmapFont(loader.m_nFrames, 2);
						loader = null;
						rawFrameData = null;
						System.gc();
						font.loadGlyphs(decodedFrames, 0);
						break;
					case 5:
						font.loadGlyphs(decodedFrames, 1);
						decodedFrames = null;
						System.gc();
						break;
					default:
						break;
				}
				if (++stateStep == 7) {
					tempImage = null;
					System.gc();
					screenState = SCREEN_LOADING;
					stateStep = STATE_INIT;
				}
				break;
			}
			case SCREEN_BRIEFING: {
				if (pressedKeys != 0 && briefingTextShown) {
					briefingProgress++;
				}
				if (briefingProgress >= briefingSequence.length) {
					for (int i = 0; i < briefingSequence.length; i++) {
						briefingLines[briefingBaseIndex + i] = null;
					}
					sharedImage = null;
					System.gc();
					waitMillis(2000L);
					inputLockTimer = 6;
					lastFrameTime = System.currentTimeMillis();
					for (int i = 0; i < 6; i++) {
						stats[i] = 0L;
					}
					screenState = SCREEN_GAMEPLAY;
					setSoftKeys(spaceCommand, menuCommand);
				} else {
					g.setColor(-16777216);
					g.fillRect(0, 0, 128, 140);
					drawStyledText(g, briefingLines[briefingBaseIndex + briefingProgress], 64, 70, 17, true);
					briefingTextShown = true;
				}
				break;
			}
			case SCREEN_DEBRIEFING: {
				stateStep++;
				if (stateStep != 1) {
					g.drawImage(offscreenImage, 0, 0, 20);
					int shiftX = stateStep % 26 * 8 - 80;
					for (int i = 0; i < 10; i++) {
						int grayLevel = 64 + (i << 4);
						g.setColor(grayLevel, grayLevel, grayLevel);
						g.drawLine(shiftX + i * 4, 15, shiftX + 80 - i * 4, 15);
					}

					// The play time blinks.
					if (stateStep % 3 > 0) {
						long timeSec = stats[5] / 1000L;
						long minutes = timeSec / 60L;
						long seconds = timeSec % 60L;
						drawStyledText(g,
								" " +
								(minutes / 10L % 10L) +
								(minutes % 10L) +
								":" +
								(seconds / 10L % 10L) +
								(seconds % 10L),
								126,
								77,
								24,
								false
								);
					}
				} else {
					if (missionNumber == 7) {
						setSoftKeys(spaceCommand, continueCommand);
					} else {
						setSoftKeys(menuCommand, continueCommand);
					}
					offscreenGraphics.setClip(0, 0, 128, 140);
					offscreenGraphics.setColor(-16777216);
					offscreenGraphics.fillRect(0, 0, 128, 140);
					g.setColor(-16777216);
					g.fillRect(0, 0, 128, 140);
					offscreenGraphics.setColor(-12566464);
					offscreenGraphics.drawLine(0, 15, 128, 15);
					offscreenGraphics.setFont(smallFont);
					offscreenGraphics.setColor(-1);
					offscreenGraphics.drawString("Debriefing", 2, 2, 20);
					offscreenGraphics.setColor(-8913152);
					drawStyledText(offscreenGraphics, "GUARDS STUNNED:", 2, 22, 20, false);
					drawStyledText(offscreenGraphics, "BULLETS FIRED:", 2, 33, 20, false);
					drawStyledText(offscreenGraphics, "GUARDS KILLED:", 2, 44, 20, false);
					drawStyledText(offscreenGraphics, "ALARMS:", 2, 55, 20, false);
					drawStyledText(offscreenGraphics, "AGENTS LOST:", 2, 66, 20, false);
					drawStyledText(offscreenGraphics, "TIME:", 2, 77, 20, false);
					drawStyledText(offscreenGraphics, "" + stats[2], 126, 22, 24, false);
					drawStyledText(offscreenGraphics, "" + stats[0], 126, 33, 24, false);
					drawStyledText(offscreenGraphics, "" + stats[1], 126, 44, 24, false);
					drawStyledText(offscreenGraphics, "" + stats[3], 126, 55, 24, false);
					drawStyledText(offscreenGraphics, "" + stats[4], 126, 66, 24, false);
				}
				if ((pressedKeys & 0x4050) != 0) {
					if (missionNumber == 7) {
						stateStep = STATE_INIT;
						if (bonusUnlocked) {
							screenState = SCREEN_UNLOCK;
							inputLockTimer = 6;
						} else {
							setSoftKeys(spaceCommand, spaceCommand);
							screenState = SCREEN_MISSION_COMPLETE;
						}
					} else {
						setSoftKeys(spaceCommand, spaceCommand);
						screenState = SCREEN_LOAD_MISSION;
						stateStep = STATE_INIT;
					}
				}
				if (missionNumber != 7 && (pressedKeys & 0x1028) != 0) {
					offscreenImage = null;
					offscreenGraphics = null;
					System.gc();
					stateStep = STATE_INIT;
					screenState = SCREEN_MENU;
					subState = SUB_MAIN_MENU;
				}
				break;
			}
			case SCREEN_HELP: {
				++stateStep;

				if ((pressedKeys & 0x1028) != 0) {
					if (helpPage <= 0) {
						offscreenImage = null;
						offscreenGraphics = null;
						System.gc();
						screenState = SCREEN_MENU;
						subState = SUB_OPTIONS;
						stateStep = STATE_INIT;
						break;
					}

					if (helpPage >= briefings.length - 1) setSoftKeys(prevCommand, nextCommand);
					helpPage--;
					if (helpPage <= 0) setSoftKeys(menuCommand, nextCommand);

					stateStep = 1;
				}

				if ((pressedKeys & 0x4050) != 0) {
					if (helpPage >= briefings.length - 1) {
						offscreenImage = null;
						offscreenGraphics = null;
						System.gc();
						screenState = SCREEN_MENU;
						subState = SUB_OPTIONS;
						stateStep = STATE_INIT;
						break;
					}

					if (helpPage <= 0) setSoftKeys(prevCommand, nextCommand);
					helpPage++;
					if (helpPage >= briefings.length - 1) setSoftKeys(prevCommand, menuCommand);

					stateStep = 1;
				}

				if (stateStep == 1) {
					backdropImage = null;
					logoImage = null;
					tempImage = null;
					offscreenImage = null;
					offscreenGraphics = null;
					keyHintImage = null;
					System.gc();
					offscreenImage = Image.createImage(140, 120);
					offscreenGraphics = offscreenImage.getGraphics();
					offscreenGraphics.setClip(0, 0, 128, 140);
					offscreenGraphics.setColor(-16777216);
					offscreenGraphics.fillRect(0, 0, 128, 140);
					g.setColor(-16777216);
					g.fillRect(0, 120, 128, 20);
					drawWrappedText(offscreenGraphics, briefings[helpPage], 2, 2, 0);
				} else {
					g.drawImage(offscreenImage, 0, 0, 20);
					g.setColor(-8913152);
					drawStyledText(g, "" + (helpPage + 1) + "/" + briefings.length, 64, 137, 33, false);
				}
				break;
			}
			case SCREEN_MISSION_COMPLETE: {
				if (stateStep == STATE_INIT) {
					setSoftKeys(spaceCommand, spaceCommand);
					resetLevel();
					if (missionNumber == 8 && difficulty < 2) {
						tempImage = null;
						System.gc();
					} else {
						offscreenImage = null;
						offscreenGraphics = null;
						backdropImage = null;
						logoImage = null;
						tempImage = null;
						System.gc();
						g.setColor(0);
						g.fillRect(0, 0, 128, 140);
						backdropImage = loadImage(1);
						logoImage = loadImage(4);
						if (backdropImage != null) {
							g.drawImage(backdropImage, 64, logoImage.getHeight(), 20);
						}
						if (logoImage != null) {
							g.drawImage(logoImage, 1, 1, 20);
						}
						backdropImage = null;
						logoImage = null;
						System.gc();
						tempImage = loadImage(2);
						if (missionNumber == 7) {
							g.setClip((128 - tempImage.getWidth()) / 2, 140 - tempImage.getHeight() / 2, 128, tempImage.getHeight() / 2);
							g.drawImage(tempImage, (128 - tempImage.getWidth()) / 2, 140 - tempImage.getHeight(), 20);
							hintsEnabled = false;
						} else {
							g.setClip(0, 140 - tempImage.getHeight() / 2 - 2, 128, tempImage.getHeight() / 2);
							g.drawImage(tempImage, 0, 140 - tempImage.getHeight() / 2 - 2, 20);
						}
						g.setClip(0, 0, 128, 140);
						tempImage = null;
						System.gc();
					}
					stateStep++;
				} else {
					stateStep = STATE_INIT;
					inputLockTimer = 6;
					if (unlockedMissions[difficulty] <= missionNumber && unlockedMissions[difficulty] < 6) {
						unlockedMissions[difficulty]++;
					}
					resetTracking();
					if (missionNumber == 7) {
						missionNumber = 1;
						screenState = SCREEN_MENU;
						menuIndex = 1;
						if (bonusUnlocked && difficulty < 2) {
							subState = SUB_DIFFICULTY;
							difficulty = bonusLevel;
						} else {
							subState = SUB_MAIN_MENU;
						}
					} else {
						if (offscreenImage == null) {
							offscreenImage = Image.createImage(140, 120);
							offscreenGraphics = offscreenImage.getGraphics();
						}
						missionNumber++;
						screenState = SCREEN_DEBRIEFING;
						bonusUnlocked = false;
						if (missionNumber == 7 && difficulty == bonusLevel && bonusLevel < 1) {
							bonusUnlocked = true;
							bonusLevel++;
							if (bonusLevel > 1) {
								bonusLevel = 1;
							}
							syncRecordStore(true);
						}
					}
					waitMillis(1000L);
				}
				break;
			}
			case SCREEN_UNLOCK: {
				setSoftKeys(spaceCommand, continueCommand);
				g.setColor(-16777216);
				g.fillRect(0, 0, 128, 140);
				g.setColor(-8913152);
				g.fillRect(0, 2, 128, 1);
				g.fillRect(0, 19, 128, 1);
				g.setFont(largeFont);
				g.drawString("Reward", 64, 4, 17);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.drawString("New difficulty", 64, 36, 17);
				g.drawString("level", 64, 52, 17);
				g.drawString("available!", 64, 68, 17);
				if ((pressedKeys & 0x6057) != 0) {
					stateStep = STATE_INIT;
					setSoftKeys(spaceCommand, spaceCommand);
					screenState = SCREEN_MISSION_COMPLETE;
				}
				break;
			}
			case SCREEN_HINT: {
				// Any key closes the hint box once it is fully open.
				if (pressedKeys != 0 && hintPhase > 24) {
					hintAnimOffset = 0;
				}
				if (hintAnimOffset == 0) {
					if (hintPhase >= 32) {
						hintPhase -= 32;
					} else {
						hintActive = false;
						inputLockTimer = 6;
						screenState = SCREEN_GAMEPLAY;
					}
				} else {
					if (hintPhase <= 0) {
						hintPhase += 32;
					}
				}
				renderWorld(g);
				g.setColor(-16748544);
				g.setClip(4, 69 - hintPhase, 122, hintPhase + hintPhase + 2);
				g.fillRect(5, 70 - hintPhase, 117, hintPhase + hintPhase);
				g.setColor(-8388737);
				g.drawRect(5, 69 - hintPhase, 117, hintPhase + hintPhase + 1);
				textColor = 1;
				drawWrappedText(g, briefingLines[hintTextIndex], 64, 69, 3);
				g.setClip(4, 19, 120, 100);
				break;
			}
			default: {
				break;
			}
		}
		if (failAnimStep > 1) {
			if (failAnimStep == 7) {
				player.timer = 0;
				g.setClip(0, 0, 128, 26);
				g.setColor(-16777216);
				g.fillRect(1, 1, 18, 8);
				g.setClip(4, 26, 120, 100);
			}
			failAnimStep--;
			int drawWidth = 120 * (7 - failAnimStep) / 6;
			int drawHeight = 7;
			g.setColor(-16777216);
			for (int i = 0; i <= 7; i++) {
				g.fillRect(4, 26 + 2 * i * drawHeight, drawWidth, drawHeight);
				g.fillRect(120 - drawWidth + 4, 26 + (2 * i + 1) * drawHeight, drawWidth, drawHeight);
			}
			g.setColor(-65536);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
			g.drawString("MISSION FAILED", 64, (140 - g.getFont().getHeight()) / 2, 17);
		}
	}

	private void drawGameplay(Graphics g) {
		if ((pressedKeys & 0x60) != 0 && failAnimStep == 0) {
			menuIndex = 0;
			stateStep = STATE_INIT;
			screenState = SCREEN_PAUSE_MENU;
			return;
		}
		if ((pressedKeys & 0x80000) != 0) {
			lastPlayerStrength = -1;
			lastGrenadeCount = -1;
		}
		updateVisibility();
		int[] box = player.getBounds();
		cameraTargetX = -player.posX + ((player.flags & 0x1000000) == 0 ? 8740 : 15240);
		cameraTargetY = -(box[3] >> 11 << 11) + 10240 - viewOffset;
		if ((grenadeFuse > 0 || grenadeThrown) && fadeTimer <= 0) {
			if ((player.flags & 0x1000000) == 0) {
				cameraTargetX -= 4096;
			} else {
				cameraTargetX += 4096;
			}
		}
		renderWorld(g);
		if (fadeTimer > 0) {
			--fadeTimer;
			int times = 2;
			int amount = 15;
			g.setColor(-1);
			if (fadeTimer < amount) {
				int drawWidth = 128 * fadeTimer / amount / times;
				for (int y = 26; y < 126; y++) {
					for (int j = 0; j < times; j++) {
						int x = randomInt(128) - drawWidth / 2;
						g.drawLine(x, y, x + drawWidth, y);
					}
				}
			} else {
				g.fillRect(4, 26, 120, 100);
			}
		}
		if (grenadeFuse > 0) {
			grenadeFuse--;
			g.setClip(53, 21, 24, 2);
			g.setColor(0);
			g.fillRect(53, 21, 24, 2);
			g.setColor(16777215);
			g.fillRect(53, 21, grenadeFuse * 24 / 22 - 2, 2);
			g.setClip(4, 26, 120, 100);
			if (!grenadeThrown && ((heldKeys & 0x28000) == 0 || grenadeFuse == 0)) {
				grenadeThrown = true;
				int[] extras = { (player.flags & 0x1000000) != 0 ? 1 : 0 };
				grenade = new Actor(16, 11, cameraEntity, player.posX >> 8, player.posY >> 8, 31, false, extras);
				stats[0] += 1L;
				if ((screenState & 1) == 0) {
					player.setAnimation(17);
					player.state = 11;
				}
			}
			g.setClip(4, 26, 120, 100);
			if (grenadeFuse <= 0) {
				hudDirty = true;
			}
		}
		if (flashMessageType != 0) {
			if (!flashBlinkPhase) {
				messageShown = true;
				g.setClip(4, 126, 120, 26);
				g.setColor(-16777216);
				g.fillRect(4, 127, 120, 25);
				if (flashMessageType == 1) {
					if (frameCounter % 8 < 4) {
						font.setPalette(0);
					} else {
						font.setPalette(1);
					}
					font.drawText(g, "PRESS FIRE", 64, 129, 1);
				} else if (flashMessageType == 2) {
					if (frameCounter % 8 < 4) {
						font.setPalette(0);
					} else {
						font.setPalette(1);
					}
					font.drawText(g, "RETINAL SCANNER", 64, 129, 1);
				} else if (flashMessageType == 3) {
					font.setPalette(1);
					font.drawText(g, "ACTIVATED!", 64, 129, 1);
				} else if (flashMessageType == 4) {
					if (frameCounter % 8 < 4) {
						font.setPalette(0);
					} else {
						font.setPalette(1);
					}
					font.drawText(g, "ALARM! SCANNER LOCKED!", 64, 129, 1);
				}
				textColor = -2064;
				if (flashMessageTime > 0) {
					flashMessageTime--;
				} else {
					flashMessageType = 0;
				}
				g.setClip(4, 26, 120, 100);
				flashBlinkPhase = true;
			} else {
				flashBlinkPhase = false;
			}
		} else if (messageShown) {
			g.setClip(4, 126, 120, 26);
			g.setColor(-16777216);
			g.fillRect(4, 127, 120, 25);
			g.setClip(4, 26, 120, 100);
			messageShown = false;
		}
		if (Actor.phase > 0) {
			if (!alarmActive) {
				alarmActive = true;
			}
			Actor.phase -= 1;
			if (Actor.phase == 0) {
				alarmActive = false;
				g.setClip(90, 21, 34, 2);
				g.setColor(0);
				g.fillRect(90, 21, 34, 2);
				g.setClip(4, 26, 120, 100);
			} else {
				g.setClip(90, 21, 34, 2);
				g.setColor(0);
				g.fillRect(90, 21, 34, 2);
				g.setColor(16711680);
				g.fillRect(90, 21, (Actor.phase + 4) / 4 + 2, 2);
				g.setClip(4, 26, 120, 100);
			}
			if (difficulty > DIFF_NEWBIE) {
				if (Actor.phase > 105) {
					g.setFont(largeFont);
					g.setColor(-16777216);
					g.setClip(0, 128, 128, 15);
					g.fillRect(0, 128, 128, 15);
					g.setColor(-65536);
					g.drawString("DETECTED!", 64, 128, 17);
					g.setClip(4, 26, 120, 100);
				} else {
					updateTransition();
				}
			}
		}
		if (player.timer >= 0 && lastShownHealth != player.timer) {
			lastShownHealth = player.timer;
			g.setClip(6, 21, 34, 2);
			g.setColor(0);
			g.fillRect(6, 21, 34, 2);
			g.setColor(65280);
			g.fillRect(6, 21, player.timer * 11, 2);
			g.setClip(4, 26, 120, 100);
			hudDirty = true;
		}
		if (!stickyCameraActive) {
			if (lastPlayerStrength != player.timer) {
				lastPlayerStrength = player.timer;
			}
			if (lastGrenadeCount != player.counters[4]) {
				lastGrenadeCount = player.counters[4];
				healthFlashTimer = 25;
			}
			if (healthFlashTimer > 0) {
				healthFlashTimer--;
			}
		}
		if (hudDirty) {
			g.setClip(53, 21, 24, 2);
			g.setColor(0);
			g.fillRect(53, 21, 24, 2);
			g.setColor(65280);
			g.fillRect(53, 21, lastGrenadeCount * 8, 2);
			g.setClip(4, 11, 120, 100);
			g.drawImage(hudImage, 4, 11, 20);
			if (missionNumber < 4 && difficulty <= DIFF_NEWBIE) {
				g.setClip(52, 11, 25, 14);
				g.setColor(4550469);
				g.fillRect(52, 11, 25, 14);
			}
			g.setClip(4, 26, 120, 100);
			hudDirty = false;
		}
	}

	static final void updateTransition() {
		if (failAnimStep == 0) {
			stats[4]++;
			grenadeFuse = 0;
			fadeTimer = 0;
			if (lastCounterValue != stats[4]) {
				lastCounterValue = (short) stats[4];
				failAnimStep = 7;
				transitionPending = true;
			}
		} else if (failAnimStep == 1) {
			spawnLevelEntities();
			failAnimStep = 0;
		}
	}

	private void drawMenu(Graphics g) {
		stateStep++;
		if (keyHintImage == null) {
			keyHintImage = loadImage(0);
		}
		if (stateStep == 1 && subState == SUB_MAIN_MENU || subState == SUB_OPTIONS) {
			g.setClip(0, 0, 128, 140);
			g.setColor(0);
			g.fillRect(0, 0, 128, 140);
			if (backdropImage == null) {
				backdropImage = loadImage(1);
			}
			if (logoImage == null) {
				logoImage = loadImage(4);
			}
			g.drawImage(backdropImage, 64, logoImage.getHeight() - 2, 20);
			g.drawImage(logoImage, 1, 1, 20);
			g.setClip(25, 119, 69, 19);
			g.drawImage(keyHintImage, 25, 138, 36);
			g.setClip(4, 26, 120, 100);

			setSoftKeys(spaceCommand, selectCommand);
		}

		if (fillPhase != 0) {
			g.setColor(-8913152);
		}
		if (fillPhase == 0) {
			g.setColor(-16777216);
		}
		if (++fillPhase > 3) {
			fillPhase = 0;
		}

		g.setFont(smallFont);
		switch (subState) {
			case SUB_MAIN_MENU: {
				font.setPalette(0);
				for (int i = 0; i < mainMenuItems.length; i++) {
					font.drawText(g, mainMenuItems[i], 35, 45 + 12 * i, 17);
				}
				font.setPalette(1);
				font.drawText(g, mainMenuItems[menuIndex], 35, 45 + 12 * menuIndex, 17);

				if ((pressedKeys & 0x402) != 0) {
					menuIndex--;
					if (menuIndex < 0) {
						menuIndex = 4;
					}
				} else if ((pressedKeys & 0x10004) != 0) {
					menuIndex++;
					if (menuIndex > 4) {
						menuIndex = 0;
					}
				} else if ((pressedKeys & 0x2043) != 0) {
					if (menuIndex == MAIN_CONTINUE) {
						setSoftKeys(spaceCommand, spaceCommand);
						stateStep = STATE_INIT;
						screenState = SCREEN_LOAD_MISSION;
					} else if (menuIndex == MAIN_NEW_GAME) {
						missionNumber = 1;
						resetTracking();
						subState = SUB_DIFFICULTY;
						stateStep = STATE_INIT;
					} else if (menuIndex == MAIN_OPTIONS) {
						subState = SUB_OPTIONS;
						stateStep = STATE_INIT;
						helpIndex = 0;
					} else if (menuIndex == 3) {
						screenState = SCREEN_CREDITS;
						stateStep = 1;
					} else {
						screenState = SCREEN_EXIT;
					}
				}
				break;
			}
			case SUB_OPTIONS: {
				font.setPalette(0);
				for (int i = 0; i < settingsItems.length; i++) {
					font.drawText(g, settingsItems[i], 35, 45 + 12 * i, 17);
				}
				font.setPalette(1);
				font.drawText(g, settingsItems[settingsIndex], 35, 45 + 12 * settingsIndex, 17);

				if ((pressedKeys & 0x402) != 0) {
					settingsIndex--;
					if (settingsIndex < 0) {
						settingsIndex = settingsItems.length - 1;
					}
				} else if ((pressedKeys & 0x10004) != 0) {
					settingsIndex++;
					if (settingsIndex >= settingsItems.length) {
						settingsIndex = 0;
					}
				} else if ((pressedKeys & 0x707b) != 0) {
					switch (settingsIndex) {
						case 0:
							soundEnabled = !soundEnabled;
							if (soundEnabled) {
								settingsItems[0] = "Sound: On";
							} else {
								settingsItems[0] = "Sound: Off";
							}
							break;
						case 1:
							hintsEnabled = !hintsEnabled;
							if (hintsEnabled) {
								settingsItems[1] = "Hints: On";
							} else {
								settingsItems[1] = "Hints: Off";
							}
							break;
						case 2:
							stateStep = STATE_INIT;
							helpPage = 0;
							screenState = SCREEN_HELP;
							setSoftKeys(menuCommand, nextCommand);
							break;
						case 3:
							stateStep = STATE_INIT;
							subState = SUB_MAIN_MENU;
							break;
						default:
							break;
					}
					stateStep = STATE_INIT;
					syncRecordStore(true);

					if (subState != SUB_OPTIONS) {
						helpPage = 0;
					}
				}
				break;
			}
			case SUB_DIFFICULTY: {
					if (bonusLevel != 0) {
						setSoftKeys(spaceCommand, selectCommand);

						g.setClip(0, 0, 128, 140);
						g.setColor(0);
						g.fillRect(0, 0, 128, 140);

						g.setClip(25, 126, 69, 26);
						g.drawImage(keyHintImage, 25, 138, 36);
						g.setClip(0, 0, 128, 140);

						font.setPalette(0);
						font.drawText(g, "Choose the", 64, 15, 17);
						font.drawText(g, "difficulty level", 64, 30, 17);
						g.setClip(4, 26, 120, 100);

						if (difficultyIndex == DIFF_NEWBIE) {
							font.setPalette(1);
						} else {
							font.setPalette(0);
						}
						font.drawText(g, difficultyNames[0], 64, 70, 17);

						if (difficultyIndex == DIFF_VETERAN) {
							font.setPalette(1);
						} else {
							font.setPalette(0);
						}
						font.drawText(g, difficultyNames[1], 64, 82, 17);

						if (difficultyIndex == DIFF_BACK) {
							font.setPalette(1);
						} else {
							font.setPalette(0);
						}
						font.drawText(g, "Back", 64, 94, 17);

						if ((pressedKeys & 0x402) != 0) {
							difficultyIndex--;
							if (difficultyIndex < 0) {
								difficultyIndex = 2;
							}
						} else if ((pressedKeys & 0x10004) != 0) {
							difficultyIndex++;
							if (difficultyIndex > 2) {
								difficultyIndex = 0;
							}
						} else if ((pressedKeys & 0x2043) != 0) {
							if (difficultyIndex == DIFF_NEWBIE ||
									difficultyIndex == DIFF_VETERAN) {
								stateStep = STATE_INIT;
								subState = SUB_MISSION;
							}
							switch (difficultyIndex) {
								case DIFF_NEWBIE:
									difficulty = DIFF_NEWBIE;
									break;
								case DIFF_VETERAN:
									difficulty = DIFF_VETERAN;
									break;
								case DIFF_BACK:
									offscreenImage = null;
									offscreenGraphics = null;
									System.gc();
									screenState = SCREEN_MENU;
									subState = SUB_MAIN_MENU;
									stateStep = STATE_INIT;
									break;
								default:
									break;
							}
						}
						break;
					}
					stateStep = STATE_INIT;
					subState = SUB_MISSION;
				}
				// Without a bonus level there is no difficulty choice: go straight on to the mission selection.
			case SUB_MISSION: {
					if (unlockedMissions[difficulty] <= 1) {
						stateStep = STATE_INIT;
						setSoftKeys(spaceCommand, spaceCommand);
						screenState = SCREEN_LOAD_MISSION;
						break;
					}

					if (stateStep == 1) {
						g.setClip(0, 0, 128, 140);
						g.setColor(0);
						g.fillRect(0, 0, 128, 140);

						g.setClip(25, 126, 69, 26);
						g.drawImage(keyHintImage, 25, 138, 36);
						g.setClip(0, 0, 128, 140);

						g.setColor(-8913152);
						g.drawString("Choose level", 64, 15, 17);
					}

					if (levelSelectIndex == 0) {
						font.setPalette(1);
					} else {
						font.setPalette(0);
					}

					font.drawText(g, "Start", 64, 58, 17);

					if (levelSelectIndex == 1) {
						font.setPalette(1);
					} else {
						font.setPalette(0);
					}
					font.drawText(g, "Mission " + missionNumber, 64, 70, 17);

					if (missionNumber == 1) {
						drawLeftArrow(g, 84, 70);
					} else {
						if (missionNumber == unlockedMissions[difficulty]) {
							drawRightArrow(g, 40, 70);
						} else {
							drawLeftArrow(g, 84, 70);
							drawRightArrow(g, 40, 70);
						}
					}

					if (levelSelectIndex == 2) {
						font.setPalette(1);
					} else {
						font.setPalette(0);
					}
					font.drawText(g, "Back", 64, 82, 17);

					if ((pressedKeys & 0x402) != 0) {
						levelSelectIndex--;
						if (levelSelectIndex < 0) {
							levelSelectIndex = 2;
						}
					} else if ((pressedKeys & 0x10004) != 0) {
						levelSelectIndex++;
						if (levelSelectIndex > 2) {
							levelSelectIndex = 0;
						}
					} else if ((pressedKeys & 0x2043) != 0) {
						switch (levelSelectIndex) {
							case 0:
								stateStep = STATE_INIT;
								setSoftKeys(spaceCommand, spaceCommand);
								screenState = SCREEN_LOAD_MISSION;
								break;
							case 2:
								if (bonusLevel == 0) {
									subState = SUB_MAIN_MENU;
									stateStep = STATE_INIT;
								} else {
									subState = SUB_DIFFICULTY;
									stateStep = 1;
								}
								break;
							default:
								break;
						}
					} else if ((pressedKeys & 0x1028) != 0) {
						if (levelSelectIndex == 1 && missionNumber > 1) {
							missionNumber--;
							g.setColor(-16777216);
							g.fillRect(0, 70, 128, 12);
						}
					} else if ((pressedKeys & 0x4050) != 0 && levelSelectIndex == 1 && missionNumber < unlockedMissions[difficulty]) {
						missionNumber++;
						g.setColor(-16777216);
						g.fillRect(0, 70, 128, 12);
					}
				}
				break;
			default:
				break;
		}
	}

	private static void drawRightArrow(Graphics g, int x, int y) {
		g.drawLine(x, y + 2, x + 4, y);
		g.drawLine(x, y + 2, x + 4, y + 4);
		g.drawLine(x + 4, y, x + 4, y + 4);
	}

	private static void drawLeftArrow(Graphics g, int x, int y) {
		g.drawLine(x + 4, y + 2, x, y);
		g.drawLine(x + 4, y + 2, x, y + 4);
		g.drawLine(x, y, x, y + 4);
	}

	private static void syncRecordStore(boolean doSave) {
		RecordStore rs = null;
		try {
			// Open the record store that holds the saved game data.
			rs = RecordStore.openRecordStore("SC-GX10", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, true);

			if (doSave) {
				byte[] toSave = new byte[RECORD_SIZE];

				toSave[RECORD_INDEX_LEVEL] = (byte) missionNumber;
				toSave[RECORD_INDEX_DIFFICULTY] = (byte) difficulty;
				toSave[RECORD_INDEX_BONUS_UNLOCKED] = (byte) bonusLevel;
				toSave[RECORD_INDEX_UNLOCK1] = (byte) unlockedMissions[0];
				toSave[RECORD_INDEX_UNLOCK1 + 1] = (byte) unlockedMissions[1];
				toSave[RECORD_INDEX_UNLOCK1 + 2] = (byte) unlockedMissions[2];
				toSave[RECORD_INDEX_UNLOCK1 + 3] = (byte) (soundEnabled ? 1 : 0);
				toSave[RECORD_INDEX_UNLOCK1 + 4] = (byte) (hintsEnabled ? 1 : 0);
				// Overwrite the existing record, or add one if the store is empty.
				if (re.hasNextElement()) {
					rs.setRecord(re.nextRecordId(), toSave, 0, toSave.length);
				} else {
					rs.addRecord(toSave, 0, toSave.length);
				}
			} else {
				if (re.hasNextElement()) {
					byte[] record = rs.getRecord(re.nextRecordId());

					missionNumber = record[RECORD_INDEX_LEVEL];
					difficulty = record[RECORD_INDEX_DIFFICULTY];
					bonusLevel = record[RECORD_INDEX_BONUS_UNLOCKED];
					unlockedMissions[0] = record[RECORD_INDEX_UNLOCK1];
					unlockedMissions[1] = record[RECORD_INDEX_UNLOCK1 + 1];
					unlockedMissions[2] = record[RECORD_INDEX_UNLOCK1 + 2];
					soundEnabled = record[RECORD_INDEX_UNLOCK1 + 3] != 0;
					hintsEnabled = record[RECORD_INDEX_UNLOCK1 + 4] != 0;
				}
			}
			re.destroy();
		} catch (Exception e) {
			logDebug("RecordStore() error: " + e.toString());
			errorText = "" + e.toString();
		}
		try {
			if (rs != null) {
				rs.closeRecordStore();
				rs = null;
			}
		} catch (Exception e) {
		}
	}

	final static boolean addEntity(Actor entity, boolean isTop) {
		if (isTop) {
			int index = MAX_ENTITIES - 1;
			while (true) {
				if (index < 0) {
					return false;
				}
				if (entities[index] == null) {
					break;
				}
				index--;
			}
			entities[index] = entity;
			visibleEntities[visibleCount++] = entity;
			if ((entity.type & 0x400) != 0) {
				interactiveEntities[interactiveCount++] = entity;
			}
		} else {
			int index = 0;
			while (true) {
				if (index >= MAX_ENTITIES) {
					return false;
				}
				if (entities[index] == null) {
					break;
				}
				index++;
			}
			entities[index] = entity;
			visibleEntities[visibleCount++] = entity;
			if ((entity.type & 0x400) != 0) {
				interactiveEntities[interactiveCount++] = entity;
			}
		}
		return true;
	}

	final static void removeEntity(Actor entity) {
		int n = 0;
		do {
			if (n >= MAX_ENTITIES) break;
			if (entities[n] != null) {
				// Children are removed together with their parent.
				if (entities[n].parent == entity) {
					removeEntity(entities[n]);
				}
				if (entities[n] == entity) {
					for (int i = 0; i < visibleCount; i++) {
						if (visibleEntities[i] == entities[n]) {
							visibleEntities[i] = null;
						}
					}
					entities[n] = null;
				}
			}
			n++;
		} while (true);
		removeOverlay(entity);
	}

	final static void addOverlay(Actor entity) {
		int n = 0;
		do {
			if (n >= 32) break;
			if (overlayEntities[n] == null) {
				overlayEntities[n] = entity;
				break;
			}
			n++;
		} while (true);
	}

	private static final void removeOverlay(Actor entity) {
		int n = 0;
		do {
			if (n >= 32) break;
			if (overlayEntities[n] == entity) {
				overlayEntities[n] = null;
			}
			n++;
		} while (true);
	}

	private static void resetLevel() {
		lastPlayerStrength = -1;
		lastGrenadeCount = -1;
		healthFlashTimer = 0;
		grenadeFuse = 0;
		grenadeThrown = false;
		for (int i = 0; i < 10; i++) {
			shotPool[i].active = false;
		}
		for (int i = 0; i < 15; i++) {
			spritePool[i].visible = false;
		}
		offscreenGraphics = null;
		offscreenImage = null;
		fixedCount = 0;
		interactiveCount = 0;
		visibleCount = 0;
		lastTargetX = 0;
		lastTargetY = 0;
		for (int i = 0; i < MAX_ENTITIES; i++) {
			entities[i] = null;
		}
		for (int i = 0; i < 32; i++) {
			overlayEntities[i] = null;
		}
		topCount = 0;
		for (int i = 0; i < 16; i++) {
			visibleTopEntities[i] = null;
		}
		viewportValid = false;
		timingActive = false;
		stickyCameraActive = false;
		hudDirty = true;
		lastStickyToggle = 0;
		stickyFrames = 0;
		stickyTargetX = 0;
		stickyTargetY = 0;
		cameraMoved = true;
		player.counters[4] = (missionNumber < 4 && difficulty <= DIFF_NEWBIE) ? 0 : 3;
		System.gc();
	}

	private static void resetTracking() {
		checkpointX = checkpointY = -1;
		checkpointFacingLeft = false;
		for (int i = 0; i < 16; i++) {
			liftHeights[i] = -1;
		}
		for (int i = 0; i < 16; i++) {
			pusherFrames[i] = -1;
		}
	}

	private static void loadTileData() {
		tileMap = loadResourceBytes(0);
		tileSheet = loadImage(5);
		tilesPerRow = tileSheet.getWidth() / TILE_SIZE;
		tilesPerColumn = tileSheet.getHeight() / TILE_SIZE;
	}

	private static void loadMap() {
		byte[] data = loadResourceBytes(missionNumber - 1);

		mapWidth = data[0] & 0xff;
		mapHeight = data[1] & 0xff;

		int length = mapWidth * mapHeight;

		mapTiles = new byte[length];
		System.arraycopy(data, 2, mapTiles, 0, length);
		data = null;
		System.gc();
	}

	// Every map cell holds a 2x2 block of the 30-column tile table.
	final static int tileAt(int tileX, int tileY) {
		if (tileX < 0 || tileX >= mapWidth * 2 || tileY < 0 || tileY >= mapHeight * 2) {
			return -1;
		}
		int tileId = mapTiles[(tileX >> 1) + (tileY >> 1) * mapWidth];
		tileId = tileId % 15 * 2 + (tileX & 1) + ((tileId / 15 * 2 + (tileY & 1)) * 15 * 2);
		return tileMap[tileId];
	}

	final static int tileAtPixel(int pixelX, int pixelY) {
		return tileAt(pixelX >> 3, pixelY >> 3);
	}

	private static void loadBriefing() {
		byte[] data;
		try {
			data = loadResourceBytes(12 + missionNumber - 1);
			String line = "";
			String[] lines = new String[32];
			int index = 0;
			for (int i = 0; i < 32; i++) {
				lines[i] = "";
			}
			for (int i = 0; i < data.length; i++) {
				switch ((char) data[i]) {
					case '\r': {
						// An empty line starts the next text block.
						if (line.length() == 0) {
							index++;
						} else {
							if (lines[index].length() != 0) {
								lines[index] += '\n';
							}
						}
						lines[index] += line;
						line = "";
						break;
					}
					case '\n': {
						break;
					}
					case '\t': {
						line += '+';
						break;
					}
					default: {
						line += (char) data[i];
						break;
					}
				}
			}
			briefingLines = new String[index];
			for (int i = 0; i < index; i++) {
				briefingLines[i] = lines[i];
			}
			data = null;
			for (int i = 0; i < 32; i++) {
				lines[i] = null;
			}
			line = null;
			lines = null;
			System.gc();
		} catch (Exception ex) {
		}
	}

	private final static void spawnLevelEntities() {
		lastShownHealth = -1;
		inputLockTimer = 6;
		resetLevel();
		int index = 0;
		int[] values = new int[16];
		int[] customData = new int[13];
		byte[] data = loadResourceBytes(6 + missionNumber - 1);
		while (true) {
			if (index >= data.length) {
				break;
			}
			for (int i = 0; i < 16; i++) {
				values[i] = 0;
			}
			int value = data[index++] & 0xff;
			for (int n = 0; n < value; n++) {
				values[n] = ((data[index] & 0xff) << 8) + (data[index + 1] & 0xff);
				index += 2;
			}
			int type = values[0];
			int x = values[1];
			int y = values[2];
			for (int m = 0; m < 13; m++) {
				customData[m] = values[m + 3];
			}
			switch (type) {
				case 0: {
					if (x == 0 && y == 0) {
						break;
					}
					if (checkpointX == -1 && checkpointY == -1) {
						checkpointX = x << 8;
						checkpointY = y << 8;
						checkpointFacingLeft = customData[0] != 0;
					} else {
						stats[2] = 0L;
						stats[1] = 0L;
					}
					addEntity(player, false);
					player.spawnOnGround(checkpointX, checkpointY, checkpointFacingLeft);
					break;
				}
				case 1: {
					new Actor(7170, 1, cameraEntity, x, y, 18, false, customData);
					break;
				}
				case 2: {
					new Actor(3076, 4, cameraEntity, x, y, 31, false, customData);
					break;
				}
				case 3: {
					fixedEntities[fixedCount++] = new Actor(10, 2, cameraEntity, x, y, 31, false, customData);
					break;
				}
				case 4: {
					new Actor(9, 12, cameraEntity, x, y, 31, false, customData);
					break;
				}
				case 6: {
					new Actor(6, 5, cameraEntity, x, y, 13, false, customData);
					break;
				}
				case 10: {
					new Actor(14, -1, cameraEntity, x, y, 1, false, customData);
					break;
				}
				case 11: {
					new Actor(7171, 1, cameraEntity, x, y, 18, false, customData);
					break;
				}
				case 13: {
					new Actor(14, -1, cameraEntity, x, y, 2, false, customData);
					break;
				}
				case 20: {
					new Actor(2053, 8, cameraEntity, x, y, 31, false, customData);
					break;
				}
				case 21: {
					new Actor(8, 10, cameraEntity, x, y, 31, false, customData);
					break;
				}
				case 23: {
					new Actor(12, 12, cameraEntity, x, y, 31, false, customData);
					break;
				}
				case 24: {
					new Actor(12, 14, cameraEntity, x, y, 31, false, customData);
					break;
				}
				case 25: {
					new Actor(12, 15, cameraEntity, x, y, 31, false, customData);
					break;
				}
				case 26: {
					new Actor(12, 16, cameraEntity, x, y, 31, false, customData);
					break;
				}
				case 28: {
					new Actor(12, 17, cameraEntity, x, y, 31, false, customData);
					break;
				}
				case 50: {
					new Actor(7, 9, cameraEntity, x, y, 31, false, customData);
					break;
				}
				case 60: {
					new Actor(13, 17, cameraEntity, x, y, 31, false, customData);
					break;
				}
				case 100: {
					briefingBaseIndex = values[1] - 1;
					int len = values[2];
					briefingSequence = new byte[len];
					for (int i = 0; i < len; i++) {
						briefingSequence[i] = (byte) values[3 + i];
					}
					break;
				}
				default:
					break;
			}
		}
		topCount = 0;
		for (int i = 0; i < MAX_ENTITIES; i++) {
			if (entities[i] != null && entities[i].type == 8) {
				visibleTopEntities[topCount++] = entities[i];
			}
		}
		data = null;
		values = null;
		System.gc();
		try {
			if (offscreenImage == null) {
				offscreenImage = Image.createImage(140, 120);
				offscreenGraphics = offscreenImage.getGraphics();
			}
		} catch (Exception e) {
			recordError(e, "creating dirty buffer");
		}
		if (soundEnabled) {
			sounds[8].play(1, 5);
		}
		lastFrameTime = System.currentTimeMillis();
		transitionPending = false;
	}

	final static void setCheckpoint(int x, int y, boolean facingLeft) {
		checkpointX = x << 8;
		checkpointY = y << 8;
		checkpointFacingLeft = facingLeft;
		int liftCount = 0;
		int pusherCount = 0;
		int i = 0;
		do {
			if (i >= MAX_ENTITIES) {
				break;
			}
			Actor object = entities[i];
			if (object != null) {
				if (object.type == 10) {
					liftHeights[liftCount * 2 + 0] = object.targetId;
					liftHeights[liftCount * 2 + 1] = (short) (object.posY >> 8);
					liftCount++;
				} else if (object.type == 2053) {
					pusherFrames[pusherCount * 2 + 0] = object.targetId;
					pusherFrames[pusherCount * 2 + 1] = object.frameIndex;
					pusherCount++;
				}
			}
			i++;
		} while (true);
	}

	final static void onEvent(int eventId) {
		if (eventId < 400) {
			int n = 0;
			do {
				if (n >= MAX_ENTITIES) {
					break;
				}
				if (entities[n] != null && entities[n].targetId == eventId) {
					entities[n].activate();
				}
				n++;
			} while (true);
		} else if (eventId == 400) {
			Actor.alertGuards();
		} else if (eventId == 500) {
			if (soundEnabled) {
				sounds[9].play(1, 5);
			}
			setSoftKeys(spaceCommand, spaceCommand);
			screenState = SCREEN_MISSION_COMPLETE;
			stateStep = STATE_INIT;
		}
	}

	final static Actor spawnSprite(int type, int spriteIndex, Actor parent, int offsetX, int offsetY, int state, boolean flipH, int[] customData) {
		int n = 0;
		do {
			if (n >= 15) {
				break;
			}
			if (!spritePool[n].visible) {
				spritePool[n].init(type, spriteIndex, parent, offsetX, offsetY, state, flipH, customData);
				return spritePool[n];
			}
			n++;
		} while (true);
		return null;
	}

	final static void spawnShot(Actor shooter, int offsetX, int offsetY, boolean flipH, boolean hitsPlayer, int colour) {
		int n = 0;
		do {
			if (n >= 10) {
				break;
			}
			if (!shotPool[n].active) {
				shotPool[n].reset(shooter, offsetX, offsetY, flipH, hitsPlayer, colour);
				return;
			}
			n++;
		} while (true);
	}

	private static void updateVisibility() {
		int viewX = -cameraEntity.posX >> 8;
		int viewY = -cameraEntity.posY >> 8;
		if (lastTargetX == 0 && lastTargetY == 0) {
			lastTargetX = viewX;
			lastTargetY = viewY;
			cameraMoved = true;
		} else if (viewX > lastTargetX && viewX - lastTargetX > viewHalfWidth || viewX < lastTargetX && lastTargetX - viewX > viewHalfWidth || viewY > lastTargetY && viewY - lastTargetY > viewHalfHeight || viewY < lastTargetY && lastTargetY - viewY > viewHalfHeight) {
			lastTargetX = viewX;
			lastTargetY = viewY;
			cameraMoved = true;
		}
		// The visible lists are rebuilt only after the camera moved far enough.
		if (cameraMoved) {
			visibleCount = 0;
			interactiveCount = 0;
			for (int i = 0; i < MAX_ENTITIES; i++) {
				if (entities[i] == null) {
					continue;
				}
				Actor obj = entities[i];
				if (obj.chased) {
					visibleEntities[visibleCount++] = obj;
					interactiveEntities[interactiveCount++] = obj;
				} else {
					int offsetX = 0;
					int offsetY = 0;
					Actor parentObj = entities[i].parent;
					while (parentObj != null) {
						offsetX += parentObj.posX >> 8;
						offsetY += parentObj.posY >> 8;
						parentObj = parentObj.parent;
					}
					int[] box = entities[i].getBounds();
					box[0] = offsetX + (box[0] >> 8) - 96;
					box[1] = offsetY + (box[1] >> 8) - 80;
					box[2] = offsetX + (box[2] >> 8);
					box[3] = offsetY + (box[3] >> 8);
					if (obj.type == 7) {
						int offset = obj.counters[0] - obj.posX >> 8;
						if (offset < 0) {
							box[0] += offset;
						} else {
							box[2] += offset;
						}
						offset = obj.counters[1] - obj.posY >> 8;
						if (offset < 0) {
							box[1] += offset;
						} else {
							box[3] += offset;
						}
					} else if (obj.type == 8) {
						box[0] -= 36;
						box[2] += 36;
						box[3] += 48;
					}
					if (box[0] <= viewHalfWidth && box[2] >= -viewHalfWidth && box[1] <= viewHalfHeight && box[3] >= -viewHalfHeight) {
						obj.collisionFlags = 0;
						if (box[0] <= 4 && box[2] >= 0 && box[1] <= 0 && box[3] >= 0) {
							obj.collisionFlags = 7;
						}
						if ((obj.type & 0x1000) != 0 && box[0] <= 48 && box[2] >= -48 && box[1] <= 16 && box[3] >= -16) {
							obj.collisionFlags |= 1;
						}
						if ((obj.type & 0x400) != 0 && box[0] <= 8 && box[2] >= -8 && box[1] <= 0 && box[3] >= 0) {
							obj.collisionFlags |= 2;
						}
						visibleEntities[visibleCount++] = obj;
						if ((obj.type & 0x400) != 0) {
							interactiveEntities[interactiveCount++] = obj;
						}
					}
				}
			}
			cameraMoved = false;
			lastFrameTime = System.currentTimeMillis();
		} else {
			for (int i = 0; i < visibleCount; i++) {
				if (visibleEntities[i] != null) {
					visibleEntities[i].updateScreenBounds();
				}
			}
		}
		for (int i = 0; i < 15; i++) {
			if (spritePool[i].visible) {
				spritePool[i].updateScreenBounds();
			}
		}
		for (int i = 0; i < visibleCount; i++) {
			if (visibleEntities[i] == null) {
				continue;
			}
			if ((visibleEntities[i].flags & 0x20000000) != 0 || visibleEntities[i].hasFlag(1)) {
				visibleEntities[i].tickAi();
			}
		}
		for (int i = 0; i < 10; i++) {
			if (shotPool[i].active) {
				shotPool[i].tickAi();
			}
		}
		for (int i = 0; i < 15; i++) {
			if (spritePool[i].hasFlag(1) && spritePool[i].visible) {
				spritePool[i].tickAi();
			}
		}
	}

	// Draws one map cell into the off-screen buffer.
	private static void drawTile(Graphics g, int tileIndex, int x, int y) {
		offscreenGraphics.setClip(x, y, TILE_SIZE, TILE_SIZE);
		offscreenGraphics.drawImage(tileSheet, x - mapTiles[tileIndex] % tilesPerRow * TILE_SIZE, y - mapTiles[tileIndex] / tilesPerRow * TILE_SIZE, 0);
	}

	private static void redrawMap(Graphics g) {
		g.setClip(0, 0, 128, 140);
		g.setColor(-16777216);
		g.fillRect(0, 0, 120, 25);
		g.fillRect(0, 127, 120, 25);
		g.setClip(4, 26, 120, 100);
		healthFlashTimer = 1;
		lastShownHealth = -1;
		alarmActive = false;
		int x = -(cameraEntity.posX * 5 / 4) >> 8;
		int y = -(cameraEntity.posY * 5 / 4) >> 8;
		tileOffsetX = x % TILE_SIZE;
		tileOffsetY = y % TILE_SIZE;
		tileStartX = x / TILE_SIZE;
		tileStartY = y / TILE_SIZE;
		int i = tileStartY;
		int row = 0;
		while (i < mapHeight) {
			if (row >= 120) break;
			int j = i * mapWidth;
			int col = tileStartX;
			int k = 0;
			while (col < mapWidth) {
				if (k >= 140) break;
				drawTile(g, col + j, k, row);
				col++;
				k += TILE_SIZE;
			}
			i++;
			row += TILE_SIZE;
		}
		cameraEntity.posX -= (((4 - tileOffsetX) << 8) * 4 / 5) & ~0xff;
		cameraEntity.posY -= (((26 - tileOffsetY) << 8) * 4 / 5) & ~0xff;
		offscreenGraphics.setClip(0, 0, 140, 120);
		for (i = 0; i < 32; i++) {
			if (overlayEntities[i] != null) {
				overlayEntities[i].render(offscreenGraphics);
			}
		}
		cameraEntity.posX += (((4 - tileOffsetX) << 8) * 4 / 5) & ~0xff;
		cameraEntity.posY += (((26 - tileOffsetY) << 8) * 4 / 5) & ~0xff;
		g.setClip(4, 26, 120, 100);
		g.drawImage(offscreenImage, 4 - tileOffsetX, 26 - tileOffsetY, 20);
		lastViewX = x;
		lastViewY = y;
		viewportValid = true;
	}

	private static void scrollMap(Graphics g) {
		int x = -(cameraEntity.posX * 5 / 4) >> 8;
		int y = -(cameraEntity.posY * 5 / 4) >> 8;
		int deltaX = x - lastViewX;
		int deltaY = y - lastViewY;
		if (lastCameraMode != stickyCameraActive) {
			lastCameraMode = stickyCameraActive;
			viewportValid = false;
		}
		if (!viewportValid || deltaX >= TILE_SIZE || deltaX <= -TILE_SIZE || deltaY >= TILE_SIZE || deltaY <= -TILE_SIZE) {
			redrawMap(g);
			return;
		}
		int scrollX = 0;
		int scrolledCol = 0;
		int scrolledRow = 0;
		if (deltaX != 0) {
			if (deltaX < 0) {
				if (tileOffsetX + deltaX < 0) {
					if (tileStartX >= 1) {
						tileStartX--;
						tileOffsetX += TILE_SIZE + deltaX;
						scrolledCol = 1;
						scrollX = TILE_SIZE;
					}
				} else {
					tileOffsetX += deltaX;
				}
			} else if (tileOffsetX + deltaX >= TILE_SIZE) {
				if (tileStartX < mapWidth - 1) {
					tileStartX++;
					tileOffsetX += deltaX - TILE_SIZE;
					scrolledCol = 1;
					scrollX = -TILE_SIZE;
				}
			} else {
				tileOffsetX += deltaX;
			}
		}
		if (deltaY != 0) {
			if (deltaY < 0) {
				if (tileOffsetY + deltaY < 0) {
					if (tileStartY >= 1) {
						tileStartY--;
						tileOffsetY += TILE_SIZE + deltaY;
						scrolledRow = 1;
					}
				} else {
					tileOffsetY += deltaY;
				}
			} else if (tileOffsetY + deltaY >= TILE_SIZE) {
				if (tileStartY < mapHeight - 1) {
					tileStartY++;
					tileOffsetY += deltaY - TILE_SIZE;
					scrolledRow = 1;
				}
			} else {
				tileOffsetY += deltaY;
			}
		}
		// Shift the buffer contents by one tile; the freed row or column is drawn below.
		if (scrolledCol != 0 || scrolledRow != 0) {
			if (scrolledRow != 0) {
				if (deltaY <= 0) {
					for (int top = 0; top < 100; top += TILE_SIZE) {
						offscreenGraphics.setClip(0, 100 - top, 140, TILE_SIZE);
						offscreenGraphics.drawImage(offscreenImage, scrollX, TILE_SIZE, 20);
					}
				} else {
					offscreenGraphics.setClip(0, 0, 140, 100);
					offscreenGraphics.drawImage(offscreenImage, scrollX, -TILE_SIZE, 20);
				}
			} else if (deltaX <= 0) {
				for (int left = 0; left < 120; left += TILE_SIZE) {
					offscreenGraphics.setClip(120 - left, 0, TILE_SIZE, 120);
					offscreenGraphics.drawImage(offscreenImage, TILE_SIZE, 0, 20);
				}
			} else {
				offscreenGraphics.setClip(0, 0, 120, 120);
				offscreenGraphics.drawImage(offscreenImage, -TILE_SIZE, 0, 20);
			}
		}
		cameraEntity.posX -= (((4 - tileOffsetX) << 8) * 4 / 5) & ~0xff;
		cameraEntity.posY -= (((26 - tileOffsetY) << 8) * 4 / 5) & ~0xff;
		if (scrolledCol != 0) {
			if (deltaX < 0) {
				for (int col = 0; col < 1; col++) {
					int row = tileStartY;
					for (int py = 0; py < 120 && row < mapHeight; row++, py += TILE_SIZE) {
						drawTile(g, tileStartX + col + row * mapWidth, col * TILE_SIZE, py);
					}
				}
				offscreenGraphics.setClip(0, 0, TILE_SIZE, 120);
				for (int n = 0; n < 32; n++) {
					if (overlayEntities[n] != null) {
						overlayEntities[n].render(offscreenGraphics);
					}
				}
			} else if (tileStartX + 6 <= mapWidth - 1) {
				for (int col = 0; col < 1; col++) {
					int row = tileStartY;
					for (int py = 0; py < 120 && row < mapHeight; row++, py += TILE_SIZE) {
						drawTile(g, tileStartX + col + 6 + row * mapWidth, 120 + col * TILE_SIZE, py);
					}
				}
				offscreenGraphics.setClip(110, 0, 30, 120);
				for (int n = 0; n < 32; n++) {
					if (overlayEntities[n] != null) {
						overlayEntities[n].render(offscreenGraphics);
					}
				}
			}
		}
		if (scrolledRow != 0) {
			if (deltaY < 0) {
				for (int r = 0; r < 1; r++) {
					int col = tileStartX;
					for (int px = 0; px < 140 && col < mapWidth; col++, px += TILE_SIZE) {
						drawTile(g, col + (tileStartY + r) * mapWidth, px, r * TILE_SIZE);
					}
				}
				offscreenGraphics.setClip(0, 0, 140, 30);
				for (int n = 0; n < 32; n++) {
					if (overlayEntities[n] != null) {
						overlayEntities[n].render(offscreenGraphics);
					}
				}
			} else if (tileStartY + 5 <= mapHeight - 1) {
				for (int r = 0; r < 1; r++) {
					int col = tileStartX;
					for (int px = 0; px < 140 && col < mapWidth; col++, px += TILE_SIZE) {
						drawTile(g, col + (tileStartY + r + 5) * mapWidth, px, 100 + r * TILE_SIZE);
					}
				}
				offscreenGraphics.setClip(0, 100, 140, TILE_SIZE);
				for (int n = 0; n < 32; n++) {
					if (overlayEntities[n] != null) {
						overlayEntities[n].render(offscreenGraphics);
					}
				}
			}
		}
		cameraEntity.posX += (((4 - tileOffsetX) << 8) * 4 / 5) & ~0xff;
		cameraEntity.posY += (((26 - tileOffsetY) << 8) * 4 / 5) & ~0xff;
		g.setClip(4, 26, 120, 100);
		g.drawImage(offscreenImage, 4 - tileOffsetX, 26 - tileOffsetY, 20);
		lastViewX = x;
		lastViewY = y;
	}

	final static void updateStickyCamera() {
		if (player.state != 16 && (heldKeys & 0x40000) != 0 && frameCounter - lastStickyToggle > 6) {
			stickyCameraActive = !stickyCameraActive;

			hudDirty = !hudDirty;

			if (stickyCameraActive) {
				stickyFrames = 0;
				stickyTargetX = cameraEntity.posX;
				stickyTargetY = cameraEntity.posY;
				stickyCameraStarted = true;
			}
			lastStickyToggle = frameCounter;
		}

		if (!stickyCameraActive) {
			return;
		}
		if ((pressedKeys & 0x1008) != 0) {
			stickyTargetX += 1024;
		}
		if ((pressedKeys & 0x4010) != 0) {
			stickyTargetX -= 1024;
		}
		if ((pressedKeys & 0x402) != 0) {
			stickyTargetY += 1024;
		}
		if ((pressedKeys & 0x10004) != 0) {
			stickyTargetY -= 1024;
		}
		int[] box = player.getBounds();
		int minY = 4096 - box[3];
		int maxY = 20480 - box[1];
		int minX;
		int maxX;
		if ((player.flags & 0x1000000) == 0) {
			minX = 0 - box[2];
			maxX = 20480 - box[0];
		} else {
			minX = 4096 - box[2];
			maxX = 24576 - box[0];
		}
		if (stickyTargetX < minX) {
			stickyTargetX = minX;
		}
		if (stickyTargetX > maxX) {
			stickyTargetX = maxX;
		}
		if (stickyTargetY < minY) {
			stickyTargetY = minY;
		}
		if (stickyTargetY > maxY) {
			stickyTargetY = maxY;
		}
		heldKeys = 0;
		pressedKeys = 0;
	}

	private static void renderWorld(Graphics g) {
		int maxCameraScreenX = -(mapWidth * 16 - 96 << 8);
		int maxCameraScreenY = -(mapHeight * 16 - 80 << 8);
		if (stickyCameraActive) {
			if (stickyTargetX > 0) {
				stickyTargetX = 0;
			}
			if (stickyTargetX < maxCameraScreenX) {
				stickyTargetX = maxCameraScreenX;
			}
			if (stickyTargetY > 0) {
				stickyTargetY = 0;
			}
			if (stickyTargetY < maxCameraScreenY) {
				stickyTargetY = maxCameraScreenY;
			}
			cameraEntity.posX = (3 * cameraEntity.posX + 2 * stickyTargetX) / 5;
			cameraEntity.posY = (3 * cameraEntity.posY + 2 * stickyTargetY) / 5;
		} else {
			if (cameraTargetX > 0) {
				cameraTargetX = 0;
			}
			if (cameraTargetX < maxCameraScreenX) {
				cameraTargetX = maxCameraScreenX;
			}
			if (cameraTargetY > 0) {
				cameraTargetY = 0;
			}
			if (cameraTargetY < maxCameraScreenY) {
				cameraTargetY = maxCameraScreenY;
			}
			cameraEntity.posX = (2 * cameraEntity.posX + cameraTargetX) / 3;
			cameraEntity.posY = (2 * cameraEntity.posY + cameraTargetY) / 3;
		}
		cameraEntity.posX &= ~0xff;
		cameraEntity.posY &= ~0xff;
		if (cameraEntity.posX > 0) {
			cameraEntity.posX = 0;
		}
		if (cameraEntity.posX < maxCameraScreenX) {
			cameraEntity.posX = maxCameraScreenX;
		}
		if (cameraEntity.posY > 0) {
			cameraEntity.posY = 0;
		}
		if (cameraEntity.posY < maxCameraScreenY) {
			cameraEntity.posY = maxCameraScreenY;
		}
		scrollMap(g);
		for (int i = 0; i < visibleCount; i++) {
			if (visibleEntities[i] != null && ((visibleEntities[i].flags & 0x20000000) != 0 || visibleEntities[i].hasFlag(0))) {
				visibleEntities[i].render(g);
			}
		}
		for (int i = 0; i < 10; i++) {
			if (shotPool[i].hasFlag(0) && shotPool[i].active) {
				shotPool[i].render(g);
			}
		}
		for (int i = 0; i < 15; i++) {
			if (spritePool[i].hasFlag(0) && spritePool[i].visible) {
				spritePool[i].render(g);
			}
		}
		for (int i = 0; i < topCount; i++) {
			if ((visibleTopEntities[i].flags & 0x20000000) != 0 || visibleTopEntities[i].hasFlag(0)) {
				visibleTopEntities[i].drawCone(g);
			}
		}
		if (stickyCameraActive) {
			if (stickyCameraStarted) {
				g.setClip(0, 0, 120, 26);
				g.setColor(-16777216);
				g.fillRect(0, 0, 128, 25);
				g.setColor(-256);
				g.setFont(smallFont);
				g.drawString("STICKY CAMERA", 64, 1, 17);
				g.setClip(4, 26, 120, 100);
				healthFlashTimer = 1;
				lastShownHealth = -1;
				stickyCameraStarted = false;
			}
			drawNoise(g);
			g.setClip(4, 26, 19, 19);
			g.drawImage(stickyTopImage, 4, 26, 0);
			for (int i = 0; i < 18; i++) {
				g.setClip(4, 26, 120, 100);
				g.clipRect(106 + i, 26, 1, 19);
				g.drawImage(stickyTopImage, 106 + 2 * i - 17, 26, 20);
			}
			g.setClip(4, 111, 19, 19);
			g.drawImage(stickyBottomImage, 4, 111, 0);
			for (int i = 0; i < 18; i++) {
				g.setClip(4, 26, 121, 100);
				g.clipRect(106 + i, 109, 1, 19);
				g.drawImage(stickyBottomImage, 106 + 2 * i - 17, 109, 20);
			}
		}
	}

	public final static void drawNoise(Graphics g) {
		int i;
		if (noiseOnTicks == 0) {
			if (noiseOffTicks == 0) {
				noiseOffTicks = randomInt(8);
			} else {
				noiseOffTicks--;
				if (noiseOffTicks == 0) {
					noiseOnTicks = randomInt(30);
				}
			}
			i = randomInt(255);
		} else {
			i = 0;
			noiseOnTicks--;
		}
		g.setColor(i, i, i);
		for (int j = 26; j < 126; j += 3) {
			g.drawLine(4, j, 127, j);
		}
	}

	protected final void keyPressed(int key) {
		if (inputLockTimer > 0) {
			return;
		}
		currentKeys = keyMask(key);
		if (!waitingForMission) {
			return;
		}
		missionNumber = key - 49;
		setSoftKeys(spaceCommand, spaceCommand);
		screenState = SCREEN_MISSION_COMPLETE;
		stateStep = STATE_INIT;
		waitingForMission = false;
	}

	protected final void keyRepeated(int key) {
		if (inputLockTimer > 0) {
			return;
		}
		currentKeys = keyMask(key);
	}

	protected final void keyReleased(int key) {
		if ((heldKeys & keyMask(key)) != 0) {
			currentKeys &= ~keyMask(key);
		} else {
			releasedPending |= keyMask(key);
		}
	}

	// Maps a key code to the game's key bit mask.
	private static int keyMask(int keyCode) {
		switch (keyCode) {
			case -5:
				return 8192;
			case -4:
				return 16384;
			case -3:
				return 4096;
			case -2:
				return 65536;
			case -1:
				return 1024;
			case 1:
				return 2;
			case 2:
				return 8;
			case 5:
				return 16;
			case 6:
				return 4;
			case 8:
				return 1;
			case 21:
				return 32;
			case 22:
				return 64;
			case 35:
				return 1048576;
			case 42:
				return 524288;
			case 48:
				return 262144;
			case 49:
				return 512;
			case 50:
				return 1024;
			case 51:
				return 2048;
			case 52:
				return 4096;
			case 53:
				return 8192;
			case 54:
				return 16384;
			case 55:
				return 32768;
			case 56:
				return 65536;
			case 57:
				return 131072;
			default:
				return 0;
		}
	}

	public final void resume() {
		if (hidden) {
			hidden = false;
			if (!isShown()) Display.getDisplay(cMIDlet.instance).setCurrent(this);
		}
		repaint();
	}

	public final void pause() {
		if (screenState == SCREEN_GAMEPLAY) {
			menuIndex = PAUSE_RESUME;
			stateStep = STATE_INIT;
			screenState = SCREEN_PAUSE_MENU;
		} else stateStep = STATE_INIT;

		hidden = true;
	}

	protected final void hideNotify() {
		hidden = true;
		if (screenState == SCREEN_GAMEPLAY) {
			menuIndex = PAUSE_RESUME;
			stateStep = STATE_INIT;
			screenState = SCREEN_PAUSE_MENU;
		} else {
			stateStep = STATE_INIT;
		}
	}

	protected final void showNotify() {
		hidden = false;
		heldKeys = 0;
		currentKeys = 0;
		releasedPending = 0;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	private final static void waitMillis(long millis) {
		while (System.currentTimeMillis() - lastFrameTime < millis) {
			Thread.yield();
		}
	}

	public final static void logDebug(String msg) {
		System.out.println("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ " + msg);
	}

	// Soft key commands are fed into the key handling as codes 21 and 22.
	public final void commandAction(Command c, Displayable d) {
		if (c == leftCommand) {
			keyPressed(21);
			keyReleased(21);
			leftPressed = true;
		}
		if (c == rightCommand) {
			keyPressed(22);
			keyReleased(22);
			rightPressed = true;
		}
	}

	public final void run() {
		screenState = SCREEN_BOOT;
		frameCounter = 0;

		while (screenState != SCREEN_EXIT) {
			Thread.yield();

			if (inputLockTimer > 0) {
				inputLockTimer--;
			}

			long currentTime = System.currentTimeMillis();
			if (timingActive) {
				long delta = currentTime - lastFrameTime;

				if (!hidden) {
					if (delta > 2000L) {
						if (!transitionPending) {
							pause();
						}
					}
				} else {
					if (delta < 2000L) {
						resume();
					} else {
						delta = 0L;
					}
				}

				stats[5] += Math.abs(delta);

				if (!hidden) {
					timingActive = false;
				}
			}

			lastFrameTime = currentTime;
			if (!hidden) {
				if (screenState == SCREEN_LOADING && stateStep == 2) {
					loadGame();
				} else {
					repaint();
					serviceRepaints();
				}
			}

			if (screenState != SCREEN_BOOT) {
				waitMillis(83L);
			}

			frameCounter++;
		}
		syncRecordStore(true);
		cMIDlet.instance.destroyApp(true);
	}

	protected final void paint(Graphics g) {
		pressedKeys = ~heldKeys & currentKeys;
		releasedKeys = heldKeys & ~currentKeys;
		heldKeys = currentKeys;

		if (hidden) {
			return;
		}
		drawScreen(g);

		if (releasedPending != 0) {
			currentKeys = 0;
		}
		releasedPending = 0;
	}

	private static void drawWrappedText(Graphics g, String text, int x, int y, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0) {
			int lines = 0;
			int pos = 0;
			while (true) {
				pos = text.indexOf('\n', pos) + 1;
				lines++;
				if (pos <= 0) {
					break;
				}
			}
			y = y - lines * smallFont.getHeight() / 2 + smallFont.getHeight() / 4;
		}

		font.setPalette(textColor);

		String part = "";
		int offset = 0;
		for (int i = 0; i < text.length(); i++) {
			switch (text.charAt(i)) {
				case '\n':
					part = text.substring(offset, i);
					offset = i + 1;
					font.drawText(g, part, x, y, anchor);
					y += smallFont.getHeight();
					break;
				// Control characters 0 to 2 switch the font palette.
				case 0x0001:
				case 0x0002:
				case 0x0000:
					part = text.substring(offset, i);
					offset = i + 1;
					font.drawText(g, part, x, y, anchor);
					font.setPalette(text.charAt(i));
					break;
				default:
					break;
			}
		}

		part = text.substring(offset, text.length());
		font.drawText(g, part, x, y, anchor);
	}

	private static void drawStyledText(Graphics g, String text, int x, int y, int anchor, boolean center) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

		String fragment = "", displayText = "";
		if (center) {
			int lines = 0;
			int pos = 0;
			while (true) {
				pos = text.indexOf('\n', pos) + 1;
				lines++;

				if (pos <= 0) {
					break;
				}
			}

			y = y - lines * 6 + 1;
		}

		int pos;
		while (true) {
			if (text.length() <= 0) {
				break;
			}

			if (text.charAt(0) == '\n') {
				y += 12;
				text = text.substring(1);
				continue;
			}

			pos = text.indexOf("\n");
			if (pos > 0) {
				displayText = text.substring(0, pos);
			} else {
				displayText = text.substring(0);
			}

			text = text.substring(displayText.length(), text.length());

			// A leading control character selects the line colour.
			fragment = displayText.substring(1);
			switch (displayText.charAt(0)) {
				case 1:
					g.setColor(-1);
					g.drawString(fragment, x, y, anchor);
					break;
				case 2:
					g.setColor(-35072);
					g.drawString(fragment, x, y, anchor);
					break;
				case 4:
					g.setColor(-16777216);
					g.drawString(fragment, x, y, anchor);
					break;
				case 5:
					g.setColor(-65536);
					g.drawString(fragment, x, y, anchor);
					break;
				default:
					g.setColor(-8913152);
					g.drawString(displayText, x, y, anchor);
					break;
			}
		}
	}

	private static final void recordError(Exception e, String context) {
		if (!errorReported) {
			errorReported = true;
			lastException = e;
			errorMessage = context;
		}
	}

	public final static int randomInt(int limit) {
		if (limit <= 0) {
			return 0;
		}
		return Math.abs(random.nextInt()) % limit;
	}
}
