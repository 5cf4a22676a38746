package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The launcher's sprites and bitmap font. A sprite entry is a frame table followed by one PNG:
 * u8 frame count; per frame u16 x, y, w, h (its rectangle in the PNG) and s16 dx, dy (where its
 * top-left lies from the point it is painted at); u8 palette count and per palette an RGB u32;
 * then the PNG. All numbers are little-endian. A font is such a sprite with one frame per glyph,
 * plus a character table: 256 bytes that give each ISO-8859-1 code its glyph frame (0xFF = none).
 */
final class Sprite
{
  /** Shared pixel scratch buffer; GloftGLMH drops it while a demo runs. */
  static int[] pixelBuffer;

  /** Width of the widest line of the last string given to measureText. */
  static int textWidth;

  /** Font only: the character table. load keeps it. */
  byte[] charTable;

  /** Font only: pixels added between lines. load resets it. */
  int lineSpacing;

  /** Font only: the palette text is drawn in (0 or 1). */
  int textPalette;

  private Image image;
  private short[] frames;
  private int[] palettes;
  private Image[][] glyphs;
  private int height;

  Sprite()
  {
  }

  /** Reads the entry at offset; a null file leaves the sprite empty. */
  void load(byte[] file, int offset)
  {
    // Reset on every load so a reused sprite keeps nothing from its previous entry.
    lineSpacing = 0;
    image = null;
    glyphs = null;
    height = 0;
    if (file == null) {
      // Empty tables, so paint and drawFrame find no frames and draw nothing.
      frames = new short[0];
      palettes = new int[0];
      return;
    }
    int pos = offset;
    int count = file[pos++] & 0xff;
    frames = new short[count * 6];
    for (int i = 0; i < frames.length; i++) {
      // Low byte unsigned, high byte signed, so dx and dy keep their sign: bytes 0xFE 0xFF give
      // -2.
      frames[i] = (short) ((file[pos] & 0xff) | (file[pos + 1] << 8));
      pos += 2;
    }
    palettes = new int[file[pos++] & 0xff];
    for (int i = 0; i < palettes.length; i++) {
      // Only three bytes make the colour; the fourth is skipped, so the alpha bits are 0.
      palettes[i] = (file[pos] & 0xff) | ((file[pos + 1] & 0xff) << 8) | ((file[pos + 2] & 0xff) << 16);
      pos += 4;
    }
    glyphs = new Image[palettes.length][];
    for (int i = 0; i < count; i++) {
      // The tallest frame sets the line height.
      if (frames[i * 6 + 3] > height) {
        height = frames[i * 6 + 3];
      }
    }
    // The PNG takes every byte from pos to the end of the array.
    image = Image.createImage(file, pos, file.length - pos);
  }

  /**
   * Builds the glyph images of frames first..last (-1 = the last frame) in palette's colour, or in
   * colour when that is not -1: every pixel keeps its alpha and takes the colour.
   */
  void buildGlyphs(int palette, int first, int last, int colour)
  {
    if (image == null) {
      return;
    }
    int count = frames.length / 6;
    if (last < 0) {
      last = count - 1;
    }
    int rgb = (colour == -1) ? palettes[palette] : colour;
    if (glyphs[palette] == null) {
      glyphs[palette] = new Image[count];
    }
    for (int i = first; i <= last; i++) {
      int w = frames[i * 6 + 2];
      int h = frames[i * 6 + 3];
      if (w * h == 0) {
        continue;
      }
      // pixelBuffer is used when it holds w * h ints; otherwise a new array is made.
      int[] pixels = (pixelBuffer != null && pixelBuffer.length >= w * h) ? pixelBuffer : new int[w * h];
      image.getRGB(pixels, 0, w, frames[i * 6], frames[i * 6 + 1], w, h);
      for (int p = 0; p < w * h; p++) {
        // Each pixel keeps its alpha and takes the colour.
        pixels[p] = (pixels[p] & 0xff000000) | rgb;
      }
      glyphs[palette][i] = Image.createRGBImage(pixels, w, h, true);
    }
  }

