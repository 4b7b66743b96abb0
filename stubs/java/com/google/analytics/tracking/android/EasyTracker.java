/*
 * Stand-in for the Analytics v3 tracker (an outside service not rebuilt here): keeps every hit it
 * is sent, logs it, and makes a client id once.
 */
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EasyTracker {
	private static EasyTracker _instance;
	private final Map<String, String> m_fields = new HashMap<String, String>();
	/** Every hit sent, with the tracker's fields at the time of sending. */
	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	private EasyTracker() {
		m_fields.put("&cid", UUID.randomUUID().toString());
	}

	public static synchronized EasyTracker getInstance(Context ctx) {
		if (_instance == null) _instance = new EasyTracker();
		return _instance;
	}

	public synchronized void set(String key, String value) {
		m_fields.put(key, value);
	}

	public synchronized String get(String key) {
		return m_fields.get(key);
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(m_fields);
		hit.putAll(params);
		hits.add(hit);
		Log.i("EasyTracker", hit.toString());
	}
}
