/*
 * Builds the service registry from the classpath file service/serviceconfig.xml. loadService first
 * fetches the center definitions into the static centers map. resolve then turns every
 * service/entity element into a ServiceEntity, using that map to find each subsystem's version and
 * center, and binds it by reflection to the class and method named in its path attribute. An
 * entity that fails binding is logged and left out of the returned map, while a subsystem with no
 * center aborts the whole load. loadService ends by logging a count per subsystem and the total.
 */
package com.valvalio.biz.service;

import com.valvalio.common.config.SystemCfg;
import com.valvalio.common.data.IData;
import com.valvalio.common.data.IDataInput;
import com.valvalio.service.ServiceManager;
import com.valvalio.service.loader.impl.AbstractServiceRegister;
import com.valvalio.service.protocol.config.CenterInfo;
import com.valvalio.service.protocol.config.IServiceResolver;
import com.valvalio.service.protocol.config.ServiceResolverFactory;
import com.valvalio.service.protocol.impl.ServiceEntity;
import com.valvalio.service.protocol.impl.ServiceProtocol;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BizServiceRegister extends AbstractServiceRegister {
	/**
	 * Classpath copy of the DTD that the entity resolver hands back for any http system id.
	 */
	private static final String DTD_PATH = "com/valvalio/biz/service/serviceconfig.dtd";

	private static final transient Logger log = LoggerFactory.getLogger(BizServiceRegister.class);

	// 如果不在SystemCfg配置超时，则使用默认30s超时
	private static final transient String SERVICE_INVOKE_TIMEOUT = StringUtils
			.isBlank(SystemCfg.serviceInvokeTimeout) ? "30" : SystemCfg.serviceInvokeTimeout;

	/**
	 * Center definitions keyed by subsystem. loadService sets this map and resolve reads it, so
	 * resolve must not run before loadService has assigned it.
	 */
	private static Map<String, CenterInfo> centers = null;

	public Map<String, ServiceEntity> loadService() throws Exception {
		long start = System.currentTimeMillis();
		centers = ServiceManager.getResolver().resolve();
		// A null result aborts loading, because resolve looks up every entity's subsystem in this
		// map.
		if (null == centers) {
			throw new Exception("找不到中心编码定义");
		}
		log.debug("加载服务中心定义：" + centers.keySet().toString());
		Map<String, ServiceEntity> services = resolve();
		// Counts services per subsystem: the first entity of a group stores 1 and each later one
		// adds 1.
		Map<String, Integer> groupCounts = new HashMap<String, Integer>(10);
		for (Map.Entry<String, ServiceEntity> item : services.entrySet()) {
			ServiceEntity entity = item.getValue();
			String group = entity.getGroup();
			Integer count = groupCounts.get(group);
			if (null == count) {
				groupCounts.put(group, new Integer(1));
			} else {
				groupCounts.put(group, new Integer(count.intValue() + 1));
			}
		}
		for (Map.Entry<String, Integer> item : groupCounts.entrySet()) {
			String group = item.getKey();
			// Every group counted here comes from an entity that resolve already found in centers,
			// so this lookup is not null.
			CenterInfo ci = centers.get(group);
			String center = ci.getCenterName();
			String version = ci.getVersion();
			log.debug("发现中心{}下子系统为{}的服务有{}个，服务版本为{}", new String[] { center, group, String.valueOf(item.getValue()),
					version });
		}
		log.info("成功注册服务：" + services.size() + "个, 耗时:" + (System.currentTimeMillis() - start) + "毫秒");
		return services;
	}

	// 版本号取自子系统所属中心
	private Map<String, ServiceEntity> resolve() {
		Map<String, ServiceEntity> services = null;
		IServiceResolver resolver = ServiceResolverFactory.getResolver();
		// When getRoot returns null because the file is missing or cannot be parsed, the result is
		// an empty registry, not an error.
		Element root = this.getRoot("service/serviceconfig.xml");
		if (root == null) {
			return new HashMap<String, ServiceEntity>(0);
		}
		// 取出config节点数据，放到map
		List<Element> svccfg = root.selectNodes("/serviceconfig/config/package");
		// Maps each config/package name to its dir attribute; a repeated name keeps the last dir.
		Map<String, String> svccfgmap = new HashMap<String, String>(svccfg.size());
		for (Element element : svccfg) {
			svccfgmap.put(element.attributeValue("name"), element.attributeValue("dir"));
		}

		List<Element> svcs = root.selectNodes("/serviceconfig/service/entity");
		if (svcs == null || svcs.isEmpty()) {
			return new HashMap<String, ServiceEntity>(0);
		}
		// LinkedHashMap keeps services in document order; a repeated service name replaces the
		// earlier entity but keeps its first position.
		services = new LinkedHashMap<String, ServiceEntity>(svcs.size());
		for (Element element : svcs) {
			ServiceEntity service = new ServiceEntity();
			String svcname = element.attributeValue("name");
			// The subsystem comes from the enclosing element's subsys attribute, so all entities
			// under one service element share a group.
			String group = element.getParent().attributeValue("subsys");
			service.setGroup(group);// 设置子系统

			CenterInfo ci = centers.get(group);// 设置版本号
			// An unknown subsystem stops the whole registration with an Error instead of skipping
			// this one entity.
			if (null == ci) {
				log.error("服务注册失败[" + svcname + "], 找不到子系统归属的中心");
				throw new java.lang.IllegalAccessError("服务注册失败[" + svcname + "], 找不到子系统归属的中心");
			}
			String version = ci.getVersion();
			service.setVersion(version);
			service.setCenter(ci.getCenterName());
			String timeout = element.attributeValue("timeout");
			// A blank timeout falls back to the configured default, or to 30 when none is
			// configured. A non-numeric value throws NumberFormatException outside the try below,
			// so it ends resolve.
			if (StringUtils.isBlank(timeout)) {
				timeout = SERVICE_INVOKE_TIMEOUT;
			}
			service.setTimeout(Integer.parseInt(timeout));
			String threshold = element.attributeValue("threshold");
			if (StringUtils.isBlank(threshold)) {
				threshold = "0";
			}
			service.setThreshold(Long.parseLong(threshold));
			String desc = element.attributeValue("desc");
			service.setDesc(desc);
			try {
				// Every attribute of the entity element is copied as-is, including name, path and
				// timeout.
				service.getAttributes().putAll(getAttributes(element));
				String info = setServiceProtocol(resolver, service, element, svccfgmap);

				// Any result other than "0" is an error text. The entity gets status -1, keeps the
				// text as its file name and is left out of the map.
				if (!"0".equals(info)) {
					service.setStatus(-1);
					service.setFileName(info);
					log.error("服务注册失败[" + svcname + "], version=" + version + ", " + service.getFileName());
					continue;
				} else {
					service.setStatus(1);
				}
			} catch (Exception e) {
				// A reflection or setup failure is handled the same way: status -1, the message
				// kept, the entity skipped.
				service.setStatus(-1);
				service.setFileName(e.getMessage());
				log.error("服务注册失败[" + svcname + "], version=" + version + ", " + e.getMessage());
				log.error(e.getMessage(), e);
				continue;
			}
			services.put(svcname, service);
		}
		return services;
	}

	/**
	 * Checks the path attribute and binds the entity to its implementation, returning "0" on
	 * success or an error text. For example, path="a.b.IFoo@q" splits at the first @ into class
	 * a.b.IFoo and method q. On success the file name becomes the svc attribute and the name
	 * becomes subsys:name, such as S1:Q.
	 */
	private String setServiceProtocol(IServiceResolver resolver, ServiceEntity service, Element element,
			Map<String, String> svccfgmap) throws Exception {

		String group = element.getParent().attributeValue("subsys");
		String svcname = element.attributeValue("name");
		String svcpath = element.attributeValue("svc");
		String classpath = element.attributeValue("path");
		String svcdesc = element.attributeValue("desc");
		// A missing or empty name or path yields an error text, not an exception.
		if (null == svcname || "".equals(svcname) || null == classpath || "".equals(classpath)) {
			return svcname + ":" + classpath + " config error";
		}
		ServiceProtocol protocol = new ServiceProtocol();
		protocol.setDesc(svcdesc);
		protocol.setName(svcname);
		protocol.setPath(classpath);
		// 格式：path="aaaaa.bbb.ccc@methodname"
		int index = classpath.indexOf("@");
		// A path without @ names no method and is rejected.
		if (index != -1) {
			String info = setServiceEntityPath(service, classpath.substring(0, index), classpath.substring(index + 1));

			if ("0".equals(info)) {
				service.setFileName(svcpath);
				service.setName(group + ":" + svcname);
				// The protocol is attached only after the class and method have been found.
				service.setProtocol(protocol);
			} else {
				return info;
			}

		} else {
			return svcname + ":" + classpath + " config error";
		}
		return "0";
	}

	/**
	 * 找到实现的java类
	 * 
	 * @param service
	 * @param className
	 * @param methodName
	 *            方法名
	 * @return 成功时返回"0"，否则返回错误信息
	 * @throws Exception
	 */
	private String setServiceEntityPath(ServiceEntity service, String className, String methodName) throws Exception {
		// 适合只有一个input参数

		// 直接加载类
		try {
			// If this class is missing, the catch at the end returns an error text instead of
			// throwing.
			Class<?> entityClass = Class.forName(className);
			Method entityMethod = null;
			try {
				// The first attempt looks for a public method named methodName that takes a single
				// IData.
				entityMethod = entityClass.getMethod(methodName, IData.class);
			} catch (Exception e) {

				// The fallback derives an implementation class name: it drops the first character
				// of the simple name, moves up one package level, inserts impl. and appends Impl.
				// For example, a.b.svc.IFoo gives a.b.impl.FooImpl, and a class with no dot in its
				// package gives impl.FooImpl.
				String clazz = entityClass.getSimpleName();
				String pkg = entityClass.getPackage().getName();
				StringBuilder impl = new StringBuilder(30);
				int index = pkg.lastIndexOf(".");
				impl.append(pkg.substring(0, index + 1));
				impl.append("impl.");
				impl.append(clazz.substring(1));
				impl.append("Impl");

				// If the derived class is missing, its ClassNotFoundException reaches the outer
				// catch and is reported under the original class and method names.
				entityClass = Class.forName(impl.toString());
				Method[] methods = entityClass.getMethods();
				for (Method method : methods) {
					if (methodName.equals(method.getName())) {
						// The last matching method whose first parameter is an IDataInput wins; a
						// match with no parameters is passed over.
						Class<?>[] types = method.getParameterTypes();
						if (types.length > 0 && IDataInput.class.isAssignableFrom(types[0])) {
							entityMethod = method;
						}
					}
				}
			}
			// When neither class has a matching method, the exception thrown here makes resolve
			// mark the entity as failed.
			if (null == entityMethod) {
				throw new Exception("找不到方法名 " + className + "@" + methodName);
			}
			entityMethod.setAccessible(true);
			// When the fallback ran, the stored class is the derived implementation class, so the
			// class and method stored together come from the same class.
			service.setEntityClass(entityClass);
			service.setEntityMethod(entityMethod);
			return "0";
		} catch (ClassNotFoundException e) {
			return "class not find " + className + "@" + methodName;
		}
	}

	/**
	 * Loads the named classpath resource and parses it with a validating SAXReader. Any failure,
	 * including a missing resource, is logged and yields null.
	 */
	private Element getRoot(String file) {
		InputStream in = null;
		Element root = null;
		try {
			in = this.getClass().getClassLoader().getResourceAsStream(file);
			if (in == null) {
				throw new FileNotFoundException();
			}
			// true turns on DTD validation, which is why the entity resolver below must be able to
			// supply the DTD from the classpath.
			SAXReader reader = new SAXReader(true);
			reader.setEntityResolver(new EntityResolver() {
				// 避免直接访问外部dtd文档，强制本地加载
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
					if (log.isInfoEnabled()) {
						log.info("引入外部配置文件:[" + publicId + "][" + systemId + "]");
					}
					// Any http system id is answered with the bundled DTD, so parsing does not
					// fetch it over the network.
					if (systemId.startsWith("http")) {
						InputStream in = BizServiceRegister.class.getClassLoader().getResourceAsStream(DTD_PATH);
						InputSource source = new InputSource(in);
						source.setEncoding("UTF-8");
						return source;
					} else if (systemId.startsWith("classpath:")) {
						// 支持引入外部配置文件，格式为：<!ENTITY entity SYSTEM
						// "classpath:aaa.xml">
						String entityPath = "service/" + systemId.substring(10);
						InputStream in = BizServiceRegister.class.getClassLoader().getResourceAsStream(entityPath);
						InputSource source = new InputSource(in);
						source.setEncoding("UTF-8");
						return source;
					}
					// Returning null lets the parser resolve any other system id in its default
					// way.
					return null;
				}
			});
			root = reader.read(in).getRootElement();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			// The stream is closed whether or not parsing succeeded, and a close failure is only
			// logged.
			try {
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		}

		return root;
	}

	/**
	 * Copies each attribute name and value of the element into a new map.
	 */
	private Map<String, String> getAttributes(Element element) throws Exception {
		Iterator<Attribute> attributes = element.attributeIterator();
		Map<String, String> map = new HashMap<String, String>(element.attributeCount());
		while (attributes.hasNext()) {
			Attribute attribute = attributes.next();

			map.put(attribute.getName(), attribute.getValue());
		}
		return map;
	}

}
