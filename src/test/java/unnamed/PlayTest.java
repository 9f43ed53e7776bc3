/*
 * Plays one game session across the tests in name order, each starting from the screen and board
 * the previous test left. Cards are laid out with Host.position and then moved by keys or taps,
 * and the board arrays are checked afterwards. The session goes from the first shuffled deal
 * through pausing, quitting with a save, continuing, a new game over a saved one and two solved
 * deals, the second of which brings the trial screen.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// One game's life, in order: deal, play, pause, continue, new game, solving, trial.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   /**
    * Values of game().state as the tests reach them; state 0 is the deal waiting for FIRE before
    * play.
    */
   static final int PLAY = 3, PAUSE = 4, SOLVED = 5, PREVIEW = 6;

   @BeforeClass
   public static void start() throws Exception {
      Host.start();
      toMenu();
   }

   static void position(byte[] pile, byte[] stash, byte[]... columns) throws Exception {
      Host.position(pile, stash, columns);
      run(() -> {
         // Cursor 9 is column 0 and -1 means nothing picked up, so every laid-out position starts
         // from the same place.
         game().cursor = 9;
         game().selected = -1;
      });
   }

   static void startDeal() throws Exception {
      waitMode(5);
      key(FIRE);
      waitFor(() -> game().state == PLAY);
   }

   static void solveByKeys() throws Exception {
      startDeal();
      position(new byte[0], new byte[]{card(13, 0), card(13, 1), card(13, 2), card(12, 3)}, new byte[]{card(13, 3)});
      // The lone king of suit 3 in column 0 is picked up; UP and five RIGHTs bring the cursor to
      // 7, the foundation holding the queen of suit 3, and dropping it there fills all four.
      key(FIRE);
      key(UP);
      key(RIGHT);
      key(RIGHT);
      key(RIGHT);
      key(RIGHT);
      key(RIGHT);
      assertEquals(7, game().cursor);
      key(FIRE);
      waitFor(() -> game().state == SOLVED);
   }

   @Test
   public void a_newGameDealsAShuffledDealAndRunsTheMidAd() throws Exception {
      // DOWN moves from the first item to "New game".
      key(DOWN);
      key(FIRE);
      waitMode(5);
      assertEquals(0, game().state);
      assertEquals(1, Board.levelCount);
      boolean[] seen = new boolean[64];
      // Column c holds c + 1 cards, and every card but the top one carries bit 64.
      for(int column = 0; column < 7; ++column) {
         for(int row = 0; row <= column; ++row) {
            byte card = Board.getBoard().columnData[column][row];
            assertEquals(row < column, card >= 64);
            // The low six bits name the card, so the 28 column cards plus 24 pile cards must give
            // 52 distinct values for a full deck without repeats.
            seen[card & 63] = true;
         }
      }

      for(int index = 0; index < 24; ++index) {
         seen[Board.getBoard().pileData[index]] = true;
      }

      int distinct = 0;
      for(int index = 0; index < 64; ++index) {
         distinct += seen[index] ? 1 : 0;
      }

      assertEquals(52, distinct);
      // the deal's start ran the Vserv "mid" slot, which handed the screen back to the canvas
      Field manager = AdManager.class.getDeclaredField("manager");
      manager.setAccessible(true);
      assertNotNull(manager.get(canvas().adHandler));
      assertSame(canvas(), Display.getDisplay(GameMidlet.sMain).getCurrent());
      key(FIRE);
      waitFor(() -> game().state == PLAY);
   }

   @Test
   public void b_playByKeys() throws Exception {
      // Pile: ace and jack of suit 0; column 0: king of suit 0; column 1: a face-down five of suit
      // 1 under the queen of suit 2.
      position(new byte[]{card(1, 0), card(11, 0)}, new byte[4], new byte[]{card(13, 0)}, new byte[]{(byte)(card(5, 1) | 64), card(12, 2)});
      key(RIGHT);
      key(FIRE);
      key(LEFT);
      key(FIRE);
      // The queen was picked from column 1 and dropped on the king in column 0.
      assertArrayEquals(new byte[]{card(13, 0), card(12, 2), 0}, java.util.Arrays.copyOf(Board.getBoard().columnData[0], 3));
      key(RIGHT);
      // FIRE on the face-down card left in column 1 turns it up, clearing bit 64.
      key(FIRE);
      assertEquals(card(5, 1), Board.getBoard().columnData[1][0]);
      key(UP);
      key(LEFT);
      assertEquals(1, game().cursor);
      // Each FIRE on the pile turns the next card: index 0, then 1, then past the last back to -1.
      key(FIRE);
      key(FIRE);
      assertEquals(1, Board.pileIndex);
      key(FIRE);
      assertEquals(-1, Board.pileIndex);
      // The ace is turned, the cursor moves right to it and FIRE sends it to the first foundation,
      // leaving one card in the pile.
      key(FIRE);
      key(RIGHT);
      key(FIRE);
      assertEquals(card(1, 0), Board.getBoard().stashData[0]);
      assertEquals(1, Board.pileCount);
      // The jack is turned, picked up, carried down to column 0 and dropped on the queen.
      key(LEFT);
      key(FIRE);
      key(RIGHT);
      key(FIRE);
      key(DOWN);
      key(LEFT);
      key(FIRE);
      assertEquals(card(11, 0), Board.getBoard().columnData[0][2]);
      assertEquals(0, Board.pileCount);
   }

   @Test
   public void c_playByTaps() throws Exception {
      position(new byte[]{card(2, 3)}, new byte[4], new byte[]{card(13, 0)}, new byte[]{card(12, 2)});
      // Taps on column 1's queen and then column 0 move it onto the king; a tap at the top left
      // turns the pile's first card.
      tap(41, 40);
      tap(17, 40);
      assertEquals(card(12, 2), Board.getBoard().columnData[0][1]);
      tap(17, 10);
      assertEquals(0, Board.pileIndex);
   }

   @Test
   public void d_fireHeldMovesCardsToTheFoundations() throws Exception {
      // The turned three of suit 1 goes onto the two on foundation 1 and the king in column 0 onto
      // the queen on foundation 0, while the face-down four stays.
      position(new byte[]{card(3, 1)}, new byte[]{card(12, 0), card(2, 1), 0, 0}, new byte[]{card(13, 0)}, new byte[]{(byte)(card(4, 1) | 64)});
      run(() -> Board.pileIndex = 0);
      // 1600 ms held is long enough for both moves to repeat.
      hold(FIRE, 1600);
      assertArrayEquals(new byte[]{card(13, 0), card(3, 1), 0, 0}, Board.getBoard().stashData);
      assertEquals(0, Board.pileCount);
   }

   @Test
   public void e_pauseSoftKeysAndQuit() throws Exception {
      // Pausing the MIDlet from outside, as an interruption would, puts the game in PAUSE.
      MIDletBridge.getMIDletAccess().pauseApp();
      waitFor(() -> game().state == PAUSE);
      key(GameCanvas.leftSoftKey);
      assertEquals(PLAY, game().state);
      key(GameCanvas.rightSoftKey);
      assertEquals(PAUSE, game().state);
      // Taps wait until the right soft key's bounds have been drawn; the tap inside them quits to
      // the menu and saves the deal.
      waitFor(() -> canvas().rightBounds[2] > 0);
      tap(170, 212);
      waitMode(3);
      assertTrue(Board.savedGameExists);
      assertTrue(GameMidlet.readRecord("rms_data").length > 0);
   }

   @Test
   public void f_continueBringsBackTheSavedDeal() throws Exception {
      // Column 0 is copied before the board is wiped, to compare with what Continue brings back.
      byte[] column = Board.getBoard().columnData[0].clone();
      // a restart: the deal in memory is gone and the start loads the saved one
      run(() -> {
         Board.getBoard().reset();
         GameMidlet.loadProgress();
      });
      // Item 0 is Continue.
      choose(0);
      waitMode(5);
      assertArrayEquals(column, game().columns[0]);
   }

   @Test
   public void g_newGameWithASavedDealAsksYesOrNo() throws Exception {
      // The first press pauses and the second quits, as in e_.
      key(GameCanvas.rightSoftKey);
      key(GameCanvas.rightSoftKey);
      waitMode(3);
      int deals = Board.levelCount;
      choose(1);
      // New game over a saved deal asks first (mode 9); the right key declines without dealing,
      // and the left key accepts and counts a new deal.
      waitMode(9);
      assertWrapped();
      key(GameCanvas.rightSoftKey);
      waitMode(3);
      assertEquals(deals, Board.levelCount);
      choose(1);
      waitMode(9);
      key(GameCanvas.leftSoftKey);
      waitMode(5);
      assertEquals(deals + 1, Board.levelCount);
   }

   @Test
   public void h_solvingShowsTheRewardAndDealsTheNext() throws Exception {
      int deals = Board.levelCount;
      solveByKeys();
      // Solving the first deal unlocks level 2 and deals the next at once.
      assertEquals(2, GameMidlet.unlockedLevel);
      assertEquals(1, Board.solvedCount);
      assertEquals(deals + 1, Board.levelCount);
      // FIRE goes from the solved screen to the preview and again to the waiting new deal.
      key(FIRE);
      assertEquals(PREVIEW, game().state);
      key(FIRE);
      waitFor(() -> game().state == 0);
      assertEquals(2, GameMidlet.currentLevel);
      java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(GameMidlet.readRecord("rms_data")));
      // The saved record's first and third ints both read 2 after this solve; the second is
      // skipped.
      assertEquals(2, saved.readInt());
      saved.readInt();
      assertEquals(2, saved.readInt());
   }

   @Test
   public void i_pastTheFreeLevelsTheTrialScreenComes() throws Exception {
      // The second solve goes past the free levels, so the next FIRE presses lead to the trial
      // screen (mode 15).
      solveByKeys();
      key(FIRE);
      key(FIRE);
      waitMode(15);
      assertWrapped();
      assertFalse(canvas().registered);
      log.clear();
      // The right soft key opens the More games link; the left key returns to the menu, and
      // Continue leads back to the trial.
      key(GameCanvas.rightSoftKey);
      waitFor(() -> log.toString().contains("http://127.0.0.1:8000/games.html"));
      key(GameCanvas.leftSoftKey);
      waitMode(3);
      choose(0);
      waitMode(15);
   }
}
