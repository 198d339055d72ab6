package io.dcloud;

import android.app.Activity;

/**
 * Stand-in for the uni-app host's main activity (its SDK is served by no registry): a plain Activity
 * that the foreground notification opens.
 */
public class PandoraEntryActivity extends Activity {
}
