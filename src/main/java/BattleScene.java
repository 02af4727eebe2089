/*
 * Runs one tactical battle between the two armies queued in StrategyScreen.battleQueue: it loads
 * the map and recoloured unit graphics, steps the fight once per update tick, and draws it in
 * paint. While stepIndex is 0, update does the loading; after that it runs a state machine keyed
 * on actionState and reads the key that handleKey left in the static pendingKey. Human sides act
 * through the cursor and the action menus, and AI sides (sideControl 0) act through
 * updateUnitAction, planAiMove and scoreTile. All sides share the units Vector and the raw
 * tileMap, where ids at or above tileIdOffset also encode which castle owns a tile. Once a winner
 * is set, checkBattleEnd starts a fade, and update then calls resolveArmyLoss and hands control
 * back to StrategyScreen.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene extends GameScreenBase {

    /**
     * Set by scoreTile to the owner value of the last tile it rated, so that its exception handler
     * can print the value.
     */
    int lastTileIndex = 0;
    public final byte sideIdZero;
    public final byte sideIdOne;
    public final byte sideIdTwo;

    /**
     * While true, update returns at the top and nothing in the battle advances, including
     * gameTime.
     */
    boolean paused;
    /**
     * Frame counter for the turn banners in paintBattle. While turnPhase is 2 it counts the round
     * banner, and once it passes 5 the side banner is drawn for the values 6 to 9.
     */
    byte messageTimer;

    /**
     * Set by startMenuPhase when turnPhase becomes even. Together with a positive chargeLevel and
     * a false turnChanged, it makes paintBattle draw the round-number banner.
     */
    boolean messageShown;

    /**
     * Set when the player confirms the retreat dialog. In resolveArmyLoss it turns off the capture
     * roll for generals who still have troops.
     */
    boolean battleOver;

    /**
     * A 2x3 table. Column 0 holds the raw tile ids of the first two ownable tiles found by
     * setupMap. Columns 1 and 2 hold the recoloured frame ids per army from loadBattleGraphics,
     * and getTileDisplayId maps raw ids through it.
     */
    byte[][] unitIconFrames;
    /**
     * The end-turn or retreat confirmation dialog. While it is open, update only waits for confirm
     * (-5 or -6) or cancel (-7).
     */
    boolean showingMenu;

    /**
     * False for the end-turn dialog and true for retreat. It picks the dialogLabels text and the
     * branch taken on confirm.
     */
    boolean menuChoiceSecond;
    /**
     * The round number shown in the banner. Once it passes 30, checkBattleEnd declares side 1 the
     * winner.
     */
    byte turnNumber;
    byte battlePhase;

    /**
     * Set by advanceToNextSide. While chargeLevel is positive, paintBattle shows the newly active
     * side's start banner instead of the round banner, and clears the flag again afterwards.
     */
    boolean turnChanged;
    /**
     * The faction of each army from the queue. paintBattle maps it through
     * StrategyScreen.FACTION_IDS to the name shown in the side banner.
     */
    byte[] sideRaces;

    /**
     * The unit sheet holding three frames: one recoloured copy for each army and one neutral copy.
     * It is static, and update sets it to null when the battle hands back to the strategy map.
     */
    static Sprite unitSprite;

    /**
     * checkBattleEnd treats -1 as "no winner yet". Any other value sets roundFinished, and
     * resolveArmyLoss reads it as the winning army.
     */
    public static byte winnerSide;

    /**
     * Set alongside winnerSide 1 when side 0's leader is missing or has state 3.
     */
    public static boolean side0Defeated;

    static final byte ACTION_NONE = 0;
    static final byte ACTION_OCCUPY = 1;
    static final byte ACTION_RAISE = 2;
    static final byte ACTION_ATTACK = 3;
    static final byte ACTION_SELECT = 4;
    static final byte ACTION_MOVE = 5;
    static final byte ACTION_TURN_END = 6;
    static final byte ACTION_REPAIR = 7;
    static final byte ACTION_BUY = 8;
    static final byte ACTION_SPECIAL = 9;
    /**
     * Set once winnerSide is decided. In battleMode 1, stage 101 waits on it before the result
     * screen is queued.
     */
    boolean roundFinished;
    /**
     * Raw tile ids below 37 are drawn straight from mapBlockSprite, and ids from 37 up are ownable
     * tiles drawn through getTileDisplayId. Units with state 3 are drawn as this frame.
     */
    static final byte FOG_TILE = 37;

    /**
     * 0 means update still has to load; 1 means the battle runs and handleKey accepts keys.
     */
    public static byte stepIndex = 0;

    /**
     * The key code stored by handleKey and consumed by update; -99 marks "no key". As update uses
     * them, -1/-2/-3/-4 are up/down/left/right, -5 and -6 confirm, and -7 cancels.
     */
    public static byte pendingKey = -1;

    /**
     * The pendingKey seen on the previous tick. When the same code arrives again, update replaces
     * it with -99, so a key that is not released acts only once.
     */
    public static byte lastKey = -98;

    /**
     * paint draws the battle only when this is 0, and update sets it to 0 right after loading.
     */
    public static byte initStep = -1;

    /**
     * The horizontal action menu at the bottom of the view. While it is open, update turns left
     * and right into selection moves, confirm into handleMenuAction and cancel into closing.
     */
    public boolean menuOpen;

    public static byte defaultCommand = -1;

    public static final byte maxMoveRange = 7;

    static boolean debugMode = false;

    /**
     * The command keys of the open menu. handleMenuAction compares them against English action
     * names or turnLabels, while displayLabels holds the text actually drawn at the same index.
     */
    public static String[] menuItems;

    public byte menuSelection;

    public boolean battleResultPending;

    /**
     * Height in pixels of the bottom HUD panel. The map view is the screen height minus this
     * value, and the side-switch sweep doubles chargeLevel until it reaches this value.
     */
    public static byte HUD_HEIGHT = 32;

    /**
     * Size and centre of the map viewport, used by the camera clamps and drawMap.
     * loadBattleGraphics shortens the height by HUD_HEIGHT, and the game-over branch of update
     * restores it to the full screen.
     */
    public int viewWidth;

    public int viewHeight;

    public int viewCenterX;

    public int viewCenterY;

    public int initialGold;

    public int initialPoints;

    /**
     * loadBattleData sets this to 1. It selects the staged ending in checkBattleEnd, and lets
     * setupMap register each newly seen castle owner as a side.
     */
    public byte battleMode;

    public static int mapBufferSize = 1024;
    public static int mapBufferSizeLarge = 2048;

    /**
     * Indexed by action code, so buildActionMenu's codes 1, 3, 5 and 6 mean OCCUPY, ATTACK, MOVE
     * and END MOVE. These names also serve as the keys that handleMenuAction compares against.
     */
    public String[] actionNamesEn = new String[]{
        "BUY", "OCCUPY", "REPAIR", "ATTACK", "RAISE", "MOVE", "END MOVE"
    };

    /**
     * Display text in the same order as actionNamesEn; showActionMenu copies entries from both
     * arrays by the same code.
     */
    public String[] actionLabels = new String[]{
        "\u8d2d\u4e70", "\u5360\u9886", "\u4fee\u590d", "\u653b\u51fb", "\u590d\u6d3b", "\u79fb\u52a8", "\u7ed3\u675f"
    };

    String[] displayLabels;

    /**
     * Both the command keys and the display text of the turn menu that opens on an empty tile.
     * handleMenuAction compares the chosen label with entry 0 (end turn) and entry 1 (retreat).
     */
    public String[] turnLabels = { "\u56de\u5408", "\u64a4\u519b" };

    /**
     * The confirmation text for the end-turn and retreat dialogs, picked by menuChoiceSecond.
     */
    String[] dialogLabels = {StrategyScreen.messages[StrategyScreen.MSG_END_TURN], StrategyScreen.messages[StrategyScreen.MSG_RETREAT_ALL]};

    public Sprite mapBlockSprite;
    public Sprite cursorSprite;
    public Sprite pathEndSprite;
    /**
     * One entry per spawn point; it holds a smoke effect only where the spawn tile has terrain 8.
     * In the idle state, update now and then restarts a hidden one on a tile that has an owner.
     */
    public Sprite[] castleEffects;
    public Sprite menuSprite;
    public Sprite smokeSprite;
    public Sprite sparkSprite;
    public Sprite redSparkSprite;
    public Sprite smallSparkSprite;
    public Sprite hudIconsSprite;
    public Sprite bSmokeSprite;
    /**
     * The spark that falls onto hitTarget during the castleStep sequence in update.
     */
    public Sprite flyingSprite;

    /**
     * The units that can be chosen for an attack or a raise. update cycles through them with
     * attackIndex and moves the cursor to the current one.
     */
    public Unit[] targetUnits;
    public Unit selectedUnit;
    /**
     * One leader per side; a null or state-3 entry counts as a lost leader in checkBattleEnd and
     * planAiMove.
     */
    public Unit[] sideLeaders;
    /**
     * Allocated as sideCount rows of 4. checkBattleEnd reads row 0 for the first sideUnitCount[0]
     * entries.
     */
    public Unit[][] sideUnits;
    public Unit deadUnit;
    public Unit dyingUnit;
    /**
     * Set by beginRaise. AI moveMode 7 stays put until this is null again.
     */
    public Unit captureTarget;
    public Unit attacker;
    public Unit defender;
    /**
     * The living unit under the cursor, whose name and health the HUD shows.
     */
    public Unit hoverUnit;
    /**
     * The target of the falling-spark strike that update plays through castleStep.
     */
    public Unit hitTarget;
    /**
     * The unit the camera follows. When it is null, followCamera tracks the cursor sprite.
     */
    public Unit cameraTarget;
    /**
     * The AI's chosen target. attackTarget is an enemy to attack and rangedTarget a fallen unit to
     * raise, and planAiMove never leaves both set.
     */
    public Unit attackTarget;
    public Unit rangedTarget;
    /**
     * A friendly unit that stood on the AI's chosen tile. updateUnitAction plans it before the
     * unit that was blocked.
     */
    public Unit pendingMove;
    /**
     * The active side's type-0 units, collected by planAiMove; rows of attackScores and scoreBonus
     * refer to them by index.
     */
    public Unit[] attackers;
    /**
     * Per spawn point, the unit that has reserved it as a goal. planAiMove and scoreTile use it so
     * two units do not head for the same point.
     */
    public Unit[] occupants;
    /**
     * The gameTime of the last cursor step; the next step waits 150 ms, which paces held keys.
     */
    public long lastMoveTime;

    public static final int[][][] colorPalettes = {new int[0][], {{150, 217, 244}, {65, 149, 233}, {0, 100, 198}, {12, 53, 112}}, {{244, 158, 156}, {219, 36, 113}, {161, 0, 112}, {95, 5, 120}}, {{0, 118, 150}, {0, 65, 114}, {0, 43, 75}, {0, 22, 48}}};

    /**
     * Indexed by terrain type (0 to 9, taken from tileProps). The HUD prints it for the cursor
     * tile and scoreTile adds it to each tile's rating.
     */
    public static final byte[] terrainDefense = {0, 5, 10, 10, 15, 0, 5, 15, 15, 15};

    /**
     * Indexed by terrain type; scoreTile adds 20 to a tile whose cost is at most 1.
     */
    public static final byte[] terrainMoveCost = {1, 1, 2, 2, 3, 3, 1, 1, 1, 1};

    /**
     * Raw tile ids at or above this value are ownable. (raw - offset) / 2 gives the owner value,
     * and the parity of (raw - offset) is kept when setTileState changes the owner.
     */
    public int tileIdOffset;

    /**
     * Terrain type for each raw tile id, read from tiles0.prop in loadResources.
     */
    public byte[] tileProps;

    public int mapPixelWidth;

    public int mapPixelHeight;

    /**
     * Pixel offset added to world coordinates when drawing. When the map is larger than the view
     * it lies between the view size minus the map size and 0.
     */
    public int cameraX;

    public int cameraY;

    public int mapCols;

    public int mapRows;

    /**
     * The cursor's tile. The cursor sprite glides toward it in steps of 8 pixels.
     */
    public int cursorCol;

    public int cursorRow;

    /**
     * Raw tile ids indexed [column][row], read column by column from the map file.
     */
    public byte[][] tileMap;

    /**
     * The battle state read by update: 0 idle, 1 just captured, 2 picking a raise target, 3
     * picking an attack target, 4 end-of-side sweep, 5 post-move menu, 6 attack exchange, 7
     * picking a move tile, 8 battle over, 9 unit walking.
     */
    public byte actionState;

    /**
     * The state to return to when an attack selection is cancelled, recorded by handleMenuAction
     * before it enters state 3.
     */
    public byte previousState;

    /**
     * The battle clock. update adds 50 on each tick that reaches the simulation, and every delay
     * in the class is measured against it.
     */
    public long gameTime;

    public int attackIndex;

    /**
     * The tile the selected unit left. Cancelling the post-move menu puts the unit back here.
     */
    public int moveFromX;

    public int moveFromY;

    /**
     * Per-tile grid filled by Unit.markMove or markRange. A positive value marks a reachable or
     * targetable tile, and fillGrid clears it to 0.
     */
    public byte[][] moveRange;

    /**
     * showingMoveRange makes drawMap hatch the positive moveRange tiles. showingHighlight turns
     * the hatch red instead of green.
     */
    public boolean showingMoveRange;

    public boolean showingHighlight;

    public boolean cursorVisible;

    /**
     * Every unit on the map, living or not. Its order is the order of updates, of draws and of the
     * searches in findUnitAt.
     */
    public Vector units;

    /**
     * Elements are short[] {column, row} from Unit.buildPath. paintBattle draws it as a strip, and
     * it is set to null once the move starts.
     */
    public Vector movePath;

    /**
     * Phase of the end-of-side sweep in actionState 4: 0 grows chargeLevel, and 1 heals units and
     * returns to idle.
     */
    public int sweepPhase;

    public long phaseStartTime;

    /**
     * The number of sides. setupMap counts one for each distinct owner value it finds on a
     * terrain-9 tile, and advanceToNextSide cycles modulo this number.
     */
    public byte sideCount;

    /**
     * Maps a tile owner value (index 1 to 4) to a side index, where -1 means unassigned; values 0
     * and -1 never reach it through getCastleIndex.
     */
    public byte[] castleSideIndex;

    /**
     * The owner value of each side's castle. It is compared with tile values to test ownership,
     * and setTileState gets it as the step when a side captures a tile.
     */
    public byte[] sideCastleTile;

    /**
     * The team of each side, fixed by setupMap with sides 0 and 1 on teams 0 and 1. Ownership and
     * hostility tests compare teams, not sides.
     */
    public byte[] sideTeam;

    /**
     * The side whose turn it is; it indexes sideControl, sideLeaders and the other per-side
     * arrays.
     */
    public byte activeSide;

    /**
     * Counts side switches. planAiMove allows a push on the enemy leader only from 15 on.
     */
    public short roundsElapsed;

    public int[] sideUnitCount;

    /**
     * The cursor tile saved for each side when its turn ends, restored when a human side's turn
     * starts.
     */
    public byte[][] sideLastPosition;

    /**
     * The controller of each side as the code treats it: 0 AI, 1 human input, 2 skipped in the
     * turn order.
     */
    public byte[] sideControl;

    /**
     * Live damage numbers and effects. update advances each one and drops it once it is no longer
     * visible, and paintBattle draws them above the map.
     */
    public Vector floatingTexts;

    /**
     * New effects are queued here by spawnEffect and moved into floatingTexts at the end of
     * update, after the loop that updates and removes from floatingTexts.
     */
    public Vector pendingEffects;

    /**
     * When a unit died; its removal in update waits 300 ms from here.
     */
    public long lastDeathTime;

    /**
     * The side passed to beginRaise, stored together with captureTarget.
     */
    public byte pendingDirection;

    public long captureStartTime;

    /**
     * Set to 6 by beginAttackOn for a state-4 target and counted down by update.
     */
    public int explosionTimer;

    /**
     * While true, cancel (-7) in update backs out of move, attack or raise selection.
     */
    public boolean attackPending;

    public boolean attackMode;

    /**
     * Display mode: 4 is the loading bar, 1 is set once battle graphics are loaded, 0 fills the
     * screen black, and startCombat sets 2.
     */
    public byte screenState;

    /**
     * A 16-step fade. update counts animationFrame past 16 and then either ends the battle
     * (actionState 8) or calls startCombat.
     */
    public boolean endingAnimation;

    public int animationFrame;

    /**
     * Step of the attack exchange in actionState 6: 0 first blow, 1 counter after 800 ms, 2 finish
     * after another 800 ms.
     */
    public int attackStep;

    public long attackTime;

    /**
     * Toggled every 300 ms of gameTime in update.
     */
    public boolean blinkFlag;

    public long blinkTime;

    /**
     * Marks that the cursor moved or the targets changed, so the hover unit or path preview is
     * recomputed on this tick.
     */
    public boolean needsRefresh;

    public long lastRedrawTime;

    public int tickCount;

    /**
     * While true, paintBattle draws nothing; loadBattleData sets it around the loading that
     * happens during a rendered frame.
     */
    public boolean initializing;

    /**
     * selectForMove sets attackPending to its negation, so cancel is allowed only when this is
     * false.
     */
    public boolean suppressMove;

    /**
     * Stage of the game-over screen: 0 after the fade, and 1 once the 3000 ms wait or an exit
     * request lets it go on.
     */
    public int blinkStage;

    /**
     * setupMap first fills this with every ownable tile as {column, row, owner}, then replaces it
     * with two entries built from the first two bases.
     */
    public byte[][] spawnPoints;

    /**
     * The terrain-9 ownable tiles in scan order. Sides spawn at the first two, and countCastles
     * checks them.
     */
    public byte[][] castlePositions;

    /**
     * isMyTurn requires this flag, so clearing it at the end of battleMode 1 stops human input.
     */
    public boolean inputEnabled;

    /**
     * Pixel offset that slides the HUD tile box down and drives the banners. The sweep doubles it
     * up to HUD_HEIGHT, and afterwards it halves back to 0.
     */
    public int chargeLevel;

    /**
     * While true, chargeLevel grows in the sweep instead of decaying.
     */
    public boolean chargeReset;

    public boolean loadingScreen;

    /**
     * Set after the final fade in battleMode 0; paintBattle then draws the fade-out bar.
     */
    public boolean gameOverPending;

    /**
     * Collects units for which tryLevelUp returned true after an exchange.
     */
    public Vector deadUnits;

    public int pendingSpawns;

    /**
     * Step of the falling-spark strike on hitTarget: 0 waits for the camera, 1 drops the spark, 2
     * to 19 wait before a death check.
     */
    public int castleStep;

    public Image effectImages[][];

    /**
     * Percent shown by the loading bar in paint.
     */
    public int loadingProgress;

    /**
     * Per-call limits on camera movement in scrollCameraToward.
     */
    public int scrollStepMax;

    public int scrollStepMin;

    /**
     * True after a scrollCameraToward call that did not move the camera. Several steps wait on it
     * before acting.
     */
    public boolean cameraSettled;

    /**
     * Set to 12 by selectForMove. While it is nonzero, drawMap also draws the plain tile under
     * hatched tiles and resets the clip.
     */
    public int moveCountdown;

    /**
     * Height of the attacker/defender panel drawn in attack selection.
     */
    public int infoPanelHeight;

    /**
     * Thickness of the move-path strip; markerHalf centres it on the tile.
     */
    public int markerSize;

    public int markerHalf;

    /**
     * Indexed by unit type. sortUnitsByPriority puts lower values first, so type 0 acts first and
     * type 4 next.
     */
    public static final byte[] unitPriorities = {
        0, 2, 3, 3, 1, 3, 3, 3, 3, 3, 3, 3
    };

    /**
     * AI step: 0 pick a unit, 2 walking, 3 previewing the path, 4 arrived, 5 showing the range
     * before acting, 6 pausing after an attack, 7 waiting for a raise.
     */
    public byte moveMode;

    /**
     * The tile planAiMove picked for the current AI unit.
     */
    public int bestTileX;

    public int bestTileY;

    /**
     * Sub-step of AI moveMode 3: wait for the camera, show the range, show the path, then walk.
     */
    public int pathStage;

    public long actionTimer;

    /**
     * For the reserved spawn point, the value 10 minus the distance-map depth at the unit's chosen
     * tile. scoreTile compares it with the holder's move points.
     */
    public byte[] unitActionCount;

    /**
     * Rows of {column, row, score, distance, penalty}. There is one row per attacker, then per
     * leader, then per spawn point, and -6666 marks a row that is out.
     */
    public int[][] attackScores;

    /**
     * Per spawn point, a penalty that grows each time an AI unit picks that point. It is cleared
     * at each side change.
     */
    public int[] unitPriority;

    public int maxScore;

    /**
     * Filled by Unit.spreadMove from the AI's goal tile; a positive depth means the tile is on the
     * way there.
     */
    public byte[][] distanceMap;

    /**
     * The number of terrain-9 ownable tiles found by setupMap; it is the live length of
     * castlePositions.
     */
    public int baseCount;

    /**
     * The AI unit's goal tile, or -1 when there is none. scoreTile rewards tiles that get closer
     * to it.
     */
    public int targetCol;

    public int targetRow;

    public int targetIndex;

    /**
     * Index of the spawn point reserved for capture or retreat, or -1; it gates the goal terms in
     * scoreTile.
     */
    public int reservedTile;

    /**
     * The AI side's ready units in action order, built by sortUnitsByPriority and consumed one
     * unit per plan.
     */
    public Vector sortedUnits;

    /**
     * When positive, checkBattleEnd only counts it down and returns.
     */
    public int delayTimer;

    /**
     * Stage of the battle end: 100 to 103 in battleMode 1, and 0 or 1 when roundTransition starts
     * the fade.
     */
    public int battleStage;

    /**
     * When true, checkBattleEnd starts the final fade without checking the win conditions.
     */
    public boolean roundTransition;

    /**
     * A tile the camera must reach before the battleMode 0 end check goes on, or -1.
     */
    public int pendingCol;

    public int pendingRow;

    public long savedTime;

    public Vector overlays;

    public long shakeTicks;

    public long shakeStart;

    public boolean finishedMoving;

    /**
     * While true, paintBattle draws the map with a random offset of up to 9 pixels across and 3
     * down.
     */
    public boolean shaking;

    public boolean counterAttack;

    public boolean inCombat;

    public boolean extraFlag;

    public boolean extraFlagTwo;

    public int panelY;

    /**
     * The object returned by gameApp.nextSprite in bindGame.
     */
    private ResourceCache resourceCache;

    /**
     * Set by handleKey when a key arrives during the battle step.
     */
    boolean hasInput;

    /**
     * Starts at 2, and update ignores input and the simulation while it is 2. paintBattle adds 2
     * once the opening banner has run, and startMenuPhase adds 1 for each finished side.
     */
    int turnPhase;

    /**
     * Sets the same defaults that resetState restores, and queues /arrows.png in the inherited
     * items list.
     */
    public BattleScene() {
        sideIdZero = 0;
        sideIdOne = 1;
        sideIdTwo = 2;
        paused = false;
        messageTimer = 0;
        battleOver = false;
        turnNumber = 1;
        battlePhase = 0;
        roundFinished = false;
        menuOpen = false;
        menuSelection = 0;
        battleResultPending = false;
        resourceCache = null;
        hasInput = false;
        turnPhase = 2;
        items = new Vector();
        items.addElement("/arrows.png");
        battleResultPending = false;
        showingMoveRange = false;
        showingHighlight = false;
        cursorVisible = true;
        units = new Vector();
        sideCount = 2;
        castleSideIndex = new byte[5];
        sideCastleTile = new byte[4];
        sideTeam = new byte[4];
        activeSide = 0;
        sideLastPosition = new byte[4][2];
        sideControl = new byte[4];
        floatingTexts = new Vector();
        pendingEffects = new Vector();
        attackPending = false;
        attackMode = false;
        endingAnimation = false;
        blinkFlag = true;
        needsRefresh = false;
        initializing = false;
        suppressMove = false;
        inputEnabled = true;
        castleEffects = new Sprite[0];
        deadUnits = new Vector(2);
        castleStep = 0;
        cameraTarget = null;
        scrollStepMax = 12;
        scrollStepMin = 1;
        infoPanelHeight = 24;
        markerSize = 8;
        markerHalf = markerSize >> 1;
        moveMode = 0;
        roundTransition = false;
        pendingCol = -1;
        pendingRow = -1;
        bestTileX = 0;
        overlays = new Vector();
        shaking = false;
        screenState = 4;
    }

    /**
     * Statics such as stepIndex and initStep outlive the scene, so they are reset here for update
     * to reload. gameApp must be bound, since setLoadingProgress draws a frame.
     */
    public void resetState() {
        battlePhase = 0;
        turnNumber = 1;
        turnPhase = 2;
        messageShown = false;
        messageTimer = 0;
        battleOver = false;
        side0Defeated = false;
        initStep = -1;
        stepIndex = 0;
        loadingProgress = 0;
        battleResultPending = false;
        roundFinished = false;
        showingMoveRange = false;
        showingHighlight = false;
        cursorVisible = true;
        units = new Vector();
        sideCount = 2;
        castleSideIndex = new byte[5];
        sideCastleTile = new byte[4];
        sideTeam = new byte[4];
        activeSide = 0;
        sideLastPosition = new byte[4][2];
        sideControl = new byte[4];
        floatingTexts = new Vector();
        pendingEffects = new Vector();
        attackPending = false;
        attackMode = false;
        endingAnimation = false;
        blinkFlag = true;
        needsRefresh = false;
        initializing = false;
        suppressMove = false;
        inputEnabled = true;
        castleEffects = new Sprite[0];
        deadUnits = new Vector(2);
        castleStep = 0;
        cameraTarget = null;
        scrollStepMax = 12;
        scrollStepMin = 1;
        infoPanelHeight = 24;
        markerSize = 8;
        markerHalf = markerSize >> 1;
        moveMode = 0;
        roundTransition = false;
        pendingCol = -1;
        pendingRow = -1;
        bestTileX = 0;
        overlays = new Vector();
        shaking = false;
        screenState = 4;
        // Draws a frame at once so the loading bar appears; gameApp must already be bound.
        setLoadingProgress(5);
        System.out.println("#######################battle");
    }

    public final void checkBattleEnd() {
        // A positive delayTimer is decremented and the method returns until it reaches 0. For
        // example, a value of 3 returns twice and runs the checks on the third call.
        if (delayTimer > 0 && --delayTimer > 0) {
            return;
        }
        // Past 30 rounds, side 1 wins.
        if (turnNumber > 30) {
            winnerSide = 1;
        }
        // A unit counts as alive if its health is nonzero and its state is not 3. The team indexes
        // this two-entry array, so only teams 0 and 1 are tracked.
        boolean[] sideAlive = new boolean[2];
        for (int i = 0; i < units.size(); i++) {
            Unit unit = (Unit) units.elementAt(i);
            if (unit.health != 0 && unit.state != 3) {
                sideAlive[unit.team] = true;
            }
            if (sideAlive[0] && sideAlive[1]) {
                break;
            }
        }
        // If neither team has a living unit, the second assignment wins and winnerSide ends as 0.
        if (!sideAlive[0]) {
            winnerSide = 1;
        }
        if (!sideAlive[1]) {
            winnerSide = 0;
        }
        // Only side 0's leader is checked; losing it ends the battle in favour of side 1.
        for (int i = 0; i < 2; i++) {
            if (i == 0 && (sideLeaders[i] == null || sideLeaders[i].state == 3)) {
                winnerSide = 1;
                side0Defeated = true;
            }
        }
        if (winnerSide != -1) {
            roundFinished = true;
        }

        // A round transition only starts the fade once, moving battleStage from 0 to 1.
        if (roundTransition) {
            if (battleStage == 0) {
                endingAnimation = true;
                animationFrame = 0;
                actionState = 8;
                battleStage = 1;
            }
            return;
        }
        // battleMode 1 steps through 100, which waits one call, and 101, which waits for
        // roundFinished and then stops input and queues the result. Stage 102 then starts the fade
        // with actionState 8.
        if (battleMode == 1) {
            if (battleStage == 100) {
                battleStage++;
                return;
            }
            if (battleStage == 101) {
                byte team = -1;
                for (int i = 0; i < sideCount; i++) {
                    if (sideLeaders[i] != null && sideLeaders[i].state != 3 || countCastles(i) != 0) {
                        if (team != -1 && team != sideTeam[i]) {
                            break;
                        }
                        team = sideTeam[i];
                    }
                }
                if (roundFinished) {
                    inputEnabled = false;
                    cursorVisible = false;
                    battleResultPending = true;
                    battleStage++;
                    return;
                }
                return;
            }
            if (battleStage == 102) {
                endingAnimation = true;
                animationFrame = 0;
                actionState = 8;
                battleStage++;
            }
            return;
        }
        System.out.println("s_fish_3");
        // Only battleMode 0 reaches here. It waits for the camera to reach pendingCol/pendingRow
        // before checking side 0.
        if (screenState == 1 && battleMode == 0 && battleStage != -1) {
            System.out.println("s_fish_4");
            if (pendingCol != -1) {
                if (!isAtTile(pendingCol, pendingRow)) {
                    return;
                }
                pendingCol = -1;
                pendingRow = -1;
            }
            System.out.println("s_fish_5");
            if (actionState != 8) {
                boolean allDead = true;
                for (int i = 0; i < sideUnitCount[0]; i++) {
                    if (sideUnits[0][i].state != 3) {
                        allDead = false;
                        break;
                    }
                }
                if (allDead && countCastles(0) == 0) {
                    return;
                }
                return;
            }
            return;
        }
    }

    /**
     * Records the outcome on the two queued armies and moves captured generals of the losing army
     * to the winner's captives. Army 0 wins when winnerSide is 0; otherwise army 1 is treated as
     * the winner. Player generals are never captured.
     */
    public void resolveArmyLoss() {
        BattleUnit firstArmy = getArmy(StrategyScreen.battleQueue, (byte) 0);
        BattleUnit secondArmy = getArmy(StrategyScreen.battleQueue, (byte) 1);
        firstArmy.outcome = winnerSide;
        // When winnerSide is not 0, only the first army's outcome is written here.
        if (winnerSide == 0) {
            secondArmy.outcome = 1;
        }
        BattleUnit winArmy;
        BattleUnit loseArmy;
        // An outcome of 0 on the first army makes it the winner; otherwise the second army wins.
        if (firstArmy.outcome == 0) {
            winArmy = firstArmy;
            loseArmy = secondArmy;
        } else {
            winArmy = secondArmy;
            loseArmy = firstArmy;
        }
        Vector kept = new Vector();
        for (int i = 0; i < loseArmy.generals.size(); i++) {
            byte[] info = (byte[]) loseArmy.generals.elementAt(i);
            // A player general stays with the loser. Other generals each go through one of the
            // capture rules below in order.
            if (StrategyScreen.isPlayerGeneral(info[0]) || loseArmy.outcome == 0) {
                kept.addElement(loseArmy.generals.elementAt(i));
            } else {
                // Army 1 losing with retreatCity -1 loses every non-player general.
                if (loseArmy.retreatCity == -1 && loseArmy == secondArmy) {
                    info[1] = 0;
                    System.out.println("\u5168\u90e8\u53d8\u4fd8\u864f\u4e86  ");
                    winArmy.captives.addElement(info);
                } else if (info[1] == 0 && (200 - Math.max(StrategyScreen.generalStats[info[0]][1], StrategyScreen.generalStats[info[0]][0])) / 2 > MainCanvas.randomBelow(100)) {
                    System.out.println("0\u5175\u7684 \u4fd8\u864f\u5224\u65ad");
                    info[1] = 0;
                    winArmy.captives.addElement(info);
                } else if (!battleOver && 100 - Math.max(StrategyScreen.generalStats[info[0]][1], StrategyScreen.generalStats[info[0]][0]) > MainCanvas.randomBelow(100)) {
                    System.out.println("\u6709\u5175\u7684 \u4fd8\u864f\u5224\u65ad");
                    info[1] = 0;
                    winArmy.captives.addElement(info);
                } else {
                    kept.addElement(info);
                }
            }

        }

        // Captured entries get troops 0 and are the same arrays now held in winArmy.captives; the
        // rest form the loser's new list.
        loseArmy.generals = kept;
        // Prints how many generals stay with the loser and how many captives the winner now holds.
        System.out.println(new StringBuffer().append("loseArmy :  ").append(loseArmy.generals.size()).toString());
        System.out.println(new StringBuffer().append("winArmy :  ").append(winArmy.captives.size()).toString());
    }

    /**
     * Called once per frame. It loads on the first call; after that it runs the turn logic, unit
     * updates, the camera and effects, and it catches any exception so one failing tick does not
     * stop the loop.
     */
    public void update() {
        if (paused) {
            return;
        }
        try {
            switch (stepIndex) {
                case 0:
                    try {
                        // A loading failure is printed, and stepIndex still advances, so the
                        // battle step runs on whatever was loaded.
                        loadBattleData();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    stepIndex++;
                    // A value of 0 lets paint start drawing the battle.
                    initStep = 0;
                    return;

                case 1: {
                    // battleResultPending starts the fade at frame 0, so this fires when the fade
                    // reaches frame 15, before update would count it past 16.
                    if (battleResultPending && animationFrame == 15) {
                        resolveArmyLoss();
                        animationFrame = 0;
                        battleResultPending = false;
                        // Returns to the strategy map and reloads its image, then drops the
                        // battle's large arrays and sprites so they can be collected.
                        MainCanvas.instance.currentScene = MainCanvas.instance.strategyScreen;
                        MainCanvas.instance.strategyScreen.mapImage = MainCanvas.loadImage("map");
                        tileMap = null;
                        moveRange = null;
                        distanceMap = null;
                        targetUnits = null;
                        selectedUnit = null;
                        sideLeaders = null;
                        sideUnits = null;
                        attackers = null;
                        occupants = null;
                        unitSprite = null;
                        cursorSprite = null;
                        sparkSprite = null;
                        redSparkSprite = null;
                        units = null;
                        return;
                    }
                    // During the opening banner, turnPhase stays 2 until paintBattle moves it on,
                    // and the battle waits.
                    if (turnPhase == 2) {
                        return;
                    }
                    // a key that stays pressed is only handled once
                    if (lastKey == pendingKey) {
                        pendingKey = -99;
                    } else {
                        lastKey = pendingKey;
                    }
                    if (showingMenu) {
                        if (pendingKey != -5 && pendingKey != -6) {
                            if (pendingKey == -7) {
                                showingMenu = false;
                            }
                            return;
                        }
                        // On retreat, side 1 is recorded as winner unless the first queued army
                        // has control 0, in which case side 0 wins. battleOver also blocks the
                        // troop capture roll in resolveArmyLoss.
                        if (menuChoiceSecond) {
                            roundFinished = true;
                            winnerSide = 1;
                            battleOver = true;
                            if (((BattleUnit) StrategyScreen.battleQueue.firstElement()).control == 0) {
                                winnerSide = 0;
                            }
                            showingMenu = false;
                            return;
                        }
                        // Confirming end turn advances the round counter and starts the
                        // side-switch sweep.
                        turnNumber++;
                        startMenuPhase();
                        showingMenu = false;
                        return;
                    }
                    // Left and right move through the menu and wrap at both ends. For example,
                    // left on item 0 of a 3-item menu selects item 2.
                    if (menuOpen) {
                        if (pendingKey == -3) {
                            menuSelection--;
                            if (menuSelection < 0) {
                                menuSelection = (byte) (menuItems.length - 1);
                            }
                            return;
                        }
                        if (pendingKey == -4) {
                            menuSelection++;
                            if (menuSelection >= menuItems.length) {
                                menuSelection = 0;
                            }
                            return;
                        }
                        if (pendingKey != -5 && pendingKey != -6) {
                            if (pendingKey == -7) {
                                // Cancelling the post-move menu (actionState 5) puts the unit back
                                // on its starting tile and reopens move selection.
                                if (actionState == 5) {
                                    selectedUnit.setPosition(moveFromX, moveFromY);
                                    selectedUnit.markMove(moveRange);
                                    selectForMove(selectedUnit);
                                    needsRefresh = true;
                                }
                                menuOpen = false;
                                return;
                            }
                            return;
                        }
                        // The English key, not the displayed label, picks the action.
                        handleMenuAction(menuItems[menuSelection]);
                        menuSelection = 0;
                        menuOpen = false;
                        return;
                    }
                    // Each simulated tick is 50 ms of battle time, so the 300, 800 and 3000 ms
                    // waits are 6, 16 and 60 ticks.
                    gameTime += 50L;
                    checkBattleEnd();
                    // In the idle state, each hidden smoke effect on a tile with an owner restarts
                    // when MainCanvas.random.nextInt() % 8 is 0.
                    if (actionState == 0) {
                        for (int i = 0; i < castleEffects.length; i++) {
                            int owner = getTileValue(spawnPoints[i][0], spawnPoints[i][1]);
                            if (castleEffects[i] != null && owner != -1 && owner != 0 && !castleEffects[i].visible && MainCanvas.random.nextInt() % 8 == 0) {
                                castleEffects[i].visible = true;
                                castleEffects[i].setFrame(0);
                                castleEffects[i].frame = 1;
                                castleEffects[i].setPosition((spawnPoints[i][0] + 1) * 24 - bSmokeSprite.width, spawnPoints[i][1] * 24 - 2);
                                pendingEffects.addElement(castleEffects[i]);
                            }
                        }
                    }
                    // The blink flag flips every 6 ticks.
                    if (gameTime - blinkTime >= 300L) {
                        blinkFlag = !blinkFlag;
                        blinkTime = gameTime;
                    }
                    // Frames run from 0 to 17, and the method returns during the fade so nothing
                    // else moves.
                    if (endingAnimation) {
                        animationFrame++;
                        if (animationFrame > 16) {
                            if (actionState == 8) {
                                if (battleMode == 0) {
                                    gameOverPending = true;
                                }
                                blinkStage = 0;
                                phaseStartTime = gameTime;
                            } else {
                                startCombat(attacker, defender);
                                attackTarget = null;
                                resetSelection();
                            }
                            endingAnimation = false;
                        }
                        return;
                    }
                    // glide the cursor sprite towards the cursor tile
                    int targetX = cursorCol * 24;
                    // Moving 8 pixels per tick covers a 24-pixel tile in three ticks and lands
                    // exactly on the tile, so the cursor-step check below, which requires
                    // positions that are multiples of 24, is met again.
                    int targetY = cursorRow * 24;
                    int curX = cursorSprite.x;
                    int curY = cursorSprite.y;
                    if (targetX > curX) {
                        curX += 8;
                    } else if (targetX < curX) {
                        curX -= 8;
                    }
                    if (targetY > curY) {
                        curY += 8;
                    } else if (targetY < curY) {
                        curY -= 8;
                    }
                    cursorSprite.setPosition(curX, curY);
                    // Outside the sweep's growth phase, chargeLevel halves each tick: 32, 16, 8,
                    // 4, 2, 1, 0.
                    if (!chargeReset && chargeLevel > 0) {
                        if (chargeLevel < 2) {
                            chargeLevel = 0;
                        } else {
                            chargeLevel /= 2;
                        }
                    } else if (actionState == 4) {
                        // Growth doubles 1, 2, 4, ... 32. At HUD_HEIGHT the turn passes to the
                        // next side, and the break skips the rest of this tick.
                        if (sweepPhase == 0) {
                            if (chargeLevel >= HUD_HEIGHT) {
                                sweepPhase = 1;
                                advanceToNextSide();
                                break;
                            }
                            if (chargeLevel == 0) {
                                chargeReset = true;
                                chargeLevel = 1;
                            } else {
                                chargeLevel *= 2;
                            }
                        } else {
                            // heal the active side's units standing on forts or own castles
                            for (int i = units.size() - 1; i >= 0; i--) {
                                Unit unit;
                                if ((unit = (Unit) units.elementAt(i)).state != 3 && activeSide == unit.team && (getTerrainType(unit.tileX, unit.tileY) == 7 || isOwnedByTeam(unit.tileX, unit.tileY, sideTeam[unit.team])) && unit.health < 100) {
                                    int heal;
                                    // The heal is the missing health capped at 20. For example,
                                    // health 90 gains 10 and health 50 gains 20.
                                    if ((heal = 100 - unit.health) > 20) {
                                        heal = 20;
                                    }
                                    unit.health += heal;
                                    Sprite text = Sprite.createText(new StringBuffer().append("+").append(heal).toString(), 0, -4, (byte) 1);
                                    text.setPosition(unit.x + unit.width / 2, unit.y + unit.height);
                                    floatingTexts.addElement(text);
                                }
                            }

                            // After healing, the sweep ends and chargeReset is cleared, so
                            // chargeLevel decays back to 0 and the HUD box slides up.
                            sweepPhase = 0;
                            chargeReset = false;
                            actionState = 0;
                        }
                    } else if (actionState == 1) {
                        actionState = 0;
                    } else if (actionState == 8) {
                        if (!endingAnimation && blinkStage == 0 && (battleMode == 1 || gameTime - phaseStartTime >= 3000L || GameScreenBase.gameApp.canExit())) {
                            viewHeight = GameScreenBase.screenHeight;
                            viewCenterY = GameScreenBase.centerY;
                            blinkStage = 1;
                            gameOverPending = false;
                        }
                    } else if (actionState == 6) {
                        // The first blow: the attacker damages the defender, a spark and the
                        // damage number appear, and the step waits 800 ms.
                        if (attackStep == 0) {
                            int damage = attacker.attackUnit(defender);
                            defender.startBlink(400);
                            spawnEffect(redSparkSprite, defender.x, defender.y, 0, 0, 2, 50);
                            Sprite text = Sprite.createText(new StringBuffer().append("-").append(damage).toString(), 0, -4, (byte) 1);
                            int textX;
                            // Keeps the damage number inside the map. For example, with a map 240
                            // pixels wide and text 30 wide, a centre at 230 moves to 225.
                            if ((textX = defender.x + defender.width / 2) + text.width / 2 > mapPixelWidth) {
                                textX = mapPixelWidth - text.width / 2;
                            } else if (textX - text.width / 2 < 0) {
                                textX = text.width / 2;
                            }
                            text.setPosition(textX, defender.y + defender.height);
                            floatingTexts.addElement(text);
                            attackTime = gameTime;
                            attackStep++;
                        } else if (attackStep == 1) {
                            // The counter blow happens only if the defender can reach the
                            // attacker's tile; otherwise the exchange ends at once through
                            // handleUnitDeath.
                            if (gameTime - attackTime >= 800L) {
                                moveCursorTo(attacker.tileX, attacker.tileY);
                                if (defender.canAttackFrom(attacker, attacker.tileX, attacker.tileY)) {
                                    int damage = defender.attackUnit(attacker);
                                    attacker.startBlink(400);
                                    spawnEffect(redSparkSprite, attacker.x, attacker.y, 0, 0, 2, 50);
                                    Sprite text = Sprite.createText(new StringBuffer().append("-").append(damage).toString(), 0, -4, (byte) 1);
                                    int textX;
                                    if ((textX = attacker.x + attacker.width / 2) + text.width / 2 > mapPixelWidth) {
                                        textX = mapPixelWidth - text.width / 2;
                                    } else if (textX - text.width / 2 < 0) {
                                        textX = text.width / 2;
                                    }
                                    text.setPosition(textX, attacker.y + attacker.height);
                                    floatingTexts.addElement(text);
                                    attackTime = gameTime;
                                    attackStep++;
                                } else {
                                    handleUnitDeath();
                                }
                            }
                        } else if (gameTime - attackTime >= 800L) {
                            handleUnitDeath();
                        }
                    } else if (hitTarget != null) {
                        // Step 0 waits until the camera has settled, then drops a spark from the
                        // top edge of the view above the target.
                        if (castleStep == 0) {
                            if (cameraSettled) {
                                flyingSprite = spawnEffect(sparkSprite, hitTarget.x, -cameraY, 0, 12, -1, 0);
                                castleStep = 1;
                            }
                        } else if (castleStep == 1) {
                            // While the spark falls, each tick leaves three smoke puffs at random
                            // points across its width.
                            for (int i = 0; i < 3; i++) {
                                spawnEffect(bSmokeSprite, flyingSprite.x + MainCanvas.randomBelow(flyingSprite.width - bSmokeSprite.width), flyingSprite.y, 0, MainCanvas.randomRange(-3, 0), 1, 50 * MainCanvas.randomBelow(4));
                            }

                            if (flyingSprite.y >= hitTarget.y) {
                                flyingSprite.visible = false;
                                startShake(500);
                                int damage;
                                // Impact damage is 25 plus MainCanvas.randomBelow(25), capped at
                                // the target's health so the health stops at 0.
                                if ((damage = 25 + MainCanvas.randomBelow(25)) > hitTarget.health) {
                                    damage = hitTarget.health;
                                }
                                hitTarget.health -= damage;
                                Sprite text = Sprite.createText(new StringBuffer().append("-").append(damage).toString(), 0, -4, (byte) 1);
                                text.setPosition(hitTarget.x + hitTarget.width / 2, hitTarget.y + hitTarget.height);
                                floatingTexts.addElement(text);
                                spawnExplosion(hitTarget);
                                castleStep = 2;
                            }
                        } else if (++castleStep >= 20) {
                            if (hitTarget.health <= 0) {
                                deadUnit = hitTarget;
                                spawnEffect(sparkSprite, deadUnit.x, deadUnit.y, 0, 0, 1, 50);
                                lastDeathTime = gameTime;
                            }
                            hitTarget = null;
                        }
                    } else if (dyingUnit != null) {
                        // beginAttackOn sets explosionTimer to 6, so the explosion comes on the
                        // sixth call. The tile then becomes 27.
                        if (--explosionTimer <= 0) {
                            spawnExplosion(dyingUnit);
                            setTileRaw((byte) 27, dyingUnit.tileX, dyingUnit.tileY);
                            dyingUnit = null;
                        }
                    } else if (deadUnit != null) {
                        try {
                            if (gameTime - lastDeathTime >= 300L) {
                                spawnEffect(smokeSprite, deadUnit.x, deadUnit.y, 0, -3, 1, 100);
                                deadUnit.state = 3;
                                deadUnit.spareFlag = 3;
                                deadUnit.remove();
                                deadUnit = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (!roundTransition) {
                        // After a walk, the unit's menu or AI action waits until it stops moving
                        // and the camera settles.
                        if (actionState == 9) {
                            if (selectedUnit.state != 1 && cameraSettled) {
                                selectUnit(selectedUnit);
                            }
                        } else if (sideControl[activeSide] == 0) {
                            if (pendingKey == -7) {
                                System.out.println("zanting2222222222222");
                            }
                            updateUnitAction();
                        } else if (isMyTurn()) {
                            // Up or left picks the previous target and down or right the next,
                            // wrapping at both ends; the cursor follows the chosen target.
                            if (actionState == 3 || actionState == 2) {
                                if (pendingKey == -1 || pendingKey == -3) {
                                    attackIndex--;
                                    if (attackIndex < 0) {
                                        attackIndex = targetUnits.length - 1;
                                    }
                                    pendingKey = -99;
                                    needsRefresh = true;
                                } else if (pendingKey == -2 || pendingKey == -4) {
                                    attackIndex++;
                                    if (attackIndex >= targetUnits.length) {
                                        attackIndex = 0;
                                    }
                                    pendingKey = -99;
                                    needsRefresh = true;
                                }

                                moveCursorTo(targetUnits[attackIndex].tileX, targetUnits[attackIndex].tileY);
                                if (needsRefresh) {
                                    hoverUnit = findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                                }
                                // Confirming either starts the attack or raises the chosen fallen
                                // unit, which also ends the selected unit's turn.
                                if (pendingKey == -5 || pendingKey == -6) {
                                    if (actionState == 3) {
                                        beginAttackOn(selectedUnit, targetUnits[attackIndex]);
                                    } else if (actionState == 2) {
                                        beginRaise(targetUnits[attackIndex], activeSide);
                                        selectedUnit.endTurn();
                                        actionState = 0;
                                    }
                                    showingMoveRange = false;
                                    showingHighlight = false;
                                    attackPending = false;
                                    attackMode = false;
                                }
                                needsRefresh = false;
                            } else {
                                // The cursor moves at most once every 150 ms and only while the
                                // sprite sits on a tile, so holding a key repeats at that pace.
                                // The horizontal and vertical checks are separate, so two keys
                                // give a diagonal step.
                                if (gameTime - lastMoveTime >= 150L && cursorSprite.x % 24 == 0 && cursorSprite.y % 24 == 0) {
                                    if (pendingKey == -3 || GameScreenBase.gameApp.isKeyHeld(-3)) {
                                        if (cursorCol > 0) {
                                            cursorCol--;
                                        }
                                        needsRefresh = true;
                                        lastMoveTime = gameTime;
                                    } else if (pendingKey == -4 || GameScreenBase.gameApp.isKeyHeld(-4)) {
                                        if (cursorCol < mapCols - 1) {
                                            cursorCol++;
                                        }
                                        needsRefresh = true;
                                        lastMoveTime = gameTime;
                                    }
                                    if (pendingKey == -1 || GameScreenBase.gameApp.isKeyHeld(-1)) {
                                        if (cursorRow > 0) {
                                            cursorRow--;
                                        }
                                        needsRefresh = true;
                                        lastMoveTime = gameTime;
                                    } else if (pendingKey == -2 || GameScreenBase.gameApp.isKeyHeld(-2)) {
                                        if (cursorRow < mapRows - 1) {
                                            cursorRow++;
                                        }
                                        needsRefresh = true;
                                        lastMoveTime = gameTime;
                                    }
                                    // In move selection the path preview is rebuilt only for
                                    // reachable tiles; otherwise the hover unit is refreshed.
                                    if (needsRefresh) {
                                        if (actionState == 7) {
                                            if (moveRange[cursorCol][cursorRow] > 0) {
                                                movePath = selectedUnit.buildPath(selectedUnit.tileX, selectedUnit.tileY, cursorCol, cursorRow);
                                            }
                                        } else {
                                            hoverUnit = findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                                        }
                                    }
                                    needsRefresh = false;
                                }

                                if (actionState == 7) {
                                    // The chosen tile must be reachable and either empty or the
                                    // unit's own tile. The start is recorded for cancel, and the
                                    // unit walks while the camera follows it.
                                    if ((pendingKey == -5 || pendingKey == -6) && selectedUnit != null) {
                                        Unit occupant = findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                                        if (moveRange[cursorCol][cursorRow] > 0 && (occupant == null || occupant == selectedUnit)) {
                                            moveFromX = selectedUnit.tileX;
                                            moveFromY = selectedUnit.tileY;
                                            selectedUnit.moveTo(cursorCol, cursorRow, true);
                                            cameraTarget = selectedUnit;
                                            cursorVisible = false;
                                            showingMoveRange = false;
                                            movePath = null;
                                            attackPending = false;
                                            attackMode = false;
                                            actionState = 9;
                                        }
                                        pendingKey = -99;
                                    }
                                } else if (actionState == 0) {
                                    // Confirming on a ready unit of the active side opens its
                                    // action menu, or goes straight to move selection when MOVE is
                                    // the only action.
                                    if (pendingKey == -5 || pendingKey == -6) {
                                        selectedUnit = findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
                                        if (selectedUnit != null && selectedUnit.state == 0 && selectedUnit.team == activeSide) {
                                            byte[] actions;
                                            if ((actions = buildActionMenu(selectedUnit, (byte) 1)).length > 1) {
                                                showActionMenu(actions, selectedUnit);
                                            } else {
                                                suppressMove = false;
                                                selectForMove(selectedUnit);
                                            }
                                        } else if (getTerrainType(cursorCol, cursorRow) == 9 && isCastleTileOf(cursorCol, cursorRow, activeSide)) {
                                            showActionMenu(new byte[]{0}, null);
                                        } else {
                                            menuItems = null;
                                            displayLabels = null;
                                            menuItems = turnLabels;
                                            displayLabels = turnLabels;
                                            menuOpen = true;
                                            selectedUnit = null;
                                        }
                                    } else if (pendingKey == -7) {
                                        System.out.println("zantingzating   ....");
                                    }
                                }
                            }
                        }
                    }
                    // Units advance their own animation and movement every tick, whatever the
                    // state.
                    int size = units.size();
                    for (int i = 0; i < size; i++) {
                        ((Unit) units.elementAt(i)).update();
                    }

                    if (gameTime - lastRedrawTime >= 300L) {
                        lastRedrawTime = gameTime;
                    }
                    followCamera();
                    // Cancel backs out of move selection to idle, or out of attack or raise
                    // selection to the state saved before, reopening the menu.
                    if (attackPending && pendingKey == -7) {
                        if (actionState == 7) {
                            actionState = 0;
                            fillGrid(moveRange, 0);
                            movePath = null;
                            cursorSprite.setAnimation((byte) 0);
                            moveCursorTo(selectedUnit.tileX, selectedUnit.tileY);
                            selectedUnit = null;
                        } else if (actionState == 3 || actionState == 2) {
                            actionState = previousState;
                            fillGrid(moveRange, 0);
                            cursorSprite.setAnimation((byte) 0);
                            moveCursorTo(selectedUnit.tileX, selectedUnit.tileY);
                            menuOpen = true;
                        }
                        showingMoveRange = false;
                        showingHighlight = false;
                        attackPending = false;
                        attackMode = false;
                    }
                    // The loop runs backwards because elements are removed during it.
                    for (int i = floatingTexts.size() - 1; i >= 0; i--) {
                        Sprite text = (Sprite) floatingTexts.elementAt(i);
                        text.update();
                        if (!text.visible) {
                            floatingTexts.removeElement(text);
                        }
                    }

                    // Effects spawned earlier in this tick join the drawn list only now.
                    int effectCount = pendingEffects.size();
                    for (int i = 0; i < effectCount; i++) {
                        floatingTexts.addElement(pendingEffects.elementAt(i));
                    }

                    pendingEffects.removeAllElements();
                    return;
                }
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("############");
        }
    }

    /**
     * Sets gold, points and battleMode 1, then loads graphics and the map while initializing keeps
     * paintBattle from drawing half-built state.
     */
    public void loadBattleData() {
        initialGold = 1000;
        initialPoints = 100;
        battleMode = 1;
        initializing = true;
        GameScreenBase.gameApp.renderFrame();
        unitIconFrames = new byte[2][3];
        loadBattleGraphics();
        setupMap(1);
        initializing = false;
        actionState = 0;
        System.out.println("finsh");
    }

    /**
     * Must come before loading, since setLoadingProgress draws through gameApp.
     */
    public void bindGame(MainCanvas gameApp) {
        GameScreenBase.gameApp = gameApp;
        graphics = GameScreenBase.gameApp.screenGraphics;
        resourceCache = GameScreenBase.gameApp.nextSprite();
    }

    public void onExit() {
        if (GameScreenBase.gameApp != null) {
            GameScreenBase.gameApp.resetSprites();
        }
    }

    public void onKeyHeld(int keycode) {
    }

    /**
     * Keys are stored only once loading is done (stepIndex 1); update consumes them on its next
     * tick.
     */
    public void handleKey(int key) {
        switch (stepIndex) {
            case 1:
                hasInput = true;
                pendingKey = (byte) key;
                break;
            default:
                break;
        }
    }

    /**
     * Any release clears the pending key, so a key that is let go before the next tick is lost.
     */
    public void handleKeyRelease(int keyCode) {
        pendingKey = -99;
    }

    /**
     * Draws through the graphics field set by bindGame. The battle comes first, then the dialog,
     * loading bar or menu on top of it.
     */
    public void paint(Graphics g) {
        switch (initStep) {
            case 0:
                paintBattle(graphics);
                break;
            default:
                break;
        }
        // The confirmation dialog: a message box plus two soft-key boxes above the HUD.
        if (showingMenu) {
            StrategyScreen.drawHighlightBox(graphics, 0, GameScreenBase.screenHeight / 3 - 5, GameScreenBase.screenWidth, GameScreenBase.cellHeight + 8, false);
            StrategyScreen.drawHighlightBox(graphics, 0, GameScreenBase.screenHeight - HUD_HEIGHT - GameScreenBase.cellHeight, GameScreenBase.cellWidth * 2, GameScreenBase.cellHeight, false);
            StrategyScreen.drawHighlightBox(graphics, GameScreenBase.screenWidth - GameScreenBase.cellWidth * 2, GameScreenBase.screenHeight - HUD_HEIGHT - GameScreenBase.cellHeight, GameScreenBase.cellWidth * 2, GameScreenBase.cellHeight, false);
            graphics.setColor(0xffffff);
            graphics.drawString(dialogLabels[menuChoiceSecond ? 1 : 0], GameScreenBase.screenWidth / 8, GameScreenBase.screenHeight / 3, 0);
            graphics.drawString(StrategyScreen.softKeyLabels[0], 4, (GameScreenBase.screenHeight - HUD_HEIGHT - GameScreenBase.cellHeight) + 2, 0);
            graphics.drawString(StrategyScreen.softKeyLabels[1], GameScreenBase.screenWidth - GameScreenBase.cellWidth * 2 + 4, (GameScreenBase.screenHeight - HUD_HEIGHT - GameScreenBase.cellHeight) + 2, 0);
        }
        // The loading bar covers everything and returns before the menu is drawn.
        if (screenState == 4) {
            graphics.fillRect(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
            GameMenuScreen.drawPanel(graphics, 0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight, (byte) 2, (byte) 2);
            graphics.setFont(GameMenuScreen.smallFont);
            graphics.setColor(0xffffff);
            graphics.drawString("\u8f7d\u5165\u4e2d", GameScreenBase.screenWidth / 2, GameScreenBase.screenHeight / 2 - 1, Graphics.BOTTOM |
                    Graphics.HCENTER);
            int barHeight;
            // The bar is a screen-height eighteenth tall, at least 12 pixels.
            if ((barHeight = GameScreenBase.screenHeight / 18) < 12) {
                barHeight = 12;
            }
            int barY =
                    GameScreenBase.screenHeight / 2 + 1;
            graphics.setColor(0x996633);
            GameMenuScreen.fillFrame(graphics, 1, barY, GameScreenBase.screenWidth - 2, barHeight);
            graphics.setColor(0xffcc99);
            System.out.println(new StringBuffer().append("m_i_BarLength").append(loadingProgress).toString());
            // The fill width scales with progress. For example, a 240-pixel screen at 50 percent
            // gives 50 * 234 / 100 = 117 pixels.
            GameMenuScreen.fillFrame(graphics, 2, barY + 2, (loadingProgress * (GameScreenBase.screenWidth - 6)) / 100, barHeight - 4);
            return;
        }
        // Each menu cell is two cells wide, and the selected one gets a separate highlight box.
        if (menuOpen) {
            graphics.setFont(GameMenuScreen.smallFont);
            if (menuItems != null) {
                StrategyScreen.drawHighlightBox(graphics, 0, GameScreenBase.screenHeight - HUD_HEIGHT - GameScreenBase.cellHeight, menuItems.length * GameScreenBase.cellWidth * 2, GameScreenBase.cellHeight, true);
                for (int i = 0; i < menuItems.length; i++) {
                    if (menuSelection == i) {
                        StrategyScreen.drawHighlightBox(graphics, i * GameScreenBase.cellWidth * 2, GameScreenBase.screenHeight - HUD_HEIGHT - GameScreenBase.cellHeight, GameScreenBase.cellWidth * 2, GameScreenBase.cellHeight, false);
                    }
                    graphics.setColor(0xffffff);
                    graphics.drawString(displayLabels[i], i * GameScreenBase.cellWidth * 2, (GameScreenBase.screenHeight - HUD_HEIGHT - GameScreenBase.cellHeight) + 2, 0);
                }
                return;
            }
        }
    }

    /**
     * The raw tile id indexes tileProps. Off-map coordinates fall into the catch and count as
     * terrain 0.
     */
    public final byte getTerrainType(int tileX, int tileY) {
        try {
            return tileProps[tileMap[tileX][tileY]];
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("posx").append(tileX).append("  ").append(tileY).toString());
            return 0;
        }
    }

    /**
     * Returns the first match in units order. Mode 0 finds a living unit on the tile and mode 1 a
     * state-3 unit there. Mode 3 ignores the position and finds any ready unit of the given team.
     */
    public final Unit findUnitAt(int tileX, int tileY, byte mode, byte team) {
        int size = units.size();
        for (int idx = 0; idx < size; idx++) {
            Unit unit;
            int ux;
            int uy;
            // a moving unit counts at its destination
            if ((unit = (Unit) units.elementAt(idx)).state == 1) {
                ux = unit.targetX;
                uy = unit.targetY;
            } else {
                ux = unit.tileX;
                uy = unit.tileY;
            }
            if (tileX == ux && tileY == uy || mode == 3) {
                if (mode == 0) {
                    if (unit.state != 3) {
                        return unit;
                    }
                } else {
                    if (mode == 1 && unit.state == 3) {
                        return unit;
                    }
                    if (mode == 3 && unit.state == 0 && unit.team == team) {
                        return unit;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Turns the tile's owner value into a side and compares that side's team with the given value;
     * tiles without an owner return false.
     */
    public final boolean isOwnedByTeam(int tileX, int tileY, int side) {
        int castle;
        if ((castle = getCastleIndex(getTileValue(tileX, tileY))) > -1) {
            return side == sideTeam[castle];
        }
        return false;
    }

    /**
     * Owner values 0 and -1 mean no owner, and -1 comes back; other values are looked up in
     * castleSideIndex, which can itself hold -1.
     */
    public final int getCastleIndex(int value) {
        if (value != -1 && value != 0) {
            return castleSideIndex[value];
        }
        return -1;
    }

    /**
     * Compares the tile's owner value with the side's castle value; non-ownable tiles give -1 and
     * never match a side that has a castle.
     */
    public final boolean isCastleTileOf(int tileX, int tileY, int side) {
        return getTileValue(tileX, tileY) == sideCastleTile[side];
    }

    public final int getTileValue(int tileX, int tileY) {
        return tileIndexAt(tileX, tileY, tileMap);
    }

    /**
     * Owner value from a raw id. With offset 37, raws 37 and 38 give 0, raws 39 and 40 give 1, and
     * so on. Raws below the offset and coordinates off the map give -1.
     */
    public final int tileIndexAt(int tileX, int tileY, byte[][] map) {
        try {
            if (map[tileX][tileY] < tileIdOffset) {
                return -1;
            }
            return (map[tileX][tileY] - tileIdOffset) / 2;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The effect is created from a template sprite and queued in pendingEffects, so it becomes
     * visible from the end of the current update.
     */
    public final Sprite spawnEffect(Sprite source, int x, int y, int offsetX, int offsetY, int lifetime, int maxH) {
        Sprite effect;
        (effect = Sprite.spawnFrom(source, offsetX, offsetY, 0, lifetime, maxH, (byte) 0)).setPosition(x, y);
        pendingEffects.addElement(effect);
        return effect;
    }

    public final void addOverlay(Sprite overlay) {
        overlays.addElement(overlay);
    }

    /**
     * Records the shake length and start time and sets shaking, which paintBattle reads.
     */
    public final void startShake(int ticks) {
        shaking = true;
        shakeTicks = ticks;
        shakeStart = gameTime;
    }

    public final void removeOverlay(Sprite overlay) {
        overlays.removeElement(overlay);
    }

    /**
     * Shared setup before any battle: the loading screen, fonts, HUD and map sprites, and the
     * terrain table. It finishes by handing the screen to titleScene.
     */
    public final void loadResources() {
        screenState = 4;

        try {
            setLoadingProgress(28);
            GameMenuScreen.battleScene = this;
            setLoadingProgress(29);
            setLoadingProgress(30);
            MainCanvas.initFonts();
            setLoadingProgress(32);
            setLoadingProgress(34);
            setLoadingProgress(36);
            hudIconsSprite = new Sprite("hud_icons", false, 1);
            setLoadingProgress(38);
            setLoadingProgress(40);
            setLoadingProgress(42);
            setLoadingProgress(46);
            menuSprite = new Sprite("menu", false, 1);
            setLoadingProgress(48);
            mapBlockSprite = new Sprite("map_block", false, 1);
            setLoadingProgress(50);
            setLoadingProgress(52);
            smallSparkSprite = new Sprite("small_spark", false, 1);
            setLoadingProgress(54);
            setLoadingProgress(56);
            setLoadingProgress(62);
            DataInputStream stream;
            // tiles0.prop starts with a short count and a second short that is skipped, followed
            // by one terrain byte per raw tile id.
            short propCount = (stream = (new DataInputStream(MainCanvas.openResource("tiles0.prop")))).readShort();
            stream.readShort();
            tileProps = new byte[propCount];
            for (int i = 0; i < propCount; i++) {
                tileProps[i] = stream.readByte();
            }
            System.out.println("####");
            for (int i = 0; i < tileProps.length; i++) {
                System.out.print(new StringBuffer().append(tileProps[i]).append(",").toString());
            }

            System.out.println(new StringBuffer().append("####").append(tileProps.length).toString());
            stream.close();
            setLoadingProgress(72);
            // From here on, raw ids of 37 and above count as ownable.
            tileIdOffset = FOG_TILE;
            viewWidth = GameScreenBase.screenWidth;
            viewHeight = GameScreenBase.screenHeight;
            viewCenterX = viewWidth >> 1;
            viewCenterY = viewHeight >> 1;
            setLoadingProgress(84);
            setLoadingProgress(100);
            screenState = 0;
            GameScreenBase.gameApp.currentScene = GameScreenBase.gameApp.titleScene;
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("void b()");
        }

    }

    /**
     * Redraws at once, so each call shows progress during a long synchronous load.
     */
    public final void setLoadingProgress(int progress) {
        loadingProgress = progress;
        GameScreenBase.gameApp.renderFrame();
    }

    /**
     * Reads map<index>.bin. On failure it returns a stream over null, so the first read throws and
     * setupMap's catch takes over.
     */
    public final DataInputStream openMapStream(int mapIndex) {
        try {
            return new DataInputStream(MainCanvas.openResource(new StringBuffer().append("map").append(mapIndex).append(".bin").toString()));
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("i_tring m_str_I_b(int i1)_up");
            return new DataInputStream(null);
        }
    }

    /**
     * The queue index is the team, so queue entry 0 is army 0 and entry 1 is army 1.
     */
    public static BattleUnit getArmy(Vector queue, byte team) {
        return (BattleUnit) queue.elementAt(team);
    }

    /**
     * Builds the unit sheet with one palette per army and sets up the cursor, spark and smoke
     * sprites. It finishes with screenState 1.
     */
    public final void loadBattleGraphics() {
        setLoadingProgress(50);
        unitSprite = new Sprite("unit", true, 3);
        try {
            System.gc();

            // The map view excludes the HUD strip.
            viewHeight = GameScreenBase.screenHeight - HUD_HEIGHT;
            viewCenterY = viewHeight >> 1;
            Unit.loadData(this);
            tileIdOffset = FOG_TILE;
            setLoadingProgress(60);

            // The PNG bytes are copied each time because recolorPng changes the copy it is given.
            byte[] srcData = MainCanvas.readResourceBytes("unit.png");

            // one recoloured copy of the unit sheet per army plus a neutral one
            for (int colorType = 0; colorType < 3; colorType++) {
                byte[] frameData = new byte[srcData.length];
                System.arraycopy(srcData, 0, frameData, 0, srcData.length);
                // Each army gets palette faction + 1, and the third, neutral copy gets palette 0.
                if (colorType < 2) {
                    byte level = getArmy(StrategyScreen.battleQueue, (byte) colorType).faction;
                    MainCanvas.recolorPng(frameData, level + 1);
                    System.out.println(new StringBuffer().append("##").append(level + 1).toString());

                    // Frame ids for the army's ownable tiles: for army c, row 0 gets 31 + 2f and
                    // row 1 gets 32 + 2f, where f is the faction. For example, faction 1 gives 33
                    // and 34.
                    unitIconFrames[0][colorType + 1] = (byte) (31 + level * 2);
                    unitIconFrames[1][colorType + 1] = (byte) (32 + level * 2);
                } else {
                    MainCanvas.recolorPng(frameData, 0);
                }
                unitSprite.frames[colorType] = Image.createImage(frameData, 0, frameData.length);
            }

            System.out.println("##############@@$$##");
            for (int r = 0; r < unitIconFrames.length; r++) {
                for (int c = 0; c < unitIconFrames[r].length; c++) {
                    System.out.print(new StringBuffer().append(unitIconFrames[r][c]).append(",").toString());
                }

                System.out.println();
            }

            setLoadingProgress(85);
            cursorSprite = new Sprite("cursor", true, 1);
            redSparkSprite = new Sprite("redspark", false, 1);
            setLoadingProgress(90);
            smokeSprite = new Sprite("smoke", false, 1);
            sparkSprite = new Sprite("spark", false, 1);
            setLoadingProgress(92);
            cursorSprite.setAnimation((byte) 0);
            // The path end marker shares the cursor's frames but loops only frame 5.
            pathEndSprite = new Sprite(cursorSprite);
            byte[] pathSequence = {5};
            pathEndSprite.setSequence(pathSequence);
            setLoadingProgress(98);
            bSmokeSprite = new Sprite("b_smoke", false, 1);
            // A second load leaves screenState as it is when it is already 1.
            if (screenState == 1) {
                return;
            }
            screenState = 1;
        } catch (Exception exception) {
            System.out.println("i_a(int i1, int j1)_up");
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds the battlefield for the first queued army's target city, registers castle sides and
     * spawns every general of both armies around their bases. A failure anywhere is caught and
     * printed.
     */
    public final void setupMap(int unusedMode) {
        BattleUnit army = (BattleUnit) StrategyScreen.battleQueue.firstElement();
        sideTeam[0] = 0;
        sideTeam[1] = 1;
        sideTeam[2] = 0;
        sideTeam[3] = 0;
        try {
            floatingTexts = new Vector();
            loadingScreen = false;
            cursorVisible = true;
            endingAnimation = false;
            movePath = null;
            deadUnit = null;
            hitTarget = null;
            dyingUnit = null;
            captureTarget = null;
            deadUnits.removeAllElements();
            roundsElapsed = 0;
            activeSide = 0;
            battleStage = 0;
            clearUnits();
            sideLeaders = null;
            tileMap = null;
            moveRange = null;
            setLoadingProgress(60);
            sideCount = 0;
            for (int i = 0; i < 5; i++) {
                castleSideIndex[i] = -1;
            }

            needsRefresh = true;
            // Map file layout: one byte of columns, one byte of rows, then one raw tile id per
            // tile, column by column.
            DataInputStream dataInputStream = openMapStream(army.toCity);
            mapCols = dataInputStream.readByte();
            mapRows = dataInputStream.readByte();
            tileMap = new byte[mapCols][mapRows];
            moveRange = new byte[mapCols][mapRows];
            distanceMap = new byte[mapCols][mapRows];
            baseCount = 0;
            int castleCount = 0;
            byte[][] castles = new byte[30][3];
            byte[][] bases = new byte[30][2];
            setLoadingProgress(70);
            for (short col = 0; col < mapCols; col++) {
                for (short row = 0; row < mapRows; row++) {
                    tileMap[col][row] = dataInputStream.readByte();
                    moveRange[col][row] = 0;
                    // Ownable tiles and raw id 27 are recorded as {column, row, owner}; at most 30
                    // fit.
                    if (tileMap[col][row] >= tileIdOffset || tileMap[col][row] == 27) {
                        int tileValue = getTileValue(col, row);
                        castles[castleCount][0] = (byte) col;
                        // The raw ids of the first two such tiles become the keys of
                        // getTileDisplayId.
                        if (castleCount < unitIconFrames.length) {
                            unitIconFrames[castleCount][0] = tileMap[col][row];
                        }
                        castles[castleCount][1] = (byte) row;
                        castles[castleCount][2] = (byte) tileValue;
                        castleCount++;
                        if (getTerrainType(col, row) == 9) {
                            // In battleMode 1, each new nonzero owner found on a terrain-9 tile
                            // becomes the next side, and the tile is stored as its castle value.
                            if (battleMode == 1 && tileValue != 0 && castleSideIndex[tileValue] == -1) {
                                sideCastleTile[sideCount] = (byte) tileValue;
                                castleSideIndex[tileValue] = sideCount;
                                sideCount++;
                            }
                            bases[baseCount][0] = (byte) col;
                            bases[baseCount][1] = (byte) row;
                            baseCount++;
                        }
                    }
                }

            }
            dataInputStream.close();

            System.out.println("Castleposition");
            for (int r = 0; r < castles.length; r++) {
                for (int c = 0; c < castles[r].length; c++) {
                    System.out.print(new StringBuffer().append(castles[r][c]).append(",").toString());
                }

                System.out.println();
            }

            // The first two recorded tiles are forced to owners 0 and 1, and spawnPoints shares
            // these same arrays.
            castles[0][2] = 0;
            castles[1][2] = 1;
            unitPriority = new int[castleCount];
            spawnPoints = new byte[castleCount][];
            for (short i = 0; i < castleCount; i++) {
                spawnPoints[i] = castles[i];
            }

            castlePositions = new byte[baseCount][2];
            System.arraycopy(bases, 0, castlePositions, 0, baseCount);
            setLoadingProgress(80);
            mapPixelWidth = mapCols * 24;
            mapPixelHeight = mapRows * 24;
            for (int r = 0; r < tileMap.length; r++) {
                for (int c = 0; c < tileMap[r].length; c++) {
                    System.out.print(new StringBuffer().append(tileMap[r][c]).append(",").toString());
                }

                System.out.println();
            }
            // Tiles owned by skipped sides (control 2) are reset to step 0. An owner without a
            // side throws, and the empty catch ends this pass.
            try {
                for (short i = 0; i < spawnPoints.length; i++) {
                    byte owner;
                    if ((owner = spawnPoints[i][2]) > 0 && sideControl[getCastleIndex(owner)] == 2) {
                        setTileState(spawnPoints[i][0], spawnPoints[i][1], 0);
                    }
                }

            } catch (Exception exception2) {
            }
            // Per-side arrays sized by the sides found. With fewer than two sides, the spawning
            // below throws into its own catch.
            sideLeaders = new Unit[sideCount];
            sideUnits = new Unit[sideCount][4];
            sideUnitCount = new int[sideCount];
            // Spawning uses the first two bases, with owners 0 and 1, which needs at least two
            // terrain-9 ownable tiles.
            spawnPoints = new byte[2][3];
            for (int r = 0; r < spawnPoints.length; r++) {
                for (int c = 0; c < 2; c++) {
                    spawnPoints[r][c] = castlePositions[r][c];
                }
                spawnPoints[r][2] = (byte) r;
            }

            sideRaces = new byte[2];
            int i = 0;
            try {
                for (; i < StrategyScreen.battleQueue.size(); i++) {
                    BattleUnit side = (BattleUnit) StrategyScreen.battleQueue.elementAt(i);
                    sideRaces[i] = side.faction;
                    sideControl[i] = side.control;
                    int offsetCol = -1, offsetRow = -1;
                    for (int m = 0; m < side.generals.size(); m++) {
                        byte info[] = (byte[]) side.generals.elementAt(m);
                        // A general with 0 troops enters the battle with 1.
                        if (info[1] == 0) {
                            info[1] = 1;
                        }
                        // The entry at index leaderIndex becomes the side's leader, placed on the base
                        // and marked as leader; only leaders can capture terrain 9.
                        if (m == side.leaderIndex) {
                            // The leader stands on the base tile; the entry at leaderIndex takes
                            // no offset.
                            sideLeaders[i] = Unit.spawnNamed(StrategyScreen.generalStats[info[0]][3], (byte) i, castlePositions[i][0], castlePositions[i][1], StrategyScreen.generalNames[info[0]], info[1], info[0]);
                            sideLeaders[i].isLeader = true;
                        } else {
                            // the other units are placed in columns around the base
                            if (offsetCol == 0 && offsetRow == 0) {
                                // Skipping (0,0) keeps the base tile free for the leader.
                                offsetRow++;
                            }
                            Unit.spawnNamed(StrategyScreen.generalStats[info[0]][3], (byte) i, castlePositions[i][0] + offsetCol, castlePositions[i][1] + offsetRow, StrategyScreen.generalNames[info[0]], info[1], info[0]);
                            // Offsets run down a column from -1 to 1 and then move right. Starting
                            // at column -1, this gives up to eight spots around the base.
                            if (++offsetRow == 2) {
                                offsetRow = -1;
                                offsetCol++;
                            }
                        }
                    }

                }

            } catch (Exception exception3) {
            }
            roundTransition = false;
            // Each side starts with its last cursor position at its leader, or at tile 0,0 when it
            // has none.
            for (short s = 0; s < sideLeaders.length; s++) {
                if (sideLeaders[s] == null) {
                    sideLastPosition[s][0] = 0;
                    sideLastPosition[s][1] = 0;
                } else {
                    sideLastPosition[s][0] = (byte) sideLeaders[s].tileX;
                    sideLastPosition[s][1] = (byte) sideLeaders[s].tileY;
                }
            }

            // The first side that is not skipped takes the first turn, and each skipped side still
            // counts a round.
            if (battleMode == 1) {
                battleStage = 100;
                inputEnabled = true;
                for (short s = 0; s < sideCount; s++) {
                    if (sideControl[s] != 2) {
                        activeSide = (byte) s;
                        break;
                    }
                    roundsElapsed++;
                }

            }
            if (sideLeaders[activeSide] != null) {
                centerCameraOnTile(sideLeaders[activeSide].tileX, sideLeaders[activeSide].tileY);
                moveCursorTo(sideLeaders[activeSide].tileX, sideLeaders[activeSide].tileY);
            }
            occupants = new Unit[spawnPoints.length];
            unitActionCount = new byte[spawnPoints.length];
            castleEffects = new Sprite[spawnPoints.length];
            // Smoke effects exist only for spawn points on terrain 8 and start hidden.
            for (short s = 0; s < spawnPoints.length; s++) {
                if (getTerrainType(spawnPoints[s][0], spawnPoints[s][1]) == 8) {
                    castleEffects[s] = Sprite.spawnFrom(bSmokeSprite, 0, -1, 0, 1, 250, (byte) 0);
                    castleEffects[s].visible = false;
                }
            }

            setLoadingProgress(90);
            // An AI side that moves first needs its unit queue before update runs.
            if (sideControl[activeSide] == 0) {
                sortUnitsByPriority();
            }
            setLoadingProgress(100);
        } catch (Exception exception) {
            exception.printStackTrace();
            System.out.println("i_j()_up");
        }
    }

    /**
     * Units from an earlier battle are dropped by replacing the Vector.
     */
    public final void clearUnits() {
        units = new Vector();
        selectedUnit = null;
        targetUnits = null;
        cameraTarget = null;
    }

    /**
     * Jumps the cursor sprite straight to the tile instead of gliding, and refreshes hoverUnit.
     */
    public final void moveCursorTo(int tileX, int tileY) {
        cursorCol = tileX;
        cursorRow = tileY;
        cursorSprite.setPosition(tileX * 24, tileY * 24);
        hoverUnit = findUnitAt(cursorCol, cursorRow, (byte) 0, (byte) -1);
    }

    /**
     * An insertion sort of the active side's ready units by unitPriorities, with lower health
     * first on a tie; it also clears the AI's per-turn reservations.
     */
    public final void sortUnitsByPriority() {
        Unit[] candidates = collectUnits(-1, 0, activeSide);
        sortedUnits = new Vector(candidates.length);
        for (int i = 0; i < candidates.length; i++) {
            int pos;
            for (pos = 0; pos < i; pos++) {
                Unit other = (Unit) sortedUnits.elementAt(pos);
                byte pa = unitPriorities[other.type];
                byte pb;
                // For example, a type-4 unit (priority 1) goes ahead of a type-1 unit (priority
                // 2), and two type-1 units at 40 and 70 health come in that order.
                if ((pb = unitPriorities[candidates[i].type]) < pa || pb == pa && candidates[i].health < other.health) {
                    sortedUnits.insertElementAt(candidates[i], pos);
                    break;
                }
            }

            if (pos == i) {
                sortedUnits.addElement(candidates[i]);
            }
        }

        occupants = new Unit[spawnPoints.length];
        unitActionCount = new byte[spawnPoints.length];
        // AI turns run with Unit.speed set to Unit.unitTypeCount; human turns switch back to
        // Unit.baseSpeed in advanceToNextSide.
        Unit.speed = Unit.unitTypeCount;
        pathStage = 0;
        moveMode = 0;
    }

    /**
     * A value of -1 for type or team matches any; a state of -1 matches every unit not in state 3.
     */
    public final Unit[] collectUnits(int type, int state, byte team) {
        Vector found = new Vector();
        int size = units.size();
        for (int idx = 0; idx < size; idx++) {
            Unit unit = (Unit) units.elementAt(idx);
            if ((type == -1 || unit.type == type) && (state == -1 && unit.state != 3 || state == unit.state) && (team == -1 || unit.team == team)) {
                found.addElement(unit);
            }
        }

        Unit[] result = new Unit[found.size()];
        found.copyInto(result);
        return result;
    }

    /**
     * Centres on the middle of the tile, which is 12 pixels into a 24-pixel tile.
     */
    public final void centerCameraOnTile(int col, int row) {
        setCamera(col * 24 + 12, row * 24 + 12);
    }

    public final void setCamera(int pixelX, int pixelY) {
        cameraX = clampCameraX(pixelX);
        cameraY = clampCameraY(pixelY);
    }

    /**
     * When the map is wider than the view, the offset is viewCenterX - pixelX, clamped to the
     * range from viewWidth - mapPixelWidth up to 0. With view 240 and map 480, pixel 60 gives 0
     * and pixel 470 gives -240.
     */
    public final int clampCameraX(int pixelX) {
        int offX;
        if (mapPixelWidth > viewWidth) {
            if ((offX = viewCenterX - pixelX) > 0) {
                offX = 0;
            } else if (offX < viewWidth - mapPixelWidth) {
                offX = viewWidth - mapPixelWidth;
            }
        } else {
            // A map narrower than the view is centred, which gives a positive offset.
            offX = (viewWidth - mapPixelWidth) / 2;
        }
        return offX;
    }

    public final int clampCameraY(int pixelY) {
        int offY;
        if (mapPixelHeight > viewHeight) {
            if ((offY = viewCenterY - pixelY) > 0) {
                offY = 0;
            } else if (offY < viewHeight - mapPixelHeight) {
                offY = viewHeight - mapPixelHeight;
            }
        } else {
            offY = (viewHeight - mapPixelHeight) / 2;
        }
        return offY;
    }

    /**
     * Only tiles at or above tileIdOffset change. The new value is tileIdOffset + step*2 plus the
     * old parity. Example: with offset 37, raw 40 (parity 1) with step 2 gives 42.
     */
    public final void setTileState(int tileX, int tileY, int step) {
        if (tileMap[tileX][tileY] >= tileIdOffset) {
            setTileRaw((byte) (tileIdOffset + step * 2 + (tileMap[tileX][tileY] - tileIdOffset) % 2), tileX, tileY);
        }
    }

    /**
     * Writes the raw id without any ownership check.
     */
    public final void setTileRaw(byte value, int tileX, int tileY) {
        tileMap[tileX][tileY] = value;
    }

    /**
     * Draws only the tiles inside the view, starting with the partly hidden edge tile.
     */
    public final void drawMap(Graphics g) {
        int startCol;
        if ((startCol = -cameraX / 24) < 0) {
            startCol = 0;
        }

        int startRow;
        if ((startRow = -cameraY / 24) < 0) {
            startRow = 0;
        }
        int endCol;
        // The last visible tile. For example, view 240 with cameraX -50 gives 289 / 24 = 12.
        if ((endCol = (viewWidth - cameraX - 1) / 24) >= mapCols) {
            endCol = mapCols - 1;
        }
        int endRow;
        if ((endRow = (viewHeight - cameraY - 1) / 24) >= mapRows) {
            endRow = mapRows - 1;
        }
        int offsetX;
        // With cameraX -50, drawing starts at column 2 at x = -2, since the negative remainder
        // lines up the partial tile.
        if (cameraX < 0) {
            offsetX = cameraX % 24;
        } else {
            offsetX = cameraX;
        }
        int offsetY;
        if (cameraY < 0) {
            offsetY = cameraY % 24;
        } else {
            offsetY = cameraY;
        }
        int tileVisibility = 1;
        if (showingHighlight) {
            tileVisibility = 2;
        }

        for (int row = startRow; row <= endRow; row++) {
            int px = offsetX;
            for (int col = startCol; col <= endCol; col++) {
                byte tile = tileMap[col][row];
                // Reachable tiles are drawn by the branch below, so here they are skipped unless
                // moveCountdown is nonzero.
                if (!showingMoveRange || moveRange[col][row] == 0 || moveCountdown > 0) {
                    if (tile < 37) {
                        mapBlockSprite.drawFrame(g, px, offsetY, (int) tile);
                    } else {
                        mapBlockSprite.drawFrame(g, px, offsetY, (int) getTileDisplayId(tile));
                    }
                }
                // Reachable tiles get the tile and then the hatch; highlight mode switches the
                // hatch to red.
                if (showingMoveRange && moveRange[col][row] > 0) {
                    if (tile < 37) {
                        mapBlockSprite.drawFrame(g, px, offsetY, (int) tile);
                    } else {
                        mapBlockSprite.drawFrame(g, px, offsetY, (int) getTileDisplayId(tile));
                    }
                    drawSelectionIcon(px, offsetY, (byte) tileVisibility);
                    if (moveCountdown != 0) {
                        g.setClip(0, 0, viewWidth, viewHeight);
                    }
                }

                int below;
                if ((below = row + 1) < mapRows && tileProps[tileMap[col][below]] == 9) {
                }
                px += 24;
            }

            offsetY += 24;
        }

    }

    /**
     * Draws diagonal hatch lines inside a tile, inset by 2 pixels: red for attack and raise
     * ranges, green for moves.
     */
    public void drawSelectionIcon(int x, int y, byte kind) {
        x += 2;
        y += 2;

        if (kind == 2) {
            graphics.setColor(0xff0000);
        } else {
            graphics.setColor(0x00ffa8);
        }
        graphics.drawLine(x, y, x + 24 - 4, y + 24 - 4);
        graphics.drawLine(x, y + 6, x + 18 - 4, y + 24 - 4);
        graphics.drawLine(x, y + 12, x + 12 - 4, y + 24 - 4);
        graphics.drawLine(x, y + 18, x + 6 - 4, y + 24 - 4);

        graphics.drawLine(x + 6, y, x + 24 - 4, y + 18 - 4);
        graphics.drawLine(x + 12, y, x + 24 - 4, y + 12 - 4);
        graphics.drawLine(x + 18, y, x + 24 - 4, y + 6 - 4);
    }

    /**
     * The raw id of castle 0 gives frame [0][1], the id one below it gives [1][1], the raw id of
     * castle 1 gives [1][2] and the id one below it gives [0][2]; any other id gives frame 0.
     */
    public byte getTileDisplayId(byte tile) {
        for (int i = 0; i < unitIconFrames.length; i++) {
            if (tile == unitIconFrames[i][0] && i == 0) {
                return unitIconFrames[i][1];
            }
            if (tile == unitIconFrames[i][0] && i == 1) {
                return unitIconFrames[i][2];
            }
            if (tile + 1 == unitIconFrames[i][0] && i == 0) {
                return unitIconFrames[i + 1][1];
            }
            if (tile + 1 == unitIconFrames[i][0] && i == 1) {
                return unitIconFrames[0][2];
            }
        }

        return 0;
    }

    /**
     * Each call moves half the remaining distance, clamped between scrollStepMin and
     * scrollStepMax. A gap of 40 moves 12, a gap of 3 moves 1, and a gap of 1 moves 1 instead of
     * 0, so the camera always arrives.
     */
    public final void scrollCameraToward(int pixelX, int pixelY) {
        cameraSettled = true;
        int targetX = clampCameraX(pixelX);
        int targetY = clampCameraY(pixelY);
        int dx = targetX - cameraX;
        int dy = targetY - cameraY;
        if (dx != 0) {
            int step = dx / 2;
            if (dx < 0) {
                if (step > -scrollStepMin) {
                    step = -scrollStepMin;
                } else if (step < -scrollStepMax) {
                    step = -scrollStepMax;
                }
            } else if (step < scrollStepMin) {
                step = scrollStepMin;
            } else if (step > scrollStepMax) {
                step = scrollStepMax;
            }
            cameraX += step;
            cameraSettled = false;
        }
        if (dy != 0) {
            int step = dy / 2;
            if (dy < 0) {
                if (step > -scrollStepMin) {
                    step = -scrollStepMin;
                } else if (step < -scrollStepMax) {
                    step = -scrollStepMax;
                }
            } else if (step < scrollStepMin) {
                step = scrollStepMin;
            } else if (step > scrollStepMax) {
                step = scrollStepMax;
            }
            cameraY += step;
            cameraSettled = false;
        }
    }

    /**
     * Aims at the centre of the followed unit or of the cursor tile.
     */
    public final void followCamera() {
        if (cameraTarget == null) {
            scrollCameraToward(cursorSprite.x + 12, cursorSprite.y + 12);
            return;
        }
        scrollCameraToward(cameraTarget.x + 12, cameraTarget.y + 12);
    }

    /**
     * Interpolates each RGB channel separately. For example, from 0x000000 to 0xff0000 at step 1
     * of 2 gives 0x7f0000.
     */
    public static final int blendColor(int from, int to, int step, int total) {
        if (step == 0) {
            return from;
        }
        if (step == total) {
            return to;
        }
        int fromR = from & 0xff0000;
        int fromG = from & 0xff00;
        int fromB = from & 0xff;
        return (((to & 0xff0000) - fromR) * step / total & 0xff0000) + fromR | (((to & 0xff00) - fromG) * step / total & 0xff00) + fromG | ((to & 0xff) - fromB) * step / total + fromB;
    }

    /**
     * Draws eight vertical bands whose width and alpha grow with progress, each band one step
     * behind the one to its left; direction 1 fills from the right edge of each band.
     */
    public static final void drawGradientBar(Graphics g, int color, int progress, int total, int direction, int x, int y, int width, int height) {
        int segWidth = width / 8 + 1;
        int segHeight = height / 1;

        // Band s is full once progress - s reaches total - 7. With total 16, band 0 is full at
        // progress 9 and band 7 at progress 16.
        int limit = total - 7;
        for (int s = 0; s < 8; s++) {
            int level;
            if ((level = progress - s * 1) < 0) {
                level = 0;
            }
            int fill;
            if (level >= limit) {
                fill = segWidth;
            } else {
                fill = segWidth * level / limit;
            }
            int offset;
            if (direction == 1) {
                offset = s * segWidth + fill;
                fill = segWidth - fill;
            } else {
                offset = s * segWidth;
            }
            // The alpha is 255 times the filled part of the band, placed in the top byte of the
            // colour.
            MainCanvas.applyColor(g, 255 * fill / segWidth << 24 | color);
            for (int k = 0; k < 1; k++) {
                g.fillRect(x + offset, y, fill, segHeight);
            }
        }

    }

    /**
     * Draws the map, units, path, cursor, effects and HUD in that order, so the selected unit, the
     * cursor and the effects appear above the other units.
     */
    public void paintBattle(Graphics g) {
        if (initializing) {
            return;
        }
        // During the fade only the fade bands are drawn. After frame 16 the screen stays black for
        // game over, and for a combat start nothing is drawn.
        if (endingAnimation) {
            if (animationFrame >= 16) {
                if (actionState != 8) {
                    return;
                }
                g.setColor(0);
                g.fillRect(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
                return;
            }
            drawGradientBar(g, 0, animationFrame, 16, 0, 0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
            return;
        }
        if (screenState == 0) {
            g.setClip(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
        } else if (actionState == 8 && !endingAnimation) {
            String text = "GAME OVER";
            g.setClip(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
            g.setFont(GameMenuScreen.smallFont);
            g.setColor(0);
            g.fillRect(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
            if (battleMode == 0) {
            }
        } else {
            g.setClip(0, 0, viewWidth, viewHeight);
            // Fills the view black first when the map does not cover it.
            if (mapPixelWidth < viewWidth || mapPixelHeight < viewHeight) {
                g.setColor(0);
                g.fillRect(0, 0, viewWidth, viewHeight);
            }
            if (shaking) {
                int shakeX = MainCanvas.nextRandom() % 10;
                int shakeY = MainCanvas.nextRandom() % 4;
                g.translate(shakeX, shakeY);
                drawMap(g);
                g.translate(-shakeX, -shakeY);
            } else {
                drawMap(g);
            }

            // Units in state 3 are drawn as the FOG_TILE frame. The selected unit is skipped here
            // and drawn later on top.
            int size = units.size();
            for (int idx = 0; idx < size; idx++) {
                Unit unit;
                if ((unit = (Unit) units.elementAt(idx)).state == 3) {
                    mapBlockSprite.drawFrame(g, cameraX + unit.x, cameraY + unit.y, FOG_TILE);
                } else if (unit != selectedUnit) {
                    unit.draw(g, cameraX, cameraY);
                }
            }

            int size1 = units.size();
            for (int idx = 0; idx < size1; idx++) {
                ((Unit) units.elementAt(idx)).drawHealth(g, cameraX, cameraY);
            }

            // Each path step draws half a strip toward the previous tile and half toward the next
            // one, and the last step gets the end marker. With markerSize 8 the strip is 14 pixels
            // long.
            if (movePath != null) {
                g.setColor(0x0cb172);
                int pathW = 12 + markerSize / 4;
                int pathOff = 24 - pathW;
                int pathCount = movePath.size();
                for (int p = 0; p < pathCount; p++) {
                    short[] cur;
                    int curX = (cur = (short[]) movePath.elementAt(p))[0] * 24 + cameraX;
                    int curY = cur[1] * 24 + cameraY;
                    int midX = curX + 12;
                    int midY = curY + 12;
                    if (p != 0) {
                        short[] prev;
                        if ((prev = (short[]) movePath.elementAt(p - 1))[0] == cur[0] + 1) {
                            g.fillRect(curX + pathOff, midY - markerHalf, pathW, markerSize);
                        } else if (prev[0] == cur[0] - 1) {
                            g.fillRect(curX, midY - markerHalf, pathW, markerSize);
                        } else if (prev[1] == cur[1] + 1) {
                            g.fillRect(midX - markerHalf, curY + pathOff, markerSize, pathW);
                        } else if (prev[1] == cur[1] - 1) {
                            g.fillRect(midX - markerHalf, curY, markerSize, pathW);
                        }
                    }
                    if (p == pathCount - 1) {
                        g.setClip(0, 0, viewWidth, viewHeight);
                        pathEndSprite.paintFrame(g, midX, midY, (byte) 0);
                    } else {
                        short[] next;
                        if ((next = (short[]) movePath.elementAt(p + 1))[0] == cur[0] + 1) {
                            g.fillRect(curX + pathOff, midY - markerHalf, pathW, markerSize);
                        } else if (next[0] == cur[0] - 1) {
                            g.fillRect(curX, midY - markerHalf, pathW, markerSize);
                        } else if (next[1] == cur[1] + 1) {
                            g.fillRect(midX - markerHalf, curY + pathOff, markerSize, pathW);
                        } else if (next[1] == cur[1] - 1) {
                            g.fillRect(midX - markerHalf, curY, markerSize, pathW);
                        }
                    }
                }
            }

            if (selectedUnit != null) {
                selectedUnit.draw(g, cameraX, cameraY);
                selectedUnit.drawHealth(g, cameraX, cameraY);
            }

            if (cursorVisible) {
                cursorSprite.draw(g, cameraX, cameraY);
            }

            int popupCount = floatingTexts.size();
            for (int idx = 0; idx < popupCount; idx++) {
                Sprite popup;
                (popup = (Sprite) floatingTexts.elementAt(idx)).drawEffect(g, cameraX, cameraY + popup.offsetY);
            }
            g.setClip(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
            // The HUD tile box is 24 pixels plus a 4-pixel margin when HUD_HEIGHT is 32, and
            // chargeLevel pushes it down during the sweep.
            int panelTop = GameScreenBase.screenHeight - HUD_HEIGHT;
            GameMenuScreen.drawPanel(g, 0, panelTop, viewWidth, HUD_HEIGHT, (byte) 2, (byte) 2);
            g.setClip(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
            int margin = HUD_HEIGHT - 24 >> 1;
            int boxSize = 24 + margin * 2;
            int boxX = GameScreenBase.screenWidth - boxSize;
            int boxY = panelTop + chargeLevel;
            int barBottom = GameScreenBase.screenHeight - HUD_HEIGHT / 2 + chargeLevel;
            if (battleMode == 1) {
            }
            int nameX = 10;
            if (viewWidth <= 120) {
                nameX = 4;
            }
            // The hover unit's name and health appear in the HUD, with health shown times 10 and a
            // separate icon for leaders.
            if (hoverUnit != null) {
                g.setFont(GameMenuScreen.smallFont);
                g.setColor(0xffffff);
                g.drawString(hoverUnit.name, nameX + 6, barBottom - 5, 0);
                GameMenuScreen.arrowSprite.paintFrame(g, boxX / 2 + 8, barBottom - 4, (byte) 3);
                g.drawString(new StringBuffer().append("").append(hoverUnit.health * 10).toString(), boxX / 2 + 22, barBottom - 5, 0);
                if (hoverUnit.isLeader) {
                    GameMenuScreen.arrowSprite.paintFrame(g, nameX - 5 - 2, barBottom - 6, (byte) 10);
                } else {
                    GameMenuScreen.arrowSprite.paintFrame(g, nameX - 5 - 2, barBottom - 4, (byte) 1);
                }
            }
            g.setClip(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
            if (margin > 0) {
                drawPanel(graphics, boxX, boxY, boxSize, HUD_HEIGHT, 0, 10053171);
            }
            // The cursor tile is drawn in the HUD box through the same frame mapping as drawMap.
            int tileX = boxX + margin;
            int tileY = boxY + margin;
            if (tileMap[cursorCol][cursorRow] < 37) {
                mapBlockSprite.paintFrame(g, tileX, tileY, tileMap[cursorCol][cursorRow]);
            } else {
                mapBlockSprite.drawFrame(g, tileX, tileY, (int) getTileDisplayId(tileMap[cursorCol][cursorRow]));
            }
            g.setFont(GameMenuScreen.smallFont);
            // The round banner shows during the opening (turnPhase 2) and when a sweep starts
            // without a side change. Above 30 rounds it is not drawn.
            if (chargeLevel > 0 && !turnChanged && messageShown || turnPhase == 2) {
                if (turnPhase == 2) {
                    messageTimer++;
                    if (messageTimer > 5) {
                        turnPhase += 2;
                        messageShown = false;
                    }
                }
                if (turnNumber <= 30) {
                    StrategyScreen.drawHighlightBox(graphics, 0, GameScreenBase.screenHeight / 3 - 5, GameScreenBase.screenWidth, GameScreenBase.cellHeight + 8, false);
                    g.setColor(0xffffff);
                    g.drawString(new StringBuffer().append(turnLabels[0]).append(turnNumber).append("    ").toString(), GameScreenBase.screenWidth / 3, GameScreenBase.screenHeight / 3, 0);
                }
            }
            // The side banner shows while a side change is sliding in, or for message frames 6 to
            // 9 after the opening.
            if (chargeLevel > 0 && turnChanged || messageTimer > 5 && messageTimer < 10) {
                messageTimer++;
                messageShown = false;
                StrategyScreen.drawHighlightBox(graphics, 0, GameScreenBase.screenHeight / 3 - 5, GameScreenBase.screenWidth, GameScreenBase.cellHeight + 8, false);
                g.setColor(0xffffff);
                g.drawString(new StringBuffer().append(StrategyScreen.generalNames[StrategyScreen.FACTION_IDS[sideRaces[activeSide]]]).append(StrategyScreen.messages[StrategyScreen.MSG_START_ACTION]).toString(), GameScreenBase.screenWidth / 6, GameScreenBase.screenHeight / 3, 0);
            } else {
                turnChanged = false;
            }
            // Prints the defence value of the terrain under the cursor next to the tile box.
            MainCanvas.drawAlignedText(g, new StringBuffer().append(".").append(terrainDefense[getTerrainType(cursorCol, cursorRow)]).toString(), tileX + 24, tileY + 24, 0, 40);
            if (margin == 0) {
                g.setColor(0);
                g.drawRect(tileX, tileY, 24, 24);
            }
            if (actionState == 3 && targetUnits[attackIndex].state != 4) {
                int panelTopY = 0;
                // The attack info panel moves to the bottom when the cursor is in the upper half,
                // so it does not cover the target.
                if (cursorRow * 24 <= viewHeight / 2 - 24) {
                    panelTopY = viewHeight - infoPanelHeight + 2;
                }
                drawUnitInfoPanel(g, selectedUnit, targetUnits[attackIndex], panelTopY);
            }
        }
        if (loadingScreen || gameOverPending) {
            drawGradientBar(g, 0, 0, 16, loadingScreen ? 0 : 1, 0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
        }
    }

    /**
     * A two-halved strip with each unit's name and stat 1 of its general record.
     */
    public final void drawUnitInfoPanel(Graphics gfx, Unit left, Unit right, int top) {
        int height = infoPanelHeight - 2;
        gfx.setColor(3417644);
        gfx.setClip(0, top, viewWidth, height);
        gfx.fillRect(0, top, viewWidth, height);
        StrategyScreen.drawHighlightBox(gfx, 0, top, viewWidth / 2, height, false);
        StrategyScreen.drawHighlightBox(gfx, viewWidth / 2, top, viewWidth / 2, height, false);
        gfx.setFont(GameMenuScreen.smallFont);
        hudIconsSprite.drawFrame(gfx, viewWidth / 4 + 10, top + 9, 0);
        hudIconsSprite.drawFrame(gfx, viewWidth * 3 / 4 + 10, top + 9, 0);
        gfx.setColor(0xffffff);
        gfx.drawString(left.name, 2, top + 5, 0x14);
        gfx.drawString(right.name, viewWidth / 2 + 2, top + 5, 0x14);
        gfx.drawString(new StringBuffer().append("").append(StrategyScreen.generalStats[left.dataIndex][1]).toString(), viewWidth / 4 + 20 - 2, top + 5, 0x14);
        gfx.drawString(new StringBuffer().append("").append(StrategyScreen.generalStats[right.dataIndex][1]).toString(), (viewWidth * 3) / 4 + 20 - 2, top + 5, 0x14);
    }

    /**
     * Three nested rectangles: an outer frame, a border colour and a fill.
     */
    public static final void drawPanel(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setColor(4344163);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(fill);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    public final int countUnits(int filterType, int filterState, byte filterTeam) {
        int matched = 0;
        int size = units.size();
        for (int idx = 0; idx < size; idx++) {
            Unit unit = (Unit) units.elementAt(idx);
            if ((filterType == -1 || unit.type == filterType) && (filterState == -1 && unit.state != 3 || filterState == unit.state) && (filterTeam == -1 || unit.team == filterTeam)) {
                matched++;
            }
        }

        return matched;
    }

    /**
     * Human input counts only while input is enabled and this scene is the current one.
     */
    public final boolean isMyTurn() {
        return inputEnabled && GameScreenBase.gameApp.currentScene == this;
    }

    /**
     * Runs one step of the AI side per tick, moving through moveMode: pick a unit, preview, walk,
     * then attack, raise, capture or wait. When the queue is empty it ends the side's turn.
     */
    public final void updateUnitAction() {
        if (moveMode == 0) {
            rangedTarget = null;
        }
        // After the walk: with no target the unit captures, occupies or just ends its turn. With a
        // target it shows the range first (moveMode 5).
        if (moveMode == 4) {
            if (attackTarget == null && rangedTarget == null) {
                if (canCapture(selectedUnit.tileX, selectedUnit.tileY, selectedUnit)) {
                    int index = findSpawnIndex(selectedUnit.tileX, selectedUnit.tileY);
                    // If the unit stands on a different spawn point than the one it reserved, the
                    // reserved slot takes this point's old holder and this point records the unit.
                    if (reservedTile != -1 && reservedTile != index) {
                        occupants[reservedTile] = occupants[index];
                        occupants[index] = selectedUnit;
                    }
                    setTileState((int) selectedUnit.tileX, (int) selectedUnit.tileY, (int) sideCastleTile[selectedUnit.team]);
                    actionState = 1;
                    phaseStartTime = gameTime;
                } else if (canOccupyCastle(selectedUnit.tileX, selectedUnit.tileY, selectedUnit)) {
                    int index = findSpawnIndex(selectedUnit.tileX, selectedUnit.tileY);
                    if (reservedTile != -1 && reservedTile != index) {
                        occupants[reservedTile] = occupants[index];
                        occupants[index] = selectedUnit;
                    }
                    // Occupying turns an unowned terrain-8 tile into raw tileIdOffset.
                    setTileRaw((byte) tileIdOffset, selectedUnit.tileX, selectedUnit.tileY);
                    actionState = 0;
                    phaseStartTime = gameTime;
                } else {
                    actionState = 0;
                }
                selectedUnit.endTurn();
                selectedUnit = null;
                moveMode = 0;
            } else {
                // Shows the unit's range and points the cursor, red for an attack, for 500 ms
                // before acting.
                moveMode = 5;
                selectedUnit.markRange(moveRange, selectedUnit.tileX, selectedUnit.tileY);
                showingHighlight = true;
                showingMoveRange = true;
                actionTimer = gameTime;
                if (attackTarget != null) {
                    cursorSprite.setAnimation((byte) 1);
                    moveCursorTo(attackTarget.tileX, attackTarget.tileY);
                } else if (rangedTarget != null) {
                    moveCursorTo(rangedTarget.tileX, rangedTarget.tileY);
                }
            }
            cursorVisible = true;
            return;
        }
        // After the pause the attack starts, or the raise starts and the AI waits in moveMode 7.
        if (moveMode == 5) {
            if (gameTime - actionTimer >= 500L) {
                if (attackTarget != null) {
                    beginAttackOn(selectedUnit, attackTarget);
                } else if (rangedTarget != null) {
                    beginRaise(rangedTarget, activeSide);
                    rangedTarget = null;
                    moveMode = 7;
                    selectedUnit.endTurn();
                }
                showingMoveRange = false;
                showingHighlight = false;
                return;
            }
        } else if (moveMode == 7) {
            if (captureTarget == null) {
                moveMode = 0;
                actionState = 0;
                return;
            }
        } else if (moveMode == 6) {
            if (gameTime - actionTimer >= 1000L) {
                attackTarget = null;
                moveMode = 0;
                actionState = 0;
                return;
            }
        } else {
            // While walking, nothing happens here; selectUnit sets moveMode 4 when the walk ends.
            if (moveMode == 2) {
                return;
            }
            // Path preview: wait for the camera on the unit, show the range after 100 ms, put the
            // cursor on the goal and draw the path after 200 ms, then start the walk after 200 ms
            // more.
            if (moveMode == 3) {
                if (pathStage == 0) {
                    if (isCameraAt(selectedUnit.x + 12, selectedUnit.y + 12)) {
                        pathStage = 1;
                        actionTimer = gameTime;
                        return;
                    }
                } else if (pathStage == 1) {
                    if (gameTime - actionTimer >= 100L) {
                        showingMoveRange = true;
                        showingHighlight = false;
                        pathStage = 2;
                        actionState = 7;
                        actionTimer = gameTime;
                        return;
                    }
                } else if (pathStage == 2) {
                    if (gameTime - actionTimer >= 200L) {
                        cursorCol = bestTileX;
                        cursorRow = bestTileY;
                        cursorSprite.setPosition(bestTileX * 24, bestTileY * 24);
                        movePath = selectedUnit.buildPath(selectedUnit.tileX, selectedUnit.tileY, cursorCol, cursorRow);
                        pathStage = 3;
                        actionTimer = gameTime;
                        return;
                    }
                } else if (pathStage == 3 && gameTime - actionTimer >= 200L) {
                    movePath = null;
                    selectedUnit.moveTo(bestTileX, bestTileY, true);
                    moveMode = 2;
                    pathStage = 0;
                    actionState = 9;
                }
                return;
            }
            // With no units left, the side's turn ends through startMenuPhase unless a target was
            // found for planAiMove.
            if (sortedUnits.size() == 0) {
                Unit bestTarget = null;
                int bestScore = 6666;
                for (int i = 0; i < spawnPoints.length; i++) {
                    byte cx = spawnPoints[i][0];
                    byte cy = spawnPoints[i][1];
                    if (getTerrainType(cx, cy) == 9 && isOwnedByTeam(cx, cy, activeSide)) {
                        int enemies = 0;
                        for (int j = units.size() - 1; j >= 0; j--) {
                            Unit enemy = (Unit) units.elementAt(j);
                            if (sideTeam[enemy.team] != sideTeam[activeSide] && enemy.hasAbility((short) 16)) {
                                int dist;
                                if ((dist = Math.abs(enemy.tileX - cx) + Math.abs(enemy.tileY - cy)) < bestScore) {
                                    bestScore = dist;
                                }
                                enemies++;
                            }
                        }

                        if (enemies == 0) {
                            for (int k = 0; k < spawnPoints.length; k++) {
                                byte sx = spawnPoints[k][0];
                                byte sy = spawnPoints[k][1];
                                int dist;
                                if (getTerrainType(sx, sy) == 9 && !isOwnedByTeam(sx, sy, activeSide) && (dist = Math.abs(sx - cx) + Math.abs(sy - cy)) < bestScore) {
                                    bestScore = dist;
                                }
                            }
                        }
                    }
                }

                if (bestTarget != null) {
                    planAiMove(bestTarget);
                    return;
                }
                attackers = null;
                sortedUnits = null;
                startMenuPhase();
                return;
            }
            // A unit that blocked the last plan is planned first. The blocked unit stays in the
            // queue until a plan finishes without a blocker.
            Unit pick;
            if ((pick = pendingMove) == null) {
                pick = (Unit) sortedUnits.elementAt(0);
            }
            planAiMove(pick);
            if (pendingMove == null) {
                sortedUnits.removeElement(pick);
            }
        }
    }

    /**
     * Occupying needs ability 8 and a terrain-8 tile whose raw id is below tileIdOffset, the form
     * without an owner. The coordinates passed in are not used; the unit's own tile is checked.
     */
    public final boolean canOccupyCastle(int tileX, int tileY, Unit unit) {
        return unit.hasAbility((short) 8) && getTerrainType(unit.tileX, unit.tileY) == 8 && tileMap[unit.tileX][unit.tileY] < tileIdOffset;
    }

    /**
     * Returns the first spawn point on the tile, or -1.
     */
    public final int findSpawnIndex(int tileX, int tileY) {
        for (int i = 0; i < spawnPoints.length; i++) {
            if (spawnPoints[i][0] == tileX && spawnPoints[i][1] == tileY) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A state-4 target is blown up after the explosionTimer countdown and ends the turn at once.
     * Any other target starts the two-step exchange in actionState 6.
     */
    public final void beginAttackOn(Unit attackerUnit, Unit target) {
        if (target.state == 4) {
            dyingUnit = target;
            spawnEffect(redSparkSprite, dyingUnit.x, dyingUnit.y, 0, 0, 1, 50);
            explosionTimer = 6;
            selectedUnit.endTurn();
            actionState = 0;
            resetSelection();
            cursorSprite.setAnimation((byte) 0);
            if (sideControl[activeSide] == 0) {
                actionTimer = gameTime;
                moveMode = 6;
                return;
            }
        } else {
            actionState = 6;
            attackStep = 0;
            cursorSprite.setAnimation((byte) 0);
            attacker = attackerUnit;
            defender = target;
        }
    }

    /**
     * Clears the selection and the range grid; targetUnits becomes empty instead of null.
     */
    public final void resetSelection() {
        attackIndex = 0;
        selectedUnit = null;
        targetUnits = new Unit[0];
        fillGrid(moveRange, 0);
        showingMoveRange = false;
        showingHighlight = false;
    }

    /**
     * Covers mapCols by mapRows, so the grid must be at least that size.
     */
    public final void fillGrid(byte[][] grid, int value) {
        for (int col = 0; col < mapCols; col++) {
            for (int row = 0; row < mapRows; row++) {
                grid[col][row] = (byte) value;
            }
        }
    }

    /**
     * Four sparks start 8 pixels off each corner of the target and move inward.
     */
    public final void beginRaise(Unit target, byte side) {
        captureTarget = target;
        pendingDirection = side;
        spawnEffect(sparkSprite, target.x - 8, target.y - 8, 1, 1, 3, 50);
        spawnEffect(sparkSprite, target.x + 8, target.y - 8, -1, 1, 3, 50);
        spawnEffect(sparkSprite, target.x - 8, target.y + 8, 1, -1, 3, 50);
        spawnEffect(sparkSprite, target.x + 8, target.y + 8, -1, -1, 3, 50);
        captureStartTime = gameTime;
    }

    /**
     * True when the camera is exactly where the clamp for that point would put it.
     */
    public final boolean isCameraAt(int pixelX, int pixelY) {
        return cameraX == clampCameraX(pixelX) && cameraY == clampCameraY(pixelY);
    }

    // AI: picks a goal for the unit and the best reachable tile and action towards it
    public final void planAiMove(Unit unit) {
        // The unit's reachable tiles go into moveRange first, since the tile sweep below only
        // rates tiles that are marked there.
        selectedUnit = unit;
        cursorVisible = true;
        fillGrid(moveRange, 0);
        selectedUnit.markMove(moveRange);
        showingMoveRange = false;
        attackers = collectUnits(0, -1, activeSide);
        int entry = 0;
        // One row for each own type-0 unit, then for each leader slot, then for each spawn point.
        // entry counts through the rows in that order.
        attackScores = new int[sideLeaders.length + attackers.length + spawnPoints.length][5];
        maxScore = 0;
        int minDistance = 10000;
        targetCol = -1;
        targetRow = -1;
        targetIndex = -1;
        reservedTile = -1;
        // Rates possible goals. Own units count only while the side's leader lives; a unit scores
        // from the targets that candidate.findTargetsIn finds around it.
        for (int i = 0; i < attackers.length + sideLeaders.length; i++) {
            Unit candidate = null;
            if (i >= attackers.length) {
                if ((candidate = sideLeaders[i - attackers.length]) != null) {
                    if (candidate.state == 3) {
                        candidate = null;
                    } else if (sideTeam[candidate.team] != sideTeam[activeSide] && sideLeaders[activeSide] == null) {
                        attackScores[entry][2] += candidate.scoreAt(candidate.tileX, candidate.tileY, null) * 2;
                    } else if (roundsElapsed >= 15 && sideTeam[candidate.team] != sideTeam[activeSide] && countUnits(-1, -1, candidate.team) < 4 && countUnits(-1, -1, activeSide) >= 8) {
                        attackScores[entry][2] += candidate.scoreAt(candidate.tileX, candidate.tileY, null) * 2;
                    } else if (candidate.team != activeSide) {
                        candidate = null;
                    }
                }
            } else if (sideLeaders[activeSide] != null) {
                candidate = attackers[i];
            }
            if (candidate != null) {
                attackScores[entry][0] = candidate.tileX;
                attackScores[entry][1] = candidate.tileY;
                if (candidate.team == activeSide) {
                    Unit[] nearby = candidate.findTargetsIn(candidate.tileX, candidate.tileY, 1, 5, (byte) 0);
                    for (int k = 0; k < nearby.length; k++) {
                        if (nearby[k].state != 4) {
                            attackScores[entry][2] += nearby[k].scoreAt(nearby[k].tileX, nearby[k].tileY, candidate);
                        }
                    }
                }
                // A goal with a positive score gets a penalty of its own scoreAt plus its
                // scoreBonus, and a distance from the unit of at least 1.
                if (attackScores[entry][2] > 0) {
                    attackScores[entry][4] += candidate.scoreAt(candidate.tileX, candidate.tileY, null);
                    attackScores[entry][4] += candidate.scoreBonus;
                    if (attackScores[entry][2] > maxScore) {
                        maxScore = attackScores[entry][2];
                    }
                    attackScores[entry][3] = Math.abs(candidate.tileX - unit.tileX) + Math.abs(candidate.tileY - unit.tileY);
                    if (attackScores[entry][3] < 1) {
                        attackScores[entry][3] = 1;
                    }
                    if (attackScores[entry][3] < minDistance) {
                        minDistance = attackScores[entry][3];
                    }
                } else {
                    attackScores[entry][2] = -6666;
                }
            } else {
                attackScores[entry][2] = -6666;
            }
            entry++;
        }
        int nearestCapture = 666;
        int nearestRetreat = 666;
        int captureIndex = -1;
        int retreatIndex = -1;
        // Spawn points are rated as goals, and the nearest capture and retreat points are tracked
        // at the same time.
        for (int i = 0; i < spawnPoints.length; i++) {
            byte sx = spawnPoints[i][0];
            byte sy = spawnPoints[i][1];
            byte terrain = getTerrainType(sx, sy);
            boolean ownCastle = isCastleTileOf(sx, sy, unit.team);
            attackScores[entry][2] = -6666;
            // Only the side's own castle or a point reserved by some unit is rated as a goal.
            if (ownCastle || occupants[i] != null) {
                Unit[] nearby = unit.findTargetsIn(sx, sy, 1, 5, (byte) 0);
                attackScores[entry][0] = sx;
                attackScores[entry][1] = sy;
                attackScores[entry][2] = 0;
                for (int k = 0; k < nearby.length; k++) {
                    if (nearby[k].state != 4) {
                        if (occupants[i] != null && !ownCastle) {
                            attackScores[entry][2] += nearby[k].scoreAt(nearby[k].tileX, nearby[k].tileY, null);
                        } else if (terrain == 8 && nearby[k].hasAbility((short) 8) || terrain == 9 && nearby[k].hasAbility((short) 16)) {
                            attackScores[entry][2] += nearby[k].scoreAt(nearby[k].tileX, nearby[k].tileY, null);
                        }
                    }
                }
                // A point reserved by another side's unit with nobody useful nearby gets score 100
                // but a 2000 penalty.
                if (attackScores[entry][2] == 0) {
                    if (occupants[i] != null && !ownCastle) {
                        attackScores[entry][2] = 100;
                        attackScores[entry][4] += 2000;
                    } else {
                        attackScores[entry][2] = -6666;
                    }
                }
                if (attackScores[entry][2] != -6666) {
                    attackScores[entry][4] += unitPriority[i];
                    if (attackScores[entry][2] > maxScore) {
                        maxScore = attackScores[entry][2];
                    }
                    attackScores[entry][3] = Math.abs(sx - unit.tileX) + Math.abs(sy - unit.tileY);
                    if (attackScores[entry][3] < 1) {
                        attackScores[entry][3] = 1;
                    }
                    if (attackScores[entry][3] < minDistance) {
                        minDistance = attackScores[entry][3];
                    }
                }
            }
            // A retreat point is an owned point that is empty or held by the unit's own side, and
            // the nearest one wins.
            if (isOwnedByTeam(sx, sy, sideTeam[unit.team])) {
                Unit occupant;
                int dist;
                if (((occupant = findUnitAt(sx, sy, (byte) 0, (byte) -1)) == null || occupant.team == unit.team)
                        && (dist = Math.abs(sx - unit.tileX) + Math.abs(sy - unit.tileY)) < nearestRetreat) {
                    retreatIndex = i;
                    nearestRetreat = dist;
                }
            } else if ((occupants[i] == null || occupants[i] == unit)
                    && (terrain == 8 && unit.hasAbility((short) 8) || terrain == 9 && unit.hasAbility((short) 16))) {
                // A point the unit can capture and that nobody else has reserved is a capture
                // candidate. If it is reachable this turn and free, it is also a retreat point.
                int dist;
                if ((dist = Math.abs(sx - unit.tileX) + Math.abs(sy - unit.tileY)) < nearestCapture) {
                    captureIndex = i;
                    nearestCapture = dist;
                }
                Unit occupant = findUnitAt(sx, sy, (byte) 0, (byte) -1);
                if (dist < nearestRetreat && moveRange[sx][sy] > 0 && (occupant == null || occupant.team == unit.team)) {
                    retreatIndex = i;
                    nearestRetreat = dist;
                }
            }
            entry++;
        }
        // Units under 50 health retreat; otherwise, while the leader lives, capable units go for
        // the nearest capture; otherwise the best rated goal wins.
        if (unit.health < 50 && retreatIndex != -1) {
            if (retreatIndex == captureIndex) {
                reservedTile = captureIndex;
            }
            occupants[retreatIndex] = unit;
            targetCol = spawnPoints[retreatIndex][0];
            targetRow = spawnPoints[retreatIndex][1];
            fillGrid(distanceMap, 0);
            Unit.spreadMove(distanceMap, targetCol, targetRow, 10, -1, unit.type, activeSide, false);
        } else if (sideLeaders[activeSide] != null && captureIndex != -1 && (unit.hasAbility((short) 8) || unit.hasAbility((short) 16))) {
            reservedTile = captureIndex;
            occupants[captureIndex] = unit;
            targetCol = spawnPoints[captureIndex][0];
            targetRow = spawnPoints[captureIndex][1];
            fillGrid(distanceMap, 0);
            Unit.spreadMove(distanceMap, targetCol, targetRow, 10, -1, unit.type, activeSide, false);
        } else {
            int best = -1;
            int bestScore = -6666;
            for (int i = 0; i < entry; i++) {
                if (attackScores[i][2] > -6666) {
                    if (attackScores[i][2] > 0) {
                        // Scores are scaled by how near the goal is: score 300 at distance 6 with
                        // a nearest distance of 2 becomes 100, and then the penalty is subtracted.
                        attackScores[i][2] = attackScores[i][2] * minDistance / attackScores[i][3];
                    }
                    attackScores[i][2] -= attackScores[i][4];
                    if (attackScores[i][2] > bestScore) {
                        bestScore = attackScores[i][2];
                        best = i;
                    }
                }
            }
            // The chosen goal's penalty grows by this unit's value, so later units this turn
            // spread to other goals.
            if (best != -1) {
                int value = unit.scoreAt(unit.tileX, unit.tileY, null);
                if (best < attackers.length) {
                    attackers[best].scoreBonus += value;
                } else if (best < sideLeaders.length + attackers.length) {
                    sideLeaders[best - attackers.length].scoreBonus += value;
                } else {
                    targetIndex = best - sideLeaders.length - attackers.length;
                    unitPriority[targetIndex] += value;
                }
                targetCol = attackScores[best][0];
                targetRow = attackScores[best][1];
                fillGrid(distanceMap, 0);
                Unit.spreadMove(distanceMap, targetCol, targetRow, 10, -1, unit.type, activeSide, false);
            }
        }
        // Rates every reachable tile that is free, the unit's own, or held by a ready friend (when
        // no block is being resolved). For each it tries attacking, raising with ability 32, or
        // simply standing, and keeps the best.
        int bestValue = -10000;
        int cols = moveRange.length;
        for (int x = 0; x < cols; x++) {
            int rows = moveRange[x].length;
            for (int y = 0; y < rows; y++) {
                Unit occupant;
                if (moveRange[x][y] > 0 && ((occupant = findUnitAt(x, y, (byte) 0, (byte) -1)) == null || occupant == unit
                        || pendingMove == null && occupant.team == unit.team && occupant.state == 0)) {
                    // A unit with ability 512 attacks only from its current tile.
                    if (!unit.hasAbility((short) 512) || occupant == unit) {
                        Unit[] targets = unit.findTargets(x, y, (byte) 0);
                        for (int k = 0; k < targets.length; k++) {
                            int value;
                            if ((value = scoreTile(unit, x, y, targets[k], null)) > bestValue) {
                                rangedTarget = null;
                                attackTarget = targets[k];
                                bestValue = value;
                                bestTileX = x;
                                bestTileY = y;
                            }
                        }
                    }
                    if (unit.hasAbility((short) 32)) {
                        targetUnits = unit.findTargets(x, y, (byte) 1);
                        for (int k = 0; k < targetUnits.length; k++) {
                            int value;
                            if ((value = scoreTile(unit, x, y, null, targetUnits[k])) > bestValue) {
                                attackTarget = null;
                                rangedTarget = targetUnits[k];
                                bestValue = value;
                                bestTileX = x;
                                bestTileY = y;
                            }
                        }
                    }
                    int value;
                    if ((value = scoreTile(unit, x, y, null, null)) > bestValue) {
                        attackTarget = null;
                        rangedTarget = null;
                        bestValue = value;
                        bestTileX = x;
                        bestTileY = y;
                    }
                }
            }
        }
        // Records how close the chosen tile gets to the reserved point, which scoreTile later
        // checks against other holders.
        if (reservedTile != -1) {
            unitActionCount[reservedTile] = (byte) (10 - distanceMap[bestTileX][bestTileY]);
        }
        pendingMove = null;
        Unit blocker;
        // A different unit on the chosen tile becomes pendingMove, and planning restarts with it
        // on the next step.
        if ((blocker = findUnitAt(bestTileX, bestTileY, (byte) 0, (byte) -1)) != null && blocker != unit) {
            pendingMove = blocker;
            moveMode = 0;
            return;
        }
        // The cursor jumps to the unit and the camera follows it into the path preview (moveMode
        // 3).
        moveCursorTo(unit.tileX, unit.tileY);
        cameraTarget = unit;
        moveMode = 3;
    }

    // AI: rates standing on the tile and attacking enemy or raising fallen from there
    public final int scoreTile(Unit unit, int tileX, int tileY, Unit enemy, Unit fallen) {
        try {
            int score = 0;
            // Goal terms apply only while a point is reserved and the unit's leader lives. A tile
            // with a positive depth scores 100 + 10 × depth; elsewhere it scores the distance
            // gained toward the goal.
            if (reservedTile != -1 && sideLeaders[unit.team] != null) {
                if (targetCol != -1) {
                    if (distanceMap[tileX][tileY] > 0) {
                        score = 0 + (100 + 100 * distanceMap[tileX][tileY] / 10);
                    } else {
                        // For example, with the goal 10 tiles from the unit and 6 from this tile,
                        // and movePoints 5, the score is 100 × 4 / 4 = 100.
                        score = 0 + 100
                                * (Math.abs(targetCol - unit.tileX) + Math.abs(targetRow - unit.tileY) - (Math.abs(targetCol - tileX) + Math.abs(targetRow - tileY)))
                                / (Unit.movePoints[unit.type] - 1);
                        if (terrainMoveCost[getTerrainType(tileX, tileY)] <= 1) {
                            score += 20;
                        }
                    }
                }
                // Without an enemy, a tile the team does not own earns +300 for a terrain-9
                // capture with ability 16, or +200 for terrain 8 or raw 27 with ability 8.
                if (enemy == null && !isOwnedByTeam(tileX, tileY, sideTeam[unit.team])) {
                    if (unit.hasAbility((short) 16) && getTerrainType(tileX, tileY) == 9) {
                        score += 300;
                    } else if (unit.hasAbility((short) 8) && (getTerrainType(tileX, tileY) == 8 || tileMap[tileX][tileY] == 27)) {
                        score += 200;
                    }
                }
            }
            // Type bonuses: type 2 gains 25 on terrain 5, type 3 gains 100 for a raise, and type 4
            // gains 25 per unit found around the tile when raising.
            switch (unit.type) {
                case 2:
                    if (getTerrainType(tileX, tileY) == 5) {
                        score += 25;
                    }
                    break;
                case 3:
                    if (fallen != null) {
                        score += 100;
                    }
                    break;
                case 4: {
                    Unit[] nearby = unit.findTargetsIn(tileX, tileY, 1, 2, (byte) 2);
                    if (fallen != null) {
                        score += 25 * nearby.length;
                    }
                    break;
                }
                default:
                    break;
            }
            if (enemy != null) {
                // A state-4 enemy is worth half the unit's scoreAt, and only on an owned spawn
                // point that nobody has reserved.
                if (enemy.state == 4) {
                    int enemyOwner = getTileValue(enemy.tileX, enemy.tileY);
                    int spawnIndex = findSpawnIndex(enemy.tileX, enemy.tileY);
                    if (enemyOwner != 0 && spawnIndex != -1 && occupants[spawnIndex] == null) {
                        score += unit.scoreAt(tileX, tileY, enemy) / 2;
                    }
                } else {
                    // Without a counter the attack is worth double the unit's scoreAt; otherwise
                    // 1.5 times, minus the enemy's reply. Types 9 and 11 add 25 and 100.
                    if (!enemy.canAttackFrom(unit, tileX, tileY)) {
                        score += unit.scoreAt(tileX, tileY, enemy) * 2;
                    } else {
                        score += unit.scoreAt(tileX, tileY, enemy) * 3 / 2 - enemy.scoreAt(tileX, tileY, unit);
                    }
                    if (enemy.type == 9) {
                        score += 25;
                    } else if (enemy.type == 11) {
                        score += 100;
                    }
                }
            }
            // Terrain defence is added, and an owned tile adds the unit's missing health.
            int total = score + terrainDefense[getTerrainType(tileX, tileY)];
            if (unit.health < 100 && isOwnedByTeam(tileX, tileY, sideTeam[unit.team])) {
                total += 100 - unit.health;
            }
            int owner = getTileValue(tileX, tileY);
            lastTileIndex = owner;
            // The goal depth is capped at 10 - movePoints / 2. For example, movePoints 6 gives a
            // cap of 7, so depth 9 adds 50 + 100 = 150.
            if (distanceMap[tileX][tileY] > 0) {
                int depth = distanceMap[tileX][tileY];
                int cap = 10 - Unit.movePoints[unit.type] / 2;
                if (depth > cap) {
                    depth = cap;
                }
                total += 50 + 100 * depth / cap;
            } else if (targetCol != -1) {
                total += 50 * (Math.abs(targetCol - unit.tileX) + Math.abs(targetRow - unit.tileY) - (Math.abs(targetCol - tileX) + Math.abs(targetRow - tileY)))
                        / (Unit.movePoints[unit.type] - 1);
            }
            // Tiles whose owner value is 2 score 0.
            if (owner == 2) {
                return 0;
            }
            Unit holder;
            // Another ready unit holding this owner's slot that can still reach it in time costs
            // 200.
            if (owner != -1 && (holder = occupants[owner]) != null && holder != unit && holder.state == 0 && unitActionCount[owner] < Unit.movePoints[holder.type]) {
                total -= 200;
            }
            // Adds 20 times the distance travelled, divided by movePoints - 1. For example, 4
            // tiles with movePoints 5 adds 20.
            return total + 20 * (Math.abs(tileX - unit.tileX) + Math.abs(tileY - unit.tileY)) / (Unit.movePoints[unit.type] - 1);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("  ").append(lastTileIndex).append("  : ").append(occupants.length).toString());
            e.printStackTrace();
            System.out.println("m_i_cIIcc");
            return 0;
        }
    }

    /**
     * Ends the side's actions by starting the sweep; the round banner comes up on every second
     * call.
     */
    public final void startMenuPhase() {
        sweepPhase = 0;
        chargeLevel = 0;
        actionState = 4;
        phaseStartTime = gameTime;
        turnPhase++;
        if (turnPhase % 2 == 0) {
            messageShown = true;
        }
    }

    /**
     * Saves the cursor, moves to the next side and skips sides with control 2. It then makes every
     * living unit ready again and clears the per-turn AI state.
     */
    public final void advanceToNextSide() {
        sideLastPosition[activeSide][0] = (byte) cursorCol;
        sideLastPosition[activeSide][1] = (byte) cursorRow;
        roundsElapsed++;
        activeSide = (byte) ((activeSide + 1) % sideCount);
        turnChanged = true;
        if (sideControl[activeSide] == 2) {
            advanceToNextSide();
            return;
        }
        // Units with negative health are removed; the others get state 0, their scoreBonus
        // cleared, and status 2 removed if they belong to the new side.
        for (int idx = units.size() - 1; idx >= 0; idx--) {
            Unit unit;
            if ((unit = (Unit) units.elementAt(idx)).health < 0) {
                unit.remove();
            } else {
                unit.state = 0;
                if ((unit.statusFlags & 1) != 0 && unit.moveTurn == activeSide) {
                    unit.removeStatus((byte) 1);
                }
                if (unit.team == activeSide) {
                    unit.removeStatus((byte) 2);
                }
                unit.scoreBonus = 0;
            }
        }

        for (int r = 0; r < tileMap.length; r++) {
            for (int c = 0; c < tileMap[r].length; c++) {
                if (!isCastleTileOf(r, c, activeSide)) {
                }
            }
        }
        for (int i = 0; i < spawnPoints.length; i++) {
            unitPriority[i] = 0;
        }
        // A human side gets its cursor back where it left it.
        if (sideControl[activeSide] == 1) {
            moveCursorTo(sideLastPosition[activeSide][0], sideLastPosition[activeSide][1]);
        }
        needsRefresh = true;
        // AI sides get a fresh queue; human sides get the base unit speed back.
        if (sideControl[activeSide] == 0) {
            sortUnitsByPriority();
        } else {
            Unit.speed = Unit.baseSpeed;
        }
        // A side with no ready units and no castles is passed over at once.
        if (countUnits(-1, 0, activeSide) <= 0 && countCastles(activeSide) == 0) {
            advanceToNextSide();
        }
    }

    /**
     * Counts the first baseCount bases owned by the given team.
     */
    public final int countCastles(int side) {
        int count = 0;
        for (int i = 0; i < baseCount; i++) {
            if (isOwnedByTeam(castlePositions[i][0], castlePositions[i][1], side)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Runs when a walk ends. A human unit gets the post-move menu (actionState 5); an AI unit goes
     * on in moveMode 4.
     */
    public final void selectUnit(Unit unit) {
        cameraTarget = null;
        fillGrid(moveRange, 0);
        showingMoveRange = false;
        if (sideControl[activeSide] == 1) {
            scrollStepMin = 1;
            cursorVisible = true;
            cursorSprite.setAnimation((byte) 0);
            actionState = 5;
            showActionMenu(buildActionMenu(unit, (byte) 0), unit);
            return;
        }
        if (sideControl[activeSide] == 0) {
            moveMode = 4;
            actionState = 0;
        }
    }

    /**
     * Builds the action codes for the unit. Mode 1 means before moving and ends with MOVE; mode 0
     * means after moving and ends with END MOVE. For example, a unit with a target before moving
     * gets {3, 5}.
     */
    public final byte[] buildActionMenu(Unit unit, byte mode) {
        int count = 0;
        byte[] actions = new byte[actionNamesEn.length];
        if (canCapture(unit.tileX, unit.tileY, unit)) {
            actions[count++] = 1;
        }
        // Type-7 units are offered ATTACK only before moving, and any unit needs skills and at
        // least one target.
        if ((mode == 1 || unit.type != 7) && unit.skills.length > 0 && unit.findTargets(unit.tileX, unit.tileY, (byte) 0).length > 0) {
            actions[count++] = 3;
        }
        if (mode == 1) {
            actions[count++] = 5;
        } else {
            actions[count++] = 6;
        }
        byte[] trimmed = new byte[count];
        System.arraycopy(actions, 0, trimmed, 0, count);
        if (unit.type == 3) {
            System.out.println(new StringBuffer().append("\u547d\u4ee4\u884c\u63d0\u793a\uff1a").append(trimmed.length).toString());
        }
        return trimmed;
    }

    public final boolean canCapture(int tileX, int tileY, Unit unit) {
        // A unit with ability 8 can take a foreign ownable terrain 8 tile, and a leader a
        // foreign terrain 9 tile. Only the unit's own tile is examined.
        try {
            if (unit.hasAbility((short) 8) && getTerrainType(unit.tileX, unit.tileY) == 8 && tileMap[unit.tileX][unit.tileY] >= tileIdOffset && !isOwnedByTeam(unit.tileX, unit.tileY, sideTeam[unit.team])) {
                return true;
            }
            return unit.isLeader && getTerrainType(unit.tileX, unit.tileY) == 9 && !isOwnedByTeam(unit.tileX, unit.tileY, sideTeam[unit.team]);
        } catch (Exception e) {
            System.out.println("#######################?");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Ends the exchange. A dead combatant becomes deadUnit, and the defender takes precedence when
     * both die. A survivor that returns true from tryLevelUp goes to deadUnits.
     */
    public final void handleUnitDeath() {
        resetSelection();
        if (attacker.health <= 0) {
            deadUnit = attacker;
        } else if (attacker.tryLevelUp()) {
            deadUnits.addElement(attacker);
        }
        if (defender.health <= 0) {
            deadUnit = defender;
        } else {
            // An attacker with ability 128 gives a surviving defender status 1.
            if (attacker.hasAbility((short) 128)) {
                spawnEffect(sparkSprite, defender.x, defender.y, 0, 0, 1, 50);
                defender.addStatus((byte) 1);
            }
            if (defender.tryLevelUp()) {
                deadUnits.addElement(defender);
            }
        }
        if (deadUnit != null) {
            System.out.println("\u6709\u4eba\u6b7b\u4e86  \u771f\u80cc");
            moveCursorTo(deadUnit.tileX, deadUnit.tileY);
            spawnEffect(sparkSprite, deadUnit.x, deadUnit.y, 0, 0, 1, 50);
        }
        lastDeathTime = gameTime;
        // An AI side pauses 1000 ms before the next unit.
        if (sideControl[activeSide] == 0) {
            actionTimer = gameTime;
            moveMode = 6;
        }
        cursorSprite.setAnimation((byte) 0);
        actionState = 0;
        attacker.endTurn();
        defender = null;
        attacker = null;
    }

    /**
     * A smoke puff, five spreading puffs with random rise and lifetime, and a spark at the unit.
     */
    public final void spawnExplosion(Unit unit) {
        int y = unit.y + 24;
        spawnEffect(smokeSprite, unit.x, y - smokeSprite.height, 0, -2, 1, 100);
        for (int i = 0; i < 5; i++) {
            spawnEffect(bSmokeSprite, unit.x, y - bSmokeSprite.height, -2 + i, MainCanvas.randomRange(-4, -1), 1, 50 + 50 * MainCanvas.randomBelow(4));
        }
        spawnEffect(sparkSprite, unit.x, unit.y, 0, 0, 1, 100);
    }

    /**
     * True when the camera sits where centring on the tile would put it.
     */
    public final boolean isAtTile(int tileX, int tileY) {
        return isCameraAt(tileX * 24 + 12, tileY * 24 + 12);
    }

    /**
     * Settles both blows at once, with a counter only if the defender reaches the attacker, then
     * switches to screenState 2.
     */
    public final void startCombat(Unit attacker, Unit defender) {
        try {
            System.gc();
            panelY = viewHeight - infoPanelHeight;
            inCombat = true;
            animationFrame = 0;
            finishedMoving = false;
            this.attacker = attacker;
            this.defender = defender;
            attacker.attackUnit(defender);
            if (defender.canAttackFrom(attacker, attacker.tileX, attacker.tileY)) {
                defender.attackUnit(attacker);
                counterAttack = true;
            } else {
                counterAttack = false;
            }
            screenState = 2;
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("i_a(h h1)_up");
        }
    }

    /**
     * A leading code 0 is dropped, and a list holding only 0 opens nothing. Each code is then
     * turned into its command key and display label.
     */
    public final void showActionMenu(byte[] actions, Unit unit) {
        byte[] actionList = actions;
        if (actions[0] == 0 && actions.length == 1) {
            return;
        }
        if (actions[0] == 0) {
            actionList = new byte[actions.length - 1];
            for (int i = 0; i < actions.length - 1; i++) {
                actionList[i] = actions[i + 1];
            }
        }
        menuItems = new String[actionList.length];
        displayLabels = new String[actionList.length];
        for (int i = 0; i < actionList.length; i++) {
            menuItems[i] = actionNamesEn[actionList[i]];
            displayLabels[i] = actionLabels[actionList[i]];
        }
        menuOpen = true;
    }

    /**
     * Dispatches on the command key. ATTACK assumes targets exist, which buildActionMenu ensures
     * by offering it only when findTargets is not empty.
     */
    public final void handleMenuAction(String label) {
        if (label.equals("MOVE")) {
            suppressMove = false;
            selectForMove(selectedUnit);
            return;
        }
        // Remembers the current state for cancel, lists targets, highlights the range in red and
        // puts the cursor on the first target.
        if (label.equals("ATTACK")) {
            fillGrid(moveRange, 0);
            previousState = actionState;
            actionState = 3;
            needsRefresh = true;
            targetUnits = selectedUnit.findTargets(selectedUnit.tileX, selectedUnit.tileY, (byte) 0);
            attackIndex = 0;
            showingMoveRange = true;
            showingHighlight = true;
            selectedUnit.markRange(moveRange, selectedUnit.tileX, selectedUnit.tileY);
            cursorSprite.setAnimation((byte) 1);
            moveCursorTo(targetUnits[attackIndex].tileX, targetUnits[attackIndex].tileY);
            attackPending = true;
            attackMode = true;
            return;
        }
        // Ends the unit's turn without further action.
        if (label.equals("END MOVE")) {
            actionState = 0;
            selectedUnit.endTurn();
            resetSelection();
            return;
        }
        // The turn menu entries open the confirmation dialog, for end turn or retreat.
        if (label.equals(turnLabels[0])) {
            showingMenu = true;
            menuChoiceSecond = false;
            return;
        }
        if (label.equals(turnLabels[1])) {
            menuChoiceSecond = true;
            showingMenu = true;
            return;
        }
        // Resets the unit's tile to raw tileIdOffset and ends its turn.
        if (label.equals("REPAIR")) {
            setTileRaw((byte) tileIdOffset, selectedUnit.tileX, selectedUnit.tileY);
            actionState = 0;
            selectedUnit.endTurn();
            return;
        }
        // Capturing sets the tile to the unit's side and shows actionState 1 for one tick; the
        // turn ends either way.
        if (label.equals("OCCUPY")) {
            if (canCapture(selectedUnit.tileX, selectedUnit.tileY, selectedUnit)) {
                setTileState((int) selectedUnit.tileX, (int) selectedUnit.tileY, (int) sideCastleTile[selectedUnit.team]);
                actionState = 1;
                phaseStartTime = gameTime;
            }
            selectedUnit.endTurn();
            return;
        }
        // Lists the fallen units in reach and shows the range; the choice is confirmed in update.
        if (label.equals("RAISE")) {
            actionState = 2;
            targetUnits = selectedUnit.findTargets(selectedUnit.tileX, selectedUnit.tileY, (byte) 1);
            showingMoveRange = true;
            showingHighlight = true;
            selectedUnit.markRange(moveRange, selectedUnit.tileX, selectedUnit.tileY);
            attackPending = true;
            return;
        }
    }

    /**
     * Marks where the unit can move and switches to move selection (actionState 7) with the cursor
     * in its move animation; cancel works unless suppressMove is set.
     */
    public final void selectForMove(Unit unit) {
        attackMode = true;
        attackPending = !suppressMove;
        moveCountdown = 12;
        actionState = 7;
        needsRefresh = true;
        fillGrid(moveRange, 0);
        unit.markMove(moveRange);
        showingMoveRange = true;
        showingHighlight = false;
        cursorSprite.setAnimation((byte) 2);
    }

}
