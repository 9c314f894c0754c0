// Replacement for the missing SIP phone SDK (own code written from MyCallFragment's calls only).
package org.welrivel.utils;

import java.util.Date;

/** One ended call: the remote party as "Name <sip:...>", its start date and its direction. */
public class CallLog {
    private final String number;
    private final Date date;
    private final boolean incoming;

    public CallLog(String number, Date date, boolean incoming) {
        this.number = number;
        this.date = date;
        this.incoming = incoming;
    }

    public String getNumber() {
        return number;
    }

    public Date getDate() {
        return date;
    }

    public boolean isIncoming() {
        return incoming;
    }
}
