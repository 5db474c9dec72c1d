/*
 * Holds one unit's stats and drawing state for both the map and the battle screens. The
 * constructor reads a row of GameCanvas.unitTable through nextValue. It loads the map sheet
 * (skipped during cutscenes) and, for battle, a second image, both through the static loadImage
 * cache, then calls reset. On the map, startAction, move and setDirection change timing, position
 * and direction, and draw picks a frame from a sequence and a sheet row chosen by orientation. In
 * battle, drawAnimated picks image, attackImage or hurtImage from shared GameCanvas flags and
 * decays a shake offset on each call.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A unit on the map and in battle. Stats are read in order from this type's row of
 * GameCanvas.unitTable; images come from a shared static cache keyed by path.
 */
public class Fighter 
{
	/**
	 * cacheCount is the number of used slots; slots are never freed, so the cache grows by
	 * twenty slots whenever all cacheSize are used.
	 */
	static int cacheCount;
	static int cacheSize=20;
	static String[] cachedPaths=new String[cacheSize];
	static Image[] cachedImages=new Image[cacheSize];
	public static int colorA = 0x2B, colorB = 0x6E, colorC = 0xA7, colorD = 0xD2;
	public int energy;
	public int maxEnergy;
	public int attackTimer = 0, state = 0;
	public int frameCount;
	public int flashTimer;
	Image sheet;
	Image image;
	Image attackImage;
	Image hurtImage;
	Image hitImage;
	public int type;
	public byte facing;
	public byte direction;
	public byte[] frameSequence;
	/**
	 * Each sequence lists sheet columns to show in turn; draw picks one by type and steps
	 * frameCursor through it.
	 */
	public byte[] seqDefault = { 0, 1, 0, 2 };
	public byte[] seqThree = { 0, 1, 2 };
	public byte[] seqEight = { 0, 0, 1, 1, 0, 0, 2, 2 };
	public byte[] seqSix = { 0, 0, 1, 1, 2, 2 };
	public byte[] seqEightSplit = { 0, 0, 1, 1, 2, 2, 3, 3 };
	int spawnLevel;
	int dataIndex;
	/**
	 * Starts at -1 so that the first animated draw moves it to 0.
	 */
	int frameCursor = -1;
	int orientation = 1;
	int maxHealth;
	int health;
	int defense;
	int speed;
	int maxTime;
	int jumpHeight;
	int attackPower;
	int frameWidth;
	int frameHeight;
	int rows;
	int columns;
	int step;
	int positionX;
	int positionY;
	int hitX;
	int hitY;
	int hitWidth;
	int hitHeight;
	int timer;
	int idleTimer;
	int lastX;
	int lastY;
	int shakeOffset;
	int frameDuration;
	int selectorX;
	int selectorY;
	int selectorWidth;
	int selectorHeight;
	int blinkCount = 10;
	String imagePath;
	String fightImagePath;
	String labelText;
	String name;
	boolean hidden;
	boolean active;
	boolean selectable;
	boolean dead = false;
	boolean moving;
	boolean flashing;
	boolean inParty = false;
	boolean hasIcon=false;
	boolean useHurtImage;
	boolean special;
	boolean stepsInPlace;
	boolean large;
	boolean alternate;
	boolean paused;
	
