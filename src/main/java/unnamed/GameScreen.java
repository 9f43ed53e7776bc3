/*
 * Drives the game's front-end screens, chosen by screenMode: splash (1), intro (2), main menu (3),
 * language menu (13), gallery (6), scrolling text (7) and two-choice prompts (9, 15). enterState
 * loads each mode's images and texts and sets starting positions. draw is called every frame to
 * animate, render and step through the phase values. keyPressed, keyReleased and the pointer
 * fields of GameMidlet.currentScreen feed input. A mode change is only requested by writing
 * nextState, which the caller reads through getNextState. Positions are fixed-point with 5
 * fractional bits, and the static timer fields are shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen {
   /**
    * Twice cursorInset, so the highlight box leaves cursorInset free on each side of the screen.
    */
   public static final int sideInset;
   public static final int cursorInset;
   public static final int rowPadding;
   public static final int initialTargetY;
   public static final int slideMargin;
   public static final int screenHeight;
   public static final int itemSpan;
   public static final int scrollOffset;
   public static final int edgePadding;
   public static final String backgroundPath;
   public static final int topMargin;
   public static final int itemStride;
   public static final int offscreenMargin;
   /**
    * Twice rowPadding, so the highlight box extends rowPadding above and below the font height.
    */
   public static final int highlightPadding;
   public static final int screenWidth = GameMidlet.getDisplayWidth();
   /**
    * Corner codes that checkCheatCorner must see in this order: it assigns 1 to top-left, 2 to
    * top-right, 3 to bottom-right and 4 to bottom-left.
    */
   public static final int[] cornerOrder = new int[]{1, 3, 2, 4};
   /**
    * Static, so entering the main menu again puts the cursor back on the last chosen item.
    */
   public static int lastSelected = 0;
   /**
    * Paired with timerActive: while the flag is set and this deadline lies ahead, draw returns
    * early in modes 1, 2, 3 and 13.
    */
   public static long timerDeadline;
   public static final int lineHeight;
   public int[] lineCenters;
   public BitmapFont disabledFont;
   public int frameCounter = 0;
   /**
    * Number of cheatKeys matched in a row so far.
    */
   public int cheatIndex;
   public int imageY;
   public int selectedIndex;
   /**
    * Fixed-point scroll of the menu rows, adjusted in phase 2 so the selected row stays inside the
    * content area.
    */
   public int scrollPos;
   /**
    * Fixed-point slide offset of the menu, added both to the first row and to every row step, so
    * rows spread apart while sliding.
    */
   public int menuOffset;
   public BitmapFont bottomImage;
   public String titleText;
   public boolean blinkOn;
   /**
    * Menu modes: 0 slides in, 1 slides out, 2 accepts input, 3 acts on the choice. Mode 7 uses 0
    * to slide in, 1 to slide out and 2 to accept input.
    */
   public int phase;
   public int targetImageY;
   public boolean scrollDown;
   public int textOffsetX;
   public int cursorY;
   public String firstOption;
   public BitmapFont enabledFont;
   private String[] menuLabels;
   public static final int rowSpan;
   public int galleryIndex;
   private boolean[] itemEnabled;
   public int nextState = 0;
   private int[] labelWidths;
   public int backgroundY;
   public int targetBackgroundY;
   public int scrollRange;
   /**
    * Read cyclically by frame, with dy taken two places ahead of dx, so (dx, dy) runs (1,2),
    * (2,1), (2,-1), (1,-2), (-1,-2) and so on, making the highlight box pulse.
    */
   public static final int[] directionDeltas = new int[]{1, 2, 2, 1, -1, -2, -2, -1};
   public int centerY;
   /**
    * Requests a single white frame, set when a cheat sequence completes.
    */
   public boolean clearScreen;
   public int screenMode;
   /**
    * Raw key codes that must arrive one after another in the menu modes.
    */
   public static final int[] cheatKeys = new int[]{42, 54, 57, 54, 57, 42};
   public static final int logoOffset;
   public static boolean cheatUnlocked = false;
   /**
    * Packs three layout values by shifting them 16 and 8 bits, as red, green and blue.
    */
   public static final int backgroundColor;
   /**
    * Per-frame fixed-point step of the exit slide in mode 7. It starts at one pixel (32) and grows
    * by 33 each frame.
    */
   public int slideSpeed;
   public BitmapFont logoImage;
   public boolean scrollUp;
   public String[] textLines;
   public static final int itemGap;
   public static boolean timerActive = false;
   public int sequenceIndex;
   public BitmapFont titleImage;
   /**
    * The layout value is in tenths of a second, so a value of 15 gives 1500 ms.
    */
   public static final long splashDelayMs;
   public static final int bottomMargin;
   /**
    * Set on entering the intro. The next menu entry then starts the logo and title at rest instead
    * of sliding them in from off screen.
    */
   public static boolean fromIntro = false;
   /**
    * Fixed-point goal for textScroll, kept between -scrollRange and 0.
    */
   public int scrollTarget;
   public int targetY;
   public boolean firstRun;
   /**
    * One text row (itemStride pixels) in fixed point, moved per frame while a scroll key is held.
    */
   public static final int scrollStep;
   public BitmapFont arrowImage;
   /**
    * Two image slots whose roles depend on the mode. In the menu, [0] fills the pulsing highlight
    * and [1] is the backdrop; in the gallery, [1] holds a freshly loaded picture until draw moves
    * it to [0].
    */
   public BitmapFont[] images = new BitmapFont[2];
   /**
    * Set once the pointer strays more than 10 px from where it was pressed; a release without this
    * counts as a tap.
    */
   public boolean dragMoved;
   public int lastDragY;
   public boolean dragging;
   public String secondOption;
   public static final long introDelayMs;
   public static final int fontHeight;
   public int dragStartY;
   public int menuTopY;
   public int dragStartX;
   public int textScroll;

   /**
    * Renders the current mode and advances its animation by one frame. Modes 2, 3 and 13 leave the
    * switch and fall through to the shared logo and title easing at the end.
    */
   public final void draw(Graphics g) {
      switch(this.screenMode) {
      case 1:
         g.setColor(backgroundColor);
         // While the splash delay runs nothing is drawn, but the colour set just above stays set
         // on g.
         if (timerActive && System.currentTimeMillis() < timerDeadline) {
            return;
         }

         timerActive = false;
         g.fillRect(0, 0, screenWidth, screenHeight);
         this.titleImage.drawFrame(g, 0, (screenWidth - this.titleImage.frameWidth(0)) / 2, (screenHeight - this.titleImage.frameHeight(0)) / 2);
         // The splash is redrawn every frame until the current screen reports no pending tasks;
         // only then is the next step scheduled.
         if (GameMidlet.currentScreen.pendingTasks > 0) {
            return;
         }

         // On the first call, loadFirstRunImage swaps in a second title image that has frames, and
         // the mode stays so that image is shown for one more delay. Any later call requests the
         // intro (2).
         if (!this.loadFirstRunImage()) {
            this.nextState = 2;
         }

         // Both branches restart the delay, so the next step waits another splashDelayMs.
         timerActive = true;
         timerDeadline = System.currentTimeMillis() + splashDelayMs;
         return;
      case 2:
         break;
      case 3:
      case 13:
         if (timerActive && System.currentTimeMillis() < timerDeadline) {
            return;
         }

         timerActive = false;
         this.images[1].drawFrame(g, 0, 0, 0);
         switch(this.phase) {
         case 0:
            // The offset shrinks by a quarter each frame (for example 3200, 2400, 1800, …) until
            // it is under one pixel. It then snaps to 0 and input is enabled.
            if (this.menuOffset >> 5 > 0) {
               this.menuOffset -= this.menuOffset / 4;
               break;
            }

            this.menuOffset = 0;
            this.phase = 2;
            break;
         case 1:
            // Grows by a quarter each frame until the first row is pushed slideMargin below the
            // screen bottom. This needs a nonzero start, which keyPressed supplies.
            if (this.menuOffset >> 5 < screenHeight - this.centerY - (this.scrollPos >> 5) + slideMargin) {
               this.menuOffset += this.menuOffset / 4;
               break;
            }

            this.phase = 3;
            break;
         case 2:
            // Eases the selection into view at a fifth of the gap per frame. For example, a row 10
            // px above firstRowY adds (10<<5)/5 = 64 units, which is 2 px.
            if (this.menuTopY < this.firstRowY()) {
               this.scrollPos += (this.firstRowY() - this.menuTopY << 5) / 5;
            }

            if (this.cursorY > this.lastRowY()) {
               this.scrollPos -= (this.cursorY - this.lastRowY() << 5) / 5;
            }
            break;
         case 3:
            // menuTopY and cursorY used above come from the previous frame's row loop.
            if (this.screenMode == 3) {
               lastSelected = this.selectedIndex;
               switch(this.selectedIndex) {
               case 0:
                  this.nextState = 5;
                  // Item 0 leads to mode 15 instead of 5 when not registered and unlockedLevel
                  // exceeds the smaller of levelLimit and 2.
                  if (!GameMidlet.currentScreen.registered && GameMidlet.unlockedLevel > Math.min(GameMidlet.fontCache.levelLimit, 2)) {
                     this.nextState = 15;
                  }
                  break;
               case 1:
                  this.nextState = 9;
                  // Item 1 falls back to mode 5 when no saved game exists.
                  if (!Board.savedGameExists) {
                     this.nextState = 5;
                  }
                  break;
               case 2:
                  this.nextState = 6;
                  break;
               case 3:
                  this.nextState = 7;
                  break;
               case 4:
                  GameMidlet.fontCache.openLink(GameMidlet.fontCache.link);
                  // After opening the link, the main menu is requested again.
                  this.nextState = 3;
                  break;
               case 5:
                  this.exitGame();
                  break;
               default:
                  break;
               }

               if (this.nextState == 5) {
                  // Subtraction binds before the shift, so this is half of the screen height minus
                  // the font height.
                  int textY = screenHeight - GameMidlet.activeFont.height() >> 1;
                  GameMidlet.drawTextWidth(g, this.titleText, 10000, textY - (fontHeight >> 1));
               }
            }

            if (this.screenMode == 13) {
               this.nextState = 3;
               // Language table layout: segment 0 is the count, and entry i has its label at 1+2i
               // and its text path at 2+2i. Choosing index 1 reads segment 4.
               GameMidlet.textPath = GameMidlet.readSegment(2 + (this.selectedIndex << 1), "/k60.hex");
            }
            break;
         default:
            break;
         }

         // row positions are fixed-point values with 5 fractional bits
         int rowY = this.menuOffset + (this.centerY << 5) + this.scrollPos;
         // Restricts drawing to the band between the logo and the title image.
         setClipRegion(g, 0, this.contentTop(), screenWidth, this.contentHeight());
         // Wobble offsets for the highlight box, picked from the frame counter.
         int dx = directionDeltas[this.frameCounter % directionDeltas.length];
         int dy = directionDeltas[(this.frameCounter + directionDeltas.length / 4) % directionDeltas.length];
         int highlightY = this.menuTopY - rowPadding - dy;
         // clipRect intersects with the content clip, so images[0] shows only inside the pulsing
         // box around the selected row. The content clip is then set back.
         if (highlightY < screenHeight) {
            intersectClip(g, cursorInset - dx, highlightY, screenWidth - sideInset + dx + dx, fontHeight + highlightPadding + dy + dy);
            this.images[0].drawFrame(g, 0, 0, 0);
            setClipRegion(g, 0, this.contentTop(), screenWidth, this.contentHeight());
         }

         for(int index = 0; index < this.menuLabels.length; ++index) {
            String label = this.menuLabels[index];
            int labelY = rowY >> 5;
            // Records the selected row's top and bottom for next frame's scroll check and
            // highlight.
            if (this.selectedIndex == index) {
               this.menuTopY = labelY;
               this.cursorY = labelY + fontHeight;
            }

            // Sets the shared activeFont per item; after the loop it stays set to the last item's
            // font.
            GameMidlet.activeFont = this.itemEnabled[index] ? this.enabledFont : this.disabledFont;
            GameMidlet.drawTextWidth(g, label, (screenWidth - this.labelWidths[index]) / 2, labelY);
            // Tap area: the row plus half a lineHeight above, and 10 px beyond the label on each
            // side.
            int top = labelY - (lineHeight >> 1) - 1;
            int bottom = top + fontHeight + lineHeight;
            int left = (screenWidth - this.labelWidths[index] >> 1) - 10;
            int right = left + this.labelWidths[index] + 20;
            // Taps count only in phase 2. A press moves the selection, and a release fires the row
            // through keyPressed as FIRE.
            if (this.phase == 2 && GameMidlet.currentScreen.pointerX >= left && GameMidlet.currentScreen.pointerY >= top && GameMidlet.currentScreen.pointerX <= right && GameMidlet.currentScreen.pointerY < bottom) {
               if (GameMidlet.currentScreen.pointerPressed) {
                  this.selectedIndex = index;
               }

               if (GameMidlet.currentScreen.pointerReleased) {
                  this.keyPressed(0, Canvas.FIRE);
               }
            }

            // Each row adds menuOffset again, so rows fan out while sliding. At rest the step is
            // fontHeight + lineHeight pixels.
            rowY += this.menuOffset + (fontHeight + lineHeight << 5);
         }

         // The release is consumed here, after the rows had their chance, and the tap position is
         // then tested against the corner sequence.
         if (GameMidlet.currentScreen.pointerReleased) {
            GameMidlet.currentScreen.pointerReleased = false;
            this.checkCheatCorner();
         }

         setClipRegion(g, 0, 0, screenWidth, screenHeight);
         break;
      case 6:
         // keyPressed loads the next picture into images[1]; moving it into [0] makes it visible
         // from this frame on.
         if (this.images[1] != null) {
            this.images[0] = this.images[1];
            this.images[1] = null;
         }

         this.images[0].drawFrame(g, 0, 0, 0);
         // Labels blink on odd frames. The right label appears only when currentLevel > 2, that
         // is, when the gallery has more than one picture to cycle.
         if ((this.frameCounter & 1) == 1) {
            GameMidlet.drawLeftLabel(g, this.firstOption, 1, screenHeight - fontHeight - 1);
            if (GameMidlet.currentLevel > 2) {
               // drawTextWidth is called with a null Graphics only for its returned width, which
               // right-aligns the label 1 px from the edge.
               GameMidlet.drawRightLabel(g, this.secondOption, screenWidth - GameMidlet.drawTextWidth(null, this.secondOption, 0, 0) - 1, screenHeight - fontHeight - 1);
               return;
            }
         }
         return;
      case 7:
         this.images[1].drawFrame(g, 0, 0, 0);
         // A pause clears both held-scroll flags, so a key held before the pause does not keep
         // scrolling.
         if (GameMidlet.paused) {
            GameMidlet.paused = false;
            this.scrollUp = false;
            this.scrollDown = false;
         }

         switch(this.phase) {
         case 0:
            // The text slides in from the right, losing a fifth of its offset per frame until
            // under one pixel.
            if (this.textOffsetX >> 5 > 0) {
               this.textOffsetX -= this.textOffsetX / 5;
               break;
            }

            this.phase = 2;
            break;
         case 1:
            // The exit accelerates by 32, 65, 98 … units per frame until the text is a full screen
            // width to the right, then the main menu is requested.
            if (this.textOffsetX < screenWidth << 5) {
               this.textOffsetX += this.slideSpeed;
               this.slideSpeed += 33;
               break;
            }

            this.nextState = 3;
            break;
         case 2:
            // Eases a quarter of the way toward the target. The +3 rounds up, so a gap of 1 or 2
            // still moves 1 unit and the target is reached exactly.
            if (this.scrollRange > 0) {
               if (this.textScroll < this.scrollTarget) {
                  this.textScroll += (this.scrollTarget - this.textScroll + 3) / 4;
               }

               if (this.textScroll > this.scrollTarget) {
                  this.textScroll -= (this.textScroll - this.scrollTarget + 3) / 4;
               }
            }
            break;
         default:
            break;
         }

         setClipRegion(g, 0, edgePadding, screenWidth, screenHeight - edgePadding * 2);
         int line = 0;
         int lineY = this.textScroll >> 5;
         int offsetX = this.textOffsetX >> 5;

         // Stops at the bottom of the visible band or at the last line, and skips lines lying
         // wholly above the band.
         while(lineY < screenHeight - edgePadding - edgePadding && line < this.textLines.length) {
            if (lineY + rowSpan >= 0) {
               GameMidlet.drawTextWidth(g, this.textLines[line], this.lineCenters[line] + offsetX, edgePadding + lineY);
            }

            lineY += itemStride;
            ++line;
         }

         setClipRegion(g, 0, 0, screenWidth, screenHeight);
         if (this.phase == 2) {
            // A press starts a drag and is consumed so it is not handled twice.
            if (GameMidlet.currentScreen.pointerPressed) {
               this.dragging = true;
               this.dragMoved = false;
               this.dragStartX = GameMidlet.currentScreen.pointerX;
               this.dragStartY = GameMidlet.currentScreen.pointerY;
               this.lastDragY = this.dragStartY;
               GameMidlet.currentScreen.pointerPressed = false;
            }

            if (GameMidlet.currentScreen.pointerReleased) {
               this.dragging = false;
               // A tap without movement acts as LEFT, which in phase 2 starts the slide out.
               if (!this.dragMoved) {
                  this.keyPressed(0, Canvas.LEFT);
               }

               GameMidlet.currentScreen.pointerReleased = false;
            }

            if (this.dragging) {
               if (Math.abs(this.dragStartX - GameMidlet.currentScreen.pointerX) > 10 || Math.abs(this.dragStartY - GameMidlet.currentScreen.pointerY) > 10) {
                  this.dragMoved = true;
               }

               int pointerY = GameMidlet.currentScreen.pointerY;
               // Moves the target by the pointer's movement since the last frame, in fixed point,
               // clamped to the scrollable range.
               this.scrollTarget = Math.max(Math.min(this.scrollTarget + (pointerY - this.lastDragY << 5), 0), -this.scrollRange);
               this.lastDragY = pointerY;
            }

            if (this.scrollRange > 0) {
               if (this.scrollUp) {
                  this.scrollTarget = Math.min(this.scrollTarget + scrollStep, 0);
               }

               if (this.scrollDown) {
                  this.scrollTarget = Math.max(this.scrollTarget - scrollStep, -this.scrollRange);
               }

               // blinking scroll arrows
               if ((this.frameCounter & 7) > 3) {
                  // The arrows show on 4 of every 8 frames. The up arrow (frame 0) appears once
                  // scrolled down, and the down arrow (frame 1) while more text lies below.
                  if (this.scrollTarget >> 5 < 0) {
                     this.arrowImage.drawFrame(g, 0, screenWidth - this.arrowImage.width() >> 1, 3);
                  }

                  if (this.scrollTarget > -this.scrollRange) {
                     this.arrowImage.drawFrame(g, 1, screenWidth - this.arrowImage.width() >> 1, screenHeight - 3 - this.arrowImage.height());
                     return;
                  }
               }
               return;
            }
         }
         return;
      case 9:
      case 15:
         this.images[1].drawFrame(g, 0, 0, 0);
         // Centres the block of lines vertically; the shift applies to the whole difference.
         int textY = screenHeight - itemStride * this.textLines.length >> 1;

         for(int index = 0; index < this.textLines.length; ++index) {
            GameMidlet.drawTextWidth(g, this.textLines[index], this.lineCenters[index], textY);
            textY += itemStride;
         }

         // blinkOn flips every frame, so both labels show on every other frame.
         if (this.blinkOn) {
            GameMidlet.drawLeftLabel(g, this.menuLabels[0], 1, screenHeight - fontHeight - 1);
            GameMidlet.drawRightLabel(g, this.menuLabels[1], screenWidth - GameMidlet.drawTextWidth(null, this.menuLabels[1], 0, 0) - 1, screenHeight - fontHeight - 1);
         }

         switch(this.screenMode) {
         case 15:
            // The prompt closes into mode 5 as soon as the screen reports registration.
            if (GameMidlet.currentScreen.registered) {
               this.nextState = 5;
            }
            break;
         default:
            break;
         }

         this.blinkOn = !this.blinkOn;
         return;
      default:
         return;
      }

      // Intro only: once its delay has passed, it draws the backdrop and, if it has frames, the
      // bottom image before the shared easing.
      if (this.screenMode == 2) {
         if (timerActive && System.currentTimeMillis() < timerDeadline) {
            return;
         }

         timerActive = false;
         this.images[0].drawFrame(g, 0, 0, 0);
         if (this.bottomImage.frameCount() > 0) {
            this.bottomImage.drawFrame(g, 0, 0, 0);
         }
      }

      // Moves a fifth of the remaining distance per frame in fixed point. The intro's end test
      // below compares whole pixels.
      this.imageY += (this.targetImageY - this.imageY) / 5;
      this.backgroundY += (this.targetBackgroundY - this.backgroundY) / 5;
      this.logoImage.drawFrame(g, 0, (screenWidth - this.logoImage.frameWidth(0)) / 2, this.imageY >> 5);
      this.titleImage.drawFrame(g, 0, (screenWidth - this.titleImage.frameWidth(0)) / 2, this.backgroundY >> 5);
      // When both images have reached their targets, the intro requests the language menu if more
      // than one language exists, else the main menu, and starts the intro delay.
      if (this.screenMode == 2 && this.imageY >> 5 == this.targetImageY >> 5 && this.backgroundY >> 5 == this.targetBackgroundY >> 5) {
         if (GameMidlet.languageCount > 1) {
            this.nextState = 13;
         } else {
            this.nextState = 3;
         }

         timerActive = true;
         timerDeadline = System.currentTimeMillis() + introDelayMs;
      }

      // The white frame is painted last, over everything drawn this frame.
      if (this.clearScreen) {
         this.clearScreen = false;
         g.setColor(0xffffff);
         g.fillRect(0, 0, screenWidth, screenHeight);
      }
   }

   /**
    * Handles a key press for the current mode. keyCode is the raw key and action its game action,
    * and the result is usually a new phase or nextState.
    */
   public final void keyPressed(int keyCode, int action) {
      switch(this.screenMode) {
      case 3:
      case 13:
         // secret key sequence
         if (!cheatUnlocked) {
            // A wrong key resets progress to zero without itself counting as the first key of a
            // new attempt.
            if (cheatKeys[this.cheatIndex] == keyCode) {
               ++this.cheatIndex;
               if (this.cheatIndex == cheatKeys.length) {
                  cheatUnlocked = true;
                  this.clearScreen = true;
               }
            } else {
               this.cheatIndex = 0;
            }
         }

         switch(action) {
         case Canvas.UP:
            // Selection moves only while sliding in or idle, and is clamped at both ends without
            // wrapping.
            if (this.phase == 2 || this.phase == 0) {
               this.selectedIndex = Math.max(this.selectedIndex - 1, 0);
            }
            break;
         case Canvas.DOWN:
            if (this.phase == 2 || this.phase == 0) {
               this.selectedIndex = Math.min(this.selectedIndex + 1, this.menuLabels.length - 1);
            }
            break;
         case Canvas.FIRE:
            // FIRE is ignored while the shared timer runs or when the selected item is disabled.
            if (timerActive || !this.itemEnabled[this.selectedIndex]) {
               return;
            }

            this.phase = 1;
            // Phase 1 grows menuOffset by a quarter of itself, so 0 would never move. 32 is one
            // pixel: 32, 40, 50, …
            if (this.menuOffset == 0) {
               this.menuOffset = 32;
            }

            // The logo and title targets move off screen, so they leave together with the menu.
            this.targetImageY = this.upperEdgeY();
            this.targetBackgroundY = this.lowerEdgeY();
         }

         return;
      case 6:
         // isLeftChoice includes FIRE, so FIRE also leaves the gallery.
         if (this.isLeftChoice(keyCode, action)) {
            this.nextState = 3;
         } else {
            boolean changed = false;
            if (action == Canvas.LEFT) {
               changed = true;
               // galleryIndex cycles over 1 to currentLevel-1 with wrap. For example, with
               // currentLevel 4, LEFT from 1 gives 3 and RIGHT from 3 gives 1.
               --this.galleryIndex;
               if (this.galleryIndex < 1) {
                  this.galleryIndex = GameMidlet.currentLevel - 1;
               }
            }

            if (this.isRightChoice(keyCode, action)) {
               changed = true;
               ++this.galleryIndex;
               if (this.galleryIndex >= GameMidlet.currentLevel) {
                  this.galleryIndex = 1;
               }
            }

            if (changed) {
               // The new picture goes into images[1]; draw swaps it into view.
               this.images[1] = BitmapFont.loadIndexed(this.galleryIndex, 64);
               GameMidlet.clearCaches();
            }
         }
         break;
      case 7:
         if (this.phase == 2) {
            // Either soft choice during phase 2 starts the slide out.
            if (this.isLeftChoice(keyCode, action) || this.isRightChoice(keyCode, action)) {
               this.phase = 1;
            }
         }

         switch(action) {
         case Canvas.UP:
            // The hold flags stay set until keyReleased clears them; draw scrolls one row per
            // frame while they are set.
            this.scrollUp = true;
            break;
         case Canvas.LEFT:
         case Canvas.FIRE:
            if (this.phase == 2) {
               this.phase = 1;
            }
            break;
         case Canvas.DOWN:
            this.scrollDown = true;
         }
         break;
      case 9:
         if (this.isLeftChoice(keyCode, action)) {
            // The board is reset and progress saved before the same mode 5 or 15 choice the menu
            // makes for item 0.
            this.flushRecords();
            this.nextState = 5;
            if (!GameMidlet.currentScreen.registered && GameMidlet.unlockedLevel > Math.min(GameMidlet.fontCache.levelLimit, 2)) {
               this.nextState = 15;
            }
         }

         if (this.isRightChoice(keyCode, action)) {
            this.nextState = 3;
         }
         break;
      case 15:
         if (this.isLeftChoice(keyCode, action)) {
            this.nextState = 3;
         }

         // The right choice opens the link only when one exists; the left choice returns to the
         // main menu.
         if (this.isRightChoice(keyCode, action) && GameMidlet.fontCache.hasLink()) {
            GameMidlet.fontCache.openLink(GameMidlet.fontCache.link);
         }
      }

   }

   /**
    * Lowest allowed bottom edge of the selected row before the menu scrolls up.
    */
   public final int lastRowY() {
      return this.contentTop() + this.contentHeight() - scrollOffset;
   }

   public GameScreen(int mode) {
      this.firstRun = true;
      this.selectedIndex = 0;
      this.galleryIndex = 0;
      this.scrollPos = 0;
      // Starts far down so that, on screens shorter than 1000 px, no highlight box is drawn before
      // the row loop records the real position.
      this.menuTopY = 1000;
      this.targetY = initialTargetY;
      this.cheatIndex = 0;
      this.clearScreen = false;
      this.textOffsetX = 0;
      this.textScroll = 0;
      this.scrollTarget = 0;
      this.slideSpeed = 32;
      this.scrollUp = false;
      this.scrollDown = false;
      this.blinkOn = false;
      this.sequenceIndex = 0;
      this.enterState(mode);
   }

   // secret sequence of taps in the screen corners
   public final void checkCheatCorner() {
      if (!cheatUnlocked) {
         // A tap outside the 20 px corner zones leaves corner at 0 and so resets the sequence.
         int corner = 0;
         int x = GameMidlet.currentScreen.pointerX;
         int y = GameMidlet.currentScreen.pointerY;
         if (x < 20 && y < 20) {
            corner = 1;
         }

         if (x > screenWidth - 20 && y < 20) {
            corner = 2;
         }

         if (x > screenWidth - 20 && y > screenHeight - 20) {
            corner = 3;
         }

         if (x < 20 && y > screenHeight - 20) {
            corner = 4;
         }

         if (cornerOrder[this.sequenceIndex] == corner) {
            ++this.sequenceIndex;
            if (this.sequenceIndex == cornerOrder.length) {
               cheatUnlocked = true;
               this.clearScreen = true;
            }
         } else {
            this.sequenceIndex = 0;
         }

      }
   }

   /**
    * replace sets a new clip; otherwise the rectangle is intersected with the current one.
    */
   public static final void applyClip(Graphics g, int x, int y, int width, int height, boolean replace) {
      if (replace) {
         g.setClip(x, y, width, height);
      } else {
         g.clipRect(x, y, width, height);
      }

   }

   public static final void setClipRegion(Graphics g, int x, int y, int width, int height) {
      applyClip(g, x, y, width, height, true);
   }

   public final int lowerEdgeY() {
      // Fixed-point y offscreenMargin below the screen bottom; the shift applies to the sum.
      return screenHeight + offscreenMargin << 5;
   }

   public final int getNextState() {
      return this.nextState;
   }

   public static final void intersectClip(Graphics g, int x, int y, int width, int height) {
      applyClip(g, x, y, width, height, false);
   }

   static {
      // Reads the layout table by index; initialTargetY and logoOffset are turned into fixed
      // point.
      screenHeight = GameMidlet.getDisplayHeight();
      initialTargetY = GameCanvas.layoutValue(0) << 5;
      topMargin = GameCanvas.layoutValue(1);
      fontHeight = GameCanvas.layoutValue(2);
      lineHeight = GameCanvas.layoutValue(3);
      cursorInset = GameCanvas.layoutValue(5);
      rowPadding = GameCanvas.layoutValue(6);
      sideInset = cursorInset + cursorInset;
      highlightPadding = rowPadding + rowPadding;
      slideMargin = GameCanvas.layoutValue(7);
      scrollOffset = GameCanvas.layoutValue(8);
      rowSpan = GameCanvas.layoutValue(9);
      itemSpan = GameCanvas.layoutValue(10);
      itemStride = rowSpan + itemSpan;
      // One text row in fixed point, the same as itemStride << 5.
      scrollStep = itemStride * 32;
      edgePadding = GameCanvas.layoutValue(11);
      offscreenMargin = GameCanvas.layoutValue(12);
      bottomMargin = GameCanvas.layoutValue(13);
      itemGap = GameCanvas.layoutValue(14);
      backgroundColor = (GameCanvas.layoutValue(15) << 16) + (GameCanvas.layoutValue(16) << 8) + GameCanvas.layoutValue(17);
      splashDelayMs = GameCanvas.layoutValue(18) * 100;
      introDelayMs = GameCanvas.layoutValue(19) * 100;
      logoOffset = GameCanvas.layoutValue(28) << 5;
      // Two-digit resource name: backgroundNumber 7 gives resourcePrefix followed by "07.hex".
      backgroundPath = new StringBuffer().append(GameMidlet.resourcePrefix).append(GameCanvas.backgroundNumber < 10 ? "0" : "").append(GameCanvas.backgroundNumber).append(".hex").toString();
      timerDeadline = 0L;
   }

   public final void flushRecords() {
      Board.getBoard().reset();
      GameMidlet.saveProgress();
   }

   public final boolean isRightChoice(int keyCode, int action) {
      return keyCode == GameCanvas.rightSoftKey || action == Canvas.RIGHT;
   }

   public final void exitGame() {
      if (GameMidlet.currentScreen != null) {
         GameMidlet.currentScreen.exit();
      }

   }

   /**
    * Rest position of the title image's top: bottomMargin above the screen bottom.
    */
   public final int bottomLimit() {
      return screenHeight - this.titleImage.frameHeight(0) - bottomMargin;
   }

   public final BitmapFont loadBackdrop() {
      return BitmapFont.loadScaled(backgroundPath, 320);
   }

   public final int upperEdgeY() {
      // Fixed-point y that hides the logo fully above the screen, offscreenMargin beyond its
      // height.
      return -this.logoImage.frameHeight(0) - offscreenMargin << 5;
   }

   /**
    * Replaces titleImage on every call. It returns true only on the first call that finds frames,
    * and clears firstRun so later calls return false.
    */
   public final boolean loadFirstRunImage() {
      this.titleImage = new BitmapFont(0, "/k51.hex");
      if (this.firstRun && this.titleImage.frameCount() > 0) {
         this.firstRun = false;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Loads resources and starting positions for a mode; scrollPos is reset for every mode.
    */
   public final void enterState(int mode) {
      this.screenMode = mode;
      this.scrollPos = 0;
      switch(mode) {
      case 1:
         this.titleImage = new BitmapFont(0, "/k50.hex");
         if (this.titleImage.frameCount() == 0) {
            // Falls back to another image when the first has no frames.
            this.titleImage = BitmapFont.load("/k14.hex");
         }

         // A fresh Cache is installed as GameMidlet.fontCache on every splash entry.
         GameMidlet.fontCache = new Cache();
         return;
      case 2:
         fromIntro = true;
         this.logoImage = new BitmapFont(0, "/l16.hex");
         this.titleImage = new BitmapFont(0, "/l14.hex");
         if (this.logoImage.frameCount() == 0) {
            this.logoImage = BitmapFont.load("/k16.hex");
         }

         if (this.titleImage.frameCount() == 0) {
            this.titleImage = BitmapFont.load("/k14.hex");
         }

         this.bottomImage = BitmapFont.load("/k12.hex");
         this.images[0] = new BitmapFont(64, backgroundPath);
         // Segment 0 of the language table holds the count. When it is null, languageCount keeps
         // its previous value.
         String count = GameMidlet.readSegment(0, "/k60.hex");
         if (count != null) {
            GameMidlet.languageCount = Integer.parseInt(count);
         }

         this.backgroundY = screenHeight << 5;
         this.targetBackgroundY = this.bottomLimit() << 5;
         if (logoOffset != 0) {
            // Places the logo's bottom logoOffset above the title's rest position. All terms are
            // fixed point, so the logo height is shifted as well.
            this.targetY = this.targetBackgroundY - logoOffset - (this.logoImage.frameHeight(0) << 5);
         }

         this.imageY = screenHeight << 5;
         this.targetImageY = this.targetY;
         return;
      case 3:
      case 13:
         this.phase = 0;
         this.titleText = GameMidlet.readText(10);
         // Both images load only when their slot is empty, so they survive returning to the menu.
         // Caches are cleared after each load.
         if (this.images[0] == null) {
            this.images[0] = BitmapFont.loadScaled(backgroundPath, 80);
         }

         GameMidlet.clearCaches();
         if (this.images[1] == null) {
            this.images[1] = this.loadBackdrop();
         }

         GameMidlet.clearCaches();
         this.enabledFont = GameMidlet.defaultFont;
         this.disabledFont = GameMidlet.highlightFont;
         this.logoImage = BitmapFont.load("/k16.hex");
         this.titleImage = BitmapFont.load("/k14.hex");
         if (this.screenMode == 3) {
            this.selectedIndex = lastSelected;
            this.menuLabels = new String[6];
            this.labelWidths = new int[6];
            this.itemEnabled = new boolean[6];

            for(int index = 0; index < 6; ++index) {
               this.loadMenuItem(index, index, null);
            }

            if (mode == 3) {
               // Item 0 is disabled without a saved game, item 2 while currentLevel is below 2,
               // and item 4 unless a link exists.
               if (!Board.savedGameExists) {
                  this.itemEnabled[0] = false;
               }

               if (GameMidlet.currentLevel < 2) {
                  this.itemEnabled[2] = false;
               }

               this.itemEnabled[4] = GameMidlet.fontCache.hasLink();
            }
         }

         if (this.screenMode == 13) {
            this.menuLabels = new String[GameMidlet.languageCount];
            this.labelWidths = new int[GameMidlet.languageCount];
            this.itemEnabled = new boolean[GameMidlet.languageCount];

            for(int index = 0; index < GameMidlet.languageCount; ++index) {
               this.loadMenuItem(1 + (index << 1), index, "/k60.hex");
            }
         }

         int menuHeight = this.menuLabels.length * (fontHeight + lineHeight) - lineHeight + scrollOffset + scrollOffset;
         if (menuHeight < this.contentHeight()) {
            this.centerY = this.firstRowY() + (this.contentHeight() - menuHeight) / 2;
         } else {
            this.centerY = this.firstRowY();
         }

         // Starts the first row slideMargin below the screen bottom, so phase 0 slides it up.
         this.menuOffset = screenHeight - this.centerY + slideMargin << 5;
         this.targetImageY = topMargin << 5;
         this.targetBackgroundY = this.bottomLimit() << 5;
         // After the intro, logo and title start at rest. Otherwise both start off screen and
         // slide in, with the logo's target one pixel (32 units) lower.
         if (fromIntro) {
            this.imageY = this.targetY;
            this.backgroundY = this.bottomLimit() << 5;
         } else {
            this.imageY = this.upperEdgeY();
            this.backgroundY = this.lowerEdgeY();
            this.targetImageY += 32;
         }

         fromIntro = false;
         return;
      default:
         return;
      case 6:
         GameCanvas.setFrameDelay(200);
         this.galleryIndex = 1;
         this.images[0] = BitmapFont.loadIndexed(1, 64);
         this.images[1] = null;
         this.firstOption = GameMidlet.readText(13);
         this.secondOption = GameMidlet.readText(14);
         return;
      case 7:
         this.phase = 0;
         this.arrowImage = BitmapFont.load("/k15.hex");
         this.images[1] = this.loadBackdrop();
         if (mode == 7) {
            this.textLines = GameMidlet.wrapText(GameMidlet.readText(21), screenWidth - 8);
         }

         // Each line's x is where it starts when centred on screen.
         this.lineCenters = new int[this.textLines.length];

         for(int index = 0; index < this.textLines.length; ++index) {
            this.lineCenters[index] = (screenWidth - GameMidlet.drawTextWidth(null, this.textLines[index], 0, 0)) / 2;
         }

         // Scrollable height in fixed point. When the text is shorter than the band it is centred
         // instead. For example, a spare 44 px gives scrollRange -1408, so textScroll starts at
         // 704 (22 px) and scrolling is off.
         this.scrollRange = this.textLines.length * itemStride - itemSpan - (screenHeight - edgePadding - edgePadding) << 5;
         this.textOffsetX = screenWidth << 5;
         if (this.scrollRange < 0) {
            this.textScroll = -(this.scrollRange >> 1);
            this.scrollRange = 0;
         } else {
            this.textScroll = 0;
         }

         // Clears a stale release so it is not read as a tap on the new screen.
         GameMidlet.currentScreen.pointerReleased = false;
         return;
      case 9:
      case 15:
         GameCanvas.setFrameDelay(200);
         this.images[1] = this.loadBackdrop();
         this.menuLabels = new String[2];
         this.menuLabels[0] = GameMidlet.readText(16);
         this.menuLabels[1] = GameMidlet.readText(17);
         switch(mode) {
         case 15:
            // Mode 15 takes its text from segments 1 to 3 of its table; the right label stays
            // empty without a link.
            this.textLines = GameMidlet.wrapText(GameMidlet.readSegment(2, "/k47.hex"), screenWidth - 8);
            this.menuLabels[0] = GameMidlet.readSegment(1, "/k47.hex");
            this.menuLabels[1] = "";
            if (GameMidlet.fontCache.hasLink()) {
               this.menuLabels[1] = GameMidlet.readSegment(3, "/k47.hex");
            }
            break;
         default:
            this.textLines = GameMidlet.wrapText(GameMidlet.readText(18), screenWidth - 8);
         }

         this.lineCenters = new int[this.textLines.length];

         for(int index = 0; index < this.textLines.length; ++index) {
            this.lineCenters[index] = screenWidth - GameMidlet.drawTextWidth(null, this.textLines[index], 0, 0) >> 1;
         }
      }

   }

   /**
    * Only mode 7 reacts, clearing the held-scroll flag set by keyPressed.
    */
   public final void keyReleased(int keyCode, int action) {
      switch(this.screenMode) {
      case 7:
         switch(action) {
         case Canvas.UP:
            this.scrollUp = false;
            return;
         case Canvas.DOWN:
            this.scrollDown = false;
            return;
         default:
            return;
         }
      default:
      }
   }

   public final void loadMenuItem(int textId, int index, String path) {
      // A null path reads the label from the string table by id; otherwise it reads that segment
      // of the given resource.
      this.menuLabels[index] = path == null ? GameMidlet.readText(textId) : GameMidlet.readSegment(textId, path);
      this.labelWidths[index] = GameMidlet.drawTextWidth(null, this.menuLabels[index], 0, 0);
      this.itemEnabled[index] = true;
   }

   public final int firstRowY() {
      return this.contentTop() + scrollOffset;
   }

   public final boolean isLeftChoice(int keyCode, int action) {
      // Left soft key or FIRE, but never the right soft key, even if that key reports FIRE.
      return (keyCode == GameCanvas.leftSoftKey || action == Canvas.FIRE) && keyCode != GameCanvas.rightSoftKey;
   }

   public final int contentHeight() {
      // Height of the band between the logo and the title image, with itemGap kept from the title.
      return this.bottomLimit() - this.contentTop() - itemGap;
   }

   public final int contentTop() {
      // Top of the content band: topMargin, then the logo, then itemGap.
      return topMargin + this.logoImage.frameHeight(0) + itemGap;
   }
}
