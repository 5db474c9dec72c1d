package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.fenroto.client.EfMidlet;

/**
 * The game: one full-screen canvas whose loop updates the current screen (title, map, battle,
 * shop, activation), steps the story script and repaints about twelve times a second.
 */
public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * The shop screen runs the map's update under its menu, and paint draws every screen not
	 * listed there as the map.
	 */
	static final int SCREEN_TITLE = 1, SCREEN_MAP = 7, SCREEN_BATTLE = 18, SCREEN_SHOP = 112, SCREEN_ACTIVATE = 122;

	// ---- tables ----
	/** Per type: reward, health, defense, speed, jump, attack, rows, columns, step, hitX, hitY, hitWidth, hitHeight. */
	public static int[][] unitTable = {
		{ 0, 120, 8, 10, 0, 14, 4, 3, 4, -1, 0, 0, 0 },
		{ 0, 90, 5, 14, 0, 11, 4, 3, 4, -1, 0, 0, 0 },
		{ 0, 150, 12, 6, 0, 16, 4, 3, 4, -1, 0, 0, 0 },
		{ 0, 100, 7, 9, 0, 12, 4, 3, 4, -1, 0, 0, 0 },
		{ 0, 50, 5, 5, 0, 5, 4, 3, 2, -1, 0, 0, 0 },
		{ 0, 80, 9, 5, 0, 9, 4, 3, 2, -1, 0, 0, 0 },
		{ 12, 40, 3, 6, 0, 9, 4, 3, 2, -1, 0, 0, 0 },
		{ 20, 60, 5, 12, 0, 13, 4, 3, 2, -1, 0, 0, 0 },
		{ 60, 160, 8, 8, 0, 18, 4, 3, 2, -1, 0, 0, 0 },
		{ 0, 50, 5, 5, 0, 5, 4, 3, 2, -1, 0, 0, 0 } };
	/**
	 * Indexed by unit type; a battle unit loads "/atk" and "/hurt" plus this name.
	 */
	public static String[] spriteRefs = { "hero.png", "girl.png", "smith.png", "monk.png", "elder.png", "guard.png", "frog.png", "wolf.png", "boss.png", "shop.png" };
	/**
	 * Indexed by type; learnSkill also indexes it by party member.
	 */
	public static String[] unitNames = { "\u963f\u9752", "\u5c0f\u7fe0", "\u8001\u94c1", "\u60df\u7a7a", "\u6751\u957f", "\u5b88\u536b", "\u86d9\u7cbe", "\u5c71\u72fc", "\u5c71\u8d3c\u5934\u76ee", "\u638c\u67dc" };
	/** Per type: unused, shift of the attack image, shift of the hurt image. */
	public static int[][] imageShifts = { { 0, 6, 0 }, { 0, 6, 0 }, { 0, 6, 0 }, { 0, 6, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
	/** Boss types (two-half battle images); -1 is no type. */
	public static int[] bossTypes = { 8, -1, -1, -1, -1, -1, -1, -1 };
	/** heroType[0]: the hero's type (0x49 changes it). */
	public static byte[] heroType = { 0 };
	/** Enemy skills (effect types) by enemy type. */
	static int[][] enemySkills = { null, null, null, null, null, null, { 11, 5, 16 }, { 11, 14, 15, 10 }, { 11, 6, 25, 0, 10 }, null };
	/** Enemy groups for startFight; group 0 is the map's actors marked by 0x44/0x45. */
	static int[][] enemyGroups = { null, { 6, 6 }, { 7, 6, 7 }, { 8, 7 } };

	/** Items: price, slot, type (0-3 equipment, 4 medicine, 5 key item), hp, mp, strength, defense, spirit, heal. */
	static int[][] itemTable = {
		{ 30, 0, 0, 0, 0, 5, 0, 0, 0 }, { 120, 0, 0, 0, 0, 12, 0, 0, 0 }, { 40, 1, 1, 10, 0, 0, 3, 0, 0 },
		{ 150, 1, 1, 25, 0, 0, 8, 0, 0 }, { 200, 2, 2, 0, 10, 0, 0, 5, 0 }, { 60, 3, 3, 5, 0, 0, 2, 0, 0 },
		{ 20, 0, 4, 0, 0, 0, 0, 0, 50 }, { 80, 0, 4, 0, 0, 0, 0, 0, 200 }, { 30, 0, 4, 0, 0, 0, 0, 0, 100 },
		{ 0, 0, 5, 0, 0, 0, 0, 0, 0 } };
	/**
	 * Indexed by item, parallel to the rows of itemTable.
	 */
	static String[] itemNames = { "\u6728\u5251", "\u94c1\u5251", "\u5e03\u8863", "\u76ae\u7532", "\u7389\u4f69", "\u5934\u5dfe", "\u91d1\u521b\u836f", "\u5927\u8fd8\u4e39", "\u56de\u6625\u6563", "\u4fe1\u7269" };
	/** Item table columns. */
	int attrSlot = 1, attrType = 2;
	/**
	 * The battle item list shows only items with a heal value above 0.
	 */
	static final int ITEM_HEAL = 8;
	int maxItems = itemTable.length, lastItem = itemTable.length - 1;

	/** Skills, one per effect type: mp cost, power, percent per level, heal base, kind (SKILL_*). */
	static int[][] skillTable = {
		{ 6, 0, 20, 40, 2 }, { 14, 0, 20, 30, 3 }, { 0, 0, 0, 0, 0 }, { 8, 0, 0, 0, 4 }, { 12, 20, 15, 0, 1 },
		{ 0, 12, 10, 0, 0 }, { 0, 16, 10, 0, 0 }, { 8, 28, 15, 0, 0 }, { 12, 18, 15, 0, 1 }, { 20, 30, 15, 0, 1 },
		{ 16, 24, 15, 0, 1 }, { 0, 0, 0, 0, 0 }, { 10, 16, 15, 0, 1 }, { 12, 22, 15, 0, 1 }, { 0, 20, 10, 0, 0 },
		{ 0, 14, 10, 0, 1 }, { 0, 15, 10, 0, 1 }, { 10, 0, 0, 0, 5 }, { 10, 26, 15, 0, 0 }, { 18, 22, 15, 0, 1 },
		{ 10, 24, 15, 0, 0 }, { 8, 0, 20, 25, 2 }, { 14, 20, 15, 0, 1 }, { 14, 18, 15, 0, 1 }, { 10, 22, 15, 0, 0 },
		{ 0, 12, 10, 0, 1 }, { 12, 0, 20, 60, 2 }, { 8, 0, 0, 0, 6 }, { 16, 0, 20, 80, 2 }, { 6, 0, 0, 0, 6 },
		{ 10, 0, 20, 50, 2 }, { 10, 16, 15, 0, 1 } };
	/**
	 * Index is the effect type, the same as the skillTable row; 32 entries, like skillLevels and
	 * skillOwner.
	 */
	static String[] skillNames = { "\u56de\u6625", "\u7fa4\u7597", "\u653b\u51fb", "\u9f13\u821e", "\u98de\u6c99", "\u6bd2\u5f39", "\u4e09\u8fde\u73e0", "\u70c8\u7130",
		"\u96f7\u51fb", "\u5929\u96f7", "\u591c\u5e55", "\u6251\u54ac", "\u4e71\u77f3", "\u51b0\u96e8", "\u516d\u661f", "\u72c2\u98ce", "\u51b0\u96f9", "\u94c1\u58c1",
		"\u843d\u96f7", "\u4e07\u96f7", "\u706b\u67f1", "\u56de\u6c14", "\u7206\u88c2", "\u8ffd\u9b42", "\u8fde\u73af", "\u6c99\u66b4", "\u8840\u796d", "\u91d1\u5149",
		"\u7fe0\u7075", "\u795e\u901f", "\u84dd\u7075", "\u51b0\u9525" };
	/**
	 * The order matters: partyActs and handleEvent treat kinds up to SKILL_ALL_FOES as damage and
	 * kinds from SKILL_ATTACK_UP on as buffs.
	 */
	static final int SKILL_FOE = 0, SKILL_ALL_FOES = 1, SKILL_HEAL = 2, SKILL_HEAL_ALL = 3, SKILL_ATTACK_UP = 4, SKILL_DEFENSE_UP = 5, SKILL_CRITICAL = 6;
	/** Skill table columns read through getSkillAttr. */
	int skillPower = 1, skillPercent = 2, skillHealBase = 3;

	// ---- screen, loop and shared UI ----
	public static int screenWidth, screenHeight, canvasW, canvasH, canvasOffsetX, canvasOffsetY, mapWidth, mapHeight;
	/**
	 * gameState is the screen the activation screen returns to when it is done.
	 */
	public static int screenState, gameState;
	/** Ticks since the current screen (shownScreen) was entered; menus show their contents after 5. */
	public static int screenTimer;
	/**
	 * Compared with screenState each tick, so screenTimer restarts whenever the screen changes.
	 */
	int shownScreen;
	public static int animFrame, animTick, canvasFrame;
	public static Font font;
	public static Random random = new Random();
	/**
	 * pack and loader are the same Display (see the constructor).
	 */
	public static Display pack;
	Display loader;
	public static Image imgDirpad, imgPos, imgCursor, bannerImage, buffIcons, logoImage, hpBarImage;
	Image imgCommands;
	public static int colorWhite = 0xffffff;
	/** 2 after a menu cursor move: the selected cell blinks black, then white. */
	public static int selectBlink;
	/** The inline menus' look: 2 or more greys them out, clipped to menuClipPart/(menuClipWhole-2000) of their height. */
	public static int menuGreyLevel, menuClipPart = 1, menuClipWhole = 2001;
	/** When set, inline battle menus open without their animation (a list reopened after "back"). */
	public static boolean skipMenuAnimation;
	/** Item colours of screen 23, which this game does not have. */
	public static int[] options;
	/** Shop row colours: grey where the gold does not reach the price. */
	public static int[] shopRowColors;
	public static int musicVolume = 80;
	public static String loadingText;
	public static int loadingTextColor;
	/** Activation progress: 1 asked, 2 paid, 3 refused. */
	public static int progress;
	/** Walk timer step of the map sprites. */
	public static int timerStep = 1;
	Menu titleMenu, activeMenu;
	/**
	 * The loop runs only while running is set and thread is the loop's own thread.
	 */
	Thread thread;
	boolean running;
	Animator animator;
	BattleEffect effect;
	String bgmFile;
	SoundPlayer soundPlayer;

	// ---- map and actors ----
	public static Fighter hero;
	public static Vector actors = new Vector(), fighterList = new Vector();
	public static int cameraX, cameraY;
	/** The stage number (its place in stageNames); SettingsStore keeps the hero's facing per stage. */
	public static int stageIndex;
	static Vector stageNames = new Vector();
	/** Party members other than the hero are hidden. */
	public static boolean partyHidden;
	/** The hero is walking: the party's walk frames advance. */
	public static boolean heroWalking;
	/** Battle units are being built: no map sheets are loaded. */
	public static boolean cutscene;
	/** Index of an actor whose timed action runs; the script waits until Fighter.endAction clears it. */
	public static int pendingAction = -1;
	/** An image animation (0x20) plays: keys are ignored. */
	public static boolean inputLocked;
	/** The speaker's emotion cell (badgeCell, 0 none), actor index (badgeActor) and type (badgeType). */
	public static int badgeCell, badgeActor, badgeType;
	/** Place of the timed text: 0 middle, 1 top, 2 bottom, 3 middle. */
	public static int timedTextPlace;
	/** The screen flashes white every delayTicks frames while set. */
	public static boolean flashEnabled;
	public static int delayTicks;
	GameMap map;
	String stageName, mapName;
	int mapNameTimer;
	String shownMapName;
	boolean cameraLocked;
	boolean loading;
	int heading;
	/**
	 * A ring of the hero's last 64 positions; party member i stands 5*i entries back.
	 */
	int[] trailX = new int[64], trailY = new int[64];
	int trailPos;
	Fighter facingActor;

	// ---- story fields the script sets ----
	boolean autoClose;
	/** A clock on the map: clockSeconds seconds, clockTicks ticks so far, counting up when clockCountsUp. */
	int clockSeconds, clockTicks;
	boolean clockCountsUp;
	/** The party's HP panel is shown on the map. */
	boolean showPartyHp;
	/** The player cannot walk (a cut scene holds the hero). */
	boolean heroHeld;
	/** When the running script ends, the story is over: back to the title. */
	boolean storyEnds;
	/** The next loadStage puts camera and hero back where 0x47 saved them. */
	boolean restoreOnLoad;
	int restoreCameraX, restoreCameraY, restoreHeroX, restoreHeroY;
	byte restoreFacing;
	/** Random encounters while walking: group encounterGroup every encounterSteps steps; encounterEscape lets them be fled. */
	boolean encounterEscape, encountersOn;
	int encounterGroup, encounterSteps, stepsWalked;
	/** A black veil whose alpha moves from flashAlpha to flashTarget (fades). */
	int flashAlpha, flashTarget;
	/** The view shakes for shakeLength ticks while shaking (shakeTimer counts). */
	int shakeLength, shakeTimer;
	boolean shaking;
	/** Rain when rainMode is 1, rainDrops drops at a time, drawn with rainImages. */
	int rainMode, rainDrops;
	Image[] rainImages;
	/** Colour the screen is cleared with around the stage. */
	int backgroundColor;
	/** Camera x, y, hero x, y and facing saved by 0x47 and 0x49. */
	int[] savedPlace = new int[5];
	/** Stage and script that 0x48 returns to. */
	String savedStage, savedScript;
	String dialogText;
	Dialog pageDialog;
	String[] scriptLines;
	boolean narrating;
	int narrationLine, narrationTimer;
	Scene notice;
	int noticeTimer;
	// message box and timed text
	Dialog msgDialog;
	Scene msgName;
	Image msgPortrait;
	String timedText;
	int timedLeft;
	boolean timedOpen;
	// choice and shop
	String choiceQuestion;
	String[] choiceLabels = new String[5];
	int choiceCount, shopCategory, shopCursor;
	Menu choiceMenu, shopMenu;
	int[] shopItems;
	// moves and image animation
	int moveCount;
	int[] moveActors, moveDirs, moveSteps;
	int[] heroPath;
	int pathIndex, pathSteps;
	Image animationImage;
	int[] frameDurations;
	int dragStartX, dragStartY, dragEndX, dragEndY;
	/** Image animation progress: ms into the frame, ms in all, the frame shown. */
	int frameTime, animationTime, frameIndex;
	boolean clearAnimationImage;
	Vector pictures = new Vector();
	// camera pan
	boolean panning;
	int panX, panY, panSpeed, shakeX, shakeY;

	// ---- party ----
	int gold;
	int[] ownedItems = new int[itemTable.length];
	/**
	 * Four members by four equipment slots; -1 is an empty slot.
	 */
	byte[][] equipSlots = new byte[4][4];
	/** Per member type: HP, max HP, MP, max MP, strength, defense, spirit, level, experience into the level, all experience. */
	int[] currentHp = new int[4], maxHp = new int[4], currentMp = new int[4], maxMp = new int[4], strength = new int[4], baseDef = new int[4], spirit = new int[4], memberLevel = new int[4], levelExp = new int[4], totalExp = new int[4];
	/** Skill levels (0 not known) and the member who knows each. */
	int[] skillLevels = new int[32], skillOwner = new int[32];

	// ---- battle ----
	public static Fighter[] playerUnits = new Fighter[0], enemyUnits = new Fighter[0];
	/** Party slots still to act this round; [0] acts now, -1 none. */
	public static int[] actionOrder = { -1 };
	int[] enemyOrder = { -1 };
	/** A party effect plays (effectActive) or an enemy acts (autoMode). */
	public static boolean effectActive, autoMode;
	/** A party attack, an enemy attack, a plain blow or a heal is under way: the target banner hides. */
	public static boolean isAttacking, isCounterattack, attackAnimating, isHealing;
	/** A critical hit: the screen flashes white. */
	public static boolean criticalHit;
	/** Enemy HP bars are shown (set for the whole battle). */
	public static boolean showEnemyHp;
	/** The acting member's buff icons rise (buffIconRise counts). */
	public static boolean showBuffIcons;
	public static int buffIconRise;
	/** Turns left per member type: attack up, defense up, sure critical. */
	public static int[] attackBuffTurns = new int[4], defenseBuffTurns = new int[4], critTurns = new int[4];
	/**
	 * Pixel offsets of battle slots 0-3, used for both sides; enemies never use more than three.
	 */
	int[] slotX = { 0, 14, 28, 42 }, slotY = { 0, 34, 68, 102 };
	Vector particles = new Vector();
	int activeIndex, attackIndex, animStep, damageAmount;
	int battlePhase, battleTimer, round, actionKind, usedItem;
	String battleText;
	Image battleBackImage;
	Menu commandMenu;
	int[] listValues;
	Vector popups = new Vector();
	static final int PHASE_COMMAND = 0, PHASE_SKILL = 1, PHASE_ITEM = 2, PHASE_TARGET = 3, PHASE_EFFECT = 4, PHASE_WAIT = 5, PHASE_END = 6;
	int battleResult;
	String battleMusicBefore;
	/** Flee always works (0x14 sets it). */
	boolean alwaysEscape;
	/** Enemies taken from the group (0 all). */
	int enemyCount;
	/** Gold paid on victory instead of the enemies' own (0 none). */
	int forcedReward;
	/** Script number the story goes on with after a defeat (0: back to the title). */
	int defeatScript;
	/** Level of the enemies (0: their table level). */
	int enemyLevel;
	/** Chance in percent that fleeing works (0: half). */
	int fleeChance;
	/** Rounds before the enemies withdraw (0 no limit). */
	int maxRounds;
	/** Rounds the enemies lose to surprise at the start. */
	int surpriseRounds;
	/** Experience paid on victory instead of the enemies' own (0 none). */
	int forcedExp;
	/** Party members who fight, from the hero on (0 all). */
	int fightingMembers;
	/** Item dropped on victory (0 none), with dropChance percent (0 always). */
	int dropItem, dropChance;
	/** Texts shown after a victory and after a defeat. */
	String victoryText, defeatText;
	/** Music during the battle. */
	String battleMusic;
	/** The first enemy's battle image is enemyImagePath. */
	String enemyImagePath;
	boolean customEnemy;

	public GameCanvas()
	{
		// Full screen mode is set before the size is read, since it changes getWidth and
		// getHeight.
		setFullScreenMode(true);
		screenWidth = canvasW = mapWidth = getWidth();
		screenHeight = canvasH = mapHeight = getHeight();
		canvasOffsetX = canvasOffsetY = 0;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		// One Display serves both names.
		pack = loader = new Display("/data.pak");
		imgDirpad = loader.loadImage("/dirpad.png");
		imgPos = loader.loadImage("/pos.png");
		imgCursor = loader.loadImage("/cursor.png");
		bannerImage = loader.loadImage("/banner.png");
		buffIcons = loader.loadImage("/bench.png");
		logoImage = loader.loadImage("/logo.png");
		hpBarImage = loader.loadImage("/crowd.png");
		imgCommands = loader.loadImage("/cmd.png");
		readVariables();
		animator = new Animator(this);
		effect = new BattleEffect(this);
		enterTitle();
	}

	/**
	 * The pack's variable list: one name a line.
	 */
	void readVariables()
	{
		// Each name is a readUTF record (two-byte length, then modified UTF-8), trimmed; on an
		// IOException the names read so far are kept.
		Vector names = new Vector();
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(pack.getDecodedBytes("/vars.txt")));
			while (in.available() > 0) names.addElement(in.readUTF().trim());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// The value array matches the names found; all values start at 0.
		Animator.varCount = names.size();
		Animator.varNames = new String[names.size()];
		names.copyInto(Animator.varNames);
		Animator.varValues = new int[names.size()];
	}

	public void showNotify()
	{
		if (soundPlayer != null) soundPlayer.play();
		// A thread is started only when none runs; hideNotify clears it.
		if (thread == null)
		{
			running = true;
			thread = new Thread(this);
			thread.start();
		}
	}

	public void hideNotify()
	{
		running = false;
		thread = null;
		if (soundPlayer != null) soundPlayer.stop();
	}

	public void run()
	{
		Thread me = Thread.currentThread();
		// Checking thread == me lets an old loop stop after hideNotify even if showNotify has
		// already started a new one.
		while (running && thread == me)
		{
			long start = System.currentTimeMillis();
			try
			{
				update();
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
			repaint();
			// Blocks until the paint is done, so the frame time measured below includes painting.
			serviceRepaints();
			long spent = System.currentTimeMillis() - start;
			try
			{
				// Aims at 80 ms a tick (12.5 a second) and always sleeps at least 10 ms. Example:
				// a 30 ms tick sleeps 50 ms.
				Thread.sleep(Math.max(10, 80 - spent));
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * One tick of the current screen.
	 */
	synchronized void update()
	{
		animFrame++;
		animTick++;
		canvasFrame++;
		// On a screen change the timer restarts at 0 and is raised to 1 below, so a screen's first
		// tick sees 1.
		if (screenState != shownScreen)
		{
			shownScreen = screenState;
			screenTimer = 0;
		}
		screenTimer++;
		// Walking backwards keeps removals from skipping the next particle.
		for (int i = particles.size() - 1; i >= 0; i--)
			if (((Particle) particles.elementAt(i)).isOver()) particles.removeElementAt(i);
		switch (screenState)
		{
			case SCREEN_MAP:
			case SCREEN_SHOP:
				updateMap();
				break;
			case SCREEN_BATTLE:
				updateBattle();
				break;
			case SCREEN_ACTIVATE:
				// the answer stays up a moment, then the screen that asked comes back
				if (progress >= 2 && screenTimer > 25) setScreen(gameState);
				break;
		}
	}

	void setScreen(int state)
	{
		screenState = state;
		screenTimer = 0;
		// Only the title rebuilds anything; other screens just switch.
		if (state == SCREEN_TITLE) enterTitle();
	}

	public static boolean isOKPressed(int key)
	{
		// Key code 5 or -5, or the '5' key (53).
		return Math.abs(key) == 5 || key == 53;
	}

	/**
	 * The frame box of the menus: inline boxes are lighter.
	 */
	public static void drawRoundRect(Graphics g, int x, int y, int w, int h, boolean inline)
	{
		g.setColor(inline ? 0x2a4a7a : 0x1a2438);
		g.fillRoundRect(x, y, w, h, 10, 10);
		g.setColor(inline ? 0xd8e8ff : 0xc8a050);
		g.drawRoundRect(x, y, w - 1, h - 1, 10, 10);
		g.drawRoundRect(x + 2, y + 2, w - 5, h - 5, 8, 8);
	}

	// ---------------------------------------------------------------- keys

	protected synchronized void keyPressed(int key)
	{
		// During an image animation every key is dropped.
		if (inputLocked) return;
		// An open menu takes all keys.
		if (activeMenu != null)
		{
			activeMenu.handleInput(key);
			return;
		}
		int a = action(key);
		if (screenState == SCREEN_MAP) mapKey(a);
		else if (screenState == SCREEN_BATTLE && battlePhase == PHASE_END && a == 5) leaveBattle();
	}

	protected synchronized void keyReleased(int key)
	{
		// The same table as mapKey (up to 3, down to 1, left to 2, right to 4); the heading stops
		// only when the released key is the one that set it.
		if (heading == new int[] { 0, 3, 1, 2, 4, 0 }[action(key)]) heading = 0;
	}

	/**
	 * 1 up, 2 down, 3 left, 4 right, 5 fire, from the arrow keys or 2, 8, 4, 6, 5.
	 */
	static int action(int key)
	{
		switch (key)
		{
			// Digit keys 2, 8, 4, 6, 5 by their character codes.
			case 50: return 1;
			case 56: return 2;
			case 52: return 3;
			case 54: return 4;
			case 53: return 5;
		}
		// Other keys count by their absolute value when it is 1-5, else 0.
		int a = Math.abs(key);
		return a <= 5 ? a : 0;
	}

	/**
	 * Menu events from Menu.onSelect through the MIDlet: 0 an item was confirmed, 1 the cursor moved.
	 */
	public synchronized void onMenuSelect(Menu menu, int event, int index)
	{
		// Event 1 is a cursor move: in the target list the banner follows the cursor.
		if (event == 1)
		{
			selectBlink = 2;
			if (battlePhase == PHASE_TARGET && menu == activeMenu) markTarget(index);
			return;
		}
		if (menu == titleMenu) titleSelect(index);
		else if (menu == choiceMenu)
		{
			// The answer goes to script variable "choice"; clearing activeMenu ends scriptWaits,
			// so the script goes on.
			Animator.setVar("choice", index);
			choiceMenu = activeMenu = null;
		}
		else if (menu == shopMenu) shopSelect(index);
		else if (screenState == SCREEN_BATTLE) battleSelect(menu, index);
	}

	// ---------------------------------------------------------------- title

	void enterTitle()
	{
		// gameState is set too, so a finished activation comes back to the title.
		screenState = gameState = SCREEN_TITLE;
		String[] labels = { "\u65b0\u6e38\u620f", musicVolume > 0 ? "\u97f3\u4e50\uff1a\u5f00" : "\u97f3\u4e50\uff1a\u5173", "\u6fc0\u6d3b", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa" };
		titleMenu = activeMenu = new Menu(null, labels, 0, 0, labels.length, 1, 70);
		titleMenu.centerX();
		titleMenu.y = screenHeight / 2 - 10;
		playMusic("/title.mid");
	}

	void titleSelect(int index)
	{
		switch (index)
		{
			case 0:
				newGame();
				break;
			case 1:
				musicVolume = musicVolume > 0 ? 0 : 80;
				titleMenu.labels[1] = musicVolume > 0 ? "\u97f3\u4e50\uff1a\u5f00" : "\u97f3\u4e50\uff1a\u5173";
				if (soundPlayer != null)
				{
					if (musicVolume > 0) soundPlayer.play();
					else soundPlayer.stop();
				}
				break;
			case 2:
				// The menu is dropped first so no key reaches it once the game is left.
				activeMenu = null;
				GameLauncher.enterGame("activate", "", "");
				break;
			case 3:
				EfMidlet.instance.openLink(EfMidlet.instance.getAppProperty("More-Games-URL"));
				break;
			case 4:
				// The loop is stopped before the MIDlet quits.
				running = false;
				EfMidlet.quit();
				break;
		}
	}

	/**
	 * Starts the music of file unless it already plays (as opcode 0x24 does).
	 */
	void playMusic(String file)
	{
		// Null, empty or the file already playing leave the music as it is.
		if (file == null || file.length() == 0 || file.equals(bgmFile)) return;
		// The old player is released before a new one is made.
		if (soundPlayer != null) soundPlayer.release();
		bgmFile = file;
		soundPlayer = new SoundPlayer(file, -1);
		soundPlayer.play();
	}

	void newGame()
	{
		activeMenu = titleMenu = null;
		// Every script variable starts from 0 in a new story.
		for (int i = 0; i < Animator.varCount; i++) Animator.varValues[i] = 0;
		gold = 0;
		for (int i = 0; i < ownedItems.length; i++) ownedItems[i] = 0;
		for (int j = 0; j < 4; j++)
		{
			memberLevel[j] = 1;
			levelExp[j] = totalExp[j] = 0;
			// Party stats start from unitTable rows 0-3: column 1 health, 5 attack, 2 defense.
			maxHp[j] = currentHp[j] = unitTable[j][1];
			maxMp[j] = currentMp[j] = 30;
			strength[j] = unitTable[j][5];
			baseDef[j] = unitTable[j][2];
			spirit[j] = 5;
			for (int s = 0; s < 4; s++) equipSlots[j][s] = -1;
		}
		for (int s = 0; s < 32; s++) skillLevels[s] = 0;
		// nothing of a story played before stays
		storyEnds = partyHidden = showPartyHp = heroHeld = encountersOn = cameraLocked = restoreOnLoad = flashEnabled = shaking = false;
		narrating = timedOpen = panning = inputLocked = false;
		clockSeconds = rainMode = flashAlpha = flashTarget = moveCount = badgeCell = backgroundColor = 0;
		msgDialog = null;
		dialogText = null;
		heroPath = null;
		animationImage = null;
		notice = null;
		map = null;
		mapName = null;
		pictures.removeAllElements();
		heroType[0] = 0;
		actors.removeAllElements();
		fighterList.removeAllElements();
		// The hero is built only after heroType[0] is reset, and stays index 0 of both actors and
		// fighterList.
		hero = new Fighter(heroType[0], 0, false);
		hero.inParty = true;
		actors.addElement(hero);
		fighterList.addElement(hero);
		screenState = gameState = SCREEN_MAP;
		// Script 1 starts the story.
		animator.load(pack, "/1.s");
	}

	// ---------------------------------------------------------------- map

	/**
	 * True while something the script started is still on: it waits.
	 */
	boolean scriptWaits()
	{
		// Any of these holds the script; screenState other than the map includes battle and shop,
		// so the script pauses through them.
		return msgDialog != null || timedOpen || dialogText != null || narrating || activeMenu != null || panning
				|| moveCount > 0 || heroPath != null || inputLocked || pendingAction >= 0 || screenState != SCREEN_MAP;
	}

	void updateMap()
	{
		// The hero walks before the script steps in the same tick.
		if (!loading && map != null) walk();
		if (animator.getState() == animator.stateRunning)
		{
			// Up to 50 script steps a tick: instant opcodes run together, and a script that never
			// waits cannot hold the tick.
			for (int i = 0; i < 50 && !scriptWaits() && animator.getState() == animator.stateRunning; i++)
				animator.step();
			// storyEnds is only looked at right after the script finishes.
			if (animator.getState() == animator.stateFinished && storyEnds)
			{
				storyEnds = false;
				setScreen(SCREEN_TITLE);
				return;
			}
		}
		if (mapName != null && !mapName.equals(shownMapName))
		{
			shownMapName = mapName;
			// The stage name shows for 25 ticks (2 seconds) each time it changes.
			mapNameTimer = 25;
		}
		if (mapNameTimer > 0) mapNameTimer--;
		if (msgDialog != null) msgDialog.update();
		if (msgName != null) msgName.advance();
		if (pageDialog != null) pageDialog.update();
		if (notice != null)
		{
			notice.advance();
			if (--noticeTimer <= 0) notice = null;
		}
		// timedLeft is in ms, 80 a tick: 1500 ms lasts 19 ticks. Without autoClose and with text,
		// it then waits for OK in mapKey.
		if (timedOpen && (timedLeft -= 80) <= 0 && (autoClose || timedText.length() == 0)) closeTimedText();
		// The page dialog is built lazily the first tick after dialogText is set.
		if (dialogText != null && pageDialog == null) pageDialog = new Dialog(dialogText, screenWidth - 20, screenHeight - 60, font.getHeight() + 2, 1, font);
		// A narration line moves on after 31 ticks or on OK.
		if (narrating && ++narrationTimer > 30) nextNarration();
		if (clockSeconds > 0) clockTicks++;
		// The veil moves at most 15 alpha a tick: 0 to 255 takes 17 ticks.
		if (flashAlpha != flashTarget) flashAlpha += Math.max(-15, Math.min(15, flashTarget - flashAlpha));
		if (shaking && ++shakeTimer >= shakeLength) shaking = false;
		if (panning) updatePan();
		if (moveCount > 0) updateMoves();
		if (heroPath != null) updatePath();
		if (inputLocked) updateImageAnimation();
	}

	void mapKey(int a)
	{
		// Only the topmost open box takes OK, in this order; arrows do nothing while any box is
		// open.
		if (msgDialog != null)
		{
			if (a == 5)
			{
				msgDialog = null;
				msgName = null;
				msgPortrait = null;
				badgeCell = 0;
			}
			return;
		}
		if (timedOpen)
		{
			if (a == 5 && !autoClose) closeTimedText();
			return;
		}
		if (dialogText != null)
		{
			if (a == 5)
			{
				dialogText = null;
				pageDialog = null;
			}
			return;
		}
		if (narrating)
		{
			if (a == 5) nextNarration();
			return;
		}
		// Direction codes: up 3, down 1, left 2, right 4.
		if (a >= 1 && a <= 4) heading = new int[] { 0, 3, 1, 2, 4 }[a];
		else if (a == 5 && !scriptWaits() && animator.getState() != animator.stateRunning && facingActor != null) talkTo(facingActor);
	}

	/**
	 * The hero walks one step a tick while an arrow is held, unless the cell or an actor ahead
	 * blocks him; the camera and the party follow.
	 */
	void walk()
	{
		// Updated every tick, even standing still, so the selector shows who can be talked to.
		facingActor = actorAhead(hero);
		heroWalking = heading != 0 && !heroHeld && animator.getState() != animator.stateRunning && !scriptWaits();
		if (!heroWalking) return;
		// The hero turns before the step is checked, so he faces a wall without moving.
		hero.setDirection(heading);
		if (!canStep(hero, heading)) return;
		hero.move(heading);
		afterHeroMoved();
		if (encountersOn && encounterSteps > 0 && ++stepsWalked >= encounterSteps)
		{
			stepsWalked = 0;
			startFight(encounterGroup);
			// Set after startFight; leaveBattle clears it again.
			alwaysEscape = encounterEscape;
		}
	}

	void afterHeroMoved()
	{
		// Advances the ring first, then writes the hero's new place at the head.
		trailPos = (trailPos + 1) % trailX.length;
		trailX[trailPos] = hero.positionX;
		trailY[trailPos] = hero.positionY;
		for (int i = 1; i < fighterList.size(); i++)
		{
			Fighter f = (Fighter) fighterList.elementAt(i);
			// Adding four ring lengths keeps the index non-negative. Example: trailPos 2, member
			// 1: (2 - 5 + 256) % 64 = 61.
			int at = (trailPos - i * 5 + trailX.length * 4) % trailX.length;
			if (f.positionX != trailX[at] || f.positionY != trailY[at])
			{
				// The member faces the way it steps: right 4, left 2, up 3, down 1.
				f.setDirection(trailX[at] > f.positionX ? 4 : trailX[at] < f.positionX ? 2 : trailY[at] < f.positionY ? 3 : 1);
				f.positionX = trailX[at];
				f.positionY = trailY[at];
			}
		}
		if (!cameraLocked) followHero();
	}

	/**
	 * A straight trail behind the hero, so the party lines up behind him.
	 */
	void fillTrail()
	{
		// The trail runs opposite the hero's facing, one step apart: facing 1 (down), it lies
		// above him.
		int dx = hero.direction == 2 ? -1 : hero.direction == 4 ? 1 : 0, dy = hero.direction == 1 ? 1 : hero.direction == 3 ? -1 : 0;
		for (int k = 0; k < trailX.length; k++)
		{
			int at = (trailPos - k + trailX.length) % trailX.length;
			trailX[at] = hero.positionX - dx * k * hero.step;
			trailY[at] = hero.positionY - dy * k * hero.step;
		}
		// Moved back one because afterHeroMoved advances the head and rewrites it with the hero's
		// place, leaving the trail as filled.
		trailPos = (trailPos + trailX.length - 1) % trailX.length;
		afterHeroMoved();
	}

	void followHero()
	{
		if (map == null) return;
		// Clamped to the map; a map narrower than the view gives a negative upper bound and then
		// 0.
		cameraX = Math.max(0, Math.min(map.width() - mapWidth, hero.positionX + hero.frameWidth / 2 - mapWidth / 2));
		cameraY = Math.max(0, Math.min(map.height() - mapHeight, hero.positionY + hero.frameHeight / 2 - mapHeight / 2));
	}

	/**
	 * The point just ahead of f's hit box in direction dir, dist pixels out.
	 */
	int[] pointAhead(Fighter f, int dir, int dist)
	{
		// The hit box is relative to the position; direction 1 looks below its bottom edge, 3
		// above its top.
		int cx = f.positionX + f.hitX + f.hitWidth / 2, cy = f.positionY + f.hitY + f.hitHeight / 2;
		switch (dir)
		{
			case 1: return new int[] { cx, f.positionY + f.hitY + f.hitHeight + dist };
			case 2: return new int[] { f.positionX + f.hitX - dist, cy };
			case 3: return new int[] { cx, f.positionY + f.hitY - dist };
			default: return new int[] { f.positionX + f.hitX + f.hitWidth + dist, cy };
		}
	}

	/**
	 * The middle and both ends of the line just ahead of f's hit box, ends drawn in by inset.
	 */
	int[][] edgeAhead(Fighter f, int dir, int dist, int inset)
	{
		int[] p = pointAhead(f, dir, dist);
		// The ends spread across the box's width for vertical moves and its height for horizontal
		// ones.
		int dx = dir == 1 || dir == 3 ? f.hitWidth / 2 - inset : 0, dy = dir == 2 || dir == 4 ? f.hitHeight / 2 - inset : 0;
		return new int[][] { p, { p[0] - dx, p[1] - dy }, { p[0] + dx, p[1] + dy } };
	}

	boolean canStep(Fighter f, int dir)
	{
		// Wall points have their ends pulled in one pixel, actor points do not; all three of each
		// must be free.
		int[][] cells = edgeAhead(f, dir, f.step, 1), people = edgeAhead(f, dir, f.step, 0);
		for (int i = 0; i < 3; i++)
			if (map.isBlocked(cells[i][0], cells[i][1]) || blockingActor(f, people[i][0], people[i][1]) != null) return false;
		return true;
	}

	Fighter blockingActor(Fighter self, int x, int y)
	{
		for (int i = 0; i < actors.size(); i++)
		{
			Fighter o = (Fighter) actors.elementAt(i);
			// Party members, dead and hidden actors never block or count as ahead.
			if (o != self && !fighterList.contains(o) && !o.dead && !o.hidden && o.containsPoint(x, y)) return o;
		}
		return null;
	}

	Fighter actorAhead(Fighter f)
	{
		// Looks 6 pixels past the hit box in the facing direction.
		int[][] e = edgeAhead(f, f.direction, 6, 0);
		for (int i = 0; i < 3; i++)
		{
			Fighter o = blockingActor(f, e[i][0], e[i][1]);
			if (o != null) return o;
		}
		return null;
	}

	/**
	 * Runs the script named by the actor's label, when the pack has one.
	 */
	void talkTo(Fighter f)
	{
		String script = "/" + f.labelText + ".s";
		// An actor without a label, or one whose script is not in the pack, does nothing.
		if (f.labelText == null || !pack.contains(script)) return;
		f.turn(hero.direction);
		// The held heading is cleared so walking does not resume when the script ends.
		heading = 0;
		animator.load(pack, script);
	}

	void updatePan()
	{
		int dx = panX - cameraX, dy = panY - cameraY;
		// At most panSpeed pixels per axis a tick; the pan ends when both axes arrive.
		cameraX += Math.max(-panSpeed, Math.min(panSpeed, dx));
		cameraY += Math.max(-panSpeed, Math.min(panSpeed, dy));
		if (cameraX == panX && cameraY == panY) panning = false;
	}

	void updateMoves()
	{
		boolean left = false;
		for (int i = 0; i < moveCount; i++)
		{
			// Entries without steps or with a negative actor are skipped.
			if (moveSteps[i] <= 0 || moveActors[i] < 0) continue;
			Fighter f = fighterAt(moveActors[i]);
			f.setDirection(moveDirs[i]);
			f.move(moveDirs[i]);
			if (f == hero) afterHeroMoved();
			if (--moveSteps[i] > 0) left = true;
		}
		// moveCount drops to 0, releasing the script, only when no entry has steps left.
		if (!left) moveCount = 0;
	}

	void updatePath()
	{
		if (pathIndex >= heroPath.length)
		{
			heroPath = null;
			pathIndex = 0;
			return;
		}
		int dir = heroPath[pathIndex];
		hero.setDirection(dir);
		hero.move(dir);
		afterHeroMoved();
		// each direction of the path is one tile
		if (++pathSteps * Math.max(1, hero.step) >= map.tileSize)
		{
			// Example: step 4, tileSize 16: four moves, then the next direction.
			pathSteps = 0;
			pathIndex++;
		}
	}

	void updateImageAnimation()
	{
		int n = frameDurations.length;
		frameTime += 80;
		animationTime += 80;
		// Durations are ms, 80 per tick: a frame shorter than 80 ms still shows for a full tick.
		if (frameTime >= frameDurations[frameIndex])
		{
			frameTime = 0;
			if (++frameIndex >= n)
			{
				// The last frame stays; unlocking input and setting the animator running lets the
				// script go on.
				frameIndex = n - 1;
				if (clearAnimationImage) animationImage = null;
				inputLocked = false;
				animator.setState(animator.stateRunning);
			}
		}
	}

	void closeTimedText()
	{
		timedOpen = false;
		timedText = null;
	}

	void nextNarration()
	{
		narrationTimer = 0;
		// Null lines end the narration at once.
		if (scriptLines == null || ++narrationLine >= scriptLines.length)
		{
			narrating = false;
			narrationLine = 0;
		}
	}

	// ---- what the script calls ----

	public void placePlayer(int x, int y, int camX, int camY)
	{
		hero.positionX = x;
		hero.positionY = y;
		// The party lines up behind the hero at his new place.
		fillTrail();
		cameraX = camX;
		cameraY = camY;
	}

	public void addFighter(int type, int dir, int x, int y, String label, int health, int level, boolean vulnerable, boolean jump)
	{
		Fighter f = new Fighter(type, level, false);
		f.setDirection(dir);
		f.positionX = x;
		f.positionY = y;
		f.labelText = label;
		// Health 0 or less keeps the type's own health.
		if (health > 0) f.health = f.maxHealth = health;
		f.selectable = vulnerable;
		f.stepsInPlace = jump;
		// types 1 to 3 are party members: they join and follow the hero
		if (type >= 1 && type <= 3)
		{
			f.inParty = true;
			// Inserting at fighterList.size() keeps party members at the front of actors, in
			// fighterList order; startFight and loadStage rely on this.
			actors.insertElementAt(f, fighterList.size());
			fighterList.addElement(f);
		}
		else actors.addElement(f);
	}

	/**
	 * The actor with this label; one without a label (the hero) goes by its name.
	 */
	public int indexOfName(String label)
	{
		for (int i = 0; i < actors.size(); i++)
		{
			Fighter f = fighterAt(i);
			if (label != null && label.equals(f.labelText == null ? f.name : f.labelText)) return i;
		}
		return -1;
	}

	public int indexOfType(int type, int from)
	{
		for (int i = from; i < actors.size(); i++)
			if (fighterAt(i).type == type) return i;
		return -1;
	}

	public Fighter fighterAt(int i)
	{
		return (Fighter) actors.elementAt(i);
	}

	public void removeFighter(int i)
	{
		if (i < 0) return;
		// A party member also leaves fighterList.
		fighterList.removeElement(actors.elementAt(i));
		actors.removeElementAt(i);
	}

	public void showMessage(String name, String text, int emotion, int mode, String portrait)
	{
		msgPortrait = portrait != null && portrait.length() > 0 ? loader.loadImage(portrait) : null;
		// The text box narrows by the portrait's width plus 4.
		int left = msgPortrait == null ? 8 : 8 + msgPortrait.getWidth() + 4;
		msgDialog = new Dialog(text, screenWidth - left - 8, font.getHeight() * 3 + 6, font.getHeight() + 2, 1, font);
		msgName = name == null || name.length() == 0 ? null : new Scene(name, screenWidth / 2, 2);
		if (msgName != null) msgName.start();
	}

	public void showTimedText(String text, int ms, boolean close)
	{
		timedText = text == null ? "" : text;
		timedLeft = ms;
		autoClose = close;
		timedOpen = true;
	}

	public void setMessage(String s)
	{
		notice = new Scene(s, screenWidth - 8, 3);
		notice.start();
		// 80 ticks, 6.4 seconds.
		noticeTimer = 80;
	}

	public void panCamera(int x, int y, int speed, int shakeX, int shakeY, boolean toPoint)
	{
		// toPoint takes x, y as a map point, otherwise as an offset from the camera.
		panX = toPoint ? x : cameraX + x;
		panY = toPoint ? y : cameraY + y;
		// A speed of at least 1 makes sure the pan ends.
		panSpeed = Math.max(1, speed);
		this.shakeX = shakeX;
		this.shakeY = shakeY;
		panning = true;
	}

	/**
	 * The stage's map from the pack; stageName becomes its name, the hero faces as he last did here.
	 */
	public void loadStage(String name)
	{
		map = new GameMap(pack, "/" + name + ".map");
		stageName = name;
		loading = true;
		// The index is the order stages were first loaded, so it stays the same on later visits.
		if (!stageNames.contains(name)) stageNames.addElement(name);
		stageIndex = stageNames.indexOf(name);
		// Backwards, so removals skip nothing; party members stay.
		for (int i = actors.size() - 1; i >= 0; i--)
			if (!fighterList.contains(actors.elementAt(i))) actors.removeElementAt(i);
		pictures.removeAllElements();
		// 0 means no facing kept for this stage.
		if (SettingsStore.directions[stageIndex] > 0) hero.setDirection(SettingsStore.directions[stageIndex]);
		// A place saved by 0x47 wins over the stage's kept facing.
		if (restoreOnLoad)
		{
			restoreOnLoad = false;
			hero.positionX = restoreHeroX;
			hero.positionY = restoreHeroY;
			hero.setDirection(restoreFacing);
			fillTrail();
			cameraX = restoreCameraX;
			cameraY = restoreCameraY;
		}
	}

	public void finishLoad()
	{
		loading = false;
	}

	/**
	 * Drops the cached images of types no actor on the stage uses.
	 */
	public void releaseResources()
	{
		for (int i = 0; i < Fighter.cacheCount; i++)
		{
			boolean used = false;
			for (int j = 0; j < actors.size(); j++)
				if (Fighter.cachedPaths[i].equals(fighterAt(j).imagePath)) used = true;
			if (!used) Fighter.unloadImage(Fighter.cachedPaths[i]);
		}
		animationImage = null;
		System.gc();
	}

	public void gainItem(int item, boolean show)
	{
		ownedItems[item]++;
		if (show) showTimedText("\u5f97\u5230" + itemNames[item], 1500, true);
	}

	public int getItemAttr(int item, int attr)
	{
		return itemTable[item][attr];
	}

	/**
	 * Adds (sign 1) or takes away (sign -1) the item's bonuses to member.
	 */
	public void applyItemEffect(int member, int item, int sign)
	{
		if (item < 0) return;
		int[] t = itemTable[item];
		maxHp[member] += sign * t[3];
		// Current HP stays at least 1 and current MP at least 0 when gear comes off. Example:
		// 120/120 HP and a +10 item gives 130/130; off again, 120/120.
		currentHp[member] = Math.max(1, Math.min(maxHp[member], currentHp[member] + sign * t[3]));
		maxMp[member] += sign * t[4];
		currentMp[member] = Math.max(0, Math.min(maxMp[member], currentMp[member] + sign * t[4]));
		strength[member] += sign * t[5];
		baseDef[member] += sign * t[6];
		spirit[member] += sign * t[7];
	}

	/**
	 * Experience member j needs from its level to the next.
	 */
	public int expForLevel(int j)
	{
		// Level 1 needs 25, level 2 40, level 10 520.
		return memberLevel[j] * memberLevel[j] * 5 + 20;
	}

	/**
	 * One level more (at most 50): the level's experience is spent, the stats grow and HP and MP fill.
	 */
	public void levelUp(int j)
	{
		if (memberLevel[j] >= 50) return;
		// Experience past the threshold carries over; at level 50 nothing changes.
		levelExp[j] = Math.max(0, levelExp[j] - expForLevel(j));
		memberLevel[j]++;
		maxHp[j] += 12;
		maxMp[j] += 4;
		strength[j] += 3;
		baseDef[j] += 2;
		spirit[j] += 2;
		currentHp[j] = maxHp[j];
		currentMp[j] = maxMp[j];
	}

	public void learnSkill(byte member, byte skill, byte level, boolean show)
	{
		// One owner per skill: learning it again moves it to the new member. Level 0 means not
		// known.
		skillOwner[skill] = member;
		skillLevels[skill] = level;
		if (show) showTimedText(unitNames[member] + "\u5b66\u4f1a\u4e86" + skillNames[skill], 1500, true);
	}

	public void forgetSkill(byte skill)
	{
		skillLevels[skill] = 0;
	}

	/**
	 * Sets script variable i to 1 or 0.
	 */
	public void setFlag(int i, boolean b)
	{
		Animator.varValues[i] = b ? 1 : 0;
	}

	public void showChoiceMenu()
	{
		String[] labels = new String[choiceCount];
		// Only the first choiceCount labels, at most five.
		for (int i = 0; i < choiceCount; i++) labels[i] = choiceLabels[i];
		choiceMenu = activeMenu = new Menu(choiceQuestion, labels, 0, 0, choiceCount, 1, 60);
		choiceMenu.centerX();
		choiceMenu.centerY();
	}

	/**
	 * The shop: items of type shopCategory with their prices, and "leave".
	 */
	public void showShopMenu()
	{
		// First pass counts the category's items to size the arrays, second fills them in item
		// order.
		int n = 0;
		for (int i = 0; i < maxItems; i++)
			if (itemTable[i][attrType] == shopCategory) n++;
		shopItems = new int[n];
		String[] labels = new String[n + 1];
		n = 0;
		for (int i = 0; i < maxItems; i++)
			if (itemTable[i][attrType] == shopCategory)
			{
				shopItems[n] = i;
				labels[n++] = itemNames[i] + " " + itemTable[i][0];
			}
		labels[n] = "\u79bb\u5f00";
		shopRowColors = new int[n + 1];
		// At most five rows show at a time; the last row is "leave".
		shopMenu = activeMenu = new Menu(null, labels, 0, 0, Math.min(5, n + 1), 1, 80);
		shopMenu.centerX();
		shopMenu.centerY();
		// The last cursor is kept, clamped to 0..n, where n is the leave row.
		shopMenu.selected = Math.max(0, Math.min(n, shopCursor));
		setShopColors();
		// The shop screen keeps the script waiting until it is left.
		screenState = SCREEN_SHOP;
	}

	void setShopColors()
	{
		for (int i = 0; i < shopItems.length; i++)
			shopRowColors[i] = gold >= itemTable[shopItems[i]][0] ? Menu.COLOR_NORMAL_TEXT : Menu.COLOR_GRAYED_TEXT;
		shopRowColors[shopItems.length] = Menu.COLOR_NORMAL_TEXT;
	}

	void shopSelect(int index)
	{
		// The leave row's index equals the number of items.
		if (index >= shopItems.length)
		{
			shopMenu = activeMenu = null;
			screenState = SCREEN_MAP;
			return;
		}
		int item = shopItems[index];
		if (gold < itemTable[item][0])
		{
			setMessage("\u94dc\u94b1\u4e0d\u8db3");
			return;
		}
		gold -= itemTable[item][0];
		ownedItems[item]++;
		setMessage("\u4e70\u5230" + itemNames[item]);
		// Row colours follow the gold after each purchase.
		setShopColors();
	}

	public void allocateMoves(int n)
	{
		moveActors = new int[n];
		moveDirs = new int[n];
		moveSteps = new int[n];
		moveCount = n;
	}

	public void setMove(int dir, int steps, int i)
	{
		moveDirs[i] = dir;
		moveSteps[i] = steps;
	}

	/**
	 * A picture on the scene (0x4D): cell frame of a strip of w x h cells at map point x,y; show false takes it away.
	 */
	public void showPicture(boolean show, String path, int x, int y, int w, int h, int frame)
	{
		// One picture per path: a new one with the same path replaces the old.
		for (int i = pictures.size() - 1; i >= 0; i--)
			if (((Object[]) pictures.elementAt(i))[0].equals(path)) pictures.removeElementAt(i);
		// Entry layout: path, image, then x, y, w, h, frame; paint takes cell frame at frame*w
		// from the left.
		if (show) pictures.addElement(new Object[] { path, loader.loadImage(path), new int[] { x, y, w, h, frame } });
	}

	// ---------------------------------------------------------------- battle

	public void startBattle(String enemies, String background)
	{
		Vector types = new Vector();
		// A '/' is appended so the last number is read too; empty parts are skipped. Example:
		// "6/7" gives types 6 and 7.
		String s = enemies == null ? "" : enemies + "/";
		for (int p = s.indexOf('/'), from = 0; p >= 0; from = p + 1, p = s.indexOf('/', from))
			if (p > from) types.addElement(new Integer(Integer.parseInt(s.substring(from, p).trim())));
		int[] t = new int[types.size()];
		for (int i = 0; i < t.length; i++) t[i] = ((Integer) types.elementAt(i)).intValue();
		beginBattle(t, null, background);
	}

	/**
	 * A fight with enemy group n; group 0 is the stage's actors that 0x44/0x45 gave energy.
	 */
	public void startFight(int group)
	{
		if (group > 0)
		{
			beginBattle(enemyGroups[group], null, null);
			return;
		}
		Vector found = new Vector();
		// Only actors past the party, with energy above 0.
		for (int i = fighterList.size(); i < actors.size(); i++)
			if (fighterAt(i).energy > 0) found.addElement(fighterAt(i));
		int[] t = new int[found.size()];
		for (int i = 0; i < t.length; i++) t[i] = ((Fighter) found.elementAt(i)).type;
		beginBattle(t, found, null);
	}

	void beginBattle(int[] types, Vector mapActors, String background)
	{
		// At most three enemies, fewer when enemyCount is set.
		int n = Math.min(3, enemyCount > 0 ? Math.min(enemyCount, types.length) : types.length);
		int members = fightingMembers > 0 ? Math.min(fightingMembers, fighterList.size()) : fighterList.size();
		cutscene = true;
		playerUnits = new Fighter[members];
		for (int i = 0; i < members; i++)
		{
			int type = ((Fighter) fighterList.elementAt(i)).type;
			// Party units take the member's level and current HP, by type.
			Fighter u = new Fighter(type, memberLevel[type], true);
			u.inParty = true;
			u.attackImage = loader.loadImage("/atk" + spriteRefs[type]);
			u.hurtImage = loader.loadImage("/hurt" + spriteRefs[type]);
			u.hitImage = loader.loadImage("/hit.png");
			u.maxHealth = maxHp[type];
			u.health = currentHp[type];
			// A member at 0 HP starts the battle dead.
			u.dead = u.health <= 0;
			u.useHurtImage = u.dead;
			playerUnits[i] = u;
		}
		enemyUnits = new Fighter[n];
		for (int i = 0; i < n; i++)
		{
			Fighter e = new Fighter(types[i], enemyLevel, true);
			if (customEnemy && i == 0) e.image = loader.loadImage(enemyImagePath);
			// Example: enemyLevel 2 adds 20 health and 4 attack.
			e.health = e.maxHealth = e.health + enemyLevel * 10;
			e.attackPower += enemyLevel * 2;
			if (mapActors != null)
			{
				// Map actor i matches type i, since both lists were built in the same order.
				Fighter m = (Fighter) mapActors.elementAt(i);
				e.special = m.special;
				e.paused = m.paused;
				e.stepsInPlace = m.stepsInPlace;
			}
			enemyUnits[i] = e;
		}
		cutscene = false;
		Hero.playerX = screenWidth - 76;
		Hero.playerY = 58;
		Hero.enemyX = 14;
		Hero.enemyY = 62;
		battleBackImage = background != null && background.length() > 0 ? loader.loadImage(background) : null;
		// The music to go back to after the battle.
		battleMusicBefore = bgmFile;
		showEnemyHp = true;
		round = 0;
		heading = 0;
		// projectiles fly from enemy targetIndex: none of this group acted yet
		effect.targetIndex = 0;
		heroWalking = false;
		particles.removeAllElements();
		popups.removeAllElements();
		// Buffs from an earlier battle do not carry over.
		for (int j = 0; j < 4; j++) attackBuffTurns[j] = defenseBuffTurns[j] = critTurns[j] = 0;
		screenState = gameState = SCREEN_BATTLE;
		startRound();
	}

	void startRound()
	{
		round++;
		// Past maxRounds the enemies withdraw, result 3.
		if (maxRounds > 0 && round > maxRounds)
		{
			endBattle(3, "\u654c\u4eba\u64a4\u9000\u4e86");
			return;
		}
		// the party acts fastest first
		actionOrder = new int[playerUnits.length + 1];
		int k = 0;
		for (int i = 0; i < playerUnits.length; i++)
		{
			if (playerUnits[i].dead) continue;
			int j = k++;
			// Insertion by speed, fastest first; equal speeds keep slot order.
			while (j > 0 && playerUnits[actionOrder[j - 1]].speed < playerUnits[i].speed)
			{
				actionOrder[j] = actionOrder[j - 1];
				j--;
			}
			actionOrder[j] = i;
		}
		for (; k < actionOrder.length; k++) actionOrder[k] = -1;
		enemyOrder = new int[enemyUnits.length + 1];
		k = 0;
		for (int i = 0; i < enemyUnits.length; i++)
			if (!enemyUnits[i].dead && !enemyUnits[i].paused && round > surpriseRounds) enemyOrder[k++] = i;
		for (; k < enemyOrder.length; k++) enemyOrder[k] = -1;
		nextTurn();
	}

	static void shift(int[] order)
	{
		for (int i = 0; i < order.length - 1; i++) order[i] = order[i + 1];
		order[order.length - 1] = -1;
	}

	boolean allDead(Fighter[] units)
	{
		for (int i = 0; i < units.length; i++)
			if (!units[i].dead) return false;
		return true;
	}

	void nextTurn()
	{
		// Victory is checked before defeat.
		if (allDead(enemyUnits))
		{
			victory();
			return;
		}
		if (allDead(playerUnits))
		{
			endBattle(2, defeatText != null && defeatText.length() > 0 ? defeatText : "\u5168\u519b\u8986\u6ca1\u2026\u2026");
			return;
		}
		while (actionOrder[0] >= 0 && playerUnits[actionOrder[0]].dead) shift(actionOrder);
		while (enemyOrder[0] >= 0 && enemyUnits[enemyOrder[0]].dead) shift(enemyOrder);
		for (int i = 0; i < playerUnits.length; i++) playerUnits[i].useHurtImage = playerUnits[i].dead;
		// Each round the whole party acts before any enemy.
		if (actionOrder[0] >= 0) openCommands();
		else if (enemyOrder[0] >= 0) enemyActs();
		else
		{
			// Buffs count down once per round, after everyone has acted.
			for (int j = 0; j < 4; j++)
			{
				if (attackBuffTurns[j] > 0) attackBuffTurns[j]--;
				if (defenseBuffTurns[j] > 0) defenseBuffTurns[j]--;
				if (critTurns[j] > 0) critTurns[j]--;
			}
			startRound();
		}
	}

	void openCommands()
	{
		battlePhase = PHASE_COMMAND;
		int[][] offsets = new int[5][2];
		for (int i = 0; i < 5; i++) offsets[i][1] = i * 20;
		commandMenu = activeMenu = new Menu(imgCommands, new byte[] { 0, 1, 2, 3, 4 }, 5, 1, 6, screenHeight - 104, 5, 1);
		commandMenu.setCursorOffset(offsets, new int[] { 8, screenHeight - 104 });
		commandMenu.showCursor = true;
		commandMenu.animating = false;
		commandMenu.focus();
		skipMenuAnimation = false;
	}

	static void addRow(Vector labels, Vector values, String label, int value)
	{
		labels.addElement(label);
		values.addElement(new Integer(value));
	}

	/**
	 * An inline list over the battle, a "back" row (value -1) added last.
	 */
	Menu openList(Vector labelRows, Vector valueRows)
	{
		// The back row is last, with value -1; listValues maps each row to its meaning.
		addRow(labelRows, valueRows, "\u8fd4\u56de", -1);
		String[] labels = new String[labelRows.size()];
		labelRows.copyInto(labels);
		listValues = new int[labels.length];
		for (int i = 0; i < labels.length; i++) listValues[i] = ((Integer) valueRows.elementAt(i)).intValue();
		// At most four rows show at a time.
		Menu m = new Menu(null, labels, 48, 0, Math.min(4, labels.length), 1, 70);
		m.inlineStyle = true;
		// The list's bottom sits 8 pixels above the screen's.
		m.y = screenHeight - 8 - m.getContentHeight();
		activeMenu = m;
		return m;
	}

	void battleSelect(Menu menu, int index)
	{
		// The member at the head of actionOrder is the one choosing.
		Fighter actor = playerUnits[actionOrder[0]];
		int type = actor.type;
		if (menu == commandMenu)
		{
			switch (index)
			{
				case 0:
					// Effect 2 is the plain attack.
					effect.effectType = 2;
					openTargets(false);
					break;
				case 1:
				{
					Vector labels = new Vector(), values = new Vector();
					for (int s = 0; s < 32; s++)
						if (skillLevels[s] > 0 && skillOwner[s] == type) addRow(labels, values, skillNames[s] + " " + skillTable[s][0], s);
					openList(labels, values);
					battlePhase = PHASE_SKILL;
					break;
				}
				case 2:
				{
					Vector labels = new Vector(), values = new Vector();
					for (int i = 0; i < maxItems; i++)
						if (ownedItems[i] > 0 && itemTable[i][ITEM_HEAL] > 0) addRow(labels, values, itemNames[i] + " x" + ownedItems[i], i);
					openList(labels, values);
					battlePhase = PHASE_ITEM;
					break;
				}
				case 3:
					// Defend: at least one round of defense up, and the turn is spent.
					defenseBuffTurns[type] = Math.max(defenseBuffTurns[type], 1);
					showBuffIcons = true;
					buffIconRise = 0;
					shift(actionOrder);
					activeMenu = null;
					battlePhase = PHASE_WAIT;
					battleTimer = 6;
					break;
				case 4:
					flee();
					break;
			}
			return;
		}
		int value = listValues[index];
		if (value < 0)
		{
			backToCommands();
			return;
		}
		if (battlePhase == PHASE_SKILL)
		{
			// Not enough MP: a popup, and the list stays open.
			if (currentMp[type] < skillTable[value][0])
			{
				popup(actor, "MP!", 0x60a0ff);
				return;
			}
			effect.effectType = value;
			usedItem = -1;
			int kind = skillTable[value][4];
			// Single-foe skills pick an enemy; heal, attack up and critical pick a member; the
			// rest have no target and use the first living enemy or the member itself.
			if (kind == SKILL_FOE) openTargets(false);
			else if (kind == SKILL_HEAL || kind == SKILL_ATTACK_UP || kind == SKILL_CRITICAL) openTargets(true);
			else partyActs(kind == SKILL_ALL_FOES ? firstAlive(enemyUnits) : actionOrder[0]);
		}
		else if (battlePhase == PHASE_ITEM)
		{
			usedItem = value;
			// Items play effect 0.
			effect.effectType = 0;
			openTargets(true);
		}
		else if (battlePhase == PHASE_TARGET)
		{
			for (int i = 0; i < enemyUnits.length; i++) enemyUnits[i].hasIcon = false;
			for (int i = 0; i < playerUnits.length; i++) playerUnits[i].hasIcon = false;
			partyActs(value);
		}
	}

	void backToCommands()
	{
		for (int i = 0; i < enemyUnits.length; i++) enemyUnits[i].hasIcon = false;
		for (int i = 0; i < playerUnits.length; i++) playerUnits[i].hasIcon = false;
		battlePhase = PHASE_COMMAND;
		activeMenu = commandMenu;
		commandMenu.focus();
		skipMenuAnimation = true;
	}

	int firstAlive(Fighter[] units)
	{
		for (int i = 0; i < units.length; i++)
			if (!units[i].dead) return i;
		return 0;
	}

	boolean targetsAllies;

	void openTargets(boolean allies)
	{
		// A plain attack clears an item chosen earlier in the turn.
		if (effect.effectType == 2) usedItem = -1;
		targetsAllies = allies;
		Fighter[] units = allies ? playerUnits : enemyUnits;
		Vector labels = new Vector(), values = new Vector();
		for (int i = 0; i < units.length; i++)
			if (!units[i].dead) addRow(labels, values, units[i].name + " " + units[i].health, i);
		openList(labels, values);
		battlePhase = PHASE_TARGET;
		// The banner starts on the first row's unit.
		markTarget(0);
	}

	/**
	 * The banner over the unit the target list points at.
	 */
	void markTarget(int index)
	{
		Fighter[] units = targetsAllies ? playerUnits : enemyUnits;
		// The back row (value -1) marks no unit.
		for (int i = 0; i < units.length; i++) units[i].hasIcon = index >= 0 && index < listValues.length && listValues[index] == i;
	}

	/**
	 * The acting member's chosen effect starts on target (an enemy or a member by the skill's kind).
	 */
	void partyActs(int target)
	{
		Fighter actor = playerUnits[actionOrder[0]];
		int type = actor.type;
		int skill = effect.effectType;
		activeIndex = attackIndex = target;
		// Items always count as a single heal.
		actionKind = usedItem >= 0 ? SKILL_HEAL : skillTable[skill][4];
		// Plain blows and items spend no MP.
		boolean skillUsed = skill != 2 && usedItem < 0;
		effect.loadImages(skillUsed);
		if (usedItem >= 0)
		{
			// An item heals by its table value; spirit is not added.
			damageAmount = itemTable[usedItem][ITEM_HEAL];
			ownedItems[usedItem]--;
		}
		else if (skillUsed)
		{
			currentMp[type] -= skillTable[skill][0];
			if (actionKind == SKILL_HEAL || actionKind == SKILL_HEAL_ALL) damageAmount = effect.computeDamageAt(skill) + spirit[type];
			else if (actionKind <= SKILL_ALL_FOES) damageAmount += spirit[type];
		}
		// Attack up multiplies by 3/2, rounding down: 15 becomes 22.
		if (actionKind <= SKILL_ALL_FOES && attackBuffTurns[type] > 0) damageAmount = damageAmount * 3 / 2;
		activeMenu = null;
		isAttacking = true;
		attackAnimating = skill == 2;
		isHealing = actionKind == SKILL_HEAL || actionKind == SKILL_HEAL_ALL;
		// a plain blow lunges (and flashes on a critical) for its ten steps; a skill shows the attack image throughout
		if (skill == 2) actor.startAction(0, 11);
		animStep = 0;
		effectActive = true;
		battlePhase = PHASE_EFFECT;
	}

	void enemyActs()
	{
		Fighter e = enemyUnits[enemyOrder[0]];
		int[] skills = enemySkills[e.type];
		// A random skill from the enemy type's list.
		int skill = skills[Math.abs(random.nextInt() % skills.length)];
		effect.effectType = skill;
		effect.targetIndex = enemyOrder[0];
		actionKind = skillTable[skill][4];
		// Above half health an enemy's heal is swapped for effect 11.
		if (actionKind == SKILL_HEAL && e.health * 2 > e.maxHealth) actionKind = skillTable[effect.effectType = skill = 11][4];
		// A random start, then the next living member; nextTurn made sure one lives.
		int k = Math.abs(random.nextInt() % playerUnits.length);
		while (playerUnits[k].dead) k = (k + 1) % playerUnits.length;
		attackIndex = activeIndex = k;
		autoMode = true;
		isCounterattack = true;
		effect.loadImages(false);
		e.shake(3);
		animStep = 0;
		battlePhase = PHASE_EFFECT;
	}

	/**
	 * The game's own damage when no skill power applies: mode 0 the acting member's blow, 1 the acting enemy's skill or blow.
	 */
	public void computeDamage(int mode)
	{
		criticalHit = false;
		if (mode == 0)
		{
			int type = playerUnits[actionOrder[0]].type;
			// Example: strength 14, roll 0-4, enemy defense 8: 10 to 14.
			damageAmount = strength[type] + Math.abs(random.nextInt() % 5) - enemyUnits[activeIndex].defense / 2;
			// A sure critical while the buff lasts, otherwise one in eight.
			if (critTurns[type] > 0 || random.nextInt() % 8 == 0)
			{
				damageAmount *= 2;
				criticalHit = true;
			}
		}
		else
		{
			Fighter e = enemyUnits[enemyOrder[0]];
			if (skillTable[effect.effectType][4] == SKILL_HEAL)
			{
				// An enemy heal: the skill's heal base plus 5 per enemy level.
				damageAmount = getSkillAttr(effect.effectType, skillHealBase) + enemyLevel * 5;
				return;
			}
			int target = playerUnits[attackIndex].type;
			damageAmount = e.attackPower + getSkillAttr(effect.effectType, skillPower) + Math.abs(random.nextInt() % 4) - baseDef[target] / 2;
			// Defense up halves what is left after defense.
			if (defenseBuffTurns[target] > 0) damageAmount /= 2;
		}
		// At least 1 damage, even when defense outweighs attack.
		damageAmount = Math.max(1, damageAmount);
	}

	public int getSkillAttr(int skill, int column)
	{
		return skillTable[skill][column];
	}

	/**
	 * The effect has played: 30 a member's, 31 an enemy's. Its damage, healing or buff lands and the
	 * next one acts.
	 */
	public void handleEvent(int event)
	{
		// Events outside the effect phase are ignored, so a late one cannot land twice.
		if (battlePhase != PHASE_EFFECT) return;
		boolean party = event == 30;
		Fighter[] foes = party ? enemyUnits : playerUnits, allies = party ? playerUnits : enemyUnits;
		int self = party ? actionOrder[0] : enemyOrder[0];
		switch (actionKind)
		{
			case SKILL_FOE:
				hit(foes[party ? activeIndex : attackIndex], damageAmount);
				break;
			case SKILL_ALL_FOES:
				for (int i = 0; i < foes.length; i++)
					if (!foes[i].dead) hit(foes[i], party ? damageAmount : Math.max(1, damageAmount * 2 / 3));
				break;
			case SKILL_HEAL:
				// An enemy heal always heals the enemy itself.
				heal(allies[party ? activeIndex : self]);
				break;
			case SKILL_HEAL_ALL:
				for (int i = 0; i < allies.length; i++)
					if (!allies[i].dead) heal(allies[i]);
				break;
			// the buff tables are the party's: an enemy's buff skill only shows its effect
			case SKILL_ATTACK_UP:
				if (!party) break;
				attackBuffTurns[allies[activeIndex].type] = 3;
				break;
			case SKILL_DEFENSE_UP:
				if (!party) break;
				for (int i = 0; i < allies.length; i++) defenseBuffTurns[allies[i].type] = 3;
				break;
			case SKILL_CRITICAL:
				if (!party) break;
				critTurns[allies[activeIndex].type] = 2;
				break;
		}
		// Kinds 4-6 are buffs.
		if (actionKind >= SKILL_ATTACK_UP)
		{
			showBuffIcons = true;
			buffIconRise = 0;
		}
		if (party)
		{
			playerUnits[actionOrder[0]].endAction();
			shift(actionOrder);
		}
		else shift(enemyOrder);
		effectActive = autoMode = isAttacking = isCounterattack = attackAnimating = isHealing = false;
		effect.releaseImages();
		battlePhase = PHASE_WAIT;
		// 8 ticks before the next turn.
		battleTimer = 8;
	}

	void hit(Fighter f, int amount)
	{
		f.health = Math.max(0, f.health - amount);
		f.shake(5);
		f.useHurtImage = true;
		f.blinkCount = 10;
		popup(f, String.valueOf(amount), 0xffffff);
		// A unit dies exactly when its health reaches 0.
		if (f.health == 0) f.dead = true;
	}

	void heal(Fighter f)
	{
		f.health = Math.min(f.maxHealth, f.health + damageAmount);
		popup(f, "+" + damageAmount, 0x60ff60);
	}

	void popup(Fighter f, String text, int color)
	{
		int[] at = unitPlace(f);
		// Popup values: x, y, colour, ticks left; it rises a pixel a tick for 12 ticks.
		popups.addElement(new Object[] { text, new int[] { at[0], at[1] - f.getDisplayHeight() - 4, color, 12 } });
	}

	/**
	 * The feet point (left edge) of a battle unit.
	 */
	int[] unitPlace(Fighter f)
	{
		for (int i = 0; i < playerUnits.length; i++)
			if (playerUnits[i] == f) return new int[] { Hero.playerX + slotX[i], Hero.playerY + slotY[i] };
		for (int i = 0; i < enemyUnits.length; i++)
			if (enemyUnits[i] == f) return new int[] { Hero.enemyX + slotX[i], Hero.enemyY + slotY[i] };
		// A unit on neither side is placed at 0,0.
		return new int[2];
	}

	void flee()
	{
		activeMenu = null;
		boolean boss = false;
		// A living special enemy makes fleeing fail.
		for (int i = 0; i < enemyUnits.length; i++) boss |= enemyUnits[i].special && !enemyUnits[i].dead;
		int chance = fleeChance > 0 ? fleeChance : 50;
		// Example: fleeChance 0 means 50: rolls 0-49 of 0-99 get away.
		if (!boss && (alwaysEscape || Math.abs(random.nextInt() % 100) < chance))
		{
			endBattle(3, "\u9003\u8dd1\u6210\u529f");
			return;
		}
		popup(playerUnits[actionOrder[0]], boss ? "\u9003\u4e0d\u6389" : "\u5931\u8d25", 0xffc040);
		// A failed flee spends the member's turn.
		shift(actionOrder);
		battlePhase = PHASE_WAIT;
		battleTimer = 8;
	}

	void victory()
	{
		int exp = 0, money = 0;
		for (int i = 0; i < enemyUnits.length; i++)
		{
			// Per enemy, experience is its reward plus 5 per level and money half its reward plus
			// 3. Example: type 6 at level 0 gives 12 and 9.
			exp += unitTable[enemyUnits[i].type][0] + enemyLevel * 5;
			money += unitTable[enemyUnits[i].type][0] / 2 + 3;
		}
		// Forced values replace the totals rather than adding to them.
		if (forcedExp > 0) exp = forcedExp;
		if (forcedReward > 0) money = forcedReward;
		gold += money;
		String text = "\u80dc\u5229\uff01\u7ecf\u9a8c+" + exp + " \u94dc\u94b1+" + money;
		for (int i = 0; i < playerUnits.length; i++)
		{
			if (playerUnits[i].dead) continue;
			int j = playerUnits[i].type;
			// Every living member gets the full experience; dead ones get none.
			levelExp[j] += exp;
			totalExp[j] += exp;
			// Several levels can come from one victory.
			while (levelExp[j] >= expForLevel(j) && memberLevel[j] < 50)
			{
				levelUp(j);
				playerUnits[i].health = maxHp[j];
				playerUnits[i].maxHealth = maxHp[j];
				text += " " + playerUnits[i].name + "\u5347\u5230" + memberLevel[j] + "\u7ea7";
			}
		}
		// dropItem 0 means no drop; dropChance 0 means it always drops.
		if (dropItem > 0 && (dropChance <= 0 || Math.abs(random.nextInt() % 100) < dropChance))
		{
			ownedItems[dropItem]++;
			text += " \u5f97\u5230" + itemNames[dropItem];
		}
		if (victoryText != null && victoryText.length() > 0) text += " " + victoryText;
		endBattle(1, text);
	}

	/**
	 * result: 1 won, 2 lost, 3 fled or the enemies withdrew. The text stays until OK.
	 */
	void endBattle(int result, String text)
	{
		battleResult = result;
		battleText = text;
		battlePhase = PHASE_END;
		activeMenu = null;
		effectActive = autoMode = false;
	}

	void leaveBattle()
	{
		for (int i = 0; i < playerUnits.length; i++)
		{
			int j = playerUnits[i].type;
			// HP goes back to the party, at least 1 unless the battle was lost.
			currentHp[j] = Math.max(battleResult == 2 ? 0 : 1, Math.min(maxHp[j], playerUnits[i].health));
		}
		showEnemyHp = false;
		actionOrder = new int[] { -1 };
		String music = battleMusicBefore;
		// -1 unless lost; after a defeat, 0 means back to the title.
		int lost = battleResult == 2 ? defeatScript : -1;
		alwaysEscape = customEnemy = false;
		// Every per-battle setting goes back to 0, so the next battle starts plain.
		enemyCount = forcedReward = defeatScript = enemyLevel = fleeChance = maxRounds = surpriseRounds = forcedExp = fightingMembers = dropItem = dropChance = 0;
		victoryText = defeatText = battleMusic = enemyImagePath = null;
		playerUnits = new Fighter[0];
		enemyUnits = new Fighter[0];
		if (lost == 0)
		{
			animator.reset();
			setScreen(SCREEN_TITLE);
			return;
		}
		screenState = gameState = SCREEN_MAP;
		playMusic(music);
		// Before the defeat script runs, every member is back at 1 HP at least.
		if (lost > 0)
		{
			for (int j = 0; j < 4; j++) currentHp[j] = Math.max(1, currentHp[j]);
			animator.load(pack, "/" + lost + ".s");
		}
	}

	void updateBattle()
	{
		// screenTimer 1 is the battle screen's first tick.
		if (screenTimer == 1 && battleMusic != null && battleMusic.length() > 0) playMusic(battleMusic);
		if (showBuffIcons && buffIconRise >= 15) showBuffIcons = false;
		for (int i = popups.size() - 1; i >= 0; i--)
		{
			int[] p = (int[]) ((Object[]) popups.elementAt(i))[1];
			p[1]--;
			if (--p[3] <= 0) popups.removeElementAt(i);
		}
		if (battlePhase == PHASE_EFFECT)
		{
			animStep++;
			// the plain blows (effects 2 and 11) have no drawing of their own in BattleEffect
			if ((effect.effectType == 2 || effect.effectType == 11) && animStep > 10) handleEvent(autoMode ? 31 : 30);
		}
		else if (battlePhase == PHASE_WAIT && --battleTimer <= 0) nextTurn();
	}

	// ---------------------------------------------------------------- painting

	protected synchronized void paint(Graphics g)
	{
		// The clip is reset each frame, since helpers narrow it.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		switch (screenState)
		{
			case SCREEN_TITLE:
				paintTitle(g);
				break;
			case SCREEN_BATTLE:
				paintBattle(g);
				break;
			case SCREEN_ACTIVATE:
				paintActivation(g);
				break;
			default:
				paintMap(g);
				break;
		}
	}

	void paintTitle(Graphics g)
	{
		g.setColor(0x102040);
		g.fillRect(0, 0, screenWidth, screenHeight);
		DrawUtil.drawRegion(g, logoImage, 0, 0, logoImage.getWidth(), logoImage.getHeight(), 0, (screenWidth - logoImage.getWidth()) / 2, 30);
		if (titleMenu != null) titleMenu.paint(g);
	}

	void paintActivation(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		DrawUtil.drawString(g, loadingText, (screenWidth - font.stringWidth(loadingText)) / 2, screenHeight / 2 - 20, loadingTextColor, 0x303030);
		int w = screenWidth - 40;
		g.setColor(0x808080);
		g.drawRect(20, screenHeight / 2, w, 8);
		g.setColor(progress == 2 ? 0x40c040 : progress == 3 ? 0xc04040 : 0x4080ff);
		// The bar fills by thirds: progress 1 is a third, 2 and 3 full. Example: w 200 gives 66
		// pixels at progress 1.
		g.fillRect(21, screenHeight / 2 + 1, (w - 1) * Math.min(progress, 3) / 3, 7);
	}

	void paintMap(Graphics g)
	{
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (map == null || loading)
		{
			if (loading) DrawUtil.drawString(g, "\u8f7d\u5165\u4e2d\u2026", 8, screenHeight - 20, 0xffffff, 0);
			paintOverlays(g);
			return;
		}
		int ox = canvasOffsetX - cameraX, oy = canvasOffsetY - cameraY;
		if (panning && (shakeX > 0 || shakeY > 0))
		{
			// The jitter is -shakeX..shakeX since the remainder keeps nextInt's sign.
			ox += random.nextInt() % (shakeX + 1);
			oy += random.nextInt() % (shakeY + 1);
		}
		if (shaking)
		{
			ox += random.nextInt() % 4;
			oy += random.nextInt() % 4;
		}
		map.paint(g, -ox, -oy, 0, 0, mapWidth, mapHeight);
		for (int i = 0; i < pictures.size(); i++)
		{
			Object[] p = (Object[]) pictures.elementAt(i);
			int[] r = (int[]) p[2];
			DrawUtil.drawRegion(g, (Image) p[1], r[4] * r[2], 0, r[2], r[3], 0, r[0] + ox, r[1] + oy);
		}
		// actors back to front by their feet
		Fighter[] sorted = new Fighter[actors.size()];
		actors.copyInto(sorted);
		// Insertion sort: actors with equal feet keep their order in actors.
		for (int i = 1; i < sorted.length; i++)
			for (int j = i; j > 0 && sorted[j - 1].positionY + sorted[j - 1].frameHeight > sorted[j].positionY + sorted[j].frameHeight; j--)
			{
				Fighter t = sorted[j];
				sorted[j] = sorted[j - 1];
				sorted[j - 1] = t;
			}
		for (int i = 0; i < sorted.length; i++)
		{
			if (sorted[i].hidden) continue;
			sorted[i].draw(g, ox, oy);
			// The clip is reset after each actor, since drawing may narrow it.
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if (facingActor != null && animator.getState() != animator.stateRunning) facingActor.drawSelector(g, ox, oy);
		if (badgeActor >= 0 && badgeActor < actors.size()) fighterAt(badgeActor).drawBadge(g, ox, oy);
		g.setClip(0, 0, screenWidth, screenHeight);
		if (animationImage != null && frameDurations != null && frameDurations.length > 0)
		{
			int n = frameDurations.length, fw = animationImage.getWidth() / n;
			// the strip moves from start to end over the whole animation
			int total = 0;
			for (int i = 0; i < n; i++) total += frameDurations[i];
			// Linear by elapsed time. Example: start 0, end 100, 400 ms in all: 50 at 200 ms.
			int x = dragStartX + (dragEndX - dragStartX) * Math.min(animationTime, total) / Math.max(1, total);
			int y = dragStartY + (dragEndY - dragStartY) * Math.min(animationTime, total) / Math.max(1, total);
			DrawUtil.drawRegion(g, animationImage, frameIndex * fw, 0, fw, animationImage.getHeight(), 0, x + ox, y + oy);
		}
		paintOverlays(g);
	}

	void paintOverlays(Graphics g)
	{
		if (rainMode == 1 && rainImages != null)
			for (int i = 0; i < rainDrops; i++)
				g.drawImage(rainImages[i % 2], Math.abs(random.nextInt() % screenWidth), Math.abs(random.nextInt() % screenHeight), Graphics.TOP | Graphics.LEFT);
		// The flash covers 2 ticks out of every delayTicks.
		if (flashEnabled && delayTicks > 0 && animFrame % delayTicks < 2)
		{
			g.setColor(colorWhite);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		// A black veil; alpha is capped at 255.
		if (flashAlpha > 0) DrawUtil.fillAlphaRect(g, Math.min(255, flashAlpha) << 24, 0, 0, screenWidth, screenHeight);
		if (mapNameTimer > 0 && mapName != null) DrawUtil.drawString(g, mapName, (screenWidth - font.stringWidth(mapName)) / 2, 8, 0xffe080, 0);
		if (clockSeconds > 0)
		{
			// Seconds from ticks at 80 ms each: 25 ticks give 2.
			int s = clockCountsUp ? clockTicks * 80 / 1000 : Math.max(0, clockSeconds - clockTicks * 80 / 1000);
			DrawUtil.drawString(g, "\u65f6\u95f4 " + s, screenWidth - 60, 4, 0xffffff, 0);
		}
		if (showPartyHp)
			for (int i = 0; i < fighterList.size(); i++)
			{
				int j = ((Fighter) fighterList.elementAt(i)).type;
				DrawUtil.drawString(g, unitNames[j] + " " + currentHp[j] + "/" + maxHp[j], 4, 4 + i * (font.getHeight() + 1), 0xffffff, 0);
			}
		DrawUtil.drawString(g, "\u94dc\u94b1 " + gold, 4, screenHeight - font.getHeight() - 2, 0xffe080, 0);
		if (notice != null)
		{
			g.setColor(0x202020);
			g.fillRect(0, 20, screenWidth, font.getHeight() + 2);
			notice.draw(g, 4, 21, 0xffffff, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
		}
		if (narrating && scriptLines != null && narrationLine < scriptLines.length)
		{
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			String[] lines = DrawUtil.wrapText(scriptLines[narrationLine], screenWidth - 16, font);
			for (int i = 0; i < lines.length; i++)
				DrawUtil.drawString(g, lines[i], 8, screenHeight / 2 - 20 + i * (font.getHeight() + 2), 0xffffff, 0x404040);
		}
		if (pageDialog != null)
		{
			drawRoundRect(g, 4, 24, screenWidth - 8, screenHeight - 48, false);
			pageDialog.paint(g, 10, 30, 0xffffff, 0);
		}
		if (msgDialog != null)
		{
			int h = font.getHeight() * 3 + 6, top = screenHeight - h - 8;
			drawRoundRect(g, 2, top - font.getHeight() - 6, screenWidth - 4, h + font.getHeight() + 12, false);
			int left = 8;
			if (msgPortrait != null)
			{
				g.drawImage(msgPortrait, 6, top, Graphics.TOP | Graphics.LEFT);
				left += msgPortrait.getWidth() + 4;
			}
			if (msgName != null) msgName.draw(g, 8, top - font.getHeight() - 2, 0xffe080, 0);
			g.setClip(0, 0, screenWidth, screenHeight);
			msgDialog.paint(g, left, top, 0xffffff, 0);
		}
		if (timedOpen && timedText.length() > 0)
		{
			int w = Math.min(screenWidth - 8, font.stringWidth(timedText) + 16), h = font.getHeight() + 10;
			// Places 0 and 3 both put the text in the middle.
			int y = timedTextPlace == 1 ? 24 : timedTextPlace == 2 ? screenHeight - h - 24 : (screenHeight - h) / 2;
			drawRoundRect(g, (screenWidth - w) / 2, y, w, h, true);
			DrawUtil.drawString(g, timedText, (screenWidth - font.stringWidth(timedText)) / 2, y + 5, 0xffffff, 0);
		}
		if (choiceMenu != null)
		{
			if (choiceQuestion != null)
				DrawUtil.drawString(g, choiceQuestion, (screenWidth - font.stringWidth(choiceQuestion)) / 2, choiceMenu.y - 36, 0xffffff, 0);
			choiceMenu.paint(g);
		}
		if (shopMenu != null) shopMenu.paint(g);
	}

	void paintBattle(Graphics g)
	{
		g.setColor(0x304830);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (battleBackImage != null) g.drawImage(battleBackImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < enemyUnits.length; i++)
			if (!enemyUnits[i].dead) enemyUnits[i].drawAnimated(g, Hero.enemyX + slotX[i], Hero.enemyY + slotY[i]);
		for (int i = 0; i < playerUnits.length; i++)
		{
			Fighter u = playerUnits[i];
			u.drawAnimated(g, Hero.playerX + slotX[i], Hero.playerY + slotY[i]);
			if (u.useHurtImage && !u.dead && u.shakeOffset > 0) u.drawEffect(g, Hero.playerX + slotX[i], Hero.playerY + slotY[i] - 8);
		}
		if (battlePhase == PHASE_EFFECT) effect.paint(g);
		else for (int i = 0; i < particles.size(); i++) ((Particle) particles.elementAt(i)).paint(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < popups.size(); i++)
		{
			Object[] p = (Object[]) popups.elementAt(i);
			int[] v = (int[]) p[1];
			DrawUtil.drawString(g, (String) p[0], v[0], v[1], v[2], 0);
		}
		// party HP and MP
		for (int i = 0; i < playerUnits.length; i++)
		{
			Fighter u = playerUnits[i];
			String s = u.name + " " + u.health + "/" + u.maxHealth + " MP" + currentMp[u.type];
			// Rows stack up from the bottom; the acting member's is highlighted.
			DrawUtil.drawString(g, s, screenWidth - font.stringWidth(s) - 4, screenHeight - (playerUnits.length - i) * (font.getHeight() + 1) - 2, actionOrder[0] == i ? 0xffe080 : 0xffffff, 0);
		}
		if (battlePhase == PHASE_COMMAND || battlePhase == PHASE_SKILL || battlePhase == PHASE_ITEM || battlePhase == PHASE_TARGET)
		{
			commandMenu.paint(g);
			if (activeMenu != commandMenu && activeMenu != null) activeMenu.paint(g);
		}
		if (battlePhase == PHASE_END)
		{
			String[] lines = DrawUtil.wrapText(battleText, screenWidth - 24, font);
			int h = lines.length * (font.getHeight() + 2) + 12;
			drawRoundRect(g, 6, (screenHeight - h) / 2, screenWidth - 12, h, false);
			for (int i = 0; i < lines.length; i++)
				DrawUtil.drawString(g, lines[i], 12, (screenHeight - h) / 2 + 6 + i * (font.getHeight() + 2), 0xffffff, 0);
		}
	}
}
