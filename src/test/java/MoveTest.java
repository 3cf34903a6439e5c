/*
 * Puts the player through the moves on mission 2's course and checks each one by state, sequence,
 * contact bits and position. holdUntil keeps a key down until a condition holds, unlike
 * Emulator.hold, which holds for a fixed number of frames, so moves of unknown length finish
 * before the release. Positions are in pixels, taken from the fixed-point fields shifted right by
 * 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's moves, on the course of mission 2. */
public class MoveTest {

	static Object player(Emulator e) {
		return e.get("player");
	}

	static int y(Emulator e) {
		return Emulator.getInt(player(e), "posY") >> 8;
	}

	static int state(Emulator e) {
		return Emulator.getInt(player(e), "state");
	}

	/**
	 * Bit 0 of contactFlags is set while crouched.
	 */
	static boolean crouched(Emulator e) {
		return (Emulator.getInt(player(e), "contactFlags") & 1) != 0;
	}

	/**
	 * Bit 2 (value 4) of contactFlags is set while hanging.
	 */
	static boolean hanging(Emulator e) {
		return (Emulator.getInt(player(e), "contactFlags") & 4) != 0;
	}

	/** Presses a key and keeps it down until the condition holds. */
	static void holdUntil(Emulator e, int key, String what, java.util.function.BooleanSupplier condition) throws Exception {
		// The key goes down without waiting for the input lock. The condition gets 5 s, and 4
		// frames run after the release.
		e.display().keyPressed(key);
		e.waitFor(what, 5, condition);
		e.display().keyReleased(key);
		e.frames(4);
	}

	@Test
	public void walkRunTurnHopCrawlHangClimbJumpHatchLadderShimmyAndFall() throws Exception {
		Emulator e = GuardTest.mission(2);
		MissionTest.walkTo(e, 140);
		// Holding RIGHT turns the walk into a run (state 2), and LEFT then sets the facing bit.
		holdUntil(e, Emulator.RIGHT, "a run", () -> state(e) == 2);
		holdUntil(e, Emulator.LEFT, "a turn", () -> (Emulator.getInt(player(e), "flags") & 0x1000000) != 0);
		MissionTest.walkTo(e, 160);
		// The walk toward 160 stops at 156 against the low ceiling.
		assertEquals("the low ceiling stops the walk", 156, MissionTest.x(e));
		// UP under the ceiling only hops (sequence 1), and the player stays at y 63.
		holdUntil(e, Emulator.UP, "a hop against the ceiling", () -> Emulator.getInt(player(e), "sequence") == 1);
		assertEquals(63, y(e));
		e.waitFor("the hop to end", 5, () -> state(e) == 0);
		// DOWN crouches, and the crouched walk passes under the ceiling to 204.
		e.press(Emulator.DOWN);
		assertTrue("crouched", crouched(e));
		MissionTest.walkTo(e, 204);
		assertEquals("crawled under the ceiling", 204, MissionTest.x(e));
		e.press(Emulator.UP);
		// Holding UP grabs the ledge corner (state 6), then climbs onto the block at y 31.
		holdUntil(e, Emulator.UP, "the grab of the ledge corner", () -> state(e) == 6);
		holdUntil(e, Emulator.UP, "the climb onto the block", () -> y(e) == 31);
		MissionTest.walkTo(e, 252);
		// Stepping down from the block to y 63 keeps the timer at 3, so it costs no hit.
		assertEquals("down from the block unhurt", 63, y(e));
		assertEquals(3, Emulator.getInt(player(e), "timer"));
		e.press(Emulator.UP);
		holdUntil(e, Emulator.UP, "a jump", () -> y(e) < 60);
		e.waitFor("the landing", 5, () -> state(e) == 0 && y(e) == 63);
		MissionTest.walkTo(e, 276);
		e.press(Emulator.DOWN);
		// DOWN over the hatch at 276 drops onto the ladder (state 14). Holding DOWN reaches the
		// room at y 111, and UP climbs back to y 63.
		holdUntil(e, Emulator.DOWN, "the drop through the hatch onto the ladder", () -> state(e) == 14);
		holdUntil(e, Emulator.DOWN, "the room below", () -> y(e) == 111);
		holdUntil(e, Emulator.UP, "the ladder", () -> state(e) == 14);
		holdUntil(e, Emulator.UP, "the top of the ladder", () -> y(e) == 63 && state(e) != 14);
		MissionTest.walkTo(e, 324);
		// UP at 324 catches the bar, and holding RIGHT shimmies past 380 while the player is still
		// hanging.
		holdUntil(e, Emulator.UP, "hanging from the bar", () -> hanging(e));
		holdUntil(e, Emulator.RIGHT, "the shimmy along the bar over the drop", () -> MissionTest.x(e) > 380);
		assertTrue(hanging(e));
		// DOWN lets go: the 64 px drop from 63 to 127 costs one hit, taking the timer from 3 to 2.
		e.press(Emulator.DOWN);
		e.waitFor("the landing 64 px below", 5, () -> y(e) == 127);
		e.waitFor("the hit that the fall costs", 5, () -> Emulator.getInt(player(e), "timer") == 2);
	}

	@Test
	public void aFallThatCostsTheLastHitKillsAtOnceWithNoStunBefore() throws Exception {
		Emulator e = GuardTest.mission(2);
		e.soft(true);
		e.waitForScreen(MissionTest.PAUSE, 5);
		e.frames(2);
		// A timer of 1 leaves one hit. posX is set to 340 px in fixed point, just before the drop.
		Emulator.set(player(e), "timer", (short) 1);
		Emulator.set(player(e), "posX", 340 << 8);
		e.press(Emulator.FIRE);
		e.waitForScreen(MissionTest.PLAY, 5);
		e.waitForInput();
		e.display().keyPressed(Emulator.RIGHT);
		// The test treats state 11 as the stun and state 17 as dying. The assert shows the fall
		// went straight to 17.
		e.waitFor("the landing 64 px below", 10, () -> state(e) == 11 || state(e) == 17);
		e.display().keyReleased(Emulator.RIGHT);
		assertEquals("dying, not stunned", 17, state(e));
		assertEquals(127, y(e));
	}
}
