// Stand-in for the framework class com.valvalio.service.ServiceManager (the framework itself is not available).
package com.valvalio.service;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.service.loader.impl.AbstractServiceRegister;
import com.valvalio.service.protocol.ServiceException;
import com.valvalio.service.protocol.config.CenterInfo;
import com.valvalio.service.protocol.config.IServiceResolver;
import com.valvalio.service.protocol.impl.ServiceEntity;

/**
 * The service registry. A register class loads the table of services ({@link #register()}), a
 * resolver class finds the service centers ({@link #resolve()}). When nothing has loaded the
 * registry, the first lookup does it with the classes named by settings {@code service.register}
 * and {@code service.resolver}.
 */
public final class ServiceManager {

    private static final Logger log = Logger.getLogger(ServiceManager.class);

    public static final String DEFAULT_REGISTER = "com.valvalio.biz.service.BizServiceRegister";

    public static final String DEFAULT_RESOLVER = "com.valvalio.service.protocol.config.impl.DefaultCenterResolver";

    private static AbstractServiceRegister register;
    private static IServiceResolver resolver;
    private static volatile Map<String, ServiceEntity> services;
    private static volatile Map<String, CenterInfo> centers;
    private static volatile boolean loadFinish;

    private ServiceManager() {
    }

    /** Creates the register of the named class (an {@link AbstractServiceRegister}). */
    public static synchronized void createRegister(String className) throws Exception {
        register = (AbstractServiceRegister) newInstance(className);
    }

    /** Creates the center resolver of the named class (an {@link IServiceResolver}). */
    public static synchronized void createResolver(String className) throws Exception {
        resolver = (IServiceResolver) newInstance(className);
    }

    /** The center resolver; created from setting {@code service.resolver} when none was created. */
    public static synchronized IServiceResolver getResolver() throws Exception {
        if (resolver == null) {
            createResolver(GlobalCfg.getProperty("service.resolver", DEFAULT_RESOLVER));
        }
        return resolver;
    }

    /** The resolver created so far, or null. */
    public static synchronized IServiceResolver getCreatedResolver() {
        return resolver;
    }

    /** Loads the services through the register and makes them the registry. */
    public static synchronized void register() throws Exception {
        if (register == null) {
            createRegister(GlobalCfg.getProperty("service.register", DEFAULT_REGISTER));
        }
        Map<String, ServiceEntity> loaded = register.loadService();
        services = Collections.unmodifiableMap(new HashMap<String, ServiceEntity>(
                loaded == null ? Collections.<String, ServiceEntity> emptyMap() : loaded));
        log.info("registered " + services.size() + " service(s) through " + register.getClass().getName());
    }

    /** Runs the center resolver; the registry is complete once it has run after {@link #register()}. */
    public static synchronized void resolve() throws Exception {
        Map<String, CenterInfo> resolved = getResolver().resolve();
        centers = resolved == null ? Collections.<String, CenterInfo> emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, CenterInfo>(resolved));
        if (services != null) {
            for (ServiceEntity entity : services.values()) {
                if (entity.getGroup() != null && !centers.containsKey(entity.getGroup())) {
                    log.warn("service " + entity.getName() + ": no center for group " + entity.getGroup());
                }
            }
            loadFinish = true;
        }
    }

    public static boolean isLoadFinish() {
        return loadFinish;
    }

    /** The centers found by the last {@link #resolve()}, keyed by group. */
    public static Map<String, CenterInfo> getCenters() {
        return centers == null ? Collections.<String, CenterInfo> emptyMap() : centers;
    }

    /** The registered services, keyed by name; loads the registry first when nothing has. */
    public static Map<String, ServiceEntity> getServices() throws Exception {
        if (!loadFinish) {
            load();
        }
        return services;
    }

    /** The service of the name, or null when none is registered. */
    public static ServiceEntity find(String name) throws Exception {
        return getServices().get(name);
    }

    /** The service of the name; a {@link ServiceException} when none is registered. */
    public static ServiceEntity getServiceEntity(String name) throws Exception {
        ServiceEntity entity = find(name);
        if (entity == null) {
            throw new ServiceException("服务[" + name + "]未注册");
        }
        return entity;
    }

    private static synchronized void load() throws Exception {
        if (loadFinish) {
            return;
        }
        try {
            register();
            resolve();
        } catch (Exception e) {
            throw new ServiceException("服务注册失败: " + e.getMessage(), e);
        } catch (Error e) {
            // e.g. a register refusing a service of an unknown group
            throw new ServiceException("服务注册失败: " + e.getMessage(), e);
        }
    }

    private static Object newInstance(String className) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ServiceManager.class.getClassLoader();
        }
        return Class.forName(className, true, loader).newInstance();
    }
}
