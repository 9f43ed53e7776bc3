/*
 * Runs one solitaire level on a MIDP canvas as a state machine over intro, ad, play, pause, solved
 * and preview screens, with the rules, drawing and input handling all in one class. Key and
 * pointer callbacks mostly change state, cursor, selected and phase. paint then advances the
 * state, acts on the phase, redraws the board into the shared offscreen buffer and blits it. A
 * card is a byte: the low four bits hold the rank, the next two the suit, 64 marks a face-down
 * card and 0 an empty place. The pile, stash and column arrays alias the board's own arrays, so
 * every move changes the board directly.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2
{
    // Screen states
    private static final int STATE_INTRO = 0;
    private static final int STATE_AD = 1;
    private static final int STATE_START = 2;
    private static final int STATE_PLAY = 3;
    private static final int STATE_PAUSE = 4;
    private static final int STATE_SOLVED = 5;
    /**
     * PREVIEW shows the solved level's picture. PREVIEW_TEXT draws the caption for one frame and
     * then hands over to NEXT, which loads the following level.
     */
    private static final int STATE_PREVIEW = 6;
    private static final int STATE_NEXT = 7;
    private static final int STATE_PREVIEW_TEXT = 8;
    private static final int STATE_WAIT = 9;
    private static final int STATE_RESTART = 10;

    // Play phases
    private static final int PHASE_NONE = 0;
    private static final int PHASE_SELECT = 1;
    private static final int PHASE_AUTO = 4;

    // Tuning constants
    public static final int cycleLength;
    public static final int displayWidth = GameMidlet.getDisplayWidth();
    public static final int displayHeight;

    // Card y positions per [hidden cards][visible cards][card]
    public static final int[][][] cellOffsets;

	public int state;
	public int phase;

	// Level + background
	public BitmapFont background;
    public int levelNumber = GameMidlet.unlockedLevel;

    // Sprites (shared)
    public BitmapFont[] cardSprites = new BitmapFont[2], symbolSprites = new BitmapFont[2];

    public BitmapFont frameSprite;

    // Offscreen canvas + cards
	public static Image buffer;
	public static Graphics canvasGraphics;
    /**
     * stash holds one top card per suit (0 while the suit is empty). pileItems holds the deck, of
     * which Board.pileIndex is the face-up card.
     */
    public byte[] stash, pileItems;
    /**
     * Each column is a zero-terminated array of cards from bottom to top; topIndex and the drawing
     * loops rely on that terminating 0.
     */
    public byte[][] columns;

    // App/state flags
    public int result = 0;
	/**
	 * Saved by pauseGame only when not already paused, so resumeGame returns to the state that was
	 * active before the first pause.
	 */
	public int savedState, savedFrameDelay;
    public boolean flicker;
    public boolean isDirty = true;

    // Cursor/UI
	public int cursor = 9;
	/**
	 * Slot picked up for a move, or -1 when nothing is held.
	 */
	public int selected = -1;
	public BitmapFont overlay;
    public boolean blinkMark;
    /**
     * Time of the next blink toggle; paint flips blinkMark every 300 ms while the cursor was last
     * moved by keys.
     */
    public long nextBlinkTime;

    // Pointer hit-testing  x1,y1,x2,y2,slot
	public int[] hitBoxes = new int[13*5];
    /**
     * cursorMoved is set by key navigation and cleared by pointer hits; when it is false the blink
     * stays off. updateEverything asks paint to redraw the board into the buffer.
     */
    public boolean cursorMoved, updateEverything;

	public String adLink;
	public Image adImage;

	public String levelDoneStr, continueStr, quitStr, pressKeyStr;
	public String levelStr, solvedStr, text9Str, percentStr, text11Str;

	// Debug deal pattern: length of the face-up run and number of face-down cards
	public int debugRunLength = 1, debugHiddenCards;

	// Timers
	public long idleSince, lastTapTime;

	// Set while the top-left corner is touched in debug mode
	public boolean cheatTaps;

	static
	{
		// Set here instead of at the declaration; the other static finals are computed from
		// GameMidlet and GameCanvas when the class initializes.
		displayHeight = GameMidlet.getDisplayHeight();
		cycleLength = GameCanvas.levelCount;
		// Seven face-down counts by 19 face-up counts, with empty leaves as the marker that the
		// layout has not been computed yet.
		cellOffsets = new int[7][18+1][0];
	}

	/**
	 * Prepares the first level, then shows the ad screen if one is ready; otherwise it lets
	 * checkGameEnd decide between setting result 15 and refreshing the menu.
	 */
	public GameScreen2()
	{
		resetGame(true);

		if (GameMidlet.fontCache.isAdReady())
            state = STATE_AD;
        else
            checkGameEnd();

        clearSoftKeyBounds();
	}

	/**
	 * Soft keys are handled first and return early; everything else goes through gameAction. Only
	 * UP, LEFT, RIGHT and DOWN move the cursor, and only while no selection is being processed
	 * (PHASE_NONE).
	 */
	public final void onKey(int key, int gameAction)
	{
		if (isSelectKey(key))
        {
            // Left soft key toggles pause, except on the screens that have their own meaning for
            // it.
            if (state != STATE_SOLVED && state != STATE_PREVIEW && state != STATE_AD)
                if (state == STATE_PAUSE)
                    resumeGame();
                else
                    pauseGame(true);

			// On the ad screen the left soft key behaves like FIRE, dismissing the ad to the
			// intro.
			if (state == STATE_AD)
				onKey(0, Canvas.FIRE);

            return;
		}

		if (isBackKey(key))
        {
            // Right soft key quits from pause and pauses otherwise; on the ad screen it opens the
            // ad link instead.
            if (state != STATE_SOLVED && state != STATE_PREVIEW && state != STATE_AD)
                if (state == STATE_PAUSE)
                    quitGame();
                else
                    pauseGame(false);

			if (state == STATE_AD)
				GameMidlet.fontCache.showAd(adLink);

			return;
		}

		switch (key)
		{
            // '*' skips the level in debug builds
            case Canvas.KEY_STAR:
            {
                if (Config.DEBUG)
                    nextLevel();
            } break;

            default:
            {
                switch (gameAction)
                {
                    case Canvas.UP:
					{
						if (phase == PHASE_NONE)
						{
                            cursorMoved = true;

                            // Columns 9..11 map straight up to 1..3; 3 is the empty gap and is
                            // bumped to 2 below.
                            if (cursor > 7 && cursor < 12)
                            {
    							cursor -= 8;
								startBlink(true);
                            }
                            else
                            if (cursor > 11)
                            {
    							// Columns 12..15 map up onto the stash 4..7; empty stash piles are
    							// skipped leftwards. Example: from 13 with stash[1] and stash[0]
    							// empty, the cursor goes 5, 4, 3 and ends on 2.
    							cursor -= 8;

								// Can't select empty tile
								while (cursor > 3 && stash[cursor - 4] == 0)
									cursor--;

								startBlink(true);
                            }

							// Can't select empty tile
							if (cursor == 3)
								cursor = 2;
						}
					} break;

                    case Canvas.LEFT:
					{
						if (phase == PHASE_NONE)
						{
                            cursorMoved = true;

                            // In the stash the cursor steps left past empty piles; falling off the
                            // stash lands on the face-up pile at 2.
                            if (cursor > 3 && cursor < 8)
                            {
    							cursor--;

								// Can't select empty tile
								while (cursor > 3 && stash[cursor - 4] == 0)
									cursor--;

								// Can't select empty tile
								if (cursor == 3)
									cursor = 2;

								startBlink(true);
                            }
                            else
                            if ((cursor & 7) > 1)
                            {
    							cursor--;
								startBlink(true);
                            }
						}
					} break;

                    case Canvas.RIGHT:
					{
						if (phase == PHASE_NONE)
						{
                            cursorMoved = true;

                            // Moves 1 to 2 and steps right along the columns up to 15.
                            if (cursor < 2 || (cursor > 7 && cursor < 15))
                            {
    							cursor++;
								startBlink(true);
                            }
                            else
                            if (cursor < 8)
                            {
								// From 2 the cursor jumps over the gap 3, then skips empty stash
								// piles. If no filled pile lies to the right, it reaches 8 and is
								// restored from tmp.
								int tmp = cursor;

								if (cursor == 2)
									cursor++;

    							cursor++;

								// Can't select empty tile
								while (cursor < 8 && stash[cursor - 4] == 0)
									cursor++;

								// Can't select empty tile
								if (cursor == 8)
									cursor = tmp;
								else
									startBlink(true);
                            }
						}
					} break;

                    case Canvas.DOWN:
					{
						if (phase == PHASE_NONE)
						{
                            cursorMoved = true;

                            // Top-row slots drop by 8 onto the column below, e.g. 4 becomes 12.
                            if (cursor < 8)
                            {
    							cursor += 8;
								startBlink(true);
                            }
						}
					} break;

                    case Canvas.FIRE:
                    {
                        switch (state)
                        {
                            case STATE_INTRO:
                            {
                                state = STATE_START;
                            } break;

                            case STATE_AD:
                            {
                                state = STATE_INTRO;
                                adImage = null;
                            } break;

                            case STATE_PLAY:
                            {
                                // FIRE only requests the action; paint performs it in
                                // PHASE_SELECT. idleSince starts the hold timer that can switch to
                                // auto mode.
                                if (phase == PHASE_NONE)
                                {
                                    phase = PHASE_SELECT;
                                    idleSince = System.currentTimeMillis();
                                }
                            } break;

                            case STATE_SOLVED:
                            {
                                // The old overlay is dropped and caches are cleared before loading
                                // the picture. Since nextLevel has already incremented
                                // levelNumber, levelNumber - 2 selects the level just solved; e.g.
                                // finishing level 3 gives levelNumber 4 and index 1 + 2 %
                                // cycleLength.
                                overlay = null;
                                System.gc();
                                GameMidlet.clearCaches();
                                overlay = BitmapFont.loadIndexed(1 + (levelNumber - 2) % cycleLength, 64);
                                state = STATE_PREVIEW;
                            } break;

                            case STATE_PREVIEW:
                            {
                                state = STATE_PREVIEW_TEXT;
                            } break;

                            case STATE_WAIT:
                            {
                                state = STATE_RESTART;
                            } break;
                        }
                    } break;
                }
            }
        }
    }

    public final boolean isSelectKey(int key)
    {
        return key == GameCanvas.leftSoftKey;
    }

    public final boolean isBackKey(int key)
    {
        return key == GameCanvas.rightSoftKey;
    }

    public final void onKeyReleased(int key, int gameAction)
    {
        if (!isSelectKey(key) && !isBackKey(key))
            switch (gameAction)
            {
                case Canvas.FIRE:
                    // Releasing FIRE ends the hold, which keeps auto mode from starting or makes
                    // paint leave it.
                    idleSince = 0;
                break;
            }
    }

    // Cards of the first two suits share one color
    public final boolean isFirstColor(int card)
    {
        // Suits 0 and 1 encode below 32. The alternating-colour rule compares this result for two
        // cards and requires them to differ.
        return card < 32;
    }

    /**
     * Moves a run of cards from column selected to column cursor, returning false if the rules
     * forbid it. For a non-empty destination it walks down the source column from its top until it
     * finds the card one rank below the destination's top. Each step must be face-up, one rank
     * higher and of the other colour. Example: destination top rank 9, source top rank 6: it
     * climbs through ranks 7 and 8 and moves 3 cards.
     */
    public final boolean moveSelected()
    {
        int size = 1;
        int gridX = (selected & 7) - 1;
        int gridY = topIndex(selected);
        byte dragged = peekValue(selected);
        byte draggedRank = (byte)(dragged & 0x0f);

        int destY = topIndex(cursor);
        byte destination = peekValue(cursor);
        byte destinationRank = (byte)(destination & 0x0f);

        int destX = (cursor & 7) - 1;

        if (destination != 0)
        {
            // A face-down destination top card never accepts cards.
            if (destination >= 64)
                return false;

            if (draggedRank >= destinationRank)
                return false;

            while (draggedRank < destinationRank - 1)
            {
                if (gridY == 0)
                    return false;

                gridY--;

                byte stackedValue = columns[gridX][gridY];
                byte stackedRank = (byte)(stackedValue & 0x0f);

                if (stackedValue >= 64 || stackedRank != draggedRank + 1)
                    return false;

                // Color check (alternating)
                if (isFirstColor(dragged) == isFirstColor(stackedValue))
                    return false;

                dragged = stackedValue;
                draggedRank = stackedRank;
                size++;
            }

            if (isFirstColor(dragged) == isFirstColor(destination))
                return false;

            // The run goes just above the destination's current top card.
            destY++;
        }
        else
        {
            // For an empty destination the whole movable run is taken, and its lowest card must be
            // a king (rank 13).
            size = runLength(gridX);
            gridY += (1 - size);

            if ((columns[gridX][gridY] & 0x0f) < 13)
                return false;
        }

        // Move all cards in the run
        for (int i = 0; i < size; i++)
        {
            // Copies bottom-up and clears the source slots, so the source column stays
            // zero-terminated below the moved run.
            columns[destX][destY + i] = columns[gridX][gridY + i];
            columns[gridX][gridY + i] = 0;
        }

        return true;
    }

