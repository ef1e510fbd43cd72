/*
 * Checks the start of a fresh MIDlet. The splash gives way to the title on a key, with track 0
 * playing and the seven main-menu labels shown. While no game is paused, up and down wrap past the
 * first row, and the right soft key selects. A second test loads an alternate glyph set and checks
 * where capitals, digits and lower case map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Job 1: splash, title screen with the main menu and the title music; up/down and selection. */
public class StartTest extends GameTestBase {

	@Test
	public void splashGivesWayToTitleMenuWithMusic() throws Exception {
		waitFor("the splash", () -> screen() == 1 && get(game, "messageImage") != null);
		key('0');
		assertEquals(3, screen());
		assertNotNull(get(game, "messageImage"));
		assertEquals(0, getInt(main.music, "currentIndex"));
		assertNotNull(get(main.music, "currentPlayer"));

		assertSame(menu.mainMenu, menu.current);
		String[] labels = {"kontynuacja", "nowa gra", "wyniki", "opcje", "autorzy", "pomoc", "wyjście"};
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], ((MenuItem) menu.mainMenu.items.elementAt(i)).label);
		}
		// with no paused game, kontynuacja is skipped both ways
		assertEquals(1, menu.mainMenu.selected);
		key(-1);
		assertEquals(6, menu.mainMenu.selected);
		key(-2);
		assertEquals(1, menu.mainMenu.selected);
		// Key '8' moves down one row, like the down key.
		key('8');
		assertEquals(2, menu.mainMenu.selected);

		key(-7); // the right soft key selects: wyniki
		assertSame(menu.scoreMenu, menu.current);
	}

	@Test
	public void alternateGlyphSetWhenAsked() throws Exception {
		waitFor("the font", () -> GameCanvas.font.glyphWidths != null);
		BitmapFont alternate = new BitmapFont();
		alternate.glyphWidths = GameCanvas.font.glyphWidths;
		// With the last argument true, capitals start at 26, digits at 52, and lower-case 'a' maps
		// to 0.
		alternate.load("f1", 1, 3, true);
		assertEquals(26, alternate.charIndex('A'));
		assertEquals(52, alternate.charIndex('0'));
		assertEquals(0, alternate.charIndex('a'));
	}
}
