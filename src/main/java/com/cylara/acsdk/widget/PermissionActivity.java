/*
 * Runs one runtime-permission request on behalf of PermissionHelper and reports its outcome
 * through the callback stored under the request key. onCreate reads the permissions, key, tip flag
 * and tip texts from the launching intent, and onResume checks and requests.
 * onRequestPermissionsResult either reports a grant or, on denial, shows a tip dialog or reports
 * denial. The returnedFromSettings flag decides which resumes re-check permissions, so a return
 * from the app settings screen is checked again. Each outcome takes the callback out of the shared
 * map before calling it, and onDestroy removes it in any case.
 */
package com.cylara.acsdk.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.cylara.utils.Log;

import java.io.Serializable;
import java.util.List;

public final class PermissionActivity extends AppCompatActivity {
    private static final int REQUEST_CODE = 64;

    private boolean showTip;
    private PermissionHelper.TipInfo tipInfo;
    private String requestKey;
    private String[] permissions;
    /**
     * Set in onCreate so the first onResume checks and requests. It is cleared when a request is
     * sent, so the resume after the system dialog only sets it again, and the next resume, such as
     * coming back from app settings, re-checks.
     */
    private boolean returnedFromSettings;

    private void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
    }

    /**
     * Empty tip texts fall back to the built-in defaults; the dialog cannot be cancelled, so it
     * closes only through its buttons.
     */
    private void showTipDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = TextUtils.isEmpty(this.tipInfo.title) ? "帮助" : this.tipInfo.title;
        String content = TextUtils.isEmpty(this.tipInfo.content) ? "当前应用缺少必要权限。\n \n 请点击 \"设置\"-\"权限\"-打开所需权限。" : tipInfo.content;
        String cancel = TextUtils.isEmpty(this.tipInfo.cancel) ? "取消" : this.tipInfo.cancel;
        String ensure = TextUtils.isEmpty(this.tipInfo.ensure) ? "设置" : this.tipInfo.ensure;

        builder.setTitle(title).setMessage(content);
        builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                denyAndFinish();
            }
        });
        // The settings button is added only when some activity can handle the app details intent.
        // Pressing it leaves this activity open, so the following onResume re-checks the
        // permissions.
        if (canOpenAppSettings()) {
            builder.setPositiveButton(ensure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PermissionHelper.openAppSettings(PermissionActivity.this);
                }
            });
        }

        AlertDialog dialog = builder.setCancelable(false).show();
        setFullscreen(dialog.getWindow());
    }

    private void denyAndFinish() {
        // The callback is removed before it is called, so each key's callback fires at most once,
        // even if onDestroy follows.
        PermissionCallback callback = PermissionHelper.takeCallback(requestKey);
        if (null != callback) {
            callback.onDenied(permissions);
        }
        finish();
    }

    private void grantAndFinish() {
        PermissionCallback callback = PermissionHelper.takeCallback(requestKey);
        if (null != callback) {
            callback.onGranted(permissions);
        }
        finish();
    }

    private void setFullscreen(Window window) {
        if (null == window) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;

        window.setAttributes(lp);
    }

    private boolean canOpenAppSettings() {
        PackageManager packageManager = getPackageManager();
        Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        settingsIntent.setData(Uri.parse("package:" + getPackageName()));
        List<ResolveInfo> list = packageManager.queryIntentActivities(settingsIntent, PackageManager.MATCH_DEFAULT_ONLY);

        return null != list && list.size() > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without a permission extra the activity closes at once and no callback is called.
        if (null == intent || !intent.hasExtra("permission")) {
            finish();
            return;
        }

        this.returnedFromSettings = true;
        this.permissions = intent.getStringArrayExtra("permission");
        this.requestKey = intent.getStringExtra("key");
        // showTip defaults to true when the extra is absent.
        this.showTip = intent.getBooleanExtra("showTip", true);
        Serializable tip = intent.getSerializableExtra("tip");
        if (null != tip) {
            tipInfo = (PermissionHelper.TipInfo) tip;
        } else {
            tipInfo = new PermissionHelper.TipInfo("帮助", "当前应用缺少必要权限。\n \n 请点击 \"设置\"-\"权限\"-打开所需权限。", "取消", "设置");
        }

        setFullscreen(getWindow());
    }

    @Override
    public Resources getResources() {
        // Resets the shared Resources to a default Configuration on every call, which drops
        // settings such as a non-default font scale for this activity; failures are only logged.
        Resources res = super.getResources();
        try {
            Configuration config=new Configuration();
            config.setToDefaults();
            res.updateConfiguration(config, res.getDisplayMetrics());
        } catch (Exception e) {
            Log.error("PermissionActivity", e.toString());
        }
        return res;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (this.returnedFromSettings) {
            if (PermissionHelper.hasPermissions(this, this.permissions)) {
                grantAndFinish();
            } else {
                this.returnedFromSettings = false;
                requestPermissions(this.permissions);
            }
        } else {
            this.returnedFromSettings = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears any callback still pending, without calling it, so the map no longer holds it
        // after the activity is gone; if no outcome was reported, the caller hears nothing.
        PermissionHelper.takeCallback(this.requestKey);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as not granted;
        // hasPermissions then re-checks the permissions named in this result.
        if (REQUEST_CODE == requestCode && PermissionHelper.allGranted(grantResults) && PermissionHelper.hasPermissions(this, permissions)) {
            grantAndFinish();
        } else {
            if (showTip) {
                showTipDialog();
            } else {
                denyAndFinish();
            }
        }
    }
}
