import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's screen: loads the data, runs the frame loop, hands the keys on and holds the state
 * that the map, the level scripts and the battle share.
 */
public class GameCanvas extends Canvas implements Runnable {

    /**
     * The frame loop runs only while this is the live canvas; setting instance to null stops it.
     */
    static GameCanvas instance;
    /**
     * 1 map, 2 battle, 19 game over.
     */
    static int state = 1;
    /**
     * Sub-screen open over the map, -1 none.
     */
    static int screenIndex = -1;
    static int selection;
    static boolean paused;
    static long lastTime;
    static byte battleMode;
    static Font font;
    static int lineHeight;
    static int dialogCharsPerLine;
    /**
     * Page of the dialog step on screen.
     */
    static int dialogLine;
    static int scriptStep;
    static MenuRenderer frameSheet;
    /**
     * Dialog portraits, by the dialog step's param.
     */
    static Image[] bitmaps;
    /**
     * Battle portraits of the party members.
     */
    static Image[] portraits;
    /**
     * Digits 0-9, 7 px each, for the battle panel's HP and MP.
     */
    static Image digitImage;
    static String[] heroNames = {"亚伦", "莉莎", "巴特"};
    static PartyMember[] party;
    static byte partySize;
    static Helper[] helpers;
    static Skill[] skills;
    static Item[] items;
    static Gear[] gear;
    static UnitStats[] enemyData;
    static Inventory inventory;
    static byte doubleExp;
    static int gold;
    static TileMap map;
    static byte level;
    static Player player = new Player();
    static AnimatedSprite playerSprite;
    /**
     * The NPC that level step 24 walks, to tile moverTileX/Y.
     */
    static Npc mover;
    static byte moverTileX;
    static byte moverTileY;
    /**
     * The tile the hero walks to (level step 4 and the player's own steps) or the camera pans
     * to (level step 5).
     */
    static byte targetTileX;
    static byte targetTileY;
    /**
     * The way the hero looks: 0 up, 2 down, 4 left, 6 right.
     */
    static byte facing = 2;
    /**
     * 1 while the hero is between two tiles.
     */
    static byte walkFlag;
    static byte focusTileX;
    static byte focusTileY;
    /**
     * 1 lets level steps move the camera; 0 centres it on the hero.
     */
    static byte cameraMode;
    /**
     * Screen shake and blink phases, -1 off.
     */
    static int shakeTimer = -1;
    static byte shakeLocked;
    static int blinkTimer = -1;
    static byte hideUnitFront;
    static byte drawPlayerLater;
    static int forcedPairIndex = -1;
    static int lastLevelIndex = -1;
    static int lastCursorX;
    static int lastCursorY;
    /**
     * The level's NPCs in row order, as TileMap draws them among the map objects.
     */
    static Npc[] overlays;
    static int overlayCount;
    static Npc[] npcs;
    static ScriptEvent[] scriptEvents;
    static Vector events = new Vector();
    static Vector tileEvents = new Vector();
    static Dialog dialog = new Dialog();
    static boolean toastVisible;
    static String toastText;
    /**
     * Indexed by a skill's targetType or an item's icon, so both must be 0-5.
     */
    static final int[] iconColours = {14696480, 15769632, 4243520, 4243680, 6316272, 10514496};
    /**
     * The key the hero walks with: a tap walks one tile, a key held down walks on.
     */
    private static int heldKey;
    /**
     * keyHeld is true from press until release; heldKey can outlive it so that a tap still walks.
     */
    private static boolean keyHeld;
    /**
     * Set once a step has started with the key last pressed; letting it go then stops him after
     * that tile.
     */
    private static boolean keyUsed;
    private MIDlet midlet;

    GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        instance = this;
        state = 1;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = font.getHeight();
        // This is the number of wide glyphs that fit in 200 px. A 16 px glyph gives 12 a line.
        dialogCharsPerLine = 200 / font.charWidth('中');
        try {
            TileMap.tileSheet = new MenuRenderer(0, "/tiles.png", 240, 320);
            TileMap.tileSheet.loadAllFrames();
            TileMap.spriteSheet = new MenuRenderer(0, "/objects.png", 240, 320);
            TileMap.spriteSheet.loadAllFrames();
            frameSheet = new MenuRenderer(0, "/frame.png", 240, 320);
            frameSheet.loadAllFrames();
            TileMap.tilesImage = Image.createImage(TileMap.chunkWidthPx, TileMap.chunkHeightPx);
            TileMap.tileGraphics = TileMap.tilesImage.getGraphics();
            AnimSet heroAnim = new AnimSet();
            heroAnim.loadResource("/hero.anim");
            playerSprite = new AnimatedSprite(heroAnim, new Image[]{Image.createImage("/hero.png")});
            // The hero starts facing down: sequence 0 is the down walk, matching facing = 2.
            playerSprite.setAction(0, true, true);
            bitmaps = new Image[]{Image.createImage("/face0.png")};
            portraits = new Image[3];
            for (int i = 0; i < 3; i++) {
                portraits[i] = Image.createImage("/portrait" + i + ".png");
            }
            digitImage = Image.createImage("/digits.png");
            loadTables();
            BattleEngine.loadSkillData();
            loadLevel(0, 7, 10);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the game tables from DigitFont's constants: party, helpers, skills, items, gear,
     * enemies and the starting inventory.
     */
    static void loadTables() {
        int i;
        partySize = (byte) DigitFont.heroTable.length;
        party = new PartyMember[partySize];
        gear = new Gear[partySize];
        for (i = 0; i < partySize; i++) {
            party[i] = new PartyMember(i);
            gear[i] = new Gear();
        }
        helpers = new Helper[DigitFont.helperTable.length];
        for (i = 0; i < helpers.length; i++) {
            helpers[i] = new Helper(i);
        }
        skills = new Skill[DigitFont.skillTable.length];
        for (i = 0; i < skills.length; i++) {
            skills[i] = new Skill(i);
        }
        items = new Item[DigitFont.itemTable.length];
        for (i = 0; i < items.length; i++) {
            items[i] = new Item(i);
        }
        enemyData = new UnitStats[DigitFont.enemyTable.length];
        for (i = 0; i < enemyData.length; i++) {
            enemyData[i] = new UnitStats(i);
        }
        inventory = new Inventory();
        for (i = 0; i < DigitFont.startItems.length; i++) {
            inventory.add(DigitFont.startItems[i]);
        }
    }

    /**
     * Loads /level<index> with the hero on tile (tileX, tileY); the level's events and NPCs
     * replace those of the level before.
     */
    static void loadLevel(int index, int tileX, int tileY) throws IOException {
        // Both queues and the overlays are emptied before the map is read, so nothing of the
        // previous level can fire or draw.
        events.removeAllElements();
        tileEvents.removeAllElements();
        // An overlayCount of 0 makes the next registerNpc allocate a fresh array for this level.
        overlayCount = 0;
        level = (byte) index;
        map = new TileMap();
        map.cursorX = (byte) tileX;
        map.cursorY = (byte) tileY;
        // Tiles are 16 px: tile (7, 10) puts the focus at pixel (112, 160).
        map.focusX = tileX << 4;
        map.focusY = tileY << 4;
        map.load(GameCanvas.class.getResourceAsStream("/level" + index), (byte) index);
    }

    public void run() {
        while (instance == this) {
            lastTime = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // This aims at one frame every 60 ms. A 25 ms frame sleeps 35 ms; a frame that
            // overruns still sleeps 1 ms.
            long wait = 60 - (System.currentTimeMillis() - lastTime);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        switch (state) {
            case 1:
                walk();
                // Map events fire only when no sequence runs and the hero stands on a whole tile.
                if (player.actionIndex == -1 && walkFlag == 0) {
                    fireFirst(events, false);
                }
                // The map is drawn after walk, so the frame shows the position after this tick.
                map.render(g, 0, 0, 0);
                break;
            case 2:
                BattleEngine.render(g);
                // The dialog is drawn after the battle so it sits on top of it.
                if (dialog.visible) {
                    dialog.draw(g);
                }
                break;
            case 19:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                drawOutlinedText(g, "游戏结束", 120, 140, Graphics.TOP | Graphics.HCENTER, 8388608, 16777215);
                drawOutlinedText(g, "按任意键退出", 120, 140 + lineHeight * 2, Graphics.TOP | Graphics.HCENTER, 0, 12632256);
                break;
        }
    }

    /**
     * Soft keys go on as -6 and -7, every other key as its game action.
     */
    protected void keyPressed(int keyCode) {
        // Soft keys have no game action, so their raw codes pass through for Dialog and
        // BattleEngine to test.
        int key = keyCode == -6 || keyCode == -7 ? keyCode : getGameAction(keyCode);
        heldKey = key;
        keyHeld = true;
        // A new press has not started a step yet; if it is released before walk runs, walk still
        // takes one step with it.
        keyUsed = false;
        // An open dialog takes every key, whatever the state.
        if (dialog.visible) {
            dialog.onKey(key);
            return;
        }
        switch (state) {
            case 1:
                if (key == FIRE) {
                    player.onFire();
                }
                break;
            case 2:
                BattleEngine.onKey(key);
                break;
            case 19:
                // Clearing instance ends run's loop before the MIDlet is destroyed.
                instance = null;
                midlet.notifyDestroyed();
                break;
        }
    }

    protected void keyReleased(int keyCode) {
        keyHeld = false;
        // A key let go before any step began stays in heldKey, so a quick tap still walks one
        // tile.
        if (keyUsed) {
            heldKey = 0;
        }
    }

    protected void hideNotify() {
        paused = true;
    }

    protected void showNotify() {
        paused = false;
    }

    /**
     * Walks the hero while he is the player's: an arrow key turns him and starts a step to the
     * next tile when TileMap.canMoveTo lets him, 2 px a frame with the walking sequence of that
     * way (0 down, 1 left, 2 up, 3 right); at the end of the step the tile events there fire.
     */
    static void walk() {
        // A running sequence owns the hero, and keys pressed meanwhile are dropped.
        if (player.actionIndex != -1) {
            heldKey = 0;
            return;
        }
        if (walkFlag == 0) {
            int dx = 0;
            int dy = 0;
            int seq;
            switch (heldKey) {
                case UP:
                    dy = -1;
                    facing = 0;
                    seq = 2;
                    break;
                case DOWN:
                    dy = 1;
                    facing = 2;
                    seq = 0;
                    break;
                case LEFT:
                    dx = -1;
                    facing = 4;
                    seq = 1;
                    break;
                case RIGHT:
                    dx = 1;
                    facing = 6;
                    seq = 3;
                    break;
                default:
                    return;
            }
            // A tapped key is used once: clearing it here makes it walk just this tile.
            if (!keyHeld) {
                heldKey = 0;
            }
            keyUsed = true;
            // Restarting only when the way changes keeps the walk cycle running across tiles in
            // one direction.
            if (playerSprite.anState[1] != seq) {
                playerSprite.setAction(seq, true, true);
            }
            // A blocked tile still turns the hero to face it.
            if (!map.canMoveTo(map.focusX + (dx << 4), map.focusY + (dy << 4))) {
                return;
            }
            // focus >> 4 is the hero's tile: pixel 112 is tile 7.
            targetTileX = (byte) ((map.focusX >> 4) + dx);
            targetTileY = (byte) ((map.focusY >> 4) + dy);
            walkFlag = 1;
        }
        // At 2 px a frame, a 16 px step takes 8 frames; an axis already on target adds 0.
        map.focusX += map.focusX < targetTileX << 4 ? 2 : map.focusX > targetTileX << 4 ? -2 : 0;
        map.focusY += map.focusY < targetTileY << 4 ? 2 : map.focusY > targetTileY << 4 ? -2 : 0;
        player.advanceStep();
        if (map.focusX == targetTileX << 4 && map.focusY == targetTileY << 4) {
            walkFlag = 0;
            map.cursorX = targetTileX;
            map.cursorY = targetTileY;
            // Tile events are checked only once the hero stands fully on the new tile.
            fireFirst(tileEvents, true);
        }
    }

    /**
     * Fires the first armed event of a queue, tile events only on the tile the hero stepped to.
     */
    static void fireFirst(Vector queue, boolean onTile) {
        // Only the first armed match fires, and disarming it means each event fires once.
        for (int i = 0; i < queue.size(); i++) {
            ScriptEvent event = (ScriptEvent) queue.elementAt(i);
            if (event.armed && (!onTile || event.tileX == targetTileX && event.tileY == targetTileY)) {
                event.armed = false;
                // The event's sequence takes over the hero until its last step.
                player.setAction(event.sequence, false);
                return;
            }
        }
    }

    static void queueEvent(ScriptEvent event) {
        events.addElement(event);
    }

    static void queueEventAlt(ScriptEvent event) {
        tileEvents.addElement(event);
    }

    /**
     * Adds an NPC to the overlays, keeping them sorted by row.
     */
    static void registerNpc(Npc npc) {
        // The array is sized to the level's npcs, so npcs must be set first and at most
        // npcs.length NPCs can register.
        if (overlayCount == 0) {
            overlays = new Npc[npcs.length];
        }
        int i = overlayCount++;
        // This is an insertion sort. Strict > keeps NPCs on the same row in the order they
        // registered; rows 3, 5 then 4 end as 3, 4, 5.
        while (i > 0 && overlays[i - 1].row > npc.row) {
            overlays[i] = overlays[i - 1];
            i--;
        }
        overlays[i] = npc;
    }

    /**
     * Forgets the held key, so one pressed on another screen does not walk the hero, and asks
     * for a frame.
     */
    void refresh() {
        heldKey = 0;
        keyHeld = false;
        repaint();
    }

    /**
     * Scene 0 is the map, back from a battle: a sequence that started the battle goes on with its
     * next step.
     */
    static void changeScene(int scene) {
        // Without a running sequence the map simply resumes.
        if (scene == 0 && player.actionIndex != -1) {
            // With next true, seq is ignored; the battle step ends and the one after it starts.
            player.setAction(0, true);
        }
    }

    static void addGold(int amount) {
        gold += amount;
    }

    static void showToast(String text) {
        toastText = text;
        toastVisible = true;
    }

    static void drawToast(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // 16 px of padding, 8 on each side, with the box centred on x 120.
        int width = font.stringWidth(toastText) + 16;
        g.setColor(2105376);
        g.fillRect(120 - (width >> 1), 150, width, lineHeight + 8);
        drawOutlinedText(g, toastText, 120, 154, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
    }

    static void drawNameBar(Graphics g, String name) {
        g.setClip(0, 0, 240, 320);
        g.setColor(4204560);
        g.fillRect(0, 0, 240, lineHeight + 6);
        drawOutlinedText(g, name, 120, 3, Graphics.TOP | Graphics.HCENTER, 0, 16777215);
    }

    /**
     * Draws the text in lines that break at '^' and wherever a line would pass width pixels.
     */
    static void drawWrappedText(Graphics g, String text, int x, int y, int anchor, int outline, int fill, int width) {
        // A '^' is dropped from the output. A width break starts the next line with the character
        // that overflowed. Empty text draws one empty line.
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            boolean isBreak = text.charAt(i) == '^';
            if (isBreak || font.stringWidth(text.substring(start, i + 1)) > width) {
                drawOutlinedText(g, text.substring(start, i), x, y, anchor, outline, fill);
                y += lineHeight;
                start = isBreak ? i + 1 : i;
            }
        }
        drawOutlinedText(g, text.substring(start), x, y, anchor, outline, fill);
    }

    static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int outline, int fill) {
        // The outline is drawn first and the fill on top, so the glyph body stays in the fill
        // colour.
        g.setColor(outline);
        TileMap.drawOutlinedText(g, text, x, y, anchor);
        g.setColor(fill);
        g.drawString(text, x, y, anchor);
    }

    /**
     * A skill's icon: a box in the colour of its target type.
     */
    static void drawSkillIcon(Graphics g, int id, int x, int y) {
        // targetType indexes iconColours, so it must be 0-5.
        g.setColor(iconColours[skills[id].targetType]);
        g.fillRect(x, y, 16, 16);
    }

    static void drawItemIcon(Graphics g, int icon, int x, int y) {
        g.setColor(iconColours[icon]);
        g.fillRect(x, y, 12, 12);
    }

    /**
     * The map's HUD: the place's name and the party's gold.
     */
    static void drawHud(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // level indexes locationNames, so every level needs an entry.
        drawOutlinedText(g, DigitFont.locationNames[level], 4, 2, Graphics.TOP | Graphics.LEFT, 0, 16777215);
        drawOutlinedText(g, "金钱:" + gold, 236, 2, Graphics.TOP | Graphics.RIGHT, 0, 16769152);
    }

    /**
     * The message box of level step 7.
     */
    static void drawMessage(Graphics g, String text) {
        g.setClip(0, 0, 240, 320);
        g.setColor(16314608);
        // The box runs from y 236 to 316 on the 320 px screen.
        g.fillRect(4, 236, 232, 80);
        g.setColor(6040576);
        g.drawRect(4, 236, 231, 79);
        drawWrappedText(g, text, 12, 244, Graphics.TOP | Graphics.LEFT, 14794359, 3674113, 216);
    }
}
