/*
 * Runs every game object through one Actor class, told apart by type: the player (1), two guard
 * kinds (7170, 7171), a turret (3076), beams (7), sweeping watchers (8), switches (9), lifts (10),
 * effect sprites (11), decorations (12), guard doors (13), trigger zones (14), shots (15),
 * grenades (16), pushers (2053) and mines (6). The constructor fills per-type counters and
 * registers the actor with GameScreen. tickAi then sends each step to one step method by type, and
 * render draws the actor and, through drawSprite, advances its animation. Positions are fixed
 * point at 1/256 pixel and relative to a chain of parents; getBounds, updateScreenBounds and
 * hasFlag turn them into boxes and view bits that the detection code checks. Static fields carry
 * state between actors and between ticks: phase (the alert level that alertGuards raises to 120),
 * fallBroken, shotLeftView and heldGuardHit.
 */
import javax.microedition.lcdui.Graphics;

class Actor
{
  /* x, y 0x100th */
  int posX, posY;
  /* velocity 0x100th */
  int velocityX, velocityY;
  /**
   * Bits read in this class: 0x1000000 mirrors sprite and facing (set means facing left, as
   * startAttack sets it when the player is to the left), 0x2000000 mirrors the box vertically in
   * getBounds, 0x4000000 skips drawing, 0x8000000 freezes the animation, 0x10000000 keeps it
   * running while GameScreen.hidden or hintActive is set, and 0x40000000 lets a shot hit the
   * player.
   */
  int flags;
  
  /**
   * Type bits drive the group tests: 0x1000 picks guards (7170 is 0x1C02, 7171 is 0x1C03), 0x400
   * picks guards and the turret (3076 is 0xC04), and 0x800, which shots collide with, picks those
   * plus the pusher (2053 is 0x805).
   */
  short type;
  /**
   * Lift id for type 10, which switchStep matches against its counters[0], and the lookup key into
   * GameScreen.pusherFrames for type 2053.
   */
  short targetId;
  /**
   * Written by updateScreenBounds: 0x4 when the actor is in view, 0x1 when a guard is near the
   * view, 0x2 when a 0x400 type is near it. New actors start with all three set, so they count as
   * visible until the first update.
   */
  byte collisionFlags;
  byte state;    
  
  /**
   * Player contact bits as used here: 1 is set under a solid tile over the head (the low pose), 2
   * when raiseWeapon reaches frame 1, 4 while hanging from an edge, 8 while on a lift and 16 while
   * falling.
   */
  byte contactFlags;
  /**
   * Hit points for the player, guards and turret (takeHit subtracts from it), flight ticks left
   * for a shot, and flash ticks after a grenade explodes.
   */
  short timer;
  
  Sprite sprite;
  /**
   * Index into sprite.sequenceTable, which holds a (frame count, first cell) pair per sequence;
   * cellData holds 4 bytes per cell: frame number, delay in drawSprite calls, tag tick and tag
   * value.
   */
  short sequence;
  short frameIndex;
  /**
   * Counts drawSprite calls spent in the current frame; compared with the cell's delay and with
   * its tag tick.
   */
  short frameTick;

  /**
   * Shared with callers: getBounds returns this same array, so a caller that edits it
   * (updateScreenBounds, strikeNearby, shotStep, pushStep) changes what the next reader sees until
   * getBounds runs again.
   */
  int[] bounds;
  /**
   * Per-type scratch values, laid out in the constructor cases and in reset.
   */
  int[] counters;
  
  /**
   * While set, hurt starts the invulnerability window but takes no damage; spawnOnGround clears
   * it.
   */
  static boolean playing;
  /**
   * Liveness of a shot: reset sets it, and shotStep and drawShotTrail do nothing while it is
   * false. The type-15 constructor copies its argument here.
   */
  boolean active;
  boolean visible;
  /**
   * Set when a beam touches the guard during mission 3, cleared when a possessed guard recovers in
   * guardStep.
   */
  boolean chased;
  /**
   * Used only in reset, on the shot object: set when a guard is sent to aim, so later shots
   * through the same object still scan guards after phase has left 0, and cleared when an aiming
   * guard is pushed on to state 22.
   */
  boolean waiting = false;
  /**
   * Set when a falling player strikes a guard; the next landing from over 7 rows then costs no hit
   * point and clears it.
   */
  static boolean fallBroken = false;
  /**
   * Set while a shot leaves the view; shotStep state 32 consumes it and spawns no impact sprite.
   */
  static boolean shotLeftView = false;
  /**
   * Set when a shot hits the guard the player holds; state 32 consumes it and spawns no impact
   * sprite.
   */
  static boolean heldGuardHit = false;

  /**
   * Origin for this actor's position; the chain ends at null and for shots starts at
   * GameScreen.cameraEntity.
   */
  Actor         parent;
  /**
   * linked holds the player's held guard, a guard's speech bubble, a shot's shooter or a door's
   * last guard; partner is the target the player turns toward while holding a guard.
   */
  Actor linked, partner;
  /**
   * Alert level shared by all actors: 0 is calm, alertGuards lifts it to 120, and guard, turret,
   * door and switch decisions branch on it.
   */
  static int phase = 0;

  Actor() {}
  
  /**
   * Takes pixel coordinates and converts them to fixed point. The actor is added to GameScreen
   * before the per-type switch, so type 12 can move itself from the entity list to the overlay
   * list; the meaning of param differs per type, as the case comments give.
   */
  Actor(int newType, int spriteIndex, Actor myParent, int posX, int posY, int state, boolean front, int[] param)
  {
    this.posX = posX << 8;
    this.posY = posY << 8;
    type = (short) newType;
    collisionFlags = 0x7;
    this.state = (byte) state;
    parent = myParent;
    sprite = Sprite.getInstance(spriteIndex);
    
    bounds = new int[4];
    GameScreen.addEntity(this, front);

    /* 初期化 */
    switch (type)
    {
    // Case 1 needs counters[0..4]: [0] invulnerability ticks, [1] a countdown, [2] knockback ticks
    // or -1, [3] fall start height, [4] flash grenades left.
    case 1:
      counters = new int[5];
      break;
    case 7:
      // Beam: counters[0..1] are the far end in fixed point, [2] ticks on, [3] ticks off, [4] the
      // mode, [5] the tick count and [6..7] the drawn end that checkOverlap cuts short.
      counters = new int[8];
      counters[0] = (param[0] << 8);
      counters[1] = (param[1] << 8);
      counters[2] = param[2];
      counters[3] = param[3];
      counters[4] = 1;  // 0: off, 1: on, 2: tripped
      counters[5] = 0;
      counters[6] = counters[0];
      counters[7] = counters[1];
      // Picks the sequence from the far end using the pixel arguments: equal x gives 3 when the
      // end is above and 2 when below, else 0 when the end is to the left and 1 when to the right.
      // Example: posX 10 and param[0] 40 give sequence 1.
      setAnimation(posX == param[0] ? (posY > param[1] ? 3:2):(posX > param[0] ? 0:1));
      break;
    case 8:
      counters = new int[4];
      counters[0] = param[0]; // ticks in frame 0
      counters[1] = param[1]; // ticks in frames 1 and 3
      counters[2] = param[2]; // ticks in frame 2
      counters[3] = 0; // tick counter
      // sweepStep sets frameIndex itself, so the drawn animation is frozen.
      flags |= 0x8000000;
      setAnimation(0);
      break;
    case 9:
      // Switch counters as the switchStep comment lists, plus [3] for an action pending to the
      // next tick and [4] for a cooldown.
      counters = new int[5];
      counters[0] = param[0];
      counters[1] = param[1];
      counters[2] = param[2];
      // Switches with param[1] of 0 draw from sprite 13 instead of the given one.
      if (param[1] == 0) { sprite = Sprite.getInstance(13); }
      break;
    case 10:
      counters = new int[4];
      // Lift limits in pixels: param 5 gives 79. If no liftHeights pair matches targetId, the
      // spawn height is kept.
      counters[0] = param[0]*16-1;
      counters[1] = param[1]*16-1;
      targetId = (short) param[2];
      for (int n=0; n<8; n++)
      {
        // liftHeights holds 8 (id, height) pairs.
        if (GameScreen.liftHeights[n*2] == targetId) { this.posY = GameScreen.liftHeights[n*2+1] << 8; }
      }
      // A lift spawned below the middle of its range starts in state 3, waiting at the bottom;
      // otherwise counters[2] stays 0, waiting at the top. Example: limits 79 and 159 give a
      // middle of 119, so a height of 130 starts in state 3.
      if ((this.posY>>8) > ((counters[0]+counters[1])/2)) { counters[2] = 3; }
      setAnimation(0);
      break;
    case 12:
      // param[0] is the sequence and param[1] the starting frame; param[2] of 0 freezes the
      // animation and moves the actor to the overlay list.
      setAnimation(param[0]);
      frameIndex = (short) param[1];
      if (param[2] == 0)
      {
        flags |= 0x8000000;
        GameScreen.removeEntity(this);
        GameScreen.addOverlay(this);
      }
      break;
    case 13:
      // Door: counters[0..2] are handed to each guard it spawns as left limit, right limit and
      // both patrol waits.
      counters = new int[3];
      counters[0] = param[0];
      counters[1] = param[1];
      counters[2] = param[2];
      linked = null;
      setAnimation(1);
      break;
    case 14:
      // Trigger zone: counters[0..1] are the far corner in fixed point, [2] and [3] the event and
      // hint (state 1) or the checkpoint arguments (state 2), [4] removes the zone after firing
      // and [5] latches while the player is inside.
      counters = new int[6];
      counters[0] = param[0] << 8;
      counters[1] = param[1] << 8;
      counters[2] = param[2];
      counters[3] = param[3];
      counters[4] = param[4];   // remove once triggered
      counters[5] = 0;
      break;
    case 16:
      counters = new int[1];
      timer = 0;
      // Starts at 4 px per tick sideways, to the left when param[0] is set, and 4 px per tick
      // downward.
      velocityX = (param[0] != 0 ? -1024 : 1024);
      velocityY = 1024;
      flags |= 0x20000000;
      if (param[0] != 0) { flags |= 0x1000000; }
      setAnimation(0);
      break;
    case 2053:
      counters = new int[1];
      // Nonzero counters[0] pushes right, zero pushes left; activate toggles it.
      counters[0] = param[0];
      targetId = (short) param[1];
      setAnimation(0);
      for (int n=0; n<8; n++)
      {
        // pusherFrames holds 8 (id, frame) pairs. The last match wins and no match leaves frame 0.
        if (GameScreen.pusherFrames[n*2] == targetId) { this.frameIndex = GameScreen.pusherFrames[n*2+1]; }
      }
      break;
    case 3076:
      counters = new int[5];
      // counters[0] is the wait while facing left and counters[1] while facing right; [2] counts
      // the wait, [3] steps the firing pattern and [4] counts down the burst.
      counters[0] = param[0];
      counters[1] = param[1];
      setAnimation(0);
      // Snaps x to its 8-px column plus 3 px. Example: 0x1234 becomes 0x1000, then 0x1300, which
      // is 19 px.
      this.posX &= (~0x7FF);
      this.posX += 768;
      // Ten hit points, spent by reduceHealth.
      timer = 10;
      break;
    // Falls through, so a 7171 guard starts with 3 hit points and a 7170 guard with 2.
    case 7171:
      timer = 1;
    case 7170:
      chased = false;
      timer += 2;
      // Rounds y to the nearest 16-px line and lifts it 1 px. Example: 100 px becomes 108, then
      // 96, then 95.
      this.posY += 2048;
      this.posY &= (~4095);
      this.posY -= 256;
      // Guard counters: [0] and [1] left and right patrol limits in pixels, [2] the wait at the
      // right end, [3] the wait at the left end (param[2] and param[3] land crosswise), [4] the
      // end of a knockout in seconds, [5] a tick count, [6] the patrol step for bounceStep and [7]
      // home y in fixed point.
      counters = new int[8];
      counters[0] = param[0];
      counters[1] = param[1];
      counters[3] = param[2];
      counters[2] = param[3];
      counters[6] = 1;
      counters[7] = this.posY;
      // A nonzero param[4] starts the guard in calm state 23 whatever state was passed.
      if (param[4] != 0) { setAnimation(3); this.state = 23; }
      break;
    case 11:
    case 15:
    default:
      break;
    }
  }
  
  final void reset(Actor shooter, int posX, int posY, boolean flip, boolean hitsPlayer, int colour)
  {
    // Rearms a type-15 shot; posX and posY arrive already in fixed point, unlike in the
    // constructor. counters[0] keeps the start x that the trail never passes, [1] the trail length
    // of 24 px and [2] the colour; timer gives 7 ticks of flight.
    active = true;
    linked = shooter;
    this.posX = posX;
    this.posY = posY;
    counters[0] = posX;
    counters[1] = 24;
    counters[2] = colour;
    timer = 7;
    flags = 0;
    flags |= 0x20000000;
    if (flip) { flags |= 0x1000000; }
    if (hitsPlayer) { flags |= 0x40000000; }
    state = 31;
    // The shot's position is relative to GameScreen.cameraEntity, which shotStep also reads to
    // find the view.
    this.parent = GameScreen.cameraEntity;
    GameScreen.lastPlayerStrength = -1;
    if (GameScreen.soundEnabled) { GameScreen.sounds[6].play(1, 5); }
    boolean attack = false;
    // guards on screen react to the shot
    if (phase == 0 || waiting)
    {
      // Only on-screen guards other than the shooter react: calm ones (23) start aiming, or attack
      // if 7171; while phase is 0 an aiming guard (19) is pushed to 22 and marks attack, and a
      // patrolling one (18) starts aiming.
      for (int n=0; n<GameScreen.interactiveCount; n++)
      {
      	Actor actor = GameScreen.interactiveEntities[n];
        if (actor == null || (actor.type & 0x1000) == 0 || actor == linked || !actor.hasFlag(0x0)) { continue ; }
        if (actor.state == 23) {
          if (GameScreen.soundEnabled) { GameScreen.sounds[1].play(1, 5); }
          actor.spawnBubble(1);

          if (actor.type == 7171) { actor.startAttack(); }
          else
          {
        	actor.counters[5] = 0;
            actor.state = 19; waiting = true;
          }
        }
        else if (phase == 0) {
          if      (actor.state == 19) { waiting = false; if (actor.type != 7171) { actor.state = 22; attack = true; } }
          else if (actor.state == 18) {
        	if (GameScreen.soundEnabled) { GameScreen.sounds[1].play(1, 5); }
            actor.spawnBubble(1);
            if (actor.type == 7171) { actor.startAttack(); }
            else
            {
              actor.counters[5] = 0;
              actor.state = 19; waiting = true;
            }
          }
        }
      }
    }
    // alertGuards runs only if a guard was already aiming and the player is not holding a guard
    // (state 25).
    if (attack && GameScreen.player.state != 25) { alertGuards(); }

    // One 16-px step backward so the first shotStep tick lands on the spawn point.
    if((this.flags & 0x1000000) != 0)  { this.posX += 4096; }
    else { this.posX -= 4096; }
  }
  
  final void setAnimation(int index)
  {
    if (sprite.sequenceTable == null) { return ; }
    if (index > sprite.sequenceTable.length / 2) { return ; }
    // Asking for the sequence already playing changes nothing, so step methods can call this every
    // tick without restarting the animation; callers that want a restart zero frameIndex and
    // frameTick themselves.
    if (index == sequence) { return ; }
    sequence = (short) index;
    frameIndex = 0;
    frameTick  = 0;
  }
  
  // returns true if frame has ended
  private final boolean atFrameEnd()
  {
    // True only on the sequence's last frame at its last tick (frameTick equal to delay minus 1),
    // or at once when that frame has delay 0 and so holds; with no animation data it is always
    // true. Example: a 4-frame sequence whose last delay is 3 ends at frameIndex 3, frameTick 2.
    if (sprite.sequenceTable == null || sprite.cellData == null) {  return true; }
    else if (frameIndex != sprite.sequenceTable[sequence * 2] - 1) { return false; }
    else
    {
      if (sprite.cellData[(sprite.sequenceTable[sequence * 2 + 1] + frameIndex) * 4 + 1] == 0) { return true; }
      if (frameTick != ((sprite.cellData[(sprite.sequenceTable[sequence * 2 + 1] + frameIndex) * 4 + 1] - 1) & 0xFF) ) { return false; }
      return true;
    }
  }

  /**
   * Returns the cell's tag value only on the tick equal to its tag tick, and 255 otherwise or when
   * the tag tick is 255, so a tag fires once per visit to a frame. Example: cell bytes (f, 4, 2,
   * 1) give 1 at frameTick 2 and 255 at 0, 1 and 3.
   */
  private final short getCellTag()
  {
    if (sprite.cellData[(sprite.sequenceTable[sequence * 2 + 1] + frameIndex) * 4 + 2] == 255) { return 255; }
    if (sprite.cellData[(sprite.sequenceTable[sequence * 2 + 1] + frameIndex) * 4 + 2] != frameTick) { return 255; }
    return (short) (sprite.cellData[(sprite.sequenceTable[sequence * 2 + 1] + frameIndex) * 4 + 3] & 0xFF);
  }
  
  /**
   * Builds the box in fixed point from 6 frameInfo values per frame: [0] width, [1] height, [2]
   * and [3] the anchor, each scaled by 4/5. Unflipped, the box starts anchor-left of posX;
   * flipped, it ends anchor-right of it. Example: anchor 10 and width 20 give posX minus 8 px to
   * posX plus 8 px either way.
   */
  final int[] getBounds()
  {
    if (bounds == null) { bounds = new int[4]; }
    if (sprite != null && sprite.cellData != null)
    {
      // Cell byte 0 is a frame number; times 6 it gives the frame's offset in frameInfo, kept
      // below 4096.
      int framePos = (sprite.cellData[(sprite.sequenceTable[sequence * 2 + 1] + frameIndex) * 4 + 0] & 0xFF) * 6 & 0xFFF;
      if ((flags & 0x1000000) != 0)
      {
        bounds[0] = this.posX + (sprite.frameInfo[framePos + 2] << 8) * 4 / 5 - ((sprite.frameInfo[framePos + 0] & 255) << 8) * 4 / 5;
        bounds[2] = this.posX + (sprite.frameInfo[framePos + 2] << 8) * 4 / 5;
      }
      else {
        bounds[0] = this.posX - (sprite.frameInfo[framePos + 2] << 8) * 4 / 5;
        bounds[2] = this.posX - (sprite.frameInfo[framePos + 2] << 8) * 4 / 5 + ((sprite.frameInfo[framePos + 0] & 255) << 8) * 4 / 5;
      }
      if ((flags & 0x2000000) != 0)
      {
        bounds[1] = this.posY + (sprite.frameInfo[framePos + 3] << 8) * 4 / 5 - ((sprite.frameInfo[framePos + 1] & 255) << 8) * 4 / 5;
        bounds[3] = this.posY + (sprite.frameInfo[framePos + 3] << 8) * 4 / 5;
      }
      else {
        bounds[1] = this.posY - (sprite.frameInfo[framePos + 3] << 8) * 4 / 5;
        bounds[3] = this.posY - (sprite.frameInfo[framePos + 3] << 8) * 4 / 5 + ((sprite.frameInfo[framePos + 1] & 255) << 8) * 4 / 5;
      }
    }
    else {
      // A type-14 zone without sprite data gets its box from (posX, posY) to (counters[0],
      // counters[1]).
      if (type == 14) { bounds[0] = posX; bounds[1] = posY; bounds[2] = counters[0]; bounds[3] = counters[1]; }
    }
    return bounds;
  }
  
