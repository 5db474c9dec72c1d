package unnamed;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.fenroto.client.EfMidlet;

/**
 * The start: the pack, the title menu and its entries.
 */
public class StartTest
{
	@Test
	public void thePackHoldsTheScriptsAsTheEngineReadsThem() throws Throwable
	{
		if (Play.outside(this, "thePackHoldsTheScriptsAsTheEngineReadsThem")) return;
		GameCanvas game = Play.start();
		assertTrue(GameCanvas.pack.contains("/1.s"));
		// A missing entry gives null.
		assertNull(GameCanvas.pack.getDecodedBytes("/none.s"));
		assertEquals("choice", Animator.varNames[0]);
		Animator a = new Animator(game);
		assertTrue(a.load(GameCanvas.pack, "/\u6751\u957f.s"));
		String first = (String) a.lines.elementAt(0);
		assertEquals(0x9, first.charAt(0));
		assertEquals("met=0,1", first.substring(1));
		assertTrue(a.lines.contains("12"));
		// resumeIndex: just past the first 0x4 or 0x19 line, else the line count
		assertEquals(a.lines.size(), a.resumeIndex);
		a.load(GameCanvas.pack, "/4.s");
		assertEquals(7, a.resumeIndex);
		// a pack with an entry over 32767 bytes
		File classes = new File(Play.class.getResource("Play.class").toURI()).getParentFile().getParentFile();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(classes, "big.pak")));
		out.writeInt(1);
		out.writeUTF("/big");
		out.writeShort(40000);
		out.write(new byte[40000]);
		out.close();
		assertEquals(40000, new Display("/big.pak").getDecodedBytes("/big").length);
		// pictures are cached by path, more of them than the cache first holds
		Image picture = Fighter.loadImage(false, "/p0.png");
		// 24 more pictures push the cache past its first size, yet the first path still returns
		// the same Image.
		for (int i = 1; i < 25; i++) Fighter.loadImage(false, "/p" + i + ".png");
		assertSame(picture, Fighter.loadImage(false, "/p0.png"));
	}

	@Test
	public void theTitleMenuMovesAndPicks() throws Throwable
	{
		if (Play.outside(this, "theTitleMenuMovesAndPicks")) return;
		GameCanvas game = Play.start();
		game.setScreen(GameCanvas.SCREEN_TITLE);
		Play.tick(8);
		assertEquals(0, game.titleMenu.selected);
		Play.key(Play.DOWN);
		Play.key(Play.DOWN);
		assertEquals(2, game.titleMenu.selected);
		Play.key(Play.UP);
		Play.key(Play.UP);
		Play.key(Play.UP);
		// up from the first entry wraps to the last: exit
		assertEquals(4, game.titleMenu.selected);
		EfMidlet midlet = EfMidlet.instance;
		// Picking exit clears the MIDlet's instance; it is put back so that later tests still have
		// it.
		Play.key(Play.FIRE);
		assertNull(EfMidlet.instance);
		EfMidlet.instance = midlet;

		game.setScreen(GameCanvas.SCREEN_TITLE);
		Play.tick(8);
		Play.key(Play.FIRE);
		assertEquals(GameCanvas.SCREEN_MAP, GameCanvas.screenState);
		assertTrue(game.narrating);
		assertEquals("village", game.stageName);
		Play.playScript(300);
		assertEquals("/4.s", game.animator.scriptName);
		assertEquals(5, GameCanvas.actors.size());
		assertFalse(game.loading);
	}
}
