/*
 * Reads msg.xml from the classpath into a static map of message groups keyed by name, along with a
 * default group name, and builds client URLs from them. load() must run before any lookup; until
 * then every lookup returns null. It parses with SAXBuilder with external entities turned off,
 * reads the default-group text, and then loadGroup turns each group element into a MessageGroup.
 * getGroupAccess and buildPushUrl turn stored host strings into full URLs. The map and the default
 * name are static and shared by all callers.
 */
package com.valvalio.biz.message.xmlconfig;

import com.valvalio.cache.memcache.MemCacheXml;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * 
 * 消息配置分析类
 * 
 */
public class MessageXml {
	/** 日志记录器 */
	private static final Logger log = Logger.getLogger(MessageXml.class);

	/**
	 * 消息服务器配置文件名
	 */
	private static final String MESSAGE_XML = "msg.xml";
	private static final String ACCESS_TYPE_WEBSOCKET = "websocket";
	private static final String ACCESS_TYPE_COMET = "comet";
	private static final String ACCESS_TYPE_XHR = "xhr";

	private static String defaultGroupName;
	/**
	 * Keyed by group name. A later group with the same name replaces an earlier one because put
	 * overwrites. getGroups returns this map itself, not a copy.
	 */
	private static Map<String, MessageGroup> groups = new HashMap<String, MessageGroup>();

	/**
	 * Returns null when no default-group was read, because no group is ever stored under a null
	 * name.
	 */
	public static String getDefaultAccess() {
		return getGroupAccess(defaultGroupName);
	}

	public static String getDefaultType() {
		return getGroupType(defaultGroupName);
	}

	public static MessageGroup getDefaultGroup() {
		return getGroup(defaultGroupName);
	}

	public static String getGroupAccess(String group) {
		MessageGroup msgGroup = getGroup(group);
		if (null != msgGroup) {
			String addr = msgGroup.getAccess();
			if (addr != null && !"".equals(addr)) {

				String type = msgGroup.getType();
				if (ACCESS_TYPE_WEBSOCKET.equals(type)) {
					addr = (msgGroup.isSSL() ? "wss" : "ws") + "://" + addr + "/message";
				} else if (ACCESS_TYPE_COMET.equals(type)) {
					addr = (msgGroup.isSSL() ? "https" : "http") + "://" + addr + "/message";
				} else if (ACCESS_TYPE_XHR.equals(type)) {
					addr = (msgGroup.isSSL() ? "https" : "http") + "://" + addr + "/message";
				}
			}

			return addr;
		}

		return null;
	}

	public static String getGroupType(String group) {
		MessageGroup msgGroup = getGroup(group);
		if (null != msgGroup) {
			return msgGroup.getType();
		}

		return null;
	}

	public static MessageGroup getGroup(String name) {
		return groups.get(name);
	}

	public static Map<String, MessageGroup> getGroups() {
		return groups;
	}

	/**
	 * 构造push url
	 * 
	 * @param address
	 * @return
	 */
	public static String buildPushUrl(String address) {
		if (address != null && !"".equals(address)) {
			if (!address.startsWith("http://") && !address.startsWith("https://")) {
				address = "http://" + address;
			}
			if (!address.endsWith("/push")) {
				address = address + "/push";
			}
		}

		return address;
	}

	public static void load() {
		SAXBuilder builder = new SAXBuilder();
		// 禁止解析外部实体
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		InputStream is = null;
		try {
			is = MemCacheXml.class.getClassLoader().getResourceAsStream(MESSAGE_XML);
			// Any read or parse failure is caught below and only logged. Whatever was set before
			// the failure, including groups already put, stays in place.
			Document doc = builder.build(is);
			Element root = doc.getRootElement();

			Element e = root.getChild("default-group");
			if (null != e) {
				// Without a default-group element, the default name keeps its earlier value, which
				// is null on the first load.
				defaultGroupName = e.getText().trim();
			}

			loadGroup(root);

		} catch (Exception e) {
			log.error("加载" + MESSAGE_XML + "配置文件出错!", e);
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				log.error("加载" + MESSAGE_XML + "配置文件出错!", e);
			}
		}
	}

	/**
	 * 加载消息组配置
	 * 
	 * @param root
	 */
	private static void loadGroup(Element root) {
		// Groups without a non-blank name attribute are skipped. Type defaults to websocket.
		// Access is trimmed and may stay null. Cluster addresses are trimmed and blank ones
		// dropped.
		List<Element> elements = root.getChildren("group");
		if (null == elements) {
			return;
		}

		for (Element groupEl : elements) {
			String name = null;
			String type = null;
			String access = null;
			boolean ssl = false;

			name = groupEl.getAttributeValue("name");
			if (name == null || "".equals(name.trim())) {
				continue;
			}

			Element typeEl = groupEl.getChild("type");
			if (null != typeEl) {
				type = typeEl.getText().trim();
			}
			if (type == null || "".equals(type.trim())) {
				type = ACCESS_TYPE_WEBSOCKET;
			}

			Element sslEl = groupEl.getChild("ssl");
			if (null != sslEl) {
				// Only the exact text "true" turns SSL on; "TRUE", "1" or "yes" all leave it
				// false.
				ssl = "true".equals(sslEl.getText().trim());
			}

			Element accessEl = groupEl.getChild("access");
			if (null != accessEl) {
				access = accessEl.getText().trim();
			}

			// A group always gets a set, which is empty when there is no cluster element.
			TreeSet<String> address = new TreeSet<String>();
			Element clusterEl = groupEl.getChild("cluster");
			if (null != clusterEl) {
				List<Element> addressElements = clusterEl.getChildren("address");
				if (null != addressElements) {
					for (Element addressEl : addressElements) {
						String addr = null != addressEl ? addressEl.getText().trim() : null;
						if (addr != null && !"".equals(addr.trim()) && !address.contains(addr)) {
							address.add(addr);
						}
					}
				}
			}

			MessageGroup group = new MessageGroup();
			group.setName(name);
			group.setType(type);
			group.setSSL(ssl);
			group.setAccess(access);
			group.setClusterAddress(address);
			// A duplicate name replaces the group already stored under it.
			groups.put(name, group);
		}
	}
}
