import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.junit.rules.ExternalResource;
import org.microemu.app.Headless;

/**
 * Starts the game the way its host does, in MicroEmulator's headless host, and presses keys with
 * the codes the host sends. The game's own thread runs it; the test waits for what it shows.
 */
final class Phone extends ExternalResource {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = 42;

	static final int SPLASH = 1, MENU = 2, EMPTY_SAVE = 3, LOAD = 4, PAUSE_MENU = 5, HELP = 6, SETTINGS = 7,
			HIGH_SCORE = 8, GAME = 9, SLOT = 10, COLLISION = 11, TALLY = 12, GAME_OVER = 14, EXIT_CONFIRM = 86,
			LOADING = 87, ABOUT = 88, PAUSED = 89, EXIT = 99, LAST_IMAGE = 100;

	interface Check {
		boolean ok() throws Exception;
	}

	StarGameCanvas canvas;

	/** A phone just switched on: sound on, the game not yet shown. */
	protected void before() throws Exception {
		StarGameCanvas.soundEnabled = true;
		StarGameCanvas.hidden = true;
		Main.instance = null;
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "Main" });
		await("the game canvas is current", () -> Main.instance != null
				&& Display.getDisplay(Main.instance).getCurrent() instanceof StarGameCanvas);
		canvas = (StarGameCanvas) Display.getDisplay(Main.instance).getCurrent();
	}

	/** Switches the game off as the host hides it, and ends its thread. */
	protected void after() {
		canvas.hideNotify();
		try {
			set("running", false);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static void await(final String what, final Check check) throws Exception {
		final long end = System.currentTimeMillis() + 30000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting until " + what);
			}
			Thread.sleep(5);
		}
	}

	/** Makes up to n attempts, as a player tries again. */
	static void tries(final String what, final int n, final Check attempt) throws Exception {
		for (int i = 1; !attempt.ok(); i++) {
			if (i == n) {
				fail(what + " after " + n + " tries");
			}
		}
	}

	void awaitState(final int state) throws Exception {
		await("state " + state, () -> state() == state);
	}

	Object get(final String name) throws Exception {
		return field(name).get(canvas);
	}

	int i(final String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	void set(final String name, final Object value) throws Exception {
		field(name).set(canvas, value);
	}

	int state() throws Exception {
		return i("state");
	}

	Object call(final String name) throws Exception {
		final Method method = StarGameCanvas.class.getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(canvas);
	}

	private static Field field(final String name) throws Exception {
		final Field field = StarGameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** Presses a key and waits until the game's loop has taken it. */
	void press(final int key) throws Exception {
		canvas.keyPressed(key);
		await("key " + key + " is taken", () -> i("pendingAction") == 0);
	}

	/** Loading, then the splash; any key opens the main menu once it has slid in. */
	void toMenu() throws Exception {
		awaitState(SPLASH);
		press(FIRE);
		awaitState(MENU);
	}

	/** Moves to a main or pause menu entry and selects it with fire. */
	void choose(final int entry) throws Exception {
		await("the menu has slid in", () -> ((int[]) get("menuY"))[0] >= 68);
		while (i("menuIndex") != entry) {
			press(DOWN);
		}
		final int state = state();
		canvas.keyPressed(FIRE);
		await("entry " + entry + " is chosen", () -> state() != state);
	}

	void newGame() throws Exception {
		toMenu();
		choose(0);
		awaitState(GAME);
	}

	Character sprite(final String name) throws Exception {
		return (Character) get(name);
	}

	ClippedSprite item() throws Exception {
		return (ClippedSprite) get("activeItem");
	}

	/** Waits during play. A slot that a chance touch of the shadow opens is stopped with fire. */
	void play(final String what, final Check check) throws Exception {
		await(what, () -> {
			if (state() == SLOT && i("spinPhase") == 0) {
				canvas.keyPressed(FIRE);
			}
			return check.ok();
		});
	}

	/**
	 * Waits for an item of this kind within reach of the hero. Other items are let go: their 4 s,
	 * and the 2 s until the next one, are skipped by moving their start times; crossing ones are
	 * moved off screen.
	 */
	ClippedSprite awaitItem(final int kind) throws Exception {
		final Character hero = sprite("heroSprite");
		for (;;) {
			play("an item", () -> item() != null && state() == GAME);
			final ClippedSprite item = item();
			if (item == null) {
				continue; // taken or gone since
			}
			if (item.kind == kind && Math.abs(item.x - hero.x) < 60) {
				return item;
			}
			item.spawnTime = i("timeLeft") + 60;
			item.x = item.direction == 1 ? -99 : 999;
			play("the item is gone", () -> item() != item);
			set("lastSpawnTime", i("timeLeft") + 30);
		}
	}

	/** Walks the hero, once his shadow is back, until his x is near x, and stops. */
	void walkTo(final int x) throws Exception {
		final Character hero = sprite("heroSprite");
		final Check there = () -> Math.abs(hero.x - x) < 4 || hero.x <= 0 || hero.x >= 205;
		tries("the hero stands at " + x, 5, () -> {
			play("the shadow is back on the ground", () -> i("slideFlag") == 0 && i("jumpPhase") == 0 && state() == GAME);
			final int key = (hero.x < x) != hero.controlsReversed ? RIGHT : LEFT;
			canvas.keyPressed(key);
			play("the hero walks to " + x, () -> there.ok() || state() != GAME);
			// A release that comes while the loop is taking the key is lost: the player lets go again.
			play("the hero stands", () -> {
				canvas.keyReleased(key);
				Thread.sleep(20);
				return hero.offsetX == 0;
			});
			return there.ok();
		});
	}

	/** Jumps, so that the hero's shadow dives as he lands. */
	void jump() throws Exception {
		canvas.keyPressed(FIRE);
		await("the hero jumps", () -> i("jumpPhase") == 3 || state() != GAME);
		canvas.keyReleased(FIRE);
	}

	void diveAt(final int x) throws Exception {
		walkTo(x);
		jump();
	}

	/** Lets the level's time run out, skipping the wait. */
	void timeUp() throws Exception {
		set("timeLeft", 1);
		play("the tally", () -> state() == TALLY);
	}

	/** Ends the level, once time is up, with this many stars collected, and leaves its tally. */
	void endLevelWith(final int stars) throws Exception {
		set("combo", stars);
		timeUp();
		endTally();
	}

	/** Waits until the tally has converted every star, then goes on with fire. */
	void endTally() throws Exception {
		await("the tally is done and left with fire", () -> {
			if (i("combo") == 0) {
				canvas.keyPressed(FIRE);
			}
			return state() != TALLY;
		});
	}
}
