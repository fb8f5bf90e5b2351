package com.alrorex;

import static com.alrorex.ServerStandIn.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrorex.helper.Config;
import com.alrorex.helper.DatabaseHelper;
import com.alrorex.helper.Util;
import com.alrorex.learn.Learn;
import com.alrorex.learn.LearnedDB;
import com.alrorex.shologuti.MainActivity;
import com.alrorex.shologuti.MyProfileActivity;
import com.alrorex.shologuti.R;
import com.alrorex.socket.SocketHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** The jobs that talk to the game server, run from the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    @Before
    public void setUp() {
        // Config is static and outlives each test in one JVM. Clearing it means the token and URL
        // checked later come from this test's run.
        Config.TOKEN = "";
        Config.NODE_URL = "";
        Config.STATUS = 0;
    }

    @After
    public void tearDown() throws Exception {
        // waitFor returns false after ten seconds instead of throwing, so a test that never
        // connected still reaches disconnect and stop.
        waitFor(() -> SocketHandler.shared().isConnected());
        SocketHandler.shared().disconnect();
        waitFor(() -> !SocketHandler.shared().isConnected());
        ServerStandIn.stop();
    }

    /**
     * setup() creates, starts and resumes the activity. The test fails unless the socket connects
     * within ten seconds.
     */
    private MainActivity startMain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> SocketHandler.shared().isConnected()));
        return main;
    }

    @Test
    public void startFetchesTokenAndConnects() throws Exception {
        ServerStandIn.start();
        // the server already holds this device's profile, its name in Bengali script (UTF-8)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        new ServerStandIn.Device("device-a").php("action", "update_profile", "user_name", "\u09b0\u09ac\u09bf");
        MainActivity main = startMain();
        assertEquals("\u09b0\u09ac\u09bf", Util.shared().getValueByKey(main, "P:USER_NAME"));
        assertFalse(Config.TOKEN.isEmpty());
        assertEquals(Config.TOKEN, Util.shared().getValueByKey(main, "P:TOKEN"));
        assertEquals("https://www.app-server.example", Config.NODE_URL);
        ImageView status = main.findViewById(R.id.myStatusImage);
        // The status icon changes asynchronously, so the test polls until its drawable was created
        // from R.drawable.available.
        assertTrue(waitFor(() -> shadowOf(status.getDrawable()).getCreatedFromResId() == R.drawable.available));
    }

    @Test
    public void chatReceivedIsStoredUnreadAndCounted() throws Exception {
        ServerStandIn.start();
        MainActivity main = startMain();
        ServerStandIn.Device bob = new ServerStandIn.Device("bob");
        // Bob opens his own socket as a second player, then sends a chat to this device's token
        // through the node API.
        bob.connect("Bob", "IN", 2);
        bob.api("action", "send_chat", "to_token", Config.TOKEN, "msg", "hello");
        TextView count = main.findViewById(R.id.notificationNumber);
        assertTrue(waitFor(() -> count.getVisibility() == View.VISIBLE && count.getText().toString().equals("1")));
        // Days = 1 limits the look-up to the last day. Column 3 is the unread flag and column 4
        // the text.
        Cursor stored = new DatabaseHelper(main).getMessageByPlayerId(bob.token, 1);
        assertEquals(1, stored.getCount());
        stored.moveToFirst();
        assertEquals("hello", stored.getString(4));
        assertEquals(1, stored.getInt(3)); // unread
        bob.close();
    }

    @Test
    public void newerVersionOffersStorePage() throws Exception {
        ServerStandIn.start(Collections.singletonMap("LATEST_VERSION_CODE", "73"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update", shadowOf(update).getTitle().toString());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(main).getNextStartedActivity();
        // The positive button opens the store page for the app's own package.
        assertEquals("market://details?id=" + main.getPackageName(), store.getDataString());
    }

    private MyProfileActivity profile;

    /**
     * Fills the form, picks a photo by clicking photoImage3's parent and presses save. It returns
     * the newest alert's message at once, which holds any validation errors. Server results arrive
     * later, so callers poll for them.
     */
    private String saveProfile(String name, String pass, String confirm, String email) {
        profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        ((EditText) profile.findViewById(R.id.etUserName)).setText(name);
        ((EditText) profile.findViewById(R.id.etPassword)).setText(pass);
        ((EditText) profile.findViewById(R.id.etConPassword)).setText(confirm);
        ((EditText) profile.findViewById(R.id.etEmail)).setText(email);
        ((View) profile.findViewById(R.id.photoImage3).getParent()).performClick();
        profile.findViewById(R.id.btnSave).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void profileIsValidatedAndSaved() throws Exception {
        saveProfile("Robert", "abcd", "abcd", "rob@example.com"); // the backend can't be reached
        // No server is running yet, so the request fails, and the failure message appears only
        // after it finishes.
        assertTrue(waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Failed to save profile information.")));
        ServerStandIn.start();
        startMain();
        // All three invalid fields are reported together in one dialog.
        String errors = saveProfile("abc", "abc", "abc", "bad@");
        assertTrue(errors, errors.contains("Invalid user name") && errors.contains("Invalid Password")
                && errors.contains("Invalid email address"));
        // The negative button dismisses the errors.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(profile.isFinishing()); // the form stays to be corrected
        // The confirmation mismatch is reported even when the other fields are valid and the email
        // is empty.
        assertTrue(saveProfile("Robert", "abcd", "abce", "").contains("Password didn't match"));

        saveProfile("Robert", "abcd", "abcd", "rob@example.com");
        assertTrue(waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .contains("Profile information has been saved successfully.")));
        assertEquals("Robert", Config.USER_NAME);
        // Photo id 3 matches the photoImage3 choice made in saveProfile.
        assertEquals(3, Config.PHOTO_ID);
        assertEquals("rob@example.com", Util.shared().getValueByKey(RuntimeEnvironment.getApplication(), "P:EMAIL"));
        // A different device reads the server's profile list. This shows the save reached the
        // server, not only local storage, with this device's profile as the first entry.
        JSONObject mine = new ServerStandIn.Device("other").php("action", "get_profiles")
                .getJSONObject("info").getJSONArray("profiles").getJSONObject(0);
        assertEquals(Config.TOKEN, mine.getString("token"));
        assertEquals("Robert", mine.getString("uname"));
        assertEquals(3, mine.getInt("photoid"));
        assertTrue(waitFor(() -> SocketHandler.shared().isConnected()));
    }

    @Test
    public void learnUploadsOwnRowsAndLoadsSharedTable() throws Exception {
        ServerStandIn.start();
        MainActivity main = startMain();
        int[] board = new int[37];
        // Cells 0-15 hold player 1's pieces, 21-36 hold player 2's, and 16-20 are empty.
        for (int i = 0; i < 37; i++) board[i] = i < 16 ? 1 : i > 20 ? 2 : 0;
        // The assertions below expect this to add two own rows, 'LG' and 'FK', each with myscore
        // 1.
        Learn.shared().learn("21,16", board); // a move of player 2 during play
        ServerStandIn.Device bob = new ServerStandIn.Device("bob");
        // Bob puts a shared row on the server (board 777, move AB, score 5) for the app to
        // download.
        bob.php("action", "update_by_my_data", "data", "777,AB,5");

        main.findViewById(R.id.btnLearn).performClick();
        // The key is written once the exchange finishes, so its presence marks the end of the
        // round trip.
        assertTrue(waitFor(() -> Util.shared().getValueByKey(main, "LASTLEARNEDUPDATED") != null));
        LearnedDB db = new LearnedDB(main);
        Cursor shared = db.getLearnRows("SELECT score, myscore FROM learn WHERE board=777 AND move='AB'");
        assertTrue(shared.moveToFirst());
        // A downloaded row carries the shared score and leaves myscore at 0.
        assertEquals(5, shared.getInt(0));
        assertEquals(0, shared.getInt(1));
        Cursor own = db.getLearnRows("SELECT COUNT(*) FROM learn WHERE move IN ('LG','FK') AND myscore=1");
        own.moveToFirst();
        assertEquals(2, own.getInt(0));
        String atServer = bob.php("action", "update_by_my_data", "data", "").getJSONObject("info").getString("data");
        assertTrue(atServer, atServer.contains(",'LG',1,0)") && atServer.contains(",'FK',1,0)"));

        // The latest dialog is remembered, so assertSame can show that the second click opened no
        // new one.
        Dialog progress = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.btnLearn).performClick(); // within 24 h: nothing happens
        ShadowLooper.idleMainLooper();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }
}
