/*
 * Routes the app launch. If the sex_is_select preference is false or unset it opens
 * SexSelectActivity, otherwise MainActivity on its recommend tab, and then it finishes itself.
 */
package com.evrovan.lightreader.home;

import android.os.Bundle;

import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.base.BaseActivity;

public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isSexSelect = NovelLightPreference.getInstance().getBoolean("sex_is_select", false);
        if(!isSexSelect){
            SexSelectActivity.goActivity(this);
        }else {
            MainActivity.goActivity(this, MainActivity.TAB_RECOMMEND, false);
        }
        finish();
    }
}
