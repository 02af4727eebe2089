/*
 * Plays one battle against a single shared game. The setup drives the strategy map into a battle,
 * and every test reads or changes that same BattleScene, so the Order annotations fix the
 * sequence. Rule tests call Unit and BattleScene methods directly and seed MainCanvas.random for
 * repeatable rolls. Each puts back the fields it touches, so later tests and the final retreat
 * find the battle as the keys left it. Helpers find tiles by terrain, check that a tile is free,
 * and build the BattleUnit armies and Vectors the loss rules read.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Guan Yu marches from Jingzhou on Luoyang. The battle is played through the keys; the rule tests
 * in between hold it paused (hideNotify) and put back what they change.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleTest {
	static MainCanvas canvas;

	static StrategyScreen map;

	static BattleScene battle;

	static Unit guan;

	@BeforeAll
	static void marchOnLuoyang() throws Exception {
		canvas = Phone.newGame();
		map = canvas.strategyScreen;
		battle = canvas.battleScene;
		Phone.press(Phone.FIRE, Phone.RIGHT);
		Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.UP, Phone.FIRE);
		// Waits for the state every later test assumes: battle scene current, stepIndex 1,
		// battleStage 101 and turnPhase not 2; winnerAfter restores stage 101 for the same reason.
		Phone.waitFor(() -> canvas.currentScene == battle && BattleScene.stepIndex == 1 && battle.battleStage == 101 && battle.turnPhase != 2);
		guan = battle.sideLeaders[0];
	}

	@Test
	@Order(1)
	void moveBackAttackAndTheEnemyTurn() throws Exception {
		assertEquals("\u5173\u7fbd", guan.name);
		assertTrue(battle.countUnits(-1, -1, (byte) 1) > 1, "Wei's army stands on the field");
		int col = guan.tileX, row = guan.tileY;
		// Alone he has only the move entry, so Enter shows his range at once.
		Phone.press(Phone.FIRE);
		// Enter on the lone leader goes straight to state 7; the move below confirms into state 5
		// with the menu open.
		assertEquals(7, battle.actionState);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor(() -> battle.actionState == 5 && battle.menuOpen);
		assertEquals(col + 1, guan.tileX);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(col, guan.tileX, "the back key puts him where he started");
		// The second back leaves the action entirely, state 0.
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, battle.actionState);

		// Runs between frames, so no step observes the game half-paused.
		Phone.betweenFrames(canvas::hideNotify);
		long frozen = battle.gameTime;
		Thread.sleep(200);
		assertEquals(frozen, battle.gameTime, "nothing moves while the phone has hidden the game");
		// The enemy is spawned while frames are stopped, on the tile he had moved to, so the next
		// Enter finds an adjacent target.
		Unit archer = Unit.spawn((byte) 1, (byte) 1, col + 1, row, true, StrategyScreen.generalNames[37], (byte) 1, (byte) 37);
		canvas.showNotify();
		Phone.press(Phone.FIRE);
		assertArrayEquals(new String[] { "ATTACK", "MOVE" }, battle.menuItems);
		// The first Fire picks ATTACK and the second confirms the target; waitFor then lets frames
		// run until the archer has fallen (state 3) and left the unit list.
		Phone.press(Phone.FIRE, Phone.FIRE);
		Phone.waitFor(() -> archer.state == 3 && !battle.units.contains(archer));
		assertEquals(0, archer.health);

		// He has acted, so Wei moves, then hands the next turn back.
		Phone.waitFor(() -> battle.activeSide == 1);
		// Also stops if the scene changes, so a lost battle fails the assertSame below instead of
		// waiting forever.
		Phone.waitFor(() -> battle.activeSide == 0 && battle.actionState == 0 || canvas.currentScene != battle);
		assertSame(battle, canvas.currentScene);
		assertEquals(2, battle.turnNumber);
		assertEquals(0, battle.countUnits(-1, 2, (byte) 1), "Wei's units are ready again");
		// Paused again so the rule tests change fields with no frame running; the seventh test
		// resumes with showNotify.
		Phone.betweenFrames(canvas::hideNotify);
	}

	@Test
	@Order(2)
	void damageScalesWithHealthAndOnlyAdjacentMeleeStrikesBack() {
		Unit own = Unit.spawn((byte) 0, (byte) 0, 0, 0, false, "a", (byte) 0, (byte) 0);
		Unit foe = Unit.spawn((byte) 0, (byte) 1, 1, 0, false, "b", (byte) 0, (byte) 0);
		Random random = MainCanvas.random;
		// Each attack below starts from the same seed, so the roll is identical and only the
		// changed stat explains the difference; for example a full hit of 24 must become 12 at
		// half health.
		MainCanvas.random = new Random(7);
		int full = own.attackUnit(foe);
		assertTrue(full > 0);
		assertEquals(100 - full, foe.health);
		foe.health = 100;
		own.health = 50;
		MainCanvas.random = new Random(7);
		assertEquals(full / 2, own.attackUnit(foe), "at half health a unit deals half");
		foe.health = 1;
		assertEquals(1, own.attackUnit(foe), "no more than the target has");
		assertEquals(0, foe.health);
		foe.health = 100;
		own.health = 100;
		foe.defense += 10;
		MainCanvas.random = new Random(7);
		assertEquals(full - 10, own.attackUnit(foe), "the target's defence lowers the damage");
		foe.health = 0;
		// The generator is put back before the answer checks, which need no roll.
		MainCanvas.random = random;
		assertFalse(foe.canAttackFrom(own, 0, 0), "a fallen unit strikes no one");

		foe.health = 50;
		assertTrue(foe.canAttackFrom(own, 0, 0));
		assertFalse(foe.canAttackFrom(own, 0, 2), "two tiles away");
		Unit archer = Unit.spawn((byte) 1, (byte) 1, 1, 0, false, "c", (byte) 0, (byte) 0);
		assertFalse(archer.canAttackFrom(own, 0, 0), "archers cannot answer an adjacent attacker");
	}

	@Test
	@Order(2)
	void aUnitTakesItsGeneralsStatsAndGrowsByLevel() {
		byte cao = 67;
		Unit unit = Unit.spawn((byte) 0, (byte) 1, 0, 0, false, "h", (byte) 0, cao);
		// Stats scale as base * (general stat + 30) / 100; for example base 20 with stat 70 gives
		// 20 * 100 / 100 = 20.
		assertEquals(Unit.baseAttackDefense[0][0] * (StrategyScreen.generalStats[cao][1] + 30) / 100, unit.attack);
		assertEquals(Unit.baseVitality[0] * (StrategyScreen.generalStats[cao][0] + 30) / 100, unit.vitality);
		int attack = unit.attack;
		// Exactly the recruit cost in experience is enough for one level, which adds 2 attack and
		// resets experience to 0.
		unit.experience = unit.recruitCost();
		assertTrue(unit.tryLevelUp());
		assertEquals(1, unit.level);
		assertEquals(attack + 2, unit.attack);
		assertEquals(0, unit.experience);
		unit.level = 9;
		unit.experience = 1000000;
		assertFalse(unit.tryLevelUp(), "nine is the top level");
	}

	@Test
	@Order(3)
	void moveCostFollowsTerrainAndEnemiesBlock() {
		// tile returns the first tile of each terrain code with no unit on it, so the costs read
		// terrain alone.
		int[] forest = tile(2, true), mountain = tile(5, true), water = tile(4, true);
		assertEquals(2, Unit.moveCost(forest[0], forest[1], (byte) 0, (byte) 0));
		assertEquals(3, Unit.moveCost(mountain[0], mountain[1], (byte) 0, (byte) 0));
		assertEquals(1, Unit.moveCost(mountain[0], mountain[1], (byte) 5, (byte) 0), "ability 2 climbs mountains");
		assertEquals(1000, Unit.moveCost(water[0], water[1], (byte) 11, (byte) 0), "wagons cannot ford");
		Unit cao = battle.sideLeaders[1];
		// moveCost's last argument is the moving side; Cao Cao's tile costs 1000 for side 0 but
		// less for his own side.
		assertEquals(1000, Unit.moveCost(cao.tileX, cao.tileY, (byte) 0, (byte) 0));
		assertTrue(Unit.moveCost(cao.tileX, cao.tileY, (byte) 0, (byte) 1) < 1000, "allies let each other pass");
		// Off-map coordinates give 10000, above the 1000 of a blocked tile.
		assertEquals(10000, Unit.moveCost(-1, 0, (byte) 0, (byte) 0));

		byte[][] area = new byte[battle.mapCols][battle.mapRows];
		// markMove fills the grid with the points left on each reachable tile, starting with the
		// full allowance on his own tile.
		guan.markMove(area);
		int points = Unit.movePoints[guan.type];
		assertEquals(points, area[guan.tileX][guan.tileY]);
		for (int c = 0; c < battle.mapCols; c++) {
			for (int r = 0; r < battle.mapRows; r++) {
				if (area[c][r] > 0) {
					// Every step costs at least 1, so no marked tile can lie farther than the move
					// points in grid steps.
					assertTrue(Math.abs(c - guan.tileX) + Math.abs(r - guan.tileY) <= points);
				}
			}
		}
	}

	@Test
	@Order(4)
	void theLeaderTakesTheEnemyCastleAndInfantryTheVillages() {
		byte[] own = battle.castlePositions[0], enemy = battle.castlePositions[1];
		// The castle's tile byte is saved because OCCUPY rewrites it; it is put back before the
		// guard check so that check sees an enemy castle again.
		byte castle = battle.tileMap[enemy[0]][enemy[1]];
		int col = guan.tileX, row = guan.tileY;
		Unit hover = battle.hoverUnit, selected = battle.selectedUnit;
		guan.setPosition(own[0], own[1]);
		assertFalse(battle.canCapture(own[0], own[1], guan), "his own castle");
		guan.setPosition(enemy[0], enemy[1]);
		assertEquals(1, battle.buildActionMenu(guan, (byte) 0)[0], "OCCUPY heads the menu");
		// OCCUPY ends his move; a second ready unit keeps the turn open, and the cursor goes to it.
		Unit next = Unit.spawn((byte) 0, (byte) 0, col, row, true, "g", (byte) 0, (byte) 0);
		// handleMenuAction acts on selectedUnit, so it is set first.
		battle.selectedUnit = guan;
		battle.handleMenuAction("OCCUPY");
		assertTrue(battle.isOwnedByTeam(enemy[0], enemy[1], 0));
		// His own castle plus the captured one.
		assertEquals(2, battle.countCastles(0));
		assertSame(next, battle.hoverUnit);
		// Removed so the extra unit does not stay in the battle for later tests.
		next.remove();
		Unit guard = Unit.spawn((byte) 0, (byte) 0, enemy[0], enemy[1], false, "d", (byte) 0, (byte) 0);
		battle.tileMap[enemy[0]][enemy[1]] = castle;
		assertFalse(battle.canCapture(enemy[0], enemy[1], guard), "only the leader takes a castle");
		// Puts back his place, ready state, action state and hover so the battle continues as
		// before.
		guan.setPosition(col, row);
		guan.state = 0;
		battle.actionState = 0;
		battle.hoverUnit = hover;

		// Villages may hold units, so the first village tile is taken whether occupied or not.
		int[] village = tile(8, false);
		byte raw = battle.tileMap[village[0]][village[1]];
		Unit archer = Unit.spawn((byte) 1, (byte) 1, village[0], village[1], false, "e", (byte) 0, (byte) 0);
		assertFalse(battle.canOccupyCastle(village[0], village[1], archer));
		// A Wei foot soldier that ends its move there occupies the village.
		Unit foot = Unit.spawn((byte) 0, (byte) 1, village[0], village[1], false, "f", (byte) 0, (byte) 0);
		assertTrue(battle.canOccupyCastle(village[0], village[1], foot));
		// reservedTile, activeSide and selectedUnit are saved or reset and restored below, since
		// updateUnitAction reads them for the unit in play.
		int reserved = battle.reservedTile;
		battle.activeSide = 1;
		battle.selectedUnit = foot;
		// as a foot soldier's own plan leaves it: no castle reserved
		battle.reservedTile = -1;
		// Move mode 4 makes updateUnitAction run the end-of-move step for the selected unit.
		battle.moveMode = 4;
		battle.updateUnitAction();
		// An occupied village is marked with FOG_TILE; tile() skips tiles at or above this value.
		assertEquals(BattleScene.FOG_TILE, battle.tileMap[village[0]][village[1]]);
		assertEquals(2, foot.state);
		assertFalse(battle.canOccupyCastle(village[0], village[1], foot), "an occupied village is not occupied again");
		battle.tileMap[village[0]][village[1]] = raw;
		battle.reservedTile = reserved;
		battle.selectedUnit = selected;
		battle.activeSide = 0;
	}

	@Test
	@Order(5)
	void theBattleEndsPastTurnThirtyWhenAnArmyIsGoneOrTheLeaderFalls() {
		// With nothing changed there is no winner yet.
		assertEquals(-1, winnerAfter(() -> { }));
		byte turn = battle.turnNumber;
		battle.turnNumber = 31;
		// Past turn thirty side 1 wins.
		assertEquals(1, winnerAfter(() -> battle.turnNumber = turn));
		Vector wei = new Vector();
		for (int i = 0; i < battle.units.size(); i++) {
			Unit unit = (Unit) battle.units.elementAt(i);
			if (unit.team == 1) {
				wei.addElement(unit);
				// State 3 counts as fallen, so Wei has no army left and side 0 wins.
				unit.state = 3;
			}
		}
		assertEquals(0, winnerAfter(() -> {
			for (int i = 0; i < wei.size(); i++) {
				((Unit) wei.elementAt(i)).state = 0;
			}
		}));
		// The fallen leader gives side 1 the win and sets side0Defeated, which is checked inside
		// the undo before being cleared.
		guan.state = 3;
		assertEquals(1, winnerAfter(() -> assertTrue(BattleScene.side0Defeated)));
		guan.state = 0;
		BattleScene.side0Defeated = false;
	}

	/** Runs one end check in stage 100, which records the winner and waits; then undoes. */
	static int winnerAfter(Runnable undo) {
		// Stage 100 with a zero delay makes checkBattleEnd decide at once; the undo runs before
		// the result is read, and the winner, round flag and stage are then reset so play can go
		// on.
		battle.battleStage = 100;
		battle.delayTimer = 0;
		battle.checkBattleEnd();
		undo.run();
		int winner = BattleScene.winnerSide;
		BattleScene.winnerSide = -1;
		battle.roundFinished = false;
		battle.battleStage = 101;
		return winner;
	}

	@Test
	@Order(6)
	void theLoserGivesUpGeneralsButNeverAFactionLeader() {
		// The queue is swapped for two built armies and always put back in the finally block.
		Vector queue = StrategyScreen.battleQueue;
		try {
			// Each general is {general index, troops}; the first army in the queue is side 0.
			BattleUnit shu = army(new byte[] { 0, 50 }, new byte[] { 1, 50 });
			BattleUnit wei = army(new byte[] { 67, 40 }, new byte[] { 56, 30 });
			StrategyScreen.battleQueue = vector(shu, wei);
			BattleScene.winnerSide = 0;
			battle.resolveArmyLoss();
			assertEquals(1, wei.outcome);
			assertEquals(1, wei.generals.size(), "with no city to fall back to, all but Cao Cao are taken");
			assertEquals(67, ((byte[]) wei.generals.firstElement())[0]);
			// The captive joins the winner with its troops set to 0.
			assertEquals(56, ((byte[]) shu.captives.firstElement())[0]);
			assertEquals(0, ((byte[]) shu.captives.firstElement())[1]);

			// A retreat (battleOver) spares generals who still have troops.
			shu = army(new byte[] { 0, 50 }, new byte[] { 1, 50 });
			// A retreat city and battleOver together keep both Shu generals, which still have
			// troops.
			shu.retreatCity = 7;
			StrategyScreen.battleQueue = vector(shu, army(new byte[] { 67, 40 }));
			BattleScene.winnerSide = 1;
			battle.battleOver = true;
			battle.resolveArmyLoss();
			assertEquals(1, shu.outcome);
			assertEquals(2, shu.generals.size());
		} finally {
			StrategyScreen.battleQueue = queue;
			BattleScene.winnerSide = -1;
			battle.battleOver = false;
		}
	}

	@Test
	@Order(7)
	void theAiStrikesWhoCannotAnswerAndFallsBackWhenWounded() {
		Unit ai = null;
		for (int i = 0; i < battle.units.size() && ai == null; i++) {
			Unit unit = (Unit) battle.units.elementAt(i);
			// Picks a Wei foot unit that is not the leader, fights at range 1, lacks abilities 8
			// and 16, and has a free tile on its left to place the bait.
			if (unit.team == 1 && !unit.isLeader && Unit.minRange[unit.type] == 1 && !unit.hasAbility((short) 8) && !unit.hasAbility((short) 16)
					&& free(unit.tileX - 1, unit.tileY)) {
				ai = unit;
			}
		}
		assertNotNull(ai);
		// Planning rewrites the occupant table and the reserved tile, so both are saved and
		// restored at the end.
		Unit[] occupants = battle.occupants.clone();
		int reserved = battle.reservedTile;
		// The bait is an archer of side 0, which cannot answer an adjacent attacker, so the plan
		// should pick it as the target.
		Unit bait = Unit.spawn((byte) 1, (byte) 0, ai.tileX - 1, ai.tileY, true, "bait", (byte) 0, (byte) 0);
		battle.activeSide = 1;
		battle.planAiMove(ai);
		assertSame(bait, battle.attackTarget);
		bait.remove();

		int health = ai.health;
		// At 30 health the plan switches from attacking to heading for castlePositions[1].
		ai.health = 30;
		battle.planAiMove(ai);
		byte[] base = battle.castlePositions[1];
		assertEquals(base[0], battle.targetCol, "a wounded unit heads for its own castle");
		assertEquals(base[1], battle.targetRow);
		ai.health = health;

		// A healer that planned to raise a fallen ally keeps that aim on arrival and raises it.
		int[] spot = tile(0, true);
		Unit healer = Unit.spawn((byte) 10, (byte) 1, spot[0], spot[1], false, "i", (byte) 0, (byte) 67);
		Unit fallen = Unit.spawn((byte) 0, (byte) 1, spot[0], spot[1], false, "j", (byte) 0, (byte) 67);
		battle.selectedUnit = healer;
		battle.attackTarget = null;
		battle.rangedTarget = fallen;
		battle.moveMode = 4;
		battle.updateUnitAction();
		// Arrival moves the healer from mode 4 to mode 5, which waits on actionTimer.
		assertEquals(5, battle.moveMode);
		// Setting the timer 500 in the past ends that wait on the next update, which raises the
		// target and enters mode 7.
		battle.actionTimer = battle.gameTime - 500;
		battle.updateUnitAction();
		assertSame(fallen, battle.captureTarget);
		assertEquals(7, battle.moveMode);
		battle.captureTarget = null;
		battle.occupants = occupants;
		battle.reservedTile = reserved;
		battle.activeSide = 0;
		battle.moveMode = 0;
		battle.attackTarget = null;
		battle.cameraTarget = null;
		battle.selectedUnit = null;
		battle.pendingMove = null;
		// Clears the move range and returns the cursor to the leader, so the retreat starts from a
		// plain player turn; showNotify resumes frames.
		battle.fillGrid(battle.moveRange, 0);
		battle.moveCursorTo(guan.tileX, guan.tileY);
		canvas.showNotify();
	}

	@Test
	@Order(8)
	void retreatLeadsBackToTheMapWithTheReport() throws Exception {
		Phone.retreat();
		assertTrue(String.join("", map.dialogLines).contains("\u4f5c\u6218\u5931\u8d25"), "the battle is lost");
		assertEquals(1, StrategyScreen.cities[7].owner, "Luoyang stays with Wei");
		boolean home = false;
		// Each bucket entry is a byte array whose first byte is the general index.
		for (int i = 0; i < StrategyScreen.cities[2].buckets[1].size(); i++) {
			home |= ((byte[]) StrategyScreen.cities[2].buckets[1].elementAt(i))[0] == 1;
		}
		assertTrue(home, "Guan Yu is back in Jingzhou");
	}

	static boolean free(int col, int row) {
		// Bounds are checked first, so findUnitAt only sees tiles on the map.
		return col >= 0 && row >= 0 && col < battle.mapCols && row < battle.mapRows && battle.findUnitAt(col, row, (byte) 0, (byte) -1) == null;
	}

	/** The first tile of the terrain below the owned values, free of units if asked. */
	static int[] tile(int terrain, boolean empty) {
		// Scans column by column and returns the first match; the AssertionError makes a map
		// without that terrain fail the test rather than return a bad tile.
		for (int c = 0; c < battle.mapCols; c++) {
			for (int r = 0; r < battle.mapRows; r++) {
				if (battle.getTerrainType(c, r) == terrain && battle.tileMap[c][r] < BattleScene.FOG_TILE && (!empty || free(c, r))) {
					return new int[] { c, r };
				}
			}
		}
		throw new AssertionError("no terrain " + terrain);
	}

	static BattleUnit army(byte[]... generals) {
		Vector items = new Vector();
		for (byte[] general : generals) {
			items.addElement(general);
		}
		return new BattleUnit(items);
	}

	static Vector vector(Object... elements) {
		Vector vector = new Vector();
		for (Object element : elements) {
			vector.addElement(element);
		}
		return vector;
	}

	@Test
	@Order(9)
	void aMapNarrowerThanTheViewWithThreeBasesLoadsAndIsDrawn() throws Exception {
		Vector queue = StrategyScreen.battleQueue;
		BattleUnit shu = army(new byte[] { 0, 50 });
		// Sets the destination and control value this load reads; the queue is restored in the
		// finally block.
		shu.toCity = 13;
		shu.control = 1;
		StrategyScreen.battleQueue = vector(shu, army(new byte[] { 67, 40 }));
		try {
			// Loading runs between frames so no step draws a half-loaded map.
			Phone.betweenFrames(battle::loadBattleData);
			assertEquals(3, battle.castlePositions.length);
			assertNotNull(battle.occupants, "the setup ran to its end");
			assertEquals(StrategyScreen.generalNames[67], battle.sideLeaders[1].name);
			assertTrue(battle.cameraX > 0, "the map is centred");
			// The map is drawn into an off-screen image the size of the view, so drawing is run on
			// the narrow map without touching the screen.
			battle.drawMap(javax.microedition.lcdui.Image.createImage(battle.viewWidth, battle.viewHeight).getGraphics());
		} finally {
			StrategyScreen.battleQueue = queue;
		}
	}
}
