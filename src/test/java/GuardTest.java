/*
 * Plays missions 3 and 4 to check guard behaviour through actor states and counters. The cases are
 * patrol, aiming and shots, the alarm and the guard a door sends out, stunning and downing with
 * the gun, holding a guard to open the retinal scanner, knocking one out and throwing one off a
 * ledge. mission() reaches a mission without playing the earlier ones, and the entity helpers
 * search GameScreen.entities by type. The stats array is read by index: the tests treat 0 as
 * bullets fired, 1 as guards killed, 2 as knock-outs, 3 as rising with the alarm and 4 as agents
 * lost.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Guards, shooting and holding a guard, in play. */
public class GuardTest {
	/** Continues into a mission as a saved game that reached it would. */
	static Emulator mission(int number) throws Exception {
		Emulator e = MenuTest.toMenu();
		// UP from New Game (index 1) selects Continue (index 0), which starts the mission held in
		// missionNumber.
		e.press(Emulator.UP);
		// Both fields are set before play presses FIRE. The first unlockedMissions slot is raised
		// to the same number so that the mission counts as reached.
		Emulator.setStatic(e, "missionNumber", number);
		((int[]) e.get("unlockedMissions"))[0] = number;
		MissionTest.play(e);
		return e;
	}

	/** The first entity of the given type in the mission. */
	static Object entity(Emulator e, int type) {
		return entities(e, type)[0];
	}

	/** The entities of the given type, left to right. */
	static Object[] entities(Emulator e, int type) {
		java.util.List<Object> found = new java.util.ArrayList<>();
		for (Object o : (Object[]) e.get("entities")) {
			if (o != null && Emulator.getInt(o, "type") == type) {
				found.add(o);
			}
		}
		// Sorting by posX makes index 0 the leftmost actor, so indexes such as [1] always name the
		// same actor.
		found.sort(java.util.Comparator.comparingInt(o -> Emulator.getInt(o, "posX")));
		// An empty result fails here with the type in the message, instead of as an index error in
		// entity().
		if (found.isEmpty()) {
			throw new AssertionError("no entity of type " + type);
		}
		return found.toArray();
	}

	static int state(Object actor) {
		return Emulator.getInt(actor, "state");
	}

	static long stat(Emulator e, int index) {
		return ((long[]) e.get("stats"))[index];
	}

	@Test
	public void aGuardPatrolsSpotsThePlayerAimsShootsAndRaisesTheAlarm() throws Exception {
		Emulator e = mission(4);
		Object guard = entity(e, 7170);
		// The guard's x is taken only after the walk to 164, so the patrol check measures his
		// movement from there.
		MissionTest.walkTo(e, 164);
		int x = Emulator.getInt(guard, "posX");
		e.waitFor("the guard to patrol", 10, () -> Emulator.getInt(guard, "posX") != x);
		// State 19 is aiming. The guard's linked actor is then the bubble over him, which uses
		// Sprite.instances[6] with sequence 2.
		e.waitFor("the guard to aim", 20, () -> state(guard) == 19);
		Object bubble = Emulator.get(guard, "linked");
		assertEquals("the bubble over the guard", 6, indexOf(e, Emulator.get(bubble, "sprite")));
		assertEquals("suspicious", 2, Emulator.getInt(bubble, "sequence"));
		Object player = e.get("player");
		// The player's timer falling below 3 means a shot has hit.
		e.waitFor("a shot to hit", 20, () -> Emulator.getInt(player, "timer") < 3);
		// After a hit the player must be back in state 0 before UP works. The loop tries up to
		// five times to reach state 13, hidden in the niche.
		for (int i = 0; i < 5 && state(player) != 13; i++) {
			e.waitFor("the player to recover", 5, () -> state(player) == 0);
			e.press(Emulator.UP);
		}
		assertEquals("hidden in the niche at " + (Emulator.getInt(player, "posX") >> 8) + " timer " + Emulator.getInt(player, "timer"), 13, state(player));
		e.waitFor("the alarm", 20, () -> stat(e, 3) > 0);
		// A second actor of type 7170 shows that the alarm has sent out another guard.
		e.waitFor("the door to send out a guard", 10, () -> entities(e, 7170).length == 2);
	}

