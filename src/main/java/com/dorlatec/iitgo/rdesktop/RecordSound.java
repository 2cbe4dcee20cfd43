/*
 * Opens a separate tunnelled channel to the host for the remote microphone and runs an RFB-style
 * handshake on it before any audio flows. The constructor runs init on the activity side to build
 * the tunnel and its streams. connect must come next: it pings the tunnel URL, exchanges versions
 * and the user name, checks the remote audio feature bit and authenticates.
 * processMicrophoneProtocol then reads host messages, while a SoundRecorder made by
 * enableMicrophone writes frames through sendAudioData and sendRemoteMicMsg on the same output
 * stream.
 */
package com.dorlatec.iitgo.rdesktop;

import android.util.Log;

import ch.boye.httpclientandroidlib.cookie.Cookie;

import com.dorlatec.iitgo.crypt.RSAAlgorithm;
import com.dorlatec.iitgo.crypt.RSAPublicKey;
import com.dorlatec.iitgo.util.ConnectionInfo;
import com.dorlatec.iitgo.util.RDEnv;
import com.dorlatec.iitgo.vstream.RD_STREAM;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This class sends microphone sound to the host device
 */

public class RecordSound {

    /**
     * Several codes share values (ConnFailed and VncAuthOK are 0, VncAuth and VncAuthTooMany are
     * 2), so each is read only in the context of the method that checks it: authenticate switches
     * on schemes, VncAuth on results.
     */
    static final int ConnFailed = 0;
    static final int VncAuthFailed = 1;
    static final int VncAuthTooMany = 2;
    static final int VncAuthOK = 0;
    static final int VncAuth = 2;
    static final int NoAuth = 1;
    static final int VncAuthNotEnabled = 3;

    /**
     * initVersion writes this as the last three version digits, so 14 goes out as "014".
     */
    static final int RDESKTOP_PROTOCOL_APPLICATION_TYPE_REMOTE_MIC = 14;

    /**
     * Bit in the features mask read by initVersion; connect returns false without it, and
     * RecordThread checks the same bit before making a session.
     */
    public final static int rfbRemoteAudioFeature = 0x020000;

    int featuresMask = 0;

    String CL_COOKIE;
    RDEnv envDownStream;

    ConnectionInfo connectionInfo;

    /**
     * Set by init from the tunnel; closeConnection swaps both for streams that throw on every read
     * or write, so use after close fails with IOException.
     */
    private DataInputStream is;
    private OutputStream os;
    private RD_STREAM stream;

    Options options;

    private int serverMajor, serverMinor;

    private ActivityHolder activityHolder;

    private boolean closed = false;
    private boolean paused = false;

    private SoundRecorder soundRecorder = null;

    /**
     * Control codes for the status field of an rfbRemoteMic frame; all are negative, which keeps
     * them apart from the non-negative byte counts sendAudioData puts in that same field.
     */
    public static final int AUDIO_START = -1;
    public static final int AUDIO_STOP = -2;
    public static final int AUDIO_PAUSE = -3;
    public static final int AUDIO_RESUME = -4;
    public static final int AUDIO_OSCILLATOR = -5;
    public static final int AUDIO_FAILED = -6;
    public static final int AUDIO_MONO = -7;

    /**
     * The lambda given to performActionAndWait cannot throw checked exceptions, so its outcome
     * leaves through single-element arrays and is rethrown here: IOException and RuntimeException
     * as they are, InterruptedException as an IOException, anything else wrapped in a
     * RuntimeException.
     */
    public RecordSound(ActivityHolder activityHolder) throws IOException {
        this.activityHolder = activityHolder;

        final boolean[] initialized = {false};
        final Exception[] errors = {null};

        activityHolder.performActionAndWait((rdesktop) -> {
            try {
                if (this.activityHolder.isFinished()) {
                    throw new IOException("Will not connect with microphone");
                }

                init(rdesktop);
                initialized[0] = true;
            } catch (Exception e) {
                errors[0] = e;
            }
        });

        if (errors[0] != null) {
            if (errors[0] instanceof IOException) {
                throw ((IOException) errors[0]);
            }
            if (errors[0] instanceof InterruptedException) {
                throw new IOException(errors[0].toString());
            }
            if (errors[0] instanceof RuntimeException) {
                throw ((RuntimeException) errors[0]);
            }

            throw new RuntimeException(errors[0].toString());
        }

        // Neither an error nor success means init never completed, also reported as an
        // IOException.
        if (!initialized[0]) {
            throw new IOException("Cannot initialize the sound");
        }
    }

