/*
 * Sets up crash reporting and the alert notification channel when the process starts: ACRA is
 * initialised before super.onCreate, then a high-importance channel is registered.
 */
package com.fg.persoslite;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are announced through a notification; the single exclude pattern is a regular
 * expression alternation, so all four listed preference keys stay out of reports.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY",
        mode = ReportingInteractionMode.NOTIFICATION,
        excludeMatchingSharedPreferencesKeys = {"deactPassPref|xmppPasswordPref|emailPasswordPref|myPhoneNumber"},
        resNotifTickerText = R.string.crash_notif_ticker_text,
        resNotifTitle = R.string.crash_notif_title,
        resNotifText = R.string.crash_notif_text,
        resNotifIcon = android.R.drawable.stat_notify_error,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogText = R.string.crash_dialog_text,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resToastText = R.string.crash_toast_text
)
public class MyApplication extends Application {

    // Channel ID, package-visible so other classes here can post to it; re-creating an existing
    // channel at each start keeps the importance the user has chosen.
    static final String CHANNEL = "alertas";

    @Override
    public void onCreate() {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        super.onCreate();
        // Since Android 8 a notification shows only through a channel
        NotificationChannel channel = new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

}
