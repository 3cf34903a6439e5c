/*
 * Models every moving or interactive object of a level as one class whose integer type picks its
 * behaviour: the player, guards, turrets, lifts, doors, control panels, trigger zones, lasers,
 * sweeping traps, spawners, bullets, bombs and short effects. Positions and velocities are 8.8
 * fixed point relative to a parent chain, and per-type data lives in params. think() sends each
 * tick to a type-specific state machine that reads tiles and the other entries of
 * AppController.actors. updateCollision() refreshes the hitFlags gates those machines test, and
 * paint() draws the current frame and only then advances the animation cursor. Actors coordinate
 * through AppController.player, the 64 actor slots and the shared static phase alert counter
 * raised by alertWorld().
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class ActorSprite {
   /**
    * Position in 8.8 fixed point: the constructor stores pixel x as x << 8 and drawing uses posX
    * >> 8, so 256 units are one pixel and 2048 units are one 8-pixel tile column (posX >> 11). The
    * value is relative to parent; screen tests and drawing add every ancestor's pixel position.
    */
   int            posX;
   int            posY;
   /**
    * Velocities use the same sub-pixel units and are added to the position by whichever update
    * routine moves the actor; for example velY 768 moves three pixels per tick.
    */
   int            velY;
   int            velX;
   /**
    * Bit field also passed to sheet.draw: 0x01000000 mirrors the frame horizontally, and movement
    * code treats it as heading toward negative X. 0x02000000 mirrors vertically, 0x04000000
    * suppresses drawing and 0x08000000 holds the animation on its frame. 0x10000000 keeps
    * animating while paused or frozen, and on bullets 0x40000000 makes updateShoot test the player
    * too.
    */
   int            flags;
   /**
    * Selects behaviour in think, paint and getBounds. Bit tests group types: 0x1000 is set only in
    * the guard types 0x1c02 and 0x1c03, 0x400 is set in those and the turret 0x0c04, and 0x800 in
    * those three plus the door 0x0805; bullets only damage 0x800 types.
    */
   short          type;
   /**
    * Link key: lifts and doors look up their starting row or frame by this value in AppController
    * tables, and control panels find their lift by comparing it with their params[0].
    */
   short          id;
   /**
    * Gate bits written by updateCollision and read through hasCollision: 4 (hasCollision(0),
    * called the gate square below), 1 and 2.
    */
   byte           hitFlags;
   /**
    * Per-type state value. Many comparisons are written in hex: 0xb=11, 0xd=13, 0x11=17, 0x12=18,
    * 0x13=19, 0x14=20, 0x15=21, 0x16=22, 0x17=23, 0x19=25, 0x1a=26, 0x1e=30, 0x1f=31, 0x20=32,
    * 0x21=33, 0x22=34.
    */
   byte           state;
   /**
    * Player movement bits: 0x10 means airborne, and updateMotion applies gravity only while it is
    * set. Bit 8 lasts one tick after resetJump and makes updateMotion skip that tick. Bits 1, 2
    * and 4 select posture variants of the animations and the moves that are allowed.
    */
   byte           moveFlags;
   /**
    * Hit points for the player, guards and turrets: applyDamage subtracts from it, and zero or
    * less counts as dead. Bullets and bombs use it as a tick countdown instead.
    */
   short          timer;
   /**
    * Frame tables for this actor; paint switches its currentPalette only around a draw call, so
    * palette changes never outlive that call.
    */
   TileSheet      sheet;
   /**
    * Animation cursor. sequence indexes runTable pairs (frame count, first entry), frame is the
    * position inside the sequence and subFrame counts ticks on that frame. Each colorEntries entry
    * has four bytes: image index, duration in ticks, the subFrame at which an event fires, and the
    * event value returned by frameFlag.
    */
   short          sequence;
   short          frame;
   short          subFrame;
   /**
    * Scratch box reused by getBounds. Callers overwrite its entries (tryBump, updateCollision,
    * updateShoot), so use a result before the next getBounds call on the same actor.
    */
   int[]          bounds;
   /**
    * Type-specific data; its length and the meaning of each slot are set per type in the
    * constructors.
    */
   int[]          params;
   /**
    * Positions are relative to this actor. Drawing and screen tests walk the chain up to null and
    * sum the ancestors' pixel positions.
    */
   ActorSprite    parent;
   /**
    * Meaning depends on type: the player's grabbed guard, the overhead effect of a guard or
    * turret, a bullet's shooter, or the guard created by a spawner.
    */
   ActorSprite    carried;
   /**
    * The player's current aim while carrying a guard, chosen by updateCompanion.
    */
   ActorSprite    target;
   /**
    * Outputs of scanAround. They are static and shared by every actor, so probeWalls reads them
    * straight after the call.
    */
   static int     scanDist;
   static int     dirX;
   static int     dirY;
   /**
    * Shared alert countdown. alertWorld raises it to 120, and many behaviours change while it is
    * nonzero: guards halve their pauses, turrets halve their dwell and spawners wait for it.
    */
   static int     phase = 0;

   ActorSprite() {
   }

   // ---- constructor ----

   ActorSprite(int kind, int sheetId, ActorSprite parentSprite,
         int x, int y, int startState, boolean flag, int[] args) {
      // Pixel coordinates are converted to fixed point here; the bullet constructor takes
      // fixed-point values directly.
      posX = x << 8;
      posY = y << 8;
      type = (short) kind;
      // Starts with every gate bit set, so hasCollision is true before the first updateCollision.
      hitFlags = 7;
      state = (byte) startState;
      parent = parentSprite;
      sheet = TileSheet.get(sheetId);
      bounds = new int[4];
      // The actor is registered before the type switch; the scenery case below removes it again.
      // Most cases read args without a null check, and only the one-shot effect accepts null.
      AppController.addActor(this, flag);

      switch (type) {
      case 0x0001: // player
         params = new int[5]; // [0]=invulnerable ticks [2]=death arc ticks [3]=last ground y
         break;

      case 0x0007: // laser beam
         // Laser layout: [0] and [1] are the beam end in fixed point, [2] the ticks on and [3] the
         // ticks off. [4] is 0 off, 1 on and 2 touching the player, [5] counts ticks, and [6],[7]
         // hold the current end after obstacles cut it short. The beam starts on.
         params = new int[8];
         params[0] = args[0] << 8;
         params[1] = args[1] << 8;
         params[2] = args[2];
         params[3] = args[3];
         params[4] = 1;
         params[5] = 0;
         params[6] = params[0];
         params[7] = params[1];
         // Picks the emitter animation from the end point. The same column gives 3 when the end
         // lies above and 2 when below; otherwise 0 means the end is to the left and 1 to the
         // right. For example, start (40,10) with end (40,60) selects 2.
         setAnimation(x == args[0]
               ? (y > args[1] ? 3 : 2)
               : (x > args[0] ? 0 : 1));
         break;

      case 0x0008: // sweeping beam trap
         // Sweep layout: [0] is the dwell on frame 0, [1] the dwell on frames 1 and 3, [2] the
         // dwell on frame 2, and [3] the tick counter, which a bomb sets to -100.
         params = new int[4];
         params[0] = args[0];
         params[1] = args[1];
         params[2] = args[2];
         params[3] = 0;
         // Holds the frame so paintFrame never advances it; updateSweep sets frame by hand.
         flags |= 0x08000000;
         setAnimation(0);
         break;

      case 0x0009: // control panel
         // Panel layout: [0] is the lift id it drives and [1] the mode tested by updateSentry. [2]
         // is a message number plus one (0 for none), [3] an action queued for the next tick, and
         // [4] a cooldown.
         params = new int[5];
         params[0] = args[0];
         params[1] = args[1];
         params[2] = args[2];
         break;

      case 0x000a: // lift
         params = new int[4];
         // Travel limits in pixels from tile rows: args 2 and 6 give 31 and 95.
         params[0] = args[0] * 16 - 1;
         params[1] = args[1] * 16 - 1;
         id = (short) args[2];

         // Up to eight (id, y) pairs in liftRows can override the start height; the last match
         // wins.
         for (int k = 0; k < 8; k++) {
            if (AppController.liftRows[k * 2 ] == id) {
               posY = AppController.liftRows[k * 2 + 1] << 8;
            }
         }

         // Starts in state 3 (idle at the bottom) when below the midpoint, otherwise in state 0
         // (idle at the top). With limits 31 and 95 the midpoint is 63, so a lift at pixel 80
         // starts in state 3.
         if ((posY >> 8) > (params[0] + params[1]) / 2) {
            params[2] = 3;
         }

         setAnimation(0);
         break;

      case 0x000b: // one-shot effect
         // params[0] becomes 1 once the animation ends, and think removes the effect on the
         // following tick.
         params = new int[1];
         params[0] = 0;

         // args may be null here; the effect then keeps animation 0 and adds no flags.
         if (args != null) {
            setAnimation(args[0]);
            flags |= args[1];
         }

         break;

      case 0x000c: // scenery
         setAnimation(args[0]);
         frame = (short) args[1];

         // A zero third argument makes it static: the frame is held, and the actor moves from the
         // actor list to the scenery list.
         if (args[2] == 0) {
            flags |= 0x08000000;
            AppController.removeActor(this);
            AppController.addScenery(this);
         }

         break;

      case 0x000d: // enemy spawner
         // These three values become args[0..3] of every guard this spawner creates, with args[2]
         // used twice.
         params = new int[3];
         params[0] = args[0];
         params[1] = args[1];
         params[2] = args[2];
         carried = null;
         setAnimation(1);
         break;

      case 0x000e: // trigger zone
         // Trigger layout: [0] and [1] are the far corner of the zone in fixed point, with posX,
         // posY as the near corner. [2] and [3] are action arguments, [4] nonzero removes the
         // trigger after firing, and [5] latches while the player stays near. The actor's state
         // picks the action.
         params = new int[6];
         params[0] = args[0] << 8;
         params[1] = args[1] << 8;
         params[2] = args[2];
         params[3] = args[3];
         params[4] = args[4];
         params[5] = 0;
         break;

      case 0x0010: // bomb
         params = new int[1];
         timer = 0;
         // Thrown sideways at 4 pixels per tick. A nonzero args[0] sends it toward negative X and
         // sets the mirror flag to match.
         velX = (args[0] != 0) ? -1024 : 1024;
         velY = 1024;
         flags |= 0x20000000;

         if (args[0] != 0) {
            flags |= 0x01000000;
         }

         setAnimation(0);
         break;

      case 0x0805: // door
         params = new int[1];
         // [0] picks the side to which pushOthers moves the player and enemies; onHit flips it.
         params[0] = args[0];
         id = (short) args[1];

         setAnimation(0);

         // The start frame comes from (id, frame) pairs in doorFrames; the last match wins.
         for (int k = 0; k < 8; k++) {
            if (AppController.doorFrames[k * 2 ] == id) {
               frame = AppController.doorFrames[k * 2 + 1];
            }
         }

         break;

      case 0x0c04: // turret
         // [0] and [1] are the dwell limits for the two look frames, [2] the dwell counter, [3]
         // the burst tick counter and [4] the shots left in a burst.
         params = new int[5];
         params[0] = args[0];
         params[1] = args[1];
         setAnimation(0);
         // Snaps to the left edge of its 8-pixel column, then moves 3 pixels right.
         posX &= ~0x7FF;
         posX += 3 << 8;
         timer = 10;
         break;

      case 0x1c03: // guard with more health
         // Falls through on purpose: with timer starting at 0, type 0x1c03 ends with 3 hit points
         // and 0x1c02 with 2.
         timer = 1;
      case 0x1c02: // guard
         timer += 2;
         // Rounds y to the nearest 16-pixel line and lifts it one pixel: pixel 37 gives (9472 +
         // 2048) & ~0xfff = 8192, and 8192 minus 256 is pixel 31.
         posY = ((posY + 2048) & ~0xfff) - 256;
         // Guard layout: [0] and [1] are the left and right patrol ends in pixels. [3] is the
         // pause at the left end and [2] the pause at the right, so args[2] goes to [3] and
         // args[3] to [2]. [4] is the wake time in seconds, [5] a tick and sighting counter, [6]
         // the walk phase (starting at 1) and [7] the home y used after a throw.
         params = new int[8];
         params[0] = args[0];
         params[1] = args[1];
         params[3] = args[2];
         params[2] = args[3];
         params[6] = 1;
         params[7] = posY;

         // A nonzero args[4] starts the guard in state 23, where it waits for an alert.
         if (args[4] != 0) {
            setAnimation(3);
            state = 0x17;
         }

         break;
      }
   }

   // ---- second constructor: bullet ----

   ActorSprite(ActorSprite owner, int x, int y, boolean facingRight,
         boolean latch, int limit) {
      // Builds a bullet at fixed-point x, y. params[0] is the start x that clips the trail, [1]
      // the trail length in pixels and [2] the value paintLine passes to setColor. timer 7 is its
      // lifetime in ticks.
      type = 0x000f;
      carried = owner;
      int hitCount = 0;
      posX = x;
      posY = y;
      params = new int[3];
      params[0] = x;
      params[1] = 24;
      params[2] = limit;
      timer = 7;
      flags |= 0x20000000;

      if (facingRight) {
         flags |= 0x01000000;
      }

      // latch makes updateShoot also test the player.
      if (latch) {
         flags |= 0x40000000;
      }

      state = 31;
      // Bullets always hang from worldRoot, whatever the shooter's parent is.
      parent = AppController.worldRoot;
      AppController.addActor(this, true);
      AppController.shotMarker = -1;
      AppController.playSound(6);

      // Firing is heard at once by every guard inside the gate square except the shooter. A guard
      // in state 23 shows effect 1 and turns to shoot (0x1c03) or to state 19. With no alert, a
      // guard in state 19 becomes state 22, except type 0x1c03, and a guard in state 18 reacts
      // like one in state 23.
      for (int j = 0; j < 64; j++) {
         ActorSprite other = AppController.actors[j];

         if ((other != null) && ((other.type & 0x1000) != 0)
               && (other != carried) && other.hasCollision(0)) {
            if (other.state == 0x17) {
               AppController.playSound(1);
               other.spawnProjectile(1);

               if (other.type == 0x1c03) {
                  other.enterState();
               }
               else {
                  other.params[5] = 0;
                  other.state = 19;
               }
            }
            else if (phase == 0) {
               if (other.state == 19) {
                  if (other.type != 0x1c03) {
                     other.state = 22;
                     hitCount = 1;
                  }
               }
               else if (other.state == 18) {
                  AppController.playSound(1);
                  other.spawnProjectile(1);

                  if (other.type == 0x1c03) {
                     other.enterState();
                  }
                  else {
                     other.params[5] = 0;
                     other.state = 19;
                  }
               }
            }
         }
      }

      // The alert is raised only when a guard was switched from 19 to 22, and not while the player
      // is in state 25.
      if ((hitCount != 0) && (AppController.player.state != 25)) {
         alertWorld();
      }

      // Steps back 16 pixels, opposite to the direction updateShoot moves for the same flag, so
      // the first tick's step brings the bullet back to its starting x.
      if ((flags & 0x01000000) != 0) {
         posX += 4096;
      }
      else {
         posX -= 4096;
      }
   }

   // ---- animation ----

   final void setAnimation(int index) {
      // An index past the sequence count is ignored. Passing the current sequence is also ignored,
      // so calling this every tick keeps the running animation; a new index restarts at frame 0.
      if (index > (sheet.runTable.length / 2)) {
         return;
      }

      if (index == sequence) {
         return;
      }

      sequence = (short) index;
      frame = 0;
      subFrame = 0;
   }

   private final boolean atFrameEnd() {
      // True on the last frame of the sequence once its final tick is reached. That is at once
      // when the frame's duration is 0 (a still frame), otherwise when subFrame equals duration -
      // 1. paintFrame advances subFrame, so this reads the cursor left by the previous paint.
      if (frame != (sheet.runTable[sequence * 2 ] - 1)) {
         return false;
      }

      if (sheet.colorEntries[(sheet.runTable[sequence * 2 + 1] + frame) * 4 + 1] == 0) {
         return true;
      }

      if (subFrame != ((short) (sheet.colorEntries[(sheet.runTable[sequence * 2 + 1] + frame) * 4 + 1] - 1) & 0xff)) {
         return false;
      }

      return true;
   }

   private final short frameFlag() {
      // Frame event: returns byte [3] of the current entry only while subFrame equals byte [2],
      // and 0xff otherwise. A byte [2] of 0xff means the frame has no event; since subFrame
      // advances once per paint, an event is seen for one tick.
      if (sheet.colorEntries[(sheet.runTable[sequence * 2 + 1] + frame) * 4 + 2] == 0xff) {
         return 0xff;
      }

      if (sheet.colorEntries[(sheet.runTable[sequence * 2 + 1] + frame) * 4 + 2] != subFrame) {
         return 0xff;
      }

      return (short) (sheet.colorEntries[(sheet.runTable[sequence * 2 + 1] + frame) * 4 + 3] & 0xff);
   }

   // ---- bounds ----

   final int[] getBounds() {
      // Computes the drawn frame's box in this actor's own fixed-point space; parent offsets are
      // not added here.
      if (bounds == null) {
         bounds = new int[4];
      }

      if (sheet != null) {
         // Entry byte 0 picks a group of four bytes in tileSizes: width, height, x anchor and y
         // anchor in pixels.
         int base = ((sheet.colorEntries[(sheet.runTable[sequence * 2 + 1]
               + frame) * 4] & 0xff) * 4) & 0xfff;

         // A mirrored box is reflected about posX. Width 16 with anchor 5 at pixel x 100 gives
         // 95..111 normally and 89..105 mirrored.
         if ((flags & 0x01000000) != 0) {
            // flip X
            bounds[0] = posX + (sheet.tileSizes[base + 2] << 8)
                  - ((sheet.tileSizes[base] & 0xFF) << 8);
            bounds[2] = posX + (sheet.tileSizes[base + 2] << 8);
         }
         else {
            bounds[0] = posX - (sheet.tileSizes[base + 2] << 8);
            bounds[2] = posX - (sheet.tileSizes[base + 2] << 8)
                  + ((sheet.tileSizes[base] & 0xFF) << 8);
         }

         if ((flags & 0x02000000) != 0) {
            // flip Y
            bounds[1] = posY + (sheet.tileSizes[base + 3] << 8)
                  - ((sheet.tileSizes[base + 1] & 0xFF) << 8);
            bounds[3] = posY + (sheet.tileSizes[base + 3] << 8);
         }
         else {
            bounds[1] = posY - (sheet.tileSizes[base + 3] << 8);
            bounds[3] = posY - (sheet.tileSizes[base + 3] << 8)
                  + ((sheet.tileSizes[base + 1] & 0xFF) << 8);
         }
      }
      else if (type == 0xe) { // trigger volume
         // Sheetless trigger zones use their stored corners directly.
         bounds[0] = posX;
         bounds[1] = posY;
         bounds[2] = params[0];
         bounds[3] = params[1];
      }

      return bounds;
   }

   private static final boolean boxesOverlap(int[] boxA, int[] boxB) {
      // Inclusive overlap test on (left, top, right, bottom) boxes, so touching edges count.
      if (boxA[0] > boxB[2]) {
         return false;
      }

      if (boxA[2] < boxB[0]) {
         return false;
      }

      if (boxA[1] > boxB[3]) {
         return false;
      }

      if (boxA[3] < boxB[1]) {
         return false;
      }

      return true;
   }

   // ---- collision ----

   final void updateCollision() {
      // Bullets count as inside every gate.
      if (type == 0xf) {
         hitFlags = 7;
         return;
      }

      int sx = 0;
      int sy = 0;

      // Adds all ancestor pixel offsets, so the box is in the root's pixel space.
      for (ActorSprite p = parent; p != null; p = p.parent) {
         sx += p.posX >> 8;
         sy += p.posY >> 8;
      }

      int[] box = getBounds();
      // Left and top are moved 128 pixels back, so the origin test below means the box overlaps
      // the pixel square from 0 to 128 on both axes. A box spanning x 120..140 gives 120 - 128 =
      // -8 <= 0 and 140 >= 0.
      box[0] = sx + (box[0] >> 8) - 128;
      box[1] = sy + (box[1] >> 8) - 128;
      box[2] = sx + (box[2] >> 8);
      box[3] = sy + (box[3] >> 8);

      // Laser boxes stretch to include the beam's end point.
      if (type == 7) {
         int dx = (params[0] - posX) >> 8;

         if (dx < 0) {
            box[0] += dx;
         }
         else {
            box[2] += dx;
         }

         int dy = (params[1] - posY) >> 8;

         if (dy < 0) {
            box[1] += dy;
         }
         else {
            box[3] += dy;
         }
      }
      else if (type == 8) {
         // Sweep traps reach 36 pixels to each side and 48 below their frame.
         box[0] -= 36;
         box[2] += 36;
         box[3] += 48;
      }

      hitFlags = 0;

      // Inside the 0..128 square, all three bits are set at once.
      if ((box[0] <= 0) && (box[2] >= 0) && (box[1] <= 0) && (box[3] >= 0)) {
         hitFlags = 7;
      }

      // Guards also get bit 1 over a wider window: x from -48 to 176 and y from -16 to 144 pixels.
      if (((type & 0x1000) != 0) && (box[0] <= 48) && (box[2] >= -48)
            && (box[1] <= 16) && (box[3] >= -16)) {
         hitFlags |= 1;
      }

      // 0x400 types also get bit 2 when the box spans x 8 to 120 and crosses rows 0..128.
      if (((type & 0x400) != 0) && (box[0] <= -8) && (box[2] >= 8)
            && (box[1] <= 0) && (box[3] >= 0)) {
         hitFlags |= 2;
      }
   }

   final boolean hasCollision(int bit) {
      // Any bit other than 1 or 2 reads the 4 bit, which is what callers mean by hasCollision(0).
      if (bit == 1) {
         return (hitFlags & 1) != 0;
      }
      else if (bit == 2) {
         return (hitFlags & 2) != 0;
      }
      else {
         return (hitFlags & 4) != 0;
      }
   }

   // ---- reset ----

   final void reset(int x, int y, boolean right) {
      // Re-initialises a player-layout actor at a spawn point. It clears counters, motion and the
      // grab, sets facing from right, centres x in its column and settles y onto the floor below.
      timer = 3;
      phase = 0;
      state = 0;
      moveFlags = 0;
      // params[2] of -1 makes a later death take the path without the flying arc in hurt and state
      // 17.
      params[2] = -1;
      params[0] = 0;
      params[1] = 0;
      setAnimation(0);
      carried = null;
      target = null;
      velX = 0;
      velY = 0;
      posX = x;
      posY = y;
      // Centres x in its 8-pixel column: pixel 21 becomes 16 + 4 = 20.
      posX &= ~0x7FF;
      posX += 0x400;
      // Stores the parent's y before the parent is moved at the end.
      params[3] = parent.posY;
      flags = right ? 0x01000000 : 0;
      int tileX = posX >> 8;
      int tileY = posY >> 8;

      // Scans down until the pixel at x or x-1 is a wall; this loop has no other exit, so a wall
      // must lie below.
      while (true) {
         int left = AppController.tileAtPixel(tileX - 1, tileY);
         int here = AppController.tileAtPixel(tileX, tileY);

         if (isWall(left) || isWall(here)) {
            break;
         }

         tileY++;
      }

      // Then moves back up to the first row that is free in both columns, the top of that floor.
      while (true) {
         int left = AppController.tileAtPixel(tileX - 1, tileY);
         int here = AppController.tileAtPixel(tileX, tileY);

         if (!isWall(left) && !isWall(here)) {
            break;
         }

         tileY--;
      }

      posY = tileY << 8;
      // Moves the parent so the summed position is 96 pixels across (right true) or 32, and 40
      // down.
      parent.posX = -posX + (right ? 24576 : 8192);
      parent.posY = -posY + 10240;
   }

   // ---- line of sight ----

   private boolean playerInLine(int y) {
      // Checks the line from this actor toward the player at height y, along this actor's mirror
      // direction, and only while this actor is inside the gate square.
      if (!hasCollision(0)) {
         return false;
      }

      return AppController.player.clearPath(posX, y, (flags & 0x01000000) != 0);
   }

   private final boolean clearPath(int x, int y, boolean right) {
      // Runs on the target, usually the player: can someone at (x, y) looking along right see this
      // actor? right true looks toward negative X, and actors in state 13 are never seen. y must
      // fall inside the target's box, and x inside the box counts as seen.
      if (state == 0xd) {
         return false;
      }

      int[] box = getBounds();

      if ((box[1] > y) || (box[3] < y)) {
         return false;
      }

      // The target must lie on the looked-at side: with right true, the box's left edge must be at
      // or before x.
      int dist = right ? (x - box[0]) : (box[2] - x);

      if (dist < 0) {
         return false;
      }

      // Gap from x to the near edge; a negative gap means x is inside the box.
      dist = right ? (x - box[2]) : (box[0] - x);

      if (dist < 0) {
         return true;
      }

      // Range is 40 pixels when the target's mirror flag equals right and 88 pixels otherwise.
      if (dist > (((((flags & 0x01000000) != 0) == right) ? 10240 : 22528))) {
         return false;
      }

      // The tile count rounds up and starts at x's own tile: a 20-pixel gap gives (20 + 7) >> 3 =
      // 3 tiles.
      int tiles = ((dist >> 8) + 7) >> 3;
      int tileX = x >> 11;
      int tileY = y >> 11;
      int tile;

      if (right) {
         for (int k = 0; k < tiles; k++) {
            tile = AppController.tileAt(tileX - k, tileY);

            if (isWall(tile)) {
               return false;
            }
         }
      }
      else {
         for (int k = 0; k < tiles; k++) {
            tile = AppController.tileAt(tileX + k, tileY);

            if (isWall(tile)) {
               return false;
            }
         }
      }

      return true;
   }

   // ---- damage ----

   private final boolean applyDamage(int amount) {
      // Only the player's result carries meaning; other types always return true. Guards take
      // negative amounts as a stun, turrets ignore amounts that are not positive, and other types
      // ignore damage.
      switch (type) {
      case 0x0001:
         return hurt(amount);

      case 0x0c04:
         hurtTurret(amount);
         break;

      case 0x1c03:
      case 0x1c02:
         hurtCompanion(amount);
         break;
      }

      return true;
   }

   private final boolean hurt(int amount) {
      // Player damage: params[0] is a short invulnerability window that only hits of 500 or more
      // pass. Returns false when the hit is fatal.
      if ((params[0] != 0) && (amount < 500)) {
         return true;
      }

      // Five ticks of invulnerability, counted down in updateState.
      params[0] = 5;
      moveFlags &= ~4;
      timer -= amount;
      AppController.unhurt = false;
      int[] box = getBounds();

      // If y has slipped more than 4 pixels below the frame box's bottom, it is pulled back there,
      // motion stops and the player is lifted out of walls.
      if (posY > (box[3] + 1024)) {
         posY = box[3] + 1024;
         velX = 0;
         velY = 0;
         liftOut();
         AppController.cameraShift = 0;
      }

      // While carrying (state 25), the grabbed guard goes back to patrol (18).
      if (state == 0x19) {
         carried.flags &= 0xf7ffffff;
         carried.state = 0x12;
         carried.setAnimation(3);
         carried = null;
         target = null;
      }

      if (timer <= 0) {
         // With params[2] negative, returns to state 0 so updateGround starts dying next tick;
         // otherwise state 17 flies a death arc for params[2] ticks.
         if (params[2] < 0) {
            flags &= 0xf7ffffff;
            state = 0;
         }
         else {
            setAnimation(27);
            flags |= 0x08000000;
            state = 0x11;
            AppController.playSound(11);
         }

         return false;
      }
      else {
         setAnimation(27);
         flags &= 0xf7ffffff;
         state = 0xb;
         return true;
      }
   }

   private void hurtCompanion(int amount) {
      // Guard damage: negative amounts put it in state 21 until params[4], 60 seconds ahead, and
      // positive amounts cost hit points.
      flags |= 0x20000000;

      // A thrown guard (state 26) loses all hit points, so its landing kills it.
      if (state == 0x1a) {
         timer = 0;
         return;
      }

      if ((amount < 0) && (state != 0x15)) {
         AppController.playSound(4);
         setAnimation(7);
         params[4] = (int) (System.currentTimeMillis() / 1000) + 60;
         state = 0x15;
         return;
      }

      // A guard already stunned keeps its hit points.
      if (amount < 0) {
         return;
      }

      timer -= amount;

      if (timer > 0) {
         // A hit it survives does not interrupt state 21.
         if (state != 0x15) {
            if (sequence == 2) {
               setAnimation(6);
            }
            else {
               setAnimation(8);
            }

            state = 0xb;
         }
      }
      else {
         // Killing a guard in state 21 resets the player's state, animation, grab and target.
         if (state == 0x15) {
            AppController.player.flags &= 0xf7ffffff;
            AppController.player.state = 0;
            AppController.player.setAnimation(0);
            AppController.player.carried = null;
            AppController.player.target = null;
         }

         AppController.stats[1 ]++;
         setAnimation(7);
         // Clears every flag above the low 24 bits, including the mirror and hold bits.
         flags &= 0xffffff;
         state = 0x1e;
         carried = null;
      }
   }

   private void hurtTurret(int amount) {
      // Amounts that are not positive, and hits on a destroyed turret, are ignored.
      if ((amount <= 0) || (timer <= 0)) {
         return;
      }

      timer -= amount;

      if (timer > 0) {
         alertWorld();
      }
      else {
         // Leaves a one-shot effect 12 pixels above it; the args are all zero, so it plays
         // animation 0 with no extra flags.
         int[] args = new int[4];
         new ActorSprite(0xb, 2, parent, posX >> 8,
               (posY >> 8) - 12, 30, true, args);
         setAnimation(2);
         state = 0x1e;
      }
   }

   protected final boolean tryBump() {
      // Stuns the first guard that is alive and not in state 21, whose box overlaps a band 6
      // pixels either side of this actor and whose bottom lies lower than this actor's. It counts
      // the hit in stats[2] and overwrites both actors' bounds arrays.
      int[] box = getBounds();
      box[0] = posX - 1536;
      box[2] = posX + 1536;

      for (int j = 0; j < 64; j++) {
         ActorSprite other = AppController.actors[j];

         if ((other != null) && ((other.type & 0x1000) != 0)
               && (other.state != 0x15) && (other.timer > 0)) {
            int[] otherBox = other.getBounds();

            if (box[3] < otherBox[3]) {
               otherBox[0] = other.posX - 1536;
               otherBox[2] = other.posX + 1536;

               if (boxesOverlap(box, otherBox)) {
                  other.applyDamage(-1);
                  AppController.stats[2 ]++;
                  return true;
               }
            }
         }
      }

      return false;
   }

   // ---- per-tick dispatch ----

   final void think() {
      switch (type) {
      case 1:
         updateState();
         break;

      case 6:
         updatePickup();
         break;

      case 7:
         updatePatrol();
         break;

      case 8:
         updateSweep();
         break;

      case 9:
         updateSentry();
         break;

      case 0xa:
         updateGuard();
         break;

      case 0xb:
         // One-shot effects take two ticks to leave: the first tick after the animation's end sets
         // params[0], and the next removes the actor.
         if (params[0] != 0) {
            AppController.removeActor(this);
         }
         else if (atFrameEnd()) {
            params[0] = 1;
         }

         break;

      case 0xd:
         updateRise();
         break;

      case 0xe:
         updateTrigger();
         break;

      case 0xf:
         updateShoot();
         break;

      case 0x10:
         updateBoss();
         break;

      case 0x0805:
         pushOthers();
         break;

      case 0x0c04:
         updateSeek();
         break;

      case 0x1c02:
      case 0x1c03:
         updateBehaviour();
         break;
      }
   }

   // ---- player movement state machine ----

   private final void updateState() {
      flags |= 0x20000000;

      // Both counters are floored at zero and drop by one per tick; params[0] is the
      // invulnerability window.
      if (--params[1] < 0) {
         params[1] = 0;
      }

      if (--params[0] < 0) {
         params[0] = 0;
      }

      AppController.playerActive = true;

      // While bombFuse is positive and bombLive is false, the player does nothing this tick, not
      // even input reading.
      if ((AppController.bombFuse > 0) && !AppController.bombLive) {
         return;
      }

      // Falling below the level kills. posY >> 12 is the 16-pixel row, so with bottomRow 20 any y
      // from pixel 368 triggers it (368 >> 4 = 23, minus 3).
      if ((state != 0x11) && ((posY >> 12) - 3) >= AppController.bottomRow) {
         timer = 0;
         setAnimation(27);
         state = 0x11;
         AppController.playSound(11);
      }

      // Input is read only after the early exits, so the state handlers below see this tick's key
      // masks.
      AppController.readInput();

      switch (state) {
      case 0:
         updateGround();
         break;

      case 1:
         updateSlide();
         break;

      case 2:
         updateClimb();
         break;

      case 3:
         updateLand();
         break;

      case 4:
         updateDrop();
         break;

      case 6: {
         // State 6 waits for the animation (or sequence 13). It then goes to state 9 when tile 8,
         // 10 or 12 lies just above, or to state 8, doubling cameraShift.
         velX = 0;

         if (atFrameEnd()
               || (sequence == 13)) {
            int tile = AppController.tileAt(posX >> 11, (posY >> 11) - 1);

            if ((tile == 8) || (tile == 10) || (tile == 12)) {
               velY = 0;
               setAnimation(10);
               state = 9;
            }
            else {
               AppController.cameraShift *= 2;
               state = 8;
            }
         }

         break;
      }

      case 7:
         if (frame == 2) {
            tryBump();
         }

         if (atFrameEnd()) {
            state = 6;
         }

         break;

      case 8: {
         // State 8: tile 11 three rows up pulls the player 3 pixels down into bit-4 posture;
         // otherwise sequence 13 plays. The key checks below then let go, climb when the tile
         // ahead five rows up is open, or shift sideways onto a tile 11 two columns over.
         if (AppController.tileAt(posX >> 11, (posY >> 11) - 3) == 11) {
            posY += 768;
            moveFlags &= ~1;
            moveFlags &= ~2;
            moveFlags |= 4;
            setAnimation(22);
            state = 0;
         }
         else {
            setAnimation(13);
         }

         // A tile 11 four rows up acts like a held key for the sideways shift.
         boolean spike = AppController.tileAt(posX >> 11, (posY >> 11) - 4) == 11;

         if (((AppController.keysHeld & 0x10004) != 0)
               || ((AppController.keysHeld & 0x2000) != 0)) {
            posX -= 768;
            velX = 0;
            velY = 0;
            setAnimation(23);
            state = 0;
         }
         else if ((AppController.keysHeld & 0x402) != 0) {
            // Probes just ahead in the mirror direction: 8 pixels back when mirrored, 2 forward
            // otherwise, five rows up.
            int dx = ((flags & 0x01000000) != 0) ? -8 : 2;
            int tileB = AppController.tileAt((posX >> 8) + dx >> 3, (posY >> 11) - 5);

            if ((tileB != -1) && !isWall(tileB)) {
               velY = 0;
               setAnimation(10);
               state = 9;
            }
         }
         else if ((((AppController.keysHeld & 0x1008) == 0) && !spike)
               || ((flags & 0x01000000) == 0)) {
            if ((((AppController.keysHeld & 0x4010) != 0) || spike)
                  && ((flags & 0x01000000) == 0)
                  && (AppController.tileAt((posX >> 11) + 2, (posY >> 11) - 3) == 11)) {
               posX += 2048;
               posY += 768;
               moveFlags &= ~1;
               moveFlags &= ~2;
               moveFlags |= 4;
               setAnimation(33);
               state = 11;
            }
         }
         else if (AppController.tileAt((posX >> 11) - 2, (posY >> 11) - 3) == 11) {
            posX -= 2048;
            posY += 768;
            moveFlags &= ~1;
            moveFlags &= ~2;
            moveFlags |= 4;
            setAnimation(33);
            state = 11;
         }

         break;
      }

      case 9: {
         if (!atFrameEnd()) {
            break;
         }

         // After the animation, moves one column ahead and 32 pixels up, centres x, and picks the
         // posture from the tile two rows above.
         posX += ((flags & 0x01000000) != 0) ? -2048 : 256;
         posX &= ~0x7FF;
         posX += 0x400;
         posY -= 8192;
         int tile = AppController.tileAt(posX >> 11, (posY >> 11) - 2);

         if ((tile == -1) || isWall(tile)) {
            moveFlags |= 1;
            setAnimation(4);
         }
         else {
            setAnimation(0);
         }

         state = 0;
         break;
      }

      case 10:
         updateStep();
         break;

      case 11:
         if (atFrameEnd()) {
            state = 0;
         }

         break;

      case 12: {
         // State 12: on frame 4, a wall just above ends the move 8 pixels higher. Otherwise, at
         // the animation's end, a wall at the feet lands the player, and anything else continues
         // into state 6.
         if ((frame == 4)
               && isWall(AppController.tileAt(posX >> 11, (posY >> 11) - 1))) {
            posY -= 2048;
            state = 0;
            updateGround();
            break;
         }

         if (!atFrameEnd()) {
            break;
         }

         int tile = AppController.tileAt(posX >> 11, (posY >> 11) - 1);
         int tileB = AppController.tileAt(posX >> 11, (posY >> 11) - 0);

         if (isWall(tile) || isWall(tileB)) {
            state = 0;
            updateGround();
         }
         else {
            setAnimation(16);
            state = 6;
         }

         break;
      }

      case 13:
         // State 13 idles on animation 25 until a key in 0x5018 is pressed.
         setAnimation(25);

         if ((AppController.keysPressed & 0x5018) != 0) {
            state = 0;
         }

         break;

      case 14:
         turnAround();
         break;

      case 15:
         if (!atFrameEnd()) {
            break;
         }

         // State 15 ends 28 pixels lower in state 14 with the animation held, because turnAround
         // steps frames by hand.
         posY += 7168;
         setAnimation(28);
         flags |= 0x08000000;
         state = 14;
         break;

      case 16:
         if ((moveFlags & 1) != 0) {
            setAnimation(4);
         }
         else {
            setAnimation(0);
         }

         break;

      case 17:
         // Death arc: for params[2] ticks the body flies with gravity capped at 8 pixels per tick.
         // Hitting ground (probeWalls bit 8) or leaving the level sets -1, which waits for
         // animation 27 to end; a counter run down to 0 goes straight to playerDied.
         if (params[2] > 0) {
            params[2]--;
            posX += velX;
            posY += velY;
            velY += 512;

            if (velY > 2048) {
               velY = 2048;
            }

            int hits = probeWalls();

            if (((hits & 8) != 0) || ((posY >> 12) - 3) > AppController.bottomRow) {
               params[2] = -1;
               setAnimation(27);
            }
         }
         else {
            if (params[2] < 0) {
               flags &= 0xf7ffffff;

               if (!atFrameEnd()) {
                  break;
               }
            }

            AppController.playerDied();
            velX = 0;
            velY = 0;
         }

         break;

      case 25:
         updateCompanion();
         break;
      }

      // Bit 8 from resetJump lasts only until the end of this tick.
      moveFlags &= ~8;
   }

   // ---- jump arc / platformer ----

   private boolean canTurnAt(int tileX, int tileY) {
      // Checks whether the column at (tileX, tileY) offers an edge in the current facing. That
      // means tile 11 or 12 (mirrored) or 10 or 11 (not mirrored), or a solid tile with open space
      // beside and above it; tile 14 or 15 on the facing side blocks. When the neighbouring column
      // qualifies instead, posX moves one tile toward it, so callers that may reject the result
      // save posX first.
      int here = AppController.tileAt(tileX, tileY);
      int left = AppController.tileAt(tileX - 1, tileY);
      int right = AppController.tileAt(tileX + 1, tileY);
      int above = AppController.tileAt(tileX, tileY - 1);

      if ((flags & 0x01000000) != 0) {
         if ((right == 14) || (right == 15)) {
            return false;
         }

         if ((here == 12) || (here == 11)) {
            return true;
         }

         if (isSolidWall(here) && !isSolidWall(right) && !isSolidWall(above)) {
            return true;
         }

         if ((left == 12) || (left == 11)) {
            posX -= 2048;
            return true;
         }

         int diag = AppController.tileAt(tileX - 1, tileY - 1);

         if (isSolidWall(left) && !isSolidWall(here) && !isSolidWall(diag)) {
            posX -= 2048;
            return true;
         }
      }
      else {
         if ((left == 14) || (left == 15)) {
            return false;
         }

         if ((here == 10) || (here == 11)) {
            return true;
         }

         if (isSolidWall(here) && !isSolidWall(left) && !isSolidWall(above)) {
            return true;
         }

         if ((right == 10) || (right == 11)) {
            posX += 2048;
            return true;
         }

         int diag = AppController.tileAt(tileX + 1, tileY - 1);

         if (isSolidWall(right) && !isSolidWall(here) && !isSolidWall(diag)) {
            posX += 2048;
            return true;
         }
      }

      return false;
   }

   private boolean updateMotion() {
      // Returns true when this tick's movement was a fall or a landing, so callers skip their own
      // handling; false means the player stands on ground. params[3] holds the y where the current
      // fall started.
      if ((moveFlags & 8) != 0) {
         params[3] = posY;
         return false;
      }

      if ((moveFlags & 0x10) == 0) {
         // On ground: applies velX, settles out of walls and records the ground y. Falling starts
         // when neither x nor x-1 has a wall one pixel below.
         posX += velX;
         liftOut();
         params[3] = posY;
         int a = AppController.tileAtPixel((posX >> 8) - 1, (posY >> 8) + 1);
         int b = AppController.tileAtPixel(posX >> 8, (posY >> 8) + 1);

         if (isWall(a) || isWall(b)) {
            return false;
         }
         else {
            moveFlags |= 0x10;
            moveFlags &= ~2;
            setAnimation(23);
            return true;
         }
      }
      else {
         // Gravity of 3 pixels per tick per tick, capped at 15 pixels per tick.
         velY += 768;

         if (velY > 3840) {
            velY = 3840;
         }

         posY += velY;

         // Above 8 pixels per tick, a wall 8 pixels above the feet pushes the player up 7 pixels.
         if (velY > 2048) {
            int a = AppController.tileAtPixel((posX >> 8) - 1, (posY >> 8) - 8);
            int b = AppController.tileAtPixel(posX >> 8, (posY >> 8) - 8);

            if (isWall(a) || isWall(b)) {
               posY -= 1792;
            }
         }

         // A lift out of a wall means landing, and the fall height in tiles decides the outcome:
         // over 11 tiles kills and over 7 costs one hit point. Falling from pixel 100 to 180 is 80
         // * 256 >> 11 = 10 tiles, so one point is lost.
         if (liftOut() > 0) {
            velY = 0;

            if ((moveFlags & 0x10) != 0) {
               moveFlags &= ~0x10;
               flags &= 0xf7ffffff;
               int drop = (posY - params[3]) >> 11;

               if (params[3] == -1) {
                  setAnimation(12);
                  state = 11;
               }
               else if (drop > 11) {
                  timer = 0;
                  setAnimation(27);
                  state = 0x11;
                  AppController.playSound(11);
               }
               else if ((drop > 7) && applyDamage(1)) {
                  setAnimation(12);
                  state = 11;
               }

               return true;
            }
         }

         // Air control above the bottom row: after moving, the player is pushed back one pixel at
         // a time, and stopped, while the tile 7 pixels ahead is solid.
         if ((velX != 0) && (posY >> 8) < (AppController.bottomRow * 16)) {
            posX += velX;
            int dx = ((flags & 0x01000000) != 0)
                  ? -7
                  : 7;
            int push = (velX > 0) ? -256 : 256;
            int row = posY >> 11;

            while (true) {
               int tileHit = AppController.tileAt((posX >> 8) + dx >> 3, row);

               if (!isSolidWall(tileHit)) {
                  break;
               }

               posX += push;
               velX = 0;
            }
         }

         // Edge catch during the first 40 pixels of a fall, on frames 0-3, while alive and not in
         // animation 27. The position snaps to the grid to test one and two rows up; if neither
         // row qualifies, both coordinates are restored.
         if (((posY - params[3]) < 10240) && (frame < 4) && (timer > 0)
               && (sequence != 27)) {
            int x = posX;
            int y = posY;
            posX &= ~0x7FF;
            posY &= ~0x7FF;
            posY -= 256;
            boolean upOk = canTurnAt(posX >> 11, (posY >> 11) - 2);
            boolean downOk = canTurnAt(posX >> 11, (posY >> 11) - 1);

            if (upOk || downOk) {
               if (!downOk) {
                  posY -= 2048;
               }

               int a = AppController.tileAt((posX >> 11) - 1, (posY >> 11) - 1);
               int b = AppController.tileAt(posX >> 11, (posY >> 11) - 1);
               int c = AppController.tileAt((posX >> 11) + 1, (posY >> 11) - 1);

               if (isSolidWall(a) || isSolidWall(b) || isSolidWall(c)) {
                  setAnimation(13);
                  state = 6;
               }
               else {
                  setAnimation(32);
                  state = 7;
               }

               // Sets x 13 pixels from the column's left edge when mirrored or 1 pixel before it
               // otherwise, then 16 pixels down.
               posX += ((flags & 0x01000000) != 0) ? 3328 : -256;

               posY += 4096;

               params[3] = posY;
            }
            else {
               posX = x;
               posY = y;
            }
         }

         // After 16 pixels of fall, the player can stun a guard below through tryBump.
         if ((posY - params[3]) >= 4096) {
            tryBump();
         }

         return true;
      }
   }

   private void updateGround() {
      // State 0 handler. Falling goes to updateMotion unless bit 4 is set, and a dead player
      // starts dying here. Otherwise x is centred in its column and input picks the next state;
      // the 0x2000 path can still fall through to the direction checks in the same tick.
      if (((moveFlags & 4) == 0) && updateMotion()) {
         return;
      }

      if (timer <= 0) {
         setAnimation(27);
         state = 0x11;
         AppController.playSound(11);
         return;
      }

      velX = 0;
      posX &= ~0x7FF;
      posX += 0x400;

      int floor = AppController.tileAt(posX >> 11, (posY >> 11) - 2);

      // A wall or -1 tile two rows above the feet sets bit 1, the low-posture variant.
      if ((floor == -1) || isWall(floor)) {
         moveFlags |= 1;
      }

      if ((moveFlags & 1) != 0) {
         // cameraShift follows the posture: 2048 in bit-1 posture, 0 standing, and -2048 for
         // upward moves.
         AppController.cameraShift = 2048;

         if ((AppController.keysHeld & 0x402) != 0) {
            moveFlags &= ~3;
            setAnimation(17);
            return;
         }
         else if ((AppController.keysPressed & 0x10004) != 0) {
            // Tile 15 just below starts state 15, nudged half a column toward a neighbouring tile
            // 15.
            if (AppController.tileAt(posX >> 11, (posY >> 11) + 1) == 15) {
               int a = AppController.tileAt((posX >> 11) - 1, (posY >> 11) + 1);
               int b = AppController.tileAt((posX >> 11) + 1, (posY >> 11) + 1);

               if (a == 15) {
                  posX -= 1024;
               }
               else if (b == 15) {
                  posX += 1024;
               }

               setAnimation(30);
               moveFlags &= ~3;
               state = 15;
               return;
            }
            else {
               // Otherwise tries an edge one row below in the facing direction, then in the other;
               // the mirror bit is restored if neither works.
               boolean ok = canTurnAt(posX >> 11, (posY >> 11) + 1);

               if (!ok) {
                  flags ^= 0x01000000;
                  ok = canTurnAt(posX >> 11, (posY >> 11) + 1);

                  if (!ok) {
                     flags ^= 0x01000000;
                  }
               }

               if (ok) {
                  posX &= ~0x7FF;
                  posX += ((flags & 0x01000000) != 0) ? 3584 : -256;

                  posY += 8192;
                  setAnimation(15);
                  moveFlags &= ~3;
                  state = 12;
                  return;
               }
            }
         }
      }
      else {
         AppController.cameraShift = 0;

         if ((AppController.keysPressed & 0x402) != 0) {
            if ((moveFlags & 4) != 0) {
               if (AppController.tileAt(posX >> 11, (posY >> 11) - 5) == 0) {
                  moveFlags &= ~4;
                  setAnimation(10);
                  state = 9;
               }
            }
            else {
               // Tile 10 one row up clears the mirror bit before the checks.
               if (AppController.tileAt(posX >> 11, (posY >> 11) - 1) == 10) {
                  flags &= 0xfeffffff;
               }

               int leftTile = AppController.tileAt((posX >> 11) - 1, posY >> 11);
               int midTile = AppController.tileAt(posX >> 11, posY >> 11);
               int rightTile = AppController.tileAt((posX >> 11) + 1, posY >> 11);

               // Tile 14 at the feet enters state 14 with the animation held; tile 6 enters state
               // 13.
               if (midTile == 14) {
                  if (leftTile == 14) {
                     posX -= 1024;
                  }
                  else if (rightTile == 14) {
                     posX += 1024;
                  }

                  setAnimation(28);
                  flags |= 0x08000000;
                  state = 14;
               }
               else if (midTile == 6) {
                  if (leftTile == 6) {
                     posX -= 1024;
                  }
                  else if (rightTile == 6) {
                     posX += 1024;
                  }

                  state = 13;
               }
               else {
                  // Looks for an edge one and three rows up. With neither, a wall within three
                  // rows on the facing side only plays animation 1 in state 11; otherwise a jump
                  // starts in state 10 with bit 0x10 set.
                  boolean nearOk = canTurnAt(posX >> 11, (posY >> 11) - 1);
                  boolean farOk = canTurnAt(posX >> 11, (posY >> 11) - 3);

                  if (!nearOk && !farOk) {
                     AppController.cameraShift = -2048;
                     setAnimation(1);
                     state = 11;

                     if ((flags & 0x01000000) != 0) {
                        if (isSolidWall(leftTile)
                              || isSolidWall(
                                    AppController.tileAt((posX >> 11) - 1, (posY >> 11) - 1))
                              || isSolidWall(
                                    AppController.tileAt((posX >> 11) - 1, (posY >> 11) - 2))) {
                           return;
                        }
                     }
                     else if (isSolidWall(rightTile)
                           || isSolidWall(AppController.tileAt((posX >> 11) + 1, (posY >> 11) - 1))
                           || isSolidWall(AppController.tileAt((posX >> 11) + 1, (posY >> 11) - 2))) {
                        return;
                     }

                     moveFlags |= 0x10;
                     moveFlags &= ~2;
                     setAnimation(11);

                     // A nonzero params[1] skips the first jump frame.
                     if (params[1] != 0) {
                        frame = 1;
                     }

                     state = 10;
                  }
                  else {
                     AppController.cameraShift = -2048;
                     posX &= ~0x7FF;
                     posX += ((flags & 0x01000000) != 0) ? 3584 : -256;

                     // An edge three rows up leads to state 6; an edge only one row up leads to
                     // state 9 with animation 24, 16 pixels lower.
                     if (farOk) {
                        setAnimation(9);
                        state = 6;
                     }
                     else {
                        setAnimation(24);
                        state = 9;
                        posY += 4096;
                     }
                  }
               }
            }

            return;
         }

         if ((AppController.keysHeld & 0x10004) != 0) {
            if ((moveFlags & 4) != 0) {
               posX += ((flags & 0x01000000) != 0) ? -2048 : 2048;
               setAnimation(23);
               moveFlags &= ~4;
            }
            else {
               setAnimation(17);
               moveFlags |= 1;
               moveFlags &= ~2;
            }

            return;
         }
      }

      // Keys in 0x28000 spend one of params[4], only when no fuse runs and bombLive is false, and
      // set bombFuse to 25; bit-4 posture blocks this.
      if ((AppController.keysPressed & 0x28000) != 0) {
         if ((moveFlags & 4) != 0) {
            return;
         }

         if ((params[4] > 0) && (AppController.bombFuse <= 0)
               && !AppController.bombLive) {
            params[4]--;
            AppController.bombFuse = 25;
            setAnimation(17);
            return;
         }
      }

      if ((AppController.keysHeld & 0x2000) != 0) {
         if ((moveFlags & 4) != 0) {
            moveFlags &= ~4;
            return;
         }

         int[] box = getBounds();

         // Grab: a guard alive and not in state 21, on the same pixel row and overlapping the
         // player, is put in state 21 and held 6 pixels in front. The player enters state 25 and
         // faces it.
         for (int j = 0; j < 64; j++) {
            ActorSprite other = AppController.actors[j];

            if ((other != null) && ((other.type & 0x1000) != 0)
                  && ((other.posY >> 8) == (posY >> 8)) && (other.state != 0x15)
                  && (other.timer > 0) && boxesOverlap(box, other.getBounds())) {
               if (posX < other.posX) {
                  flags &= 0xfeffffff;
                  other.posX = posX + 1536;
                  other.flags &= 0xfeffffff;
               }
               else {
                  flags |= 0x01000000;
                  other.posX = posX - 1536;
                  other.flags |= 0x01000000;
               }

               setAnimation(35);
               flags &= 0xf7ffffff;
               state = 0x19;
               other.setAnimation(10);
               other.flags &= 0xf7ffffff;
               other.state = 0x15;
               other.spawnProjectile(1);
               carried = other;
               target = null;
               AppController.playSound(12);
               return;
            }
         }

         // With bit 2, 0x2000 goes to state 4 at frame 0; sequence 26 goes to state 11. A fresh
         // press starts state 3, except in gameMode 3 and 6.
         if ((moveFlags & 2) != 0) {
            state = 4;
            frame = 0;
            subFrame = 0;
            updateDrop();
            return;
         }

         if (sequence == 26) {
            state = 11;
            return;
         }

         if (((AppController.keysPressed & 0x2000) != 0) && (AppController.gameMode != 3)
               && (AppController.gameMode != 6)) {
            state = 3;
            updateLand();
         }
      }

      // Direction keys: a press toward a new side only turns, through a turn animation in state 11
      // or a one-column shift in bit-4 posture. A key held in the facing direction starts moving
      // through startSlide.
      if ((AppController.keysHeld & 0x1008) != 0) {
         if ((flags & 0x01000000) == 0) {
            flags |= 0x01000000;

            if ((moveFlags & 4) != 0) {
               posX += 2048;
            }
            else {
               setAnimation((moveFlags & 1) != 0 ? 19 : 18);
               state = 11;
            }
         }
         else {
            startSlide(true);
         }
      }
      else if ((AppController.keysHeld & 0x4010) != 0) {
         if ((flags & 0x01000000) != 0) {
            flags &= 0xfeffffff;

            if ((moveFlags & 4) != 0) {
               posX -= 2048;
            }
            else {
               setAnimation((moveFlags & 1) != 0 ? 19 : 18);
               state = 11;
            }
         }
         else {
            startSlide(false);
         }
      }
      else if ((moveFlags & 2) == 0) {
         if ((moveFlags & 1) != 0) {
            setAnimation(4);
         }
         else if ((moveFlags & 4) != 0) {
            setAnimation(22);
         }
         else {
            setAnimation(0);
         }
      }
      else {
         if ((moveFlags & 1) != 0) {
            setAnimation(8);
         }
         else {
            setAnimation(6);
         }

         // With bit 2 and no direction, the animation is parked on its last frame.
         frame = (short) (sheet.runTable[sequence * 2 ] - 1);
      }
   }

   private void startSlide(boolean leftward) {
      // leftward true probes 5 pixels toward negative X, otherwise 4 toward positive X, and a wall
      // at body height blocks. Speed depends on posture: 2 pixels per tick with bit 1 and 1 with
      // bit 4 (both through updateClimb), about 1.5 otherwise through updateSlide.
      int reach = leftward ? -5 : 4;

      if ((moveFlags & 1) != 0) {
         if (isSolidWall(
               AppController.tileAtPixel((posX >> 8) + reach, (posY >> 8) - 4))) {
            setAnimation(4);
            return;
         }
      }
      else {
         int low = AppController.tileAtPixel((posX >> 8) + reach, (posY >> 8) - 8);
         int high = AppController.tileAtPixel((posX >> 8) + reach, (posY >> 8) - 16);

         if (isSolidWall(low) || isSolidWall(high)) {
            setAnimation(0);
            return;
         }
      }

      moveFlags &= ~2;

      if ((moveFlags & 1) != 0) {
         velX = leftward ? -512 : 512;
         state = 2;
         updateClimb();
      }
      else if ((moveFlags & 4) != 0) {
         velX = leftward ? -256 : 256;
         state = 2;
         updateClimb();
      }
      else {
         velX = leftward ? -381 : 381;
         state = 1;
         updateSlide();
      }
   }

   private void updateSlide() {
      // State 1: moves by velX, then calls updateMotion with velX zeroed so the move is not
      // applied twice. A fall returns to state 0; a wall ahead stops.
      int savedVelX = velX;
      posX += velX;
      velX = 0;

      if (updateMotion()) {
         state = 0;
         return;
      }

      velX = savedVelX;
      int reach = ((flags & 0x01000000) != 0) ? -5 : 4;

      if ((moveFlags & 1) != 0) {
         if (isSolidWall(AppController.tileAtPixel((posX >> 8) + reach, (posY >> 8) - 4))) {
            velX = 0;
            setAnimation(4);
            state = 0;
            return;
         }
      }
      else {
         int low = AppController.tileAtPixel((posX >> 8) + reach, (posY >> 8) - 8);
         int high = AppController.tileAtPixel((posX >> 8) + reach, (posY >> 8) - 16);

         if (isSolidWall(low) || isSolidWall(high)) {
            velX = 0;
            setAnimation(0);
            state = 0;
            return;
         }
      }

      setAnimation(31);
      int mask = ((flags & 0x01000000) != 0)
            ? 4104
            : 16400;

      // On a frame whose event is 1 while the key for the facing is still held, speeds up to 4
      // pixels per tick in state 2; the animation's end stops.
      if ((frameFlag() == 1) && ((AppController.keysHeld & mask) != 0)) {
         velX = ((flags & 0x01000000) != 0) ? -1024 : 1024;
         state = 2;
      }

      if (atFrameEnd()) {
         velX = 0;
         state = 0;
      }
   }

   private void updateClimb() {
      // State 2. In bit-4 posture, movement is kept only while tile 10, 11 or 12 stays ahead four
      // rows up, and tile 10 or 12 there turns the player into state 6. Otherwise it walks like
      // updateSlide with animation 2 or 3.
      if ((moveFlags & 4) != 0) {
         posX += velX;
         int dx = ((flags & 0x01000000) != 0)
               ? -2048
               : 2048;
         int ledge = AppController.tileAt((posX + dx) >> 11, (posY >> 11) - 4);

         if ((ledge != 11) && (ledge != 10) && (ledge != 12)) {
            posX -= velX;
         }

         int step = (velX < 0) ? -2 : 2;

         if (isSolidWall(
               AppController.tileAt(((posX + dx) >> 11) + step, (posY >> 11) - 2))) {
            setAnimation(22);
            state = 0;
            return;
         }

         int wallTile = AppController.tileAt((posX + dx) >> 11, (posY >> 11) - 4);

         if ((flags & 0x01000000) != 0) {
            if (wallTile == 10) {
               posX -= 3072;
               posY -= 768;
               velX = 0;
               flags &= 0xfeffffff;
               moveFlags &= ~4;
               setAnimation(34);
               state = 6;
               return;
            }
         }
         else if (wallTile == 12) {
            posX += 3072;
            posY -= 768;
            velX = 0;
            flags |= 0x01000000;
            moveFlags &= ~4;
            setAnimation(34);
            state = 6;
            return;
         }

         setAnimation(21);
      }
      else {
         int savedVelX = velX;
         posX += velX;
         velX = 0;

         if (updateMotion()) {
            state = 0;
            return;
         }

         velX = savedVelX;
         int reach = ((flags & 0x01000000) != 0) ? -5 : 4;

         if ((moveFlags & 1) != 0) {
            if (isSolidWall(
                  AppController.tileAtPixel((posX >> 8) + reach, (posY >> 8) - 4))) {
               velX = 0;
               setAnimation(4);
               state = 0;
               return;
            }

            setAnimation(3);
         }
         else {
            int low = AppController.tileAtPixel((posX >> 8) + reach, (posY >> 8) - 8);
            int high = AppController.tileAtPixel((posX >> 8) + reach, (posY >> 8) - 16);

            if (isSolidWall(low) || isSolidWall(high)) {
               velX = 0;
               setAnimation(0);
               state = 0;
               return;
            }

            setAnimation(2);
         }
      }

      // Movement continues on frames without an event or while a direction key is held. Otherwise
      // the last step is undone and the player stops.
      if ((frameFlag() == 255) || ((AppController.keysHeld & 0x5018) != 0)) {
         return;
      }

      posX -= velX;
      velX = 0;
      state = 0;

      // When 0x402 is held and no posture bits are set, the stop turns into a jump (state 10) from
      // frame 1.
      if (((AppController.keysHeld & 0x402) != 0) && (moveFlags == 0)) {
         state = 10;
         setAnimation(11);
         frame = 1;
      }
   }

   private void updateLand() {
      // State 3: sets bit 2 at frame 1 and hands over to state 4 when the animation ends.
      setAnimation(((moveFlags & 1) != 0) ? 7 : 5);

      if (frame == 1) {
         moveFlags |= 2;
      }

      if (!atFrameEnd()) {
         return;
      }

      state = 4;
   }

   private void updateDrop() {
      // State 4: while the cursor is at frame 0, subFrame 0 (normally one tick), fires a bullet
      // from a muzzle 8 or 10 pixels ahead and 11 or 16 pixels up, mirrored with the flip bit. The
      // shot counts in stats[0], and the state returns to 0 at the animation's end.
      int dx;
      int dy;

      if ((moveFlags & 1) != 0) {
         setAnimation(8);
         dx = 2048;
         dy = 2816;
      }
      else {
         setAnimation(6);
         dx = 2560;
         dy = 4096;
      }

      if ((flags & 0x01000000) != 0) {
         dx = -dx;
      }

      if ((frame == 0) && (subFrame == 0)) {
         new ActorSprite(this, posX + dx, posY - dy, (flags & 0x01000000) != 0,
               false, -0x10000);
         AppController.stats[0 ]++;
      }

      if (!atFrameEnd()) {
         return;
      }

      state = 0;
   }

   // ---- wall step ----

   private void updateStep() {
      // State 10, the jump. Tile 14 in the column switches to state 14. On event frames other than
      // 10 the player tries to catch an edge up to two rows up; walls ahead stop it, event 10
      // lands, and events 0-3 move the body each tick.
      int blockX = (posX & ~0x7FF) + 1024;

      if (AppController.tileAt(blockX >> 11, posY >> 11) == 14) {
         int leftTile = AppController.tileAt((blockX >> 11) - 1,
               posY >> 11);
         int rightTile = AppController.tileAt((blockX >> 11) + 1,
               posY >> 11);

         if (leftTile == 14) {
            blockX -= 1024;
         }
         else if (rightTile == 14) {
            blockX += 1024;
         }

         posX = blockX;
         setAnimation(28);
         flags |= 0x08000000;
         state = 14;
         moveFlags &= ~0x10;
         return;
      }

      if ((frameFlag() != 255) && (frameFlag() != 10)) {
         posX += velX;
         int savedX = posX;
         int savedY = posY;
         // The probe column lies 3 pixels ahead when not mirrored.
         posX += ((flags & 0x01000000) != 0) ? 0 : 768;
         posX &= ~0x7FF;
         posY &= ~0x7FF;
         posY -= 256;
         int up = 2;

         // Tries rows 2, 1 and 0 above; up ends at -1 when none qualifies.
         while (up >= 0) {
            if (canTurnAt(posX >> 11, (posY >> 11) - up)) {
               break;
            }

            up--;
         }

         if (up >= 0) {
            velX = 0;
            int side = ((flags & 0x01000000) != 0) ? 1 : -1;

            if (isSolidWall(
                  AppController.tileAt((posX >> 11) + side, (posY >> 11) - up + 2))
                  && (frame < 6)) {
               setAnimation(24);
               state = 9;
            }
            else if (isSolidWall(
                  AppController.tileAt(posX >> 11, (posY >> 11) - up + 1))) {
               if ((up == 0) && (frame < 6)) {
                  setAnimation(10);
                  state = 9;
               }
               else {
                  setAnimation(13);
                  state = 6;
               }
            }
            else if ((up == 0) && (frame < 6)) {
               setAnimation(10);
               state = 9;
            }
            else {
               setAnimation(32);
               state = 7;
            }

            if (up >= 0) {
               posX &= ~0x7FF;

               posX += ((flags & 0x01000000) != 0) ? 3328 : -256;

               // Sets y from a 24-pixel drop minus 8 pixels per row: up 2 gives 6144 - 4096, which
               // is 8 pixels down.
               posY += 6144 - (up * 8 << 8);
               return;
            }
         }
         else {
            posX = savedX;
            posY = savedY;
         }
      }

      int tileXs = posX >> 8;
      int tileYs = posY >> 8;
      int side = ((flags & 0x01000000) != 0) ? -4 : 4;
      int farHigh = AppController.tileAtPixel(tileXs + side, tileYs - 16);
      int farLow = AppController.tileAtPixel(tileXs + side, tileYs - 8);
      // While at or below the take-off height in params[3], the feet probe is replaced by the head
      // probe.
      int farMid = (params[3] <= posY) ? farHigh : AppController.tileAtPixel(tileXs + side, tileYs);

      if (isSolidWall(farHigh) || isSolidWall(farLow)
            || isSolidWall(farMid)) {
         if (velX != 0) {
            int tileXw;
            int farHighW;
            int farMidW;

            // Backs off one pixel at a time against velX until all three probes are free. tileXw
            // keeps the last blocked middle probe, and tile 11 or the facing's edge tile there
            // turns the hit into an edge catch.
            do {
               if (velX > 0) {
                  tileXs--;
               }
               else {
                  tileXs++;
               }

               tileXw = farLow;
               farHighW = AppController.tileAtPixel(tileXs + side, tileYs - 16);
               farLow = AppController.tileAtPixel(tileXs + side, tileYs - 8);
               farMidW = (params[3] <= posY) ? farHighW : AppController.tileAtPixel(tileXs + side, tileYs);
            } while (isSolidWall(farHighW) || isSolidWall(farLow)
                  || isSolidWall(farMidW));

            posX = tileXs << 8;
            int wallBit = ((flags & 0x01000000) != 0) ? 1 : 0;

            if ((tileXw == 11) || (tileXw == (wallBit != 0 ? 12 : 10))) {
               setAnimation(10);
               state = 9;
               posX &= ~0x7FF;
               posX += (wallBit != 0) ? 1280 : 1792;
               posY &= ~0x7FF;
               posY += 6144;
               velX = 0;
               return;
            }
         }

         posX &= ~0x7FF;
         posX += 0x400;
         velX = 0;
         state = 0;
         updateGround();
         return;
      }

      // Event 10: ground under the feet pushes the player up out of it and stops sideways motion.
      // Otherwise velX drops to a third, y moves 5 pixels down and the player returns to state 0.
      if (frameFlag() == 10) {
         int tileCol = posX >> 11;

         if (isWall(AppController.tileAt(tileCol, ((posY >> 8) + 1) >> 3))) {
            for (int tileHit = AppController.tileAt(tileCol, posY >> 11); isWall(tileHit); tileHit = AppController.tileAt(tileCol, posY >> 11)) {
               posY -= 256;
            }

            velX = 0;
            return;
         }

         velX /= 3;
         posY += 1280;
         AppController.cameraShift = 2048;
         setAnimation(23);
         state = 0;
      }
      else if (frameFlag() != 255) {
         // Other events set 8 pixels per tick forward, and tile 11 three rows up catches into
         // bit-4 posture. Events 0 and 1 rise 3 and 2 pixels; events 2 and 3 descend 2 and 3
         // pixels and land on any wall they meet.
         velX = ((flags & 0x01000000) != 0)
               ? -2048
               : 2048;

         if (AppController.tileAt(posX >> 11, (posY >> 11) - 3) == 11) {
            posY += 4096;
            moveFlags |= 4;
            moveFlags &= ~2;
            state = 0;
            return;
         }

         switch (frameFlag()) {
         case 0:
            posY -= 256;
            posY -= 512;
            break;

         case 1:
            posY -= 512;
            break;

         case 2:
         case 3: {
            if (frameFlag() == 3) {
               posY += 256;
            }

            posY += 512;
            int tileCol = posX >> 11;

            int tileHit = AppController.tileAt(tileCol, posY >> 11);

            if (isWall(tileHit)) {
               for (; isWall(tileHit); tileHit = AppController.tileAt(tileCol, posY >> 11)) {
                  posY -= 256;
               }

               velX = 0;
               state = 0;
               updateGround();
               return;
            }

            break;
         }
         }
      }

      if (atFrameEnd()) {
         state = 0;
         return;
      }

      // From frame 10 on, a held direction key ends the jump early.
      if ((frame >= 10) && ((AppController.keysHeld & 0x5018) != 0)) {
         state = 0;
      }
   }

   // ---- ladder ----

   private void turnAround() {
      // State 14: keys step the held animation by hand and move 2 pixels per tick. Going up past a
      // tile 15 with open space above exits into state 11, and going down onto a wall exits into
      // state 0.
      velX = 0;
      velY = 0;

      if ((AppController.keysHeld & 0x402) != 0) {
         if (AppController.tileAt((posX - 1792) >> 11, (posY >> 11) - 2) == 15) {
            int ahead = AppController.tileAt((posX - 1792) >> 11, (posY >> 11) - 3);

            if ((ahead == -1) || isWall(ahead)) {
               return;
            }

            if ((flags & 0x01000000) == 0) {
               posX -= 512;
            }

            posY -= 5120;
            setAnimation(29);
            flags &= 0xf7ffffff;
            state = 11;
         }

         if (++frame >= sheet.runTable[sequence * 2 ]) {
            frame = 0;
         }

         posY -= 512;
      }
      else if ((AppController.keysHeld & 0x10004) != 0) {
         if (isWall(AppController.tileAt((posX - 1792) >> 11, posY >> 11))) {
            if ((flags & 0x01000000) == 0) {
               posX -= 512;
            }

            flags &= 0xf7ffffff;
            state = 0;
         }

         if (--frame < 0) {
            frame = (short) (sheet.runTable[sequence * 2 ] - 1);
         }

         posY += 512;
      }
      else if ((AppController.keysPressed & 0x1008) != 0) {
         if ((flags & 0x01000000) == 0) {
            flags |= 0x01000000;
         }
         else {
            // A second sideways press steps off 6 pixels only if the column 12 pixels across is
            // free at 2, 10 and 18 pixels above the feet.
            for (int k = 2; k >= 0; k--) {
               if (isSolidWall(
                     AppController.tileAt((posX - 3072) >> 11, (posY - ((2 + k * 8) << 8)) >> 11))) {
                  return;
               }
            }

            posX -= 1536;
            velX = -512;
            flags &= 0xf7ffffff;
            state = 0;
         }
      }
      else if ((AppController.keysPressed & 0x4010) != 0) {
         if ((flags & 0x01000000) != 0) {
            flags &= 0xfeffffff;
         }
         else {
            for (int k = 2; k >= 0; k--) {
               if (isSolidWall(
                     AppController.tileAt((posX + 3072) >> 11, (posY - ((2 + k * 8) << 8)) >> 11))) {
                  return;
               }
            }

            posX += 1536;
            velX = 512;
            flags &= 0xf7ffffff;
            state = 0;
         }
      }
      else if ((AppController.keysHeld & 0x2000) != 0) {
         flags &= 0xf7ffffff;
         state = 0;
      }
   }

   // ---- carrying a captured enemy ----

   private void updateCompanion() {
      // State 25, carrying a guard. A target that left the gate square, or entered state 21, 26 or
      // 30, is dropped. The player then picks the nearest visible 0x400 actor within 128 pixels,
      // checked at 16 and 8 pixels above its feet, and turns to it; the held guard stays 6 pixels
      // in front.
      if ((target != null)
            && (!target.hasCollision(0)
                  || (((target.type & 0x1000) != 0)
                        && ((target.state == 0x15) || (target.state == 0x1a)
                              || (target.state == 0x1e))))) {
         target = null;
      }

      if (target == null) {
         int bestDist = 32768;

         for (int k = 0; k < 64; k++) {
            ActorSprite other = AppController.actors[k];

            if ((other == null) || ((other.type & 0x400) == 0)
                  || !other.hasCollision(0)
                  || ((other.type & 0x1000) != 0)
                        && ((other.state == 0x17) || (other.state == 0x15)
                              || (other.state == 0x1a) || (other.state == 0x1e))) {
               continue;
            }

            if (other.posX > posX) {
               if (clearPath(other.posX, other.posY - 4096, true)
                     || clearPath(other.posX, other.posY - 2048, true)) {
                  if ((other.posX - posX) < bestDist) {
                     bestDist = other.posX - posX;
                     target = other;
                  }
               }
            }
            else if (clearPath(other.posX, other.posY - 4096, false)
                  || clearPath(other.posX, other.posY - 2048, false)) {
               if ((posX - other.posX) < bestDist) {
                  bestDist = posX - other.posX;
                  target = other;
               }
            }
         }

         if (target != null) {
            // A new target makes the held guard show effect 6.
            carried.spawnProjectile(6);
         }
      }

      if (target != null) {
         if (target.posX > posX) {
            if ((flags & 0x01000000) != 0) {
               flags &= 0xfeffffff;
               posX -= 1536;
            }
         }
         else if ((flags & 0x01000000) == 0) {
            flags |= 0x01000000;
            posX += 1536;
         }
      }

      if ((flags & 0x01000000) != 0) {
         carried.flags |= 0x01000000;
         carried.posX = posX - 1536;
      }
      else {
         carried.flags &= 0xfeffffff;
         carried.posX = posX + 1536;
      }

      // Moves wait until the grab animation (35) has finished.
      if ((sequence != 35) || atFrameEnd()) {
         if ((AppController.keysHeld & 0x1008) != 0) {
            // Walking with a guard: with a target or when mirrored, the pair moves 2 pixels per
            // tick with animation 37. A wall ahead only plays animation 36. Where no wall lies 8
            // pixels below the probe, a fresh press in the facing direction throws the guard
            // (state 26) and clears the key bits so the press is not seen again.
            if ((target != null) || ((flags & 0x01000000) != 0)) {
               int dx = ((flags & 0x01000000) == 0)
                     ? -4
                     : -12;
               int high = AppController.tileAtPixel((posX >> 8) + dx, (posY >> 8) - 16);
               int low = AppController.tileAtPixel((posX >> 8) + dx, (posY >> 8) - 8);
               int ground = AppController.tileAtPixel((posX >> 8) + dx, (posY >> 8) + 8);

               if (isSolidWall(high) || isSolidWall(low)) {
                  setAnimation(36);
                  carried.setAnimation(11);
               }
               else if (!isWall(ground)) {
                  if (((AppController.keysPressed & 0x1008) != 0)
                        && ((flags & 0x01000000) != 0)) {
                     AppController.keysLatched &= ~0x1008;
                     AppController.keysHeld &= ~0x1008;
                     AppController.keysPressed &= ~0x1008;
                     carried.velX = -512;
                     carried.velY = -256;
                     carried.state = 0x1a;
                     carried = null;
                     state = 0;
                  }
                  else {
                     setAnimation(36);
                     carried.setAnimation(11);
                  }
               }
               else {
                  setAnimation(37);
                  carried.setAnimation(12);
                  posX -= 512;
                  carried.posX -= 512;
               }
            }
            else {
               // With no target and facing the other way, the key only turns the pair, swapping
               // their sides.
               flags |= 0x01000000;
               carried.flags |= 0x01000000;
               posX += 1536;
               carried.posX -= 1536;
            }
         }
         else if ((AppController.keysHeld & 0x4010) != 0) {
            if ((target == null) && ((flags & 0x01000000) != 0)) {
               flags &= 0xfeffffff;
               carried.flags &= 0xfeffffff;
               posX -= 1536;
               carried.posX += 1536;
            }
            else {
               int dx = ((flags & 0x01000000) != 0)
                     ? 4
                     : 8;
               int high = AppController.tileAtPixel((posX >> 8) + dx, (posY >> 8) - 16);
               int low = AppController.tileAtPixel((posX >> 8) + dx, (posY >> 8) - 8);
               int ground = AppController.tileAtPixel((posX >> 8) + dx, (posY >> 8) + 8);

               if (isSolidWall(high) || isSolidWall(low)) {
                  setAnimation(36);
                  carried.setAnimation(11);
               }
               else if (!isWall(ground)) {
                  if (((AppController.keysPressed & 0x4010) != 0)
                        && ((flags & 0x01000000) == 0)) {
                     AppController.keysLatched &= ~0x4010;
                     AppController.keysHeld &= ~0x4010;
                     AppController.keysPressed &= ~0x4010;
                     carried.velX = 512;
                     carried.velY = -256;
                     carried.state = 0x1a;
                     carried = null;
                     state = 0;
                  }
                  else {
                     setAnimation(36);
                     carried.setAnimation(11);
                  }
               }
               else {
                  setAnimation(37);
                  carried.setAnimation(12);
                  posX += 512;
                  carried.posX += 512;
               }
            }
         }
         else {
            setAnimation(36);
            carried.setAnimation(11);

            // 0x2000 lets go of the guard, starting its animation 13 (which restarts its wake
            // timer in updateBehaviour), and counts in stats[2].
            if ((AppController.keysPressed & 0x2000) != 0) {
               carried.setAnimation(13);
               carried = null;
               target = null;
               setAnimation(38);
               state = 11;
               AppController.playSound(12);
               AppController.stats[2 ]++;
            }
         }
      }
   }

   private final int resetJump() {
      // Called on the player by a lift: stops vertical motion and blocks updateMotion for this
      // tick through bit 8. An airborne player's landing is scored as in updateMotion (over 11
      // tiles kills, over 7 hurts), and the fall in tiles is returned; otherwise 0.
      velY = 0;
      moveFlags |= 8;

      if ((moveFlags & 0x10) != 0) {
         moveFlags &= ~0x10;
         int dist = (posY - params[3]) >> 11;

         if (dist > 11) {
            timer = 0;
            setAnimation(27);
            state = 0x11;
            AppController.playSound(11);
         }
         else if ((dist > 7) && applyDamage(1)) {
            setAnimation(12);
            state = 11;
         }

         return dist;
      }

      return 0;
   }

   // ---- enemy behaviour state machine ----

   private void updateBehaviour() {
      // Guard states: 11 after a hit, 18 patrol, 19 watch, 20 shoot, 21 after negative damage, 22
      // one-tick alert, 23 wait, 26 thrown, 30 dead.
      switch (state) {
      case 0xb:
         if (!atFrameEnd()) {
            break;
         }

         flags &= 0xdfffffff;

         // Bit 16 of the clock picks at random between shooting and the calm or alert path.
         if ((System.currentTimeMillis() & 16) != 0) {
            enterState();
         }
         else if (phase == 0) {
            state = 22;
         }
         else {
            if ((AppController.player.state != 25) && (type != 0x1c03)) {
               alertWorld();
            }

            enterState();
         }

         break;

      case 0x12:
         updateWalk();
         break;

      case 0x13:
         setAnimation(4);

         // Counts ticks with the player in view at 16 or 8 pixels above the feet. Type 0x1c03 also
         // looks behind by flipping the mirror bit for a second check, then flips it back.
         if (playerInLine(posY - 4096) || playerInLine(posY - 2048)) {
            params[5]++;
         }

         if (type == 0x1c03) {
            flags ^= 0x01000000;

            if (playerInLine(posY - 4096) || playerInLine(posY - 2048)) {
               params[5]++;
            }

            flags ^= 0x01000000;
         }

         // After six sightings it shoots while the player carries a guard or on an even
         // millisecond, and otherwise goes to state 22. Without six, the look ends at the
         // animation's end with effect 3 and a return to patrol.
         if (params[5] >= 6) {
            if ((AppController.player.state == 25)
                  || ((System.currentTimeMillis() & 1) == 0)) {
               AppController.playSound(1);
               spawnProjectile(1);
               enterState();
            }
            else {
               state = 22;
            }
         }
         else if (atFrameEnd()) {
            AppController.playSound(5);
            spawnProjectile(3);
            state = 18;
         }

         break;

      case 0x14:
         updateTarget();
         break;

      case 0x15:
         flags |= 0x20000000;

         // Animation 13 at frame 1 restarts the 60-second wake timer. Frames past 7 of animations
         // 13 or 7 show effect 5 centred over the box on every sixth frame.
         if ((sequence == 13) && (frame == 1)) {
            spawnProjectile(5);
            params[4] = (int) (System.currentTimeMillis() / 1000) + 60;
         }

         if (((sequence == 13) || (sequence == 7))
               && (frame > 7) && ((AppController.frameCount % 6) == 0)) {
            spawnProjectile(-6);
         }

         // Wakes only when outside the gate square and past the wake time, clearing bits
         // 0x20000000 and 0x08000000.
         if (!hasCollision(0)
               && ((int) (System.currentTimeMillis() / 1000) >= params[4])) {
            flags &= 0xd7ffffff;
            state = 18;
         }

         break;

      case 0x16:
         if (frame == 0) {
            spawnProjectile(4);
         }

         if ((AppController.player.state != 25) && (type != 0x1c03)) {
            alertWorld();
         }

         state = 18;
         // Resumes patrol toward the side it faces: phase 3 (toward params[0]) when mirrored, 1
         // otherwise.
         params[6] = ((flags & 0x01000000) != 0) ? 3 : 1;
         break;

      case 0x17:
         setAnimation(9);

         // State 23 waits for an alert, except in gameMode 3, showing effect 0 every sixth frame.
         if ((phase > 0) && (AppController.gameMode != 3)) {
            state = 18;
         }
         else if ((AppController.frameCount % 6) == 0) {
            spawnProjectile(0);
         }

         break;

      case 0x1a: {
         setAnimation(14);
         // Thrown flight: horizontal speed loses a quarter per tick, and gravity adds 2 pixels per
         // tick up to 8.
         posX += velX;
         velX = velX * 3 / 4;
         posY += velY;
         velY += 512;

         if (velY > 2048) {
            velY = 2048;
         }

         int hits = probeWalls();

         if ((hits & 8) != 0) {
            AppController.playSound(4);

            // Landing below its home y or with no hit points kills it; otherwise it snaps to home
            // y and turns to shoot.
            if ((posY > params[7]) || (timer <= 0)) {
               AppController.stats[1 ]++;
               setAnimation(7);
               state = 0x1e;
               timer = 0;
               carried = null;
            }
            else {
               posY = params[7];
               enterState();
            }
         }
         else if ((hits & 1) != 0) {
            flags &= 0xfeffffff;
         }
         else if ((hits & 2) != 0) {
            flags |= 0x01000000;
         }

         // Landing on another guard knocks that one out through tryBump and uses up this guard's
         // hit points.
         if (tryBump() && (timer > 0)) {
            timer = 0;
            AppController.stats[2 ]++;
            AppController.playSound(4);
         }

         break;
      }

      case 0x1e:
         if (atFrameEnd()) {
            flags &= 0xdfffffff;
         }

         break;
      }
   }

   private void updateWalk() {
      // Patrol phases in params[6]: 0 pauses at the left end, 1 walks right one pixel per tick to
      // params[1], 2 pauses at the right end and 3 walks left to params[0]. A pause lasts
      // params[3] or params[2] ticks, halved in an alert. With params[3] 10 and no alert, ticks
      // 1-9 face one way, 10-11 play animation 9, 12-13 face the other way, and tick 14 starts
      // walking.
      switch (params[6]) {
      case 0: {
         setAnimation(3);
         params[5]++;
         int offset = params[5] - ((phase == 0) ? params[3] : params[3] / 2);

         if (offset < 0) {
            flags |= 0x01000000;
         }
         else if (offset < 2) {
            setAnimation(9);
         }
         else if (offset < 4) {
            flags &= 0xfeffffff;
         }
         else {
            params[6] = 1;
         }

         break;
      }

      case 1:
         params[5] = 0;

         if (posX >= (params[1] << 8)) {
            params[6] = 2;
         }
         else {
            setAnimation(0);
            flags &= 0xfeffffff;
            posX += 256;
         }

         break;

      case 2: {
         setAnimation(3);
         params[5]++;
         int offset = params[5] - ((phase == 0) ? params[2] : params[2] / 2);

         if (offset < 0) {
            flags &= 0xfeffffff;
         }
         else if (offset < 2) {
            setAnimation(9);
         }
         else if (offset < 4) {
            flags |= 0x01000000;
         }
         else {
            params[6] = 3;
         }

         break;
      }

      case 3:
         params[5] = 0;

         if (posX <= (params[0] << 8)) {
            params[6] = 0;
         }
         else {
            setAnimation(0);
            flags |= 0x01000000;
            posX -= 256;
         }

         break;
      }

      // Detection runs only with the player within 24 pixels vertically and 64 horizontally.
      if ((AppController.player.posY < (posY - 6144))
            || (AppController.player.posY > (posY + 6144))
            || (AppController.player.posX < (posX - 16384))
            || (AppController.player.posX > (posX + 16384))) {
         return;
      }

      // Type 0x1c03 also reacts to a player on exactly the same y within 24 pixels in front,
      // unless the player is in state 13.
      if ((type == 0x1c03) && (AppController.player.state != 13)
            && (AppController.player.posY == posY)) {
         if (((flags & 0x01000000) != 0)
               && (AppController.player.posX > posX)
               && (AppController.player.posX < (posX + 6144))) {
            AppController.playSound(10);
            spawnProjectile(2);
            params[5] = 0;
            state = 19;
         }
         else if (((flags & 0x01000000) == 0)
               && (AppController.player.posX < posX)
               && (AppController.player.posX > (posX - 6144))) {
            AppController.playSound(10);
            spawnProjectile(2);
            params[5] = 0;
            state = 19;
         }
      }

      // A sighting starts state 19 for type 0x1c02 while calm; otherwise the guard shoots.
      if (playerInLine(posY - 4096) || playerInLine(posY - 2048)) {
         if ((phase == 0) && (type != 0x1c03)) {
            AppController.playSound(10);
            spawnProjectile(2);
            params[5] = 0;
            state = 19;
         }
         else {
            AppController.playSound(1);
            spawnProjectile(1);
            enterState();
         }
      }
   }

   // ---- behaviour helpers ----

   private void enterState() {
      // Turns toward the player and enters state 20, only while bit 2 is set. Frame 5 with
      // subFrame 9999 makes the next paint pass that frame's duration at once. Type 0x1c03 instead
      // restarts at frame 0 when it already sees the player.
      if (!hasCollision(2)) {
         return;
      }

      if (posX > AppController.player.posX) {
         flags |= 0x01000000;
      }
      else {
         flags &= 0xfeffffff;
      }

      state = 20;

      if (type == 0x1c03) {
         setAnimation(2);
         frame = 5;
         subFrame = 9999;

         if (AppController.player.clearPath(posX, posY - 4096, (flags & 0x01000000) != 0)
               || AppController.player.clearPath(posX, posY - 2048, (flags & 0x01000000) != 0)) {
            frame = 0;
            subFrame = 0;
         }
      }
      else {
         setAnimation(1);
         frame = 5;
         subFrame = 9999;
      }
   }

   private void updateTarget() {
      // On each frame event it fires a latched bullet 6 pixels ahead, 11 or 17 pixels up depending
      // on sequence 2. It resets to frame 3 instead while the player carries a guard with the
      // opposite mirror bit more than 20 pixels away.
      if (frameFlag() != 255) {
         if ((AppController.player.state == 25)
               && ((AppController.player.flags & 0x01000000) != (flags & 0x01000000))
               && (Math.abs((AppController.player.posX >> 8) - (posX >> 8)) > 20)) {
            frame = 3;
         }
         else if (hasCollision(2)) {
            new ActorSprite(this, posX
                  + ((((flags & 0x01000000) != 0)) ? -1536 : 1536),
                  posY - ((sequence == 2) ? 2816 : 4352),
                  ((flags & 0x01000000) != 0), true, -5308416);
         }
      }

      if ((AppController.player.state == 25)
            && ((AppController.player.flags & 0x01000000) != (flags & 0x01000000))
            && (Math.abs((AppController.player.posX >> 8) - (posX >> 8)) > 20)) {
         frame = 3;
      }

      if (!atFrameEnd()) {
         return;
      }

      if (hasCollision(2)) {
         boolean right = (flags & 0x01000000) != 0;
         int probeX = posX + (right ? -1024 : 1024);

         if (AppController.player.clearPath(probeX, posY - 4096, right)
               || AppController.player.clearPath(probeX, posY - 2048, right)) {
            // Picks the animation by whether the player's box top lies below the point 18 pixels
            // above the guard's feet.
            if (AppController.player.getBounds()[1] > (posY - 4608)) {
               setAnimation(2);
            }
            else {
               setAnimation(1);
            }

            frame = 0;
            subFrame = 0;
            return;
         }

         // Tries the other direction, and restores the mirror bit if neither side sees the player.
         flags ^= 0x01000000;
         boolean right2 = (flags & 0x01000000) != 0;
         int probeX2 = posX + (right2 ? -1024 : 1024);

         if (AppController.player.clearPath(probeX2, posY - 4096, right2)
               || AppController.player.clearPath(probeX2, posY - 2048, right2)) {
            if (AppController.player.getBounds()[1] > (posY - 4608)) {
               setAnimation(2);
            }
            else {
               setAnimation(1);
            }

            frame = 0;
            subFrame = 0;
            return;
         }

         flags ^= 0x01000000;
      }

      // No target: state 22 while calm, otherwise patrol toward the facing side.
      setAnimation(5);

      if (phase == 0) {
         state = 22;
      }
      else {
         params[5] = 0;
         state = 19;
         params[6] = ((flags & 0x01000000) != 0) ? 3 : 1;
      }
   }

   // ---- overhead effect ----

   protected final void spawnProjectile(int kind) {
      // Replaces this actor's overhead effect with a new one of the given animation kind, attached
      // 20 pixels above its origin. A negative kind is centred over the box 4 pixels up as kind
      // -k-1, so -6 shows 5. Dead actors show nothing.
      if (timer <= 0) {
         return;
      }

      if (carried != null) {
         AppController.removeActor(carried);
         carried = null;
      }

      int offX = 0;
      int offY = -20;

      if (kind < 0) {
         kind = -kind - 1;
         int[] box = getBounds();
         offX = ((box[0] + box[2]) / 2 - posX) >> 8;
         offY = -4;
      }

      int[] args = { kind, 0x20000000, 0, 0 };
      carried = new ActorSprite(0xb, 12, this, offX, offY, 30, true, args);
   }

   // ---- turret ----

   private void updateSeek() {
      // Turret state 31 scans on frames 0 and 4, looking 18 pixels to one side (positive X on
      // frame 0, negative on frame 4) and 12 up. Seeing the player starts a 10-shot burst (state
      // 34). Otherwise it holds the frame for params[1] or params[0] ticks, halved in an alert,
      // then lets the animation run on.
      switch (state) {
      case 0x1f:
         if (frame == 0) {
            if (hasCollision(2)
                  && AppController.player.clearPath(posX + 4608, posY - 3072, false)) {
               flags &= 0xf7ffffff;
               params[4] = 10;
               params[2] = 0;
               state = 0x22;
               updateSummon();
            }
            else {
               flags |= 0x08000000;
               int limit = params[1];

               if (phase != 0) {
                  limit /= 2;
               }

               params[2]++;

               if (params[2] > limit) {
                  params[2] = 0;
                  flags &= 0xf7ffffff;
               }
            }
         }
         else if (frame == 4) {
            if (hasCollision(2)
                  && AppController.player.clearPath(posX - 4608, posY - 3072, true)) {
               flags &= 0xf7ffffff;
               flags |= 0x01000000;
               params[4] = 10;
               params[2] = 0;
               state = 0x22;
               updateSummon();
            }
            else {
               flags |= 0x08000000;
               int limit = params[0];

               if (phase != 0) {
                  limit /= 2;
               }

               params[2]++;

               if (params[2] > limit) {
                  params[2] = 0;
                  flags &= 0xf7ffffff;
               }
            }
         }

         break;

      case 0x22:
         updateSummon();
         break;
      }
   }

   private void updateSummon() {
      // Shots come on ticks where (params[3]-1) & 7 is 0, 2, 4 or 6, at heights 16, 14, 15 and 13
      // pixels and 20 pixels ahead. Other ticks return early, so the ten shots take about twenty
      // ticks, and each shot alerts. A player carrying a guard with the opposite mirror bit
      // freezes the burst on frame 3.
      setAnimation(1);

      if ((AppController.player.state == 25)
            && ((AppController.player.flags & 0x01000000) != (flags & 0x01000000))) {
         frame = 3;
         return;
      }

      params[3]++;
      int scale;

      switch ((params[3] - 1) & 7) {
      case 0:
         scale = 4096;
         break;

      case 2:
         scale = 3584;
         break;

      case 4:
         scale = 3840;
         break;

      case 6:
         scale = 3328;
         break;

      default:
         return;
      }

      if (hasCollision(2)) {
         new ActorSprite(this, posX
               + ((((flags & 0x01000000) != 0)) ? -5120 : 5120), posY
               - scale, ((flags & 0x01000000) != 0), true, -5308416);
         alertWorld();
      }

      // After the last shot, returns to scanning at frame 4 (mirrored) or 0 and clears the mirror
      // bit.
      if (--params[4] == 0) {
         setAnimation(0);
         frame = (short) (((flags & 0x01000000) != 0) ? 4 : 0);
         flags |= 0x08000000;
         flags &= 0xfeffffff;
         state = 0x1f;
      }
   }

   // ---- mine ----

   private void updatePickup() {
      // State 0 loops from frame 2 after its first play. The player or any 0x400 actor touching it
      // sets it off: it swaps to sheet 2, enters state 11 and is removed at the end. State 13
      // waits for the player within 32 pixels, and state 24 plays animation 1 before state 0.
      switch (state) {
      case 0:
         if (atFrameEnd()) {
            frame = 2;
         }

         if (AppController.player.inRange(posX, posY)) {
            sheet = TileSheet.get(2);
            setAnimation(0);
            state = 11;
         }
         else {
            for (int k = 0; k < 64; k++) {
               ActorSprite other = AppController.actors[k];

               if ((other != null) && ((other.type & 0x400) != 0)
                     && other.inRange(posX, posY)) {
                  // A caught enemy in state 21 first frees the player from the grab, then is
                  // thrown with no hit points so it dies on landing.
                  if (other.state == 0x15) {
                     AppController.player.flags &= 0xf7ffffff;
                     AppController.player.state = 0;
                     AppController.player.setAnimation(0);
                     AppController.player.carried = null;
                     AppController.player.target = null;
                  }

                  other.timer = 0;
                  other.state = 0x1a;
                  sheet = TileSheet.get(2);
                  setAnimation(0);
                  state = 11;
               }
            }
         }

         break;

      case 0xb:
         if (atFrameEnd()) {
            AppController.removeActor(this);
         }

         break;

      case 0xd: {
         int px = AppController.player.posX;
         int py = AppController.player.posY;

         if ((px < (posX + 8192)) && (px > (posX - 8192))
               && (py < (posY + 8192)) && (py > (posY - 8192))) {
            setAnimation(1);
            state = 24;
         }

         break;
      }

      case 24:
         if (!atFrameEnd()) {
            return;
         }

         setAnimation(2);
         state = 0;
         break;
      }
   }

   private final boolean inRange(int x, int y) {
      // Called on the victim with the trap's position: a hit means x is within 8 pixels of this
      // actor and y is inside its box. The player takes 1000 damage past the invulnerability
      // check, with a 100-tick death arc set first, and survives only with hit points left. A hit
      // victim is knocked 3 pixels per tick away from x and 6 upward.
      if ((posX - 2048) > x) {
         return false;
      }
      else if ((posX + 2048) < x) {
         return false;
      }
      else {
         int[] box = getBounds();

         if (box[1] > y) {
            return false;
         }
         else if (box[3] < y) {
            return false;
         }
         else {
            if (type == 1) {
               params[2] = 100;
               applyDamage(1000);

               if (timer > 0) {
                  return true;
               }

               setAnimation(27);
            }

            if (posX < x) {
               velX = -768;
               flags &= 0xfeffffff;
            }
            else {
               velX = 768;
               flags |= 0x01000000;
            }

            velY = -1536;
            return true;
         }
      }
   }

   // ---- lift ----

   private void updateGuard() {
      // Lift states in params[2]: 0 idle at the top and 3 idle at the bottom, both boardable; 1
      // moves down and 4 moves up at 4 pixels per tick; 2 and 5 have arrived and wait for the
      // player to leave. The player is aboard when alive, not carrying, up to 24 pixels right of
      // the lift and within 8 vertically, and then rides at the lift's y.
      int near = 0;

      if ((AppController.player.timer > 0)
            && (AppController.player.state != 25)
            && ((posX - 0) <= AppController.player.posX)
            && ((posX + 6144) >= AppController.player.posX)
            && ((posY - 2048) <= AppController.player.posY)
            && ((posY + 2048) >= AppController.player.posY)) {
         near = 1;

         // A hard landing on the lift ends this tick early.
         if (AppController.player.resetJump() > 7) {
            return;
         }
      }
      else {
         params[3] = 0;
      }

      switch (params[2]) {
      case 0:
      case 3:
         params[3] = 0;

         // Boarding at an idle end: a player in state 0 standing 4 to 20 pixels right is put in
         // state 16 and snapped to a column centre, and the lift starts. params[3] 1 marks the
         // ride as boarded.
         if ((near != 0) && (AppController.player.state == 0)
               && ((posX + 1024) <= AppController.player.posX)
               && ((posX + 5120) >= AppController.player.posX)) {
            AppController.player.state = 0x10;
            AppController.player.posX = ((posX + 3072) & ~0x7FF) + 1024;
            params[2 ]++;
            params[3] = 1;
         }

         break;

      case 1:
         flags |= 0x20000000;
         posY += 1024;

         if (posY >= (params[1] << 8)) {
            posY = params[1] << 8;
            params[2] = 2;

            // Arriving with the player aboard: a boarded ride goes to the waiting state (2 or 5),
            // and any other goes straight to idle (3 or 0). In both cases the player returns to
            // state 0.
            if (near != 0) {
               if (params[3] == 0) {
                  params[2] = 3;
               }

               AppController.player.state = 0;
            }
         }

         break;

      case 2:
      case 5:
         flags &= 0xdfffffff;
         params[3] = 0;

         if (near == 0) {
            // Once the player leaves, 2 becomes 3 and 5 becomes 0.
            params[2] = 5 - params[2];
         }

         break;

      case 4:
         flags |= 0x20000000;
         posY -= 1024;

         if (posY < (params[0] << 8)) {
            posY = params[0] << 8;
            params[2] = 5;

            if (near != 0) {
               if (params[3] == 0) {
                  params[2] = 0;
               }

               AppController.player.state = 0;
            }
         }

         break;
      }

      if (near != 0) {
         AppController.player.posY = posY;
      }
   }

   // ---- control panel ----

   private void updateSentry() {
      // Actions picked by a press are stored in params[3] and run on the next tick. Action 1
      // alerts unless the player is carrying; action 2 starts the linked lift with sound,
      // promptIcon 3 and an optional message.
      if (params[3] == 1) {
         params[3] = 0;

         if (AppController.player.state != 25) {
            alertWorld();
         }
      }
      else if (params[3] == 2) {
         params[3] = 0;

         if ((AppController.player.state != 25)
               || ((params[1] != 0) && (phase == 0))) {
            AppController.playSound(2);
            AppController.activateLift(params[0]);
            params[4] = 25;
            AppController.promptIcon = 3;
            AppController.promptTimer = 10;

            if (params[2] != 0) {
               AppController.showMessage(params[2] - 1);
            }
         }
      }

      // After use the panel waits 25 ticks, counted only on ticks when its lift is idle or
      // waiting; the lift is found by id among the actors.
      if (params[4] != 0) {
         for (int k = 0; k < 64; k++) {
            ActorSprite other = AppController.actors[k];

            if ((other != null) && (other.type == 0xa)
                  && (other.id == params[0])) {
               switch (other.params[2]) {
               case 0:
               case 2:
               case 3:
               case 5:
                  params[4]--;
                  return;

               default:
                  return;
               }
            }
         }

         return;
      }

      // Within 10 pixels the panel sets promptIcon (1 for mode 0, otherwise 2 or 4 depending on
      // alert) and reacts to a fresh 0x2000 press, unless the player is in state 17.
      if (((posX - 2560) <= AppController.player.posX)
            && ((posX + 2560) >= AppController.player.posX)
            && ((posY - 2560) <= AppController.player.posY)
            && ((posY + 2560) >= AppController.player.posY)) {
         AppController.promptIcon = (params[1] == 0) ? 1 : ((phase == 0) ? 2 : 4);

         if (((AppController.keysPressed & 0x2000) != 0)
               && (AppController.player.state != 0x11)) {
            if (AppController.player.state != 25) {
               // Use is refused while an enemy in the player's facing direction is in view, unless
               // gameMode is 3. The player then plays animation 26, and a panel with nonzero mode
               // queues an alert instead of the lift.
               int found = 0;

               for (int k = 0; k < 64; k++) {
                  ActorSprite other = AppController.actors[k];

                  if ((other != null) && ((other.type & 0x400) != 0)
                        && other.hasCollision(0)
                        && (other.state != 0x15)
                        && (other.state != 0x1a)
                        && (other.state != 0x1e)) {
                     if ((AppController.player.flags & 0x01000000) != 0) {
                        if ((other.posX <= AppController.player.posX)
                              && (AppController.player.clearPath(other.posX,
                                    other.posY - 4096, false)
                                    || AppController.player.clearPath(other.posX,
                                          other.posY - 2048, false))) {
                           found = 1;
                           break;
                        }
                     }
                     else if ((other.posX >= AppController.player.posX)
                           && (AppController.player.clearPath(other.posX,
                                 other.posY - 4096, true)
                                 || AppController.player.clearPath(other.posX,
                                       other.posY - 2048, true))) {
                        found = 1;
                        break;
                     }
                  }
               }

               if ((found == 0) || (AppController.gameMode == 3)) {
                  AppController.player.setAnimation(26);
                  AppController.player.state = 0xb;

                  if (params[1] != 0) {
                     params[3] = 1;
                  }
                  else {
                     params[3] = 2;
                  }
               }
            }
            else if (params[1] != 0) {
               // Carrying a guard, only a nonzero-mode panel works: it consumes the key and queues
               // the lift.
               AppController.keysPressed &= ~0x2000;
               params[3] = 2;
            }
         }
      }
   }

   // ---- enemy spawner ----

   private void updateRise() {
      // Spawner state 31 with sequence 1 is idle. When phase equals 119, a missing or dead guard,
      // or one in state 21 the player is not holding, is cleared and animation 0 restarts.
      switch (state) {
      case 0x1f:
         if (sequence == 1) {
            if (phase == 119) {
               if (carried == null) {
                  setAnimation(0);
               }
               else if (!(carried.timer > 0)
                     || (carried.state == 0x15)
                           && ((AppController.player.state != 25) || (AppController.player.carried != carried))) {
                  AppController.removeActor(carried);
                  carried = null;
                  setAnimation(0);
               }
            }

            break;
         }

         // During animation 0, each frame event makes a guard 8 pixels right with this spawner's
         // params, patrolling (18) with the walk phase that matches its mirror bit.
         if (frameFlag() != 255) {
            int[] args = { params[0], params[1], params[2], params[2], 0 };
            carried = new ActorSprite(0x1c02, 14, parent, (posX >> 8) + 8,
                  posY >> 8, 18, false, args);

            if (posX > AppController.player.posX) {
               carried.flags &= 0xfeffffff;
            }
            else {
               carried.flags |= 0x01000000;
            }

            carried.params[6] = ((carried.flags & 0x01000000) != 0) ? 3 : 1;
            carried.state = 0x12;
         }

         if (atFrameEnd()) {
            setAnimation(1);
            state = 0x20;
         }

         break;

      case 0x20:
         // State 32 waits until phase falls below 30 (difficulty 0) or 60, then allows a new spawn
         // cycle.
         if (phase < ((AppController.difficulty == 0) ? 30 : 60)) {
            state = 31;
         }

         break;
      }
   }

   private void pushOthers() {
      // Skipped on the frames onHit treats as resting: sequence 0 frame 7 and sequence 1 frame 0.
      if ((sequence == 0) && (frame == 7)) {
         return;
      }

      if ((sequence == 1) && (frame == 0)) {
         return;
      }

      int[] box = getBounds();
      int[] playerBox = AppController.player.getBounds();

      // A carried guard widens the player's box by 8 pixels on the side it is held.
      if (AppController.player.carried != null) {
         if ((AppController.player.flags & 0x01000000) != 0) {
            playerBox[0] -= 2048;
         }
         else {
            playerBox[2] += 2048;
         }
      }

      // Overlapping rows push the player out of the door box: toward positive X when params[0] is
      // nonzero, otherwise toward negative X. The horizontal slack is 8 sub-pixel units.
      if ((box[1] <= playerBox[3]) && (box[3] >= playerBox[1])) {
         if (params[0] != 0) {
            if ((box[2] > playerBox[0])
                  && (playerBox[2] > (box[0] - 8))) {
               AppController.player.posX += box[2] - playerBox[0];

               if (AppController.player.carried != null) {
                  AppController.player.carried.posX += box[2] - playerBox[0];
               }
            }
         }
         else if ((box[0] < playerBox[2])
               && (playerBox[0] < (box[2] + 8))) {
            AppController.player.posX += box[0] - playerBox[2];

            // The held guard is shifted by the same amount, so the pair stays together.
            if (AppController.player.carried != null) {
               AppController.player.carried.posX += box[0] - playerBox[2];
            }
         }
      }

      // Every 0x400 actor inside the gate square and not in state 21 is pushed the same way.
      for (int k = 0; k < 64; k++) {
         ActorSprite other = AppController.actors[k];

         if ((other == null) || ((other.type & 0x400) == 0)
               || !other.hasCollision(0)
               || (other.state == 0x15)) {
            continue;
         }

         int[] otherBox = other.getBounds();

         if ((box[1] > otherBox[3]) || (box[3] < otherBox[1])) {
            continue;
         }

         if (params[0] != 0) {
            if ((box[2] > otherBox[0])
                  && (otherBox[2] > (box[0] - 8))) {
               other.posX += box[2] - otherBox[0];
            }
         }
         else if ((box[0] < otherBox[2])
               && (otherBox[0] < (box[2] + 8))) {
            other.posX += box[0] - otherBox[2];
         }
      }
   }

   // ---- laser beam ----

   private void updatePatrol() {
      // Laser cycle: off for params[3] ticks, then on for params[2]. While on, the end point
      // resets to full length each tick and is cut short by every 0x400 actor in its path, then by
      // the player unless in state 13. Touching the player sets state 2 and alerts, and -100 in
      // params[5] (from a bomb) keeps it off.
      if (params[5] == -100) {
         params[4] = 0;
         flags |= 0x08000000;
         return;
      }

      params[5]++;

      if ((params[4] == 0) && (params[5] > params[3])) {
         params[4] = 1;
         params[5] = 0;
      }

      if (params[4] != 0) {
         if (params[5] > params[2]) {
            params[4] = 0;
            params[5] = 0;
            return;
         }

         params[6] = params[0];
         params[7] = params[1];

         for (int k = 0; k < 64; k++) {
            if ((AppController.actors[k] != null)
                  && ((AppController.actors[k].type & 0x400) != 0)) {
               overlapsSprite(AppController.actors[k]);
            }
         }

         if ((AppController.player.state != 0xd) && overlapsSprite(AppController.player)) {
            params[4] = 2;
            alertWorld();
         }
         else {
            params[4] = 1;
         }
      }
   }

   private boolean overlapsSprite(ActorSprite other) {
      // Clips the current end point ([6],[7]) at other's box and returns true when the beam
      // crosses it.
      int targetX = params[6];
      int targetY = params[7];
      int[] box = other.getBounds();

      // Vertical beams narrow the box by one pixel on each side and stop at its vertical centre.
      if (posX == targetX) {
         box[0] += 256;
         box[2] -= 256;

         if (targetY > posY) {
            if ((targetY >= box[1]) && (posY <= box[3]) && (posX >= box[0])
                  && (posX <= box[2])) {
               params[7] = (box[1] + box[3]) >> 1;
               return true;
            }
         }
         else if ((posY >= box[1]) && (targetY <= box[3]) && (posX >= box[0])
               && (posX <= box[2])) {
            params[7] = (box[1] + box[3]) >> 1;
            return true;
         }
      }
      else {
         // Horizontal beams use a 6-pixel band round other.posX and stop 2 pixels inside the near
         // edge, one pixel before posX. A guard in state 21 that the player is not holding stops
         // the beam 4 pixels earlier.
         box[0] = other.posX - 768;
         box[2] = other.posX + 768;

         if (targetX > posX) {
            if ((posY >= box[1]) && (posY <= box[3]) && (targetX >= box[0])
                  && (posX <= box[2])) {
               params[6] = box[0] + 512;

               if (((other.type & 0x1000) != 0) && (other.state == 0x15)
                     && (other != AppController.player.carried)) {
                  params[6] -= 1024;
               }

               return true;
            }
         }
         else if ((posY >= box[1]) && (posY <= box[3]) && (posX >= box[0])
               && (targetX <= box[2])) {
            params[6] = box[2] - 512;

            if (((other.type & 0x1000) != 0) && (other.state == 0x15)
                  && (other != AppController.player.carried)) {
               params[6] += 1024;
            }

            return true;
         }
      }

      return false;
   }

   // ---- sweep ----

   private void updateSweep() {
      // Cycles frames 0 to 3, staying params[0] ticks on frame 0, params[2] on frame 2 and
      // params[1] on frames 1 and 3. Frame 0 watches a box 28 to 14 pixels toward negative X, and
      // frame 2 one 20 to 34 pixels toward positive X, both 32 to 48 pixels below. Catching the
      // player alerts, and the -1 restarts the dwell at 0 on the next tick.
      if (params[3] == -100) {
         frame = 1;
         return;
      }

      params[3]++;
      int limit = (frame == 0)
            ? params[0]
            : ((frame == 2) ? params[2] : params[1]);

      if (params[3] > limit) {
         params[3] = 0;

         if (++frame > 3) {
            frame = 0;
         }
      }

      if (AppController.player.state == 0xd) {
         return;
      }

      if (frame == 0) {
         if (boxesOverlap(AppController.player.getBounds(), new int[] {
               posX - 7168,
               posY + 8192,
               posX - 3584,
               posY + 12288 })) {
            alertWorld();
            params[3] = -1;
         }
      }
      else if ((frame == 2)
            && boxesOverlap(AppController.player.getBounds(), new int[] {
                  posX + 5120,
                  posY + 8192,
                  posX + 8704,
                  posY + 12288 })) {
         alertWorld();
         params[3] = -1;
      }
   }

   // ---- trigger ----

   private void updateTrigger() {
      // Fires once per visit: after firing, params[5] stays set until the player's box is more
      // than 16 pixels outside the zone. State 1 starts lift params[2] with the optional message
      // params[3]-1; state 2 warps the player to (params[2], params[3]) keeping the facing.
      if (AppController.player.timer <= 0) {
         return;
      }

      int[] box = AppController.player.getBounds();
      int right = params[0];
      int bottom = params[1];

      if (params[5] != 0) {
         if ((box[0] > (right + 4096))
               || (box[2] < (posX - 4096))
               || (box[1] > (bottom + 4096))
               || (box[3] < (posY - 4096))) {
            params[5] = 0;
         }

         return;
      }
      else if ((box[0] > right)
            || (box[2] < posX)
            || (box[1] > bottom)
            || (box[3] < posY)) {
         return;
      }

      if (params[5] == 0) {
         params[5] = 1;
         switch (state) {
         case 1:
            AppController.activateLift(params[2]);

            if (params[3] > 0) {
               AppController.showMessage(params[3] - 1);
            }

            break;

         case 2:
            AppController.warpPlayer(params[2], params[3], (AppController.player.flags & 0x01000000) != 0);
            break;
         }

         if (params[4] != 0) {
            AppController.removeActor(this);
         }
      }
   }

   // ---- bullet ----

   private void updateShoot() {
      // Bullet state 31 moves 16 pixels per tick for its timer's ticks. It tests a segment
      // reaching 24 pixels back from its position, clipped at the start x. The first hit or wall
      // freezes it in state 32, where it is replaced by an impact effect on sheet 4.
      switch (state) {
      case 0x1f: {
         if (--timer <= 0) {
            AppController.removeActor(this);
            return;
         }

         int lo;
         int hi;

         if ((flags & 0x01000000) != 0) {
            posX -= 4096;
         }
         else {
            posX += 4096;
         }

         int edge;

         if ((flags & 0x01000000) != 0) {
            lo = posX;
            hi = posX + (params[1] << 8);

            // edge is the clipped back end; the distance from edge to the impact becomes the trail
            // length paintLine draws.
            if (hi > params[0]) {
               hi = params[0];
            }

            edge = hi;
         }
         else {
            lo = posX - (params[1] << 8);
            hi = posX;

            if (lo < params[0]) {
               lo = params[0];
            }

            edge = lo;
         }

         if ((flags & 0x40000000) != 0) {
            int[] box = AppController.player.getBounds();

            if ((hi >= box[0]) && (lo <= box[2]) && (posY >= box[1])
                  && (posY <= box[3])) {
               // A player carrying a guard with the opposite mirror bit takes the shot on the
               // guard instead.
               if ((AppController.player.state == 25)
                     && ((flags & 0x01000000) != (AppController.player.flags & 0x01000000))) {
                  AppController.player.carried.applyDamage(1);
               }
               else {
                  AppController.player.applyDamage(1);
               }

               posX = (box[0] + box[2]) >> 1;
               params[1] = ((posX - edge) >> 8);

               if (params[1] < 0) {
                  params[1] = -params[1];
               }

               state = 0x20;
               return;
            }
         }

         for (int k = 0; k < 64; k++) {
            ActorSprite other = AppController.actors[k];

            if ((other == null) || ((other.type & 0x800) == 0)) {
               continue;
            }

            // Latched bullets pass 0x400 actors whose mirror bit matches the bullet's.
            if (((other.type & 0x400) != 0) && ((flags & 0x40000000) != 0)
                  && ((flags & 0x01000000) == (other.flags & 0x01000000))) {
               continue;
            }

            // Targets are narrowed to 4 pixels round their centre, and 0x400 targets are set to
            // the mirror state opposite the bullet's.
            int[] box = other.getBounds();
            int mid = (box[2] + box[0]) >> 1;
            box[0] = mid - 512;
            box[2] = mid + 512;

            if ((hi >= box[0]) && (lo <= box[2]) && (posY >= box[1])
                  && (posY <= box[3])) {
               if ((other.type & 0x400) != 0) {
                  if ((flags & 0x01000000) == 0) {
                     other.flags |= 0x01000000;
                  }
                  else {
                     other.flags &= 0xfeffffff;
                  }
               }

               other.applyDamage(1);
               posX = (box[0] + box[2]) >> 1;
               params[1] = ((posX - edge) >> 8);

               if (params[1] < 0) {
                  params[1] = -params[1];
               }

               state = 0x20;
               return;
            }
         }

         int tileY = posY >> 11;
         int tileHere = AppController.tileAt(posX >> 11, tileY);

         // Tiles 8, 10 and 12 stop bullets: the bullet steps back a tile at a time, then snaps to
         // the edge of the tile it came through.
         if ((tileHere == 8) || (tileHere == 10) || (tileHere == 12)) {
            int next;

            do {
               if ((flags & 0x01000000) != 0) {
                  posX += 2048;
               }
               else {
                  posX -= 2048;
               }

               next = AppController.tileAt(posX >> 11, tileY);
            } while ((next == 8) || (next == 10) || (next == 12));

            if ((flags & 0x01000000) != 0) {
               posX &= ~0x7FF;
            }
            else {
               posX = ((posX + 2048) & ~0x7FF) + 1024;
            }

            params[1] = ((posX - edge) >> 8);

            if (params[1] < 0) {
               params[1] = -params[1];
            }

            state = 0x20;
            return;
         }

         break;
      }

      case 0x20: {
         int x = posX;
         int y = posY;
         // The impact effect plays animation 0 with the bullet's mirror bit and 0x20000000, at the
         // bullet's pixel position.
         int[] args = { 0, (flags & 0x01000000) | 0x20000000, 0, 0 };
         AppController.removeActor(this);
         new ActorSprite(0xb, 4, AppController.worldRoot, x >> 8, y >> 8, 30,
               true, args);
         break;
      }
      }
   }

   // ---- bomb ----

   private final void updateBoss() {
      // Bomb state 31 falls with gravity of 1 pixel per tick per tick and loses 16 units of
      // sideways speed per tick. A wall below halves velY and retries; the loop exits only through
      // return, so this case never runs into case 0x20. bombFuse at 0 makes it explode on the next
      // tick.
      switch (state) {
      case 0x1f:
         while (true) {
            if (!isWall(
                  AppController.tileAt(posX >> 11, (posY + velY) >> 11))) {
               posY += velY;
               velY += 256;

               if (velX < 0) {
                  velX += 16;
               }
               else if (velX > 0) {
                  velX -= 16;
               }

               if (isWall(
                     AppController.tileAt((posX + velX) >> 11, posY >> 11))) {
                  velX = 0;
               }

               posX += velX;

               if (AppController.bombFuse == 0) {
                  state = 0x20;
               }

               return;
            }

            velY /= 2;
         }

      case 0x20:
         // Sets shakeTimer when the player is within 16 pixels across and from 48 above to 32
         // below.
         if ((AppController.player.posX > (posX - 4096))
               && (AppController.player.posX < (posX + 4096))
               && (AppController.player.posY > (posY - 12288))
               && (AppController.player.posY < (posY + 8192))) {
            AppController.shakeTimer = 50;
         }

         for (int k = 0; k < 64; k++) {
            ActorSprite other = AppController.actors[k];

            if (other == null) {
               continue;
            }

            // Within 48 pixels across and from 64 above to 48 below, turrets take 100 damage and
            // sweeps and lasers are switched off; guards inside the smaller 16-pixel box get
            // negative damage.
            if (other.type == 0xc04) {
               if ((other.posX > (posX - 12288))
                     && (other.posX < (posX + 12288))
                     && (other.posY > (posY - 16384))
                     && (other.posY < (posY + 12288))) {
                  other.applyDamage(100);
               }
            }
            else if (other.type == 8) {
               if ((other.posX > (posX - 12288))
                     && (other.posX < (posX + 12288))
                     && (other.posY > (posY - 16384))
                     && (other.posY < (posY + 12288))) {
                  other.params[3] = -100;
                  other.frame = 1;
               }
            }
            else if (other.type == 7) {
               if ((other.posX > (posX - 12288))
                     && (other.posX < (posX + 12288))
                     && (other.posY > (posY - 16384))
                     && (other.posY < (posY + 12288))) {
                  other.params[5] = -100;
                  other.params[4] = 0;
               }
            }
            else if (((other.type & 0x1000) != 0)
                  && (other.posX > (posX - 4096))
                  && (other.posX < (posX + 4096))
                  && (other.posY > (posY - 12288))
                  && (other.posY < (posY + 8192))) {
               other.applyDamage(-1);
            }
         }

         // Then plays sheet 2 animation 0 for 15 ticks, hidden once that animation ends, and
         // clears bombLive on removal.
         timer = 15;
         sheet = TileSheet.get(2);
         setAnimation(0);
         frame = 0;
         subFrame = 0;
         state = 0x21;
         break;

      case 0x21:
         if (atFrameEnd()) {
            flags |= 0x04000000;
         }

         if (--timer <= 0) {
            AppController.bombLive = false;
            AppController.removeActor(this);
         }

         break;
      }
   }

   // ---- activation ----

   final void onHit() {
      // Activation: a lift at an end starts toward the other (0 or 5 go down, 2 or 3 go up). A
      // door at a resting frame starts its next sequence from frame 1, and the second case also
      // flips its push side. sequence is written directly so that frame 1 is kept.
      switch (type) {
      case 0xa:
         flags |= 0x20000000;

         switch (params[2]) {
         case 0:
         case 5:
            params[2] = 1;
            break;

         case 2:
         case 3:
            params[2] = 4;
            break;
         }

         break;

      case 0x0805:
         if (((sequence == 0) && (frame == 0))
               || ((sequence == 1) && (frame == 7))) {
            sequence = 0;
            frame = 1;
         }

         if (((sequence == 1) && (frame == 0))
               || ((sequence == 0) && (frame == 7))) {
            sequence = 1;
            frame = 1;
            params[0] = 1 - params[0];
         }

         break;
      }
   }

   // ---- rendering ----

   final void paint(Graphics graphics) {
      // Picks drawing by type: palette 1 for panels with nonzero mode and for 0x1c03, lines for
      // bullets and lasers (lasers also draw their frame), and an extra flash for bombs.
      switch (type) {
      case 9:
         if (params[1] != 0) {
            sheet.currentPalette = 1;
            paintFrame(graphics);
            sheet.currentPalette = 0;
            return;
         }

         break;

      case 0xf:
         paintLine(graphics);
         return;

      case 7:
         paintTrail(graphics);
         break;

      case 0x10:
         paintFrame(graphics);

         if (timer > 0) {
            // The flash fades with the countdown: alpha timer*255/15 gives 255 at 15 and 17 at 1,
            // while the radius grows from 2 to 16. Three nested rounded columns reach 500 pixels
            // up, and timer*8 random spark lines appear near the base.
            int sx = posX >> 8;
            int sy = posY >> 8;

            for (ActorSprite p = parent; p != null; p = p.parent) {
               sx += p.posX >> 8;
               sy += p.posY >> 8;
            }

            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.setARGBColor(((timer * 255 / 15) << 24) | 0xffffff);
            int radius = 15 - timer + 2;

            int baseY = sy + AppController.viewOffsetY;
            graphics.fillRoundRect(sx - radius - 1, baseY - 500,
                  radius * 2 + 2, 500 + radius, radius * 2, radius * 2);
            graphics.fillRoundRect(sx - radius / 2 - 1, baseY - 500,
                  radius + 2, 500 + radius / 2, radius, radius);
            graphics.fillRoundRect(sx - radius / 4 - 1, baseY - 500,
                  radius / 2 + 2, 500, radius / 2, radius / 2);

            for (int k = 0; k < timer * 8; k++) {
               int alpha = 0xcf + Math.abs(AppController.random.nextInt()) % 48;

               switch (k % 2) {
               case 0:
                  directGraphics.setARGBColor(0x77ccff | (alpha << 24));
                  break;

               case 1:
                  directGraphics.setARGBColor(0xffffff | (alpha << 24));
                  break;
               }

               // nextInt() % 7 can be negative, so sparks spread to both sides of sx.
               int x1 = ((AppController.random.nextInt() % 7)
                     * (AppController.random.nextInt() % 7)) + sx;
               int x2 = x1 + (Math.abs(AppController.random.nextInt()) % 4);
               int y1 = ((AppController.random.nextInt() % 8)
                     * (AppController.random.nextInt() % 8))
                     + (baseY - 16);
               graphics.drawLine(x1, y1, x2, y1);
            }
         }

         return;

      case 0x1c03:
         sheet.currentPalette = 1;
         paintFrame(graphics);
         sheet.currentPalette = 0;
         return;
      }

      paintFrame(graphics);
   }

   private void paintFrame(Graphics graphics) {
      // Draws unless 0x04000000 is set, then advances the cursor. It does not advance while paused
      // or frozen (unless 0x10000000 is set), while held by 0x08000000, or on a zero-duration
      // frame. After duration ticks it moves to the next frame and wraps to 0 after the last, so
      // think() sees the cursor from the previous paint.
      if (sheet == null) {
         return;
      }

      if ((flags & 0x04000000) == 0) {
         int sx = posX >> 8;
         int sy = posY >> 8;

         for (ActorSprite p = parent; p != null; p = p.parent) {
            sx += p.posX >> 8;
            sy += p.posY >> 8;
         }

         int base = ((sheet.colorEntries[(sheet.runTable[sequence * 2 + 1]
               + frame) * 4] & 0xff) * 4) & 0xfff;
         sheet.draw(graphics, base, sx, sy + AppController.viewOffsetY, flags);
      }

      if ((AppController.paused || AppController.frozen)
            && ((flags & 0x10000000) == 0)) {
         return;
      }

      if ((flags & 0x08000000) != 0) {
         return;
      }

      byte duration = sheet.colorEntries[(sheet.runTable[sequence * 2 + 1]
            + frame) * 4 + 1];

      if (duration == 0) {
         return;
      }

      if (++subFrame >= duration) {
         subFrame = 0;

         if (++frame < sheet.runTable[sequence * 2 ]) {
            return;
         }

         frame = 0;
      }
   }

   private void paintTrail(Graphics graphics) {
      // Draws the laser from emitter to current end, only while on; state 2 and state 1 each
      // alternate between their own two colours every frame.
      if (params[4] == 0) {
         return;
      }

      int sx = posX >> 8;
      int sy = posY >> 8;
      int tx = params[6] >> 8;
      int ty = params[7] >> 8;

      for (ActorSprite p = parent; p != null; p = p.parent) {
         sx += p.posX >> 8;
         sy += p.posY >> 8;
         tx += p.posX >> 8;
         ty += p.posY >> 8;
      }

      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      int colour;

      if (params[4] == 2) {
         colour = (AppController.frameCount % 2 == 0) ? 0xffff0000 : 0xffff7070;
      }
      else {
         colour = (AppController.frameCount % 2 == 0) ? 0xff00ff00 : 0xffffff00;
      }

      directGraphics.setARGBColor(colour);
      graphics.drawLine(sx, sy + AppController.viewOffsetY, tx, ty + AppController.viewOffsetY);
   }

   final void paintMarker(Graphics graphics) {
      // Draws a translucent triangle from 3 pixels right and 7 below the origin to a 12-pixel base
      // 48 pixels down: 36 to 24 pixels toward negative X on frame 0 and toward positive X on
      // frame 2. Frames 1 and 3 draw nothing, the colour switches while params[3] is negative, and
      // fixed pixel limits skip triangles that lie out of view.
      if (frame == 1) {
         return;
      }

      int sx = posX >> 8;
      int sy = posY >> 8;

      for (ActorSprite p = parent; p != null; p = p.parent) {
         sx += p.posX >> 8;
         sy += p.posY >> 8;
      }

      if (sy > 121) {
         return;
      }
      else if (sy < -48) {
         return;
      }
      else {
         int colour = (params[3] >= 0) ? 0xaf7fff7f : 0xafff7f7f;
         DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);

         if (frame == 0) {
            if (sx < -3) {
               return;
            }
            else if (sx > 161) {
               return;
            }
            else {
               directGraphics.fillTriangle(sx + 3, sy + 7 + AppController.viewOffsetY, sx
                     + 3 - 36,
                     sy + 48 + AppController.viewOffsetY, sx + 3 - 24, sy + 48
                           + AppController.viewOffsetY,
                     colour);
            }
         }
         else if (frame == 2) {
            if (sx > 125) {
               return;
            }
            else if (sx < -39) {
               return;
            }
            else {
               directGraphics.fillTriangle(sx + 3, sy + 7 + AppController.viewOffsetY, sx
                     + 3 + 36,
                     sy + 48 + AppController.viewOffsetY, sx + 3 + 24, sy + 48
                           + AppController.viewOffsetY,
                     colour);
            }
         }
      }
   }

   private void paintLine(Graphics graphics) {
      // Draws the bullet as a horizontal line from its position back params[1] pixels, clipped at
      // the start x, in colour params[2].
      int endX = params[0] >> 8;
      int sx = posX >> 8;
      int sy = posY >> 8;

      for (ActorSprite p = parent; p != null; p = p.parent) {
         endX += p.posX >> 8;
         sx += p.posX >> 8;
         sy += p.posY >> 8;
      }

      int stopX;

      if ((flags & 0x01000000) != 0) {
         stopX = sx + params[1];

         if (stopX > endX) {
            stopX = endX;
         }
      }
      else {
         stopX = sx - params[1];

         if (stopX < endX) {
            stopX = endX;
         }
      }

      graphics.setColor(params[2]);
      graphics.drawLine(sx, sy + AppController.viewOffsetY, stopX, sy + AppController.viewOffsetY);
   }

   // ---- wall collision ----

   /**
    * Steps from the given pixel against the current velocity until a free
    * pixel is found. Sets scanDist to the number of steps (0 if none within
    * 16) and dirX/dirY to the step direction on each axis.
    */
   private void scanAround(int tileX, int tileY) {
      if (velX > 0) {
         dirX = -1;
      }
      else if (velX < 0) {
         dirX = 1;
      }
      else {
         dirX = 0;
      }

      if (velY > 0) {
         dirY = -1;
      }
      else if (velY < 0) {
         dirY = 1;
      }
      else {
         dirY = 0;
      }

      scanDist = 1;

      while (scanDist < 16) {
         // Diagonal motion first checks the vertical and then the horizontal step alone, and drops
         // the other axis when one is free.
         if (dirX != 0 && dirY != 0) {
            int tileV = AppController.tileAtPixel(tileX, tileY + scanDist * dirY);

            if (tileV == 0 || tileV != 8 && tileV != -1 && tileV != 15) {
               dirX = 0;
               return;
            }

            int tileH = AppController.tileAtPixel(tileX + scanDist * dirX, tileY);

            if (tileH == 0 || tileH != 8 && tileH != -1 && tileH != 15) {
               dirY = 0;
               return;
            }
         }

         int tileD = AppController.tileAtPixel(tileX + scanDist * dirX,
               tileY + scanDist * dirY);

         // Tiles other than 8, -1 and 15 count as free here.
         if (tileD == 0 || tileD != 8 && tileD != -1 && tileD != 15) {
            return;
         }

         scanDist++;
      }

      // Nothing free within 15 pixels reports 0.
      scanDist = 0;
   }

   /**
    * Pushes the sprite out of the wall it stands in.
    *
    * Returns a bitmask of the push directions:
    *   bit0 (1) = pushed towards positive X
    *   bit1 (2) = pushed towards negative X
    *   bit2 (4) = pushed towards positive Y
    *   bit3 (8) = pushed towards negative Y
    */
   protected final int probeWalls() {
      // Only tiles 8, -1 and 15 cause a push. An upward push (bit 8) zeroes velY, which callers
      // treat as landing; a downward push reverses half of velY, so -1000 becomes 500.
      int tileX = posX >> 8;
      int tileY = posY >> 8;
      int here = AppController.tileAtPixel(tileX, tileY);

      if (here == 0) {
         return 0;
      }

      if (here == 8 || here == -1 || here == 15) {
         scanAround(tileX, tileY);

         if (scanDist == 0) {
            return 0;
         }

         int hits = 0;

         if (dirX == 1) {
            velX = 0;
            posX += scanDist << 8;
            hits |= 1;
         }
         else if (dirX == -1) {
            velX = 0;
            posX -= scanDist << 8;
            hits |= 2;
         }

         if (dirY == 1) {
            velY = -velY / 2;
            posY += scanDist << 8;
            hits |= 4;
         }
         else if (dirY == -1) {
            velY = 0;
            posY -= scanDist << 8;
            hits |= 8;
         }

         return hits;
      }

      return 0;
   }

   /**
    * Wall test used for floors and supports: 8, 10, 12 and 15. Unlike isSolidWall it counts 15 and
    * not -1.
    */
   private static boolean isWall(int code) {
      if (code == 0) {
         return false;
      }

      if (code == 8) {
         return true;
      }

      if (code == 10) {
         return true;
      }

      if (code == 12) {
         return true;
      }

      if (code == 15) {
         return true;
      }

      return false;
   }

   /**
    * Blocking test used for sideways movement and edges: 8, 10, 12 and -1.
    */
   private static boolean isSolidWall(int code) {
      if (code == 0) {
         return false;
      }

      if (code == 8) {
         return true;
      }

      if (code == 10) {
         return true;
      }

      if (code == 12) {
         return true;
      }

      if (code == -1) {
         return true;
      }

      return false;
   }

   /**
    * Raises the actor one pixel at a time while x or x-1 is a wall and returns the pixels climbed,
    * 0 when already free. The loop ends only on a free row.
    */
   private int liftOut() {
      int tileX = posX >> 8;
      int tileY = posY >> 8;
      int lifted = 0;
      int left = AppController.tileAtPixel(tileX - 1, tileY);
      int here = AppController.tileAtPixel(tileX, tileY);

      if (isWall(left) || isWall(here)) {
         do {
            lifted++;
            posY -= 256;
            tileY--;
            int nextLeft = AppController.tileAtPixel(tileX - 1, tileY);
            int nextHere = AppController.tileAtPixel(tileX, tileY);

            if (!isWall(nextLeft) && !isWall(nextHere)) {
               break;
            }
         } while (true);
      }

      return lifted;
   }

   /**
    * stats[3] counts only alerts that start from calm (phase 0 or less). phase is set to 120 only
    * once it has fallen below 60, so repeated alerts early in an alert do not extend it.
    */
   static final void alertWorld() {
      if (phase <= 0) {
         AppController.stats[3 ]++;
      }

      if (phase < 60) {
         phase = 120;
      }
   }
}