    /**
     * Returns false when username or password is missing or the host lacks the audio feature, true
     * after successful authentication, and throws IOException for any other auth result.
     */
    public boolean connect() throws IOException {
        final String path = "rdesktunnel/" + System.currentTimeMillis() + ".rdsk";
        final String params = ""
                + "MACHINE=127.0.0.1" // note host machine always 127.0.0.1
                + ",MODE=8"
                + ",STATUS=5"
                + ",AP_COOKIE=0"
                + ",USER=1"
                + ",PACKET_ID=0"
                + ",PROTO=" + (int) envDownStream._CENTRAL_CHANNEL_TYPE
                + "&";

        String url = envDownStream.sBaseURL + path + "?" + params;

        // Sends one HTTP request to the tunnel URL with the host session cookie and a 60 s
        // timeout, then closes it; any failure here is only logged and the handshake below goes
        // on.
        try {
            Cookie cookie = SessionManager.HttpReq.SavedCookie.getHostSessionCookie(envDownStream.connectionInfo.sessionId, envDownStream.sBaseURL);

            Log.e(Config.TAG, "====SessionId from Microphone: " + (cookie.getValue() != null ? "<hidden>" : "null"));

            SessionManager.HttpReq request = new SessionManager.HttpReq(
                    url,
                    cookie,
                    60_000
            );

            try {
                request.close();
            } catch (Exception e) {
                Log.w(Config.TAG, e);
            }
        } catch (Exception e) {
            Log.w(Config.TAG, e);
        }

        final String user = connectionInfo.username;
        final String password = connectionInfo.passwordParam;

        if (user == null || password == null) {
            Log.d(Config.TAG, "RecordSound.connect: Invalid auth info");
            return false;
        }

        initVersion(RDESKTOP_PROTOCOL_APPLICATION_TYPE_REMOTE_MIC, user);

        if ((featuresMask & rfbRemoteAudioFeature) != rfbRemoteAudioFeature) {
            // No audio feature
            Log.d(Config.TAG, "RecordSound.connect: No Microphone feature");
            return false;
        }

        //authenticate
        final int result = authenticate(password);

        // Every other result, including -1 for an unknown scheme and -2 for auth not enabled, ends
        // in an IOException.
        if (result == VncAuthOK) {
            return true;
        } else {
            throw new IOException("Bad auth");
        }
    }

