package BUBA;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener{

	//Variables
	public static GameScreen engine;
	public static Graphics graphics;
	public static boolean running = true;
	public static int consumed_key;
	public static int[] pixelBuffer2;
	public static int frameCount;
	public static Sprite[] sprites = new Sprite[3];
	public static boolean paused;
	public static byte bannerAlpha;
	public static Graphics backBuffer;
	public static int bufferKind;
	public static int difficulty;
	public static boolean paused2;
	public static Sprite activeDialog;
	public static boolean soundOn;
	public static boolean dirty;
	int animPhase = 0;
	public static int bonusCount;
	public static int cursorY;
	public static int activeCount;
	static AnimTask[] activeTasks = new AnimTask[60];
	static CellGroup[] enemyGroups = new CellGroup[5];
	public static AnimTask activeBubble;
	public static int lastInput;
	public static int elapsedMs;
	public static int ammoCount;
	public static int cameraZ;
	public static int sY;
	public static int flagC;
	public static int mapCursorX;
	public static int scrollY;
	public static short[] textBytes;
	public static int aimX;
	public static int bannerX;
	public static boolean hudDirty;
	static int[] itemCounts = new int[10];
	public static int optionA;
	public static int optionB;
	public static int optionC;
	public static int optionD;
	public static int optionE;
	public static int optionF;
	public static int prevSlotA;
	public static int prevSlotB;
	public static int prevSlotC;
	public static int prevSlotD;
	public static int prevSlotE;
	public static int prevSlotF;
	public static int marginLeft;
	public static int marginRight;
	public static short[] imageIds;
	public static Image loadingImage;
	public static int[] pixelBuffer;
	public static boolean imagesUnloaded;
	static Image[] effectImages = new Image[18];
	public static Sprite backgroundSprite;
	public static AnimTask leftPanel;
	public static AnimTask rightPanel;
	public static int transitionState;
	public static int transitionSteps;
	public static int transitionTotal;
	public static int animX;
	public static int animY;
	public static int fromX;
	public static int fromY;
	public static int toX;
	public static int toY;
	public static Level targetDef;
	public static int targetSide;
	public static int targetType;
	public static boolean leftSide;
	public static int pendingTargets;
	public static Sprite levelSprite;
	public static AnimTask hero;
	public static int pathCount;                              // number of points in the path
	public static int heroBehavior;
	public static int lastBehavior;
	public static int heroX;
	public static int heroY;
	public static int heroSize;
	public static int savedMode;
	public static int targetGroup;
	public static int reactionChance;
	public static int heroHP;
	public static int damageStage;
	public static int trackPoint;
	public static int passTimer;
	public static int trackIndex;
	public static int trackLength;
	public static int trackCursor;
	public static int trackTarget;
	public static boolean targeted;
	public static int heroEnergy;
	public static int stunTimer;
	public static int actionTimer;
	public static int stunReturnBehavior;
	public static int returnMode;
	public static int hitReturnBehavior;

	static int[] trackX = new int[16];
	static int[] trackY = new int[16];

	static int[] frameCounts = new int[3];
	static byte[][] frameDurations = new byte[3][12];
	static short[][] frameXs = new short[3][12];
	static short[][] frameYs = new short[3][12];
	static byte[][] frameFlips = new byte[3][12];
	static byte[][] frameRotations = new byte[3][12];
	static byte[][] frameAlphas = new byte[3][12];
	static int[] stunDurations = new int[3];
	static int[] damageThresholds = new int[3];
	public static int introValue;
	public static int budgetCost;
	public static int spawnInterval;
	public static int unitCount;
	static int[] spawnX = new int[3];
	static int[] spawnY = new int[3];
	static int[] spawnTimers = new int[3];
	public static int lastUnit;
	public static int groupCount;
	static int[] groupSizes = new int[7];
	static byte[][] offsetX = new byte[7][20];
	static byte[][] offsetY = new byte[7][20];
	static byte[][] unitType = new byte[7][20];
	static short[][] unitFlags = new short[7][20];

	public static int typeMask;
	public static int typeCount;
	public static int bonusA;
	public static int bonusB;
	public static int bonusC;
	public static int levelId;
	public static int levelVariant;
	public static boolean allyMode;
	public static boolean savedAllyMode;
	public static boolean climbing;
	static AnimTask[] blockers = new AnimTask[3];               // blocking objects to check
	public static int hitRangeX;
	public static int hitRangeY;

	public static Sprite bannerSprite;
	public static Sprite footerSprite;

	/**
	 * Draws one layer of the dialog screen per call, for layer 0 to 6 in order. Odd layers load a
	 * sprite into activeDialog and the following even layer draws it, then releases it and clears
	 * activeDialog.
	 */
	private static void drawScreenLayer(int layer){
		// skip when the screen is already drawn with the same values
		if(bufferKind==6 && optionA==prevSlotA && optionB==prevSlotB && optionC==prevSlotC && optionD==prevSlotD
				&& optionE==prevSlotE && optionF==prevSlotF && marginLeft==itemCounts[4]
				&& marginRight==itemCounts[5]){
			activeDialog=null;
			return;
		}
		switch(layer){
			case 0:
				return;
			case 1:
				if(optionA>=0){
					activeDialog=loadSprite(optionA,false);
					// The keep flags stop the sprite from being freed before layer 2 draws it.
					activeDialog.keepImages=true;
					activeDialog.keepData=true;
					return;
				}
				break;
			case 2:
				if(activeDialog!=null){
					activeDialog.setSequence(optionC);
					activeDialog.drawFrame(backBuffer,optionB,120,160);
					activeDialog.release();
				}
				activeDialog=null;
				return;
			case 3:
				if(optionD>=0){
					activeDialog=loadSprite(optionD,false);
					activeDialog.keepImages=true;
					activeDialog.keepData=true;
					return;
				}
				break;
			case 4:
				if(activeDialog!=null){
					activeDialog.setSequence(optionF);
					activeDialog.drawFrame(backBuffer,optionE,120,160);
					activeDialog.release();
				}
				activeDialog=null;
				return;
			case 5:
				// Difficulty 3 skips this footer here; case 6 instead caches sprites 156 and 175
				// as footerSprite and bannerSprite.
				if(difficulty!=3){
					activeDialog=createSprite(156);
					activeDialog.drawFrame(backBuffer,0,120,268);
					activeDialog=null;
					return;
				}
				break;
			case 6:
				// side arrows
				if(itemCounts[4]>0 || itemCounts[5]>0){
					if(difficulty!=3){
						activeDialog=loadSprite(179,false);
					}else{
						activeDialog=loadSprite(180,false);
					}
					activeDialog.keepImages=true;
					activeDialog.keepData=true;
					activeDialog.drawFrame(backBuffer,0,8,160);
					activeDialog.drawFrame(backBuffer,1,232,160);
					activeDialog=null;
				}
				// This snapshot is what the early exit at the top compares against. bufferKind is
				// set to 6 only once the whole pass has run.
				prevSlotA=optionA;
				prevSlotB=optionB;
				prevSlotC=optionC;
				prevSlotD=optionD;
				prevSlotE=optionE;
				prevSlotF=optionF;
				marginLeft=itemCounts[4];
				marginRight=itemCounts[5];
				bufferKind=6;
				if(difficulty==3){
					footerSprite=getImage(156);
					bannerSprite=getImage(175);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Builds the effect images one step per call, so the loading work can be spread over several
	 * frames. Steps 0 to 7 have to run in order. Step 0 allocates the scratch image and buffer
	 * that steps 1 to 6 need, and step 7 frees them and sets imagesUnloaded. Once that flag is
	 * set, later calls do nothing until clearEffectImages runs.
	 */
	private static void prepareEffectImages(int step){
		if(!imagesUnloaded){
			switch(step){
				case 0:
					loadingImage=ImageLoader.createBlankImage(240,18);
					// 4320 equals 240 times 18, the same size as loadingImage. createSpriteImage
					// rejects any frame with more pixels than that.
					pixelBuffer=new int[4320];
					return;
				case 1:
					effectImages[0]=createSpriteImage(4106,1,0);
					effectImages[1]=createSpriteImage(4107,1,0);
					return;
				case 2:
					effectImages[2]=createSpriteImage(4097,0,0);
					return;
				case 3:
					return;
				case 4:
					effectImages[4]=createSpriteImage(4096,1,0);
					return;
				case 5:
					effectImages[3]=createSpriteImage(4099,1,0);
					return;
				case 6:
					for(int i=0;i<imageIds.length;i++){
						// The image ids fill slots from 6 upward, so imageIds may hold at most 12
						// entries before it overruns the 18 slots.
						effectImages[6+i]=createSpriteImage(imageIds[i],0,0);
					}
					break;
				case 7:
					loadingImage=null;
					pixelBuffer=null;
					imagesUnloaded=true;
					break;
				default:
					break;
			}
		}
	}

	private static void clearEffectImages(){
		for(int i=0;i<18;i++){
			effectImages[i]=null;
		}
		imagesUnloaded=false;
	}

	/**
	 * Paints one sequence of a sprite file onto a magenta background, reads back the pixels, and
	 * turns them into an image with alpha. It returns null when the scratch buffers are missing or
	 * when the frame has more than 4320 pixels.
	 */
	private static Image createSpriteImage(int fileID,int sprID,int seq){
		if(loadingImage!=null && pixelBuffer!=null){
			byte[] source=readResource(fileID);
			Sprite s_backup=sprites[sprID];
			s_backup.load(source,false);
			int m_width=Sprite.width;
			int m_height=Sprite.height;
			int d_tmp=m_width*m_height;
			if(d_tmp>4320){
				return null;
			}
			// magenta marks the pixels that become transparent
			Graphics g1=loadingImage.getGraphics();
			g1.setColor(-65281);
			g1.fillRect(0,0,m_width,m_height);
			s_backup.setSequence(seq);
			s_backup.paint(g1,source,0,0,0);
			loadingImage.getRGB(pixelBuffer,0,m_width,0,0,m_width,m_height);
			// The colour is read back with getDisplayColor because a display with fewer colours
			// may store magenta as a nearby value. Comparing against the colour as the device
			// stores it catches every background pixel. Those pixels become fully transparent, and
			// all others are forced fully opaque.
			int toBeReplaced=loadingImage.getGraphics().getDisplayColor(-65281)|0xff000000;
			for(int tmp=0;tmp<d_tmp;tmp++){
				int pixel=pixelBuffer[tmp];
				pixelBuffer[tmp]=pixel==toBeReplaced?0:pixel|0xff000000;
			}
			if(m_width!=0 && m_height!=0){
				return Image.createRGBImage(pixelBuffer,m_width,m_height,true);
			}
			// A zero-sized frame returns a 1x1 blank image instead of null.
			return ImageLoader.createBlankImage(1,1);
		}
		return null;
	}

	private static void ensureMenuSprite(){
		if(backgroundSprite==null) backgroundSprite=getImage(164);
	}

	private static void initPanels(){
		transitionState=0;
		pendingTargets=0;
		leftPanel=createUnitSimple(backgroundSprite,0,0,0,0,0,2,true);
		setUnitVisible(leftPanel,false);
		rightPanel=createUnitSimple(getImage(161),0,0,0,0,1,2,true);
		setUnitVisible(rightPanel,false);
	}

	private static boolean canTarget(Level obj,int side){
		if(obj.group!=-1 && obj.entries[side]==null && obj.canAttach(side,false)) return true;
		return false;
	}

	/**
	 * Chooses a random Level that has a free side where a piece can attach, and starts the panel
	 * sliding toward it. If a transition is already running, the request is only counted in
	 * pendingTargets, and updateTransition replays it later.
	 */
	private static void pickTarget(){
		if(transitionState!=0){pendingTargets++;return;}
		targetDef=null;
		Level available[]=new Level[Level.levelCount];
		int count=0;
		for(int i=0;i<Level.levelCount;i++){
			Level obj=Level.levels[i];
			if(canTarget(obj,1)||canTarget(obj,2)){available[count]=obj;count++;}
		}
		if(count>0){
			targetDef=available[randomInt(count)];
			targetSide=canTarget(targetDef,1)?1:2;
			targetType=Level.defaultType<0?randomType():Level.defaultType;
			leftSide=Level.mode==3;
			toX=leftSide?-25:265;
			toY=160;
			// Works out the screen x of the attach point on the given side. The offsets are scaled
			// in 16.16 fixed point, where 1245184 equals 19.0 and 655360 equals 10.0, and the sum
			// is shifted down by 16 to give pixels.
			int adjX=targetDef.x+Level.xOffset(targetSide)*1245184+Level.yOffset(targetSide)*655360>>16;
			// The step count is the distance divided by 6, so the panel moves about 6 pixels per
			// frame. For example, 120 pixels of distance gives 20 steps. The check below makes it
			// at least 1 step, which avoids dividing by zero in updateTransition.
			transitionSteps=transitionTotal=(toX-adjX<0?-(toX-adjX):toX-adjX)/6;
			if(transitionTotal==0){transitionTotal=1;transitionSteps=1;}
			transitionState=1;
			int fksIdx=leftSide?1:0;
			setUnitFrame(leftPanel,fksIdx,2);
			setUnitPosition(leftPanel,toX,toY);
			setUnitVisible(leftPanel,true);
			setUnitFrame(rightPanel,targetType,2);
			setUnitVisible(rightPanel,true);
		}
	}

	/**
	 * Slides the panel across the screen at a fixed height for 3000 ms. It does nothing while
	 * another transition is in progress.
	 */
	private static void startTransition(int targetY,boolean goLeft){
		if(transitionState!=0)return;
		transitionState=4;
		leftSide=goLeft;
		transitionSteps=transitionTotal=toFrames(3000);
		toX=!leftSide?-25:265;
		fromX=leftSide?-25:265;
		fromY=targetY;
		toY=targetY;
		int fksIdx=leftSide?1:0;
		setUnitFrame(leftPanel,fksIdx,2);
		setUnitPosition(leftPanel,toX,toY);
		setUnitVisible(leftPanel,true);
	}

	/**
	 * Transition state machine. State 1 moves toward the target, state 2 is a 3-frame pause that
	 * attaches the new cell, state 3 moves back off screen, and state 4 is a timed pass across the
	 * screen. Each finished state 3 or 4 queues events 31 and 43.
	 */
	private static void updateTransition(){
		if(addEventCheck(30))pickTarget();
		if(transitionState==0&&pendingTargets>0){pendingTargets--;pickTarget();}
		if(transitionState!=0){
			int elapsed=0;
			if(transitionState==1){
				// In state 1 the start point follows the target every frame, because the target
				// can move. Since elapsed equals the remaining steps, progress runs toward the
				// target as the steps count down. If the target has been taken in the meantime,
				// the delivery is cancelled.
				if(targetDef.slot<0 && targetDef.entries[targetSide]==null){
					fromX=targetDef.x+Level.xOffset(targetSide)*1245184+Level.yOffset(targetSide)*655360>>16;
					// The y offset uses -1114112, which is -17.0 in 16.16 fixed point.
					fromY=targetDef.y+Level.xOffset(targetSide)*0+Level.yOffset(targetSide)*-1114112>>16;
					elapsed=transitionSteps;
				}else cancelTarget();
			}
			if(transitionState==3||transitionState==4)elapsed=transitionTotal-transitionSteps;
			// eased progress in 16.16 fixed point
			int progress=65536-sinLookup(256-(elapsed<<8)/transitionTotal);
			animX=fromX-((fromX-toX)*progress>>16);
			animY=fromY-((fromY-toY)*progress>>16);
			setUnitPosition(leftPanel,animX,animY);
			setUnitPosition(rightPanel,animX,animY);
			transitionSteps--;
			if(transitionSteps<=0){
				switch(transitionState){
					case 1:
						transitionState=2;
						transitionTotal=3;
						transitionSteps=3;
						return;
					case 2:{
						transitionState=3;
						toX=!leftSide?-25:265;
						toY=160;
						transitionSteps=transitionTotal=(animX-toX<0?-(animX-toX):animX-toX)/6;
						Level v=Level.obtain();
						v.type=targetType;
						addNearCell(v,targetDef,targetSide);
						setUnitVisible(rightPanel,false);
						return;
					}
					case 3:
					case 4:
						setUnitVisible(leftPanel,false);
						transitionState=0;
						targetDef=null;
						addEvent_singleton(31);
						addEvent_singleton(43);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * This only has an effect while the panel is still moving in (state 1). It drops the carried
	 * piece as a free Level with group -2 at the current panel position, then sends the panel off
	 * screen.
	 */
	private static void cancelTarget(){
		if(transitionState==1){
			transitionState=3;
			fromX=animX;
			fromY=animY;
			toX=!leftSide?-25:265;
			toY=160;
			transitionSteps=transitionTotal=(animX-toX<0?-(animX-toX):animX-toX)/6;
			Level v=Level.obtain();
			v.type=targetType;
			v.group=-2;
			v.moveTo(animX,animY);
			v.flags|=0x100000;
			setUnitVisible(rightPanel,false);
		}
	}

	/**
	 * A Level touched within the 40 by 20 box around the panel knocks the carried piece loose and
	 * scores points.
	 */
	public static final void onTouchTarget(Level obj){
		if(transitionState!=0 && obj.hitTest(animX-20,animY-10,40,20)){
			setUnitFrame(leftPanel,leftSide?3:2,1);
			setUnitSpeed(leftPanel,leftSide?1:0,2);
			cancelTarget();
			Level.touched=true;
			Level.pop(obj,0,false);
			addPoints(0);
		}
	}

	/**
	 * Reads the level file in a fixed field order, and that order must match the file exactly. Any
	 * read error is silently ignored, which leaves the state partly loaded.
	 */
	private static void readLevelData(DataInputStream data){
		try {
			levelId=data.readInt();
			levelVariant=data.readByte();

			// Stage 0 always applies at 100 HP or below, so applyDamage can always pick a stage.
			damageThresholds[0]=100;
			damageThresholds[1]=data.readByte();
			damageThresholds[2]=data.readByte();
			heroSize=data.readByte();

			for(int i=0;i<3;i++){
				stunDurations[i]=toFrames(data.readInt());
			}

			// This byte is read and thrown away, but it keeps the stream aligned.
			data.readByte();
			introValue=data.readByte();
			budgetCost=data.readByte();
			spawnInterval=toFrames(data.readInt());

			bonusA=data.readByte();
			bonusB=data.readByte();
			bonusC=data.readByte();

			pathCount=data.readInt();
			// The file stores coordinates in thousandths of the screen size, which are scaled to
			// 240x320 pixels. For example, 500 becomes x 120 and y 160. pathCount must not exceed
			// 16.
			for(int i=0;i<pathCount;i++){
				trackX[i]=data.readShort()*240/1000;
				trackY[i]=data.readShort()*320/1000;
			}

			//animation data
			for(int j=0;j<3;j++){
				frameCounts[j]=data.readInt();
				// Each frame count must be 12 or fewer, and unitCount must be 3 or fewer, to fit
				// the arrays.
				for(int i=0;i<frameCounts[j];i++){
					frameDurations[j][i]=data.readByte();
					frameXs[j][i]=data.readShort();
					frameYs[j][i]=data.readShort();
					frameFlips[j][i]=data.readByte();
					frameRotations[j][i]=data.readByte();
					frameAlphas[j][i]=data.readByte();
				}
			}
			unitCount=data.readInt();
			for(int i=0;i<unitCount;i++){
				spawnX[i]=data.readShort()*240/1000;
				spawnY[i]=data.readShort()*320/1000;
			}

			readUnitGroups(data);

			// reset remaining global state
			savedMode=0;
			heroHP=100;
			heroEnergy=100;
			damageStage=0;
			trackPoint=-1;
			nextTrackSegment();
			passTimer+=toFrames(3500);
			lastUnit=-1;
			for(int i=0;i<unitCount;i++) spawnTimers[i]=8;
			climbing=false;

			// hitbox size depends on level
			if(levelId==176){hitRangeX=20;hitRangeY=18;return;}
			if(levelId==177){hitRangeX=27;hitRangeY=19;return;}
			hitRangeX=15;hitRangeY=21;
		}catch(Exception e){
		}
	}

	/**
	 * Up to 7 groups of up to 20 units each. typeMask gets one bit for each unit type used, so
	 * typeCount is the number of distinct types.
	 */
	private static void readUnitGroups(DataInputStream data){
		try {
			groupCount=data.readByte();
			typeMask=0;
			for(int i=0;i<groupCount;i++){
				int z=data.readInt();
				groupSizes[i]=z;
				for(int j=0;j<z;j++){
					offsetX[i][j]=data.readByte();
					offsetY[i][j]=data.readByte();
					unitType[i][j]=data.readByte();
					unitFlags[i][j]=data.readShort();
					typeMask|=(1<<unitType[i][j]);
				}
			}
			typeCount=countBits(typeMask);
		} catch(Exception e) {
		}
	}

	/**
	 * Creates every unit of one group, placed relative to the first unit, which is put at the
	 * source point. The spawn delay rises by 2 per unit so the units enter one after another.
	 */
	private static void spawnWave(int groupIdx,int n,int srcX,int srcY){
		int partSize=groupSizes[groupIdx];
		for(int i=0;i<partSize;i++){
			Level obj=Level.obtain();
			if(i==0){
				obj.flags|=0x8000;
				obj.x=srcX;
				obj.y=srcY;
			}
			byte spawnDX=offsetX[groupIdx][i];
			byte spawnDY=offsetY[groupIdx][i];
			obj.type=unitType[groupIdx][i];
			obj.flags|=unitFlags[groupIdx][i];
			addCell(obj,n,spawnDX,spawnDY);
			obj.flags|=0x800000;
			obj.reset();
			obj.activate();
			obj.previousType=42;
			obj.setDelay(i*2);
		}
		CellGroup group=enemyGroups[n];
		group.next=group.count;
		group.head=0;
		group.tail=0;
	}

	private static void loadLevelSprites(){
		if(levelSprite==null) levelSprite=loadSizedImage(levelId,levelVariant);
		hero=createUnitSimple(levelSprite,levelVariant,120,160,0,3,2,false);
	}

	private static void releaseLevelSprites(){
		levelSprite=null;
		hero=null;
	}

	/**
	 * Runs only when difficulty is 1. Hero state machine: behaviour 0 waits at the track start, 1
	 * walks the track, 2 and 8 are stuns that return to a saved behaviour, 3 to 7 are timed
	 * actions, and 9 and 10 are final states (HP lost, energy lost).
	 */
	private static void updateLevel(){
		if(difficulty!=1) return;
		// check losing conditions
		if(!paused2 && heroHP<=0){
			addEvent_singleton(52);
			heroBehavior=9;
		}else if(!paused2 && heroEnergy<=0){
			addEvent_singleton(53);
			heroBehavior=10;
		}

		// detect behavior change for animation reset
		boolean justChanged=(lastBehavior!=heroBehavior);
		lastBehavior=heroBehavior;

		switch(heroBehavior){
			case 0:{// entering the frame
				int passingFks=allyMode?11:0;
				changeUnitFks(hero,passingFks);
				heroX=trackX[trackCursor];
				heroY=trackY[trackCursor];
				if(passTimer--<=0)heroBehavior=1;
			}break;
			case 1:{// walking along the track
				int towardsFks=allyMode?12:1;
				changeUnitFks(hero,towardsFks);
				if(!targeted&&!Level.frozen){
					Level minObj=null;
					for(int i=0;i<unitCount;i++){
						Level current=enemyGroups[i].current;
						// A group whose current unit is within 3 pixels of heroX horizontally
						// becomes the target. If several match, the last one wins.
						if(current!=null && current.screenX>=heroX-3 && current.screenX<=heroX+3){
							minObj=current;
							targetGroup=current.group;
						}
					}
					if(minObj!=null){
						targeted=true;
						// reactionChance is compared with a roll of 0 to 99, so a value of 100 or
						// more always triggers a reaction.
						if(reactionChance>=randomInt(100)){
							returnMode=heroBehavior;
							actionTimer=12;
							heroBehavior=savedMode;
						}
					}
				}
				if(trackIndex>=trackLength){// reached the end of the segment
					nextTrackSegment();
					break;
				}
				// Linear interpolation: trackIndex goes from 0 to trackLength between the cursor
				// point and the target point.
				heroX=(trackX[trackTarget]-trackX[trackCursor])*trackIndex/trackLength;
				heroX+=trackX[trackCursor];
				heroY=(trackY[trackTarget]-trackY[trackCursor])*trackIndex/trackLength;
				heroY+=trackY[trackCursor];
				trackIndex++;
			}break;
			case 2:{// stunned after taking damage
				if(!climbing){
					changeUnitFks(hero,7);
				}
				// The post-decrement means the stun lasts stunTimer+1 frames before the hero
				// recovers.
				if(stunTimer--<0){
					allyMode=savedAllyMode;
					heroBehavior=stunReturnBehavior;
					climbing=false;
				}
			}break;
			case 3:{
				changeUnitFks(hero,2);
				if(justChanged){
					enemyGroups[targetGroup].marked=true;
				}
				if(actionTimer--<0){
					heroBehavior=returnMode;
				}
			}break;
			case 4:{
				changeUnitFks(hero,3);
				if(justChanged){
					addEvent_singleton(30);
					break;
				}
				if(addEventCheck(31)) heroBehavior=returnMode;
			}break;
			case 5:{// swap the types of random units
				changeUnitFks(hero,4);
				if(justChanged){
					int n=randomRange(bonusA,bonusB);
					while(n-->0){
						Level obj=Level.levels[randomInt(Level.levelCount)];
						if(obj!=null){
							obj.previousType=obj.type;
							int v=randomInt(typeCount);
							obj.type=findBit(typeMask,v+1);
							obj.setDelay(n<<2);
						}
					}
				}
				if(actionTimer--<0) heroBehavior=returnMode;
			}break;
			case 6:{// swap the types of the targeted group
				changeUnitFks(hero,4);
				if(justChanged){
					int g=targetGroup;
					CellGroup e=enemyGroups[g];
					int n=randomRange(2,e.count);
					for(int i=0;i<n;i++){
						Level o=e.members[i];
						if(o!=null){
							o.previousType=o.type;
							int v=randomInt(typeCount);
							o.type=findBit(typeMask,v+1);
							o.setDelay(i<<2);
						}
					}
				}
				if(actionTimer--<0) heroBehavior=returnMode;
			}break;
			case 7:{
				changeUnitFks(hero,5);
				if(justChanged) addEvent_singleton(46);
				if(actionTimer--<0){
					heroBehavior=returnMode;
				}
			}break;
			case 8:{// hit by a blocker
				changeUnitFks(hero,13);
				if(stunTimer--<0){
					allyMode=savedAllyMode;
					heroBehavior=hitReturnBehavior;
				}
			}break;
			case 9:{
				changeUnitFks(hero,10);
			}break;
			case 10:{
				changeUnitFks(hero,9);
			}break;
			default:
				break;
		}

		setUnitPosition(hero,heroX,heroY);

		// When the timer reaches 0, a new wave spawns. At 0 the timer rearms only after that group
		// is no longer active.
		if(!paused2&&heroBehavior!=9){
			for(int i=0;i<unitCount;i++){
				if(spawnTimers[i]==0){
					if(!enemyGroups[i].active){
						spawnTimers[i]=spawnInterval;
					}
				}else if(spawnTimers[i]>0){
					spawnTimers[i]--;
					if(spawnTimers[i]==0){
						spawnGroup(i);
					}
				}
				// overlap test: blocker vs hero hitbox
				if(blockers[i]!=null && blockers[i].state==5 && (blockers[i].flags&8)==0 && heroBehavior!=8){
					AnimTask blocker=blockers[i];
					short top=blocker.y;
					int bottom=top+blocker.height;
					int h_min_y=heroY-hitRangeY;
					int h_max_y=heroY+hitRangeY;
					if((top>h_min_y && top<h_max_y)||(bottom>h_min_y && bottom<h_max_y)){
						short left=blocker.x;
						int right=left+blocker.width;
						int h_min_x=heroX-hitRangeX;
						int h_max_x=heroX+hitRangeX;
						if((left>h_min_x && left<h_max_x)||(right>h_min_x && right<h_max_x)){
							blockers[i]=null;
							stunTimer=stunDurations[damageStage];
							hitReturnBehavior=heroBehavior;
							heroBehavior=8;
						}
					}
				}
			}
		}
	}

	/**
	 * HP thresholds are checked in rising order, so the last threshold met sets the stage.
	 */
	private static void applyDamage(int amount){
		heroHP-=amount;

		// update damage stage based on HP thresholds
		for(int i=0;i<3;i++){
			if(heroHP<=damageThresholds[i]) damageStage=i;
		}
		stunTimer=stunDurations[damageStage];

		// When the hero is already in a blocker stun that was itself interrupting a damage stun,
		// the earlier return behaviour is kept. This stops the hero from returning into behaviour
		// 2 forever.
		if(heroBehavior!=8 || hitReturnBehavior!=2){
			stunReturnBehavior=heroBehavior==8?hitReturnBehavior:heroBehavior;
		}
		heroBehavior=2;

		savedAllyMode=allyMode;
		allyMode=false;

		hudDirty=true;
	}

}
