/*
 * Keeps the reader's publication catalog and each publication's user data in step between a remote
 * web service and the local config store LibraryAct.CONFIG. setInstance must run first, because
 * every static network call reads the context, timeouts and connection manager through _instance.
 * A catalog request posts the saved credentials and a hashed device id, then parses the JSON reply
 * into a Catalog. Only entries whose key matches an MD5 of their own fields are kept, and the raw
 * JSON is cached along with the server clock offset. Updates take two steps: getUpdateCatalog
 * parks a fresh result in UPDATE_USER_CATALOG, and setUpdateCatalog or setUpdatePublication later
 * folds it into USER_CATALOG. Reader and drawing data are read and written offline-first, and a
 * per-publication sync flag decides when the local copy must be pushed.
 */
package com.velvebex.viewer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.BookInfo;
import com.velvebex.viewer.model.BookInfoAuthor;
import com.velvebex.viewer.model.Catalog;
import com.velvebex.viewer.model.PublicationUserData;
import com.velvebex.viewer.model.SpotLight;
import com.evvoza.qbooks.reader.LibraryAct;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is in use at a time, and static methods reach its fields through _instance.
 * Any network, device-id or context call made before setInstance, or after destroy, dereferences a
 * null instance.
 */
public class SyncronizeCalatog
{
    /**
     * Callers compare the returned ints against these values. _parseCatalog also passes any other
     * non-OK status the server sends straight through, so values outside this set can reach
     * callers.
     */
    public static int STATUS_FAIL = 0;

    public static int STATUS_OK = 1;
    public static int STATUS_MAX_DEVICES_EXCEEDED = 2;
    public static int STATUS_FAIL_SERVER = -1;
    public static int STATUS_FAIL_DATA_SERVER = -2;
    public static int STATUS_NO_INTERNET_NO_CATALOG = -3;
    public static int STATUS_FAIL_SERVER_NO_CATALOG = -4;

    public static int STATUS_NO_INTERNET = -5;
    /**
     * Returned when the catalog reply's epecode is one of the codes listed in _parseCatalog's
     * switch; the code itself is kept in EPEError.
     */
    public static int STATUS_EPE_ERROR = -100;

    /**
     * Holds the last epecode seen by _parseCatalog. getUserCatalog resets it to -1 before each
     * request, so if a request fails before any reply is parsed, getEpeMessage reports the -1
     * text.
     */
    public static int EPEError = -1;

    /**
     * These keys name the cached catalog reply and its settings in LibraryAct.CONFIG. EMAIL_KEY
     * and PASS_KEY double as form field names posted to the web service.
     */
    public static String USER_CATALOG_KEY = "usercatalog";
    public static String USER_CATALOG_CAN_DELETE = "candelete";
    public static String USER_CATALOG_ROL = "rol";
    public static String USER_CATALOG_LANGUAGE = "language";
    public static String USER_CATALOG_LOGOURL = "logourl";
    public static String USER_CATALOG_THEME = "theme";
    public static String USER_CATALOG_COLOR = "color";
    public static String USER_CATALOG_INTERFACE = "interface";
    public static String EMAIL_KEY = "email";
    public static String PASS_KEY = "password";
    public static String DEVICE_KEY = "device";
    public static String SYSTEM_KEY = "system";
    /**
     * Form field names used in the POST bodies of the service calls below.
     */
    public static String DATA_KEY = "data";
    public static String LOGIN_KEY = "login";
    public static String ACTION_KEY = "action";
    public static String UPDATE_NOTIFICATION_KEY = "updatenotification";

    public static String PUBLICATION_KEY = "publication";
    public static String SECTION_KEY = "sectionId";
    public static String LIMIT_KEY = "limit";
    public static String CODE_KEY = "code";

    /**
     * TIMESERVER_KEY stores the server clock from the last usable catalog reply.
     * TIMEDELAYSERVER_KEY stores server time minus device time in milliseconds, which isExpired
     * and isSynchronized add to the device clock.
     */
    public static String TIMESERVER_KEY = "servertime";
    public static String TIMEDELAYSERVER_KEY = "serverdelay";

    public static String ANALYTICS_IMPRESSION = "impression";
    public static String ANALYTICS_CLICK = "click";
    public static String ANALYTICS_PUBLICATION = "publication";
    public static String ANALYTICS_RESOURCE = "resource";

    /**
     * The publications currently offered to the user. Each catalog fetch replaces this list, as do
     * setUpdateCatalog and addNewPublications, and it can be left unset after a failed parse.
     */
    public static List<BookInfo> USER_CATALOG = null;
    /**
     * Holds the result of the last getUpdateCatalog that returned OK, max-devices, or epecode 1,
     * 2, 101, 102 or 103. Nothing in this class clears it, so it stays set until a later result
     * overwrites it.
     */
    public static Catalog UPDATE_USER_CATALOG = null;


    /**
     * In-memory credentials posted with every per-user request. getUserCatalog overwrites them,
     * and getStoredCatalog reloads them from the config store.
     */
    private static String _email = null;
    private static String _password = null;

    /**
     * Each service name is appended to WEB_SERVICES_BASE_URL, and every call to it is a
     * form-encoded POST in UTF-8.
     */
    private static String GET_USER_CATALOG_SERVICE = "subscriber";
    private static String LOAD_DATA_SERVICE = "load-data";
    private static String SAVE_DATA_SERVICE = "save-data";
    private static String CLEAR_DATA_SERVICE = "clear-data";
    private static String LOAD_DRAW_DATA_SERVICE = "load-draw-data";
    private static String SAVE_DRAW_DATA_SERVICE = "save-draw-data";
    private static String UNREGISTER_USER_SERVICE = "unregister";
    private static String FEEDBACK_SERVICE = "feedback";
    private static String APP_VERSION_SERVICE = "app-version";
    private static String SPOTLIGHT_SERVICE = "spotlight";

    /**
     * Sent as the system field by _appVersion.
     */
    private static String ANDROID = "android";

    /**
     * The constructor also reads this prefix to pick the TLS socket factory, so changing the base
     * address changes how connections are set up.
     */
    public static String WEB_SERVICES_BASE_URL = "https://app.publisher.example:443/reader/services/";


    private static SyncronizeCalatog _instance = null;
    private Context _context = null;

    /**
     * The constructor builds both once, and each request then creates a DefaultHttpClient over
     * them. With the thread-safe manager, calls from several threads share one connection pool.
     */
    private HttpParams httpParameters;
    private ClientConnectionManager clientConnectionManager;

    public Context getContext()
    {
        return _context;
    }

    /**
     * Drops the context and the HTTP objects, then clears the singleton. After this, any static
     * call that reaches _instance fails until setInstance runs again.
     */
    public static void destroy()
    {
        if (_instance != null)
        {
            _instance._context = null;
            _instance.clientConnectionManager = null;
            _instance.httpParameters = null;

            _instance = null;
        }
    }

    /**
     * Replaces any earlier instance without calling destroy on it. It must run before any method
     * that checks the network, hashes the device id or parses a catalog.
     */
    public static void setInstance(Context context)
    {
        _instance = new SyncronizeCalatog(context);
    }

    /**
     * Restores the credentials and the last cached catalog JSON without touching the network. With
     * no saved email the parse uses an empty email, which skips the expiry filter and signs each
     * entry with nothing after the last underscore. If the cached JSON is absent or fails to
     * parse, USER_CATALOG receives the books field that the failed parse left unassigned.
     */
    public static void getStoredCatalog()
    {
        _email = LibraryAct.CONFIG.getString(EMAIL_KEY);
        _password = LibraryAct.CONFIG.getString(PASS_KEY);
        String json = LibraryAct.CONFIG.getString(USER_CATALOG_KEY);
        String email = _email != null ? _email : "";
        Catalog catalog = _parseCatalog(json, email);
        USER_CATALOG = catalog.books;
    }

