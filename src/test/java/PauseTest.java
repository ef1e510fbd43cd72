/*
 * Pauses a level two ways, with the right soft key and by showing another screen. Each time it
 * checks that the clock is frozen while the menu offers to continue, and that the clock runs again
 * after resuming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 8: the right soft key or the phone hiding the game opens the menu with kontynuacja, which resumes the level. */
public class PauseTest extends GameTestBase {

	static void pausedAndResumed(int level, int timeLeft) throws Exception {
		assertEquals(3, screen());
		assertTrue(GameCanvas.gameActive);
		assertEquals(0, menu.mainMenu.selected); // kontynuacja
		// The sleep shows that timeLeft does not move while paused; after resuming it may drift by
		// up to a second.
		Thread.sleep(300);
		assertEquals(timeLeft, GameCanvas.timeLeft);
		key(-7);
		assertEquals(4, screen());
		assertEquals(2, GameCanvas.phase);
		assertEquals(level, getInt(GameCanvas.class, "level"));
		assertFalse(GameCanvas.gameActive);
		Thread.sleep(300);
		assertEquals(timeLeft, GameCanvas.timeLeft, 1000);
	}

	@Test
	public void softKeyAndHidingPauseTheLevel() throws Exception {
		playAs(3);
		advanceTo(4);
		key(-7);
		pausedAndResumed(4, GameCanvas.timeLeft);

		Display.getDisplay(main).setCurrent(new Form("call"));
		waitFor("the game hidden", () -> screen() == 3);
		// Hiding the canvas ends its thread, and the thread must be running again before the level
		// resumes.
		assertNull(get(game, "gameThread"));
		int timeLeft = GameCanvas.timeLeft;
		Display.getDisplay(main).setCurrent(game);
		waitFor("the game thread", () -> get(game, "gameThread") != null);
		pausedAndResumed(4, timeLeft);
	}
}
