/*
 * Draws text from one strip image whose glyphs sit side by side, each glyphWidths[i] pixels wide
 * and as tall as the image. glyphWidths must be filled before load, which sizes the offset table
 * from it. drawString maps each character through charIndex, copies that glyph's region from the
 * strip, and moves a pen by the glyph width, or by spaceWidth when there is no glyph.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	private Image fontImage;
	private short[] glyphOffsets;
	byte[] glyphWidths;
	int glyphHeight;
	int spaceWidth;
	private int scale;
	private boolean useAlternateSet;

	public final void load(String name, int columns, int rows, boolean alternateSet) {
		useAlternateSet = alternateSet;
		scale = 1;
		spaceWidth = 3;
		fontImage = GameUtils.loadImage(null, name);
		glyphHeight = fontImage.getHeight() / scale;
		glyphOffsets = new short[glyphWidths.length];
		short offset = 0;
		// Running sum of widths gives each glyph's left edge in the strip: widths {3,5,4} give
		// offsets {0,3,8}.
		for (int i = 0; i < glyphWidths.length; i++) {
			glyphOffsets[i] = offset;
			offset = (short) (offset + glyphWidths[i]);
		}
	}

	public final int drawString(Graphics g, String text, int scale, int x, int y, int align, boolean bold) {
		if (text == null) {
			return x;
		}
		int textLen = text.length();
		int savedX = x;
		int advance = 1;
		// Bit 1 centres on x. For example, a measured width of 20 at x=50 starts drawing at 40.
		if ((align & 1) != 0) {
			int totalWidth = 0;
			for (int i = 0; i < textLen; i++) {
				int ci = charIndex(text.charAt(i));
				totalWidth += ci != 254 ? glyphWidths[ci] : spaceWidth;
				if (glyphHeight == 12) {
					totalWidth++;
				}
			}
			x = savedX - totalWidth / 2;
		} else if ((align & 8) != 0) {
			advance = -1;
		}
		if ((align & 2) != 0) {
			y -= glyphHeight / 2;
		}
		int offsetX = 0;
		int offsetY = 0;
		for (int i = 0; i < textLen; i++) {
			int ci;
			// In reverse mode x moves left before drawing, so each glyph's right edge lands on the
			// previous pen position.
			if ((ci = charIndex(text.charAt((advance == -1) ? (textLen - 1 - i) : i))) != 254) {
				if (advance == -1) {
					x -= glyphWidths[ci];
				}
				// Bold shifts each glyph by a random 0 or 1 pixel on both axes.
				if (bold) {
					offsetX = GameUtils.randomInRange(0, 1);
					offsetY = GameUtils.randomInRange(0, 1);
				}
				// Anchor 20 is TOP|LEFT.
				g.drawRegion(fontImage, glyphOffsets[ci], 0, glyphWidths[ci], glyphHeight, 0, x + offsetY, y + offsetX, 20);
				if (advance == 1) {
					x += glyphWidths[ci];
				}
			} else {
				x += (advance == 1) ? spaceWidth : -spaceWidth;
			}
			// Fonts 12 pixels tall get one pixel of spacing after every character, matching the
			// centring measurement.
			if (glyphHeight == 12) {
				x += (advance == 1) ? 1 : -1;
			}
		}
		return x;
	}

	// Maps a character to its glyph index; 254 means no glyph.
	final int charIndex(int ch) {
		// Lowercase gives 0-25. Uppercase gives 0-25, or 26-51 in the alternate set. Digits give
		// 26-35 or 52-61. Other characters take GameCanvas.glyphIndex plus 36, or plus 62. For
		// example, 'B' with the alternate set gives 27.
		if (ch >= 97 && ch < 123) {
			ch -= 97;
		} else if (ch >= 65 && ch < 91) {
			ch -= 65;
			if (useAlternateSet) {
				ch += 26;
			}
		} else if (ch >= 48 && ch <= 57) {
			ch -= 48;
			ch += 26;
			if (useAlternateSet) {
				ch += 26;
			}
		} else if ((ch = GameCanvas.glyphIndex(ch)) != 254) {
			ch += 36;
			if (useAlternateSet) {
				ch += 26;
			}
		}
		return ch;
	}
}
