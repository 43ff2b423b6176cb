/*
 * Runs a number-islands puzzle game as a static state machine driven by update and render. The
 * first render records the screen size. After that, update paces frames to at least about 20 ms,
 * runs one loading stage of loadDigits per frame while state is 22, then passes input to
 * PuzzleScreen. When PuzzleScreen.nextState counts down past zero, update calls updateState to act
 * on the menu choice. setState builds menu sprites or, for state 3, clears the 9x9 arrays, picks a
 * puzzle index from levelStats and loads it before switching to play state 0. In tutorial mode,
 * advanceTutorial shows one slate popup per step, and update checks each step's goal against the
 * cursor, playerValues or possible. render redraws fully only when frameDirty is set, and
 * otherwise redraws just the selection.
 */
import java.util.Random;

final class Game extends Game2 {
   private static boolean tutorialActive = false;
   /**
    * 0 means no tutorial; otherwise the current step, which advanceTutorial switches on as
    * tutorialMode minus 4 and finally resets to 0.
    */
   static int tutorialMode = 0;
   private static char[][] labelGrid = null;
   /**
    * Tutorial slate built by showSlateWithText and drawn by drawPopup at popupX/popupY.
    */
   private static CellGrid popup;
   /**
    * Message slate built by showMessage; render centres it on screen in in-game states other than
    * 0 and 6.
    */
   static CellGrid popupSprite;
   private static int popupX = 0;
   private static int popupY = 0;
   private static int popupWidth = 0;
   /**
    * Goal kind of the current tutorial step as checked in update: 1 cursor on target, 2 target
    * holds targetValue, 7 flags match possibleMask.
    */
   static int selectionType = 2;
   static int targetCol = 0;
   static int targetRow = 0;
   private static int targetValue = 0;
   /**
    * Indexed by digit minus 1, true meaning the digit must still be marked possible.
    */
   private static boolean[] possibleMask = null;
   static char[][] textRows = null;
   static int textScroll = 0;
   static boolean dirty = false;
   static CellGrid[] menuItems = null;
   /**
    * Y position of each menu item as last laid out by render.
    */
   static short[] menuItemY = new short[11];
   static int menuTop = 0;
   /**
    * Reset to 0 by every setState, so each new menu opens on its first item.
    */
   static int menuSelection = 0;
   /**
    * Request flag; update folds it into frameDirty at the end of each frame and clears it.
    */
   static boolean needsRepaint = false;
   /**
    * render does a full redraw only while this is set and clears it afterwards, except that the
    * loading screen returns early and leaves it set.
    */
   private static boolean frameDirty = false;
   /**
    * 127 is the start value, for which render does no full redraw; the first update moves to state
    * 22 (loading).
    */
   static byte state = (byte)127;
   /**
    * Restored by updateState when the help text (state 23) is left.
    */
   private static byte previousState = (byte)127;
   /**
    * Column into levelParams and slot into levelStats; 5 means the tutorial, which loads level 0
    * instead.
    */
   private static int levelIndex = 0;
   /**
    * Replaced by the real screen size on the first render.
    */
   private static int viewWidth = 240;
   private static int viewHeight = 320;
   /**
    * Seeded from the time and used only by loadBackground.
    */
   private static Random random = new Random(now() >> 7);
   static byte[] puzzleData = null;
   static int puzzleDataSize = -1;
   static short[] puzzleCounts = null;
   static byte[] puzzleHeights = null;
   static byte[] puzzleWidths = null;
   static boolean solved = false;
   static boolean messageShown = false;
   /**
    * Lets update enter the loading state exactly once, on the first frame after the view size is
    * known.
    */
   private static boolean firstFrame = true;
   private static long lastFrameTime = -1L;
   /**
    * Indexed [column][row], as read with PuzzleScreen.selCol/selRow; 0 is an empty cell.
    */
   static int[][] playerValues;
   /**
    * A nonzero value marks a starting digit that isSelectedChangeable treats as fixed.
    */
   static int[][] givens;
   static int[][] solution;
   /**
    * [column][row][digit - 1], true meaning the player still counts that digit as possible.
    */
   static boolean[][][] possible;
   static boolean[][][] possibleBackup;
   private static boolean[][][] possibleSnapshot;
   /**
    * Set until the first render copies the screen size; update does nothing while it is set.
    */
   private static boolean viewSizePending = true;
   private static int unusedCounter = 0;
   /**
    * Row 0 holds a per-level puzzle count that setState wraps the puzzle index by; -1 disables the
    * wrap.
    */
   private static int[][] levelParams;
   private static int[][] valueBackup;
   private static boolean[][][] flagsA;
   private static boolean[][][] flagsB;
   static int[][] markCount;
   static ImageSprite[] digitImages = null;
   static ImageSprite[] largeDigitImages = null;
   private static int digitHeight = 1;
   private static int digitWidth = 1;
   static int largeDigitWidth = -1;
   static int largeDigitHeight = -1;
   /**
    * Padding inside a cell, worked out in loading stage 15 and never below 2.
    */
   static int gap = 3;
   private static ImageSprite slateImage = null;
   private static char[][] markGrid = null;
   private static ImageSprite mainBackground = null;
   /**
    * Resource path prefixes for digit images, chosen by screen size in loading stage 3.
    */
   private static String digitPathSmall = "/s";
   private static String digitPathLarge = "/l";
   /**
    * -2 means not started; in the main menu it counts 3 frames down and ends at -1.
    */
   static int blinkTimer = -2;
   private static int elapsedTime = 0;
   /**
    * Shared popup backdrop, scaled once to half the screen size and reused by both popup builders.
    */
   private static ImageSprite slate;
   private static int slateWidth;
   private static int slateHeight;
   private static ImageSprite touchHint;
   /**
    * -1 so the first background can be any of the six.
    */
   private static int backgroundIndex = -1;
   /**
    * Screen edge, bottom or right, named in help and tutorial texts as where the number bars sit.
    */
   private static String textSide = "side";
   /**
    * Loading stage; loadDigits runs one per frame, and 4096 or more means loading is done.
    */
   private static int initStage = 0;
   /**
    * Puzzle index within the chosen level, taken from that level's counter.
    */
   private static int visitCount = 0;
   /**
    * Slots 0 to 4 count puzzles played per level. Bit 0 of slot 5 records that the tutorial offer
    * was shown, and slot 5 is also the counter bumped when levelIndex is 5.
    */
   private static int[] levelStats = new int[7];
   /**
    * Little-endian copy of levelStats written by packStats and read back by randomizeStats.
    */
   private static byte[] savedStats = null;
   /**
    * Outer top and bottom edges of the last message box render drew.
    */
   static int popupTop = 0;
   static int popupBottom = 0;
   /**
    * Set together with keyPending by onKeyPressed; only the latest key is kept.
    */
   static int lastKey = -1;
   static boolean keyPending = false;
   /**
    * Set with pointerX/pointerY by onMousePressed.
    */
   static boolean pointerPending = false;
   /**
    * Becomes true on the first press and never goes back, switching tutorial texts and
    * isSelectedChangeable to touch behaviour.
    */
   static boolean touchEnabled = false;
   static int pointerX = 0;
   static int pointerY = 0;
   static boolean portrait = true;
   static int marginX = 12;
   static int cellWidth = 12;
   static int cellHeight = 12;
   static int padX = 3;
   static int padY = 3;
   static int gridSize = 9;
   static int digitCount = 9;
   static boolean hidden = false;
   /**
    * -32768 until loading stage 15 lays out the board.
    */
   static int boardX = -32768;
   static int boardY = -32768;
   static int boardWidth = -32768;
   static int boardHeight = -32768;
   static int centerX = 0;
   static int centerY = 0;
   static int offsetX = 0;
   static int offsetY = 0;
   private static ImageSprite titleImage;
   private static boolean titleFlag;
   /**
    * 8-bit fixed-point scale factors, where 256 is 1.0, applied to menu item images by makeSprite.
    */
   private static int scaleX = 256;
   private static int scaleY = 256;

