// Replacement for the missing SIP phone SDK (own code written from MyCallFragment's calls only).
package org.welrivel.sdk;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import org.welrivel.sdk.OnInitializeListener.InitializeState;
import org.welrivel.utils.CallLog;
import org.welrivel.utils.codec.Codec;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ProxyAuthorizationHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The phone: SIP signalling over UDP through JAIN-SIP, listening on loopback (127.0.0.1) only.
 * There is no audio path (sound is the device's); DTMF goes as SIP INFO or RFC 4733 packets.
 * Every listener is called on the main thread.
 */
public class AbtoPhone implements SipListener {
    private static final String TAG = "AbtoPhone";
    private static final String HOST = "127.0.0.1";
    private static final String TONES = "0123456789*#ABCD";
    private static final AtomicInteger STACKS = new AtomicInteger();

    /** One call; fields are guarded by the phone, ringer is only touched on the main thread. */
    private static class Call {
        final int id;
        final long accountId;
        final boolean incoming;
        final String remote;
        final String sipCallId;
        final Date start = new Date();
        final DatagramSocket rtp;
        final int ssrc = new Random().nextInt();
        ClientTransaction invite;
        ServerTransaction incomingInvite;
        Dialog dialog;
        String toTag, offer, mediaHost;
        int mediaPort = -1, eventType = 101, seq, timestamp;
        boolean alerted, answered, connected, ending;
        MediaPlayer ringer;

        Call(int id, long accountId, boolean incoming, String remote, String sipCallId) throws Exception {
            this.id = id;
            this.accountId = accountId;
            this.incoming = incoming;
            this.remote = remote;
            this.sipCallId = sipCallId;
            rtp = new DatagramSocket(0, InetAddress.getByName(HOST));
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AbtoPhoneCfg config = new AbtoPhoneCfg();
    private final Random random = new Random();
    private final Map<Integer, Call> calls = new HashMap<>();
    private final Map<Long, CallLog> callLogs = new HashMap<>();
    private int lastCallId;
    private long lastCallLogId;

    private SipStack stack;
    private ListeningPoint listeningPoint;
    private SipProvider provider;
    private AddressFactory addresses;
    private HeaderFactory headers;
    private MessageFactory messages;
    private AuthenticationHelper auth;
    private Runnable refresh;

    private OnInitializeListener initializeListener;
    private OnCallErrorListener callErrorListener;
    private OnCallConnectedListener callConnectedListener;
    private OnCallDisconnectedListener callDisconnectedListener;
    private OnRemoteAlertingListener remoteAlertingListener;
    private OnIncomingCallListener incomingCallListener;
    private OnRegistrationListener registrationListener;
    private OnCallLogAddedListener callLogAddedListener;

    AbtoPhone() {
    }

    public synchronized boolean isActive() {
        return stack != null;
    }

    public AbtoPhoneCfg getConfig() {
        return config;
    }

    /**
     * Checks the licence user id and key. This replacement holds no valid key, so every licence
     * is refused: it reports InitializeState.FAIL and the phone stays inactive. The flag (the
     * project passes true) is not used.
     */
    public void initialize(boolean flag) {
        final String message = "Licence refused for user id " + config.licenseUserId
                + ": this SDK replacement holds no valid licence key";
        Log.w(TAG, message);
        post(() -> { if (initializeListener != null) initializeListener.onInitializeState(InitializeState.FAIL, message); });
    }

    /**
     * Called by no main code; tests and tries only. Does what initialize does once a licence is
     * accepted: opens the SIP stack on the configured port and reports SUCCESS (FAIL if the port
     * cannot be opened).
     */
    public void initializeWithAcceptedLicenceForTests() {
        String error = null;
        try {
            openStack();
        } catch (Exception e) {
            error = "Cannot open SIP port " + config.sipPort + ": " + e;
        }
        final InitializeState state = error == null ? InitializeState.SUCCESS : InitializeState.FAIL;
        final String message = error == null ? "SIP stack open on " + HOST + ":" + config.sipPort : error;
        post(() -> { if (initializeListener != null) initializeListener.onInitializeState(state, message); });
    }

    /**
     * Registers the current account (the one added last) to its domain. An account with no domain
     * has nowhere to register: it serves direct calls at once and is reported as registered
     * (onRegistered) straight away.
     */
    public synchronized void register() throws RemoteException {
        AbtoPhoneCfg.Account a = config.current();
        if (stack == null || a == null) throw new RemoteException(stack == null ? "Phone not active" : "No account");
        if (a.domain.isEmpty()) {
            a.registered = true;
            post(() -> { if (registrationListener != null) registrationListener.onRegistered(a.id); });
            return;
        }
        try {
            sendRegister(a, a.regExpire);
        } catch (Exception e) {
            throw new RemoteException("REGISTER failed: " + e);
        }
    }

    /** Reopens the stack on the configured port and registers the current account again. */
    public void restartSip() {
        synchronized (this) {
            if (stack == null) return;
            dropCalls();
            closeStack();
        }
        try {
            openStack();
            register();
        } catch (Exception e) {
            final String message = "SIP restart failed: " + e;
            Log.w(TAG, message);
            post(() -> { if (initializeListener != null) initializeListener.onInitializeState(InitializeState.FAIL, message); });
        }
    }

    /** Unregisters (onUnRegistered), drops the calls, closes the stack; the phone is inactive. */
    public synchronized void destroy() throws RemoteException {
        if (stack == null) return;
        final AbtoPhoneCfg.Account a = config.current();
        if (a != null && a.registered) {
            a.registered = false;
            try {
                if (!a.domain.isEmpty()) sendRegister(a, 0);
            } catch (Exception e) {
                Log.w(TAG, "Unregister failed: " + e);
            }
            post(() -> { if (registrationListener != null) registrationListener.onUnRegistered(a.id); });
        }
        dropCalls();
        closeStack();
    }

    /**
     * Calls a full sip: URI, or a user part at the account's domain; returns the call id. An empty
     * address is refused. The INVITE carries an SDP offer of the audio codecs with priority above 0.
     */
    public synchronized int startCall(String address, long accountId) throws RemoteException {
        AbtoPhoneCfg.Account a = config.account(accountId);
        if (stack == null || a == null) throw new RemoteException(stack == null ? "Phone not active" : "No account " + accountId);
        String target = address == null ? "" : address.trim();
        if (target.isEmpty()) throw new RemoteException("No address to call");
        if (!target.regionMatches(true, 0, "sip:", 0, 4)) {
            if (a.domain.isEmpty()) throw new RemoteException("No domain to call " + target + " at");
            target = "sip:" + target + "@" + a.domain;
        }
        Call c = null;
        try {
            Address to = addresses.createAddress(target);
            CallIdHeader callId = provider.getNewCallId();
            c = new Call(++lastCallId, a.id, false, describe(to), callId.getCallId());
            Request r = request(Request.INVITE, to.getURI(), callId, 1, self(a), to, a.user);
            r.setContent(sdp(c), headers.createContentTypeHeader("application", "sdp"));
            c.invite = provider.getNewClientTransaction(r);
            c.dialog = c.invite.getDialog();
            calls.put(c.id, c);
            c.invite.sendRequest();
            return c.id;
        } catch (Exception e) {
            if (c != null) {
                calls.remove(c.id);
                c.rtp.close();
            }
            throw new RemoteException("Cannot call " + address + ": " + e.getMessage());
        }
    }

    /** Answers an incoming call: 2xx with SDP (audio only, video is ignored), 3xx-6xx refuses it. */
    public synchronized void answerCall(int callId, int code, boolean video) throws RemoteException {
        Call c = calls.get(callId);
        if (c == null || !c.incoming || c.answered) throw new RemoteException("No call to answer: " + callId);
        try {
            Response r = response(code, c.incomingInvite.getRequest(), c);
            if (code / 100 == 2) {
                r.setContent(sdp(c), headers.createContentTypeHeader("application", "sdp"));
                c.answered = true;
                stopRinging(c);
            }
            c.incomingInvite.sendResponse(r);
            if (code >= 300) end(c, code, r.getReasonPhrase());
        } catch (Exception e) {
            throw new RemoteException("Cannot answer call " + callId + ": " + e.getMessage());
        }
    }

    /** BYE on a connected call, CANCEL on an outgoing call still ringing, 603 on an unanswered incoming one. */
    public synchronized void hangUp(int callId) throws RemoteException {
        Call c = calls.get(callId);
        if (c == null) throw new RemoteException("No call " + callId);
        if (c.ending) return;
        try {
            if (c.connected || c.answered) {
                bye(c);
            } else if (c.incoming) {
                c.incomingInvite.sendResponse(response(Response.DECLINE, c.incomingInvite.getRequest(), c));
                end(c, Response.DECLINE, "Decline");
            } else {
                c.ending = true;
                provider.getNewClientTransaction(c.invite.createCancel()).sendRequest();
            }
        } catch (Exception e) {
            end(c, Response.REQUEST_TERMINATED, "Hung up locally: " + e.getMessage());
        }
    }

    /** Sends one DTMF digit on a connected call: SIP INFO in INFO mode, else RFC 4733 packets. */
    public synchronized void sendTone(int callId, char tone) throws RemoteException {
        Call c = calls.get(callId);
        int event = TONES.indexOf(Character.toUpperCase(tone));
        if (c == null || !c.connected) throw new RemoteException("No connected call " + callId);
        if (event < 0) throw new RemoteException("Not a DTMF tone: " + tone);
        try {
            if (config.dtmfMode == AbtoPhoneCfg.DTMF_MODE.INFO) {
                Request info = c.dialog.createRequest(Request.INFO);
                info.setContent("Signal=" + TONES.charAt(event) + "\r\nDuration=160\r\n",
                        headers.createContentTypeHeader("application", "dtmf-relay"));
                c.dialog.sendRequest(provider.getNewClientTransaction(info));
            } else {
                if (c.mediaPort < 0) throw new IllegalStateException("remote SDP gave no audio address");
                InetAddress to = InetAddress.getByName(c.mediaHost == null ? HOST : c.mediaHost);
                c.timestamp += 8000;
                // Three updates of a 160 ms event, then its end packet three times (RFC 4733 2.5.1.4).
                for (int i = 0; i < 6; i++) {
                    boolean last = i >= 3;
                    ByteBuffer b = ByteBuffer.allocate(16);
                    b.put((byte) 0x80).put((byte) ((i == 0 ? 0x80 : 0) | c.eventType)).putShort((short) c.seq++);
                    b.putInt(c.timestamp).putInt(c.ssrc);
                    b.put((byte) event).put((byte) ((last ? 0x80 : 0) | 10)).putShort((short) (last ? 1280 : 320 * (i + 1)));
                    c.rtp.send(new DatagramPacket(b.array(), 16, to, c.mediaPort));
                }
            }
        } catch (Exception e) {
            throw new RemoteException("Cannot send tone " + tone + ": " + e.getMessage());
        }
    }

    public synchronized CallLog getCallLogById(long id) {
        return callLogs.get(id);
    }

    public void setInitializeListener(OnInitializeListener l) {
        initializeListener = l;
    }

    public void setCallErrorListener(OnCallErrorListener l) {
        callErrorListener = l;
    }

    public void setCallConnectedListener(OnCallConnectedListener l) {
        callConnectedListener = l;
    }

    public void setCallDisconnectedListener(OnCallDisconnectedListener l) {
        callDisconnectedListener = l;
    }

    public void setRemoteAlertingListener(OnRemoteAlertingListener l) {
        remoteAlertingListener = l;
    }

    public void setIncomingCallListener(OnIncomingCallListener l) {
        incomingCallListener = l;
    }

    public void setRegistrationStateListener(OnRegistrationListener l) {
        registrationListener = l;
    }

    public void setCallLogAddedListener(OnCallLogAddedListener l) {
        callLogAddedListener = l;
    }

    // ---- SIP events (JAIN-SIP threads) ----

    @Override
    public synchronized void processRequest(RequestEvent e) {
        Request r = e.getRequest();
        String method = r.getMethod();
        try {
            Call c = call(((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId());
            if (method.equals(Request.ACK)) {
                if (c != null && c.answered && !c.connected) {
                    c.connected = true;
                    post(() -> { if (callConnectedListener != null) callConnectedListener.onCallConnected(c.id, c.remote); });
                }
                return;
            }
            ServerTransaction st = e.getServerTransaction() != null ? e.getServerTransaction() : provider.getNewServerTransaction(r);
            if (method.equals(Request.INVITE)) {
                incoming(r, st, c);
            } else if (method.equals(Request.BYE)) {
                st.sendResponse(messages.createResponse(Response.OK, r));
                if (c != null) end(c, Response.OK, "BYE from the remote party");
            } else if (method.equals(Request.CANCEL)) {
                st.sendResponse(messages.createResponse(Response.OK, r));
                if (c != null && c.incoming && !c.answered) {
                    c.incomingInvite.sendResponse(response(Response.REQUEST_TERMINATED, c.incomingInvite.getRequest(), c));
                    end(c, Response.REQUEST_TERMINATED, "CANCEL from the remote party");
                }
            } else {
                st.sendResponse(messages.createResponse(Response.OK, r));
            }
        } catch (Exception x) {
            Log.w(TAG, method + " not handled: " + x);
        }
    }

    private void incoming(Request r, ServerTransaction st, Call existing) throws Exception {
        if (existing != null) {
            // A re-INVITE on the call: answered with the same SDP.
            Response ok = response(Response.OK, r, existing);
            ok.setContent(sdp(existing), headers.createContentTypeHeader("application", "sdp"));
            st.sendResponse(ok);
            return;
        }
        AbtoPhoneCfg.Account a = config.current();
        if (a == null || !calls.isEmpty()) {
            st.sendResponse(messages.createResponse(a == null ? Response.TEMPORARILY_UNAVAILABLE : Response.BUSY_HERE, r));
            return;
        }
        FromHeader from = (FromHeader) r.getHeader(FromHeader.NAME);
        Call c = new Call(++lastCallId, a.id, true, describe(from.getAddress()), ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId());
        c.incomingInvite = st;
        c.toTag = Long.toHexString(random.nextLong());
        c.offer = r.getRawContent() == null ? null : new String(r.getRawContent(), StandardCharsets.UTF_8);
        media(c, r);
        calls.put(c.id, c);
        st.sendResponse(response(Response.RINGING, r, c));
        c.dialog = st.getDialog();
        final String ringtone = config.ringtone;
        post(() -> {
            startRinging(c, ringtone);
            if (incomingCallListener != null) incomingCallListener.OnIncomingCall(c.id, c.remote, c.accountId);
        });
    }

    @Override
    public synchronized void processResponse(ResponseEvent e) {
        Response r = e.getResponse();
        ClientTransaction ct = e.getClientTransaction();
        int code = r.getStatusCode();
        String method = ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod();
        String callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
        try {
            if (method.equals(Request.REGISTER)) {
                registerAnswered(config.accountByCallId(callId), ct, r);
                return;
            }
            Call c = call(callId);
            if (c == null || code < 180) return;
            if (method.equals(Request.BYE)) {
                if (code >= 200) end(c, code, r.getReasonPhrase());
            } else if (method.equals(Request.INVITE) && code < 200) {
                c.alerted = true;
                if (!c.ending) post(() -> { if (remoteAlertingListener != null) remoteAlertingListener.onRemoteAlerting(c.id, code, c.accountId); });
            } else if (method.equals(Request.INVITE) && code < 300) {
                if (c.connected) return;
                Dialog d = e.getDialog() != null ? e.getDialog() : c.dialog;
                d.sendAck(d.createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
                c.dialog = d;
                c.connected = true;
                media(c, r);
                // Hung up while the 200 was on its way: the call is ended with a BYE.
                if (c.ending) bye(c);
                else post(() -> { if (callConnectedListener != null) callConnectedListener.onCallConnected(c.id, c.remote); });
            } else if (method.equals(Request.INVITE)) {
                inviteFailed(c, code, r.getReasonPhrase());
            }
        } catch (Exception x) {
            Log.w(TAG, method + " answer " + code + " not handled: " + x);
        }
    }

    private void registerAnswered(AbtoPhoneCfg.Account a, ClientTransaction ct, Response r) throws Exception {
        int code = r.getStatusCode();
        if (a == null || code < 200 || ct == null || ct.getRequest().getExpires().getExpires() == 0) return;
        boolean authorized = ct.getRequest().getHeader(AuthorizationHeader.NAME) != null
                || ct.getRequest().getHeader(ProxyAuthorizationHeader.NAME) != null;
        if ((code == Response.UNAUTHORIZED || code == Response.PROXY_AUTHENTICATION_REQUIRED) && !authorized) {
            ClientTransaction retry = auth.handleChallenge(r, ct, provider, 5);
            a.cseq = ((CSeqHeader) retry.getRequest().getHeader(CSeqHeader.NAME)).getSeqNumber();
            retry.sendRequest();
        } else if (code < 300) {
            a.registered = true;
            post(() -> { if (registrationListener != null) registrationListener.onRegistered(a.id); });
            scheduleRefresh(a);
        } else {
            registrationFailed(a, code, r.getReasonPhrase());
        }
    }

    @Override
    public synchronized void processTimeout(TimeoutEvent e) {
        if (e.isServerTransaction()) return;
        Request r = e.getClientTransaction().getRequest();
        String method = r.getMethod();
        String callId = ((CallIdHeader) r.getHeader(CallIdHeader.NAME)).getCallId();
        AbtoPhoneCfg.Account a = config.accountByCallId(callId);
        Call c = call(callId);
        if (method.equals(Request.REGISTER) && a != null && r.getExpires().getExpires() != 0) {
            registrationFailed(a, Response.REQUEST_TIMEOUT, "Request Timeout");
        } else if (c != null && method.equals(Request.INVITE)) {
            inviteFailed(c, Response.REQUEST_TIMEOUT, "Request Timeout");
        } else if (c != null && method.equals(Request.BYE)) {
            end(c, Response.REQUEST_TIMEOUT, "Request Timeout");
        }
    }

    @Override
    public void processIOException(IOExceptionEvent e) {
        Log.w(TAG, "SIP I/O error towards " + e.getHost() + ":" + e.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent e) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent e) {
    }

    // ---- helpers ----

    private void post(Runnable r) {
        main.post(r);
    }

    private synchronized void openStack() throws Exception {
        if (stack != null) return;
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "contatto-phone-" + STACKS.incrementAndGet());
        p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        // Made directly, not through SipFactory: under Robolectric javax.sip and gov.nist come from
        // different class loaders, and the factory would mix them.
        SipStackImpl s = new SipStackImpl(p);
        try {
            listeningPoint = s.createListeningPoint(HOST, config.sipPort, ListeningPoint.UDP);
            provider = s.createSipProvider(listeningPoint);
            provider.addSipListener(this);
            addresses = new AddressFactoryImpl();
            headers = new HeaderFactoryImpl();
            messages = new MessageFactoryImpl();
            auth = s.getAuthenticationHelper((ct, realm) -> credentials(ct), headers);
            s.start();
            stack = s;
        } catch (Exception e) {
            stack = s;
            closeStack();
            throw e;
        }
    }

    private synchronized void closeStack() {
        if (stack == null) return;
        if (refresh != null) main.removeCallbacks(refresh);
        try {
            if (provider != null) {
                provider.removeSipListener(this);
                stack.deleteSipProvider(provider);
            }
            if (listeningPoint != null) stack.deleteListeningPoint(listeningPoint);
        } catch (Exception e) {
            Log.w(TAG, "Closing the SIP stack: " + e);
        }
        stack.stop();
        stack = null;
        provider = null;
        listeningPoint = null;
    }

    private UserCredentials credentials(ClientTransaction ct) {
        String callId = ((CallIdHeader) ct.getRequest().getHeader(CallIdHeader.NAME)).getCallId();
        final AbtoPhoneCfg.Account a = config.accountByCallId(callId);
        return new UserCredentials() {
            public String getUserName() {
                return a == null ? null : a.authId;
            }

            public String getPassword() {
                return a == null ? null : a.password;
            }

            public String getSipDomain() {
                return a == null ? null : a.domain;
            }
        };
    }

    private void sendRegister(AbtoPhoneCfg.Account a, int expires) throws Exception {
        Address self = self(a);
        Request r = request(Request.REGISTER, addresses.createURI("sip:" + a.domain),
                headers.createCallIdHeader(a.callId), ++a.cseq, self, self, a.user);
        r.addHeader(headers.createExpiresHeader(expires));
        if (expires == 0) auth.setAuthenticationHeaders(r);
        provider.getNewClientTransaction(r).sendRequest();
    }

    /** Registers again when nine tenths of the expiry have passed. */
    private void scheduleRefresh(AbtoPhoneCfg.Account a) {
        if (refresh != null) main.removeCallbacks(refresh);
        refresh = () -> {
            synchronized (AbtoPhone.this) {
                try {
                    if (stack != null && a == config.current()) sendRegister(a, a.regExpire);
                } catch (Exception e) {
                    registrationFailed(a, Response.SERVICE_UNAVAILABLE, "Refresh failed: " + e.getMessage());
                }
            }
        };
        main.postDelayed(refresh, a.regExpire * 900L);
    }

    private void registrationFailed(AbtoPhoneCfg.Account a, int code, String reason) {
        a.registered = false;
        post(() -> { if (registrationListener != null) registrationListener.onRegistrationFailed(a.id, code, reason); });
    }

    private Address self(AbtoPhoneCfg.Account a) throws Exception {
        String host = a.domain.isEmpty() ? HOST + ":" + listeningPoint.getPort() : a.domain;
        Address self = addresses.createAddress("sip:" + a.user + "@" + host);
        if (!a.displayName.isEmpty()) self.setDisplayName(a.displayName);
        return self;
    }

    private Request request(String method, URI target, CallIdHeader callId, long cseq, Address from, Address to,
                            String user) throws Exception {
        Request r = messages.createRequest(target, method, callId, headers.createCSeqHeader(cseq, method),
                headers.createFromHeader(from, Long.toHexString(random.nextLong())), headers.createToHeader(to, null),
                new ArrayList<>(Collections.singletonList(headers.createViaHeader(HOST, listeningPoint.getPort(), ListeningPoint.UDP, null))),
                headers.createMaxForwardsHeader(70));
        r.addHeader(contact(user));
        return r;
    }

    private ContactHeader contact(String user) throws Exception {
        SipURI uri = addresses.createSipURI(user == null || user.isEmpty() ? null : user, HOST);
        uri.setPort(listeningPoint.getPort());
        return headers.createContactHeader(addresses.createAddress(uri));
    }

    /** A response to an INVITE of a call, with the call's To tag and, on 2xx, a Contact. */
    private Response response(int code, Request r, Call c) throws Exception {
        Response resp = messages.createResponse(code, r);
        ((ToHeader) resp.getHeader(ToHeader.NAME)).setTag(c.toTag);
        if (code / 100 == 2) resp.addHeader(contact(config.account(c.accountId).user));
        return resp;
    }

    private Call call(String sipCallId) {
        for (Call c : calls.values()) if (c.sipCallId.equals(sipCallId)) return c;
        return null;
    }

    /** The remote party as "Name <sip:...>"; the name is the display name, else the user part. */
    private static String describe(Address a) {
        String name = a.getDisplayName();
        if ((name == null || name.isEmpty()) && a.getURI() instanceof SipURI) name = ((SipURI) a.getURI()).getUser();
        if (name == null || name.isEmpty()) name = a.getURI().toString();
        return name + " <" + a.getURI() + ">";
    }

    private void bye(Call c) throws Exception {
        c.ending = true;
        Request bye = c.dialog.createRequest(Request.BYE);
        c.dialog.sendRequest(provider.getNewClientTransaction(bye));
    }

    /** Ends a call: onCallDisconnected, then its CallLog with onCallLogAdded. */
    private void end(Call c, int code, String reason) {
        if (calls.remove(c.id) == null) return;
        c.rtp.close();
        final long logId = ++lastCallLogId;
        callLogs.put(logId, new CallLog(c.remote, c.start, c.incoming));
        stopRinging(c);
        post(() -> {
            if (callDisconnectedListener != null) callDisconnectedListener.onCallDisconnected(c.id, c.remote, code, reason);
            if (callLogAddedListener != null) callLogAddedListener.onCallLogAdded(logId);
        });
    }

    /** An outgoing call that failed: onCallError, unless it was hung up already, then its end. */
    private void inviteFailed(Call c, int code, String reason) {
        if (!c.ending) post(() -> { if (callErrorListener != null) callErrorListener.onCallError("INVITE failed", code, reason); });
        end(c, code, reason);
    }

    /** Forgets every call without signalling (destroy, restart). */
    private void dropCalls() {
        for (Call c : calls.values()) {
            c.rtp.close();
            stopRinging(c);
        }
        calls.clear();
    }

    private void startRinging(Call c, String ringtone) {
        if (ringtone == null || !calls.containsKey(c.id) || c.answered) return;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(ringtone);
            player.setLooping(true);
            player.prepare();
            player.start();
            c.ringer = player;
        } catch (Exception e) {
            Log.w(TAG, "Ringtone " + ringtone + " cannot play: " + e);
            player.release();
        }
    }

    private void stopRinging(Call c) {
        post(() -> {
            if (c.ringer == null) return;
            try {
                c.ringer.stop();
            } catch (Exception e) {
                Log.w(TAG, "Ringtone stop: " + e);
            }
            c.ringer.release();
            c.ringer = null;
        });
    }

    /** Reads the remote SDP's audio address and telephone-event payload type. */
    private static void media(Call c, Message m) {
        if (m.getRawContent() == null) return;
        for (String line : new String(m.getRawContent(), StandardCharsets.UTF_8).split("\r?\n")) {
            if (line.startsWith("c=IN IP4 ")) c.mediaHost = line.substring(9).trim();
            else if (line.startsWith("m=audio ")) c.mediaPort = Integer.parseInt(line.split(" ")[1]);
            else if (line.matches("a=rtpmap:\\d+ telephone-event/.*")) c.eventType = Integer.parseInt(line.substring(9, line.indexOf(' ')));
        }
    }

    /**
     * The SDP offer (outgoing call) or answer (incoming call). The offer lists the audio codecs
     * with a priority above 0 (8 kHz ones from the CODEC_NB table, wider ones from CODEC_WB),
     * highest first, and telephone-event; the answer keeps the offered formats among these.
     */
    private String sdp(Call c) {
        List<Codec> codecs = new ArrayList<>();
        for (Codec k : Codec.values()) if (rtpmap(k) != null && priority(k) > 0) codecs.add(k);
        codecs.sort((x, y) -> priority(y) - priority(x));
        List<String> maps = new ArrayList<>();
        for (Codec k : codecs) maps.add(rtpmap(k));
        maps.add(c.eventType + " telephone-event/8000");
        if (c.offer != null) {
            Map<String, String> offered = new HashMap<>();
            List<String> order = new ArrayList<>();
            for (String line : c.offer.split("\r?\n")) {
                if (line.startsWith("m=audio ")) {
                    String[] f = line.trim().split(" ");
                    for (int i = 3; i < f.length; i++) order.add(f[i]);
                } else if (line.startsWith("a=rtpmap:")) {
                    offered.put(line.substring(9, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1).trim());
                }
            }
            List<String> answer = new ArrayList<>();
            for (String pt : order) {
                for (String ours : maps) {
                    String name = ours.substring(ours.indexOf(' ') + 1);
                    boolean same = offered.containsKey(pt) ? offered.get(pt).equalsIgnoreCase(name) : ours.startsWith(pt + " ");
                    if (same) answer.add(pt + " " + name);
                }
            }
            if (!answer.isEmpty()) maps = answer;
        }
        StringBuilder s = new StringBuilder("v=0\r\no=- ").append(c.ssrc & 0xffff).append(" 1 IN IP4 ").append(HOST)
                .append("\r\ns=contatto\r\nc=IN IP4 ").append(HOST).append("\r\nt=0 0\r\nm=audio ").append(c.rtp.getLocalPort()).append(" RTP/AVP");
        for (String m : maps) s.append(' ').append(m.substring(0, m.indexOf(' ')));
        s.append("\r\n");
        for (String m : maps) s.append("a=rtpmap:").append(m).append("\r\n");
        for (String m : maps) if (m.contains("telephone-event")) s.append("a=fmtp:").append(m, 0, m.indexOf(' ')).append(" 0-15\r\n");
        return s.toString();
    }

    private short priority(Codec k) {
        return config.priorities[rtpmap(k).endsWith("/8000") ? AbtoPhoneCfg.CODEC_NB : AbtoPhoneCfg.CODEC_WB][k.ordinal()];
    }

    /** Payload type and rtpmap of each audio codec; the video codecs have none (calls are audio only). */
    private static String rtpmap(Codec k) {
        switch (k) {
            case PCMU: return "0 PCMU/8000";
            case PCMA: return "8 PCMA/8000";
            case GSM: return "3 GSM/8000";
            case G729: return "18 G729/8000";
            case speex_8000: return "96 speex/8000";
            case speex_16000: return "97 speex/16000";
            case speex_32000: return "98 speex/32000";
            case ILBC: return "99 iLBC/8000";
            case ISAC_16000: return "100 iSAC/16000";
            case ISAC_32000: return "102 iSAC/32000";
            default: return null;
        }
    }
}
