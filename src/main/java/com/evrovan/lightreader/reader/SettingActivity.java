/*
 * Settings screen: onCreate inflates the layout and initView wires each row in order. The rows are
 * a title bar with a back button, the stored reader sex shown as text with a row that opens
 * SexSelectActivity, the app version name, a checkbox bound to the is_auto_trans preference, and
 * two rows that open CommonWebViewActivity on the feedback and disclaimer pages. Stored values are
 * read only when initView runs from onCreate.
 */
package com.evrovan.lightreader.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.bqdatacollect.BQLogAgent;
import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.ApiConsts;
import com.evrovan.lightreader.app.EventIDConsts;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.base.BaseActivity;
import com.evrovan.lightreader.home.SexSelectActivity;
import com.evrovan.lightreader.utils.AppUtils;
import com.evrovan.lightreader.utils.UmengUtils;
import com.taltevel.common.util.AppUtil;

public class SettingActivity extends BaseActivity {

    /**
     * The click event is recorded right after the start is requested, from any caller's context.
     */
    public static void goActivity(Context context){

        Intent intent = new Intent(context, SettingActivity.class);
        context.startActivity(intent);

        UmengUtils.trackCustomEvent(EventIDConsts.SETTINT_CLICK);

    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		initView();
	}

	private void initView() {
		initHeader();
		
		//..性别选择
		initSex();
		
		//..版本展示
		initVersion();
		
		//..阅读模式
		initReadMode();
		//..意见接口
		initFeedback();
		
		//..免责声明
		initDisclaimer();
		
	}

	private void initHeader() {
		TextView tvTitle = (TextView) findViewById(R.id.tv_title_middle);
		tvTitle.setText(getString(R.string.setting));
		
		ImageView imBack = (ImageView) findViewById(R.id.im_title_left);
		imBack.setImageResource(R.drawable.icon_back);
		imBack.setVisibility(View.VISIBLE);
		imBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				finish();
				
			}
		});
		
		ImageView imRight = (ImageView) findViewById(R.id.im_title_right);
		// INVISIBLE rather than GONE, so the right slot keeps its space in the layout.
		imRight.setVisibility(View.INVISIBLE);
		
	}
	
	private void initSex(){
		TextView tvSex = (TextView) findViewById(R.id.tv_setting_sex);
		
		// A missing sex_result defaults to SEX_BOY; any stored value other than SEX_BOY shows as 女
		// (female).
		tvSex.setText(NovelLightPreference.getInstance().getInt("sex_result", SexSelectActivity.SEX_BOY) == SexSelectActivity.SEX_BOY ? "男":"女");
		
		findViewById(R.id.setting_sex_select).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				SexSelectActivity.goActivity(SettingActivity.this);
				
			}
		});
		
	}

	
	private void initVersion(){
		TextView tvVersion = (TextView) findViewById(R.id.tv_setting_version);
		
		tvVersion.setText(AppUtil.getVersionName(this));
		
	}
	
	private void initReadMode(){
		
		CheckBox cbOpenTrans = (CheckBox) findViewById(R.id.cb_auto_open_trans);


        boolean isAutoTrans = NovelLightPreference.getInstance().getBoolean("is_auto_trans", false);
        // The checkbox is set before the listener is attached, so showing the stored value neither
        // rewrites the preference nor logs an event.
        cbOpenTrans.setChecked(isAutoTrans);

        cbOpenTrans.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				
				NovelLightPreference.getInstance().putBoolean("is_auto_trans", isChecked);

                // Logs "1" when turned on and "0" when turned off.
                BQLogAgent.onEvent("mj_7_1_1", isChecked ? "1" : "0");
	
			}
		});
		

	}
	
	private void initFeedback(){
		View rlFeedback = findViewById(R.id.rl_setting_feedback);
		rlFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			    // The feedback URL is built anew on each click from URL_FEEDBACK and the
			    // "feedback" tag.
			    StringBuilder feedUrl = AppUtils.combineFeedbackInfo(ApiConsts.URL_FEEDBACK, "feedback");

				// Title passed is "错误反馈" (error feedback).
				CommonWebViewActivity.goActivity(SettingActivity.this, feedUrl.toString(), "错误反馈");
				
			}
		});
		
		
	}
	
	
	private void initDisclaimer(){
		
		View rlDisclaimer = findViewById(R.id.rl_setting_discdlaimer);
		rlDisclaimer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Opens the disclaimer page with the title "免责声明" (disclaimer).
				CommonWebViewActivity.goActivity(SettingActivity.this, ApiConsts.URL_DISCLAIMER, "免责声明");
				
			}
		});
		
	}

}
