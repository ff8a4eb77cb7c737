/*
 * Builds the settings screen and keeps it in step with stored settings, the watch connection and
 * purchases. onCreate wires each control to a Settings setter or an action and creates the billing
 * object. refresh reads everything back from Settings, NotificationService.connected and
 * Settings.wcm into the status text, button visibilities, switch states and theme preview. refresh
 * runs on each resume, on each TelbeRix.ACTION_STATE broadcast while the screen is resumed, and
 * after owned purchases load. That load starts from onBillingInitialized, and the owned products
 * reach Settings through setPurchasesToSettings.
 */
package com.bridalia.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.bridalia.app.Layouts.LayoutBasic;
import com.telberix.billing.GoogleBilling;
import com.telberix.billing.SimpleBilling;
import com.telberix.lib.NotificationService;
import com.telberix.lib.TelbeRix;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen: connection status, theme and display options, and purchases.
 */
public class MainActivity extends Activity implements SimpleBilling.BillingListener {
    /**
     * Package-visible so tests can replace it with a GoogleBilling built on their own key; the
     * click listeners read the field at click time, so they use the replacement.
     */
    SimpleBilling billing;

    private TextView status;
    private View notificationAccess;
    private View googleNotifications;
    private View buy;
    private View rate;
    private LayoutBasic preview;
    private Spinner themes;
    private Switch showCurrentTime;
    private Switch showEta;
    private Switch showDuration;
    private Switch showDepartures;
    private Switch showLength;
    private Switch rotateDisplay;

    /**
     * Registered only between onResume and onPause, so state broadcasts redraw the screen only
     * while it is in the foreground.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        status = findViewById(R.id.status);
        notificationAccess = findViewById(R.id.notification_access);
        googleNotifications = findViewById(R.id.google_notifications);
        buy = findViewById(R.id.buy);
        rate = findViewById(R.id.rate);
        preview = findViewById(R.id.preview);
        themes = findViewById(R.id.theme);
        showCurrentTime = findViewById(R.id.show_current_time);
        showEta = findViewById(R.id.show_eta);
        showDuration = findViewById(R.id.show_duration);
        showDepartures = findViewById(R.id.show_departures);
        showLength = findViewById(R.id.show_length);
        rotateDisplay = findViewById(R.id.rotate_display);

        // Records that the listener settings were opened before leaving; MainActivityTest shows
        // the service reopening this screen and clearing the flag once access is granted.
        notificationAccess.setOnClickListener(v -> {
            Settings.setLaunchedNotificationSettings(this, true);
            startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        });
        findViewById(R.id.google_notifications_button).setOnClickListener(v ->
                startActivity(new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, Settings.GOOGLE_MAPS_PACKAGE)));
        // Nothing is bound here; the request goes out as a TelbeRix.ACTION_COMMAND broadcast with
        // command "bind".
        findViewById(R.id.connect).setOnClickListener(v ->
                sendBroadcast(new Intent(TelbeRix.ACTION_COMMAND).putExtra("command", "bind")));
        buy.setOnClickListener(v -> billing.purchase(this, SettingsBilling.PREMIUM_VERSION));
        rate.setOnClickListener(v ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()))));

        // Spinner positions are zero-based and theme ids one-based, so every conversion adds or
        // subtracts 1: position 4 is theme 5.
        List<String> themeNames = new ArrayList<>();
        for (int id = 1; id <= SettingsBilling.THEME_COUNT; id++) {
            themeNames.add(getString(R.string.theme_name, id));
        }
        themes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, themeNames));
        // Set before the listener is attached; if the spinner still reports this selection later,
        // chooseTheme returns because the id is the active one.
        themes.setSelection(Settings.getActiveThemeId(this) - 1);
        themes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                chooseTheme(position + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        showCurrentTime.setOnCheckedChangeListener((v, checked) -> Settings.setShowCurrentTime(this, checked));
        showEta.setOnCheckedChangeListener((v, checked) -> Settings.setShowEta(this, checked));
        showDuration.setOnCheckedChangeListener((v, checked) -> Settings.setShowDuration(this, checked));
        showDepartures.setOnCheckedChangeListener((v, checked) -> Settings.setShowDepartures(this, checked));
        showLength.setOnCheckedChangeListener((v, checked) -> Settings.setShowLength(this, checked));
        rotateDisplay.setOnCheckedChangeListener((v, checked) -> Settings.setRotateDisplay(this, checked));

        // The activity is passed as the BillingListener, so initialization, purchases and errors
        // come back to the callbacks at the end of this class.
        billing = new GoogleBilling(this, SettingsBilling.GOOGLE_BILLING_LICENSE_KEY, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before refresh, so a state change between the two still causes another
        // refresh.
        registerReceiver(stateReceiver, new IntentFilter(TelbeRix.ACTION_STATE));
        refresh();
    }

    @Override
    protected void onPause() {
        // Unregistered before the superclass call, matching the registration in onResume.
        unregisterReceiver(stateReceiver);
        super.onPause();
    }

    /**
     * Theme 1 is free and a premium user may pick any theme; another theme starts its purchase and
     * the active theme stays.
     */
    private void chooseTheme(int id) {
        // Returning on the active id keeps the setSelection calls in refresh and below from
        // storing the theme again or starting a purchase when the spinner reports them.
        if (id == Settings.getActiveThemeId(this)) {
            return;
        }
        if (id == 1 || Settings.isPremium(this)) {
            Settings.setTheme(this, id);
            preview.update(this, Settings.getTheme(id));
        } else {
            // Turns the spinner back to the active theme; the selection this reports re-enters
            // chooseTheme with the active id and stops at the first check.
            themes.setSelection(Settings.getActiveThemeId(this) - 1);
            billing.purchase(this, SettingsBilling.THEME + id);
        }
    }

