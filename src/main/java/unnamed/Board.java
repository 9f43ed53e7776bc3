/*
 * Holds one Klondike deal as byte arrays, along with the counters around it. getBoard() creates
 * the single instance on first use. reset() shuffles the static deck and deals it into seven
 * 20-row columns, an emptied four-slot stash and a 24-card pile. save() and load() move the static
 * counters and the instance arrays through a data stream in one fixed order, and both mark that a
 * saved game exists.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// The current deal. Cards: rank 1-13 in the low nibble, suit in bits 4-5, 64 = face down.
public final class Board {
   /**
    * This is static and shared; reset() rebuilds and shuffles it, then deals 28 cards to the
    * columns and the last 24 to the pile.
    */
   public static byte[] deck = new byte[52];
   public static int levelCount = 0;
   public static int solvedCount = 0;
   public static int pileCount = 0;
   public static int pileIndex = -1;
   public static boolean savedGameExists = false;
   private static Board board;
   public byte[] pileData = new byte[24];
   public byte[] stashData = new byte[4];
   public byte[][] columnData = new byte[7][20];

   public static final Board getBoard() {
      if (board == null) {
         board = new Board();
      }

      return board;
   }

   // shuffles the deck and deals Klondike: column i gets i face-down cards and one face-up
   public final void reset() {
      for(int index = 0; index < deck.length; ++index) {
         // Index 14 gives suit 1 and rank 2, so its byte is (1 << 4) + 2 = 18.
         deck[index] = (byte)((index / 13 << 4) + index % 13 + 1);
      }

      for(int index = deck.length - 1; index > 0; --index) {
         int other = GameMidlet.randomInt(index + 1);
         byte card = deck[index];
         deck[index] = deck[other];
         deck[other] = card;
      }

      int next = 0;
      for(int column = 0; column < this.columnData.length; ++column) {
         for(int row = 0; row < this.columnData[column].length; ++row) {
            // Rows past the column number stay 0 as empty slots, and the face-down flag 64 is OR'd
            // onto every dealt row above the last one.
            this.columnData[column][row] = row > column ? 0 : (byte)(deck[next++] | (row < column ? 64 : 0));
         }
      }

      for(int suit = 0; suit < this.stashData.length; ++suit) {
         this.stashData[suit] = 0;
      }

      // next is 28 here, so the 24 remaining cards fill pileData exactly.
      System.arraycopy(deck, next, this.pileData, 0, deck.length - next);
      pileCount = deck.length - next;
      pileIndex = -1;
      ++levelCount;
   }

   /**
    * This writes four ints, then 24, 4 and 7 × 20 bytes, 184 bytes in all, and load() must read
    * them back in exactly this order.
    */
   public final void save(DataOutputStream output) throws IOException {
      output.writeInt(levelCount);
      output.writeInt(solvedCount);
      output.writeInt(pileCount);
      output.writeInt(pileIndex);
      output.write(this.pileData);
      output.write(this.stashData);
      for(int column = 0; column < this.columnData.length; ++column) {
         output.write(this.columnData[column]);
      }

      savedGameExists = true;
   }

   public final void load(DataInputStream input) throws IOException {
      levelCount = input.readInt();
      solvedCount = input.readInt();
      pileCount = input.readInt();
      pileIndex = input.readInt();
      // readFully fills each array completely or throws EOFException on a short stream, and by
      // then the counters above are already replaced.
      input.readFully(this.pileData);
      input.readFully(this.stashData);
      for(int column = 0; column < this.columnData.length; ++column) {
         input.readFully(this.columnData[column]);
      }

      savedGameExists = true;
   }
}
