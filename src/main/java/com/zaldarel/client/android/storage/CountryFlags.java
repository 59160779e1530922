/*
 * Maps a two-letter country code to its flag drawable and sets it on the view. Fourteen codes have
 * flags, and all others, null included, get the unknown flag.
 */
package com.zaldarel.client.android.storage;

import android.widget.ImageView;

import com.zaldarel.client.android.R;

import java.util.Locale;

/**
 * Flag images by country code in either case; codes without a flag get flag_unknown.
 */
public class CountryFlags {

    public static void setFlag(ImageView view, String countryCode) {
        // Locale.ROOT keeps lowercasing independent of the device language, so codes such as ID
        // and IN still match under a Turkish locale.
        String code = countryCode == null ? "" : countryCode.toLowerCase(Locale.ROOT);
        int res;
        switch (code) {
            case "au": res = R.drawable.au; break;
            case "br": res = R.drawable.br; break;
            case "ca": res = R.drawable.ca; break;
            case "de": res = R.drawable.de; break;
            case "gb": res = R.drawable.gb; break;
            case "hk": res = R.drawable.hk; break;
            case "id": res = R.drawable.id; break;
            case "in": res = R.drawable.in; break;
            case "jp": res = R.drawable.jp; break;
            case "kr": res = R.drawable.kr; break;
            case "my": res = R.drawable.my; break;
            case "nl": res = R.drawable.nl; break;
            case "sg": res = R.drawable.sg; break;
            case "us": res = R.drawable.us; break;
            default: res = R.drawable.flag_unknown;
        }
        view.setImageResource(res);
    }
}
