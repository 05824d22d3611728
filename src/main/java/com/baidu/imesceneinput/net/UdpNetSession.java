/*
 * Runs a UDP session that sends JSON messages, each framed with a TcpHeader, to one of several
 * candidate addresses and moves on to the next address when the handshake times out. connect()
 * starts two threads. The send thread drains mUdpMessageQueue into the socket. The receive thread
 * opens the socket, issues conn, and feeds each datagram to onRecvMsg. Sending conn arms a 3 s
 * timer and sending hello arms a 4 s timer; either one, on expiry, advances mCurAddressIndex and
 * re-issues conn, or reports failure after the last address. A received hello starts a 1 s
 * heartbeat timer that reports the link lost after 6 s without any datagram. disConnect queues a
 * sentinel packet so the send thread closes the socket and stops.
 */
package com.baidu.imesceneinput.net;

import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.CommonDefine.NetState;
import com.baidu.imesceneinput.data.TcpHeader;
import com.baidu.imesceneinput.net.command.CommonCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * UDP的Socket通讯
 */
public class UdpNetSession extends SIBaseNetSession {

    private static final String TAG = "UdpNetSession";
    /**
     * One-shot 3 s timer armed when a conn message is sent and cancelled when a conn reply
     * arrives.
     */
    private Timer mWaitForConnTimer;
    /**
     * Position in mIPMap of the address in use; reset to 0 by connect and advanced by handshake
     * timeouts and by resolve failures.
     */
    private int mCurAddressIndex;
    /**
     * Gates connect, sendMsg and the receive loop; volatile because it is read from worker and
     * Timer threads.
     */
    private volatile boolean bRun = false;
    private Thread mThread;
    /**
     * One-shot 4 s timer armed when hello is sent; any received datagram cancels it in onRecvMsg.
     */
    private Timer mConnectTimer;
    /**
     * Heartbeat timer, replaced with a new Timer on each hello reply because a cancelled Timer
     * cannot schedule again.
     */
    private Timer mTimer = new Timer();
    /**
     * Candidate addresses in the iteration order of the HashMap given to the constructor, which
     * that map does not define.
     */
    private ArrayList<IpStruct> mIPMap = new ArrayList<IpStruct>();
    // sentinel packet that tells the send thread to close the socket and stop
    private static final DatagramPacket mOutDatagramPacket = new DatagramPacket(
            new byte[] {
                88
            }, 1);
    /**
     * Unbounded, so put from sendMsg and disConnect does not block waiting for the send thread.
     */
    private LinkedBlockingQueue<DatagramPacket> mUdpMessageQueue = new LinkedBlockingQueue<DatagramPacket>();
    /**
     * Created by the receive thread and closed by the send thread, hence volatile.
     */
    private volatile DatagramSocket mDatagramSocket;
    /**
     * Time of the last received datagram, set before any validation, so even malformed datagrams
     * keep the heartbeat alive.
     */
    private long mHeartBeatLastMills;

    public static class IpStruct {
        public String address;
        public int port;

        public IpStruct(String address, int port) {
            this.address = address;
            this.port = port;
        }
    }

