package unnamed;

import static org.junit.Assert.fail;

import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

// Hosts the real MIDlet in MicroEmulator's Headless runner and drives it through the emulator's display.
public final class Host {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
   public static final Vector<String> log = new Vector<String>();

   public static void start() throws Exception {
      start("src/main/jad/solitaire.jad");
   }

   public static void start(String jad) throws Exception {
      Logger.addAppender(new LoggerAppender() {
         public void append(LoggingEvent event) {
            log.add(String.valueOf(event.getMessage()));
         }
      });
      Headless.main(new String[]{"--appclassloader", "system", "unnamed.GameMidlet", "--propertiesjad", jad});
      waitFor(new Callable<Boolean>() {
         public Boolean call() {
            return GameMidlet.currentScreen != null && GameMidlet.currentScreen.screen != null;
         }
      });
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
      for(long end = System.currentTimeMillis() + 15000L; System.currentTimeMillis() < end; Thread.sleep(20L)) {
         try {
            if (condition.call()) {
               return;
            }
         } catch (NullPointerException e) {
         }
      }

      fail("timed out waiting");
   }

   // runs on the emulator's event thread, between frames
   public static void run(final Runnable task) throws Exception {
      final boolean[] done = new boolean[1];
      Display.getDisplay(GameMidlet.sMain).callSerially(new Runnable() {
         public void run() {
            task.run();
            done[0] = true;
         }
      });
      waitFor(new Callable<Boolean>() {
         public Boolean call() {
            return done[0];
         }
      });
   }

   // waits until the events sent so far are handled and a few frames have been drawn
   public static void settle() throws Exception {
      for(int frame = 0; frame < 3; ++frame) {
         run(new Runnable() {
            public void run() {
            }
         });
         Thread.sleep(GameCanvas.getFrameDelay() + 10);
      }
   }

   public static void key(int code) throws Exception {
      display().keyPressed(code);
      display().keyReleased(code);
      settle();
   }

   public static void hold(int code, long millis) throws Exception {
      display().keyPressed(code);
      Thread.sleep(millis);
      display().keyReleased(code);
      settle();
   }

   public static void tap(int x, int y) throws Exception {
      display().pointerPressed(x, y);
      settle();
      display().pointerReleased(x, y);
      settle();
   }

   public static void drag(int x, int y, int toY) throws Exception {
      display().pointerPressed(x, y);
      settle();
      for(int step = 1; step <= 4; ++step) {
         display().pointerDragged(x, y + (toY - y) * step / 4);
         settle();
      }

      display().pointerReleased(x, toY);
      settle();
   }

   // waits for a GameScreen mode (5: the game) whose menu, if it has one, takes keys
   public static void waitMode(final int mode) throws Exception {
      waitFor(new Callable<Boolean>() {
         public Boolean call() {
            if (mode == 5) {
               return game() != null;
            }

            GameScreen screen = screen();
            return screen.screenMode == mode && (mode != 3 && mode != 13 || screen.phase == 2);
         }
      });
   }

   // start, language menu, English main menu
   public static void toMenu() throws Exception {
      waitMode(13);
      key(FIRE);
      waitMode(3);
   }

   public static int pixel(int x, int y) {
      int[] rgb = new int[1];
      ((J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xffffff;
   }
}