  /**
   * Edges are inclusive, so boxes that only touch count as overlapping.
   */
  private final static boolean boundsOverlap(int[] a, int[] b)
  {
    if (a[0] > b[2]) { return false; }
    if (a[2] < b[0]) { return false; }
    if (a[1] > b[3]) { return false; }
    if (a[3] < b[1]) { return false; }

    return true;
  }
  
  // update collision flags based on position and screen bounds
  final void updateScreenBounds()
  {
    // Sums parent positions in whole pixels, then shifts the box's left edge by 96 and top by 80,
    // so one test per side checks an area about 96 by 80 px from the origin. Example: a box from
    // 90 to 110 px gets a left value of -6, which passes the 4 limit. The shared bounds array is
    // left holding these pixel values.
    int diffX = 0;
    int diffY = 0;
    for (Actor p = this.parent; p != null; p = p.parent) { diffX += p.posX >> 8; diffY += p.posY >> 8; }

    int[] box = getBounds();
    box[0] = (diffX) + (box[0] >> 8) - 96;
    box[1] = (diffY) + (box[1] >> 8) - 80;
    box[2] = (diffX) + (box[2] >> 8);
    box[3] = (diffY) + (box[3] >> 8);
    // ^ apply parent offsets
    if (type == 7)
    {
      // A beam's box stretches to its far end, so a beam whose source is out of view still counts
      // when its line crosses the view.
      int sub = (counters[0] - this.posX) >> 8;
      if (sub < 0) box[0] += sub;
      else box[2] += sub; // bounds 0:x1, 1:y1, 2:x2, 3:y2
      sub = (counters[1] - this.posY) >> 8;
      if (sub < 0) box[1] += sub;
      else box[3] += sub;
    }
    else if (type == 8)
    {
      // A watcher's box grows 36 px on each side and 48 px downward to cover its cone.
      box[0] -= 36; box[2] += 36; box[3] += 48;
    }
    
    byte viewFlags = 0;
    // Being in view sets all three bits; otherwise guards within 48 px sideways and 16 px
    // vertically get 0x1, and 0x400 types within 8 px sideways get 0x2.
    if (box[0] <= 4 && box[2] >= 0 && box[1] <= 0 && box[3] >= 0) { viewFlags = 0x7; }
    else
    {
      if ((type & 0x1000) != 0) { if (box[0] <= 48 && box[2] >= -48 && box[1] <= 16 && box[3] >= -16) { viewFlags |= 0x1; } }
      if ((type & 0x400)  != 0) { if (box[0] <= 8  && box[2] >= -8 && box[1] <= 0  && box[3] >= 0) { viewFlags |= 0x2; } }
    
    }
    collisionFlags = viewFlags;
  }
  
  // returns whether flag is set
  final boolean hasFlag(int flag)
  {
    // Any value other than 1 or 2 tests the in-view bit 0x4; callers pass 0x0 for that.
    if (flag == 0x1) { return (collisionFlags & 0x1) != 0; }
    else if (flag == 0x2) { return (collisionFlags & 0x2) != 0; }
    else { return (collisionFlags & 0x4) != 0; }
  }
  
  /**
   * Places the player at a checkpoint: clears the state, the knockback (counters[2] of -1) and any
   * held guard, drops the feet onto the ground and moves the parent so the player shows 32 px from
   * the left (64 px when flipped) and 40 px from the top.
   */
  final void spawnOnGround(int posX, int posY, boolean flip)
  {
    playing = false;
    this.timer = 3;
    phase = 0;
    this.state = 0;
    this.contactFlags = 0;
    counters[2] = -1;
    counters[0] = 0;
    counters[1] = 0;
    linked = null;
    partner = null;
    this.velocityX = 0;
    this.velocityY = 0;
    this.posX = posX;
    this.posY = posY;
    counters[3] = parent.posY;
    this.flags = (flip ? 0x1000000:0);
    if ((flags & 0x1000000) != 0) { setAnimation(41); } else { setAnimation(0); }
    
    // drop to the ground
    int tx = this.posX >> 8;
    int ty = this.posY >> 8;
    // The first loop walks down a pixel at a time until either foot column (x-1 or x) is solid;
    // the second walks back up until both are clear, leaving the feet on the first free row above
    // the floor.
    while (true)
    {
      int tile1 = GameScreen.tileAtPixel(tx - 1, ty);
      int tile2 = GameScreen.tileAtPixel(tx, ty);
      if (isSolid(tile1) || isSolid(tile2)) { break; }
      ty += 1;
    }
    while (true)
    {
      int tile1 = GameScreen.tileAtPixel(tx - 1, ty);
      int tile2 = GameScreen.tileAtPixel(tx, ty);
      if (!isSolid(tile1) && !isSolid(tile2)) { break; }
      ty -= 1;
    }

    this.posY = ty << 8;

    // Example: feet at x 500 px, unflipped, give a parent x of -500 px plus 32 px, so the two sum
    // to 32 px.
    parent.posX = -this.posX + (!flip ? 8192:16384);
    parent.posY = -this.posY + 10240;
    
  }
  

  /**
   * Re-initialises an existing actor without registering it again. flags are ORed with param[1],
   * not replaced, so earlier bits stay; counters must already hold an array.
   */
  final void init(int type, int spriteIndex, Actor myParent, int posX, int posY, int state, boolean front, int[] param)
  {
    this.posX = posX << 8;
    this.posY = posY << 8;
    this.state = (byte)state;
    this.parent = myParent;
    this.sprite = Sprite.getInstance(spriteIndex);
    this.visible = true;
    counters[0] = 0;
    if (param!=null) { setAnimation(param[0]);
    this.flags |= param[1]; }
  }

  /**
   * Type-15 shot shell: its argument sets active, and reset fills in the rest before use.
   */
  Actor(boolean visible)
  {
    this.type = 15;
    this.active = visible;
    this.counters = new int[3];
    this.collisionFlags = 7;
  }

  /**
   * Type-11 effect: counters[0] turns 1 when the animation ends; the second argument is not read.
   */
  Actor(boolean visible, int unused)
  {
    this.type = 11;
    this.visible = visible;
    this.counters = new int[1];
    this.collisionFlags = 7;
    this.bounds = new int[4];
  }

  /**
   * Dispatches by type; type 12 and any type without a case do nothing here.
   */
  final void tickAi()
  {
    switch (type)
    {
    case 7:
      beamStep();
      break;
    case 8:
      sweepStep();
      break;
    case 13:
      doorStep();
      break;
    case 14:
      triggerStep();
      break;
    case 2053:
      pushStep();
      break;
    case 3076:
      turretStep();
      break;
    case 7171:
    case 7170:
      guardStep();
      break;
    case 1:
      playerStep();
      break;
    case 16:
      grenadeStep();
      break;
    case 9:
      switchStep();
      break;
    case 15:
      shotStep();
      break;
    case 11:
      // A type-11 effect hides one call after its animation ends, so the last frame stays up for
      // that extra tick.
      if (counters[0] != 0) { visible = false; }
      else if (atFrameEnd()) { counters[0] = 1; }
      break;
    case 10:
      liftStep();
      break;
    case 6:
      mineStep();
      break;
    default: break;
    }
  }

  /**
   * Player step: counts down counters[1] and the invulnerability counters[0], both stopping at 0,
   * checks for a fall off the map, then runs the state handler. States seen here: 0 idle, 1 walk,
   * 2 dash, 3 raise weapon, 4 fire, 6 to 9 edge hanging and climbing up, 10 jump, 11 finish an
   * animation, 12 drop over an edge, 13 hidden from detection, 14 climbing, 15 onto a climb, 16 on
   * a lift, 17 dying, 25 holding a guard.
   */
  private final void playerStep()
  {
    flags |= 0x20000000;
    counters[1]--;
    if (counters[1] < 0) { counters[1] = 0; }
    counters[0]--;
    if (counters[0] < 0) { counters[0] = 0; }
    GameScreen.timingActive = true;

    // While the fuse bar runs and the grenade is not yet thrown, the state machine is skipped.
    if (GameScreen.grenadeFuse > 0 && !GameScreen.grenadeThrown) { return ; }

    // fell below the map
    if (state != 17 && (this.posY >> 12) - 3 >= GameScreen.mapHeight)
    {
      // posY >> 12 counts 16-px rows, so with a mapHeight of 20 the player dies from 23 rows down,
      // 368 px.
      timer = 0;
          setAnimation(27);
          state = 17;
          if (GameScreen.soundEnabled) { GameScreen.sounds[11].play(1, 5); }
    }
    GameScreen.updateStickyCamera();
    switch (state) {
    case 0:
      idleStep();
      break;
    case 1:
      walkStep();
      break;
    case 2:
      dashStep();
      break;
    case 3:
      raiseWeapon();
      break;
    case 4:
      shoot();
      break;
    case 6:
      // State 6: the player hangs and, once the animation ends or sequence 13 is showing, decides
      // what happens next.
      velocityX = 0;
      if (atFrameEnd() || sequence == 13)
      {
        // A tile 8, 10 or 12 one row above the feet sends the climb on (sequence 10, state 9); any
        // other tile tries the corner moves below and otherwise leaves the player hanging in state
        // 8.
        int myTile = GameScreen.tileAt(this.posX >> 11, (this.posY >> 11) - 1);
        if ((myTile!=8) && (myTile!=10) && (myTile!=12)) {
          GameScreen.viewOffset *= 2;
          boolean climbed = false;
          if ((this.flags & 0x1000000) != 0) {
            // Corner tiles 11, 12 and 10 two rows higher beside the player each shift x by a fixed
            // amount and put the player on the edge with the hanging bit 4 set.
            if (GameScreen.tileAt((this.posX >> 11) - 1, (this.posY >> 11) - 3) == 11)
            {
              this.posX -= 2048;
              climbed = true;
            }
            else if (GameScreen.tileAt((this.posX >> 11) - 1, (this.posY >> 11) - 3) == 12)
            {
              this.posX &= ~511;
              this.posX -= 3072;
              climbed = true;
            }
            else if (GameScreen.tileAt((this.posX >> 11) - 1, (this.posY >> 11) - 3) == 10)
            {
              this.posX &= ~511;
              this.posX += 1024;
              climbed = true;
            }
          }
          else {
            if (GameScreen.tileAt((this.posX >> 11) + 1, (this.posY >> 11) - 3) == 11)
            {
              this.posX += 1024;
              climbed = true;
            }
            else if (GameScreen.tileAt((this.posX >> 11) + 1, (this.posY >> 11) - 3) == 10)
            {
              this.posX &= ~511;
              this.posX += 2048;
              climbed = true;
            }
            else if (GameScreen.tileAt((this.posX >> 11) + 1, (this.posY >> 11) - 3) == 12)
            {
              this.posX &= ~511;
              this.posX -= 2048;
              climbed = true;
            }
          }
          if (climbed)
          {
              this.posY &= ~511;
              contactFlags &= ~1;
              contactFlags &= ~2;
              contactFlags |= 4;
              setAnimation(22);
              state = 0;
            break;
          }
          state = 8;
          break;
        }
        velocityY = 0;
        setAnimation(10);
        state = 9;
        break;
      }
      break;
    case 7:
      // State 7: on frame 2 a guard just below is struck, then the player settles into the hanging
      // sequence 13 in state 6.
      if (frameIndex == 2) {
	    strikeNearby();
      }
      if (!atFrameEnd()) { break; }
      state = 6;
      setAnimation(13);
      break;
    case 8:
      setAnimation(13);
      // State 8 hanging: a key in mask 0x10004 or 0x2001 drops; mask 0x402 climbs if the tile
      // above the hands is on the map and not solid; otherwise tile 11 two columns ahead takes the
      // player round the corner in state 11.
      if ((GameScreen.heldKeys & (0x10004)) != 0 || (GameScreen.heldKeys & (0x2001)) != 0)
      {
        // Letting go always shifts 3 px left.
        this.posX -= 768;
        velocityX = 0;
        velocityY = 0;
        setAnimation(23);
        state = 0;
        contactFlags &= ~1;
      }
      else if ((GameScreen.heldKeys & (0x402)) != 0)
      {
        int tx = ((this.posX >> 8) + ((this.flags & 0x1000000) != 0 ? -8:2)) >> 3;
        int ty = (this.posY >> 11) - 4;
        int tile = GameScreen.tileAt(tx, ty);
        if (tile != -1 && !isSolid(tile)) {
          velocityY = 0;
          setAnimation(10);
          state = 9;
        }
      }
      else {
        if ((this.flags & 0x1000000) != 0)
        {
          if (GameScreen.tileAt((this.posX >> 11) - 2, (this.posY >> 11) - 3) == 11)
          {
            this.posX -= 2048;
            this.posY += 768;
            contactFlags &= ~1;
            contactFlags &= ~2;
            contactFlags |= 4;
            setAnimation(33);
            state = 11;
          }
        }
        else {
          if ((this.flags & 0x1000000) == 0)
          {
            if (GameScreen.tileAt((this.posX >> 11) + 2, (this.posY >> 11) - 3) == 11)
            {
              this.posX += 2048;
              this.posY += 768;
              contactFlags &= ~1;
              contactFlags &= ~2;
              contactFlags |= 4;
              setAnimation(33);
              state = 11;
            }
          }
        }
      }
    break;
    case 9:
      // State 9 ends the climb: after the animation the body goes up 32 px and x snaps to a column
      // centre. Example: at 100 px it stays at 100 facing right and becomes 92 facing left.
      if (!atFrameEnd()) { break; }
      this.posX += (this.flags & 0x1000000) != 0 ? -2048:256;
      this.posX &= (~2047);
      this.posX += 1024;
      this.posY -= 8192;
      {
        int tx = this.posX >> 11;
        int ty = (this.posY >> 11) - 2;
        int tile = GameScreen.tileAt(tx, ty);
        // A solid or off-map tile above the head leaves the player in the low pose (bit 1).
        if (tile == -1 || isSolid(tile)) {
          contactFlags |= 1;
          setAnimation(4);
        }
        else {
          if ((this.flags & 0x1000000) != 0) { setAnimation(41); } else { setAnimation(0); }
        }
      }
      state = 0;
      break;
    case 10:
      jumpStep();
      break;
    case 11:
      if (atFrameEnd()) { state = 0; }
      break;
    case 12:
      // State 12 dropping over an edge: if on frame 4 the tile above the feet is solid, the player
      // goes back up 8 px and idles; at the animation end, solid ground at the feet also idles,
      // otherwise the player hangs in state 6.
      if (frameIndex == 4 && isSolid(GameScreen.tileAt(this.posX >> 11, (this.posY >> 11) - 1)))
      {
        this.posY -= 2048;
        state = 0;
        idleStep();
        break;
      }
      if (!atFrameEnd()) break ;
    {
      int ty = (this.posY >> 11) - 1;
      int tx = this.posX >> 11;
      int upper = GameScreen.tileAt(tx, ty);
      int lower = GameScreen.tileAt(tx, ty+1);
      if (isSolid(upper) || isSolid(lower)) { state = 0; idleStep();  break;  }
      setAnimation(16);
      state = 6;
    }
      break;
    case 13:
    {
      setAnimation(25);
      // State 13 lasts until a key in mask 0x5018 is pressed; guards' pathClear, beams and
      // watchers ignore the player meanwhile.
      if ((GameScreen.pressedKeys & (0x5018)) != 0) { state = 0; }
    }
      break;
    case 14:
      climbStep();
      break;
    case 15:
      if (!atFrameEnd()) break ;
      // State 15: after the animation the player moves 28 px down onto the climb (state 14) with
      // the animation frozen, because climbStep steps frames itself.
      this.posY += 7168;
      setAnimation(28);
      this.flags |= 0x8000000;
      state = 14;
      break;
    case 16:
      // State 16 is set by liftStep, which moves the player; here only an idle pose is kept.
      if ((contactFlags & 1) != 0) { setAnimation(4); }
      else if ((this.flags & 0x1000000) != 0) { setAnimation(41); }
      else { setAnimation(0); }
      break;
    case 17: // dying
    {
      // counters[2] above 0 counts knockback ticks: the body flies with gravity of 2 px per tick
      // squared, capped at 8 px per tick, until it lands or falls more than 3 rows below the map,
      // then -1 waits for the death animation. A value of 0 goes straight to
      // GameScreen.updateTransition.
      if (counters[2] > 0)
      {
        counters[2]--;
        this.posX += this.velocityX;
        this.posY += this.velocityY;
        this.velocityY += 512;       // gravity
        if (this.velocityY > 2048) { this.velocityY = 2048; }
        int collision = resolveCollision();
        if ((collision & 8) != 0 || ((this.posY >> 12) - 3 > GameScreen.mapHeight))
        {
          counters[2] = -1;
          setAnimation(27);
        }
        break;
      }
      else if (counters[2] < 0) {
		this.flags &= ~0x8000000;
		if (!atFrameEnd()) { break; }
      }
      GameScreen.updateTransition();
      this.velocityX = 0;
      this.velocityY = 0;
    }
      break;
    case 25:
      holdStep();
      break;
    default: break;
    }
    
    // Lift contact is cleared every tick and holds only while rideLift sets it again.
    contactFlags &= (~8);
  }
  

  /**
   * Mine test: true when (posX, posY) lies within 8 px sideways and inside this actor's box
   * height. It also acts: a player gets 100 knockback ticks and a 1000-point hit, which passes the
   * invulnerability window, and any actor hit is sent away from the point at 3 px per tick and up
   * at 6 px per tick.
   */
  private final boolean containsPoint(int posX, int posY)
  {
    if (this.posX - (8 * 256) > posX) { return false; }
    if (this.posX + (8 * 256) < posX) { return false; }

    int[] box = getBounds();
    if (box[1] > posY) { return false; }
    if (box[3] < posY) { return false; }
    if (type == 1) {
      counters[2] = 100;
      takeHit(1000);
      if (timer > 0) { return true; }
      setAnimation(27); // death
    }

    if (this.posX < posX) { velocityX = -768; this.flags &= (~0x1000000); }
    else                  { velocityX =  768; this.flags |=   0x1000000; }
    velocityY = -1536;
    return true;
  }
  
  /**
   * Called by liftStep while the player stands on the lift. A landing (falling bit 16) measures
   * the fall from counters[3] in 8-px rows: over 11 kills, over 7 costs one hit and stuns. The row
   * count is returned, and liftStep stops for that tick when it is over 7. Example: a fall from
   * 100 to 180 px is 10 rows, one hit.
   */
  private final int rideLift()
  {
    velocityY = 0;
    contactFlags |= 8;
    if ((contactFlags & 0x10) != 0)
    {
      contactFlags &= (~(0x10));
      int fall = (this.posY - counters[3]) >> 11;
      if (fall > 11) {
        timer = 0;
        setAnimation(27); // die
        state = 17;
		if (GameScreen.soundEnabled) { GameScreen.sounds[11].play(1, 5); }
      }
      else if (fall > 7) {
        if (takeHit(1)) {
          setAnimation(12);
          state = 11;
        }
      }
      return fall;
    }
    return 0;
  }


