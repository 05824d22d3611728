/*
 * Finds and talks to desktop peers over UDP using one shared Netty datagram channel. run() and
 * sniff() bind that channel lazily on an ephemeral port, then send JSON packets either as a
 * broadcast or to each IP decoded from a QR-code string. The other public senders reuse the
 * channel, so one of those two must have bound it first. Every sender runs on its own new thread
 * and waits for each write in turn. Replies arrive on the same channel at RecvHandler, which
 * decodes them and passes the results to GlobalData.
 */
package com.baidu.imesceneinput.net;

import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.data.GlobalData;
import com.baidu.imesceneinput.data.GsonIns;
import com.baidu.imesceneinput.data.QrCodeParser;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.NetStatus;
import com.baidu.imesceneinput.utils.VersionHelper;
import com.baidu.mobstat.StatService;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * A single enum constant gives one process-wide instance, so every caller shares the same event
 * loop group and channel.
 */
public enum UdpBroadCaster {
    INSTANCE;
    
    /**
     * One NIO event loop group is created in the constructor. It carries all I/O for the channel
     * and its handler until stop() shuts it down.
     */
    private final EventLoopGroup mEventLoopGroup;
    private final Bootstrap mBroadcastBootstrap;
    /**
     * Stays null until sniff() or run() binds it inside a block synchronized on this instance.
     * After that it is reused for every send and for receiving replies. The other senders read it
     * without taking the lock.
     */
    private Channel channel;

    /**
     * Read once from StatService and embedded in every BroadCastSniffPackage. It is a static field
     * that is not a compile-time constant, so it is set only after INSTANCE has been constructed.
     * The constructor must therefore never read it, while packets built later see the set value.
     */
    private static final String CUID
            = StatService.getCuid(SceneInputApp.getApplicationCtx());

    // ------------------------------------------------------------------------------
    //
    //  private constants
    //
    // -------------------------------------------------------------------------------

    private static final String TAG = "UdpBroadCaster";

    /**
     * Defaults to the limited broadcast address, but the system property "sceneinput.broadcast"
     * can replace it. It is declared above the two socket addresses because instance initializers
     * run in textual order, and both addresses read it.
     */
    private final String ADDRESS = System.getProperty("sceneinput.broadcast", "255.255.255.255");
    /**
     * Discovery and verification go to SCENE_PORT, while sniffer requests go to SNIFF_PORT. Each
     * destination below pairs one of these fixed ports with either ADDRESS or a decoded peer IP.
     */
    private static final int SCENE_PORT = 41111;
    private static final int SNIFF_PORT = 43333;

    /**
     * Used as the msg field of a BroadCastPackage. FIND_DEVICE is broadcast by broadcast(), and
     * VERIFY_DEVICE is unicast to stored peers by verify().
     */
    private static final String FIND_DEVICE = "baidu sceneinput broadcast find device";
    private static final String VERIFY_DEVICE = "baidu sceneinput verify device alive";

    // ------------------------------------------------------------------------------
    //
    //  private fields
    //
    // -------------------------------------------------------------------------------

    private final InetSocketAddress mSceneInetSocketAddress
            = new InetSocketAddress(ADDRESS, SCENE_PORT);
    private final InetSocketAddress mSniffInetSocketAddress
            = new InetSocketAddress(ADDRESS, SNIFF_PORT);

    /**
     * Only configures the bootstrap and does not bind anything, so building INSTANCE performs no
     * network I/O. SO_BROADCAST must be set for sends to a broadcast ADDRESS to be allowed. A
     * single shared RecvHandler instance handles every channel the bootstrap creates.
     */
    UdpBroadCaster() {
        mEventLoopGroup = new NioEventLoopGroup();
        mBroadcastBootstrap = new Bootstrap();
        mBroadcastBootstrap
                .group(mEventLoopGroup)
                .channel(NioDatagramChannel.class)
                .option(ChannelOption.SO_BROADCAST, true)
                .handler(new RecvHandler());
    }

