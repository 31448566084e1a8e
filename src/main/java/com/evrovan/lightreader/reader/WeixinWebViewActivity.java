/*
 * Empty activity that only inherits BaseActivity's behaviour and declares no members.
 */
package com.evrovan.lightreader.reader;

import com.evrovan.lightreader.base.BaseActivity;

public class WeixinWebViewActivity extends BaseActivity {
}
