package unnamed;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Music through the host's MIDI player, and the activation screen.
 */
public class MusicActivationTest
{
	@Test
	public void musicFollowsTheScriptsTheSettingAndThePauses() throws Throwable
	{
		if (Play.outside(this, "musicFollowsTheScriptsTheSettingAndThePauses")) return;
		GameCanvas game = Play.start();
		game.setScreen(GameCanvas.SCREEN_TITLE);
		Play.tick(8);
		Player title = game.soundPlayer.player;
		assertEquals(Player.STARTED, title.getState());
		// the music entry turns it off and on
		Play.key(Play.DOWN);
		Play.key(Play.FIRE);
		assertEquals(0, GameCanvas.musicVolume);
		assertFalse(title.getState() == Player.STARTED);
		game.soundPlayer.play();
		assertFalse(title.getState() == Player.STARTED);
		Play.key(Play.FIRE);
		assertEquals(Player.STARTED, title.getState());
		// a pause stops it, a resume starts it again
		game.hideNotify();
		assertFalse(title.getState() == Player.STARTED);
		// The loop is stopped again after showNotify, so the ticks stay in the test's hands.
		game.showNotify();
		Play.stopLoop();
		assertEquals(Player.STARTED, title.getState());
		// a script changes it, and stops it
		Play.line("24 /town.mid");
		assertEquals("/town.mid", game.bgmFile);
		assertEquals(Player.CLOSED, title.getState());
		assertEquals(Player.STARTED, game.soundPlayer.player.getState());
		Player town = game.soundPlayer.player;
		Play.line("2F");
		assertNull(game.soundPlayer);
		assertEquals(Player.CLOSED, town.getState());
		// a tune the jar lacks plays nothing, through a pause and a resume
		Play.line("24 /none.mid");
		assertNull(game.soundPlayer.player);
		game.hideNotify();
		game.showNotify();
		Play.stopLoop();
	}

	@Test
	public void activationIsRefusedAndTheTitleComesBack() throws Throwable
	{
		if (Play.outside(this, "activationIsRefusedAndTheTitleComesBack")) return;
		GameCanvas game = Play.start();
		game.setScreen(GameCanvas.SCREEN_TITLE);
		Play.tick(40);
		Play.key(Play.DOWN);
		Play.key(Play.DOWN);
		Play.key(Play.FIRE);
		assertEquals(GameCanvas.SCREEN_ACTIVATE, GameCanvas.screenState);
		assertEquals(GameCanvas.SCREEN_TITLE, GameCanvas.gameState);
		assertEquals(3, GameCanvas.progress);
		assertEquals("\u6fc0\u6d3b\u5931\u8d25\uff1a\u672a\u4ed8\u8d39", GameCanvas.loadingText);
		Play.tick(20);
		// The refusal screen stays past 20 ticks and gives way to the title by 30.
		assertEquals(GameCanvas.SCREEN_ACTIVATE, GameCanvas.screenState);
		Play.tick(10);
		assertEquals(GameCanvas.SCREEN_TITLE, GameCanvas.screenState);
		assertNotNull(game.titleMenu);
	}
}
