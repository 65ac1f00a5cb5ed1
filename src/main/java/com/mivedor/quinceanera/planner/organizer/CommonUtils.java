/*
 * Gathers the helpers every screen uses, most of them reading or writing the private "profile"
 * preferences. Lists and maps are stored there as JSON strings and rebuilt by a recursive
 * converter into HashMaps, ArrayLists and plain values. The stored language, design colours and
 * role (userId) drive localized text, navigation and button colours, and which controls are shown.
 * Two static members are shared across every instance: a font cache and the list of image targets
 * still loading. Notifications are scheduled as alarms whose PendingIntent is keyed by the
 * notification id, and the profile keeps the set of ids scheduled so far.
 */
package com.mivedor.quinceanera.planner.organizer;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * CommonUtils.java - Helpers shared by every screen: the "profile" preferences, localized text,
 * fonts and colours, feedback, images, navigation, analytics and local notifications.
 */
public class CommonUtils {
    /**
     * Tag for the debug and info lines written through Logger.
     */
    String logTag = "CommonUtils";

    /** Billing settings; they ship empty and no key is made for them. */
    private static final String BILLING_PUBLIC_KEY = "";
    private static final String BILLING_PROJECT_NUMBER = "";

    /** Picasso holds targets weakly, so the ones no screen keeps are kept here until they finish. */
    private static final List<Target> PENDING_TARGETS = new ArrayList<>();
    /**
     * Static, so each font is loaded from resources at most once per process, whichever instance
     * and context asks first.
     */
    private static final Map<String, Typeface> FONTS = new HashMap<>();

