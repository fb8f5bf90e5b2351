/*
 * Gathers app-wide helpers behind one eagerly created singleton: store links and sharing,
 * connectivity checks, dialogs, date and time strings, a background POST request, sound playback,
 * system bar visibility and logging. Settings live in a key-value table reached through a database
 * helper. Each read or write opens and closes its own helper. initSettings copies those values
 * into static Config fields, which other helpers here then consult, such as the log switch, the
 * typeface and the ad flag. Most steps swallow exceptions, so callers get null, an empty string, a
 * default or no effect rather than an error.
 */
package com.alrorex.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alrorex.shologuti.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Util {
    /**
     * Created when the class loads, so every caller of shared() gets this same object and the same
     * sound players and log counter.
     */
    private static Util instance = new Util();
    /**
     * Counts only the lines printLog actually writes. Numbering is shared across all tags.
     */
    private int logCounter = 0;
    private String TAG = "@Util";
    /**
     * Created lazily by playSound, one player per sound, then reused for every later play.
     */
    private MediaPlayer move_sound = null, kill_sound = null, timeup_sound = null;

    private Util() {
        logCounter = 0;
    }

    public static Util shared() {
        return Util.instance;
    }

    public double[] getArray(double d1, double d2, double d3, double d4) {
        return new double[]{d1, d2, d3, d4};
    }

    /**
     * Asks the package manager whether any activity handles the market: scheme. It returns that
     * form if one does and the https store page otherwise, so the result always names this app's
     * own package.
     */
    public String getGooglePlayStoreUrl(Context context) {
        String appPackageName = context.getApplicationInfo().packageName;
        PackageManager pm = context.getApplicationContext().getPackageManager();
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(uri);
        if (goToMarket.resolveActivity(pm) != null) {
            return "market://details?id=" + appPackageName;
        } else {
            return "https://play.google.com/store/apps/details?id=" + appPackageName;
        }
    }

    public boolean isValidEmail(CharSequence email) {
        if (TextUtils.isEmpty(email))
            return false;
        else
            return Patterns.EMAIL_ADDRESS.matcher(email)
                    .matches();
    }


    /**
     * Returns true as soon as any network reports CONNECTED. If none does, or the service or list
     * is null, it also sets Config.SHOW_AD to false before returning false, so a failed check
     * changes global state.
     */
    public boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        Config.SHOW_AD = false;
        return false;
    }

    /**
     * The whole body sits in one try, so a missing share target or any other failure ends the call
     * with no message.
     */
    public void shareApp(final Context context, boolean fb, String subject) {
        try {
            String uri = "https://play.google.com/store/apps/details?id="
                    + context.getPackageName();

            if (fb) {
                boolean facebookAppFound = false;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, uri);

                PackageManager pm = context.getPackageManager();
                // Lists the activities that accept a plain-text send. The first whose package name
                // starts with the checked prefix gets the intent pinned to it.
                List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);
                for (ResolveInfo app : activityList) {
                    if ((app.activityInfo.packageName).toLowerCase().startsWith("com.facebook.katana")) {
                        share.setPackage(app.activityInfo.packageName);
                        facebookAppFound = true;
                        break;
                    }
                }
                // Fall back to the web sharer when the Facebook app is not installed
                if (!facebookAppFound) {
                    // The store link becomes the u parameter of the web sharer URL, and a VIEW
                    // intent replaces the SEND intent built above.
                    uri = "https://www.facebook.com/sharer/sharer.php?u=" + uri;
                    share = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                }
                context.startActivity(share);
            } else {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent
                        .putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                sharingIntent.putExtra(Intent.EXTRA_TEXT, uri);
                // Wrapping in a chooser makes the system ask each time, even if the user once
                // chose a default handler.
                Intent shareIntent = Intent.createChooser(sharingIntent,
                        "Share via");
                context.startActivity(shareIntent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs the connectivity check first, so with no network it shows a toast, returns, and leaves
     * Config.SHOW_AD cleared.
     */
    public void openPlayStore(Context context, String appName) {
        if (!isConnectingToInternet(context)) {
            Toast.makeText(context, "Require internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName))
                );
            } catch (ActivityNotFoundException e) {
                String url = "";
                // The reviews fragment is added only when appName is this app's own package.
                if (appName.equals(context.getPackageName()))
                    url = "#details-reviews";
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appName + url)
                ));
            }
        } catch (Exception e) {
            Toast.makeText(context, "Failed to open in google play store", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Must run before code that reads these Config fields. Each field is filled in its own try, so
     * one failed read does not stop the rest. A missing key gives null, and Integer.parseInt(null)
     * throws, so integer fields keep their previous values. The last three are the exceptions:
     * they fall back to 1, 1 and 0.
     */
    public void initSettings(Context context) {
        try {
            Config.DEVICE_ID = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        try {
            Config.VERSION_CODE = 72;
        } catch (Exception e) {
        }
        Config.APP = context.getPackageName();
        try {
            Config.USER_ID = Integer.parseInt(getValueByKey(context, "P:USER_ID"));
        } catch (Exception e) {

        }
        try {
            Config.TOKEN = getValueByKey(context, "P:TOKEN");
        } catch (Exception e) {

        }
        try {
            Config.USER_NAME = getValueByKey(context, "P:USER_NAME");
        } catch (Exception e) {

        }
        try {
            Config.USER_COUNTRY = getValueByKey(context, "P:USER_COUNTRY");
        } catch (Exception e) {

        }
        try {
            Config.PHOTO_ID = Integer.parseInt(getValueByKey(context, "P:PHOTO_ID"));
        } catch (Exception e) {
        }
        try {
            Config.VERIFIED = Integer.parseInt(getValueByKey(context, "P:VERIFIED"));
        } catch (Exception e) {
        }
        try {
            // IS_PURCHASED is set to true exactly when the stored value parses to 0.
            Config.IS_PURCHASED = Integer.parseInt(getValueByKey(context, "P:IS_PURCHASED")) == 0;
        } catch (Exception e) {
        }
        try {
            Config.PLAYER_ID = Util.shared().getValueByKey(context, "PLAYER_ID");
        } catch (Exception e) {
        }
        try {
            Config.PLAY_SOUND = Integer.parseInt(Util.shared().getValueByKey(context, "PLAY_SOUND"));
        } catch (Exception e) {
            Config.PLAY_SOUND = 1;
        }
        try {
            Config.EXPERTISE_LEVEL = Integer.parseInt(Util.shared().getValueByKey(context, "EXPERTISE_LEVEL"));
        } catch (Exception e) {
            Config.EXPERTISE_LEVEL = 1;
        }
        try {
            Config.MOVING_METHOD = Integer.parseInt(Util.shared().getValueByKey(context, "MOVING_METHOD"));
        } catch (Exception e) {
            Config.MOVING_METHOD = 0;
        }
    }

    /**
     * Example: "BD" gives 0x42 − 0x41 + 0x1F1E6 = 0x1F1E7, then 0x1F1E9, returned as two surrogate
     * pairs. Null or fewer than two characters throws inside the try and yields "".
     */
    public String countryCodeToEmoji(String countryCode) {
        try {
            // Map 'A'..'Z' onto the regional indicator symbols
            int firstLetter = Character.codePointAt(countryCode, 0) - 0x41 + 0x1F1E6;
            int secondLetter = Character.codePointAt(countryCode, 1) - 0x41 + 0x1F1E6;
            return new String(Character.toChars(firstLetter))
                    + new String(Character.toChars(secondLetter));
        } catch (Exception e) {
            return "";
        }
    }


    /**
     * Walks the tree depth-first. Groups are checked first, so only leaf TextViews and their
     * subclasses receive Config.TYPEFACE.
     */
    public void changeTypeFace(Context ctx, View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) v;
                for (int i = 0; i < parent.getChildCount(); i++) {
                    changeTypeFace(ctx, parent.getChildAt(i));
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(Config.TYPEFACE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The dialog is shown at once and returned. The caller owns it and must dismiss it.
     */
    public ProgressDialog showProgress(Context context, String msg) {
        ProgressDialog ringProgressDialog = new ProgressDialog(context);
        ringProgressDialog.setMessage(msg);
        ringProgressDialog.show();
        return ringProgressDialog;
    }

    /**
     * btn1 is always the negative button and btn2 is the positive one only when non-null. Both
     * report popupFor plus the pressed label, so one listener can tell dialogs and buttons apart.
     * Touches outside do not close the dialog.
     */
    public void showAlertDialog(final Context context, final String title,
                                final String msg, final String btn1, final String btn2,
                                final AlertCallBackListener callBackListener, final String popupFor) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            // msg is parsed as HTML, so tags render and plain text still works.
            builder.setMessage(Html.fromHtml(msg));
            builder.setNegativeButton(btn1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            if (callBackListener != null)
                                callBackListener.onAlertDismiss(popupFor, btn1);
                        }
                    });

            if (btn2 != null) {
                builder.setPositiveButton(btn2,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                if (callBackListener != null)
                                    callBackListener.onAlertDismiss(popupFor,
                                            btn2);
                            }
                        });
            }

            AlertDialog diag = builder.create();
            diag.setCanceledOnTouchOutside(false);
            diag.setIcon(android.R.drawable.ic_dialog_info);
            diag.show();
            ((TextView) diag.findViewById(android.R.id.message))
                    .setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {

        }
    }

    /**
     * Calendar.HOUR runs 0 to 11. Example: 13:05:07 gives HOUR 1, so "01:05:07 PM". Each field is
     * zero-padded to two digits by hand.
     */
    public String time2String(Calendar c) {
        int hour = (c.get(Calendar.HOUR) == 0) ? 12 : c.get(Calendar.HOUR); // the twelve o'clock hour reads 12
        String time = (hour < 10) ? "0" + hour
                : "" + hour;
        time += (c.get(Calendar.MINUTE) < 10) ? ":0" + c.get(Calendar.MINUTE)
                : ":" + c.get(Calendar.MINUTE);
        time += (c.get(Calendar.SECOND) < 10) ? ":0" + c.get(Calendar.SECOND)
                : ":" + c.get(Calendar.SECOND);
        time += (c.get(Calendar.AM_PM) == 0) ? " AM" : " PM";
        return time;

    }

    /**
     * MONTH is zero-based, so it indexes month_name directly. Day 5 with MONTH 2 gives "05-Mar-"
     * followed by the full year.
     */
    public String date2String(Calendar c) {
        final String month_name[] = {"Jan", "Feb", "Mar", "Apr", "May", "Jun",
                "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
        String ddmmyyyy = (c.get(Calendar.DAY_OF_MONTH) < 10) ? "0"
                + c.get(Calendar.DAY_OF_MONTH) : ""
                + c.get(Calendar.DAY_OF_MONTH);
        ddmmyyyy += "-" + month_name[c.get(Calendar.MONTH)];
        ddmmyyyy += "-" + c.get(Calendar.YEAR);
        return ddmmyyyy;
    }

    /**
     * Compares year, month and day with now in the default time zone. A different day gives
     * "dd-Mon-yyyy hh:mm:ss AM/PM".
     */
    public String date2DateTime(Calendar c) {
        Calendar currentDatetime = Calendar.getInstance();
        int day = currentDatetime.get(Calendar.DAY_OF_MONTH);
        int mm = currentDatetime.get(Calendar.MONTH);
        int yy = currentDatetime.get(Calendar.YEAR);
        // Only the time is shown for today's dates
        if (yy != c.get(Calendar.YEAR) || mm != c.get(Calendar.MONTH)
                || day != c.get(Calendar.DAY_OF_MONTH)) {
            return date2String(c) + " " + time2String(c);
        } else {
            return time2String(c);
        }

    }

    /**
     * postKeys[i] is paired with postValue[i], so postValue needs at least as many entries as
     * postKeys. The listener runs on the main thread with the parsed "info" object. It gets null
     * on any failure: network, missing fields, success other than 1, or "info" not being a JSON
     * object.
     */
    public void httpRequest(final String[] postKeys, final String[] postValue,
                            final RequestCallBackListener callBackListener, final String callBackType) {
        new AsyncTask<Void, Void, String>() {

            protected String doInBackground(Void... params) {
                try {
                    JSONParser jParser = new JSONParser();
                    String URL = "https://www.game-backend.example/apps/index.php";
                    List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                    for (int i = 0; i < postKeys.length; i++) {
                        params2.add(new BasicNameValuePair(postKeys[i],
                                postValue[i]));
                    }

                    JSONObject json = jParser.makeHttpRequest(URL, "POST",
                            params2);
                    // This call dereferences json before the success check, so a null result
                    // throws and is caught below, yielding null.
                    Util.shared().printLog(TAG, json.toString());
                    int success = json.getInt("success");
                    if (success == 1) {
                        // Only the "info" field crosses to the main thread, as a string. It is
                        // parsed again there.
                        return json.getString("info");
                    }

                } catch (Exception e) {
                }
                return null;
            }

            protected void onPostExecute(String str) {
                if (callBackListener != null) {
                    if (str != null) {
                        try {
                            printLog(TAG, str);
                            JSONObject json = new JSONObject(str);
                            callBackListener.onRequestCallBack(callBackType,
                                    json);
                            // Returning here keeps the null callback below from firing a second
                            // time.
                            return;
                        } catch (Exception e) {
                        }
                    }
                    callBackListener.onRequestCallBack(callBackType, null);
                }

            }

        }.execute(null, null, null);
    }


    /**
     * Failures are silent. The inner try ensures close() still runs when the insert throws.
     */
    public void insertMessage(Context context, String sender, String recipient,
                              String message, int isRead) {
        try {
            DatabaseHelper db = new DatabaseHelper(context);

            try {
                db.insertMessage(sender, recipient, message, isRead);
            } catch (Exception e) {
            }

            db.close();
        } catch (Exception e) {
        }
    }

    /**
     * An action other than 0 or 1 opens and closes the helper without changing anything.
     */
    public void setKeyValue(Context context, int action, String key,
                            String value) {
        try {
            DatabaseHelper db = new DatabaseHelper(context);

            // 0 updates the value, 1 deletes the key
            switch (action) {
                case 0:
                    db.updateValueByKey(key, value);

                    break;
                case 1:
                    db.deleteDataByKey(key);

                    break;
            }

            db.close();
        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the key is absent or the helper fails. Callers such as initSettings depend
     * on that null throwing in parseInt.
     */
    public String getValueByKey(Context context, String key) {
        String value = null;
        try {
            DatabaseHelper db = new DatabaseHelper(context);

            value = db.getValueByKey(key);

            db.close();
        } catch (Exception e) {
        }
        return value;
    }


    /**
     * Counts rows whose read flag column equals 1. A zero count, or any query failure that leaves
     * n at 0, hides the badge. INVISIBLE keeps its layout space.
     */
    public void handleNotification(Context context, final TextView v) {
        int n = 0;
        try {
            DatabaseHelper db = new DatabaseHelper(context);
            String sql = "SELECT COUNT(" + db.SENDER + ") FROM "
                    + db.TABLE_MESSAGE + " WHERE "
                    + db.IS_READ + "=1";
            Cursor cursor = db.execute(sql);
            if (cursor.moveToNext()) {
                n = cursor.getInt(0);
            }
            try {
                cursor.close();
                db.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        try {
            if (n == 0) {
                v.setVisibility(View.INVISIBLE);
            } else {
                v.setVisibility(View.VISIBLE);
                v.setText("" + n);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Blocks the calling thread for about the given time by joining a worker that sleeps. An
     * interrupted join returns early without notice.
     */
    public void sleep(final int sleepTimeInMilliseconds) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(sleepTimeInMilliseconds);
                } catch (Exception e) {
                }
            }
        };
        thread.start();
        try {
            thread.join();
        } catch (Exception e) {
        }

    }


    /**
     * which selects the clip: 0 is the move sound, 1 the kill sound, any other value the time-up
     * sound. new Handler() needs a Looper on the calling thread. Without one it throws, and the
     * outer catch drops the request. Posting defers playback to that thread's queue.
     */
    public void playSound(final Context context, boolean play, int which) {
        if (play) {
            try {
                if (which == 0) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (move_sound == null) {
                                    move_sound = MediaPlayer.create(context, R.raw.move_done);
                                } else {
                                    // Rewinding lets a reused player restart from the beginning
                                    // even if it is still playing.
                                    move_sound.seekTo(0);
                                }
                                move_sound.start();
                            } catch (Exception e) {
                            }
                        }
                    });
                } else if (which == 1) {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (kill_sound == null) {
                                    kill_sound = MediaPlayer.create(context, R.raw.kill_sound);
                                } else {
                                    kill_sound.seekTo(0);
                                }
                                kill_sound.start();
                            } catch (Exception e) {
                            }
                        }
                    });
                } else {
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (timeup_sound == null) {
                                    timeup_sound = MediaPlayer.create(context, R.raw.timeup_sound);
                                } else {
                                    timeup_sound.seekTo(0);
                                }
                                timeup_sound.start();
                            } catch (Exception e) {
                            }
                        }
                    });
                }

            } catch (Exception e) {
            }
        }
    }

    public void hideSystemUI(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // Immersive mode: hide status and navigation bars, keep a stable layout.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        // Without the sticky variant, a swipe brings the bars back and they stay until this is
        // called again.
        decorView.setSystemUiVisibility(uiOptions);
    }


    public void showSystemUI(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // Show both the status bar and the navigation bar.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // The layout flags stay the same as in hideSystemUI, so content does not reflow when the
        // bars appear or hide.
        decorView.setSystemUiVisibility(uiOptions);
    }

    public void printLog(String TAG, String msg) {
        if (Config.PRINT_LOG) {
            logCounter++;
            Log.i(TAG, "log#" + logCounter + ". " + msg);
        }
    }


}
