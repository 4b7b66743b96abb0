/*
 * One lazily created local HTTP server reads each requested file out of the resource zip of
 * whichever publication the latest getInstance call named. It answers with the whole file or a
 * byte range. serve strips leading slashes, read finds the bytes, possibly in a nested zip, and
 * respond picks the MIME type from the extension and builds the status and headers. publicationId
 * is volatile and read on every request, so switching publications needs no restart.
 */
package com.velvebex.viewer.util;

import android.content.Context;
import android.webkit.MimeTypeMap;

import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the current publication's resource zip ("<id>.res") on 127.0.0.1. "/a/b.ext" is the entry
 * "a/b.ext"; when an entry "P.zip" exists, "/P/rest" is the entry "rest" inside it, so an HTML
 * package "x.zip" is browsed as the folder "/x/". Ranges are answered, as video players ask.
 */
public class NanoHTTPDDecrypt extends NanoHTTPD {
	private static NanoHTTPDDecrypt _instance;
	private Context context;
	private volatile String publicationId;

	private NanoHTTPDDecrypt() {
		// Port 0 lets the system pick a free port, which getPort reports.
		super("127.0.0.1", 0);
	}

	/**
	 * The running server, started on first use and pointed at this publication.
	 */
	public static synchronized NanoHTTPDDecrypt getInstance(Context context, String publicationId) {
		if (_instance == null) {
			NanoHTTPDDecrypt server = new NanoHTTPDDecrypt();
			try {
				// A failed start is rethrown unchecked and _instance stays null, so the next call
				// tries again.
				server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			_instance = server;
		}
		// Only the application context is kept, so the long-lived server holds no activity.
		_instance.context = context.getApplicationContext();
		_instance.publicationId = publicationId;
		return _instance;
	}

	public int getPort() {
		return getListeningPort();
	}

	@Override
	public Response serve(IHTTPSession session) {
		String path = session.getUri();
		while (path.startsWith("/")) path = path.substring(1);
		try {
			byte[] data = read(path);
			if (data == null) return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
			return respond(session, path, data);
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
		}
	}

	private byte[] read(String path) throws IOException {
		ZipResourceFile zip = ZipResourceFile.getInstance(ZipResourceFile.getResourceFileNameById(context, publicationId));
		// The longest folder prefix that names a nested zip wins.
		for (int slash = path.lastIndexOf('/'); slash > 0; slash = path.lastIndexOf('/', slash - 1)) {
			InputStream nested = zip.getInputStream(path.substring(0, slash) + ".zip");
			if (nested != null) return readNested(nested, path.substring(slash + 1));
		}
		InputStream is = zip.getInputStream(path);
		return is == null ? null : readAll(is);
	}

	private static byte[] readNested(InputStream nested, String entry) throws IOException {
		ZipInputStream zis = new ZipInputStream(nested);
		try {
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null) {
				// Entries are scanned in stream order; at a match, readAll reads only up to the
				// end of that entry.
				if (ze.getName().equals(entry)) return readAll(zis);
			}
			return null;
		} finally {
			zis.close();
		}
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		SupportUtils.CopyStream(is, bytes);
		is.close();
		return bytes.toByteArray();
	}

	private Response respond(IHTTPSession session, String path, byte[] data) {
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path).toLowerCase());
		if (mime == null) mime = "application/octet-stream";
		String range = session.getHeaders().get("range");
		Response response;
		if (range != null && range.startsWith("bytes=")) {
			// A limit of -1 keeps the empty side, so "bytes=500-" gives ["500", ""] and
			// "bytes=-500" gives ["", "500"].
			String[] bounds = range.substring(6).split("-", -1);
			long start;
			long end = data.length - 1;
			try {
				if (bounds[0].isEmpty()) {
					// Suffix form, the last N bytes: on a 1000-byte file "-200" gives 800 to 999;
					// a suffix longer than the file makes start negative and is answered 416
					// below.
					start = data.length - Long.parseLong(bounds[1]);
				} else {
					start = Long.parseLong(bounds[0]);
					// An end past the file is clipped to its last byte.
					if (!bounds[1].isEmpty()) end = Math.min(end, Long.parseLong(bounds[1]));
				}
			} catch (NumberFormatException e) {
				return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, range);
			}
			// A start beyond the clipped end, such as "bytes=1000-" on a 1000-byte file whose end
			// is 999, cannot be served.
			if (start < 0 || start > end) {
				response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
				response.addHeader("Content-Range", "bytes */" + data.length);
				return response;
			}
			response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime,
					new ByteArrayInputStream(data, (int) start, (int) (end - start + 1)), end - start + 1);
			response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		} else {
			response = newFixedLengthResponse(Response.Status.OK, mime, new ByteArrayInputStream(data), data.length);
		}
		response.addHeader("Accept-Ranges", "bytes");
		return response;
	}
}
