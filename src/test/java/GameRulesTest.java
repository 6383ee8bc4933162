/*
 * Checks the rules the game's jobs rest on: text wrapping, random ranges, sprite overlap, how key
 * codes fold into actions, the pass threshold and when a run's total is stored. The rule starts a
 * phone for every test. The key, level and score checks go through its reflection helpers, while
 * the others call the classes directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Rule;
import org.junit.Test;

/** The rules the jobs rest on, on a started phone. */
public class GameRulesTest {

	@Rule
	public final Phone phone = new Phone();

	@Test
	public void wrapTextBreaksAfterBreakCharactersAtNewlinesAndWithinTheWidth() throws Exception {
		final Font font = Font.getDefaultFont();
		// At a width that fits "aaaa,bb", lines break after each comma and keep it: aaaa, then
		// bbbb, then cccc.
		assertEquals("[aaaa,, bbbb,, cccc]", MusicPlayer.wrapText("aaaa,bbbb,cccc", font, font.stringWidth("aaaa,bb"), ",").toString());
		// Each newline breaks the line, so an empty line stands between two newlines in a row.
		assertEquals("[ab, cd, , e]", MusicPlayer.wrapText("ab\ncd\n\ne", font, 200, ",").toString());
		// A rest with fewer characters than the line before it, but wider, is wrapped too.
		assertEquals("[iiiiiiiiii, WW, WW, W]", MusicPlayer.wrapText("iiiiiiiiiiWWWWW", font, font.stringWidth("iiiiiiiiii"), "").toString());
		// With no break characters a line breaks where the width runs out; every line must fit,
		// and joining them must give back the whole text.
		final Vector lines = MusicPlayer.wrapText("abcdefghijklmnopqrstuvwxyz", font, font.stringWidth("abcdefg"), "");
		final StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			assertTrue(font.stringWidth((String) lines.elementAt(i)) <= font.stringWidth("abcdefg"));
			joined.append(lines.elementAt(i));
		}
		assertTrue(lines.size() > 3);
		assertEquals("abcdefghijklmnopqrstuvwxyz", joined.toString());
	}

	@Test
	public void randomBetweenGivesEveryValueFromMinToMaxInEitherOrder() {
		// seen is indexed by value, so slots 0 to 2 stay unused; both bounds must turn up with
		// either argument order, and equal bounds give that value.
		final boolean[] seen = new boolean[6];
		for (int i = 0; i < 500; i++) {
			final int up = RandomUtil.randomBetween(3, 5);
			final int down = RandomUtil.randomBetween(5, 3);
			assertTrue(up >= 3 && up <= 5 && down >= 3 && down <= 5);
			seen[up] = true;
			seen[down] = true;
		}
		assertTrue(seen[3] && seen[4] && seen[5]);
		assertEquals(4, RandomUtil.randomBetween(4, 4));
	}

	@Test
	public void spritesCollideOnlyWhenTheyOverlapByAPixel() {
		// Both are 10 by 10 with a at the origin, so b at x 10 or y 10 only touches a's edge; at
		// (9, 9) they share one pixel and collide either way round.
		final Character a = new Character(null, 10, 10);
		final Character b = new Character(null, 10, 10);
		b.setPosition(10, 0);
		assertFalse(a.collidesWith(b));
		b.setPosition(0, 10);
		assertFalse(b.collidesWith(a));
		b.setPosition(9, 9);
		assertTrue(a.collidesWith(b));
		assertTrue(b.collidesWith(a));
	}

	@Test
	public void keyPressedFoldsDeviceCodesAndDropsKeysWhileLoading() throws Exception {
		// Keys pressed while loading are dropped. After hideNotify, each folded action stays in
		// pendingAction to be read.
		phone.awaitState(Phone.LOADING);
		phone.canvas.keyPressed(53);
		assertEquals(0, phone.i("pendingAction"));
		phone.awaitState(Phone.SPLASH);
		phone.canvas.hideNotify();
		// Each pair is a device code and the action it folds to: digits 2, 8, 4, 6 and 5 (50, 56,
		// 52, 54, 53) map like up, down, left, right and fire. Codes 20 to 22 and their negatives
		// map to actions 5 to 7, and codes such as 1, 42 and 51 pass unchanged.
		final int[][] folds = { { 1, 1 }, { 50, 1 }, { -1, 1 }, { 56, 2 }, { -2, 2 }, { 52, 3 }, { -3, 3 }, { 54, 4 },
				{ -4, 4 }, { 53, 5 }, { -5, 5 }, { 20, 5 }, { -20, 5 }, { -6, 6 }, { 21, 6 }, { -21, 6 }, { -7, 7 },
				{ 22, 7 }, { -22, 7 }, { 42, 42 }, { 51, 51 } };
		for (int i = 0; i < folds.length; i++) {
			phone.canvas.keyPressed(folds[i][0]);
			assertEquals("key " + folds[i][0], folds[i][1], phone.i("pendingAction"));
		}
	}

	@Test
	public void passNeedsTenTimesTheTargetWhichRisesByFiveFromLevelEleven() throws Exception {
		phone.newGame();
		// Passing needs ten times the target: level 1 passes with 40, and level 11 at target 50
		// passes with 50 to level 12 at target 55, where 54 stars fail.
		phone.endLevelWith(40);
		assertEquals(2, phone.i("level"));
		assertEquals(50, phone.i("targetScore"));
		phone.awaitState(Phone.GAME);
		phone.set("level", 11);
		phone.endLevelWith(50);
		assertEquals(12, phone.i("level"));
		assertEquals(55, phone.i("targetScore"));
		phone.awaitState(Phone.GAME);
		phone.endLevelWith(54);
		phone.awaitState(Phone.GAME_OVER);
		assertEquals(12, phone.i("level"));
	}

	@Test
	public void theRunsTotalIsStoredOnlyWhenItBeatsTheBest() throws Exception {
		phone.toMenu();
		assertEquals(0, ((Integer) phone.call("loadHighScore")).intValue());
		// Reading the empty store closes it again, so it can be deleted.
		RecordStore.deleteRecordStore("score");
		// Each row sums to one run's total: 50 is stored over the empty best, 40 is not, 70 is,
		// and a second 70 does not beat it; saveScore empties the list each time.
		final int[][] runs = { { 20, 30 }, { 40 }, { 60, 10 }, { 70 } };
		final int[] best = { 50, 50, 70, 70 };
		for (int run = 0; run < runs.length; run++) {
			final Vector scores = new Vector();
			for (int i = 0; i < runs[run].length; i++) {
				scores.addElement(new Integer(runs[run][i]));
			}
			phone.set("recordedScores", scores);
			phone.call("saveScore");
			assertTrue(scores.isEmpty());
			assertEquals(best[run], ((Integer) phone.call("loadHighScore")).intValue());
		}
	}
}
