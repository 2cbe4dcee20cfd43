/*
 * Opens a separate audio channel to a remote desktop server over a tunneled stream, runs an
 * RFB-style handshake and password authentication on it, then reads audio messages and plays the
 * MP3 data they carry. The constructor runs init on the activity context through ActivityHolder
 * and rethrows any failure. Callers then use connect for the tunnel request, version exchange,
 * feature check and authentication, and finally processAudioProtocol to loop over incoming
 * messages. MP3 bytes are fed into a shared decoder, and a lazily started playback thread decodes
 * them into PCM and writes them to an AudioTrack once enough data is buffered. closeConnection
 * swaps both streams for ones that always throw, and recycle tears down the thread, track and
 * decoder.
 */
package com.dorlatec.iitgo.rdesktop;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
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
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PlaySound {
    private final static int DEBUG = 0;

    /**
     * Replaced by a stream whose every read throws once closeConnection runs, so a blocked or
     * later read ends with an IOException.
     */
    private DataInputStream is;

    private OutputStream os;

    Options options;

    ConnectionInfo connectionInfo;

    RDEnv envDownStream;

    String CL_COOKIE;

    PipedInputStream pipeIn;

    PipedOutputStream pipeOut;

    private RD_STREAM stream;

    /**
     * Filled from the server's reply in initVersion; connect requires the rfbRemoteAudioFeature
     * bit in it before authenticating.
     */
    int featuresMask = 0;

    private int serverMajor, serverMinor;

    /** Status is: NoAuth, VncAuth, VncAuthFailed, VncAuthOK, ConnFailed */
    static final int NoAuth = 1, VncAuth = 2;

    /**
     * Result codes returned by authenticate; connect treats any value other than VncAuthOK as a
     * failed login.
     */
    static final int VncAuthFailed = 1, VncAuthOK = 0, VncAuthTooMany = 2, VncAuthNotEnabled = 3, ConnFailed = 0;

    /**
     * Guards closeConnection so its teardown runs at most once, whether it is called from recycle,
     * authenticate or the watcher thread.
     */
    private boolean closed = false;

    /**
     * Passed to decoder.decodeData for every block on the playback thread, and set by server
     * pause/resume messages and by pausePlaying/resumePlaying.
     */
    private boolean paused = false;

    /**
     * Control codes are negative so processAudioMessage can tell them apart from positive MP3
     * payload lengths; the same values are sent as requests by sendAudioStreamRequest.
     */
    private static final int AUDIO_START = -1;

    private static final int AUDIO_STOP = -2;

    private static final int AUDIO_PAUSE = -3;

    private static final int AUDIO_RESUME = -4;

    private static final int AUDIO_OSCILLATOR = -5;

    private static final int AUDIO_FAILED = -6;

    /**
     * initAudio sets exactly one of initialized or failed; once failed is set, playMp3Data never
     * tries to initialize audio again and drops all data.
     */
    private boolean initialized = false;

    private boolean failed = false;

    private AudioTrack audioTrack = null;

    private Thread playingThread = null;

    /**
     * Stays false until the first decoded block has been written and play() called; until then
     * playback waits for PREBUFFER_SIZE bytes of input.
     */
    private boolean audioPlaying = false;

    /**
     * Set by MP3 data or by any control message except AUDIO_START and AUDIO_FAILED; isConnected
     * reports it.
     */
    private boolean firstMessageReceived = false;

    /**
     * Starts true, so enableAudio does nothing until disableAudio has been called.
     */
    private boolean enabled = true;

    private ActivityHolder activityHolder;

    private InputStreamWatcher watcher = null;

    Mp3Decoder decoder = null;

    /**
     * Reusable read buffer; an MP3 payload longer than its 10000 bytes is read and fed in several
     * pieces.
     */
    private byte[] data = new byte[10000];

    /**
     * Once the decoder holds this many unplayed input bytes, further chunks are not fed to it,
     * which bounds memory when playback falls behind.
     */
    final int MEDIA_LIMIT = 40960;

    /**
     * Playback does not start until the decoder has at least this many input bytes, so the first
     * blocks have data to decode.
     */
    final int PREBUFFER_SIZE = 8192;

    /**
     * Closes the connection when no message byte has arrived for more than 10 s, but only while
     * under 120 s have passed since startTime; it checks every 3 s. Example: started at 0, last
     * message at 50 s, check at 63 s gives a 13 s gap, so it closes. A check at 130 s never
     * closes, but the loop keeps running until finish or an interrupt.
     */
    private class InputStreamWatcher extends Thread {
        private static final int CONNECTION_INTERVAL = 1000 * 120;

        private static final int TIMEOUT_ON_CONNECTION = 1000 * 10;

        private long startTime;

        private boolean finished = false;

        private long aliveTime = 0;

        /**
         * Starts its own thread, and the silence clock begins at construction rather than at
         * startTime.
         */
        public InputStreamWatcher(long startTime) {
            this.startTime = startTime;
            aliveTime = System.currentTimeMillis();
            start();
        }

        public void run() {
            while (!finished) {
                long t = System.currentTimeMillis() - startTime;
                if (t < CONNECTION_INTERVAL && System.currentTimeMillis() - aliveTime > TIMEOUT_ON_CONNECTION) {
                    closeConnection();
                    break;
                }
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        /**
         * Called for every message type byte read in processAudioProtocol.
         */
        public void stillAlive() {
            aliveTime = System.currentTimeMillis();
        }

        public void finish() {
            finished = true;
        }
    }

    /**
     * Runs init through performActionAndWait, capturing results in one-element arrays because the
     * anonymous action can only use effectively final locals. The arrays are read right after the
     * call returns; if init never completed, initCompleted stays false and an IOException is
     * thrown. Exceptions are rethrown as IOException for I/O and interrupts, as is for runtime
     * exceptions, and wrapped in RuntimeException otherwise.
     */
    public PlaySound(ActivityHolder holder) throws IOException {
        activityHolder = holder;
        final boolean[] initCompleted = { false };
        final Exception[] exception = { null };
        activityHolder.performActionAndWait(new ActivityHolder.Action(activityHolder) {

            @Override
            public void perform(rdesktop context) {
                try {
                    // Refuses to open the audio channel once the activity holder reports it is
                    // finished.
                    if (activityHolder.isFinished()) {
                        throw new IOException("Will not connect with audio");
                    }
                    init(context);
                    initCompleted[0] = true;
                } catch (Exception e) {
                    exception[0] = e;
                };

            }
        });
        if (exception[0] != null) {
            if (exception[0] instanceof IOException) {
                throw (IOException) exception[0];
            } else if (exception[0] instanceof InterruptedException) {
                throw new IOException(exception[0].toString());
            } else if (exception[0] instanceof RuntimeException) {
                throw (RuntimeException) exception[0];
            } else {
                throw new RuntimeException(exception[0].toString());
            }
        }
        if (!initCompleted[0]) {
            throw new IOException("Cannot initialize the sound");
        }

    }

    /**
     * Builds the down-stream environment from the connection info's clone() with mode forced to 1
     * and the reverse host and port cleared, then opens the RD_STREAM and takes its input and
     * output streams.
     */
    private void init(rdesktop context) throws Exception {
        options = context.options;

        connectionInfo = context.connectionInfo.clone();
        connectionInfo.mode = 1;
        connectionInfo.reverseHost = null;
        connectionInfo.reversePort = -1;

        int mode = connectionInfo.mode;

        Log.d(Config.TAG, "Proto constructor start ");
        // The current time in milliseconds serves as the client cookie handed to RDEnv.
        CL_COOKIE = Long.toString(System.currentTimeMillis());

        envDownStream = new RDEnv(null, mode, 1L, CL_COOKIE, connectionInfo.baseUrl, connectionInfo.username);

        envDownStream.connectionInfo = connectionInfo;
        envDownStream.CHANNEL_TYPE = "SOCK_CHANNEL";
        envDownStream.bNoPragmaHeader = false;

        stream = new RD_STREAM();

        envDownStream._SECURE = true;

        envDownStream.encryptionAlgorithm = 6;
        envDownStream.encryptionAlgorithm = 31;

        envDownStream._CENTRAL_CHANNEL_TYPE = (byte) -3;
        // 60 * 60 * 1000 = 3,600,000 ms, one hour.
        envDownStream.setTimeout(60 * 60 * 1000);

        // Any non-I/O failure from Init is wrapped in an IOException so the constructor sees a
        // single exception type.
        try {
            stream.Init(context.codeBase, envDownStream);
        } catch (Exception e) {
            Log.w(Config.TAG, e);
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException(e.toString());
            }
        }

        is = new DataInputStream(stream.GetInputStream());
        os = stream.GetOutputStream();

        Log.d(Config.TAG, "Audio channel connected");
    }

    /**
     * Closes the connection first so the reader loop fails on its next read, then interrupts the
     * playback thread and waits one second before stopping and releasing the track it writes to.
     * stop() may throw IllegalStateException, which is ignored; release still runs afterwards.
     */
    public void recycle() {
        closeConnection();

        if (playingThread != null && playingThread.isAlive()) {
            playingThread.interrupt();
            playingThread = null;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Do nothing
            }
        }

        if (audioTrack != null) {
            if (audioPlaying) {
                try {
                    audioTrack.stop();
                } catch (IllegalStateException e) {
                    // Do nothing
                }
                audioPlaying = false;
            }
            audioTrack.release();
        }
        
        if (decoder != null) {
            decoder.close();
        }
    }

    /**
     * First issues a tunnel HTTP request with the saved session cookie; errors there are only
     * logged. The PROTO value is the byte code widened to int, so (byte) -3 yields PROTO=-3. The
     * handshake then runs on the stream: false for missing credentials or no audio feature, an
     * IOException for failed authentication, true otherwise.
     */
    public boolean connect() throws IOException {
        boolean result = false;
        String getStr = envDownStream.sBaseURL + "rdesktunnel/" + System.currentTimeMillis()
                + ".rdsk?MACHINE=127.0.0.1,MODE=8,STATUS=5,AP_COOKIE=0,USER=1,PACKET_ID=0,PROTO="
                + (int) envDownStream._CENTRAL_CHANNEL_TYPE + "&";
        
        SessionManager.HttpReq reqHandler = null;
        try {

            Cookie sc = SessionManager.HttpReq.SavedCookie.getHostSessionCookie(envDownStream.connectionInfo.sessionId,
                    envDownStream.sBaseURL);
            Log.e(Config.TAG, "====SessionId from Audio received");
            // The request is closed in the finally block right after it is constructed; only
            // constructing it matters here.
            reqHandler = new SessionManager.HttpReq(getStr, sc, 60000);
            Log.v("", "");
        } catch (Exception e) {
            Log.w(Config.TAG, e);
        } finally {
            try {
                if (reqHandler != null) {
                    reqHandler.close();
                }
            } catch (Exception e) {
                Log.w(Config.TAG, e);
            }
        }

        String User = connectionInfo.username;
        String Password = connectionInfo.passwordParam;
        if (User == null || Password == null) {
            Log.d(Config.TAG, "PlaySound.connect: Invalid auth info");
            return result;
        }

        // Requests protocol minor version 10, which initVersion writes back as the digits "010".
        initVersion(10, User);

        // 131072 is 0x20000, bit 17; every bit of the feature value must be present in the mask.
        if ((featuresMask & rfbRemoteAudioFeature) != rfbRemoteAudioFeature) {
            Log.d(Config.TAG, "PlaySound.connect: No Audio feature");
            return result;
        } else {
            if (authenticate(Password) != VncAuthOK) { // authentication failed
                throw new IOException("Bad auth");
            }
            result = true;
        }
        return result;
    }

    /**
     * True only after the server has sent its first qualifying audio message, not merely after
     * connect.
     */
    public boolean isConnected() {
        return firstMessageReceived;
    }

    /**
     * Only sends AUDIO_RESUME when the stream is open and the server has already spoken; otherwise
     * only the flag changes. Send failures are logged, not thrown.
     */
    public void enableAudio() {
        if (enabled) {
            return;
        }
        enabled = true;
        if (!closed && os != null && isConnected()) {
            try {
                sendAudioStreamRequest(AUDIO_RESUME);
            } catch (NullPointerException e) {
                Log.w(Config.TAG, e);
            } catch (IOException e) {
                Log.w(Config.TAG, e);
            }
        }
    }

    /**
     * Sends the pause request before closing, while the output stream is still the real one.
     */
    public void disconnectAudio() {
        disableAudio();
        closeConnection();
    }

    public void disableAudio() {
        if (!enabled) {
            return;
        }
        enabled = false;
        try {
            sendAudioStreamRequest(AUDIO_PAUSE);
        } catch (NullPointerException e) {
            Log.w(Config.TAG, e);
        } catch (IOException e) {
            Log.w(Config.TAG, e);
        }
    }

    /**
     * After closing, is and os are replaced with streams that throw on every read or write, so the
     * protocol loop ends with an exception and later enable or disable requests fail and are
     * logged.
     */
    private void closeConnection() {

        Log.d(Config.TAG, getClass().getName() + ".closeConnection()");

        if ((!closed)) {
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
                public void write(int b) throws IOException {
                    throw new IOException("Output stream is closed");
                }
            };
        }
    }

    /**
     * Wire layout: byte 0 is message type 20, bytes 1–3 are zero, bytes 4–7 hold the command
     * big-endian. Example: AUDIO_RESUME (-4) is 0xFFFFFFFC, giving bytes FF FF FF FC.
     */
    private void sendAudioStreamRequest(int cmd) throws IOException {

        byte[] resumeMessage = new byte[8];
        resumeMessage[0] = 20;
        resumeMessage[4] = (byte) (cmd >> 24);
        resumeMessage[5] = (byte) (cmd >> 16);
        resumeMessage[6] = (byte) (cmd >> 8);
        resumeMessage[7] = (byte) cmd;
        os.write(resumeMessage);
    }

    /**
     * Only sets the local flag; no request goes to the server.
     */
    public void pausePlaying() {
        paused = true;
    }

    public void resumePlaying() {
        paused = false;
    }

    /**
     * Reads one type byte per message until interrupted or the activity finishes. The check runs
     * only after a byte arrives, so a blocked read ends only with data or a closed stream. Server
     * timeout, logoff, reconnect and unknown service codes return normally, read errors propagate,
     * and the watcher is stopped in every case.
     */
    public void processAudioProtocol(long startTime) throws IOException {
        try {

            int msgType;

            watcher = new InputStreamWatcher(startTime);

            /* Read message type from the server */
            while (true) {
                msgType = is.readByte() & 0xff;
                if (Thread.currentThread().isInterrupted() || activityHolder.isFinished()) {
                    break;
                }
                watcher.stillAlive();

                switch (msgType) {

                case 20: { // audio message
                    // True only while no qualifying message has arrived; if this message sets the
                    // flag, AUDIO_RESUME is sent exactly once. AUDIO_START leaves the flag unset,
                    // so it triggers no resume.
                    boolean doesntStartWithLong = !firstMessageReceived;
                    processAudioMessage();
                    if (doesntStartWithLong && firstMessageReceived) {
                        sendAudioStreamRequest(AUDIO_RESUME);
                    }
                    break;
                }

                // Service header after the type byte: command byte, 2-byte sub-opcode, 2-byte
                // parameter length and one option byte. Only command 1 is interpreted.
                case 16: { // service message
                    int rfbServiceCommand = is.readByte() & 0xff;
                    int subOpcode = is.readShort() & 0xffff;
                    is.readShort(); // paramLen not used
                    is.readByte();// HdrOpt not used
                    if (rfbServiceCommand != 1) {
                        Log.d(Config.TAG, "rfbService: " + rfbServiceCommand);
                        break;
                    }
                    // Sub-opcodes 4 and 6 keep the loop running; 2, 3, 5 and any unknown code end
                    // processAudioProtocol.
                    switch (subOpcode) {
                    case 2:
                        Log.d(Config.TAG, "rfbServerSessionTimeout");
                        return;

                    case 3:
                        Log.d(Config.TAG, "rfbServerUserLogOff");
                        return;

                    case 4:
                        Log.d(Config.TAG, "rfbServerSessionTimeoutWarning");
                        break;

                    case 5:
                        Log.d(Config.TAG, "rfbServerReconnect");
                        return;

                    case 6:
                        Log.d(Config.TAG, "rfbServerReboot");
                        break;

                    default:
                        Log.d(Config.TAG, "rfbDisconnect: " + subOpcode);
                        return;
                    }
                    break; // end case
                }

                // For unknown types only the type byte is consumed.
                default:
                    break;
                }
            }
        } finally {
            if (watcher != null) {
                watcher.finish();
            }
        }

    }

    /**
     * Skips a 1-byte and a 2-byte field, then reads a 4-byte value and reverses its bytes.
     * Example: wire bytes 00 10 00 00 read as 0x00100000, swapped to 0x00001000, which means 4096
     * bytes of MP3; FC FF FF FF becomes 0xFFFFFFFC, which is -4, AUDIO_RESUME.
     */
    private void processAudioMessage() throws IOException {
        is.readByte(); // sub-opcode, not used
        is.readShort(); // length, not used
        // control codes and data lengths alike come in the swapped byte order
        int e = swapBytes(is.readInt());
        switch (e) {
        // Propagates out of processAudioProtocol and ends the reader loop.
        case AUDIO_FAILED:
            throw new IOException("Audio failed");
        case AUDIO_OSCILLATOR:
        {
            Log.d(Config.TAG, "AUDIO_OSCILLATOR");
            firstMessageReceived = true;
            break;
        }
        case AUDIO_RESUME:
        {
            Log.d(Config.TAG, "AUDIO_RESUME");
            firstMessageReceived = true;
            paused = false;
            break;
        }
        case AUDIO_PAUSE:
        {
            Log.d(Config.TAG, "AUDIO_PAUSE");
            firstMessageReceived = true;
            paused = true;
            break;
        }
        case AUDIO_STOP:
        {
            Log.d(Config.TAG, "AUDIO_STOP");
            firstMessageReceived = true;
            break;
        }
        // The only control message that leaves firstMessageReceived unchanged.
        case AUDIO_START:
        {
            Log.d(Config.TAG, "AUDIO_START");
            break;
        }
        default: {
            // Positive values carry the length of the following MP3 data
            if (e > 0) {
                firstMessageReceived = true;
                // Zero reads nothing. Example: 25000 is read and played as chunks of 10000, 10000
                // and 5000.
                int remaining = e;
                while (remaining > 0) {
                    int chunk = Math.min(remaining, data.length);
                    is.readFully(data, 0, chunk);
                    playMp3Data(data, 0, chunk);
                    remaining -= chunk;
                }
            }
            break;
        }
        }
    }

    /**
     * Creates the decoder and a streaming AudioTrack fixed at 22050 Hz, stereo, 16-bit PCM with
     * the minimum buffer size. If either step fails, failed is set and audioTrack stays null.
     */
    private void initAudio() {
        try {
            decoder = new Mp3Decoder();
        } catch (AudioException e1) {
            Log.w(Config.TAG, e1);
            failed = true;
            return;
        }

        int minSize = AudioTrack.getMinBufferSize(22050,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = null;
        try {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 
                    22050, 
                    AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, 
                    minSize, 
                    AudioTrack.MODE_STREAM);
            Log.d(Config.TAG, "initAudio: buffer_size=" + minSize);
        } catch (Exception e) {
            Log.w(Config.TAG, e);
        }
        if (audioTrack == null) {
            failed = true;
        } else {
            initialized = true;
        }
    }

    /**
     * On the first call it initializes audio once and starts the playback thread; if audio could
     * not be initialized, the data is dropped. The decoder's feed is shared between this reader
     * thread and the playback thread.
     */
    private void playMp3Data(final byte[] mp3Data, final int position, final int length) throws IOException {
        if (playingThread == null) {
            if (!initialized && !failed) {
                initAudio();
            }
            if (!initialized) {
                return;
            }
            playingThread = new Thread() {
                byte[] pcm;

                @Override
                public void run() {
                    // PCM buffer is the larger of AUDIO_BUFFER_SIZE (100000) and the decoder's
                    // output block size.
                    pcm = new byte[AUDIO_BUFFER_SIZE < decoder.getOutBlockSize() ? 
                            decoder.getOutBlockSize() : AUDIO_BUFFER_SIZE];
                    try {
                        while (!Thread.currentThread().isInterrupted()) {
                            // Before playback starts it polls every 500 ms until 8192 input bytes
                            // are fed. Example: one 4096-byte chunk keeps it waiting; after a
                            // second one it starts decoding.
                            if (audioPlaying || decoder.getFeedSize() >= PREBUFFER_SIZE) {
                                int blockSize = decoder.decodeData(pcm, paused);
                                audioTrack.write(pcm, 0, blockSize);
                                
                                // play() is called only after the first block is written, so the
                                // track already holds data; the input format is read then and only
                                // logged.
                                if (!audioPlaying) {
                                    audioTrack.play();
                                    decoder.readFormat();
                                    Log.d(Config.TAG, "Input format: rate=" + decoder.getRate() + 
                                            " channels=" + decoder.getChannels() +
                                            " encoding=" + Integer.toHexString(decoder.getEncoding()));

                                    audioPlaying = true;
                                }
                            } else {
                                Thread.sleep(500);
                            }
                        }
                    } catch (IOException e) {
                        Log.w(Config.TAG, e);
                    } catch (InterruptedException e) {
                        Log.w(Config.TAG, e);
                    }
                }
            };
            playingThread.start();
        }
        // At MEDIA_LIMIT or more buffered bytes, the incoming chunk is replaced by feedData(null,
        // 0, 0) rather than added.
        if (decoder.getFeedSize() < MEDIA_LIMIT) {
            decoder.feedData(mp3Data, position, length);
        } else {
            decoder.feedData(null, 0, 0);
        }
    }

    private static final int AUDIO_BUFFER_SIZE = 100000;

    /**
     * 0x20000; connect tests this bit in featuresMask.
     */
    final public static int rfbRemoteAudioFeature = 131072;

    /**
     * Expects a 4-byte zero, then a 12-byte "RFB ddd.ddd\n" string. It echoes the string back with
     * the server's major version and the requested minor version. It sends the user name as a
     * one-byte length plus platform-default-charset bytes, then reads a state byte, one ignored
     * byte and the feature mask. The mask is stored before the state is checked.
     */
    private void initVersion(int protocolRequested, String User) throws IOException {

        int deviceId = is.readInt(); // ver
        // On a nonzero first value, whatever bytes are already available are drained before
        // failing.
        if (deviceId != 0) {
            byte data[] = new byte[is.available()];
            is.readFully(data);
            throw new IOException("Read error: Host is not an RFB server");
        }

        byte buf[] = new byte[12]; // pf

        is.readFully(buf);
        if ((buf[0] != 'R') || (buf[1] != 'F') || (buf[2] != 'B') || (buf[3] != ' ') || (buf[4] < '0') || (buf[4] > '9') || (buf[5] < '0') || (buf[5] > '9') || (buf[6] < '0')
                || (buf[6] > '9') || (buf[7] != '.') || (buf[8] < '0') || (buf[8] > '9') || (buf[9] < '0') || (buf[9] > '9') || (buf[10] < '0') || (buf[10] > '9') || (buf[11] != '\n')) {
            throw new IOException("Host is not an RFB server");
        } else {
            // Example: "RFB 003.008\n" gives serverMajor 3 and serverMinor 8.
            serverMajor = (((buf[4] - '0') * 100) + ((buf[5] - '0') * 10) + (buf[6] - '0'));
            serverMinor = (((buf[8] - '0') * 100) + ((buf[9] - '0') * 10) + (buf[10] - '0'));
        }

        // Keeps three digits, so 10 stays 10 and 1234 becomes 234. The digits "010" replace the
        // minor field, giving "RFB 003.010\n" for the example above.
        protocolRequested = protocolRequested % 1000;
        buf[8] = (byte) ((protocolRequested / 100) + '0');
        buf[9] = (byte) (((protocolRequested / 10) % 10) + '0');
        buf[10] = (byte) ((protocolRequested % 10) + '0');

        os.write(buf);

        byte clientState = is.readByte();

        // Only client states 10 and 20 allow the handshake to continue.
        if (clientState != 10 && clientState != 20) {
            throw new IOException("Init failed");
        }

        byte[] userBytes = User.getBytes();
        byte[] tempBytes = new byte[userBytes.length + 1];
        tempBytes[0] = (byte) userBytes.length;
        System.arraycopy(userBytes, 0, tempBytes, 1, userBytes.length);
        os.write(tempBytes);

        int serverState = is.readByte() & 0xff;

        is.readByte();
        featuresMask = is.readInt();

        // States 3, 5 and 6 are rejected as bad init codes, and 7 as a feature already in shared
        // use; any other state is accepted.
        if ((serverState == 3) || (serverState == 5) || (serverState == 6)) {
            throw new IOException("Bad init code received");
        } else if (serverState == 7) {
            throw new IOException("rfbFeatureInSharedUse received");
        }
        Log.d(Config.TAG, "PlaySound.initVersion: USER " + User + " serverMask=0x" + Integer.toHexString(featuresMask));
    }

    /**
     * Negotiate the authentication scheme.
     */
    private int readAuthScheme() throws IOException {
        // Read the authentication scheme.
        int scheme = is.readInt();

        // Scheme 0 is followed by a 4-byte length and a reason text, which becomes the exception
        // message.
        if (scheme == 0) {
            // Connection failed.
            int reasonLen = is.readInt();
            byte[] buf = new byte[reasonLen];
            is.readFully(buf);
            throw new IOException(new String(buf));
        }

        // Only schemes 1 (none), 2 (password) and 3 are accepted; the rest fail here before
        // authenticate's switch.
        if (scheme != NoAuth && scheme != VncAuth && scheme != 3 /* SSP */){
            throw new IOException("Unknown authentication scheme from RFB server " + scheme);
        }
        return scheme;
    }

    /**
     * Authenticate the connection.
     */
    private int authenticate(String Password) throws IOException {
        // With password auth, the server sends an RSA modulus and an exponent, each as a length
        // byte plus bytes. The password is encrypted with that key, with MD5 or a null digest if
        // MD5 is unavailable, and sent with a one-byte length prefix; the server answers with a
        // 4-byte result.
        int rsec;
        int scheme = readAuthScheme();
        switch (scheme) {

        case NoAuth:
            Log.d(Config.TAG, "No authentication needed");
            return VncAuthOK;

        case VncAuth: {
            int nmodsize = is.readUnsignedByte();
            byte[] nmod = new byte[nmodsize];
            is.readFully(nmod);
            int eszie = is.readUnsignedByte();
            byte[] e = new byte[eszie];
            is.readFully(e);
            RSAPublicKey RSApk = new RSAPublicKey(nmod, e);

            MessageDigest md5;
            try {
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException nsaex) {
                md5 = null;
                Log.w(Config.TAG, nsaex);
            }

            byte[] buf = RSAAlgorithm.publicKeyEncrypt(Password.getBytes(), RSApk, md5);
            byte[] lenBuf = new byte[1];
            lenBuf[0] = (byte) buf.length;
            os.write(lenBuf);
            os.write(buf);

            try {
                rsec = is.readInt();
            } catch (IOException e2) {
                closeConnection();
                rsec = VncAuthFailed;
                Log.d(Config.TAG, "BAD auth");
            }
            {
                switch (rsec) {
                case 0: // ok
                    Log.d(Config.TAG, "RD authentication succeeded");
                    return VncAuthOK;

                // Both a plain failure and too many tries map to VncAuthFailed, so connect cannot
                // tell them apart.
                case 1: // failed
                    Log.d(Config.TAG, "RD authentication failed");
                    return VncAuthFailed;

                case 2: // failed, too many
                    Log.d(Config.TAG, "RD authentication failed - too many tries");
                    return VncAuthFailed;

                default:
                    Log.d(Config.TAG, "Unknown RD authentication result " + rsec);
                    return -1;
                }
            }
        }


        // Scheme 3 returns -2, which connect treats as a failed login because it is not VncAuthOK.
        case 3: // SSP
            return -2;
        default:

            Log.d(Config.TAG, "Unknown RD authentication scheme " + scheme);
            return -1;
        }
    }

    /**
     * Reverses the four bytes: 0x11223344 becomes 0x44332211. The unsigned shift keeps the top
     * byte from sign-extending when its high bit is set.
     */
    private static int swapBytes(int e) {
        int newE = ((e & 0x000000ff) << 24) | 
        ((e & 0x0000ff00) << 8) | 
        ((e & 0x00ff0000) >>> 8) | 
        ((e & 0xff000000) >>> 24);
        return newE;
    }
}