   public Game() {
      // Columns are levelIndex 0 to 4. Only row 0 is read in this class; with all -1 it leaves
      // puzzle indices unwrapped.
      this.levelParams = new int[4][];
      this.levelParams[0] = new int[]{-1, -1, -1, -1, -1};
      this.levelParams[1] = new int[]{20, 24, 24, 24, 24};
      this.levelParams[2] = new int[]{3, 4, 5, 5, 5};
      this.levelParams[3] = new int[]{1, 2, 2, 2, 2};
   }

   /**
    * True only in play after a touch, when the selected cell has no given digit; any error,
    * e.g. arrays not yet built, gives false.
    */
   static boolean isSelectedChangeable() {
      boolean result;
      try {
         if(state == 0 && touchEnabled && givens[PuzzleScreen.selCol][PuzzleScreen.selRow] == 0) {
            return true;
         }

         result = false;
      } catch (Throwable e) {
         result = false;
         return result;
      }

      return result;
   }

   /**
    * Records the old state, resets the menu cursor, then does the entry work for the new state;
    * every case except 22 ends by requesting a repaint.
    */
   static void setState(byte newState) {
      System.currentTimeMillis();
      menuSelection = 0;
      previousState = state;
      state = newState;
      switch(newState) {
      // State 3 is transient: it loads a puzzle and leaves the game in play state 0 with the
      // cursor at the top-left cell.
      case 3:
         PuzzleScreen.selCol = 0;
         PuzzleScreen.selRow = 0;
         state = 0;
         int counter = 0;
         // The 9x9 arrays are allocated once and reused for later puzzles; only givens and
         // playerValues are zeroed below.
         if(playerValues == null) {
            playerValues = new int[9][];
            valueBackup = new int[9][];
            possible = new boolean[9][][];
            possibleBackup = new boolean[9][][];
            possibleSnapshot = new boolean[9][][];
            solution = new int[9][];
            givens = new int[9][];

            for(int row = 0; row < 9; ++row) {
               playerValues[row] = new int[9];
               givens[row] = new int[9];
               solution[row] = new int[9];
               valueBackup[row] = new int[9];
               possible[row] = new boolean[9][];
               possibleBackup[row] = new boolean[9][];
               possibleSnapshot[row] = new boolean[9][];

               for(int col = 0; col < 9; ++col) {
                  possible[row][col] = new boolean[9];
                  possibleBackup[row][col] = new boolean[9];
                  possibleSnapshot[row][col] = new boolean[9];
               }
            }
         }

         // Clears all 81 cells before LevelLoader fills the board; solution and possible are not
         // touched here except by resetPossible below.
         for(int row = 0; row < 9; ++row) {
            for(int col = 0; col < 9; ++col) {
               givens[row][col] = 0;
               playerValues[row][col] = givens[row][col];
            }
         }

         resetPossible();
         // Post-increment: this visit uses the counter's old value, so repeated visits to a level
         // step through successive puzzles, e.g. counter 7 plays puzzle 7 and leaves 8.
         visitCount = levelStats[levelIndex]++;
         if(tutorialMode > 0) {
            // The tutorial always plays puzzle 0 of level 0, the board that advanceTutorial's
            // fixed target cells refer to.
            LevelLoader.loadLevel(0, 0);
         } else {
            int puzzleCount;
            // A positive count wraps the index; with count 24 and counter 50 the puzzle would be
            // 50 % 24 = 2.
            if((puzzleCount = levelParams[0][levelIndex]) > 0 && visitCount >= puzzleCount) {
               visitCount %= puzzleCount;
            }

            LevelLoader.loadLevel(levelIndex, visitCount);
         }

         state = 0;
         if(tutorialMode > 0) {
            state = 0;
         }
         break;
      case 16:
         (menuItems = new CellGrid[2])[0] = makeSprite("/item_new_game.png");
         menuItems[1] = makeSprite("/item_exit.png");
         break;
      case 17:
         menuItems = new CellGrid[4];
         break;
      // Item order is tied to updateState, which maps selection s to levelIndex 5 - s, so tutorial
      // gives 5 and hard gives 0.
      case 18:
         (menuItems = new CellGrid[6])[0] = makeSprite("/item_tutorial.png");
         menuItems[1] = makeSprite("/item_beginner.png");
         menuItems[2] = makeSprite("/item_easy.png");
         menuItems[3] = makeSprite("/item_medium.png");
         menuItems[4] = makeSprite("/item_tough.png");
         menuItems[5] = makeSprite("/item_hard.png");
         break;
      case 20:
         menuItems = new CellGrid[4];
         break;
      case 21:
         (menuItems = new CellGrid[2])[0] = makeSprite("/item_play_tutorial.png");
         menuItems[1] = makeSprite("/item_normal_puzzle.png");
         break;
      // Returns before needsRepaint; loading stages request their own repaints.
      case 22:
         slateImage = null;
         return;
      case 23:
         textScroll = 0;
         // The help text goes to standard output, with textSide filled in.
         System.out.println("NUMBER ISLANDS : Scroll this text using the up and down control then press any other key to leave it, or if you have touchscreen just click the screen to scroll down.  RULES OF THE GAME : You need to make islands of numbers that are the same size as the number they contain.  A completed island would be a single square containing the number 1, or 2 touching squares containing the number 2, or 3 touching squares containing the number 3 etc, up to 9 touching square containing the number 9.  You need to fill the whole puzzle with completed islands in this way. Any square that is filled at the start of the puzzle cannot be changed, all the other squares must be filled by you. There is only ever one possible pattern of islands to solve a particular puzzle.  Note that you can\'t have islands of the same number touching as this would make an island that\'s too big. CONTROLS : There is a yellow box around one of the squares, this indicates which square is currently selected, you can change this by clicking on another square or using the up,down,left & right controls.  When you\'ve selected an empty square you can set it to a number by pressing that number twice, if you have touchscreen there will be a bar of numbers on a white background near the " + textSide + " of the screen, click on these numbers to change the value in the current square.  You can make notes on an empty square about which numbers you think are possible or impossible for it, there is bar of numbers on a green background near the " + textSide + " of the screen, you can change these to a red background by either just clicking on them if you have touchscreen or pressing the number then selecting set impossible, you will then also see small numbers with a red or green background in the square itself indicating which you have set impossible. This option to mark numbers as impossible or possible is just for you to use to keep notes, it can make it easier to see solutions to the puzzle. Press 0 or Double-Click to clear a square if you make a mistake.");
         break;
      default:
         break;
      }

      needsRepaint = true;
   }

