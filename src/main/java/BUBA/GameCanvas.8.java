package BUBA;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.sensor.DataListener;

public final class GameCanvas extends Canvas implements Runnable, DataListener {
    public static GameScreen engine;
    public static Thread gameThread;
    public static Graphics graphics;
    public static int frameCount;
    public static int[] workTable;
    public static int level;
    public static byte[][][] tileData;
    public static Sprite[] loadedSprites = new Sprite[3];
    public static int stateTimer;
    public static Graphics backBuffer;
    public static int bufferKind;
    public static boolean needsRedraw;
    public static int gameState;
    public static int difficulty;
    public static int loadStep;
    public static boolean paused;
    public static int bestScore;
    public static int gameMode;
    public static boolean dirty;
    public static int activeCount;
    public static int[] digitValues;
    public static int score;
    public static int combo;
    static AnimTask[] units = new AnimTask[60];
    public static int bonusTimer;
    public static int bonusCount;
    public static int colCount;
    public static int bubblesLeft;
    static CellGroup[] enemyGroups = new CellGroup[5];
    public static short[] specialColors;
    public static int boardX;
    public static int boardTop;
    public static int boardBottom;
    public static int animSpeed;
    public static Sprite panelSprite;
    public static AnimTask activeBubble;
    public static int ammoCount;
    public static int cameraZ;
    public static int flagC;
    public static int lineY;
    public static int marginX;
    public static int marginY;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static int panelY;
    public static int centerX;
    public static int panelX;
    public static int panelWidth;
    public static int headerY;
    public static AnimTask cursorSprite;
    public static int footerY;
    public static int overlayY;
    static int[] itemCounts = new int[10];
    public static Image loadingImage;
    public static int[] pixelBuffer;
    static Image[] effectImages = new Image[18];
    public static AnimTask heroUnit;
    public static int heroState;
    public static int heroX;
    public static int heroY;
    public static int heroSize;
    public static int animFrame;
    public static int animRow;
    public static int animColumn;
    public static int animSet;
    public static int animIndex;
    public static int animDelay;
    public static int animOffset;
    public static int animDuration;
    public static int prevAnimCursor;
    public static int animCursor;
    public static boolean pendingHit;
    public static int oxygenLevel;
    public static int recoveryTime;
    public static int savedHeroState;
    static int[] frameCounts = new int[3];
    static byte[][] frameCursors = new byte[3][12];
    static short[][] frameDelayTimes = new short[3][12];
    static short[][] frameDurations = new short[3][12];
    static byte[][] frameIndices = new byte[3][12];
    static byte[][] frameColumns = new byte[3][12];
    static byte[][] frameRows = new byte[3][12];
    static int[] recoveryTimes = new int[3];
    public static int lives;
    public static int drainRate;
    static int[] spawnX = new int[3];
    static int[] spawnY = new int[3];
    public static int spawnCount;
    public static int spawnCycle;
    public static boolean stationary;
    public static boolean climbing;
    public static int heroOffsetY;
    public static int levelCount;
    public static byte[] colorCounts;
    public static byte[] shotsPerRow;
    public static byte[] maxSpecials;
    public static byte[] levelGoals;
    public static byte[] levelGravity;
    public static byte[] levelSpeed;
    public static int[] specialMasks;
    public static byte[] specialStart;
    public static byte[] specialReset;
    public static byte[] specialStep;
    public static byte[] levelFlagA;
    public static byte[] levelFlagB;
    public static byte[] levelFlagC;
    public static byte[][] levelNames;
    public static byte[][] tripleOdds;
    public static byte[][] pairOdds;
    public static int levelTicks;
    public static int levelProgress;
    public static int roundCount;
    public static int currentLevel;
    public static int stageCount;
    public static int specialChance;
    public static int[] rowPattern;
    public static AnimTask[] rowSprites;
    public static int rowStartX;
    public static int rowRevealStep;
    public static int revealedRows;
    public static short[] rowOffsets;
    public static byte[] rowStates;
    public static boolean levelEnding;
    public static int warningTimer;
    public static int scrollY;
    public static int scrollStep;
    public static int lastScrollY;
    public static int groupIndex;
    public static boolean sliding;
    public static int shakeTimer;
    public static int shakeAmount;
    public static Sprite bannerSprite;
    public static Sprite footerSprite;
    public static AnimTask bannerUnit;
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
    static int[] resumeInfo = new int[4];
    public static int dropFrame;

