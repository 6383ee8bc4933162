/*
 * Plays each job of the game end to end on a headless emulated phone. It presses keys with the
 * host's codes and reads the canvas's private fields through the Phone rule's reflection helpers.
 * Checks wait on the game's own thread with Phone.await instead of fixed sleeps. Moves whose
 * outcome depends on where the game puts stars, items or the NPC are retried with Phone.tries.
 * Many tests skip waits by writing fields such as timeLeft, combo or level directly, so they rest
 * on those field names and on timeLeft counting down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.media.Player;

import org.junit.Rule;
import org.junit.Test;

/** One test for each job of the game, played through its keys. */
public class GameJobsTest {

	/**
	 * The rule launches the game in the headless host before each test, then hides it and stops
	 * its loop afterwards.
	 */
	@Rule
	public final Phone phone = new Phone();

	/**
	 * Takes the first element of the music player's private player array by reflection; musicPlays
	 * guards against it being null.
	 */
	private Player track0() throws Exception {
		final java.lang.reflect.Field field = MusicPlayer.class.getDeclaredField("player");
		field.setAccessible(true);
		return ((Player[]) field.get(phone.get("soundPlayer")))[0];
	}

	/**
	 * Music counts as playing only when track 0 has a player, that player is STARTED and the
	 * current track is 0, so a stopped or switched track reads as silence.
	 */
	private boolean musicPlays() throws Exception {
		final Player player = track0();
		return player != null && player.getState() == Player.STARTED && ((MusicPlayer) phone.get("soundPlayer")).currentTrack == 0;
	}

	@Test
	public void startShowsLoadingThenSplashThenMenu() throws Exception {
		// The loading screen comes first; toMenu then waits for the splash and presses fire.
		Phone.await("the loading screen", () -> phone.state() == Phone.LOADING);
		phone.toMenu();
		assertEquals(0, phone.i("menuIndex"));
		assertTrue(musicPlays());
		// Playing the track again replaces its player and closes the old one.
		final Player first = track0();
		((MusicPlayer) phone.get("soundPlayer")).playTrack(0, -1);
		// The player taken before the replay must now be closed while track 0 still plays, so
		// replaying swaps in a new player instead of reusing the old one.
		assertEquals(Player.CLOSED, first.getState());
		assertTrue(musicPlays());
	}

	@Test
	public void mainMenuMovesOverEightEntriesAndWraps() throws Exception {
		phone.toMenu();
		// Up from entry 0 wraps round to the last of the eight entries, 7.
		phone.press(Phone.UP);
		assertEquals(7, phone.i("menuIndex"));
		// Right steps forward like down, wrapping 7 back to 0.
		phone.press(Phone.RIGHT);
		assertEquals(0, phone.i("menuIndex"));
		phone.press(Phone.DOWN);
		// Down, then left twice, goes 0 to 1, back to 0, then wraps to 7, so left steps back like
		// up.
		phone.press(Phone.LEFT);
		phone.press(Phone.LEFT);
		assertEquals(7, phone.i("menuIndex"));
	}

	@Test
	public void newGameLoadsLevelOne() throws Exception {
		phone.toMenu();
		phone.choose(0);
		// Choosing New game passes through the load state before play starts.
		phone.awaitState(Phone.LOAD);
		phone.awaitState(Phone.GAME);
		assertEquals(1, phone.i("level"));
		// Level 1 starts with a target of 40, a timer of about 600 and 20 entries in the object
		// list.
		assertEquals(40, phone.i("targetScore"));
		assertTrue(phone.i("timeLeft") > 590);
		assertEquals(20, ((Vector) phone.get("objects")).size());
	}

