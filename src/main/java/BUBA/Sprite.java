package BUBA;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: modules (rectangles of palette indices), frames made of modules, animations made
 * of timed frames, palettes, and for fonts a glyph map used to draw byte texts.
 *
 * Data format (one pack entry, big-endian):
 * <pre>
 * u8  paletteCount, u16 colourCount, paletteCount * colourCount s32 ARGB (alpha 0 = transparent)
 * u16 moduleCount, per module: u16 w, u16 h, w*h u8 colour indices
 * u16 frameCount, per frame: u8 n, n * (u16 module, s16 dx, s16 dy, u8 flags)
 *     dx, dy place the module's top left corner from the frame origin; flags 1 mirror x, 2 mirror y
 * u16 animationCount, animationCount * u16 aframe count, then every aframe in 5 bytes:
 *     u8 frame, u8 ticks, s8 dx, s8 dy, u8 flags (1/2 mirror, 0x10 and 0x20 fire the task events)
 * optional, fonts only: u8 lineSpacing, 256 bytes glyph map (character code to module, 255 none)
 * </pre>
 * A blank placeholder is an entry whose modules hold only transparent colour indices.
 * Rectangles returned by the bound queries are in 24.8 fixed point.
 */
final class Sprite {
	// Substring drawn by drawText: from textStart up to textEnd (exclusive); -1 means the whole text.
	static int textStart = -1;
	static int textEnd = -1;
	// Size in pixels of the text last measured by measureLines.
	static int textWidth;
	static int textHeight;

	int[][] palettes;
	int currentPalette;
	// Dropped once the images it is needed for are built.
	byte[][] modulePixels;
	short[] moduleWidths;
	// Module heights; for a font, moduleHeights[0] is the height of a text line.
	short[] moduleHeights;
	// Images built per palette and module.
	Image[][] images;
	// Keep the images built while drawing; otherwise modules without an image are drawn pixel by pixel.
	boolean keepImages;
	// release() keeps the pixel data, so the sprite can still be drawn afterwards.
	boolean keepData;

	short[][] frameModules;
	byte[] frameData;
	int[] frameOffsets;

	int lineSpacing;
	byte[] glyphMap;
	// Maps the text bytes to character codes before the glyph map is applied.
	byte[] charMap;

	void load(InputStream in, int offset, int length) throws IOException {
		byte[] data = new byte[length];
		DataInputStream din = new DataInputStream(in);
		// A stream that ends before offset + length bytes makes readFully throw EOFException, so
		// nothing is parsed.
		din.skip(offset);
		din.readFully(data);
		load(data, 0);
	}

	void load(byte[] data, int offset) {
		try {
			// The stream covers data from offset to the end of the array, so trailing bytes are
			// what the font check below sees.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
			int count = in.readUnsignedByte();
			int colours = in.readUnsignedShort();
			palettes = new int[count][colours];
			for (int p = 0; p < count; p++) {
				for (int c = 0; c < colours; c++) {
					palettes[p][c] = in.readInt();
				}
			}
			count = in.readUnsignedShort();
			modulePixels = new byte[count][];
			moduleWidths = new short[count];
			moduleHeights = new short[count];
			for (int m = 0; m < count; m++) {
				moduleWidths[m] = (short) in.readUnsignedShort();
				moduleHeights[m] = (short) in.readUnsignedShort();
				// One index byte per pixel, row by row: an 8 x 4 module reads 32 bytes.
				in.readFully(modulePixels[m] = new byte[moduleWidths[m] * moduleHeights[m]]);
			}
			// One row per palette, left null until a module is built in that palette.
			images = new Image[palettes.length][];
			count = in.readUnsignedShort();
			frameModules = new short[count][];
			for (int f = 0; f < count; f++) {
				int n = in.readUnsignedByte();
				// four shorts per module: module, dx, dy, flags
				short[] entries = frameModules[f] = new short[n * 4];
				for (int i = 0; i < entries.length; i += 4) {
					entries[i] = (short) in.readUnsignedShort();
					entries[i + 1] = in.readShort();
					entries[i + 2] = in.readShort();
					entries[i + 3] = (short) in.readUnsignedByte();
				}
			}
			count = in.readUnsignedShort();
			// Prefix sums with one extra slot: aframe counts 3 and 2 give offsets 0, 3, 5, and
			// frameOffsets[count] is the total.
			frameOffsets = new int[count + 1];
			for (int a = 0; a < count; a++) {
				frameOffsets[a + 1] = frameOffsets[a] + in.readUnsignedShort();
			}
			// Five bytes per aframe: 5 aframes in all read 25 bytes.
			in.readFully(frameData = new byte[frameOffsets[count] * 5]);
			// The font part needs 257 bytes (spacing plus map); otherwise glyphMap stays null and
			// lineSpacing 0, and the text methods cannot be used.
			if (in.available() > 256) {
				lineSpacing = in.readUnsignedByte();
				in.readFully(glyphMap = new byte[256]);
			}
		} catch (IOException e) {
			// The chunk is shorter than its own counts say.
			throw new IllegalArgumentException(e.toString());
		}
	}

