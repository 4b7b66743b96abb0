/*
 * Drives the library screen under Robolectric through book downloads. Tapping a cover starts a
 * single download, guarded by network, mobile-data and free-space checks, and a second tap starts
 * the reader with the stored file's path. Republishing a book on the test server and then
 * refreshing restarts the library, which lists the update and replaces the stored files. Each test
 * starts from the logged-in activity that logIn returns. assertStored compares each stored file
 * byte for byte with the server's copy, so it only makes sense after the download has finished.
 */
package com.evvoza.qbooks.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.PublicationStorage;
import com.velvebex.viewer.util.SyncronizeCalatog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {

    /**
     * Finds the dialog fragment shown under the given tag. findFragmentByTag gives null when
     * nothing is shown under that tag, and the free-space test relies on that null.
     */
    private static DialogFragment fragment(LibraryAct act, String tag) {
        return (DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * A downloaded publication is three files in the publication storage directory: the book under
     * its id, plus the same id with .idx and with .res. Each must equal the server's file of the
     * same name, and the file name is the assertion message, so a mismatch names the file.
     */
    private void assertStored(LibraryAct act, String id) throws Exception {
        File dir = PublicationStorage.getPublicationStorage(act);
        for (String name : new String[] { id, id + ".idx", id + ".res" })
            assertArrayEquals(name, Files.readAllBytes(server.file(name).toPath()), Files.readAllBytes(new File(dir, name).toPath()));
    }

    @Test
    public void tappingABookDownloadsItsThreeFilesThenOpensIt() throws Exception {
        LibraryAct act = logIn("ana@school.example", "reading1");
        tapBook(act, "b100");
        Dialog progress = fragment(act, "dialogSingleDownload").getDialog();
        assertEquals(act.getString(R.string.alert_single_download), ((TextView) progress.findViewById(R.id.text)).getText().toString());
        // Waits until the cell shows as downloaded and the progress dialog has also closed, so the
        // 100% text checked below is the final value and not a passing one.
        waitFor("download", () -> cell(act, "b100").isBookDownload() && !progress.isShowing());
        assertStored(act, "b100");
        assertEquals("100%", ((TextView) progress.findViewById(R.id.progress_text)).getText().toString());
        // A second tap on a book that is already downloaded opens it instead of downloading it
        // again.
        tapBook(act, "b100");
        Intent reader = shadowOf(act).getNextStartedActivity();
        assertEquals(BookAct.class.getName(), reader.getComponent().getClassName());
        assertEquals("b100", reader.getStringExtra("id"));
        // The reader receives the absolute path of the book file inside the publication storage
        // directory, not just the id.
        assertEquals(new File(PublicationStorage.getPublicationStorage(act), "b100").getAbsolutePath(), reader.getStringExtra("path"));
    }

    @Test
    public void noNetworkOrTooLittleSpaceIsRefused() throws Exception {
        LibraryAct act = logIn("ana@school.example", "reading1");
        // With Wi-Fi reported as disconnected, the tap is refused with the connection alert and
        // nothing is fetched.
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
        tapBook(act, "b100");
        assertEquals(act.getString(R.string.alert_connection_message), alertMessage());
        alert().dismiss();
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        // needed is twice the sum of the sizes of the book's three files, as given in the server's
        // listing.
        long needed = 2 * (server.publication("b100").getLong("size") + server.publication("b100").getLong("idxsize")
                + server.publication("b100").getLong("ressize"));
        // Reports 1000 blocks, 10 free blocks and needed / 4096 / 2 available blocks, using
        // ShadowStatFs's 4096-byte blocks. That is about half of needed. For example, if the files
        // total 8192 bytes, needed is 16384 and two blocks (8192 bytes) are available, which the
        // app refuses.
        ShadowStatFs.registerStats(PublicationStorage.getPublicationStorage(act), 1000, 10, (int) (needed / 4096 / 2));
        tapBook(act, "b100");
        assertEquals(act.getString(R.string.alert_update_disk_space), alertMessage());
        // The free-space refusal happens before any download dialog is created.
        assertNull(fragment(act, "dialogSingleDownload"));
    }

    @Test
    public void mobileNetworkAsksFirst() throws Exception {
        LibraryAct act = logIn("ana@school.example", "reading1");
        // On a connected mobile network the tap first shows a confirmation dialog, and only
        // pressing yes in it starts the download.
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        tapBook(act, "b300");
        Dialog ask = fragment(act, "dialogAlert3G").getDialog();
        ask.findViewById(R.id.btn_yes).performClick();
        waitFor("download", () -> cell(act, "b300").isBookDownload());
        assertStored(act, "b300");
    }

    /** Downloads b100 as ana, then the publisher brings out a new edition of it. */
    private LibraryAct downloadThenRepublish() throws Exception {
        LibraryAct act = logIn("ana@school.example", "reading1");
        tapBook(act, "b100");
        waitFor("download", () -> cell(act, "b100").isBookDownload());
        // Adds one page to the server's JSON for the book and publishes it again, so the server's
        // files no longer match the stored copy.
        JSONObject b100 = server.publication("b100");
        b100.getJSONArray("pages").put("New edition\nMore about water.");
        server.publish(b100);
        return act;
    }

    @Test
    public void startListsUpdatesAndReplacesTheFilesClearingMarkupsWhenAsked() throws Exception {
        LibraryAct act = downloadThenRepublish();
        // Places markup data for this account and book on the server. The update below runs with
        // update_markups unchecked, and the last assertion checks that this entry is gone.
        server.userData.put("ana@school.example/b100", "{\"data\":{}}");
        act.findViewById(R.id.btn_refresh).performClick();
        // Refresh finishes the activity, and the test follows the restart into a new LibraryAct,
        // which reports the republished book.
        LibraryAct restarted = follow(act, LibraryAct.class);
        waitFor("update dialog", () -> fragment(restarted, "dialogUpdate") != null);
        Dialog updates = fragment(restarted, "dialogUpdate").getDialog();
        ListView list = (ListView) updates.findViewById(R.id.update_list);
        // Only b100 was republished, so the update list has exactly one row, showing that book's
        // title.
        assertEquals(1, list.getAdapter().getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text);
        assertEquals("Natural Science 1", row.getText().toString());
        assertEquals(restarted.getString(R.string.alert_update_total_mb, 0), ((TextView) updates.findViewById(R.id.total_mb)).getText().toString());
        ((CheckBox) updates.findViewById(R.id.update_markups)).setChecked(false);
        updates.findViewById(R.id.btn_yes).performClick();
        waitFor("bulk download", () -> fragment(restarted, "dialogDownload") != null);
        // The rebuilt grid must show b100 as downloaded again before the stored files are compared
        // with the new edition.
        waitFor("library", () -> grid(restarted) != null && grid(restarted).getChildCount() > 0 && cell(restarted, "b100").isBookDownload());
        assertStored(restarted, "b100");
        assertFalse(server.userData.containsKey("ana@school.example/b100"));
    }

    @Test
    public void aDownloadedBookDueForUpdateOffersUpdateOrContinue() throws Exception {
        LibraryAct act = downloadThenRepublish();
        act.findViewById(R.id.btn_refresh).performClick();
        LibraryAct restarted = follow(act, LibraryAct.class);
        waitFor("update dialog", () -> fragment(restarted, "dialogUpdate") != null);
        // Declining the bulk update keeps the old files. The library is then opened, and tapping
        // b100 shows that book's own update dialog.
        fragment(restarted, "dialogUpdate").getDialog().findViewById(R.id.btn_no).performClick();
        openLibrary(restarted);
        tapBook(restarted, "b100");
        Dialog one = fragment(restarted, "dialogUpdatePub").getDialog();
        // Continue opens the old copy in the reader without updating it.
        one.findViewById(R.id.btn_continue).performClick();
        assertEquals(BookAct.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
        tapBook(restarted, "b100");
        fragment(restarted, "dialogUpdatePub").getDialog().findViewById(R.id.btn_update).performClick();
        // The update counts as done once the stored book file has the same length as the server's
        // new file. A file error counts as not done, so polling goes on.
        waitFor("update", () -> {
            try {
                return new File(PublicationStorage.getPublicationStorage(restarted), "b100").length() == server.file("b100").length();
            } catch (Exception e) {
                return false;
            }
        });
        assertStored(restarted, "b100");
    }

    @Test
    public void longPressDeletesADownloadedBook() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        tapBook(act, "b300");
        waitFor("download", () -> cell(act, "b300").isBookDownload());
        android.widget.GridView grid = grid(act);
        // Calls the grid's long-click listener directly with b300's cell at position 2, after b100
        // and b200, then confirms the delete alert.
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell(act, "b300"), 2, 0);
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending tasks so that the deletion and the cell refresh happen
        // before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(new File(PublicationStorage.getPublicationStorage(act), "b300").exists());
        assertFalse(cell(act, "b300").isBookDownload());
    }

    @Test
    public void expiredPaidBookAndClockSetBackAreStopped() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        tapBook(act, "b200");
        waitFor("download", () -> cell(act, "b200").isBookDownload());
        // Saves the stored server-time offset so it can be restored for the clock check that
        // follows.
        long serverDelay = LibraryAct.CONFIG.getLong(SyncronizeCalatog.TIMEDELAYSERVER_KEY);
        // The server's clock is now past the book's expiry.
        LibraryAct.CONFIG.putLong(SyncronizeCalatog.TIMEDELAYSERVER_KEY, 4102444800000L - System.currentTimeMillis() + 1000);
        // Device time plus the offset now lands 1000 ms past the constant used above, so the tap
        // gives the expiry alert instead of opening the book.
        tapBook(act, "b200");
        assertEquals(act.getString(R.string.publication_expire), alertMessage());
        alert().dismiss();
        // The device clock is now more than 12 hours behind the last synchronization.
        LibraryAct.CONFIG.putLong(SyncronizeCalatog.TIMEDELAYSERVER_KEY, serverDelay);
        // The last-sync time is stored 13 hours ahead of device time plus the offset, one hour
        // beyond the limit, so the check fires despite small timing drift.
        LibraryAct.CONFIG.putLong(SyncronizeCalatog.TIMESERVER_KEY, System.currentTimeMillis() + serverDelay + 13L * 3600 * 1000);
        tapBook(act, "b200");
        assertEquals(act.getString(R.string.requires_synchronization), alertMessage());
        // Nothing in this test has taken an intent from the started-activity queue, so null shows
        // that neither refused tap started the reader.
        assertTrue(shadowOf(act).getNextStartedActivity() == null);
    }
}
