/*
 * Draws the puzzle board each frame from Game's shared static arrays (playerValues, possible,
 * givens, markCount), then the selection cursor, the pencil-mark panel, the number-button panel
 * and the quit and hint icons. handleInput consumes pending key and pointer events and changes the
 * same shared state, which later frames draw. Icons are loaded and scaled lazily on the first
 * draw, and the positions computed then are stored in static fields that handleInput's hit tests
 * read. Until draw has run, taps on these controls therefore match nothing. checkSolved compares
 * the grid with Game.solution and switches to message state 2.
 */
import java.awt.event.KeyEvent;

// Draws the puzzle board with its side panels and handles key and touch input on it.

final class PuzzleScreen {
	/**
	 * Set to 5 when a menu item is picked, either by a tap or by a number key.
	 */
	static int nextState = -1;
	
	/**
	 * Offset of the digit frame inside a cell. It stays -1 until the first draw derives it from
	 * the digit size and Game.gap.
	 */
	private static int markX = -1, markY = -1;
	private static int markW = -1, markH = -1;
	private static ImageSprite clearIcon;
	/**
	 * Time in Game2.now() units until which the clear prompt is shown, or -1 when it is off.
	 * Placing a value sets it to now + 2000.
	 */
	private static long clearPromptDeadline = -1;
	
	private static ImageSprite[] actionIcons = new ImageSprite[2]; // 0=exit, 1=hint
	private static int iconW, iconX, iconY, iconH, iconGap;
	/**
	 * Centres of the quit and hint icons, written by drawButtons and used by handleInput as
	 * hit-test centres.
	 */
	private static short[] iconXs = new short[2];
	private static short[] iconYs = new short[2];
	
	private static ImageSprite buttonSheet;
	private static ImageSprite[] numberButtons = new ImageSprite[9];
	private static int panelX, panelY, panelRight, panelBottom;
	private static int buttonSize, buttonGap;
	/**
	 * Centres of the nine number buttons relative to panelX/panelY, laid out as a 3x3 grid in
	 * digit order.
	 */
	private static short[] buttonOffX = new short[9];
	private static short[] buttonOffY = new short[9];	
	
	private static ImageSprite signIcon = null;
	private static ImageSprite pencilIcon = null;
	private static int markerSize;
	private static int pencilX, pencilY;
	
	private static ImageSprite crossIcon = null;
	
	/**
	 * Spots for digits 1–9 on the pencil image at its loaded size. The first draw scales them in
	 * place by ww/1024, so scaling them again would compound the factor.
	 */
	private static short[] pencilOffX = {62, 123, 184, 55, 114, 179, 46, 108, 172};
	private static short[] pencilOffY = {42, 46, 49, 108, 114, 119, 174, 182, 190};
	
		
	/**
	 * Digit 1–9 chosen for insert, mark or eliminate. applyAction indexes possible with
	 * selectedDigit - 1, so it must be at least 1 before a mark or eliminate.
	 */
	private static byte selectedDigit = 0;
	
	static int selCol = 0;
	static int selRow = 0;
	
	/**
	 * Set by checkSolved once the grid has no empty cell. While it is set, draw paints red the
	 * cells rejected by possibleBackup; the 0 key clears it.
	 */
	private static boolean complete = false;
	
