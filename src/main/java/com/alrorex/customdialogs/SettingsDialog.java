package com.alrorex.customdialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.alrorex.helper.Config;
import com.alrorex.helper.Util;
import com.alrorex.learn.Learn;
import com.alrorex.shologuti.R;

/**
 * The settings that the game reads: moving method (tap or drag), the robot's level and sound.
 * Saving stores them under the keys that Util.initSettings and the boards read.
 */
public class SettingsDialog extends Dialog {
	private static final int[] LEVEL_IDS = {R.id.settingLevel0, R.id.settingLevel1, R.id.settingLevel2, R.id.settingLevel3};

	public SettingsDialog(Context context) {
		super(context);
		// content set here: in onCreate, run inside show(), it would reset the window size the caller sets
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_settings);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.shared().changeTypeFace(getContext(), findViewById(R.id.settingsRoot));
		Util.shared().initSettings(getContext());

		final RadioGroup movingMethod = (RadioGroup) findViewById(R.id.settingMovingMethod);
		final RadioGroup level = (RadioGroup) findViewById(R.id.settingLevel);
		final CheckBox sound = (CheckBox) findViewById(R.id.settingSound);
		movingMethod.check(Config.MOVING_METHOD == 1 ? R.id.settingDrag : R.id.settingTap);
		// Level 3 plays the learned moves, so it is offered only once enough of them are stored.
		if (!Learn.shared().isLearnedRowAvailable())
			findViewById(R.id.settingLevel3).setVisibility(View.GONE);
		level.check(LEVEL_IDS[Config.EXPERTISE_LEVEL]);
		sound.setChecked(Config.PLAY_SOUND == 1);

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = getContext();
				Config.MOVING_METHOD = movingMethod.getCheckedRadioButtonId() == R.id.settingDrag ? 1 : 0;
				for (int i = 0; i < LEVEL_IDS.length; i++)
					if (level.getCheckedRadioButtonId() == LEVEL_IDS[i])
						Config.EXPERTISE_LEVEL = i;
				Config.PLAY_SOUND = sound.isChecked() ? 1 : 0;
				Util.shared().setKeyValue(context, 0, "MOVING_METHOD", "" + Config.MOVING_METHOD);
				Util.shared().setKeyValue(context, 0, "EXPERTISE_LEVEL", "" + Config.EXPERTISE_LEVEL);
				Util.shared().setKeyValue(context, 0, "PLAY_SOUND", "" + Config.PLAY_SOUND);
				Util.shared().setKeyValue(context, 0, "SOUND_ON", "" + Config.PLAY_SOUND);
				dismiss();
			}
		});
	}
}
