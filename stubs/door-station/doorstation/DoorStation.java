// Stand-in for the SIP server and the door station (tests and tries only, not part of the app).
package doorstation;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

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
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ToHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * A plain SIP server and door station on 127.0.0.1 (UDP): accepts REGISTER with 200 (optionally
 * after a digest challenge, or refuses it), answers an INVITE with 180 and half a second later
 * 200, records the DTMF digits it receives (SIP INFO and RFC 4733 with payload type 101) and the
 * BYEs, and can call the app.
 */
public class DoorStation implements SipListener {
    private static final String HOST = "127.0.0.1";
    private static final String TONES = "0123456789*#ABCD";
    private static final int EVENT_TYPE = 101;
    private static final String REALM = "door-station";

    private final int port;
    private final SipStack stack;
    private final SipProvider provider;
    private final AddressFactory addresses;
    private final HeaderFactory headers;
    private final MessageFactory messages;
    private final DatagramSocket rtp;
    private final Timer timer = new Timer(true);
    private final Random random = new Random();
    private final StringBuilder digits = new StringBuilder();
    private final String nonce = Long.toHexString(new Random().nextLong());
    private boolean verbose;
    private String password;
    private int registerRefusal;
    private int byes;
    private String lastCalledUser;
    private ServerTransaction ringing;
    private String ringingTag;

    /** Starts listening for SIP on the port and for RTP on a free port. */
    public DoorStation(int port) throws Exception {
        this.port = port;
        Properties p = new Properties();
        p.setProperty("javax.sip.STACK_NAME", "door-station-" + port + "-" + System.nanoTime());
        p.setProperty("gov.nist.javax.sip.TRACE_LEVEL", "0");
        stack = new SipStackImpl(p); // not through SipFactory: see AbtoPhone.openStack
        provider = stack.createSipProvider(stack.createListeningPoint(HOST, port, ListeningPoint.UDP));
        provider.addSipListener(this);
        addresses = new AddressFactoryImpl();
        headers = new HeaderFactoryImpl();
        messages = new MessageFactoryImpl();
        stack.start();
        rtp = new DatagramSocket(0, InetAddress.getByName(HOST));
        Thread t = new Thread(this::receiveRtp, "door-station-rtp");
        t.setDaemon(true);
        t.start();
    }

    /** Challenges every REGISTER with a digest 401 that this password must answer. */
    public synchronized void challengeRegister(String password) {
        this.password = password;
    }

    /** Refuses every REGISTER with this final code (0 accepts again). */
    public synchronized void refuseRegister(int code) {
        registerRefusal = code;
    }

    public synchronized String getDigits() {
        return digits.toString();
    }

    public synchronized int getByeCount() {
        return byes;
    }

    /** The user part of the Request-URI of the last INVITE received. */
    public synchronized String getLastCalledUser() {
        return lastCalledUser;
    }

    /** Calls the app as "Door <sip:door@127.0.0.1:port>"; the 200 is ACKed. */
    public void call(String appUri) throws Exception {
        Address to = addresses.createAddress(appUri);
        Address from = addresses.createAddress("sip:door@" + HOST + ":" + port);
        from.setDisplayName("Door");
        Request r = messages.createRequest(to.getURI(), Request.INVITE, provider.getNewCallId(),
                headers.createCSeqHeader(1L, Request.INVITE), headers.createFromHeader(from, tag()), headers.createToHeader(to, null),
                new ArrayList<>(Collections.singletonList(headers.createViaHeader(HOST, port, ListeningPoint.UDP, null))),
                headers.createMaxForwardsHeader(70));
        r.addHeader(headers.createContactHeader(from));
        r.setContent(sdp(), headers.createContentTypeHeader("application", "sdp"));
        provider.getNewClientTransaction(r).sendRequest();
        log("INVITE " + appUri);
    }

    public void close() {
        timer.cancel();
        rtp.close();
        stack.stop();
    }

    @Override
    public void processRequest(RequestEvent e) {
        Request r = e.getRequest();
        String method = r.getMethod();
        log(method + " " + r.getRequestURI() + (r.getRawContent() == null ? "" : "\n" + new String(r.getRawContent(), StandardCharsets.UTF_8)));
        if (method.equals(Request.ACK)) return;
        try {
            ServerTransaction st = e.getServerTransaction() != null ? e.getServerTransaction() : provider.getNewServerTransaction(r);
            synchronized (this) {
                if (method.equals(Request.REGISTER)) {
                    register(r, st);
                } else if (method.equals(Request.INVITE)) {
                    invite(r, st);
                } else if (method.equals(Request.CANCEL)) {
                    st.sendResponse(messages.createResponse(Response.OK, r));
                    if (ringing != null) answer(Response.REQUEST_TERMINATED);
                } else {
                    if (method.equals(Request.BYE)) byes++;
                    String body = r.getRawContent() == null ? "" : new String(r.getRawContent(), StandardCharsets.UTF_8);
                    if (method.equals(Request.INFO) && body.startsWith("Signal=")) digits.append(body.charAt(7));
                    st.sendResponse(messages.createResponse(Response.OK, r));
                }
            }
        } catch (Exception x) {
            log(method + " not handled: " + x);
        }
    }

