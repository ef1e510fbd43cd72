import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: opcje, difficulty normalna/wysoka and the sound on/off. */
public class OptionsTest extends GameTestBase {

	@Test
	public void difficultyAndSound() throws Exception {
		toTitle();
		menu.mainMenu.selected = 3;
		key(-5);
		assertEquals("trudność", ((MenuItem) menu.current.items.elementAt(0)).label);
		assertEquals(0, GameCanvas.difficulty);
		key(-5); // wysoka again, for the level below
		assertEquals(1, GameCanvas.difficulty); // wysoka
		key(-5);
		assertEquals(0, GameCanvas.difficulty);
		key(-5); // wysoka again, for the level below

		key(-2); // dźwięk
		key(-5);
		assertFalse(main.music.enabled);
		assertNull(get(main.music, "currentPlayer"));
		key('5');
		assertTrue(main.music.enabled);
		assertNotNull(get(main.music, "currentPlayer"));
		assertEquals(0, getInt(main.music, "currentIndex"));
		key(-7);
		assertSame(menu.mainMenu, menu.current);

		playAs(0); // on wysoka the flies move more and the net glides longer
		assertEquals(12 + 4, Ball.rangeX);
		assertEquals(7 + 4, Ball.rangeY);
		assertEquals(46 - 4, Ball.chance);
		assertEquals(64, ((GameState) get(game, "player")).friction);
	}
}
