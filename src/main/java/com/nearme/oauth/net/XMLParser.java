package com.nearme.oauth.net;

import android.util.Xml;

import com.nearme.oauth.model.User;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Reads the XML user-info reply: each element that holds text becomes one entry of the User.
 */
public class XMLParser {

	/**
	 * Text belongs to the last opened element, even after that element has closed. A repeated name
	 * keeps its last value, and whitespace-only text is skipped. Malformed XML throws.
	 */
	public static User parseUserInfo(String xml) throws Exception {
		User user = new User();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(xml));
		String name = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				name = parser.getName();
			} else if (event == XmlPullParser.TEXT && name != null && parser.getText().trim().length() > 0) {
				user.put(name, parser.getText().trim());
			}
		}
		return user;
	}
}
