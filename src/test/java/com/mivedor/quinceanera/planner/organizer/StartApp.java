package com.mivedor.quinceanera.planner.organizer;

import android.app.Activity;

import com.mivedor.quinceanera.planner.organizer.Password.Password;

import org.junit.Test;

import java.io.File;

/**
 * Starts the app as its launcher would: the start screen, or Tabs when a login is stored. Prints the
 * texts on the screen and writes its picture to target/screen.png (or -Dscreen=FILE). Run it with
 * mvn -q test -Dtest=StartApp [-Dfirestore.data=FILE].
 */
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        Activity screen = launch(Password.class, null);
        idle(3000);
        Activity next = follow(screen);
        if (next != null) screen = next;
        idle(3000);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : screenTexts(screen)) System.out.println("  " + text);
        File file = new File(System.getProperty("screen", "target/screen.png"));
        shot(screen, file);
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
