/*
 * Start screen: a saved user id and event number in the "profile" preferences send it straight to
 * Tabs. Otherwise it sets the language, fetches a product's price through the billing library and
 * stores it as "priceLocale". It makes sure an anonymous Firebase user exists, creates a
 * notification channel on API 26 and later, and keeps a notification receiver registered between
 * onStart and onStop. Each onResume re-reads the saved session and, when none exists, slides the
 * logo up once and fades in the buttons that lead to Create and Enter.
 */
package com.mivedor.quinceanera.planner.organizer.Password;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.SkuDetails;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.MyNotificationPublisher;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Tabs.Tabs;

import java.util.List;

/**
 * Password.java - Start screen for creating or entering an event.
 */
public class Password extends AppCompatActivity {
    String logTag = "Password";
    /**
     * Saved event number; an empty string means no event has been joined.
     */
    String eventNumber;
    CommonUtils uiHelper = new CommonUtils();
    int userId = 0;
    ProgressBar loadingBar;
    Button startButton;
    Button enterButton;
    ImageView logoImage;
    BroadcastReceiver notificationReceiver;
    /**
     * Set when the logo animation ends so later resumes do not replay it.
     */
    Boolean animationDone = false;
    TextView titleText;
    TextView subtitleText;
    SharedPreferences preferences;
    private BillingProcessor billingClient;
    private FirebaseAuth auth;

    // Play animation for the logo.
    public void animateIfNotLoggedIn() {
        // A zero user id or an empty event number counts as not logged in, the exact opposite of
        // the check in onCreate.
        if (userId == 0 || eventNumber.length() <= 0) {
            if (!animationDone) {
                animateLogoUp();
            }
        }
    }

    // Open the main content
    public void openTabs() {
        Logger.debug(logTag, "debugtime after");
        // Started from onCreate when a session exists; this activity does not finish, so it stays
        // below Tabs in the back stack.
        Intent intent = new Intent(this, Tabs.class);
        startActivity(intent);
    }

    // Initialize UI elements.
    public void initViews() {
        logoImage = findViewById(R.id.logoImageView);
        titleText = findViewById(R.id.weddiTitle);
        subtitleText = findViewById(R.id.weddiSubtitle);
        startButton = findViewById(R.id.startButton);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Password.this, Create.class);
                startActivity(intent);
            }
        });
        enterButton = findViewById(R.id.enterButton);
        enterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Password.this, Enter.class);
                startActivity(intent);
            }
        });
        loadingBar = findViewById(R.id.loadingPB);
        loadingBar.getIndeterminateDrawable().setColorFilter(Color.argb(255, 237, 129, 158), PorterDuff.Mode.MULTIPLY);

        // Title, subtitle and both buttons start hidden and appear only when animateLogoUp
        // finishes.
        titleText.setVisibility(View.INVISIBLE);
        subtitleText.setVisibility(View.INVISIBLE);
        startButton.setVisibility(View.INVISIBLE);
        enterButton.setVisibility(View.INVISIBLE);

        uiHelper.setFont(titleText, "recoleta-sb", getBaseContext());
        uiHelper.setFont(subtitleText, "regular", getBaseContext());
        uiHelper.setFont(startButton, "demi", getBaseContext());
        uiHelper.setFont(enterButton, "demi", getBaseContext());

        uiHelper.styleRoundedButton(startButton, 15);
    }

    // Animate the logo up, and display the content below.
    public void animateLogoUp() {
        // Moves the logo up by 120 dp, converted to pixels for the screen density, over one
        // second.
        float movePx = uiHelper.dpToPx(120.0f, getBaseContext());
        logoImage.animate()
                .translationY(-movePx)
                .setDuration(1000)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        titleText.setVisibility(View.VISIBLE);
                        subtitleText.setVisibility(View.VISIBLE);
                        startButton.setVisibility(View.VISIBLE);
                        enterButton.setVisibility(View.VISIBLE);
                        // One fade-in from transparent to opaque is shared by all four views;
                        // setFillAfter keeps them opaque after it ends.
                        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                        fadeIn.setDuration(1000);
                        fadeIn.setFillAfter(true);
                        titleText.startAnimation(fadeIn);
                        subtitleText.startAnimation(fadeIn);
                        startButton.startAnimation(fadeIn);
                        enterButton.startAnimation(fadeIn);
                        animationDone = true;
                    }
                });
    }

    // Sign in anonymously.
    public void signInAnonymously() {
        // The listener is bound to this activity; failures go to the log and to Crashlytics.
        auth.signInAnonymously().addOnCompleteListener(Password.this, new OnCompleteListener<AuthResult>() {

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

    // Pass activity results to the superclass.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    // Initialize data
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(logTag, "debugtime before");
        preferences = getSharedPreferences("profile", Context.MODE_PRIVATE);
        eventNumber = preferences.getString("eventNumber", "");
        userId = preferences.getInt("userId", 0);

        // A non-zero user id plus a non-empty event number, both written by Enter after a
        // successful login, skip the start screen.
        if (userId != 0 && eventNumber.length() > 0) {
            openTabs();
        } else {
            uiHelper.setupLanguage(getBaseContext());

            // Billing is set up only when no session exists; otherwise billingClient stays null.
            billingClient = new BillingProcessor(this, uiHelper.getPublicKey(), uiHelper.getProjectNumber(), new BillingProcessor.IBillingHandler() {
                @Override
                public void onPurchaseHistoryRestored() {}

                @Override
                public void onBillingInitialized() {
                    Logger.debug(logTag, "onBillingInitialized: ");
                    // Once billing is ready, fetches details for one product id and stores its
                    // localised price text.
                    billingClient.getPurchaseListingDetailsAsync("quincy.tips.0.99", new BillingProcessor.ISkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(List<SkuDetails> products) {
                            // get(0) expects at least one entry in the list; the null check only
                            // covers a null first element.
                            SkuDetails product = products.get(0);
                            if (product != null) {
                                preferences.edit().putString("priceLocale", product.priceText).apply();
                            }
                        }

                        @Override
                        public void onSkuDetailsError(String error) {}
                    });
                }

                @Override
                public void onProductPurchased(String s, PurchaseInfo transactionDetails) {
                }

                @Override
                public void onBillingError(int errorCode, Throwable error) {
                }
            });
        }

        // The layout is set even when Tabs was just started, so the rest of the setup still runs.
        setContentView(R.layout.password);

        FirebaseFirestore.getInstance();
        auth = FirebaseAuth.getInstance();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // An anonymous account is created only when no user is signed in.
        if (user != null) {
            Logger.debug(logTag, "user:" + user.getUid());
        } else {
            // No user is signed in
            signInAnonymously();
        }
        initViews();
        notificationReceiver = new MyNotificationPublisher();

        uiHelper.hideSystemUi(getWindow());

        Notification.Builder builder = new Notification.Builder(getBaseContext());
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; the channel is registered with high importance
        // under the same id given to the builder.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setChannelId("com.mivedor.quinceanera.channelId");
            NotificationChannel notificationChannel = new NotificationChannel("com.mivedor.quinceanera.channelId",
                    "Important notifications",
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the session on every resume, so returning here after Enter saved one hides the
        // spinner but skips the animation.
        eventNumber = preferences.getString("eventNumber", "");
        userId = preferences.getInt("userId", 0);
        loadingBar.setVisibility(View.GONE);
        animateIfNotLoggedIn();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver listens for the "localnotifation" action with the default category; it is
        // registered in onStart and removed in onStop, so each registration has a matching
        // removal.
        IntentFilter intentFilter = new IntentFilter("localnotifation");

        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(notificationReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(notificationReceiver);
    }

}