	@Test
	public void playWalksJumpsDivesForStarsAndCollidesWithTheNpc() throws Exception {
		phone.newGame();
		// The NPC is parked off a side from 29 s on; skip there.
		phone.set("timeLeft", 600 - 291);
		final Character hero = phone.sprite("heroSprite");
		final Character shadow = phone.sprite("shadowSprite");
		// The bottom of the standing hero marks the ground line that tells a jump from a dive.
		final int groundY = hero.y + hero.height;
		// The hero stands at 120 when play starts, so this walks him to 80 and jumps; the
		// assertion allows for walkTo's 4 px of slack.
		phone.diveAt(hero.x - 40);
		assertEquals(80, hero.x, 4);
		// During the jump the hero's bottom is above the ground line while the shadow's top is
		// below it, which is the dive.
		phone.play("the hero is in the air and the shadow below the ground", () -> hero.y + hero.height < groundY
				&& shadow.y > groundY);
		// A dive can miss the stars, so each failed try dives again 70 px further along, wrapped
		// below 200; from x 150 the next dive is at (150 + 70) % 200 = 20.
		Phone.tries("a dive collects stars", 10, () -> {
			// A positive combo means the dive took a star; slideFlag back at 0 means it ended
			// empty.
			phone.play("the dive ends", () -> phone.i("combo") > 0 || phone.i("slideFlag") == 0);
			if (phone.i("combo") > 0) {
				return true;
			}
			phone.diveAt((hero.x + 70) % 200);
			return false;
		});

		// From 20 s on the NPC walks in from a side at the height of a dive. The hero jumps when it
		// is 56 px away, so that it is under the shadow when the dive is deepest.
		final Character npc = phone.sprite("npcSprite");
		// Each try first parks the NPC again with the 29.1 s time and walks the hero to 100
		// undisturbed. It then sets 20 s in (600 - 200) to bring the NPC in.
		Phone.tries("the shadow hits the NPC", 3, () -> {
			phone.set("timeLeft", 600 - 291);
			phone.walkTo(100);
			phone.set("timeLeft", 600 - 200);
			// The NPC must be moving, and its gap to the hero's x plus 4, signed by its step and
			// divided by 3, must be within 6 of 56; with a step of 3, an NPC at 40 walking right
			// towards a hero at 92 gives (96 - 40) * 3 / 3 = 56.
			phone.play("the NPC walks towards the hero", () -> npc.offsetX != 0
					&& Math.abs((hero.x + 4 - npc.x) * npc.offsetX / 3 - 56) < 6);
			phone.jump();
			phone.play("the dive hits the NPC or ends", () -> phone.state() == Phone.COLLISION
					|| phone.i("slideFlag") == 0);
			// Only a collision counts; a dive that ends first, with slideFlag 0, starts the try
			// over from the walk.
			return phone.state() == Phone.COLLISION;
		});
		phone.awaitState(Phone.GAME);
		// After the collision play resumes with the hero put back at x 120 and the shadow on the
		// ground line.
		assertEquals(120, hero.x);
		assertEquals(groundY, shadow.y);
	}

	@Test
	public void pickedItemTakesEffectAndUntouchedItemGoesAfterFourSeconds() throws Exception {
		phone.newGame();
		// Starts with 299 tenths left, about half the level's 600, before waiting for items.
		phone.set("timeLeft", 299);
		// awaitItem lets other kinds and far items go until a kind 5 item lies within 60 px of the
		// hero.
		final ClippedSprite untouched = phone.awaitItem(5);
		// spawnTime is a timeLeft value, so setting timeLeft to spawnTime - 38 makes the item 3.8
		// s old; 50 ms later it must still be there, and it must then go by itself.
		phone.set("timeLeft", untouched.spawnTime - 38);
		Thread.sleep(50);
		assertSame(untouched, phone.item());
		phone.play("the item goes", () -> phone.item() != untouched);

		// A kind 5 item taken by the shadow adds time, so timeLeft after the dive must exceed its
		// value before; an item that leaves untaken fails the try.
		Phone.tries("the shadow picks up a kind 5 item", 10, () -> {
			final ClippedSprite item = phone.awaitItem(5);
			final int before = phone.i("timeLeft");
			phone.diveAt(item.x - 6);
			phone.play("the item is taken or gone", () -> phone.item() != item);
			return phone.i("timeLeft") > before;
		});
	}