    private void register(Request r, ServerTransaction st) throws Exception {
        if (registerRefusal > 0) {
            st.sendResponse(messages.createResponse(registerRefusal, r));
        } else if (password != null && !authorized((AuthorizationHeader) r.getHeader(AuthorizationHeader.NAME), r.getMethod())) {
            Response challenge = messages.createResponse(Response.UNAUTHORIZED, r);
            WWWAuthenticateHeader h = headers.createWWWAuthenticateHeader("Digest");
            h.setRealm(REALM);
            h.setNonce(nonce);
            h.setAlgorithm("MD5");
            challenge.addHeader(h);
            st.sendResponse(challenge);
        } else {
            Response ok = messages.createResponse(Response.OK, r);
            if (r.getHeader("Contact") != null) ok.addHeader(r.getHeader("Contact"));
            if (r.getExpires() != null) ok.addHeader(r.getExpires());
            st.sendResponse(ok);
        }
    }

    private void invite(Request r, ServerTransaction st) throws Exception {
        lastCalledUser = ((SipURI) r.getRequestURI()).getUser();
        ringing = st;
        ringingTag = tag();
        answer(Response.RINGING);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (DoorStation.this) {
                    if (ringing == st) answer(Response.OK);
                }
            }
        }, 500);
    }

    /** Answers the ringing INVITE: 180, 200 with SDP, or 487 after a CANCEL. */
    private void answer(int code) {
        try {
            Response resp = messages.createResponse(code, ringing.getRequest());
            ((ToHeader) resp.getHeader(ToHeader.NAME)).setTag(ringingTag);
            if (code == Response.OK) {
                resp.addHeader(headers.createContactHeader(addresses.createAddress("sip:door@" + HOST + ":" + port)));
                resp.setContent(sdp(), headers.createContentTypeHeader("application", "sdp"));
            }
            ServerTransaction st = ringing;
            if (code >= 200) ringing = null;
            st.sendResponse(resp);
        } catch (Exception x) {
            log("INVITE not answered with " + code + ": " + x);
        }
    }

    /** RFC 2617 digest without qop: MD5(MD5(user:realm:password):nonce:MD5(method:uri)). */
    private boolean authorized(AuthorizationHeader a, String method) throws Exception {
        if (a == null || !nonce.equals(a.getNonce())) return false;
        String ha1 = md5(a.getUsername() + ":" + REALM + ":" + password);
        String ha2 = md5(method + ":" + a.getURI());
        return md5(ha1 + ":" + nonce + ":" + ha2).equalsIgnoreCase(a.getResponse());
    }

    private static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Override
    public void processResponse(ResponseEvent e) {
        Response r = e.getResponse();
        String method = ((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod();
        log(r.getStatusCode() + " " + r.getReasonPhrase() + " (" + method + ")");
        try {
            if (method.equals(Request.INVITE) && r.getStatusCode() / 100 == 2 && e.getDialog() != null) {
                e.getDialog().sendAck(e.getDialog().createAck(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getSeqNumber()));
            }
        } catch (Exception x) {
            log("ACK failed: " + x);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent e) {
        log("time-out");
    }

    @Override
    public void processIOException(IOExceptionEvent e) {
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent e) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent e) {
    }

    /** Records each RFC 4733 event once, at its first end packet. */
    private void receiveRtp() {
        byte[] buf = new byte[1500];
        int lastTimestamp = 0;
        boolean any = false;
        while (!rtp.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                rtp.receive(p);
            } catch (Exception x) {
                return;
            }
            int at = 12 + 4 * (buf[0] & 0x0f);
            if ((buf[1] & 0x7f) != EVENT_TYPE || p.getLength() < at + 4 || (buf[at + 1] & 0x80) == 0) continue;
            int timestamp = ByteBuffer.wrap(buf, 4, 4).getInt();
            if (any && timestamp == lastTimestamp) continue;
            any = true;
            lastTimestamp = timestamp;
            char digit = TONES.charAt(buf[at] & 0x0f);
            log("RTP event " + digit);
            synchronized (this) {
                digits.append(digit);
            }
        }
    }

    private String sdp() {
        return "v=0\r\no=door 1 1 IN IP4 " + HOST + "\r\ns=door\r\nc=IN IP4 " + HOST + "\r\nt=0 0\r\n"
                + "m=audio " + rtp.getLocalPort() + " RTP/AVP 0 " + EVENT_TYPE + "\r\na=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:" + EVENT_TYPE + " telephone-event/8000\r\na=fmtp:" + EVENT_TYPE + " 0-15\r\n";
    }

    private String tag() {
        return Long.toHexString(random.nextLong());
    }

    private void log(String s) {
        if (verbose) System.out.println("door-station: " + s);
    }

    /**
     * Args: SIP port [REGISTER password]. Prints what it receives; each line typed on stdin is a
     * sip: URI it calls.
     */
    public static void main(String[] args) throws Exception {
        DoorStation d = new DoorStation(Integer.parseInt(args[0]));
        d.verbose = true;
        if (args.length > 1) d.challengeRegister(args[1]);
        System.out.println("door-station: listening on " + HOST + ":" + args[0] + "; type a sip: URI to call it");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) d.call(line.trim());
        }
        Thread.currentThread().join();
    }
}