   /**
    * Builds the tutorial popup from the slate, the optional touch hint and the step's text image.
    * The text is scaled to 5/6 of the slate's width and 4/5 of its height, e.g. on a 240x320
    * screen the slate is 120x160 and the text 100x128.
    */
   private static void showSlateWithText(String path, boolean touchToContinue) {
      if(slate == null) {
         slate = loadBitmap("/slate.png");
         slateWidth = screenWidth >> 1;
         slateHeight = screenHeight >> 1;
         slate = scaleBitmap(slate, slateWidth, slateHeight, false);
      }

      popupWidth = slateWidth;
      popup = new CellGrid();
      ImageSprite text = scaleBitmap(loadBitmap(path), slateWidth - slateWidth / 6, slateHeight - slateHeight / 5, false);
      if(touchToContinue && touchHint == null) {
         // Loaded once and scaled to the same box as the text.
         touchHint = scaleBitmap((touchHint = loadBitmap("/tut_touch_to_cont.png")), slateWidth - slateWidth / 6, slateHeight - slateHeight / 5, false);
      }

      if(touchToContinue) {
         popup.load(new ImageSprite[]{slate, touchHint, text});
      } else {
         popup.load(new ImageSprite[]{slate, text});
      }
   }

   /**
    * Same layering as showSlateWithText, but into popupSprite and always with the touch hint.
    */
   static void showMessage(String path, boolean touchToContinue) {
      if(slate == null) {
         slate = loadBitmap("/slate.png");
         slateWidth = screenWidth >> 1;
         slateHeight = screenHeight >> 1;
         slate = scaleBitmap(slate, slateWidth, slateHeight, false);
      }

      popupSprite = new CellGrid();
      ImageSprite text = scaleBitmap(loadBitmap(path), slateWidth - slateWidth / 6, slateHeight - slateHeight / 5, false);
      if(touchHint == null) {
         touchHint = scaleBitmap((touchHint = loadBitmap("/tut_touch_to_cont.png")), slateWidth - slateWidth / 6, slateHeight - slateHeight / 5, false);
      }

      popupSprite.load(new ImageSprite[]{slate, touchHint, text});
   }

