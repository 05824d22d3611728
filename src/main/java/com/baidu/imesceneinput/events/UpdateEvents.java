/*
 * Groups event classes for the update flow: showing or cancelling the update prompt, confirming a
 * PC or app update, PC update outcomes, reconnects and session timeout, background image loading,
 * and download results. Most carry no data and are told apart by type alone; DownloadProgressEvent
 * is the only one with a payload.
 */
package com.baidu.imesceneinput.events;

/**
 * update events
 */
public class UpdateEvents {
    /**
     * 弹出刷机框
     */
    public static class ShowUpdateEvent {

    }

    /**
     * 取消刷机事件
     */
    public static class CancelUpdateEvent {

    }

    /**
     * Pc升级失败
     */
    public static class PCUpdateFailedEvent {
    }

    /**
     * Pc升级成功的
     */
    public static class PCUpdateSuccessEvent {
    }

    /**
     * 取消加载背景图的事件
     */
    public static class CancelLoadBitmapEvent {
    }

    /**
     * 开始加载背景图的事件
     */
    public static class StartLoadBitmapEvent {
    }

    /**
     * 确认pc升级
     */
    public static class ConfirmPCUpdateEvent {
    }

    /**
     * 确认app自己升级
     */
    public static class ConfirmAPPUpdateEvent {
    }

    /**
     * 下载进度
     */
    public static class DownloadProgressEvent {
        /**
         * Fixed at construction; the value is passed through unchanged, with no range check.
         */
        private final int progress;

        public int getProgress() {
            return progress;
        }

        public DownloadProgressEvent(int nProgress) {
            this.progress = nProgress;
        }
    }

    /**
     * 下载成功
     */
    public static class DownloadSuccessEvent {
    }

    /**
     * 下载失败
     */
    public static class DownloadFailedEvent {
    }

    /**
     * Pc升级MQTT重连
     */
    public static class PCUpdateMQTTReconnectEvent {
    }
    /**
     * Pc升级重连失败
     */
    public static class PCUpdateReconnectFailEvent {
    }

    /**
     * Pc升级session timeout
     */
    public static class PCUpdateSessionTimeoutEvent {
    }
}
