/*
 * Battles are driven through the single game canvas inside the emulator host: each test hands
 * itself to Play.outside, then starts a new game and fights by ticking updates and pressing FIRE.
 * The static game field is shared with the helpers battle and playEffect, so it must be set before
 * they run. Assertions read the canvas's battle state directly (phase, result, units, order
 * arrays), and several tests set that state by hand (health, orders, effect type) to reach a case
 * without playing up to it.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Battles through the canvas: a fight to its end, then the rules it rests on.
 */
public class BattleTest
{
	/**
	 * Written by each test and by battle; playEffect reads it.
	 */
	static GameCanvas game;

	/**
	 * Starts a fresh game from the title, then opens a battle against the slash-separated enemy
	 * types given, as in "6/7/8"; the eight ticks let the opening run before the test acts.
	 */
	static void battle(String enemies)
	{
		game = Play.start();
		Play.newGame();
		game.startBattle(enemies, null);
		Play.tick(8);
	}

	/** Runs the current effect until it has ended. */
	static void playEffect()
	{
		// The cap of 100 ticks keeps a stuck effect from hanging the run; the assert below then
		// fails instead.
		for (int i = 0; i < 100 && game.battlePhase == GameCanvas.PHASE_EFFECT; i++) Play.tick(1);
		assertEquals(GameCanvas.PHASE_WAIT, game.battlePhase);
	}

	@Test
	public void aBattleIsFoughtToItsEndAndPays() throws Throwable
	{
		// Outside the host this reruns the same method inside it and returns true; inside it
		// returns false and the body runs.
		if (Play.outside(this, "aBattleIsFoughtToItsEndAndPays")) return;
		game = Play.start();
		Play.newGame();
		Play.line("16 0");
		// The asserts after the fight show what this line brings: one enemy, the battle tune, and
		// on a win 77 gold, one item 7 and 500 experience.
		Play.line("14 1,7,won,lost,/battle.mid,1,77,0,0,50,0,0,500,0");
		Play.tick(8);
		assertEquals(GameCanvas.SCREEN_BATTLE, GameCanvas.screenState);
		assertEquals(1, GameCanvas.enemyUnits.length);
		assertTrue(game.scriptWaits());
		assertEquals("/battle.mid", game.bgmFile);
		// FIRE takes the first entry of any open menu, else one tick passes; 2000 steps bound the
		// fight.
		for (int i = 0; i < 2000 && game.battlePhase != GameCanvas.PHASE_END; i++)
		{
			if (game.activeMenu != null) Play.key(Play.FIRE);
			else Play.tick(1);
		}
		assertEquals(1, game.battleResult);
		assertTrue(game.battleText.endsWith("won"));
		// Leaving the end text restores the map and the earlier tune and pays out; the one-battle
		// flags forcedReward and alwaysEscape are cleared afterwards.
		Play.key(Play.FIRE);
		assertEquals(GameCanvas.SCREEN_MAP, GameCanvas.screenState);
		assertEquals("/town.mid", game.bgmFile);
		assertEquals(77, game.gold);
		assertEquals(1, game.ownedItems[7]);
		assertEquals(500, game.totalExp[0]);
		assertTrue(game.memberLevel[0] > 1);
		assertEquals(0, game.forcedReward);
		assertFalse(game.alwaysEscape);
	}

	@Test
	public void skillDamageGrowsWithItsLevel() throws Throwable
	{
		if (Play.outside(this, "skillDamageGrowsWithItsLevel")) return;
		game = Play.start();
		// For effect type 7 each skill level adds 4: level 1 gives 28, level 3 gives 36.
		game.effect.effectType = 7;
		game.skillLevels[7] = 1;
		assertEquals(28, game.effect.computeDamage());
		game.skillLevels[7] = 3;
		assertEquals(36, game.effect.computeDamage());
		game.skillLevels[0] = 2;
		assertEquals(48, game.effect.computeDamageAt(0));
	}

