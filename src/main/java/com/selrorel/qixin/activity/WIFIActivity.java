package com.selrorel.qixin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.comix.safebox.R;
import com.selrorel.qixin.utils.AppManager;

public class WIFIActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi);
		AppManager.getAppManager().addActivity(this);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.bt_setting).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			finish();
		} else {
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		}
	}
}
