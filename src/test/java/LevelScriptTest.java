import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class LevelScriptTest extends GameTestSupport {

    static int stepType() {
        TileMap map = GameCanvas.map;
        // This needs a running sequence: with actionIndex -1 the array index throws.
        return map.secondaryType[map.actionIds[GameCanvas.player.actionIndex][GameCanvas.scriptStep]];
    }

    /**
     * Draws frames until the running sequence reaches the step, at most limit frames.
     */
    static void framesUntilStep(int step, int limit) {
        // The loop stops early once the step is reached; if the limit runs out, the assertion
        // below fails.
        for (int i = 0; i < limit && GameCanvas.scriptStep != step; i++) {
            frames(1);
        }
        assertEquals(step, GameCanvas.scriptStep);
    }

    @Test
    public void theOpeningPlaysItsStepsInTurnThenHandsTheHeroBack() throws Exception {
        startGame();
        frames(1);
        assertEquals(0, GameCanvas.player.actionIndex);
        int last = 0;
        int frame = 0;
        // The 3000-frame cap ends a sequence that never finishes, and the check after the loop
        // then fails.
        while (GameCanvas.player.actionIndex != -1 && frame++ < 3000) {
            int type = stepType();
            // Types 6, 7 and 8 are the dialog, message box and text card, which wait for FIRE.
            if (type == 6 || type == 7 || type == 8) {
                frames(20);
                assertEquals("a text step waits for FIRE", type, stepType());
                press(Canvas.FIRE);
            }
            // RIGHT is pressed on every frame so that the check after the loop can show the
            // sequence blocks walking.
            press(Canvas.RIGHT);
            frames(1);
            // Steps only move forward, except once the sequence has ended.
            assertTrue(GameCanvas.scriptStep >= last || GameCanvas.player.actionIndex == -1);
            last = GameCanvas.scriptStep;
        }
        assertEquals(-1, GameCanvas.player.actionIndex);
        // 10 << 4 is 160 px, the left edge of tile 10 at 16 px a tile.
        assertEquals("keys pressed during the sequence do not walk him", 10 << 4, GameCanvas.map.focusX);
        step(Canvas.RIGHT);
        assertEquals(11 << 4, GameCanvas.map.focusX);
    }

    @Test
    public void eachStepSetsUpWhatTheMapDraws() throws Exception {
        startGame();
        TileMap map = GameCanvas.map;
        // 10: the bars slide in, 4 px a frame, to 40 px.
        frames(5);
        // Five frames at 4 px a frame give 20 px.
        assertEquals(20, map.slideX);
        framesUntilStep(1, 20);
        assertEquals(40, map.slideX);
        assertEquals(40, map.slideY);
        // (120, 30) lies inside the 40 px top bar, so it is black.
        assertEquals(0, pixel(120, 30));
        // 6: a dialog with the speaker's portrait, a page of two lines turned by FIRE; how many
        // characters a line holds depends on the machine's fonts, so the pages are worked out.
        frames(30);
        assertEquals(0x9060A0, pixel(230, 200));
        assertEquals(0xF8F0F0, pixel(10, 300));
        byte text = map.secondaryExtraA[map.actionIds[GameCanvas.player.actionIndex][1]];
        String message = map.stringTable.substring(map.stringStart[text], map.stringEnd[text] + 1);
        int perPage = GameCanvas.dialogCharsPerLine * 2;
        // Only the text after the full-width colon is paged, rounded up: with 30 characters and 16
        // a page, (30 + 15) / 16 = 2 pages.
        int pages = (message.length() - message.indexOf("：") - 1 + perPage - 1) / perPage;
        // Every FIRE but the last turns a page and stays on step 1.
        for (int page = 1; page < pages; page++) {
            press(Canvas.FIRE);
            assertEquals(page, GameCanvas.dialogLine);
            assertEquals(1, GameCanvas.scriptStep);
        }
        press(Canvas.FIRE);
        // 11 sets camera mode 1 at once, and 5 pans the camera to tile (8, 15) and back.
        assertEquals(3, GameCanvas.scriptStep);
        assertEquals(1, GameCanvas.cameraMode);
        framesUntilStep(4, 200);
        // The camera rests on tile (8, 15): 128 px and 240 px.
        assertEquals(8 << 4, map.cameraLeft);
        assertEquals(15 << 4, map.cameraTop);
        framesUntilStep(6, 200);
        assertEquals(0, GameCanvas.cameraMode);
        // 24: the NPC walks to tile (12, 8).
        assertSame(GameCanvas.npcs[0], GameCanvas.mover);
        framesUntilStep(7, 100);
        assertEquals(12 << 4, GameCanvas.npcs[0].position.x);
        assertEquals(8 << 4, GameCanvas.npcs[0].position.y);
        // 4: the hero walks to tile (10, 10) with the walking sequence to the right.
        frames(4);
        assertEquals(3, GameCanvas.playerSprite.anState[1]);
        framesUntilStep(9, 100);
        assertEquals(10 << 4, map.focusX);
        // 12 starts the shake: the camera swings 2 px either side of the hero; 27 waits 21 frames.
        assertTrue(GameCanvas.shakeTimer >= 0);
        int left = 0;
        int right = 0;
        for (int i = 0; i < 20; i++) {
            frames(1);
            // The hero at 160 px holds the camera at 160 - 120 = 40, so the shake shows 38 and 42.
            left += map.cameraLeft == 38 ? 1 : 0;
            right += map.cameraLeft == 42 ? 1 : 0;
        }
        // The wait still holds step 9 after the 20 frames counted.
        assertEquals(9, GameCanvas.scriptStep);
        // Each side is seen on at least 8 of the 20 frames.
        assertTrue(left >= 8 && right >= 8);
        frames(1);
        // 12 with -1 stops it and 13 starts the blink: every other half of 8 frames shows only the hero.
        assertEquals(12, GameCanvas.scriptStep);
        assertEquals(-1, GameCanvas.shakeTimer);
        int black = 0;
        for (int i = 0; i < 16; i++) {
            frames(1);
            black += pixel(40, 120) == 0 ? 1 : 0;
            // The hero's pixel stays lit on every frame of the blink.
            assertEquals(0xD0B030, pixel(120 + 8, 160 + 4));
        }
        // Black is shown on half of the 16 frames.
        assertEquals(8, black);
        framesUntilStep(14, 5);
        assertEquals(-1, GameCanvas.blinkTimer);
        // 7: the message box, ended by FIRE.
        frames(1);
        assertEquals(0xF8F0F0, pixel(10, 300));
        press(Canvas.FIRE);
        // 8: the text card, black and white in place of the map.
        frames(1);
        assertEquals(15, GameCanvas.scriptStep);
        assertEquals(0, pixel(40, 120));
        int lit = 0;
        // This scans one line of the card, from y 68 down one line height.
        for (int y = 68; y <= 68 + GameCanvas.lineHeight; y++) {
            for (int x = 0; x < 240; x++) {
                lit += pixel(x, y) != 0 ? 1 : 0;
            }
        }
        assertTrue("text " + lit, lit > 50);
        press(Canvas.FIRE);
        // 26: the text, wrapped at '^', scrolls up a pixel a frame in a 100 px panel.
        assertEquals(16, GameCanvas.scriptStep);
        assertEquals(5, TileMap.wrappedLines.length);
        assertEquals("精灵与人类一同生活", TileMap.wrappedLines[1]);
        frames(10);
        // Ten frames at one pixel a frame bring the text to 310.
        assertEquals(310, map.textY);
        framesUntilStep(17, 400);
        // The wrapped lines are cleared when the step ends.
        assertNull(TileMap.wrappedLines);
        // 10 in mode 2: the bars slide out and the sequence ends.
        frames(11);
        assertFalse(map.slideActive);
        assertEquals(-1, GameCanvas.player.actionIndex);
        frames(1);
        assertTrue(pixel(120, 30) != 0 && pixel(120, 300) != 0);
    }

    @Test
    public void aWaitStepLastsItsParamPlusOneFrames() throws Exception {
        startGameAfterOpening();
        TileMap map = GameCanvas.map;
        // With param 5 the wait lasts 6 frames: still running after 5, ended on the 6th.
        map.secondaryParam[9] = 5;
        // Sequence 1 is replaced by that single step.
        map.actionIds[1] = new byte[]{9};
        GameCanvas.player.setAction(1, false);
        frames(5);
        assertEquals(1, GameCanvas.player.actionIndex);
        frames(1);
        assertEquals(-1, GameCanvas.player.actionIndex);
    }

    @Test
    public void slideBarsHiddenWithNoStepsLetTheSequenceGoOn() throws Exception {
        startGameAfterOpening();
        TileMap map = GameCanvas.map;
        // The opening's last step slides the bars out (mode 2).
        byte slide = map.actionIds[0][map.actionIds[0].length - 1];
        // With param 0 and the bars already out, the step ends in the frame it starts, so step 1
        // is reached after one frame.
        map.secondaryParam[slide] = 0;
        map.actionIds[1] = new byte[]{slide, 9};
        GameCanvas.player.setAction(1, false);
        frames(1);
        assertFalse(map.slideActive);
        assertEquals(1, GameCanvas.scriptStep);
    }

    @Test
    public void queuedEventsFireInTurnOnceNoSequenceRunsAndOnlyOnce() throws Exception {
        startGameAfterOpening();
        ScriptEvent first = new ScriptEvent();
        first.sequence = 1;
        // init arms the event, and firing disarms it; that is what keeps an event from firing
        // twice.
        first.init();
        ScriptEvent second = new ScriptEvent();
        second.sequence = 3;
        second.init();
        GameCanvas.queueEvent(first);
        GameCanvas.queueEvent(second);
        // The first event fires at once because no sequence runs; the second stays queued and
        // armed.
        frames(1);
        assertEquals(1, GameCanvas.player.actionIndex);
        assertFalse(first.armed);
        assertTrue(second.armed);
        frames(5);
        // FIRE ends sequence 1's text step, freeing the way for the queued event.
        press(Canvas.FIRE);
        frames(1);
        assertEquals(3, GameCanvas.player.actionIndex);
        assertFalse(second.armed);
        press(Canvas.FIRE);
        frames(1);
        // Sequence 3 leads into battle.
        assertEquals(2, GameCanvas.state);
        assertEquals(1, BattleEngine.battleMode);
    }

    @Test
    public void aTileEventFiresWhenTheHeroEndsAStepOnItsTileOnlyOnce() throws Exception {
        startGameAfterOpening();
        step(Canvas.RIGHT);
        step(Canvas.DOWN);
        step(Canvas.DOWN);
        assertEquals(-1, GameCanvas.player.actionIndex);
        // (12, 12) holds the event of sequence 1: half way there nothing fires, at the end it does.
        press(Canvas.RIGHT);
        // A tile takes 8 frames at 2 px a frame, so after 4 frames the hero is half way and
        // nothing fires.
        frames(4);
        assertEquals(-1, GameCanvas.player.actionIndex);
        frames(4);
        assertEquals(1, GameCanvas.player.actionIndex);
        assertEquals(6, stepType());
        press(Canvas.FIRE);
        assertEquals(-1, GameCanvas.player.actionIndex);
        // Leaving the tile and coming back does not fire the event again.
        step(Canvas.RIGHT);
        step(Canvas.LEFT);
        assertEquals(-1, GameCanvas.player.actionIndex);
    }
}