  /**
   * Guard states handled here: 11 stunned, 18 patrol, 19 aim, 20 attack, 21 held or knocked out,
   * 22 alerted, 23 calm, 26 knocked away and 30 down.
   */
  private void guardStep()
  {
    switch (state) {
    case 11: // stunned
      if (!atFrameEnd()) { break; }
      this.flags &= 0xDFFFFFFF;
      // Bit 4 of the clock picks between attacking now and the rest of the branch at roughly even
      // odds.
      if ((System.currentTimeMillis() & 16) != 0) { startAttack(); }
      else
      {
        if (phase != 0) {
          if (GameScreen.player.state != 25 && type != 7171) { alertGuards(); }
          startAttack(); break ;
        }
        state = 22;
      }
      break;
    case 18:
      bounceStep();
    break;
     case 19: // aim
      {
        setAnimation(4);
        // counters[5] counts ticks with the player in the line of fire at 16 or 8 px above the
        // feet; a 7171 guard also looks behind by flipping its facing and back, so it can count
        // twice in one tick.
        if (playerReachable(this.posY - 4096) || playerReachable(this.posY - 2048)) { counters[5]++; }
        if (type == 7171) {
	        this.flags ^= 0x1000000;
	        if (playerReachable(this.posY - 4096) || playerReachable(this.posY - 2048)) { counters[5]++; }
	        this.flags ^= 0x1000000;
        }
        // Six such ticks end the aim: while the player is not holding a guard, odd clock values
        // send the guard to state 22, otherwise it shouts and attacks. Short of six, the animation
        // end sends it back to patrol with bubble 3.
        if (counters[5] >= 6) {
		  if (GameScreen.player.state != 25 && (System.currentTimeMillis() & 1) != 0) { state = 22; }
          else {
			if (GameScreen.soundEnabled) { GameScreen.sounds[1].play(1, 5); }
          spawnBubble(1);
          startAttack();
          }
        }
        else if (atFrameEnd()) {
			if (GameScreen.soundEnabled) { GameScreen.sounds[5].play(1, 5); }
          spawnBubble(3);
          state = 18;
        }
      }
    break;
    case 20:
    {
      attackStep();
    }
      break;
    case 21: // possessed
    {
      this.flags |= 0x20000000;
      // Sequence 13 frame 1 is the knockout from holdStep: the guard shows bubble 5 and stays down
      // 60 seconds from then.
      if (sequence == 13 && frameIndex == 1)
      {
        spawnBubble(5);
        counters[4] = (int) (System.currentTimeMillis() / 1000) + 60;
      }
      // Recovery needs both the 60 seconds and the guard out of view; it clears bits 0x20000000
      // and 0x8000000 and returns to patrol.
      if (hasFlag(0x0) || (int) (System.currentTimeMillis() / 1000) < counters[4]) { break ; }
      this.chased = false;
      this.flags &= 0xD7FFFFFF;
      this.state = 18;
    }
      break;
    case 22:
    {
      if (frameIndex == 0) { spawnBubble(4); }
      if (GameScreen.player.state != 25 && type != 7171) { alertGuards(); }
      state = 18;
      // Patrol resumes walking the way the guard faces: 3 walks left, 1 walks right.
      counters[6] = ((this.flags & 0x1000000) != 0) ? 3:1;
    }
      break;
    case 23:
    {
      setAnimation(9);
      // A calm guard joins the patrol once phase rises, except in mission 3; while calm it shows
      // bubble 0 on frames that are multiples of 9.
      if (phase > 0 && GameScreen.missionNumber != 3) { state = 18; }
      else if (GameScreen.frameCounter % 9 == 0) { spawnBubble(0); }
    }
      break;
    case 26: // knocked away
    {
      // In mission 6 a guard with this exact home y and left limit goes down as soon as it leaves
      // the view while flying.
      if (GameScreen.missionNumber == 6 && counters[7] == (31 << 8) && counters[0] == (31 << 3))
      {
        if (!hasFlag(0x0))
        {
          GameScreen.stats[1]++; setAnimation(7); state = 30; timer = 0; linked = null;
          this.flags |= 0x4000000;
          break ;
        }
      }
      // Flight: sideways speed keeps 3/4 each tick (512, 384, 288) and falling speed gains 2 px
      // per tick, up to 8 px per tick.
      setAnimation(14);
      this.posX += this.velocityX;
      this.velocityX = this.velocityX * 3 / 4;
      this.posY += this.velocityY;
      this.velocityY += 512;       // gravity
      if (this.velocityY > 2048) { this.velocityY = 2048; }
      int bounce = resolveCollision();
      // Landing at or above its home y with hit points left, the guard fights on; otherwise it
      // counts in stats[1] and lies down. Wall bits 1 and 2 turn it round.
      if ((bounce & 8) != 0) {
		if (GameScreen.soundEnabled) { GameScreen.sounds[4].play(1, 5); }
    	if (this.posY <= counters[7] && timer > 0)
        {
          this.posY = counters[7];
          startAttack();
        }
        else
        {
          GameScreen.stats[1]++;
          setAnimation(7);
          state = 30;
          timer = 0;
          this.linked = null;
        }
      }
      else if ((bounce & 1) != 0) { this.flags &= ~0x1000000; }
      else if ((bounce & 2) != 0) { this.flags |= 0x1000000; }
      // A flying guard that lands on another guard knocks that one out and loses its own hit
      // points; stats[2] counts it here as well as in strikeNearby.
      if (strikeNearby() && timer > 0) {
        timer = 0;
        GameScreen.stats[2]++;
		if (GameScreen.soundEnabled) { GameScreen.sounds[4].play(1, 5); }
      }
    }
      break;
    case 30: // down
    {
      if (atFrameEnd()) {
        this.flags &= 0xDFFFFFFF;
      }
    }
      break;
    default: break;
    }
    
  }

  /**
   * Patrol cycle in counters[6]: 0 waits at the left end, 1 walks right 1 px per tick, 2 waits at
   * the right end, 3 walks left. counters[5] counts the wait, halved when phase is not 0. Example
   * for a wait of 10 at phase 0: ticks 1 to 9 face left, 10 and 11 show sequence 9, 12 and 13 face
   * right, and tick 14 starts walking.
   */
  private void bounceStep()
  {
    switch (counters[6])
    {
    case 0:
    {
      setAnimation(3);
      counters[5]++;
      int wait = counters[5] - (phase == 0 ? counters[3]:(counters[3] / 2));
      if (wait < 0) { this.flags |= 0x1000000; }
      else if (wait < 2) { setAnimation(9); }
      else if (wait < 4) { this.flags &= 0xFEFFFFFF; }
      else { counters[6] = 1; }
    }
      break;
    case 1:
    {
      counters[5] = 0;
      if (this.posX >= (counters[1] << 8)) { counters[6] = 2; }
      else  { setAnimation(0); this.flags &= 0xFEFFFFFF; this.posX += 256; }
    }
      break;
    case 2:
    {
      setAnimation(3);
      counters[5]++;
      int wait = counters[5] - (phase == 0 ? counters[2]:(counters[2] / 2));
      if (wait < 0) { this.flags &= 0xFEFFFFFF; }
      else if (wait < 2) { setAnimation(9); }
      else if (wait < 4) { this.flags |= 0x1000000; }
      else { counters[6] = 3; }
    }
      break;
    case 3:
    {
      counters[5] = 0;
      if (this.posX <= (counters[0] << 8)) { counters[6] = 0; }
      else { setAnimation(15); this.flags |= 0x1000000; this.posX -= 256; }
    }
      break;
    default: break;
    }
    
    Actor p = GameScreen.player;
    // The player counts as nearby within 24 px vertically and 64 px sideways of the guard.
    if (p.posY >= this.posY - (1024 * 6) && p.posY <= this.posY + (1024 * 6) && p.posX >= this.posX - (1024 * 16) && p.posX <= this.posX + (1024 * 16))
    {
    if (type == 7171) {
	  // A 7171 guard also attacks a player at exactly its height within 24 px in front, unless the
	  // player is hidden.
	  if (p.state != 13 && p.posY == this.posY && (((this.flags & 0x1000000) != 0 && p.posX > this.posX && p.posX < this.posX + (1024 * 6)) || ((this.flags & 0x1000000) == 0 && p.posX < this.posX && p.posX > this.posX - (1024 * 6)))) {
		if (GameScreen.soundEnabled) { GameScreen.sounds[1].play(1, 5); }
	    spawnBubble(1);
		startAttack();
	  }
    }
    // With a line of fire at 16 or 8 px up, an alerted or 7171 guard attacks at once; a calm 7170
    // guard shouts and starts to aim.
    if (!playerReachable(this.posY - (1024 * 4)) && !playerReachable(this.posY - (1024 * 2))) { return ; }
    if (phase != 0 || type == 7171) {
		if (GameScreen.soundEnabled) { GameScreen.sounds[1].play(1, 5); }
      spawnBubble(1);
      startAttack();
    }
    else {
		if (GameScreen.soundEnabled) { GameScreen.sounds[10].play(1, 5); }
      spawnBubble(2);
      counters[5] = 0;
      state = 19; // aim
    }
    }
  }

  private void startAttack()
  {
    // Does nothing unless the guard is near the view (bit 0x1). Turns toward the player and starts
    // sequence 17 or 2 for 7171, or 16 or 1 for 7170, one of each pair per facing.
    if (!hasFlag(0x1)) { return; }
    if (this.posX > GameScreen.player.posX) { this.flags |= 0x1000000; } else { this.flags &= 0xFEFFFFFF; }
    state = 20;
    if (type == 7171) {
      if ((this.flags & 0x1000000) != 0) { setAnimation(17); } else { setAnimation(2); }
      // Frame 5 with frameTick 9999 makes the next draw step straight to frame 6. This skips the
      // early frames, where attackStep fires on a cell tag.
      frameIndex = 5;
      frameTick = 9999;
      // A 7171 guard with a clear line at 16 or 8 px starts its attack from frame 0 instead.
      if (GameScreen.player.pathClear(this.posX, this.posY - 4096, (this.flags & 0x1000000) != 0) || GameScreen.player.pathClear(this.posX, this.posY - 2048, (this.flags & 0x1000000) != 0)) { frameIndex = 0; frameTick = 0; }
    }
    else {
      if ((this.flags & 0x1000000) != 0) { setAnimation(16); } else { setAnimation(1); }
      frameIndex = 5;
      frameTick = 9999;
    }
  }
  /**
   * Attack: each tagged cell fires a shot from 9 px ahead and 17 px up, or 10 px up for sequences
   * 2 and 17, if the guard is in view. While the player holds a guard, their flip bits differ and
   * they are over 20 px apart, the guard is kept on frame 3 instead.
   */
  private void attackStep()
  {
    if (getCellTag() != 255) {
      if (GameScreen.player.state == 25 && (GameScreen.player.flags & 0x1000000) != (this.flags & 0x1000000) && Math.abs((GameScreen.player.posX >> 8) - (this.posX >> 8)) > 20)
      {
        frameIndex = 3;
        // The view bits come from the frame's box, so they are refreshed right after the frame
        // change.
        updateScreenBounds();
      }
      else if (hasFlag(0x0)) {
        GameScreen.spawnShot(this, this.posX + ((this.flags & 0x1000000) != 0 ? (-1024 - 1280):(1024 + 1280)), this.posY - (sequence != 2 && sequence != 17 ? (1024*4 + 256):(1024*2 + 512)), (this.flags & 0x1000000) != 0, true, 0xFFAF0000);
      }
    }
    if (GameScreen.player.state == 25 && (GameScreen.player.flags & 0x1000000) != (this.flags & 0x1000000) && Math.abs((GameScreen.player.posX >> 8) - (this.posX >> 8)) > 20)
    {
      frameIndex = 3;
      updateScreenBounds();
    }
    // At the sequence end the guard looks ahead, then behind, for a line of fire and restarts the
    // attack that way: sequences 2 or 17 when the player's box top is within 18 px above the
    // guard's feet, else 1 or 16. With neither line the facing is restored and the guard goes to
    // state 22 (phase 0) or back to aim.
    if (!atFrameEnd()) { return ; }
    if (hasFlag(0x0)) {
      boolean targetDir = (this.flags & 0x1000000) != 0;
      int detectX = this.posX + (targetDir ? -1024:1024);
      if (GameScreen.player.pathClear(detectX, this.posY - 4096, targetDir) || GameScreen.player.pathClear(detectX, this.posY - 2048, targetDir)) {
        if (GameScreen.player.getBounds()[1] > this.posY - 4096 - 512) {
          if ((this.flags & 0x1000000) != 0) { setAnimation(17); } else { setAnimation(2); }
        }
        else if ((this.flags & 0x1000000) != 0) { setAnimation(16); } else { setAnimation(1); }
        frameIndex = 0;
        frameTick = 0;
        return ;
      }
      this.flags ^= 0x1000000;
      targetDir = (this.flags & 0x1000000) != 0;
      detectX = this.posX + (targetDir ? -1024:1024);
      if (GameScreen.player.pathClear(detectX, this.posY - 4096, targetDir) || GameScreen.player.pathClear(detectX, this.posY - 2048, targetDir)) {
        if (GameScreen.player.getBounds()[1] > this.posY - 4096 - 512) {
          if ((this.flags & 0x1000000) != 0) { setAnimation(17); } else { setAnimation(2); }
        }
        else if ((this.flags & 0x1000000) != 0) { setAnimation(16); } else { setAnimation(1); }
        frameIndex = 0;
        frameTick = 0;
        return ;
      }
      this.flags ^= 0x1000000;
    }
    setAnimation(5);
    if (phase == 0) { state = 22; }
    else
    {
      counters[5] = 0;
      state = 19; // aim
      counters[6] = ((this.flags & 0x1000000) != 0) ? 3:1;
    }
  }
  

  /**
   * Pusher: the rest frames (7 of sequence 0, 0 of sequence 1) push nothing. Otherwise the player,
   * in-view guards and turret that are not held, and an unexploded grenade are moved sideways out
   * of its box, rightward when counters[0] is set.
   */
  private void pushStep()
  {
    if (sequence == 0 && frameIndex == 7) { return ; }
    if (sequence == 1 && frameIndex == 0) { return ; }
    Actor p = GameScreen.player;
    int[] selfBounds = getBounds();
    int[] playerBounds = p.getBounds();
    if (p.linked != null) {
		// A held guard stands 8 px in front, so the player's box is widened 8 px that way and the
		// guard is moved along with the player.
		if ((p.flags & 0x1000000) != 0)   { playerBounds[0] -= 2048; }
		else                              { playerBounds[2] += 2048; }
	}
    if (selfBounds[1] <= playerBounds[3] && selfBounds[3] >= playerBounds[1])
    {
      if (counters[0] != 0)
      {
        if (selfBounds[2] > playerBounds[0] && playerBounds[2] > selfBounds[0] - 8)
        {
          p.posX += selfBounds[2] - playerBounds[0];
          if (p.linked != null) {
	          p.linked.posX += selfBounds[2] - playerBounds[0];
	      }
        }
      }
      else
      {
        if (selfBounds[0] < playerBounds[2] && playerBounds[0] < selfBounds[2] + 8)
        {
          p.posX += selfBounds[0] - playerBounds[2];
          if (p.linked != null) {
            p.linked.posX += selfBounds[0] - playerBounds[2];
          }
        }
      }
    }
    // Guards and the turret in view are pushed, except a guard held in state 21.
    for (int i = 0; i < GameScreen.interactiveCount; i++)
    {
      Actor actor = GameScreen.interactiveEntities[i];
      if (actor == null || (actor.type & 0x400) == 0 || !actor.hasFlag(0x0) || actor.state == 21) { continue ; }
      int[] actorBounds = actor.getBounds();
      if (selfBounds[1] <= actorBounds[3] && selfBounds[3] >= actorBounds[1])
      {
        if (counters[0] != 0) {
          if (selfBounds[2] > actorBounds[0] && actorBounds[2] > selfBounds[0] - 8) { actor.posX += selfBounds[2] - actorBounds[0]; }
        }
        else
        {
          if (selfBounds[0] < actorBounds[2] && actorBounds[0] < selfBounds[2] + 8) { actor.posX += selfBounds[0] - actorBounds[2]; }
        }
      }
    }
    // A grenade's timer stays 0 until it explodes, so only an unexploded one is pushed.
    if (GameScreen.grenade != null && GameScreen.grenade.timer <= 0) {
      int[] actorBounds = GameScreen.grenade.getBounds();
      if (selfBounds[1] <= actorBounds[3] && selfBounds[3] >= actorBounds[1])
      {
        if (counters[0] != 0) {
          if (selfBounds[2] > actorBounds[0] && actorBounds[2] > selfBounds[0] - 8) { GameScreen.grenade.posX += selfBounds[2] - actorBounds[0]; }
        }
        else
        {
          if (selfBounds[0] < actorBounds[2] && actorBounds[0] < selfBounds[2] + 8) { GameScreen.grenade.posX += selfBounds[0] - actorBounds[2]; }
        }
      }
    }
  }
  
  /**
   * -100 marks a beam disabled by a grenade. Otherwise counters[5] counts ticks in the current
   * mode: off for counters[3] ticks, then on for counters[2].
   */
  private void beamStep()
  {
    if (counters[5] == -100) { counters[4] = 0; this.flags |= 0x8000000; return ; } // disabled
    counters[5]++;
    if (counters[4] == 0 && counters[5] > counters[3]) { counters[4] = 1; counters[5] = 0; }
    if (counters[4] != 0)
    {
      if (counters[5] > counters[2]) { counters[4] = 0; counters[5] = 0; }
      else {
        // The end is reset to full length each tick and each checkOverlap call cuts it at the
        // actor hit, so actors are tested before the player and a player behind a guard is
        // covered.
        counters[6] = counters[0];   // beam end
        counters[7] = counters[1];
        for (int i = 0; i < GameScreen.interactiveCount; i++)
        {
          Actor actor = GameScreen.interactiveEntities[i];
          if (actor == null || (actor.type & 0x400) == 0) { continue ; }
          boolean hit = checkOverlap(actor);
          if (GameScreen.missionNumber == 3 && hit) { actor.chased = true; }
        }
        // A player not hidden in the beam trips it (mode 2, drawn red) and raises the alert; mode
        // 1 otherwise.
        if (GameScreen.player.state != 13 && checkOverlap(GameScreen.player)) { counters[4] = 2; alertGuards(); }
        else { counters[4] = 1; }
      }
    }
  }
  
  /**
   * Watcher: frames 0 to 3 cycle, frame 0 holding counters[0] ticks, frame 2 counters[2] and
   * frames 1 and 3 counters[1]. In frame 0 it watches 14 to 28 px left and 22 to 38 px below its
   * origin; in frame 2, 20 to 34 px right at the same depth.
   */
  private void sweepStep()
  {
    // -100 marks a watcher stopped by a grenade; frame 1 draws no cone.
    if (counters[3] == -100) { frameIndex = 1; return ; } // stop
    counters[3]++;
    int waiting = ((frameIndex == 0) ? counters[0]:((frameIndex == 2) ? counters[2]:counters[1]));
    if (counters[3] > waiting)
    {
      counters[3] = 0;
      frameIndex += 1;
      if (frameIndex > 3) { frameIndex = 0; } // loop
    }
    Actor p = GameScreen.player;
    if (p.state == 13) { return ; }
    if (frameIndex == 0)
    {
      if (boundsOverlap(p.getBounds(), new int[] { this.posX - 7168, this.posY + 5632, this.posX - 3584, this.posY + 9728}))
      {
        alertGuards();
        // counters[3] of -1 restarts the wait and turns the cone red in drawCone while it lasts.
        counters[3] = -1;
      }
    }
    else if (frameIndex == 2)
    {
      if (boundsOverlap(p.getBounds(), new int[] { this.posX + 5120, this.posY + 5632, this.posX + 8704, this.posY + 9728}))
      {
        alertGuards();
        counters[3] = -1;
      }
    }
  }
    