	/**
	 * forBattle also loads the /fight image used in battle. The nextValue calls below must keep their
	 * order, because each one reads the next table entry.
	 */
	public Fighter(int id, int level, boolean forBattle)
	{
		this.type = id;
		this.name=GameCanvas.unitNames[this.type];
		dataIndex = 0;
		this.spawnLevel = level;
		
		// the first table entry is skipped
		nextValue();
		this.health = nextValue();
		this.defense = nextValue();
		
		this.speed = nextValue();
		// maxTime is fixed at 500 and not read from the table.
		this.maxTime = 500;
		this.jumpHeight = nextValue();
		this.attackPower = nextValue();
		this.rows = nextValue();
		this.columns = nextValue();
		step = nextValue();
		this.hitX = nextValue();
		this.hitY = nextValue();
		this.hitWidth = nextValue();
		this.hitHeight = nextValue();
		
		maxHealth = health;
		imagePath = "/" + GameCanvas.spriteRefs[this.type];
		fightImagePath = "/fight" + GameCanvas.spriteRefs[this.type];
		boolean inPack;
		// Paths listed in the pack are loaded through it; others come from the jar through
		// DrawUtil.
		if (GameCanvas.pack.contains(imagePath)) 
		{
			inPack=true;
		}
		else
		{
			inPack=false;
		}
		// A rows value of 10 or more marks a large fighter and keeps only the tens digit, so 30
		// becomes 3 rows.
		if (rows >= 10) 
		{
			rows /= 10;
			large = true;
		}
		if (!GameCanvas.cutscene)
		{
			sheet = Fighter.loadImage(inPack, imagePath);
			// A columns value of 10 or more holds the frame count in its tens digit. A 4-row sheet
			// holds only 3 rows of frames, so a 96x96 sheet with 3 columns and rows 4 gives 32x32
			// frames.
			frameWidth = sheet.getWidth() / (columns >= 10 ? columns / 10 : columns);
			frameHeight = sheet.getHeight() / (rows == 4 ? 3 : rows);
			// A hitX of -1 means no hit box in the table; the default is a 10-pixel strip across
			// the frame, 8 pixels above its bottom.
			if (this.hitX == -1) 
			{
				this.hitX = 0;
				this.hitY = frameHeight - 8;
				this.hitWidth = frameWidth;
				this.hitHeight = 10;
			}
		}
		// Without forBattle, image stays null and getDisplayWidth and getDisplayHeight fall back
		// to the map frame size.
		if (forBattle)
		{
			if (GameCanvas.pack.contains(fightImagePath)) 
			{
				inPack=true;
			}
			else
			{
				inPack=false;
			}
			image = Fighter.loadImage(inPack, fightImagePath);
		}
		reset();
	}

	public void reset()
	{
		timer = 0;
		direction = 1;
		selectable = true;
		active = true;
	}

	public int nextValue()
	{
		// Post-increments dataIndex, so each call moves to the next entry of this type's row.
		return GameCanvas.unitTable[this.type][this.dataIndex++];
	}

	public void drawSelector(Graphics g, int dx, int dy)
	{
		// The selector is 40 wide and 54 tall for orientations 0 and 1, and the sizes swap for 2
		// and 3; it sits 8 pixels past the frame or hit box on the facing side.
		int size = 40, height = 54, margin = 8;
		g.setClip(0, 0, 400, 400);
		if (orientation == 0)
		{
			this.selectorX = positionX + dx + frameWidth / 2 - size / 2;
			this.selectorY = (positionY + dy) + frameHeight - this.hitHeight - margin;
			this.selectorWidth = size;
			this.selectorHeight = height;
		}
		else if (orientation == 1)
		{
			this.selectorX = positionX + dx + frameWidth / 2 - size / 2;
			this.selectorY = (positionY + dy) + frameHeight - height + margin;
			this.selectorWidth = size;
			this.selectorHeight = height;
		}
		else if (orientation == 2)
		{
			this.selectorX = positionX + dx - margin;
			this.selectorY = (positionY + dy) + frameHeight - this.hitHeight / 2 - size / 2;
			this.selectorWidth = height;
			this.selectorHeight = size;
		}
		else if (orientation == 3)
		{
			this.selectorX = (positionX + dx) + frameWidth - height + margin;
			this.selectorY = (positionY + dy) + frameHeight - this.hitHeight / 2 - size / 2;
			this.selectorWidth = height;
			this.selectorHeight = size;
		}

		g.setColor(0xf0ff00);
		// Blinks: drawn only when animFrame % 18 is 9 to 17, which is 9 of every 18 frames.
		if (GameCanvas.animFrame % 18 > 8)
			g.drawRect(this.selectorX, this.selectorY, this.selectorWidth, this.selectorHeight);
	}