    /**
     * Logs the given broadcast address.
     */
    private void setBroadCastAddress(String broadCastAddress) {
        // Null and empty input each log a note and return early; no value is stored in either
        // case.
        if (broadCastAddress == null) {
            BDLog.i(TAG, "broadcast is null");
            return;
        }
        if (0 == broadCastAddress.length()) {
            BDLog.i(TAG, "broadcast length is zero");
            return;
        }

        BDLog.i(TAG, "broad cast is %s ", broadCastAddress);
    }

    /**
     * The shape Gson decodes an incoming sniffer reply into: an outer msg plus a typed value.
     * Decoding uses a TypeToken so that value becomes a SniffPackage rather than a generic map.
     */
    private static class SnifferBasePackage<T> {
        private String msg;
        T value;
    }

    /**
     * Holds the union of fields seen across the "imhere", "verifyResult" and "installResult"
     * replies. A field absent from a given reply keeps its default, which is 0 or null.
     */
    private static class SniffPackage {
        private int ec;
        /**
         * The JSON key is "errmsg", which differs from the Java field name.
         */
        @SerializedName("errmsg")
        private String errMsg;
        private String msg;
        private String guid;
        private String pcname;
        private int progress;
    }

    public static class SniffPackageNormal {
        private String msg;
        SniffPackageNormal(String msg) {
            this.msg = msg;
        }
    }

    /**
     * The payload for the install request. Besides the code, it always reports os as "android" and
     * app_version from VersionHelper at construction time.
     */
    public static class SniffPackageInStallVerificationCode {
        private String msg;
        private String verificationCode;
        private String os;
        private String app_version;
        SniffPackageInStallVerificationCode(String msg, String verificationCode) {
            this.msg = msg;
            this.verificationCode = verificationCode;
            os = "android";
            app_version = VersionHelper.getAppVersion();
        }
    }

    public static class SniffPackageVerificationCode {
        private String msg;
        private String verificationCode;
        SniffPackageVerificationCode(String msg, String verificationCode) {
            this.msg = msg;
            this.verificationCode = verificationCode;
        }
    }

    /**
     * The outgoing sniffer envelope, serialized as cuid, msg and value. Every sniffer sender
     * passes "sniffer" as msg and varies only the nested value.
     */
    private static class BroadCastSniffPackage<T> {
        private String cuid = CUID;
        private String msg;
        private T value;

        BroadCastSniffPackage(String msg, T value) {
            this.msg = msg;
            this.value = value;
        }
    }

    /**
     * The reply to FIND_DEVICE or VERIFY_DEVICE. RecvHandler only chooses this type when the text
     * contains both "time" and "guid", and only guid is used afterwards.
     */
    private static class ResponsePackage {
        private String guid;
        private String time;
    }

    /**
     * Sends an install request carrying verificationCode to every IP decoded from url, on
     * SNIFF_PORT. If url cannot be parsed, the map is empty and nothing is sent.
     */
    public void snifferInstall(final String url, final String verificationCode) {
        BDLog.i(TAG, "install running");
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The channel comes from an earlier sniff() or run(). Java assertions are
                    // normally disabled at run time, so this line usually checks nothing.
                    assert (channel != null);
                    // Building the message before looping means every peer receives identical
                    // bytes. A fresh buffer is still copied for each packet because Netty releases
                    // each buffer once it has been written.
                    String strMsg = GsonIns
                            .INS
                            .getGson()
                            .toJson(new BroadCastSniffPackage<SniffPackageInStallVerificationCode>(
                                            "sniffer", new SniffPackageInStallVerificationCode("install", verificationCode)),
                                    BroadCastSniffPackage.class);

                    final HashMap<String, Integer> ipMap = parseQrCode(url);
                    Map.Entry<String, Integer> entry;
                    Iterator<Map.Entry<String, Integer>> iterator;
                    iterator = ipMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        entry = iterator.next();
                        // sync() waits until the write completes, so packets go out one at a time
                        // in map order. The worker thread blocks here, not the caller. A failed
                        // write throws, which ends the loop, and the exception is printed.
                        channel.writeAndFlush(new DatagramPacket(
                                Unpooled.copiedBuffer(strMsg, CharsetUtil.UTF_8),
                                new InetSocketAddress(entry.getKey(), SNIFF_PORT))).sync().await();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        worker.start();
    }