    /**
     * Expects a 4-byte zero, then "RFB ddd.ddd\n"; the minor digits are overwritten with appType
     * and the string echoed. Example: host sends "RFB 003.008\n", giving serverMajor 3 and
     * serverMinor 8, and the client replies "RFB 003.014\n". Then a status byte of 10 or 20 is
     * required, the user name goes out, and a status byte, a polling byte and the 4-byte features
     * mask come back.
     */
    private void initVersion(int appType, String user) throws IOException {
        int dummy = is.readInt();

        // check first is zero
        if (dummy != 0) {
            int nCount = is.available();
            byte[] buf = new byte[nCount];
            is.readFully(buf);
            throw new IOException("Read error: Host is not an RFB server");
        }

        byte[] b = new byte[12];
        is.readFully(b);

        if (!(b[0] == 'R' && b[1] == 'F' && b[2] == 'B' && b[3] == ' '
                && b[4] >= '0' && b[4] <= '9' && b[5] >= '0' && b[5] <= '9' && b[6] >= '0'
                && b[6] <= '9' && b[7] == '.' && b[8] >= '0' && b[8] <= '9' && b[9] >= '0'
                && b[9] <= '9' && b[10] >= '0' && b[10] <= '9' && b[11] == '\n')) {
            throw new IOException("Host is not an RFB server");
        }

        serverMajor = (b[4] - '0') * 100 + (b[5] - '0') * 10 + (b[6] - '0');
        serverMinor = (b[8] - '0') * 100 + (b[9] - '0') * 10 + (b[10] - '0');

        appType = appType % 1000;

        // Always use client's protocol version
        b[8] = (byte) ((appType / 100) + '0');
        b[9] = (byte) (((appType / 10) % 10) + '0');
        b[10] = (byte) ((appType % 10) + '0');
        os.write(b);

        int rfbStatus = is.readByte();
        switch (rfbStatus) {
            case 10: { // rfbNoFullLogon
                break;
            }
            case 20: { // rfbFullLogon
                break;
            }
            default: {
                throw new IOException("Init failed");
            }
        }

        // USER
        byte[] bytes = user.getBytes();
        int uLen = bytes.length;
        // User frame is a one-byte length followed by the name in the platform default charset.
        byte[] output_buffer = new byte[uLen + 1];

        output_buffer[0] = (byte) uLen;
        System.arraycopy(bytes, 0, output_buffer, 1, uLen);
        os.write(output_buffer);

        rfbStatus = is.readByte() & 0xff;
        dummy = is.readByte(); //rfbActivePolling
        featuresMask = is.readInt(); // features_mask

        // Cases 3 and 5 have no break and fall through to 6, so all three throw "Bad init code
        // received"; every status not listed is accepted.
        switch (rfbStatus) {
            case 3: { // rfbIncorrectLogon
            }
            case 5: { // rfbServerBusy
            }
            case 6: { // rfbAnotherInSession
                throw new IOException("Bad init code received");
            }
            case 7: { // rfbFeatureInSharedUse
                throw new IOException("rfbFeatureInSharedUse received");
            }
            default: {
                Log.d(Config.TAG, "RecordSound.initVersion: USER " + user + " serverMask=0x" + Integer.toHexString(featuresMask));
                break;
            }
        }
    }

    private int authenticate(String password) throws IOException {

        int authScheme = readAuthScheme();
        int result;

        switch (authScheme) {
            case NoAuth:
                Log.d(Config.TAG, "No authentication needed");
                result = VncAuthOK;
                break;
            case VncAuth:
                result = VncAuth(password);
                break;
            case VncAuthNotEnabled:
                return -2;
            default:
                Log.d(Config.TAG, "Unknown RD authentication scheme " + authScheme);
                return -1;
        }

        return result;
    }

    /**
     * Scheme 0 carries an error as a 4-byte length and that many bytes, thrown as the message;
     * only 1, 2 and 3 are returned.
     */
    private int readAuthScheme() throws IOException {
        // Read the authentication method required by the server.
        int scheme = is.readInt();

        switch (scheme) {
            case 0: // Error
                byte[] error = new byte[is.readInt()];
                is.readFully(error);
                throw new IOException(new String(error));
            case NoAuth:
            case VncAuth:
            case VncAuthNotEnabled:
                break;
            default:
                throw new IOException("Unknown authentication scheme from RFB server " + scheme);
        }
        return scheme;
    }

