/*
 * Creates a new event from the entered name. It builds a unique event number, writes three random
 * role passwords, five default categories and a profile under events/event<number>, then stores
 * the number and role locally and opens Tabs. Only the profile write is watched: its success moves
 * on, and its failure restores the button and shows an error.
 */
package com.mivedor.quinceanera.planner.organizer.Password;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Tabs.Tabs;

import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Create.java - Makes a new event: its name, a long event number and three role passwords, then
 * logs the creator in as its owner.
 */
public class Create extends AppCompatActivity {
    String logTag = "Create";
    CommonUtils uiHelper = new CommonUtils();
    EditText eventTitleField;
    TextView errorLabel;
    Button createButton;
    ProgressBar progressBar;
    /**
     * SecureRandom serves both the passwords and the random half of the event number.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * 32 characters; it lacks "l", "o", "0" and "1".
     */
    private static final String LETTERS = "abcdefghijkmnpqrstuvwxyz23456789";

    /**
     * Seven random characters, then the one that tells Enter the role: an upper-case letter for the
     * owner, a lower-case letter for an assistant, a digit for a viewer.
     */
    static String newPassword(String roleCharacters) {
        StringBuilder password = new StringBuilder();
        // Seven characters from the 32-letter alphabet, each chosen separately.
        for (int i = 0; i < 7; i++) password.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        // The eighth character comes from the role's own set, which Enter uses to tell the role.
        return password.append(roleCharacters.charAt(RANDOM.nextInt(roleCharacters.length()))).toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        ((TextView) findViewById(R.id.mainTitle)).setText(R.string.New_event);
        ((TextView) findViewById(R.id.mainLabel)).setText(R.string.Give_your_event_a_name);
        // The enter layout is reused here, so its password field is hidden.
        findViewById(R.id.password).setVisibility(View.GONE);
        errorLabel = findViewById(R.id.errorLabel);
        eventTitleField = findViewById(R.id.eventTitle);
        eventTitleField.setHint(getString(R.string.Event_name).toUpperCase());
        progressBar = findViewById(R.id.enterPB);
        createButton = findViewById(R.id.enterButton);
        createButton.setText(R.string.Create);
        createButton.setOnClickListener(v -> create());
        uiHelper.setFont(eventTitleField, "demi", this);
        uiHelper.setFont(createButton, "demi", this);
        uiHelper.styleRoundedButton(createButton, 15);
        uiHelper.hideSystemUi(getWindow());
    }

    /** The owner logs in with the event name later, so it must be as long as Enter asks (5). */
    void create() {
        String eventTitle = eventTitleField.getText().toString().trim();
        // The check counts the trimmed text: "  Ana  " becomes "Ana", length 3, which is refused.
        if (eventTitle.length() < 5) {
            errorLabel.setText(R.string.Enter_the_event_name);
            eventTitleField.requestFocus();
            return;
        }
        // The button switches to the loading state until a write result arrives.
        uiHelper.setLoading(createButton, progressBar, 240, 158, 176);
        // A 13-digit millisecond count followed by nextInt(10000000) padded to seven digits, so
        // 4821 becomes "0004821" and the number has 20 digits.
        String eventNumber = System.currentTimeMillis() + String.format("%07d", RANDOM.nextInt(10000000));
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        CollectionReference event = db.collection("events").document("event" + eventNumber).collection("details");

        Map<String, Object> passwords = new HashMap<>();
        passwords.put("owner", newPassword("ABCDEFGHJKLMNPQRSTUVWXYZ"));
        passwords.put("assistant", newPassword("abcdefghjkmnpqrstuvwxyz"));
        passwords.put("viewer", newPassword("23456789"));
        // This write and the category adds are not awaited; only the profile write below decides
        // success.
        event.document("passwords").set(passwords);

        // Five default categories, each with a title, a hex color without "#", and the icon
        // "other".
        String[][] categories = {{"Venue", "F2A65A"}, {"Dress", "ED819E"}, {"Photo and video", "93A1FF"}, {"Music", "4CDA64"}, {"Other", "AAAAAA"}};
        for (String[] category : categories) {
            Map<String, Object> data = new HashMap<>();
            data.put("title", category[0]);
            data.put("color", category[1]);
            data.put("icon", "other");
            db.collection("events").document("event" + eventNumber).collection("categories").add(data);
        }

        Calendar date = Calendar.getInstance();
        // The default event date is one year from now.
        date.add(Calendar.YEAR, 1);
        Map<String, Object> profile = new HashMap<>();
        profile.put("title", eventTitle);
        profile.put("date", new Timestamp(date.getTime()));
        profile.put("country", "us");
        profile.put("currency", "USD;Dollar:$");
        profile.put("budget", 0);
        profile.put("guests", 0);
        event.document("profile").set(profile)
                .addOnSuccessListener(unused -> {
                    SharedPreferences preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
                    // Timeline reads eventNumber from here. userId 3 marks the owner; Timeline
                    // treats only 1 as a viewer.
                    preferences.edit().putString("eventNumber", eventNumber).putInt("userId", 3).putString("eventTitle", eventTitle).apply();
                    startActivity(new Intent(this, Tabs.class));
                    // finish() removes this screen, so Back from Tabs does not return to the
                    // create form.
                    finish();
                })
                .addOnFailureListener(e -> {
                    Logger.error(logTag, "create failed", e);
                    // The same colors as setLoading are used, so the button looks as it did
                    // before.
                    uiHelper.resetLoadingButton(createButton, progressBar, 240, 158, 176);
                    errorLabel.setText(R.string.Error__try_again);
                });
    }
}
