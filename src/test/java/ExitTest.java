/*
 * Drives the exit question twice. First it backs out with the second item. Then it confirms the
 * question from a paused level two, waits for the MIDlet to quit and reads the save record back
 * field by field. Last, it resets the same statics and calls the private loadGame by reflection to
 * check that each saved value returns. The reads follow the order in which the record's fields are
 * stored, so they must keep that order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 9: wyjście, tak / nie; tak saves sound, difficulty and the paused game in "wlatcymochsave", and the next start restores them. */
public class ExitTest extends GameTestBase {

	@Test
	public void quitSavesAndLoadRestores() throws Exception {
		toTitle();
		// Row 6 is the last main-menu row, the one fire opens as the exit question.
		menu.mainMenu.selected = 6;
		key(-5);
		assertEquals("tak", ((MenuItem) menu.current.items.elementAt(0)).label);
		key(-2);
		key(-5); // nie
		assertSame(menu.mainMenu, menu.current);

		playAs(1);
		advanceTo(2);
		key(-7); // paused
		GameCanvas.difficulty = 1;
		main.music.enabled = false;
		int timeLeft = GameCanvas.timeLeft;
		int score = getInt(game, "totalScore");
		menu.mainMenu.selected = 6;
		key(-5);
		key(-1);
		// press sends the key without waiting for a callSerially round trip; the waitFor below is
		// what waits for the quit.
		press(-5); // tak
		waitFor("the MIDlet to quit", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != main);
		assertEquals(null, get(game, "gameThread"));

		RecordStore store = RecordStore.openRecordStore("wlatcymochsave", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		assertFalse(in.readBoolean()); // sound
		assertEquals(10, in.readInt());
		assertTrue(in.readBoolean()); // a paused game
		assertEquals(1, in.readInt()); // wysoka

		GameCanvas.difficulty = 0;
		main.music.enabled = true;
		GameCanvas.gameActive = false;
		GameCanvas.phase = 0;
		set(GameCanvas.class, "level", 0);
		GameCanvas.timeLeft = 0;
		set(game, "totalScore", 0);
		// loadGame is private, so it is looked up and made accessible before it is invoked on the
		// running canvas.
		Method load = GameCanvas.class.getDeclaredMethod("loadGame");
		load.setAccessible(true);
		load.invoke(game);
		assertFalse(main.music.enabled);
		assertEquals(1, GameCanvas.difficulty);
		assertTrue(GameCanvas.gameActive); // kontynuacja is offered
		assertEquals(2, GameCanvas.phase);
		assertEquals(2, getInt(GameCanvas.class, "level"));
		assertEquals(timeLeft, GameCanvas.timeLeft);
		assertEquals(score, getInt(game, "totalScore"));
	}
}
