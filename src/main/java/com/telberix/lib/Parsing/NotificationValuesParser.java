/*
 * Picks a concrete parser by notification package name and locale code. Only one package is
 * recognised: six locale codes map to specific variants and any other locale falls back to the
 * default parser. Unknown packages give null, so callers must check before calling parse.
 */
package com.telberix.lib.Parsing;

import android.content.Context;

import com.telberix.lib.Parsing.Maps.ParserMaps;
import com.telberix.lib.Parsing.Maps.ParserMutations;
import com.telberix.lib.TelbeRix;

public abstract class NotificationValuesParser {
    /**
     * Locales match only as exact short codes such as "fr", so "fr-FR" gets the default parser; a
     * null argument throws.
     */
    public static NotificationValuesParser build(String packageName, String locale) {
        switch (packageName) {
            case TelbeRix.GOOGLE_MAPS_PACKAGE:
                switch (locale) {
                    case "da":
                        return new ParserMutations.ParserMapsDA();
                    case "fi":
                        return new ParserMutations.ParserMapsFI();
                    case "fr":
                        return new ParserMutations.ParserMapsFR();
                    case "in":
                        return new ParserMutations.ParserMapsIN();
                    case "nb":
                        return new ParserMutations.ParserMapsNB();
                    case "si":
                        return new ParserMutations.ParserMapsSI();
                    default:
                        return new ParserMaps();
                }
            default:
                return null;
        }
    }

    public abstract NavigationInfo parse(Context context, NotificationValues notificationValues);
}
