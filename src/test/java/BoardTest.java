/*
 * Checks play on the 9-by-9 board through the shared driver: each test starts on a fresh puzzle
 * from level key '2' with one empty and one given cell recorded, then clicks, types and asserts on
 * Game's grids and state and PuzzleScreen's selection.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class BoardTest extends GameDriver {

	private int emptyX, emptyY, givenX, givenY;

	@Before
	public void beginnerPuzzle() {
		newPuzzle('2');
		// Counting down from 80 leaves each pair on the lowest-index cell of its kind: if cells 0
		// and 1 are given and 2 is empty, given is (0,0) and empty (2,0).
		for (int i = 80; i >= 0; --i) {
			if (Game.givens[i % 9][i / 9] == 0) {
				emptyX = i % 9;
				emptyY = i / 9;
			} else {
				givenX = i % 9;
				givenY = i / 9;
			}
		}
	}

	/**
	 * A digit never equal to the answer for values 1 to 9: 3 gives 4, and 9 wraps to 1.
	 */
	private static int wrong(int x, int y) {
		return Game.solution[x][y] % 9 + 1;
	}

	@Test
	public void aGivenCellCanBeSelectedButNotChanged() {
		// Selecting the empty cell first proves that the click on the given cell moves the
		// selection.
		clickCell(emptyX, emptyY);
		clickCell(givenX, givenY);
		assertEquals(givenX, PuzzleScreen.selCol);
		assertEquals(givenY, PuzzleScreen.selRow);
		key((char) ('0' + wrong(givenX, givenY)));
		key('0');
		clickButton(wrong(givenX, givenY));
		assertEquals(Game.solution[givenX][givenY], Game.playerValues[givenX][givenY]);
	}

	@Test
	public void digitsAreEnteredByKeyAndPanelAndCleared() {
		clickCell(emptyX, emptyY);
		key('3');
		assertEquals(3, Game.playerValues[emptyX][emptyY]);
		assertEquals(0, Game.state);
		// After key '4' the state is 4, and the next key only returns it to 0.
		key('4');
		assertEquals(4, Game.state);
		key('5');
		assertEquals(0, Game.state);
		assertEquals(3, Game.playerValues[emptyX][emptyY]);
		key('0');
		assertEquals(0, Game.playerValues[emptyX][emptyY]);

		clickButton(7);
		assertEquals(7, Game.playerValues[emptyX][emptyY]);
		clickCell(emptyX, emptyY);
		assertEquals(0, Game.playerValues[emptyX][emptyY]);
	}

	@Test
	public void aPencilMarkClickTogglesThatDigit() {
		clickCell(emptyX, emptyY);
		// Digit d is slot d - 1, so 5 clears slot 4 while slot 3 stays set.
		clickPencil(5);
		assertFalse(Game.possible[emptyX][emptyY][4]);
		assertTrue(Game.possible[emptyX][emptyY][3]);
		clickPencil(5);
		assertTrue(Game.possible[emptyX][emptyY][4]);
	}

	@Test
	public void theHintClearsAWrongEntryElseRulesOutAWrongDigit() {
		clickCell(emptyX, emptyY);
		key((char) ('0' + wrong(emptyX, emptyY)));
		// The hint must itself move the selection back to the wrong entry it clears.
		clickCell(givenX, givenY);
		clickIcon(1);
		assertEquals(0, Game.playerValues[emptyX][emptyY]);
		assertEquals(emptyX, PuzzleScreen.selCol);
		assertEquals(emptyY, PuzzleScreen.selRow);

		// With no wrong entry left, the hint rules out one candidate of the cell it selects, never
		// its answer.
		clickIcon(1);
		int x = PuzzleScreen.selCol, y = PuzzleScreen.selRow, ruledOut = 0;
		for (int k = 0; k < 9; ++k) {
			ruledOut += Game.possible[x][y][k] ? 0 : 1;
		}
		assertEquals(0, Game.playerValues[x][y]);
		assertEquals(1, ruledOut);
		assertTrue(Game.possible[x][y][Game.solution[x][y] - 1]);
	}

	@Test
	public void theHintsRulesWhenOnlyTheAnswerIsLeft() {
		for (int i = 0; i < 81; ++i) {
			Game.playerValues[i % 9][i / 9] = Game.solution[i % 9][i / 9];
			java.util.Arrays.fill(Game.possible[i % 9][i / 9], false);
		}
		// With only this cell empty, pickRandomCell picks it and returns 1, and with only its
		// answer possible it returns -1.
		Game.playerValues[emptyX][emptyY] = 0;
		assertEquals(1, Game.pickRandomCell());
		assertEquals(emptyX, PuzzleScreen.selCol);
		Game.possible[emptyX][emptyY][Game.solution[emptyX][emptyY] - 1] = true;
		assertEquals(-1, Game.pickRandomCell());
		assertTrue(Game.possible[emptyX][emptyY][Game.solution[emptyX][emptyY] - 1]);
	}

	@Test
	public void theQuitIconLeadsToTheMainMenu() {
		clickCell(emptyX, emptyY);
		// Quitting shows the two-item main menu, and a click where the digit 1 button sits changes
		// no cell.
		clickIcon(0);
		assertEquals(16, Game.state);
		assertEquals(2, Game.menuItems.length);
		clickButton(1);
		assertEquals(0, Game.playerValues[emptyX][emptyY]);
	}

	/** Green over red at the centre, where the completion message sits, or the other way round. */
	private static boolean greenAtCentre() {
		// Compares the green and red bytes of the ARGB pixel at the centre.
		int centre = screen.getRGB(screen.getWidth() / 2, screen.getHeight() / 2);
		return (centre >> 8 & 255) > (centre >> 16 & 255);
	}

	@Test
	public void aFilledGridIsCheckedWhenItsLastCellIsFilled() {
		int last = 80;
		while (Game.givens[last % 9][last / 9] != 0) {
			--last;
		}
		for (int i = 0; i <= last; ++i) {
			int x = i % 9, y = i / 9;
			if (Game.givens[x][y] == 0) {
				assertEquals(0, Game.state);
				clickCell(x, y);
				key((char) ('0' + (i < last ? Game.solution[x][y] : wrong(x, y))));
			}
		}
		assertEquals(2, Game.state);
		assertFalse(greenAtCentre());
		// The selection stays on the last cell, so '0' clears it and its answer completes the
		// grid.
		click(0, 0);
		assertEquals(0, Game.state);
		assertNull(Game.popupSprite);

		key('0');
		key((char) ('0' + Game.solution[last % 9][last / 9]));
		assertEquals(2, Game.state);
		assertTrue(greenAtCentre());
		key(' ');
		assertEquals(16, Game.state);
	}

	@Test
	public void anIndexPastTheCountWrapsAround() {
		LevelLoader.loadLevel(4, 1);
		int[][] second = new int[9][];
		for (int x = 0; x < 9; ++x) {
			second[x] = Game.solution[x].clone();
		}
		// Index 4 gives the puzzle at index 1 when the level holds three puzzles (4 % 3 = 1).
		LevelLoader.loadLevel(4, 1 + 3);
		assertArrayEquals(second, Game.solution);
		LevelLoader.loadLevel(4, 2);
		assertFalse(java.util.Arrays.deepEquals(second, Game.solution));
	}
}
