package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The rules the story scripts rest on, run through the script engine on the game.
 */
public class ScriptRulesTest
{
	@Test
	public void variablesTakeExpressionsAndJumpsSkipToTheirLabel() throws Throwable
	{
		if (Play.outside(this, "variablesTakeExpressionsAndJumpsSkipToTheirLabel")) return;
		GameCanvas game = Play.start();
		Animator a = game.animator;
		Play.line("08 met=7");
		Play.line("08 met=met*3");
		assertEquals(21, a.varValue("met"));
		Play.line("08 money=met%4");
		assertEquals(1, a.varValue("money"));
		Play.line("08 s=met/0");
		assertEquals(0, a.varValue("s"));
		Play.line("08 s=met%0");
		assertEquals(0, a.varValue("s"));
		// a variable holding 0 reads as its name's number, which is 0
		Play.line("08 s=choice+5");
		assertEquals(5, a.varValue("s"));
		assertTrue(a.evalLogic("met]21 && money[1"));
		assertFalse(a.evalLogic("met!21 || s<5"));
		assertFalse(a.evalLogic("met"));

		a.lines.removeAllElements();
		a.lines.addElement("\u0009met=1,2");
		a.lines.addElement("\u0008s=9");
		a.lines.addElement("11");
		a.lines.addElement("\u0008s=8");
		a.lines.addElement("12");
		a.lines.addElement("\u0008money=3");
		a.pc = 0;
		a.setState(a.stateRunning);
		while (a.getState() == a.stateRunning) a.step();
		assertEquals(5, a.varValue("s"));
		assertEquals(3, a.varValue("money"));
		assertEquals("b", a.argument("\u0001a,b", 2));
		assertNull(a.argument("\u0001a,b", 3));
		assertEquals(21, a.intArgument("\u0001met,x", 1));
		assertTrue(a.booleanArgument("\u0001TRUE", 1));
	}

	@Test
	public void equipmentAddsItsBonusesOnceAndLevelsGrow() throws Throwable
	{
		if (Play.outside(this, "equipmentAddsItsBonusesOnceAndLevelsGrow")) return;
		GameCanvas game = Play.start();
		Play.newGame();
		int strength = game.strength[0], hp = game.maxHp[0];
		Play.line("05 0,0,true");
		Play.line("05 0,1,true");
		assertEquals(strength + 12, game.strength[0]);
		Play.line("05 0,3,true");
		assertEquals(hp + 25, game.maxHp[0]);
		Play.line("05 0,0,false");
		assertEquals(strength, game.strength[0]);
		assertEquals(-1, game.equipSlots[0][0]);

		int need = game.expForLevel(0);
		Play.line("25");
		assertEquals(2, game.memberLevel[0]);
		assertEquals(need, game.totalExp[0]);
		assertEquals(0, game.levelExp[0]);
		assertEquals(game.maxHp[0], game.currentHp[0]);
		Play.line("33 5,0,50");
		assertEquals(50, game.memberLevel[0]);
		game.levelUp(0);
		assertEquals(50, game.memberLevel[0]);
		Play.line("33 5,0,0");
		assertEquals(1, game.memberLevel[0]);
		Play.line("2C");
		assertEquals(game.maxHp[0] - game.maxHp[0] / 10, game.currentHp[0]);
	}

	@Test
	public void scriptWaitsForWhatItStarted() throws Throwable
	{
		if (Play.outside(this, "scriptWaitsForWhatItStarted")) return;
		GameCanvas game = Play.start();
		Play.newGame();
		Fighter hero = GameCanvas.hero;
		// a camera pan, then a move of the hero with the camera held, then a path of tiles
		Play.line("07 40,30,4");
		assertTrue(game.scriptWaits());
		Play.tick(12);
		assertEquals(40, GameCanvas.cameraX);
		assertEquals(30, GameCanvas.cameraY);
		assertFalse(game.scriptWaits());
		int y = hero.positionY;
		Play.line("2D d,3");
		Play.tick(5);
		assertEquals(y + 3 * hero.step, hero.positionY);
		assertEquals(30, GameCanvas.cameraY);
		Play.line("35 4,4,0,2");
		Play.tick(20);
		assertNull(game.heroPath);
		assertEquals(y + 3 * hero.step, hero.positionY);
		Play.line("0F 1,1,2,2,2");
		Play.line("1C 2,2,true");
		assertEquals(2, game.map.tiles[game.map.cols + 1]);
		assertTrue(game.map.isBlocked(40, 40));
		// a timed text that closes itself, and one that waits for OK
		Play.line("04 hello,160,1");
		Play.tick(3);
		assertFalse(game.timedOpen);
		Play.line("04 hello,160,0");
		Play.tick(3);
		assertTrue(game.timedOpen);
		Play.key(Play.FIRE);
		assertFalse(game.timedOpen);
	}
}
