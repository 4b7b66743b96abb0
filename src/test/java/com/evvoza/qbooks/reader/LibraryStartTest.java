/*
 * On a fresh install with no stored account, the library shows the app's own welcome string, not
 * the server's text, and then the login dialog with email and password fields and the login title.
 */
package com.evvoza.qbooks.reader;

import android.app.Dialog;

import com.syrilin.qbooks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryStartTest extends AppTest {

    @Test
    public void freshInstallShowsWelcomeThenLogin() {
        LibraryAct act = startLibrary();
        assertTrue(texts(act.getWindow().getDecorView()).contains("Welcome to your school library") == false);
        assertTrue(texts(act.getWindow().getDecorView()).contains(act.getString(R.string.WELCOME)));
        waitFor("login dialog", () -> shownDialog() != null);
        Dialog login = shownDialog();
        assertNotNull(login.findViewById(R.id.email_input));
        assertNotNull(login.findViewById(R.id.password_input));
        assertTrue(texts(login.getWindow().getDecorView()).contains(act.getString(R.string.LOGIN)));
    }
}
