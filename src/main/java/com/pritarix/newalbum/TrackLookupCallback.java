/*
 * Relays the outcome of a lookup to audio: a result goes to showLookupResult together with the
 * bound item, and some errors leave their alternate string in infoAlternate.
 */
package com.pritarix.newalbum;

/**
 * Lookup callback bound to one item. Results are handed back to audio for that item.
 */
final class TrackLookupCallback implements LookupTask.Callback {
    final Audio588916 audio;
    final AudioItem item;

    TrackLookupCallback(Audio588916 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    // after loading results
    @Override
    public final void onResult(final LookupResult result) {

        audio.showLookupResult(item, result);
    }

    @Override
    public final void onError(final String alternate, final int failure) {
        // Only failure codes -3 and -1 store the alternate string; every other code is ignored.
        switch (failure) {
            case -3:
            case -1: {
                // Audio588916Test expects the failed track's uri here when its cached file is gone
                // or when the cache service cannot be bound.
                audio.infoAlternate = alternate;
                break;
            }
            default: {
                break;
            }
        }
    }
}
