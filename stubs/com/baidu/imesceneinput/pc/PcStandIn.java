/*
 * Runs a loopback PC: run binds three UDP sockets, each read by a daemon thread, starts the HTTP
 * update server and tries the broker, then sends every stdin line to the phone until end of input
 * exits the process. A UDP hello sets mPhone and an MQTT hello sets mMqttPhone; sendToPhone
 * prefers UDP and otherwise uses MQTT, adding src and dst when absent. MQTT publishes go through
 * one executor thread. A verification code exists only after a generate or request message, and
 * verify or install compares against it. Options are read in --key value pairs; an unpaired last
 * argument is ignored.
 */
package com.baidu.imesceneinput.pc;

import com.baidu.imesceneinput.data.QrCodeParser;
import com.baidu.imesceneinput.data.TcpHeader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Stands in for the PC program the phone pairs with, a host that can't be had here. It listens on
 * 127.0.0.1 only: the UDP session (41204, TcpHeader + JSON), discovery and verify (41111, 43333,
 * raw JSON), the MQTT topic athena/&lt;id&gt;/&lt;st&gt; on a broker, and, for the update check,
 * an HTTP update server. Every line typed on stdin goes to the connected phone as a message.
 *
 * Options (--key value): guid, pcname, ec, st, broker (also the property sceneinput.broker),
 * update-port, update-version, update-file, update-policy, update-interval, update-banner.
 */
public class PcStandIn {
    private static final String LOOPBACK = "127.0.0.1";
    private static final int SESSION_PORT = 41204;
    private static final int SCENE_PORT = 41111;
    private static final int SNIFF_PORT = 43333;
    private static final String PC_VERSION = "2.0.0.0";
    private static final String PACKAGE_PATH = "/update.apk";
    private static final String BANNER_PATH = "/banner.png";

    private final Map<String, String> mOptions = new HashMap<String, String>();
    private final String mGuid;
    private final String mSt;
    private final String mSelf;
    private final Random mRandom = new Random();

    private DatagramSocket mSessionSocket;
    private volatile SocketAddress mPhone;
    private MqttClient mMqtt;
    private String mTopic;
    private volatile String mMqttPhone;
    private volatile String mCode;
    private final ExecutorService mPublisher = Executors.newSingleThreadExecutor();

