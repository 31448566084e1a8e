/*
 * Hands work to other apps through intents: launching a package, viewing a contact, opening
 * Settings, the dialer or an SMS composer. It also checks whether a package is installed and asks
 * the media scanner to index a file. Most launchers catch failures and either show the
 * can_not_find_open_software toast or print the stack trace instead of throwing. The scanner path
 * pairs a connection with a client proxy that scans the given paths one after another and
 * disconnects when done.
 */
package com.evrovan.lightreader.utils;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.evrovan.lightreader.R;
import com.taltevel.common.util.LoggerInternal;

/**
 * 打开第三方软件工具类
 *
 */
public class ThirdPartyAppUtils {

    private ThirdPartyAppUtils() {
    }

    public static void openApp(Context context, String packageName) {
        try {

            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher activity; both cases show the toast.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

            if (intent == null) {
                Toast.makeText(context, context.getResources().getString(R.string.can_not_find_open_software), Toast.LENGTH_SHORT).show();
            } else {
                try {
                    context.startActivity(intent);
                } catch (Exception err) {
                    err.printStackTrace();
                    Toast.makeText(context, context.getResources().getString(R.string.can_not_find_open_software), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Views the contact at Contacts.CONTENT_URI with contactId appended; for example, id 7 appends
     * /7.
     */
    public static void openContact(Context mContext, int contactId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,// "android.intent.action.VIEW"
                    ContentUris
                            .withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                    contactId));
            // CLEAR_TOP removes activities above an existing instance of the target in the task.
            // CLEAR_WHEN_TASK_RESET lets the contact screen be dropped when the task is reset from
            // the launcher.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
            mContext.startActivity(intent);
        } catch (Exception err) {
            err.printStackTrace();
            Toast.makeText(mContext, mContext.getResources().getString(R.string.can_not_find_open_software), Toast.LENGTH_SHORT).show();
        }
    }

    public static void openNetworkSetting(Context mContext) {
        if (mContext != null) {
            // Opens the system's main Settings screen. NEW_TASK is set so that a non-activity
            // context can start it, and a null context does nothing.
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * 调出拨号功能
     *
     * @param ctx 环境
     * @param tel 电话号码字符串
     */
    public static void dialTel(Context ctx, String tel) {
        LoggerInternal.d("NovelUtils -> dialTel.");

        // Null, empty or whitespace-only numbers return before any intent is built.
        if (tel == null || tel.trim().equalsIgnoreCase("")) {
            return;
        }

        try {
            // ACTION_DIAL only fills the dialer with the number, so 5551234 becomes tel:5551234
            // and the user still places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 去短信界面
     *
     * @param ctx 环境
     * @param to  电话号码字符串
     */
    public static void sendSms(Context ctx, String to) {
        sendSms(ctx, to, "");
    }

    public static void sendSms(Context ctx, String to, String content) {
        // A null recipient gives a bare smsto: URI, so the composer opens with no recipient. An
        // empty body adds no sms_body extra.
        Uri smsToUri = Uri.parse(to == null ? "smsto:" : "smsto:" + to);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        if (!TextUtils.isEmpty(content)) {
            intent.putExtra("sms_body", content);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /**
     * 判断应用是否安装
     *
     * @param context     上下文
     * @param packageName 应用包名
     * @return true if package already exists on the device, false if not
     */
    public static boolean isInstalledApp(Context context, String packageName) {
        // Only NameNotFoundException means not installed; the package info itself is discarded.
        boolean installed = true;

        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }

        return installed;
    }

    public static void notifyGallery(Context context, String file) {
        try {
            // Scans one file with no MIME type and no completion callback, and swallows any
            // exception or error.
            SafeMediaScannerConnection.safeScanFile(context, new String[]{file}, null, null);
        } catch (Exception | Error ignored) {
        }
    }

    private static class SafeMediaScannerConnection extends MediaScannerConnection {
        public SafeMediaScannerConnection(Context context, MediaScannerConnectionClient client) {
            super(context, client);
        }

        /**
         * A NullPointerException raised by the platform scan is ignored here; ScanClientProxy goes
         * through this override.
         */
        @Override
        public void scanFile(String path, String mimeType) {
            try {
                super.scanFile(path, mimeType);
            } catch (NullPointerException ignored) {
            }
        }

        /**
         * The proxy must hold the connection before connect(), because onMediaScannerConnected
         * immediately calls scanNextPath, which uses mConnection.
         */
        public static void safeScanFile(Context context, String[] paths, String[] mimeTypes, OnScanCompletedListener callback) {
            ScanClientProxy client = new ScanClientProxy(paths, mimeTypes, callback);
            SafeMediaScannerConnection connection = new SafeMediaScannerConnection(context, client);
            client.mConnection = connection;
            connection.connect();
        }

        /**
         * Scans paths one at a time from mNextPath, which starts at 0. Each completion goes to the
         * optional callback and starts the next path. With two paths, connecting scans index 0,
         * the first completion scans index 1, and the second finds mNextPath at 2 and disconnects.
         */
        static class ScanClientProxy implements MediaScannerConnectionClient {
            final String[] mPaths;
            final String[] mMimeTypes;
            final OnScanCompletedListener mClient;
            MediaScannerConnection mConnection;
            int mNextPath;

            ScanClientProxy(String[] paths, String[] mimeTypes, OnScanCompletedListener client) {
                mPaths = paths;
                mMimeTypes = mimeTypes;
                mClient = client;
            }

            @Override
            public void onMediaScannerConnected() {
                scanNextPath();
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                if (mClient != null) mClient.onScanCompleted(path, uri);
                scanNextPath();
            }

            void scanNextPath() {
                if (mNextPath >= mPaths.length) {
                    mConnection.disconnect();
                    return;
                }
                // When mMimeTypes is not null it is read at the same index as mPaths, so it needs
                // at least as many entries.
                String mimeType = mMimeTypes != null ? mMimeTypes[mNextPath] : null;
                mConnection.scanFile(mPaths[mNextPath], mimeType);
                mNextPath++;
            }
        }

    }
}
