package com.selrorel.qixin.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.comix.safebox.R;
import com.selrorel.qixin.utils.AppManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class HeadportraitActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_headportrait);
		AppManager.getAppManager().addActivity(this);
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageLoader loader = ImageLoader.getInstance();
		if (!loader.isInited()) {
			loader.init(ImageLoaderConfiguration.createDefault(this));
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.mipmap.icon_pic)
				.showImageOnFail(R.mipmap.icon_pic)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		loader.displayImage(getIntent().getStringExtra("image"),
				(ImageView) findViewById(R.id.iv_image), options);
	}
}
