// Stand-in for Google's consent SDK, which no registry serves: it places the user outside the EEA.
package com.google.ads.consent;

public enum ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }
