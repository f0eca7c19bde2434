package com.pridavo.auojs.inrt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

/**
 * The start for a user here: plays the uni-app host and calls AutoJsTool line by line from a calls
 * file (-Dcalls=, default examples/calls.txt), printing each reply. -DdeviceSetUp=false leaves
 * accessibility, overlay and storage off. Run with mvn test -Dtest=HostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        UniHost host = new UniHost();
        if (!"false".equals(System.getProperty("deviceSetUp"))) {
            host.setUpDevice();
        }
        String calls = System.getProperty("calls", "examples/calls.txt");
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] parts = line.split("\\s+", 2);
            if (parts[0].equals("sleep")) {
                host.waitUntil(new Callable<Boolean>() {
                    @Override
                    public Boolean call() {
                        return false;
                    }
                }, Long.parseLong(parts[1]));
                continue;
            }
            JSONObject reply = host.call(parts[0], parts.length > 1 ? JSON.parseObject(parts[1]) : null);
            System.out.println(">> " + parts[0] + (reply == null ? "" : " " + reply.toJSONString()));
        }
        host.close();
    }
}
