import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: after level 21 the ending shows the character's closing text; fire goes to the high-score entry. */
public class EndingTest extends GameTestBase {

	@Test
	public void lastLevelLeadsToTheEndingAndTheHighScores() throws Exception {
		playAs(1);
		for (int level = 18; level <= 20; level++) { // the game's own loading of levels 19-21, from the results of the one before
			advanceTo(level);
		}
		set(game, "totalScore", 300);
		set(game, "caughtCount", getInt(game, "flyCount") - 1);
		swingAt(flies()[0]); // the last fly of level 21
		waitFor("all caught", () -> getInt(game, "caughtCount") == getInt(game, "flyCount"));
		game.nextTime -= 3100;
		waitFor("the results", () -> GameCanvas.phase == 3 && GameCanvas.timeLeft == 0 && game.nextTime == 0);
		key(-5);
		assertEquals(5, GameCanvas.phase);
		assertEquals(4, screen());
		assertEquals(21, getInt(GameCanvas.class, "level"));
		String closing = ((String[]) get(game, "intros"))[1];
		int[] bounds = (int[]) get(game, "lineBounds");
		assertEquals(closing.length(), bounds[GameCanvas.lineCount - 1] & 0xffff);
		key(-5); // too early
		assertEquals(5, GameCanvas.phase);
		game.nextTime -= 3100;
		key(-5);
		assertEquals(3, screen());
		assertSame(menu.scoreMenu, menu.current);
		assertEquals(0, menu.selectedRow);
		assertTrue(menu.scores[0][0] >= 300);
	}
}
