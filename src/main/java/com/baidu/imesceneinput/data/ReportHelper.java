/*
 * Sends usage and connection analytics events through StatService.onEvent, each with the
 * SceneInputApp application context, an event id and a string label. Most methods that take an int
 * code turn it into a label by indexing a local array with no range check, so an out-of-range code
 * throws ArrayIndexOutOfBoundsException; reportInitPid and reportPpt check their range first. The
 * connection methods are composites. Each records the step labels of one path (wifi, not-wifi or
 * relink) through a private step helper, then one connectResult label, in a fixed order chosen by
 * its boolean or type arguments.
 */
package com.baidu.imesceneinput.data;

import com.baidu.imesceneinput.application.SceneInputApp;
import com.baidu.imesceneinput.utils.BDLog;
import com.baidu.mobstat.StatService;

public class ReportHelper {
    private static final String TAG = "ReportHelper";

    /**
     * Maps pid 0 to 8 through the table before sending: pid 0 sends "4", pid 6 sends "5" and pid 8
     * sends "8". Any other pid sends "5".
     */
    public static void reportInitPid(int pid) {
        Integer[] pids = { 4, 1, 2, 3, 5, 3, 5, 5, 8 };
        if (pid < 9 && pid >= 0) {
            StatService.onEvent(SceneInputApp.getApplicationCtx(), "initpid",
                    pids[pid].toString());
        } else {
            StatService.onEvent(SceneInputApp.getApplicationCtx(), "initpid", "5");
        }
    }

    /**
     * result picks one of five labels, 0 to 4.
     */
    public static void reportConnectedPage(int result) {
        String[] results = { "ClickShutdown", "ClickRestart", "ClickLogout", "ClickSleep",
                "Disconnect" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "connectedPage", results[result]);

    }

    public static void reportVideoControlPage(int result) {
        String[] results = { "Start", "Volume", "Mouse", "ComputerCtrl", "ClickShutdown",
                "ClickRestart", "ClickLogout", "ClickSleep" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "video", results[result]);

    }

    public static void reportPPTSetting(int result) {
        String[] results = { "Slide", "Click" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "pptCtrlMode", results[result]);

    }

    /**
     * Shared outcome labels. The composite methods below pass a fixed index for each path, for
     * example 17 (Success_notWifi_udp) and 9 (Success_Wifi_udp). Indexes 10 to 12 are reachable
     * only by calling this method directly.
     */
    public static void reportConnectResultNew(int result) {
        String[] results = { "Succee_notWifi_mqtt","Fail_noReply_notWifi_mqtt","Fail_connected_reLink","Fail_noReply_reLink","Succee_reLink","Fail_noServer_Wifi_mqtt","Fail_noReply_Wifi_mqtt",
                "Success_Wifi_mqtt","Fail_noReply_Wifi_udp","Success_Wifi_udp","Fail_thirdParty","Fail_PCconnected","Fail_Others","Fail_noServer_notWifi_mqtt","Fail_noServer_Wifi_mqtt",
                "Fail_nolc_notWifi","Fail_nolc_Wifi","Success_notWifi_udp","Fail_noReply_notWifi_udp"};
        StatService
                .onEvent(SceneInputApp.getApplicationCtx(), "connectResult", results[result]);
    }

