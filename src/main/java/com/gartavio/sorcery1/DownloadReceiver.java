/*
 * Opens the download screen as a new task whenever this receiver gets a broadcast, ignoring the
 * intent's contents.
 */
package com.gartavio.sorcery1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent notificationIntent) {
        Intent i = new Intent(context, DownloadActivity.class);
        // A receiver's context is not an activity, so starting one from it needs the new-task
        // flag.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(i);
    }
}
