/*
 * Follows a player through whole missions and checks each step: New Game or Continue into the
 * briefing and play, the exit and the debriefing, a death and the respawn, pausing by soft key, by
 * pauseApp or by another screen, hint zones, and the reward after mission 6. The static helpers
 * play, walkTo, finish and x are shared with the other test classes. walkTo closes any hint box it
 * meets, so callers can cross a map without knowing where the hints are. Progress is saved to the
 * file record store, and one test reads it back after a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The way through the missions: start, briefing, play, exit, death, pause, hints, reward. */
public class MissionTest {
	/**
	 * Values of GameScreen.screenState.
	 */
	static final int PLAY = 0, MENU = 4, PAUSE = 5, BRIEFING = 9, DEBRIEFING = 10,
			REWARD = 17, HINT = 18;

	/** From the main menu, New Game (or Continue) into play, through the briefing pages. */
	static void play(Emulator e) throws Exception {
		// FIRE on the selected menu item starts the mission, and each later FIRE turns a briefing
		// page until play begins.
		e.press(Emulator.FIRE);
		e.waitForScreen(BRIEFING, 20);
		// The loop runs until the screen changes, so it works whatever the number of briefing
		// pages.
		while (e.getInt("screenState") == BRIEFING) {
			e.press(Emulator.FIRE);
		}
		e.waitForScreen(PLAY, 10);
		e.frames(3);
	}

	static int x(Emulator e) {
		// The player's posX in pixels, with its 8 fraction bits dropped.
		return Emulator.getInt(e.get("player"), "posX") >> 8;
	}

	/**
	 * Walks while the player is left of x (or right of it, walking left), closing the hints met on
	 * the way.
	 */
	static void walkTo(Emulator e, int x) throws Exception {
		// The direction is fixed at the start, and the loop ends once the player is past x, so the
		// player may stop a few pixels beyond it.
		int key = x > x(e) ? Emulator.RIGHT : Emulator.LEFT;
		// At most 60 steps of four frames. A player blocked by a wall or the pusher simply stops
		// short.
		for (int i = 0; i < 60 && (key == Emulator.RIGHT ? x(e) < x : x(e) > x); i++) {
			// A hint box runs 5 frames before FIRE closes it. Any other screen besides play, such
			// as a death or the debriefing, ends the walk at once.
			if (e.getInt("screenState") == HINT) {
				e.frames(5);
				e.press(Emulator.FIRE);
				e.waitForScreen(PLAY, 5);
			} else if (e.getInt("screenState") != PLAY) {
				return;
			}
			e.hold(key, 4);
		}
	}

	/** Walks to the exit on the right and waits for the debriefing. */
	static void finish(Emulator e) throws Exception {
		// mapWidth tiles times 16 px lies past the right edge, so the walk can only end at the
		// exit.
		walkTo(e, e.getInt("mapWidth") * 16);
		e.waitForScreen(DEBRIEFING, 10);
		e.frames(3);
	}

	static String briefing(Emulator e) throws Exception {
		// briefingBaseIndex points at the first line of the current briefing in briefingLines.
		return ((String[]) e.get("briefingLines"))[e.getInt("briefingBaseIndex")];
	}

	@Test
	public void newGameLoadsMissionOneShowsItsBriefingThenPlay() throws Exception {
		Emulator e = MenuTest.toMenu();
		e.press(Emulator.FIRE);
		e.waitForScreen(BRIEFING, 20);
		assertEquals(1, e.getInt("missionNumber"));
		assertTrue(briefing(e), briefing(e).contains("Mission 1"));
		e.press(Emulator.FIRE);
		// The first FIRE turns to the second page, and the next one enters play.
		assertEquals("the second page", 1, e.getInt("briefingProgress"));
		e.press(Emulator.FIRE);
		e.waitForScreen(PLAY, 10);
		e.frames(3);
		assertEquals("Menu", MenuTest.label(e, false));
		assertEquals("the player starts at x 72, on the floor", 76, x(e));
		assertEquals(63, Emulator.getInt(e.get("player"), "posY") >> 8);
		// hudDirty is false once the HUD has been drawn.
		assertFalse("the HUD is drawn", (Boolean) e.get("hudDirty"));
	}

	@Test
	public void reachingTheExitUnlocksAndSavesTheNextMissionThenTheDebriefingContinuesToIt() throws Exception {
		Emulator e = MenuTest.toMenu();
		play(e);
		// Walking to x 240 reaches mission 1's exit.
		walkTo(e, 240);
		e.waitForScreen(DEBRIEFING, 10);
		// Reaching the exit already sets both the first unlockedMissions slot and missionNumber to
		// 2.
		assertEquals(2, ((int[]) e.get("unlockedMissions"))[0]);
		assertEquals(2, e.getInt("missionNumber"));
		assertEquals("Menu", MenuTest.label(e, true));
		assertEquals("Continue", MenuTest.label(e, false));
		assertTrue("the play time is counted", ((long[]) e.get("stats"))[5] > 1000);
		// Continue, the right soft key, goes on to the next mission's briefing.
		e.soft(false);
		e.waitForScreen(BRIEFING, 20);
		assertTrue(briefing(e), briefing(e).contains("Mission 2"));
	}

