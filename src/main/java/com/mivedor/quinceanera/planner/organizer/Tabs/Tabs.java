/*
 * Runs the main screen: five tab fragments share one container, and the bottom navigation switches
 * between them by hiding the visible one and showing the chosen one. The `currentFragment` field
 * holds the visible fragment between these switches. The "init" profile value is set to 0 on
 * create and to 1 once a tab is selected. Opening the vendors tab can start the location screen
 * once. A banner ad is added below only when the profile's ad, session and consent values allow
 * it.
 */
package com.mivedor.quinceanera.planner.organizer.Tabs;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.mivedor.quinceanera.planner.organizer.CommonUtils;
import com.mivedor.quinceanera.planner.organizer.Logger;
import com.mivedor.quinceanera.planner.organizer.R;
import com.mivedor.quinceanera.planner.organizer.Payments.PaymentsFragment;
import com.mivedor.quinceanera.planner.organizer.Shopping.ShoppingFragment;
import com.mivedor.quinceanera.planner.organizer.Tasks.TasksFragment;
import com.mivedor.quinceanera.planner.organizer.Vendors.LocationClass;
import com.mivedor.quinceanera.planner.organizer.Vendors.VendorsFragment;
import com.mivedor.quinceanera.planner.organizer.adapters.HomeFragment;

public class Tabs extends AppCompatActivity {
    String logTag = "Tabs";

    /**
     * Fresh instances are made with the activity; on a restore, `onCreate` replaces each with the
     * instance the fragment manager brought back under its tag.
     */
    Fragment homeFragment = new HomeFragment();
    Fragment tasksFragment= new TasksFragment();
    Fragment paymentsFragment = new PaymentsFragment();
    Fragment vendorsFragment = new VendorsFragment();
    Fragment shoppingFragment = new ShoppingFragment();

    /**
     * Taken while the activity object is constructed, before `onCreate` runs, and used by every
     * transaction below.
     */
    final FragmentManager fragmentManager = getSupportFragmentManager();
    CommonUtils helper = new CommonUtils();

    public BottomNavigationView bottomNavigation;
    /**
     * The fragment hidden by the next navigation transaction. It must match what is on screen, or
     * a switch would leave two tabs visible.
     */
    Fragment currentFragment = homeFragment;
    /**
     * Zero means the vendors-tab location prompt may still be shown. `onCreate` overwrites it from
     * the "vendorsShown" profile value.
     */
    int locationPromptShown = 0;

