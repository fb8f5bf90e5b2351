/*
 * Runs the start screen. It loads the shared font, settings, ads and the learning database, wires
 * the menu buttons, keeps the socket connection up and launches the offline, Bluetooth or online
 * game screens. Plain menu buttons share one listener that forwards the view id as a string to
 * onActionCompleted, which picks the action, while icons with their own behaviour get dedicated
 * listeners. Both onCreate and onResume call resetMainPage to connect or rebind the socket and
 * refresh the notification badge and status image. The learn button starts a server sync and shows
 * a spinner that a background thread dismisses once Learn reports nearly all rows written.
 */
package com.alrorex.shologuti;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrorex.customdialogs.ManualDialog;
import com.alrorex.customdialogs.SettingsDialog;
import com.alrorex.helper.AdManager;
import com.alrorex.helper.AlertCallBackListener;
import com.alrorex.helper.AppUpdater;
import com.alrorex.helper.Config;
import com.alrorex.helper.CustomListener;
import com.alrorex.helper.Util;
import com.alrorex.learn.Learn;
import com.alrorex.shologuti.bluetooth.PlayBluetoothActivity;
import com.alrorex.shologuti.offline.PlayOfflineActivity;
import com.alrorex.shologuti.online.PlayOnlineActivity;
import com.alrorex.socket.SocketHandler;
import com.alrorex.socket.SocketListener;

