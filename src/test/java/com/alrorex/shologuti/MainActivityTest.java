package com.alrorex.shologuti;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alrorex.ServerStandIn;
import com.alrorex.customdialogs.ManualDialog;
import com.alrorex.customdialogs.SettingsDialog;
import com.alrorex.helper.Config;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.offline.PlayOfflineActivity;
import com.alrorex.shologuti.online.PlayOnlineActivity;
import com.alrorex.socket.SocketHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The main screen's own jobs, with no game server running. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity start() {
        // setup() creates, starts and resumes the activity. Idling the main looper then runs work
        // posted during start-up.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void onlineIsRefusedWithoutConnection() {
        // With an empty token, the Online button must show the failure toast.
        Config.TOKEN = "";
        start().findViewById(R.id.btnOnline).performClick();
        assertEquals("Failed to connect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpOpensTheManual() {
        start().findViewById(R.id.iconHelpManual).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ManualDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dragChosenInSettingsIsUsedByTheBoard() {
        MainActivity main = start();
        main.findViewById(R.id.iconSettings).performClick();
        SettingsDialog settings = (SettingsDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) settings.findViewById(R.id.settingMovingMethod)).check(R.id.settingDrag);
        settings.findViewById(R.id.btnSave).performClick();
        assertFalse(settings.isShowing());
        // Resetting the static in memory means the board can only get drag from storage, through
        // initSettings below.
        Config.MOVING_METHOD = 0;
        main.findViewById(R.id.btnOffline).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayOfflineActivity.class.getName(), next.getComponent().getClassName());
        // the next screen reads the stored setting again
        Util.shared().initSettings(main);
        ActivityController<PlayOfflineActivity> controller = Robolectric.buildActivity(PlayOfflineActivity.class, next).setup();
        PlayOfflineActivity board = controller.get();
        List<View> cells = new ArrayList<View>();
        collectCellsWithGuti(board.getWindow().getDecorView(), cells);
        // 32 cells hold a piece image, and none reacts to clicks, which is how the drag setting
        // shows on the board.
        assertEquals(32, cells.size());
        for (View cell : cells) {
            assertFalse(cell.hasOnClickListeners());
        }
        // Closing the activity through its lifecycle stops the board's running clock.
        controller.pause().stop().destroy(); // stops the board's clock
    }

    /**
     * Walks the view tree depth first and collects each LinearLayout whose only child is an
     * ImageView with id 1 or 2. A matched cell's children are not searched.
     */
    private void collectCellsWithGuti(View v, List<View> cells) {
        if (!(v instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) v;
        if (g instanceof LinearLayout && g.getChildCount() == 1 && g.getChildAt(0) instanceof ImageView
                && (g.getChildAt(0).getId() == 1 || g.getChildAt(0).getId() == 2)) {
            cells.add(g);
            return;
        }
        for (int i = 0; i < g.getChildCount(); i++) collectCellsWithGuti(g.getChildAt(i), cells);
    }

    @Test
    public void storeShareAndSiteOpenTheirPages() {
        MainActivity main = start();
        main.findViewById(R.id.iconReview).performClick();
        // getNextStartedActivity pops started intents in order, so each assertion sees the intent
        // of the click just before it.
        assertEquals("market://details?id=com.alrorex.shologuti", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.iconFacebook).performClick();
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/sharer/sharer.php?u="));
        main.findViewById(R.id.iconMuthoSoft).performClick();
        assertEquals("http://www.developer.example", shadowOf(main).getNextStartedActivity().getDataString());

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With every network marked disconnected, the site icon must toast and start nothing.
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        main.findViewById(R.id.iconMuthoSoft).performClick();
        assertEquals("Connect to internet first", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void exitFinishes() {
        MainActivity main = start();
        main.findViewById(R.id.btnExit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void unreadChatsOpenOnlinePlay() throws Exception {
        ServerStandIn.start();
        try {
            MainActivity main = start();
            assertTrue(ServerStandIn.waitFor(() -> SocketHandler.shared().isConnected()));
            // a chat arriving on the socket's thread shows the count, changed on the main thread
            TextView count = (TextView) main.findViewById(R.id.notificationNumber);
            // Records whether the badge text ever changed off the main thread. beforeTextChanged
            // runs on whichever thread calls setText.
            boolean[] offMainThread = {false};
            count.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { offMainThread[0] |= Looper.myLooper() != Looper.getMainLooper(); }
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
                public void afterTextChanged(Editable s) {}
            });
            // The "friend" device sends through the node API only and never opens a socket.
            new ServerStandIn.Device("friend").api("action", "send_chat", "to_token", Config.TOKEN, "msg", "are you there");
            assertTrue(ServerStandIn.waitFor(() -> count.getVisibility() == View.VISIBLE && count.getText().toString().equals("1")));
            assertFalse(offMainThread[0]);
            main.findViewById(R.id.notificationClick).performClick();
            assertEquals(PlayOnlineActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // Disconnects before finally stops the server, so the socket does not outlive it.
            SocketHandler.shared().disconnect();
            assertTrue(ServerStandIn.waitFor(() -> !SocketHandler.shared().isConnected()));
        } finally {
            ServerStandIn.stop();
        }
    }

    @Test
    public void unreadMessagesAreCounted() {
        Application app = RuntimeEnvironment.getApplication();
        // The last argument is the unread flag: one message is unread and one is read, so the
        // badge must show 1 at start-up with no server running.
        Util.shared().insertMessage(app, "tokenOfAFriend", "me", "hello", 1);
        Util.shared().insertMessage(app, "tokenOfAFriend", "me", "read already", 0);
        TextView count = (TextView) start().findViewById(R.id.notificationNumber);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("1", count.getText().toString());
    }
}