    public UdpNetSession(HashMap<String, Integer> ipmap) {
        super(CommonDefine.SESSION_UDP);

        for (Map.Entry<String, Integer> entry : ipmap.entrySet()) {
            try {
                mIPMap.add(new IpStruct(entry.getKey(), entry.getValue()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int connect() {
        BDLog.i(TAG, "udp connecting");
        // Threads start only when not already running and a callback is set; without a callback
        // the status becomes CONNECTING but nothing starts and bRun stays false.
        if (bRun == false) {
            mCurAddressIndex = 0;
            mConnectStatus = NetState.NET_STATE_CONNECTING;
            if (mNetCallBack != null) {
                mNetCallBack.onConnecting();
                bRun = true;
                mHeartBeatLastMills = System.currentTimeMillis();

                // The send thread exits if it takes a packet while the socket is still null; conn
                // is issued only after the receive thread creates the socket.
                new UdpSendThread().start();
                mThread = new UdpThread();
                mThread.start();
                BDLog.i(TAG, "start udp thread");
            }
        }
        return 0;
    }

    @Override
    public int disConnect() {

        // Guarded by bRun, so repeated calls from timers, threads and the finally block act only
        // once.
        if (bRun) {
            mConnectStatus = NetState.NET_STATE_DISCONNECTED;
            BDLog.i(TAG, "udp disconnect");
            // bye and disc are issued before the sentinel is queued and before bRun is cleared, so
            // whatever they queue is sent ahead of the socket close.
            new CommonCommand().bye();
            new CommonCommand().disc();

            try {
                if (mUdpMessageQueue != null)
                    mUdpMessageQueue.put(mOutDatagramPacket);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bRun = false;
            // Clearing the callback makes later timer and thread callbacks skip their
            // notifications.
            mNetCallBack = null;

            if (mConnectTimer != null) {
                mConnectTimer.cancel();
            }

            try {
                mTimer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public int sendMsg(JsonObject jsonObject) {
        if (bRun) {
            try {
                String msg = jsonObject.toString();
                TcpHeader tcpHeader = new TcpHeader();
                // The length field is the body's byte count in the default charset; for the
                // 14-byte body {"msg":"conn"} the frame is the header length plus 14.
                tcpHeader.length = msg.getBytes().length;
                tcpHeader.magic = TcpHeader.MAGIC;
                tcpHeader.type = TcpHeader.TYPE_JSON;
                tcpHeader.reserved = (int) TcpHeader.kTimeStamp;

                byte[] bytesHeader = tcpHeader.toBytes();
                byte[] bytes = new byte[bytesHeader.length + msg.getBytes().length];

                System.arraycopy(bytesHeader, 0, bytes, 0, bytesHeader.length);
                System.arraycopy(msg.getBytes(), 0, bytes, (bytesHeader.length),
                        msg.getBytes().length);

                InetAddress inetAddress = null;
                int port = 0;

                // Resolves from the current index onward; a failing address is skipped for good by
                // advancing the index. If none resolves, inetAddress stays null.
                for (int i = mCurAddressIndex; i < mIPMap.size(); i++) {
                    try {
                        inetAddress = InetAddress.getByName(mIPMap.get(i).address);
                        BDLog.i(TAG, "ip is : %s", mIPMap.get(i).address);
                        port = mIPMap.get(i).port;
                    } catch (Exception e) {
                        e.printStackTrace();
                        mCurAddressIndex++;
                        continue;
                    }
                    break;
                }

                // Requires a "msg" field; without it the exception is caught below and nothing is
                // queued.
                if (jsonObject.get("msg").getAsString().compareTo("conn") == 0) {
                    // start count for time
                    BDLog.i(TAG, "udp say conn,wait for response");
                    if (mWaitForConnTimer != null)
                        mWaitForConnTimer.cancel();

                    mWaitForConnTimer = new Timer();
                    mWaitForConnTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            BDLog.i(TAG, "conn no response,try next ip");
                            // Runs on the Timer's own thread, so it can race with the receive
                            // thread on mCurAddressIndex and mConnectStatus.
                            mCurAddressIndex++;
                            if (mCurAddressIndex >= mIPMap.size()) {
                                BDLog.i(TAG, "all ip is not available!,let it connect failed!");
                                mTimer.cancel();
                                if (mNetCallBack != null)
                                    mNetCallBack.onConnectFailed();
                                mConnectStatus = NetState.NET_STATE_DISCONNECTED;
                                disConnect();
                            } else {
                                new CommonCommand().conn();
                            }

                        }
                    }, 3000);
                }

                if (jsonObject.get("msg").getAsString().compareTo("hello") == 0) {
                    // prepare for waiting for response
                    BDLog.i(TAG, "udp say hello,wait for response");
                    if (mConnectTimer != null)
                        mConnectTimer.cancel();

                    mConnectTimer = new Timer();
                    // Unlike the conn timer, this one is cancelled by any incoming datagram, not
                    // only by a hello reply.
                    mConnectTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            BDLog.i(TAG, "hello no response,try next ip");
                            mCurAddressIndex++;
                            if (mCurAddressIndex >= mIPMap.size()) {
                                BDLog.i(TAG, "all ip is not available!,let it connect failed!");
                                setReceivedConn(true);
                                mTimer.cancel();
                                if (mNetCallBack != null)
                                    mNetCallBack.onConnectFailed();
                                mConnectStatus = NetState.NET_STATE_DISCONNECTED;
                                disConnect();
                            } else {
                                new CommonCommand().conn();
                            }
                        }
                    }, 4000);
                }

                // The handshake timers above are armed even when no address resolved, so a timeout
                // still advances to the next address.
                if (inetAddress == null) {
                    return 0;
                }

                DatagramPacket packet = new DatagramPacket(bytes, bytes.length, inetAddress, port);
                mUdpMessageQueue.put(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public int onRecvMsg(byte[] data) {
        // Any datagram counts as liveness and marks the session CONNECTED before its contents are
        // checked.
        mHeartBeatLastMills = System.currentTimeMillis();
        mConnectStatus = NetState.NET_STATE_CONNECTED;

        if (mConnectTimer != null)
            mConnectTimer.cancel();

        // The receive thread passes the whole 4096-byte buffer, so this checks buffer size, not
        // the real datagram length.
        if (data == null || data.length < TcpHeader.HEADER_SIZE) {
            BDLog.i(TAG, "received data too short!");
            return -1;
        }

        byte[] header = new byte[TcpHeader.HEADER_SIZE];
        System.arraycopy(data, 0, header, 0, TcpHeader.HEADER_SIZE);

        TcpHeader tcpHeader = TcpHeader.buildHeader(header);

        if (tcpHeader != null && tcpHeader.verifyHeader() == true) {
            BDLog.i(TAG, "length : %d, data length : %d", tcpHeader.length, data.length);
            // Rejects a negative length or one past the buffer; e.g. a header length of 14 copies
            // bytes HEADER_SIZE to HEADER_SIZE+13 and ignores the trailing zero bytes.
            if (tcpHeader.length < 0 || tcpHeader.length > data.length - TcpHeader.HEADER_SIZE) {
                BDLog.i(TAG, "invalid body length!");
                return -1;
            }
            byte[] body = new byte[tcpHeader.length];
            System.arraycopy(data, TcpHeader.HEADER_SIZE, body, 0, tcpHeader.length);

            String received = new String(body);
            BDLog.i(TAG, String.format("received data : %s", received));

            try {
                JsonParser jsonParser = new JsonParser();
                JsonObject jsonObject = (JsonObject) jsonParser.parse(received);
                return onRemoteJsonMsg(jsonObject);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            BDLog.i(TAG, "verify tcpheader failed!");
        }

        // Any result of 0 or less makes the receive loop stop, which then disconnects.
        return -1;
    }

    @Override
    public int onRemoteJsonMsg(JsonObject jsonObject) {
        try {
            String strMsg = jsonObject.get("msg").getAsString();

            if (strMsg == null || strMsg.compareTo("") == 0) {
                BDLog.e("onRemoteMsg", "msg is null!!");
                return -1;
            } else if (strMsg.compareTo("heartbeat") == 0) {
                return 1;
            } else if (strMsg.compareTo("conn") == 0) {
                if (mWaitForConnTimer != null)
                    mWaitForConnTimer.cancel();

                // A conn reply ends the 3 s wait and moves the handshake on to hello.
                new CommonCommand().hello();
                return super.onRemoteJsonMsg(jsonObject);
            } else if (strMsg.compareTo("hello") == 0) {
                if (mTimer != null) {
                    mTimer.cancel();
                }

                // Sends one heartbeat right away, then ticks every 1000 ms from now, sending
                // heartbeats only while CONNECTED.
                new CommonCommand().heartbeat();
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        BDLog.i(TAG, "heartbeat");
                        if (mConnectStatus == NetState.NET_STATE_CONNECTED) {
                            new CommonCommand().heartbeat();
                        }

                        long curMills = System.currentTimeMillis();
                        // Example: last datagram at t=0; the tick at 6 s sees 6000, not over the
                        // limit, and the tick at 7 s sees 7000 and stops the timer.
                        if (curMills - mHeartBeatLastMills > 6000) {
                            mTimer.cancel();

                            if (mNetCallBack != null && bRun) {
                                BDLog.e(TAG, "timeover!let it lost");

                                // A timeout during CONNECTING reports a failed connect; after
                                // CONNECTED it reports a lost connection.
                                if (mConnectStatus == NetState.NET_STATE_CONNECTING) {
                                    if (mNetCallBack != null)
                                        mNetCallBack.onConnectFailed();
                                    mConnectStatus = NetState.NET_STATE_DISCONNECTED;
                                } else if (mConnectStatus == NetState.NET_STATE_CONNECTED) {
                                    mConnectStatus = NetState.NET_STATE_DISCONNECTED;
                                    if (mNetCallBack != null)
                                        mNetCallBack.onConnectLost();
                                }
                            }
                        }
                    }
                }, 0, 1000);
                return super.onRemoteJsonMsg(jsonObject);
            } else {
                return super.onRemoteJsonMsg(jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Loops until it takes the sentinel, gets null after an interrupt, finds the socket null or
     * closed, or a send throws.
     */
    class UdpSendThread extends Thread {
        @Override
        public void run() {
            while (true) {
                DatagramPacket datagramPacket = null;
                try {
                    datagramPacket = mUdpMessageQueue.take();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The sentinel is matched by identity, so no real packet, even one with equal
                // content, stops the thread.
                if (datagramPacket == mOutDatagramPacket) {
                    try {
                        if (mDatagramSocket != null) {
                            mDatagramSocket.close();
                        }
                    } catch (Exception e) {
                        BDLog.i(TAG, e.toString());
                    }
                    break;
                }

                if (datagramPacket == null) {
                    BDLog.e(TAG, "error");
                    break;
                }

                try {
                    if (mDatagramSocket == null || mDatagramSocket.isClosed()) {
                        break;
                    }

                    mDatagramSocket.send(datagramPacket);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A send failure reports a lost connection only after the session was
                    // CONNECTED; the thread ends either way.
                    if (mConnectStatus == NetState.NET_STATE_CONNECTED) {
                        mTimer.cancel();
                        if (mNetCallBack != null)
                            mNetCallBack.onConnectLost();
                        mConnectStatus = NetState.NET_STATE_DISCONNECTED;
                    }
                    break;
                }
            }
        }
    }

    class UdpThread extends Thread {
        @Override
        public void run() {
            try {
                // Binds to any free local port; replies come back to that port.
                mDatagramSocket = new DatagramSocket();

                new CommonCommand().conn();
                BDLog.i(TAG, "open udp heartbeat timer");

                while (bRun) {
                    // A fresh buffer each pass; DatagramSocket truncates datagrams longer than
                    // 4096 bytes.
                    DatagramPacket receivePack = new DatagramPacket(new byte[4096], 4096);
                    mDatagramSocket.receive(receivePack);
                    if (0 >= onRecvMsg(receivePack.getData())) {
                        BDLog.i(TAG, "on recv msg error");
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mConnectStatus == NetState.NET_STATE_CONNECTED) {
                    if (mTimer != null)
                        mTimer.cancel();

                    if (mNetCallBack != null)
                        mNetCallBack.onConnectLost();
                    mConnectStatus = NetState.NET_STATE_DISCONNECTED;
                }

            } finally {
                // Runs on every exit path, so a rejected message or a socket error tears the whole
                // session down.
                UdpNetSession.this.disConnect();
            }
        }
    }

}
