// Stand-in for org.developerworks.android.AndroidSaxFeedParser, outside code that no registry
// serves: reads the RSS 2.0 feed at a URL into a Message for each <item>, with android.sax.
package org.developerworks.android;

import android.sax.Element;
import android.sax.RootElement;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AndroidSaxFeedParser {
	private final String feedUrl;

	public AndroidSaxFeedParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	/** Throws a RuntimeException when the feed can't be fetched or read. */
	public List<Message> parse() {
		final List<Message> messages = new ArrayList<Message>();
		final Message[] current = new Message[1];
		RootElement root = new RootElement("rss");
		Element item = root.getChild("channel").getChild("item");
		item.setStartElementListener(attributes -> current[0] = new Message());
		item.setEndElementListener(() -> messages.add(current[0]));
		item.getChild("title").setEndTextElementListener(body -> current[0].setTitle(body));
		item.getChild("pubDate").setEndTextElementListener(body -> current[0].setDate(body));
		item.getChild("description").setEndTextElementListener(body -> current[0].setDescription(body));
		item.getChild("enclosure").setStartElementListener(attributes -> current[0].setEnclosure(attributes.getValue("url")));
		try (InputStream in = new URL(feedUrl).openStream()) {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(root.getContentHandler());
			reader.parse(new InputSource(in));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return messages;
	}
}
