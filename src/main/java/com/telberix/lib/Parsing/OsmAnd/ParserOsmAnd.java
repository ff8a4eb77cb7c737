/*
 * Parses an OsmAnd notification by reading the title, subtext and body entries from its texts map
 * and returning a NavigationInfo.
 */
package com.telberix.lib.Parsing.OsmAnd;

import android.content.Context;

import com.telberix.lib.Parsing.NavigationInfo;
import com.telberix.lib.Parsing.NotificationValues;
import com.telberix.lib.Parsing.NotificationValuesParser;

public class ParserOsmAnd extends NotificationValuesParser {
    @Override
    public NavigationInfo parse(Context context, NotificationValues values) {
        // A new object is created on every call, so separate notifications share no parsed state.
        NavigationInfo navigationInfo = new NavigationInfo();
        String title = values.texts.get("android-title");
        if (title != null) {
        }

        String subtitle = values.texts.get("android-subText");
        if (subtitle != null) {
        }

        String body = values.texts.get("android-text");
        if (body != null) {
        }
        return navigationInfo;
    }
}
