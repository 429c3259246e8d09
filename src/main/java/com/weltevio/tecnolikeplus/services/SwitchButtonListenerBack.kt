/*
 * Rewinds the shared player 5000 ms when the back button is pressed, and only while playing. For
 * example, at 62000 ms it seeks to 57000 ms.
 */
package com.weltevio.tecnolikeplus.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class SwitchButtonListenerBack : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (PodcastBackgroundService.mediaPlayer!!.isPlaying) {
            PodcastBackgroundService.mediaPlayer!!.seekTo(
                    PodcastBackgroundService.mediaPlayer!!.currentPosition - 5000
            )
        }
    }

}
