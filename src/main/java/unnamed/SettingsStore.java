package unnamed;

/**
 * The hero's last facing on each stage, indexed by stage number (GameCanvas.stageIndex); loadStage
 * turns the hero to it when the stage is entered again.
 */
public class SettingsStore
{
	/**
	 * Static, so facings last from stage to stage; stage indexes 0 to 63.
	 */
	public static int[] directions = new int[64];
}
