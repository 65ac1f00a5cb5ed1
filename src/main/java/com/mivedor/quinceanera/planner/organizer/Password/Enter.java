/*
 * Lets a user join an existing event by password, taking the role from the password's last
 * character and, for owners, also sending the event name. A valid click builds a map that login
 * sends to the "login" callable function. An error reply raises the stored wrong-attempt count and
 * may replace the anonymous account. A success refreshes the ID token, saves the event number,
 * user id and title to the "profile" preferences, and opens Tabs. Preference keys "wrongPasswords"
 * and "wrongLevel" carry state across clicks, lockouts and launches, and four wrong attempts start
 * a lockout that grows longer each time.
 */
package com.mivedor.quinceanera.planner.organizer.Password;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Tabs.Tabs;

import java.util.HashMap;

/**
 * Enter.java - User login.
 */
public class Enter extends AppCompatActivity {

    String logTag = "Enter";
    TextView titleLabel;
    TextView subtitleLabel;
    TextView errorLabel;
    EditText passwordField;
    EditText eventTitleField;
    Button enterButton;
    Button backButton;
    ProgressBar progressBar;
    SharedPreferences preferences;
    /**
     * Copy of the "wrongPasswords" preference. The Enter click re-reads it every time, so the
     * writes of wrongPasswordCount + 1 to preferences take effect on the next click rather than
     * through this field.
     */
    int wrongPasswordCount;
    /**
     * Number of lockouts so far, mirrored in the "wrongLevel" preference; it sets the lockout
     * length in tens of seconds.
     */
    int wrongLevel;
    String eventNumber;
    String eventTitle;
    CommonUtils uiHelper = new CommonUtils();
    /**
     * Id returned by the login function on success; saved as "userId", which Password reads to
     * decide whether a session already exists.
     */
    int userId = 0;
    /**
     * Dialog shown during a lockout; it stays null until the first lockout, which is why onDestroy
     * checks it.
     */
    Dialog timerDialog;
    /** Runs the end of a lockout; onDestroy drops it with the dialog. */
    final Handler lockoutHandler = new Handler();
    private FirebaseFunctions functions;
    private FirebaseAuth auth;
    private FirebaseAnalytics analytics;

    // Hide the lockout timer and decrease the wrong password count.
    public void hideTimer() {
        // Called by the lockout runnable. Lowering the count by one gives a user locked at four
        // wrong attempts exactly one more try: 4 becomes 3, and one more failure brings it back to
        // 4 and a longer lockout.
        Logger.debug(logTag, "hideTimer");
        wrongPasswordCount--;
        preferences.edit().putInt("wrongPasswords", wrongPasswordCount).apply();
        timerDialog.dismiss();
        errorLabel.setVisibility(View.VISIBLE);
        uiHelper.clearWindowFlag(getWindow());
    }

