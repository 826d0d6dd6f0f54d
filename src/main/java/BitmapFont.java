/*
 * Renders byte-array text with glyphs cut from font images. loadFont parses a packed blob into a
 * character map and glyph records for one of six slots. charIndex finds glyphs, measureWidth and
 * wrapText size and break text, and drawText walks the bytes and passes each glyph to drawGlyph.
 * Font ids reach their slots through fontIndexMap and their images through fontImageMap, so each
 * slot is filled once by loadFont and then only read.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

///////////////////////////////
//  Bitmap font renderer     //
//////////////////////////////
public final class BitmapFont {
	public static final int fontImageMap[] = {0, 1, 2, 3, 100, 101, 102, 4, 103, 5};
	/**
	 * Maps font id to slot, so ids 0 and 5, 2 and 4, 3 and 6, and 7 and 8 share glyphs and height.
	 */
	public static final byte fontIndexMap[] = {0, 1, 2, 3, 2, 0, 3, 4, 4, 5};
	/**
	 * Indexed by font id, not by slot.
	 */
	public static final byte[] spaceWidths =		{ 5, 5, 5, 5, 5, 5, 5, 5, 5, -1 };
	
	public static final int[] fontHeights		= new int[6];
	public static final Hashtable[] charMaps	= new Hashtable[6];
	// [font][glyph][attribs, data]
	private static byte[][][] glyphData			= new byte[6][][];
	
	//////
	public static final boolean loadFont(byte[] data, int font, int offset) {
		// A slot already filled through another id is not parsed again.
		if (charMaps[fontIndexMap[font]] != null)
			return true;

		int i = offset;
		// Layout from offset: a glyph count byte, a height byte, then one record per glyph.
		final int n = data[i];
		i++;
		charMaps[fontIndexMap[font]] = new Hashtable(n);
		glyphData[fontIndexMap[font]] = new byte[n][];

		fontHeights[fontIndexMap[font]] = data[i];
		i++;
		new StringBuffer().append("font: ").append(font).append(" height: ").append(fontHeights[fontIndexMap[font]]).toString();
		for (int glyph = 0; glyph < n; glyph++) {
			// load glyph
			int xOffset = 0;
			int yOffset = 0;
			final int advance;
			final int lineCount;
			// Header bit 0 picks the layout. When set, a 7-bit advance, 5-bit x and y offsets and
			// a 6-bit line count take 3 bytes. When clear, a 9-bit advance and a 6-bit line count
			// take 2 bytes.
			if (readBits(1, data, (i * 8) + 0) > 0) {
				// read data
				advance = readBits(7, data, (i * 8) + 1);
				xOffset = readBits(5, data, (i * 8) + 8);
				yOffset = readBits(5, data, (i * 8) + 13);
				lineCount = readBits(6, data, (i * 8) + 18);
				i += 3;
			} else {
				// compact header without offsets
				advance = readBits(9, data, (i * 8) + 1);
				lineCount = readBits(6, data, (i * 8) + 10);
				i += 2;
			}
			
			// store
			int ch = data[i] > 0 ? data[i] << 8 : (data[i] + 256) << 8;
			// The two bytes after the header form a big-endian code, each byte read unsigned, and
			// the code is narrowed to char for the key.
			ch += data[i + 1] >= 0 ? data[i + 1] : data[i + 1] + 256;
			i += 2;

			charMaps[fontIndexMap[font]].put(new Character((char)ch), new Integer(glyph));
			
			// Each glyph line takes 5 bytes (40 bits), stored after a 4-byte header of line count,
			// advance and offsets.
			final int lineBytes = lineCount * 5;
			glyphData[fontIndexMap[font]][glyph] = new byte[lineBytes + 4];
			glyphData[fontIndexMap[font]][glyph][0] = (byte)lineCount;
			glyphData[fontIndexMap[font]][glyph][1] = (byte)advance;
			glyphData[fontIndexMap[font]][glyph][2] = (byte)xOffset;
			glyphData[fontIndexMap[font]][glyph][3] = (byte)yOffset;

			// copy sprite data
			System.arraycopy(data, i, glyphData[fontIndexMap[font]][glyph], 4, lineBytes);
			i += lineCount * 5;
		}
			
		return true;
	}
	
	public static final int charIndex(char c, int font) {
		if (font == 3 || font == 6 || font == 7 || font == 8 || font == 0 || font == 5)
			c = Character.toUpperCase(c);
		
		Integer index = null;
		// An unloaded slot makes get throw on the null map; the exception is printed and -1 is
		// returned, as for an unknown character.
		try {
			index = (Integer)charMaps[fontIndexMap[font]].get(new Character(c));
			if (index == null) {
				return -1;
			}
			return index.intValue();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	///////
	public static final int measureWidth(byte[] s, int font) {
		return measureWidth(s, 0, s.length, font);
	}
	/**
	 * Unknown characters other than newline count 5, matching drawText's placeholder advance, and
	 * newlines count 0. Example: 'A' (advance 6, x offset 1) then 'B' (advance 7, y offset 2)
	 * gives 6 - 1 + 7 - 2 = 10.
	 */
	public static final int measureWidth(byte[] s, int start, int end, int font) {
		// figure out how much width 's' would occupy,
		// using effectively spaced glyph advances etc.
		char c;
		int index;
		int width = 0;
		for (int i = start; i < end; i++) {
			// get glyph
			if ((c = charAt(s, i)) == ' ') {
				width += spaceWidths[font];
				continue;
			}
			
			if ((index = charIndex(c, font)) == -1) {
				if (c != '\n') {
					width += 5;
					new StringBuffer().append("!!! Char not found: ").append(c).append(" !!!").toString();
				}
			} else {
				width += glyphData[fontIndexMap[font]][index][1];
				// subtract xoffs at start
				if (i == start)
					width -= glyphData[fontIndexMap[font]][index][2];
				// subtract yoffs at end
				if (i == end - 1)
					width -= glyphData[fontIndexMap[font]][index][3];
			}
		}
		return width;
	}
	
	///////
	public static final int getFontHeight(int font) {
		return fontHeights[fontIndexMap[font]];
	}
	
	///////
	public static final int[] wrapText(byte[] s, int prefWidth, int font) {
		// The result holds 0, then each break index, normally ending with s.length, so
		// neighbouring pairs are the start and end for drawText; an empty s yields {0}. Example:
		// if 'AB' and ' CD' fit but 'AB CD' does not, the last-character check splits at index 2,
		// rescans and appends 5, giving {0, 2, 5}.
		int[] lineStarts;
		// The first line start, at most one break per char and the last end fit in s.length + 2
		// slots, so a text that is one newline or ends in two fits too.
		if (s.length < 2)
			lineStarts = new int[3];
		else
			lineStarts = new int[s.length + 2];
		int line = 0;
		lineStarts[line++] = 0;
		char c;
		// A value not past the current line start means the line has no space to break at.
		int lastSpace = 0;
		for (int i = 0; i < s.length; i++) {
			// get glyph
			if ((c = charAt(s, i)) == '\n') {
				// if w <= prefwidth
				if (measureWidth(s, lineStarts[line - 1], i, font) <= prefWidth)
					lineStarts[line++] = i;
				else {
					if (lastSpace <= lineStarts[line - 1]) {
						// no space to break at, fill the width char by char
						i = lineStarts[line - 1] + 1;
						while (measureWidth(s, lineStarts[line - 1], i, font) < prefWidth)
							i++;
						// The prefix from the line start up to i - 1 is below prefWidth, so the
						// break lands there, and i -= 2 lets the loop's i++ resume at the break.
						lineStarts[line++] = i - 1;
						i -= 2;
					} else {
						// split at last space
						lineStarts[line++] = lastSpace;
						i = lastSpace - 1;
					}
				}
			} else {
				if (c == ' ') {
					// exceeds alloted width for line?
					if (measureWidth(s, lineStarts[line - 1], i, font) > prefWidth) {
						if (lastSpace <= lineStarts[line - 1]) {
							// no space to break at, fill the width char by char
							i = lineStarts[line - 1] + 1;
							while (measureWidth(s, lineStarts[line - 1], i, font) < prefWidth)
								i++;
							lineStarts[line++] = i - 1;
							i -= 2;
						} else {
							// split at last space
							lineStarts[line++] = lastSpace;
							i = lastSpace - 1;
						}
					}
					// After a split, i sits one before the new line start, so the space that opens
					// the line cannot serve as its break.
					lastSpace = i;
				}
			}
			
			// complete last line
			if (i == s.length - 1) {
				// exceeds alloted width for line?
				if (measureWidth(s, lineStarts[line - 1], s.length, font) > prefWidth) {
					// When the rest overflows, the split rewinds i, so this final check runs again
					// for the next line.
					if (lastSpace <= lineStarts[line - 1]) {
						// no space to break at, fill the width char by char
						i = lineStarts[line - 1] + 1;
						while (measureWidth(s, lineStarts[line - 1], i, font) < prefWidth)
							i++;
						lineStarts[line++] = i - 1;
						i -= 2;
					} else {
						// split at last space
						lineStarts[line++] = lastSpace;
						i = lastSpace - 1;
					}
				} else
					lineStarts[line++] = s.length;
			}
		}

		int[] output = new int[line];
		System.arraycopy(lineStarts, 0, output, 0, line);
		return output;
	}
	/**
	 * Reads the byte unsigned: byte -23 gives char 233.
	 */
	public static final char charAt(byte[] s, int pos) {
		if (s[pos] < 0)
			return (char)(s[pos] + 256);
		else
			return (char)s[pos];
	}
	public static final void setChar(byte[] s, char c, int pos) {
		s[pos] = (byte)c;
	}
	
	///////
	public static final void drawGlyph(int index, int xc, int yc, Graphics g, int font) {
		// A missing glyph is drawn as a red bar 4 wide and one font height tall.
		if (index < 0) {
			g.setColor(0xFF0000);
			g.fillRect(xc, yc, 4, getFontHeight(font));
			return;
		}
		
		// Each line is 40 bits after the 32-bit header: 10-bit source x and y, 5-bit width and
		// height less one, then 5-bit destination x and y in the glyph cell.
		for (int i = 0; i < glyphData[fontIndexMap[font]][index][0]; i++) {
			g.drawRegion(Resources.images[fontImageMap[font]],
						 readBits(10, glyphData[fontIndexMap[font]][index], 32 + i * 40),
						 readBits(10, glyphData[fontIndexMap[font]][index], 42 + i * 40),
						 readBits(5, glyphData[fontIndexMap[font]][index], 52 + i * 40) + 1,
						 readBits(5, glyphData[fontIndexMap[font]][index], 57 + i * 40) + 1,
						 Sprite.TRANS_NONE,
						 xc + readBits(5, glyphData[fontIndexMap[font]][index], 62 + i * 40),
						 yc + readBits(5, glyphData[fontIndexMap[font]][index], 67 + i * 40), Graphics.TOP | Graphics.LEFT);
		}
	}
	public static final void drawText(byte[] text, int x, int y, Graphics g, int font) {
    drawText(text, 0, text.length, x, y, g, font);
	}
	public static final void drawText(byte[] text, int start, int end, int x, int y, Graphics g, int font) {
		if (Resources.images[fontImageMap[font]] == null) {
			g.drawString("null", x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		int xOffs = 0;
		char c;
		int index;
		for (int i = start; i < end; i++) {
			// get glyph
			if ((c = charAt(text, i)) == '\n')
				continue;
			if (c == ' ') {
				xOffs += spaceWidths[font];
				continue;
			}
			
			// The placeholder advances 5, as measureWidth counts it.
			if ((index = charIndex(c, font)) == -1) {
				drawGlyph(index, x + xOffs, y, g, font);
				xOffs += 5;
			} else {
				drawGlyph(index, x + xOffs, y, g, font);
				xOffs += glyphData[fontIndexMap[font]][index][1];
			}
		}
	}
	
	public static final int readBits(int length, byte[] data, int pos) {
		int val = 0;
		for (int j = pos; j < pos + length; j++) {
			// Bits are read most significant first, and the first bit read becomes the top bit of
			// the result. Example: data {0xA0}, length 3, pos 0 reads 1, 0, 1 and returns 5.
			if ((data[j >> 3] & 1 << (7 - j & 7)) != 0) val |= 1 << length - 1 - (j - pos);
		}
		return val;
	}
	
}