    private PcStandIn(String[] args) {
        mOptions.put("guid", "pc-guid-1");
        mOptions.put("pcname", "TestPC");
        mOptions.put("ec", "2");
        mOptions.put("st", "12345");
        mOptions.put("broker", System.getProperty("sceneinput.broker", "tcp://127.0.0.1:1883"));
        mOptions.put("update-port", "41280");
        mOptions.put("update-version", "0");
        mOptions.put("update-policy", "optional");
        mOptions.put("update-interval", "0");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("expected --key value, got " + args[i]);
            }
            mOptions.put(args[i].substring(2), args[i + 1]);
        }
        mGuid = mOptions.get("guid");
        mSt = mOptions.get("st");
        mSelf = mGuid + "_" + mSt;
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        new PcStandIn(args).run();
    }

    private void run() throws Exception {
        InetAddress loopback = InetAddress.getByName(LOOPBACK);
        mSessionSocket = new DatagramSocket(new InetSocketAddress(loopback, SESSION_PORT));
        final DatagramSocket scene = new DatagramSocket(new InetSocketAddress(loopback, SCENE_PORT));
        final DatagramSocket sniff = new DatagramSocket(new InetSocketAddress(loopback, SNIFF_PORT));
        startThread(new Runnable() {
            @Override public void run() { sessionLoop(); }
        });
        startThread(new Runnable() {
            @Override public void run() { discoveryLoop(scene); }
        });
        startThread(new Runnable() {
            @Override public void run() { discoveryLoop(sniff); }
        });
        startUpdateServer(loopback);
        startMqtt();

        System.out.println("qr ?id=" + mGuid + "&st=" + mSt + "&lc="
                + QrCodeParser.numberIpToHexString(LOOPBACK) + Integer.toHexString(SESSION_PORT)
                + "&pcname=" + mOptions.get("pcname"));
        System.out.println("ports session udp " + SESSION_PORT + ", discovery udp " + SCENE_PORT
                + " and " + SNIFF_PORT + ", update http " + mOptions.get("update-port"));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            JsonObject msg;
            if (line.startsWith("{")) {
                try {
                    msg = JsonParser.parseString(line).getAsJsonObject();
                } catch (RuntimeException e) {
                    System.out.println("not a JSON object: " + e.getMessage());
                    continue;
                }
            } else {
                msg = new JsonObject();
                msg.addProperty("msg", line);
            }
            sendToPhone(msg);
        }
        System.exit(0);
    }

    private static void startThread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- UDP session

    private void sessionLoop() {
        byte[] buf = new byte[4096];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                mSessionSocket.receive(p);
                TcpHeader header = TcpHeader.buildHeader(Arrays.copyOf(p.getData(), p.getLength()));
                if (header == null || !header.verifyHeader()
                        || header.length < 0 || header.length > p.getLength() - TcpHeader.HEADER_SIZE) {
                    System.out.println("bad frame from " + p.getSocketAddress());
                    continue;
                }
                String body = new String(p.getData(), TcpHeader.HEADER_SIZE, header.length, StandardCharsets.UTF_8);
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                String msg = json.has("msg") ? json.get("msg").getAsString() : "";
                SocketAddress from = p.getSocketAddress();
                if (msg.equals("conn")) {
                    sendFrame(from, reply("conn"));
                } else if (msg.equals("hello")) {
                    mPhone = from;
                    System.out.println("phone connected over udp from " + from + ": " + body);
                    JsonObject hello = reply("hello");
                    hello.addProperty("version", PC_VERSION);
                    sendFrame(from, hello);
                } else if (msg.equals("heartbeat")) {
                    sendFrame(from, reply("heartbeat"));
                } else if (msg.equals("bye") || msg.equals("disc")) {
                    if (from.equals(mPhone)) {
                        mPhone = null;
                        System.out.println("phone left (" + msg + ")");
                    }
                } else {
                    System.out.println("recv " + body);
                }
            } catch (Exception e) {
                System.out.println("session: " + e);
            }
        }
    }

    private static JsonObject reply(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("msg", msg);
        return o;
    }

    private void sendFrame(SocketAddress to, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        TcpHeader header = new TcpHeader();
        header.length = body.length;
        header.magic = TcpHeader.MAGIC;
        header.type = TcpHeader.TYPE_JSON;
        header.reserved = (int) Long.parseLong(mSt);
        byte[] frame = Arrays.copyOf(header.toBytes(), TcpHeader.HEADER_SIZE + body.length);
        System.arraycopy(body, 0, frame, TcpHeader.HEADER_SIZE, body.length);
        mSessionSocket.send(new DatagramPacket(frame, frame.length, to));
    }

    private void sendToPhone(JsonObject msg) {
        try {
            SocketAddress phone = mPhone;
            String mqttPhone = mMqttPhone;
            if (phone != null) {
                sendFrame(phone, msg);
            } else if (mqttPhone != null) {
                if (!msg.has("src")) {
                    msg.addProperty("src", mSelf);
                }
                if (!msg.has("dst")) {
                    msg.addProperty("dst", mqttPhone);
                }
                publish(msg);
            } else {
                System.out.println("no phone connected, not sent");
                return;
            }
            System.out.println("sent " + msg);
        } catch (Exception e) {
            System.out.println("send: " + e);
        }
    }

    // ---------------------------------------------------------------- discovery and verify

    private void discoveryLoop(DatagramSocket socket) {
        byte[] buf = new byte[4096];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                String text = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                String msg = json.has("msg") ? json.get("msg").getAsString() : "";
                if (msg.startsWith("baidu sceneinput")) {
                    JsonObject found = new JsonObject();
                    found.addProperty("guid", mGuid);
                    found.addProperty("time", String.valueOf(System.currentTimeMillis()));
                    sendRaw(socket, p.getSocketAddress(), found);
                } else if (msg.equals("sniffer") && json.has("value")) {
                    onSniffer(socket, p.getSocketAddress(), json.getAsJsonObject("value"));
                } else {
                    System.out.println("discovery recv " + text);
                }
            } catch (Exception e) {
                System.out.println("discovery: " + e);
            }
        }
    }

    private void onSniffer(final DatagramSocket socket, final SocketAddress from, JsonObject value) throws Exception {
        String msg = value.has("msg") ? value.get("msg").getAsString() : "";
        if (msg.equals("whoisthere")) {
            JsonObject imhere = reply("imhere");
            imhere.addProperty("guid", mGuid);
            imhere.addProperty("ec", Integer.parseInt(mOptions.get("ec")));
            imhere.addProperty("pcname", mOptions.get("pcname"));
            sendSniffer(socket, from, imhere);
            return;
        }
        System.out.println("sniffer recv " + value);
        if (msg.equals("generateVerificationCode") || msg.equals("requestVerificationCode")) {
            mCode = String.format("%04d", mRandom.nextInt(10000));
            System.out.println("verification code " + mCode);
        } else if (msg.equals("verifyVerificationCode") || msg.equals("install")) {
            String code = value.has("verificationCode") ? value.get("verificationCode").getAsString() : null;
            boolean ok = mCode != null && mCode.equals(code);
            JsonObject result = reply("verifyResult");
            result.addProperty("ec", ok ? 0 : 1);
            sendSniffer(socket, from, result);
            if (ok && msg.equals("install")) {
                // The PC installs its scene program before it answers; the phone waits up to 81 s.
                startThread(new Runnable() {
                    @Override public void run() {
                        try {
                            Thread.sleep(2000);
                            JsonObject installed = reply("installResult");
                            installed.addProperty("ec", 0);
                            sendSniffer(socket, from, installed);
                        } catch (Exception e) {
                            System.out.println("install: " + e);
                        }
                    }
                });
            }
        }
    }

    private void sendSniffer(DatagramSocket socket, SocketAddress to, JsonObject value) throws IOException {
        JsonObject o = reply("sniffer");
        o.add("value", value);
        sendRaw(socket, to, o);
        System.out.println("sniffer sent " + o + " to " + to);
    }

    private static void sendRaw(DatagramSocket socket, SocketAddress to, JsonObject json) throws IOException {
        byte[] b = json.toString().getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(b, b.length, to));
    }

    // ---------------------------------------------------------------- MQTT

    private void startMqtt() {
        String broker = mOptions.get("broker");
        mTopic = "athena/" + mGuid + "/" + mSt;
        try {
            mMqtt = new MqttClient(broker, MqttClient.generateClientId(), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setConnectionTimeout(3);
            options.setCleanSession(true);
            mMqtt.setCallback(new MqttCallback() {
                @Override public void connectionLost(Throwable cause) {
                    System.out.println("mqtt lost: " + cause);
                }

                @Override public void messageArrived(String topic, MqttMessage message) {
                    onMqtt(new String(message.getPayload(), StandardCharsets.UTF_8));
                }

                @Override public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            mMqtt.connect(options);
            mMqtt.subscribe(mTopic);
            System.out.println("mqtt on " + broker + " topic " + mTopic);
        } catch (Exception e) {
            mMqtt = null;
            System.out.println("no mqtt broker at " + broker + " (" + e.getMessage() + "), going on without mqtt");
        }
    }

    private void onMqtt(String text) {
        try {
            JsonObject json = JsonParser.parseString(text).getAsJsonObject();
            String src = json.has("src") ? json.get("src").getAsString() : "";
            String dst = json.has("dst") ? json.get("dst").getAsString() : "";
            String msg = json.has("msg") ? json.get("msg").getAsString() : "";
            if (src.equals(mSelf) || !(dst.equals(mSelf) || dst.equals("*"))) {
                return;
            }
            if (msg.equals("hello")) {
                mMqttPhone = src;
                System.out.println("phone connected over mqtt as " + src);
                JsonObject hello = new JsonObject();
                hello.addProperty("src", mSelf);
                hello.addProperty("dst", src);
                hello.addProperty("msg", "hello");
                hello.addProperty("version", PC_VERSION);
                publish(hello);
            } else if (msg.equals("lost") || msg.equals("bye") || msg.equals("disc")) {
                if (src.equals(mMqttPhone)) {
                    mMqttPhone = null;
                    System.out.println("phone left mqtt (" + msg + ")");
                }
            } else {
                System.out.println("mqtt recv " + text);
            }
        } catch (Exception e) {
            System.out.println("mqtt: " + e);
        }
    }

    private void publish(final JsonObject json) {
        // Paho completes a publish on its callback thread, so one made inside messageArrived would
        // wait for ever: publish from a thread of our own.
        mPublisher.execute(new Runnable() {
            @Override public void run() {
                try {
                    mMqtt.publish(mTopic, new MqttMessage(json.toString().getBytes(StandardCharsets.UTF_8)));
                } catch (Exception e) {
                    System.out.println("mqtt publish: " + e);
                }
            }
        });
    }

    // ---------------------------------------------------------------- update server

    private void startUpdateServer(InetAddress loopback) throws Exception {
        final int port = Integer.parseInt(mOptions.get("update-port"));
        final String file = mOptions.get("update-file");
        final String banner = mOptions.get("update-banner");
        final String md5 = file == null ? null : md5(new File(file));
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                if (ex.getRequestMethod().equals("POST")) {
                    String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    String posted = formValue(form, "product_version");
                    boolean offer = false;
                    try {
                        offer = md5 != null && compareVersions(mOptions.get("update-version"), posted) > 0;
                    } catch (RuntimeException e) {
                        System.out.println("update check: version not dotted ints: " + posted);
                    }
                    System.out.println("update check from version " + posted + (offer ? ": offered " : ": none, have ")
                            + mOptions.get("update-version"));
                    respond(ex, 200, "text/xml", updateXml(offer, "http://" + LOOPBACK + ":" + port, md5)
                            .getBytes(StandardCharsets.UTF_8));
                } else if (path.equals(PACKAGE_PATH) && file != null) {
                    respond(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(new File(file).toPath()));
                } else if (path.equals(BANNER_PATH) && banner != null) {
                    respond(ex, 200, "image/png", Files.readAllBytes(new File(banner).toPath()));
                } else {
                    respond(ex, 404, "text/plain", new byte[0]);
                }
            }
        });
        server.start();
        if (file == null) {
            System.out.println("update server offers nothing: no --update-file");
        }
    }

    private String updateXml(boolean offer, String base, String md5) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>\n");
        sb.append("<type>appstartup</type>\n");
        if (offer) {
            String version = mOptions.get("update-version");
            sb.append("<updateinfo>\n<type>appupdate</type>\n")
                    .append("<policy>").append(mOptions.get("update-policy")).append("</policy>\n")
                    .append("<interval>").append(mOptions.get("update-interval")).append("</interval>\n")
                    .append("<version>").append(version).append("</version>\n")
                    .append("<wording>Version ").append(version).append(" is out.</wording>\n")
                    .append("<url>").append(base).append(PACKAGE_PATH).append("</url>\n")
                    .append("<md5>").append(md5).append("</md5>\n")
                    .append("<bannerimageurl>").append(base).append(BANNER_PATH).append("</bannerimageurl>\n")
                    .append("</updateinfo>\n");
        }
        return sb.append("</update>\n").toString();
    }

    private static void respond(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static String formValue(String form, String key) throws IOException {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    /** Compares dotted ints; a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i].trim()) : 0,
                    i < y.length ? Integer.parseInt(y[i].trim()) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
