/*
 * Runs a game whose content comes from bytecode scripts, on a full-screen canvas. Each paint is
 * one frame: it reads input, advances timers and scripts, draws the current list of widgets, and
 * then queues itself through callSerially so the loop repeats. runScript decodes one opcode at a
 * time into the shared scriptArgs, scriptInts and scriptStrings buffers. Those opcodes build the
 * tables of strings, images, tiles, resources, routes, widgets, menus and sounds that the input
 * handlers, updateGame and renderFrame read. Each script context is a 45-int register array held
 * in entities, globalEntity, runtimeEntries or the unit handles, and broadcastEvent delivers
 * events to them. Almost all state is static, so instance must be set before startGame, which
 * enables updates for the first paint.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so that paint can hand this object to callSerially; run only requests a
 * repaint, which closes the frame loop.
 */
public class GameScreen extends FullCanvas implements Runnable {
	
	/**
	 * Durations in milliseconds of the last updateGame call and of the last raycaster render,
	 * measured in paint and renderFrame.
	 */
	public static long updateMillis, paintMillis;
	public static long frameTime;

	/**
	 * The constructor does not assign this. startGame, keyPressed, paint and every resource loader
	 * dereference it, so it must be set before any of them runs.
	 */
	public static GameScreen instance;
	public static GameMIDlet midlet;				// main MIDlet
	
	/**
	 * resetGame moves it from 10 to 1. While it is 10, updateGame does no game work and
	 * renderFrame only clears the screen to black.
	 */
	public static int gameState; 					// 10 while the engine is starting
	public static boolean pendingStart;			// true, if new instance created
	/**
	 * Set by the star key, the right soft key, requestPause or a long gap between paints, and
	 * cleared by opcode 159. While it is set, paint runs only the pause context and broadcastEvent
	 * reaches only globalEntity.
	 */
	public static boolean quitting;				// true, if the pause/exit script should run
	public static boolean suspended;				// true, if game is paused/suspended
	public static boolean pauseOnHide;				// true, pause when not visible
	/**
	 * Subtracted from the wall clock in updateGame, runScript and spendResource, so game time
	 * stands still while suspended. paint adds the length of each pause when play resumes.
	 */
	public static long pauseTotalMs;				// total time spent in pause
	public static long pauseStartMs;
	public static Displayable displayable;
	
	public static boolean running;					// internal engine flag
	
	public static boolean started = false;				// main loop allowed
	public static boolean paintEnabled;
	/**
	 * Kept in game time (wall clock minus pauseTotalMs), so a resumed frame does not count the
	 * paused interval as elapsed.
	 */
	public static long lastUpdateMs;			// Time when current update iteration started
	public static long lastPaintMs;			// Time when last paint() called
	/**
	 * When set, renderFrame redraws every widget instead of only those that are dirty (column 14)
	 * or marked to redraw each frame (column 4). It is cleared at the end of each renderFrame.
	 */
	public static boolean needsRepaint;				// forces all widgets to be redrawn
	public static boolean gcRequested;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Without platform double buffering, frames are drawn into bufferImage and copied to the
	 * screen at the end of renderFrame. With it, renderFrame points bufferGraphics and
	 * directGraphics at the paint Graphics on every frame.
	 */
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static DirectGraphics directGraphics;
	public static boolean doubleBuffered;
	public static String mainScript;
	/**
	 * Parallel arrays indexed by script slot: id (-1 for an unused slot), body size, loaded
	 * bytecode (null when not loaded) and the stage tag used by unloadScripts. scriptCount is the
	 * table size taken from the first pack, and scriptsLoaded counts the slots that have been
	 * given an id.
	 */
	public static short[] scriptIds;
	public static short[] scriptSizes;
	public static int scriptCount;
	public static int scriptsLoaded;
	public static byte[][] scriptChunks;
	public static byte[] scriptLoadTag;
	/**
	 * Bytecode of the script being executed. A nested runScript replaces it, so callers reload it
	 * from their own chunk register afterwards.
	 */
	public static byte[] currentChunk;
	/**
	 * Operand type nibbles of the current instruction, ending with the terminator 6.
	 */
	public static byte[] nibbleBuffer;
	
	// script operands
	public static int[] scriptInts;
	/**
	 * Operands of the current instruction, in decoding order. 16-bit values and string ids go to
	 * scriptArgs (at most 32), 32-bit values to scriptInts and inline strings to scriptStrings (at
	 * most 5 each). All contexts share these buffers, and each decoded instruction overwrites
	 * them.
	 */
	public static short[] scriptArgs;
	public static String[] scriptStrings;
	/**
	 * initScript copies these over the first 13 registers. Program counter -1 and state 2
	 * (stopped) remain unless the requested script id is found.
	 */
	public static final int[] defaultRegisters = {-1, 2, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0};
	/**
	 * Script string table. Everywhere in this code an id below 10000 indexes strings directly, and
	 * an id of 10000 or more indexes dynamicStrings at id minus 10000; for example, 10003 reads
	 * dynamicStrings[3].
	 */
	public static String[] strings;
	/**
	 * Key of the string held in each dynamic slot, -1 when the slot is free. Opcode 27 fills the
	 * slots from locale resource files and opcode 28 clears them.
	 */
	public static short[] dynamicStringKeys = null;
	public static String[] dynamicStrings = null;
	
	public static int localeIndex = -1;
	public static int defaultLocaleIndex = -1;
	public static int localeCount;
	/**
	 * Rows of {code, display name}. The code forms the resource file suffix in opcode 27 and is
	 * matched against the platform locale in selectLocale.
	 */
	public static String[][] localeStrings;
	
	/**
	 * Origin of script game time. Because it is static and set only while zero, it keeps the value
	 * from the first instance for the life of the class.
	 */
	public static long baseTimeMs = 0L;
	
	/**
	 * Selects how input is handled: 0 is the raycaster view with movement, 1 routes keys to
	 * handleTextInput, 2 to handleMenuInput, and 3 ignores them. updateGame does movement, routes
	 * and map events, and renderFrame draws the 3D view and the minimap, only in mode 0.
	 */
	public static int sceneMode;
	/**
	 * Scene mode in force when the pause script started; opcode 159 restores it.
	 */
	public static int savedSceneMode;
	public static boolean inMenu;
	
	public static boolean loaded;

	/**
	 * Set by the key callbacks and consumed by the input handler for the current scene mode, which
	 * clears both before returning, except in scene mode 3.
	 */
	public static boolean keyPending;
	public static boolean released;	
	public static int lastKeyCode;
	public static int lastGameAction;
	/**
	 * keyPressed clears all of these except firePressed before setting the one for the new key.
	 * handleInput clears each flag as it acts on it.
	 */
	public static boolean leftPressed = false, rightPressed = false, upPressed = false, downPressed = false, firePressed = false, key7Pressed = false, key9Pressed = false;	
	public static Random random;
	/**
	 * A ten-entry key/value map of script properties, read by opcode 114 and written by opcode
	 * 115. A key of 0 marks a free entry.
	 */
	public static short[] propKeys;
	public static short[] propValues;
	public static int difficulty;
	
	public static int currentStage;
	/**
	 * Heading at which the current key turn should stop: the next multiple of stepAngle in the
	 * direction of the turn, computed in handleInput.
	 */
	public static int turnTargetAngle;
	public static int lastHeading;
	
	/**
	 * Turn step sizes in heading units (Battlefield.angleSteps per full circle), set by opcode 48.
	 * stepAngle restarts at baseStepAngle on each turn key and grows toward maxStepAngle while the
	 * turn lasts. turnAngleFixed is the same value with 14 fractional bits, and turnRateFixed is
	 * its growth per millisecond.
	 */
	public static int stepAngle;
	public static int turnAngleFixed;
	public static int baseStepAngle;
	public static int maxStepAngle;
	public static int turnRateFixed;
	/**
	 * Set when key 0 starts a turn-around, so further presses of 0 are ignored. Any movement key
	 * clears it, and so does updateGame once Battlefield.turning ends.
	 */
	public static boolean moveLocked;
	public static boolean vibrateEnabled;
	
	/**
	 * colorTable holds the int colours read by opcode 49. colorRgb16 holds the same colours
	 * reduced to four bits per channel, packed as 0xRGB, and Battlefield uses that array as its
	 * colour masks.
	 */
	public static short[] colorRgb16;
	public static int[] colorTable;
	
	/**
	 * Chunk that held the last map, and the offset of its characters (one byte per cell,
	 * row-major). Opcodes 68, 120 and 131 scan it to find cells by character, even after another
	 * chunk has become current.
	 */
	public static byte[] mapChars;
	public static int mapCharOffset;
	/**
	 * Player start settings stored by opcode 51 and applied by opcode 71. Angles and turn speeds
	 * are converted from degrees to heading units; for example, 90 degrees with 1024 angle steps
	 * becomes 256.
	 */
	public static int startCol;
	public static int startRow;
	public static int startScale;
	public static int startAngle;
	public static int startTurnSpeed;
	public static int arcAngle;
	public static int arcAngleFixed;
	public static int minTurnSpeed;
	public static int maxTurnSpeed;
	public static int turnAccel;
	public static int speedScale;
	public static int playerMarkerColor;
	
	/**
	 * images is indexed by script image ids. Each tileData row describes a sub-rectangle of an
	 * image as {id, image index, source x, source y, width, height, stage}. Opcode 41 appends rows
	 * and opcode 69 removes them from the end.
	 */
	public static Image[] images;
	public static int tileDataCount;
	public static short[][] tileData;
	
	/**
	 * Decoded sprite slots. tileInfo rows are {id (-1 when free), format, width, height, stage};
	 * tileTexels holds the pixels, tileRowStarts the start of each pixel row and tilePalettes the
	 * colour tables. spriteSlots is one past the highest slot used.
	 */
	public static int spriteSlots;
	public static short[][] tileInfo;
	public static byte[][] tileTexels;
	public static short[][] tileRowStarts;
	public static short[][][] tilePalettes;
	
	/**
	 * Indexed by wall code: charMap gives the map character for each code, and paletteColors gives
	 * the minimap colour drawn for cells of that code.
	 */
	public static char[] charMap;
	public static int[] paletteColors;
	
	/**
	 * Rows are {id, value, maximum, four tileData indices, event sent by key 3, display mode,
	 * widget index or -1}. Display mode 2 lets key 3 send the row's event, and renderFrame chooses
	 * the icon from the mode.
	 */
	public static int resourceCount;
	public static int[][] resourceTable;
	public static int currentResource = -1;
	/**
	 * Row of the resource with id 124. spendResource looks it up on first use; it stays -1 until
	 * then.
	 */
	public static int spentResourceIndex;
	
	/**
	 * routeIds and routeScripts are parallel arrays. The # key cycles currentRoute through them
	 * and starts the matching script. currentRoute is -1 after opcode 109 finds no matching id.
	 */
	public static int routeCount;
	public static int currentRoute;
	public static int[] routeIds;
	public static int[] routeScripts;
	
	/**
	 * For each overlay sprite, the tileData row it draws and its {layer, x, y} relative to the 3D
	 * view origin. renderFrame draws the sprites whose layer equals activeLayer.
	 */
	public static short[][] layerSprites;
	public static short[][] layerPos;
	/**
	 * Set by opcode 110. viewRadius and viewRange are passed to Battlefield, damage is what opcode
	 * 113 subtracts from the nearest sprite, and triggerResource is the resource id that each shot
	 * uses up (0 for none).
	 */
	public static int viewRadius, viewRange, damage, triggerResource;	
	/**
	 * hashHeld stops a held # key from switching routes again until a key is released. The next
	 * updateGame consumes routeSwitchRequested.
	 */
	public static boolean hashHeld, routeSwitchRequested;
	public static int activeLayer;
	/**
	 * Result of the last fire request. Opcode 113 reads it when the scripts run later in the same
	 * update.
	 */
	public static boolean shotFired = false;	
	/**
	 * Number of script contexts in entities. Every context that is not stopped runs once per
	 * frame, and slot 0 holds the main script.
	 */
	public static int slotCount = 3;
	public static int[][] entities;
	/**
	 * Context for the pause script. paint starts it with pauseScriptId and runs it on every frame
	 * while quitting is set.
	 */
	public static int[] globalEntity;
	/**
	 * Pool of extra contexts created by opcode 34. findFreeRuntimeEntry takes entries from it, and
	 * opcode 69 stops all of them again.
	 */
	public static int[][] runtimeEntries;
	public static int pauseScriptId;

	/**
	 * Rows of {id, column, row, inside flag, enter event, leave event}. updateGame compares them
	 * with the player's cell on each frame, so each event fires once per entry or exit.
	 */
	public static int mapEventCount;
	public static short[][] mapEvents;	
	
	public static int frameCounter;
	/**
	 * Screen position of the 3D view, set by opcode 126. Overlay sprites and the flash border are
	 * placed relative to it.
	 */
	public static int tileOriginX;
	public static int tileOriginY;

	/**
	 * renderFrame draws the widgets from layerStart up to, but not including, layerEnd. Opcode 122
	 * pushes the current layer so that widgets added afterwards form a new layer drawn on its own;
	 * opcode 123 discards them and restores the previous layer. Each push stores three shorts on
	 * widgetStack.
	 */
	public static short layerStart;
	public static short layerEnd;
	/**
	 * Rows of 16 shorts. Shared columns are 0 id, 1 type, 2 and 3 position, 4 (1 means redraw on
	 * every frame), 14 dirty flag (cleared after drawing) and 15 font index; the other columns
	 * depend on the type.
	 */
	public static short[][] widgets;
	public static short[] widgetStack;
	public static short widgetStackTop;

	/**
	 * Off-screen minimap of renderWidth by renderHeight. boardOffsetX and boardOffsetY centre the
	 * map in it, each map cell takes cellSize pixels, and only cells within viewRadiusTiles of the
	 * player are repainted on each frame.
	 */
	public static Image minimapImage;
	public static Graphics minimapGraphics;
	public static int renderWidth;
	public static int renderHeight;
	public static int boardOffsetX;
	public static int boardOffsetY;
	public static int cellSize;
	public static int viewRadiusTiles;
	public static boolean minimapEnabled;
	public static boolean minimapVisible;
	public static int minimapColor;

	/**
	 * State of the scrolling text widget. scrollOffset has 10 fractional bits and is 0 or
	 * negative; it moves by scrollSpeed per millisecond in scrollDirection, where -1 advances
	 * through the text and 1 moves back. renderFrame sets textFits when the text ends inside the
	 * widget.
	 */
	public static int scrollOffset;
	public static int scrollDirection;
	public static int scrollSpeed;
	public static int scrollWidget;
	public static boolean scrollAtStart;	
	public static boolean textFits;
	public static int lineGap;
	
	/**
	 * fontInfo rows are {script font id, 1 once defined}. Text widgets store the table index, and
	 * fonts holds the matching platform Font.
	 */
	public static int fontCount = 0;
	public static int[][] fontInfo;
	public static char[][] charLines;
	public static Font[] fonts;
	
	/**
	 * menuItems rows are {id, kind, event, option count, selected option, target string id, option
	 * string ids from column 6 on}. Kind 0 only sends its event, kind 1 cycles through its
	 * options, and kind 2 cycles through the locales.
	 */
	public static int menuCount;
	public static short[][] menuItems;
	public static int menuCursor;	
	/**
	 * Widget index of the text entry, or -1. entryCaret is the character position being edited,
	 * and entryText lists the characters that UP and DOWN cycle through.
	 */
	public static int entryWidget;
	public static int entryCaret;
	public static String entryText;

	public static boolean soundEnabled;
	public static int soundCount;
	/**
	 * soundBytes keeps the raw data read for each Sound created from a resource.
	 */
	public static byte[][] soundBytes;
	public static Sound[] sounds;
	public static byte[][] soundPayloads;
	
	/**
	 * Millisecond counters advanced on every update: flag 1 counts up, -1 counts down, and any
	 * other value holds. They are saved with the settings and formatted by %t.
	 */
	public static int trackCount;
	public static int[] trackTimes;
	public static byte[] trackFlags;
	
	/**
	 * Five-entry score table, sorted highest first. defaultName is the name given to a newly
	 * inserted score.
	 */
	public static String defaultName;
	public static int rankIndex;
	public static String[] recordNames;
	public static int[] recordScores;
	
	/**
	 * handleInput sets it on FIRE, and the next updateGame consumes it.
	 */
	public static boolean fireRequested = false;
	public static boolean keyReleaseArmed = true;
	/**
	 * Game time until which the view is tinted with colour flashColorIndex and outlined;
	 * spendResource sets it 500 ms ahead.
	 */
	public static long flashUntilMs = 0L;
	public static boolean flashing = false;
	public static int flashColorIndex = 0;

	public static int currentLevel;
	
	/**
	 * Key codes compared in the input handlers. The right one requests pause during play; the left
	 * one sends event 138 in text scenes and selects in menus.
	 */
	public static int softLeftCode;
	public static int softRightCode;
	/**
	 * Re-entrancy guard for paint: a paint that arrives while another is still running returns at
	 * once.
	 */
	public static boolean painting = false;
	/**
	 * Temporaries shared by the opcodes in runScript; their values do not outlive one instruction.
	 */
	private static byte fontFace;
	private static byte fontStyle;
	private static byte fontSize;
	private static short scratchId;
	private static short scratchArg;
	private static short scratchValue;
	private static char scratchChar;
	
	
	/**
	 * Captures the screen size and, without platform double buffering, creates the back buffer. It
	 * then resets the pause state and allocates the operand buffers, property map and score table.
	 * It neither sets instance nor starts the game.
	 */
	public GameScreen(GameMIDlet aMidlet, Displayable aDisplayable) {
		
		midlet = aMidlet;
		displayable = aDisplayable;

		screenWidth = getWidth();
		screenHeight = getHeight();
		doubleBuffered = isDoubleBuffered();
		
		if (!doubleBuffered) {
			System.out.println("NO DOUBLE BUFFER!");
			bufferImage = Image.createImage(screenWidth, screenHeight);
			bufferGraphics = bufferImage.getGraphics();
			directGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
		}
		running = false;
		lastUpdateMs = System.currentTimeMillis();
		
		quitting = false;
		
		suspended = false;
		pauseOnHide = false;
		pauseTotalMs = 0L;

		random = new Random(System.currentTimeMillis());
		
		// game time counter (for script timeouts)
		if (baseTimeMs == 0L) baseTimeMs = System.currentTimeMillis();
		
		nibbleBuffer = new byte[32];
		
		scriptInts = new int[5];
		scriptArgs = new short[32];
		scriptStrings = new String[5];
		
		propKeys = new short[10];
		propValues = new short[10];
		// Key 0 marks every property entry as free.
		for (int i=0; i<propKeys.length; i++)
		{
			propKeys[i] = 0;
		}
		
		defaultName = "-----";
		
		recordScores = new int[5];
		recordNames = new String[5];
		// Fills the score table with placeholder names and zero scores, so it is complete before
		// any settings are loaded.
		for (int i=0; i<recordScores.length; i++) {
			recordScores[i] = 0;
			recordNames[i] = "-----";
		}
		
		softLeftCode = -6;
		softRightCode = -7;
		
		// Collects garbage now and clears any pending request, so the first paint does not collect
		// again.
		System.gc();
		gcRequested = false;
		
	}

