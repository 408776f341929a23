package net.landezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules the saved alarm again after a reboot; PlayerService enables it only while an alarm is
 * set.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast is ignored; only the boot action schedules the alarm again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            PlayerService.onBoot(context);
        }
    }
}
