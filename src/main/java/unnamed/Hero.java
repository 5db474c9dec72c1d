package unnamed;

/**
 * The battle origins (feet line, left edge): the party side on the right, the enemies on the
 * left. GameCanvas sets them when it lays a battle out.
 */
public class Hero
{
	/**
	 * Static, so one layout is shared by all battles and is overwritten at each layout.
	 */
	public static int playerX;
	public static int playerY;
	public static int enemyX;
	public static int enemyY;
}