    /**
     * Changes only the in-memory password; the config store is not updated here.
     */
    public static void setPassword(String password)
    {
        _password = password;
    }

    /**
     * Checks connectivity first, so an offline login returns STATUS_NO_INTERNET instead of
     * getUserCatalog's fallback to the cached catalog. When online it sends action=login with the
     * catalog request.
     */
    public static int login(String email, String password )
    {
        if (!isNetworkAvailable())
        {
            return STATUS_NO_INTERNET;
        }
        return getUserCatalog(email, password, LOGIN_KEY);
    }

    /**
     * Plain catalog refresh, which posts no action field.
     */
    public static int getUserCatalog(String email, String password)
    {
        return getUserCatalog(email, password,null);
    }

    /**
     * The credentials are stored before anything else, so even an offline call changes which user
     * all later requests act for. Offline, it serves the cached JSON with STATUS_OK, or returns
     * STATUS_NO_INTERNET_NO_CATALOG if nothing is cached. Online, it fetches the catalog and, only
     * on STATUS_OK, saves the reply and its settings.
     */
    public static int getUserCatalog(String email, String password, String action)
    {
        // Reset here so that a request failing before _parseCatalog runs leaves -1 for
        // getEpeMessage.
        EPEError = -1;
        _email = email;
        _password = password;

        if (!isNetworkAvailable())
        {
            // The cached JSON may have been saved under earlier credentials, yet it is parsed with
            // the new email. Entries signed for another email then fail the key check and drop out
            // of the list.
            if (LibraryAct.CONFIG.contains(USER_CATALOG_KEY))
            {
                String json = LibraryAct.CONFIG.getString(USER_CATALOG_KEY);
                Catalog catalog = _parseCatalog(json, _email);

                USER_CATALOG = catalog.books;

                return STATUS_OK;
            }
            else
            {
                return STATUS_NO_INTERNET_NO_CATALOG;
            }
        }
        else
        {
            Catalog catalog = _getCatalog(action);
            // USER_CATALOG is assigned before the status check, so a failed fetch replaces the
            // list with whatever book list the failed Catalog carries.
            USER_CATALOG = catalog.books;
            if (catalog.status ==  STATUS_OK)
            {
                // Example: a Date header of 10:00:05 read at device time 10:00:00 stores a delay
                // of +5000 ms. Later expiry checks then treat the device clock as five seconds
                // behind the server.
                LibraryAct.CONFIG.putLong(TIMESERVER_KEY, catalog.dateServer);
                LibraryAct.CONFIG.putLong(TIMEDELAYSERVER_KEY, catalog.dateServer - catalog.dateDevice);

                // The raw JSON is cached so that offline calls and getStoredCatalog can rebuild
                // the list; addNewPublications also reads its publications array.
                LibraryAct.CONFIG.putString(USER_CATALOG_KEY, catalog.json);
                LibraryAct.CONFIG.putBoolean(USER_CATALOG_CAN_DELETE, catalog.candelete);
                LibraryAct.CONFIG.putString(USER_CATALOG_ROL, catalog.rol);
                LibraryAct.CONFIG.putString(USER_CATALOG_LANGUAGE, catalog.language);
                LibraryAct.CONFIG.putString(USER_CATALOG_LOGOURL, catalog.logourl);
                LibraryAct.CONFIG.putInt(USER_CATALOG_THEME, catalog.theme);
                LibraryAct.CONFIG.putString(USER_CATALOG_COLOR, catalog.color);

                // interfaceText is a string map. Wrapping it in a JSONObject stores the whole map
                // as one JSON string, and an empty map is stored as {}.
                JSONObject interfaceJSON = new JSONObject(catalog.interfaceText);
                LibraryAct.CONFIG.putString(USER_CATALOG_INTERFACE, interfaceJSON.toString());
            }
            return catalog.status;
        }

    }

    /**
     * Fetches a fresh catalog without touching USER_CATALOG or the cached JSON, and parks the
     * result for setUpdateCatalog, getUpdateUnusedPublications and setUpdatePublication. Offline
     * calls return STATUS_OK, as does any status not handled below, including server and parse
     * failures. Callers therefore only see the EPE and max-devices outcomes.
     */
    public static int getUpdateCatalog()
    {
        if (isNetworkAvailable())
        {
            Catalog catalog = _getCatalog();
            if (catalog.status == STATUS_OK)
            {
                // The settings are saved at once, while the catalog JSON is saved only when
                // setUpdateCatalog applies the parked result.
                LibraryAct.CONFIG.putLong(TIMESERVER_KEY, catalog.dateServer);
                LibraryAct.CONFIG.putLong(TIMEDELAYSERVER_KEY, catalog.dateServer - catalog.dateDevice);

                LibraryAct.CONFIG.putBoolean(USER_CATALOG_CAN_DELETE, catalog.candelete);
                LibraryAct.CONFIG.putString(USER_CATALOG_ROL, catalog.rol);
                LibraryAct.CONFIG.putString(USER_CATALOG_LANGUAGE, catalog.language);
                LibraryAct.CONFIG.putString(USER_CATALOG_LOGOURL, catalog.logourl);
                LibraryAct.CONFIG.putInt(USER_CATALOG_THEME, catalog.theme);
                LibraryAct.CONFIG.putString(USER_CATALOG_COLOR, catalog.color);

                JSONObject interfaceJSON = new JSONObject(catalog.interfaceText);
                LibraryAct.CONFIG.putString(USER_CATALOG_INTERFACE, interfaceJSON.toString());

                UPDATE_USER_CATALOG = catalog;
            }
            else if (catalog.status == STATUS_EPE_ERROR)
            {
                // The server time is still recorded, so expiry checks use the latest clock offset
                // even though the catalog reports an EPE code.
                LibraryAct.CONFIG.putLong(TIMESERVER_KEY, catalog.dateServer);
                LibraryAct.CONFIG.putLong(TIMEDELAYSERVER_KEY, catalog.dateServer - catalog.dateDevice);

                // Only these epecodes park the result. Any other EPE code returns without setting
                // UPDATE_USER_CATALOG, so an earlier pending update stays in place.
                if (catalog.epecode == 1 ||
                        catalog.epecode == 2 ||
                        catalog.epecode == 101 ||
                        catalog.epecode == 102 ||
                        catalog.epecode == 103)
                {
                    UPDATE_USER_CATALOG = catalog;
                }

                return STATUS_EPE_ERROR;
            }
            else if (catalog.status == STATUS_MAX_DEVICES_EXCEEDED)
            {
                LibraryAct.CONFIG.putLong(TIMESERVER_KEY, catalog.dateServer);
                LibraryAct.CONFIG.putLong(TIMEDELAYSERVER_KEY, catalog.dateServer - catalog.dateDevice);

                // Parked so that setUpdateCatalog can apply its book list, which _parseCatalog
                // sets to an empty list for this status.
                UPDATE_USER_CATALOG = catalog;

                return STATUS_MAX_DEVICES_EXCEEDED;
            }
            else
            {
                return STATUS_OK;
            }
        }
        return STATUS_OK;
    }

