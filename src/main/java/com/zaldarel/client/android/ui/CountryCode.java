/*
 * Lowercase country codes whose ordinals index WorldMapImageView's flag bitmaps.
 */
package com.zaldarel.client.android.ui;

public enum CountryCode {
    au, br, ca, de, gb, hk, id, in, jp, kr, my, nl, sg, us
}