	static void draw(Painter g) {
		Game.drawBackground(g);
		// Layout is derived once. For example, cellWidth 40, largeDigitWidth 20 and gap 2 give
		// markW 24 and markX (40 - 24) >> 1 = 8, because the shift binds after the subtraction.
		if (markX == -1) {
			markW = Game.largeDigitWidth + Game.gap + Game.gap;
			markH = Game.largeDigitHeight + Game.gap + Game.gap;
			markX = Game.cellWidth - markW >> 1;
			markY = Game.cellHeight - markH >> 1;
		}
		int y = Game.boardY;
		for (int currentRow = 0; currentRow < Game.gridSize; ++currentRow) {
			int x = Game.boardX;
			for (int currentColumn = 0; currentColumn < Game.gridSize; ++currentColumn) {
				// player has entered a number
				if (Game.playerValues[currentColumn][currentRow] > 0) {
					// d, the smaller margin, is the number of nested rectangles in the shaded
					// fill. It must be positive, since the colour steps divide by it.
					int d = markX;
					if (d > markY) {
						d = markY;
					}
					
					int c1;
					int c2;
					int c3;
					switch(Game.playerValues[currentColumn][currentRow]) {
						case 9:
							c1 = 0xff;
							c2 = 0xa0;
							c3 = 0x40;
							break;
						case 8:
							c1 = 0x00;
							c2 = 0xff;
							c3 = 0xff;
							break;
						case 7:
							c1 = 0x80;
							c2 = 0x80;
							c3 = 0x80;
							break;
						case 6:
							c1 = 0xe0;
							c2 = 0xa0;
							c3 = 0xa0;
							break;
						case 5:
							c1 = 0x40;
							c2 = 0x40;
							c3 = 0xff;
							break;
						case 4:
							c1 = 0xc0;
							c2 = 0x50;
							c3 = 0x00;
							break;
						case 3:
							c1 = 0x40;
							c2 = 0xff;
							c3 = 0x40;
							break;
						case 2:
							c1 = 0xff;
							c2 = 0xff;
							c3 = 0x40;
							break;
						case 1:
							c1 = 0xff;
							c2 = 0x20;
							c3 = 0x20;
							break;
						default:
							c1 = 0x00;
							c2 = 0x00;
							c3 = 0x00;
							break;
					};
					// shaded fill: from half brightness at the edge towards the full colour inside
					int rr = c1 >> 1;
					int gg = c2 >> 1;
					int bb = c3 >> 1;
					int r0 = c1 - rr;
					int g0 = c2 - gg;
					int b0 = c3 - bb;
					// Per-ring colour step. For c1 0xff: rr 127, r0 128, and with d 8 the step is
					// 15, so red rises from 128 at the outer ring to 233 at the innermost.
					rr /= d;
					gg /= d;
					bb /= d;
					int l = 0;
					// Each pass fills a rectangle inset by l on every side. Later, smaller fills
					// overdraw the centre, leaving a one-pixel ring of each shade.
					do {
						g.setRgbColor(r0, g0, b0);
						r0 += rr;
						g0 += gg;
						b0 += bb;
						g.fillRectangle(x + l, y + l, Game.cellWidth - l - l, Game.cellHeight - l - l);
					} while (++l < d);
										
					if (complete) {
						// On a full grid, a digit that possibleBackup does not allow for this cell
						// is overpainted in red.
						if (Game.possibleBackup[currentColumn][currentRow][Game.playerValues[currentColumn][currentRow] - 1] == false) {
							g.setArgbColor(0xffe00000); 
							g.fillRectangle((x + 1), (y + 1), (Game.cellWidth - 1), (Game.cellHeight - 1));
						}
					}
					
					if (Game.givens[currentColumn][currentRow] > 0 && Game.gap > 0) { // put a black outline around the drawn digit
						g.setRgbColor(0, 0, 0); 
						if (Game.gap > 0) {
							g.fillRectangle(x + markX, y + markY, markW, 1); // top
							g.fillRectangle(x + markX, y + markY, 1, markH); // left
							g.fillRectangle(x + markX + markW - 1, y + markY, 1, markH); // right
							g.fillRectangle(x + markX, y + markY + markH - 1, markW, 1); // bottom
						}
					}
					
					// largeDigitImages is indexed by the value itself, while the small digits use dk
					// + 1.
					g.drawBitmap(Game.largeDigitImages[Game.playerValues[currentColumn][currentRow]], x + markX + Game.gap, y + markY + Game.gap, 20);
				} else {
					// A white frame marks an empty cell with no marks or with every mark. The cell
					// the tutorial is pointing at is left without a frame.
					if ((Game.markCount[currentColumn][currentRow] == 0 || Game.markCount[currentColumn][currentRow] == Game.digitCount) && Game.playerValues[currentColumn][currentRow] == 0) {
						int isTutorial = 0;
						if (Game.tutorialMode > 1 && Game.selectionType == 1 && Game.state == 0) {
							if (Game.targetCol == currentColumn && Game.targetRow == currentRow) {
								isTutorial = 1;	
							}
						}
						if (isTutorial == 0) {
							g.setRgbColor(255, 255, 255);
							g.fillRectangle((x + markX), (y + markY), (markW), 1); // top
							g.fillRectangle((x + markX), (y + markY), 1, (markH)); // left
							g.fillRectangle((x + markX + markW - 1), (y + markY), 1, (markH)); // right
							g.fillRectangle((x + markX), (y + markY + markH - 1), (markW), 1); // bottom
						}
					}
					int dk;
					int dm = x + 1;
					int dn = y + 1;
					int dl = 0;
					
					// count the pencil marks of every cell
					for (int currentRow2 = 0; currentRow2 < Game.gridSize; ++currentRow2) {
						for (int currentColumn2 = 0; currentColumn2 < Game.gridSize; ++currentColumn2) {
							Game.markCount[currentColumn2][currentRow2] = 0;
							for (dk = 0; dk < Game.digitCount; ++dk) {
								if (Game.possible[currentColumn2][currentRow2][dk]) {
									Game.markCount[currentColumn2][currentRow2]++;
								}
							}
						}
					}
					
					if (Game.markCount[currentColumn][currentRow] != 0 && Game.markCount[currentColumn][currentRow] != Game.digitCount) {
						// few marks left: show the marked digits in green, otherwise show the eliminated ones in red
						for (dk = 0; dk < Game.digitCount; ++dk) {
							boolean drawit = false;
							// Threshold is half of digitCount. With 9 digits, 1–4 marks show the
							// marked digits in green, and 5–8 marks show the missing ones in red.
							if (Game.markCount[currentColumn][currentRow] <= Game.digitCount >> 1) {
								if (Game.possible[currentColumn][currentRow][dk]) { 
									g.setArgbColor(0xff008000);
									drawit = true;
								}
							} else {
								if (Game.possible[currentColumn][currentRow][dk] == false) { 
									g.setArgbColor(0xff800000);
									drawit = true;
								}							
							}
							// Shown digits fill a two-column grid of centerX by centerY slots from
							// the cell's top-left. After every second digit, dm returns to the
							// left and dn moves down one slot.
							if (drawit) {
								g.fillRectangle(dm, dn, Game.centerX, Game.centerY);
								g.drawBitmap(Game.digitImages[dk + 1], dm + Game.offsetX, dn + Game.offsetY, 20);
								++dl;
								if (dl % 2 == 0) {
									dm = x + 1;
									dn += Game.centerY;
								} else {
									dm += Game.centerX;
								}									
							}
						}
					}
				}
				
				x += Game.cellWidth;
			}
			y += Game.cellHeight;
		}
		g.setArgbColor(0xfffff060);
		
		// selection cursor
		int yy = Game.boardY + selRow * Game.cellHeight;
		int xx = Game.boardX + selCol * Game.cellWidth;
		int q = 2;
		int r = 3;
		int s = 5;
		g.fillRectangle(xx - q, yy - r + q, Game.cellWidth + s, r - 1);
		g.fillRectangle(xx - r + q, yy - q, r - 1, Game.cellHeight + s);
		g.fillRectangle((xx + Game.cellWidth), yy - q, r - 1, Game.cellHeight + s);
		g.fillRectangle(xx - q, (yy + Game.cellHeight), Game.cellWidth + s, r - 1);
		
		// The margin is the cell height, or the cell width in portrait, scaled by
		// digitCount/(digitCount+1) when touch is on. For example, 45 * 9 / 10 = 40.
		Game.marginX = Game.cellHeight;
		if (Game.portrait) {
			Game.marginX = Game.cellWidth;
		}
		if (Game.touchEnabled) {
			Game.marginX *= Game.digitCount;
			Game.marginX /= Game.digitCount + 1;
			
			System.out.println("draw click bar");
		}
		
		//  pencil mode: draw a cross on each digit that is not marked
		
		if (Game.playerValues[selCol][selRow] == 0) {
			Painter g2 = g;
			try {
				if (pencilIcon == null) {
					signIcon = ImageSprite.load("/sign_pmarks.png");
					pencilIcon = ImageSprite.load("/pmarks.png");
					crossIcon = ImageSprite.load("/cross.png");
		        	int unitSize = unitSize();
				    // ww is unitSize over the original pencil width in 1/1024 units. With unitSize
				    // 200 and width 256, ww is 800, so spot 62 maps to (62 * 800) >> 10 = 48.
				    int ww = (unitSize << 10) / pencilIcon.width;
					pencilIcon = Game2.scaleBitmap(pencilIcon, unitSize, unitSize, false);
					markerSize = unitSize;
					    
					signIcon = ImageSprite.load("/sign_pmarks.png");
					// The sign is scaled to markerSize wide, with its height kept in proportion
					// through 10-bit fixed point.
					signIcon = Game2.scaleBitmap(signIcon, markerSize, (((signIcon.height << 10) / signIcon.width) * markerSize) >> 10, false);
					    
					// scale the mark positions with ww
					for (int i = 0; i < pencilOffX.length; ++i) {
					   	pencilOffX[i] = (short) ((pencilOffX[i] * ww) >> 10);
					   	pencilOffY[i] = (short) ((pencilOffY[i] * ww) >> 10);
					}
					// scale crossIcon with ww
					crossIcon = Game2.scaleBitmap(crossIcon, (crossIcon.width * ww) >> 10, (crossIcon.width * ww) >> 10, false);
					    
				}
				// The panel sits in the bottom-right corner, inset by markerSize/16, with the sign
				// drawn directly above it.
				int offset = markerSize >> 4;
				pencilX = Game2.screenWidth - offset - markerSize;
				pencilY = Game2.screenHeight - offset - markerSize;
				g2.drawBitmap(signIcon,pencilX, pencilY - signIcon.height, 20);
				g2.drawBitmap(pencilIcon, pencilX, pencilY , 20);
				// A cross is drawn on the spot of each digit that is not marked for the selected
				// cell.
				for (int k = 0; k < Game.digitCount; ++k) {
					if (Game.possible[selCol][selRow][k] != true) {
						g2.drawBitmap(crossIcon, pencilX + pencilOffX[k], pencilY + pencilOffY[k], 3);		
					}
				}
	        } catch (Exception e) {
	        }				
		}
		
		
		
		// number buttons
		if (Game.isSelectedChangeable()) {
			Painter g2 = g;
			
	        try {
	           	// First use: buttonSize is unitSize/4 and the gap is a quarter of that. With
	           	// unitSize 200 this gives buttons of 50 and a gap of 12, so three buttons span 174
	           	// of 200.
	           	if (numberButtons[0] == null) {
	           		int unitSize = unitSize();
	           		buttonSize = unitSize >> 2;
	               	for (int k = 1; k < 10; ++k) {
	               		numberButtons[k - 1] = ImageSprite.load("/" + "button" + k + ".png");
	               		numberButtons[k - 1] = Game2.scaleBitmap(numberButtons[k - 1], buttonSize, buttonSize, false);
	               	}	
	                	
	               	buttonGap = buttonSize >> 2;
	                	
	               	// In portrait the panel sits at the bottom-left, in landscape at the
	               	// top-right. panelRight and panelBottom bound the unitSize square that
	               	// handleInput hit-tests.
	               	if (Game.portrait) {
	               		panelX = buttonGap;
	               		panelY = Game2.screenHeight - unitSize;
	               	} else {
	               		panelY = buttonGap;
	               		panelX = Game2.screenWidth - unitSize;
	               	}
	               	panelRight = panelX + unitSize;
	               	panelBottom = panelY + unitSize;
	                	
	        		buttonSheet = ImageSprite.load("/sign_buttons.png");
	        		int sheetHeight = (((buttonSheet.height << 10) / buttonSheet.width) * unitSize) >> 10;
	        		buttonSheet = Game2.scaleBitmap(buttonSheet, unitSize, sheetHeight, false);

	        		int k = 0;
	        		// Centres start half a button in from the left and below the scaled sign
	        		// sheet. Each step adds buttonSize + buttonGap, so with 50 and 12 the x
	        		// centres are 25, 87 and 149.
	        		int ky = (buttonSize >> 1) + sheetHeight;
	        		for (int i = 0; i < 3; ++i) {
	        			int kx = buttonSize >> 1;
	        			for (int j = 0; j < 3; ++j) {
	        				buttonOffX[k] = (short) kx;
	        				buttonOffY[k] = (short) ky;
	        				++k;
	        				kx += buttonSize + buttonGap;
	        			}
	        			ky += buttonSize + buttonGap;
	        		}		
	        			
	           	}	
	            	
	           	g2.drawBitmap(buttonSheet, panelX, panelY, 20);

	        	for (int k = 0; k < 9; ++k) {
	        		g2.drawBitmap(numberButtons[k], panelX + buttonOffX[k], panelY + buttonOffY[k], 3);
	        	}
	        } catch (Exception e) {
	        }
		}		
		
		drawButtons(g);

	}
	
	
	/**
	 * Returns true while the deadline lies ahead. Once it has passed, the deadline is reset to -1,
	 * so later calls return at the first check.
	 */
	private static boolean clearPromptActive() {
		if (clearPromptDeadline == -1) {
			return false;
		}
		if (clearPromptDeadline > Game2.now()) {
			return true;
		}
		clearPromptDeadline = -1;
		return false;		
	}

