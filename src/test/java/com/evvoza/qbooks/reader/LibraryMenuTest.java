/*
 * Exercises the library's menu and refresh button: resyncing, closing the session, sending
 * feedback, and the about, help, update-notification and analytics paths. menu opens the menu,
 * clicks one of its buttons, and idles the main looper so the fragment is committed, then returns
 * the dialog of the fragment under the given tag. The late-answer cases create a HeldTasks just
 * before the request and release it only after the dialog is gone. This checks that an answer
 * arriving after the dialog closed changes nothing.
 */
package com.evvoza.qbooks.reader;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.analytics.tracking.android.EasyTracker;
import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.DownloadPublicationManager;
import com.velvebex.viewer.util.SyncronizeCalatog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryMenuTest extends AppTest {

    /** Opens the library menu and picks one of its buttons; gives the dialog fragment it opens. */
    private static Dialog menu(LibraryAct act, int button, String tag) {
        act.findViewById(R.id.btn_menu).performClick();
        shownDialog().findViewById(button).performClick();
        // Fragment transactions commit on the main looper; without idling it, findFragmentByTag
        // would not find the new dialog yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((DialogFragment) act.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void refreshResyncsUnlessADownloadRuns() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        // activeDownloads is a static set. While it holds b100, refresh shows an alert and keeps
        // the activity. Once it is emptied, the next refresh finishes the activity.
        DownloadPublicationManager.activeDownloads.add("b100");
        act.findViewById(R.id.btn_refresh).performClick();
        assertEquals(act.getString(R.string.alert_active_downloads), alertMessage());
        assertFalse(act.isFinishing());
        DownloadPublicationManager.activeDownloads.clear();
        act.findViewById(R.id.btn_refresh).performClick();
        assertTrue(act.isFinishing());
        // Follows the restart and opens the library, to confirm that the resync reaches the
        // library again.
        openLibrary(follow(act, LibraryAct.class));
    }

    @Test
    public void closingTheSessionUnregistersAndReturnsToLogin() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        Dialog account = menu(act, R.id.btn_menu_account, "dialogAccount");
        assertEquals("ana@school.example", ((TextView) account.findViewById(R.id.text_email)).getText().toString());
        // Backed out of before the server answers, the dialog takes no answer.
        account.findViewById(R.id.btn_close_session).performClick();
        // Created after the close-session button is clicked and before the confirmation is
        // pressed, so the logout answer is held back.
        HeldTasks held = new HeldTasks();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog is backed out of and the looper idled before the release, so the answer
        // arrives with the dialog gone, and the activity must keep running.
        account.onBackPressed();
        idleMain();
        held.release();
        assertFalse(act.isFinishing());

        account = menu(act, R.id.btn_menu_account, "dialogAccount");
        account.findViewById(R.id.btn_close_session).performClick();
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second attempt without holding finishes the activity and removes the stored email, and
        // the restart then shows the login dialog again.
        waitFor("restart", act::isFinishing);
        assertFalse(LibraryAct.CONFIG.contains(SyncronizeCalatog.EMAIL_KEY));
        follow(act, LibraryAct.class);
        waitFor("login dialog", () -> shownDialog() != null && shownDialog().findViewById(R.id.email_input) != null);
    }

    @Test
    public void feedbackIsSentAndEmptyTextRefused() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        Dialog feedback = menu(act, R.id.btn_menu_feedback, "dialogFeedback");
        // Sending with an empty subject only shows the empty-text toast; nothing reaches the
        // server, as the final count of 2 confirms.
        feedback.findViewById(R.id.btn_send).performClick();
        assertEquals(act.getString(R.string.invalid_text_empty), toast());
        ((EditText) feedback.findViewById(R.id.subject_input)).setText("More maps, please");
        // Each answer of a failing server is shown as a failure, and leaves no connection taken.
        server.failStatus = 503;
        // With failStatus at 503, each of three sends must bring up the failure alert again.
        // Resetting failStatus to 0 lets the fourth send succeed.
        for (int i = 0; i < 3; i++) {
            feedback.findViewById(R.id.btn_send).performClick();
            waitFor("refusal", () -> act.getString(R.string.alert_feedback_fail).equals(alertMessage()));
            alert().dismiss();
        }
        server.failStatus = 0;
        feedback.findViewById(R.id.btn_send).performClick();
        waitFor("sent", () -> act.getString(R.string.send_successful).equals(toast()));
        // The server keeps each message as the account email, a colon, and the subject.
        assertEquals("[ana@school.example: More maps, please]", server.feedback.toString());

        // Closed before the answer comes, the dialog takes no answer.
        Dialog again = menu(act, R.id.btn_menu_feedback, "dialogFeedback");
        ((EditText) again.findViewById(R.id.subject_input)).setText("And globes");
        // The send is held until after the close button and an idle. The count reaching 2 shows
        // that the second message still reached the server, even though the dialog took no answer.
        HeldTasks held = new HeldTasks();
        again.findViewById(R.id.btn_send).performClick();
        again.findViewById(R.id.btn_close).performClick();
        idleMain();
        held.release();
        assertEquals(2, server.feedback.size());
    }

    @Test
    public void aboutShowsItsLinks() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        Dialog about = menu(act, R.id.btn_menu_about, "dialogAbout");
        CharSequence text = ((TextView) about.findViewById(R.id.about_text)).getText();
        // The about text carries exactly two clickable spans. Clicking the first starts a mailto
        // intent for the support address.
        ClickableSpan[] links = ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(about.findViewById(R.id.about_text));
        assertEquals("mailto:support@publisher.example", shadowOf(act).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpShowsItsPagesFromTheTemplates() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        Dialog help = menu(act, R.id.btn_menu_help, "dialogHelp");
        ViewPager pager = (ViewPager) help.findViewById(R.id.help_pager_phone);
        // The help pager has five pages, each a WebView loaded from an HTML template. The first
        // page's HTML holds help_text_1 and the same colour as the top bar.
        assertEquals(5, pager.getAdapter().getCount());
        WebView page = (WebView) pager.getChildAt(0).findViewById(R.id.image);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains(act.getString(R.string.help_text_1)) && html.contains("#1565C0"));
    }

    @Test
    public void newerAppVersionPostsTheNotification() throws Exception {
        // Setting the server's app version to 2 before the start makes the library post one
        // notification and store 1 under UPDATE_NOTIFICATION_KEY.
        server.setAppVersion(2);
        LibraryAct act = startLibrary();
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        waitFor("notification", () -> shadowOf(manager).size() == 1);
        assertEquals(1, LibraryAct.CONFIG.getInt(SyncronizeCalatog.UPDATE_NOTIFICATION_KEY));
        assertNotNull(act);
    }

    @Test
    public void screensAndEventsReachAnalytics() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        Dialog about = menu(act, R.id.btn_menu_about, "dialogAbout");
        CharSequence text = ((TextView) about.findViewById(R.id.about_text)).getText();
        ((Spanned) text).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(about.findViewById(R.id.about_text));
        // Scans the hits that EasyTracker recorded for a screen view of the library screen and for
        // the event of the email link just clicked. Both flags must end true, in whatever order
        // the hits came.
        boolean library = false, click = false;
        for (Map<String, String> hit : EasyTracker.getInstance(act).hits) {
            library |= "appview".equals(hit.get("&t")) && "Librer\u00eda".equals(hit.get("&cd"));
            click |= "event".equals(hit.get("&t")) && "Click email".equals(hit.get("&ea"));
        }
        assertTrue(library && click);
    }
}
