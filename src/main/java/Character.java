/*
 * Models one map actor, either the player or a patience-driven non-player, through a per-tick
 * update that runs mood logic, path following, patience decay, walk animation, movement and action
 * timing in that order. Non-player moods pick targets and call sendPosition, which runs a greedy
 * grid search into pathNodes. followPath then steers one axis at a time, and updatePosition steps
 * 3 pixels. setAction scores a menu action against per-type tables and queues timed actions for
 * this actor and the lead; the player starts both together once both have stopped, and
 * updateActions ends them. Actors share state through PowerBabe.world and the static route cursors
 * and actionCosts.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Character
{
  /**
   * Last two actions passed to setAction, newest first. It is seeded with 12, which setAction
   * returns on early, so no real action counts as a repeat before two have been made.
   */
  private byte[] recentActions;
  public int spriteIndex;
  /**
   * Sign, -1 or 1, applied to bubbleDrift when the player's mood bubble is placed. During action 5
   * it is set so the bubble drifts toward the target actor.
   */
  private int bubbleDirection;
  /**
   * Sideways pixel offset of the player's mood bubble. It grows during action 5 and is reset to 12
   * when a timed action ends.
   */
  private int bubbleDrift;
  public boolean showBubble;
  /**
   * Patience the active actor receives when the player's timed action ends. setAction looks it up
   * from the type's emotion table.
   */
  private int emotionLevel;
  /**
   * Set on a chase target that was caught. A stunned actor of any type is routed into handleChase
   * while its patience is 10-19.
   */
  public boolean isStunned;
  /**
   * Set on anna and her chaser together when she is caught. A cornered actor under 10 patience is
   * reset to 49 along with its partner.
   */
  public boolean isCornered;
  /**
   * Starting value of an elite's coin countdown, counted in actionInterval beats. With 60 beats of
   * 22 ticks, a coin takes 1320 ticks.
   */
  public static int reloadTicks = 60;
  public int initialReloadTicks;
  /**
   * Tick at which the current timed action began, or -1. updateActions compares the elapsed ticks
   * with actionCosts.
   */
  public int actionStartTick;
  public String displayName;
  public String localizedName;
  public int typeId;
  /**
   * Mood value. Its band of ten (under 10, 10-19, 20-29, 30-39, 40 and up) selects the behaviour
   * in decideBehavior, and updateAttacks lowers it while the actor idles.
   */
  public int patience;
  /**
   * Index into actionCosts of the running timed action. -1 means none, and updateActions and
   * setTargetPosition treat 0 as no timed action as well.
   */
  public int currentAction;
  /**
   * Timed action queued by setAction. applyPendingAction starts it once the player and the active
   * actor have both stopped walking.
   */
  public int pendingAction;
  /**
   * Last menu action passed to setAction. showActionResult receives it when the action ends.
   */
  public int lastAction;
  /**
   * Per-type lists of patience brackets, where a bracket's position picks the emotion-table row.
   * Types 0-3 and elites read this set.
   */
  private static byte[][] baseLevelsA;
  /**
   * Bracket lists for non-elite types 4-7. Rows 0-3 are null because those types always read
   * baseLevelsA.
   */
  private static byte[][] baseLevelsB;
  /**
   * Entries per emotion-table row for each type, which is the number of action columns: 6 for
   * types 0-3 and 12 for types 4-7.
   */
  private static final byte[] levelStride;
  /**
   * Emotion tables, one per type and elite variant. setAction reads them at row × levelStride +
   * action to get the patience an action leaves behind.
   */
  public static final byte[] tableTypeOne;
  public static final byte[] tableTypeTwo;
  public static final byte[] tableTypeZero;
  public static final byte[] tableTypeThree;
  public static final byte[] tableTypeFiveAlt;
  public static final byte[] tableTypeFourAlt;
  public static final byte[] tableTypeSixAlt;
  public static final byte[] tableTypeSevenAlt;
  public static final byte[] tableTypeFive;
  public static final byte[] tableTypeFour;
  public static final byte[] tableTypeSix;
  public static final byte[] tableTypeSeven;
  /**
   * Current steering. targetX is -1 or 1 for left or right, targetY is 0 for up or 2 for down, and
   * -100 means no movement on that axis.
   */
  public int targetX;
  public int targetY;
  /**
   * Last steering direction, reused to pick a standing sprite. facingY -100 means face sideways.
   */
  public int facingX;
  public int facingY;
  public boolean isMoving;
  /**
   * Recomputed only for the player, when it has no path, from whether its next foot strip would
   * hit a wall, a map edge or an actor. It is cleared when a new path begins.
   */
  private boolean isBlocked;
  /**
   * World pixel position of the sprite centre. Subtracting the camera offset gives screen
   * coordinates.
   */
  public int posX;
  public int posY;
  /**
   * Screen top-left of the current sprite, copied from it on each update. isNear and the overlays
   * measure from it.
   */
  public int screenX;
  public int screenY;
  public boolean isPlayer;
  /**
   * Whole-body box kept centred on posX with its top at the sprite top. collidesWithAnyActor tests
   * against it.
   */
  public Rect hitBox;
  /**
   * Foot strip, 2 pixels tall, for the next intended position. Other actors' collides calls test
   * against it.
   */
  private Rect collisionBox;
  /**
   * 6 × 6 box near the feet. It is used to reach path nodes, and its top serves as the y of walk
   * destinations set relative to this actor.
   */
  private Rect pathBox;
  /**
   * Index into pathNodes of the node being walked to. pathNodes is stored goal first, so the index
   * counts down from the start node to 0.
   */
  public int pathIndex;
  public PathNode currentNode;
  public PathNode targetNode;
  /**
   * 4 × 4 box inset 3 pixels inside the 10-pixel cell of targetNode. Reaching a node means pathBox
   * overlapping this box.
   */
  private Rect targetBox;
  /**
   * Fixed walk destinations in world pixels, grouped into five lists that nextRoutePoint cycles
   * through.
   */
  public static final short[][] walkRoutesA;
  public static final short[][] walkRoutesB;
  public static final short[][] walkRoutesC;
  public static final short[][] walkRoutesD;
  public static final short[][] walkRoutesE;
  /**
   * One round-robin cursor per route list, shared by every actor.
   */
  private static int[] routeCursors;
  /**
   * Duration in ticks of each timed action index. setAction overwrites slot 14 with the lead's
   * action cost so that both timers finish together, and the array is shared by all actors.
   */
  private static final short[] actionCosts = (new short[] {
    12000, 12000, 82, 122, 22, 42, 62, 82, 82, 102, 
    7, 22, 62, 82, 20000 });

  public Sprite currentAnim;
  public Sprite walkUpAnim;
  public Sprite walkDownAnim;
  public Sprite walkSideAnim;
  public Sprite standSideAnim;
  public Sprite standUpAnim;
  public Sprite standDownAnim;
  public boolean isElite;
  /**
   * Ticks between idle patience drops.
   */
  private int tickInterval;
  /**
   * Ticks between elite coin-countdown steps. Score samples use ten times this value.
   */
  private int actionInterval;
  /**
   * Mood icon drawn over non-player actors. decideBehavior picks its frame from the patience band.
   */
  public Sprite statusBubble;
  /**
   * Mood flags. isChasing and isWarned belong to handleChase, isAlerted and hasAnnoyed to
   * handleApproach, and isAngry and hasMadAnnoy to handleAnger. The has-flags make each proactive
   * dialog fire once per mood.
   */
  public boolean isChasing;
  public boolean isAlerted;
  public boolean isAngry;
  public boolean isWarned;
  public boolean hasAnnoyed;
  public boolean hasMadAnnoy;
  /**
   * Actor this one is approaching, angry with or chasing. The links are often mutual and are
   * cleared on both sides when a mood ends.
   */
  public Character target;
  /**
   * Running total and count of patience samples taken every 220 ticks. Samples under 30 have 10
   * deducted.
   */
  public int scoreSum;
  public int scoreCount;
  /**
   * Indexed by typeId. The proactive dialog keys are built from these names.
   */
  public static final String[] characterNames = (new String[] {
    "milla", "anna", "kitty", "rose", "joe", "peter", "robert", "tbear" });

  public static final byte[] stageTargets = (new byte[] {
    1, 2, 3, 4, });

  /**
   * On-screen labels, parallel to characterNames and indexed by typeId.
   */
  public static final String[] localNames = (new String[] {
    "米拉", "安娜", "基蒂", "罗丝", "乔", "彼得", "罗伯特", "泰贝尔" });

  /**
   * Tick guards. lastScoreTick keeps the elite countdown to one step per tick value, and
   * lastAttackTick does the same for the idle patience drop.
   */
  public int lastScoreTick;
  public int lastAttackTick;
  /**
   * Probe box reused by followPath when the final destination is occupied.
   */
  private Rect scratchBox;
  /**
   * Marks the return half of the vertical walk cycle.
   */
  private boolean isAltFrame;
  /**
   * One-frame sprite shown by action 2, alternating with standSideAnim.
   */
  public Sprite headAnim;
  /**
   * Search frontier and visited cells for the grid search. Both are emptied when a search ends.
   */
  public Vector openNodes;
  public Vector closedNodes;
  /**
   * Goal cell of the current search, in 10-pixel grid units.
   */
  private int goalX;
  private int goalY;
  private boolean pathFound;
  /**
   * Found path, goal node first and start node last.
   */
  public Vector pathNodes;

  /**
   * Compares screen top-left corners, with range taken as a full width. With range 40 the actors
   * must be under 20 pixels apart horizontally and under 40 vertically.
   */
  private boolean isNear(int x, int y, int range)
  {
    int half = range >> 1;
    return (Math.abs(screenX - x) < half) && 
      (Math.abs(screenY - y) < (half + 20));
  }

  /**
   * Returns the next point of route list kind (0 A, 1 B, 2 C, 3 D, 4 E) and advances that list's
   * shared cursor, wrapping at the end; for example, B yields points 0, 1, 2, 3, 0. Any other kind
   * returns A's first point without moving a cursor.
   */
  private static short[] nextRoutePoint(int kind) {
    short[] route = walkRoutesA[0];
    if (kind == 0) {
      route = walkRoutesA[routeCursors[0]];
      routeCursors[kind]++;
      routeCursors[kind] %= walkRoutesA.length;
    }
    if (kind == 2) {
      route = walkRoutesC[routeCursors[2]];
      routeCursors[kind]++;
      routeCursors[kind] %= walkRoutesC.length;
    }
    if (kind == 1) {
      route = walkRoutesB[routeCursors[1]];
      routeCursors[kind]++;
      routeCursors[kind] %= walkRoutesB.length;
    }
    if (kind == 4) {
      route = walkRoutesE[routeCursors[4]];
      routeCursors[kind]++;
      routeCursors[kind] %= walkRoutesE.length;
    }
    if (kind == 3) {
      route = walkRoutesD[routeCursors[3]];
      routeCursors[kind]++;
      routeCursors[kind] %= walkRoutesD.length;
    }
    return route;
  }

  /**
   * typeId and isPlayer must be assigned before initAnimations, which indexes the name tables by
   * typeId for non-players. PowerBabe.world must already exist for the status bubble.
   */
  public Character(boolean isPlayer, int typeId, String name, int x, int y) {
    this.bubbleDrift = 6;
    this.showBubble = false;
    this.emotionLevel = 0;
    this.isStunned = false;
    this.isCornered = false;
    this.initialReloadTicks = reloadTicks;
    this.actionStartTick = -1;
    this.displayName = "";
    this.localizedName = "";
    this.typeId = -100;
    this.patience = 30;
    this.currentAction = -1;
    this.pendingAction = -1;
    this.lastAction = 12;
    this.recentActions = new byte[] { 12, 12 };
    this.spriteIndex = -1;
    this.bubbleDirection = -1;
    this.targetX = -100;
    this.targetY = -100;
    this.facingX = 1;
    this.facingY = 2;
    this.isMoving = false;
    this.isBlocked = false;
    this.isPlayer = false;
    this.hitBox = new Rect(0, 0, 0, 0);

    this.collisionBox = new Rect(0, 0, 0, 0);
    this.pathBox = new Rect(0, 0, 6, 6);
    this.pathIndex = -1;

    this.targetBox = new Rect(0, 0, 4, 4);

    this.isElite = false;
    this.tickInterval = 32;
    this.actionInterval = 22;

    this.isChasing = false;
    this.isAlerted = false;
    this.isAngry = false;
    this.isWarned = false;
    this.hasAnnoyed = false;
    this.hasMadAnnoy = false;
    this.scoreSum = 0;
    this.scoreCount = 0;

    this.lastScoreTick = -1;
    this.lastAttackTick = -1;
    this.scratchBox = new Rect(0, 0, 0, 0);
    this.isAltFrame = false;

    this.openNodes = new Vector();
    this.closedNodes = new Vector();

    this.pathFound = false;
    this.pathNodes = new Vector();

    this.isPlayer = isPlayer;
    // (0, 0) means no position was given and places the actor at screen centre, 40 pixels up, so
    // an actor cannot be placed at the world origin.
    if ((x == 0) && (y == 0))
    {
      this.posX = (PowerBabe.screenWidth / 2);
      this.posY = (PowerBabe.screenHeight / 2 - 40);
    }
    else {
      this.posX = x;
      this.posY = y;
    }
    this.displayName = name;
    this.typeId = typeId;

    initAnimations();
  }

  /**
   * Allocates the six walk and stand sprites, with 2 frame slots for walking and 1 for standing;
   * the image slots are left null here. The player also centres the camera margins, and
   * non-players take their names from typeId.
   */
  private void initAnimations() {
    this.walkUpAnim = new Sprite();
    this.walkDownAnim = new Sprite();
    this.walkSideAnim = new Sprite();
    this.standSideAnim = new Sprite();
    this.standDownAnim = new Sprite();
    this.standUpAnim = new Sprite();
    this.walkUpAnim.frames = new Image[2];
    this.walkUpAnim.frameCount = 2;
    this.walkDownAnim.frames = new Image[2];
    this.walkDownAnim.frameCount = 2;
    this.walkSideAnim.frames = new Image[2];
    this.walkSideAnim.frameCount = 2;
    this.standSideAnim.frames = new Image[1];
    this.standSideAnim.frameCount = 1;
    this.standDownAnim.frames = new Image[1];
    this.standDownAnim.frameCount = 1;
    this.standUpAnim.frames = new Image[1];
    this.standUpAnim.frameCount = 1;
    this.headAnim = new Sprite();
    this.headAnim.frames = new Image[1];
    this.statusBubble = new Sprite(PowerBabe.world.moodSprite);
    this.currentAnim = this.walkDownAnim;
    if (this.isPlayer) {
      MapScene.cameraMarginX = (PowerBabe.screenWidth / 2);
      MapScene.cameraMarginY = (PowerBabe.screenHeight / 2);
    }
    else {
      this.displayName = characterNames[typeId];
      this.localizedName = localNames[typeId];
    }
  }

  /**
   * Restores displayName from typeId, which must be 0-7.
   */
  public final void resetName() {
    this.displayName = characterNames[this.typeId];
  }

  /**
   * Sets the patience an actor starts a stage with. Elites in stages 4-7 get 49 when the lead's
   * typeId equals stage - 4, and a lower value otherwise; for example, stage 5 with a lead of type
   * 2 gives 29. Non-elites get 39 on even and 49 on odd stages 0-7, and other stages keep the
   * current patience.
   */
  public final void applyStagePatience(int stage) {
    if (this.isElite)
    {
      if (stage == 4) {
        if (PowerBabe.world.leadActor.typeId == 0)
          this.patience = 49;
        else {
          this.patience = 39;
        }
      }
      if (stage == 5) {
        if (PowerBabe.world.leadActor.typeId == 1)
          this.patience = 49;
        else {
          this.patience = 29;
        }
      }
      if (stage == 6) {
        if (PowerBabe.world.leadActor.typeId == 2)
          this.patience = 49;
        else {
          this.patience = 39;
        }
      }
      if (stage == 7) {
        if (PowerBabe.world.leadActor.typeId == 3)
          this.patience = 49;
        else
          this.patience = 19;
      }
    }
    else {
      if (stage == 4) {
        this.patience = 39;
      }
      if (stage == 5) {
        this.patience = 49;
      }
      if (stage == 6) {
        this.patience = 39;
      }
      if (stage == 7) {
        this.patience = 49;
      }

      if (stage == 3) {
        this.patience = 49;
      }
      if (stage == 2) {
        this.patience = 39;
      }
      if (stage == 1) {
        this.patience = 49;
      }
      if (stage == 0) {
        this.patience = 39;
      }
    }
  }

  /**
   * Plans a path from the actor's feet (sprite centre plus half its height) to pos, shifted by
   * offset cells of 10 pixels, so offsets -1 and 1 put two actors side by side. Unless force is
   * set, calls are ignored for the target actor and the active actor, and for any actor while
   * world.finished is set.
   */
  public final void sendPosition(short[] pos, int offset, boolean force)
  {
    if ((force) || ((this != PowerBabe.world.targetActor) && (this != PowerBabe.world.activeActor) && (!PowerBabe.world.finished)))
    {
      startPath(this.posX, this.posY + (this.currentAnim.clipHeight >> 1), pos[0] + offset * 10, pos[1]);
      // Yields to other threads after the recursive search.
      Thread.yield();
    }
  }

  /**
   * Per-tick driver. Mood logic runs first and may start a path that followPath steers on the same
   * tick; animation, movement and sprite placement follow, then action timing and facing. Any
   * exception is printed, and the next call runs normally.
   */
  public final void update(int tick) {
    try {
      if (this.isPlayer) {
        MapScene.cameraMarginX = (PowerBabe.world.tileMap.camera.width >> 1);
        MapScene.cameraMarginY = (PowerBabe.world.tileMap.camera.height >> 1);
      }

      // Clearing the steering on every idle tick keeps the standing sprite matched to the latest
      // facing.
      if (!this.isMoving) {
        setTargetPosition(-100, -100);
      }

      decideBehavior(tick);

      followPath();

      updateAttacks(tick);

      if (this.isMoving) {
        // Walk frames advance every second frame. On vertical moves the isAltFrame flag turns 0,
        // 1, 2 into the back-and-forth 0, 1, 2, 1, 0. The modulo then folds the index into
        // the frame count, so with 2 frames an index of 2 becomes 0.
        if (PowerBabe.world.frameCount % 2 == 0)
        {
          if (this.targetY != -100) {
            if ((this.currentAnim.frame == 2) && (!this.isAltFrame)) {
              this.currentAnim.frame = 1;
              this.isAltFrame = true;
            } else if ((this.currentAnim.frame == 1) && (this.isAltFrame)) {
              this.isAltFrame = false;
              this.currentAnim.frame = 0;
            } else {
              this.currentAnim.frame += 1;
            }
          }
          else {
            this.currentAnim.frame += 1;
            this.isAltFrame = false;
          }
          this.currentAnim.frame = (this.currentAnim.frame % this.currentAnim.frameCount);
        }

      }
      else if ((this.pendingAction != -1) && (this.isPlayer) && (PowerBabe.world.activeActor != null) && (!PowerBabe.world.activeActor.isMoving))
      {
        // Both sides of a queued interaction start only when the player and the active actor have
        // stopped walking. They share one start tick, so their timers stay in step.
        applyPendingAction(tick);
        PowerBabe.world.activeActor.applyPendingAction(tick);
      }

      // While dialog state 102 is shown the player stays put; non-players still move.
      if ((PowerBabe.world.screenState != 102) || (!this.isPlayer))
        updatePosition();
      // Places the sprite so that posX and posY are its centre.
      this.currentAnim.setPosition(this.posX - PowerBabe.world.tileMap.cameraX - (this.currentAnim.clipWidth >> 1), this.posY - PowerBabe.world.tileMap.cameraY - (this.currentAnim.clipHeight >> 1));

      // screenX and screenY receive the sprite's screen top-left corner. The drawing code adds
      // half the clip width to centre on it.
      this.screenX = this.currentAnim.x;
      this.screenY = this.currentAnim.y;

      // Action timers are frozen during end-of-level event 280.
      if (PowerBabe.world.pendingEvent != 280) {
        updateActions(tick);
      }

      // An actor standing still during a timed action keeps turning toward its partner.
      if ((this.targetX == -100) && (this.targetY == -100) && (this.currentAction != -1)) {
        updateFacing();
      }

      // transform 2 is used when facing left, 0 otherwise.
      if (this.facingX == -1)
        this.currentAnim.transform = 2;
      else
        this.currentAnim.transform = 0;
    }
    catch (Exception e) {
      e.printStackTrace();
      System.out.println("" + e.getMessage());
    }
  }

  /**
   * Sets the camera's drag target. Before event 200 and outside state 103, the player is followed,
   * or the active actor during event -200 in dialog 102; in state 103 the first rival is followed.
   * In event 280 the camera follows the rival at rivalIndex, or the first one when the index runs
   * past the list. Non-players never move the camera.
   */
  public final void followTarget()
  {
    if (PowerBabe.world.pendingEvent < 200)
    {
      if (PowerBabe.world.screenState != 103)
      {
        if (this.isPlayer)
          if ((PowerBabe.world.pendingEvent == -200) && (PowerBabe.world.screenState == 102))
          {
            PowerBabe.world.tileMap.setDragTarget(PowerBabe.world.activeActor.posX, PowerBabe.world.activeActor.posY);
          }
          else PowerBabe.world.tileMap.setDragTarget(this.posX, this.posY);
      }
      else if ((this.isPlayer) && (PowerBabe.world.rivals.size() > 0)) {
        Character rival = (Character)PowerBabe.world.rivals.elementAt(0);
        PowerBabe.world.tileMap.setDragTarget(rival.posX, rival.posY);
      }
    }
    else if ((this.isPlayer) && (PowerBabe.world.pendingEvent == 280))
    {
      Character rival;
      if (PowerBabe.world.rivalIndex < PowerBabe.world.rivals.size()) {
        rival = (Character)PowerBabe.world.rivals.elementAt(PowerBabe.world.rivalIndex);
        PowerBabe.world.tileMap.setDragTarget(rival.posX, rival.posY);
      } else {
        rival = (Character)PowerBabe.world.rivals.elementAt(0);
        PowerBabe.world.tileMap.setDragTarget(rival.posX, rival.posY);
      }
    }
  }

  /**
   * Non-player timers: idle patience decay, score sampling and, for elites, the coin countdown
   * that can end the level.
   */
  private void updateAttacks(int tick) {
    if ((this.isPlayer) || (PowerBabe.world.pendingEvent >= 200)) {
      return;
    }
    // Patience drops by 1 every tickInterval ticks, only while the actor idles outside any
    // interaction with the move list closed. Because patience must exceed 1 to drop, decay alone
    // stops at 1.
    if ((this.currentAction == -1) && (!PowerBabe.world.moveListOpen) && (tick % this.tickInterval == 0) && (this.patience > 1) && (!this.isMoving) && (this != PowerBabe.world.targetActor) && (this != PowerBabe.world.activeActor) && (this.lastAttackTick != tick))
    {
      // An alerted type 5, or an alerted type 0 whose target is elite, also drains kitty's
      // patience on the same beat, unless kitty is in the current interaction.
      if ((this.isAlerted) && (this.typeId == 5) && (PowerBabe.world.kittyActor != PowerBabe.world.targetActor) && (PowerBabe.world.kittyActor != PowerBabe.world.activeActor))
      {
        PowerBabe.world.kittyActor.patience -= 1;
      }

      if ((this.isAlerted) && (this.typeId == 0) && (this.target.isElite) && (PowerBabe.world.kittyActor != PowerBabe.world.targetActor) && (PowerBabe.world.kittyActor != PowerBabe.world.activeActor))
      {
        PowerBabe.world.kittyActor.patience -= 1;
      }
      this.patience -= 1;
      this.lastAttackTick = tick;
    }

    if (tick % this.actionInterval == 0) {
      // Every tenth beat (220 ticks) one score sample is taken. For example, patience 25 adds 15
      // and patience 35 adds 35.
      if ((tick % (this.actionInterval * 10) == 0) && (this.lastScoreTick != tick))
      {
        if (this.patience < 30) {
          this.scoreSum += this.patience - 10;
        }
        else {
          this.scoreSum += this.patience;
        }
        this.scoreCount += 1;
      }
      if (this.isElite) {
        // The countdown steps once per beat while kitty is out of the current interaction.
        if ((this.initialReloadTicks > 0) && (PowerBabe.world.targetActor != PowerBabe.world.kittyActor) && (PowerBabe.world.activeActor != PowerBabe.world.kittyActor) && (this.lastScoreTick != tick))
        {
          this.initialReloadTicks -= 1;
          this.lastScoreTick = tick;
        }
        else if ((this.initialReloadTicks == 0) && (this.patience >= 40)) {
          // At zero with patience 40 or more, the countdown restarts and a coin is earned.
          // Reaching totalItems ends the level with resetLevel(true).
          this.initialReloadTicks = reloadTicks;
          PowerBabe.world.coins += 1;
          PowerBabe.world.collected += 1;

          if (PowerBabe.world.collected >= PowerBabe.world.totalItems) {
            PowerBabe.world.rivals.addElement(PowerBabe.world.kittyActor);
            PowerBabe.world.rivalLines.addElement(GameResources.strings[80]);
            PowerBabe.world.rivals.addElement(PowerBabe.world.leadActor);
            PowerBabe.world.rivalLines.addElement(GameResources.strings[81]);
            PowerBabe.world.dialogText = GameResources.strings[82];

            PowerBabe.world.resetLevel(true);
            PowerBabe.world.pendingEvent = 280;

            PowerBabe.world.addAverageScores();
          }
        }
        else if ((this.initialReloadTicks == 0) && (!PowerBabe.world.rivalDone)) {
          // At zero with patience under 40, the level ends through resetLevel(false) unless
          // rivalDone is set. In that case the count stays at zero, and the coin branch above
          // still pays out once patience reaches 40.
          PowerBabe.world.rivals.addElement(PowerBabe.world.kittyActor);
          PowerBabe.world.rivalLines.addElement(GameResources.strings[83]);
          PowerBabe.world.dialogText = GameResources.strings[84];
          PowerBabe.world.resetLevel(false);
          PowerBabe.world.pendingEvent = 280;
        }
      }
    }
  }

  /**
   * Runs the timer of the current timed action. While fewer than actionCosts ticks have passed it
   * animates; after that it ends the action, gives the active actor its new patience, shows the
   * result or closes the dialog, and moves pendingAction into currentAction.
   */
  private void updateActions(int tick) {
    if ((this.currentAction != -1) && (this.currentAction != 0))
    {
      if (tick - this.actionStartTick < actionCosts[this.currentAction])
      {
        // A non-player type 2 cuts action 2 short for itself and the lead. Moving both start ticks
        // back by the cost pushes the elapsed time past it; for example, cost 82 at 10 ticks
        // elapsed becomes 92, so the next update ends the action.
        if ((this.typeId == 2) && (this.currentAction == 2) && (!this.isPlayer)) {
          this.actionStartTick -= actionCosts[this.currentAction];
          PowerBabe.world.leadActor.actionStartTick -= actionCosts[this.currentAction];
        }
        else {
          // Action 2 blinks between standSideAnim and headAnim every 4 ticks; other actions step
          // through their frames instead.
          if (this.currentAction == 2) {
            if (tick % 4 == 0) {
              if (this.currentAnim.equals(this.standSideAnim))
                this.currentAnim = this.headAnim;
              else {
                this.currentAnim = this.standSideAnim;
              }
            }
          }
          else {
            if (tick % 4 == 0) {
              this.currentAnim.frame += 1;
              this.currentAnim.frame %= this.currentAnim.frameCount;
            }
          }
          if (this.currentAction == 5) {
            // The bubble drifts toward the target actor: the direction is -1 when this actor
            // stands to its right.
            if (this.posX > PowerBabe.world.targetActor.posX)
              this.bubbleDirection = -1;
            else {
              this.bubbleDirection = 1;
            }
            // bubbleDrift grows by 1 every 2 ticks and sets how far the player's mood bubble drifts
            // sideways. The bubble hides once bubbleDrift passes 24.
            if (this.isPlayer) {
              if (tick % 2 == 0) {
                this.bubbleDrift += 1;
              }
              if (this.bubbleDrift > 24)
                this.showBubble = false;
            }
          }
        }
      }
      else
      {
        // Ending the action lifts the world.finished block on unforced sendPosition calls and
        // hides the bubble.
        PowerBabe.world.finished = false;
        this.showBubble = false;
        this.bubbleDrift = 12;

        // On the player's side, the active actor receives the emotionLevel that setAction computed
        // for it.
        if (this.isPlayer) {
          PowerBabe.world.activeActor.patience = PowerBabe.world.activeActor.emotionLevel;
        }

        // With the stored "popup" value non-zero, the result is shown, counting as success when
        // the new patience is at least 40. With it zero, the player's side returns to state 100
        // and clears the active actor.
        if ((PowerBabe.world.screenState != 102) && (GameResources.decodeRecordInt("popup") != 0))
        {
          PowerBabe.world.showActionResult(PowerBabe.world.activeActor.emotionLevel >= 40, PowerBabe.world.activeActor.lastAction);
          PowerBabe.world.rivalDone = true;
        } else if ((GameResources.decodeRecordInt("popup") == 0) && (PowerBabe.world.pendingEvent != 280) && (this.isPlayer))
        {
          PowerBabe.world.screenState = 100;
          PowerBabe.world.activeActor = null;
        }

        // pendingAction is usually -1 here, because applyPendingAction cleared it when the action
        // began.
        this.actionStartTick = -1;
        this.currentAction = this.pendingAction;
        updateFacing();

        if ((PowerBabe.world.screenState != 102) && (GameResources.decodeRecordInt("popup") != 0))
          PowerBabe.world.screenState = 102;
      }
    }
  }

  /**
   * Non-player mood logic, chosen by patience band. Under 10 the level may end or a cornered pair
   * may reset. 10-19 chases or angers, 20-29 approaches or wanders, and 30-39 and 40+ mostly just
   * set the status bubble. Most endings require world.rivalDone to be false.
   */
  private void decideBehavior(int tick) {
    if ((this.isPlayer) || (PowerBabe.world.pendingEvent >= 200)) {
      return;
    }
    // Under 10 patience, a cornered pair recovers. Otherwise certain pairings or moods end the
    // level by filling the rivals list and raising event 280.
    if (this.patience < 10)
    {
      // Both sides of a cornered pair go back to 49 and drop all mood flags and their mutual link.
      if (this.isCornered)
      {
        this.patience = 49;
        clearFlags();
        if (this.target != null) {
          this.target.patience = 49;
          this.target.clearFlags();
          this.target.target = null;
          this.target = null;
        }
      }
      else if ((this.isChasing) && (this.target != null) && 
        (((this.isElite) && ((this.target == PowerBabe.world.roseActor) || (this.target == PowerBabe.world.spareActor))) || (((this == PowerBabe.world.roseActor) || (this == PowerBabe.world.spareActor)) && (this.target == PowerBabe.world.kittyActor) && (!PowerBabe.world.rivalDone))))
      {
        // A chase between an elite and rose or the spare ends the level. So does a chase between
        // rose or the spare and kitty, when rivalDone is false. Either way kitty and kitty's
        // target are listed as rivals.
        PowerBabe.world.rivals.addElement(PowerBabe.world.kittyActor);
        PowerBabe.world.rivalLines.addElement(GameResources.strings[85]);

        PowerBabe.world.rivals.addElement(PowerBabe.world.kittyActor.target);
        PowerBabe.world.rivalLines.addElement(GameResources.strings[86]);
        PowerBabe.world.dialogText = GameResources.strings[87];

        PowerBabe.world.resetLevel(false);
        PowerBabe.world.pendingEvent = 280;
      }
      else if ((this == PowerBabe.world.annaActor) && (this.target == PowerBabe.world.leadActor))
      {
        if (!PowerBabe.world.rivalDone) {
          PowerBabe.world.rivals.addElement(PowerBabe.world.annaActor);
          PowerBabe.world.rivalLines.addElement(GameResources.strings[88]);
          PowerBabe.world.rivals.addElement(PowerBabe.world.kittyActor);
          PowerBabe.world.rivalLines.addElement(GameResources.strings[89]);
          PowerBabe.world.dialogText = GameResources.strings[90];
          PowerBabe.world.resetLevel(false);
          PowerBabe.world.pendingEvent = 280;
        }
      }
      else if ((this.isAngry) && (this.typeId == 0))
      {
        if (!PowerBabe.world.rivalDone) {
          PowerBabe.world.rivals.addElement(this);
          PowerBabe.world.rivalLines.addElement(GameResources.strings[91]);

          if (PowerBabe.world.roseActor != this)
            PowerBabe.world.rivals.addElement(PowerBabe.world.roseActor);
          else {
            PowerBabe.world.rivals.addElement(PowerBabe.world.spareActor);
          }
          PowerBabe.world.rivalLines.addElement(GameResources.strings[92]);
          PowerBabe.world.dialogText = GameResources.strings[93];

          PowerBabe.world.resetLevel(false);
          PowerBabe.world.pendingEvent = 280;
        }
      }
      else if ((this.isAngry) && (this.typeId == 5))
      {
        if (!PowerBabe.world.rivalDone) {
          PowerBabe.world.rivals.addElement(PowerBabe.world.annaActor);
          PowerBabe.world.rivalLines.addElement(GameResources.strings[94]);

          PowerBabe.world.rivals.addElement(PowerBabe.world.kittyActor);
          PowerBabe.world.rivalLines.addElement(GameResources.strings[95]);
          PowerBabe.world.dialogText = GameResources.strings[96];

          PowerBabe.world.resetLevel(false);
          PowerBabe.world.pendingEvent = 280;
        }
      }
      else {
        // Frame 5 marks the lowest band. Since decay stops at 1, a patience of 1 triggers the
        // endings below for anna, type 2, elites and rose or the spare.
        this.statusBubble.frame = 5;
        if ((this.patience <= 1) && (!PowerBabe.world.rivalDone)) {
          if (this == PowerBabe.world.annaActor) {
            PowerBabe.world.rivals.addElement(PowerBabe.world.annaActor);
            PowerBabe.world.rivalLines.addElement(GameResources.strings[97]);
            PowerBabe.world.rivals.addElement(PowerBabe.world.kittyActor);
            PowerBabe.world.rivalLines.addElement(GameResources.strings[98]);
            PowerBabe.world.dialogText = GameResources.strings[99];
            PowerBabe.world.resetLevel(false);
            PowerBabe.world.pendingEvent = 280;
          } else if (this.typeId == 2) {
            PowerBabe.world.rivals.addElement(this);
            PowerBabe.world.rivalLines.addElement(GameResources.strings[100]);
            PowerBabe.world.dialogText = GameResources.strings[101];
            PowerBabe.world.resetLevel(false);
            PowerBabe.world.pendingEvent = 280;
          } else if (this.isElite) {
            PowerBabe.world.rivals.addElement(this);
            PowerBabe.world.rivalLines.addElement(GameResources.strings[102]);
            PowerBabe.world.dialogText = GameResources.strings[103];
            PowerBabe.world.resetLevel(false);
            PowerBabe.world.pendingEvent = 280;
          } else if ((this == PowerBabe.world.roseActor) || (this == PowerBabe.world.spareActor)) {
            PowerBabe.world.rivals.addElement(this);
            PowerBabe.world.rivalLines.addElement(GameResources.strings[104]);
            PowerBabe.world.dialogText = GameResources.strings[105];
            PowerBabe.world.resetLevel(false);
            PowerBabe.world.pendingEvent = 280;
          }
        }
      }
    }
    else if (this.patience < 20) {
      // 10-19: these types, and any stunned actor, chase.
      if ((this.typeId == 3) || (this.typeId == 1) || (this.typeId == 7) || (this.typeId == 4) || ((this.typeId == 5) && (this.isElite)) || (this.isStunned))
      {
        showChaseBubble();
        handleChase(tick);
      }
      else if ((this.typeId == 6) || (this.typeId == 2)) {
        // Types 6 and 2 drop straight to 9 unless cornered, so on the next tick they are handled
        // in the lowest band.
        if (!this.isCornered)
          this.patience = 9;
      }
      else {
        // The remaining types, 0 and non-elite 5, turn angry. An approach in progress is dropped,
        // and a type 0 also pushes a non-elite target down to 9.
        this.statusBubble.frame = 6;

        if (this.isAlerted) {
          if ((this.typeId == 0) && (!this.target.isElite)) {
            this.target.patience = 9;
          }
          this.isAlerted = false;
          this.hasAnnoyed = false;
        }
        handleAnger(tick);
      }
    }
    else if (this.patience < 30) {
      // 20-29: types 0 and non-elite 5 approach a target. Others, when idle, wander to a random
      // route point every 350 ticks.
      if ((this.typeId == 0) || ((this.typeId == 5) && (!this.isElite)))
      {
        this.statusBubble.frame = 0;
        handleApproach(tick);
      } else {
        showWanderBubble();
        if ((!this.isMoving) && (tick % 350 == 0))
          walkToRandomRoutePoint();
      }
    }
    else if (this.patience < 40) {
      // 30-39: elite type 5 and type 3 are clamped to 29 and type 7 to 19, so these never stay in
      // this band; the rest just show frame 2.
      if (((this.typeId == 5) && (this.isElite)) || (this.typeId == 3)) {
        this.patience = 29;
        showWanderBubble();
      }
      else if (this.typeId == 7) {
        this.patience = 19;
        showChaseBubble();
      }
      else {
        this.statusBubble.frame = 2;
      }

    }
    else if (this.patience >= 40)
      this.statusBubble.frame = 4;
    // Runs for every band, so the focus actor is re-checked on each tick.
    registerFocus();
  }

  /**
   * Starts pendingAction at startTick. Action 2 also stops movement and shows headAnim at frame
   * 0, repositioned at once so the sprite swap lands at the right offset.
   */
  private void applyPendingAction(int startTick)
  {
    if (this.pendingAction == -1) {
      return;
    }
    if (this.pendingAction == 2) {
      this.isMoving = false;
      this.currentAnim = this.headAnim;
      this.currentAnim.frame = 0;
      updateFacing();
      this.currentAnim.setPosition(this.posX - PowerBabe.world.tileMap.cameraX - (this.currentAnim.clipWidth >> 1), this.posY - PowerBabe.world.tileMap.cameraY - (this.currentAnim.clipHeight >> 1));
    }

    this.currentAction = this.pendingAction;
    this.pendingAction = -1;
    this.actionStartTick = startTick;
  }

  /**
   * Picks a list from 0 to 3 at random; abs of nextInt() % 4 is 0-3, so list E (kind 4) is never
   * chosen here.
   */
  private void walkToRandomRoutePoint() {
    short[] dest = nextRoutePoint(Math.abs(PowerBabe.world.random.nextInt() % 4));
    sendPosition(dest, 0, false);
  }

  /**
   * Nominates the actor the world should focus on: any actor under 10 patience, or an elite under
   * 30. An elite always takes focus; a non-elite takes it when there is none, or when the current
   * focus is a non-elite with more patience (for example, 7 replaces 9).
   */
  private void registerFocus() {
    if ((this.patience < 10) || ((this.isElite) && (this.patience < 30)))
    {
      if (this.isElite) {
        PowerBabe.world.focusActor = this;
      }
      else if (PowerBabe.world.focusActor == null) {
        PowerBabe.world.focusActor = this;
      }
      else if ((PowerBabe.world.focusActor.patience > this.patience) && (!PowerBabe.world.focusActor.isElite))
        PowerBabe.world.focusActor = this;
    }
  }

  /**
   * Non-players face the lead; the player faces the active actor, if there is one. Setting facingY
   * to -100 makes a later stop pick standSideAnim by facingX rather than standUpAnim or standDownAnim.
   */
  private void updateFacing()
  {
    if (!this.isPlayer)
    {
      if (this.posX - PowerBabe.world.leadActor.posX <= 0)
        this.facingX = 1;
      else {
        this.facingX = -1;
      }
      this.facingY = -100;
    }
    else {
      if (PowerBabe.world.activeActor != null)
      {
        if (this.posX - PowerBabe.world.activeActor.posX <= 0)
          this.facingX = 1;
        else {
          this.facingX = -1;
        }
        this.facingY = -100;
      }
    }
  }

  /**
   * Approach mood, reached only by types 0 and 5. The first call picks a target and walks to it.
   * Later calls re-walk at ticks 5, 25, 45 and so on while stopped out of range; once in range,
   * the actor shows its annoyed line once and becomes the active actor.
   */
  private void handleApproach(int tick)
  {
    if (this == PowerBabe.world.activeActor) {
      return;
    }
    if (!this.isAlerted) {
      this.isAlerted = true;

      // Type 0 goes for whichever of anna and kitty has less patience, kitty on a tie; type 5
      // always goes for kitty.
      if (this.typeId == 0) {
        if (PowerBabe.world.annaActor.patience < PowerBabe.world.kittyActor.patience)
          this.target = PowerBabe.world.annaActor;
        else {
          this.target = PowerBabe.world.kittyActor;
        }
      }
      if (this.typeId == 5) {
        this.target = PowerBabe.world.kittyActor;
      }
      moveNearTarget(this.target, false);
      return;
    }

    if (this.target == null) {
      return;
    }
    // Range 40 means under 20 pixels across and under 40 down, measured between screen corners.
    if ((!this.isMoving) && (!isNear(this.target.screenX, this.target.screenY, 40)) && ((tick + 15) % 20 == 0))
    {
      moveNearTarget(this.target, false);
      return;
    }

    // In range, with no dialog or interaction open and popups on, the line keyed
    // "proactiveAnnoyed-" plus displayName is shown once. The lead is stopped unless it has an
    // action queued.
    if ((isNear(this.target.screenX, this.target.screenY, 40)) && (PowerBabe.world.screenState != 102) && (!this.hasAnnoyed) && (PowerBabe.world.targetActor == null) && (PowerBabe.world.activeActor == null) && (GameResources.decodeRecordInt("popup") != 0))
    {
      this.hasAnnoyed = true;
      PowerBabe.world.activeActor = this;
      PowerBabe.world.screenState = 102;
      GameResources.loadStringFile(this.displayName + ".txt", false, "proactiveAnnoyed-" + this.displayName, 2000);

      PowerBabe.world.showText(GameResources.lookupString("proactiveAnnoyed-" + this.displayName));
      if (PowerBabe.world.leadActor.pendingAction == -1)
        PowerBabe.world.leadActor.resetState();
    }
  }

  private void showChaseBubble()
  {
    this.statusBubble.frame = 3;
  }

  /**
   * Anger mood for types 0 and non-elite 5. Type 0 targets rose, or the spare when it is rose
   * itself; type 5 targets the lead. Re-walking uses range 80 on an 80-tick beat (ticks 75, 155,
   * …), while the dialog needs range 40, so between those two ranges the actor neither moves nor
   * speaks.
   */
  private void handleAnger(int tick)
  {
    if (this == PowerBabe.world.activeActor) {
      return;
    }
    if (!this.isAngry) {
      this.isAngry = true;

      if (this.typeId == 0) {
        if (this != PowerBabe.world.roseActor)
          this.target = PowerBabe.world.roseActor;
        else {
          this.target = PowerBabe.world.spareActor;
        }
      }
      if (this.typeId == 5) {
        this.target = PowerBabe.world.leadActor;
      }
      moveNearTarget(this.target, false);
      return;
    }

    if (this.target == null) {
      return;
    }
    if ((!this.isMoving) && (!isNear(this.target.screenX, this.target.screenY, 80)) && ((tick + 5) % 80 == 0))
    {
      moveNearTarget(this.target, false);
      return;
    }

    if ((isNear(this.target.screenX, this.target.screenY, 40)) && (PowerBabe.world.screenState != 102) && (!this.hasMadAnnoy) && (PowerBabe.world.targetActor == null) && (PowerBabe.world.activeActor == null) && (GameResources.decodeRecordInt("popup") != 0))
    {
      this.hasMadAnnoy = true;
      PowerBabe.world.activeActor = this;
      PowerBabe.world.screenState = 102;
      GameResources.loadStringFile(this.displayName + ".txt", false, "proactiveMad-" + this.displayName, 2000);

      PowerBabe.world.showText(GameResources.lookupString("proactiveMad-" + this.displayName));
      if (PowerBabe.world.leadActor.pendingAction == -1)
        PowerBabe.world.leadActor.resetState();
    }
  }

  private void showWanderBubble()
  {
    this.statusBubble.frame = 1;
  }

  /**
   * Shows a one-time warning, then runs the chase. Types 1 and 3 go after kitty when kitty's
   * patience is 40 or less and kitty is not the target actor. Otherwise they go after anna, if
   * anna is not already moveListOpen.
   */
  private void handleChase(int tick) {
    if (this == PowerBabe.world.activeActor) {
      return;
    }
    // The warning runs once per actor, only with popups on and no interaction open. Its text
    // depends on whether typeId is above 3 and on elite status.
    if ((PowerBabe.world.screenState != 102) && (!this.isWarned) && (PowerBabe.world.targetActor == null) && (PowerBabe.world.activeActor == null) && (GameResources.decodeRecordInt("popup") != 0))
    {
      this.isWarned = true;
      PowerBabe.world.activeActor = this;

      if (this.typeId <= 3) {
        PowerBabe.world.screenState = 102;
        PowerBabe.world.showText(GameResources.strings[111]);
      }
      if (this.typeId > 3) {
        PowerBabe.world.screenState = 102;
        if (!this.isElite)
          PowerBabe.world.showText(GameResources.strings[109]);
        else {
          PowerBabe.world.showText(GameResources.strings[110]);
        }
      }
      if (PowerBabe.world.leadActor.pendingAction == -1)
        PowerBabe.world.leadActor.resetState();
    }
    // Types 1 and 3 pick a target once: kitty when her patience is 40 or less, otherwise anna when
    // she is free. If neither is available they try again on the next tick.
    if ((this.typeId == 1) || (this.typeId == 3)) {
      if (!this.isChasing) {
        if ((PowerBabe.world.kittyActor.patience <= 40) && (PowerBabe.world.targetActor != PowerBabe.world.kittyActor)) {
          this.isChasing = true;
          this.target = PowerBabe.world.kittyActor;
          moveNearTarget(this.target, false);
        }
        else if ((!PowerBabe.world.annaActor.isChasing) && (PowerBabe.world.targetActor != PowerBabe.world.annaActor)) {
          this.isChasing = true;
          this.target = PowerBabe.world.annaActor;
          moveNearTarget(this.target, false);
        }
      }
      else {
        if (this.target == null) {
          return;
        }
        if ((!this.isMoving) && (!isNear(this.target.screenX, this.target.screenY, 40)) && (tick % 20 == 0))
        {
          moveNearTarget(this.target, false);
          return;
        }
        // The target is caught when this actor has stopped within range 40 and the target is not
        // the world's target actor.
        if ((!this.isMoving) && (isNear(this.target.screenX, this.target.screenY, 40)) && (PowerBabe.world.targetActor != this.target))
        {
          // A target that is calm (40 or more, other than anna) or already stunned is not stunned
          // again. Only a stunned anna held by another chaser ends the level, putting this chaser
          // at 9 and the other of rose and the spare at 5.
          if (((this.target.patience >= 40) && (this.target != PowerBabe.world.annaActor)) || (this.target.isStunned))
          {
            if ((this.target == PowerBabe.world.annaActor) && (this.target.isStunned) && (this.target.target != this) && (!PowerBabe.world.rivalDone))
            {
              this.patience = 9;
              PowerBabe.world.rivals.addElement(this);
              PowerBabe.world.rivalLines.addElement(GameResources.strings[106]);

              if (this == PowerBabe.world.roseActor) {
                PowerBabe.world.rivals.addElement(PowerBabe.world.spareActor);
                PowerBabe.world.spareActor.isStunned = false;
                PowerBabe.world.spareActor.patience = 5;
                PowerBabe.world.rivalLines.addElement(GameResources.strings[107]);
              } else {
                PowerBabe.world.rivals.addElement(PowerBabe.world.roseActor);
                PowerBabe.world.roseActor.isStunned = false;
                PowerBabe.world.roseActor.patience = 5;
                PowerBabe.world.rivalLines.addElement(GameResources.strings[107]);
              }
              PowerBabe.world.dialogText = GameResources.strings[108];
              PowerBabe.world.resetLevel(false);
              PowerBabe.world.pendingEvent = 280;
            }

          }
          else
          {
            // Otherwise the target is stunned. Patience above 10 is lowered to 19 so it enters the
            // chase band, and the target drops its own moods for a link back to this chaser.
            // Catching anna also corners both at 19.
            if (this.target.patience > 10) {
              this.target.patience = 19;
            }
            this.target.isStunned = true;
            this.target.isWarned = true;

            if (this.target == PowerBabe.world.annaActor) {
              this.target.patience = 19;
              this.patience = 19;
              this.target.isCornered = true;
              this.isCornered = true;
            }

            this.target.target = this;
            this.target.isAngry = false;
            this.target.hasMadAnnoy = false;
            this.target.isAlerted = false;
            this.target.hasAnnoyed = false;

            this.target.target = this;
          }
        }
      }
    }
    // Types 7, 5 and 4 start a chase once, unless stunned. Non-elites go for the lead; elites go
    // for rose, or else the spare, skipping any that is type 0 or the target actor. If neither
    // fits, the chase flag is set and the old target is kept.
    if ((this.typeId == 7) || (this.typeId == 5) || (this.typeId == 4))
      if ((!this.isChasing) && (!this.isStunned))
      {
        this.isChasing = true;
        if (!this.isElite) {
          this.target = PowerBabe.world.leadActor;
          moveNearTarget(this.target, false);
        } else if ((PowerBabe.world.roseActor.typeId != 0) && (PowerBabe.world.targetActor != PowerBabe.world.roseActor)) {
          this.target = PowerBabe.world.roseActor;
          moveNearTarget(this.target, false);
        } else if ((PowerBabe.world.spareActor.typeId != 0) && (PowerBabe.world.targetActor != PowerBabe.world.spareActor)) {
          this.target = PowerBabe.world.spareActor;
          moveNearTarget(this.target, false);
        }

      }
      else
      {
        if (this.target == null) {
          return;
        }
        // Once chasing, they re-walk every 20 ticks unless stunned.
        if ((!this.isMoving) && (!isNear(this.target.screenX, this.target.screenY, 40)) && (tick % 20 == 0) && (!this.isStunned))
        {
          moveNearTarget(this.target, false);
          return;
        }
        // Catching a target other than the lead that is not yet stunned makes it chase back,
        // stunned at 19 and linked to this actor.
        if ((!this.isMoving) && (isNear(this.target.screenX, this.target.screenY, 40)) && (this.target != PowerBabe.world.leadActor) && (!this.target.isStunned))
        {
          this.target.isChasing = true;
          this.target.isStunned = true;
          this.target.isWarned = true;

          this.target.isAngry = false;
          this.target.hasMadAnnoy = false;
          this.target.isAlerted = false;
          this.target.hasAnnoyed = false;

          this.target.patience = 19;
          this.target.target = this;
        }
      }
  }

  /**
   * Walks the found path one node at a time. At the last node the path is dropped: a free
   * destination stops the actor, and an occupied one starts a search outward for a free spot and a
   * new path to it. Steering fixes x first, to within 1 pixel, then y exactly.
   */
  private void followPath() {
    if ((this.pathNodes.size() == 0) || (this.pathNodes.elementAt(this.pathNodes.size() - 1) == null)) {
      return; }
    // For a new path, the start node becomes current and the node after it becomes the target.
    if (this.currentNode == null) {
      this.isBlocked = false;
      this.currentNode = ((PathNode)this.pathNodes.elementAt(this.pathIndex));
      if (this.pathIndex >= 1) {
        this.pathIndex -= 1;
        updatePathNode();
      }
    }

    // Reaching the target box moves on to the next node; going below index 0 ends the walk.
    if (this.pathBox.intersects(this.targetBox)) {
      this.pathIndex -= 1;
      if (this.pathIndex < 0) {
        this.pathNodes.removeAllElements();
        this.pathNodes.ensureCapacity(100);
        this.currentNode = null;
        this.targetNode = null;

        // The final box is checked against walls, map edges and other actors' foot strips.
        if (!collides(this.targetBox, true))
        {
          updateFacing();
          setTargetPosition(-100, -100);
          return;
        }

        this.scratchBox.left = this.targetBox.left;
        this.scratchBox.top = this.targetBox.top;
        this.scratchBox.width = this.targetBox.width;
        this.scratchBox.height = this.targetBox.height;

        // Destination is blocked: probe outward in growing steps for a free spot.
        int lap = 0;
        int delta = 1;
        while (true)
        {
          // Probes shift the box by 10 × delta pixels per step: four steps right, four left, four
          // down, then four up, with delta growing after each up-step. From offset (0, 0) the
          // first round tests x +10…+40, back to 0, then y +10…+40, then y 30, 10, -20 and -60;
          // the next round starts with delta 5. The loop ends only when a free spot is found.
          for (lap = 0; lap < 4; lap++) {
            for (int step = 0; step < 4; step++)
            {
              if (lap == 0) {
                this.scratchBox.left += 10 * delta;
              }
              if (lap == 1) {
                this.scratchBox.left -= 10 * delta;
              }
              if (lap == 2) {
                this.scratchBox.top += 10 * delta;
              }
              if (lap == 3) {
                this.scratchBox.top -= 10 * delta;
                delta++;
              }

              // The free spot becomes a forced new destination, searched from the current
              // position.
              if (!collides(this.scratchBox, true)) {
                short[] point = new short[2];
                point[0] = (short)this.scratchBox.left;
                point[1] = (short)this.scratchBox.top;
                sendPosition(point, 0, true);
                return;
              }
            }
          }
        }

      }

      updatePathNode();
    }

    // The horizontal error has a 1-pixel tolerance and is corrected first; vertical steering
    // starts only once x is lined up.
    int dx = this.targetBox.left - this.pathBox.left;
    int dy = this.targetBox.top - this.pathBox.top;

    if (Math.abs(dx) > 1) {
      if (dx < 0) {
        setTargetPosition(-1, -100);
      }
      if (dx > 0) {
        setTargetPosition(1, -100);
      }
    } else if (Math.abs(dy) > 0) {
      if (dy < 0) {
        setTargetPosition(-100, 0);
      }
      if (dy > 0)
        setTargetPosition(-100, 2);
    }
  }

  /**
   * Targets node pathIndex. Cell (col, row) maps to a box at (col × 10 + 3, row × 10 + 3); for
   * example, cell (20, 7) gives (203, 73).
   */
  private void updatePathNode()
  {
    this.targetNode = ((PathNode)this.pathNodes.elementAt(this.pathIndex));
    this.targetBox.left = (this.targetNode.col * 10 + 3);
    this.targetBox.top = (this.targetNode.row * 10 + 3);
  }

  /**
   * Moves 3 pixels along each active steering axis, then rebuilds the path and hit boxes from the
   * new position. Collisions are checked only for the player, only when it has no path, and only
   * outside event 280; movement along a path is not collision-checked here.
   */
  private void updatePosition() {
    int nx = this.posX;
    int ny = this.posY;

    if (this.targetX != -100) {
      nx = this.posX + this.targetX * 3;
    }
    if (this.targetY == 0) {
      ny = this.posY - 3;
    }
    if (this.targetY == 2) {
      ny = this.posY + 3;
    }

    updateCollisionBox(nx, ny);

    if ((this.isPlayer) && (this.pathNodes.size() == 0) && (PowerBabe.world.pendingEvent != 280))
      checkPathFree();
    if (!this.isBlocked) {
      this.posX = nx;
      this.posY = ny;
    }
    // pathBox starts 15 pixels above the sprite bottom, with its left edge 5 pixels left of
    // centre.
    this.pathBox.left = (this.posX - 5);
    this.pathBox.top = (this.posY - 15 + (this.currentAnim.clipHeight >> 1));

    this.hitBox.left = (this.posX - (this.hitBox.width >> 1));
    this.hitBox.top = (this.posY - (this.currentAnim.clipHeight >> 1));
  }

  /**
   * Tests the foot strip of the intended position against walls, map edges and other actors.
   */
  private void checkPathFree() {
    this.isBlocked = collides(this.collisionBox, true);
  }

  /**
   * Builds the foot strip for a proposed centre (x, y). It is 20 pixels narrower than hitBox and
   * centred on x, because >> applies after the subtraction; it is 2 pixels tall, three quarters of
   * hitBox height below the sprite top, and 8 pixels lower unless facing up. For example, a hitBox
   * 40 wide gives a 20-wide strip starting at x - 10.
   */
  private void updateCollisionBox(int x, int y) {
    this.collisionBox.left = (x - (this.hitBox.width - 20 >> 1));
    this.collisionBox.width = (this.hitBox.width - 20);
    this.collisionBox.height = 2;
    this.collisionBox.top = (y - (this.currentAnim.clipHeight >> 1) + (this.hitBox.height >> 2) * 3);
    if (this.facingY != 0) {
      this.collisionBox.top += 8;
    }

  }

  /**
   * Draws the sprite, then either the non-player status bubble or the player's action progress
   * bar. Next comes the name label while -200 < pendingEvent < 280, then the player's mood bubble,
   * shifted sideways by bubbleDirection × bubbleDrift.
   */
  public final void draw(Graphics g)
  {
    // update placed the sprite before updateActions could swap it during action 2, so a running
    // action places the current sprite again here.
    if (this.currentAction > 0) {
      this.currentAnim.setPosition(this.posX - PowerBabe.world.tileMap.cameraX - (this.currentAnim.clipWidth >> 1), this.posY - PowerBabe.world.tileMap.cameraY - (this.currentAnim.clipHeight >> 1));
    }

    this.currentAnim.draw(g);
    if (PowerBabe.world.pendingEvent < 200) {
      if (!this.isPlayer) {
        g.setColor(255, 255, 255);

        // Centred over the sprite, with a 5-pixel gap above it.
        int left = this.screenX - (this.statusBubble.clipWidth >> 1) + (this.currentAnim.clipWidth >> 1);
        int top = this.screenY - this.statusBubble.clipHeight - 5;
        this.statusBubble.setPosition(left, top);

        this.statusBubble.draw(g);
      }
      else if ((this.currentAction != 0) && (this.currentAction != -1)) {
        // Progress bar beside the sprite, comparing the elapsed ticks with the action's cost.
        GameMenu.drawSegmentBar(g, this.screenX + (this.currentAnim.clipWidth >> 1) + 2, 
          this.screenY, 
          20, 
          PowerBabe.world.frameTick - this.actionStartTick, 
          actionCosts[this.currentAction], 16775142, 10127976);
      }
    }

    if ((PowerBabe.world.pendingEvent > -200) && (PowerBabe.world.pendingEvent < 280))
    {
      g.setColor(16777215);
      g.setFont(PowerBabe.getMediumFont());

      int left = this.screenX - (g.getFont().stringWidth(this.localizedName) >> 1) + (this.currentAnim.clipWidth >> 1);
      int top = this.screenY - g.getFont().getHeight();

      // The player shows a fixed label under its feet; others show their localized name above the
      // head.
      if (this.isPlayer) {
        int top1 = this.screenY + this.currentAnim.clipHeight;
        int left1 = this.screenX - (g.getFont().stringWidth(GameResources.strings[41]) >> 1) + (this.currentAnim.clipWidth >> 1);
        g.drawString(GameResources.strings[41], left1, top1, 0);
      }
      else {
        g.drawString(this.localizedName, left, top, 0);
      }
    }

    if ((this.showBubble) && (this.isPlayer))
    {
      // The world's mood sprite is set to frame 3 on every draw before it is placed 11 pixels
      // above the centre.
      PowerBabe.world.moodSprite.frame = 3;
      PowerBabe.world.moodSprite.setPosition(this.posX - PowerBabe.world.tileMap.cameraX + this.bubbleDirection * this.bubbleDrift - (PowerBabe.world.moodSprite.clipWidth >> 1), this.posY - PowerBabe.world.tileMap.cameraY - 11);
      PowerBabe.world.moodSprite.draw(g);
    }
  }

  /**
   * Blinks a marker above the actor's head, drawn on the first 3 of every 6 frames.
   */
  public final void drawMarker(Graphics g) {
    if (PowerBabe.world.frameCount % 6 < 3)
    {
      GameMenu.bobbleSprite.setPosition(this.posX - PowerBabe.world.tileMap.cameraX - 2, this.posY - PowerBabe.world.tileMap.cameraY - (this.currentAnim.clipHeight >> 1) - 5);

      GameMenu.bobbleSprite.draw(g);
    }
  }

  /**
   * Draws the world's portrait sprite with its frame set to typeId, so each call overwrites that
   * sprite's frame and position.
   */
  public final void drawPortrait(Graphics g, int x, int y) {
    PowerBabe.world.portrait.frame = this.typeId;
    PowerBabe.world.portrait.setPosition(x, y);
    PowerBabe.world.portrait.draw(g);
  }

  /**
   * Ignored during a timed action. (-100, -100) stops the actor and picks a standing sprite from
   * the last facing, where facingY 0 or 2 overrides the horizontal choice with standUpAnim or
   * standDownAnim. Any other pair sets the facing and a walk sprite.
   */
  public final void setTargetPosition(int x, int y) {
    if ((this.currentAction != -1) && (this.currentAction != 0)) {
      return;
    }
    this.targetX = x;
    this.targetY = y;

    this.isMoving = true;

    if ((x == -100) && (y == -100)) {
      this.isMoving = false;

      if (this.facingX == -1) {
        this.currentAnim = this.standSideAnim;
        this.currentAnim.transform = 2;
      }
      if (this.facingX == 1) {
        this.currentAnim = this.standSideAnim;
        this.currentAnim.transform = 0;
      }
      if (this.facingY == 0) {
        this.currentAnim = this.standUpAnim;
      }
      if (this.facingY == 2) {
        this.currentAnim = this.standDownAnim;
      }
      return;
    }

    this.facingX = x;
    this.facingY = y;
    // A pair that matches none of the four walk directions sets the facing but leaves the current
    // sprite unchanged.
    if (x == -100) {
      if (y == 0) {
        this.currentAnim = this.walkUpAnim;
      }
      if (y == 2) {
        this.currentAnim = this.walkDownAnim;
      }
    } else if (y == -100)
      if (x == -1) {
        this.currentAnim = this.walkSideAnim;
        this.currentAnim.transform = 2;
      } else {
        this.currentAnim = this.walkSideAnim;
        this.currentAnim.transform = 0;
      } 
  }

  /**
   * Applies a menu action. It handles 12 as a close, releases mood links, computes emotionLevel
   * from the patience bracket and the action, then queues timed actions or walks for this actor
   * and the lead. Actions 0-2, 6 and 8-11 read world.targetActor's position, so it must be set.
   */
  public final void setAction(int action) { this.lastAction = action;

    // 12 closes the interaction without touching moods or patience; lastAction still records it.
    if (action == 12) {
      PowerBabe.world.moveListOpen = false;
      PowerBabe.world.finished = false;
      PowerBabe.world.targetActor = null;
      PowerBabe.world.activeActor = null;
      PowerBabe.world.screenState = 100;
      return;
    }

    // Any other action frees a cornered pair on both sides.
    if (this.isCornered) {
      this.isCornered = false;
      this.target.isCornered = false;
    }

    // A stunned kitty caught by rose or the spare releases the chaser at 9 and clears the stun on
    // both.
    if ((this.isStunned) && (this == PowerBabe.world.kittyActor)) {
      if ((this.target != null) && ((this.target == PowerBabe.world.roseActor) || (this.target == PowerBabe.world.spareActor)))
      {
        this.target.patience = 9;
        this.target.isChasing = false;
        this.target.isWarned = false;
        this.target.isStunned = false;
        this.isStunned = false;
        this.target.target = null;
      }
    } else if ((this.isStunned) && ((this == PowerBabe.world.roseActor) || (this == PowerBabe.world.spareActor)))
    {
      // A stunned rose or spare drops all moods and links, and a type 2 also falls to 9.
      if (this.typeId == 2) {
        this.patience = 9;
      }

      clearFlags();

      if (this.target != null) {
        this.target.target = null;
      }
      this.target = null;
    }

    // Any remaining chase or stun is unlinked on both sides.
    if ((this.isChasing) || (this.isStunned)) {
      this.isChasing = false;
      this.isWarned = false;
      this.isStunned = false;
      if (this.target != null) {
        this.target.target = null;
        this.target.isStunned = false;
        this.target.isChasing = false;
        this.target.isWarned = false;
      }
      this.target = null;
    }

    if (this.isAlerted) {
      this.isAlerted = false;
      this.hasAnnoyed = false;
      this.target.target = null;
      this.target = null;
    }

    if (this.isAngry) {
      this.isAngry = false;
      this.hasMadAnnoy = false;
      this.target.target = null;
      this.target = null;
    }

    // Rounds patience down to its bracket and caps it at 40; for example, 37 gives 30 and 49 gives
    // 40.
    int patienceBracket = (this.patience - this.patience % 10);

    if (patienceBracket > 40) {
      patienceBracket = 40;
    }
    try
    {
      byte[] brackets;
      byte[] emotionTable = null;

      if ((this.isElite) || (this.typeId < 4))
        brackets = baseLevelsA[this.typeId];
      else {
        brackets = baseLevelsB[this.typeId];
      }

      switch (this.typeId) {
      case 0:
        emotionTable = tableTypeZero;
        break;
      case 1:
        emotionTable = tableTypeOne;
        break;
      case 2:
        emotionTable = tableTypeTwo;
        break;
      case 3:
        emotionTable = tableTypeThree;
        break;
      case 5:
        if (this.isElite) {
          emotionTable = tableTypeFiveAlt;
        }
        else
          emotionTable = tableTypeFive;
        break;
      case 4:
        if (this.isElite) {
          emotionTable = tableTypeFourAlt;
        }
        else
          emotionTable = tableTypeFour;
        break;
      case 6:
        if (this.isElite) {
          emotionTable = tableTypeSixAlt;
        }
        else
          emotionTable = tableTypeSix;
        break;
      case 7:
        if (this.isElite) {
          emotionTable = tableTypeSevenAlt;
        }
        else {
          emotionTable = tableTypeSeven;
        }
        break;
      }
      // Each matching bracket overwrites emotionLevel, so a repeated bracket uses its last
      // position and a missing one keeps the previous value. For example, type 1 at patience 15
      // matches bracket 10 at positions 3 and 4 and reads tableTypeOne[4 × 6 + action]; type 2 at
      // 15 has no bracket 10.
      for (int index = 0; index < brackets.length; index++) {
        if (brackets[index] == patienceBracket) {
          this.emotionLevel = emotionTable[(index * levelStride[this.typeId] + action)];
        }
      }

      // Repeating the same action three times in a row may fall flat.
      if ((action != 5) && (action != 7) && (action == this.recentActions[0]) && (action == this.recentActions[1]) && (this.patience > 10) && (PowerBabe.world.random.nextInt() % 2 == 0))
      {
        // A repeat counts only above patience 10, for actions other than 5 and 7, and when nextInt
        // is even, about half the time. Non-elites drop to 9; elites lose 10, and a result under
        // 10 becomes 0, so 35 gives 25 and 15 gives 0.
        this.emotionLevel = 9;

        if (this.isElite) {
          this.emotionLevel = (this.patience - 10);
          if (this.emotionLevel < 10)
            this.emotionLevel = 0;
        }
      }
      // The history shifts only when the lookup completed; an exception above skips the shift.
      this.recentActions[1] = this.recentActions[0];
      this.recentActions[0] = (byte)action;
    }
    catch (Exception it) {
    }
    // Queued values are actionCosts indices. Actions 0, 1 and 2 queue 4, 5 and 6 for both, after
    // the lead walks up to the target actor when it is out of range 50.
    switch (action) {
    case 0:
      sendAssist(true);
      this.pendingAction = 4;
      PowerBabe.world.leadActor.pendingAction = 4;
      break;
    case 1:
      sendAssist(true);
      this.pendingAction = 5;
      PowerBabe.world.leadActor.pendingAction = 5;
      break;
    case 2:
      sendAssist(true);
      this.pendingAction = 6;
      PowerBabe.world.leadActor.pendingAction = 6;
      break;
    case 3:
      // 3 ends the chase and walks this actor one cell left of rose (when this is anna) or of
      // anna, and the lead one cell right; only the lead queues a timed action, 7. world.finished
      // blocks unforced sendPosition calls meanwhile.
      PowerBabe.world.finished = true;
      this.isChasing = false;
      this.isWarned = false;
      this.target = null;
      short[] points;
      if (this == PowerBabe.world.annaActor) {
        PowerBabe.world.roseActor.resetState();
        points = new short[2];
        points[0] = (short)PowerBabe.world.roseActor.posX;
        points[1] = (short)PowerBabe.world.roseActor.pathBox.top;
        sendPosition(points, -1, true);
        PowerBabe.world.leadActor.sendPosition(points, 1, true);
        PowerBabe.world.leadActor.pendingAction = 7;
      } else {
        PowerBabe.world.annaActor.resetState();
        points = new short[2];
        points[0] = (short)PowerBabe.world.annaActor.posX;
        points[1] = (short)PowerBabe.world.annaActor.pathBox.top;
        sendPosition(points, -1, true);
        PowerBabe.world.leadActor.sendPosition(points, 1, true);
        PowerBabe.world.leadActor.pendingAction = 7;
      }
      break;
    case 4:
      // 4 and 5 walk both to the next point of route list B or A, side by side, and queue 2 or 3.
      short[] point = nextRoutePoint(1);
      sendPosition(point, 0, true);
      PowerBabe.world.leadActor.sendPosition(point, 1, true);
      this.pendingAction = 2;
      PowerBabe.world.leadActor.pendingAction = 2;
      break;
    case 5:
      short[] point5 = nextRoutePoint(0);
      sendPosition(point5, 0, true);
      PowerBabe.world.leadActor.sendPosition(point5, 1, true);
      this.pendingAction = 3;
      PowerBabe.world.leadActor.pendingAction = 3;
      break;
    case 6:
      // Actions 6, 8, 9, 10 and 11 queue lead actions 8, 10, 11, 12 and 13, and give this actor
      // slot 14 with the same cost; for example, action 9 copies cost 22 into slot 14.
      sendAssist(true);
      this.pendingAction = 14;
      PowerBabe.world.leadActor.pendingAction = 8;
      actionCosts[this.pendingAction] = actionCosts[PowerBabe.world.leadActor.pendingAction];
      break;
    case 7:
      // 7 spends one coin and one item to walk both to the next point of route list D and queue
      // lead action 9. Without them, a message is shown when popups are on; otherwise the menu
      // closes.
      if ((PowerBabe.world.totalItems > 0) && (PowerBabe.world.coins > 0)) {
        PowerBabe.world.coins -= 1;
        PowerBabe.world.totalItems -= 1;
        short[] point6 = nextRoutePoint(3);
        sendPosition(point6, 0, true);
        PowerBabe.world.leadActor.sendPosition(point6, 1, true);
        PowerBabe.world.leadActor.pendingAction = 9;
      }
      else if ((PowerBabe.world.screenState != 102) && (GameResources.decodeRecordInt("popup") != 0)) {
        PowerBabe.world.activeActor = PowerBabe.world.leadActor;
        PowerBabe.world.showText(GameResources.strings[69]);
        PowerBabe.world.screenState = 102;
      } else {
        PowerBabe.world.screenState = 100;
      }break;
    case 8:
      sendAssist(true);
      this.pendingAction = 14;
      PowerBabe.world.leadActor.pendingAction = 10;
      actionCosts[this.pendingAction] = actionCosts[PowerBabe.world.leadActor.pendingAction];
      break;
    case 9:
      sendAssist(true);
      this.pendingAction = 14;
      PowerBabe.world.leadActor.pendingAction = 11;
      actionCosts[this.pendingAction] = actionCosts[PowerBabe.world.leadActor.pendingAction];
      break;
    case 10:
      sendAssist(true);
      this.pendingAction = 14;
      PowerBabe.world.leadActor.pendingAction = 12;
      actionCosts[this.pendingAction] = actionCosts[PowerBabe.world.leadActor.pendingAction];
      break;
    case 11:
      sendAssist(true);
      this.pendingAction = 14;
      PowerBabe.world.leadActor.pendingAction = 13;
      actionCosts[this.pendingAction] = actionCosts[PowerBabe.world.leadActor.pendingAction];
    }
  }

  /**
   * Walks the lead one cell to the right of the target actor's feet, unless this actor is already
   * within range 50 of it (under 25 pixels across and under 45 down).
   */
  private void sendAssist(boolean force)
  {
    if (!isNear(PowerBabe.world.targetActor.screenX, PowerBabe.world.targetActor.screenY, 50))
    {
      PowerBabe.world.leadActor.sendPosition(new short[] { (short)PowerBabe.world.targetActor.posX, (short)PowerBabe.world.targetActor.pathBox.top }, 1, force);
    }
  }

  /**
   * Sends this actor next to the target, trying spots beside the target's feet that are free of
   * walls and actors. If none is free, it heads for the target's own spot. Does nothing while
   * world.moveListOpen is set.
   */
  private void moveNearTarget(Character target, boolean force)
  {
    if (PowerBabe.world.moveListOpen) {
      return;
    }
    Rect testBox = new Rect(10, 10);
    // Candidate 10 × 10 boxes are tried in order: 10 pixels left of the target's x at its foot-box
    // top, then the target's x 10 below, then 10 above. A spot must be clear of walls, map edges,
    // other actors' foot strips and every actor's hit box, this one's included.
    for (int lap = 1; lap < 4; lap++) {
      testBox.top = target.pathBox.top;
      testBox.left = target.posX;

      for (int step = 0; step < 4; step++)
      {
        if (lap == 0) {
          testBox.left = (target.posX + 10);
        }
        if (lap == 1) {
          testBox.left = (target.posX - 10);
        }
        if (lap == 2) {
          testBox.top = (target.pathBox.top + 10);
        }
        if (lap == 3) {
          testBox.top = (target.pathBox.top - 10);
        }

        if ((!collides(testBox, true)) && (!collidesWithAnyActor(testBox))) {
          short[] point = new short[2];
          point[0] = (short)testBox.left;
          point[1] = (short)testBox.top;
          sendPosition(point, 0, force);
          return;
        }
      }
    }
    // Fallback: the target's own spot.
    short[] point = new short[2];
    point[0] = (short)target.posX;
    point[1] = (short)target.pathBox.top;
    sendPosition(point, 0, force);
  }

  /**
   * Menu actions by group: types 0-3, elites of types 4-7, and the remaining types each get seven,
   * ending with 12 to close. Every value stays under the type's levelStride, so it indexes a
   * column of the type's table row.
   */
  public final int[] getAllowedActions() {
    int[] actions;
    if (this.typeId < 4)
      actions = new int[] { 
        0, 1, 2, 3, 4, 5, 12 };
    else if (this.isElite)
      actions = new int[] { 
        8, 9, 2, 10, 11, 4, 12 };
    else {
      actions = new int[] { 
        0, 1, 2, 3, 6, 7, 12 };
    }
    return actions;
  }

  /**
   * Converts pixel points to 10-pixel cells by integer division, so (205, 73) becomes (20, 7), and
   * starts the search from the start cell.
   */
  private void startPath(int startX, int startY, int goalX, int goalY) {
    this.pathFound = false;

    PathNode startNode = new PathNode(this, startX / 10, startY / 10, null);
    this.goalX = (goalX / 10);
    this.goalY = (goalY / 10);
    this.openNodes.addElement(startNode);

    searchPath(startNode);
  }

  // Greedy best-first search over a 10-pixel grid; the goal test runs on the node expanded in the previous step.
  private void searchPath(PathNode currentNode) {
    if (this.pathFound) {
      return;
    }
    // Picks the open node nearest the goal and closes it before the goal test.
    PathNode bestNode = pickBestNode();

    this.openNodes.removeElement(bestNode);
    this.closedNodes.addElement(bestNode);

    // On success the parent chain is walked back from the goal, so pathNodes holds the goal first
    // and pathIndex starts at the start node. Both search lists are then emptied.
    if ((currentNode.col == this.goalX) && (currentNode.row == this.goalY)) {
      this.pathNodes.removeAllElements();
      while (currentNode != null) {
        this.pathNodes.addElement(currentNode);
        currentNode = currentNode.parent;
      }

      this.pathFound = true;
      this.pathIndex = (this.pathNodes.size() - 1);

      this.openNodes.removeAllElements();
      this.closedNodes.removeAllElements();

      System.gc();
      return;
    }

    expandNode(bestNode);

    // An empty frontier ends the search with pathFound false and pathNodes untouched.
    if (this.openNodes.size() == 0) {
      this.closedNodes.removeAllElements();
      return;
    }

    // Each expanded cell adds one level of recursion.
    searchPath(bestNode);
  }

  /**
   * Linear scan. On equal distance the node added earliest wins, and null is returned only when
   * openNodes is empty.
   */
  private PathNode pickBestNode()
  {
    int bestCost = 1000000;
    PathNode bestNode = null;

    for (int i = 0; i < this.openNodes.size(); i++) {
      PathNode node = (PathNode)this.openNodes.elementAt(i);
      int cost;
      if ((cost = heuristic(node)) < bestCost) {
        bestCost = cost;
        bestNode = node;
      }
    }
    return bestNode;
  }

  /**
   * Manhattan distance in cells, with no path-length term, which makes the search greedy.
   */
  private int heuristic(PathNode node) {
    return Math.abs(node.col - this.goalX) + Math.abs(node.row - this.goalY);
  }

  /**
   * Matches by cell, not identity, so a cell reached from two parents is added once.
   */
  private static boolean containsNode(PathNode target, Vector nodes) {
    for (int i = 0; i < nodes.size(); i++) {
      PathNode node;
      if (((node = (PathNode)nodes.elementAt(i)).col == target.col) && 
        (node.row == target.row)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Offers the neighbours to the left, right, below and above. Each 10-pixel cell must be clear of
   * walls and map edges (actors are ignored) and not already open or closed. Each new node's
   * parent is node, forming the chain the path is read from.
   */
  private void expandNode(PathNode node) {
    Rect tempBox = new Rect(0, 0, 10, 10);
    PathNode neighbor = null;

    for (int i = 0; i < 4; i++) {
      tempBox.left = (node.col * 10);
      tempBox.top = (node.row * 10);

      if (i == 3) {
        tempBox.top = ((node.row - 1) * 10);
        neighbor = new PathNode(this, node.col, node.row - 1, node);
      }

      if (i == 2) {
        tempBox.top = ((node.row + 1) * 10);
        neighbor = new PathNode(this, node.col, node.row + 1, node);
      }

      if (i == 0) {
        tempBox.left = ((node.col - 1) * 10);
        neighbor = new PathNode(this, node.col - 1, node.row, node);
      }

      if (i == 1) {
        tempBox.left = ((node.col + 1) * 10);
        neighbor = new PathNode(this, node.col + 1, node.row, node);
      }

      if ((!collides(tempBox, false)) && (!containsNode(neighbor, this.closedNodes)) && (!containsNode(neighbor, this.openNodes)))
      {
        this.openNodes.addElement(neighbor);
      }
    }
  }

  /**
   * Walls always count. Map edges and other actors' foot strips are checked only outside screen
   * state 103, and actors only when checkActors is set. The edge test treats the box as 10 pixels
   * square, whatever its size.
   */
  private boolean collides(Rect checkBox, boolean checkActors) {
    for (int i = 0; i < PowerBabe.world.tileMap.solidRects.size(); i++) {
      if (((Rect)PowerBabe.world.tileMap.solidRects.elementAt(i)).intersects(checkBox))
        return true;
    }
    if (PowerBabe.world.screenState != 103)
    {
      if ((checkBox.left < 0) || 
        (checkBox.top < 0) || 
        (checkBox.left + 10 > PowerBabe.world.tileMap.mapWidth) || 
        (checkBox.top + 10 > PowerBabe.world.tileMap.mapHeight))
      {
        return true;
      }

      if (checkActors) {
        for (int i = 0; i < PowerBabe.world.actors.size(); i++) {
          Character other;
          if (((other = (Character)PowerBabe.world.actors.elementAt(i)) != this) && 
            (checkBox.intersects(other.collisionBox)))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Hit-box test against every actor in the world list, this one included.
   */
  private static boolean collidesWithAnyActor(Rect box)
  {
    for (int i = 0; i < PowerBabe.world.actors.size(); i++) {
      if (box.intersects(((Character)PowerBabe.world.actors.elementAt(i)).hitBox)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Drops the path and any timed action and stops the actor.
   */
  public final void resetState() {
    this.currentNode = null;
    this.pathNodes.removeAllElements();
    this.currentAction = -1;
    // Clearing currentAction first lets setTargetPosition pick the standing sprite, which it
    // refuses to do during a timed action.
    setTargetPosition(-100, -100);
    this.isMoving = false;
  }

  /**
   * Resets all eight mood flags, leaving target and patience to the caller.
   */
  public final void clearFlags() {
    this.isAngry = false;
    this.hasMadAnnoy = false;
    this.isAlerted = false;
    this.hasAnnoyed = false;
    this.isChasing = false;
    this.isStunned = false;
    this.isWarned = false;
    this.isCornered = false;
  }

  static {
    // A bracket's position in its list is its emotion-table row; for a repeated value setAction
    // uses only the last copy.
    baseLevelsA = new byte[][] {
      { 40, 30, 20, 10, 0 },
      { 40, 30, 20, 10, 10, 0 },
      { 40, 30, 20, 0 },
      { 40, 20, 10, 10, 0 },
      { 40, 30, 20, 10, 0 },
      { 40, 40, 20, 10 },
      { 40, 30, 20, 20 },
      { 40, 40, 40, 10 } };

    baseLevelsB = new byte[][] { null, 
      null, 
      null, 
      null, 
      { 40, 30, 20, 10, 0 },
      { 40, 30, 20, 10, 0 },
      { 40, 30, 20, 0 },
      { 40, 10, 0 } };

    levelStride = (new byte[] { 
      6, 6, 6, 6, 12, 12, 12, 12 });

    tableTypeOne = (new byte[] {
      50, 50, 50, 50, 50, 50, 9, 50, 50, 50, 
      50, 50, 9, 9, 50, 50, 50, 50, 9, 9, 
      9, 50, 50, 50, 9, 9, 9, 50, 50, 50, 
      0, 0, 0, 0, 0, 50 });

    tableTypeTwo = (new byte[] {
      50, 50, 50, 9, 9, 50, 9, 50, 50, 9, 
      9, 50, 9, 9, 50, 9, 9, 50, 0, 0, 
      0, 0, 0, 50 });

    tableTypeZero = (new byte[] {
      50, 50, 50, 9, 50, 50, 9, 50, 50, 9, 
      50, 50, 9, 9, 50, 9, 50, 50, 9, 9, 
      9, 9, 50, 50, 0, 0, 0, 0, 0, 50 });

    tableTypeThree = (new byte[] {
      50, 50, 50, 50, 50, 50, 9, 9, 50, 50, 
      50, 50, 9, 9, 9, 50, 50, 50, 9, 9, 
      9, 50, 50, 50, 0, 0, 0, 0, 9, 50 });

    tableTypeFiveAlt = (new byte[] {
      39, 39, 50, 39, 50, 39, 39, 39, 50, 39, 
      39, 50, 39, 39, 50, 39, 50, 39, 39, 39, 
      50, 39, 39, 50, 19, 19, 19, 19, 50, 19, 
      19, 19, 19, 19, 19, 50, 0, 0, 0, 0, 
      50, 0, 0, 0, 0, 0, 0, 0 });

    tableTypeFourAlt = (new byte[] {
      39, 39, 50, 39, 50, 39, 39, 39, 50, 39, 
      50, 39, 29, 29, 50, 29, 50, 29, 29, 29, 
      29, 29, 50, 29, 19, 19, 19, 19, 50, 19, 
      19, 19, 19, 19, 50, 19, 0, 0, 0, 0, 
      50, 0, 0, 0, 0, 0, 0, 0 });

    tableTypeSixAlt = (new byte[] {
      39, 39, 50, 39, 50, 39, 39, 39, 50, 39, 
      39, 50, 29, 29, 50, 29, 50, 29, 29, 29, 
      29, 29, 29, 50, 0, 0, 0, 0, 50, 0, 
      0, 0, 0, 0, 0, 50, 0, 0, 0, 0, 
      50, 0, 0, 0, 0, 0, 0, 50 });

    tableTypeSevenAlt = (new byte[] {
      19, 19, 19, 19, 50, 19, 19, 19, 19, 50, 
      50, 50, 19, 19, 19, 19, 50, 19, 19, 19, 
      19, 50, 50, 50, 19, 19, 19, 19, 50, 19, 
      19, 19, 19, 50, 50, 50, 0, 0, 0, 0, 
      50, 0, 0, 0, 0, 0, 0, 0 });

    tableTypeFive = (new byte[] {
      50, 50, 50, 9, 9, 9, 50, 50, 9, 9, 
      9, 9, 9, 50, 50, 9, 9, 9, 50, 50, 
      9, 9, 9, 9, 9, 9, 50, 9, 9, 9, 
      50, 50, 9, 9, 9, 9, 9, 9, 9, 9, 
      9, 9, 50, 50, 9, 9, 9, 9, 0, 0, 
      0, 0, 0, 0, 0, 50, 0, 0, 0, 0 });

    tableTypeFour = (new byte[] {
      50, 50, 50, 50, 9, 9, 9, 50, 9, 9, 
      9, 9, 9, 50, 50, 50, 9, 9, 9, 50, 
      9, 9, 9, 9, 9, 9, 50, 50, 9, 9, 
      9, 50, 9, 9, 9, 9, 9, 9, 9, 50, 
      9, 9, 9, 50, 9, 9, 9, 9, 0, 0, 
      0, 0, 0, 0, 0, 50, 0, 0, 0, 0 });

    tableTypeSix = (new byte[] {
      50, 50, 50, 9, 9, 9, 9, 50, 9, 9, 
      9, 9, 9, 50, 50, 9, 9, 9, 9, 50, 
      9, 9, 9, 9, 9, 9, 50, 9, 9, 9, 
      9, 50, 9, 9, 9, 9, 0, 0, 0, 0, 
      0, 0, 0, 50, 0, 0, 0, 0 });

    tableTypeSeven = (new byte[] {
      50, 9, 9, 50, 9, 9, 9, 50, 9, 9, 
      9, 9, 9, 9, 9, 50, 9, 9, 9, 50, 
      9, 9, 9, 9, 0, 0, 0, 0, 0, 0, 
      0, 50, 0, 0, 0, 0 });

    // World-pixel points per route list. setAction uses A, B and D, and random wandering uses any
    // of A to D.
    walkRoutesA = new short[][] { { 42, 53 }, { 76, 56 }, { 118, 55 } };
    walkRoutesB = new short[][] { { 205, 73 }, { 227, 63 }, { 225, 85 }, { 188, 89 } };
    walkRoutesC = new short[][] { { 232, 195 }, { 171, 196 }, { 148, 154 } };
    walkRoutesD = new short[][] { { 83, 148 }, { 29, 175 }, { 42, 145 }, { 229, 60 }, { 167, 70 } };
    walkRoutesE = new short[][] { { 64, 172 } };

    // Every cursor starts at the first point of its list.
    routeCursors = new int[5];
  }
}