   /**
    * Moves to the next tutorial step. State 6 steps just show text; state 0 steps set a
    * selectionType that update checks each frame (1 = cursor on the target, 2 = target holds
    * targetValue, 7 = flags match possibleMask).
    */
   static void advanceTutorial() {
      ++tutorialMode;
      popup = null;
      // Popups default to the board's top-left corner, kept at least 16 pixels below the top.
      popupX = boardX;
      if((popupY = boardY) < 16) {
         popupY = 16;
      }

      System.out.println("Game.tutorialMode = " + tutorialMode);
      // update calls this first with tutorialMode 1, so the first step shown is mode 2, case -2.
      switch(tutorialMode - 4) {
      case -2:
         showSlateWithText("/tut1.png", true);
         popupX = boardX >> 2;
         labelGrid = null;
         System.out.println("The rules of the game are simple, you need to make islands of numbers that are the same size as the number they contain.  (PRESS ANY KEY OR CLICK)");
         state = 6;
         break;
      case -1:
         showSlateWithText("/tut2.png", true);
         popupX = boardX >> 2;
         System.out.println("Look at the bottom right corner of the puzzle, there are 3 squares next to each other all containing the number 3, those 3 squares make a complete island.  To the left of that island you\'ll see a group of 4 squares all set to 4, also a complete island. (PRESS ANY KEY OR CLICK)");
         state = 6;
         break;
      case 0:
         showSlateWithText("/tut3.png", true);
         popupX = boardX >> 2;
         // Widens the stored popup width to the view less the margin on each side.
         popupWidth = viewWidth - popupX - popupX;
         System.out.println("You need to fill the whole puzzle with completed islands in this way.  You can\'t have islands of the same number touching as this would make an island that\'s too big.  (PRESS ANY KEY OR CLICK)");
         state = 6;
         break;
      // Bumps to the next mode and falls through, so both modes run the select-cell step.
      case 1:
         ++tutorialMode;
      case 2:
         showSlateWithText("/tut4.png", false);
         // Puts the popup one popup width right of the board's left edge, less two cells.
         popupX = (popupX = boardX + popupWidth) - (cellWidth << 1);
         if(touchEnabled) {
            System.out.println("See how the square in the top left corner has a yellow box around it, this indicates which square is currently selected.  Click on the flashing square to select it instead.");
         }

         selectionType = 1;
         state = 0;
         targetCol = 1;
         targetRow = 7;
         break;
      case 3:
         showSlateWithText("/tut5.png", true);
         popupX = boardX >> 2;
         System.out.println("Look at the square below this one, it contains the number 2. The rules say there must be 2 squares next to each other both containing the number 2, the square you\'re at now is the only place the other 2 can go!  (PRESS ANY KEY OR CLICK)");
         state = 6;
         break;
      case 4:
         showSlateWithText("/tut6.png", false);
         if(touchEnabled) {
            System.out.println("There is a bar of numbers on a white background near the " + textSide + " of the screen, click on the number 2 to set this square to 2.");
         } else {
            System.out.println("Press 2 then press 2 again to confirm you want to set the square to 2.");
         }

         popupX = boardX;
         state = 0;
         selectionType = 2;
         targetCol = 1;
         targetRow = 7;
         targetValue = 2;
         break;
      case 5:
         showSlateWithText("/tut7.png", false);
         popupX = boardX + popupWidth;
         if(touchEnabled) {
            System.out.println("Select the flashing square by clicking on it.");
         } else {
            System.out.println("Move the selection cursor to the flashing square using the up,down,left & right controls.");
         }

         selectionType = 1;
         targetCol = 3;
         targetRow = 7;
         break;
      case 6:
         showSlateWithText("/tut8.png", true);
         popupX = boardX >> 2;
         System.out.println("Look at the squares next to this one, there is a 2 which is already paired with another 2, there is a 3 that is already in a group of 3, there is no way this square can be either 2 or 3. (PRESS ANY KEY OR CLICK)");
         state = 6;
         break;
      case 7:
         showSlateWithText("/tut9.png", false);
         if(touchEnabled) {
            System.out.println("Look at the bar of numbers on a green background near the " + textSide + " of the screen, click on 2 so it\'s background turns red, then do the same for number 3.  This indicates you know it\'s impossible for this square to be 2 or 3.");
         } else {
            System.out.println("Press 2 then select \'set impossible\', then do the same for number 3.  See how the background of 2 and 3 have changed from green to red in the bar of numbers near the " + textSide + " of the screen.");
         }

         state = 0;
         selectionType = 7;
         targetCol = 3;
         targetRow = 7;
         // Only digits 2 and 3 (indices 1 and 2) must be marked impossible for this step to pass.
         possibleMask = new boolean[]{true, false, false, true, true, true, true, true, true};
         break;
      case 8:
         showSlateWithText("/tut10.png", true);
         popupX = boardX >> 2;
         System.out.println("You will notice that the square itself now contains the impossible numbers in small red boxes, this option to mark numbers as impossible or possible is for you to use to keep notes, it can make it easier to see solutions to the puzzle. (PRESS ANY KEY OR CLICK)");
         state = 6;
         break;
      case 9:
         showSlateWithText("/tut11.png", true);
         popupX = boardX;
         System.out.println("Apart from the 2 & 3 the other neighbouring squares contain 6s, as there are no empty neighbouring squares and it can\'t be 2 or 3, the only possibilities remaining are that it\'s a lone square containing 1 or part of a group containing number 6. (PRESS ANY KEY OR CLICK)");
         state = 6;
         break;
      case 10:
         showSlateWithText("/tut12.png", false);
         popupX = boardX;
         System.out.println("Now set all the numbers except 1 & 6 to impossible.");
         state = 0;
         selectionType = 7;
         targetCol = 3;
         targetRow = 7;
         // Only 1 and 6 may stay possible.
         possibleMask = new boolean[]{true, false, false, false, false, true, false, false, false};
         break;
      // Bumps to the next mode and falls through into the select-cell step, as case 1 does.
      case 11:
         ++tutorialMode;
      case 12:
         showSlateWithText("/tut7.png", false);
         popupX = boardX + popupWidth;
         // Shifts the popup down from the board by a quarter of its width.
         popupY = boardY + (popupWidth >> 2);
         if(touchEnabled) {
            System.out.println("Select the flashing square by clicking on it.");
         } else {
            System.out.println("Move the selection cursor to the flashing square using the up,down,left & right controls.");
         }

         selectionType = 1;
         state = 0;
         targetCol = 0;
         targetRow = 5;
         break;
      case 13:
         showSlateWithText("/tut13.png", false);
         popupX = boardX + (cellWidth * 5 >> 1);
         popupWidth += cellWidth << 1;
         System.out.println("Look at the groups of squares containing the number 8 above and below this square, the only possible way to make a group of 8 is for this square to be 8 too, set the square to 8 now.");
         state = 0;
         selectionType = 2;
         targetCol = 0;
         targetRow = 5;
         targetValue = 8;
         break;
      case 14:
         showSlateWithText("/tut7.png", false);
         popupX = boardX + popupWidth;
         popupY = boardY + (popupWidth >> 2);
         if(touchEnabled) {
            System.out.println("Select the flashing square by clicking on it.");
         } else {
            System.out.println("Move the selection cursor to the flashing square using the up,down,left & right controls.");
         }

         selectionType = 1;
         state = 0;
         targetCol = 2;
         targetRow = 6;
         break;
      case 15:
         showSlateWithText("/tut14.png", false);
         popupX = boardX + cellWidth * 3;
         popupY = cellHeight;
         System.out.println("You should be able to work out the value of this square from the other numbers on around it, try for yourself.");
         state = 0;
         selectionType = 2;
         targetCol = 2;
         targetRow = 6;
         targetValue = 4;
         break;
      case 16:
         showSlateWithText("/tut15.png", true);
         System.out.println("Good, well done! You should now see which of your two possibilites 1 and 6 you set earlier are correct. Try to solve the rest of the puzzle now. (PRESS ANY KEY OR CLICK)");
         state = 6;
         // No cell matches -1, so no square is targeted during this text step.
         targetCol = -1;
         targetRow = -1;
         break;
      // Mode 21 ends the tutorial and leaves the player in normal play on the same board.
      case 17:
         labelGrid = null;
         tutorialMode = 0;
         state = 0;
      }

      needsRepaint = true;
      System.out.println("Game.tutorialTextX=" + popupX);
   }

   static int getMenuCount() {
      int count = 0;

      try {
         // A null menuItems throws here and leaves the count at 0.
         count = menuItems.length;
      } catch (Exception e) {
      }

      return count;
   }

