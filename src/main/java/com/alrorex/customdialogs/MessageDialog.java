/*
 * Builds its views in onCreate, which runs when the dialog is first shown; the constructor only
 * stores the values. Title, message and every button share one typeface. Each label in buttons
 * becomes a button inflated from dialog_message_button, in array order. The buttons are the only
 * way out, because the dialog is not cancelable.
 */
package com.alrorex.customdialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrorex.helper.Config;
import com.alrorex.helper.CustomListener;
import com.alrorex.shologuti.R;

/**
 * A titled message with one button per label. A tap closes the dialog and hands the button's label
 * to the listener's onActionCompleted.
 */
public class MessageDialog extends Dialog {
	private String title, message;
	private String[] buttons;
	private CustomListener listener;
	private Typeface typeface;

	/**
	 * buttons is read in onCreate, so it must not be null; an empty array gives a dialog without
	 * buttons.
	 */
	public MessageDialog(Context context, String title, CustomListener listener, String[] buttons, String message, Typeface typeface) {
		super(context);
		this.title = title;
		this.listener = listener;
		this.buttons = buttons;
		this.message = message;
		// null keeps the game's own font
		this.typeface = typeface == null ? Config.TYPEFACE : typeface;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature has to be requested before content is set, so this call stays ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message);
		// The back key and taps outside do not close it, so the listener hears only through a
		// button.
		setCancelable(false);
		TextView titleView = (TextView) findViewById(R.id.messageTitle), messageView = (TextView) findViewById(R.id.messageText);
		titleView.setText(title);
		titleView.setTypeface(typeface);
		messageView.setText(message);
		messageView.setTypeface(typeface);
		LinearLayout buttonPanel = (LinearLayout) findViewById(R.id.buttonPanel);
		for (final String label : buttons) {
			// Inflated against buttonPanel without attaching, so the panel's layout params apply;
			// the button is then added by hand below.
			TextView button = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.dialog_message_button, buttonPanel, false);
			button.setText(label);
			button.setTypeface(typeface);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is closed before the listener runs, and the listener receives the
					// tapped label, for example "Later".
					dismiss();
					if (listener != null)
						listener.onActionCompleted(label);
				}
			});
			buttonPanel.addView(button);
		}
	}
}
