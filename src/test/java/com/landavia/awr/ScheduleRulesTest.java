/*
 * Tests the schedule and map rules that the features rely on, with the default zone set to
 * GMT+01:00. Each test starts from an initialised RadioShows with an empty show list and builds
 * minimal shows with show(). Shows are identified by start time, because the no-results row has an
 * empty start.
 */
package com.landavia.awr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that the features rest on, in a time zone an hour east of UTC.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleRulesTest {
	/**
	 * Read before emptySchedule changes the zone; restoreZone puts it back.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void emptySchedule() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
		RadioShows.initialise(RuntimeEnvironment.getApplication());
		RadioShows.radioShows = new ArrayList<RadioShow>();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private static RadioShow show(String start, String end, String days) {
		RadioShow show = new RadioShow();
		show.setStart_time(start);
		show.setEnd_time(end);
		show.setWeek_days(days);
		// The language copies the start time so that each show has a language.
		show.setLanguage(start);
		return show;
	}

	private static List<String> starts(List<RadioShow> shows) {
		List<String> starts = new ArrayList<String>();
		for (RadioShow show : shows)
			starts.add(show.getStart_time());
		return starts;
	}

	/** Local time on 7 December 2026, a Monday. */
	private static Calendar monday(int hour, int minute) {
		Calendar time = Calendar.getInstance();
		// 7 December 2026 is a Monday. Seconds are set to 0, and milliseconds keep their current
		// value.
		time.set(2026, Calendar.DECEMBER, 7, hour, minute, 0);
		return time;
	}

	@Test
	public void aShowListsItsDaysSundayFirst() {
		// "daily", the frequency and band with and without podcast, and the feed name are met by
		// the now-playing and audio-list feature tests.
		assertEquals("SuMTuWThFSa", show("", "", "7654321").getWeek_days());
		assertEquals("MF", show("", "", "62").getWeek_days());
	}

	@Test
	public void aShowReadsItsDatesAndRefusesOtherText() {
		RadioShow show = new RadioShow();
		// Spaces around the date are trimmed; text in another format throws.
		show.setStart_date(" 25.10.2026 01:00:00 ");
		assertEquals("25.10.2026 01:00:00", show.getStart_date_String());
		assertThrows(RuntimeException.class, () -> show.setEnd_date("2026-10-25"));
	}

	@Test
	public void endedShowsAreDroppedWhenTheFirstShowHasEnded() {
		RadioShow ended = show("0600", "0659", "2");
		ended.setEnd_date("01.01.2020 00:00:00");
		RadioShow current = show("0700", "0759", "2");
		current.setEnd_date("31.12.2099 00:00:00");
		RadioShows.radioShows.addAll(Arrays.asList(current, ended));
		// The first show is still current, so nothing is dropped, not even the ended show.
		RadioShows.prepareRadioShowsList();
		assertEquals(2, RadioShows.radioShows.size());

		RadioShows.radioShows = new ArrayList<RadioShow>(Arrays.asList(ended, current, ended.clone()));
		// With an ended show first, every ended show is dropped, the clone too.
		RadioShows.prepareRadioShowsList();
		assertEquals(Arrays.asList(current), RadioShows.radioShows);
	}

	@Test
	public void aShowMatchesAUtcTimeFromItsStartToItsEndOnItsDaysOrAnyDay() {
		RadioShows.radioShows.add(show("0600", "0659", "2"));
		// 07:00 local is 06:00 UTC.
		assertEquals(List.of("0600"), starts(RadioShows.getPlayingAtTime(monday(7, 0), true)));
		assertEquals(List.of("0600"), starts(RadioShows.getPlayingAtTime(monday(7, 59), true)));
		assertEquals(List.of(""), starts(RadioShows.getPlayingAtTime(monday(8, 0), true)));
		Calendar tuesday = monday(7, 30);
		tuesday.add(Calendar.DAY_OF_MONTH, 1);
		assertEquals(List.of(""), starts(RadioShows.getPlayingAtTime((Calendar) tuesday.clone(), true)));
		// Without the flag, the day is ignored, so Tuesday matches too.
		assertEquals(List.of("0600"), starts(RadioShows.getPlayingAtTime(tuesday)));
	}

	@Test
	public void theLocalTimeShiftMovesTheDaysOfAShowThatStartsAfterMidnight() {
		List<RadioShow> shows = Arrays.asList(show("600", "0659", "2"), show("2300", "2359", "17"), show("", "", ""));
		List<RadioShow> local = RadioShows.getTimeAdjustedShows(shows);
		// "600" reads as 06:00 and becomes 0700. 2300 plus an hour becomes 0000, and the empty
		// show stays empty.
		assertEquals(List.of("0700", "0000", ""), starts(local));
		assertEquals("2", local.get(0).getWeek_days_Pure());
		// Past midnight the days move on one: 1 and 7 (Sunday and Saturday) become 2 and 1, listed
		// as "12".
		assertEquals("12", local.get(1).getWeek_days_Pure());
		// The input shows keep their UTC start, because the adjusted list holds other objects.
		assertEquals("2300", shows.get(1).getStart_time());
	}

	@Test
	public void theColourMapPaintsZoneNInRedThreeTimesN() {
		// Red 3n gives zone n: 3 gives 1, 81 gives 27, and 255 gives 85.
		assertEquals(1, MapUtility.getArea(3, 0, 0));
		assertEquals(27, MapUtility.getArea(81, 0, 0));
		assertEquals(85, MapUtility.getArea(255, 0, 0));
		// Black gives 0, as 0 / 3 is 0. 82 is no multiple of 3, and any green or blue rules a
		// colour out.
		assertEquals(0, MapUtility.getArea(0, 0, 0));
		assertEquals(0, MapUtility.getArea(82, 0, 0));
		assertEquals(0, MapUtility.getArea(81, 0, 1));
		assertEquals(0, MapUtility.getArea(255, 255, 255));
	}
}
