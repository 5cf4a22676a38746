package BUBA;
import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

public final class GameCanvas
  extends Canvas
  implements Runnable, DataListener
{
  public static Graphics graphics;
  public static final boolean resolveCollisions()
  {
    int i;
    // Fewer than two active groups means no pair can collide, so the pass returns false before
    // touching the flag matrix.
    if ((i = countActiveGroups()) < 2) {
      return false;
    }
    // movePopup holds pair flags for the current call only; it is cleared first so bits from the
    // previous frame never leak into this one.
    for (i = 0; i < 5; i++) {
      for (int j = 0; j < 5; j++) {
        movePopup[i][j] = 0;
      }
    }
    // Broad phase: bit 1 = bounding boxes overlap, bits 2/4 = a group's box reaches the other leader's area
    int count = 0;
    // The a/b loops visit each unordered pair once, b always below a, so slot 0 is only ever the
    // lower index of a pair.
    for (int a = 5; --a > 0;) {
      CellGroup ga;
      if ((ga = enemyGroups[a]).count > 0)
      {
        Level la = ga.leader;
        // Each group box is the member extent around the leader, padded by 589824 on every side
        // (9.0 in 16.16 fixed point).
        int ax0 = ga.minX + la.x - 589824;
        int ax1 = ga.maxX + la.x + 589824;
        int ay0 = ga.minY + la.y - 589824;
        int ay1 = ga.maxY + la.y + 589824;
        for (int b = a; --b >= 0;) {
          CellGroup gb;
          if ((gb = enemyGroups[b]).count > 0)
          {
            // On a freshly cleared matrix this is always zero for an a/b pair; it only keeps flags
            // already set for the pair from being added again.
            if (movePopup[a][b] == 0)
            {
              Level lb = gb.leader;
              int bx0 = gb.minX + lb.x - 589824;
              int bx1 = gb.maxX + lb.x + 589824;
              int by0 = gb.minY + lb.y - 589824;
              int by1 = gb.maxY + lb.y + 589824;
              if (rectsOverlap(ax0, ax1, ay0, ay1, bx0, bx1, by0, by1))
              {
                movePopup[a][b] |= 0x1;
                // Diagonal entries collect every flag the group got with any partner; the narrow
                // phase skips a group whose diagonal stays zero.
                movePopup[a][a] |= 0x1;
                movePopup[b][a] |= 0x1;
                movePopup[b][b] |= 0x1;
                count++;
              }
              // The leader zone spans 786432 (12.0) either side in x and 2621440 (40.0) upward
              // from the leader's y; a hit sets 0x4 on the a side and 0x2 on the b side.
              if (rectsOverlap(la.x - 786432, la.x + 786432, la.y - 2621440, la.y, bx0, bx1, by0, by1))
              {
                movePopup[a][b] |= 0x4;
                movePopup[a][a] |= 0x4;
                movePopup[b][a] |= 0x2;
                movePopup[b][b] |= 0x2;
                count++;
              }
              if (rectsOverlap(lb.x - 786432, lb.x + 786432, lb.y - 2621440, lb.y, ax0, ax1, ay0, ay1))
              {
                movePopup[a][b] |= 0x2;
                movePopup[a][a] |= 0x2;
                movePopup[b][a] |= 0x4;
                movePopup[b][b] |= 0x4;
                count++;
              }
            }
          }
        }
      }
    }
    // If no pair overlaps at all, the narrow phase is skipped and nothing is pushed.
    if (count <= 0) {
      return false;
    }
    // Narrow phase: check members and push the touching groups apart
    count = 0;
    for (i = 5; --i > 0;) {
      CellGroup gi;
      if (((gi = enemyGroups[i]).count > 0) && (movePopup[i][i] != 0))
      {
        Level li = gi.leader;
        // Group i's leader zone, padded again by the 589824 box margin, tested below against
        // single members of group j.
        int i0 = li.x - 786432 - 589824;
        int iy0 = li.y - 2621440 - 589824;
        int i1 = li.x + 786432 + 589824;
        int iBaseY = li.y;
        for (int j = i; --j >= 0;)
        {
          CellGroup gj = enemyGroups[j];
          byte fi2j = movePopup[i][j];
          byte fj2i = movePopup[j][i];
          if ((gj.count > 0) && (fi2j != 0))
          {
            // checkA comes from 0x4 on [i][j]: a member of j may be in i's leader zone. checkB is
            // the mirror test, and checkSpr asks for the member-to-member test.
            boolean checkA = (fi2j & 0x4) > 0;
            boolean checkB = (fj2i & 0x4) > 0;
            boolean checkSpr = (fi2j & 0x1) > 0;
            // Once a pair has been pushed, done ends both member loops, so each group pair is
            // pushed at most once per call.
            boolean done = false;
            Level[] ma = gi.members;
            Level[] mb = gj.members;
            Level lj;
            int j0 = (lj = gj.leader).x - 786432 - 589824;
            int jy0 = lj.y - 2621440 - 589824;
            int j1 = lj.x + 786432 + 589824;
            int jBaseY = lj.y;
            // The checkB test sits in the outer loop, so it runs for every member of i even when
            // group j has no members to scan.
            for (int k = gi.count - 1; (k >= 0) && (!done); k--)
            {
              Level mi = ma[k];
              if ((checkB) && (mi.x >= j0) && (mi.x <= j1) && (mi.y >= jy0) && (mi.y <= jBaseY))
              {
                // Flag 0x400000 marks a member hit in this pass.
                mi.flags |= 0x400000;
                count++;
                done = true;
                pushApart(i, j, lj.x - mi.x, lj.y - mi.y);
              }
              for (int l = gj.count - 1; (l >= 0) && (!done); l--)
              {
                Level mj = mb[l];
                if ((checkA) && (mj.x >= i0) && (mj.x <= i1) && (mj.y >= iy0) && (mj.y <= iBaseY))
                {
                  mj.flags |= 0x400000;
                  count++;
                  done = true;
                  pushApart(i, j, mj.x - li.x, mj.y - li.y);
                }
                // Two members touch when their distance is below 1638400 (25.0) and each is within
                // 1310720 (20.0) of the other on both axes.
                if ((checkSpr) && (Level.distance(mi, mj) < 1638400) && (mj.x >= mi.x - 1310720) && (mj.x <= mi.x + 1310720) && (mj.y >= mi.y - 1310720) && (mj.y <= mi.y + 1310720))
                {
                  mi.flags |= 0x400000;
                  mj.flags |= 0x400000;
                  count++;
                  done = true;
                  pushApart(i, j, mj.x - mi.x, mj.y - mi.y);
                }
              }
            }
          }
        }
      }
    }
    // True only when the narrow phase actually pushed at least one pair; broad-phase overlaps
    // alone do not count.
    if (count > 0) {
      return true;
    }
    return false;
  }
  
  private static boolean rectsOverlap(int minX1, int maxX1, int minY1, int maxY1, int minX2, int maxX2, int minY2, int maxY2)
  {
    if ((maxX1 >= minX2) && (minX1 <= maxX2) && (maxY1 >= minY2) && (minY1 <= maxY2)) {
      return true;
    }
    return false;
  }
  
  /**
   * Moves g1 and g2 in opposite directions along the vector dx,dy, with the step equal to twice
   * the cos/sin lookup values, and stops both leaders.
   */
  private static void pushApart(int g1, int g2, int dx, int dy)
  {
    int angle = atan2Lookup(dy, dx);
    int cos = cosLookup(angle);
    int sin = sinLookup(angle);
    
    cos <<= 1;
    sin <<= 1;
    CellGroup gg;
    (gg = enemyGroups[g1]).leader.velocityX = 0;
    gg.leader.velocityY = 0;
    // The target is the leader position minus the group's offset, so the step lands on the group
    // offset and not the raw leader coordinate.
    applyGroupOffset(g1, gg.leader.x - gg.offsetX - cos, gg.leader.y - gg.offsetY - sin);
    (gg = enemyGroups[g2]).leader.velocityX = 0;
    gg.leader.velocityY = 0;
    applyGroupOffset(g2, gg.leader.x - gg.offsetX + cos, gg.leader.y - gg.offsetY + sin);
  }
  
  /**
   * Hit test against a point 2621440 (40.0) above each leader; the first group within 1310720
   * (20.0) is stored in hitSlot.
   */
  public static final boolean isNearSprite(int x, int y)
  {
    for (int i = 0; i < 5; i++)
    {
      CellGroup g;
      if ((g = enemyGroups[i]).count > 0)
      {
        Level l = g.leader;
        if (Level.distanceTo(x, y, l.x, l.y - 2621440) < 1310720)
        {
          hitSlot = i;
          return true;
        }
      }
    }
    return false;
  }
  
  public static int hitSlot=0;
  static int[] queueIds = new int[50];
  static int[] keyBuffer2 = new int[50];
  static int[] queueMaskA = new int[50];
  static int[] queueMaskB = new int[50];
  static int[] queueMaskC = new int[50];
  static int[] queueMaskD = new int[50];
  static int[] queueOrder = new int[50];
  public static int keyRepeatTicks = 0;
  public static int inputNow=0;
  public static int menuWidth;
  public static int buildCost;
  public static int inputPrev;
  /**
   * queueOrder starts as the identity map; removals then swap slots, so live entries always take
   * the first keyRepeatTicks positions of queueOrder.
   */
  private static void resetQueue()
  {
    inputPrev = 0;
    inputNow = -1;
    menuWidth = 0;
    buildCost = 0;
    for (int i = 0; i < 50; i++) {
      queueOrder[i] = i;
    }
  }
  /**
   * Each record gives masks and a repeat count size2; the same event is queued size2 times. At
   * most 50 records are read, and enqueueEvent stops at 50 entries in total.
   */
  private static void loadQueue(DataInputStream stream)
  {
    keyRepeatTicks = 0;
    try
    {
      int size = stream.readInt();
      if (size >= 50) {
        size = 50;
      }
      while (size-- > 0)
      {
        int k1 = stream.readInt();
        int size2 = stream.readInt();
        int k2 = stream.readInt();
        int k3 = stream.readInt();
        int k4 = stream.readInt();
        int k5 = stream.readInt();
        int duration = stream.readInt();
        while (size2-- > 0) {
          enqueueEvent(duration, k1, k2, k3, k4, k5);
        }
      }
    }
    catch (Exception localException) {}
    // This gives inputNow and inputPrev a real state, so the first processQueue does not treat
    // every set bit as a new edge.
    updateInputFlags();
  }
  /**
   * An entry fires when every bit of k1 is set and every bit of k2 is clear in inputNow, and every
   * bit of k3 rose and every bit of k4 fell.
   */
  private static void processQueue()
  {
    menuWidth = 0;
    buildCost = 0;
    updateInputFlags();
    int i = 0;
    while (i < keyRepeatTicks)
    {
      int slot = queueOrder[i];
      int flags = keyBuffer2[slot];
      int k1 = queueMaskA[slot];
      int k2 = queueMaskB[slot];
      int k3 = queueMaskC[slot];
      int k4 = queueMaskD[slot];
      // A zero mask always passes, so an entry with all masks zero fires on every call.
      if (((inputNow & k1) == k1) && ((~inputNow & k2) == k2) && 
        ((menuWidth & k3) == k3) && 
        ((buildCost & k4) == k4))
      {
        addEvent(queueIds[slot]);
        // one-shot entries are dropped once they fire
        if ((flags & 0x1) != 0) {
          // The swap in removeQueued puts an unvisited entry at index i, so i is not advanced
          // here.
          removeQueued(i);
        } else {
          i++;
        }
        // Firing an event can change the game state, so the flags are recomputed before later
        // entries are tested and edges keep collecting.
        updateInputFlags();
        continue;
      }
      i++;
    }
  }
  private static void enqueueEvent(int id, int mask0, int mask1, int mask2, int mask3, int mask4)
  {
    // The queue is full at 50; further events are dropped silently.
    if (keyRepeatTicks >= 50) {
      return;
    }
    // Writes go to the raw position keyRepeatTicks, not queueOrder[keyRepeatTicks]; once removals
    // have reordered queueOrder, the two can differ.
    queueIds[keyRepeatTicks] = id;
    keyBuffer2[keyRepeatTicks] = mask0;
    queueMaskA[keyRepeatTicks] = mask1;
    queueMaskB[keyRepeatTicks] = mask2;
    queueMaskC[keyRepeatTicks] = mask3;
    queueMaskD[keyRepeatTicks] = mask4;
    keyRepeatTicks++;
  }
  private static void removeQueued(int index)
  {
    if (index >= keyRepeatTicks) {
      return;
    }
    // The removed slot is swapped past the live range, so its data stays in the arrays.
    keyRepeatTicks -= 1;
    int tmp = queueOrder[keyRepeatTicks];
    queueOrder[keyRepeatTicks] = queueOrder[index];
    queueOrder[index] = tmp;
  }
  private static void updateInputFlags()
  {
    inputPrev = inputNow;
    inputNow = 0;
    int status;
    if ((status = bestScore2) == 1) {
      inputNow |= 0x1;
    }
    if (isTimerExpired()) {
      inputNow |= 0x2;
    }
    if (isScoreSelected()) {
      inputNow |= 0x4;
    }
    if (Level.allowMove) {
      inputNow |= 0x8;
    }
    int kills = 0;
    int killThreshold = itemCounts[1];
    if ((Level.player != null) && 
      (Level.player.enemyIndex >= 0))
    {
      kills = enemyGroups[Level.player.enemyIndex].killCount;
      // itemCounts[1] must not be zero here, or the modulo throws.
      if ((kills > 0) && 
        (kills % killThreshold == 0)) {
        inputNow |= 0x10;
      }
    }
    if (Level.pausedFlag) {
      inputNow |= 0x20;
    }
    if (Level.mode == 1) {
      inputNow |= 0x40;
    }
    if (elapsedMs > itemCounts[2]) {
      inputNow |= 0x80;
    }
    if (elapsedMs > itemCounts[3]) {
      inputNow |= 0x100;
    }
    if (itemCounts[6] > 0)
    {
      // A zero or negative itemCounts[6] or [7] turns off that pair of checks, which also avoids a
      // modulo by zero.
      if (frameCount > itemCounts[6]) {
        inputNow |= 0x200;
      }
      if ((frameCount > 0) && 
        (frameCount % itemCounts[6] == 0)) {
        inputNow |= 0x400;
      }
    }
    if (itemCounts[7] > 0)
    {
      if (cameraX3 > itemCounts[7]) {
        inputNow |= 0x800;
      }
      if ((cameraX3 > 0) && 
        (cameraX3 % itemCounts[7] == 0)) {
        inputNow |= 0x1000;
      }
    }
    // rising and falling edges since the last update
    menuWidth |= (inputPrev ^ inputNow) & inputNow;
    buildCost |= (inputPrev ^ inputNow) & inputPrev;
  }
  public static int weaponType;
  public static int boardX;
  public static int boardTop = 0;
  public static int boardBottom;
  public static int boardScroll = 0;
  public static int bulletCount = 0;
  public static int indexL;
  public static int bulletCount2 = 0;
  public static int shotSpeed;
  public static int animFrame3 = 0;
  public static int animFrame = 0;
  public static int animSpeed = 0;
  public static int altBoardTop;
  public static int animTick = 0;
  public static int columnCount2 = 0;
  public static int cursorY2 = 0;
  public static int indexR = 0;
  public static int indexS = 0;
  public static int aimLane = 0;
  public static int drawPhase = 0;
  public static int cursorY3;
  public static Sprite playerSprite;
  public static int flashTicks = 0;
  public static AnimTask bonusPanel;
  public static AnimTask bgFrame;
  public static AnimTask activeBubble;
  private static void initPlayer()
  {
    animSpeed = 120;
    animTick = 14352384;
    playerSprite = getImage(160);
    animFrame = 51;
    initMenuSprite();
  }
  private static void initLevel()
  {
    boardTop = 320;
    lineY = boardTop - 52;
    boardScroll = 0;
    bulletCount = 0;
    bulletCount2 = 0;
    shotSpeed = 25;
    animFrame3 = 0;
    Sprite spr;
    spr = getImage(161);
    activeBubble = createUnitSimple(spr, 0, 0, 0, 0, 2, 2, true);
    setUnitHidden(activeBubble, true);
    bgFrame = createUnitSimple(spr, 0, 0, 0, 0, 2, 2, true);
    setUnitHidden(bgFrame, true);
    bonusPanel = createUnitSimple(playerSprite, 0, animSpeed, boardTop - 26, 0, 2, 2, true);
    markUnitStatic(bonusPanel);
    columnCount2 = -1;
    drawPhase = nextSymbol();
    initParticles();
    elapsedMs = 0;
    bonusTimer = 0;
    resetBalls();
  }
  public static int elapsedMs=0;
  public static int ammoCount;
  static int[] itemCounts=new int[10];
  public static int mapCursorX=0;
  public static boolean leftHeld=false;
  private static void updateFrame()
  {
    lineY = boardTop - 52;
    bulletCount = boardScroll;
    // Only mode 4 turns boardAuto off.
    boolean boardAuto=gameMode==4 ? false:true;
    if (isKeyHeld(2064))
    {
      // Holding the key accelerates by 294912 (4.5) per frame up to 9830400 (150.0). Pressing the
      // other way first snaps the speed to zero, so the reversal takes one extra frame.
      if (bulletCount2 >= 0)
      {
        bulletCount2 += 294912;
        if (bulletCount2 > 9830400) {
          bulletCount2 = 9830400;
        }
      }
      else {
        bulletCount2 = 0;
      }
    }
    else if ((isKeyHeld(8256)) && (bulletCount2 <= 0))
    {
      bulletCount2 -= 294912;
      if (bulletCount2 < -9830400) {
        bulletCount2 = -9830400;
      }
    }
    else
    {
      bulletCount2 = 0;
    }
    boardScroll += bulletCount2;
    // The scroll is clamped to plus or minus animTick.
    if (boardScroll > animTick) {
      boardScroll = animTick;
    }
    if (boardScroll < -animTick) {
      boardScroll = -animTick;
    }
    if (bulletCount != boardScroll)
    {
      int idx = 0;
      if (boardScroll <= 0) {
        // The tile index follows the scroll size. Negative scroll uses tiles from 0, positive uses
        // tiles from 26 on, capped at animFrame-1.
        idx = -boardScroll * (animFrame >> 1) / 219 >> 16;
      } else {
        idx = 26 + (boardScroll * (animFrame >> 1) / 219 >> 16);
        if (idx >= animFrame) {
          idx = animFrame - 1;
        }
      }
      setUnitTile(bonusPanel, 0, idx);
    }
    // State 5 is a pause: the current state is saved in cursorY2 and restored on key 41 or 43.
    if (hasKey(42))
    {
      if (columnCount2 != 5) {
        cursorY2 = columnCount2;
      }
      columnCount2 = 5;
    }
    else if (hasKey(40))
    {
      leftHeld = true;
    }
    else if (hasKey(41))
    {
      leftHeld = false;
      if (columnCount2 == 5) {
        columnCount2 = cursorY2;
      }
    }
    int pos;
    if (columnCount2 != 5)
    {
      if ((pos = findEventIndex(candidateIds, candidateIds.length)) >= 0) {
        startAimAnimation(candidateSymbols[pos]);
      }
      int size;
      if (flashTicks > 0)
      {
        // size is flashTicks/4 in 16.16, so with 4 ticks it is 1.0. The bubble moves 30 across and
        // rises along an arc of height 20.
        size = (flashTicks << 16) / 4;
        pos = animSpeed + (30 * size >> 16);
        int posY = boardTop + (2 * size >> 16);
        posY -= (20 * sinLookup(size * 512 >> 16) >> 16);
        setUnitPosition(bgFrame, pos, posY - 26);
        pos = animSpeed + 30;
        posY = boardTop + 2 + 6 * flashTicks / 4;
        setUnitPosition(activeBubble, pos, posY - 26);
        flashTicks -= 1;
        if ((gameMode == 3) && (flashTicks == 0) && (bonusLevel < 11))
        {
          bonusLevel += rowSpacing;
          if (bonusLevel > 11) {
            bonusLevel = 11;
          }
        }
      }
      else
      {
        setUnitPosition(bgFrame, animSpeed, boardTop - 26);
        setUnitPosition(activeBubble, animSpeed + 30, boardTop + 2 - 26);
      }
      setUnitPosition(bonusPanel, animSpeed, boardTop - 26);
      // The effect fires once, on the frame where dialogTimer reaches zero; after that the counter
      // keeps going below zero.
      if (--dialogTimer == 0) {
        addEffect(ballTemplate, ballTemplateSpeed, 2, true, -1, -1, 0);
      }
    }
    boolean tBonus = false;
    Level shot;
    int mask;
    switch (columnCount2)
    {
    case 0: 
      setUnitHidden(bgFrame, true);
      setUnitHidden(activeBubble, true);
      tBonus = dialogTimer > 0;
      bounceEnabled = (!tBonus);
      if ((!(tBonus)) && (!leftHeld) && ((isKeyPressed(262176)) || (hasKey(39))))
      {
        if (((!boardAuto) && (Level.isOver())) || ((gameMode == 4) && ((Level.isDone()) || (introPhase == 2)))) {
          break;
        }
        // Shots fired less than 8 frames apart count toward bonusTimer, and the second one in a
        // row starts a 3000 ms dialog.
        if (elapsedMs < 8) {
          bonusTimer += 1;
        } else {
          bonusTimer = 0;
        }
        prepareShot();
        elapsedMs = 0;
        columnCount2 = 1;
        mapCursorX = 8;
      }
      else if ((difficulty != 2) && (gameMode != 4) && (difficulty != 4) && ((mask = Level.availableBits()) > 0))
      {
        indexR = aimLane;
        indexS = drawPhase;
        if ((aimLane < 8) && (((1 << aimLane) & mask) == 0)) {
          startAimAnimation(nextSymbol());
        }
        if ((drawPhase < 8) && (((1 << drawPhase) & mask) == 0)) {
          startSpinAnimation(nextSymbol());
        }
      }
      break;
    case 1: 
      bounceEnabled = false;
      // Wait in state 1 until key 27 comes or the mapCursorX countdown of 8 frames runs out.
      if ((!hasKey(27)) && (mapCursorX >= 0)) {
        break;
      }
      animFrame3 += 1;
      if ((shot = Level.takeBall()) != null)
      {
        pos = doubleBonus > 0 ? altBoardTop : boardTop;
        shot.setPosition(animSpeed, pos - 26);
        // Sine is used for x and cosine for y, with the angle offset by 512, which fixes the
        // launch direction.
        shot.velocityX = sinLookup((boardScroll >> 16) + 512);
        shot.velocityY = cosLookup((boardScroll >> 16) + 512);
        shot.velocityX *= shotSpeed;
        shot.velocityY *= shotSpeed;
        shot.shotIndex = aimLane;
      }
      columnCount2 = 2;
      if (bonusTimer >= 2)
      {
        bonusTimer = 0;
        dialogTimer = toFrames(3000);
      }
      break;
    case 2: 
      bounceEnabled = false;
      initParticles();
      columnCount2 = 3;
      break;
    case 3: 
      bounceEnabled = false;
      if ((boardAuto) || (flashTicks <= 0))
      {
        columnCount2 = 0;
      }
      break;
    case 4: 
      bounceEnabled = false;
      if ((hasKey(50)) || (mapCursorX < 0))
      {
        aimLane = indexR;
        setUnitFrame(bgFrame, aimLane, 2);
        drawPhase = indexS;
        setUnitFrame(activeBubble, drawPhase, 2);
      }
      if ((hasKey(51)) || (mapCursorX < 0))
      {
        columnCount2 = 0;
      }
      break;
    case 5: 
      bounceEnabled = false;
      if (hasKey(43))
      {
        columnCount2 = cursorY2;
      }
      break;
    case 6: 
      bounceEnabled = false;
    }
    if (!paused) {
      elapsedMs += 1;
    }
    mapCursorX -= 1;
    updateMapParticles();
  }
  public static int frameCount =0;
  public static boolean paused =false;
  public static final int decodeSymbol(){
    int mask;
    return ((mask=Level.availableBits())>0)?findBit(mask,randomInt(countBits(mask))+1):randomInt(8);
  }
  private static int nextSymbol()
  {
    int sym;
    int mask;
    if (gameMode == 3) {
      // In mode 3 the mask is the low bitLengths[currentLevel] bits. A mask of zero, or difficulty
      // 4, allows all 8 symbols.
      mask = ((int)1 << bitLengths[currentLevel]) - 1;
    } else {
      mask = Level.availableBits();
    }
    if ((mask == 0) || (difficulty == 4)) {
      mask = 255;
    }
    // Queued symbols come first. Otherwise a random roll against frameWidth picks between a plain
    // random symbol and a weighted one.
    if ((bitsLeft != 0) || (frameWidth <= randomInt(100))) {
      int tries = 0;
      do
      {
        if (bitsLeft > 0)
        {
          sym = bitQueue[(--bitsLeft)];
          // A bitRepeat of -1 refills the queue forever; otherwise it allows that many more
          // refills.
          if ((bitsLeft == 0) && ((bitRepeat == -1) || (bitRepeat-- > 0))) {
            bitsLeft = bitQueueSize;
          }
        }
        else
        {
          sym = randomInt(8);
        }
        tries++;
      } while ((sym < 8) && ((1 << sym & mask) == 0) && (tries < 20));
    } else {
      if (gameMode == 3)
      {
        int bit = findBit(mask = bitLimits[currentLevel], randomInt(countBits(mask)) + 1);
        sym = answerTable[bit];
      }
      else
      {
        int total = 0;
        for (int i = 0; i < 21; i++) {
          total += dirtyFlags[i];
        }
        if (total > 0)
        {
          // weighted pick over the 21 symbol weights
          int v = randomInt(total);
          int acc = 0;
          int i = 0;
          do {
            acc += dirtyFlags[(i++)];
          } while ((v > acc) && (i <= 21));
          sym = answerTable[(i - 1)];
        }
        else
        {
          sym = decodeSymbol();
        }
      }
      // The weighted pick resets frameWidth to bonusCount, and each call with an empty queue adds
      // symbolStep, so the chance of the next weighted pick changes over time.
      frameWidth = bonusCount;
    }
    if (bitsLeft == 0) {
      frameWidth += symbolStep;
    }
    return sym;
  }
  private static void initParticles()
  {
    // Moves the next symbol into the aim slot, draws a new preview, and starts the 4-tick flash
    // through state 3.
    columnCount2 = 3;
    cursorY2 = columnCount2;
    aimLane = drawPhase;
    drawPhase = nextSymbol();
    setUnitFrame(bgFrame, aimLane, 2);
    setUnitHidden(bgFrame, true);
    setUnitPosition(bgFrame, animSpeed + 30, boardTop + 2 - 26);
    setUnitFrame(activeBubble, drawPhase, 2);
    setUnitHidden(activeBubble, true);
    setUnitPosition(activeBubble, 0, -100);
    flashTicks = 4;
  }
  private static void startAimAnimation(int type)
  {
    indexR = type;
    AnimTask shot;
    setUnitCooldown(shot = createUnit(Level.spriteTable, 0, animSpeed, boardTop - 26, 0, 1, 1, true, false, -1, -1, 51), 50);
    columnCount2 = 4;
    mapCursorX = 16;
  }
  private static void startSpinAnimation(int type)
  {
    indexS = type;
    AnimTask shot;
    setUnitCooldown(shot = createUnit(Level.spriteTable, 0, animSpeed + 30, boardTop + 2 - 26, 0, 1, 1, true, false, -1, -1, 51), 50);
    columnCount2 = 4;
    mapCursorX = 16;
  }
  private static void clearBalls()
  {
    int x;
    int y;
    if (bgFrame != null)
    {
      x = bgFrame.posX;
      // Both coordinates read posX, so the burst is placed using x as its y.
      y = bgFrame.posX;
      markUnitDirty(bgFrame);
      createUnit(Level.spriteData, 0, x, y - 26, 3, 0, 1, true, true, -1, -1, 0);
    }
    if (activeBubble != null)
    {
      x = activeBubble.posX;
      y = activeBubble.posX;
      markUnitDirty(activeBubble);
      createUnit(Level.spriteData, 0, x, y - 26, 3, 0, 1, true, true, -1, -1, 0);
    }
    markUnitDirty(bonusPanel);
    columnCount2 = 6;
  }
  public static Sprite dialogFont;
  int animPhase=0;
  private static void initMenuSprite()
  {
    if (dialogFont == null)
    {
      dialogFont = getCachedImage(159, false);
      for (int i = 0; i < 9; i++) {
        dialogFont.setFrame(i, 0, -1, -1);
      }
      // Frames is set to null only after all 9 frames are set; a non-null dialogFont skips this
      // whole block.
      dialogFont.frames = null;
    }
  }
  public static boolean bounceEnabled = false;
  private static void resetBalls()
  {
    for (int i = 0; i < 10; i++)
    {
      bubbles[i] = createUnit(dialogFont, 0, 0, 0, 1, 1, 2, true, false, -1, -1, 0);
      setUnitHidden(bubbles[i], false);
      // stagger the animation phase of each bubble
      int j = 10 - i;
      while (j-- > 0) {
        updateAnimation(bubbles[i]);
      }
    }
    bubbleIndex = 0;
    bounceEnabled = false;
  }
  public static boolean running = true;
  
  private SensorConnection sensorConnection;
  public static Thread gameThread;
  public static GameCanvas instance;
  public static int gameMode;
  public static GameScreen engine;
  public static int level;
  public static int difficulty;

  public static int cameraX3;

  public static long lastFrameTime;

  public static byte[] saveBuffer;

  public static int scrollY;

  public static byte[][][] levelMap;

  public static int bestScore2;

  public static byte[][][] mapData;

  public static byte[] dataBuffer;

  public static int[] pixelBuffer2;

  public static boolean paused2 = false;

  public static int combo;

  public static int bonusCount;
  public static int symbolStep;
  static CellGroup[] enemyGroups = new CellGroup[5];
  static byte[][] movePopup = new byte[5][5];
  static byte[] dirtyFlags = new byte[21];
  public static short[] answerTable;
  public static int lineY;
  public static int bonusTimer;

  public static Sprite bubbleFrame;
  public static Sprite[] loadedImages = new Sprite[3];
  static AnimTask[] bubbles = new AnimTask[10];
  public static int bubbleIndex;

  public static AnimTask ballTemplate;
  public static int ballTemplateSpeed;

  public static int dialogTimer;

  public static short[] candidateIds;
  public static short[] candidateSymbols;

  public static int aimDir;
  public static int spinDir;
  static byte[] bitQueue = new byte[20];
  public static int bitsLeft;
  public static int bitQueueSize;
  public static int bitRepeat;
  public static int frameWidth;
  public static byte[] bitLengths;
  public static int[] bitLimits;
  public static int currentLevel;
  public static int rowSpacing;
  public static int introPhase;
  public static int bonusLevel;
  public static int ammoCount2;
  public static int slowTimer;
  public static int frameMask;

  public static int doubleBonus;
  
  public static int mapCursorY;
  public static int[] pixelBuffer;

  public static int enemyHealth;

  public static int[] chunkOffsets;

}
