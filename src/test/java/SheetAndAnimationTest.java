import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules of the packed sheets and the animation files that the map and the battle draw with.
 */
@RunWith(HostRunner.class)
public class SheetAndAnimationTest extends GameTestSupport {

    @Test
    public void aPackedSheetRebuildsEachFrameAndPlacesItByItsRecordOffset() throws Exception {
        startGame();
        MenuRenderer objects = TileMap.spriteSheet;
        assertEquals(16, objects.getFrameWidth(0));
        assertEquals(32, objects.getFrameHeight(0));
        Image tree = objects.createFrameImage(0);
        assertEquals(16, tree.getWidth());
        assertEquals(0x2E7D32, pixel(tree, 8, 30));
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        // A clipped draw adds the record's offset (0, -16); a plain one draws at x, y.
        objects.drawFrame(g, 0, 50, 50, 20, true);
        // Drawn clipped at (50, 50) with offset -16, the 16x32 frame covers y 34 to 65, so y 70
        // stays white.
        assertEquals(0x2E7D32, pixel(image, 55, 36));
        assertEquals(0xFFFFFF, pixel(image, 55, 70));
        objects.drawFrame(g, 0, 10, 50, 20, false);
        // The plain draw at (10, 50) covers y 50 to 81.
        assertEquals(0x2E7D32, pixel(image, 15, 80));
        objects.drawFrameOffset(g, 1, 70, 80);
        assertEquals(0x8D8D8D, pixel(image, 75, 85));
        // A transform draws the whole frame turned: the 63x3 edge becomes 3 wide and 63 tall.
        GameCanvas.frameSheet.drawScaledFrame(g, 1, 90, 0, 20, Sprite.TRANS_ROT90);
        // The turned frame covers x 90 to 92, so x 94 is outside it.
        assertEquals(0x6A3F1C, pixel(image, 91, 60));
        assertEquals(0xFFFFFF, pixel(image, 94, 60));
    }

    @Test
    public void aFrameIsVisibleOnlyWithinTheClipAndWithinTheSheet() throws Exception {
        startGame();
        MenuRenderer objects = TileMap.spriteSheet;
        // At x -15 one column of the 16 px frame is on screen; at -16 none is.
        assertTrue(objects.overlapsClip(0, -15, 0, 0, 0, 240, 320));
        assertFalse(objects.overlapsClip(0, -16, 0, 0, 0, 240, 320));
        // The tree's offset lifts it 16 px, so at y 335 its top is still on a 320-high screen.
        assertTrue(objects.overlapsClip(0, 0, 335, 0, 0, 240, 320));
        assertFalse(objects.overlapsClip(0, 0, 337, 0, 0, 240, 320));
        // Frame 3 lies past the frames the sheet holds.
        assertFalse(objects.overlapsClip(3, 0, 0, 0, 0, 240, 320));
    }

    @Test
    public void anUncachedFrameGivesItsRecordSizeAndDrawsAtItsOffset() throws Exception {
        // Frame 4 of the dialog frame is 200 px wide, more than a signed byte holds.
        assertEquals(200, new MenuRenderer(0, "/frame.png", 240, 320).getFrameWidth(4));
        MenuRenderer objects = new MenuRenderer(1, "/objects.png", 240, 320);
        assertEquals(32, objects.getFrameHeight(0));
        Image image = Image.createImage(100, 100);
        objects.drawFrameOffset(image.getGraphics(), 1, 70, 80);
        assertEquals(0x8D8D8D, pixel(image, 75, 85));
    }

    @Test
    public void aSequenceStepsByItsDurationsThenLoopsOrHoldsItsLastStep() throws Exception {
        startGame();
        AnimSet hero = GameCanvas.playerSprite.anim;
        // Sequence 2 (walking up) shows part sets 4 and 5, four ticks each.
        int[] state = {hero.getFrameIndex(2, 0), 2, 0, 0};
        assertEquals(4, state[0]);
        for (int i = 0; i < 3; i++) {
            // Each step lasts four ticks: three advances stay on frame 4, and the fourth moves to
            // 5.
            assertFalse(hero.advance(state, true));
        }
        assertEquals(4, state[0]);
        assertFalse(hero.advance(state, true));
        assertEquals(5, state[0]);
        for (int i = 0; i < 3; i++) {
            assertFalse(hero.advance(state, true));
        }
        // true marks the wrap back to step 0.
        assertTrue(hero.advance(state, true));
        assertEquals(4, state[0]);
        assertEquals(0, state[2]);
        int[] held = {5, 2, 1, 0};
        for (int i = 0; i < 3; i++) {
            hero.advance(held, false);
        }
        // Without looping, the last step holds at frame 5 and step 1, yet still reports true.
        assertTrue(hero.advance(held, false));
        assertEquals(5, held[0]);
        assertEquals(1, held[2]);
    }

    @Test
    public void aPartIsDrawnAtItsOffsetAndMirroredAcrossTheDrawPoint() throws Exception {
        startGame();
        AnimSet hero = GameCanvas.playerSprite.anim;
        Image[] images = GameCanvas.playerSprite.images;
        Image image = Image.createImage(100, 100);
        Graphics g = image.getGraphics();
        // Part set 6 (walking right) is 16x24, 8 px above the draw point.
        hero.drawFrame(g, images, 50, 50, 6, false, false);
        // Drawn at (50, 50) the part spans x 50 to 65 and y 42 to 65, so y 67 is white.
        assertEquals(0xD0B030, pixel(image, 51, 43));
        assertEquals(0xD0B030, pixel(image, 65, 65));
        assertEquals(0xFFFFFF, pixel(image, 51, 67));
        // Mirrored both ways across (30, 90), the part lies to the left of x 30, so x 31 is white.
        hero.drawFrame(g, images, 30, 90, 0, true, true);
        assertEquals(0xD03030, pixel(image, 15, 91));
        assertEquals(0xD03030, pixel(image, 29, 97));
        assertEquals(0xFFFFFF, pixel(image, 31, 97));
    }
}