	/**
	 * With a logo 140 pixels wide each cell is 20 wide, so badgeCell 3 draws source x 40 to 60.
	 */
	public void drawBadge(Graphics g, int dx, int dy)
	{
		// Draws cell badgeCell-1 of a seven-cell logo strip, 19 pixels above the fighter; badgeCell 0 draws
		// nothing.
		if (type == GameCanvas.badgeType && GameCanvas.badgeCell > 0)
			DrawUtil.drawRegion(g, GameCanvas.logoImage, (GameCanvas.badgeCell-1)*(GameCanvas.logoImage.getWidth() / 7), 0, GameCanvas.logoImage.getWidth() / 7, GameCanvas.logoImage.getHeight(), 0, (positionX + dx), (positionY + dy)-19);
	}
	
	/**
	 * The timer advances only when the position changed since the last call. While an action from
	 * startAction is running, nothing is drawn until timer reaches frameDuration. Drawing also
	 * calls endAction, which clears moving and GameCanvas.pendingAction.
	 */
	public void draw(Graphics g, int dx, int dy)
	{
		if (dead) return;
		// Wraps the timer back to 0 so it stays small.
		if (timer > 8888)
		{
			timer = 0;
		}

		if (lastX != positionX || lastY != positionY)
		{
			timer += GameCanvas.timerStep;
		}

		if (timer >= frameDuration || !moving)
		{
			endAction();
			int frame = 0;
			if (lastX != positionX || lastY != positionY)
			{
				frame = timer % 3;
			}
			int flip = 0;
			// Maps direction to a sheet orientation: 1 to 0, 2 to 3, 3 to 1, and 4 to 2, mirrored.
			// Any other direction keeps the previous orientation.
			switch (direction)
			{
				case 1:
					orientation = 0;
					break;	

				case 2:
					orientation = 3;
					break;	

				case 3:
					orientation = 1;
					break;	

				case 4:
					orientation = 2;
					flip = Sprite.TRANS_MIRROR;
					break;
			}
			// Frames advance for walking party members, for fighters that step in place, for party
			// followers when the hero steps in place, and for any sheet whose columns is 10 or
			// more.
			boolean animate = false;
			if (GameCanvas.heroWalking && inParty) animate = true;
			if (stepsInPlace) animate = true;
			if (GameCanvas.hero.stepsInPlace && type != 0 && inParty) animate = true;
			if (columns >= 10) animate = true;
			// While the party is hidden, party members other than the hero are not drawn.
			if (GameCanvas.partyHidden && type != GameCanvas.heroType[0] && inParty) return;
			// Types 2, 66, 69 to 73 and 82 use their own sequences; all others use 0,1,0,2.
			if (type == 2)
			{
				frameSequence = seqThree;
			}
			else if (type == 66)
			{
				frameSequence = seqEight;
			}
			else if (type > 68 && type < 74)
			{
				frameSequence = seqSix;
			}
			else if (type == 82)
			{
				frameSequence = seqEightSplit;
			}
			else
			{
				frameSequence = seqDefault;
			}

			// With seqDefault the cursor runs 0,1,2,3 and back to 0, giving columns 0,1,0,2; a
			// single-column or still fighter stays on cursor 0.
			if (columns > 1 && animate)
			{
				frameCursor = frameCursor + 1 ;
			}
			else
				frameCursor = 0;
			if (frameCursor >= frameSequence.length)
			{
				frameCursor = 0;
			}

			if(sheet!=null){
				// A columns value of 20 means a two-frame strip; frameCursor/2 over seqDefault
				// shows columns 0,0,1,1. The strip is always read from row 0, and the method
				// returns before the position is recorded.
				if (this.columns == 20)
				{
					if ((type == 42 || type == 43 || type == 44) && (orientation == 2 || orientation == 3)) 
					{
						// Types 42 to 44, when facing sideways, jitter vertically by
						// random.nextInt() % 3, which ranges from -2 to 2 pixels.
						DrawUtil.drawRegion(g, sheet, frameCursor/2 * frameWidth, 0, frameWidth, frameHeight, flip, positionX + dx, (positionY + dy) + (random.nextInt() % 3));
					} 
					else
						DrawUtil.drawRegion(g, sheet, frameCursor/2 * frameWidth, 0, frameWidth, frameHeight, flip, positionX + dx, positionY + dy);
					return;
				}

				int drawX = positionX + dx;
				// The one-pixel left shift of type 3 is used only for orientation 0 and for the
				// 4-row case of orientation 1.
				if (type == 3) drawX = (positionX + dx) - 1;
				
				if (orientation == 0)
					DrawUtil.drawRegion(g, sheet, frameSequence[frameCursor] * frameWidth, 0, frameWidth, frameHeight, flip, drawX, positionY + dy);
				if (orientation == 1)
				{
					if (rows == 4)
					{
						DrawUtil.drawRegion(g, sheet, frameSequence[frameCursor] * frameWidth, frameHeight, frameWidth, frameHeight, flip, drawX, positionY + dy);
					}
					else
					{
						DrawUtil.drawRegion(g, sheet, frameSequence[frameCursor] * frameWidth, 0, frameWidth, frameHeight, flip, positionX + dx, positionY + dy);
					}
				}
				// Sideways frames come from row 2 of a 4-row sheet, row 1 of a 2-row sheet, or
				// else row 0; direction 4 is the mirror of the same row.
				if (orientation == 2 || orientation == 3)
				{
					if (rows == 4)
					{
						DrawUtil.drawRegion(g, sheet, frameSequence[frameCursor] * frameWidth, frameHeight * 2, frameWidth, frameHeight, flip, positionX + dx, positionY + dy);
					}
					else if (rows == 2)
					{
						DrawUtil.drawRegion(g, sheet, frameSequence[frameCursor] * frameWidth, frameHeight, frameWidth, frameHeight, flip, positionX + dx, positionY + dy);
					}
					else
					{
						DrawUtil.drawRegion(g, sheet, frameSequence[frameCursor] * frameWidth, 0, frameWidth, frameHeight, flip, positionX + dx, positionY + dy);
					}
				}
			}
		}
		// Records the position so that the next call can tell whether the fighter moved.
		lastX = positionX;
		lastY = positionY;
	}
	
