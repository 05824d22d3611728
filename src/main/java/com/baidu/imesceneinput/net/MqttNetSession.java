/*
 * Runs a session over an MQTT broker where both peers publish and subscribe on one topic built
 * from guid and st, and address each other through the src and dst fields of the JSON. connect
 * starts a ten-second failure timer, a sender thread that drains a blocking queue, and the client
 * connection with a last-will "lost" message. A hello addressed to this client cancels the timer.
 * sendMsg feeds the queue, and disConnect ends the sender thread by queuing a sentinel. Terminal
 * callbacks null mNetCallBack, so each failure or loss is reported once.
 */
package com.baidu.imesceneinput.net;

import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.net.command.CommonCommand;
import com.baidu.imesceneinput.utils.BDLog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * mqtt通道
 */
public class MqttNetSession extends SIBaseNetSession {
    private static final String TAG = "MqttNetSession";
    private static final String MQTT_SERVER_URL = "broker.example"; //mqtt连接服务器地址
    private static final int MQTT_SERVER_PORT = 80;// mqtt连接端口

    //client连接信息
    private String mClientId;
    private MqttClient mClient;
    private MqttConnectOptions mConnectOptions;

    private String mTopic;
    private String mSt;
    private String mGuid;
    private String mRemoteId;

    private ScheduledExecutorService mScheduler;

    private LinkedBlockingQueue<MqttMessage> mMqttMessageQueue;
    /**
     * Sentinel that MqttSendThread compares by identity, not content. It is never published; it
     * tells the thread to disconnect the client and exit.
     */
    private static final MqttMessage mOutMessage = new MqttMessage(new byte[]{'X'});

    private Timer mTimer;
    /**
     * Set after the first hello command is issued in connect, and read through hasSendHello().
     */
    private volatile boolean hasSendHello = false;

    boolean hasSendHello() {
        return hasSendHello;
    }

    public MqttNetSession(String st, String guid) {
        super(CommonDefine.SESSION_MQTT);
        mConnectStatus = CommonDefine.NetState.NET_STATE_NONE;//初始化网络状态为none

        mSt = st;
        mGuid = guid;
        mClientId = MqttClient.generateClientId();
        // Both sides share this topic, so this client also receives what it publishes; onRecvMsg
        // drops those by comparing src with mClientId. mRemoteId joins guid and st with an
        // underscore and is the dst of every outgoing message.
        mTopic = String.format("athena/%s/%s", mGuid, mSt);
        mRemoteId = mGuid + "_" + mSt;
        BDLog.i(TAG, "mClientId:%s,mRemoteId:%s", mClientId, mRemoteId);

        mMqttMessageQueue = new LinkedBlockingQueue<MqttMessage>();
        bStart = false;
    }

    /**
     * Guards connect against running twice. It is set before the sender thread starts and cleared
     * by disConnect, so a later connect builds a new timer, thread and client.
     */
    private volatile boolean bStart = false;