    /**
     * Redraws the whole screen from stored state. Setting the switches fires their listeners,
     * which store the value just read, so the stored options do not change.
     */
    private void refresh() {
        boolean premium = Settings.isPremium(this);
        // With notification access on and no successful parse recorded yet, the
        // Google-notification hint is turned on; the test googleHintShowsUntilAParseSucceeds shows
        // it hidden again after ParserMaps reports a complete parse.
        if (NotificationService.connected && !Settings.wasGoogleNotificationParsed(this)) {
            Settings.setShowGoogleNotifications(this, true);
        }

        // Five status lines in fixed order: access, installed watch managers, watch and app found,
        // connected watch names, version.
        WatchConnectionManager.SamsungState state = Settings.wcm.samsungState;
        status.setText(TextUtils.join("\n", new String[] {
                getString(NotificationService.connected ? R.string.access_on : R.string.access_off),
                getString(R.string.watch_managers, TextUtils.join(", ", Settings.wcm.getInstalledWatchManagers(this))),
                getString(R.string.watch_state, state.watchFound, state.appFound),
                getString(R.string.watch_names, TextUtils.join(", ", Settings.wcm.getConnectedWatchNames())),
                getString(premium ? R.string.premium_version : R.string.free_version)
        }));

        notificationAccess.setVisibility(NotificationService.connected ? View.GONE : View.VISIBLE);
        googleNotifications.setVisibility(Settings.showGoogleNotifications(this) ? View.VISIBLE : View.GONE);
        buy.setVisibility(premium ? View.GONE : View.VISIBLE);
        rate.setVisibility(Settings.askForRating(this) ? View.VISIBLE : View.GONE);

        showCurrentTime.setChecked(Settings.getShowCurrentTime(this));
        showEta.setChecked(Settings.getShowEta(this));
        showDuration.setChecked(Settings.getShowDuration(this));
        showDepartures.setChecked(Settings.getShowDepartures(this));
        showLength.setChecked(Settings.getShowLength(this));
        rotateDisplay.setChecked(Settings.getRotateDisplay(this));
        // Premium-only switches stay visible and show their stored values, but a free user cannot
        // change them.
        showEta.setEnabled(premium);
        showDuration.setEnabled(premium);
        showDepartures.setEnabled(premium);
        showLength.setEnabled(premium);
        rotateDisplay.setEnabled(premium);

        // Keeps the spinner and preview on the stored theme, which may have changed while the
        // screen was away.
        themes.setSelection(Settings.getActiveThemeId(this) - 1);
        preview.update(this, Settings.getTheme(Settings.getActiveThemeId(this)));
    }

    /**
     * The callback ignores its three lists and only refreshes; the owned products are stored
     * through setPurchasesToSettings.
     */
    private void loadOwnedPurchases() {
        billing.loadOwnedPurchases(this, SettingsBilling.getAllProductIds(),
                (ownedProducts, pendingProductIds, buyableProducts) -> refresh());
    }

    @Override
    public void onBillingInitialized() {
        loadOwnedPurchases();
    }

    @Override
    public void setPurchasesToSettings(Activity activity, List<SimpleBilling.OwnedProduct> ownedProducts) {
        // BillingTest shows SettingsBilling clearing premium and the premium-only ETA option when
        // nothing is owned.
        SettingsBilling.setPurchasesToSettings(activity, ownedProducts);
    }

    /**
     * Loads every owned purchase again, so the stored set stays whole.
     */
    @Override
    public void onProductPurchased(List<SimpleBilling.OwnedProduct> ownedProducts) {
        loadOwnedPurchases();
    }

    @Override
    public void onBillingError(String error_message) {
        // Shows the billing message unchanged; the tests expect texts such as "Invalid signature."
        // and "User canceled.".
        Toast.makeText(this, error_message, Toast.LENGTH_LONG).show();
    }
}