	@Test
	public void theEndEventLandsOnceAndTheFastestActsFirst() throws Throwable
	{
		if (Play.outside(this, "theEndEventLandsOnceAndTheFastestActsFirst")) return;
		game = Play.start();
		Play.newGame();
		Play.line("0C 1,d,120,120,girl,0,1,true,false");
		// The actor added just before becomes party member 1, which is why member 1 can head the
		// order.
		game.startBattle("6/6", null);
		// the girl (speed 14) acts before the hero (speed 10)
		assertEquals(1, GameCanvas.actionOrder[0]);
		assertEquals(0, GameCanvas.actionOrder[1]);
		game.effect.effectType = 7;
		game.skillLevels[7] = 1;
		game.usedItem = -1;
		game.partyActs(1);
		assertTrue(GameCanvas.effectActive);
		int before = GameCanvas.enemyUnits[1].health;
		// Event 30 lands the effect's damage once; the second call below changes no health, moves
		// the order on to member 0 and clears effectActive.
		game.handleEvent(30);
		int after = GameCanvas.enemyUnits[1].health;
		assertEquals(before - game.damageAmount, after);
		game.handleEvent(30);
		assertEquals(after, GameCanvas.enemyUnits[1].health);
		assertEquals(0, GameCanvas.actionOrder[0]);
		assertFalse(GameCanvas.effectActive);
		// a dead enemy is no target and the last death wins the battle
		GameCanvas.enemyUnits[1].health = 1;
		// Health 1 and a hit of 5 kill the enemy.
		game.hit(GameCanvas.enemyUnits[1], 5);
		assertTrue(GameCanvas.enemyUnits[1].dead);
		// The ticks let the death play out before targets are listed.
		Play.tick(10);
		game.openTargets(false);
		assertEquals(2, game.listValues.length);
		assertEquals(0, game.listValues[0]);
		// Killing the last living enemy and moving the turn on ends the battle as a win, result 1.
		game.hit(GameCanvas.enemyUnits[0], 999);
		game.nextTurn();
		assertEquals(GameCanvas.PHASE_END, game.battlePhase);
		assertEquals(1, game.battleResult);
	}

	@Test
	public void fleeingAndTheRoundLimitEndABattleWithoutPay() throws Throwable
	{
		if (Play.outside(this, "fleeingAndTheRoundLimitEndABattleWithoutPay")) return;
		// group 0: the stage's actors the script marked; a special one cannot be fled, a paused one never acts
		game = Play.start();
		Play.newGame();
		Play.line("1D forest");
		Play.line("0C 8,d,40,40,boss,0,0,true,false");
		Play.line("0C 6,d,80,40,frog,0,0,true,false");
		Play.line("0C 4,d,120,40,elder,0,0,true,false");
		Play.line("44 1,r,1,true");
		Play.line("45 2,2,true");
		Play.line("46 6,true");
		Play.line("15");
		// Of the three actors placed, only two become enemies: the boss, type 8, first, and a
		// paused one.
		assertEquals(2, GameCanvas.enemyUnits.length);
		assertEquals(8, GameCanvas.enemyUnits[0].type);
		assertTrue(GameCanvas.enemyUnits[1].paused);
		// Only the boss is in the enemy order; -1 ends it.
		assertEquals(0, game.enemyOrder[0]);
		assertEquals(-1, game.enemyOrder[1]);
		game.alwaysEscape = true;
		// Even with alwaysEscape set, fleeing from a special enemy fails and the phase falls back
		// to waiting.
		game.flee();
		assertEquals(GameCanvas.PHASE_WAIT, game.battlePhase);
		GameCanvas.enemyUnits[0].special = false;
		game.actionOrder = new int[] { 0, -1 };
		Play.tick(20);
		// Once the boss is not special, fleeing ends the battle with result 3, and leaving it pays
		// no gold.
		game.flee();
		assertEquals(GameCanvas.PHASE_END, game.battlePhase);
		assertEquals(3, game.battleResult);
		Play.key(Play.FIRE);
		assertEquals(0, game.gold);

		battle("6");
		// With a one-round limit and the only enemy paused, starting a round ends the battle, also
		// with result 3.
		game.maxRounds = 1;
		GameCanvas.enemyUnits[0].paused = true;
		game.startRound();
		assertEquals(GameCanvas.PHASE_END, game.battlePhase);
		assertEquals(3, game.battleResult);
	}