	/**
	 * Resets the engine flags, creates stopped script contexts and loads only script id 0 from the
	 * main pack, tagged with stage 0. It runs the main script once before the loop is allowed to
	 * start. The flag passed in is stored as inMenu.
	 */
	public static void startGame(boolean aInSimulation) {
		
		inMenu = aInSimulation;

		gameState = 10;
		pendingStart = true;
		loaded = false;
		paintEnabled = true;
		keyPending = false;
		released = false;
		Battlefield.initialized = false;
		currentStage = 0;
		spentResourceIndex = -1;
		
		// Every context has 45 registers, the size that markStopped clears and the limit the call
		// stack grows toward.
		entities = new int[slotCount][45];	
		
		for (int i=0; i<slotCount; i++) {
			markStopped(entities[i]);
		}
		
		globalEntity = new int[45];
		markStopped(globalEntity);
		
		mainScript = "/main.bmo";
		
		loadScripts(mainScript, 0, 0, 0);

		// init main script (global, resident)
		initScript(entities[0], 0);
		
		// Run it once now so the main script can build its tables before the first frame.
		runScript(entities[0]);
		
		lastUpdateMs = System.currentTimeMillis();						// Reset last updated time
		
		Battlefield.resetState();
		
		running = true;
		paintEnabled = true;
		needsRepaint = false;
		frameCounter = 0;
		// started is set only after the main script has built its tables, so paint does not update
		// a half-built game.
		started = true;						// Main game loop allowed
		
		// This repaint starts the cycle of paint followed by callSerially.
		instance.repaint();
	}
	
	/**
	 * Called from updateGame while gameState is 10 and loaded is false. It marks the game as
	 * loaded, reseeds the random generator and leaves the start state with a full redraw.
	 */
	public static void resetGame() {
		loaded = true;
		
		random = new Random(System.currentTimeMillis());
		
		gameState = 1;
		needsRepaint = true;
	}
	
	/**
	 * Makes the next paint start the pause script, but only if the scripts enabled pausing with
	 * opcode 157.
	 */
	public static void requestPause() {
		if (pauseOnHide) {
			quitting = true;
		}
	}
	
	/**
	 * Records the key and its game action for the next handleInput. Keys 7 and 9 are matched by
	 * key code before game actions, so they set their own flags. FIRE sets its flag but, unlike
	 * the others, is not cleared here.
	 */
	public synchronized void keyPressed(int aKeyCode) {
		
		keyPending = true;
		lastKeyCode = aKeyCode;
		lastGameAction = instance.getGameAction(aKeyCode);
		
		leftPressed = false;
		rightPressed = false;
		upPressed = false;
		downPressed = false;
		key7Pressed = false;
		key9Pressed = false;
		
		switch (aKeyCode) {
		case KEY_NUM7:
			key7Pressed = true;
			break;
		case KEY_NUM9:
			key9Pressed = true;
			break;
		default:
			switch (lastGameAction) {
			case UP:
				upPressed = true;
				break;
			case LEFT:
				leftPressed = true;
				break;
			case RIGHT:
				rightPressed = true;
				break;
			case DOWN:
				downPressed = true;
				break;
			case FIRE:
				firePressed = true;
				break;
			default:
				break;
			}
			break;
		}
		
	}

	/**
	 * Any release stops all held movement. The direction flags and Battlefield turn flags are
	 * cleared now, and because released is set, handleInput stops the rest on its next call.
	 */
	public synchronized void keyReleased(int aKeyCode) {
		
		leftPressed = false;
		rightPressed = false;
		upPressed = false;
		downPressed = false;
		Battlefield.turnPositiveFlag = false;
		Battlefield.turnNegativeFlag = false;
		key7Pressed = false;
		key9Pressed = false;
		
		released = true;
	}

	/**
	 * Called once per frame from paint. Scene modes 1 and 2 go to their own handlers. In play, it
	 * first stops movement after a release and then acts on the pending key. Star or the right
	 * soft key requests pause and skips the rest.
	 */
	public static synchronized void handleInput() {
		
		// Scene mode 3 returns without clearing keyPending or released, so a key pressed then
		// stays pending until another mode handles it.
		if (sceneMode == 3) {
			return;
		} else if (sceneMode == 1) {
			handleTextInput();
			return;
		} else if (sceneMode == 2) {
			handleMenuInput();
			return;
		}		
		
		// Movement stops first, so a key pressed and released within one frame still starts its
		// action below before its flags are dropped at the end.
		if (released) {
			Battlefield.movingForward = false;
			Battlefield.movingBackward = false;
			Battlefield.turnPositiveFlag = false;
			Battlefield.turnNegativeFlag = false;
			Battlefield.strafing = false;
			keyReleaseArmed = true;
			hashHeld = false;
		}
		
		if (keyPending)
		{
			if (lastKeyCode == KEY_STAR || lastKeyCode == softRightCode)
			{
				quitting = true;
				return;
			}
			
			// Key 1 toggles the minimap only when opcode 130 enabled it. Key 3 sends the event
			// stored with the selected resource only when that resource is in display mode 2.
			if (lastKeyCode == KEY_NUM1 && minimapEnabled) {
				minimapVisible = !minimapVisible;
			} else if (lastKeyCode == KEY_NUM3) {
				if (currentResource != -1 && resourceTable[currentResource][8] == 2) {
					broadcastEvent(resourceTable[currentResource][7]);
				}
			} else if (keyPending && lastKeyCode == KEY_NUM0) {
				// Key 0 starts a turn-around through arcAngle and locks until Battlefield reports
				// that the turn is over, so repeated presses do not stack turns.
				if (!moveLocked) {
					Battlefield.startTurnAround(arcAngle);
					moveLocked = true;
				}
			} else if (keyPending && lastKeyCode == KEY_POUND && !hashHeld && routeCount > 0) {			
				routeSwitchRequested = true;	
				hashHeld = true;
			} else if (leftPressed) {
				moveLocked = false;
				Battlefield.turning = false;					
				if (!Battlefield.turnPositiveFlag) Battlefield.setTurnSpeed(minTurnSpeed);
				stepAngle = baseStepAngle;
				// turnAngleFixed holds the step in 14-bit fixed point so that updateGame can grow
				// it by fractions per millisecond.
				turnAngleFixed = stepAngle << 14;
				if (Battlefield.heading >= Battlefield.angleSteps - stepAngle) turnTargetAngle = 0;
				else turnTargetAngle = stepAngle * (Battlefield.heading / stepAngle + 1);
				Battlefield.turnPositiveFlag = true;
				leftPressed = false;
			}
			
			// A right turn heads toward a smaller heading. The target is the multiple of stepAngle
			// below the current heading. With stepAngle 16, heading 100 gives 96, heading 96 gives
			// 80, heading 10 gives 0, and heading 0 wraps to 1008 when there are 1024 steps.
			if (rightPressed) {
				moveLocked = false;
				Battlefield.turning = false;
				if (!Battlefield.turnNegativeFlag) Battlefield.setTurnSpeed(minTurnSpeed);
				stepAngle = baseStepAngle;
				turnAngleFixed = stepAngle << 14;				
				if (Battlefield.heading == 0) turnTargetAngle = Battlefield.angleSteps - stepAngle;					
				else if (Battlefield.heading < stepAngle) turnTargetAngle = 0;														
				else
				{
					turnTargetAngle = stepAngle * (Battlefield.heading / stepAngle);
					if (turnTargetAngle == Battlefield.heading) turnTargetAngle -= stepAngle;
				}
				Battlefield.turnNegativeFlag = true;
				rightPressed = false;
			} else if (upPressed) {
				moveLocked = false;
				Battlefield.turning = false;				
				Battlefield.movingForward = true;
				upPressed = false;
			} else if (downPressed) {
				moveLocked = false;
				Battlefield.turning = false;				
				Battlefield.movingBackward = true;
				downPressed = false;						
			} else if (key7Pressed) {
				moveLocked = false;
				Battlefield.turning = false;
				Battlefield.strafing = true;
				Battlefield.setStrafe(true);
				key7Pressed = false;
			} else if (key9Pressed) {
				moveLocked = false;				
				Battlefield.turning = false;
				Battlefield.strafing = true;
				key9Pressed = false;
				Battlefield.setStrafe(false);
			} else if (firePressed) {
				fireRequested = true;
				firePressed = false;
			}
		}
		
		// Drops any flags still set after a release, so none carries into the next frame.
		if (released) {
			key7Pressed = false;
			key9Pressed = false;
			leftPressed = false;
			rightPressed = false;
			upPressed = false;
			downPressed = false;
			firePressed = false;
		}
		
		keyPending = false;
		released = false;
		
	}

	/**
	 * Input for scene mode 1. FIRE sends event 137 and the left soft key sends event 138. The key
	 * then either scrolls the text window or edits the entry widget; both clear keyPending when
	 * they use it. Any key still pending afterwards, including FIRE and the left soft key, also
	 * sends event 136.
	 */
	public static void handleTextInput() {
		
		if (keyPending && lastGameAction == FIRE) {
			broadcastEvent(137);
		}
		
		if (keyPending && lastKeyCode == softLeftCode) {
			broadcastEvent(138);
		}
		
		// DOWN keeps scrolling only while text remains below the window (textFits false), and UP
		// only while the text is not at the top. A release stops scrolling.
		if (scrollWidget != -1) {
			if (keyPending) {
				scrollDirection = 0;
				if (lastGameAction == DOWN) {
					if (!textFits) scrollDirection = -1;
					keyPending = false;
				} else if (lastGameAction == UP) {
					if (!scrollAtStart) scrollDirection = 1;
					keyPending = false;
				}
			}
			if (released) {
				scrollDirection = 0;
			}
		} else if (entryWidget != -1 && keyPending) {
			// The edited text lives in strings at the widget's string id. LEFT and RIGHT move the
			// caret within it, clamped to its ends.
			String template = strings[widgets[entryWidget][5]];
			if (lastGameAction == LEFT) {
				entryCaret--;
				if (entryCaret < 0) entryCaret = 0;
				keyPending = false;
			} else if (lastGameAction == RIGHT) {
				entryCaret++;
				if (entryCaret >= template.length()) entryCaret = template.length() - 1;
				keyPending = false;
			} else if (lastGameAction == UP || lastGameAction == DOWN) {
				// UP and DOWN replace the character at the caret with the next or previous
				// character of entryText, wrapping at both ends. With entryText "ABC" and 'C' at
				// the caret, UP gives index 3, which wraps to 'A'. A character not found in
				// entryText has index -1, so UP picks the first character and DOWN picks the last.
				int cursor = entryText.indexOf(template.charAt(entryCaret)) + ((lastGameAction == UP) ? 1 : -1);
				if (cursor < 0) {
					cursor = entryText.length() - 1;
				} else if (cursor >= entryText.length()) {
					cursor = 0;
				}
				strings[widgets[entryWidget][5]] = template.substring(0, entryCaret) + entryText.substring(cursor, cursor + 1) + template.substring(entryCaret + 1);
				// Marks the entry widget dirty, so only that widget is redrawn.
				widgets[entryWidget][14] = 1;
				keyPending = false;
			}
		}
		
		if (keyPending) {
			broadcastEvent(136);
		}
		
		keyPending = false;
		released = false;
	}

	/**
	 * Input for scene mode 2. UP and DOWN move the cursor with wraparound; for example, UP from
	 * item 0 goes to menuCount - 1. FIRE or the left soft key advances the selected item's option,
	 * if it has any, and then sends the item's event.
	 */
	public static void handleMenuInput() {
		
		if (sceneMode != 2) return;
		
		if (keyPending) {
			
			switch (lastGameAction) {
			case UP:
				menuCursor--;
				if (menuCursor < 0) menuCursor = menuCount - 1;
				needsRepaint = true;
				break;
			case DOWN:
				menuCursor++;
				if (menuCursor >= menuCount) menuCursor = 0;
				needsRepaint = true;
				break;
			default:
				break;
			}
			
			if (lastGameAction == FIRE || lastKeyCode == softLeftCode) {
				// Items of kind 1 and 2 cycle column 4 through the option count in column 3,
				// wrapping to 0, and copy the chosen text into the item's target string. Kind 2
				// also makes the choice the active locale at once.
				if (menuItems[menuCursor][1] > 0) {
					menuItems[menuCursor][4]++;
					if (menuItems[menuCursor][4] >= menuItems[menuCursor][3]) menuItems[menuCursor][4] = 0;
					if (menuItems[menuCursor][1] == 1) {
						short value = menuItems[menuCursor][6 + menuItems[menuCursor][4]];
						strings[menuItems[menuCursor][5]] = (value < 10000) ? strings[value] : dynamicStrings[value - 10000];
					} else if (menuItems[menuCursor][1] == 2) {
						localeIndex = menuItems[menuCursor][4];
						strings[menuItems[menuCursor][5]] = localeStrings[localeIndex][1];
					}
					needsRepaint = true;
				}
				
				if (menuItems[menuCursor][2] != 0) {
					broadcastEvent(menuItems[menuCursor][2]);
				}
				
			}
		}
		
		keyPending = false;
		released = false;
		
	}

	// advances timers, scripts and game logic by one frame
	public static synchronized boolean updateGame() {
		// Game time excludes pauses. elapsed is the number of milliseconds in that time base since
		// the previous update, and every rate below is scaled by it.
		long now = System.currentTimeMillis() - pauseTotalMs;
		int elapsed = (int) (now - lastUpdateMs);
		int nextRoute = 0;
		
		int row, col;
		
		lastUpdateMs = now;
		
		// Trackers advance even before the game starts and while running is false.
		for (int i=0; i<trackCount; i++) {
			if (trackFlags[i] == 1) {
				trackTimes[i] += elapsed;
			} else if (trackFlags[i] == -1){
				trackTimes[i] -= elapsed;
			}
		}

		// Nothing else runs until startGame sets running.
		if (!running) return false;
		frameCounter++;

		// Player positions use 64 map units per cell, so shifting by 6 gives the cell. The cell is
		// taken before Battlefield.updateTick moves the player, so map events see the cell at the
		// start of this frame.
		col = Battlefield.playerX >> 6;
		row = Battlefield.playerY >> 6;
		
		// During startup, the only work done is the one-time resetGame.
		if (gameState == 10) {
			if (!loaded) {
				resetGame();
			}
			return true;
		}
		
		// Scrolling example: scrollSpeed 2 for 40 ms in direction -1 adds -80, which is -80/1024
		// of a pixel. Offsets above 0 are clamped to mark the top. Scrolling forward stops once
		// renderFrame has reported that the text fits.
		if (scrollWidget != -1 && scrollDirection != 0) {
			scrollOffset += scrollSpeed * elapsed * scrollDirection;
			scrollAtStart = false;
			if (scrollOffset > 0) {
				scrollAtStart = true;
				scrollOffset = 0;
			}
			
			if (scrollDirection == -1 && textFits) {
				scrollDirection = 0;
			}
			widgets[scrollWidget][14] = 1;
		}
		
		if (sceneMode == 0) {
			
			lastHeading = Battlefield.heading;
			
			// A route switch takes two steps. Contexts first receive event 131, so their handlers
			// run in this frame's script pass; the new route script is spawned after that pass.
			if (routeSwitchRequested) {
				
				nextRoute = currentRoute;
				nextRoute++;
				
				if (nextRoute >= routeCount) {
					nextRoute = 0;
				}
					
				// With a single route, nextRoute equals currentRoute, so nothing is sent or
				// spawned.
				if (nextRoute != currentRoute) {
					for (int i=0; i<entities.length; i++) {
						broadcastEventTo(entities[i], 131);
					}
				}
			}
			
			// While a turn key is held, the step grows by turnRateFixed per millisecond while it
			// is below maxStepAngle. With 1024 steps it starts at 16 and reaches 32 after 2 ms.
			if ((Battlefield.turnNegativeFlag || Battlefield.turnPositiveFlag) && stepAngle < maxStepAngle) {
				turnAngleFixed += turnRateFixed * elapsed;
				stepAngle = turnAngleFixed >> 14;
			}
	
			// A fire request becomes a shot only when a route exists and, if triggerResource names
			// a resource, that resource has a positive value, which the shot reduces by one.
			// Contexts receive event 130 before the scripts run, so opcode 113 can apply damage in
			// the same frame.
			if (fireRequested && routeCount > 0) {
				shotFired = false;
				if (triggerResource == 0) {
					shotFired = true;
				} else {
					int resIndex = findResourceIndex(triggerResource);
					if (resIndex >= 0 && resourceTable[resIndex][1] > 0) {
						shotFired = true;
						resourceTable[resIndex][1]--;
					}
				}
					
				if (shotFired) {
					for (int i=0; i<entities.length; i++) {
						broadcastEventTo(entities[i], 130);
					}
				}
			}
	
			// Fire requests do not carry over: a request that did not become a shot is dropped.
			fireRequested = false;
		} 
	
		// Each context that is not stopped runs once. A waiting context returns from runScript at
		// once unless its wait has ended.
		for (int i=0; i<entities.length; i++) {
			if (entities[i][1] != 2) {
				runScript(entities[i]);
			}
		}	

		if (sceneMode == 0) {
			if (routeSwitchRequested) {
				// Event 131 went out before the scripts ran, when the route changes.
				if (nextRoute != currentRoute) {
					currentRoute = nextRoute;
					// spawnScript takes the first stopped context in entities. No parent is
					// passed, so no variables are copied into it.
					spawnScript(routeScripts[currentRoute], entities, null);
				}
				routeSwitchRequested = false;
			}		
	
			// Battlefield advances once per update, after the scripts have run and before map
			// events are checked.
			Battlefield.updateTick();
	
			// An enter event fires once when the player's cell matches the event cell and the
			// inside flag is clear. A leave event fires once when the cells no longer match and
			// the flag is set. An event id of 0 only updates the flag.
			for (int i=0; i<mapEventCount; i++) {
				if (col == mapEvents[i][1] && row == mapEvents[i][2]) {
					if (mapEvents[i][3] == 0) {
						if (mapEvents[i][4] != 0) {
							broadcastEvent(mapEvents[i][4]);
						}
						mapEvents[i][3] = 1;
					}
				} else if (mapEvents[i][3] == 1) {
					if (mapEvents[i][5] != 0) {
						broadcastEvent(mapEvents[i][5]);
					}
					mapEvents[i][3] = 0;
				}
			} 

			// The turn-around lock ends when Battlefield finishes the turn.
			if (moveLocked && !Battlefield.turning) {
				moveLocked = false;
			}

			// While a turn key is held, the turn speed accelerates by turnAccel per millisecond in
			// 14-bit fixed point and is clamped at maxTurnSpeed.
			if ((Battlefield.turnPositiveFlag || Battlefield.turnNegativeFlag) && Battlefield.turnSpeedValue < maxTurnSpeed) {
				Battlefield.turnRate += turnAccel * elapsed;
				Battlefield.turnSpeedValue = Battlefield.turnRate >> 14;
				if (Battlefield.turnSpeedValue > maxTurnSpeed) Battlefield.setTurnSpeed(maxTurnSpeed);
			}
	
			// The flash tint stays on until flashUntilMs in game time; -1 removes the mask.
			if (flashUntilMs > now) {
				flashing = true;
				Battlefield.setColorMask(flashColorIndex);
			} else {
				flashing = false;
				Battlefield.setColorMask(-1);
			}
	
			lastHeading = Battlefield.heading;
			return true;
		} 
				
		return true;
	}
	
	
	/**
	 * Runs the pause context once; paint calls this on every frame while quitting is set.
	 */
	public static boolean runGlobalScript() {
		runScript(globalEntity);
		return true;
	}	
	