  /**
   * Trigger zone, active only while the player has hit points.
   */
  private void triggerStep()
  {
    Actor p = GameScreen.player;
    if (p.timer <= 0) { return ; }
    int[] playerBounds = p.getBounds();
    int min = counters[0];
    int max = counters[1];
    // Once fired (counters[5] set), the zone stays latched until the player leaves a box 16 px
    // larger on each side, so moving along its edge fires it once. Example: a zone with its right
    // edge at 200 px re-arms only when the player's left edge passes 216 px.
    if (counters[5] != 0)
    {
      if (playerBounds[0] > min + (4096 * 1) || playerBounds[2] < this.posX - (4096 * 1) || playerBounds[1] > max + (4096 * 1) || playerBounds[3] < this.posY - (4096 * 1))
      {
        counters[5] = 0;
        return ;
      }
    }
    else if (playerBounds[0] > min || playerBounds[2] < this.posX || playerBounds[1] > max || playerBounds[3] < this.posY)
    {
      return ;
    }

    if (counters[5] != 0) { return ; }
    counters[5] = 1;
    switch (state)
    {
    // State 1 raises an event and optional hint; state 2 stores a checkpoint with the player's
    // facing.
    case 1:
      GameScreen.onEvent(counters[2]);
      // counters[3] of 0 means no hint; n means showHint(n-1).
      if (counters[3] > 0) { GameScreen.showHint(counters[3] - 1); }
      break;
    case 2:
      GameScreen.setCheckpoint(counters[2], counters[3], (p.flags & 0x1000000) != 0);
      break;
    default: break;
    }
    if (counters[4] != 0) { GameScreen.removeEntity(this); }
  }
  
  /**
   * Shot: state 31 moves 16 px per tick for up to 7 ticks and tests hits; state 32 ends it and may
   * leave an impact sprite.
   */
  private void shotStep()
  {
    if (!active) { return ; }
    switch (state) {
    case 31: // moving
    {
      if (--this.timer <= 0)
      {
        this.active = false;
        shotLeftView = false;
      }
      else {
        if ((this.flags & 0x1000000) != 0) { this.posX -= 4096; }
        else          { this.posX += 4096; }
        // scrollX is the view's left edge in world units; the view is 96 px (24576) wide.
        int scrollX = -GameScreen.cameraEntity.posX;
        int posX0;
        int posX1;
		int posX2;
        if ((this.flags & 0x1000000) != 0) {
          posX0 = this.posX;
          // posX0 to posX1 is the trail span, at most counters[1] px and never past the start in
          // counters[0]; posX2 keeps the trail's tail for the length update on impact.
          posX1 = this.posX + (counters[1] << 8);
          if (posX1 > counters[0]) { posX1 = counters[0]; }
		  posX2 = posX1;
          // shotLeftView set here suppresses the impact sprite in state 32. It is static, so a shot
          // that runs out before state 32 clears it.
          if (posX0 < scrollX - 1024) { shotLeftView = true; }   // left
          if (posX1 < scrollX) {
            shotLeftView = true;
            state = 32;
            return ;
          }
        }
        else {
          posX0 = this.posX - (counters[1] << 8);
          posX1 = this.posX;
          if (posX0 < counters[0]) { posX0 = counters[0]; }
		  posX2 = posX0;
          if (posX1 > scrollX + 24576) { shotLeftView = true; }   // right
          if (posX0 > scrollX + 24576) {
            state = 32;
            return ;
          }
        }
        // Only shots with bit 0x40000000 (reset's 'hitsPlayer') can hit GameScreen.player. The
        // right edge of the player's box gains about 1 px (300).
        if ((this.flags & 0x40000000) != 0)
        {
          Actor player = GameScreen.player;
          int[] playerBounds = player.getBounds();
          playerBounds[2] += 300;
          if (posX1 >= playerBounds[0] && posX0 <= playerBounds[2] && this.posY >= playerBounds[1] && this.posY <= playerBounds[3])
          {
            if (player.state == 25 && (this.flags & 0x1000000) != (player.flags & 0x1000000)) {
              heldGuardHit = true;
              player.linked.takeHit(1);
            }
            else { player.takeHit(1); }
            // The shot stops at the middle of the box and counters[1] becomes the distance to the
            // tail, so the trail ends at the impact; a + b >> 1 is (a + b) >> 1 in Java.
            this.posX = playerBounds[0] + playerBounds[2] >> 1;
            counters[1] = ((this.posX - posX2) >> 8);
            if (counters[1] < 0) { counters[1] = -(counters[1]); }
            state = 32;
            return ;
          }
        }
        if (type != 3076) {
        for (int i = 0; i < GameScreen.visibleCount; i++)
        {
          Actor actor = GameScreen.visibleEntities[i];
          // Skips types without bit 0x800 and, for shots that can hit the player, 0x400 actors
          // facing the shot's own direction.
          if (actor == null || (actor.type & 0x800) == 0 || ((actor.type & 0x400) != 0 && (this.flags & 0x40000000) != 0 && ((this.flags & 0x1000000) == (actor.flags & 0x1000000)))) { continue ; }
          int[] actorBounds = actor.getBounds();
          int middle = actorBounds[0] + actorBounds[2] >> 1;
          // Each target's box shrinks to 4 px wide around its middle.
          actorBounds[0] = middle - 512;
          actorBounds[2] = middle + 512;
          if (posX1 < actorBounds[0] || posX0 > actorBounds[2] || this.posY < actorBounds[1] || this.posY > actorBounds[3]) { continue ; }
          // A hit 0x400 actor turns to face where the shot came from.
          if ((actor.type & 0x400) != 0) { if ((this.flags & 0x1000000) == 0) { actor.flags |= 0x1000000; } else { actor.flags &= 0xFEFFFFFF; } }
          actor.takeHit(1);
          this.posX = actorBounds[0] + actorBounds[2] >> 1;
          counters[1] = ((this.posX - posX2) >> 8);
          if (counters[1] < 0) { counters[1] = -(counters[1]); }
          state = 32;
          return ;
        }
        }
        int tx = this.posX >> 11;
        int ty = this.posY >> 11;
        // This local type is the tile number, not the field.
        int type = GameScreen.tileAt(tx, ty);
        // Tiles 8, 10 and 12 stop the shot: it steps back 8 px at a time until free, then ends on
        // the wall's near face when moving left or 4 px into the wall when moving right.
        if (type == 8 || type == 10 || type == 12) {
          // step back out of the wall
          while (true)
          {
            if ((this.flags & 0x1000000) != 0) { this.posX += 2048; } else { this.posX -= 2048; }
            int shift = GameScreen.tileAt(this.posX >> 11, ty);
			if (shift != 8 && shift != 10 && shift != 12) { break; }
          }
          if ((this.flags & 0x1000000) != 0) { this.posX &= ~2047; }
          else { this.posX += 2048; this.posX &= ~2047; this.posX += 1024; }
          counters[1] = ((this.posX - posX2) >> 8);
          if (counters[1] < 0) { counters[1] = -counters[1]; }
          state = 32;
          return ;
        }
      }
    }
      break;
    case 32:
    {
      int posX = this.posX;
      int posY = this.posY;
      // Passes the shot's facing to the impact sprite.
      int[] playerVars = new int[] { 0, 0x20000000 | ((this.flags & 0x1000000)), 0, 0 };
      this.active = false;
      if (heldGuardHit) {
        heldGuardHit = false;
        break ;
      }
      else if (shotLeftView) {
        shotLeftView = false;
        break ;
      }
      else { GameScreen.spawnSprite(11, 7, GameScreen.cameraEntity, posX >> 8, posY >> 8, 30, true, playerVars); }
    }
      break;
    default: break;
    }
  }

  private void grenadeStep()
  {
    switch (state) {
    case 31: // fall
    {
      // The fall step is halved until it no longer ends in a solid tile. Example: at 100 px,
      // falling 4 px into a solid row at 104, it becomes 2 px and lands at 102.
      while (true) {
        int tx = this.posX >> 11;
        int ty = (this.posY + this.velocityY) >> 11;
        int tile = GameScreen.tileAt(tx, ty);
        if (!isSolid(tile)) { break ; }
        this.velocityY = this.velocityY / 2;
      }
      this.posY += this.velocityY;
      // Gravity adds 1 px per tick each tick; sideways speed loses 1/16 px per tick and is zeroed
      // against a solid tile.
      this.velocityY += 256;
      if (this.velocityX < 0) { this.velocityX += 16; }
      else if (this.velocityX > 0) { this.velocityX -= 16; }
      int tx = (this.posX + this.velocityX) >> 11;
      int ty = this.posY >> 11;
      int tile = GameScreen.tileAt(tx, ty);
      if (isSolid(tile)) { this.velocityX = 0; }
      this.posX += this.velocityX;
      // The fuse bar times this grenade: it explodes when grenadeFuse reaches 0.
      if (GameScreen.grenadeFuse == 0) { state = 32; }
    }
      break;
    case 32: // explode
    {
      Actor player = GameScreen.player;
      // Blast reach: the player within 16 px sideways, 48 px above and 32 px below starts
      // GameScreen.fadeTimer; turrets, watchers and beams within 48 px sideways, 64 px above and
      // 48 px below are hit for 100, stopped or disabled.
      if (player.posX > this.posX - (1024 * 4) && player.posX < this.posX + (1024 * 4) && player.posY > this.posY - 12288 && player.posY < this.posY + 8192) { GameScreen.fadeTimer = 25; }
      for (int i = 0; i < GameScreen.visibleCount; i++)
      {
        // Guards inside the player's blast box get bubble 5 and takeHit(-1), which onDamage turns
        // into a 60-second knockout.
        Actor activeEntity = GameScreen.visibleEntities[i];
        if (activeEntity == null) { continue ; }
        if (activeEntity.type == 3076)
        {
          if (activeEntity.posX > this.posX - 12288 && activeEntity.posX < this.posX + 12288 && activeEntity.posY > this.posY - 16384 && activeEntity.posY < this.posY + 12288)
          {
            activeEntity.takeHit(100);
          }
        }
        else if (activeEntity.type == 8)
        {
          if (activeEntity.posX > this.posX - 12288 && activeEntity.posX < this.posX + 12288 && activeEntity.posY > this.posY - 16384 && activeEntity.posY < this.posY + 12288)
          {
            activeEntity.counters[3] = -100;
            activeEntity.frameIndex = 1;
          }
        }
        else if (activeEntity.type == 7)
        {
          if (activeEntity.posX > this.posX - 12288 && activeEntity.posX < this.posX + 12288 && activeEntity.posY > this.posY - 16384 && activeEntity.posY < this.posY + 12288)
          {
            activeEntity.counters[5] = -100;
            activeEntity.counters[4] = 0;
          }
        }
        else if ((activeEntity.type & 0x1000) != 0) { if (activeEntity.posX > this.posX - (1024 * 4) && activeEntity.posX < this.posX + (1024 * 4) && activeEntity.posY > this.posY - 12288 && activeEntity.posY < this.posY + 8192) { activeEntity.spawnBubble(5); activeEntity.takeHit(-1); } }
      }
      this.timer = 10;
      this.flags |= 0x20000000;
      // The grenade becomes explosion sprite 3; timer 10 drives the flash in render.
      sprite = Sprite.getInstance(3); // explosion
      setAnimation(0);
      frameIndex = 0;
      frameTick = 0;
      state = 33;
    }
    break;
    case 33: // remove
    {
      if (atFrameEnd())
      {
        this.flags |= 0x4000000;
      }
      // Removal comes 10 ticks after the explosion and clears GameScreen.grenade.
      timer--;
      if (timer <= 0) {
        // Clearing grenadeThrown lets idleStep start the next fuse.
        GameScreen.grenadeThrown = false;
        GameScreen.removeEntity(this);
        GameScreen.grenade = null;
      }
    }
    break;
    default: break;
    }
  }
  
  /**
   * A lift waiting or resting at the top (0 or 5) starts down, one at the bottom (2 or 3) starts
   * up, and a moving lift ignores the call. The lift also adds itself to
   * GameScreen.visibleEntities when it is not listed.
   */
  final void activate()
  {
    switch (type)
    {
    case 10:
      flags |= 0x20000000;
      switch (counters[2]) {
      case 0:
      case 5:
        counters[2] = 1;
        break;
      case 2:
      case 3:
        counters[2] = 4;
        break;
      default: break;
      }
      for (int i = 0; i < GameScreen.visibleCount; i++)
      {
        if (this == GameScreen.visibleEntities[i]) { return ; }
      }
      GameScreen.visibleEntities[GameScreen.visibleCount++] = this;
      break;
    case 2053:
    {
      // At a rest frame the pusher starts: sequence 0 from the start of 0 or end of 1, sequence 1
      // with counters[0] toggled from the start of 1 or end of 0. The fields are set directly, so
      // frameTick is not reset.
      if (sequence == 0 && frameIndex == 0  || sequence == 1 && frameIndex == 7) { sequence = 0; frameIndex = 1; }
      if (sequence == 1 && frameIndex == 0  || sequence == 0 && frameIndex == 7) { sequence = 1; frameIndex = 1; counters[0] = 1 - counters[0];  }
      break;
    }
    default: break;
    }

  }

  /**
   * Type 7 draws its beam line and then its sprite; type 15 draws only its trail; type 16 draws
   * its sprite and, after exploding, the flash; switches with counters[1] set and 7171 guards use
   * palette mode 1.
   */
  final void render(Graphics g)
  {
    switch (type)
    {
    case 7:
    {
      drawBeam(g);
    }
    break;
    case 9:
      if (counters[1] != 0) { sprite.paletteMode = 1; drawSprite(g); sprite.paletteMode = 0; return ; }
      else
      {
        break ;
      }
    case 15:
    {
      drawShotTrail(g);
      return ;
    }
    case 16:
    {
      drawSprite(g);
      if (timer > 0)
      {
        int posX0 = this.posX >> 8;
        int posY0 = this.posY >> 8;
        for (Actor parent = this.parent; parent != null; parent = parent.parent )
        { posX0 = posX0 + (parent.posX >> 8); posY0 = posY0 + (parent.posY >> 8); }
        // Screen coordinates are game pixels times 5/4 plus the view offset (4, 26).
        posX0 = posX0 * 5 / 4;
        posY0 = posY0 * 5 / 4;
        int posX1 = posX0 + 4;
        int posY1 = posY0 + 24 + 2;
        // The flash grows as timer falls: radius (12 - timer) * 5/4, so 2 at timer 10 and 13 at
        // timer 1, with timer * 4 random spark lines.
        int shade = timer * 255 / 10;
		g.setColor(0xFFFFC300 | ((255 - shade) / 4) << 8 | (255 - shade + 0x11));
        int distance = (10 - timer + 2) * 5 / 4;
        g.fillRoundRect(posX1-distance-1, posY1-500, distance*2+2, 500+distance, distance*2, distance*2 );
        for (int i = 0; i < timer * 4; i++)
        {
          int color = 204 + 3 + Math.abs(GameScreen.random.nextInt()) % 48;
          switch (i % 2)
          {
            case 0: g.setColor(0xFF77CC00 | color); break ;
            case 1: g.setColor(0xFFFFFF00 | color); break ;
          }
          int x = GameScreen.random.nextInt() % 7 * (GameScreen.random.nextInt() % 7) + posX1;
          int x2 = x + Math.abs(GameScreen.random.nextInt()) % 4;

          int y = GameScreen.random.nextInt() % 8 * (GameScreen.random.nextInt() % 8) + (posY1 - 16);
          g.drawLine(x, y, x2, y);
        }
        return ;
      }
    }
      return ;
    case 7171:
    {
      sprite.paletteMode = 1;
      drawSprite(g);
      sprite.paletteMode = 0;
      return ;
    }
    default: break ;
    }
    drawSprite(g);
  }

  /**
   * Draws the current frame and then advances the animation, so an actor animates only while
   * render reaches it; actors with bit 0x4000000 still animate without being drawn.
   */
  private void drawSprite(Graphics g)
  {
    if (type == 11 && !visible) { return ; }
    if (sprite == null || sprite.cellData == null) { return ; }
    if ((flags & 0x4000000) == 0) {
      // Each parent's position drops its sub-pixel part before summing, then the total is scaled
      // by 5/4. Example: 40 px under a parent at -8 px gives 32 px, 40 screen px, drawn at 44.
      int posX1 = this.posX & ~0x00FF;
      int posY1 = this.posY & ~0x00FF;
      for (Actor parent = this.parent; parent != null; parent = parent.parent ) { posX1 = posX1 + (parent.posX & ~0x00FF); posY1 = posY1 + (parent.posY & ~0x00FF); }
      posX1 = posX1 * 5 / 4 >> 8;
        posY1 = posY1 * 5 / 4 >> 8;
        
        int framePos = (sprite.cellData[(sprite.sequenceTable[sequence * 2 + 1] + frameIndex) * 4] & 0xFF) * 6 & 0xFFF;

        // some sequences are always drawn unflipped
        int flags = this.flags;
        if ((type == 7170 || type == 7171) && (sequence == 15 || sequence == 17 || sequence == 16)) { flags &= ~0x1000000; }
        if (type == 3076) { flags &= ~0x1000000; }
        // Guards on sequences 7 and 13 are drawn unflipped once those animations have ended.
        if ((type == 7170 || type == 7171) && (sequence == 7 || sequence == 13) && atFrameEnd()) { flags &= ~0x1000000; }
		// Player sequences 40, 41 and 28 are always drawn unflipped.
		if (this.type==1) { if (sequence==40) flags &= ~0x1000000; }
		if (this.type==1) { if (sequence==41) flags &= ~0x1000000; }
		if (this.type==1) { if (sequence==28) { if ((flags & 0x1000000) != 0) flags &= ~0x1000000; } }

        sprite.drawFrame(g, framePos, posX1 + 4, posY1 + 24 + 2, flags);
    }

    // While GameScreen.hidden or hintActive is set, animations stop unless the actor carries bit
    // 0x10000000. The sprite is still drawn above.
    if ((GameScreen.hidden || GameScreen.hintActive) && (this.flags & 0x10000000) == 0) { return ; }
    if ((flags & 0x8000000) != 0) { return ; }  // animation frozen
    byte delay = sprite.cellData[(sprite.sequenceTable[sequence * 2 + 1] + frameIndex) * 4 + 1];
    // Delay 0 holds the frame. Otherwise each call counts frameTick up and the frame advances when
    // it reaches the delay, wrapping to frame 0 after the last. Example: delay 3 advances on the
    // third call.
    if (delay == 0) { return ; }
    
    frameTick++;
    if (delay > frameTick) { return ; }

    frameTick = 0;
    frameIndex++;
    if (sprite.sequenceTable[sequence * 2] > frameIndex) { return; }
    frameIndex = 0;
  }


