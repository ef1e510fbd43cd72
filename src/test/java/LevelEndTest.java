/*
 * Runs one game through three level endings in a row. First, catching the last fly pays the
 * remaining time out as bonus, and fire loads level index 1. Next, a time-out costs a life and
 * replays the same level. Last, a time-out on the final life reaches the results without a key,
 * then the score table with a row chosen for the name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: all caught, results with the time turned into bonus, the next level; time out, a life lost, the same level; game over. */
public class LevelEndTest extends GameTestBase {

	@Test
	public void levelEnds() throws Exception {
		playAs(1);
		set(game, "caughtCount", getInt(game, "flyCount") - 1);
		swingAt(flies()[0]); // the last fly
		waitFor("all caught", () -> getInt(game, "caughtCount") == getInt(game, "flyCount"));
		assertEquals(2, GameCanvas.phase); // "świetnie!"
		int timeLeft = GameCanvas.timeLeft;
		// Moving nextTime back by 3.1 seconds lets the wait after the last catch end at once.
		game.nextTime -= 3100;
		waitFor("the results", () -> GameCanvas.phase == 3);
		waitFor("the time turned into bonus", () -> GameCanvas.timeLeft == 0 && game.nextTime == 0);
		// One bonus point per whole 10000 ms left: with 47500 ms left, bonusCount is 4.
		assertEquals(timeLeft / 10000, getInt(game, "bonusCount"));
		key(-5);
		assertEquals(1, getInt(GameCanvas.class, "level"));
		assertEquals(1, GameCanvas.phase);
		// The catches before the last add flyCount - 1 points; the delta of 1 allows one point
		// either way.
		assertEquals(timeLeft / 10000 + getInt(game, "flyCount") - 1, getInt(game, "totalScore"), 1);
		skipCountdown();

		set(game, "endTime", System.currentTimeMillis()); // time out
		waitFor("czas upłynął", () -> GameCanvas.phase == 4);
		key(-5); // too early: fire waits three seconds
		assertEquals(4, GameCanvas.phase);
		game.nextTime -= 3100;
		key(-5);
		assertEquals(3, GameCanvas.phase);
		assertEquals(2, getInt(game, "lives"));
		waitFor("the results", () -> GameCanvas.timeLeft == 0 && game.nextTime == 0);
		key(-5);
		assertEquals(1, getInt(GameCanvas.class, "level"));
		assertEquals(1, GameCanvas.phase);
		skipCountdown();

		set(game, "lives", 1);
		set(game, "endTime", System.currentTimeMillis());
		waitFor("czas upłynął", () -> GameCanvas.phase == 4);
		waitFor("the results by themselves", () -> GameCanvas.phase == 3);
		assertEquals(0, getInt(game, "lives"));
		waitFor("the results", () -> GameCanvas.timeLeft == 0 && game.nextTime == 0);
		key(-5);
		assertEquals(3, screen());
		assertSame(menu.scoreMenu, menu.current);
		assertTrue(menu.selectedRow >= 0);
	}
}
