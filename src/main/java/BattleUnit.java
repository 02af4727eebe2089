import java.util.Vector;

public class BattleUnit {
	boolean active;

	byte kind;

	byte level;

	byte state;

	byte rank;

	byte target;

	byte phase;

	Vector items;

	Vector children;

	short score;

	byte mode;

	/**
	 * items is the caller's own vector, so later changes are shared with the owner. target starts
	 * at -1.
	 */
	public BattleUnit(Vector ownerList) {
		this.target = -1;
		this.phase = 0;
		this.mode = 0;
		this.items = ownerList;
		this.children = new Vector();
		this.active = true;
	}
}
