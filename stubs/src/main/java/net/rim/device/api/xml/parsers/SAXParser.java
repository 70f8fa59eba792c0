/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.xml.parsers;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** Handed on to the JDK's javax.xml.parsers.SAXParser. */
public class SAXParser {

	private final javax.xml.parsers.SAXParser parser;

	SAXParser(javax.xml.parsers.SAXParser parser) {
		this.parser = parser;
	}

	public void parse(InputStream is, DefaultHandler handler) throws SAXException, IOException {
		parser.parse(is, handler);
	}
}
