import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class StartTest extends GameTestSupport {

    @Test
    public void theMidletStartsTheGameAndOneFramePaintsTheMapAndTheHero() throws Exception {
        startGame();
        assertSame(canvas, GameCanvas.instance);
        assertEquals(1, GameCanvas.state);
        assertEquals(30, GameCanvas.map.tileCols);
        frames(1);
        // The hero stands on tile (7, 10); the camera is held at the map's left and top edges.
        assertEquals(0xD03030, pixel(7 * 16 + 8, 10 * 16 + 4));
        // Grass around him, light and dark in turn, and the water along the map's left edge.
        assertEquals(0x5DAE4C, pixel(4 * 16 + 8, 6 * 16 + 8));
        assertEquals(0x52A042, pixel(5 * 16 + 8, 6 * 16 + 8));
        assertEquals(0x3A6FD0, pixel(8, 200));
        // A tree, a map object drawn 16 px above its tile (4, 5).
        assertEquals(0x2E7D32, pixel(4 * 16 + 8, 5 * 16 - 8));
        // The villager, drawn in row order among the objects, and still when none is drawn.
        Npc npc = GameCanvas.npcs[0];
        assertEquals(0xA050C0, pixel(npc.tileX * 16 + 8, npc.tileY * 16 + 4));
        for (int i = 0; i < GameCanvas.map.objectCount; i++) {
            // & 127 clears the top bit of every object's flags; the villager must be drawn even
            // so.
            GameCanvas.map.objectFlags[i] &= 127;
        }
        frames(1);
        assertEquals(0xA050C0, pixel(npc.tileX * 16 + 8, npc.tileY * 16 + 4));
    }
}
