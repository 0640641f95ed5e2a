package com.pritarix.newalbum;

/**
 * The app's attribute arrays, as aapt makes them from res/values/attrs.xml.
 */
final class AppAttrs {
    private AppAttrs() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
