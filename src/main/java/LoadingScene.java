/*
 * Shows a loading step between scenes. It makes itself current, loads the target scene's item
 * names into the canvas sprite cache, then binds the target and makes it the current scene. With
 * waitInput set, one item loads per paint behind a progress bar; otherwise all load in a single
 * paint. A target with no items is entered at once, without this scene being painted.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class LoadingScene extends GameScreenBase {

	int sceneWidth;

	int sceneHeight;

	GameScreenBase fromScene;

	GameScreenBase toScene;

	int pendingCount;

	boolean waitInput = true;

	public void bindGame(MainCanvas canvas) {
		gameApp = canvas;
		sceneWidth = gameApp.screenWidth;
		sceneHeight = gameApp.screenHeight;
	}

	public boolean startTransition(GameScreenBase from, GameScreenBase to) {
		return startTransition(from, to, true);
	}

	public boolean startTransition(GameScreenBase from, GameScreenBase to,
			boolean waitInput) {
		// A null target is refused and nothing changes; the old scene keeps running and gets no
		// onExit.
		if (to == null) {
			return false;
		}
		fromScene = from;
		toScene = to;
		this.waitInput = waitInput;
		if (fromScene != null) {
			fromScene.onExit();
		}
		pendingCount = toScene.items.size();
		if (pendingCount <= 0) {
			finish();
		} else {
			gameApp.currentScene = this;
			frame = 0;
		}
		return true;
	}

	private boolean loadNext() {
		if (frame < pendingCount) {
			gameApp.addSprite((String) toScene.items.elementAt(frame));
			frame++;
			return true;
		}
		return false;
	}

	/**
	 * Loading runs inside paint, and paint draws through gameApp.screenGraphics rather than g.
	 * With 3 items and waitInput, four paints occur: they show 0/3, 1/3 and 2/3 while loading one
	 * item each, and the fourth draws a full bar, finds nothing left and finishes.
	 */
	public void paint(Graphics g) {
		if (!waitInput) {
			for (int i = 0; i < pendingCount; i++) {
				loadNext();
			}
			finish();
		} else {
			drawProgress(frame, pendingCount);
			if (!loadNext()) {
				finish();
			}
		}
	}

	/**
	 * total is never zero here, because an empty target finishes inside startTransition. Anchor 36
	 * is BOTTOM|LEFT. On a 128-wide screen the frame is 76 wide and the fill is 73 * current /
	 * total, so 24 pixels at 1 of 3.
	 */
	private void drawProgress(int current, int total) {
		gameApp.screenGraphics.setColor(0);
		gameApp.screenGraphics.fillRect(0, 0, sceneWidth, sceneHeight);
		gameApp.screenGraphics.setColor(0xffffff);
		gameApp.screenGraphics.setFont(Font.getDefaultFont());
		gameApp.screenGraphics.drawString("" + '读' + '取' + "...",
				sceneWidth / 5, sceneHeight / 2 - 4, 36);
		gameApp.screenGraphics.drawRect(sceneWidth / 5, sceneHeight / 2 + 10,
				sceneWidth * 3 / 5, 15);
		gameApp.screenGraphics.fillRect(sceneWidth / 5 + 2,
				sceneHeight / 2 + 10 + 2,
				(sceneWidth * 3 / 5 - 2 - 1) * current / total, 15 - 3);
	}

	private void finish() {
		if (toScene != null) {
			toScene.bindGame(gameApp);
			gameApp.currentScene = toScene;
		}
	}

	public void onEnter() {
	}

	public void onExit() {
	}

	public void handleKey(int action) {
	}

	public void handleKeyRelease(int action) {
	}
}
