/*
 * Checks collision with solid tiles in two ways: through a live round in the emulator, and
 * directly on a small Physics map. Each round test starts from a new launch with the "GameData"
 * store deleted, and destroys the midlet afterwards. Game positions are kept as 16 units per
 * pixel, so the helpers shift them down to pixels. The Physics tests pass values in the same
 * units, for example 10 << 4 for 10 px.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 3: the player and the creatures against the level's solid tiles. */
class PhysicsTest {
    private GameMIDlet midlet;
    private GameScreen game;

    @BeforeEach
    void round() throws Exception {
        Emu.start();
        // Deleting the store first means every round starts from the same level and state.
        Emu.deleteStores("GameData");
        midlet = Emu.launch();
        game = Emu.round(midlet);
    }

    @AfterEach
    void end() {
        midlet.destroyApp(true);
    }

    private int x() throws Exception {
        // Shifting right by 4 divides by 16, so a stored 2688 reads as pixel 168.
        return Emu.num(game, "playerX") >> 4;
    }

    private int y() throws Exception {
        return Emu.num(game, "playerY") >> 4;
    }

    /** Jumps straight up; returns the highest the feet reached. */
    private int jump() throws Exception {
        // Y grows downward, so the highest point is the smallest y, and min keeps it.
        int top = y();
        Emu.hold(game, '2', 1);
        // The position is sampled every frame for 20 frames, which is long enough to catch the
        // peak of the jump.
        for (int i = 0; i < 20; i++) {
            Emu.frames(game, 1);
            top = Math.min(top, y());
        }
        return top;
    }

    @Test
    void playerLandsOnTheFloorFromAJumpAndStays() throws Exception {
        assertEquals(168, y(), "standing on the floor (row 12)");
        Emu.hold(game, '6', 16);
        // 168 - 134 = 34 px, the height of a free jump from the floor.
        assertEquals(134, jump(), "a jump rises about 33 px");
        assertEquals(168, y());
        Emu.frames(game, 30);
        assertEquals(168, y());
    }

    @Test
    void ceilingAndWallStopThePlayer() throws Exception {
        game.keyPressed('6');
        while (x() < 110) Emu.frames(game, 1);
        game.keyReleased('6');
        // The feet reach only 160, just 8 px up instead of 34, because the ceiling blocks the
        // head.
        assertEquals(140 + 20, jump(), "the head stops under the ceiling in row 9");
        assertEquals(168, y());
        Emu.hold(game, '6', 40);
        assertEquals(168 - 16, x(), "the box's right edge stops at the wall in column 12");
    }

    @Test
    void creatureThrownByTheLordFallsAndLands() throws Exception {
        jump();
        // The first jump is expected to bring the first lord, which shows as screenState 4.
        assertEquals(4, Emu.num(game, "screenState"), "the first lord came");
        Emu.frames(game, 25);
        short[] pos = (short[]) Emu.get(game, "enemyPos");
        byte[] alive = (byte[]) Emu.get(game, "enemyAlive");
        assertEquals(0, alive[0], "thrown and falling");
        Emu.frames(game, 60);
        assertEquals(1, alive[0], "walking on the floor");
        // pos[1] is compared with the player's floor y, so the creature stands on the same floor.
        assertEquals(168, pos[1]);
    }

    // A 3x3 map of 10-px tiles: tile 2 (solid) in the middle of the bottom row.
    private static Physics map() {
        Physics p = new Physics();
        // The map is 3 columns by 3 rows of 10×10 px tiles. The last array holds 1 at index 2,
        // which is the tile value placed at cell 7 (row 2, column 1), so that tile spans x 10..20
        // and y 20..30.
        p.init(new byte[] {0, 0, 0, 0, 0, 0, 0, 2, 0}, 3, 3, 10, 10, new byte[] {0, 0, 1});
        p.setMode(4);
        return p;
    }

    @Test
    void movesStopAtTheTileEdgeAndOnlyEnteringCounts() {
        Physics p = map();
        // The arguments read as x, y, w, h, dx, dy. The box's bottom moves from 10 to 20 and stops
        // exactly on the tile's top, so touching is not counted as a collision.
        assertFalse(p.collide(10 << 4, 0, 10 << 4, 10 << 4, 0, 10 << 4), "ends touching the tile's top");
        assertTrue(p.collide(10 << 4, 0, 10 << 4, 10 << 4, 0, 15 << 4));
        // A move of 15 would overlap the tile by 5 px, so dy is clipped to 10.
        assertEquals(10 << 4, p.getDy());
        // The right edge, at 10, already touches the tile's left side, so the whole dx of 15 is
        // cut to 0.
        assertTrue(p.collide(0, 20 << 4, 10 << 4, 10 << 4, 15 << 4, 0), "into its left side");
        assertEquals(0, p.getDx());
        assertFalse(p.collide(0, 15 << 4, 10 << 4, 5 << 4, 0, -(10 << 4)), "along its side");
        assertFalse(p.collide(25 << 4, 28 << 4, 10 << 4, 5 << 4, 0, 5 << 4), "outside the map");
    }

    @Test
    void wideBoxAndTheLiveMap() {
        Physics p = map();
        // The box spans x 2..28, across all three columns. Its bottom at 15 can fall only 5 of the
        // 8 px before it meets the tile.
        assertTrue(p.collide(2 << 4, 5 << 4, 26 << 4, 10 << 4, 0, 8 << 4), "a box over three columns");
        assertEquals(5 << 4, p.getDy());
        byte[] tiles = {0, 0, 0, 0, 0, 0, 0, 2, 0};
        p.init(tiles, 3, 3, 10, 10, new byte[] {0, 0, 1});
        // The tile is cleared after init, and the test expects Physics to read the same array it
        // was given, so the cleared cell no longer blocks.
        tiles[7] = 0;
        assertFalse(p.collide(10 << 4, 10 << 4, 10 << 4, 10 << 4, 0, 5 << 4), "a broken block no longer stops");
    }
}