	/**
	 * Battle width: half the image for large fighters, a fixed width for each listed bossTypes
	 * type, otherwise the full image. Without a battle image, the map frame width is used.
	 */
	public int getDisplayWidth()
	{
		if (image != null) 
		{
			if (large)
				return image.getWidth() / 2;
			else if (type == GameCanvas.bossTypes[0])
				return 37;
			else if (type == GameCanvas.bossTypes[1])
				return 32;
			else if (type == GameCanvas.bossTypes[2] || type == GameCanvas.bossTypes[3])
				return 36;
			else if (type == GameCanvas.bossTypes[4])
				return 38;
			else if (type == GameCanvas.bossTypes[5])
				return 37;
			else if (type == GameCanvas.bossTypes[6])
				return 26;
			else if (type == GameCanvas.bossTypes[7])
				return 42;
			else
				return image.getWidth();
		}
			
		return frameWidth;
	}

	public int getDisplayHeight()
	{
		if (image != null) 
		{
			return image.getHeight();
		}
		return frameHeight;
	}

	
	
	public void drawEffect(Graphics g, int dx, int dy)
	{
		// Anchored at its bottom, so dy is the fighter's feet.
		g.drawImage(hitImage, dx + this.shakeOffset, dy, Graphics.BOTTOM | Graphics.LEFT);
	}

	
	public static Random random = new Random();
	
