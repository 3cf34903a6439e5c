/*
 * Plays mission 5 (and mission 3 for the grenade count) in the emulator and checks how the flash
 * grenade, lasers, camera, turret, mine and hiding niches respond. Each test builds its own
 * emulator, so no state carries from one test to the next. The tests move the player with walkTo
 * and key holds, then poll values with waitFor. The helpers phase and counter read the alarm phase
 * and one slot of an actor's counters array. passLaser waits out one on-off cycle of the first
 * laser before walking past it, so it must run while the player is still left of that laser.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The flash grenade and the security devices: camera, laser, turret, mine and door. */
public class SecurityTest {

	/**
	 * The alarm phase is above zero while the alarm runs and counts down each frame, as the laser
	 * test checks.
	 */
	static int phase(Emulator e) {
		return ((Number) e.get("Actor", "phase")).intValue();
	}

	/**
	 * The index is not checked, so a slot past the end of the array throws and fails the test.
	 */
	static int counter(Object actor, int index) {
		return ((int[]) Emulator.get(actor, "counters"))[index];
	}

	@Test
	public void aFlashGrenadeStunsTheGuardNearItAndSwitchesOffLaserAndCamera() throws Exception {
		Emulator e = GuardTest.mission(5);
		Object player = e.get("player");
		// Counter slot 4 of the player holds the grenade stock.
		assertEquals("three grenades from mission 4 on", 3, counter(player, 4));
		Object camera = GuardTest.entity(e, 8);
		Object laser = GuardTest.entities(e, 7)[1];
		Object guard = GuardTest.entity(e, 7170);
		// passLaser stops at 240, so the walk on to 244 is short and puts the grenade in reach of
		// the camera, the laser and the guard.
		passLaser(e);
		MissionTest.walkTo(e, 244);
		e.hold(55, 1);
		assertTrue("the fuse bar runs", e.getInt("grenadeFuse") > 0);
		assertNotNull("the grenade is thrown", e.get("grenade"));
		// The throw takes one grenade from the stock, so 3 becomes 2.
		assertEquals(2, counter(player, 4));
		e.waitFor("the flash", 5, () -> counter(camera, 3) == -100);
		assertEquals("the laser is off", -100, counter(laser, 5));
		assertEquals("the guard is stunned", 21, GuardTest.state(guard));
	}

	@Test
	public void aTurretFiresBurstsAtThePlayerAndAFlashGrenadeDestroysIt() throws Exception {
		Emulator e = GuardTest.mission(5);
		Object turret = GuardTest.entities(e, 3076)[1];
		passLaser(e);
		MissionTest.walkTo(e, 244);
		e.hold(55, 1);
		e.frames(25);
		// The loop takes at most 20 steps of 4 frames right and stops as soon as the turret is in
		// state 34.
		for (int i = 0; i < 20 && GuardTest.state(turret) != 34; i++) {
			e.hold(Emulator.RIGHT, 4);
		}
		assertEquals("the burst", 34, GuardTest.state(turret));
		e.hold(57, 1);
		e.waitFor("the flash to destroy the turret", 5, () -> GuardTest.state(turret) == 30);
	}

	/** Waits for the first laser to switch off, then walks past it. */
	static void passLaser(Emulator e) throws Exception {
		Object laser = GuardTest.entity(e, 7);
		MissionTest.walkTo(e, 212);
		// Waiting for on and then off makes the walk start at the beginning of an off period
		// rather than near its end.
		e.waitFor("the laser to switch on", 10, () -> counter(laser, 4) != 0);
		e.waitFor("the laser to switch off", 10, () -> counter(laser, 4) == 0);
		MissionTest.walkTo(e, 240);
	}

	@Test
	public void onTheFirstMissionsARecruitHasNoGrenades() throws Exception {
		Emulator e = GuardTest.mission(3);
		e.hold(55, 1);
		assertEquals(0, e.getInt("grenadeFuse"));
		assertEquals(0, counter(e.get("player"), 4));
	}

	@Test
	public void theLaserBeamStopsAtThePlayerAndRaisesTheAlarmThatTheHudShows() throws Exception {
		Emulator e = GuardTest.mission(5);
		Object laser = GuardTest.entity(e, 7);
		MissionTest.walkTo(e, 228);
		e.waitFor("the beam to trip", 10, () -> counter(laser, 4) == 2);
		// The test reads a value in slot 7 below 63 << 8 (16128) as the beam stopping short at the
		// player.
		assertTrue("the beam ends at the player", counter(laser, 7) < 63 << 8);
		assertTrue(phase(e) > 0);
		int phase = phase(e);
		// After three frames the phase must have fallen below the value just saved.
		e.frames(3);
		assertTrue("the alarm bar runs down", phase(e) < phase);
	}

	@Test
	public void theCameraConeRaisesTheAlarm() throws Exception {
		Emulator e = GuardTest.mission(5);
		passLaser(e);
		// passLaser leaves the alarm off, so any later rise comes from the camera.
		assertEquals(0, phase(e));
		MissionTest.walkTo(e, 260);
		e.waitFor("the camera to see the player", 10, () -> phase(e) > 0);
	}

	@Test
	public void theMineKillsThePlayerWhoTouchesIt() throws Exception {
		Emulator e = GuardTest.mission(5);
		Object mine = GuardTest.entity(e, 6);
		assertEquals("armed once the player is near", 2, Emulator.getInt(mine, "sequence"));
		for (int i = 0; i < 3; i++) {
			e.hold(Emulator.LEFT, 2);
		}
		e.waitFor("the agent lost", 10, () -> GuardTest.stat(e, 4) >= 1);
	}

	@Test
	public void aNicheHidesThePlayerFromTheLaserAndTheCameraUntilAMoveKeyLeavesIt() throws Exception {
		Emulator e = GuardTest.mission(5);
		Object player = e.get("player");
		Object laser = GuardTest.entity(e, 7);
		MissionTest.walkTo(e, 212);
		e.waitFor("the laser to switch on", 10, () -> counter(laser, 4) != 0);
		e.waitFor("the laser to switch off", 10, () -> counter(laser, 4) == 0);
		MissionTest.walkTo(e, 228);
		e.press(Emulator.UP);
		assertEquals("hidden", 13, GuardTest.state(player));
		e.waitFor("the laser to switch on", 10, () -> counter(laser, 4) == 1);
		e.frames(20);
		// After 20 frames the laser is still in state 1 and has not moved to the tripped state 2.
		assertEquals("the beam passes the hidden player", 1, counter(laser, 4));
		assertEquals(0, phase(e));
		e.waitFor("the laser to switch off", 10, () -> counter(laser, 4) == 0);
		e.press(Emulator.RIGHT);
		assertTrue("a move key leaves the niche", GuardTest.state(player) != 13);
		MissionTest.walkTo(e, 260);
		e.press(Emulator.UP);
		assertEquals(13, GuardTest.state(player));
		e.frames(70);
		assertEquals("the camera's sweep misses the hidden player", 0, phase(e));
	}
}
