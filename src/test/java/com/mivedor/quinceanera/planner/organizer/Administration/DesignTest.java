/*
 * Drives the event's design screen as signed-in user 3 through the AppTest helpers. Each test
 * picks a colour or a gallery image, presses Save or Upload, and idles the main looper so writes
 * and toasts land. It then checks the stored event, the profile preferences and the latest toast,
 * including two failures that must leave the button usable.
 */
package com.mivedor.quinceanera.planner.organizer.Administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.mivedor.quinceanera.planner.organizer.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;

/** The event's design: its colours and its main image. */
public class DesignTest extends AppTest {

    /**
     * Without withProfile the event has no profile document, which the failed-save test relies on.
     */
    private Design openDesign(boolean withProfile) {
        if (withProfile) seedEvent();
        loginAs(3);
        return launch(Design.class, null);
    }

    /** Picks the colour under a touch in the picker, then applies it to the chosen row. */
    private void pickColourFor(Design screen, String row) {
        // The 4000-pixel layout gives the picker a measured width, so one ACTION_DOWN a third of
        // the way across and 10 pixels down lands inside it and picks a colour.
        tap(screen, row);
        layout(screen, 4000);
        long now = SystemClock.uptimeMillis();
        screen.colorPicker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, screen.colorPicker.getWidth() / 3f, 10, 0));
        tap(screen, "Apply the colour");
    }

    @Test
    public void aChangedColourIsSavedForTheWholeEvent() {
        Design screen = openDesign(true);
        pickColourFor(screen, "Lower bar");
        int picked = screen.colorPicker.getSelectedColor();
        // getSelectedColor is ARGB, so substring(2) drops the alpha digits, e.g. ff3366cc becomes
        // 3366cc, the form the colour list holds.
        String hex = Integer.toHexString(picked).substring(2);
        assertEquals(hex, screen.colors.get(5).get("color"));
        tap(screen, "Save");
        idle(200);
        // The whole list is saved to the profile's colors field, entry 5 with id tabbarTextColor,
        // and that colour is also copied into the tabbarTextColor preference.
        List<Map<String, Object>> saved = (List<Map<String, Object>>) event().collection("details").document("profile").get().getResult().get("colors");
        assertEquals("tabbarTextColor", saved.get(5).get("id"));
        assertEquals(hex, saved.get(5).get("color"));
        assertEquals(hex, profile().getString("tabbarTextColor", ""));
        assertEquals("Successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedSaveLetsTheUserTryAgain() {
        // With no profile document the save reports an error, and the screen keeps Save enabled
        // and colorsChanged true so the user can retry.
        Design screen = openDesign(false);
        pickColourFor(screen, "Countdown");
        tap(screen, "Save");
        idle(200);
        assertEquals("An error has occurred", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.saveButton.isEnabled());
        assertTrue(screen.colorsChanged);
    }

    @Test
    public void theMainImageIsUploadedForHome() throws Exception {
        Design screen = openDesign(true);
        pickImage(screen);
        // The picture fills the frame; dragged up, its bottom shows and is what is uploaded.
        drag(screen.cropView, -1000);
        tap(screen, "Upload");
        idle(500);
        String image = event().collection("images").document("main").get().getResult().get("image").toString();
        // After the drag, the blue band sits at the middle of the stored crop.
        assertTrue(image, image.startsWith("file:") && image.endsWith("events/event" + EVENT + "/images/main.jpg"));
        assertEquals("blue", middleOfImage(image));
    }

    @Test
    public void anImageThatCannotBeWrittenIsReportedAndNotUploaded() {
        Design screen = openDesign(true);
        // The picture's file cannot be made: a folder takes its place.
        new File(screen.getDir("imageDir", Context.MODE_PRIVATE), "profile.jpg").mkdirs();
        pickImage(screen);
        tap(screen, "Upload");
        idle(500);
        assertEquals("The image could not be uploaded", ShadowToast.getTextOfLatestToast());
        // Upload stays enabled and no main image document is written.
        assertTrue(screen.uploadButton.isEnabled());
        assertFalse(event().collection("images").document("main").get().getResult().exists());
    }
}