/************************************/
/*     Canvas-related functions     */
/************************************/

	public final void paint(Graphics g)
    {
		// Debug shortcut: touching the top-left corner and then elsewhere skips the level
		if (Config.DEBUG && GameMidlet.currentScreen.pointerPressed)
        {
            // Touching within 20 pixels of the top-left corner arms the shortcut; the next press
            // elsewhere calls nextLevel.
            if (GameMidlet.currentScreen.pointerX < 20 && GameMidlet.currentScreen.pointerY < 20)
            {
                cheatTaps = true;
            }
            else
		    if (cheatTaps)
		    {
                cheatTaps = false;
                nextLevel();
		    }
        }

        // Draws the picture with the caption once and advances to NEXT immediately, so the
        // following paint loads the next level.
        if (state == STATE_PREVIEW_TEXT)
        {
            overlay.drawFrame(g, 0, 0, 0);

            GameMidlet.drawTextWidth(g, levelDoneStr, 10000, (displayHeight - GameMidlet.activeFont.height() >> 1) - (GameScreen.fontHeight >> 1));
            state = STATE_NEXT;
            return;
        }

		if (state != STATE_NEXT)
        {
            if (state == STATE_PREVIEW)
            {
                overlay.drawFrame(g, 0, 0, 0);
            }
            else
            {
                // Animate
                long now = System.currentTimeMillis();

                // Every 300 ms the blink flips and a redraw is requested; after a pointer hit
                // (cursorMoved false) the mark is forced off, so pointer play shows no blinking
                // cursor.
                if (nextBlinkTime < now)
                {
                    blinkMark = !blinkMark;
                    updateEverything = true;

                    if (!cursorMoved)
                        blinkMark = false;

                    nextBlinkTime = now + 300;
                }

                // The board is redrawn only on request and not on the solved screen, where the
                // last board stays behind the text.
                if (updateEverything && state != STATE_SOLVED)
                {
                    updateEverything = false;
                    isDirty = true;
                    drawBoard();
                }

                // The buffer is blitted only when marked dirty; the overlay screens call markDirty
                // each frame so their flashing text is painted over a fresh board.
                if (isDirty)
                {
                    isDirty = false;
                    g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
            }
		}

        switch (state)
        {
            // Flashing intro screen with level number and solved percentage
		    case STATE_INTRO:
		    {
                GameCanvas.setFrameDelay(200);

                int percent;

                // Guards against dividing by zero; e.g. 3 solved with levelCount 7 gives 300 / 6 =
                // 50 percent.
                if (Board.levelCount > 1)
                    percent = Board.solvedCount * 100 / (Board.levelCount - 1);
    		    else
    		        percent = 0;

				drawCenteredText(g, levelStr + " " + Board.levelCount, percentStr + " " + percent + "%", false);
				flicker = !flicker;
                markDirty();
            } break;

		    case STATE_AD:
		    {
                GameCanvas.setFrameDelay(200);

                // Display ad
                if (adImage == null)
                {
                    // The ad image and link are fetched once per ad screen; FIRE clears adImage
                    // when leaving.
                    adImage = GameMidlet.fontCache.getAdImage();
                    adLink = GameMidlet.fontCache.getAdText();
                }

                g.drawImage(adImage, 0, 0, Graphics.LEFT | Graphics.TOP);

    			// A link of "-" shows no right-hand label.
    			String adStr = adLink.equalsIgnoreCase("-") ? "" : GameMidlet.fontCache.getAdLabel();

			    // Soft key labels appear only on every other frame, which makes them flash at the
			    // 200 ms frame delay.
			    if (flicker)
			    {
			        GameMidlet.drawLeftLabel(g, continueStr, 1, displayHeight - GameScreen.fontHeight - 1);
			        GameMidlet.drawRightLabel(g, adStr, displayWidth - GameMidlet.drawTextWidth(null, adStr, 0, 0) - 1, displayHeight - GameScreen.fontHeight - 1);
			    }

                flicker = !flicker;
            } break;

		    case STATE_START:
		    {
                // The one-frame START state switches to the fast play frame delay and clears any
                // pending pause flag before entering PLAY.
                GameCanvas.setFrameDelay(5);
                GameMidlet.paused = false;
		        state = STATE_PLAY;
                markDirty();
            } break;

		    case STATE_PLAY:
		    {
                // A pause flag set outside this class turns into the pause screen, saving the
                // state and frame delay for resumeGame.
                if (GameMidlet.paused)
                {
                    GameMidlet.paused = false;

                    if (state != STATE_PAUSE)
                    {
                        savedState = state;
                        savedFrameDelay = GameCanvas.getFrameDelay();
                    }

                    state = STATE_PAUSE;
                    idleSince = 0;
                    break;
                }

				switch (phase)
				{
					case PHASE_NONE:
					{
                        // Enter auto mode if fire was held for 1 second
                        if (idleSince > 0 && System.currentTimeMillis() - idleSince > 1000)
                            phase = PHASE_AUTO;
					} break;

					case PHASE_SELECT:
					{
						if (Config.DEBUG)
						{
							// In debug builds FIRE deals the next test pattern into the first
							// column instead of acting on the cursor.
							dealCards();
							phase = PHASE_NONE;
						}
						else
						{
							selectCursor();
							updateEverything = true;
						}

						// Check if puzzle is solved, then go to next level
                        if (isComplete())
                        {
                            selected = -1;
						    blinkMark = false;
							drawBoard();

                            nextLevel();
                        }
					} break;

					case PHASE_AUTO:
                    {
                        // Auto mode runs one stash move per 40 ms frame while the hold continues.
                        GameCanvas.setFrameDelay(40);

                        if (autoMove())
                        {
                            updateEverything = true;
                        }
                        else if (isComplete())
                        {
                            selected = -1;
                            blinkMark = false;
                            drawBoard();

                            nextLevel();
                        }

                        // Fire released: back to normal play
                        if (idleSince == 0)
                        {
                            GameCanvas.setFrameDelay(5);
                            phase = PHASE_NONE;
                            selected = -1;
                        }
                    } break;
				}
			} break;

		    case STATE_PAUSE:
		    {
			    GameCanvas.setFrameDelay(200);

                if (GameMidlet.paused)
                    GameMidlet.paused = false;

                if (flicker)
                {
			        GameMidlet.drawLeftLabel(g, continueStr, 1, displayHeight - GameScreen.fontHeight - 1);
			        GameMidlet.drawRightLabel(g, quitStr, displayWidth - GameMidlet.drawTextWidth(null, quitStr, 0, 0) - 1, displayHeight - GameScreen.fontHeight - 1);
                }

			    flicker = !flicker;
			    markDirty();
            } break;

		    case STATE_SOLVED:
		    {
                GameCanvas.setFrameDelay(200);
                drawCenteredText(g, solvedStr, null, false);
                flicker = !flicker;
                markDirty();
            } break;

			case STATE_PREVIEW:
			{
				// The prompt is drawn at the bottom edge so it does not cover the centre of the
				// preview picture; no markDirty is needed because the picture is redrawn each
				// frame.
				drawCenteredText(g, "", null, true);
				flicker = !flicker;
			} break;

		    case STATE_NEXT:
		    {
    			// resetGame(false) keeps the already-loaded sprites and strings and reloads only
    			// what nextLevel cleared, such as the background.
    			resetGame(false);

                if (GameMidlet.fontCache.isAdReady())
                    state = STATE_AD;
                else
                    checkGameEnd();
            } break;

		    case STATE_WAIT:
		    {
                GameCanvas.setFrameDelay(200);
                flicker = !flicker;
                markDirty();
            } break;

    		case STATE_RESTART:
    		{
    			resetGame(true);

    			if (GameMidlet.fontCache.isAdReady())
                    state = STATE_AD;
                else
                    checkGameEnd();
			} break;
        }
    }

    // Draw card at x,y (bright sheet for highlighted cards)
    public final void drawCard(byte card, int x, int y, boolean blinkBright)
    {
        // For face-up cards card >> 4 is the suit 0..3; face-down cards take the separate back
        // frame instead.
        int cardType = card >> 4;

        if (card >= 64)                 // Show backside
        {
            cardSprites[blinkBright ? 1 : 0].drawFrame(canvasGraphics, 4, x, y);
            return;
        }

        // Two sheets per sprite: index 1 is drawn for highlighted cards.
        cardSprites[blinkBright ? 1 : 0].drawFrame(canvasGraphics, cardType, x, y);

        // Symbol: rank within the suit's block of frames
        symbolSprites[blinkBright ? 1 : 0].drawFrame(canvasGraphics, (card & 0x0f) - 1 + cardType * (Board.deck.length >> 2), x, y);
    }

    // Draw entire board into the offscreen buffer
    public final void drawBoard()
    {
        // The cursor mark shows only while playing, idle and on the bright half of the blink.
        // currTile and moveFrom are shifted by one so slot 1 compares with 0 and column slots
        // 9..15 compare with pile + 8.
        boolean mark = (blinkMark && phase == PHASE_NONE && state == STATE_PLAY);
        int y = 0;
        int currTile = cursor - 1;
        int moveFrom = selected - 1;

        background.drawFrame(canvasGraphics, 0, 0, 0);

        int x = 6;

        // 1st pile (back side while cards are left)
        int card = 0;

        // The deck shows a card back while cards remain beyond the face-up one; once the last card
        // is face up, its empty frame appears, telling the player that the next turn wraps.
        if (Board.pileCount > 0 && Board.pileIndex < Board.pileCount - 1)
            card = 64;

        drawSlot((byte)card, x, 1, 0, mark && 0 == currTile);
        setHitBox(0, x, 1, cardSprites[0].height(), 1);
        x += 24;

        // 2nd pile (face side)
        byte topCard = 0;

        // A pileIndex of -1 means no card is face up, so the slot draws empty; & 0x3f strips any
        // face-down bit.
        if (Board.pileIndex >= 0)
            topCard = (byte)(pileItems[Board.pileIndex] & 0x3f);

        drawSlot(topCard, x, 1, 0, 1 == moveFrom || mark && 1 == currTile);
        setHitBox(1, x, 1, cardSprites[0].height(), 2);
        x += 24;

        // Empty slot in the middle
        x += 24;

        // Four stash piles (only top cards)
        for (int i = 0; i < stash.length; i++)
        {
            drawSlot(stash[i], x, 1, 1, i + 4 == selected || mark && i + 4 == cursor);
            setHitBox(2 + i, x, 1, cardSprites[0].height(), 4 + i);
            x += 24;
		}

		// Seven columns
        x = 6;

        for (int pile = 0; pile < columns.length; pile++)
		{
            int offsetY = 0;
            int hidden = 0;
            boolean brightTile = pile + 8 == moveFrom || mark && pile + 8 == currTile || state == STATE_INTRO || state == STATE_PAUSE;
            int count = 0;
            byte[] column = columns[pile];

            // Counts all cards; the draw loop then subtracts the face-down ones so that count ends
            // as the number of face-up cards.
            for (int i = 0; column[i] > 0; i++)
                count++;

            if (count != 0)
            {
                if (phase == PHASE_AUTO)
                    brightTile = true;

                for (int i = 0; column[i] > 0; i++)
                {
                    byte thisCard = column[i];

                    // Face-up cards read their y from the layout for the current hidden and
                    // visible counts, shifted down by 5 pixels per face-down card. This assumes
                    // every face-down card lies below all face-up ones, because hidden must be
                    // final before the first face-up card is placed.
                    if (thisCard < 64)
                    {
                        y = offsetY + cellOffsets[hidden][count][i - hidden];
                        drawCard(thisCard, x, y, brightTile);
                    }
                    else
                    {
                        // Face-down cards are stacked tightly at the top
                        y = offsetY + 30;
                        drawCard(thisCard, x, y, brightTile);
                        offsetY += 5;
                        count--;
                        hidden++;
                    }
                }
            }
            else
            {
                y = 30;
                drawSlot((byte)0, x, 30, 0, brightTile);
            }

   			// The column's hit box spans from the top row of cards down to the last drawn card
   			// plus its height and 4 pixels, so taps below a short column still hit it.
   			setHitBox(6 + pile, x, 30, y + cardSprites[0].height() - 30 + 4, 9 + pile);
		    x += 24;
		}
    }

    // Draw a card or, for an empty slot, the given frame of the slot sprite
    public final void drawSlot(byte card, int x, int y, int emptyFrame, boolean bright)
    {
        if (card == 0)
        {
            frameSprite.drawFrame(canvasGraphics, emptyFrame, x, y);
        }
        else
        {
            if (state == STATE_INTRO || state == STATE_PAUSE)
                bright = true;

            if (phase == PHASE_AUTO)
                bright = true;

            drawCard(card, x, y, bright);
        }
    }

    public final void drawCenteredText(Graphics g, String text, String subText, boolean promptAtBottom)
    {
        // With a second line the three lines are one full line gap apart; with only a title the
        // prompt sits half a gap below centre.
        int gap = (GameScreen.fontHeight + GameScreen.lineHeight) / (subText == null ? 2 : 1);
        // Subtraction binds tighter than the shift, so this is half of displayHeight minus the
        // font height.
        int centerY = displayHeight - GameScreen.fontHeight >> 1;

        GameMidlet.drawTextWidth(g, text, 10000, centerY - gap);

        if (subText != null)
            GameMidlet.drawTextWidth(g, subText, 10000, centerY);

        if (flicker)
        {
            int promptY = centerY + gap;

            if (promptAtBottom)
                promptY = displayHeight - GameScreen.fontHeight - 1;

            GameMidlet.drawTextWidth(g, pressKeyStr, 10000, promptY);
        }
    }

    // Check if puzzle is solved
    public final boolean isComplete()
    {
        // Solved once the deck is used up and every column is empty, meaning every card ended on
        // the stash.
        if (Board.pileCount > 0)
            return false;

        for (int i = 0; i < columns.length; i++)
        {
            if (columns[i][0] != 0)
                return false;
        }

        return true;
    }

    public final boolean autoMove()
    {
        // Face-up card of the deck first
        if (Board.pileIndex >= 0 && canPlaceOnStash((byte)(pileItems[Board.pileIndex] & 0x3f)))
        {
            takeCard(2);
            return true;
		}

        // Then the top card of each column
        for (int i = 0; i < columns.length; i++)
        {
            if (canPlaceOnStash(columns[i][topIndex(i)]))
            {
                takeCard(i + 9);
                return true;
            }
        }

        return false;
    }

    /**
     * Only face-up cards qualify; the slot argument 4 selects the stash branch of tryPlace.
     */
    public final boolean canPlaceOnStash(byte card)
    {
        if (card < 64)
            return tryPlace(4, card);

        return false;
    }

    // Select the slot under the pointer; returns true if one was hit
    public final boolean hitTestPointer()
    {
        int px = GameMidlet.currentScreen.pointerX;
        int py = GameMidlet.currentScreen.pointerY;

        cursorMoved = false;
        // A press also starts the hold timer, so keeping the pointer down for a second starts auto
        // mode like a held FIRE.
        idleSince = System.currentTimeMillis();

        for (int i = 0; i < hitBoxes.length; i += 5)
        {
            if (px >= hitBoxes[i] && py >= hitBoxes[i + 1] && px <= hitBoxes[i + 2] && py <= hitBoxes[i + 3])
            {
                if (phase == PHASE_NONE)
                {
                    // Only a change of slot restarts the blink timer; the phase is set to SELECT
                    // either way, so paint acts on the slot in the next frame.
                    if (cursor != hitBoxes[i + 4])
                    {
                        cursor = hitBoxes[i + 4];
                        startBlink(false);
                    }

                    phase = PHASE_SELECT;
                }

                return true;
            }
        }

        return false;
    }

    public static final Image createBuffer(int width, int height)
    {
        return Image.createImage(width, height);
    }

    public final void startBlink(boolean on)
    {
        blinkMark = on;
        nextBlinkTime = System.currentTimeMillis() + 300L;
        updateEverything = true;
    }

    // Number of cards in the descending, alternating run on top of a column
    public final int runLength(int column)
    {
        // Starts at 1 for the top card and grows while each card below is face-up, one rank higher
        // and of the other colour. Example: ranks 5 on 6 on 7 with alternating colours over a
        // face-down card give 3.
        int length = 1;
        int top = topIndex(column);
        byte card = columns[column][top];
        byte rank = (byte)(card & 0x0f);

        while (top > 0)
        {
            top--;

            byte below = columns[column][top];
            byte belowRank = (byte)(below & 0x0f);

            if (below >= 64 || belowRank != rank + 1)
                return length;

            if (isFirstColor(card) == isFirstColor(below))
                return length;

            card = below;
            rank = belowRank;
            length++;
        }

        return length;
    }

    public final byte takeTop(int cardSlot)
    {
        // Column slots 9..15 become indices 0..6; smaller values are taken as column indices
        // already.
        if (cardSlot > 7)
            cardSlot -= 9;

        int top = topIndex(cardSlot);
        byte card = columns[cardSlot][top];
        columns[cardSlot][top] = 0;

        return card;
    }

    // Index of the last card of a column (0 for an empty column)
    public final int topIndex(int cardSlot)
    {
        // Returns 0 both for an empty column and for a single card, so callers check columns[x][0]
        // to tell them apart.
        int top = 0;

        if (cardSlot > 7)
            cardSlot -= 9;

        while (columns[cardSlot][top + 1] > 0)
            top++;

        return top;
    }

    public final byte peekValue(int cardSlot)
    {
    	// Slot 2 returns the raw pile byte, which may carry the face-down bit; callers mask it
    	// with 0x3f.
    	if (cardSlot == 2)
    	{
        	if (Board.pileIndex >= 0)
            	return pileItems[Board.pileIndex];

            return 0;
        }

        if (cardSlot > 3 && cardSlot < 8)       // Stash slots
            return stash[cardSlot - 4];

		if (cardSlot > 7)
			cardSlot -= 9;

		// Last card of column
		return columns[cardSlot][topIndex(cardSlot)];
    }

    public final void resumeGame()
    {
        GameCanvas.setFrameDelay(savedFrameDelay);
        state = savedState;
        clearSoftKeyBounds();
        markDirty();
    }

    // Debug: deal a test pattern into the first column
    public final void dealCards()
    {
        int pos = 0;

        for (int i = 0; i < columns[0].length; i++)
            columns[0][i] = 0;

        for (int i = 0; i < debugHiddenCards; i++)
        {
            columns[0][pos] = 64;
            pos++;
        }

        for (int i = 0; i < debugRunLength; i++)
        {
            // + binds tighter than &, so the value is (13 - i + 32 * i) & 0x3f. This gives ranks
            // 13, 12, 11... with suits alternating between 0 and 2, i.e. an alternating-colour run
            // starting with a king.
            columns[0][pos] = (byte)(14 - (i + 1) + (i << 5) & 0x3f);
            pos++;
        }

        debugRunLength++;

        if (debugRunLength == 13)
        {
            debugRunLength = 1;
            debugHiddenCards++;

            if (debugHiddenCards == 7)
                debugHiddenCards = 0;
        }
    }

    public final void quitGame()
    {
        GameCanvas.setFrameDelay(savedFrameDelay);
        saveProgress();
        // The caller reads this through getResult; 3 is set only here.
        result = 3;
    }

    public final byte takeCard(int cardSlot)
    {
		if (cardSlot > 7)                 // Top card of a column
            return takeTop(cardSlot);

		if (cardSlot > 3)                 // Stash slots
		{
			// Can't remove A
			cardSlot -= 4;
			byte card = stash[cardSlot];

			// Removing a stash card lowers that pile's byte by one, which keeps the suit and
			// reduces the rank. An ace (rank 1) or an empty pile cannot give a card away.
			if ((card & 0x0f) < 2)
				return 0;

			stash[cardSlot]--;

			return card;
		}

		if (cardSlot == 2)                  // Take card from deck
		{
			if (Board.pileIndex >= 0)
			{
				// Example: pileIndex 2 of 5 cards: items 3 and 4 shift down, the last slot becomes
				// 0, the previous card becomes face-up again (index 1), and 4 cards remain.
				byte card = pileItems[Board.pileIndex];
				int a;

				// Remove card, shift all other cards to the left
				for (a = Board.pileIndex; a < pileItems.length - 1; a++)
					pileItems[a] = pileItems[a + 1];

				pileItems[a] = 0;

				Board.pileIndex--;
				Board.pileCount--;

				return card;
			}

			System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 1");
		}
		else
			System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 2");

		return 0;
    }

    // Act on the slot under the cursor: pick up, drop or flip
    public final void selectCursor()
    {
        // The phase returns to NONE first, so the cursor can move again whatever the outcome.
        phase = PHASE_NONE;

        if (selected == cursor)
        {
            selected = -1;
            startBlink(false);
        }
        else
        if (selected == -1)
        {
            switch (cursor)
            {
                // Deck: turn the next card, wrap around at the end
                case 1:
                {
                    if (Board.pileCount > 0)
                    {
                        // Turning past the last card resets to -1, with no face-up card; e.g. with
                        // 3 cards the index runs 0, 1, 2, -1, 0.
                        if (Board.pileIndex == Board.pileCount - 1)
                        {
                            Board.pileIndex = -1;
                            break;
                        }

                        Board.pileIndex++;
                    }
                } break;

                case 2:
                {
                    if (Board.pileIndex >= 0)
                    {
                        byte card = peekValue(cursor);

                        // Aces go straight to the stash
                        if ((card & 0x0f) == 1)
                        {
                            // The ace goes to its own suit's stash pile, which must be empty; the
                            // card is removed from the deck first.
                            takeCard(cursor);
                            tryPlace(4, (byte)(card & 0x3f));
                        }
                        else
                            selected = cursor;

                        startBlink(false);
                    }
                } break;

                case 4:
                case 5:
                case 6:
                case 7:
                {
                    // Only stash piles above an ace can be picked up, matching takeCard's refusal
                    // to remove aces.
                    if ((stash[cursor - 4] & 0x0f) > 1)
                    {
                        selected = cursor;
                        startBlink(false);
                    }
                } break;

                default:
                {
                    byte card = peekValue(cursor);

                    if (card > 0)
                    {
                        // Face-down card is turned over
                        if (card >= 64)
                        {
                            // Clicking a face-down top card flips it: it is removed and put back
                            // face-up in the same column without any rule check.
                            takeCard(cursor);
                            tryPlaceForce(cursor, (byte)(card & 0x3f));
                        }
                        else
                        if ((card & 0x0f) == 1)
                        {
                            takeCard(cursor);
                            tryPlace(4, card);
                        }
                        else
                            selected = cursor;

                        startBlink(false);
                    }
                } break;
            }
        }
        else
        {
            // Column-to-column moves may carry a whole run; any other move carries one card, and
            // the card is removed from its source only if tryPlace accepted it.
            if (cursor > 7 && selected > 7)
            {
                moveSelected();
            }
            else
            {
                byte card = peekValue(selected);

                if (card > 0 && tryPlace(cursor, (byte)(card & 0x3f)))
                    takeCard(selected);
            }

            selected = -1;
        }
    }

	/**
	 * Places one card onto a column or onto its suit's stash pile and returns whether it was
	 * accepted. In the stash branch the card's own suit picks the pile, whichever stash slot is
	 * passed. Example: 0x13 (suit 1, rank 3) needs stash[1] at rank 2; an ace 0x21 matches an
	 * empty pile because (0x21 - 1) & 0x0f is 0.
	 */
	public final boolean tryPlace(int cardSlot, byte card)
	{
		if (cardSlot > 7)             // Columns
		{
			int size = topIndex(cardSlot);
			int column = cardSlot - 9;

			if (columns[column][0] > 0)
			{
				byte cardBelow = columns[column][size];

				// Card below cannot be face down, must be one rank higher and of the other color
				if (cardBelow >= 64)
					return false;

				if ((cardBelow & 0x0f) != (card & 0x0f) + 1)
					return false;

				if (isFirstColor(cardBelow) == isFirstColor(card))
					return false;

				size++;
			}
			else if ((card & 0x0f) < 13)
				return false;

            columns[column][size] = card;

			return true;
		}

		if (cardSlot > 3)     // Stash: suit's pile takes the next rank
		{
			int suit = card >> 4;

			if ((stash[suit] & 0x0F) == (card - 1 & 0x0F))
			{
				stash[suit] = card;
				return true;
			}

			return false;
		}

		return false;
	}

	/**
	 * Places a card without any rule check; selectCursor uses it to turn over a column's face-down
	 * card.
	 */
	public final void tryPlaceForce(int cardSlot, byte card)
	{
		if (cardSlot > 7)             // Columns
		{
			int size = topIndex(cardSlot);
			int column = cardSlot - 9;

			if (columns[column][0] > 0)
				size++;

			columns[column][size] = card;
		}
		else
		if (cardSlot > 3)
			pileItems[cardSlot] = card;
		else
			System.out.println("ERROR: THIS SHOULD NOT BE POSSIBLE 3");
	}

	public final void markDirty()
	{
		isDirty = true;
	}

	public final void saveProgress()
	{
		GameMidlet.saveProgress();
	}

	public final void pauseGame(boolean select)
	{
		// The preview screen cannot be paused; a repeated pause keeps the saved state from the
		// first one.
		if (state == STATE_PREVIEW)
			return;

		if (state != STATE_PAUSE)
		{
			savedState = state;
			savedFrameDelay = GameCanvas.getFrameDelay();
		}

		state = STATE_PAUSE;
	}

	public final void clearSoftKeyBounds()
	{
		GameMidlet.currentScreen.setLeftBounds(0, 0, 0, 0);
		GameMidlet.currentScreen.setRightBounds(0, 0, 0, 0);
	}

	public final void checkGameEnd()
	{
		// Sets result 15 only for an unregistered copy past the lower of the level limit and 2;
		// otherwise the menu is refreshed and play continues.
		if (!GameMidlet.currentScreen.registered && GameMidlet.unlockedLevel > Math.min(GameMidlet.fontCache.levelLimit, 2))
			result = 15;
		else
			GameMidlet.refreshMenu();
	}

	public final void setHitBox(int index, int x, int y, int height, int cardSlot)
	{
		// The box extends 2 pixels left of the card, is 4 pixels wider than it, and extends 1
		// pixel above and below the given height.
		int base = index * 5;

		hitBoxes[base + 0] = x - 2;
		hitBoxes[base + 1] = y - 1;
		hitBoxes[base + 2] = hitBoxes[base + 0] + cardSprites[0].width() + 4;
		hitBoxes[base + 3] = hitBoxes[base + 1] + height + 2;
		hitBoxes[base + 4] = cardSlot;
	}

	public final boolean onPointerPressed(int x, int y, boolean dragged)
	{
		// A press on a slot clears lastTapTime, so the release that follows cannot count as a
		// double tap; only taps outside every box can pause.
		if (state == STATE_PLAY && hitTestPointer())
			lastTapTime = 0L;

		return false;
	}

	public final boolean onPointerReleased(int x, int y, boolean dragged)
	{
		// On the solved and preview screens any release, even after a drag, acts as FIRE.
		if (state != STATE_SOLVED && state != STATE_PREVIEW)
		{
			// On other non-play screens a plain tap acts as FIRE, while a drag is ignored.
			if (state != STATE_PLAY && !dragged)
			{
				onKey(0, Canvas.FIRE);
				return true;
			}

			if (state == STATE_PLAY)
			{
				// Double tap pauses the game
				long now = System.currentTimeMillis();

				// Two releases within 400 ms pause the game; each release also ends the hold
				// timer.
				if (now - lastTapTime < 400L)
					pauseGame(true);

				lastTapTime = now;
				idleSince = 0L;
			}

			return false;
		}

		onKey(0, Canvas.FIRE);
		return true;
	}

	public final int getResult()
	{
		return result;
	}

	// Advance to the next level and show the "solved" screen
	public final void nextLevel()
	{
		GameMidlet.unlockedLevel++;
		levelNumber++;
		Board.solvedCount++;
		// The board and the progress are reset and saved before switching screens. Dropping the
		// background forces resetGame to load the next level's picture.
		Board.getBoard().reset();
		GameMidlet.saveProgress();

		state = STATE_SOLVED;
		background = null;
	}

	// Initialize level
	public final void resetGame(boolean newGame)
	{
        // Every level starts on the flashing intro with no selection phase and no pending hold.
        state = STATE_INTRO;
		phase = PHASE_NONE;
		flicker = true;
		isDirty = true;
		overlay = null;
        idleSince = 0;

		System.gc();

	    // The offscreen buffer and its Graphics are static and created once, then shared by every
	    // instance.
	    if (buffer == null)
        {
			buffer = createBuffer(displayWidth, displayHeight);
            canvasGraphics = buffer.getGraphics();
        }

	    // The background index wraps over cycleLength pictures; e.g. with 10 pictures level 11
	    // uses picture 1.
	    if (background == null)
			background = BitmapFont.loadIndexed(1 + (levelNumber - 1) % cycleLength, 2112);

		// frameSprite is the last sprite loaded, so checking it alone decides whether the whole
		// set is loaded.
		if (frameSprite == null)
		{
		    cardSprites[0] = BitmapFont.loadWithMode("/k21.hex", 64);
		    cardSprites[1] = BitmapFont.loadWithMode("/k21.hex", 4160);
		    symbolSprites[0] = BitmapFont.load("/k20.hex");
		    symbolSprites[1] = BitmapFont.loadWithMode("/k20.hex", 4096);
		    frameSprite = BitmapFont.load("/k22.hex");
		}

		// Initialize game
		pileItems = Board.getBoard().pileData;
		stash = Board.getBoard().stashData;
		columns = Board.getBoard().columnData;

        // Create card layout grid
		if (cellOffsets[0][1].length == 0)
        {
            // Each face-down count gets 5 fewer pixels of height, matching the 5-pixel step with
            // which drawBoard stacks face-down cards.
            for (int i = 0; i < cellOffsets.length; i++)
                layoutColumns(displayHeight - 30 - 1 - i * 5, cellOffsets[i]);
        }

		drawBoard();

		// The strings are read once per instance, in two groups, each guarded by its own null
		// check.
		if (pressKeyStr == null)
		{
			levelDoneStr = GameMidlet.readText(10);
			continueStr = GameMidlet.readText(0);
			quitStr = GameMidlet.readText(15);
			pressKeyStr = GameMidlet.readText(7);
		}

		if (text11Str == null)
		{
			levelStr = GameMidlet.readText(6);
			solvedStr = GameMidlet.readText(8);
			text9Str = GameMidlet.readText(9);
			percentStr = GameMidlet.readText(12);
			text11Str = GameMidlet.readText(11);
		}

        // Delay between frames
		GameCanvas.setFrameDelay(5);
	}

	// Compute card y positions so a column of n visible cards fits into heightPixels
	public final void layoutColumns(int heightPixels, int[][] heights)
	{
		// Number of cards that fit at the full 16-pixel spacing when the last card's top must stay
		// within heightPixels - 27 below y 30. Example: heightPixels 200 gives 1 + 173 / 16 = 11.
		int capacityColumns = 1 + (heightPixels - 27) / 16;
		int highestTier = Math.min(capacityColumns, heights.length - 1);

        // Short columns use the full 16 pixel spacing
        for (int towerIdx = 0; towerIdx <= highestTier; towerIdx++)
        {
            int[] res = new int[towerIdx];
            int stepCounter = 30;

            for (int i = 0; i < towerIdx; i++)
            {
                res[i] = stepCounter;
                stepCounter += 16;
            }

            heights[towerIdx] = res;
        }

        // Longer columns: the last 5 cards get size0, the rest are squeezed to size1
        for (int rows = highestTier + 1; rows < heights.length; rows++)
		{
            heights[rows] = new int[rows];

            int stage = 5;
            int row = (rows - 5);
            int size0 = 17, size1 = 16;

            do
            {
                size0--;
                size1--;
            }
            while (heightPixels - 27 - stage * size0 - row * size1 < 0 && size0 > 12);

            do
            {
				boolean grow = !(size0 * (rows - 1) + 27 >= heightPixels && size1 != size0);

                if (grow)
                    size0++;

                if (grow || size0 == 12)
                    size1 = (heightPixels - 27 - (stage - 1) * size0) / row;
            }
            while (size1 == size0);

            // Positions are filled from the top card down, so the last card's top always ends at
            // 30 + heightPixels - 27.
            int stVal = heightPixels - 27 + size0;

            for (int i = rows - 1; i >= rows - stage; i--)
            {
            	stVal -= size0;

                heights[rows][i] = 30 + stVal;
            }

            for (int i = rows - stage - 1; i >= 0; i--)
            {
            	// Lower cards use size0 while there is room and drop to size1 as stVal nears i *
            	// size1, so the first card ends at y 30. Example: heightPixels 200, 12 cards:
            	// size0 16, size1 15, tops 30, 45, 60, 75, 91, 107, 123, 139, 155, 171, 187, 203.
            	stVal -= Math.max(size1, Math.min(size0, stVal - i * size1));

                heights[rows][i] = 30 + stVal;
            }
        }
	}
}
