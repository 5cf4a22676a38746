package BUBA;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

public final class GameCanvas extends Canvas implements Runnable, DataListener {
    public static GameMidlet midlet;
    public static GameCanvas instance;
    public static Thread thread;
    public static Graphics graphics;
    public static boolean firstFrame = true;
    public static int frameCounter;
    public static long lastFrameTime;
    public static int gameState;
    public static int[] stateValues;
    public static int nextState;
    public static byte[][][] levelData;
    public static int[] highScores;
    public static int menuSelection;
    public static int levelNumber;
    public static byte language;
    public static byte[] saveData;
    public static int pressedKey;
    public static int heldKeys;
    public static boolean paused;
    public static int score;
    public static int lives;
    public static int bonusScore;
    public static int comboCount;
    public static int difficulty;
    public static int stageNumber;
    public static boolean soundEnabled;
    public static boolean vibrationEnabled;
    public static int shooterX;
    public static int shooterY;
    public static int aimAngle;
    public static int aimStep;
    public static int gameMode;
    public static boolean gameOver;
    public static boolean levelCleared;
    public static boolean hintVisible;
    public static int expiredCellCount;
    public static int releasedGroupCount;
    public static int activeCount;
    static AnimTask[] activeTasks = new AnimTask[60];
    static int[] gridCoords = new int[4];
    public static int maxBound;
    public static int menuCount;
    public static int buttonX;
    public static int buttonY;
    public static int cursorRow;
    public static int minBound;
    public static Sprite activeMap;
    public static int rowCount;
    public static int orderCounter;
    public static int columnCount;
    static CellGroup[] enemyGroups = new CellGroup[5];
    public static final int LONG_DELAY = scaleTime(6000);
    static int[] itemCounts = new int[10];
    static AnimTask[] blockers = new AnimTask[3];
    public static boolean missionAltDone;
    public static boolean missionAltDone2;
    private SensorConnection sensorConnection;

    private static void nudgeAnimation(AnimTask task, int dx, int dy) {
        if (task == null) {
            return;
        }
        task.posX += (short)dx;
        task.posY += (short)dy;
    }

    private static void setAnimPhase(AnimTask task, int phase) {
        if (task == null) {
            return;
        }
        task.phase = (byte)phase;
    }

    /**
     * Swap-remove: the last live task takes the slot, so callers must not advance index after a
     * removal. The removed task is parked past activeCount with its sprite cleared.
     */
    private static void removeTask(int index) {
        if (activeCount > 0) {
            AnimTask temp;
            --activeCount;
            temp = activeTasks[index];
            activeTasks[index] = activeTasks[activeCount];
            activeTasks[activeCount] = temp;
            temp.map = null;
        }
    }

    // flags: 4 = held on last frame, 8 = finished, 0x10 = to be removed, 0x20 = frame changed
    private static void updateAnimation(AnimTask task) {
        if (task == null) {
            return;
        }
        AnimTask t = task;
        if ((task.flags & 4) != 0) {
            return;
        }
        boolean finished = (t.flags & 8) != 0;
        if (finished) {
            t.flags |= 0x10;
        }
        Sprite sprite = t.map;
        if (sprite == null || finished) {
            return;
        }
        int step = 1;
        // step is 1, so exactly one frame tick is processed per call.
        while (step > 0) {
            // speedBonus counts frames left for the current sub-frame; the sub-frame advances only
            // when it reaches zero.
            if (--t.speedBonus <= 0) {
                int subFrame = t.subDirection + 1;
                byte anim = t.direction;
                int totalFrames = sprite.frameCountOf(anim);
                t.flags |= 0x20;
                if (subFrame >= totalFrames) {
                    // At the end of the animation, state 1 chains to the queued follow-up
                    // animation (frameIndex) or else finishes, state 2 loops, and state 3 holds on
                    // the last frame.
                    switch (t.state) {
                        case 1: {
                            if (t.frameIndex != -1) {
                                t.direction = t.frameIndex;
                                t.state = t.frameSpeed;
                                t.frameIndex = -1;
                                subFrame = 0;
                                byte frameSpeed = (byte)sprite.frameDuration(t.direction, 0);
                                t.speedBonus = frameSpeed;
                            } else {
                                t.flags |= 8;
                                queueEvent(t.timer);
                            }
                            break;
                        }
                        case 2: {
                            subFrame = 0;
                            byte frameSpeed = (byte)sprite.frameDuration(anim, 0);
                            t.speedBonus = frameSpeed;
                            queueEvent(t.timer);
                            break;
                        }
                        case 3: {
                            subFrame = totalFrames - 1;
                            byte frameSpeed = (byte)sprite.frameDuration(anim, subFrame);
                            t.speedBonus = frameSpeed;
                            t.flags |= 4;
                            queueEvent(t.timer);
                            break;
                        }
                    }
                    t.subDirection = (byte)subFrame;
                } else {
                    // The frame table has 5 bytes per frame; the fifth holds event bits, where
                    // 0x10 fires the cooldown event and 0x20 fires the stamina event.
                    byte frameCode = sprite.frameData[(sprite.frameOffsets[anim] + subFrame) * 5 + 4];
                    if ((frameCode & 0x10) != 0) {
                        queueEvent(t.cooldown);
                    }
                    if ((frameCode & 0x20) != 0) {
                        queueEvent(t.stamina);
                    }
                    t.subDirection = (byte)subFrame;
                    byte frameSpeed = (byte)sprite.frameDuration(anim, subFrame);
                    t.speedBonus = frameSpeed;
                }
            }
            if (--step > 0 && (t.flags & 0xC) != 0) {
                step = 0;
            }
        }
    }

