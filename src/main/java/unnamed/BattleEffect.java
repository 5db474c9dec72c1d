/*
 * Plays one animated battle skill, frame by frame, and works out its damage. A caller sets
 * effectType, and targetIndex where it is needed, then calls loadImages once, then calls paint on
 * every frame while game.animStep counts up. loadImages sets game.damageAmount or calls
 * game.computeDamage, and it refills frames and downImage for the chosen type. paint reads those
 * images and the slot positions on the canvas, adds Particle batches to the shared game.particles
 * vector and paints the whole vector. When the step limit for the type is passed, paint sends
 * event 30 (31 in autoMode) through game.handleEvent.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives one battle effect at a time: loadImages picks the frame images for effectType, paint
 * advances the visual from game.animStep and calls game.handleEvent once the last step is passed,
 * and the shared game.particles holds the particles it spawns.
 */
public class BattleEffect {
    
    /**
     * The canvas object whose state is shared with this class: animStep, slot offsets, unit order,
     * the image loader and the particle vector are all read from it, and particles and
     * damageAmount are written back to it.
     */
    GameCanvas game;
    
    /*攻击效果序号*/
    int effectType;
    /**
     * Index into GameCanvas.enemyUnits and the slot arrays that gives the launch point for effects
     * 5, 6 and 14. This class never assigns it, so it must be set before paint runs for those
     * types.
     */
    int targetIndex;
    /*3个点的图片逐帧显露的高度*/
    int[] columnOffsets = new int[10];
    /*黑屏粒子效果是否进行中*/
    boolean active = false;
    /*当前效果的帧图片*/
    Image[] frames;
    
    /**
     * Base image drawn under a unit by the rising-particle effects (types 0, 1, 26, 27, 28 and
     * 30). Only those branches of loadImages load it, so paint for those types needs loadImages to
     * have run for the same effectType first.
     */
    Image downImage;

    /**
     * Only stores the canvas; no images are loaded until loadImages is called.
     */
    public BattleEffect(GameCanvas game){
        this.game = game;
    }
    