	/**
	 * Draws one battle frame per call with dx, dy at the fighter's bottom-left, advancing timer,
	 * idleTimer and the shake offset each time. Party members draw whole images shifted by
	 * imageShifts. Enemies draw a region of their image plus a shadow ellipse.
	 */
	public void drawAnimated(Graphics g, int dx, int dy)
	{
		// an odd shake offset flips to the other side
		if (shakeOffset % 2 == 1)
			shakeOffset = -shakeOffset;

		// Both counters wrap (timer past 10000, idleTimer past 1000) so they stay small.
		if (timer > 10000) timer = 0;
		timer += GameCanvas.timerStep;
		if (idleTimer > 1000) idleTimer = 0;
		idleTimer++;

		g.setColor(0);

		if (inParty)
		{
			if (++this.frameCursor == 8) this.frameCursor = 0;
			if (!moving)
			{
				// imageShifts column 1 shifts attackImage and column 2 shifts hurtImage.
				if (GameCanvas.effectActive && type == GameCanvas.playerUnits[GameCanvas.actionOrder[0]].type)
					g.drawImage(attackImage, dx + shakeOffset - GameCanvas.imageShifts[type][1], dy, Graphics.BOTTOM | Graphics.LEFT);
				else
				{
					if (useHurtImage)
						g.drawImage(hurtImage, dx + shakeOffset - GameCanvas.imageShifts[type][2], dy, Graphics.BOTTOM | Graphics.LEFT);
					else if (GameCanvas.actionOrder[0] >= 0 && alternate && GameCanvas.playerUnits[GameCanvas.actionOrder[0]].type == 1 && GameCanvas.isAttacking)
						g.drawImage(attackImage, dx + shakeOffset - GameCanvas.imageShifts[type][1], dy, Graphics.BOTTOM | Graphics.LEFT);
					else 
						g.drawImage(this.image, dx + shakeOffset, dy + (type == 2 ? 9 : 0), Graphics.BOTTOM | Graphics.LEFT);

					// Buff icons are 10x13 cells of buffIcons (attack, defense, bonus) and rise 2
					// pixels per frame while buffIconRise is below 15. A single attack or bonus
					// icon sits at +10; otherwise attack is at 0, defense at 10 and bonus at 20.
					if (GameCanvas.showBuffIcons && GameCanvas.actionOrder[0] >= 0 && type == GameCanvas.playerUnits[GameCanvas.actionOrder[0]].type && GameCanvas.buffIconRise < 15)
					{
						int counter = 0;
						if (GameCanvas.attackBuffTurns[GameCanvas.playerUnits[GameCanvas.actionOrder[0]].type] > 0) counter++;
						if (GameCanvas.defenseBuffTurns[GameCanvas.playerUnits[GameCanvas.actionOrder[0]].type] > 0) counter++;
						if (GameCanvas.critTurns[GameCanvas.playerUnits[GameCanvas.actionOrder[0]].type] > 0) counter++;
						if (GameCanvas.attackBuffTurns[GameCanvas.playerUnits[GameCanvas.actionOrder[0]].type] > 0)
							if (counter == 1)
								DrawUtil.drawRegion(g, GameCanvas.buffIcons, 0, 0, 10, 13, 0, dx + shakeOffset - 2 + 10, dy + 25 - 45 - GameCanvas.buffIconRise);
							else
								DrawUtil.drawRegion(g, GameCanvas.buffIcons, 0, 0, 10, 13, 0, dx + shakeOffset - 2, dy + 25 - 45 - GameCanvas.buffIconRise);
						
						if (GameCanvas.defenseBuffTurns[GameCanvas.playerUnits[GameCanvas.actionOrder[0]].type] > 0)
						DrawUtil.drawRegion(g, GameCanvas.buffIcons, 10, 0, 10, 13, 0, dx + shakeOffset - 2 + 10, dy + 25 - 45 - GameCanvas.buffIconRise);
						
						if (GameCanvas.critTurns[GameCanvas.playerUnits[GameCanvas.actionOrder[0]].type] > 0)
							if (counter == 1)
								DrawUtil.drawRegion(g, GameCanvas.buffIcons, 20, 0, 10, 13, 0, dx + shakeOffset - 2 + 10, dy + 25 - 45 - GameCanvas.buffIconRise);
							else
								DrawUtil.drawRegion(g, GameCanvas.buffIcons, 20, 0, 10, 13, 0, dx + shakeOffset - 2 + 20, dy + 25 - 45 - GameCanvas.buffIconRise);
						
						GameCanvas.buffIconRise += 2;
					}
				}
			}

			// While an action from startAction runs, the acting party member draws attackImage
			// over whatever was drawn above.
			if (timer < frameDuration && moving)
			{
				// criticalHit flashes the screen white on odd frames.
				if (GameCanvas.criticalHit && GameCanvas.animFrame % 2 == 1)
				{
					g.setColor(GameCanvas.colorWhite);
					g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
				}
				if (type == GameCanvas.playerUnits[GameCanvas.actionOrder[0]].type)
					g.drawImage(attackImage, dx + shakeOffset - GameCanvas.imageShifts[type][1], dy, Graphics.BOTTOM | Graphics.LEFT);
			}

			if (this.hasIcon)
			{
				// flashTimer / 2 % 3 runs 0,0,1,1,2,2, so the banner rises by 0, 2 and then 4
				// pixels.
				flashTimer++;
				if (flashTimer > 1000) flashTimer = 0;
				// The banner is hidden during attacks, counterattacks, attack animations, auto
				// mode and healing.
				if (!GameCanvas.isAttacking && !GameCanvas.isCounterattack && !GameCanvas.attackAnimating && !GameCanvas.autoMode && !GameCanvas.isHealing)
					g.drawImage(GameCanvas.bannerImage, dx + shakeOffset + (getDisplayWidth() - GameCanvas.bannerImage.getWidth()) / 2, dy - (GameCanvas.bannerImage.getHeight() + image.getHeight() + 4 - 2 * (flashTimer / 2 % 3)), Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			if (GameCanvas.showEnemyHp)
			{
				g.drawImage(GameCanvas.hpBarImage, dx + 4, dy - this.image.getHeight() - 6, Graphics.TOP | Graphics.LEFT);
				// Colour 0 from the earlier setColor covers the lost part of an 18-pixel bar. At
				// 30 of 60 health, len is 9, so the right 9 pixels from dx+14 are filled.
				int len = health * 18 / maxHealth;
				g.fillRect(dx + 5 + len, dy - this.image.getHeight() - 5, 18 - len, 2);
			}

			if (!hidden)
			{
				// iy alternates 0 and 1 every six calls to bob the enemy; scaled fighters don't
				// bob.
				int iy = idleTimer / 6 % 2;
				int rand = Math.abs(GameCanvas.random.nextInt() % 1) + 1;
				// Large images hold two frames side by side; dw shows the right half for every
				// other span of three calls.
				int dw = large ? (idleTimer / 3 % 2 == 0 ? 0 : image.getWidth() / 2) : 0;
				
				// In auto mode, or with state 1, large and boss fighters keep the right half.
				if (GameCanvas.autoMode && (large || isBoss())) dw = image.getWidth() / 2;
				else if (state == 1 && (large || isBoss())) dw = image.getWidth() / 2;
				
				// blinkCount starts at 10. While useHurtImage is set it counts down, and the
				// fighter is drawn only on even counts until it reaches 0.
				if (blinkCount % 2 == 0)
					DrawUtil.drawRegion(g, image, dw, 0, getFrameWidth(), image.getHeight(), 0, dx + shakeOffset, dy - image.getHeight() - (isScaled() ? 0 : iy * rand));
			
				if (useHurtImage && blinkCount > 0)
					blinkCount--;
			}
			
			// The shadow ellipse is a little wider than the display width and rises with
			// attackTimer.
			g.fillArc(dx + shakeOffset - 2, dy - 1 - attackTimer, getDisplayWidth() + 3, 7, 0, 360);

			if (this.hasIcon)
			{
				flashTimer++;
				if (flashTimer > 1000) flashTimer = 0;
				// The enemy banner moves 2 pixels between calls, from flashTimer % 2.
				g.drawImage(GameCanvas.bannerImage, dx + (getDisplayWidth() - GameCanvas.bannerImage.getWidth()) / 2, dy - (GameCanvas.bannerImage.getHeight() + image.getHeight() + 2 - 2 * (flashTimer % 2)), Graphics.TOP | Graphics.LEFT);
			}
		}
		
		// Keeps the size and steps it down by one. Together with the odd-value flip at the top,
		// shake(5) draws offsets -5, +4, -3, +2, -1 and then 0.
		if (Math.abs(shakeOffset) > 0)
		{
			shakeOffset = Math.abs(shakeOffset);
			shakeOffset--;
		}
	}

	public int getFrameWidth()
	{
		// Large and boss images hold two frames, so one frame is half the width.
		return (large || isBoss()) ? image.getWidth() / 2 : image.getWidth();
	}
	
	public boolean isScaled()
	{
		return large || isBoss();
	}

	/**
	 * True for any type listed in bossTypes.
	 */
	public boolean isBoss()
	{
		boolean condition = false;
		for (int i = 0; i < GameCanvas.bossTypes.length; i++)
		{
			if (type == GameCanvas.bossTypes[i])
			{
				condition = true;
				break;
			}
		}					
		return condition;
	}
	
	public boolean containsPoint(int x, int y)
	{
		// The hit box is relative to the position and includes all four edges; an unselectable
		// fighter never matches.
		if (selectable)
		{
			if (x >= positionX + this.hitX && y >= positionY + this.hitY && x <= (positionX + this.hitX) + this.hitWidth && y <= (positionY + this.hitY) + this.hitHeight) 
				return true; 
			else
				return false;
		}
		else
			return false;
	}

	public void shake(int value)
	{
		// A new shake starts only after the previous one has decayed to 0.
		if (this.shakeOffset <= 0) this.shakeOffset = value;
	}

	/**
	 * The parameter shadows the type field. Values 1 to 4 move by step pixels to +y, -x, -y and
	 * +x; any other value does nothing.
	 */
	public void move(int type)
	{
		switch (type)
		{
			case 1:
				positionY += step;
				break;	

			case 2:
				positionX -= step;
				break;	

			case 3:
				positionY -= step;
				break;	

			case 4:
				positionX += step;
				break;
		}
	}

	public void setDirection(int direction)
	{
		// Only the hero's direction is saved, one entry per stage, in SettingsStore.directions.
		if (this.type == GameCanvas.heroType[0]) SettingsStore.directions[GameCanvas.stageIndex] = direction;
		this.direction = this.facing = (byte) direction;
	}

	public void turn(int direction)
	{
		// Sets the opposite direction: 1 and 3 swap, and 2 and 4 swap.
		switch (direction)
		{
			case 1:
				setDirection(3);
				break;	

			case 2:
				setDirection(4);
				break;	

			case 3:
				setDirection(1);
				break;	

			case 4:
				setDirection(2);
				break;
		}
	}

	public void endAction()
	{
		moving = false;
		// Also clears the action waiting in GameCanvas.pendingAction.
		GameCanvas.pendingAction = -1;
	}

	public void startAction(int type, int value)
	{
		// Only type 0 sets the duration and resets the timer, but every type sets moving.
		switch (type)
		{
			case 0:
				frameDuration = value;
				timer = 0;
				break;
		}
		moving = true;
	}
	
	/**
	 * Searches the paths one by one for a match. A miss appends a new slot and copies both arrays
	 * into larger ones when they are full. A hit whose image was unloaded reloads into the same
	 * slot. fromPack matters only when loading; a cached image is returned whatever is passed.
	 */
	public static Image loadImage(boolean fromPack, String name)
	{
		int slotFound=-1;
		for (int i = 0; i < cacheCount; i++) {
			if(name.compareTo(cachedPaths[i])==0){
				slotFound=i;
				break;
			}
		}
		if(slotFound==-1){
			if(cacheCount==cacheSize){
				cacheSize+=20;
				String[] paths=new String[cacheSize];
				Image[] images=new Image[cacheSize];
				System.arraycopy(cachedPaths,0,paths,0,cacheCount);
				System.arraycopy(cachedImages,0,images,0,cacheCount);
				cachedPaths=paths;
				cachedImages=images;
			}
			cachedPaths[cacheCount]=name;
			if (fromPack) {
				cachedImages[cacheCount]=GameCanvas.pack.loadImage(name);
			}
			else{
				cachedImages[cacheCount]=DrawUtil.loadImage(name);
			}
			cacheCount++;
			return cachedImages[cacheCount-1];
		}else{
			if(cachedImages[slotFound]==null){
				if (fromPack) {
					cachedImages[slotFound]=GameCanvas.pack.loadImage(name);
				}
				else{
					cachedImages[slotFound]=DrawUtil.loadImage(name);
				}
			}
			return cachedImages[slotFound];
		}
	}
	/**
	 * Drops only the image and keeps the path, so a later loadImage reuses the slot; unknown paths
	 * are ignored.
	 */
	public static void unloadImage(String name)
	{
		int slotFound=-1;
		for (int i = 0; i < cacheCount; i++) {
			if(name.compareTo(cachedPaths[i])==0){
				slotFound=i;
				break;
			}
		}
		if(slotFound==-1)return;
		if(cachedImages[slotFound]!=null){
			cachedImages[slotFound]=null;
			System.gc();
		}
	}
}
