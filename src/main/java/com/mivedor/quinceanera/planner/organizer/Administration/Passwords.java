/*
 * Shows the event's owner, assistant and viewer passwords, read from the event's "passwords"
 * document, as three labelled lines in the base screen's content text. For owners only (profile
 * userId 3), a title field and save button are inflated under that text and filled from the
 * event's "profile" document. Saving writes the trimmed title to that document and, once the write
 * succeeds, to the local profile as "eventTitle".
 */
package com.mivedor.quinceanera.planner.organizer.Administration;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * Passwords.java - The event's three passwords, one per role, to hand to the people invited. The
 * owner also sets the event's name here, which an owner's login asks for.
 */
public class Passwords extends BasicScreen {
    /**
     * Exists only for owners; for other roles onCreate returns before it is found, so
     * saveEventTitle is reachable only from the owner's button.
     */
    EditText eventTitleField;

    public Passwords() {
        super(R.string.Passwords, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event number picks the Firestore document "event" followed by that number, shared by
        // the passwords and profile reads.
        String eventNumber = getSharedPreferences("profile", MODE_PRIVATE).getString("eventNumber", "");
        // Asynchronous: the content text stays empty until the read succeeds, and a failed read
        // leaves it empty.
        FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("details").document("passwords")
                .get().addOnSuccessListener(passwords -> contentText.setText(
                        getString(R.string.Owner) + ": " + passwords.get("owner") + "\n"
                                + getString(R.string.Assistant) + ": " + passwords.get("assistant") + "\n"
                                + getString(R.string.Viewer) + ": " + passwords.get("viewer")));
        // Assistants (2) and viewers (1) see the passwords only; the editing controls below are
        // never built for them.
        if (utils.getProfileInt("userId", this) != 3) return;
        // The passwords layout is added to the same parent as the content text, so the field sits
        // in the base screen's content area.
        View.inflate(this, R.layout.passwords, (ViewGroup) contentText.getParent());
        DocumentReference profile = FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("details").document("profile");
        eventTitleField = findViewById(R.id.eventTitle);
        eventTitleField.setHint(getString(R.string.Event_name).toUpperCase());
        // The stored title may be plain text or a map of languages; the field gets the app
        // language's version.
        profile.get().addOnSuccessListener(details -> eventTitleField.setText(utils.getLocalizedText(details.get("title"), this)));
        Button saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(v -> saveEventTitle(profile));
        utils.setFont(eventTitleField, "demi", this);
        utils.setFont(saveButton, "demi", this);
        utils.styleRoundedButton(saveButton, 15);
    }

    /** The owner logs in with this name, so it must be as long as Enter and Create ask (5). */
    void saveEventTitle(DocumentReference profile) {
        // Trimmed first, so for example "  Ana  " counts as 3 characters and is rejected.
        String eventTitle = eventTitleField.getText().toString().trim();
        if (eventTitle.length() < 5) {
            utils.showAlertToast(getString(R.string.Enter_the_event_name), this);
            eventTitleField.requestFocus();
            return;
        }
        // The local copy is written only after Firestore accepts the change, so the profile never
        // holds a title the server refused.
        profile.update("title", eventTitle)
                .addOnSuccessListener(unused -> {
                    utils.putProfileString("eventTitle", eventTitle, this);
                    utils.showSuccessToast(getString(R.string.Successfully), this);
                })
                .addOnFailureListener(e -> utils.showErrorToast(getString(R.string.An_error_has_occurred), this));
    }
}
