/*
 * Runs a scrolling platform game and a five-by-four board game against a computer side on one
 * canvas, with screenState choosing what onFrame ticks and what renderFrame draws. setupCommands
 * loads the save record and fixed images. start then either shows a two-item list, once the saved
 * flag is set, or plays the intro script after resetLevelState has read level.bin into the tile
 * map, physics, platforms and markers. Each tick of at least 20 ms runs the current state's logic:
 * mostly updatePlayer, the lord sequences, the bonus countdown and the camera. enterSection moves
 * the player and the camera limits between the main, bonus and secret sections. Player and
 * chasing-lord positions and item heights are in pixels times 16; platforms, enemies, item columns
 * and the camera use plain pixels.
 */
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameScreen2 and calls through to its setupCommands, start, stop, resume, onUpdate and
 * commandAction, adding the platform game, the board game and the save flag on top of them.
 */
public class GameScreen extends GameScreen2 {
    /**
     * Layout source handed in through setupCommands. Screen and play-area size, tile size, frame
     * widths, HUD spots and board geometry all come from here, so setupCommands must run before
     * start or any drawing.
     */
    UiMetrics screenInfo;
    /**
     * Map indices read from level.bin. On entering the bonus section, the first brokenBlocks
     * entries and the cell to the right of each are overwritten with tile 23.
     */
    private short[] bonusBlockCells;  // cells turned into bonus blocks in the bonus level
    /**
     * Holds 40 (time, cellIndex) pairs in 80 ints, and -1 in a time slot marks it empty.
     * updatePlayer writes pair number bonusCount; the bonus state in onFrame reads pairs from
     * spawnIndex onward and stops at the first one that is empty or not yet due.
     */
    private int[] spawnQueue;         // queue of delayed block regrowth (time, cellIndex pairs)
    private int spawnIndex;           // current position in spawnQueue
    /**
     * Counted only outside the bonus section. Its value when the bonus section is entered decides
     * how many bonusBlockCells turn into bonus blocks.
     */
    private int brokenBlocks;         // blocks broken outside the bonus level
    /**
     * Also drives the bonus section: it picks the regrowth slot, speeds up the chasing lord, feeds
     * the remaining-blocks counter (10 - bonusCount) and ends play on the tenth break.
     */
    private int bonusCount;           // blocks broken in the bonus level
    /**
     * Returned by canPause. Set when the game-over, outro or board-game timers run out, or when
     * the level menu is backed out of.
     */
    private boolean exitRequested = false;
    /**
     * Returned by isRunning. start sets it true; every end of play sets it false together with
     * exitRequested.
     */
    private boolean running;
    TileMap tileMap;
    private Physics physics;
    private Image gameOverImage;
    Image damageImage;
    /**
     * Size of one frame of items.png, which resetLevelState and loadMenuAssets treat as five equal
     * frames in a row. Rising items use frames 1-2 and falling creatures use frames 3-4.
     */
    int itemWidth;
    int itemHeight;
    Image itemsImage;
    Image lordImage;
    Image playerImage;
    private Image digitsImage;
    private Image timeImage;
    Image tilesImage;
    private Image skyImage;
    private Image cloudsImage;
    /**
     * Tile size in pixels, taken from screenInfo. Level data is laid out for 8-pixel tiles and is
     * scaled to this size through pixelScaleX and pixelScaleY.
     */
    int tileWidth;
    int tileHeight;
    private final byte levelNormal = 0;
    private final byte levelSecret = 1;
    private final byte levelBonus = 2;
    /**
     * Set only by enterSection. It decides which door logic, chasing and HUD apply: in a secret
     * section any door press returns to the main level and no lord chases, and negative values
     * hide the HUD.
     */
    private byte levelType;           // level/section mode (0 normal, 1 secret, 2 bonus, -1 intro, -2 end)
    /**
     * Section id handed to enterSection when the slide-out reaches frame 35. It is 0 for the main
     * level, 1 for the bonus level and 2 + i for the section behind door i of doorCells.
     */
    private byte transitionKind;
    private final int transitionFrames = 35;

    // Platform flag bits
    public static final int PLATFORM_SOLID = 1;
    /**
     * PLATFORM_SOLID and these constants describe the per-platform flag byte as the code reads it.
     * Bit 0 set keeps a platform out of the landing, creature and drawing checks until a lord
     * clears it with 0xfffe. Bits 1-2 select rightward (2) or leftward (4) motion. Bits 3-5 hold
     * the travel range in tiles, where 0 means wrapping across the whole level. Bits 6-7 hold the
     * speed step minus one.
     */
    public static final int PLATFORM_SOLID_CLEAR = 65534;
    public static final int PLATFORM_MOVE_RIGHT = 2;
    public static final int PLATFORM_MOVE_LEFT = 4;
    public static final int PLATFORM_MOVE_MASK = 6;
    public static final int PLATFORM_MOVE_BITS = 6;
    public static final int PLATFORM_RANGE_SHIFT = 3;
    public static final int PLATFORM_RANGE_MASK = 56;
    public static final int PLATFORM_RANGE_0 = 0;
    public static final int PLATFORM_RANGE_1 = 8;
    public static final int PLATFORM_RANGE_2 = 16;
    public static final int PLATFORM_RANGE_3 = 24;
    public static final int PLATFORM_RANGE_4 = 32;
    public static final int PLATFORM_SPEED_SHIFT = 6;
    public static final int PLATFORM_SPEED_MASK = 192;
    public static final int PLATFORM_SPEED_LEVELS = 4;
    public static final int PLATFORM_SPEED_0 = 0;
    public static final int PLATFORM_SPEED_1 = 64;
    public static final int PLATFORM_SPEED_2 = 128;
    /**
     * Tile id that parseMap turns into moving platforms. Each horizontal run of it is erased from
     * the map and drawn by drawWorld instead.
     */
    static final byte TILE_PLATFORM = 13;

    /**
     * Tile ids as updatePlayer, parseMap and onFrame use them: 12 and 21 are the left and right
     * halves of a breakable block, 6 and 20 the two phases of a brick pickup, 7 the key, 15 and 22
     * the two phases of a section door, 8 to 11 the open bonus door, 16 the bonus door's position
     * and 23 a bonus block.
     */
    private final byte tileBreakable = 12;
    private final byte tileBreakableRight = 21;
    private final byte tileCoin = 6;
    private final byte tileCoinAlt = 20;
    private final byte tileKey = 7;
    private final byte tileDoor = 15;
    private final byte tileDoorAlt = 22;
    static final byte TILE_BONUS_BLOCK = 23;
    static final byte TILE_BONUS_BLOCK_RIGHT = 23;
    private final byte lordFrameAttack = 1;
    private final byte lordFrameThrow = 1;

    /**
     * Milliseconds not yet consumed by onFrame. resetLevelState leaves it at 40 and the transition
     * sets it to 30, so in both cases the next call is already past the 20 ms threshold and ticks
     * at once.
     */
    private int frameAccum;           // ms accumulator
    int playerWidth;
    int playerHeight;
    /**
     * For playerWidth 14 it is 6, so the band runs from 1 to 13 pixels right of the player's left
     * edge. Only this band is tested against platforms, both for landing and for staying on one.
     */
    private int cullHalfWidth;        // width*3/7: half-width of the landing band
    // Player position (pixels x16)
    private int playerX;
    /**
     * Bottom edge of the player in pixels times 16. Collision boxes reach playerHeight above it,
     * and the sprite is drawn bottom-anchored here.
     */
    private int playerY;
    /**
     * A value of -1 means there is no return point. Entering a secret section stores the
     * main-level position here; the next enterSection(0) restores it and sets both back to -1.
     */
    private int savedX = -1;
    private int savedY = -1;
    /**
     * Start positions in pixels times 16. level.bin stores them in units of an 8-pixel grid, and
     * resetLevelState multiplies them by pixelScaleX or pixelScaleY, which already contain the
     * factor 16.
     */
    private short startX;
    private short startY;
    private short bonusStartX;
    private short bonusStartY;
    /**
     * Entry points of the secret sections in pixels times 16, indexed by sectionId - 2 in
     * enterSection.
     */
    private short[] checkpointXs;
    private short[] checkpointYs;
    /**
     * Per-frame rise of a jump, negated into changeY so that positive entries move up. Before
     * scaling, the 14 entries mirror each other and sum to 0, so a full jump ends near its
     * starting height. resetLevelState scales the table in place by pixelScaleY / 16 on first load
     * only.
     */
    private int[] jumpTable = {67, 64, 58, 48, 36, 23, 7, -7, -23, -36, -48, -58, -64, -67};
    private int jumpIndex;
    /**
     * Player sheet column: 0 and 1 face or walk left, 2 and 3 face or walk right. The board scene
     * reuses it with a fixed 3.
     */
    private int spriteFrame;          // current facing/animation frame
    private final int damageFrames = 21;
    /**
     * Horizontal steps in pixels times 16, set in resetLevelState. With 8-pixel tiles pixelScaleX
     * is 16, so jumpSpeed is 14 and halfSpeed 28, about 1.75 pixels a frame. climbSpeed is the
     * extra fall per frame, 32 with 8-pixel tiles.
     */
    private int jumpSpeed;
    private int halfSpeed;
    private int climbSpeed;
    private Random random;
    /**
     * Millisecond counter reused by game over (exit after 3000), the outro (exit after 7000) and
     * the finished board game (exit after 5000, result image after 1500).
     */
    private int stateTimer;
    private int screenState;          // -1 = uninitialized
    private int savedScreenState;     // state to return to after a transition

    private final int stateNone = -1;
    private final int stateRun = 0;
    private final int stateGameOver = 3;
    private final int stateLordDoor = 4;
    private final int stateLordKey = 5;
    private final int stateNoHud = 7;
    private final int stateBonus = 6;
    private final int stateFadeIn = 10;
    private final int stateFadeOut = 11;
    private final int stateOutro = 12;
    private Image endImage;
    /**
     * One of the move constants below. A jump lasts at most jumpTable.length frames and can end
     * early on landing; moveFall lasts until collide or a platform reports contact.
     */
    private int moveState;            // player movement state

    private final int moveStand = 0;
    private final int moveLeft = 1;
    private final int moveRight = 2;
    private final int moveJumpLeft = 3;
    private final int moveJump = 4;
    private final int moveJumpRight = 5;
    private final int moveFall = 6;
    // Position of the chasing lord (pixels x16)
    private int chaseX;
    private int chaseY;
    /**
     * 0 or 1, choosing between the two chase frames. It flips every 16 frames while the lord waits
     * and every 10 while he moves.
     */
    private int lordFrameBob;
    /**
     * While the lord is idle this counts down milliseconds; while he moves it is a budget reduced
     * by pixelScaleX or pixelScaleY per frame. With 8-pixel tiles a move gets 8 * 4 * 16 = 512,
     * loses 16 per frame and so lasts 32 frames, one pixel each: four tiles.
     */
    private int lordTimer;
    /**
     * lordIdle waits out lordTimer. The other modes step toward the player along one axis and
     * switch to the opposite direction as soon as he overshoots.
     */
    private int lordMode;

    private final int lordIdle = 0;
    private final int lordLeft = 1;
    private final int lordRight = 2;
    private final int lordUp = 3;
    private final int lordDown = 4;
    /**
     * Pickups of tile 6 or 20 during this run. Reaching totalBricks sets the save flag, and every
     * 15th pickup adds a life.
     */
    private int collectedCount;
    /**
     * The initial 78 is overwritten by a byte from level.bin, and parseMap then replaces that by
     * its own count of tile 6 in the map, so the HUD counts down from the real number.
     */
    private short totalBricks = 78;
    /**
     * Off-screen copy of the play area. drawWorld paints the old section into it before the
     * slide-out and the new section before the slide-in, and renderFrame slides this copy across.
     */
    private Image slideBuffer;
    /**
     * Bonus-section countdown in milliseconds. enterSection(1) sets it to 67000, and values of
     * 60000 or more are the seven-second intro, during which the player is frozen and the camera
     * scrolls.
     */
    private int levelTimer;
    private int lives;
    private int moveX;                // horizontal input (-2 left, 2 right)
    private int moveY;                // jump input (-1 pressed)
    /**
     * Index of the first platform in the visible window. parseMap emits platforms in row order, so
     * the window is a contiguous slice that updateCullRange can slide up and down.
     */
    private int platformCursor;
    /**
     * Columns 0 and 1 hold the start position in pixels and column 2 the length in tiles. Worked:
     * a run at column 3, row 10 with 12-pixel tiles gives x 3 * 12 = 36 and y 10 * tileHeight.
     */
    private short[][] platforms;      // x, y, length in tiles, flags
    private short[] platformX;        // current x of each platform
    /**
     * Number of platforms from platformCursor that overlap the view. Landing, creature tests,
     * motion and drawing only look at this slice.
     */
    private int visiblePlatformCount;
    private int platformIndex;        // platform the player stands on, -1 if none
    /**
     * Shared by gameplay and the slide transition: the fade states count their 35 frames with it
     * and leave it near 0. Platform positions, animations and creature timing all derive from it,
     * so every transition restarts their phases.
     */
    private int frameCounter;
    /**
     * x, y pairs per creature slot in plain pixels, y being the bottom edge. enterSection fills it
     * with -1.
     */
    private short[] enemyPos;
    private final int maxEnemies = 3;
    /**
     * Slot that spawnEnemy tries next. It advances only when a creature is actually spawned, so a
     * busy slot blocks spawning even if another slot is free.
     */
    private int enemySlot;
    private byte[] enemyDir;
    private byte[] enemyAlive;        // -1 gone, 0 falling, 1 walking
    private int damageTimer;          // damage display timer
    private int damageOffsetX;
    private int damageOffsetY;
    /**
     * Rise of a freed item per frame in pixels times 16, 2.4 times pixelScaleY. With 8-pixel tiles
     * that is 38, a little over two pixels a frame.
     */
    private int itemSpeed;
    /**
     * Item columns in plain pixels, where -1 marks a free slot. itemY holds heights in pixels
     * times 16.
     */
    private int[] itemX;
    private int[] itemY;
    private final int maxItems = 4;
    private short startPlatform;
    /**
     * Each loaded byte is shifted in from the right, so reading a, b and c gives (a << 20) | (b <<
     * 10) | c and the first byte read is the door opened last. A field of 0 is skipped when
     * opening.
     */
    private int platformPackA;        // three 10-bit platform indices opened by the first lord
    private short endPlatform;
    private int platformPackB;        // three 10-bit platform indices opened by the second lord
    /**
     * Progress through the two lord encounters: 0 before the first, 1 while he opens his doors, 2
     * between them (random creatures fall), 3 during the second, 4 after it.
     */
    private int lordStep;
    /**
     * Frame at which the current lord sequence started. attackStartTime is increased once per
     * frame in states 4 and 5, so their difference is the sequence's frame count.
     */
    private int attackTime;
    /**
     * Pixel position where drawSprites shows a lord on his platform. The sequences switch
     * lordTargetY between the platform height and 0 every four frames to flash him.
     */
    private short lordTargetX;
    private short lordTargetY;
    /**
     * Lord positions in plain pixels: level.bin values times pixelScaleX or pixelScaleY divided by
     * 16. Worked: 40 with 12-pixel tiles gives 40 * 24 / 16 = 60.
     */
    private short startPlatformX;
    private short startPlatformY;
    private short endPlatformX;
    private short endPlatformY;
    private short bonusLordX;
    private short bonusLordY;
    private byte lordFrame;
    private short mainSectionEnd;     // last tile row of the main level
    private short bonusSectionEnd;    // last tile row of the bonus level
    /**
     * Bottom tile row of each secret section. Section 2 spans from bonusSectionEnd to
     * sectionYs[0], and section k above 2 from sectionYs[k - 3] to sectionYs[k - 2].
     */
    private short[] sectionYs;
    /**
     * Tile position of tile 16 found by parseMap; the last one scanned wins. Picking up the key
     * writes the open door tiles 8 to 11 into the 2x2 block starting here.
     */
    private short exitTileX;
    private short exitTileY;
    private final byte subPixels = 16;
    private final byte tilePixels = 8;
    /**
     * Pixels-times-16 per 8-pixel design unit, that is 2 * tile size: 16 for 8-pixel tiles, 24 for
     * 12-pixel tiles. Multiplying by it converts level data to pixels times 16, and dividing the
     * product by 16 gives plain pixels.
     */
    int pixelScaleX;
    int pixelScaleY;
    /**
     * Set by the down key only while hitSlot shows a touched door, and consumed at the start of
     * the next updatePlayer.
     */
    private boolean hitFlag;
    /**
     * Rebuilt every frame: -1 when no door is touched, 0xffff for the open bonus door, otherwise
     * the map index of the section door tile under the player.
     */
    private int hitSlot;
    /**
     * Held at 2000 while no door is touched. Once one is touched, onFrame counts it down and the
     * door notice shows until it reaches 0.
     */
    private int noticeTimer;
    private short[] doorCells;        // cells of the section doors (tile 15)
    private int attackStartTime;
    /**
     * One byte per tile id, 0 to 23, handed to Physics.init with the map.
     */
    private byte[] tileFlags = {0, 0, 22, 22, 22, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22};
    /**
     * Filled by parseMap in row order with every door and brick cell. The phase starts at -1, so
     * the first animation pass rewrites every visible marker.
     */
    private short[] markers;          // animated tiles: column, row, phase
    /**
     * Offset into markers, always a multiple of 3, of the first marker near the top of the view.
     * updateCullRange moves it and onFrame starts animating from it.
     */
    private int platformScanIndex;
    private boolean keyCollected;
    /**
     * A latch per axis: it is set when the player nears an edge, and clampCamera then keeps moving
     * the camera until the player is back inside the dead zone on both sides.
     */
    private boolean cameraMoveX;
    private boolean cameraMoveY;
    /**
     * All four are set in loadLevel to half the play area minus 2. Worked: a width of 176 gives
     * 86, so horizontal following stops only while the player's centre lies 86 to 90 pixels from
     * the left edge.
     */
    private int cameraMarginX;
    private int cameraMarginY;
    private int cameraDeadzoneX;
    private int cameraDeadzoneY;
    private int cameraX;
    private int cameraY;
    private int cameraMaxX;
    private int cameraMinY;
    private int cameraMaxY;
    /**
     * Pixels per frame that the camera creeps while the player is between a third of the dead zone
     * and the dead zone; closer to the edge it jumps instead.
     */
    private int cameraStepX;
    private int cameraStepY;
    private final int stateCutscene = 20;
    /**
     * Plays begin.bin and end.bin. While state 20 or 12 is active it also supplies the camera
     * position, and drawWorld uses its drawBanner for every on-screen message.
     */
    private ScriptPlayer cutscenePlayer;
    private boolean skipRequested;
    /**
     * Milliseconds of play since the intro ended. Banner 1 shows for the first 3000 and banner 2
     * blinks until 6000.
     */
    private int hintDelay;
    /**
     * The history is a ring buffer of the last 15 key codes. onKeyDown walks it backwards from the
     * newest entry while comparing with the sequence from its last element down.
     */
    private int[] keyCodeSequence;
    private int[] keyCodeHistory;
    private int keyCodeIndex;
    /**
     * Milliseconds left for banner 12, set to 2000 whenever the save flag is earned.
     */
    private int hintTimer;
    /**
     * Set by a diagonal jump so it keeps drifting sideways; cleared as soon as the player steers
     * in the air.
     */
    boolean jumpMomentum = false;
    /**
     * Set by each onFrame tick and by resume and cleared by renderFrame, so a repaint without a
     * new tick draws nothing.
     */
    private boolean redrawNeeded = false;
    /**
     * States 21 to 25 form the board-game range that onKeyDown, onFrame and renderFrame test with
     * stateBoardFirst and stateBoardLast.
     */
    private final int stateMenu = 21;
    private final int stateBoardPlayer = 22;
    private final int stateBoardAnim = 23;
    private final int stateBoardComputer = 24;
    private final int stateBoardComputerMove = 25;
    private final int stateBoardFirst = 21;
    private final int stateBoardLast = 25;
    private final int boardColumns = 5;
    private final int boardRows = 4;
    /**
     * Mirror of record 1 of the "GameData" store. Byte 0 equal to 1 makes start show the level
     * menu; onUpdate writes the array back.
     */
    private byte[] saveData = {0};
    private int menuReset;
    /**
     * 0 for no choice, 1 for the platform game, 2 for the board game. commandAction sets it and
     * the next updateScreen tick acts on it and clears it.
     */
    private int menuChoice;
    private Image boardLeftImage;
    private Image boardRightImage;
    private Image gridImage;
    private Image cursorImage;
    private Image bonusImage;
    /**
     * Twenty cells in row-major order. The low three bits count stones, and the bit of value 8
     * marks the computer as owner.
     */
    private byte[] cellStates;
    /**
     * Ring buffer of cell indices waiting for an explosion check. tryClear appends at
     * moveQueueHead and findNextMove consumes at moveQueueTail.
     */
    private byte[] moveQueue;
    private int moveQueueHead;
    private int moveQueueTail;
    /**
     * Cell picked with fire, or -1. handleMenuKey sets it only for a playable cell, and the next
     * updateScreen tick places the stone and resets it.
     */
    private int cursorCol;
    private int cursorRow;
    private int cursorX;
    private int cursorY;
    private boolean boardReady;
    /**
     * 0 to 10 steps of the explosion animation, which drawCellAnim turns into a fraction of a
     * cell.
     */
    private int animProgress;
    /**
     * In state 23, the frame the explosion started. In state 25, a frame count that places the
     * computer's stone when it reaches 20.
     */
    private int stateStart;
    private int pendingCell;
    private final int animFrames = 10;
    private boolean cursorVisible;
    /**
     * Stones of the player (scoreX) and the computer (scoreO), refreshed by every countScores
     * call, including those on scratch boards.
     */
    private int scoreX;
    private int scoreO;
    /**
     * Copy of cellStates that chooseComputerMove reloads for each simulated move.
     */
    private byte[] scratchCells;
    /**
     * Fourteen column, row pairs: the four corners first, then the remaining edge cells.
     * chooseComputerMove walks them in this order.
     */
    private int[] bonusCells;
    /**
     * Current and target top y of the player's (X) and computer's (Y) score bars. smoothBarOffsets
     * moves the current value toward the target.
     */
    private int barXPos;
    private int barTargetX;
    private int barYPos;
    private int barTargetY;
    /**
     * 0 while play goes on, 1 when the player wins, 2 when the computer wins.
     */
    private int winner;
    /**
     * Cell picked by chooseComputerMove; it is placed when the state-25 count reaches 20.
     */
    private int chosenCol;
    private int chosenRow;
    private List menuList;
    /**
     * 0 for the player and 1 for the computer. It is also the owner mode that setCell applies to
     * every stone added during an explosion chain.
     */
    private int turn = 0;

