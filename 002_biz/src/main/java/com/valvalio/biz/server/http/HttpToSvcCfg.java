/*
 * Maps HTTP transaction codes to service names, loaded from http2svc.properties into a static map
 * when the class is first loaded. getInstance creates the single instance and reads the file only
 * on its first call. A load failure is printed and leaves the map empty, so every lookup returns
 * null. setProperty adds only names that are not yet present.
 */
package com.valvalio.biz.server.http;

import com.valvalio.common.config.PropertiesConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HttpToSvcCfg {
    private final static transient Logger log = Logger.getLogger(HttpToSvcCfg.class);
 
    /**
     * 单例模式
     */
    private static HttpToSvcCfg httpToSvcCfg = null;  
    
    /**
     * 属性集：name/value
     */
    private static Map<String, String> data = Collections.synchronizedMap(new HashMap<String, String>(50));
     
    static {
    	// Runs the load at class initialisation, so the first getProperty call already sees the
    	// file's entries.
    	httpToSvcCfg = getInstance();
    }
      
 
    /**
     * 单例模式
     * @return HttpToSvcCfg
     */
    public synchronized static HttpToSvcCfg getInstance(){
        if (httpToSvcCfg == null) {
        	httpToSvcCfg = new HttpToSvcCfg();
        	
        	//读取配置文件http2svc.properties
    		try {
    			PropertiesConfig cfg = new PropertiesConfig("http2svc.properties");
    			// The loaded properties map replaces the initial synchronized map.
    			HttpToSvcCfg.data = cfg.getProperties();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
        
        return httpToSvcCfg;
    }
    
   
    /**
     * 关闭
     */
    public static void cleanup(){
        if(data != null)
        	data =null;
    }
    
    /**
	 * 私有构造函数，单例模式
	 */
	private HttpToSvcCfg() {
	}
    
	/**
	 * 设置参数
	 * @param path
	 * @param name
	 * @param value
	 */
	public synchronized static void setProperty(String path, String name, String value){
		// The path is used only as a log prefix and defaults to this class's name.
		if(path==null || "".equals(path)){
			path = HttpToSvcCfg.class.getName();
		}
		
		// Existing names are never overwritten; a second call with the same name only logs the
		// value that was kept.
		if (!HttpToSvcCfg.data.containsKey(name)) {
			HttpToSvcCfg.data.put(name, value);
			if (log.isInfoEnabled()) {
				log.info(path + ": init http2svc property " + name + "=" + value);
			}
		} else {
			log.info(path + ": has http2svc property " + name + "="+HttpToSvcCfg.data.get(name));
		}
	}
	 
	
	/**
	 * 取得参数
	 * @param name
	 * @return String
	 */
    public static String getProperty(String name){
    	if (HttpToSvcCfg.data.containsKey(name)) {
			return HttpToSvcCfg.data.get(name);
		}
		return null;
    }

	
	/**
	 * 取得参数
	 * @param name
	 * @param defval
	 * @return String
	 */
	public static String getProperty(String name, String defval) {
		// A missing name, or one mapped to null, returns defval.
		String value = getProperty(name);
		if (value == null) {
			return defval;
		}

		return value;
	}
}
