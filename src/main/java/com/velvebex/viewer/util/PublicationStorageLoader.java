/*
 * A singleton with two queues: covers on a pool of two threads, publications one at a time on a
 * single-thread executor. Covers go through the FileCache, so each is fetched once and decoded
 * from disk afterwards. A publication id enters DownloadPublicationManager.activeDownloads when
 * queued and leaves it when its job ends. shutdownDownload swaps in a fresh executor and clears
 * that set. Each job checks the executor it was submitted to, so a cancelled job goes quiet while
 * later jobs run on the new one.
 */
package com.velvebex.viewer.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvebex.viewer.model.UrlType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads covers and publications from the publisher's download server. Covers come back through
 * OnLoadListener.OnLoad(id, bitmap) on the UI thread. A publication's parts ("<id>", "<id>.idx",
 * "<id>.res") are written to their DOWNLOAD_TEMP_EXT files in the publication storage, reported by
 * "loadBook" local broadcasts: extras id, url (the part's name), status and progress (the part's
 * bytes so far, a long); one SUCCESSFUL per book after all its parts, or one ERROR.
 */
public class PublicationStorageLoader {
	/**
	 * Not final and read for every request, so assigning it redirects every later cover and
	 * publication URL.
	 */
	public static String WEB_DOWNLOAD_BASE_URL = "https://app.publisher.example/reader/download/";
	public static final String DOWNLOAD_TEMP_EXT = ".download";
	public static final String DOWNLOAD_STATUS_START = "start";
	public static final String DOWNLOAD_STATUS_SUCCESSFUL = "successful";
	public static final String DOWNLOAD_STATUS_ERROR = "error";
	/**
	 * Reads are at most 8192 bytes, so a 1 MiB part sends about 16 progress broadcasts besides its
	 * first and last.
	 */
	private static final int PROGRESS_STEP = 64 * 1024;

	private static PublicationStorageLoader _instance;
	private final Context m_context;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final ExecutorService m_covers = Executors.newFixedThreadPool(2);
	/**
	 * Not final, because shutdownDownload replaces it.
	 */
	private ExecutorService m_downloads = Executors.newSingleThreadExecutor();
	private final FileCache m_cache;

	private PublicationStorageLoader(Context context) {
		m_context = context.getApplicationContext();
		m_cache = new FileCache(m_context);
	}

	public static synchronized PublicationStorageLoader getInstance(Context context) {
		if (_instance == null) _instance = new PublicationStorageLoader(context);
		return _instance;
	}

	public static synchronized void destroy() {
		if (_instance != null) {
			_instance.m_covers.shutdownNow();
			_instance.m_downloads.shutdownNow();
			_instance = null;
		}
	}

	public void LoadUrl(final UrlType urlType, final OnLoadListener listener) {
		if (PublicationStorage.PUBLICATION_COVER_FILE_TYPE.equals(urlType.type)) {
			m_covers.submit(new Runnable() {
				public void run() {
					loadCover(urlType, listener);
				}
			});
		} else {
			DownloadPublicationManager.activeDownloads.add(urlType.getId());
			// The executor is captured now and passed to the job, so its cancellation check still
			// looks at this executor after shutdownDownload has installed a new one.
			final ExecutorService downloads = m_downloads;
			downloads.submit(new Runnable() {
				public void run() {
					loadPublication(urlType, downloads);
				}
			});
		}
	}

	/**
	 * Stops the running download and drops the queued ones; they send no more broadcasts.
	 */
	public synchronized void shutdownDownload() {
		m_downloads.shutdownNow();
		m_downloads = Executors.newSingleThreadExecutor();
		DownloadPublicationManager.activeDownloads.clear();
	}

	private void loadCover(UrlType urlType, final OnLoadListener listener) {
		final String id = urlType.getId();
		String url = WEB_DOWNLOAD_BASE_URL + "cover/" + urlType.url;
		File file = m_cache.getFile(url);
		try {
			// The null arguments mean covers send no broadcasts and are never cancelled.
			if (!file.exists()) download(url, file, null, null, null);
		} catch (IOException e) {
			// The partial file is removed so that exists() does not later take it for a cached
			// cover.
			file.delete();
			return;
		}
		final Bitmap bmp = BitmapFactory.decodeFile(file.getPath());
		// An undecodable file or a missing listener ends quietly; the cached file stays.
		if (bmp == null || listener == null) return;
		m_handler.post(new Runnable() {
			public void run() {
				listener.OnLoad(id, bmp);
			}
		});
	}

	private void loadPublication(UrlType urlType, ExecutorService downloads) {
		String id = urlType.getId();
		File storage = PublicationStorage.getPublicationStorage(m_context);
		// A null entry skips an index or resources the UrlType says the book lacks; the main file
		// comes first.
		String[] parts = { urlType.url, urlType.haveIndex ? urlType.url + ".idx" : null, urlType.haveResources ? urlType.url + ".res" : null };
		String status = DOWNLOAD_STATUS_SUCCESSFUL;
		try {
			for (String part : parts) {
				if (part == null) continue;
				download(WEB_DOWNLOAD_BASE_URL + "publication/" + part, new File(storage, part + DOWNLOAD_TEMP_EXT), id, part, downloads);
			}
		} catch (IOException e) {
			// The first failing part stops the remaining ones, and the book gets a single ERROR.
			status = DOWNLOAD_STATUS_ERROR;
		}
		// A cancelled job sends nothing and leaves the set alone; shutdownDownload has already
		// cleared it.
		if (downloads.isShutdown()) return;
		DownloadPublicationManager.activeDownloads.remove(id);
		// The final broadcast carries the id as its url extra and progress 0.
		broadcast(id, id, status, 0);
	}

	/**
	 * With an id, each PROGRESS_STEP bytes are broadcast as START; a shut down executor stops it.
	 */
	private void download(String url, File file, String id, String part, ExecutorService downloads) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(30000);
		connection.setInstanceFollowRedirects(true);
		try {
			// A non-200 answer fails before the file is opened, so no temp file is created for it.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException(url + ": " + connection.getResponseCode());
			InputStream is = connection.getInputStream();
			OutputStream os = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long total = 0;
				long reported = 0;
				int count;
				if (id != null) broadcast(id, part, DOWNLOAD_STATUS_START, 0);
				while ((count = is.read(buffer)) != -1) {
					// Checked before each write, so a cancellation is noticed within one buffer
					// read.
					if (downloads != null && downloads.isShutdown()) throw new IOException("cancelled");
					os.write(buffer, 0, count);
					total += count;
					if (id != null && total - reported >= PROGRESS_STEP) {
						reported = total;
						broadcast(id, part, DOWNLOAD_STATUS_START, total);
					}
				}
				// The last START reports the part's full size, even when it is not a multiple of
				// PROGRESS_STEP.
				if (id != null) broadcast(id, part, DOWNLOAD_STATUS_START, total);
			} finally {
				os.close();
				is.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	private void broadcast(String id, String url, String status, long progress) {
		Intent intent = new Intent("loadBook");
		intent.putExtra("id", id);
		intent.putExtra("url", url);
		intent.putExtra("status", status);
		intent.putExtra("progress", progress);
		LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
	}
}
