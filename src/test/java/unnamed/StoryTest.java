/*
 * The story is played through the canvas inside the emulator host, each test from a new game.
 * standBefore puts the hero just below a labelled actor so FIRE talks to it, and hold keeps a key
 * down over several ticks to walk. Both helpers use the shared static game field, so each test
 * sets it first. Assertions check what the scripts change: dialogs, gold, items, party size,
 * stage, positions.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The story played through the canvas: talking, the message box, a choice, the shop, walking.
 */
public class StoryTest
{
	static GameCanvas game;

	static Fighter standBefore(String label)
	{
		// Places the hero 14 pixels below the actor found by its label, in direction 3; the tick
		// lets the canvas take the new position before any key.
		Fighter f = game.fighterAt(game.indexOfName(label));
		GameCanvas.hero.positionX = f.positionX;
		GameCanvas.hero.positionY = f.positionY + 14;
		GameCanvas.hero.setDirection(3);
		Play.tick(1);
		return f;
	}

	@Test
	public void theElderTalksAndTheChoiceChangesWhatFollows() throws Throwable
	{
		if (Play.outside(this, "theElderTalksAndTheChoiceChangesWhatFollows")) return;
		game = Play.start();
		Play.newGame();
		standBefore("\u6751\u957f");
		Play.key(Play.FIRE);
		assertNotNull(game.msgDialog);
		// the speaker's emotion cell: cell 3 over the elder (type 4)
		assertEquals(3, GameCanvas.badgeCell);
		assertEquals(4, GameCanvas.badgeType);
		// The second FIRE closes the box and opens a choice; DOWN then picks the second entry, a
		// path that pays no gold and adds no member.
		Play.key(Play.FIRE);
		assertNull(game.msgDialog);
		assertEquals(0, GameCanvas.badgeCell);
		assertNotNull(game.choiceMenu);
		Play.tick(8);
		Play.key(Play.DOWN);
		Play.key(Play.FIRE);
		Play.playScript(100);
		assertEquals(0, game.gold);
		assertEquals(1, GameCanvas.fighterList.size());

		// Talking again and taking the first entry of each menu pays 100 gold and item 6, adds a
		// member and teaches skill 7.
		Play.key(Play.FIRE);
		Play.playScript(300);
		assertEquals(100, game.gold);
		assertEquals(1, game.ownedItems[6]);
		assertEquals(2, GameCanvas.fighterList.size());
		assertEquals(1, game.skillLevels[7]);
		// wooden sword and cloth equipped
		assertEquals(0, game.equipSlots[0][0]);
		// The table's base strength plus 5 from the equipped sword.
		assertEquals(GameCanvas.unitTable[0][5] + 5, game.strength[0]);
		assertEquals(1, game.animator.varValue("met"));
	}

	@Test
	public void theShopSellsWhatTheGoldReaches() throws Throwable
	{
		if (Play.outside(this, "theShopSellsWhatTheGoldReaches")) return;
		game = Play.start();
		Play.newGame();
		game.gold = 100;
		standBefore("\u638c\u67dc");
		// Two FIREs pass the greeting and open the shop.
		Play.key(Play.FIRE);
		Play.key(Play.FIRE);
		assertEquals(GameCanvas.SCREEN_SHOP, GameCanvas.screenState);
		Play.tick(8);
		// The second row costs 80: 100 gold leaves 20, and that row is then grayed, so buying
		// again changes nothing.
		Play.key(Play.DOWN);
		Play.key(Play.FIRE);
		assertEquals(20, game.gold);
		assertEquals(1, game.ownedItems[7]);
		assertEquals(Menu.COLOR_GRAYED_TEXT, GameCanvas.shopRowColors[1]);
		Play.key(Play.FIRE);
		assertEquals(20, game.gold);
		assertEquals(1, game.ownedItems[7]);
		Play.key(Play.UP);
		// The first row costs 20, leaving 0.
		Play.key(Play.FIRE);
		assertEquals(0, game.gold);
		assertEquals(1, game.ownedItems[6]);
		Play.key(Play.DOWN);
		Play.key(Play.DOWN);
		Play.key(Play.DOWN);
		// Three DOWNs from the first row reach the entry that leaves the shop.
		Play.key(Play.FIRE);
		assertEquals(GameCanvas.SCREEN_MAP, GameCanvas.screenState);
		Play.playScript(100);
		assertNull(game.shopMenu);
	}

