/*
 * Covers the login dialog. A successful login stores the email and a 32-character stored password
 * that differs from the typed one, and restarts into the library grid. Empty fields are refused
 * with toasts. A wrong password and a device limit each give their own alert. send fills and
 * submits whichever dialog is showing.
 */
package com.evvoza.qbooks.reader;

import android.app.Dialog;
import android.widget.TextView;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.SyncronizeCalatog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    @Test
    public void logInStoresTheAccountAndRestartsIntoTheLibrary() {
        LibraryAct act = logIn("ana@school.example", "reading1");
        assertEquals("ana@school.example", LibraryAct.CONFIG.getString(SyncronizeCalatog.EMAIL_KEY));
        // The stored password has 32 characters and differs from the password as typed.
        assertEquals(32, LibraryAct.CONFIG.getString(SyncronizeCalatog.PASS_KEY).length());
        assertFalse(LibraryAct.CONFIG.getString(SyncronizeCalatog.PASS_KEY).equals("reading1"));
        assertNotNull(act.findViewById(R.id.gridViewlibrary));
    }

    /**
     * Waits for a shown dialog, fills both fields, clicks send, and returns the dialog.
     */
    private static Dialog send(String email, String password) {
        waitFor("login dialog", () -> shownDialog() != null);
        Dialog login = shownDialog();
        ((TextView) login.findViewById(R.id.email_input)).setText(email);
        ((TextView) login.findViewById(R.id.password_input)).setText(password);
        login.findViewById(R.id.btn_send).performClick();
        return login;
    }

    @Test
    public void emptyFieldsAreRefusedBeforeSending() {
        LibraryAct act = startLibrary();
        send("", "reading1");
        assertEquals(act.getString(R.string.invalid_login_empty), toast());
        // A password that is only a space gets the same empty-password toast as an empty one.
        send("ana@school.example", " ");
        assertEquals(act.getString(R.string.invalid_pass_empty), toast());
    }

    @Test
    public void wrongPasswordAndTooManyDevicesShowTheirMessages() {
        LibraryAct act = startLibrary();
        send("ana@school.example", "wrong");
        waitFor("login alert", () -> alertMessage() != null);
        assertEquals(act.getString(R.string.alert_login_message), alertMessage());
        alert().dismiss();
        // Logging in with the second account's credentials brings up the device-limit alert
        // instead of the wrong-password one.
        send("eva@school.example", "reading3");
        waitFor("devices alert", () -> alertMessage() != null);
        assertEquals(act.getString(R.string.alert_login_max_devices_exceeded_message), alertMessage());
    }
}
