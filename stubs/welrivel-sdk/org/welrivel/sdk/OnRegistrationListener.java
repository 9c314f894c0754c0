// Replacement for the missing SIP phone SDK (own code written from MyCallFragment's calls only).
package org.welrivel.sdk;

public interface OnRegistrationListener {
    void onRegistered(long accountId);

    void onUnRegistered(long accountId);

    void onRegistrationFailed(long accountId, int reason, String reasonText);
}
