/*
 * Static entry points for sending comet messages by eparchy code, by staff member or to everyone;
 * each method only returns false, so none of them reports a send.
 */
package com.valvalio.biz.message.client.comet;

import java.util.Map;

public class BizCometMessager {
	
	public static boolean sendByEparchy(String eparchyCode) {
		return false;
	}
	
	public static boolean sendByStaff(String staffId) {
		return false;
	}
	
	public static boolean sendToAll() {
		return false;
	}
	
	/**
	 * Instance helper meant to take a staff id, an eparchy code and a key-value content map; it
	 * returns false without reading them.
	 */
	private boolean send(String staffId, String eparchyCode, Map<String, String> content) {
		return false;
	}
}
