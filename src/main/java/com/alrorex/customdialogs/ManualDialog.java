package com.alrorex.customdialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.alrorex.helper.CustomListener;
import com.alrorex.helper.Util;
import com.alrorex.shologuti.R;

/**
 * The rules of the game. Closing it tells the listener, when one is given, "Manual Dismissed".
 */
public class ManualDialog extends Dialog {
	private CustomListener listener;

	public ManualDialog(Context context, CustomListener listener) {
		super(context);
		this.listener = listener;
		// content set here: in onCreate, run inside show(), it would reset the window size the caller sets
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_manual);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.shared().changeTypeFace(getContext(), findViewById(R.id.manualRoot));
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		super.dismiss();
		if (listener != null)
			listener.onActionCompleted("Manual Dismissed");
	}
}