  /**
   * Draws the beam from its source to the end in counters[6..7], clipped to the view rectangle (4,
   * 26, 120, 100); the colour alternates by frame: red and pink when tripped, green and yellow
   * otherwise.
   */
  private void drawBeam(Graphics g)
  {

	  g.setClip(4, 24+2, 240 / 2, 200 / 2);

    if (type == -5000) { return ; }
    if (counters[4] == 0) { return ; }

    int posX0 = this.posX >> 8, posX1 = counters[6] >> 8;
    int posY0 = this.posY >> 8, posY1 = counters[7] >> 8;
    for (Actor parent = this.parent; parent != null; parent = parent.parent )
    {
      posX0 += (parent.posX >> 8); posY0 += (parent.posY >> 8);
      posX1 += (parent.posX >> 8); posY1 += (parent.posY >> 8);
    }

	int color;
    if (counters[4] == 2) { color = ((GameScreen.frameCounter % 2) == 0 ? 0xFFFF0000:0xFFFF7070); } // tripped
    else { color = ((GameScreen.frameCounter % 2) == 0 ? 0xFF00FF00:0xFFFFFF00); }
    g.setColor(color);

    posX0 = (posX0 * 5 / 4) + 4 + 1;
    posX1 = (posX1 * 5 / 4) + 4 + 1;
    posY0 = (posY0 * 5 / 4) + 24+2;
    posY1 = (posY1 * 5 / 4) + 24 + 2;
    g.drawLine(posX0, posY0, posX1, posY1);
	  g.setClip(4, 24 + 2, 240 / 2, 200 / 2);
  }

  /**
   * Draws the watcher's cone as five lines fanning down from its pivot into a 39 by 54 clip:
   * leftward on frame 0, rightward on frame 2, none on frame 1. Green, or red while counters[3] is
   * negative; skipped outside -48 to 73 px vertically and when the pivot is far off either side.
   */
  final void drawCone(Graphics g)
  {
    if (frameIndex == 1) { return ; }
    int posX0 = this.posX >> 8;
    int posY0 = this.posY >> 8;
    Actor parent = this.parent;
    for (parent = this.parent; parent != null; parent = parent.parent )
    { posX0 = posX0 + (parent.posX >> 8); posY0 = posY0 + (parent.posY >> 8); }

    if (posY0 > 73) { return ; }
    if (posY0 < -48) { return ; }
    int color = (counters[3] >= 0 ? 0x00FF00:0xFF0000);

    if ((frameIndex == 0 && posX0 >= -3 && posX0 <= 129))
    {
      posX0 = posX0 + 3;
      posX0 = posX0 * 5 / 4;
      posY0 = posY0 + 7;
        posY0 = posY0 * 5 / 4;
    posX0 -= 39;
      posY0 += 24 + 2;
      posY0 -= 14;
      g.setColor(color);
          g.setClip(4, 24+2, 240 / 2, 200 / 2);
          g.clipRect(posX0,  posY0, 39, 54);
      for (int i = 0; i < 5; i++)
      {
        g.drawLine((posX0 + 39)-2, posY0, posX0 + (i * 3), posY0 + (46+8));
      }
          g.setClip(4, 24 + 2, 240 / 2, 200 / 2);
    }

    else if ((frameIndex == 2 && posX0 <= 93 && posX0 >= -39))
    {
      int tempX = posX0 + 3;
      tempX = tempX * 5 / 4;
      posX0 = tempX + 2 + 3;
      posY0 = posY0 + 7;
        posY0 = posY0 * 5 / 4;
      posY0 += 24 + 2;
      posY0 -= 14;
      g.setColor(color);
          g.setClip(4, 24+2, 240 / 2, 200 / 2);
          g.clipRect(posX0,  posY0, 39, 54);
      for (int i = 0; i < 5; i++)
      {
        g.drawLine(posX0, posY0, posX0 - (i * 3) + 39-2, posY0 + (46+8));
      }
          g.setClip(4, 24 + 2, 240 / 2, 200 / 2);
    }

  }
  

  /**
   * Draws the shot as a horizontal line from its head back counters[1] px, never past the start x
   * in counters[0], in the colour in counters[2]. A head still outside the view on the side it
   * comes from draws nothing.
   */
  private void drawShotTrail(Graphics g)
  {
    if (!active) { return ; }
	  g.setClip(4, 24+2, 240 / 2, 200 / 2);

    int posX0 = counters[0] >> 8;
    int posX1 = posX0;
    int posX2 = this.posX >> 8;
    int posY1 = this.posY >> 8;
    Actor parent = this.parent;
    for (parent = this.parent; parent != null; parent = parent.parent ) {
		posX0 += (parent.posX >> 8);
		posX2 += (parent.posX >> 8);
		posY1 += (parent.posY >> 8);
	}
    if ((this.flags & 0x1000000) != 0)
    {
      if (posX2 >= 96) { return ; }
      posX1 = posX2 + counters[1];
      if (posX1 > posX0) { posX1 = posX0; }
    }
    else
    {
      if (posX2 < 0) { return ; }
      posX1 = posX2 - counters[1];
      if (posX1 < posX0) { posX1 = posX0; }
    }

    g.setColor(counters[2]);
    posX1 = (posX1 * 5 / 4) + 4;
    posX2 = (posX2 * 5 / 4) + 4;
    posY1 = (posY1 * 5 / 4) + 24 + 2;
    g.drawLine(posX2, posY1, posX1, posY1);
    g.setClip(4, 24 + 2, 240 / 2, 200 / 2);
  }


  /**
   * scanDirection's results: the push direction on each axis and the distance in pixels, 0 when
   * nothing was found.
   */
  static int scanDist;
  static int scanDirX, scanDirY;

  /**
   * Looks for the nearest free pixel opposite to the velocity, up to 15 px away; tiles 8, -1 and
   * 15 block. Moving on both axes, it settles on a vertical push if the pixel straight up or down
   * is free at that distance, else a horizontal one if that pixel is free, else it keeps scanning
   * the diagonal.
   */
  private void scanDirection(int posX, int posY)
  {
    if (this.velocityX > 0) { scanDirX = -1; } else if (this.velocityX < 0) { scanDirX = 1; } else { scanDirX = 0; }
    if (this.velocityY > 0) { scanDirY = -1; } else if (this.velocityY < 0) { scanDirY = 1; } else { scanDirY = 0; }
    for (scanDist = 1; scanDist < 16; scanDist++)
    {
      if (scanDirX != 0 && scanDirY != 0)
      {
        // check from corner
        int tileVertical = GameScreen.tileAtPixel(posX, posY + (scanDist * scanDirY));
        if (tileVertical != 0 && (tileVertical == 8 || tileVertical == -1 || tileVertical == 15))
        {
          int tileHorizontal = GameScreen.tileAtPixel(posX + (scanDist * scanDirX), posY);
          if (tileHorizontal != 0 && (tileHorizontal == 8 || tileHorizontal == -1 || tileHorizontal == 15))
          {
          }
          else {
            scanDirY = 0;
            return ;
          }
        }
        else {
          scanDirX = 0;
          return ;
        }
      }
            
      int tile = GameScreen.tileAtPixel(posX + (scanDist * scanDirX), posY + (scanDist * scanDirY));
      if (tile == 0 || (tile != 8 && tile != -1 && tile != 15)) { break ; }
    }
    // Sixteen steps without a free pixel report 0.
    if (scanDist >= 16) { scanDist = 0; }
  }


  /**
   * Pushes an actor whose origin pixel is in tile 8, -1 or 15 out along scanDirection and returns
   * bits: 1 pushed right, 2 pushed left, 4 pushed down after a ceiling hit (vertical speed
   * reversed and halved), 8 pushed up onto the floor. Example: 3 px into a floor tile while
   * falling, the first free pixel is 4 px up and it returns 8.
   */
  protected final int resolveCollision()
  {
    int px1 = this.posX >> 8;
    int py1 = this.posY >> 8;
    int tile = GameScreen.tileAtPixel(px1, py1);
    if (tile == 0) { return 0;}
    else if (tile == 8 || tile == -1 || tile == 15)
    {
    }
    else { return 0; }
    scanDirection(px1, py1);
    if (scanDist == 0) { return 0; }

    int mask = 0;
    if (scanDirX == 1)
    {
      this.velocityX = 0;   // 1 (right)
      this.posX = this.posX + (scanDist << 8);
      mask = mask | 1;
    }
    else if(scanDirX == -1)
    {
      this.velocityX = 0;   // 2 (left)
      this.posX = this.posX - (scanDist << 8);
      mask = mask | 2;
    }
    if (scanDirY == 1)
    {
      this.velocityY = -this.velocityY / 2;  // 4 (up)
      this.posY = this.posY + (scanDist << 8);
      mask = mask | 4;
    }
    else if (scanDirY == -1)
    {
      this.velocityY = 0;   // 8 (down)
      this.posY = this.posY - (scanDist << 8);
      mask = mask | 8;
    }
    return mask;
  }


  /**
   * Tiles 8, 10, 12 and 15 carry weight. Tile 15 is solid but is not an isWall tile, so it
   * blocks falling and not sideways movement.
   */
  private static boolean isSolid(int index)
  {
    if (index == 0) { return false; }
    if (index == 8) { return true; }

    if (index == 10) { return true; }
    if (index == 12) { return true; }
    if (index == 15) { return true; }
    return false;
  }
  
  /**
   * Walls block sideways moves: tiles 8, 10, 12 and -1 off the map. Unlike isSolid, 15 is not a
   * wall and -1 is.
   */
  private static boolean isWall(int index)
  {
    if (index == 0) { return false; }
    if (index == 8) { return true; }
    if (index == 10) { return true; }
    if (index == 12) { return true; }
    if (index == -1) { return true; }
    return false;
  }
  

  /**
   * Lifts the actor a pixel at a time while either foot column (x-1 or x) is solid and returns the
   * pixels climbed, 0 when already clear; walking into a 2-px step returns 2.
   */
  private int climbHeight()
  {
    int posX = this.posX >> 8;
    int posY = this.posY >> 8;
    int delta = 0;
    int tileL = GameScreen.tileAtPixel(posX - 1, posY);
    int tileC = GameScreen.tileAtPixel(posX, posY);
    if (isSolid(tileL) || isSolid(tileC))
    {
      while (true)
      {
        delta++;
        this.posY = this.posY - 256;   // 1 up
        posY--;
        tileL = GameScreen.tileAtPixel(posX - 1, posY);
        tileC = GameScreen.tileAtPixel(posX, posY);
               if (isSolid(tileL) || isSolid(tileC)) { continue ; }
               break ;
      }
    }
    return delta;
  }


  /**
   * Only an alert from calm (phase 0 or below) counts in stats[3]; phase is refreshed to 120 only
   * once below 60, so at 80 it stays 80 and at 59 it jumps to 120.
   */
  static final void alertGuards()
  {
    if (phase <= 0) { GameScreen.stats[3]++; }
    if (phase < 60) { phase = 120; }
  }
  

  /**
   * Returns false only when the hit kills a type 1 actor. Types other than 1, 7170, 7171 and 3076
   * ignore hits.
   */
  private final boolean takeHit(int amount)
  {
    switch (type) {
    case 1:
      return hurt(amount);
    case 7170:
    case 7171:
      onDamage(amount);
      break;
    case 3076:
      reduceHealth(amount);
      break;
    default: break;
    }
    return true;
  }


  /**
   * Player damage; returns false only when the hit takes the last hit point.
   */
  private final boolean hurt(int hp)
  {
    // counters[0] is a 5-tick invulnerability window, counted down in playerStep. Only hits of 500
    // or more get through it.
    if (counters[0] != 0 && hp < 500) { return true; }
    counters[0] = 5;
    if (playing) { return true; }
    contactFlags &= ~4;

    // A hit also releases a hanging grip (bit 4 cleared above) and stops the sticky camera.
    timer -= hp;
    GameScreen.stickyCameraActive = false;
    int[] bounds = getBounds();
    // A body more than 4 px below its box bottom is pulled to that line, stopped and lifted out of
    // the ground.
    if (this.posY > (bounds[3] + 1024))
    {
      this.posY = bounds[3] + 1024;
      velocityX = 0;
      velocityY = 0;
      climbHeight();
      GameScreen.viewOffset = 0;
    }
    // A held guard is dropped back to patrol, unfrozen.
    if (state == 25) {
      linked.flags &= 0xF7FFFFFF;
      linked.state = 18;
      linked.setAnimation(3);
      linked = null;
      partner = null;
    }
    if (timer <= 0) {

// With no knockback pending (counters[2] negative) the player drops to idle, where idleStep sees
// the empty timer and starts dying; otherwise state 17 runs the knockback with the death animation
// frozen.
if (counters[2]<0) { flags = flags & (0xF7FFFFFF); state = 0; }
else {
    setAnimation(27); // death
    flags = flags | 0x8000000;
    state = 17;   // dying
    if (GameScreen.soundEnabled) { GameScreen.sounds[11].play(1, 5); }
}

      return false;
    }
    
    // A survived hit plays sequence 27 as a stun in state 11.
    setAnimation(27);
    flags &= 0xF7FFFFFF;
    state = 11;   // stunned
    return true;
  }
  
  /**
   * Turret damage: zero or negative hits and a destroyed turret are ignored; a survived hit raises
   * the alert, and the last one plays sequence 2 and leaves it in state 30, which turretStep has
   * no case for.
   */
  private void reduceHealth(int hp)
  {
    if (hp <= 0 || timer <= 0) { return ; }
    timer -= hp;
    if (timer > 0) { alertGuards(); return ; }
    setAnimation(2);
    state = 30;
  }


  /**
   * Guard damage. Negative hits from stomps and grenades knock the guard out into state 21 for 60
   * seconds; others subtract hit points and stun it or put it down.
   */
  private void onDamage(int hp)
  {
    flags |= 0x20000000;
    // A guard already flying (state 26) has its timer zeroed, so its landing in guardStep counts
    // it as down.
    if (state == 26) { timer = 0; }
    else if (hp < 0 && state != 21) {
      if (GameScreen.soundEnabled) { GameScreen.sounds[4].play(1, 5); }

      setAnimation(7);
      counters[4] = (int) (System.currentTimeMillis() / 1000) + 60;
      state = 21; // possessed
    }
    // A guard already in state 21 keeps its hit points.
    else if (hp >= 0) {
      timer -= hp;
      if (timer > 0) {
        if (state != 21) {
          // Sequences 2 and 17 stun with sequence 6, others with 8.
          if (sequence != 2 && sequence != 17) { setAnimation(8); }
          else { setAnimation(6); }
          state = 11; // stunned
        }
      }
      else {
        // A guard put down while the player holds it frees the player to idle.
        if (state == 21) {
          GameScreen.player.flags &= 0xF7FFFFFF;
          GameScreen.player.state = 0;
            if ((GameScreen.player.flags & 0x1000000) != 0) { GameScreen.player.setAnimation(41); }
          else { GameScreen.player.setAnimation(0); }
          GameScreen.player.linked = null;
          GameScreen.player.partner = null;
        }
        GameScreen.stats[1]++;
        setAnimation(7);
        // Clears every bit from 0x1000000 up, facing and freeze included, and counts the guard in
        // stats[1].
        flags &= 0xFFFFFF;
        state = 30;
        this.linked = null;
      }
    }
  }


  /* Player actions */
  private void shoot()
  {
    // Muzzle offset: 11 px ahead and 11 px up in the low pose, 13 px ahead and 17 px up standing.
    int dxd, dyd;
    if ((contactFlags & 1) != 0) {
      dxd = 2816;
      dyd = 2816;
      setAnimation(8);
    }
    else {
      dxd = 3328;
      dyd = 4352;
      setAnimation(6);
    }
    if ((flags & 0x1000000) != 0) { dxd = -dxd; }
    // Fires only on the first tick of frame 0, so one shot per animation, counted in stats[0];
    // idleStep zeroes frameIndex and frameTick first so a raised weapon fires at once.
    if (frameIndex == 0 && frameTick == 0) { GameScreen.spawnShot(this, this.posX + dxd, this.posY - dyd, (flags & 0x1000000) != 0, false, 0xFFFF0000); GameScreen.stats[0]++; }
    if (!atFrameEnd()) { return ; }
    state = 0;
  }
  
  
  private void raiseWeapon()
  {
    // Sequence 7 in the low pose, 5 standing.
    setAnimation(((contactFlags & 1) != 0 ? 7:5));
    if (frameIndex == 1) { contactFlags |= 2; }
    if (!atFrameEnd()) { return ; }
    state = 4;    // fire mode
  }
  
  
  /**
   * Called on a guard: only while it is in view, it asks the player's pathClear for a line from
   * the guard's x at height posY in the guard's facing.
   */
  private boolean playerReachable(int posY)
  {
    if (!hasFlag(0x0) ) { return false; }
    return GameScreen.player.pathClear(this.posX, posY, (this.flags & 0x1000000) != 0);
  }


  /**
   * Called on the target, the player. True when a line at height srcY from posX, going left if
   * reverse, reaches the target's box: the target must not be hidden (state 13), srcY must lie in
   * its box, the box must be ahead, and the gap to its near edge must be at most 40 px when the
   * target faces away and 56 px when it faces the line; every tile on the way must be non-solid.
   * An overlapping box returns true at once.
   */
  private final boolean pathClear(int posX, int srcY, boolean reverse)
  {
    if (state == 13) { return false; }
    int[] bounds = getBounds();
    if (this.posX < bounds[0]) { bounds[0] = this.posX; }
    if (this.posX > bounds[2]) { bounds[2] = this.posX; }
    if (bounds[1] > srcY || bounds[3] < srcY) { return false; }
    // deltaX first checks that the far edge is ahead, then becomes the gap to the near edge.
    // Example: from 100 px looking right at a box from 130 to 140 px, the gap is 30 px and columns
    // 12 to 16 are scanned.
    int deltaX = (reverse ? posX - bounds[0]:bounds[2] - posX);
    if (deltaX < 0) { return false; }
    deltaX = (reverse ? posX - bounds[2]:bounds[0] - posX);
    if (deltaX < 0) { return true; }
    if (deltaX > (((this.flags & 0x1000000) != 0) == reverse ? 10240:14336)) { return false; }
    int tx = posX >> 11;
    int py = srcY >> 11;
    if (reverse) {
      int checkLimit = (posX - deltaX) >> 11;
      for (int x = tx; x >= checkLimit; x--)
      {
        int tile = GameScreen.tileAt(x, py);
        if (isSolid(tile)) { return false; }
      }
      return true;
    }
    else {
      int checkLimit = (posX + deltaX) >> 11;
      for (int x = tx; x <= checkLimit; x++)
      {
        int tile = GameScreen.tileAt(x, py);
        if (isSolid(tile)) { return false; }
      }
      return true;
    }
  }
  