   static void updateState() {
      // Reset first so the countdown in update fires this action only once.
      PuzzleScreen.nextState = -1;
      switch(state) {
      case 16:
         switch(menuSelection) {
         case 0:
            setState((byte)18);
            break;
         case 1:
            quit();
         }
         break;
      case 18:
         // Inverts the six-item level menu, e.g. selection 0 (tutorial) gives 5 and selection 5
         // (hard) gives 0.
         levelIndex = getMenuCount() - menuSelection - 1;
         tutorialMode = 0;
         if(levelIndex == 5) {
            tutorialMode = 1;
         }

         loadBackground();
         // Restores the packed stats before setState bumps this level's counter; packStats below
         // saves the bump.
         randomizeStats();
         // Until the tutorial offer has been shown once, a non-tutorial pick goes to the offer
         // menu (state 21) first.
         if((levelStats[5] & 1) != 1 && tutorialMode <= 0) {
            setState((byte)21);
         } else {
            setState((byte)3);
         }

         levelStats[5] |= 1;
         packStats();
         break;
      case 21:
         switch(menuSelection) {
         case 0:
            tutorialMode = 1;
            setState((byte)3);
            return;
         case 1:
            tutorialMode = 0;
            // Same restore, bump and save order as in the level menu case.
            randomizeStats();
            setState((byte)3);
            packStats();
         default:
            return;
         }
      case 23:
         // Leaves the help text for the state it was opened from.
         setState(previousState);
         textRows = null;
         return;
      }

   }

   // Packs the stats into little-endian bytes and keeps them for randomizeStats.
   private static void packStats() {
      int[] stats = levelStats;
      int unused = 0;
      // Four bytes per int, lowest first, e.g. 258 packs as 2, 1, 0, 0.
      byte[] bytes = new byte[stats.length << 2];
      int pos = 0;

      for(int i = 0; i < stats.length; ++i) {
         int value = stats[i];

         for(int k = 0; k < 4; ++k) {
            bytes[pos++] = (byte)value;
            value >>= 8;
         }
      }

      savedStats = bytes;
   }

   /**
    * Reads back the stats that packStats kept; until there are any, gives each level counter a
    * random start from 0 to 16383, so play begins at a random puzzle that setState wraps into range.
    */
   private static void randomizeStats() {
      int unused = 0;
      int[] stored = null;
      if(savedStats != null) {
         stored = new int[savedStats.length >> 2];
         for(int pos = 0; pos < savedStats.length; ++pos) {
            // Rebuilds each int from its four bytes; the & 255 stops bytes above 127 from being
            // sign-extended.
            stored[pos >> 2] |= (savedStats[pos] & 255) << ((pos & 3) << 3);
         }
      }

      if(stored != null) {
         levelStats = stored;
      } else {
         Random generator = new Random((int)now());

         for(int i = 0; i < levelStats.length; ++i) {
            levelStats[i] = generator.nextInt() & 16383;
         }

         // Slot 5 starts at 0, so the tutorial offer shows on the first level pick.
         levelStats[5] = 0;
         levelStats[6] = (int)((now() >> 7) % 1679616L);
      }
   }

   static void loadBackground() {
      try {
         int index;
         int value;
         // pick a background different from the current one
         for(index = backgroundIndex; index == backgroundIndex; index = value % 6) {
            if((value = random.nextInt()) < 0) {
               value = 0 - value;
            }
         }

         backgroundIndex = index;
         // Stretches the image to the full screen; any error is swallowed and drawBackground falls
         // back to solid blue while mainBackground is null.
         mainBackground = scaleBitmap((mainBackground = ImageSprite.load("/scnbg" + index + ".jpg")), screenWidth, screenHeight, true);
      } catch (Throwable e) {
      }
   }

   /**
    * Runs one loading stage per call and then advances initStage. Stages 3, 4 and 15 set up paths,
    * background and layout, 5 to 14 load the digits, and 16 ends loading; every stage requests a
    * repaint so the progress bar grows.
    */
   private static void loadDigits() {
      System.out.println("initstage:" + initStage);
      switch(initStage) {
      case 3:
         digitPathSmall = "/s";
         digitPathLarge = "/l";
         portrait = viewHeight > viewWidth;
         // Screens of 512 or more on either side use /l and /xl. Smaller ones use /s and /l unless
         // under 160 on either side or under 200 on both, in which case both sizes use /s.
         if(viewWidth < 512 && viewHeight < 512) {
            int smallScreen = 0;
            if(viewWidth < 160 || viewHeight < 160) {
               smallScreen = 1;
            }

            if(viewWidth < 200 && viewHeight < 200) {
               smallScreen = 1;
            }

            if(smallScreen == 0) {
               digitPathSmall = "/s";
               digitPathLarge = "/l";
            } else {
               digitPathSmall = "/s";
               digitPathLarge = "/s";
            }
         } else {
            digitPathSmall = "/l";
            digitPathLarge = "/xl";
         }

         if(portrait) {
            textSide = "bottom";
         } else {
            textSide = "right";
         }
         break;
      case 4:
         loadBackground();
         break;
      case 15:
         flagsA = new boolean[9][][];
         flagsB = new boolean[9][][];
         markCount = new int[9][];

         for(int i = 0; i < 9; ++i) {
            flagsA[i] = new boolean[9][];
            flagsB[i] = new boolean[9][];
            markCount[i] = new int[9];

            for(int j = 0; j < 9; ++j) {
               flagsA[i][j] = new boolean[9];
               flagsB[i][j] = new boolean[9];
            }
         }

         // cell sizes are forced to odd values
         if(portrait) {
            cellWidth = viewWidth / 10;
            cellHeight = viewHeight / 13;
            cellWidth -= 1 - (cellWidth & 1);
            cellHeight -= 1 - (cellHeight & 1);
            boardX = viewWidth - cellWidth * gridSize >> 1;
            boardY = cellHeight * 3 >> 1;
         } else {
            cellWidth = viewWidth / 12;
            cellHeight = viewHeight / 11;
            cellWidth -= 1 - (cellWidth & 1);
            cellHeight -= 1 - (cellHeight & 1);
            boardX = cellWidth >> 1;
            // Landscape keeps half a cell at the left and places the board three quarters of the
            // way down the spare height.
            boardY = 3 * (viewHeight - cellHeight * gridSize) >> 2;
         }

         // Takes the smaller spare room around a large digit, less 4, then an eighth of it with a
         // minimum of 2, e.g. cell 23 and digit 12 give 7, then 0, then 2.
         if((gap = cellHeight - 4 - largeDigitHeight) > cellWidth - 4 - largeDigitWidth) {
            gap = cellWidth - 4 - largeDigitWidth;
         }

         if(gap <= 0) {
            gap = 0;
         } else {
            gap >>= 3;
         }

         if(gap < 2) {
            gap = 2;
         }

         boardHeight = gridSize * cellHeight;
         boardWidth = gridSize * cellWidth;
         centerX = cellWidth >> 1;
         centerY = cellHeight >> 1;
         // Offsets a small digit within a quarter cell, e.g. centreX 11 and digit width 7 give 2.
         offsetX = centerX - digitWidth >> 1;
         offsetY = centerY - digitHeight >> 1;
         break;
      case 16:
         // Set to 4096 and then incremented past it, so update ends loading on the next frame.
         initStage = 4096;
      }

      // stages 5 to 14 load one digit image each
      if(initStage >= 5 && initStage <= 14) {
         int digit = initStage - 5;
         if(digitImages == null) {
            digitImages = new ImageSprite[10];
         }

         if(largeDigitImages == null) {
            largeDigitImages = new ImageSprite[10];
         }

         // 48 is the character '0', so digit 3 loads from the prefix plus "3.png".
         char digitChar = (char)(digit + 48);
         // When both prefixes match, one image serves both sizes.
         boolean samePath = digitPathSmall.compareTo(digitPathLarge) == 0;

         try {
            digitImages[digit] = ImageSprite.load(digitPathSmall + digitChar + ".png");
            if(samePath) {
               largeDigitImages[digit] = digitImages[digit];
            } else {
               largeDigitImages[digit] = ImageSprite.load(digitPathLarge + digitChar + ".png");
            }
         } catch (Exception e) {
         }

         // Sizes come from digit 0; if its load failed, the NullPointerException here reaches
         // update's catch, which opens the main menu.
         digitWidth = digitImages[0].width;
         digitHeight = digitImages[0].height;
         largeDigitWidth = largeDigitImages[0].width;
         largeDigitHeight = largeDigitImages[0].height;
      }

      needsRepaint = true;
      ++initStage;
   }

