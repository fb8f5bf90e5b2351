/*
 * Holds one player's profile, parsed from and saved to key-value storage as fields joined by
 * ";..;" under the key "PLAYER:-" followed by the token.
 */
package com.alrorex.shologuti.online;

import android.content.Context;

import com.alrorex.helper.Util;

import java.util.regex.Pattern;

public class Player {
    private String glue = ";..;";
    public String token, uname, photodata, aboutyou, aboutapp, country;
    public int uid, photoid;
    public int status;
    private String TAG = "@Player";

    public Player(String tokenkey, String data) {
        // substring(8) drops the eight-character "PLAYER:-" prefix that save and delete add back.
        token = tokenkey.substring(8);
        // At least seven fields are needed or indexing throws; the stored status field is not
        // read, so status always starts at 0.
        String d[] = data.split(Pattern.quote(glue));
        uid = Integer.parseInt(d[0]);
        uname = d[1];
        photoid = Integer.parseInt(d[2]);
        photodata = d[3];
        aboutyou = d[4];
        aboutapp = d[5];
        country = d[6];
        status = 0;
    }
    public void save(Context context) {
        String key = "PLAYER:-"+token;
        // Status is written as an eighth field after country.
        String value = uid+glue+uname+glue+photoid+glue+photodata+glue+aboutyou+glue+aboutapp+glue+country+glue+status;
        Util.shared().setKeyValue(context, 0, key, value);
    }
    public void delete(Context context) {
        String key = "PLAYER:-"+token;
        Util.shared().setKeyValue(context, 1, key, null);
    }
}
