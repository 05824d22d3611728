/*
 * Keeps one process-wide network session manager. It starts and binds the network service, passes
 * each of the service's INetCallBack events on to registered handlers, and tracks a shared
 * NetState. startService saves the command and intent, then either reuses the bound service or
 * binds it; onServiceConnected replays the saved intent before connecting. Every event goes
 * through setNetState, which tells weakly held observers only when the state really changes. A
 * lost connection sets mNeedReConnect, and retries are posted on mHandler from onConnectLost,
 * onResume or a network-status change, while a 15 second timeout gives up if the attempt is still
 * connecting.
 */
package com.baidu.imesceneinput.net;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.data.CommonDefine;
import com.baidu.imesceneinput.data.CommonDefine.NetState;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.imesceneinput.utils.NetStatus;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A single-element enum, so exactly one instance exists; its private constructor registers it with
 * NetStatus when the enum is first initialized.
 */
public enum SINetWorkHelper implements INetCallBack, NetStatus.OnNetStatusWatcher {

	INSTANCE;

	/** Old form of INSTANCE, kept for the callers that still use it. */
	public static SINetWorkHelper getInstance() {
		return INSTANCE;
	}

	private static final String TAG = "SINetWorkHelper";

	/**
	 * Built by the last startService. onServiceConnected needs it because binding finishes after
	 * startService has already returned.
	 */
	private Intent mLastIntent;
	/**
	 * The reconnect runnable reuses this command; when it is null, a retry reports failure instead
	 * of starting.
	 */
	private String mLastCommand;
	private SINetWorkService mSINetWorkService;
	/**
	 * Guarded by mCallBackHandlerLock. Each entry holds its listener weakly, so a collected
	 * listener stays in the list but receives nothing.
	 */
	private LinkedList<NetCallBackHandler> mCallBackHandlers;
	private final Object mCallBackHandlerLock = new Object();
	/**
	 * stopService does nothing unless startService has set this, so unbindService runs only after
	 * a start.
	 */
	private boolean mIsServiceStart = false;
	private volatile NetState mNetState = NetState.NET_STATE_NONE;
	/**
	 * Compared with CONNECT_TYPE_RECONNECT by isReconnect; the reconnect runnable starts with that
	 * type.
	 */
	private int mConnectType;
	private Handler mHandler = new Handler();
	/**
	 * Set when the connection is lost, and cleared when a retry is scheduled or run, on quit, on a
	 * fresh start or by the timeout.
	 */
	private boolean mNeedReConnect = false;

