/*
 * Holds ParserMaps subclasses that only swap the ETA pattern for languages that write times
 * otherwise; every other step of parse is inherited.
 */
package com.telberix.lib.Parsing.Maps;

import java.util.regex.Pattern;

/**
 * Google Maps parsers for languages that do not write times as H:MM.
 */
public class ParserMutations {
    /**
     * Dotted times such as 10.45, used by five of the six subclasses.
     */
    private static final Pattern DOT_TIME = Pattern.compile("\\d{1,2}\\.\\d{2}");
    /**
     * Hours and minutes around " h " with single spaces, such as 10 h 45.
     */
    private static final Pattern H_TIME = Pattern.compile("\\d{1,2} h \\d{2}");

    public static class ParserMapsDA extends ParserMaps {
        @Override
        protected Pattern getTimePattern() {
            return DOT_TIME;
        }
    }

    public static class ParserMapsFI extends ParserMaps {
        @Override
        protected Pattern getTimePattern() {
            return DOT_TIME;
        }
    }

    public static class ParserMapsFR extends ParserMaps {
        @Override
        protected Pattern getTimePattern() {
            return H_TIME;
        }
    }

    public static class ParserMapsIN extends ParserMaps {
        @Override
        protected Pattern getTimePattern() {
            return DOT_TIME;
        }
    }

    public static class ParserMapsNB extends ParserMaps {
        @Override
        protected Pattern getTimePattern() {
            return DOT_TIME;
        }
    }

    public static class ParserMapsSI extends ParserMaps {
        @Override
        protected Pattern getTimePattern() {
            return DOT_TIME;
        }
    }
}