    public GameScreen() {
        super();
        // Seeded from the clock, so creature spawns and the computer's choices differ between
        // runs.
        random = new Random(System.currentTimeMillis());
    }

    //--------------------------------------------------------------------
    // BaseCanvas wiring / state defaults
    //--------------------------------------------------------------------

    public void setupCommands(Object args) throws Exception {
        // Must run once before start. It loads or creates the save record, builds the key
        // sequence, makes the slide buffer and loads the sky, clouds, tile map, physics and script
        // player.
        super.setupCommands(args);
        UiMetrics metrics = (UiMetrics) args;
        this.screenInfo = metrics;
        this.screenState = stateNone;

        // The first run adds saveData {0} as a record, assumed to get id 1; later runs read record
        // 1 back. Any failure leaves the default {0}.
        try {
            RecordStore saveFile = RecordStore.openRecordStore("GameData",
                    true);
            if (saveFile.getNumRecords() == 0) {
                saveFile.addRecord(saveData, 0, saveData.length);
            } else {
                saveData = saveFile.getRecord(1);
            }
            saveFile.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Secret key sequence (checked backwards against the key history)
        keyCodeSequence = new int[15];
        keyCodeSequence[0xe] = 0x37;
        keyCodeSequence[0xd] = 0x37;
        keyCodeSequence[0xc] = 0x37;
        keyCodeSequence[0xb] = 0x37;
        keyCodeSequence[0xa] = 0x33;
        keyCodeSequence[0x9] = 0x33;
        keyCodeSequence[0x8] = 0x32;
        keyCodeSequence[0x7] = 0x32;
        keyCodeSequence[0x6] = 0x32;
        keyCodeSequence[0x5] = 0x37;
        keyCodeSequence[0x4] = 0x37;
        keyCodeSequence[0x3] = 0x37;
        keyCodeSequence[0x2] = 0x33;
        keyCodeSequence[0x1] = 0x33;
        keyCodeSequence[0x0] = 0x38;
        // Sized to the sequence, so one full pass of the ring holds exactly the last
        // sequence-length keys.
        keyCodeHistory = new int[keyCodeSequence.length];
        keyCodeIndex = 0;

        // Same size as the play area, because drawWorld paints the full view into it.
        this.slideBuffer = Image.createImage(this.screenInfo.getScreenWidth(),
                this.screenInfo.getListHeight());

        this.skyImage = Image.createImage("/sky.png");
        this.cloudsImage = Image.createImage("/clouds.png");

        playerWidth = metrics.getPlayerWidth();
        cullHalfWidth = playerWidth * 3 / 7;
        this.tileMap = new TileMap();
        this.physics = new Physics();

        // Vertical creep is twice the horizontal one, one and two pixels per frame.
        cameraStepX = 1;
        cameraStepY = 2;
        // Clipped to the play area, so script drawing stays inside it.
        this.cutscenePlayer = new ScriptPlayer(this.midlet, this);

        this.cutscenePlayer.clipWidth = this.screenInfo.getScreenWidth();
        this.cutscenePlayer.clipHeight = this.screenInfo.getListHeight();
    }

    public void onUpdate() {
        // Writes the whole saveData array back to record 1 each time. The record is opened without
        // creating it, so it relies on setupCommands having made it.
        super.onUpdate();
        try {
            RecordStore saveFile = RecordStore.openRecordStore("GameData",
                    false);
            saveFile.setRecord(1, this.saveData, 0, this.saveData.length);
            saveFile.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getCollectedCount() {
        return this.collectedCount;
    }

    public String formatValue(int value) {
        // Worked: with 78 bricks, a value of 12 gives "12/78".
        return value + "/" + this.totalBricks;
    }

    //--------------------------------------------------------------------
    // Input handling
    //--------------------------------------------------------------------

    public void onKeyDown(int keyCode, int action) {
        // During a cutscene keys only request a skip; the history and movement below are left
        // alone.
        if (this.screenState == stateCutscene) {
            if ((keyCode == KEY_NUM5) || (action == FIRE)) {
                this.skipRequested = true;
            }
            return;
        }

        // A press before 7000 ms sets the timer to 7000, so the next tick's elapsed time passes
        // the limit and ends the outro. A press after that ends it at once.
        if (this.screenState == stateOutro && ((keyCode == KEY_NUM5) || (action == FIRE))) {
            if (this.stateTimer < 7000) {
                this.stateTimer = 7000;
            } else {
                this.running = false;
                this.exitRequested = true;
            }
            return;
        }

        // The newest key is stored and then compared backwards: history[i] against sequence[j],
        // stepping i back around the ring. j reaches -1 only when the last 15 keys equal the whole
        // sequence in order.
        this.keyCodeHistory[this.keyCodeIndex] = keyCode;
        int i = this.keyCodeIndex;
        int j = this.keyCodeSequence.length - 1;

        while ((j >= 0) && (this.keyCodeHistory[i] == this.keyCodeSequence[j])) {
            i = (i + this.keyCodeHistory.length - 1) % this.keyCodeHistory.length;
            j--;
        }
        this.keyCodeIndex = ++this.keyCodeIndex % this.keyCodeHistory.length;

        // Only the in-memory flag changes here; it reaches the record store on the next onUpdate.
        if (j == -1) {
            saveData[0] = 1;
            this.hintTimer = 2000;
        }

        // Board keys go to handleMenuKey. The movement assignments below still run, but only
        // updatePlayer reads them.
        if ((this.screenState >= stateBoardFirst) && (this.screenState <= stateBoardLast)) {
            this.handleMenuKey(keyCode, action);
        }

        // Keypad 1 and 3 jump diagonally, and 4 and 6 or LEFT and RIGHT run. Keypad 2 or UP jumps,
        // and 8 or DOWN uses a door, but only while one is touched.
        if (keyCode == KEY_NUM3) {
            this.moveY = -1;
            this.moveX = 2;
        } else if ((keyCode == KEY_NUM6) || (action == RIGHT)) {
            this.moveX = 2;
        } else if (keyCode == KEY_NUM1) {
            this.moveY = -1;
            this.moveX = -2;
        } else if ((keyCode == KEY_NUM4) || (action == LEFT)) {
            this.moveX = -2;
        } else if ((keyCode == KEY_NUM2) || (action == UP)) {
            this.moveY = -1;
        } else if (((keyCode == KEY_NUM8) || (action == DOWN)) && (this.hitSlot != -1)) {
            this.hitFlag = true;
        }
    }

    /**
     * Any release clears both inputs, so letting go of one key stops running and jumping even
     * while another key is held.
     */
    public void onKeyUp(int keyCode, int action) {
        this.moveX = 0;
        this.moveY = 0;
    }

    public void start() {
        // Resets the state to -1 first, so renderFrame shows black until the menu or intro has
        // been set up.
        this.screenState = stateNone;
        this.exitRequested = false;
        this.running = true;

        this.collectedCount = 0;
        this.hintDelay = 10000;

        // With the flag set, the list is built and state 21 makes updateScreen show it and wait
        // for a choice.
        if (saveData[0] == 1) {
            createLevelMenu();
            prepareStart();
            this.screenState = stateMenu;
        } else {
            // Without the flag, the level is loaded first and then the intro cutscene (section -1)
            // runs on top of it.
            resetLevelState();
            skipRequested = false;
            cutscenePlayer.load("begin.bin");
            enterSection(-1);
        }

        // The base start runs last, once the state is ready.
        super.start();
    }

    //--------------------------------------------------------------------
    // Run loop / level (re)initialisation
    //--------------------------------------------------------------------

    public void resetLevelState() {
        // Rebuilds a full run: counters and lives, the creature, item and regrowth arrays, the
        // images and scale factors, everything in level.bin, then enterSection(0) and the visible
        // ranges. start and updateScreen call it before the intro.
        this.stateTimer = 0;
        this.enemySlot = 0;
        this.hitSlot = -1;
        this.noticeTimer = 0;
        this.hitFlag = false;
        this.lives = 3;
        this.platformIndex = -1;
        this.keyCollected = false;
        this.platformCursor = 0;

        enemyPos = new short[6];
        enemyDir = new byte[3];
        enemyAlive = new byte[3];
        damageTimer = -1;
        spawnQueue = new int[80];

        try {
            if (tilesImage == null) {
                tilesImage = Image.createImage("/tiles.png");
            }

            this.tileWidth = screenInfo.getTileWidth();
            this.tileHeight = screenInfo.getTileHeight();

            // pixelScaleY is 0 only before the first load. jumpTable is scaled in place, so
            // scaling it on every reload would compound. Worked: 8-pixel tiles give a factor of
            // 16, and (67 * 16) >> 4 stays 67; 12-pixel tiles give 24 and turn 67 into 100.
            boolean needScale = (pixelScaleY == 0);
            pixelScaleX = 16 * tileWidth / 8;
            pixelScaleY = 16 * tileHeight / 8;

            // Rescale the jump table only on the first load.
            if (needScale) {
                for (int i = 0; i < jumpTable.length; i++) {
                    jumpTable[i] = (jumpTable[i] * pixelScaleY) >> 4;
                }
            }

            // Worked with 8-pixel tiles: jumpSpeed 16 * 90 / 100 = 14, halfSpeed 32 * 90 / 100 =
            // 28, climbSpeed 32, itemSpeed 16 * 240 / 100 = 38.
            this.jumpSpeed = 1 * pixelScaleX * 90 / 100;
            this.halfSpeed = 2 * pixelScaleX * 90 / 100;
            this.climbSpeed = 2 * pixelScaleY;
            this.itemSpeed = pixelScaleY * 240 / 100;

            digitsImage = Image.createImage("/numbers.png");
            timeImage = Image.createImage("/time.png");
            damageImage = Image.createImage("/damage.png");
            gameOverImage = Image.createImage("/gameover.png");
            lordImage = Image.createImage("/lord.png");
            playerImage = Image.createImage("/player.png");
            itemsImage = Image.createImage("/items.png");
        } catch (Exception e) {
        }

        // The item sheet is five equal frames wide and the player sheet gives the sprite height;
        // these sizes feed every later box and draw call.
        this.itemWidth = itemsImage.getWidth() / 5;
        this.itemHeight = itemsImage.getHeight();

        playerHeight = playerImage.getHeight();

        this.damageOffsetX = (this.playerImage.getWidth() / 6 - this.damageImage.getWidth() / 2) / 2;
        this.damageOffsetY = (this.playerImage.getHeight() / 8 - this.damageImage.getHeight() / 2) / 2;

        this.lordStep = 0;
        this.moveState = moveStand;
        this.brokenBlocks = 0;
        this.bonusCount = 0;
        // Sixty seconds for the bonus countdown, replaced by 67000 when the bonus section is
        // entered.
        this.levelTimer = 60000;

        this.itemX = new int[4];
        this.itemY = new int[4];

        for (int i = 0; i < 4; i++) {
            this.itemX[i] = -1;
        }

        this.spawnIndex = 0;
        for (int i = 0; i < this.spawnQueue.length; i++) {
            this.spawnQueue[i] = -1;
        }

        // level.bin is read strictly in this order, and each field's place depends on the counts
        // before it, so the file and this reader must change together.
        DataInputStream dis = null;
        try {
            dis = new DataInputStream(getClass().getResourceAsStream(
                    "/level.bin"));

            // One flag byte per platform. parseMap reads three entries of its run list per flag,
            // so this count must match the number of tile-13 runs in the map.
            byte[] platformFlags = new byte[dis.readByte()];
            for (int i = 0; i < platformFlags.length; i++) {
                platformFlags[i] = dis.readByte();
            }

            // Platform that calls the first lord, and the doors he opens
            this.startPlatform = dis.readByte();
            byte count = dis.readByte();
            for (int i = 0; i < count; i++) {
                this.platformPackA <<= 10;
                this.platformPackA |= dis.readByte();
            }
            // Plain pixels: pixelScaleX / 16 is tileWidth / 8, scaling design units to the real
            // tile size.
            this.startPlatformX = (short) (dis.readShort() * pixelScaleX / 16);
            this.startPlatformY = (short) (dis.readShort() * pixelScaleY / 16);

            // Platform that calls the second lord, and the doors he opens
            this.endPlatform = dis.readByte();
            count = dis.readByte();
            for (int i = 0; i < count; i++) {
                this.platformPackB <<= 10;
                this.platformPackB |= dis.readByte();
            }
            this.endPlatformX = (short) (dis.readShort() * pixelScaleX / 16);
            this.endPlatformY = (short) (dis.readShort() * pixelScaleY / 16);

            // Start position
            this.startX = (short) (dis.readShort() * pixelScaleX);
            this.startY = (short) (dis.readShort() * pixelScaleY);
            this.chaseX = this.startX;
            // Ten tiles below the start, in pixels times 16: with 8-pixel tiles that is 1280.
            this.chaseY = this.startY + 10 * this.tileHeight * 16;
            this.lordFrameBob = 0;

            // Start position of the bonus level
            this.bonusStartX = (short) (dis.readShort() * pixelScaleX);
            this.bonusStartY = (short) (dis.readShort() * pixelScaleY);

            // Start positions of the secret sections
            byte sections = dis.readByte();
            this.checkpointXs = new short[sections];
            this.checkpointYs = new short[sections];
            for (int i = 0; i < sections; i++) {
                this.checkpointXs[i] = (short) (dis.readShort() * pixelScaleX);
                this.checkpointYs[i] = (short) (dis.readShort() * pixelScaleY);
            }

            // Tile rows, multiplied by tileHeight in enterSection to form camera limits.
            this.mainSectionEnd = dis.readShort();
            this.bonusSectionEnd = dis.readShort();

            // Bottom row of each secret section
            this.sectionYs = new short[sections];
            for (int i = 0; i < sections; i++) {
                this.sectionYs[i] = dis.readShort();
            }

            this.bonusBlockCells = new short[dis.readByte()];
            for (int i = 0; i < this.bonusBlockCells.length; i++) {
                this.bonusBlockCells[i] = dis.readShort();
            }

            // Overwritten again once parseMap counts the brick tiles.
            this.totalBricks = dis.readByte();

            // Position of the lord in the bonus level
            this.bonusLordX = (short) (dis.readShort() * pixelScaleX / 16);
            this.bonusLordY = (short) (dis.readShort() * pixelScaleY / 16);

            // The tile map follows in the stream, so the header must be fully read first; parseMap
            // then needs the loaded tiles and the flag bytes.
            loadLevel(dis);

            parseMap(platformFlags);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception e) {
            }
        }

        // Cleared so that enterSection(0) places the player at startX and startY rather than at a
        // stale return point.
        this.savedX = -1;
        this.savedY = -1;

        this.enterSection(0);

        // Fills the platform and marker windows for the first frame, from the camera top down to
        // one tile past the bottom of the view.
        int y = this.cameraY + this.screenInfo.getListHeight() + this.tileHeight;
        this.updateCullRange(this.cameraY, y);

        // Above the 20 ms threshold, so the first onFrame ticks at once.
        this.frameAccum = 40;
    }

    private void parseMap(byte[] platformFlags) {
        // Scans the tile map in row-major order and pulls out platforms, the bonus door position,
        // section doors and bricks, then builds platforms, doorCells and markers. Because scanning
        // is row by row, platforms and markers come out sorted by row, which the cursors in
        // updateCullRange depend on. The map loses its tile-13 cells and gains a tile 21 to the
        // right of each tile 12.
        Vector allMarkerCells = new Vector();
        Vector doorVec = new Vector();
        Vector platformVec = new Vector();
        byte[] map = tileMap.getTiles();
        int columns = tileMap.getColumns();
        int rows = tileMap.getRows();
        int index = 0;

        this.totalBricks = 0;

        for (int j = 0; j < rows; j++) {
            int i = 0;
            while (i < columns) {
                if (map[index] == 13) {
                    // A run of platform tiles becomes one platform
                    platformVec.addElement(new Integer(i));
                    platformVec.addElement(new Integer(j));

                    int length = 0;
                    while ((i < columns) && (map[index] == 13)) {
                        // Platform cells become empty map cells, so the tile map and physics
                        // ignore them; drawWorld and the landing test handle platforms instead.
                        map[index] = 0;
                        index++;
                        i++;
                        length++;
                    }

                    // The run leaves i and index on the cell after it. Stepping back here offsets
                    // the shared increment below, so that cell is scanned too.
                    i--;
                    index--;

                    platformVec.addElement(new Integer(length));
                } else if (map[index] == 16) {
                    this.exitTileX = (short) i;
                    this.exitTileY = (short) j;
                } else if (map[index] == 15) {
                    Integer blockIndex = new Integer(index);
                    doorVec.addElement(blockIndex);
                    allMarkerCells.addElement(blockIndex);
                } else if (map[index] == 6) {
                    // Count the bricks.
                    this.totalBricks++;
                    allMarkerCells.addElement(new Integer(index));
                } else if (map[index] == 12) {
                    this.tileMap.setTile(i + 1, j, (byte) 21);
                }
                i++;
                index++;
            }
        }

        // Door order is scan order, so the door that comes first in the scan leads to section 2,
        // the next to section 3, and so on.
        this.doorCells = new short[doorVec.size()];
        for (int i = 0; i < doorVec.size(); i++) {
            this.doorCells[i] = ((Integer) doorVec.elementAt(i)).shortValue();
        }

        // Three shorts per marker: column, row and last phase. Worked: with 40 columns, index 85
        // gives column 5, row 2.
        this.markers = new short[allMarkerCells.size() * 3];
        for (int i = 0; i < allMarkerCells.size(); i++) {
            int offset = ((Integer) allMarkerCells.elementAt(i)).intValue();
            this.markers[(i * 3) + 0] = (short) (offset % this.tileMap.getColumns());
            this.markers[(i * 3) + 1] = (short) (offset / this.tileMap.getColumns());
            this.markers[(i * 3) + 2] = -1;
        }
        this.platformScanIndex = 0;

        // Converts each run into pixels. Worked with 12-pixel tiles: column 3 gives left 24, and
        // 24 * 24 / 16 = 36 = 3 * 12, so the stored x is column * tileWidth and likewise y is row
        // * tileHeight.
        this.platforms = new short[platformFlags.length][4];
        this.platformX = new short[platformFlags.length];
        for (int i = 0; i < platformFlags.length; i++) {
            short column = ((Integer) platformVec.elementAt(i * 3)).shortValue();
            short row = ((Integer) platformVec.elementAt((i * 3) + 1)).shortValue();
            short length = ((Integer) platformVec.elementAt((i * 3) + 2)).shortValue();

            short left = (short) (column * 8);
            short top = (short) (row * 8);
            short flags = (short) (platformFlags[i] & 0xff);
            short x = (short) (left * this.pixelScaleX / 16);
            short y = (short) (top * this.pixelScaleY / 16);

            if (length == 0) {
                length = (short) this.tileMap.getColumns();
            }

            this.platforms[i][0] = x;
            this.platforms[i][1] = y;
            this.platforms[i][2] = length;
            this.platforms[i][3] = flags;

            this.platformX[i] = x;
        }
    }

    /**
     * Slides two windows to the view between focusY and bottomY. The marker offset moves to the
     * first marker whose row top is at or below focusY, going down, or back to the last one above
     * it, going up; it expects at least one marker. The platform window moves the same way, then
     * counts platforms whose top lies above bottomY.
     */
    private void updateCullRange(int focusY, int bottomY) {
        if (this.markers[this.platformScanIndex + 1] * this.tileHeight < focusY) {
            while ((this.platformScanIndex < this.markers.length - 3)
                    && (this.markers[this.platformScanIndex + 1] * this.tileHeight < focusY)) {
                this.platformScanIndex += 3;
            }
        } else if (this.markers[this.platformScanIndex + 1] * this.tileHeight > focusY) {
            while ((this.platformScanIndex > 0)
                    && (this.markers[this.platformScanIndex + 1] * this.tileHeight >= focusY)) {
                this.platformScanIndex -= 3;
            }
        }

        // Moving down: the cursor jumps to the first platform whose top is at or below focusY.
        // Worked: tops 40, 80, 120, 200 with focusY 90 and bottomY 190 give cursor 2 and, since
        // platform 3 is the first at or past 190, a count of 1.
        if (focusY > this.platforms[this.platformCursor][1]) {
            for (int i = this.platformCursor; i < this.platforms.length; i++) {
                if (this.platforms[i][1] >= focusY) {
                    this.platformCursor = i;
                    break;
                }
            }

            int endY = -1;
            for (int i = this.platformCursor; i < this.platforms.length; i++) {
                if (this.platforms[i][1] >= bottomY) {
                    endY = i;
                    break;
                }
            }

            if (endY == -1) {
                endY = this.platforms.length;
            }

            this.visiblePlatformCount = endY - this.platformCursor;
            return;
        }

        // Moving up or staying put: the cursor walks back to the last platform whose top is above
        // focusY, or to platform 0, and the count is rebuilt from there.
        if (this.platformCursor < this.platforms.length) {
            for (int i = this.platformCursor; i >= 0; i--) {
                if ((this.platforms[i][1] < focusY) || (i == 0)) {
                    this.platformCursor = i;
                    break;
                }
            }

            int endY = -1;
            for (int i = this.platformCursor; i < this.platforms.length; i++) {
                if (this.platforms[i][1] >= bottomY) {
                    endY = i;
                    break;
                }
            }

            if (endY == -1) {
                endY = this.platforms.length;
            }
            this.visiblePlatformCount = endY - this.platformCursor;
        }
    }

    public void resume() {
        // Forces a repaint after the canvas is shown again, even without a new tick.
        super.resume();
        this.redrawNeeded = true;
    }

    public void stop() {
        // Drops every level and menu resource and resets state to -1, so renderFrame paints black
        // until start runs again.
        super.stop();

        this.screenState = stateNone;

        releaseMenuAssets();

        this.physics.reset();
        this.tileMap.clear();
        this.cutscenePlayer.clear();

        this.enemyPos = null;
        this.enemyDir = null;
        this.enemyAlive = null;
        this.spawnQueue = null;
        this.itemX = null;
        this.itemY = null;
        this.endImage = null;
        this.digitsImage = null;
        this.timeImage = null;
        this.damageImage = null;
        this.gameOverImage = null;
        this.lordImage = null;
        this.playerImage = null;
        this.itemsImage = null;
        this.checkpointXs = null;
        this.checkpointYs = null;
        this.bonusBlockCells = null;
        this.sectionYs = null;
        this.doorCells = null;
        this.platforms = null;
        this.platformX = null;
        this.markers = null;

        System.gc();
    }

    //====================================================================
    // Gameplay
    //====================================================================

    private void updatePlayer(int dt, int timeMs) {
        // A door press is handled before movement. In a secret section any door leads back to the
        // main level (kind 0); otherwise a section door found in doorCells leads to section 2 + i,
        // and hitSlot 0xffff, the open bonus door, leads to the bonus section with state 6 to
        // resume after the slide.
        if (hitFlag) {
            this.noticeTimer = 0;

            if (this.levelType == levelSecret) {
                // The current world is painted into slideBuffer before the state changes, so
                // render state 11 can slide this snapshot out.
                this.drawWorld(this.slideBuffer.getGraphics());

                this.frameCounter = 0;
                // The state to return to once the slide-in ends, so a door used during a lord
                // sequence resumes that sequence.
                this.savedScreenState = this.screenState;
                this.screenState = stateFadeOut;

                this.transitionKind = 0;
            } else if (this.hitSlot != 0xffff) { // section door
                for (int i = 0; i < this.doorCells.length; i++) {
                    if (this.hitSlot == this.doorCells[i]) {
                        this.drawWorld(this.slideBuffer.getGraphics());

                        this.frameCounter = 0;
                        this.savedScreenState = this.screenState;
                        this.screenState = stateFadeOut;

                        this.transitionKind = (byte) (2 + i);

                        this.hitSlot = -1;

                        break;
                    }
                }
            } else { // bonus level door
                this.drawWorld(this.slideBuffer.getGraphics());

                this.frameCounter = 0;
                this.savedScreenState = stateBonus;
                this.screenState = stateFadeOut;

                this.transitionKind = (byte) 1;
                this.hitSlot = -1;
            }

            this.hitFlag = false;
        }

        // One gameplay frame; creature spawning, animations and platform motion all count from
        // here.
        this.frameCounter++;

        // Random creatures fall every 35 frames, but only between the two lords (lordStep 2) and
        // only in the main level.
        if ((this.lordStep == 2) && (this.levelType == levelNormal)
                && (this.frameCounter % 35 == 0)) {
            spawnEnemy(-1, this.cameraY);
        }

        // Both stay 0 during a cutscene or the outro, so the player then moves only through
        // platform carry and collisions.
        int changeX = 0;
        int changeY = 0;

        if ((this.screenState != stateCutscene) && (this.screenState != stateOutro)) {

            // --- Player input -> state/position update ---
            if ((this.moveState == moveStand) || (this.moveState == moveLeft) || (this.moveState == moveRight)) {

                // Jumps can start only from the ground states; each jump restarts the table at
                // index 0.
                if ((this.moveY < 0) && (this.moveX < 0)) {
                    this.moveState = moveJumpLeft;
                    this.jumpIndex = 0;
                    this.spriteFrame = 1;
                    this.jumpMomentum = true;
                } else if ((this.moveY < 0) && (this.moveX > 0)) {
                    this.moveState = moveJumpRight;
                    this.jumpIndex = 0;
                    this.spriteFrame = 3;
                    this.jumpMomentum = true;
                } else if (this.moveY < 0) {
                    this.moveState = moveJump;
                    this.jumpIndex = 0;
                } else if (this.moveX < 0) {
                    this.moveState = moveLeft;
                } else if (this.moveX > 0) {
                    this.moveState = moveRight;
                }
            }

            // Releasing the direction ends a run. onKeyUp clears moveX on any key release, so
            // letting go of any key also stops running.
            if ((this.moveX == 0) && ((this.moveState == moveLeft) || (this.moveState == moveRight))) {
                this.moveState = moveStand;
            }

            // A push of 2, an eighth of a pixel, applies in every state, so standing players still
            // touch the ground in collide and the platform test, and lose it when walking off an
            // edge.
            changeX = 0;
            changeY = 2;

            switch (this.moveState) {
                case moveStand:
                    // Standing keeps the facing: frames 2 and 3 reduce to 2 (right), 0 and 1 to 0
                    // (left).
                    if (this.spriteFrame >= 2) {
                        this.spriteFrame = 2;
                    } else {
                        this.spriteFrame = 0;
                    }
                    break;
                case moveLeft:
                    // Walking alternates two frames every three frames: 0 and 1 to the left, 2 and
                    // 3 to the right.
                    this.spriteFrame = (this.frameCounter / 3) % 2;
                    changeX -= this.halfSpeed;
                    break;
                case moveRight:
                    this.spriteFrame = 2 + ((this.frameCounter / 3) % 2);
                    changeX += this.halfSpeed;
                    break;
                case moveJumpLeft:
                    // While the jump input is still set, the diagonal drift continues at
                    // halfSpeed. Once only a direction is held, it steers at jumpSpeed and the
                    // inherited drift stops for the rest of the jump.
                    changeY = -this.jumpTable[this.jumpIndex];

                    if ((this.moveX < 0) && (this.moveY == 0)) {
                        changeX = -this.jumpSpeed;
                        this.jumpMomentum = false;
                        this.spriteFrame = 1;
                    } else if ((this.moveX > 0) && (this.moveY == 0)) {
                        changeX = this.jumpSpeed;
                        this.jumpMomentum = false;
                        this.spriteFrame = 3;
                    } else if (this.jumpMomentum) {
                        changeX -= this.halfSpeed;
                    }

                    this.jumpIndex++;

                    // After the 14th entry the jump ends in the stand state; if nothing is below,
                    // the fall check then switches to moveFall.
                    if (this.jumpIndex == this.jumpTable.length) {
                        this.jumpIndex = 0;
                        this.moveState = moveStand;
                    }
                    break;
                case moveJump:
                    if (this.moveX < 0) {
                        this.spriteFrame = 1;
                        changeX = -this.halfSpeed;
                    } else if (this.moveX > 0) {
                        this.spriteFrame = 3;
                        changeX = this.halfSpeed;
                    }

                    // A straight jump steers at halfSpeed in whatever direction is held at the
                    // time.
                    changeY = -this.jumpTable[this.jumpIndex];

                    this.jumpIndex++;

                    if (this.jumpIndex == this.jumpTable.length) {
                        this.jumpIndex = 0;
                        this.moveState = moveStand;
                    }
                    break;
                // The drift is added first and steering then replaces changeX, at halfSpeed in
                // either direction.
                case moveJumpRight:
                    changeY = -this.jumpTable[this.jumpIndex];

                    if (this.jumpMomentum) {
                        changeX += this.halfSpeed;
                    }

                    if ((this.moveX < 0) && (this.moveY == 0)) {
                        changeX = -this.halfSpeed;
                        this.jumpMomentum = false;
                        this.spriteFrame = 1;
                    } else if ((this.moveX > 0) && (this.moveY == 0)) {
                        changeX = this.halfSpeed;
                        this.jumpMomentum = false;
                        this.spriteFrame = 3;
                    }

                    this.jumpIndex++;

                    if (this.jumpIndex == this.jumpTable.length) {
                        this.jumpIndex = 0;
                        this.moveState = moveStand;
                    }
                    break;
                // Falling adds climbSpeed to the base push of 2 each frame, without acceleration,
                // and steers at jumpSpeed.
                case moveFall:
                    if (this.moveX < 0) {
                        this.spriteFrame = 1;
                        changeX = -this.jumpSpeed;
                    } else if (this.moveX > 0) {
                        this.spriteFrame = 3;
                        changeX = this.jumpSpeed;
                    }

                    changeY += this.climbSpeed;
                    break;
                default:
                    break;
            }
        }

        // Platform x before this frame's motion, so the carry below is exactly how far the
        // platform moved.
        short oldPlatformX = 0;

        if (this.platformIndex != -1) {
            oldPlatformX = this.platformX[this.platformIndex];
        }

        this.updateMovingPlatforms();

        // Carry the player along with a moving platform
        if (this.platformIndex != -1) {
            // Standing on a platform cancels any downward push, but a jump's upward motion still
            // applies. The platform's own movement is added in pixels times 16: a shift of 3
            // pixels adds 48.
            if (changeY > 0) {
                changeY = 0;
            }

            changeX += (this.platformX[this.platformIndex] - oldPlatformX) << 4;
        }

        if ((this.screenState == stateCutscene) && (this.screenState == stateOutro)) {
            return;
        }

        // Plain-pixel position from before this frame's move; the platform tests work from it.
        int left = this.playerX >> 4;
        int y = this.playerY >> 4;

        int bandLeft = left + (this.playerWidth / 2) - cullHalfWidth;
        int bandRight = left + (this.playerWidth / 2) + cullHalfWidth;

        boolean landed = false;

        // The tile box starts 35 percent of the width in and reaches the right edge. Worked:
        // playerWidth 20 gives an inset of 7, so the box is 13 pixels wide from 7 pixels in.
        int inset = 70 * this.playerWidth / 200;
        if (this.physics.collide(this.playerX + (inset << 4),
                this.playerY - (this.playerHeight << 4),
                (this.playerWidth - inset) << 4,
                this.playerHeight << 4,
                changeX, changeY)) {
            // On tile contact, physics supplies the shortened move, and that contact also counts
            // as a landing.
            landed = true;

            changeX = this.physics.getDx();
            changeY = this.physics.getDy();
        }

        // Check if the player lands on a platform
        if ((this.platformIndex == -1) && (changeY > 0)) {
            // Only a player who is off any platform and moving down can land. The sweep starts one
            // pixel below the feet.
            int feetY = y + 1;

            for (int i = this.platformCursor; (i < this.platformCursor + this.visiblePlatformCount) && !landed; i++) {

                // Ignore closed platforms
                if ((platforms[i][3] & 1) == 0) {
                    short platLeft = this.platformX[i];
                    short platTop = this.platforms[i][1];

                    int limit = this.sweepCollision(bandLeft << 4, bandRight << 4, feetY << 4, changeY,
                            platLeft << 4, (platLeft + this.tileWidth * this.platforms[i][2]) << 4, platTop << 4);
                    // A shorter move than requested means the band crossed the platform top this
                    // frame; the player is set down on it.
                    if (limit < changeY) {
                        landed = true;
                        this.platformIndex = i;
                        changeY = limit;

                        // Landing on startPlatform at lordStep 0 calls the first lord: state 4,
                        // with lordStep 1, and 2 once his doors are open. Landing on endPlatform
                        // at lordStep 2 calls the second lord: state 5, with steps 3 and then 4.
                        if ((this.lordStep == 0)
                                && (this.platformIndex == this.startPlatform)) {
                            this.lordStep++;

                            this.attackTime = this.frameCounter;
                            this.lordFrame = 0;
                            this.attackStartTime = this.frameCounter;
                            this.lordTargetX = this.startPlatformX;
                            this.lordTargetY = this.startPlatformY;
                            SoundManager.playLord();

                            this.screenState = stateLordDoor;
                        } else if ((this.lordStep == 2)
                                && (this.platformIndex == this.endPlatform)) {
                            this.lordStep++;

                            this.attackTime = this.frameCounter;
                            this.lordFrame = 0;
                            this.attackStartTime = this.frameCounter;
                            this.lordTargetX = this.endPlatformX;
                            this.lordTargetY = this.endPlatformY;
                            SoundManager.playLord();

                            this.screenState = stateLordKey;
                        }
                    }
                }
            }
        } else if (this.platformIndex != -1) {
            // Staying on a platform needs the band to overlap it, the feet to be exactly one pixel
            // above its top, and bit 0 clear. Worked: landing sets changeY to (platTop - y - 1) *
            // 16, which leaves y at platTop - 1, so the difference is 1 until the player jumps or
            // walks off.
            int feetY = y;
            short platLeft = this.platformX[this.platformIndex];
            short platTop = this.platforms[this.platformIndex][1];
            int platRight = platLeft + this.tileWidth * this.platforms[this.platformIndex][2];

            if (((bandLeft < platLeft || bandLeft > platRight)
                    && (bandRight < platLeft || bandRight > platRight)
                    && (bandLeft > platLeft || bandRight < platRight))
                    || (platTop - feetY != 1)
                    || ((this.platforms[this.platformIndex][3] & 1) != 0)) {
                this.platformIndex = -1; // The player is no longer on the platform
            }
        }

        // Nothing holds the player and no jump is running, so gravity takes over from the next
        // frame.
        if (!landed && (this.platformIndex == -1) && (this.moveState != moveFall) && (changeY >= 0)
                && (this.moveState != moveJumpLeft) && (this.moveState != moveJump) && (this.moveState != moveJumpRight)) {
            this.moveState = moveFall;
        }

        // Any contact, whether tile or platform, ends a jump or fall early.
        if (landed && ((moveState == moveFall) || (moveState == moveJumpLeft) || (moveState == moveJump) || (moveState == moveJumpRight))) {
            this.moveState = moveStand;
        }

        // Keeps the player 2 pixels inside each side of the level; 32 is 2 pixels times 16.
        if ((left <= 2) && (changeX < 0)) {
            this.playerX = 32;
            changeX = 0;
        } else if (((left + this.playerWidth + 2) >= (this.tileMap.getColumns() * this.tileWidth)) && (changeX > 0)) {
            this.playerX = ((this.tileMap.getColumns() * this.tileWidth)
                    - this.playerWidth - 2) << 4;
            changeX = 0;
        }

        this.playerX += changeX;
        this.playerY += changeY;

        int newLeft = this.playerX >> 4;
        int newY = this.playerY >> 4;

        // Tiles are checked from half the player's height above the feet down to the feet row,
        // across the middle third. Worked: width 18 covers left + 6 to left + 12.
        int topTile = (newY - (this.playerHeight / 2)) / this.tileHeight;
        int bottomTile = newY / this.tileHeight;
        int leftTile = (newLeft + (this.playerWidth / 3)) / this.tileWidth;
        int rightTile = (newLeft + this.playerWidth - (this.playerWidth / 3)) / this.tileWidth;

        byte[] map = this.tileMap.getTiles();

        // While no door was touched last frame the notice timer stays full, so touching a door
        // shows its notice for the next 2000 ms.
        if (this.hitSlot == -1) {
            this.noticeTimer = 2000;
        }

        // Recomputed from the tiles every frame, so it shows a door only while the player stands
        // on one.
        this.hitSlot = -1;
        for (int j = topTile; j <= bottomTile; j++) {
            int index = (j * this.tileMap.getColumns()) + leftTile;
            for (int i = leftTile; i <= rightTile; i++) {

                // One case per touched tile id. Pickups clear their tile at once, so each counts
                // only once.
                switch (map[index]) {
                    case 6:
                    case 20: // brick (pickup)
                        this.tileMap.setTile(i, j, (byte) 0);
                        this.collectedCount++;

                        // Collecting every brick earns the save flag, like the key sequence does.
                        if (this.collectedCount == this.totalBricks) {
                            saveData[0] = 1;
                            this.hintTimer = 2000;
                            SoundManager.playBonus();
                        } else {
                            SoundManager.playCoin();
                        }

                        // Every 15 pickups give an additional life
                        if ((this.collectedCount % 15 == 0) && (this.lives < 6)) {
                            this.lives++;
                        }
                        break;
                    case 7: // key: opens the bonus level door
                        // The key removes itself and swaps in the open door tiles 8, 9, 10 and 11
                        // as a 2x2 block at the exit spot.
                        this.tileMap.setTile(i, j, (byte) 0);
                        this.tileMap.setTile(this.exitTileX,
                                this.exitTileY, (byte) 8);
                        this.tileMap.setTile(this.exitTileX + 1,
                                this.exitTileY, (byte) 9);
                        this.tileMap.setTile(this.exitTileX,
                                this.exitTileY + 1, (byte) 10);
                        this.tileMap.setTile(this.exitTileX + 1,
                                this.exitTileY + 1, (byte) 11);

                        // State 5 waits for keyCollected before the second lord opens his doors.
                        // The two frame values set below restart his attack clock from this
                        // pickup.
                        this.keyCollected = true;

                        SoundManager.playKey();

                        this.attackStartTime = this.frameCounter;
                        this.attackTime = this.frameCounter;
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11: // open bonus level door
                        this.hitSlot = 0xffff;
                        break;
                    case 12:
                    // Touching either half breaks both; for the right half (21) the left half lies
                    // one column to the left.
                    case 21: { // breakable block (two tiles wide)
                        int blockX = i;

                        if (map[index] == 21) {
                            blockX = i - 1;
                        }

                        this.tileMap.setTile(blockX, j, (byte) 0);
                        this.tileMap.setTile(blockX + 1, j, (byte) 0);

                        // The freed item goes into the first free slot of four. With all four
                        // busy, no item appears, but the block still breaks.
                        for (int k = 0; k < 4; k++) {
                            if (this.itemX[k] == -1) {
                                this.itemX[k] = (blockX * this.tileWidth)
                                        + (this.tileWidth >> 1);
                                this.itemY[k] = ((j + 1) * this.tileHeight - this.itemHeight / 2 + 3) << 4;
                                break;
                            }
                        }

                        SoundManager.playCage();

                        // In the bonus section each of the first nine breaks is queued to regrow
                        // 4000 ms later in slot bonusCount * 2; the tenth break, with bonusCount
                        // at 9, ends the game with the end cutscene instead.
                        if (this.levelType == levelBonus) {
                            if (bonusCount + 1 < 10) {
                                // Regrow the block after 4 seconds
                                int slot = bonusCount * 2 % this.spawnQueue.length;

                                this.spawnQueue[slot] = timeMs + 4000;
                                this.spawnQueue[slot + 1] = blockX + (j * this.tileMap.getColumns());

                                this.bonusCount++;
                                break;
                            }
                            SoundManager.playGameEnd();

                            this.skipRequested = false;
                            this.cutscenePlayer.load("end.bin");
                            this.enterSection(-2);
                            break;
                        }
                        // Main and secret sections count breaks here; the total sets how many
                        // bonus blocks appear later.
                        this.brokenBlocks++;
                        break;
                    }
                    case 15:
                    case 22: // section door
                        // The map index identifies the door; since doorCells stores indices,
                        // either blink phase (15 or 22) matches.
                        this.hitSlot = index;
                        break;
                    default:
                        break;
                }

                index++;
            }
        }

        updateItems();
        updateEnemies();

        // The lord following the player
        if ((this.screenState != stateCutscene) && (this.screenState != stateOutro) && (this.levelType != levelSecret)) {
            // lordMode and lordTimer drive the chasing lord. lordIdle waits lordTimer ms; the other
            // modes move left, right, up or down.
            if (this.lordMode == lordIdle) {
                // The idle bob flips every 16 frames.
                this.lordFrameBob = (this.frameCounter / 16) & 1;

                this.lordTimer -= dt;
                if (this.lordTimer <= 0) {
                    int distX = this.playerX - this.chaseX;
                    int distY = this.playerY - this.chaseY;
                    int dx = distX;
                    if (dx < 0) {
                        dx = -dx;
                    }
                    int ady = distY;
                    if (ady < 0) {
                        ady = -ady;
                    }

                    // If the player has climbed more than 1.5 x getViewRows() tiles above the
                    // lord, the lord is placed that far below the player instead of moving.
                    if (-distY > ((this.tileHeight * this.screenInfo.getViewRows() * 3 / 2) << 4)) {
                        this.chaseY = this.playerY + ((this.tileHeight * this.screenInfo.getViewRows() * 3 / 2) << 4);
                        this.chaseX = this.playerX;
                    } else if (((dx < ady) && (dx >= (this.pixelScaleX << 1))) || (dx <= (this.pixelScaleX << 1))) {
                        this.lordTimer = this.tileHeight * 4 * 16;

                        if (distY < -(this.pixelScaleY << 1)) {
                            this.lordMode = lordUp;
                        } else if (distY > (this.pixelScaleY << 1)) {
                            this.lordMode = lordDown;
                        }
                    } else {
                        this.lordTimer = this.tileWidth * 4 * 16;

                        if (distX < -(this.pixelScaleX << 1)) {
                            this.lordMode = lordLeft;
                        } else if (distX > (this.pixelScaleX << 1)) {
                            this.lordMode = lordRight;
                        }
                    }
                }
            } else { // moving towards the player
                // Pixel distance between the lord's frame centre and the player's body centre,
                // used for the touch test below.
                int dxLord = ((this.chaseX >> 4) + (this.screenInfo.getChaseFrameWidth() >> 1))
                        - ((this.playerX >> 4) + (this.playerWidth >> 1));
                int dyLord = ((this.playerY >> 4) - (this.playerHeight >> 1))
                        - ((this.chaseY >> 4) - (this.lordImage.getHeight() >> 1));

                int stepY = this.pixelScaleY;
                int stepX = this.pixelScaleX;
                int waitTime = 1000; // time the lord waits before moving again

                // Only state 6 speeds him up. Worked: bonusCount 5 gives steps of 1.5 times, 300 /
                // 200, and a wait of 1000 * 50 / 140 = 357 ms; at bonusCount 0 the wait is 714 ms.
                if (this.screenState == stateBonus) {
                    stepY = stepY * (200 + 200 * this.bonusCount / 10) / 200;
                    stepX = stepX * (200 + 200 * this.bonusCount / 10) / 200;
                    waitTime = 1000 * (100 - 100 * this.bonusCount / 10) / 140;
                }

                switch (this.lordMode) {
                    case lordLeft:
                        // He steps only when he would not pass the player. If the player has
                        // already moved past him, he turns round and his timer drops to 0, so he
                        // pauses.
                        if ((this.chaseX - stepX) >= this.playerX) {
                            this.chaseX -= stepX;
                        }

                        this.lordTimer -= this.pixelScaleX;

                        if (this.chaseX < this.playerX) {
                            this.lordMode = lordRight;
                            this.lordTimer = 0;
                        }
                        break;
                    case lordRight:
                        if ((this.chaseX + stepX) <= this.playerX) {
                            this.chaseX += stepX;
                        }

                        this.lordTimer -= this.pixelScaleX;

                        if (this.chaseX > this.playerX) {
                            this.lordMode = lordLeft;
                            this.lordTimer = 0;
                        }
                        break;
                    case lordUp:
                        if ((this.chaseY - stepY) >= this.playerY) {
                            this.chaseY -= stepY;
                        }

                        this.lordTimer -= this.pixelScaleY;

                        if (this.chaseY < this.playerY) {
                            this.lordMode = lordDown;
                            this.lordTimer = 0;
                        }
                        break;
                    case lordDown:
                        if ((this.chaseY + stepY) <= this.playerY) {
                            this.chaseY += stepY;
                        }

                        this.lordTimer -= this.pixelScaleY;

                        if (this.chaseY > this.playerY) {
                            this.lordMode = lordUp;
                            this.lordTimer = 0;
                        }
                        break;
                    default:
                        break;
                }

                // When the move budget is used up, he waits for waitTime before choosing a new
                // direction.
                if (this.lordTimer <= 0) {
                    this.lordMode = lordIdle;
                    this.lordTimer = waitTime;
                }

                int halfWidth = this.screenInfo.getChaseFrameWidth() >> 1;
                int halfHeight = this.lordImage.getHeight() >> 1;
                // Touching the lord's box (half the frame width and half the sprite height around
                // the centres) costs a life and makes him wait 7000 ms.
                if ((dxLord >= -halfWidth) && (dxLord <= halfWidth)
                        && (dyLord >= -halfHeight) && (dyLord <= halfHeight)) {
                    this.loseLife(newLeft, newY);

                    this.lordMode = lordIdle;
                    this.lordTimer = 7000;
                }

                this.lordFrameBob = this.frameCounter / 10 & 1;
            }
        }

        // Creature hits are tested on plain pixels: within 4 pixels of the player's centre
        // horizontally and with a bottom gap from -1 to 4 pixels. A hit removes the creature and
        // costs a life.
        int center = newLeft + (this.playerWidth / 2);
        for (int i = 0; i < 3; i++) {
            if (this.enemyAlive[i] != -1) {
                int dx = center - this.enemyPos[(i * 2) + 0];
                int dy = newY - this.enemyPos[(i * 2) + 1];

                if (dx < 0) {
                    dx = -dx;
                }

                if ((dx < 4) && (dy < 5) && (dy > -2)) {
                    this.enemyAlive[i] = -1;
                    this.loseLife(newLeft, newY);
                }
            }
        }
        // Counts down every frame; drawWorld shows the damage sprite only while it is above 0.
        this.damageTimer--;
    }

    /**
     * Shared by the lord and creature hits. The lord timer is set to 4000, which an idle lord
     * waits out; a touch by the lord then raises it to 7000.
     */
    private void loseLife(int left, int y) {
        this.lordTimer = 4000;

        this.lives--;
        SoundManager.playDamage();

        // Vibrates alongside the damage sound.
        Vibration.play(100, 200);

        this.damageTimer = 21;

        // Losing the last life freezes gameplay in the game-over state; the world keeps animating
        // there for 3000 ms before exit.
        if (this.lives <= 0) {
            this.lives = 0;
            this.stateTimer = 0;
            this.screenState = stateGameOver;
        }
    }

    /**
     * Keeps platforms, items and creatures moving behind the game-over picture. The sound plays
     * only on the first call, while stateTimer is still 0.
     */
    private void updateGameOver(int elapsedTimeMs, int currentGameTimeMs) {
        this.frameCounter++;
        updateMovingPlatforms();
        updateItems();
        updateEnemies();

        if (this.stateTimer == 0) {
            SoundManager.playGameOver();
        }

        this.stateTimer += elapsedTimeMs;

        if (this.stateTimer > 3000) {
            this.running = false;
            this.exitRequested = true;
        }
    }

    /**
     * Gradual camera clamp (keeps the player within the dead zone of the
     * screen edges) with world clamp against the camera limits.
     */
    private void clampCamera(int px, int py, int cx, int cy, int vw, int vh) {
        // The latch is set when the player comes within the margin of the left edge, or within
        // margin plus one tile of the right edge. Because loadLevel makes the margin half the view
        // minus 2, it is set on most frames.
        if (!this.cameraMoveX) {
            this.cameraMoveX = ((px - cx) < this.cameraMarginX)
                    || (((cx + vw) - px) < (this.cameraMarginX + this.tileWidth));
        }
        if (!this.cameraMoveY) {
            this.cameraMoveY = ((py - cy) < this.cameraMarginY)
                    || (((cy + vh) - py) < (this.cameraMarginY + this.tileHeight));
        }
        // Following stops once the player is at least the dead zone from both edges. Within a
        // third of the dead zone of an edge, the camera jumps to that distance; between a third
        // and the full dead zone, it creeps by cameraStepX.
        if (this.cameraMoveX) {
            if (((px - cx) >= this.cameraDeadzoneX)
                    && (((cx + vw) - px) >= this.cameraDeadzoneX)) {
                this.cameraMoveX = false;
            } else if ((px - cx) < (this.cameraDeadzoneX / 3)) {
                this.cameraX = px - (this.cameraDeadzoneX / 3);
            } else if (((cx + vw) - px) < (this.cameraDeadzoneX / 3)) {
                this.cameraX = (px + (this.cameraDeadzoneX / 3)) - vw;
            } else if ((px - cx) < this.cameraDeadzoneX) {
                this.cameraX -= this.cameraStepX;
            } else if (((cx + vw) - px) < this.cameraDeadzoneX) {
                this.cameraX += this.cameraStepX;
            }
        }
        if (this.cameraMoveY) {
            if (((py - cy) >= this.cameraDeadzoneY)
                    && (((cy + vh) - py) >= this.cameraDeadzoneY)) {
                this.cameraMoveY = false;
            } else if ((py - cy) < (this.cameraDeadzoneY / 3)) {
                this.cameraY = py - (this.cameraDeadzoneY / 3);
            } else if (((cy + vh) - py) < (this.cameraDeadzoneY / 3)) {
                this.cameraY = (py + (this.cameraDeadzoneY / 3)) - vh;
            } else if ((py - cy) < this.cameraDeadzoneY) {
                this.cameraY -= this.cameraStepY;
            } else if (((cy + vh) - py) < this.cameraDeadzoneY) {
                this.cameraY += this.cameraStepY;
            }
        }
        // The world clamp also releases the latch, so the camera rests at a level edge until the
        // player triggers it again.
        if (this.cameraX < 0) {
            this.cameraX = 0;
            this.cameraMoveX = false;
        } else if (this.cameraX > this.cameraMaxX) {
            this.cameraX = this.cameraMaxX;
            this.cameraMoveX = false;
        }
        if (this.cameraY < this.cameraMinY) {
            this.cameraY = this.cameraMinY;
            this.cameraMoveY = false;
        } else if (this.cameraY > this.cameraMaxY) {
            this.cameraY = this.cameraMaxY;
            this.cameraMoveY = false;
        }
    }

    /**
     * Ticks only when at least 20 ms have built up, and then passes the whole accumulated time as
     * elapsed, so slow devices take bigger steps rather than more of them.
     */
    public void onFrame(int deltaTimeMs, int currentGameTimeMs) {
        this.frameAccum += deltaTimeMs;

        if (this.frameAccum >= 20) {
            this.redrawNeeded = true;

            int elapsed = this.frameAccum;
            this.frameAccum = 0;
            // Banner timers count down in every state and may go negative; they are only compared
            // with 0 or reset.
            this.noticeTimer -= elapsed;
            this.hintTimer -= elapsed;

            // Board states bypass all platform logic.
            if ((this.screenState >= stateBoardFirst) && (this.screenState <= stateBoardLast)) {
                updateScreen(elapsed, currentGameTimeMs);
                return;
            }

            boolean updateUi = true;

            // Slide-out: the old view slides right over 35 frames, then the new section is entered
            // and drawn into the buffer for the slide-in.
            if (this.screenState == stateFadeOut) { // transition part 1 (sliding out the old screen)
                if (this.frameCounter == 1) {
                    SoundManager.playTransportation();
                }

                this.frameCounter++;

                if (this.frameCounter == 35) {
                    this.enterSection(this.transitionKind);
                    this.frameAccum = 30;
                    this.frameCounter = 0;

                    // For the bonus section, enterSection has already set state 6, so this nested
                    // call runs one bonus tick that places the intro camera. For other sections it
                    // still sees state 11 with frameCounter 0 and only advances the counter to 1.
                    this.onFrame(elapsed, currentGameTimeMs);

                    this.noticeTimer = 0;

                    // Draw the target screen in the backbuffer
                    this.drawWorld(this.slideBuffer.getGraphics());

                    this.screenState = stateFadeIn;
                }

                return;
            }

            // Slide-in: once 35 is reached, play resumes in the saved state.
            if (this.screenState == stateFadeIn) { // transition part 2 (sliding in the target screen)
                this.frameCounter++;

                if (this.frameCounter == 35) {
                    this.frameCounter = 0;
                    this.screenState = this.savedScreenState;
                }

                return;
            }

            // Windows span one tile above and below the view, so platforms and markers near the
            // edges are included.
            updateCullRange(this.cameraY - this.tileHeight,
                    this.cameraY + this.screenInfo.getListHeight() + this.tileHeight);

            byte[] map = this.tileMap.getTiles();

            int mapSize = this.tileMap.getColumns() * this.tileWidth * this.tileHeight;

            int screenBottom = this.cameraY + this.screenInfo.getListHeight();

            // Animate the visible bricks and doors
            for (int i = this.platformScanIndex; (i < this.markers.length)
                    && (this.markers[i + 1] * this.tileHeight < screenBottom); i += 3) {
                short column = this.markers[i];
                short row = this.markers[i + 1];

                int index = column + (this.tileMap.getColumns() * row);
                // Three 10-frame periods per cycle, with phase 2 folded into 1, so each tile shows
                // its first form one third of the time. Adding column and row staggers neighbours.
                // Worked: column 4, row 2 at frame 30 gives (3 + 6) % 3 = 0. Collected bricks no
                // longer match a case and stay empty.
                int phase = ((this.frameCounter / 10) + column + row) % 3;
                if (phase > 1) {
                    phase = 1;
                }

                if (this.markers[i + 2] != phase) {
                    this.markers[i + 2] = (short) phase;

                    switch (map[index]) {
                        case 6:
                        case 20:
                            if (phase == 0) {
                                this.tileMap.setTile(column, row, (byte) 6);
                                break;
                            }
                            this.tileMap.setTile(column, row, (byte) 20);
                            break;
                        case 15:
                        case 22:
                            if (phase == 0) {
                                this.tileMap.setTile(column, row, (byte) 15);
                                break;
                            }
                            this.tileMap.setTile(column, row, (byte) 22);
                            break;
                        default:
                            break;
                    }
                }
            }

            // Each state that plays also calls updatePlayer, so the player keeps moving during
            // lord sequences and cutscenes.
            switch (this.screenState) {
                case stateRun:
                    this.hintDelay += elapsed;
                    updatePlayer(elapsed, currentGameTimeMs);
                    break;
                case stateGameOver:
                    updateGameOver(elapsed, currentGameTimeMs);
                    break;
                // The frame timeline after landing: 0-9 and 21-29 flash the lord every 4 frames,
                // 10 shows his attack frame, 20 drops a creature from his platform, and 30, 40 and
                // 50 open the three doors. At 50 lordStep becomes 2 and normal play resumes.
                case stateLordDoor: { // the first lord opens the doors
                    int attackDelta = this.attackStartTime - this.attackTime;

                    this.attackStartTime++;

                    if (((attackDelta >= 0) && (attackDelta < 10))
                            || ((attackDelta > 20) && (attackDelta < 30))) {
                        if (((attackDelta / 4) % 2) == 0) {
                            this.lordTargetY = this.startPlatformY;
                        } else {
                            this.lordTargetY = 0;
                        }
                    } else if (attackDelta == 10) {
                        this.lordTargetY = this.startPlatformY;
                        this.lordFrame = 1;
                    } else if (attackDelta == 20) {
                        this.lordFrame = 0;

                        // Spawns the creature the lord sprite's height minus an item height above
                        // the platform, so it falls down from the lord.
                        int lift = this.lordImage.getHeight() - this.itemHeight - 2;
                        spawnEnemy(this.startPlatformX, this.startPlatformY - lift);
                    } else if (attackDelta == 30) {
                        this.lordTargetY = 0;

                        // Open the first door
                        int door = this.platformPackA & 0x3ff;
                        if (door != 0) {
                            this.platforms[door][3] &= 0xfffe;
                        }
                    } else if (attackDelta == 40) {
                        // Open the second door
                        int door = (this.platformPackA >> 10) & 0x3ff;
                        if (door != 0) {
                            this.platforms[door][3] &= 0xfffe;
                        }
                    } else if (attackDelta == 50) {
                        // Open the third door
                        int door = (this.platformPackA >> 20) & 0x3ff;
                        if (door != 0) {
                            this.platforms[door][3] &= 0xfffe;
                        }

                        this.lordStep++;
                        this.screenState = stateRun;
                    }

                    updatePlayer(elapsed, currentGameTimeMs);
                    break;
                }
                // Until the key is picked up, the lord throws a creature every 35 frames while the
                // current slot is free. The key pickup zeroes attackDelta, then 1-9 flash him, and
                // 10, 30 and 40 open the doors, setting lordStep to 4.
                case stateLordKey: { // the second lord opens the doors once the key is collected
                    int attackDelta = this.attackStartTime - this.attackTime;

                    this.attackStartTime++;

                    if (!this.keyCollected) {
                        // Throw creatures at the player
                        if (this.enemyAlive[this.enemySlot] == -1) {
                            int phase = attackDelta % 35;

                            if (phase < 23) {
                                this.lordFrame = 1;
                            } else if (phase == 23) {
                                this.lordFrame = 0;

                                int lift = this.lordImage.getHeight() - this.itemHeight - 2;
                                spawnEnemy(this.endPlatformX, this.endPlatformY - lift);
                            }
                        }
                    } else if ((attackDelta > 0) && (attackDelta < 10)) {
                        this.lordFrame = 0;

                        if (((attackDelta / 4) % 2) == 0) {
                            this.lordTargetY = this.endPlatformY;
                        } else {
                            this.lordTargetY = 0;
                        }
                    } else if (attackDelta == 10) {
                        this.lordTargetY = 0;

                        // Open the first door
                        int door = this.platformPackB & 0x3ff;
                        if (door != 0) {
                            this.platforms[door][3] &= 0xfffe;
                        }
                    } else if (attackDelta == 30) {
                        // Open the second door
                        int door = (this.platformPackB >> 10) & 0x3ff;
                        if (door != 0) {
                            this.platforms[door][3] &= 0xfffe;
                        }
                    } else if (attackDelta == 40) {
                        // Open the third door
                        int door = (this.platformPackB >> 20) & 0x3ff;
                        if (door != 0) {
                            this.platforms[door][3] &= 0xfffe;
                        }

                        this.lordStep++;
                        this.screenState = stateRun;
                    }

                    updatePlayer(elapsed, currentGameTimeMs);
                    break;
                }
                // The countdown runs only in the bonus level; running out gives game over with
                // lives left, which selects the other half of the game-over image.
                case stateBonus: // Bonus level
                    if (this.levelType == levelBonus) {
                        this.levelTimer -= elapsed;

                        if (this.levelTimer < 0) {
                            this.levelTimer = 0;

                            this.stateTimer = 0;
                            this.screenState = stateGameOver;
                        }
                    }

                    // Regrow the blocks after a specific time
                    while ((this.spawnQueue[this.spawnIndex] != -1)
                            && (this.spawnQueue[this.spawnIndex] < currentGameTimeMs)) {
                        int cell = this.spawnQueue[this.spawnIndex + 1];

                        int column = cell % this.tileMap.getColumns();
                        int row = cell / this.tileMap.getColumns();

                        this.tileMap.setTile(column, row, (byte) 12);
                        this.tileMap.setTile(column + 1, row, (byte) 21);

                        this.spawnQueue[this.spawnIndex] = -1;

                        this.spawnIndex += 2;
                        this.spawnIndex %= this.spawnQueue.length;
                    }

                    // The first 7000 ms: the camera holds at the top for 2000 ms and then runs
                    // down the level while the player is frozen. Worked: at levelTimer 62500 it
                    // has covered 2500 * 115 / 500000 = 57.5 percent of the range, and it reaches
                    // the bottom at about 60650.
                    if (this.levelTimer >= 60000) {
                        // Intro: scroll the camera over the level
                        this.cameraX = (this.playerX >> 4)
                                + (this.playerWidth / 2)
                                - this.cameraMarginX;

                        if (this.levelTimer >= 65000) {
                            this.cameraY = this.cameraMinY;
                        } else {
                            this.cameraY = this.cameraMinY
                                    + (65000 - this.levelTimer) * 115 * (this.cameraMaxY - this.cameraMinY) / 500000;
                        }

                        if (this.cameraY >= this.cameraMaxY) {
                            this.cameraY = this.cameraMaxY;
                        }

                        updateUi = false;
                        break;
                    }

                    // Throw creatures at the player
                    if (this.enemyAlive[this.enemySlot] == -1) {
                        int phase = this.frameCounter % 35;

                        if (phase < 23) {
                            this.lordFrame = 1;
                        } else if (phase == 23) {
                            this.lordFrame = 0;

                            int lift = this.lordImage.getHeight() - this.itemHeight - 2;
                            spawnEnemy(this.bonusLordX, this.bonusLordY - lift);
                        }
                    }

                    updatePlayer(elapsed, currentGameTimeMs);
                    break;
                case stateNoHud:
                    updatePlayer(elapsed, currentGameTimeMs);
                    break;
                // The outro lasts 7000 ms unless a key shortens it.
                case stateOutro:
                    this.stateTimer += elapsed;
                    if (this.stateTimer > 7000) {
                        this.running = false;
                        this.exitRequested = true;
                        break;
                    }
                    updatePlayer(elapsed, currentGameTimeMs);
                    break;
                // When the script ends or is skipped, the intro continues into the main level with
                // banners 1 and 2, and the end script leads to the outro.
                case stateCutscene: // intro and end cutscene
                    updatePlayer(elapsed, currentGameTimeMs);

                    this.cutscenePlayer.update(elapsed, currentGameTimeMs);

                    if ((!this.cutscenePlayer.isFinished())
                            && (!this.skipRequested)) {
                        break;
                    }

                    this.skipRequested = false;

                    this.hintDelay = 0;
                    this.screenState = stateRun;

                    // levelType -1 marks the intro; -2, the end, falls through to the outro.
                    if (this.levelType == -1) { // intro
                        this.cutscenePlayer.clear();
                        this.enterSection(0);
                        SoundManager.playGameStart();
                        break;
                    }
                    SoundManager.playTitle();

                    this.stateTimer = 0;
                    this.screenState = stateOutro;
                    break;
                default:
                    break;
            }

            // The camera follows the player's body centre: mid-width, and half the height above
            // the feet.
            if (updateUi) {
                int bw = this.screenInfo.getScreenWidth();
                int bh = this.screenInfo.getListHeight();

                clampCamera((this.playerX >> 4) + (this.playerWidth / 2),
                        (this.playerY >> 4) - (this.playerHeight / 2),
                        this.cameraX, this.cameraY, bw, bh);
            }

            // During scripts the camera position comes from the script player and replaces the
            // clamp's result.
            if ((this.screenState == stateCutscene) || (this.screenState == stateOutro)) {
                this.cameraX = this.cutscenePlayer.scrollX;
                this.cameraY = this.cutscenePlayer.scrollY;
            }
        }
    }

    /**
     * Vertical sweep test of a horizontal segment [left, right] moving from
     * startY by changeY against a line at lineY spanning [lineLeft, lineRight].
     * Returns the shortened change_y on contact, otherwise changeY.
     */
    public int sweepCollision(int left, int right, int startY, int changeY,
            int lineLeft, int lineRight, int lineY) {
        // The segments overlap if either end lies inside the line or the segment covers it,
        // touching included. Worked: startY 160 and changeY 24 against lineY 176 return 16, so the
        // mover stops on the line. Without overlap, or when the line is outside the swept range,
        // changeY comes back unchanged.
        if ((left >= lineLeft && left <= lineRight) || (right >= lineLeft && right <= lineRight)
                || (left <= lineLeft && right >= lineRight)) {
            int minY = startY;
            int maxY = startY + changeY;
            if (maxY < minY) {
                int t = minY;
                minY = maxY;
                maxY = t;
            }
            if (lineY >= minY && lineY <= maxY) {
                if (changeY > 0) {
                    return lineY - minY;
                }
                return lineY - maxY;
            }
        }
        return changeY;
    }

    private void updateMovingPlatforms() {
        // Only the visible window moves. Positions come from frameCounter rather than from the
        // previous x, so off-screen platforms appear at the right place when they scroll in.
        for (int j = this.platformCursor; j < this.platformCursor + this.visiblePlatformCount; j++) {

            short flags = this.platforms[j][3];

            // Only flag values 2 and 4 in bits 1-2 move; 0 and 6 leave the platform at its last x.
            if (((flags & 6) == 2) || ((flags & 6) == 4)) {
                int maxDist = ((flags & 0x38) >> 3) * this.tileWidth;
                int speed = (((flags & 0xc0) >> 6) + 1) * this.pixelScaleX >> 4;

                int pos = 0;

                // Range 0 wraps across the level plus the platform's own length, so the platform
                // leaves one side completely before entering from the other. At frame 0 a
                // rightward platform sits at its start x.
                if (maxDist == 0) {
                    // Wrap around the whole level width
                    int wrap = (this.tileMap.getColumns() + this.platforms[j][2])
                            * this.tileWidth;

                    if ((flags & 6) == 2) {
                        pos = (frameCounter * speed / 4
                                + this.platforms[j][0] + this.platforms[j][2] * this.tileWidth)
                                % wrap;
                    } else if ((flags & 6) == 4) {
                        pos = (this.platforms[j][0] + wrap - frameCounter * speed / 4 % wrap) % wrap;
                    }

                    this.platformX[j] = (short) (pos - this.platforms[j][2] * this.tileWidth);
                } else {
                    // Movement back and forth
                    int offset = frameCounter * speed / 4 % (maxDist * 2);

                    if (offset > maxDist) {
                        offset = maxDist - (offset - maxDist);
                    }

                    if ((flags & 6) == 2) {
                        this.platformX[j] = (short) (this.platforms[j][0] + offset);
                    } else if ((flags & 6) == 4) {
                        this.platformX[j] = (short) (this.platforms[j][0] - offset);
                    }
                }
            }
        }
    }

    /**
     * Items only rise; a slot is freed once the item passes the top of the camera.
     */
    private void updateItems() {
        for (int i = 0; i < 4; i++) {
            if (this.itemX[i] != -1) {
                // Move the items upwards and remove them
                // once they are out of the screen
                this.itemY[i] -= this.itemSpeed;

                if (this.itemY[i] < (this.cameraY << 4)) {
                    this.itemX[i] = -1;
                }
            }
        }
    }

    private void updateEnemies() {
        // Creatures further than one and a half view heights below the camera top are removed.
        int limitY = this.cameraY + this.screenInfo.getListHeight() * 3 / 2;
        int w = this.itemWidth;
        int h = this.itemHeight;
        for (int i = 0; i < 3; i++) {
            if (this.enemyAlive[i] != -1) {
                boolean blocked = false;
                short ex = this.enemyPos[i * 2];
                int exRight = ex + w;
                short ey = this.enemyPos[i * 2 + 1];
                // A creature counts as supported if a platform top lies within 2 pixels below its
                // feet or if physics reports tile contact for a 1-pixel drop.
                if (this.enemyPos[i * 2 + 1] <= limitY) {
                    int fall = 1;
                    for (int j = this.platformCursor; j < this.platformCursor + this.visiblePlatformCount; j++) {
                        if ((this.platforms[j][3] & 1) == 0) {
                            short platLeft = this.platformX[j];
                            short platTop = this.platforms[j][1];
                            if (sweepCollision(ex, exRight, ey, 2, platLeft,
                                    platLeft + this.tileWidth * this.platforms[j][2], platTop) < 2) {
                                blocked = true;
                                break;
                            }
                        }
                    }
                    if (this.physics.collide(ex << 4, (ey - h) << 4, w << 4, h << 4, 0, fall << 4)) {
                        blocked = true;
                        fall = this.physics.getDy();
                    }
                    // A falling creature (0) drops until supported and then walks in a random
                    // direction. A walking one (1) turns back into a falling one as soon as
                    // support is gone.
                    switch (this.enemyAlive[i]) {
                        case 0: // falling
                            if (!blocked) {
                                this.enemyPos[i * 2 + 1] += fall;
                                continue;
                            }
                            this.enemyAlive[i] = 1;
                            if (this.random.nextInt() % 2 == 0) {
                                this.enemyDir[i] = 1;
                                continue;
                            }
                            this.enemyDir[i] = -1;
                            continue;
                        case 1: { // walking
                            if (!blocked) {
                                this.enemyAlive[i] = 0;
                                this.enemyPos[i * 2 + 1] += fall;
                                continue;
                            }
                            // Walkers move one pixel per frame and turn around at either side of
                            // the level.
                            int nextX = this.enemyPos[i * 2] + this.enemyDir[i];
                            if (nextX <= 0) {
                                nextX = 1;
                                this.enemyDir[i] = (byte) -this.enemyDir[i];
                            } else if (nextX + w >= this.tileMap.getColumns() * this.tileWidth) {
                                nextX = this.tileMap.getColumns() * this.tileWidth - w - 1;
                                this.enemyDir[i] = (byte) -this.enemyDir[i];
                            }
                            this.enemyPos[i * 2] = (short) nextX;
                            continue;
                        }
                        default:
                            continue;
                    }
                }
                this.enemyAlive[i] = -1;
            }
        }
    }

    private void spawnEnemy(int x, int y) {
        // Spawning uses only the current slot. If that creature is still alive, the spawn is
        // skipped and the slot does not advance.
        if (this.enemyAlive[this.enemySlot] == -1) {
            // x of -1 picks a random spot within getViewColumns() tiles, minus 8 pixels, from
            // the camera's left edge. The remainder can be negative, hence the sign flip.
            if (x == -1) {
                // Random position within the visible area
                this.enemyPos[this.enemySlot * 2] = (short) (this.random.nextInt()
                        % (this.screenInfo.getViewColumns() * this.tileWidth - 8));
                if (this.enemyPos[this.enemySlot * 2] < 0) {
                    this.enemyPos[this.enemySlot * 2] = (short) -this.enemyPos[this.enemySlot * 2];
                }
                this.enemyPos[this.enemySlot * 2] += this.cameraX;
            } else {
                this.enemyPos[this.enemySlot * 2] = (short) x;
            }
            this.enemyPos[this.enemySlot * 2 + 1] = (short) y;
            this.enemyAlive[this.enemySlot] = 0;
            // Round robin over the three slots.
            this.enemySlot = ++this.enemySlot % 3;
        }
    }

    public void renderFrame(Graphics g) {
        // State -1 shows black, so nothing level-specific is drawn before setup or after stop.
        if (this.screenState == stateNone) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        // Without a new tick since the last paint, the frame is left as it is.
        if (!this.redrawNeeded) {
            return;
        }
        this.redrawNeeded = false;
        int bw = this.screenInfo.getScreenWidth();
        int bh = this.screenInfo.getListHeight();
        // Centres the play area on the canvas; all later drawing uses play-area coordinates.
        g.translate((getWidth() - bw) / 2, (getHeight() - bh) / 2);
        if ((this.screenState >= stateBoardFirst) && (this.screenState <= stateBoardLast)) {
            drawScene(g);
        } else if (this.screenState == stateFadeIn) {
            g.setClip(0, 0, bw, bh);
            int offset = -bw * (35 - this.frameCounter) / 35;
            g.setColor(0, 0, 0);
            g.fillRect(offset + bw, 0, -offset, bh);
            g.drawImage(this.slideBuffer, offset, 0, Graphics.TOP | Graphics.LEFT);
        } else if (this.screenState == stateFadeOut) {
            g.setClip(0, 0, bw, bh);
            int offset = bw * this.frameCounter / 35;
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, offset, bh);
            g.drawImage(this.slideBuffer, offset, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            drawWorld(g);
        }
    }

    private void drawBackground(Graphics g) {
        int bw = this.screenInfo.getScreenWidth();
        int bh = this.screenInfo.getListHeight();

        // The sky scrolls one pixel every 8 frames and is tiled with two extra copies so no gap
        // appears while it shifts.
        int count = (this.screenInfo.getScreenWidth() / this.skyImage.getWidth()) + 2;
        int x = -(this.frameCounter / 8) % this.skyImage.getWidth();

        for (int i = 0; i < count; i++) {
            g.drawImage(this.skyImage, x, 0, Graphics.TOP | Graphics.LEFT);
            x += this.skyImage.getWidth();
        }

        // Two parallax layers of clouds
        count = (this.screenInfo.getScreenWidth() / 38) + 2;
        // Nearer clouds: 38 by 27 pixel pieces from the top of clouds.png, moving with time and a
        // quarter of the camera x.
        int y = 99;
        x = -(this.frameCounter / 4 + this.cameraX / 4) % 38;
        for (int i = 0; i < count; i++) {
            g.setClip(0, 0, bw, bh);
            g.clipRect(x, y, 38, 27);
            g.drawImage(this.cloudsImage, x, y, Graphics.TOP | Graphics.LEFT);
            x += 38;
        }

        // Lower clouds: 45 by 30 pieces from 27 pixels down in clouds.png, moving faster, with
        // time and half the camera x.
        count = (this.screenInfo.getScreenWidth() / 45) + 2;
        y = 114;
        x = -(this.frameCounter + this.cameraX / 2) % 45;
        for (int i = 0; i < count; i++) {
            g.setClip(0, 0, bw, bh);
            g.clipRect(x, y, 45, 30);
            g.drawImage(this.cloudsImage, x, y - 27, Graphics.TOP | Graphics.LEFT);
            x += 45;
        }
    }

    //====================================================================
    // World rendering
    //====================================================================

    private void drawWorld(Graphics g) {
        int bw = this.screenInfo.getScreenWidth();
        int bh = this.screenInfo.getListHeight();

        // Layers from back to front: sky and clouds, tiles, sprites, platforms, the damage flash,
        // game over, HUD, script bars and end image, then banners.
        g.setClip(0, 0, bw, bh);

        drawBackground(g);

        g.setClip(0, 0, bw, bh);

        this.tileMap.drawMap(g, 0, 0,
                this.screenInfo.getScreenWidth(),
                this.screenInfo.getListHeight(), this.cameraX, this.cameraY);

        // Draw all level sprites (all objects other than the tiles)
        drawSprites(g);

        // Platforms
        for (int i = this.platformCursor; i < this.platformCursor + this.visiblePlatformCount; i++) {
            int gx = this.platformX[i] - this.cameraX;
            int gy = this.platforms[i][1] - this.cameraY;

            // Platforms with bit 0 set are not drawn at all; open ones are drawn 4 pixels up, tile
            // by tile.
            if ((this.platforms[i][3] & 1) == 0) {
                gy -= 4;

                // Each tile bobs between 0 and 1 pixel in a four-step cycle, shifted by one step
                // per tile so a platform ripples.
                int wobble = (this.frameCounter + i * 3) / 32 % 4;
                int sheetWidth = this.tilesImage.getWidth();

                for (int j = 0; j < this.platforms[i][2]; j++) {
                    int press = 0;

                    // The tile under the player sinks a little
                    if (this.platformIndex == i) {
                        // The tile under the player's centre sinks by 2 pixels.
                        int feetX = (this.playerX >> 4) - this.cameraX + (this.playerWidth / 2) - gx;

                        if ((feetX <= this.tileWidth) && (feetX >= 0)) {
                            press = 2;
                        }
                    }

                    g.setClip(0, 0, bw, bh);
                    g.clipRect(gx, gy + wobble / 2 + press, this.tileWidth, this.tileHeight);

                    // A negative sheet offset selects tile 13. Worked: for a sheet 10 tiles wide,
                    // -13 tiles gives x -3 tiles and, after the truncating division, y -1 row, so
                    // column 3 of row 1 lands in the clip.
                    int src = -13 * this.tileWidth;
                    int tileX = src % sheetWidth;
                    int tileY = src / sheetWidth * this.tileHeight;

                    g.drawImage(this.tilesImage, gx + tileX, gy + wobble / 2 + tileY + press,
                            Graphics.TOP | Graphics.LEFT);

                    wobble++;
                    wobble %= 4;
                    gx += this.tileWidth;
                }
            }

            g.setClip(0, 0, bw, bh);
        }

        // The damage sprite has two frames that alternate every three frames while damageTimer is
        // positive.
        if (this.damageImage != null) {
            int frameWidth = this.damageImage.getWidth() / 2;
            int height = this.damageImage.getHeight();
            if (this.damageTimer > 0) {
                int x = (this.playerX >> 4) + this.damageOffsetX - this.cameraX;
                int y = (this.playerY >> 4) + this.damageOffsetY - this.cameraY;
                g.setClip(0, 0, bw, bh);
                g.clipRect(x, y - height, frameWidth, height);
                int frame = this.frameCounter / 3 % 2 * frameWidth;
                g.drawImage(this.damageImage, x - frame, y,
                        Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // Only the top half of the picture is shown. With no lives left that is the image's top
        // half; with lives left (time ran out), the image moves up so its lower half shows
        // instead.
        if ((this.screenState == stateGameOver) && (this.gameOverImage != null)) {
            int x = (this.screenInfo.getScreenWidth() - this.gameOverImage.getWidth()) / 2;
            int y = (this.screenInfo.getListHeight() - this.gameOverImage.getHeight() / 2) / 2;

            g.setClip(x, y, this.gameOverImage.getWidth(),
                    this.gameOverImage.getHeight() / 2);
            if (this.lives != 0) {
                y -= this.gameOverImage.getHeight() / 2;
            }

            g.drawImage(this.gameOverImage, x, y, Graphics.TOP | Graphics.LEFT);
        }

        // HUD
        if ((this.screenState != stateNoHud) && (this.levelType >= 0)) {
            g.setClip(0, 0, bw, bh);

            // Lives are drawn leftward from getLivesX, one tile-24 icon per life.
            int livesX = this.screenInfo.getLivesX();
            int livesY = this.screenInfo.getHudTop();

            for (int i = 0; i < this.lives; i++) {
                g.setClip(livesX, livesY, this.tileWidth, this.tileHeight);
                g.drawImage(this.tilesImage,
                        livesX - 24 * this.tileWidth % this.tilesImage.getWidth(),
                        livesY - 24 * this.tileWidth / this.tilesImage.getWidth() * this.tileHeight,
                        Graphics.TOP | Graphics.LEFT);
                livesX -= this.tileWidth;
            }

            // During the bonus intro, banners 3, 4 and then a blinking 5 follow each other as
            // introTime falls from 5000 to 0.
            if (this.levelType == levelBonus) {
                if (this.levelTimer >= 60000) {
                    int introTime = this.levelTimer - 60000;

                    if ((introTime > 3500) && (introTime < 5000)) {
                        this.cutscenePlayer.drawBanner(g, GameMIDlet.getLocalized(3));
                    } else if ((introTime > 2000) && (introTime < 3400)) {
                        this.cutscenePlayer.drawBanner(g, GameMIDlet.getLocalized(4));
                    } else if ((introTime > 0) && (introTime < 1900) && (this.levelTimer / 200 % 2 == 0)) {
                        this.cutscenePlayer.drawBanner(g, GameMIDlet.getLocalized(5));
                    }
                }

                // The block counter blinks every 500 ms during the intro and shows 10 - bonusCount
                // next to a two-tile block icon.
                if ((this.levelTimer < 60000) || (this.levelTimer / 500 % 2 == 0)) {
                    g.setClip(0, 0, bw, bh);

                    int x = this.screenInfo.getCounterX();
                    int y = this.screenInfo.getCounterY() - 2;

                    g.setClip(x, y, this.tileWidth, this.tileHeight);
                    g.drawImage(this.tilesImage, x - 12 * this.tileWidth % this.tilesImage.getWidth(),
                            y - 12 * this.tileWidth / this.tilesImage.getWidth() * this.tileHeight,
                            Graphics.TOP | Graphics.LEFT);
                    g.setClip(x + this.tileWidth, y, this.tileWidth, this.tileHeight);
                    g.drawImage(this.tilesImage, x - 21 * this.tileWidth % this.tilesImage.getWidth() + this.tileWidth,
                            y - 21 * this.tileWidth / this.tilesImage.getWidth() * this.tileHeight,
                            Graphics.TOP | Graphics.LEFT);

                    this.drawNumber(g, x + this.tileWidth + 3,
                            y + (this.tileHeight - this.digitsImage.getHeight()) / 2, this.digitsImage,
                            this.screenInfo.getDigitWidth(), 2, 10 - this.bonusCount, false);
                }

                // The time blinks every 15 frames once 10 seconds or less remain; during the intro
                // it is capped at 60.
                if ((this.levelTimer > 10000) || (this.frameCounter / 15 % 2 == 0)) {
                    int time = this.levelTimer / 1000;

                    if (time > 60) {
                        time = 60;
                    }

                    g.setClip(0, 0, bw, bh);
                    this.drawNumber(g, this.screenInfo.getTimerX(),
                            this.screenInfo.getHudTop(), this.timeImage,
                            this.screenInfo.getTimeDigitWidth(), 2, time, false);
                }
            } else {
                g.setClip(0, 0, bw, bh);
                int x = this.screenInfo.getCounterX();
                int y = this.screenInfo.getCounterY();

                // Outside the bonus level, the HUD shows the bricks left, clamped at 0, with four
                // places and the icon in the leftmost one.
                int remaining = this.totalBricks - this.collectedCount;
                if (remaining < 0) {
                    remaining = 0;
                }

                this.drawNumber(g, x, y, this.digitsImage, this.screenInfo.getDigitWidth(),
                        4, remaining, true);
            }
        }

        // Intro and end black bars
        if ((this.screenState == stateCutscene) || (this.screenState == stateOutro)) {
            // Script bars cover 15 percent of the play-area height at the top and at the bottom.
            int barHeight = 15 * this.screenInfo.getListHeight() / 100;

            g.setClip(0, 0, this.screenInfo.getScreenWidth(),
                    this.screenInfo.getListHeight());

            g.setColor(0, 0, 0);
            g.fillRect(0, 0, this.screenInfo.getScreenWidth(), barHeight);
            g.fillRect(0, this.screenInfo.getListHeight() - barHeight,
                    this.screenInfo.getScreenWidth(), barHeight);

            // The outro frees the damage and game-over images and loads end.png on first use.
            if (this.screenState == stateOutro) {
                try {
                    this.damageImage = null;
                    this.gameOverImage = null;

                    if (this.endImage == null) {
                        this.endImage = Image.createImage("/end.png");
                    }
                } catch (Exception e) {
                }
                g.setClip(0, 0, this.screenInfo.getScreenWidth(),
                        this.screenInfo.getListHeight());

                g.drawImage(this.endImage,
                        (this.screenInfo.getScreenWidth() - this.endImage.getWidth()) / 2,
                        (this.screenInfo.getListHeight() - this.endImage.getHeight()) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
        }

        if (this.screenState == stateCutscene) {
            this.cutscenePlayer.drawLabels(g);
        }

        // Hint banners appear for the first 6000 ms of play: banner 1 steadily up to 3000, then
        // banner 2 shown two frames out of every three 4-frame steps.
        if ((this.screenState != stateCutscene) && (this.screenState != stateOutro) && (this.hintDelay < 6000)) {
            if (this.hintDelay < 3000) {
                this.cutscenePlayer.drawBanner(g, GameMIDlet.getLocalized(1));
            } else if (this.frameCounter / 4 % 3 > 0) {
                this.cutscenePlayer.drawBanner(g, GameMIDlet.getLocalized(2));
            }
        }

        // The door notice's text is cleared on the frame the timer still reads exactly 2000, the
        // first frame of a new touch.
        if ((this.hitSlot != -1) && (this.noticeTimer > 0)) {
            if (this.noticeTimer == 2000) {
                this.cutscenePlayer.clearText();
            }

            this.cutscenePlayer.drawBanner(g, GameMIDlet.getLocalized(0));
        }

        // Shown for 2000 ms after the save flag is earned.
        if (this.hintTimer > 0) {
            this.cutscenePlayer.drawBanner(g, GameMIDlet.getLocalized(12));
        }
    }

    private void drawSprites(Graphics g) {
        int px;
        int py;

        int bw = this.screenInfo.getScreenWidth();
        int bh = this.screenInfo.getListHeight();

        // Lord on his platform
        if ((this.screenState == stateLordDoor) || (this.screenState == stateLordKey) || (this.screenState == stateBonus)) {
            // Lord on his platform: frames are getLordFrameWidth() wide, and lordFrame 0 or 1 picks
            // one.
            px = this.lordTargetX - this.cameraX;
            py = this.lordTargetY - this.cameraY;

            int cpx = this.screenInfo.getLordFrameWidth();
            int h = this.lordImage.getHeight();

            g.setClip(0, 0, bw, bh);
            g.clipRect(px, py - h + 1, cpx, h);

            g.drawImage(this.lordImage, px - cpx * this.lordFrame, py,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        // Lord following the player
        if ((this.chaseY >> 4)
                - (this.tileHeight * this.screenInfo.getViewRows())
                - this.lordImage.getHeight() < this.cameraY) {
            // Drawn only while his bottom is less than one view height plus his sprite height
            // below the camera top.
            px = (this.chaseX >> 4) - this.cameraX;
            py = (this.chaseY >> 4) - this.cameraY;

            int cpx = this.screenInfo.getLordFrameWidth();
            int flyWidth = this.screenInfo.getChaseFrameWidth();
            int h = this.lordImage.getHeight();

            g.setClip(0, 0, bw, bh);
            g.clipRect(px, py - h + 1, flyWidth, h);

            // The chasing lord uses the frames after the two platform frames. They are
            // getChaseFrameWidth() wide and alternate with lordFrameBob.
            g.drawImage(this.lordImage, px - (cpx * 2 + flyWidth * this.lordFrameBob), py,
                    Graphics.BOTTOM | Graphics.LEFT);
        }

        // items
        for (int i = 0; i < 4; i++) {
            // Item frames 1 and 2 alternate every 6 frames.
            if (this.itemX[i] != -1) {
                px = this.itemX[i] - this.cameraX;
                py = (this.itemY[i] >> 4) - this.cameraY;

                int w = this.itemWidth;
                int h = this.itemHeight;

                g.setClip(0, 0, bw, bh);
                g.clipRect(px, py - h, w, h);

                g.drawImage(this.itemsImage, px + -w * (1 + this.frameCounter / 6 % 2),
                        py, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        int w = this.itemWidth;
        int h = this.itemHeight;

        // enemies
        for (int i = 0; i < 3; i++) {
            if (this.enemyAlive[i] != -1) {
                px = this.enemyPos[(i * 2) + 0] - this.cameraX;
                py = this.enemyPos[(i * 2) + 1] - this.cameraY;

                g.setClip(0, 0, bw, bh);
                g.clipRect(px, py - h + 1, w, h);

                // Creatures use item frames 3 and 4, flipping every 2 frames.
                g.drawImage(this.itemsImage, px - w * (3 + this.frameCounter / 2 % 2),
                        py, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // The player is hidden during game over.
        if (this.screenState != stateGameOver) {
            px = (this.playerX >> 4) - this.cameraX;
            py = (this.playerY >> 4) - this.cameraY;

            int lh = this.playerImage.getHeight();

            g.setClip(0, 0, bw, bh);
            g.clipRect(px, py - lh + 1, this.playerWidth, lh);

            g.drawImage(this.playerImage, px - (this.playerWidth * this.spriteFrame),
                    py, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (this.screenState == stateCutscene) {
            this.cutscenePlayer.drawSprites(g);
        }
    }

    private void drawNumber(Graphics g, int px, int py, Image image, int w,
            int digits, int num, boolean ralign) {

        // Digits are drawn right to left from the rightmost place. Worked: num 7 with two places
        // and ralign false draws 7 in the right place and stops, as num is then 0; num 35 with
        // four places and ralign true draws 5, 3, 0 and then the icon.
        px += (digits - 1) * w;

        for (int i = 0; i < digits; i++) {
            int di = num % 10;
            num /= 10;

            // The leftmost place shows the icon at index 10
            if ((i == digits - 1) && ralign) {
                di = 10;
            }

            g.setClip(0, 0, this.screenInfo.getScreenWidth(),
                    this.screenInfo.getListHeight());

            g.clipRect(px, py, w, image.getHeight());

            g.drawImage(image, px - (di * w), py, Graphics.TOP | Graphics.LEFT);

            px -= w;

            // Left-free mode stops after the last non-zero digit, so leading zeros are not drawn.
            if (!ralign && (num == 0)) {
                break;
            }
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    public boolean canPause() {
        return this.exitRequested;
    }

    private void loadLevel(DataInputStream dis) throws Exception {
        // Sets up the tile map drawing and loads the tiles from the stream, then builds physics on
        // the same tile array, so later map changes are seen by both.
        this.tileMap.setTileImage(this.tilesImage, this.tileWidth,
                this.tileHeight, this.screenInfo.getViewColumns(),
                this.screenInfo.getViewRows());

        this.tileMap.loadTileSet(dis, 0);

        this.physics.init(this.tileMap.getTiles(),
                this.tileMap.getColumns(), this.tileMap.getRows(),
                this.tileWidth, this.tileHeight, this.tileFlags);

        this.cameraMoveX = false;
        this.cameraMoveY = false;

        // Margin and dead zone are both half the play area minus 2 pixels.
        this.cameraMarginX = this.screenInfo.getScreenWidth() / 2 - 2;
        this.cameraMarginY = this.screenInfo.getListHeight() / 2 - 2;
        this.cameraDeadzoneX = this.screenInfo.getScreenWidth() / 2 - 2;
        this.cameraDeadzoneY = this.screenInfo.getListHeight() / 2 - 2;

        // cameraMaxX is clamped at 0 for levels narrower than the screen.
        this.cameraMaxX = (this.tileMap.getColumns() * this.tileWidth)
                - this.screenInfo.getScreenWidth();

        if (this.cameraMaxX < 0) {
            this.cameraMaxX = 0;
        }

        this.physics.setMode(4);
    }

    void enterSection(int sectionId) {
        // Sets camera limits, the player position, levelType and sometimes the state for the given
        // section, then clamps the camera and clears all creatures. Worked: section 3 spans rows
        // sectionYs[0] to sectionYs[1] and starts at checkpoint 1.
        boolean updateCamera = true;

        if (sectionId < 0) { // cutscene
            updateCamera = false;

            // Scripts may scroll over the whole map, and the camera is left for the script to
            // place.
            this.cameraMinY = 0;
            this.cameraMaxY = (this.tileMap.getRows() * this.tileHeight)
                    - this.screenInfo.getListHeight() - 1;

            this.levelType = (byte) sectionId;
            this.screenState = stateCutscene;

            if (sectionId == -1) { // intro
                SoundManager.playTitle();
            } else if (sectionId == -2) { // end
                SoundManager.playGameEnd();
            }
        } else if (sectionId == 0) { // main level
            // Main level rows run from 0 to mainSectionEnd.
            this.cameraMinY = 0;
            this.cameraMaxY = (this.mainSectionEnd * this.tileHeight)
                    - this.screenInfo.getListHeight() - 1;

            this.playerX = this.startX;
            this.playerY = this.startY;

            // Returning from a secret section restores the saved spot once.
            if (this.savedX != -1) {
                this.playerX = this.savedX;
                this.playerY = this.savedY;

                this.savedX = -1;
                this.savedY = -1;
            }

            this.levelType = levelNormal;
        } else if (sectionId == 1) { // bonus level
            // Bonus level rows run from mainSectionEnd to bonusSectionEnd.
            this.cameraMinY = this.mainSectionEnd * this.tileHeight;
            this.cameraMaxY = (this.bonusSectionEnd * this.tileHeight)
                    - this.screenInfo.getListHeight() - 1;

            this.playerX = this.bonusStartX;
            this.playerY = this.bonusStartY;

            // Countdown value for the bonus timer
            this.levelTimer = 67000;

            this.lordTargetX = this.bonusLordX;
            this.lordTargetY = this.bonusLordY;
            this.chaseX = this.bonusStartX;
            // The chasing lord starts 5 tiles below the bonus start.
            this.chaseY = this.bonusStartY + 5 * this.tileHeight * 16;

            byte[] map = this.tileMap.getTiles();

            // One bonus block for every block broken in the main level
            for (int i = 0; (i < this.brokenBlocks)
                    && (i < this.bonusBlockCells.length); i++) {
                // The first brokenBlocks cells of bonusBlockCells become bonus blocks, two tiles
                // each, written straight into the map array.
                short tile = this.bonusBlockCells[i];

                map[tile] = 23;
                map[tile + 1] = 23;
            }

            // bonusCount restarts, so the counter and speed-up begin again, and any living
            // creatures are removed.
            this.bonusCount = 0;

            for (int i = 0; i < this.enemyAlive.length; i++) {
                this.enemyAlive[i] = -1;
            }

            this.screenState = stateBonus;
            this.levelType = levelBonus;

            SoundManager.playLord();
        } else { // secret section
            if (sectionId == 2) {
                // The first secret section starts below the bonus level; later ones start where
                // the previous one ends.
                this.cameraMinY = this.bonusSectionEnd * this.tileHeight;
            } else {
                this.cameraMinY = this.sectionYs[sectionId - 3] * this.tileHeight;
            }

            // sectionId - 2 indexes sectionYs, checkpointXs and checkpointYs; sectionId 2 uses
            // entry 0.
            this.cameraMaxY = (this.sectionYs[sectionId - 2] * this.tileHeight)
                    - this.screenInfo.getListHeight() - 1;

            // The current position is saved for the trip back; a secret section leads only to
            // enterSection(0).
            this.savedX = this.playerX;
            this.savedY = this.playerY;

            this.playerX = this.checkpointXs[sectionId - 2];
            this.playerY = this.checkpointYs[sectionId - 2];

            this.levelType = levelSecret;
        }

        if (updateCamera) {
            // Centres the camera on the player horizontally and places the feet at half the canvas
            // height.
            this.cameraX = (this.playerX >> 4) + (this.playerWidth / 2)
                    - this.cameraMarginX;
            this.cameraY = (this.playerY >> 4) - (getHeight() / 2);
        }

        // Camera limits apply in every case, including scripts.
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }

        if (this.cameraX > this.cameraMaxX) {
            this.cameraX = this.cameraMaxX;
        }

        if (this.cameraY < this.cameraMinY) {
            this.cameraY = this.cameraMinY;
        }

        if (this.cameraY > this.cameraMaxY) {
            this.cameraY = this.cameraMaxY;
        }

        // Reset all enemies
        for (int i = 0; i < this.enemyPos.length; i++) {
            this.enemyPos[i] = -1;
        }

        // The damage flash is also cancelled on every section change.
        this.damageTimer = -1;

        for (int i = 0; i < this.enemyDir.length; i++) {
            this.enemyDir[i] = 0;
            this.enemyAlive[i] = -1;
        }
    }

    //====================================================================
    // Menu / board game against the lord
    //====================================================================

    private void createLevelMenu() {
        // Builds an implicit list with two entries, 13 for the platform game and 14 for the board
        // game, and a back command that this canvas handles.
        this.menuList = new List(GameMIDlet.getLocalized(15), List.IMPLICIT);

        this.menuList.append(GameMIDlet.getLocalized(13), null);
        this.menuList.append(GameMIDlet.getLocalized(14), null);

        this.menuList.addCommand(BaseCanvas.backCommand);
        this.menuList.setCommandListener(this);
    }

    public void commandAction(Command cmd, Displayable target) {
        // Selecting an entry records the choice, shows the canvas again and dismantles the list;
        // updateScreen then starts the chosen game on its next tick.
        if (cmd == List.SELECT_COMMAND && target == this.menuList) {
            if (this.menuList.getSelectedIndex() == 0) {
                this.menuChoice = 1;
            } else {
                this.menuChoice = 2;
            }

            Display.getDisplay(this.midlet).setCurrent(this);

            while (this.menuList.size() > 0) {
                this.menuList.delete(0);
            }

            this.menuList.removeCommand(BaseCanvas.backCommand);
            this.menuList.setCommandListener(null);

            this.menuList = null;
            return;
        }

        // Back dismantles the list and ends play through exitRequested.
        if (cmd == BaseCanvas.backCommand) {
            while (this.menuList.size() > 0) {
                this.menuList.delete(0);
            }

            this.menuList.removeCommand(BaseCanvas.backCommand);
            this.menuList.setCommandListener(null);

            this.menuList = null;

            this.exitRequested = true;
            return;
        }

        // Any other command goes to the base class.
        super.commandAction(cmd, target);
    }

    private void prepareStart() {
    }

    private void loadMenuAssets() {
        // Loads the board images and the sprites shared with the platform game, builds the two
        // score bars, and resets the board, queue, bars and cursor.
        this.menuReset = 0;
        this.menuChoice = 0;
        this.turn = 0;

        try {
            this.gridImage = Image.createImage("/grid.png");
            this.bonusImage = Image.createImage("/bonus.png");
            this.cursorImage = Image.createImage("/cursor.png");
            this.gameOverImage = Image.createImage("/gameover.png");
            this.lordImage = Image.createImage("/lord.png");
            this.playerImage = Image.createImage("/player.png");
            this.itemsImage = Image.createImage("/items.png");
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.itemWidth = this.itemsImage.getWidth() / 5;
        this.itemHeight = this.itemsImage.getHeight();

        // Each bar is a strip of one play-area height filled with repeated pieces of bonus.png.
        this.boardLeftImage = Image.createImage(
                this.screenInfo.getBarWidth(),
                this.screenInfo.getListHeight());

        this.boardRightImage = Image.createImage(
                this.screenInfo.getBarWidth(),
                this.screenInfo.getListHeight());

        // Fill the score bars with the stone pattern of each side
        int cpx = this.screenInfo.getStoneWidth() * 2;

        Graphics g = this.boardLeftImage.getGraphics();

        for (int y = 0; y < this.boardLeftImage.getHeight(); y += this.screenInfo.getBarTileHeight()) {
            g.setClip(0, y, this.screenInfo.getBarWidth(), this.screenInfo.getBarTileHeight());
            g.drawImage(this.bonusImage, -cpx, y, Graphics.TOP | Graphics.LEFT);
        }

        // The right bar uses the bonus.png columns just after the left bar's.
        int lcpx = cpx + this.screenInfo.getBarWidth();

        Graphics g2 = this.boardRightImage.getGraphics();

        for (int y = 0; y < this.boardRightImage.getHeight(); y += this.screenInfo.getBarTileHeight()) {
            g2.setClip(0, y, this.screenInfo.getBarWidth(), this.screenInfo.getBarTileHeight());
            g2.drawImage(this.bonusImage, -lcpx, y, Graphics.TOP | Graphics.LEFT);
        }

        // Neither board side is flagged at start: cursor at 0,0 and no picked cell.
        this.boardReady = true;

        this.cursorX = 0;
        this.cursorY = 0;
        this.cursorVisible = true;
        this.cursorCol = -1;
        this.cursorRow = -1;

        // Both figures stand exactly on their bars' tops.
        this.lordTargetY = 0;
        this.playerY = 0;
        this.stateTimer = 0;

        this.spriteFrame = 3;

        // All 20 cells start empty, and the queue starts empty with head and tail equal.
        this.cellStates = new byte[20];
        this.scratchCells = new byte[20];

        this.moveQueue = new byte[40];
        this.moveQueueHead = 0;
        this.moveQueueTail = 0;

        // Both bars start at half the play-area height.
        this.barXPos = this.screenInfo.getListHeight() / 2;
        this.barTargetX = this.screenInfo.getListHeight() / 2;
        this.barYPos = this.screenInfo.getListHeight() / 2;
        this.barTargetY = this.screenInfo.getListHeight() / 2;

        this.winner = 0;

        // Edge cells (column, row pairs) preferred by the computer
        this.bonusCells = new int[28];
        this.bonusCells[0] = 0;
        this.bonusCells[1] = 0;
        this.bonusCells[2] = 4;
        this.bonusCells[3] = 0;
        this.bonusCells[4] = 0;
        this.bonusCells[5] = 3;
        this.bonusCells[6] = 4;
        this.bonusCells[7] = 3;

        // The corners take pairs 0-3; the loops below add six top and bottom cells and four left
        // and right cells, 14 pairs in all.
        int index = 8;

        // Then the top and bottom cells of columns 1-3, and the left and right cells of rows 1-2.
        for (int i = 1; i < 4; i++) {
            this.bonusCells[index + 0] = i;
            this.bonusCells[index + 1] = 0;
            this.bonusCells[index + 2] = i;
            this.bonusCells[index + 3] = 3;

            index += 4;
        }

        for (int i = 1; i < 3; i++) {
            this.bonusCells[index + 0] = 0;
            this.bonusCells[index + 1] = i;
            this.bonusCells[index + 2] = 4;
            this.bonusCells[index + 3] = i;

            index += 4;
        }
    }

    private void releaseMenuAssets() {
        // Clears the board images and sprites. The platform game loads its own again in
        // resetLevelState.
        this.menuReset = 0;
        this.menuChoice = 0;

        this.boardLeftImage = null;
        this.boardRightImage = null;
        this.gridImage = null;
        this.bonusImage = null;
        this.cursorImage = null;

        this.bonusCells = null;

        this.gameOverImage = null;
        this.lordImage = null;
        this.playerImage = null;
        this.itemsImage = null;

        this.cellStates = null;
    }

    private void handleMenuKey(int keyCode, int action) {
        // Keys move the cursor only in state 22. The keypad diagonals 1, 3, 7 and 9 move on both
        // axes, and the cursor stays inside columns 0-4 and rows 0-3.
        switch (this.screenState) {
            case stateBoardPlayer:
                // Input is ignored once the game is decided (winner 1 or 2).
                if (this.winner != 0) {
                    return;
                }

                // Each axis is checked separately, so a diagonal key at an edge still moves along
                // the other axis.
                if (((keyCode == KEY_NUM2) || (action == UP) || (keyCode == KEY_NUM1) || (keyCode == KEY_NUM3))
                        && (this.cursorY > 0)) {
                    this.cursorY--;
                }

                if (((keyCode == KEY_NUM8) || (action == DOWN) || (keyCode == KEY_NUM7) || (keyCode == KEY_NUM9))
                        && (this.cursorY < 3)) {
                    this.cursorY++;
                }

                if (((keyCode == KEY_NUM4) || (action == LEFT) || (keyCode == KEY_NUM1) || (keyCode == KEY_NUM7))
                        && (this.cursorX > 0)) {
                    this.cursorX--;
                }

                if (((keyCode == KEY_NUM6) || (action == RIGHT) || (keyCode == KEY_NUM3) || (keyCode == KEY_NUM9))
                        && (this.cursorX < 4)) {
                    this.cursorX++;
                }

                if ((keyCode != KEY_NUM5) && (action != FIRE)) {
                    break;
                }

                // Fire picks the cursor cell only if updateSelection finds it playable.
                updateSelection();

                if (this.cursorVisible) {
                    this.cursorCol = this.cursorX;
                    this.cursorRow = this.cursorY;
                }
                break;
            default:
                break;
        }
    }

    private void updateSelection() {
        // For the player (turn 0), any cell without the computer's bit is playable, including
        // empty cells.
        int cellIndex = this.cursorX + (this.cursorY * 5);

        // A cell can be played if empty or owned by the current side
        this.cursorVisible = (this.cellStates[cellIndex] == 0)
                || ((this.turn == 0) && ((this.cellStates[cellIndex] & 8) == 0))
                || ((this.turn == 1) && ((this.cellStates[cellIndex] & 8) != 0));
    }

    private void updateScreen(int deltaTimeMs, int currentGameTimeMs) {
        // Board-game driver for states 21 to 25. A pending list choice starts the platform intro
        // or loads the board; state 21 keeps the list on screen; the other states run the turns
        // and the explosion animation.
        if (this.menuChoice == 1) { // platform game
            Display.getDisplay(this.midlet).setCurrent(this);

            resetLevelState();

            skipRequested = false;
            cutscenePlayer.load("begin.bin");
            enterSection(-1);

            this.menuChoice = 0;
        } else if (this.menuChoice == 2) { // board game
            Display.getDisplay(this.midlet).setCurrent(this);

            loadMenuAssets();

            this.screenState = stateBoardPlayer;
            this.menuChoice = 0;
        } else if (this.screenState == stateMenu) {
            Display display = Display.getDisplay(this.midlet);

            if (display.getCurrent() != this.menuList) {
                display.setCurrent(this.menuList);
            }

            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        } else {
            // Bars move every other tick; a decided game exits after 5000 ms.
            this.frameCounter++;

            if ((this.frameCounter % 2) == 0) {
                smoothBarOffsets();
            }

            if (this.winner != 0) {
                this.stateTimer += deltaTimeMs;

                if (this.stateTimer > 5000) {
                    this.running = false;
                    this.exitRequested = true;
                }
            }

            switch (this.screenState) {
                // The player's stone is placed in the picked cell; a cell that reaches its
                // capacity explodes and animates, otherwise the turn passes.
                case stateBoardPlayer: // player's turn
                    updateSelection();

                    if (this.cursorCol != -1) {
                        setCell(this.cellStates, this.cursorCol, this.cursorRow, this.turn);

                        if (tryClear(this.cellStates, this.cursorCol, this.cursorRow, this.turn)) {
                            this.pendingCell = this.cursorCol + (this.cursorRow * 5);

                            this.animProgress = 0;
                            this.stateStart = this.frameCounter;

                            this.screenState = stateBoardAnim;
                        } else {
                            nextTurn();
                        }

                        this.cursorCol = -1;
                    }
                    break;
                // Each explosion lasts 10 frames. When it ends, the four neighbours each gain a
                // stone of the current side and the next queued cell at capacity explodes in turn.
                case stateBoardAnim: { // explosion animation
                    int step = this.frameCounter - this.stateStart;

                    if ((step <= 0) || (step >= 10)) {
                        step = 10;
                    }

                    this.animProgress = step;

                    if (step == 10) {
                        int col = this.pendingCell % 5;
                        int row = this.pendingCell / 5;

                        // Adding stones converts the neighbours to the current side, which is how
                        // cells are captured.
                        toggleNeighbors(this.cellStates, col, row);

                        // The bars are retargeted after every step of a chain.
                        int next = findNextMove(this.cellStates);

                        updateBarHeights();

                        if (this.winner == 0) {
                            // The game is decided when one side has no stones left. A wiped-out
                            // player gives winner 2 and a wiped-out computer gives 1; the
                            // loser's bar drops 20 pixels.
                            countScores(this.cellStates);

                            if ((this.scoreX == 0) || (this.scoreO == 0)) {
                                if (this.scoreX == 0) {
                                    this.barTargetX += 20;
                                    this.winner = 2;
                                    SoundManager.playLord();
                                } else {
                                    this.barTargetY += 20;
                                    this.winner = 1;
                                    SoundManager.playGameEnd();
                                }
                            }
                        }

                        // With no further cell to explode, the chain ends and the turn passes.
                        if (next == -1) {
                            nextTurn();
                            break;
                        }

                        this.pendingCell = next;
                        this.animProgress = 0;
                        this.stateStart = this.frameCounter;
                    }
                    break;
                }
                // The computer's choice is made once; state 25 then shows the lord's attack frame
                // for 20 frames before placing the stone.
                case stateBoardComputer: // computer chooses a move
                    if (this.winner == 0) {
                        chooseComputerMove();
                        this.stateStart = 0;

                        this.screenState = stateBoardComputerMove;
                    }
                    break;
                case stateBoardComputerMove: // computer places its stone
                    this.lordFrame = 1;
                    this.stateStart++;

                    if (this.stateStart == 20) {
                        this.lordFrame = 0;

                        setCell(this.cellStates, this.chosenCol, this.chosenRow, this.turn);

                        if (tryClear(this.cellStates, this.chosenCol, this.chosenRow, this.turn)) {
                            this.pendingCell = this.chosenCol + (this.chosenRow * 5);

                            this.animProgress = 0;
                            this.stateStart = this.frameCounter;

                            this.screenState = stateBoardAnim;
                            break;
                        }
                        nextTurn();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gives each existing orthogonal neighbour one stone of the current side; cells on the board
     * edge have fewer neighbours.
     */
    private void toggleNeighbors(byte[] cells, int col, int row) {
        if (col > 0) {
            setCell(cells, col - 1, row, this.turn);
        }
        if (col < 4) {
            setCell(cells, col + 1, row, this.turn);
        }
        if (row > 0) {
            setCell(cells, col, row - 1, this.turn);
        }
        if (row < 3) {
            setCell(cells, col, row + 1, this.turn);
        }
    }

    /**
     * Pops queued cells until one explodes and returns its index, or -1 once the queue is empty.
     * Cells that do not explode are dropped from the queue.
     */
    private int findNextMove(byte[] cells) {
        byte pos = 0;
        boolean cleared = false;

        while (!cleared && (this.moveQueueHead != this.moveQueueTail)) {
            pos = this.moveQueue[this.moveQueueTail];
            cleared = tryClear(cells, pos % 5, pos / 5, this.turn);
            this.moveQueueTail = ++this.moveQueueTail % this.moveQueue.length;
        }

        if (cleared) {
            return pos;
        }
        return -1;
    }

    private void chooseComputerMove() {
        // Tries every cell the computer may play on a scratch board, runs the full chain and keeps
        // the three placements with the most computer stones. It may then swap them for empty edge
        // cells, and finally picks the best one or, about 40 percent of the time, a random
        // candidate.
        this.random.nextInt();

        countScores(this.cellStates);

        int baseScoreO = this.scoreO;
        int[] bestScores = {0, 0, 0};
        int[] bestCols = {0, 0, 0};
        int[] bestRows = {0, 0, 0};

        // Simulate every possible move and keep the three best ones
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 5; col++) {
                System.arraycopy(this.cellStates, 0, this.scratchCells, 0,
                        this.cellStates.length);

                int cpos = col + (row * 5);

                // Only empty or computer cells can be played.
                if ((this.scratchCells[cpos] == 0) || ((this.scratchCells[cpos] & 8) != 0)) {
                    this.scratchCells[cpos]++;
                    this.scratchCells[cpos] |= 8;

                    tryClear(this.scratchCells, col, row, this.turn);

                    int count = 0;

                    // The simulated chain checks for a wiped-out side every sixth step and stops
                    // early if one side has no stones.
                    while (this.moveQueueHead != this.moveQueueTail) {
                        toggleNeighbors(this.scratchCells, cpos % 5, cpos / 5);

                        cpos = findNextMove(this.scratchCells);

                        if (++count <= 5) {
                            continue;
                        }

                        count = 0;

                        countScores(this.scratchCells);

                        if ((this.scoreX == 0) || (this.scoreO == 0)) {
                            break;
                        }
                    }

                    countScores(this.scratchCells);

                    // bestScores stays in ascending order with the best at index 2. Worked: {3, 5,
                    // 8} and a new 6 shift to {5, 5, 8} and then insert at index 1, giving {5, 6,
                    // 8}.
                    if (bestScores[0] < this.scoreO) {
                        int v1;

                        for (v1 = 0; (v1 < bestScores.length) && (this.scoreO > bestScores[v1]); v1++) {
                        }

                        v1--;
                        int v2 = v1;

                        for (; v1 > 0; v1--) {
                            bestScores[v1 - 1] = bestScores[v1];
                            bestCols[v1 - 1] = bestCols[v1];
                            bestRows[v1 - 1] = bestRows[v1];
                        }

                        bestScores[v2] = this.scoreO;
                        bestCols[v2] = col;
                        bestRows[v2] = row;
                    }
                }
            }
        }

        int candidates = bestScores.length;

        // No move gains more than one stone: prefer empty edge cells
        if (bestScores[bestScores.length - 1] == (baseScoreO + 1)) {
            // The fallback takes up to three empty edge cells in bonusCells order; candidates
            // shrinks to the number found.
            int found = 0;

            for (int i = 0; i < this.bonusCells.length; i += 2) {
                int cell = this.bonusCells[i] + (this.bonusCells[i + 1] * 5);

                if (this.cellStates[cell] == 0) {
                    bestCols[found] = this.bonusCells[i];
                    bestRows[found] = this.bonusCells[i + 1];
                    found++;

                    if (found == bestScores.length) {
                        break;
                    }
                }
            }

            if (found != 0) {
                candidates = found;
            }
        }

        // By default the choice is the last slot.
        int choice = bestCols.length - 1;

        int roll = this.random.nextInt() % 100;

        // nextInt() % 100 lies in -99 to 99, so a roll strictly between -40 and 40 (79 of 199
        // values) picks a random candidate instead.
        if ((roll < 40) && (roll > -40)) {
            choice = this.random.nextInt() % candidates;
            if (choice < 0) {
                choice = -choice;
            }
        }

        this.chosenCol = bestCols[choice];
        this.chosenRow = bestRows[choice];
    }

    /**
     * Each bar moves one pixel per call, two when more than 10 pixels away; updateScreen calls it
     * every other frame.
     */
    private void smoothBarOffsets() {
        if (this.barXPos < this.barTargetX) {
            this.barXPos++;
            if ((this.barTargetX - this.barXPos) > 10) {
                this.barXPos++;
            }
        } else if (this.barXPos > this.barTargetX) {
            this.barXPos--;
            if ((this.barXPos - this.barTargetX) > 10) {
                this.barXPos--;
            }
        }

        if (this.barYPos < this.barTargetY) {
            this.barYPos++;
            if ((this.barTargetY - this.barYPos) > 10) {
                this.barYPos++;
            }
        } else if (this.barYPos > this.barTargetY) {
            this.barYPos--;
            if ((this.barYPos - this.barTargetY) > 10) {
                this.barYPos--;
            }
        }
    }

    /**
     * Each bar rises by its side's share of 70 percent of the height. Worked: height 160 with
     * scores 6 and 2 gives targets 160 - 84 = 76 and 160 - 28 = 132. The winner's opponent drops
     * 30 more.
     */
    private void updateBarHeights() {
        countScores(this.cellStates);

        int total = this.scoreX + this.scoreO;
        if (total != 0) {
            this.barTargetX = this.screenInfo.getListHeight()
                    - this.screenInfo.getListHeight() * 70 * this.scoreX / total / 100;
            this.barTargetY = this.screenInfo.getListHeight()
                    - this.screenInfo.getListHeight() * 70 * this.scoreO / total / 100;

            if (this.winner == 2) {
                this.barTargetX += 30;
            } else if (this.winner == 1) {
                this.barTargetY += 30;
            }
        }
    }

    /**
     * turn 0 is the player (stateBoardPlayer) and 1 the computer (stateBoardComputer).
     */
    private void nextTurn() {
        this.turn = ++this.turn % 2;
        if (this.turn == 1) {
            this.screenState = stateBoardComputer;
        } else {
            this.screenState = stateBoardPlayer;
        }
    }

    /**
     * Corners hold 2 stones, other edge cells 3 and inner cells 4. At capacity the cell empties
     * and its neighbours are queued. Worked: corner 0 at 2 stones queues cells 1 and 5.
     */
    private boolean tryClear(byte[] cells, int col, int row, int mode) {
        // A cell explodes when it holds as many stones as it has neighbours
        int capacity = 4;
        if ((col == 0) || (col + 1 == 5)) {
            capacity--;
        }
        if ((row == 0) || (row + 1 == 4)) {
            capacity--;
        }

        int cell = col + (row * 5);
        if ((cells[cell] & 7) == capacity) {
            cells[cell] = 0;

            if (col > 0) {
                this.moveQueue[this.moveQueueHead] = (byte) (col - 1 + row * 5);
                this.moveQueueHead = ++this.moveQueueHead % this.moveQueue.length;
            }
            if (col < 4) {
                this.moveQueue[this.moveQueueHead] = (byte) (col + 1 + row * 5);
                this.moveQueueHead = ++this.moveQueueHead % this.moveQueue.length;
            }
            if (row > 0) {
                this.moveQueue[this.moveQueueHead] = (byte) (col + (row - 1) * 5);
                this.moveQueueHead = ++this.moveQueueHead % this.moveQueue.length;
            }
            if (row < 3) {
                this.moveQueue[this.moveQueueHead] = (byte) (col + (row + 1) * 5);
                this.moveQueueHead = ++this.moveQueueHead % this.moveQueue.length;
            }
            return true;
        }
        return false;
    }

    /**
     * Adds one stone up to the cell's capacity and then sets the owner, so a full cell only
     * changes owner.
     */
    private void setCell(byte[] cells, int col, int row, int mode) {
        int cell = col + (row * 5);
        int capacity = 4;
        if ((col == 0) || (col == 4)) {
            capacity--;
        }
        if ((row == 0) || (row == 3)) {
            capacity--;
        }
        if ((cells[cell] & 7) < capacity) {
            cells[cell]++;
        }
        // Bit 8 marks the computer's stones
        if (mode == 0) {
            cells[cell] &= 7;
        } else if (mode == 1) {
            cells[cell] |= 8;
        }
    }

    /**
     * Player cells have no owner bit, so their raw value is the stone count.
     */
    private void countScores(byte[] states) {
        this.scoreX = 0;
        this.scoreO = 0;

        int index = 0;

        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 5; i++) {
                if ((states[index] & 8) == 0) {
                    // player stones
                    this.scoreX += states[index];
                } else {
                    // computer stones
                    this.scoreO += states[index] & 7;
                }

                index++;
            }
        }
    }

    /**
     * Up to four stones, 2x2, each getStoneWidth() by getStoneHeight(). The computer's stones
     * come from the next column of bonus.png.
     */
    private void drawCellBits(Graphics g, int px, int py, int bits) {
        // Draws up to four stones in a 2x2 pattern inset 2 pixels in the cell, filled left to
        // right and then top to bottom.
        px += 2;
        py += 2;

        int cpx = this.screenInfo.getStoneWidth();
        int cpy = this.screenInfo.getStoneHeight();

        int state = 0;

        if ((bits & 8) != 0) {
            state = cpx;
            bits &= 7;
        }

        if (bits > 0) {
            g.setClip(px, py, cpx, cpy);
            g.drawImage(this.bonusImage, px - state, py, Graphics.TOP | Graphics.LEFT);
        }

        if (bits > 1) {
            g.setClip(px + cpx, py, cpx, cpy);
            g.drawImage(this.bonusImage, px + cpx - state, py, Graphics.TOP | Graphics.LEFT);
        }

        if (bits > 2) {
            g.setClip(px, py + cpy, cpx, cpy);
            g.drawImage(this.bonusImage, px - state, py + cpy, Graphics.TOP | Graphics.LEFT);
        }

        if (bits > 3) {
            g.setClip(px + cpx, py + cpy, cpx, cpy);
            g.drawImage(this.bonusImage, px + cpx - state, py + cpy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws four stones flying from the exploding cell toward its existing neighbours. state 1
     * picks the computer's stone image.
     */
    private void drawCellAnim(Graphics g, int ox, int oy,
            int col, int row, int state, int offset) {
        int x = ox + col * this.screenInfo.getCellWidth();
        int y = oy + row * this.screenInfo.getCellHeight();

        x += 2;
        y += 2;

        int cpx = this.screenInfo.getStoneWidth();
        int cpy = this.screenInfo.getStoneHeight();

        int v0 = 0;
        if (state == 1) {
            v0 = cpx;
        }

        // Stones flying to the four neighbours
        int dx = this.screenInfo.getCellWidth() * this.animProgress / 10;
        int dy = this.screenInfo.getCellHeight() * this.animProgress / 10;

        if (col > 0) {
            g.setClip(x - dx, y, cpx, cpy);
            g.drawImage(this.bonusImage, x - v0 - dx, y, Graphics.TOP | Graphics.LEFT);
        }

        if (col < 4) {
            g.setClip(x + dx + cpx, y, cpx, cpy);
            g.drawImage(this.bonusImage, x - v0 + dx + cpx, y, Graphics.TOP | Graphics.LEFT);
        }

        if (row > 0) {
            g.setClip(x + cpx, y - dy, cpx, cpy);
            g.drawImage(this.bonusImage, x - v0 + cpx, y - dy, Graphics.TOP | Graphics.LEFT);
        }

        if (row < 3) {
            g.setClip(x, y + dy + cpy, cpx, cpy);
            g.drawImage(this.bonusImage, x - v0, y + dy + cpy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the board scene: background, centred grid, cells, explosion, cursor, both bars with
     * their figures, the computer's target and finally the result picture. In the list state it
     * only fills white.
     */
    private void drawScene(Graphics g) {
        if (this.screenState != stateMenu) {
            int left = (this.screenInfo.getScreenWidth() - this.gridImage.getWidth()) / 2;
            int top = ((this.screenInfo.getListHeight() - this.gridImage.getHeight()) / 2) - 1;

            drawBackground(g);

            g.setClip(0, 0, getWidth(), getHeight());
            g.drawImage(this.gridImage, left, top, Graphics.TOP | Graphics.LEFT);

            // Cells start one pixel inside the grid image.
            left++;
            top++;

            int slotWidth = this.screenInfo.getCellWidth();
            int slotHeight = this.screenInfo.getCellHeight();


            int s = 0;

            for (int j = 0; j < 4; j++) {
                for (int i = 0; i < 5; i++) {
                    drawCellBits(g, left + i * slotWidth, top + j * slotHeight, this.cellStates[s]);
                    s++;
                }
            }

            if (this.screenState == stateBoardAnim) {
                int col = this.pendingCell % 5;
                int row = this.pendingCell / 5;
                g.setClip(0, 0, getWidth(), getHeight());
                drawCellAnim(g, left, top, col, row, this.turn, this.animProgress);
            }

            // The cursor blinks between its two halves every 16 frames on a playable cell and
            // shows the first half steadily on an unplayable one.
            if ((this.screenState == stateBoardPlayer) && (this.winner == 0)) {
                int cursorWidth = this.cursorImage.getWidth() / 2;
                int cursorHeight = this.cursorImage.getHeight();
                int pxD = left + this.cursorX * slotWidth - (cursorWidth - slotWidth) / 2;
                int pyD = top + this.cursorY * slotHeight - (cursorHeight - slotHeight) / 2;

                g.setClip(pxD, pyD, cursorWidth, cursorHeight);

                if (this.cursorVisible && ((this.frameCounter / 16) % 2 == 0)) {
                    pxD -= this.cursorImage.getWidth() / 2;
                }

                g.drawImage(this.cursorImage, pxD, pyD, Graphics.TOP | Graphics.LEFT);
            }

            g.setClip(0, 0, this.screenInfo.getScreenWidth(),
                    this.screenInfo.getListHeight());

            int barX = this.barXPos;
            int barY = this.barYPos;

            // The bars hang from their current top y, and the figures stand on those tops.
            g.drawImage(this.boardLeftImage, this.screenInfo.getBoardLeftX(), this.barXPos,
                    Graphics.TOP | Graphics.LEFT);
            g.drawImage(this.boardRightImage, this.screenInfo.getBoardRightX(), this.barYPos,
                    Graphics.TOP | Graphics.LEFT);

            // Player on top of the left bar
            int playerBottom = barX + this.playerY;
            int playerLeft = this.screenInfo.getBoardLeftX() - (this.playerWidth - this.boardLeftImage.getWidth()) / 2;
            int lh = this.playerImage.getHeight();

            g.clipRect(playerLeft, playerBottom - lh, this.playerWidth, lh);

            g.drawImage(this.playerImage, playerLeft - (this.playerWidth * this.spriteFrame),
                    playerBottom, Graphics.BOTTOM | Graphics.LEFT);

            // Lord on top of the right bar
            int cpx = this.screenInfo.getLordFrameWidth();
            int py = barY + this.lordTargetY;
            int dpx = this.screenInfo.getBoardRightX() - (cpx - this.boardRightImage.getWidth()) / 2 - 1;
            int h = this.lordImage.getHeight();

            g.setClip(0, 0, this.screenInfo.getScreenWidth(), this.screenInfo.getListHeight());
            g.clipRect(dpx, py - h, cpx, h);

            g.drawImage(this.lordImage, dpx - (cpx * this.lordFrame), py,
                    Graphics.BOTTOM | Graphics.LEFT);

            // While the computer waits to place its stone, a creature sprite marks the chosen
            // cell.
            if (this.screenState == stateBoardComputerMove) {
                int cx = this.chosenCol * this.screenInfo.getCellWidth();
                int cy = this.chosenRow * this.screenInfo.getCellHeight();
                cx += (this.screenInfo.getScreenWidth() - this.gridImage.getWidth()) / 2;
                cy += (this.screenInfo.getListHeight() - this.gridImage.getHeight()) / 2 - 1;

                int ix = cx + (this.screenInfo.getCellWidth() - this.itemWidth) / 2;
                int iy = cy + (this.screenInfo.getCellHeight() - this.itemHeight) / 2;

                int pxFrom = this.itemWidth;

                g.setClip(ix, iy, pxFrom, this.itemHeight);
                g.drawImage(this.itemsImage, ix - pxFrom * (3 + this.frameCounter / 2 % 2),
                        iy, Graphics.TOP | Graphics.LEFT);
            }

            // Once 1500 ms have passed after the win, the top half of the game-over picture is
            // shown.
            if (this.stateTimer > 1500) {
                int v0 = (this.screenInfo.getScreenWidth() - this.gameOverImage.getWidth()) / 2;
                int v1 = (this.screenInfo.getListHeight() - this.gameOverImage.getHeight() / 2) / 2;

                g.setClip(v0, v1, this.gameOverImage.getWidth(),
                        this.gameOverImage.getHeight() / 2);

                g.drawImage(this.gameOverImage, v0, v1, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }

        // The list state only clears the canvas to white behind the list.
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