	/**
	 * Iteration works on a snapshot, so adding an observer during a notification does not throw;
	 * collected references are logged but never removed.
	 */
	private List<WeakReference<NetStateChangeObserver>> mNetStateChangeObservers = new CopyOnWriteArrayList<WeakReference<NetStateChangeObserver>>();

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			BDLog.i(TAG, "onServiceConnected");
			mSINetWorkService = ((SINetWorkService.NetWrokBinder) service).getService();
			mSINetWorkService.setNetCallBack(SINetWorkHelper.this);
			// Binding is asynchronous, so the intent saved by startService is applied here rather
			// than at bind time.
			mSINetWorkService.start(mLastIntent);
			mSINetWorkService.connect();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the state changes here and the handlers are not called, so they learn of it
			// through observers alone.
			setNetState(NetState.NET_STATE_DISCONNECTED);
			BDLog.e(TAG, "onServiceDisconnected");
		}
	};

	private boolean mIsPause = false;

	private SINetWorkHelper() {
		setNetState(NetState.NET_STATE_NONE);
		mCallBackHandlers = new LinkedList<SINetWorkHelper.NetCallBackHandler>();
		NetStatus.INSTANCE.addNetStatusWatcher(this);
	}

	public boolean isReconnect() {
		return mConnectType == CommonDefine.CONNECT_TYPE_RECONNECT;
	}

	private void setNetState(NetState state) {
		// Comparing before assigning means two identical events in a row, for example two
		// CONNECTED, notify observers once.
		boolean needNotify = (state != mNetState);
		this.mNetState = state;
		if (needNotify) {
			notifyNetStateChange();
		}
	}

	private void notifyNetStateChange() {
		for (WeakReference<NetStateChangeObserver> reference : mNetStateChangeObservers) {
			NetStateChangeObserver observer = reference.get();
			if (observer != null) {
				observer.onNetStateChange(mNetState);
			} else {
				BDLog.i(TAG, "observer is been recycle!");
			}
		}
	}

	public void addNetStateObserver(NetStateChangeObserver observer) {
		mNetStateChangeObservers.add(new WeakReference<NetStateChangeObserver>(
				observer));
	}

	@Override
	public void onConnecting() {
		BDLog.i(TAG, "on connecting in helper");
		setNetState(NetState.NET_STATE_CONNECTING);
		synchronized (mCallBackHandlerLock) {
			for (INetCallBack callBack : mCallBackHandlers) {
				callBack.onConnecting();
			}
		}
	}

	/**
	 * Unlike onConnecting, this leaves mNetState alone. Each wrapper's own check therefore still
	 * applies, and a handler hears connecting only while the state is not CONNECTED.
	 */
	private void notifyConnecting() {
		synchronized (mCallBackHandlerLock) {
			for (INetCallBack callBack : mCallBackHandlers) {
				callBack.onConnecting();
			}
		}
	}

	@Override
	public void onDisconnect() {
		setNetState(NetState.NET_STATE_DISCONNECTED);
		synchronized (mCallBackHandlerLock) {
			for (INetCallBack callBack : mCallBackHandlers) {
				callBack.onDisconnect();
			}
		}
	}

	@Override
	public void onRemoteMsg(JsonObject msg) {
		synchronized (mCallBackHandlerLock) {
			for (INetCallBack callBack : mCallBackHandlers) {
				callBack.onRemoteMsg(msg);
			}
		}
	}

	@Override
	public void onConnectFailed() {

		setNetState(NetState.NET_STATE_DISCONNECTED);
		synchronized (mCallBackHandlerLock) {
			for (INetCallBack callBack : mCallBackHandlers) {
				callBack.onConnectFailed();
			}
		}
	}

	public void onPause() {
		this.mIsPause = true;
	}

	/**
	 * MQTT sessions wait 4 seconds before retrying, and other sessions retry at once; the runnable
	 * itself clears mNeedReConnect.
	 */
	public void onResume() {
		this.mIsPause = false;
		if (mNeedReConnect && NetStatus.checkIsConnected(SceneInputApp.getApplicationCtx())) {
			// 需要重连并且网络连接没有问题
			if (getSessionType() == CommonDefine.SESSION_MQTT) {
				mHandler.postDelayed(mReconnectRunnable, 1000 * 4);
			} else {
				mHandler.post(mReconnectRunnable);
			}
		}
	}

	@Override
	public void onConnectLost() {
		BDLog.i(TAG, "onConnectLost");
		setNetState(NetState.NET_STATE_DISCONNECTED);
		mNeedReConnect = true;
		
		// While paused, the state and flag are set but handlers are not told and nothing is
		// scheduled; onResume or onConnectedChanged starts the retry later.
		if (mIsPause) {
			BDLog.i(TAG, "onConnectLost.Pause");
			return;
		}
		BDLog.i(TAG, "callback.onConnectLost");
		synchronized (mCallBackHandlerLock) {
			for (INetCallBack callBack : mCallBackHandlers) {
				callBack.onConnectLost();
			}
		}

		if (!mNeedReConnect) {
			return;
		}

		BDLog.i(TAG, "ready reconnect");
		// If the state is still CONNECTING 15 seconds later, the timeout reports failure and stops
		// the service.
		mHandler.postDelayed(mReconnectTimeoutRunnable, 15000);

		// This value comes from the last onConnectedChanged. With the device network up, the retry
		// runs in 3 seconds; otherwise handlers only hear connecting, and onConnectedChanged
		// retries when the network returns.
		if(mIsLastNetWorkOk){
			if(mNetState!=NetState.NET_STATE_CONNECTED){
				mNeedReConnect = false;
				BDLog.i(TAG, "reconnect because network is ok, and the net state is connected");
				notifyConnecting();
				mHandler.postDelayed(mReconnectRunnable, 3000);
			}
		}else{
			notifyConnecting();
		}
	}

	@Override
	public void onConnectSuccess() {
		setNetState(NetState.NET_STATE_CONNECTED);
		synchronized (mCallBackHandlerLock) {
			for (INetCallBack callBack : mCallBackHandlers) {
				callBack.onConnectSuccess();
			}
		}
	}

	@Override
	public void onRemoteDisconnect() {
		setNetState(NetState.NET_STATE_DISCONNECTED);
		synchronized (mCallBackHandlerLock) {
			for (INetCallBack callBack : mCallBackHandlers) {
				callBack.onRemoteDisconnect();
			}
		}
	}

	@Override
	public void onErrorMsg(String errorMsg) {
		synchronized (mCallBackHandlerLock) {
			for (INetCallBack callBack : mCallBackHandlers) {
				callBack.onErrorMsg(errorMsg);
			}
		}

	}

	@Override
	public void onQuit() {
		setNetState(NetState.NET_STATE_DISCONNECTED);
		mNeedReConnect = false;
		synchronized (mCallBackHandlerLock) {
			for (INetCallBack callBack : mCallBackHandlers) {
				callBack.onQuit();
			}
		}
	}

	public NetState getNetState() {
		return mNetState;
	}

	/**
	 * Duplicates are found by identity of the wrapped listener, so adding the same listener twice
	 * returns before touching the service; null is ignored.
	 */
	public void addCallBackHandler(INetCallBack handler) {
		if (handler != null) {
			synchronized (mCallBackHandlerLock) {
				boolean same = false;
				Iterator<NetCallBackHandler> handlerItr = mCallBackHandlers
						.iterator();
				while (handlerItr.hasNext()) {
					NetCallBackHandler data = handlerItr.next();
					if (data.get() == handler) {
						same = true;
						BDLog.i(TAG, "addCallBackHandler same to before");
						break;
					}
				}
				if (!same) {
					BDLog.i(TAG, "addCallBackHandler new handler");
					mCallBackHandlers.add(new NetCallBackHandler(handler));
				} else {
					return;
				}
			}

			if (mSINetWorkService != null) {
				mSINetWorkService.setNetCallBack(this);
			}
		}
	}

	/**
	 * Every wrapper whose referent matches is removed; passing null therefore removes the wrappers
	 * whose listeners were already collected.
	 */
	public void removeCallBackHandler(INetCallBack handler) {
		synchronized (mCallBackHandlerLock) {
			Iterator<NetCallBackHandler> handlerItr = mCallBackHandlers
					.iterator();
			while (handlerItr.hasNext()) {
				NetCallBackHandler data = handlerItr.next();
				if (data.get() == handler) {
					handlerItr.remove();
					Log.d(TAG, "remove net call back handler suc!!!");
				}
			}
		}
	}

	public String getLastCommand() {
		return mLastCommand;
	}

	public void startService(String reqCommand, INetCallBack callback,
			int connectType) {
		BDLog.i(TAG, "startService : %d", connectType);
		// The early return also skips registering this call's callback, so a caller arriving
		// mid-attempt is not added.
		if (mNetState == NetState.NET_STATE_CONNECTING) {
			BDLog.i(TAG, "is connecting,do not re satrt!");
			return;
		} else if (mNetState == NetState.NET_STATE_CONNECTED) {
			BDLog.i(TAG, "connected ,do not need connect");
			return;
		}

		// CONNECTING is set before any service call; the guard above and the timeout's check both
		// depend on it.
		setNetState(NetState.NET_STATE_CONNECTING);
		mNeedReConnect = false;
		mLastCommand = reqCommand;
		addCallBackHandler(callback);
		mIsServiceStart = true;
		mConnectType = connectType;
		mLastIntent = new Intent(SceneInputApp.getApplicationCtx(),
				SINetWorkService.class);
		// The command and type extras are added only for a non-null command.
		if (mLastCommand != null) {
			mLastIntent.putExtra("command", mLastCommand);
			mLastIntent.putExtra("connectType", mConnectType);
			BDLog.i(TAG, "command is %s", mLastCommand);
		}
		if (mSINetWorkService != null) {
			BDLog.i(TAG, "service is alive, try start connect ");
			mSINetWorkService.setNetCallBack(this);
			mSINetWorkService.start(mLastIntent);
			mSINetWorkService.connect();
		} else {
			BDLog.i(TAG, "ready start service");
			SceneInputApp.getApplicationCtx().bindService(mLastIntent,
					mServiceConnection, Service.BIND_AUTO_CREATE);
		}
	}

	public void stopService() {
		if (mIsServiceStart) {
			setNetState(NetState.NET_STATE_DISCONNECTED);
			// Pending retries and the timeout are removed, so a stopped session is not restarted
			// by a queued runnable.
			mHandler.removeCallbacks(mReconnectRunnable);
			mHandler.removeCallbacks(mReconnectTimeoutRunnable);
			BDLog.i(TAG, "stopService");
			// The callback is detached before disConnect so the service's own events no longer
			// reach the helper. onDisconnect below then notifies the handlers directly. Before the
			// binding completes there is no service yet; unbinding then drops the pending connect.
			if (mSINetWorkService != null) {
				mSINetWorkService.setNetCallBack(null);
			}
			mIsServiceStart = false;
			SceneInputApp.getApplicationCtx().unbindService(mServiceConnection);
			if (mSINetWorkService != null) {
				mSINetWorkService.disConnect();
			}
			// The state is already DISCONNECTED here, so the setNetState calls inside onDisconnect
			// and its wrappers do not notify observers a second time.
			onDisconnect();
			mSINetWorkService = null;
		}
	}

	/**
	 * Returns 0 when no service is bound; otherwise returns the service's result.
	 */
	public int sendMsg(JsonObject msg) {
		if (null == mSINetWorkService) {
			BDLog.i(TAG, "mSINetWorkService is null in sendMsg");
			return 0;
		}
		return mSINetWorkService.sendMsg(msg);
	}

	public int getSessionType() {
		// While unbound this yields SESSION_NONE, so the reconnect delays fall back to the
		// non-MQTT timing.
		return (mSINetWorkService == null) ? CommonDefine.SESSION_NONE : mSINetWorkService
				.getSessionType();
	}

	public static interface NetStateChangeObserver {
		public void onNetStateChange(NetState state);
	}

	/**
	 * Holds a listener weakly so the helper does not keep it alive. Every event except
	 * onConnecting and onRemoteMsg also sets mNetState before forwarding; that usually repeats the
	 * helper's own update and notifies nothing more.
	 */
	public class NetCallBackHandler implements INetCallBack {
		private WeakReference<INetCallBack> mListener;

		public NetCallBackHandler(INetCallBack listener) {
			mListener = new WeakReference<INetCallBack>(listener);
		}

		@Override
		public void onConnecting() {
			// 如果网络状态是已经连接上了，就不再回调连接中
			if (mNetState == NetState.NET_STATE_CONNECTED) {
				return;
			}
			BDLog.i(TAG, "on connecting in netcallbackhandler");
			INetCallBack listener = mListener.get();
			if (listener != null) {
				listener.onConnecting();
			}
		}

		@Override
		public void onDisconnect() {
			setNetState(NetState.NET_STATE_DISCONNECTED);
			INetCallBack listener = mListener.get();
			if (listener != null) {
				listener.onDisconnect();
			}
		}

		@Override
		public void onRemoteMsg(JsonObject msg) {
			INetCallBack listener = mListener.get();
			if (listener != null) {
				listener.onRemoteMsg(msg);
			}
		}

		@Override
		public void onConnectFailed() {
			BDLog.i(TAG, "onConnectFailed");
			setNetState(NetState.NET_STATE_DISCONNECTED);
			INetCallBack listener = mListener.get();
			if (listener != null) {
				listener.onConnectFailed();
			}
		}

		@Override
		public void onConnectLost() {
			BDLog.i(TAG, "NetCallBackHandler onConnectLost");
			setNetState(NetState.NET_STATE_DISCONNECTED);
			INetCallBack listener = mListener.get();
			if (listener != null) {
				listener.onConnectLost();
			}
		}

		@Override
		public void onConnectSuccess() {
			setNetState(NetState.NET_STATE_CONNECTED);
			INetCallBack listener = mListener.get();
			if (listener != null) {
				listener.onConnectSuccess();
			}
		}

		@Override
		public void onRemoteDisconnect() {
			setNetState(NetState.NET_STATE_DISCONNECTED);
			INetCallBack listener = mListener.get();
			if (listener != null) {
				listener.onRemoteDisconnect();
			}
		}

		@Override
		public void onErrorMsg(String error) {
			// The helper's onErrorMsg sets no state, so with at least one handler registered, this
			// is the DISCONNECTED change observers see.
			setNetState(NetState.NET_STATE_DISCONNECTED);
			INetCallBack listener = mListener.get();
			if (listener != null) {
				listener.onErrorMsg(error);
			}
		}

		@Override
		public void onQuit() {
			setNetState(NetState.NET_STATE_DISCONNECTED);
			INetCallBack listener = mListener.get();
			if (listener != null) {
				listener.onQuit();
			}
		}

		public INetCallBack get() {
			return mListener.get();
		}
	}

	/**
	 * Clears the retry flag in every case, but fails and stops the service only if the attempt is
	 * still CONNECTING.
	 */
	private Runnable mReconnectTimeoutRunnable= new Runnable() {

		@Override
		public void run() {
			mNeedReConnect = false;
			if (mNetState == NetState.NET_STATE_CONNECTING) {
				BDLog.i(TAG, "reconnect timeout");
				onConnectFailed();
				stopService();
			}
		}
	};
	
	private Runnable mReconnectRunnable = new Runnable() {

		@Override
		public void run() {
			if (mLastCommand != null) {
				if(mNetState != NetState.NET_STATE_CONNECTED){
					mNeedReConnect = false;
					BDLog.i(TAG, "do reconnect");
					// A null callback is ignored by addCallBackHandler, so existing handlers stay
					// registered; the RECONNECT type makes isReconnect return true.
					startService(mLastCommand, null, CommonDefine.CONNECT_TYPE_RECONNECT);
				}else{
					BDLog.i(TAG, "net state is connected!!! ,so need not reconnect");
				}
			} else {
				onConnectFailed();
			}
		}
	};
	
	/**
	 * Last value reported by NetStatus; false until the first report arrives.
	 */
	private boolean mIsLastNetWorkOk  = false;
	@Override
	public void onConnectedChanged(boolean isConnect) {
		mIsLastNetWorkOk = isConnect;
		if (isConnect) {
			if (!mNeedReConnect) {
				BDLog.i(TAG, "need not re connect");
			} else if (mIsPause) {
				BDLog.i(TAG, "pause , wait for resume to reconnect");
			} else {
				if(mNetState!=NetState.NET_STATE_CONNECTED){
					BDLog.i(TAG, "try reconnect by onConnectedChanged, and the net state is connected");
					notifyConnecting();
					mNeedReConnect = false;
					if (getSessionType() == CommonDefine.SESSION_MQTT) {
						mHandler.postDelayed(mReconnectRunnable, 4000);
					} else {
						mHandler.postDelayed(mReconnectRunnable, 1000);
					}
				}
			}
		} else {
			if(mNeedReConnect){
				BDLog.i(TAG, "wait for connect avaliable");
			}
		}

	}
	
	public void disc(){
		setNetState(NetState.NET_STATE_DISCONNECTED);
		BDLog.i(TAG, "stopService");
		mSINetWorkService.setNetCallBack(null);
		mSINetWorkService.disConnect();
		onDisconnect();
	}
}
