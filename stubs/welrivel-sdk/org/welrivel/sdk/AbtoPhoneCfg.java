// Replacement for the missing SIP phone SDK (own code written from MyCallFragment's calls only).
package org.welrivel.sdk;

import org.welrivel.utils.codec.Codec;
import org.welrivel.utils.network.NetworkType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** The phone's settings and SIP accounts; AbtoPhone reads them when it signals. */
public class AbtoPhoneCfg {
    /** The narrow-band (8 kHz) and wide-band (16 kHz and up) codec priority tables. */
    public static final int CODEC_NB = 0;
    public static final int CODEC_WB = 1;

    public enum DTMF_MODE { AUTO, INBAND, INFO, RTP }

    /** One SIP account; the phone keeps its REGISTER Call-ID and CSeq here. */
    static class Account {
        final long id;
        final String domain, user, password, authId, displayName;
        final int regExpire;
        final String callId = UUID.randomUUID().toString();
        long cseq;
        boolean registered;

        Account(long id, String domain, String user, String password, String authId, String displayName, int regExpire) {
            this.id = id;
            this.domain = domain == null ? "" : domain.trim();
            this.user = user == null ? "" : user;
            this.password = password == null ? "" : password;
            this.authId = authId == null || authId.isEmpty() ? this.user : authId;
            this.displayName = displayName == null ? "" : displayName;
            this.regExpire = regExpire;
        }
    }

    String licenseUserId, licenseKey;
    int sipPort = 5060;
    final short[][] priorities = new short[2][Codec.values().length];
    NetworkType network = NetworkType.ANY;
    String ringtone;
    DTMF_MODE dtmfMode = DTMF_MODE.AUTO;
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private long lastAccountId;

    AbtoPhoneCfg() {
    }

    public void setLicenseUserId(String userId) {
        licenseUserId = userId;
    }

    public void setLicenseKey(String key) {
        licenseKey = key;
    }

    /** The local UDP port of the SIP stack, applied when the stack opens (initialize, restartSip). */
    public void setSipPort(int port) {
        sipPort = port;
    }

    /** Priority of a codec in the CODEC_NB or CODEC_WB table; 0 leaves it out of the SDP. */
    public void setCodecPriority(Codec codec, int table, short priority) {
        priorities[table][codec.ordinal()] = priority;
    }

    /** Kept only: the stack listens on loopback whatever network is chosen. */
    public void setNetworkSelected(NetworkType type, boolean selected) {
        if (selected) network = type;
    }

    /** There is no echo canceller here (sound is the device's): always 0, off. */
    public int getECMode() {
        return 0;
    }

    /** No echo canceller, so no tail: always 0 ms. */
    public int getECTailLength() {
        return 0;
    }

    /** Path of the sound file that plays while an incoming call rings. */
    public void setRingtone(String path) {
        ringtone = path;
    }

    /** INFO sends SIP INFO; AUTO, INBAND and RTP send RFC 4733 events (there is no audio path here). */
    public void setDTMFmode(DTMF_MODE mode) {
        dtmfMode = mode;
    }

    /**
     * Adds an account and returns its id; it becomes the account that register() registers and
     * that incoming calls are reported on. domain is "host[:port]" of the registrar, "" for an
     * account that only makes and takes direct calls; proxy (outbound proxy) is not supported and
     * must be null; authId null means the user name; regExpire is the REGISTER expiry in seconds.
     * The two flags are always false, true in the project: their meaning cannot be read off the
     * callers and this replacement ignores them.
     */
    public synchronized long addAccount(String domain, String proxy, String user, String password, String authId,
                                        String displayName, int regExpire, boolean flag1, boolean flag2) {
        Account a = new Account(++lastAccountId, domain, user, password, authId, displayName, regExpire);
        accounts.put(a.id, a);
        return a.id;
    }

    synchronized Account account(long id) {
        return accounts.get(id);
    }

    synchronized Account current() {
        return accounts.get(lastAccountId);
    }

    synchronized Account accountByCallId(String callId) {
        for (Account a : accounts.values()) if (a.callId.equals(callId)) return a;
        return null;
    }
}
