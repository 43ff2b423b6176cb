import java.io.InputStream;

final class LevelLoader {

	static void loadLevel(int level, int index) {
		if (Game.tutorialMode != 0) {
			level = 5;
			index = 0;
		}
		try {
			Game.solved = false;
			Game.messageShown = false;
			if (Game.puzzleCounts == null) {
				Game.puzzleCounts = new short[6];
				Game.puzzleHeights = new byte[6];
				Game.puzzleWidths = new byte[6];
			}
			// The puzzle file is reread only when the level changes; otherwise the cached
			// bytes are reused.
			if (Game.puzzleData == null || currentLevel != level) {
				currentLevel = level;
				// Adding 48 turns levels 0–4 into the digits '0'–'4'; 5 uses the 't' file.
				char c = (char) (level + 48);
				if (level == 5)
					c = 't';
				InputStream inputstream = GameWindow.openResource("/fpuz"
						+ c);
				// Header: little-endian puzzle count, then the two grid dimensions
				int count = inputstream.read();
				count += inputstream.read() << 8;
				Game.puzzleWidths[level] = (byte) inputstream.read();
				Game.puzzleHeights[level] = (byte) inputstream.read();
				Game.puzzleCounts[level] = (short) count;
				Game.puzzleData = new byte[Game.puzzleDataSize = count
						* Game.puzzleWidths[level] * Game.puzzleHeights[level]];
				inputstream.readNBytes(Game.puzzleData, 0, Game.puzzleData.length);
				inputstream.close();
			}
			// Indexes past the puzzle count wrap around; a count of zero throws and is swallowed
			// below.
			int puzzle = index % Game.puzzleCounts[level];
			int offset = puzzle * Game.puzzleWidths[level] * Game.puzzleHeights[level];
			for (int row = 0; row < Game.puzzleHeights[level]; row++)
				for (int col = 0; col < Game.puzzleWidths[level]; col++) {
					// High nibble and low nibble of each cell byte
					byte cell;
					Game.solution[col][row] = (cell = Game.puzzleData[offset++]) >> 4 & 0xf;
					Game.playerValues[col][row] = cell & 0xf;
					Game.givens[col][row] = cell & 0xf;
				}

			Game.resetPossible();
			Game.resetPossibleBackup();
		} catch (Throwable ex) {
			return;
		}
	}

	private static int currentLevel = -1;

}
