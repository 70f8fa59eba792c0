/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.xml.parsers;

import org.xml.sax.SAXException;

/** Handed on to the JDK's javax.xml.parsers.SAXParserFactory. */
public class SAXParserFactory {

	private final javax.xml.parsers.SAXParserFactory factory;

	private SAXParserFactory(javax.xml.parsers.SAXParserFactory factory) {
		this.factory = factory;
	}

	public static SAXParserFactory newInstance() {
		return new SAXParserFactory(javax.xml.parsers.SAXParserFactory.newInstance());
	}

	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
		try {
			return new SAXParser(factory.newSAXParser());
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw new ParserConfigurationException(e.getMessage());
		}
	}
}