    // Tests a bubble against the hero's box; the hero either knocks it away or takes the hit.
    public static final void checkHeroHit(Bubble bubble) {
        if (heroState == 9) {
            return;
        }
        int size;
        int half = (size = heroSize) >> 1;
        // The hero box is heroSize square centered on the hero; a hit only counts below y 25 after
        // heroOffsetY.
        if (bubble.intersects(heroX - half, heroY - half, size, size) && heroY + heroOffsetY > 25) {
            // The bubble is knocked away when the hero is moving and not in state 8, or in state
            // 2; otherwise the hero takes the hit.
            boolean deflect = !stationary && heroState != 8 || heroState == 2;
            if (deflect) {
                byte variant;
                // Variant 7 is reset to 0 and starts the climbing recovery timer for the current
                // animation set.
                if ((variant = heroUnit.variant) == 7) {
                    variant = 0;
                    climbing = true;
                    recoveryTime = recoveryTimes[animSet];
                }
                setUnitFrame(heroUnit, 6, 1);
                setUnitVariant(heroUnit, variant, 2);
                // Group -2 detaches the deflected bubble from any group; its speed halves and its
                // sway stops.
                bubble.group = -2;
                bubble.speed >>= 1;
                bubble.sway = 0;
                bubble.flags |= 0x100000;
                return;
            }
            if (lives > 0) {
                consumeLife(lives);
            } else {
                recoveryTime = recoveryTimes[animSet];
                savedHeroState = heroState;
                heroState = 8;
            }
            Bubble.heroHit = true;
            Bubble.burst(bubble, 0, false);
        }
    }

    public static final void handleGroupCleared(Bubble bubble) {
        breakUpGroup(bubble.group);
        oxygenLevel -= drainRate;
    }

    // Spawns a wave at the given spawn point, cycling through the wave slots.
    private static void spawnSprite(int slot) {
        spawnCount++;
        // spawnCycle must be non-zero; the wave index runs 0..spawnCycle-1 and the first spawn
        // uses 1.
        spawnCount %= spawnCycle;
        int x = spawnX[slot];
        int y = spawnY[slot];
        // Spawn coordinates become 16.16 fixed point.
        spawnWave(spawnCount, slot, x << 16, y << 16);
    }

    // Advances to the next step of the current animation set.
    private static void nextAnimFrame() {
        int set = animSet;
        // prevAnimCursor is 0 on the first step, when animIndex is still -1.
        prevAnimCursor = animIndex == -1 ? 0 : animCursor;
        animIndex++;
        // Wraps within the set; frameCounts for the set must be at least 1.
        animIndex %= frameCounts[set];
        animCursor = frameCursors[set][animIndex];
        heroState = 0;
        animFrame = frameIndices[set][animIndex];
        animColumn = frameColumns[set][animIndex];
        animRow = frameRows[set][animIndex];
        animDelay = toFrames(frameDelayTimes[set][animIndex]);
        animOffset = 0;
        animDuration = toFrames(frameDurations[set][animIndex]);
        pendingHit = false;
        // Frame column 0 marks a step where the hero stands still, which blocks deflection above.
        stationary = animColumn == 0;
    }

