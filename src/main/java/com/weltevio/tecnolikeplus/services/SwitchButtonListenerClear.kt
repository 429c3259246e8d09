/*
 * Stops PodcastBackgroundService when the notification is dismissed; onDestroy then decides
 * whether to release the player or only pause it.
 */
package com.weltevio.tecnolikeplus.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SwitchButtonListenerClear : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        PodcastBackgroundService.context!!.stopService(Intent(PodcastBackgroundService.context, PodcastBackgroundService::class.java))
    }

}
