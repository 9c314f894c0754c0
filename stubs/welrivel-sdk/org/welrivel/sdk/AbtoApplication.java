// Replacement for the missing SIP phone SDK (own code written from MyCallFragment's calls only).
package org.welrivel.sdk;

import android.app.Application;

/** The application the manifest names; it holds the process's one phone. */
public class AbtoApplication extends Application {
    private AbtoPhone phone;

    public synchronized AbtoPhone getAbtoPhone() {
        if (phone == null) phone = new AbtoPhone();
        return phone;
    }
}
