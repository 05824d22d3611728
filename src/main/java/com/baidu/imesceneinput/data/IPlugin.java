package com.baidu.imesceneinput.data;

import com.google.gson.JsonObject;

/**
 * Each implementation identifies itself through getPid and receives JSON messages and
 * connection-state changes.
 */
public interface IPlugin {
	/*handles a json msg sent to this plugin*/
	public void onPluginMsg(JsonObject obj);
	/*called when the network connection state changes*/
	public void onNetstateChange(boolean conneted);
	/*func return plugin id*/
	public int getPid();
}
