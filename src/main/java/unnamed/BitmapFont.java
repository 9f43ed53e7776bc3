package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * An image sheet or bitmap font read from one of the game's .hex files:
 *   u16 frame count
 *   per frame: u16 x, u16 y, u16 width, u16 height (the frame's rectangle in the sheet),
 *              s8 offset (fonts: pixels added to the glyph's advance)
 *   the sheet as PNG bytes, to the end of the file
 * All numbers are big-endian. A font's frames are its glyphs, in the order of text 20.
 * Mode bits: 64 opaque sheet; 16 or 4096 a brighter copy; 256, 512 or 2048 a dimmer one.
 */
public final class BitmapFont {
   /**
    * Filled only once the whole file has been read, so frameCount() stays 0 for a file that fails
    * to load.
    */
   private Image sheet;
   /**
    * Four ints per frame: x, y, width and height in the sheet.
    */
   private int[] frames = new int[0];
   public int[] charWidths = new int[0];
   private byte[] charOffsets = new byte[0];

   public BitmapFont(int mode, String path) {
      try {
         DataInputStream input = new DataInputStream(GameMidlet.getResourceStream(path));
         int count = input.readUnsignedShort();
         int[] rects = new int[count * 4];
         this.charWidths = new int[count];
         this.charOffsets = new byte[count];
         for(int frame = 0; frame < count; ++frame) {
            for(int index = 0; index < 4; ++index) {
               rects[frame * 4 + index] = input.readUnsignedShort();
            }

            // A glyph's width is its frame's width. The signed offset byte is kept apart so
            // callers can add it to the advance.
            this.charWidths[frame] = rects[frame * 4 + 2];
            this.charOffsets[frame] = input.readByte();
         }

         // Image.createImage(InputStream) takes every remaining byte, so the PNG must be the last
         // thing in the file.
         this.sheet = applyMode(Image.createImage(input), mode);
         input.close();
         // Set last: if anything above throws, frames stays empty, even though charWidths and
         // charOffsets may already hold values.
         this.frames = rects;
      } catch (Exception e) {
         // Any failure, including a missing resource, gives an empty font instead of an exception.
         this.frames = new int[0];
      }
   }

   // brightens (16, 4096) or dims (256, 512, 2048) the pixels; 64 drops the alpha channel
   public static final Image applyMode(Image image, int mode) {
      // With none of the mode bits set, the same Image comes back and no pixel copy is made.
      if ((mode & (64 | 16 | 4096 | 256 | 512 | 2048)) == 0) {
         return image;
      }

      int width = image.getWidth();
      int height = image.getHeight();
      int[] pixels = new int[width * height];
      image.getRGB(pixels, 0, width, 0, 0, width, height);
      boolean bright = (mode & (16 | 4096)) != 0;
      boolean dim = (mode & (256 | 512 | 2048)) != 0;
      for(int index = 0; index < pixels.length; ++index) {
         int pixel = pixels[index];
         // Alpha is copied unchanged; only the three colour channels below it are altered.
         int result = pixel & 0xff000000;
         for(int shift = 0; shift < 24; shift += 8) {
            int channel = pixel >> shift & 0xff;
            // Brightening moves a channel halfway to 255, so 100 becomes 100 + 77 = 177. Dimming
            // halves it, so 100 becomes 50. If both kinds of bit are set, brightening wins.
            channel = bright ? channel + (255 - channel) / 2 : dim ? channel / 2 : channel;
            result |= channel << shift;
         }

         pixels[index] = result;
      }

      // With bit 64 the alpha is not processed, so the result is opaque.
      return Image.createRGBImage(pixels, width, height, (mode & 64) == 0);
   }

   public static final BitmapFont load(String path) {
      return loadWithMode(path, 0);
   }

   public static final BitmapFont loadWithMode(String path, int mode) {
      // Cached by path and mode together, so one path loaded in two modes gives two objects.
      BitmapFont font = GameMidlet.findFont(path, mode);
      if (font == null) {
         // A font that failed to load is cached as well, and later calls return it without reading
         // the file again.
         font = new BitmapFont(mode, path);
         // cacheNames, fonts and cacheKeys share this index for the new entry.
         int index = GameMidlet.cacheNames.length;
         GameMidlet.resizeCaches(index);
         GameMidlet.cacheNames[index] = path;
         GameMidlet.fonts[index] = font;
         GameMidlet.cacheKeys[index] = mode;
      }

      return font;
   }

   // a screen-sized backdrop (the sheets ship at the screen's size)
   public static final BitmapFont loadScaled(String path, int mode) {
      return loadWithMode(path, mode);
   }

   // the numbered sheet resourcePrefix + two digits + ".hex"
   public static final BitmapFont loadIndexed(int index, int mode) {
      // Index 3 gives resourcePrefix + "03.hex" and 12 gives "12.hex". The zero is added only
      // below 10.
      return loadWithMode(GameMidlet.resourcePrefix + (index < 10 ? "0" : "") + index + ".hex", mode);
   }

   public static final void readFully(InputStream input, byte[] buffer) throws IOException {
      int done = 0;
      // read may return fewer bytes than asked, so this loops until the buffer is full. Running
      // out of stream first throws IOException. An empty buffer returns at once.
      while(done < buffer.length) {
         int read = input.read(buffer, done, buffer.length - done);
         if (read < 0) {
            throw new IOException();
         }

         done += read;
      }
   }

   public final void drawFrame(Graphics g, int frame, int x, int y) {
      // frame must be below frameCount(); frames is not range-checked here.
      int base = frame * 4;
      g.drawRegion(this.sheet, this.frames[base], this.frames[base + 1], this.frames[base + 2], this.frames[base + 3], 0, x, y, Graphics.TOP | Graphics.LEFT);
   }

   public final void drawChar(Graphics g, int glyph, int x, int y) {
      this.drawFrame(g, glyph, x, y);
   }

   public final int getCharOffset(int glyph) {
      return this.charOffsets[glyph];
   }

   public final Image createImage(int frame) {
      int base = frame * 4;
      return Image.createImage(this.sheet, this.frames[base], this.frames[base + 1], this.frames[base + 2], this.frames[base + 3], 0);
   }

   public final int frameCount() {
      return this.frames.length / 4;
   }

   public final int frameWidth(int frame) {
      return this.frames[frame * 4 + 2];
   }

   public final int frameHeight(int frame) {
      return this.frames[frame * 4 + 3];
   }

   /**
    * This is the first frame's size, which for a one-frame sheet is the whole picture.
    */
   public final int width() {
      return this.frameWidth(0);
   }

   public final int height() {
      return this.frameHeight(0);
   }
}
