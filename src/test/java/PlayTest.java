/*
 * Exercises a level in play: catches and their bonus, a schoolmate hit and a clock pickup that
 * change endTime, the net's acceleration and glide, scrolling at the scene's edges, and the
 * blinking time icon. Each test starts from whatever state the previous one left. The @Before step
 * therefore restarts play only when the screen is not a level in phase 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Job 3: the net, the edge scrolling, catching flies, hitting schoolmates, the clock and the HUD. */
public class PlayTest extends GameTestBase {

	@Before
	public void inPlay() throws Exception {
		if (screen() != 4 || GameCanvas.phase != 2) {
			playAs(1);
		}
	}

	static GameState net() throws Exception {
		return (GameState) get(game, "player");
	}

	@Test
	public void catchingAFlyCountsItAndQuickCatchesAddBonus() throws Exception {
		int flyCount = getInt(game, "flyCount");
		swingAt(flies()[0]);
		assertTrue(flies()[0].grounded);
		waitFor("the catch", () -> getInt(game, "caughtCount") == 1);
		assertEquals(0, getInt(game, "bonusCount"));
		// The second catch comes soon enough after the first to count as quick, which raises
		// bonusCount to 1.
		swingAt(flies()[1]); // within three seconds of the first
		waitFor("the second catch", () -> getInt(game, "caughtCount") == 2);
		assertEquals(1, getInt(game, "bonusCount"));
		assertEquals(flyCount, getInt(game, "flyCount"));
		boolean risen = false;
		for (Ball ball : (Ball[]) get(game, "popups")) {
			risen |= ball.alive && (ball.stage == 10 || ball.stage >= 1000);
		}
		assertTrue("a badge or a bubble rises", risen);
	}

	@Test
	public void schoolmateCostsTenSecondsAndClockGivesTwenty() throws Exception {
		advanceTo(6); // level 7: two schoolmates and an extra
		int flyCount = getInt(game, "flyCount");
		Ball[] flies = flies();
		Ball mate = null;
		Ball clock = null;
		for (int i = flyCount; i < flyCount + getInt(game, "catchCount"); i++) {
			if (flies[i].stage < 4) {
				mate = flies[i];
			} else if (flies[i].stage >= 8) {
				clock = flies[i];
			}
		}
		long before = (Long) get(game, "endTime");
		swingAt(mate);
		// Hitting a schoolmate moves endTime 10000 ms earlier and does not count as a catch.
		assertEquals(before - 10000, (long) (Long) get(game, "endTime"));
		assertEquals(0, getInt(game, "caughtCount"));

		synchronized (game) {
			clock.alive = true;
			clock.timer = GameCanvas.timeLeft - 100000;
		}
		swingAt(clock);
		// After the clock, endTime is 10000 ms past where it began: minus 10000 for the
		// schoolmate, plus 20000 for the clock.
		assertEquals(before + 10000, (long) (Long) get(game, "endTime"));
		final Ball caught = clock;
		waitFor("the clock to hide again", () -> !caught.alive);
	}

	@Test
	public void netSpeedsUpToItsLimitAndGlidesToAStop() throws Exception {
		GameState net = net();
		synchronized (game) {
			// Positions carry 8 fraction bits, so 88 << 8 is pixel 88.
			net.x = 88 << 8;
			net.y = 100 << 8;
		}
		game.keyPressed('6');
		// 2304 is 9 << 8; the net reaches that speed and then holds it while the key stays down.
		waitFor("full speed", () -> net().dx == 2304);
		Thread.sleep(200);
		assertEquals(2304, net.dx);
		game.keyReleased('6');
		waitFor("slowing down", () -> net().dx < 2304);
		waitFor("a stop", () -> net().dx == 0);
		int stopped = net.x;
		Thread.sleep(200);
		assertEquals(stopped, net.x);

		game.keyPressed('1'); // up and left together
		waitFor("moving up-left", () -> net().dx < 0 && net().dy < 0);
		game.keyReleased('1');
		game.keyPressed(-1);
		// Holding up stops the net at y 11, the same margin the edge test finds at x 11.
		waitFor("the top edge", () -> net().y == 11 << 8);
		game.keyReleased(-1);
	}

	@Test
	public void sceneScrollsAtTheEdgesWithinItsBounds() throws Exception {
		GameState net = net();
		game.keyPressed(-4);
		// Holding right scrolls until scrollX reaches worldWidth minus screenWidth, and the net
		// then rests 11 pixels from the screen's right edge.
		waitFor("the right end of the scene", () -> getInt(game, "scrollX") == GameCanvas.worldWidth - GameCanvas.screenWidth);
		assertEquals(GameCanvas.screenWidth - 11, net.x >> 8);
		Thread.sleep(200);
		assertEquals(GameCanvas.worldWidth - GameCanvas.screenWidth, getInt(game, "scrollX"));
		game.keyReleased(-4);
		game.keyPressed(-3); // turning back at the edge stops at once
		// Turning back at the edge drops dx to zero or below at once, with no glide.
		assertTrue(net.dx <= 0);
		waitFor("the left end of the scene", () -> getInt(game, "scrollX") == 0);
		assertEquals(11, net.x >> 8);
		game.keyReleased(-3);
	}

	@Test
	public void hudTimeIconBlinksInTheLastTwentySeconds() throws Exception {
		assertEquals(0, getInt(game, "toggle"));
		set(game, "endTime", System.currentTimeMillis() + 19000);
		waitFor("the time icon to blink", () -> getInt(game, "toggle") == 1);
		waitFor("the time icon to blink back", () -> getInt(game, "toggle") == 0);
		assertNotEquals(0, GameCanvas.timeLeft);
	}
}
