package com.landavia.awr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.TimeZone;

import standin.StandInServer;

/**
 * Starts the stand-in server once, on a folder that each test fills anew: the news and podcast
 * feeds of stubs/www and a schedule made around the current UTC time, in a season of its own.
 */
final class StandIn {
	static final String NEWS = "en/news/feed";
	static final String PODCAST = "xml/programs.xml";
	static final String SCHEDULE = "schedule/latest.csv";

	private static Path www;
	private static int seasons;
	/** The on-air rows run from onAirStart to onAirEnd, UTC minutes of the day. */
	static int onAirStart;
	static int onAirEnd;
	static String season;

	/**
	 * English (short wave) and French (podcast) are on air now, every day; German fills the rest
	 * of the day; Spanish runs at the same time as English, but only tomorrow (UTC). The last row
	 * has too few columns.
	 */
	static void serve() throws Exception {
		if (www == null) {
			www = Files.createTempDirectory("www");
			new StandInServer(www);
		}
		for (String file : new String[] {NEWS, PODCAST}) {
			Files.createDirectories(www.resolve(file).getParent());
			Files.copy(Paths.get("stubs/www", file), www.resolve(file), StandardCopyOption.REPLACE_EXISTING);
		}
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Mind midnight: the on-air rows can't run past it, so a test starts after it.
		while (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE) >= 1438) {
			Thread.sleep(1000);
			utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		}
		int now = utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE);
		onAirStart = Math.max(0, now - 60);
		onAirEnd = Math.min(1439, now + 60);
		season = String.format("T%02d", ++seasons);
		String tomorrow = Integer.toString(utc.get(Calendar.DAY_OF_WEEK) % 7 + 1);
		StringBuilder csv = new StringBuilder("Season,Station,Type,Site,Start,End,Minutes,File,Programme,Language,Area,Zones,Frequency,Band,Power,Azimuth,Days,From,To\n");
		csv.append(row("SW", onAirStart, onAirEnd, "English", "\"Western Europe, Africa\"", "\"27,46\"", "1234567"));
		csv.append(row("POD", onAirStart, onAirEnd, "French", "World", "\"46,47\"", "1234567"));
		csv.append(row("SW", onAirStart, onAirEnd, "Spanish", "Americas", "11", tomorrow));
		if (onAirStart > 0)
			csv.append(row("SW", 0, onAirStart - 1, "German", "Europe", "28", "1234567"));
		if (onAirEnd < 1439)
			csv.append(row("SW", onAirEnd + 1, 1439, "German", "Europe", "28", "1234567"));
		csv.append(season + ",AWR,SW,Site,0000,0100\n");
		Files.createDirectories(www.resolve(SCHEDULE).getParent());
		Files.write(www.resolve(SCHEDULE), csv.toString().getBytes("UTF-8"));
	}

	private static String row(String type, int start, int end, String language, String area, String zones, String days) {
		return String.join(",", season, "AWR", type, "Site", hhmm(start), hhmm(end), "60", "programs1", "Programme",
				language, area, zones, "9420", "31", "100", "0", days, "01.01.2026 00:00:00", "31.12.2099 23:59:59") + "\n";
	}

	static String hhmm(int minutes) {
		return String.format("%02d%02d", minutes / 60, minutes % 60);
	}

	/** The server answers 404 for this file from now on. */
	static void remove(String file) throws Exception {
		Files.delete(www.resolve(file));
	}
}
