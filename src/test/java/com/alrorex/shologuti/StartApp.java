/*
 * Starts the server through ServerStandIn, finds the launcher activity from the package manager's
 * launch intent and builds it with Robolectric. It then waits until the shared SocketHandler
 * reports a connection and prints the visible text of the main view tree plus a status line. The
 * server is stopped in a finally block, so a failing launch or wait does not leave it running.
 */
package com.alrorex.shologuti;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrorex.ServerStandIn;
import com.alrorex.helper.Config;
import com.alrorex.socket.SocketHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): runs the game server stand-in, launches
 * the manifest's launcher activity and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ServerStandIn.start();
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The launch intent names its component class only as a string, so Class.forName turns
            // it into the type buildActivity needs; that cast is why the method suppresses
            // unchecked warnings.
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
            // The socket connects off the main thread, so a status read before this wait returns
            // would print offline.
            ServerStandIn.waitFor(() -> SocketHandler.shared().isConnected());
            StringBuilder screen = new StringBuilder();
            describe(main.findViewById(R.id.main), screen);
            TextView unread = (TextView) main.findViewById(R.id.notificationNumber);
            System.out.println("Main screen:" + screen);
            System.out.println("status: " + (SocketHandler.shared().isConnected() ? "available" : "offline")
                    + ", unread messages: " + (unread.getVisibility() == View.VISIBLE ? unread.getText() : "none")
                    + ", token: " + Config.TOKEN + ", player: " + Config.USER_NAME);
            main.finish();
        } finally {
            ServerStandIn.stop();
        }
    }

    private void describe(View v, StringBuilder out) {
        // A hidden or gone view is skipped together with its whole subtree, so text inside an
        // invisible group is never printed.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), out);
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String text = ((TextView) v).getText().toString();
            // Clickable text is bracketed so buttons stand out: a clickable view reading Play
            // appends " [Play]", while a plain label appends " Play".
            out.append(v.isClickable() ? " [" + text + "]" : " " + text);
        }
    }
}
