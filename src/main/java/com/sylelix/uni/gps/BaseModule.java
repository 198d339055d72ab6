package com.sylelix.uni.gps;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Base of the plug-in's modules: reaches the host's activity and context, checks permissions and
 * hands the permission answer on to afterRequestPermission.
 */
public class BaseModule extends UniModule {

    public Activity getActivity() {
        return (Activity) getContext();
    }

    public Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    /**
     * 是否已授予全部权限
     */
    public boolean checkPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was cancelled, which counts as not granted.
        boolean isEnable = grantResults.length > 0;
        for (int result : grantResults) {
            isEnable &= result == PackageManager.PERMISSION_GRANTED;
        }
        afterRequestPermission(requestCode, isEnable);
    }

    /**
     * 权限申请结果
     *
     * @param requestCode 请求码
     * @param isEnable    是否全部授予
     */
    public void afterRequestPermission(int requestCode, boolean isEnable) {
    }
}
