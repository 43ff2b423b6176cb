public final class CellGrid {

	/**
	 * maxRow holds the widest and maxCol the tallest sprite; they only grow, so earlier loads
	 * still count.
	 */
	final void load(ImageSprite sprites[]) {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].width > maxRow)
				maxRow = sprites[i].width;
			if (sprites[i].height > maxCol)
				maxCol = sprites[i].height;
		}

		cells = sprites;
	}

	final void draw(Painter painter) {
		int count = cells.length;
		for (int j = 0; j < count; j++) {
			// Centre each sprite within the largest sprite's bounds
			int x = ((maxRow - cells[j].width) >> 1) + offsetX;
			int y = ((maxCol - cells[j].height) >> 1) + offsetY;
			painter.drawBitmap(cells[j], x, y, 20);
		}

	}

	ImageSprite cells[];
	int maxRow;
	int maxCol;
	int offsetX;
	int offsetY;
}
