/*
 * Starts the game's MIDlet in MicroEmulator's headless runner and gives the tests helpers to wait
 * for conditions, run code on the event thread, send keys and pointer gestures, read display
 * pixels and lay out card positions. Each input helper ends with settle, so the next assertion
 * sees the state after the event and a few redrawn frames. Emulator log messages pile up in the
 * shared log, which tests clear and then search for requests such as opened links. Writes to game
 * fields that the game loop also reads go through run, so they land between frames.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.log.Logger;

// Hosts the real MIDlet in MicroEmulator's Headless runner and drives it through the emulator's display.
public final class Host {
   /**
    * Raw key codes passed straight to the emulator's display by key and hold.
    */
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   /**
    * Text of every logger message since start, appended from the emulator's threads and read by
    * the test thread.
    */
   public static final Vector<String> log = new Vector<String>();

   public static void start() throws Exception {
      start("src/main/jad/solitaire.jad");
   }

   // the shipped descriptor with some settings replaced
   public static String jad(String... settings) throws Exception {
      // A fresh temporary file for each call, removed when the JVM exits.
      File file = File.createTempFile("solitaire", ".jad");
      file.deleteOnExit();
      try (FileWriter out = new FileWriter(file)) {
         for(String line : Files.readAllLines(Paths.get("src/main/jad/solitaire.jad"))) {
            boolean replaced = false;
            for(String setting : settings) {
               // A line is dropped when any setting starts with the line's key up to and including
               // its colon, so "Free-Levels: 5" drops a "Free-Levels: 2" line; a line without a
               // colon gives indexOf -1, an empty key, and is dropped whenever at least one
               // setting is given.
               replaced |= setting.startsWith(line.substring(0, line.indexOf(':') + 1));
            }

            // Dropped lines are written as nothing and the new values follow, so each replaced key
            // appears once; a setting with an empty value such as "More-Games-URL: " still
            // replaces the shipped one.
            out.write(replaced ? "" : line + "\n");
         }

         for(String setting : settings) {
            out.write(setting + "\n");
         }
      }

      return file.getPath();
   }

   public static void start(String jad) throws Exception {
      // String.valueOf turns a null message into the text "null" rather than failing inside the
      // appender; each call to start adds one more appender.
      Logger.addAppender(event -> log.add(String.valueOf(event.getMessage())));
      // The system class loader makes the MIDlet's classes the same ones the test reads, so
      // GameMidlet's static fields seen here are the running game's.
      Headless.main(new String[]{"--appclassloader", "system", "unnamed.GameMidlet", "--propertiesjad", jad});
      // Until the canvas exists, canvas() is null and the condition throws NullPointerException,
      // which waitFor treats as not yet.
      waitFor(() -> canvas().screen != null);
   }

   public static GameCanvas canvas() {
      return GameMidlet.currentScreen;
   }

   public static GameScreen screen() {
      return canvas().screen;
   }

   public static GameScreen2 game() {
      return canvas().game;
   }

   private static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   public static void waitFor(Callable<Boolean> condition) throws Exception {
      // Polls every 10 ms for up to 15 seconds.
      for(long end = System.currentTimeMillis() + 15000L; System.currentTimeMillis() < end; Thread.sleep(10L)) {
         try {
            // A NullPointerException counts as "not yet", so conditions may reach through screens
            // that are still being built; any other exception ends the wait and fails the test.
            if (condition.call()) {
               return;
            }
         } catch (NullPointerException e) {
         }
      }

      fail("timed out waiting");
   }

   // runs on the emulator's event thread, between frames
   public static void run(Runnable task) throws Exception {
      boolean[] done = new boolean[1];
      // callSerially queues the task behind the events already waiting on the display's thread, so
      // the task never runs in the middle of a frame.
      Display.getDisplay(GameMidlet.sMain).callSerially(() -> {
         task.run();
         done[0] = true;
      });
      waitFor(() -> done[0]);
   }

   // waits until the events sent so far are handled and a few frames have been drawn
   public static void settle() throws Exception {
      // Each round waits until the queued events are handled, then sleeps one frame delay plus 10
      // ms; three rounds let the effect of an event be drawn.
      for(int frame = 0; frame < 3; ++frame) {
         run(() -> {});
         Thread.sleep(GameCanvas.getFrameDelay() + 10);
      }
   }

   public static void key(int code) throws Exception {
      // Press and release go out back to back, so actions that repeat while a key stays down
      // happen only through hold.
      display().keyPressed(code);
      display().keyReleased(code);
      settle();
   }

   public static void hold(int code, long millis) throws Exception {
      display().keyPressed(code);
      // The sleep keeps the key down, letting held-key behaviour such as scrolling or moving cards
      // to the foundations run for that long.
      Thread.sleep(millis);
      display().keyReleased(code);
      settle();
   }

   public static void tap(int x, int y) throws Exception {
      // With toY equal to y the drag loop is skipped, leaving a press and release at one point.
      drag(x, y, y);
   }

   public static void drag(int x, int y, int toY) throws Exception {
      display().pointerPressed(x, y);
      settle();
      // Four intermediate points, with integer division rounding toward zero; drag(88, 150, 60)
      // moves through y 128, 105, 83 and 60.
      for(int step = 1; step <= 4 && toY != y; ++step) {
         display().pointerDragged(x, y + (toY - y) * step / 4);
         settle();
      }

      display().pointerReleased(x, toY);
      settle();
   }

   // waits for a GameScreen mode (5: the game) whose menu, if it has one, takes keys
   public static void waitMode(int mode) throws Exception {
      // Mode 5 needs only the game object; modes 3 and 13 also need phase 2, and any other mode
      // returns as soon as screenMode matches, whatever its phase.
      waitFor(() -> mode == 5 ? game() != null : screen().screenMode == mode && (mode != 3 && mode != 13 || screen().phase == 2));
   }

   // start, language menu, English main menu
   public static void toMenu() throws Exception {
      waitMode(13);
      // FIRE picks the language menu's preselected first entry.
      key(FIRE);
      waitMode(3);
   }

   public static void choose(int item) throws Exception {
      // Setting the selection directly skips moving through the list with keys; FIRE then confirms
      // it.
      run(() -> screen().selectedIndex = item);
      key(FIRE);
   }

   public static int pixel(int x, int y) {
      int[] rgb = new int[1];
      ((J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
      // Alpha is masked off so results compare with plain 0xRRGGBB colours.
      return rgb[0] & 0xffffff;
   }

   // whether the pixel shows the colour at some moments and another colour at others
   public static boolean blinks(int x, int y, int colour) throws Exception {
      boolean on = false, off = false;
      // 100 samples 20 ms apart, about two seconds; a pixel steady at the colour, or steady away
      // from it, gives false.
      for(int sample = 0; sample < 100; ++sample, Thread.sleep(20L)) {
         on |= pixel(x, y) == colour;
         off |= pixel(x, y) != colour;
      }

      return on && off;
   }

   public static byte card(int rank, int suit) {
      // Rank in the low four bits and suit shifted left four; card(13, 2) is 13 | 32 = 45.
      return (byte)(rank | suit << 4);
   }

   // lays out a position on the current deal: pile, foundations by suit, columns
   public static void position(byte[] pile, byte[] stash, byte[]... columns) throws Exception {
      run(() -> {
         Board board = Board.getBoard();
         for(int index = 0; index < 24; ++index) {
            // All 24 pile slots are written; those past the given cards become 0.
            board.pileData[index] = index < pile.length ? pile[index] : 0;
         }

         Board.pileCount = pile.length;
         // -1 leaves no pile card turned up.
         Board.pileIndex = -1;
         // Exactly four foundation bytes are copied, so stash must hold at least four.
         System.arraycopy(stash, 0, board.stashData, 0, 4);
         for(int column = 0; column < 7; ++column) {
            for(int row = 0; row < 20; ++row) {
               // Seven columns of 20 rows are overwritten; missing columns and rows become 0, and
               // rows past 20 in a given column are ignored.
               board.columnData[column][row] = column < columns.length && row < columns[column].length ? columns[column][row] : 0;
            }
         }
      });
   }

   // the shown screen's text lines fit the screen, and there is more than one
   public static void assertWrapped() {
      assertTrue(screen().textLines.length > 1);
      for(String line : screen().textLines) {
         // drawTextWidth with a null Graphics serves here only to measure; each line must leave 8
         // pixels of the screen's width free.
         assertTrue(line, GameMidlet.drawTextWidth(null, line, 0, 0) <= GameScreen.screenWidth - 8);
      }
   }
}