    // Reads the level table from the stream and builds the first board.
    private static void loadLevelData(DataInputStream in) {
        try {
            byte initialRows = in.readByte();
            levelCount = in.readInt();
            colorCounts = new byte[20];
            shotsPerRow = new byte[20];
            maxSpecials = new byte[20];
            levelGoals = new byte[20];
            levelGravity = new byte[20];
            levelSpeed = new byte[20];
            specialMasks = new int[20];
            specialStart = new byte[20];
            specialReset = new byte[20];
            specialStep = new byte[20];
            levelFlagA = new byte[20];
            levelFlagB = new byte[20];
            levelFlagC = new byte[20];
            levelNames = new byte[20][];
            pairOdds = new byte[20][6];
            tripleOdds = new byte[20][4];
            for (int i = 0; i < levelCount; i++) {
                colorCounts[i] = in.readByte();
                shotsPerRow[i] = in.readByte();
                maxSpecials[i] = in.readByte();
                levelGoals[i] = in.readByte();
                levelGravity[i] = (byte) toFrames(in.readInt());
                levelSpeed[i] = (byte) toFrames(in.readInt());
                specialMasks[i] = in.readInt();
                specialStart[i] = in.readByte();
                specialReset[i] = in.readByte();
                specialStep[i] = in.readByte();
                levelFlagA[i] = in.readByte();
                levelFlagB[i] = in.readByte();
                levelFlagC[i] = in.readByte();
                int nameLen = in.readInt();
                levelNames[i] = new byte[nameLen];
                for (int j = 0; j < nameLen; j++) {
                    levelNames[i][j] = in.readByte();
                }
                tripleOdds[i][0] = in.readByte();
                tripleOdds[i][1] = in.readByte();
                tripleOdds[i][2] = in.readByte();
                tripleOdds[i][3] = in.readByte();
                pairOdds[i][0] = in.readByte();
                pairOdds[i][1] = in.readByte();
                pairOdds[i][2] = in.readByte();
                pairOdds[i][3] = in.readByte();
                pairOdds[i][4] = in.readByte();
                pairOdds[i][5] = in.readByte();
            }
            currentLevel = 0;
            stageCount = 0;
            roundCount = 0;
            levelProgress = 0;
            // The row-0 anchor cell at (111, 17) with five cells each side makes the first 11-wide
            // row.
            createCell(42, 0, 0, 0, 8388864, 111, 17);
            for (int i = 1; i <= 5; i++) {
                createCell(42, 0, i, 0, 8388864, 0, 0);
                createCell(42, 0, -i, 0, 8388864, 0, 0);
            }
            levelTicks = 0;
            setLevel(0);
            // Each stepEnemies call pushes one more row, so the board starts with initialRows
            // extra rows.
            for (int i = 0; i < initialRows; i++) {
                stepEnemies();
            }
            Sprite rowSprite = getImage(161);
            rowPattern = new int[11];
            buildRowPattern();
            rowSprites = new AnimTask[11];
            rowStates = new byte[11];
            for (int i = 10; i >= 0; i--) {
                rowSprites[i] = createUnitSimple(rowSprite, 0, 150, 296, rowPattern[i], 2, 2, true);
                setUnitVisible(rowSprites[i], false);
                rowStates[i] = 0;
            }
            rowStartX = 13;
            // Integer division: with 4 shots per row, 11 / 4 + 1 = 3.
            rowRevealStep = 11 / shotsPerRow[currentLevel] + 1;
            // Starting negative delays the reveal by one step's worth.
            revealedRows = -rowRevealStep;
            gameState = 3;
            loadingImage = ImageLoader.createBlankImage(240, 18);
            // 4320 ints is one 240 x 18 image, matching the blank image size; both are dropped
            // right after the effect image is built.
            pixelBuffer = new int[4320];
            effectImages[5] = createSpriteImage(4108, 1, 0);
            loadingImage = null;
            pixelBuffer = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Searches the level's odds table for the slot that the roll falls into.
    private static int findIndex(int which, int roll) {
        byte[] odds;
        if (which == 0) {
            odds = tripleOdds[currentLevel];
        } else {
            odds = pairOdds[currentLevel];
        }
        int len = odds.length;
        int idx = len >> 1;
        while (true) {
            // Reaching either end of the odds table without a match yields 0, so a roll below the
            // first threshold or above the last means none of that group.
            if (idx == 0 || idx == len) {
                return 0;
            }
            // The odds bytes must ascend for this walk to end; it starts in the middle and moves
            // one slot toward the roll until the roll is at most odds[idx] and above odds[idx -
            // 1].
            if (roll < odds[idx]) {
                if (roll > odds[idx - 1]) {
                    return idx;
                }
                idx--;
            } else if (roll == odds[idx]) {
                return idx;
            } else {
                idx++;
            }
        }
    }

    // Randomly fills rowPattern with a mix of triples, pairs and singles.
    private static void buildRowPattern() {
        int triples = findIndex(0, randomInt(100));
        int pairs = findIndex(1, randomInt(100));
        // The search range grows by 3 after each triple, so with one triple start is drawn from
        // 0..8 and the run covers cells start..start+2, at most 8..10.
        int range = 12 - triples * 3;
        // Pairs are capped to what fits in the cells left after the triples; with 2 triples, 11 -
        // 6 = 5 cells remain, so at most 2 pairs.
        int pairCount = (pairs * 2) > (11 - triples * 3) ? (11 - triples * 3) >> 1 : pairs;
        int mask = 0;
        int start = 0;
        for (int i = 0; i < triples; i++) {
            int color = randomInt(colorCounts[currentLevel]);
            start += randomInt(range - start);
            start++;
            rowPattern[start - 1] = color;
            start++;
            rowPattern[start - 1] = color;
            start++;
            rowPattern[start - 1] = color;
            // Bit n of mask marks column n of the 11-column row as filled; three bits per triple,
            // two per pair.
            mask |= 7 << (start - 3);
            range += 3;
        }
        for (int i = 0; i < pairCount; i++) {
            int color = randomInt(colorCounts[currentLevel]);
            int pos = randomInt(11);
            // The probe wraps past column 10 and needs a free bit to exist; pairCount is capped so
            // the triples and pairs together stay within 11 cells.
            while ((mask & (1 << pos)) != 0) {
                pos = (pos + 1) % 11;
            }
            mask |= 1 << pos;
            rowPattern[pos] = color;
            // A pair started in column 10 wraps its second bubble into column 0, which may
            // overwrite a cell already claimed.
            pos++;
            if (pos == 11) {
                pos = 0;
            }
            mask |= 1 << pos;
            rowPattern[pos] = color;
        }
        // 0x7FF has all 11 column bits set; any column still clear gets a random single color.
        if ((mask ^ 0x7FF) != 0) {
            for (int slot = 0; slot < 11; slot++) {
                if ((mask & (1 << slot)) == 0) {
                    rowPattern[slot] = randomInt(colorCounts[currentLevel]);
                }
            }
        }
    }

    // Rebuilds the pattern and resets the preview row sprites.
    private static void rebuildRows() {
        buildRowPattern();
        for (int i = 10; i >= 0; i--) {
            setUnitFrame(rowSprites[i], rowPattern[i], 2);
            setUnitPosition(rowSprites[i], boardX + 30, (boardTop + 2) - 26);
            setUnitVisible(rowSprites[i], false);
            rowStates[i] = 0;
        }
        // The preview start x alternates 13 and 22 with row parity, a half-cell offset of the
        // interlocking rows.
        rowStartX = (levelTicks & 1) != 0 ? 13 : 22;
    }

    private static Bubble createCell(int color, int layer, int column, int row, int flags, int x, int y) {
        Bubble cell = Bubble.obtain();
        if (column == 0 && row == 0) {
            cell.flags |= 0x8000;
            cell.x = x << 16;
            cell.y = y << 16;
        }
        cell.color = color;
        addCell(cell, layer, column, row);
        cell.flags |= flags;
        cell.attach();
        cell.updateBounds();
        return cell;
    }

    // Pushes a new top row onto the board and shifts every bubble one row down.
    private static void stepEnemies() {
        gameState = 3;
        needsRedraw = true;
        Bubble.boardChanged = true;
        boolean odd = (levelTicks & 1) != 0;
        Bubble prevAnchor = enemyGroups[0].anchor;
        int step = odd ? -1 : 0;
        Bubble newAnchor = createCell(42, 0, step, 1, 8388864, 120, 20);
        for (int i = 1; i <= 5; i++) {
            createCell(42, 0, step + i, 1, 8388864, 120, 20);
            createCell(42, 0, step - i, 1, 8388864, 120, 20);
        }
        enemyGroups[0].anchor = newAnchor;
        // Only one bubble carries the 0x8000 anchor flag; the old anchor drops it before the new
        // one takes it.
        prevAnchor.flags &= ~0x8000;
        newAnchor.flags |= 0x8000;
        newAnchor.x = prevAnchor.x;
        newAnchor.y = prevAnchor.y;
        // 589824 is 9 << 16, so the new anchor sits 9 pixels left or right of the old one in 16.16
        // fixed point, alternating with row parity so rows interlock.
        newAnchor.x += odd ? -589824 : 589824;

        specialChance += specialStep[currentLevel];
        int specials = 0;
        if (specialChance > randomInt(100)) {
            specialChance = specialReset[currentLevel];
            int k;
            // Each extra special is added with a 1-in-4 chance, up to maxSpecials for the level,
            // and at least one is always placed once the chance roll succeeds.
            for (k = 1; k < maxSpecials[currentLevel] && randomInt(4) == 0; k++) {
            }
            int mask = 0x7FF;
            int idx = 0;
            while (k-- > 0) {
                // Each pass clears one random set bit of the remaining columns, so k distinct
                // columns are chosen; idx shrinks the pick range as bits are used up.
                mask ^= 1 << findBit(mask, randomInt(11 - idx) + 1);
                idx++;
            }
            // Inverting the mask turns the cleared bits into set bits, so specials has a 1 for
            // each chosen column, tested below as column + 5.
            specials = ~mask;
        }

        for (int i = 0; i < Bubble.count; i++) {
            Bubble cell = Bubble.all[i];
            // On even ticks the leftmost cell of row 0 is dropped, since the new row is shifted
            // half a cell and holds one fewer bubble.
            if (!odd && cell.row == 0 && cell.column == -5) {
                removeCell(cell);
                cell.flags |= 0x20000;
            } else {
                if (cell.row == 0) {
                    cell.flags &= ~0x100;
                    if ((1 << cell.column + 5 & specials) != 0) {
                        int allowed = specialMasks[currentLevel];
                        int n = randomInt(countBits(allowed)) + 1;
                        int slot = findBit(allowed, n);
                        cell.color = specialColors[slot];
                    } else if (roundCount == 0) {
                        cell.color = randomInt(colorCounts[currentLevel]);
                    } else {
                        cell.color = rowPattern[cell.column + 5];
                    }
                }
                // Subtracting step, which is -1 on odd ticks, shifts columns right by one so
                // indices line up with the new anchor.
                cell.column -= step;
                cell.row--;
            }
        }

        levelTicks++;
    }

    // Selects the level (clamped to the last one) and resets the per-level state.
    private static void setLevel(int lvl) {
        setStatDigits(lvl);
        // setStatDigits receives the unclamped number, so the display keeps counting after the
        // last level while the data stays on the last entry.
        if (lvl >= levelCount) {
            lvl = levelCount - 1;
        }
        currentLevel = lvl;
        animSpeed = 0;
        Bubble.chainCount = 0;
        levelProgress = 0;
        specialChance = specialStart[currentLevel];
        ammoCount = levelFlagA[currentLevel];
        cameraZ = levelFlagB[currentLevel];
        flagC = levelFlagC[currentLevel];
    }

    // Main gameplay step: pending rows, shot limits, level progress and row reveal.
    private static void updateGameplay() {
        if (difficulty != 2 || paused) {
            return;
        }
        if (roundCount > 0) {
            stepEnemies();
            roundCount--;
            revealedRows = 0;
            rebuildRows();
        }
        // One shot before the limit the cursor switches to its warning animation, the warning
        // countdown starts and the device vibrates.
        if (Bubble.shotLanded && Bubble.shotCount == shotsPerRow[currentLevel] - 1) {
            resetUnitState(cursorSprite, 10, 2, true, -1, -1, 0);
            warningTimer = 24;
            vibrate();
        } else if (Bubble.shotCount >= shotsPerRow[currentLevel]
                || (Bubble.count == 11 && !levelEnding)) {
            gameState = 0;
            levelEnding = true;
            dropFrame = 0;
            setUnitVisible(activeBubble, false);
            resetUnitState(cursorSprite, 8, 1, true, 0, 2, 0);
            Bubble.shotCount = 0;
        }
        if (levelProgress >= levelGoals[currentLevel]) {
            setLevel(++stageCount);
            short obj = addSprite(effectImages[5], 0, 120, 160, 2000, 2);
            configureSprite(obj, 0, 0, 0, 0, 1, 0, 0, 500);
            rowRevealStep = (11 / shotsPerRow[currentLevel]) + 1;
        }
        for (int i = 0; i < revealedRows; i++) {
            byte state = rowStates[i];
            if (state < 3) {
                // rowOffsets holds 6 shorts per row, three (dx, dy) pairs, one for each of the
                // three reveal states.
                int o = (i * 6) + (state << 1);
                setUnitVisible(rowSprites[i], true);
                nudgeAnimation(rowSprites[i], rowOffsets[o], rowOffsets[o + 1]);
                rowStates[i]++;
            }
        }
        // levelGoals must be non-zero for this division; the percentage can pass 100 only on the
        // frame before the level advance above resets progress.
        int pct = levelProgress * 100 / levelGoals[currentLevel];
        setProgress(pct);
    }

    // Runs the warning countdown and slides the preview row onto the board.
    private static void updateIntro() {
        if (gameMode != 3) {
            return;
        }
        if (warningTimer > 0 && --warningTimer == 0) {
            resetUnitState(cursorSprite, 3, 2, true, -1, -1, 0);
        }
        if (levelEnding) {
            // The drop lasts frames 0..7 and finishes on frame 8, which hands over to
            // updateGameplay through roundCount.
            if (dropFrame == 8) {
                setUnitVisible(activeBubble, true);
                levelEnding = false;
                roundCount++;
                return;
            }
            // On even ticks row sprite 0 is left out and the rest shift by one slot, matching the
            // cell dropped in stepEnemies.
            int parity = 1 - (levelTicks & 1);
            int startX = boardX + 30;
            int startY = boardTop + 2 - 26;
            // Linear interpolation over 7 steps: at dropFrame 0 the row is at the preview spot and
            // at 7 it sits at y = 17.
            int y = startY - (startY - 17) * dropFrame / 7;
            for (int i = 0; i < 11 - parity; i++) {
                // Target x is rowStartX plus 19 pixels per column, moved the same 7-step way.
                int x = startX + (rowStartX + i * 19 - startX) * dropFrame / 7;
                int slot = parity == 1 ? i + 1 : i;
                setUnitPosition(rowSprites[slot], x, y);
            }
            dropFrame++;
        }
    }

    // Frees all level data arrays.
    private static void releaseLevelData() {
        colorCounts = null;
        shotsPerRow = null;
        maxSpecials = null;
        levelGoals = null;
        levelGravity = null;
        levelSpeed = null;
        specialMasks = null;
        specialStart = null;
        specialReset = null;
        specialStep = null;
        levelFlagA = null;
        levelFlagB = null;
        levelFlagC = null;
        levelNames = null;
        pairOdds = null;
        tripleOdds = null;
        rowPattern = null;
        rowSprites = null;
        rowStates = null;
    }

    // Restores the board from a saved stream and resets the scroll state.
    private static void restoreState(DataInputStream in) {
        try {
            groupIndex = loadStep;
            Bubble.load(in);
            Bubble.boardChanged = true;
            Bubble anchor;
            if ((anchor = enemyGroups[groupIndex].anchor) != null) {
                anchor.placeAt(120, 17);
            }
            scrollStep = 13;
            scrollY = 320;
            lastScrollY = 320;
            sliding = false;
            // The anchor is placed at (120, 17) before the state test, so it moves even when
            // gameState keeps its old value.
            if (resumeInfo[0] == 1026) {
                gameState = 3;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Scrolls the banner down as shots run out and applies the screen shake.
    private static void updateMenu() {
        if (difficulty != 3 || paused) {
            return;
        }
        if (bannerUnit == null) {
            bannerUnit = createUnitSimple(bannerSprite, 0, 120, 320, 0, 3, 2, false);
        }
        if (Bubble.overflow && gameMode != 4) {
            addEvent(52);
        }
        if (sliding && !Bubble.isAnimating() && !paused) {
            scrollY -= scrollStep;
            sliding = false;
            Bubble.boardChanged = true;
        }
        if (Bubble.shotLanded && Bubble.shotCount == itemCounts[8] - 2) {
            beginShake(24, 1);
        }
        if (Bubble.shotLanded && Bubble.shotCount == itemCounts[8] - 1) {
            beginShake(36, 1);
        }
        if (Bubble.shotCount >= itemCounts[8]) {
            sliding = true;
            Bubble.shotCount = 0;
            shakeTimer = 0;
        }
        // colCount must be non-zero; the 11 subtracted matches one full row of bubbles.
        setProgress((bubblesLeft - 11) * 100 / colCount);
        bufferKind = -1;
        int y = scrollY;
        if (shakeTimer > 0) {
            // The shake flips between +amount and -amount on alternate frames.
            y += (shakeTimer & 1) == 0 ? shakeAmount : -shakeAmount;
            shakeTimer--;
        }
        boardTop = y;
        overlayY = y;
        footerY = y;
        headerY = y;
        panelY = y;
        setUnitPosition(bannerUnit, 120, y);
        // Redraw only when the shaken or scrolled y differs from last frame.
        needsRedraw |= y != lastScrollY;
        lastScrollY = y;
    }

    // Renders the footer.
    private static void renderMenu() {
        if (gameMode != 3) {
            return;
        }
        setPlayClip();
        footerSprite.draw(graphics, 0, 120, lineY);
    }

    // Releases the banner and footer sprites.
    private static void exitMenu() {
        if (difficulty != 3) {
            return;
        }
        evictImage(175);
        bannerSprite = null;
        bannerUnit = null;
        evictImage(156);
        footerSprite = null;
        shakeTimer = 0;
        backBuffer.setClip(0, 0, 240, 320);
    }

    // Starts the screen shake and vibration.
    private static void beginShake(int duration, int amount) {
        shakeTimer = duration;
        shakeAmount = amount;
        boardBottom = boardTop;
        vibrate();
    }

    // Reads the spawn table for the given entry, skipping the entries before it.
    private static void loadSpriteTable(int idx) {
        try {
            DataInputStream in;
            int entries = (in = openResource(127)).readInt();
            // An index past the table's entry count leaves the spawn arrays untouched.
            if (entries < idx) {
                return;
            }
            while (idx-- > 0) {
                int records = in.readInt() / 3;
                while (records-- > 0) {
                    // Each skipped record is 27 bytes, three 9-byte entries of short x, short y,
                    // kind byte, flip byte and three unused bytes; the stored count is in entries,
                    // so dividing by 3 gives records.
                    in.skip(27L);
                }
            }
            // Up to six records fit the enemy, item and gem arrays; a larger count in the resource
            // throws out of bounds, the catch swallows it and the tables stay partly filled.
            int count = in.readInt() / 3;
            for (int k = 0; k < count; k++) {
                enemyX[k] = in.readShort();
                enemyY[k] = in.readShort();
                enemyKind[k] = in.readByte();
                enemyFlip[k] = in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();

                itemX[k] = in.readShort();
                itemY[k] = in.readShort();
                itemKind[k] = in.readByte();
                itemFlip[k] = in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();

                gemX[k] = in.readShort();
                gemY[k] = in.readShort();
                gemKind[k] = in.readByte();
                gemFlip[k] = in.readByte();
                in.readByte();
                in.readByte();
                in.readByte();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