	private static void drawButtons(Painter g) {
		Painter g2 = g;
        try {
           	// First use: iconH is unitSize/4 and iconW is twice that. With unitSize 200: iconH 50,
           	// iconW 100, iconGap 12.
           	if (actionIcons[0] == null) {
               	iconH = unitSize() >> 2;
               	iconW = iconH << 1;
               	actionIcons[0] = ImageSprite.load("/" + "quit.png");
               	actionIcons[1] = ImageSprite.load("/" + "hint.png");
               	for (int k = 0; k < 2; ++k) {
               		actionIcons[k] = Game2.scaleBitmap(actionIcons[k], iconW, iconH, false);
               	}
               	iconGap = iconW >> 3;
               	iconY = iconGap;
               	iconX = iconGap;
               	clearIcon = ImageSprite.load("/click_clear.png");
               	clearIcon = Game2.scaleBitmap(clearIcon, (iconW * 3) >> 1, iconH, false);                	
           	}
            	
    		//  show the clear prompt while its timer is running
    		if (clearPromptActive()) {
    			// Cancelling the deadline here shows the prompt for a single frame, after which
    			// quit and hint taps are accepted again. With iconW 100 and gap 12, the prompt is
    			// drawn at x 12 + 224 = 236.
    			clearPromptDeadline = -1;
    			g2.drawBitmap(clearIcon, iconX + ((iconW + iconGap) << 1), iconY, 20);
    		}
    			
    		// Centres are recomputed on every call and stored for the hit tests. With the numbers
    		// above, quit is centred at x 62 and hint at x 174.
    		int xx = iconX + (iconW >> 1);
    		for (int k = 0; k < 2; ++k) {
    			iconXs[k] = (short) xx;
    			iconYs[k] = (short)  (iconY + (iconH >> 1));
    			xx += iconW + iconGap;
    			g2.drawBitmap(actionIcons[k], iconXs[k], iconYs[k], 3);
    		}
    			
    			
        } catch (Exception e) {
        }
	}
	
