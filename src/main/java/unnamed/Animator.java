/*
 * Runs a small line-based script against a GameCanvas. In each line, the first character is an
 * opcode and the rest is a comma-separated argument list. load reads the script's readUTF records
 * into lines and sets the state to running. step then executes the line at pc and advances pc, and
 * once pc passes the end it marks the script finished and clears the lines. execute turns each
 * opcode into calls and field writes on the canvas and its static fields. Script integers live in
 * the static tables varNames, varValues and varCount, shared by every instance. Any integer
 * argument that matches a variable name reads that variable's value instead of a literal.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class Animator {
	/**
	 * step acts only in stateRunning, so stateLoading pauses the script and stateFinished ends
	 * runAll's loop.
	 */
	final byte stateRunning = 3;
	final byte stateLoading = 4;
	final byte stateFinished = 5;
	int state;
	GameCanvas game;
	/**
	 * Index of the line step will run next; opcodes that load a new script set it to -1 because
	 * step adds one after execute returns.
	 */
	int pc;
	Vector lines;
	String scriptName;
	/**
	 * Set by load to the count of lines up to and including the first line with opcode 0x4 or
	 * 0x19, or to the total count if there is none; if the third line is the first 0x4, it becomes
	 * 3.
	 */
	int resumeIndex;
	/**
	 * Parallel with varValues; only the first varCount entries are searched by name lookups.
	 */
	public static String[] varNames; //变量名字
	public static int varCount; //变量数量
	public static int[] varValues; //变量值
	
	public Animator(GameCanvas canvas) {
		this.game = canvas;
		this.lines = new Vector();
	}
	/**
	 * Zeroes every variable, then calls step until the state reaches stateFinished.
	 */
	public void runAll(){
		for(int i=0;i<varValues.length;i++)
			varValues[i] = 0;
		this.state = stateRunning;
		while(this.state!=stateFinished){
			this.step();
		}
	}
	/**
	 * The pc increment after execute is what lets jump and load opcodes position pc one line
	 * before their target.
	 */
	public final void step(){
		if(this.state==stateRunning){
			if(this.pc<this.lines.size()){
				String line = (String)this.lines.elementAt(this.pc);
				this.execute(line);
				this.pc++;
			}else{
				this.state = stateFinished;
				this.lines.removeAllElements();
				resumeIndex = 0;
				System.gc();
			}
		}
	}

	/**
	 * A line ending in ':' is treated as a label and skips execution. Argument indices used below
	 * are 1-based and count fields after the opcode character.
	 */
	public final void execute(String line){
		if(line.charAt(line.length()-1)==':')
			return;
		System.out.println("ST："+(int)line.charAt(0)+"["+line.substring(1)+"]");
		int tmpIndex=0,tmpVal=0;
		switch(line.charAt(0)){
		case 0x0: // place player
			// Arguments 1, 2, 4 and 5 are passed to placePlayer, while argument 3 is a direction
			// letter for the hero.
			game.placePlayer(intArgument(line,1), intArgument(line,2), intArgument(line,4), intArgument(line,5));

			String s = argument(line,3);
			GameCanvas.hero.setDirection(directionCode(s.toLowerCase()));
			//方向
			break;
		case 0x1: // player talk
			game.showMessage(
					argument(line,1),
					argument(line,2),
					intArgument(line,3),
					intArgument(line,4),
					argument(line,5));
			// When argument 4 is 0, the speaker found by name in argument 1 and its type are
			// recorded with argument 3 as the badge cell; any other value clears the cell to 0.
			if(intArgument(line,4)==0){
				GameCanvas.badgeActor = game.indexOfName(argument(line,1));
				GameCanvas.badgeType = game.fighterAt(GameCanvas.badgeActor).type;
				GameCanvas.badgeCell = intArgument(line,3);
			}else{
				GameCanvas.badgeCell =0;
			}
			break;
		case 0x2: // unload images
			game.releaseResources();
			break;
		case 0x3: // fight
			game.startBattle(argument(line,1),argument(line,2));
			break;
		case 0x4: // show message
			int duration = intArgument(line,2);
			GameCanvas.timedTextPlace = intArgument(line,3);
			// Place values 1 and 3 make the text close by itself.
			if (GameCanvas.timedTextPlace == 1 || 
					GameCanvas.timedTextPlace == 3) {
				game.autoClose = true;
			} else {
				game.autoClose = false;
			}
			game.showTimedText(argument(line,1),duration,game.autoClose);
			break;
		case 0x5: // equip/remove
			// Argument 1 is the member index and argument 3 chooses equip or remove. When
			// equipping, argument 2 is an item whose slot comes from its attribute; when removing,
			// argument 2 is the slot itself. The old item's effect is removed with -1 before the
			// slot is emptied, and only an equip stores and applies the new item with +1.
			tmpIndex = intArgument(line,1); 
			tmpVal = intArgument(line,2);
			boolean equip = booleanArgument(line,3);
			if (tmpVal == -1) {
				return;
			}
			int slot;
			if (!equip) {
				slot = tmpVal;
			} else {
				slot = game.getItemAttr(tmpVal,game.attrSlot);
			}
			byte oldItem = game.equipSlots[tmpIndex][slot];
			game.applyItemEffect(tmpIndex,oldItem,-1);
			game.equipSlots[tmpIndex][slot] = -1;
			if (equip) {
				game.equipSlots[tmpIndex][slot] = (byte)tmpVal;
				game.applyItemEffect(tmpIndex,game.equipSlots[tmpIndex][slot],1);
			}

			break;
		case 0x6: // load
			game.mapName=game.stageName;
			this.state = stateFinished;
			this.load(GameCanvas.pack,argument(line,1));
			this.pc=-1;
			break;
		case 0x7: // move camera
			game.panCamera(intArgument(line,1), intArgument(line,2), intArgument(line,3), 0, 0, true);
			break;
		case 0x8:
			// variables
			String[] operators = {"+","-","*","/","%"};
			// The accepted forms are "name = a op b" and "name = value". The operator is the first
			// of + - * / % found anywhere in the line, tried in list order, not the leftmost one.
			// An operand whose variable value is 0 (unknown or zero) falls back to parseInt. For
			// "hp = hp - 5" with hp at 12, '-' is found, the left operand is 12 and the right one
			// parses to 5, so hp becomes 7. A zero divisor for / or % prints an error and stores
			// 0.
			String sLine = line.substring(1,line.length());
			tmpIndex = varIndex(splitField(sLine,1,"=").trim());
			tmpVal = sLine.indexOf('=');
			int op = 0,opIndex=-1;;
			for(int i=0;i<operators.length;i++){
				op = sLine.indexOf(operators[i]);
				if(op>=0){
					opIndex = i;
					break;
				}
			}
			if(opIndex>=0){
				String left = sLine.substring(tmpVal+1,op).trim();
				String right = sLine.substring(op+1, sLine.length()).trim();
				int lv = varValue(left);
				if(lv==0){
					lv = parseInt(left);
				}
				int rv = varValue(right);
				if(rv==0){
					rv = parseInt(right);
				}
				int val = 0;
				switch(opIndex){
				case 0:
					val=lv+rv;
					break;
				case 1:
					val=lv-rv;
					break;
				case 2:
					val=lv*rv;
					break;
				case 3:
					if(rv!=0)
						val=lv/rv;
					else
						System.out.println("cmd error!");
					break;
				case 4:
					if(rv!=0)
						val=lv%rv;
					else
						System.out.println("cmd error!");
					break;
				}
				setVar(varNames[tmpIndex],val);
			}else{
				String val = sLine.substring(tmpVal+1,sLine.length()).trim();
				if(varIndex(val)>=0)
					setVar(varNames[tmpIndex],varValue(val));
				else
					setVar(varNames[tmpIndex],parseInt(val));
			}
			break;
		case 0x9: // conditional jump
			// When the condition fails, pc moves forward from this line until it reaches a line
			// equal to "1" (label 0) or "1" followed by the label number. pc then rests on that
			// line and step moves past it. If no line matches, pc reaches the end and the next
			// step finishes the script. A true condition simply falls through to the next line.
			int nextLabel = intArgument(line,2);
				if (!evalLogic(argument(line,1))) {
					for(int i=this.pc;i<this.lines.size();i++){
						String ln = (String)this.lines.elementAt(i);
						if((nextLabel == 0 && ln.compareTo(String.valueOf('1')) == 0)||
						nextLabel > 0 && ln.compareTo(String.valueOf('1')+nextLabel) == 0){
							break;
						}
						this.pc++;
					}
				}
			break;
		case 0xA:
			// Sets the clock to argument 1 seconds and resets its tick count; argument 2 makes it
			// count up instead of down.
			game.clockSeconds = intArgument(line,1);
			boolean up = booleanArgument(line,2);
			game.clockTicks = 0;
			if (up) {
				game.clockCountsUp = true;
			} else {
				game.clockCountsUp = false;
			}
			break;
		case 0xB:
			// Because step clears lines only from stateRunning, ending the script here leaves them
			// in place.
			this.state = stateFinished;
			this.pc=this.lines.size();
			break;
		case 0xC: // add an actor
			// The nine arguments are read in order as type, direction letter, x, y, label, health,
			// level and the vulnerable and jump flags.
			int type = intArgument(line,1);
			int dir = directionCode(argument(line,2).toLowerCase());
			int x = intArgument(line,3);// x
			int y = intArgument(line,4);// y 
			String label = argument(line,5);// label
			int health = intArgument(line,6);// health
			int level = intArgument(line,7); 
			boolean vulnerable = booleanArgument(line,8);// vulnerable
			boolean jump = booleanArgument(line,9);// jump
			game.addFighter(
					type,
					dir,
					x,
					y,
					label,
					health,
					level,
					vulnerable,
					jump
				);
			break;
		case 0xD:
			game.panCamera(intArgument(line,1), intArgument(line,2), intArgument(line,3), intArgument(line,4), intArgument(line,5), false);
			break;
		case 0xE:
			// The actor is found by the type in argument 1, and its facing is set from the letter
			// in argument 2.
			tmpIndex = game.indexOfType(intArgument(line,1),1);
			game.fighterAt(tmpIndex).direction=(byte)directionCode(argument(line,2).toLowerCase());
			break;
		case 0xF:
			game.map.setTile(intArgument(line,1),
					intArgument(line,2),
					intArgument(line,3),
					intArgument(line,4),
					intArgument(line,5));
			break;
		case 0x10:
			// Adds argument 1 to the gold and, if argument 2 is true, shows the amount for 2000
			// ms.
			tmpVal=intArgument(line,1);
			boolean message=booleanArgument(line,2);
			game.gold+=tmpVal;
			if (message) {
				game.showTimedText("得到铜钱："+tmpVal+"文", 2000, false);
			}
			break;
		case 0x11:
			tmpIndex = game.indexOfName(argument(line,1));
			game.fighterAt(tmpIndex).direction = (byte)directionCode(argument(line,2).toLowerCase());
			//方向
			break;
		case 0x12:
			GameCanvas.partyHidden=booleanArgument(line,1);
			break;
		case 0x13:
			game.showPartyHp=booleanArgument(line,1);
			break;
		case 0x14:
			// Arguments 6 to 14 are stored before startFight is called with argument 1; the drop
			// item, texts and music in arguments 2 to 5 are stored after it.
			game.alwaysEscape = true;
			game.enemyCount = intArgument(line,6);
			game.forcedReward = intArgument(line,7);
			game.defeatScript = intArgument(line,8);
			game.enemyLevel = intArgument(line,9);
			game.fleeChance = intArgument(line,10);
			game.maxRounds = intArgument(line,11);
			game.surpriseRounds = intArgument(line,12);
			game.forcedExp = intArgument(line,13);
			game.fightingMembers = intArgument(line,14);
			game.startFight(intArgument(line,1));
			game.dropItem = intArgument(line,2);
			game.victoryText = argument(line,3);
			game.defeatText = argument(line,4);
			game.battleMusic = argument(line,5);
			break;
		case 0x15:
			game.startFight(0);
			break;
		case 0x16:
			game.dropChance = intArgument(line,1);
			break;
		case 0x17:
			int index = game.indexOfName(argument(line,1));
			game.fighterAt(index).dead = booleanArgument(line,2);
			break;
		case 0x18:
			game.setMessage(argument(line,1));
			break;
		case 0x19:
			game.finishLoad();
			break;
		case 0x1A:
			game.narrating=true;
			// Collects up to ten arguments, stopping at the first missing one. An empty field
			// between two commas comes back as "" rather than null, so it is still counted.
			int count = 0;
			for(int i = 0; i < 10; i++){
				if(argument(line, i+1) == null) break;
				count++;
			}
			game.scriptLines = new String[count];
			for(int i = 0; i < count; i++){
				game.scriptLines[i] = argument(line, (i+1));
			}
			break;
		case 0x1B:
			// Two choices are always counted, and each non-empty label in arguments 4 to 6 adds
			// one, giving 2 to 5 choices.
			game.choiceCount = 2;
			game.choiceQuestion = argument(line,1);
			game.choiceLabels[0] = argument(line,2);
			game.choiceLabels[1] = argument(line,3);
			game.choiceLabels[2] = argument(line,4);
			if(game.choiceLabels[2] != null && !game.choiceLabels[2].equals(""))
				game.choiceCount ++;
			game.choiceLabels[3] = argument(line,5);
			if(game.choiceLabels[3] != null && !game.choiceLabels[3].equals(""))
				game.choiceCount ++;
			game.choiceLabels[4] = argument(line,6);
			if(game.choiceLabels[4] != null && !game.choiceLabels[4].equals(""))
				game.choiceCount ++;
			game.showChoiceMenu();
			break;
		case 0x1C:
			game.map.setTileFlag(intArgument(line,1),
					intArgument(line,2),
					booleanArgument(line,3));
			break;
		case 0x1D:
			game.loadStage(argument(line,1));
			break;
		case 0x1E:
			game.learnSkill((byte)intArgument(line,1),
					(byte)intArgument(line,2),
					(byte)intArgument(line,3),
					booleanArgument(line,4));
			break;
		case 0x1F: //添加物品--物品ID，显示
			game.gainItem((byte)intArgument(line,1),
					booleanArgument(line,2));
			break;
		case 0x20: // 显示图片动画--图片、起x、起y、止x、止y、清除,每格时间..
			// stateLoading stops step from running further lines while the animation plays. The
			// frameDurations length equals argument 2, and its entries are read from argument 7
			// onward, so a value of 3 reads arguments 7, 8 and 9.
			this.state = stateLoading;
			GameCanvas.inputLocked = true;
			game.animationTime = game.frameTime = game.frameIndex = 0;
			game.animationImage = DrawUtil.loadImage(argument(line,1));
			game.dragStartX = intArgument(line,2);
			game.dragStartY = intArgument(line,3);
			game.dragEndX = intArgument(line,4);
			game.dragEndY = intArgument(line,5);
			game.clearAnimationImage = booleanArgument(line,6);
			game.frameDurations = null;
			game.frameDurations = new int[game.dragStartX];
			for(int i = 0; i < game.dragStartX; i++){
				game.frameDurations[i] = intArgument(line,i+7);
			}
			break;
		case 0x21:
				game.removeFighter(game.indexOfType(intArgument(line,1),1));
				break;
		case 0x22:
			game.shopCategory = intArgument(line,1);
			game.shopCursor =intArgument(line,2);
			game.showShopMenu();
			break;
		case 0x23:
			// With a non-negative random, miniMoney falls in 1000 to 30000, miniBoss in 1 to 4 and
			// miniItem in maxItems to maxItems + 23. miniArm is picked from the items whose type
			// attribute is at most 3, excluding index 25.
			setVar("miniMoney",
					Math.abs(GameCanvas.random.nextInt())%29001+1000);
			setVar("miniBoss",
					Math.abs(GameCanvas.random.nextInt())%4+1);
			setVar("miniItem",
					Math.abs(GameCanvas.random.nextInt())%24+
					game.maxItems);
			int[] candidates = new int[game.maxItems];
			int n = 0;
			for(int i=0;i<game.maxItems;i++){
				if(game.getItemAttr(i,game.attrType)<=3
						&& i!=25){
					candidates[n] = i;
					n++;
				}
			}
			setVar("miniArm",candidates[Math.abs(GameCanvas.random.nextInt())%n]);
			break;
		case 0x24:
			// Music changes only when the file differs from the current one; the old player is
			// released before a new looping player is created and started.
			String filename = argument(line,1);
			if(!filename.equals(game.bgmFile)){
				game.bgmFile = filename;
				if(game.soundPlayer!=null){
					game.soundPlayer.release();
					game.soundPlayer = null;
					System.gc();
				}
				if(game.soundPlayer==null){
					game.soundPlayer = new SoundPlayer(filename,-1);
				}
				game.soundPlayer.play();
			}
			break;
		case 0x25://全队升级
			int j;
			// Each party member's total and level experience are both set to its total plus the
			// experience for one level, and levelUp runs only below level 50.
			for (int i = 0; i < GameCanvas.fighterList.size(); i++) {
				j = ((Fighter)GameCanvas.fighterList.elementAt(i)).type;
				game.totalExp[j] = game.levelExp[j] = game.totalExp[j] + game.expForLevel(j);
				
				if (game.memberLevel[j] < 50) {
					game.levelUp(j);
				}
			}
			break;
		case 0x26://全队加血加蓝
			// Refills HP and MP for member slots 0 to 3.
			for (int i = 0; i < 4; i++) {
				game.currentHp[i] = game.maxHp[i];
				game.currentMp[i] = game.maxMp[i];
			}
			break;
		case 0x27:
			// Shows an empty timed text as a pause of argument 1 ms, using 1000 ms when that
			// argument is 0 or less.
			int timeout = intArgument(line,1);
			if (timeout <= 0) {
				timeout = 1000;
			}
			GameCanvas.timedTextPlace = 0;
			game.showTimedText("",timeout,false);
			break;
		case 0x28:
			game.removeFighter(game.indexOfName(argument(line,1)));
			break;
		case 0x29: // 移动多人
			// Arguments come in triples of type, direction and steps. The count starts at 1 for
			// the first triple, and each later triple is counted only while its type argument is
			// non-zero. With the list "3,u,2,5,l,1", argument 4 is 5 and argument 7 is missing, so
			// two actors move.
			game.moveCount = 1;
			for(int i=0;i<10;i++){
				if(intArgument(line,i*3+4)==0) break;
				game.moveCount++;
			}
			game.allocateMoves(game.moveCount);
			for(int i=0;i<game.moveCount;i++){
				game.moveActors[i] = game.indexOfType(intArgument(line,i*3+1),1);
				game.setMove(directionCode(argument(line,i*3+2).toLowerCase()),intArgument(line,i*3+3),i);
			}
			break;
		case 0x2A:
			int sp = intArgument(line,1);
			if(sp == 1){
				// Character 2 is levelled up memberLevel[0]/2 - 1 times. For example, a value of 10
				// gives 4 level-ups.
				for(int i=1;i<game.memberLevel[0]/2;i++){
					game.levelExp[2]+=game.expForLevel(2);
					game.totalExp[2] += game.expForLevel(2);
					game.levelUp(2);
				}
				
			}
			if(sp == 2){
				// Sets member 1's current HP to a third of its maximum.
				game.currentHp[1] = game.maxHp[1]/3;
			}
			break;
		case 0x2B:
			// Moves the single actor found by name in argument 1 by the direction and step count
			// in arguments 2 and 3.
			game.allocateMoves(1);
			game.moveActors[0] = game.indexOfName(argument(line,1));
			game.setMove(directionCode(argument(line,2).toLowerCase()),intArgument(line,3),0);
			break;
		case 0x2C:
			// Each party member loses a tenth of its maximum HP but keeps at least 1; with a
			// maximum of 95, 9 HP is lost.
			for (int i = 0; i < GameCanvas.fighterList.size(); i++) {
				tmpVal = ((Fighter)GameCanvas.fighterList.elementAt(i)).type;
				game.currentHp[tmpVal] -= game.maxHp[tmpVal] / 10;
				if (game.currentHp[tmpVal] < 1) {
					game.currentHp[tmpVal] = 1;
				}
			}
			break;
		case 0x2D: 
			game.allocateMoves(1);
			// Mover 0 is moved by the given direction and steps with the camera locked; opcode
			// 0x30 does the same with the camera unlocked.
			game.moveActors[0] = 0;
			game.cameraLocked=true;
			game.setMove(directionCode(argument(line,1).toLowerCase()),intArgument(line,2),0);
			break;
		case 0x2E:
			game.animationImage = null;
			break;
		case 0x2F:
			if(game.soundPlayer!=null){
				game.soundPlayer.release();
				game.soundPlayer = null;
				System.gc();
			}
			break;
		case 0x30://解锁镜头
			game.allocateMoves(1);
			game.moveActors[0] = 0;
			game.cameraLocked=false;
			game.setMove(directionCode(argument(line,1).toLowerCase()),intArgument(line,2),0);
			break;
		case 0x32:
			game.enemyImagePath=argument(line,1);
			// customEnemy is only ever set here, never cleared, and only when argument 1 is
			// present.
			if (game.enemyImagePath != null) {
				game.customEnemy=true;
			}
			break;		
		case 0x33:
			// Argument 1 picks the stat, argument 2 the member and argument 3 the value. Selectors
			// 6 and 7 instead treat argument 2 as the gold amount or as how many of each item 0 to
			// lastItem to give.
			tmpIndex = intArgument(line,1);
			int member = intArgument(line,2);
			int value = intArgument(line,3);
			switch (tmpIndex) {
			case 0:
				game.currentHp[member] = game.maxHp[member] = value;
				break;
			case 1:
				game.currentMp[member] = game.maxMp[member] = value;
				break;
			case 2:
				game.strength[member] = value;
				break;
			case 3:
				game.baseDef[member] = value;
				break;
			case 4:
				game.spirit[member] = value;
				break;
			case 5:
				// A value of 0 resets the member to level 1 with no experience. Otherwise levelUp
				// runs once per level from the current one up to the value, so a value at or below
				// the current level does nothing.
				if (value == 0) {
					game.memberLevel[member] = 1;
					game.levelExp[member] = 0;
					game.totalExp[member] = 0;
				} else {
					for (int i = game.memberLevel[member]; i < value; i++) {
						game.levelUp(member);
					}
				}
				break;
			case 6:
				game.gold = member;
				break;
			case 7:
				for (int i = 0; i <= game.lastItem; i++) {
					for (int times = 0; times < member; times++) {
						game.gainItem(i, false);
					}
				}
				break;
			}
			break;
		case 0x34:
			game.setFlag(intArgument(line,1),booleanArgument(line,2));
			break;
		case 0x35: // move player
			// Reads up to ten non-zero direction arguments, stopping at the first 0, into the
			// hero's path.
			int nDirections = 0;
			tmpIndex = intArgument(line,1);
			for(int i=0;i<10;i++){
				if(intArgument(line,i+1)==0) break;
				nDirections++;
			}
			game.heroPath = new int[nDirections];
			for(int i=0;i<nDirections;i++){
				game.heroPath[i] = intArgument(line,i+1);
			}
			break;
		case 0x36:
			game.encounterGroup=intArgument(line,1);
			game.encounterSteps=intArgument(line,2);
			// Turns random encounters on, using the group in argument 1 and the step count in
			// argument 2, with escape allowed.
			game.encounterEscape = game.encountersOn = true;
			break;
		case 0x37:
			game.storyEnds=true;
			break;
		case 0x38: // 遗忘招式
			game.forgetSkill((byte)intArgument(line,1));
			break;
		case 0x39:
			game.heroHeld=booleanArgument(line,1);
			break;
		case 0x3E: //设置闪烁
			// Argument 1 turns flashing on or off, and argument 2 sets the delay ticks.
			GameCanvas.flashEnabled=booleanArgument(line,1);
			GameCanvas.delayTicks = intArgument(line,2);
			break;
		case 0x40:
			game.flashAlpha=intArgument(line,1);
			game.flashTarget=intArgument(line,2);
			break;
		case 0x41:
			game.rainMode = intArgument(line,1);
			game.rainDrops = intArgument(line,2);
			// The rain images are loaded only when the mode is 1.
			if(game.rainMode>0&&game.rainMode==1){
				game.rainImages = new Image[2];
				game.rainImages[0] = game.loader.loadImage("/rain1.png");
				game.rainImages[1] = game.loader.loadImage("/rain2.png");
			}
			break;
		case 0x42:
			game.dialogText=argument(line,1);
			break;
		case 0x43:
			// Values -1, 0, 1 and 2 pick a fixed colour; any other value leaves backgroundColor
			// unchanged.
			int backgroundType = intArgument(line,1);
			switch (backgroundType) {
			case -1:
				game.backgroundColor = 0xffffffff;
				break;
			case 0:
				game.backgroundColor = 0;
				break;
			case 1:
				game.backgroundColor = 0x00ffffff;
				break;
			case 2:
				game.backgroundColor = 0x00eef2f1;
				break;				
			}
			break;
		case 0x44: //敌人表现
			tmpIndex = intArgument(line,1);
			// Argument 1 is an offset past the last fighterList entry into actors; with 3 fighters
			// and an offset of 1, actors index 3 is changed.
			tmpVal=GameCanvas.fighterList.size()-1+tmpIndex;
			((Fighter)GameCanvas.actors.elementAt(tmpVal)).direction=(byte)directionCode(argument(line,2).toLowerCase());
			((Fighter)GameCanvas.actors.elementAt(tmpVal)).energy=intArgument(line,3);
			((Fighter)GameCanvas.actors.elementAt(tmpVal)).special=booleanArgument(line,4);
			((Fighter)GameCanvas.actors.elementAt(tmpVal)).stepsInPlace=true;
			break;
		case 0x45:
			tmpIndex = intArgument(line,1);
			tmpVal = intArgument(line,2);
			// The range from argument 1 to argument 2 is inclusive and uses the same offset.
			// Energy is set to 1 or 0, and stepsInPlace is set only for 1.
			value = booleanArgument(line,3)?1:0;
			tmpIndex=GameCanvas.fighterList.size()-1+tmpIndex;
			tmpVal=GameCanvas.fighterList.size()-1+tmpVal;
			for(int i=tmpIndex;i<=tmpVal;i++){
				((Fighter)GameCanvas.actors.elementAt(i)).energy=value;
				if (value==1) {
					((Fighter)GameCanvas.actors.elementAt(i)).stepsInPlace=true;
				}
			}
			break;
		case 0x46:
			// The index found by type in argument 1 is applied to actors to set or clear that
			// actor's paused flag.
			tmpIndex = game.indexOfType(intArgument(line,1),1);
			((Fighter)GameCanvas.actors.elementAt(tmpIndex)).paused = booleanArgument(line,2);
			break;
		case 0x47:
			game.savedStage=game.stageName;
			// The script name is built from variable s, so s = 7 gives "/7.s"; camera, hero
			// position and facing go into savedPlace.
			game.savedScript="/"+varValue("s")+".s";
			game.savedPlace[0] = GameCanvas.cameraX;
			game.savedPlace[1] = GameCanvas.cameraY;
			game.savedPlace[2] = GameCanvas.hero.positionX;
			game.savedPlace[3] = GameCanvas.hero.positionY;
			game.savedPlace[4] = GameCanvas.hero.direction;
			break;
		case 0x48:
			game.restoreCameraX=game.savedPlace[0];
			game.restoreCameraY=game.savedPlace[1];
			game.restoreHeroX=game.savedPlace[2];
			game.restoreHeroY=game.savedPlace[3] ;
			game.restoreFacing=(byte)game.savedPlace[4];
			game.restoreOnLoad=true;
			game.loadStage(game.savedStage);
			game.mapName=game.stageName;
			this.state = stateFinished;
			this.load(GameCanvas.pack,game.savedScript);
			this.pc=-1;
			break;
		case 0x49: //换人换发型
			// Replaces the hero with a new Fighter of the type in argument 1, carrying over the
			// camera, position and facing through savedPlace. This overwrites anything opcode 0x47
			// stored there. The new hero then takes slot 0 in both actors and fighterList.
			int hairStyle = intArgument(line,1);
			GameCanvas.heroType[0] = (byte)hairStyle;
			game.savedPlace[0] = GameCanvas.cameraX;
			game.savedPlace[1] = GameCanvas.cameraY;
			game.savedPlace[2] = GameCanvas.hero.positionX;
			game.savedPlace[3] = GameCanvas.hero.positionY;
			game.savedPlace[4] = GameCanvas.hero.direction;
			GameCanvas.hero.sheet=null;
			GameCanvas.hero=null;
			GameCanvas.hero = new Fighter(GameCanvas.heroType[0],0,false);
			GameCanvas.hero.inParty = true;
			GameCanvas.cameraX = game.savedPlace[0];
			GameCanvas.cameraY = game.savedPlace[1];
			GameCanvas.hero.positionX = game.savedPlace[2];
			GameCanvas.hero.positionY = game.savedPlace[3];
			GameCanvas.hero.direction = (byte)game.savedPlace[4];
			GameCanvas.actors.removeElementAt(0);
			GameCanvas.fighterList.removeElementAt(0);					
			GameCanvas.actors.insertElementAt(GameCanvas.hero, 0);
			GameCanvas.fighterList.insertElementAt(GameCanvas.hero, 0);					
			break;
		case 0x4A: //花费铜钱
			tmpVal=intArgument(line,1);
			// An argument of 0 copies the gold into variable "money"; any other amount is
			// subtracted, with the result kept at 0 or above.
			if (tmpVal==0) {
				setVar("money",game.gold);
				break;
			}
			game.gold-=tmpVal;
			if (game.gold<0) {
				game.gold=0;
			}
			break;
		case 0x4B:
			// Starts a screen shake of the length in argument 1, resetting its timer.
			game.shakeLength = intArgument(line,1);
			game.shakeTimer=0;
			game.shaking=true;
			break;
		case 0x4D: //场景重新显示图片
			game.showPicture(
					booleanArgument(line,1),
					argument(line,2),
					intArgument(line,3),
					intArgument(line,4),
					intArgument(line,5),
					intArgument(line,6),
					intArgument(line,7));
			break;
		default:
			break;
		}
	}

	/**
	 * Operators are tried in list order and the first one present wins; ']' means >= and '[' means
	 * <=. The left side is always a variable value, 0 if the name is unknown, and it is not
	 * trimmed. A right side whose variable value is 0 is parsed as a number. With no operator the
	 * result is false. For "key]2" with key at 3, the result is 3 >= 2, true.
	 */
	public final boolean evalCondition(String str){
		String[]ops = {"<","=",">","!","]","["};
		int op=0,pos=0;
		for(int i=0;i<ops.length;i++){
			pos = str.indexOf(ops[i]);
			if(pos>=0){
				op = i;
				break;
			}
		}
		if(pos<0) return false;
		int val = varValue(str.substring(0,pos));
		String s = str.substring(pos+1, str.length());
		int num = varValue(s);
		if(varValue(s)==0){
			num = parseInt(str.substring(pos+1, str.length()));
		}
		switch(op){
		case 0:
			return val<num;
		case 1:
			return val==num;
		case 2:
			return val>num;
		case 3:
			return val!=num;
		case 4:
			return val>=num;
		case 5:
			return val<=num;
		}
		return true;
	}
	public final boolean evalLogic(String val){
			// Handles one && or || connective split at its first occurrence and trims both sides;
			// one found at position 0 is ignored and the whole string goes to evalCondition.
			int p1=val.indexOf("&&");
			int p2=val.indexOf("||");
			String left="",right="";
			if(p1>0){
				left=val.substring(0,p1).trim();
				right=val.substring(p1+2,val.length()).trim();
			}
			if(p2>0){
				left=val.substring(0,p2).trim();
				right=val.substring(p2+2,val.length()).trim();
			}
			if(p1>0)
				return evalCondition(left)&&evalCondition(right);
			else if(p2>0)
				return evalCondition(left)||evalCondition(right);
			return evalCondition(val);
	}
	

	/**
	 * Case-insensitive search over the first varCount names, returning -1 when none matches.
	 */
	public static int varIndex(String s){
		for(int i=0;i<varCount;i++){
			if(varNames[i].toLowerCase().compareTo(s.toLowerCase())==0){
				return i;
			}
		}
		return -1;
	}
	/**
	 * Returns 0 for an unknown name, so callers cannot tell it from a stored zero and fall back to
	 * parseInt.
	 */
	public int varValue(String s){
		for(int i=0;i<varCount;i++){
			if(varNames[i].toLowerCase().compareTo(s.toLowerCase())==0){
				return varValues[i];
			}
		}
		return 0;
	}
	public final String argument(String line,int index){
		// Drops the opcode character and trims, then appends a comma so the last field is
		// terminated. For text "x, 5", index 2 gives " 5" untrimmed. An empty argument list, an
		// index past the end or any exception yields null.
		String s="";
		try{
			s = line.substring(1, line.length()).trim();
			if(s.length()>0)
				s = s + ",";
			else
				return null;
			return splitField(s,index,",");
		}catch(Exception e){
			return null;
		}
	}
	public final boolean booleanArgument(String s,int index){
		// Only a case-insensitive "true" gives true; a missing argument throws on null and is
		// caught as false.
		try{
			s = argument(s,index);
			if(s.toLowerCase().compareTo("true")==0)
				return true;
			else
				return false;
		}catch(Exception e){
			return false;
		}
	}
	public final int intArgument(String s,int index){
		// A trimmed argument matching a variable name returns that variable's value; otherwise it
		// is parsed, and a missing or non-numeric argument gives 0.
		try{
			String name = argument(s,index).trim();
			if(varIndex(name)>=0)				
				return varValue(name);
			return parseInt(name);
		}catch(Exception e){
			return 0;
		}
	}
	/**
	 * 根据指定符号从指定字符串返回指定位置区域
	 * @param strText 
	 * @param nIndex 区块位置
	 * @param divisionCode 分割符号
	 * @return 字串
	 */
	public String splitField(String strText, int nIndex, String divisionCode) {
		// nIndex is 1-based: each pass moves past one delimiter. The result is null when nIndex is
		// 0 or less or a field would start at or beyond the end, and the last field runs to the
		// end when no delimiter follows it.
		if (nIndex <= 0)
			return null;
		int iPos = 0, fieldStart = 0;
		for (int i = 0; i < nIndex; i++) {
			if (i == 0) {
				fieldStart = iPos;
			} else {
				fieldStart = iPos + divisionCode.length();
			}
			if (fieldStart >= strText.length())
				return null;
			iPos = strText.indexOf(divisionCode, fieldStart);
		}
		if (iPos == -1) {
			return strText.substring(fieldStart);
		} else {
			return strText.substring(fieldStart, iPos);
		}
	}
		/**
		 * Any text Integer.parseInt rejects, including null, becomes 0.
		 */
		public int parseInt(String s){
		try{
			return Integer.parseInt(s);
		}catch(Exception e){
			return 0;
		}
	}
	
	public boolean load(Display d,String filename){
		resumeIndex = 0;
		// Falls back to the canvas loader when the given Display does not contain the file. The
		// state stays loading while the records are read, one readUTF each until end of stream,
		// and becomes running once they are in lines.
		if(!d.contains(filename)) d = game.loader;
		this.state = stateLoading;
		if(filename==null) return false;
		if(filename.trim().length()<=0 )return false;
		this.scriptName = filename;
		byte[] bytes = d.getDecodedBytes(filename);
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		DataInputStream datainputstream = new DataInputStream(stream);
		this.lines.removeAllElements();	
		String s;
		this.pc = 0;
		try{
			while(true){
				s = datainputstream.readUTF();
				this.lines.addElement(s);
				if(s.charAt(0)==0x4||s.charAt(0)==0x19){
					if(resumeIndex==0)
						resumeIndex = this.lines.size();
				}
			}
			
		}catch (EOFException eofexception){
			
		}catch (IOException e){
			e.printStackTrace();
		}
		if(resumeIndex==0)
			resumeIndex = this.lines.size();
		this.state = stateRunning;
		return true;
	}

	/**
	 * "u" gives 3, "l" 2 and "r" 4, while "d" and any other text give 1.
	 */
	public int directionCode(String s) {
		int n=1;
		if(s.compareTo("u")==0)
			n=3;
		else if(s.compareTo("r")==0)
			n=4; //right
		else if(s.compareTo("l")==0)
			n=2; //left
		else if(s.compareTo("d")==0)
			n=1;
		return n;
	}

	public static void setVar(String s, int num) {
		// The name must be in varNames; for any other name varIndex returns -1 and the array
		// access throws.
		varValues[varIndex(s)] = num;
	}
	public void reset(){
		// Clears the script and marks it finished, so step does nothing until the next load.
		this.lines.removeAllElements();
		resumeIndex = 0;
		this.pc=0;
		this.state = stateFinished;
	}

	/**
	 * @param state The state to set.
	 */
	public void setState(int state) {
		this.state = state;
	}

	/**
	 * @return Returns the state.
	 */
	public int getState() {
		return state;
	}
}
