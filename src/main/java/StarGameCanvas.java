/*
 * Runs a complete star-collecting game on one full-screen canvas. A background thread started by
 * the constructor loops about every 100 ms. Each pass, handleKeys() first acts on the key that
 * keyPressed() last stored in pendingAction, a switch on state then advances the current screen,
 * and repaint() with serviceRepaints() draws it through paint(), which switches on the same state.
 * In play, the hero walks and jumps above a ground line while a mirrored shadow below it dives
 * after each landing, gathers stars and picks up one special item at a time. Timed effects store
 * timeLeft when they start and compare it later, so timeLeft also serves as the game clock. Images
 * load lazily in a menu group and a game group, and a run's level totals are summed and kept in a
 * record store when they beat the stored best.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Implements Runnable so the constructor can hand itself to a Thread. keyPressed() and
 * keyReleased() run on the UI thread and share pendingAction and the jump fields with that loop.
 */
public final class StarGameCanvas extends Canvas implements Runnable {
    /**
     * Fixed at 240x320 rather than read from the canvas. The margins, areas and ground line set in
     * the constructor are derived from these two values, so changing them moves the whole layout.
     */
    private int screenWidth = 240;
    private int screenHeight = 320;
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font defaultFont = Font.getDefaultFont();
    private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * The code reads only this array's length, 7: handleKeys() wraps the main-menu index against
     * it, and animateMenu() and resetMenuY() loop over that many menuY entries.
     */
    private String[] mainMenuItems = { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6700\u9ad8\u5206",
            "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e\u6211\u4eec", "\u97f3\u4e50\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f" };
    /**
     * Its length, 4, bounds the pause-menu index to 0..3 and sets how many slices of pmenuImage
     * the STATE_MENU_PAUSE paint draws.
     */
    private String[] pauseMenuItems = { "\u8fd4\u56de\u6e38\u620f", "\u97f3\u4e50\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355" };
    /**
     * Current screen, the value that both run() and paint() switch on.
     */
    private byte state = STATE_INIT;
    /**
     * Screen to go back to when help, settings, high score or about is closed, so the same screens
     * serve both the main menu and the pause menu.
     */
    private byte returnState = STATE_INIT;
    private byte lastMenuIndex = 0;
    /**
     * State that was showing when hideNotify() ran; '*' in STATE_PAUSED restores it.
     */
    private byte savedState = STATE_INIT;
    /**
     * Screen identifiers. HELP, EXIT_CONFIRM, ABOUT, PAUSED, EXIT and LAST_IMAGE have no case in
     * run(), so they change only through handleKeys().
     */
    private final static byte STATE_INIT = 0;
    private final static byte STATE_MENU_SPLASH = 1;
    private final static byte STATE_MENU_MAIN = 2;
    private final static byte STATE_MENU_ENTER = 3;
    private final static byte STATE_MENU_LOAD = 4;
    private final static byte STATE_MENU_PAUSE = 5;
    private final static byte STATE_MENU_HELP = 6;
    private final static byte STATE_MENU_SETTINGS = 7;
    private final static byte STATE_HIGH_SCORE = 8;
    private final static byte STATE_GAME = 9;
    private final static byte STATE_BONUS_SELECT = 10;
    private final static byte STATE_GAME_COLLISION = 11;
    private final static byte STATE_CALCULATING = 12;
    private final static byte STATE_GAME_OVER = 14;
    private final static byte STATE_EXIT_CONFIRM = 86;
    private final static byte STATE_LOADING = 87;
    private final static byte STATE_MENU_ABOUT = 88;
    private final static byte STATE_PAUSED = 89;
    private final static byte STATE_EXIT = 99;
    private final static byte STATE_LAST_IMAGE = 100;
    /**
     * Hero movement phase: 0 standing, 1 walking on the left key, 2 walking on the right key, 3 in
     * the air after a jump. keyReleased() drops 1 or 2 back to 0 but never ends a jump.
     */
    private byte jumpPhase;
    /**
     * Phase before the last change. When it was 2, the standing hero keeps frame 3, the first
     * right-walking frame, instead of frame 0.
     */
    private byte lastJumpPhase;
    /**
     * 0 while the shadow rests on the ground line under the hero, 1 while it moves below it,
     * mirroring a jump or diving after a landing. A jump can start only while it is 0.
     */
    private byte slideFlag;
    /**
     * Screen-sized mutable image, made on demand for the help, high-score and about screens and
     * passed through tintImage() on each paint. A new mutable image is white, so the tinted copy
     * lays a translucent white wash over what was drawn before. Leaving those screens sets it back
     * to null so it is rebuilt next time.
     */
    private Image backBuffer;
    /**
     * Menu images: loadMenuImages() fills the null ones and releaseMenuImages() drops most of them
     * before a level loads. The game images below are loaded by loadGameImages() and set to null
     * again on the exit-confirm path back to the main menu. A null field means not loaded.
     */
    private Image titleImage = null;
    private Image titleHeroImage = null;
    private Image[] skyImages = null;
    private Image menuStrImage = null;
    private Image menuRect1Image = null;
    private Image menuRect2Image = null;
    private Image yyImage = null;
    private Image kgImage = null;
    private Image qdImage = null;
    private Image fsImage = null;
    private Image mbImage = null;
    private Image mb1Image = null;
    private Image sfImage = null;
    private Image exitImage = null;
    private Image lastImage = null;
    private Image menuRectImage = null;
    private Image pmenuImage = null;
    private Image loadImage = null;
    private Image levImage = null;
    private Image heroImage = null;
    private Image shadeHeroImage = null;
    private Image npcImage = null;
    private Image starImage = null;
    private Image objImage = null;
    private Image monsterImage = null;
    private Image obstacleImage = null;
    private Image itemImage = null;
    private Image numImage = null;
    private Image rectImage = null;
    private Image ballImage = null;
    private Image deadEffImage = null;
    private Image lifeEffImage = null;
    private Image littleNumImage = null;
    private Image midNumImage = null;
    private Image winImage = null;
    private Image bigNumImage = null;
    private Image smallNumImage = null;
    private Image bigStarImage = null;
    private Image scoreBgImage = null;
    private Image feidieImage = null;
    private Image huanhuImage = null;
    private Image clockImage = null;
    private Thread gameThread = null;
    /**
     * Target frame length in ms; run() sleeps off whatever part of it a frame did not use. Timers
     * count these frames, so 600 ticks of timeLeft are about 60 s, and expressions like ticks *
     * 100 / 1000 turn ticks into whole seconds.
     */
    private int frameDelay = 100;
    /**
     * Shared animation counter that several states use and reset when they change screens. In play
     * it is stepped once per frame for the NPC and again once per uncollected star, and it wraps
     * back to 0 after 100.
     */
    private int frameCounter = 0;
    /**
     * Selected entry of the main menu (0..7) or the pause menu (0..3). prevMenuIndex holds the
     * entry before the last move until drawMenu() has shown the direction arrow once.
     */
    private int menuIndex = 0;
    private int prevMenuIndex = 0;
    /**
     * Normalised key from keyPressed(): 1 up, 2 down, 3 left, 4 right, 5 fire, 6 left soft key, 7
     * right soft key. Other codes are kept unchanged, such as KEY_STAR for '*'. keyPressed() writes
     * it and the loop reads it; most handlers reset it to 0 after acting.
     */
    private int pendingAction = 0;
    /**
     * Plays the background track; hideNotify() reads its currentTrack so that track can be
     * restarted after a pause.
     */
    private MusicPlayer soundPlayer = null;
    /**
     * Toggled only on the settings screen and applied when that screen is left.
     */
    static boolean soundEnabled = true;
    /**
     * Starts true, so the loop idles until showNotify() first runs. hideNotify() sets it again,
     * and the exit paths set it so no further frame is processed before the loop stops.
     */
    public static boolean hidden = true;
    /**
     * Checked at the end of each loop pass; once true, the loop stops and Main.shutdown() is
     * called.
     */
    private boolean exitRequested = false;
    private boolean running = true;
    /**
     * Points from the level tally, where each combo point becomes 10. It is reset when a level
     * loads, so at the end of a tally it equals 10 times that level's combo.
     */
    private int score = 0;
    /**
     * Level total shown in the tally: score plus 50 per starCount. This is the value stored in
     * recordedScores when the tally is dismissed.
     */
    private int displayScore = 0;
    /**
     * Kind 6 pickups in the current level; each adds 50 to the tally total. Reset when a level
     * loads.
     */
    private int starCount = 0;
    private int unusedCounter = 0;
    /**
     * One Integer per finished level of the current run. saveScore() sums and clears it; a new
     * game from the main menu sets it to null, and loadGameImages() recreates it.
     */
    private Vector recordedScores = null;
    /**
     * Current level, from 1. Every fifth level (5, 10, ...) is a bonus stage with the timer shown
     * as 00, no NPC and no special items, just a stream of stars.
     */
    private int level = 1;
    /**
     * Frame ticks left in the level, starting at 600. Effects store its value when they begin and
     * later measure how far it has fallen. A kind 5 pickup adds 80 ticks.
     */
    private int timeLeft = 600;
    /**
     * Value of timeLeft when a kind 11 item was picked up; stars stay hidden until 5 s after it.
     */
    private int starHideStart = 0;
    /**
     * timeLeft when the last special item ended; a new one may appear once 2 s have passed since
     * then. A level sets it to 600 together with timeLeft, so the first item can appear after
     * about 2 s.
     */
    private int lastSpawnTime = 0;
    /**
     * timeLeft at the start of a normal level (600). stageStartTime - timeLeft is the number of
     * ticks since the start, which selects the NPC's movement pattern.
     */
    private int stageStartTime = 0;
    /**
     * Combo needed to clear a normal level, 40 at level 1. It rises by 10 after each level passed
     * up to level 10 and by 5 after that, and goes back to 40 on a new game.
     */
    private int targetScore = 40;
    /**
     * Stars the shadow has collected this level. Kind 4 doubles it, reaching 999 ends the level
     * early, and the tally drains it into score.
     */
    private int combo = 0;
    /**
     * True for 5 s after a kind 11 pickup. While it is set, uncollected stars are made invisible
     * each frame and collectItems() skips them.
     */
    private boolean starHidden = false;
    private Vector helpLines = null;
    private Vector aboutLines = null;
    private String helpText = null;
    private String aboutText = null;
    /**
     * Line count of whichever text screen was painted last; handleKeys() uses it to limit help
     * scrolling.
     */
    private byte lineCount;
    /**
     * Help scroll position in lines, kept between -(lineCount - 5) and 0. Each step moves the text
     * by a twelfth of the screen height.
     */
    private int scrollOffset = 0;
    private RecordStore recordStore = null;
    /**
     * After saveScore(), the sum of the run's level totals; on the high-score screen, the best
     * total read from the record store.
     */
    private int totalScore = 0;
    /**
     * Hero above the ground line, its mirrored shadow below it, and the NPC whose contact with the
     * shadow starts the collision effect. On bonus levels npcSprite is null.
     */
    private Character heroSprite = null;
    private Character shadowSprite = null;
    private Character npcSprite = null;
    private int heroWidth = 35;
    private int heroHeight = 37;
    private int npcWidth = 27;
    private int npcHeight = 21;
    /**
     * Ground line between hero and shadow. The constructor sets it to 70 + marginY.
     */
    private static int groundY = 70;
    /**
     * Passed to setScale() for the hero and, negated, for the shadow. The jump and dive code add
     * the sprite's scale to its vertical speed each frame, so this sets how quickly those speeds
     * change.
     */
    private static byte scrollSpeed = 1;
    /**
     * Horizontal walking speed in px per frame; reversed controls swap its sign.
     */
    private static int runSpeed = 4;
    /**
     * Vertical speed given to the hero at take-off. The shadow gets the opposite value, so it
     * moves down by as much as the hero moves up.
     */
    private static int pushSpeed = -4;
    /**
     * Downward speed of the shadow's dive after the hero lands: 14 normally, 20 under kind 8 and 8
     * under kind 9 while those effects last.
     */
    private static int flipSpeed = 14;
    private int animFrame = 0;
    /**
     * Stars spawn inside spawnArea, x 0..229 and y 193..231 with the fixed margins; special items
     * appear inside playArea, x 0..224 and y 145..225. Both are static and set by the constructor.
     */
    private static Rect spawnArea = null;
    private static Rect playArea = null;
    /**
     * Contents of /data.bin. A star of type 1..3 takes the four bytes after offset (type - 1) * 5
     * as its last four ClippedSprite arguments; the byte at that offset itself is not read.
     */
    private byte[] itemData;
    /**
     * Star sprites for the level. Collected stars stay in the vector while they fly to the
     * top-left corner and are removed once they reach x <= 0.
     */
    private Vector objects = null;
    /**
     * The single special item on screen, or null. Kinds 4..15 come from the spawn code, kind 16 is
     * the obstacle a kind 13 pickup leaves behind, and the slot screen also puts its rolled kind
     * here.
     */
    private ClippedSprite activeItem = null;
    /**
     * Source x of each item frame in objImage, looked up with (kind - 4) mod 11: kind 4 gives 0,
     * kind 5 gives 132, kind 7 gives 198 and kind 14 gives 396.
     */
    private static int[] itemFrameX = { 0, 132, 176, 198, 242, 264, 286, 330, 352, 374, 396 };
    /**
     * Stars gathered since the shadow left the ground. When it rests again, the count is shown as
     * a caption and reset.
     */
    private int eatenCount = 0;
    /**
     * Caption that rises from where an item was taken. paint() moves floatTextX and floatTextY and
     * clears the caption once it reaches the ground line.
     */
    private String floatText = null;
    private int floatTextX = 0;
    private int floatTextY = 0;
    /**
     * Marquee shown on bonus levels, scrolled by run() through scrollX and drawn at scrollY.
     */
    private String scrollText = "\u5956\u52b1300\u9897\u661f\uff0c\u60a8\u80fd\u5403\u5230\u591a\u5c11\uff1f";
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * Kind 6..13 that the slot shows in the middle reel; it is rerolled on every slot frame until
     * fire is pressed.
     */
    private int rollResult = 0;
    /**
     * Slot box size in 6-px cells: 13 and 7 give a 156x42 box. spinHalfWidth shrinks to 6 while
     * the slot stops, and both are restored when it closes.
     */
    private int spinHalfWidth = 13;
    private int spinHeight = 7;
    /**
     * Stream over /data.bin. It is left non-null after the first read, so later level loads skip
     * reading the file again.
     */
    private InputStream dataStream = null;
    /**
     * Splash hero position, animated by run() in STATE_MENU_SPLASH.
     */
    private int titleX = 0;
    private int titleY = 0;
    /**
     * Count-up values for the menu entry animation. animateMenu() adds menuStep to each entry per
     * frame until menuY[0] reaches 68: from -23 that is -7, 9, 25, 41, 57, 73, six frames.
     * resetMenuY() copies menuYDefault back.
     */
    private int[] menuY = { -23, -13, 0, 0, -13, -23, 0 };
    private static int[] menuYDefault = { -23, -13, 0, 0, -13, -23, 0 };
    private int menuStep = 16;
    /**
     * Banner positions: winX centres winImage, winY is the rising success banner, and winStartY is
     * the falling failure banner that starts at -34.
     */
    private int winX = 0;
    private int winY = 0;
    private int winStartY = 0;
    /**
     * Window onto winImage for the in-game banners.
     */
    private int winW = 118;
    private int winH = 30;
    /**
     * Offsets that centre a 240x230 layout on the screen.
     */
    private int marginX = 0;
    private int marginY = 0;
    /**
     * Track that was playing when the canvas was hidden, or -1 when sound was off, used to restart
     * it on resume.
     */
    private int savedTrack = -1;
    private int fadeAlpha = 0xFF;
    private int spawnCounter = 0;
    /**
     * Loading bar progress in px. loadGameImages() and tickLoad() raise it; once it reaches
     * loadImage's width it goes back to 0 and play starts.
     */
    private int scrollPos = 0;
    /**
     * Small frame counter for strip animations. It cycles 0..2 in play and 0..1 on the loading,
     * slot and tally screens.
     */
    private int frameTick = 0;
    /**
     * Stars spawned so far on a bonus level; passing 300 ends that level.
     */
    private int itemSpawnCount = 0;
    /**
     * Slot stage: 0 reels spinning, 1 box shrinking, 2 rolled item blinking.
     */
    private int spinPhase = 0;
    /**
     * Frame of the collision effect, -1 when no effect is running.
     */
    private int collisionFrame = -1;