    // region Profile preferences
    SharedPreferences profile(Context context) {
        return context.getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    public int getProfileInt(String key, Context context) {
        // A missing key reads as 0, so a user with no stored role counts as none of viewer,
        // assistant or owner.
        return profile(context).getInt(key, 0);
    }

    public void putProfileInt(String key, int value, Context context) {
        profile(context).edit().putInt(key, value).apply();
    }

    /**
     * Read then write: for example a stored 4 incremented by 1 becomes 5, and a missing key
     * becomes 1.
     */
    public void incrementProfileInt(String key, int by, Context context) {
        putProfileInt(key, getProfileInt(key, context) + by, context);
    }

    public float getProfileFloat(String key, Context context) {
        return profile(context).getFloat(key, 0);
    }

    /** A missing value reads as "". */
    public String getProfileString(String key, Context context) {
        return profile(context).getString(key, "");
    }

    public void putProfileString(String key, String value, Context context) {
        profile(context).edit().putString(key, value).apply();
    }

    public void putProfileMap(String key, Object map, Context context) {
        // wrap turns maps and lists into JSONObject and JSONArray; a null map is stored as an
        // empty string, which getProfileMap reads back as an empty map.
        putProfileString(key, map == null ? "" : JSONObject.wrap(map).toString(), context);
    }

    /**
     * Unchecked cast; values come back as fromJson builds them, so nested objects are HashMaps,
     * arrays are ArrayLists and numbers have whatever boxed type the JSON parser picked.
     */
    public <T> HashMap<String, T> getProfileMap(String key, Context context) {
        try {
            return (HashMap<String, T>) fromJson(new JSONObject(getProfileString(key, context)));
        } catch (JSONException e) {
            // A missing key or text that is not a JSON object yields an empty map rather than an
            // exception.
            return new HashMap<>();
        }
    }

    public void putProfileMapList(String key, List<Map<String, Object>> list, Context context) {
        putProfileString(key, JSONObject.wrap(list).toString(), context);
    }

    public List<Map<String, Object>> getProfileMapList(String key, Context context) {
        // The cast goes through List<?> because List<Object> cannot be cast straight to List<Map>;
        // elements are maps only if the stored array held objects.
        return (List<Map<String, Object>>) (List<?>) getProfileList(key, context);
    }

    public void putProfileStringList(String key, List<String> list, Context context) {
        // Stored as a JSON array of strings; getProfileStringList reads it back through the same
        // converter.
        putProfileString(key, new JSONArray(list).toString(), context);
    }

    public List<String> getProfileStringList(String key, Context context) {
        return (List<String>) (List<?>) getProfileList(key, context);
    }

    /**
     * Shared by both list getters; a missing key or non-array text gives an empty list.
     */
    private List<Object> getProfileList(String key, Context context) {
        try {
            return (List<Object>) fromJson(new JSONArray(getProfileString(key, context)));
        } catch (JSONException e) {
            return new ArrayList<>();
        }
    }

    /**
     * Recursive so nested structures become plain Java collections: for example {"a":[1,null]}
     * becomes a map whose "a" is a list of 1 and null.
     */
    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(fromJson(((JSONArray) json).get(i)));
            return list;
        }
        // JSON null becomes Java null; strings, numbers and booleans pass through as they are.
        return json == JSONObject.NULL ? null : json;
    }
    // endregion

    // region Text
    /** The app language: the one stored in the profile, else the device's, as two letters. */
    public String getLanguage2(Context context) {
        String language = getProfileString("language", context);
        // A stored value shorter than two letters, including a missing one, falls back to the
        // device language.
        if (language.length() < 2) language = Locale.getDefault().getLanguage();
        // Longer codes are cut to the language part: a stored "pt_BR" gives "pt".
        return language.length() > 2 ? language.substring(0, 2) : language;
    }

    /** Stores the device language on first start and applies the stored one to the resources. */
    public void setupLanguage(Context context) {
        // Only the first start stores the device language; after that the stored one wins, even if
        // the device language changes.
        if (getProfileString("language", context).length() == 0) {
            putProfileString("language", Locale.getDefault().getLanguage(), context);
        }
        Locale locale = new Locale(getLanguage2(context));
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        // Changes the resources of this context only, so later getString calls on it return the
        // chosen language.
        context.getResources().updateConfiguration(configuration, context.getResources().getDisplayMetrics());
    }

    /** A plain value, or a map of two-letter language codes: the app language, else English, else any. */
    public String getLocalizedText(Object value, Context context) {
        if (value == null) return "";
        if (value instanceof Map) {
            Map<?, ?> texts = (Map<?, ?>) value;
            // For example with {"es":"Hola","en":"Hello"} and app language fr, the lookup misses,
            // the "en" step returns "Hello".
            Object text = texts.get(getLanguage2(context));
            if (text == null) text = texts.get("en");
            // With neither the app language nor English present, the first value the map's
            // iteration gives is used; a HashMap gives no fixed order.
            if (text == null && !texts.isEmpty()) text = texts.values().iterator().next();
            return text == null ? "" : text.toString();
        }
        // Non-map values, such as a plain title string or a number, are shown through toString.
        return value.toString();
    }

    public String capitalize(String text) {
        if (text == null || text.isEmpty()) return "";
        // Only the first character changes, for example "boda" becomes "Boda"; the rest keeps its
        // case.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public String formatDate(Date date, Context context) {
        // Weekday, day, month name and year, with names in the app language rather than the
        // device's.
        return new SimpleDateFormat("EEEE, d MMMM yyyy", new Locale(getLanguage2(context))).format(date);
    }

    public String formatDateTitle(Date date, Context context) {
        // Day and month name first, then the weekday, in the app language.
        return new SimpleDateFormat("d MMMM, EEEE", new Locale(getLanguage2(context))).format(date);
    }

    /** Keeps the event's country where the shopping screen reads it. */
    public void setCountryPreferences(String country, Context context) {
        // Goes to the separate "common" preferences, not "profile", and is lower-cased before
        // storing.
        context.getSharedPreferences("common", Context.MODE_PRIVATE).edit().putString("country", country.toLowerCase()).apply();
    }
    // endregion

    // region Look
    /** Font by name: regular, demi, recoleta-m or recoleta-sb (res/font, '-' written '_'). */
    public void setFont(TextView view, String name, Context context) {
        if (view == null) return;
        Typeface typeface = FONTS.get(name);
        if (typeface == null) {
            // Resource names cannot hold '-', so "recoleta-m" is looked up as the font
            // "recoleta_m".
            int id = context.getResources().getIdentifier(name.replace('-', '_'), "font", context.getPackageName());
            // An unknown name leaves the view's typeface as it is and caches nothing, so each
            // later call looks it up again.
            if (id == 0) return;
            typeface = ResourcesCompat.getFont(context, id);
            FONTS.put(name, typeface);
        }
        view.setTypeface(typeface);
    }

    /** A colour of the event's design as hex without '#': the stored value, else the default. */
    public String getColorSetting(String key, Context context) {
        String color = getProfileString(key, context);
        // Six digits are RRGGBB and eight are AARRGGBB, the forms Color.parseColor takes after
        // '#'; any other length, such as a missing "", falls back below.
        if (color.length() == 6 || color.length() == 8) return color;
        switch (key) {
            case "countdownBackgroundColor":
            case "navbarBackgroundColor":
            case "tabbarBackgroundColor":
            case "invitationBackgroundColor":
                return "FFFFFF";
            case "countdownTextColor":
            case "invitationTextColor":
                return "333333";
            case "tabbarUnselectedColor":
                return "AAAAAA";
            // Keys not listed, such as navbarTextColor or tabbarTextColor, default to ED819E.
            default:
                return "ED819E";
        }
    }

    private int color(String key, Context context) {
        return Color.parseColor("#" + getColorSetting(key, context));
    }

    public void styleNavbar(LinearLayout navigation, TextView title, ImageButton leftButton, ImageButton rightButton, ImageButton extraButton, String mode, Context context) {
        // The event's navbar background and text colours come from the profile, falling back to
        // defaults.
        navigation.setBackgroundColor(color("navbarBackgroundColor", context));
        title.setTextColor(color("navbarTextColor", context));
        setFont(title, "demi", context);
        for (ImageButton button : new ImageButton[]{leftButton, rightButton, extraButton}) {
            // Icons are tinted to the title's colour; null buttons are skipped, so callers can
            // pass only the buttons they have.
            if (button != null) button.setColorFilter(color("navbarTextColor", context), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /** Rounds the button's corners, keeping its background colour. */
    public void styleRoundedButton(Button button, int radiusDp) {
        Drawable background = button.getBackground();
        GradientDrawable rounded = new GradientDrawable();
        // Only plain colour and gradient backgrounds keep their colour; any other background, such
        // as a ripple, becomes pinkColor.
        if (background instanceof ColorDrawable) {
            rounded.setColor(((ColorDrawable) background).getColor());
        } else if (background instanceof GradientDrawable) {
            rounded.setColor(((GradientDrawable) background).getColor());
        } else {
            rounded.setColor(ContextCompat.getColor(button.getContext(), R.color.pinkColor));
        }
        // The radius is given in dp: 15 dp on a density 2.0 screen gives 30 px.
        rounded.setCornerRadius(dpToPx(radiusDp, button.getContext()));
        button.setBackground(rounded);
    }

    public void styleTabLayout(TabLayout tabs, Context context) {
        tabs.setSelectedTabIndicatorColor(color("navbarTextColor", context));
        // Unselected tabs use lightGray and the selected one darkText; only the indicator follows
        // the event's design.
        tabs.setTabTextColors(ContextCompat.getColor(context, R.color.lightGray), ContextCompat.getColor(context, R.color.darkText));
    }

    public void setTabFonts(TabLayout tabs, Context context) {
        // Relies on TabLayout's first child being the strip holding one view group per tab, so it
        // must run after the tabs are added.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            ViewGroup tabView = (ViewGroup) strip.getChildAt(i);
            for (int j = 0; j < tabView.getChildCount(); j++) {
                if (tabView.getChildAt(j) instanceof TextView) setFont((TextView) tabView.getChildAt(j), "regular", context);
            }
        }
    }

    public void styleBottomNavigation(BottomNavigationView navigation, Context context) {
        navigation.setBackgroundColor(color("tabbarBackgroundColor", context));
        // The first matching state wins, so the checked state must come before the empty set,
        // which matches every item.
        ColorStateList colors = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{color("tabbarTextColor", context), color("tabbarUnselectedColor", context)});
        navigation.setItemIconTintList(colors);
        navigation.setItemTextColor(colors);
    }

    public void setGrayTextColor(TextView label) {
        label.setTextColor(ContextCompat.getColor(label.getContext(), R.color.lightGray));
    }

    /** Marks a field's label as wrong. */
    public void showEmailError(TextView label) {
        // Turns the label pink; setGrayTextColor restores the normal colour.
        label.setTextColor(ContextCompat.getColor(label.getContext(), R.color.pinkColor));
    }

    public float dpToPx(float dp, Context context) {
        // For example 24 dp at density 3.0 gives 72 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public void hideSystemUi(Window window) {
        // Sticky immersive mode: the navigation bar hides and comes back briefly on a swipe from
        // the edge.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void enableLayoutNoLimits(Window window) {
        // Lets the window draw under the system bars; clearWindowFlag removes the same flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    public void clearWindowFlag(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    public void hideKeyboard(Activity activity) {
        View focused = activity.getCurrentFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With nothing focused there is no window token to close the keyboard for, so nothing
        // happens.
        if (focused != null && manager != null) manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    public void hideViews(View... views) {
        // GONE rather than INVISIBLE, so hidden views take no space in the layout.
        for (View view : views) view.setVisibility(View.GONE);
    }

    /** Shows a screen's empty state: the image (imageId, else emptyphoto), the text (else "Nothing
     * here yet") and, for users who may add, the button. */
    public void showEmptyState(ImageView image, TextView label, Button button, String screen, int imageId, String text, Context context) {
        Logger.debug(logTag, "empty: " + screen);
        image.setImageResource(imageId != 0 ? imageId : R.drawable.emptyphoto);
        image.setVisibility(View.VISIBLE);
        label.setText(text != null ? text : context.getString(R.string.Nothing_here_yet));
        label.setVisibility(View.VISIBLE);
        // The button's text is always set to Add, but it is only shown to assistants and owners.
        button.setText(R.string.Add);
        setViewVisibilityByUser(button, context);
    }

    /** Owners (3) and assistants (2) may change the event; viewers (1) only look. */
    public void setViewVisibilityByUser(View view, Context context) {
        int userId = getProfileInt("userId", context);
        // A missing role (0) hides the view too, as viewers do.
        view.setVisibility(userId == 2 || userId == 3 ? View.VISIBLE : View.GONE);
    }

    public void setImageButtonVisibilityByUser(ImageButton button, Context context) {
        setViewVisibilityByUser(button, context);
    }

    /** Tools that remove things are for the event's owner only. */
    public void setDeveloperButtonVisibility(ImageButton button, Context context) {
        button.setVisibility(getProfileInt("userId", context) == 3 ? View.VISIBLE : View.GONE);
    }
    // endregion

    // region Feedback
    public void setLoading(Button button, ProgressBar progress, int red, int green, int blue) {
        button.setEnabled(false);
        // The text is made transparent, not cleared, so the button keeps its size while the
        // spinner shows.
        button.setTextColor(Color.TRANSPARENT);
        if (progress != null) {
            progress.getIndeterminateDrawable().setColorFilter(Color.rgb(red, green, blue), PorterDuff.Mode.SRC_ATOP);
            progress.setVisibility(View.VISIBLE);
        }
    }

    public void resetLoadingButton(Button button, ProgressBar progress, int red, int green, int blue) {
        if (button == null) return;
        button.setEnabled(true);
        // The colour is not remembered from setLoading, so the caller must pass the button's
        // normal text colour.
        button.setTextColor(Color.rgb(red, green, blue));
        if (progress != null) progress.setVisibility(View.GONE);
    }

    public void showErrorToast(String text, Context context) {
        // Errors and alerts stay on screen for a long toast; success messages use a short one.
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public void showSuccessToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public void showAlertToast(String text, Context context) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public void showChooseImageToast(Context context) {
        Toast.makeText(context, R.string.Choose_an_image_first, Toast.LENGTH_SHORT).show();
    }

    public void showImageUploadError(Context context) {
        Toast.makeText(context, R.string.The_image_could_not_be_uploaded, Toast.LENGTH_LONG).show();
    }

    public void showSuccessMessage(Context context) {
        Toast.makeText(context, R.string.Successfully, Toast.LENGTH_SHORT).show();
    }

    /** Asks before leaving a screen with unsaved changes. */
    public void showExitDialog(Activity activity) {
        // The themed wrapper gives the dialog the app's AlertDialogCustom style; Cancel keeps the
        // user on the screen.
        new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom))
                .setMessage(R.string.You_have_unsaved_changes__Leave_without_saving_)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Leave, (dialog, which) -> activity.finish())
                .show();
    }

    /** Sends the user to the app's settings to allow access to photos. */
    public void showPhotoPermissionDialog(Activity activity) {
        new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogCustom))
                .setMessage(R.string.Allow_access_to_your_photos_in_the_settings)
                .setNegativeButton(R.string.Cancel, null)
                .setPositiveButton(R.string.Settings, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null))))
                .show();
    }

    public void showLoadingDialog(String text, Dialog dialog, Context context) {
        LinearLayout layout = new LinearLayout(dialog.getContext());
        int padding = Math.round(dpToPx(24, context));
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(dialog.getContext()));
        TextView label = new TextView(dialog.getContext());
        label.setText(text);
        label.setPadding(padding, 0, 0, 0);
        layout.addView(label);
        dialog.setContentView(layout);
        // Not cancelable, so the caller must dismiss the dialog when the work ends.
        dialog.setCancelable(false);
        dialog.show();
    }
    // endregion

    // region Images
    public int getDrawableId(String name, Context context) {
        // Returns 0 when no drawable has that name; callers treat 0 as no image.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /** Loads an image by address, showing the named placeholder drawable first (when asked) and
     * again when the load fails. The target stays in targets, or here, until it finishes. */
    public void loadImageWithCallback(String url, String placeholder, ImageView view, List<Target> targets, boolean showPlaceholder, Context context) {
        int placeholderId = getDrawableId(placeholder, context);
        // A placeholder name with no drawable behind it is skipped, both here and on failure.
        if (showPlaceholder && placeholderId != 0) view.setImageResource(placeholderId);
        // Without an address only the placeholder, if asked for, is shown, and no target is kept.
        if (url == null || url.length() == 0) return;
        List<Target> keep = targets != null ? targets : PENDING_TARGETS;
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                view.setImageBitmap(bitmap);
                // The target is removed on success and on failure, so the kept list does not grow
                // with finished loads.
                keep.remove(this);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Logger.info(logTag, "image failed: " + url + " " + e);
                if (placeholderId != 0) view.setImageResource(placeholderId);
                keep.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        keep.add(target);
        Picasso.get().load(url).into(target);
    }

    /** Remembers the address under the profile key and loads it. */
    public void loadImage(String url, String key, String placeholder, ImageView view, Context context) {
        // The address is stored before loading, even if it is empty or the load later fails.
        putProfileString(key, url, context);
        loadImageWithCallback(url, placeholder, view, null, false, context);
    }

    public Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null) return null;
        // The smaller of the two ratios keeps the aspect ratio, capped at 1 so images are never
        // enlarged: 4000x3000 into 1000x1000 gives 0.25 and 1000x750.
        float ratio = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (ratio == 1f) return bitmap;
        // Each side is at least 1 pixel, since a scaled bitmap cannot have a zero width or height.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
    }

    public void forceGarbageCollection() {
        // Only a request; the runtime decides whether to collect.
        Runtime.getRuntime().gc();
    }
    // endregion

    // region Navigation and outside apps
    /** Opens the screen <folder>.<name> of the app; a name that is not a screen is only logged. */
    public void presentActivity(String folder, String name, Context context) {
        try {
            // The class is looked up under this app's package: for example ("Categories",
            // "Category") opens the Category screen in the Categories package.
            Intent intent = new Intent(context, Class.forName(CommonUtils.class.getPackage().getName() + "." + folder + "." + name));
            // Starting an activity from a context that is not an activity needs a new task.
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ClassNotFoundException e) {
            Logger.info(logTag, "no screen " + folder + "." + name);
        }
    }

    private void openUrl(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.info(logTag, "cannot open " + url);
        }
    }

    public void openPinterest(String account, Context context) {
        openUrl("https://www.pinterest.com/" + account, context);
    }

    public void openInstagram(String account, Context context) {
        openUrl("https://www.instagram.com/" + account, context);
    }

    public void openFacebook(String account, Context context) {
        openUrl("https://www.facebook.com/" + account, context);
    }

    public void rateApp(Context context) {
        // Opens the store page of this app's own package.
        openUrl("https://play.google.com/store/apps/details?id=" + context.getPackageName(), context);
    }

    /** Asks once for permission to post notifications, where the system requires it. */
    public void askForNotifications(Activity activity) {
        if (activity == null) return;
        // The flag is stored before the check, so it is set even when no request is needed.
        putProfileInt("askedForNotifications", 1, activity);
        // Below API 33 posting notifications needs no runtime permission; the result of request
        // code 102 goes to the activity's onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 102);
        }
    }

    public static boolean isPlayServicesAvailable(Context context) {
        try {
            // Checks only that the Google Play services package is installed, not its version or
            // state.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getPublicKey() {
        return BILLING_PUBLIC_KEY;
    }

    public String getProjectNumber() {
        return BILLING_PROJECT_NUMBER;
    }
    // endregion

    // region Analytics, widgets and notifications
    public void logAnalyticsOpen(String screen, FirebaseAnalytics analytics, Context context) {
        // The event name is the screen name followed by "_open".
        analytics.logEvent(screen + "_open", null);
    }

    /** Logs the event and counts it as one of the user's actions. */
    public void logAnalyticsEvent(String name, FirebaseAnalytics analytics, Context context) {
        analytics.logEvent(name, null);
        // Adds 1 to the profile's appAction counter each time.
        incrementProfileInt("appAction", 1, context);
    }

    /** Asks this app's home screen widgets, if any are placed, to redraw. */
    public void updateWidgets(Context application, Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(application);
        // The manager can be missing on devices without widget support.
        if (manager == null) return;
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            // Only this app's own widget providers are asked to redraw.
            if (!info.provider.getPackageName().equals(application.getPackageName())) continue;
            Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider);
            // Each broadcast carries every placed widget id for its provider; a provider with none
            // gets an empty array.
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(info.provider));
            context.sendBroadcast(update);
        }
    }

    private PendingIntent notificationIntent(String id, String title, String text, Context context, int flags) {
        // The action and the fixed receiver class, together with the request code below, decide
        // which PendingIntent this is; the extras do not, so they can be replaced.
        Intent intent = new Intent(context, MyNotificationPublisher.class).setAction(MyNotificationPublisher.ACTION);
        intent.putExtra(MyNotificationPublisher.TITLE, title).putExtra(MyNotificationPublisher.TEXT, text).putExtra(MyNotificationPublisher.ID, id);
        // The request code is the id's hash, so the same id always maps to the same PendingIntent;
        // FLAG_IMMUTABLE is required on newer Android versions.
        return PendingIntent.getBroadcast(context, id.hashCode(), intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Schedules a local notification at date, or when date is null after the given seconds. The
     * same id replaces an earlier one. */
    public void scheduleNotification(String title, String text, int seconds, Date date, String id, Context context) {
        // Seconds are widened to long before multiplying; 3,000,000 seconds would otherwise
        // overflow int when multiplied by 1000.
        long at = date != null ? date.getTime() : System.currentTimeMillis() + seconds * 1000L;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Inexact alarm: the system may deliver it somewhat later to save power.
        // FLAG_UPDATE_CURRENT puts the new title and text on an existing intent.
        alarms.set(AlarmManager.RTC_WAKEUP, at, notificationIntent(id, title, text, context, PendingIntent.FLAG_UPDATE_CURRENT));
        // The stored set is copied before adding, because the set preferences return must not be
        // changed in place.
        Set<String> ids = new HashSet<>(profile(context).getStringSet("scheduledNotifications", new HashSet<>()));
        ids.add(id);
        profile(context).edit().putStringSet("scheduledNotifications", ids).apply();
    }

    public void cancelNotification(String id, Context context) {
        // FLAG_NO_CREATE returns null when nothing is scheduled for this id; title and text can be
        // null because extras do not affect the match.
        PendingIntent pending = notificationIntent(id, null, null, context, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pending);
            pending.cancel();
        }
        // The id is removed from the stored set even when no alarm was found, so the set does not
        // keep stale ids.
        Set<String> ids = new HashSet<>(profile(context).getStringSet("scheduledNotifications", new HashSet<>()));
        ids.remove(id);
        profile(context).edit().putStringSet("scheduledNotifications", ids).apply();
    }
    // endregion
}
