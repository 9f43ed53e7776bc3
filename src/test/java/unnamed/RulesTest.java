/*
 * Checks the game's rules by calling its methods directly on a running MIDlet whose menu stays
 * shown: the promotion cache, saving and loading the board, placing and moving cards, automatic
 * moves, cursor actions, screen switching, soft-key highlights, image modes, the font cache and
 * text wrapping. Positions are laid out with Host.position, and the rule methods are called on a
 * separate GameScreen2 built at start. The promotion address points at a port where nothing
 * listens, so the fetch fails and no promotion is kept.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Host.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The rules the jobs rest on, checked on the hosted MIDlet while its menu shows.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
   /**
    * Rank 5 of suit 0 with bit 64 set: a face-down card.
    */
   static final byte DOWN_CARD = 64 | 5;
   /**
    * Built on the event thread at start, apart from the canvas's own game.
    */
   static GameScreen2 game;

   @BeforeClass
   public static void start() throws Exception {
      // Free-Levels 5 is read back later as levelLimit.
      Host.start(jad("Promo-Image-URL: http://127.0.0.1:1/none.png", "Free-Levels: 5"));
      toMenu();
      run(() -> game = new GameScreen2());
   }

   static byte[] column(int index) {
      // Only the first four rows, enough for the positions used here.
      return Arrays.copyOf(Board.getBoard().columnData[index], 4);
   }

   @Test
   public void aFetchThatFailsLeavesNoPromotion() throws Exception {
      // After the failed fetch no tasks are pending, no image is ready and a new game starts in
      // state 0.
      assertEquals(0, canvas().pendingTasks);
      assertFalse(GameMidlet.fontCache.isAdReady());
      assertEquals(0, game.state);
   }

   @Test
   public void cacheInitKeepsOneOrderAndRemoveWithdrawsTheImage() throws Exception {
      // Calling init twice must still leave six entries named rms_mg_1 to rms_mg_6 in order, with
      // no duplicates.
      Cache.init();
      Cache.init();
      RmsEntry entry = RmsEntry.head;
      for(int index = 1; index <= 6; ++index, entry = entry.next) {
         assertEquals("rms_mg_" + index, entry.recordName);
      }

      assertNull(entry);
      // The first entry holds the zone id; values come from the descriptor, and an unknown key
      // gives null.
      assertEquals(Cache.zoneIdKey, RmsEntry.head.key);
      assertEquals("1000", Cache.getValue(Cache.zoneIdKey));
      assertEquals("http://127.0.0.1:1/none.png", Cache.getValue(Cache.imageKey));
      assertNull(Cache.getValue("Unknown"));
      // The fourth entry holds the promotion image.
      RmsEntry image = RmsEntry.head.next.next.next;
      byte[] sheet = readAll("/k15.hex");
      // Skips the two-byte frame count and two nine-byte frame records, leaving the PNG of a sheet
      // with two frames.
      byte[] png = Arrays.copyOfRange(sheet, 2 + 2 * 9, sheet.length);
      image.saveImage(png);
      assertTrue(GameMidlet.fontCache.isAdReady());
      // Setting the image key to REMOVE withdraws the image and empties its record.
      RmsEntry.setValue(Cache.imageKey, "REMOVE");
      assertFalse(GameMidlet.fontCache.isAdReady());
      assertEquals(0, GameMidlet.readRecord(image.recordName).length);
   }

   static byte[] readAll(String path) throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      java.io.InputStream in = GameMidlet.getResourceStream(path);
      // Byte by byte until read returns -1.
      for(int next = in.read(); next >= 0; next = in.read()) {
         out.write(next);
      }

      return out.toByteArray();
   }

   @Test
   public void boardSavesAndLoadsTheWholeDeal() throws Exception {
      Board board = Board.getBoard();
      // reset deals a fresh board; pile index 3 is set so the save must carry it.
      board.reset();
      Board.pileIndex = 3;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      board.save(new DataOutputStream(bytes));
      byte[][] columns = new byte[7][];
      for(int index = 0; index < 7; ++index) {
         columns[index] = board.columnData[index].clone();
      }

      byte[] pile = board.pileData.clone();
      int deals = Board.levelCount;
      // A second reset deals a different board and clears the saved flag, so each value checked
      // after load can only come from the bytes.
      board.reset();
      Board.savedGameExists = false;
      board.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
      assertArrayEquals(columns, board.columnData);
      assertArrayEquals(pile, board.pileData);
      assertEquals(3, Board.pileIndex);
      assertEquals(24, Board.pileCount);
      // Loading restores the deal without counting a new one, and marks a saved game as present.
      assertEquals(deals, Board.levelCount);
      assertTrue(Board.savedGameExists);
   }

   @Test
   public void aFailedLoadFallsBackToAFreshDeal() throws Exception {
      // A five-byte record that the load can't complete.
      GameMidlet.writeRecord("rms_data", new byte[]{0, 0, 0, 7, 1});
      GameMidlet.unlockedLevel = 4;
      // The board is emptied so the fresh deal that follows is visible.
      position(new byte[0], new byte[4]);
      int deals = Board.levelCount;
      GameMidlet.loadProgress();
      // The failed load resets progress to level 1 and deals a new board, counted once; column 6's
      // top card at row 6 is face up with a nonzero value.
      assertEquals(1, GameMidlet.unlockedLevel);
      assertEquals(1, GameMidlet.currentLevel);
      assertEquals(deals + 1, Board.levelCount);
      assertEquals(24, Board.pileCount);
      assertTrue(Board.getBoard().columnData[6][6] > 0 && Board.getBoard().columnData[6][6] < 64);
   }

   @Test
   public void tryPlaceFollowsRankColourKingAndFoundationOrder() throws Exception {
      // Target 9 is column 0 with the king of suit 0, 10 is the empty column 1, 11 is column 2
      // topped by a face-down card, and 4 is the first foundation.
      position(new byte[0], new byte[4], new byte[]{card(13, 0)}, new byte[0], new byte[]{DOWN_CARD});
      // The queen of suit 1 is refused on the king of suit 0, so suits 0 and 1 share a colour; the
      // jack is refused by rank.
      assertFalse(game.tryPlace(9, card(12, 1)));
      assertFalse(game.tryPlace(9, card(11, 2)));
      assertTrue(game.tryPlace(9, card(12, 2)));
      assertArrayEquals(new byte[]{card(13, 0), card(12, 2), 0, 0}, column(0));
      // An empty column takes only a king.
      assertFalse(game.tryPlace(10, card(12, 3)));
      assertTrue(game.tryPlace(10, card(13, 3)));
      assertFalse(game.tryPlace(11, card(4, 2)));
      // A foundation takes the ace first, then the next rank up; the three is refused on the ace.
      assertFalse(game.tryPlace(4, card(2, 0)));
      assertTrue(game.tryPlace(4, card(1, 0)));
      assertFalse(game.tryPlace(4, card(3, 0)));
      assertTrue(game.tryPlace(4, card(2, 0)));
      assertArrayEquals(new byte[]{card(2, 0), 0, 0, 0}, Board.getBoard().stashData);
   }

   @Test
   public void moveSelectedMovesWholeRunsAndOnlyKingsToEmptyColumns() throws Exception {
      position(new byte[0], new byte[4], new byte[]{card(13, 0)}, new byte[]{DOWN_CARD, card(12, 2), card(11, 1)}, new byte[0],
            new byte[]{DOWN_CARD, card(13, 3), card(12, 0)}, new byte[]{card(5, 0), card(9, 2)}, new byte[]{card(12, 2), card(11, 0)});
      // Column 1's queen and jack form a face-up run of 2; column 4's five and nine don't follow
      // each other, so its run is 1.
      assertEquals(2, game.runLength(1));
      assertEquals(1, game.runLength(4));
      game.selected = 10;
      game.cursor = 9;
      // Selecting column 1 and aiming at column 0 moves the whole run onto the king, leaving the
      // face-down card.
      assertTrue(game.moveSelected());
      assertArrayEquals(new byte[]{card(13, 0), card(12, 2), card(11, 1), 0}, column(0));
      assertArrayEquals(new byte[]{DOWN_CARD, 0, 0, 0}, column(1));
      game.selected = 12;
      game.cursor = 11;
      // Column 3's king-led run moves into the empty column 2.
      assertTrue(game.moveSelected());
      assertArrayEquals(new byte[]{card(13, 3), card(12, 0), 0, 0}, column(2));
      game.selected = 14;
      game.cursor = 13;
      // Column 5's queen fails both on the nine in column 4 and on the empty column 6, and stays
      // put.
      assertFalse(game.moveSelected());
      game.cursor = 15;
      assertFalse(game.moveSelected());
      assertArrayEquals(new byte[]{card(12, 2), card(11, 0), 0, 0}, column(5));
      // Here face-down cards must not travel: the jack can't go on the king by rank, and the queen
      // over a face-down king can't enter an empty column.
      position(new byte[0], new byte[4], new byte[]{card(13, 1)}, new byte[]{64 | 12, card(11, 0)}, new byte[0], new byte[]{64 | 13, card(12, 0)});
      game.selected = 10;
      game.cursor = 9;
      assertFalse(game.moveSelected());
      game.selected = 12;
      game.cursor = 11;
      assertFalse(game.moveSelected());
      assertArrayEquals(new byte[]{64 | 13, card(12, 0), 0, 0}, column(3));
   }

   @Test
   public void autoMoveTakesTheWasteFirstAndTheDealIsCompleteWhenAllIsUp() throws Exception {
      position(new byte[]{card(1, 2)}, new byte[4], new byte[]{card(1, 0)}, new byte[]{card(1, 1)});
      Board.pileIndex = 0;
      assertFalse(game.isComplete());
      // The turned pile card goes first, the ace of suit 2 to foundation 2, then the two column
      // aces, then nothing is left to move.
      assertTrue(game.autoMove());
      assertEquals(card(1, 2), Board.getBoard().stashData[2]);
      assertTrue(game.autoMove());
      assertTrue(game.autoMove());
      assertFalse(game.autoMove());
      // Complete once no card is face down; a single face-down card makes it incomplete.
      assertTrue(game.isComplete());
      position(new byte[0], new byte[4], new byte[0], new byte[]{DOWN_CARD});
      assertFalse(game.isComplete());
   }

   @Test
   public void selectCursorTurnsPicksFlipsAndDrops() throws Exception {
      position(new byte[]{card(1, 3), card(7, 3)}, new byte[]{card(2, 0), card(1, 1), 0, 0}, new byte[]{DOWN_CARD}, new byte[]{card(1, 2)}, new byte[]{card(3, 2)});
      game.selected = -1;
      game.cursor = 1;
      // Cursor 1 is the pile: selecting it turns to index 0, then 1, then back to -1.
      for(int turn : new int[]{0, 1, -1}) {
         game.selectCursor();
         assertEquals(turn, Board.pileIndex);
      }

      // Turning again shows the ace of suit 3; selecting it at cursor 2 sends it straight to
      // foundation 3 without leaving a selection.
      game.selectCursor();
      game.cursor = 2;
      game.selectCursor();
      assertEquals(card(1, 3), Board.getBoard().stashData[3]);
      assertEquals(-1, game.selected);
      game.cursor = 5;
      // Selecting foundation 1 with nothing held leaves nothing selected.
      game.selectCursor();
      assertEquals(-1, game.selected);
      game.cursor = 9;
      // Selecting the face-down card in column 0 turns it up.
      game.selectCursor();
      assertEquals(card(5, 0), column(0)[0]);
      game.cursor = 10;
      // The ace in column 1 goes straight to foundation 2.
      game.selectCursor();
      assertEquals(card(1, 2), Board.getBoard().stashData[2]);
      game.cursor = 4;
      // Foundation 0's top card can be picked up and put back by selecting it again.
      game.selectCursor();
      assertEquals(4, game.selected);
      game.selectCursor();
      assertEquals(-1, game.selected);
      game.selectCursor();
      game.cursor = 11;
      // Dropping the two on column 2's three leaves the ace as foundation 0's top card.
      game.selectCursor();
      assertArrayEquals(new byte[]{card(3, 2), card(2, 0), 0, 0}, column(2));
      assertEquals(card(1, 0), Board.getBoard().stashData[0]);
   }

   @Test
   public void switchingResetsTheFrameDelayBeforeTheScreenSetsItsOwnAndTheTrialCapsFreeLevelsAtTwo() throws Exception {
      int frames = screen().frameCounter;
      settle();
      // The counter grows while the screen runs, showing the loop is live.
      assertTrue(screen().frameCounter > frames);
      run(() -> {
         // The help screen (7) gets the default delay, overriding the 7 set just before; the
         // gallery (6) sets 200 of its own.
         GameCanvas.setFrameDelay(7);
         canvas().switchTo(7);
      });
      assertEquals(GameCanvas.defaultFrameDelay, GameCanvas.getFrameDelay());
      run(() -> canvas().switchTo(6));
      assertEquals(200, GameCanvas.getFrameDelay());
      assertEquals(5, GameMidlet.fontCache.levelLimit);
      // With level 3 unlocked, starting the game shows the trial screen (15) even though
      // levelLimit is 5.
      GameMidlet.unlockedLevel = 3;
      run(() -> canvas().switchTo(5));
      assertEquals(15, screen().screenMode);
      // Progress is restored before returning to the menu for later tests.
      GameMidlet.unlockedLevel = 1;
      run(() -> canvas().switchTo(3));
      waitMode(3);
   }

   @Test
   public void softKeyLabelsHighlightOnPressAndSendTheKeyOnlyWhenReleasedInside() throws Exception {
      run(() -> canvas().switchTo(6));
      waitFor(() -> canvas().leftBounds[2] > 0);
      org.microemu.DisplayAccess display = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess();
      // A press inside the left soft key's label highlights only that label.
      display.pointerPressed(3, 212);
      settle();
      assertTrue(canvas().highlightActive && canvas().leftHighlighted && !canvas().rightHighlighted);
      // Releasing outside clears the highlight without sending the key, so the gallery stays; a
      // tap inside sends it and returns to the menu.
      display.pointerReleased(100, 100);
      settle();
      assertFalse(canvas().highlightActive);
      assertEquals(6, screen().screenMode);
      tap(3, 212);
      waitMode(3);
   }

   @Test
   public void imageModesBrightenOrDimThePixels() throws Exception {
      // Mode 64 keeps every image opaque; per applyMode a green of 100 becomes 177 when brightened
      // and 50 when dimmed, so these checks need a top-left green strictly between 0 and 255.
      int plain = green(BitmapFont.loadWithMode("/k01.hex", 64));
      assertTrue(green(BitmapFont.loadWithMode("/k01.hex", 64 | 16)) > plain);
      assertTrue(green(BitmapFont.loadWithMode("/k01.hex", 64 | 4096)) > plain);
      assertTrue(green(BitmapFont.loadWithMode("/k01.hex", 64 | 2048)) < plain);
   }

   static int green(BitmapFont font) {
      int[] rgb = new int[1];
      font.createImage(0).getRGB(rgb, 0, 1, 0, 0, 1, 1);
      // Shifting by 8 and masking takes the green channel.
      return rgb[0] >> 8 & 0xff;
   }

   @Test
   public void theFontCacheKeepsOneObjectPerPathAndModeUntilCleagreen() throws Exception {
      BitmapFont font = BitmapFont.load("/k14.hex");
      // The same path and mode return the same object; another mode gets its own entry.
      assertSame(font, BitmapFont.load("/k14.hex"));
      assertNotSame(font, BitmapFont.loadWithMode("/k14.hex", 512));
      // After clearing, the next load builds a new font.
      GameMidlet.clearCaches();
      assertEquals(0, GameMidlet.cacheNames.length);
      assertNotSame(font, BitmapFont.load("/k14.hex"));
      // A file that doesn't load gives zero frames, since the constructor's catch leaves frames
      // empty.
      assertEquals(0, new BitmapFont(0, "/k50.hex").frameCount());
   }

   @Test
   public void textsAreSegmentsOfTheShippedFilesAndWrapAtTheScreenWidth() throws Exception {
      // "AB" is 13 pixels wide in the default font.
      assertEquals(13, GameMidlet.drawTextWidth(null, "AB", 0, 0));
      // Segment 4 of one file names another file, and text 20 is segment 20 of that file.
      assertEquals("/k46.hex", GameMidlet.readSegment(4, "/k60.hex"));
      assertEquals(GameMidlet.readText(20), GameMidlet.readSegment(20, "/k46.hex"));
      String help = GameMidlet.readText(21);
      // The help text wrapped to 168 pixels gives more lines than its own breaks, each fitting and
      // none starting with a space.
      String[] lines = GameMidlet.wrapText(help, 168);
      assertTrue(lines.length > help.split("\n").length);
      for(String line : lines) {
         assertTrue(line, GameMidlet.drawTextWidth(null, line, 0, 0) <= 168 && !line.startsWith(" "));
      }
   }
}