    /**
     * Applies the parked result: the book list is replaced for any parked status, but the time and
     * raw JSON are saved only for STATUS_OK. UPDATE_USER_CATALOG is not cleared, so calling this
     * again reapplies the same result.
     */
    public static void setUpdateCatalog()
    {
        if (UPDATE_USER_CATALOG != null)
        {
            USER_CATALOG = UPDATE_USER_CATALOG.books;
            if (UPDATE_USER_CATALOG.status == STATUS_OK)
            {
                LibraryAct.CONFIG.putLong(TIMESERVER_KEY, UPDATE_USER_CATALOG.dateServer);
                LibraryAct.CONFIG.putLong(TIMEDELAYSERVER_KEY, UPDATE_USER_CATALOG.dateServer - UPDATE_USER_CATALOG.dateDevice);

                LibraryAct.CONFIG.putString(USER_CATALOG_KEY, UPDATE_USER_CATALOG.json);
            }
        }
    }

    /**
     * Returns the ids in the current list that the pending update no longer contains, or an empty
     * list if no update is pending. Example: current ids [a, b, c] and update ids [b, d] give [a,
     * c]. Each update entry removes one occurrence, so an id listed twice in USER_CATALOG but once
     * in the update remains once. USER_CATALOG must be set whenever an update is pending.
     */
    public static List<String> getUpdateUnusedPublications()
    {
        List<String> books = new ArrayList<String>();
        if (UPDATE_USER_CATALOG != null)
        {
            for (int i = 0; i < USER_CATALOG.size(); i++)
            {
                BookInfo bookInfo = USER_CATALOG.get(i);
                books.add(bookInfo.id);
            }

            for (int i = 0; i < UPDATE_USER_CATALOG.books.size(); i++)
            {
                BookInfo bookInfo = UPDATE_USER_CATALOG.books.get(i);
                int posibook = books.indexOf(bookInfo.id);
                if (posibook > -1)
                {
                    books.remove(bookInfo.id);
                }
            }
        }
        return books;
    }

    /**
     * Rebuilds USER_CATALOG from books and rewrites the cached catalog JSON to match it. For each
     * book, the JSON entry comes from the stored catalog when requireUpdate is set, keeping the
     * entry already cached, and from the pending update otherwise. UPDATE_USER_CATALOG must be
     * set, and both JSON strings must hold a publications array.
     */
    public static void addNewPublications(List<BookInfo> books)
    {
        String storedcatalog = LibraryAct.CONFIG.getString(USER_CATALOG_KEY);
        String updatecatalog = UPDATE_USER_CATALOG.json;

        try
        {
            JSONObject jsonStored = new JSONObject(storedcatalog);
            JSONArray jsonArrayStored = jsonStored.getJSONArray("publications");

            JSONObject jsonUpdate = new JSONObject(updatecatalog);
            JSONArray jsonArrayUpdate = jsonUpdate.getJSONArray("publications");

            // The list is replaced before the JSON loop finishes. If a later step throws,
            // USER_CATALOG holds only the books added so far, and the config store keeps its old
            // JSON.
            USER_CATALOG = new ArrayList<BookInfo>();
            JSONArray jsonArrayUC = new JSONArray();

            for (int i = 0; i < books.size(); i ++)
            {
                BookInfo bookInfo = books.get(i);
                USER_CATALOG.add(bookInfo);

                JSONObject nuevo = null;
                // The search for each book scans the whole chosen array, so the rebuild grows with
                // books times publications; the first entry with a matching id wins.
                if (bookInfo.requireUpdate)
                {
                    for (int j = 0; j < jsonArrayStored.length(); j++)
                    {
                        JSONObject jsonObject1 = jsonArrayStored.getJSONObject(j);
                        String id = (String) jsonObject1.get("publicationId");
                        if (bookInfo.id.equals(id))
                        {
                            nuevo = jsonArrayStored.getJSONObject(j);
                            break;
                        }
                    }
                }
                else
                {
                    for (int j = 0; j < jsonArrayUpdate.length(); j++)
                    {
                        JSONObject jsonObject1 = jsonArrayUpdate.getJSONObject(j);
                        String id = (String) jsonObject1.get("publicationId");
                        if (bookInfo.id.equals(id))
                        {
                            nuevo = jsonArrayUpdate.getJSONObject(j);
                            break;
                        }
                    }

                }
                // A book with no matching publicationId in the chosen array stays in USER_CATALOG
                // but is left out of the cached JSON, so it is missing after the next offline
                // reload.
                if (nuevo != null)
                {
                    jsonArrayUC.put(nuevo);
                }
            }


            // The rewritten JSON holds only what _parseCatalog needs for the books, and status OK
            // with epecode 0 makes it parse as a clean catalog. Settings such as rol or theme are
            // absent from it, so a reparse gives their defaults, though their own config keys keep
            // the saved values.
            JSONObject jsonUpdatedCatalog = new JSONObject();
            jsonUpdatedCatalog.put("status", STATUS_OK);
            jsonUpdatedCatalog.put("publications", jsonArrayUC);
            jsonUpdatedCatalog.put("epecode", 0);
            jsonUpdatedCatalog.put("epemessage", "");

            LibraryAct.CONFIG.putString(USER_CATALOG_KEY, jsonUpdatedCatalog.toString());

        }
        catch (Exception ex)
        {
            // Any JSON error ends the method silently, and the caller gets no signal.
            return;
        }
    }


    /**
     * Searches USER_CATALOG by id and returns the first match, or null if none matches.
     * USER_CATALOG must not be null.
     */
    public static BookInfo updatedPublication(String bookId)
    {
        BookInfo bookUpdate = null;
        for (int i = 0; i < USER_CATALOG.size(); i ++)
        {
            BookInfo bookInfo = USER_CATALOG.get(i);
            if (bookInfo.id.equals(bookId))
            {
                bookUpdate = bookInfo;
                break;
            }
        }
        return bookUpdate;
    }

    /**
     * Swaps one book for its version in the pending update. With no pending update, or no entry
     * with that id in it, the argument is returned unchanged and nothing is stored. Otherwise
     * every USER_CATALOG entry with that id is replaced, and addNewPublications rewrites both the
     * list and the cached JSON.
     */
    public static BookInfo setUpdatePublication(BookInfo bookInfo)
    {
        BookInfo updated = null;
        if (UPDATE_USER_CATALOG != null)
        {
            for (int j = 0; j < UPDATE_USER_CATALOG.books.size(); j++)
            {
                BookInfo bookUpdate = UPDATE_USER_CATALOG.books.get(j);
                if (bookUpdate.id.equals(bookInfo.id))
                {
                    updated = bookUpdate;
                    break;
                }
            }
        }
        if (updated == null)
        {
            return bookInfo;
        }

        List<BookInfo> books = new ArrayList<BookInfo>();

        for (int i = 0; i < USER_CATALOG.size(); i ++)
        {
            BookInfo bookUC = USER_CATALOG.get(i);
            if (bookUC.id.equals(bookInfo.id))
            {
                books.add(updated);
            }
            else
            {
                books.add(bookUC);
            }
        }
        addNewPublications(books);

        return updated;
    }


    /**
     * Returns STATUS_NO_INTERNET when offline. Otherwise it returns the status int from the server
     * reply, or STATUS_FAIL_SERVER for a non-200 reply or any error.
     */
    public static int unRegister()
    {
        if (!isNetworkAvailable())
        {
            return STATUS_NO_INTERNET;
        }
        return _unRegister();
    }

    /**
     * The local copy is reset only if one exists: a fresh PublicationUserData for that publication
     * is written and marked unsynchronized. The server clear is then attempted with no
     * connectivity check, and its result is what the method returns.
     */
    public static boolean clearPublicationData(String publication)
    {
        if (LibraryAct.CONFIG.contains(publication + "_data"))
        {
            PublicationUserData info = new PublicationUserData(publication);
            LibraryAct.CONFIG.putString(publication + "_data", info.toJSON());
            LibraryAct.CONFIG.putBoolean(publication + "_sync", false);
        }

        return _clearPublicationData(publication);
    }

