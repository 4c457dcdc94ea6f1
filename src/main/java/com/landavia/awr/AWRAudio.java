package com.landavia.awr;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One audio of a show's podcast feed, filled from a feed message.
 */
public class AWRAudio {

	private String title = "";
	private String URL = "";
	private Date pubdate = new Date();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	/**
	 * Expects the feed's RFC 822 date, e.g. "Tue, 01 Dec 2026 06:00:00 +0000". Unparseable text
	 * throws a RuntimeException wrapping the ParseException.
	 */
	public void setPubdate(String pubdate) {
		try {
			this.pubdate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(pubdate.trim());
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public String getPubdate_String() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		return sdf.format(pubdate);
	}
}
