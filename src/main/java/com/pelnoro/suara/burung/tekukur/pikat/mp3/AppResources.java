package com.pelnoro.suara.burung.tekukur.pikat.mp3;

/**
 * The app's resource ids under the name AspectRatioImageView reads them by.
 */
final class AppResources {

    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