    /**
     * Offline-first read of a publication's user data, stored under publication + "_data" with a
     * "_sync" flag beside it. With no network or no email, it returns the local copy, or null if
     * there is none.
     */
    public static String getPublicationData(String publication)
    {
        String stored = null;

        if (!isNetworkAvailable() || (_email == null || _email.equals("")))
        {
            if (LibraryAct.CONFIG.contains(publication + "_data"))
            {
                stored = LibraryAct.CONFIG.getString(publication + "_data");
            }
            return stored;
        }
        else
        {
            // Unsynchronized local data takes precedence over the server copy
            if (LibraryAct.CONFIG.contains(publication + "_sync") && !LibraryAct.CONFIG.getBoolean(publication + "_sync")
                    && LibraryAct.CONFIG.contains(publication + "_data"))
            {
                stored = LibraryAct.CONFIG.getString(publication + "_data");

                return stored;
            }

            // A null result covers non-200 replies, network errors and a reply without a data
            // field.
            String data = _getPublicationData(publication);
            if (data == null)
            {
                if (LibraryAct.CONFIG.contains(publication + "_data"))
                {
                    stored = LibraryAct.CONFIG.getString(publication + "_data");
                    // Marking the local copy unsynchronized makes later reads return it without
                    // asking the server, until putPublicationData pushes it successfully.
                    LibraryAct.CONFIG.putBoolean(publication + "_sync", false);

                    return stored;
                }
                else
                {
                    return null;
                }
            }
            else
            {
                // The server copy overwrites the local data, and the sync flag is left as it was.
                LibraryAct.CONFIG.putString(publication + "_data", data);
                return data;
            }
        }
    }

    /**
     * Writes user data locally and also to the server when online with an email set. A null data
     * argument is ignored. Offline, a changed value is stored and flagged unsynchronized, while an
     * unchanged value leaves the flag alone.
     */
    public static void putPublicationData(String publication, String data)
    {
        if (data == null)
        {
            return;
        }

        String stored = null;
        boolean online = isNetworkAvailable();
        if (LibraryAct.CONFIG.contains(publication + "_data"))
        {
            stored = LibraryAct.CONFIG.getString(publication + "_data");
        }

        if (!online || (_email == null || _email.equals("")))
        {
            if (stored == null || !stored.equals(data))
            {
                LibraryAct.CONFIG.putString(publication + "_data", data);
                LibraryAct.CONFIG.putBoolean(publication + "_sync", false);
            }
        }
        else
        {
            // A value that is already synced and equal to the stored one is not sent again.
            // Example: with the flag true and stored equal to data, the method returns here. With
            // the flag false, even identical data is sent, which is how pending local edits reach
            // the server.
            if (LibraryAct.CONFIG.contains(publication + "_sync") && LibraryAct.CONFIG.getBoolean(publication + "_sync"))
            {
                if (stored.equals(data))
                {
                    return;
                }
            }
            // The local copy is saved whatever the upload result, and the flag records that
            // result. A failed upload is therefore retried on the next put, and getPublicationData
            // prefers the local copy meanwhile.
            boolean status = _putPublicationData(publication, data);
            LibraryAct.CONFIG.putString(publication + "_data", data);
            LibraryAct.CONFIG.putBoolean(publication + "_sync", status);
        }
    }

    /**
     * Drawing data is cached under publication + "_data_draw", and publication + "_data_draw_sync"
     * holds a pending upload. Offline or without an email, it returns the cached copy or null. If
     * the server fetch fails, the cached copy is returned, or null.
     */
    public static String getPublicationDrawData(String publication)
    {
        if (!isNetworkAvailable() || (_email == null || _email.equals("")))
        {
            String data = null;
            if (LibraryAct.CONFIG.contains(publication + "_data_draw"))
            {
                data = LibraryAct.CONFIG.getString(publication + "_data_draw");
            }
            return data;
        }
        else
        {
            // Pending drawings are pushed before the fetch, so the upload is attempted on every
            // online read.
            putPublicationDrawData(publication);

            String data = _getPublicationDrawData(publication);
            if (data == null)
            {
                if (LibraryAct.CONFIG.contains(publication + "_data_draw"))
                {
                    data = LibraryAct.CONFIG.getString(publication + "_data_draw");
                }
                return data;
            }
            else
            {
                LibraryAct.CONFIG.putString(publication + "_data_draw", data);
                return data;
            }
        }
    }

    /**
     * Uploads the pending drawing payload when its key exists. On success the key is reset to an
     * empty JSON object rather than removed, so it stays present and later calls upload that empty
     * object. A failed upload keeps the payload for the next call, and exceptions are ignored.
     */
    public static void putPublicationDrawData(String publication)
    {
        if (!isNetworkAvailable() || (_email == null || _email.equals("")))
        {
            return;
        }
        else
        {
            if (LibraryAct.CONFIG.contains(publication + "_data_draw_sync"))
            {
                try
                {
                    boolean saved = _putPublicationDrawData(publication, LibraryAct.CONFIG.getString(publication + "_data_draw_sync"));
                    if (saved)
                    {
                        LibraryAct.CONFIG.putString(publication + "_data_draw_sync", "{}");
                    }
                }
                catch (Exception ex)
                {

                }
            }
        }
    }

    /**
     * Returns STATUS_OK only for an HTTP 200 reply, STATUS_FAIL otherwise, and STATUS_NO_INTERNET
     * when offline.
     */
    public static int feedBack(String email, String data)
    {
        if (!isNetworkAvailable())
        {
            return STATUS_NO_INTERNET;
        }
        boolean fed = _feedBack(email, data);
        if (fed)
            return STATUS_OK;
        return STATUS_FAIL;
    }

    /**
     * Returns STATUS_NO_INTERNET (-5) when offline, -1 on failure, or the versioncode from the
     * reply. Callers must treat negative values as errors rather than versions.
     */
    public static int appVersion()
    {
        if (!isNetworkAvailable())
        {
            return STATUS_NO_INTERNET;
        }
        return _appVersion();
    }

    /**
     * Banners are cached per section under "spotlight_" + section. Offline, the cached JSON is
     * parsed. Online, the result is fetched, cached and parsed, and a failed fetch gives an empty
     * list without falling back to the cache.
     */
    public static List<SpotLight> getSpotLight(byte section, int limit)
    {
        boolean online = isNetworkAvailable();

        List<SpotLight> spotlight = new ArrayList<SpotLight>();

        if (!online)
        {
            if (LibraryAct.CONFIG.contains("spotlight_" + section))
            {
                String json = LibraryAct.CONFIG.getString("spotlight_" + section);
                spotlight = _parseSpotLight(json);
            }
            return spotlight;
        }
        else
        {
            String json = _getSpotLight(section, limit);
            if (json != null)
            {
                LibraryAct.CONFIG.putString("spotlight_" + section, json);
                spotlight = _parseSpotLight(json);
                return spotlight;
            }
            else
            {
                return spotlight;
            }
        }
    }


    /**
     * Sets 10000 ms for both the connect timeout and the socket read timeout, and every request
     * built on this instance uses them.
     */
    public SyncronizeCalatog(Context context)
    {
        _context = context;

        int timeoutConnection = 10000;
        int timeoutSocket = 10000;

        httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);


        // Any exception in this block is swallowed, which leaves clientConnectionManager null for
        // every DefaultHttpClient built later.
        try
        {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) initialises an empty key store, and that store is what the custom
            // socket factory receives.
            trustStore.load(null, null);

            SSLSocketFactory sf;

