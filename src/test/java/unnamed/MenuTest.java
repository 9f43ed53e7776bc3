/*
 * Walks the main menu on one hosted MIDlet in test-name order: choosing items with keys and taps,
 * the background gallery, the help text, the More games link, the secret inputs and exit. Each
 * test expects the main menu that the previous one left, and the last test ends the MIDlet, so
 * none can run alone. Progress is set before the menu appears so the gallery has backgrounds to
 * page through.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes the a_ to f_ prefixes the run order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   static final int WHITE = 0xffffff;

   @BeforeClass
   public static void start() throws Exception {
      Host.start();
      // progress as saved after three solved deals: three backgrounds unlocked
      GameMidlet.currentLevel = 4;
      toMenu();
   }

   @Test
   public void a_startReachesMainMenuWhereKeysAndTapsChooseEnabledItems() throws Exception {
      assertEquals("New game", GameMidlet.readText(1));
      key(FIRE);
      assertEquals(3, screen().screenMode);
      assertEquals(2, screen().phase);
      key(DOWN);
      key(DOWN);
      key(UP);
      assertEquals(1, screen().selectedIndex);
      // The menu's top plus two item heights and 4 pixels lands on item 2, the one that opens the
      // gallery (mode 6).
      tap(88, (screen().centerY + (screen().scrollPos >> 5)) + 2 * (GameScreen.fontHeight + GameScreen.lineHeight) + 4);
      waitMode(6);
   }

   @Test
   public void b_galleryShowsTheUnlockedBackgroundsWithBlinkingLabels() throws Exception {
      assertEquals(1, screen().galleryIndex);
      key(RIGHT);
      key(RIGHT);
      assertEquals(3, screen().galleryIndex);
      key(RIGHT);
      assertEquals(1, screen().galleryIndex);
      key(LEFT);
      assertEquals(3, screen().galleryIndex);
      int[] expected = new int[1];
      // The expected colour comes from the third sheet loaded opaque (mode 64), the same picture
      // the gallery should be drawing.
      BitmapFont.loadIndexed(3, 64).createImage(0).getRGB(expected, 0, 1, 88, 100, 1, 1);
      assertEquals(expected[0] & WHITE, pixel(88, 100));
      // The blink test samples the bottom-left corner, where the label is drawn.
      assertTrue(blinks(3, 214, WHITE));
      key(GameCanvas.leftSoftKey);
      waitMode(3);
   }

   @Test
   public void c_helpScrollsByKeysAndDragWithBlinkingArrows() throws Exception {
      choose(3);
      waitMode(7);
      waitFor(() -> screen().phase == 2);
      assertWrapped();
      // Holding DOWN scrolls the text upward, taking scrollTarget below zero; the long UP hold
      // scrolls it back until it stops at 0.
      hold(DOWN, 400);
      assertTrue(screen().scrollTarget < 0);
      assertTrue(blinks(87, 5, WHITE));
      hold(UP, 1500);
      assertEquals(0, screen().scrollTarget);
      // An upward drag also scrolls, and does not leave the help screen.
      drag(88, 150, 60);
      assertTrue(screen().scrollTarget < 0);
      assertEquals(7, screen().screenMode);
      key(FIRE);
      waitMode(3);
   }

   @Test
   public void d_moreGamesOpensTheLink() throws Exception {
      log.clear();
      choose(4);
      // The link shows in the log once the MIDlet asks the platform to open it.
      waitFor(() -> log.toString().contains("http://127.0.0.1:8000/games.html"));
      waitMode(3);
   }

   @Test
   public void e_secretKeysAndCornerTapsFlashTheScreenOnce() throws Exception {
      boolean[] flashed = new boolean[2];
      // A separate thread polls the display nonstop, catching a flash too short to land on one of
      // settle's samples.
      Thread watch = new Thread(() -> {
         while(!flashed[1]) {
            flashed[0] |= pixel(0, 219) == WHITE;
         }
      });
      watch.start();
      // The six-key sequence entered on the main menu sets the unlock flag.
      for(int code : new int[]{42, 54, 57, 54, 57, 42}) {
         key(code);
      }

      assertTrue(GameScreen.cheatUnlocked);
      // Cleared so the corner taps below must set it again on their own.
      GameScreen.cheatUnlocked = false;
      // Corners tapped in the order top-left, bottom-right, top-right, bottom-left.
      for(int[] corner : new int[][]{{5, 5}, {171, 215}, {171, 5}, {5, 215}}) {
         tap(corner[0], corner[1]);
      }

      flashed[1] = true;
      watch.join();
      assertTrue(GameScreen.cheatUnlocked);
      assertTrue(flashed[0]);
      assertEquals(3, screen().screenMode);
   }

   @Test
   public void f_exitEndsTheMidlet() throws Exception {
      choose(5);
      waitFor(() -> log.toString().contains("notifyDestroyed"));
      // Destroying the MIDlet clears the current screen.
      assertNull(GameMidlet.currentScreen);
   }
}
