/*
 * Switches the canvas to a loading screen by setting its text, colour and progress, saving
 * screenState into gameState, then loading from offsets1; it always returns true.
 */
package unnamed;

public class GameLauncher {

	private static boolean couponSent = false;

	public static synchronized boolean enterGame(String offsets1, String offsets2, String offsets3) {
		GameCanvas.loadingTextColor = 16777215;
		GameCanvas.loadingText = "\u6fc0\u6d3b\u4e2d...";
		GameCanvas.progress = 1;
		GameCanvas.gameState = GameCanvas.screenState;
		GameCanvas.screenState = 122;
		DrawUtil.loadScreen(offsets1, 1);
		return true;
	}
}