   @Override
   public final void update() {
      // viewSizePending stays true until the first render, so no update logic runs before the view
      // size is known.
      if(!viewSizePending) {
         if(firstFrame) {
            setState((byte)22);
         }

         firstFrame = false;
         // Sleeps so frames are at least about 20 ms apart but never sleeps under 5 ms, e.g. 17 ms
         // elapsed sleeps 5 and 8 ms elapsed sleeps 12.
         if(lastFrameTime != -1L) {
            int elapsed = (int)(now() - lastFrameTime);

            try {
               if(elapsed < 20) {
                  if(20 - elapsed < 5) {
                     Thread.sleep(5L);
                  } else {
                     Thread.sleep(20 - elapsed);
                  }
               }
            } catch (Throwable e) {
            }
         }

         int frameTime = (int)(now() - lastFrameTime);
         lastFrameTime = now();
         // The first menu frame sets the timer to 3 and three more frames bring it to -1;
         // tutorialActive is cleared if those frames took over 300 ms.
         if(state == 16 && -1 != blinkTimer) {
            if(-2 == blinkTimer) {
               blinkTimer = 3;
            } else {
               --blinkTimer;
               elapsedTime += frameTime;
               if(blinkTimer == 0) {
                  blinkTimer = -1;
                  if(elapsedTime > 300) {
                     tutorialActive = false;
                  }
               }
            }
         }

         // Mode 1 starts the tutorial at once; later steps advance only in play state 0 once the
         // step's goal holds.
         if(tutorialMode > 0) {
            switch(tutorialMode) {
            case 1:
               advanceTutorial();
               break;
            default:
               if(state == 0) {
                  switch(selectionType) {
                  case 1:
                     if(targetCol == PuzzleScreen.selCol && targetRow == PuzzleScreen.selRow) {
                        advanceTutorial();
                     }
                     break;
                  case 2:
                     if(playerValues[targetCol][targetRow] == targetValue) {
                        advanceTutorial();
                     }
                     break;
                  case 7:
                     boolean matches = true;
                     // A null mask counts as a match.
                     if(possibleMask != null) {
                        for(int i = 0; i < possibleMask.length; ++i) {
                           if(possible[targetCol][targetRow][i] != possibleMask[i]) {
                              matches = false;
                           }
                        }
                     }

                     if(matches) {
                        advanceTutorial();
                     }
                  }
               }
            }
         }

         // While loading, one stage runs per frame and input is skipped; once initStage reaches
         // 4096, or a stage throws, the main menu opens and input is handled the same frame.
         initStep: {
            if(state == 22) {
               try {
                  if(initStage < 4096) {
                     loadDigits();
                     break initStep;
                  }

                  setState((byte)16);
               } catch (Throwable e) {
                  setState((byte)16);
               }
            }

            PuzzleScreen.handleInput();
         }

         // nextState acts as a frame delay, e.g. 0 runs updateState this frame and 2 runs it two
         // frames later.
         if(PuzzleScreen.nextState >= 0 && --PuzzleScreen.nextState < 0) {
            updateState();
         }

         // The request carries over until render clears frameDirty.
         frameDirty |= needsRepaint;
         needsRepaint = false;
      }
   }