  /**
   * Tests whether tile (px, py) gives an edge to hold on the facing side: corner tile 12 or 11
   * facing left, 10 or 11 facing right, or a wall with open tiles behind it and above. Tiles 14 or
   * 15 behind rule it out. If the match is one column further in the facing direction, posX moves
   * 8 px there, so probing callers restore x themselves.
   */
  private boolean ledgeAhead(int px, int py)
  {
    int tile = GameScreen.tileAt(px, py);
    int tileLeft = GameScreen.tileAt(px - 1, py);
    int tileRight = GameScreen.tileAt(px + 1, py);
    int tileAbove = GameScreen.tileAt(px, py - 1);

    if ((this.flags & 0x1000000) != 0)
    {
      if (tileRight == 14 || tileRight == 15) { return false; }
      if (tile == 12) { return true; }
      if (tile == 11) { return true; }
      if (isWall(tile) && !isWall(tileRight) && !isWall(tileAbove)) { return true; }

      if (tileLeft == 12 || tileLeft == 11) { this.posX -= 2048; return true; }
      int tileLeftAbove = GameScreen.tileAt(px - 1, py - 1);
      if (isWall(tileLeft) && !isWall(tile) && !isWall(tileLeftAbove)) { this.posX -= 2048; return true; }
    }
    else {
      if (tileLeft == 14 || tileLeft == 15) { return false; }
      if (tile == 10) { return true; }
      if (tile == 11) { return true; }
      if (isWall(tile) && !isWall(tileLeft) && !isWall(tileAbove)) { return true; }

      if (tileRight == 10 || tileRight == 11) { this.posX += 2048; return true; }
      int tileRightAbove = GameScreen.tileAt(px + 1, py - 1);    // next row up
      if (isWall(tileRight) && !isWall(tile) && !isWall(tileRightAbove)) { this.posX += 2048; return true; }
    }

    return false;
  }


  /**
   * Idle state, the hub the player returns to: handles falling and death, sets the pose, and reads
   * keys to start every other action.
   */
  private void idleStep()
  {
    // Not hanging, advanceStep runs the ground check and any fall; while it reports the player
    // airborne nothing else runs.
    if ((contactFlags & 4) == 0 && advanceStep()) { return ; }
    if (timer <= 0)
    {
      setAnimation(27); // death
      state = 17;   // dying
		if (GameScreen.soundEnabled) { GameScreen.sounds[11].play(1, 5); }
      return ;
    }
    else { this.velocityX = 0; }
    if ((contactFlags & 4) == 0) {
      // Standing snaps x to its column centre: 101 px becomes 100.
      this.posX &= (~2047);
      this.posX += 1024;
    }
    int tx = this.posX >> 11;
    int ty = (this.posY >> 11) - 2;   // above head
    int tile = GameScreen.tileAt(tx, ty);
    // A solid or off-map tile over the head sets the low pose bit 1.
    if (tile == -1 || isSolid(tile)) { contactFlags |= 1; }
    if ((contactFlags & 1) != 0) {
      GameScreen.viewOffset = 16 << 7;
      // In the low pose, mask 0x402 stands up; mask 0x10004 goes down a tile 15 below, or over an
      // edge found ahead or else behind, restoring the facing if neither.
      if ((GameScreen.heldKeys & (0x402)) != 0)
      {
        contactFlags &= ~3;
        setAnimation(17);
        return ;
      }
      if ((GameScreen.pressedKeys & (0x10004)) != 0) {
        tile = GameScreen.tileAt(this.posX >> 11, (this.posY >> 11) + 1);
        if (tile == 15) {
          int tileLeft = GameScreen.tileAt((this.posX >> 11) - 1, (this.posY >> 11) + 1);
          int tileRight = GameScreen.tileAt((this.posX >> 11) + 1, (this.posY >> 11) + 1);
          if (tileLeft == 15) { this.posX -= 1024; }
          else if (tileRight == 15) { this.posX += 1024; }
          setAnimation(30);
          contactFlags &= ~3;
          state = 15;
          return ;
        }

        boolean ledge = ledgeAhead(this.posX >> 11, (this.posY >> 11) + 1);
        if (!ledge) {
          this.flags ^= 0x1000000;
          ledge = ledgeAhead(this.posX >> 11, (this.posY >> 11) + 1);
          if (!ledge) { this.flags ^= 0x1000000; }
        }
        if (ledge) {
          this.posX &= ~2047;
          // Example: at 100 px, x becomes 95 facing right or 110 facing left, then the body moves
          // 32 px down.
          this.posX += ((this.flags & 0x1000000) != 0) ? 3584:-256;
          this.posY += 2048 * 4;
          setAnimation(15);
          contactFlags &= ~3;
          state = 12;
          return ;
        }
      }

    }
    else {
      GameScreen.viewOffset = 0;
      // Standing, a press in mask 0x402 pulls up from hanging if five rows up is empty, climbs at
      // tile 14, hides at tile 6, climbs a ledge one or three rows up, or else jumps.
      if ((GameScreen.pressedKeys & (0x402)) != 0) {
        if ((contactFlags & 4) != 0) {
          tile = GameScreen.tileAt(this.posX >> 11, (this.posY >> 11) - 5);
          if (tile != 0) { return ; }
          contactFlags &= ~4;
          setAnimation(10);
          state = 9;
          return ;
        }
        if (GameScreen.tileAt(this.posX >> 11, (this.posY >> 11) - 1) == 10) { this.flags &= (~0x1000000); }
        int tile1 = GameScreen.tileAt((this.posX >> 11) - 1, this.posY >> 11);
        int tile2 = GameScreen.tileAt(this.posX >> 11, this.posY >> 11);
        int tile3 = GameScreen.tileAt((this.posX >> 11) + 1, this.posY >> 11);
        // A neighbouring tile 14 shifts x 4 px toward it so the player is centred between the two.
        if (tile2 == 14) {
          if (tile1 == 14) { this.posX -= 1024; }
          else if (tile3 == 14) { this.posX += 1024; }
          setAnimation(28);
          this.flags |= 0x8000000;
          state = 14; // climbing
        }
        else if (tile2 == 6) {
          if (tile1 == 6) { this.posX -= 1024; }
          else if (tile3 == 6) { this.posX += 1024; }
          state = 13;
        }
        else {
          boolean ledgeLow = ledgeAhead(this.posX >> 11, (this.posY >> 11) - 1);
          boolean ledgeHigh = ledgeAhead(this.posX >> 11, (this.posY >> 11) - 3);
          if (ledgeLow || ledgeHigh) {
            GameScreen.viewOffset = -(16 << 7);
            tile = GameScreen.tileAt(this.posX >> 11, (this.posY >> 11) - 3);
            if (tile != 12 && tile != 10 && tile != 11)
            {
              this.posX &= (~2047);
              this.posX += ((this.flags & 0x1000000) != 0) ? 3584:-256;
            }
            if (ledgeHigh)
            {
              setAnimation(9);
              state = 6;
            }
            else {
              setAnimation(24);
              state = 9;
              this.posY += 2048 * 2;
            }
          }
          else {
          // The jump starts as state 11 with sequence 1; a wall in the next column in any of three
          // rows keeps it there, otherwise the falling bit is set and state 10 runs the jump.
          GameScreen.viewOffset = -(16 << 7);
          setAnimation(1);
          state = 11;
          if ((this.flags & 0x1000000) != 0) {
            if (isWall(tile1)) { return ; }
            else if (isWall(GameScreen.tileAt((this.posX >> 11) - 1, (this.posY >> 11) - 1))) { return ; }
            else if (isWall(GameScreen.tileAt((this.posX >> 11) - 1, (this.posY >> 11) - 2))) { return ; }
          }
          else {
            if (isWall(tile3)) { return ; }
            else if (isWall(GameScreen.tileAt((this.posX >> 11) + 1, (this.posY >> 11) - 1))) { return ; }
            else if (isWall(GameScreen.tileAt((this.posX >> 11) + 1, (this.posY >> 11) - 2))) { return ; }
          }
          contactFlags |= 16;     // falling
          contactFlags &= ~2;
          setAnimation(11);
          // A running counters[1] starts the jump one frame in.
          if (counters[1] != 0) { frameIndex = 1; }
          state = 10;

          }

        }
        return ;
      }
      else if ((GameScreen.heldKeys & (0x10004)) != 0) {
        // Mask 0x10004 lets go of a hanging grip with a small shift, or enters the low pose.
        if ((contactFlags & 4) != 0) {
          this.posX += ((this.flags & 0x1000000) != 0) ? 512:-256;
          setAnimation(23);
          contactFlags &= ~4;
        }
        else {
          setAnimation(17);
          contactFlags |= 1;
          contactFlags &= ~2;
        }
        return ;
      }
    }
    // Each use spends one of counters[4] and starts the 22-tick fuse bar, unless the bar is
    // running or a grenade is already thrown.
    if ((GameScreen.pressedKeys & (0x28000)) != 0) {
      if ((contactFlags & 4) != 0) { return ; }
      if (counters[4] > 0 && GameScreen.grenadeFuse <= 0 && !GameScreen.grenadeThrown )
      {
        counters[4]--;
        GameScreen.grenadeFuse = 22;
        setAnimation(17);
        return ;
      }
    }
    if ((GameScreen.heldKeys & (0x2001)) != 0) {
      if ((contactFlags & 4) != 0) {
        contactFlags &= ~4;
        return ;
      }
      getBounds();
      // grab a guard standing next to us
      for (int i = 0; i < GameScreen.interactiveCount; i++)
      {
        Actor actor = GameScreen.interactiveEntities[i];
        // Grabs the first alive, non-held guard at the same pixel height within 12 px sideways:
        // the player faces it, the guard is put 6 px ahead facing the same way and becomes state
        // 21, and the player state 25.
        if (actor == null || (actor.type & 0x1000) == 0) { continue ; }
        if (actor.posY >> 8 != this.posY >> 8 || actor.state == 21) { continue ; }
        if (actor.timer <= 0) { continue ; }
        if (actor.posY < this.posY - 1024 || actor.posY > this.posY + 1024 || actor.posX < this.posX - 3072 || actor.posX > this.posX + 3072) { continue ; }
        if (posX < actor.posX) {
          this.flags &= 0xFEFFFFFF;
          actor.posX = this.posX + 1536;
          actor.flags &= 0xFEFFFFFF;
        }
        else {
          this.flags |= 0x1000000;
          actor.posX = this.posX - 1536;
          actor.flags |= 0x1000000;
        }
        setAnimation(35);
        this.flags &= 0xF7FFFFFF;
        this.state = 25; // control
        actor.setAnimation(10);
        actor.flags &= 0xF7FFFFFF;
        actor.state = 21; // possessed
        actor.spawnBubble(1);
        this.linked = actor;
        this.partner = null;
		if (GameScreen.soundEnabled) { GameScreen.sounds[12].play(1, 5); }
        return ;
      }
      // With the weapon up (bit 2) the key fires at once; sequence 26 plays out as state 11; a
      // fresh press raises the weapon except in missions 3 and 6.
      if ((contactFlags & 2) != 0) { state = 4; frameIndex = 0; frameTick = 0; shoot(); return ; }
      if (sequence == 26) { state = 11; return ; }
      if ((GameScreen.pressedKeys & (0x2001)) != 0)
      {
        if (GameScreen.missionNumber != 3 && GameScreen.missionNumber != 6) { state = 3; raiseWeapon(); }
      }
    }
    // Mask 0x1008 moves with the flip bit set and 0x4010 with it clear; facing the other way first
    // turns, as state 11, without moving.
    if ((GameScreen.heldKeys & (0x1008)) != 0) {
      if ((this.flags & 0x1000000) == 0) {
        if ((contactFlags & 4) != 0) { this.flags |= 0x1000000; state = 11; }
        else {
        setAnimation(((contactFlags & 1) != 0 ? 19:18));
        this.flags |= 0x1000000;
        state = 11;
        }
        return ;
      }
      steer(true);
      return ;
    }
    if ((GameScreen.heldKeys & (0x4010)) != 0)
    {
      if ((this.flags & 0x1000000) != 0) {
        if ((contactFlags & 4) != 0) { this.flags &= 0xFEFFFFFF; state = 11; }
      else {
        setAnimation(((contactFlags & 1) != 0 ? 19:18));
        this.flags &= 0xFEFFFFFF;
        state = 11;
      }
      return ;
      }
      steer(false);
      return ;
    }
    if ((contactFlags & 2) == 0)
    {
      // With no key, the idle pose follows the low pose, hanging and facing; with the weapon up,
      // the aim sequence is held on its last frame.
      if ((contactFlags & 1) != 0) { setAnimation(4); }
      else if ((contactFlags & 4) != 0) { setAnimation(22); }
      else if ((this.flags & 0x1000000) != 0) { setAnimation(41); }
      else { setAnimation(0); }
    }
    else {
      if ((contactFlags & 1) != 0) { setAnimation(8); }
      else { setAnimation(6); }
      this.frameIndex = (short) (sprite.sequenceTable[sequence * 2] - 1);
      return ;
    }
  }
  

  
  
  /**
   * Starts movement unless a wall is ahead; steer(true) moves with negative velocityX. The probe
   * is 5 px left or 4 px right, at 4 px up in the low pose or 8 and 16 px up standing. Speeds per
   * tick: 2 px in the low pose and 1 px hanging (state 2), about 1.5 px walking (381/256, state
   * 1).
   */
  private void steer(boolean right)
  {
    int adj = (right ? -5:4);
    if ((contactFlags & 1) != 0)
    {
      if (isWall(GameScreen.tileAtPixel((this.posX >> 8) + adj, (this.posY >> 8)-4))) { setAnimation(4); return ; }
    }
    else {
      int tileLow = GameScreen.tileAtPixel((this.posX >> 8) + adj,   (this.posY >> 8)-8);
      int tileHigh = GameScreen.tileAtPixel((this.posX >> 8) + adj,   (this.posY >> 8)-16);
      if (isWall(tileLow) || isWall(tileHigh))
      {
        if ((this.flags & 0x1000000) != 0) { setAnimation(41); }
        else { setAnimation(0); }
        return;
      }
    }
    contactFlags &= ~2;
    if ((contactFlags & 1) != 0) {
      this.velocityX = (right ? -512:512);
      state = 2;
      dashStep();
    }
    else {
      if ((contactFlags & 4) != 0) {
        this.velocityX = ((right) ? -256:256);
        state = 2;
        dashStep();
      }
      else {
        this.velocityX = ((right) ? -381:381);
        state = 1;
        walkStep();
      }
    }
  }
  
  private void walkStep()
  {
    // velocityX is zeroed around advanceStep, which itself adds velocityX when starting a fall, so
    // the move is not applied twice.
    int walkSpeed = velocityX;
    this.posX += velocityX;

    this.velocityX = 0;
    if (advanceStep()) { state = 0; return ; }
    this.velocityX = walkSpeed;
    int adj = ((this.flags & 0x1000000) != 0 ? -5:4);
    if((contactFlags & 1) != 0) {
      if (isWall(GameScreen.tileAtPixel((this.posX >> 8) + adj,   (this.posY >> 8)-4))) { this.velocityX = 0; setAnimation(4); state = 0; return ; }
    }
    else {
      int tile1 = GameScreen.tileAtPixel((this.posX >> 8) + adj,   (this.posY >> 8)-8);
      int tile2 = GameScreen.tileAtPixel((this.posX >> 8) + adj,   (this.posY >> 8)-16);
      if (isWall(tile1) || isWall(tile2)) { this.velocityX = 0; if ((this.flags & 0x1000000) != 0) { setAnimation(41); }
      else { setAnimation(0); } state = 0; return ; }
    }
    setAnimation(31); // walking
    // The dash masks are the direction masks idleStep reads for each facing; on a cell tagged 1 a
    // held key switches to a 4 px per tick dash.
    int dashSeq = ((this.flags & 0x1000000) != 0 ? 4104:16400);
    if (getCellTag() == 1)
    {
      if ((GameScreen.heldKeys & (dashSeq))!=0) {
        this.velocityX = (((this.flags & 0x1000000)) != 0 ? -1024:1024);
        state = 2;
      }
    }
    
    // Each walk step lasts one animation; at its end the player stops and idleStep decides again.
    if (!atFrameEnd()) { return ; }
    this.velocityX = 0;
    state = 0;
  }

  private void dashStep()
  {
    // Hanging (bit 4), the player shuffles along the edge while the tile three rows up in the next
    // column is 10, 11 or 12 and the two rows below it are not walls; otherwise it stops.
    if ((contactFlags & 4) != 0) {
      int nx = (velocityX < 0 ? -1:1);
      int tx = this.posX >> 11;
      int ty = this.posY >> 11;
      boolean hit = true;
      int tileAhead = GameScreen.tileAt(tx + nx, ty - 3);   // ahead
      if ((tileAhead != 11 && tileAhead != 10 && tileAhead != 12) || isWall(GameScreen.tileAt(tx + nx, ty - 2)) || isWall(GameScreen.tileAt(tx + nx, ty - 1))) { hit = false; }
      if (hit) {
        this.posX = this.posX + this.velocityX;
        setAnimation(21);
      }
      else {
        this.velocityX = 0;
        setAnimation(22);
        state = 0;
      }
    }
    else {
      int walkSpeed = velocityX;
      this.posX += velocityX;
      this.velocityX = 0;
      if (advanceStep()) { state = 0; return ; }
      this.velocityX = walkSpeed;
      int adj = ((this.flags & 0x1000000) != 0 ? -5:4);
      if ((contactFlags & 1) != 0) {
        if (isWall(GameScreen.tileAtPixel((this.posX >> 8) + adj,   (this.posY >> 8)-4))) { this.velocityX = 0; setAnimation(4); state = 0; return ; }
        else { setAnimation(3); }
      }
      else {
        int tileLow = GameScreen.tileAtPixel((this.posX >> 8) + adj,   (this.posY >> 8)-8);
        int tileHigh = GameScreen.tileAtPixel((this.posX >> 8) + adj,   (this.posY >> 8)-16);
        if (isWall(tileLow) || isWall(tileHigh))
        {
          this.velocityX = 0; if ((this.flags & 0x1000000) != 0) { setAnimation(41); }
      else { setAnimation(0); } state = 0; return ;
        }
        if ((this.flags & 0x1000000) != 0) { setAnimation(40); } else { setAnimation(2); }
      }
    }

    // On each tagged cell, no key in mask 0x5018 undoes this tick's move and stops; if mask 0x402
    // is held with no contact bits, a jump starts from frame 1.
    if (getCellTag() != 255) {
      if ((GameScreen.heldKeys & (0x5018)) == 0) {
        // stop when the direction key is released
        this.posX -= this.velocityX;
        this.velocityX = 0;
        state = 0;
        if ((GameScreen.heldKeys & (0x402)) != 0)
        {
          if (contactFlags == 0) {
            state = 10;
            setAnimation(11);
            frameIndex = 1;
            return ;
          }
        }
        return ;
      }
    }
  }

