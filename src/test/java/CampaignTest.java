/*
 * Plays a new Shu campaign through the key helpers, in Order, against one shared game. Each test
 * starts where the previous one left the map, so menu positions and screenState carry over from
 * test to test. Where a roll decides the outcome, MainCanvas.random is swapped for a seeded or
 * fixed generator and then restored. Where a setup would take too many keys, cities and factions
 * are edited directly. rest ends a month, collects and answers the reports the other factions'
 * turns raise, and returns at the player's next turn or at the title.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** One campaign as Shu, played through the keys in the order a player meets the jobs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CampaignTest {
	static MainCanvas canvas;

	static StrategyScreen map;

	@BeforeAll
	static void newGame() throws Exception {
		canvas = Phone.newGame();
		map = canvas.strategyScreen;
	}

	static PlayerStats city(int id) {
		return StrategyScreen.cities[id];
	}

	@Test
	@Order(1)
	void factionChoiceLeadsToTheFirstCity() throws Exception {
		assertEquals(3, map.factionGold.length);
		assertEquals(1900, map.factionGold[0], "Shu's three cities hold 800 + 500 + 600 gold");
		Phone.press(Phone.FIRE);
		// screenState 2 is the plain map with a city selected, the state most tests return to.
		assertEquals(2, map.screenState);
		assertEquals(0, map.selectedCity);
		assertTrue(StrategyScreen.factions[0].playerControlled);
		assertFalse(StrategyScreen.factions[1].playerControlled);
	}

	@Test
	@Order(2)
	void arrowsFollowTheNeighbours() throws Exception {
		// Arrow keys move along the neighbour links: right from city 0 reaches 2, up from 2
		// reaches 7.
		Phone.press(Phone.RIGHT);
		assertEquals(2, map.selectedCity);
		Phone.press(Phone.UP);
		assertEquals(7, map.selectedCity);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, map.screenState, "an enemy city opens no commands");
		Phone.press(Phone.DOWN, Phone.LEFT);
		assertEquals(2, map.selectedCity);
	}

	@Test
	@Order(3)
	void developSpendsGoldOnTheCity() throws Exception {
		Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
		// Step 2 awaits confirmation, and step 6 shows the result that closeResult pages through.
		assertEquals(2, map.commandStep);
		Phone.press(Phone.FIRE);
		assertEquals(6, map.commandStep);
		// 600 is city 2's starting gold and 500 its starting scale, so the report must name the
		// gain scale - 500.
		int spent = 600 - city(2).gold;
		assertTrue(spent > 0);
		assertTrue(city(2).scale > 500);
		assertTrue(map.messageLines.toString().contains("\u57ce\u5e02\u5f00\u53d1+" + (city(2).scale - 500)));
		assertEquals(1, city(2).buckets[1].size(), "the developer has acted this turn");
		Phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
		assertEquals(2, map.screenState);
	}

	@Test
	@Order(3)
	void aSearchCanFindEachFreeGeneralOfTheCity() {
		int id = 0;
		// Finds the first city with at least two free generals in bucket 2.
		while (city(id).buckets[2].size() < 2) {
			id++;
		}
		byte[] first = (byte[]) city(id).buckets[2].firstElement();
		// The general's faction byte is saved because joining rewrites it; it is restored below.
		byte faction = StrategyScreen.generalStats[first[0]][2];
		byte[] earlier = map.bestGeneral;
		Random random = MainCanvas.random;
		// Every roll comes out 0: the lowest pick falls to the first free general, who joins.
		MainCanvas.random = new Random() {
			@Override
			public int nextInt() {
				return 0;
			}
		};
		// A placeholder best pick that the search must replace.
		map.bestGeneral = new byte[] { 67, 0, 0 };
		try {
			assertEquals(0, map.searchGeneral((byte) 0, (byte) id, (byte) id));
			assertSame(first, map.bestGeneral);
		} finally {
			MainCanvas.random = random;
		}
		// The general is put back at the front of the free bucket, so the city's order is as
		// before.
		assertTrue(city(id).buckets[1].removeElement(first));
		city(id).buckets[2].insertElementAt(first, 0);
		StrategyScreen.generalStats[first[0]][2] = faction;
		map.bestGeneral = earlier;
	}

	@Test
	@Order(4)
	void warAgainstOwnCityIsRefused() throws Exception {
		Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		// Step 5 asks for a target city; Fire on the player's own city stays in step 5.
		assertEquals(5, map.commandStep);
		Phone.press(Phone.FIRE);
		assertEquals(5, map.commandStep);
		assertTrue(map.messageLines.toString().contains("\u8bf7\u9009\u62e9\u654c\u65b9"), "choose an enemy neighbour");
		// Backs out of every step, then waits until the map returns to state 2.
		for (int i = 0; i < 4; i++) {
			Phone.press(Phone.SOFT_RIGHT);
		}
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> map.screenState == 2);
	}

	@Test
	@Order(5)
	void saveAndContinue() throws Exception {
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(4, map.screenState);
		Phone.press(Phone.DOWN, Phone.FIRE);
		// With createIfNecessary false this throws when the store is missing, so it checks that
		// the save was written.
		RecordStore.openRecordStore("sanguo", false).closeRecordStore();
		int developed = city(2).scale;
		// pause and resume leave the map in the system menu
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, map.screenState);
		canvas.hideNotify();
		canvas.showNotify();
		assertEquals(4, map.screenState);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		// Down, Down, Fire leaves the system menu for the title; Right, Fire then continues from
		// the save.
		assertSame(canvas.titleScene, canvas.currentScene);
		assertTrue(GameAppBase.storeAvailable);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor(() -> map.screenState == 2);
		// The developed scale, owner and month come back from the save.
		assertEquals(developed, city(2).scale);
		assertEquals(0, city(2).owner);
		assertEquals(1, map.month);
		assertTrue(StrategyScreen.factions[0].playerControlled);
	}

	@Test
	@Order(6)
	void warHandsOverToTheBattle() throws Exception {
		// The reload resets the cursor, so the city and menu indices are set before the key path.
		map.selectedCity = 2;
		StrategyScreen.mainMenuIndex = 0;
		map.subMenuIndex = 0;
		Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.UP);
		assertEquals(7, map.targetCity);
		Phone.press(Phone.FIRE);
		assertEquals(2, StrategyScreen.battleQueue.size());
		assertSame(canvas.battleScene, canvas.currentScene);
		Phone.retreat();
		// Fire closes the report left by the retreat, leaving the command bar open, state 3.
		Phone.press(Phone.FIRE);
		assertEquals(3, map.screenState, "back on the map with the command bar");
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	@Order(7)
	void strategyTabSpiesOnACityAndJudgesCaptives() throws Exception {
		map.selectedCity = 0;
		StrategyScreen.mainMenuIndex = 0;
		map.subMenuIndex = 0;
		// Intelligence: Liu Bei, the first idle general of Chengdu, looks at Luoyang.
		Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.UP, Phone.FIRE, Phone.FIRE);
		// Step 9 shows the intelligence panel for the chosen city.
		assertEquals(9, map.commandStep);
		assertEquals(7, map.targetCity);
		assertEquals(city(7).buckets[0].size() + city(7).buckets[1].size(), map.selectedUnits.size(), "the panel lists Luoyang's generals");
		assertTrue(map.selectedUnits.containsAll(city(7).buckets[0]) && map.selectedUnits.containsAll(city(7).buckets[1]));
		Phone.press(Phone.FIRE);
		assertEquals(0, ((byte[]) city(0).buckets[1].lastElement())[0], "Liu Bei has acted");

		// Captives, from the command bar it leaves open: none yet. The note hides after a few
		// frames, so it is read before the next.
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
		String[] note = new String[1];
		// The note is read in the same step as the key press, before it hides.
		Phone.pressBetweenFrames(Phone.FIRE, () -> note[0] = String.valueOf(map.messageLines));
		assertTrue(note[0].contains("\u6ca1\u6709\u4fd8\u864f\u7684\u6b66\u5c06"), note[0]);
		// Two of Luoyang's generals taken in a won battle, as finishBattle leaves them: no troops.
		Vector captives = city(0).buckets[3];
		for (int bucket = 0; bucket < 2; bucket++) {
			// toArray copies the bucket, so elements can be removed inside the loop; general 67 is
			// never taken.
			for (Object general : city(7).buckets[bucket].toArray()) {
				if (captives.size() < 2 && ((byte[]) general)[0] != 67) {
					city(7).buckets[bucket].removeElement(general);
					((byte[]) general)[1] = 0;
					captives.addElement(general);
				}
			}
		}
		byte[] beheaded = (byte[]) captives.firstElement(), persuaded = (byte[]) captives.lastElement();
		// The first captive, then the second option: behead.
		Phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
		String words = String.join("", map.messageLines);
		assertTrue(words.startsWith(StrategyScreen.generalNames[beheaded[0]]) && words.contains("\u6211\u547d\u4f11\u77e3"), words);
		assertFalse(captives.contains(beheaded));
		closeResult();
		// Persuade the other: refused with one seed, then won over with another.
		Random random = MainCanvas.random;
		// Seed 3 gives a refusal and 16 an agreement; the generator is put back right after the
		// single key press that rolls.
		for (int seed : new int[] { 3, 16 }) {
			Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
			MainCanvas.random = new Random(seed);
			Phone.press(Phone.FIRE);
			MainCanvas.random = random;
			assertEquals(seed == 16, map.messageLines.toString().contains("\u540c\u610f\u52a0\u5165\u6211\u65b9"));
			assertEquals(seed == 3, map.messageLines.toString().contains("\u62d2\u7edd\u52a0\u5165\u6211\u65b9"));
			// A refused captive stays in the captives bucket for the next attempt.
			assertEquals(seed == 3, captives.contains(persuaded));
			closeResult();
		}
		assertTrue(city(0).buckets[1].contains(persuaded), "he serves Shu");
		assertEquals(0, StrategyScreen.generalStats[persuaded[0]][2]);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, map.screenState);
	}

	/** Pages through a command's result until it closes. */
	static void closeResult() throws InterruptedException {
		// Step 6 is a command's result; each Fire pages on until the step changes.
		while (map.commandStep == 6) {
			Phone.press(Phone.FIRE);
		}
	}

	@Test
	@Order(8)
	void restLetsTheOtherFactionsActAndTheMonthPass() throws Exception {
		assertFalse(map.dialogOpen);
		rest(() -> { });
		assertEquals(2, map.month);
	}

	@Test
	@Order(9)
	void aFallenFactionIsAnnouncedOnceAndTheLastCityOrAllThirteenEndTheGame() throws Exception {
		// Wu falls to Shu: it is announced, and play goes on.
		String reports = rest(() -> conquerAll(2, 0));
		assertTrue(reports.contains("\u5b59\u6743\u52bf\u529b\u706d\u4ea1"), reports);
		assertSame(map, canvas.currentScene);
		assertFalse(rest(() -> { }).contains("\u5b59\u6743"), "Wu is announced once");
		// Wei falls too: Shu holds all thirteen cities at its next turn.
		reports = rest(() -> conquerAll(1, 0));
		assertTrue(reports.contains("\u66f9\u64cd\u52bf\u529b\u706d\u4ea1"), reports);
		assertTrue(reports.contains("\u5218\u5907\u7edf\u4e00\u4e86\u5168\u56fd"), reports);
		assertSame(canvas.titleScene, canvas.currentScene);

		// A new game: Shu loses its last city while the others move, and learns it at its turn.
		while ((byte) Phone.field(canvas.titleScene, "menuIndex") != 0) {
			Phone.press(Phone.LEFT);
		}
		Phone.newGame();
		Phone.press(Phone.FIRE);
		reports = rest(() -> conquerAll(0, 1));
		assertTrue(reports.contains("\u5218\u5907\u52bf\u529b\u706d\u4ea1"), reports);
		assertSame(canvas.titleScene, canvas.currentScene);
	}

	/** Hands every city of one faction to another, as finishBattle does with a conquered city. */
	static void conquerAll(int from, int to) {
		// Cities are taken from the front until the list is empty; the owner byte and both faction
		// lists change together.
		Vector cities = StrategyScreen.factions[from].cities;
		while (!cities.isEmpty()) {
			PlayerStats city = (PlayerStats) cities.firstElement();
			cities.removeElement(city);
			city.owner = (byte) to;
			StrategyScreen.factions[to].cities.addElement(city);
		}
	}

	/**
	 * Rests, and runs the change with the key, before the other factions move. Each report (an
	 * invasion, a lost city, a fallen faction) waits for a key, as it does for a player, and an
	 * invaded player defends, here by retreating. Returns once the player's next turn comes, or the
	 * game has gone back to the title, with the reports' text.
	 */
	static String rest(Runnable change) throws Exception {
		// The month at the start lets the loop tell when a new month has begun.
		int month = map.month;
		StringBuilder reports = new StringBuilder();
		// With the main menu reset to index 0, Soft Right then Left lands on rest.
		StrategyScreen.mainMenuIndex = 0;
		Phone.press(Phone.SOFT_RIGHT, Phone.LEFT);
		Phone.pressBetweenFrames(Phone.FIRE, change);
		Phone.waitFor(() -> {
			// An invasion of the player opens a battle; retreating ends it so the months can go
			// on.
			if (canvas.currentScene == canvas.battleScene) {
				Phone.retreat();
			}
			// A report is read and answered between two frame steps, so the step that opens it
			// has filled it.
			boolean[] over = new boolean[1];
			Phone.betweenFrames(() -> {
				if (map.dialogOpen) {
					reports.append(String.join("", map.dialogLines));
					map.handleKey(Phone.FIRE);
				}
				// A new month alone is not enough, since the player's turn comes only when the
				// current faction is player-controlled; reaching the title ends the wait as well.
				over[0] = canvas.currentScene == canvas.titleScene || map.month != month && StrategyScreen.factions[map.currentFaction].playerControlled;
			});
			return over[0];
		});
		return reports.toString();
	}
}