	/**
	 * Each call is one frame. It detects interruptions, handles entering and leaving pause, and
	 * then runs either the pause script or the normal input and update pass. It renders, then
	 * queues run through callSerially so another repaint follows.
	 */
	public synchronized void paint(Graphics g) {
		
		if (painting) return;
		painting = true;
		
		if (gcRequested) {
			System.gc();
			gcRequested = false;
		}
		
		int elapsedPaint = (int)(System.currentTimeMillis() - lastPaintMs);
		// A gap of over 4 s between paints counts as an interruption and pauses when pauseOnHide is
		// set.
		if (!quitting && !suspended && pauseOnHide && (elapsedPaint > 4000)) {
			quitting = true;
		}
		
		lastPaintMs = System.currentTimeMillis();
		
		// A canvas that is not shown also pauses when pauseOnHide is set.
		if (!instance.isShown() && pauseOnHide) {
			quitting = true;
		}
		
		// Resuming: opcode 159 has cleared quitting, so the length of the pause is added to
		// pauseTotalMs and lastUpdateMs moves past it. This keeps the first resumed update from
		// treating the pause as elapsed time.
		if (!quitting && suspended) {
			pauseTotalMs += System.currentTimeMillis() - pauseStartMs;
			lastUpdateMs = System.currentTimeMillis() - pauseTotalMs;
			needsRepaint = true;
			suspended = false;
		}
		
		if (quitting) {
			
			// first pause event: start the pause script
			if (!suspended) {
				// pauseStartMs records when the pause began on the wall clock, and the saved scene
				// mode is later restored by opcode 159.
				pauseStartMs = System.currentTimeMillis();
				savedSceneMode = sceneMode;
				// The pause context is reset, started with pauseScriptId and run once before
				// suspended is set, so this block runs only on the first paused frame.
				markStopped(globalEntity);
				initScript(globalEntity, pauseScriptId);
				runScript(globalEntity);
				suspended = true;
			}
			
			// While paused, input is handled for the current scene mode, and events raised by
			// scripts reach only the pause context.
			handleInput();
			runGlobalScript();
			renderFrame(g);	
			
		} else if (started) {
			handleInput();
			updateMillis = System.currentTimeMillis();
			updateGame();
			updateMillis = System.currentTimeMillis() - updateMillis;
	
			// Reset after the update, so the time spent updating is not counted in the next
			// frame's elapsed value.
			lastUpdateMs = System.currentTimeMillis() - pauseTotalMs;
			
			if (paintEnabled && running) {
				renderFrame(g);	
			}
		}
		
		painting = false;
		// Queues run, which calls repaint, so frames follow one after another without a separate
		// thread.
		GameMIDlet.display.callSerially(this);
	}