public class MainActivity extends Activity implements AlertCallBackListener,SocketListener, CustomListener {
    private ProgressDialog progressDialog;
    private String TAG="@MainActivity";
    /**
     * Forwards the clicked view's id as text; onActionCompleted parses it back to an int to switch
     * on, so only ids listed there have an effect.
     */
    final View.OnClickListener mGlobal_OnClickListener = new View.OnClickListener() {
        public void onClick(final View v) {
            onActionCompleted(v.getId()+"");
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Config.TYPEFACE = Typeface.createFromAsset(getAssets(),"chalkduster.ttf");
        Util.shared().changeTypeFace(MainActivity.this,findViewById(R.id.main));

        // Posted to the main looper, so ad setup runs after onCreate returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                AdManager.shared().init(MainActivity.this);
            }
        });
        Util.shared().initSettings(MainActivity.this);
        // Must come before any Learn call, including the learn button below, because Learn needs
        // this context and database.
        Learn.shared().initLearnDB(MainActivity.this);
        initControllers();
        // Starts offline; resetMainPage switches the status image only when STATUS is above
        // OFFLINE.
        Config.STATUS = SocketHandler.OFFLINE;
        AppUpdater.shared().trigger(MainActivity.this);
        resetMainPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
            AdManager.shared().init(MainActivity.this);
            AdManager.shared().loadAndShowBannerAd(MainActivity.this,Config.SHOW_AD,TAG+":onResume()");
            }
        });
        resetMainPage();
    }

    /**
     * Called from both onBackPressed and onDestroy, so leaving with Back runs it twice.
     */
    private void onAppClose(){
        AdManager.shared().reset();
        SocketHandler.shared().disconnect();
    }
    @Override
    public void onBackPressed() {
        onAppClose();
        super.onBackPressed();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        onAppClose();
    }

    /**
     * Connects with this activity as listener when the socket is down; otherwise it rebinds the
     * existing connection to this activity and reports the logged-in status. It runs on both
     * create and resume, so on first launch it runs twice.
     */
    private void resetMainPage() {
        Util.shared().initSettings(MainActivity.this);
        Util.shared().handleNotification(getApplicationContext(),(TextView) findViewById(R.id.notificationNumber));
        if (!SocketHandler.shared().isConnected())
            SocketHandler.shared().connect(MainActivity.this, MainActivity.this);
        else {
            SocketHandler.shared().updateHandler(MainActivity.this, MainActivity.this);
            SocketHandler.shared().updateStatus(MainActivity.this, SocketHandler.LOGGED);
        }
        if(Config.STATUS>SocketHandler.OFFLINE)
            ((ImageView) findViewById(R.id.myStatusImage)).setImageResource(R.drawable.available);
    }

    private void initControllers() {
        findViewById(R.id.btnSingle).setOnClickListener(mGlobal_OnClickListener);
        findViewById(R.id.btnOffline).setOnClickListener(mGlobal_OnClickListener);
        findViewById(R.id.btnBluetooth).setOnClickListener(mGlobal_OnClickListener);
        findViewById(R.id.btnOnline).setOnClickListener(mGlobal_OnClickListener);
        findViewById(R.id.btnExit).setOnClickListener(mGlobal_OnClickListener);
        findViewById(R.id.iconHelpManual).setOnClickListener(mGlobal_OnClickListener);
        findViewById(R.id.notificationClick).setOnClickListener(mGlobal_OnClickListener);
        findViewById(R.id.iconMuthoSoft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the external page only when online; otherwise a toast explains why nothing
                // happened.
                if(Util.shared().isConnectingToInternet(MainActivity.this)){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example"));
                    startActivity(intent);
                }
                else
                    Toast.makeText(MainActivity.this,"Connect to internet first",Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.iconReview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.shared().openPlayStore(MainActivity.this, getPackageName());
            }
        });
        findViewById(R.id.iconFacebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.shared().shareApp(MainActivity.this,true,getString(R.string.app_name)+": an exciting board game");
            }
        });


        findViewById(R.id.iconSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Widens the dialog to the full screen width before showing it.
                SettingsDialog dialog = new SettingsDialog(MainActivity.this);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setAttributes(lp);
                dialog.show();
            }
        });

        // Runs a sync only when online. When updateRecords returns false (synced within 24 hours,
        // or failed), nothing is shown; true means the request went out, and a blocking spinner
        // appears.
        findViewById(R.id.btnLearn).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                if (!Util.shared().isConnectingToInternet(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, "Internet is not connected", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        if (Learn.shared().updateRecords()) {
                            progressDialog = new ProgressDialog(MainActivity.this);
                            progressDialog.setMax(100);
                            progressDialog.setMessage("Robot is learning from the gamers. Please wait for a while.");
                            progressDialog.setTitle("ProgressDialog");
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressDialog.show();
                            // Not cancellable, so the user waits until the polling thread
                            // dismisses it.
                            progressDialog.setCancelable(false);

                            // create a thread that waits until learning is completed
                            Thread background = new Thread(new Runnable() {
                                public void run() {
                                    try {
                                        // The spinner's progress is never set, so it stays 0 and
                                        // this condition stays true; the loop ends only through
                                        // the percentage check or an exception.
                                        while (progressDialog.getProgress() <= progressDialog.getMax()) {
                                            // wait 200ms between each check
                                            Thread.sleep(200);

                                            // Checks every 200 ms; reaching 99 is enough, so 999
                                            // of 1000 rows (99) already ends the wait.
                                            if (Learn.shared().getCompletedPercentage() >= 99)
                                            {
                                                progressDialog.dismiss();
                                                return;
                                            }

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            });

                            // start the background thread
                            background.start();
                        }
                    } catch (Exception e) {
                        // updateRecords catches its own errors, so this covers failures in the
                        // dialog and thread setup.
                        Toast.makeText(MainActivity.this, "Learning failed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Any parse or launch error is swallowed, so a bad id does nothing.
     */
    @Override
    public void onActionCompleted(Object target) {
        try {
            switch (Integer.parseInt(target.toString())) {

                // Single player: the human is player 2, while Learn.getLearnedMove checks moves
                // for player 1.
                case R.id.btnSingle:
                    PlayOfflineActivity.MY_PLAYER_ID = 2;
                    PlayOfflineActivity.PLAYER_MODE = PlayOfflineActivity.ROBOT;
                    initGame(0);
                    break;
                // Two humans share one device, with MY_PLAYER_ID set to 1.
                case R.id.btnOffline:
                    PlayOfflineActivity.MY_PLAYER_ID = 1;
                    PlayOfflineActivity.PLAYER_MODE = PlayOfflineActivity.HUMAN;
                    initGame(0);
                    break;
                case R.id.btnBluetooth:initGame(1);
                    break;
                case R.id.btnOnline:initGame(2);
                    break;
                case R.id.btnExit:finish();
                    break;
                case R.id.iconHelpManual:
                    ManualDialog dialog = new ManualDialog(this,null);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    dialog.getWindow().setAttributes(lp);
                    dialog.show();
                    break;
                // The badge acts only while it is visible, and then opens online play if
                // connected.
                case R.id.notificationClick:
                    if (findViewById(R.id.notificationNumber).getVisibility() == View.VISIBLE) {
                        if (Util.shared().isConnectingToInternet(MainActivity.this))
                            initGame(2);
                        else
                            Toast.makeText(MainActivity.this, "Please connect to internet first.", Toast.LENGTH_LONG).show();
                    }
                    break;
                default:;
            }
        } catch (final Exception e) {
        }
    }
        // MODE: 0 offline, 1 bluetooth, 2 online
        private void initGame ( final int MODE){
        Intent intent;
        // Online mode needs a live socket and a non-empty token; otherwise it shows a toast and
        // starts nothing.
        if (MODE == 2) {
            if (!SocketHandler.shared().isConnected() || Config.TOKEN == null || Config.TOKEN.isEmpty()) {
                Toast.makeText(MainActivity.this, "Failed to connect", Toast.LENGTH_LONG).show();
                return;
            } else {
                Toast.makeText(MainActivity.this, "Click top-right photo to update profile", Toast.LENGTH_LONG).show();
                intent = new Intent(getApplicationContext(), PlayOnlineActivity.class);
            }
        } else if (MODE == 1)
            intent = new Intent(getApplicationContext(), PlayBluetoothActivity.class);
        else
            intent = new Intent(getApplicationContext(), PlayOfflineActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


    @Override
    public void onSocketReceived(final String socketTitle, final String message) {
        Util.shared().printLog(TAG,socketTitle+"; "+message);
        // Moved onto the UI thread because the handling below updates views.
        runOnUiThread(new Runnable() { public void run() {
        try {
            // A fresh connection only refreshes the status image; any other message refreshes the
            // notification badge.
            if (socketTitle.equals("socket_connection") && message.equals("connected")) {
                if(Config.STATUS>SocketHandler.OFFLINE)
                    ((ImageView) findViewById(R.id.myStatusImage)).setImageResource(R.drawable.available);
                return;
            }
            String[] messageArr = message.split(";..;");
            Util.shared().handleNotification(getApplicationContext(),(TextView) findViewById(R.id.notificationNumber));
        } catch (final Exception e) {
        }
        }});
    }

    @Override
    public void onAlertDismiss(String title, String choice) {
        // Alert results are matched on "title:choice". Only Profile:Create acts, opening the
        // profile screen, and unknown pairs are logged.
        switch (title + ":" + choice) {
            case "Profile:Create":Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case "Profile:Decline":case "Profile:Cancel":break;
            default:
                Util.shared().printLog(TAG,title+":"+choice);
        }
    }


}
