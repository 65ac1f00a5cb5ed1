package com.mivedor.quinceanera.planner.organizer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.DebugGeography;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Helpers for driving the app as a user would: start screens, follow what they open, read the screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    public static final String EVENT = "12345678901234567890";
    public static final long DAY = 24 * 60 * 60 * 1000L;

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    public static Timestamp inDays(double days) {
        return new Timestamp(new Date(System.currentTimeMillis() + Math.round(days * DAY)));
    }

    public static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }

    public static DocumentReference event() {
        return db().collection("events").document("event" + EVENT);
    }

    public static SharedPreferences profile() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    public static void loginAs(int userId) {
        profile().edit().putString("eventNumber", EVENT).putInt("userId", userId).putString("eventTitle", "Ana fifteen").apply();
    }

    /** An event 100 days ahead with its passwords and two categories, as the app creates one. */
    public static void seedEvent() {
        event().collection("details").document("profile").set(map("title", "Ana fifteen", "date", inDays(100),
                "country", "us", "currency", "USD;Dollar:$", "budget", 1000, "guests", 80));
        event().collection("details").document("passwords").set(map("owner", "kxmpwrtH", "assistant", "kxmpwrth", "viewer", "kxmpwrt7"));
        event().collection("categories").document("c1").set(map("title", "Venue", "icon", "other", "color", "F2A65A"));
        event().collection("categories").document("c2").set(map("title", "Dress", "icon", "other", "color", "93A1FF"));
    }
    /** Starts the content providers the manifest declares, as the system does when the app starts,
     * on a fresh database. */
    @Before
    public void startApp() throws Exception {
        FirebaseFirestore.reset();
        FirebaseAuth.getInstance().signOut();
        inTheEea(false);
        // The app's background work (AsyncTask.execute) runs in step with the test.
        AsyncTask.setDefaultExecutor(Runnable::run);
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }

    /** Where the consent form's requests come from: inside the EEA, or (as on a fresh start) outside. */
    public static void inTheEea(boolean inside) {
        ConsentInformation.getInstance(RuntimeEnvironment.getApplication())
                .setDebugGeography(inside ? DebugGeography.DEBUG_GEOGRAPHY_EEA : DebugGeography.DEBUG_GEOGRAPHY_DISABLED);
    }

    /** How many consent forms have been shown. */
    public static long consentForms() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> texts(d.getWindow().getDecorView()).contains("Ad-free version")).count();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(100);
        return activity;
    }

    /** Starts the screen the given one asked for last, as the system would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        try {
            return launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The first visible view under root showing exactly this text. */
    public static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing this text on the activity's screen. */
    public static void tap(Activity activity, String text) {
        layout(activity, 4000);
        View view = withText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No \"" + text + "\" on " + screenTexts(activity));
        press(view);
    }

    /** A tap lands on the row, list item or button that shows the view. */
    public static void press(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                idle(100);
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        idle(100);
    }

    /** The texts of the dialog shown last. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? new ArrayList<>() : texts(dialog.getWindow().getDecorView());
    }

    /** Presses the dialog's button: DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE. */
    public static void pressDialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle(100);
    }

    public static void tapInDialog(String text) {
        View view = withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No \"" + text + "\" in " + dialogTexts());
        press(view);
    }

    /** The texts of the visible text views, in screen order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The texts on the screen, laid out tall enough to hold every row of its lists. */
    public static List<String> screenTexts(Activity activity) {
        layout(activity, 4000);
        return texts(activity.getWindow().getDecorView());
    }

    public static void layout(Activity activity, int height) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
    }

    /** A drawing made outside the system's frames would show view animations at their start. */
    static void endAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) endAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    /** A picture of three bands, red over green over blue: a frame wider than tall shows the
     * green one in its middle. */
    public static Bitmap bands() {
        Bitmap picture = Bitmap.createBitmap(30, 90, Bitmap.Config.ARGB_8888);
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        Paint paint = new Paint();
        for (int i = 0; i < 3; i++) {
            paint.setColor(colors[i]);
            new Canvas(picture).drawRect(0, 30 * i, 30, 30 * i + 30, paint);
        }
        return picture;
    }

    /** Picks an image from the gallery: the picker answers with the three bands. */
    public static void pickImage(Activity screen) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(screen, "Upload from the gallery");
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bands().compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** A finger drags the view's content down by dy pixels (up when negative). */
    public static void drag(View view, float dy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
    }

    /** The strongest colour, "red", "green" or "blue", at the middle of the stored image. */
    public static String middleOfImage(String fileUri) throws Exception {
        byte[] jpeg = Files.readAllBytes(new File(Uri.parse(fileUri).getPath()).toPath());
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int color = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        return red > green && red > blue ? "red" : green > blue ? "green" : "blue";
    }

    public static void shot(Activity activity, File file) throws Exception {
        layout(activity, 854);
        Bitmap bitmap = Bitmap.createBitmap(480, 854, Bitmap.Config.ARGB_8888);
        endAnimations(activity.getWindow().getDecorView());
        activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
