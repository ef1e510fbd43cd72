/*
 * Forces a game over with a score of 7, then types a name by multi-tap on the digit keys. It
 * checks how the cursor moves, both on its own and with the side keys. After confirming, it reads
 * the saved table back from the record store. A second test calls insertScore directly, and the
 * reload at its end puts the in-memory table back to the stored one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Job 5: name entry by multi-tap, the table kept in "wlatcymochscore", wyniki and its scrolling. */
public class HighScoreTest extends GameTestBase {

	static String name() {
		return menu.nameBuffer.toString();
	}

	@Test
	public void nameEntrySavesTheTable() throws Exception {
		playAs(1);
		// Setting these under the game's lock keeps the game thread from seeing a half-set result;
		// with no lives left and the bonus already counted, the next fire ends the game.
		synchronized (game) { // the results of the last life
			set(game, "lives", 0);
			set(game, "totalScore", 7);
			set(game, "caughtCount", 0);
			set(game, "bonusPhase", true);
			GameCanvas.timeLeft = 0;
			game.nextTime = 0;
			GameCanvas.phase = 3;
		}
		key(-5);
		assertSame(menu.scoreMenu, menu.current);
		// The stored table already holds 10, 9, 8 and 7, and an equal score goes below the
		// existing 7.
		assertEquals(4, menu.selectedRow); // below the 7 already there
		assertEquals("AAA", name());

		key('2');
		key('2');
		assertEquals("BAA", name());
		key('2');
		// The first press on key 2 gives A and each further press the next letter, so the fourth
		// wraps from C back to A.
		key('2'); // past C back to A
		assertEquals("AAA", name());
		key('7');
		key('7');
		key('7');
		assertEquals("RAA", name());
		key(-4);
		key('9');
		assertEquals(1, menu.cursor);
		assertEquals("RWA", name());
		// With no key pressed, the cursor steps on after a pause, so the next 9 starts a fresh
		// letter at position 2.
		waitFor("the cursor to move on by itself", () -> menu.cursor == 2);
		key('9'); // a new letter, not the next one on the key
		assertEquals("RWW", name());
		key(-4);
		assertEquals(2, menu.cursor);
		key(-3);
		key(-3);
		key(-3);
		assertEquals(0, menu.cursor);

		key(-5);
		assertEquals(-1, menu.selectedRow);
		assertSame(menu.scoreMenu, menu.current); // the table
		RecordStore store = RecordStore.openRecordStore("wlatcymochscore", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		int[] scores = new int[10];
		String[] names = new String[10];
		for (int row = 0; row < 10; row++) {
			// Each row is three chars, the score and one more int that is skipped here; the reads
			// must match that layout.
			names[row] = "" + in.readChar() + in.readChar() + in.readChar();
			scores[row] = in.readInt();
			in.readInt();
		}
		assertArrayEquals(new int[] {10, 9, 8, 7, 7, 6, 5, 4, 3, 2}, scores);
		assertEquals("RWW", names[4]);
		assertEquals("ABC", names[5]);

		for (int i = 0; i < 7; i++) {
			key(-2);
		}
		// Seven steps down leave the view scrolled by 5 rows, and seven presses of '2' bring it
		// back to 0.
		assertEquals(5, getInt(menu, "scrollOffset"));
		for (int i = 0; i < 7; i++) {
			key('2');
		}
		assertEquals(0, getInt(menu, "scrollOffset"));
		key(-7);
		assertSame(menu.mainMenu, menu.current);
		assertEquals(1, menu.mainMenu.selected);
	}

	@Test
	public void insertScoreKeepsTheTableOrdered() throws Exception {
		toTitle();
		int[] before = menu.scores[0].clone();
		// A score equal to the tenth is not inserted, so insertScore returns -1 and leaves the
		// table unchanged.
		assertEquals(-1, menu.insertScore(0, before[9], 0)); // not above the tenth
		assertArrayEquals(before, menu.scores[0]);
		assertEquals(0, menu.insertScore(0, before[0] + 1, 0));
		assertEquals(before[0] + 1, menu.scores[0][0]);
		for (int row = 1; row < 10; row++) {
			assertEquals(before[row - 1], menu.scores[0][row]);
		}
		// A score just above the tenth lands at index 9 and pushes out only the old last row.
		assertEquals(9, menu.insertScore(0, menu.scores[0][9] + 1, 0)); // only the last one goes
		java.lang.reflect.Method load = MenuScreen.class.getDeclaredMethod("loadScores");
		load.setAccessible(true);
		load.invoke(menu); // the table as it was
	}
}
