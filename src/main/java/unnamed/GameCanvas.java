/*
 * Drives the game's display. A background thread repaints and then sleeps frameDelay milliseconds
 * per frame, and each paint draws either a GameScreen2 deal or a GameScreen before switching to
 * whatever mode that object reports. Key events go to whichever of the two is active, together
 * with their game action. Touches that begin on the left or right soft-key rectangle become
 * soft-key presses on release; other touches go to the deal or are left as flags for screens to
 * read. switchTo resets the frame delay and the soft-key rectangles for each new screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The game's full-screen canvas: runs the frame loop and shows one screen at a time.
public final class GameCanvas extends Canvas implements Runnable {
   public static final int leftSoftKey = -6;
   public static final int rightSoftKey = -7;
   public static final int defaultFrameDelay = 50;
   public static final int levelCount = 10;
   public static final int backgroundNumber = levelCount + 1;
   private static byte[] layout;
   private static int frameDelay = defaultFrameDelay;
   public int state;
   /**
    * Background work such as the promotion download in Cache raises this count and lowers it
    * again.
    */
   public int pendingTasks;
   public boolean registered;
   public AdManager adHandler = new AdManager();
   public int pointerX;
   public int pointerY;
   /**
    * pointerPressed is set only for touches outside the soft-key rectangles and is cleared on
    * release. pointerReleased is set only when no deal is active, and nothing here clears it.
    */
   public boolean pointerPressed;
   public boolean pointerReleased;
   private boolean dragged;
   private int pressX;
   private int pressY;
   public boolean highlightActive;
   public boolean leftHighlighted;
   public boolean rightHighlighted;
   /**
    * Each array holds x, y, width and height. All zeros, as set by switchTo, matches no point.
    */
   public int[] leftBounds = new int[4];
   public int[] rightBounds = new int[4];
   public GameScreen screen;
   public GameScreen2 game;
   private final int firstMode;
   /**
    * It is volatile so that a change made by dispose() on another thread is seen by the frame
    * loop, which then ends after its current frame.
    */
   private volatile boolean running;

   public GameCanvas(int mode) {
      this.firstMode = mode;
      this.setFullScreenMode(true);
   }

   // byte i of the layout data /k45.hex
   public static final int layoutValue(int index) {
      if (layout == null) {
         // The data is loaded once on first use and kept for every later call.
         layout = GameMidlet.readDataFile();
      }

      // The mask turns a stored byte such as -1 into 255, so results run from 0 to 255.
      return layout[index] & 0xff;
   }

   public static final void setFrameDelay(int delay) {
      frameDelay = delay;
   }

   public static final int getFrameDelay() {
      return frameDelay;
   }

   public final void start() {
      // The first screen is set up before the thread starts, so the first frame already has
      // something to paint.
      this.switchTo(this.firstMode);
      this.running = true;
      new Thread(this).start();
   }

   public final void dispose() {
      this.running = false;
   }

   public final void exit() {
      GameMidlet.shutdown();
   }

   public final void run() {
      while(this.running) {
         this.repaint();
         // serviceRepaints waits for the queued paint to finish, so frames do not pile up and each
         // one is followed by the full delay.
         this.serviceRepaints();
         try {
            Thread.sleep(frameDelay);
         } catch (InterruptedException e) {
         }
      }
   }

   // 5 starts a deal; any other number shows that GameScreen mode
   public final void switchTo(int mode) {
      // Every screen starts with the default 50 ms delay and no soft-key rectangles; a screen that
      // needs either must set it after the switch.
      setFrameDelay(defaultFrameDelay);
      this.setLeftBounds(0, 0, 0, 0);
      this.setRightBounds(0, 0, 0, 0);
      if (mode == 5) {
         this.screen = null;
         this.game = new GameScreen2();
         // A deal that reports a result straight away is replaced at once, by recursion, with the
         // mode it names.
         if (this.game.getResult() != 0) {
            this.switchTo(this.game.getResult());
         }
      } else {
         this.game = null;
         this.screen = new GameScreen(mode);
      }
   }

   protected final void paint(Graphics g) {
      if (this.game != null) {
         this.game.paint(g);
         // The switch is checked only after drawing, so the frame that reports a result is still
         // drawn before the next screen takes over.
         if (this.game.getResult() != 0) {
            this.switchTo(this.game.getResult());
         }
      } else if (this.screen != null) {
         this.screen.draw(g);
         // This counts painted frames for the current GameScreen; a deal gets no such counter
         // here.
         ++this.screen.frameCounter;
         if (this.screen.getNextState() != 0) {
            this.switchTo(this.screen.getNextState());
         }
      }
   }

   protected final void keyPressed(int keyCode) {
      if (this.game != null) {
         this.game.onKey(keyCode, this.getGameAction(keyCode));
      } else if (this.screen != null) {
         this.screen.keyPressed(keyCode, this.getGameAction(keyCode));
      }
   }

   protected final void keyReleased(int keyCode) {
      if (this.game != null) {
         this.game.onKeyReleased(keyCode, this.getGameAction(keyCode));
      } else if (this.screen != null) {
         this.screen.keyReleased(keyCode, this.getGameAction(keyCode));
      }
   }

   public final void setLeftBounds(int x, int y, int width, int height) {
      setBounds(this.leftBounds, x, y, width, height);
   }

   public final void setRightBounds(int x, int y, int width, int height) {
      setBounds(this.rightBounds, x, y, width, height);
   }

   private static void setBounds(int[] bounds, int x, int y, int width, int height) {
      bounds[0] = x;
      bounds[1] = y;
      bounds[2] = width;
      bounds[3] = height;
   }

   private static boolean inside(int[] bounds, int x, int y) {
      // The test is half-open: bounds (0, 300, 60, 20) contain (59, 319) but not (60, 300). A zero
      // width or height contains nothing.
      return x >= bounds[0] && y >= bounds[1] && x < bounds[0] + bounds[2] && y < bounds[1] + bounds[3];
   }

   protected final void pointerPressed(int x, int y) {
      this.pointerX = x;
      this.pointerY = y;
      this.dragged = false;
      this.pressX = x;
      this.pressY = y;
      // A touch that starts on a soft-key rectangle only highlights it, and it is kept from the
      // deal and from the pointer flags.
      this.leftHighlighted = inside(this.leftBounds, x, y);
      this.rightHighlighted = inside(this.rightBounds, x, y);
      this.highlightActive = this.leftHighlighted || this.rightHighlighted;
      if (!this.highlightActive) {
         this.pointerPressed = true;
         if (this.game != null) {
            this.game.onPointerPressed(x, y, false);
         }
      }
   }

   protected final void pointerDragged(int x, int y) {
      // Moving more than 2 pixels on either axis from the press point marks a drag, and |= keeps
      // it set for the rest of the touch. From (100, 100), a move to (102, 101) is not a drag but
      // (103, 100) is.
      this.dragged |= Math.abs(x - this.pressX) > 2 || Math.abs(y - this.pressY) > 2;
      this.pointerX = x;
      this.pointerY = y;
   }

   protected final void pointerReleased(int x, int y) {
      this.pointerX = x;
      this.pointerY = y;
      if (this.highlightActive) {
         this.highlightActive = false;
         // A soft-key touch acts as a key press only when it is released inside the rectangle
         // where it began; anywhere else it is cancelled.
         if (this.leftHighlighted && inside(this.leftBounds, x, y)) {
            this.keyPressed(leftSoftKey);
         } else if (this.rightHighlighted && inside(this.rightBounds, x, y)) {
            this.keyPressed(rightSoftKey);
         }

         // Returning here keeps a soft-key touch from reaching the deal or setting
         // pointerReleased.
         return;
      }

      this.pointerPressed = false;
      if (this.game != null) {
         // The deal receives the drag flag gathered since the press. Drag moves are not forwarded
         // to it while they happen.
         this.game.onPointerReleased(x, y, this.dragged);
      } else {
         this.pointerReleased = true;
      }
   }
}