    /**
     * Sets up the layout, the sound player and the loop thread, and wraps the help and about text
     * once.
     */
    public StarGameCanvas(Main mainMIDlet) {
        setFullScreenMode(true);
        // Shift binds more loosely than minus, so these are (240 - 240) >> 1 = 0 and (320 - 230)
        // >> 1 = 45.
        marginX = screenWidth - 240 >> 1;
        marginY = screenHeight - 230 >> 1;
        spawnArea = new Rect(marginX, marginY + 148, 229, 38);
        playArea = new Rect(marginX, marginY + 100, 224, 80);
        new Rect(marginX, marginY + 104, 240, 104);
        // 70 + 45 = 115 on the fixed screen.
        groundY = 70 + marginY;
        soundPlayer = new MusicPlayer(this);
        gameThread = new Thread(this);
        // The loop sleeps in 50 ms steps while hidden is true, so it does no work until
        // showNotify().
        gameThread.start();
        state = STATE_INIT;
        new Random();
        helpLines = new Vector();
        helpText = "    \u8fd9\u662f\u4e00\u6b3e\u7eaf\u4f11\u95f2\u5a31\u4e50\u7684\u6e38\u620f\uff0c\u5229\u7528\u955c\u50cf\u548c\u53cd\u5c04\u539f\u7406\u8fdb\u884c\u6e38\u620f\uff0c\u5404\u79cd\u9053\u5177\u4f7f\u6e38\u620f\u66f4\u5177\u5a31\u4e50\u6027\uff0c\u7ed9\u73a9\u5bb6\u5168\u65b0\u7684\u6e38\u620f\u611f\u89c9\u3002\n\u6309\u952e\u8bf4\u660e\uff1a\n\u5de6\u53f3\u952e\u548c\u6570\u5b574\u30016\u4e3a\u65b9\u5411\u952e\n\u6570\u5b575\u30012\u548c\u4e0a\u952e\u4e3a\u8df3\u8dc3\u952e\n\u9009\u9879/\u786e\u5b9a\uff1a\u5de6\u952e\n\u8fd4\u56de/\u9000\u51fa\uff1a\u53f3\u952e";
        // Wraps to 170 px at the given break characters; the result replaces the empty vector made
        // above.
        helpLines = MusicPlayer.wrapText("\u6e38\u620f\u5e2e\u52a9\uff1a\n" + helpText, smallFont, screenWidth - 70, ",.?!\n");
        aboutLines = new Vector();
        aboutText = "\u793a\u4f8b\u5de5\u4f5c\u5ba4\n\u5ba2\u670d\u7535\u8bdd\uff1a\n01000000000\n\u5ba2\u670d\u90ae\u7bb1\uff1a\nservice@mail.example";
        aboutLines = MusicPlayer.wrapText(aboutText, smallFont, screenWidth - 70, ",.?!\n");
    }

    /**
     * Clears hidden so the loop resumes. If the canvas was hidden during play, the state stays
     * STATE_PAUSED until '*' is pressed.
     */
    public final void showNotify() {
        if (hidden) {
            hidden = false;
        }
    }

    /**
     * Remembers what to resume, silences sound and shows the pause screen.
     */
    public final void hideNotify() {
        hidden = true;
        if (soundEnabled) {
            // Only the first hide after a resume records the track and state; a second hide while
            // already paused would otherwise overwrite them with the pause screen's values.
            if (state != STATE_PAUSED) {
                savedTrack = soundPlayer.currentTrack;
            }
            soundPlayer.stopAll();
        } else {
            // Sound off: nothing is restarted on resume.
            savedTrack = -1;
        }
        if (state != STATE_PAUSED) {
            savedState = state;
        }
        state = STATE_PAUSED;
    }

    /**
     * Stops all sound first in both branches, then starts track 0, with -1 as the second argument,
     * only when sound is on.
     */
    private void playMusic(int index) {
        if (soundEnabled) {
            soundPlayer.stopAll();
            soundPlayer.playTrack(0, -1);
        } else {
            soundPlayer.stopAll();
        }
    }