	@Test
	public void continueResumesTheSavedMissionAfterTheEmulatorStartsAgain() throws Exception {
		Emulator e = MenuTest.toMenu();
		play(e);
		finish(e);
		// Menu, the left soft key, returns to the main menu. Two UPs from there reach Exit, which
		// saves and ends the MIDlet.
		e.soft(true);
		e.waitForScreen(MENU, 5);
		assertEquals(0, e.getInt("subState"));
		e.press(Emulator.UP);
		e.press(Emulator.UP);
		e.press(Emulator.FIRE);
		e.waitFor("the MIDlet to end", 10, e::ended);

		Emulator again = Emulator.restart();
		again.waitForScreen(MENU, 60);
		// With a saved mission, the menu starts with Continue selected.
		assertEquals("Continue is chosen", 0, again.getInt("menuIndex"));
		play(again);
		assertEquals(2, again.getInt("missionNumber"));
		assertTrue(((String[]) again.get("briefingLines"))[2].contains("EXIT"));
	}

	@Test
	public void withTwoMissionsUnlockedNewGameOffersStartTheMissionNumberAndBack() throws Exception {
		Emulator e = MenuTest.toMenu();
		((int[]) e.get("unlockedMissions"))[0] = 2;
		// With two missions unlocked, New Game opens the level choice (subState 4) instead of the
		// briefing.
		e.press(Emulator.FIRE);
		assertEquals("Choose level", 4, e.getInt("subState"));
		e.press(Emulator.DOWN);
		assertEquals(1, e.getInt("levelSelectIndex"));
		// On the mission item, RIGHT raises missionNumber and LEFT lowers it, within 1 and the
		// number of unlocked missions.
		e.press(Emulator.RIGHT);
		assertEquals(2, e.getInt("missionNumber"));
		e.press(Emulator.RIGHT);
		assertEquals("no further than the missions unlocked", 2, e.getInt("missionNumber"));
		e.press(Emulator.LEFT);
		e.press(Emulator.LEFT);
		assertEquals(1, e.getInt("missionNumber"));
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertEquals("Back", 0, e.getInt("subState"));
		e.press(Emulator.FIRE);
		// These keys assume that the choice reopens on Back (2): UP reaches the mission item,
		// RIGHT sets mission 2, and UP reaches Start.
		e.press(Emulator.UP);
		e.press(Emulator.RIGHT);
		e.press(Emulator.UP);
		e.press(Emulator.FIRE);
		e.waitForScreen(BRIEFING, 20);
		assertTrue(briefing(e), briefing(e).contains("Mission 2"));
	}

	@Test
	public void aDeadlyFallFailsTheMissionCountsTheAgentLostAndRespawnsAtTheCheckpoint() throws Exception {
		Emulator e = MenuTest.toMenu();
		play(e);
		walkTo(e, 144);
		// checkpointX keeps 8 fraction bits, so 136 reads as 136 << 8. The respawn puts the player
		// at x 140.
		assertEquals("the checkpoint is taken", 136 << 8, e.getInt("checkpointX"));
		walkTo(e, 56);
		// From x 56, walking on left for 8 frames makes the deadly fall.
		e.hold(Emulator.LEFT, 8);
		// failAnimStep above 1 means the failure animation is running. stats[4] counts the agents
		// lost.
		e.waitFor("MISSION FAILED", 10, () -> e.getInt("failAnimStep") > 1);
		assertEquals(1, ((long[]) e.get("stats"))[4]);
		e.waitFor("the respawn", 10, () -> e.getInt("failAnimStep") == 0);
		e.frames(3);
		assertEquals("back at the checkpoint", 140, x(e));
		assertEquals(3, Emulator.getInt(e.get("player"), "timer"));
	}