	/**
	 * One fifth of the larger screen side; a 1000x600 screen gives 200. All panel and icon sizes
	 * are derived from it.
	 */
	private static int unitSize() {
		int div5 = Game2.screenWidth;
		if (Game2.screenHeight > div5) {
			div5 = Game2.screenHeight;
		}
		div5 /= 5;
		return div5;
	}
	
	static void drawSelection(Painter g) {
	// tutorial highlight
		if (Game.tutorialMode > 1 && Game.selectionType == 1 && Game.state == 0) {
			// The cast applies before the shift, so q cycles 0–3 and each colour lasts 256 units
			// of now2.
			int q = (int) Game.now2() >> 8;
			q &= 3;
			switch (q) {
			case 0: 
				g.setArgbColor(0xff40f040);
				break;
			case 1: 
				g.setArgbColor(0xffffffff);
				break;
			case 2:
				g.setArgbColor(0xff00c000);
				break;
			case 3:
				g.setArgbColor(0xffa0a0a0);
				break;
			};
			// A frame a third of a cell thick is drawn around the tutorial target cell.
			int s1 = Game.boardX + Game.targetCol * Game.cellWidth;
			int s2 = Game.boardY + Game.targetRow * Game.cellHeight;
			int s3 = Game.cellWidth / 3;
			int s4 = Game.cellHeight / 3;
			g.fillRectangle(s1, s2, Game.cellWidth, s4);
			g.fillRectangle(s1, s2, s3, Game.cellHeight);
			g.fillRectangle(s1 + Game.cellWidth - s3, s2, s3, Game.cellHeight);
			g.fillRectangle(s1, s2 + Game.cellHeight - s4, Game.cellWidth, s4);
		}		
	}