  /**
   * Ground and fall logic for the player: returns true while airborne or on the landing tick,
   * false while standing or on a lift.
   */
  private boolean advanceStep()
  {
    // contactFlags bit 8 means standing on a lift (set by rideLift). The fall start is reset to
    // the current height.
    if ((contactFlags & 8) != 0)
    {
      counters[3] = this.posY;
      fallBroken = false;
      return false;
    }

    /* # Start falling */
    if ((contactFlags & 16) == 0)
    {
      // On the ground: move, step up any rise and record the fall start; with neither pixel under
      // the feet solid, the fall begins.
      this.posX += this.velocityX;
      climbHeight();
      counters[3] = this.posY;   // y-value before falling
      int tile1 = GameScreen.tileAtPixel((this.posX >> 8) - 1, (this.posY >> 8) + 1);
      int tile2 = GameScreen.tileAtPixel((this.posX >> 8),     (this.posY >> 8) + 1);
      if (!isSolid(tile1) && !isSolid(tile2))
      {
        contactFlags |= 16;
        contactFlags &= ~2;  
        setAnimation(23);
        return true;
      }
      fallBroken = false;
      return false;
    }
    
    /* # Falling loop*/
    velocityY = velocityY + 768;     // gravity
    // Gravity of 3 px per tick squared, capped at 15 px per tick.
    if (velocityY > 3840) { velocityY = 3840; }
    this.posY += this.velocityY;
    // Falling faster than 8 px per tick with solid 8 px above the feet lifts the body 7 px before
    // climbHeight looks for the floor.
    if (velocityY > 2048)
    {
      int tile1 = GameScreen.tileAtPixel((this.posX >> 8) - 1, (this.posY >> 8) - 8);
      int tile2 = GameScreen.tileAtPixel((this.posX >> 8),     (this.posY >> 8) - 8);
      if (isSolid(tile1) || isSolid(tile2)) { this.posY -= 1792; }
    }
    if (climbHeight() > 0) { // landing
      velocityY = 0;
      if ((contactFlags & 16) != 0)
      {
        contactFlags &= ~16;
        this.flags &= 0xF7FFFFFF;
        // Fall damage in 8-px rows from counters[3]: over 11 kills, over 7 costs one hit unless
        // fallBroken; a fall start of -1 only stuns. Example: 100 to 172 px is 9 rows, one hit.
        int distFall = (this.posY - counters[3]) >> 11;
        if (counters[3] == -1)
        {
          setAnimation(12);
          state = 11;
        }
        else {
        if (distFall > 11) {
          timer = 0;
          setAnimation(27); // death
          state = 17;   // dying
		if (GameScreen.soundEnabled) { GameScreen.sounds[11].play(1, 5); }
        }
        else if (distFall > 7)
        {
          if (!fallBroken) {
            if (takeHit(1)) {
              setAnimation(12);
              state = 11;
			}
          }
          else { fallBroken = false; }
        }
        }
        return true;
      }

    }
    // In the air, sideways movement runs only above the map bottom (mapHeight times 16 px); a
    // probe 7 px ahead pushes back 1 px at a time out of walls and zeroes the sideways speed.
    if (this.velocityX != 0 && (this.posY >> 8) < (GameScreen.mapHeight * 16)) {
      this.posX += this.velocityX;
      int adj = ((this.flags & 0x1000000) != 0 ? -7:7);
      int value = ((velocityX > 0) ? -256:256);
      int ty = this.posY >> 11;
      while (true)
      {
        int tile = GameScreen.tileAt(((this.posX >> 8) + adj) >> 3, ty);
        if (isWall(tile))
        {
          this.posX = this.posX + value;
          velocityX = 0;
        }
        else { break; }
      }
    }

    // grab a ledge while falling
    if (this.posY - counters[3] < 10 * 1024 && frameIndex < 4 && timer > 0 && sequence != 27)
    {
      // Only within 40 px of the fall start, on early frames, alive and not already dying; x and y
      // snap to the 8-px grid (y 1 px above) to test for an edge one or two rows up, and are
      // restored when there is none.
      int tempX = this.posX;
      int tempY = this.posY;
      this.posX &= (~2047);
      this.posY &= (~2047);
      this.posY -= 256;
      boolean ledgeHigh = ledgeAhead(this.posX >> 11, (this.posY >> 11) - 2);
      boolean ledgeLow = ledgeAhead(this.posX >> 11, (this.posY >> 11) - 1);
      if (ledgeHigh || ledgeLow)
      {
        if (!ledgeLow) { this.posY -= 1024 * 2; }
        int tileAboveLeft = GameScreen.tileAt((this.posX >> 11) - 1, (this.posY >> 11) - 1);
        int tileAbove = GameScreen.tileAt(this.posX >> 11, (this.posY >> 11) - 1);
        int tileAboveRight = GameScreen.tileAt((this.posX >> 11) + 1, (this.posY >> 11) - 1);
        if (isWall(tileAboveLeft) || isWall(tileAbove) || isWall(tileAboveRight)) {
          setAnimation(13);
          state = 6;
        } else {
          setAnimation(32);
          state = 7;
        }
        // Attach: 13 px right facing left or 1 px left facing right, 16 px down, and the fall
        // start moves here.
        this.posX += ((this.flags & 0x1000000) != 0 ? 1536 + 1536 + 256:-256);
        this.posY += 1024 * 4;
        counters[3] = this.posY;
      }
      else {
        this.posX = tempX;
        this.posY = tempY;
      }
      
    }
    // Once 16 px have been fallen, a guard below is struck, and fallBroken marks that he broke the fall.
    if ((this.posY - counters[3]) >= 4096 && strikeNearby()) { fallBroken = true; }

    return true;
  }
  
  
  /**
   * Jump state, driven by cell tags: 255 none, 10 the landing frame, others the airborne frames,
   * where 0 to 3 also bend the path.
   */
  private void jumpStep()
  {
    int px = (this.posX & ~2047) + 1024;
    // A tile 14 in the centred column catches the player onto the climb.
    if (GameScreen.tileAt(px >> 11, this.posY >> 11) == 14)
    {
      int tileLeft = GameScreen.tileAt((px >> 11) - 1, this.posY >> 11);
      int tileRight = GameScreen.tileAt((px >> 11) + 1, this.posY >> 11);
      if (tileLeft == 14) { px -= 1024; } else if (tileRight == 14) { px += 1024; }
      this.posX = px;
      setAnimation(28); // climb
      this.flags |= 0x8000000;
      state = 14; // climbing
      contactFlags &= ~16;
      return ;
    }
    
    // On airborne tags the player moves, then looks for an edge 2, 1 or 0 rows up, highest first,
    // at the snapped position; with none it restores x and y.
    if (getCellTag() != 255 && getCellTag() != 10)
    {
      this.posX = this.posX + this.velocityX;
      int tempX = this.posX;
      int tempY = this.posY;
      this.posX += ((this.flags & 0x1000000) != 0 ? 0:3 * 256);
      this.posX &= (~2047);
      this.posY &= (~2047);
      this.posY -= 256;
      int ceilCheck = 2;
      while (ceilCheck >= 0)
      {
        boolean hit = ledgeAhead(this.posX >> 11, (this.posY >> 11) - ceilCheck);
        if (hit) { break ; }
        ceilCheck--;
      }
      if (ceilCheck < 0) {
        this.posX = tempX;
        this.posY = tempY;
      }
      else {
        this.velocityX = 0;
        int dirY = (((this.flags & 0x1000000)) != 0 ? 1:-1);
        // A wall just ahead near the edge, or a clear row above, turns the catch into a climb
        // (state 9) on early frames; otherwise the player hangs (state 7 or 6). Either way it
        // snaps to the edge, 24 px down less 8 px per row up.
        if (isWall(GameScreen.tileAt((this.posX >> 11) + dirY, (this.posY >> 11) - ceilCheck + 2)) && frameIndex < 6)
        {
          setAnimation(24);
          state = 9;
        }
        else {
          if(!isWall(GameScreen.tileAt((this.posX >> 11), (this.posY >> 11) - ceilCheck + 1)))
          {
            if (ceilCheck == 0 && frameIndex < 6) {
              setAnimation(10);
              state = 9;
            }
            else {
              setAnimation(32);
              state = 7;
            }
          }
          else {
            if (ceilCheck == 0 && frameIndex < 8) {
              setAnimation(10);
              state = 9;
            }
            else {
              setAnimation(13);
              state = 6;
            }
          }
        }
        if (ceilCheck >= 0) {
          this.posX &= (~2047);
          this.posX += ((this.flags & 0x1000000) != 0 ? 1536 + 1536 + 256:-256);  // attach to edge
          this.posY = this.posY + (6 * 1024) - ceilCheck * (8 << 8);
        }
        return ;
      }
    }
    /* edge */
    int px1 = this.posX >> 8;
    int py1 = this.posY >> 8;
    // Probes 4 px ahead at 16 and 8 px up and at the feet, reusing the head probe once at or below
    // the jump start.
    int dirX = ((this.flags & 0x1000000) != 0 ? -4:4);
    int tileHigh = GameScreen.tileAtPixel(px1 + dirX, py1 - 16);
    int tileMid = GameScreen.tileAtPixel(px1 + dirX, py1 - 8);
    int tileFeet = (counters[3] <= this.posY ? tileHigh:GameScreen.tileAtPixel(px1 + dirX, py1));
    // Blocked while moving sideways, the player scans back a pixel at a time to free space; if the
    // last blocked middle tile was 11, or 12 facing left or 10 facing right, it climbs onto it,
    // else it stops at the column centre and idles.
    if (isWall(tileHigh) || isWall(tileMid) || isWall(tileFeet)) {
      // obstruction
      if (this.velocityX != 0) {
      int prevMid;
      while (true)
      {
        if (this.velocityX > 0) { px1--; } else { px1++; }  // scan backwards
        prevMid = tileMid;
          tileHigh = GameScreen.tileAtPixel(px1 + dirX, py1 - 16);
          tileMid = GameScreen.tileAtPixel(px1 + dirX, py1 - 8);
          tileFeet = (counters[3] <= this.posY ? tileHigh:GameScreen.tileAtPixel(px1 + dirX, py1));
           if (isWall(tileHigh) || isWall(tileMid) || isWall(tileFeet)) { continue ; }
        break;
      }
      this.posX = px1 << 8;
      boolean right = ((this.flags & 0x1000000) != 0);
      if (prevMid == 11 || prevMid == ((right ? 12:10)))
      {
        setAnimation(10);
        state = 9;
        this.posX &= (~2047);
        this.posX += ((right ? 1280:1792));
        this.posY &= (~2047);
        this.posY += 6*1024;
        this.velocityX = 0;
        return ;
      }
      }
      this.posX &= (~2047);
      this.posX += 1024;
      this.velocityX = 0;
      state = 0;
      idleStep();
      return ;
    }
    // The landing tag 10 pushes out of solid ground and stops; still in the air, it slows to a
    // third, drops 5 px and ends the jump as a fall.
    if (getCellTag() == 10)
    {
      int tx = this.posX >> 11;
      if (isSolid(GameScreen.tileAt(tx, ((this.posY >> 8) + 1) >> 3)))
      {
        for (int tile = GameScreen.tileAt(tx, this.posY >> 11); isSolid(tile); tile = GameScreen.tileAt(tx, this.posY >> 11))
        {
          this.posY -= 256;
        }
        this.velocityX = 0;
        return ;
      }
      this.velocityX /= 3;
      this.posY += (5 * 256);
      GameScreen.viewOffset = 2048;
      setAnimation(23);
      state = 0;
    }
    else if (getCellTag() != 255)
    {
      // Airborne speed is 8 px per tick; tile 11 three rows up ends the jump hanging from it (bit
      // 4), 16 px lower.
      this.velocityX = ((this.flags & 0x1000000) != 0 ? -2048:2048);
      if (GameScreen.tileAt(this.posX >> 11, (this.posY >> 11) - 3) == 11 )
      {
        this.posY = this.posY + (4 * 1024);
        contactFlags |= 0x4;  // grab
        contactFlags &= ~0x2;
        state = 0;
        return ;
      }
      // Tag 0 raises 3 px, 1 raises 2 px, 2 lowers 2 px and 3 lowers 3 px by falling through to 2;
      // lowering into a solid tile lands and idles.
      switch (getCellTag()) // on slopes
      {
        case 0:
          posY -= 256;
          posY -= 512;
          break ;
        case 1:
          posY -= 512;
          break ;
        case 3:
          posY += 256;
        case 2:
        {
          this.posY = this.posY + (2 * 256);
          int tx = this.posX >> 11;
          int tile = GameScreen.tileAt(tx, this.posY >> 11);
          if (isSolid(tile))
          {
            while (true)
            {
              this.posY = this.posY - (1 * 256);
              tile = GameScreen.tileAt(tx, this.posY >> 11);
              if (!isSolid(tile)) { break ; }
            }
            this.velocityX = 0;
            state = 0;
            idleStep();
            return ;
          }
          break ;
        }
        default: break;
      }
    }
    if (atFrameEnd()) { state = 0; }
    // From frame 10 any key in mask 0x5018 ends the jump early.
    if (frameIndex >= 10 && (GameScreen.heldKeys & (0x5018)) != 0) { state = 0; }
  }

  /**
   * Climbing with the animation frozen; the frame steps here, one per 2 px moved. Mask 0x402
   * climbs up and steps off the top at tile 15 with a free tile above, 0x10004 climbs down until
   * solid ground, a press in 0x1008 or 0x4010 turns or jumps off 6 px sideways if three checks
   * find no wall, and 0x2001 lets go.
   */
  private void climbStep()
  {
    this.velocityX = 0;
    this.velocityY = 0;
    if ((GameScreen.heldKeys & (0x402)) != 0)
    {
      if (GameScreen.tileAt(((this.posX - 7 * 256) >> 11), (this.posY >> 11) - 2) == 15) {
        int tileAbove = GameScreen.tileAt(((this.posX - 7 * 256) >> 11), (this.posY >> 11) - 3);
        if (tileAbove == -1 || isSolid(tileAbove)) { return ; }
        if ((this.flags & 0x1000000) == 0) { this.posX -= 512; }
        this.posY -= (4 + 1) * 1024;
        setAnimation(29);
        this.flags &= 0xF7FFFFFF;
        state = 11;
      }
      this.frameIndex += 1;
      if (this.frameIndex >= sprite.sequenceTable[sequence * 2]) { this.frameIndex = 0; }
      this.posY -= 512;
    }
    else if ((GameScreen.heldKeys & (0x10004)) != 0) {
      if (isSolid(GameScreen.tileAt(((this.posX - 7 * 256) >> 11), this.posY >> 11))
       || isSolid(GameScreen.tileAt(((this.posX - 7 * 256) >> 11), (this.posY >> 11) + 2))) {
        if ((this.flags & 0x1000000) == 0) { this.posX -= 512; }
        this.flags &= 0xF7FFFFFF;
        state = 0;
      }
      this.frameIndex += -1;
      if (this.frameIndex < 0) { this.frameIndex = (short) (sprite.sequenceTable[sequence * 2] - 1); }
      this.posY += 512;
    }
    else if ((GameScreen.pressedKeys & (0x1008)) != 0)
    {
      if ((this.flags & 0x1000000) != 0)
      {
      for (int n=2; n>=0; n--) {
        if (isWall(GameScreen.tileAt(((this.posX - 3 * 1024) >> 11), (this.posY - ((2 + n*8) << 8)) >> 11))) { return ; }
      }
      this.posX -= 3 * 512;
      this.velocityX = -512;
      this.flags &= 0xF7FFFFFF;
      state = 0;
      }
      else { this.flags = this.flags | 0x1000000; }
    }
    else if ((GameScreen.pressedKeys & (0x4010)) != 0)
    {
      if ((this.flags & 0x1000000) == 0) {
      for (int n=2; n>=0; n--) {
        if (isWall(GameScreen.tileAt(((this.posX + 3 * 1024) >> 11), ((this.posY - ((2 + n*8) << 8)) >> 11)))) { return ; }
      }
      
      this.posX += 3 * 512;
      this.velocityX = 512;
      this.flags &= 0xF7FFFFFF;
      state = 0;
      }
      else { this.flags = this.flags & (~0x1000000); }
    }
    else if ((GameScreen.heldKeys & (0x2001)) != 0)
    {
      this.flags &= 0xF7FFFFFF;
      state = 0;
    }
  }

  // holding a possessed guard as a shield
  private void holdStep()
  {
    // The current partner is dropped once it leaves view or, if a guard, is held, flying or down.
    if (partner != null && (!partner.hasFlag(0x0)
        || (partner.type & 0x1000) != 0 && (partner.state == 21 || partner.state == 26 || partner.state == 30))) {
      partner = null;
    }
    if (partner == null) {
      // pick the nearest visible target
      int nearest = 24576;
      // The nearest in-view 0x400 actor within 96 px with a line of fire becomes the partner,
      // skipping calm, held, flying and down guards; the held guard then shows bubble 6.
      for (int i = 0; i < GameScreen.interactiveCount; i++)
      {
        Actor actor = GameScreen.interactiveEntities[i];
        if (actor == null || (actor.type & 0x400) == 0 || !actor.hasFlag(0x0)) { continue ; }
        if ((actor.type & 0x1000) != 0 && (actor.state == 23 || actor.state == 21 || actor.state == 26 || actor.state == 30)) { continue ; }
        if (actor.posX > this.posX) {
          if ((pathClear(actor.posX, actor.posY - 4096, true) || pathClear(actor.posX, actor.posY - 2048, true)) && actor.posX - this.posX < nearest) {
            nearest = actor.posX - this.posX;
            partner = actor;
          }
        }
        else if ((pathClear(actor.posX, actor.posY - 4096, false) || pathClear(actor.posX, actor.posY - 2048, false)) && this.posX - actor.posX < nearest) {
          nearest = this.posX - actor.posX;
          partner = actor;
        }
      }
      if (partner != null) { linked.spawnBubble(6); }
    }
    if (partner != null) {
      // The player turns to face the partner, stepping 6 px so the held guard stays in front, and
      // the guard is kept 6 px ahead facing the same way.
      if (partner.posX > this.posX) {
        if ((this.flags & 0x1000000) != 0) { this.flags &= 0xFEFFFFFF; this.posX -= 1536; }
      }
      else if ((this.flags & 0x1000000) == 0) { this.flags |= 0x1000000; this.posX += 1536; }
    }
    if ((this.flags & 0x1000000) != 0) {
      linked.flags |= 0x1000000;
      linked.posX = this.posX - 1536;
    }
    else {
      linked.flags &= 0xFEFFFFFF;
      linked.posX = this.posX + 1536;
    }
    // While the grab sequence 35 plays nothing else happens.
    if (sequence == 35 && !atFrameEnd()) { return ; }
    if ((GameScreen.heldKeys & (0x1008)) != 0) {
      // Without a partner the key turns both round; with one it probes ahead: a wall stops, no
      // floor 8 px below throws the guard off on a fresh press facing that way, otherwise both
      // step 2 px.
      if (partner == null && (this.flags & 0x1000000) == 0) {
        this.flags |= 0x1000000;
        linked.flags |= 0x1000000;
        this.posX += 1536;
        linked.posX -= 1536;
      }
      else {
        int adj = ((this.flags & 0x1000000) == 0 ? -4:-12);
        int tileTop = GameScreen.tileAtPixel((this.posX >> 8) + adj, (this.posY >> 8) - 16);
        int tileMid = GameScreen.tileAtPixel((this.posX >> 8) + adj, (this.posY >> 8) - 8);
        int tileFloor = GameScreen.tileAtPixel((this.posX >> 8) + adj, (this.posY >> 8) + 8);
        if (isWall(tileTop) || isWall(tileMid)) {
          setAnimation(36);
          linked.setAnimation(11);
          return ;
        }
        if (!isSolid(tileFloor)) {
          // throw the guard off the ledge
          if ((GameScreen.pressedKeys & (0x1008)) != 0 && (this.flags & 0x1000000) != 0) {
            // The key is cleared from all three key states so that idleStep, running after state
            // 0, does not act on it as well.
            GameScreen.currentKeys &= ~0x1008;
            GameScreen.heldKeys &= ~0x1008;
            GameScreen.pressedKeys &= ~0x1008;
            linked.velocityX = -512;
            linked.velocityY = -256;
            linked.state = 26;
            linked = null;
            state = 0;
          }
          else {
            setAnimation(36);
            linked.setAnimation(11);
          }
        }
        else {
          setAnimation(37);
          linked.setAnimation(12);
          this.posX -= 512;
          linked.posX -= 512;
        }
      }
    }
    else if ((GameScreen.heldKeys & (0x4010)) != 0) {
      if (partner == null && (this.flags & 0x1000000) != 0) {
        this.flags &= 0xFEFFFFFF;
        linked.flags &= 0xFEFFFFFF;
        this.posX -= 1536;
        linked.posX += 1536;
      }
      else {
        int adj = ((this.flags & 0x1000000) != 0 ? 4:8);
        int tileTop = GameScreen.tileAtPixel((this.posX >> 8) + adj, (this.posY >> 8) - 16);
        int tileMid = GameScreen.tileAtPixel((this.posX >> 8) + adj, (this.posY >> 8) - 8);
        int tileFloor = GameScreen.tileAtPixel((this.posX >> 8) + adj, (this.posY >> 8) + 8);
        if (isWall(tileTop) || isWall(tileMid)) {
          setAnimation(36);
          linked.setAnimation(11);
          return ;
        }
        if (!isSolid(tileFloor)) {
          if ((GameScreen.pressedKeys & (0x4010)) != 0 && (this.flags & 0x1000000) == 0) {
            GameScreen.currentKeys &= ~0x4010;
            GameScreen.heldKeys &= ~0x4010;
            GameScreen.pressedKeys &= ~0x4010;
            linked.velocityX = 512;
            linked.velocityY = -256;
            linked.state = 26;
            linked = null;
            state = 0;
          }
          else {
            setAnimation(36);
            linked.setAnimation(11);
          }
        }
        else {
          setAnimation(37);
          linked.setAnimation(12);
          this.posX += 512;
          linked.posX += 512;
        }
      }
    }
    else {
      setAnimation(36);
      linked.setAnimation(11);
      // With no direction key the pair stands; a press in mask 0x2001 knocks the guard out with
      // sequence 13, which guardStep turns into a 60-second knockout, and frees the player,
      // counted in stats[2].
      if ((GameScreen.pressedKeys & (0x2001)) != 0) {
        // knock the guard out
        linked.setAnimation(13);
        linked = null;
        partner = null;
        setAnimation(38);
        state = 11;
        if (GameScreen.soundEnabled) { GameScreen.sounds[12].play(1, 5); }
        GameScreen.stats[2]++;
      }
    }
  }
  