    /*加载当前攻击效果所需的图片*/
    public void loadImages(boolean skillUsed){
        // The mode starts at 0 and becomes 1 only in autoMode; it is passed to
        // game.computeDamage so the two modes are told apart.
        int mode = 0;

        // When skillUsed is true the damage comes from this class's computeDamage and is stored in
        // game.damageAmount; otherwise the game object computes it itself.
        if(skillUsed){
            // The skill path uses this class's own level-scaled formula and stores the result
            // directly. The damage is always set before the image switch below, even when the
            // switch loads nothing.
            game.damageAmount = computeDamage();
        }else{
            if(mode==0&&GameCanvas.autoMode)mode=1;
        	// The non-skill path hands the whole damage calculation to the canvas; mode is 1
        	// exactly when autoMode is on.
        	game.computeDamage(mode);
        }
        /*清空之前的实例对象*/
        releaseImages();

        // releaseImages has just set frames and downImage to null, so every "== null" test in the
        // cases below is true and each case allocates a fresh array and loads all its images. The
        // tests only matter if this switch is ever reached with images still in place.
        switch(effectType){
            case 0:
            case 1:{
                // The health-style effects use three particle frames plus one base image.
                if(frames == null){
                    frames = new Image[3];
                } if(downImage == null){
                    downImage = game.loader.loadImage("/mghpdown.png");
                }
                /*依次加载帧图片*/
                for(int i = 0; i < frames.length; i++){
                    if(frames[i] == null) {
                        // Builds names from the loop index, so i = 0, 1, 2 loads "/mghp1.png",
                        // "/mghp2.png" and "/mghp3.png", one file for each slot of the
                        // three-element array.
                        frames[i] = game.loader.loadImage("/mghp" + (i + 1) + ".png");
                    }
                }
                break;
            }
            case 3:
            // Types 3 and 17 share one column image; paint reveals it in three clipped columns.
            case 17: {
                if(frames == null){
                    frames = new Image[1];
                }
                if(frames[0] == null) {
                    frames[0] = game.loader.loadImage("/mg3.png");
                }
                break;
            }
            case 4:{
                if(frames==null){
                    frames=new Image[2];
                }
                if(frames[0]==null){
                    // The first image is the same file that case 15 loads into its slot 0, and the
                    // second is the file that case 25 loads into its slot 1.
                    frames[0] = game.loader.loadImage("/mg151.png");
                }
                if(frames[1]==null){
                    frames[1] = game.loader.loadImage("/mg252.png");
                }
                break;
            }
            case 5: {
                if(frames == null){
                    frames = new Image[1];
                }
                if(frames[0] == null){
                    frames[0] = game.loader.loadImage("/mg5.png");
                }
                break;
            }
            case 6:{
                if(frames==null){
                    frames = new Image[1];
                }
                if(frames[0]==null){
                    frames[0] = game.loader.loadImage("/mg6.png");
                }
                break;
            }
            case 7:{
                if(frames == null) {
                    frames = new Image[2];
                }
                if(frames[0] == null){
                    frames[0] = game.loader.loadImage("/mg71.png");
                }
                if(frames[1] == null){
                    frames[1] = game.loader.loadImage("/mg72.png");
                }
                break;
            }
            case 8:
            // Type 12 loads the same two images as type 8, but paint gives type 12 a particle
            // burst instead of the enemy overlay.
            case 12:{
                if(frames == null){
                    frames = new Image[2];
                }
                if(frames[0] == null) {
                    frames[0] = game.loader.loadImage("/mg81.png");
                }
                if(frames[1] == null){
                    frames[1] = game.loader.loadImage("/mg82.png");
                }
                break;
            }
            case 9:{
                if(frames == null){
                    // Four frames: paint alternates 0 and 1, then steps through 0 to 3 once near
                    // the end of the effect.
                    frames = new Image[4];
                }
                if(frames[0] == null){
                    frames[0] = game.loader.loadImage("/mg91.png");
                }
                if(frames[1] == null){
                    frames[1] = game.loader.loadImage("/mg92.png");
                }
                if(frames[2] == null){
                    frames[2] = game.loader.loadImage("/mg93.png");
                }
                if(frames[3] == null){
                    frames[3] = game.loader.loadImage("/mg94.png");
                }
                break;
            }
            case 10:{
                if(frames == null){
                    frames = new Image[2];
                }
                if(frames[0] == null){
                    frames[0] = game.loader.loadImage("/mg101.png");
                }
                if(frames[1] == null){
                    frames[1] = game.loader.loadImage("/mg102.png");
                }
                // Marks the black-screen effect as running; paint sets it back to false once
                // animStep passes 25.
                active = true;
                break;
            }
            case 13:
            case 16:{
                if(frames==null){
                    frames=new Image[1];
                }
                if(frames[0]==null){
                    frames[0] = game.loader.loadImage("/mg13.png");
                }
                break;
            }
            case 14:{
                if(frames==null){
                    frames=new Image[1];
                }
                if(frames[0]==null){
                    frames[0] = game.loader.loadImage("/mg14.png");
                }
                break;
            }
            case 15:{
                if(frames == null){
                    frames = new Image[2];
                }
                if(frames[0] == null){
                    frames[0] = game.loader.loadImage("/mg151.png");
                }
                if(frames[1] == null){
                    frames[1] = game.loader.loadImage("/mg152.png");
                }
                break;
            }
            case 18:
            // Slots 2 and 3 hold the lower image that flickers every two steps, and slots 0 and 1
            // hold the upper image that swaps every three steps.
            case 19:{
                if(frames == null){
                    frames = new Image[4];
                }
                if(frames[0] == null){
                    frames[0] = game.loader.loadImage("/mg18c1.png");
                }
                if(frames[1] == null){
                    frames[1] = game.loader.loadImage("/mg18c2.png");
                }
                if(frames[2] == null){
                    frames[2] = game.loader.loadImage("/mg181.png");
                }
                if(frames[3] == null){
                    frames[3] = game.loader.loadImage("/mg182.png");
                }
                break;
            }
            case 20:{
                if(frames==null){
                    frames=new Image[2];
                }
                if(frames[0]==null){
                    frames[0] = game.loader.loadImage("/mg201.png");
                }
                if(frames[1]==null){
                    frames[1] = game.loader.loadImage("/mg202.png");
                }
                break;
            }
            case 21:
            case 22:{
                if(frames==null){
                    frames=new Image[2];
                }
                if(frames[0]==null){
                    frames[0] = game.loader.loadImage("/mg211.png");
                }
                if(frames[1]==null){
                    frames[1] = game.loader.loadImage("/mg212.png");
                }
                break;
            }
            case 23: {
                if(frames==null){
                    frames=new Image[2];
                }
                if(frames[0]==null){
                    frames[0] = game.loader.loadImage("/mg231.png");
                }
                if(frames[1]==null){
                    frames[1] = game.loader.loadImage("/mg232.png");
                }
                break;
            }
            case 24: {
                if(frames==null){
                    frames=new Image[1];
                }
                if(frames[0]==null){
                    frames[0] = game.loader.loadImage("/mg24.png");
                }
                break;
            }
            case 25:{
                if(frames==null){
                    frames=new Image[2];
                }
                if(frames[0]==null){
                    frames[0] = game.loader.loadImage("/mg251.png");
                }
                if(frames[1]==null){
                    frames[1] = game.loader.loadImage("/mg252.png");
                }
                break;
            }
            case 26: {
                if(frames == null) {
                    // Types 26, 27, 28 and 30 repeat the type 0 loading pattern with differently
                    // coloured base and particle images.
                    frames = new Image[3];
                }
                if(downImage == null){
                    downImage = game.loader.loadImage("/mghpdownred.png");
                }
                /*依次加载帧图片*/
                for(int i = 0; i < frames.length; i++){
                    if(frames[i] == null){
                        frames[i] = game.loader.loadImage("/mghpred" + (i + 1) + ".png");
                    }
                }
                break;
            }
            case 27:{
                if(frames == null) {
                    frames = new Image[3];
                }
                if(downImage == null){
                    downImage = game.loader.loadImage("/mghpdownyellow.png");
                }
                /*依次加载帧图片*/
                for(int i = 0; i < frames.length; i++){
                    if(frames[i] == null){
                        frames[i] = game.loader.loadImage("/mghpyellow" + (i + 1) + ".png");
                    }
                }
                break;
            }
            case 28:{
                if(frames == null) {
                    frames = new Image[3];
                }
                if(downImage == null){
                    downImage = game.loader.loadImage("/mghpdowngreen.png");
                }
                /*依次加载帧图片*/
                for(int i = 0; i < frames.length; i++){
                    if(frames[i] == null){
                        frames[i] = game.loader.loadImage("/mghpgreen" + (i + 1) + ".png");
                    }
                }
                break;
            }
            case 29:{
                if(frames==null){
                    frames=new Image[1];
                }
                if(frames[0]==null){
                    frames[0] = game.loader.loadImage("/mg29.png");
                }
                break;
            }
            case 30:{
                if(frames == null) {
                    frames = new Image[3];
                }
                if(downImage == null){
                    downImage = game.loader.loadImage("/mghpdownblue.png");
                }
                /*依次加载帧图片*/
                for(int i = 0; i < frames.length; i++){
                    if(frames[i] == null){
                        frames[i] = game.loader.loadImage("/mghpblue" + (i + 1) + ".png");
                    }
                }
                break;
            }
            case 31:{
                if(frames==null){
                    frames=new Image[1];
                }
                if(frames[0]==null){
                    frames[0] = game.loader.loadImage("/mg31.png");
                }
                break;
            }
            // Types 2 and 11, and any other value without a case, leave frames and downImage null.
            // paint also has no case for them, so they draw nothing new.
            default:
                break;
        }
    }