  /** Paints frame at (x, y) moved by its own offset and by (hx, hy); flags are not used. */
  void paint(Graphics g, int frame, int x, int y, int flags, int hx, int hy)
  {
    if (frame * 6 < frames.length) {
      drawFrame(g, frame, x + frames[frame * 6 + 4] + hx, y + frames[frame * 6 + 5] + hy, flags);
    }
  }

  /** Draws frame with its top-left at (x, y); flags are not used. */
  void drawFrame(Graphics g, int frame, int x, int y, int flags)
  {
    int i = frame * 6;
    if (image == null || i >= frames.length || frames[i + 2] == 0 || frames[i + 3] == 0) {
      return;
    }
    g.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], 0, x, y,
        Graphics.TOP | Graphics.LEFT);
  }

  private int glyph(char c)
  {
    // Chars past the table map to 0xFF, no glyph.
    return (c < charTable.length) ? (charTable[c] & 0xff) : 0xff;
  }

  private int lineWidth(String s)
  {
    int w = 0;
    for (int i = 0; i < s.length(); i++) {
      int f = glyph(s.charAt(i));
      // A missing glyph adds no width.
      if (f * 6 < frames.length) {
        w += frames[f * 6 + 2];
      }
    }
    return w;
  }

  /** Measures s; its widest line goes to textWidth. */
  void measureText(String s)
  {
    textWidth = 0;
    int start = 0;
    // <= lets a trailing '\n' measure an empty last line; an empty string measures one empty line.
    while (start <= s.length()) {
      int end = s.indexOf('\n', start);
      if (end < 0) {
        end = s.length();
      }
      int w = lineWidth(s.substring(start, end));
      if (w > textWidth) {
        textWidth = w;
      }
      start = end + 1;
    }
  }

  /** Draws one line in textPalette; anchor is a Graphics anchor, VCENTER included. */
  void drawText(Graphics g, String s, int x, int y, int anchor)
  {
    if ((anchor & Graphics.HCENTER) != 0) {
      x -= lineWidth(s) >> 1;
    } else if ((anchor & Graphics.RIGHT) != 0) {
      x -= lineWidth(s);
    }
    if ((anchor & Graphics.VCENTER) != 0) {
      y -= height >> 1;
    } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
      y -= height;
    }
    // Without glyphs built for textPalette, frames are drawn straight from the PNG in its own
    // colours.
    Image[] cached = (glyphs == null || textPalette >= glyphs.length) ? null : glyphs[textPalette];
    for (int i = 0; i < s.length(); i++) {
      int f = glyph(s.charAt(i));
      if (f * 6 >= frames.length) {
        continue;
      }
      if (cached != null && cached[f] != null) {
        g.drawImage(cached[f], x, y, Graphics.TOP | Graphics.LEFT);
      } else {
        drawFrame(g, f, x, y, 0);
      }
      x += frames[f * 6 + 2];
    }
  }

  /** Draws s line by line, breaking at '\n'; VCENTER centres the whole block on y. */
  void drawWrapped(Graphics g, String s, int x, int y, int anchor)
  {
    int lines = 1;
    for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
      lines++;
    }
    int pitch = height + lineSpacing;
    if ((anchor & Graphics.VCENTER) != 0) {
      // The block leaves out the spacing after the last line: 2 lines of height 10 with spacing 2
      // give 22, so y moves up 11.
      y -= (lines * pitch - lineSpacing) >> 1;
    } else if ((anchor & Graphics.BOTTOM) != 0) {
      y -= lines * pitch - lineSpacing;
    }
    int start = 0;
    for (int n = 0; n < lines; n++) {
      int end = s.indexOf('\n', start);
      if (end < 0) {
        end = s.length();
      }
      // Only the horizontal anchor goes on, so each line is placed by its top.
      drawText(g, s.substring(start, end), x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT));
      y += pitch;
      start = end + 1;
    }
  }
}
