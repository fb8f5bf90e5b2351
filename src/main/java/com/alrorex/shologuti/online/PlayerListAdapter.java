/*
 * Binds one row per token by looking the token up in UserProfiles' player map. Built-in photos are
 * chosen by photoid; a larger photoid decodes a Base64 photo. The status number picks a label and
 * a colour. Every bind applies the typeface again and sets a fresh click listener for the row's
 * current token.
 */
package com.alrorex.shologuti.online;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrorex.helper.Util;
import com.alrorex.shologuti.R;
import com.alrorex.socket.SocketListener;

import java.util.ArrayList;

/**
 * One row per player token: photo, flag and name, and status (SocketHandler's numbers). A tap
 * opens the chat through the activity's onSocketReceived("show_chat", token).
 */
public class PlayerListAdapter extends ArrayAdapter<String> {
	/**
	 * Indexed by the status number; a number outside 0–5 shows "Offline".
	 */
	private static final String[] STATUS = {"Offline", "Online", "Online", "Ready to play", "Invited", "Playing"};
	private static final int[] PHOTOS = {R.drawable.photo0, R.drawable.photo1, R.drawable.photo2, R.drawable.photo3, R.drawable.photo4};
	private Activity activity;
	private LayoutInflater inflater;
	private int rowLayout;

	public PlayerListAdapter(Activity activity, LayoutInflater inflater, int rowLayout, ArrayList<String> tokens) {
		super(activity, rowLayout, tokens);
		this.activity = activity;
		this.inflater = inflater;
		this.rowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, so every field it shows is set again below, along with the
		// click listener.
		View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
		final String token = getItem(position);
		Player p = UserProfiles.shared().players.get(token);
		if (p != null) {
			ImageView photo = (ImageView) row.findViewById(R.id.photo);
			// photoid 0–4 picks a built-in photo. Any other id shows photo0, which an id above 4
			// then replaces with its decoded data; for example, photoid 7 with a bad Base64 string
			// keeps photo0.
			photo.setImageResource(PHOTOS[p.photoid >= 0 && p.photoid < 5 ? p.photoid : 0]);
			if (p.photoid > 4) {
				try {
					byte[] data = Base64.decode(p.photodata, Base64.DEFAULT);
					photo.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
				} catch (Exception e) { e.printStackTrace(); }
			}
			((TextView) row.findViewById(R.id.name)).setText(Util.shared().countryCodeToEmoji(p.country) + " " + p.uname);
			TextView status = (TextView) row.findViewById(R.id.status);
			status.setText(STATUS[p.status >= 0 && p.status < STATUS.length ? p.status : 0]);
			// Any status above 0 is shown green, and 0 or below is shown grey.
			status.setTextColor(p.status > 0 ? 0xFF66FF66 : 0xFFB0BEC5);
		}
		Util.shared().changeTypeFace(activity, row);
		// The activity must implement SocketListener; the cast happens on each tap.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((SocketListener) activity).onSocketReceived("show_chat", token);
			}
		});
		return row;
	}
}