   @Override
   protected final void render(Painter painter) {
      // The first render copies the screen size in and clears viewSizePending; update does nothing
      // until this has happened.
      if(viewSizePending) {
         viewWidth = screenWidth;
         viewHeight = screenHeight;
         viewSizePending = false;
      }

      painter.graphics.setClip(0, 0, viewWidth, viewHeight);
      // With nothing changed, only the selection is redrawn over the last frame.
      if(!frameDirty) {
         PuzzleScreen.drawSelection(painter);
      } else if(state != 127) {
         if(state >= 16 && state <= 23) {
            if(state == 22) {
               painter.setArgbColor(0);
               painter.fillRectangle(0, 0, screenWidth, screenHeight);
               // The bar is initStage sixteenths of the width, e.g. stage 8 on a 240-wide screen
               // is 8 × 15 = 120 pixels.
               if(initStage < 4096) {
                  painter.setArgbColor(-1);
                  painter.fillRectangle(0, screenHeight - 1 - (screenHeight >> 6), initStage * (screenWidth >> 4), screenHeight >> 6);
               }
               return;
            } else {
               drawBackground(painter);

               int itemY = 16;
               int count = getMenuCount();
               for(int i = 0; i < count; ++i) {
                  if(i == menuSelection) {
                     painter.setRgbColor(32, 255, 32);
                     System.out.println(menuItems[i]);
                  } else {
                     painter.setRgbColor(255, i * 32, 255);
                  }

                  if(menuItems == null) {
                     System.out.println("warning Game.menuText==null");
                  } else if(menuItems[i] == null) {
                     System.out.println("warning Game.menuText[co]==null");
                  }

                  // Items are centred across and stacked down from y 16, each one lower by the
                  // previous item's height (maxHeight).
                  menuItems[i].offsetX = screenWidth - menuItems[i].maxWidth >> 1;
                  menuItems[i].offsetY = itemY;
                  menuItemY[i] = (short)itemY;
                  itemY += menuItems[i].maxHeight;
               }

               menuTop = 16;
               CellGrid[] items = menuItems;

               // Items whose CellGrid has no cells are not drawn.
               for(int i = 0; i < items.length; ++i) {
                  CellGrid item;
                  if((item = items[i]).cells != null) {
                     item.draw(painter);
                  }
               }
            }
         } else if(state == 32) {
            drawBackground(painter);
            switch(state) {
            case 32:
               painter.setArgbColor(0);
               System.out.println("UNABLE TO LOAD SLOT.");
            }
         } else if(state == 0) {
            PuzzleScreen.draw(painter);
            PuzzleScreen.drawSelection(painter);
            drawPopup(painter);
         } else {
            PuzzleScreen.draw(painter);
            PuzzleScreen.drawSelection(painter);
            PuzzleScreen.draw(painter);
            if(state == 6) {
               drawPopup(painter);
            } else if(popupSprite != null) {
               popupSprite.offsetX = screenWidth - popupSprite.maxWidth >> 1;
               popupSprite.offsetY = screenHeight - popupSprite.maxHeight >> 1;
               popupSprite.draw(painter);
            } else {
               // The box is 16 pixels high (48 in state 5) and ends 16 above the view's bottom.
               // Its top is an eighth of the view higher, and state 8 raises it 16 more. E.g. view
               // height 320 gives an outer frame from 264 to 282.
               int boxHeight = 16;
               int bottom = viewHeight - 16;
               if(state == 5) {
                  bottom -= 16;
                  boxHeight = 16 + 32;
               }

               int boxY = bottom - (viewHeight >> 3);
               if(state == 8) {
                  boxY -= 16;
                  boxHeight += 16;
               }

               int boxWidth = viewWidth - 12 - 12;
               boxHeight -= 2;
               boxY += 2;
               int boxX = 12;
               painter.setArgbColor(-10541048);
               // Three nested rectangles give a 2-pixel outer ring and a 1-pixel inner ring around
               // the fill.
               painter.fillRectangle(boxX - 2, boxY - 2, boxWidth + 4, boxHeight + 4);
               popupTop = boxY - 2;
               popupBottom = boxY + boxHeight + 2;
               painter.setArgbColor(-5277640);
               painter.fillRectangle(boxX - 1, boxY - 1, boxWidth + 2, boxHeight + 2);
               painter.setArgbColor(-10541048);
               painter.fillRectangle(boxX, boxY, boxWidth, boxHeight);
               painter.setArgbColor(-16777216);
               if(state == 6) {
                  System.out.println("paint INGAME_GAME_STATE_TUTORIAL_POPUP");
               }

               if(state == 1) {
                  System.out.println("paint INGAME_GAME_STATE_SELECT_PLACEMENT_TYPE");
               }

               if(state == 4) {
                  System.out.println("paint INGAME_GAME_STATE_ALREADY_HAS_A_NUMBER");
               }

               if(state == 8) {
                  System.out.println("paint INGAME_GAME_STATE_START_POPUP");
               }

               if(state == 5) {
                  System.out.println("paint INGAME_GAME_STATE_JUST_DONE_HINT");
               }
            }
         }

         frameDirty = false;
      }
   }

   private static void drawPopup(Painter painter) {
      // Popups only show in tutorial mode, and the clamp below writes back into popupX, so the
      // clamped value persists.
      if(tutorialMode >= 1) {
         if(popup != null) {
            // Keeps the popup's right edge on screen.
            int maxX = screenWidth - popup.maxWidth;
            if(popupX > maxX) {
               popupX = maxX;
            }

            popup.offsetX = popupX;
            popup.offsetY = popupY;
            popup.draw(painter);
         }

      }
   }

   @Override
   final void onMousePressed() {
      pointerPending = true;
      touchEnabled = true;
      pointerX = mouseX;
      pointerY = mouseY;
   }

   @Override
   protected final void onKeyPressed(int keyCode) {
      lastKey = keyCode;
      keyPending = true;
   }

   /**
    * true means possible, the same sense as possibleMask.
    */
   static void resetPossible() {
      for(int x = 0; x < gridSize; ++x) {
         for(int y = 0; y < gridSize; ++y) {
            for(int k = 0; k < 9; ++k) {
               possible[x][y][k] = true;
            }
         }
      }

   }

   /**
    * Clears a filled cell that differs from solution and reports it; an empty cell never counts.
    */
   private static boolean clearIfWrong(int x, int y) {
      if(playerValues[x][y] > 0 && playerValues[x][y] != solution[x][y]) {
         playerValues[x][y] = 0;
         return true;
      } else {
         return false;
      }
   }

   /**
    * solution[x][y] must be 1 to 9. Returns 1 if the solution digit is already marked impossible,
    * 2 after marking one other digit impossible, and -1 if only the solution digit is left. The scan
    * starts at start mod digitCount, e.g. 7 checks 7, 8, 0 and on up to 6.
    */
   private static int pickPossibility(int x, int y, int start) {
      if(!possible[x][y][solution[x][y] - 1]) {
         return 1;
      } else {
         for(int i = 0; i < digitCount; ++i) {
            int candidate;
            if((candidate = (i + start) % digitCount) != solution[x][y] - 1 && possible[x][y][candidate]) {
               possible[x][y][candidate] = false;
               return 2;
            }
         }

         return -1;
      }
   }

