/*
 * Implemented by ShowTrackInfo, which fills the info dialog from the result.
 */
package com.pritarix.newalbum;

/**
 * Receives a track's info on the main thread, or null when its file holds no tags.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo result);
}