	/**
	 * Draws the widgets of the current layer in order, so later widgets cover earlier ones. Most
	 * types draw only when needsRepaint is set, column 4 is 1 or the dirty flag in column 14 is 1,
	 * and they clear the dirty flag afterwards. Type 5 sets renderWidget for the widgets that
	 * follow it.
	 */
	public void renderFrame(Graphics g) {
		// With platform double buffering, drawing goes straight to the paint Graphics.
		if (doubleBuffered) {
			bufferGraphics = g;
			directGraphics = DirectUtils.getDirectGraphics(g);
		}

		if (gameState == 10) {
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
			bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
			return;
		} 
		
		bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
		
		boolean renderWidget = true;
		
		for (int i=layerStart; i<layerEnd; i++) {
			switch (widgets[i][1]) {
				case 0:
					// The 3D view is drawn only in scene mode 0. Battlefield.mode selects the
					// doubled or the full-resolution renderer, and in update mode nothing is
					// drawn.
					if (sceneMode == 0) {
					
						paintMillis = System.currentTimeMillis();
						
						if (Battlefield.mode != Battlefield.RAYCASTER_UPDATE) {
							if (Battlefield.mode == Battlefield.RAYCASTER_HORIZONTAL) {
								Battlefield.renderDoubled(directGraphics, tileOriginX, tileOriginY);
							} else if (Battlefield.mode == Battlefield.RAYCASTER_VERTICAL) {
								Battlefield.renderFullRes(directGraphics, tileOriginX, tileOriginY);
							}
						}
						
						paintMillis = System.currentTimeMillis() - paintMillis;
						
						// Overlay sprites of the active layer are clipped to both their own
						// rectangle and the 3D view. The clip height is cut at the bottom of the
						// view: with a view 100 high at origin y 20, a 40-pixel sprite at y 100
						// keeps 20 rows.
						if (routeCount > 0 && currentRoute >= 0) {
							for (int l=0; l<layerPos.length; l++) {
								if (layerPos[l][0] == activeLayer) {
									int layerX = tileOriginX + layerPos[l][1];
									int layerY = tileOriginY + layerPos[l][2];
									short clipW = layerSprites[l][4];
									int clipH = layerSprites[l][5];
									
									if (layerY + clipH > tileOriginY + Battlefield.bufferHeight) {
										clipH -= layerY + clipH - (tileOriginY + Battlefield.bufferHeight);
									}
									
									bufferGraphics.setClip(layerX, layerY, clipW, clipH);
									bufferGraphics.clipRect(tileOriginX, tileOriginY, Battlefield.bufferWidth, Battlefield.bufferHeight);
									// Shifting the image by its source position makes the clip
									// show only that tileData rectangle, the same technique
									// drawClipped uses.
									bufferGraphics.drawImage(images[layerSprites[l][1]], layerX - layerSprites[l][2], layerY - layerSprites[l][3], Graphics.TOP|Graphics.LEFT);
								}
							}
						}	
						
						// The flash draws a four-pixel border inside the view in the flash colour,
						// one rectangle for each pixel of thickness.
						if (flashing) {
							bufferGraphics.setClip(tileOriginX, tileOriginY, Battlefield.bufferWidth, Battlefield.bufferHeight);
							bufferGraphics.setColor(colorTable[flashColorIndex]);
							for (int r=0; r<4; r++) {
								bufferGraphics.drawRect(tileOriginX + r, tileOriginY + r, Battlefield.bufferWidth - r - r, Battlefield.bufferHeight - r - r);
							}
						}				
					}
					break;
				case 1: {
					// Type 1 draws the tileData rectangle stored in column 5 at the position in
					// columns 2 and 3.
					if (!needsRepaint && widgets[i][4] != 1 && widgets[i][14] != 1 || !renderWidget) break;
					bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
					short currentTileSlot = widgets[i][5];
					drawClipped(images[tileData[currentTileSlot][1]], widgets[i][2], widgets[i][3], tileData[currentTileSlot][2], tileData[currentTileSlot][3], tileData[currentTileSlot][4], tileData[currentTileSlot][5]);
					widgets[i][14] = 0;
					break;
				}
				case 2: {
					// Type 2 is a bar for the resource row in column 5. Column 11 holds the value
					// drawn last, so a change of value also triggers a redraw. The filled width is
					// value * width / maximum: value 30 of 100 in a 60-pixel bar fills 18 pixels
					// in colour column 9, the rest gets colour column 8, and an optional tileData
					// overlay (column 10, -1 for none) goes on top.
					short res = widgets[i][5];
					if (!needsRepaint && widgets[i][4] != 1 && widgets[i][14] != 1 && widgets[i][11] == resourceTable[widgets[i][5]][1] || !renderWidget) break;
					bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
					bufferGraphics.setColor(-1);
					bufferGraphics.fillRect(widgets[i][2], widgets[i][3], widgets[i][6], widgets[i][7]);
					int indicatorWidth = resourceTable[res][1] * widgets[i][6] / resourceTable[res][2];
					
					bufferGraphics.setColor(colorTable[widgets[i][9]]);
					bufferGraphics.fillRect(widgets[i][2], widgets[i][3], indicatorWidth, widgets[i][7]);
					bufferGraphics.setColor(colorTable[widgets[i][8]]);
					bufferGraphics.fillRect(widgets[i][2] + indicatorWidth, widgets[i][3], widgets[i][6] - indicatorWidth, widgets[i][7]);
					
					short overlay = widgets[i][10];
					if (overlay >= 0) {
						drawClipped(images[tileData[overlay][1]], widgets[i][2], widgets[i][3], tileData[overlay][2], tileData[overlay][3], tileData[overlay][4], tileData[overlay][5]);
					}					
					
					widgets[i][14] = 0;
					widgets[i][11] = (short) resourceTable[res][1];
					break;
				}
				case 3: {
					if (!needsRepaint && widgets[i][4] != 1 && widgets[i][14] != 1 || !renderWidget || sceneMode != 0) break;
					
					// Cell colours come from the wall code of each cell. Example: a player in cell
					// 5 with viewRadiusTiles 3 repaints columns 2 to 8, clipped to the map edges.
					// The minimap reaches the screen only while minimapVisible is set, with the
					// player drawn as one cell in playerMarkerColor.
					int mapX = Battlefield.playerX >> 6;
					int mapY = Battlefield.playerY >> 6;
					// Only cells around the player are repainted, so explored area builds up in
					// minimapImage.
					int startRow = mapY - viewRadiusTiles;
					int endRow = mapY + viewRadiusTiles;
					if (startRow < 0) {
						startRow = 0;
					}
					if (endRow >= Battlefield.mapRows) {
						endRow = Battlefield.mapRows - 1;
					}
					int startCol = mapX - viewRadiusTiles;
					int endCol = mapX + viewRadiusTiles;
					if (startCol < 0) {
						startCol = 0;
					}
					if (endCol >= Battlefield.mapCols) {
						endCol = Battlefield.mapCols - 1;
					}
					
					for (int row=startRow; row<=endRow; row++) {
						for (int col=startCol; col<=endCol; col++) {
							minimapGraphics.setColor(paletteColors[Battlefield.wallMap[row][col]]);
							minimapGraphics.fillRect(boardOffsetX + col * cellSize, boardOffsetY + row * cellSize, cellSize, cellSize);
						}
					}
					
					if (minimapVisible) {
						bufferGraphics.setClip(0, 0, screenWidth, screenHeight);							
						bufferGraphics.drawImage(minimapImage, widgets[i][2], widgets[i][3], Graphics.TOP|Graphics.LEFT);
						bufferGraphics.setColor(playerMarkerColor);
						bufferGraphics.fillRect(widgets[i][2] + boardOffsetX + (Battlefield.playerX >> 6) * cellSize, widgets[i][3] + boardOffsetY + (Battlefield.playerY >> 6) * cellSize, cellSize, cellSize);
						widgets[i][14] = 0;
					}
					break;
				}
				case 4: {
					if (!needsRepaint && widgets[i][4] != 1 && widgets[i][14] != 1 || !renderWidget) break;
					
					// Type 4 draws a label only when its font is defined. Columns 11 and 12 are
					// the box's left and top after alignment, so the clip and the background cover
					// the box, while columns 2 and 3, with the anchor in column 10, place the
					// string. The background is filled only when its colour index differs from the
					// text colour.
					short font = widgets[i][15];
					if (fontInfo[font][1] == 1) {
						bufferGraphics.setClip(widgets[i][11], widgets[i][12], widgets[i][6], widgets[i][7]);
					
						if (widgets[i][9] != widgets[i][8]) {
							bufferGraphics.setColor(colorTable[widgets[i][9]]);
							bufferGraphics.fillRect(widgets[i][11], widgets[i][12], widgets[i][6], widgets[i][7]);
						}					
					
						String label;
						if (widgets[i][5] < 10000) {
							label = strings[widgets[i][5]];
						} else {
							label = dynamicStrings[widgets[i][5] - 10000];
						}					
						if (label != null) {
							bufferGraphics.setFont(fonts[font]);
							bufferGraphics.setColor(colorTable[widgets[i][8]]);
							bufferGraphics.drawString(label, widgets[i][2], widgets[i][3], widgets[i][10]);
						}
					}
					widgets[i][14] = 0;
					break;
				}
				// If column 2 is -1, the following widgets are shown again. Otherwise they are
				// shown only when the menu cursor is on the item in column 2 and column 3 is 1, or
				// when the cursor is elsewhere and column 3 is 0.
				case 5:
					// visibility switch for the following widgets
					if (widgets[i][2] == -1) {
						renderWidget = true;
					} else if (widgets[i][2] == menuCursor) {
						renderWidget = widgets[i][3] == 1;
					} else {
						renderWidget = widgets[i][3] == 0;
					}
					break;
				// Type 6 ignores renderWidget. It draws an optional frame (column 8), then the
				// icon of the resource row in column 5, chosen by display mode. Mode 0 uses tile
				// column 4; mode 1 uses column 6 when the value is positive and column 4
				// otherwise; mode 2 uses column 3 when the row is currentResource and column 5
				// otherwise. A sprite index of 0 draws nothing.
				case 6: {
					if (!needsRepaint && widgets[i][4] != 1 && widgets[i][14] != 1) break;
					
					short base = widgets[i][5];
					short overlay = widgets[i][8];
					if (overlay != -1) {
						bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
						drawClipped(images[tileData[overlay][1]], widgets[i][2], widgets[i][3], tileData[overlay][2], tileData[overlay][3], tileData[overlay][4], tileData[overlay][5]);
					}
					int sprite = -1;
					if (base >= 0) {
						switch (resourceTable[base][8]) {
						case 0:
							sprite = resourceTable[base][4];
							break;
						case 1:
							sprite = resourceTable[base][(resourceTable[base][1] > 0) ? 6 : 4];
							break;
						case 2:
							sprite = resourceTable[base][(currentResource == base) ? 3 : 5];
							break;
						default:
							break;
						}
					}
					if (sprite > 0) {
						bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
						drawClipped(images[tileData[sprite][1]], widgets[i][2], widgets[i][3], tileData[sprite][2], tileData[sprite][3], tileData[sprite][4], tileData[sprite][5]);
					}
					widgets[i][14] = 0;
					break;
				}
				case 7: {
					// Type 7 is the scrolling text window. It uses the same font and background
					// rules as type 4, but word-wraps its string and centres each line in the
					// widget.
					if (!needsRepaint && widgets[i][4] != 1 && widgets[i][14] != 1 || !renderWidget) break;
					
					bufferGraphics.setClip(widgets[i][2], widgets[i][3], widgets[i][6], widgets[i][7]);
					
					short font = widgets[i][15];
					if (fontInfo[font][1] != 1) break;
					
					if (widgets[i][9] != widgets[i][8]) {
						bufferGraphics.setColor(colorTable[widgets[i][9]]);
						bufferGraphics.fillRect(widgets[i][2], widgets[i][3], widgets[i][6], widgets[i][7]);
					}							
					
					Font drawFont = fonts[font];
					bufferGraphics.setFont(drawFont);
					bufferGraphics.setColor(colorTable[widgets[i][8]]);
					widgets[i][14] = 0;
					
					short value = widgets[i][5];
					String fullString = (value < 10000) ? strings[value] : dynamicStrings[value - 10000];
					
					// scrollOffset has 10 fractional bits; its whole-pixel part moves the first
					// line up from the widget top.
					int position = widgets[i][3] + (scrollOffset >> 10);
					
					int centerX = widgets[i][2] + widgets[i][6] / 2;
					int lineHeight = drawFont.getHeight();
					int maxHeight = widgets[i][3] + widgets[i][7];
					int startIndex = 0;
					int last = 0;
					int pos = 0;
					short maxWidth = widgets[i][6];
					
					final int lastIndex = fullString.length() - 1;
					
					textFits = false;
					
					// word wrap: lines break at spaces or '|', '_' is shown as a space
					while (startIndex <= lastIndex) {
						// last marks the previous break point. When the text up to the current
						// break no longer fits the width, or a '|' ended the previous piece, the
						// line up to the previous break is drawn centred and the next line begins
						// after it.
						if (pos > lastIndex || fullString.charAt(pos) == ' ' || fullString.charAt(pos) == '|') {
							String part = fullString.substring(startIndex, (pos > lastIndex) ? lastIndex : pos).trim();
							boolean flush = drawFont.stringWidth(part) > maxWidth || pos > fullString.length();
							// A '|' at the last break forces the line to end there.
							if (last >= startIndex && last <= lastIndex && fullString.charAt(last) == '|') {
								flush = true;
							}
							if (flush) {
								String line = fullString.substring(startIndex, last).trim();
								// Lines lying wholly above the top are skipped, and drawing stops
								// after a line passes the widget bottom.
								if (position + lineHeight >= 0) {
									String shown = line.replace('_', ' ');
									bufferGraphics.drawString(shown, centerX - drawFont.stringWidth(shown) / 2, position, 0);
								}
								startIndex = last + 1;
								position += lineHeight + lineGap;
								if (position > maxHeight) {
									break;
								}
							}
							last = pos;
						}
						pos++;
					}
					// textFits tells handleTextInput and updateGame whether scrolling forward may
					// continue.
					if (position < maxHeight) textFits = true;

					break;
				}
				// Type 10 draws a rectangle in colour column 9, sized by columns 5 and 6. It is
				// outlined with the stroke style in column 12 when column 11 is 0, and filled
				// otherwise.
				case 10: {
					if (!needsRepaint && widgets[i][4] != 1 && widgets[i][14] != 1) break;
					if (renderWidget) {
						int color = colorTable[widgets[i][9]] & 0xffffff;

						bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
						if (widgets[i][11] == 0) {
							bufferGraphics.setColor(color);
							bufferGraphics.setStrokeStyle(widgets[i][12]);
							bufferGraphics.drawRect(widgets[i][2], widgets[i][3], widgets[i][5], widgets[i][6]);
						} else {
							bufferGraphics.setColor(color);
							bufferGraphics.fillRect(widgets[i][2], widgets[i][3], widgets[i][5], widgets[i][6]);
						}
					}
					widgets[i][14] = 0;
					break;
				}
				case 98: {
					// The widget's columns 5 to 7 become the script's first three variables, and
					// the script runs in a fresh register array up to its first wait, inside this
					// paint. Its drawing opcodes, such as 138, draw into bufferGraphics.
					if (!needsRepaint && widgets[i][4] != 1 && widgets[i][14] != 1 || !renderWidget) break;
					
					bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
					
					// runs a drawing script with three arguments
					int[] drawRegisters = new int[45];
					markStopped(drawRegisters);
					
					drawRegisters[22] = widgets[i][5];
					drawRegisters[23] = widgets[i][6];
					drawRegisters[24] = widgets[i][7];
					
					initScript(drawRegisters, widgets[i][2]);
					runScript(drawRegisters);
					
					widgets[i][14] = 0;
					break;
				}
				// Type 99 fills the whole screen with the colour at column 2.
				case 99:
					if (!needsRepaint && widgets[i][4] != 1 && widgets[i][14] != 1 || !renderWidget) break;
					
					bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
					bufferGraphics.setColor(colorTable[widgets[i][2]]);
					bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
					widgets[i][14] = 0;
					break;
				default:
					break;
			}
		}
		
		// Without platform double buffering, the finished back buffer is copied to the screen in a
		// single draw.
		if (!doubleBuffered) {
			g.drawImage(bufferImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		}
		
		needsRepaint = false;
	}
	
	// ------------------------- SCRIPT AREA -----------------------------

	/*
	 * Runs script bytecode until the script waits or stops.
	 * Register layout: [0] program counter, [1] state (0 running, 1 waiting, 2 stopped),
	 * [2] chunk index, [4] wake-up time, [5] frames to wait, [7..13] awaited events,
	 * [14..20] event handler addresses, [21] compare result, [22..36] variables,
	 * [37] call stack depth, [38..] call stack.
	 */
	public static boolean runScript(int[] localRegisters) {
		// Stopped contexts do nothing and report false.
		if (localRegisters[1] == 2) return false;
	
		// Game time in ms since baseTimeMs with pauses removed; the wake-up time in register 4
		// uses the same base.
		long elapsedTimeMs = System.currentTimeMillis() - pauseTotalMs - baseTimeMs;
		
		// wait for time passed
		if (localRegisters[4] != 0) {
			// Returns true while the wake-up time lies ahead. Once it is reached, the wait
			// registers are cleared and the script continues in this same call.
			if (elapsedTimeMs < localRegisters[4]) {
				return true;
			}
			localRegisters[4] = 0;
			localRegisters[3] = 0;
			localRegisters[1] = 0;
		}
		
		// wait for frames
		if (localRegisters[5] > 0) {
			// A frame wait of n set by opcode 13 resumes on the n-th later call: each call counts
			// it down, and the script continues when it reaches 0.
			localRegisters[5]--;
			if (localRegisters[5] > 0) return true;
			localRegisters[5] = 0;
			localRegisters[1] = 0;
		}
		
		// State 1 with no timed or frame wait means waiting for an event; broadcastEventTo sets
		// state 0 when one of its handlers matches.
		if (localRegisters[1] == 1) return true;
		
		localRegisters[1] = 0;
		
		// Chunk -1 or an unloaded chunk leaves the context idle but not stopped.
		if (localRegisters[2] == -1) return true;
		currentChunk = scriptChunks[localRegisters[2]];
		if (currentChunk == null) return true;

		// Instructions run until one of them waits or returns. Each instruction is an opcode byte,
		// a list of operand type nibbles ended by 6, and then the operands; for example, type byte
		// 0x61 lists one 16-bit operand (low nibble 1) and ends with the high nibble 6.
		while (localRegisters[1] == 0) {
			int start = localRegisters[0];
			int pc = start;
			// Running past the end of the chunk stops the context.
			if (start >= currentChunk.length) 
			{
				markStopped(localRegisters);
				return false;
			}
			
			int code = currentChunk[pc++] & 0xff;
			int intCount = 0;
			int argCount = 0;
			int stringCount = 0;
			int argRegister = 0;
			int size = 0;
			int high;
			// operand types are packed as nibbles, terminated by 6
			do {
				// Nibbles are read low first; a low nibble of 6 ends the list without using the
				// high one.
				byte b = currentChunk[pc++];
				int low = b & 15;
				nibbleBuffer[size++] = (byte) low;
				if (low == 6) break;
				high = b >> 4;
				nibbleBuffer[size++] = (byte) high;
			} while (high != 6);
			
			int sc = 0;
			while (true) {
				// Operands are decoded in nibble order. At the terminator, the program counter is
				// saved past them and the opcode is dispatched.
				byte ops = nibbleBuffer[sc++];
				if (ops == 6) {
					localRegisters[0] = pc;
					dispatch: switch (code) {
					case 2:
						markStopped(localRegisters);
						return false;
					case 3:
						// Jump offsets count from the opcode's own position: an offset of 10 from
						// an instruction at 40 continues at 50.
						localRegisters[0] = start + scriptArgs[0];
						break;
					case 4:
						// Continues at the start of the script with the given id, replacing the
						// current one. If no script has that id, execution goes on after this
						// instruction.
						scratchId = scriptArgs[0];
						for (int i=0; i<scriptIds.length; i++) {
							if (scriptIds[i] == scratchId) {
								localRegisters[2] = i;
								localRegisters[0] = 0;
								localRegisters[1] = 0;
								currentChunk = scriptChunks[localRegisters[2] & 0xff];
								break;
							}
						}
						break;
					case 5:
						// Call: pushes the chunk index and then the return position onto the stack
						// that starts at register 38, two entries per call, and starts the target
						// script at 0. Return (opcode 6) pops them in reverse order.
						scratchId = scriptArgs[0];
						for (int i=0; i<scriptIds.length; i++) {
							if (scriptIds[i] == scratchId) {
								localRegisters[38 + localRegisters[37]] = localRegisters[2];
								localRegisters[37]++;
								localRegisters[38 + localRegisters[37]] = localRegisters[0];
								localRegisters[37]++;
								localRegisters[2] = i;
								localRegisters[0] = 0;
								localRegisters[1] = 0;
								currentChunk = scriptChunks[i];
								break;
							}
						}
						break;
					case 6:
						localRegisters[37]--;
						localRegisters[0] = localRegisters[38 + localRegisters[37]];
						localRegisters[37]--;
						localRegisters[2] = localRegisters[38 + localRegisters[37]];
						currentChunk = scriptChunks[localRegisters[2]];
						break;
					case 8:
						// Variable n is register 22 + n.
						localRegisters[22 + scriptArgs[0]] = scriptArgs[1];
						break;
					case 9: {
						scratchId = scriptArgs[0];
						// Sets scriptArgs[0] consecutive variables, starting at the one named by
						// scriptArgs[1], to the operands that follow.
						short firstRegister = scriptArgs[1];
						for (int i=0; i<scratchId; i++) {
							localRegisters[22 + firstRegister + i] = scriptArgs[2 + i];
						}
						break;
					}
					case 10: {
						// compare by operator character: '!', '+' (>=), '-' (<=), '<', '=', '>'
						boolean condition;
						switch (scriptArgs[1]) {
						case 33:
							condition = scriptArgs[0] != scriptArgs[2];
							break;
						case 43:
							condition = scriptArgs[0] >= scriptArgs[2];
							break;
						case 45:
							condition = scriptArgs[0] <= scriptArgs[2];
							break;
						case 60:
							condition = scriptArgs[0] < scriptArgs[2];
							break;
						case 61:
							condition = scriptArgs[0] == scriptArgs[2];
							break;
						case 62:
							condition = scriptArgs[0] > scriptArgs[2];
							break;
						default:
							condition = false;
							break;
						}
						// Register 21 keeps the result for later tests; a true condition jumps by
						// the offset in the fourth operand.
						localRegisters[21] = condition ? 1 : 0;
						if (condition) {
							localRegisters[0] = start + scriptArgs[3];
						}
						break;
					}
					case 11:
						// Arithmetic by operator character ('*', '+', '-', '/'), with the result
						// stored in the variable named by the fourth operand. The operands are
						// 16-bit but the result is an int, so 300 * 200 gives 60000.
						switch (scriptArgs[1]) {
						case 42:
							localRegisters[22 + scriptArgs[3]] = scriptArgs[0] * scriptArgs[2];
							break;
						case 43:
							localRegisters[22 + scriptArgs[3]] = scriptArgs[0] + scriptArgs[2];
							break;
						case 45:
							localRegisters[22 + scriptArgs[3]] = scriptArgs[0] - scriptArgs[2];
							break;
						case 47:
							localRegisters[22 + scriptArgs[3]] = scriptArgs[0] / scriptArgs[2];
							break;
						default:
							break;
						}
						break;
					case 12:
						// Timed wait: the wake-up time is the current game time plus the 32-bit
						// operand in ms.
						localRegisters[4] = (int) (System.currentTimeMillis() - pauseTotalMs - baseTimeMs) + scriptInts[0];
						localRegisters[1] = 1;
						return true;
					case 13:
						localRegisters[5] = scriptArgs[0];
						localRegisters[1] = 1;
						return true;
					case 14:
						// Waits with no timer until an event handler resumes the context.
						localRegisters[1] = 1;
						return true;
					case 15: {
						// Registers a handler. The event takes the first slot that is empty or
						// already holds it, and the handler address is relative to this
						// instruction. When all seven slots hold other events, the request is
						// dropped; event 0 is ignored.
						short eventId = scriptArgs[0];
						localRegisters[1] = 0;
						if (eventId == 0) break;
						int slot = 0;
						while (true) {
							if (slot >= 7) break dispatch;
							if (localRegisters[7 + slot] == 0 || localRegisters[7 + slot] == eventId) break;
							slot++;
						}
						localRegisters[7 + slot] = eventId;
						localRegisters[14 + slot] = start + scriptArgs[1];
						break;
					}
					case 16: {
						// Records the event with handler address 0 in a free or matching slot,
						// then ends this call without waiting. If the event arrives,
						// broadcastEventTo moves the program counter to 0, the start of the
						// current chunk.
						short eventId = scriptArgs[0];
						localRegisters[1] = 0;
						for (int i=0; i<7; i++) {
							if (localRegisters[7 + i] == 0 || localRegisters[7 + i] == eventId) {
								localRegisters[7 + i] = eventId;
								localRegisters[14 + i] = 0;
								break;
							}
						}
						return true;
					}
					case 19:
						broadcastEvent(scriptArgs[0]);
						break;
					case 20:
						// Drops every handler registered by this context.
						clearWaits(localRegisters);
						break;
					case 21:
						break;
					case 22:
						// A new, empty string table of the given size replaces the old one.
						strings = new String[scriptArgs[0]];
						break;
					case 23:
						strings[scriptArgs[0]] = null;
						// An empty inline string leaves the entry null, which label widgets skip.
						if (!scriptStrings[0].equals("")) {
							strings[scriptArgs[0]] = scriptStrings[0];
						}
						break;
					case 24: {
						short source = scriptArgs[0];
						strings[scriptArgs[1]] = source < 10000 ? strings[source] : dynamicStrings[source - 10000];
						break;
					}
					case 25: {
						// formats %d (number) and %t (tracker time as hh:mm:ss)
						scratchId = scriptArgs[0];
						scratchArg = scriptArgs[1];
						String template = scratchArg < 10000 ? strings[scratchArg] : dynamicStrings[scratchArg - 10000];
						strings[scratchId] = template;
						for (int i=1; i<=scriptArgs[2]; i++) {
							scratchValue = scriptArgs[2 + i];
							// Each argument replaces the first '%' of the text built so far. For
							// %t, a tracker holding 3725000 ms is 3725 s, shown as 01:02:05.
							// Seconds are taken modulo a day, so the hours wrap at 24.
							int percent = template.indexOf("%");
							if (percent == -1) {
								break;
							}
							if (percent > 0) {
								strings[scratchId] = template.substring(0, percent);
							} else {
								strings[scratchId] = "";
							}
							if (template.charAt(percent + 1) == 'd') {
								strings[scratchId] = strings[scratchId] + Integer.toString(scratchValue) + template.substring(percent + 2);
							} else if (template.charAt(percent + 1) == 't') {
								int daySeconds = trackTimes[scratchValue] / 1000 % 86400;
								int seconds = daySeconds % 60;
								int totalMinutes = daySeconds / 60;
								int minutes = totalMinutes % 60;
								int hours = totalMinutes / 60 % 24;
								strings[scratchId] = strings[scratchId] + (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
								strings[scratchId] = strings[scratchId] + template.substring(percent + 2);
							}
							template = strings[scratchId];
						}
						break;
					}
					case 26:
						// Allocates the dynamic string slots, all free.
						dynamicStringKeys = new short[scriptArgs[0]];
						dynamicStrings = new String[scriptArgs[0]];
						for (int i=0; i<scriptArgs[0]; i++) {
							dynamicStringKeys[i] = -1;
							dynamicStrings[i] = null;
						}
						break;
					case 27: {
						// Loads dynamic strings with keys from the first operand to the second
						// from the current locale's file. The file name is the inline base name,
						// '_', the locale code and ".res"; for example, "text" and "en" give
						// "text_en.res". Records are a short key followed by a length-prefixed
						// string. Reading stops at key 0 or at the first key past the range.
						// Records below the range are skipped by their length. Each record reuses
						// the slot with the same key, otherwise the first free slot; with none
						// free it is skipped.
						if (localeIndex < 0) {
							break;
						}
						String name = scriptStrings[0] + "_" + localeStrings[localeIndex][0] + ".res";
						try {
							scratchId = scriptArgs[0];
							scratchArg = scriptArgs[1];
							DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(name));
							short key;
							nextKey: while ((key = stream.readShort()) != 0 && key <= scratchArg) {
								if (key >= scratchId && key <= scratchArg) {
									int slot = 0;
									while (true) {
										if (slot >= dynamicStringKeys.length) {
											stream.skip(stream.readShort());
											continue nextKey;
										}
										if (dynamicStringKeys[slot] == -1 || dynamicStringKeys[slot] == key) {
											break;
										}
										slot++;
									}
									dynamicStrings[slot] = null;
									dynamicStringKeys[slot] = key;
									dynamicStrings[slot] = stream.readUTF();
									continue;
								}
								stream.skip(stream.readShort());
							}
							stream.close();
						} catch (Exception e1) {
						}
						break;
					}
					case 28:
						scratchId = scriptArgs[0];
						scratchArg = scriptArgs[1];
						// Frees every dynamic string whose key lies in the range.
						for (int i=0; i<dynamicStringKeys.length; i++) {
							if (dynamicStringKeys[i] >= scratchId && dynamicStringKeys[i] <= scratchArg) {
								dynamicStringKeys[i] = -1;
								dynamicStrings[i] = null;
							}
						}
						break;
					case 29:
						// Starts a new locale table of the given size with the first locale
						// selected.
						localeStrings = new String[scriptArgs[0]][2];
						localeCount = 0;
						localeIndex = 0;
						break;
					case 30:
						// Appends a locale row of code and display name.
						localeStrings[localeCount][0] = scriptStrings[0];
						localeStrings[localeCount][1] = scriptStrings[1];
						localeCount++;
						break;
					case 31:
						selectLocale(scriptArgs[0]);
						break;
					case 32:
						defaultLocaleIndex = scriptArgs[0];
						break;
					case 34:
						// Creates the runtime entry pool with every entry stopped.
						runtimeEntries = new int[scriptArgs[0]][45];
						for (int i=0; i<scriptArgs[0]; i++) {
							runtimeEntries[i][1] = 2;
						}
						break;
					case 35:
						gcRequested = true;
						break;
					case 37:
						// New image table; previously loaded images are released with the old
						// array.
						images = new Image[scriptArgs[0]];
						break;
					case 38: {
						short imageId = scriptArgs[0];
						try
						{
							// An image slot that is already filled is kept, and a failed load
							// leaves the slot null.
							if (images[imageId] == null) 
							{
								images[imageId] = Image.createImage(scriptStrings[0]);
							}
						}
						catch (Exception e2)
						{
							images[scriptArgs[0]] = null;
						}
						break;
					}
					case 39:
						images[scriptArgs[0]] = null;
						break;
					case 40:
						tileData = new short[scriptArgs[0]][7];
						tileDataCount = 0;
						break;
					case 41:
						// The first six operands form the row; column 6 records the stage so that
						// opcode 69 can drop the row.
						System.arraycopy(scriptArgs, 0, tileData[tileDataCount], 0, 6);
						tileData[tileDataCount][6] = (short) currentStage;
						tileDataCount++;
						break;
					case 42:
						scratchId = scriptArgs[0];
						// Resets the sprite slot tables to the given size, with every slot free.
						tileInfo = new short[scratchId][5];
						tileTexels = new byte[scratchId][];
						tileRowStarts = new short[scratchId][];
						tilePalettes = new short[scratchId][][];	
						spriteSlots = 0;
						for (int i=0; i<scratchId; i++) {
							tileInfo[i][0] = -1;
							tileTexels[i] = null;
							tilePalettes[i] = null;
						}
						break;
					case 43: {
						// Registers an already loaded image as a sprite slot, storing the id, the
						// format from the third operand and the image's size. The slot is the
						// first free one or the one with the same id; when none is left, the
						// request is dropped.
						scratchId = scriptArgs[0];
						int slot = 0;
						while (true) {
							if (slot >= tileInfo.length) break dispatch;
							if (tileInfo[slot][0] == -1 || tileInfo[slot][0] == scratchId) break;
							slot++;
						}
						tileInfo[slot][0] = scratchId;
						tileInfo[slot][1] = scriptArgs[2];
						tileInfo[slot][2] = (short) images[scriptArgs[1]].getWidth();
						tileInfo[slot][3] = (short) images[scriptArgs[1]].getHeight();    
						tileInfo[slot][4] = (short) currentStage;
						if (slot >= spriteSlots) {
							spriteSlots++;
						}
						break;
					}
					case 44:
						// Opcode 44 loads a whole sprite file; opcode 45 loads a rectangle of it
						// given by operands 4 to 7.
						loadTileSprite(scriptArgs[0], scriptStrings[0], (byte) scriptArgs[1], 0, 0, 0, 0);
						break;				
					case 45:
						loadTileSprite(scriptArgs[0], scriptStrings[0], (byte) scriptArgs[1], scriptArgs[3], scriptArgs[4], scriptArgs[5], scriptArgs[6]);
						break;
					case 46:
						// Allocates the tile tables, with every entry marked free.
						Battlefield.tileTextureIndex = new byte[scriptArgs[0]][4];
						Battlefield.tileTable = new short[scriptArgs[0]][5];
						Battlefield.tileKey = new short[scriptArgs[0]];
						for (int i=0; i<scriptArgs[0]; i++) {
							Battlefield.tileTable[i][0] = -1;	
						}
						Battlefield.tileCount = 0;
						break;
					case 47: {
						// Looks up the sprite slot for the fifth operand (-1 when it is 0 or not
						// found). The tile is then defined with that slot's width and a 16-bit
						// colour from colorRgb16. When the table is full, nothing is defined.
						int index = -1;
						if (scriptArgs[4] > 0) {
							for (int i=0; i<spriteSlots; i++) {
								if (tileInfo[i] != null && tileInfo[i][0] == scriptArgs[4]) {
									index = i;
									break;
								}
							}
						}
						// The tile goes into the first free table entry. tileCount is kept at one
						// past the highest used entry and bounds later scans.
						for (int i=0; i<Battlefield.tileTable.length; i++) {
							if (Battlefield.tileTable[i][0] == -1) {
								Battlefield.defineTile(scriptArgs[0], (short) i, scriptArgs[1], scriptArgs[2], (byte) index, (byte) scriptArgs[5],
										index >= 0 ? tileInfo[index][2] : 0, colorRgb16[scriptArgs[3]], scriptArgs[6], scriptArgs[7]);
								Battlefield.tileTextureIndex[i][2] = (byte) scriptArgs[8];
								Battlefield.tileTextureIndex[i][3] = (byte) currentStage;
								if (i >= Battlefield.tileCount) {
									Battlefield.tileCount++;
								}
								break;
							}
						}
						break;
					}
					case 48:
						Battlefield.setupView(scriptArgs[0], scriptArgs[1], scriptArgs[2]);
						// With angleSteps 1024, a turn step starts at baseStepAngle 16 and may grow to
						// 32. turnRateFixed is 8 in 14-bit fixed point and is added once per
						// millisecond.
						stepAngle = Battlefield.angleSteps / 32;
						baseStepAngle = Battlefield.angleSteps / 64;
						maxStepAngle = Battlefield.angleSteps / 32;
						turnRateFixed = (Battlefield.angleSteps << 14) / 128;
						turnAngleFixed = stepAngle << 14;
						// Turn locks and route requests are reset together with the view.
						moveLocked = false;
						hashHeld = false;
						routeSwitchRequested = false;
						break;
					case 49:
						try {
							// The palette file holds a short colour count, a short that is
							// skipped, and then one int per colour.
							DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(scriptStrings[0]));
							short colorCount = stream.readShort();
							stream.readShort();
							colorTable = new int[colorCount];
							colorRgb16 = new short[colorCount];
							for (int x=0; x<colorCount; x++) {
								int tableColor = stream.readInt();
								colorTable[x] = tableColor;
								// Each channel keeps its top four bits: 0x80FF10 gives 8, 15 and
								// 1, packed as 0x8F1. A non-zero colour that would round to 0x000
								// becomes 0x111, so it stays distinct from black.
								int r = ((tableColor & 0xff0000) >> 16) * 16 / 256;
								int g = ((tableColor & 0xff00) >> 8) * 16 / 256;
								int b = (tableColor & 0xff) * 16 / 256;
								if (tableColor != 0 && r == 0 && g == 0 && b == 0) {
									b = 1;
									g = 1;
									r = 1;
								}
								colorRgb16[x] = (short) (r << 8 | g << 4 | b);
							}
							stream.close();
							// Battlefield shares this array rather than a copy.
							Battlefield.colorMasks = colorRgb16;
						} catch (Exception e1) {
						}
						break;
					case 50:
						// The background is reloaded only when the index changes. The file holds a
						// short column height, a short column count, then the shorts column by column.
						if (scriptArgs[0] != Battlefield.backgroundIndex) {
							// The index is stored before loading, so a failed load is not retried
							// for the same index.
							Battlefield.backgroundIndex = scriptArgs[0];
							Battlefield.backgroundBuffer = null;
							try {
								DataInputStream dataInputStream = new DataInputStream(instance.getClass().getResourceAsStream(scriptStrings[0]));
								Battlefield.backgroundColumnHeight = dataInputStream.readShort();
								Battlefield.backgroundColumnCount = dataInputStream.readShort();
								Battlefield.backgroundBuffer = new short[Battlefield.backgroundColumnHeight * Battlefield.backgroundColumnCount];
								int offset = 0;
								for (int column=0; column<Battlefield.backgroundColumnCount; column++) {
									for (int row=0; row<Battlefield.backgroundColumnHeight; row++) {
										Battlefield.backgroundBuffer[offset++] = dataInputStream.readShort();
									}
								}
								dataInputStream.close();
								Battlefield.lastSize = Battlefield.backgroundColumnHeight / Battlefield.viewHeight; 
							} catch (Exception e1) {
							}
						}
						break;
					case 51:
						// Operands are the cell position, the angle in degrees, scale, speed
						// scale, the start and minimum turn speeds and turn-around arc in degrees,
						// the acceleration time and the marker colour index. turnAccel spreads the
						// climb from minimum to start speed over the ninth operand in ms: with
						// 1024 steps, 90 and 45 degrees give 256 and 128, so (128 << 14) / 500 per
						// ms reaches full speed after 500 ms.
						startCol = scriptArgs[0];
						startRow = scriptArgs[1];
						startAngle = scriptArgs[2] * Battlefield.angleSteps / 360;
						startScale = scriptArgs[3];
						speedScale = scriptArgs[4];
						startTurnSpeed = scriptArgs[5] * Battlefield.angleSteps / 360;
						arcAngle = scriptArgs[6] * Battlefield.angleSteps / 360;
						arcAngleFixed = arcAngle << 14;
						minTurnSpeed = scriptArgs[7] * Battlefield.angleSteps / 360;
						maxTurnSpeed = startTurnSpeed;
						turnAccel = (startTurnSpeed - minTurnSpeed << 14) / scriptArgs[8];
						playerMarkerColor = colorTable[scriptArgs[9]];
						break;
					case 52:
						// Wall code tables sized by the operand; each code is filled in by opcode
						// 53.
						charMap = new char[scriptArgs[0]];
						Battlefield.wallTileIds = null;
						paletteColors = null;
						Battlefield.wallTileIds = new short[scriptArgs[0]][4];
						paletteColors = new int[scriptArgs[0]];
						break;
					case 53:
						scratchId = scriptArgs[0];
						// Defines a wall code: its map character, up to four tile table indices
						// looked up by tile id (operands 3 to 6, -1 when absent) and its minimap
						// colour. Tiles must be defined before the codes that use them.
						charMap[scratchId] = (char) scriptArgs[1];
						Battlefield.wallTileIds[scratchId][0] = -1;
						Battlefield.wallTileIds[scratchId][1] = -1;
						Battlefield.wallTileIds[scratchId][2] = -1;
						Battlefield.wallTileIds[scratchId][3] = -1;
						for (int i=0; i<Battlefield.tileCount; i++) {
							if (Battlefield.tileTable[i][0] != -1) {
								if (Battlefield.tileTable[i][0] == scriptArgs[2]) Battlefield.wallTileIds[scratchId][0] = (short) i;
								if (Battlefield.tileTable[i][0] == scriptArgs[3]) Battlefield.wallTileIds[scratchId][1] = (short) i;
								if (Battlefield.tileTable[i][0] == scriptArgs[4]) Battlefield.wallTileIds[scratchId][2] = (short) i;
								if (Battlefield.tileTable[i][0] == scriptArgs[5]) Battlefield.wallTileIds[scratchId][3] = (short) i;
							}
						}
						paletteColors[scratchId] = colorTable[scriptArgs[6]];
						break;
					case 54: {
						// Builds the wall map from characters stored row by row in a data block of
						// the current chunk; operand 3 is that block's position. A character not
						// found in charMap becomes code 0. For a 2 by 2 map "#..#" with '#' as
						// code 1, row 0 is {1,0} and row 1 is {0,1}.
						Battlefield.mapCols = scriptArgs[0];
						Battlefield.mapRows = scriptArgs[1];
						Battlefield.mapWidth = Battlefield.mapCols << 6;
						Battlefield.mapHeight = Battlefield.mapRows << 6;
						Battlefield.wallMap = null;
						Battlefield.visibilityRows = null;
						Battlefield.wallMap = new byte[Battlefield.mapRows][Battlefield.mapCols];
						Battlefield.visibilityRows = new long[Battlefield.mapRows];
						// the map characters follow inside the current chunk
						mapChars = currentChunk;
						mapCharOffset = scriptArgs[2];
						int startOffset = mapCharOffset;
						for (int row=0; row<Battlefield.mapRows; row++) {
							for (int col=0; col<Battlefield.mapCols; col++) {
								Battlefield.wallMap[row][col] = 0;
								for (int j=0; j<charMap.length; j++) {
									if (charMap[j] == currentChunk[startOffset]) {
										Battlefield.wallMap[row][col] = (byte) j;
										break;
									}
								}
								startOffset++;
							}
						}
						break;
					}
					case 57: {
						// Sets one cell to the code of the given character; an unknown character
						// leaves the cell unchanged.
						short col = scriptArgs[0];
						short row = scriptArgs[1];
						scratchChar = (char) scriptArgs[2];
						for (int i=0; i<charMap.length; i++) {
							if (charMap[i] == scratchChar) {
								Battlefield.wallMap[row][col] = (byte) i;
								break;
							}
						}
						break;
					}
					case 58: {
						// Returns the column and row of the first cell holding the character,
						// scanning row by row, or -1 in both variables when there is none.
						scratchChar = (char) scriptArgs[2];
						localRegisters[22 + scriptArgs[0]] = -1;
						localRegisters[22 + scriptArgs[1]] = -1;
						boolean found = false;
						for (int i=0; i<charMap.length; i++) {
							if (charMap[i] == scratchChar) {
								for (int row=0; row<Battlefield.mapRows; row++) {
									for (int col=0; col<Battlefield.mapCols; col++) {
										if (Battlefield.wallMap[row][col] == i) {
											localRegisters[22 + scriptArgs[0]] = col;
											localRegisters[22 + scriptArgs[1]] = row;
											found = true;
											break;
										}
									}
									if (found) break;
								}
								break;
							}
						}				
						break;
					}
					case 59:
						// New unit template table, all empty.
						Battlefield.unitTemplates = new TileMap[scriptArgs[0]];
						for (int i=0; i<Battlefield.unitTemplates.length; i++) {
							Battlefield.unitTemplates[i] = null;
						}
						Battlefield.spriteLimit = 0;
						break;
					case 60: {
						// The template takes the first empty slot, and spriteLimit stays one past
						// the highest slot used.
						TileMap layer = new TileMap(scriptArgs[0], scriptArgs[1], scriptArgs[2], scriptArgs[3]);
						layer.stage = (byte) currentStage;
						for (int i=0; i<Battlefield.unitTemplates.length; i++) {
							if (Battlefield.unitTemplates[i] == null) {
								Battlefield.unitTemplates[i] = layer;
								if (i >= Battlefield.spriteLimit) Battlefield.spriteLimit = i + 1;
								break;
							}
						}
						break;
					}
					case 61: {
						TileMap layer = findUnitTemplate(scriptArgs[0]);
						if (layer != null) {
							layer.initLayer(scriptArgs[1], scriptArgs[2], scriptArgs[3]);
						}
						break;
					}
					case 62: {
						// Sets a template tile to the texture whose tile id is the fourth operand
						// (-1 if none). A width or height of 0 takes the texture's size, and a
						// non-zero fifth operand scales both per mille, so 500 halves them. The
						// size is stored for cell x * tileHeight + y in the template's current
						// layer.
						scratchArg = scriptArgs[3];
						TileMap layer = findUnitTemplate(scriptArgs[0]);
						byte textureIndex = -1;
						for (int i=0; i<Battlefield.tileCount; i++) {
							textureIndex = (byte) i;
							if (Battlefield.tileTable[i][0] != -1 && Battlefield.tileTable[i][0] == scratchArg) {
								break;
							}
							textureIndex = -1;
						}
						if (layer != null) {
							layer.setTile(scriptArgs[1], scriptArgs[2], textureIndex);
							int index = scriptArgs[1] * layer.tileHeight + scriptArgs[2];
							int width = (scriptArgs[5] == 0 && textureIndex != -1) ? Battlefield.tileTable[textureIndex][1] : scriptArgs[5];
							int height = (scriptArgs[6] == 0 && textureIndex != -1) ? Battlefield.tileTable[textureIndex][2] : scriptArgs[6];
							if (scriptArgs[4] != 0) {
								width = width * scriptArgs[4] / 1000;
								height = height * scriptArgs[4] / 1000;
							}
							layer.spriteWidths[layer.currentLayer][index] = (short) width;
							layer.spriteHeights[layer.currentLayer][index] = (short) height;
						}
						break;
					}
					case 63: {
						scratchId = scriptArgs[0];
						TileMap layer = findUnitTemplate(scriptArgs[0]);
						if (layer != null) {
							layer.setProperty(scriptArgs[1], scriptArgs[2]);
						}
						break;
					}
					case 66:
						// The unit tables are reallocated only when more units are needed; every
						// slot is freed either way.
						if (Battlefield.unitTable == null || scriptArgs[0] > Battlefield.unitTable.length) {
							Battlefield.unitTable = new short[scriptArgs[0]][50];
							Battlefield.unitMotion = new int[scriptArgs[0]][7];
							Battlefield.unitTimers = new long[scriptArgs[0]][3];
							Battlefield.unitHandles = new int[scriptArgs[0]][];
							Battlefield.sortedSprites = new short[scriptArgs[0]][];
							Battlefield.unitObjects = new TileMap[scriptArgs[0]];
							Battlefield.unitSpriteIds = new short[scriptArgs[0]];
						}
						for (int u=0; u<Battlefield.unitTable.length; u++) {
							Battlefield.unitTable[u][0] = -1;
							Battlefield.sortedSprites[u] = null;
						}
						Battlefield.unitCount = 0;
						break;
					case 67: {
						// Creates one unit of the given template in the first free unit slot, at
						// the given position and scale; column 43 is set only when the sixth
						// operand is non-zero. commitUnit is then called for it.
						TileMap unitOwner = findUnitTemplate(scriptArgs[1]);
						if (unitOwner != null) {
							int unitSlot = Battlefield.findFreeSlot();
							if (unitSlot != -1) {
								Battlefield.currentUnit = Battlefield.unitTable[unitSlot];
								Battlefield.registerUnit(scriptArgs[0], unitSlot, unitOwner);
								Battlefield.setPosition(scriptArgs[2], scriptArgs[3]);
								Battlefield.setScale(scriptArgs[4]);
								Battlefield.setFrame(0, 0, 0);
								Battlefield.currentUnit[21] = 1;
								if (scriptArgs[5] != 0) {
									Battlefield.currentUnit[43] = scriptArgs[5];
								}
								Battlefield.commitUnit();
							}
						}
						break;
					}
					case 68: {
						// Creates a unit at the centre of every map cell holding the given
						// character; cell (2,3) becomes position (160, 224). When no slot is free,
						// the rest of that row is skipped.
						char unitChar = (char) scriptArgs[0];
						TileMap unitOwner = findUnitTemplate(scriptArgs[1]);
						if (unitOwner != null) {
							int posId = 0;
							for (int row=0; row<Battlefield.mapRows; row++) {
								for (int col=0; col<Battlefield.mapCols; col++) {					
									if (unitChar == mapChars[mapCharOffset + posId]) {
										int unitSlot = Battlefield.findFreeSlot();
										if (unitSlot == -1) break;
										Battlefield.currentUnit = Battlefield.unitTable[unitSlot];
										Battlefield.registerUnit(0, unitSlot, unitOwner);
										Battlefield.setPosition(col * 64 + 32, row * 64 + 32);
										Battlefield.setScale(scriptArgs[2]);
										Battlefield.setFrame(0, 0, 0);							
										Battlefield.currentUnit[21] = 1;
										if (scriptArgs[3] != 0) {
											Battlefield.currentUnit[43] = scriptArgs[3];
										}
									}
									posId++;
								}
							}
						}
						break;
					}
					case 69:
						// releases everything loaded for the current stage or later
						Battlefield.wallMap = null;
						// Frees the map, the map events, and the unit templates, tiles, sprite
						// slots and tileData rows of the current stage or later. It also frees
						// scripts tagged with exactly the current stage, stops all runtime entries
						// and switches to scene mode 1. lastPaintMs is reset so time spent here
						// does not count toward the 4 s gap check in paint.
						sceneMode = 1;
						mapEventCount = 0;
						for (int i=0; i<Battlefield.unitTemplates.length; i++) {
							TileMap template = Battlefield.unitTemplates[i];
							if (template != null && template.stage >= currentStage) {
								Battlefield.unitTemplates[i] = null;					
							}
						}
						if (Battlefield.unitTable != null) {
							for (int i=0; i<Battlefield.unitTable.length; i++) {
								Battlefield.unitTable[i][0] = -1;
							}
						}
						Battlefield.visibilityRows = null;
						for (int i=0; i<runtimeEntries.length; i++) {
							runtimeEntries[i][1] = 2;
						}
						for (int i=0; i<Battlefield.tileCount; i++) {
							if (Battlefield.tileTable[i][0] != -1 && Battlefield.tileTextureIndex[i][3] >= currentStage) {
								Battlefield.tileTable[i][0] = -1;
							}
						}				
						for (int i=0; i<spriteSlots; i++) {
							if (tileInfo[i][0] != -1 && tileInfo[i][4] >= currentStage) {
								tileTexels[i] = null;
								if (tilePalettes[i] != null) {
									for (int j=0; j<tilePalettes[i].length; j++) {
										tilePalettes[i][j] = null;
									}
									tilePalettes[i] = null;
								}
								tileRowStarts[i] = null;
								tileInfo[i][0] = -1;
							}
						}					
						// tileData rows are removed only from the end while their stage is current
						// or later, so a row from an older stage stops the removal.
						for (int i = tileDataCount - 1; i >= 0 && tileData[i][6] >= currentStage; i--) {
							tileData[i][0] = 0;
							tileDataCount--;
						}
						unloadScripts(currentStage);
						keyPending = false;
						released = false;
						lastPaintMs = System.currentTimeMillis();
						System.gc();
						break;
					case 70:
						if (scriptArgs[0] == -1)
						{
							// An operand of -1 advances the level by one; any other value sets it.
							currentLevel++;
						}
						else
						{
							currentLevel = scriptArgs[0];
						}
						sceneMode = 1;
						break;
					case 71:
						// Places the player at the centre of the start cell (64 units per cell,
						// with 14-bit fixed point copies), sets the heading and turn speed,
						// commits every live unit again and switches to scene mode 0. Input left
						// over from earlier scenes is cleared, so no movement starts by itself.
						Battlefield.projectionScale = startScale;
						Battlefield.playerX = (startCol << 6) + 32;
						Battlefield.playerY = (startRow << 6) + 32;
						Battlefield.playerXFixed = Battlefield.playerX << 14;
						Battlefield.playerYFixed = Battlefield.playerY << 14;
						Battlefield.setAngle(startAngle);
						Battlefield.setTurnSpeed(startTurnSpeed);
						Battlefield.speedScale = speedScale;
						Battlefield.updateVelocity();
						
						for (int i=0; i<Battlefield.unitCount; i++) {	
							if (Battlefield.unitTable[i][0] != -1) {
								Battlefield.currentUnit = Battlefield.unitTable[i];
								Battlefield.commitUnit();
							}
						}
						
						sceneMode = 0;	
						
						Battlefield.resetState();
						
						keyPending = false;
						released = false;				
						firePressed = false;
						leftPressed = false;
						rightPressed = false;
						upPressed = false;
						downPressed = false;
						lastKeyCode = 0;
						Battlefield.movingBackward = false;
						Battlefield.movingForward = false;
						Battlefield.turnNegativeFlag = false;
						Battlefield.turnPositiveFlag = false;
						Battlefield.turning = false;
						break;
					case 72:
						sceneMode = scriptArgs[0];
						break;
					case 73:
						// Stops the engine and ends the MIDlet.
						running = false;
						midlet.notifyDestroyed();
						break;
					case 74:
						flashColorIndex = scriptArgs[0];
						break;
					case 96:
						spendResource(scriptArgs[0]);
						break;
					case 102:
						// New resource table; resources are appended by opcode 103.
						resourceTable = new int[scriptArgs[0]][10];
						resourceCount = 0;
						break;
					case 103:
						// Adds a resource with value 0, the maximum from the second operand and
						// the event from the eighth. The four tile ids are stored as tileData
						// indices (0 stays 0, an unknown id gives -1), so those tiles must be
						// defined first.
						resourceTable[resourceCount][0] = scriptArgs[0];
						resourceTable[resourceCount][1] = 0;
						resourceTable[resourceCount][2] = scriptArgs[1];
						for (int i=0; i<4; i++) {
							resourceTable[resourceCount][3 + i] = scriptArgs[3 + i];
							if (resourceTable[resourceCount][3 + i] != 0) {
								resourceTable[resourceCount][3 + i] = findTileIndex(resourceTable[resourceCount][3 + i]);
							}
						}				
						resourceTable[resourceCount][7] = scriptArgs[7];
						resourceTable[resourceCount][8] = 0;
						resourceTable[resourceCount][9] = -1;
						resourceCount++;
						break;
					case 104: {
						scratchId = scriptArgs[0];
						scratchArg = scriptArgs[2];
						int resourceSlot = findResourceIndex(scratchId);
						if (resourceSlot >= 0) {
							// Changes a resource by operator character: '#' sets its display mode
							// and marks its widget dirty, while '*', '+', '-', '/' and '=' change
							// its value. Afterwards the value is capped at the maximum; this
							// opcode sets no lower bound.
							switch (scriptArgs[1]) {
							case 35:
								resourceTable[resourceSlot][8] = scratchArg;
								if (resourceTable[resourceSlot][9] >= 0) {
									widgets[resourceTable[resourceSlot][9]][14] = 1;
								}
								break;
							case 42:
								resourceTable[resourceSlot][1] *= scratchArg;
								break;
							case 43:
								resourceTable[resourceSlot][1] += scratchArg;
								break;
							case 45:
								resourceTable[resourceSlot][1] -= scratchArg;
								break;
							case 47:
								resourceTable[resourceSlot][1] /= scratchArg;
								break;
							case 61:
								resourceTable[resourceSlot][1] = scratchArg;
								break;
							default:
								break;
							}
							if (resourceTable[resourceSlot][1] > resourceTable[resourceSlot][2]) {
								resourceTable[resourceSlot][1] = resourceTable[resourceSlot][2];
							}	
						}
						break;
					}
					case 105: {
						scratchId = scriptArgs[0];
						scratchArg = scriptArgs[1];
						// Reads a resource value into a variable, or -1 for an unknown id.
						localRegisters[22 + scratchArg] = -1;
						int resourceSlot = findResourceIndex(scratchId);
						if (resourceSlot >= 0) {
							localRegisters[22 + scratchArg] = resourceTable[resourceSlot][1];
						}
						break;
					}
					case 106:
						// Selects the current resource by id, or none, and marks its icon widget
						// dirty.
						currentResource = -1;
						for (int i=0; i<resourceCount; i++) {
							if (resourceTable[i][0] == scriptArgs[0]) {
								currentResource = i;
								if (resourceTable[i][9] >= 0) {
									widgets[resourceTable[i][9]][14] = 1;
								}						
								break;
							}
						}
						break;
					case 107:
						routeIds = new int[scriptArgs[0]];
						routeScripts = new int[scriptArgs[0]];
						routeCount = 0;
						break;
					case 108:
						// Appends a route; the last one added becomes current.
						routeIds[routeCount] = scriptArgs[0];
						routeScripts[routeCount] = scriptArgs[1];
						currentRoute = routeCount;
						routeCount++;
						break;
					case 109:
						scratchId = scriptArgs[0];
						// Clears the overlay sprites, selects the route with the given id, sends
						// event 131 and starts the route's script in a free context, passing this
						// context's variables. currentRoute stays -1 when the id is unknown.
						layerSprites = null;
						layerPos = null;		
						currentRoute = -1;
						for (int i=0; i<routeCount; i++) {
							if (routeIds[i] == scratchId) {
								currentRoute = i;
								broadcastEvent(131);
								spawnScript(routeScripts[i], entities, localRegisters);
								break;
							}
						}
						break;
					case 110:
						// viewRange is a percentage of Battlefield's screen width: 50 with a width
						// of 128 gives 64.
						viewRadius = scriptArgs[0];
						viewRange = scriptArgs[1] * Battlefield.screenWidth / 100;
						damage = scriptArgs[2];
						triggerResource = scriptArgs[3];
						layerSprites = new short[scriptArgs[4]][];
						layerPos = new short[scriptArgs[4]][3];
						Battlefield.spriteRange = viewRange;
						Battlefield.maxSpriteRadius = viewRadius;
						break;
					case 111: {
						scratchId = scriptArgs[0];
						// Horizontal mode 1 measures the offset from the right edge of the view
						// and mode 2 from its centre; the vertical modes do the same from the
						// bottom and the middle. With a view 128 wide, offset 4 and a 40-pixel
						// sprite, mode 1 gives x 84 and mode 2 gives 48. An unknown tile id leaves
						// the sprite empty.
						scratchArg = scriptArgs[2];
						layerPos[scratchId][0] = scriptArgs[1];
						int gOffsetX = scriptArgs[5];
						int gOffsetY = scriptArgs[6];			
						layerSprites[scratchId] = null;
						int tileIndex = findTileIndex(scratchArg);
						if (tileIndex >= 0) {
							layerSprites[scratchId] = tileData[tileIndex];
							if (scriptArgs[3] == 1) gOffsetX = Battlefield.bufferWidth - gOffsetX - layerSprites[scratchId][4];
							if (scriptArgs[3] == 2) gOffsetX = Battlefield.bufferWidth / 2 + gOffsetX - layerSprites[scratchId][4] / 2;					
							if (scriptArgs[4] == 1) gOffsetY = Battlefield.bufferHeight - gOffsetY - layerSprites[scratchId][5];
							if (scriptArgs[4] == 2) gOffsetY = Battlefield.bufferHeight / 2 + gOffsetY - layerSprites[scratchId][5] / 2;
							layerPos[scratchId][0] = scriptArgs[1];
							layerPos[scratchId][1] = (short) gOffsetX;
							layerPos[scratchId][2] = (short) gOffsetY;					
						}				
						break;
					}
					case 112:
						activeLayer = scriptArgs[0];
						break;
					case 113:
						// Applies damage to the nearest sprite only if this frame's fire request
						// became a shot. It notifies event 128, and also event 129 when column 6
						// drops to 0 or below.
						if (shotFired && Battlefield.nearestSprite != null) {
							Battlefield.currentUnit = Battlefield.nearestSprite;
							Battlefield.nearestSprite[6] -= damage;
							Battlefield.notifyEvent(128, null);
							if (Battlefield.nearestSprite[6] <= 0) {
								Battlefield.notifyEvent(129, null);
							}
						}
						break;
					case 114:
						scratchId = scriptArgs[1];
						// Reads a value into a variable, -1 by default. Key 104 gives vibration;
						// 114 and 115 the pixel offset and width of the caret character in the
						// entry widget; 149 damage while a route is active; 150 and 151 the player
						// position; 152 the heading in degrees (256 of 1024 steps is 90); 153
						// sound; 154 difficulty; 155 the level. Any other key comes from the
						// property map.
						localRegisters[22 + scratchId] = -1;
						switch (scriptArgs[0]) {
						case 104:
							localRegisters[22 + scratchId] = vibrateEnabled ? 1 : 0;
							break;
						case 114:
							localRegisters[22 + scratchId] = fonts[widgets[entryWidget][15]].stringWidth(strings[widgets[entryWidget][5]].substring(0, entryCaret));
							break;
						case 115:
							localRegisters[22 + scratchId] = fonts[widgets[entryWidget][15]].charWidth(strings[widgets[entryWidget][5]].charAt(entryCaret));
							break;
						case 149:
							if (currentRoute >= 0) {
								localRegisters[22 + scratchId] = damage;
							}
							break;
						case 150:
							localRegisters[22 + scratchId] = Battlefield.playerX;
							break;
						case 151:
							localRegisters[22 + scratchId] = Battlefield.playerY;
							break;
						case 152:
							localRegisters[22 + scratchId] = Battlefield.heading * 360 / Battlefield.angleSteps;
							break;
						case 153:
							localRegisters[22 + scratchId] = soundEnabled ? 1 : 0;
							break;
						case 154:
							localRegisters[22 + scratchId] = difficulty;
							break;
						case 155:
							localRegisters[22 + scratchId] = currentLevel;
							break;
						default:
							for (int i=0; i<10; i++) {
								if (propKeys[i] == scriptArgs[0]) {
									localRegisters[22 + scratchId] = propValues[i];
									break;
								}
							}
							break;
						}
						break;
					case 115:
						scratchId = scriptArgs[0];
						// Keys 104 and 154 set vibration and difficulty. Any other key updates the
						// property entry with the same key, or takes the first free entry; when
						// all ten hold other keys, the value is dropped.
						switch (scratchId) {
						case 104:
							vibrateEnabled = scriptArgs[1] == 1;
							break;
						case 154:
							difficulty = scriptArgs[1];
							break;
						default: {
							int freeSlot = -1;
							for (int i=0; i<10; i++) {
								if (propKeys[i] == 0 && freeSlot == -1) {
									freeSlot = i;
								}
								if (propKeys[i] == scratchId) {
									propValues[i] = scriptArgs[1];
									freeSlot = -1;
									break;
								}
							}
							if (freeSlot >= 0) {
								propKeys[freeSlot] = scratchId;
								propValues[freeSlot] = scriptArgs[1];
							}
							break;
						}
						}
						break;
					case 116:
						// Returns the player position, or with a non-zero distance the point that
						// far ahead along the heading. The trigonometric tables use 14-bit fixed
						// point, hence the shift, and the y offset is subtracted.
						localRegisters[22 + scriptArgs[0]] = Battlefield.playerX;
						localRegisters[22 + scriptArgs[1]] = Battlefield.playerY;
						if (scriptArgs[2] != 0) {
							localRegisters[22 + scriptArgs[0]] += Battlefield.cosOf(Battlefield.heading) * scriptArgs[2] >> 14;
							localRegisters[22 + scriptArgs[1]] -= Battlefield.sinTableShort[Battlefield.heading] * scriptArgs[2] >> 14;
						}
						break;
					case 119:
						// The event table is reallocated only when more rows are needed; the count
						// always restarts at 0.
						if (mapEvents == null || scriptArgs[0] > mapEvents.length) {
							mapEvents = null;
							mapEvents = new short[scriptArgs[0]][6];
						}
						mapEventCount = 0;
						break;
					case 120: {
						// Adds one map event per cell holding the character, all sharing the id
						// and the enter and leave events; the table must have room for all of
						// them.
						scratchChar = (char) scriptArgs[1];
						int posId = 0;
						for (int row=0; row<Battlefield.mapRows; row++) {
							for (int col=0; col<Battlefield.mapCols; col++) {
								if (scratchChar == mapChars[mapCharOffset + posId]) {
									mapEvents[mapEventCount][0] = scriptArgs[0];
									mapEvents[mapEventCount][1] = (short) col;
									mapEvents[mapEventCount][2] = (short) row;
									mapEvents[mapEventCount][3] = 0;
									mapEvents[mapEventCount][4] = scriptArgs[2];
									mapEvents[mapEventCount][5] = scriptArgs[3];
									mapEventCount++;
								}
								posId++;
							}
						}
						break;
					}
					case 121:
						widgets = null;
						// New widget table and layer stack, with three shorts per nesting level.
						widgets = new short[scriptArgs[0]][16];
						widgetStack = new short[scriptArgs[1] * 3];
						widgetStackTop = 0;
						layerEnd = 0;
						break;
					case 122:
						// Saves the current layer start and the scroll and entry widgets; widgets
						// added from here on form a new layer drawn on its own.
						widgetStack[widgetStackTop++] = layerStart;
						widgetStack[widgetStackTop++] = (short) scrollWidget;
						widgetStack[widgetStackTop++] = (short) entryWidget;
						layerStart = layerEnd;
						scrollWidget = -1;
						entryWidget = -1;
						needsRepaint = true;
						break;
					case 123:
						// Pops in reverse push order and drops every widget added since the
						// matching push.
						entryWidget = widgetStack[--widgetStackTop];
						scrollWidget = widgetStack[--widgetStackTop];
						layerEnd = layerStart;
						layerStart = widgetStack[--widgetStackTop];
						break;
					case 124:
						scratchId = scriptArgs[0];
						// Id 0 forces a full redraw; otherwise it marks the first widget with that
						// id dirty.
						if (scratchId == 0) {
							needsRepaint = true;
							break;
						}
						for (int i=0; i<layerEnd; i++) {
							if (widgets[i][0] == scratchId) {
								widgets[i][14] = 1;
								break;
							}
						}
						break;
					case 125:
						// Adds a full-screen fill widget (type 99) with the colour index from the
						// second operand.
						widgets[layerEnd][0] = scriptArgs[0];
						widgets[layerEnd][1] = 99;
						widgets[layerEnd][2] = scriptArgs[1];
						layerEnd++;
						break;
					case 126:
						// Adds the 3D view widget (type 0) and sets the view origin.
						widgets[layerEnd][0] = scriptArgs[0];
						widgets[layerEnd][1] = 0;
						tileOriginX = scriptArgs[1];
						tileOriginY = scriptArgs[2];
						layerEnd++;
						break;
					case 127: {
						scratchId = scriptArgs[1];
						// Adds a tile widget only when the tile id is known.
						int tileIndex = findTileIndex(scratchId);
						if (tileIndex >= 0) {
							widgets[layerEnd][0] = scriptArgs[0];
							widgets[layerEnd][1] = 1;
							widgets[layerEnd][2] = scriptArgs[2];
							widgets[layerEnd][3] = scriptArgs[3];
							widgets[layerEnd][4] = scriptArgs[4];
							widgets[layerEnd][5] = (short) tileIndex;
							widgets[layerEnd][14] = 1;
							widgets[layerEnd][15] = 1;
							layerEnd++;
						}
						break;
					}
					case 128: {
						// Adds a resource bar only when the resource exists. Column 11 starts at
						// -1, so the first frame draws it.
						scratchId = scriptArgs[1];
						scratchArg = scriptArgs[8];
						int resourceSlot = findResourceIndex(scratchId);
						if (resourceSlot >= 0) {
							widgets[layerEnd][0] = scriptArgs[0];
							widgets[layerEnd][1] = 2;
							widgets[layerEnd][2] = scriptArgs[2];
							widgets[layerEnd][3] = scriptArgs[3];
							widgets[layerEnd][4] = scriptArgs[9];
							widgets[layerEnd][5] = (short) resourceSlot;
							widgets[layerEnd][6] = scriptArgs[4];
							widgets[layerEnd][7] = scriptArgs[5];
							widgets[layerEnd][8] = scriptArgs[6];
							widgets[layerEnd][9] = scriptArgs[7];
							widgets[layerEnd][10] = (short) findTileIndex(scratchArg);
							widgets[layerEnd][11] = -1;
							widgets[layerEnd][14] = 1;
							layerEnd++;
						}
						break;
					}
					case 129:
						// The icon widget records its index in the resource's column 9, so later
						// changes to that resource through opcodes 104 and 106 mark the widget
						// dirty.
						scratchId = scriptArgs[1];
						scratchArg = scriptArgs[4];
						widgets[layerEnd][0] = scriptArgs[0];
						widgets[layerEnd][1] = 6;
						widgets[layerEnd][2] = scriptArgs[2];
						widgets[layerEnd][3] = scriptArgs[3];
						widgets[layerEnd][4] = scriptArgs[5];
						widgets[layerEnd][6] = -1;
						widgets[layerEnd][7] = -1;
						widgets[layerEnd][8] = (short) findTileIndex(scratchArg);
						widgets[layerEnd][14] = 1;
						widgets[layerEnd][5] = -1;
						if (scratchId != 0) {
							int resourceSlot = findResourceIndex(scratchId);
							if (resourceSlot >= 0) {
								widgets[layerEnd][5] = (short) resourceSlot;
								resourceTable[resourceSlot][9] = layerEnd;
							}
						}
						layerEnd++;
						break;
					case 130:
						// Creates the minimap image, cell size, repaint radius and background
						// colour; the sixth operand enables key 1 to toggle it.
						renderWidth = scriptArgs[0];
						renderHeight = scriptArgs[1];
						minimapImage = Image.createImage(renderWidth, renderHeight);
						minimapGraphics = minimapImage.getGraphics();
						cellSize = scriptArgs[2];
						viewRadiusTiles = scriptArgs[3];
						minimapEnabled = scriptArgs[6] == 1;
						minimapColor = colorTable[scriptArgs[5]];
						break;
					case 131: {
						// Paints every cell holding the character into the minimap in the given
						// colour.
						char tileChar = (char) scriptArgs[0];
						int index = 0;
						for (int row=0; row<Battlefield.mapRows; row++) {
							for (int col=0; col<Battlefield.mapCols; col++) {
								if (tileChar == mapChars[mapCharOffset + index]) {
									minimapGraphics.setColor(colorTable[scriptArgs[1]]);
									minimapGraphics.fillRect(boardOffsetX + col * cellSize, boardOffsetY + row * cellSize, cellSize, cellSize);
								}
								index++;
							}
						}
						break;
					}
					case 132:
						widgets[layerEnd][0] = scriptArgs[0];
						widgets[layerEnd][1] = 3;
						widgets[layerEnd][2] = scriptArgs[1];
						widgets[layerEnd][3] = scriptArgs[2];
						widgets[layerEnd][4] = scriptArgs[4];
						widgets[layerEnd][14] = 1;
						// Adds the minimap widget, clears the minimap and centres the map in it:
						// an image 100 wide with 20 columns of 4 pixels gives a left offset of 10.
						minimapVisible = scriptArgs[3] == 1;
						minimapGraphics.setColor(minimapColor);
						minimapGraphics.fillRect(0, 0, renderWidth, renderHeight);
						boardOffsetX = renderWidth / 2 - Battlefield.mapCols * cellSize / 2;
						boardOffsetY = renderHeight / 2 - Battlefield.mapRows * cellSize / 2;
						layerEnd++;
						break;
					// 133: label, 134: text entry, 135: scrolling text window
					case 133:
					case 134:
					case 135:
						widgets[layerEnd][0] = scriptArgs[0];
						// Columns 11 and 12 hold the box's top-left corner. It equals the anchor
						// point for left alignment, is x minus the width for right alignment and x
						// minus half the width for centring, so a right-aligned label anchored at
						// x 100 with width 60 has its box starting at 40.
						widgets[layerEnd][2] = scriptArgs[3];
						widgets[layerEnd][3] = scriptArgs[4];
						widgets[layerEnd][5] = scriptArgs[2];
						widgets[layerEnd][6] = scriptArgs[5];
						widgets[layerEnd][7] = scriptArgs[6];
						widgets[layerEnd][8] = scriptArgs[7];
						widgets[layerEnd][9] = scriptArgs[8];
						widgets[layerEnd][14] = 1;
						widgets[layerEnd][11] = scriptArgs[3];
						widgets[layerEnd][12] = scriptArgs[4];

						switch (scriptArgs[9]) {
						case 0:
							widgets[layerEnd][10] = (short) (Graphics.LEFT | Graphics.TOP);
							break;
						case 1:
							widgets[layerEnd][10] = (short) (Graphics.RIGHT | Graphics.TOP);
							widgets[layerEnd][11] = (short) (scriptArgs[3] - scriptArgs[5]);
							break;
						case 2:
							widgets[layerEnd][10] = (short) (Graphics.HCENTER | Graphics.TOP);
							widgets[layerEnd][11] = (short) (scriptArgs[3] - scriptArgs[5] / 2);
							break;
						default:
							break;
						}
						
						widgets[layerEnd][15] = -1;
						// The font id is looked up in the font table; -1 when there is no match.
						for (int i=0; i<fontCount; i++) {
							if (fontInfo[i][0] == scriptArgs[1]) {
								widgets[layerEnd][15] = (short) i;
								break;
							}
						}
						
						// Opcode 135 creates type 7 and resets scrolling; opcodes 133 and 134
						// create type 4, and 134 also becomes the text entry widget with its
						// character set.
						if (code == 135) {
							widgets[layerEnd][1] = 7;
							scrollOffset = 0;
							scrollWidget = layerEnd;
							widgets[layerEnd][4] = scriptArgs[12];
							scrollSpeed = scriptArgs[10];
							lineGap = scriptArgs[11];
						} else if (code == 134) {
							widgets[layerEnd][1] = 4;
							entryWidget = layerEnd;
							entryText = scriptStrings[0];
							entryCaret = 0;
							widgets[layerEnd][4] = scriptArgs[10];
						} else {
							widgets[layerEnd][1] = 4;
							widgets[layerEnd][4] = scriptArgs[10];
						}
						layerEnd++;
						break;
					case 136:
						widgets[layerEnd][0] = scriptArgs[0];
						widgets[layerEnd][1] = 10;
						widgets[layerEnd][2] = scriptArgs[1];
						widgets[layerEnd][3] = scriptArgs[2];
						widgets[layerEnd][5] = scriptArgs[3];
						widgets[layerEnd][6] = scriptArgs[4];
						widgets[layerEnd][7] = scriptArgs[5];
						widgets[layerEnd][8] = scriptArgs[6];
						widgets[layerEnd][9] = scriptArgs[7];
						widgets[layerEnd][10] = scriptArgs[8];
						widgets[layerEnd][11] = (short) (scriptArgs[9] == 0 ? 0 : 1);
						widgets[layerEnd][12] = scriptArgs[10];
						widgets[layerEnd][4] = scriptArgs[11];				
						widgets[layerEnd][14] = 1;			
						layerEnd++;
						break;
					case 137:
						widgets[layerEnd][0] = scriptArgs[0];
						widgets[layerEnd][1] = 98;
						widgets[layerEnd][2] = scriptArgs[1];
						widgets[layerEnd][5] = scriptArgs[2];
						widgets[layerEnd][6] = scriptArgs[3];
						widgets[layerEnd][7] = scriptArgs[4];
						widgets[layerEnd][4] = scriptArgs[5];
						widgets[layerEnd][14] = 1;			
						layerEnd++;
						break;
					case 138: {
						// draws lines, circles or rectangles through a list of points
						short gOffsetX = scriptArgs[1];
						short gOffsetY = scriptArgs[2];
						scratchId = scriptArgs[5];
						scratchArg = scriptArgs[6];
						short gPointCount = scriptArgs[7];
						// Points follow from the ninth operand on, as x, y pairs offset by
						// operands 2 and 3. Shape 0 joins them with lines, 1 and 2 draw outlined
						// or filled circles of diameter operand 6 with their top-left at each
						// point, and 3 fills rectangles of operand 6 by operand 7.
						bufferGraphics.setColor(colorTable[scriptArgs[3]]); 
						bufferGraphics.setStrokeStyle(scriptArgs[4] == 0 ? Graphics.SOLID : Graphics.DOTTED);
						int gY = 0;
						int gX = 0;
						int gIndex = 8;     
						for (int i=0; i<gPointCount; i++) {
							int gLastX = gX;
							int gLastY = gY;
							gX = scriptArgs[gIndex++] + gOffsetX;
							gY = scriptArgs[gIndex++] + gOffsetY;
							switch (scriptArgs[0]) {
							case 0:
								if (i > 0) bufferGraphics.drawLine(gLastX, gLastY, gX, gY);	
								break;
							case 1:
								bufferGraphics.drawArc(gX, gY, scratchId, scratchId, 0, 359);	
								break;
							case 2:
								bufferGraphics.fillArc(gX, gY, scratchId, scratchId, 0, 359);
								break;	
							case 3:
								bufferGraphics.fillRect(gX, gY, scratchId, scratchArg);
								break;
							default:
								break;
							}
						}
						break;
					}
					case 139:
						// New font tables; fonts are appended by opcode 141.
						fontInfo = new int[scriptArgs[0]][];
						charLines = new char[scriptArgs[0]][];
						fonts = new Font[scriptArgs[0]];
						fontCount = 0;
						break;
					case 141:
						// Face and size come from indices 0 to 2. The style bits are 4 bold, 2
						// italic and 1 underlined, so 6 gives bold italic.
						fontInfo[fontCount] = new int[2];
						fontInfo[fontCount][0] = scriptArgs[0];
						fontInfo[fontCount][1] = 1;
						fontFace = 0;
						switch (scriptArgs[1]) {
							case 0: fontFace = Font.FACE_SYSTEM; break;
							case 1: fontFace = Font.FACE_MONOSPACE; break;
							case 2: fontFace = Font.FACE_PROPORTIONAL; break;
							default: break;
						}
						fontSize = 0;
						switch (scriptArgs[3]) {
							case 0: fontSize = Font.SIZE_SMALL; break;
							case 1: fontSize = Font.SIZE_MEDIUM; break;
							case 2: fontSize = Font.SIZE_LARGE; break;
							default: break;
						}
						fontStyle = 0;
						scratchId = scriptArgs[2];
						if ((scratchId & 4) != 0) fontStyle = Font.STYLE_BOLD;
						if ((scratchId & 2) != 0) fontStyle |= Font.STYLE_ITALIC;
						if ((scratchId & 1) != 0) fontStyle |= Font.STYLE_UNDERLINED;
						fonts[fontCount] = Font.getFont(fontFace, fontStyle, fontSize);
						fontCount++;
						break;
					case 142:
						menuItems = null;
						// New menu with the cursor placed on the given item.
						menuItems = new short[scriptArgs[0]][10];
						menuCursor = scriptArgs[1];
						menuCount = 0;
						break;
					case 143:
						// Adds an item that only sends its event.
						menuItems[menuCount][0] = scriptArgs[0];
						menuItems[menuCount][1] = 0;
						menuItems[menuCount][2] = scriptArgs[1];
						menuCount++;
						break;
					case 144: {
						// Adds an item with options and copies the initially selected option's
						// text into the target string.
						menuItems[menuCount][0] = scriptArgs[0];
						menuItems[menuCount][1] = 1;
						menuItems[menuCount][2] = scriptArgs[1];
						menuItems[menuCount][3] = scriptArgs[2];
						menuItems[menuCount][4] = scriptArgs[3];
						menuItems[menuCount][5] = scriptArgs[4];
						for (int i=0; i<scriptArgs[2]; i++) {
							menuItems[menuCount][6 + i] = scriptArgs[5 + i];
						}
						short value = menuItems[menuCount][6 + menuItems[menuCount][4]];
						strings[menuItems[menuCount][5]] = (value < 10000) ? strings[value] : dynamicStrings[value - 10000];
						menuCount++;
						break;
					}
					case 145:
						// Adds a locale item whose options are the locale display names, starting
						// from the current locale.
						menuItems[menuCount][0] = scriptArgs[0];
						menuItems[menuCount][1] = 2;
						menuItems[menuCount][2] = scriptArgs[1];
						menuItems[menuCount][3] = (short) localeCount;
						menuItems[menuCount][4] = (short) ((localeIndex < 0) ? 0 : localeIndex);
						menuItems[menuCount][5] = scriptArgs[2];
						strings[menuItems[menuCount][5]] = localeStrings[menuItems[menuCount][4]][1];
						menuCount++;
						break;
					case 146:
						scratchId = scriptArgs[0];
						scratchArg = scriptArgs[1];
						// Reads the selected option of the item with the given id into a variable,
						// or -1 when there is no such item.
						localRegisters[22 + scratchArg] = -1;
						for (int i=0; i<menuCount; i++) {
							if (menuItems[i][0] == scratchId) {
								localRegisters[22 + scratchArg] = menuItems[i][4];
								break;
							}
						}
						break;
					case 147: {
						// Adds a visibility switch bound to the menu item with the given id (-1
						// when it is not found).
						scratchId = scriptArgs[0];
						int foundIndex = -1;
						for (int i=0; i<menuCount; i++) {
							if (scratchId == menuItems[i][0]) {
								foundIndex = i;
								break;
							}
						}
						widgets[layerEnd][0] = 0;
						widgets[layerEnd][1] = 5;
						widgets[layerEnd][2] = (short) foundIndex;
						widgets[layerEnd][3] = scriptArgs[1];
						layerEnd++;
						break;
					}
					case 148:
						// Sets a column of a widget in the current layer. Mode 1 translates the
						// value from a tile id to its tileData index, and mode 2 from a resource
						// id to its row.
						scratchId = scriptArgs[0];
						for (int i=layerStart; i<layerEnd; i++) {
							if (widgets[i][0] == scratchId) {
								scratchArg = scriptArgs[3];
								if (scriptArgs[2] == 1) scratchArg = (short) findTileIndex(scratchArg);
								else if (scriptArgs[2] == 2) scratchArg = (short) findResourceIndex(scratchArg);
								widgets[i][scriptArgs[1]] = scratchArg;						
								break;
							}
						}
						break;
					case 150:
						currentStage = scriptArgs[0];
						break;
					case 151:
						// Loads the scripts in the id range from a pack, tagged with the current
						// stage.
						loadScripts(scriptStrings[0], currentStage, scriptArgs[0], scriptArgs[1]);
						break;
					case 152:
						// Frees the bytecode of the scripts in the id range.
						for (int i=0; i<scriptCount; i++) {
							if (scriptIds[i] >= scriptArgs[0] && scriptIds[i] <= scriptArgs[1]) {
								scriptChunks[i] = null;
							}
						}
						System.gc();
						break;
					case 153: {
						// Loads script ids from 10000 + currentLevel * 100 to 99 beyond it; 3 loads
						// 10300 to 10399.
						int firstScriptId = 10000 + currentLevel * 100;
						loadScripts(scriptStrings[0], currentStage, firstScriptId, firstScriptId + 99);
						break;
					}
					case 154:
						// Returns the first script id of the current level in variable 0.
						localRegisters[22] = 10000 + currentLevel * 100;
						break;
					case 155:
						saveSettings();
						break;
					case 156:
						loadSettings();
						break;			
					case 157:
						// Enables pausing on hide and on long gaps between paints.
						pauseOnHide = scriptArgs[0] == 1;
						break;
					case 158:
						pauseScriptId = scriptArgs[0];
						break;
					case 159:
						// Ends the pause: with quitting cleared and suspended still set, the next
						// paint adds the pause length and resumes normal frames.
						sceneMode = savedSceneMode;
						quitting = false;
						keyPending = false;
						released = false;
						firePressed = false;
						leftPressed = false;
						rightPressed = false;
						upPressed = false;
						downPressed = false;
						Battlefield.movingBackward = false;
						Battlefield.movingForward = false;
						Battlefield.turnNegativeFlag = false;
						Battlefield.turnPositiveFlag = false;
						Battlefield.turning = false;
						break;
					case 160:
						// New sound tables of the given size.
						soundCount = scriptArgs[0];
						sounds = new Sound[soundCount];
						soundPayloads = new byte[soundCount][];
						soundBytes = new byte[soundCount][];
						break;
					case 161:
						try 
						{
							// Reads the whole resource into memory and creates a Sound from it.
							// The second operand selects format 1 or 5, and -1 otherwise. Any
							// failure leaves the slot null.
							soundBytes[scriptArgs[0]] = null;
							InputStream stream = instance.getClass().getResourceAsStream(scriptStrings[0]);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							for (int value = stream.read(); value >= 0; value = stream.read()) {
								baos.write(value);
							}
							stream.close();
							soundBytes[scriptArgs[0]] = baos.toByteArray();
							int format = -1;
							switch (scriptArgs[1])
							{
							case 0:
								format = 1;
								break;
							case 1:
								format = 5;
								break;
							default:
								break;
							}
							sounds[scriptArgs[0]] = new Sound(soundBytes[scriptArgs[0]], format);
						}
						catch (Exception e1)
						{
							sounds[scriptArgs[0]] = null;
						}
						break;	
					case 162:
						try {
							// Creates a Sound from two numeric operands; a failure leaves the slot
							// null.
							sounds[scriptArgs[0]] = new Sound(scriptArgs[1], scriptArgs[2]);
						} catch (Exception e1) {
							sounds[scriptArgs[0]] = null;
						}
						break;
					case 163:
					case 164:
						// Playing first stops every sound still playing, so one sound plays at a
						// time. Nothing happens with sound disabled or an empty slot. The second
						// operand is passed to play.
						if (sounds[scriptArgs[0]] != null && soundEnabled) {
							for (int i=0; i<sounds.length; i++) {
								try {
									if (sounds[i] != null && sounds[i].getState() == Sound.SOUND_PLAYING) {
										sounds[i].stop();
									}
								} catch (Exception e2) {
								}
							}
							try {
								sounds[scriptArgs[0]].play(scriptArgs[1]);
							} catch (Exception e2) {
							}
						}
						break;
					case 165:
						scratchId = scriptArgs[0];		
						if (sounds[scratchId] != null) {
							sounds[scratchId].stop();
						}
						break;
					case 167:
						// Turning sound off stops every sound at once.
						soundEnabled = scriptArgs[0] == 1;
						for (int i=0; i<soundCount; i++) {
							if (sounds[i] != null && !soundEnabled) {
								sounds[i].stop();
							}
						}
						break;
					case 168:
						// New tracker arrays, all holding at 0.
						trackCount = scriptArgs[0];
						trackTimes = new int[trackCount];
						trackFlags = new byte[trackCount];
						break;
					case 169:
						trackTimes[scriptArgs[0]] = scriptArgs[1];
						break;
					case 170:
						localRegisters[22 + scriptArgs[1]] = trackTimes[scriptArgs[0]];
						break;
					case 171:
						trackFlags[scriptArgs[0]] = (byte) scriptArgs[1];
						break;
					case 172:
						// inserts a score into the table, returns its 1-based rank or 0
						rankIndex = 0;
						// The new score goes above the first entry that is not higher; the others
						// move down and the last one drops out. Scores 50, 40, 30, 20, 10 with 35
						// give 50, 40, 35, 30, 20 and rank 3.
						for (int i=0; i<5; i++) {
							if (recordScores[i] <= scriptArgs[0]) {
								for (int j=3; j>=i; j--) {
									recordScores[j+1] = recordScores[j];
									recordNames[j+1] = recordNames[j];
								}
								recordScores[i] = scriptArgs[0];
								recordNames[i] = defaultName;
								rankIndex = i + 1;
								break;
							}
						}
						localRegisters[22 + scriptArgs[1]] = rankIndex;
						break;
					case 173: {
						// Names the record at a 1-based rank, prefixing the name with a tag for
						// the current difficulty.
						String difficultyTag = null;
						switch (difficulty) {
							case 0: difficultyTag = "[R]"; break;
							case 1: difficultyTag = "[C]"; break;
							case 2: difficultyTag = "[SF]"; break;
							default: break;
						}
						recordNames[scriptArgs[0] - 1] = difficultyTag + strings[scriptArgs[1]];
						break;
					}
					case 174:
						// Reads the score at a 1-based rank and, when the third operand is not
						// negative, copies its name into that string.
						localRegisters[22 + scriptArgs[1]] = recordScores[scriptArgs[0] - 1];
						if (scriptArgs[2] >= 0) strings[scriptArgs[2]] = recordNames[scriptArgs[0] - 1];
						break;				
					default:
						// Any opcode not handled here goes to Battlefield together with the
						// context's registers.
						Battlefield.handleCommand(localRegisters, code);
						break;
					}
					
					// spawnScript or a drawing script may have replaced currentChunk, so it is
					// reloaded from this context's chunk register before the next instruction.
					currentChunk = scriptChunks[localRegisters[2]];
					break;
				}
				
				// bit 3 set: operand comes from a variable register
				boolean fromRegister = (ops & 8) > 0;
				if (fromRegister) {
					// The register byte names a variable whose value replaces the inline operand
					// for types 0, 1, 2 and 4.
					argRegister = 22 + currentChunk[pc++];
				}
				
				// Type 0 is one signed byte; 1 is a big-endian 16-bit value, so 0x01 0x2C is 300;
				// 2 is a big-endian 32-bit value stored in scriptInts; 3 is a length-prefixed
				// inline string; 4 is a string id; 7 is a data block, whose position is passed on
				// and whose bytes are skipped.
				switch (ops & 7) {
				case 0:
					if (fromRegister) {
						scriptArgs[argCount++] = (short) localRegisters[argRegister];
						continue;
					}
					scriptArgs[argCount++] = currentChunk[pc++];
					continue;
				case 1:
					if (fromRegister) {
						scriptArgs[argCount++] = (short) localRegisters[argRegister];
						continue;
					}
					scriptArgs[argCount++] = (short) (currentChunk[pc++] << 8 & ~0xff | currentChunk[pc++] & 0xff);
					continue;
				case 2:
					if (fromRegister) {
						scriptInts[intCount++] = localRegisters[argRegister];
						continue;
					}
					scriptInts[intCount++] = currentChunk[pc++] << 24 & ~0xffffff | currentChunk[pc++] << 16 & 0xff0000 | currentChunk[pc++] << 8 & 0xff00 | currentChunk[pc++] & 0xff;
					continue;
				case 3: {
					int length = currentChunk[pc++] << 8 & ~0xff | currentChunk[pc++] & 0xff;
					scriptStrings[stringCount++] = new String(currentChunk, pc, length);
					pc += length;
					continue;
				}
				case 4: {
					// string id: ids from 10000 refer to loaded dynamic strings
					short stringId;
					if (fromRegister) {
						stringId = (short) localRegisters[argRegister];
					} else {
						stringId = (short) (currentChunk[pc++] << 8 & ~0xff | currentChunk[pc++] & 0xff);
					}
					// Ids from 10000 are looked up by key in dynamicStringKeys and become 10000 plus the
					// slot, or -1 when that key is not loaded.
					if (stringId >= 10000) {
						scriptArgs[argCount] = -1;
						for (int i=0; i<dynamicStringKeys.length; i++) {
							if (dynamicStringKeys[i] == stringId) {
								scriptArgs[argCount] = (short) (10000 + i);
								break;
							}
						}
					} else {
						scriptArgs[argCount] = stringId;
					}
					argCount++;
					continue;
				}
				case 7: {
					int length = currentChunk[pc++] << 8 & ~0xff | currentChunk[pc++] & 0xff;
					scriptArgs[argCount++] = (short) pc;
					pc += length;
					continue;
				}
				default:
					continue;
				}
			}
		}
		
		return true;
	}

