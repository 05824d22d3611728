/*
 * Holds one update notice (prompt text, server version, policy, update kind, trigger, package url
 * and checksum, banner image url), filled in through its setters, and judges in isValid whether it
 * can be acted on. isValid checks the fields in a fixed order, logs a warning and returns false at
 * the first failure. As a side effect it raises a negative interval to 0, so getInterval returns
 * the clamped value only after an isValid call that got past the version check.
 */
package com.baidu.imesceneinput.data;

import com.baidu.imesceneinput.utils.BDLog;

/**
 * 升级相关数据
 *
 */
public class UpdateInfo {

	private static final String TAG = "UpdateInfo";

	// 版本检测周期，小于0时按0处理
	private int interval = -1;

	// 刷机弹框文案
	private String wording = null;

	// 服务端版本
	private String version = null;
	// 升级策略：force/optional
	private String policy = null;

	// 升级类型：电脑大版本或手机升级 pcupdate/appupdate
	private String typePCOrAPP = null;

	// 触发类型：appstartup/pcconnect/pcauto
	private String typeStartOrConnect = null;

	// （客户端）安装包的下载地址
	private String url = null;

	// 客户端安装包MD5
	private String md5 = null;

	// banner图像的url
	private String bannerImgUrl = "";

	public String getTypeStartOrConnect() {
		return typeStartOrConnect;
	}

	public void setTypeStartOrConnect(String typeStartOrConnect) {
		this.typeStartOrConnect = typeStartOrConnect;
	}

	public String getBannerImgUrl() {
		return bannerImgUrl;
	}

	public void setBannerImgUrl(String bannerImgUrl) {
		this.bannerImgUrl = bannerImgUrl;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getInterval() {
		return interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public String getWording() {
		return wording;
	}

	public void setWording(String wording) {
		this.wording = wording;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPolicy() {
		return policy;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public String getTypePCOrAPP() {
		return typePCOrAPP;
	}

	public void setTypePCOrAPP(String type) {
		this.typePCOrAPP = type;
	}

	/**
	 * @return true if every item is ok
	 */
	public boolean isValid() {
		if(wording == null) {
			BDLog.w(TAG, "wording is null!");
			return false;
		}
		if(policy == null) {
			BDLog.w(TAG, "policy is null!");
			return false;
		}
		// compareTo(...) != 0 is an exact, case-sensitive match test, so a value like "Force" is
		// rejected.
		if(policy.compareTo("force") != 0 && policy.compareTo("optional") != 0) {
			BDLog.w(TAG, "policy invalid!");
			return false;
		}
		if(typePCOrAPP == null) {
			BDLog.w(TAG, "typePCOrAPP is null!");
			return false;
		}
		if(typePCOrAPP.compareTo("pcupdate") != 0 && typePCOrAPP.compareTo("appupdate") != 0) {
			BDLog.w(TAG, "typePCOrAPP invalid!");
			return false;
		}
		if(typeStartOrConnect == null) {
			BDLog.w(TAG, "typeStartOrConnect is null!");
			return false;
		}
		if(typeStartOrConnect.compareTo("appstartup") != 0 &&
				typeStartOrConnect.compareTo("pcconnect") != 0 &&
				typeStartOrConnect.compareTo("pcauto") != 0) {
			BDLog.w(TAG, "typeStartOrConnect invalid!");
			return false;
		}
		if(version == null) {
			BDLog.w(TAG, "version is null!");
			return false;
		}
		// Reached only when every earlier check passed; a negative interval such as the default -1
		// is written back as 0, so validating also changes the object.
		if(interval < 0) {
			interval = 0;
		}

		// Only app updates need a package: for "pcupdate" the url and md5 are never checked and
		// may stay null.
		if(typePCOrAPP.compareTo("appupdate") == 0) {
			if (url == null) {
				BDLog.w(TAG, "url is null!");
				return false;
			}
			if (!url.endsWith(".apk")) {
				BDLog.w(TAG, "url not ended with \".apk\"!");
				return false;
			}
			if (md5 == null) {
				BDLog.w(TAG, "md5 is null!");
				return false;
			}
			// The length check logs its own warning before the pattern check, although the pattern
			// alone would also reject a 31 or 33 character string.
			if (md5.length() != 32) {
				BDLog.w(TAG, "md5 length is not 32!");
				return false;
			}
			if (!md5.matches("[a-zA-Z0-9]{32}")) {
				BDLog.w(TAG, "md5 invalid!");
				return false;
			}
		}
		return true;
	}

}
