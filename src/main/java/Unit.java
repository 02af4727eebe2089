/*
 * Holds one battlefield unit's stats, position, movement and drawing, plus static per-type tables
 * that loadData reads from units.bin. loadData must run first: it sets the shared BattleScene that
 * spawn, targeting, pathing and update all read. spawn builds a unit, derives its stats through
 * applyLevel and may register it in game.units. Turn logic combines markMove/spreadMove and
 * markRange to fill a reachability grid, then planPath/buildPath turn a chosen tile into a list of
 * short[]{col,row} steps. update walks that list a few pixels per call, and attackUnit and endTurn
 * apply combat results and move control on.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Unit extends Sprite
{
    /**
     * Number of unit types; every per-type table below and the loadData loop use 12 entries.
     */
    public static byte unitTypeCount = 12;
    public static byte baseSpeed = 6;
    /**
     * Pixels moved per update call, copied from baseSpeed in the static block; update only lands
     * exactly on tile corners when 24 is a multiple of it.
     */
    public static byte speed;
    /**
     * Scene shared by all units, set in loadData; nearly every method reads its map, units and
     * side tables.
     */
    public static BattleScene game;
    public String name;
    public String title;
    /**
     * Row into StrategyScreen.generalStats used by applyLevel, and the record id that updateRecord
     * matches; -1 means no record.
     */
    public byte dataIndex;
    public boolean isLeader;
    public short level;
    public int experience;
    /**
     * Per-type skill list shared with skillsByType, not copied; its length sets how many health
     * segments segmentCount reports.
     */
    public byte[][] skills;
    /**
     * Steps as short[]{col,row}, with element 0 being the tile the unit stood on when the path was
     * planned.
     */
    public Vector path;
    /**
     * Index of the next path element to walk toward; planPath sets it to 1 to skip the starting
     * tile.
     */
    public short pathStep;
    public long lastTick;
    public byte type;
    public byte team;
    public short tileX;
    public short tileY;
    public int targetX;
    public int targetY;
    public int attack;
    public int defense;
    public int vitality;
    public int health;
    /**
     * 0 idle, 1 walking a path, 2 finished for the turn (drawn greyed), 4 hidden placeholder;
     * drawHealth also hides the number for state 3.
     */
    public byte state;
    /**
     * Bit 1 lowers attack and defense, bit 2 raises attack; applyStatus turns the bits into
     * attackBonus and defenseBonus.
     */
    public byte statusFlags;
    public short attackBonus;
    public short defenseBonus;
    public boolean blinking;
    public boolean blinkPhase;
    public int blinkDuration;
    public long blinkStart;
    public byte spareFlag;
    public byte moveTurn;
    public int animFrame;
    /**
     * When set, this unit tells that unit to walk to its tile each time it reaches a tile corner,
     * and it does not advance its own animFrame.
     */
    public Unit leader;
    public byte rank;
    public int slot;
    public int cost;
    public int scoreBonus;
    public static byte[] movePoints;
    public static byte[][] baseAttackDefense;
    public static byte[] baseVitality;
    public static byte[] maxRange;
    public static byte[] minRange;
    public static byte[][][] skillsByType;
    public static short[] costs;
    /**
     * One bit per ability, built in loadData by OR-ing 1 shifted by each listed bit index.
     */
    public static final short[] abilityFlags;

    static
    {
        Unit.movePoints = new byte[12];
        Unit.baseAttackDefense = new byte[12][2];
        Unit.baseVitality = new byte[12];
        Unit.maxRange = new byte[12];
        Unit.minRange = new byte[12];
        Unit.skillsByType = new byte[12][][];
        Unit.costs = new short[12];
        abilityFlags = new short[12];
        Unit.speed = Unit.baseSpeed;
    }

    /**
     * castleTile is accepted but only spawn uses the side's castle tile, for rank; register
     * decides whether the unit joins game.units and so is drawn and found by the scene.
     */
    private Unit(final byte unitType, final byte castleTile, final int col, final int row, final boolean register) {
        super(BattleScene.unitSprite);
        this.setAnimation(unitType);
        this.blinkPhase = true;
        this.rank = 0;
        this.type = unitType;
        this.state = 0;
        this.tileX = (short)col;
        this.tileY = (short)row;
        this.setPixels(col * 24, row * 24);
        if (register) {
            Unit.game.units.addElement(this);
        }
    }

    /**
     * Attack and defense scale with column 1 of the general's stats and vitality with column 0,
     * each as (stat + 30) percent. For example, base 20 with stat 70 gives 20, and with stat 20
     * gives 10. Division truncates. Each level adds 2 to attack and defense.
     */
    public final void applyLevel(final byte newLevel) {
        this.level = newLevel;
        final int levelBonus = newLevel * 2;
        this.attack = Unit.baseAttackDefense[this.type][0] * (StrategyScreen.generalStats[this.dataIndex][1] + 30) / 100 + levelBonus;
        this.defense = Unit.baseAttackDefense[this.type][1] * (StrategyScreen.generalStats[this.dataIndex][1] + 30) / 100 + levelBonus;
        this.vitality = Unit.baseVitality[this.type] * (StrategyScreen.generalStats[this.dataIndex][0] + 30) / 100;
    }

    /**
     * Finds the first general record in the battle queue whose byte 0 equals recordId and stores
     * value in byte 1, so the strategy layer keeps the unit's health after battle; the cast keeps
     * only the low 8 bits.
     */
    public static void updateRecord(final byte recordId, final int value) {
        if (recordId == -1) {
            return;
        }
        for (int j = 0; j < StrategyScreen.battleQueue.size(); ++j) {
            final BattleUnit battleUnit = (BattleUnit)StrategyScreen.battleQueue.elementAt(j);
            for (int k = 0; k < battleUnit.generals.size(); ++k) {
                final byte[] record = (byte[])battleUnit.generals.elementAt(k);
                if (record[0] == recordId) {
                    record[1] = (byte)value;
                    return;
                }
            }
        }
    }

    /**
     * update compares gameTime against blinkStart, so duration is measured in the same units as
     * gameTime.
     */
    public final void startBlink(final int duration) {
        this.blinking = true;
        this.blinkStart = Unit.game.gameTime;
        this.blinkDuration = duration;
    }

    public static final Unit spawnNamed(final byte unitType, final byte side, final int col, final int row, final String unitName, final byte hp, final byte index) {
        System.out.println("name : " + unitName + " posX: " + col + "posY: " + row);
        return spawn(unitType, side, col, row, true, unitName, hp, index);
    }

    /**
     * hp 0 means full health 100. dataIndex must be set before applyLevel, which reads
     * generalStats at that row. Type 9 also gets a rank from its side's castle tile minus one and
     * is appended to sideUnits, incrementing sideUnitCount; for example a count of 2 puts it in
     * slot 2 and raises the count to 3.
     */
    public static final Unit spawn(final byte unitType, final byte side, final int col, final int row, final boolean register, final String unitName, final byte hp, final byte index) {
        final Unit unit = new Unit(unitType, Unit.game.sideCastleTile[side], col, row, register);
        unit.type = unitType;
        unit.team = side;
        unit.palette = side;
        if (hp == 0) {
            unit.health = 100;
        }
        else {
            unit.health = hp;
        }
        unit.skills = Unit.skillsByType[unitType];
        unit.cost = Unit.costs[unitType];
        unit.dataIndex = index;
        unit.applyLevel((byte)0);
        unit.name = unitName;
        if (unitType == 9) {
            unit.setRank(Unit.game.sideCastleTile[side] - 1);
            unit.slot = Unit.game.sideUnitCount[side];
            Unit.game.sideUnits[side][unit.slot] = unit;
            Unit.game.sideUnitCount[side]++;
        }
        return unit;
    }

    /**
     * Removes the unit from game.units only; sideUnits entries added in spawn stay in place.
     */
    public final void remove() {
        Unit.game.units.removeElement(this);
    }

    /**
     * Besides storing the rank, every call gives the same fixed title string.
     */
    public final void setRank(final int newRank) {
        this.rank = (byte)newRank;
        this.title = "\u82f1\u96c4\u540d";
    }

    public final int attackValue(final Unit unit) {
        return this.attackValueAt(unit, this.tileX, this.tileY);
    }

    /**
     * Sums the status attackBonus with situational bonuses: +15 for ability 64 against a target
     * with ability 1, +15 for type 4 against type 10, +10 for ability 2 on terrain 5, +25 on map
     * tile id 34. Example: statusFlags 2 gives 10, and standing on tile 34 makes it 35. A null
     * unit skips the two target-based checks.
     */
    public final int attackValueAt(final Unit unit, final int col, final int row) {
        int bonus = this.attackBonus;
        if (unit != null) {
            if (this.hasAbility((short)64) && unit.hasAbility((short)1)) {
                bonus += 15;
            }
            if (this.type == 4 && unit.type == 10) {
                bonus += 15;
            }
        }
        if (this.hasAbility((short)2) && Unit.game.getTerrainType(col, row) == 5) {
            bonus += 10;
        }
        if (Unit.game.tileMap[col][row] == 34) {
            bonus += 25;
        }
        return bonus;
    }

    public final int terrainDefense(final Unit unit) {
        return this.terrainDefenseAt(unit, this.tileX, this.tileY);
    }

    /**
     * Adds the terrain table value to the status defenseBonus, then +15 for ability 2 on terrain 5
     * and +15 on tile id 34; the unit argument is not read.
     */
    public final int terrainDefenseAt(final Unit unit, final int col, final int row) {
        final byte terrain = Unit.game.getTerrainType(col, row);
        int bonus = this.defenseBonus + BattleScene.terrainDefense[terrain];
        if (this.hasAbility((short)2) && terrain == 5) {
            bonus += 15;
        }
        if (Unit.game.tileMap[col][row] == 34) {
            bonus += 15;
        }
        return bonus;
    }

    /**
     * Example: a roll of 30 plus attack bonus 10 against defense 20 and terrain 5 gives 15; at 60
     * health that scales to 15*60/100 = 9. The result is clamped to 0..target health, the attacker
     * gains target totalCost times damage as experience, and the target's new health is written
     * back to its general record.
     */
    public final int attackUnit(final Unit unit) {
        int damage = MainCanvas.randomRange(this.attack, this.defense) + this.attackValue(unit) - (unit.defense + unit.terrainDefense(this));
        damage = damage * this.health / 100;
        if (damage < 0) {
            damage = 0;
        }
        else if (damage > unit.health) {
            damage = unit.health;
        }
        unit.health -= damage;
        this.experience += unit.totalCost() * damage;
        updateRecord(unit.dataIndex, unit.health);
        return damage;
    }

    public final int totalCost() {
        return this.attack + this.defense + this.vitality;
    }

    /**
     * Experience needed for the next level: with total 60, 60*100*2/3 = 4000; multiplying before
     * dividing avoids losing the fraction early.
     */
    public final int recruitCost() {
        return this.totalCost() * 100 * 2 / 3;
    }

    /**
     * At most one level per call and never past 9; surplus experience carries over because only
     * the cost is subtracted.
     */
    public final boolean tryLevelUp() {
        if (this.level < 9) {
            final int cost = this.recruitCost();
            if (this.experience >= cost) {
                this.experience -= cost;
                this.applyLevel((byte)(this.level + 1));
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a living, visible unit whose minimum range is 1 and which stands at Manhattan
     * distance exactly 1 from (col,row); the unit argument is not read.
     */
    public final boolean canAttackFrom(final Unit unit, final int col, final int row) {
        return this.state != 4 && this.health > 0 && Math.abs(this.tileX - col) + Math.abs(this.tileY - row) == 1 && Unit.minRange[this.type] == 1;
    }

    /**
     * Flag 1 also records the active side in moveTurn.
     */
    public final void addStatus(final byte flag) {
        this.statusFlags |= flag;
        this.applyStatus();
        if (flag == 1) {
            this.moveTurn = Unit.game.activeSide;
        }
    }

    public final void removeStatus(final byte flag) {
        this.statusFlags &= (byte)~flag;
        this.applyStatus();
    }

    /**
     * Rebuilds both bonuses from zero so repeated calls never stack; with both bits set, attack
     * ends at 0 and defense at -10.
     */
    public final void applyStatus() {
        this.attackBonus = 0;
        this.defenseBonus = 0;
        if ((this.statusFlags & 0x1) != 0x0) {
            this.attackBonus -= 10;
            this.defenseBonus -= 10;
        }
        if ((this.statusFlags & 0x2) != 0x0) {
            this.attackBonus += 10;
        }
    }

    /**
     * Writes x and y directly rather than through setPixels as the constructor does.
     */
    public final void setPosition(final int col, final int row) {
        this.tileX = (short)col;
        this.tileY = (short)row;
        this.x = (short)(col * 24);
        this.y = (short)(row * 24);
    }

    /**
     * Splits 100 health into skills.length equal segments and counts partly filled ones. Example
     * with 3 skills: segment 33, health 50 gives 50/33 = 1 plus 1 for the remainder 17, so 2;
     * health 100 gives exactly 3, as the remainder rule is skipped at full health.
     */
    public final int segmentCount() {
        final int segment = 100 / this.skills.length;
        int count = this.health / segment;
        if (this.health != 100 && this.health % segment > 0) {
            ++count;
        }
        return count;
    }

    /**
     * Example: stats 60, attack bonus 10, defense bonus 5, health 80 gives 75*80/100 = 60.
     */
    public final int scoreAt(final int col, final int row, final Unit unit) {
        return (this.attack + this.defense + this.vitality + this.attackValueAt(unit, col, row) + this.terrainDefenseAt(unit, col, row)) * this.health / 100;
    }

    /**
     * Scans the clamped square around (col,row) and marks with 127 each cell whose Manhattan
     * distance lies in [minRange, maxRange]. Cells above 0 keep their value, so move points
     * already stored by spreadMove survive.
     */
    public final void markRange(final byte[][] area, final int col, final int row) {
        final byte minRange = Unit.minRange[this.type];
        final byte maxRange = Unit.maxRange[this.type];
        int minCol = col - maxRange;
        if (minCol < 0) {
            minCol = 0;
        }
        int minRow = row - maxRange;
        if (minRow < 0) {
            minRow = 0;
        }
        int maxCol = col + maxRange;
        if (maxCol >= Unit.game.mapCols) {
            maxCol = Unit.game.mapCols - 1;
        }
        int maxRow = row + maxRange;
        if (maxRow >= Unit.game.mapRows) {
            maxRow = Unit.game.mapRows - 1;
        }
        for (int cx = minCol; cx <= maxCol; ++cx) {
            for (int cy = minRow; cy <= maxRow; ++cy) {
                final int dist = Math.abs(cx - col) + Math.abs(cy - row);
                if (dist >= minRange && dist <= maxRange && area[cx][cy] <= 0) {
                    area[cx][cy] = Byte.MAX_VALUE;
                }
            }
        }
    }

    /**
     * Units with ability 512 get only the attack range from their own tile. Others first receive
     * move points, then range is added around every reachable cell; cells holding 127 are skipped
     * so range is never grown from range cells added during the loop.
     */
    public final void markMoveArea(final byte[][] area) {
        if (this.hasAbility((short)512)) {
            this.markRange(area, this.tileX, this.tileY);
        }
        else {
            this.markMove(area);
            for (int i = 0; i < Unit.game.mapCols; ++i) {
                for (int j = 0; j < Unit.game.mapRows; ++j) {
                    if (area[i][j] > 0 && area[i][j] != 127) {
                        this.markRange(area, i, j);
                    }
                }
            }
        }
    }

    public final Unit[] findTargets(final int col, final int row, final byte mode) {
        return this.findTargetsIn(col, row, Unit.minRange[this.type], Unit.maxRange[this.type], mode);
    }

    /*
     * mode 0: enemies (and capturable tiles for type 7), mode 1: layer-1 objects, mode 2: allies
     */
    public final Unit[] findTargetsIn(final int col, final int row, final int minRange, final int maxRange, final byte mode) {
        // Bounds are clamped to the map exactly as in markRange; any exception is printed and the
        // caller receives null instead of an array.
        try {
            final Vector<Unit> result = new Vector<>();
            int minCol = col - maxRange;
            if (minCol < 0) {
                minCol = 0;
            }
            int minRow = row - maxRange;
            if (minRow < 0) {
                minRow = 0;
            }
            int maxCol = col + maxRange;
            if (maxCol >= Unit.game.mapCols) {
                maxCol = Unit.game.mapCols - 1;
            }
            int maxRow = row + maxRange;
            if (maxRow >= Unit.game.mapRows) {
                maxRow = Unit.game.mapRows - 1;
            }
            for (int cx = minCol; cx <= maxCol; ++cx) {
                for (int cy = minRow; cy <= maxRow; ++cy) {
                    final int dist = Math.abs(cx - col) + Math.abs(cy - row);
                    if (dist >= minRange && dist <= maxRange) {
                        if (mode == 0) {
                            final Unit unit = Unit.game.findUnitAt(cx, cy, (byte)0, (byte)(-1));
                            if (unit != null) {
                                if (Unit.game.sideTeam[unit.team] != Unit.game.sideTeam[this.team]) {
                                    result.addElement(unit);
                                }
                            }
                            else if (this.type == 7 && Unit.game.getTerrainType(cx, cy) == 8 && Unit.game.tileMap[cx][cy] >= Unit.game.tileIdOffset && !Unit.game.isOwnedByTeam(cx, cy, Unit.game.sideTeam[this.team])) {
                                final Unit placeholder = spawn((byte)0, (byte)0, cx, cy, false, "", (byte)100, (byte)(-1));
                                placeholder.type = -1;
                                placeholder.state = 4;
                                result.addElement(placeholder);
                            }
                        }
                        else if (mode == 1) {
                            final Unit unit = Unit.game.findUnitAt(cx, cy, (byte)1, (byte)(-1));
                            if (unit != null) {
                                result.addElement(unit);
                            }
                        }
                        else if (mode == 2) {
                            final Unit unit = Unit.game.findUnitAt(cx, cy, (byte)0, (byte)(-1));
                            if (unit != null && Unit.game.sideTeam[unit.team] == Unit.game.sideTeam[this.team]) {
                                result.addElement(unit);
                            }
                        }
                    }
                }
            }
            final Unit[] unitArray = new Unit[result.size()];
            result.copyInto(unitArray);
            return unitArray;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always plans a straight path, with no redirect around an occupied destination.
     */
    public final void moveTo(final int destX, final int destY, final boolean followMoveMap) {
        this.planPath(destX, destY, followMoveMap, false);
    }

    /**
     * With followMoveMap the route follows game.moveRange, so that grid must already have been
     * filled from this unit's tile; otherwise an occupied destination may be swapped for a free
     * neighbour before the straight path is built. The final destination goes into
     * targetX/targetY, and state 1 hands the path to update.
     */
    public final void planPath(int destX, int destY, final boolean followMoveMap, final boolean avoidOccupied) {
        if (followMoveMap) {
            this.path = this.buildPath(this.tileX, this.tileY, destX, destY);
        }
        else {
            if (avoidOccupied && Unit.game.findUnitAt(destX, destY, (byte)0, (byte)(-1)) != null) {
                boolean found = false;
                for (int i = destX - 1; i <= destX + 1 && !found; ++i) {
                    for (int j = destY - 1; j <= destY + 1; ++j) {
                        if (((i != destX || j != destY) && i == destX) || j == destY) {
                            if (Unit.game.findUnitAt(i, j, (byte)0, (byte)(-1)) == null) {
                                destX = i;
                                destY = j;
                                found = true;
                                break;
                            }
                        }
                    }
                }
            }
            // straight path: first along x, then along y
            this.path = new Vector();
            int x = this.tileX;
            int y = this.tileY;
            this.path.addElement(new short[] { (short)this.tileX, (short)this.tileY });
            int distX = Math.abs(destX - this.tileX);
            if (distX > 0) {
                final int stepX = (destX - this.tileX) / distX;
                for (int k = 0; k < distX; ++k) {
                    x += stepX;
                    this.path.addElement(new short[] { (short)x, (short)y });
                }
            }
            int distY = Math.abs(destY - this.tileY);
            if (distY > 0) {
                final int stepY = (destY - this.tileY) / distY;
                for (int l = 0; l < distY; ++l) {
                    y += stepY;
                    this.path.addElement(new short[] { (short)x, (short)y });
                }
            }
        }
        this.targetX = destX;
        this.targetY = destY;
        this.pathStep = 1;
        this.state = 1;
        System.out.println("kankan");
        for (int i = 0; i < this.path.size(); ++i) {
            System.out.println(((short[])this.path.elementAt(i))[0] + "," + ((short[])this.path.elementAt(i))[1]);
        }
    }

    /*
     * Walks back from the target to the start through the neighbour with the most move points left.
     */
    public final Vector buildPath(int fromX, int fromY, int toX, int toY) {
        // Recursion descends from the target toward the start, so the returned vector runs start
        // to target. Ties between neighbours resolve in the order up, down, left, right. Any
        // exception, including recursion that never reaches the start, is printed and yields null.
        try {
            Vector vector = null;
            final short[] array = { (short)toX, (short)toY };
            if (fromX == toX && fromY == toY) {
                final Vector single = new Vector();
                single.addElement(array);
                return single;
            }
            byte up = 0;
            byte down = 0;
            byte left = 0;
            byte right = 0;
            if (toY > 0) {
                up = Unit.game.moveRange[toX][toY - 1];
            }
            if (toY < Unit.game.mapRows - 1) {
                down = Unit.game.moveRange[toX][toY + 1];
            }
            if (toX > 0) {
                left = Unit.game.moveRange[toX - 1][toY];
            }
            if (toX < Unit.game.mapCols - 1) {
                right = Unit.game.moveRange[toX + 1][toY];
            }
            final int max = Math.max(Math.max(up, down), Math.max(left, right));
            if (max == up) {
                vector = this.buildPath(fromX, fromY, toX, toY - 1);
            }
            else if (max == down) {
                vector = this.buildPath(fromX, fromY, toX, toY + 1);
            }
            else if (max == left) {
                vector = this.buildPath(fromX, fromY, toX - 1, toY);
            }
            else if (max == right) {
                vector = this.buildPath(fromX, fromY, toX + 1, toY);
            }
            vector.addElement(array);
            return vector;
        }
        catch (Exception ex) {
            System.out.println("c1    m_vector_IIII");
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Seeds the fill with the type's move points and no blocked direction; the grid must hold, at
     * unreached cells, values below any points that can arrive there.
     */
    public final void markMove(final byte[][] area) {
        spreadMove(area, this.tileX, this.tileY, movePoints[this.type], -1, this.type, this.team, false);
    }

    /**
     * Each cell keeps the highest points left on arrival; a cell is skipped when it already holds
     * at least as many. Example: 6 points into a neighbour costing 2 stores 4 there. fromDir
     * blocks the step straight back: going up passes 2, which skips the down step. With
     * stopAtFree, true returns up the chain as soon as a cell with no layer-0 unit is reached.
     */
    public static final boolean spreadMove(final byte[][] area, final int col, final int row, final int points, final int fromDir, final byte unitType, final byte side, final boolean stopAtFree) {
        if (points <= area[col][row]) {
            return false;
        }
        area[col][row] = (byte)points;
        if (stopAtFree && Unit.game.findUnitAt(col, row, (byte)0, (byte)(-1)) == null) {
            return true;
        }
        if (fromDir != 1) {
            final int left = points - moveCost(col, row - 1, unitType, side);
            if (left >= 0 && spreadMove(area, col, row - 1, left, 2, unitType, side, stopAtFree) && stopAtFree) {
                return true;
            }
        }
        if (fromDir != 2) {
            final int left = points - moveCost(col, row + 1, unitType, side);
            if (left >= 0 && spreadMove(area, col, row + 1, left, 1, unitType, side, stopAtFree) && stopAtFree) {
                return true;
            }
        }
        if (fromDir != 4) {
            final int left = points - moveCost(col - 1, row, unitType, side);
            if (left >= 0 && spreadMove(area, col - 1, row, left, 8, unitType, side, stopAtFree) && stopAtFree) {
                return true;
            }
        }
        if (fromDir != 8) {
            final int left = points - moveCost(col + 1, row, unitType, side);
            if (left >= 0 && spreadMove(area, col + 1, row, left, 4, unitType, side, stopAtFree) && stopAtFree) {
                return true;
            }
        }
        return false;
    }

    /**
     * Off-map cells cost 10000 and cells holding an enemy-team unit 1000, large enough to make
     * points left negative so spreadMove never enters them or indexes outside the map. Type 11 is
     * blocked from terrain 4, and ability 2 makes terrain 5 cost 1; type 11 never gets the ability
     * 2 rule.
     */
    public static final int moveCost(final int col, final int row, final byte unitType, final byte side) {
        if (col < 0 || row < 0 || col >= Unit.game.mapCols || row >= Unit.game.mapRows) {
            return 10000;
        }
        final Unit unit = Unit.game.findUnitAt(col, row, (byte)0, (byte)(-1));
        if (unit != null && Unit.game.sideTeam[unit.team] != Unit.game.sideTeam[side]) {
            return 1000;
        }
        final byte terrain = Unit.game.getTerrainType(col, row);
        if (unitType == 11) {
            if (terrain == 4) {
                return 1000;
            }
        }
        else if (hasAbility(unitType, (short)2) && terrain == 5) {
            return 1;
        }
        return BattleScene.terrainMoveCost[terrain];
    }

    /**
     * Called each frame. Blinking flips blinkPhase every call until the duration has passed. While
     * walking, the sprite moves speed pixels along x first, then y, toward the current step; at
     * speed 6 a tile of 24 pixels takes 4 calls. Reaching the step's corner updates tileX/tileY
     * and advances pathStep, and when the steps run out the tile is recomputed from pixels and the
     * unit goes idle.
     */
    public final void update() {
        if (this.blinking) {
            if (Unit.game.gameTime - this.blinkStart >= this.blinkDuration) {
                this.blinking = false;
            }
            else {
                this.blinkPhase = !this.blinkPhase;
            }
        }
        if (this.state == 1) {
            if (this.pathStep >= this.path.size()) {
                this.state = 0;
                this.tileX = (short)(this.x / 24);
                this.tileY = (short)(this.y / 24);
                this.path = null;
                this.pathStep = 0;
            }
            else {
                if (this.leader != null && this.x % 24 == 0 && this.y % 24 == 0) {
                    this.leader.moveTo(this.tileX, this.tileY, false);
                }
                final short[] array = (short[])this.path.elementAt(this.pathStep);
                final int targetPx = array[0] * 24;
                final int targetPy = array[1] * 24;
                Sprite flyer = null;
                if (this.leader == null) {
                    final int animFrame = this.animFrame + 1;
                    this.animFrame = animFrame;
                    // The counter wraps at 24/speed/2, which is 2 at speed 6.
                    if (animFrame >= 24 / Unit.speed / 2) {
                        this.animFrame = 0;
                    }
                }
                if (targetPx < this.x) {
                    this.x -= Unit.speed;
                    if (flyer != null) {
                        flyer.setPixels(this.x + this.width, this.y + this.height - flyer.height);
                    }
                }
                else if (targetPx > this.x) {
                    this.x += Unit.speed;
                    if (flyer != null) {
                        flyer.setPixels(this.x - flyer.width, this.y + this.height - flyer.height);
                    }
                }
                else if (targetPy < this.y) {
                    this.y -= Unit.speed;
                    if (flyer != null) {
                        flyer.setPixels(this.x + (this.width - flyer.width) / 2, this.y + this.height);
                    }
                }
                else if (targetPy > this.y) {
                    this.y += Unit.speed;
                    if (flyer != null) {
                        flyer.setPixels(this.x + (this.width - flyer.width) / 2, this.y - flyer.height);
                    }
                }
                if (this.x == targetPx && this.y == targetPy) {
                    this.tileX = array[0];
                    this.tileY = array[1];
                    ++this.pathStep;
                }
            }
            super.setPixels(this.x, this.y);
            this.nextFrame();
            return;
        }
        // Idle units advance their animation at most once per 200 units of gameTime.
        if (this.state == 0 && Unit.game.gameTime - this.lastTick >= 200L) {
            this.nextFrame();
            this.lastTick = Unit.game.gameTime;
        }
    }

    public static final boolean hasAbility(final byte unitType, final short mask) {
        return (Unit.abilityFlags[unitType] & mask) != 0x0;
    }

    public final boolean hasAbility(final short mask) {
        return hasAbility(this.type, mask);
    }

    /**
     * Marks the unit done, clears any layer-1 object on its tile, and with ability 256 grants
     * status 2 plus a spark effect to allies at distance 1 or 2. For sides with control mode 1 it
     * moves the cursor to the next unit found by findUnitAt mode 3. When none remains it advances
     * turnNumber, removes deadUnit and starts the menu phase.
     */
    public final void endTurn() {
        this.state = 2;
        final Unit unit = Unit.game.findUnitAt(this.tileX, this.tileY, (byte)1, (byte)(-1));
        if (unit != null) {
            unit.remove();
        }
        if (this.hasAbility((short)256)) {
            final Unit[] allies = this.findTargetsIn(this.tileX, this.tileY, 1, 2, (byte)2);
            for (int i = 0; i < allies.length; ++i) {
                allies[i].addStatus((byte)2);
                Unit.game.spawnEffect(Unit.game.sparkSprite, allies[i].x, allies[i].y, 0, 0, 1, 50);
            }
        }
        if (Unit.game.sideControl[this.team] == 1) {
            Unit.game.hoverUnit = Unit.game.findUnitAt(0, 0, (byte)3, this.team);
            if (Unit.game.hoverUnit != null) {
                Unit.game.moveCursorTo(Unit.game.hoverUnit.tileX, Unit.game.hoverUnit.tileY);
            }
            else {
                System.out.println("end bout  ");
                Unit.game.showingMenu = false;
                Unit.game.menuChoiceSecond = false;
                Unit.game.turnNumber++;
                if (Unit.game.deadUnit != null) {
                    Unit.game.deadUnit.remove();
                }
                Unit.game.startMenuPhase();
            }
        }
    }

    public final void draw(final Graphics graphics, final int offsetX, final int offsetY) {
        this.drawUnit(graphics, offsetX, offsetY, false);
    }

    /**
     * State 4 placeholders are never drawn. Blinking shifts the frame 2 pixels left or right by
     * phase, while selected or finished units are drawn with palette 2, which is restored
     * afterwards.
     */
    public final void drawUnit(final Graphics graphics, final int offsetX, final int offsetY, final boolean selected) {
        if (this.state == 4) {
            return;
        }
        if (this.blinking) {
            int shift;
            if (this.blinkPhase) {
                shift = -2;
            }
            else {
                shift = 2;
            }
            super.drawFrame(graphics, offsetX + shift, offsetY + MainCanvas.nextRandom() % 1, this.type);
        }
        else if (!selected && this.state != 2) {
            super.drawFrame(graphics, offsetX, offsetY, this.type);
        }
        else {
            final byte palette = this.palette;
            this.palette = 2;
            this.drawSprite(graphics, offsetX, offsetY, this.type);
            this.palette = palette;
        }
    }

    /**
     * Shows health times ten, so 45 appears as 450, and only when health is below 100.
     */
    public final void drawHealth(final Graphics graphics, final int offsetX, final int offsetY) {
        final int drawX = this.x + offsetX;
        final int drawY = this.y + offsetY;
        if (this.state != 3 && this.health < 100) {
            MainCanvas.drawBitmapText(graphics, "" + this.health * 10, drawX, drawY + this.height - 7, 0);
        }
    }

    /**
     * Each of the 12 records holds six bytes (move points, attack, defense, vitality, max range,
     * min range), a big-endian short cost, a skill count with that many byte pairs, and a flag
     * count with that many bit indices. Types 8 and 9 then share type 0's skill array. Exceptions
     * are printed, so a short file leaves later types with zeroed stats.
     */
    public static final void loadData(final BattleScene battleScene) {
        try {
            Unit.game = battleScene;
            final DataInputStream dataInputStream = new DataInputStream(MainCanvas.openResource("units.bin"));
            for (int i = 0; i < 12; ++i) {
                Unit.movePoints[i] = dataInputStream.readByte();
                Unit.baseAttackDefense[i][0] = dataInputStream.readByte();
                Unit.baseAttackDefense[i][1] = dataInputStream.readByte();
                Unit.baseVitality[i] = dataInputStream.readByte();
                Unit.maxRange[i] = dataInputStream.readByte();
                Unit.minRange[i] = dataInputStream.readByte();
                Unit.costs[i] = dataInputStream.readShort();
                final byte skillCount = dataInputStream.readByte();
                Unit.skillsByType[i] = new byte[skillCount][2];
                for (int j = 0; j < skillCount; ++j) {
                    Unit.skillsByType[i][j][0] = dataInputStream.readByte();
                    Unit.skillsByType[i][j][1] = dataInputStream.readByte();
                }
                final byte flagCount = dataInputStream.readByte();
                for (int b = 0; b < flagCount; ++b) {
                    Unit.abilityFlags[i] |= (short)(1 << dataInputStream.readByte());
                }
            }
            dataInputStream.close();
            for (int k = 0; k < Unit.baseVitality.length; ++k) {
                System.out.println(Unit.baseVitality[k]);
            }
            Unit.skillsByType[9] = Unit.skillsByType[0];
            Unit.skillsByType[8] = Unit.skillsByType[0];
        }
        catch (Exception ex) {
            System.out.println("GameUnit_void a(i i1)");
            ex.printStackTrace();
        }
    }

}