	/**
	 * Returns the first unit template with the id, or null.
	 */
	public static TileMap findUnitTemplate(short id) {
		for (int i=0; i<Battlefield.unitTemplates.length; i++) {
			TileMap layer = Battlefield.unitTemplates[i];
			if (layer != null && layer.id == id) {
				return layer;
			}
		}
		return null;
	}

	/**
	 * Sends an event to script contexts. While paused, only the pause context receives it.
	 * Otherwise every entry of entities receives it, as do the handles of live units (unit column
	 * 0 not -1 and handle not stopped). Delivery only moves program counters; the scripts act on
	 * their next runScript call.
	 */
	public static void broadcastEvent(int event) {
		if (quitting) {
			broadcastEventTo(globalEntity, event);
			return;
		}
		for (int i=0; i<entities.length; i++) {
			if (entities[i] != null) {
				broadcastEventTo(entities[i], event);
			}
		}
		if (Battlefield.unitTable != null) {
			for (int i=0; i<Battlefield.unitCount; i++) {
				if (Battlefield.unitTable[i] != null && Battlefield.unitTable[i][0] != -1 && Battlefield.unitHandles[i] != null && Battlefield.unitHandles[i][1] != 2) {
					broadcastEventTo(Battlefield.unitHandles[i], event);
				}
			}
		}
	}