    private static void updateAll() {
        refreshLayer(-1);
    }

    private static void refreshLayer(int layer) {
        int i = 0;
        // Tasks marked for removal are dropped before updating, so a task that finished this frame
        // is drawn once more before it goes away.
        while (i < activeCount) {
            AnimTask t = activeTasks[i];
            if ((t.flags & 0x10) != 0) {
                removeTask(i);
            } else {
                ++i;
            }
        }
        for (i = 0; i < activeCount; ++i) {
            AnimTask t = activeTasks[i];
            if (layer != -1 && layer != t.layer) continue;
            updateAnimation(t);
        }
    }

    private static void flushAll() {
        flushTasks(-1);
    }

    private static void flushTasks(int layer) {
        for (int i = 0; i < activeCount; ++i) {
            AnimTask t = activeTasks[i];
            if (layer != -1 && layer != t.layer) continue;
            short width;
            if ((t.flags & 1) != 0 && (width = t.targetX) > 0) {
                short centerX = t.targetX2;
                short centerY = t.targetY2;
                byte flags = t.flags;
                // The old rectangle is redrawn when the frame changed, the task moved since it was
                // last painted (hp and maxHp hold the last drawn position), or it just finished.
                if ((flags & 0x20) != 0 || t.posY != t.maxHp || t.posX != t.hp || (flags & 8) != 0) {
                    addDirtyRect(centerX, centerY, width, t.targetY, (t.flags & 2) != 0);
                }
            }
            // The frame-changed flag is cleared for every task here, even those not on this layer.
            t.flags &= ~0x20;
        }
    }

    private static void refreshLayerOnce(int layer) {
        computeSpriteBounds(layer, true);
    }

    private static void computeSpriteBounds(int layer, boolean setClip) {
        if (setClip) {
            setPlayClip();
        }
        for (int i = 0; i < activeCount; ++i) {
            AnimTask t = activeTasks[i];
            if (t.layer != layer) continue;
            Sprite s = t.map;
            if (s != null && (t.flags & 8) == 0 && (t.flags & 0x40) != 0) {
                byte anim = t.phase;
                int orig = s.overrideFrame;
                // The phase overrides the sprite's frame only while painting; the previous value
                // is put back afterwards.
                s.overrideFrame = anim;
                s.paint(graphics, t.direction, t.subDirection, t.posX, t.posY, 0, 0, 0);
                if (anim != orig) {
                    s.overrideFrame = orig;
                }
                t.hp = t.posX;
                t.maxHp = t.posY;
                s.measure(gridCoords, t.direction, t.subDirection, 0, 0, 0, 0, 0);
                // measure returns bounds in 24.8 fixed point, so they are shifted down to pixels.
                t.targetX2 = (short)(t.posX + (gridCoords[0] >> 8));
                t.targetY2 = (short)(t.posY + (gridCoords[1] >> 8));
                t.targetX = (short)(gridCoords[2] - gridCoords[0] >> 8);
                t.targetY = (short)(gridCoords[3] - gridCoords[1] >> 8);
                continue;
            }
            t.targetX2 = 0;
            t.targetY2 = 0;
            t.targetX = 0;
            t.targetY = 0;
        }
    }