    public static void reportReconnectResult(boolean success) {

        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "connectDisconnect", success ? "Success" : "Fail");
    }

    /**
     * Step labels for the not-wifi path; within this class it is called only with 0, 3 and 4.
     */
    private static void reportConnectNotWifi(int result) {
        String[] results = { "Connect_notWifi_scan", "Connect_notWifi_sendHello",
                "Connect_notWifi_success", "Connect_notWifi_sendHello_mqtt", "Connect_notWifi_sendHello_udp" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "connectNotWifi",
                results[result]);
    }

    /**
     * Relink step labels; the callers in this class use 0, 2 and 3 but never 1.
     */
    private static void reportConnectRelink(int result) {
        String[] results = { "Connect_reLink_click", "Connect_reLink_sendConn",
                "Connect_reLink_sendHello", "Connect_reLink_success" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "connectRelink", results[result]);
    }

    /**
     * Wifi step labels; index 1 (sendConn) is never used by this class.
     */
    private static void reportConnectWifi(int result) {
        String[] results = { "Connect_Wifi_scan", "Connect_Wifi_sendConn",
                "Connect_Wifi_sendHello_udp", "Connect_Wifi_success_udp",
                "Connect_Wifi_sendHello_mqtt","Connect_Wifi_success_mqtt","Connect_Wifi_noNet"};
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "connectWifi",
                results[result]);
    }

    /**
     * With isUdp true the events are Connect_notWifi_scan, Connect_notWifi_sendHello_udp, result
     * Success_notWifi_udp, and then a success label sent directly because it is not in the step
     * array.
     */
    public static void reportConnectNotWifiSuccess(boolean isUdp) {
        reportConnectNotWifi(0);
        if(isUdp){
            reportConnectNotWifi(4);
            reportConnectResultNew(17);
            StatService.onEvent(SceneInputApp.getApplicationCtx(), "connectNotWifi","Connect_notWifi_success_udp");
            
        }else{
            reportConnectNotWifi(3);
            reportConnectResultNew(0);
            StatService.onEvent(SceneInputApp.getApplicationCtx(), "connectNotWifi","Connect_notWifi_success_mqtt");
            
        }
    }

    /**
     * Sends the scan step, then the hello and success steps of the chosen protocol, then its
     * result. With isUdp false the events are Connect_Wifi_scan, Connect_Wifi_sendHello_mqtt,
     * Connect_Wifi_success_mqtt and result 7, Success_Wifi_mqtt.
     */
    public static void reportConnectWifiSuccess(boolean isUdp) {
        
        reportConnectWifi(0);
        if (isUdp) {
            reportConnectWifi(2);
            reportConnectWifi(3);
            reportConnectResultNew(9);
        } else {
            reportConnectWifi(4);
            reportConnectWifi(5);
            reportConnectResultNew(7);
        }

    }

    /**
     * Sends the click, sendHello and success steps, then result 4, Succee_reLink.
     */
    public static void reportConnectRelinkSuccess() {
        reportConnectRelink(0);
        reportConnectRelink(2);
        reportConnectRelink(3);
        reportConnectResultNew(4);
    }

    /**
     * When isGetConnect is true, the sendHello step and result 3 (Fail_noReply_reLink) follow the
     * click. When it is false, only the click step and result 2 (Fail_connected_reLink) are sent.
     */
    public static void reportConnectRelinkFail(boolean isGetConnect) {
        reportConnectRelink(0);
        if (isGetConnect) {
            reportConnectRelink(2);
            reportConnectResultNew(3);
        } else {
            reportConnectResultNew(2);
        }

    }

    /**
     * With isGetHello false the result is 13 (Fail_noServer_notWifi_mqtt), whatever isUdp is. In
     * the mqtt branch the result event is sent before the hello step; the udp branch sends the
     * step first.
     */
    public static void reportConnectNotWifiFail(boolean isGetHello, boolean isUdp) {
        reportConnectNotWifi(0);
        if (isGetHello) {
            if(isUdp){
                reportConnectNotWifi(4);
                reportConnectResultNew(18);
            }else{
                reportConnectResultNew(1);
                reportConnectNotWifi(3);
            }
        } else {
            reportConnectResultNew(13);
            
        }

    }

    /**
     * type 0 sends the udp hello step and result 8. Type 1 sends the noNet step and result 5. Type
     * 2 sends the mqtt hello step and result 6. Any other type sends only the scan step.
     */
    public static void reportConnectWifiFail(int type) {
        reportConnectWifi(0);
        if (type == 0) {
            reportConnectWifi(2);
            reportConnectResultNew(8);
        } else if (type == 1) {
            reportConnectWifi(6);
            reportConnectResultNew(5);
        } else if (type == 2) {
            reportConnectWifi(4);
            reportConnectResultNew(6);
        }
    }

    /**
     * Sends the scan step of the matching path, then result 16 for wifi or 15 for not-wifi.
     */
    public static void reportNoLc(boolean isWifi) {
        if (isWifi) {
            reportConnectWifi(0);
            reportConnectResultNew(16);
        } else {
            reportConnectNotWifi(0);
            reportConnectResultNew(15);
        }

    }

    public static void reportScanHelpClick() {
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "scanHelpClick",
                "ClickBtn");
    }

    public static void reportMouseOrientation() {
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "mouseOrientation", "1");
    }

    /**
     * from 0 sends fromMouseTab; 1 sends Help_Mouse.
     */
    public static void reportMouseHelpTab(int from) {
        String[] tabs = { "fromMouseTab", "Help_Mouse" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "mouseHelpTab", tabs[from]);
    }

    /**
     * time / 1000 is long division, so the remainder is dropped before 0.5f is added: 2900 sends
     * "2". The other UseTime and UsingTime methods compute seconds the same way.
     */
    public static void reportMouseTabUseTime(long time) {
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "mousetabusetime", Integer.toString((int) (time / 1000 + 0.5f)));
    }

    public static void reportVideoTabUseTime(long time) {
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "videotabusetime", Integer.toString((int) (time / 1000 + 0.5f)));
    }

    public static void reportHandInputUseTime(long time) {
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "handinputusetime", Integer.toString((int) (time / 1000 + 0.5f)));
    }

    /**
     * type 0 to 3 picks the target language.
     */
    public static void reportLanguageSwitch(int type) {
        String[] switches = { "toMandarin", "toCantonese", "toEnglish", "toSichuan" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "languageSwitch", switches[type]);
    }

    public static void reportAudioUseTime(long time) {
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "audiousetime",
                Integer.toString((int) (time / 1000 + 0.5f)));
    }

    public static void reportPpt(int type) {
        // Only codes 1 to 6 are sent; any other code is logged and dropped.
        if (type < 1 || type > 6) {
            BDLog.e(TAG, "reportPpt out of bounds index");
            return;
        }
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "ppt",
                Integer.toString(type));
    }

    public static void reportPptTabUseTime(long time) {
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "ppttabusetime",
                Integer.toString((int) (time / 1000 + 0.5f)));
    }

    public static void reportPptUsingTime(long time) {
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "pptusingtime",
                Integer.toString((int) (time / 1000 + 0.5f)));
    }

    /**
     * type 0 to 6 follows the tab order of the array.
     */
    public static void reportNavigationClick(int type) {
        String[] tabs = { "Connect", "Video", "PPT", "VoiceInput", "HandInput", "game", "Option" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "navigationclick",
                tabs[type]);
    }

    /**
     * type 0 to 7; disc and ppt come after About.
     */
    public static void reportSettingClick(int type) {
        String[] settings = { "setting-MouseCtrl", "setting-HandInput", "setting-Audio",
                "setting-Help", "setting-feedback", "setting-About","setting-disc", "setting-ppt" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "settingclick",
                settings[type]);
    }

    public static void reportHelpSetting(int type) {
        String[] helps = { "Help_Mouse", "Help_PPT", "Help_Newuser" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "helpSetting",
                helps[type]);
    }

    /**
     * The code is sent as its decimal string with no range check; reportAudioCtrl and
     * reportRelinkNum work the same way.
     */
    public static void reportAudioOpType(int type) {
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "audioOpType",
                Integer.toString(type));
    }
    
    public static void reportAudioCtrl(int type) {
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "Audio_ctrl",
                Integer.toString(type));
    }

    /**
     * type 0 to 2.
     */
    public static void reportConnectPage(int type) {
        String[] pages = { "toLink", "ClickQR", "ClickReLink" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "connectPage",
                pages[type]);
    }

    public static void reportRelinkNum(int num) {
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "relinkNum",
                Integer.toString(num));
    }

    public static void reportVideoDemoTip(int op) {
        String[] ops = { "OpenDemo", "Cancel" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "videoDemoTip",
                ops[op]);
    }

    /**
     * code 0 is a low version and 1 is not fullscreen.
     */
    public static void reportVedioError(int code) {
        String[] errors = { "Error_lowVersion", "Error_notFullscreen" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "videoError",
                errors[code]);
    }

    /**
     * Ten labels, 0 to 9. Some label strings also appear in reportGamePadAction, but that method
     * sends them under a different event id.
     */
    public static void reportGameClick(int type) {
        String[] operation = { "startbtn", "menubtn", "replaybtn", "silentbtn",
                "exitgame", "backbtn", "yaogan", "shizijian", "mousecon", "Mbtn" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(), "gameclick",
                operation[type]);
    }

    public static void reportGamePadAction(int type) {
        String[] operation = { "startbtn", "menubtn", "backbtn", "ClickHelp", "toSetOnPC", "FirstShowHelp" };
        StatService
                .onEvent(SceneInputApp.getApplicationCtx(), "gamePad", operation[type]);
    }

    public static void reportGamePageClick(int type) {
        String[] operation = { "ClickStart", "ClickGamepad", "ClickDetail" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "gamePage", operation[type]);
    }

    public static void reportGameDetailPageEnter() {
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "gameDetailPage", "ClickStart");
    }

    /**
     * type 0 is update and 1 is close; the next two methods use the same pair under their own
     * event ids.
     */
    public static void reportPCConnect(int type) {
        String[] operation = { "update", "close" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "updatePCConnectTip", operation[type]);
    }

    public static void reportAPPConnect(int type) {
        String[] operation = { "update", "close" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "updateAPPConnectTip", operation[type]);
    }

    public static void reportAPPStartup(int type) {
        String[] operation = { "update", "close" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "updateRunTip", operation[type]);
    }
    
    /**
     * Valid types are 0 and 1; type 1 sends Newuser.
     */
    public static void reportGuideNewuser(int type) {
        String[] operation = { "", "Newuser" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "guideNewuser", operation[type]);
    }
    
    /**
     * Named labels start at index 1: 1 Submit, 2 Retry, 3 Cancel.
     */
    public static void reportSnifferPage(int type) {
        String[] operation = { "", "Submit","Retry","Cancel" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "snifferPage", operation[type]);
    }
    
    /**
     * Types 1 and 2 are successes and 3 to 10 are failures, each split between sniffer and sniffer
     * module.
     */
    public static void reportSnifferResult(int type) {
        String[] operation = { "", "Success_sniffer","Success_snifferModule","Fail_noReply_sniffer",
                "Fail_connected_sniffer", "Fail_check_sniffer",
                "Fail_noReply_snifferModule", "Fail_connected_snifferModule",
                "Fail_check_snifferModule", "Fail_download_snifferModule", "Fail_install_snifferModule" };
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "snifferResult", operation[type]);
    }
    
    /**
     * Steps 1 to 4 run from click to success.
     */
    public static void reportSniffer(int type) {
        String[] operation = { "", "Connect_sniffer_click","Connect_sniffer_sendConn",
                "Connect_sniffer_sendHello", "Connect_sniffer_success"};
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "sniffer", operation[type]);
    }
    
    /**
     * Steps 1 to 5 run from click to success, with an install step right after the click.
     */
    public static void reportSnifferModule(int type) {
        String[] operation = { "", "Connect_snifferModule_click","Connect_snifferModule_install",
                "Connect_snifferModule_sendConn", "Connect_snifferModule_sendHello", 
                "Connect_snifferModule_success"};
        StatService.onEvent(SceneInputApp.getApplicationCtx(),
                "snifferModule", operation[type]);
    }

}
