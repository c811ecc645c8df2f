/*
 * Drives battles command by command to check skills, items, statuses, the helper's choices, escape
 * and the purchase command, each against numbers worked from the unit records. open,
 * framesUntilCommandOf and framesUntilPhase build on GameTestSupport's frame loop: they draw
 * frames, press keys and stop at a given member's command turn or a given battle phase. Tests pin
 * BattleEngine.random to a Rolls list so each hit, miss, critical and helper choice is fixed, and
 * often set HP, statuses or skills straight on the static state before pressing keys. One test
 * works on a bare Inventory outside any battle.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The battle's commands: skills, items, statuses, the helper, escape and purchase.
 */
@RunWith(HostRunner.class)
public class CommandTest extends GameTestSupport {

    /**
     * Plays until the acting member's command turn and opens one arm of the wheel.
     */
    static void open(int armKey) {
        // The frame after FIRE lets the opened menu, dialog or toast be drawn before the test
        // reads pixels or presses again.
        framesUntilCommand();
        press(armKey);
        press(Canvas.FIRE);
        frames(1);
    }

    /**
     * Enemy and helper turns pass inside framesUntilCommand; at another member's command turn
     * FIRE, FIRE gives a plain attack and the loop waits again, up to 20 turns before the test
     * fails.
     */
    static void framesUntilCommandOf(int member) {
        for (int i = 0; i < 20; i++) {
            framesUntilCommand();
            if (BattleEngine.actorSlot == member) {
                return;
            }
            press(Canvas.FIRE);
            press(Canvas.FIRE);
            frames(1);
        }
        fail("no turn for " + member);
    }

    /**
     * Stops quietly after 500 frames; the caller's assertions then show that the phase was not
     * reached.
     */
    static void framesUntilPhase(int phase) {
        for (int i = 0; i < 500 && BattleEngine.phase != phase; i++) {
            frames(1);
        }
    }

    @Test
    public void theSkillListScrollsAndAOneEnemySkillCostsMpAndHitsByLevel() throws Exception {
        // A roll of 50 is above the critical threshold of 20, and 1000 HP keeps enemy 0 standing
        // through every try.
        startBattle(0, -1, -1, 0);
        BattleEngine.random = new Rolls(50);
        BattleEngine.enemies[0].stats.hp = 1000;
        // Member 1's LEFT arm opens the skill list, subPhase 4, with four entries.
        framesUntilCommandOf(1);
        open(Canvas.LEFT);
        assertEquals(4, BattleEngine.subPhase);
        assertEquals(4, BattleEngine.menuCount);
        // Icons show each skill's target type: one member, all members, one member, one member.
        assertEquals(GameCanvas.iconColours[2], pixel(66, 68));
        // Rows sit 23 px apart, each with its target icon at x 66.
        assertEquals(GameCanvas.iconColours[3], pixel(66, 68 + 23));
        // Three DOWNs reach cursor 3 and scroll the list by one; DOWN on the last entry leaves the
        // cursor at 3, and three UPs bring the scroll back to 0.
        for (int i = 0; i < 3; i++) {
            press(Canvas.DOWN);
            frames(1);
        }
        assertEquals(3, BattleEngine.menuCursor);
        assertEquals(1, BattleEngine.menuScroll);
        press(Canvas.DOWN);
        assertEquals(3, BattleEngine.menuCursor);
        press(Canvas.UP);
        press(Canvas.UP);
        press(Canvas.UP);
        assertEquals(0, BattleEngine.menuScroll);
        // Soft key -7 leaves the list for the command wheel, subPhase 3; FIRE, FIRE then attacks
        // so that member 1's turn ends.
        press(-7);
        assertEquals(3, BattleEngine.subPhase);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        framesUntilCommandOf(0);
        // Member 0's first skill: FIRE picks it, subPhase 1 chooses one enemy, and the second FIRE
        // casts it, taking its MP.
        open(Canvas.LEFT);
        press(Canvas.FIRE);
        assertEquals(1, BattleEngine.subPhase);
        int hp = BattleEngine.enemies[0].stats.hp;
        press(Canvas.FIRE);
        frames(1);
        assertEquals(26, GameCanvas.party[0].current[1]);
        // power 20 at level 1: 20 * 11 / 10
        assertEquals(22, BattleEngine.effectValue);
        assertEquals(hp - 22, BattleEngine.enemies[0].stats.hp);
        // This skill leaves gear 0's proficiency at 0, unlike the crystal skill tested further on.
        assertEquals(0, GameCanvas.gear[0].proficiency);
    }

