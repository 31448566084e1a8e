/*
 * Debug screen that reads and writes NovelLightPreference flags and offers shortcuts to the
 * reader. onCreate wires each section in turn: copying the push device token, choosing a backend
 * server (then killing the process so the choice applies on the next start), opening sample or
 * typed chapter URLs, the auto-translate flag, and an error mode. Error mode works with the static
 * hookNovelTranslator: when the errorMode preference is on, the hook swaps the loader inside a
 * NovelTransJSInvoker for a dynamic proxy. That proxy fails every intercepted load call with the
 * error code picked on this screen, held in the static currentErrorCode.
 */
package com.evrovan.lightreader.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.lightreader.R;
import com.evrovan.lightreader.app.NovelLightPreference;
import com.evrovan.lightreader.base.BaseActivity;
import com.evrovan.lightreader.reader.NovelTranslateActivity;
import com.evrovan.lightreader.reader.TranslateOnlineHelper;
import com.evrovan.translator.core.ReadNovelAsyncLoader;
import com.evrovan.translator.core.TranslateException;
import com.evrovan.translator.view.NovelTransJSInvoker;
import com.taltevel.common.util.ToastUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class DebugActivity extends BaseActivity {
    /**
     * The preference "debug_server" stores an index into this array, so stored values must lie in
     * 0..3; index 3 means a custom address kept under "debug_server_addr".
     */
    public static final String[] cardServers = {"万丰服务器", "内测服务器", "正式服务器", "自定义"};

    protected NovelLightPreference mPerference;

    /**
     * reason and errorCode are parallel arrays: the spinner shows reason[i] and selecting it sets
     * errorCode[i], so both need the same length as the adapter count of 8.
     */
    private String[] reason = {"网络失败", "找不到转换规则", "转换失败", "源站没有内容", "源站url为空", "无法翻页", "操作被中断", "网络超时"};
    private int[] errorCode = {-1, -2, -3, -4, -5, -6, -7, -8};
    /**
     * Static so the choice outlives this activity and is visible to the proxy handler, but it is
     * not persisted and returns to -1 when the process restarts.
     */
    private static int currentErrorCode = -1;

    public DebugActivity() {
        super();
        this.mPerference = NovelLightPreference.getInstance();
    }

    public static void gotoDebugActivity(Activity activity) {
        activity.startActivity(new Intent(activity.getApplicationContext(), DebugActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);

        initHeader();
        initDeviceToken();
        initServerSetting();
        initNovelOpen();
        initAutoToTransSwitch();
        initErrorMode();

    }

    private void initHeader() {
        TextView tvTitle = findViewById(R.id.tv_title_middle);
        tvTitle.setText("Debug");
        ImageView imLeft = findViewById(R.id.im_title_left);
        imLeft.setImageResource(R.drawable.icon_back);
        imLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initDeviceToken() {
        final TextView tvToken = findViewById(R.id.tv_device_token);
        // Shows an empty string when no token has been stored yet.
        tvToken.setText(NovelLightPreference.getInstance().getString("uemng_push_device_token", ""));
        findViewById(R.id.device_token).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                ClipData mClipData = ClipData.newPlainText("Label", tvToken.getText().toString());
                cm.setPrimaryClip(mClipData);
                ToastUtil.showShort(getApplicationContext(), "复制成功 device token = " + tvToken.getText().toString());
            }
        });
    }

    private void initServerSetting() {
        TextView tvServer = findViewById(R.id.card_server_tv);
        // Defaults to index 1 when nothing has been chosen.
        int debugServer = mPerference.getInt("debug_server", 1);
        tvServer.setText(getText(R.string.debug_server).toString() + cardServers[debugServer]);
        findViewById(R.id.server_setting).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(DebugActivity.this)
                        .setItems(cardServers, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The index is saved at once, so choosing the custom entry stores
                                // 3 even if the address dialog is then dismissed without pressing
                                // OK.
                                mPerference.putInt("debug_server", which);
                                if (which == 3) {
                                    final EditText et = new EditText(getApplicationContext());
                                    new AlertDialog.Builder(DebugActivity.this)
                                            .setView(et)
                                            .setPositiveButton(R.string.Commons_Ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    String url = et.getText().toString();
                                                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                                                        url = "http://" + url;
                                                    }
                                                    mPerference.putString("debug_server_addr", url);
                                                    // exitApp only schedules the kill one second later,
                                                    // so the toast posted after it still gets shown.
                                                    exitApp();
                                                    Toast.makeText(getApplicationContext(), "已选择服务器：" + cardServers[3] + ",请再次启动app", Toast.LENGTH_SHORT).show();
                                                }
                                            }).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), "已选择服务器：" + cardServers[which] + ",请再次启动app", Toast.LENGTH_SHORT).show();
                                    exitApp();
                                }
                            }
                        }).show();
            }
        });
    }

    private void initNovelOpen() {
        findViewById(R.id.rl_qushuba).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each sample row hands a fixed chapter URL to transSkipPath with no extra data
                // and the debug origin flag.
                TranslateOnlineHelper.transSkipPath(DebugActivity.this, "http://www.qushuba.com/shu34/6315340.html", null, NovelTranslateActivity.FROM_DEBUG);
            }
        });
        findViewById(R.id.rl_37zw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TranslateOnlineHelper.transSkipPath(DebugActivity.this, "http://www.37zw.com/4/4364/2703248.html", null, NovelTranslateActivity.FROM_DEBUG);
            }
        });
        findViewById(R.id.rl_x81zw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TranslateOnlineHelper.transSkipPath(DebugActivity.this, "http://www.x81zw.com/book/0/155/140874.html", null, NovelTranslateActivity.FROM_DEBUG);
            }
        });
        findViewById(R.id.rl_mqula).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TranslateOnlineHelper.transSkipPath(DebugActivity.this, "http://m.qu.la/book/24868/10539075.html", null, NovelTranslateActivity.FROM_DEBUG);
            }
        });
        findViewById(R.id.rl_m37zw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TranslateOnlineHelper.transSkipPath(DebugActivity.this, "http://www.37zw.com/4/4364/2703248.html", null, NovelTranslateActivity.FROM_DEBUG);
            }
        });
        findViewById(R.id.rl_mx81zw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TranslateOnlineHelper.transSkipPath(DebugActivity.this, "http://www.x81zw.com/book/0/155/140874.html", null, NovelTranslateActivity.FROM_DEBUG);
            }
        });
        findViewById(R.id.tv_open_novel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText edUrl = findViewById(R.id.ed_open_url);
                String url = edUrl.getText().toString();
                // The typed text is passed as is, without the scheme check used for custom server
                // addresses.
                TranslateOnlineHelper.transSkipPath(DebugActivity.this, url, null, NovelTranslateActivity.FROM_DEBUG);
            }
        });
    }

    private void initAutoToTransSwitch() {
        CheckBox autoTransCb = findViewById(R.id.cb_auto_open_trans);
        // The checkbox mirrors "is_auto_trans" and each toggle writes it back straight away.
        boolean checked = NovelLightPreference.getInstance().getBoolean("is_auto_trans", false);
        autoTransCb.setChecked(checked);
        autoTransCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                NovelLightPreference.getInstance().putBoolean("is_auto_trans", isChecked);
            }
        });
    }

    /**
     * 仅用于Debug模式
     */
    public static void hookNovelTranslator(NovelTransJSInvoker jsInvoker) {
        // Does nothing unless error mode is on and an invoker is given; the caller must call this
        // before the invoker's loader is used for the swap to matter.
        boolean isErrorMode = NovelLightPreference.getInstance().getBoolean("errorMode", false);
        if (isErrorMode && jsInvoker != null) {
            Class clazz = jsInvoker.getClass();
            try {
                // The loader is found by the declared field name "d" on the invoker's runtime
                // class; if that field is absent or not a ReadNovelAsyncLoader, the exception is
                // caught below and the invoker is left as it was.
                Field loaderField = clazz.getDeclaredField("d");
                loaderField.setAccessible(true);
                Object realInstance = loaderField.get(jsInvoker);
                if (realInstance != null) {
                    TranslatorHandler translatorHandler = new TranslatorHandler((ReadNovelAsyncLoader) realInstance);
                    Class<?> realInstanceClass = realInstance.getClass();
                    // The proxy implements only the interfaces declared directly by the loader's
                    // class, so assigning it back works only if the field's type is one of those
                    // interfaces.
                    Object proxyInstance = Proxy.newProxyInstance(realInstanceClass.getClassLoader(), realInstanceClass.getInterfaces(),
                            translatorHandler);
                    loaderField.set(jsInvoker, proxyInstance);
                }
            } catch (Exception e) {
                // Any reflection failure is just logged, so reading proceeds with the real loader.
                Log.e("ErrorMode", e.getMessage(), e);
            }
        }
    }

    private void initErrorMode() {
        boolean isErrorMode = NovelLightPreference.getInstance().getBoolean("errorMode", false);
        final CheckBox errorMode = findViewById(R.id.cb_error_mode);
        Spinner errorSelector = findViewById(R.id.sp_error_selector);
        // The adapter builds a fresh TextView for every row and ignores convertView; getItem and
        // getItemId are not used for selection, which goes through position alone.
        errorSelector.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return 8;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = new TextView(parent.getContext());
                textView.setText(reason[position]);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                textView.setPadding(5, 20, 20, 5);
                return textView;
            }
        });
        errorSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight to a code, e.g. picking the third entry sets
                // currentErrorCode to -3.
                currentErrorCode = errorCode[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Restores the spinner to the code chosen earlier in this process by finding its index;
        // with the default -1 this selects the first entry.
        for (int i = 0; i < errorCode.length; i++) {
            if (currentErrorCode == errorCode[i]) {
                errorSelector.setSelection(i);
                break;
            }
        }
        // The state is set before the listener is attached, so restoring it shows no toast and
        // writes no preference.
        errorMode.setChecked(isErrorMode);
        errorMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toast("已开启报错模式，阅读器会一直返回下列指定错误");
                }
                // The hook only runs when this flag is already on; the handler also reads it per
                // call, so turning it off later lets loads reach the real loader again.
                NovelLightPreference.getInstance().putBoolean("errorMode", isChecked);
            }
        });
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private static class TranslatorHandler implements InvocationHandler {

        /**
         * The real loader every non-intercepted call is forwarded to.
         */
        ReadNovelAsyncLoader base;

        private TranslatorHandler(ReadNovelAsyncLoader base) {
            this.base = base;
        }

        @Override
        public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
            Log.d("ErrorMode", "invoke: method = " + method.getName());
            //只修改load
            if (NovelLightPreference.getInstance().getBoolean("errorMode", false) && TextUtils.equals(method.getName(), "load")) {
                // Takes the third argument as the callback; if it is not a LoadCallback the call
                // falls through to the real loader.
                final Object callBack = args[2];
                if (callBack instanceof ReadNovelAsyncLoader.LoadCallback) {
                    // The failure is posted to the main thread instead of being called inline, so
                    // the caller gets it asynchronously after load returns, as with a real load;
                    // currentErrorCode is read when the runnable runs.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ((ReadNovelAsyncLoader.LoadCallback) callBack).onFail(new TranslateException(currentErrorCode));
                        }
                    });
                    // The real loader is never called for an intercepted load, so no network or
                    // conversion work happens.
                    return null;
                }
            }
            // Every call not intercepted above goes straight to the wrapped loader with the same
            // arguments; what it throws reaches the caller unwrapped.
            try {
                return method.invoke(base, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }

    public void exitApp() {
        // new Handler() binds to the calling thread's looper, here the main thread, and the
        // one-second delay leaves time for the toast to appear.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                // Killing the process drops all in-memory state, including currentErrorCode, so
                // the new server choice is read fresh on next launch.
                android.os.Process.killProcess(android.os.Process.myPid());

            }
        }, 1000);// 1秒后结束程序
    }

}