            if (WEB_SERVICES_BASE_URL.startsWith("https://app.publisher.example")) {
                // We dont want to downgrade our security levels if we don't need to
                sf = SSLSocketFactory.getSocketFactory();
            } else {
                // Possibly its just a test server so we should allow selfsigned certs
                sf = new SyncronizeSSLSocketFactory(trustStore);
                sf.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            }

            // The https scheme is registered for ports 443 and 8443, and http for 80 and 8080,
            // both on the factories chosen above.
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("https", sf, 443));
            registry.register(new Scheme("https", sf, 8443));
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 8080));


            clientConnectionManager = new ThreadSafeClientConnManager(httpParameters, registry);
        } catch (Exception e)
        {
        }

    }

    /**
     * Posts sectionId and limit without credentials. It returns the raw body on HTTP 200, and null
     * on any other status or on error.
     */
    private static String _getSpotLight(byte section, int limit)
    {
        String service = SPOTLIGHT_SERVICE;

        ByteArrayOutputStream stream = null;
        try
        {
            String url = WEB_SERVICES_BASE_URL +  service;

            DefaultHttpClient httpclient = new DefaultHttpClient(_instance.clientConnectionManager, _instance.httpParameters);

            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> data = new ArrayList<NameValuePair>();
            data.add(new BasicNameValuePair(SECTION_KEY, String.valueOf(section)));
            data.add(new BasicNameValuePair(LIMIT_KEY, String.valueOf(limit)));

            httpPost.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200)
            {
                InputStream content = response.getEntity().getContent();
                stream = new ByteArrayOutputStream();


                // The body is copied in 1024-byte chunks until read returns -1, and toString then
                // decodes it with the platform default charset.
                int DEFAULT_BUFFER_SIZE = 1024;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;

                while ((read = content.read(buffer, 0, DEFAULT_BUFFER_SIZE)) != -1)
                {
                    stream.write(buffer, 0, read);
                }

                String json = stream.toString();
                stream.close();
                return json;
            }
            else
            {
                // Consuming the entity lets the thread-safe manager reuse the connection.
                response.getEntity().consumeContent();
                return null;
            }
        }
        catch (Throwable e)
        {
            // Catching Throwable turns every failure, runtime errors included, into a null result.
            e.printStackTrace();
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception ex)
            {
                // Do nothing
            }
            return null;
        }
    }

    /**
     * Expects a JSON array of objects, each with id.bannerId, type and url. Parsing stops at the
     * first malformed item and returns the banners read before it.
     */
    private static List<SpotLight> _parseSpotLight(String json)
    {
        List<SpotLight> spotlight = new ArrayList<SpotLight>();
        try
        {
            JSONArray jsonArray = new JSONArray(json);

            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                JSONObject idObj = jsonObject.getJSONObject("id");

                SpotLight light = new SpotLight();

                light.bannerId = idObj.getString("bannerId");
                light.type = jsonObject.getString("type");
                light.url = jsonObject.getString("url");

                spotlight.add(light);

            }
            return spotlight;
        }
        catch (Exception ex)
        {
            return spotlight;
        }
    }



    /**
     * Sends the email argument rather than _email, and posts no password or device id. The reply
     * body is read and discarded, so only the 200 status counts.
     */
    private static boolean _feedBack(String email, String data)
    {

        String service = FEEDBACK_SERVICE;

        ByteArrayOutputStream stream = null;
        try
        {
            String url = WEB_SERVICES_BASE_URL +  service;

            DefaultHttpClient httpclient = new DefaultHttpClient(_instance.clientConnectionManager, _instance.httpParameters);

            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(EMAIL_KEY, email));
            params.add(new BasicNameValuePair(DATA_KEY, data));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200)
            {
                InputStream content = response.getEntity().getContent();
                stream = new ByteArrayOutputStream();


                int DEFAULT_BUFFER_SIZE = 1024;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;

                while ((read = content.read(buffer, 0, DEFAULT_BUFFER_SIZE)) != -1)
                {
                    stream.write(buffer, 0, read);
                }

                stream.close();
                return true;
            }
            else
            {
                response.getEntity().consumeContent();
                return false;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception ex)
            {
                // Do nothing
            }
            return false;
        }
    }

    /**
     * Posts system=android and reads version.versioncode from the reply. It returns -1 for a
     * non-200 reply, bad JSON or any other error.
     */
    private static int _appVersion()
    {
        String service = APP_VERSION_SERVICE;

        ByteArrayOutputStream stream = null;
        try
        {
            String url = WEB_SERVICES_BASE_URL +  service;

            DefaultHttpClient httpclient = new DefaultHttpClient(_instance.clientConnectionManager, _instance.httpParameters);

            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(SYSTEM_KEY, ANDROID));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200)
            {
                InputStream content = response.getEntity().getContent();
                stream = new ByteArrayOutputStream();

                int DEFAULT_BUFFER_SIZE = 1024;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;

                while ((read = content.read(buffer, 0, DEFAULT_BUFFER_SIZE)) != -1)
                {
                    stream.write(buffer, 0, read);
                }

                String json = stream.toString();

                JSONObject jsonObj = new JSONObject(json);
                JSONObject jsonVersion = jsonObj.getJSONObject("version");
                int maxVersion = jsonVersion.getInt("versioncode");

                stream.close();

                return maxVersion;
            }
            else
            {
                response.getEntity().consumeContent();
                return -1;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception ex)
            {
                // Do nothing
            }
            return -1;
        }
    }

    /**
     * Posts the data with the credentials and the hashed device id. A 200 reply counts as saved
     * whatever its body says.
     */
    private static boolean _putPublicationData(String publication, String data)
    {

        String service = SAVE_DATA_SERVICE ;

        ByteArrayOutputStream stream = null;
        try
        {
            String url = WEB_SERVICES_BASE_URL +  service;

            DefaultHttpClient httpclient = new DefaultHttpClient(_instance.clientConnectionManager, _instance.httpParameters);

            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(PUBLICATION_KEY, publication));
            params.add(new BasicNameValuePair(DATA_KEY, data));
            params.add(new BasicNameValuePair(EMAIL_KEY, _email));
            params.add(new BasicNameValuePair(PASS_KEY, _password));
            params.add(new BasicNameValuePair(DEVICE_KEY, getDeviceUUID()));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200)
            {
                InputStream content = response.getEntity().getContent();
                stream = new ByteArrayOutputStream();


                int DEFAULT_BUFFER_SIZE = 1024;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;

                while ((read = content.read(buffer, 0, DEFAULT_BUFFER_SIZE)) != -1)
                {
                    stream.write(buffer, 0, read);
                }

                stream.close();
                return true;
            }
            else
            {
                response.getEntity().consumeContent();
                return false;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception ex)
            {
                // Do nothing
            }
            return false;
        }
    }

    /**
     * Returns the reply's data field. A missing field makes getString throw, which ends as null
     * like any other error.
     */
    private static String _getPublicationData(String publication)
    {
        String service = LOAD_DATA_SERVICE;

        ByteArrayOutputStream stream = null;
        try
        {
            String url = WEB_SERVICES_BASE_URL +  service;

            DefaultHttpClient httpclient  = new DefaultHttpClient(_instance.clientConnectionManager, _instance.httpParameters);

            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(PUBLICATION_KEY, publication));
            params.add(new BasicNameValuePair(EMAIL_KEY, _email ));
            params.add(new BasicNameValuePair(PASS_KEY, _password));
            params.add(new BasicNameValuePair(DEVICE_KEY, getDeviceUUID()));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200)
            {
                InputStream content = response.getEntity().getContent();
                stream = new ByteArrayOutputStream();


                int DEFAULT_BUFFER_SIZE = 1024;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;

                while ((read = content.read(buffer, 0, DEFAULT_BUFFER_SIZE)) != -1)
                {
                    stream.write(buffer, 0, read);
                }

                // Closing a ByteArrayOutputStream has no effect, so toString still sees the
                // collected bytes.
                stream.close();

                String json = stream.toString();

                JSONObject jsonObj = new JSONObject(json);
                String data = jsonObj.getString("data");

                return data;
            }
            else
            {
                response.getEntity().consumeContent();
                return null;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception ex)
            {
                // Do nothing
            }
            return null;
        }
    }

    /**
     * Asks the server to clear one publication's data for the current user and device; true means
     * only that the reply was HTTP 200.
     */
    private static boolean _clearPublicationData(String publication)
    {
        String service = CLEAR_DATA_SERVICE;

        ByteArrayOutputStream stream = null;
        try
        {
            String url = WEB_SERVICES_BASE_URL +  service;

            DefaultHttpClient httpclient = new DefaultHttpClient(_instance.clientConnectionManager, _instance.httpParameters);

            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(PUBLICATION_KEY, publication));
            params.add(new BasicNameValuePair(EMAIL_KEY, _email));
            params.add(new BasicNameValuePair(PASS_KEY, _password));
            params.add(new BasicNameValuePair(DEVICE_KEY, getDeviceUUID()));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200)
            {
                InputStream content = response.getEntity().getContent();
                stream = new ByteArrayOutputStream();


                int DEFAULT_BUFFER_SIZE = 1024;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;

                while ((read = content.read(buffer, 0, DEFAULT_BUFFER_SIZE)) != -1)
                {
                    stream.write(buffer, 0, read);
                }

                stream.close();
                return true;
            }
            else
            {
                response.getEntity().consumeContent();
                return false;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception ex)
            {
                // Do nothing
            }
            return false;
        }
    }

    /**
     * Returns the data field of the draw-data reply, and null for a non-200 reply, a missing field
     * or any error.
     */
    private static String _getPublicationDrawData(String publication)
    {
        String service = LOAD_DRAW_DATA_SERVICE;

        ByteArrayOutputStream stream = null;
        try
        {
            String url = WEB_SERVICES_BASE_URL +  service;

            DefaultHttpClient httpclient = new DefaultHttpClient(_instance.clientConnectionManager, _instance.httpParameters);

            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(PUBLICATION_KEY, publication));
            params.add(new BasicNameValuePair(EMAIL_KEY, _email));
            params.add(new BasicNameValuePair(PASS_KEY, _password));
            params.add(new BasicNameValuePair(DEVICE_KEY, getDeviceUUID()));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200)
            {
                InputStream content = response.getEntity().getContent();
                stream = new ByteArrayOutputStream();


                int DEFAULT_BUFFER_SIZE = 1024;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;

                while ((read = content.read(buffer, 0, DEFAULT_BUFFER_SIZE)) != -1)
                {
                    stream.write(buffer, 0, read);
                }

                stream.close();

                String json = stream.toString();

                JSONObject jsonObj = new JSONObject(json);
                String data = jsonObj.getString("data");

                return data;
            }
            else
            {
                response.getEntity().consumeContent();
                return null;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception ex)
            {
                // Do nothing
            }
            return null;
        }
    }

    /**
     * Uploads one drawing payload with the credentials and device id; success is judged by the
     * HTTP 200 status alone.
     */
    private static boolean _putPublicationDrawData(String publication, String data)
    {

        String service = SAVE_DRAW_DATA_SERVICE;

        ByteArrayOutputStream stream = null;
        try
        {
            String url = WEB_SERVICES_BASE_URL +  service;

            DefaultHttpClient httpclient = new DefaultHttpClient(_instance.clientConnectionManager, _instance.httpParameters);

            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(PUBLICATION_KEY, publication));
            params.add(new BasicNameValuePair(DATA_KEY, data));
            params.add(new BasicNameValuePair(EMAIL_KEY, _email));
            params.add(new BasicNameValuePair(PASS_KEY, _password));
            params.add(new BasicNameValuePair(DEVICE_KEY, getDeviceUUID()));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200)
            {
                InputStream content = response.getEntity().getContent();
                stream = new ByteArrayOutputStream();


                int DEFAULT_BUFFER_SIZE = 1024;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;

                while ((read = content.read(buffer, 0, DEFAULT_BUFFER_SIZE)) != -1)
                {
                    stream.write(buffer, 0, read);
                }

                stream.close();
                return true;
            }
            else
            {
                response.getEntity().consumeContent();
                return false;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception ex)
            {
                // Do nothing
            }
            return false;
        }
    }

    /**
     * Asks the server to unregister the current user and device, using the in-memory credentials.
     */
    private static int _unRegister()
    {
        String service = UNREGISTER_USER_SERVICE;

        ByteArrayOutputStream stream = null;
        try
        {
            String url = WEB_SERVICES_BASE_URL +  service;

            DefaultHttpClient httpclient = new DefaultHttpClient(_instance.clientConnectionManager, _instance.httpParameters);

            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(EMAIL_KEY, _email));
            params.add(new BasicNameValuePair(PASS_KEY, _password));
            params.add(new BasicNameValuePair(DEVICE_KEY, getDeviceUUID()));

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200)
            {
                InputStream content = response.getEntity().getContent();
                stream = new ByteArrayOutputStream();


                int DEFAULT_BUFFER_SIZE = 1024;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;

                while ((read = content.read(buffer, 0, DEFAULT_BUFFER_SIZE)) != -1)
                {
                    stream.write(buffer, 0, read);
                }

                stream.close();
                String json = stream.toString();
                JSONObject jsonObject = new JSONObject(json);

                // The server's own status int is returned unchanged, so it may be any value the
                // service sends.
                return jsonObject.getInt("status");
            }
            else
            {
                response.getEntity().consumeContent();
                return STATUS_FAIL_SERVER;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception ex)
            {
                // Do nothing
            }
            return STATUS_FAIL_SERVER;
        }
    }

    /**
     * Catalog request that posts no action field.
     */
    private static Catalog _getCatalog()
    {
        return _getCatalog(null);
    }

    /**
     * Posts the credentials, the device id and an optional action, and records the server clock
     * from the Date header. Every non-200 reply or error yields a new Catalog whose status is
     * STATUS_FAIL_SERVER, with its other fields left at their defaults.
     */
    private static Catalog _getCatalog(String action)
    {
        String service = GET_USER_CATALOG_SERVICE;

        ByteArrayOutputStream stream = null;
        try
        {
            String url = WEB_SERVICES_BASE_URL +  service;

            DefaultHttpClient httpclient = new DefaultHttpClient(_instance.clientConnectionManager, _instance.httpParameters);

            HttpPost httpPost = new HttpPost(url);

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair(EMAIL_KEY, _email ));
            params.add(new BasicNameValuePair(PASS_KEY, _password));
            // getDeviceUUID runs once per request, so the id is rebuilt and rehashed every time.
            params.add(new BasicNameValuePair(DEVICE_KEY, getDeviceUUID()));
            if (action != null)
            {
                params.add(new BasicNameValuePair(ACTION_KEY, action));
            }

            httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

            HttpResponse response = httpclient.execute(httpPost);

            Header[] headers = response.getHeaders("Date");
            // Without a Date header, both times come from the device clock, so the stored delay
            // becomes 0. With one, deviceDate is read after the response arrives. A malformed
            // header makes parseDate throw, which fails the whole call.
            long serverDate = new Date().getTime();
            long deviceDate;
            if (headers != null && headers.length > 0)
            {
                Date date = DateUtils.parseDate(headers[0].getValue());
                serverDate = date.getTime();
                deviceDate = new Date().getTime();
            }
            else
            {
                deviceDate = serverDate;
            }

            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200)
            {
                InputStream content = response.getEntity().getContent();
                stream = new ByteArrayOutputStream();


                int DEFAULT_BUFFER_SIZE = 1024;
                byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
                int read;

                while ((read = content.read(buffer, 0, DEFAULT_BUFFER_SIZE)) != -1)
                {
                    stream.write(buffer, 0, read);
                }

                stream.close();
                String json = stream.toString();
                // The same _email used for the request is used for the key check, so entries
                // signed for another email are dropped.
                Catalog catalog = _parseCatalog(json, _email);
                catalog.json = json;
                catalog.dateServer = serverDate;
                catalog.dateDevice = deviceDate;

                return catalog;
            }
            else
            {
                response.getEntity().consumeContent();
                Catalog catalog = new Catalog();
                catalog.status = STATUS_FAIL_SERVER;
                return catalog;
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
            }
            catch (Exception ex)
            {
                // Do nothing
            }
            Catalog catalog = new Catalog();
            catalog.status = STATUS_FAIL_SERVER;
            return catalog;
        }
    }

    /**
     * Turns catalog JSON into a Catalog, starting from STATUS_FAIL_DATA_SERVER so that any parse
     * error returns that status with the books unset. Optional settings default to empty or zero
     * when absent. The epecode is stored in EPEError and decides between STATUS_EPE_ERROR and the
     * server status.
     */
    private static Catalog _parseCatalog(String json, String email)
    {
        Catalog catalog = new Catalog();
        catalog.status = STATUS_FAIL_DATA_SERVER;

        List<BookInfo> books = new ArrayList<BookInfo>();
        try
        {
            JSONObject jsonObject = new JSONObject(json);
            int serverStatus = jsonObject.getInt("status");

            // epecode defaults to 0 when absent, and the switch below treats 0 as no error.
            catalog.epecode = 0;
            if (jsonObject.has("epecode"))
            {
                catalog.epecode = jsonObject.getInt("epecode");
            }
            catalog.epemessage = "";
            if (jsonObject.has("epemessage"))
            {
                catalog.epemessage = jsonObject.getString("epemessage");
            }

            catalog.candelete = false;
            if (jsonObject.has("candelete"))
            {
                catalog.candelete = jsonObject.getBoolean("candelete");
            }
            catalog.rol = "";
            if (jsonObject.has("rol"))
            {
                catalog.rol = jsonObject.getString("rol");
            }
            catalog.language = "";
            if (jsonObject.has("language"))
            {
                catalog.language = jsonObject.getString("language");
            }
            catalog.logourl = "";
            if (jsonObject.has("logourl"))
            {
                catalog.logourl = jsonObject.getString("logourl");
            }
            catalog.theme = 0;
            if (jsonObject.has("theme"))
            {
                catalog.theme = jsonObject.getInt("theme");
            }
            catalog.color = "";
            if (jsonObject.has("color"))
            {
                catalog.color = jsonObject.getString("color");
            }
            // A missing or JSON-null interface leaves the map empty, which callers later store as
            // {}.
            catalog.interfaceText = new HashMap<String, String>();
            if (jsonObject.has("interface") && !jsonObject.isNull("interface"))
            {
                JSONObject jsonInterface = jsonObject.getJSONObject("interface");
                Iterator<String> keys = jsonInterface.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // A key whose value getString rejects is skipped on its own instead of failing
                    // the whole catalog.
                    try
                    {
                        String value = jsonInterface.getString(key);
                        catalog.interfaceText.put(key, value);
                    }
                    catch (JSONException ex) {}
                }
            }

            EPEError = catalog.epecode;
            int epevalidate = STATUS_OK;
            // Code 0 and any code not listed below leave the result at STATUS_OK. Every listed
            // code, negative or positive, flags STATUS_EPE_ERROR.
            switch (EPEError)
            {
                case -2:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case -1:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 0:
                {
                    break;
                }
                case 1:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 2:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 3:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 4:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 5:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 6:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 7:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 101:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 102:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 103:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 104:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 105:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 106:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }
                case 107:
                {
                    epevalidate = STATUS_EPE_ERROR;
                    break;
                }

            }

            // A non-OK server status stops before the publications are read. Flagged epecodes take
            // priority over the server status, and only STATUS_MAX_DEVICES_EXCEEDED gets a book
            // list, which is empty. Example: status 0 with epecode 3 gives STATUS_EPE_ERROR, and
            // status 2 with epecode 0 gives status 2 with no books.
            if (serverStatus != STATUS_OK)
            {
                if (epevalidate == STATUS_EPE_ERROR)
                {
                    catalog.status = STATUS_EPE_ERROR;
                }
                else
                {
                    catalog.status = serverStatus;
                    if (serverStatus == STATUS_MAX_DEVICES_EXCEEDED)
                    {
                        catalog.books = books;
                    }
                }
                return catalog;
            }

            // The publications array is required only from here on, so a reply with status OK but
            // no such array fails the parse.
            JSONArray jsonArray = jsonObject.getJSONArray("publications");

            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);

                BookInfo info = new BookInfo();

                info.id = (String) jsonObject1.get("publicationId");
                // free is true only when the field equals 1, and expire is read as a millisecond
                // timestamp.
                info.free = jsonObject1.getInt("free") == 1;
                info.expire = jsonObject1.getLong("expire");

                // Expired paid entries are dropped only when an email is known. Free entries are
                // kept, as are entries with expire 0, which isExpired treats as never expiring.
                if (!info.free && email != null && !email.equals(""))
                {
                    if (isExpired(info.expire))
                    {
                        continue;
                    }
                }

                // The key must equal the MD5 of id_flag_expire_email, where the flag is 1 for free
                // entries and 0 otherwise. Example: id p1, paid, expire 0 and email a@b hash the
                // string p1_0_0_a@b. An empty email gives p1_0_0_, and a null email appears as the
                // text null.
                String key = (String) jsonObject1.get("key");
                MessageDigest md = MessageDigest.getInstance("MD5");

                String expire = "";
                if (info.free)
                {
                    expire = "1";
                }
                else
                {
                    expire = "0";
                }
                expire = expire + "_" + info.expire;

                byte[] keyMD5 = AESCipher.hexToByteArray(key);
                String Id = info.id;

                String serial = Id + "_" + expire + "_" + email;
                md.update(serial.getBytes());
                byte[] digest = md.digest();

                // Skip publications whose key does not match the expected signature
                if (!Arrays.equals(keyMD5, digest))
                {
                    continue;
                }

                BookInfoAuthor author = new BookInfoAuthor();
                // Each field read with get and a String cast throws if it is missing or not a
                // string. That abandons the whole parse rather than skipping one entry.
                author.name = (String) jsonObject1.get("author");
                // Only a single author is stored, so the name goes into a one-element array.
                info.authors = new BookInfoAuthor[1];
                info.authors[0] = author;

                info.title = (String) jsonObject1.get("title");
                info.description = (String) jsonObject1.get("description");

                info.publisher = (String) jsonObject1.get("publisher");
                info.language = (String) jsonObject1.get("languageId");
                info.rights = (String) jsonObject1.get("rights");

                info.phase = (String) jsonObject1.get("phase");
                info.course = (String) jsonObject1.get("course");
                info.quarter = (String) jsonObject1.get("quarter");
                info.channel = (String) jsonObject1.get("channel");

                info.state = jsonObject1.getInt("state");
                info.lastversion = jsonObject1.getInt("lastversion");
                info.date = (String) jsonObject1.get("date");
                info.crc = jsonObject1.getInt("crc");
                info.orientation = (String) jsonObject1.get("orientation");

                // lock is true when the reply's locked field equals 0.
                info.lock = (jsonObject1.getInt("locked") == 0);

                info.type = jsonObject1.getInt("type");
                info.size = jsonObject1.getLong("size");
                info.idxsize = jsonObject1.getLong("idxsize");
                info.ressize = jsonObject1.getLong("ressize");

                String viewer = jsonObject1.getString("viewer");
                // An empty viewer name falls back to the app's viewer string resource, which needs
                // the instance's context.
                if (viewer == null || viewer.equals(""))
                {
                    info.viewer = Language.getString(_instance.getContext(), R.string.viewer);
                }
                else
                {
                    info.viewer = viewer;
                }

                // The required viewer version is the larger of the app's resource value and the
                // reply's viewerversion. Example: a resource value of 3 with "5" gives 5, with "2"
                // gives 3, and a non-numeric value is ignored, giving 3.
                int viewerMin = _instance.getContext().getResources().getInteger(R.integer.viewerversion);
                String viewerversion = jsonObject1.getString("viewerversion");
                if (viewerversion != null && !viewerversion.equals(""))
                {
                    try
                    {
                        viewerMin = Math.max(viewerMin, Integer.valueOf(viewerversion));
                    }
                    catch (NumberFormatException ex)
                    {

                    }
                }
                info.viewerversion = viewerMin;

                books.add(info);
            }
            // EPE codes that arrive with status OK still yield the parsed books, but the catalog
            // is marked STATUS_EPE_ERROR.
            if (epevalidate == STATUS_EPE_ERROR)
            {
                catalog.status = epevalidate;
            }
            else
            {
                catalog.status = STATUS_OK;
            }
            catalog.books = books;
        }
        catch (Exception ex)
        {
            // Any error, including one inside a single publication, returns the catalog still
            // marked STATUS_FAIL_DATA_SERVER, with the books unset.
            return catalog;
        }


        return catalog;

    }

    /**
     * Estimates server time as the device clock plus the stored delay. It returns true unless that
     * estimate is more than 12 hours (43,200,000 ms) before the server time saved at the last good
     * fetch. Example: a saved server time T and an estimate of T minus 13 hours return false.
     */
    public static boolean isSynchronized()
    {
        long now = new Date().getTime();
        long nowServer = now + LibraryAct.CONFIG.getLong(TIMEDELAYSERVER_KEY);
        long serverTimeMinus12H = LibraryAct.CONFIG.getLong(TIMESERVER_KEY) - (12L * 60L * 60L * 1000L);

        if (nowServer >= serverTimeMinus12H)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the expire value of the first entry with that id, or null when there is no list or
     * no match.
     */
    public static Long getUserPublicationExpire(String publication)
    {
        if (USER_CATALOG == null)
        {
            return null;
        }
        for (int i = 0; i < USER_CATALOG.size(); i++)
        {
            BookInfo book = USER_CATALOG.get(i);
            if (book.id.equals(publication))
            {
                return book.expire;
            }
        }
        return null;
    }

    /**
     * expire is compared in milliseconds against the server-adjusted time, and 0 means no expiry.
     * Example: with a delay of +5000 ms and a device time 1000 ms before expire, the estimate is
     * 4000 ms past it, so the result is true.
     */
    public static boolean isExpired(long expire)
    {
        if (expire == 0)
        {
            return false;
        }

        long now = new Date().getTime();
        long nowServer = now + LibraryAct.CONFIG.getLong(TIMEDELAYSERVER_KEY);

        if (nowServer > expire)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if any known network reports connected, not only the active one. It returns
     * false when the service or the network list is unavailable.
     */
    public static boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)_instance._context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
        {
            return false;
        }

        NetworkInfo [] info = connectivityManager.getAllNetworkInfo();

        if (info == null)
        {
            return false;
        }


        for (int i = 0; i < info.length; i++)
        {
            if (info[i] != null)
            {
                if (info[i].isConnected())
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true only when the active network is of the mobile type; with no active network it
     * returns false.
     */
    public static boolean isNetwork3G()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)_instance._context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
        {
            return false;
        }

        NetworkInfo active = connectivityManager.getActiveNetworkInfo();

        if (active == null)
        {
            return false;
        }
        return (active.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Builds the device field. Below API level 23 it uses the Wi-Fi MAC address; if that is not
     * read or is empty, it uses the ANDROID_ID setting, and as a last resort a string of the
     * build's manufacturer, model, device and release. The chosen text is MD5-hashed and
     * hex-encoded by SupportUtils.byteToHex, and the raw text is returned only if MD5 is
     * unavailable.
     */
    private static String getDeviceUUID()
    {
        String macAddress = null;
        if (Build.VERSION.SDK_INT < 23) {
            WifiManager wifiManager = (WifiManager) _instance._context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            macAddress = wifiInfo.getMacAddress();
        }

        if (macAddress == null || macAddress.equals(""))
        {
            macAddress = Settings.Secure.getString(_instance._context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (macAddress == null || macAddress.equals(""))
            {
                macAddress = "uuid_" + Build.MANUFACTURER +  "_" + Build.MODEL + "_" + Build.DEVICE + "_" + Build.VERSION.RELEASE;
            }
        }
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(macAddress.getBytes());
            byte[] bytes = digest.digest();

            String text = SupportUtils.byteToHex(bytes);
            return text;
        }
        catch (NoSuchAlgorithmException ex)
        {

        }
        return macAddress;
    }

    /**
     * Maps the last EPEError to a localized string resource, passing the code as a format
     * argument; 0 and any unlisted code give an empty string. It reads the static EPEError, so it
     * reflects the most recent parse rather than one particular call.
     */
    public static String getEpeMessage(Context context)
    {
        String epeMessage = "";
        switch (EPEError)
        {
            case -2:
            {
                epeMessage = Language.getString(context, R.string.epe_code_minus2, EPEError);
                break;
            }
            case -1:
            {
                epeMessage = Language.getString(context, R.string.epe_code_minus1, EPEError);
                break;
            }
            case 0:
            {
                break;
            }
            case 1:
            {
                epeMessage = Language.getString(context, R.string.epe_code1, EPEError);
                break;
            }
            case 2:
            {
                epeMessage = Language.getString(context, R.string.epe_code2, EPEError);
                break;
            }
            case 3:
            {
                epeMessage = Language.getString(context, R.string.epe_code3, EPEError);
                break;
            }
            case 4:
            {
                epeMessage = Language.getString(context, R.string.epe_code4, EPEError);
                break;
            }
            case 5:
            {
                epeMessage = Language.getString(context, R.string.epe_code5, EPEError);
                break;
            }
            case 6:
            {
                epeMessage = Language.getString(context, R.string.epe_code6, EPEError);
                break;
            }
            case 7:
            {
                epeMessage = Language.getString(context, R.string.epe_code7, EPEError);
                break;
            }
            case 101:
            {
                epeMessage = Language.getString(context, R.string.epe_code101, EPEError);
                break;
            }
            case 102:
            {
                epeMessage = Language.getString(context, R.string.epe_code102, EPEError);
                break;
            }
            case 103:
            {
                epeMessage = Language.getString(context, R.string.epe_code103, EPEError);
                break;
            }
            case 104:
            {
                epeMessage = Language.getString(context, R.string.epe_code104, EPEError);
                break;
            }
            case 105:
            {
                epeMessage = Language.getString(context, R.string.epe_code105, EPEError);
                break;
            }
            case 106:
            {
                epeMessage = Language.getString(context, R.string.epe_code106, EPEError);
                break;
            }
            case 107:
            {
                epeMessage = Language.getString(context, R.string.epe_code107, EPEError);
                break;
            }

        }
        return epeMessage;
    }

}