	/**
	 * Empties the selected cell and marks every digit as possible. Callers check givens first.
	 */
	private static void clearCell() {
		Game.playerValues[selCol][selRow] = 0;
		for (int k = 0; k < Game.digitCount; ++k) {
			Game.possible[selCol][selRow][k] = true;
		}
	}
	
	/**
	 * Action codes: -1 cancel, 0 mark, 1 eliminate, 2 insert; each one returns the state to 0.
	 * Popup menu rows 0–2 map straight onto codes 0–2.
	 */
	private static void applyAction(int sel) {
		switch(sel) {
		case -1: // cancel
			Game.state = 0;
			break;
		case 2:  // insert
			// Only a non-given cell takes the digit, but the solve check runs either way.
			if (Game.givens[selCol][selRow] == 0) {
				Game.playerValues[selCol][selRow] = selectedDigit;
				clearPromptDeadline = Game2.now() + 2000;
			}
			
			Game.state = 0;
			checkSolved();
			if (complete) {
				Game.resetPossibleBackup();
				
			}
			break;
		case 0: // mark
			// markCount is rebuilt only in draw, so this reads the count from the last frame. When
			// every digit is marked, clear them all so the chosen digit becomes the only mark.
			if (Game.markCount[selCol][selRow] == Game.digitCount) { // if every digit is marked, start from none
				for (int p = 0; p < Game.digitCount; ++p) {
					Game.possible[selCol][selRow][p] = false;
				}
			}
			Game.possible[selCol][selRow][selectedDigit - 1] = true;
			Game.state = 0;
			break;
		case 1: // eliminate
			// Eliminating from an empty mark set first marks all digits, so the result is every
			// digit except the chosen one.
			if (Game.markCount[selCol][selRow] == 0) { // if no possibilities are set then select all of them
				for (int p = 0; p < Game.digitCount; ++p) {
					Game.possible[selCol][selRow][p] = true;
				}
			}
			Game.possible[selCol][selRow][selectedDigit - 1] = false;
			Game.state = 0;
			break;
		}	
	}
	
