/*
 * Toggles the shared player when the notification's play/pause button is pressed. It then
 * broadcasts notification_updated and rebuilds notification 69, so the button icon and foreground
 * state follow; the two branches differ only in pause versus start.
 */
package com.weltevio.tecnolikeplus.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SwitchButtonListener : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (PodcastBackgroundService.mediaPlayer!!.isPlaying) {
            PodcastBackgroundService.mediaPlayer!!.pause()
            PodcastBackgroundService.sendResult("notification_updated")
            PodcastBackgroundService.updateNotification(69)
        } else {
            PodcastBackgroundService.mediaPlayer!!.start()
            PodcastBackgroundService.sendResult("notification_updated")
            PodcastBackgroundService.updateNotification(69)
        }
    }
}
