/*
 * Replacement for the APK-expansion zip reader, with the two statics this app's copy had; it
 * hands on to java.util.zip.ZipFile.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.velvebex.viewer.util.PublicationStorage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
	private static final Map<String, ZipResourceFile> _instances = new HashMap<String, ZipResourceFile>();
	private final ZipFile m_zip;
	private final long m_modified;
	private final long m_length;

	private ZipResourceFile(String path) throws IOException {
		m_zip = new ZipFile(path);
		m_modified = new File(path).lastModified();
		m_length = new File(path).length();
	}

	/** One instance per path, opened again when the file has been replaced. */
	public static synchronized ZipResourceFile getInstance(String path) throws IOException {
		ZipResourceFile zip = _instances.get(path);
		File file = new File(path);
		if (zip == null || zip.m_modified != file.lastModified() || zip.m_length != file.length()) {
			zip = new ZipResourceFile(path);
			_instances.put(path, zip);
		}
		return zip;
	}

	/** The publication's resource zip, "<id>.res" in the publication storage. */
	public static String getResourceFileNameById(Context ctx, String publicationId) {
		return new File(PublicationStorage.getPublicationStorage(ctx), publicationId + ".res").getAbsolutePath();
	}

	/** The entry's data, or null when the zip has no such entry. */
	public InputStream getInputStream(String entry) throws IOException {
		ZipEntry ze = m_zip.getEntry(entry);
		return ze == null ? null : m_zip.getInputStream(ze);
	}
}
