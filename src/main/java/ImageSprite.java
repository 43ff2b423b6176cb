/*
 * Wraps an AWT Image together with its pixel width and height, loading it either as a jar resource
 * or from a file under GameWindow.basePath. load picks the source from GameWindow.fromJar. A
 * resource is read fully into a byte array and decoded by fromBytes. A file is polled until the
 * icon finishes loading. Both paths end in fromIcon, which copies the image and its size. A null
 * stream, a decode that throws, or an aborted or errored file load gives null instead of a sprite.
 */
import java.awt.Image;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.ImageIcon;

// Image with its size, loaded from the jar or from the file system.

public final class ImageSprite {
	Image image = null;
	public int width = 1;
	public int height = 1;
	
	private static ImageSprite fromIcon(ImageIcon icon) {
		ImageSprite sprite = new ImageSprite();
		sprite.image = icon.getImage();
		sprite.width = icon.getIconWidth();
		sprite.height = icon.getIconHeight();
		return sprite;
	}
	
	public static ImageSprite load(String filename) throws IOException {
		// A leading slash is added so the same name works as a resource path and when appended to
		// basePath.
		if (!filename.startsWith("/")) {
			filename = "/" + filename;
		}
		System.out.println("createimage " + filename);
		if (GameWindow.fromJar) {
			try (InputStream is = GameWindow.openResource(filename)) {
				return fromStream(is);
			}
		} else {
			String path = GameWindow.basePath + filename; 
			ImageIcon icon = new ImageIcon(path);
			int status = 0;
			// Polls every 25 ms with no timeout: the loop ends only on COMPLETE, or returns null
			// on ABORTED or ERRORED.
			for (;;) {
				status = icon.getImageLoadStatus();
				if (status == java.awt.MediaTracker.COMPLETE) {
					break;
				}
				if (status == java.awt.MediaTracker.ABORTED || status == java.awt.MediaTracker.ERRORED) {
					return null;
				}
				try {
					Thread.sleep(25);
				} catch (Exception ie) {
				}
			}
			return fromIcon(icon);
		}	
	}
	
	private static ImageSprite fromBytes(byte[] data, int offset, int length) {
		try {
			byte[] cleanData = data;
			// When length equals the array length the array is passed on directly; otherwise the
			// range starting at offset is copied out.
			if (length != data.length) {
				cleanData = new byte[length];
				for (int i = 0; i < length; ++i) {
					cleanData[i] = data[i + offset];
				}
			}		
			return fromIcon(new ImageIcon(cleanData));
		} catch (Exception e) {
		}
		return null;
	}
	
	private static ImageSprite fromStream(InputStream is) throws IOException {
		if (is == null) {
			return null;
		} else {
			int len = is.available();
			ByteArrayOutputStream baos = new ByteArrayOutputStream(len);
			boolean done = false;
			while (!done) {
				int b = is.read();
				if (b < 0) {
					done = true;
				} else {
					baos.write(b);
				}
			}
			byte[] bytes = baos.toByteArray();
			return fromBytes(bytes, 0, bytes.length);
		}
	}

}
