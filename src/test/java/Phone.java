/*
 * Drives the game for tests through one shared canvas. start launches MicroEmulator's headless
 * host on a daemon thread and keeps the canvas in a static field that every other helper reads, so
 * start (or newGame) must run before them. press sends key codes. While a battle step is running,
 * press hands each key over through betweenFrames, which runs actions only while the game thread
 * is held on the canvas monitor. retreat, output and field build on these to reach a state,
 * capture printed text or read private fields.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * Starts the MIDlet in MicroEmulator's headless host, once per test JVM, and presses keys on its
 * canvas as the host does.
 */
final class Phone {
	/**
	 * Negative codes, passed unchanged to the canvas's keyPressed and keyReleased; what each one
	 * does is up to MainCanvas.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Null until the first start, then kept for the whole JVM, even after the MIDlet exits, so
	 * every test starts where the one before it left the game.
	 */
	static MainCanvas canvas;

	/**
	 * synchronized so that two callers cannot both see null and start two hosts; the host runs on
	 * its own thread so that this one can poll for the canvas meanwhile.
	 */
	static synchronized MainCanvas start() throws InterruptedException {
		if (canvas == null) {
			Thread host = new Thread(() -> org.microemu.app.Headless.main(
					new String[] { "--rms", "memory", "--appclassloader", "system", "GameAppBase" }));
			// A daemon thread, so the host does not keep the JVM alive after the tests end.
			host.setDaemon(true);
			host.start();
			waitFor(() -> GameAppBase.instance != null && GameAppBase.instance.canvas != null);
			canvas = GameAppBase.instance.canvas;
		}
		return canvas;
	}

	/** From the title menu, New: returns once the faction choice shows. */
	static MainCanvas newGame() throws InterruptedException {
		start();
		// FIRE picks the entry under the title cursor, so this relies on the cursor resting on New
		// when the top menu (state 0) shows.
		waitFor(() -> canvas.currentScene == canvas.titleScene && canvas.titleScene.state == 0);
		press(FIRE);
		waitFor(() -> canvas.strategyScreen.screenState == 1);
		return canvas;
	}

	/** A condition that may itself wait, for the frame loop or for a battle. */
	interface Condition {
		boolean holds() throws InterruptedException;
	}

	/**
	 * Checks the condition first and then every 20 ms, failing the test with an AssertionError
	 * after 60 s. A condition with side effects, as in betweenFrames, runs once per try.
	 */
	static void waitFor(Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Holds a key for two frames, as a finger does, then lets two more run. The battle reads a key
	 * only in its frame step, so there the key goes down and up between two steps, and each waits
	 * for a step to see it: a step that stalls loses no key.
	 */
	static void press(int... keys) throws InterruptedException {
		for (int key : keys) {
			BattleScene battle = canvas.battleScene;
			// Only a battle with stepIndex 1 as the current scene gets the frame-by-frame
			// handover; any other screen gets a timed press.
			if (canvas.currentScene == battle && BattleScene.stepIndex == 1) {
				betweenFrames(() -> canvas.keyPressed(key));
				// taken: its step handled it, or the next one dropped it as held
				waitFor(() -> BattleScene.pendingKey == -99 || canvas.currentScene != battle);
				betweenFrames(() -> canvas.keyReleased(key));
				// let go, so the same key can come again
				waitFor(() -> BattleScene.lastKey == -99 || canvas.currentScene != battle);
				continue;
			}
			// Outside that path the key is held for 70 ms and then released, with another 70 ms
			// before the next key, rather than watching frames.
			canvas.keyPressed(key);
			Thread.sleep(70);
			// an exited MIDlet gets no more keys
			if (canvas.currentScene != null) {
				canvas.keyReleased(key);
			}
			Thread.sleep(70);
		}
	}

	/**
	 * Runs the action while the frame loop waits between two steps, on the canvas that this thread
	 * holds meanwhile, so no step runs beside it.
	 */
	static void betweenFrames(Runnable action) throws InterruptedException {
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		// Each try takes the canvas monitor and asks the management bean which lock the game
		// thread is waiting or blocked on. If that lock is the canvas, no step can run until this
		// block ends, so the action lands between two steps. Otherwise the monitor is dropped and
		// waitFor tries again 20 ms later.
		waitFor(() -> {
			synchronized (canvas) {
				LockInfo lock = threads.getThreadInfo(canvas.gameThread.getId()).getLockInfo();
				boolean waiting = lock != null && lock.getIdentityHashCode() == System.identityHashCode(canvas);
				if (waiting) {
					action.run();
				}
				return waiting;
			}
		});
	}

	/** Presses and lets go of a key in one pause between two frame steps, and runs the action there. */
	static void pressBetweenFrames(int key, Runnable action) throws InterruptedException {
		// The press, the release and the action all land in one pause, so the next step sees them
		// together.
		betweenFrames(() -> {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
			action.run();
		});
	}

	/**
	 * Waits for the player's turn in the battle, opens the turn menu on an empty tile and retreats
	 * with the whole army; returns once the map shows the report.
	 */
	static void retreat() throws InterruptedException {
		BattleScene battle = canvas.battleScene;
		// Every one of these fields must hold at the same moment, or the FIRE below could land in
		// the middle of an action.
		waitFor(() -> battle.battleStage == 101 && battle.sideControl[battle.activeSide] == 1 && battle.actionState == 0 && !battle.menuOpen
				&& battle.turnPhase != 2 && battle.chargeLevel == 0);
		// Scans column by column for the first tile with no unit on it and a terrain type other
		// than 9. The cursor is moved there between frames; if no tile qualifies, the cursor stays
		// where it is.
		search: for (int c = 0; c < battle.mapCols; c++) {
			for (int r = 0; r < battle.mapRows; r++) {
				if (battle.findUnitAt(c, r, (byte) 0, (byte) -1) == null && battle.getTerrainType(c, r) != 9) {
					int col = c, row = r;
					betweenFrames(() -> battle.moveCursorTo(col, row));
					break search;
				}
			}
		}
		press(FIRE);
		// The menu that FIRE opened must list exactly the turn labels before the fixed key
		// sequence below is sent.
		assertArrayEquals(battle.turnLabels, battle.menuItems);
		press(RIGHT, FIRE, FIRE);
		waitFor(() -> canvas.currentScene == canvas.strategyScreen && canvas.strategyScreen.dialogOpen);
	}

	/** What the program prints while the action runs. */
	static String output(ThrowingRunnable action) throws Exception {
		// System.out is global, so text printed by the game thread during the action is captured
		// too. The old stream is put back in finally, even when the action throws.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			action.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	/**
	 * Looks only at fields declared on the object's own class, not inherited ones; a missing name
	 * throws NoSuchFieldException. Values come back boxed, which is why tests compare them with
	 * (byte) literals.
	 */
	static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
