/*
 * Copies a posted notification into a NotificationValues: each text extra under its key with '.'
 * replaced by '-', the large icon, and each Button in the expanded view. The expanded view comes
 * from bigContentView or, when that is null, is rebuilt from the notification's builder. It is
 * inflated and walked recursively by addButtons, which keys each button by the id names on its
 * path. A failure while building or inflating the view is logged, and the texts and icon already
 * read are still returned.
 */
package com.telberix.lib.Parsing;

import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import java.util.Map;

/**
 * Reads a posted notification into NotificationValues.
 */
public class NotificationParser {

    public static NotificationValues parse(Context context, StatusBarNotification sbn) {
        NotificationValues values = new NotificationValues();
        Notification notification = sbn.getNotification();

        for (String key : notification.extras.keySet()) {
            Object value = notification.extras.get(key);
            if (value instanceof CharSequence) {
                // A key like android.title becomes android-title, the form ParserMaps looks up;
                // extras that are not text are skipped.
                values.texts.put(key.replace('.', '-'), value.toString());
            }
        }

        values.icon = notification.getLargeIcon();

        try {
            RemoteViews bigView = notification.bigContentView;
            if (bigView == null) {
                // recoverBuilder rebuilds a Builder from the posted notification so the expanded
                // layout can be made; the result may still be null, which is checked next.
                bigView = Notification.Builder.recoverBuilder(context, notification).createBigContentView();
            }
            if (bigView != null) {
                // apply inflates the RemoteViews into real views under a throwaway FrameLayout
                // parent so they can be walked.
                addButtons(bigView.apply(context, new FrameLayout(context)), "", values.buttons);
            }
        } catch (Exception e) {
            Log.e("navigationwear", "NotificationParser: " + e.getMessage());
        }

        return values;
    }

    /**
     * Stores each Button below the view under the id names of its ancestors below the view and its
     * own, joined with '-'. Views without a named id add nothing to the path.
     */
    private static void addButtons(View view, String path, Map<String, Button> buttons) {
        if (!(view instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            String childPath = path;
            String name = getIdName(child);
            if (name != null) {
                childPath = path.isEmpty() ? name : path + "-" + name;
            }
            if (child instanceof Button) {
                // A later button with the same path replaces the earlier one in the map.
                buttons.put(childPath, (Button) child);
            }
            // Recurses into every child, Buttons included; unnamed containers pass the parent path
            // on, so a button named action0 in a group named actions inside an unnamed layout is
            // stored as actions-action0.
            addButtons(child, childPath, buttons);
        }
    }

    private static String getIdName(View view) {
        if (view.getId() == View.NO_ID) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return null;
        }
    }
}