	static void hold(int key, int ticks)
	{
		// Held, not tapped: one move per tick, and no extra ticks after release.
		game.keyPressed(key);
		Play.tick(ticks);
		game.keyReleased(key);
	}

	@Test
	public void theHeroWalksAndIsStoppedByWallsAndActors() throws Throwable
	{
		if (Play.outside(this, "theHeroWalksAndIsStoppedByWallsAndActors")) return;
		game = Play.start();
		Play.newGame();
		Fighter hero = GameCanvas.hero;
		assertEquals(152, hero.positionX);
		hold(Play.LEFT, 3);
		// Three ticks of LEFT move 12 pixels from 152: 4 per tick.
		assertEquals(140, hero.positionX);
		assertEquals(2, hero.direction);
		// up to the wall at the top: the feet stop on the first row
		hold(Play.UP, 60);
		// The next step up would enter a blocked cell; the current feet line is free.
		assertTrue(game.map.isBlocked(hero.positionX + 8, hero.positionY + hero.hitY - hero.step));
		assertFalse(game.map.isBlocked(hero.positionX + 8, hero.positionY + hero.hitY));
		// down to the guard: he stops the hero above his feet
		hero.positionX = 152;
		Fighter guard = game.fighterAt(game.indexOfName("\u5b88\u536b"));
		hold(Play.DOWN, 80);
		// The hero stops within one step above the guard's hit box.
		assertTrue(hero.positionY + hero.hitY + hero.hitHeight <= guard.positionY + guard.hitY);
		assertTrue(hero.positionY + hero.hitY + hero.hitHeight + hero.step > guard.positionY + guard.hitY);
		// the party follows, the camera too
		assertTrue(GameCanvas.cameraY > 0);
		// an actor that is not selectable does not block
		guard.selectable = false;
		hold(Play.DOWN, 10);
		assertTrue(hero.positionY + hero.hitY + hero.hitHeight > guard.positionY + guard.hitY);
		// random encounters: group 1 after five steps, escapable as 0x36 sets it
		Play.line("36 1,5");
		hold(Play.UP, 6);
		assertEquals(GameCanvas.SCREEN_BATTLE, GameCanvas.screenState);
		assertTrue(game.alwaysEscape);
		assertEquals(2, GameCanvas.enemyUnits.length);
	}

	@Test
	public void theDreamTripGoesAwayAndComesBack() throws Throwable
	{
		if (Play.outside(this, "theDreamTripGoesAwayAndComesBack")) return;
		game = Play.start();
		Play.newGame();
		Fighter boy = standBefore("\u963f\u725b");
		int x = GameCanvas.hero.positionX, y = GameCanvas.hero.positionY;
		// talk to the boy (again, when he only guesses) until the dream's picture animation plays
		for (int i = 0; i < 300 && !GameCanvas.inputLocked; i++)
		{
			if (game.scriptWaits() || game.animator.getState() == game.animator.stateFinished) Play.key(Play.FIRE);
			else Play.tick(1);
		}
		assertEquals("forest", game.stageName);
		assertNotNull(game.animationImage);
		assertTrue(GameCanvas.inputLocked);
		assertEquals(3, game.frameDurations.length);
		assertEquals(1, game.rainMode);
		// At most 40 ticks; the animation ends on its last frame, index 2, and input unlocks.
		Play.until(new Play.Condition() { public boolean holds() { return !GameCanvas.inputLocked; } }, 40);
		assertEquals(2, game.frameIndex);
		assertFalse(GameCanvas.inputLocked);
		Play.playScript(400);
		assertEquals("village", game.stageName);
		assertEquals(x, GameCanvas.hero.positionX);
		assertEquals(y, GameCanvas.hero.positionY);
		assertEquals("/4.s", game.animator.scriptName);
		// The village is rebuilt, so the label now finds a new actor object.
		assertTrue(boy != game.fighterAt(game.indexOfName("\u963f\u725b")));
	}
}
