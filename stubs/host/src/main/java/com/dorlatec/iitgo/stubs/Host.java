/*
 * Stand-in for the remote computer (another machine): a program of its own that listens on 127.0.0.1,
 * speaks the app's encrypted channel (RSA key exchange, then AES frames from the client) and its
 * desktop protocol, and shows a desktop it draws itself. Keys and clicks it receives are logged and
 * drawn on that desktop, so the app sees them on its next update.
 * Sound goes through its relay at RELAY_PORT (reverse connections in the fake TLS record layer): the
 * microphone's MP3 that it receives on one channel is sent back on the playback channel, an echo.
 * Usage: java -cp stubs/host/target/classes com.dorlatec.iitgo.stubs.Host PORT [STATUS [RELAY_PORT]]
 *   STATUS: the status byte the host answers the user with (0 accepts; 3, 5 and 6 refuse; 7 asks whether
 *   to share the session). Told on its standard input, one command a line, it also sends to the open
 *   sessions: "resize W H" (a new desktop size), "monitors N" (N monitors side by side, each an equal strip
 *   of the desktop, then the whole desktop; 1 is the single monitor it starts with), "warn" (the session is
 *   about to time out) and "terminate" (the session is ended); "status N" changes the status byte for the
 *   next users.
 */
package com.dorlatec.iitgo.stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Host {

    public static final int WIDTH = 800, HEIGHT = 480;
    /** Service-message reasons: the session is terminated, or about to time out. */
    public static final int TERMINATED = 1, TIMEOUT_WARNING = 4;
    private static final int FEATURES = 0x0800 | 0x0002 | 0x20000; // input, host cursor, remote audio
    private static final int AUDIO = 20, MICROPHONE = 0x22, AUDIO_PAUSE = -3, AUDIO_RESUME = -4;

    private final ServerSocket server;
    private volatile int status;
    private BufferedImage desktop = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
    private final List<Session> sessions = new ArrayList<>();
    private final List<Session> playback = new ArrayList<>();
    private ServerSocket relay;
    private final StringBuilder typed = new StringBuilder();
    private final List<String> events = new ArrayList<>();
    private final List<int[]> clicks = new ArrayList<>();
    private String note = "";
    private int monitorCount = 1;
    /** Counts changes of the desktop; a session sends an update when it has not sent this one. */
    private int version;

    public Host(int port, int status) throws IOException {
        this.status = status;
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        draw();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Host host = new Host(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        host.start();
        host.startRelay(args.length > 2 ? Integer.parseInt(args[2]) : host.port() + 1);
        System.out.println("host: listening on 127.0.0.1:" + host.port());
        java.io.BufferedReader commands = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = commands.readLine()) != null; ) {
            String[] c = line.trim().split("\\s+");
            if (c[0].equals("resize")) {
                host.resize(Integer.parseInt(c[1]), Integer.parseInt(c[2]));
            } else if (c[0].equals("monitors")) {
                host.setMonitors(Integer.parseInt(c[1]));
            } else if (c[0].equals("warn")) {
                host.serviceMessage(TIMEOUT_WARNING);
            } else if (c[0].equals("terminate")) {
                host.serviceMessage(TERMINATED);
            } else if (c[0].equals("status")) {
                host.setStatus(Integer.parseInt(c[1]));
            }
        }
    }

    /** A new desktop size: each open session is told, and then updated in that size. */
    public synchronized void resize(int width, int height) throws IOException {
        desktop = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (Session s : sessions) {
            s.out.write(4);
            s.out.write(0);
            s.out.writeShort(width);
            s.out.writeShort(height);
            s.out.flush();
            s.sentVersion = -1;
        }
        event("desktop resized to " + width + "x" + height);
        draw();
    }

    /** A new monitor layout: each open session gets a desktop-size rect (-223) followed by the monitor list. */
    public synchronized void setMonitors(int count) throws IOException {
        monitorCount = count;
        for (Session s : sessions) {
            s.out.write(0); // FramebufferUpdate
            s.out.write(0);
            s.out.writeShort(1);
            s.out.writeShort(0);
            s.out.writeShort(0);
            s.out.writeShort(width());
            s.out.writeShort(height());
            s.out.writeInt(-223);
            s.monitors();
            s.out.flush();
        }
        event(count + " monitor(s) side by side");
    }

    /** A service message to each open session (TERMINATED or TIMEOUT_WARNING). */
    public synchronized void serviceMessage(int reason) throws IOException {
        for (Session s : sessions) {
            s.out.write(16);
            s.out.write(1);
            s.out.writeShort(reason);
            s.out.writeShort(0);
            s.out.write(new byte[2]);
            s.out.flush();
        }
        event("service message " + reason + " sent");
    }

    /** The status byte the next users are answered with. */
    public void setStatus(int status) {
        this.status = status;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Session session = new Session(s);
                    new Thread(session::run, "host-session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "host-accept");
        t.start();
    }

    public void stop() throws IOException {
        server.close();
        if (relay != null) {
            relay.close();
        }
    }

    /**
     * The relay for reverse connections: a SOCKS5-style greeting (05 01, the channel type, the
     * certificate with a 2-byte length) in fake TLS records, answered 05 00; then the channel.
     */
    public void startRelay(int port) throws IOException {
        relay = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!relay.isClosed()) {
                try {
                    Socket s = relay.accept();
                    new Thread(() -> {
                        try {
                            InputStream in = new FakeSslInput(s.getInputStream());
                            OutputStream out = new FakeSslOutput(s.getOutputStream());
                            DataInputStream greeting = new DataInputStream(in);
                            // Only the version byte matches a SOCKS5 greeting. Where SOCKS5 has a
                            // count of methods followed by that many method bytes, this reads one
                            // method byte that must be 1, then one signed channel type, then a
                            // certificate with a 2-byte length.
                            int version = greeting.readUnsignedByte(), methods = greeting.readUnsignedByte();
                            int type = greeting.readByte();
                            byte[] cert = new byte[greeting.readUnsignedShort()];
                            greeting.readFully(cert);
                            boolean ok = version == 5 && methods == 1 && (type == -2 || type == -3) && cert.length > 0;
                            event("relay: channel type " + type + ", certificate " + new String(cert, StandardCharsets.UTF_8)
                                    + (ok ? "" : " refused"));
                            // Here 05 00 means accepted and 05 01 means refused. In SOCKS5 the
                            // second byte names the chosen method, with FF as the refusal and 01
                            // selecting GSSAPI.
                            out.write(new byte[] {5, (byte) (ok ? 0 : 1)});
                            out.flush();
                            if (ok) {
                                new Session(s, in, out).run();
                            } else {
                                s.close();
                            }
                        } catch (IOException e) {
                            event("relay: " + e);
                        }
                    }, "host-relay-session").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "host-relay").start();
    }

    public int relayPort() {
        return relay.getLocalPort();
    }

    /** The microphone's MP3, sent back on each playback channel that is not paused. */
    private synchronized void echo(byte[] mp3) throws IOException {
        for (Session s : playback) {
            if (!s.paused) {
                s.out.write(AUDIO);
                s.out.write(0);
                s.out.writeShort(0);
                s.out.writeInt(Integer.reverseBytes(mp3.length)); // the length in the control codes' order
                s.out.write(mp3);
                s.out.flush();
            }
        }
    }

    /** What the host received so far, one line an event. */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** The desktop as the host drew it, 0xRRGGBB pixels. */
    public synchronized int[] pixels() {
        return desktop.getRGB(0, 0, desktop.getWidth(), desktop.getHeight(), null, 0, desktop.getWidth());
    }

    public synchronized int width() {
        return desktop.getWidth();
    }

    public synchronized int height() {
        return desktop.getHeight();
    }

    private synchronized void event(String e) {
        events.add(e);
        System.out.println("host: " + e);
        notifyAll();
    }

    /** Draws the desktop: coloured areas, its name, what was typed and where it was clicked. */
    private synchronized void draw() {
        Graphics2D g = desktop.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(new Color(0x20, 0x40, 0x80));
        g.fillRect(0, 0, desktop.getWidth(), desktop.getHeight());
        g.setColor(new Color(0xE0, 0x30, 0x30));
        g.fillRect(20, 20, 200, 120);
        g.setColor(new Color(0x30, 0xC0, 0x40));
        g.fillRect(240, 20, 200, 120);
        g.setColor(new Color(0xF0, 0xD0, 0x20));
        g.fillRect(460, 20, 200, 120);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 24));
        g.drawString("Host stand-in desktop", 20, 190);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 22));
        g.drawString("Typed: " + typed, 20, 240);
        g.drawString(note, 20, 280);
        for (int[] c : clicks) {
            g.setColor(c[2] == 4 ? Color.MAGENTA : Color.WHITE);
            g.fillOval(c[0] - 6, c[1] - 6, 12, 12);
        }
        g.dispose();
        version++;
        notifyAll();
    }

    private synchronized void key(int keysym, boolean down) {
        event("key " + (down ? "down" : "up") + " 0x" + Integer.toHexString(keysym));
        if (!down) {
            return;
        }
        if (keysym >= 0x20 && keysym <= 0x7e) {
            typed.append((char) keysym);
        } else if (keysym == 0xff08 && typed.length() > 0) {
            typed.setLength(typed.length() - 1);
        } else if (keysym >= 0xffe1 && keysym <= 0xffee) {
            return; // modifiers change nothing on the desktop
        } else {
            note = "Key 0x" + Integer.toHexString(keysym);
        }
        draw();
    }

    private synchronized void pointer(int mask, int x, int y, int[] lastMask) {
        event("pointer mask " + mask + " at " + x + "," + y);
        if (mask != 0 && mask != lastMask[0]) {
            clicks.add(new int[] {x, y, mask}); // a press leaves a mark
            draw();
        }
        lastMask[0] = mask;
    }

    /** One client connection: the channel, then the desktop protocol. */
    private class Session {
        private final Socket socket;
        private InputStream rawIn;
        private OutputStream rawOut;
        private boolean paused;
        private final ByteArrayOutputStream micStream = new ByteArrayOutputStream();
        private DataInputStream in;
        private FrameOutput out;
        private int bytesPixel = 2;
        private int sentVersion = -1;
        private boolean pendingRequest;
        private int[] region = {0, 0, WIDTH, HEIGHT};
        private final Deflater deflater = new Deflater(6);
        private final int[] lastMask = new int[1];

        Session(Socket socket) throws IOException {
            this(socket, socket.getInputStream(), socket.getOutputStream());
        }

        Session(Socket socket, InputStream rawIn, OutputStream rawOut) {
            this.socket = socket;
            this.rawIn = rawIn;
            this.rawOut = rawOut;
        }

        void run() {
            try {
                FrameInput frames = new FrameInput(rawIn);
                in = new DataInputStream(frames);
                out = new FrameOutput(rawOut);
                channelHandshake(frames);
                int minor = desktopHandshake();
                if (minor == 10 || minor == 14) {
                    audio(minor == 10);
                    return;
                }
                synchronized (Host.this) {
                    sessions.add(this);
                }
                Thread updates = new Thread(this::sendUpdates, "host-updates");
                updates.setDaemon(true);
                updates.start();
                messages();
            } catch (EOFException e) {
                event("session closed by the client");
            } catch (Exception e) {
                event("session ended: " + e);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closing
                }
                synchronized (Host.this) {
                    sessions.remove(this);
                    playback.remove(this);
                    Host.this.notifyAll();
                }
            }
        }

        private void channelHandshake(FrameInput frames) throws Exception {
            if (in.readUnsignedByte() != 2) {
                throw new IOException("the client did not open an encrypted channel");
            }
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(1024);
            KeyPair pair = gen.generateKeyPair();
            RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
            byte[] mod = magnitude(pub.getModulus()), exp = magnitude(pub.getPublicExponent());
            out.write(4);
            out.writeInt(mod.length);
            out.write(mod);
            out.writeInt(exp.length);
            out.write(exp);
            out.flush();
            if (in.readUnsignedByte() != 5) {
                throw new IOException("no cipher from the client");
            }
            int alg = in.readUnsignedByte();
            byte[] encrypted = new byte[in.readInt()];
            in.readFully(encrypted);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
            byte[] key = rsa.doFinal(encrypted);
            if (alg != 31 || key.length != 32) {
                throw new IOException("unsupported cipher " + alg);
            }
            frames.setKey(key);
            out.write(3);
            out.flush();
            event("channel open, AES key received");
        }

        /** The handshake up to the authentication; returns the minor version the client asked for. */
        private int desktopHandshake() throws IOException {
            out.writeInt(0);
            out.write("RFB 009.000\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            byte[] version = new byte[12];
            in.readFully(version);
            int minor = Integer.parseInt(new String(version, 8, 3, StandardCharsets.US_ASCII));
            out.write(20);
            out.flush();
            byte[] user = new byte[in.readUnsignedByte()];
            in.readFully(user);
            event("user " + new String(user, StandardCharsets.UTF_8) + ", answered with status " + status);
            out.write(status);
            out.write(0);
            out.writeInt(FEATURES);
            out.flush();
            if (status == 3 || status == 5 || status == 6) {
                in.readUnsignedByte(); // the client hangs up
                throw new EOFException();
            }
            out.writeInt(1); // no further authentication
            out.flush();
            if (minor == 10 || minor == 14) {
                return minor; // a sound channel
            }
            // The shared flag of ClientInit is read and dropped, so every session stays in the
            // list. Under RFB, a zero flag asks the server to disconnect its other clients.
            in.readUnsignedByte(); // ClientInit
            out.writeShort(width());
            out.writeShort(height());
            out.write(new byte[] {16, 16, 1, 1, 0, 31, 0, 63, 0, 31, 11, 5, 0, 0, 0, 0});
            byte[] name = "Host stand-in".getBytes(StandardCharsets.UTF_8);
            out.writeInt(name.length);
            out.write(name);
            monitors();
            out.flush();
            return minor;
        }

        /** A playback channel gets the echo; a microphone channel sends MP3 that is echoed. */
        private void audio(boolean play) throws IOException {
            if (play) {
                synchronized (Host.this) {
                    out.write(AUDIO);
                    out.write(0);
                    out.writeShort(0);
                    out.writeInt(Integer.reverseBytes(AUDIO_RESUME)); // control codes go little-endian
                    out.flush();
                    playback.add(this);
                }
                event("playback channel open");
            } else {
                event("microphone channel open");
            }
            while (true) {
                int type = in.readUnsignedByte();
                in.skipBytes(3);
                int value = in.readInt();
                if (play && type == AUDIO) {
                    synchronized (Host.this) {
                        paused = value == AUDIO_PAUSE;
                    }
                    event("playback " + (value == AUDIO_PAUSE ? "paused" : value == AUDIO_RESUME ? "resumed" : value));
                } else if (!play && type == MICROPHONE && value > 0) {
                    byte[] mp3 = new byte[value];
                    in.readFully(mp3);
                    micStream.write(mp3);
                    event("microphone: " + value + " bytes, " + mp3Frames(micStream.toByteArray()) + " MP3 frames so far");
                    echo(mp3);
                } else if (!play && type == MICROPHONE) {
                    event("microphone control " + value);
                } else {
                    throw new IOException("unknown sound message " + type);
                }
            }
        }

        /**
         * The monitors side by side, then the whole desktop (one entry for a single monitor): count in the
         * high byte, then left, top, right, bottom LE.
         */
        private void monitors() throws IOException {
            int n = monitorCount > 1 ? monitorCount + 1 : 1;
            out.writeShort(n << 8);
            for (int i = 0; i < n; i++) {
                boolean whole = i == n - 1;
                int left = whole ? 0 : width() * i / monitorCount, right = whole ? width() : width() * (i + 1) / monitorCount;
                for (int v : new int[] {left, 0, right, height()}) {
                    out.write(v & 0xff);
                    out.write(v >> 8);
                }
            }
        }

        private void messages() throws IOException {
            while (true) {
                int type = in.readUnsignedByte();
                switch (type) {
                case 0: { // SetPixelFormat
                    byte[] b = new byte[19];
                    in.readFully(b);
                    // Only the bits-per-pixel byte of the client's 16-byte pixel format is
                    // consulted. Byte order, depth, colour maxima and shifts are skipped. As a
                    // result, 16-bit pixels always go out as big-endian RGB565 and 32-bit pixels
                    // as three bytes R, G, B. RFB requires a server to send pixels in whatever
                    // format the client set.
                    int bpp = b[3] & 0xff;
                    synchronized (Host.this) {
                        bytesPixel = bpp == 32 ? 4 : 2;
                        sentVersion = -1;
                        Host.this.notifyAll();
                    }
                    event("pixel format " + bpp + " bit");
                    break;
                }
                case 2: { // SetEncodings
                    in.readUnsignedByte();
                    int n = in.readUnsignedShort();
                    // The client's encoding list is skipped unread, and every update below is sent
                    // as Tight (7). An RFB server is to use only Raw or the encodings the client
                    // listed.
                    in.skipBytes(4 * n);
                    break;
                }
                case 3: { // FramebufferUpdateRequest, 12 bytes: the region of the monitor shown
                    boolean incremental = in.readUnsignedByte() != 0;
                    int[] r = {in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort()};
                    in.skipBytes(2);
                    synchronized (Host.this) {
                        region = r;
                        if (!incremental) {
                            sentVersion = -1;
                            event("full update requested");
                        }
                        pendingRequest = true;
                        Host.this.notifyAll();
                    }
                    break;
                }
                case 4: { // KeyEvent
                    boolean down = in.readUnsignedByte() != 0;
                    in.skipBytes(2);
                    key(in.readInt(), down);
                    break;
                }
                case 5: { // PointerEvent
                    int mask = in.readUnsignedByte();
                    int x = in.readUnsignedShort(), y = in.readUnsignedShort();
                    pointer(mask, x, y, lastMask);
                    break;
                }
                case 7:
                    event("ctrl-alt-del");
                    synchronized (Host.this) {
                        note = "Ctrl-Alt-Del received";
                        draw();
                    }
                    break;
                case 16:
                    in.skipBytes(7);
                    break;
                case 21:
                    break;
                case 200:
                    event("client said goodbye");
                    throw new EOFException();
                default:
                    throw new IOException("unknown message " + type);
                }
            }
        }

        /** Answers update requests with the desktop when it changed; a bell at least every 20 s. */
        private void sendUpdates() {
            try {
                while (!socket.isClosed()) {
                    int[] pixels;
                    int bp, x, y, w, h;
                    synchronized (Host.this) {
                        long until = System.currentTimeMillis() + 20000;
                        while (!(pendingRequest && sentVersion != version) && !socket.isClosed()
                                && System.currentTimeMillis() < until) {
                            Host.this.wait(1000);
                        }
                        if (socket.isClosed()) {
                            return;
                        }
                        if (!(pendingRequest && sentVersion != version)) {
                            out.write(2); // bell, so that the client's idle watchdog keeps the session
                            out.flush();
                            continue;
                        }
                        pendingRequest = false;
                        sentVersion = version;
                        // the requested region, within the desktop
                        x = Math.min(region[0], desktop.getWidth() - 1);
                        y = Math.min(region[1], desktop.getHeight() - 1);
                        w = Math.max(1, Math.min(region[2], desktop.getWidth() - x));
                        h = Math.max(1, Math.min(region[3], desktop.getHeight() - y));
                        pixels = desktop.getRGB(x, y, w, h, null, 0, w);
                        bp = bytesPixel;
                    }
                    sendDesktop(pixels, bp, x, y, w, h);
                }
            } catch (Exception e) {
                // the session is over
            }
        }

        /** One Tight rect of the desktop at x, y: stream 0, copy filter, zlib. */
        private void sendDesktop(int[] pixels, int bp, int x, int y, int width, int height) throws IOException {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int p : pixels) {
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                if (bp == 2) {
                    int v = ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3);
                    raw.write(v >> 8);
                    raw.write(v);
                } else {
                    raw.write(r);
                    raw.write(g);
                    raw.write(b);
                }
            }
            byte[] data = raw.toByteArray();
            deflater.setInput(data);
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            while ((n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH)) > 0) {
                z.write(buf, 0, n);
                if (n < buf.length) {
                    break;
                }
            }
            byte[] zipped = z.toByteArray();
            synchronized (Host.this) {
                out.write(0); // FramebufferUpdate
                out.write(0);
                out.writeShort(1);
                out.writeShort(x);
                out.writeShort(y);
                out.writeShort(width);
                out.writeShort(height);
                out.writeInt(7); // Tight
                out.write(0); // stream 0, basic, copy
                compactLength(zipped.length);
                out.write(zipped);
                out.flush();
            }
            event("sent the desktop (" + (bp * 8 == 16 ? 16 : 32) + " bit)");
        }

        private void compactLength(int len) throws IOException {
            out.write(len & 0x7f | (len > 0x7f ? 0x80 : 0));
            if (len > 0x7f) {
                out.write((len >> 7) & 0x7f | (len > 0x3fff ? 0x80 : 0));
                if (len > 0x3fff) {
                    out.write(len >> 14);
                }
            }
        }
    }

    private static final int[][] BITRATES = { // kbit/s by index: MPEG-1 layer III, MPEG-2/2.5 layer III
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    private static final int[][] RATES = {{44100, 48000, 32000}, {22050, 24000, 16000}, {11025, 12000, 8000}};

    /** The number of whole layer III frames the stream holds, one after another from its start. */
    static int mp3Frames(byte[] b) {
        int frames = 0;
        for (int p = 0; p + 4 <= b.length; frames++) {
            int h = ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
            int version = (h >> 19) & 3, layer = (h >> 17) & 3, br = (h >> 12) & 15, sr = (h >> 10) & 3;
            if ((h >>> 21) != 0x7ff || layer != 1 || version == 1 || br == 0 || br == 15 || sr == 3) {
                break; // not a layer III frame header
            }
            boolean mpeg1 = version == 3;
            int rate = RATES[mpeg1 ? 0 : version == 2 ? 1 : 2][sr];
            int length = (mpeg1 ? 144 : 72) * BITRATES[mpeg1 ? 0 : 1][br] * 1000 / rate + ((h >> 9) & 1);
            if (p + length > b.length) {
                break;
            }
            p += length;
        }
        return frames;
    }

    private static byte[] magnitude(BigInteger v) {
        byte[] b = v.toByteArray();
        return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
    }

    /** The fake TLS record layer: 17 03 01, length, P, P-1 filler bytes, data (P = 8 - len % 8). */
    private static class FakeSslInput extends RecordInput {
        private final DataInputStream in;

        FakeSslInput(InputStream in) {
            this.in = new DataInputStream(in);
        }

        @Override
        byte[] next() throws IOException {
            // The three header bytes are skipped without checking the content type or version, as
            // TLS would. The payload after the pad bytes is taken as plain data, not as an
            // encrypted, authenticated TLS record.
            in.skipBytes(3);
            int len = in.readUnsignedShort();
            int pad = in.readUnsignedByte();
            in.skipBytes(pad - 1);
            byte[] data = new byte[len - pad];
            in.readFully(data);
            return data;
        }
    }

    /** A byte stream read record by record; next() gives the payload of the next record. */
    private abstract static class RecordInput extends InputStream {
        private byte[] buf = new byte[0];
        private int pos;

        abstract byte[] next() throws IOException;

        private void fill() throws IOException {
            while (pos >= buf.length) {
                buf = next();
                pos = 0;
            }
        }

        @Override
        public int read() throws IOException {
            fill();
            return buf[pos++] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            fill();
            int n = Math.min(len, buf.length - pos);
            System.arraycopy(buf, pos, b, off, n);
            pos += n;
            return n;
        }
    }

    private static class FakeSslOutput extends OutputStream {
        private final OutputStream out;

        FakeSslOutput(OutputStream out) {
            this.out = out;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            for (int done = 0; done < len; ) {
                int n = Math.min(65527, len - done);
                int pad = 8 - n % 8;
                byte[] record = new byte[5 + pad + n];
                record[0] = 0x17;
                record[1] = 3;
                record[2] = 1;
                record[3] = (byte) ((n + pad) >> 8);
                record[4] = (byte) (n + pad);
                record[5] = (byte) pad;
                System.arraycopy(b, off + done, record, 5 + pad, n);
                out.write(record);
                done += n;
            }
            out.flush();
        }
    }

    /** The client's frames as one byte stream: [type][length][payload], type 2 AES-encrypted. */
    private static class FrameInput extends RecordInput {
        private final DataInputStream in;
        private Cipher aes;

        FrameInput(InputStream in) {
            this.in = new DataInputStream(in);
        }

        void setKey(byte[] key) throws Exception {
            aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        }

        @Override
        byte[] next() throws IOException {
            int type = in.readUnsignedByte();
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            if (type == 1) {
                return payload;
            } else if (type == 2 && aes != null) {
                try {
                    byte[] plain = aes.doFinal(payload);
                    return Arrays.copyOf(plain, plain.length - (plain[plain.length - 1] & 0xff));
                } catch (Exception e) {
                    throw new IOException("cannot decrypt a frame", e);
                }
            }
            throw new IOException("unknown frame type " + type);
        }
    }

    /** Plain frames to the client, cut at 65536 bytes. */
    private static class FrameOutput extends DataOutputStream {
        FrameOutput(OutputStream sock) {
            super(new ByteArrayOutputStream());
            this.sock = sock;
        }

        private final OutputStream sock;

        @Override
        public synchronized void flush() throws IOException {
            ByteArrayOutputStream pending = (ByteArrayOutputStream) out;
            byte[] data = pending.toByteArray();
            pending.reset();
            for (int off = 0; off < data.length; off += 65536) {
                int len = Math.min(65536, data.length - off);
                DataOutputStream frame = new DataOutputStream(sock);
                frame.write(1);
                frame.writeInt(len);
                frame.write(data, off, len);
            }
            sock.flush();
        }
    }
}
