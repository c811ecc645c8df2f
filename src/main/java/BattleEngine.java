/*
 * Runs turn-based battles on a 240x320 Graphics surface, with all battle state held in static
 * fields that the update, input and drawing methods share. startBattleFromData builds the enemy
 * units, rewards and a speed-sorted turnOrder, and render then calls update once per frame. update
 * picks whose turn it is: it opens the command wheel for a party member, or chooses an action for
 * an enemy or the helper. In phase 2 it applies damage, healing and item effects at once, then
 * plays an action script whose ops animate the result, add statuses and remove fallen units. onKey
 * routes key presses by phase and subPhase to the menu and cursor handlers, which end in setTarget
 * or setActionTarget; phase 3 shows the rewards from buildResult, and exitBattle returns control
 * to GameCanvas.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleEngine {
    
    /**
     * Portrait x positions for the op 38 cut-in, indexed by actorIndex: entry 0 is used at
     * animFrame 2 and entry 1 from animFrame 3 on.
     */
    public static final short[][] hitOffsetX = {{165, 133}, {165, 133}, {165, 133}};
    /**
     * Portrait y positions for the same cut-in, paired with hitOffsetX.
     */
    public static final short[][] hitOffsetY = {{72, 72}, {72, 72}, {72, 72}};
    /**
     * Single-enemy cursor positions, indexed by screen position (menuCursor 0-2), not by enemy
     * index.
     */
    public static final short[] frontX = {93, 63, 93};
    public static final short[] frontY = {77, 133, 184};
    /**
     * Maps a screen position (top to bottom) to a unit index: position 0 is unit 1, 1 is unit 0, 2
     * is unit 2. This matches the home heights, unitY 97/149/209 for enemies 1/0/2 and targetY
     * 96/153/212 for party members 1/0/2.
     */
    public static final byte[] sideSlot = {1, 0, 2};
    /**
     * Party cursor positions by screen position, used by renderAllyCursor and
     * renderAllAlliesCursor.
     */
    public static final short[] startX = {172, 175, 172};
    public static final short[] startY = {65, 122, 176};
    /**
     * Floating-number anchors used by op 14 for party and helper actions, by op 51 for an enemy
     * actor, and over each enemy when effectTiming is 1.
     */
    public static final short[] sprX = {43, 70, 70};
    public static final short[] sprY = {100, 50, 160};
    /**
     * Floating-number anchors used by op 14 for enemy actions, ops 15 and 16, op 51 for a party
     * actor, and over each member in the group displays.
     */
    public static final short[] menuX = {210, 196, 196};
    public static final short[] menuY = {70, 17, 135};
    /**
     * Offsets from a party sprite to its status icon in drawStatusIcons.
     */
    public static final short[] dodgeX = {0, 0, -2};
    public static final short[] dodgeY = {-68, -65, -58};
    /**
     * Where op 11 places a party member or the helper beside an enemy target.
     */
    public static final short[] skillX = {90, 115, 115};
    public static final short[] skillY = {149, 97, 209};
    /**
     * Where op 11 places an enemy beside a party target.
     */
    public static final short[] itemX = {166, 152, 152};
    public static final short[] itemY = {153, 96, 212};
    /**
     * Enemy home positions: sprites are placed here at battle start and op 12 returns them here;
     * they also anchor skill animations on enemies and the enemy HP bar.
     */
    public static final short[] unitX = {35, 65, 65};
    public static final short[] unitY = {149, 97, 209};
    /**
     * Party home positions: sprites are placed here at battle start and op 12 returns them here;
     * party-targeted animations use them too.
     */
    public static final short[] targetX = {214, 198, 198};
    public static final short[] targetY = {153, 96, 212};
    /**
     * Offsets that op 43 adds to the party actor's home position for its fixed cast animation.
     */
    public static final short[] castOffsetX = {-3, 12, 0};
    public static final short[] castOffsetY = {-61, -52, -42};
    /**
     * Two positions that op 13 moves a party actor to, chosen by the op's argument (0 or 1).
     */
    public static final short[] slotOffsetX = {120, 120};
    public static final short[] slotOffsetY = {150, 150};
    /**
     * Battle phase: 1 command input, 2 action resolution and playback, 3 result screen, 4 an
     * enemy's pre-action wait, during which only the background, units and status icons are drawn.
     */
    public static int phase;
    /**
     * Sub-state within phase 1. It selects both the key handler in onKey and the overlay in
     * drawCommandPhase, so the two switches must stay in step.
     */
    public static int subPhase;
    /**
     * Turn sequence for one round. Entries 0-2 are party members, 3-5 are enemies (enemy index
     * plus 3), 6 is the helper, and -1 fills unused places at the end.
     */
    static byte[] turnOrder = new byte[7];
    /**
     * Mode 1 closes the battle after two rounds, blocks escape and gives the first enemy 1<<27 HP;
     * mode 0 is a normal battle.
     */
    static byte battleMode;
    /**
     * Rounds completed so far; it only matters for battleMode 1.
     */
    static byte turnIndex;
    /**
     * Index into turnOrder of the unit whose turn it is.
     */
    static byte actionTick;
    static byte actorSlot;
    static byte actionDone;
    /**
     * When true, the next update picks the next turn; set at battle start and by advanceTurn.
     */
    static boolean actionReady;
    /**
     * Op kind for each table entry read by loadSkillData; script bytes index into this table and
     * skillArgs.
     */
    static byte[] skillCodes;
    /**
     * Argument for each table entry, paired with skillCodes.
     */
    static byte[] skillArgs;
    /**
     * Position in currentScript, signed byte; -1 before the first op.
     */
    static byte scriptPos;
    /**
     * While false, runScript stalls on the current op until an animation or counter sets it true
     * again through resumeScript or renderEffects.
     */
    static boolean advanceScript;
    /**
     * The three enemy units; enemy i has turn slot i+3. A status of -1 marks an empty or defeated
     * slot.
     */
    static BattleUnit[] enemies = new BattleUnit[3];
    static AnimSet battleAnimSet;
    static AnimatedSprite battleAnim;
    static AnimSet skillAnimSet;
    static AnimatedSprite skillAnim;
    static Image[] stateImages;
    static AnimSet stateAnimSet;
    /**
     * Status icon sprites: 0-2 for party members, 3-5 for enemies; created by the status ops
     * 45-48.
     */
    static AnimatedSprite[] effectAnims = new AnimatedSprite[6];
    static Image background;
    /**
     * Enemies still in play; update declares victory when it reaches 0.
     */
    static byte aliveCount = 1;
    /**
     * Party members still standing; op 20 or 33 sets GameCanvas.state 19 when it reaches 0, and op
     * 55 raises it again.
     */
    static byte remainingAllies;
    /**
     * Its meaning depends on subPhase: a wheel value (-10, -5, 0, 5, 10), a screen position 0-2, a
     * list index, or the purchase screen state.
     */
    static byte menuCursor = 0;
    /**
     * Index of the first visible row in the skill or item list.
     */
    static byte menuScroll;
    static MenuRenderer menuRenderer;
    /**
     * Number of entries in the current list, set when the list opens.
     */
    static byte menuCount;
    /**
     * Rows shown at once, min(3, menuCount); set by the list renderers and read by onListKey.
     */
    static byte menuVisible;
    /**
     * Acting unit's turn slot during phase 2; setTarget stores its second argument here.
     */
    static byte actorIndex;
    /**
     * Target of the current action. It arrives as an enemy turn slot (3-5) from the menu, a party
     * index, an enemies index for the helper, or 7/8 for all members or all enemies.
     */
    static byte targetIndex;
    /**
     * 0 normal attack, 1 skill, 2 item, 3 wipe all enemies.
     */
    static byte actionType;
    /**
     * Skill id, or the item id when actionType is 2.
     */
    static byte skillId;
    /**
     * Shared frame counter: the number displays, op 38 and the frame-count ops all use it, so only
     * one of them should run at a time.
     */
    static byte animFrame;
    static byte cooldown; //技能脚本中的等待计数
    /**
     * Anchor of the floating number; each frame the bounce moves effectY 3 px one way or the
     * other.
     */
    static int effectX;
    static int effectY;
    static Random random = new Random();
    static boolean escaped; //逃跑失败时清除
    /**
     * Set by setTarget and setActionTarget; phase 2 resolves the action once and clears it.
     */
    static boolean actionPending;
    /**
     * Amount dealt or healed by the current action; 0 or less is drawn as a miss.
     */
    static int effectValue;
    static boolean critical;
    /**
     * Per-unit flags for this action, indexed by enemy index or party index depending on the side
     * hit; the defeat ops and defeat scripts read them.
     */
    static boolean[] defeated = new boolean[3];
    /**
     * Which side acts on which: 0 a party member on enemies, 1 an enemy on the party, 2 the helper
     * on the party, 3 the helper on enemies.
     */
    static byte actionTarget;
    /**
     * Index of the helper in GameCanvas.helpers, or -1 when no helper joined.
     */
    static byte allyIndex;
    /**
     * Table index of the current op, or -1 once the script has ended.
     */
    static byte scriptOp;
    /**
     * Blink counter for the status panel highlight, cycling 0-5.
     */
    static byte flashFrame;
    /**
     * Action scripts: each byte is an index into the skillCodes/skillArgs table, not an op kind
     * itself.
     */
    public static final byte[] attackScript = {3, 105, 33, 104, 1, 2, 4};
    public static final byte[] firstMemberAttackScript = {0, 104, 1, 2};
    public static final byte[] criticalScript = {3, 105, 33, 34, 35, 104, 1, 2, 4};
    public static final byte[] firstMemberCriticalScript = {0, 34, 35, 104, 1, 2};
    public static final byte[] enemyAndHelperAttackScript = {3, 0, 1, 2, 4};
    /**
     * Appended once when any enemy falls.
     */
    public static final byte[] enemyDefeatScript = {7, 5};
    /**
     * Appended once when any party member falls.
     */
    public static final byte[] memberDefeatScript = {6};
    public static final byte[] hpItemScript = {8, 9};
    public static final byte[] mpItemScript = {8, 10};
    public static final byte[] reviveItemScript = {8, 9, 103};
    public static final byte[] partyHpItemScript = {12, 13};
    public static final byte[] partyMpItemScript = {12, 14};
    /**
     * Played by the wipe action (actionType 3).
     */
    public static final byte[] wipeScript = {76, 20, 34, 35, 21, 22};
    /**
     * Appended after an action by a unit with status 1.
     */
    public static final byte[] counterScript = {84, 85};
    static AnimSet numAnimSet;
    static AnimatedSprite numAnim;
    static Image missImage;
    /**
     * Script being played; appendScript replaces it with a longer copy.
     */
    public static byte[] currentScript;
    public static int totalExp;
    public static int totalGold;
    /**
     * Two drop slots per enemy (2i and 2i+1), -1 when nothing dropped.
     */
    public static byte[] dropItems = new byte[6];
    /**
     * Kind of the current op; selects the completion check in update and the drawing in
     * renderEffects.
     */
    public static byte scriptOpKind;
    /**
     * Free overlay for skillAnim: 0 at its own position, 1 over each present enemy, 2 over each
     * living member, -1 none.
     */
    public static byte effectKind = -1;
    /**
     * Floating-number display: 0 one number, 1 over each present enemy, 2 over each living member,
     * -1 none.
     */
    public static byte effectTiming = -1;
    /**
     * 0 while the actor's animation should return to action 0 once it ends; -1 otherwise.
     */
    public static byte effectPending = -1;
    /**
     * Party member waiting for a command, highlighted in the status panel; -1 otherwise.
     */
    static byte pendingSlot = -1;
    /**
     * Set by buildResult when anyone levelled; onResultKey clears it and switches to the level-up
     * page.
     */
    static boolean levelUpFlag;
    static byte resultMode = 1; //1 战斗结果 2 升级结果
    /**
     * Frames left of the full-screen colour alternation that drawBackground draws in place of the
     * background.
     */
    static byte shakeFrames;
    /**
     * Frames left of horizontal shaking, applied only to the phase 2 layer.
     */
    static byte shakeX;
    /**
     * Frames left of vertical shaking of the whole frame.
     */
    static byte shakeY;
    /**
     * Frames left of a blank screen in drawBackground.
     */
    static byte flashFrames;
    /**
     * Offsets of each member's portrait inside its status panel box.
     */
    public static final short[] shadowX = {28, 20, 5};
    public static final short[] shadowY = {13, 20, 13};
    public static short slotSpacing = 78; //每个格子的间距
    /**
     * Starting HP of each enemy, the full width of its HP bar.
     */
    static int[] maxHp = new int[3];
    static StringBuffer resultText;
    static StringBuffer levelUpText;
    static byte blinkToggle; //选择光标闪烁偏移
    static byte enemyWait = 0; //敌人行动前的等待帧数

    /**
     * Called once per frame by render. With actionReady set it chooses who acts next; in phase 2
     * it resolves a pending action and then drives the script.
     */
    static void update() {
        int i;
        if (actionReady) {
            // Victory is checked only between actions, so the script of a killing blow plays out
            // before phase 3.
            if (aliveCount <= 0) {
                endBattleWin();
                return;
            }
            // Passing the seventh entry wraps to the first and counts a round.
            if (actionTick > turnOrder.length - 1) {
                actionTick = 0;
                turnIndex++;
            }
            // Trailing -1 entries end a round early: with three party members and two enemies,
            // actionTick 5 finds -1 and wraps to 0.
            if (turnOrder[actionTick] == -1) { //已列队结束
                actionTick = 0;
                turnIndex++;
            }
            // In battleMode 1 the battle closes when turnIndex reaches 2, after two full rounds,
            // whatever the enemies' HP.
            if (battleMode == 1 && turnIndex == 2) {
                GameCanvas.screenIndex = -1;
                GameCanvas.instance.refresh();
                exitBattle();
                turnIndex = 0;
                return;
            }
            // Status timers tick once per round, at its first turn. Because they start at 3, a
            // status lasts about three rounds. An enemy's pre-action wait comes back here each
            // frame with phase 4 and its slot already in actorSlot; those frames do not tick.
            if (actionTick == 0 && (phase != 4 || actorSlot != turnOrder[0])) {
                for (i = 0; i < 3; i++) {
                    // Only positive statuses count down; fallen (-1), hidden (-3) and normal (0)
                    // units are left alone.
                    if (GameCanvas.party[i].status > 0) {
                        GameCanvas.party[i].statusTurns--;
                        if (GameCanvas.party[i].statusTurns == 0) {
                            GameCanvas.party[i].status = 0;
                        }
                    }
                }
                for (i = 0; i < 3; i++) {
                    if (enemies[i].status > 0) {
                        enemies[i].statusTurns--;
                        if (enemies[i].statusTurns == 0) {
                            enemies[i].status = 0;
                        }
                    }
                }
            }
            // Entering phase 4 with enemyWait 5 gives a five-frame pause before an enemy acts.
            if (turnOrder[actionTick] > 2 && phase != 4) {//轮到敌人行动
                enemyWait = 5;
                // Phase 4 also stops key input, since onKey only handles phases 1 and 3.
                phase = 4;
            }
            // Cleared so the panel highlight shows only while a party member waits for a command.
            pendingSlot = -1;
            if (turnOrder[actionTick] < 3 && turnOrder[actionTick] > -1) {
                // Fallen members (-1) and those with status 2 lose their turn; advanceTurn sets
                // actionReady, so the next entry is handled on the next frame.
                if (GameCanvas.party[turnOrder[actionTick]].status == -1 || GameCanvas.party[turnOrder[actionTick]].status == 2) {
                    advanceTurn();
                    return;
                } else {
                    // Opens the command wheel; actionReady is cleared below, so nothing more
                    // happens until a key handler calls setTarget.
                    openCommandMenu(1, 0);
                    pendingSlot = actorSlot = turnOrder[actionTick];
                }
            } else if (turnOrder[actionTick] < 6) { //轮到敌人行动
                actorSlot = turnOrder[actionTick];
                // The return leaves actionReady set, so this branch runs again next frame until
                // enemyWait is 0.
                if (enemyWait > 0) {
                    enemyWait--;
                    return;
                }
                // Status 2 skips an enemy's turn as it does a party member's.
                if (enemies[actorSlot - 3].status == 2) {
                    advanceTurn();
                    return;
                }
                // An enemy without skillDamage only makes normal attacks.
                if (enemies[actorSlot - 3].stats.skillDamage <= 0) {
                    actionType = 0;
                    setTarget(randomLivingAlly(), actorSlot);
                } else {
                    // Skill chance is 10 plus 4 per level against a roll of 0-99: a level 5 enemy
                    // gets 30, so rolls 0-30 (31 of 100) pick its skill. For enemy id 17 the
                    // chance of 100 beats every roll.
                    int skillChance = 10 + enemies[actorSlot - 3].stats.level * 4;
                    if (enemies[actorSlot - 3].stats.id == 17) {
                        skillChance = 100;
                    }
                    if (skillChance >= randomPercent()) {
                        actionType = 1;
                        skillId = enemies[actorSlot - 3].stats.skillId;
                        setTarget(randomLivingAlly(), actorSlot);
                        // The enemy's skill script is set here; phase 2 does not replace it for
                        // enemy actors.
                        currentScript = GameCanvas.skills[skillId].script;
                    } else {
                        actionType = 0;
                        setTarget(randomLivingAlly(), actorSlot);
                    }
                }
            } else if (turnOrder[actionTick] == 6) {
                i = randomPercent();
                if (i > 50) {
                    setActionTarget((byte) 0, randomLivingEnemy(), (byte) 6, (byte) -1);
                } else {
                    byte skillCount = GameCanvas.helpers[allyIndex].skillCount();
                    if (skillCount == 1) {
                        setActionTarget((byte) 1, chooseHelperTarget(GameCanvas.helpers[allyIndex].skillIds[0]), (byte) 6, GameCanvas.helpers[allyIndex].skillIds[0]);
                    } else if (skillCount == 2) {
                        // The roll is divided into bands. With two skills 0-24 picks the first and
                        // 25-50 the second; a roll of 50 gives 2, which is folded back onto it.
                        byte id = (byte) (i / 25);
                        if (id == 2) {
                            id = 1;
                        }
                        setActionTarget((byte) 1, chooseHelperTarget(GameCanvas.helpers[allyIndex].skillIds[id]), (byte) 6, GameCanvas.helpers[allyIndex].skillIds[id]);
                    } else if (skillCount == 3) {
                        // Three skills: 0-15, 16-31 and 32-47 pick skills 0-2; 48-50 gives 3,
                        // which is folded onto the last.
                        byte id = (byte) (i / 16);
                        if (id == 3) {
                            id = 2;
                        }
                        setActionTarget((byte) 1, chooseHelperTarget(GameCanvas.helpers[allyIndex].skillIds[id]), (byte) 6, GameCanvas.helpers[allyIndex].skillIds[id]);
                    } else if (skillCount == 4) {
                        // Four skills: bands of 12, so 0-11, 12-23, 24-35 and 36-47; 48-50 gives
                        // 4, which is folded onto the last.
                        byte id = (byte) (i / 12);
                        if (id == 4) {
                            id = 3;
                        }
                        setActionTarget((byte) 1, chooseHelperTarget(GameCanvas.helpers[allyIndex].skillIds[id]), (byte) 6, GameCanvas.helpers[allyIndex].skillIds[id]);
                    }
                }
            }
            // Reached only when an action was chosen or the command menu opened; the returns above
            // keep actionReady set.
            actionReady = false;
        }
        // The resolution block runs once per action, while actionPending is set; runScript and the
        // completion checks then run every frame.
        if (phase == 2) {
            if (actionPending) {
                // Results from the previous action are cleared before this one writes them.
                defeated[0] = false;
                defeated[1] = false;
                defeated[2] = false;
                critical = false;
                effectKind = effectTiming = -1;
                // A party actor uses actionTarget 0 for every action type, including items and
                // healing skills.
                if (actorIndex < 3) { //我方攻击敌方
                    actionTarget = 0;
                    if (actionType == 0) { //普通攻击
                        // targetIndex arrives as an enemy turn slot (3-5) and is converted to an
                        // enemies index.
                        targetIndex -= 3;
                        // The defender's own attack joins its defense in the divisor, so both of
                        // its stats reduce the damage.
                        int ally = GameCanvas.party[actorIndex].attack();
                        int enemy = enemies[targetIndex].stats.attack;
                        int def = enemies[targetIndex].stats.defense;
                        // Status 3 raises attack by half and 4 halves it; 5 and 6 do the same to
                        // defense. An attack of 20 under status 3 becomes 30, under status 4 it
                        // becomes 10.
                        if (GameCanvas.party[actorIndex].status == 3) {
                            ally += ally / 2;
                        } else if (GameCanvas.party[actorIndex].status == 4) {
                            ally /= 2;
                        }
                        if (enemies[targetIndex].status == 3) {
                            enemy += enemy / 2;
                        } else if (enemies[targetIndex].status == 4) {
                            enemy /= 2;
                        }
                        if (enemies[targetIndex].status == 5) {
                            def += def / 2;
                        } else if (enemies[targetIndex].status == 6) {
                            def /= 2;
                        }
                        effectValue = calcDamage(ally, enemy, def);
                        // Critical chance is 20 + level/10 against 0-99: at level 30 it is 23, so
                        // rolls 0-23 (24%) double the damage.
                        if (20 + GameCanvas.party[actorIndex].level / 10 >= randomPercent()) {
                            critical = true;
                            effectValue *= 2;
                        }
                        // HP can go negative; the defeat flag is what the script's removal ops
                        // read.
                        enemies[targetIndex].stats.hp -= effectValue;
                        if (enemies[targetIndex].stats.hp <= 0) {
                            defeated[targetIndex] = true;
                        }
                    } else if (actionType == 1) { //技能
                        // MP is spent before the hit roll, so a missed skill still costs it.
                        GameCanvas.party[actorIndex].useMp(GameCanvas.skills[skillId].mpCost);
                        if (GameCanvas.skills[skillId].hitRate >= randomPercent()) { //魔法命中
                            // Power grows 10% per level: power 30 at level 5 gives 30*15/10 = 45.
                            // A miss leaves 0, which skips every effect below and makes the number
                            // display draw missImage.
                            effectValue = GameCanvas.skills[skillId].power * (10 + GameCanvas.party[actorIndex].level) / 10;
                        } else {
                            effectValue = 0;
                        }
                        // Skills above id 11 also call use() on the gear in the member's equipment
                        // slot 5.
                        if (skillId > 11) {
                            GameCanvas.gear[GameCanvas.party[actorIndex].equipment[5]].use();
                        }
                        currentScript = GameCanvas.skills[skillId].script;
                        if (effectValue > 0) {
                            if (GameCanvas.skills[skillId].targetType == 0) { //攻击一个敌方
                                // The slot-to-index conversion happens only on a hit; after a miss
                                // targetIndex stays 3-5 until op 44 reduces it.
                                targetIndex -= 3;
                                enemies[targetIndex].stats.hp -= effectValue;
                                if (enemies[targetIndex].stats.hp <= 0) {
                                    defeated[targetIndex] = true;
                                }
                            } else if (GameCanvas.skills[skillId].targetType == 1) { //攻击所有敌人
                                for (i = 0; i < 3; i++) {
                                    // Enemies out of play (-1) are skipped; every other enemy
                                    // takes the full effectValue.
                                    if (enemies[i].status == -1) {
                                        continue;
                                    }
                                    enemies[i].stats.hp -= effectValue;
                                    if (enemies[i].stats.hp <= 0) {
                                        defeated[i] = true;
                                    }
                                }
                            } else if (GameCanvas.skills[skillId].targetType == 2) { //补一个队员
                                // effectType 1 heals HP and 2 heals MP; other effect types change
                                // nothing here.
                                if (GameCanvas.skills[skillId].effectType == 1) { //HP
                                    GameCanvas.party[targetIndex].healHp(effectValue);
                                } else if (GameCanvas.skills[skillId].effectType == 2) { //MP
                                    GameCanvas.party[targetIndex].healMp(effectValue);
                                }
                            } else if (GameCanvas.skills[skillId].targetType == 3) { //补所有队员
                                for (i = 0; i < 3; i++) {
                                    // Fallen (-1) and hidden (-3) members are left out of
                                    // party-wide healing.
                                    if (GameCanvas.party[i].status == -1 || GameCanvas.party[i].status == -3) {
                                        continue;
                                    }
                                    if (GameCanvas.skills[skillId].effectType == 1) { //HP
                                        GameCanvas.party[i].healHp(effectValue);
                                    } else if (GameCanvas.skills[skillId].effectType == 2) { //MP
                                        GameCanvas.party[i].healMp(effectValue);
                                    }
                                }
                            }
                        }
                    } else if (actionType == 2) { //使用物品
                        // The item is removed before its effect is applied; skillId holds the item
                        // id on this path.
                        GameCanvas.inventory.remove(skillId);
                        effectValue = GameCanvas.items[skillId].value;
                        if (GameCanvas.items[skillId].targetType == 2) { //补一个队员
                            if (GameCanvas.items[skillId].effectType == 1) { //HP
                                GameCanvas.party[targetIndex].healHp(GameCanvas.items[skillId].value);
                                currentScript = hpItemScript;
                            } else if (GameCanvas.items[skillId].effectType == 2) { //MP
                                GameCanvas.party[targetIndex].healMp(GameCanvas.items[skillId].value);
                                currentScript = mpItemScript;
                            } else if (GameCanvas.items[skillId].effectType == 10) {
                                GameCanvas.party[targetIndex].status = 0;
                                GameCanvas.party[targetIndex].healHp(GameCanvas.items[skillId].value);
                                currentScript = reviveItemScript;
                            }
                        } else if (GameCanvas.items[skillId].targetType == 3) { //补所有队员
                            for (i = 0; i < 3; i++) {
                                if (GameCanvas.party[i].status == -1 || GameCanvas.party[i].status == -3) {
                                    continue;
                                }
                                if (GameCanvas.items[skillId].effectType == 1) { //HP
                                    GameCanvas.party[i].healHp(GameCanvas.items[skillId].value);
                                    currentScript = partyHpItemScript;
                                } else if (GameCanvas.items[skillId].effectType == 2) { //MP
                                    GameCanvas.party[i].healMp(GameCanvas.items[skillId].value);
                                    currentScript = partyMpItemScript;
                                }
                            }
                        }
                    } else if (actionType == 3) { //敌人全灭
                        // Wipe: each present enemy is flagged as defeated and HP is left
                        // unchanged; effectValue 99999 is the amount any number display in the
                        // script shows.
                        effectValue = 99999;
                        currentScript = wipeScript;
                        actionTarget = 0;
                        for (i = 0; i < 3; i++) {
                            if (enemies[i].status != -1) {
                                defeated[i] = true;
                            }
                        }
                    }
                } else if (actorIndex < 6 && actorIndex >= 3) { //敌方主动攻击我方
                    // On this path actorIndex becomes an enemies index (0-2) for both action
                    // types; the script ops and completion checks index enemies with it.
                    actionTarget = 1;
                    if (actionType == 0) { //普通攻击
                        actorIndex -= 3;
                        int enemy = enemies[actorIndex].stats.attack;
                        // Mirror of the party formula: the target member's attack() counts toward
                        // its defense.
                        int ally = GameCanvas.party[targetIndex].attack();
                        int def = GameCanvas.party[targetIndex].defense();
                        if (enemies[actorIndex].status == 3) {
                            enemy += enemy / 2;
                        } else if (enemies[actorIndex].status == 4) {
                            enemy /= 2;
                        }
                        if (GameCanvas.party[targetIndex].status == 3) {
                            ally += ally / 2;
                        } else if (GameCanvas.party[targetIndex].status == 4) {
                            ally /= 2;
                        }
                        if (GameCanvas.party[targetIndex].status == 5) {
                            def += def / 2;
                        } else if (GameCanvas.party[targetIndex].status == 6) {
                            def /= 2;
                        }
                        effectValue = calcDamage(enemy, ally, def);
                        GameCanvas.party[targetIndex].takeDamage(effectValue);
                        if (!GameCanvas.party[targetIndex].isAlive()) {
                            // defeated[] is indexed by party member on the enemy side of the
                            // table.
                            defeated[targetIndex] = true;
                        }
                    } else if (actionType == 1) { //技能
                        actorIndex -= 3;
                        // randomPercent never returns more than 99, so this check always passes
                        // and an enemy skill deals its fixed skillDamage.
                        if (100 >= randomPercent()) {
                            effectValue = enemies[actorIndex].stats.skillDamage;
                        } else {
                            effectValue = 0;
                        }
                        if (effectValue > 0) {
                            if (GameCanvas.skills[skillId].targetType == 0) { //攻击一个队员
                                GameCanvas.party[targetIndex].takeDamage(effectValue);
                                if (!GameCanvas.party[targetIndex].isAlive()) {
                                    defeated[targetIndex] = true;
                                }
                            } else if (GameCanvas.skills[skillId].targetType == 1) { //攻击所有队员
                                for (i = 0; i < 3; i++) {
                                    if (GameCanvas.party[i].status == -1 || GameCanvas.party[i].status == -3) {
                                        continue;
                                    }
                                    GameCanvas.party[i].takeDamage(effectValue);
                                    if (!GameCanvas.party[i].isAlive()) {
                                        defeated[i] = true;
                                    }
                                }
                            }
                        }
                    }
                } else if (actorIndex == 6) { //我方助战攻击敌方
                    if (actionType == 0) { //普通攻击
                        // For attacks actionTarget is set here; for skills chooseHelperTarget
                        // already set it and a hit sets it again.
                        actionTarget = 3;
                        short ally = GameCanvas.helpers[allyIndex].attack;
                        int enemy = enemies[targetIndex].stats.attack;
                        int def = enemies[targetIndex].stats.defense;
                        if (enemies[targetIndex].status == 3) {
                            enemy += enemy / 2;
                        } else if (enemies[targetIndex].status == 4) {
                            enemy /= 2;
                        }
                        if (enemies[targetIndex].status == 5) {
                            def += def / 2;
                        } else if (enemies[targetIndex].status == 6) {
                            def /= 2;
                        }
                        effectValue = calcDamage(ally, enemy, def);
                        enemies[targetIndex].stats.hp -= effectValue;
                        if (enemies[targetIndex].stats.hp <= 0) {
                            defeated[targetIndex] = true;
                        }
                    } else if (actionType == 1) { //技能
                        if (GameCanvas.skills[skillId].hitRate >= randomPercent()) { //魔法命中
                            // Same scaling as party skills using the helper's level; no MP is
                            // spent.
                            effectValue = GameCanvas.skills[skillId].power * (10 + GameCanvas.helpers[allyIndex].level) / 10;
                        } else {
                            effectValue = 0;
                        }
                        if (effectValue > 0) {
                            if (GameCanvas.skills[skillId].targetType == 0) { //攻击一个敌方
                                actionTarget = 3;
                                enemies[targetIndex].stats.hp -= effectValue;
                                if (enemies[targetIndex].stats.hp <= 0) {
                                    defeated[targetIndex] = true;
                                }
                            } else if (GameCanvas.skills[skillId].targetType == 1) { //攻击所有敌方
                                actionTarget = 3;
                                for (i = 0; i < 3; i++) {
                                    if (enemies[i].status == -1) {
                                        continue;
                                    }
                                    enemies[i].stats.hp -= effectValue;
                                    if (enemies[i].stats.hp <= 0) {
                                        defeated[i] = true;
                                    }
                                }
                            } else if (GameCanvas.skills[skillId].targetType == 2) { //补一个队员
                                actionTarget = 2;
                                if (GameCanvas.skills[skillId].effectType == 1) { //HP
                                    GameCanvas.party[targetIndex].healHp(effectValue);
                                } else if (GameCanvas.skills[skillId].effectType == 2) { //MP
                                    GameCanvas.party[targetIndex].healMp(effectValue);
                                }
                            } else if (GameCanvas.skills[skillId].targetType == 3) { //补所有队员
                                actionTarget = 2;
                                for (i = 0; i < 3; i++) {
                                    if (GameCanvas.party[i].status == -1 || GameCanvas.party[i].status == -3) {
                                        continue;
                                    }
                                    if (GameCanvas.skills[skillId].effectType == 1) { //HP
                                        GameCanvas.party[i].healHp(effectValue);
                                    } else if (GameCanvas.skills[skillId].effectType == 2) { //MP
                                        GameCanvas.party[i].healMp(effectValue);
                                    }
                                }
                            }
                        }
                    }
                }
                // Playback starts from the first script byte; advanceScript lets runScript move on
                // this frame.
                scriptPos = -1;
                actionPending = false;
                advanceScript = true; // 允许播放
                // Normal attacks pick a script by side: the first party member has shorter scripts
                // of its own, and a critical hit has its own pair. Enemies and the helper share
                // one attack script.
                if (actionType == 0) { //普通攻击
                    if (actionTarget == 0) { //我方攻击敌方
                        if (actorIndex == 0) {
                            if (critical) {
                                currentScript = firstMemberCriticalScript;
                            } else {
                                currentScript = firstMemberAttackScript;
                            }
                        } else if (critical) {
                            currentScript = criticalScript;
                        } else {
                            currentScript = attackScript;
                        }
                    } else if (actionTarget == 1) { //敌方攻击我方
                        currentScript = enemyAndHelperAttackScript;
                    } else if (actionTarget == 3) { //我方助战攻击敌方
                        currentScript = enemyAndHelperAttackScript;
                    }
                } else if (actionType == 1 && (actionTarget == 3 || actionTarget == 2)) { //技能
                    currentScript = GameCanvas.skills[skillId].script;
                }
                // An acting unit with status 1 loses 15 HP after its action; the HP is taken now
                // and counterScript plays after the action's own script.
                if (actionTarget == 0 && GameCanvas.party[actorIndex].status == 1) {
                    appendScript(counterScript);
                    GameCanvas.party[actorIndex].takeDamage(15);
                    if (!GameCanvas.party[actorIndex].isAlive()) {
                        appendScript(memberDefeatScript);
                    }
                }
                // actorIndex has already been shifted to an enemies index on this path.
                if (actionTarget == 1 && enemies[actorIndex].status == 1) {
                    appendScript(counterScript);
                    enemies[actorIndex].stats.hp -= 15;
                    if (enemies[actorIndex].stats.hp <= 0) {
                        appendScript(enemyDefeatScript);
                    }
                }
                // The loop stops at the first flagged unit, so the defeat script is appended at
                // most once however many units fell.
                if (actionTarget == 0 || actionTarget == 3) {
                    for (i = 0; i < 3; i++) {
                        if (defeated[i]) {
                            appendScript(enemyDefeatScript);
                            break;
                        }
                    }
                } else if (actionTarget == 1) {
                    for (i = 0; i < 3; i++) {
                        if (defeated[i]) {
                            appendScript(memberDefeatScript);
                            break;
                        }
                    }
                }
            }
            // On the frame the action is resolved advanceScript is true, so the first op starts in
            // the same frame the damage is applied.
            runScript();
            // Per-kind completion checks: each waits for its animation or counter, then sets
            // advanceScript so the script can advance.
            if (scriptOp != -1) {
                switch (scriptOpKind) {
                    // Op 8 waits for the actor's animation, puts it back to action 0, then
                    // releases the script.
                    case 8:
                        if (actionTarget == 0) {
                            if (GameCanvas.party[actorIndex].sprite.isFinished()) {
                                GameCanvas.party[actorIndex].sprite.setAction(0, true, true);
                                resumeScript();
                            }
                        } else if (actionTarget == 1) {
                            if (enemies[actorIndex].sprite.isFinished()) {
                                enemies[actorIndex].sprite.setAction(0, true, true);
                                resumeScript();
                            }
                        } else if (actionTarget == 2 || actionTarget == 3) {
                            if (GameCanvas.helpers[allyIndex].sprite.isFinished()) {
                                GameCanvas.helpers[allyIndex].sprite.setAction(0, true, true);
                                resumeScript();
                            }
                        }
                        break;
                    // Op 9 waits for the hit animation on the target, an enemy for actionTarget 0
                    // or 3 and a party member for 1, then resets it.
                    case 9:
                        if (actionTarget == 0 || actionTarget == 3) {
                            if (enemies[targetIndex].sprite.isFinished()) {
                                enemies[targetIndex].sprite.setAction(0, true, true);
                                resumeScript();
                            }
                        } else if (actionTarget == 1) {
                            if (GameCanvas.party[targetIndex].sprite.isFinished()) {
                                GameCanvas.party[targetIndex].sprite.setAction(0, true, true);
                                resumeScript();
                            }
                        }
                        break;
                    // Frame-count ops: animFrame came from the entry after the op. The check also
                    // runs in the frame the op started, so a count of 3 releases the script on the
                    // fourth check.
                    case 44:
                    case 41:
                    case 39:
                    case 30:
                    case 53:
                        if (animFrame == 0) {
                            resumeScript();
                        }
                        animFrame--;
                        break;
                    // A count of 4 releases on the fifth check; cooldown then goes below 0 until
                    // the next op 59 reloads it.
                    case 59: //等待计数结束
                        if (cooldown == 0) {
                            resumeScript();
                        }
                        cooldown--;
                        break;
                    // Releases as soon as any present enemy's animation has finished; survivors go
                    // back to action 0 while defeated enemies keep their last animation.
                    case 35:
                        for (i = 0; i < 3; i++) {
                            if (enemies[i].status != -1) {
                                if (enemies[i].sprite.isFinished()) {
                                    if (!defeated[i]) {
                                        System.out.println("yyyyyy:" + i);
                                        enemies[i].sprite.setAction(0, true, true);
                                    }
                                    resumeScript();
                                }
                            }
                        }
                        break;
                    // Same as kind 35 for living party members.
                    case 54:
                        for (i = 0; i < 3; i++) {
                            if (GameCanvas.party[i].status == -1 || GameCanvas.party[i].status == -3) {
                                continue;
                            }
                            if (GameCanvas.party[i].sprite.isFinished()) {
                                GameCanvas.party[i].sprite.setAction(0, true, true);
                                resumeScript();
                            }
                        }
                        break;
                    // Like op 8, but the actor's animation is not reset.
                    case 42:
                    case 40: {
                        if (actionTarget == 0) {
                            if (GameCanvas.party[actorIndex].sprite.isFinished()) {
                                resumeScript();
                            }
                        } else if (actionTarget == 1) {
                            if (enemies[actorIndex].sprite.isFinished()) {
                                resumeScript();
                            }
                        } else if (actionTarget == 2 || actionTarget == 3) {
                            if (GameCanvas.helpers[allyIndex].sprite.isFinished()) {
                                resumeScript();
                            }
                        }
                        break;
                    }
                    // Like op 9, but the target's animation is not reset.
                    case 57:
                        if (actionTarget == 0 || actionTarget == 3) {
                            if (enemies[targetIndex].sprite.isFinished()) {
                                resumeScript();
                            }
                        } else if (actionTarget == 1) {
                            if (GameCanvas.party[targetIndex].sprite.isFinished()) {
                                resumeScript();
                            }
                        }
                        break;
                    // Any present enemy finishing releases the script; nothing is reset.
                    case 58:
                        for (i = 0; i < 3; i++) {
                            if (enemies[i].status != -1) {
                                if (enemies[i].sprite.isFinished()) {
                                    resumeScript();
                                }
                            }
                        }
                        break;
                    // Op 29, and op 43, which uses this kind, wait for the actor's animation and
                    // reset it.
                    case 29:
                        if (actionTarget == 0) {
                            if (GameCanvas.party[actorIndex].sprite.isFinished()) {
                                GameCanvas.party[actorIndex].sprite.setAction(0, true, true);
                                resumeScript();
                            }
                        } else if (actionTarget == 1) {
                            if (enemies[actorIndex].sprite.isFinished()) {
                                enemies[actorIndex].sprite.setAction(0, true, true);
                                resumeScript();
                            }
                        } else if (actionTarget == 2 || actionTarget == 3) {
                            if (GameCanvas.helpers[allyIndex].sprite.isFinished()) {
                                GameCanvas.helpers[allyIndex].sprite.setAction(0, true, true);
                                resumeScript();
                            }
                        }
                        break;
                }
            }
        }
    }

    //伤害 = 攻击力 * 攻击力 * 3 / 2 / (第二参数 + 第三参数)
    static int calcDamage(int attack, int defenderAttack, int defense) {
        // Example: attack 20 against defender attack 10 and defense 10 gives 20*20*3 = 1200, /2 =
        // 600, /20 = 30. Each division truncates, and the two divisor terms must not sum to 0 or
        // the division throws ArithmeticException.
        return attack * attack * 3 / 2 / (defenderAttack + defense);
    }

    /**
     * Replaces currentScript with a new array holding the old bytes followed by script.
     * currentScript must be set first, and the total must stay within 127 because the length is
     * kept in a byte.
     */
    static void appendScript(byte[] script) {
        int i;
        byte[] old = currentScript;
        byte len = (byte) (currentScript.length + script.length);
        currentScript = new byte[len];
        for (i = 0; i < old.length; i++) {
            currentScript[i] = old[i];
        }
        for (i = old.length; i < len; i++) {
            currentScript[i] = script[i - old.length];
        }
    }

    /**
     * Draws v with prefix frame 30, centred on r: digits go right to left from x, then the prefix
     * to their left. With every digit 6 wide and widths[11] 5, v = 305 gives digitSum 18 and x =
     * r+11, so the digits land at x-6, x-12 and x-18 and the prefix at x-23, spanning r-12 to
     * r+11. A v of 0 or less draws only the prefix.
     */
    static void drawMoneyRight(Graphics g, int v, int r, int y) {
        int x = r;
        int i = 0;
        byte n;
        int ii = 0;
        int tmp = v;
        x += (digitSum(tmp) + DigitFont.widths[11]) >> 1;
        while (v > 0) {
            n = (byte) (v % 10);
            ii += DigitFont.widths[n];
            numAnim.drawFrame(g, x - ii, y, n, false, false);
            v /= 10;
        }
        i += ii + DigitFont.widths[11];
        numAnim.drawFrame(g, x - i, y, 30, false, false);
        // The full 240x320 clip is restored for the drawing that follows.
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Same layout as drawMoneyRight, with digit frames 10-19 and prefix frame 32.
     */
    static void drawExpRight(Graphics g, int v, int r, int y) {
        byte n;
        int x = r;
        int i = 0;
        int ii = 0;
        int tmp = v;
        x += (digitSum(tmp) + DigitFont.widths[11]) >> 1;
        while (v > 0) {
            n = (byte) (v % 10);
            ii += DigitFont.widths[n];
            numAnim.drawFrame(g, x - ii, y, n + 10, false, false);
            v /= 10;
        }
        i += ii + DigitFont.widths[11];
        numAnim.drawFrame(g, x - i, y, 32, false, false);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Same layout, with digit frames 0-9, prefix frame 31 and the prefix width from widths[10].
     */
    static void drawGoldRight(Graphics g, int v, int r, int y) {
        byte n;
        int x = r;
        int i = 0;
        int ii = 0;
        int tmp = v;
        x += (digitSum(tmp) + DigitFont.widths[10]) >> 1;
        while (v > 0) {
            n = (byte) (v % 10);
            ii += DigitFont.widths[n];
            numAnim.drawFrame(g, x - ii, y, n, false, false);
            v /= 10;
        }
        i += ii + DigitFont.widths[10];
        numAnim.drawFrame(g, x - i, y, 31, false, false);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Sums DigitFont.widths over the decimal digits of i; 0 or a negative value gives 0.
     */
    static int digitSum(int i) {
        byte n;
        int l = 0;
        while (i > 0) {
            n = (byte) (i % 10);
            l += DigitFont.widths[n];
            i /= 10;
        }
        return l;
    }

    /**
     * Digit frames 20-29 and prefix frame 33, spaced with bigWidths; the centring offset still
     * comes from digitSum's widths.
     */
    static void drawDamageRight(Graphics g, int v, int r, int y) {
        int x = r;
        int i = 0;
        byte n;
        int ii = 0;
        int tmp = v;
        x += (digitSum(tmp) + DigitFont.bigWidths[10]) >> 1;
        while (v > 0) {
            n = (byte) (v % 10);
            ii += DigitFont.bigWidths[n];
            numAnim.drawFrame(g, x - ii, y, n + 20, false, false);
            v /= 10;
        }
        i += ii + DigitFont.bigWidths[10];
        numAnim.drawFrame(g, x - i, y, 33, false, false);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Shows frame n of a horizontal strip of w-wide frames by clipping to one cell and shifting
     * the image left by n*w: frame 7 of a 7-wide strip draws the image at x-49. The clip stays set
     * for the caller to reset.
     */
    static void drawClippedImage(Graphics g, Image i, byte n, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.drawImage(i, x - n * w, y, 0);
    }

    /**
     * Gives 0-99 for almost every draw; Math.abs leaves Integer.MIN_VALUE negative, so that one
     * value yields -48. Chance tests use "chance >= randomPercent()", which passes on chance+1 of
     * the 100 rolls.
     */
    static int randomPercent() {
        return Math.abs(random.nextInt()) % 100;
    }

    /**
     * Gives 1-1000; a drop rate of 250 passes on rolls 1-250.
     */
    static int randomOneToThousand() {
        return Math.abs(random.nextInt()) % 1000 + 1;
    }

    /**
     * Redraws until it hits a member who is neither fallen nor hidden, so at least one must remain
     * or the loop does not end.
     */
    static byte randomLivingAlly() {
        byte b;
        do {
            b = (byte) (randomPercent() % 3);
        } while (GameCanvas.party[b].status == -1 || GameCanvas.party[b].status == -3);
        return b;
    }

    /**
     * Redraws until it hits an enemy still in play, so at least one must remain.
     */
    static byte randomLivingEnemy() {
        byte b;
        do {
            b = (byte) (randomPercent() % 3);
        } while (enemies[b].status == -1);
        return b;
    }

    /**
     * Maps a skill's targetType to a target and sets actionTarget: 0 gives a random enemy index, 1
     * gives 8 (all enemies), 2 a random party index, 3 gives 7 (all members). Any other type
     * returns -1 and leaves actionTarget unchanged.
     */
    static byte chooseHelperTarget(byte id) {
        if (GameCanvas.skills[id].targetType == 0) {
            actionTarget = 3;
            return randomLivingEnemy();
        } else if (GameCanvas.skills[id].targetType == 1) {
            actionTarget = 3;
            return 8;
        } else if (GameCanvas.skills[id].targetType == 2) {
            actionTarget = 2;
            return randomLivingAlly();
        } else if (GameCanvas.skills[id].targetType == 3) {
            actionTarget = 2;
            return 7;
        }
        return -1;
    }

    /**
     * Gives 0 to len-1; len must not be 0.
     */
    static byte randomBelow(byte len) {
        return (byte) (Math.abs(random.nextInt()) % len);
    }

    /**
     * Only menu 1 has an effect: it opens the command menu with the cursor at its centre.
     */
    static void openCommandMenu(int menu, int unused) {
        if (menu == 1) {
            phase = 1;
            subPhase = 3;
            menuCursor = 0;
        }
    }

    /**
     * Starts an action. The first argument is the target and the second the acting turn slot.
     */
    static void setTarget(byte target, byte actor) {
        actorIndex = actor;
        targetIndex = target;
        phase = 2;
        actionPending = true;
    }

    /**
     * Clearing actionReady stops turn selection while the result screen is shown.
     */
    static void endBattleWin() {
        actionReady = false;
        phase = 3;
        buildResult();
    }

    /**
     * Builds the reward text with '^' between entries and grants the rewards: drops go to the
     * inventory, totalGold to the player, and each member who has not fallen gains totalExp.
     */
    static void buildResult() {
        byte i;
        int b = 0;
        resultMode = 1;
        resultText = new StringBuffer("获得经验:");
        resultText.append(totalExp);
        resultText.append("^获得金钱:");
        resultText.append(totalGold);
        for (i = 0; i < dropItems.length; i++) {
            // Unfilled drop slots hold -1; the header is written before the first real drop only.
            if (dropItems[i] != -1) {
                if (b == 0) {
                    resultText.append("^获得物品:");
                    b = 1;
                }
                resultText.append(GameCanvas.items[dropItems[i]].name + "  ");
                GameCanvas.inventory.add(dropItems[i]);
            }
        }
        GameCanvas.addGold(totalGold);
        levelUpFlag = false;
        levelUpText = new StringBuffer();
        for (i = 0; i < GameCanvas.partySize; i++) {
            // Fallen members (-1) get no experience; hidden members lie beyond partySize and are
            // not visited.
            if (GameCanvas.party[i].status != -1) {
                // The first gainExp call adds the exp and raises levelUpFlag. The loop after it adds
                // nothing more and keeps calling until gainExp reports no further level, adding one
                // line per level.
                if (GameCanvas.party[i].gainExp(totalExp)) {
                    levelUpFlag = true;
                    levelUpText.append(GameCanvas.heroNames[i] + "升级到" + GameCanvas.party[i].level + "级^");
                    // skillLearnedAt gives a skill id, or a negative value when the new level
                    // teaches nothing; b is reused after serving as the header flag.
                    b = GameCanvas.party[i].skillLearnedAt(GameCanvas.party[i].level);
                    if (b >= 0) {
                        levelUpText.append("学会技能:" + GameCanvas.skills[b].name + "^");
                    }
                }
                while (GameCanvas.party[i].gainExp(0)) {
                    levelUpText.append(GameCanvas.heroNames[i] + "升级到" + GameCanvas.party[i].level + "级^");
                    b = GameCanvas.party[i].skillLearnedAt(GameCanvas.party[i].level);
                    if (b >= 0) {
                        levelUpText.append("学会技能:" + GameCanvas.skills[b].name + "^");
                    }
                }
            }
        }
    }

    /**
     * Like setTarget, but also sets the action type and skill. Used by the helper, with actor 6 as
     * the acting slot.
     */
    static void setActionTarget(byte action, byte target, byte actor, byte id) {
        actionType = action;
        actorIndex = actor;
        targetIndex = target;
        skillId = id;
        phase = 2;
        actionPending = true;
    }

    /**
     * Routes a menu choice. Page 3 is the command wheel, with item as the wheel value; page -1
     * cancels back to the wheel; pages 5 and 4 move on after an item or skill was chosen, with
     * item naming the next subPhase. menuCursor and menuScroll are reset first, so every screen
     * opens at its top or centre.
     */
    static void onMenuSelect(int item, int page) {
        menuCursor = 0;
        menuScroll = 0;
        if (page == 3) {
            switch (item) {
                case -10: //技能
                    subPhase = 4;
                    // menuCount sizes the scrolling list for onListKey and the renderers.
                    menuCount = GameCanvas.party[actorSlot].skillCount();
                    break;

                case -5:
                    GameCanvas.dialog.init("", 16246985, (byte) 0, (byte) 0, "确认", "取消", (byte) 7);
                    break;

                case 0: //普通攻击
                    // The cursor opens on the topmost enemy still in play, checking screen
                    // positions in sideSlot order.
                    actionType = 0;
                    subPhase = 1;
                    if (enemies[sideSlot[0]].status != -1) {
                        menuCursor = 0;
                    } else if (enemies[sideSlot[1]].status != -1) {
                        menuCursor = 1;
                    } else {
                        menuCursor = 2;
                    }
                    break;

                case 5: //道具
                    subPhase = 5; //物品
                    menuCount = GameCanvas.inventory.count;
                    break;

                case 10: //逃跑
                    // Escape chance is 30 + 3 per speed point above 6 + level/5, against 0-99, and
                    // only in battleMode 0. Speed 10 at level 20 gives 30+12+4 = 46, passing on 47
                    // rolls. Either way a toast appears, and the next key in onCommandKey leaves
                    // the battle or passes the turn.
                    if (30 + (GameCanvas.party[actorSlot].speed() - 6) * 3 + GameCanvas.party[actorSlot].level / 5 >= randomPercent() && battleMode == 0) {
                        escaped = true;
                        GameCanvas.showToast("逃跑成功!");
                    } else {
                        escaped = false;
                        GameCanvas.showToast("逃跑失败!");
                    }

                    break;
            }
        } else if (page == -1) { //取消
            subPhase = 3;
        } else if (page == 5) { //选择使用物品
            actionType = 2;
            // item is the subPhase to enter: 2 picks one member, 9 confirms all members, 10 picks
            // a member to revive.
            subPhase = item;
            // The cursor starts on the first member in screen order who is neither fallen nor
            // hidden, falling back to position 2.
            if (GameCanvas.party[sideSlot[0]].status == -3 || GameCanvas.party[sideSlot[0]].status == -1) {
                if (GameCanvas.party[sideSlot[1]].status == -3 || GameCanvas.party[sideSlot[1]].status == -1) {
                    menuCursor = 2;
                } else {
                    menuCursor = 1;
                }
            } else {
                menuCursor = 0;
            }
        } else if (page == 4) { //选择使用技能
            actionType = 1;
            // item 1 opens the single-enemy cursor and 2 the single-member cursor; other values
            // (8, 9) go straight to the all-target confirm screens.
            if (item == 2) { //选择给谁加Buff
                subPhase = item;
                if (GameCanvas.party[sideSlot[0]].status == -3 || GameCanvas.party[sideSlot[0]].status == -1) {
                    if (GameCanvas.party[sideSlot[1]].status == -3 || GameCanvas.party[sideSlot[1]].status == -1) {
                        menuCursor = 2;
                    } else {
                        menuCursor = 1;
                    }
                } else {
                    menuCursor = 0;
                }
            } else if (item == 1) { // 攻击
                subPhase = item;
                if (enemies[sideSlot[0]].status != -1) {
                    menuCursor = 0;
                } else if (enemies[sideSlot[1]].status != -1) {
                    menuCursor = 1;
                } else {
                    menuCursor = 2;
                }
            } else {
                subPhase = item;
            }
        }
    }

    /**
     * Only phases 1 and 3 accept keys, so presses during playback or an enemy's wait are dropped.
     */
    static void onKey(int key) {
        switch (phase) {
            case 1:
                switch (subPhase) {
                    case 1: //单敌
                        onEnemyCursorKey(key);
                        break;
                    case 2: //选择我方对象
                        onAllyCursorKey(key);
                        break;
                    case 3:
                        onCommandKey(key);
                        break;
                    case 4: //选择使用技能
                        onListKey(key, 4);
                        break;
                    case 5: //使用物品
                        onListKey(key, 5);
                        break;
                    case 7: //确认购买
                        onPurchaseKey(key);
                        break;
                    case 8:
                        onAllEnemiesKey(key);
                        break;
                    case 9:
                        onAllAlliesKey(key);
                        break;
                    case 10: //复活
                        onReviveCursorKey(key);
                        break;
                }
                break;
            case 3:
                onResultKey(key);
                break;
        }
    }

    /**
     * With a level-up pending the first key shows the level-up page; the next key closes the
     * battle.
     */
    static void onResultKey(int key) {
        if (levelUpFlag) {
            resultMode = 2;
            levelUpFlag = false;
        } else {
            exitBattle();
            GameCanvas.screenIndex = -1;
            GameCanvas.instance.refresh();
        }
    }

    /**
     * Fallen members leave the battle with 1 HP in current[0]; then GameCanvas.state and the scene
     * are switched back and lastTime is reset.
     */
    static void exitBattle() {
        int i;
        for (i = 0; i < GameCanvas.partySize; i++) {
            if (GameCanvas.party[i].status == -1) {
                GameCanvas.party[i].current[0] = 1;
            }
        }
        GameCanvas.state = 1;
        GameCanvas.changeScene(0);
        GameCanvas.lastTime = System.currentTimeMillis();
    }


    /**
     * menuCursor doubles as the screen state: 0 the offer, 1 purchase succeeded, 2 purchase
     * failed, and renderConfirm draws the matching text. Confirm on 0 or 2 calls
     * PurchaseScreen.sendLoop and moves to 1 or 2 by its result; confirm on 1 starts the wipe
     * action.
     */
    static void onPurchaseKey(int key) {
        switch (key) {
            case -7:
                onMenuSelect(3, -1);
                break;
            case -6:
            case 8://确认
                if (menuCursor == 0) {
                    //发短信
                    if (PurchaseScreen.sendLoop("10690000000", "BILLING_CODE", (byte) 1)) {
                        menuCursor = 1;
                    } else {
                        menuCursor = 2;
                    }
                } else if (menuCursor == 1) {
                    actionType = 3;
                    // Actor 0 makes phase 2 treat the wipe as a party action (actionTarget 0); 8
                    // stands for all enemies.
                    setTarget((byte) 8, (byte) 0);
                } else if (menuCursor == 2) {
                    if (PurchaseScreen.sendLoop("10690000000", "BILLING_CODE", (byte) 1)) {
                        menuCursor = 1;
                    } else {
                        menuCursor = 2;
                    }
                }
                break;
        }
    }

    /**
     * Confirm stores 7 for all members; phase 2 picks the members by the skill's or item's
     * targetType rather than by this value.
     */
    static void onAllAlliesKey(int key) {
        switch (key) {
            case -7:
                onMenuSelect(3, -1);
                break;
            case -6:
            case 8://确认
                setTarget((byte) 7, actorSlot);
                break;
        }
    }

    /**
     * Confirm stores 8 for all enemies; phase 2 picks them by targetType.
     */
    static void onAllEnemiesKey(int key) {
        switch (key) {
            case -7:
                onMenuSelect(3, -1);
                break;
            case -6:
            case 8://确认
                setTarget((byte) 8, actorSlot);
                break;
        }
    }

    /**
     * The cursor holds a screen position 0-2; confirm turns it into an enemy turn slot through
     * sideSlot plus 3, so position 0 becomes enemy 1, slot 4. Key 1 moves up and key 6 down to the
     * nearest enemy still in play, and the cursor stays put when there is none.
     */
    static void onEnemyCursorKey(int key) {
        switch (key) {
            case -7:
                onMenuSelect(3, -1);
                break;
            case -6:
            case 8://确认
                setTarget((byte) (sideSlot[menuCursor] + 3), actorSlot);
                break;
            case 1:
                if (menuCursor == 0) {
                    menuCursor = 0;
                } else if (menuCursor == 1) {
                    // From the middle, up moves only when the top enemy is in play.
                    if (enemies[sideSlot[0]].status != -1) {
                        menuCursor = 0;
                    }
                } else if (menuCursor == 2) {
                    // From the bottom, up skips an empty middle position.
                    if (enemies[sideSlot[1]].status != -1) {
                        menuCursor = 1;
                    } else if (enemies[sideSlot[0]].status != -1) {
                        menuCursor = 0;
                    }
                }
                break;
            case 6:
                if (menuCursor == 0) {
                    // From the top, down skips an empty middle position.
                    if (enemies[sideSlot[1]].status != -1) {
                        menuCursor = 1;
                    } else if (enemies[sideSlot[2]].status != -1) {
                        menuCursor = 2;
                    }
                } else if (menuCursor == 1) {
                    if (enemies[sideSlot[2]].status != -1) {
                        menuCursor = 2;
                    }
                } else if (menuCursor == 2) {
                    menuCursor = 2;
                }
                break;
        }
    }

    /**
     * Same movement over party positions, skipping fallen (-1) and hidden (-3) members; confirm
     * passes the party index from sideSlot directly, not a turn slot.
     */
    static void onAllyCursorKey(int key) {
        switch (key) {
            case -7:
                onMenuSelect(3, -1);
                break;
            case -6:
            case 8://确认
                setTarget(sideSlot[menuCursor], actorSlot);
                break;
            case 1:
                if (menuCursor == 0) {
                    menuCursor = 0;
                } else if (menuCursor == 1) {
                    if (GameCanvas.party[sideSlot[0]].status == -1 || GameCanvas.party[sideSlot[0]].status == -3) {
                    } else {
                        menuCursor = 0;
                    }
                } else if (menuCursor == 2) {
                    if (GameCanvas.party[sideSlot[1]].status == -1 || GameCanvas.party[sideSlot[1]].status == -3) {
                        if (GameCanvas.party[sideSlot[0]].status == -1 || GameCanvas.party[sideSlot[0]].status == -3) {
                        } else {
                            menuCursor = 0;
                        }
                    } else {
                        menuCursor = 1;
                    }
                }
                break;
            case 6:
                if (menuCursor == 0) {
                    if (GameCanvas.party[sideSlot[1]].status == -1 || GameCanvas.party[sideSlot[1]].status == -3) {
                        if (GameCanvas.party[sideSlot[2]].status == -1 || GameCanvas.party[sideSlot[2]].status == -3) {
                        } else {
                            menuCursor = 2;
                        }
                    } else {
                        menuCursor = 1;
                    }
                } else if (menuCursor == 1) {
                    if (GameCanvas.party[sideSlot[2]].status == -1 || GameCanvas.party[sideSlot[2]].status == -3) {
                    } else {
                        menuCursor = 2;
                    }
                } else if (menuCursor == 2) {
                    menuCursor = 2;
                }
                break;
        }
    }

    /**
     * Like onAllyCursorKey but skips only hidden members (-3), so fallen members can be picked for
     * a revive item.
     */
    static void onReviveCursorKey(int key) {
        switch (key) {
            case -7:
                onMenuSelect(3, -1);
                break;
            case -6:
            case 8://确认
                setTarget(sideSlot[menuCursor], actorSlot);
                break;
            case 1:
                if (menuCursor == 0) {
                    menuCursor = 0;
                } else if (menuCursor == 1) {
                    if (GameCanvas.party[sideSlot[0]].status == -3) {
                    } else {
                        menuCursor = 0;
                    }
                } else if (menuCursor == 2) {
                    if (GameCanvas.party[sideSlot[1]].status == -3) {
                        if (GameCanvas.party[sideSlot[0]].status == -3) {
                        } else {
                            menuCursor = 0;
                        }
                    } else {
                        menuCursor = 1;
                    }
                }
                break;
            case 6:
                if (menuCursor == 0) {
                    if (GameCanvas.party[sideSlot[1]].status == -3) {
                        if (GameCanvas.party[sideSlot[2]].status == -3) {
                        } else {
                            menuCursor = 2;
                        }
                    } else {
                        menuCursor = 1;
                    }
                } else if (menuCursor == 1) {
                    if (GameCanvas.party[sideSlot[2]].status == -3) {
                    } else {
                        menuCursor = 2;
                    }
                } else if (menuCursor == 2) {
                    menuCursor = 2;
                }
                break;
        }
    }

    /**
     * Moves to the next turnOrder entry; update makes the choice on its next run.
     */
    static void advanceTurn() {
        actionReady = true;
        actionTick++;
    }

    static void onCommandKey(int key) {
        // A toast on the wheel comes from the escape attempt; the key that dismisses it also
        // leaves the battle or passes the turn.
        if (GameCanvas.toastVisible) {
            GameCanvas.toastVisible = false;
            if (escaped) {
                exitBattle();
            } else {
                advanceTurn();
            }
            return;
        }
        // The wheel values are 0 centre, -10 left (skills), 10 right (escape), -5 up and 5 down
        // (items). The arms are reached only through the centre: key 2 subtracts 10 unless the
        // cursor is on -5, 5 or -10, so 0 goes to -10 and 10 goes to 0, while -5 stays.
        switch (key) {
            case -6:
            case 8://确认
                onMenuSelect(menuCursor, 3);
                break;
            case 2:
                if (menuCursor == -5) {
                } else if (menuCursor == 5) {
                } else if (menuCursor == -10) {
                } else {
                    menuCursor -= 10;
                }
                break;
            case 5:
                if (menuCursor == -5) {
                } else if (menuCursor == 5) {
                } else if (menuCursor == 10) {
                } else {
                    menuCursor += 10;
                }
                break;
            // Keys 1 and 6 move by 5 the same way and are blocked on the left and right arms.
            case 1:
                if (menuCursor == -10) {
                } else if (menuCursor == 10) {
                } else if (menuCursor == -5) {
                } else {
                    menuCursor -= 5;
                }
                break;
            case 6:
                if (menuCursor == -10) {
                } else if (menuCursor == 10) {
                } else if (menuCursor == 5) {
                } else {
                    menuCursor += 5;
                }
                break;
        }
    }

    /**
     * Shared by the skill list (type 4) and the item list (type 5); a visible toast takes the
     * first key press.
     */
    static void onListKey(int key, int type) {
        if (GameCanvas.toastVisible) {
            GameCanvas.toastVisible = false;
            return;
        }
        byte spell;
        switch (key) {
            case -7:
                onMenuSelect(3, -1);
                break;
            case -6:
            case 8://确认
                if (type == 4) {
                    spell = GameCanvas.party[actorSlot].skills[menuCursor];
                    // A skill entry of 100 is passed over on confirm, and renderSkillMenu shows no
                    // description for it.
                    if (spell == 100) {
                        break;
                    }
                    if (GameCanvas.party[actorSlot].hasMp(GameCanvas.skills[spell].mpCost)) {
                        // targetType chooses the next screen: 0 the enemy cursor, 1 the
                        // all-enemies confirm, 2 the member cursor or the only member directly, 3
                        // the all-members confirm.
                        if (GameCanvas.skills[spell].targetType == 0) {
                            skillId = spell;
                            onMenuSelect(1, 4);
                        } else if (GameCanvas.skills[spell].targetType == 1) {
                            skillId = spell;
                            onMenuSelect(8, 4);
                        } else if (GameCanvas.skills[spell].targetType == 2) {
                            actionType = 1;
                            // A one-member party skips the cursor and targets member 0.
                            if (GameCanvas.partySize == 1) {
                                skillId = spell;
                                setTarget((byte) 0, actorSlot);
                                return;
                            } else {
                                skillId = spell;
                                onMenuSelect(2, 4);
                            }
                        } else if (GameCanvas.skills[spell].targetType == 3) {
                            skillId = spell;
                            onMenuSelect(9, 4);
                        }
                    } else {
                        GameCanvas.showToast("魔法值不够");
                    }
                } else if (type == 5) {
                    // -1 marks an empty inventory slot.
                    if (GameCanvas.inventory.itemIds[menuCursor] == -1) {
                        break;
                    }
                    actionType = 2;
                    if (GameCanvas.items[GameCanvas.inventory.itemIds[menuCursor]].targetType == 2) {
                        if (GameCanvas.partySize == 1) {
                            skillId = GameCanvas.inventory.itemIds[menuCursor];
                            setTarget((byte) 0, actorSlot);
                            return;
                        } else {
                            skillId = GameCanvas.inventory.itemIds[menuCursor];
                            // Revive items (effectType 10) use the cursor that lets fallen members
                            // be picked.
                            if (GameCanvas.items[skillId].effectType == 10) {
                                onMenuSelect(10, 5);
                            } else {
                                onMenuSelect(2, 5);
                            }
                        }
                    } else if (GameCanvas.items[GameCanvas.inventory.itemIds[menuCursor]].targetType == 3) {
                        skillId = GameCanvas.inventory.itemIds[menuCursor];
                        onMenuSelect(9, 5);
                    } else {
                        GameCanvas.showToast("此处不能使用该物品");
                    }
                }
                break;
            case 1:
                // menuScroll is the first visible row; moving up from it scrolls the window by
                // one, but not below 0.
                if (menuCursor == menuScroll) {
                    if (menuScroll == 0) {
                        menuScroll = 0;
                    } else {
                        menuScroll--;
                    }
                }
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = 0;
                }
                break;

            case 6:
                // menuVisible comes from the last render, so the list must have been drawn before
                // keys scroll it. With 5 entries and 3 visible, down from cursor 2 at scroll 0
                // sets scroll 1 and cursor 3; at scroll 2 the window stays and the cursor stops at
                // 4.
                if (menuCursor == menuScroll + menuVisible - 1) {
                    if (menuScroll == menuCount - menuVisible) {
                        menuScroll = (byte)(menuCount - menuVisible);
                    } else {
                        menuScroll++;
                    }
                }
                menuCursor++;
                if (menuCursor == menuCount) {
                    menuCursor--;
                }
                break;
        }
    }

    /**
     * Each frame updates the state first, unless GameCanvas is paused, then draws. shakeY shifts
     * the whole frame 4 px up or down on alternate frames; shakeX shifts only the phase 2 layer
     * sideways.
     */
    static void render(Graphics g) {
        if (!GameCanvas.paused) {
            update();
        }
        if (shakeY > 0) {
            if (shakeY % 2 == 0) {
                g.translate(0, -4);
            } else {
                g.translate(0, 4);
            }
        }
        drawBackground(g);
        switch (phase) {
            case 1: //选指令阶段
                drawCommandPhase(g);
                break;
            case 2: //动作阶段
                if (shakeX > 0) {
                    if (shakeX % 2 == 0) {
                        g.translate(-4, 0);
                    } else {
                        g.translate(4, 0);
                    }
                }
                renderEffects(g);
                // The shifts are undone after drawing and the counters count down here, so a shake
                // lasts as many phase 2 frames as its value.
                if (shakeX > 0) {
                    if (shakeX % 2 == 0) {
                        g.translate(4, 0);
                    } else {
                        g.translate(-4, 0);
                    }
                    shakeX--;
                }
                if (shakeY > 0) {
                    if (shakeY % 2 == 0) {
                        g.translate(0, 4);
                    } else {
                        g.translate(0, -4);
                    }
                    shakeY--;
                }
                break;
            case 3:
                renderWin(g);
                break;
            case 4:
                drawUnits(g);
                drawStatusIcons(g);
                break;
        }
    }

    /**
     * Advances the action script by one op when allowed. Ops that clear advanceScript hold the
     * script until their completion check passes.
     */
    static void runScript() {
        // Ops that hold the script clear advanceScript; a completion check in update or
        // renderEffects sets it again.
        if (!advanceScript) {
            return;
        }
        // scriptPos starts at -1, so the first call reads entry 0.
        scriptPos++;
        scriptOp = nextScriptByte();
        // Past the end: the action is over and advanceTurn hands control back to turn selection in
        // update.
        if (scriptOp == -1) { //动画结束
            advanceTurn();
            return;
        }
        // Script bytes are indices into the table: skillCodes gives the op kind and skillArgs its
        // argument. Ops that need more data also take the next script entry and read that entry's
        // code and argument as plain numbers.
        scriptOpKind = skillCodes[scriptOp];
        switch (skillCodes[scriptOp]) {
            case 0:
                // Ops 0-3 only load counters that render and drawBackground count down:
                // shakeFrames alternates full-screen colours, shakeX and shakeY move the picture,
                // flashFrames blanks it.
                shakeFrames = skillArgs[scriptOp];
                break;

            case 1:
                shakeX = skillArgs[scriptOp];
                break;

            case 2:
                shakeY = skillArgs[scriptOp];
                break;

            case 3:
                flashFrames = skillArgs[scriptOp];
                break;

            // Plays skillAnim on the target and holds the script until renderEffects sees it end.
            // Party targets use the party home positions (targetX/targetY), enemies the
            // unitX/unitY positions; for items and healing skills targetIndex is a party index.
            case 5:
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                if (actionTarget == 1 || actionTarget == 2) {
                    skillAnim.x = targetX[targetIndex];
                    skillAnim.y = targetY[targetIndex];
                } else if (actionTarget == 0) {
                    if (actionType == 2 || (actionType == 1 && (GameCanvas.skills[skillId].targetType == 2 || GameCanvas.skills[skillId].targetType == 3))) {
                        skillAnim.x = targetX[targetIndex];
                        skillAnim.y = targetY[targetIndex];
                    } else {
                        skillAnim.x = unitX[targetIndex];
                        skillAnim.y = unitY[targetIndex];
                    }
                } else if (actionTarget == 3) {
                    skillAnim.x = unitX[targetIndex];
                    skillAnim.y = unitY[targetIndex];
                }
                advanceScript = false;
                break;

            // Starts the actor's animation without holding the script; effectPending 0 makes
            // renderEffects return it to action 0 when it ends.
            case 6:
                if (actionTarget == 0) {
                    GameCanvas.party[actorIndex].sprite.setAction(skillArgs[scriptOp], true, true);
                } else if (actionTarget == 2 || actionTarget == 3) {
                    GameCanvas.helpers[allyIndex].sprite.setAction(skillArgs[scriptOp], true, true);
                }
                effectPending = 0;
                break;

            // Overlay over every enemy in play (effectKind 1), running alongside the ops that
            // follow.
            case 7:
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                effectKind = 1;
                break;

            // Actor animation held until update's check for this kind sees it end.
            case 8:
            case 40:
                if (actionTarget == 0) {
                    GameCanvas.party[actorIndex].sprite.setAction(skillArgs[scriptOp], true, false);
                } else if (actionTarget == 1) {
                    enemies[actorIndex].sprite.setAction(skillArgs[scriptOp], true, false);
                } else if (actionTarget == 2 || actionTarget == 3) {
                    GameCanvas.helpers[allyIndex].sprite.setAction(skillArgs[scriptOp], true, false);
                }
                advanceScript = false;
                break;

            case 9:
                if (actionTarget == 0 || actionTarget == 3) {
                    enemies[targetIndex].sprite.setAction(skillArgs[scriptOp], true, false);
                } else if (actionTarget == 1) {
                    GameCanvas.party[targetIndex].sprite.setAction(skillArgs[scriptOp], true, false);
                }
                advanceScript = false;
                break;

            // Moves the actor beside its target: party members and the helper to skillX/skillY,
            // enemies to itemX/itemY.
            case 11:
                if (actionTarget == 0) {
                    GameCanvas.party[actorIndex].sprite.x = skillX[targetIndex];
                    GameCanvas.party[actorIndex].sprite.y = skillY[targetIndex];
                } else if (actionTarget == 1) {
                    enemies[actorIndex].sprite.x = itemX[targetIndex];
                    enemies[actorIndex].sprite.y = itemY[targetIndex];
                } else if (actionTarget == 3) {
                    GameCanvas.helpers[allyIndex].sprite.x = skillX[targetIndex];
                    GameCanvas.helpers[allyIndex].sprite.y = skillY[targetIndex];
                }
                break;

            // Party actors return to targetX/targetY, enemies to unitX/unitY and the helper to
            // 170,152, where startBattleFromData placed it.
            case 12: //回到原位
                if (actionTarget == 0) {
                    GameCanvas.party[actorIndex].sprite.x = targetX[actorIndex];
                    GameCanvas.party[actorIndex].sprite.y = targetY[actorIndex];
                } else if (actionTarget == 1) {
                    enemies[actorIndex].sprite.x = unitX[actorIndex];
                    enemies[actorIndex].sprite.y = unitY[actorIndex];
                } else if (actionTarget == 3) {
                    GameCanvas.helpers[allyIndex].sprite.x = 170;
                    GameCanvas.helpers[allyIndex].sprite.y = 152;
                }
                break;

            // The argument indexes slotOffsetX/Y, so it must be 0 or 1.
            case 13:
                if (actionTarget == 0) {
                    GameCanvas.party[actorIndex].sprite.x = slotOffsetX[skillArgs[scriptOp]];
                    GameCanvas.party[actorIndex].sprite.y = slotOffsetY[skillArgs[scriptOp]];
                }
                break;

            // One floating number at the target, drawn by effectTiming 0 for six frames while the
            // script goes on.
            case 14: //显示数值
                animFrame = 0;
                if (actionTarget == 0 || actionTarget == 2 || actionTarget == 3) {
                    effectX = sprX[targetIndex];
                    effectY = sprY[targetIndex];
                } else if (actionTarget == 1) {
                    effectX = menuX[targetIndex];
                    effectY = menuY[targetIndex];
                }
                effectTiming = 0;
                break;

            // The number is drawn by renderEffects' cases 15 and 16, which release the script
            // after six frames.
            case 15:
            case 16:
                animFrame = 0;
                if (actionTarget == 0 || actionTarget == 2 || actionTarget == 3) {
                    effectX = menuX[targetIndex];
                    effectY = menuY[targetIndex];
                }
                advanceScript = false;
                break;

            // Removes one unit: an enemy leaves the turn order and the count of enemies in play; a
            // party member falls, and state 19 is set when none remain.
            case 20:
                if (actionTarget == 0) {
                    enemies[targetIndex].status = -1;
                    removeTurn((byte) (targetIndex + 3));
                    aliveCount--;
                } else if (actionTarget == 1) {
                    GameCanvas.party[targetIndex].status = -1;
                    GameCanvas.party[targetIndex].sprite.setAction(3, true, true);
                    remainingAllies--;
                    if (remainingAllies == 0) {
                        GameCanvas.state = 19;
                    }
                }
                break;

            // Animation over every living member (21) or every enemy in play (37), held until it
            // ends.
            case 21:
            case 37:
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                advanceScript = false;
                break;

            case 22:
                enemies[targetIndex].status = 0;
                break;

            // Group number displays over all living members, released by renderEffects after six
            // frames.
            case 23:
            case 24:
                animFrame = 0;
                advanceScript = false;
                break;

            // Like op 6, but the actor is not returned to action 0 afterwards.
            case 25:
                if (actionTarget == 0) {
                    GameCanvas.party[actorIndex].sprite.setAction(skillArgs[scriptOp], true, true);
                } else if (actionTarget == 2 || actionTarget == 3) {
                    GameCanvas.helpers[allyIndex].sprite.setAction(skillArgs[scriptOp], true, true);
                }
                break;
            // 27 anchors skillAnim on a party home position and 28 on an enemy position;
            // effectKind 0 plays it as a free overlay.
            case 27:
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                skillAnim.x = targetX[targetIndex];
                skillAnim.y = targetY[targetIndex];
                effectKind = 0;
                break;

            case 28:
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                skillAnim.x = unitX[targetIndex];
                skillAnim.y = unitY[targetIndex];
                effectKind = 0;
                break;

            // Takes two entries: this entry's argument is the animation, and the next entry's code
            // and argument are an x,y offset from the party actor's sprite. scriptOpKind stays 29,
            // so update waits on the actor's animation.
            case 29:
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                advanceScript = false;
                scriptPos++;
                scriptOp = nextScriptByte();
                if (actionTarget == 0) {
                    skillAnim.x = (skillCodes[scriptOp]) + GameCanvas.party[actorIndex].sprite.x;
                    skillAnim.y = (skillArgs[scriptOp]) + GameCanvas.party[actorIndex].sprite.y;
                }
                scriptOpKind = 29;
                effectKind = 0;
                break;

            // The next entry's code is a frame count for update's countdown; the overlay plays
            // over every enemy in play (effectKind 1).
            case 30:
                scriptOpKind = 30;
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                scriptPos++;
                scriptOp = nextScriptByte();
                animFrame = skillCodes[scriptOp];
                effectKind = 1;
                advanceScript = false;
                break;
            // Plays the defeat animation when any unit is flagged; renderEffects draws it over
            // each flagged enemy and releases the script when it ends. With nothing flagged the
            // script is not held.
            case 31: //敌人死亡动画
                for (int i = 0; i < 3; i++) {
                    if (defeated[i]) {
                        skillAnim.setAction(skillArgs[scriptOp], true, true);
                        advanceScript = false;
                    }
                }
                break;

            // Takes every flagged enemy out of play and out of turnOrder; removeTurn keeps
            // actionTick on the acting entry.
            case 32:
                for (int i = 0; i < 3; i++) {
                    if (defeated[i]) {
                        enemies[i].status = -1;
                        removeTurn((byte) (i + 3));
                        aliveCount--;
                    }
                }
                break;

            // Party counterpart of op 32, which also starts each fallen member's animation from
            // the argument.
            case 33:
                for (int i = 0; i < 3; i++) {
                    if (defeated[i]) {
                        GameCanvas.party[i].status = -1;
                        GameCanvas.party[i].sprite.setAction(skillArgs[scriptOp], true, true);
                        remainingAllies--;
                        if (remainingAllies == 0) {
                            GameCanvas.state = 19;
                        }
                    }
                }
                break;

            // The next entry gives the animation's offset from screen point 120,112.
            case 34:
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                scriptPos++;
                scriptOp = nextScriptByte();
                skillAnim.x = skillCodes[scriptOp] + 120;
                skillAnim.y = skillArgs[scriptOp] + 112;
                effectKind = 0;
                break;

            // Starts an animation on every enemy in play; update's case 35 releases the script.
            case 35:
                for (int i = 0; i < 3; i++) {
                    if (enemies[i].status != -1) {
                        enemies[i].sprite.setAction(skillArgs[scriptOp], true, true);
                    }
                }
                advanceScript = false;
                break;

            // Shows effectValue over every enemy in play (effectTiming 1) without holding the
            // script.
            case 36:
                animFrame = 0;
                effectTiming = 1;
                break;

            // Cut-in: skillAnim at 0,93 while renderEffects slides in the actor's portrait and
            // types the skill name.
            case 38:
                animFrame = 0;
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                skillAnim.x = 0;
                skillAnim.y = 120 - 30 + 3;
                advanceScript = false;
                break;

            // Three entries: the animation, an offset from 120,112 in the next entry, and a frame
            // count in the entry after that.
            case 39:
                scriptOpKind = 39;
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                scriptPos++;
                scriptOp = nextScriptByte();
                skillAnim.x = (skillCodes[scriptOp]) + 120;
                skillAnim.y = (skillArgs[scriptOp]) + 112;
                scriptPos++;
                scriptOp = nextScriptByte();
                animFrame = skillCodes[scriptOp];
                effectKind = 0;
                advanceScript = false;
                break;

            // Party actor animation plus a frame count from the next entry; effectPending returns
            // the actor to action 0 when it ends.
            case 41:
                scriptOpKind = 41;
                if (actionTarget == 0) {
                    GameCanvas.party[actorIndex].sprite.setAction(skillArgs[scriptOp], true, true);
                }
                scriptPos++;
                scriptOp = nextScriptByte();
                animFrame = skillCodes[scriptOp];
                effectPending = 0;
                advanceScript = false;
                break;
            // The next entry gives an offset from the party actor's home position; update waits on
            // the actor's animation (kind 42).
            case 42:
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                advanceScript = false;
                scriptPos++;
                scriptOp = nextScriptByte();
                if (actionTarget == 0) {
                    skillAnim.x = skillCodes[scriptOp] + targetX[actorIndex];
                    skillAnim.y = skillArgs[scriptOp] + targetY[actorIndex];
                }
                scriptOpKind = 42;
                effectKind = 0;
                break;

            // Fixed cast: party actor action 4 and skillAnim action 33 at castOffset from the
            // actor's home, held like op 29.
            case 43:
                GameCanvas.party[actorIndex].sprite.setAction(4, true, true);
                skillAnim.setAction(33, true, true);
                skillAnim.x = castOffsetX[actorIndex] + targetX[actorIndex];
                skillAnim.y = castOffsetY[actorIndex] + targetY[actorIndex];
                effectKind = 0;
                scriptOpKind = 29;
                advanceScript = false;
                break;
            // Consumes the next entry as a frame count. For party actions targetIndex may still be
            // a turn slot here, so it is reduced to an enemies index.
            case 44:
                scriptOpKind = 44;
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                if (actionTarget == 1 || actionTarget == 2) {
                    skillAnim.x = targetX[targetIndex];
                    skillAnim.y = targetY[targetIndex];
                } else if (actionTarget == 0) {
                    if (actionType == 2) {
                        skillAnim.x = targetX[targetIndex];
                        skillAnim.y = targetY[targetIndex];
                    } else {
                        if (targetIndex > 2) {
                            targetIndex -= 3;
                        }
                        skillAnim.x = unitX[targetIndex];
                        skillAnim.y = unitY[targetIndex];
                    }
                } else if (actionTarget == 3) {
                    skillAnim.x = unitX[targetIndex];
                    skillAnim.y = unitY[targetIndex];
                }
                scriptPos++;
                scriptOp = nextScriptByte();
                animFrame = skillCodes[scriptOp];
                effectKind = 0;
                advanceScript = false;
                break;
            // Sets a status on a party target for 3 round ticks unless the hit missed or the
            // target holds status 1 or 2. effectAnims[targetIndex] gets a fresh sprite with action
            // status-1, which drawStatusIcons draws.
            case 45: //单体添加状态
                if (effectValue != 0 && GameCanvas.party[targetIndex].status != 1 && GameCanvas.party[targetIndex].status != 2) {
                    GameCanvas.party[targetIndex].status = skillArgs[scriptOp];
                    GameCanvas.party[targetIndex].statusTurns = 3;
                    effectAnims[targetIndex] = new AnimatedSprite(stateAnimSet, stateImages);
                    effectAnims[targetIndex].setAction(GameCanvas.party[targetIndex].status - 1, true, true);
                }
                break;
            // Enemy version, storing its icon in effectAnims[targetIndex + 3].
            case 46: //单体添加状态
                if (effectValue != 0 && enemies[targetIndex].status != 1 && enemies[targetIndex].status != 2) {
                    enemies[targetIndex].status = skillArgs[scriptOp];
                    enemies[targetIndex].statusTurns = 3;
                    effectAnims[targetIndex + 3] = new AnimatedSprite(stateAnimSet, stateImages);
                    effectAnims[targetIndex + 3].setAction(enemies[targetIndex].status - 1, true, true);
                }
                break;

            // All members who are neither fallen, hidden, nor already holding status 1 or 2.
            case 47: //全体添加状态
                if (effectValue != 0) {
                    for (int i = 0; i < 3; i++) {
                        if (GameCanvas.party[i].status != -1 && GameCanvas.party[i].status != -3 && GameCanvas.party[i].status != 1 && GameCanvas.party[i].status != 2) {
                            GameCanvas.party[i].status = skillArgs[scriptOp];
                            GameCanvas.party[i].statusTurns = 3;
                            effectAnims[i] = new AnimatedSprite(stateAnimSet, stateImages);
                            effectAnims[i].setAction(GameCanvas.party[i].status - 1, true, true);
                        }
                    }
                }
                break;

            // All enemies in play that do not hold status 1 or 2.
            case 48: //全体添加状态
                if (effectValue != 0) {
                    for (int i = 0; i < 3; i++) {
                        if (enemies[i].status != -1 && enemies[i].status != 1 && enemies[i].status != 2) {
                            enemies[i].status = skillArgs[scriptOp];
                            enemies[i].statusTurns = 3;
                            effectAnims[i + 3] = new AnimatedSprite(stateAnimSet, stateImages);
                            effectAnims[i + 3].setAction(enemies[i].status - 1, true, true);
                        }
                    }
                }
                break;

            // Clears the target's status only when it equals the argument, and only on a hit.
            case 49: //单体去除状态
                if (effectValue != 0 && GameCanvas.party[targetIndex].status == skillArgs[scriptOp]) {
                    GameCanvas.party[targetIndex].status = 0;
                    GameCanvas.party[targetIndex].statusTurns = 0;
                }
                break;

            case 50: //全体去除状态
                if (effectValue != 0) {
                    for (int i = 0; i < 3; i++) {
                        if (GameCanvas.party[i].status == skillArgs[scriptOp]) {
                            GameCanvas.party[i].status = 0;
                            GameCanvas.party[i].statusTurns = 0;
                        }
                    }
                }
                break;

            // Shows 15 at the actor, the amount phase 2 takes for status 1: menuX for a party
            // actor, sprX for an enemy. It overwrites effectValue.
            case 51:
                effectValue = 15;
                animFrame = 0;
                effectTiming = 0;
                if (actionTarget == 0) {
                    effectX = menuX[actorIndex];
                    effectY = menuY[actorIndex];
                } else if (actionTarget == 1) {
                    effectX = sprX[actorIndex];
                    effectY = sprY[actorIndex];
                }
                break;

            // Number display over every living member (effectTiming 2) without holding the script.
            case 52:
                effectTiming = 2;
                break;

            // The next entry's code is a frame count; the overlay plays over each living member
            // (effectKind 2).
            case 53:
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                scriptPos++;
                scriptOp = nextScriptByte();
                animFrame = skillCodes[scriptOp];
                effectKind = 2;
                advanceScript = false;
                break;

            // Party-wide animation, released by update's case 54.
            case 54:
                for (int i = 0; i < 3; i++) {
                    if (GameCanvas.party[i].status == -1 || GameCanvas.party[i].status == -3) {
                        continue;
                    }
                    GameCanvas.party[i].sprite.setAction(skillArgs[scriptOp], true, true);
                }
                advanceScript = false;
                break;

            // Revives the target member and counts it back into remainingAllies.
            case 55:
                GameCanvas.party[targetIndex].status = 0;
                GameCanvas.party[targetIndex].sprite.setAction(0, true, true);
                remainingAllies++;
                break;

            // The next entry gives an offset from the party actor's home; renderEffects releases
            // the script when the animation ends.
            case 56:
                skillAnim.setAction(skillArgs[scriptOp], true, true);
                scriptPos++;
                scriptOp = nextScriptByte();
                if (actionTarget == 0) {
                    skillAnim.x = skillCodes[scriptOp] + targetX[actorIndex];
                    skillAnim.y = skillArgs[scriptOp] + targetY[actorIndex];
                }
                scriptOpKind = 56;
                advanceScript = false;
                break;

            // Hit animation on the target, held until update's case 57 sees it end.
            case 57:
                if (actionTarget == 0 || actionTarget == 3) {
                    enemies[targetIndex].sprite.setAction(skillArgs[scriptOp], true, false);
                } else if (actionTarget == 1) {
                    GameCanvas.party[targetIndex].sprite.setAction(skillArgs[scriptOp], true, false);
                }
                advanceScript = false;
                break;

            case 58:
                for (int i = 0; i < 3; i++) {
                    if (enemies[i].status != -1) {
                        enemies[i].sprite.setAction(skillArgs[scriptOp], true, true);
                    }
                }
                advanceScript = false;
                break;

            case 59: //设置等待计数
                cooldown = skillArgs[scriptOp];
                advanceScript = false;
                break;
        }
    }

    /**
     * turn must be in turnOrder; a missing one gives index -1.
     */
    static void removeTurn(byte turn) {
        byte index = indexOfTurn(turn);
        // The entries after it move forward, the acting one among them when it came later.
        if (index < actionTick) {
            // Example: turnOrder 0,3,1,4 with actionTick 2 (member 1 acting); removing 3 at index
            // 1 makes it 0,1,4 and actionTick 1, so the next advanceTurn still reaches enemy 4.
            actionTick--;
        }
        for (byte i = index; i < turnOrder.length - 1; i++) {
            turnOrder[i] = turnOrder[i + 1];
        }
        turnOrder[turnOrder.length - 1] = -1;
    }

    /**
     * Position of turn in turnOrder, or -1 if absent.
     */
    static byte indexOfTurn(byte turn) {
        for (byte i = 0; i < turnOrder.length; i++) {
            if (turnOrder[i] == turn) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 once scriptPos passes the end, which runScript treats as the end of the action.
     */
    static byte nextScriptByte() {
        return (currentScript.length <= scriptPos) ? (byte) -1 : currentScript[scriptPos];
    }

    static void drawBackground(Graphics g) {
        // shakeFrames comes first, then flashFrames; while either runs, the background, status
        // panel and turn highlight are not drawn.
        if (shakeFrames > 0) {
            if (shakeFrames % 2 == 0) {
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
            } else {
                g.setColor(16711680);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
            }
            shakeFrames--;
        } else if (flashFrames > 0) {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
            flashFrames--;
        } else {
            g.drawImage(background, 0, 0, 0);
            drawStatusPanel(g);
            // The waiting member's panel box blinks: flashFrame cycles 0-5 and the box is drawn on
            // 0-2.
            if (pendingSlot >= 0 && flashFrame < 3) {
                g.setColor(16711680);
                g.drawRect(20 + slotSpacing * pendingSlot, 235, 44, 51);
                g.drawRect(20 + slotSpacing * pendingSlot - 1, 234, 46, 53);
            }
            flashFrame++;
            flashFrame = (byte) (flashFrame % 6);
        }
    }

    static void drawStatusPanel(Graphics g) {
        int i;
        // Tiles frame 10 in a 5 by 2 grid of 56-pixel cells from y 222, then draws the panel
        // border pieces translated to y 221.
        for (i = 0; i < 5; i++) {
            for (int j = 0; j < 2; j++) {
                menuRenderer.drawFrame(g, 10, i * 56, j * 56 + 222, 0, false);
            }
        }
        g.translate(0, 221);
        menuRenderer.drawFrame(g, 6, 0, 0, 0, false);
        menuRenderer.drawScaledFrame(g, 6, 240, 99, 40, 3);
        menuRenderer.drawScaledFrame(g, 6, 0, 99, 36, 1);
        menuRenderer.drawScaledFrame(g, 6, 240, 0, 24, 2);
        menuRenderer.drawFrame(g, 7, 8, 0, 0, false);
        menuRenderer.drawScaledFrame(g, 7, 8, 99, 36, 3);
        menuRenderer.drawFrame(g, 8, 0, 9, 0, false);
        menuRenderer.drawScaledFrame(g, 8, 240, 9, 24, 2);
        g.translate(0, -221);
        menuRenderer.drawFrame(g, 9, 220, 227, 0, false);
        menuRenderer.drawScaledFrame(g, 9, 5, 301, 0, 3);

        int barY = 288;
        int startX = 42;
        int interval = 80;
        int digitHeight = 7;
        for (i = 0; i < GameCanvas.partySize; i++) {
            // Hidden members get no box or numbers.
            if (GameCanvas.party[i].status == -3) {
                continue;
            }
            g.setColor(6040576);
            g.drawRect(20 + slotSpacing * i, 235, 44, 51);
            g.setClip(20 + slotSpacing * i + 1, 236, 43, 50);
            g.drawImage(GameCanvas.portraits[i], 20 + slotSpacing * i - shadowX[i] + 1, 235 - shadowY[i] + 1, 0);
            // mh and mp are half the width of the "current/max" text: (digits(cur)*7 + 6 +
            // digits(max)*7)/2, so 85 of 120 gives (14+6+21)/2 = 20. The larger half is used for
            // both rows so the bars line up.
            byte mh = (byte) ((byte) (digitCount(GameCanvas.party[i].current[0]) * digitHeight + 6 + digitCount(GameCanvas.party[i].maxHp) * digitHeight) >> 1);
            byte mp = (byte) ((byte) (digitCount(GameCanvas.party[i].current[1]) * digitHeight + 6 + digitCount(GameCanvas.party[i].maxMp) * digitHeight) >> 1);
            if (mh < mp) {
                mh = mp;
            } else {
                mp = mh;
            }
            drawNumber(g, GameCanvas.party[i].current[0], GameCanvas.party[i].maxHp, startX + interval * i + mh, barY, digitHeight);
            drawNumber(g, GameCanvas.party[i].current[1], GameCanvas.party[i].maxMp, startX + interval * i + mp, barY + 11, digitHeight);
            g.setColor(8454144);
            g.fillRect(startX + interval * i - mh, barY + 9, (mh << 1), 1);
            g.setColor(1606845);
            g.fillRect(startX + interval * i - mp, barY + 21, (mp << 1), 1);
            // Width is 2*mh*current/maxHp in 24-bit fixed point. With mh 20 and 60 of 120:
            // 671088640/120 = 5592405, *60 = 335544300, >>24 = 19, one short of half through
            // truncation, so full HP is set to 2*mh exactly. Width is kept at 1 or more.
            int hpWidth = (mh << 25) / GameCanvas.party[i].maxHp * GameCanvas.party[i].current[0] >> 24;
            if (GameCanvas.party[i].maxHp == GameCanvas.party[i].current[0]) {
                hpWidth = (mh << 1);
            }
            if (hpWidth <= 0) {
                hpWidth = 1;
            }
            g.setColor(15010563);
            g.fillRect(startX + interval * i - mh, barY + 7, hpWidth, 2);
            // Same calculation for MP.
            int mpWidth = (mp << 25) / GameCanvas.party[i].maxMp * GameCanvas.party[i].current[1] >> 24;
            if (GameCanvas.party[i].maxMp == GameCanvas.party[i].current[1]) {
                mpWidth = (mp << 1);
            }
            if (mpWidth <= 0) {
                mpWidth = 1;
            }
            g.setColor(43262);
            g.fillRect(startX + interval * i - mp, barY + 19, mpWidth, 2);
        }
    }

    /**
     * 0 counts as one digit; a negative value gives 0.
     */
    static byte digitCount(int n) {
        byte i = 0;
        if (n == 0) {
            return 1;
        }
        while (n > 0) {
            n /= 10;
            i++;
        }
        return i;
    }

    /**
     * Draws n1, separator frame 11, n2, ending at x: n2's digits step left from x-h, then the
     * separator, then n1. With h 7, 85 and 120 this puts 0, 2, 1 at x-7, x-14, x-21, the separator
     * at x-28, and 5, 8 at x-35, x-42. A value of 0 or less draws a single 0.
     */
    static void drawNumber(Graphics g, int n1, int n2, int x, int y, int h) {
        byte j = (byte) 1;
        if (n2 <= 0) {
            drawClippedImage(g, GameCanvas.digitImage, (byte) 0, x - j * h, y, h, 7);
            j++;
        } else {
            while (n2 > 0) {
                byte digit = (byte) (n2 % 10);
                drawClippedImage(g, GameCanvas.digitImage, digit, x - j * h, y, h, 7);
                n2 /= 10;
                j++;
            }
        }
        g.setClip(0, 0, 240, 320);
        menuRenderer.drawScaledFrame(g, 11, x - j * h, y, 0, 0);
        byte k = (byte) (j + 1);
        if (n1 <= 0) {
            drawClippedImage(g, GameCanvas.digitImage, (byte) 0, x - k * h, y, h, 7);
            k++;
        } else {
            while (n1 > 0) {
                byte digit = (byte) (n1 % 10);
                drawClippedImage(g, GameCanvas.digitImage, digit, x - k * h, y, h, 7);
                n1 /= 10;
                k++;
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    static void drawCommandPhase(Graphics g) { //画选择界面
        drawUnits(g);
        // blinkToggle flips between 0 and 1 each frame and nudges the cursor by one pixel.
        blinkToggle = (byte) (blinkToggle + 1);
        blinkToggle = (byte) (blinkToggle % 2);
        drawStatusIcons(g);
        switch (subPhase) {
            case 1:
                renderEnemyCursor(g);
                break;
            case 2:
            case 10:
                renderAllyCursor(g);
                break;
            case 3:
                renderCommandWheel(g);
                if (GameCanvas.toastVisible) {
                    GameCanvas.drawToast(g);
                }
                break;
            case 4:
                renderSkillMenu(g);
                if (GameCanvas.toastVisible) {
                    GameCanvas.drawToast(g);
                }
                break;
            case 5:
                renderItemList(g);
                if (GameCanvas.toastVisible) {
                    GameCanvas.drawToast(g);
                }
                break;
            case 7:
                renderConfirm(g);
                break;
            case 8:
                renderAllEnemiesCursor(g);
                break;
            case 9:
                renderAllAlliesCursor(g);
                break;
        }
    }


    static void drawEnemyHp(Graphics g, byte i) {
        // In 24-bit fixed point the bar is 40*hp/maxHp pixels wide; 50 of 100 HP gives 20.
        // Full HP is forced to exactly 40.
        int hp = (40 << 24) / maxHp[i] * enemies[i].stats.hp >> 24;
        // Full HP gives exactly 40, the inner width of the 41-pixel frame.
        if (enemies[i].stats.hp == maxHp[i]) {
            hp = 40;
        }
        // Negative HP would give a negative width, so it is clamped to 0.
        if (hp <= 0) {
            hp = 0;
        }
        g.setColor(0);
        g.drawRect(unitX[i] - 20, unitY[i], 41, 4);
        g.setColor(16711680);
        g.fillRect(unitX[i] - 20 + 1, unitY[i] + 1, hp, 3);
    }

    static void drawStatusIcons(Graphics g) {
        //状态
        for (int m = 0; m < 3; m++) {
            // Positive statuses get an icon riding on the unit: party members at the sprite plus
            // dodgeX/dodgeY, enemies at the sprite plus offsetX and minus offsetY. The icon is the
            // one made by ops 45-48.
            if (GameCanvas.party[m].status <= 0) {
                continue;
            }
            effectAnims[m].x = GameCanvas.party[m].sprite.x + dodgeX[m];
            effectAnims[m].y = GameCanvas.party[m].sprite.y + dodgeY[m];
            effectAnims[m].draw(g);
            effectAnims[m].update();
        }

        for (int m = 0; m < 3; m++) {
            if (enemies[m].status <= 0) {
                continue;
            }
            effectAnims[m + 3].x = enemies[m].sprite.x + enemies[m].stats.offsetX;
            effectAnims[m + 3].y = enemies[m].sprite.y - enemies[m].stats.offsetY;

            effectAnims[m + 3].draw(g);
            effectAnims[m + 3].update();
        }
    }

    /**
     * Draws phase 2: units, the script op's own effect, overlay animations and floating numbers.
     * Finishing an effect here sets advanceScript so the script can resume.
     */
    static void renderEffects(Graphics g) {
        // drawUnits runs first so effects and numbers are drawn over the units.
        int i;
        drawUnits(g);
        // scriptOp -1 means the script has ended, so no per-op drawing remains.
        if (scriptOp != -1) {
            switch (scriptOpKind) {
                // Ops 5 and 56 release the script when skillAnim's animation ends.
                case 5:
                    skillAnim.draw(g);
                    skillAnim.update();
                    if (skillAnim.isFinished()) {
                        advanceScript = true;
                    }
                    break;

                // Six frames with animFrame 0-5, the number moving 3 px down and up, then release.
                case 15:
                    drawMoneyRight(g, effectValue, effectX, effectY);
                    if (animFrame % 2 == 0) {
                        effectY += 3;
                    } else {
                        effectY -= 3;
                    }
                    animFrame++;
                    if (animFrame > 5) {
                        animFrame = 0;
                        advanceScript = true;
                    }
                    break;

                case 16:
                    drawExpRight(g, effectValue, effectX, effectY);
                    if (animFrame % 2 == 0) {
                        effectY += 3;
                    } else {
                        effectY -= 3;
                    }
                    animFrame++;
                    if (animFrame > 5) {
                        animFrame = 0;
                        advanceScript = true;
                    }
                    break;

                // One skillAnim is drawn over each living member and advanced once per frame, so
                // the copies stay in step.
                case 21:
                    for (i = 0; i < 3; i++) {
                        if (GameCanvas.party[i].status == -1 || GameCanvas.party[i].status == -3) {
                            continue;
                        }
                        skillAnim.x = targetX[i];
                        skillAnim.y = targetY[i];
                        skillAnim.draw(g);
                    }
                    skillAnim.update();
                    if (skillAnim.isFinished()) {
                        advanceScript = true;
                    }
                    break;

                case 23:
                    for (i = 0; i < 3; i++) {
                        if (GameCanvas.party[i].status == -1 || GameCanvas.party[i].status == -3) {
                            continue;
                        }
                        effectX = menuX[i];
                        effectY = menuY[i];
                        if (animFrame % 2 == 0) {
                            effectY += 3;
                        } else {
                            effectY -= 3;
                        }
                        drawMoneyRight(g, effectValue, effectX, effectY);
                    }
                    animFrame++;
                    if (animFrame > 5) {
                        animFrame = 0;
                        advanceScript = true;
                    }
                    break;

                case 24:
                    for (i = 0; i < 3; i++) {
                        if (GameCanvas.party[i].status == -1 || GameCanvas.party[i].status == -3) {
                            continue;
                        }
                        effectX = menuX[i];
                        effectY = menuY[i];
                        if (animFrame % 2 == 0) {
                            effectY += 3;
                        } else {
                            effectY -= 3;
                        }
                        drawExpRight(g, effectValue, effectX, effectY);
                    }
                    animFrame++;
                    if (animFrame > 5) {
                        animFrame = 0;
                        advanceScript = true;
                    }
                    break;

                case 31:
                    for (i = 0; i < 3; i++) {
                        if (defeated[i]) {
                            skillAnim.x = unitX[i];
                            skillAnim.y = unitY[i];
                            skillAnim.draw(g);
                        }
                    }
                    skillAnim.update();
                    if (skillAnim.isFinished()) {
                        advanceScript = true;
                    }
                    break;

                case 37:
                    for (i = 0; i < 3; i++) {
                        if (enemies[i].status != -1) {
                            skillAnim.x = unitX[i];
                            skillAnim.y = unitY[i];
                            skillAnim.draw(g);
                        }
                    }
                    skillAnim.update();
                    if (skillAnim.isFinished()) {
                        advanceScript = true;
                    }
                    break;

                // The portrait appears at its first x at animFrame 2 and its second from 3 on,
                // clipped to a 45-pixel band from y 93.
                case 38:
                    skillAnim.draw(g);
                    animFrame++;
                    if (animFrame == 2) {
                        g.setClip(0, 120 - 30 + 3, 240, 45);
                        g.drawImage(GameCanvas.portraits[actorIndex], hitOffsetX[actorIndex][0], hitOffsetY[actorIndex][0], 0);
                    } else if (animFrame >= 3) {
                        g.setClip(0, 120 - 30 + 3, 240, 45);
                        g.drawImage(GameCanvas.portraits[actorIndex], hitOffsetX[actorIndex][1], hitOffsetY[actorIndex][1], 0);
                    }
                    g.setClip(0, 0, 240, 320);

                    // The name is typed one character per frame: a 4-character name shows 1 to 3
                    // characters at animFrame 5-7, in full from 8, and the script is released when
                    // animFrame reaches 11.
                    String skillName = GameCanvas.skills[skillId].name;
                    byte len = (byte) skillName.length();
                    if (animFrame >= 4 && animFrame <= 4 + len - 1) {
                        String s = GameCanvas.skills[skillId].name.substring(0, animFrame - 4);
                        g.setColor(15837967);
                        g.drawString(s, 26, 106, 0);
                    } else if (animFrame > 4 + len - 1) {
                        g.setColor(15837967);
                        g.drawString(skillName, 26, 106, 0);
                        if (animFrame > 4 + len - 1 + 3) {
                            advanceScript = true;
                        }
                    }
                    break;

                case 52: //全体队员显示数值
                    for (i = 0; i < 3; i++) {
                        if (GameCanvas.party[i].status == -1 || GameCanvas.party[i].status == -3) {
                            continue;
                        }
                        effectX = menuX[i];
                        effectY = menuY[i];
                        drawMoneyRight(g, effectValue, effectX, effectY);
                    }
                    if (animFrame % 2 == 0) {
                        effectY += 3;
                    } else {
                        effectY -= 3;
                    }
                    animFrame++;
                    if (animFrame > 5) {
                        animFrame = 0;
                        advanceScript = true;
                    }
                    break;

                case 56:
                    skillAnim.draw(g);
                    skillAnim.update();
                    if (skillAnim.isFinished()) {
                        advanceScript = true;
                    }
                    break;
            }
        }
        // effectKind overlays run alongside the script and reset themselves to -1 when their
        // animation ends.
        if (effectKind >= 0) {
            if (effectKind == 0) {
                skillAnim.draw(g);
                skillAnim.update();
                if (skillAnim.isFinished()) {
                    effectKind = -1;
                }
            } else if (effectKind == 1) {
                for (i = 0; i < 3; i++) {
                    if (enemies[i].status == -1) {
                        continue;
                    }
                    skillAnim.x = unitX[i];
                    skillAnim.y = unitY[i];
                    skillAnim.draw(g);
                }
                skillAnim.update();
                if (skillAnim.isFinished()) {
                    effectKind = -1;
                }
            } else if (effectKind == 2) {
                for (i = 0; i < 3; i++) {
                    if (GameCanvas.party[i].status == -1 || GameCanvas.party[i].status == -3) {
                        continue;
                    }
                    skillAnim.x = targetX[i];
                    skillAnim.y = targetY[i];
                    skillAnim.draw(g);
                }
                skillAnim.update();
                if (skillAnim.isFinished()) {
                    effectKind = -1;
                }
            }
        }
        // Returns the actor to action 0 once its animation ends, without holding the script.
        if (effectPending == 0) {
            if (actionTarget == 0) {
                if (GameCanvas.party[actorIndex].sprite.isFinished()) {
                    GameCanvas.party[actorIndex].sprite.setAction(0, true, true);
                    effectPending = -1;
                }
            } else if (actionTarget == 1) {
                if (enemies[actorIndex].sprite.isFinished()) {
                    enemies[actorIndex].sprite.setAction(0, true, true);
                    effectPending = -1;
                }
            } else if ((actionTarget == 2 || actionTarget == 3) && GameCanvas.helpers[allyIndex].sprite.isFinished()) {
                GameCanvas.helpers[allyIndex].sprite.setAction(0, true, true);
                effectPending = -1;
            }
        }
        // One number at effectX/effectY for six frames: missImage for 0 or less, the critical
        // digit set for a critical, the normal set otherwise.
        if (effectTiming == 0) { //单体
            if (effectValue <= 0) {
                g.drawImage(missImage, effectX + 23, effectY, 24);
            } else if (critical) {
                drawDamageRight(g, effectValue, effectX, effectY);
            } else {
                drawGoldRight(g, effectValue, effectX, effectY);
            }
            if (animFrame % 2 == 0) {
                effectY += 3;
            } else {
                effectY -= 3;
            }
            animFrame++;
            if (animFrame > 5) {
                animFrame = 0;
                effectTiming = -1;
            }
        } else if (effectTiming == 1) { //群体
            // Group numbers take each unit's anchor afresh on every frame.
            for (i = 0; i < 3; i++) {
                if (enemies[i].status == -1) {
                    continue;
                }
                effectX = sprX[i];
                effectY = sprY[i];
                if (effectValue <= 0) {
                    g.drawImage(missImage, effectX, effectY, 24);
                } else {
                    drawGoldRight(g, effectValue, effectX, effectY);
                }
            }
            if (animFrame % 2 == 0) {
                effectY += 3;
            } else {
                effectY -= 3;
            }
            animFrame++;
            if (animFrame > 5) {
                animFrame = 0;
                effectTiming = -1;
            }
        } else if (effectTiming == 2) {
            for (i = 0; i < 3; i++) {
                if (GameCanvas.party[i].status == -1 || GameCanvas.party[i].status == -3) {
                    continue;
                }
                effectX = menuX[i];
                effectY = menuY[i];
                if (effectValue <= 0) {
                    g.drawImage(missImage, effectX, effectY, 24);
                } else {
                    drawGoldRight(g, effectValue, effectX, effectY);
                }
            }
            if (animFrame % 2 == 0) {
                effectY += 3;
            } else {
                effectY -= 3;
            }
            animFrame++;
            if (animFrame > 5) {
                animFrame = 0;
                effectTiming = -1;
            }
        }
        drawStatusIcons(g);
        // Skill actions show the skill name bar for the whole playback.
        if (actionType == 1) {
            GameCanvas.drawNameBar(g, GameCanvas.skills[skillId].name);
        }
    }

    /**
     * resultMode 1 shows the rewards and 2 the level-up lines; onResultKey switches between them.
     */
    static void renderWin(Graphics g) {
        drawResultPanel(g);
        if (resultMode == 1) {
            GameCanvas.drawWrappedText(g, resultText.toString(), 54, 65, 0, 14794359, 3674113, 130);
        } else {
            GameCanvas.drawWrappedText(g, levelUpText.toString(), 54, 65, 0, 14794359, 3674113, 130);
        }
        GameCanvas.drawOutlinedText(g, "战斗胜利", 120, 40, 17, 0, 16777215);
    }

    /**
     * menuCursor is a screen position; sideSlot turns it into the enemy whose name and HP bar are
     * shown.
     */
    static void renderEnemyCursor(Graphics g) {
        menuRenderer.drawFrame(g, 5, frontX[menuCursor] + blinkToggle, frontY[menuCursor], 0, false);
        GameCanvas.drawNameBar(g, enemies[sideSlot[menuCursor]].stats.name);
        drawEnemyHp(g, sideSlot[menuCursor]);
    }

    /**
     * The cursor is drawn at the screen position and the name of the member sideSlot maps it to.
     */
    static void renderAllyCursor(Graphics g) {
        menuRenderer.drawScaledFrame(g, 5, startX[menuCursor] + blinkToggle, startY[menuCursor], 0, 2);
        GameCanvas.drawNameBar(g, GameCanvas.heroNames[sideSlot[menuCursor]]);
    }

    /**
     * Position 1 (member 0) is drawn every time; positions 0 and 2 follow when members 1 and 2 are
     * in the party.
     */
    static void renderAllAlliesCursor(Graphics g) {
        menuRenderer.drawScaledFrame(g, 5, startX[1] + blinkToggle, startY[1], 0, 2);
        if (GameCanvas.partySize > 1) {
            menuRenderer.drawScaledFrame(g, 5, startX[0] + blinkToggle, startY[0], 0, 2);
        }
        if (GameCanvas.partySize > 2) {
            menuRenderer.drawScaledFrame(g, 5, startX[2] + blinkToggle, startY[2], 0, 2);
        }
    }

    /**
     * Each enemy in play gets a cursor at its screen position: enemy 0 at position 1, enemy 1 at
     * 0, enemy 2 at 2.
     */
    static void renderAllEnemiesCursor(Graphics g) {
        if (enemies[0].status != -1) {
            menuRenderer.drawFrame(g, 5, frontX[1] + blinkToggle, frontY[1], 0, false);
            drawEnemyHp(g, (byte) 0);
        }
        if (enemies[1].status != -1) {
            menuRenderer.drawFrame(g, 5, frontX[0] + blinkToggle, frontY[0], 0, false);
            drawEnemyHp(g, (byte) 1);
        }
        if (enemies[2].status != -1) {
            menuRenderer.drawFrame(g, 5, frontX[2] + blinkToggle, frontY[2], 0, false);
            drawEnemyHp(g, (byte) 2);
        }
    }

    /**
     * The text follows menuCursor as onPurchaseKey sets it.
     */
    static void renderConfirm(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(16246985);
        g.fillRect(0, 0, 240, 320);
        if (menuCursor == 0) {
            GameCanvas.drawWrappedText(g, "发短信,让敌人全灭", 2, 2, 0, 14794359, 3674113, 240);
        } else if (menuCursor == 1) {
            GameCanvas.drawWrappedText(g, "购买成功!请及时保存游戏!", 2, 2, 0, 14794359, 3674113, 240);
        } else if (menuCursor == 2) {
            GameCanvas.drawWrappedText(g, "购买失败!是否重试?", 2, 2, 0, 14794359, 3674113, 240);
        }
        g.setClip(0, 0, 240, 320);
        GameCanvas.drawOutlinedText(g, "确认", 0, 320, 36, 14794359, 3674113);
        GameCanvas.drawOutlinedText(g, "取消", 240, 320, 40, 14794359, 3674113);
    }

    /**
     * Enemies and party members are drawn in order of screen height (1, 0, 2), the helper before
     * the party. While an enemy acts (actionTarget 1) the enemies are drawn last, so the attacker
     * shows over the party. Each update() runs after its draw, so a second call in one frame would
     * double the animation speed.
     */
    static void drawUnits(Graphics g) {
        if (actionTarget != 1) {
            if (enemies[1].status != -1) {
                enemies[1].sprite.draw(g);
                enemies[1].sprite.update();
            }
            if (enemies[0].status != -1) {
                enemies[0].sprite.draw(g);
                enemies[0].sprite.update();
            }
            if (enemies[2].status != -1) {
                enemies[2].sprite.draw(g);
                enemies[2].sprite.update();
            }
        }
        if (allyIndex >= 0) {
            drawShadow(g, GameCanvas.helpers[allyIndex].sprite.x - 19, GameCanvas.helpers[allyIndex].sprite.y - 9, 34, 13);
            GameCanvas.helpers[allyIndex].sprite.draw(g);
            GameCanvas.helpers[allyIndex].sprite.update();
        }
        if (GameCanvas.partySize > 1) {
            drawShadow(g, GameCanvas.party[1].sprite.x - 20, GameCanvas.party[1].sprite.y - 9, 38, 13);
            GameCanvas.party[1].sprite.draw(g);
            GameCanvas.party[1].sprite.update();
        }
        drawShadow(g, GameCanvas.party[0].sprite.x - 19, GameCanvas.party[0].sprite.y - 9, 34, 13);
        GameCanvas.party[0].sprite.draw(g);
        GameCanvas.party[0].sprite.update();
        if (GameCanvas.partySize > 2) {
            drawShadow(g, GameCanvas.party[2].sprite.x - 19, GameCanvas.party[2].sprite.y - 9, 44, 13);
            GameCanvas.party[2].sprite.draw(g);
            GameCanvas.party[2].sprite.update();
        }
        if (actionTarget == 1) {
            if (enemies[1].status != -1) {
                enemies[1].sprite.draw(g);
                enemies[1].sprite.update();
            }
            if (enemies[0].status != -1) {
                enemies[0].sprite.draw(g);
                enemies[0].sprite.update();
            }
            if (enemies[2].status != -1) {
                enemies[2].sprite.draw(g);
                enemies[2].sprite.update();
            }
        }
    }

    static void drawShadow(Graphics g, int x, int y, int w, int h) {
        g.setColor(3091752);
        g.fillArc(x, y, w, h, 0, 360);
    }

    /**
     * Draws the wheel base at 120,127, then the highlight moved 37-39 px toward the selected arm.
     */
    static void renderCommandWheel(Graphics g) {
        battleAnim.drawFrame(g, 120, 127, 0, false, false);
        int offX = 120;
        int offY = 127;
        switch (menuCursor) {
            case -10: //技能
                offX -= 38;
                break;

            case -5:
                offY -= 39;
                break;

            case 5: //道具
                offY += 37;
                break;

            case 10: //逃跑
                offX += 38;
                break;
        }
        battleAnim.drawAt(g, offX, offY, false, false);
        battleAnim.update();
    }

    /**
     * Shows up to three rows from menuScroll, sets menuVisible for onListKey, and places the
     * scroll thumb on a 53-pixel track starting at y 71.
     */
    static void renderSkillMenu(Graphics g) {
        int i;
        drawPanelFrame(g);
        GameCanvas.drawOutlinedText(g, "技能", 120, 40, 17, 0, 16777215);
        menuVisible = (byte) 3;
        if (menuCount < 3) {
            menuVisible = menuCount;
        }
        for (i = 0; i < menuVisible; i++) {
            if (i + menuScroll == menuCursor) {
                g.setColor(10183994);
                g.fillRect(94, 83 + 23 * i - 18, 73, 18);
            }
            GameCanvas.drawSkillIcon(g, GameCanvas.party[actorSlot].skills[i + menuScroll], 62, 64 + i * 23);
            g.setColor(6040576);
            g.drawLine(94, 83 + i * 23, 166, 83 + i * 23);
            GameCanvas.drawOutlinedText(g, GameCanvas.skills[GameCanvas.party[actorSlot].skills[i + menuScroll]].name, 96, 83 + i * 23, 68, 14794359, 3674113);
        }
        menuRenderer.drawFrame(g, 4, 179, 63, 0, false);
        byte stepY = (byte) 0;
        if (menuCount == 1 || menuCount == 0) {
            stepY = (byte) 0;
        } else {
            // The thumb step spreads the entries over the track: thumb height 11 and 5 entries
            // give (53-11)/4 = 10, so entry 2 sits at 91 and the last entry is pinned to 124 minus
            // the height, 113.
            stepY = (byte) ((53 - menuRenderer.getFrameHeight(3)) / (menuCount - 1));
        }
        if (menuCursor == menuCount - 1) {
            menuRenderer.drawFrame(g, 3, 181, 124 - menuRenderer.getFrameHeight(3), 0, false);
        } else {
            menuRenderer.drawFrame(g, 3, 181, stepY * menuCursor + 71, 0, false);
        }
        if (GameCanvas.party[actorSlot].skills[menuCursor] != 100) {
            GameCanvas.drawWrappedText(g, GameCanvas.skills[GameCanvas.party[actorSlot].skills[menuCursor]].description, 50, 138, 0, 14794359, 3674113, 136);
            GameCanvas.drawOutlinedText(g, "魔法:", 127, 194, 0, 14794359, 3674113);
            GameCanvas.drawOutlinedText(g, GameCanvas.skills[GameCanvas.party[actorSlot].skills[menuCursor]].mpCost + "", 127 + GameCanvas.font.stringWidth("魔法:") + 2, 194, 0, 0, 16777215);
        }
    }

    /**
     * Same layout for the inventory, with the amount in place of the MP cost.
     */
    static void renderItemList(Graphics g) {
        int i;
        drawPanelFrame(g);
        GameCanvas.drawOutlinedText(g, "物品", 120, 40, 17, 0, 16777215);
        menuVisible = (byte) 3;
        if (menuCount < 3) {
            menuVisible = menuCount;
        }
        for (i = 0; i < menuVisible; i++) {
            if (i + menuScroll == menuCursor) {
                g.setColor(10183994);
                g.fillRect(89, 83 + 23 * i - 18, 73, 18);
            }
            GameCanvas.drawItemIcon(g, GameCanvas.items[GameCanvas.inventory.itemIds[i + menuScroll]].icon, 68, 68 + i * 23);
            g.setColor(6040576);
            g.drawLine(89, 83 + i * 23, 161, 83 + i * 23);
            GameCanvas.drawOutlinedText(g, GameCanvas.items[GameCanvas.inventory.itemIds[i + menuScroll]].name, 91, 83 + i * 23, 68, 14794359, 3674113);
        }
        menuRenderer.drawFrame(g, 4, 179, 63, 0, false);
        byte stepY = (byte) 0;
        if (menuCount == 1 || menuCount == 0) {
            stepY = (byte) 0;
        } else {
            stepY = (byte) ((53 - menuRenderer.getFrameHeight(3)) / (menuCount - 1));
        }
        if (menuCursor == menuCount - 1) {
            menuRenderer.drawFrame(g, 3, 181, 124 - menuRenderer.getFrameHeight(3), 0, false);
        } else {
            menuRenderer.drawFrame(g, 3, 181, stepY * menuCursor + 71, 0, false);
        }
        if (GameCanvas.inventory.itemIds[menuCursor] != -1) {
            GameCanvas.drawWrappedText(g, GameCanvas.items[GameCanvas.inventory.itemIds[menuCursor]].description, 50, 138, 0, 14794359, 3674113, 136);
            GameCanvas.drawOutlinedText(g, "数量:", 127, 194, 0, 14794359, 3674113);
            GameCanvas.drawOutlinedText(g, GameCanvas.inventory.amounts[menuCursor] + "", 127 + GameCanvas.font.stringWidth("数量:") + 2, 194, 0, 0, 16777215);
        }
    }

    /**
     * Fills the panel, then draws border frames 0-2 in coordinates translated to 46,35; two lines
     * split the title, the list and the description.
     */
    static void drawPanelFrame(Graphics g) {
        g.setColor(16246985);
        g.fillRect(48, 39, 143, 174);
        g.translate(46, 35);
        menuRenderer.drawFrame(g, 0, 0, 0, 0, false);
        menuRenderer.drawScaledFrame(g, 0, 147, 182, 40, 3);
        menuRenderer.drawScaledFrame(g, 0, 0, 182, 36, 1);
        menuRenderer.drawScaledFrame(g, 0, 147, 0, 24, 2);
        menuRenderer.drawFrame(g, 1, 4, 0, 0, false);
        menuRenderer.drawScaledFrame(g, 1, 4, 182, 36, 3);
        menuRenderer.drawFrame(g, 2, 0, 5, 0, false);
        menuRenderer.drawScaledFrame(g, 2, 147, 5, 24, 2);
        g.setColor(14794102);
        g.fillRect(2, 24, 143, 1);
        g.fillRect(2, 102, 143, 1);
        g.translate(-46, -35);
    }

    /**
     * Same panel as drawPanelFrame without the divider lines.
     */
    static void drawResultPanel(Graphics g) {
        g.setColor(16246985);
        g.fillRect(48, 39, 143, 174);
        g.translate(46, 35);
        menuRenderer.drawFrame(g, 0, 0, 0, 0, false);
        menuRenderer.drawScaledFrame(g, 0, 147, 182, 40, 3);
        menuRenderer.drawScaledFrame(g, 0, 0, 182, 36, 1);
        menuRenderer.drawScaledFrame(g, 0, 147, 0, 24, 2);
        menuRenderer.drawFrame(g, 1, 4, 0, 0, false);
        menuRenderer.drawScaledFrame(g, 1, 4, 182, 36, 3);
        menuRenderer.drawFrame(g, 2, 0, 5, 0, false);
        menuRenderer.drawScaledFrame(g, 2, 147, 5, 24, 2);
        g.translate(-46, -35);
    }

    /**
     * Resets per-battle state and builds the enemies, rewards and turn order. enemyIds[0] must
     * name an enemy, and negative ids in [1] and [2] leave those slots empty. Sprites and turn
     * slots are assigned by count, so the enemies present must fill the lowest indices.
     */
    static void startBattleFromData(byte[] enemyIds, byte backgroundId, byte mode) {
        try {
            escaped = false;
            GameCanvas.state = 2;
            phase = 1;
            subPhase = 3;
            battleMode = mode;
            GameCanvas.battleMode = mode;
            turnIndex = 0;
            byte i;
            int roll;
            aliveCount = 1;
            totalExp = 0;
            totalGold = 0;
            i = (byte) 0;
            while (i < dropItems.length) {
                dropItems[i] = (byte) -1;
                i++;
            }
            enemies[0] = new BattleUnit();
            enemies[0].stats = new UnitStats();
            enemies[0].stats.copyFrom(GameCanvas.enemyData[enemyIds[0]]);
            // maxHp keeps the starting HP as the full width of the enemy HP bar.
            maxHp[0] = GameCanvas.enemyData[enemyIds[0]].hp;
            enemies[0].status = (byte) 0;
            totalExp += enemies[0].stats.exp;
            totalGold += enemies[0].stats.gold;
            // One roll per enemy decides both drops: with dropRate1 300 and dropRate2 100, a roll
            // of 80 gives both items and 200 only the first.
            roll = randomOneToThousand();
            if (roll <= enemies[0].stats.dropRate1) {
                dropItems[0] = enemies[0].stats.dropItem1;
            }
            if (roll <= enemies[0].stats.dropRate2) {
                dropItems[1] = enemies[0].stats.dropItem2;
            }
            enemies[1] = new BattleUnit();
            enemies[2] = new BattleUnit();
            if (enemyIds[1] >= 0) {
                enemies[1].stats = new UnitStats();
                enemies[1].stats.copyFrom(GameCanvas.enemyData[enemyIds[1]]);
                maxHp[1] = GameCanvas.enemyData[enemyIds[1]].hp;
                aliveCount = (byte) (aliveCount + 1);
                enemies[1].status = (byte) 0;
                totalExp += enemies[1].stats.exp;
                totalGold += enemies[1].stats.gold;
                roll = randomOneToThousand();
                if (roll <= enemies[1].stats.dropRate1) {
                    dropItems[2] = enemies[1].stats.dropItem1;
                }
                if (roll <= enemies[1].stats.dropRate2) {
                    dropItems[3] = enemies[1].stats.dropItem2;
                }
            } else {
                enemies[1].status = (byte) -1;
            }
            if (enemyIds[2] >= 0) {
                enemies[2].stats = new UnitStats();
                enemies[2].stats.copyFrom(GameCanvas.enemyData[enemyIds[2]]);
                maxHp[2] = GameCanvas.enemyData[enemyIds[2]].hp;
                aliveCount = (byte) (aliveCount + 1);
                enemies[2].status = (byte) 0;
                totalExp += enemies[2].stats.exp;
                totalGold += enemies[2].stats.gold;
                roll = randomOneToThousand();
                if (roll <= enemies[2].stats.dropRate1) {
                    dropItems[4] = enemies[2].stats.dropItem1;
                }
                if (roll <= enemies[2].stats.dropRate2) {
                    dropItems[5] = enemies[2].stats.dropItem2;
                }
            } else {
                enemies[2].status = (byte) -1;
            }
            if (GameCanvas.doubleExp == (byte) 1) {
                // Doubled before the total is shown or granted.
                totalExp <<= 1;
            }
            // The first enemy gets 1<<27 HP; this battle ends through the round count in update.
            if (mode == (byte) 1) {
                enemies[0].stats.hp = 1 << 27;
                maxHp[0] = 1 << 27;
            }
            // Statuses from earlier battles are cleared; absent members become -3 so that menus,
            // targeting and drawing skip them.
            GameCanvas.party[0].status = 0;
            GameCanvas.party[0].statusTurns = 0;
            GameCanvas.party[1].status = 0;
            GameCanvas.party[1].statusTurns = 0;
            GameCanvas.party[2].status = 0;
            GameCanvas.party[2].statusTurns = 0;
            if (GameCanvas.party[0].sprite == null) {
                GameCanvas.party[0].loadSprite((byte) 0, (byte) 0);
                GameCanvas.party[0].sprite.x = targetX[0];
                GameCanvas.party[0].sprite.y = targetY[0];
            }
            GameCanvas.party[0].sprite.setAction(0, false, false);
            if (GameCanvas.partySize > 1) {
                if (GameCanvas.party[1].sprite == null) {
                    GameCanvas.party[1].loadSprite((byte) 0, (byte) 1);
                    GameCanvas.party[1].sprite.x = targetX[1];
                    GameCanvas.party[1].sprite.y = targetY[1];
                }
                GameCanvas.party[1].sprite.setAction(0, false, false);
            } else {
                GameCanvas.party[1].status = -3; //隐藏
            }
            if (GameCanvas.partySize > 2) {
                if (GameCanvas.party[2].sprite == null) {
                    GameCanvas.party[2].loadSprite((byte) 0, (byte) 2);
                    GameCanvas.party[2].sprite.x = targetX[2];
                    GameCanvas.party[2].sprite.y = targetY[2];
                }
                GameCanvas.party[2].sprite.setAction(0, false, false);
            } else {
                GameCanvas.party[2].status = -3; //隐藏
            }
            remainingAllies = GameCanvas.partySize;
            enemies[0].loadSprite((byte) 1, enemies[0].stats.id, (byte) 0);
            enemies[0].sprite.x = unitX[0];
            enemies[0].sprite.y = unitY[0];
            if (aliveCount > 1) {
                enemies[1].loadSprite((byte) 1, enemies[1].stats.id, (byte) 1);
                enemies[1].sprite.x = unitX[1];
                enemies[1].sprite.y = unitY[1];
            }
            if (aliveCount > 2) {
                enemies[2].loadSprite((byte) 1, enemies[2].stats.id, (byte) 2);
                enemies[2].sprite.x = unitX[2];
                enemies[2].sprite.y = unitY[2];
            }
            // The first helper marked active joins; at level 10 it loads sprite set 3 instead of
            // 2.
            allyIndex = findReadyAlly();
            if (allyIndex >= 0) {
                if (GameCanvas.helpers[allyIndex].level == 10) {
                    GameCanvas.helpers[allyIndex].loadSprite((byte) 3, allyIndex);
                } else {
                    GameCanvas.helpers[allyIndex].loadSprite((byte) 2, allyIndex);
                }
                GameCanvas.helpers[allyIndex].sprite.x = 170;
                GameCanvas.helpers[allyIndex].sprite.y = 152;
            }
            // The background is loaded each battle from /battle<id>.png; the other resources are
            // loaded once and reused.
            background = Image.createImage("/battle" + backgroundId + ".png");
            if (battleAnim == null) {
                Image[] imgs = new Image[1];
                imgs[0] = Image.createImage("/battleUI.png");
                battleAnimSet = new AnimSet();
                battleAnimSet.loadResource("/battleUI.anim");
                battleAnim = new AnimatedSprite(battleAnimSet, imgs);
                battleAnim.setAction(1, true, true);
            }
            if (menuRenderer == null) {
                menuRenderer = new MenuRenderer(0, "/battlemenu.png", 240, 320);
                menuRenderer.loadAllFrames();
            }
            // Before sorting: party members 0..partySize-1, then enemy slots from 3, then the
            // helper (6) at speed 0, and -1 fillers at speed -1 so they sink to the end.
            int[] speeds = new int[7];
            for (i = (byte) 0; i < GameCanvas.partySize; i++) {
                turnOrder[i] = (byte) i;
                speeds[i] = GameCanvas.party[i].speed();
            }
            byte k = i;
            for (i = (byte) 3; i - 3 < aliveCount; i++) {
                turnOrder[k] = (byte) i;
                speeds[k] = enemies[i - 3].speed();
                k++;
            }
            if (allyIndex >= 0) {
                turnOrder[k] = (byte) 6;
                speeds[k] = 0;
                k = (byte) (k + 1);
            }
            while (k < 7) {
                turnOrder[k] = (byte) -1;
                speeds[k] = -1;
                k++;
            }
            // Bubble sort, descending by speed, swapping turnOrder and speeds together. Equal
            // speeds keep their original order, so party members go before enemies on a tie.
            i = 1;
            while (i < turnOrder.length) {
                k = 0;
                while (k < turnOrder.length - i) {
                    // Example: party speeds 8 and 5 with one enemy at 7 turn 0,1,3 into 0,3,1.
                    if (speeds[k] < speeds[k + 1]) {
                        swapBytes(turnOrder, k, k + 1);
                        swapInts(speeds, k, k + 1);
                    }
                    k++;
                }
                i++;
            }
            if (numAnim == null) {
                Image[] imgs = new Image[1];
                imgs[0] = Image.createImage("/num.png");
                numAnimSet = new AnimSet();
                numAnimSet.loadResource("/num.anim");
                numAnim = new AnimatedSprite(numAnimSet, imgs);
            }
            if (missImage == null) {
                missImage = Image.createImage("/miss.png");
            }
            if (skillAnim == null) {
                Image[] imgs = new Image[1];
                imgs[0] = Image.createImage("/skillB.png");
                skillAnimSet = new AnimSet();
                skillAnimSet.loadResource("/skillb.anim");
                skillAnim = new AnimatedSprite(skillAnimSet, imgs);
            }
            if (stateAnimSet == null) {
                stateImages = new Image[1];
                stateImages[0] = Image.createImage("/state0.png");
                stateAnimSet = new AnimSet();
                stateAnimSet.loadResource("/state0.anim");
            }
            // With actionReady set, the next update picks the first turn.
            actionTick = (byte) 0;
            actionDone = (byte) 0;
            actionReady = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads /yu_skill: a count byte, then per table entry a code byte, an argument byte and one
     * skipped byte; then a skill count and, per skill, a length byte followed by that many script
     * bytes. Counts are signed bytes, so each is at most 127, and GameCanvas.skills must hold at
     * least that many skills.
     */
    static void loadSkillData() {
        int i;
        try {
            InputStream is = "".getClass().getResourceAsStream("/yu_skill");
            DataInputStream dis = new DataInputStream(is);
            byte len = dis.readByte();
            skillCodes = new byte[len];
            skillArgs = new byte[len];
            System.out.println("=================");
            for (i = 0; i < len; i++) {
                skillCodes[i] = dis.readByte();
                skillArgs[i] = dis.readByte();
                dis.readByte();
                System.out.println(skillCodes[i]);
                System.out.println(skillArgs[i]);
            }
            System.out.println("=================");
            byte sLen = dis.readByte();
            for (i = 0; i < sLen; i++) {
                byte mLen = dis.readByte();
                GameCanvas.skills[i].script = new byte[mLen];
                for (int j = 0; j < mLen; j++) {
                    GameCanvas.skills[i].script[j] = dis.readByte();
                    System.out.println(i + ", " + j + "= " + GameCanvas.skills[i].script[j]);
                }
            }
            is.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index of the first of the three helpers with active equal to 1, or -1.
     */
    static byte findReadyAlly() {
        byte i = (byte) 0;
        while (i < 3) {
            if (GameCanvas.helpers[i].active == (byte) 1) {
                return i;
            }
            i++;
        }
        return (byte) -1;
    }

    private static void swapInts(int[] a, int b, int f) {
        int tmp = a[b];
        a[b] = a[f];
        a[f] = tmp;
    }

    private static void swapBytes(byte[] a, int b, int f) {
        byte tmp = a[b];
        a[b] = a[f];
        a[f] = tmp;
    }


    /**
     * Lets runScript take the next op on its next call.
     */
    static void resumeScript() {
        advanceScript = true;
    }

    /**
     * Starts the wipe action outside the command menu: actor 0 makes it a party action and 8
     * stands for all enemies.
     */
    static void startEnemyWipe() {
        GameCanvas.state = 2;
        GameCanvas.selection = 0;
        actionType = 3;
        setTarget((byte) 8, (byte) 0);
    }
}