    private static void refreshAllLayers() {
        // Layers are painted from 3 down to 0.
        int i = 4;
        while (i > 0) {
            --i;
            refreshLayerOnce(i);
        }
    }

    public static final void initGroups() {
        CellGroup g;
        for (int i = 0; i < 5; ++i) {
            if (enemyGroups[i] != null) continue;
            enemyGroups[i] = g = new CellGroup();
            g.cells = new Level[180];
        }
        GameCanvas.resetGroups();
        if (difficulty != 3 && gameMode != 3) {
            // The group sprite is not loaded on difficulty 3 or mode 3. addCell also skips
            // creating animations on difficulty 3, so no animations ever refer to it there.
            activeMap = GameCanvas.loadSizedImage(166, columnCount);
        }
    }

    private static void computeThresholds() {
        // Shift binds looser than subtraction, so this is (268 - itemCounts[0]) << 16, not 268 -
        // (itemCounts[0] << 16).
        maxBound = 268 - itemCounts[0] << 16;
        menuCount = (itemCounts[0] << 16) + maxBound * 25 / 100;
        buttonX = (itemCounts[0] << 16) + maxBound * 50 / 100;
        // Thresholds are 16.16 fixed point measured from itemCounts[0]; maxBound is the span from
        // there to 268. For example, with itemCounts[0] = 28 the span is 240 pixels, so menuCount
        // sits at 28 + 60, buttonX at 28 + 120, buttonY at 28 + 180 and cursorRow at 28 + 216
        // pixels.
        buttonY = (itemCounts[0] << 16) + maxBound * 75 / 100;
        cursorRow = (itemCounts[0] << 16) + maxBound * 90 / 100;
        minBound = itemCounts[0] << 16;
    }

    public static final void resetGroups() {
        for (int i = 0; i < 5; ++i) {
            releaseGroup(i, true);
        }
        for (int i = 0; i < 3; ++i) {
            blockers[i] = null;
        }
        rowCount = 0;
    }

    private static int findFreeGroup() {
        for (int i = 0; i < 5; ++i) {
            if (enemyGroups[i].cellCount != 0) continue;
            return i;
        }
        return -1;
    }

    private static void releaseGroup(int gi, boolean silent) {
        CellGroup g = enemyGroups[gi];
        // The cells are removed from the global count before the group is cleared.
        rowCount -= g.cellCount;
        if (g.active) {
            ++releasedGroupCount;
            // When silent, the animation is freed at once. Otherwise it plays frame 5 and, on
            // difficulty 1, is kept as a blocker at the same index.
            if (silent) {
                freeTask(g.animTask);
            } else {
                setUnitFrame(g.animTask, 5, 1);
                if (difficulty == 1) {
                    blockers[gi] = g.animTask;
                }
            }
        }
        g.active = false;
        for (int i = 0; i < 180; ++i) {
            g.cells[i] = null;
        }
        g.cellCount = 0;
        g.prevCellCount = 0;
        g.anchor = null;
        g.fullCount = 0;
        g.ticks = 0;
        g.frame = 0;
        g.lastFrame = 0;
        g.targetX = 0;
        g.targetY = 0;
        g.velocityX = 0;
        g.velocityY = 0;
        g.animTask = null;
        g.animIndex = 0;
        g.pendingHit = false;
        g.pendingMiss = false;
        g.fixedY = 0;
        g.minX = 0;
        g.maxX = 0;
        g.minY = 0;
        g.maxY = 0;
        g.rectX = 0;
        g.rectY = 0;
        g.rectW = 0;
        g.rectH = 0;
    }

