/* Stand-in for the BlackBerry device API, which cannot be had here: only the members the project calls. */
package net.rim.device.api.xml.parsers;

public class ParserConfigurationException extends Exception {
	public ParserConfigurationException(String msg) {
		super(msg);
	}
}