  /**
   * Checks below this actor: its box, narrowed to 12 px wide, against each alive, non-held guard
   * whose box bottom is lower, also narrowed to 12 px; the first overlap gets takeHit(-1), counts
   * in stats[2] and returns true.
   */
  protected final boolean strikeNearby()
  {
    int[] bounds0 = getBounds();
    bounds0[0] = this.posX - 1536;
    bounds0[2] = this.posX + 1536;
    for (int n=0; n<GameScreen.interactiveCount; n++)
    {
      Actor actor = GameScreen.interactiveEntities[n];
      if (actor == null || (actor.type & 0x1000) == 0 || actor.state == 21) { continue ; }
      if (actor.timer <= 0) { continue ; }
      int[] bounds1 = actor.getBounds();
      if (bounds0[3] >= bounds1[3]) { continue ; }
      bounds1[0] = actor.posX - 1536;
      bounds1[2] = actor.posX + 1536;
      if (!boundsOverlap(bounds0, bounds1)) { continue ; }
      actor.takeHit(-1);
      GameScreen.stats[2]++;
      return true;
    }
    return false;
  }
  

  protected final void spawnBubble(int seq)
  {
    // Actors out of hit points show no bubble. The old bubble in linked is hidden and replaced;
    // the new one sits 20 px above, or for a negative seq (sequence -seq - 1) centred on the box 4
    // px above.
    if (timer <= 0) { return ; }
    if (linked != null) { linked.visible = false; linked = null; }
    int dx = 0;
    int dy = -(2*8 + 4);
    if (seq < 0) {
      seq = -seq - 1;
      int[] bounds0 = getBounds();
      dx = ((bounds0[0] + bounds0[2]) / 2 - this.posX) >> 8;
      dy = -4;
    }
    // The bubble's parent is this actor, so it follows it.
    linked = GameScreen.spawnSprite(11, 6, this, dx, dy, 30, true, new int[] { seq, 0x20000000, 0, 0 }); // speech bubble
  }

  private void turretStep()
  {
    switch (state) {
    case 31:
      if (frameIndex == 0) {
        this.flags &= 0xFEFFFFFF;
        if (hasFlag(0x0) && GameScreen.player.pathClear(this.posX + 4608, this.posY - 3072, false)) {
          this.flags &= 0xF7FFFFFF;
          counters[4] = 10;
          counters[2] = 0;
          state = 34;
          fireBurst();
          break;
        }
        this.flags |= 0x8000000;
        int wait = counters[1];
        if (phase != 0) { wait /= 2; }
        counters[2]++;
        if (counters[2] > wait) {
          counters[2] = 0;
          this.flags &= 0xF7FFFFFF;
        }
        break;
      }
      if (frameIndex == 4) {
        this.flags |= 0x1000000;
        if (hasFlag(0x0) && GameScreen.player.pathClear(this.posX - 4608, this.posY - 3072, true)) {
          this.flags &= 0xF7FFFFFF;
          counters[4] = 10;
          counters[2] = 0;
          state = 34;
          fireBurst();
          break;
        }
        this.flags |= 0x8000000;
        int wait = counters[0];
        if (phase != 0) { wait /= 2; }
        counters[2]++;
        if (counters[2] > wait) {
          counters[2] = 0;
          this.flags &= 0xF7FFFFFF;
        }
      }
      break;
    case 34:
      fireBurst();
      break;
    default: break;
    }
  }

  private void fireBurst()
  {
    // While the player holds a guard and their flip bits differ, the turret sits on its sweep
    // frame without firing.
    if (GameScreen.player.state == 25 && (GameScreen.player.flags & 0x1000000) != (this.flags & 0x1000000)) {
      setAnimation(0);
      if ((this.flags & 0x1000000) != 0) { frameIndex = 4; } else { frameIndex = 0; }
      return ;
    }
    if (hasFlag(0x0)) {
      if ((this.flags & 0x1000000) != 0) { setAnimation(3); } else { setAnimation(1); }
      // counters[3] persists between bursts; odd steps return before counters[4] is decremented,
      // so a burst in view fires 10 shots over about 20 ticks, at 16, 14, 15 and 13 px up in turn.
      counters[3]++;
      int offsetY;
      // fires on every other tick
      switch (counters[3] - 1 & 7) {
      case 0: offsetY = 4096; break;
      case 2: offsetY = 3584; break;
      case 4: offsetY = 3840; break;
      case 6: offsetY = 3328; break;
      default: return ;
      }
      GameScreen.spawnShot(this, this.posX + ((this.flags & 0x1000000) != 0 ? -4096:4096), this.posY - offsetY, (this.flags & 0x1000000) != 0, true, 0xFFAF0000);
      alertGuards();
    }
    // Out of view the burst still counts down, one step per tick.
    counters[4]--;
    if (counters[4] == 0) {
      setAnimation(0);
      frameIndex = (short) ((this.flags & 0x1000000) != 0 ? 4:0);
      this.flags |= 0x8000000;
      state = 31;
    }
  }

  /**
   * Mine states: 13 waits until the player is within 32 px, 24 plays the arming animation, 0 is
   * live and 11 explodes and then removes the mine.
   */
  private void mineStep()
  {
    switch (state) {
    case 0:
      if (atFrameEnd()) { frameIndex = 2; }
      // Contact uses containsPoint, which also damages and knocks back whoever touches; the mine
      // then becomes explosion sprite 3.
      if (GameScreen.player.containsPoint(this.posX, this.posY)) {
        sprite = Sprite.getInstance(3);
        setAnimation(0);
        state = 11;
        break;
      }
      for (int i = 0; i < GameScreen.interactiveCount; i++)
      {
        Actor actor = GameScreen.interactiveEntities[i];
        // Each touching 0x400 actor is sent flying with no hit points left, so it lands down; a
        // held guard frees the player first.
        if (actor == null || (actor.type & 0x400) == 0 || !actor.containsPoint(this.posX, this.posY)) { continue ; }
        if (actor.state == 21) {
          GameScreen.player.flags &= 0xF7FFFFFF;
          GameScreen.player.state = 0;
          if ((GameScreen.player.flags & 0x1000000) != 0) { GameScreen.player.setAnimation(41); }
          else { GameScreen.player.setAnimation(0); }
          GameScreen.player.linked = null;
          GameScreen.player.partner = null;
        }
        actor.timer = 0;
        actor.state = 26;
        sprite = Sprite.getInstance(3);
        setAnimation(0);
        state = 11;
      }
      break;
    case 11:
      if (atFrameEnd()) { GameScreen.removeEntity(this); }
      break;
    case 13:
    {
      int px = GameScreen.player.posX;
      int py = GameScreen.player.posY;
      if (px < this.posX + 8192 && px > this.posX - 8192 && py < this.posY + 8192 && py > this.posY - 8192) {
        setAnimation(1);
        state = 24;
      }
      break;
    }
    case 24:
      if (!atFrameEnd()) { return ; }
      setAnimation(2);
      state = 0;
      break;
    default: break;
    }
  }

  private void liftStep()
  {
    int riding = 0;
    Actor p = GameScreen.player;
    // The player rides when alive, not holding a guard, within 28 px right of the lift's x and 8
    // px of its y.
    if (p.timer > 0 && p.state != 25 && this.posX <= p.posX && this.posX + 7168 >= p.posX && this.posY - 2048 <= p.posY
        && this.posY + 2048 >= p.posY) {
      riding = 1;
      if (p.rideLift() > 7) { return ; }
    }
    else {
      counters[3] = 0;
    }
    // Lift states: 0 waits at the top and 3 at the bottom for the player to step on, 1 moves down
    // and 4 up at 4 px per tick, 2 rests at the bottom and 5 at the top until the player steps
    // off. counters[3] is 1 only while the player who boarded stays on.
    switch (counters[2]) {
    case 0:
    case 3:
      counters[3] = 0;
      // Boarding needs the player idle within 4 to 20 px of the lift's x; the player is centred on
      // the column 12 px in and put in state 16. Example: a lift at 100 px centres the player at
      // 116.
      if (riding != 0 && p.state == 0 && this.posX + 1024 <= p.posX && this.posX + 5120 >= p.posX) {
        p.state = 16;
        p.posX = (this.posX + 3072 & ~0x7FF) + 1024;
        counters[2] = counters[2] + 1;
        counters[3] = 1;
      }
      break;
    case 1:
      flags |= 0x20000000;
      this.posY += 1024;
      if (this.posY < counters[1] << 8) { break; }
      this.posY = counters[1] << 8;
      counters[2] = 2;
      if (riding != 0) {
        // A rider still on from boarding makes the lift rest; any other rider leaves it waiting,
        // so an idle rider sends it straight back.
        if (counters[3] == 0) { counters[2] = 3; }
        p.state = 0;
      }
      break;
    case 2:
    case 5:
      flags &= 0xDFFFFFFF;
      counters[3] = 0;
      // Once nobody rides, rest turns into waiting at the same end: 2 becomes 3 and 5 becomes 0.
      if (riding == 0) { counters[2] = 5 - counters[2]; }
      break;
    case 4:
      flags |= 0x20000000;
      this.posY -= 1024;
      if (this.posY >= counters[0] << 8) { break; }
      this.posY = counters[0] << 8;
      counters[2] = 5;
      if (riding != 0) {
        if (counters[3] == 0) { counters[2] = 0; }
        p.state = 0;
      }
      break;
    default: break;
    }
    // The rider's feet follow the lift.
    if (riding != 0) { p.posY = this.posY; }
  }

  /**
   * Type 9 switch: counters[0] is the event and lift id, counters[1] nonzero marks a switch that
   * needs a held guard, counters[2] is a hint index plus 1.
   */
  private void switchStep()
  {
    Actor p = GameScreen.player;
    // counters[3] carries a press to the next tick: 1 (a guard switch used without a guard)
    // alerts, 2 fires the event with a 25-step cooldown, a flash message and the hint.
    if (counters[3] == 1) {
      counters[3] = 0;
      if (p.state != 25) { alertGuards(); }
    }
    else if (counters[3] == 2) {
      counters[3] = 0;
      if (p.state != 25 || counters[1] != 0 && phase == 0) {
        if (GameScreen.soundEnabled) { GameScreen.sounds[2].play(1, 5); }
        GameScreen.onEvent(counters[0]);
        counters[4] = 25;
        GameScreen.flashMessageType = 3;
        GameScreen.flashMessageTime = 10;
        if (counters[2] != 0) { GameScreen.showHint(counters[2] - 1); }
      }
    }
    // During the cooldown the switch looks for the lift with its id: the count runs only while
    // that lift rests or waits, and with no such lift it does not run.
    if (counters[4] != 0) {
      // wait while the linked lift is moving
      for (int i = 0; i < GameScreen.MAX_ENTITIES; i++)
      {
        Actor actor = GameScreen.entities[i];
        if (actor != null && actor.type == 10 && actor.targetId == counters[0]) {
          switch (actor.counters[2]) {
          case 0:
          case 2:
          case 3:
          case 5:
            counters[4]--;
            return ;
          default:
            return ;
          }
        }
      }
      return ;
    }
    // Within 10 px the flash message shows 1 for a plain switch, 2 for a guard switch while calm
    // and 4 while alerted.
    if (this.posX - 2560 <= p.posX && this.posX + 2560 >= p.posX && this.posY - 2560 <= p.posY && this.posY + 2560 >= p.posY) {
      GameScreen.flashMessageType = counters[1] == 0 ? 1 : phase == 0 ? 2 : 4;
      if ((GameScreen.pressedKeys & (0x2001)) != 0 && p.state != 17) {
        if (p.state != 25) {
          // Alone, the player cannot use a guard switch during an alert, nor any switch while a
          // standing in-view 0x400 actor overlaps; otherwise the use animation plays and
          // counters[3] is set for the next tick.
          if (counters[1] != 0 && phase > 0) { return ; }
          for (int i = 0; i < GameScreen.interactiveCount; i++)
          {
            Actor actor = GameScreen.interactiveEntities[i];
            if (actor != null && (actor.type & 0x400) != 0 && actor.hasFlag(0x0) && actor.state != 21 && actor.state != 26 && actor.state != 30
                && boundsOverlap(p.getBounds(), actor.getBounds())) {
              return ;
            }
          }
          p.setAnimation(26);
          p.state = 11;
          if (counters[1] != 0) {
            counters[3] = 1;
            return ;
          }
          counters[3] = 2;
          return ;
        }
        // Holding a guard, only a guard switch works, and only while calm; the press is consumed
        // and the event fires next tick.
        if (counters[1] != 0 && phase > 0) { return ; }
        if (counters[1] != 0) {
          GameScreen.pressedKeys &= ~0x2001;
          counters[3] = 2;
        }
      }
      return ;
    }
  }

  private void doorStep()
  {
    switch (state) {
    case 31:
      // A shut door (sequence 1) reopens when phase is exactly 119 and the player is within 16 px
      // vertically, unless its last guard is alive and either not held or held by the player; a
      // dead or held-elsewhere guard is removed first.
      if (sequence == 1) {
        if (phase == 119 && this.posY - 4096 < GameScreen.player.posY && this.posY + 4096 > GameScreen.player.posY) {
          if (linked == null) {
            setAnimation(0);
            break;
          }
          if (linked.timer > 0 && (linked.state != 21 || GameScreen.player.state == 25 && GameScreen.player.linked == linked)) { break; }
          GameScreen.removeEntity(linked);
          linked = null;
          setAnimation(0);
        }
        break;
      }
      // While the door opens, each tagged cell sends out a guard 8 px in with this door's limits
      // and wait, facing right when the door is right of the player and left otherwise, and
      // walking that way.
      if (getCellTag() != 255) {
        // send out a guard
        int[] param = { counters[0], counters[1], counters[2], counters[2], 0 };
        linked = new Actor(7170, 1, parent, (this.posX >> 8) + 8, this.posY >> 8, 18, false, param);
        if (this.posX > GameScreen.player.posX) { linked.flags &= 0xFEFFFFFF; }
        else { linked.flags |= 0x1000000; }
        if (GameScreen.soundEnabled) { GameScreen.sounds[10].play(1, 5); }
        linked.counters[6] = (linked.flags & 0x1000000) != 0 ? 3:1;
        linked.state = 18;
      }
      if (atFrameEnd()) {
        setAnimation(1);
        state = 32;
      }
      break;
    case 32:
      // Once phase drops below 30 on difficulty 0, or 60 otherwise, the door returns to state 31,
      // where the next alert can open it again.
      if (phase < (GameScreen.difficulty == 0 ? 30:60)) { state = 31; }
      break;
    default: break;
    }
  }
  
  
  /**
   * Beam against one actor's box, cutting the drawn end in counters[6] or [7] at the hit. A beam
   * with equal x ends is vertical: the box narrows 1 px each side and the end y moves to its
   * middle. Any other beam is handled as horizontal against a box 6 px wide around the actor and 1
   * px taller, ending 2 px inside the near edge, or 2 px short of it for a held guard the player
   * is not holding.
   */
  private boolean checkOverlap(Actor actor)
  {

    int dx = counters[6];
    int dy = counters[7];
    int[] actorBounds = actor.getBounds();
    if (this.posX == dx)
    {
      actorBounds[0] = actorBounds[0] + (1 * 256);
      actorBounds[2] = actorBounds[2] - (1 * 256);
      if (dy > this.posY)
      {
        if (dy < actorBounds[1] || this.posY > actorBounds[3]) {
          return false;
        }
        else if (this.posX < actorBounds[0] || this.posX > actorBounds[2]) { return false; }
        else {
          counters[7] = (actorBounds[1] + actorBounds[3]) >> 1;
          return true;
        }
      }
      else {
        if (this.posY < actorBounds[1] || dy > actorBounds[3]) {
          return false;
        }
        else if (this.posX < actorBounds[0] || this.posX > actorBounds[2]) { return false; }
        else {
          counters[7] = (actorBounds[1] + actorBounds[3]) >> 1;
          return true;
        }
      }
    }
    else {
      actorBounds[0] = actor.posX - 3 * 256;
      actorBounds[2] = actor.posX + 3 * 256;
      actorBounds[3] += 1 * 256;
      
    if (dx > this.posX)
    {
      if (this.posY < actorBounds[1] || this.posY > actorBounds[3]) {
        return false;
      }
      else if (dx < actorBounds[0] || this.posX > actorBounds[2]) { return false; }
      else {
        counters[6] = actorBounds[0] + (2 * 256);
        if ((actor.type & 0x1000) != 0 && actor.state == 21 && actor != GameScreen.player.linked) { counters[6] -= (4 * 256); }
        return true;
      }
    }
    else {
      if (this.posY < actorBounds[1] || this.posY > actorBounds[3]) {
        return false;
      }
      else if (this.posX < actorBounds[0] || dx > actorBounds[2]) { return false; }
      else {
        counters[6] = actorBounds[2] - (2 * 256);
        if ((actor.type & 0x1000) != 0 && actor.state == 21 && actor != GameScreen.player.linked) { counters[6] += (4 * 256); }
        return true;
      }
    }
    }
  }
}
