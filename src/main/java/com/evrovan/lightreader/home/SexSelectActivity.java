/*
 * Lets the user pick boy (1) or girl (0) by tapping one of two images. The choice is saved as
 * "sex_result" together with a "sex_is_select" flag, and logged. The screen then opens
 * MainActivity on the recommend tab with reload and closes itself; MainActivity reads "sex_result"
 * for suggestions and reports.
 */
package com.evrovan.lightreader.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.evrovan.bqdatacollect.BQLogAgent;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.base.BaseActivity;

public class SexSelectActivity extends BaseActivity {
	public static int SEX_BOY = 1;
	public static int SEX_GIRL = 0;

	public static void goActivity(Context context) {
		Intent intent = new Intent(context, SexSelectActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sex_select);
		initView();
	}

	private void initView() {
		ImageView imSexBoy = (ImageView) findViewById(R.id.im_sex_boy);

		imSexBoy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				afterSexSelect(SEX_BOY);
			}
		});

		ImageView imSexGirl = (ImageView) findViewById(R.id.im_sex_girl);
		imSexGirl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				afterSexSelect(SEX_GIRL);
			}
		});
	}

	private void afterSexSelect(int sex) {
		NovelLightPreference.getInstance().putInt("sex_result", sex);
		NovelLightPreference.getInstance().putBoolean("sex_is_select", true);
		BQLogAgent.onEvent("mj_7_1_0",Integer.toString(sex));
		// Reload asks MainActivity to reload the recommend page so that it can reflect the new
		// choice.
		MainActivity.goActivity(this, MainActivity.TAB_RECOMMEND, true);
		// Finishing removes this screen from the back stack, so back from the home screen does not
		// return here.
		finish();
	}
}
