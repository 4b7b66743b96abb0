/*
 * Robolectric tests of the reader screen itself: where a book reopens, how side taps and the seek
 * bar turn pages, the view and night settings, double-tap zoom, and the scale bar shown on Chrome
 * OS devices. They also cover the outline list, the info and help dialogs, and how back and a
 * damaged file end the activity. Helpers build taps and let the main looper run for fixed spans
 * before asserting. Each test logs in, opens a book and checks the page counter text, the viewer's
 * scale, stored config or the dialogs shown.
 */
package com.evvoza.qbooks.reader;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.radaee.pdf.Global;
import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.Index;
import com.velvebex.viewer.util.PublicationStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends AppTest {

    /**
     * Down and up at one point, with the up stamped 30 ms after the down.
     */
    private static void tapAt(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Two taps at the view's centre with 100 ms of looper time between them, then a settle so the
     * zoom has run before the caller reads the scale.
     */
    private static void doubleTap(View view) {
        tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        tapAt(view, view.getWidth() / 2f, view.getHeight() / 2f);
        settle();
    }

    private static void settle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** Opens the reader's menu and picks one of its buttons. */
    private static Dialog menu(BookAct book, int button) {
        book.findViewById(R.id.btn_menu).performClick();
        Dialog menu = shownDialog();
        menu.findViewById(button).performClick();
        settle();
        return menu;
    }

    @Test
    public void bookOpensDecryptedAtTheLastPageRead() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        BookAct book = openBook(act, "b100");
        assertEquals("1/5", pageText(book));
        // The seek bar is zero-based: five pages give a maximum of 4.
        assertEquals(4, ((SeekBar) book.findViewById(R.id.seek_bar)).getMax());
        // goToPage(3) is zero-based, so the counter shows "4/5", and the reopened book reports
        // current page 3.
        PDFReader.goToPage(3);
        idleMain();
        assertEquals("4/5", pageText(book));
        book.findViewById(R.id.btn_close).performClick();
        assertTrue(book.isFinishing());
        waitFor("closing save", () -> PDFReader.PUBLICATION_DATA == null);
        BookAct again = openBook(act, "b100");
        assertEquals("4/5", pageText(again));
        assertEquals(3, reader(again).getCurrentPage());
    }

    @Test
    public void sideTapsSeekBarAndThumbnailTurnPages() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        BookAct book = openBook(act, "b100");
        PDFReader view = reader(book);
        // A tap 5 px from the right edge turns forward; one 5 px from the left edge turns back.
        tapAt(view, view.getWidth() - 5, view.getHeight() / 2f);
        settle();
        assertEquals("2/5", pageText(book));
        tapAt(view, 5, view.getHeight() / 2f);
        settle();
        assertEquals("1/5", pageText(book));
        SeekBar seek = (SeekBar) book.findViewById(R.id.seek_bar);
        // The tracking callbacks are called directly around setProgress. Progress 2 shows
        // thumbnail "3", and the page changes to "3/5" only after stop.
        book.onStartTrackingTouch(seek);
        seek.setProgress(2);
        assertEquals(View.VISIBLE, book.findViewById(R.id.page_thumb).getVisibility());
        assertEquals("3", ((TextView) book.findViewById(R.id.page_thumb_text)).getText().toString());
        book.onStopTrackingTouch(seek);
        idleMain();
        assertEquals("3/5", pageText(book));
    }

    @Test
    public void configSwitchesViewAndNightModeAndDoubleTapZooms() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        BookAct book = openBook(act, "b100");
        menu(book, R.id.btn_menu_config);
        Dialog config = ((DialogFragment) book.getSupportFragmentManager().findFragmentByTag("dialogConfig")).getDialog();
        ((android.widget.RadioButton) config.findViewById(R.id.view_v)).setChecked(true);
        ((android.widget.RadioButton) config.findViewById(R.id.mode_n)).setChecked(true);
        config.findViewById(R.id.btn_apply).performClick();
        // One apply must switch vertical mode, night mode and the engine's dark_mode together, and
        // swap the viewer for a vertical one.
        assertTrue(PDFReader.isVerticalMode() && PDFReader.isNocturneMode() && Global.dark_mode);
        assertTrue(reader(book).get_viewer() instanceof com.radaee.view.PDFViewVert);
        // Vertical view is stored in the config as configviewmode 1.
        assertEquals(1, LibraryAct.CONFIG.getInt("configviewmode"));
        PDFReader view = reader(book);
        // The first double tap zooms to Global.zoomLevel; the second returns to scale 1.
        doubleTap(view);
        assertEquals(Global.zoomLevel, view.get_viewer().vGetScale(), 0.001);
        doubleTap(view);
        assertEquals(1, view.get_viewer().vGetScale(), 0.001);
    }

    @Test
    public void chromeOsScaleBarZoomsAndFits() {
        // Declaring this system feature makes the reader show the scale buttons and the editable
        // scale field.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("org.chromium.arc.device_management", true);
        LibraryAct act = logIn("ana@school.example", "reading1");
        BookAct book = openBook(act, "b100");
        for (int id : new int[]{R.id.btn_dec_scale, R.id.btn_inc_scale, R.id.btn_h_scale, R.id.btn_v_scale})
            assertTrue(book.findViewById(id).isShown());
        EditText field = book.findViewById(R.id.scale_edit);
        shadowOf(book).setCurrentFocus(field);
        // Typed percentages are applied on IME_ACTION_DONE: "150%" gives scale 1.5. Each increase
        // or decrease tap moves the scale by 0.1, so 1.5 becomes 1.6, then 1.4 after two
        // decreases.
        field.setText("150%");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertScale(book, 1.5f, "150%");
        tap(book.findViewById(R.id.btn_inc_scale));
        assertScale(book, 1.6f, "160%");
        tap(book.findViewById(R.id.btn_dec_scale));
        tap(book.findViewById(R.id.btn_dec_scale));
        assertScale(book, 1.4f, "140%");
        // The vertical-fit button brings this page back to scale 1, shown as "100%".
        tap(book.findViewById(R.id.btn_v_scale));
        assertScale(book, 1f, "100%");
        // Input with the percent sign first is not applied; the scale stays at 1.
        field.setText("%150");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(1f, reader(book).get_viewer().vGetScale(), 0.001);
    }

    private static void assertScale(BookAct book, float scale, String shown) {
        assertEquals(scale, reader(book).get_viewer().vGetScale(), 0.001);
        assertEquals(shown, ((EditText) book.findViewById(R.id.scale_edit)).getText().toString());
    }

    @Test
    public void contentsListTheOutlineAndGoToItsPage() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        BookAct book = openBook(act, "b100");
        Dialog menu = menu(book, R.id.btn_menu_index);
        ListView index = (ListView) menu.findViewById(R.id.menu_list_index);
        List<String> labels = new ArrayList<String>();
        // Labels are read from the adapter's Index items, not from rendered rows.
        for (int i = 0; i < index.getAdapter().getCount(); i++) labels.add(((Index) index.getAdapter().getItem(i)).label);
        assertEquals("[Living things, Plants, Animals, The sky, Review]", labels.toString());
        // The third entry, "Animals", goes to page "3/5".
        index.performItemClick(index.getAdapter().getView(2, null, index), 2, 0);
        idleMain();
        assertEquals("3/5", pageText(book));
    }

    @Test
    public void readerMenuShowsHelpAndBookInfo() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        BookAct book = openBook(act, "b100");
        menu(book, R.id.btn_menu_info);
        assertEquals("Natural Science 1", ((TextView) shownDialog().findViewById(R.id.dlg_bookinfo_title)).getText().toString());
        shownDialog().dismiss();
        menu(book, R.id.btn_menu_help);
        Dialog help = ((DialogFragment) book.getSupportFragmentManager().findFragmentByTag("dialogHelp")).getDialog();
        // The phone help pager has five pages.
        assertEquals(5, ((androidx.viewpager.widget.ViewPager) help.findViewById(R.id.help_pager_phone)).getAdapter().getCount());
    }

    @Test
    public void backClosesTheBookAndACorruptBookEndsInTheReadersErrorPath() throws Exception {
        LibraryAct act = logIn("ana@school.example", "reading1");
        BookAct book = openBook(act, "b300");
        // Back finishes the activity, and the test then waits for the closing save as the close
        // button tests do.
        book.onBackPressed();
        assertTrue(book.isFinishing());
        waitFor("closing save", () -> PDFReader.PUBLICATION_DATA == null);
        // 200 zero bytes written at offset 100 overwrite part of the stored book file, so the next
        // open of b300 must end with the reader activity finishing.
        File file = new File(PublicationStorage.getPublicationStorage(act), "b300");
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.seek(100);
            raf.write(new byte[200]);
        }
        tapBook(act, "b300");
        BookAct broken = follow(act, BookAct.class);
        assertTrue(broken.isFinishing());
    }
}
