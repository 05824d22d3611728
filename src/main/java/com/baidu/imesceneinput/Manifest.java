/*
 * Holds the custom permission name string for the app's network service.
 */
package com.baidu.imesceneinput;

public final class Manifest {
	public static final class permission {
		public static final String NETSERVICE="com.baidu.imesceneinput.NETSERVICE";
		
	}
}
