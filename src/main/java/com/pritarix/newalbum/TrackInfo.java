/*
 * A plain holder of three text fields, each empty until it is set.
 */
package com.pritarix.newalbum;

/**
 * A track's tags as the info dialog shows them.
 */
final class TrackInfo {
    String summary = "";
    String details = "";
    String extra = "";
}