	@Test
	public void aLostBattleGoesWhereTheScriptSays() throws Throwable
	{
		if (Play.outside(this, "aLostBattleGoesWhereTheScriptSays")) return;
		battle("6");
		// A loss with defeatScript 5 returns to the map running "/5.s", with the hero left on 1
		// HP.
		game.defeatScript = 5;
		game.hit(GameCanvas.playerUnits[0], 999);
		game.nextTurn();
		assertEquals(2, game.battleResult);
		Play.key(Play.FIRE);
		assertEquals(GameCanvas.SCREEN_MAP, GameCanvas.screenState);
		assertEquals("/5.s", game.animator.scriptName);
		assertEquals(1, game.currentHp[0]);

		// A new battle clears that setting, so the same loss goes back to the title.
		battle("6");
		game.hit(GameCanvas.playerUnits[0], 999);
		game.nextTurn();
		Play.key(Play.FIRE);
		assertEquals(GameCanvas.SCREEN_TITLE, GameCanvas.screenState);
	}

	/**
	 * Reads one pixel and masks off the alpha byte, so it compares against 0xRRGGBB values.
	 */
	static int colourAt(Image image, int x, int y)
	{
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xffffff;
	}

	@Test
	public void effectsAndIconsAreDrawnWhereTheirOwnUnitAndItemAre() throws Throwable
	{
		if (Play.outside(this, "effectsAndIconsAreDrawnWhereTheirOwnUnitAndItemAre")) return;
		// the boss, in slot 1, acts: the effect's ring lies under him
		battle("6/8");
		Image screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		// The boss is in slot 1, so the ring must sit at slot 1's offset from the enemy origin.
		game.enemyOrder = new int[] { 1, -1 };
		GameCanvas.autoMode = true;
		game.effect.effectType = 0;
		game.effect.loadImages(false);
		game.animStep = 0;
		game.effect.paint(screen.getGraphics());
		GameCanvas.autoMode = false;
		assertEquals(0x40c040, colourAt(screen, Hero.enemyX + game.slotX[1] + 4, Hero.enemyY + game.slotY[1] - 8));
		// an icon menu of five columns puts each icon at its own offset
		int[][] offsets = new int[5][2];
		// Five columns 20 pixels apart from x 8 put icon 4 at x 88; the probe is 8 pixels into it.
		for (int i = 0; i < 5; i++) offsets[i][0] = i * 20;
		Menu icons = new Menu(game.imgCommands, new byte[] { 0, 1, 2, 3, 4 }, 5, 1, 6, 100, 1, 5);
		icons.setCursorOffset(offsets, new int[] { 8, 100 });
		icons.animating = false;
		screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		icons.paint(screen.getGraphics());
		assertEquals(0xe0c040, colourAt(screen, 8 + 80 + 8, 100 + 8));
	}

	@Test
	public void everyEffectTypePlaysToItsEndForEitherSide() throws Throwable
	{
		if (Play.outside(this, "everyEffectTypePlaysToItsEndForEitherSide")) return;
		battle("6/7/8");
		int[] frogSkills = GameCanvas.enemySkills[6];
		// Each of the 32 effect types plays once from the party and once as the frog's only skill.
		for (int e = 0; e < 32; e++)
		{
			// Health of 9999 keeps every unit alive, so no effect ends the battle midway.
			for (int i = 0; i < 3; i++) GameCanvas.enemyUnits[i].health = GameCanvas.enemyUnits[i].maxHealth = 9999;
			GameCanvas.playerUnits[0].health = GameCanvas.playerUnits[0].maxHealth = 9999;
			game.actionOrder = new int[] { 0, -1 };
			game.effect.effectType = e;
			game.skillLevels[e] = 1;
			game.usedItem = -1;
			game.partyActs(0);
			playEffect();
			// 23 and 24 fly from the acting member: party effects only
			if (e == 23 || e == 24) continue;
			GameCanvas.enemySkills[6] = new int[] { e };
			game.enemyOrder = new int[] { 0, -1 };
			game.enemyActs();
			playEffect();
		}
		// enemySkills is static and shared with later tests, so the frog's own skills are put
		// back.
		GameCanvas.enemySkills[6] = frogSkills;
	}
}