    @Test
    public void aSkillMissesWhenTheRollPassesItsHitRate() throws Exception {
        startBattle(0, -1, -1, 0);
        // At 81 skill 5 misses: effectValue 0 leaves the enemy's 40 HP whole, yet its MP is still
        // paid, down to 24.
        BattleEngine.random = new Rolls(81);
        open(Canvas.LEFT);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        frames(1);
        assertEquals(5, BattleEngine.skillId);
        assertEquals(0, BattleEngine.effectValue);
        assertEquals(40, BattleEngine.enemies[0].stats.hp);
        assertEquals(24, GameCanvas.party[0].current[1]);
        framesUntilCommand();
        assertEquals("a miss sets no status", 0, BattleEngine.enemies[0].status);
    }

    @Test
    public void tooLittleMpShowsTheToastAndACrystalSkillUsesTheCrystal() throws Exception {
        startBattle(0, -1, -1, 0);
        BattleEngine.random = new Rolls(50);
        // With 5 MP the third skill is refused with a toast, which takes the next key, so UP
        // closes it and leaves the cursor at 2.
        GameCanvas.party[0].current[1] = 5;
        open(Canvas.LEFT);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertTrue(GameCanvas.toastVisible);
        assertEquals("魔法值不够", GameCanvas.toastText);
        press(Canvas.UP);
        assertFalse(GameCanvas.toastVisible);
        assertEquals("the toast takes the key", 2, BattleEngine.menuCursor);
        // At 30 MP skill 12 costs 6, down to 24, and raises gear 0's proficiency to 1 while gear 1
        // stays at 0.
        GameCanvas.party[0].current[1] = 30;
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        frames(1);
        assertEquals(12, BattleEngine.skillId);
        assertEquals(24, GameCanvas.party[0].current[1]);
        assertEquals(1, GameCanvas.gear[0].proficiency);
        assertEquals(0, GameCanvas.gear[1].proficiency);
    }

    @Test
    public void skillsOnAllEnemiesOneMemberAndAllMembers() throws Exception {
        // Enemies 0 and 2 fill enemy slots 0 and 1; member 2 at 10 HP has room to show a heal.
        startBattle(0, 2, -1, 0);
        BattleEngine.random = new Rolls(50);
        GameCanvas.party[0].current[0] = 110;
        GameCanvas.party[2].current[0] = 10;
        // Member 1's first skill targets one member (subPhase 2); two DOWNs reach member 2, who
        // gains 33 HP.
        framesUntilCommandOf(1);
        open(Canvas.LEFT);
        press(Canvas.FIRE);
        assertEquals(2, BattleEngine.subPhase);
        // Rows show members 1, 0, 2; dead and hidden ones are skipped.
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        frames(1);
        assertEquals(10 + 33, GameCanvas.party[2].current[0]);
        // Member 2's first skill targets all enemies (subPhase 8) and takes 19 from each.
        framesUntilCommandOf(2);
        int slime = BattleEngine.enemies[0].stats.hp;
        int treant = BattleEngine.enemies[1].stats.hp;
        open(Canvas.LEFT);
        press(Canvas.FIRE);
        assertEquals(8, BattleEngine.subPhase);
        press(Canvas.FIRE);
        frames(1);
        assertEquals(slime - 19, BattleEngine.enemies[0].stats.hp);
        assertEquals(treant - 19, BattleEngine.enemies[1].stats.hp);
        // Member 1's second skill targets all members (subPhase 9), costs 12 MP and heals each
        // member by 27.
        framesUntilCommandOf(1);
        int mp = GameCanvas.party[1].current[1];
        open(Canvas.LEFT);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(9, BattleEngine.subPhase);
        int[] hp = {GameCanvas.party[0].current[0], GameCanvas.party[1].current[0], GameCanvas.party[2].current[0]};
        press(Canvas.FIRE);
        frames(1);
        assertEquals(mp - 12, GameCanvas.party[1].current[1]);
        for (int i = 0; i < 3; i++) {
            assertEquals("heals stop at max HP", Math.min(GameCanvas.party[i].maxHp, hp[i] + 27), GameCanvas.party[i].current[0]);
        }
    }

