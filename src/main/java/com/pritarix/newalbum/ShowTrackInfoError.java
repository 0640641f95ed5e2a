/*
 * Runs when reading track info fails; the info fields and infoUpdated stay as they were, and no
 * info dialog is shown.
 */
package com.pritarix.newalbum;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user in a long toast that track info could not be obtained.
 */
final class ShowTrackInfoError implements Runnable {
    final Audio588916 audio;

    ShowTrackInfoError(Audio588916 audio) {
        this.audio = audio;
    }

    // after loading results
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