    public static final void updateGroups() {
        int speedA;
        int speedB;
        for (int i = 0; i < 5; ++i) {
            CellGroup g = enemyGroups[i];
            if (g.cellCount <= 0) continue;
            Level a = g.anchor;
            if (a != null) {
                int vy;
                g.rectX = (a.posX + g.minX >> 16) - 9;
                g.rectY = (a.posY + g.minY >> 16) - 9;
                g.rectW = (g.maxX - g.minX >> 16) + 19 + 1;
                g.rectH = (g.maxY - g.minY >> 16) + 19 + 1;
                // speeds depend on how far down the group's bottom edge has come
                if ((vy = g.maxY + g.anchor.posY + 9 * 65536) < menuCount) {
                    speedA = 327680;
                    speedB = 1966080;
                } else if (vy < buttonX) {
                    speedA = 262144;
                    speedB = 1310720;
                } else if (vy < buttonY) {
                    speedA = 196608;
                    speedB = 983040;
                } else {
                    speedA = 131072;
                    speedB = 327680;
                }
                int shrinkSpeed;
                int pullDistance;
                // and on how far down the anchor's top edge has come
                if ((vy = g.anchor.posY - 9 * 65536) < menuCount) {
                    shrinkSpeed = 131072;
                    pullDistance = 327680;
                } else if (vy < buttonX) {
                    shrinkSpeed = 131072;
                    pullDistance = 983040;
                } else if (vy < buttonY) {
                    shrinkSpeed = 196608;
                    pullDistance = 1310720;
                } else {
                    shrinkSpeed = 262144;
                    pullDistance = 1966080;
                }
                int rows = g.cellCount - g.prevCellCount;
                if (rows > 0) {
                    g.targetY += rows * speedA;
                } else {
                    g.targetY += rows * speedA >> 1;
                }
                // With growth, targetY moves by 2 * rows * speedA in total together with the line
                // above. With shrinkage, it moves by half a step of speedA plus a step of
                // shrinkSpeed, and both are negative.
                g.targetY += rows * (rows > 0 ? speedA : shrinkSpeed);
                // targetY is kept no higher than minBound, the top of the playfield in 16.16.
                if (g.targetY < minBound) {
                    g.targetY = minBound;
                }
                // Spring toward the target: 5% of the distance is added as acceleration, then 20%
                // damping is applied on X (10% on Y). The result is capped at plus or minus 0.5
                // pixel per frame, which is 32768 in 16.16.
                int clampedVx = g.velocityX + (g.targetX - a.posX) * 5 / 100;
                if ((clampedVx = clampedVx * 80 / 100) > 32768) {
                    clampedVx = 32768;
                } else if (clampedVx < -32768) {
                    clampedVx = -32768;
                }
                g.velocityX = clampedVx;
                int clampedVy = g.velocityY + (g.targetY - a.posY) * 5 / 100;
                if ((clampedVy = clampedVy * 90 / 100) > 32768) {
                    clampedVy = 32768;
                } else if (clampedVy < -32768) {
                    clampedVy = -32768;
                }
                g.velocityY = clampedVy;
                // On difficulties 2 and 3 groups never move by themselves; only their target and
                // velocity are updated.
                if (difficulty != 2 && difficulty != 3) {
                    a.posX += clampedVx;
                    if (g.fixedY == 0) {
                        a.posY += clampedVy;
                    } else {
                        a.posY += g.fixedY;
                    }
                }
                // The target is pulled back only while it still points further past the edge, so a
                // group already moving inward is not stopped.
                if (a.posX + g.maxX > Level.rightEdge && g.targetX > a.posX) {
                    g.targetX = Level.rightEdge - g.maxX;
                }
                if (a.posX + g.minX < Level.leftEdge && g.targetX < a.posX) {
                    g.targetX = Level.leftEdge - g.minX;
                }
                AnimTask anim = g.animTask;
                setUnitPosition(anim, a.posX >> 16, a.posY >> 16);
                int currentFrame = g.frame;
                // Walk frames cycle every itemCounts[1] cell additions. The three additions before
                // a full cycle step animDir down 1, 2, 3, and reaching the cycle sets pendingHit
                // so the group drops by speedB. itemCounts[1] must not be zero here.
                if (g.fixedY == 0 && g.frame != g.lastFrame) {
                    int mod = currentFrame % itemCounts[1];
                    if (mod == 0) {
                        g.pendingHit = true;
                    } else if (anim != null) {
                        int animDir = 0;
                        mod = (currentFrame + 1) % itemCounts[1];
                        if (mod == 0) {
                            animDir = 3;
                        } else {
                            mod = (currentFrame + 2) % itemCounts[1];
                            if (mod == 0) {
                                animDir = 2;
                            } else {
                                mod = (currentFrame + 3) % itemCounts[1];
                                if (mod == 0) {
                                    animDir = 1;
                                }
                            }
                        }
                        g.animIndex = animDir;
                        if (anim.direction != animDir) {
                            anim.state = 1;
                        }
                        setUnitSpeed(anim, animDir, 2);
                    }
                }
                if (g.pendingHit) {
                    if (g.fixedY == 0) {
                        applyGroupOffset(i, 0, speedB);
                        setUnitFrame(anim, 4, 1);
                        g.animIndex = 0;
                        setUnitSpeed(anim, g.animIndex, 2);
                    }
                    g.pendingHit = false;
                }
                if (g.pendingMiss) {
                    if (g.fixedY == 0) {
                        applyGroupOffset(i, 0, -pullDistance);
                        setUnitFrame(anim, 8, 1);
                        g.animIndex = 0;
                        setUnitSpeed(anim, g.animIndex, 2);
                    }
                    g.pendingMiss = false;
                }
                // A group made up only of anchored cells breaks apart, and it does so straight
                // away in the same update.
                if (g.cellCount == g.fullCount) {
                    breakUpGroup(i);
                }
            }
            // Saving the counts last lets the next update see how many cells were added or removed
            // during this frame.
            g.prevCellCount = g.cellCount;
            g.lastFrame = g.frame;
        }
    }

