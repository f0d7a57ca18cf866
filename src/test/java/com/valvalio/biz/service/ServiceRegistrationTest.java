/*
 * Scans the main Java sources of two modules for literal service names passed to
 * ServiceFactory.call and checks each name against the registry that
 * BizServiceRegister.loadService builds. collect walks the directory tree recursively and puts
 * every match into one sorted set, which the test then looks up name by name.
 */
package com.valvalio.biz.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.valvalio.service.protocol.impl.ServiceEntity;

public class ServiceRegistrationTest {

    private static void collect(File dir, Pattern call, TreeSet<String> names) throws Exception {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                collect(f, call, names);
            } else if (f.getName().endsWith(".java")) {
                Matcher m = call.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                while (m.find()) {
                    names.add(m.group(1));
                }
            }
        }
    }

    @Test
    public void everyServiceNameTheCodeCallsIsRegisteredWithItsMethod() throws Exception {
        Map<String, ServiceEntity> services = new BizServiceRegister().loadService();

        TreeSet<String> called = new TreeSet<String>();
        // Group 1 captures a name of word characters given as a string literal first argument;
        // calls that pass the name in a variable or constant are not counted.
        Pattern call = Pattern.compile("ServiceFactory\\.call\\(\\s*\"(\\w+)\"");
        // The paths are relative to the working directory, so the test must run from the folder
        // that holds both modules.
        collect(new File("001_biz/src/main/java"), call, called);
        collect(new File("002_biz/src/main/java"), call, called);
        // Guards against a wrong working directory or pattern, since an empty set would let the
        // loop below pass with nothing checked.
        assertTrue(called.size() > 40);
        called.remove("SYS_Naming_HttpRouter"); // the naming service of another system (README)
        for (String name : called) {
            ServiceEntity entity = services.get(name);
            assertNotNull(name + " is not registered", entity);
            assertNotNull(name + " has no method", entity.getEntityMethod());
        }
        assertEquals("queryAllAreaData", services.get("SYS_Static_GetAllAareData").getEntityMethod().getName());
    }
}
