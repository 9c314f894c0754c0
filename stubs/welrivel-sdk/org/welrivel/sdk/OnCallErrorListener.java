// Replacement for the missing SIP phone SDK (own code written from MyCallFragment's calls only).
package org.welrivel.sdk;

public interface OnCallErrorListener {
    void onCallError(String lastError, int lastCode, String lastReason);
}