    /**
     * One pass per frame: handle keys, advance the current state, paint synchronously, then sleep
     * out the rest of frameDelay. Keys arrive asynchronously in pendingAction, and each case below
     * decides whether to consume the key.
     */
    public final void run() {
        while (running) {
            // While hidden, the loop only polls every 50 ms: no keys, state or timers advance,
            // though the exit check below still runs.
            if (hidden) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                long currentTime = System.currentTimeMillis();
                // Runs before the state switch so that a key can change state in the same pass.
                // handleKeys() leaves some keys in pendingAction on purpose so that the case below
                // sees them.
                handleKeys();
                switch (state) {
                // First pass goes to the loading screen; a key pressed this early is dropped.
                case STATE_INIT: {
                    state = STATE_LOADING;
                    pendingAction = 0;
                }
                    break;
                // Splash: the hero image rises 20 px per frame from the bottom, jittering
                // sideways, and any key goes to the main menu.
                case STATE_MENU_SPLASH: {
                    frameCounter++;
                    if (frameCounter > 100) {
                        frameCounter = 0;
                    }
                    // Shift binds more loosely than minus, so the stop line is (screenHeight -
                    // height) >> 1, the vertical centre.
                    if (titleY - 20 > screenHeight - titleHeroImage.getHeight() >> 1) {
                        titleY -= 20;
                        // titleX starts 10 px left of centre. Odd frames add 20 and even frames
                        // subtract 20, so from the first frame it swings between 10 px right and
                        // 10 px left of centre.
                        if (frameCounter % 2 == 0) {
                            titleX -= 20;
                        } else {
                            titleX += 20;
                        }
                    } else if (titleY - 20 <= screenHeight - titleHeroImage.getHeight() >> 1) {
                        // Once the next step would pass the centre, the image snaps to it and the
                        // jitter stops.
                        titleY = screenHeight - titleHeroImage.getHeight() >> 1;
                        titleX = screenWidth - titleHeroImage.getWidth() >> 1;
                    }
                    // handleKeys() returns without clearing in this state, so the key reaches this
                    // check. The splash hero image is dropped here because only the splash draws
                    // it.
                    if (pendingAction != 0) {
                        titleHeroImage = null;
                        System.gc();
                        state = STATE_MENU_MAIN;
                        pendingAction = 0;
                        frameCounter = 0;
                    }
                }
                    break;
                // Loads the menu images and the splash hero, then holds for 1 s. The loading text
                // painted on the previous pass stays on screen meanwhile, and keyPressed() ignores
                // keys in this state.
                case STATE_LOADING: {
                    if (soundEnabled) {
                        playMusic(0);
                    }
                    loadMenuImages();
                    try {
                        if (titleHeroImage == null) {
                            titleHeroImage = Image.createImage("/titleHero.png");
                        }
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Start just below the screen, 10 px left of centre.
                    titleX = (screenWidth - titleHeroImage.getWidth() >> 1) - 10;
                    titleY = screenHeight;
                    state = STATE_MENU_SPLASH;
                }
                    break;
                // Menu selection is split: handleKeys() handles navigation and most entries, and
                // animateMenu() starts a new game.
                case STATE_MENU_MAIN: {
                    animateMenu();
                    break;
                }
                // Shows the empty-save popup for 10 frames, about 1 s; handleKeys() set
                // frameCounter to 0 on entry.
                case STATE_MENU_ENTER: {
                    frameCounter++;
                    if (frameCounter >= 10) {
                        frameCounter = 0;
                        state = STATE_MENU_MAIN;
                    }
                    break;
                }
                // Called every frame until loading finishes. Image loads are guarded by null
                // checks, so after the first pass each call mostly re-runs the level reset and
                // advances the loading bar.
                case STATE_MENU_LOAD: {
                    loadGameImages();
                    break;
                }
                case STATE_MENU_PAUSE: {
                    animateMenu();
                    break;
                }
                case STATE_MENU_SETTINGS: {
                    // handleKeys() already ran handleSettingsKeys() in this pass and cleared
                    // pendingAction, so this call acts only on a key that arrived in between.
                    handleSettingsKeys();
                    break;
                }
                // The right soft key returns to the screen that opened this one.
                case STATE_HIGH_SCORE: {
                    if (pendingAction == 7) {
                        state = returnState;
                        backBuffer = null;
                        pendingAction = 0;
                    }
                    break;
                }
                // Play: check for the end of a normal level, move the NPC, spawn stars and special
                // items, move hero and shadow, collect stars, then run the special item's
                // behaviour.
                case STATE_GAME: {
                    // Cycles 0, 1, 2.
                    frameTick++;
                    if (frameTick >= 3) {
                        frameTick = 0;
                    }
                    // A normal level ends when time runs out or combo reaches 999. Bonus levels
                    // never take this path; they end on their star count further down.
                    boolean levelOver;
                    if (level % 5 != 0 && (timeLeft <= 0 || combo >= 999)) {
                        levelOver = true;
                    } else {
                        levelOver = false;
                    }
                    if (levelOver) {
                        // Target met: go straight to the tally.
                        if (targetReached()) {
                            state = STATE_CALCULATING;
                            if (recordedScores == null) {
                                recordedScores = new Vector();
                            }
                            break;
                        }
                        // Target missed: the failure banner falls 8 px per frame from -34, and the
                        // tally opens once it reaches (screenHeight - banner height / 2) >> 1. The
                        // rest of each frame still runs meanwhile.
                        winStartY += 8;
                        if (winStartY >= screenHeight - winImage.getHeight() / 2 >> 1) {
                            state = STATE_CALCULATING;
                            displayScore = 0;
                            if (recordedScores == null) {
                                recordedScores = new Vector();
                            }
                            break;
                        }
                    } else {
                        // The clock runs only while the level is on. It also runs on bonus levels,
                        // where it times effects but is shown as 00.
                        timeLeft--;
                    }
                    // NPC pattern by ticks since level start (stageStartTime - timeLeft). Up to
                    // 100 and past 500 it bounces around the lower half; 101..199 it leaves
                    // through a side; 200..290 it crosses back and forth; 291..400 it is parked
                    // off screen; 401..500 no branch moves it.
                    if (npcSprite != null) {
                        frameCounter++;
                        if (frameCounter > 100) {
                            frameCounter = 0;
                        }
                        // Two-frame walk from frameCounter's parity. frameCounter is also stepped
                        // per uncollected star further down, so the parity does not simply
                        // alternate per frame.
                        if (frameCounter % 2 == 0) {
                            npcSprite.frame = 0;
                        } else if (frameCounter % 2 == 1) {
                            npcSprite.frame = 1;
                        }
                        if (stageStartTime - timeLeft > 100 && stageStartTime - timeLeft <= 500) {
                            // Ticks 101..199: moves 4 px per axis as set by dirX and dirY,
                            // bouncing only vertically. Once it crosses a side edge it is held
                            // just beyond that edge at y = 320 - 80 - 30 = 210.
                            if (stageStartTime - timeLeft >= 100 && stageStartTime - timeLeft < 200) {
                                if (npcSprite.y + npcSprite.height >= screenHeight) {
                                    npcSprite.dirY = 1;
                                }
                                if (npcSprite.y <= screenHeight >> 1) {
                                    npcSprite.dirY = 0;
                                }
                                if (npcSprite.dirX == 0) {
                                    npcSprite.translate(4, 0);
                                } else if (npcSprite.dirX == 1) {
                                    npcSprite.translate(-4, 0);
                                }
                                if (npcSprite.dirY == 0) {
                                    npcSprite.translate(0, 4);
                                } else if (npcSprite.dirY == 1) {
                                    npcSprite.translate(0, -4);
                                }
                                if (npcSprite.x + npcSprite.width <= 0) {
                                    npcSprite.setPosition(-npcSprite.width,
                                            screenHeight - screenHeight / 4 - 30);
                                } else if (npcSprite.x >= screenWidth) {
                                    npcSprite.setPosition(screenWidth,
                                            screenHeight - screenHeight / 4 - 30);
                                }
                            } else if (stageStartTime - timeLeft >= 200 && stageStartTime - timeLeft <= 290) {
                                // Ticks 200..290: offsetX becomes 3 or -3 only while the NPC is
                                // beyond an edge, so it crosses the screen and comes back, bobbing
                                // 2 px every 6 counts of frameCounter.
                                if (npcSprite.x + npcSprite.width <= 0) {
                                    npcSprite.offsetX = 3;
                                } else if (npcSprite.x >= screenWidth) {
                                    npcSprite.offsetX = -3;
                                }
                                if (frameCounter % 12 == 0) {
                                    npcSprite.y -= 2;
                                } else if (frameCounter % 12 == 6) {
                                    npcSprite.y += 2;
                                }
                                npcSprite.translate(npcSprite.offsetX, 0);
                                if (npcSprite.x + npcSprite.width <= 0) {
                                    npcSprite.setPosition(-npcSprite.width,
                                            screenHeight - screenHeight / 4 - 30);
                                } else if (npcSprite.x >= screenWidth) {
                                    npcSprite.setPosition(screenWidth,
                                            screenHeight - screenHeight / 4 - 30);
                                }
                            } else if (stageStartTime - timeLeft > 290 && stageStartTime - timeLeft <= 400) {
                                // Ticks 291..400: parked just off whichever side its centre is
                                // nearer to.
                                if (npcSprite.x + npcSprite.width / 2 <= screenWidth / 2) {
                                    npcSprite.setPosition(-npcSprite.width,
                                            screenHeight - screenHeight / 4 - 30);
                                } else if (npcSprite.x + npcSprite.width / 2 > screenWidth / 2) {
                                    npcSprite.setPosition(screenWidth,
                                            screenHeight - screenHeight / 4 - 30);
                                }
                            }
                        } else {
                            // Up to tick 100, or past 500: bounces between the side edges and
                            // between mid-screen (y 160) and the bottom, and is re-entered at y
                            // 240 if found past a side edge.
                            if (npcSprite.dirX == 0) {
                                npcSprite.translate(4, 0);
                            } else if (npcSprite.dirX == 1) {
                                npcSprite.translate(-4, 0);
                            }
                            if (npcSprite.dirY == 0) {
                                npcSprite.translate(0, 4);
                            } else if (npcSprite.dirY == 1) {
                                npcSprite.translate(0, -4);
                            }
                            if (npcSprite.x + npcSprite.width >= screenWidth) {
                                npcSprite.dirX = 1;
                            }
                            if (npcSprite.x <= 0) {
                                npcSprite.dirX = 0;
                            }
                            if (npcSprite.y + npcSprite.height >= screenHeight) {
                                npcSprite.dirY = 1;
                            }
                            if (npcSprite.y <= screenHeight >> 1) {
                                npcSprite.dirY = 0;
                            }
                            if (npcSprite.x + npcSprite.width <= 0) {
                                npcSprite.setPosition(-npcSprite.width,
                                        screenHeight - screenHeight / 4);
                            } else if (npcSprite.x >= screenWidth) {
                                npcSprite.setPosition(screenWidth,
                                        screenHeight - screenHeight / 4);
                            }
                        }
                    }
                    // Bonus level: the marquee scrolls left 4 px per frame and wraps to the right
                    // edge once its full width is off screen.
                    if (level % 5 == 0) {
                        scrollX -= 4;
                        if (scrollX < -smallFont.stringWidth(scrollText)) {
                            scrollX = screenWidth;
                        }
                        // Stars come in batches of 50 whenever 50 or fewer remain, at counts 0,
                        // 50, ..., 300, which is seven batches. On the frame after the count
                        // passes 300, the level goes to the tally.
                        if (itemSpawnCount <= 300) {
                            if (objects.size() <= 50) {
                                spawnObjects(50);
                                itemSpawnCount += 50;
                            }
                        } else if (itemSpawnCount > 300) {
                            itemSpawnCount = 0;
                            state = STATE_CALCULATING;
                            break;
                        }
                        // No special items on bonus levels.
                        activeItem = null;
                    } else {
                        // Normal level: top up stars, then spawn a special item when none is
                        // active and 2 s have passed since the last one ended.
                        refillStars();
                        if (activeItem == null && elapsedAtLeast(lastSpawnTime, 2)) {
                            int item_kind = 0;
                            // With under 30 s left, any of three separate random draws can pick
                            // the branch for kind 5 (up to level 3) or kinds 4 and 5 (later).
                            // Otherwise the kind is drawn from 6..15.
                            if (timeLeft < 300
                                    && (RandomUtil.randomBetween(0, 10) % 10 == 1
                                            || RandomUtil.randomBetween(0, 10) % 10 == 5
                                            || RandomUtil.randomBetween(0, 10) % 10 == 8)) {
                                if (level <= 3) {
                                    item_kind = 5;
                                } else {
                                    item_kind = RandomUtil.randomBetween(4, 5);
                                }
                            } else {
                                item_kind = RandomUtil.randomBetween(6, 15);
                            }
                            // Kinds 4 and 6 cross the screen. Direction 0 starts off the left edge
                            // and moves right; direction 1 starts at the right edge and moves left.
                            if (item_kind == 4) {
                                int x = 0;
                                byte dir = (byte) RandomUtil.randomBetween(0, 1);
                                if (dir == 0) {
                                    x = -22 + marginX;
                                } else if (dir == 1) {
                                    x = screenWidth - marginX;
                                }
                                int y = RandomUtil.randomBetween(playArea.y, playArea.y + playArea.height - 20);
                                activeItem = new ClippedSprite(objImage, timeLeft, item_kind, x, y, 0, 0, 22, 22);
                                activeItem.direction = dir;
                            } else if (item_kind == 5) {
                                // Kind 5 is placed anywhere in playArea and stays put until taken
                                // or expired.
                                int x = RandomUtil.randomBetween(playArea.x, playArea.x + playArea.width);
                                int y = RandomUtil.randomBetween(playArea.y, playArea.y + playArea.height);
                                activeItem = new ClippedSprite(objImage, timeLeft, item_kind, x, y, 132, 0, 22, 22);
                            } else if (item_kind == 6) {
                                int x = 0;
                                byte dir = (byte) RandomUtil.randomBetween(0, 1);
                                if (dir == 0) {
                                    x = -16 + marginX;
                                } else if (dir == 1) {
                                    x = screenWidth - marginX;
                                }
                                int y = RandomUtil.randomBetween(playArea.y, playArea.y + playArea.height);
                                activeItem = new ClippedSprite(objImage, timeLeft, item_kind, x, y, 176, 0, 22, 22);
                                activeItem.direction = dir;
                            } else if (item_kind >= 7 && item_kind <= 14) {
                                // Kinds 7..14 appear at a random spot in playArea with their frame
                                // from itemFrameX; kind 7, for example, uses source x 198.
                                int x = RandomUtil.randomBetween(playArea.x, playArea.x + playArea.width);
                                int y = RandomUtil.randomBetween(playArea.y, playArea.y + playArea.height);
                                activeItem = new ClippedSprite(objImage, timeLeft, item_kind, x, y,
                                        itemFrameX[(item_kind - 4 + itemFrameX.length) % itemFrameX.length], 0, 22,
                                        22);
                            } else if (item_kind == 15) {
                                // Kind 15 is a 135x142 frame from monsterImage, starting fully off
                                // the left edge at y 71 (26 + marginY).
                                activeItem = new ClippedSprite(monsterImage, timeLeft, item_kind,
                                        -135 + marginX, 26 + marginY, 0, 0, 135, 142);
                            }
                        }
                    }
                    // Apply the hero's phase by setting frame and speed; the move and clamp follow
                    // below.
                    if (jumpPhase == 0) {
                        // Standing: frame 0, or frame 3 if the last walk was to the right. The
                        // hero is put back on the ground line with no speed every frame.
                        heroSprite.setImage(heroImage);
                        heroSprite.setFrame(0);
                        if (lastJumpPhase == 2) {
                            heroSprite.setImage(heroImage);
                            heroSprite.setFrame(3);
                        }
                        heroSprite.y = groundY - heroSprite.height;
                        heroSprite.offsetY = heroSprite.offsetX = 0;
                    } else if (jumpPhase == 3) {
                        // Airborne: vertical speed changes by the hero's scale each frame,
                        // starting from pushSpeed. The hero lands on the first frame it would
                        // reach the ground line.
                        heroSprite.offsetY += heroSprite.scale;
                        if (heroSprite.y + heroSprite.offsetY >= (groundY - heroSprite.height)) {
                            jumpPhase = 0;
                            // Landing launches the shadow's dive: it keeps the hero's horizontal
                            // speed and gets a downward speed from flipSpeed and any speed effect.
                            shadowSprite.offsetX = heroSprite.offsetX;
                            if (shadowSprite.speedUp) {
                                // (speedUpTime - timeLeft) * 100 / 1000 is whole seconds since
                                // pickup. Picked up at 400 and landing at 345 gives 55 * 100 /
                                // 1000 = 5, still boosted; landing at 339 gives 6, which ends the
                                // effect. The flag is cleared only at a landing after it ran out.
                                if ((shadowSprite.speedUpTime - timeLeft) * 100 / 1000 <= 5) {
                                    shadowSprite.offsetY = flipSpeed + 6;
                                } else if ((shadowSprite.speedUpTime - timeLeft) * 100 / 1000 > 5) {
                                    shadowSprite.speedUp = false;
                                    shadowSprite.offsetY = flipSpeed;
                                }
                            } else if (shadowSprite.slowDown) {
                                // Kind 9 works the same way, with 6 taken off the dive speed.
                                if ((shadowSprite.slowDownTime - timeLeft) * 100 / 1000 <= 5) {
                                    shadowSprite.offsetY = flipSpeed - 6;
                                } else if ((shadowSprite.slowDownTime - timeLeft) * 100 / 1000 > 5) {
                                    shadowSprite.slowDown = false;
                                    shadowSprite.offsetY = flipSpeed;
                                }
                            } else {
                                shadowSprite.offsetY = flipSpeed;
                            }
                            // Marks the shadow as moving, so the shadow code below keeps its dive
                            // speed instead of pinning it to the ground.
                            slideFlag = 1;
                            heroSprite.y = groundY - heroSprite.height;
                            heroSprite.offsetY = heroSprite.offsetX = 0;
                        }
                    } else if (jumpPhase == 1) {
                        // controlsReversed is set by the kind 12 item. While it is set, the left
                        // key walks right with frames 3..5; otherwise it walks left with frames
                        // 0..2.
                        if (heroSprite.controlsReversed) {
                            heroSprite.setImage(heroImage);
                            animFrame++;
                            if (animFrame == 3) {
                                animFrame = 0;
                            }
                            heroSprite.setFrame(animFrame % 3 + 3);
                            heroSprite.offsetX = runSpeed;
                        } else {
                            heroSprite.setImage(heroImage);
                            animFrame++;
                            heroSprite.setFrame(animFrame % 3);
                            heroSprite.offsetX = -runSpeed;
                        }
                    } else if (jumpPhase == 2) {
                        // Right key: walks right with frames 3..5, or left with frames 0..2 while
                        // controls are reversed.
                        if (heroSprite.controlsReversed) {
                            heroSprite.setImage(heroImage);
                            animFrame++;
                            heroSprite.setFrame(animFrame % 3);
                            heroSprite.offsetX = -runSpeed;
                        } else {
                            heroSprite.setImage(heroImage);
                            animFrame++;
                            heroSprite.setFrame(animFrame % 3 + 3);
                            heroSprite.offsetX = runSpeed;
                        }
                    }
                    // Move, then clamp to the side margins and the top margin. Hitting the top
                    // also removes upward speed.
                    heroSprite.translate(heroSprite.offsetX, heroSprite.offsetY);
                    if (heroSprite.x <= marginX) {
                        heroSprite.x = marginX;
                    }
                    if (heroSprite.x + heroSprite.getWidth() >= screenWidth - marginX) {
                        heroSprite.x = screenWidth - marginX - heroSprite.getWidth();
                    }
                    if (heroSprite.y <= marginY) {
                        heroSprite.y = marginY;
                        heroSprite.offsetY = 0;
                    }
                    // Shadow at rest: pinned to the ground line under the hero, with the hero's
                    // frame.
                    if (slideFlag == 0) {
                        shadowSprite.offsetX = shadowSprite.offsetY = 0;
                        shadowSprite.setFrame(heroSprite.frame);
                        shadowSprite.setImage(shadeHeroImage);
                        shadowSprite.x = heroSprite.x;
                        shadowSprite.y = groundY;
                        // First frame at rest after a dive that gathered stars: the count becomes
                        // a rising caption, centred on the width of a fixed sample string, and is
                        // then reset.
                        if (eatenCount > 0) {
                            floatText = "\u5403\u5230 " + String.valueOf(eatenCount) + " \u9897,\u52a0\u6cb9!";
                            floatTextX = screenWidth - smallFont.stringWidth("\u6211\u6211\u6211\u6211\u6211\u6211\u6211\u6211") >> 1;
                            floatTextY = 120 + marginY;
                            eatenCount = 0;
                        }
                    } else if (slideFlag == 1) {
                        // Shadow moving: follows the hero's horizontal speed, while its vertical
                        // speed changes by the hero's scale each frame.
                        shadowSprite.offsetX = heroSprite.offsetX;
                        shadowSprite.offsetY -= heroSprite.scale;
                        shadowSprite.setFrame(heroSprite.frame);
                        shadowSprite.setImage(shadeHeroImage);
                    }
                    // heightLocked is set by the kind 7 item. While it is set, only horizontal
                    // movement is applied.
                    if (!shadowSprite.heightLocked) {
                        shadowSprite.translate(shadowSprite.offsetX, shadowSprite.offsetY);
                    } else {
                        shadowSprite.translate(shadowSprite.offsetX, 0);
                    }
                    // If the next step would reach 14 px above the bottom, the vertical speed
                    // reverses and the shadow is placed there, so it bounces back up toward the
                    // ground line.
                    if (shadowSprite.y + shadowSprite.getHeight() + shadowSprite.offsetY >= screenHeight - 14) {
                        shadowSprite.offsetY = -shadowSprite.offsetY;
                        shadowSprite.y = screenHeight - 14 + shadowSprite.offsetY - shadowSprite.getHeight();
                    }
                    // Back at or above the ground line: the movement ends, which also makes
                    // jumping possible again.
                    if (shadowSprite.y <= groundY) {
                        slideFlag = 0;
                        shadowSprite.offsetY = 0;
                        shadowSprite.y = groundY;
                    }
                    if (shadowSprite.x <= marginX) {
                        shadowSprite.x = marginX;
                    }
                    if (shadowSprite.x + shadowSprite.getWidth() >= screenWidth - marginX) {
                        shadowSprite.x = screenWidth - marginX - shadowSprite.getWidth();
                    }
                    // Touching the NPC while it is visible starts the collision effect; break
                    // skips the rest of this frame.
                    if (npcSprite != null && npcSprite.visible && shadowSprite.collidesWith(npcSprite)) {
                        state = STATE_GAME_COLLISION;
                        break;
                    }
                    // Only the shadow collects stars; the hero passes over them.
                    collectItems(shadowSprite);
                    // Collected stars fly up 8 px per frame and then along the top edge 8 px per
                    // frame, and are removed at x <= 0. i-- keeps the loop on the element that
                    // moved into the removed slot.
                    for (int i = 0; i < objects.size(); ++i) {
                        ClippedSprite item = (ClippedSprite) objects.elementAt(i);
                        if (item.collected) {
                            item.translate(0, -8);
                            if (item.y <= 0) {
                                item.y = 0;
                                item.translate(-8, 0);
                            }
                            if (item.x <= 0) {
                                objects.removeElementAt(i--);
                            }
                            continue;
                        }
                        // Uncollected stars share frameCounter: each one advances it, and each
                        // star seen when it is a multiple of 4 steps between its two frames.
                        frameCounter++;
                        if (frameCounter > 100) {
                            frameCounter = 0;
                        }
                        if (frameCounter % 4 == 0) {
                            item.nextFrame();
                            if (item.frame >= 2) {
                                item.frame = 0;
                            }
                        }
                        // On bonus levels, uncollected stars scroll left 10 px per frame and are
                        // dropped once fully off the left edge.
                        if (level % 5 == 0) {
                            item.translate(-10, 0);
                            if (item.x + item.getWidth() <= 0) {
                                objects.removeElementAt(i--);
                            }
                        }
                    }
                    // Hide or reveal stars for kind 11. elapsedAtLeast() gives the same answer for
                    // every element within one pass, so once 5 s have passed all stars are made
                    // visible in that pass.
                    if (starHidden) {
                        Enumeration bonusEnum = objects.elements();
                        while (bonusEnum.hasMoreElements()) {
                            ClippedSprite bonus = (ClippedSprite) bonusEnum.nextElement();
                            if (elapsedAtLeast(starHideStart, 5)) {
                                bonus.setVisible(true);
                                starHidden = false;
                            } else if (!bonus.collected) {
                                bonus.setVisible(false);
                            }
                        }
                    }
                    // Per-kind behaviour of the special item: movement, pickup by the shadow, and
                    // expiry. A pickup sets a rising caption at the item.
                    if (activeItem != null) {
                        switch (activeItem.kind) {
                        default:
                            break;
                        // Kind 4 drifts 4 px sideways and 1 px down per frame; a pickup doubles
                        // combo, for example 12 to 24.
                        case 4:
                            if (activeItem.direction == 0) {
                                activeItem.translate(4, 1);
                            } else if (activeItem.direction == 1) {
                                activeItem.translate(-4, 1);
                            }
                            activeItem.nextFrame();
                            if (activeItem.frame >= 2) {
                                activeItem.frame = 0;
                            }
                            if (shadowSprite != null && shadowSprite.collidesWith(activeItem)) {
                                combo = combo << 1;
                                floatText = "\u661f\u661f\u7ffb\u500d";
                                floatTextX = activeItem.x;
                                floatTextY = activeItem.y;
                                activeItem = null;
                                break;
                            }
                            // Gone once it has fully crossed the screen in its direction of
                            // travel.
                            if (activeItem.direction == 0 && activeItem.x > screenWidth) {
                                activeItem = null;
                                break;
                            }
                            if (activeItem.direction == 1 && activeItem.x + activeItem.width <= 0) {
                                activeItem = null;
                            }
                            break;
                        // Kind 5 expires 4 s after its spawnTime; a pickup adds 80 ticks, about 8
                        // s.
                        case 5:
                            activeItem.nextFrame();
                            if (activeItem.frame >= 2) {
                                activeItem.frame = 0;
                            }
                            if (shadowSprite != null && shadowSprite.collidesWith(activeItem)) {
                                floatText = "\u65f6\u95f4+8";
                                floatTextX = activeItem.x;
                                floatTextY = activeItem.y;
                                timeLeft = timeLeft + 80;
                                activeItem = null;
                                break;
                            }
                            if (elapsedAtLeast(activeItem.spawnTime, 4)) {
                                activeItem = null;
                            }
                            break;
                        // Kind 6 crosses the screen at 4 px per frame; a pickup adds one to
                        // starCount, worth 50 in the tally.
                        case 6:
                            if (activeItem.direction == 0) {
                                activeItem.translate(4, 0);
                            } else if (activeItem.direction == 1) {
                                activeItem.translate(-4, 0);
                            }
                            if (shadowSprite != null && shadowSprite.collidesWith(activeItem)) {
                                starCount++;
                                floatText = "+50\u5206";
                                floatTextX = activeItem.x;
                                floatTextY = activeItem.y;
                                activeItem = null;
                                break;
                            }
                            if (activeItem.direction == 0 && activeItem.x > screenWidth) {
                                activeItem = null;
                                break;
                            }
                            if (activeItem.direction == 1 && activeItem.x + activeItem.width <= 0) {
                                activeItem = null;
                            }
                            break;
                        // Kinds 7 to 14 expire 4 s after their spawnTime unless taken.
                        case 7:
                            activeItem.nextFrame();
                            if (activeItem.frame >= 2) {
                                activeItem.frame = 0;
                            }
                            if (shadowSprite != null && shadowSprite.collidesWith(activeItem)) {
                                floatText = "\u9501\u5b9a\u9ad8\u5ea6";
                                floatTextX = activeItem.x;
                                floatTextY = activeItem.y;
                                activeItem = null;
                                // Kind 7 locks the shadow's height for 5 s. heightLockTime holds the
                                // pickup time, checked further down.
                                shadowSprite.heightLocked = true;
                                shadowSprite.heightLockTime = timeLeft;
                                break;
                            }
                            if (elapsedAtLeast(activeItem.spawnTime, 4)) {
                                activeItem = null;
                            }
                            break;
                        // Kind 8 has no animation; picking it up sets the dive boost that is read
                        // at the next landing.
                        case 8:
                            if (shadowSprite != null && shadowSprite.collidesWith(activeItem)) {
                                floatText = "\u52a0\u901f3\u79d2";
                                floatTextX = activeItem.x;
                                floatTextY = activeItem.y;
                                activeItem = null;
                                // Kind 8 marks a faster dive for about 6 s, read on landing.
                                // speedUpTime holds the pickup time.
                                shadowSprite.speedUp = true;
                                shadowSprite.speedUpTime = timeLeft;
                                break;
                            }
                            if (elapsedAtLeast(activeItem.spawnTime, 4)) {
                                activeItem = null;
                            }
                            break;
                        // Kind 9 mirrors kind 8 with a slower dive.
                        case 9:
                            if (shadowSprite != null && shadowSprite.collidesWith(activeItem)) {
                                floatText = "\u51cf\u901f3\u79d2";
                                floatTextX = activeItem.x;
                                floatTextY = activeItem.y;
                                activeItem = null;
                                // Kind 9 marks a slower dive for about 6 s, read on landing.
                                // slowDownTime holds the pickup time.
                                shadowSprite.slowDown = true;
                                shadowSprite.slowDownTime = timeLeft;
                                break;
                            }
                            if (elapsedAtLeast(activeItem.spawnTime, 4)) {
                                activeItem = null;
                            }
                            break;
                        // Kind 10 adds 20 stars to the level when taken.
                        case 10:
                            activeItem.nextFrame();
                            if (activeItem.frame >= 2) {
                                activeItem.frame = 0;
                            }
                            if (shadowSprite != null && shadowSprite.collidesWith(activeItem)) {
                                floatText = "\u6eff\u5929\u661f";
                                floatTextX = activeItem.x;
                                floatTextY = activeItem.y;
                                activeItem = null;
                                spawnObjects(20);
                                break;
                            }
                            if (elapsedAtLeast(activeItem.spawnTime, 4)) {
                                activeItem = null;
                            }
                            break;
                        // Kind 11 hides the stars; the hiding itself happens in the block above on
                        // later frames.
                        case 11:
                            if (shadowSprite != null && shadowSprite.collidesWith(activeItem)) {
                                floatText = "\u661f\u661f\u9690\u85cf";
                                floatTextX = activeItem.x;
                                floatTextY = activeItem.y;
                                activeItem = null;
                                starHidden = true;
                                starHideStart = timeLeft;
                                break;
                            }
                            if (elapsedAtLeast(activeItem.spawnTime, 4)) {
                                activeItem = null;
                            }
                            break;
                        // The reversal is checked and ended after this switch.
                        case 12:
                            if (shadowSprite != null && shadowSprite.collidesWith(activeItem)) {
                                floatText = "\u53cd\u5411\u63a7\u5236";
                                floatTextX = activeItem.x;
                                floatTextY = activeItem.y;
                                activeItem = null;
                                // Kind 12 swaps left and right for 5 s. reverseTime holds the pickup
                                // time.
                                heroSprite.controlsReversed = true;
                                heroSprite.reverseTime = timeLeft;
                                break;
                            }
                            if (elapsedAtLeast(activeItem.spawnTime, 4)) {
                                activeItem = null;
                            }
                            break;
                        // Kind 13 is replaced by a kind 16 obstacle, 16x112, with its left edge at
                        // x 120 and its bottom marginY above the screen bottom. activeItem stays
                        // set, so no new item spawns while the obstacle stands.
                        case 13:
                            if (shadowSprite != null && shadowSprite.collidesWith(activeItem)) {
                                floatText = "\u956d\u5c04\u969c\u788d";
                                floatTextX = activeItem.x;
                                floatTextY = activeItem.y;
                                int x = screenWidth >> 1;
                                int y = screenHeight - marginY - obstacleImage.getHeight();
                                activeItem = new ClippedSprite(obstacleImage, timeLeft, 16, x, y, 0, 0, 16, 112);
                                break;
                            }
                            if (elapsedAtLeast(activeItem.spawnTime, 4)) {
                                activeItem = null;
                            }
                            break;
                        // Kind 14 cycles three frames.
                        case 14:
                            activeItem.nextFrame();
                            if (activeItem.frame >= 3) {
                                activeItem.frame = 0;
                            }
                            if (shadowSprite != null && shadowSprite.collidesWith(activeItem)) {
                                floatText = "\u4f1a\u662f\u4ec0\u4e48\u5462\uff1f";
                                floatTextX = activeItem.x;
                                floatTextY = activeItem.y;
                                // Kind 14 opens the slot screen with a kind already rolled, so a
                                // fire held into it stops on that kind. activeItem stays set here
                                // and is replaced when the slot ends.
                                state = STATE_BONUS_SELECT;
                                spinPhase = 0;
                                rollResult = RandomUtil.randomBetween(6, 13);
                                break;
                            }
                            if (elapsedAtLeast(activeItem.spawnTime, 4)) {
                                activeItem = null;
                            }
                            break;
                        // Kind 15 slides in 6 px per frame while x < 0, showing a caption near the
                        // bottom; from x -135 it takes 23 frames to reach x 3. It then waits until
                        // 5 s after spawnTime and leaves to the right. It has no pickup.
                        case 15:
                            {
                                activeItem.nextFrame();
                                if (activeItem.frame >= 2) {
                                    activeItem.frame = 0;
                                }
                                if (activeItem.x < 0) {
                                    frameCounter = 0;
                                    activeItem.translate(6, 0);
                                    floatText = "\u6211\u51d1\u70ed\u95f9...";
                                    floatTextX = (screenWidth - defaultFont.stringWidth("\u6211\u51d1\u70ed\u95f9...") >> 1)
                                            + 16;
                                    floatTextY = screenHeight - defaultFont.getHeight();
                                } else if (activeItem.x >= 0) {
                                    if (elapsedAtLeast(activeItem.spawnTime, 5)) {
                                        activeItem.translate(6, 0);
                                    } else {
                                        activeItem.translate(0, 0);
                                    }
                                    if (activeItem.x >= screenWidth) {
                                        activeItem = null;
                                    }
                                }
                            }
                            break;
                        // Kind 16 blocks the shadow and hero: overlapping from the left puts both
                        // at the obstacle's left side, and from the right at its right side, each
                        // adjusted by the shadow's horizontal speed. The NPC turns back on
                        // contact, and the obstacle goes after 4 s.
                        case 16:
                            if (shadowSprite.collidesWith(activeItem)) {
                                if (shadowSprite.x + shadowSprite.getWidth() >= activeItem.x
                                        && shadowSprite.x < activeItem.x) {
                                    heroSprite.x = shadowSprite.x = activeItem.x - shadowSprite.getWidth()
                                            + shadowSprite.offsetX;
                                } else if (shadowSprite.x <= activeItem.x + activeItem.getWidth()
                                        && shadowSprite.x + shadowSprite.getWidth() > activeItem.x + activeItem.getWidth()) {
                                    heroSprite.x = shadowSprite.x = activeItem.x + activeItem.getWidth()
                                            + shadowSprite.offsetX;
                                }
                            }
                            if (npcSprite != null && npcSprite.collidesWith(activeItem)) {
                                if (npcSprite.dirX == 0) {
                                    npcSprite.dirX = 1;
                                } else if (npcSprite.dirX == 1) {
                                    npcSprite.dirX = 0;
                                }
                            }
                            if (elapsedAtLeast(activeItem.spawnTime, 4)) {
                                activeItem = null;
                            }
                            break;
                        }
                        // Whenever the item ended this frame, the 2 s gap before the next one
                        // starts now.
                        if (activeItem == null) {
                            lastSpawnTime = timeLeft;
                        }
                    }
                    // Reversed controls end 5 s after pickup; the test matches
                    // elapsedAtLeast(reverseTime, 5).
                    if (heroSprite.controlsReversed) {
                        if ((heroSprite.reverseTime - timeLeft) * 100 / 1000 >= 5) {
                            heroSprite.controlsReversed = false;
                            System.out.println("Revere is false...");
                        }
                    }
                    // The height lock ends 5 s after pickup.
                    if (shadowSprite.heightLocked && elapsedAtLeast(shadowSprite.heightLockTime, 5)) {
                        shadowSprite.heightLocked = false;
                    }
                    // The success banner rises 8 px per frame from mid-screen until it is above
                    // the top edge.
                    if (level % 5 != 0 && targetReached()) {
                        winX = screenWidth - winImage.getWidth() >> 1;
                        if (winY >= -winImage.getHeight()) {
                            winY -= 8;
                        }
                    }
                }
                    break;
                // Slot screen: spin until fire is pressed, shrink the box, then blink the rolled
                // item before returning to play.
                case STATE_BONUS_SELECT: {
                    frameTick++;
                    if (frameTick >= 2) {
                        frameTick = 0;
                    }
                    // Each frame without fire picks a new kind, and fire stops the reels.
                    // handleKeys() leaves fire in pendingAction for this state.
                    if (spinPhase == 0) {
                        if (pendingAction != 5) {
                            rollResult = RandomUtil.randomBetween(6, 13);
                            pendingAction = 0;
                        } else if (pendingAction == 5) {
                            spinPhase = 1;
                            pendingAction = 0;
                        }
                    }
                    // The box loses one cell of half-width every other frame, from 13 down to 6,
                    // about 14 frames. Then the rolled item is created in the middle of the
                    // screen.
                    if (spinPhase == 1) {
                        frameCounter++;
                        if (frameCounter % 2 == 0 && spinHalfWidth > 6) {
                            spinHalfWidth--;
                        }
                        if (spinHalfWidth <= 6) {
                            spinPhase = 2;
                            frameCounter = 0;
                            activeItem = new ClippedSprite(objImage, timeLeft, rollResult,
                                    (screenWidth - 32 >> 1) + 4, screenHeight - 22 >> 1,
                                    itemFrameX[(rollResult - 4 + itemFrameX.length) % itemFrameX.length], 0, 22, 22);
                        }
                    }
                    // Blink for 10 frames, then move the item to a random spot in playArea with a
                    // fresh spawnTime, so its 4 s expiry starts now. The box size is restored for
                    // the next slot.
                    if (spinPhase == 2) {
                        frameCounter++;
                        if (activeItem.visible) {
                            activeItem.setVisible(false);
                        } else {
                            activeItem.setVisible(true);
                        }
                        if (frameCounter >= 10) {
                            frameCounter = 0;
                            int x = RandomUtil.randomBetween(playArea.x, playArea.x + playArea.width);
                            int y = RandomUtil.randomBetween(playArea.y, playArea.y + playArea.height);
                            activeItem.x = x;
                            activeItem.y = y;
                            activeItem.spawnTime = timeLeft;
                            activeItem.setVisible(true);
                            state = STATE_GAME;
                            pendingAction = 0;
                            spinHalfWidth = 13;
                            spinHeight = 7;
                        }
                    }
                }
                    break;
                case STATE_GAME_COLLISION: {
                    // Collision effect: collisionFrame 0..3 are drawn. On reaching 4 it goes back to
                    // -1, positions are reset and play resumes. timeLeft does not run meanwhile.
                    collisionFrame++;
                    if (collisionFrame >= 4) {
                        collisionFrame = -1;
                        resetPositions();
                        state = STATE_GAME;
                    }
                }
                    break;
                // Tally: drain combo into score one step per frame, then wait for any key.
                case STATE_CALCULATING: {
                    frameTick++;
                    if (frameTick >= 2) {
                        frameTick = 0;
                    }
                    // Each combo point is worth 10: above 30, take 30 for 300; above 10, take 5
                    // for 50; otherwise take 1 for 10. Combo 45 runs 45 to 15 (+300), 15 to 10
                    // (+50), then ten steps of +10, ending at score 450. Keys pressed meanwhile
                    // are dropped.
                    if (combo > 0) {
                        if (combo > 30) {
                            combo -= 30;
                            score += 300;
                        } else if (combo > 10) {
                            combo -= 5;
                            score += 50;
                        } else {
                            combo--;
                            score += 10;
                        }
                        displayScore = score + starCount * 50;
                        pendingAction = 0;
                    } else if (combo <= 0 && pendingAction != 0) {
                        // Once combo is drained, any key records the level total and decides the
                        // next screen.
                        recordedScores.addElement(new Integer(displayScore));
                        boolean passed = false;
                        // Bonus levels always advance.
                        if (level > 0 && level % 5 == 0) {
                            state = STATE_MENU_LOAD;
                            level++;
                            pendingAction = 0;
                        } else {
                            System.out.println("starScore:::" + score);
                            // score is 10 times the combo, so this passes when combo reached
                            // targetScore. Passing raises the target for the next level, for
                            // example from 40 to 50 after level 1.
                            if (score >= targetScore * 10) {
                                if (level <= 10 && level % 5 != 0) {
                                    targetScore += 10;
                                } else if (level >= 11 && level % 5 != 0) {
                                    targetScore += 5;
                                }
                                passed = true;
                            }
                            if (passed) {
                                state = STATE_MENU_LOAD;
                                level++;
                                pendingAction = 0;
                            } else {
                                // Failed: store the run total if it is a new best, then show the
                                // retry screen without changing the level.
                                pendingAction = 0;
                                saveScore();
                                state = STATE_GAME_OVER;
                            }
                        }
                    }
                }
                    break;
                // The left soft key retries the same level with the same target. The right soft
                // key returns to the main menu at level 1 and drops the sprites, so Continue there
                // shows the empty-save popup. Any other key is ignored.
                case STATE_GAME_OVER: {
                    if (pendingAction == 6) {
                        state = STATE_MENU_LOAD;
                    } else if (pendingAction == 7) {
                        loadMenuImages();
                        state = STATE_MENU_MAIN;
                        level = 1;
                        targetScore = 40;
                        heroSprite = null;
                        shadowSprite = null;
                        npcSprite = null;
                        System.gc();
                    }
                    pendingAction = 0;
                    break;
                }
                }
                // serviceRepaints() waits until paint() has run, so painting happens before the
                // frame time is measured and before the next state update.
                repaint();
                serviceRepaints();
                long frameTime = System.currentTimeMillis() - currentTime;
                if (frameTime < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - frameTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Set by the exit paths in handleKeys(); the loop ends after this pass.
            if (exitRequested) {
                running = false;
                Main.shutdown();
            }
        }
    }

    /**
     * Draws the screen for the current state. Sprite-strip frames are shown by clipping to one
     * cell and offsetting the image so that the wanted frame falls inside it.
     */
    protected final void paint(Graphics gfx) {
        switch (state) {
        case STATE_INIT: {
        }
            break;
        // Title background, the splash hero clipped to its own width, and a prompt at the bottom.
        case STATE_MENU_SPLASH: {
            fillBackground(gfx);
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            gfx.setClip(titleX, titleY, titleHeroImage.getWidth(), titleImage.getHeight());
            gfx.drawImage(titleHeroImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.setColor(0);
            gfx.setFont(largeFont);
            gfx.drawString("\u3010\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u3011", (screenWidth - largeFont.stringWidth("\u3010\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u3011")) / 2,
                    screenHeight - largeFont.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
            break;
        case STATE_MENU_MAIN: {
            drawMenu(gfx);
        }
            break;
        // Main menu with a popup on top: a yellow frame around a black box sized from a fixed
        // caption's width, with a short caption inside.
        case STATE_MENU_ENTER: {
            drawMenu(gfx);
            gfx.setFont(smallFont);
            gfx.setClip((screenWidth - defaultFont.stringWidth("\u5b58\u6a94\u70ba\u7a7a")) / 2,
                    (screenHeight / 2) - 10, defaultFont.stringWidth("\u5b58\u6a94\u70ba\u7a7a"),
                    defaultFont.getHeight() + 10);
            gfx.setColor(255, 255, 0);
            gfx.drawRect((screenWidth - defaultFont.stringWidth("\u5b58\u6a94\u70ba\u7a7a")) / 2,
                    (screenHeight / 2) - 10, defaultFont.stringWidth("\u5b58\u6a94\u70ba\u7a7a") - 1,
                    defaultFont.getHeight() + 9);
            gfx.setClip((screenWidth - defaultFont.stringWidth("\u5b58\u6a94\u70ba\u7a7a")) / 2 + 1,
                    screenHeight / 2 + 1 - 10, defaultFont.stringWidth("\u5b58\u6a94\u70ba\u7a7a") - 2,
                    defaultFont.getHeight() + 10);
            gfx.setColor(0, 0, 0);
            gfx.fillRect((screenWidth - defaultFont.stringWidth("\u5b58\u6a94\u70ba\u7a7a")) / 2 + 1,
                    screenHeight / 2 + 1 - 10, defaultFont.stringWidth("\u5b58\u6a94\u70ba\u7a7a") - 2,
                    defaultFont.getHeight() + 8);
            gfx.setColor(255, 255, 255);
            gfx.drawString("\u65e0", (screenWidth - defaultFont.stringWidth("\u5b58\u6a94")) / 2 + 7,
                    (screenHeight / 2) + 3 - 10, Graphics.TOP | Graphics.LEFT);
        }
            break;
        // Loading screen. The guard covers paints that arrive before loadGameImages() has created
        // these images.
        case STATE_MENU_LOAD: {
            Graphics g = gfx;
            if (loadImage == null || npcImage == null)
                break;
            fillBackground(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            // Bar: the first scrollPos px come from loadImage's top 4 rows, and the rest of a 198
            // px band comes from its next 4 rows, drawn 4 px higher.
            g.setClip(screenWidth - loadImage.getWidth() >> 1, screenHeight >> 1, scrollPos, 4);
            g.drawImage(loadImage, screenWidth - loadImage.getWidth() >> 1, screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
            g.setClip((screenWidth - loadImage.getWidth() >> 1) + scrollPos, screenHeight >> 1,
                    198 - scrollPos, 4);
            g.drawImage(loadImage, screenWidth - loadImage.getWidth() >> 1, (screenHeight >> 1) - 4, Graphics.TOP | Graphics.LEFT);
            // The NPC runs along the bar at x = scrollPos, with frameTick picking a 27 px frame.
            g.setClip(scrollPos, (screenHeight >> 1) - 16 - 4, 27, 21);
            g.drawImage(npcImage, scrollPos - frameTick * 27, (screenHeight >> 1) - 16 - 4, Graphics.TOP | Graphics.LEFT);
            // A 33 px piece from the left edge of levImage and one from its middle, with the level
            // number between them.
            g.setClip(screenWidth - levImage.getWidth() - 20 - 4 >> 1, 40, 33, 39);
            g.drawImage(levImage, screenWidth - levImage.getWidth() - 20 - 4 >> 1, 40, Graphics.TOP | Graphics.LEFT);
            g.setClip((screenWidth + 20 >> 1) + 8 + 4, 40, 33, 39);
            g.drawImage(levImage, (screenWidth + 20 >> 1) + 8 + 4 - (levImage.getWidth() >> 1), 40, Graphics.TOP | Graphics.LEFT);
            drawDigits(g, bigNumImage, (screenWidth + 20 >> 1) - 8 - 4, 44, 20, 27, level);
            g.setClip(0, 0, screenWidth, screenHeight);
            // Bottom bar: bonus levels use mb1Image; normal levels show mbImage and the target.
            if (level % 5 == 0) {
                g.drawImage(mb1Image, 0, screenHeight - 23, 0);
            } else {
                g.drawImage(mbImage, 0, screenHeight - 23, 0);
                drawNumber(g, numImage, screenWidth / 2 + 11, screenHeight - 17, 8, 12, targetScore);
            }
        }
            break;
        // Pause menu on white. Entry i is a 21 px band at y 40 * (i + 1) + 40, that is 80, 120,
        // 160 and 200. The selected entry shows image rows from 21 * i and the others from 84 + 21
        // * i, so pmenuImage holds the highlighted entries above the plain ones.
        case STATE_MENU_PAUSE: {
            String[] curMenuItems = pauseMenuItems;
            Graphics g = gfx;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            for (int i = 0; i < curMenuItems.length; ++i) {
                if (i != menuIndex) {
                    g.setClip(screenWidth - pmenuImage.getWidth() >> 1,
                            (screenHeight / 8) * (1 + i) + 40, pmenuImage.getWidth(),
                            21);
                    g.drawImage(pmenuImage, screenWidth - pmenuImage.getWidth() >> 1, (screenHeight / 8)
                            * (1 + i) - i * 21 - 84 + 40, Graphics.TOP | Graphics.LEFT);
                } else if (i == menuIndex) {
                    g.setClip(screenWidth - pmenuImage.getWidth() >> 1,
                            (screenHeight / 8) * (1 + i) + 40, pmenuImage.getWidth(),
                            21);
                    g.drawImage(pmenuImage, screenWidth - pmenuImage.getWidth() >> 1, (screenHeight / 8)
                            * (1 + i) - i * 21 + 40, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
            break;
        // Help: dark blue fill, translucent white wash, then lines at screenHeight * (line +
        // scrollOffset) / 12 + 16, about 26 px apart. The clip keeps the text two font heights
        // above the bottom, where the paging hint is.
        case STATE_MENU_HELP: {
            if (helpLines == null) {
                break;
            }
            int i = scrollOffset;
            Graphics g = gfx;
            fillBackground(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            if (backBuffer == null) {
                backBuffer = Image.createImage(screenWidth, screenHeight);
            }
            g.drawImage(tintImage(backBuffer, 0xBE), 0, 0, 0);
            g.setColor(0, 0, 0);
            g.setFont(defaultFont);
            int lineCountVal = helpLines.size();
            // Stored for the scroll clamp in handleKeys().
            lineCount = (byte) lineCountVal;
            g.setClip(0, 0, screenWidth, screenHeight - 2 * defaultFont.getHeight());
            for (int i2 = 0; i2 < lineCountVal; ++i2) {
                g.drawString((String) helpLines.elementAt(i2), 10, (screenHeight * (i2 + i)) / 12 + 16, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0, 0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString("\u4e0a\u7ffb/\u4e0b\u7ffb", screenWidth / 3, screenHeight - 3,
                    Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(screenWidth - 67, screenHeight - 32, 67, 32);
            g.drawImage(qdImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
            break;
        // Settings: kgImage is seen through a 26 px window. With sound on its first 26 columns
        // show; with sound off it is drawn 26 px further left, so the next 26 show.
        case STATE_MENU_SETTINGS: {
            Graphics g = gfx;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(yyImage, (screenWidth / 2) - 60, (screenHeight / 2) - 20, 0);
            g.setClip((screenWidth / 2) + 25, (screenHeight / 2) - 20, 26, 27);
            if (soundEnabled) {
                g.drawImage(kgImage, (screenWidth / 2) + 25, (screenHeight / 2) - 20, 0);
            } else {
                g.drawImage(kgImage, (screenWidth / 2) + 25 - 26, (screenHeight / 2) - 20, 0);
            }
            g.setColor(0, 0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString("<\u6309\u5de6\u53f3\u952e\u5207\u6362>", (screenWidth - defaultFont.stringWidth("<\u6309\u5de6\u53f3\u952e\u5207\u63db>")) >> 1,
                    (screenHeight >> 1) + 2 * defaultFont.getHeight(), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, screenHeight - 32, 67, 32);
            g.drawImage(qdImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
            break;
        // High score: title, wash, label, and the stored best that was read when the screen
        // opened.
        case STATE_HIGH_SCORE: {
            Graphics g = gfx;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (backBuffer == null) {
                backBuffer = Image.createImage(screenWidth, screenHeight);
            }
            g.drawImage(tintImage(backBuffer, 0xBE), 0, 0, 0);
            g.drawImage(fsImage, 40, 20, 0);
            drawDigits(g, bigNumImage, screenWidth + 40 >> 1, 68, 20, 27, totalScore);
            g.setClip(screenWidth - 67, screenHeight - 32, 67, 32);
            g.drawImage(qdImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
            break;
        // Play, slot and collision share this drawing; the slot box and the collision effect are
        // added on top.
        case STATE_BONUS_SELECT:
        case STATE_GAME:
        case STATE_GAME_COLLISION: {
            Graphics g = gfx;
            g.setClip(0, 0, screenWidth, screenHeight);
            // The sky alternates by level: level 1 uses skyImages[0] and level 2 uses
            // skyImages[1].
            g.drawImage(skyImages[(level + 1) % 2], 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < objects.size(); ++i) {
                ClippedSprite item = (ClippedSprite) objects.elementAt(i);
                // Stars are drawn only when they overlap a fixed 240x320 rectangle.
                Rect clip = new Rect(0, 0, 240, 320);
                if (item.x < clip.x + clip.width && clip.x < item.x + item.width && item.y < clip.y + clip.height
                        && clip.y < item.y + item.height) {
                    item.paint(g);
                }
            }
            if (heroSprite != null) {
                heroSprite.paint(gfx);
            }
            if (shadowSprite != null) {
                shadowSprite.paint(gfx);
            }
            if (npcSprite != null && npcSprite.x + npcSprite.width >= 0 && npcSprite.x <= screenWidth
                    && npcSprite.y + npcSprite.height >= 0 && npcSprite.y <= screenHeight) {
                npcSprite.paint(gfx);
            }
            if (activeItem != null) {
                // The item is drawn only while its x lies between marginX - width and screenWidth
                // - marginX.
                if (activeItem.x >= marginX - activeItem.width && activeItem.x <= screenWidth - marginX) {
                    activeItem.paint(g);
                }
                // Kind 4 draws a 44-px tail on its trailing side from another part of objImage:
                // source x 88..132 for direction 0 and 44..88 for direction 1.
                if (activeItem.kind == 4) {
                    if (activeItem.direction == 0) {
                        if (activeItem.x - 44 < screenWidth - marginX) {
                            g.setClip(activeItem.x - 44, activeItem.y, 44, 22);
                            g.drawImage(objImage, activeItem.x - 44 - 88, activeItem.y, Graphics.TOP | Graphics.LEFT);
                        }
                    } else if (activeItem.direction == 1) {
                        if (activeItem.x + activeItem.width + 44 > marginX) {
                            g.setClip(activeItem.x + activeItem.width, activeItem.y, 44, 22);
                            g.drawImage(objImage, activeItem.x + activeItem.width - 44, activeItem.y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(itemImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // Time shows ticks / 10 as whole seconds. drawDigits() right-aligns at x 190, and
            // under 10 s a leading 0 goes one 11 px cell to the left, at 179. Bonus levels show
            // 00.
            if (level % 5 == 0) {
                drawDigits(g, smallNumImage, 190, 22, 11, 15, 0);
                drawDigits(g, smallNumImage, 201, 22, 11, 15, 0);
            } else if (timeLeft * 100 / 1000 >= 10) {
                drawDigits(g, smallNumImage, 190, 22, 11, 15, timeLeft * 100 / 1000);
            } else if (timeLeft * 100 / 1000 < 10) {
                drawDigits(g, smallNumImage, 179, 22, 11, 15, 0);
                drawDigits(g, smallNumImage, 190, 22, 11, 15, timeLeft * 100 / 1000);
            }
            // Target, shown as 0 on bonus levels.
            if (level % 5 == 0) {
                drawDigits(g, smallNumImage, 198, 3, 11, 15, 0);
            } else {
                drawDigits(g, smallNumImage, 198, 3, 11, 15, targetScore);
            }
            // Combo at x 119, y 19 with the fixed margins.
            drawNumber(g, numImage, 21 + marginX + 98, 14 + marginY - 40, 8, 12, combo);
            drawDigits(g, smallNumImage, 66, 13, 11, 15, starCount);
            // Last seconds: for timeLeft 10..60, a large countdown appears mid-field. Within each
            // second, tick % 10 picks the size: 6..9 big with the current second, 3..5 medium and
            // 1..2 small with one less, 0 nothing. At 47 ticks it shows a big 4; at 44, a medium
            // 3.
            if (timeLeft <= 60 && timeLeft >= 10) {
                if (timeLeft % 10 >= 6) {
                    drawDigits(g, bigNumImage, (screenWidth - 15 >> 1) + marginX, 32 + marginY, 20, 27,
                            timeLeft * 100 % 60000 / 1000);
                } else if (timeLeft % 10 >= 3 && timeLeft % 10 <= 5) {
                    drawDigits(g, midNumImage, (screenWidth - 13 >> 1) + marginX, 32 + marginY, 17, 24,
                            timeLeft * 100 % 60000 / 1000 - 1);
                } else if (timeLeft % 10 >= 1 && timeLeft % 10 <= 2) {
                    drawDigits(g, littleNumImage, (screenWidth - 10 >> 1) + marginX, 32 + marginY, 14, 20,
                            timeLeft * 100 % 60000 / 1000 - 1);
                }
            }
            // The caption rises 8 px per paint call and is kept from running off the right edge
            // using a fixed sample string's width. It is drawn red with a white copy one px up and
            // left, and cleared once at or above the ground line.
            int floatDy = -8;
            int floatDx = 0;
            if (floatText != null) {
                floatTextX += floatDx;
                floatTextY += floatDy;
                if (floatTextX + defaultFont.stringWidth("\u661f\u661f\u589e\u591a") > screenWidth) {
                    floatTextX = screenWidth - defaultFont.stringWidth("\u661f\u661f\u589e\u591a");
                }
                g.setFont(smallFont);
                g.setColor(255, 0, 0);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString(floatText, floatTextX, floatTextY, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString(floatText, floatTextX - 1, floatTextY - 1, Graphics.TOP | Graphics.LEFT);
                if (floatTextY <= groundY) {
                    floatText = null;
                }
            }
            // Bonus marquee, clipped to a 176x208 area at the margins.
            if (level % 5 == 0) {
                g.setClip(marginX, marginY, 176, 208);
                g.setFont(smallFont);
                g.setColor(255, 0, 0);
                g.drawString(scrollText, scrollX, scrollY, Graphics.TOP | Graphics.LEFT);
                g.setColor(255, 255, 255);
                g.drawString(scrollText, scrollX + 1, scrollY + 1, Graphics.TOP | Graphics.LEFT);
            }
            // Success banner while the target is met with time left; failure banner once time is
            // out without it.
            if (level % 5 != 0) {
                if (timeLeft > 0 && targetReached()) {
                    g.setClip(winX, winY, winW, winH);
                    g.drawImage(winImage, winX, winY - 30, Graphics.TOP | Graphics.LEFT);
                }
                if (timeLeft <= 0 && !targetReached()) {
                    g.setClip(winX, winStartY, winW, winH);
                    g.drawImage(winImage, winX, winStartY, Graphics.TOP | Graphics.LEFT);
                }
            }
            if (state == STATE_BONUS_SELECT) {
                // Slot box centred on screen, spinHalfWidth*12 px wide and spinHeight*6 px high
                // (156x42 at 13 and 7). The black fill is inset by one cell.
                g.setClip((screenWidth - (spinHalfWidth << 1) * 6) >> 1,
                        (screenHeight - spinHeight * 6) >> 1, (spinHalfWidth << 1) * 6, spinHeight * 6);
                g.setColor(0, 0, 0);
                g.fillRect(((screenWidth - (spinHalfWidth << 1) * 6) >> 1) + 6,
                        ((screenHeight - spinHeight * 6) >> 1) + 6, (spinHalfWidth - 1 << 1) * 6, (spinHeight - 2) * 6);
                // Lights around the box: the top row at the box's top and the bottom row
                // (spinHeight - 1) * 6 px lower.
                drawBeads(g, screenWidth >> 1,
                        screenHeight - spinHeight * 6 >> 1, (spinHalfWidth << 1) * 6, (spinHeight - 1) * 6);
                // Spinning: three reels show the previous, current and next kinds' frames, with
                // frames drawn over the side reels.
                if (spinPhase == 0) {
                    g.setClip((screenWidth >> 1) - 60 + 4, (screenHeight - 23) >> 1, 22, 22);
                    g.drawImage(
                            objImage,
                            (screenWidth >> 1)
                                    - 60
                                    + 4
                                    - itemFrameX[(rollResult - 4 + itemFrameX.length - 1)
                                            % itemFrameX.length], (screenHeight - 23) >> 1, Graphics.TOP | Graphics.LEFT);
                    g.setClip(((screenWidth - 24) >> 1) + 4,
                            (screenHeight - 22) >> 1, 22, 22);
                    g.drawImage(
                            objImage,
                            ((screenWidth - 24) >> 1)
                                    + 4
                                    - 2
                                    - itemFrameX[(rollResult - 4 + itemFrameX.length)
                                            % itemFrameX.length], (screenHeight - 22) >> 1, Graphics.TOP | Graphics.LEFT);
                    g.setClip((screenWidth >> 1) + 36 + 4, (screenHeight - 22) >> 1, 22, 22);
                    g.drawImage(objImage, (screenWidth >> 1) + 36 + 5
                            - itemFrameX[(rollResult - 4 + itemFrameX.length + 1)
                                    % itemFrameX.length], (screenHeight - 22) >> 1, Graphics.TOP | Graphics.LEFT);
                    g.setClip((screenWidth >> 1) - 60 - 2,
                            (screenHeight - 32) >> 1, 32, 32);
                    g.drawImage(rectImage, (screenWidth >> 1) - 60 - 2,
                            (screenHeight - 32) >> 1, Graphics.TOP | Graphics.LEFT);
                    g.setClip((screenWidth >> 1) + 36,
                            (screenHeight - 32) >> 1, 32, 32);
                    g.drawImage(rectImage, (screenWidth >> 1) + 36,
                            (screenHeight - 32) >> 1, Graphics.TOP | Graphics.LEFT);
                }
                // Stopping: the middle reel only.
                if (spinPhase == 1) {
                    g.setClip((screenWidth - 24) >> 1, (screenHeight - 22) >> 1, 22, 22);
                    g.drawImage(objImage, ((screenWidth - 24) >> 1)
                            - itemFrameX[(rollResult - 4 + itemFrameX.length) % itemFrameX.length],
                            (screenHeight - 22) >> 1, Graphics.TOP | Graphics.LEFT);
                }
                if (spinPhase == 2) {
                    activeItem.paint(gfx);
                }
                // Frame over the middle reel, drawn in every slot stage.
                gfx.setClip((screenWidth - 32) >> 1, (screenHeight - 32) >> 1, 32, 32);
                gfx.drawImage(rectImage, (screenWidth - 32) >> 1, (screenHeight - 32) >> 1, Graphics.TOP | Graphics.LEFT);
            }
            // Collision effect over both sprites.
            if (state == STATE_GAME_COLLISION) {
                drawCollisionFrame(gfx, deadEffImage, shadowSprite.x, shadowSprite.y);
                drawCollisionFrame(gfx, deadEffImage, heroSprite.x, heroSprite.y);
            }
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.setColor(255, 0, 0);
            gfx.setFont(smallFont);
            // Soft-key label at the bottom left for the key that opens the pause menu.
            gfx.drawString("\u83dc\u5355", 2, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        }
            break;
        // Tally: three animated strips framed by frameTick, the combo being drained, the level
        // score, the star count and its 50-point value, and the level total.
        case STATE_CALCULATING: {
            Graphics g = gfx;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(scoreBgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawBeads(g, screenWidth >> 1, 0, 242, 312);
            drawNumber(g, numImage, 118, 34, 8, 12, combo);
            g.setClip(marginX + 30, 20 + marginY + 19 + 25, 83, 80);
            g.drawImage(bigStarImage, marginX - frameTick * 83 + 30, 20 + marginY + 19 + 25, Graphics.TOP | Graphics.LEFT);
            g.setClip(25 + marginX + 30, 122 + marginY + 19 + 27, 42, 40);
            g.drawImage(feidieImage, 25 + marginX - frameTick * 42 + 30, 122 + marginY + 19 + 27, Graphics.TOP | Graphics.LEFT);
            g.setClip(118 + marginX + 30, marginY + 19 + 25, 36, 49);
            g.drawImage(huanhuImage, 118 + marginX - frameTick * 36 + 30, marginY + 19 + 25, Graphics.TOP | Graphics.LEFT);
            drawDigits(g, bigNumImage, 140 + marginX + 16 + 43, 52 + marginY + 19 + 25, 20, 27, score);
            drawDigits(g, smallNumImage, 97 + marginX + 32, 135 + marginY + 19 + 27, 11, 15, starCount);
            drawDigits(g, smallNumImage, 140 + marginX + 40, 135 + marginY + 19 + 27, 11, 15, starCount * 50);
            drawDigits(g, smallNumImage, 140 + marginX + 40, 180 + marginY + 19 + 29, 11, 15, displayScore);
        }
            break;
        // Retry screen: a 118x30 window onto winImage at x 61, y 95, a question, and sfImage
        // pieces in both bottom corners for the two soft keys.
        case STATE_GAME_OVER: {
            Graphics g = gfx;
            fillBackground(g);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setClip(screenWidth / 2 - 59, screenWidth / 2 - 25, 118, 30);
            g.drawImage(winImage, screenWidth / 2 - 59, screenWidth / 2 - 25, 0);
            g.setColor(16777215);
            g.setFont(largeFont);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString("\u662f\u5426\u91cd\u65b0\u6311\u6218\u672c\u5173\uff1f", (screenWidth - largeFont.stringWidth("\u662f\u5426\u91cd\u65b0\u6311\u6218\u672c\u5173\uff1f")) / 2,
                    screenHeight >> 1, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, screenHeight - 21, 22, 21);
            g.drawImage(sfImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(screenWidth - 22, screenHeight - 21, 22, 21);
            g.drawImage(sfImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
            break;
        // Exit confirmation: a question with labels for the two soft keys.
        case STATE_EXIT_CONFIRM: {
            Graphics g = gfx;
            g.setColor(0, 0, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.setFont(smallFont);
            g.drawString("\u662f\u5426\u56de\u4e3b\u83dc\u5355", screenWidth / 2, screenHeight / 2 - 20,
                    Graphics.TOP | Graphics.HCENTER);
            g.drawString("\u786e\u5b9a", 1, screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
            g.drawString("\u8fd4\u56de", screenWidth - 1, screenHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
        }
            break;
        // Shown while hidden, and after resuming until '*' is pressed.
        case STATE_PAUSED: {
            Graphics g = gfx;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.setFont(smallFont);
            g.drawString("\u6309*\u952e\u8fd4\u56de", screenWidth / 2 - smallFont.stringWidth("\u6309*\u952e\u8fd4\u56de")
                    / 2, screenHeight / 2 - 20, 0);
        }
            break;
        case STATE_LOADING: {
            Graphics g = gfx;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(16777215);
            g.setFont(smallFont);
            g.drawString("\u52a0\u8f7d\u4e2d...", screenWidth / 2, screenHeight / 2 - 20,
                    Graphics.TOP | Graphics.HCENTER);
        }
            break;
        // About: same layout as help, but lines start at +10 and the page does not scroll.
        // scrollOffset is 0 here because leaving help resets it.
        case STATE_MENU_ABOUT: {
            Graphics g = gfx;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (backBuffer == null) {
                backBuffer = Image.createImage(screenWidth, screenHeight);
            }
            g.drawImage(tintImage(backBuffer, 0xBE), 0, 0, 0);
            g.setColor(0, 0, 0);
            int lineCountVal = aboutLines.size();
            lineCount = (byte) lineCountVal;
            for (int i = 0; i < lineCountVal; ++i) {
                g.drawString((String) aboutLines.elementAt(i), 10, (screenHeight * (i + scrollOffset)) / 12 + 10,
                        Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(screenWidth - 67, screenHeight - 32, 67, 32);
            g.drawImage(qdImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }
            break;
        case STATE_EXIT: {
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.drawImage(exitImage, 0, 0, 0);
            break;
        }
        case STATE_LAST_IMAGE: {
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.drawImage(lastImage, 0, 0, 0);
        }
            break;
        }
    }

    /**
     * Reads the stored best from record 1 of the "score" store, creating the store if needed. An
     * empty store, or a failure while reading, gives 0, and the store is closed before returning.
     */
    private int loadHighScore() {
        int savedScore = 0;
        try {
            recordStore = RecordStore.openRecordStore("score", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] data = null;
        try {
            int recordCount = recordStore.getNumRecords();
            if (recordCount <= 0) {
                recordStore.closeRecordStore();
                return 0;
            }
            if (recordCount > 0) {
                // saveScore() rebuilds the store with a single record, and RMS gives the first
                // record of a new store ID 1.
                data = recordStore.getRecord(1);
            }
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        // The record holds one int written by DataOutputStream.writeInt().
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                savedScore = dis.readInt();
                System.out.println("temp::::::::" + savedScore);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            recordStore.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
        return savedScore;
    }

    /**
     * Loads each missing menu image and keeps the ones already loaded, so calling it again is
     * cheap. One try covers all of them, so a failed load leaves the later images null.
     */
    private void loadMenuImages() {
        try {
            if (titleImage == null) {
                titleImage = Image.createImage("/title.png");
            }
            if (menuStrImage == null) {
                menuStrImage = Image.createImage("/menuStr.png");
            }
            if (menuRectImage == null) {
                menuRectImage = Image.createImage("/menuRect.png");
            }
            if (pmenuImage == null) {
                pmenuImage = Image.createImage("/pmenu.png");
            }
            if (bigNumImage == null) {
                bigNumImage = Image.createImage("/bigNum.png");
            }
            if (menuRect1Image == null) {
                menuRect1Image = Image.createImage("/menuRect1.png");
            }
            if (menuRect2Image == null) {
                menuRect2Image = Image.createImage("/menuRect2.png");
            }
            if (yyImage == null) {
                yyImage = Image.createImage("/yy.png");
            }
            if (kgImage == null) {
                kgImage = Image.createImage("/kg.png");
            }
            if (qdImage == null) {
                qdImage = Image.createImage("/qd.png");
            }
            if (fsImage == null) {
                fsImage = Image.createImage("/fs.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the large menu images before a level loads. pmenuImage, yyImage, kgImage, qdImage and
     * fsImage stay loaded; the pause menu, settings and help screens opened during a level draw
     * the first four.
     */
    private void releaseMenuImages() {
        if (menuRect2Image != null) {
            menuRect2Image = null;
        }
        if (menuRect1Image != null) {
            menuRect1Image = null;
        }
        if (bigNumImage != null) {
            bigNumImage = null;
        }
        if (menuRectImage != null) {
            menuRectImage = null;
        }
        if (menuStrImage != null) {
            menuStrImage = null;
        }
        if (titleHeroImage != null) {
            titleHeroImage = null;
        }
        if (titleImage != null) {
            titleImage = null;
        }
    }

    /**
     * In play, releasing any key clears the pending key and stops walking, remembering the
     * direction for the standing frame; a jump continues.
     */
    public final void keyReleased(int keyCode) {
        if (state == STATE_GAME) {
            pendingAction = 0;
            if (jumpPhase == 1 || jumpPhase == 2) {
                lastJumpPhase = jumpPhase;
                jumpPhase = 0;
            }
        }
    }

    /**
     * Maps the raw key to one of the codes described at pendingAction and stores it. It changes
     * nothing else, so state changes happen on the loop thread.
     */
    public final void keyPressed(int keyCode) {
        int action = keyCode;
        // number keys and directions are folded onto the negative direction codes first
        switch (keyCode) {
        default:
            break;
        // 1 and the '2' key mean up, '8' down, '4' left, and '6' right.
        case 1:
        case KEY_NUM2:
        case -1:
            action = -1;
            break;
        case KEY_NUM8:
        case -2:
            action = -2;
            break;
        case KEY_NUM4:
        case -3:
            action = -3;
            break;
        case KEY_NUM6:
        case -4:
            action = -4;
            break;
        }
        // Keys are ignored entirely while loading.
        if (state == STATE_LOADING) {
            return;
        }
        // 1..4 directions, 5 fire, 6 left soft key, 7 right soft key
        switch (action) {
        case -20:
        case -5:
        case 20:
        // '5' is fire, and so are -5, 20 and -20.
        case KEY_NUM5:
            action = 5;
            break;
        case 22:
        case -22:
        case -7:
            action = 7;
            break;
        case 21:
        case -21:
        case -6:
            action = 6;
            break;
        case -1:
        case -2:
        case -3:
        case -4:
            // Direction codes -1..-4 become 1..4. Codes not listed, such as '*', pass through
            // unchanged.
            action = -action;
            break;
        }
        // Example: the '4' key becomes -3 above and 3 here, meaning left.
        pendingAction = action;
    }

    /**
     * Acts on pendingAction for the current state. Cases that return either keep the key or clear
     * it themselves; cases that break reach the clear at the end. Some states return without
     * clearing on purpose, so that run() can act on the key in its own case.
     */
    private void handleKeys() {
        switch (state) {
        // run() acts on any key here.
        case STATE_MENU_SPLASH:
            return;
        case STATE_MENU_MAIN:
        case STATE_MENU_PAUSE:
            // Up or left moves back, and down or right moves forward. The main menu wraps over
            // 0..7, one more position than mainMenuItems has entries, and index 7 opens the exit
            // screen; the pause menu wraps over 0..3.
            switch (pendingAction) {
            case 1:
            case 3:
                prevMenuIndex = menuIndex;
                if (state == STATE_MENU_MAIN) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = mainMenuItems.length;
                    }
                } else if (state == STATE_MENU_PAUSE) {
                    menuIndex--;
                    if (menuIndex < 0) {
                        menuIndex = pauseMenuItems.length - 1;
                    }
                }
                pendingAction = 0;
                return;
            case 2:
            case 4:
                prevMenuIndex = menuIndex;
                if (state == STATE_MENU_MAIN) {
                    menuIndex++;
                    if (menuIndex > mainMenuItems.length) {
                        menuIndex = 0;
                    }
                } else if (state == STATE_MENU_PAUSE) {
                    menuIndex++;
                    if (menuIndex >= pauseMenuItems.length) {
                        menuIndex = 0;
                    }
                }
                pendingAction = 0;
                return;
            // Fire or the left soft key picks the selected entry.
            case 5:
            case 6:
                switch (menuIndex) {
                case 0:
                    // New game: the counters and the level results of an earlier run are reset.
                    // pendingAction is kept so animateMenu() starts loading in this same pass.
                    if (state == STATE_MENU_MAIN) {
                        recordedScores = null;
                        level = 1;
                        starCount = 0;
                        unusedCounter = 0;
                        targetScore = 40;
                        return;
                    }
                    if (state == STATE_MENU_PAUSE) {
                        state = STATE_GAME;
                        pendingAction = 0;
                    }
                    return;
                // Continue needs the sprites and stars from an earlier level load. STATE_MENU_LOAD
                // then restarts that level, since loadGameImages() resets its counters; without
                // them, the empty-save popup shows. From the pause menu, this entry opens
                // settings.
                case 1:
                    if (state == STATE_MENU_MAIN) {
                        if (objects != null && heroSprite != null && shadowSprite != null && npcSprite != null) {
                            state = STATE_MENU_LOAD;
                        } else {
                            state = STATE_MENU_ENTER;
                            frameCounter = 0;
                        }
                        pendingAction = 0;
                    } else if (state == STATE_MENU_PAUSE) {
                        state = STATE_MENU_SETTINGS;
                        returnState = STATE_MENU_PAUSE;
                    }
                    pendingAction = 0;
                    return;
                // The high-score screen reads the stored best once, on opening. From the pause
                // menu, this entry is help.
                case 2:
                    if (state == STATE_MENU_MAIN) {
                        state = STATE_HIGH_SCORE;
                        totalScore = loadHighScore();
                        returnState = STATE_MENU_MAIN;
                    } else if (state == STATE_MENU_PAUSE) {
                        state = STATE_MENU_HELP;
                        returnState = STATE_MENU_PAUSE;
                    }
                    pendingAction = 0;
                    return;
                // Help from the main menu; the exit confirmation from the pause menu.
                case 3:
                    if (state == STATE_MENU_MAIN) {
                        state = STATE_MENU_HELP;
                        returnState = STATE_MENU_MAIN;
                    } else if (state == STATE_MENU_PAUSE) {
                        state = STATE_EXIT_CONFIRM;
                        pendingAction = 0;
                        return;
                    }
                    pendingAction = 0;
                    return;
                case 4:
                    if (state == STATE_MENU_MAIN) {
                        state = STATE_MENU_ABOUT;
                        returnState = STATE_MENU_MAIN;
                    }
                    pendingAction = 0;
                    return;
                // Issues a platform request, ignoring any failure, then flags the loop to stop
                // after this pass.
                case 5:
                    if (state == STATE_MENU_MAIN) {
                        try {
                            Main.instance.platformRequest("http://portal.example");
                        } catch (Exception e) {
                        }
                        hidden = true;
                        exitRequested = true;
                    }
                    return;
                case 6:
                    if (state == STATE_MENU_MAIN) {
                        state = STATE_MENU_SETTINGS;
                        returnState = STATE_MENU_MAIN;
                        pendingAction = 0;
                    }
                    return;
                // Index 7, reached by wrapping, shows the exit screen.
                case 7:
                    try {
                        if (exitImage == null) {
                            exitImage = Image.createImage("/logo/exit.png");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    state = STATE_EXIT;
                    pendingAction = 0;
                    return;
                }
                return;
            }
            return;
        // Popup: the right soft key closes it early. Other keys are not cleared here.
        case STATE_MENU_ENTER:
            if (pendingAction == 7) {
                state = STATE_MENU_MAIN;
                break;
            }
            return;
        // Keys pressed while a level loads are discarded by the clear at the end.
        case STATE_MENU_LOAD:
            if (pendingAction != 0) {
                break;
            }
            return;
        // Up scrolls toward the top, down goes further into the text, and the right soft key
        // closes. The clamp keeps at least five lines in view: with 12 lines the offset stays
        // within -7..0.
        case STATE_MENU_HELP:
            switch (pendingAction) {
            case 1:
                scrollOffset++;
                pendingAction = 0;
                break;
            case 2:
                scrollOffset--;
                pendingAction = 0;
                break;
            case 7:
                state = returnState;
                backBuffer = null;
                scrollOffset = 0;
                pendingAction = 0;
                break;
            }
            // lineCount comes from the last help paint, so the clamp fits the text actually shown.
            if (scrollOffset < -lineCount + 5) {
                scrollOffset = (byte) (-lineCount + 5);
            }
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
            return;
        case STATE_MENU_SETTINGS:
            // Sound toggles here. run() calls handleSettingsKeys() again in this pass but finds
            // pendingAction already cleared.
            handleSettingsKeys();
            break;
        // The left soft key pauses; pendingAction is then 0, so nothing below runs.
        case STATE_GAME:
            if (pendingAction == 6) {
                state = STATE_MENU_PAUSE;
                pendingAction = 0;
            }
            // Up or fire jumps only from standing with the shadow at rest: the hero rises at
            // pushSpeed and the shadow mirrors it downward. The key stays in pendingAction until
            // keyReleased() clears it, so holding it jumps again once the shadow is back at rest.
            if (pendingAction == 1 || pendingAction == 5) {
                if (jumpPhase != 3 && slideFlag != 1) {
                    if (jumpPhase == 0 && slideFlag == 0) {
                        jumpPhase = 3;
                        slideFlag = 1;
                        heroSprite.setImage(heroImage);
                        shadowSprite.setImage(shadeHeroImage);
                        heroSprite.offsetY = pushSpeed;
                        shadowSprite.offsetY = -pushSpeed;
                    }
                }
            } else if (pendingAction == 3) {
                // Left or right start walking unless the hero is in the air; they are re-applied
                // every frame while held.
                if (jumpPhase != 3) {
                    lastJumpPhase = jumpPhase;
                    jumpPhase = 1;
                }
            } else if (pendingAction == 4 && jumpPhase != 3) {
                lastJumpPhase = jumpPhase;
                jumpPhase = 2;
            }
            return;
        // Fire is left for run()'s slot code.
        case STATE_BONUS_SELECT:
            return;
        // Soft keys are left for run()'s retry code.
        case STATE_GAME_OVER:
            return;
        // The left soft key abandons the level: game images are dropped and menu images reloaded,
        // but the sprites and stars are kept, so Continue can reload the level. The right soft key
        // returns to the pause menu.
        case STATE_EXIT_CONFIRM:
            if (pendingAction == 6) {
                menuIndex = 0;
                pendingAction = 0;
                resetMenuY();
                mbImage = null;
                mb1Image = null;
                sfImage = null;
                loadImage = null;
                levImage = null;
                skyImages = null;
                starImage = null;
                itemImage = null;
                numImage = null;
                objImage = null;
                npcImage = null;
                monsterImage = null;
                obstacleImage = null;
                heroImage = null;
                shadeHeroImage = null;
                rectImage = null;
                ballImage = null;
                deadEffImage = null;
                lifeEffImage = null;
                bigNumImage = null;
                smallNumImage = null;
                littleNumImage = null;
                midNumImage = null;
                bigStarImage = null;
                scoreBgImage = null;
                feidieImage = null;
                huanhuImage = null;
                clockImage = null;
                winImage = null;
                loadMenuImages();
                state = STATE_MENU_MAIN;
                break;
            }
            if (pendingAction == 7) {
                state = STATE_MENU_PAUSE;
            }
            break;
        // The right soft key closes the about screen.
        case STATE_MENU_ABOUT:
            if (pendingAction == 7) {
                state = returnState;
                backBuffer = null;
                scrollOffset = 0;
                break;
            }
            return;
        case STATE_PAUSED:
            // '*' resumes the state that was active before the canvas was hidden
            if (pendingAction == KEY_STAR) {
                state = savedState;
                // The track is restarted only when sound is on and hideNotify() recorded one.
                if (soundEnabled && savedTrack >= 0) {
                    soundPlayer.playTrack(savedTrack, -1);
                }
            }
            pendingAction = 0;
            return;
        // Exit screen: the left soft key frees the menu images and shows the last image; the right
        // soft key goes back to the main menu.
        case STATE_EXIT:
            if (pendingAction == 6) {
                releaseMenuImages();
                try {
                    if (lastImage == null) {
                        lastImage = Image.createImage("/logo/last.png");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                state = STATE_LAST_IMAGE;
                exitImage = null;
            } else if (pendingAction == 7) {
                state = STATE_MENU_MAIN;
                exitImage = null;
            }
            pendingAction = 0;
            return;
        // Last image: either soft key ends the game, and the left one issues a platform request
        // first.
        case STATE_LAST_IMAGE:
            if (pendingAction == 6) {
                try {
                    Main.instance.platformRequest("http://portal.example");
                } catch (Exception e) {
                }
                hidden = true;
                exitRequested = true;
            } else if (pendingAction == 7) {
                hidden = true;
                exitRequested = true;
            }
            pendingAction = 0;
            return;
        default:
            return;
        }
        // Clear for every case that used break.
        pendingAction = 0;
    }

    /**
     * One step of loading progress: frameCounter counts 0..99, and each count that lands on a
     * multiple of 10 adds 5 px to scrollPos. A later loadGameImages() call makes 23 such steps,
     * two or three of which hit a multiple of 10, so with its fixed +3 and +4 the bar gains 17 or
     * 22 px per frame.
     */
    private void tickLoad() {
        frameCounter++;
        if (frameCounter >= 100) {
            frameCounter = 0;
        }
        if (frameCounter % 10 == 0) {
            scrollPos += 5;
        }
    }

    /**
     * Runs once per frame in STATE_MENU_LOAD. It frees the menu images, loads any missing game
     * image, reads /data.bin once, resets the level (counters, effects, sprites, NPC, 20 stars)
     * and advances the loading bar. Play starts on the call where scrollPos reaches loadImage's
     * width.
     */
    private void loadGameImages() {
        releaseMenuImages();
        frameTick++;
        if (frameTick >= 2) {
            frameTick = 0;
        }
        try {
            // mb1Image and sfImage load together with mbImage, under mbImage's null check.
            if (mbImage == null) {
                mbImage = Image.createImage("/mb.png");
                mb1Image = Image.createImage("/mb1.png");
                sfImage = Image.createImage("/sf.png");
            }
            tickLoad();
            if (loadImage == null) {
                loadImage = Image.createImage("/load.png");
                levImage = Image.createImage("/lev.png");
            }
            tickLoad();
            if (skyImages == null) {
                skyImages = new Image[2];
                skyImages[0] = Image.createImage("/sky1.png");
                skyImages[1] = Image.createImage("/sky2.png");
            }
            scrollPos += 3;
            if (starImage == null) {
                starImage = Image.createImage("/star.png");
            }
            tickLoad();
            if (itemImage == null) {
                itemImage = Image.createImage("/item.png");
                tickLoad();
            }
            if (numImage == null) {
                numImage = Image.createImage("/num.png");
            }
            tickLoad();
            if (objImage == null) {
                objImage = Image.createImage("/obj.png");
            }
            tickLoad();
            if (npcImage == null) {
                npcImage = Image.createImage("/npc.png");
            }
            tickLoad();
            if (monsterImage == null) {
                monsterImage = Image.createImage("/monster.png");
            }
            tickLoad();
            if (obstacleImage == null) {
                obstacleImage = Image.createImage("/obstacle.png");
            }
            tickLoad();
            if (heroImage == null) {
                heroImage = Image.createImage("/hero.png");
            }
            tickLoad();
            if (shadeHeroImage == null) {
                shadeHeroImage = Image.createImage("/shadeHero.png");
            }
            tickLoad();
            if (rectImage == null) {
                rectImage = Image.createImage("/rect.png");
            }
            tickLoad();
            if (ballImage == null) {
                ballImage = Image.createImage("/ball.png");
            }
            tickLoad();
            if (deadEffImage == null) {
                deadEffImage = Image.createImage("/deadEff.png");
            }
            tickLoad();
            if (lifeEffImage == null) {
                lifeEffImage = Image.createImage("/lifeEff.png");
            }
            tickLoad();
            if (bigNumImage == null) {
                bigNumImage = Image.createImage("/bigNum.png");
            }
            tickLoad();
            if (smallNumImage == null) {
                smallNumImage = Image.createImage("/smallNum.png");
            }
            tickLoad();
            if (littleNumImage == null) {
                littleNumImage = Image.createImage("/littleNum.png");
            }
            tickLoad();
            if (midNumImage == null) {
                midNumImage = Image.createImage("/midNum.png");
            }
            tickLoad();
            if (bigStarImage == null) {
                bigStarImage = Image.createImage("/bigStar.png");
            }
            tickLoad();
            if (scoreBgImage == null) {
                scoreBgImage = Image.createImage("/scoreBg.png");
            }
            tickLoad();
            if (feidieImage == null) {
                feidieImage = Image.createImage("/feidie.png");
                tickLoad();
            }
            if (huanhuImage == null) {
                huanhuImage = Image.createImage("/huanhu.png");
                tickLoad();
            }
            if (clockImage == null) {
                clockImage = Image.createImage("/clock.png");
            }
            if (winImage == null) {
                winImage = Image.createImage("/win.png");
            }
            // Counts the file's bytes in a first pass, then reopens it and reads exactly that
            // many. dataStream is not cleared afterwards, which is what stops later calls from
            // reading the file again.
            if (dataStream == null) {
                dataStream = getClass().getResourceAsStream("/data.bin");
                int count = 0;
                while (dataStream.read() != -1) {
                    count++;
                }
                dataStream.close();
                dataStream = null;
                itemData = new byte[count];
                dataStream = getClass().getResourceAsStream("/data.bin");
                DataInputStream dis = new DataInputStream(dataStream);
                for (int i = 0; i < itemData.length; ++i) {
                    itemData[i] = dis.readByte();
                }
                dis.close();
                tickLoad();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        tickLoad();
        if (heroSprite == null) {
            // The hero and shadow sprites are made once and reused across levels; the NPC is
            // rebuilt below.
            heroSprite = new Character(heroImage, heroWidth, heroHeight);
        }
        if (shadowSprite == null) {
            shadowSprite = new Character(shadeHeroImage, heroWidth, heroHeight);
        }
        // Per-level reset, repeated on every loading frame; starCount and score start from 0 each
        // level.
        eatenCount = 0;
        combo = 0;
        starCount = 0;
        score = 0;
        timeLeft = 600;
        lastSpawnTime = 600;
        starHidden = false;
        heroSprite.controlsReversed = false;
        heroSprite.heightLocked = false;
        heroSprite.slowDown = false;
        heroSprite.speedUp = false;
        shadowSprite.controlsReversed = false;
        shadowSprite.heightLocked = false;
        shadowSprite.slowDown = false;
        shadowSprite.speedUp = false;
        if (recordedScores == null) {
            recordedScores = new Vector();
        }
        // The success banner starts mid-screen and the failure banner just above the top.
        winX = screenWidth - winImage.getWidth() >> 1;
        winY = screenHeight >> 1;
        winStartY = -34;
        // Bonus level: no NPC, and the marquee starts at the right edge on the ground line.
        if (level % 5 == 0) {
            npcSprite = null;
            scrollX = screenWidth - marginX;
            scrollY = groundY;
        } else {
            if (npcSprite != null) {
                npcSprite = null;
            }
            // Normal level: a new NPC with random directions, centred at y 240, and the phase
            // clock set to match timeLeft 600.
            npcSprite = new Character(npcImage, npcWidth, npcHeight);
            npcSprite.dirX = (byte) RandomUtil.randomBetween(0, 1);
            npcSprite.dirY = (byte) RandomUtil.randomBetween(0, 1);
            npcSprite.setPosition(screenWidth - npcSprite.width >> 1, screenHeight
                    - screenHeight / 4);
            stageStartTime = 600;
        }
        resetPositions();
        tickLoad();
        scrollPos += 4;
        // Stars restart with 20 new ones and no special item.
        if (objects != null) {
            objects = null;
            System.gc();
        }
        objects = new Vector();
        spawnObjects(20);
        if (activeItem != null) {
            activeItem = null;
        }
        tickLoad();
        // Loading done: reset the bar and start play.
        if (scrollPos >= loadImage.getWidth()) {
            scrollPos = 0;
            state = STATE_GAME;
        }
        spawnCounter = 0;
    }

    /**
     * Puts hero and shadow back at their start after a load or a collision: the hero centred at x
     * 120 on the ground line with frame 2, standing, and the shadow resting. Mirror example: a
     * hero top of 115 - 37 = 78 gives a shadow top of 2 * 115 - 78 - 37 = 115, the ground line.
     */
    private void resetPositions() {
        floatText = null;
        heroSprite.setPosition(screenWidth >> 1, groundY - heroSprite.height);
        heroSprite.setScale(scrollSpeed);
        heroSprite.setFrame(2);
        jumpPhase = 0;
        // the shadow is mirrored below the ground line
        shadowSprite.setPosition(heroSprite.x, groundY * 2 - heroSprite.y - heroSprite.height);
        shadowSprite.setScale(-scrollSpeed);
        slideFlag = 0;
    }

    /**
     * Adds count stars of random type 1..3 stamped with the current timeLeft. On bonus levels they
     * start off the right edge, at x 240 plus a value between 0 and 709 (spawnArea x to x + width
     * + 480), so they scroll in over time; otherwise they are placed inside spawnArea.
     */
    private void spawnObjects(int count) {
        int x = 0;
        int y = 0;
        for (int i = 0; i < count; ++i) {
            int type = RandomUtil.randomBetween(1, 3);
            if (level > 0 && level % 5 == 0) {
                x = screenWidth + RandomUtil.randomBetween(spawnArea.x, spawnArea.x + spawnArea.width
                        + (screenWidth << 1));
                y = RandomUtil.randomBetween(spawnArea.y, spawnArea.y + spawnArea.height);
            } else {
                x = RandomUtil.randomBetween(spawnArea.x, spawnArea.x + spawnArea.width);
                y = RandomUtil.randomBetween(spawnArea.y, spawnArea.y + spawnArea.height);
            }
            objects.addElement(new ClippedSprite(starImage, timeLeft, type, x, y, itemData[(type - 1) * 5 + 1],
                    itemData[(type - 1) * 5 + 2], itemData[(type - 1) * 5 + 3], itemData[(type - 1) * 5 + 4]));
        }
    }

    /**
     * Adds randVal + 1 stars when 10 or fewer remain, but only on ticks that are a multiple of 20,
     * every 2 s. Tick 580 passes: 58000 % 60000 / 1000 = 58 is even, and 58000 % 1000 = 0. Tick
     * 570 gives 57, which is odd, and returns.
     */
    private void refillStars() {
        if (timeLeft * 100 % 60000 / 1000 % 2 != 0 || timeLeft * 100 % 1000 / 10 != 0) {
            return;
        }
        if (objects.size() <= 10) {
            int randVal = RandomUtil.randomBetween(2, 3);
            for (int i = 0; i <= randVal; ++i) {
                int type = RandomUtil.randomBetween(1, 3);
                int x = RandomUtil.randomBetween(spawnArea.x, spawnArea.x + spawnArea.width);
                int y = RandomUtil.randomBetween(spawnArea.y, spawnArea.y + spawnArea.height);
                objects.addElement(new ClippedSprite(starImage, timeLeft, type, x, y, itemData[(type - 1) * 5 + 1],
                        itemData[(type - 1) * 5 + 2], itemData[(type - 1) * 5 + 3], itemData[(type - 1) * 5 + 4]));
            }
        }
    }

    /**
     * Sums the run's level totals into totalScore and empties the list. Only a total above the
     * stored best is written: the store is deleted and recreated so that it holds one record with
     * one int.
     */
    private void saveScore() {
        Enumeration e = recordedScores.elements();
        totalScore = 0;
        while (e.hasMoreElements()) {
            int val = ((Integer) e.nextElement()).intValue();
            totalScore += val;
        }
        recordedScores.removeAllElements();
        int savedScore = loadHighScore();
        if (totalScore > savedScore) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(out);
            try {
                recordStore = RecordStore.openRecordStore("score", true);
                recordStore.closeRecordStore();
                RecordStore.deleteRecordStore("score");
                recordStore = RecordStore.openRecordStore("score", true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                try {
                    byte[] recordData = null;
                    try {
                        dos.writeInt(totalScore);
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    recordData = out.toByteArray();
                    recordStore.addRecord(recordData, 0, recordData.length);
                } finally {
                    recordStore.closeRecordStore();
                }
            } catch (RecordStoreNotOpenException e2) {
                e2.printStackTrace();
            } catch (RecordStoreFullException e3) {
                e3.printStackTrace();
            } catch (RecordStoreException e4) {
                e4.printStackTrace();
            }
        }
    }

    /**
     * Returns true once `seconds` whole seconds have passed since the timeLeft value startTime.
     * timeLeft counts down, so startTime - timeLeft is the number of elapsed ticks. Example:
     * from 600, at timeLeft 550 the result is 50*100/1000 = 5, which is true for 5. A time bonus
     * can make the difference negative, and that reads as not elapsed.
     */
    private boolean elapsedAtLeast(int startTime, int seconds) {
        return (startTime - timeLeft) * 100 / 1000 >= seconds;
    }

    /**
     * Marks each visible, not yet collected star that the sprite touches; each one adds 1 to combo
     * and to eatenCount. Hidden stars cannot be taken.
     */
    private void collectItems(Sprite sprite) {
        Enumeration e = objects.elements();
        while (e.hasMoreElements()) {
            ClippedSprite item = (ClippedSprite) e.nextElement();
            if (item.visible && !item.collected) {
                if (sprite.collidesWith(item)) {
                    item.collected = true;
                    combo++;
                    eatenCount++;
                }
            }
        }
    }

    /**
     * Left or right flips soundEnabled. The left soft key applies the setting, starting music or
     * stopping all sound, and returns to returnState. The key is always cleared, so a second call
     * in the same frame does nothing.
     */
    private void handleSettingsKeys() {
        if (pendingAction == 3 || pendingAction == 4) {
            soundEnabled = !soundEnabled;
        }
        if (pendingAction == 6) {
            if (soundEnabled) {
                playMusic(0);
            } else {
                soundPlayer.stopAll();
            }
            state = returnState;
        }
        pendingAction = 0;
    }

    /**
     * Runs the menu entry count-up and starts a new game. While menuY[0] is below 68, any pending
     * key is cleared and the count-up steps, so a start request made in the first six frames is
     * ignored; handleKeys() has already applied navigation. After that, fire or the left soft key
     * goes to the level loader.
     */
    private void animateMenu() {
        if (menuY[0] < 68) {
            pendingAction = 0;
        }
        if (pendingAction == 0) {
            if (menuY[0] < 68) {
                for (int i = 0; i < mainMenuItems.length; ++i) {
                    menuY[i] += menuStep;
                }
                return;
            }
        } else if (pendingAction == 5 || pendingAction == 6) {
            state = STATE_MENU_LOAD;
            resetMenuY();
            System.out.println("menu[0]Y::::" + menuY[0]);
            pendingAction = 0;
            return;
        }
    }

    /**
     * Restores the count-up start values so the next menu entry replays it.
     */
    private void resetMenuY() {
        for (int i = 0; i < mainMenuItems.length; ++i) {
            menuY[i] = menuYDefault[i];
        }
    }

    /**
     * Full-screen dark blue fill; it also resets the clip.
     */
    private void fillBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 12, 139);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Main menu: title, panel, the selected entry, and, for one paint after a move, an arrow on
     * the side of the move.
     */
    private void drawMenu(Graphics g) {
        fillBackground(g);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(menuRectImage, screenWidth / 2, screenHeight / 2 + 30,
                Graphics.VCENTER | Graphics.HCENTER);
        g.setClip(80, 153, 81, 20);
        // menuStrImage holds entries 20 px apart. Drawing it at y 154 - 20 * menuIndex places
        // entry menuIndex in the 81x20 window at (80, 153); index 2, for example, draws at y 114.
        g.drawImage(menuStrImage, screenWidth / 2, screenHeight / 2 - 6 - 20 * menuIndex, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, screenWidth, screenHeight);
        // A wrap between 0 and 7 counts as a move in the pressed direction rather than by
        // comparing indices. prevMenuIndex is then set equal, so the arrow shows only once.
        if (menuIndex == 7 && prevMenuIndex == 0) {
            g.drawImage(menuRect1Image, 65, 149, 0);
            prevMenuIndex = menuIndex;
        } else if (menuIndex == 0 && prevMenuIndex == 7) {
            g.drawImage(menuRect2Image, 166, 149, 0);
            prevMenuIndex = menuIndex;
        } else if (menuIndex < prevMenuIndex) {
            g.drawImage(menuRect1Image, 65, 149, 0);
            prevMenuIndex = menuIndex;
        } else if (menuIndex > prevMenuIndex) {
            g.drawImage(menuRect2Image, 166, 149, 0);
            prevMenuIndex = menuIndex;
        }
    }

    /**
     * Returns a copy of source in which every pixel with any alpha gets the given alpha and keeps
     * its colour. pixel >> 24 is an arithmetic shift, so an opaque pixel gives -1, which is
     * non-zero; fully transparent pixels stay transparent. 0xBE makes an opaque white buffer about
     * three-quarters opaque.
     */
    private static Image tintImage(Image source, int alpha) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getRGB(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; ++i) {
            int a = pixels[i] >> 24;
            if (a != 0) {
                pixels[i] = alpha << 24 | pixels[i] & 0xFFFFFF;
            }
        }
        return Image.createRGBImage(pixels, width, height, true);
    }

    private boolean targetReached() {
        if (combo >= targetScore) {
            return true;
        }
        return false;
    }

    /**
     * Draws a frame of 6-px lights from ballImage around a box centred on x. The top row is at y
     * and the bottom row at y + h, each reaching (w/2)/6 cells to either side of x, with columns
     * at the outermost cells. Neighbouring lights use opposite frames of the two-frame strip and
     * swap with frameTick. w 156 gives 13 cells per side.
     */
    private void drawBeads(Graphics g, int x, int y, int w, int h) {
        for (int i = 0; i <= (w >> 1) / 6; ++i) {
            g.setClip(x + (i - 1) * 6, y, 6, 6);
            g.drawImage(ballImage, x + (i - 1) * 6 - (i % 2 == 0 ? frameTick : (frameTick + 1) % 2) * 6, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(x + (i - 1) * 6, y + h, 6, 6);
            g.drawImage(ballImage, x + (i - 1) * 6 - (i % 2 == 0 ? frameTick : (frameTick + 1) % 2) * 6, y + h, Graphics.TOP | Graphics.LEFT);
            g.setClip(x - i * 6, y, 6, 6);
            g.drawImage(ballImage, x - i * 6 - (i % 2 == 0 ? frameTick : (frameTick + 1) % 2) * 6, y, Graphics.TOP | Graphics.LEFT);
            g.setClip(x - i * 6, y + h, 6, 6);
            g.drawImage(ballImage, x - i * 6 - (i % 2 == 0 ? frameTick : (frameTick + 1) % 2) * 6, y + h, Graphics.TOP | Graphics.LEFT);
            if (i == (w >> 1) / 6) {
                for (int k = 1; k <= h / 6; ++k) {
                    g.setClip(x + (i - 1) * 6, y + k * 6, 6, 6);
                    g.drawImage(ballImage, x + (i - 1) * 6 - (k % 2 == 0 ? frameTick : (frameTick + 1) % 2) * 6,
                            y + k * 6, Graphics.TOP | Graphics.LEFT);
                    g.setClip(x - i * 6, y + k * 6, 6, 6);
                    g.drawImage(ballImage, x - i * 6 - (k % 2 == 0 ? frameTick : (frameTick + 1) % 2) * 6,
                            y + k * 6, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws value with 8x12 digit cells from src, digit n at source x n * 8, right-aligned with a
     * nudge by length: one digit at x - 2, two at x, three at x + 4, and longer values draw
     * nothing. For 45 at x 119, '4' goes at 111 and '5' at 119. Returns the digit count.
     */
    private int drawNumber(Graphics g, Image src, int x, int y, int w, int h, int value) {
        String s = String.valueOf(value);
        for (int i = 0; i < s.length(); ++i) {
            int n = s.charAt(i) - '0';
            if (s.length() == 1) {
                drawClipped(g, src, x - (s.length() - 1 - i << 3) - 2, y, n << 3, 0, 8, 12, Graphics.TOP | Graphics.LEFT);
            } else if (s.length() == 2) {
                drawClipped(g, src, x - (s.length() - 1 - i << 3), y, n << 3, 0, 8, 12, Graphics.TOP | Graphics.LEFT);
            } else if (s.length() == 3) {
                drawClipped(g, src, x - (s.length() - 1 - i << 3) + 4, y, n << 3, 0, 8, 12, Graphics.TOP | Graphics.LEFT);
            }
        }
        return s.length();
    }

    /**
     * Draws value right-aligned on x using cells of width w: digit n comes from source x n * w + 1
     * and is w - 1 px wide. For 34 with w 11 at x 190, '3' is drawn at 179 from source 34..43 and
     * '4' at 190 from 45..54. Returns the digit count.
     */
    private int drawDigits(Graphics g, Image src, int x, int y, int w, int h, int value) {
        String s = String.valueOf(value);
        for (int i = 0; i < s.length(); ++i) {
            int n = s.charAt(i) - '0';
            drawClipped(g, src, x - (s.length() - 1 - i) * w, y, n * w + 1, 0, w - 1, h, Graphics.TOP | Graphics.LEFT);
        }
        return s.length();
    }

    /**
     * Draws the w x h area of src starting at source x srcX and source y 0, placed at x, y.
     * The clip is then reset to the full screen, which later drawing relies on.
     */
    private void drawClipped(Graphics g, Image src, int x, int y, int srcX, int srcY, int w, int h, int anchor) {
        g.setClip(x, y, w, h);
        g.drawImage(src, x - srcX, y, anchor);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Shows frame collisionFrame of a strip of 31x31 frames at x, y. The clip is left set to that
     * frame.
     */
    private void drawCollisionFrame(Graphics gfx, Image image, int x, int y) {
        gfx.setClip(x, y, 31, 31);
        gfx.drawImage(image, x - collisionFrame * 31, y, Graphics.TOP | Graphics.LEFT);
    }
}
