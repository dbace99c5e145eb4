package com.dortevia.sdk.resources;

/** Colours of the SDK's own views. */
public class ColorResources {
    /** A dark blue under the banner's white text. */
    public static int getBannerColor() {
        return 0xE01A3C8C;
    }
}