    public static final void addNearCell(Level c, Level nearby, int dir) {
        int nx = nearby.gridX + Level.dirDx(dir);
        int ny = nearby.gridY + Level.dirDy(dir);
        GameCanvas.addCell(c, nearby.groupIndex, nx, ny);
    }

    public static final void addCell(Level c, int groupIndex, int nx, int ny) {
        if (c == null || groupIndex < 0) {
            return;
        }
        ++rowCount;
        CellGroup g = enemyGroups[groupIndex];
        ++g.ticks;
        ++g.frame;
        if (!g.active) {
            g.active = true;
            if (difficulty != 3) {
                g.animTask = GameCanvas.createUnit(activeMap, columnCount, 0, 0, g.animIndex, 2, 2, true, false, -1, -1, 0);
            }
        }
        // There is no bounds check here; a group holds at most 180 cells, the size of its cells
        // array.
        g.cells[g.cellCount] = c;
        ++g.cellCount;
        if (c.isAnchored()) {
            ++g.fullCount;
        }
        // Only the first cell, or one placed at offset (0,0), becomes the anchor; it resets the
        // bounds and the motion target to its own position. Every other cell widens the bounds
        // relative to that anchor.
        if ((c.flags & 0x8000) == 0 && (nx != 0 || ny != 0)) {
            // Hex-grid offset in 16.16: each column step is 19 pixels and each row step shifts
            // half a cell sideways. For example, nx = 1 and ny = 0 gives 19 pixels, while nx = 0
            // and ny = 1 gives 9.5 pixels.
            int rx = ((nx << 1) + ny) * 19 * 65536 / 2;
            // 56755 is about 0.866 in 16.16, so rows sit 19 * 0.866, roughly 16.45 pixels, apart,
            // and a positive ny moves the cell upward.
            int ry = -ny * 19 * 56755;
            // Bounds start at 0 because the anchor itself is at the origin, so one if/else per
            // axis is enough: a value cannot be both below the minimum and above the maximum.
            if (rx < g.minX) {
                g.minX = rx;
            } else if (rx > g.maxX) {
                g.maxX = rx;
            }
            if (ry < g.minY) {
                g.minY = ry;
            } else if (ry > g.maxY) {
                g.maxY = ry;
            }
        } else {
            g.anchor = c;
            c.flags |= 0x8000;
            g.targetX = c.posX;
            g.targetY = c.posY;
            g.minX = 0;
            g.maxX = 0;
            g.minY = 0;
            g.maxY = 0;
        }
        c.groupIndex = (byte)groupIndex;
        c.gridX = (byte)nx;
        c.gridY = (byte)ny;
        // The cell was already stored and counted, so it also meets itself. neighborSlot is
        // expected to return -1 for a (0,0) offset, which keeps a cell from linking to itself.
        int count = g.cellCount;
        for (int i = 0; i < count; ++i) {
            Level other = g.cells[i];
            int dx = other.gridX - nx;
            int dy = other.gridY - ny;
            if (dx < -1 || dx > 1 || dy < -1 || dy > 1 || (dx = Level.neighborSlot(dx, dy)) == -1) continue;
            c.neighbors[dx] = other;
            // Links are kept in both directions: neighborDirs gives the slot on the other cell
            // that points back.
            other.neighbors[Level.neighborDirs[dx]] = c;
        }
        c.offsetX = 0;
        c.offsetY = 0;
        c.refresh();
    }

