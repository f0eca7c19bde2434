/*
 * Drives the AutoJsTool module through UniHost the way a uni-app page would. Scripts are written
 * into a temporary folder, and each test checks the reply's code and msg along with what the
 * module then reports through getStatus, getLastResult and getHistory. Each test gets a fresh host
 * in setUp, and tearDown closes it, which force-stops any run still live. Most tests call
 * setUpDevice first so that the accessibility, overlay and storage checks pass. Runs that must
 * stay live use LOOP, and runs that must end on their own use BUSY.
 */
package com.pridavo.auojs.inrt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pridavo.auojs.inrt.autojs.AutoJs;
import com.pridavo.autojs.engine.ScriptEngineService;
import com.pridavo.autojs.execution.ExecutionConfig;
import com.pridavo.autojs.execution.ScriptExecution;
import com.pridavo.autojs.script.JavaScriptFileSource;
import com.taobao.weex.bridge.JSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AutoJsToolTest {

    /**
     * Never ends by itself: only forceStop ends it, through ScriptEngine's instruction observer.
     */
    private static final String LOOP = "while (true) {}";
    /**
     * Spins for about one second and then ends normally, so a test can see the run live before its
     * success or exception entry appears.
     */
    private static final String BUSY = "var t = Date.now(); while (Date.now() - t < 1000) {}";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    private UniHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new UniHost();
    }

    @After
    public void tearDown() {
        mHost.close();
    }

    /**
     * Makes the parent folders first, so nested names such as src/main.js can be written under the
     * temporary root.
     */
    private File script(String name, String text) throws Exception {
        File f = new File(mTmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static JSONObject arg(String key, Object value) {
        JSONObject json = new JSONObject();
        json.put(key, value);
        return json;
    }

    private JSONObject call(String name, JSONObject arg) throws Exception {
        return mHost.call(name, arg);
    }

    /**
     * Entries come newest first: the tests read index 0 as the latest event.
     */
    private JSONArray history() throws Exception {
        return call("getHistory", null).getJSONArray("list");
    }

    /**
     * Idles the main looper and polls for up to 10 seconds; an empty history counts as not yet
     * matched.
     */
    private boolean waitForHistory(final String messagePrefix) throws Exception {
        return mHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray list = history();
                return !list.isEmpty() && list.getJSONObject(0).getString("message").startsWith(messagePrefix);
            }
        }, 10000);
    }

    private boolean running() throws Exception {
        return call("getStatus", null).getBooleanValue("running");
    }

    /**
     * The whole reply goes into the failure message, so a wrong code shows what the module
     * answered.
     */
    private static void assertReply(int code, String msg, JSONObject reply) {
        assertEquals(reply.toJSONString(), code, reply.getIntValue("code"));
        assertEquals(msg, reply.getString("msg"));
    }

    @Test
    public void checkEnvReportsTheDeviceAsItIs() throws Exception {
        // Without setUpDevice nothing is granted, yet checkEnv still answers code 1: it reports
        // the device's state rather than refusing.
        JSONObject bare = call("checkEnv", null);
        assertEquals(1, bare.getIntValue("code"));
        assertFalse(bare.getBooleanValue("accessibilityEnabled"));
        assertFalse(bare.getBooleanValue("overlayEnabled"));
        assertFalse(bare.getBooleanValue("storageGranted"));

        mHost.setUpDevice();
        JSONObject ready = call("checkEnv", null);
        assertTrue(ready.getBooleanValue("accessibilityEnabled"));
        assertTrue(ready.getBooleanValue("overlayEnabled"));
        assertTrue(ready.getBooleanValue("storageGranted"));
    }

    @Test
    public void runMainJsRunsTheMainScriptInTheProjectFolderOnceAtATime() throws Exception {
        mHost.setUpDevice();
        script("data.txt", "ok");
        // The script reads data.txt by a relative path, so it only gets past its check when the
        // run's working directory is the project folder.
        script("src/main.js", "if (files.read('data.txt') !== 'ok') throw new Error('bad'); " + LOOP);
        File config = script("project.json", "{\"main\":\"src/main.js\"}");
        JSONObject json = new JSONObject();
        json.put("configPath", config.getPath());
        json.put("projectPath", mTmp.getRoot().getPath());

        assertReply(1, "成功", call("runMainJs", json));
        final JSONObject[] second = new JSONObject[1];
        // A second runMainJs while the first still loops must give no reply: waitUntil returning
        // false after one second means the callback was never invoked.
        mHost.tool.runMainJs(json, new JSCallback() {
            @Override
            public void invoke(Object data) {
                second[0] = (JSONObject) data;
            }
        });
        assertFalse(mHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return second[0] != null;
            }
        }, 1000));
        call("stopAll", null);
        assertTrue(waitForHistory("脚本执行异常: 脚本已被停止"));
        // Two entries, the first run's start and its stop; the refused second call added none.
        assertEquals(2, history().size());
        assertEquals("main", call("getLastResult", null).getString("scriptName"));

        script("src/main.js", BUSY);
        mHost.tool.runMainJs(json, null);
        assertTrue(waitForHistory("脚本执行成功"));
        // With the page instance cleared, runMainJs is still expected to start the run. The wait
        // below needs six entries: a start and an end for each of the three runs, with the newest
        // one a success.
        mHost.tool.mWXSDKInstance = null;
        mHost.tool.runMainJs(json, null);
        assertTrue(mHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray list = history();
                return list.size() >= 6 && list.getJSONObject(0).getBooleanValue("success");
            }
        }, 10000));
        // Index 1 is the start entry of the third run, just below its success.
        assertEquals("启动成功", history().getJSONObject(1).getString("message"));
    }

    @Test
    public void runMainJsWithABadConfigAnswersCodeZero() throws Exception {
        mHost.setUpDevice();
        JSONObject json = new JSONObject();
        json.put("configPath", script("project.json", "not json").getPath());
        json.put("projectPath", mTmp.getRoot().getPath());
        // Text that is not JSON and a missing config file both answer code 0, and the failure is
        // recorded in history.
        assertEquals(0, call("runMainJs", json).getIntValue("code"));

        json.put("configPath", new File(mTmp.getRoot(), "none.json").getPath());
        assertEquals(0, call("runMainJs", json).getIntValue("code"));
        assertFalse(history().getJSONObject(0).getBooleanValue("success"));
    }

    @Test
    public void runScriptFileStopsTheLiveRunAndRunsTheFile() throws Exception {
        mHost.setUpDevice();
        File loop = script("loop.js", LOOP);
        assertReply(1, "成功", call("runScriptFile", arg("scriptPath", loop.getPath())));
        File next = script("next.js", LOOP);
        // Starting next.js stops loop.js first, so stopAll finds exactly one live run.
        assertReply(1, "成功", call("runScriptFile", arg("scriptPath", next.getPath())));

        assertEquals(1, AutoJs.Companion.getInstance().getScriptEngineService().stopAll());
    }

    @Test
    public void runScriptFileRefusesAnEmptyOrMissingPath() throws Exception {
        mHost.setUpDevice();
        // A missing key and an empty string get the same refusal from both methods.
        assertReply(0, "scriptPath 不能为空", call("runScriptFile", new JSONObject()));
        assertReply(0, "scriptPath 不能为空", call("runScriptFileWithParams", arg("scriptPath", "")));

        String missing = new File(mTmp.getRoot(), "none.js").getPath();
        assertReply(0, "脚本文件不存在: " + missing, call("runScriptFile", arg("scriptPath", missing)));
        // runScriptFile's refusal for a missing file leaves history empty, while
        // runScriptFileWithParams's refusal below is recorded.
        assertTrue(history().isEmpty());
        assertReply(0, "脚本文件不存在: " + missing, call("runScriptFileWithParams", arg("scriptPath", missing)));
        assertEquals("脚本文件不存在: " + missing, history().getJSONObject(0).getString("message"));
    }

    @Test
    public void runScriptFileWithParamsGivesTheScriptItsParams() throws Exception {
        mHost.setUpDevice();
        // The params must reach the script as __autojs_params__.json, read by a relative path and
        // so resolved against the run's working directory.
        File f = script("p.js", "if (JSON.parse(files.read('__autojs_params__.json')).name !== 'abc') "
                + "throw new Error('bad params'); " + BUSY);
        JSONObject json = arg("scriptPath", f.getPath());
        json.put("params", arg("name", "abc"));

        assertReply(1, "成功", call("runScriptFileWithParams", json));
        assertTrue(waitForHistory("脚本执行成功"));
        // The history entry keeps the params as compact JSON text.
        assertEquals("{\"name\":\"abc\"}", history().getJSONObject(0).getString("paramsJson"));
    }

    @Test
    public void statusLastResultAndHistoryFollowARunThatThrows() throws Exception {
        mHost.setUpDevice();
        File f = script("bad.js", BUSY + "; throw new Error('boom');");
        call("runScriptFile", arg("scriptPath", f.getPath()));
        // The check runs right after the call while BUSY still spins, and again after the
        // exception entry appears, when the run has ended.
        assertTrue(running());
        assertTrue(waitForHistory("脚本执行异常: "));
        assertFalse(running());

        JSONObject last = call("getLastResult", null);
        assertEquals("bad.js", last.getString("scriptName"));
        // The recorded path is absolute even though the test passed f.getPath().
        assertEquals(f.getAbsolutePath(), last.getString("scriptPath"));
        assertTrue(last.getString("lastErrorMessage"), last.getString("lastErrorMessage").contains("boom"));
        JSONArray list = history();
        assertTrue(list.getJSONObject(0).getString("message").contains("boom"));
        assertEquals("启动成功", list.getJSONObject(1).getString("message"));

        mHost.openPage();
        call("runScriptFile", arg("scriptPath", f.getPath()));
        assertTrue(waitForHistory("脚本执行异常: "));
    }

    @Test
    public void historyKeepsTheNewestTwenty() throws Exception {
        mHost.setUpDevice();
        // Twenty-one calls, i from 0 to 20, each recorded as a missing file; only the oldest,
        // /none/0.js, falls out, leaving /none/20.js newest at index 0 and /none/1.js at index 19.
        for (int i = 0; i <= 20; i++) {
            call("runScriptFileWithParams", arg("scriptPath", "/none/" + i + ".js"));
        }
        JSONArray list = history();
        assertEquals(20, list.size());
        assertEquals("脚本文件不存在: /none/20.js", list.getJSONObject(0).getString("message"));
        assertEquals("脚本文件不存在: /none/1.js", list.getJSONObject(19).getString("message"));
    }

    @Test
    public void stopCurrentStopsTheModulesRun() throws Exception {
        mHost.setUpDevice();
        call("runScriptFile", arg("scriptPath", script("loop.js", LOOP).getPath()));
        assertTrue(running());
        call("stopCurrent", null);
        assertFalse(running());
        // stopAll counts only engines not yet flagged destroyed, so 0 shows that stopCurrent
        // already force-stopped the module's run.
        assertEquals(0, AutoJs.Companion.getInstance().getScriptEngineService().stopAll());
    }

    @Test
    public void stopAllStopsEveryRunOfTheEngine() throws Exception {
        mHost.setUpDevice();
        File loop = script("loop.js", LOOP);
        call("runScriptFile", arg("scriptPath", loop.getPath()));
        ScriptEngineService service = AutoJs.Companion.getInstance().getScriptEngineService();
        // Started on the service directly, outside the module, with no working directory set.
        ScriptExecution other = service.execute(new JavaScriptFileSource("other", loop), new ExecutionConfig());

        call("stopAll", null);
        assertFalse(running());
        // Checked right after stopAll returns: the module's stopAll reaches runs it did not start,
        // since forceStop flags the engine at once.
        assertTrue(other.getEngine().isDestroyed());
        assertTrue(waitForHistory("脚本执行异常: 脚本已被停止"));
    }

    @Test
    public void stopAllAndToastSaysHowManyWereStopped() throws Exception {
        mHost.setUpDevice();
        call("runScriptFile", arg("scriptPath", script("loop.js", LOOP).getPath()));
        call("stopAllAndToast", null);
        assertFalse(running());
        // The toast's count is the number of live runs stopAll found, here only loop.js.
        assertEquals("已停止运行 1 个脚本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartLastRerunsTheLastScript() throws Exception {
        mHost.setUpDevice();
        // Before any run there is nothing to restart.
        assertReply(0, "暂无可重启的脚本", call("restartLast", null));

        File f = script("done.js", BUSY);
        call("runScriptFile", arg("scriptPath", f.getPath()));
        assertTrue(waitForHistory("脚本执行成功"));
        assertReply(1, "成功", call("restartLast", null));
        assertTrue(running());
        assertTrue(mHost.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // One entry more than the first run's two, with the newest one a success.
                return history().size() == 3;
            }
        }, 10000));
        assertEquals("脚本执行成功", history().getJSONObject(0).getString("message"));

        assertTrue(f.delete());
        // Once the last script's file is gone, restartLast refuses and names its absolute path.
        assertReply(0, "上一次脚本文件不存在: " + f.getAbsolutePath(), call("restartLast", null));
    }

    @Test
    public void runIsRefusedWhileAccessibilityIsNotReady() throws Exception {
        // No setUpDevice here, so the accessibility service is not running.
        File f = script("a.js", "1");
        JSONObject reply = call("runScriptFile", arg("scriptPath", f.getPath()));
        assertEquals(0, reply.getIntValue("code"));
        assertTrue(reply.getString("msg"), reply.getString("msg").startsWith("无障碍服务未就绪"));
        // The accessibility settings are opened from the application, and the refused run is
        // recorded as a failure.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(mHost.app).getNextStartedActivity().getAction());
        assertFalse(history().getJSONObject(0).getBooleanValue("success"));
    }

    @Test
    public void runIsRefusedWithoutOverlayPermission() throws Exception {
        // Accessibility runs, but overlay drawing is not granted.
        mHost.startAccessibilityService();
        File f = script("a.js", "1");
        assertReply(0, "请先在系统设置中为应用开启悬浮窗权限后再运行脚本",
                call("runScriptFile", arg("scriptPath", f.getPath())));
        // The overlay permission screen is opened from the page's activity, not from the
        // application.
        Intent intent = shadowOf(mHost.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("请先在系统设置中为应用开启悬浮窗权限后再运行脚本",
                history().getJSONObject(0).getString("message"));
    }
}
