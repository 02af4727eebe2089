/*
 * Builds a list of cities by looking up each byte of the data, in order, as an index into
 * StrategyScreen.cities.
 */
import java.util.Vector;

public class ByteArrayList {
	Vector cities;

	boolean playerControlled = false;

	byte fallAnnounced;

	public ByteArrayList(byte[] data) {
		fallAnnounced = 0;
		cities = new Vector();
		for (int i = 0; i < data.length; i++) {
			cities.addElement(StrategyScreen.cities[data[i]]);
		}
	}
}
