package io.dcloud.feature.uniapp.common;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the uni-app runtime's module base class (its SDK is served by no registry): the host
 * hands a module the context it runs in, and calls these hooks on it with what its activity gets.
 */
public class UniModule {
    private Context context;

    /**
     * The host hands the module its activity.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The host's activity got a result from an activity this module started.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The host's activity got the user's answer to a permission request.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
