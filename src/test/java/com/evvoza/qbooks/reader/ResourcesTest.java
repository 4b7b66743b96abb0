package com.evvoza.qbooks.reader;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.ResourceMarkup;
import com.velvebex.viewer.util.PublicationStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesTest extends AppTest {

    private static String fetch(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null) connection.setRequestProperty("Range", range);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return connection.getResponseCode() + " " + bytes.toString("UTF-8");
    }

    /** The screen point inside a hotspot of the page, given as page fractions. */
    private static float[] spot(PDFReader view, int page, double x, double y) {
        PDFReaderPages pages = new PDFReaderPages(view, page);
        return new float[] { (float) (pages.rect.left + x * pages.rect.width()), (float) (pages.rect.top + y * pages.rect.height()) };
    }

    /** Where the page shows on screen, from the reader's engine. */
    private static class PDFReaderPages {
        final RectF rect;

        PDFReaderPages(PDFReader view, int page) {
            com.radaee.view.PDFVPage vpage = view.get_viewer().vGetPage(page);
            int vx = vpage.GetVX(view.get_viewer().vGetX()), vy = vpage.GetVY(view.get_viewer().vGetY());
            rect = new RectF(vx, vy, vx + vpage.GetWidth(), vy + vpage.GetHeight());
        }
    }

    private static void tapSpot(BookAct book, int page, double x, double y) {
        PDFReader view = reader(book);
        PDFReader.goToPage(page);
        idleMain();
        screen(view);
        float[] at = spot(view, page, x, y);
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, at[0], at[1], 0));
        idleMain();
    }

    private BookAct openB100() {
        return openBook(logIn("ana@school.example", "reading1"), "b100");
    }

    @Test
    public void hotspotsAreDrawnAndOpenTextPageAndMulti() {
        BookAct book = openB100();
        PDFReader view = reader(book);
        PDFReader.goToPage(1);
        idleMain();
        Bitmap shown = screen(view);
        float[] icon = spot(view, 1, 0.16, 0.79);
        assertEquals(0xFF1E88E5, shown.getPixel((int) icon[0], (int) icon[1]));
        float[] area = spot(view, 1, 0.6, 0.225);
        int areaPixel = shown.getPixel((int) area[0], (int) area[1]);
        assertTrue(Integer.toHexString(areaPixel), android.graphics.Color.blue(areaPixel) > android.graphics.Color.red(areaPixel) + 20);

        tapSpot(book, 1, 0.16, 0.79);
        assertEquals("Roots hold the plant in the soil and take in water.", ((TextView) shownDialog().findViewById(R.id.note_txt_content)).getText().toString());
        shownDialog().dismiss();

        tapSpot(book, 1, 0.46, 0.79);
        assertEquals("4/5", pageText(book));
        book.findViewById(R.id.btn_back_page).performClick();
        idleMain();
        assertEquals("2/5", pageText(book));

        tapSpot(book, 1, 0.76, 0.79);
        Dialog multi = shownDialog();
        ListView items = (ListView) multi.findViewById(R.id.dlg_multi_list);
        assertEquals(2, items.getAdapter().getCount());
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        assertEquals("About roots", ((TextView) shownDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void imageGalleryShowsTheItemsWithTitles() {
        BookAct book = openB100();
        tapSpot(book, 2, 0.16, 0.79);
        ScreenSlidePagerActivity gallery = follow(book, ScreenSlidePagerActivity.class);
        assertEquals("Plant photos", ((TextView) gallery.findViewById(R.id.title)).getText().toString());
        assertEquals("A leaf", ((TextView) gallery.findViewById(R.id.description)).getText().toString());
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1, false);
        idleMain();
        assertEquals("A flower", ((TextView) gallery.findViewById(R.id.description)).getText().toString());
    }

    @Test
    public void audioListPlaysInThePlayerPanel() {
        BookAct book = openB100();
        File copy = new File(PublicationStorage.getTempStorage(book), "0000000.dat");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        tapSpot(book, 2, 0.46, 0.79);
        Dialog list = shownDialog();
        ListView songs = (ListView) list.findViewById(R.id.dlg_audio_list);
        assertEquals("Wind song", ((TextView) songs.getAdapter().getView(1, null, songs).findViewById(R.id.text)).getText().toString());
        songs.performItemClick(songs.getAdapter().getView(1, null, songs), 1, 0);
        View panel = book.findViewById(R.id.audio_player);
        ToggleButton play = (ToggleButton) panel.findViewById(R.id.btn_audio_play);
        waitFor("playing", play::isChecked);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(8044, copy.length());
        play.performClick();
        assertTrue(!play.isChecked());
        play.performClick();
        panel.findViewById(R.id.btn_audio_stop).performClick();
        assertTrue(!play.isChecked());
        panel.findViewById(R.id.btn_audio_close).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertTrue(!copy.exists());
    }

    @Test
    public void videoPlaysFromTheLocalServerOrItsCopy() throws Exception {
        BookAct book = openB100();
        tapSpot(book, 2, 0.76, 0.79);
        Dialog player = dialogWith(R.id.content);
        VideoView video = (VideoView) player.findViewById(R.id.content);
        // A tap before the video has reported its size, so before its controller exists.
        player.findViewById(R.id.content_click).performClick();
        String url = shadowOf(video).getVideoURIString();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/video/seeds\\.mp4"));
        assertEquals("206 \u0000\u0000\u0000\u0014", fetch(url, "bytes=0-3"));
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        waitFor("copy", () -> shadowOf(video).getVideoPath() != null && shadowOf(video).getVideoPath().endsWith("0000000.dat"));
        assertEquals(20, new File(shadowOf(video).getVideoPath()).length());
    }

    @Test
    public void htmlLinkAndYouTubeResourcesOpen() throws Exception {
        BookAct book = openB100();
        tapSpot(book, 3, 0.16, 0.79);
        WebViewActivity web = follow(book, WebViewActivity.class);
        WebView page = (WebView) ((android.view.ViewGroup) web.findViewById(R.id.webcontainer)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/lab/index\\.html"));
        assertTrue(fetch(url, null).contains("<h1>Plant lab</h1>"));
        assertTrue(fetch(url.replace("index.html", "style.css"), null).startsWith("200 body"));
        assertTrue(fetch(url.replace("index.html", "images/plant.png"), null).startsWith("200 "));

        tapSpot(book, 3, 0.46, 0.79);
        Intent link = shadowOf(book).getNextStartedActivity();
        assertEquals("https://publisher.example/garden/", link.getStringExtra(WebViewActivity.WEB_URL));
        assertTrue(link.getBooleanExtra(WebViewActivity.WEB_EXTERNAL, false));

        tapSpot(book, 3, 0.76, 0.79);
        Intent youtube = shadowOf(book).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), youtube.getComponent().getClassName());
        assertEquals("PlantVid01", youtube.getStringExtra("video_id"));
    }

    @Test
    public void fileIsCopiedOutAndHandedToAViewer() {
        BookAct book = openB100();
        tapSpot(book, 4, 0.16, 0.79);
        Intent view = shadowOf(book).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void resourcesListOpensThemToo() {
        BookAct book = openB100();
        book.findViewById(R.id.btn_menu).performClick();
        Dialog menu = shownDialog();
        ListView list = (ListView) menu.findViewById(R.id.menu_list_resources);
        List<String> rows = new ArrayList<String>();
        int text = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ResourceMarkup.Markup row = (ResourceMarkup.Markup) list.getAdapter().getItem(i);
            rows.add(row.level + ":" + row.id);
            if ("k1".equals(row.id)) text = i;
        }
        // k11's resource has no title; it is sorted with the other audio as an empty one.
        assertTrue(rows.toString(), rows.size() == 19 && rows.contains("1:k10") && !rows.contains("1:k2"));
        assertEquals(rows.indexOf("1:k5") - 1, rows.indexOf("1:k11"));
        list.performItemClick(list.getAdapter().getView(text, null, list), text, 0);
        assertEquals("About roots", ((TextView) shownDialog().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void htmlBookOpensInTheWebView() throws Exception {
        LibraryAct act = logIn("ana@school.example", "reading1");
        tapBook(act, "h900");
        waitFor("download", () -> cell(act, "h900").isBookDownload());
        tapBook(act, "h900");
        WebViewActivity web = follow(act, WebViewActivity.class);
        WebView page = (WebView) ((android.view.ViewGroup) web.findViewById(R.id.webcontainer)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/html/index\\.html"));
        assertTrue(fetch(url, null).contains("Once upon a time"));
    }

    @Test
    public void webNavigatorBackWalksItsHistory() {
        startLibrary();
        waitFor("login dialog", () -> shownDialog() != null);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.WEB_URL, "https://publisher.example/news/").putExtra(WebViewActivity.WEB_EXTERNAL, true);
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView page = (WebView) ((android.view.ViewGroup) web.findViewById(R.id.webcontainer)).getChildAt(0);
        assertEquals("https://publisher.example/news/", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).pushEntryToHistory("https://publisher.example/news/");
        page.loadUrl("https://publisher.example/news/2");
        shadowOf(page).pushEntryToHistory("https://publisher.example/news/2");
        web.onBackPressed();
        assertEquals("https://publisher.example/news/", page.getUrl());
        web.onBackPressed();
        assertTrue(web.isFinishing());

        // Opened with no address, it has no page, and a rotation keeps it so.
        org.robolectric.android.controller.ActivityController<WebViewActivity> empty = Robolectric.buildActivity(WebViewActivity.class).setup();
        org.robolectric.RuntimeEnvironment.setQualifiers("+land");
        empty.configurationChange();
        assertEquals(0, ((android.view.ViewGroup) empty.get().findViewById(R.id.webcontainer)).getChildCount());
    }

    @Test
    public void bannerGalleryAndLinkGalleryShowTheirImages() {
        openB100();
        String[] images = new String[21];
        for (int i = 0; i < images.length; i++) images[i] = i % 2 == 0 ? "images/leaf.png" : "images/flower.png";
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PDFScreenSlidePagerActivity.class)
                .putExtra("imagesRes", images)
                .putExtra("publicationId", "b100")
                .putExtra("imagesData", "<gallery><resources><file>images/leaf.png</file><title>Leaf</title><description>Green</description></resources>"
                        + "<resources><file>images/flower.png</file><title>Flower</title><description>Pink</description></resources></gallery>");
        PDFScreenSlidePagerActivity gallery = Robolectric.buildActivity(PDFScreenSlidePagerActivity.class, intent).setup().get();
        assertEquals("Leaf", ((TextView) gallery.findViewById(R.id.title)).getText().toString());
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.gallery_pager);
        assertEquals(21, pager.getAdapter().getCount());
        android.widget.ImageView image = (android.widget.ImageView) pager.getChildAt(0).findViewById(R.id.gallery_image);
        assertTrue(image.getDrawable() != null && image.getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void youTubePlayerCuesItsVideoAndReportsAFailedStart() {
        startLibrary();
        waitFor("login dialog", () -> shownDialog() != null);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), YoutubePlayerActivity.class).putExtra("video_id", "PlantVid01");
        YoutubePlayerActivity player = Robolectric.buildActivity(YoutubePlayerActivity.class, intent).setup().get();
        com.google.android.youtube.player.YouTubePlayerView view = (com.google.android.youtube.player.YouTubePlayerView) player.findViewById(R.id.player);
        assertEquals("PlantVid01", view.getText().toString());
        player.onInitializationFailure(view, com.google.android.youtube.player.YouTubeInitializationResult.SERVICE_MISSING);
        assertTrue(toast().startsWith(player.getString(R.string.error_player)));
    }

    @Test
    public void videoPlayerPlaysItsUrlAndClosesAtTheEnd() {
        startLibrary();
        waitFor("login dialog", () -> shownDialog() != null);
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)
                .putExtra("url", "https://publisher.example/clip.mp4");
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        VideoView video = (VideoView) player.findViewById(R.id.content);
        assertEquals("https://publisher.example/clip.mp4", shadowOf(video).getVideoURIString());
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        try {
            Robolectric.buildActivity(VideoPlayerActivity.class).setup();
            throw new AssertionError("started without a url");
        } catch (IllegalArgumentException expected) {
        }
    }
}
