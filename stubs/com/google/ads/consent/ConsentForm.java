// Stand-in for Google's consent SDK (see ConsentInformation): the consent form as a plain dialog
// offering the options the app asked for; the user's choice is reported when it closes.
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ConsentForm {
    private final Builder builder;

    ConsentForm(Builder builder) {
        this.builder = builder;
    }

    /**
     * Reports the form loaded at once, fetching nothing, so onConsentFormError never fires; the
     * SDK loads the form over the network and can fail.
     */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (builder.listener != null) builder.listener.onConsentFormLoaded();
        });
    }

    public void show() {
        List<String> options = new ArrayList<>();
        List<ConsentStatus> statuses = new ArrayList<>();
        if (builder.personalized) { options.add("Personalized ads"); statuses.add(ConsentStatus.PERSONALIZED); }
        if (builder.nonPersonalized) { options.add("Non-personalized ads"); statuses.add(ConsentStatus.NON_PERSONALIZED); }
        if (builder.adFree) { options.add("Ad-free version"); statuses.add(ConsentStatus.UNKNOWN); }
        new AlertDialog.Builder(builder.context)
                .setTitle("Ads")
                .setItems(options.toArray(new String[0]), (dialog, which) -> {
                    if (builder.listener != null) builder.listener.onConsentFormClosed(statuses.get(which), options.get(which).startsWith("Ad-free"));
                })
                .setCancelable(false)
                .show();
        if (builder.listener != null) builder.listener.onConsentFormOpened();
    }

    public static class Builder {
        private final Context context;
        private ConsentFormListener listener;
        private boolean personalized, nonPersonalized, adFree;

        /**
         * privacyUrl is ignored here; the SDK's form links to it.
         */
        public Builder(Context context, URL privacyUrl) {
            this.context = context;
        }

        public Builder withListener(ConsentFormListener formListener) {
            listener = formListener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