	/**
	 * Takes the first free sprite slot or the one with the same id, and returns when there is
	 * none. The file holds an unsigned frame count and entry count, that many 16-bit palette
	 * entries per frame, a short width and height, and then one byte per pixel row by row. Any
	 * read error is absorbed.
	 */
	public static void loadTileSprite(short id, String path, byte format, int srcX, int srcY, int width, int height) {
		try {
			int slot = 0;
			while (true) {
				if (slot >= tileInfo.length) {
					return;
				}
				if (tileInfo[slot][0] == -1 || tileInfo[slot][0] == id) {
					break;
				}
				slot++;
			}
			DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream(path));
			int frameCount = stream.readUnsignedByte();
			int frameSize = stream.readUnsignedByte();
			tilePalettes[slot] = new short[frameCount][frameSize];
			for (int i=0; i<frameCount; i++) {
				for (int j=0; j<frameSize; j++) {
					tilePalettes[slot][i][j] = stream.readShort();
				}
			}
			short fileWidth = stream.readShort();
			short fileHeight = stream.readShort();
			short tileWidth = fileWidth;
			short tileHeight = fileHeight;
			// A width or height of 0 keeps the file size. Otherwise only the rectangle at srcX,
			// srcY is kept: a 32 by 32 file cropped at 8, 8 to 16 by 16 keeps rows and columns 8
			// to 23.
			if (width != 0) {
				tileWidth = (short) width;
			}
			if (height != 0) {
				tileHeight = (short) height;
			}
			tileInfo[slot][0] = id;
			tileInfo[slot][1] = format;
			tileInfo[slot][2] = tileWidth;
			tileInfo[slot][3] = tileHeight;
			tileInfo[slot][4] = (short) currentStage;
			tileTexels[slot] = new byte[tileWidth * tileHeight];
			// copy only the requested rectangle of the pixel data
			int pos = 0;
			int right = srcX + tileWidth - 1;
			int bottom = srcY + tileHeight - 1;
			for (short row = 0; row < fileHeight; row++) {
				for (short col = 0; col < fileWidth; col++) {
					byte pixel = stream.readByte();
					if (row >= srcY && row <= bottom && col >= srcX && col <= right) {
						tileTexels[slot][pos] = pixel;
						pos++;
					}
				}
			}
			// tileRowStarts[y] is y * width, so a pixel is found at tileTexels[rowStart[y] + x].
			tileRowStarts[slot] = new short[tileHeight];
			short rowOffset = 0;
			for (int i=0; i<tileHeight; i++) {
				tileRowStarts[slot][i] = rowOffset;
				rowOffset += tileWidth;
			}
			if (slot >= spriteSlots) {
				spriteSlots = slot + 1;
			}
			stream.close();
		} catch (Exception e1) {
		}
	}

	/**
	 * Subtracts from the resource with id 124, which is looked up once and cached. At 0 or below,
	 * the value is clamped to 0 and event 132 is sent. In either case, the view flashes for 500 ms
	 * of game time.
	 */
	public static void spendResource(int amount) {
		if (spentResourceIndex == -1) {
			spentResourceIndex = findResourceIndex(124);
		}
		if (spentResourceIndex >= 0) {
			resourceTable[spentResourceIndex][1] -= amount;
			if (resourceTable[spentResourceIndex][1] <= 0) {
				resourceTable[spentResourceIndex][1] = 0;
				broadcastEvent(132);
			}
			flashUntilMs = System.currentTimeMillis() - pauseTotalMs + 500L;
		}
	}

	/**
	 * Called through callSerially after each paint; requesting a repaint here keeps the frame loop
	 * going.
	 */
	public synchronized void run() {
		repaint();
	}

	/**
	 * Draws the width by height rectangle at srcX, srcY of the image at x, y by clipping to the
	 * destination and shifting the image. The clip is left set afterwards.
	 */
	public static void drawClipped(Image image, int x, int y, int srcX, int srcY, int width, int height) {
		bufferGraphics.setClip(x, y, width, height);
		bufferGraphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP|Graphics.LEFT);
	}

	// loads the scripts whose ids lie in [fromId, toId] from a script pack
	public static void loadScripts(String path, int tag, int fromId, int toId) {
		try {
			// The pack holds the table size and entry count as big-endian 16-bit numbers, then an
			// id and size for each entry, then the bodies in entry order. The tables are created
			// only on the first call, sized by that pack; later packs add unknown ids after the
			// known ones. Bodies in range are read and the rest skipped; when fromId equals toId,
			// reading stops after that one body. Errors end loading silently.
			InputStream stream = GameMIDlet.instance.getClass().getResourceAsStream(path);
			scriptCount = stream.read() << 8 | stream.read();
			int entryCount = stream.read() << 8 | stream.read();
			short[] order = new short[entryCount];
			if (scriptIds == null) {
				scriptIds = new short[scriptCount];
				scriptSizes = new short[scriptCount];
				scriptChunks = new byte[scriptCount][];
				scriptLoadTag = new byte[scriptCount];
				for (short i = 0; i < scriptCount; i++) {
					scriptIds[i] = -1;
					scriptChunks[i] = null;
				}
			}
			short orderCount = 0;
			for (short e = 0; e < entryCount; e++) {
				short id = (short) (stream.read() << 8 | stream.read());
				short size = (short) (stream.read() << 8 | stream.read());
				boolean known = false;
				for (short i = 0; i < scriptCount; i++) {
					if (scriptIds[i] == id) {
						known = true;
						break;
					}
				}
				order[orderCount++] = id;
				if (!known) {
					scriptIds[scriptsLoaded] = id;
					scriptSizes[scriptsLoaded] = size;
					scriptsLoaded++;
				}
			}
			for (short e = 0; e < entryCount; e++) {
				short slot = -1;
				for (short i = 0; i < scriptCount; i++) {
					if (scriptIds[i] == order[e]) {
						slot = i;
						break;
					}
				}
				if (scriptIds[slot] >= fromId && scriptIds[slot] <= toId && slot != -1) {
					// The stage tag lets unloadScripts free all chunks of one stage.
					scriptLoadTag[slot] = (byte) tag;
					scriptChunks[slot] = new byte[scriptSizes[slot]];
					int total = 0;
					short size = scriptSizes[slot];
					int read;
					do {
						// read may return fewer bytes than asked, so it loops until the size is
						// reached or the stream ends.
						read = stream.read(scriptChunks[slot], total, size - total);
						total += read;
					} while (read != -1 && total < size);
					if (fromId == toId) {
						break;
					}
				} else {
					stream.skip(scriptSizes[slot]);
				}
			}
			stream.close();
		} catch (Exception e1) {
		}
	}

	/**
	 * Frees the bytecode of every script whose tag equals the given tag. The ids stay known, so
	 * those scripts can be loaded again.
	 */
	public static void unloadScripts(int tag) {
		for (int i=0; i<scriptsLoaded; i++) {
			if (scriptLoadTag[i] == tag) {
				scriptLoadTag[i] = 0;
				scriptChunks[i] = null;
			}
		}
	}

	/**
	 * Clears all 45 registers and marks the context stopped, with no program counter.
	 */
	public static void markStopped(int[] registers) {
		for (int i=0; i<45; i++) {
			registers[i] = 0;
		}
		registers[0] = -1;
		registers[1] = 2;
	}

	/**
	 * Resets the first 13 registers from defaultRegisters and, when the id is known, sets program
	 * counter 0, the running state and the chunk index. With an unknown id the context stays
	 * stopped. Variables and the call stack are not reset here.
	 */
	public static void initScript(int[] registers, int scriptId) {
		System.arraycopy(defaultRegisters, 0, registers, 0, defaultRegisters.length);
		for (int i=0; i<scriptIds.length; i++) {
			if (scriptIds[i] == scriptId) {
				registers[0] = 0;
				registers[2] = i;
				registers[1] = 0;
				break;
			}
		}
	}

	// jumps to the handler registered for the event, if any
	public static void broadcastEventTo(int[] registers, int event) {
		if (registers == null) {
			return;
		}
		// A handler is one-shot: the first matching slot is emptied, all waits are cleared and the
		// context is set running at the handler address. A context without a handler for this
		// event is left unchanged.
		for (int i=0; i<7; i++) {
			if (registers[7 + i] == event) {
				registers[0] = registers[14 + i];
				registers[1] = 0;
				registers[4] = 0;
				registers[3] = 0;
				registers[5] = 0;
				registers[7 + i] = 0;
				registers[14 + i] = 0;
				break;
			}
		}
	}

	/**
	 * Removes all seven event registrations and their handler addresses.
	 */
	public static void clearWaits(int[] registers) {
		for (int i=0; i<7; i++) {
			registers[7 + i] = 0;
			registers[14 + i] = 0;
		}
	}

	/**
	 * Returns the first stopped entry, or null with a console message when all entries are in use.
	 */
	public static int[] findFreeRuntimeEntry() {
		for (int i=0; i<runtimeEntries.length; i++) {
			if (runtimeEntries[i][1] == 2) {
				return runtimeEntries[i];
			}
		}
		System.out.println("no more free RTEs");
		return null;
	}

	/**
	 * Index of the first stopped context in the table, or -1.
	 */
	public static int findFreeEntry(int[][] table) {
		for (int i=0; i<table.length; i++) {
			if (table[i][1] == 2) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Starts a script in the first stopped slot of the table, copies the parent's variables 22 to
	 * 36 when a parent is given, and runs the script once at once. That run replaces currentChunk,
	 * so the parent's chunk is restored afterwards for the parent's decoding to continue.
	 */
	public static int spawnScript(int scriptId, int[][] table, int[] parent) {
		int slot = findFreeEntry(table);
		initScript(table[slot], scriptId);
		if (parent != null) {
			for (int i=22; i<=36; i++) {
				table[slot][i] = parent[i];
			}
		}
		runScript(table[slot]);
		if (parent != null) {
			currentChunk = scriptChunks[parent[2]];
		}
		return slot;
	}

	/**
	 * Index of the first tileData row with the id, searching only the first tileDataCount rows, or
	 * -1.
	 */
	public static int findTileIndex(int id) {
		for (int i=0; i<tileDataCount; i++) {
			if (tileData[i] != null && tileData[i][0] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index of the first row with the id, or -1. The whole table length is searched, not only the
	 * first resourceCount rows.
	 */
	public static int findResourceIndex(int id) {
		for (int i=0; i<resourceTable.length; i++) {
			if (resourceTable[i] != null && resourceTable[i][0] == id) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Chooses an explicit index first, then the default set by opcode 32. Failing both, it takes
	 * the locale whose code equals the first two characters of the microedition.locale property,
	 * for example "de" from "de-DE", and otherwise the first locale.
	 */
	public static void selectLocale(int index) {
		localeIndex = -1;
		if (index >= 0) {
			localeIndex = index;
		} else if (defaultLocaleIndex >= 0) {
			localeIndex = defaultLocaleIndex;
		} else {
			String locale = System.getProperty("microedition.locale");
			if (locale != null) {
				String language = locale.substring(0, 2);
				for (int i=0; i<localeCount; i++) {
					if (localeStrings[i][0].equals(language)) {
						localeIndex = i;
						break;
					}
				}
			}
			if (localeIndex == -1) {
				localeIndex = 0;
			}
		}
	}

	/**
	 * Defaults are set first, so a missing store or a short record leaves the remaining fields at
	 * their defaults or earlier values. The locale is chosen at the end in every case, with -1
	 * falling back as in selectLocale. The read order must match saveSettings.
	 */
	public static final void loadSettings() {
		byte savedLocale = -1;
		soundEnabled = true;
		difficulty = 0;
		currentLevel = 0;
		try {
			// Opening with false throws when the store does not exist, and the catch absorbs it.
			RecordStore store = RecordStore.openRecordStore("settings", false);
			if (store == null) {
				return;
			}
			byte[] record = store.getRecord(1);
			store.closeRecordStore();
			ByteArrayInputStream stream = new ByteArrayInputStream(record);
			DataInputStream data = new DataInputStream(stream);
			savedLocale = data.readByte();
			soundEnabled = data.readBoolean();
			difficulty = data.readByte();
			currentLevel = data.readShort();
			vibrateEnabled = data.readByte() == 1;
			int savedValue = data.readInt();
			// Only resource 120's value is persisted, and it is applied only if that resource
			// already exists, so resources must be defined before settings are loaded.
			int resourceSlot = findResourceIndex(120);
			if (resourceSlot >= 0) {
				resourceTable[resourceSlot][1] = savedValue;
			}
			// The tracker count comes from the current script setup, so it must match the count in
			// force when the record was saved.
			for (int i=0; i<trackCount; i++) {
				trackTimes[i] = data.readInt();
				trackFlags[i] = data.readByte();
			}
			defaultName = data.readUTF();
			for (int i=0; i<5; i++) {
				recordNames[i] = data.readUTF();
				recordScores[i] = data.readShort();
			}
			data.close();
			stream.close();
		} catch (Exception e1) {
		}
		selectLocale(savedLocale);
	}

	/**
	 * Writes one record in the order that loadSettings reads it: locale byte, sound flag,
	 * difficulty byte, level short, vibration byte, resource 120's value, each tracker's time and
	 * flag, the default name, and five name/score pairs.
	 */
	public static final void saveSettings() {
		try {
			RecordStore store = RecordStore.openRecordStore("settings", true);
			if (store == null) {
				return;
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(stream);
			data.writeByte(localeIndex);
			data.writeBoolean(soundEnabled);
			data.writeByte(difficulty);
			data.writeShort(currentLevel);
			data.writeByte(vibrateEnabled ? 1 : 0);
			int savedValue = 0;
			int resourceSlot = findResourceIndex(120);
			if (resourceSlot >= 0) {
				savedValue = resourceTable[resourceSlot][1];
			}
			data.writeInt(savedValue);
			for (int i=0; i<trackCount; i++) {
				data.writeInt(trackTimes[i]);
				data.writeByte(trackFlags[i]);
			}
			data.writeUTF(defaultName);
			for (int i=0; i<5; i++) {
				data.writeUTF(recordNames[i]);
				// Scores are stored as shorts, so only values within the short range survive a
				// save.
				data.writeShort(recordScores[i]);
			}
			byte[] bytes = stream.toByteArray();
			// Record 1 is added the first time and overwritten on later saves.
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
			data.close();
			stream.close();
		} catch (Exception e1) {
		}
	}
}