	/**
	 * Compares by reference, because the bubble holds the Sprite object itself. Returns -1 when
	 * the sprite is not found.
	 */
	static int indexOf(Emulator e, Object sprite) {
		Object[] sprites = (Object[]) e.get("Sprite", "instances");
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] == sprite) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void shotsStunThenDownAGuardAndTheDebriefingCountsThem() throws Exception {
		Emulator e = mission(4);
		shootDownTheFirstGuard(e);
		assertEquals("guards killed", 1, stat(e, 1));
		assertTrue("bullets fired", stat(e, 0) >= 2);
	}

	static void shootDownTheFirstGuard(Emulator e) throws Exception {
		Object guard = entity(e, 7170);
		MissionTest.walkTo(e, 172);
		// Fires, then waits 4 frames, for at most 30 shots, until the guard reaches state 30. The
		// earlier shots only stun him.
		for (int i = 0; i < 30 && state(guard) != 30; i++) {
			e.press(Emulator.FIRE);
			e.frames(4);
		}
		assertEquals("the guard is down", 30, state(guard));
	}

	@Test
	public void theOtherGuardTypeAlsoLooksBehindHimWhileAiming() throws Exception {
		Emulator e = mission(4);
		shootDownTheFirstGuard(e);
		Object guard = entity(e, 7171);
		MissionTest.walkTo(e, 340);
		assertTrue("the alarm runs", SecurityTest.phase(e) > 0);
		// The first guard's alarm is still running, and the second guard attacks with state 20.
		e.waitFor("the attack", 10, () -> state(guard) == 20);
		Object player = e.get("player");
		MoveTest.holdUntil(e, Emulator.RIGHT, "a run past him to the niche", () -> MissionTest.x(e) >= 416);
		for (int i = 0; i < 5 && state(player) != 13; i++) {
			e.waitFor("the player to recover", 5, () -> state(player) == 0);
			e.press(Emulator.UP);
		}
		assertEquals("hidden behind him", 13, state(player));
		e.waitFor("aiming, with the player out of sight", 10, () -> state(guard) == 19);
		// Bit 0x1000000 of flags is the facing bit that MoveTest's turn also checks.
		assertTrue("facing away from the player", (Emulator.getInt(guard, "flags") & 0x1000000) != 0);
		e.press(Emulator.RIGHT);
		// A step right while he faces away drives his counter 5 above 0 within 2 s.
		e.waitFor("a sighting behind him", 2, () -> ((int[]) Emulator.get(guard, "counters"))[5] > 0);
	}

	@Test
	public void aHeldGuardOpensTheRetinalScannerIsKnockedOutAndAnotherIsThrownOffALedge() throws Exception {
		Emulator e = mission(3);
		Object[] guards = entities(e, 7171);
		Object player = e.get("player");
		Object pusher = entity(e, 2053);
		MissionTest.walkTo(e, 156);
		// FIRE beside an idle guard grabs him: the player goes to state 25 and the guard to state
		// 21.
		e.press(Emulator.FIRE);
		assertEquals("holding", 25, state(player));
		assertEquals(21, state(guards[0]));
		MissionTest.walkTo(e, 196);
		// While held, the guard stays 6 px to the right of the player.
		assertEquals("the guard walks in front", MissionTest.x(e) + 6, Emulator.getInt(guards[0], "posX") >> 8);
		e.waitFor("RETINAL SCANNER", 5, () -> e.getInt("flashMessageType") == 2);
		e.press(Emulator.FIRE);
		// With a guard held, the scanner moves the pusher to frame 7 and no alarm starts.
		e.waitFor("the pusher to move", 5, () -> Emulator.getInt(pusher, "frameIndex") == 7);
		assertEquals("no alarm", 0, SecurityTest.phase(e));
		e.press(Emulator.FIRE);
		assertEquals("knocked out", 13, Emulator.getInt(guards[0], "sequence"));
		assertEquals(1, stat(e, 2));
		MissionTest.walkTo(e, 252);
		e.press(Emulator.FIRE);
		assertEquals(25, state(player));
		// Two steps right with the second guard held push him off the ledge. He lands at y 95 and
		// counts as killed.
		e.hold(Emulator.RIGHT, 2);
		e.hold(Emulator.RIGHT, 2);
		e.waitFor("the guard to land below", 5, () -> state(guards[1]) == 30);
		assertEquals(95, Emulator.getInt(guards[1], "posY") >> 8);
		assertEquals("guards killed", 1, stat(e, 1));
	}

	@Test
	public void theRetinalScannerWithoutAGuardRaisesTheAlarmAndThenStaysLocked() throws Exception {
		Emulator e = mission(3);
		Object pusher = entity(e, 2053);
		MissionTest.walkTo(e, 196);
		// Used with no guard held, the scanner starts the alarm, then shows message 4.
		e.press(Emulator.FIRE);
		e.waitFor("the alarm", 5, () -> SecurityTest.phase(e) > 0);
		e.waitFor("ALARM! SCANNER LOCKED!", 5, () -> e.getInt("flashMessageType") == 4);
		MissionTest.walkTo(e, 180);
		// The test returns to the idle guard at 156 to show that a held guard no longer opens the
		// scanner.
		MissionTest.walkTo(e, 156);
		e.press(Emulator.FIRE);
		assertEquals("the idle guard is held", 25, state(e.get("player")));
		MissionTest.walkTo(e, 196);
		e.press(Emulator.FIRE);
		e.frames(8);
		assertEquals("the way stays barred", 0, Emulator.getInt(pusher, "frameIndex"));
	}
}
