/*
 * Runs once a track's tags are read. It closes dialog 3, fills audio's info fields from result and
 * item, and only then sets infoUpdated, updates the options menu and shows dialog 2, so the menu
 * and the dialog see the finished fields.
 */
package com.pritarix.newalbum;

/**
 * Copies track info for item into the info fields of audio, then shows dialog 2.
 */
final class ShowTrackInfo implements TrackInfoCallback {
    final Audio588916 audio;
    final AudioItem item;

    ShowTrackInfo(Audio588916 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // after loading results
    @Override
    public final void onTrackInfo(final TrackInfo result) {
        audio.removeDialog(3);
        audio.refreshActionBarMenu();
        // Title and subtitle always come from item, so they are filled even when result is null.
        audio.infoTitle = item.title;
        // A null result clears summary, details and extra to empty strings rather than keeping
        // earlier values.
        if (result != null) {
            audio.infoSummary = result.summary;
            audio.infoDetails = result.details;
            audio.infoExtra = result.extra;
        } else {
            audio.infoSummary = "";
            audio.infoDetails = "";
            audio.infoExtra = "";
        }
        audio.infoNote = "";
        audio.infoSubtitle = item.subtitle;
        audio.refreshToolTip();
        // Set only after every info field has been written.
        audio.infoUpdated = true;
        audio.updateOptionsMenu();
        audio.showDialog(2);
    }
}
