import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Drives the game as GameWindow.run does: update, then render onto a buffer of the screen's size,
 * with the resources read from the classes folder.
 */
class GameDriver {
	static final BufferedImage screen = new BufferedImage(1232, 960, BufferedImage.TYPE_INT_ARGB);
	static final Painter painter = new Painter(screen.createGraphics());
	static final Game game;

	static {
		GameWindow.basePath = new File("target/classes").getAbsolutePath();
		Game2.screenWidth = screen.getWidth();
		Game2.screenHeight = screen.getHeight();
		game = new Game();
	}

	static void frames(int count) {
		for (int i = 0; i < count; ++i) {
			game.update();
			game.render(painter);
		}
	}

	/** Runs the loading stages until the main menu takes input. */
	static void start() {
		for (int i = 0; i < 200 && (Game.menuItems == null || Game.blinkTimer != -1); ++i) {
			frames(1);
		}
	}

	/** Back to the main menu, as the quit icon does. */
	static void toMenu() {
		start();
		Game.setState((byte) 16);
		frames(1);
	}

	static void key(char c) {
		game.onKeyPressed(c);
		frames(2);
	}

	/** A menu pick acts once PuzzleScreen.nextState has counted down. */
	static void pick(char c) {
		key(c);
		frames(5);
	}

	static void click(int x, int y) {
		game.mouseX = x;
		game.mouseY = y;
		game.onMousePressed();
		frames(2);
	}

	static void clickCell(int x, int y) {
		click(Game.boardX + x * Game.cellWidth + Game.cellWidth / 2, Game.boardY + y * Game.cellHeight + Game.cellHeight / 2);
	}

	/** Clicks the number panel's button for digit d. */
	static void clickButton(int d) {
		click(get("panelX") + shorts("buttonOffX")[d - 1], get("panelY") + shorts("buttonOffY")[d - 1]);
	}

	/** Clicks digit d of the pencil-mark panel. */
	static void clickPencil(int d) {
		click(get("pencilX") + shorts("pencilOffX")[d - 1], get("pencilY") + shorts("pencilOffY")[d - 1]);
	}

	/** Clicks icon k: 0 quit, 1 hint. */
	static void clickIcon(int k) {
		click(shorts("iconXs")[k], shorts("iconYs")[k]);
	}

	/** New game, then the level's key, then "Normal puzzle" where the choice screen comes. */
	static void newPuzzle(char level) {
		toMenu();
		pick('1');
		pick(level);
		if (Game.state == 21) {
			pick('2');
		}
	}

	/** Which puzzle of the file is on the board, or -1 for none. */
	static int puzzleIndex(String file) throws IOException {
		byte[] data = Files.readAllBytes(Paths.get("target/classes", file));
		int count = data[0] & 255 | (data[1] & 255) << 8;
		for (int p = 0; p < count; ++p) {
			boolean same = true;
			for (int i = 0; i < 81; ++i) {
				int cell = data[4 + p * 81 + i];
				same &= Game.solution[i % 9][i / 9] == (cell >> 4 & 15) && Game.givens[i % 9][i / 9] == (cell & 15);
			}
			if (same) {
				return p;
			}
		}
		return -1;
	}

	private static Object field(String name) {
		try {
			java.lang.reflect.Field f = PuzzleScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static int get(String name) {
		return (Integer) field(name);
	}

	private static short[] shorts(String name) {
		return (short[]) field(name);
	}
}
