/*
 * Robolectric tests that drive the book reader through its controls and raw touch events to check
 * search, bookmarks, notes and freehand drawings, and how these markups survive closing, a
 * reinstall and a server outage. Small helpers build touches and drags on the PDFReader view, read
 * a page's drawings from the static PDFReader.PUBLICATION_DATA, and render the markups menu as
 * label@page strings. Each test logs in, opens book b100 and then asserts on dialogs, toasts,
 * pixels of the rendered screen and the fake server's stored data. Tests that reopen a book first
 * wait for PUBLICATION_DATA to become null after closing, the point they treat as the end of the
 * closing save.
 */
package com.evvoza.qbooks.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.MarkupData;
import com.velvebex.viewer.model.MarkupDrawData;
import com.velvebex.viewer.util.TypefaceResourceSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes Robolectric really rasterise drawing, which the getPixel checks on
 * the bitmaps returned by screen(view) depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkupsTest extends AppTest {

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due in that time; the
     * bookmark test uses it before checking the ribbon's visibility.
     */
    private static void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
    }

    /**
     * Down time and event time are both taken as the current uptime, and the event goes straight
     * to the view's dispatchTouchEvent with meta state 0.
     */
    private static void touch(PDFReader view, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** A finger drawn across the page, the screen redrawn at each step. */
    private static void drag(PDFReader view, float x1, float y1, float x2, float y2) {
        // The path is split into four equal MOVE steps: a drag from x 100 to x 300 moves to 150,
        // 200, 250 and 300, so the last move already lands on the UP point.
        touch(view, MotionEvent.ACTION_DOWN, x1, y1);
        screen(view);
        for (int i = 1; i <= 4; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
            screen(view);
        }
        touch(view, MotionEvent.ACTION_UP, x2, y2);
        screen(view);
    }

    /**
     * Pages are zero-based keys. A page with no drawings gives an empty list, so callers can call
     * size() and iterate without a null check. PUBLICATION_DATA itself must still be non-null, so
     * this is only valid while a book is open.
     */
    private static Collection<MarkupDrawData> drawings(int page) {
        Collection<MarkupDrawData> list = PDFReader.PUBLICATION_DATA.markupsDraw.get(page);
        return list == null ? new ArrayList<MarkupDrawData>() : list;
    }

    /**
     * Opens the reader menu, renders each row of the markups list through its adapter and joins
     * the row's label and page texts as label@page. The menu is dismissed so a later call can open
     * it again. With no markups the list still has one placeholder row, seen as
     * markups_not_found@.
     */
    private static List<String> markupsList(BookAct book) {
        book.findViewById(R.id.btn_menu).performClick();
        Dialog menu = shownDialog();
        ListView list = (ListView) menu.findViewById(R.id.menu_list_markups);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.label)).getText() + "@" + ((TextView) row.findViewById(R.id.page)).getText());
        }
        menu.dismiss();
        return rows;
    }

    @Test
    public void searchListsTheMatchingPagesInBoldAndGoesThere() {
        BookAct book = openBook(logIn("ana@school.example", "reading1"), "b100");
        // A two-letter query is refused with the search alert toast, and no results are awaited
        // for it.
        book.findViewById(R.id.btn_search).performClick();
        Dialog search = shownDialog();
        EditText input = (EditText) search.findViewById(R.id.searchInput);
        input.setText("wa");
        search.findViewById(R.id.btn_send).performClick();
        assertEquals(book.getString(R.string.search_alert_text), toast());
        // Upper-case input still matches, and the bold span covers the lower-case word in the
        // text.
        input.setText("WATER");
        search.findViewById(R.id.btn_send).performClick();
        ListView results = (ListView) search.findViewById(R.id.list);
        // Results arrive asynchronously, so the test waits for the count. Three hits are expected
        // on two pages.
        waitFor("results", () -> results.getAdapter().getCount() == 3);
        TreeSet<String> pages = new TreeSet<String>();
        for (int i = 0; i < 3; i++) {
            CharSequence text = ((TextView) results.getAdapter().getView(i, null, results).findViewById(R.id.text)).getText();
            android.text.Spanned spanned = (android.text.Spanned) text;
            TypefaceResourceSpan bold = spanned.getSpans(0, text.length(), TypefaceResourceSpan.class)[0];
            assertEquals("water", text.subSequence(spanned.getSpanStart(bold), spanned.getSpanEnd(bold)).toString());
            // The page label is taken from the last "Page" in the row text. The TreeSet drops
            // duplicates and sorts, so three rows collapse to the two pages asserted below.
            pages.add(text.toString().substring(text.toString().lastIndexOf("Page")));
        }
        assertEquals("[Page 2, Page 3]", pages.toString());
        // The text is matched as it is typed: "need?" is not "nee" or "need".
        input.setText("need?");
        search.findViewById(R.id.btn_send).performClick();
        waitFor("results", () -> results.getAdapter().getCount() > 0);
        assertEquals(1, results.getAdapter().getCount());
        CharSequence need = ((TextView) results.getAdapter().getView(0, null, results).findViewById(R.id.text)).getText();
        assertTrue(need.toString(), need.toString().endsWith("Page 5"));
        input.setText("WATER");
        search.findViewById(R.id.btn_send).performClick();
        waitFor("results", () -> results.getAdapter().getCount() == 3);
        // Clicking the third result (index 2) moves the reader to its page, shown as "3/5".
        results.performItemClick(results.getAdapter().getView(2, null, results), 2, 0);
        idleMain();
        assertEquals("3/5", pageText(book));
    }

    @Test
    public void bookmarkShowsTheRibbonAndIsListedUntilUnmarked() {
        BookAct book = openBook(logIn("ana@school.example", "reading1"), "b100");
        // goToPage takes a zero-based index, so page 1 here is listed as "@2" in the markups menu.
        PDFReader.goToPage(1);
        idleMain();
        book.findViewById(R.id.btn_bookmark).performClick();
        idle(1000);
        assertEquals(View.VISIBLE, book.findViewById(R.id.bookmark).getVisibility());
        assertEquals("[" + book.getString(R.string.MARKUP) + "@2]", markupsList(book).toString());
        book.findViewById(R.id.btn_bookmark).performClick();
        idle(1000);
        assertEquals(View.GONE, book.findViewById(R.id.bookmark).getVisibility());
        // After unmarking, the list holds only the placeholder row, whose page text is empty.
        assertEquals("[" + book.getString(R.string.markups_not_found) + "@]", markupsList(book).toString());
    }

    @Test
    public void noteIsPlacedDrawnEditedAndDeleted() {
        BookAct book = openBook(logIn("ana@school.example", "reading1"), "b100");
        PDFReader view = reader(book);
        screen(view);
        ((ToggleButton) book.findViewById(R.id.btn_note)).setChecked(true);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        Dialog note = shownDialog();
        ((EditText) note.findViewById(R.id.note_txt_content)).setText("Ask about roots");
        note.findViewById(R.id.note_btn_ok).performClick();
        // getPageNoteMark(0) is the first page, which the menu lists as "@1".
        MarkupData saved = view.getPageNoteMark(0).iterator().next();
        assertEquals("Ask about roots", saved.text);
        // The pixel 5 px right of and below the tap point must equal the exact colour value
        // asserted here once the note is drawn.
        assertEquals(0xFFFBC02D, screen(view).getPixel((int) x + 5, (int) y + 5));
        assertEquals("[" + book.getString(R.string.NOTE) + " Ask about roots@1]", markupsList(book).toString());

        // Tapping on an existing note reopens its editor with the stored text rather than placing
        // a second note.
        touch(view, MotionEvent.ACTION_DOWN, x + 5, y + 5);
        touch(view, MotionEvent.ACTION_UP, x + 5, y + 5);
        note = shownDialog();
        assertEquals("Ask about roots", ((EditText) note.findViewById(R.id.note_txt_content)).getText().toString());
        ((EditText) note.findViewById(R.id.note_txt_content)).setText("Roots drink water");
        note.findViewById(R.id.note_btn_ok).performClick();
        assertEquals("Roots drink water", view.getPageNoteMark(0).iterator().next().text);

        touch(view, MotionEvent.ACTION_DOWN, x + 5, y + 5);
        touch(view, MotionEvent.ACTION_UP, x + 5, y + 5);
        shownDialog().findViewById(R.id.note_btn_trash).performClick();
        // Trashing keeps the entry in the page's collection but clears its date. The pixel check
        // then shows the note is no longer drawn there.
        assertNull(view.getPageNoteMark(0).iterator().next().date);
        assertTrue(0xFFFBC02D != screen(view).getPixel((int) x + 5, (int) y + 5));
    }

    @Test
    public void drawingToolsColoursEraserAndClearPage() {
        BookAct book = openBook(logIn("ana@school.example", "reading1"), "b100");
        PDFReader view = reader(book);
        screen(view);
        // The line shape and colour 2 are picked before the first drag. No brush is tapped, yet
        // the line is expected to carry Pencil1.
        book.findViewById(R.id.btn_draw).performClick();
        book.findViewById(R.id.btn_draw_line).performClick();
        book.findViewById(R.id.btn_draw_color).performClick();
        book.findViewById(R.id.btn_draw_color_2).performClick();
        float w = view.getWidth(), h = view.getHeight();
        drag(view, w * 0.3f, h * 0.4f, w * 0.7f, h * 0.4f);
        // The hand shape with highlight brush 2 and colour 3 are picked for the second stroke,
        // drawn lower on the page.
        book.findViewById(R.id.btn_draw_hand).performClick();
        book.findViewById(R.id.btn_draw_pencil).performClick();
        book.findViewById(R.id.btn_draw_highlight_2).performClick();
        book.findViewById(R.id.btn_draw_color).performClick();
        book.findViewById(R.id.btn_draw_color_3).performClick();
        drag(view, w * 0.3f, h * 0.6f, w * 0.7f, h * 0.65f);
        List<String> drawn = new ArrayList<String>();
        for (MarkupDrawData d : drawings(0)) drawn.add(d.shape + "/" + d.color + "/" + d.brush);
        // The strokes are listed in drawing order, each keeping the tool settings that were in
        // force when it was drawn.
        assertEquals("[Line/Color2/Pencil1, Hand/Color3/Highlight2]", drawn.toString());
        int line = screen(view).getPixel((int) (w * 0.5f), (int) (h * 0.4f));
        // Only the channel relation is checked (red above green by more than 40), not an exact
        // colour.
        assertTrue(Integer.toHexString(line), android.graphics.Color.red(line) > android.graphics.Color.green(line) + 40);

        book.findViewById(R.id.btn_draw_erase).performClick();
        // The eraser drag crosses the horizontal line at 40% height, running from 35% to 45% of
        // the height. It stays clear of the hand stroke at 60–65%, so only the line is removed.
        drag(view, w * 0.5f, h * 0.35f, w * 0.5f, h * 0.45f);
        assertEquals(1, drawings(0).size());
        assertEquals("Hand", drawings(0).iterator().next().shape);

        // The bin asks for confirmation. The positive button clears the page after a short idle.
        book.findViewById(R.id.btn_draw_bin).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, drawings(0).size());
    }

    @Test
    public void markupsComeBackFromTheServerAfterAReinstall() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        BookAct book = openBook(act, "b100");
        PDFReader view = reader(book);
        screen(view);
        // Zero-based page 2: the drawing, note and bookmark below all go on that page.
        PDFReader.goToPage(2);
        idleMain();
        book.findViewById(R.id.btn_draw).performClick();
        screen(view);
        drag(view, view.getWidth() * 0.3f, view.getHeight() * 0.5f, view.getWidth() * 0.6f, view.getHeight() * 0.5f);
        view.putPageNoteMark(noteOn(2), "Fish", true, false);
        book.findViewById(R.id.btn_bookmark).performClick();
        book.findViewById(R.id.btn_close).performClick();
        waitFor("closing save", () -> PDFReader.PUBLICATION_DATA == null);
        // The closing save stores user data on the fake server under the key user/book.
        assertTrue(server.userData.containsKey("ana@school.example/b100"));

        // A reinstall: the app's data and files are gone.
        RuntimeEnvironment.getApplication().getSharedPreferences("qbooks", 0).edit().clear().commit();
        for (File f : com.velvebex.viewer.util.PublicationStorage.getPublicationStorage(act).listFiles()) f.delete();
        BookAct again = openBook(logIn("ana@school.example", "reading1"), "b100");
        assertTrue(reader(again).isPageBookMark(2));
        assertEquals("Fish", reader(again).getPageNoteMark(2).iterator().next().text);
        assertEquals(1, drawings(2).size());
    }

    @Test
    public void markupsSavedWhileTheServerIsDownAreSentOnTheNextSave() throws Exception {
        LibraryAct act = logIn("ana@school.example", "reading1");
        BookAct book = openBook(act, "b100");
        PDFReader view = reader(book);
        screen(view);
        book.findViewById(R.id.btn_draw).performClick();
        screen(view);
        drag(view, view.getWidth() * 0.3f, view.getHeight() * 0.5f, view.getWidth() * 0.6f, view.getHeight() * 0.5f);
        book.findViewById(R.id.btn_bookmark).performClick();
        // The server is stopped after marking but before closing, so the closing save cannot reach
        // it. The b100_sync flag records the unsynced state.
        server.stop();
        book.findViewById(R.id.btn_close).performClick();
        waitFor("closing save", () -> PDFReader.PUBLICATION_DATA == null);
        assertFalse(LibraryAct.CONFIG.getBoolean("b100_sync"));

        server.start();
        // Points the static services base URL at the restarted server before the book is reopened.
        com.velvebex.viewer.util.SyncronizeCalatog.WEB_SERVICES_BASE_URL = server.servicesUrl();
        BookAct again = openBook(act, "b100");
        again.findViewById(R.id.btn_close).performClick();
        waitFor("closing save", () -> PDFReader.PUBLICATION_DATA == null);
        // Just opening and closing again is enough to send the bookmark and the single drawing
        // saved earlier.
        assertTrue(server.userData.get("ana@school.example/b100").contains("book_mark"));
        assertEquals(1, server.drawData.get("ana@school.example/b100").length());
    }

    @Test
    public void markupsMadeOfflineOnAFirstReadingAreKept() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        tapBook(act, "b100");
        // The download finishes while online. Wi-Fi is switched off only afterwards, so the first
        // reading happens offline.
        waitFor("download", () -> cell(act, "b100").isBookDownload());
        setNetwork(android.net.ConnectivityManager.TYPE_WIFI, false);
        BookAct book = openBook(act, "b100");
        book.findViewById(R.id.btn_bookmark).performClick();
        book.findViewById(R.id.btn_close).performClick();
        waitFor("closing save", () -> PDFReader.PUBLICATION_DATA == null);
        // The bookmark on zero-based page 0 survives closing and reopening without any server
        // round trip.
        assertTrue(reader(openBook(act, "b100")).isPageBookMark(0));
    }

    /**
     * Builds a bare note for putPageNoteMark with a zero-width, zero-height rect at (0.5, 0.5).
     * Its text is supplied by the caller of putPageNoteMark.
     */
    private static MarkupData noteOn(int page) {
        MarkupData note = new MarkupData();
        note.page = page;
        note.rect = new RectF(0.5f, 0.5f, 0.5f, 0.5f);
        return note;
    }
}
