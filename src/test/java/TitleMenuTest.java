/*
 * Walks the title menu entry by entry on one shared MIDlet. The tests run in @Order sequence, and
 * each leaves the cursor on entry 0, where the next test's key sequence starts. Before each test,
 * onTheTitleMenu waits for the top menu in state 0 with frame 0. The exit test ends the MIDlet,
 * and Phone.start then keeps the dead canvas, so that test must stay last.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TitleMenuTest {
	MainCanvas canvas;

	GameMenuScreen title;

	@BeforeEach
	void onTheTitleMenu() throws Exception {
		canvas = Phone.start();
		title = canvas.titleScene;
		Phone.waitFor(() -> canvas.currentScene == title && title.state == 0 && title.frame == 0);
	}

	@Test
	@Order(0)
	void nextSpriteCyclesThroughTheLoadedSlotsOnly() {
		// The real count and cursor are saved and put back so that later tests see the loaded
		// sprites unchanged. With count 2 from cursor 0, nextSprite gives slot 0, then 1, then
		// wraps to 0.
		short count = canvas.spriteCount, cursor = canvas.spriteCursor;
		canvas.spriteCount = 2;
		canvas.spriteCursor = 0;
		assertSame(canvas.sprites[0], canvas.nextSprite());
		assertSame(canvas.sprites[1], canvas.nextSprite());
		assertSame(canvas.sprites[0], canvas.nextSprite());
		canvas.spriteCount = count;
		canvas.spriteCursor = cursor;
	}

	@Test
	@Order(1)
	void rightSkipsContinueWithoutASave() throws Exception {
		// The host runs with an in-memory record store, so no save exists and storeAvailable is
		// false. RIGHT from entry 0 therefore lands on 2, skipping 1.
		assertFalse(GameAppBase.storeAvailable);
		Phone.press(Phone.RIGHT);
		assertEquals((byte) 2, Phone.field(title, "menuIndex"));
		Phone.press(Phone.LEFT);
		assertEquals((byte) 0, Phone.field(title, "menuIndex"));
		Phone.press(Phone.LEFT);
		assertEquals((byte) 5, Phone.field(title, "menuIndex"), "left from the first entry wraps to Exit");
		// RIGHT from 5 wraps to 0, back where the next test starts.
		Phone.press(Phone.RIGHT);
	}

	@Test
	@Order(2)
	void optionsStoreTheMusicSettingAndPlayTheTune() throws Exception {
		// From 0, RIGHT reaches the options at 2 and FIRE opens them (state 1). LEFT changes the
		// setting, and the captured FIRE stores it and leaves.
		Phone.press(Phone.RIGHT, Phone.FIRE);
		assertEquals(1, title.state);
		Phone.press(Phone.LEFT);
		String played = Phone.output(() -> Phone.press(Phone.FIRE));
		assertEquals(0, title.state);
		assertTrue(MainCanvas.soundOn);
		// The line comes from the Sound stub's play, printed while FIRE is handled.
		assertTrue(played.contains("Sound: play"), played);
		RecordStore store = RecordStore.openRecordStore("GoGoGoOptions", false);
		// Record 1 keeps the setting in its first byte, here 1 for on.
		assertEquals(1, store.getRecord(1)[0]);
		store.closeRecordStore();
		MainCanvas.soundOn = false;
		// Constructing a screen reads the stored setting back into the cleared static flag.
		new GameMenuScreen();
		assertTrue(MainCanvas.soundOn, "the next start reads the setting back");

		// Pause and resume on the title: the tune stops, then plays again.
		assertTrue(Phone.output(() -> canvas.hideNotify()).contains("Sound: stop"));
		assertTrue(Phone.output(() -> canvas.showNotify()).contains("Sound: play"));

		// The right soft key leaves without storing the toggle.
		Phone.press(Phone.FIRE, Phone.RIGHT, Phone.SOFT_RIGHT);
		assertEquals(0, title.state);
		assertTrue(new GameMenuScreen().soundOn);
		// LEFT takes the cursor from 2 back to 0.
		Phone.press(Phone.LEFT);
	}

	@Test
	@Order(3)
	void helpPagesOnAndTheRightSoftKeyReturns() throws Exception {
		Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
		assertEquals(4, title.state);
		// For example, 25 lines at 10 per page give 3 pages. From page 1, the loop presses FIRE
		// pages minus 1 more times, which steps past the last page and back to 0.
		int pages = title.pageLines.size() / GameMenuScreen.ITEMS_PER_PAGE + 1;
		assertTrue(pages > 1);
		Phone.press(Phone.FIRE);
		assertEquals((byte) 1, Phone.field(title, "pageIndex"));
		for (int i = 1; i < pages; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals((byte) 0, Phone.field(title, "pageIndex"), "paging past the last page starts over");
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, title.state);
		Phone.press(Phone.LEFT, Phone.LEFT);
	}

	@Test
	@Order(4)
	void aboutShowsTheLogoOnPageTwo() throws Exception {
		// From 0, LEFT wraps to 5 and then reaches 4, whose FIRE opens state 5.
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
		assertEquals(5, title.state);
		assertNotNull(title.departLogo);
		Phone.press(Phone.FIRE);
		assertEquals((byte) 1, Phone.field(title, "pageIndex"));
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(0, title.state);
		// The logo is only loaded while the About pages show and is released on leaving them.
		assertNull(title.departLogo);
		// RIGHT twice goes from 4 past 5 to 0.
		Phone.press(Phone.RIGHT, Phone.RIGHT);
	}

	@Test
	@Order(5)
	void exitEndsTheMidlet() throws Exception {
		// LEFT wraps from 0 to Exit at 5. Afterwards currentScene is null, which press checks
		// before it releases a key.
		Phone.press(Phone.LEFT, Phone.FIRE);
		Phone.waitFor(() -> GameAppBase.instance == null && MainCanvas.instance == null);
		assertNull(canvas.currentScene);
	}
}
