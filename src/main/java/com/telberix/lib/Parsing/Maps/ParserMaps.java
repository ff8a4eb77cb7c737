/*
 * Turns the text extras of a Google Maps navigation notification into a NavigationInfo and reports
 * whether the result is complete. parse reads the title, text and subtext, takes the ETA from the
 * subtext's last part with a pattern subclasses can replace, and fills the fields differently for
 * public transport and car directions. report then tells the TelbeRix listener about a complete
 * parse and logs success or failure through DatabaseManager.
 */
package com.telberix.lib.Parsing.Maps;

import android.content.Context;

import com.telberix.lib.Firebase.DatabaseManager;
import com.telberix.lib.Parsing.NavigationInfo;
import com.telberix.lib.Parsing.NotificationValues;
import com.telberix.lib.Parsing.NotificationValuesParser;
import com.telberix.lib.TelbeRix;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses Google Maps' navigation notification. The subtext holds parts joined by " · ", such as
 * "15 min · 5.2 km · 10:45 ETA"; the ETA is found in the last part.
 */
public class ParserMaps extends NotificationValuesParser {
    /**
     * Matches 10:45 or 9:05 PM; parse uses find, so surrounding text such as " ETA" is ignored.
     */
    private static final Pattern TIME = Pattern.compile("\\d{1,2}:\\d{2}(\\s?[AaPp][Mm])?");
    /**
     * A number with an optional '.' or ',' decimal, then letters after optional spaces or no-break
     * spaces: "5.2 km" gives 5.2 and km.
     */
    private static final Pattern DISTANCE = Pattern.compile("(\\d+(?:[.,]\\d+)?)[\\s\\u00a0]*(\\p{L}+)");

    /**
     * The ETA's time format; languages that write times otherwise override it.
     */
    protected Pattern getTimePattern() {
        return TIME;
    }

    @Override
    public NavigationInfo parse(Context context, NotificationValues values) {
        NavigationInfo info = new NavigationInfo();
        info.isPublicTransport = Utils.containsMapsPTDirections(values);

        String title = getText(values, "android-title");
        String text = getText(values, "android-text");
        // A missing subtext becomes "", and splitting it gives one empty part, so parts is never
        // empty and its last element can always be read.
        String[] parts = getText(values, "android-subText").split(" · ");

        Matcher time = getTimePattern().matcher(parts[parts.length - 1]);
        if (time.find()) {
            info.eta = time.group();
        }

        if (info.isPublicTransport) {
            info.signs = title;
            info.distance = text;
        } else {
            // Duration and length are read only when there are exactly three parts: "15 min · 5.2
            // km · 10:45 ETA" gives 15 min and 5.2 km.
            if (parts.length == 3) {
                info.duration = parts[0];
                info.length = parts[1];
            }
            Matcher distance = DISTANCE.matcher(title);
            // lookingAt needs the number at the very start of the title: "300 m" gives 300 and m,
            // while "Turn right" sets neither.
            if (distance.lookingAt()) {
                info.distance = distance.group(1);
                info.units = distance.group(2);
            }
            info.signs = text;
        }
        info.icon = values.icon;

        report(context, values, info);
        return info;
    }

    private static String getText(NotificationValues values, String key) {
        String text = values.texts.get(key);
        return text == null ? "" : text;
    }

    private static void report(Context context, NotificationValues values, NavigationInfo info) {
        // Completeness uses the public-transport or car rule, matching the branch parse took.
        boolean complete = info.isPublicTransport ? info.hasAllRequiredFieldsPT() : info.hasAllRequiredFieldsCar();
        if (complete && TelbeRix.instance().getListener() != null)
            TelbeRix.instance().getListener().onParsingSuccess(context);

        if (info.isPublicTransport) {
            if (complete)
                DatabaseManager.logPTSuccess(values);
            else
                DatabaseManager.logPTFailure(values);
        } else if (Utils.containsMapsCarDirections(values)) {
            if (complete)
                DatabaseManager.logCarSuccess(values);
            else
                DatabaseManager.logCarFailure(values);
        }
    }
}
