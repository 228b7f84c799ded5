package com.nearme.oauth.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The parameters of a request in the order they were added, extra HTTP headers, and for the
 * registration calls the JSON text that is sent encrypted instead.
 */
public class AccountParams {
	public String encryptContent;
	public boolean needEncrypt;
	/**
	 * Duplicate names are kept; the whole list goes out in the order added unless sort is called.
	 */
	private final List<String[]> params = new ArrayList<String[]>();
	private final List<String[]> heads = new ArrayList<String[]>();

	public void add(String key, String value) {
		params.add(new String[] { key, value });
	}

	public void addHead(String key, String value) {
		heads.add(new String[] { key, value });
	}

	/**
	 * Returns the backing list itself, so callers' additions become part of the request.
	 */
	public List<String[]> getHeads() {
		return heads;
	}

	/**
	 * Returns the first match. A name added as null makes this method and sort throw
	 * NullPointerException.
	 */
	public String getValue(String key) {
		for (String[] p : params) {
			if (p[0].equals(key)) {
				return p[1];
			}
		}
		return null;
	}

	public String getName(int i) {
		return params.get(i)[0];
	}

	public int size() {
		return params.size();
	}

	/** Orders by name; equal names keep their order. */
	public void sort() {
		Collections.sort(params, new Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				return a[0].compareTo(b[0]);
			}
		});
	}
}