    // Login to event
    public void login(HashMap<String, String> data) {
        // Puts the button into its loading state; every failure path below resets it with
        // resetLoadingButton, and openTabs resets it on success.
        uiHelper.setLoading(enterButton, progressBar, 255, 255, 255);
        errorLabel.setText("");

        // Sends the role, password and, for owners, eventTitle map to the "login" HTTPS callable
        // function.
        functions
                .getHttpsCallable("login")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, HashMap<String, Object>>() {
                    @Override
                    public HashMap<String, Object> then(Task<HttpsCallableResult> task) {
                        // This continuation runs on either success or failure, but if the task
                        // has failed then getResult() will throw an Exception which will be
                        // propagated down.
                        HashMap<String, Object> result = (HashMap<String, Object>) task.getResult().getData();
                        return result;
                    }
                })
                .addOnCompleteListener(new OnCompleteListener<HashMap<String, Object>>() {
                    @Override
                    public void onComplete(Task<HashMap<String, Object>> task) {
                        // Failure covers call errors as well as any exception thrown by getResult
                        // in the continuation above.
                        if (!task.isSuccessful()) {
                            Logger.debug(logTag, "!task: " + task.getException());
                            Exception e = task.getException();
                            showError(getString(R.string.Error__try_again));
                            uiHelper.showAlertToast("Error description(1):" + task.getException().getLocalizedMessage(), getBaseContext());
                            // Only function exceptions count as a wrong attempt; other exceptions
                            // show the message but leave "wrongPasswords" unchanged.
                            if (e instanceof FirebaseFunctionsException) {
                                FirebaseFunctionsException ffe = (FirebaseFunctionsException) e;

                                FirebaseFunctionsException.Code code = ffe.getCode();
                                final Object details = ffe.getDetails();
                                Logger.debug(logTag, "login exc: " + details);

                                preferences.edit().putInt("wrongPasswords", wrongPasswordCount + 1).apply();
                                // An INTERNAL code starts a new anonymous sign-in before the next
                                // attempt.
                                if (code == FirebaseFunctionsException.Code.INTERNAL) {
                                    signInAnonymously();
                                }
                            }
                            uiHelper.resetLoadingButton(enterButton, progressBar, 240, 158, 176);
                        } else {
                            Logger.debug(logTag, "success: " + String.valueOf(task.getResult()));
                            // A successful call can still return an "error" value. "wrong" shows
                            // the invalid-password message, and "user" starts a new anonymous
                            // sign-in. "reUser" and both eventTitle values delete the current
                            // account first. Every error value, even an unrecognised one that
                            // shows no message, counts as a wrong attempt.
                            if (task.getResult().get("error") != null) {
                                if (task.getResult().get("error").equals("wrong")) {
                                    showError(getString(R.string.Invalid_password));
                                } else if (task.getResult().get("error").equals("user")) {
                                    signInAnonymously();
                                    showError(getString(R.string.Error__try_again));
                                    uiHelper.showAlertToast("Error description(2):user", getBaseContext());
                                } else if (task.getResult().get("error").equals("reUser")) {
                                    deleteUserAndSignIn();
                                    showError(getString(R.string.Error__try_again));
                                    uiHelper.showAlertToast("Error description(3):reUser", getBaseContext());
                                } else if (task.getResult().get("error").equals("eventTitle wrong")) {
                                    deleteUserAndSignIn();
                                    showError(getString(R.string.Invalid_password_or_event_name));
                                } else if (task.getResult().get("error").equals("eventTitle null")) {
                                    deleteUserAndSignIn();
                                    showError(getString(R.string.This_event_has_no_name__Contact_the_event_creator_));
                                }
                                preferences.edit().putInt("wrongPasswords", wrongPasswordCount + 1).apply();
                                uiHelper.resetLoadingButton(enterButton, progressBar, 240, 158, 176);
                            } else {
                                // With no error, the ID token is force-refreshed with
                                // getIdToken(true) before the reply is used; the session is saved
                                // only in the success callback, and a refresh failure is handled
                                // like a failed login.
                                auth.getCurrentUser()
                                        .getIdToken(true)
                                        .addOnSuccessListener(new OnSuccessListener<GetTokenResult>() {
                                            @Override
                                            public void onSuccess(GetTokenResult authResult) {
                                                Logger.debug(logTag, "claims: " + authResult.getClaims() + " task:" + String.valueOf(task.getResult()));
                                                // A successful login clears the wrong-attempt count
                                                // entirely, unlike hideTimer, which lowers it by
                                                // one.
                                                preferences.edit().putInt("wrongPasswords", 0).apply();
                                                // The reply must hold eventNumber and userId, and
                                                // userId must parse as an int; a missing key makes
                                                // toString throw on null.
                                                eventNumber = task.getResult().get("eventNumber").toString();
                                                preferences.edit().putString("eventNumber", eventNumber).apply();

                                                userId = Integer.parseInt(task.getResult().get("userId").toString());
                                                preferences.edit().putInt("userId", userId).apply();
                                                // Both maps built by the click handler set "role",
                                                // so this branch runs for every login started here;
                                                // only owners also save eventTitle.
                                                if (data.get("role") != null) {
                                                    if (data.get("role").toString().equals("owner")) {
                                                        eventTitle = task.getResult().get("eventTitle").toString();
                                                        preferences.edit().putString("eventTitle", eventTitle).apply();
                                                    }

                                                    // The "userTypeRegistered" flag limits the analytics
                                                    // user properties to the first successful login on
                                                    // this device. The event property drops the last 15
                                                    // characters of eventNumber, so eventNumber needs at
                                                    // least 15 characters.
                                                    if (preferences.getInt("userTypeRegistered", 0) == 0) {
                                                        preferences.edit().putInt("userTypeRegistered", 1).apply();
                                                        analytics.setUserProperty("userType", data.get("role"));
                                                        analytics.setUserProperty("event", eventNumber.substring(0, eventNumber.length() - 15));
                                                    }
                                                    analytics.logEvent("Enter_success", null);
                                                }
                                                openTabs();
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                Logger.debug(logTag, "refreshToken error:" + e);

                                                // A failed token refresh deletes and recreates the
                                                // anonymous account and counts as one more wrong
                                                // attempt.
                                                deleteUserAndSignIn();
                                                preferences.edit().putInt("wrongPasswords", wrongPasswordCount + 1).apply();
                                                uiHelper.resetLoadingButton(enterButton, progressBar, 240, 158, 176);
                                                showError(getString(R.string.Error__try_again));
                                                uiHelper.showAlertToast("Error description(4):" + e.getLocalizedMessage(), getBaseContext());

                                            }
                                        });
                            }
                        }
                    }
                });
    }

    // Open the event tabs.
    public void openTabs() {
        // Clears the fields and the error before leaving, so coming back to this screen from Tabs
        // shows an empty form.
        uiHelper.hideKeyboard(this);
        passwordField.setText("");
        eventTitleField.setText("");
        errorLabel.setText("");

        Intent intent = new Intent(this, Tabs.class);
        startActivity(intent);
        uiHelper.resetLoadingButton(enterButton, progressBar, 240, 158, 176);
    }

    // Initialize UI elements.
    public void initViews() {
        backButton = findViewById(R.id.backButton);
        // Hides the keyboard before finishing, which returns to the previous activity.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uiHelper.hideKeyboard(Enter.this);
                finish();
            }
        });
        titleLabel = findViewById(R.id.mainTitle);
        subtitleLabel = findViewById(R.id.mainLabel);
        errorLabel = findViewById(R.id.errorLabel);
        passwordField = findViewById(R.id.password);
        passwordField.setHint(getString(R.string.Password).toUpperCase());
        eventTitleField = findViewById(R.id.eventTitle);
        eventTitleField.setHint(getString(R.string.Event_name).toUpperCase());
        enterButton = findViewById(R.id.enterButton);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the count fresh because login stores the increased value only in
                // preferences.
                wrongPasswordCount = preferences.getInt("wrongPasswords", 0);
                // Counts 0 to 3 allow an attempt; 4 or more starts a lockout instead of calling
                // login.
                if (wrongPasswordCount < 4) {
                    // Check input length
                    if (passwordField.getText().toString().length() < 6) {
                        // Passwords shorter than 6 characters are rejected locally, shown in the
                        // dark text colour rather than showError's pink.
                        passwordField.requestFocus();
                        errorLabel.setTextColor(getResources().getColor(R.color.darkText));
                        errorLabel.setText(R.string.Enter_a_password);
                    } else {
                        // Input length is valid
                        char lastChar = passwordField.getText().toString().charAt(passwordField.getText().length() - 1);

                        // Owner login
                        if (Character.isUpperCase(lastChar)) {
                            // Event title is too short
                            if (eventTitleField.getText().toString().length() < 5) {
                                // Owner passwords end in an upper-case letter, as in "abcdeF", and
                                // also need an event name of at least 5 characters; the field
                                // reappears here if an earlier non-owner attempt hid it.
                                if (eventTitleField.getVisibility() == View.GONE) {
                                    eventTitleField.setVisibility(View.VISIBLE);
                                }
                                eventTitleField.requestFocus();
                                errorLabel.setTextColor(getResources().getColor(R.color.darkText));
                                errorLabel.setText(R.string.Enter_the_event_name);
                            } else {
                                // Event title field is filled
                                HashMap<String, String> map = new HashMap<>();
                                // These keys form the data sent to the login function; only owners
                                // send eventTitle.
                                map.put("role", "owner");
                                map.put("password", passwordField.getText().toString());
                                map.put("eventTitle", eventTitleField.getText().toString());

                                login(map);
                            }
                        } else {
                            // Assistant or viewer login
                            uiHelper.hideKeyboard(Enter.this);
                            // Non-owners need no event name, so the field is hidden.
                            eventTitleField.setVisibility(View.GONE);
                            // A lower-case final character gives assistant, as in "abcdef"; a
                            // digit or any other character, such as "abcde!", leaves the role as
                            // viewer.
                            String role = "viewer";
                            if (Character.isLowerCase(lastChar)) {
                                role = "assistant";
                            } else if (Character.isDigit(lastChar)) {
                                role = "viewer";
                            }
                            HashMap<String, String> map = new HashMap<>();
                            map.put("role", role);
                            map.put("password", passwordField.getText().toString());

                            login(map);
                        }
                    }
                } else {
                    // Too many wrong attempts. Start lockout.
                    startLockout();
                }
            }
        });
        progressBar = findViewById(R.id.enterPB);

        uiHelper.setFont(backButton, "demi", getBaseContext());
        uiHelper.setFont(titleLabel, "recoleta-m", getBaseContext());
        uiHelper.setFont(subtitleLabel, "regular", getBaseContext());
        uiHelper.setFont(errorLabel, "demi", getBaseContext());
        uiHelper.setFont(passwordField, "demi", getBaseContext());
        uiHelper.setFont(eventTitleField, "demi", getBaseContext());
        uiHelper.setFont(enterButton, "demi", getBaseContext());

        uiHelper.styleRoundedButton(enterButton, 15);
    }

    // Show error message in label.
    public void showError(String msg) {
        // Errors use pink, while validation hints set the dark colour themselves, so each path
        // sets the colour it needs before writing text.
        errorLabel.setTextColor(getResources().getColor(R.color.pinkColor));
        errorLabel.setText(msg);
    }

    // Temporary lock the login option.
    public void startLockout() {
        // Hides the error label for the lockout; hideTimer shows it again.
        errorLabel.setVisibility(View.INVISIBLE);
        wrongLevel = preferences.getInt("wrongLevel", 0);
        // Each lockout is one level longer than the last: level 2 shows "20" seconds and waits 2 *
        // 10 * 1000 = 20000 ms.
        wrongLevel += 1;
        preferences.edit().putInt("wrongLevel", wrongLevel).apply();

        timerDialog = new Dialog(this);
        uiHelper.enableLayoutNoLimits(getWindow());

        // The seconds text is the level followed by a literal "0", which equals wrongLevel * 10
        // for every positive level, so the text matches the delay.
        uiHelper.showLoadingDialog(getString(R.string.Try_again_in_) + wrongLevel + "0" + getString(R.string._seconds), timerDialog, getBaseContext());
        lockoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Unlock
                hideTimer();
            }
        }, wrongLevel * 10 * 1000);

        Logger.debug(logTag, "delay: " + wrongLevel * 10);
    }

    // Sign in anonymously.
    public void signInAnonymously() {
        // The listener is bound to this activity, so it is dropped when the activity stops;
        // failures are logged and sent to Crashlytics.
        auth.signInAnonymously().addOnCompleteListener(Enter.this, new OnCompleteListener<AuthResult>() {

            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in succeeded
                    FirebaseUser user = auth.getCurrentUser();
                    Logger.info(logTag, "userid: " + user.getUid());
                } else {
                    // Sign in failed: log and report the error.
                    Logger.warn(logTag, "signInAnonymously:failure", task.getException());
                    FirebaseCrashlytics.getInstance().recordException(task.getException());
                }
            }
        });
    }

    // Delete the current user, sign out and sign in anonymously again.
    public void deleteUserAndSignIn() {
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        if (currentUser == null) {
            // No user to delete: the last sign-in failed or is still under way.
            signInAnonymously();
            return;
        }
        // Signs out first but keeps the captured user object, which delete still targets; a new
        // anonymous sign-in follows whether or not the deletion succeeded.
        auth.signOut();
        currentUser.delete()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Logger.info(logTag, "User account deleted.");
                        }
                        auth.signInAnonymously().addOnCompleteListener(Enter.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    FirebaseUser user = auth.getCurrentUser();
                                    Logger.info(logTag, "userid: " + user.getUid());
                                } else {
                                    Logger.warn(logTag, "signInAnonymously:failure", task.getException());
                                    FirebaseCrashlytics.getInstance().recordException(task.getException());
                                }
                            }
                        });

                    }
                });
    }

    // Initialize data
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter);

        initViews();
        // initViews runs before preferences is set, which works because preferences is first read
        // inside the click listener, after onCreate returns.
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        wrongPasswordCount = preferences.getInt("wrongPasswords", 0);
        // Caps the stored count at 3 on each launch, so reopening this screen after a lockout
        // leaves exactly one attempt before the next lockout.
        if (wrongPasswordCount > 3) {
            preferences.edit().putInt("wrongPasswords", 3).apply();
        }

        auth = FirebaseAuth.getInstance();
        FirebaseFirestore.getInstance();
        functions = FirebaseFunctions.getInstance();
        analytics = FirebaseAnalytics.getInstance(this);
        uiHelper.hideSystemUi(getWindow());
        com.facebook.appevents.AppEventsLogger.activateApp(Enter.this);

        // Focuses the password field and forces the soft keyboard open; the catch covers a null
        // InputMethodManager.
        passwordField.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        try {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } catch (NullPointerException e) {
            Logger.debug(logTag, "keyboard exc:" + e);
        }

        analytics.logEvent("Enter_open", null);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lockoutHandler.removeCallbacksAndMessages(null);
        if (timerDialog != null) {
            timerDialog.dismiss();
        }
    }
}
