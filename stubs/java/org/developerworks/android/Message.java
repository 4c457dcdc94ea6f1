// Stand-in for org.developerworks.android.Message, outside code that no registry serves: one item
// of an RSS feed, with only the members that the app and AndroidSaxFeedParser call.
package org.developerworks.android;

import java.net.MalformedURLException;
import java.net.URL;

public class Message {
	private String title;
	private String date;
	private String description;
	private URL enclosure;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The feed's pubDate text as it stands; null where none is set. */
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The enclosure's url; null for an item without an enclosure. */
	public URL getEnclosure() {
		return enclosure;
	}

	public void setEnclosure(String url) {
		try {
			this.enclosure = new URL(url);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}
}
