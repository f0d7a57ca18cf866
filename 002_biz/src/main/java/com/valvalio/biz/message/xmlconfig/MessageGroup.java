/*
 * Holds the settings of one message group as read from msg.xml: its name, access type, SSL flag,
 * access host and a set of cluster addresses. It has only plain getters and setters with no
 * checks.
 */
package com.valvalio.biz.message.xmlconfig;

import java.util.TreeSet;

/**
 * 
 * 消息组配置项
 * 
 */
public class MessageGroup {

	/**
	 * 组名称
	 */
	private String name;

	/**
	 * 接入类型：websocket/comet/xhr
	 * 
	 */
	private String type;

	/**
	 * 是否为安全连接
	 */
	private boolean ssl;

	/**
	 * 接入地址
	 */
	private String access;

	/**
	 * Stays null until set. The loader always sets a TreeSet, which may be empty, so addresses
	 * come back sorted and without duplicates.
	 */
	private TreeSet<String> clusterAddress = null;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSSL() {
		return ssl;
	}

	public void setSSL(boolean ssl) {
		this.ssl = ssl;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public TreeSet<String> getClusterAddress() {
		return clusterAddress;
	}

	public void setClusterAddress(TreeSet<String> clusterAddress) {
		this.clusterAddress = clusterAddress;
	}
}
