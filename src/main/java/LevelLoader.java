import java.io.InputStream;

final class LevelLoader {

	static void loadLevel(int numColours, int index) {
		if (Game.tutorialMode != 0) {
			numColours = 5;
			index = 0;
		}
		try {
			Game.soundOn = false;
			Game.musicOn = false;
			if (Game.lookupTable == null) {
				Game.lookupTable = new short[6];
				Game.bufferA = new byte[6];
				Game.bufferB = new byte[6];
			}
			// The puzzle file is reread only when the colour count changes; otherwise the cached
			// bytes are reused.
			if (Game.saveBytes == null || currentLevel != numColours) {
				currentLevel = numColours;
				// Adding 48 turns counts 0–4 into the digits '0'–'4'; 5 uses the 't' file.
				char c = (char) (numColours + 48);
				if (numColours == 5)
					c = 't';
				InputStream inputstream = GameWindow.openResource("/fpuz"
						+ c);
				// Header: little-endian puzzle count, then the two grid dimensions
				int count = inputstream.read();
				count += inputstream.read() << 8;
				Game.bufferB[numColours] = (byte) inputstream.read();
				Game.bufferA[numColours] = (byte) inputstream.read();
				Game.lookupTable[numColours] = (short) count;
				Game.saveBytes = new byte[Game.loadedStage = count
						* Game.bufferB[numColours] * Game.bufferA[numColours]];
				inputstream.readNBytes(Game.saveBytes, 0, Game.saveBytes.length);
				inputstream.close();
			}
			// Indexes past the puzzle count wrap around; a count of zero throws and is swallowed
			// below.
			int puzzle = index % Game.lookupTable[numColours];
			int offset = puzzle * Game.bufferB[numColours] * Game.bufferA[numColours];
			for (int row = 0; row < Game.bufferA[numColours]; row++)
				for (int col = 0; col < Game.bufferB[numColours]; col++) {
					// High nibble and low nibble of each cell byte
					byte cell;
					Game.solution[col][row] = (cell = Game.saveBytes[offset++]) >> 4 & 0xf;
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