	@Test
	public void slotSpinsStopsOnFireAndPlacesTheRolledItem() throws Exception {
		phone.newGame();
		// Fire held through the dive stops the first slot of the run on its first pass.
		Phone.tries("the shadow touches a kind 14 item with fire held", 10, () -> {
			final ClippedSprite item = phone.awaitItem(14);
			phone.walkTo(item.x - 6);
			// Fire is pressed but not released, so it is still held when the shadow reaches the
			// item.
			phone.canvas.keyPressed(Phone.FIRE);
			// The try ends when the item goes, or when the slot is open and spinPhase has left 0,
			// the spinning phase that play stops with fire.
			Phone.await("the item is gone or the slot stopped", () -> phone.item() != item
					|| phone.state() == Phone.SLOT && phone.i("spinPhase") != 0);
			phone.canvas.keyReleased(Phone.FIRE);
			return phone.state() == Phone.SLOT;
		});
		// spinPhase 2 marks the rolled item placed as the active item, whose kind must lie from 6
		// to 13.
		Phone.await("the rolled item is placed", () -> phone.i("spinPhase") == 2);
		final int held = phone.item().kind;
		assertTrue(held >= 6 && held <= 13);
		phone.awaitState(Phone.GAME);
		// This slot is opened by a dive whose fire was released, and it is awaited without play,
		// so it keeps spinning until fire is pressed.
		Phone.tries("the shadow touches a kind 14 item", 10, () -> {
			final ClippedSprite item = phone.awaitItem(14);
			phone.diveAt(item.x - 6);
			Phone.await("the item is taken or gone", () -> phone.item() != item || phone.state() == Phone.SLOT);
			return phone.state() == Phone.SLOT;
		});
		final int first = phone.i("rollResult");
		// A change of rollResult shows that the reels are turning before fire stops them.
		Phone.await("the slot spins", () -> phone.i("rollResult") != first);
		phone.press(Phone.FIRE);
		// Read right after the press, rollResult is the result the slot stopped on, and it must
		// become the placed item's kind.
		final int rolled = phone.i("rollResult");
		assertTrue(rolled >= 6 && rolled <= 13);
		Phone.await("the rolled item is placed", () -> phone.i("spinPhase") == 2);
		assertEquals(rolled, phone.item().kind);
		phone.awaitState(Phone.GAME);
		// spinHalfWidth is back at 13 once play resumes.
		assertEquals(13, phone.i("spinHalfWidth"));
	}

	@Test
	public void levelEndTalliesStarsAndPassLoadsTheNextLevel() throws Exception {
		phone.newGame();
		phone.set("combo", 41);
		phone.set("starCount", 1);
		phone.timeUp();
		// Chunks of 30, then 5, then 1 star, each worth 10.
		final Vector scores = new Vector();
		// Collects each new score value while waiting, so the run of chunk totals can be compared
		// afterwards.
		Phone.await("the last chunk", () -> {
			final Integer score = Integer.valueOf(phone.i("score"));
			if (score.intValue() > 0 && !scores.contains(score)) {
				scores.addElement(score);
			}
			return score.intValue() == 410;
		});
		// The 41 stars tally as one chunk of 30 (300), one of 5 (350), then six single stars up to
		// 410.
		assertEquals("[300, 350, 360, 370, 380, 390, 400, 410]", scores.toString());
		// displayScore ends 50 above score here.
		assertEquals(460, phone.i("displayScore"));
		phone.endTally();
		// 410 reaches ten times the target of 40, so the level is passed: level 2, with target 50
		// and a fresh timer.
		assertEquals(2, phone.i("level"));
		assertEquals(50, phone.i("targetScore"));
		phone.awaitState(Phone.GAME);
		assertTrue(phone.i("timeLeft") > 590);
	}

	@Test
	public void bonusLevelScrollsStarsWithoutNpcAndAlwaysGoesOn() throws Exception {
		phone.newGame();
		// Level 1 is passed with 40 stars. Once its tally has run down, level is set to 4 so that
		// leaving the tally loads level 5.
		phone.set("combo", 40);
		phone.timeUp();
		Phone.await("the tally is done", () -> phone.i("combo") == 0);
		phone.set("level", 4);
		phone.endTally();
		phone.awaitState(Phone.GAME);
		assertEquals(5, phone.i("level"));
		assertNull(phone.get("npcSprite"));
		final ClippedSprite star = (ClippedSprite) ((Vector) phone.get("objects")).elementAt(0);
		final int x = star.x;
		// The first object starts at x 240 or beyond, off the right of the 240 px wide screen, and
		// must then move left by more than 20 px.
		assertTrue(x >= 240);
		Phone.await("stars scroll in", () -> star.x < x - 20);
		// Setting itemSpawnCount to 301 ends the bonus level, and its tally with no stars still
		// leads on to level 6.
		phone.set("itemSpawnCount", 301);
		phone.awaitState(Phone.TALLY);
		phone.endTally();
		assertEquals(6, phone.i("level"));
		phone.awaitState(Phone.GAME);
	}

