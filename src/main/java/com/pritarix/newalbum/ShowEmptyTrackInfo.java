/*
 * Runs its steps in a fixed order: dialog 3 goes, both menus refresh, title and subtitle come from
 * item, the tooltip refreshes, and only then is infoUpdated set and dialog 2 shown.
 */
package com.pritarix.newalbum;

/**
 * Shows the info dialog for item with all text fields empty. Unlike the track-info callback,
 * updateOptionsMenu runs before the fields are set.
 */
final class ShowEmptyTrackInfo implements Runnable {
    final Audio588916 audio;
    final AudioItem item;

    ShowEmptyTrackInfo(Audio588916 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.refreshActionBarMenu();
        audio.updateOptionsMenu();
        audio.infoTitle = item.title;
        audio.infoSummary = "";
        audio.infoDetails = "";
        audio.infoExtra = "";
        audio.infoNote = "";
        audio.infoSubtitle = item.subtitle;
        audio.refreshToolTip();
        audio.infoUpdated = true;
        audio.showDialog(2);
    }
}