	/**
	 * Measures a text into the statics textWidth and textHeight; with multiLine, byte 10 starts a
	 * new line.
	 */
	void measureLines(byte[] text, boolean multiLine) {
		int lines = 1;
		int widest = 0;
		int start = 0;
		// Runs one step past the end so the last line is measured too.
		for (int i = 0; i <= text.length; i++) {
			if (i == text.length || (multiLine && text[i] == 10)) {
				// measureText takes an inclusive end, hence i - 1; an empty line measures 0.
				int w = measureText(text, start, i - 1);
				if (w > widest) {
					widest = w;
				}
				if (i < text.length) {
					lines++;
				}
				start = i + 1;
			}
		}
		textWidth = widest;
		// Spacing lies only between lines: 3 lines of height 10 with spacing 2 give 3 * 12 - 2 =
		// 34.
		textHeight = lines * getLineHeight() - lineSpacing;
	}

	void selectPalette(int palette) {
		currentPalette = palette;
	}

	/**
	 * Builds the images of modules first..last (-1: to the end) in the given palette, after copying
	 * the colours of palette copyFrom into it when copyFrom is not -1.
	 */
	void buildImages(int palette, int first, int last, int copyFrom) {
		if (palette >= palettes.length) {
			// a sheet without this palette (a blank placeholder) draws in palette 0
			return;
		}
		if (copyFrom >= 0) {
			// Images already built for this palette keep the old colours, because only missing
			// images are built.
			System.arraycopy(palettes[copyFrom], 0, palettes[palette], 0, palettes[palette].length);
		}
		if (last < 0) {
			// Needs the pixel data, so this cannot run after release() without keepData.
			last = modulePixels.length - 1;
		}
		for (int m = first; m <= last; m++) {
			buildImage(palette, m);
		}
	}

	/**
	 * Frees the built images, and the pixel data unless keepData is set.
	 */
	void release() {
		// Empty rows rather than null, so drawModule's null check per palette still works.
		images = new Image[palettes.length][];
		if (!keepData) {
			modulePixels = null;
		}
	}

	/**
	 * Frees the glyph images built while drawing text; the font builds them again from its pixel data.
	 */
	void releaseText() {
		images = new Image[palettes.length][];
	}

	private int paletteInUse() {
		// A palette the sheet lacks falls back to 0, matching the early return in buildImages.
		return currentPalette < palettes.length ? currentPalette : 0;
	}

	private Image buildImage(int palette, int m) {
		if (images[palette] == null) {
			// Sized for every module and filled one module at a time.
			images[palette] = new Image[modulePixels.length];
		}
		int w = moduleWidths[m];
		int h = moduleHeights[m];
		// Zero-sized modules get no image, since createRGBImage rejects a zero width or height.
		if (images[palette][m] == null && w > 0 && h > 0) {
			// Built unmirrored; mirroring is applied when drawing, through the drawRegion
			// transform.
			images[palette][m] = Image.createRGBImage(moduleRGB(m, palette, 0), w, h, true);
		}
		return images[palette][m];
	}

