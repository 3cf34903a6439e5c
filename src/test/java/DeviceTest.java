/*
 * Plays mission 6 and checks its devices through the game's actor fields: the pusher a switch
 * moves, the lift and its switch's re-arm delay, the checkpoint that restores both after a death,
 * decorations and the sticky camera. Each test enters the mission through GuardTest.mission, finds
 * actors by type with GuardTest.entity, and moves the player with MissionTest.walkTo or
 * Emulator.hold. Positions are compared in pixels, after the 8 fraction bits of posX and posY are
 * shifted away.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Switches, the lift, the pusher, decorations, checkpoints and the sticky camera, in mission 6. */
public class DeviceTest {

	/**
	 * Dropping the 8 fraction bits means a lift at 175 << 8 reads as 175.
	 */
	static int y(Object actor) {
		return Emulator.getInt(actor, "posY") >> 8;
	}

	/**
	 * The tests read slot 2 of the lift as its motion phase (1 down, 3 at rest, 4 up) and slot 4
	 * of a switch as its re-arm countdown.
	 */
	static int counter(Object actor, int index) {
		return ((int[]) Emulator.get(actor, "counters"))[index];
	}

	@Test
	public void aSwitchMovesThePusherThatBlocksTheWayAndTheLiftCarriesThePlayerDown() throws Exception {
		Emulator e = GuardTest.mission(6);
		Object pusher = GuardTest.entity(e, 2053);
		Object lift = GuardTest.entity(e, 10);
		toPusher(e);
		assertTrue("the pusher blocks the way", MissionTest.x(e) >= 64);
		// FIRE is pressed only once flashMessageType is 1, the prompt that shows while the player
		// stands at the switch.
		e.waitFor("PRESS FIRE", 5, () -> e.getInt("flashMessageType") == 1);
		e.press(Emulator.FIRE);
		assertEquals("ACTIVATED!", 3, e.getInt("flashMessageType"));
		e.waitFor("the pusher to move", 5, () -> Emulator.getInt(pusher, "frameIndex") == 7);
		MissionTest.walkTo(e, 36);
		e.waitFor("the lift to reach the bottom", 10, () -> y(lift) == 175);
		assertEquals("carried down", 175, y(e.get("player")));
		// The timer still at 3 shows that the ride on the lift cost no hit.
		assertEquals(3, Emulator.getInt(e.get("player"), "timer"));
	}

	/** Walks left into the pusher, which stops the player by its switch. */
	static void toPusher(Emulator e) throws Exception {
		// Four holds of four frames each. The pusher stops the walk, so the loop needs no position
		// check.
		for (int i = 0; i < 4; i++) {
			e.hold(Emulator.LEFT, 4);
		}
	}

	@Test
	public void theLiftSwitchWorksAgainOnlyAfterTheLiftHasRested() throws Exception {
		Emulator e = GuardTest.mission(6);
		Object lift = GuardTest.entity(e, 10);
		// entities sorts by posX, so [1] is the second switch of type 9 from the left.
		Object liftSwitch = GuardTest.entities(e, 9)[1];
		MissionTest.walkTo(e, 84);
		e.press(Emulator.FIRE);
		assertEquals("moving down", 1, counter(lift, 2));
		// Using the switch sets its counter 4 to 25. While the counter is above 0 a second FIRE
		// leaves the lift's phase unchanged.
		assertEquals(25, counter(liftSwitch, 4));
		e.press(Emulator.FIRE);
		assertEquals("the switch ignores a use while the lift moves", 1, counter(lift, 2));
		e.waitFor("the lift to rest", 10, () -> counter(lift, 2) == 3);
		assertTrue(counter(liftSwitch, 4) > 0);
		e.waitFor("the switch to re-arm", 10, () -> counter(liftSwitch, 4) == 0);
		e.press(Emulator.FIRE);
		assertEquals("moving up", 4, counter(lift, 2));
	}

	@Test
	public void theCheckpointKeepsTheLiftHeightAndThePusherFrameForTheRespawn() throws Exception {
		Emulator e = GuardTest.mission(6);
		toPusher(e);
		e.press(Emulator.FIRE);
		Object lift = GuardTest.entity(e, 10);
		MissionTest.walkTo(e, 84);
		e.press(Emulator.FIRE);
		e.waitFor("the lift at the bottom", 10, () -> y(lift) == 175);
		MissionTest.walkTo(e, 144);
		// Steps left until the player drops below y 63, at most 30 times, starting the fall onto
		// the lift.
		for (int i = 0; i < 30 && y(e.get("player")) == 63; i++) {
			e.hold(Emulator.LEFT, 4);
		}
		// Stat 4 counts the agents lost. failAnimStep back at 0 marks the respawn.
		e.waitFor("the deadly fall onto the lift", 20, () -> GuardTest.stat(e, 4) == 1 && e.getInt("failAnimStep") == 0);
		e.frames(3);
		assertEquals("back at the checkpoint", 140, MissionTest.x(e));
		// The lift and the pusher are looked up again after the respawn. The lift is still at the
		// bottom and the pusher still at frame 7.
		assertEquals(175, y(GuardTest.entity(e, 10)));
		assertEquals(7, Emulator.getInt(GuardTest.entity(e, 2053), "frameIndex"));
	}

	@Test
	public void decorationsAreDrawnIntoTheMapOrPlayTheirSequence() throws Exception {
		Emulator e = GuardTest.mission(6);
		int drawn = 0;
		for (Object o : (Object[]) e.get("overlayEntities")) {
			// Type 12 entries in overlayEntities are counted as the decorations drawn into the
			// map. The one found in entities plays sequence 1 instead.
			if (o != null && Emulator.getInt(o, "type") == 12) {
				drawn++;
			}
		}
		assertEquals("four drawn into the map layer", 4, drawn);
		Object live = GuardTest.entity(e, 12);
		assertEquals(1, Emulator.getInt(live, "sequence"));
		MissionTest.walkTo(e, 172);
		int frame = Emulator.getInt(live, "frameIndex");
		// The frame is read once the player is at 172, so any change within 5 s shows the sequence
		// running.
		e.waitFor("the live decoration to animate", 5, () -> Emulator.getInt(live, "frameIndex") != frame);
	}

	@Test
	public void theStickyCameraShowsTheRemoteViewMovesWithTheArrowsAndGoesBack() throws Exception {
		Emulator e = GuardTest.mission(6);
		int x = MissionTest.x(e);
		// Key code 48 is the MIDP code for the 0 key. Holding it turns the sticky camera on here
		// and off again below.
		e.hold(48, 2);
		assertTrue((Boolean) e.get("stickyCameraActive"));
		int target = e.getInt("stickyTargetX");
		e.hold(Emulator.RIGHT, 2);
		// While the camera is active, RIGHT pans the view and lowers stickyTargetX, and the
		// player's x does not change.
		assertTrue("the view moves right", e.getInt("stickyTargetX") < target);
		assertEquals("the player stays", x, MissionTest.x(e));
		e.frames(8);
		e.hold(48, 2);
		assertTrue(!(Boolean) e.get("stickyCameraActive"));
	}
}