    public static final void breakUpGroup(int gi) {
        Level a;
        CellGroup g = enemyGroups[gi];
        if ((a = g.anchor) == null) {
            return;
        }
        if (difficulty != 3) {
            GameCanvas.addPoints(200);
        }
        int centerX = a.posX;
        int centerY = a.posY;
        int count = g.cellCount;
        for (int i = 0; i < count; ++i) {
            Level c = g.cells[i];
            if (c == null) continue;
            c.groupIndex = -2;
            c.reset();
            // Offsets are kept in 16.16 >> 4, so cells fly out from the anchor with a spread
            // proportional to their distance.
            c.offsetX = c.posX - centerX >> 4;
            c.offsetY = c.posY - centerY >> 4;
            c.flags |= 0x100000;
            int dirFly = GameCanvas.randomRange(2, 8);
            Level.needsRefresh = true;
            Level.placeCell(c, dirFly, false);
        }
        // releaseGroup is called only after every cell has been detached, because it clears the
        // cells array and the anchor.
        GameCanvas.releaseGroup(gi, false);
        GameCanvas.resetDelay();
    }

    private static void breakUpAll() {
        for (int i = 0; i < 5; ++i) {
            GameCanvas.breakUpGroup(i);
        }
    }

    public static final void removeCell(Level c) {
        int gi;
        if ((gi = c.groupIndex) < 0) {
            return;
        }
        CellGroup g = enemyGroups[gi];
        if (c.isAnchored()) {
            --g.fullCount;
        }
        if ((c.flags & 0x8000) == 0) {
            --rowCount;
            Level a = g.anchor;
            // Read the anchor before removal; a non-anchor cell always belongs to a group that has
            // an anchor.
            int offX = c.posX - a.posX >> 4;
            int offY = c.posY - a.posY >> 4;
            c.offsetX += offX;
            c.offsetY += offY;
            c.flags |= 0x100000;
            int count = g.cellCount;
            for (int i = 0; i < count; ++i) {
                if (g.cells[i] != c) continue;
                // Swap-remove: order within cells is not kept.
                g.cells[i] = g.cells[count - 1];
                g.cells[count - 1] = null;
                --g.cellCount;
                break;
            }
            int minX = 0;
            int maxX = 0;
            int minY = 0;
            int maxY = 0;
            int cnt = g.cellCount;
            // Bounds are rebuilt from grid coordinates using the same formula as addCell, because
            // removing a cell may shrink any side.
            for (int i = 0; i < cnt; ++i) {
                Level cell = g.cells[i];
                int rx = (cell.gridX << 1) + cell.gridY;
                int ry = -cell.gridY;
                if (rx < minX) {
                    minX = rx;
                } else if (rx > maxX) {
                    maxX = rx;
                }
                if (ry < minY) {
                    minY = ry;
                } else if (ry > maxY) {
                    maxY = ry;
                }
            }
            g.minX = minX * 19 * 65536 / 2;
            g.maxX = maxX * 19 * 65536 / 2;
            g.minY = minY * 19 * 56755;
            g.maxY = maxY * 19 * 56755;
        } else {
            // Removing the anchor breaks the whole group instead of just this cell.
            GameCanvas.breakUpGroup(gi);
        }
        c.groupIndex = -2;
        c.reset();
        int dirFly = GameCanvas.randomRange(2, 8);
        Level.needsRefresh = true;
        Level.placeCell(c, dirFly, false);
    }

