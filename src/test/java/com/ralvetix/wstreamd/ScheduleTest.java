/*
 * Stores an archive schedule for camera 1 that is already running before the server starts, then
 * checks that it was picked up at start and that the schedule manager validates, adds, edits and
 * cancels schedules. date builds form times in the fields the schedule page sends. The stored
 * schedule gets id 1 and the checks expect the one added in the second test to get id 2.
 */
package com.ralvetix.wstreamd;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvetix.wstreamd.db.ArchiveDAO;
import com.ralvetix.wstreamd.db.ArchiveSchedule;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/** Archive schedules: stored, validated, edited, cancelled, run at their times and reloaded at start. */
public class ScheduleTest {
	/**
	 * Milliseconds in a minute.
	 */
	static final long MINUTE = 60000;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.prepare();
		// a schedule an administrator stored before this start, running now
		long now = System.currentTimeMillis();
		// Started a minute ago and stopping in ten, so it is active when the server starts.
		ArchiveDAO.getInstance().addArchiveSchedule(new ArchiveSchedule(1, 1, now - MINUTE, now + 10 * MINUTE, 0, ""));
		TestServer.startPrepared();
	}

	/** The form fields of a time, as the schedule page's selectors send them. */
	static String date(String prefix, long time) {
		// The fields are taken in the default time zone.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		// Month is Calendar's zero-based value and the hour runs from 1 to 12, with 0 becoming 12;
		// for 00:30 that gives Hour=12, Minute=30 and AMPM=am.
		return "&" + prefix + "Month=" + c.get(Calendar.MONTH) + "&" + prefix + "Day=" + c.get(Calendar.DATE)
				+ "&" + prefix + "Year=" + c.get(Calendar.YEAR) + "&" + prefix + "Hour=" + (c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR))
				+ "&" + prefix + "Minute=" + c.get(Calendar.MINUTE) + "&" + prefix + "AMPM=" + (c.get(Calendar.AM_PM) == Calendar.AM ? "am" : "pm");
	}

	@Test
	public void storedScheduleRunsAfterAStart() throws Exception {
		// archiveID=1 on the control page shows the stored schedule is recording.
		assertTrue(TestServer.get("/archiveControl?cameraID=1").contains("archiveID=1&"));
		assertTrue(TestServer.admin("/admin").contains("<option value=1>Camera 1, "));
	}

	@Test
	public void schedulesAreValidatedEditedAndCancelled() throws Exception {
		long now = System.currentTimeMillis();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String blank = TestServer.admin("/archiveScheduleManager?action=add");
		// A blank form selects this year and also offers the next.
		assertTrue(blank.contains("<option value='" + year + "' selected>") && blank.contains("<option value='" + (year + 1) + "'>"));
		assertTrue(TestServer.admin("/archives").contains("<option value='" + year + "'>"));
		String form = "action=Schedule&cameraID=1&segmentSize=5&segmentUnits=minutes";
		// Start and stop both lie in the past, which is refused for the stop time.
		assertTrue(TestServer.post("/archiveScheduleManager", StreamServerTest.ADMIN, form + date("start", now - 3 * MINUTE) + date("stop", now - 2 * MINUTE))
				.contains("Stop time cannot be in the past"));
		// The stop comes two minutes before the start.
		assertTrue(TestServer.post("/archiveScheduleManager", StreamServerTest.ADMIN, form + date("start", now + 5 * MINUTE) + date("stop", now + 3 * MINUTE))
				.contains("Stop time must be after start time"));
		// A valid schedule from an hour ahead to an hour and a half ahead, with 5-minute segments.
		String added = TestServer.post("/archiveScheduleManager", StreamServerTest.ADMIN, form + date("start", now + 60 * MINUTE) + date("stop", now + 90 * MINUTE));
		assertTrue(added.contains("Archiving Scheduled"));
		assertTrue(added.contains("5 minutes"));
		String edit = TestServer.admin("/archiveScheduleManager?action=edit&id=2");
		assertTrue(edit.contains("name='id' value=\"2\""));
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(now + 60 * MINUTE);
		// The edit form selects the stored start's year, which can differ from now's year near the
		// turn of a year.
		assertTrue(edit.contains("<option value='" + start.get(Calendar.YEAR) + "' selected>"));

		// The edit posts only the camera and segment fields, and the reply shows the new segment
		// size.
		assertTrue(TestServer.post("/archiveScheduleManager", StreamServerTest.ADMIN, "action=Edit&id=2&cameraID=1&segmentSize=10&segmentUnits=MB")
				.contains("Segment Size:</td><td>10 MB"));
		assertTrue(TestServer.admin("/archiveScheduleManager?action=cancel&id=2").contains("Archiving Cancelled"));
		assertFalse(TestServer.admin("/admin").contains("<option value=2>"));
		// A second cancel of the same id fails, since the schedule is gone.
		assertTrue(TestServer.admin("/archiveScheduleManager?action=cancel&id=2").contains("Archive Cancel Failed"));
	}
}
