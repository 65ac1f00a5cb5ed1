package com.mivedor.quinceanera.planner.organizer.Administration;

import android.os.Bundle;

import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.quinceanera.planner.organizer.BasicScreen;
import com.mivedor.quinceanera.planner.organizer.R;

/**
 * Passwords.java - The event's three passwords, one per role, to hand to the people invited.
 */
public class Passwords extends BasicScreen {
    public Passwords() {
        super(R.string.Passwords, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String eventNumber = getSharedPreferences("profile", MODE_PRIVATE).getString("eventNumber", "");
        FirebaseFirestore.getInstance().collection("events").document("event" + eventNumber).collection("details").document("passwords")
                .get().addOnSuccessListener(passwords -> contentText.setText(
                        getString(R.string.Owner) + ": " + passwords.get("owner") + "\n"
                                + getString(R.string.Assistant) + ": " + passwords.get("assistant") + "\n"
                                + getString(R.string.Viewer) + ": " + passwords.get("viewer")));
    }
}