   /**
    * Gives a hint. It first clears a wrong entry, trying 32 random cells and then every cell, and
    * returns 0 with the cursor on that cell. Failing that, it calls pickPossibility on empty
    * cells, random then every cell, and returns its 1 or 2 with the cursor moved there. It returns
    * -1 when neither pass finds a cell.
    */
   static int pickRandomCell() {
      Random generator = new Random((int)now());

      for(int attempt = 0; attempt < 32; ++attempt) {
         int value;
         if((value = generator.nextInt()) < 0) {
            value = 0 - value;
         }

         // Column from the value, row from the value shifted 4 bits, e.g. 100 gives column 100 % 9
         // = 1 and row 6 % 9 = 6.
         int x = value % gridSize;
         int y = (value >> 4) % gridSize;
         if(clearIfWrong(x, y)) {
            PuzzleScreen.selCol = x;
            PuzzleScreen.selRow = y;
            return 0;
         }
      }

      for(int x = 0; x < gridSize; ++x) {
         for(int y = 0; y < gridSize; ++y) {
            if(clearIfWrong(x, y)) {
               PuzzleScreen.selCol = x;
               PuzzleScreen.selRow = y;
               return 0;
            }
         }
      }

      for(int attempt = 0; attempt < gridSize * gridSize; ++attempt) {
         int value;
         if((value = generator.nextInt()) < 0) {
            value = 0 - value;
         }

         int x = value % gridSize;
         int shifted = value >> 4;
         int y = shifted % gridSize;
         int result;
         // Bits above those used for the row pick the starting digit, kept to 0 to 255 here and
         // reduced mod digitCount inside pickPossibility.
         if(playerValues[x][y] == 0 && (result = pickPossibility(x, y, shifted >> 4 & 255)) >= 0) {
            PuzzleScreen.selCol = x;
            PuzzleScreen.selRow = y;
            return result;
         }
      }

      for(int x = 0; x < gridSize; ++x) {
         for(int y = 0; y < gridSize; ++y) {
            int result;
            if(playerValues[x][y] == 0 && (result = pickPossibility(x, y, 0)) >= 0) {
               PuzzleScreen.selCol = x;
               PuzzleScreen.selRow = y;
               return result;
            }
         }
      }

      return -1;
   }

   static void resetPossibleBackup() {
      for(int x = 0; x < gridSize; ++x) {
         for(int y = 0; y < gridSize; ++y) {
            for(int k = 0; k < 9; ++k) {
               possibleBackup[x][y][k] = true;
            }
         }
      }

   }

   static long now2() {
      return now();
   }

   static void drawBackground(Painter painter) {
      System.out.println("drawTheBackground(Graphics g)");
      // Solid blue stands in until a background image has loaded.
      if(mainBackground == null) {
         System.out.println("((NO_BACKGROUND_IMAGE) || (mainBackgroundImage == null))");
         painter.setRgbColor(0, 0, 192);
         painter.fillRectangle(0, 0, viewWidth, viewHeight);
      } else {
         painter.drawBitmap(mainBackground, 0, 0, 20);
      }
   }

   /**
    * Until a backdrop exists, sizes fall back to half the screen width and an eighth of its
    * height.
    */
   private static int titleWidth() {
      if(titleImage == null) {
         return screenWidth >> 1;
      } else {
         return titleImage.width;
      }
   }

   private static int titleHeight() {
      if(titleImage == null) {
         return screenHeight >> 3;
      } else {
         return titleImage.height;
      }
   }

   /**
    * Builds a menu item from a backdrop shared by all items plus the item's own image scaled by
    * scaleX/scaleY. The backdrop is rebuilt when missing or when the state switches between the
    * doubled look (16 and 21) and the normal one; setState has already stored the new state.
    */
   private static CellGrid makeSprite(String path) {
      boolean doubled = state == 16;
      doubled |= state == 21;
      if(titleImage == null || doubled != titleFlag) {
         try {
            titleFlag = doubled;
            titleImage = null;
            ImageSprite slateSource = ImageSprite.load("/slate.png");
            int sourceWidth = slateSource.width;
            int sourceHeight = slateSource.height;
            // aspect ratios in 10-bit fixed point, clamped to 2/3 .. 3/2 of the slate's own
            int aspect = (sourceWidth << 10) / sourceHeight;
            int maxAspect = aspect + (aspect >> 1);
            int minAspect = (aspect << 1) / 3;
            int targetWidth = titleWidth();
            int targetHeight;
            // The target height is never below the slate's own height.
            if((targetHeight = titleHeight()) < sourceHeight) {
               targetHeight = sourceHeight;
            }

            if(doubled) {
               targetWidth <<= 1;
               targetHeight <<= 1;
            }

            int ratio;
            // E.g. a 200x100 slate gives aspect 2048, limits 1365 to 3072; a doubled 240x200
            // target gives 1228, raised to 1365, so width 1365 × 200 >> 10 = 266, then capped to a
            // 240-pixel screen.
            if((ratio = (targetWidth << 10) / targetHeight) > maxAspect) {
               ratio = maxAspect;
            }

            if(ratio < minAspect) {
               ratio = minAspect;
            }

            int scaledWidth;
            if((scaledWidth = ratio * targetHeight >> 10) > screenWidth) {
               scaledWidth = screenWidth;
            }

            int scaledHeight = titleHeight();
            if(doubled) {
               scaledHeight <<= 1;
            }

            titleImage = scaleBitmap(slateSource, scaledWidth, scaledHeight, false);
            // Scale is the new backdrop's size over the slate source in 8-bit fixed point, e.g.
            // 240 over 200 gives 307, so item images keep their proportion to the backdrop.
            scaleX = (scaleX = titleWidth() << 8) / sourceWidth;
            scaleY = (scaleY = titleHeight() << 8) / sourceHeight;
         } catch (Exception e) {
         }
      }

      try {
         ImageSprite source = ImageSprite.load(path);
         int width = source.width * scaleX >> 8;
         int height = source.height * scaleY >> 8;
         // Level menu items are drawn at twice that scale.
         if(state == 18) {
            height <<= 1;
            width <<= 1;
         }

         ImageSprite scaled = scaleBitmap(source, width, height, false);
         CellGrid sprite;
         (sprite = new CellGrid()).load(new ImageSprite[]{titleImage, scaled});
         return sprite;
      } catch (Exception e) {
         return null;
      }
   }
}
