package com.alrorex.shologuti.online;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

// SKELETON: to be written for real
public class PlayerListAdapter extends ArrayAdapter<String> {
	public PlayerListAdapter(Activity activity, LayoutInflater inflater, int rowLayout, ArrayList<String> tokens) {
		super(activity, rowLayout, tokens);
	}
}
