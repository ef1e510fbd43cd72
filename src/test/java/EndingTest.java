import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: after level 21 the ending shows the character's closing text; fire goes to the high-score entry. */
public class EndingTest extends GameTestBase {

	@Test
	public void lastLevelLeadsToTheEndingAndTheHighScores() throws Exception {
		playAs(1);
		synchronized (game) { // the results of level 21
			set(GameCanvas.class, "level", 20);
			set(game, "perfect", true);
			set(game, "bonusPhase", true);
			set(game, "totalScore", 300);
			GameCanvas.timeLeft = 0;
			game.nextTime = 0;
			GameCanvas.phase = 3;
		}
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
