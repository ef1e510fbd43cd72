/*
 * Opens the credits and help items and checks that each wraps to more than eight lines and scrolls
 * on its own. It then tests the line bounds from wrapText and the BitmapFont's character map and
 * aligned drawing. Each line bound packs the start in the high 16 bits and the end in the low 16.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 7: autorzy and pomoc, wrapped to the screen and scrolling by themselves; the font they are written in. */
public class TextScreensTest extends GameTestBase {

	/**
	 * Sums each char's width plus one pixel of spacing; index 254 is the space, which uses
	 * spaceWidth instead of a glyph.
	 */
	static int width(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			int glyph = GameCanvas.font.charIndex(text.charAt(i));
			width += (glyph == 254 ? GameCanvas.font.spaceWidth : GameCanvas.font.glyphWidths[glyph]) + 1;
		}
		return width;
	}

	@Test
	public void creditsAndHelpScrollByThemselves() throws Exception {
		toTitle();
		menu.mainMenu.selected = 1;
		key(-5); // nowa gra, then back before picking
		key(-7);
		for (int item = 4; item <= 5; item++) {
			menu.mainMenu.selected = item;
			key(-5);
			assertTrue(menu.current != menu.mainMenu);
			assertTrue(GameCanvas.lineCount > 8);
			waitFor("the text to scroll", () -> GameCanvas.lineIndex >= 2);
			key(-7);
			assertSame(menu.mainMenu, menu.current);
		}
	}

	@Test
	public void wrapTextBreaksAtCaretsAndSpaces() throws Exception {
		toTitle();
		int[] bounds = (int[]) get(game, "lineBounds");
		String text = "ab^" + "aaa bbb ccc ddd eee fff ggg hhh iii jjj";
		game.wrapText(text, 60, 8);
		assertTrue(GameCanvas.lineCount > 2);
		// 0 << 16 | 2 is start 0 and end 2, so the caret ends the first line.
		assertEquals(0 << 16 | 2, bounds[0]); // "ab", cut at the caret
		for (int line = 1; line < GameCanvas.lineCount; line++) {
			String part = text.substring(bounds[line] >> 16, bounds[line] & 0xffff);
			assertTrue(part, width(part) < 60);
			assertTrue(part, !part.startsWith(" ") && !part.endsWith(" "));
			// Every line but the last ends just before a space, so no word is split.
			if (line < GameCanvas.lineCount - 1) { // whole words only
				assertEquals(' ', text.charAt(bounds[line] & 0xffff));
			}
		}
		assertEquals(text.length(), bounds[GameCanvas.lineCount - 1] & 0xffff);
		assertEquals(0, GameCanvas.lineIndex);
	}

	@Test
	public void fontMapsCharactersAndCentresText() throws Exception {
		toTitle();
		BitmapFont font = GameCanvas.font;
		assertEquals(font.charIndex('a'), font.charIndex('A'));
		assertEquals(25, font.charIndex('Z'));
		assertEquals(26, font.charIndex('0'));
		assertEquals(35, font.charIndex('9'));
		assertEquals(36, font.charIndex(','));
		assertEquals(font.charIndex('('), font.charIndex('<'));
		// Polish letters follow the glyphs from the comma at 36 on; ą sits 13 places past it.
		assertEquals(36 + 13, font.charIndex('ą'));
		// ź is the last of the 58 glyphs, index 57.
		assertEquals(57, font.charIndex('ź'));
		assertEquals(254, font.charIndex(' '));
		assertEquals(58, font.glyphWidths.length);
		assertEquals(12, font.glyphHeight);

		Graphics g = Image.createImage(176, 20).getGraphics();
		String text = "wyjście";
		int end = font.drawString(g, text, 0, 88, 0, Graphics.TOP | Graphics.HCENTER, false);
		// HCENTER starts drawing at 88 minus half the width, and drawString returns the x after
		// the last glyph, so the result is 88 - w / 2 + w.
		assertEquals(88 - width(text) / 2 + width(text), end);
		assertEquals(10 + width(text), font.drawString(g, text, 0, 10, 0, Graphics.TOP | Graphics.LEFT, false));
		assertEquals(166 - width(text), font.drawString(g, text, 0, 166, 0, Graphics.TOP | Graphics.RIGHT, false));
	}
}
