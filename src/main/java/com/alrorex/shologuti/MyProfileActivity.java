/*
 * Lets the player edit their profile: name, optional password, email, two free-text notes and an
 * avatar chosen from seven tiles. onResume fills the form from Config and locally stored keys, and
 * onSavePressed validates the form, saves it locally, then uploads it over HTTP when online. The
 * reply comes back in onRequestCallBack, which reconnects the socket and shows an alert. The
 * progress dialog is the shared flag that stops a second save and keeps stale callbacks out, and
 * onAlertDismiss closes the screen after any alert not titled "Error".
 */
package com.alrorex.shologuti;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrorex.helper.AlertCallBackListener;
import com.alrorex.helper.Config;
import com.alrorex.helper.RequestCallBackListener;
import com.alrorex.helper.Util;
import com.alrorex.socket.SocketHandler;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class MyProfileActivity extends Activity implements RequestCallBackListener, AlertCallBackListener {
	private String TAG = "@MyProfileActivity";
	/**
	 * Seven avatar tiles; indices 0–4 map to bundled drawables, and higher indices use the custom
	 * photo data stored locally.
	 */
	private LinearLayout photos[] = new LinearLayout[7];
	private ImageView profilePhoto;
	private TextView tvUserName;
	private EditText etUserName;
	private EditText etPassword;
	private EditText etConPassword;
	private EditText etEmail;
	private EditText etAboutYou;
	private EditText etAboutApp;
	/**
	 * Index of the highlighted tile; it is saved as P:PHOTO_ID and sent as photo_id on save.
	 */
	private int selectedPhotoId = 0;
	/**
	 * While this dialog is showing, a save request is in flight; onSavePressed and
	 * onRequestCallBack both check it.
	 */
	private ProgressDialog pg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myprofile);
		Util.shared().changeTypeFace(this, this.findViewById(R.id.main));
		
		tvUserName   = (TextView) findViewById(R.id.tvUserName);	
		etUserName   = (EditText) findViewById(R.id.etUserName);	
		profilePhoto = (ImageView)findViewById(R.id.profilePhoto);
		photos[0]    = (LinearLayout) findViewById(R.id.photo0);	
		photos[1]    = (LinearLayout) findViewById(R.id.photo1);	
		photos[2]    = (LinearLayout) findViewById(R.id.photo2);	
		photos[3]    = (LinearLayout) findViewById(R.id.photo3);	
		photos[4]    = (LinearLayout) findViewById(R.id.photo4);
		photos[5]    = (LinearLayout) findViewById(R.id.photo5);
		photos[6]    = (LinearLayout) findViewById(R.id.photo6);
		
		etPassword   = (EditText) findViewById(R.id.etPassword);
		etConPassword = (EditText) findViewById(R.id.etConPassword);	
		etEmail      = (EditText) findViewById(R.id.etEmail);
		etAboutYou   = (EditText) findViewById(R.id.etAboutYou);
		etAboutApp   = (EditText) findViewById(R.id.etAboutApp);

		for (int k=0; k<photos.length; k++) {
			// Each id is a fixed base plus the index, so the shared listener gets the index back
			// by subtracting the base, e.g. id 1880 gives tile 2.
			photos[k].setId(1878 + k); // Set Id
			photos[k].setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					int k = v.getId();						
					k = k - 1878;
					// Only tiles 0–4 react to taps; tiles 5 and 6 are highlighted only when the
					// current photo id already points at them.
					if(k < 5) {
						setProfilePhoto(k);
					}
				}					
			});	
		}
		
		
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onSavePressed();				
			}
		});
		
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();				
			}
		});
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, so stored values overwrite any unsaved edits in the fields.
		if(Config.USER_NAME != null) {
			tvUserName.setText(Util.shared().countryCodeToEmoji(Config.USER_COUNTRY) + " " + Config.USER_NAME);
			etUserName.setText(Config.USER_NAME);
		}
		
		setProfilePhoto(Config.PHOTO_ID);
		
		// The saved password fills both fields, so an unchanged form passes the match check.
		String PASSWORD = Util.shared().getValueByKey(this, "P:PASSWORD");
		if(PASSWORD != null) {
			etPassword.setText(PASSWORD);
			etConPassword.setText(PASSWORD);
		}
		
		String EMAIL = Util.shared().getValueByKey(this, "P:EMAIL");
		if(EMAIL != null) {
			etEmail.setText(EMAIL);
		}
		
		String ABOUTYOU = Util.shared().getValueByKey(this, "P:ABOUTYOU");
		if(ABOUTYOU != null) {
			etAboutYou.setText(ABOUTYOU);
		}
		
		String ABOUTAPP = Util.shared().getValueByKey(this, "P:ABOUTAPP");
		if(ABOUTAPP != null) {
			etAboutApp.setText(ABOUTAPP);
		}
		
		
	}
	
	/**
	 * Precondition: id must be 0–6, because it indexes photos directly at the end. All tiles are
	 * reset first so only one stays highlighted.
	 */
	private void setProfilePhoto(int id) {
		selectedPhotoId = id;
		for (int k=0; k<photos.length; k++) {				
			photos[k].setBackgroundColor(Color.parseColor("#f4f4f4"));
		}
		
		if(id < 5) {
			// photo0 is the default, so id 0 falls through the switch and keeps it.
			int drawable = R.drawable.photo0;
			
			switch(id) {
				case 1:
					drawable = R.drawable.photo1;
					break;
				case 2:
					drawable = R.drawable.photo2;
					break;
				case 3:
					drawable = R.drawable.photo3;
					break;
				case 4:
					drawable = R.drawable.photo4;
					break;				
			}
			profilePhoto.setImageResource(drawable);
		} else {
			// Ids 5 and up show the Base64 image saved under P:PHOTO_DATA; a missing or malformed
			// value throws, and the exception is caught and its stack trace printed.
			try {
				String imageBase64 = Util.shared().getValueByKey(this, "P:PHOTO_DATA");
				final byte[] imageAsBytes = Base64.decode(imageBase64, Base64.DEFAULT);			
			    profilePhoto.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		photos[id].setBackgroundColor(Color.parseColor("#f40000"));		
	}
	
	
	
	
	public void onSavePressed() {
		// A second tap while the progress dialog is up is ignored, so only one update request runs
		// at a time.
		if(pg != null && pg.isShowing()) return;
		
		StringBuilder sb = new StringBuilder("");
		
		String userName = etUserName.getText().toString().trim();
		// Errors are collected into one message; e.g. a 3-letter name plus a bad email gives two
		// lines in a single alert. The name must be 4–16 characters after trimming.
		if(userName == null || userName.length() < 4 || userName.length() > 16) {
			sb.append("Invalid user name\n");
		}
		
		String password = etPassword.getText().toString().trim();
		String conPassword = "";
		// An empty password skips both checks; otherwise it must be 4–10 characters and equal the
		// confirmation.
		if(password != null && password.length() > 0) {
		 conPassword  = etConPassword.getText().toString().trim();
		 if(password == null || password.length() < 4 || password.length() > 10)
			sb.append("Invalid Password\n");
		 else if(!password.equals(conPassword))
			 sb.append("Password didn't match\n");			 
		}
		
		String email = etEmail.getText().toString().trim();
		// Email is optional; only a non-empty value is validated.
		if(email != null && email.length() > 0)
			if(!Util.shared().isValidEmail(email))
			sb.append("Invalid email address\n");
		
		
		
		
		if(sb.length() > 0) {
			Util.shared().showAlertDialog(MyProfileActivity.this, "Error", sb.toString(), "Back", null, this, "Error");
			return;
		}
		
		String aboutYou = etAboutYou.getText().toString().trim();
		String aboutApp = etAboutApp.getText().toString().trim();
		String photoBase64 = "";
		
		// The country is read from the device locale on each save, then stored and sent with the
		// profile.
		Config.USER_COUNTRY = getResources().getConfiguration().locale.getCountry();
		
		
		// Values are saved locally before the network check, so they persist even when no upload
		// is attempted.
		Util.shared().setKeyValue(this, 0, "P:USER_NAME", userName);
		Util.shared().setKeyValue(this, 0, "P:PASSWORD", password);
		Util.shared().setKeyValue(this, 0, "P:EMAIL", email);
		Util.shared().setKeyValue(this, 0, "P:ABOUTYOU", aboutYou);
		Util.shared().setKeyValue(this, 0, "P:ABOUTAPP", aboutApp);
		Util.shared().setKeyValue(this, 0, "P:PHOTO_ID", "" + selectedPhotoId );
		Util.shared().setKeyValue(this, 0, "P:USER_COUNTRY", Config.USER_COUNTRY);
		
		Config.PHOTO_ID = selectedPhotoId;
		
		
		// A custom photo (id above 4) is re-encoded from the ImageView's current bitmap as PNG
		// Base64; for built-in photos photoBase64 stays empty and is sent empty. A drawable that
		// is not a BitmapDrawable throws ClassCastException, which is caught here.
		if(Config.PHOTO_ID > 4) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				BitmapDrawable drawable = (BitmapDrawable) profilePhoto.getDrawable();
				Bitmap bitmap = drawable.getBitmap();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] byte_arr = baos.toByteArray();
				photoBase64 = Base64.encodeToString(byte_arr, Base64.DEFAULT);
				Util.shared().setKeyValue(this, 0, "P:PHOTO_DATA", photoBase64);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		
		Util.shared().initSettings(this);
		
		// When online, progress is shown and the update is sent, with the reply arriving in
		// onRequestCallBack tagged "SaveProfile". When offline, only the local copy is kept and an
		// error alert is shown.
		if(Util.shared().isConnectingToInternet(this)) {
			pg = Util.shared().showProgress(this, "Saving profile information. Please wait...");
			
			Util.shared().httpRequest(new String[] {"action", "platform", "user_name", "pass", "email", "photo_id", "about_you", "about_app", "photo_data" , "country" }, 
								  new String[] {"update_profile", "android", userName, password, email, ""+selectedPhotoId, aboutYou, aboutApp, photoBase64, Config.USER_COUNTRY} 
							  , this, "SaveProfile");
			
		} else {
			Util.shared().showAlertDialog(MyProfileActivity.this, "Error", "Failed to save profile information.", "Back", null, this, "Failed2Save");
			
		}
		
		
	}
	
	@Override
	public void onRequestCallBack(String tag, JSONObject response) {
		// This acts only while the progress dialog shows, so a callback after dismissal does
		// nothing. A null response counts as failure, and any non-null JSON counts as success
		// without its content being checked.
		if(pg != null && pg.isShowing()) {			
			Config.USER_NAME = etUserName.getText().toString().trim();
			pg.dismiss();	
			// The socket reconnects on success and failure alike, after Config.USER_NAME has been
			// updated.
			SocketHandler.shared().connect(this, null);
			if(response == null)
				Util.shared().showAlertDialog(MyProfileActivity.this, "Error", "Failed to save profile information.", "Back", null, this, "Failed2Save");
			else
				Util.shared().showAlertDialog(MyProfileActivity.this, "Info", "Profile information has been saved successfully.", "Back", null, this, "Saved");
		}
		
	}

	@Override
	public void onBackPressed() {		
		super.onBackPressed();
	}

	@Override
	public void onAlertDismiss(String title, String choice) {
		if(!title.equals("Error")) // after an invalid field the form stays open to be corrected
			finish();
		
	}
	

}
