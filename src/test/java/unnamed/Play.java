package unnamed;

import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.fenroto.client.EfMidlet;

/**
 * Test helper: the MIDlet runs in MicroEmulator's headless host, loaded by the host's own class
 * loader as on a real start. A test method begins with "if (Play.outside(this, name)) return;":
 * outside the host that runs the same method again inside it, where the game is reached
 * directly; there the loop is stopped, so each test moves the game tick by tick and presses
 * keys as a player would.
 */
public class Play
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static ClassLoader host;
	static GameCanvas game;
	static Image screen;

	static boolean outside(Object test, String method) throws Throwable
	{
		// Inside the host, the test's class comes from MicroEmulator's MIDletClassLoader and runs
		// directly.
		if (test.getClass().getClassLoader().getClass().getName().endsWith("MIDletClassLoader")) return false;
		if (host == null)
		{
			// The host starts once per JVM; the loop waits up to 100 × 100 ms for the MIDlet to
			// appear.
			Headless.main(new String[] { "com.fenroto.client.EfMidlet" });
			for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == null; i++) sleep();
			host = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
		}
		// Loaded again through the host's loader, so the test sees the same static fields as the
		// running MIDlet.
		Class inside = host.loadClass(test.getClass().getName());
		try
		{
			inside.getMethod(method).invoke(inside.newInstance());
		}
		catch (InvocationTargetException e)
		{
			// Unwrapped, so the failure shows the test's own assertion error.
			throw e.getCause();
		}
		return true;
	}

	static GameCanvas start()
	{
		if (game == null)
		{
			// Only the first call takes the canvas and stops its loop. Later calls reuse it, so
			// game state carries over between tests in one JVM.
			game = EfMidlet.gameView;
			stopLoop();
			screen = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		return game;
	}

	/** Ends the loop thread; the music plays on. */
	static void stopLoop()
	{
		game.running = false;
		game.thread = null;
		// Gives the loop thread time to see running false and leave.
		sleep();
	}

	static void sleep()
	{
		try
		{
			Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
		}
	}

	/** One loop tick: update, then paint (battle effects end from their painting). */
	static void tick(int n)
	{
		for (int i = 0; i < n; i++)
		{
			game.update();
			game.paint(screen.getGraphics());
		}
	}

	/** A key pressed and let go, then a few ticks. */
	static void key(int code)
	{
		game.keyPressed(code);
		game.keyReleased(code);
		tick(3);
	}

	/** Ticks until the condition holds (at most n). */
	static boolean until(Condition c, int n)
	{
		for (int i = 0; i < n && !c.holds(); i++) tick(1);
		return c.holds();
	}

	interface Condition
	{
		boolean holds();
	}

	/** From the title: new game, played until the first scripts are done. */
	static void newGame()
	{
		start();
		game.setScreen(GameCanvas.SCREEN_TITLE);
		tick(8);
		key(FIRE);
		playScript(300);
	}

	/** Plays the running script as a player would: OK on each box and menu, until it is done. */
	static void playScript(int steps)
	{
		// Done only when the animator has finished and nothing it started still waits.
		for (int i = 0; i < steps && !(game.animator.getState() == game.animator.stateFinished && !game.scriptWaits()); i++)
		{
			if (game.msgDialog != null || game.timedOpen || game.dialogText != null || game.narrating || game.activeMenu != null) key(FIRE);
			else tick(1);
		}
	}

	/** Runs one script line, given as the packer writes it: opcode in hex, a space, the fields. */
	static void line(String source)
	{
		int space = source.indexOf(' ') < 0 ? source.length() : source.indexOf(' ');
		game.animator.execute((char) Integer.parseInt(source.substring(0, space), 16) + source.substring(Math.min(source.length(), space + 1)));
	}
}