    /*绘制攻击效果*/
    public void paint(Graphics g){
        /*效果结束时发送的事件*/
        int endEvent=30;
        // The end event is 30 in normal play and 31 in autoMode; every branch below that finishes
        // sends this value.
        if(endEvent==30&&GameCanvas.autoMode) endEvent=31;
        // Nothing new is drawn or spawned unless an effect is active or autoMode is on, but the
        // particles already queued in game.particles are still painted at the end.
        if(GameCanvas.effectActive||GameCanvas.autoMode){
            // Each case reads game.animStep, draws or spawns for that step, and sends endEvent
            // once the step passes the limit for that case.
            switch(effectType){
                case 0:
                case 26:
                case 27:
                case 28:
                case 30: {
                    // The effect finishes on the first step above 20, that is on step 21.
                    int finalAnimStep=20;
                    int startX,startY;
                    // In autoMode the base image is anchored on the enemy named first in
                    // enemyOrder; otherwise it is anchored on the active player unit.
                    if(GameCanvas.autoMode){
                        int unitWidth = GameCanvas.enemyUnits[game.enemyOrder[0]].getDisplayWidth();
                        // Centres downImage on the unit. With downImage 40 px and the unit 30 px
                        // wide, |10| / 2 * 1 = 5, so the image starts 5 px left of the slot; with
                        // the unit 50 px wide the sign flips and it starts 5 px to the right. An
                        // odd difference loses one pixel to integer division.
                        startX = Hero.enemyX + game.slotX[game.enemyOrder[0]] - Math.abs(downImage.getWidth() - unitWidth) / 2 * (unitWidth < downImage.getWidth() ? 1 : -1);
                        // The base image sits 10 px above the slot's y coordinate.
                        startY = Hero.enemyY + game.slotY[game.enemyOrder[0]] - 10;
                    }else{
                        int unitWidth;
                        // The unit whose index equals actionOrder[0] is measured on its attack
                        // image minus its shift, and every other unit on its idle image.
                        if(GameCanvas.actionOrder[0]==game.activeIndex){
                            // When this unit acts first, the width of the active image is reduced
                            // by column 1 of imageShifts for the unit's kind, so the centring
                            // matches the idle image.
                            unitWidth = GameCanvas.playerUnits[game.activeIndex].attackImage.getWidth() - GameCanvas.imageShifts[GameCanvas.playerUnits[game.activeIndex].type][1];
                        }else{
                            unitWidth = GameCanvas.playerUnits[game.activeIndex].image.getWidth();
                        }
                        startX = Hero.playerX + game.slotX[game.activeIndex] - Math.abs(downImage.getWidth() - unitWidth) / 2 * (unitWidth < downImage.getWidth() ? 1 : -1);
                        startY = Hero.playerY + game.slotY[game.activeIndex] - 10;
                    }
                    // The base image is redrawn on every call, but particles are added only on odd
                    // steps.
                    g.drawImage(downImage, startX, startY, Graphics.TOP | Graphics.LEFT);

                    // Spawns a batch on steps 1, 3, 5 and so on; step 21 is odd, so it still
                    // spawns once more just before the end event is sent.
                    if(game.animStep % 2 != 0){
                        int count=3,life=5;
                        // Each spawn adds 3 particles that start at random positions inside
                        // downImage (3 px in from each side) and move 5 px upward each step for a
                        // life of 5 steps. downImage must be wider than 6 px, or the modulo becomes
                        // zero or negative.
                        Particle particle = new Particle(frames, count, 1);
                        for(int i = 0; i < count; i++){
                            particle.setParticle(i,
                                startX+3+
                                    Math.abs(GameCanvas.random.nextInt() % (downImage.getWidth() - 6)),
                                    startY
                                    +Math.abs(GameCanvas.random.nextInt() % downImage.getHeight())
                                     - 10,
                                0,
                                -5,
                                life);
                        }
                        // The batch joins the shared vector and is drawn by the loop at the end of
                        // this method, on this call and on later ones.
                        game.particles.addElement(particle);
                    }
                    // Sent on every call from step 21 onward for as long as paint keeps being
                    // called with this type.
                    if(game.animStep > finalAnimStep){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 1: {
                    int finalAnimStep=20;
                    int count=3;
                    int life=5;
                    // Draws a base image and spawns its own three-particle batch for every entry
                    // in playerUnits, using the same centring as the single-unit case.
                    for(int u = 0; u < GameCanvas.playerUnits.length; u++){
                        int unitWidth;
                        // The same width rule as the single-unit case, applied to each unit in
                        // turn: only the unit first in actionOrder is measured on its attack
                        // image.
                        if(GameCanvas.actionOrder[0]==u){
                            unitWidth = GameCanvas.playerUnits[u].attackImage.getWidth() - GameCanvas.imageShifts[GameCanvas.playerUnits[u].type][1];
                        }else{
                            unitWidth = GameCanvas.playerUnits[u].image.getWidth();
                        }
                        int startX = Hero.playerX + game.slotX[u] - Math.abs(downImage.getWidth() - unitWidth) / 2 * (unitWidth < downImage.getWidth() ? 1 : -1);
                        int startY = Hero.playerY + game.slotY[u] - 10;
                        g.drawImage(downImage, startX, startY, Graphics.TOP | Graphics.LEFT);
                        if(game.animStep % 2 != 0){
                            Particle particle = new Particle(frames, count, 1);
                            for(int i = 0; i < count; i++){
                                particle.setParticle(i,
                                    startX+3+
                                        Math.abs(GameCanvas.random.nextInt() % (downImage.getWidth() - 6)),
                                        startY
                                        +Math.abs(GameCanvas.random.nextInt() % downImage.getHeight())
                                         - 10,
                                    0,
                                    -5,
                                    life);
                            }
                            game.particles.addElement(particle);
                        }
                    }
                    if(game.animStep > finalAnimStep){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 3:
                case 17:{
                    // Column reveal: index (animStep - 1) / 4 picks the column that grows, and
                    // each step adds frameHeight / 5. With height 25 and columns at 5 px per step,
                    // column 0 reaches 20 px at step 4, is topped up to 25 at step 5 while column
                    // 1 starts, and is zeroed at step 7. Column 2 fills by step 13 and clears at
                    // step 15.
                    int steps = 5;
                    /*逐帧显露3个点的图片*/
                    columnOffsets[(game.animStep - 1) / (steps - 1)] += frames[0].getHeight() / steps;
                    // On steps 5, 9 and 13 the column before the current one gets its fifth
                    // increment, so it reaches the full frame height; with a height not divisible
                    // by 5 (for example 23) it peaks at 20 px.
                    if((game.animStep - 1) % (steps - 1) == 0 && game.animStep != 1){
                        columnOffsets[(game.animStep - 1) / (steps - 1) - 1] += frames[0].getHeight() / steps;
                    }
                    // On steps 7 and 11 the previous column is emptied; step 3 is excluded because
                    // there is no column before index 0.
                    if((game.animStep - 1) % (steps - 1) == 2 && game.animStep != 3){
                        columnOffsets[(game.animStep - 1) / (steps - 1) - 1] = 0;
                    }
                    int columnX[] = new int[3];
                    int columnY[] = new int[1];
                    // Type 3 draws the columns once, around the attacking unit; type 17 draws them
                    // around every player unit that is not dead.
                    int count = effectType == 3 ? 1 : GameCanvas.playerUnits.length;
                    for(int u = 0; u < count; u++){
                        if(effectType != 17 || !GameCanvas.playerUnits[u].dead){
                            int unit = effectType == 3 ? game.attackIndex : u;
                            // The three columns sit at the unit's left edge minus 5, at its right
                            // edge minus 10, and centred on its display width.
                            columnX[0] = Hero.playerX + game.slotX[unit] - 5;
                            columnX[1] = Hero.playerX + game.slotX[unit] + GameCanvas.playerUnits[unit].getDisplayWidth() - 10;
                            columnX[2] = Hero.playerX + game.slotX[unit] + (GameCanvas.playerUnits[unit].getDisplayWidth() - frames[0].getWidth()) / 2;
                            // The column box ends at the slot's y coordinate, so the image rises
                            // up from the unit's feet line.
                            columnY[0] = Hero.playerY + game.slotY[unit] - frames[0].getHeight();
                            for(int c = 0; c < 3; c++){
                                // The clip keeps the shifted image inside its own box; it is left
                                // set when the loop ends and is widened again only before the
                                // particles are painted.
                                g.setClip(columnX[c], columnY[0], frames[0].getWidth(), frames[0].getHeight());
                                // The image is drawn frameHeight - offset below the box top, so
                                // offset 0 hides it completely and offset equal to the height
                                // shows it in full.
                                g.drawImage(frames[0], columnX[c], columnY[0] + frames[0].getHeight() - columnOffsets[c], Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                    
                    // Ends on step 15. The offsets are zeroed here because the array is a field
                    // that would otherwise carry the last heights into the next column effect.
                    if(game.animStep > 14){
                        GameCanvas.flashEnabled = false;
                        GameCanvas.delayTicks = 0;
                        for(int i = 0; i < columnOffsets.length; i++){
                            columnOffsets[i] = 0;
                        }
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 4:
                    // One batch of 80 particles is created on step 1 and then left to the shared
                    // vector; later steps only wait for the end.
                    if(game.animStep == 1){
                        // With no first frame this step leaves the switch early, which also skips
                        // the end check for this call only.
                        if(frames[0] == null) break;
                        int particleAmount = 80;
                        Particle particle = new Particle(frames, particleAmount, 1);
                        for(int i = 0; i < particleAmount; i++){
                            // Particles start one to three screen widths to the right, within
                            // two-thirds of a screen height above or below the top, and move 8 to
                            // 18 px left and 4 px down per step for 50 steps.
                            particle.setParticle(i,
                                    DrawUtil.randomBetween(GameCanvas.screenWidth, GameCanvas.screenWidth*3),
                                    DrawUtil.randomBetween(-GameCanvas.screenHeight*2/3, GameCanvas.screenHeight*2/3),
                                    DrawUtil.randomBetween(8, 18)*-1,
                                    4,
                                    50);
                        }
                        game.particles.addElement(particle);
                    }
                    // Ends on step 51, after a 50-step particle life.
                    if(game.animStep > 50){
                        game.handleEvent(endEvent);
                    }
                    break;
                case 5:{
                    int f = 3;
                    // The projectile starts at the right edge of the target enemy's frame, halfway
                    // up its display height.
                    int fromX=Hero.enemyX + game.slotX[targetIndex] + GameCanvas.enemyUnits[targetIndex].getFrameWidth();
                    int fromY=Hero.enemyY + game.slotY[targetIndex] - GameCanvas.enemyUnits[targetIndex].getDisplayHeight() / 2;
                    int destX=Hero.playerX + game.slotX[game.attackIndex];
                    // The destination is the attacker's slot, two-thirds of its display height up.
                    int destY=Hero.playerY + game.slotY[game.attackIndex] - GameCanvas.playerUnits[game.attackIndex].getDisplayHeight() * 2 / 3;
                    // Held at the source for steps below 5, then moved along a line over three
                    // steps: with fromX 100 and destX 40 it is at 80, 60 and 40 on steps 6, 7 and
                    // 8. The split on direction keeps each division on a non-negative value, so
                    // truncation always rounds toward the source.
                    if(game.animStep<5) g.drawImage(frames[0], fromX,
                            fromY,
                            Graphics.TOP | Graphics.LEFT);
                    else
                        g.drawImage(frames[0], destX > fromX
                            ? fromX + (destX - fromX) * (game.animStep - 5) / f
                            : fromX - (fromX - destX) * (game.animStep-5) / f,
                            destY > fromY
                            ? fromY + (destY - fromY) * (game.animStep-5) / f
                            : fromY - (fromY - destY) * (game.animStep-5) / f,
                            Graphics.TOP | Graphics.LEFT);
                    // Ends on step 9, one step after the projectile reaches the attacker.
                    if(game.animStep > f + 5){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 6:{
                    int f = 3;
                    int x2 = Hero.enemyX;
                    int y2 = Hero.enemyY;
                    int startX[]=new int[3];
                    int startY[]=new int[3];
                    // Three shots sit on a diagonal 8 px apart, with shot 1 in the middle, just
                    // right of the target enemy's frame and about halfway down it.
                    startX[1] = x2 + game.slotX[targetIndex] + GameCanvas.enemyUnits[targetIndex].getFrameWidth() + 10;
                    startX[0] = startX[1] - 8;
                    startX[2] = startX[1] + 8;
                    startY[1] = y2 + game.slotY[targetIndex] - GameCanvas.enemyUnits[targetIndex].getDisplayHeight() / 2 + 10;
                    startY[0] = startY[1] - 8;
                    startY[2] = startY[1] + 8;
                    int destX=Hero.playerX + game.slotX[game.attackIndex];
                    int destY=Hero.playerY + game.slotY[game.attackIndex] - GameCanvas.playerUnits[game.attackIndex].getDisplayHeight() * 2 / 3;
                    // Before step 15 the shots appear one at a time: shot 2 from the start, shot 1
                    // after step 4 and shot 0 after step 9.
                    if(game.animStep<15){
                        g.drawImage(frames[0], startX[2], startY[2], Graphics.TOP | Graphics.LEFT);
                        if(game.animStep>4)
                            g.drawImage(frames[0], startX[1], startY[1], Graphics.TOP | Graphics.LEFT);
                        if(game.animStep>9)
                            g.drawImage(frames[0], startX[0], startY[0], Graphics.TOP | Graphics.LEFT);
                    }else
                    for(int i = 0; i < 3; i++){
                        /*从发射源开始，线性移向目标*/
                        g.drawImage(frames[0], destX > startX[1] ? startX[i] + (destX - startX[1]) * (game.animStep - 15) / f
                                    : startX[i] - (startX[1] - destX) * (game.animStep - 15) / f,
                                destY > startY[1] ? startY[i] + (destY - startY[1]) * (game.animStep - 15) / f
                                    : startY[i] - (startY[1] - destY) * (game.animStep - 15) / f, Graphics.LEFT | Graphics.TOP);
                    }
                    // Ends on step 19.
                    if(game.animStep > f + 15){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 7:{
                    int x2 = Hero.enemyX;
                    int y2 = Hero.enemyY;
                    // Here activeIndex is used as an index into enemyUnits and the enemy slot
                    // arrays, not the player ones.
                    int active = game.activeIndex;
                    // The frame index animStep / 2 % 2 changes every two steps (steps 0-1 use
                    // frame 0, steps 2-3 frame 1, and so on); the image is centred on the enemy's
                    // display width and its bottom rests on the slot's y coordinate.
                    g.drawImage(frames[game.animStep / 2 % 2], x2 + game.slotX[active] + (GameCanvas.enemyUnits[active].getDisplayWidth() - frames[game.animStep / 2 % 2].getWidth() ) / 2,
                            y2 + game.slotY[active],Graphics.BOTTOM | Graphics.LEFT);

                    // Ends on step 21.
                    if(game.animStep > 20)
                        game.handleEvent(endEvent);
                    break;
                }
                case 8:{
                    int x2 = Hero.enemyX;
                    int y2 = Hero.enemyY;
                    // Both frames alternate every two steps over each living enemy, centred on the
                    // middle of its display box.
                    int frame = game.animStep / 2 % 2;
                    for(int i = 0; i < GameCanvas.enemyUnits.length; i++){
                        if(!GameCanvas.enemyUnits[i].dead){
                            g.drawImage(frames[frame], x2 + game.slotX[i] + GameCanvas.enemyUnits[i].getDisplayWidth() / 2,
                                    y2 + game.slotY[i] - GameCanvas.enemyUnits[i].getDisplayHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                    // Ends on step 22.
                    if(game.animStep > 21){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 9:{
                    int x2 = Hero.enemyX;
                    int y2 = Hero.enemyY;
                    int frame = game.animStep / 2 % 2;
                    // From step 18 to step 21 the frame index is animStep - 18, so all four frames
                    // play once in order before the effect stops drawing.
                    if(game.animStep > 17 && game.animStep < 22){
                        frame = game.animStep - 18;
                    }
                    if(game.animStep < 22){
                        for(int i = 0; i < GameCanvas.enemyUnits.length; i++){
                            if(!GameCanvas.enemyUnits[i].dead){
                                g.drawImage(frames[frame], x2 + game.slotX[i] + GameCanvas.enemyUnits[i].getDisplayWidth() / 2,
                                        y2 + game.slotY[i] - GameCanvas.enemyUnits[i].getDisplayHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                    }
                    // At step 22 nothing is drawn and the end event is sent.
                    if(game.animStep > 21){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 10:{
                    // Checked first, so from step 26 the overlay is no longer drawn and the active
                    // flag is cleared as the event is sent.
                    if(game.animStep > 25){
                        active = false;
                        game.handleEvent(endEvent);
                    } else if(game.animStep >= 1){
                        if(game.animStep < 6){
                            // Steps 1 to 5 use indices 0 to 4 of this array, so the alpha climbs
                            // 0x33, 0x66, 0x99, 0xcc, 0xff over the same rectangle that is filled
                            // solid black from step 6.
                            int transparents[]={0x33000000,0x66000000,0x99000000,0xcc000000,0xff000000};
                            
                            DrawUtil.fillAlphaRect(g,transparents[game.animStep-1],GameCanvas.screenWidth / 2 - 5, 9, GameCanvas.screenWidth / 2 - 9, GameCanvas.screenHeight - 45);
                        } else {
                            g.setColor(0);
                            g.fillRect(GameCanvas.screenWidth / 2 - 5, 9, GameCanvas.screenWidth / 2 - 9, GameCanvas.screenHeight - 45);

                            // Every call from step 6 adds five particles across the full screen
                            // width, starting 20 px above the top, moving 15 px down per step and
                            // 15 px sideways for 15 steps.
                            int particleAmount = 5;
                            int direction=-1;
                            // Particles drift left in normal play and right in autoMode.
                            if(GameCanvas.autoMode) direction=1;
                            // Without frames no particles are added on this call, but the black
                            // fill above has already been drawn.
                            if(frames == null){
                                break;
                            }
                            Particle particle = new Particle(frames, particleAmount, 1, (byte) 2);
                            for(int i = 0; i < particleAmount; i++){
                                particle.setParticle(i,
                                        Math.abs(GameCanvas.random.nextInt() % (GameCanvas.screenWidth)) ,
                                         -20,
                                        direction*15,
                                        15,
                                        15);
                            }
                            game.particles.addElement(particle);
                        }
                    }

                    break;
                }
                case 12:
                    // Only step 1 spawns: 20 particles at player slot 0 that move 2 to 10 px left
                    // and 0 to 14 px up per step for 30 steps.
                    if(game.animStep == 1){
                        int particleAmount = 20;
                        Particle particle = new Particle(frames, particleAmount, 1, (byte) 2);
                        for(int i = 0; i < particleAmount; i++){
                            particle.setParticle(i,
                                    Hero.playerX + game.slotX[0],
                                    Hero.playerY + game.slotY[0],
                                    -1 * DrawUtil.randomBetween(2, 10),
                                    -1 * Math.abs(GameCanvas.random.nextInt() % 15),
                                    30
                                    );
                        }
                        game.particles.addElement(particle);

                    }
                    // Ends on step 31.
                    if(game.animStep > 30){
                        game.handleEvent(endEvent);
                    }
                    break;
                case 31:
                case 13: {
                    // Every call adds three particles (two for type 31) built from the single
                    // first frame.
                    int particleAmount = 3;
                    if(effectType==31) particleAmount=2;
                    Particle particle = new Particle(frames[0], particleAmount, 1);
                    for(int i = 0; i < particleAmount; i++){
                        particle.setParticle(i,
                                5 + Math.abs(GameCanvas.random.nextInt() % GameCanvas.screenWidth/2) ,
                                0,
                                0,
                                Math.abs(GameCanvas.random.nextInt() % 25),
                                7);
                    }
                    game.particles.addElement(particle);

                    // Ends on step 31.
                    if(game.animStep > 30){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 14: {
                    int f = 3;
                    int x2 = Hero.enemyX;
                    int y2 = Hero.enemyY;
                    int startX[]=new int[6];
                    int startY[]=new int[6];
                    // Shot 2 is the anchor, 6 px right of the target enemy's frame. Relative to it
                    // the others sit at (+8, +8), (+16, 0), (+8, -8), (-8, -8) and (0, -16), for
                    // shots 0, 1, 3, 4 and 5.
                    startX[2] = x2 + game.slotX[targetIndex] + GameCanvas.enemyUnits[targetIndex].getFrameWidth() + 6;
                    startX[0] = startX[2] + 8;
                    startX[1] = startX[0] + 8;
                    startX[3] = startX[2] + 8;
                    startX[4] = startX[2] - 8;
                    startX[5] = startX[4] + 8;
                    startY[2] = y2 + game.slotY[targetIndex] - GameCanvas.enemyUnits[targetIndex].getDisplayHeight() / 2 + 15;
                    startY[0] = startY[2] + 8;
                    startY[1] = startY[0] - 8;
                    startY[3] = startY[2] - 8;
                    startY[4] = startY[2] - 8;
                    startY[5] = startY[4] - 8;
                    int destX=Hero.playerX + game.slotX[game.attackIndex];
                    int destY=Hero.playerY + game.slotY[game.attackIndex] - GameCanvas.playerUnits[game.attackIndex].getDisplayHeight() * 2 / 3;
                    // Before step 18 the shots appear in the order 0, 1, 2, 3, 4, 5, one every few
                    // steps (from steps 1, 3, 6, 9, 12 and 15).
                    if(game.animStep<18){
                    	g.drawImage(frames[0], startX[0], startY[0],Graphics.TOP | Graphics.LEFT);
						if(game.animStep>2)
                        g.drawImage(frames[0], startX[1], startY[1], Graphics.TOP | Graphics.LEFT);
						if(game.animStep>5)
                        g.drawImage(frames[0], startX[2], startY[2], Graphics.TOP | Graphics.LEFT);
						if(game.animStep>8)
                        g.drawImage(frames[0], startX[3], startY[3],Graphics.TOP | Graphics.LEFT);
						if(game.animStep>11)
                        g.drawImage(frames[0], startX[4], startY[4], Graphics.TOP | Graphics.LEFT);
						if(game.animStep>14)
                        g.drawImage(frames[0], startX[5], startY[5], Graphics.TOP | Graphics.LEFT);
                    }else
                    for(int i = 0; i < 6; i++){
                        /*从发射源开始，线性正负映射增量*/
                        g.drawImage(frames[0], startX[i] + (destX > startX[2] ? (destX - startX[2]) * (game.animStep - 18) / f : 
                                    -(startX[2] - destX) * (game.animStep - 18) / f),
                                startY[i] + (destY > startY[2] ? (destY - startY[2]) * (game.animStep - 18) / f : 
                                    -(startY[2] - destY) * (game.animStep - 18) / f), Graphics.LEFT | Graphics.TOP);
                    }

                    // Ends on step 22.
                    if(game.animStep > f + 18){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 15:
                case 25:
                    if(game.animStep == 1){
                        int particleAmount = 60;
                        Particle particle = new Particle(frames, particleAmount, 1);
                        for(int i = 0; i < particleAmount; i++){
                            particle.setParticle(i,
                                DrawUtil.randomBetween(-GameCanvas.screenWidth * 3, 0),
                                DrawUtil.randomBetween(-GameCanvas.screenHeight / 3, GameCanvas.screenHeight * 2 / 3),
                                DrawUtil.randomBetween(8, 18),
                                4,
                                50);
                        }
                        game.particles.addElement(particle);
                    }
                    if(game.animStep > 50){
                        game.handleEvent(endEvent);
                    }
                    break;
                case 16: {
                    // Every call adds two particles in the right half: with screenWidth 240, x
                    // runs from 115 to 224, starting 10 px down and falling 0 to 24 px per step
                    // for 15 steps.
                    int particleAmount = 2;
                    Particle particle = new Particle(frames[0], particleAmount, 1);
                    for(int i = 0; i < particleAmount; i++){
                        particle.setParticle(i,
                                GameCanvas.screenWidth/2-5 + Math.abs(GameCanvas.random.nextInt() % (GameCanvas.screenWidth/2-10)) ,
                                10,
                                0,
                                Math.abs(GameCanvas.random.nextInt() % 25),
                                15);
                    }
                    game.particles.addElement(particle);

                    // Ends on step 31.
                    if(game.animStep > 30){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 18: {
                    int x2 = Hero.enemyX;
                    int y2 = Hero.enemyY;
                    // Uses activeIndex as an index into enemyUnits and the enemy slot arrays.
                    int active = game.activeIndex;
                    Image image = frames[game.animStep / 2 % 2 + 2];
                    int left = x2 + game.slotX[active];
                    // The flickering lower image is given a new random x offset on each call, from
                    // 0 up to frames[0] width minus 20 px, so frames[0] must be wider than 19 px
                    // or the modulo fails.
                    g.drawImage(image, left + Math.abs(GameCanvas.random.nextInt() % (frames[0].getWidth() - 19)),
                            y2 + game.slotY[active] - GameCanvas.enemyUnits[active].getDisplayHeight(), Graphics.TOP | Graphics.LEFT);
                    // The upper image swaps every three steps, moves 2 px right on its second
                    // frame, and sits directly on top of the enemy's display box.
                    g.drawImage(frames[game.animStep / 3 % 2],
                            x2 + game.slotX[active] + (game.animStep / 3 % 2 == 0 ? 0 : 2) - 5,
                            y2 + game.slotY[active] - GameCanvas.enemyUnits[active].getDisplayHeight() - frames[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                    // Ends on step 21.
                    if(game.animStep > 20){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 19: {
                    int x2 = Hero.enemyX;
                    int y2 = Hero.enemyY;
                    // The same two-layer drawing as type 18, repeated over every living enemy; it
                    // runs longer and ends on step 31.
                    for(int i = 0; i < GameCanvas.enemyUnits.length; i++){
                        if(!GameCanvas.enemyUnits[i].dead){
                            Image image = frames[game.animStep / 2 % 2 + 2];
                            int left = x2 + game.slotX[i];
                            g.drawImage(image, left + Math.abs(GameCanvas.random.nextInt() % (frames[0].getWidth() - 19)),
                                    y2 + game.slotY[i] - GameCanvas.enemyUnits[i].getDisplayHeight(), Graphics.TOP | Graphics.LEFT);
                            g.drawImage(frames[game.animStep / 3 % 2],
                                    x2 + game.slotX[i] + (game.animStep / 3 % 2 == 0 ? 0 : 2) - 5,
                                    y2 + game.slotY[i] - GameCanvas.enemyUnits[i].getDisplayHeight() - frames[0].getHeight(), Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if(game.animStep > 30){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 20: {
                    int x2 = Hero.enemyX;
                    int y2 = Hero.enemyY;
                    int active = game.activeIndex;
                    // The frame alternates every two steps and is drawn at a random x offset
                    // inside the active enemy. The enemy's display width must be greater than half
                    // the frame width for the modulo to be positive.
                    Image image = frames[game.animStep / 2 % 2];
                    int left = x2 + game.slotX[active];
                    g.drawImage(image,
                            left + Math.abs(GameCanvas.random.nextInt() % (GameCanvas.enemyUnits[active].getDisplayWidth() - frames[0].getWidth() / 2)),
                            y2 + game.slotY[active] - frames[0].getHeight() + 5, Graphics.TOP | Graphics.LEFT);
                    // Ends on step 21.
                    if(game.animStep > 20){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 21: {
                    int col=8;
                    int maxMove=40;
                    if(game.animStep==1){
                        // Only step 1 spawns, with 30 particles from one point on the active
                        // player unit; each particle lives col + 1 = 9 steps.
                        int particleAmount =30;
                        if(frames == null){
                            break;
                        }
                        Particle particle = new Particle(frames, particleAmount, 1);
                        for(int j = 0; j < particleAmount; j++){
                            // The shift binds more loosely than the minus, so this is half of
                            // (image width - frame width): a 40 px image and a 20 px frame give a
                            // 10 px offset, which centres the frame.
                            int x = Hero.playerX + game.slotX[game.activeIndex] + (GameCanvas.playerUnits[game.activeIndex].image.getWidth() - frames[0].getWidth() >> 1);
                            int y = Hero.playerY + game.slotY[game.activeIndex] - (GameCanvas.playerUnits[game.activeIndex].image.getHeight() - frames[0].getHeight() >> 1);
                            // nextInt() % 40 lies in -39..39, and dividing by 8 truncates that to
                            // a speed between -4 and 4 px per step on each axis.
                            int dx = GameCanvas.random.nextInt()%maxMove/col;
                            particle.setParticle(j, x, y, dx,
                                    GameCanvas.random.nextInt()%maxMove/col,
                                    col+1);
                        }
                        game.particles.addElement(particle);
                    }
                    // The end event is sent from step 6 onward, while the particles keep moving in
                    // game.particles.
                    if(game.animStep>col-3) game.handleEvent(endEvent);
                    break;
                }
                case 22: {
                    int col=8;
                    int maxMove=40;
                    if(game.animStep==1){
                        // Step 1 spawns a separate batch of 15 particles for each living enemy,
                        // placed the same way as for the single player unit in type 21.
                        int particleAmount =15;
                        if(frames == null){
                            break;
                        }
                        for( int i = 0; i < GameCanvas.enemyUnits.length;i++){
                            if(!GameCanvas.enemyUnits[i].dead){
                            Particle particle = new Particle(frames, particleAmount, 1);
                            for(int j = 0; j < particleAmount; j++){
                                int x = Hero.enemyX + game.slotX[i] + (GameCanvas.enemyUnits[i].getDisplayWidth() - frames[0].getWidth() >> 1);
                                int y = Hero.enemyY + game.slotY[i] - (GameCanvas.enemyUnits[i].image.getHeight() - frames[0].getHeight() >> 1);
                                int dx = GameCanvas.random.nextInt()%maxMove/col;
                                particle.setParticle(j, x, y, dx,
                                        GameCanvas.random.nextInt()%maxMove/col,
                                        col+1);
                            }
                            game.particles.addElement(particle);
                            }
                        }
                    }
                    // The same end rule as type 21: the event is sent from step 6 while the
                    // particles are still moving.
                    if(game.animStep>col-3) game.handleEvent(endEvent);
                    break;
                }
                case 23: {
                    // Shots fly for 15 steps and then jitter on their targets for 10 more, ending
                    // on step 26.
                    int finalAnimStep=15;
                    int lastAnimStep=10;
                    int jitter=20;
                    int cx=Hero.playerX + game.slotX[GameCanvas.actionOrder[0]] - 10;
                    int cy=Hero.playerY + game.slotY[GameCanvas.actionOrder[0]] - frames[0].getHeight()-6;
                    // These arrays have three entries and are indexed by enemy, so enemyUnits may
                    // hold at most three entries here.
                    int px[]=new int[3];
                    int py[]=new int[3];
                    int x[]= new int[3];
                    int y[] = new int[3];
                    // Positions are worked out for every enemy, but dead ones are not drawn.
                    for(int i = 0; i < GameCanvas.enemyUnits.length; i++){
                        if(game.animStep>finalAnimStep){
                            int homeX=Hero.enemyX + game.slotX[i] + GameCanvas.enemyUnits[i].getDisplayWidth() / 2 - 5;
                            // After the flight each shot is placed at a random offset of -19 to 19
                            // px from the centre of its enemy, chosen again on each call.
                            x[i] = homeX + GameCanvas.random.nextInt()%jitter;
                            int homeY=Hero.enemyY + game.slotY[i] - frames[0].getHeight();
                            y[i] = homeY+GameCanvas.random.nextInt()%jitter;
                            if(!GameCanvas.enemyUnits[i].dead)
                            g.drawImage(frames[game.animStep % 2], x[i] ,y[i], Graphics.TOP | Graphics.LEFT);
                        }else{
                            px[i] = Hero.enemyX + game.slotX[i] + GameCanvas.enemyUnits[i].getDisplayWidth() / 2 - 5;
                            py[i] = Hero.enemyY + game.slotY[i] - frames[0].getHeight();
                            // The shot moves from the caster toward the enemy in steps of distance
                            // / 15: with cx 50 and px 200 the sign is -1, so x = 50 + 150 * step /
                            // 15, reaching 200 at step 15.
                            x[i] = cx - Math.abs(cx - px[i])*game.animStep / finalAnimStep*((cx<px[i])?-1:1);
                            y[i] = cy - Math.abs(cy - py[i])*game.animStep / finalAnimStep*((cy<py[i])?-1:1);
                            if(!GameCanvas.enemyUnits[i].dead)
                                g.drawImage(frames[game.animStep % 2],x[i] ,y[i], Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    if(game.animStep > finalAnimStep + lastAnimStep){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 24: {
                    int steps = 5;
                    // The reveal uses the same column logic as types 3 and 17, but the three
                    // columns are set along a path from above the first unit in actionOrder to the
                    // active enemy.
                    int startX = Hero.playerX + game.slotX[GameCanvas.actionOrder[0]] - 20;
                    int startY = Hero.playerY + game.slotY[GameCanvas.actionOrder[0]] - frames[0].getHeight() - 15;
                    int endX = Hero.enemyX + game.slotX[game.activeIndex] + GameCanvas.enemyUnits[game.activeIndex].getDisplayWidth() / 2;
                    int endY = Hero.enemyY + game.slotY[game.activeIndex] - frames[0].getHeight();
                    /*逐帧显露3个点的图片*/
                    columnOffsets[(game.animStep - 1) / (steps - 1)] += frames[0].getHeight() / steps;
                    if((game.animStep - 1) % (steps - 1) == 0 && game.animStep != 1){
                        columnOffsets[(game.animStep - 1) / (steps - 1) - 1] += frames[0].getHeight() / steps;
                    }
                    if((game.animStep - 1) % (steps - 1) == 2 && game.animStep != 3){
                        columnOffsets[(game.animStep - 1) / (steps - 1) - 1] = 0;
                    }
                    int columnX[] = new int[3];
                    int columnY[] = new int[3];
                    columnX[0] = startX;
                    // The middle column is placed half the horizontal and vertical gaps away from
                    // the start, subtracted in both axes.
                    columnX[1] = startX - Math.abs(startX - endX) / 2;
                    columnX[2] = endX;
                    columnY[0] = startY;
                    columnY[1] = startY - Math.abs(startY - endY) / 2;
                    columnY[2] = endY;
                    for(int c = 0; c < 3; c++){
                        // Each column is clipped to its own box so that the image slides up from
                        // the box's lower edge.
                        g.setClip(columnX[c], columnY[c], frames[0].getWidth(), frames[0].getHeight());
                        g.drawImage(frames[0], columnX[c], columnY[c] + frames[0].getHeight() - columnOffsets[c], Graphics.TOP | Graphics.LEFT);
                    }
                    // Ends on step 13, the step on which the third column first reaches full
                    // height; the offsets are zeroed for the next column effect.
                    if(game.animStep > 12){
                        GameCanvas.flashEnabled = false;
                        GameCanvas.delayTicks = 0;
                        for(int i = 0; i < columnOffsets.length; i++){
                            columnOffsets[i] = 0;
                        }
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                case 29: {
                    // Every call adds one particle near the attacking unit: x from 15 px left to
                    // 24 px right of its slot, 20 to 40 px up, rising 10 px per step for 5 steps.
                    int particleAmount = 1;
                    int baseX = Hero.playerX;
                    int unit = game.attackIndex;
                    Particle particle = new Particle(frames[0], particleAmount, 1);
                    for(int i = 0; i < particleAmount; i++){
                        int x = baseX + game.slotX[unit];
                        particle.setParticle(i,
                                x + Math.abs(GameCanvas.random.nextInt()%40)-15,
                                Hero.playerY+game.slotY[unit] - DrawUtil.randomBetween(20, 40),
                                0,
                                -10,
                                5);
                    }
                    game.particles.addElement(particle);
                    // Ends on step 26.
                    if(game.animStep > 25){
                        game.handleEvent(endEvent);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Every queued particle is painted on each call, whatever the effect type, over the whole
        // canvas whatever clip a column effect left.
        g.setClip(0, 0, GameCanvas.canvasW, GameCanvas.canvasH);
        // Particles are only added and painted in this class; nothing here removes them from
        // game.particles.
        for( int i = 0; i < game.particles.size(); i++){
            ((Particle)game.particles.elementAt(i)).paint(g);
        }
    }
    

    /*计算当前效果的伤害值，按等级逐级百分比加成*/
    public int computeDamage(){
        // Starts from the skill's power attribute for the current effect type; level 0 or 1
        // returns this base unchanged.
        int damage = game.getSkillAttr(effectType, game.skillPower);
        /*按照百分数逐级增加*/
        for( int i = 1; i < game.skillLevels[effectType]; i++){
            // Compounds the percentage once for each level above 1, truncating every time: a base
            // of 100 at 10% and level 3 gives 110, then 121; a base of 15 gives 16, then 17.
            // damage * (100 + percent) must stay within int range.
            damage = (damage) * (100 + game.getSkillAttr(effectType, game.skillPercent) ) / 100;
        }
        
        return damage;
    }
    
    /**
     * This works like computeDamage, but for any effect index and with game.skillHealBase as the base
     * key, so it does not depend on the current effectType.
     */
    public int computeDamageAt(int effectIndex){
        // The base is taken from the heal-base attribute of the given effect, and the level comes
        // from skillLevels at that index, so effectIndex must be a valid index for both.
        int damage = game.getSkillAttr(effectIndex, game.skillHealBase );
        
        /*按照百分数逐级增加*/
        for(int i = 1; i < game.skillLevels[effectIndex]; i++){
            // The same truncating, level-by-level compounding as computeDamage.
            damage = ( damage) * (100 + game.getSkillAttr(effectIndex, game.skillPercent) ) / 100;
        }
        
        return damage;
    }

    /*回收先前实例*/
    public void releaseImages(){
        // Clearing the slots changes the array object itself, so any other reference to this same
        // array also sees null entries afterwards.
        if(frames!=null){
            for(int i=0;i<frames.length;++i){
                frames[i]=null;
            }
        }
        // Dropping both references means that the next loadImages call allocates new arrays sized
        // for its effect type.
        frames = null;
        downImage = null;
    }
}