	static void handleInput() {
		// In state 16 with the blink timer running, input is ignored and the pending flags are
		// left set.
		if (Game.state == 16) {
			if (-1 != Game.blinkTimer) {
				return;
			}
		}
		
		boolean repaint = false;
		
		if (Game.keyPending || Game.pointerPending) {
			repaint = true;
		}
		
		boolean found = false;
		// Any key or tap dismisses these states. Marking the event found consumes both the key and
		// the pointer flags and skips all other handling.
		if (Game.keyPending || Game.pointerPending) {
			// any key or touch dismisses these screens
			switch (Game.state) {
			case 2:
				if (Game.solved) {
					Game.setState((byte) 16);
					Game.loadBackground();
				} else {
					Game.state = 0;
					Game.messageShown = false;
				}
				Game.popupSprite = null;
				// discard current key press
				found = true;
				break;
			case 4:
				Game.state = 0;
				found = true;
				break;
			case 5:
				Game.state = 0;
				found = true;
				break;
			case 6:
				Game.advanceTutorial();
				found = true;
				break;
			case 8:
				Game.state = 0;
				found = true;
				break;
			case 22:
				Game2.now();
				found = true;
				break;
			case 32:
				Game.setState((byte) 16);
				found = true;
				break;
			default:
				break;
			}
		}
		if (found) {
			Game.keyPending = false;
			Game.pointerPending = false;
			Game.needsRepaint |= repaint;
			return;
		}
		
		if (Game.pointerPending) {
			Game.pointerPending = false;
			// Popup and menu hits leave the block at once. The quit/hint, board, number-panel and
			// pencil checks fall through, so all of them are tried on the same tap.
			objectHit: {
				// popup menu
				if (Game.state == 1) {
					for (int k = 0; k < 3; ++k) {
						//  select menu item
						if (Game.pointerY > Game.menuItemY[k] && Game.pointerY < Game.menuItemY[k] + Game.menuTop) {
							applyAction(k);
							break objectHit;
						}
					}
					if (Game.pointerY < Game.popupTop || Game.pointerY > Game.popupBottom) {
						// clicked outside the popup so cancel it
						applyAction(-1);
						break objectHit;
					}
				}
				// select menu item?
				if (Game.state >= 16 && Game.state <= 23) {
					for (int i1 = 0; i1 < Game.getMenuCount(); ++i1) {
						boolean clicked = false;
						// Half-open rectangle test: the left and top edges count as inside, the
						// right and bottom edges do not.
						if (Game.pointerX < Game.menuItems[i1].offsetX) {
							clicked = false;
						} else if (Game.pointerY < Game.menuItems[i1].offsetY) {
							clicked = false;
						} else if (Game.pointerX >= Game.menuItems[i1].offsetX + Game.menuItems[i1].maxWidth) {
							clicked = false;
						} else if (Game.pointerY >= Game.menuItems[i1].offsetY + Game.menuItems[i1].maxHeight){
							clicked = false;
						} else {
							clicked = true;
						}
						if (clicked) {
							Game.menuSelection = i1;
							nextState = 5;
							break objectHit;
						}
					}
				}
				// quit and hint buttons
				if (Game.state >= 0 && Game.state <= 5 && !clearPromptActive()) {
					int halfW0 = iconW >> 1;
					int halfH0 = iconH >> 1;
					
					for (int k = 0; k < 2; ++k) {
						int clickedX = Game.pointerX - iconXs[k];
						// Hit within half the icon size of its centre, with strict bounds. For
						// iconW 100 centred at 62, x must lie in 13..111.
						if (clickedX > 0 - halfW0 && clickedX < halfW0) {
							int clickedY = Game.pointerY - iconYs[k];
							if (clickedY > 0 - halfH0 && clickedY < halfH0) {
								switch(k) {
								case 0:
									Game.setState((byte) 16);
									break;
								case 1:
									if (Game.tutorialMode < 1) {
										Game.pickRandomCell();	
									}
									break;
								}
							}
						}
					}
				}
				// is in puzzle cell?
				if (Game.state == 0 && Game.pointerX >= Game.boardX && Game.pointerX < Game.boardX + Game.boardWidth) {
					if (Game.pointerY >= Game.boardY && Game.pointerY < Game.boardY + Game.boardHeight) {
						int oldCol = selCol;
						int oldRow = selRow;
						// Integer division gives the cell index, since boardWidth and boardHeight
						// are added to the origin as extents.
						int newCol = (Game.pointerX - Game.boardX) / Game.cellWidth;
						int newRow = (Game.pointerY - Game.boardY) / Game.cellHeight;
						boolean isTutorial = false;
						if (Game.tutorialMode > 1) {
							isTutorial = true;
							// allow highlighted cells only
							if (Game.selectionType == 1) {
								if (Game.targetCol == newCol && Game.targetRow == newRow) {
									isTutorial = false;
								} 
							}
						}
						if (isTutorial == false) { // ignore if not matching tutorial cell (if any)
							selCol = newCol;
							selRow = newRow;
								
							if (Game.givens[selCol][selRow] == 0) { // only select it if it can be changed - not a fixed solution
								// A tap on a new cell, or on a cell that is not changeable, only
								// selects it and shows the clear prompt if it holds a value. A
								// second tap on the same changeable cell clears it.
								if (oldCol != selCol || oldRow != selRow || Game.isSelectedChangeable() == false) {
									if (Game.playerValues[selCol][selRow] != 0) {
										clearPromptDeadline = Game2.now() + 2000;
									} else {
										clearPromptDeadline = -1;
									}
								} else {
									// second click on the same cell clears it
									clearCell();	
									clearPromptDeadline = -1;
								}		
							} else {
								clearPromptDeadline = -1;
							}
						}
					}			
				}
				
				//  number buttons: pick the nearest one
				int qdx = Game.pointerX - panelX;
				int qdy = Game.pointerY - panelY;
				// Before the first draw, panelX and panelRight are 0, so no tap can pass these
				// bounds.
				if (qdx >= 0 && Game.pointerX < panelRight) {
					if (qdy >= 0 && Game.pointerY < panelBottom && Game.isSelectedChangeable()) {
						int tboffY = Integer.MAX_VALUE;
						int gidx = 0;
						// Picks the button centre with the smallest squared distance. The strict
						// comparison keeps the lower index on ties.
						for (int k = 0; k < buttonOffY.length; ++k) {
							int w5 = qdx - buttonOffX[k];
							int w7 = qdy - buttonOffY[k];
							w5 = w5 * w5 + w7 * w7;
							if (tboffY > w5) {
								tboffY = w5;
								gidx = k;
							}		
						}
						selectedDigit = (byte) (gidx + 1);
						Game.playerValues[selCol][selRow] = selectedDigit;
						clearPromptDeadline = Game2.now() + 2000;
						// If the grid is solved, handling stops here. A full but wrong grid resets
						// possibleBackup.
						if (checkSolved() == true) { // correct solution
							break objectHit;
						} else {
							if (complete) {
								Game.resetPossibleBackup();
								
							}
						}
					
					}
				}
				
				// pencil marks: toggle the nearest one

				int offsetX = Game.pointerX - pencilX;
				int offsetY = Game.pointerY - pencilY;
				// Before the first draw, markerSize is 0 and nothing matches. Otherwise the
				// nearest of the nine spots toggles that digit's mark on the selected cell.
				if (offsetX >= 0 && offsetX < markerSize) {
					if (offsetY >= 0 && offsetY < markerSize) {
						int menuItem = Integer.MAX_VALUE;
						int gidx = 0;
						for (int k = 0; k < pencilOffX.length; ++k) {
							int w5 = offsetX - pencilOffX[k];
							int w7 = offsetY - pencilOffY[k];
							w5 = w5 * w5 + w7 * w7;
							if (menuItem > w5) {
								menuItem = w5;
								gidx = k;
							}		
						}
						Game.possible[selCol][selRow][gidx] = !Game.possible[selCol][selRow][gidx];

					}
				}
			}
		}
		// Must be consumed
		if (Game.keyPending) {
			int q = Game.lastKey;
			Game.keyPending = false;
			
			// number keys pick menu items
			if (Game.state >= 16 && Game.state <= 23) {
				// With ten or more menu items, key 0 picks item ten (index 9). Keys 1..n pick
				// indices 0..n-1, since VK_0 to VK_9 are consecutive codes.
				if (Game.getMenuCount() >= 10 && q == KeyEvent.VK_0) {
					Game.menuSelection = 9;
					nextState = 5;
				} else {
					if (q >= KeyEvent.VK_1 && q <= KeyEvent.VK_1 + Game.getMenuCount() - 1) {
						Game.menuSelection = q - KeyEvent.VK_1;
						nextState = 5;
						Game.needsRepaint |= repaint;
						return;
					} else {
						// a number key without a menu item: stay in menu
						if (q >= KeyEvent.VK_1 && q <= KeyEvent.VK_9) {
							Game.needsRepaint |= repaint;
							return;
						}
					}

					if (Game.state == 23) {
						Game.updateState();
					}
					if (Game.menuSelection >= Game.getMenuCount()) {
						Game.menuSelection = Game.getMenuCount() - 1;
					} 
					if (Game.menuSelection < 0) {
						Game.menuSelection = 0;
					} 
				}
			} else {
				switch (Game.state) {
				case 0:
					// Key 0 clears a non-given cell and always drops the complete flag.
					if (q == KeyEvent.VK_0) {
						if (Game.givens[selCol][selRow] == 0) {
							clearCell();
						}
						complete = false;
					} else {
						if (q >= KeyEvent.VK_1 && q <= KeyEvent.VK_1 + Game.digitCount - 1 && Game.givens[selCol][selRow] == 0) {
							// A digit on a filled cell moves to state 4, which the next key or tap
							// dismisses. On an empty cell the digit is inserted and the grid is
							// checked.
							int digit = q - KeyEvent.VK_0;
							if (Game.playerValues[selCol][selRow] != 0) {								
								Game.state = 4;
							} else {
								selectedDigit = (byte) digit;
								applyAction(2); // and check
							}
						} 
					}
					break;
				}
			}

		}
		// A repaint is requested whenever a key or tap was pending at entry.
		Game.needsRepaint |= repaint;
	}
	
