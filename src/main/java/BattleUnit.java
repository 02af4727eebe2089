import java.util.Vector;

public class BattleUnit {
	boolean active;

	byte outcome;

	byte faction;

	byte toCity;

	byte fromCity;

	byte retreatCity;

	byte leaderIndex;

	Vector generals;

	Vector captives;

	short gold;

	byte control;

	/**
	 * generals is the caller's own vector, so later changes are shared with the owner. retreatCity starts
	 * at -1.
	 */
	public BattleUnit(Vector ownerList) {
		this.retreatCity = -1;
		this.leaderIndex = 0;
		this.control = 0;
		this.generals = ownerList;
		this.captives = new Vector();
		this.active = true;
	}
}