    public static final void disbandGroup(int gi) {
        CellGroup g = enemyGroups[gi];
        Level.clearTracked();
        Level a = g.anchor;
        if (a != null) {
            GameCanvas.countLinked(a, 0);
            int i = 0;
            // cells not reached from the anchor fall off
            while (i < g.cellCount) {
                Level c = g.cells[i];
                // 0x10000 marks cells reached by countLinked from the anchor. Cells that are
                // unmarked, or already moved to another group, are skipped. The loop does not
                // advance after removeCell because the swap-remove puts a new cell at slot i.
                if (c.groupIndex != gi || (c.flags & 0x10000) != 0) {
                    ++i;
                    continue;
                }
                if (c.timeLeft < 0) {
                    GameCanvas.addPoints(200);
                    ++expiredCellCount;
                }
                GameCanvas.removeCell(c);
            }
        }
    }

    public static final int countActiveGroups() {
        int count = 0;
        for (int i = 0; i < 5; ++i) {
            if (enemyGroups[i].cellCount <= 0) continue;
            ++count;
        }
        return count;
    }

    public static final void applyGroupMotion(int gi, int dx, int dy, int dVelX, int dVelY) {
        if (difficulty != 2 && difficulty != 3) {
            // These flags record the direction of the latest sideways push.
            missionAltDone = dx < 0;
            missionAltDone2 = dx > 0;
            CellGroup g = enemyGroups[gi];
            g.targetY += dy;
            g.velocityY += dVelY;
            // Difficulties 1 and 5 take only vertical pushes.
            if (difficulty == 1 || difficulty == 5) {
                return;
            }
            g.targetX += dx;
            g.velocityX += dVelX;
            if (dx > 0) {
                setUnitFrame(g.animTask, 6, 1);
                setUnitSpeed(g.animTask, g.animIndex, 2);
                return;
            }
            if (dx < 0) {
                setUnitFrame(g.animTask, 7, 1);
                setUnitSpeed(g.animTask, g.animIndex, 2);
                return;
            }
            return;
        }
    }

    private static void applyGroupOffset(int gi, int dx, int dy) {
        GameCanvas.applyGroupMotion(gi, dx, dy, 0, 0);
    }

    // mode 0: all reachable cells, mode 1: linked cells of the same type
    private static int countConnected(Level c, int mode, int depth) {
        // Visit mark; neighbours with 0x10000 or 0x20000 set are not entered again, so each cell
        // is counted once. Callers must clear the marks first, as disbandGroup does through
        // Level.clearTracked.
        c.flags |= 0x10000;
        c.order = orderCounter;
        ++orderCounter;
        int count = 1;
        for (int i = 0; i < 6; ++i) {
            Level n = c.neighbors[i];
            if (n == null || (n.flags & 0x30000) != 0) continue;
            switch (mode) {
                case 0: {
                    if ((n.flags & 0x20000) != 0) break;
                    count += GameCanvas.countConnected(n, 0, depth + 1);
                    break;
                }
                case 1: {
                    // Mode 1 follows only same-type neighbours where neither side reports a link
                    // in that direction.
                    if (n.type != c.type || n.isLinked(Level.neighborDirs[i]) || c.isLinked(i)) break;
                    count += GameCanvas.countConnected(n, 1, depth + 1);
                }
            }
        }
        return count;
    }

    public static final int countLinked(Level c, int mode) {
        orderCounter = 0;
        return GameCanvas.countConnected(c, mode, 0);
    }

    public static final void drawGroups() {
        for (int i = 0; i < 5; ++i) {
            CellGroup g = enemyGroups[i];
            if (g.cellCount <= 0) continue;
            GameCanvas.drawRectOf(g.rectX, g.rectY, g.rectW, g.rectH);
        }
    }

    static final class CellGroup {
        boolean active;
        Level[] cells;
        short cellCount;
        short prevCellCount;
        Level anchor;
        short fullCount;
        short ticks;
        short frame;
        short lastFrame;
        int targetX;
        int targetY;
        int velocityX;
        int velocityY;
        AnimTask animTask;
        int animIndex;
        int fixedY;
        boolean pendingHit;
        boolean pendingMiss;
        int minX;
        int maxX;
        int minY;
        int maxY;
        int rectX;
        int rectY;
        int rectW;
        int rectH;
    }
}
