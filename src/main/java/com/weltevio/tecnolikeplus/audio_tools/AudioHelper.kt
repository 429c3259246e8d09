/*
 * Keeps process-wide playback flags in a companion object; the podcast service writes isDownloaded
 * and comeFromStopService and reads activityIsOpen.
 */
package com.weltevio.tecnolikeplus.audio_tools

class AudioHelper {
    companion object {
        var isInitialized: Boolean = false
        var currentPodcastID: Int = 0
        var comeFromStopService: Boolean = false
        var isBack :Boolean = false
        var justNeedToRefresh: Boolean = false
        var activityIsOpen: Boolean = false
        var isDownloaded: Boolean = false
        var isTheSameDownloaded: Boolean = false
    }
}