	@Test
	public void gameOverReplaysTheLevelOrReturnsToTheMenu() throws Exception {
		phone.newGame();
		// 40 stars pass level 1 for 400 points; 3 stars then fail level 2, whose pass needs 50,
		// and end the run.
		phone.endLevelWith(40);
		phone.awaitState(Phone.GAME);
		phone.endLevelWith(3);
		phone.awaitState(Phone.GAME_OVER);
		// The run's total is 400 + 30 and, being above the stored best, is saved as the new high
		// score.
		assertEquals(400 + 30, phone.i("totalScore"));
		assertEquals(430, ((Integer) phone.call("loadHighScore")).intValue());
		// Left soft on the game over screen replays level 2.
		phone.press(Phone.LEFT_SOFT);
		phone.awaitState(Phone.GAME);
		assertEquals(2, phone.i("level"));
		// With the replay lost on 0 stars, right soft returns to the menu, which resets to level 1
		// with target 40; the stored best is not lowered.
		phone.timeUp();
		phone.endTally();
		phone.awaitState(Phone.GAME_OVER);
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitState(Phone.MENU);
		assertEquals(1, phone.i("level"));
		assertEquals(40, phone.i("targetScore"));
		assertEquals(430, ((Integer) phone.call("loadHighScore")).intValue());
	}

	@Test
	public void highScoreShowsTheStoredBest() throws Exception {
		phone.newGame();
		phone.endLevelWith(5);
		phone.awaitState(Phone.GAME_OVER);
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitState(Phone.MENU);
		// totalScore is cleared, so the high score screen can only show 50 by reading it back from
		// the store.
		phone.set("totalScore", 0);
		phone.choose(2);
		phone.awaitState(Phone.HIGH_SCORE);
		Phone.await("the stored best is read", () -> phone.i("totalScore") == 50);
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitState(Phone.MENU);
	}

	@Test
	public void continueReloadsAGameLeftByThePauseMenuOrShowsTheEmptyBox() throws Exception {
		// This run ends with no save, so Continue (entry 1) shows the empty save box, which goes
		// back to the menu by itself after more than 700 ms.
		phone.newGame();
		phone.timeUp();
		phone.endTally();
		phone.awaitState(Phone.GAME_OVER);
		phone.press(Phone.RIGHT_SOFT);
		phone.awaitState(Phone.MENU);
		phone.choose(1);
		phone.awaitState(Phone.EMPTY_SAVE);
		final long shown = System.currentTimeMillis();
		phone.awaitState(Phone.MENU);
		assertTrue(System.currentTimeMillis() - shown > 700);

		// A new game left through the pause menu's exit and its confirm screen can be reloaded
		// with Continue.
		phone.choose(0);
		phone.awaitState(Phone.GAME);
		phone.set("timeLeft", 300);
		phone.press(Phone.LEFT_SOFT);
		phone.awaitState(Phone.PAUSE_MENU);
		phone.choose(3);
		phone.awaitState(Phone.EXIT_CONFIRM);
		phone.press(Phone.LEFT_SOFT);
		phone.awaitState(Phone.MENU);
		Phone.await("the menu has slid in", () -> ((int[]) phone.get("menuY"))[0] >= 68);
		phone.choose(1);
		phone.awaitState(Phone.LOAD);
		phone.awaitState(Phone.GAME);
		// The loaded game restarts the level with a full timer, not the 300 set before leaving.
		assertTrue(phone.i("timeLeft") > 590);
	}

	@Test
	public void helpShowsWrappedLinesAndScrollsWithinBounds() throws Exception {
		phone.toMenu();
		phone.choose(3);
		phone.awaitState(Phone.HELP);
		final Vector lines = (Vector) phone.get("helpLines");
		// The help text wraps into more than eight lines, and lineCount matches that list once it
		// has been painted.
		assertTrue(lines.size() > 8);
		Phone.await("the help is painted", () -> phone.i("lineCount") == lines.size());
		// Pressing down once per line overshoots, so the offset stops at 5 - lines; with 12 lines
		// that is -7, and one up press gives -6.
		for (int i = 0; i < lines.size(); i++) {
			phone.press(Phone.DOWN);
		}
		assertEquals(5 - lines.size(), phone.i("scrollOffset"));
		phone.press(Phone.UP);
		assertEquals(6 - lines.size(), phone.i("scrollOffset"));
		// Up presses past the top stop at offset 0, and right soft leaves help at once.
		for (int i = 0; i < lines.size(); i++) {
			phone.press(Phone.UP);
		}
		assertEquals(0, phone.i("scrollOffset"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.MENU, phone.state());
	}

	@Test
	public void aboutShowsItsLinesAndReturns() throws Exception {
		phone.toMenu();
		phone.choose(4);
		phone.awaitState(Phone.ABOUT);
		assertEquals(5, ((Vector) phone.get("aboutLines")).size());
		assertEquals("01000000000", ((Vector) phone.get("aboutLines")).elementAt(2));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.MENU, phone.state());
	}

