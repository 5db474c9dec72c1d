package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest
{
	@Test
	public void aBattleIsFoughtToItsEnd() throws Throwable
	{
		if (Play.outside(this, "aBattleIsFoughtToItsEnd")) return;
		GameCanvas game = Play.start();
		Play.newGame();
		game.startBattle("6/6", null);
		int presses = 0;
		while (game.battlePhase != GameCanvas.PHASE_END && presses < 3000)
		{
			if (game.activeMenu != null) Play.key(Play.FIRE);
			else Play.tick(1);
			presses++;
		}
		assertEquals(GameCanvas.PHASE_END, game.battlePhase);
	}
}
