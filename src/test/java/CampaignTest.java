import static org.junit.jupiter.api.Assertions.*;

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
		assertEquals(2, map.screenState);
		assertEquals(0, map.selectedCity);
		assertTrue(StrategyScreen.factions[0].dirty);
		assertFalse(StrategyScreen.factions[1].dirty);
	}

	@Test
	@Order(2)
	void arrowsFollowTheNeighbours() throws Exception {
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
		assertEquals(2, map.commandStep);
		Phone.press(Phone.FIRE);
		assertEquals(6, map.commandStep);
		int spent = 600 - city(2).offsetY;
		assertTrue(spent > 0);
		assertTrue(city(2).offsetX > 500);
		assertTrue(map.messageLines.toString().contains("\u57ce\u5e02\u5f00\u53d1+" + (city(2).offsetX - 500)));
		assertEquals(1, city(2).buckets[1].size(), "the developer has acted this turn");
		Phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
		assertEquals(2, map.screenState);
	}

	@Test
	@Order(4)
	void warAgainstOwnCityIsRefused() throws Exception {
		Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals(5, map.commandStep);
		Phone.press(Phone.FIRE);
		assertEquals(5, map.commandStep);
		assertTrue(map.messageLines.toString().contains("\u8bf7\u9009\u62e9\u654c\u65b9"), "choose an enemy neighbour");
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
		RecordStore.openRecordStore("sanguo", false).closeRecordStore();
		int developed = city(2).offsetX;
		// pause and resume leave the map in the system menu
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(2, map.screenState);
		canvas.hideNotify();
		canvas.showNotify();
		assertEquals(4, map.screenState);
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		assertSame(canvas.titleScene, canvas.currentScene);
		assertTrue(GameAppBase.storeAvailable);
		Phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor(() -> map.screenState == 2);
		assertEquals(developed, city(2).offsetX);
		assertEquals(0, city(2).rank);
		assertEquals(1, map.month);
		assertTrue(StrategyScreen.factions[0].dirty);
	}

	@Test
	@Order(6)
	void warHandsOverToTheBattle() throws Exception {
		map.selectedCity = 2;
		StrategyScreen.mainMenuIndex = 0;
		map.subMenuIndex = 0;
		Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.FIRE, Phone.UP);
		assertEquals(7, map.targetCity);
		Phone.press(Phone.FIRE);
		assertEquals(2, StrategyScreen.battleQueue.size());
		assertSame(canvas.pauseScene, canvas.currentScene);
		Phone.retreat();
		Phone.press(Phone.FIRE);
		assertEquals(3, map.screenState, "back on the map with the command bar");
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	@Order(7)
	void restLetsTheOtherFactionsActAndTheMonthPass() throws Exception {
		assertFalse(map.dialogOpen);
		StrategyScreen.mainMenuIndex = 0;
		Phone.press(Phone.SOFT_RIGHT, Phone.LEFT, Phone.FIRE);
		// An AI report (an invasion, a lost city) waits for a key, as it does for a player, and an
		// invaded player defends; here by retreating.
		Phone.waitFor(() -> {
			if (map.dialogOpen) {
				map.handleKey(Phone.FIRE);
			}
			if (canvas.currentScene == canvas.pauseScene) {
				try {
					Phone.retreat();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
			return map.month == 2 && StrategyScreen.factions[map.currentFaction].dirty;
		});
	}

}