    @Test
    public void itemsHealOneOrAllReviveAreUsedUpAndSomeCannotBeUsed() throws Exception {
        // Member 0's DOWN arm opens the item list, subPhase 5, with six kinds; the first item goes
        // to one member, here member 1, from 20 to 70 HP, and 2 of it remain.
        startBattle(0, -1, -1, 0);
        BattleEngine.random = new Rolls(50);
        GameCanvas.party[1].current[0] = 20;
        open(Canvas.DOWN);
        assertEquals(5, BattleEngine.subPhase);
        assertEquals(6, BattleEngine.menuCount);
        press(Canvas.FIRE);
        assertEquals(2, BattleEngine.subPhase);
        press(Canvas.FIRE);
        frames(1);
        assertEquals(70, GameCanvas.party[1].current[0]);
        assertEquals(2, GameCanvas.inventory.amounts[0]);
        // The hide cannot be used here.
        open(Canvas.DOWN);
        for (int i = 0; i < 5; i++) {
            press(Canvas.DOWN);
            frames(1);
        }
        press(Canvas.FIRE);
        assertEquals("此处不能使用该物品", GameCanvas.toastText);
        press(Canvas.FIRE);
        press(-7);
        // Member 2 has fallen: the revive herb may choose him, and it is gone after.
        GameCanvas.party[2].current[0] = 0;
        GameCanvas.party[2].status = -1;
        // remainingAllies is lowered by hand to match the fall set here, so the revive can bring
        // it back to 3.
        BattleEngine.remainingAllies = 2;
        // DOWN and FIRE reopen the items; the third item chooses among fallen members (subPhase
        // 10), and two DOWNs reach member 2.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(10, BattleEngine.subPhase);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        assertEquals(2, BattleEngine.menuCursor);
        press(Canvas.FIRE);
        frames(1);
        // Member 2 rises with 40 HP and status 0; that herb was the last of its kind, so the list
        // closes up to five rows and item 3 moves into row 2.
        assertEquals(40, GameCanvas.party[2].current[0]);
        assertEquals(0, GameCanvas.party[2].status);
        assertEquals(5, GameCanvas.inventory.count);
        assertEquals(3, GameCanvas.inventory.itemIds[2]);
        framesUntilCommand();
        assertEquals(3, BattleEngine.remainingAllies);
        // The big potion heals every member standing.
        int[] hp = {GameCanvas.party[0].current[0], GameCanvas.party[1].current[0], GameCanvas.party[2].current[0]};
        // The third row, now the big potion, heals each standing member by 40, capped at max HP.
        open(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        assertEquals(9, BattleEngine.subPhase);
        press(Canvas.FIRE);
        frames(1);
        for (int i = 0; i < 3; i++) {
            assertEquals(Math.min(GameCanvas.party[i].maxHp, hp[i] + 40), GameCanvas.party[i].current[0]);
        }
    }

    @Test
    public void inventoryCountsAmountsAndClosesUpWhenOneRunsOut() {
        // add merges a repeated id into its row's amount, so three adds make two rows, the first
        // with amount 2; removing the last of id 4 moves id 2 to row 0 and marks the freed row -1,
        // and removing an absent id changes nothing.
        Inventory inventory = new Inventory();
        inventory.add((byte) 4);
        inventory.add((byte) 2);
        inventory.add((byte) 4);
        assertEquals(2, inventory.count);
        assertEquals(2, inventory.amounts[0]);
        inventory.remove((byte) 4);
        assertEquals(1, inventory.amounts[0]);
        inventory.remove((byte) 4);
        assertEquals(1, inventory.count);
        assertEquals(2, inventory.itemIds[0]);
        assertEquals(-1, inventory.itemIds[1]);
        inventory.remove((byte) 5);
        assertEquals(1, inventory.count);
    }

    @Test
    public void aStunnedEnemyLosesItsTurnsUntilItsThreeRoundsEnd() throws Exception {
        // At 50 the second skill hits enemy 0 and sets status 2 for three turns.
        startBattle(0, -1, -1, 0);
        BattleEngine.random = new Rolls(50);
        BattleEngine.enemies[0].stats.hp = 1000;
        open(Canvas.LEFT);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        framesUntilCommand();
        assertEquals(2, BattleEngine.enemies[0].status);
        assertEquals(3, BattleEngine.enemies[0].statusTurns);
        // Its icon stands over it.
        assertEquals(0xE0E040, pixel(BattleEngine.unitX[0], BattleEngine.unitY[0] - 44));
        int[] hp = {GameCanvas.party[0].current[0], GameCanvas.party[1].current[0], GameCanvas.party[2].current[0]};
        // Members attack for three rounds; their HP must not change, so the stunned slime never
        // acts, and its status is 0 once the rounds are over.
        int round = BattleEngine.turnIndex;
        while (BattleEngine.turnIndex < round + 3) {
            framesUntilCommand();
            press(Canvas.FIRE);
            press(Canvas.FIRE);
            frames(1);
        }
        for (int i = 0; i < 3; i++) {
            assertEquals(hp[i], GameCanvas.party[i].current[0]);
        }
        assertEquals(0, BattleEngine.enemies[0].status);
    }

    @Test
    public void aStatusTicksOnceForTheRoundThatAnEnemyOpens() throws Exception {
        startBattle(1, -1, -1, 0);
        // The wolf acts first, after a five-frame wait; 99: a plain attack.
        BattleEngine.random = new Rolls(99);
        // Member 0 starts with status 3 for three turns, with an effect sprite placed in slot 0;
        // the round the wolf opens ticks it once, to 2.
        GameCanvas.party[0].status = 3;
        GameCanvas.party[0].statusTurns = 3;
        BattleEngine.effectAnims[0] = new AnimatedSprite(BattleEngine.stateAnimSet, BattleEngine.stateImages);
        framesUntilCommand();
        assertEquals(3, GameCanvas.party[0].status);
        assertEquals(2, GameCanvas.party[0].statusTurns);
    }

    @Test
    public void aCursedUnitTakesFifteenEachTimeItActs() throws Exception {
        startBattle(0, -1, -1, 0);
        BattleEngine.random = new Rolls(50);
        BattleEngine.enemies[0].stats.hp = 1000;
        // Skill 6 goes in member 2's third slot; cast on enemy 0 it takes 8 HP and sets status 1.
        GameCanvas.party[2].skills[2] = 6;
        framesUntilCommandOf(2);
        int hp = BattleEngine.enemies[0].stats.hp;
        open(Canvas.LEFT);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        frames(1);
        // power 8 at level 1
        assertEquals(hp - 8, BattleEngine.enemies[0].stats.hp);
        // The slime acts next and takes 15; the helper's heal does not touch it.
        for (int i = 0; i < 300 && BattleEngine.turnOrder[BattleEngine.actionTick] != 6; i++) {
            frames(1);
        }
        assertEquals(1, BattleEngine.enemies[0].status);
        assertEquals(hp - 8 - 15, BattleEngine.enemies[0].stats.hp);
        // With status 1, member 0 loses 15 HP at his own turn, from the attack command alone.
        hp = GameCanvas.party[0].current[0];
        GameCanvas.party[0].status = 1;
        GameCanvas.party[0].statusTurns = 3;
        BattleEngine.effectAnims[0] = new AnimatedSprite(BattleEngine.stateAnimSet, BattleEngine.stateImages);
        framesUntilCommandOf(0);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        frames(1);
        assertEquals(hp - 15, GameCanvas.party[0].current[0]);
    }

    @Test
    public void statusesThreeToSixRaiseOrHalveAttackAndDefence() throws Exception {
        startBattle(0, -1, -1, 0);
        // 51: no critical, the slime attacks member 0, the helper attacks.
        BattleEngine.random = new Rolls(51);
        BattleEngine.enemies[0].stats.hp = 1000;
        PartyMember hero = GameCanvas.party[0];
        // Attack up (3): 30 * 30 * 3 / 2 / (14 + 6); the enemy's defence halved (6): / (14 + 3).
        hero.status = 3;
        hero.statusTurns = 3;
        BattleEngine.enemies[0].status = 6;
        BattleEngine.enemies[0].statusTurns = 3;
        BattleEngine.effectAnims[0] = BattleEngine.effectAnims[3] = new AnimatedSprite(BattleEngine.stateAnimSet, BattleEngine.stateImages);
        framesUntilCommand();
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        frames(1);
        // Attack 20 raised by half is 30, and defence 14 + 6 halved is 14 + 3, so 2700 / 2 / 17 =
        // 79.
        assertEquals(30 * 30 * 3 / 2 / 17, BattleEngine.effectValue);
        // Weak (4) halves the member's attack.
        hero.status = 4;
        BattleEngine.enemies[0].status = 0;
        framesUntilCommandOf(0);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        frames(1);
        // Weak halves 20 to 10: 150 / 20 = 7.
        assertEquals(10 * 10 * 3 / 2 / 20, BattleEngine.effectValue);
        // Defence up (5) raises his defence by half against the slime: 14 * 14 * 3 / 2 / (20 + 15)
        hero.status = 5;
        // Frames run until the slime's action aims at target 1, attacking at each command turn on
        // the way; targetIndex 0 shows member 0 took it, 294 / 35 = 8.
        for (int i = 0; i < 300 && !(BattleEngine.phase == 2 && BattleEngine.actionTarget == 1); i++) {
            frames(1);
            if (commandTurn()) {
                press(Canvas.FIRE);
                press(Canvas.FIRE);
            }
        }
        assertEquals(0, BattleEngine.targetIndex);
        assertEquals(14 * 14 * 3 / 2 / 35, BattleEngine.effectValue);
    }

    @Test
    public void skillsSetAndClearStatusesOnOneOrAll() throws Exception {
        startBattle(0, 2, -1, 0);
        BattleEngine.random = new Rolls(50);
        BattleEngine.enemies[0].stats.hp = 1000;
        BattleEngine.enemies[1].stats.hp = 1000;
        // Skill 8 goes in member 0's fourth slot, and the presses below end the cursor on it.
        GameCanvas.party[0].skills[3] = 8;
        open(Canvas.LEFT);
        press(Canvas.UP);
        for (int i = 0; i < 3; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        framesUntilCommandOf(1);
        for (int i = 0; i < 3; i++) {
            assertEquals("war cry: attack up on all", 3, GameCanvas.party[i].status);
        }
        // Member 1 is weak; its cure takes the weakness away again.
        GameCanvas.party[2].status = 4;
        // Member 1's fourth skill, aimed two rows down, clears member 2's status back to 0.
        open(Canvas.LEFT);
        for (int i = 0; i < 3; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        frames(1);
        framesUntilCommandOf(2);
        assertEquals(0, GameCanvas.party[2].status);
        // Member 2's second skill, cast with one FIRE after choosing it, sets status 6 on both
        // enemies.
        open(Canvas.LEFT);
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        framesUntilCommand();
        assertEquals("armour break: defence halved on all", 6, BattleEngine.enemies[0].status);
        assertEquals(6, BattleEngine.enemies[1].status);
    }

    @Test
    public void anEnemyWithASkillUsesItAndTheHelperActsLastWithItsAttackOrSkills() throws Exception {
        startBattle(1, -1, -1, 0);
        // Wolf, level 2: a skill when the roll is at most 18.
        BattleEngine.random = new Rolls(10);
        // The helper, slot 6, is fifth in the order, after the three members and the wolf, and
        // allyIndex 0 picks the first helper.
        assertEquals(6, BattleEngine.turnOrder[4]);
        assertEquals(0, BattleEngine.allyIndex);
        int hp = GameCanvas.party[1].current[0];
        framesUntilCommand();
        // At roll 10 the wolf uses its skill, taking 14 HP from member 1.
        assertEquals(hp - 14, GameCanvas.party[1].current[0]);
        assertEquals("howl: weak", 4, GameCanvas.party[1].status);
        BattleEngine.enemies[0].stats.hp = 1000;
        // The helper: a roll above 50 attacks, 0-24 its first skill, 25-50 its second.
        int[][] rolls = {{51, -1}, {24, 11}, {50, 13}};
        // Each pass gives three member attacks, then sets the roll and draws frames until the
        // order reaches the helper; one frame later actionType reads 0 for an attack or 1 for a
        // skill, whose id must match. Rolls(99) afterwards keeps the wolf's turns to plain
        // attacks.
        for (int k = 0; k < 3; k++) {
            for (int i = 0; i < 3; i++) {
                framesUntilCommand();
                press(Canvas.FIRE);
                press(Canvas.FIRE);
                frames(1);
            }
            BattleEngine.random = new Rolls(rolls[k][0]);
            for (int i = 0; i < 400 && BattleEngine.turnOrder[BattleEngine.actionTick] != 6; i++) {
                frames(1);
            }
            frames(1);
            assertEquals(6, BattleEngine.actorIndex);
            assertEquals(rolls[k][1] == -1 ? 0 : 1, BattleEngine.actionType);
            if (rolls[k][1] != -1) {
                assertEquals(rolls[k][1], BattleEngine.skillId);
            }
            BattleEngine.random = new Rolls(99);
        }
    }

    @Test
    public void aLevelTenHelperUsesItsGrownSprite() throws Exception {
        startGameAfterOpening();
        // At level 10 the helper's sprite loaded for the battle carries the grown colour at (5, 5)
        // of its first frame.
        GameCanvas.helpers[0].level = 10;
        BattleEngine.startBattleFromData(new byte[]{0, -1, -1}, (byte) 0, (byte) 0);
        assertEquals(0xFFFF60, pixel(GameCanvas.helpers[0].sprite.images[0], 5, 5));
    }

    @Test
    public void escapeRollsThirtyPlusSpeedAndLevelAndIsRefusedInModeOne() throws Exception {
        startBattle(0, -1, -1, 0);
        // Member 0: speed 7, level 1, so 30 + 3 + 0.
        BattleEngine.random = new Rolls(34);
        // 34 is over member 0's 33, so the escape fails; FIRE closes the toast and the turn passes
        // to member 1 while the battle goes on.
        open(Canvas.RIGHT);
        assertEquals("逃跑失败!", GameCanvas.toastText);
        press(Canvas.FIRE);
        frames(1);
        assertEquals(2, GameCanvas.state);
        assertEquals(1, BattleEngine.actorSlot);
        // 33 equals member 1's 33, so the escape succeeds and the battle is left for state 1.
        BattleEngine.random = new Rolls(33);
        GameCanvas.party[1].level = 16;
        // Member 1: speed 6, level 16, so 30 + 0 + 3.
        open(Canvas.RIGHT);
        assertEquals("逃跑成功!", GameCanvas.toastText);
        press(Canvas.FIRE);
        assertEquals(1, GameCanvas.state);
        // In mode 1 escape fails even on a roll of 0.
        startBattle(3, -1, -1, 1);
        BattleEngine.random = new Rolls(0);
        open(Canvas.RIGHT);
        assertEquals("逃跑失败!", GameCanvas.toastText);
    }

    @Test
    public void thePurchaseAsksFailsUnpaidMayBeRetriedAndGoesBack() throws Exception {
        // UP opens the purchase dialog; -7 closes it back to the wheel (subPhase 3). Reopened, -6
        // accepts into subPhase 7, where FIRE unpaid leaves the cursor at 2 and draws the failure
        // screen's colour at (120, 200); -7 then leaves with both enemies standing.
        startBattle(0, 1, -1, 0);
        open(Canvas.UP);
        assertTrue(GameCanvas.dialog.visible);
        press(-7);
        assertFalse(GameCanvas.dialog.visible);
        assertEquals(3, BattleEngine.subPhase);
        press(Canvas.UP);
        press(Canvas.FIRE);
        assertTrue(GameCanvas.dialog.visible);
        press(-6);
        assertEquals(7, BattleEngine.subPhase);
        press(Canvas.FIRE);
        assertEquals("failed", 2, BattleEngine.menuCursor);
        frames(1);
        assertEquals(0xF7E8C9, pixel(120, 200));
        press(Canvas.FIRE);
        assertEquals(2, BattleEngine.menuCursor);
        press(-7);
        assertEquals(3, BattleEngine.subPhase);
        assertEquals(2, BattleEngine.aliveCount);
    }

    @Test
    public void aPaidPurchaseWipesEveryEnemy() throws Exception {
        // With PurchaseScreen.paid set, the same steps leave the cursor at 1; FIRE then queues
        // action type 3, which fells both enemies and reaches the result phase.
        startBattle(0, 1, -1, 0);
        PurchaseScreen.paid = true;
        open(Canvas.UP);
        press(-6);
        press(Canvas.FIRE);
        assertEquals(1, BattleEngine.menuCursor);
        press(Canvas.FIRE);
        assertEquals(3, BattleEngine.actionType);
        framesUntilPhase(3);
        assertEquals(-1, BattleEngine.enemies[0].status);
        assertEquals(-1, BattleEngine.enemies[1].status);
        assertEquals(3, BattleEngine.phase);
    }
}
