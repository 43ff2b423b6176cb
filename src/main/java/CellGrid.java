public final class CellGrid {

	/**
	 * maxWidth holds the widest and maxHeight the tallest sprite; they only grow, so earlier loads
	 * still count.
	 */
	final void load(ImageSprite sprites[]) {
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i].width > maxWidth)
				maxWidth = sprites[i].width;
			if (sprites[i].height > maxHeight)
				maxHeight = sprites[i].height;
		}

		cells = sprites;
	}

	final void draw(Painter painter) {
		int count = cells.length;
		for (int j = 0; j < count; j++) {
			// Centre each sprite within the largest sprite's bounds
			int x = ((maxWidth - cells[j].width) >> 1) + offsetX;
			int y = ((maxHeight - cells[j].height) >> 1) + offsetY;
			painter.drawBitmap(cells[j], x, y, 20);
		}

	}

	ImageSprite cells[];
	int maxWidth;
	int maxHeight;
	int offsetX;
	int offsetY;
}