	/**
	 * Scans row by row. It returns false with no message once a mismatch is met after an empty
	 * cell has been seen. A fully filled grid always reaches the message: puzcomp when every cell
	 * equals solution, notcomp otherwise, and complete is set.
	 */
	private static boolean checkSolved() {
		boolean emptySeen = false;
		boolean allRight = true;
		Game.messageShown = false;
		for (int row = 0; row < Game.gridSize; ++row) {
			for (int col = 0; col < Game.gridSize; ++col) {
				if (Game.playerValues[col][row] == 0) {
					emptySeen = true;
				}
				// An empty cell that differs from the solution, as a 0 against a digit does, ends
				// the scan right there.
				if (Game.solution[col][row] != Game.playerValues[col][row]) {
					allRight = false;
					if (emptySeen) {
						return false;
					}
				}
			}
		}
		// Reached on a full grid, or when no cell after an empty one differs. messageShown is set
		// just above, so the block below runs every time this point is reached.
		Game.resetPossibleBackup();
		Game.solved = allRight;
		Game.messageShown = true;
		if (emptySeen == false) {
			complete = true;
		}
		if (Game.messageShown) {
			Game.needsRepaint = true;
			// State 2 shows the message until the next key or tap. handleInput then moves to state
			// 16 if solved, or back to 0 otherwise.
			Game.state = 2;
			String message;
			if (allRight) {
				message = "/puzcomp.png";
			} else {
				message = "/notcomp.png";
			}
		    Game.showMessage(message, true);	    
		}
		return allRight;
	}
}
