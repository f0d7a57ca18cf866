// Stand-in for the framework class com.valvalio.mq.client.config.ClientRuntimeEnv (the framework itself is not available).
package com.valvalio.mq.client.config;

import com.valvalio.common.config.GlobalCfg;
import com.valvalio.mq.client.consume.AsyncTaskExecutor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * The async-task client of this JVM, standing in for the MQ broker: the task table and the pool that
 * runs the tasks.
 * <p>
 * The task table is the classpath properties file named by {@code mq.asynctask.table} (default
 * {@code asynctask.properties}; every file of that name on the classpath is read, the first one
 * winning on a repeated id): {@code <taskId>=<executor class>}, optionally
 * {@code <taskId>.subsys=<subsystem code>} (default: setting {@code mq.asynctask.subsys}) and
 * {@code <taskId>.timeout=<seconds>} (default 0). Tasks run on {@code mq.asynctask.threads}
 * (default 4) daemon threads.
 */
public final class ClientRuntimeEnv {

    private static final Logger log = Logger.getLogger(ClientRuntimeEnv.class);

    private static ClientRuntimeEnv instance;

    private final String tableName;

    private final Map<String, AsyncTask> tasks;

    private final ExecutorService pool;

    private final AtomicLong lastTaskLogId = new AtomicLong(System.currentTimeMillis() * 1000L);

    private ClientRuntimeEnv() {
        tableName = GlobalCfg.getProperty("mq.asynctask.table", "asynctask.properties");
        tasks = loadTable(tableName);
        int threads = Integer.parseInt(GlobalCfg.getProperty("mq.asynctask.threads", "4").trim());
        final AtomicInteger count = new AtomicInteger();
        pool = Executors.newFixedThreadPool(Math.max(1, threads), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "asynctask-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static synchronized ClientRuntimeEnv getInstance() {
        if (instance == null) {
            instance = new ClientRuntimeEnv();
        }
        return instance;
    }

    /** The task table row of the id, or null when the table has none. */
    public AsyncTask getAsyncTaskById(String taskId) {
        return taskId == null ? null : tasks.get(taskId.trim());
    }

    /**
     * Queues one run of the task and returns its task log id. The executor is made here, so an
     * unknown task id or a bad executor class fails the call. With expireMillis above 0, a message
     * still waiting after that long is dropped instead of run.
     */
    public String dispatch(final String taskId, Map<String, Object> param, long expireMillis) throws Exception {
        final AsyncTask task = getAsyncTaskById(taskId);
        if (task == null) {
            throw new Exception("async task [" + taskId + "] has no executor in the task table " + tableName);
        }
        final AsyncTaskExecutor executor = createExecutor(task);
        final String taskLogId = String.valueOf(nextTaskLogId());
        // the message carries its own copy of the parameters, as a broker would
        final Map<String, Object> message =
                param == null ? new HashMap<String, Object>() : new HashMap<String, Object>(param);
        final long deadline = expireMillis > 0 ? System.currentTimeMillis() + expireMillis : 0L;
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        pool.execute(new Runnable() {
            @Override
            public void run() {
                if (deadline > 0 && System.currentTimeMillis() > deadline) {
                    log.warn("async task [" + taskId + "][" + taskLogId + "] expired before it could run");
                    return;
                }
                Thread thread = Thread.currentThread();
                ClassLoader previous = thread.getContextClassLoader();
                thread.setContextClassLoader(loader);
                try {
                    executor.runTask(taskId, taskLogId, task.getTimeoutSecond(), message);
                } catch (Throwable e) {
                    log.error("async task [" + taskId + "][" + taskLogId + "] " + task.getExecutorClass() + " failed", e);
                } finally {
                    thread.setContextClassLoader(previous);
                }
            }
        });
        return taskLogId;
    }

    private AsyncTaskExecutor createExecutor(AsyncTask task) throws Exception {
        Class<?> clazz;
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            clazz = Class.forName(task.getExecutorClass(), true,
                    loader != null ? loader : ClientRuntimeEnv.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new Exception("async task [" + task.getTaskId() + "]: executor class " + task.getExecutorClass()
                    + " not found", e);
        }
        if (!AsyncTaskExecutor.class.isAssignableFrom(clazz) || Modifier.isAbstract(clazz.getModifiers())) {
            throw new Exception("async task [" + task.getTaskId() + "]: " + task.getExecutorClass()
                    + " is not a concrete AsyncTaskExecutor");
        }
        return (AsyncTaskExecutor) clazz.getDeclaredConstructor().newInstance();
    }

    /** Unique in this JVM, and increasing across restarts unless more than 1000 ids a millisecond are taken. */
    private long nextTaskLogId() {
        long floor = System.currentTimeMillis() * 1000L;
        while (true) {
            long last = lastTaskLogId.get();
            long next = Math.max(last + 1, floor);
            if (lastTaskLogId.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    private static Map<String, AsyncTask> loadTable(String resource) {
        Properties props = new Properties();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = ClientRuntimeEnv.class.getClassLoader();
        }
        try {
            // every table of that name on the classpath (e.g. an application's and its tests')
            List<URL> tables = Collections.list(loader.getResources(resource));
            if (tables.isEmpty()) {
                log.warn("async task table " + resource + " not found on the classpath: no task can be sent");
                return Collections.emptyMap();
            }
            Collections.reverse(tables);
            for (URL table : tables) {
                InputStream in = table.openStream();
                try {
                    props.load(new InputStreamReader(in, "UTF-8"));
                } finally {
                    in.close();
                }
            }
        } catch (Exception e) {
            log.error("cannot read the async task table " + resource, e);
            return Collections.emptyMap();
        }
        String defaultSubsys = GlobalCfg.getProperty("mq.asynctask.subsys");
        Map<String, AsyncTask> map = new HashMap<String, AsyncTask>();
        for (String key : props.stringPropertyNames()) {
            if (key.indexOf('.') >= 0) {
                continue;
            }
            String executor = props.getProperty(key).trim();
            if (executor.length() == 0) {
                continue;
            }
            String subsys = props.getProperty(key + ".subsys", defaultSubsys);
            long timeout = Long.parseLong(props.getProperty(key + ".timeout", "0").trim());
            map.put(key.trim(), new AsyncTask(key.trim(), executor, subsys == null ? null : subsys.trim(), timeout));
        }
        return Collections.unmodifiableMap(map);
    }
}