	@Test
	public void eitherSoftKeyPausesAndThePauseMenuSwitchesSoundAndHintsResumesAndLeaves() throws Exception {
		Emulator e = MenuTest.toMenu();
		play(e);
		// Either soft key pauses: the left one here, the right one below.
		e.soft(true);
		e.waitForScreen(PAUSE, 5);
		e.frames(2);
		assertEquals("Resume", 0, e.getInt("menuIndex"));
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertFalse((Boolean) e.get("soundEnabled"));
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertFalse((Boolean) e.get("hintsEnabled"));
		e.press(Emulator.UP);
		e.press(Emulator.UP);
		e.press(Emulator.FIRE);
		e.waitForScreen(PLAY, 5);
		e.soft(false);
		e.waitForScreen(PAUSE, 5);
		e.frames(2);
		// From Resume, two UPs wrap round to the item that leaves for the main menu.
		e.press(Emulator.UP);
		e.press(Emulator.UP);
		e.press(Emulator.FIRE);
		e.waitForScreen(MENU, 5);

		play(e);
		// pauseApp from the platform moves the game to PAUSE. After startApp it shows again, and
		// FIRE resumes play.
		MIDletBridge.getMIDletAccess(e.midlet).pauseApp();
		e.waitForScreen(PAUSE, 5);
		MIDletBridge.getMIDletAccess(e.midlet).startApp();
		e.waitFor("the game to show", 5, () -> !(Boolean) e.get("hidden"));
		e.frames(2);
		e.press(Emulator.FIRE);
		e.waitForScreen(PLAY, 5);
		// Another screen taking the display also pauses the game, which then makes itself current
		// again without the test.
		e.display().setCurrent(new Form("call"));
		e.waitForScreen(PAUSE, 5);
		e.waitFor("the game to show itself again", 5, () -> e.display().getCurrent() == e.get("instance") && !(Boolean) e.get("hidden"));
		e.frames(2);
		e.press(Emulator.FIRE);
		e.waitForScreen(PLAY, 5);
	}

	@Test
	public void aHintZoneOpensItsHintWhileHintsAreOnAndAKeyClosesIt() throws Exception {
		Emulator e = MenuTest.toMenu();
		play(e);
		// Walks right in four-frame steps, at most 20, until a hint box interrupts play.
		for (int i = 0; i < 20 && e.getInt("screenState") == PLAY; i++) {
			e.hold(Emulator.RIGHT, 4);
		}
		assertEquals("the hint box", HINT, e.getInt("screenState"));
		// hintTextIndex selects the hint's text in briefingLines.
		assertEquals("THE EXIT IS ON\nTHE RIGHT.", ((String[]) e.get("briefingLines"))[e.getInt("hintTextIndex")]);
		e.frames(5);
		e.press(Emulator.FIRE);
		e.waitForScreen(PLAY, 5);

		// A second emulator with hints off: Options, DOWN to the hints item, FIRE, two DOWNs to
		// Back, FIRE, then UP to New Game.
		Emulator off = MenuTest.toMenu();
		off.press(Emulator.DOWN);
		off.press(Emulator.FIRE);
		off.press(Emulator.DOWN);
		off.press(Emulator.FIRE);
		off.press(Emulator.DOWN);
		off.press(Emulator.DOWN);
		off.press(Emulator.FIRE);
		off.press(Emulator.UP);
		play(off);
		walkTo(off, 144);
		assertEquals(PLAY, off.getInt("screenState"));
		// With hints off, the same walk gets to 144 with no hint box.
		assertTrue("past the hint zone", x(off) >= 144);
	}

	@Test
	public void afterMissionSixOnRecruitTheRewardOffersVeteranWhereAnAlarmCostsALife() throws Exception {
		Emulator e = MenuTest.toMenu();
		// Enters mission 6 in the same way as GuardTest.mission.
		e.press(Emulator.UP);
		Emulator.setStatic(e, "missionNumber", 6);
		((int[]) e.get("unlockedMissions"))[0] = 6;
		play(e);
		assertEquals(6, e.getInt("missionNumber"));
		finish(e);
		assertEquals("Continue", MenuTest.label(e, false));
		e.soft(false);
		// The reward screen follows mission 6. FIRE leads to the difficulty choice (subState 2)
		// with bonusLevel 1.
		e.waitForScreen(REWARD, 5);
		e.press(Emulator.FIRE);
		e.waitForScreen(MENU, 10);
		e.frames(2);
		assertEquals("the difficulty choice", 2, e.getInt("subState"));
		assertEquals(1, e.getInt("bonusLevel"));
		// DOWN then FIRE chooses Veteran (difficulty 1), and the game starts again at mission 1.
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE);
		assertEquals("Veteran", 1, e.getInt("difficulty"));
		e.waitForScreen(BRIEFING, 20);
		while (e.getInt("screenState") == BRIEFING) {
			e.press(Emulator.FIRE);
		}
		e.waitForScreen(PLAY, 10);
		assertEquals(1, e.getInt("missionNumber"));
		// Walking to 56 in mission 1 starts an alarm, which on Veteran raises stats[4], the lives
		// lost.
		walkTo(e, 56);
		assertTrue("the alarm runs", ((Number) e.get("Actor", "phase")).intValue() > 0);
		e.waitFor("the life lost", 10, () -> ((long[]) e.get("stats"))[4] == 1);
	}
}
