import javax.microedition.lcdui.Graphics;

/**
 * The hero's side of the level scripts: the sequence that runs (actionIndex, -1 none; its step
 * is GameCanvas.scriptStep) and the setup each step needs before TileMap.render plays it.
 */
public class Player {

    byte actionIndex = -1;

    /**
     * With next false starts sequence seq at its first step; with next true ends the current step
     * and starts the one after it. Steps that need no frames are done at once; after the last
     * step actionIndex is -1 and the hero is the player's again.
     */
    void setAction(int seq, boolean next) {
        // With next true, seq is ignored.
        if (next) {
            GameCanvas.scriptStep++;
        } else {
            actionIndex = (byte) seq;
            GameCanvas.scriptStep = 0;
        }
        TileMap map = GameCanvas.map;
        // This runs through instant steps in one call and stops at the first step that takes
        // frames.
        while (actionIndex != -1) {
            // Past the last step the sequence ends and the hero is the player's again.
            if (GameCanvas.scriptStep >= map.actionIds[actionIndex].length) {
                actionIndex = -1;
                GameCanvas.scriptStep = 0;
            } else if (startStep(map, map.actionIds[actionIndex][GameCanvas.scriptStep])) {
                GameCanvas.scriptStep++;
            } else {
                return;
            }
        }
    }

    /**
     * Sets up step id (secondary action) of the map; returns true when the step is done at once.
     * Steps that take frames are played by TileMap.render.
     */
    private boolean startStep(TileMap map, byte id) {
        byte param = map.secondaryParam[id];
        switch (map.secondaryType[id]) {
            // Step 4 falls through to 5. Both set the target tile; only 4 marks the hero as
            // walking.
            case 4:
                GameCanvas.walkFlag = 1;
            case 5:
                GameCanvas.targetTileX = param;
                GameCanvas.targetTileY = map.secondaryExtraA[id];
                return false;
            case 6:
                GameCanvas.dialogLine = 0;
                // A dialog starts at its first page with the text reveal reset.
                restartReveal(map);
                return false;
            case 7:
            case 8:
                // Message box and text card wait for FIRE in onFire.
                return false;
            case 9:
                // The step stays open through the battle and ends when changeScene(0) brings back
                // the map.
                BattleEngine.startBattleFromData(new byte[]{map.secondaryExtraA[id], map.secondaryExtraB[id], map.secondaryExtraC[id]}, GameCanvas.level, param);
                return false;
            case 10:
                map.startSlide(map.secondaryExtraA[id], map.secondaryExtraB[id], param, map.secondaryExtraC[id]);
                // drawSlide ends the step; bars hidden at once (mode 2, no steps) end it here.
                return !map.slideActive;
            case 11:
                GameCanvas.cameraMode = param;
                return true;
            case 12:
                GameCanvas.shakeTimer = param;
                return true;
            case 13:
                GameCanvas.blinkTimer = param;
                return true;
            case 24:
                // param indexes the level's npcs.
                GameCanvas.mover = GameCanvas.npcs[param];
                GameCanvas.moverTileX = map.secondaryExtraA[id];
                GameCanvas.moverTileY = map.secondaryExtraB[id];
                return false;
            case 26:
                map.wrapDialogText(param, map.secondaryExtraA[id]);
                return false;
            case 27:
                TileMap.waitTimer = param;
                return false;
        }
        // Unknown step types count as done, so they are skipped.
        return true;
    }

    /**
     * FIRE during a step: turns a dialog's page (two lines of dialogCharsPerLine) and ends the
     * dialog after its last page; ends a message box or a text card.
     */
    void onFire() {
        if (actionIndex == -1) {
            return;
        }
        TileMap map = GameCanvas.map;
        // scriptStep is the step setAction stopped on, the one now on screen.
        byte id = map.actionIds[actionIndex][GameCanvas.scriptStep];
        if (map.secondaryType[id] == 6) {
            byte messageId = map.secondaryExtraA[id];
            // stringEnd is inclusive, hence the +1.
            String message = map.stringTable.substring(map.stringStart[messageId], map.stringEnd[messageId] + 1);
            GameCanvas.dialogLine++;
            restartReveal(map);
            // Each page covers dialogCharsPerLine*2 characters after the first '：', and the
            // speaker part before it is not counted. With 12 a line and 30 characters, the second
            // FIRE (48 >= 30) ends the dialog. Without '：', the whole text counts.
            if (GameCanvas.dialogLine * GameCanvas.dialogCharsPerLine * 2 >= message.length() - message.indexOf("：") - 1) {
                setAction(0, true);
            }
        } else if (map.secondaryType[id] == 7 || map.secondaryType[id] == 8) {
            setAction(0, true);
        }
    }

    /**
     * This resets the text reveal so the page shows from its start.
     */
    private static void restartReveal(TileMap map) {
        map.textPhase = 0;
        map.textSlideX = 0;
        map.textSlideY = 0;
    }

    /**
     * One tick of the hero's walking animation.
     */
    void advanceStep() {
        GameCanvas.playerSprite.update();
    }

    /**
     * Draws the NPCs that drawWorld's row-ordered pass leaves out: it draws an overlay only before
     * a map object lower on the map, so those on or below the last drawn object's row come here.
     */
    void drawBack(Graphics g, int cameraLeft, int cameraTop) {
        TileMap map = GameCanvas.map;
        int lastRow = -1;
        for (int i = 0; i < map.objectCount; i++) {
            // Bit 7 marks an object the row pass draws; lastRow ends as the row of the last such
            // object in list order.
            if (map.objectFlags[i] >> 7 != 0) {
                lastRow = map.objectY[i];
            }
        }
        for (int i = 0; i < GameCanvas.overlayCount; i++) {
            // With no such object lastRow stays -1, and every NPC is drawn here.
            if (GameCanvas.overlays[i].row >= lastRow) {
                GameCanvas.overlays[i].draw(g, cameraLeft, cameraTop);
            }
        }
    }

    /**
     * Outlines the tile in front of the hero (GameCanvas.facing: 0 up, 2 down, 4 left, 6 right)
     * while he is the player's.
     */
    void drawFront(Graphics g, int cameraLeft, int cameraTop) {
        if (actionIndex != -1) {
            return;
        }
        int facing = GameCanvas.facing;
        // This is one 16 px tile toward the way the hero faces. Facing 6 at focus x 112 with the
        // camera at 0 gives x 128.
        int x = GameCanvas.map.focusX - cameraLeft + (facing == 4 ? -16 : facing == 6 ? 16 : 0);
        int y = GameCanvas.map.focusY - cameraTop + (facing == 0 ? -16 : facing == 2 ? 16 : 0);
        g.setColor(16777215);
        // 15 by 15 outlines a full 16 px tile, since drawRect adds one pixel.
        g.drawRect(x, y, 15, 15);
    }
}