	@Test
	public void musicSettingsTurnSoundOffAndOn() throws Exception {
		phone.toMenu();
		phone.choose(6);
		phone.awaitState(Phone.SETTINGS);
		// Right turns the static sound flag off and left turns it back on; left soft returns to
		// the menu, where the music follows the flag.
		phone.press(Phone.RIGHT);
		assertFalse(StarGameCanvas.soundEnabled);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(Phone.MENU, phone.state());
		assertFalse(musicPlays());

		phone.choose(6);
		phone.awaitState(Phone.SETTINGS);
		phone.press(Phone.LEFT);
		assertTrue(StarGameCanvas.soundEnabled);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(Phone.MENU, phone.state());
		assertTrue(musicPlays());
	}

	@Test
	public void moreGamesEndsTheMidlet() throws Exception {
		phone.toMenu();
		// Entry 5 ends the MIDlet, which clears Main.instance.
		phone.choose(5);
		Phone.await("the MIDlet ends", () -> Main.instance == null);
	}

	@Test
	public void exitShowsItsPicturesThenEndsOrReturns() throws Exception {
		phone.toMenu();
		// Entry 7 opens the exit screen with its picture; right soft cancels back to the menu and
		// left soft goes on to the last picture.
		phone.choose(7);
		phone.awaitState(Phone.EXIT);
		assertNotNull(phone.get("exitImage"));
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.MENU, phone.state());
		phone.choose(7);
		phone.awaitState(Phone.EXIT);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(Phone.LAST_IMAGE, phone.state());
		assertNotNull(phone.get("lastImage"));
		// keyPressed is used instead of press, because this key ends the MIDlet and the wait is
		// for that, not for the key to be taken.
		phone.canvas.keyPressed(Phone.RIGHT_SOFT);
		Phone.await("the MIDlet ends", () -> Main.instance == null);
	}

	@Test
	public void pauseMenuResumesOpensSettingsAndHelpAndLeavesThroughTheConfirmScreen() throws Exception {
		phone.newGame();
		// Passing level 1 first leaves the run on level 2 with 400 points before the pause menu is
		// opened.
		phone.endLevelWith(40);
		phone.awaitState(Phone.GAME);
		phone.press(Phone.LEFT_SOFT);
		phone.awaitState(Phone.PAUSE_MENU);
		// Entry 0 resumes, 1 opens settings, 2 help and 3 the exit confirm; leaving settings, help
		// or the confirm with its back key returns to the pause menu, not the main menu.
		phone.choose(0);
		phone.awaitState(Phone.GAME);
		phone.press(Phone.LEFT_SOFT);
		phone.awaitState(Phone.PAUSE_MENU);
		phone.choose(1);
		phone.awaitState(Phone.SETTINGS);
		phone.press(Phone.LEFT_SOFT);
		assertEquals(Phone.PAUSE_MENU, phone.state());
		phone.choose(2);
		phone.awaitState(Phone.HELP);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.PAUSE_MENU, phone.state());
		phone.choose(3);
		phone.awaitState(Phone.EXIT_CONFIRM);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(Phone.PAUSE_MENU, phone.state());
		phone.choose(3);
		phone.awaitState(Phone.EXIT_CONFIRM);
		// Left soft on the confirm leaves to the main menu, and the hero sprite is still set
		// there.
		phone.press(Phone.LEFT_SOFT);
		phone.awaitState(Phone.MENU);
		assertNotNull(phone.get("heroSprite"));
		// The left run's level 1 does not count in the next run's total.
		phone.choose(0);
		phone.awaitState(Phone.GAME);
		phone.endLevelWith(3);
		phone.awaitState(Phone.GAME_OVER);
		// 30 is just the 3 stars of the new run; the 400 from the left run is not added.
		assertEquals(30, phone.i("totalScore"));
	}

	@Test
	public void interruptionStopsMusicAndStarResumes() throws Exception {
		phone.newGame();
		// hideNotify, as on an interruption, pauses the game and stops the music; showNotify alone
		// does not resume it, and the star key does.
		phone.canvas.hideNotify();
		assertEquals(Phone.PAUSED, phone.state());
		assertFalse(musicPlays());
		phone.canvas.showNotify();
		phone.press(Phone.STAR);
		assertEquals(Phone.GAME, phone.state());
		assertTrue(musicPlays());
	}
}
