/*
 * Parses a dotted version string into up to four integer parts and compares two versions part by
 * part; Integer.parseInt throws NumberFormatException on a non-numeric part.
 */
package com.baidu.imesceneinput.data;

public class VersionNum {

	private int major = -1;
	private int minor = -1;
	private int patch = -1;
	private int build = -1;

	public VersionNum(String strVersion) {
		String[] vers = strVersion.split("\\.");
		int cnt = vers.length;
		if(cnt > 0) { major = Integer.parseInt(vers[0]); }
		if(cnt > 1) { minor = Integer.parseInt(vers[1]); }
		if(cnt > 2) { patch = Integer.parseInt(vers[2]); }
		if(cnt > 3) { build = Integer.parseInt(vers[3]); }
	}

	/**
	 * Returns the first nonzero part difference, so only its sign matters; absent parts are -1, so
	 * "1.2" against "1.2.0" gives -1 - 0 and orders "1.2" first.
	 */
	public int compareTo(VersionNum another) {
		int result = major - another.major;
		if(result == 0) {
			result = minor - another.minor;
			if(result == 0) {
				result = patch - another.patch;
				if(result == 0) {
					result = build - another.build;
				}
			}
		}
		return result;
	}

}
