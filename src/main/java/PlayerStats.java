/*
 * Holds a per-player record with four bucket vectors, plus static helpers that total and average
 * the weight byte at index 1 of byte-array entries across two vectors.
 */
import java.util.Vector;

public class PlayerStats {
	public boolean enabled;

	public short scale;

	public short gold;

	public short width;

	public short height;

	public byte id;

	public byte alpha;

	public byte speed;

	public short mapX;

	public short mapY;

	public byte owner;

	public String name;

	int reserveTroops;

	byte[] neighbors;

	Vector[] buckets;

	byte generalCount;

	public PlayerStats() {
		this.enabled = true;
		this.buckets = new Vector[4];
		for (int i = 0; i < this.buckets.length; i++) {
			this.buckets[i] = new Vector();
		}
	}

	public static int sumWeights(Vector idle, Vector spent, int base) {
		int sum = 0;
		for (int i = 0; i < idle.size(); i++) {
			sum += ((byte[]) idle.elementAt(i))[1];
		}
		for (int i = 0; i < spent.size(); i++) {
			sum += ((byte[]) spent.elementAt(i))[1];
		}
		sum += base;
		return sum;
	}

	/**
	 * Averages with integer division and returns false only when the average is exactly 100.
	 * Weights 100 and 101 give 201 / 2 = 100, so the result is false. Two empty vectors divide by
	 * zero and throw ArithmeticException.
	 */
	public static boolean checkRatio(Vector idle, Vector spent) {
		int sum = sumWeights(idle, spent, 0);
		int count = countItems(idle, spent);
		sum /= count;
		return !(sum == 100);
	}

	/**
	 * The byte cast wraps totals above 127 to negative values.
	 */
	public static byte countItems(Vector a, Vector b) {
		return (byte) (a.size() + b.size());
	}
}