	private int[] moduleRGB(int m, int palette, int flags) {
		int w = moduleWidths[m];
		int h = moduleHeights[m];
		byte[] pixels = modulePixels[m];
		int[] colours = palettes[palette];
		int[] argb = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Mirroring is done by writing rows in reverse: with h = 4, source row 0 lands in row
			// 3.
			int row = ((flags & 2) != 0 ? h - 1 - y : y) * w;
			for (int x = 0; x < w; x++) {
				// The index is read unsigned, 0 to 255, and must be below the palette's colour
				// count.
				argb[row + ((flags & 1) != 0 ? w - 1 - x : x)] = colours[pixels[y * w + x] & 255];
			}
		}
		return argb;
	}

	private void drawModule(Graphics g, int m, int x, int y, int flags, boolean keep) {
		int palette = paletteInUse();
		int w = moduleWidths[m];
		int h = moduleHeights[m];
		if (w == 0 || h == 0) {
			return;
		}
		Image image = images[palette] != null ? images[palette][m] : null;
		// Without keep, the module is drawn straight from its pixels with the mirroring built in,
		// and no image is stored. With no image and no pixel data nothing is drawn.
		if (image == null && modulePixels != null) {
			if (!keep) {
				g.drawRGB(moduleRGB(m, palette, flags), 0, w, x, y, w, h, true);
				return;
			}
			image = buildImage(palette, m);
		}
		if (image != null) {
			// lcdui.game.Sprite transforms: 0 none, 2 mirror, 1 mirror rotated 180 (= flip y), 3 rotate 180
			int[] transforms = {0, 2, 1, 3};
			g.drawRegion(image, 0, 0, w, h, transforms[flags & 3], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	void drawFrame(Graphics g, int frame, int x, int y) {
		drawFrame(g, frame, 0, x, y, 0, 0, 0);
	}

	void drawFrame(Graphics g, int frame, int flags, int x, int y) {
		drawFrame(g, frame, flags, x, y, 0, 0, 0);
	}

	/**
	 * Draws a frame with its origin at x + dx, y + dy; frameFlags and flags (1 mirror x, 2 mirror y)
	 * combine.
	 */
	void drawFrame(Graphics g, int frame, int frameFlags, int x, int y, int flags, int dx, int dy) {
		// XOR, so a frame mirrored and then drawn mirrored again shows unmirrored.
		flags = (frameFlags ^ flags) & 3;
		x += dx;
		y += dy;
		short[] entries = frameModules[frame];
		for (int i = 0; i < entries.length; i += 4) {
			int m = entries[i];
			int mx = entries[i + 1];
			int my = entries[i + 2];
			if ((flags & 1) != 0) {
				// The span mx..mx+w becomes -mx-w..-mx: mx = 2, w = 5 draws from -7 to -2.
				mx = -mx - moduleWidths[m];
			}
			if ((flags & 2) != 0) {
				my = -my - moduleHeights[m];
			}
			// The module's own flags combine with the frame's; drawModule uses only bits 1 and 2.
			drawModule(g, m, x + mx, y + my, flags ^ entries[i + 3], keepImages);
		}
	}

	/**
	 * Draws frame aframe of animation anim, moved by that aframe's offset.
	 */
	void paint(Graphics g, int anim, int aframe, int x, int y, int flags, int dx, int dy) {
		int i = (frameOffsets[anim] + aframe) * 5;
		// Signed bytes, so an aframe moves by -128 to 127 pixels.
		int ax = frameData[i + 2];
		int ay = frameData[i + 3];
		// The aframe flags go through as frameFlags; drawFrame keeps only the two mirror bits, so
		// 0x10 and 0x20 have no effect here. Under mirroring the aframe offset is negated.
		drawFrame(g, frameData[i] & 255, frameData[i + 4], x + ((flags & 1) != 0 ? -ax : ax),
				y + ((flags & 2) != 0 ? -ay : ay), flags, dx, dy);
	}

	/**
	 * Draws animation anim as it stands time ticks after its start, looping.
	 */
	void drawAnimation(Graphics g, int anim, int time, int x, int y) {
		int count = frameCountOf(anim);
		int total = 0;
		for (int i = 0; i < count; i++) {
			total += frameDuration(anim, i);
		}
		int aframe = 0;
		if (total > 0) {
			// With every tick count 0 the total is 0 and aframe 0 is shown, without dividing by
			// zero. Ticks 3 and 5 with time 14: 14 % 8 = 6, past the first 3 ticks, so aframe 1.
			// Aframes of 0 ticks are skipped. A negative time shows aframe 0.
			time %= total;
			while (time >= frameDuration(anim, aframe)) {
				time -= frameDuration(anim, aframe);
				aframe++;
			}
		}
		paint(g, anim, aframe, x, y, 0, 0, 0);
	}

	int frameCountOf(int anim) {
		return frameOffsets[anim + 1] - frameOffsets[anim];
	}

	int frameDuration(int anim, int aframe) {
		return frameData[(frameOffsets[anim] + aframe) * 5 + 1] & 255;
	}

	int moduleCount(int frame) {
		return frameModules[frame].length / 4;
	}

	/**
	 * Stores in r the rectangle (left, top, right, bottom) of one module of a frame drawn at x + dx,
	 * y + dy.
	 */
	void getModuleRect(int[] r, int frame, int module, int x, int y, int flags, int dx, int dy) {
		short[] entries = frameModules[frame];
		int i = module * 4;
		int m = entries[i];
		int left = entries[i + 1];
		int top = entries[i + 2];
		if ((flags & 1) != 0) {
			left = -left - moduleWidths[m];
		}
		if ((flags & 2) != 0) {
			top = -top - moduleHeights[m];
		}
		left += x + dx;
		top += y + dy;
		// 24.8 fixed point: left 3 becomes 768; + binds before <<, so left 3 and width 5 give
		// right 2048.
		r[0] = left << 8;
		r[1] = top << 8;
		r[2] = left + moduleWidths[m] << 8;
		r[3] = top + moduleHeights[m] << 8;
	}

	void getFrameBounds(int[] r, int frame, int x, int y, int flags, int dx, int dy) {
		getFrameBounds(r, frame, 0, x, y, flags, dx, dy);
	}

	/**
	 * Stores in r the rectangle (left, top, right, bottom) covering all modules of a frame.
	 */
	void getFrameBounds(int[] r, int frame, int frameFlags, int x, int y, int flags, int dx, int dy) {
		flags = (frameFlags ^ flags) & 3;
		// Extreme starting values, so the first module sets all four sides.
		int left = Integer.MAX_VALUE;
		int top = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;
		int bottom = Integer.MIN_VALUE;
		int[] rect = new int[4];
		int count = moduleCount(frame);
		for (int i = 0; i < count; i++) {
			getModuleRect(rect, frame, i, x, y, flags, dx, dy);
			left = Math.min(left, rect[0]);
			top = Math.min(top, rect[1]);
			right = Math.max(right, rect[2]);
			bottom = Math.max(bottom, rect[3]);
		}
		if (count == 0) {
			// A frame without modules collapses to its origin point.
			left = right = x + dx << 8;
			top = bottom = y + dy << 8;
		}
		r[0] = left;
		r[1] = top;
		r[2] = right;
		r[3] = bottom;
	}

	/**
	 * Bounds of frame aframe of animation anim, as paint would draw it.
	 */
	void measure(int[] r, int anim, int aframe, int x, int y, int flags, int dx, int dy) {
		// Reads the aframe exactly as paint does, so the bounds match the drawing.
		int i = (frameOffsets[anim] + aframe) * 5;
		int ax = frameData[i + 2];
		int ay = frameData[i + 3];
		getFrameBounds(r, frameData[i] & 255, frameData[i + 4], x + ((flags & 1) != 0 ? -ax : ax),
				y + ((flags & 2) != 0 ? -ay : ay), flags, dx, dy);
	}

	// ---- text ----

	private int glyphOf(byte b) {
		// charMap is applied first, then glyphMap; glyphMap exists only for a font.
		int code = charMap != null ? charMap[b & 255] & 255 : b & 255;
		return glyphMap[code] & 255;
	}

	private int advance(byte b) {
		if (b == 10) {
			return 0;
		}
		int m = glyphOf(b);
		// A missing glyph (255, or past the modules) advances by a third of the line height:
		// height 12 gives 4. Byte 10 advances 0.
		return m < moduleWidths.length ? moduleWidths[m] : (moduleHeights[0] & 0xff) / 3;
	}

	int getLineHeight() {
		// Only the low byte of module 0's height counts as the line height.
		return lineSpacing + (moduleHeights[0] & 0xff);
	}

	/**
	 * Width in pixels of text[from..to], both ends included.
	 */
	int measureText(byte[] text, int from, int to) {
		int w = 0;
		// Both ends are included; to < from gives 0.
		for (int i = from; i <= to; i++) {
			w += advance(text[i]);
		}
		return w;
	}

	/**
	 * Draws text (or the part textStart..textEnd) on one line; anchor as in Graphics.
	 */
	void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
		int from = textStart >= 0 ? textStart : 0;
		// textEnd is exclusive, so the inclusive end passed on is to - 1.
		int to = textEnd >= 0 ? textEnd : text.length;
		int w = measureText(text, from, to - 1);
		int h = moduleHeights[0] & 0xff;
		if ((anchor & Graphics.HCENTER) != 0) {
			// Half the width, rounded down: width 31 moves 15 to the left.
			x -= w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= h >> 1;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= h;
		}
		for (int i = from; i < to; i++) {
			int m = glyphOf(text[i]);
			if (m < moduleWidths.length) {
				// glyph images are always kept, until releaseText
				drawModule(g, m, x, y, 0, true);
			}
			x += advance(text[i]);
		}
	}

	void drawText(Graphics g, String text, int x, int y, int anchor) {
		byte[] bytes = new byte[text.length()];
		for (int i = 0; i < bytes.length; i++) {
			// The cast keeps only the low 8 bits of each char.
			bytes[i] = (byte) text.charAt(i);
		}
		drawText(g, bytes, x, y, anchor);
	}

	/**
	 * Draws a text whose lines are split at byte 10; the anchor places the whole block.
	 */
	void drawWrappedString(Graphics g, byte[] text, int x, int y, int anchor) {
		int lines = 1;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == 10) {
				lines++;
			}
		}
		// Same block height as measureLines, spacing excluded after the last line.
		int blockHeight = lines * getLineHeight() - lineSpacing;
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= blockHeight >> 1;
		} else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
			y -= blockHeight;
		}
		// The vertical part is replaced by TOP, so each line is drawn from its own top while the
		// horizontal anchor applies per line.
		anchor = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT) | Graphics.TOP;
		int start = 0;
		for (int i = 0; i <= text.length; i++) {
			if (i == text.length || text[i] == 10) {
				// drawText reads these statics for its range; they are set back to -1 below, or
				// later drawText calls would draw only part of their text.
				textStart = start;
				textEnd = i;
				drawText(g, text, x, y, anchor);
				y += getLineHeight();
				start = i + 1;
			}
		}
		textStart = -1;
		textEnd = -1;
	}

	int wrapText(byte[] text, int maxWidth) {
		return wrapText(text, maxWidth, false);
	}

	/**
	 * Breaks text into lines of at most maxWidth pixels by turning spaces into byte 10 (unless
	 * measureOnly), and returns the number of lines.
	 */
	int wrapText(byte[] text, int maxWidth, boolean measureOnly) {
		int lines = 1;
		int lineStart = 0;
		int lastSpace = -1;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == 10) {
				lines++;
				lineStart = i + 1;
				lastSpace = -1;
				continue;
			}
			if (text[i] == 32) {
				lastSpace = i;
			}
			// A line breaks only at a space after its start, so a single word wider than maxWidth
			// stays whole on its line. The measure includes the space.
			if (lastSpace > lineStart && measureText(text, lineStart, i) > maxWidth) {
				if (!measureOnly) {
					// Writes into the caller's array; with measureOnly the lines are counted as if
					// broken.
					text[lastSpace] = 10;
				}
				lines++;
				lineStart = lastSpace + 1;
				lastSpace = -1;
			}
		}
		return lines;
	}
}
