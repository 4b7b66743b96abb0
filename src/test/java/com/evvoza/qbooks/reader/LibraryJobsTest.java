/*
 * Checks what the logged-in library shows and how it reacts to taps. It covers which of the
 * account's books the grid lists and with which state badges, the covers, logo, theme and server
 * texts, and banners that rotate and open a video, a book's info or a web page. It also covers
 * search filtering and the responses to a coming-soon book, a book needing a newer app, and Back.
 * The grid's contents are read by asking the adapter for each item view's book id. Cover loading
 * is watched through a private field, read by reflection, because it completes in the background.
 */
package com.evvoza.qbooks.reader;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.youtube.player.YouTubePlayerView;
import com.syrilin.qbooks.R;
import com.velvebex.viewer.view.CoverView;
import com.velvebex.viewer.view.LibraryGridItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest extends AppTest {

    /**
     * getDeclaredField sees only fields declared on the target's own class, not inherited ones, so
     * the field must be declared on that exact class.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Builds each item view from the adapter instead of reading the visible children, so books
     * scrolled off screen are still counted, in the adapter's order.
     */
    private static List<String> ids(LibraryAct act) {
        GridView grid = grid(act);
        List<String> ids = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            ids.add(((LibraryGridItem) grid.getAdapter().getView(i, null, grid)).getBookId());
        return ids;
    }

    @Test
    public void libraryShowsSignedBooksWithCoversBadgesLogoThemeAndServerTexts() throws Exception {
        LibraryAct act = logIn("ana@school.example", "reading1");
        // The expired paid book is dropped, the rest of the user's signed books are listed.
        assertEquals("[b100, b200, b300, b400, b500, m700, b800, h900]", ids(act).toString());
        // Polls m_bmp on a book's cell and on the magazine's cell. A reflection failure is
        // rethrown as an AssertionError, so the test fails at once instead of polling until it
        // times out.
        waitFor("covers", () -> {
            try {
                return field(cell(act, "b100"), "m_bmp") != null && field(cell(act, "m700"), "m_bmp") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The badge states expected are renting for b200, sample for b300, news for b400 and soon
        // for b500, and m700 gets the magazine cover type.
        assertEquals(CoverView.PublicationState.RENTING, cell(act, "b200").getState());
        assertEquals(CoverView.PublicationState.SAMPLE, cell(act, "b300").getState());
        assertEquals(CoverView.PublicationState.NEWS, cell(act, "b400").getState());
        assertEquals(CoverView.PublicationState.SOON, cell(act, "b500").getState());
        assertEquals(CoverView.CoverType.COVER_TYPE_MAGAZINE, cell(act, "m700").getType());
        assertNotNull(((ImageView) act.findViewById(R.id.logo)).getDrawable());
        // The top bar's colour is checked as an ARGB int; the same RGB value appears in the help
        // page HTML checked in LibraryMenuTest.
        assertEquals(0xFF1565C0, ((ColorDrawable) act.findViewById(R.id.topbar).getBackground()).getColor());
        assertEquals((long) R.style.BaseThemeBlue, (long) shadowOf(act).callGetThemeResId());
        // The server's interface texts replace the app's own.
        assertEquals("Welcome to your school library", com.velvebex.viewer.util.Language.getString(act, R.string.WELCOME));
    }

    @Test
    public void bannersShowRotateAndOpenByType() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        ViewPager banners = (ViewPager) act.findViewById(R.id.banner_pager);
        // Waits until the banner adapter holds four entries before checking that the first page
        // has its image.
        waitFor("banners", () -> banners.getAdapter().getCount() == 4);
        waitFor("banner image", () -> banners.getChildCount() > 0
                && ((ImageView) banners.getChildAt(0).findViewById(R.id.image)).getDrawable() != null);
        // The pager moves by itself from banner 0 to banner 1. After one more second of
        // main-looper time, tapping it starts the video activity, so banner 1 is the video banner.
        waitFor("rotation", () -> banners.getCurrentItem() == 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        tap(banners);
        Intent video = shadowOf(act).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("Trailer2026", video.getStringExtra("video_id"));
        // Builds the player from the very intent that the banner started, so the player gets the
        // same video_id extra.
        YoutubePlayerActivity player = org.robolectric.Robolectric.buildActivity(YoutubePlayerActivity.class, video).setup().get();
        assertEquals("Trailer2026", ((YouTubePlayerView) player.findViewById(R.id.player)).getText().toString());

        // setCurrentItem with false jumps without a smooth scroll. Banner 2 then opens the info
        // dialog for its book, and banner 0 starts the web view activity with its URL.
        banners.setCurrentItem(2, false);
        tap(banners);
        Dialog info = shownDialog();
        assertEquals("Mathematics 2", ((TextView) info.findViewById(R.id.dlg_bookinfo_title)).getText().toString());
        info.dismiss();

        banners.setCurrentItem(0, false);
        tap(banners);
        Intent link = shadowOf(act).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://publisher.example/news/", link.getStringExtra(WebViewActivity.WEB_URL));
    }

    @Test
    public void searchTextFiltersTheGrid() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        EditText search = (EditText) act.findViewById(R.id.search_input);
        ViewPager banners = (ViewPager) act.findViewById(R.id.banner_pager);
        waitFor("banners", () -> banners.getAdapter().getCount() == 4 && banners.getChildCount() > 0);
        search.requestFocus();
        // Typing filters the grid to the matching ids, and "b300" leaves exactly one book.
        search.setText("b300");
        assertEquals("[b300]", ids(act).toString());
        // The banners give way to the search's header.
        idleMain();
        // After the main looper runs, the banner pager holds a single page, and each child it has
        // is a header item.
        assertEquals(1, banners.getAdapter().getCount());
        for (int i = 0; i < banners.getChildCount(); i++)
            assertEquals("header", ((com.velvebex.viewer.view.BannerItem) banners.getChildAt(i)).type);
        // The clear icon shows only on a focused field with text.
        assertNotNull(search.getCompoundDrawables()[2]);
        // Index 2 of getCompoundDrawables is the right-hand drawable. Clearing the text hides the
        // clear icon and brings back all eight books.
        search.setText("");
        assertNull(search.getCompoundDrawables()[2]);
        assertEquals(8, ids(act).size());
        // With text present but focus moved to the menu button, the icon is hidden, so it needs
        // both text and focus.
        search.setText("b3");
        act.findViewById(R.id.btn_menu).requestFocus();
        assertFalse(search.isFocused());
        assertNull(search.getCompoundDrawables()[2]);
    }

    @Test
    public void soonBookOpensItsInfo() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        tapBook(act, "b500");
        Dialog info = shownDialog();
        assertEquals("Music 5", ((TextView) info.findViewById(R.id.dlg_bookinfo_title)).getText().toString());
        String publisher = ((TextView) info.findViewById(R.id.dlg_bookinfo_publisher)).getText().toString();
        // The publisher line is matched as a regular expression: the label, a colon, one or more
        // spaces, then the publisher name.
        assertTrue(publisher, publisher.matches(act.getString(R.string.info_publisher) + ": +School Press"));
        assertTrue(((TextView) info.findViewById(R.id.dlg_bookinfo_lang)).getText().toString().contains("Castellano"));
    }

    @Test
    public void bookNeedingNewerViewerAsksForAppUpdate() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        // Tapping b800 gives the app-update alert instead of starting a download.
        tapBook(act, "b800");
        assertEquals(act.getString(R.string.requires_app_update), alertMessage());
    }

    @Test
    public void backOnTheLibraryFinishesTheApp() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        // Back on the library finishes the activity.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }
}
