/*
 * Drives the hero with key presses and frames, then checks his position in map pixels (a tile is
 * 16 px, so tile n is n << 4), the camera offsets, and screen pixels against the tile images. Each
 * test starts the game after the opening sequence, with the hero at tile (10, 10).
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class WalkTest extends GameTestSupport {

    @Test
    public void anArrowKeyWalksTheHeroOneTileTwoPixelsAFrame() throws Exception {
        startGameAfterOpening();
        TileMap map = GameCanvas.map;
        assertEquals(10 << 4, map.focusX);
        assertEquals(10 << 4, map.focusY);
        press(Canvas.DOWN);
        frames(4);
        // At 2 px a frame, four frames move him half a tile (8 px), and eight frames finish it.
        assertEquals((10 << 4) + 8, map.focusY);
        assertEquals(0, GameCanvas.playerSprite.anState[1]);
        frames(4);
        assertEquals(11 << 4, map.focusY);
        assertEquals(10 << 4, map.focusX);
        assertEquals(11, map.cursorY);
        frames(8);
        assertEquals("a tap walks one tile", 11 << 4, map.focusY);
        int down = canvas.getKeyCode(Canvas.DOWN);
        canvas.keyPressed(down);
        frames(12);
        // Twelve frames held from row 11 move him 24 px: one tile in eight frames, then half the
        // next tile in four.
        assertEquals("a held key walks on", (12 << 4) + 8, map.focusY);
        canvas.keyReleased(down);
        frames(12);
        // Released mid-tile, he walks on to the tile's end and then stops.
        assertEquals("let go, he ends the tile he is on", 13 << 4, map.focusY);
        canvas.keyPressed(down);
        frames(1);
        canvas.keyReleased(down);
        frames(12);
        // A key held for a single frame still walks a whole tile.
        assertEquals(14 << 4, map.focusY);
        step(Canvas.LEFT);
        assertEquals(9 << 4, map.focusX);
        assertEquals(1, GameCanvas.playerSprite.anState[1]);
    }

    @Test
    public void aBlockedTileStopsTheHeroButTurnsHim() throws Exception {
        startGameAfterOpening();
        TileMap map = GameCanvas.map;
        for (int i = 0; i < 9; i++) {
            step(Canvas.DOWN);
        }
        // (10, 20) is the pond's water.
        assertEquals(19 << 4, map.focusY);
        step(Canvas.UP);
        step(Canvas.DOWN);
        assertEquals(19 << 4, map.focusY);
        assertEquals(2, GameCanvas.facing);
        // The sign on (6, 9) blocks too, though its tile is path.
        for (int i = 0; i < 10; i++) {
            step(Canvas.UP);
        }
        for (int i = 0; i < 4; i++) {
            step(Canvas.LEFT);
        }
        // Four steps left from (10, 9) reach column 7 only, because the sign on column 6 stops the
        // fourth.
        assertEquals(7 << 4, map.focusX);
        assertEquals(9 << 4, map.focusY);
        assertEquals(4, GameCanvas.facing);
    }

    @Test
    public void theCameraFollowsTheHeroUntilTheMapEdgeAndTheScreenShowsTheTilesThere() throws Exception {
        startGameAfterOpening();
        TileMap map = GameCanvas.map;
        for (int i = 0; i < 12; i++) {
            step(Canvas.DOWN);
            // The camera's top stays at focusY minus 160, half the 320 px screen, for all twelve
            // steps down.
            assertEquals(map.focusY - 160, map.cameraTop);
            assertTilesOnScreen(map);
        }
        for (int i = 0; i < 6; i++) {
            step(Canvas.LEFT);
            // Horizontally the camera keeps him 120 px in, half the 240 px width, but stops at 0;
            // at column 4 the left edge holds it.
            assertEquals(Math.max(0, map.focusX - 120), map.cameraLeft);
            assertTilesOnScreen(map);
        }
        assertEquals(0, map.cameraLeft);
        for (int i = 0; i < 16; i++) {
            step(Canvas.RIGHT);
            assertTilesOnScreen(map);
        }
        // Sixteen steps right take him from column 4 to column 20, so the camera follows again at
        // 320 - 120 = 200.
        assertEquals(map.focusX - 120, map.cameraLeft);
    }

    /**
     * Every tile on screen that no object, person or HUD covers shows its own colour.
     */
    private static void assertTilesOnScreen(TileMap map) {
        // Samples the centre of each 16 px cell from y 40 down; rows above 40 are not checked.
        for (int y = 40; y < 320; y += 16) {
            for (int x = 8; x < 240; x += 16) {
                // Addition binds before the shift, so this is the tile under the sample:
                // cameraLeft 200 and x 8 give column 13.
                int col = map.cameraLeft + x >> 4;
                int row = map.cameraTop + y >> 4;
                if (covered(map, col, row)) {
                    continue;
                }
                // Only the low five bits of a grid cell choose the tile frame.
                Image tile = TileMap.tileSheet.createFrameImage(map.tileGrid[col][row] & 31);
                int sx = (col << 4) - map.cameraLeft + 8;
                int sy = (row << 4) - map.cameraTop + 8;
                if (sx < 240 && sy < 320) {
                    assertEquals("tile " + col + "," + row, pixel(tile, 8, 8), pixel(sx, sy));
                }
            }
        }
    }

    /**
     * An object covers its own row and the row above it, the hero covers the 3x3 tiles around him,
     * and the villager covers his tile and the one above.
     */
    private static boolean covered(TileMap map, int col, int row) {
        for (int i = 0; i < map.objectCount; i++) {
            if (map.objectX[i] == col && (map.objectY[i] == row || map.objectY[i] == row + 1)) {
                return true;
            }
        }
        int heroCol = map.focusX >> 4;
        int heroRow = map.focusY >> 4;
        if (Math.abs(heroCol - col) <= 1 && Math.abs(heroRow - row) <= 1) {
            return true;
        }
        Npc npc = GameCanvas.npcs[0];
        return npc.position.x >> 4 == col && (npc.position.y >> 4 == row || npc.position.y >> 4 == row + 1);
    }
}