    /**
     * Same pattern as snifferInstall, but with a "verifyVerificationCode" payload sent to
     * SCENE_PORT instead of SNIFF_PORT.
     */
    public void sniffVerificationCode(final String url, final String verifyCode) {
        BDLog.i(TAG, "verificationCode running");

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    assert (channel != null);
                    String strMsg = GsonIns
                            .INS
                            .getGson()
                            .toJson(new BroadCastSniffPackage<SniffPackageVerificationCode>(
                                            "sniffer", new SniffPackageVerificationCode("verifyVerificationCode", verifyCode)),
                                    BroadCastSniffPackage.class);

                    final HashMap<String, Integer> ipMap = parseQrCode(url);
                    Map.Entry<String, Integer> entry;
                    Iterator<Map.Entry<String, Integer>> iterator;
                    iterator = ipMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        entry = iterator.next();
                        channel.writeAndFlush(new DatagramPacket(
                                Unpooled.copiedBuffer(strMsg, CharsetUtil.UTF_8),
                                new InetSocketAddress(entry.getKey(), SCENE_PORT))).sync().await();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        worker.start();
    }

    /**
     * Does nothing unless WiFi is connected. Otherwise it binds the shared channel if needed and
     * broadcasts a "whoisthere" sniffer request; any "imhere" replies reach RecvHandler.
     */
    public void sniff() {
        if (NetStatus.checkIsWifiConnected(SceneInputApp.getApplicationCtx())) {
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            // The lock keeps a concurrent sniff() and run() from binding two
                            // channels, which would leave one of them unreferenced. Binding port 0
                            // lets the OS choose a free local port, and replies return to that
                            // port.
                            synchronized (UdpBroadCaster.this) {
                                if (null == channel) {
                                    channel = mBroadcastBootstrap.bind(0).sync().channel();
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Runs even after an interrupted bind. If channel is still null at that
                        // point, the resulting exception is caught and printed by the outer catch.
                        broadcastSniff();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            worker.start();
        }
    }

    /**
     * Sent to mSniffInetSocketAddress, meaning ADDRESS on SNIFF_PORT, rather than to addresses
     * taken from a QR code.
     */
    private void broadcastSniff() throws InterruptedException {
        String strMsg = GsonIns
                .INS
                .getGson()
                .toJson(new BroadCastSniffPackage<SniffPackageNormal>(
                                "sniffer", new SniffPackageNormal("whoisthere")),
                        BroadCastSniffPackage.class);

        channel.writeAndFlush(new DatagramPacket(
                Unpooled.copiedBuffer(strMsg, CharsetUtil.UTF_8),
                mSniffInetSocketAddress)).sync().await();

        BDLog.i(TAG, "broadcast over");
    }

    /**
     * Sends a "generateVerificationCode" sniffer request to each decoded IP on SNIFF_PORT,
     * following the same send pattern as snifferInstall.
     */
    public void generateVerificationCode(final String url) {
        BDLog.i(TAG, "generateVerificationCode running");

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    assert (channel != null);
                    String strMsg = GsonIns
                            .INS
                            .getGson()
                            .toJson(new BroadCastSniffPackage<SniffPackageNormal>(
                                            "sniffer", new SniffPackageNormal("generateVerificationCode")),
                                    BroadCastSniffPackage.class);

                    final HashMap<String, Integer> ipMap = parseQrCode(url);
                    Map.Entry<String, Integer> entry;
                    Iterator<Map.Entry<String, Integer>> iterator;
                    iterator = ipMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        entry = iterator.next();
                        channel.writeAndFlush(new DatagramPacket(
                                Unpooled.copiedBuffer(strMsg, CharsetUtil.UTF_8),
                                new InetSocketAddress(entry.getKey(), SNIFF_PORT))).sync().await();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        worker.start();
    }

    /**
     * Sends a "requestVerificationCode" sniffer request to each decoded IP on SNIFF_PORT.
     */
    public void requestVerificationCode(final String url) {
        BDLog.i(TAG, "requestVerificationCode running");

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    assert (channel != null);
                    String strMsg = GsonIns
                            .INS
                            .getGson()
                            .toJson(new BroadCastSniffPackage<SniffPackageNormal>(
                                            "sniffer", new SniffPackageNormal("requestVerificationCode")),
                                    BroadCastSniffPackage.class);

                    final HashMap<String, Integer> ipMap = parseQrCode(url);
                    Map.Entry<String, Integer> entry;
                    Iterator<Map.Entry<String, Integer>> iterator;
                    iterator = ipMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        entry = iterator.next();
                        channel.writeAndFlush(new DatagramPacket(
                                Unpooled.copiedBuffer(strMsg, CharsetUtil.UTF_8),
                                new InetSocketAddress(entry.getKey(), SNIFF_PORT))).sync().await();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        worker.start();
    }

    /**
     * Sends a "cancel" sniffer request to each decoded IP on SNIFF_PORT.
     */
    public void cancelVerifySniffer(final String url) {
        BDLog.i(TAG, "requestVerificationCode running");

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    assert (channel != null);
                    String strMsg = GsonIns
                            .INS
                            .getGson()
                            .toJson(new BroadCastSniffPackage<SniffPackageNormal>(
                                            "sniffer", new SniffPackageNormal("cancel")),
                                    BroadCastSniffPackage.class);

                    final HashMap<String, Integer> ipMap = parseQrCode(url);
                    Map.Entry<String, Integer> entry;
                    Iterator<Map.Entry<String, Integer>> iterator;
                    iterator = ipMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        entry = iterator.next();
                        channel.writeAndFlush(new DatagramPacket(
                                Unpooled.copiedBuffer(strMsg, CharsetUtil.UTF_8),
                                new InetSocketAddress(entry.getKey(), SNIFF_PORT))).sync().await();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        worker.start();
    }

    /**
     * Sends the same "cancel" payload as cancelVerifySniffer, but to SCENE_PORT.
     */
    public void cancelVerifyScene(final String url) {
        BDLog.i(TAG, "requestVerificationCode running");

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    assert (channel != null);
                    String strMsg = GsonIns
                            .INS
                            .getGson()
                            .toJson(new BroadCastSniffPackage<SniffPackageNormal>(
                                            "sniffer", new SniffPackageNormal("cancel")),
                                    BroadCastSniffPackage.class);

                    final HashMap<String, Integer> ipMap = parseQrCode(url);
                    Map.Entry<String, Integer> entry;
                    Iterator<Map.Entry<String, Integer>> iterator;
                    iterator = ipMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        entry = iterator.next();
                        channel.writeAndFlush(new DatagramPacket(
                                Unpooled.copiedBuffer(strMsg, CharsetUtil.UTF_8),
                                new InetSocketAddress(entry.getKey(), SCENE_PORT))).sync().await();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        worker.start();
    }

    /**
     * Runs discovery only while WiFi is connected. The active QR code in GlobalData is cleared on
     * the caller's thread before the worker starts. The worker then binds the channel if needed,
     * broadcasts FIND_DEVICE, and verifies every stored QR code.
     */
    public void run() {
        if (NetStatus.checkIsWifiConnected(SceneInputApp.getApplicationCtx())) {
            GlobalData.INSTANCE.clearActiviQrcode();
            Thread worker
                    = new Thread(new Runnable() {
                @Override
                public void run() {
                    long beginMills = System.currentTimeMillis();
                    try {
                        try {
                            synchronized (UdpBroadCaster.this) {
                                if (null == channel) {
                                    channel = mBroadcastBootstrap.bind(0).sync().channel();
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // If this broadcast fails, the exception skips verify() too, because both
                        // calls share one try block.
                        broadcast();

                        verify();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The logged time covers binding plus every send. Replies that arrive later
                    // are handled by RecvHandler and are not included.
                    BDLog.i(TAG, "time cost : %d", System.currentTimeMillis() - beginMills);
                }
            });
            worker.start();
        }
    }

    /**
     * 广播发包
     * @throws InterruptedException
     */
    private void broadcast() throws InterruptedException {
        // Builds a BroadCastPackage, which carries only msg and time and no cuid, and sends it to
        // ADDRESS on SCENE_PORT.
        BDLog.i(TAG, "broadcast running");
        assert (channel != null);
        String strMsg = GsonIns
                .INS
                .getGson()
                .toJson(new BroadCastPackage(FIND_DEVICE), BroadCastPackage.class);

        channel.writeAndFlush(new DatagramPacket(
                Unpooled.copiedBuffer(strMsg, CharsetUtil.UTF_8),
                mSceneInetSocketAddress)).sync().await();

        BDLog.i(TAG, "broadcast over");
    }

    /**
     * Turns a QR-code string into a map from dotted IP to port. A parse failure is printed and
     * produces an empty map, so callers then send nothing.
     */
    private HashMap<String, Integer> parseQrCode(String result) {
        HashMap<String, String> zxingMap = null;

        // 分割 IP port
        try {
            zxingMap = QrCodeParser.parseQrCode(result);
        } catch (QrCodeParser.QrCodeParserException e) {
            e.printStackTrace();
        }

        HashMap<String, Integer> ipMap = new HashMap<>();
        if (zxingMap != null) {
            String strAddress = zxingMap.get("lc");
            // The "lc" value is read as back-to-back 12-character hex records. Any tail shorter
            // than 12 characters is ignored, so a 30-character value yields two records.
            int nCount = strAddress.length() / 12;
            for (int i = 0; i < nCount; i++) {
                // Each record holds eight hex digits of IPv4 address followed by four hex digits
                // of port. For example, "C0A80102A2F7" splits into "C0A80102" and "A2F7".
                String strIpInfo = strAddress.substring(i * 12, (i + 1) * 12);
                String strHexIp  = strIpInfo.substring(0, 8);
                String strHexPort = strIpInfo.substring(8);

                // The address is parsed as a Long so that values of 0x80000000 and above stay
                // positive. The IP string is then built by QrCodeParser.longToNumberIp.
                Long ip = Long.parseLong(strHexIp, 16);
                String sIp = QrCodeParser.longToNumberIp(ip);

                // Continuing the example, "A2F7" gives port 41719. The senders in this class use
                // only the map's keys, with SCENE_PORT or SNIFF_PORT as the port.
                int nPort = Integer.parseInt(strHexPort, 16);

                // Two records with the same IP collapse into one entry, and the port from the
                // later record wins.
                ipMap.put(sIp, nPort);
            }
        }
        return ipMap;
    }

    /**
     * Unicasts VERIFY_DEVICE to every IP of every stored QR code on SCENE_PORT. Any replies that
     * arrive update GlobalData through RecvHandler's time/guid branch.
     */
    private void verify() throws InterruptedException {
        BDLog.i(TAG, "verify running");
        assert (channel != null);
        String strMsg = GsonIns.INS.getGson().toJson(
                new BroadCastPackage(VERIFY_DEVICE), BroadCastPackage.class);

        // Iterates the list that GlobalData returns directly. Each string goes through
        // parseQrCode, so an entry that fails to parse simply sends nothing.
        LinkedList<String> qrCodes = GlobalData.INSTANCE.getQrcodes();

        for (String str : qrCodes) {
            HashMap<String, Integer> ipMap = parseQrCode(str);

            Map.Entry<String, Integer> entry;
            Iterator<Map.Entry<String, Integer>> iterator;
            iterator = ipMap.entrySet().iterator();
            while (iterator.hasNext()) {
                entry = iterator.next();
                channel.writeAndFlush(new DatagramPacket(
                        Unpooled.copiedBuffer(strMsg, CharsetUtil.UTF_8),
                        new InetSocketAddress(
                                entry.getKey(), SCENE_PORT))).sync().await();
            }
        }

        BDLog.i(TAG, "verify over");
    }

    /**
     * Shuts down the group gracefully, which stops the I/O threads serving the channel and
     * RecvHandler. The channel field keeps its reference after this call.
     */
    public void stop() {
        if (mEventLoopGroup != null) {
            mEventLoopGroup.shutdownGracefully();
        }
    }

    /**
     * Marked Sharable because a single instance is installed through the bootstrap. It keeps no
     * per-channel state.
     */
    @ChannelHandler.Sharable
    public static class RecvHandler extends SimpleChannelInboundHandler<DatagramPacket> {
        @Override
        protected void channelRead0(ChannelHandlerContext channelHandlerContex,
                                    final DatagramPacket datagramPacket) throws Exception {

            String response = datagramPacket.content().toString(CharsetUtil.UTF_8);
            // The sender's IP is converted into the same hex form used inside QR codes, so
            // GlobalData can match replies to stored entries by that key.
            String ipAddress = datagramPacket.sender().getAddress().getHostAddress();

            BDLog.i(TAG, "remote address : %s", ipAddress);

            String strHexString = QrCodeParser.numberIpToHexString(ipAddress);
            // The reply type is chosen by a plain substring test: any text containing both "time"
            // and "guid" is decoded as a ResponsePackage. Everything else is treated as a sniffer
            // envelope.
            if (response.contains("time") && response.contains("guid")) {
                ResponsePackage responsePackage
                        = GsonIns.INS.getGson().fromJson(response, ResponsePackage.class);

                GlobalData.INSTANCE.updateIp(strHexString, responsePackage.guid);
                BDLog.i(TAG, "update ip");
            } else {
                SnifferBasePackage<SniffPackage> snifferBasePackage
                        = GsonIns
                        .INS
                        .getGson()
                        .fromJson(response,
                                new TypeToken<SnifferBasePackage<SniffPackage>>() {}.getType());
                // Envelopes whose msg is not "sniffer" are dropped. Within a sniffer envelope,
                // value.msg selects the update, and unknown value.msg values are ignored.
                if (0 == snifferBasePackage.msg.compareTo("sniffer")) {
                    // "imhere" records the peer's guid, ec and pcname under its hex IP. The two
                    // result branches pass on only ec, not the sender.
                    if (0 == snifferBasePackage.value.msg.compareTo("imhere")) {
                        GlobalData.INSTANCE.updateSniffer(
                                strHexString,
                                snifferBasePackage.value.guid,
                                snifferBasePackage.value.ec,
                                snifferBasePackage.value.pcname);
                    } else if (0 == snifferBasePackage.value.msg.compareTo("verifyResult")) {
                        int ec = snifferBasePackage.value.ec;
                        GlobalData.INSTANCE.updateVerify(ec);
                    } else if (0 == snifferBasePackage.value.msg.compareTo("installResult")) {
                        int ec = snifferBasePackage.value.ec;
                        GlobalData.INSTANCE.updateInstallResult(ec);
                    }
                }
            }
        }
    }

    /**
     * The payload for FIND_DEVICE and VERIFY_DEVICE. Its time is the send time in milliseconds,
     * written as a decimal string.
     */
    private static class BroadCastPackage {
        private String msg;
        private String time;
        BroadCastPackage(String msg) {
            this.msg = msg;
            this.time = Long.toString(System.currentTimeMillis());
        }
    }
}