    /**
     * Reads an RSA key as a length-prefixed modulus and a length-prefixed exponent (one-byte
     * lengths), encrypts the password with it, sends a one-byte length plus ciphertext, then reads
     * a 4-byte result. VncAuthTooMany is returned as VncAuthFailed and unknown results as -1.
     */
    private int VncAuth(String pw) throws IOException {
        int rfbAuthResult;

        int modLen = is.readUnsignedByte();
        byte[] rsa_modulus = new byte[modLen];
        is.readFully(rsa_modulus);
        int eLen = is.readUnsignedByte();
        byte[] rsa_exp = new byte[eLen];
        is.readFully(rsa_exp);

        RSAPublicKey key = new RSAPublicKey(rsa_modulus, rsa_exp);
        MessageDigest md = null;

        // If MD5 is unavailable this is only logged and md stays null when passed to the
        // encryption.
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.w(Config.TAG, e);
        }

        byte[] enp = RSAAlgorithm.publicKeyEncrypt(pw.getBytes(), key, md);

        byte[] l = new byte[1];
        l[0] = (byte) enp.length;
        os.write(l);
        os.write(enp);

        // A failed read here closes the channel and counts as a failed login instead of
        // propagating.
        try {
            rfbAuthResult = is.readInt();
        } catch (IOException e) {
            closeConnection();
            Log.d(Config.TAG, "BAD auth");
            rfbAuthResult = VncAuthFailed;
        }
        switch (rfbAuthResult) {
            case VncAuthOK:
                Log.d(Config.TAG, "RD authentication succeeded");
                break;
            case VncAuthFailed:
                Log.d(Config.TAG, "RD authentication failed");
                break;
            case VncAuthTooMany:
                Log.d(Config.TAG, "RD authentication failed - too many tries");
                return VncAuthFailed;
            default:
                Log.d(Config.TAG, "Unknown RD authentication result " + rfbAuthResult);
                return -1;
        }
        return rfbAuthResult;
    }

    private void sendRemoteMicMsg(int audioStatus) throws IOException {
        byte[] buf = newRemoteMicMsg(audioStatus);

        if (watcher != null) {
            watcher.stillAlive();
        }
        os.write(buf);
    }

    /**
     * Header status holds the payload length, followed by the bytes between position and limit
     * from the backing array, so the buffer must be array-backed. Example: 4096 remaining bytes
     * give status bytes 00 00 10 00. The buffer's position is not advanced.
     */
    private void sendAudioData(ByteBuffer buffer) throws IOException {
        byte[] headerBuf = newRemoteMicMsg(buffer.remaining());
        os.write(headerBuf);

        byte[] array = buffer.array();

        os.write(array, buffer.arrayOffset() + buffer.position(), buffer.remaining());

        watcher.stillAlive();
    }

    private InputStreamWatcher watcher = null;

    /**
     * Blocks on one type byte at a time; the interrupt and finished checks run only after a byte
     * arrives. rfbDisconnect has a 6-byte body: under service 1, reasons 4 and 6 keep looping and
     * the rest return, while other services are only logged. Types 0x14 and 0x22 have 7-byte
     * bodies; other type bytes are skipped without reading a body.
     */
    public void processMicrophoneProtocol(final long startTime) throws IOException {
        try {
            // startTime comes from RecordThread once per thread, so the watcher's two-minute
            // window spans reconnects.
            watcher = new InputStreamWatcher(startTime);

            while (true) {
                int type = (this.is.readByte() & 0xff);

                if (Thread.currentThread().isInterrupted() || activityHolder.isFinished()) {
                    return;
                }

                watcher.stillAlive();
                if (type == 0x10) { // rfbDisconnect
                    int service = this.is.readByte() & 0xff; // rfbService
                    int reason = this.is.readShort() & 0xffff; // rfbDisconnect
                    this.is.readShort(); // timeout
                    this.is.readByte(); // noPrint

                    if (service != 1) { // !rfbAlarmService
                        Log.d(Config.TAG, "rfbService: " + service);
                    } else {
                        switch (reason) {
                            case 2: { // rfbServerSessionTimeout
                                Log.d(Config.TAG, "rfbServerSessionTimeout");
                                return;
                            }
                            case 3: { // rfbServerUserLogOff
                                Log.d(Config.TAG, "rfbServerUserLogOff");
                                return;
                            }
                            case 4: { // rfbServerSessionTimeoutWarning
                                Log.d(Config.TAG, "rfbServerSessionTimeoutWarning");
                                break;
                            }
                            case 5: { // rfbServerReconnect
                                Log.d(Config.TAG, "rfbServerReconnect");
                                return;
                            }
                            case 6: { // rfbServerReboot
                                Log.d(Config.TAG, "rfbServerReboot");
                                break;
                            }
                            default: {
                                Log.d(Config.TAG, "rfbDisconnect: " + reason);
                                return;
                            }
                        }
                    }
                } else if (type == 0x14) {  // rfbRemoteAudio
                    processRemoteMicMessage();
                } else if (type == 0x22) { // rfbRemoteMic
                    processRemoteMicMessage();
                }
            }
        } finally {
            if (watcher != null) {
                watcher.finish();
            }
        }
    }

    /**
     * The 7 bytes are an rfbRemoteMic frame minus its type byte, so bytes 3 to 6 hold the
     * big-endian status: FF FF FF FD gives -3, AUDIO_PAUSE. Values are only logged; AUDIO_FAILED
     * and AUDIO_MONO also count as unexpected.
     */
    private void processRemoteMicMessage() throws IOException {
        final byte[] buffer = new byte[7];
        this.is.readFully(buffer);

        int subtype = ((buffer[3] & 0xff) << 24) | ((buffer[4] & 0xff) << 16) | ((buffer[5] & 0xff) << 8) | (buffer[6] & 0xff);

        if (subtype != AUDIO_OSCILLATOR && subtype != AUDIO_RESUME && subtype != AUDIO_PAUSE
                && subtype != AUDIO_STOP && subtype != AUDIO_START) {
            Log.w(Config.TAG, "Unexpected audio message: " + subtype);
        }
    }

    /**
     * Byte 0 is 0x22, bytes 1 to 3 stay zero, bytes 4 to 7 hold audioStatus big-endian;
     * AUDIO_START (-1) gives FF FF FF FF.
     */
    private static byte[] newRemoteMicMsg(int audioStatus) {
        byte[] buf = new byte[8];

        // Status operation
        buf[0] = 0x22; // rfbRemoteMic

        // Status value
        buf[4] = (byte) (audioStatus >> 24);
        buf[5] = (byte) (audioStatus >> 16);
        buf[6] = (byte) (audioStatus >> 8);
        buf[7] = (byte) audioStatus;
        return buf;
    }

    /**
     * Works on a clone of the activity's connection info with mode forced to 1 and the reverse
     * host and port cleared, builds a secure RDEnv for a socket channel and opens the tunnel; any
     * failure surfaces as IOException.
     */
    private void init(rdesktop rd) throws Exception {

        options = rd.options;
        connectionInfo = rd.connectionInfo.clone();

        connectionInfo.mode = 1;
        connectionInfo.reverseHost = null;
        connectionInfo.reversePort = -1;

        int _mode = connectionInfo.mode;

        Log.d(Config.TAG, "Proto constructor start ");
        CL_COOKIE = Long.toString(System.currentTimeMillis());
        envDownStream = new RDEnv(null, _mode, 1, CL_COOKIE, connectionInfo.baseUrl, connectionInfo.username);
        envDownStream.connectionInfo = connectionInfo;

        envDownStream.CHANNEL_TYPE = "SOCK_CHANNEL";
        envDownStream.bNoPragmaHeader = false;

        // Create the tunnel
        stream = new RD_STREAM();
        envDownStream._SECURE = true;
        envDownStream.encryptionAlgorithm = 31;
        envDownStream._CENTRAL_CHANNEL_TYPE = -3;

        envDownStream.setTimeout(3600000L);

        try {
            stream.Init(rd.codeBase, envDownStream); // make connection
        } catch (Exception ex) {
            Log.w(Config.TAG, ex);
            if (ex instanceof IOException) {
                throw ex;
            }
            throw new IOException(ex.toString());
        }

        this.is = new DataInputStream(stream.GetInputStream());
        this.os = stream.GetOutputStream();

        Log.d(Config.TAG, "Mic channel connected");
    }

    /**
     * The body runs only once, guarded by closed. It waits a second before closing the tunnel,
     * then closes both streams and leaves throwing placeholders behind.
     */
    private void closeConnection() {
        Log.d(Config.TAG, this.getClass().getSimpleName() + ".closeConnection()");
        printStack();
        if (!closed) {
            closed = true;

            if (stream != null) {
                try {
                    Thread.sleep(1000);
                    stream.close();
                } catch (Exception e) {
                    Log.w(Config.TAG, e);
                }
            }

            try {
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                Log.w(Config.TAG, e);
            }

            is = new DataInputStream(new InputStream() {
                @Override
                public int read() throws IOException {
                    throw new IOException("Input stream is closed");
                }
            });
            os = new OutputStream() {
                @Override
                public void write(int oneByte) throws IOException {
                    throw new IOException("Output stream is closed");
                }
            };
        }
    }

    public void disconnectMicrophone() {
        disableMicrophone();
    }

    /**
     * Stops any existing recorder first so only one writes to the stream, then starts a new one
     * with 44100, sending audio through sendAudioData and control codes through sendRemoteMicMsg.
     */
    public void enableMicrophone() {
        if (soundRecorder != null) {
            soundRecorder.stop();
        }

        soundRecorder = new SoundRecorder(
                44100,
                this::sendAudioData,
                this::sendRemoteMicMsg
        );
    }

    /**
     * With the recorder dropped, pause and resume do nothing until enableMicrophone runs again.
     */
    public void disableMicrophone() {
        if (soundRecorder != null) {
            soundRecorder.stop();
        }
        soundRecorder = null;
    }

    public void pauseRecording() {
        if (soundRecorder != null) {
            soundRecorder.pause();
        }
    }

    public void resumeRecording() {
        if (soundRecorder != null) {
            soundRecorder.resume();
        }
    }

    public static void printStack() {
    }

    /**
     * Reverses byte order: 0x11223344 becomes 0x44332211; the unsigned shifts stop the top byte
     * from sign-extending.
     */
    private static int swapBytes(int input) {
        return ((input & 0xFF) << 24)
                | ((input & 0xFF00) << 8)
                | ((input & 0xFF0000) >>> 8)
                | ((input & 0xFF000000) >>> 24);
    }

    /**
     * Starts itself and checks every 3 s. It keeps going while stillAlive was called within 10 s
     * or two minutes have passed since startTime, and ends when, inside those first two minutes,
     * over 10 s pass with no call. Example: alive at 30 s, check at 42 s: 42 < 120 and 12 > 10, so
     * it returns.
     */
    private class InputStreamWatcher extends Thread {
        private static final int CONNECTION_INTERVAL = 2 * 60 * 1_000; // 2 minutes
        private static final int TIMEOUT_ON_CONNECTION = 10_000; // 10 seconds

        private boolean finished = false;
        private long aliveTime = 0;
        private long startTime;

        public InputStreamWatcher(final long clientStartTime) {
            startTime = clientStartTime;
            aliveTime = System.currentTimeMillis();
            start();
        }

        @Override
        public void run() {
            while (!finished) {
                long time = System.currentTimeMillis();

                if (time - startTime >= CONNECTION_INTERVAL || time - aliveTime <= TIMEOUT_ON_CONNECTION) {
                    try {
                        sleep(3_000);
                    } catch (InterruptedException e) {
                        return; // the thread has been interrupted
                    }
                } else {
                    return;
                }
            }
        }

        public void stillAlive() {
            aliveTime = System.currentTimeMillis();
        }

        public void finish() {
            finished = true;
        }
    }

    /**
     * RecordThread calls this before replacing a session and after one fails.
     */
    public void recycle() {
        closeConnection();
    }
}
