/*
 * Holds one optional image: load replaces it with the image at a resource path, or empties it when
 * loading throws IOException; reset empties it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One sprite slot of MainCanvas: the image loaded from a resource path such as "/arrows.png".
 */
public class ResourceCache {

	Image image;

	/**
	 * A missing or unreadable resource leaves the slot empty.
	 */
	public void load(String path) {
		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			image = null;
		}
	}

	public void reset() {
		image = null;
	}
}