    @Override
    public int connect() {
        BDLog.i(TAG, "mqtt connecting");
        //如果已经connect过，就不再connect
        if (bStart) {
            BDLog.w(TAG, "had connected");
            return 0;
        }

        // mNetCallBack must be set before connect, because this call is not null-checked.
        mNetCallBack.onConnecting();
        mConnectStatus = CommonDefine.NetState.NET_STATE_CONNECTING;//正在连接中

        try {
            mTimer = new Timer();
            // If no hello arrives within 10 seconds, the connect counts as failed. The callback is
            // nulled so that a later connectionLost or lost message cannot report again.
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    BDLog.i(TAG, "timeout");
                    if (mNetCallBack != null) {
                        mNetCallBack.onConnectFailed();
                        mNetCallBack = null;
                    }
                    mConnectStatus = CommonDefine.NetState.NET_STATE_DISCONNECTED;//断开连接
                }
            }, 1000 * 10);

            bStart = true;
            new MqttSendThread().start();

            //mqtt连接
            mClient = new MqttClient(System.getProperty("sceneinput.mqtt.url", String.format("tcp://%s:%d", MQTT_SERVER_URL, MQTT_SERVER_PORT)),
                    mClientId, new MemoryPersistence());

            mConnectOptions = new MqttConnectOptions();
            // A keep-alive of 3 seconds lets the broker notice a dead client quickly and publish
            // the will.
            mConnectOptions.setKeepAliveInterval(3);

            JsonObject jsonObject = new JsonObject();
            try {
                jsonObject.addProperty("src", mClientId);
                jsonObject.addProperty("dst", mRemoteId);
                jsonObject.addProperty("msg", "lost");
            } catch (Exception e) {
                e.printStackTrace();
            }

            MqttMessage msg = new MqttMessage(jsonObject.toString().getBytes());
            // Last will: if the client drops without a clean disconnect, the broker publishes this
            // lost message, from mClientId to mRemoteId, on the shared topic.
            mConnectOptions.setWill(mTopic, msg.toString().getBytes(), 0, false);
            mConnectOptions.setCleanSession(true);

            mClient.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                    BDLog.i(TAG, "connect lost");
                    // CONNECTING maps to onConnectFailed and CONNECTED to onConnectLost. The null
                    // check stops a second report after the timer or another path has already
                    // fired.
                    if (mConnectStatus == CommonDefine.NetState.NET_STATE_CONNECTING) {
                        //连接过程中丢失
                        if (mNetCallBack != null) {
                            mConnectStatus = CommonDefine.NetState.NET_STATE_DISCONNECTED;
                            mNetCallBack.onConnectFailed();
                            mNetCallBack = null;
                        }

                    } else if (mConnectStatus == CommonDefine.NetState.NET_STATE_CONNECTED) {
                        //连接成功后丢失
                        if (mNetCallBack != null) {
                            mConnectStatus = CommonDefine.NetState.NET_STATE_DISCONNECTED;
                            mNetCallBack.onConnectLost();
                            mNetCallBack = null;
                        }
                    }
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) throws Exception {
                    BDLog.i(TAG, "recv msg ");
                    if (onRecvMsg(message.getPayload()) <= 0) {
                        BDLog.i(TAG, "on recv msg error");
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                    BDLog.i(TAG, "deliveryComplete");
                }
            });

            // An MqttException from connect or subscribe is only printed, and connect still
            // returns 0; the pending timer then reports onConnectFailed.
            mClient.connect(mConnectOptions);
            mClient.subscribe(mTopic);
            CommonCommand command = new CommonCommand();
            //connect,发送第一个hello消息
            command.hello();
            hasSendHello = true;
        } catch (MqttException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int disConnect() {
        if (!bStart) {
            return 0;
        }

        if (mTimer != null) {
            mTimer.cancel();
        }

        // bye and disc are issued only after the handshake completed, so a session still waiting
        // for hello sends no goodbye.
        if (mConnectStatus == CommonDefine.NetState.NET_STATE_CONNECTED) {
            BDLog.i(TAG, "say bye");
            CommonCommand command = new CommonCommand();
            command.bye();
            command.disc();
        }

        if (mMqttMessageQueue != null) {
            try {
                // Wakes the sender thread. Because the queue is FIFO, the thread publishes
                // anything queued ahead of the sentinel and then disconnects the client.
                mMqttMessageQueue.put(mOutMessage);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        bStart = false;
        //连接断开
        mConnectStatus = CommonDefine.NetState.NET_STATE_DISCONNECTED;

        return 0;
    }

    @Override
    public int synDisConnect() {
        // Does nothing but log; this session disconnects only through disConnect.
        BDLog.i(TAG, "disconnect mqtt in main thread!");
        return 0;
    }

    @Override
    public int sendMsg(JsonObject jsonObject) {

        try {
            // The caller's JsonObject is modified in place, stamping this client as src and the
            // peer as dst, which receivers use for filtering.
            jsonObject.addProperty("src", mClientId);
            jsonObject.addProperty("dst", mRemoteId);

            // When the client is not connected, the message is dropped with a log. The method
            // returns 0 either way.
            if (mClient != null && mClient.isConnected()) {
                //连接成功之后可以发送
                BDLog.i(TAG, "send msg : %s", jsonObject.toString());
                MqttMessage message = new MqttMessage(jsonObject.toString().getBytes());
                mMqttMessageQueue.put(message);

            } else {
                BDLog.e(TAG, "error in sendMsg,connect may lost");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public int onRecvMsg(byte[] msg) {
        String strMsg = new String(msg);
        BDLog.i(TAG, "recvmsg : %s", strMsg);
        try {
            JsonParser parser = new JsonParser();
            JsonObject jsonMsg = (JsonObject) parser.parse(strMsg);

            String src = jsonMsg.get("src").getAsString();
            String dst = jsonMsg.get("dst").getAsString();
            String smsg = jsonMsg.get("msg").getAsString();

            // Messages this client published come back through the shared topic and are ignored; 1
            // means handled.
            if (src.compareTo(mClientId) == 0) {
                BDLog.i(TAG, " 自己的消息过滤掉");
                return 1;
            }

            // Only messages addressed to this client, or broadcast with *, are processed.
            if (dst.compareTo(mClientId) == 0 ||
                    dst.compareTo("*") == 0) {
                //如果启动hello
                if (smsg.compareTo("hello") == 0) {
                    // A hello from the peer completes the handshake: the timeout is cancelled
                    // here, and onRemoteJsonMsg then calls onConnectSuccess.
                    mTimer.cancel();
                    //连接状态
                    mConnectStatus = CommonDefine.NetState.NET_STATE_CONNECTED;
                    BDLog.i(TAG, "connect suc, cancle timer");
                }

                // A lost message is reported as onConnectLost only after a successful connect.
                // While CONNECTING it is ignored and the timer keeps running.
                if (smsg.compareTo("lost") == 0) {

                    BDLog.e(TAG, "mqtt lost!");
                    if (mConnectStatus == CommonDefine.NetState.NET_STATE_CONNECTED) {
                        //连接成功后丢失

                        mTimer.cancel();
                        if (mNetCallBack != null) {
                            mNetCallBack.onConnectLost();
                            mNetCallBack = null;
                        }
                        mConnectStatus = CommonDefine.NetState.NET_STATE_DISCONNECTED;
                    }

                    return -1;
                }

                // Any other accepted message also marks the session connected before it is
                // dispatched.
                mConnectStatus = CommonDefine.NetState.NET_STATE_CONNECTED;
                return onRemoteJsonMsg(jsonMsg);
            } else {
                BDLog.i(TAG, "不是发给我的，是发给%s", dst);
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Single consumer of mMqttMessageQueue, so publishes run off the caller's thread and in queue
     * order.
     */
    class MqttSendThread extends Thread {
        @Override
        public void run() {
            while (true) {
                MqttMessage mqttMessage = null;
                try {
                    mqttMessage = mMqttMessageQueue.take();
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                if (mqttMessage == mOutMessage) {
                    BDLog.i(TAG, "get out message,break! ");
                    try {
                        if (mClient != null) {
                            mClient.disconnect();
                        }
                    } catch (MqttException e) {
                        e.printStackTrace();
                    }
                    break;
                } else if (mqttMessage == null) {
                    BDLog.e(TAG, "error in MqttSendThread");
                    break;
                }
                try {
                    mClient.publish(mTopic, mqttMessage);
                } catch (MqttException e) {
                    e.printStackTrace();
                    // A publish failure after connect is treated as a lost connection. The loop
                    // keeps running, and later messages still attempt to publish.
                    if (mConnectStatus == CommonDefine.NetState.NET_STATE_CONNECTED) {
                        //连接成功后丢失
                        mTimer.cancel();
                        if (mNetCallBack != null) {
                            mNetCallBack.onConnectLost();
                            mNetCallBack = null;
                        }
                        mConnectStatus = CommonDefine.NetState.NET_STATE_DISCONNECTED;
                    }
                }
            }
        }
    }


}
