/*
 * TCP session that tries each address/port pair from the map in turn, keeps the first socket that
 * connects, and reads length-prefixed JSON frames on a background thread. connect starts that
 * thread once, and bRun stops a second start. disConnect clears bRun, sends bye and disc commands
 * and closes the socket. Outgoing messages get a TcpHeader with body length, magic, JSON type and
 * the global timestamp. Incoming frames are checked, and their JSON goes to onRemoteJsonMsg.
 */
package com.baidu.imesceneinput.net;

import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.TcpHeader;
import com.baidu.imesceneinput.net.command.CommonCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public class TcpNetSession extends SIBaseNetSession {
    private static final String TAG = "TcpNetSession";
    private HashMap<String, Integer> mIPMap;
    private Socket mSocket;
    private Thread mThread;
    /**
     * True from connect until disConnect; it gates sending and a second connect.
     */
    private boolean bRun = false;

    public TcpNetSession(HashMap<String, Integer> map) {
        super(CommonDefine.SESSION_TCP);
        mIPMap = map;
    }

    @Override
    public int connect() {
        BDLog.i(TAG, "tcp connecting");
        if (!bRun) {
            // mNetCallBack is used without a null check, so it must be set before connect.
            mNetCallBack.onConnecting();
            bRun = true;
            mThread = new TcpThread();
            mThread.start();
            BDLog.i(TAG, "start tcp thread");
        }
        return 0;
    }

    @Override
    public synchronized int disConnect() {
        if (bRun) {
            bRun = false;
            new CommonCommand().bye();
            new CommonCommand().disc();
            try {
                if (mSocket != null) {
                    // Shutting input ends the reader thread's blocked read.
                    mSocket.shutdownInput();
                    mSocket.close();
                    mSocket = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public int sendMsg(JsonObject msg) {
        if (bRun) {
            try {
                String content = msg.toString();
                TcpHeader tcpHeader = new TcpHeader();
                // The length is the body's byte count in the platform default charset, so "{}"
                // gives 2. reserved carries only the low 32 bits of the timestamp.
                tcpHeader.length = content.getBytes().length;
                tcpHeader.magic = TcpHeader.MAGIC;
                tcpHeader.type = TcpHeader.TYPE_JSON;
                tcpHeader.reserved = (int) TcpHeader.kTimeStamp;
                byte[] headerBytes = tcpHeader.toBytes();
                byte[] sendbytes = new byte[headerBytes.length + content.getBytes().length];
                System.arraycopy(headerBytes, 0, sendbytes, 0, headerBytes.length);
                System.arraycopy(content.getBytes(), 0, sendbytes, headerBytes.length, content.getBytes().length);
                OutputStream outputStream = mSocket.getOutputStream();
                outputStream.write(sendbytes);
                outputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    @Override
    public int onRecvMsg(byte[] msg) {
        // msg must hold at least a full header, as the reader's buffer does.
        byte[] head = new byte[TcpHeader.HEADER_SIZE];
        System.arraycopy(msg, 0, head, 0, TcpHeader.HEADER_SIZE);
        TcpHeader header = TcpHeader.buildHeader(head);

        if (header != null && header.verifyHeader()) {
            // msg is the whole 2048-byte read buffer, so this bounds the body by the buffer size,
            // not by the bytes actually read.
            if (header.length < 0 || header.length > msg.length - TcpHeader.HEADER_SIZE) {
                BDLog.e(TAG, "tcpheader length out of range!");
                return -1;
            }
            byte[] body = new byte[header.length];
            System.arraycopy(msg, TcpHeader.HEADER_SIZE, body, 0, header.length);
            String sjson = new String(body);
            try {
                // A JSON value that is not an object, or a parse error, ends at -1.
                return onRemoteJsonMsg((JsonObject) new JsonParser().parse(sjson));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            BDLog.e(TAG, "verify tcpheader failed!");
        }

        return -1;
    }

    class TcpThread extends Thread {
        @Override
        public void run() {
            try {
                // HashMap iteration order is not defined, so the first address tried need not
                // match the order in the code.
                for (Map.Entry<String, Integer> entry : mIPMap.entrySet()) {
                    BDLog.i(TAG, "ready connect : ip:%s,port:%d", entry.getKey(), entry.getValue());

                    // A fresh socket is used for each address. After a failure the unconnected
                    // socket stays in mSocket, and the check below treats it as a failure.
                    mSocket = new Socket();
                    try {
                        InetAddress addrip = InetAddress.getByName(entry.getKey());
                        SocketAddress sock = new InetSocketAddress(addrip, entry.getValue());

                        mSocket.connect(sock, 2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                        BDLog.i(TAG, "connect failed,try next ip");
                        continue;
                    }
                    if (mSocket.isConnected()) {
                        break;
                    }
                }

                // An empty map leaves mSocket null.
                if (mSocket == null || mSocket.isClosed() || !mSocket.isConnected()) {
                    BDLog.i("tcpthread", "connect error");
                    if (mNetCallBack != null) {
                        mNetCallBack.onConnectFailed();
                    }
                } else {
                    BDLog.i("tcpthread", "connected");
                    new CommonCommand().hello();
                    DataInputStream inputStream = new DataInputStream(mSocket.getInputStream());
                    byte[] buf = new byte[2048];

                    // One whole frame at a time, however the stream splits or joins them: the
                    // header, then the body length it names. A length past the buffer throws.
                    while (inputStream.read(buf, 0, 1) != -1) {
                        inputStream.readFully(buf, 1, TcpHeader.HEADER_SIZE - 1);
                        inputStream.readFully(buf, TcpHeader.HEADER_SIZE, TcpHeader.buildHeader(buf).length);
                        int result = onRecvMsg(buf);
                        // A zero or negative result from onRemoteJsonMsg also ends the connection.
                        if (result <= 0) {
                            BDLog.i(TAG, "on recv msg error");
                            break;
                        }
                    }
                    BDLog.i("tcpthread", "tcp receive: close socket");
                    mSocket.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every exit, a failed connect included, so bye and disc are sent while
                // bRun is still set.
                disConnect();
            }
        }
    }
}
