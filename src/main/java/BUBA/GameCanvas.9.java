package BUBA;

import SellaNia.GloftGLMH;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener {

    public static GameScreen engine;
    public static Graphics graphics;
    public static boolean running = true;
    public static int frameCounter;
    public static long lastFrameTime;
    public static int frameCount;
    public static int[] pixelBuffer2;

    public static int level;
    public static byte[][][] mapData;

    public static Sprite[] sprites = new Sprite[3];
    public static int frameCount2;
    public static int timer;
    public static boolean paused;
    public static int columns;
    public static Sprite menuSprite;
    public static boolean needsRedraw;
    public static int cameraX3;
    public static int difficulty;
    public static int levelFlags;
    public static int scrollY;
    public static int loadStep;
    public static int cursorX;
    public static boolean paused2;
    public static boolean allowMove;
    public static int bestScore2;
    public static int animFrame3;
    public static int cursorY3;
    public static Sprite activeDialog;
    public static int gameMode;
    public static boolean soundOn;
    public static boolean soundOn2;
    public static boolean introPending;
    public static int bestTime;
    public static int bonus;
    public static int bonusScore;
    public static int counterF;
    public static Sprite bubbleFrame;
    public static boolean bufferedDraw;
    public static int bonusCount;
    static int[] gridCoords = new int[4];
    public static int buttonY;
    public static int cursorRow;
    public static int rowOffset;
    public static int rowCount;
    public static Sprite activeMap;

    public static int bubblesLeft;
    public static int lastValue;
    public static int bubblesAtStart;
    static CellGroup[] enemyGroups = new CellGroup[5];
    static byte[][] movePopup = new byte[5][5];
    static int[] keyBuffer2 = new int[50];
    public static int boardScroll;
    public static int bulletCount2;
    public static int animSpeed;
    public static int columnCount2;
    public static int indexS;
    public static int drawPhase;
    public static AnimTask activeBubble;
    public static int elapsedMs;
    public static int ammoCount;
    public static short[] textBytes;
    public static short[] candidateIds;
    public static AnimTask ballTemplate;
    public static int ballTemplateSpeed;
    public static AnimTask centerSlot;
    public static int centerX;
    public static int hiScore;
    public static AnimTask cursorSprite;
    public static int cameraY;
    public static int livesClipTop;
    public static int curSlot;
    public static int drawPopup;
    public static int helpClipTop;
    public static int gridVisible;
    public static final int frameDelay = toFrames(6000);
    public static int costLimit;
    public static int handleInput;
    public static int drawSelector;
    public static int initSelector;
    public static int bossPhase;
    public static int bitsLeft;
    public static int bitRepeat;
    static int[] itemCounts = new int[10];
    public static Sprite backgroundSprite;
    public static int pathCount;
    public static int effectWidth;
    static int[] trackX = new int[16];
    static int[] trackY = new int[16];
    public static int budgetCost;
    public static int groupCount;
    public static final int missionTimeout = toFrames(500);
    public static int introPhase;
    public static int levelSlot;
    public static int missionStep;
    public static int missionDelay;
    public static boolean missionDone;
    public static boolean missionAltDone;
    public static boolean missionAltDone2;
    static int[] enemyX = new int[6];
    static int[] enemyY = new int[6];
    static int[] enemyKind = new int[6];
    static byte[] enemyFlip = new byte[6];
    static int[] itemX = new int[6];
    static int[] itemY = new int[6];
    static int[] itemKind = new int[6];
    static byte[] itemFlip = new byte[6];
    static int[] gemX = new int[6];
    static int[] gemY = new int[6];
    static int[] gemKind = new int[6];
    static byte[] gemFlip = new byte[6];
    public static int savedBudget;

    public static int popupX;
    public static int popupY;
    public static int popupDrawX;
    public static int popupDrawY;
    public static Sprite currentPanel;
    public static int panelArg;
    public static boolean popupReverse;
    public static boolean bonusReady;

    public static boolean bonusUsed;

    public static AnimTask bannerSlot;

    static AnimTask[] enemyBodies = new AnimTask[4];
    static AnimTask[] enemyBars = new AnimTask[4];
    static int[] enemyX2 = new int[4];

    static int[] colorSlots = new int[4];

    static byte[] enemyPath = new byte[4];
    static byte[] bytePadding = new byte[4];
    static int[] enemySubStep = new int[4];
    static boolean[] enemyFacing = new boolean[4];
    static byte[] enemyTarget = new byte[4];
    static byte[] pathSteps = new byte[16];
    static byte[][] pathXs = new byte[16][12];
    static byte[][] pathYs = new byte[16][12];
    static byte[] pathData = new byte[48];
    public static int pathCount2;
    public static int pathLength;
    public static int pathDataLength;
    public static int pathCursor;

    public static int rotorSpin;
    public static int rotorStep;
    public static int rotorHalfSpan;
    public static int minSpawnDelay;
    public static int maxSpawnDelay;
    public static int spawnCooldown;
    static int[] rotorAngles = new int[7];
    static int[] rotorSpeeds = new int[7];
    public static int spawnCount;
    public static int spawnIndex;
    public static int maxSpawnLevel;
    static byte[] spawnType = new byte[20];
    static short[] spawnLevel = new short[20];
    static short[] spawnX2 = new short[20];
    static byte[] spawnSpeed = new byte[20];
    public static int recordCount;
    public static int thumbIndex;
    public static int recordTimer;
    public static int recordHeight;
    public static boolean dataLoaded;
    public static short[] recordIds;
    public static short[] recordX;
    public static short[] recordY;
    public static short[] recordFlags;
    public static byte[] recordKind;
    public static byte[] recordExtras;
    public static Sprite currentSprite;
    public static int thumbCurrent;
    public static byte[] arrowGlyph = {'/'};
    public static byte[] numberBuffer = {0, 0};
    public static boolean exitRequested = false;
    public static boolean hasRestore = false;
    public static int cmdId;
    public static int bestScore;
    public static int bestMoves;
    public static byte bonusA2;


    // Steps through the tutorial mission: set up, wait for the goal, show the result, reload.
    private static void updateMission() {
        if (gameMode != 4) {
            return;
        }
        switch (introPhase) {
            case 0:
                setUnitFrame(ballTemplate, ballTemplateSpeed, 2);
                setUnitFrame(centerSlot, centerX, 2);
                setUnitFrame(cursorSprite, 0, 2);
                cmdId = enemyX[missionStep];
                bestScore = enemyY[missionStep];
                bestMoves = enemyKind[missionStep];
                bonusA2 = enemyFlip[missionStep];
                pushScreen(22);
                animFrame3 = 0;
                missionDone = false;
                missionDelay = 0;
                missionAltDone = false;
                missionAltDone2 = false;
                Level.enemyHit = false;
                Level.shotFired = false;
                animSpeed = 0;
                // bestTime is zeroed for the step and put back from savedBudget in phase 2, so the
                // step's own count does not persist.
                savedBudget = bestTime;
                bestTime = 0;
                introPhase = 1;
                break;
            case 1: {
                boolean completed = false;
                // The step fails once animFrame3 passes the limit in itemCounts[6].
                boolean failed = (animFrame3 > itemCounts[6]);
                int evt = 0;
                if (levelSlot == 0) {
                    switch (missionStep) {
                        case 0:
                            if (consumeEvent(27)) {
                                failed = true;
                                break;
                            }
                            // 4587520 is 70 in 16.16. The board must be scrolled more than 70 px
                            // right (and in the next case, left).
                            completed = boardScroll > 4587520;
                            break;
                        case 1:
                            if (consumeEvent(27)) {
                                failed = true;
                                break;
                            }
                            completed = boardScroll < -4587520;
                            break;
                        case 2:
                            completed = missionDone;
                            missionDelay = missionTimeout;
                            break;
                        default:
                            break;
                    }
                } else if (levelSlot == 1) {
                    completed = missionDone;
                    missionDelay = missionTimeout;
                } else if (levelSlot == 2) {
                    switch (missionStep) {
                        case 0:
                            completed = missionDone;
                            missionDelay = missionTimeout;
                            break;
                        case 1:
                            completed = (bubblesLeft > bubblesAtStart) && !Level.enemyHit;
                            missionDelay = missionTimeout;
                            break;
                        case 2:
                            completed = bubblesLeft > bubblesAtStart + 3;
                            missionDelay = missionTimeout;
                            break;
                        default:
                            break;
                    }
                    // For slot 2, any nonzero bestTime cancels success and counts as failure.
                    if (bestTime != 0) {
                        failed = true;
                        completed = false;
                    }
                } else if (levelSlot == 3) {
                    switch (missionStep) {
                        case 0:
                            completed = missionAltDone2;
                            missionDelay = missionTimeout;
                            break;
                        case 1:
                            completed = missionAltDone;
                            missionDelay = missionTimeout;
                            break;
                        case 2:
                            completed = missionDone;
                            missionDelay = missionTimeout;
                            break;
                        default:
                            break;
                    }
                } else if (levelSlot == 4) {
                    completed = bubblesLeft <= bubblesAtStart - 6;
                    missionDelay = missionTimeout;
                } else if (levelSlot == 5) {
                    completed = bestTime == 1;
                    missionDelay = missionTimeout;
                } else {
                    completed = consumeEvent(27);
                    missionDelay = missionTimeout;
                }
                // A shot that has stopped without hitting an enemy fails the step. The one step
                // that is exempt is slot 2, step 2.
                if (Level.shotFired
                        && !Level.isShotMoving()
                        && !Level.enemyHit
                        && !(levelSlot == 2 && missionStep == 2)) {
                    failed = true;
                }
                // On success, the command fields come from the item* tables. On failure,
                // setNextCommand loads them from the gem* tables instead.
                if (completed) {
                    cmdId = itemX[missionStep];
                    bestScore = itemY[missionStep];
                    bestMoves = itemKind[missionStep];
                    bonusA2 = itemFlip[missionStep];
                    missionStep++;
                    loadStep++;
                    introPhase = 2;
                } else if (failed) {
                    setNextCommand();
                }
                break;
            }
            case 2:
                // missionDelay goes below zero one decrement after reaching 0, so the screen is
                // pushed at 0 and the move to phase 3 happens on the next frame.
                if (missionDelay == 0 && loadStep >= cursorX) {
                    pushScreen(22);
                } else if (missionDelay < 0) {
                    // When loadStep has reached cursorX, the mission is finished and event 52 is
                    // raised. Otherwise, play moves to the next shot.
                    if (loadStep >= cursorX) {
                        pushScreen(22);
                        addEvent(52);
                    } else {
                        Level.nextShot();
                    }
                    addEvent(42);
                    introPhase = 3;
                    bestTime = savedBudget;
                }
                missionDelay--;
                break;
            case 3:
                reloadLevel();
                columnCount2 = 0;
                elapsedMs = 0;
                bitsLeft = bitRepeat;
                drawPhase = nextSymbol();
                resetBalls();
                pushScreen(22);
                introPhase = 0;
                break;
            default:
                break;
        }
    }

    public static final void setNextCommand() {
        cmdId = gemX[missionStep];
        bestScore = gemY[missionStep];
        bestMoves = gemKind[missionStep];
        bonusA2 = gemFlip[missionStep];
        // Goes straight to the wait phase. missionStep is not advanced, so the same step is
        // retried.
        introPhase = 2;
    }


    private static void clearPopup() {

        currentPanel = null;
        bonusReady = false;
        bonusUsed = false;
        bannerSlot = null;

    }

    public static final void showPopup(int x, int y, Sprite p, int frame, boolean isPreview) {
        popupX = x;
        popupY = y;
        currentPanel = p;
        panelArg = frame;
        playSound(0xC1);
        popupReverse = isPreview;
        bonusReady = true;
    }

    private static void startPopupMove(int newX, int newY, boolean keepPreview) {
        // With no panel the popup stops, so stepPopup and the draw calls skip it.
        if (currentPanel != null) {
            popupX = newX;
            popupY = newY;
            bonusReady = true;
            popupReverse = keepPreview;
            return;
        }
        bonusReady = false;
    }

    // Slides the popup up to y = 160 or down until it leaves the screen.
    private static void stepPopup() {
        if (bonusReady) {
            if (popupReverse) {
                popupY -= 12;
                if (popupY < 160) {
                    popupY = 160;
                    bonusReady = false;
                }
            } else {
                popupY += 12;
                if (popupY > 320) {
                    bonusReady = false;
                }
            }
        }
    }

    private static void drawPopupSprite() {
        if (bonusReady) {
            // Frame bounds are 8-bit fixed point, hence the >> 8. The area uses the last drawn
            // position so the previous image is cleared.
            currentPanel.getFrameBounds(gridCoords, panelArg, 0, 0, 0, 0, 0);
            fillArea(popupDrawX + (gridCoords[0] >> 8), popupDrawY + (gridCoords[1] >> 8),
                    (gridCoords[2] - gridCoords[0]) >> 8, (gridCoords[3] - gridCoords[1]) >> 8, true);
        }
    }

    /**
     * Records where the panel was drawn, so drawPopupSprite can clear that exact area on the next
     * frame.
     */
    private static void copyPopupPosition() {
        if (bonusReady) {
            currentPanel.drawFrame(graphics, panelArg, popupX, popupY);
            popupDrawX = popupX;
            popupDrawY = popupY;
        }
    }


    private static void readLevelData(DataInputStream in) {
        try {
            pathCount = in.readInt();
            for (int i = 0; i < pathCount; i++) {
                // Coordinates are stored in thousandths of the 240×320 screen. For example, 500
                // becomes x 120 and y 160.
                trackX[i] = in.readShort() * 240 / 1000;
                trackY[i] = in.readShort() * 320 / 1000;
            }

            pathLength = in.readInt();
            for (int i = 0; i < pathLength; i++) {
                pathSteps[i] = (byte) in.readInt();
                for (int j = 0; j < pathSteps[i]; j++) {
                    pathXs[i][j] = in.readByte();
                    // Segment durations are stored in the data and converted to frames. The result
                    // is kept in a byte, so it must stay below 128 to remain a positive duration.
                    pathYs[i][j] = (byte) toFrames(in.readShort());
                }
            }

            pathCount2 = in.readByte();
            bonus = in.readByte();
            bonusScore = bonus;
            pathDataLength = in.readInt();
            for (int i = 0; i < pathDataLength; i++) {
                pathData[i] = in.readByte();
            }
        } catch (Exception e) {

        }

        backgroundSprite = getImage(164);
        // Mark every enemy as pathless so updateEnemies assigns its first path.
        for (int i = 0; i < pathCount2; i++) {
            enemyPath[i] = -1;
        }
        pathCursor = 0;
        setBonusDisplay(bonusScore);

    }

    // Moves each enemy along its path, picking the next path from pathData when one ends.
    private static void updateEnemies() {
        if (difficulty != 4) {
            return;
        }
        if (bestScore2 == 0) {
            return;
        }
        // Units are created only on the tick where bestScore2 is 1, then reused every later tick.
        if (bestScore2 == 1) {
            for (int i = 0; i < pathCount2; i++) {
                enemyBodies[i] = createUnitSimple(backgroundSprite, 0, 0, 0, 0, 2, 1, false);
                setUnitSpeed(enemyBodies[i], 0, 1);
                enemyBars[i] = createUnitSimple(getImage(161), 0, 0, 0, 0, 3, 2, true);
            }
        }
        for (int i = 0; i < pathCount2; i++) {
            if (enemyPath[i] < 0) {
                enemyPath[i] = pathData[pathCursor++];
                enemyTarget[i] = pathData[pathCursor++];
                if (enemyTarget[i] >= 0) {
                    setUnitFrame(enemyBars[i], enemyTarget[i], 2);
                }
                pathCursor %= pathDataLength;
                bytePadding[i] = 0;
                enemySubStep[i] = 1;
            }
            // Point indices wrap with modulo, so the last segment of a path runs from its last
            // point back to its first.
            byte[] xBuf = pathXs[enemyPath[i]];
            byte px1 = xBuf[bytePadding[i]];
            byte px2 = xBuf[(bytePadding[i] + 1) % pathSteps[enemyPath[i]]];
            byte py = pathYs[enemyPath[i]][bytePadding[i]];
            // Facing picks sprite frame 1 for rightward motion and 0 for leftward. checkEnemyHits
            // uses the same flag to choose hit frames 3 and 2.
            enemyFacing[i] = trackX[px1] < trackX[px2];
            setUnitSpeed(enemyBodies[i], enemyFacing[i] ? 1 : 0, 1);
            // py is the number of frames for this segment; subStep goes 1..py. For example, py = 4
            // from x 20 to 60 gives 30, 40, 50, 60. When py is 0 or less the position is kept and
            // the next point is taken at once.
            if (py > 0) {
                enemyX2[i] = trackX[px1] + (trackX[px2] - trackX[px1]) * enemySubStep[i] / py;
                colorSlots[i] = trackY[px1] + (trackY[px2] - trackY[px1]) * enemySubStep[i] / py;
            }
            setUnitPosition(enemyBodies[i], enemyX2[i], colorSlots[i]);
            setUnitPosition(enemyBars[i], enemyX2[i], colorSlots[i]);
            setUnitHidden(enemyBars[i], enemyTarget[i] >= 0);
            enemySubStep[i]++;
            if (enemySubStep[i] > py) {
                bytePadding[i]++;
                enemySubStep[i] = 1;
                if (bytePadding[i] >= pathSteps[enemyPath[i]]) {
                    enemyPath[i] = -1;
                }
            }
        }
    }

    public static final void checkEnemyHits(Level shot) {
        for (int i = 0; i < pathCount2; i++) {
            // The hit box is a 30×30 square centred on the enemy position.
            if (shot.intersects(enemyX2[i] - 15, colorSlots[i] - 15, 30, 30)) {
                setUnitFrame(enemyBodies[i], enemyFacing[i] ? 3 : 2, 1);
                Level.enemyHit = true;
                Level.explode(shot, 0, false);
                playHitEffect(0);
                // Only an enemy still carrying a color drops a bubble. Clearing enemyTarget to -1
                // afterwards means each enemy drops at most once per path.
                if (enemyTarget[i] >= 0) {
                    Level dropped = Level.allocate();
                    dropped.color = enemyTarget[i];
                    dropped.groupId = -2;
                    dropped.setPosition(enemyX2[i], colorSlots[i]);
                    dropped.flags |= 0x100000;
                    bonusScore--;
                    setBonusDisplay(bonusScore);
                    // The event fires only on the exact step to zero, so it cannot fire twice for
                    // the same count.
                    if (bonusScore == 0) {
                        addEvent(52);
                    }
                }
                enemyTarget[i] = -1;
            }
        }
    }

    private static void readTrackData(DataInputStream in) {
        try {
            readPaths(in);
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                // Speeds are read in thousandths of the 320 px height and stored as 16.16. For
                // example, 500 gives 160 << 16.
                rotorSpeeds[i] = in.readShort() * 320 / 1000 << 16;
            }
            bonus = in.readInt();
            bonusScore = bonus;
            // Read as units per 13 frames and turned into 16.16 per frame. For example, 26 gives 2
            // << 16.
            rotorSpin = (in.readInt() << 16) / 13;
            rotorStep = in.readInt() << 16;
            minSpawnDelay = toFrames(in.readInt());
            maxSpawnDelay = toFrames(in.readInt());
            // Half the total width covered by all groups, used both for the start slots and for
            // the wrap limits in updateRotors.
            rotorHalfSpan = groupCount * rotorStep >> 1;
            for (int i = 0; i < groupCount; i++) {
                // Slots are centred on x = 120. For example, with groupCount = 3 and rotorStep =
                // 40 << 16, the half span is 60 and the slots start at 80, 120 and 160.
                rotorAngles[i] = 7864320 + i * rotorStep - rotorHalfSpan + (rotorStep >> 1);
            }
            setBonusDisplay(bonusScore);
            spawnCooldown = -1;
        } catch (Exception e) {
        }
    }

    // Positions are 16.16 fixed point; 7864320 is x = 120.
    private static void updateRotors() {
        if (difficulty != 5) {
            return;
        }
        int minAngle = 7864320 - rotorHalfSpan;
        int maxAngle = 7864320 + rotorHalfSpan;
        // Spawning is allowed only while the rotor sits more than half a step outside the 0..240
        // screen, so a new wave never pops into view.
        int disableMin = -(rotorStep >> 1);
        int disableMax = 15728640 + (rotorStep >> 1);
        for (int i = 0; i < groupCount; i++) {
            rotorAngles[i] += rotorSpin;
            if (rotorAngles[i] > maxAngle) {
                rotorAngles[i] = 7864320 - rotorHalfSpan;
            } else if (rotorAngles[i] < minAngle) {
                rotorAngles[i] = 7864320 + rotorHalfSpan;
            }
            CellGroup g = enemyGroups[i];
            if (g.count == 0) {
                if (!paused2 && (rotorAngles[i] < disableMin || rotorAngles[i] > disableMax)) {
                    spawnWave(i, i, rotorAngles[i], rotorSpeeds[i]);
                }
            } else {
                g.leader.x = rotorAngles[i];
            }
        }
        // spawnCooldown runs -1 → picks a random delay → counts down → fires at 0 → -1 again.
        // readTrackData sets it to -1, so the first delay is drawn on the first update.
        if (spawnCooldown == 0) {
            int dist = randomRange(64, 256);
            startTransition(dist, (dist & 1) == 0);
        } else if (spawnCooldown < 0) {
            spawnCooldown = randomRange(minSpawnDelay, maxSpawnDelay);
        }
        spawnCooldown--;
    }

    private static void updateCountdown() {
        if (difficulty != 5 && difficulty != 6) {
            return;
        }
        // Counts down once per call while play is not paused. Reaching exactly 0 raises event 52.
        if (!paused2) {
            bonusScore--;
            if (bonusScore == 0) {
                addEvent(52);
            }
        }
        setBonusDisplay(bonusScore);
    }

    private static void readSpawnData(DataInputStream in) {
        try {
            readPaths(in);
            maxSpawnLevel = 0;
            spawnCount = in.readInt();
            for (int idx = 0; idx < spawnCount; idx++) {
                spawnType[idx] = in.readByte();
                // The spawn frame gets +1. maxSpawnLevel tracks the latest value read.
                spawnLevel[idx] = (short) (toFrames(in.readInt()) + 1);
                if (spawnLevel[idx] > maxSpawnLevel) {
                    maxSpawnLevel = spawnLevel[idx];
                }
                // X is read in thousandths of the 240 px width. For example, 250 gives 60.
                spawnX2[idx] = (short) (in.readShort() * 240 / 1000);
                spawnSpeed[idx] = in.readByte();
            }
            budgetCost = in.readByte();
            bonus = in.readByte();
            bonusScore = bonus;
            spawnIndex = 0;
            effectWidth = 100;
            setBonusDisplay(bonusScore);
        } catch (Exception e) {
        }
    }

    private static void updateSpawns() {
        if (difficulty != 6) {
            return;
        }
        if (!paused2 && bonusScore != 0) {
            if (countActiveGroups() == 0) {
                int gi = findFreeGroup();
                spawnGroup(gi, spawnIndex);
            }
            int si = spawnIndex;
            // Every entry whose frame equals bestScore2 is spawned on this tick, if a free group
            // exists.
            for (; si < spawnCount; si++) {
                if (spawnLevel[si] == bestScore2) {
                    int gi = findFreeGroup();
                    if (gi >= 0) {
                        spawnGroup(gi, si);
                    }
                }
            }
            // effectWidth starts at 100 and each respawn costs budgetCost. Event 53 fires once it
            // reaches 0 or below.
            if (effectWidth <= 0) {
                addEvent(53);
            }
        }
        setBonusDisplay(bonusScore);
    }

    public static final void onRespawn(Level b) {
        bestTime--;
        bonusScore++;
        effectWidth -= budgetCost;
        breakUpGroup(b.groupId);
    }

    private static void spawnGroup(int groupIdx, int dataIdx) {
        if (dataIdx >= spawnCount) {
            return;
        }
        enemyGroups[groupIdx].mode = 4;
        // Waves start at x given by the data and y = -14 (16.16), just above the top edge.
        spawnWave(spawnType[dataIdx], groupIdx, spawnX2[dataIdx] << 16, -917504);
        // Speed is units per 13 frames, converted to 16.16 per frame.
        enemyGroups[groupIdx].speed = (spawnSpeed[dataIdx] << 16) / 13;
        spawnIndex++;
    }

    private static void handleInputs() {
        if (hasKey(65536)) {
            handleSoftKey(recordHeight);
            return;
        }
        if (hasKey(2064)) {
            // Wraps backward: from 0 it goes to recordCount - 1. recordCount must be positive
            // here.
            thumbIndex = (thumbIndex - 1 + recordCount) % recordCount;
            needsRedraw = true;
            return;
        }
        if (hasKey(8256)) {
            thumbIndex = (thumbIndex + 1) % recordCount;
            needsRedraw = true;
        }
    }

    private static void drawSelectorMenu() {
        if (needsRedraw) {
            resetClipToScreen();
            drawSoftKeyLabels(graphics, 1846, -1);
            if (dataLoaded) {
                drawCenteredText(graphics, recordIds[0]);
            } else {
                drawCenteredText(graphics, recordIds[thumbIndex]);
            }
            Sprite fontSprite = sprites[0];
            // A negative flag means the entry has no image, so the text moves up to y = 111.
            if (recordFlags[thumbIndex] >= 0) {
                fontSprite.drawString(graphics, tileAt(recordX[thumbIndex]), 120, 78, 3);
                // The thumbnail image is loaded only when the entry changes. resetSelectorMenu
                // sets thumbCurrent to -1 so the next draw reloads it.
                if (recordFlags[thumbIndex] != thumbCurrent) {
                    currentSprite = loadOptionalImage(recordFlags[thumbIndex], false);
                    thumbCurrent = recordFlags[thumbIndex];
                    currentSprite.cacheFrames = true;
                    currentSprite.cacheModules = true;
                }
                currentSprite.selectVariant(recordExtras[thumbIndex]);
                currentSprite.drawFrame(graphics, recordKind[thumbIndex], 120, 111);
                byte[] textBuf = tileAt(recordY[thumbIndex]);
                fontSprite.wrapText(textBuf, 220, false);
                fontSprite.palette = 0;
                drawWrappedText(fontSprite, graphics, textBuf, 120, 141, 17, 0, 10);
            } else {
                fontSprite.drawString(graphics, tileAt(recordX[thumbIndex]), 120, 78, 3);
                byte[] textBuf = tileAt(recordY[thumbIndex]);
                fontSprite.wrapText(textBuf, 220, false);
                fontSprite.palette = 0;
                drawWrappedText(fontSprite, graphics, textBuf, 120, 111, 17, 0, 10);
            }
            drawPanel(graphics, 0, 268, 240, 24);
            fontSprite.palette = 0;
            fontSprite.drawString(graphics, arrowGlyph, 120, 280, 3);
            writeDecimal(thumbIndex + 1, numberBuffer, 0);
            // Leading zeros are stripped for the current index but not for the total.
            stripLeadingZeros(numberBuffer, 1);
            fontSprite.drawString(graphics, numberBuffer, 100, 280, 3);
            writeDecimal(recordCount, numberBuffer, 0);
            fontSprite.drawString(graphics, numberBuffer, 140, 280, 3);
            menuSprite.drawFrameFlags(graphics, 8, 0, 16, 280);
            menuSprite.drawFrameFlags(graphics, 9, 0, 224, 280);
        }
    }

    private static void initSelectorMenu() {
        // The record arrays are sized by recordTimer, so the count is clamped to keep thumbIndex
        // in range.
        if (recordCount > recordTimer) {
            recordCount = recordTimer;
        }
        // In this mode only one title is kept, and drawSelectorMenu always shows recordIds[0].
        if (dataLoaded) {
            recordIds = new short[1];
        } else {
            recordIds = new short[recordTimer];
        }
        recordX = new short[recordTimer];
        recordY = new short[recordTimer];
        recordFlags = new short[recordTimer];
        recordKind = new byte[recordTimer];
        recordExtras = new byte[recordTimer];
        thumbIndex = 0;
        menuSprite = getImage(155);
        if (!hasRestore) {
            drawBackground(4);
        } else {
            hasRestore = false;
        }
    }

    private static void resetSelectorMenu() {
        currentSprite = null;
        // -1 never matches a record flag, so the first draw always loads an image.
        thumbCurrent = -1;
        recordIds = null;
        recordX = null;
        recordY = null;
        recordFlags = null;
        recordKind = null;
        recordExtras = null;
    }

    private static void handleBootState(int track) {
        if (track == 2) {
            drawBackground(0);
            bufferedDraw = false;
            clearEvents();
            initUnits();
            initSprites();
            bubbleFrame = getImage(147);
            SoundServer.resetSlots();
            SoundServer.enabled = GloftGLMH.running;
            startSound(186, false);
            handleSoftKey(4);
            return;
        }
        if (track == 0) {
            loadTiles(columns);
            clearImageCache();
            resetGameStats();
        }
    }

    private static void handleLoadState(int track) {
        if (track == 2) {
            updateAll();
            // Stays on the load screen until event 1 is consumed.
            if (!consumeEvent(1)) {
                return;
            }
            initSprites();
            clearUnits();
            exitRequested = true;
            handleSoftKey(13);
            return;
        }
        if (track == 3) {
            if (needsRedraw) {
                resetClipToScreen();
            } else {
                flushTasks(0);
            }
            computeSpriteBounds(0, false);
            return;
        }
        if (track == 0) {
            drawBackground(0);
            clearEvents();
            initUnits();
            AnimTask sprDrawer = createUnitSimple(loadImageNoCache(132), 0, 120, 160, 0, 0, 1, true);
            setUnitTimer(sprDrawer, 1);
            bufferedDraw = true;
            // Only the top byte is set. This value is kept while the buffered intro draws.
            bonusCount = 0xFF000000;
            return;
        }
        if (track == 1) {
            bufferedDraw = false;
        }
    }

    private static void handleOptionsState(int track) {
        if (track == 2) {
            resetView();
            if (hasKey(393248)) {
                // Sound is started only if the player chose the first option.
                if (getPieceY(0) == 1) {
                    SoundServer.resetSlots();
                    SoundServer.enabled = true;
                    startSound(186, false);
                }
                soundOn2 = false;
                if (hasFlag(5)) {
                    handleSoftKey(4);
                } else {
                    handleSoftKey(43);
                }
            }
        } else if (track == 3) {
            renderFrame(false);
            if (needsRedraw) {
                Sprite fontSprite = sprites[0];
                fontSprite.palette = 0;
                fontSprite.drawString(graphics, tileAt(2322), 120, 106, 3);
                drawSoftKeyLabels(graphics, -1, 1844);
            }
        } else if (track == 0) {
            bubbleFrame = getImage(147);
            startLevel(121, 4);
        } else if (track == 1) {
            resetRow(0);
        } else if (track == 7) {
            handleSoftKey(2);
        }
    }

    private static void handleAccelState(int track) {
        if (track == 2) {
            if (hasKey(393248)) {
                drawBackground(3);
                handleSoftKey(10);
            }
        } else if (track == 3) {
            drawBackground(4);
            resetClipToScreen();
            Sprite fontSprite = sprites[0];
            byte[] textBuf = tileAt(2323);
            fontSprite.wrapText(textBuf, 220, false);
            fontSprite.palette = 0;
            drawWrappedText(fontSprite, graphics, textBuf, 120, 140, 3, 0, 20);
            drawSoftKeyLabels(graphics, -1, 1860);
            Image icon = null;
            try {
                icon = ImageLoader.loadImage("accel_icon.png");
            } catch (Exception e) {
            }
            // If the icon fails to load, icon is still null when it is drawn.
            graphics.drawImage(icon, 120, 218, 17);
        } else if (track == 0) {
            // Flag 5 records that this screen was shown. The options screen reads it to choose
            // softkey 4 instead of 43.
            setFlag(5, true);
        } else if (track == 1) {
            resetRow(0);
        } else if (track == 7) {
            handleSoftKey(43);
        }
    }
}
