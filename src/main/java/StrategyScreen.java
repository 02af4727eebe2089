import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class StrategyScreen extends GameScreenBase {
  /**
   * Horizontal position of the sliding list panel. It is set to screenWidth when a command panel
   * opens, reduced by 40 each tick in update, and clamped at 2 by drawSlidePanel, which also ends
   * the slide. The list panels draw their rows only once it is 5 or less.
   */
  int slideOffset;
  int frameCounter;
  short tickCounter;
  boolean slidingIn;
  /**
   * Index into the active computer faction's city list of the next city that selectNextCity
   * processes; update resets it to 0 whenever the turn passes to another faction.
   */
  byte groupCursor = 0;
  /**
   * While true, update does nothing, paint shows only the map, the header and dialogLines, and
   * handleKey pages through the dialog before any other handling.
   */
  boolean dialogOpen = false;
  /**
   * showingInfo and gameEnded make handleKey call returnToTitle when the dialog closes. They are
   * set when the player's faction has no cities left and when it holds all cities.
   */
  boolean showingInfo = false;
  boolean gameEnded = false;
  public static final byte SPEED_NORMAL = 1;
  public static final byte SPEED_FAST = 2;
  public static final byte TURN_LIMIT = 10;
  public static final byte MAX_GOLD = 100;
  public static final int BOTTOM_PANEL_Y = 92;
  public static final byte MODE_NONE = 0;
  public static final byte MODE_MOVE = 1;
  public static final byte MODE_SEARCH = 2;
  public static final byte MODE_DEVELOP = 3;
  public static final byte MODE_RECRUIT = 4;
  public static final byte MODE_TRAIN = 5;
  public static final byte MODE_REST = 6;
  public static final byte MODE_CAPTURE = 7;
  public static final byte MODE_INFO = 8;
  public static final byte MODE_MANAGE = 9;
  public static final byte MODE_PLAN = 10;
  public static final byte DEFAULT_SPEED = 1;
  /**
   * Percent filled in the loading bar that paint draws while screenState is 0; initGame sets it to
   * 10, 30, 50, 75 and 100 through setProgress.
   */
  public int loadProgress;
  public byte prevSelection = 0;
  /**
   * Number of rows shown at once in the scrolling general lists. Every list panel except
   * drawRecruitPanel draws a scroll arrow when its list holds at least this many entries.
   */
  public byte visibleRows = 3;
  /**
   * Lines per page of dialogLines and messageLines. The page count used for closing, size /
   * pageRows + size % pageRows, gives the real number of pages for a value of 2: for example, 5
   * lines give 2 + 1 = 3 pages.
   */
  public byte pageRows = 2;
  public byte pageIndex;
  /**
   * Calendar shown in the header. month runs 1..12, and update rolls it over into year after the
   * last faction has finished its turn.
   */
  public short year = 210;
  public byte month = 1;
  public boolean showHud = true;
  /**
   * Set by resolveCommand when a command finishes and cleared by handleConfirmKey.
   */
  public boolean menuLocked;
  /**
   * False from the tick a queued battle is started or auto-resolved until finishBattle runs.
   * update calls finishBattle only while this is false and BattleScene.winnerSide is no longer -1.
   */
  public boolean battleIdle = true;
  public static final byte DIR_UP = 1;
  public static final byte DIR_DOWN = 0;
  public static final byte DIR_LEFT = 2;
  public static final byte DIR_RIGHT = 3;
  public static final byte DIR_FIRE = 4;
  public static final byte TAB_DOMESTIC = 0;
  public static final byte TAB_MILITARY = 1;
  public static final byte TAB_STRATEGY = 2;
  /**
   * Picture shown in the message box. Each command result loads its own picture, and it is dropped
   * when the message times out or a dialog closes.
   */
  Image infoImage;
  public static final byte ICON_MOVE = 0;
  public static final byte ICON_SEARCH = 1;
  public static final byte ICON_DEVELOP = 2;
  public static final byte ICON_BATTLE = 3;
  public static final byte ICON_RECRUIT = 4;
  public static final byte ICON_SCROLL_UP = 8;
  public static final byte ICON_CONFIRM = 7;
  /**
   * Single line drawn in the message box during computer turns, such as a beheaded captive or a
   * captured city; it is cleared together with the message.
   */
  String popupText;
  public boolean enableAi = true;
  static boolean verboseLog = false;
  /**
   * General id for each faction index, whose name labels that faction in lists and dialogs.
   * isPlayerGeneral checks ids against this table, and resolveBattle uses that check to exempt
   * these generals.
   */
  public static byte[] FACTION_IDS = {0, 67, 36};
  /**
   * Marker fill color for each faction index, chosen by a city's owner in drawCityMarker and
   * drawCityHeader.
   */
  public static final int[] FACTION_COLORS = {200157, 14237008, 5184803};
  /**
   * Set when the turn passes from the last faction back to faction 0. The next update tick
   * advances the month and calls advanceTurn, then clears it.
   */
  boolean turnAdvancePending = false;
  public byte repaintCount = 2;
  /**
   * Static cursor shared by the faction list (state 1), the system menu (state 4) and the category
   * tabs (state 3); each handler wraps it to its own item count. The category menu needs it within
   * 0..3.
   */
  public static byte mainMenuIndex = 0;
  /**
   * Row of the open category's sub menu. Together with mainMenuIndex it selects the commandFlow
   * row and the branch taken in resolveCommand.
   */
  public byte subMenuIndex = 0;
  /**
   * Length of the open sub menu. It is written only by drawSubMenu during paint, and
   * handleCommandKey uses it as the wrap range for subMenuIndex, so a paint must come before the
   * keys that read it.
   */
  private byte subItemCount = 0;
  private static final byte PHASE_PLAN = 0;
  private static final byte PHASE_MOVE = 1;
  private static final byte PHASE_ATTACK = 2;
  private static final byte PHASE_END = 3;
  private static final byte TARGET_SELF = 0;
  private static final byte TARGET_ALLY = 1;
  private static final byte TARGET_ENEMY = 2;
  private static final byte CHOICE_CONFIRM = 0;
  private static final byte CHOICE_BACK = 1;
  private static final byte CHOICE_SELECT = 2;
  private static final byte RESULT_WIN = 0;
  private static final byte RESULT_LOSE = 1;
  private static final byte SIDE_ATTACK = 0;
  private static final byte SIDE_DEFEND = 1;
  private static final byte RANK_LOW = 0;
  private static final byte RANK_MID = 1;
  private static final byte RANK_HIGH = 2;
  private static final byte RANK_TOP = 3;
  /**
   * Background drawn first by drawMap. endBattleView and returnToTitle set it to null, and
   * initGame loads it again.
   */
  public Image mapImage = null;
  /**
   * 0 loading, 1 choosing a faction, 2 map, 3 command menu, 4 system menu, 5 computer turn. It
   * selects both the paint branch and the key handler.
   */
  public byte screenState = 0;
  static final byte CAT_NONE = 0;
  static final byte CAT_CIVIL = 1;
  static final byte CAT_MILITARY = 2;
  static final byte CAT_TACTIC = 3;
  static final byte CAT_REST = 4;
  static final byte CAT_EXTRA = 5;
  int iconX;
  int iconY;
  /**
   * Id of the city under the map cursor. It is the acting city for player commands, and
   * processCityAi points it at the city being processed so that searchGeneral's gold and troop
   * results land there.
   */
  byte selectedCity;
  /**
   * Usually a general id, set in step 10 by handleGeneralSelect. In step 1 it holds a row index
   * into selectedUnits instead, and the own-city strategy path stores 127.
   */
  byte targetGeneral;
  /**
   * Id of the captive chosen in step 7, used by the captive branch of resolveCommand.
   */
  byte captiveGeneral;
  /**
   * City chosen in step 5. It starts at selectedCity and moves along the neighbour links of the
   * current target.
   */
  byte targetCity;
  /**
   * Faction whose turn it is. tryCapture and searchGeneral also write it as the new allegiance of
   * a general who joins.
   */
  byte currentFaction = 0;
  /**
   * Entry of the free general most recently chosen by searchGeneral. It is kept between searches,
   * and resolveCommand reads its id for the search message.
   */
  byte[] bestGeneral = null;
  public static final byte CMD_WAIT = 0;
  public static final byte CMD_MOVE = 1;
  public static final byte CMD_ATTACK = 2;
  public static final byte CMD_DEFEND = 3;
  public static final byte CMD_RETREAT = 4;
  /**
   * Four bytes per general, read from gen.bin: [0] and [1] are the two ability values, [2] is the
   * faction the general serves (3 makes loadCity put the general among the free ones), and [3] is
   * an index into troopTypes. Only [2] is written to the save.
   */
  public static byte[][] generalStats;
  public byte cityCount = 13;
  public byte teamCount = 3;
  /**
   * Name per general id, read from gen.bin.
   */
  public static String[] generalNames;
  /**
   * Initial city ids for each faction index. initGame resets it and builds the faction lists from
   * it, loadGame replaces it from the save, and drawCityStatsPanel shows its lengths as city
   * counts.
   */
  public static byte[][] factionCities = {{0, 1, 2}, // faction 0: cities 0,1,2
  {7, 8, 9, 10, 11, 12}, // faction 1: cities 7..12
  {3, 4, 5, 6}, // faction 2: cities 3..6
  };
  public byte factionCount = 3;
  /**
   * False while the category tabs are shown in state 3; true once a command has started its step
   * flow.
   */
  boolean commandActive = false;
  /**
   * One list per faction. Its cities Vector holds the PlayerStats objects the faction owns, and
   * finishBattle keeps it in step with each city's owner field.
   */
  public static ByteArrayList[] factions;
  /**
   * Pending battle: the attacker at index 0 and the defender at index 1, in the order dispatchArmy
   * adds them. update, resolveBattle and finishBattle all rely on that order.
   */
  public static Vector battleQueue;
  Vector pendingCommands;
  /**
   * Flags parallel to the acting city's idle bucket (buckets[0]). A new array is made when a
   * command starts or the computer acts, and transferUnits and dispatchArmy read it.
   */
  boolean[] unitSelected;
  /**
   * Rows for steps 1, 3 and 9 and the generals of an attacking army. It holds the same byte[]
   * entries as the city buckets, so edits to an entry write through to the city.
   */
  Vector selectedUnits;
  /**
   * Troop value of each selectedUnits row while step 3 is open; resolveCommand writes these back
   * into the entries.
   */
  public byte[] unitAllocations;
  public short goldAmount;
  /**
   * maxTroops and minTroops are the bounds of the gold slider in step 2; goldAmount is its current
   * value, and the hire slider of step 4 also stores its cost there.
   */
  public short maxTroops;
  public short minTroops;
  /**
   * Upper bound of the hire slider in step 4, from calcHireLimit.
   */
  public short hireLimit;
  /**
   * Troop count from the hire slider, or the unassigned troops left in step 3.
   */
  public short troopAmount;
  /**
   * Cities indexed by city id, loaded by loadCity in initGame.
   */
  public static PlayerStats[] cities;
  private static final byte STATE_INIT = 0;
  private static final byte STATE_MAP = 1;
  private static final byte STATE_MANAGE = 2;
  private static final byte STATE_ORDER = 3;
  private static final byte STATE_TRANSFER = 4;
  private static final byte STATE_CONFIRM = 5;
  private static final byte STATE_TRAIN = 7;
  private static final byte STATE_RECRUIT = 8;
  private static final byte STATE_INFO = 9;
  private static final byte STATE_POPUP = 10;
  private static final byte STATE_WAIT = 6;
  /**
   * Current step of the command, read from commandFlow at commandDepth. Paint and handleCommandKey
   * both switch on it.
   */
  byte commandStep;
  byte commandDepth = 0;
  /**
   * Row cursor of the current list step.
   */
  short cursorIndex;
  /**
   * Stop 0..5 of the gold and hire sliders.
   */
  byte sliderIndex;
  /**
   * Highlighted button in step 0 (0..2) or option in step 8 (0..1).
   */
  byte confirmIndex;
  /**
   * Steps of each command, indexed [mainMenuIndex][subMenuIndex][commandDepth]. Step codes: 0 pick
   * generals, 1 pick from selectedUnits, 2 gold slider, 3 troop allocation, 4 hire slider, 5
   * target city, 6 result, 7 captive list, 8 captive choice, 9 transfer list, 10 pick one general.
   * For example, row [0][0] runs 0, 1, 2, 5 and then 6, where resolveCommand applies the move.
   */
  public byte[][][] commandFlow = {
          {
                  {0, 1, 2, 5, 6},
                  {10, 6},
                  {10, 2, 6},
          },
          {
                  {0, 1, 2, 5, 6},
                  {10, 4, 6},
                  {10, 3, 6},
          },
          {
                  {5, 10, 9},
                  {7, 8, 10, 6},
          }};
  /**
   * Text colors: index 1 for headings and the date line, index 2 for body text.
   */
  int[] PALETTE = {18673, 16763955, 16777215};
  /**
   * System menu entries. handleActionKey acts on the index: 0 back to the map, 1 save, 2 options,
   * 3 title.
   */
  String[] mainMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u56de\u4e3b\u83dc\u5355"};
  /**
   * Name suffix for each commandStep value, appended to the sub menu item to form statusText.
   */
  String[] commandNames = {"\u6b66\u5c06\u9009\u62e9",
          "\u79fb\u52a8\u58eb\u5175", "\u91d1\u94b1\u9009\u62e9",
          "\u5175\u529b\u8c03\u6574",
          "\u5f81\u62db\u58eb\u5175",
          "\u57ce\u5e02\u57ce\u5e02",
          "\u7ed3\u679c\u663e\u793a",
          "\u4fd8\u864f\u5904\u7406", "", "",
          "\u6b66\u5c06\u9009\u62e9",
          "", ""};
  /**
   * Three description lines per faction index, shown in drawFactionList for the highlighted
   * faction.
   */
  private String[][] factionDescriptions = {{"\u6c49\u5ba4\u5b97\u4eb2", "\u4e94\u864e\u4e0a\u5c06", "\u8c01\u4e0e\u4e89\u950b"},
          {"\u4e71\u4e16\u67ad\u96c4", "\u5175\u591a\u5c06\u5e7f", "\u6240\u5411\u62ab\u9761"},
          {"\u5750\u9547\u6c5f\u4e1c", "\u957f\u6c5f\u5929\u9669", "\u79f0\u9738\u4e00\u65b9"},};
  /**
   * The two step 8 options. The highlighted one follows confirmIndex; index 1 removes the captive,
   * and index 0 goes on to step 10 to choose a persuading general.
   */
  private String[] recallOptions = {"\u62db\u964d", "\u65a9\u9996"};
  String statusText;
  Vector messageLines;
  Vector dialogLines;
  /**
   * Id that buildMessage treats as "no general", so a general with id 99 can never be named in a
   * message.
   */
  public static byte NO_ID = 99;
  public static byte MAX_ID = 100;
  public static byte MSG_MOVE_TO = 0;
  public static byte MSG_CITY_DEVELOP = 1;
  public static byte MSG_SEARCH_GENERAL = 2;
  public static byte MSG_JOIN_OK = 3;
  public static byte MSG_JOIN_REFUSE = 4;
  public static byte MSG_CAPTURE_GENERAL = 5;
  private static final byte MSG_SELECT_GENERAL = 6;
  private static final byte MSG_NO_GENERAL = 7;
  private static final byte MSG_CHOOSE_OWN_CITY = 8;
  private static final byte MSG_CHOOSE_ENEMY_CITY = 9;
  private static final byte MSG_NO_CAPTIVE = 10;
  private static final byte MSG_NO_MONEY = 11;
  private static final byte MSG_ROBBED = 12;
  private static final byte MSG_VILLAGERS_JOIN = 13;
  private static final byte MSG_GIFT = 14;
  private static final byte MSG_NOTHING_FOUND = 15;
  private static final byte MSG_SOLDIERS_ADDED = 16;
  private static final byte MSG_REORGANIZED = 17;
  private static final byte MSG_NO_ATTACK_TARGET = 18;
  private static final byte MSG_BATTLE_OVER = 19;
  private static final byte MSG_BEHEADED = 20;
  private static final byte MSG_CAPTURED = 21;
  private static final byte MSG_CITY_INVADED = 22;
  private static final byte MSG_SAVING = 23;
  private static final byte MSG_SAVED = 24;
  private static final byte MSG_FACTION_GONE = 25;
  private static final byte MSG_UNIFIED = 26;
  private static final byte MSG_DEVELOP_MAX = 27;
  private static final byte MSG_TROOPS_MAX = 28;
  private static final byte MSG_BATTLE_WON = 29;
  private static final byte MSG_BATTLE_LOST = 30;
  private static final byte MSG_BATTLE_DRAW = 31;
  private static final byte MSG_CAPTURED_ENEMY = 32;
  private static final byte MSG_TAKEN_PRISONER = 33;
  private static final byte MSG_CITY_LOST = 34;
  private static final byte MSG_ACCEPT = 36;
  private static final byte MSG_REFUSE = 35;
  private static final byte MSG_MAX_TEN = 37;
  private static final byte MSG_COMMANDER_LOST = 38;
  private static final byte MSG_LOADING = 39;
  private static final byte MSG_SELECT_ENVOY = 40;
  private static final byte MSG_CONFIRM_MOVE = 41;
  private static final byte MSG_CHOOSE_COMMANDER = 42;
  private static final byte MSG_CHOOSE_MONEY = 43;
  private static final byte MSG_CHOOSE_CITY = 44;
  private static final byte MSG_COST = 45;
  private static final byte MSG_FACTION_LABEL = 46;
  private static final byte MSG_STRATEGY = 47;
  public static final byte MSG_END_TURN = 48;
  public static final byte MSG_RETREAT_ALL = 49;
  public static final byte MSG_REMAINING = 50;
  public static final byte MSG_AND_OTHERS = 51;
  public static final byte MSG_START_ACTION = 52;
  /**
   * Message texts indexed by the MSG_ constants; their order must match those values, for example
   * MSG_REFUSE at 35 before MSG_ACCEPT at 36.
   */
  static String[] messages = {"\u79fb\u52a8\u5230", "\u57ce\u5e02\u5f00\u53d1+", "\u641c\u7d22\u5230\u6b66\u5c06",
          "\uff0c\u4ed6\u7b54\u5e94\u52a0\u5165\u6211\u65b9\uff01",
          "\uff0c\u4f46\u4ed6\u62d2\u7edd\u52a0\u5165\u6211\u65b9\uff01", "\u6211\u547d\u4f11\u77e3...",
          "\u8bf7\u9009\u62e9\u6b66\u5c06\uff01", "\u6ca1\u6709\u53ef\u6267\u884c\u7684\u6b66\u5c06\uff01",
          "\u8bf7\u9009\u62e9\u5df1\u65b9\u4e34\u8fd1\u57ce\u5e02\uff01",
          "\u8bf7\u9009\u62e9\u654c\u65b9\u4e34\u8fd1\u57ce\u5e02\uff01",
          "\u6ca1\u6709\u4fd8\u864f\u7684\u6b66\u5c06\uff01", "\u91d1\u94b1\u4e0d\u8db3\uff01",
          "\u906d\u9047\u5f3a\u76d7\uff0c\u91d1\u94b1-", "\u6751\u6c11\u52a0\u5165\uff0c\u58eb\u5175+",
          "\u83b7\u5f97\u9988\u8d60\uff0c\u91d1\u94b1+", "\u4e00\u65e0\u6240\u83b7!", "\u57ce\u5e02\u58eb\u5175+",
          "\u6211\u519b\u6574\u5907\u5b8c\u6210", "\u6ca1\u6709\u53ef\u653b\u51fb\u7684\u57ce\u5e02\uff01",
          "\u4f5c\u6218\u7ed3\u675f", "\u88ab\u65a9\u9996\u4e86\uff01", "\u88ab\u653b\u5360\u4e86\uff01",
          "\u519b\u8fdb\u653b\u6211\u519b\u57ce\u5e02", "\u4fdd\u5b58\u4e2d\uff0c\u8bf7\u7b49\u5f85...",
          "  \u4fdd\u5b58\u6210\u529f\uff01",
          "\u52bf\u529b\u706d\u4ea1\uff01\u9000\u51fa\u4e86\u5386\u53f2\u821e\u53f0",
          "\u7edf\u4e00\u4e86\u5168\u56fd", "\u57ce\u5e02\u5f00\u53d1\u5df2\u8fbe\u5230\u4e0a\u9650\uff01",
          "\u57ce\u5e02\u5175\u529b\u5df2\u8fbe\u5230\u4e0a\u9650\uff01",
          "\u4f5c\u6218\u53d6\u5f97\u80dc\u5229\u3002", "\u4f5c\u6218\u5931\u8d25\u3002",
          "\u4f5c\u6218\u4e0d\u5206\u80dc\u8d1f\u3002", "\u4fd8\u864f\u654c\u5c06",
          "\u88ab\u654c\u4eba\u4fd8\u864f\u3002", "\u5931\u5b88\u3002", "\u62d2\u7edd\u52a0\u5165\u6211\u65b9\uff01",
          "\u540c\u610f\u52a0\u5165\u6211\u65b9\uff01",
          "\u9009\u62e9\u6b66\u5c06\u6570\u91cf\u4e0d\u80fd\u8d85\u8fc710\u4eba\uff01",
          "\u519b\u56e2\u957f\u4f5c\u6218\u5931\u5229\uff0c", "\u8f7d\u5165\u4e2d",
          "\u8bf7\u9009\u62e9\u59d4\u6d3e\u7684\u6b66\u5c06", "\u662f\u5426\u786e\u8ba4\u79fb\u52a8",
          "\u8bf7\u9009\u62e9\u519b\u56e2\u957f", "\u9009\u62e9\u91d1\u94b1", "\u9009\u62e9\u57ce\u5e02",
          "\u82b1\u8d39\u91d1\u94b1\uff1a", "\u6240\u5c5e\u52bf\u529b\uff1a", "\u6218\u7565\u4e2d...",
          "\u662f\u5426\u56de\u5408\u7ed3\u675f\uff1f", "\u662f\u5426\u5168\u519b\u64a4\u9000\uff1f",
          "\u5269\u4f59\u5175\u6570\uff1a", "\u7b49\u4eba", "\u5f00\u59cb\u884c\u52a8"};
  private String[] generalStatLabels = {"\u6b66\u5c06", "\u6b66\u529b", "\u667a\u529b"};
  private String[] troopLabels = {"\u6b66\u5c06", "\u5175\u79cd", "\u5175\u529b"};
  private String[] troopTypes = {"\u6b65\u5175", "\u5f13\u5175", "\u6c34\u519b", "\u5996\u672f\u5e08", "\u519b\u5e08", "\u517d\u5175", "\u9524\u5175", "\u6295\u77f3\u8f66", "\u94c1\u9a91", "\u7981\u536b", "\u9b3c\u5175"};
  String[] categoryTabs = {"\u5185\u653f", "\u519b\u4e8b", "\u7b56\u7565", "\u4f11\u606f"};
  /**
   * Sub menu rows for categories 0 to 2, with 3, 3 and 2 entries; category 3 has no sub menu.
   */
  String[][] subMenuItems = {{"\u79fb\u52a8", "\u641c\u7d22", "\u5f00\u53d1"},
          {"\u6218\u4e89", "\u5f81\u5175", "\u6574\u5907"},
          {"\u60c5\u62a5", "\u4fd8\u864f"}};
  String[] timeUnits = {"\u5e74", "\u6708"};
  String[] cityInfoLabels = {"\u540d\u79f0:", "\u91d1\u94b1:", "\u89c4\u6a21:", "\u6b66\u5c06:", "\u4ece\u5c5e:", "\u58eb\u5175\uff1a", "\u7ba1\u7406"};
  /**
   * Button labels indexed by the CHOICE_ constants.
   */
  static String[] softKeyLabels = {"\u786e\u8ba4", "\u8fd4\u56de", "\u9009\u62e9", "\u7ffb\u9875"};
  PlayerStats firstCity;
  PlayerStats secondCity;
  /**
   * Faction whose turn it is; every place that changes currentFaction also sets this to
   * factions[currentFaction].
   */
  ByteArrayList activeFaction;
  boolean messageVisible = false;
  /**
   * Milliseconds since the message appeared. update adds 50 per tick and hides the message once it
   * passes 500, so a message shown with a timer of 0 is hidden on the eleventh tick (550).
   */
  long messageTimer;
  long lastTickTime;
  /**
   * Per-faction totals for the faction choice screen, filled only for a new game in initGame.
   */
  byte[] factionTroops;
  int[] factionIncome;
  int[] factionGold;
  /**
   * Set by endBattleView for battles the player takes part in, so that finishBattle builds the
   * player's report dialog.
   */
  boolean battleEnded = false;
  /**
   * Counts paints for the blinking marker in drawCityHeader.
   */
  byte flashCounter = 0;
  public static final byte ORDER_NONE = 0;
  public static final byte ORDER_SEARCH = 1;
  public static final byte ORDER_BANDIT = 2;
  public static final byte ORDER_DOWN = 3;
  public static final byte ORDER_UP = 4;
  public static final byte ORDER_SKIP = 5;
  public static final byte ORDER_OFF = 0;
  public static final byte ORDER_ON = 1;


  /**
   * Renders a frame immediately after storing the value, so the loading bar advances between the
   * blocking steps of initGame.
   */
  public final void setProgress(int progress) {
    loadProgress = progress;
    GameScreenBase.gameApp.renderFrame();
  }


  /**
   * The order matters: loadGenerals must run before loadCity, which reads generalStats, and the
   * cities must exist before loadGame writes into them. The faction lists are built last from
   * factionCities, which the save may have replaced.
   */
  public void initGame() {
    setProgress(10);
    mapImage = MainCanvas.loadImage("map");
    // Default faction city assignment
    factionCities = new byte[][] {{0, 1, 2}, {7, 8, 9, 10, 11, 12}, {3, 4, 5, 6}};
    loadGenerals();
    MainCanvas.onIdle();
    setProgress(30);
    year = 210;
    month = 1;
    showingInfo = false;
    gameEnded = false;
    factions = new ByteArrayList[3];
    battleQueue = new Vector();
    pendingCommands = new Vector();
    cities = new PlayerStats[cityCount];
    setProgress(50);

    // Load all city data
    for (int i = 0; i < cityCount; i++) {
      PlayerStats city = new PlayerStats();
      loadCity(city, (byte) i);
      cities[i] = city;
    }

    // For a new game the player picks a faction later in handleTitleKey; a loaded game takes the
    // faction stored in the save.
    byte startFaction = 0;
    if (GameMenuScreen.startGameFlag) {
      startFaction = loadGame();
    }
    // Initialize factions
    setProgress(75);
    for (int i = 0; i < factionCount; i++) {
      ByteArrayList cityList = new ByteArrayList(factionCities[i]);
      factions[i] = cityList;
      // playerControlled marks the player's faction. update runs the AI for every faction where it
      // is false.
      if (i == startFaction) {
        factions[i].playerControlled = true;
      }
      // fallAnnounced 1 marks a faction as already gone, so its destruction is never announced.
      if (factions[i].cities.size() == 0) {
        factions[i].fallAnnounced = 1;
      }
    }

    // Totals for drawCityStatsPanel. Each general loadCity placed in the idle bucket starts with
    // 60 troops in faction 1 and 50 elsewhere, so the income figure equals the idle troops: for
    // example, six idle generals of faction 1 give 360, shown as 3600.
    factionTroops = new byte[3];
    factionIncome = new int[3];
    factionGold = new int[3];
    if (!GameMenuScreen.startGameFlag) {
      for (int i = 0; i < factions.length; i++) {
        for (int j = 0; j < factions[i].cities.size(); j++) {
          PlayerStats city = (PlayerStats) factions[i].cities.elementAt(j);
          factionGold[i] += city.gold;
          factionTroops[i] += (byte) city.buckets[0].size();
          if (i == 1) {
            factionIncome[i] += city.buckets[0].size() * 60;
          } else {
            factionIncome[i] += city.buckets[0].size() * 50;
          }
        }
      }
    }
    // The turn starts with the player's faction, or with faction 0 for a new game until a faction
    // is chosen.
    activeFaction = factions[startFaction];
    currentFaction = startFaction;
    setProgress(100);
  }


  public void bindGame(MainCanvas app) {
    GameScreenBase.gameApp = app;
    graphics = GameScreenBase.gameApp.screenGraphics;
    graphics.setFont(GameMenuScreen.smallFont);
  }


  // Called each tick
  public void update() {
    // Any exception thrown during a tick is caught by the empty catch at the end, and the tick
    // simply ends.
    try {
      if (dialogOpen) {
        return;
      }
      if (messageVisible) {
        messageTimer += 50L;
        if (messageTimer > 500L) {
          messageVisible = false;
          messageLines = null;
          infoImage = null;
          popupText = null;
        }
      }
      // The panel moves 40 pixels per tick: for example, from 176 it goes 136, 96, 56, 16, then
      // -24, which drawSlidePanel clamps to 2.
      if (slidingIn) {
        slideOffset -= 40;
      }
      // A queued battle blocks the rest of the tick. The first tick either auto-resolves a battle
      // between two computer factions or hands it to the battle scene; a later tick, once
      // winnerSide is set, applies it with finishBattle.
      if (battleQueue != null && battleQueue.size() > 1) {
        BattleUnit first = (BattleUnit) battleQueue.firstElement();
        BattleUnit second = (BattleUnit) battleQueue.elementAt(1);
        System.out.println("attarmy  :::::" + first.outcome);
        if (!battleIdle && BattleScene.winnerSide != -1) {
          finishBattle();
          battleIdle = true;
          return;
        }
        if (!factions[first.faction].playerControlled && !factions[second.faction].playerControlled) {
          try {
            resolveBattle();
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else {
          endBattleView();
        }
        battleIdle = false;
        return;
      }
      // The month advances before advanceTurn pays the monthly income, so December rolls over to
      // January of the next year first.
      if (turnAdvancePending) {
        month++;
        if (month > 12) {
          month = 1;
          year++;
        }
        advanceTurn();
        turnAdvancePending = false;
      }
      // The loading screen is painted before this first tick calls initGame. A loaded save already
      // knows its faction and goes to the map; a new game goes to the faction list.
      if (screenState == 0) {
        initGame();
        if (GameMenuScreen.startGameFlag) {
          screenState = 2;
        } else {
          screenState = 1;
        }
      }
      // The faction list and the system menu wait for keys, so no computer turn runs while they
      // are open.
      if (screenState == 1 || screenState == 4) {
        return;
      }
      if (screenState == 2 || screenState == 3) {
      }
      // AI turn: process the current faction's cities one by one
      if (!activeFaction.playerControlled) {
        // Each tick processes one city of the computer faction; an open message pauses processing
        // until update hides it.
        screenState = 5;
        System.out.println("AI \u64cd\u4f5c  ");
        if (messageVisible || selectNextCity(activeFaction)) {
          return;
        }
        // After the faction's last city the turn passes on, wrapping from the last faction to 0
        // and triggering the month advance.
        currentFaction++;
        groupCursor = 0;
        if (currentFaction == factionCount) {
          turnAdvancePending = true;
          currentFaction = 0;
        }
        activeFaction = factions[currentFaction];
        if (activeFaction.playerControlled) {
          // Holding all 13 cities ends the game with the unification dialog.
          if (activeFaction.cities.size() == 13) {
            gameEnded = true;
            showUnification();
            return;
          }
          // fallAnnounced 0 means not yet announced. showingInfo makes closing the dialog return to the
          // title.
          if (activeFaction.cities.size() == 0 && activeFaction.fallAnnounced == 0) {
            showingInfo = true;
            showFactionDestroyed(currentFaction);
          } else {
            selectedCity = ((PlayerStats) activeFaction.cities.firstElement()).id;
          }
          screenState = 2;
        }
      }
      if (enableAi) {
      }
    } catch (Exception e) {
    }
  }


  /**
   * Opens the faction-gone dialog and sets fallAnnounced to 1 so it shows only once.
   */
  public void showFactionDestroyed(byte faction) {
    dialogOpen = true;
    infoImage = MainCanvas.loadImage("info8");
    dialogLines = GameMenuScreen.wrapText(generalNames[FACTION_IDS[faction]] + messages[MSG_FACTION_GONE], GameScreenBase.screenWidth, GameMenuScreen.smallFont);
    MainCanvas.playSound((byte) 2);
    factions[faction].fallAnnounced = 1;
  }


  public void showUnification() {
    dialogOpen = true;
    infoImage = MainCanvas.loadImage("info7");
    dialogLines = GameMenuScreen.wrapText(generalNames[FACTION_IDS[currentFaction]] + messages[MSG_UNIFIED], GameScreenBase.screenWidth, GameMenuScreen.smallFont);
    MainCanvas.playSound((byte) 1);
  }


  /**
   * Totals every general entry in the four buckets of all cities, plus the generals and captives
   * of every queued battle unit.
   */
  public int countGenerals(int _unused) {
    int total = 0;
    for (int i = 0; i < cities.length; i++) {
      total = total + cities[i].buckets[3].size() + cities[i].buckets[2].size() + cities[i].buckets[1].size() + cities[i].buckets[0].size();
    }
    if (battleQueue != null) {
      for (int i = 0; i < battleQueue.size(); i++) {
        BattleUnit unit = (BattleUnit) battleQueue.elementAt(i);
        total = total + unit.captives.size() + unit.generals.size();
      }
    }
    return total;
  }


  public void onExit() {
    if (GameScreenBase.gameApp != null) {
      GameScreenBase.gameApp.resetSprites();
    }
  }


  public void handleKey(int keyCode) {
    try {
      // 1001 is already above the 500 limit, so any visible message is hidden on the next update
      // tick.
      messageTimer = 1001L;
      if (dialogOpen) {
        System.out.println("@@@@@@@@@@@@@@@@");
        switch (keyCode) {
          // 53 is the digit 5 key code. Each press moves to the next page; the dialog closes once
          // the page count is reached, or at the first press when it has at most two lines. For
          // example, 5 lines close on the third press.
          case -6:
          case -5:
          case 53:
            pageIndex++;
            if (pageIndex != dialogLines.size() / pageRows + dialogLines.size() % pageRows && dialogLines.size() > 2) {
              return;
            }
            pageIndex = 0;
            dialogOpen = false;
            dialogLines = null;
            infoImage = null;
            if (!showingInfo && !gameEnded) {
              break;
            }
            returnToTitle();
            break;
          default:
            break;
        }
        // While a dialog was open, the key reaches the screen handlers only when the command is at
        // step 6.
        if (commandStep != 6) {
          return;
        }
      }
      switch (screenState) {
        case 1:
          handleTitleKey(keyCode);
          break;
        case 2:
          handleMapKey(keyCode);
          break;
        case 3:
          handleCommandKey(keyCode);
          break;
        case 4:
          handleActionKey(keyCode);
          break;
        default:
          break;
      }
    } catch (Exception e) {
      System.out.println("");
      e.printStackTrace();
    }
    // Requests garbage collection after every key.
    System.gc();
  }


  public void handleKeyRelease(int keyCode) {
  }


  public void paint(Graphics g) {
    graphics = g;
    graphics.setClip(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
    // loading screen with progress bar
    if (screenState == 0) {
      // Loading bar: the fill width is loadProgress * (screenWidth - 6) / 100, for example 50
      // percent on a 176 pixel screen gives 85, and the bar is screenHeight / 18 tall, but at
      // least 12.
      graphics.fillRect(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
      GameMenuScreen.drawPanel(graphics, 0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight, (byte) 2, (byte) 2);
      graphics.setFont(GameMenuScreen.smallFont);
      graphics.setColor(16777215);
      graphics.drawString(messages[MSG_LOADING], GameScreenBase.screenWidth / 2, GameScreenBase.screenHeight / 2 - 1, 33);
      int barHeight;
      if ((barHeight = GameScreenBase.screenHeight / 18) < 12) {
        barHeight = 12;
      }
      int barY = GameScreenBase.screenHeight / 2 + 1;
      graphics.setColor(10053171);
      GameMenuScreen.fillFrame(graphics, 1, barY, GameScreenBase.screenWidth - 2, barHeight);
      graphics.setColor(16764057);
      GameMenuScreen.fillFrame(graphics, 2, barY + 2, loadProgress * (GameScreenBase.screenWidth - 6) / 100, barHeight - 4);
      return;
    }
    // The map and city markers are always drawn first; the header is skipped on the faction list,
    // and an open dialog replaces every other panel.
    drawMap();
    if (screenState != 1) {
      drawCityHeader();
    }
    if (dialogOpen) {
      drawMessageBox();
      return;
    }
    switch (screenState) {
      case 1:
        drawFactionList();
        drawCityStatsPanel();
        break;
      case 2:
        drawCityStats(false, (byte) -1);
        break;
      // In the command menu, a visible message takes precedence, then the category tabs until a
      // command starts, and after that the panel of the current commandStep.
      case 3:
        if (messageVisible) {
          drawMessageLines();
          break;
        }
        if (!commandActive) {
          drawCategoryMenu();
          return;
        }
        switch (commandStep) {
          case 0:
          case 10:
            drawGeneralList();
            graphics.setColor(268435455);
            graphics.setFont(GameMenuScreen.smallFont);
            graphics.drawString(messages[MSG_SELECT_ENVOY], 9, 84, 0);
            break;
          case 1:
            drawTroopList();
            graphics.setColor(268435455);
            graphics.setFont(GameMenuScreen.smallFont);
            if (mainMenuIndex == 0) {
              graphics.drawString(messages[MSG_CONFIRM_MOVE], 19, 84, 0);
              break;
            }
            graphics.drawString(messages[MSG_CHOOSE_COMMANDER], 19, 84, 0);
            break;
          case 2:
            drawTroopPanel();
            graphics.setColor(268435455);
            graphics.setFont(GameMenuScreen.smallFont);
            graphics.drawString(messages[MSG_CHOOSE_MONEY], 24, 84, 0);
            break;
          case 3:
            drawTrainPanel();
            break;
          case 4:
            drawAllocationPanel();
            break;
          case 5:
            drawBottomPanel();
            graphics.setColor(268435455);
            graphics.setFont(GameMenuScreen.smallFont);
            graphics.drawString(messages[MSG_CHOOSE_CITY], 24, 84, 0);
            drawSoftKeys(graphics, softKeyLabels[CHOICE_CONFIRM], softKeyLabels[CHOICE_BACK]);
            break;
          case 6:
            drawMessageBox();
            break;
          case 7:
          case 8:
            drawRecruitPanel();
            break;
          case 9:
            drawTransferList();
            break;
          default:
            break;
        }
        break;
      case 4:
        drawSystemMenu();
        if (messageVisible) {
          drawMessageLines();
        }
        break;
      case 5:
        // During computer turns the map shows the acting city's name with the strategy suffix, and
        // any message or dialog on top.
        if (messageVisible || dialogOpen) {
          drawMessageBox();
        }
        graphics.setColor(0);
        graphics.setFont(GameMenuScreen.smallFont);
        graphics.drawString(cities[selectedCity].name + messages[MSG_STRATEGY],
                5,
                BOTTOM_PANEL_Y - GameScreenBase.cellHeight + 4,
                0);
        drawCityStats(false, (byte) -1);
        break;
      default:
        break;
    }
  }


  /**
   * Step 9 list of the target city's idle and spent generals, with the cursor entry's two
   * abilities, troop type and troops times 10 drawn on the right. The window starts at startRow so
   * that the cursor stays on the last visible row: with 3 rows and the cursor at 4, rows 2 to 4
   * are shown.
   */
  public void drawTransferList() {
    graphics.setFont(GameMenuScreen.smallFont);
    int panelPadding = 5;
    int y = 5;
    int panelWidth = GameScreenBase.screenWidth - 2 * panelPadding;
    byte rowsToShow = visibleRows;
    byte startRow = 0;
    drawSlidePanel();
    drawCityStats(false, targetCity);
    if (slideOffset > panelPadding) {
      return;
    }
    graphics.setColor(PALETTE[2]);
    graphics.drawString(messages[MSG_FACTION_LABEL] + generalNames[FACTION_IDS[cities[targetCity].owner]],
            panelPadding + 10,
            y + 2,
            0);
    if (selectedUnits.size() < visibleRows) {
      rowsToShow = (byte) selectedUnits.size();
    } else {
      GameMenuScreen.arrowSprite.drawFrame(graphics, 28, 77, (byte) 5);
    }
    if (cursorIndex > rowsToShow - 1) {
      startRow = (byte) (cursorIndex - rowsToShow + 1);
    }
    GameMenuScreen.drawPanel(graphics, panelPadding + panelWidth / 10 - 11, y + 2 + GameScreenBase.cellHeight, GameScreenBase.cellWidth * 3, GameScreenBase.screenHeight * 2 / 5, (byte) 3, (byte) 3);
    for (int i = 0; i < rowsToShow; i++) {
      byte[] entry = new byte[3];
      entry = (byte[]) selectedUnits.elementAt(i + startRow);
      if (cursorIndex == i + startRow) {
        drawListItem(graphics,
                "",
                panelPadding + panelWidth / 10 - 6 - 5,
                y + (i + 1) * GameScreenBase.cellHeight + 4,
                GameScreenBase.cellWidth * 3,
                GameScreenBase.cellHeight,
                false,
                PALETTE[2]);
        graphics.setColor(PALETTE[2]);
        graphics.drawString(generalStatLabels[1] + "\uff1a" + generalStats[entry[0]][1],
                panelPadding + panelWidth / 2 - 10,
                y - 13 + GameScreenBase.cellHeight * 2,
                0);
        graphics.drawString(generalStatLabels[2] + "\uff1a" + generalStats[entry[0]][0],
                panelPadding + panelWidth / 2 - 10,
                y - 13 + GameScreenBase.cellHeight * 3,
                0);
        graphics.drawString(troopLabels[1] + "\uff1a" + troopTypes[generalStats[entry[0]][3]],
                panelPadding + panelWidth / 2 - 10,
                y - 13 + GameScreenBase.cellHeight * 4,
                0);
        graphics.drawString(troopLabels[2] + "\uff1a" + entry[1] * 10,
                panelPadding + panelWidth / 2 - 10,
                y - 13 + GameScreenBase.cellHeight * 5,
                0);
      }
      graphics.setColor(PALETTE[2]);
      graphics.drawString(generalNames[entry[0]],
              panelPadding + panelWidth / 10 + 2 - 8,
              y + 5 + (i + 1) * GameScreenBase.cellHeight,
              0);
    }
  }


  /**
   * System menu: a fixed 100 by 70 box with the mainMenuItems entries; the entry at mainMenuIndex
   * is drawn with the selected colors.
   */
  public void drawSystemMenu() {
    int left = (GameScreenBase.screenWidth - 100) / 2;
    int top = GameScreenBase.cellHeight + 3;
    int boxWidth = 100;
    int boxHeight = 70;
    drawPanel(left, top - 5, boxWidth, boxHeight + 8);
    for (int i = 0; i < mainMenuItems.length; i++) {
      boolean deselected = mainMenuIndex != i;
      drawListItem(graphics, mainMenuItems[i],
              left + (GameScreenBase.screenWidth / 2 - boxWidth * 3 / 4) / 2 + 16,
              top + i * boxHeight / 4 + (GameScreenBase.screenHeight / 3 - boxHeight * 3 / 4) / 2 + 5,
              boxWidth * 3 / 4,
              boxHeight / 5 + 2,
              deselected,
              PALETTE[2]);
    }
    drawBottomPanel();
    drawSoftKeys(graphics, softKeyLabels[CHOICE_CONFIRM], softKeyLabels[CHOICE_BACK]);
  }


  /**
   * Draws the optional picture and popup line in a box, then one page of text: pageRows lines
   * starting at pageRows * pageIndex, from dialogLines when a dialog is open and from messageLines
   * otherwise.
   */
  public void drawMessageBox() {
    int boxWidth = 113;
    int boxHeight = 63;
    int boxX = (GameScreenBase.screenWidth - boxWidth) / 2;
    int boxY = (GameScreenBase.screenHeight - boxWidth) / 2 + 10;
    drawBottomPanel();
    if (infoImage != null || popupText != null) {
      drawPanel(boxX, boxY, boxWidth - 1, boxHeight);
      if (infoImage != null) {
        graphics.drawImage(infoImage, boxX + 2, boxY + 12, 0);
      }
      graphics.setColor(PALETTE[2]);
      if (popupText != null) {
        graphics.drawString(popupText, boxX + 10, boxY + boxHeight / 2, 0);
      }
    }
    int itemWidth = 0;
    int itemHeight = GameScreenBase.screenHeight * 3 / 4 - 5;
    if (dialogOpen) {
      graphics.setColor(PALETTE[2]);
      for (int i = 0; i < pageRows && dialogLines.size() >= i + pageRows * pageIndex + 1; i++) {
        graphics.drawString((String) dialogLines.elementAt(i + pageRows * pageIndex),
                10,
                itemHeight + (GameScreenBase.screenHeight - itemHeight) / 4 + i * (GameScreenBase.cellHeight - 2) - 5,
                0);
      }
      return;
    }
    if (messageLines != null) {
      graphics.setColor(PALETTE[2]);
      for (int i = 0; i < pageRows; i++) {
        if (messageLines.size() < i + pageRows * pageIndex + 1) {
          break;
        }
        graphics.drawString((String) messageLines.elementAt(i + pageRows * pageIndex),
                10,
                itemHeight + (GameScreenBase.screenHeight - itemHeight) / 4 + i * (GameScreenBase.cellHeight - 2) - 5,
                0);
      }
    }
  }


  public void drawMap() {
    graphics.drawImage(mapImage, 0, 0, 0);
    for (int i = 0; i < cityCount; i++) {
      drawCityMarker(cities[i], cities[i].owner);
    }
  }


  /**
   * colorIndex is the owning faction.
   */
  public void drawCityMarker(PlayerStats city, int colorIndex) {
    BattleScene.drawPanel(graphics, city.mapX, city.mapY, 8, 8, FACTION_COLORS[colorIndex], 11384493);
  }


  /**
   * Asks the canvas to repaint and waits for the paint through serviceRepaints, counting the calls
   * in repaintCount.
   */
  public void flushDisplay() {
    ((Canvas) MainCanvas.instance).repaint();
    ((Canvas) MainCanvas.instance).serviceRepaints();
    repaintCount++;
  }


  /**
   * Chooses the city shown: targetCity while a target is being picked in step 5 (unless
   * showGenerals is set), selectedCity otherwise, and cityIndex when it is not -1. The first value
   * shown is idle over idle plus spent generals, for example "3/5" for three idle and two spent.
   */
  public void drawCityStats(boolean showGenerals, byte cityIndex) {
    byte displayCity;
    if (commandStep == 5 && !showGenerals) {
      displayCity = targetCity;
    } else {
      displayCity = selectedCity;
    }
    if (cityIndex != -1) {
      displayCity = cityIndex;
    }
    int y = 0;
    int x = GameScreenBase.screenHeight * 3 / 4 - 5;
    drawBottomPanel();
    graphics.setColor(PALETTE[2]);
    graphics.setFont(GameMenuScreen.smallFont);
    GameMenuScreen.arrowSprite.drawFrame(graphics, y + 5, x + 6, (byte) 1);
    GameMenuScreen.arrowSprite.drawFrame(graphics, y + 5, x + 20, (byte) 2);
    GameMenuScreen.arrowSprite.drawFrame(graphics, y + GameScreenBase.centerX - 8, x + 6, (byte) 0);
    GameMenuScreen.arrowSprite.drawFrame(graphics, y + GameScreenBase.centerX - 8, x + 20, (byte) 3);
    // details are only visible for the player's own cities
    if (activeFaction.playerControlled && cities[selectedCity].owner == currentFaction && screenState == 2 || commandStep == 9) {
      // Shown: idle over all generals, scale, sumWeights times 10, gold. The visibility check
      // uses selectedCity's owner even when targetCity is shown, and step 9 always shows them.
      graphics.drawString("" + cities[displayCity].buckets[0].size() + "/" + (cities[displayCity].buckets[0].size() + cities[displayCity].buckets[1].size()),
              y + 5 + 22,
              x + 5,
              0);
      graphics.drawString("" + cities[displayCity].scale,
              y + 5 + 22,
              x + 19,
              0);
      graphics.drawString("" + PlayerStats.sumWeights(cities[displayCity].buckets[0], cities[displayCity].buckets[1], 0) * 10,
              y + GameScreenBase.centerX + 12 - 3,
              x + 19,
              0);
      graphics.drawString("" + cities[displayCity].gold,
              y + GameScreenBase.centerX + 12 - 3,
              x + 5,
              0);
      if (commandStep != 9) {
        drawListItem(graphics,
                cityInfoLabels[6],
                GameScreenBase.screenWidth - GameScreenBase.cellWidth - 5,
                x + 3,
                GameScreenBase.cellWidth + 3,
                34,
                true,
                PALETTE[2]);
      }
    } else {
      graphics.drawString("*/*", y + 5 + 22, x + 5, 0);
      graphics.drawString("****", y + 5 + 22, x + 19, 0);
      graphics.drawString("****", y + GameScreenBase.centerX + 12 - 3, x + 19, 0);
      graphics.drawString("****", y + GameScreenBase.centerX + 12 - 3, x + 5, 0);
    }
  }


  /**
   * The marker blinks: flashCounter counts paints from 1 to 6, and the paint after it reaches 6
   * uses the second color and resets it, so one paint in seven is highlighted.
   */
  public void drawCityHeader() {
    byte displayCity;
    if (commandStep != 5) {
      displayCity = selectedCity;
    } else {
      displayCity = targetCity;
    }
    iconX = cities[displayCity].mapX;
    iconY = cities[displayCity].mapY;

    // blinking marker on the selected city
    int elementColor = 16777215;
    if (flashCounter > 5) {
      elementColor = 11384493;
      flashCounter = 0;
    }
    flashCounter++;
    BattleScene.drawPanel(graphics, iconX, iconY, 8, 8, FACTION_COLORS[cities[displayCity].owner], elementColor);
    GameMenuScreen.arrowSprite.drawFrame(graphics, iconX + 4, iconY + 4, (byte) 9);

    // In step 9 the header names the target city while the marker stays on the acting city.
    if (commandStep == 9) {
      displayCity = targetCity;
    }
    if (screenState != 1 && showHud) {
      graphics.setFont(GameMenuScreen.smallFont);
      graphics.setColor(PALETTE[1]);
      graphics.drawString("" + year + timeUnits[0] + month + timeUnits[1] + cities[displayCity].name,
              1,
              1,
              0);
    }
  }


  /**
   * Six columns in total: the open category takes one column and its sub menu the next two,
   * through i += 2. For example, with category 1 open, tab 0 is at column 0, tab 1 at 1, the sub
   * menu at 2 and 3, tab 2 at 4 and tab 3 at 5.
   */
  public void drawCategoryMenu() {
    int x = 0;
    int y = GameScreenBase.screenHeight * 3 / 4 - 5;
    drawBottomPanel();

    int categoryIndex = 0;
    for (int i = 0; i < categoryTabs.length + 2; i++) {
      boolean deselected = mainMenuIndex != categoryIndex;
      drawListItem(graphics, categoryTabs[categoryIndex],
              i * GameScreenBase.screenWidth / 6 + 5, y + 3,
              GameScreenBase.cellWidth + 3,
              34,
              deselected,
              PALETTE[2]);
      if (!deselected) {
        // the open category's sub menu takes the next two columns
        drawSubMenu(i);
        i += 2;
      }
      categoryIndex++;
    }
  }


  /**
   * Category 3 has no sub menu. The loop also records subItemCount, which the key handler uses
   * next.
   */
  public void drawSubMenu(int columnIndex) {
    byte mainIndex = mainMenuIndex;
    int screenW = GameScreenBase.screenWidth;
    if (mainIndex > 2) {
      return;
    }
    subItemCount = (byte) subMenuItems[mainIndex].length;
    for (int i = 0; i < subItemCount; i++) {
      boolean rowSelected = subMenuIndex != i;
      drawListItem(graphics, subMenuItems[mainIndex][i],
              (columnIndex + 1) * screenW / 6 + 5,
              80 - GameScreenBase.cellHeight + i * GameScreenBase.cellHeight,
              screenW * 3 / 10,
              GameScreenBase.cellHeight,
              rowSelected,
              PALETTE[2]);
    }
  }


  /**
   * Layout of city<id>.bin: UTF name; short x and short y for the marker; a byte count plus
   * neighbour ids; short scale; short gold; byte owner; a byte count plus general ids; short
   * reserveTroops.
   */
  static void loadCity(PlayerStats city, byte id) {
    try {
      InputStream resource = GameAppBase.instance.getClass().getResourceAsStream("/city" + id + ".bin");
      DataInputStream stream = new DataInputStream(resource);
      city.id = id;
      city.name = stream.readUTF();
      city.mapX = stream.readShort();
      city.mapY = stream.readShort();
      city.neighbors = new byte[stream.readByte()];
      stream.read(city.neighbors);
      city.scale = stream.readShort();
      city.gold = stream.readShort();
      city.owner = stream.readByte();
      byte[] generalIds = new byte[stream.readByte()];
      stream.read(generalIds);
      // When a save is loaded, generals and reserveTroops come from loadGame instead.
      if (!GameMenuScreen.startGameFlag) {
        // A first id of -1 marks a city that starts without generals.
        if (generalIds[0] != -1) {
          city.generalCount = (byte) generalIds.length;
          for (int i = 0; i < generalIds.length; i++) {
            byte[] entry = new byte[3];
            entry[0] = generalIds[i];
            if (city.owner != 1) {
              entry[1] = 50;
            } else {
              entry[1] = 60;
            }
            entry[2] = 0;
            // A general whose stat[2] is 3 starts free, in bucket 2, with no troops instead of the
            // faction's 50 or 60.
            if (generalStats[entry[0]][2] == 3) {
              entry[1] = 0;
              city.buckets[2].addElement(entry);
            } else {
              city.buckets[0].addElement(entry);
            }
          }
        } else {
          city.generalCount = 0;
        }
        city.reserveTroops = stream.readShort();
      }
      stream.close();
    } catch (IOException e) {
      System.out.println("loadgen!!!");
      e.printStackTrace();
    }
  }


  /**
   * gen.bin holds a count byte, then per general a UTF name and four stat bytes. Because the count
   * is a byte, at most 127 generals exist, with ids 0..126.
   */
  public void loadGenerals() {
    try {
      InputStream resource = getClass().getResourceAsStream("/gen.bin");
      DataInputStream stream = new DataInputStream(resource);
      byte count = stream.readByte();
      generalNames = new String[count];
      generalStats = new byte[count][4];
      for (int i = 0; i < count; i++) {
        generalNames[i] = stream.readUTF();
        stream.read(generalStats[i]);
      }
      flushDisplay();
      stream.close();
      System.out.println("finish");
    } catch (IOException e) {
      System.out.println("loadgen!!!");
      e.printStackTrace();
    }
  }


  public byte travelTime(int x1, int y1, int x2, int y2) {
    // The result is never less than 1.
    byte turns = (byte) (Math.abs(x1 - x2) + Math.abs(y1 - y2) / 48);
    if (turns == 0) {
      turns = 1;
    }
    return turns;
  }


  /**
   * neighbors[0..3] answer keys -1..-4. A -1 slot keeps the current city, so neighbors needs at least four
   * entries.
   */
  public byte getNeighbor(byte fromCity, int keyCode) {
    byte target = fromCity;
    switch (keyCode) {
      default:
        break;
      case -1:
        if (cities[fromCity].neighbors[0] != -1) {
          target = cities[fromCity].neighbors[0];
        }
        break;
      case -2:
        if (cities[fromCity].neighbors[1] != -1) {
          target = cities[fromCity].neighbors[1];
        }
        break;
      case -3:
        if (cities[fromCity].neighbors[2] != -1) {
          target = cities[fromCity].neighbors[2];
        }
        break;
      case -4:
        if (cities[fromCity].neighbors[3] != -1) {
          target = cities[fromCity].neighbors[3];
        }
        break;
    }
    return target;
  }


  /**
   * Draws the standard panel and then restores the full-screen clip.
   */
  public void drawPanel(int x, int y, int width, int height) {
    GameMenuScreen.drawPanel(graphics, x, y, width, height, (byte) 2, (byte) 2);
    graphics.setClip(0, 0, GameScreenBase.screenWidth, GameScreenBase.screenHeight);
  }


  public static void drawListItem(Graphics g, String text, int x, int y, int itemWidth, int itemHeight, boolean type, int colorID) {
    g.setFont(GameMenuScreen.smallFont);
    drawHighlightBox(g, x, y, itemWidth, itemHeight, type);
    g.setColor(colorID);
    if (itemWidth > itemHeight) {
      g.drawString(text, x + 6, y + 2, 0);
    } else {
      // tall items show the text vertically, one character per row
      for (int j = 0; j < text.length(); j++) {
        g.drawString(text.substring(j, j + 1), x + 3, y + 3 + j * GameScreenBase.cellHeight, 0);
      }
    }
  }


  /**
   * The flag swaps the two colors between the filled box and its outline, one pixel inside;
   * callers pass false for the selected item.
   */
  public static void drawHighlightBox(Graphics g, int x, int y, int width, int height, boolean type) {
    int borderColor = type ? 9729855 : 6704154;
    int fillColor = !type ? 9729855 : 6704154;
    g.setColor(borderColor);
    g.fillRect(x, y, width, height);
    g.setColor(fillColor);
    g.drawRect(x + 1, y + 1, width - 3, height - 3);
  }


  /**
   * The left half lists every faction by its label general, with the one at mainMenuIndex
   * selected; the right half shows the three description lines of that faction, so mainMenuIndex
   * must stay below 3.
   */
  public void drawFactionList() {
    int x = 0;
    int y = GameScreenBase.screenHeight / 8;
    int itemWidth = GameScreenBase.screenWidth / 2;
    int maxWidth = GameScreenBase.screenHeight / 2 + 4;
    drawPanel(x, y, itemWidth, maxWidth);
    for (int row = 0; row < factionCount; row++) {
      drawListItem(graphics,
              generalNames[FACTION_IDS[row]],
              x + (GameScreenBase.screenWidth / 2 - itemWidth * 3 / 4) / 2,
              y + row * (GameScreenBase.cellHeight + 2) + (GameScreenBase.screenHeight / 3 - maxWidth * 3 / 8) / 2,
              itemWidth * 3 / 4,
              GameScreenBase.cellHeight,
              mainMenuIndex != row,
              PALETTE[2]);
    }
    x = x + itemWidth;
    drawPanel(x, y, itemWidth, maxWidth);
    graphics.setColor(16777215);
    graphics.setFont(GameMenuScreen.smallFont);
    for (int i = 0; i < factionDescriptions[mainMenuIndex].length; i++) {
      graphics.drawString(factionDescriptions[mainMenuIndex][i],
              x + 6,
              y + 12 + i * GameScreenBase.cellHeight,
              0);
    }
  }


  /**
   * Shows the totals initGame computed for the highlighted faction; the income is shown times 10.
   */
  public void drawCityStatsPanel() {
    int y = 0;
    int x = GameScreenBase.screenHeight * 3 / 4 - 5;
    drawBottomPanel();
    GameMenuScreen.arrowSprite.drawFrame(graphics, y + 15, x + 5, (byte) 1);
    GameMenuScreen.arrowSprite.drawFrame(graphics, y + 15, x + 19, (byte) 2);
    GameMenuScreen.arrowSprite.drawFrame(graphics, y + GameScreenBase.centerX, x + 5, (byte) 0);
    GameMenuScreen.arrowSprite.drawFrame(graphics, y + GameScreenBase.centerX, x + 19, (byte) 3);
    graphics.setColor(PALETTE[2]);
    graphics.setFont(GameMenuScreen.smallFont);
    graphics.drawString("" + factionTroops[mainMenuIndex],
            y + 15 + 22,
            x + 6,
            0);
    graphics.drawString("" + factionCities[mainMenuIndex].length,
            y + 15 + 22,
            x + 20,
            0);
    graphics.drawString("" + factionGold[mainMenuIndex],
            y + GameScreenBase.centerX + 22,
            x + 6,
            0);
    graphics.drawString("" + factionIncome[mainMenuIndex] * 10,
            y + GameScreenBase.centerX + 22,
            x + 20,
            0);
  }


  /**
   * Clamps the slide at x = 2 and ends it there, then draws the panel at the current offset.
   */
  public void drawSlidePanel() {
    int x = 2;
    int y = 2;
    int panelWidth = GameScreenBase.screenWidth - 2 * x;
    int maxH = 88;
    if (slideOffset <= x) {
      slidingIn = false;
      slideOffset = x;
    }
    drawPanel(slideOffset, y, panelWidth, maxH);
  }


  public void drawBottomPanel() {
    int x = 0;
    int y = BOTTOM_PANEL_Y;
    GameMenuScreen.drawPanel(graphics, x, y, GameScreenBase.screenWidth, GameScreenBase.screenHeight - y, (byte) 3, (byte) 2);
  }


  /**
   * Selection list for steps 0 and 10. Rows are the acting city's idle generals, a mark shows the
   * flags in unitSelected (indexed by bucket position), and step 0 adds three buttons with
   * confirmIndex highlighted.
   */
  public void drawGeneralList() {
    graphics.setFont(GameMenuScreen.smallFont);
    int panelPadding = 5;
    int y = 5;
    int panelWidth = GameScreenBase.screenWidth - 2 * panelPadding;
    byte rowsToShow = visibleRows;
    byte startRow = 0;

    drawSlidePanel();
    drawBottomPanel();
    if (slideOffset > panelPadding) {
      return;
    }
    graphics.setColor(PALETTE[1]);
    for (int i = 0; i < generalStatLabels.length; i++) {
      graphics.drawString(generalStatLabels[i],
              panelPadding + 10 + panelWidth / 3 * i,
              y + 5,
              0);
    }
    graphics.setColor(PALETTE[2]);
    if (cities[selectedCity].buckets[0].size() < visibleRows) {
      rowsToShow = (byte) cities[selectedCity].buckets[0].size();
    } else {
      GameMenuScreen.arrowSprite.drawFrame(graphics, GameScreenBase.centerX, 82, (byte) 5);
    }
    if (cursorIndex > rowsToShow - 1) {
      startRow = (byte) (cursorIndex - rowsToShow + 1);
    }
    for (int i = 0; i < rowsToShow; i++) {
      byte[] entry = new byte[3];
      entry = (byte[]) cities[selectedCity].buckets[0].elementAt(i + startRow);
      if (entry[0] == -1) {
        continue;
      }
      if (cursorIndex == i + startRow) {
        GameMenuScreen.drawPanel(graphics,
                panelPadding + panelWidth / 10 - 4,
                y + 3 + (i + 1) * GameScreenBase.cellHeight,
                GameScreenBase.screenWidth - (panelPadding + panelWidth / 10) * 2 + 5,
                GameScreenBase.cellHeight,
                (byte) 3,
                (byte) 3);
      }
      graphics.setColor(PALETTE[2]);
      graphics.drawString(generalNames[entry[0]],
              panelPadding + 10,
              y + 5 + (i + 1) * GameScreenBase.cellHeight,
              0);
      graphics.drawString("" + generalStats[entry[0]][1],
              panelPadding + 10 + panelWidth / 3,
              y + 5 + (i + 1) * GameScreenBase.cellHeight,
              0);
      graphics.drawString("" + generalStats[entry[0]][0],
              panelPadding + 10 + panelWidth / 3 * 2,
              y + 5 + (i + 1) * GameScreenBase.cellHeight,
              0);
      if (unitSelected[i + startRow]) {
        GameMenuScreen.arrowSprite.drawFrame(graphics,
                panelPadding + panelWidth / 10 - 12,
                y + 5 + (i + 1) * GameScreenBase.cellHeight + 3,
                (byte) 4);
      }
    }
    int buttonY = GameScreenBase.screenHeight - GameScreenBase.cellHeight - 3;
    graphics.setColor(16777215);
    if (commandStep == 0) {
      String[] buttonLabels = {softKeyLabels[CHOICE_SELECT],
              softKeyLabels[CHOICE_CONFIRM],
              softKeyLabels[CHOICE_BACK]};
      for (int i = 0; i < 3; i++) {
        boolean buttonSelected = true;
        if (i == confirmIndex) {
          buttonSelected = false;
        }
        drawListItem(graphics,
                buttonLabels[i],
                2 + i * GameScreenBase.screenWidth / 3,
                buttonY,
                GameScreenBase.cellWidth * 2 + 6,
                GameScreenBase.cellHeight,
                buttonSelected,
                16777215);
      }
    } else {
      drawSoftKeys(graphics, softKeyLabels[CHOICE_CONFIRM], softKeyLabels[CHOICE_BACK]);
    }
  }


  // Moves a cursor for the given key and wraps it around within [0, total)
  public static int wrapIndex(int keyCode, int cursor, int total, boolean horizontal, boolean vertical, boolean numeric, int step) {
    if (vertical) {
      switch (keyCode) {
        case -2:
          cursor = cursor + step;
          if (cursor >= total) {
            cursor = 0;
          }
          break;
        case -1:
          cursor = cursor - step;
          if (cursor < 0) {
            cursor = total - 1;
          }
          break;
        default:
          break;
      }
    }
    if (horizontal) {
      switch (keyCode) {
        case -4:
          cursor = cursor + step;
          if (cursor >= total) {
            cursor = 0;
          }
          break;
        case -3:
          cursor = cursor - step;
          if (cursor < 0) {
            cursor = total - 1;
          }
          break;
        default:
          break;
      }
    }
    if (numeric) {
      switch (keyCode) {
        case 1:
          cursor = cursor - step;
          if (cursor < 0) {
            cursor = total - 1;
          }
          break;
        case 3:
          cursor = cursor + step;
          if (cursor >= total) {
            cursor = 0;
          }
          break;
        default:
          break;
      }
    }
    return cursor;
  }

  /**
   * Clears the menu and command cursors, the slider values and the message, and returns the flow
   * to depth 0 and step 0.
   */
  public void resetSelection() {
    mainMenuIndex = 0;
    subMenuIndex = 0;
    commandDepth = 0;
    commandStep = 0;
    cursorIndex = 0;
    confirmIndex = 0;
    goldAmount = 0;
    troopAmount = 0;
    messageLines = null;
    hireLimit = 0;
    sliderIndex = 0;
  }

  /**
   * The record layout must match loadGame field for field. City buckets are written in the order
   * 0, 1, 3, 2. Returns false when the save could not be written.
   */
  public boolean saveGame() {
    try {
      // Deleting the old store first makes the new record the store's first one, record id 1,
      // which is the record loadGame reads.
      RecordStore.deleteRecordStore("sanguo");
    } catch (Exception e) {
    }

    RecordStore store = null;
    try {
      int i = 0;
      int j = 0;

      store = RecordStore.openRecordStore("sanguo", true);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      DataOutputStream dataOut = new DataOutputStream(bos);
      System.out.println("1out  \uff1a " + store.getNumRecords());

      // Only the allegiance byte [2] of each general is saved; names and the other stats come from
      // gen.bin again on load.
      dataOut.writeByte(generalStats.length);
      for (i = 0; i < generalStats.length; i++) {
        dataOut.write(generalStats[i][2]);
      }

      dataOut.write(factions.length);

      for (i = 0; i < cities.length; i++) {
        System.out.println("城市 " + cities[i].id);
      }

      // Per faction: a city count followed by the city ids.
      for (i = 0; i < factions.length; i++) {
        dataOut.writeByte(factions[i].cities.size());
        System.out.println("城市 " + factions[i].cities.size());
        for (j = 0; j < factions[i].cities.size(); j++) {
          PlayerStats city = (PlayerStats) factions[i].cities.elementAt(j);
          System.out.print(city.id + ",");
          dataOut.write(city.id);
        }
      }

      // Per city: scale and gold as shorts, reserveTroops as an int, owner and generalCount, then
      // each bucket as a count byte followed by three-byte entries.
      dataOut.writeByte(cities.length);
      for (i = 0; i < cities.length; i++) {
        dataOut.writeShort(cities[i].scale);
        dataOut.writeShort(cities[i].gold);
        dataOut.writeInt(cities[i].reserveTroops);
        dataOut.write(cities[i].owner);
        dataOut.write(cities[i].generalCount);
        dataOut.writeByte(cities[i].buckets[0].size());
        for (j = 0; j < cities[i].buckets[0].size(); j++) {
          byte[] olists = new byte[3];
          olists = (byte[]) cities[i].buckets[0].elementAt(j);
          dataOut.write(olists);
        }
        dataOut.writeByte(cities[i].buckets[1].size());
        for (j = 0; j < cities[i].buckets[1].size(); j++) {
          byte[] olists = new byte[3];
          olists = (byte[]) cities[i].buckets[1].elementAt(j);
          dataOut.write(olists);
        }
        dataOut.writeByte(cities[i].buckets[3].size());
        for (j = 0; j < cities[i].buckets[3].size(); j++) {
          byte[] olists = new byte[3];
          olists = (byte[]) cities[i].buckets[3].elementAt(j);
          dataOut.write(olists);
        }
        dataOut.writeByte(cities[i].buckets[2].size());
        for (j = 0; j < cities[i].buckets[2].size(); j++) {
          byte[] olists = new byte[3];
          olists = (byte[]) cities[i].buckets[2].elementAt(j);
          dataOut.write(olists);
        }
      }
      // The trailer ends with currentFaction, which loadGame returns and initGame marks as the
      // player's faction.
      dataOut.writeShort(year);
      dataOut.writeByte(month);
      System.out.println("m_b_ResponseGroup " + currentFaction);
      dataOut.write(currentFaction);
      dataOut.write(selectedCity);

      byte[] data = bos.toByteArray();
      dataOut.close();
      bos.close();
      store.addRecord(data, 0, data.length);
      System.out.println("2********** \uff1a " + store.getSize());
      store.closeRecordStore();
      return true;
    } catch (Exception e) {
      try {
        store.closeRecordStore();
      } catch (Exception closing) {
      }
      return false;
    }
  }

  /**
   * Must run after the cities are loaded with startGameFlag set, so the buckets are empty and only
   * these reads fill them. Any failure prints the trace and returns faction 0, keeping whatever
   * was read so far.
   */
  public byte loadGame() {
    byte startFaction = 0;
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("sanguo", false);
      ByteArrayInputStream bis = new ByteArrayInputStream(store.getRecord(1));
      DataInputStream dataIn = new DataInputStream(bis);

      byte generalCount = dataIn.readByte();
      for (int i = 0; i < generalCount; i++) {
        generalStats[i][2] = dataIn.readByte();
      }
      byte factionTotal = dataIn.readByte();
      factionCities = new byte[factionTotal][];
      for (int i = 0; i < factionTotal; i++) {
        byte cityTotal = dataIn.readByte();
        byte[] bs = new byte[cityTotal];
        for (int j = 0; j < cityTotal; j++) {
          bs[j] = dataIn.readByte();
        }
        factionCities[i] = bs;
      }

      byte cityTotal = dataIn.readByte();
      System.out.println(cityTotal);
      // loadCity added no generals or reserveTroops while startGameFlag is set, so these appends fill the
      // buckets.
      for (int i = 0; i < cityTotal; i++) {
        cities[i].scale = dataIn.readShort();
        cities[i].gold = dataIn.readShort();
        cities[i].reserveTroops = dataIn.readInt();
        cities[i].owner = dataIn.readByte();
        cities[i].generalCount = dataIn.readByte();
        byte idleCount = dataIn.readByte();
        for (int j = 0; j < idleCount; j++) {
          byte[] list = new byte[3];
          dataIn.read(list);
          cities[i].buckets[0].addElement(list);
        }
        byte busyCount = dataIn.readByte();
        for (int j = 0; j < busyCount; j++) {
          byte[] list = new byte[3];
          dataIn.read(list);
          cities[i].buckets[1].addElement(list);
        }
        byte captiveCount = dataIn.readByte();
        for (int j = 0; j < captiveCount; j++) {
          byte[] list = new byte[3];
          dataIn.read(list);
          cities[i].buckets[3].addElement(list);
        }
        byte freeCount = dataIn.readByte();
        for (int j = 0; j < freeCount; j++) {
          byte[] list = new byte[3];
          dataIn.read(list);
          cities[i].buckets[2].addElement(list);
        }
      }
      year = dataIn.readShort();
      month = dataIn.readByte();
      startFaction = dataIn.readByte();
      selectedCity = dataIn.readByte();
      dataIn.close();
      bis.close();
      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
      try {
        store.closeRecordStore();
      } catch (Exception closing) {
      }
    }
    return startFaction;
  }


  /**
   * System menu keys: up and down move through the four entries, and -7 returns to the map.
   */
  public void handleActionKey(int keyCode) {
    mainMenuIndex = (byte) wrapIndex(keyCode, mainMenuIndex, mainMenuItems.length, false, true, false, 1);
    switch (keyCode) {
      default:
        break;
      case -7:
        screenState = 2;
        break;
      case -6:
      case -5:
        switch (mainMenuIndex) {
          default:
            break;
          case 0:
            screenState = 2;
            break;
          case 1:
            // The saving message is shown and rendered at once, because saveGame blocks until it
            // finishes. A failed save hides the message; a successful one shows the second message
            // with the timer at 300, so it is hidden after five ticks.
            messageLines = GameMenuScreen.wrapText(messages[MSG_SAVING], GameScreenBase.screenWidth, GameMenuScreen.smallFont);
            messageVisible = true;
            GameScreenBase.gameApp.renderFrame();
            if (!saveGame()) {
              messageVisible = false;
              break;
            }
            messageLines = GameMenuScreen.wrapText(messages[MSG_SAVED], GameScreenBase.screenWidth, GameMenuScreen.smallFont);
            showMessage();
            messageTimer = 300L;
            break;
          case 2:
            MainCanvas.instance.titleScene.soundOn = MainCanvas.soundOn;
            MainCanvas.instance.titleScene.enterOptions();
            break;
          case 3:
            returnToTitle();
            break;
        }
        break;
    }
  }


  /**
   * Drops the map, cities, factions and general tables so they can be collected, and sets
   * screenState to 0 so the next entry reloads everything through initGame.
   */
  public void returnToTitle() {
    GameAppBase.checkSaveStore();
    GameScreenBase.gameApp.currentScene = GameScreenBase.gameApp.titleScene;
    GameMenuScreen menuScreen = GameScreenBase.gameApp.titleScene;
    GameMenuScreen.coverImage = MainCanvas.loadImage("cover");
    mapImage = null;
    for (int i = 0; i < cities.length; i++) {
      cities[i] = null;
    }
    for (int i = 0; i < factions.length; i++) {
      factions[i] = null;
    }
    generalNames = null;
    generalStats = null;
    mapImage = null;
    System.gc();
    MainCanvas.playSound((byte) 0);
    battleQueue.removeAllElements();
    screenState = 0;
    turnAdvancePending = false;
    resetSelection();
  }


  /**
   * Step 9 keys. Up and down scroll the list. -7 returns true, so handleCommandKey stops without
   * stepping back. Confirm applies the command through resolveCommand and resets the selection.
   */
  public boolean handleTransferKey(int keyCode) {
    cursorIndex = (short) (byte) wrapIndex(keyCode, cursorIndex, selectedUnits.size(), false, true, false, 1);
    System.out.println("   :   " + cursorIndex);
    switch (keyCode) {
      default:
        break;
      case -7:
        if (commandStep == 9) {
          return true;
        }
        break;
      case -6:
      case -5:
        resolveCommand();
        resetSelection();
        return true;
    }
    return false;
  }


  public void handleCommandKey(int keyCode) {
    if (commandActive) {
      // The step handler runs first; when it returns true the key is consumed and the generic back
      // and confirm handling below is skipped.
      switch (commandStep) {
        case 0:
          if (handleGeneralSelect(keyCode, true)) {
            return;
          }
          break;
        case 1:
          handleUnitSelect(keyCode);
          break;
        case 2:
          handleTroops(keyCode);
          break;
        case 3:
          handleAllocate(keyCode);
          break;
        case 4:
          handleRate(keyCode);
          break;
        case 5:
          handleTarget(keyCode);
          break;
        case 6:
          handleConfirmKey(keyCode);
          return;
        case 7:
        case 8:
          if (handleCaptive(keyCode)) {
            return;
          }
          System.out.println("finashi   finashi  ");
          break;
        case 9:
          if (handleTransferKey(keyCode)) {
            return;
          }
          break;
        case 10:
          handleGeneralSelect(keyCode, false);
          break;
        default:
          break;
      }
      switch (keyCode) {
        default:
          break;
        case -7:
          // step back in the command flow, or leave it from its first step
          if (commandDepth != 0 && (commandDepth != 5 || mainMenuIndex != 2 || subMenuIndex != 0)) {
            if (commandStep == 3) {
              selectedUnits.removeAllElements();
            }
            cursorIndex = 0;
            commandDepth--;
            commandStep = commandFlow[mainMenuIndex][subMenuIndex][commandDepth];
            break;
          }
          commandStep = 0;
          pendingCommands.removeAllElements();
          commandActive = false;
          return;
        case -6:
        case -5:
          // Every confirm except in step 7 restarts the panel slide from the right edge.
          if (commandStep != 7) {
            System.out.println("#################xxxx" + commandStep);
            slidingIn = true;
            slideOffset = GameScreenBase.screenWidth;
          }
          // validateCommand shows its own message when the step cannot continue.
          if (validateCommand(commandStep)) {
            return;
          }
          System.out.println("m_b_ManageFlag#### " + commandStep);
          // Leaving step 0, the flagged generals are copied into selectedUnits in bucket order.
          if (commandStep == 0) {
            selectedUnits = new Vector();
            for (int i = 0; i < cities[selectedCity].buckets[0].size(); i++) {
              if (unitSelected[i]) {
                selectedUnits.addElement(cities[selectedCity].buckets[0].elementAt(i));
              }
            }
            cursorIndex = 0;
            confirmIndex = 0;
          }
          // On the strategy command, picking an own city skips step 10 and goes straight to step
          // 9. 127 is above any id gen.bin can define, so the later moveGenerals call in
          // resolveCommand finds nothing to move.
          if (mainMenuIndex == 2 && subMenuIndex == 0 && commandDepth == 0 && cities[targetCity].owner == currentFaction) {
            commandDepth++;
            targetGeneral = 127;
          }
          commandDepth++;
          commandStep = commandFlow[mainMenuIndex][subMenuIndex][commandDepth];
          if (commandStep == 5) {
            targetCity = selectedCity;
          } else if (commandStep == 9) {
            selectedUnits = new Vector();
            for (int i = 0; i < cities[targetCity].buckets[0].size(); i++) {
              selectedUnits.addElement(cities[targetCity].buckets[0].elementAt(i));
            }
            for (int i = 0; i < cities[targetCity].buckets[1].size(); i++) {
              selectedUnits.addElement(cities[targetCity].buckets[1].elementAt(i));
            }
          } else {
            // Step 8 keeps the captive cursor from step 7, so it returns before the cursor reset
            // below.
            if (commandStep == 8) {
              return;
            }
            // Step 3 lists spent generals first, then idle ones, and starts each allocation at the
            // entry's current troops with the city's reserveTroops unassigned.
            if (commandStep == 3) {
              selectedUnits = new Vector();
              for (int i = 0; i < cities[selectedCity].buckets[1].size(); i++) {
                selectedUnits.addElement(cities[selectedCity].buckets[1].elementAt(i));
              }
              for (int i = 0; i < cities[selectedCity].buckets[0].size(); i++) {
                selectedUnits.addElement(cities[selectedCity].buckets[0].elementAt(i));
              }
              unitAllocations = new byte[selectedUnits.size()];
              short remaining = (short) cities[selectedCity].reserveTroops;
              for (int i = 0; i < unitAllocations.length; i++) {
                byte[] unitEntry = (byte[]) selectedUnits.elementAt(i);
                unitAllocations[i] = unitEntry[1];
              }
              troopAmount = remaining;
            } else if (commandStep == 2) {
              sliderIndex = 0;
              goldAmount = 0;
              // Develop spends between stat[0] / 2 and min(2 * stat[0], gold), starting at the
              // minimum. For example, stat 70 gives 35..min(140, gold). Other commands range
              // from 0 to gold.
              if (mainMenuIndex == 0 && subMenuIndex == 2) {
                minTroops = (short) (generalStats[targetGeneral][0] / 2);
                maxTroops = (short) Math.min(2 * generalStats[targetGeneral][0], cities[selectedCity].gold);
                goldAmount = minTroops;
              } else {
                minTroops = 0;
                maxTroops = cities[selectedCity].gold;
              }
            } else if (commandStep == 4) {
              sliderIndex = 0;
              troopAmount = 0;
              // hireLimit is the upper bound for the hire slider.
              hireLimit = calcHireLimit(targetGeneral, cities[selectedCity]);
            } else if (commandStep == 6) {
              resolveCommand();
              return;
            }
          }
          cursorIndex = 0;
          statusText = null;
          statusText = subMenuItems[mainMenuIndex][subMenuIndex] + commandNames[commandStep];
          break;
      }
    } else {
      // Left and right change the category and up and down the sub menu row. The strategy category
      // has only two rows, so a row of 2 carried over from another category is reset first.
      mainMenuIndex = (byte) wrapIndex(keyCode, mainMenuIndex, categoryTabs.length, true, false, false, 1);
      if (mainMenuIndex == 2 && subMenuIndex > 1) {
        subMenuIndex = 0;
      }
      subMenuIndex = (byte) wrapIndex(keyCode, subMenuIndex, subItemCount, false, true, false, 1);
      switch (keyCode) {
        default:
          break;
        case -7:
          screenState = 2;
          commandActive = false;
          resetSelection();
          break;
        case -6:
        case -5:
          slidingIn = true;
          slideOffset = GameScreenBase.screenWidth;
          if (mainMenuIndex == 3) {
            // rest: end this faction's turn
            screenState = 2;
            currentFaction++;
            if (currentFaction == factionCount) {
              turnAdvancePending = true;
              currentFaction = 0;
            }
            activeFaction = null;
            activeFaction = factions[currentFaction];
            break;
          }
          // Starting a command sizes the flags to the acting city's idle generals and enters the
          // first step of its flow; resolveAction can refuse it with a message.
          unitSelected = new boolean[cities[selectedCity].buckets[0].size()];
          commandStep = commandFlow[mainMenuIndex][subMenuIndex][0];
          if (resolveAction(mainMenuIndex, subMenuIndex)) {
            return;
          }
          statusText = null;
          if (commandStep == 5 && mainMenuIndex == 2) {
            targetCity = selectedCity;
          }
          commandActive = true;
          break;
      }
    }
  }


  /**
   * Step 6 keys: confirm pages through messageLines like a dialog and, after the last page, resets
   * the selection and returns to the category tabs.
   */
  public boolean handleConfirmKey(int keyCode) {
    switch (keyCode) {
      case -6:
      case -5:
        if (messageLines != null) {
          pageIndex++;
          if (pageIndex != messageLines.size() / pageRows + messageLines.size() % pageRows && messageLines.size() > 2) {
            return false;
          }
          pageIndex = 0;
        }
        resetSelection();
        commandActive = false;
        commandDepth = 0;
        commandActive = false;
        menuLocked = false;
        infoImage = null;
        return false;
      default:
        return true;
    }
  }


  /**
   * -7 opens the command menu only on a city of the player's faction during its turn, -6 opens the
   * system menu, and the arrow keys follow the neighbour links.
   */
  public void handleMapKey(int keyCode) {
    switch (keyCode) {
      default:
        break;
      case -7:
        if (activeFaction.playerControlled && cities[selectedCity].owner == currentFaction) {
          screenState = 3;
        }
        break;
      case -6:
        screenState = 4;
        break;
      case -4:
      case -3:
      case -2:
      case -1:
        selectedCity = getNeighbor(selectedCity, keyCode);
        break;
    }
  }


  /**
   * Faction list: confirm makes the chosen faction the only player-controlled one, puts the cursor
   * on its first city and resets mainMenuIndex for the category menu.
   */
  public void handleTitleKey(int keyCode) {
    mainMenuIndex = (byte) wrapIndex(keyCode, mainMenuIndex, factionCount, false, true, false, 1);
    switch (keyCode) {
      default:
        break;
      case -7:
        returnToTitle();
        break;
      case -6:
      case -5:
        screenState = 2;
        System.out.println("m_b_MenuFlag****" + mainMenuIndex);
        for (int i = 0; i < factions.length; i++) {
          factions[i].playerControlled = false;
        }
        factions[mainMenuIndex].playerControlled = true;
        currentFaction = mainMenuIndex;
        screenState = 2;
        activeFaction = factions[currentFaction];
        selectedCity = ((PlayerStats) activeFaction.cities.firstElement()).id;
        mainMenuIndex = 0;
        System.out.println("m_b_ResponseGroup " + currentFaction);
        break;
    }
  }


  /**
   * Stores the cursor row, an index into selectedUnits rather than a general id; for an attack,
   * resolveCommand hands it to the army as leaderIndex.
   */
  public void handleUnitSelect(int keyCode) {
    cursorIndex = (short) (byte) wrapIndex(keyCode, cursorIndex, (byte) selectedUnits.size(), false, true, false, 1);
    targetGeneral = (byte) cursorIndex;
  }


  /**
   * In step 10 the general under the cursor becomes targetGeneral. In step 0, left and right
   * choose among three buttons: button 0 toggles the flag of the general under the cursor, button
   * 1 lets confirm fall through to the next step, and button 2 cancels the command.
   */
  public boolean handleGeneralSelect(int keyCode, boolean confirmMode) {
    cursorIndex = (short) (byte) wrapIndex(keyCode, cursorIndex, (byte) cities[selectedCity].buckets[0].size(), false, true, false, 1);
    if (!confirmMode) {
      targetGeneral = ((byte[]) cities[selectedCity].buckets[0].elementAt(cursorIndex))[0];
      return false;
    }
    confirmIndex = (byte) wrapIndex(keyCode, confirmIndex, 3, true, false, false, 1);
    System.out.println("m_b_MangageMenuFlagW" + confirmIndex);
    switch (confirmIndex) {
      case 0:
        switch (keyCode) {
          case -6:
          case -5:
          case 53:
            unitSelected[cursorIndex] = !unitSelected[cursorIndex];
            return true;
          default:
            return false;
        }
      case 1:
        return false;
      case 2:
        switch (keyCode) {
          case -6:
          case -5:
          case 53:
            pendingCommands.removeAllElements();
            resetSelection();
            commandActive = false;
            return true;
          default:
            return true;
        }
      default:
        break;
    }
    return true;
  }


  /**
   * Step 3 slider for one general's troops. The pool is sumWeights(...) minus all current
   * allocations. The step is 10, or the pool when it is between 1 and 9. The row ranges 0..min(row
   * + pool, 100), or 0..0 when the pool is negative, and wraps past either end. For example, a
   * pool of 130 with the row at 80 allows 0..100 in steps of 10, and pressing right at 100 wraps
   * to 0.
   */
  public void handleAllocate(int keyCode) {
    cursorIndex = (short) (byte) wrapIndex(keyCode, cursorIndex, (byte) selectedUnits.size(), false, true, false, 1);
    PlayerStats city = cities[selectedCity];
    short maxValue = (short) PlayerStats.sumWeights(cities[selectedCity].buckets[0], cities[selectedCity].buckets[1], cities[selectedCity].reserveTroops);
    short rawValue = maxValue;
    short maxValue2 = 10;
    for (int i = 0; i < unitAllocations.length; i++) {
      maxValue -= unitAllocations[i];
    }
    if (maxValue < maxValue2 && maxValue > 0) {
      maxValue2 = maxValue;
    }
    byte val2;
    if (maxValue < 0) {
      val2 = 0;
    } else if (unitAllocations[cursorIndex] + maxValue < 100) {
      val2 = (byte) (unitAllocations[cursorIndex] + maxValue);
    } else {
      val2 = 100;
    }
    troopAmount = maxValue;
    unitAllocations[cursorIndex] = (byte) wrapIndex(keyCode, unitAllocations[cursorIndex], val2 + 1, true, false, false, maxValue2);
    for (int i = 0; i < unitAllocations.length; i++) {
      rawValue -= unitAllocations[i];
    }
    // troopAmount is what stays unassigned after this key. resolveCommand stores it back as
    // the city's reserveTroops.
    troopAmount = rawValue;
  }


  /**
   * Hire slider with six stops. For example, hireLimit 23 gives a step of 4, so stops 0, 4, 8, 12,
   * 16, and the last stop is pinned to 23 so rounding never hides the maximum. The cost is two
   * gold per unit.
   */
  public void handleRate(int keyCode) {
    int step = hireLimit / 5;
    sliderIndex = (byte) wrapIndex(keyCode, sliderIndex, 6, true, false, false, 1);
    if (sliderIndex == 5) {
      troopAmount = hireLimit;
    } else {
      troopAmount = (short) (step * sliderIndex);
    }
    goldAmount = (short) (troopAmount * 2);
  }


  /**
   * Six stops from minTroops to maxTroops, with the last pinned to the maximum. For example,
   * 35..140 gives a step of 21 and the stops 35, 56, 77, 98, 119, 140. A maximum of 0 leaves the
   * slider unchanged.
   */
  public void handleTroops(int keyCode) {
    int step = (maxTroops - minTroops) / 5;
    int stepsCount = 6;
    if (maxTroops == 0) {
      return;
    }
    sliderIndex = (byte) wrapIndex(keyCode, sliderIndex, stepsCount, true, false, false, 1);
    if (sliderIndex == 5) {
      goldAmount = maxTroops;
    } else {
      goldAmount = (short) (step * sliderIndex + minTroops);
    }
  }


  /**
   * The target follows the neighbour links of the current target, so it can move beyond the acting
   * city's neighbours; validateCommand checks adjacency on confirm.
   */
  public void handleTarget(int keyCode) {
    targetCity = getNeighbor(targetCity, keyCode);
  }


  /**
   * In step 7 the cursor picks the captive. In step 8 up and down choose the option, and
   * confirming option 1 resolves the command at once, while option 0 falls through to step 10.
   */
  public boolean handleCaptive(int keyCode) {
    System.out.println("captiaint captian  : " + slidingIn);
    if (commandStep == 7) {
      cursorIndex = (short) (byte) wrapIndex(keyCode, cursorIndex, (byte) cities[selectedCity].buckets[3].size(), false, true, false, 1);
      captiveGeneral = ((byte[]) cities[selectedCity].buckets[3].elementAt(cursorIndex))[0];
    } else {
      confirmIndex = (byte) wrapIndex(keyCode, confirmIndex, 2, false, true, false, 1);
      switch (keyCode) {
        case -6:
        case -5:
          if (confirmIndex == 1) {
            commandStep = 6;
            resolveCommand();
            return true;
          }
          break;
        default:
          break;
      }
    }
    return false;
  }


  /**
   * Lists the acting city's captives (bucket 3). Painting also stores the id under the cursor in
   * targetGeneral, and in step 8 draws the two options beside the cursor row.
   */
  public void drawRecruitPanel() {
    graphics.setFont(GameMenuScreen.smallFont);
    int panelPadding = 5;
    int y = 5;
    int panelWidth = GameScreenBase.screenWidth - 2 * panelPadding;
    byte rowsToShow = visibleRows;
    byte startRow = 0;
    drawSlidePanel();
    drawBottomPanel();
    drawSoftKeys(graphics, softKeyLabels[CHOICE_CONFIRM], softKeyLabels[CHOICE_BACK]);
    if (slideOffset > panelPadding) {
      return;
    }
    graphics.setColor(PALETTE[1]);
    for (int i = 0; i < generalStatLabels.length; i++) {
      graphics.drawString(generalStatLabels[i],
              panelPadding + panelWidth / 10 + panelWidth / 4 * i,
              y + 5,
              0);
    }
    graphics.setColor(PALETTE[2]);
    if (cities[selectedCity].buckets[3].size() < visibleRows) {
      rowsToShow = (byte) cities[selectedCity].buckets[3].size();
    }
    if (cursorIndex > rowsToShow - 1) {
      startRow = (byte) (cursorIndex - rowsToShow + 1);
    }
    for (int i = 0; i < rowsToShow; i++) {
      byte[] entry = new byte[3];
      entry = (byte[]) cities[selectedCity].buckets[3].elementAt(i + startRow);
      if (entry[0] == -1) {
        continue;
      }
      if (cursorIndex == i + startRow) {
        targetGeneral = entry[0];
        GameMenuScreen.drawPanel(graphics,
                panelPadding + panelWidth / 10 - 10,
                y + 3 + (i + 1) * GameScreenBase.cellHeight,
                GameScreenBase.screenWidth - (panelPadding + panelWidth / 10) * 2 - 6,
                GameScreenBase.cellHeight,
                (byte) 3,
                (byte) 3);
        if (commandStep == 8) {
          drawListItem(graphics,
                  recallOptions[0],
                  GameScreenBase.screenWidth * 3 / 4 - 5,
                  y + 3 + (i + 1) * GameScreenBase.cellHeight,
                  GameScreenBase.cellWidth * 2,
                  GameScreenBase.cellHeight,
                  confirmIndex == 1,
                  16777215);
          drawListItem(graphics,
                  recallOptions[1],
                  GameScreenBase.screenWidth * 3 / 4 - 5,
                  y + 3 + (i + 2) * GameScreenBase.cellHeight,
                  GameScreenBase.cellWidth * 2,
                  GameScreenBase.cellHeight,
                  confirmIndex == 0,
                  16777215);
        }
      }
      graphics.setColor(PALETTE[2]);
      graphics.drawString(generalNames[entry[0]],
              panelPadding + panelWidth / 10 - 5,
              y + 5 + (i + 1) * GameScreenBase.cellHeight,
              0);
      graphics.drawString("" + generalStats[entry[0]][1],
              panelPadding + panelWidth / 10 + panelWidth / 4 + 3,
              y + 5 + (i + 1) * GameScreenBase.cellHeight,
              0);
      graphics.drawString("" + generalStats[entry[0]][0],
              panelPadding + panelWidth / 10 + panelWidth / 2,
              y + 5 + (i + 1) * GameScreenBase.cellHeight,
              0);
    }
  }


  /**
   * Hire panel. The slider marker moves in fifths of the bar, the amount is shown times 10 and the
   * cost is goldAmount.
   */
  public void drawAllocationPanel() {
    int panelWidth = GameScreenBase.screenWidth - 4;
    int panelHeight = GameScreenBase.screenHeight / 2;
    int x = 2;
    int y = (GameScreenBase.screenWidth - panelHeight) / 2 - 20;
    drawPanel(x, y, panelWidth, panelHeight);
    drawBottomPanel();
    drawSoftKeys(graphics, softKeyLabels[CHOICE_CONFIRM], softKeyLabels[CHOICE_BACK]);
    graphics.setColor(0);
    graphics.fillRect(x + panelWidth / 4, y + panelHeight / 3, panelWidth / 2, 5);
    graphics.setColor(10053171);
    graphics.fillRect(x + panelWidth / 4, y + panelHeight / 3 + 1, panelWidth / 2, 3);
    graphics.setColor(16764057);
    graphics.fillRect(x + panelWidth / 4 + 1, y + panelHeight / 3 + 2, panelWidth / 2 - 2, 1);
    GameMenuScreen.arrowSprite.drawFrame(graphics,
            x + panelWidth / 4 + sliderIndex * (panelWidth / 2 / 5 - 1),
            y + panelHeight / 3 - 2,
            (byte) 4);
    drawListItem(graphics,
            "" + troopAmount * 10,
            x + panelWidth / 3,
            y + panelHeight * 2 / 3,
            panelWidth / 3,
            GameScreenBase.cellHeight,
            true,
            PALETTE[2]);
    graphics.setColor(PALETTE[1]);
    graphics.drawString("" + hireLimit * 10,
            x + panelWidth * 3 / 4 + 5,
            y + panelHeight / 3 - 3, 20);
    graphics.drawString("0",
            x + panelWidth / 4 - 5,
            y + panelHeight / 3 - 3,
            24);
    graphics.setColor(PALETTE[2]);
    graphics.drawString(messages[MSG_COST] + goldAmount, 19, 84, 20);
  }


  /**
   * Gold slider for step 2: the marker moves across half the panel width in fifths, with minTroops
   * and maxTroops at the ends. For example, a 172 pixel panel has an 86 pixel bar and marker steps
   * of 16.
   */
  public void drawTroopPanel() {
    int panelWidth = GameScreenBase.screenWidth - 4;
    int panelHeight = GameScreenBase.screenHeight / 2;
    int x = 2;
    int y = (GameScreenBase.screenWidth - panelHeight) / 2 - 20;
    drawPanel(x, y, panelWidth, panelHeight);
    drawBottomPanel();
    drawSoftKeys(graphics, softKeyLabels[CHOICE_CONFIRM], softKeyLabels[CHOICE_BACK]);
    graphics.setColor(0);
    graphics.fillRect(x + panelWidth / 4, y + panelHeight / 3, panelWidth / 2, 5);
    graphics.setColor(10053171);
    graphics.fillRect(x + panelWidth / 4, y + panelHeight / 3 + 1, panelWidth / 2, 3);
    graphics.setColor(16764057);
    graphics.fillRect(x + panelWidth / 4 + 1, y + panelHeight / 3 + 2, panelWidth / 2 - 2, 1);
    System.out.println("####" + hireLimit);
    GameMenuScreen.arrowSprite.drawFrame(graphics,
            x + panelWidth / 4 + sliderIndex * (panelWidth / 2 / 5 - 1),
            y + panelHeight / 3 - 2,
            (byte) 4);
    System.out.println("m_b_MangageMenuFlag  " + cursorIndex);
    drawListItem(graphics,
            "" + goldAmount,
            x + panelWidth / 3,
            y + panelHeight * 2 / 3,
            panelWidth / 3 + 10,
            GameScreenBase.cellHeight,
            false,
            PALETTE[2]);
    graphics.setColor(PALETTE[1]);
    graphics.drawString("" + maxTroops,
            x + panelWidth * 3 / 4 + 5,
            y + panelHeight / 3 - 3, 20);
    graphics.drawString("" + minTroops,
            x + panelWidth / 4 - 5,
            y + panelHeight / 3 - 3,
            24);
  }


  /**
   * Step 1 list of selectedUnits with each general's troop type and troops times 10.
   */
  public void drawTroopList() {
    graphics.setFont(GameMenuScreen.smallFont);
    int panelPadding = 5;
    int y = 5;
    int panelWidth = GameScreenBase.screenWidth - 2 * panelPadding;
    byte rowsToShow = visibleRows;
    byte startRow = 0;
    drawSlidePanel();
    drawBottomPanel();
    drawSoftKeys(graphics, softKeyLabels[CHOICE_CONFIRM], softKeyLabels[CHOICE_BACK]);
    if (slideOffset > panelPadding) {
      return;
    }
    graphics.setColor(PALETTE[1]);
    for (int i = 0; i < troopLabels.length; i++) {
      graphics.drawString(troopLabels[i],
              panelPadding + 10 + panelWidth / 3 * i,
              y + 5,
              0);
    }
    graphics.setColor(PALETTE[2]);
    if (selectedUnits.size() < visibleRows) {
      rowsToShow = (byte) selectedUnits.size();
    } else {
      GameMenuScreen.arrowSprite.drawFrame(graphics, GameScreenBase.centerX, 82, (byte) 5);
    }
    if (cursorIndex > rowsToShow - 1) {
      startRow = (byte) (cursorIndex - rowsToShow + 1);
    }
    for (int i = 0; i < rowsToShow; i++) {
      byte[] entry = new byte[3];
      entry = (byte[]) selectedUnits.elementAt(i + startRow);
      if (cursorIndex == i + startRow) {
        GameMenuScreen.drawPanel(graphics,
                panelPadding + panelWidth / 10 - 2,
                y + 5 + (i + 1) * GameScreenBase.cellHeight - 2,
                GameScreenBase.screenWidth - (panelPadding + panelWidth / 10) * 2 + 7,
                GameScreenBase.cellHeight,
                (byte) 3,
                (byte) 3);
      }
      graphics.setColor(PALETTE[2]);
      graphics.drawString(generalNames[entry[0]],
              panelPadding + 10,
              y + 5 + (i + 1) * GameScreenBase.cellHeight,
              0);
      graphics.drawString(troopTypes[generalStats[entry[0]][3]],
              panelPadding + 10 + panelWidth / 3,
              y + 5 + (i + 1) * GameScreenBase.cellHeight,
              0);
      graphics.drawString("" + entry[1] * 10,
              panelPadding + 10 + panelWidth / 3 * 2,
              y + 5 + (i + 1) * GameScreenBase.cellHeight,
              0);
    }
  }


  /**
   * Step 3 allocation list. The cursor row gets arrows and a box around its allocation;
   * allocations are indexed like selectedUnits, and the unassigned troops are shown times 10 at
   * the bottom.
   */
  public void drawTrainPanel() {
    graphics.setFont(GameMenuScreen.smallFont);
    int panelPadding = 5;
    int y = 5;
    int panelWidth = GameScreenBase.screenWidth - 2 * panelPadding;
    byte rowsToShow = visibleRows;
    byte startRow = 0;
    drawSlidePanel();
    drawBottomPanel();
    drawSoftKeys(graphics, softKeyLabels[CHOICE_CONFIRM], softKeyLabels[CHOICE_BACK]);
    if (slideOffset > panelPadding) {
      return;
    }
    graphics.setColor(PALETTE[1]);
    for (int i = 0; i < troopLabels.length; i++) {
      graphics.drawString(troopLabels[i],
              panelPadding + 8 + panelWidth / 3 * i,
              y + 5,
              0);
    }
    if (selectedUnits.size() < visibleRows) {
      rowsToShow = (byte) selectedUnits.size();
    } else {
      GameMenuScreen.arrowSprite.drawFrame(graphics, GameScreenBase.centerX, 82, (byte) 5);
    }
    if (cursorIndex > rowsToShow - 1) {
      startRow = (byte) (cursorIndex - rowsToShow + 1);
    }
    graphics.setColor(PALETTE[2]);
    for (int i = 0; i < rowsToShow; i++) {
      byte[] entry = new byte[3];
      entry = (byte[]) selectedUnits.elementAt(i + startRow);
      if (cursorIndex == i + startRow) {
        GameMenuScreen.drawPanel(graphics,
                panelPadding + panelWidth / 10 - 9,
                y + 5 + (i + 1) * GameScreenBase.cellHeight - 2,
                GameScreenBase.screenWidth - (panelPadding + panelWidth / 10) * 2 + 14,
                GameScreenBase.cellHeight,
                (byte) 3,
                (byte) 3);
      }
      graphics.setColor(PALETTE[2]);
      graphics.drawString(generalNames[entry[0]],
              panelPadding + 4,
              y + 5 + (i + 1) * GameScreenBase.cellHeight,
              0);
      if (cursorIndex == i + startRow) {
        GameMenuScreen.arrowSprite.drawFrame(graphics,
                panelPadding
                        + panelWidth / 10
                        + panelWidth / 4 * 2
                        - 7
                        + 10
                        + 5,
                y + 5 + (i + 1) * GameScreenBase.cellHeight + 2,
                (byte) 7);
        GameMenuScreen.arrowSprite.drawFrame(graphics,
                panelPadding
                        + panelWidth / 10
                        + panelWidth / 4 * 2
                        + GameScreenBase.cellWidth * 2
                        + 12,
                y + 5 + (i + 1) * GameScreenBase.cellHeight + 2,
                (byte) 8);
        drawListItem(graphics,
                "",
                panelPadding
                        + panelWidth / 10
                        + panelWidth / 4 * 2
                        + 13,
                y + 6 + (i + 1) * GameScreenBase.cellHeight - 2,
                GameScreenBase.cellWidth * 2,
                GameScreenBase.cellHeight,
                false,
                PALETTE[2]);
      }
      graphics.setColor(PALETTE[2]);
      graphics.drawString(troopTypes[generalStats[entry[0]][3]],
              panelPadding + 3 + panelWidth / 3,
              y + 5 + (i + 1) * GameScreenBase.cellHeight,
              0);
      graphics.drawString("" + unitAllocations[i + startRow] * 10,
              panelPadding
                      + 5
                      + panelWidth / 10
                      + panelWidth / 4 * 2
                      + 10
                      + 25,
              y + 7 + (i + 1) * GameScreenBase.cellHeight,
              24);
    }
    graphics.setColor(PALETTE[2]);
    graphics.drawString(messages[MSG_REMAINING] + troopAmount * 10, 4, 84, 20);
  }


  /**
   * A null label leaves that side empty.
   */
  public static void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
    int centerY = GameScreenBase.screenHeight - GameScreenBase.cellHeight - 3;
    g.setColor(16777215);
    if (leftLabel != null) {
      drawListItem(g,
              leftLabel,
              2,
              centerY + 1,
              GameScreenBase.cellWidth * 2 + 6,
              GameScreenBase.cellHeight,
              false,
              16777215);
    }
    if (rightLabel != null) {
      drawListItem(g,
              rightLabel,
              GameScreenBase.screenWidth - GameScreenBase.cellWidth * 2 - 7,
              centerY + 1,
              GameScreenBase.cellWidth * 2 + 6,
              GameScreenBase.cellHeight,
              false,
              16777215);
    }
  }


  /**
   * Applies the finished command chosen by mainMenuIndex and subMenuIndex to the cities and fills
   * messageLines with the result. Most branches then make the acting general spent by moving it
   * from bucket 0 to bucket 1.
   */
  public void resolveCommand() {
    if (mainMenuIndex == 0) {
      switch (subMenuIndex) {
        // Flagged generals and goldAmount move to the target. Movers land in buckets[1] and
        // cannot act again this turn.
        case 0:
          // move
          transferUnits(selectedCity, targetCity, goldAmount);
          commandStep = 6;
          messageLines = GameMenuScreen.wrapText(messages[MSG_MOVE_TO] + cities[targetCity].name,
                  GameScreenBase.screenWidth, GameMenuScreen.smallFont);
          infoImage = MainCanvas.loadImage("info0");
          MainCanvas.playSound((byte) 1);
          break;
        case 1: {
          // search
          infoImage = MainCanvas.loadImage("info1");
          String msg = "";
          // searchGeneral runs first and sets goldAmount or troopAmount, which the messages
          // use.
          switch (searchGeneral(targetGeneral, selectedCity, selectedCity)) {
            case 0:
              // found a general who joins
              messageLines = GameMenuScreen.wrapText(generalNames[targetGeneral] + " :\n" +
                              messages[MSG_SEARCH_GENERAL] +
                              generalNames[bestGeneral[0]] +
                              messages[MSG_JOIN_OK],
                      GameScreenBase.screenWidth,
                      GameMenuScreen.smallFont);
              MainCanvas.playSound((byte) 1);
              break;
            case 1:
              // found a general who refuses
              messageLines = GameMenuScreen.wrapText(generalNames[targetGeneral] + " :\n" +
                              messages[MSG_SEARCH_GENERAL] +
                              generalNames[bestGeneral[0]] +
                              messages[MSG_JOIN_REFUSE],
                      GameScreenBase.screenWidth,
                      GameMenuScreen.smallFont);
              MainCanvas.playSound((byte) 2);
              break;
            case 2:
              // received money
              messageLines = GameMenuScreen.wrapText(
                      buildMessage(targetGeneral, NO_ID, MSG_GIFT) + goldAmount,
                      GameScreenBase.screenWidth,
                      GameMenuScreen.smallFont);
              MainCanvas.playSound((byte) 1);
              break;
            case 3:
              // villagers joined as soldiers
              messageLines = GameMenuScreen.wrapText(
                      buildMessage(targetGeneral, NO_ID, MSG_VILLAGERS_JOIN) + troopAmount * 10,
                      GameScreenBase.screenWidth,
                      GameMenuScreen.smallFont);
              MainCanvas.playSound((byte) 1);
              break;
            case 4:
              // robbed
              messageLines = GameMenuScreen.wrapText(
                      buildMessage(targetGeneral, NO_ID, MSG_ROBBED) + goldAmount,
                      GameScreenBase.screenWidth,
                      GameMenuScreen.smallFont);
              MainCanvas.playSound((byte) 2);
              break;
            case 5:
              // found nothing
              messageLines = GameMenuScreen.wrapText(buildMessage(targetGeneral, NO_ID, MSG_NOTHING_FOUND),
                      GameScreenBase.screenWidth,
                      GameMenuScreen.smallFont);
              MainCanvas.playSound((byte) 2);
              break;
            default:
              break;
          }
          moveGenerals(targetGeneral, selectedCity, selectedCity, (byte) 0, (byte) 1);
          break;
        }
        case 2:
          // develop
          infoImage = MainCanvas.loadImage("info2");
          // developCity deducts goldAmount and returns the gain that is shown.
          messageLines = GameMenuScreen.wrapText(buildMessage(targetGeneral, NO_ID, MSG_CITY_DEVELOP) +
                          developCity(targetGeneral, cities[selectedCity], goldAmount),
                  GameScreenBase.screenWidth,
                  GameMenuScreen.smallFont);
          moveGenerals(targetGeneral, selectedCity, selectedCity, (byte) 0, (byte) 1);
          MainCanvas.playSound((byte) 1);
          break;
        default:
          break;
      }
    } else if (mainMenuIndex == 2) {
      switch (subMenuIndex) {
        default:
          break;
        // Strategy on a city: the general picked in step 10 becomes spent, and the flow closes
        // without a message.
        case 0:
          moveGenerals(targetGeneral, selectedCity, selectedCity, (byte) 0, (byte) 1);
          commandActive = false;
          break;
        case 1:
          if (confirmIndex == 1) {
            // execute the captive
            messageLines = GameMenuScreen.wrapText(buildMessage(captiveGeneral, NO_ID, MSG_CAPTURE_GENERAL),
                    GameScreenBase.screenWidth, GameMenuScreen.smallFont);
            System.out.println("\u4fd8\u864f\u6b66\u5c06\u65a9\u9996\uff1a" + generalNames[targetGeneral]);
            moveGenerals(captiveGeneral, selectedCity, selectedCity, (byte) 3, (byte) 4);
            MainCanvas.playSound((byte) 2);
          } else if (tryCapture(targetGeneral, captiveGeneral, selectedCity) == 1) {
            messageLines = GameMenuScreen.wrapText(buildMessage(targetGeneral, captiveGeneral, MSG_ACCEPT),
                    GameScreenBase.screenWidth,
                    GameMenuScreen.smallFont);
            moveGenerals(captiveGeneral, selectedCity, selectedCity, (byte) 3, (byte) 1);
            MainCanvas.playSound((byte) 1);
          } else {
            messageLines = GameMenuScreen.wrapText(buildMessage(targetGeneral, captiveGeneral, MSG_REFUSE),
                    GameScreenBase.screenWidth, GameMenuScreen.smallFont);
            MainCanvas.playSound((byte) 2);
          }
          moveGenerals(targetGeneral, selectedCity, selectedCity, (byte) 0, (byte) 1);
          break;
      }
    } else if (mainMenuIndex == 1) {
      switch (subMenuIndex) {
        case 0:
          System.out.println("m_b_ResponseCity" + selectedCity + "   : " + targetCity);
          // Queues the attacker and the defender. The early return skips the shared tail, and the
          // next update tick hands the battle to the battle scene because the player's faction
          // takes part.
          dispatchArmy(selectedCity, targetCity, goldAmount, true);
          ((BattleUnit) battleQueue.firstElement()).leaderIndex = targetGeneral;
          return;
        // Costs goldAmount (two per unit) and adds troopAmount to reserveTroops.
        case 1:
          // hire soldiers
          cities[selectedCity].gold -= goldAmount;
          cities[selectedCity].reserveTroops += troopAmount;
          infoImage = MainCanvas.loadImage("info4");
          messageLines = GameMenuScreen.wrapText(buildMessage(targetGeneral, NO_ID, MSG_SOLDIERS_ADDED) + troopAmount * 10,
                  GameScreenBase.screenWidth, GameMenuScreen.smallFont);
          moveGenerals(targetGeneral, selectedCity, selectedCity, (byte) 0, (byte) 1);
          MainCanvas.playSound((byte) 1);
          break;
        case 2:
          // redistribute troops
          for (int i = 0; i < selectedUnits.size(); i++) {
            byte[] command = new byte[3];
            ((byte[]) selectedUnits.elementAt(i))[1] = unitAllocations[i];
          }
          cities[selectedCity].reserveTroops = troopAmount;
          infoImage = MainCanvas.loadImage("info3");
          messageLines = GameMenuScreen.wrapText(buildMessage(NO_ID, NO_ID, MSG_REORGANIZED),
                  GameScreenBase.screenWidth,
                  GameMenuScreen.smallFont);
          moveGenerals(targetGeneral, selectedCity, selectedCity, (byte) 0, (byte) 1);
          MainCanvas.playSound((byte) 1);
          break;
        default:
          break;
      }
    }
    menuLocked = true;
    statusText = null;
    messageTimer = 0L;
    sliderIndex = 0;
  }


  /**
   * For example, spend = 100 and stat 60 give 40 * 100 / 200 * 100 / 100 = 20, evaluated left to
   * right in int. scale is capped at 1000. The full spend is deducted from gold and the gain
   * is returned for the message.
   */
  public short developCity(byte generalId, PlayerStats city, short spend) {
    short amount = (short) (40 * spend / 200 * (generalStats[generalId][0] + 40) / 100);
    city.scale += amount;
    if (city.scale > 1000) {
      city.scale = 1000;
    }
    city.gold -= spend;
    return amount;
  }


  /**
   * (scale + 500) / 500 is 1 below 500, 2 from 500 to 999 and 3 at 1000. For example, scale
   * 600 and stat 60 give 2 * 100 = 200. When gold is at most power / 5 * 10 (400 here), the
   * result is gold / 2, so the two-per-unit cost stays within gold.
   */
  public short calcHireLimit(byte generalId, PlayerStats city) {
    // Worked example: scale 600 and stat 60 give 2 * 100 = 200, and gold of 400 or less limits the
    // result to gold / 2.
    short power = (short) ((city.scale + 500) / 500 * (generalStats[generalId][0] + 40));
    System.out.println("amont  : " + power);
    System.out.println("  " + city.gold);
    if (city.gold <= power / 5 * 10) {
      System.out.println("返回 " + (city.gold * 5 / 10));
      return (short) (city.gold * 5 / 10);
    }
    return power;
  }


  /**
   * Unflagged idle generals stay in a new idle list, and flagged ones join the target's spent
   * bucket. The gold moves with them, and any amount above the 10000 cap at the target is lost.
   */
  public void transferUnits(byte fromCity, byte toCity, short gold) {
    Vector outgoing = new Vector();
    for (int i = 0; i < cities[fromCity].buckets[0].size(); i++) {
      if (!unitSelected[i]) {
        outgoing.addElement(cities[fromCity].buckets[0].elementAt(i));
      } else {
        cities[toCity].buckets[1].addElement(cities[fromCity].buckets[0].elementAt(i));
      }
    }
    cities[fromCity].buckets[0] = outgoing;
    cities[fromCity].gold -= gold;
    cities[toCity].gold += gold;
    if (cities[toCity].gold > 10000) {
      cities[toCity].gold = 10000;
    }
  }


  /**
   * Success chance in percent is captor stat[0] * (300 - captive stat[0] - captive stat[1]) / 600.
   * For example, 80 against 70 + 60 gives 80 * 170 / 600 = 22. On success the captive joins the
   * city's spent bucket and serves currentFaction. Returns 1 for success and 2 otherwise.
   */
  public byte tryCapture(byte captor, byte captive, byte cityId) {
    if (generalStats[captor][0] * (300 - (generalStats[captive][0] + generalStats[captive][1])) / 600 > MainCanvas.randomRange(0, 100)) {
      moveGenerals(captive, cityId, cityId, (byte) 3, (byte) 1);
      generalStats[captive][2] = currentFaction;
      System.out.println("招降一个俘虏!");
      return 1;
    }
    return 2;
  }


  /**
   * Adds the speaker's name and a line break unless the speaker is NO_ID, then the subject's name
   * (unless NO_ID) followed by the message text.
   */
  public String buildMessage(byte speakerId, byte subjectId, byte messageIndex) {
    String msg = "";
    System.out.println(speakerId + "    " + subjectId + "    " + messageIndex);
    if (speakerId != NO_ID && speakerId < generalStats.length) {
      msg = msg + generalNames[speakerId] + ":\n";
    }
    if (subjectId == NO_ID && messageIndex < messages.length) {
      msg = msg + messages[messageIndex];
    } else if (messageIndex < messages.length && subjectId != NO_ID) {
      msg = msg + generalNames[subjectId] + messages[messageIndex];
    }
    return msg;
  }


  /**
   * Search by generalId in targetCityB. Returns 0 when a free general joins, 1 when one is found
   * but refuses, 2 for money (goldAmount), 3 for villagers (troopAmount), 4 for a robbery
   * (goldAmount) and 5 for nothing. Outcomes 2 to 4 act on selectedCity, which processCityAi sets
   * to the searching city first.
   */
  public byte searchGeneral(byte generalId, byte targetCityA, byte targetCityB) {
    int count = cities[targetCityB].buckets[2].size();
    // A search finds a free general only when the city has one and stat[0] passes a random roll
    // below 100, so a higher stat[0] succeeds more often.
    if (generalStats[generalId][0] >= MainCanvas.randomBelow(100) && count > 0) {
      if (count == 1) {
        bestGeneral = (byte[]) cities[targetCityB].buckets[2].firstElement();
      } else {
        // weighted pick among the free generals in the city
        int total = 0;
        // Weights are stat[0] + stat[1]. For example, weights 120 and 80 give a total of 200: a
        // pick of 0 to 119 chooses the first and 120 to 199 the second.
        for (int i = 0; i < cities[targetCityB].buckets[2].size(); i++) {
          byte[] entry = (byte[]) cities[targetCityB].buckets[2].elementAt(i);
          total += generalStats[entry[0]][0] + generalStats[entry[0]][1];
        }
        int pick = MainCanvas.randomRange(0, total - 1);
        int accum = 0;
        for (int i = 0; i < cities[targetCityB].buckets[2].size(); i++) {
          byte[] entry = (byte[]) cities[targetCityB].buckets[2].elementAt(i);
          int weight = generalStats[entry[0]][0] + generalStats[entry[0]][1];
          if (pick >= accum && pick < accum + weight) {
            bestGeneral = (byte[]) cities[targetCityB].buckets[2].elementAt(i);
          }
          accum += weight;
        }
      }
      if (bestGeneral == null) {
        return 1;
      }
      // Join chance in percent is stat[0] * (300 - found stat[0] - found stat[1]) / 300, twice the
      // rate of tryCapture. For example, 70 against 60 + 50 gives 70 * 190 / 300 = 44.
      if (generalStats[generalId][0] * (300 - (generalStats[bestGeneral[0]][0] + generalStats[bestGeneral[0]][1])) / 300 > MainCanvas.randomRange(0, 100)) {
        System.out.println(" 搜索到的武将 ： " + generalNames[generalId] + " : " + targetCityA);
        moveGenerals(bestGeneral[0], targetCityA, targetCityA, (byte) 2, (byte) 1);
        generalStats[bestGeneral[0]][2] = currentFaction;
        return 0;
      }
      return 1;
    }
    if (generalStats[generalId][0] < generalStats[generalId][1] && generalStats[generalId][1] < MainCanvas.randomRange(0, 150)) {
      // For example, stat[1] of 60 gives randomRange(40, 80) / 2, about 20..40. gold is capped
      // at 10000.
      goldAmount = (short) (MainCanvas.randomRange(generalStats[generalId][1] - 20, generalStats[generalId][1] + 20) / 2);
      cities[selectedCity].gold += goldAmount;
      if (cities[selectedCity].gold > 10000) {
        cities[selectedCity].gold = 10000;
      }
      return 2;
    }
    if (generalStats[generalId][0] > generalStats[generalId][1] && generalStats[generalId][1] < MainCanvas.randomRange(0, 150)) {
      // For example, stat[0] of 80 gives randomRange(60, 100) / 12, about 5..8, added to reserveTroops.
      troopAmount = (short) (MainCanvas.randomRange(generalStats[generalId][0] - 20, generalStats[generalId][0] + 20) / 12);
      cities[selectedCity].reserveTroops += troopAmount;
      return 3;
    }
    if (MainCanvas.isRandomHit(2)) {
      // The loss shrinks as stat[1] grows and is floored so gold never goes below 0.
      goldAmount = (short) MainCanvas.randomRange(100 - generalStats[generalId][1], 150 - generalStats[generalId][1]);
      cities[selectedCity].gold -= goldAmount;
      if (cities[selectedCity].gold < 0) {
        cities[selectedCity].gold = 0;
      }
      return 4;
    }
    return 5;
  }


  /**
   * For an attack, the flagged idle generals leave the origin and selectedUnits becomes the army.
   * The recursive call then queues the target city as the defender, so the attacker is always at
   * index 0. The defender takes the first 10 of its idle and then spent generals: with 8 idle and
   * 5 spent, 2 spent generals stay behind.
   */
  public void dispatchArmy(byte from, byte to, short amount, boolean attacking) {
    byte[] route = new byte[2];
    route[0] = from;
    route[1] = to;
    BattleUnit unit;
    if (attacking) {
      System.out.println("工作武将" + cities[from].buckets[0].size());
      Vector leftovers = new Vector();
      for (int i = 0; i < cities[from].buckets[0].size(); i++) {
        if (!unitSelected[i]) {
          leftovers.addElement(cities[from].buckets[0].elementAt(i));
        }
      }
      System.out.println("剩余的 : " + leftovers.size());
      cities[from].buckets[0] = leftovers;
      System.out.println("派走的 : " + selectedUnits.size());
      unit = new BattleUnit(selectedUnits);
    } else {
      // defenders: at most 10 generals take the field, the rest stay in the city
      Vector rest = new Vector();
      Vector officerBucket = new Vector();
      Vector soldierBucket = new Vector();
      int count = 0;
      for (int i = 0; i < cities[from].buckets[0].size(); i++) {
        if (++count > 10) {
          officerBucket.addElement(cities[from].buckets[0].elementAt(i));
        } else {
          rest.addElement(cities[from].buckets[0].elementAt(i));
        }
      }
      for (int i = 0; i < cities[from].buckets[1].size(); i++) {
        if (++count > 10) {
          soldierBucket.addElement(cities[from].buckets[1].elementAt(i));
        } else {
          rest.addElement(cities[from].buckets[1].elementAt(i));
        }
      }
      unit = new BattleUnit(rest);
      cities[from].buckets[0] = officerBucket;
      cities[from].buckets[1] = soldierBucket;
    }
    // retreatCity is the first other city of the origin's faction, or -1, and finishBattle sends
    // a losing defender there.
    unit.fromCity = from;
    unit.toCity = to;
    unit.gold = amount;
    unit.faction = cities[from].owner;
    unit.retreatCity = -1;
    for (int i = 0; i < cities.length; i++) {
      if (i != from && cities[i].owner == cities[from].owner) {
        unit.retreatCity = (byte) i;
        break;
      }
    }
    // control 1 marks the player's side. A player city being attacked opens the invasion dialog.
    if (factions[unit.faction].playerControlled) {
      unit.control = 1;
      if (!attacking) {
        dialogOpen = true;
        dialogLines = GameMenuScreen.wrapText(generalNames[FACTION_IDS[cities[to].owner]] +
                        messages[MSG_CITY_INVADED] +
                        cities[from].name,
                GameScreenBase.screenWidth,
                GameMenuScreen.smallFont);
        MainCanvas.playSound((byte) 2);
      }
    } else {
      unit.control = 0;
    }
    System.out.println("控制者：  " + unit.control);
    battleQueue.addElement(unit);
    if (attacking) {
      dispatchArmy(to, from, (short) 0, false);
    }
  }


  /**
   * Id -1 moves every entry from bucket fromBucket of city fromCity to bucket toBucket of city toCity.
   * Otherwise only the first entry with that id moves. Ids not present change nothing.
   */
  public void moveGenerals(byte generalId, byte fromCity, byte toCity, byte fromBucket, byte toBucket) {
    if (generalId == -1) {
      for (int i = 0; i < cities[fromCity].buckets[fromBucket].size(); i++) {
        cities[toCity].buckets[toBucket].addElement(cities[fromCity].buckets[fromBucket].elementAt(i));
      }
      cities[fromCity].buckets[fromBucket].removeAllElements();
      return;
    }
    for (int i = 0; i < cities[fromCity].buckets[fromBucket].size(); i++) {
      byte[] entry = (byte[]) cities[fromCity].buckets[fromBucket].elementAt(i);
      if (entry[0] == generalId) {
        // bucket 4 means the general is removed for good
        if (toBucket == 4) {
          cities[fromCity].buckets[fromBucket].removeElementAt(i);
          return;
        }
        cities[toCity].buckets[toBucket].addElement(cities[fromCity].buckets[fromBucket].elementAt(i));
        cities[fromCity].buckets[fromBucket].removeElementAt(i);
        return;
      }
    }
  }


  /**
   * Hands the queued battle to the battle scene. winnerSide is cleared so update waits for a new
   * result.
   */
  public void endBattleView() {
    battleEnded = true;
    MainCanvas.instance.battleScene.resetState();
    MainCanvas.instance.currentScene = MainCanvas.instance.battleScene;
    BattleScene.winnerSide = -1;
    mapImage = null;
  }


  /**
   * True when the id is one of FACTION_IDS.
   */
  public static boolean isPlayerGeneral(byte id) {
    for (int i = 0; i < FACTION_IDS.length; i++) {
      if (id == FACTION_IDS[i]) {
        return true;
      }
    }
    return false;
  }


  // Auto-resolves a battle between two AI factions
  public void resolveBattle() {
    BattleUnit attacker = (BattleUnit) battleQueue.firstElement();
    BattleUnit defender = (BattleUnit) battleQueue.elementAt(1);
    int attackStrength = sumStrength(attacker.generals);
    int defendStrength = sumStrength(defender.generals);
    if (attackStrength == 0) {
      for (int i = 0; i < attacker.generals.size(); i++) {
        byte[] entry = (byte[]) attacker.generals.elementAt(i);
        System.out.print(entry[1] + ",");
      }
    }
    // Each side's share in percent of the combined strength. For example, 300 against 200 gives 60
    // and 40, and the attacker then wins when the roll below 100 is under 60, or whenever the
    // defender has no generals.
    int attackShare = attackStrength * 100 / (attackStrength + defendStrength);
    int defendShare = defendStrength * 100 / (attackStrength + defendStrength);
    BattleUnit winner;
    int winnerShare;
    BattleUnit loser;
    int loserShare;
    if (attackShare <= MainCanvas.randomBelow(100) && defender.generals.size() != 0) {
      System.out.println("\u9632\u5b88\u65b9\u53d6\u5f97\u80dc\u5229");
      winner = defender;
      winnerShare = defendShare;
      loser = attacker;
      loserShare = attackShare;
    } else {
      System.out.println("\u653b\u51fb\u65b9\u53d6\u5f97\u80dc\u5229");
      winner = attacker;
      winnerShare = attackShare;
      loser = defender;
      loserShare = defendShare;
    }
    winner.outcome = 0;
    loser.outcome = 1;
    System.out.println("\u5931\u8d25\u7684\u6b66\u5c06\uff1a");
    Vector survivors = new Vector();
    // Each losing general is captured with chance (200 - stronger stat) * winnerShare /
    // (winnerShare + loserShare) / 2 percent. For example, a stat of 80 against a 70/30 split
    // gives 120 * 70 / 100 / 2 = 42%. Captured entries lose their troops and go to
    // winner.captives. Ids listed in FACTION_IDS are skipped: they are neither captured nor
    // carried into survivors.
    for (int i = 0; i < loser.generals.size(); i++) {
      byte[] entry = (byte[]) loser.generals.elementAt(i);
      for (int j = 0; j < FACTION_IDS.length; j++) {
      }
      if (!isPlayerGeneral(entry[0])) {
        int dominantStat = Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1]);
        if ((200 - dominantStat) * winnerShare / (winnerShare + loserShare) / 2 > MainCanvas.randomBelow(100)) {
          entry[1] = 0;
          System.out.println(generalNames[entry[0]] + ",");
          winner.captives.addElement(entry);
        } else {
          // Survivors keep troops scaled by a roll of 60..80, their side's share and 50 + half
          // their stronger stat. For example, 70 * 50 troops * 40 * 90 / 10000 / 100 leaves 12.
          entry[1] = (byte) (MainCanvas.randomRange(60, 80) * entry[1] * loserShare * (50 + dominantStat / 2) / 10000
                  / (winnerShare + loserShare));
          survivors.addElement(entry);
        }
      }
    }
    loser.generals = survivors;
    Vector winnerSurvivors = new Vector();
    for (int i = 0; i < winner.generals.size(); i++) {
      byte[] entry = (byte[]) winner.generals.elementAt(i);
      System.out.println("\u5931\u8d25\u65b9 :"
              + 7 * (200 - Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1]) * winnerShare / (winnerShare + loserShare) / 20));
      if (!isPlayerGeneral(entry[0])) {
        int dominantStat = Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1]);
        // Winners can also be taken by the loser, with chance 7 * (200 - stronger stat) * share /
        // total / 20. For example, stat 80 and a 60 share give 25 percent. Survivors keep troops
        // scaled by a roll of 70..90: 80 * 50 * 60 * 90 / 10000 / 100 leaves 21 of 50.
        if (7 * (200 - dominantStat) * winnerShare / (winnerShare + loserShare) / 20 > MainCanvas.randomBelow(100)) {
          entry[1] = 0;
          loser.captives.addElement(entry);
        } else {
          entry[1] = (byte) (MainCanvas.randomRange(70, 90) * entry[1] * winnerShare * (50 + dominantStat / 2) / 10000
                  / (winnerShare + loserShare));
          winnerSurvivors.addElement(entry);
        }
      }
    }
    winner.generals = winnerSurvivors;
    System.out.println("\u80dc\u5229\u65b9\u72b6\u6001\uff1a ");
    for (int i = 0; i < winner.generals.size(); i++) {
      byte[] entry = (byte[]) winner.generals.elementAt(i);
      System.out.print(generalNames[entry[0]] + entry[1] + ",");
    }
    battleIdle = false;
    // 0 when the attacker won and 1 when it lost; the next update tick sees the value and calls
    // finishBattle.
    BattleScene.winnerSide = attacker.outcome;
  }


  /**
   * Monthly step. gold gains scale / 2, so 600 gives 300. scale is capped at 1000 and
   * gold kept within 0..10000. Spent generals become idle again.
   */
  public void advanceTurn() {
    for (int i = 0; i < cities.length; i++) {
      PlayerStats city = cities[i];
      city.gold += city.scale / 2;
      if (city.scale > 1000) {
        city.scale = 1000;
      }
      if (city.gold < 0) {
        city.gold = 0;
      }
      if (city.gold > 10000) {
        city.gold = 10000;
      }
      for (int j = 0; j < city.buckets[1].size(); j++) {
        city.buckets[0].addElement(city.buckets[1].elementAt(j));
      }
      city.buckets[1].removeAllElements();
      city.enabled = true;
    }
  }


  /**
   * Draws every message line in a fixed 100 by 63 box, starting one row above its middle.
   */
  public void drawMessageLines() {
    if (messageLines == null) {
      return;
    }
    int width = 100;
    int height = 63;
    int x = (GameScreenBase.screenWidth - 100) / 2;
    int y = 14;
    GameMenuScreen.drawPanel(graphics, x, y, width, height, (byte) 3, (byte) 2);
    graphics.setColor(PALETTE[2]);
    graphics.setFont(GameMenuScreen.smallFont);
    for (int i = 0; i < messageLines.size(); i++) {
      graphics.drawString((String) messageLines.elementAt(i), x + 10, y + height / 2 + GameScreenBase.cellHeight * (i - 1), 0);
    }
    drawBottomPanel();
  }


  // Checks the current command step; shows a message and returns true when it cannot go on
  public boolean validateCommand(byte command) {
    boolean blocked = false;
    switch (command) {
      // Step 0 needs between 1 and 10 flagged generals; eleven flags stop with the limit message,
      // and none at all with the choose-a-general message.
      case 0: {
        byte count = 0;
        for (int i = 0; i < unitSelected.length; i++) {
          if (unitSelected[i]) {
            count++;
            if (count > 10) {
              messageLines = GameMenuScreen.wrapText(buildMessage(NO_ID, NO_ID, MSG_MAX_TEN), 100, GameMenuScreen.smallFont);
              showMessage();
              return true;
            }
            blocked = true;
          }
        }
        if (!blocked) {
          messageLines = GameMenuScreen.wrapText(buildMessage(NO_ID, NO_ID, MSG_SELECT_GENERAL), 100, GameMenuScreen.smallFont);
          showMessage();
          return true;
        }
        return false;
      }
      case 5:
        // Moves need an own city other than the acting one that is also one of its neighbours.
        if (mainMenuIndex < 1) {
          int notAdjacent = 1;
          for (int i = 0; i < cities[selectedCity].neighbors.length; i++) {
            if (targetCity == cities[selectedCity].neighbors[i]) {
              notAdjacent = 0;
              break;
            }
          }
          if (cities[targetCity].owner == currentFaction && selectedCity != targetCity && notAdjacent == 0) {
            break;
          }
          messageLines = GameMenuScreen.wrapText(buildMessage(NO_ID, NO_ID, MSG_CHOOSE_OWN_CITY), 100, GameMenuScreen.smallFont);
          showMessage();
          return true;
        }
        // Attacks need a neighbouring city of another faction.
        if (mainMenuIndex == 1) {
          boolean notAdjacent = true;
          for (int i = 0; i < cities[selectedCity].neighbors.length; i++) {
            if (targetCity == cities[selectedCity].neighbors[i]) {
              notAdjacent = false;
              break;
            }
          }
          System.out.println("**" + cities[targetCity].owner + " ##" + currentFaction + "#######3" + notAdjacent);
          if (cities[targetCity].owner == currentFaction || notAdjacent) {
            messageLines = GameMenuScreen.wrapText(buildMessage(NO_ID, NO_ID, MSG_CHOOSE_ENEMY_CITY), 100, GameMenuScreen.smallFont);
            showMessage();
            return true;
          }
        }
        break;
      case 10:
        // Develop and hire need gold of at least stat[0] / 2 and at least 20. For example, stat
        // 70 needs 35.
        if (cities[selectedCity].gold >= generalStats[targetGeneral][0] / 2 && cities[selectedCity].gold >= 20
                || (mainMenuIndex != 0 || subMenuIndex != 2) && (mainMenuIndex != 1 || subMenuIndex != 1)) {
          break;
        }
        messageLines = GameMenuScreen.wrapText(buildMessage(NO_ID, NO_ID, MSG_NO_MONEY), 100, GameMenuScreen.smallFont);
        showMessage();
        return true;
      default:
        break;
    }
    return blocked;
  }


  // Checks whether a chosen command can start; shows a message when it cannot
  public boolean resolveAction(byte mainOption, byte subOption) {
    boolean blocked = false;
    switch (mainOption) {
      case 0:
        if (subOption == 2 && cities[selectedCity].scale >= 1000) {
          messageLines = GameMenuScreen.wrapText(buildMessage(NO_ID, NO_ID, MSG_DEVELOP_MAX), 100, GameMenuScreen.smallFont);
          showMessage();
          return true;
        }
        break;
      case 1:
        if (subOption == 0) {
          // blocked is true after an own neighbour and false at the first foreign one, where the
          // scan stops, so it stays true only when every real neighbour is the faction's own.
          for (int i = 0; i < cities[selectedCity].neighbors.length; i++) {
            if (cities[selectedCity].neighbors[i] != -1) {
              if (cities[cities[selectedCity].neighbors[i]].owner != currentFaction) {
                blocked = false;
                break;
              }
              blocked = true;
            }
          }
          if (blocked) {
            messageLines = GameMenuScreen.wrapText(buildMessage(NO_ID, NO_ID, MSG_NO_ATTACK_TARGET), 100, GameMenuScreen.smallFont);
            showMessage();
          }
        }
        if (subOption == 1 && cities[selectedCity].reserveTroops > 1000) {
          messageLines = GameMenuScreen.wrapText(buildMessage(NO_ID, NO_ID, MSG_TROOPS_MAX), 100, GameMenuScreen.smallFont);
          showMessage();
          return true;
        }
        break;
      case 2:
        if (subOption == 1 && cities[selectedCity].buckets[3].size() == 0) {
          messageLines = GameMenuScreen.wrapText(buildMessage(NO_ID, NO_ID, MSG_NO_CAPTIVE), 100, GameMenuScreen.smallFont);
          showMessage();
          return true;
        }
        break;
      default:
        break;
    }
    // Everything except category 3 and strategy rows from 2 upward needs at least one idle general
    // in the acting city.
    if (mainOption >= 2 && (mainOption != 2 || subOption >= 2)) {
      if (mainOption == 2 && subOption == 2 && cities[selectedCity].buckets[3].size() <= 0) {
        messageLines = GameMenuScreen.wrapText(buildMessage(NO_ID, NO_ID, MSG_NO_CAPTIVE), 100, GameMenuScreen.smallFont);
        showMessage();
        return true;
      }
    } else if (cities[selectedCity].buckets[0].size() <= 0) {
      messageTimer = 0L;
      messageLines = GameMenuScreen.wrapText(buildMessage(NO_ID, NO_ID, MSG_NO_GENERAL), 100, GameMenuScreen.smallFont);
      System.out.println("#########" + messageLines.size());
      commandStep = 0;
      showMessage();
      return true;
    }
    return blocked;
  }


  /**
   * Returns the first real neighbour owned by another faction, or -1.
   */
  public byte findNeighborCity(PlayerStats city) {
    for (int i = 0; i < city.neighbors.length; i++) {
      if (city.neighbors[i] != -1 && cities[city.neighbors[i]].owner != city.owner) {
        return city.neighbors[i];
      }
    }
    return -1;
  }


  // Applies a finished battle to the cities involved and builds the report for the player
  public void finishBattle() {
    // Applies the outcome to the map. The second unit's outcome is forced to mirror the first so
    // exactly one side won. A winning attacker (index 0) takes its destination, unit.toCity. A
    // winning defender returns to its own city, unit.fromCity. A losing attacker falls back to
    // unit.fromCity. A losing defender goes to unit.retreatCity, another city of its faction. When
    // unit.retreatCity is -1, its generals are placed in no city.
    BattleUnit first = (BattleUnit) battleQueue.firstElement();
    BattleUnit second = (BattleUnit) battleQueue.elementAt(1);
    // The second unit's outcome is forced to be the opposite of the first.
    if (first.outcome == 0) {
      second.outcome = 1;
    }
    if (first.outcome == 1) {
      second.outcome = 0;
    }
    byte cityId = -1;
    for (int i = 0; i < battleQueue.size(); i++) {
      BattleUnit unit = (BattleUnit) battleQueue.elementAt(i);
      int conquered = 0;
      switch (unit.outcome) {
        case 0:
          if (i == 0) {
            conquered = 1;
            cityId = unit.toCity;
            break;
          }
          cityId = unit.fromCity;
          break;
        case 1:
          if (i == 0) {
            cityId = unit.fromCity;
            break;
          }
          cityId = unit.retreatCity;
          break;
        default:
          break;
      }
      if (conquered != 0) {
        // captives of the conquering faction are freed, the others stay captive
        Vector keptCaptives = new Vector();
        // Captives whose generalStats[..][2] equals the conquering faction join the conquerors in
        // buckets[1]. The rest stay in buckets[3]. The city then moves from its old owner's list
        // to the new owner's list, and its owner changes to match.
        for (int j = 0; j < cities[cityId].buckets[3].size(); j++) {
          byte[] entry = (byte[]) cities[cityId].buckets[3].elementAt(j);
          if (generalStats[entry[0]][2] == unit.faction) {
            cities[cityId].buckets[1].addElement(cities[cityId].buckets[3].elementAt(j));
          } else {
            keptCaptives.addElement(cities[cityId].buckets[3].elementAt(j));
          }
        }
        // The capture popup appears only during computer turns.
        if (screenState == 5) {
          popupText = cities[cityId].name + messages[MSG_CAPTURED];
          System.out.println("\u8fdb\u57ce\u4e86  \u653b\u5360\u4e86  ##########################");
          showMessage();
        }
        cities[cityId].buckets[3] = keptCaptives;
        factions[cities[cityId].owner].cities.removeElement(cities[cityId]);
        cities[cityId].owner = unit.faction;
        factions[unit.faction].cities.addElement(cities[cityId]);
      }
      if (cityId != -1) {
        // A unit's captives are generals it captured and become captives of cityId. Its generals are
        // its surviving generals and land in buckets[1], so they cannot act again this turn.
        for (int j = 0; j < unit.captives.size(); j++) {
          cities[cityId].buckets[3].addElement(unit.captives.elementAt(j));
        }
        for (int j = 0; j < unit.generals.size(); j++) {
          cities[cityId].buckets[1].addElement(unit.generals.elementAt(j));
        }
      }
    }
    System.out.println("\u6218\u4e89\u7ed3\u679c\u5904\u7406  \u8be5\u8fdb\u57ce\u7684\u8fdb\u57ce ");
    // The report is built only for battles shown in the battle scene, where dispatchArmy marked
    // the player's unit with control 1.
    if (battleEnded) {
      String playerCaptured = "";
      String enemyCaptured = "";
      BattleUnit playerUnit = null;
      for (int i = 0; i < battleQueue.size(); i++) {
        BattleUnit unit = (BattleUnit) battleQueue.elementAt(i);
        if (unit.control == 1) {
          playerUnit = unit;
        }
        int j = 0;
        while (j < unit.captives.size()) {
          byte[] entry = (byte[]) unit.captives.elementAt(j);
          if (unit.control == 1) {
            playerCaptured = playerCaptured + generalNames[entry[0]] + " ";
          } else {
            enemyCaptured = enemyCaptured + generalNames[entry[0]] + " ";
          }
          // Up to six captive names are listed; after the sixth, the "and others" suffix is added
          // and the scan stops.
          if (j <= 4) {
            j++;
            continue;
          }
          if (unit.control == 1) {
            playerCaptured = playerCaptured + messages[MSG_AND_OTHERS];
          } else {
            enemyCaptured = enemyCaptured + messages[MSG_AND_OTHERS];
          }
          break;
        }
      }
      BattleUnit attacker = (BattleUnit) battleQueue.firstElement();
      String summary = "";
      // The player side won (0), lost an attack (with the commander note when
      // BattleScene.side0Defeated is set), or, as defender, lost the attacked city.
      switch (playerUnit.outcome) {
        case 0:
          summary = summary + messages[MSG_BATTLE_WON];
          break;
        case 1:
          if (playerUnit == first) {
            if (BattleScene.side0Defeated) {
              summary = summary + messages[MSG_COMMANDER_LOST];
            }
            summary = summary + messages[MSG_BATTLE_LOST];
            break;
          }
          // The player defended and lost, so the report names the attacker's target city as lost.
          summary = summary + cities[attacker.toCity].name + messages[MSG_CITY_LOST];
          break;
        default:
          break;
      }
      if (!playerCaptured.equals("")) {
        summary = summary + messages[MSG_CAPTURED_ENEMY] + playerCaptured;
      }
      if (!enemyCaptured.equals("")) {
        summary = summary + enemyCaptured + messages[MSG_TAKEN_PRISONER];
      }
      dialogLines = GameMenuScreen.wrapText(summary, GameScreenBase.screenWidth, GameMenuScreen.smallFont);
      dialogOpen = true;
      battleEnded = false;
    }
    // Clearing the result and the queue lets update resume normal processing on the next tick.
    BattleScene.winnerSide = -1;
    battleQueue.removeAllElements();
  }


  // Runs the AI for the faction's next city; returns true while cities remain
  public boolean selectNextCity(ByteArrayList faction) {
    // An empty faction is passed over at once, with its destruction announced the first time.
    if (faction.cities.size() == 0) {
      if (faction.cities.size() == 0 && faction.fallAnnounced == 0) {
        showFactionDestroyed(currentFaction);
      }
      return false;
    }
    processCityAi((PlayerStats) faction.cities.elementAt(groupCursor));
    groupCursor++;
    if (faction.cities.size() == groupCursor) {
      return false;
    }
    return true;
  }


  /**
   * Sum of unitStrength over the list.
   */
  public int sumStrength(Vector list) {
    int total = 0;
    for (int i = 0; i < list.size(); i++) {
      total = total + unitStrength((byte[]) list.elementAt(i));
    }
    return total;
  }


  /**
   * troops * (stat[0] + stat[1]) / 200; for example, 50 troops with 80 and 70 give 37.
   */
  public int unitStrength(byte[] entry) {
    return entry[1] * (generalStats[entry[0]][0] + generalStats[entry[0]][1]) / 200;
  }


  // Returns the entries ordered from strongest to weakest; empties the given list
  public Vector sortByStrength(Vector list) {
    // Repeatedly takes the strongest remaining entry, the first one on ties; if all remaining
    // strengths are 0, the first entry is taken.
    Vector sorted = new Vector();
    while (list.size() != 0) {
      int bestIndex = 0;
      int bestStrength = 0;
      for (int i = 0; i < list.size(); i++) {
        byte[] entry = (byte[]) list.elementAt(i);
        if (bestStrength < unitStrength(entry)) {
          bestIndex = i;
          bestStrength = unitStrength(entry);
        }
      }
      sorted.addElement(list.elementAt(bestIndex));
      list.removeElementAt(bestIndex);
    }
    return sorted;
  }


  /**
   * Returns the id of the general in the bucket with the highest, or lowest, stat[0] (attr 0),
   * stat[1] (attr 1) or larger of the two (attr 2); ties keep the first. It returns -1 for an
   * empty bucket, and in high mode also when every value is 0.
   */
  public byte pickGeneral(PlayerStats city, byte bucket, byte attrIndex, boolean prioritizeHigh) {
    byte candidate = -1;
    int bestValue = 0;
    if (!prioritizeHigh) {
      bestValue = 999;
    }
    for (int i = 0; i < city.buckets[bucket].size(); i++) {
      byte[] entry = (byte[]) city.buckets[bucket].elementAt(i);
      switch (attrIndex) {
        case 0:
          if (prioritizeHigh && bestValue < generalStats[entry[0]][0]
                  || !prioritizeHigh && bestValue > generalStats[entry[0]][0]) {
            bestValue = generalStats[entry[0]][0];
            candidate = entry[0];
          }
          break;
        case 1:
          if (prioritizeHigh && bestValue < generalStats[entry[0]][1]
                  || !prioritizeHigh && bestValue > generalStats[entry[0]][1]) {
            bestValue = generalStats[entry[0]][1];
            candidate = entry[0];
          }
          break;
        case 2:
          if (prioritizeHigh && bestValue < Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1])
                  || !prioritizeHigh && bestValue > Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1])) {
            bestValue = Math.max(generalStats[entry[0]][0], generalStats[entry[0]][1]);
            candidate = entry[0];
          }
          break;
        default:
          break;
      }
    }
    return candidate;
  }


  /**
   * Shows messageLines and restarts the 500 ms timeout in update.
   */
  public void showMessage() {
    messageVisible = true;
    messageTimer = 0L;
  }


  // AI actions for one city: war, reinforcements, captives, search, recruiting, training and development
  public void processCityAi(PlayerStats city) {
    // Spent generals are first returned to idle so the whole roster can act this turn.
    selectedCity = city.id;
    moveGenerals((byte) -1, city.id, city.id, (byte) 1, (byte) 0);
    byte enemyCity = -1;
    int idleCount = city.buckets[0].size();
    int fewestAllyGenerals = 999;
    byte weakestAlly = -1;
    int noWar = 1;
    int ownStrength = 0;
    // Own neighbours compete for the ally with the fewest idle generals. Any other slot, including
    // -1, overwrites enemyCity, so after the loop enemyCity holds the last such slot, which
    // decides between the border and inner branches below.
    for (int i = 0; i < city.neighbors.length; i++) {
      if (city.neighbors[i] != -1 && cities[city.neighbors[i]].owner == currentFaction) {
        if (cities[city.neighbors[i]].buckets[0].size() < fewestAllyGenerals) {
          fewestAllyGenerals = cities[city.neighbors[i]].buckets[0].size();
          weakestAlly = city.neighbors[i];
        }
      } else {
        enemyCity = city.neighbors[i];
        ownStrength = sumStrength(city.buckets[0]);
        // Only one battle can be queued at a time.
        if (enemyCity != -1 && battleQueue.size() < 1) {
          int enemyStrength = sumStrength(cities[enemyCity].buckets[0]);
          int energyRate = -1;
          if (ownStrength != 0) {
            // enemyRate is the enemy's idle strength as a percent of this city's. For example, 100
            // against 400 gives 25.
            energyRate = enemyStrength * 100 / ownStrength;
          }
          System.out.println("EnergyRate   " + energyRate);
          int rate = MainCanvas.randomBelow(100);
          System.out.println("rate  " + rate);
          // War needs more than 4 enemy idle generals and a chance by rate: 5 percent for 60..89,
          // 15 for 30..59 and 20 below 30; 90 and above never starts a war.
          if (enemyCity != -1 && cities[enemyCity].buckets[0].size() > 4
                  && (energyRate >= 60 && energyRate < 90 && 5 > rate
                  || energyRate >= 30 && energyRate < 60 && 15 > rate
                  || energyRate < 30 && 20 > rate) && ownStrength != 0) {
            noWar = 0;
            System.out.println("发动战争 ！" + city.name + "  VS " + cities[enemyCity].name);
            // Strongest first, at most 10 are flagged; the loop also stops when the flagged
            // strength equals exactly 80 percent of the enemy's.
            unitSelected = new boolean[city.buckets[0].size()];
            city.buckets[0] = sortByStrength(city.buckets[0]);
            int sentStrength = 0;
            int count = 0;
            for (int j = 0; j < city.buckets[0].size(); j++) {
              byte[] entry = (byte[]) city.buckets[0].elementAt(j);
              if (++count > 10) {
                break;
              }
              unitSelected[j] = true;
              sentStrength += unitStrength(entry);
              if (sentStrength == enemyStrength * 80 / 100) {
                break;
              }
            }
            selectedUnits = new Vector();
            for (int j = 0; j < city.buckets[0].size(); j++) {
              if (unitSelected[j]) {
                selectedUnits.addElement(city.buckets[0].elementAt(j));
              }
            }
            System.out.println(" 出发" + selectedUnits.size());
            // The army carries 30% to 70% of the city's gold.
            int gold = MainCanvas.randomRange(city.gold * 30 / 100, city.gold * 70 / 100);
            dispatchArmy(city.id, enemyCity, (short) gold, true);
            if (factions[cities[enemyCity].owner].playerControlled) {
            }
          }
        }
      }
    }
    if (enemyCity != -1) {
      // border city: reinforce a weak allied neighbour if there was no war
      if (ownStrength != 0 && noWar != 0 && weakestAlly != -1 && cities[weakestAlly].buckets[0].size() > 5) {
        if (idleCount == 0) {
          idleCount = 1;
        }
        int allyRatio = fewestAllyGenerals * 100 / idleCount;
        int rate = MainCanvas.randomBelow(100);
        if (allyRatio < 10 && 80 > MainCanvas.randomBelow(100)
                || allyRatio >= 10 && allyRatio < 20 && 70 > rate
                || allyRatio >= 20 && allyRatio < 30 && 60 > rate
                || allyRatio >= 30 && allyRatio < 40 && 50 > rate
                || allyRatio >= 40 && allyRatio < 50 && 40 > rate
                || allyRatio >= 50 && allyRatio < 60 && 30 > rate) {
          unitSelected = new boolean[city.buckets[0].size()];
          // The first moveCount generals in bucket order are flagged and sent with 30% to 40% of
          // gold.
          int moveCount = MainCanvas.randomRange(1, (city.buckets[0].size() + cities[weakestAlly].buckets[0].size()) / 2);
          for (int j = 0; j < moveCount; j++) {
            unitSelected[j] = true;
          }
          int gold = MainCanvas.randomRange(city.gold * 30 / 100, city.gold * 40 / 100);
          transferUnits(city.id, weakestAlly, (short) gold);
        }
      }
      // The loop runs once per idle general counted here; each pass may handle a captive, a
      // search, one recruitment, one training and a development.
      int unitCount = city.buckets[0].size();
      int canTrain = 1;
      int canRecruit = 1;
      for (int j = 0; j < unitCount; j++) {
        // The captive with the highest stronger stat is handled on a 60 percent roll. It is kept
        // for persuasion always above 90, and with 95, 90, 85, 80 and 75 percent in the lower
        // bands of 10; otherwise it is beheaded and removed.
        if (city.buckets[3].size() > 0) {
          byte captive = pickGeneral(city, (byte) 3, (byte) 2, true);
          int captiveMax = Math.max(generalStats[captive][0], generalStats[captive][1]);
          byte captor;
          if (60 > MainCanvas.randomBelow(100) && (captor = pickGeneral(city, (byte) 0, (byte) 0, true)) != -1) {
            int chance = MainCanvas.randomBelow(100);
            if (90 < captiveMax && captiveMax <= 100
                    || 80 < captiveMax && captiveMax <= 90 && 95 > chance
                    || 70 < captiveMax && captiveMax <= 80 && 90 > chance
                    || 60 < captiveMax && captiveMax <= 70 && 85 > chance
                    || 50 < captiveMax && captiveMax <= 60 && 80 > chance
                    || captiveMax <= 50 && 75 > chance) {
              if (captor == -1) {
                return;
              }
              if (tryCapture(captor, captive, city.id) == 1) {
                moveGenerals(captor, city.id, city.id, (byte) 0, (byte) 1);
              }
            } else {
              popupText = generalNames[captive] + messages[MSG_BEHEADED];
              System.out.println("\u65a9\u9996  \uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\u65a9\u9996");
              showMessage();
              moveGenerals(captive, city.id, city.id, (byte) 3, (byte) 4);
            }
          }
        }
        byte searcher;
        // With free generals present, a 50 percent roll lets the general with the highest stat[0]
        // search; that general then becomes spent.
        if (city.buckets[2].size() > 0 && 50 > MainCanvas.randomBelow(100)
                && (searcher = pickGeneral(city, (byte) 0, (byte) 0, true)) != -1) {
          searchGeneral(searcher, city.id, city.id);
          moveGenerals(searcher, city.id, city.id, (byte) 0, (byte) 1);
        }
        byte recruiter;
        // At most one recruitment per city turn, gated by checkRatio, a 50% roll and gold above
        // 20. The gain is calcHireLimit, drawn from 100..gain when above 100. The cost is gain /
        // 5 from gold.
        if (canRecruit != 0 && (recruiter = pickGeneral(city, (byte) 0, (byte) 0, true)) != -1
                && PlayerStats.checkRatio(city.buckets[0], city.buckets[1])
                && 50 > MainCanvas.randomBelow(100) && city.gold * 5 > 100) {
          canRecruit = 0;
          int recruited = calcHireLimit(recruiter, city);
          if (recruited > 100) {
            recruited = MainCanvas.randomRange(100, recruited);
          }
          city.gold -= recruited / 5;
          city.reserveTroops += recruited;
          moveGenerals(recruiter, city.id, city.id, (byte) 0, (byte) 1);
        }
        byte trainer;
        // Training follows only a recruitment in the same call, at most once, and is led by the
        // general with the lowest stat[0]. Each idle and spent general is filled to 100 troops
        // when its deficit is less than the reserve: with a reserve of 60, a general at 70 is
        // filled (reserve 30) and one at 20 is not.
        if (canRecruit == 0 && canTrain != 0 && (trainer = pickGeneral(city, (byte) 0, (byte) 0, false)) != -1
                && PlayerStats.checkRatio(city.buckets[0], city.buckets[1]) && city.reserveTroops > 0
                && 80 > MainCanvas.randomBelow(100)) {
          canTrain = 0;
          new Vector();
          for (int k = 0; k < city.buckets[0].size(); k++) {
            byte[] entry = (byte[]) city.buckets[0].elementAt(k);
            int deficit;
            if ((deficit = 100 - entry[1]) > 0 && deficit < city.reserveTroops) {
              entry[1] = 100;
              city.reserveTroops -= deficit;
            }
          }
          for (int k = 0; k < city.buckets[1].size(); k++) {
            byte[] entry = (byte[]) city.buckets[1].elementAt(k);
            int deficit;
            if ((deficit = 100 - entry[1]) > 0 && deficit < city.reserveTroops) {
              entry[1] = 100;
              city.reserveTroops -= deficit;
            }
          }
          moveGenerals(trainer, city.id, city.id, (byte) 0, (byte) 1);
        }
        byte developer;
        // Development uses the strongest idle general and spends between stat / 2 and min(gold,
        // 2 * stat). It needs gold above the stat and scale below 1000.
        if ((developer = pickGeneral(city, (byte) 0, (byte) 0, true)) != -1 && 80 > MainCanvas.randomBelow(100)
                && city.gold > generalStats[developer][0] && city.scale < 1000) {
          developCity(developer, city, (short) MainCanvas.randomRange(generalStats[developer][0] / 2, Math.min(city.gold, 2 * generalStats[developer][0])));
          moveGenerals(developer, city.id, city.id, (byte) 0, (byte) 1);
        }
      }
      // The remaining idle generals each search once more without becoming spent, and then every
      // spent general is made idle again.
      for (int j = 0; j < city.buckets[0].size(); j++) {
        searchGeneral(((byte[]) city.buckets[0].elementAt(j))[0], city.id, city.id);
      }
      moveGenerals((byte) -1, city.id, city.id, (byte) 1, (byte) 0);
    } else {
      // inner city: send generals to an allied neighbour
      if (ownStrength != 0 && weakestAlly != -1 && cities[weakestAlly].buckets[0].size() > 3) {
        if (idleCount == 0) {
          idleCount = 1;
        }
        // Inner-city ratio bands are 100 wide: below 100 gives 80%, then 60%, 40%, and 20% for
        // 300..399. At most size - 1 generals are sent, with 30% to 60% of gold.
        int allyRatio = fewestAllyGenerals * 100 / idleCount;
        int rate = MainCanvas.randomBelow(100);
        if (allyRatio < 100 && 80 > rate
                || allyRatio >= 100 && allyRatio < 200 && 60 > rate
                || allyRatio >= 200 && allyRatio < 300 && 40 > rate
                || allyRatio >= 300 && allyRatio < 400 && 20 > rate) {
          unitSelected = new boolean[city.buckets[0].size()];
          // Sends 1 to size - 1 generals, so at least one stays in the city.
          int moveCount = MainCanvas.randomRange(1, city.buckets[0].size() - 1);
          for (int j = 0; j < moveCount; j++) {
            unitSelected[j] = true;
          }
          int gold = MainCanvas.randomRange(city.gold * 30 / 100, city.gold * 60 / 100);
          transferUnits(city.id, weakestAlly, (short) gold);
        }
      }
      int unitCount = city.buckets[0].size();
      int canTrain = 1;
      int canRecruit = 1;
      for (int j = 0; j < unitCount; j++) {
        if (city.buckets[3].size() > 0) {
          byte captive = pickGeneral(city, (byte) 3, (byte) 2, true);
          int captiveMax = Math.max(generalStats[captive][0], generalStats[captive][1]);
          byte captor;
          // Inner cities act on captives with a 50 percent roll, and the captor becomes spent
          // whether or not the persuasion succeeds.
          if (50 > MainCanvas.randomBelow(100) && (captor = pickGeneral(city, (byte) 0, (byte) 0, true)) != -1) {
            int chance = MainCanvas.randomBelow(100);
            if (90 < captiveMax && captiveMax <= 100
                    || 80 < captiveMax && captiveMax <= 90 && 95 > chance
                    || 70 < captiveMax && captiveMax <= 80 && 90 > chance
                    || 60 < captiveMax && captiveMax <= 70 && 85 > chance
                    || 50 < captiveMax && captiveMax <= 60 && 80 > chance
                    || captiveMax <= 50 && 75 > chance) {
              if (captor == -1) {
                return;
              }
              if (tryCapture(captor, captive, city.id) == 1) {
              }
              moveGenerals(captor, city.id, city.id, (byte) 0, (byte) 1);
            } else {
              popupText = generalNames[captive] + messages[MSG_BEHEADED];
              System.out.println("\u65a9\u9996  \uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\u65a9\u9996");
              showMessage();
              moveGenerals(captive, city.id, city.id, (byte) 3, (byte) 4);
            }
          }
        }
        byte searcher;
        if (city.buckets[2].size() > 0 && 50 > MainCanvas.randomBelow(100)
                && (searcher = pickGeneral(city, (byte) 0, (byte) 0, true)) != -1) {
          searchGeneral(searcher, city.id, city.id);
          moveGenerals(searcher, city.id, city.id, (byte) 0, (byte) 1);
        }
        byte developer;
        // Inner cities develop before recruiting and training, unlike border cities.
        if ((developer = pickGeneral(city, (byte) 0, (byte) 0, true)) != -1 && 80 > MainCanvas.randomBelow(100)
                && city.gold > generalStats[developer][0] && city.scale < 1000) {
          developCity(developer, city, (short) MainCanvas.randomRange(generalStats[developer][0] / 2, Math.min(city.gold, 2 * generalStats[developer][0])));
          moveGenerals(developer, city.id, city.id, (byte) 0, (byte) 1);
        }
        byte recruiter;
        if (canRecruit != 0 && (recruiter = pickGeneral(city, (byte) 0, (byte) 0, true)) != -1
                && PlayerStats.checkRatio(city.buckets[0], city.buckets[1])
                && 50 > MainCanvas.randomBelow(100) && city.gold * 5 > 100) {
          canRecruit = 0;
          int recruited = calcHireLimit(recruiter, city);
          if (recruited > 100) {
            recruited = MainCanvas.randomRange(100, recruited);
          }
          city.gold -= recruited / 5;
          city.reserveTroops += recruited;
          moveGenerals(recruiter, city.id, city.id, (byte) 0, (byte) 1);
        }
        byte trainer;
        if (canRecruit == 0 && canTrain != 0 && (trainer = pickGeneral(city, (byte) 0, (byte) 0, false)) != -1
                && PlayerStats.checkRatio(city.buckets[0], city.buckets[1]) && city.reserveTroops > 0
                && 80 > MainCanvas.randomBelow(100)) {
          canTrain = 0;
          new Vector();
          for (int k = 0; k < city.buckets[0].size(); k++) {
            byte[] entry = (byte[]) city.buckets[0].elementAt(k);
            int deficit;
            if ((deficit = 100 - entry[1]) > 0 && deficit < city.reserveTroops) {
              entry[1] = 100;
              city.reserveTroops -= deficit;
            }
          }
          for (int k = 0; k < city.buckets[1].size(); k++) {
            byte[] entry = (byte[]) city.buckets[1].elementAt(k);
            int deficit;
            if ((deficit = 100 - entry[1]) > 0 && deficit < city.reserveTroops) {
              entry[1] = 100;
              city.reserveTroops -= deficit;
            }
          }
          moveGenerals(trainer, city.id, city.id, (byte) 0, (byte) 1);
        }
      }
      for (int j = 0; j < city.buckets[0].size(); j++) {
        searchGeneral(((byte[]) city.buckets[0].elementAt(j))[0], city.id, city.id);
      }
      moveGenerals((byte) -1, city.id, city.id, (byte) 1, (byte) 0);
    }
  }

}