    /**
     * Every result, whatever its request code, goes to the home fragment only; the other four tabs
     * never receive it from here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(logTag, "onActivityResult");
        homeFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs);
        // Reset on every creation; a restore with a non-home tab on screen sets it back to 1 just
        // below.
        helper.putProfileInt("init", 0, getBaseContext());

        Logger.log(logTag, "debugtime before ");

        bottomNavigation = (BottomNavigationView) findViewById(R.id.bottom_navigation);

        // The four secondary tabs share one container, each in its own transaction and each also
        // passed to the second chained call. Home is added last without that call, matching
        // currentFragment's starting value. A restored activity finds the five in the fragment
        // manager already, with the tab that was on screen.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, paymentsFragment, "Payments")
                    .hide(paymentsFragment).commit();

            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, tasksFragment, "Tasks")
                    .hide(tasksFragment).commit();

            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, vendorsFragment, "Vendors")
                    .hide(vendorsFragment).commit();

            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, shoppingFragment, "Shopping")
                    .hide(shoppingFragment).commit();

            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, homeFragment, "Home")
                    .commit();
        } else {
            // The tags looked up here must match those given to `add` above, or a lookup returns
            // null and the visibility loop fails.
            paymentsFragment = fragmentManager.findFragmentByTag("Payments");
            tasksFragment = fragmentManager.findFragmentByTag("Tasks");
            vendorsFragment = fragmentManager.findFragmentByTag("Vendors");
            shoppingFragment = fragmentManager.findFragmentByTag("Shopping");
            homeFragment = fragmentManager.findFragmentByTag("Home");
            // If more than one fragment is not hidden, the last in this array order wins.
            for (Fragment tab : new Fragment[]{paymentsFragment, tasksFragment, vendorsFragment, shoppingFragment, homeFragment}) {
                if (!tab.isHidden()) currentFragment = tab;
            }
            // A tab other than Home on screen was reached through the navigation.
            if (currentFragment != homeFragment) helper.putProfileInt("init", 1, getBaseContext());
        }

        // Hide/show does not move a fragment through its lifecycle, so each case calls `onResume`
        // on the newly shown tab directly. Returning true marks the tapped item as selected.
        bottomNavigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        helper.putProfileInt("init", 1, getBaseContext());
                        Logger.log(logTag, "tabs init:" + helper.getProfileInt("init", getBaseContext()));
                        switch (item.getItemId()) {
                            case R.id.home:
                                fragmentManager.beginTransaction().hide(currentFragment).show(homeFragment).commit();
                                currentFragment = homeFragment;
                                currentFragment.onResume();
                                break;

                            case R.id.tasks:
                                fragmentManager.beginTransaction().hide(currentFragment).show(tasksFragment).commit();
                                currentFragment = tasksFragment;
                                currentFragment.onResume();
                                break;

                            case R.id.payments:
                                fragmentManager.beginTransaction().hide(currentFragment).show(paymentsFragment).commit();
                                currentFragment = paymentsFragment;
                                currentFragment.onResume();
                                break;

                            case R.id.vendors:
                                fragmentManager.beginTransaction().hide(currentFragment).show(vendorsFragment).commit();
                                currentFragment = vendorsFragment;
                                currentFragment.onResume();

                                // A latitude and longitude of exactly 0 are read as no saved
                                // location. The prompt opens only when both are 0, no vendors are
                                // counted, and the flag is still 0. The flag is set to 1 in memory
                                // before the launch, so it is not retried during this activity's
                                // life even if the launch throws.
                                if (locationPromptShown == 0 &&
                                        helper.getProfileFloat("latitude", getBaseContext()) == 0 &&
                                         helper.getProfileFloat("longitude", getBaseContext()) == 0 &&
                                         helper.getProfileInt("vendorsCount", getBaseContext()) == 0) {
                                    locationPromptShown = 1;
                                    try {
                                        Intent intent = new Intent(Tabs.this, LocationClass.class);
                                        // Passes the "goToSearch" flag to the location screen.
                                        intent.putExtra("goToSearch", true);
                                        startActivity(intent);
                                    } catch (Exception e) {
                                        Logger.log(logTag, "show vendors:" + e);
                                    }
                                }
                                break;
                            case R.id.shoppinglist:
                                fragmentManager.beginTransaction().hide(currentFragment).show(shoppingFragment).commit();
                                currentFragment = shoppingFragment;
                                currentFragment.onResume();
                                break;

                        }
                        return true;
                    }
                }
        );

        helper.hideSystemUi(getWindow());

        // The listener above reacts only to later taps, so this stored value is in place before
        // any vendors selection checks it.
        locationPromptShown = helper.getProfileInt("vendorsShown", getBaseContext());
        Logger.log(logTag, "debugtime after" );

        adViewLayout = (FrameLayout)findViewById(R.id.adViewLayout);
        // The ad area stays collapsed unless `showBanner` runs and makes it visible.
        adViewLayout.setVisibility(View.GONE);

        Logger.log(logTag, "ads:" + helper.getProfileInt("adsOff",getBaseContext()) + " sess:" + helper.getProfileInt("Analytics_sessions",getBaseContext()) + " cons:" + helper.getProfileInt("consentAsked",getBaseContext()));
        // All three must hold. For example, with ads not off, consent asked (1) and 11 sessions,
        // no banner is shown; at 12 sessions it is.
        if (helper.getProfileInt("adsOff",getBaseContext()) != 1 && helper.getProfileInt("Analytics_sessions",getBaseContext()) >= 12 && helper.getProfileInt("consentAsked",getBaseContext()) == 1) showBanner();

    }

    private AdView adView;
    private FrameLayout adViewLayout;
    /**
     * Stays false unless the "adsPersonalized" profile value is 1 when `showBanner` runs.
     */
    boolean adsPersonalized = false;

    /**
     * Converts the screen width from pixels to density-independent units and asks for an anchored
     * adaptive banner of that width in the current orientation. For example, 1080 px at density
     * 3.0 gives a width of 360.
     */
    private AdSize getAdSize() {
        // Determine the screen width to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        // Get the ad size for this width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);

    }

    public void showBanner() {
        Logger.log(logTag, "showBanner");

        // The completion callback does nothing, and the ad request below is issued without waiting
        // for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        if (getBaseContext() != null && helper.getProfileInt("adsPersonalized", getBaseContext()) == 1) adsPersonalized = true;

        AdRequest adRequest;
        // Personalized ads use a plain request. Otherwise the AdMob "npa" extra set to "1" asks
        // for non-personalized ads.
        if (adsPersonalized) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

             adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // The view is attached first; its size is set before `loadAd`, which the ads library needs
        // before it can load.
        adViewLayout.addView(adView);

        AdSize adSize = getAdSize();
        adView.setAdSize(adSize);

        // Start loading the ad.

        adView.loadAd(adRequest);

        // Only now is the area that `onCreate` collapsed shown.
        adViewLayout.setVisibility(View.VISIBLE);

    }
}
