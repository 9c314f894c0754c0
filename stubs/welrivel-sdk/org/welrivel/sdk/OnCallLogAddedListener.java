// Replacement for the missing SIP phone SDK (own code written from MyCallFragment's calls only).
package org.welrivel.sdk;

public interface OnCallLogAddedListener {
    void onCallLogAdded(long callLogId);
}
