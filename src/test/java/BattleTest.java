/*
 * Plays battles through GameTestSupport's frame and key driver and checks what they produce: a map
 * battle tile fought to victory with its rewards, level-ups from experience, the attack damage
 * formula and criticals, turn order by speed, the two-round limit of mode one and a party wipe.
 * Most tests start a battle, fix BattleEngine.random to a seeded Random or a Rolls list so each
 * roll is known, then press keys and draw frames until a command turn or the result phase. The
 * tests read BattleEngine's and GameCanvas's static fields directly, so the order of presses and
 * frames decides the state each assertion sees.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class BattleTest extends GameTestSupport {

    @Test
    public void theBattleTileFightsToVictoryRewardsTheWinAndTheSequenceGoesOn() throws Exception {
        // Five tiles right and four down from where the opening leaves the hero; there the action
        // index must read 2, and one FIRE opens battle state 2 in mode 0 with the asserted names
        // in enemy slots 0 and 2.
        startGameAfterOpening();
        for (int i = 0; i < 5; i++) {
            step(Canvas.RIGHT);
        }
        for (int i = 0; i < 4; i++) {
            step(Canvas.DOWN);
        }
        assertEquals(2, GameCanvas.player.actionIndex);
        press(Canvas.FIRE);
        assertEquals(2, GameCanvas.state);
        assertEquals(0, BattleEngine.battleMode);
        assertEquals("史莱姆", BattleEngine.enemies[0].stats.name);
        assertEquals("树妖", BattleEngine.enemies[2].stats.name);
        // A seeded Random makes rolls, and with them damage and drops, repeat from run to run.
        BattleEngine.random = new Random(7);
        // Copies taken before the fight let the loop below count what the win added to each item.
        byte[] amountsBefore = GameCanvas.inventory.amounts.clone();
        byte[] idsBefore = GameCanvas.inventory.itemIds.clone();
        attackUntilTheEnd();
        assertEquals(3, BattleEngine.phase);
        assertEquals(0, BattleEngine.aliveCount);
        // The result text starts with the experience and gold totals, and the purse afterwards
        // holds the same 55.
        assertTrue(BattleEngine.resultText.toString().startsWith("获得经验:42^获得金钱:55"));
        assertEquals(55, GameCanvas.gold);
        // Each drop slot that is not -1 names an item whose name must appear in the result text;
        // drops counts those slots.
        int drops = 0;
        for (int i = 0; i < 6; i++) {
            if (BattleEngine.dropItems[i] != -1) {
                drops++;
                assertTrue(BattleEngine.resultText.toString().indexOf(GameCanvas.items[BattleEngine.dropItems[i]].name) > 0);
            }
        }
        // For each inventory row, gained adds its amount now minus that item's amount before, and
        // a row new since the fight counts from 0; the total must equal drops, so each drop
        // reaches the inventory exactly once.
        int gained = 0;
        for (int i = 0; i < GameCanvas.inventory.count; i++) {
            int before = 0;
            for (int j = 0; j < idsBefore.length; j++) {
                before += idsBefore[j] == GameCanvas.inventory.itemIds[i] ? amountsBefore[j] : 0;
            }
            gained += GameCanvas.inventory.amounts[i] - before;
        }
        assertEquals(drops, gained);
        // Members with status -1 are skipped; each other member holds exactly 42 experience,
        // enough to reach level 2.
        for (int i = 0; i < 3; i++) {
            if (GameCanvas.party[i].status != -1) {
                assertEquals("exp counts once", 42, GameCanvas.party[i].exp);
                assertEquals(2, GameCanvas.party[i].level);
            }
        }
        // The first FIRE on the results moves to result mode 2 with the level-up text; a frame is
        // drawn before the FIRE that leaves the battle.
        press(Canvas.FIRE);
        assertEquals(2, BattleEngine.resultMode);
        assertTrue(BattleEngine.levelUpText.toString().indexOf("升级到2级") > 0);
        frames(1);
        press(Canvas.FIRE);
        // Back on the map in state 1, the sequence resumes at step 2 and the map's focus x is 15
        // << 4, that is 240.
        assertEquals(1, GameCanvas.state);
        assertEquals(2, GameCanvas.player.actionIndex);
        assertEquals(2, GameCanvas.scriptStep);
        assertEquals(15 << 4, GameCanvas.map.focusX);
    }

    @Test
    public void aMemberRisesOneLevelAtEachExpTableTotalAndLearnsItsSkill() throws Exception {
        // gainExp returns true only on a call that raises the level: 19 stays below the first
        // threshold of 20, and one more reaches it, giving 132 max HP and a third skill.
        PartyMember hero = new PartyMember(0);
        assertFalse(hero.gainExp(19));
        assertTrue(hero.gainExp(1));
        assertEquals(2, hero.level);
        assertEquals(132, hero.maxHp);
        assertEquals(3, hero.skillCount());
        // 45 - 20 + 36 takes exp from 20 to 81; this call raises only one level, to 3, which
        // teaches skill 8 in slot 3, and the 81 threshold waits for the next call.
        assertTrue(hero.gainExp(45 - 20 + 36));
        assertEquals(3, hero.level);
        assertEquals(8, hero.skills[3]);
        assertEquals(4, hero.skillCount());
        assertTrue("81 reached too: one level a call", hero.gainExp(0));
        assertEquals(4, hero.level);
        assertFalse(hero.gainExp(0));
        assertEquals(81, hero.exp);
        assertEquals(-1, hero.skillLearnedAt(4));
        assertEquals(6, hero.skillLearnedAt(5));
    }

    @Test
    public void anAttackHitsForTheDamageFormulaAndACriticalDoublesIt() throws Exception {
        // Enemy 0 alone in mode 0; Rolls(99) answers every roll with 99.
        startBattle(0, -1, -1, 0);
        // No critical: roll 99 is over 20 + level / 10.
        BattleEngine.random = new Rolls(99);
        framesUntilCommand();
        assertEquals(0, BattleEngine.actorSlot);
        // The first FIRE picks the attack and the second the first standing enemy; one frame
        // applies the hit.
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        frames(1);
        assertFalse(BattleEngine.critical);
        // 20 * 20 * 3 / 2 / (14 + 6)
        assertEquals(30, BattleEngine.effectValue);
        // 40 HP less the 30 of the hit leaves 10.
        assertEquals(10, BattleEngine.enemies[0].stats.hp);
        framesUntilCommand();
        assertEquals(1, BattleEngine.actorSlot);
        // Member 1 at level 1 has a critical threshold of 20 + 1 / 10 = 20, so a roll equal to it
        // is a critical.
        BattleEngine.random = new Rolls(20);
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        frames(1);
        assertTrue(BattleEngine.critical);
        // 14 * 14 * 3 / 2 / 20, doubled
        assertEquals(28, BattleEngine.effectValue);
        // 28 exceeds the 10 HP left, so enemy 0 is defeated; up to 200 frames let its fall finish
        // and phase 3, the results, begin, after which its status reads -1.
        assertTrue(BattleEngine.defeated[0]);
        for (int i = 0; i < 200 && BattleEngine.phase != 3; i++) {
            frames(1);
        }
        assertEquals(-1, BattleEngine.enemies[0].status);
        assertEquals(3, BattleEngine.phase);
    }

    @Test
    public void turnsFollowSpeedAndFallenUnitsLeaveTheOrder() throws Exception {
        // Enemies 0, 1 and 2 take slots 3, 4 and 5 after the members' 0 to 2, and the helper is
        // slot 6, placed last.
        startBattle(0, 1, 2, 0);
        // Wolf 9, the three members 7, 6, 5, slime 3, treant 2, then the helper.
        assertArrayEquals(new byte[]{4, 0, 1, 2, 3, 5, 6}, BattleEngine.turnOrder);
        BattleEngine.random = new Rolls(99);
        framesUntilCommand();
        assertEquals(0, BattleEngine.actorSlot);
        // At 1 HP the slime in slot 3 falls to member 0's attack.
        BattleEngine.enemies[0].stats.hp = 1;
        press(Canvas.FIRE);
        // The cursor starts on the wolf (top row); down moves it to the slime.
        press(Canvas.DOWN);
        press(Canvas.FIRE);
        framesUntilCommand();
        assertEquals(1, BattleEngine.actorSlot);
        // Slot 3 leaves the order, the later entries shift up and -1 fills the end; aliveCount
        // falls from 3 to 2.
        assertArrayEquals(new byte[]{4, 0, 1, 2, 5, 6, -1}, BattleEngine.turnOrder);
        assertEquals(2, BattleEngine.aliveCount);
        // The cursor skips the fallen slime.
        press(Canvas.FIRE);
        press(Canvas.DOWN);
        // menuCursor holds enemy indices: down from the wolf at 1 reaches index 2, since index 0
        // has fallen.
        assertEquals(2, BattleEngine.menuCursor);
    }

    @Test
    public void aFallenEnemyEarlierInTheOrderCostsNoOneTheirTurn() throws Exception {
        startBattle(0, 1, 2, 0);
        BattleEngine.random = new Rolls(99);
        framesUntilCommand();
        // Member 0 acts after the wolf and fells it; member 1 is next.
        BattleEngine.enemies[1].stats.hp = 1;
        press(Canvas.FIRE);
        press(Canvas.FIRE);
        framesUntilCommand();
        // The wolf's slot 4 leaves the order from before the current position; actorSlot 1 shows
        // the turn pointer moved with the shift, so member 1 keeps the turn.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 5, 6, -1}, BattleEngine.turnOrder);
        assertEquals(1, BattleEngine.actorSlot);
    }

    @Test
    public void aModeOneBattleEndsAfterTwoRounds() throws Exception {
        startGameAfterOpening();
        // With turnIndex set to 5 beforehand, the battle still takes six commands, three members
        // over two rounds, and ends back on the map with enemy 3 above 0 HP, so the round limit
        // ends it and not a win.
        BattleEngine.turnIndex = 5;
        BattleEngine.startBattleFromData(new byte[]{3, -1, -1}, (byte) 0, (byte) 1);
        BattleEngine.random = new Random(3);
        int commands = attackUntilTheEnd();
        assertEquals(1, GameCanvas.state);
        assertEquals(6, commands);
        assertTrue(BattleEngine.enemies[0].stats.hp > 0);
    }

    @Test
    public void aWipedPartyEndsTheGame() throws Exception {
        // With 100000 HP enemy 1 cannot fall, and every member at 1 HP falls to a single hit.
        startBattle(1, -1, -1, 0);
        BattleEngine.enemies[0].stats.hp = 100000;
        for (int i = 0; i < 3; i++) {
            GameCanvas.party[i].current[0] = 1;
        }
        BattleEngine.random = new Random(5);
        attackUntilTheEnd();
        // A wipe leads to state 19 with remainingAllies 0; its first frame is black at (5, 5), and
        // FIRE then ends the game, clearing GameCanvas.instance.
        assertEquals(19, GameCanvas.state);
        assertEquals(0, BattleEngine.remainingAllies);
        frames(1);
        assertEquals(0, pixel(5, 5));
        press(Canvas.FIRE);
        assertNull("the game has ended", GameCanvas.instance);
    }
}
