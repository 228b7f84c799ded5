package com.nearme.oauth.model;

import java.util.HashMap;

/**
 * The user of the XML user-info reply: each element's name and text.
 */
public class User extends HashMap<String, String> {
	/**
	 * HashMap is Serializable, so this subclass declares its own stream id.
	 */
	private static final long serialVersionUID = 1L;
}
