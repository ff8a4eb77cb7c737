package com.telberix.lib.Parsing;

import android.graphics.drawable.Icon;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

/**
 * The raw values read from one notification: its texts by extra key ('.' made '-'), its buttons by
 * id path, and its large icon.
 */
public class NotificationValues {
    public Map<String, String> texts = new HashMap<>();
    public Map<String, Button> buttons = new HashMap<>();
    public Icon icon;

    public NotificationValues() {}
}
