import java.util.Vector;

public class ByteArrayList {
	Vector values;

	boolean dirty = false;

	byte index;

	/**
	 * Each byte indexes StrategyScreen.cities, so every value must be a valid index there.
	 */
	public ByteArrayList(byte[] data) {
		index = 0;
		values = new Vector();
		for (int i = 0; i < data.length; i++) {
			values.addElement(StrategyScreen.cities[data[i]]);
		}
	}
}
