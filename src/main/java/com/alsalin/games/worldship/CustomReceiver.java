/*
 * Broadcast receiver that only writes one info log line per broadcast; it reads neither the intent
 * nor the context.
 */
package com.alsalin.games.worldship;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CustomReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Log.i("google analyzer","google analyzer com.android.vending.INSTALL_REFERRER receive");
    }


}
