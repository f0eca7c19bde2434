/*
 * Lets a JavaScript page drive the AutoJs script engine: check the device environment, start a
 * script file, stop it, and read back status, the last result and a short history. Every reply
 * goes through a JSCallback as a JSON object whose "code" is 1 for success and 0 for failure. The
 * run methods share one pattern. Each checks preconditions on a worker thread and validates the
 * file, then force-stops any live mScriptExecution and executes the new source. It registers the
 * global execution listener once, then records the mLast* fields and a history entry before
 * replying on the UI thread. The listener reacts only to the execution this instance last started,
 * updating the error field and history when that script ends.
 */
package com.pridavo.auojs.inrt;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pridavo.app.GlobalAppContext;
import com.pridavo.auojs.inrt.autojs.AutoJs;
import com.pridavo.autojs.execution.ExecutionConfig;
import com.pridavo.autojs.execution.ScriptExecution;
import com.pridavo.autojs.execution.ScriptExecutionListener;
import com.pridavo.autojs.project.ProjectConfig;
import com.pridavo.autojs.script.JavaScriptFileSource;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;
import java.util.List;

/**
 * Module instance state is read and written from the UI thread, from short-lived worker threads
 * and from listener callbacks. Only addHistory, getHistory and the listener's updates take the
 * instance lock.
 */
public class AutoJsTool extends UniDestroyableModule {

    /**
     * Handle of the most recent execution this module started. "Running" always means its engine
     * is non-null and not destroyed. The listener ignores events from any other execution, so
     * nulling this detaches the old run from history updates.
     */
    private ScriptExecution mScriptExecution = null;
    // 记录上一次脚本状态/异常
    private String mLastScriptName = null;
    /**
     * Absolute path of the last started script. restartLast reuses it, so it must stay a real file
     * path.
     */
    private String mLastScriptPath = null;
    /**
     * Cleared on every successful launch and by onSuccess, set by every failure path and by
     * onException; getLastResult reports it as is.
     */
    private String mLastErrorMessage = null;
    /**
     * JSON text of the params, set only by runScriptFileWithParams. The other run methods reset it
     * to null, so later history entries show no params.
     */
    private String mLastParamsJson = null;

    // 执行历史（最新的在前）
    private final List<JSONObject> mHistory = new LinkedList<>();

    /**
     * Run first by every run method on its worker thread. On failure it has already logged the
     * error, recorded a failed history entry and notified the callback, so callers just return.
     */
    private boolean ensurePreconditions(JSCallback callback) {
        // 检查无障碍服务是否已开启
        try {
            // Throws when the accessibility service is not ready, and the exception's message
            // becomes the reported reason.
            AutoJs.Companion.getInstance().waitForAccessibilityServiceEnabled();
        } catch (Exception e) {
            AutoJs.Companion.getInstance().getGlobalConsole().error(e);
            // The assignment stores the message for getLastResult and also passes it to history as
            // the entry's message.
            this.addHistory(false, mLastErrorMessage = e.getLocalizedMessage());
            notifyError("无障碍服务未就绪，请在系统设置中开启后重试：" + mLastErrorMessage, callback);
            return false;
        }

        // 检查悬浮窗权限
        Context ctx = mWXSDKInstance != null ? mWXSDKInstance.getContext() : null;
        // The overlay check runs only with a host context on API 23 or later. Without a context,
        // or on older systems, the run is allowed to go on.
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(ctx)) {
            // 弹一次权限引导
            try {
                // Opens the system overlay-permission screen for this app's package so the user
                // can grant it, then refuses this run anyway.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + ctx.getPackageName()));
                // NEW_TASK lets startActivity work when the context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A failure to open the settings screen is ignored, since the run is refused below
                // in either case.
                ctx.startActivity(intent);
            } catch (Exception ignore) {
            }
            // History and the callback carry the same text, so a later getLastResult shows the
            // reason for the refusal.
            this.addHistory(false, mLastErrorMessage = "请先在系统设置中为应用开启悬浮窗权限后再运行脚本");
            notifyError("请先在系统设置中为应用开启悬浮窗权限后再运行脚本", callback);
            return false;
        }
        return true;
    }

    /**
     * Does nothing for a null callback. With an Activity context the {msg, code 0} reply is posted
     * to the UI thread; otherwise it is invoked directly on the caller's thread, which is a worker
     * thread for the run methods.
     */
    private void notifyError(final String msg, final JSCallback callback) {
        if (callback == null) return;
        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity) {
            ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject data = new JSONObject();
                    data.put("msg", msg);
                    data.put("code", 0);
                    callback.invoke(data);
                }
            });
        } else {
            JSONObject data = new JSONObject();
            data.put("msg", msg);
            data.put("code", 0);
            callback.invoke(data);
        }
    }

    /**
     * Reports accessibility, overlay and storage state with code 1 even when some are off. It
     * changes no module state and never prompts the user.
     */
    @JSMethod(uiThread = true)
    public void checkEnv(JSCallback callback) {
        // 无障碍
        boolean accessibility = false;
        try {
            // Uses the ensure variant rather than the wait variant used by ensurePreconditions;
            // any exception is read as "not enabled".
            AutoJs.Companion.getInstance().ensureAccessibilityServiceEnabled();
            accessibility = true;
        } catch (Exception ignore) {
        }

        // 悬浮窗
        boolean overlay = true;
        // Falls back to the application context, so the overlay and storage checks still run
        // without a host instance.
        Context ctx = mWXSDKInstance != null ? mWXSDKInstance.getContext() : GlobalAppContext.get();
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 overlay stays true, because the permission is only checked at runtime
            // from that level.
            overlay = Settings.canDrawOverlays(ctx);
        }

        // 存储权限（Android 6+ 粗略检测）
        boolean storage = true;
        if (ctx != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int r = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE);
            int w = ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Storage counts as granted only if both read and write are granted; one missing
            // permission makes the result false.
            storage = (r == android.content.pm.PackageManager.PERMISSION_GRANTED)
                    && (w == android.content.pm.PackageManager.PERMISSION_GRANTED);
        }

        if (callback != null) {
            JSONObject data = new JSONObject();
            data.put("code", 1);
            data.put("accessibilityEnabled", accessibility);
            data.put("overlayEnabled", overlay);
            data.put("storageGranted", storage);
            callback.invoke(data);
        }
    }

    // 固定参数文件名
    private static final String PARAMS_FILE_NAME = "__autojs_params__.json";

    /**
     * Overwrites the fixed-name params file in cwd with the params' JSON text. A null cwd writes
     * nothing, and null params write "{}". An IOException goes up to the caller, which reports the
     * launch as failed.
     */
    private void writeParamsToFile(File cwd, JSONObject params) throws IOException {
        if (cwd == null) return;
        File f = new File(cwd, PARAMS_FILE_NAME);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(f);
            String json = params == null ? "{}" : params.toJSONString();
            // getBytes() without an argument uses the platform default charset.
            fileOutputStream.write(json.getBytes());
        } finally {
            // Closing in finally releases the stream even when the write throws.
            if (fileOutputStream != null) fileOutputStream.close();
        }
    }

    /**
     * Copies the current mLast* fields into the entry, so callers must set them before calling.
     * The newest entry goes at index 0. With 20 entries held, a 21st add makes the size 21 and the
     * tail (oldest) is removed, back to 20.
     */
    private synchronized void addHistory(boolean success, String message) {
        JSONObject item = new JSONObject();
        item.put("time", System.currentTimeMillis());
        item.put("scriptName", mLastScriptName);
        item.put("scriptPath", mLastScriptPath);
        item.put("success", success);
        item.put("message", message);
        item.put("paramsJson", mLastParamsJson);
        mHistory.add(0, item);
        // 最多保留 20 条
        if (mHistory.size() > 20) {
            // Only one entry is added per call, so removing a single tail entry keeps the list at
            // 20 or fewer.
            mHistory.remove(mHistory.size() - 1);
        }
    }
    /**
     * Starts the project's main script: configPath points to the project config, whose main script
     * file name is resolved against projectPath. Unlike the other run methods, if an execution is
     * still live it returns without starting anything or invoking the callback.
     */
    @JSMethod(uiThread = true)
    public void runMainJs(JSONObject json, JSCallback callback) {
        String configPath = json.getString("configPath");
        String projectPath = json.getString("projectPath");
        // The work runs off the UI thread because the precondition check and the engine start are
        // done here, not in the JS-called method.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ensurePreconditions(callback)) {
                        return;
                    }
                    // Parsing the config can throw, which lands in the catch below and is reported
                    // with code 0.
                    ProjectConfig config = ProjectConfig.fromFile(configPath);
                    File scriptFile = new File(projectPath, config.getMainScriptFile());
                    // A live engine from an earlier run makes this method a no-op instead of
                    // stopping that run.
                    if (mScriptExecution != null
                            && mScriptExecution.getEngine() != null
                            && !mScriptExecution.getEngine().isDestroyed()) {
                        return;
                    }
                    // The source is always named "main", and that name is what gets recorded as
                    // mLastScriptName.
                    JavaScriptFileSource source = new JavaScriptFileSource("main", scriptFile);
                    ExecutionConfig executionConfig = new ExecutionConfig();
                    // Relative paths inside the script resolve against the project root, not the
                    // script's own folder.
                    executionConfig.setWorkingDirectory(projectPath);
                    executionConfig.setIntentFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    // The returned handle replaces mScriptExecution before the listener is
                    // registered, so the listener's identity check matches this run.
                    mScriptExecution = AutoJs.Companion.getInstance().getScriptEngineService().execute(source, executionConfig);
                    // 注册全局脚本执行监听（每个实例只注册一次，避免重复注册）
                    synchronized (AutoJsTool.class) {
                        if (!mListenerRegistered) {
                            try {
                                AutoJs.Companion.getInstance().getScriptEngineService().getClass()
                                        .getMethod("registerGlobalScriptExecutionListener", ScriptExecutionListener.class)
                                        .invoke(AutoJs.Companion.getInstance().getScriptEngineService(), mScriptExecutionListener);
                                mListenerRegistered = true;
                            } catch (Exception e) {
                                AutoJs.Companion.getInstance().getGlobalConsole().error("注册脚本执行监听器失败: " + e.getMessage());
                            }
                        }
                    }

                    // Recorded after the engine start, so history entries from this launch carry
                    // this script's name and path.
                    mLastScriptName = "main";
                    mLastScriptPath = scriptFile.getAbsolutePath();
                    mLastParamsJson = null;
                    mLastErrorMessage = null;
                    addHistory(true, "启动成功");

                    // The success reply is sent only when the host context is an Activity, so it
                    // can be posted to the UI thread.
                    if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity && callback != null) {
                        ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject data = new JSONObject();
                                data.put("msg", "成功");
                                data.put("code", 1);
                                callback.invoke(data);
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure after the precondition check ends here: the error is logged,
                    // stored, added to history and returned with code 0.
                    AutoJs.Companion.getInstance().getGlobalConsole().error(e);
                    mLastErrorMessage = e.getLocalizedMessage();
                    addHistory(false, mLastErrorMessage);
                    if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity && callback != null) {
                        ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject data = new JSONObject();
                                data.put("msg", e.getLocalizedMessage());
                                data.put("code", 0);
                                callback.invoke(data);
                            }
                        });
                    }
                }
            }
        }).start();

    }

    /**
     * Runs one script file by path. A missing or empty "scriptPath" is rejected at once on the UI
     * thread with code 0, before any thread is started.
     */
    @JSMethod(uiThread = true)
    public void runScriptFile(final JSONObject json, final JSCallback callback) {
        final String scriptPath = json == null ? null : json.getString("scriptPath");
        if (TextUtils.isEmpty(scriptPath)) {
            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("msg", "scriptPath 不能为空");
                data.put("code", 0);
                callback.invoke(data);
            }
            return;
        }

        // The file checks, the stop of the old run and the engine start all happen on this worker
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ensurePreconditions(callback)) {
                        return;
                    }
                    File file = new File(scriptPath);
                    // The path must name an existing regular file. This rejection is reported only
                    // through the callback and adds no history entry.
                    if (!file.exists() || !file.isFile()) {
                        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity && callback != null) {
                            ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject data = new JSONObject();
                                    data.put("msg", "脚本文件不存在: " + scriptPath);
                                    data.put("code", 0);
                                    callback.invoke(data);
                                }
                            });
                        }
                        return;
                    }

                    // 确保之前的脚本不在运行，避免叠加
                    if (mScriptExecution != null
                            && mScriptExecution.getEngine() != null
                            && !mScriptExecution.getEngine().isDestroyed()) {
                        // The old run is stopped and detached first, so its later events fail the
                        // listener's identity check and cannot overwrite this run's state.
                        mScriptExecution.getEngine().forceStop();
                        mScriptExecution = null;
                    }

                    // The file name is both the source name and, below, mLastScriptName.
                    JavaScriptFileSource source = new JavaScriptFileSource(file.getName(), file);
                    ExecutionConfig config = new ExecutionConfig();
                    // 工作目录设置为脚本文件的父目录，便于脚本内部相对路径
                    String parent = file.getParent();
                    // getParent() is null for a bare file name. The working directory is then left
                    // as ExecutionConfig's default.
                    if (parent != null) {
                        config.setWorkingDirectory(parent);
                    }
                    config.setIntentFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    // The same intent flags are used by every run method.
                    mScriptExecution = AutoJs.Companion.getInstance().getScriptEngineService().execute(source, config);
                    // 注册全局脚本执行监听（每个实例只注册一次，避免重复注册）
                    synchronized (AutoJsTool.class) {
                        if (!mListenerRegistered) {
                            try {
                                AutoJs.Companion.getInstance().getScriptEngineService().getClass()
                                        .getMethod("registerGlobalScriptExecutionListener", ScriptExecutionListener.class)
                                        .invoke(AutoJs.Companion.getInstance().getScriptEngineService(), mScriptExecutionListener);
                                mListenerRegistered = true;
                            } catch (Exception e) {
                                AutoJs.Companion.getInstance().getGlobalConsole().error("注册脚本执行监听器失败: " + e.getMessage());
                            }
                        }
                    }

                    // A new launch clears params and error from the previous run before its
                    // history entry is written.
                    mLastScriptName = file.getName();
                    mLastScriptPath = file.getAbsolutePath();
                    mLastParamsJson = null;
                    mLastErrorMessage = null;
                    addHistory(true, "启动成功");

                    if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity && callback != null) {
                        ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject data = new JSONObject();
                                data.put("msg", "成功");
                                data.put("code", 1);
                                callback.invoke(data);
                            }
                        });
                    }
                } catch (Exception e) {
                    AutoJs.Companion.getInstance().getGlobalConsole().error(e);
                    mLastErrorMessage = e.getLocalizedMessage();
                    addHistory(false, mLastErrorMessage);
                    if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity && callback != null) {
                        ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject data = new JSONObject();
                                data.put("msg", e.getLocalizedMessage());
                                data.put("code", 0);
                                callback.invoke(data);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * "running" is worked out from the engine's state on each call, so a script that ended on its
     * own reads false even though mScriptExecution still holds it.
     */
    @JSMethod(uiThread = true)
    public void getStatus(JSCallback callback) {
        if (callback == null) return;
        boolean running = mScriptExecution != null
                && mScriptExecution.getEngine() != null
                && !mScriptExecution.getEngine().isDestroyed();
        JSONObject data = new JSONObject();
        data.put("code", 1);
        data.put("running", running);
        data.put("lastScriptName", mLastScriptName);
        data.put("lastScriptPath", mLastScriptPath);
        callback.invoke(data);
    }

    /**
     * Returns the last name, path and error without checking whether the script is still running.
     * A null error means the last launch or completion succeeded.
     */
    @JSMethod(uiThread = true)
    public void getLastResult(JSCallback callback) {
        if (callback == null) return;
        JSONObject data = new JSONObject();
        data.put("code", 1);
        data.put("scriptName", mLastScriptName);
        data.put("scriptPath", mLastScriptPath);
        data.put("lastErrorMessage", mLastErrorMessage);
        callback.invoke(data);
    }

    /**
     * Copies the list under the same lock addHistory uses, so an add from a worker thread or the
     * listener cannot change it mid-copy. The entry objects themselves are shared, not copied.
     */
    @JSMethod(uiThread = true)
    public void getHistory(JSCallback callback) {
        if (callback == null) return;
        JSONArray arr = new JSONArray();
        synchronized (this) {
            arr.addAll(mHistory);
        }
        JSONObject data = new JSONObject();
        data.put("code", 1);
        data.put("list", arr);
        callback.invoke(data);
    }

    /**
     * Stops every script in the engine service, not only the one this module started.
     * mScriptExecution is not cleared here.
     */
    @JSMethod(uiThread = true)
    public void stopAll() {
        AutoJs.Companion.getInstance().getScriptEngineService().stopAll();
    }

    /**
     * Same scope as stopAll, delegating to the service's variant of the same name.
     */
    @JSMethod(uiThread = true)
    public void stopAllAndToast() {
        AutoJs.Companion.getInstance().getScriptEngineService().stopAllAndToast();
    }

    /**
     * Only the execution this module last started is stopped.
     */
    @JSMethod(uiThread = true)
    public void stopCurrent() {
        // 仅停止当前执行的脚本（若尚未结束）
        if (mScriptExecution != null && mScriptExecution.getEngine() != null && !mScriptExecution.getEngine().isDestroyed()) {
            mScriptExecution.getEngine().forceStop();
        }
        // Cleared even when nothing was running, so later events from the old execution are
        // ignored by the listener and getStatus reports false.
        mScriptExecution = null;
    }

    /**
     * Reruns whatever mLastScriptPath names, including a path set by runMainJs, with the script's
     * parent folder as working directory and no params file written. The success path adds no
     * history entry and leaves mLastParamsJson and mLastErrorMessage as they were.
     */
    @JSMethod(uiThread = true)
    public void restartLast(JSCallback callback) {
        // 重启上一次执行（若存在）。无论之前是成功还是失败，都重新执行同一脚本
        if (mLastScriptPath == null || mLastScriptPath.isEmpty()) {
            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("msg", "暂无可重启的脚本");
                callback.invoke(data);
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ensurePreconditions(callback)) {
                        return;
                    }
                    // The path field is read again on the worker thread, so a launch that finishes
                    // in between can change which file is restarted.
                    File file = new File(mLastScriptPath);
                    if (!file.exists() || !file.isFile()) {
                        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity && callback != null) {
                            ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject data = new JSONObject();
                                    data.put("code", 0);
                                    data.put("msg", "上一次脚本文件不存在: " + mLastScriptPath);
                                    callback.invoke(data);
                                }
                            });
                        }
                        return;
                    }
                    // 若有运行中的先强制停止
                    if (mScriptExecution != null && mScriptExecution.getEngine() != null && !mScriptExecution.getEngine().isDestroyed()) {
                        // The stop and null happen before the new execute, so the listener ties
                        // events to the restarted run only.
                        mScriptExecution.getEngine().forceStop();
                        mScriptExecution = null;
                    }
                    JavaScriptFileSource source = new JavaScriptFileSource(file.getName(), file);
                    ExecutionConfig config = new ExecutionConfig();
                    String parent = file.getParent();
                    if (parent != null) {
                        config.setWorkingDirectory(parent);
                    }
                    config.setIntentFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    mScriptExecution = AutoJs.Companion.getInstance().getScriptEngineService().execute(source, config);
                    // 注册全局脚本执行监听（每个实例只注册一次，避免重复注册）
                    synchronized (AutoJsTool.class) {
                        if (!mListenerRegistered) {
                            try {
                                AutoJs.Companion.getInstance().getScriptEngineService().getClass()
                                        .getMethod("registerGlobalScriptExecutionListener", ScriptExecutionListener.class)
                                        .invoke(AutoJs.Companion.getInstance().getScriptEngineService(), mScriptExecutionListener);
                                mListenerRegistered = true;
                            } catch (Exception e) {
                                AutoJs.Companion.getInstance().getGlobalConsole().error("注册脚本执行监听器失败: " + e.getMessage());
                            }
                        }
                    }
                    // Rewriting name and path here makes the reply show the normalized absolute
                    // path and the file name as source name.
                    mLastScriptName = file.getName();
                    mLastScriptPath = file.getAbsolutePath();
                    if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity && callback != null) {
                        ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject data = new JSONObject();
                                data.put("code", 1);
                                data.put("msg", "成功");
                                data.put("scriptName", mLastScriptName);
                                data.put("scriptPath", mLastScriptPath);
                                callback.invoke(data);
                            }
                        });
                    }
                } catch (Exception e) {
                    AutoJs.Companion.getInstance().getGlobalConsole().error(e);
                    mLastErrorMessage = e.getLocalizedMessage();
                    addHistory(false, mLastErrorMessage);
                    if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity && callback != null) {
                        ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject data = new JSONObject();
                                data.put("code", 0);
                                // The message is read from the field when the UI-thread task runs,
                                // not captured at the moment of the catch.
                                data.put("msg", mLastErrorMessage);
                                callback.invoke(data);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    // 全局脚本执行监听器
    private final ScriptExecutionListener mScriptExecutionListener = new ScriptExecutionListener() {

        // Logs only for the execution this instance last started.
        @Override
        public void onStart(ScriptExecution execution) {
            // Identity check: events from executions this module did not start, or has already
            // replaced or detached, are dropped.
            if (execution != mScriptExecution) return;
            AutoJs.Companion.getInstance().getGlobalConsole().verbose("脚本开始执行: " + execution.getSource().toString());
        }

        // A normal finish clears the stored error and records a success entry after the earlier
        // "启动成功" entry.
        @Override
        public void onSuccess(ScriptExecution execution, Object result) {
            if (execution != mScriptExecution) return;
            // Takes the outer instance's lock so the field update and history insert happen
            // together; addHistory's own lock on the same object is re-entered.
            synchronized (AutoJsTool.this) {
                mLastErrorMessage = null;
                addHistory(true, "脚本执行成功");
            }
            AutoJs.Companion.getInstance().getGlobalConsole().verbose("脚本执行成功: " + execution.getSource().toString());
        }

        // Builds one message string for both the stored error and the history entry, then logs the
        // throwable itself.
        @Override
        public void onException(ScriptExecution execution, Throwable e) {
            if (execution != mScriptExecution) return;
            String errorMsg = e.getMessage();
            // A throwable with no message falls back to its simple class name, so the text is
            // never empty.
            if (errorMsg == null || errorMsg.isEmpty()) {
                errorMsg = e.getClass().getSimpleName();
            }
            if (e.getCause() != null) {
                // The cause's message is appended even when it is null. For example, an
                // IllegalStateException with no message whose cause says "boom" gives
                // "IllegalStateException (原因: boom)".
                errorMsg += " (原因: " + e.getCause().getMessage() + ")";
            }
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String stackTrace = sw.toString();
                // The stack trace text is cut to its first 500 characters plus "...", which keeps
                // history entries and getLastResult replies bounded.
                if (stackTrace.length() > 500) stackTrace = stackTrace.substring(0, 500) + "...";
                errorMsg += "\n堆栈: " + stackTrace;
            } catch (Exception ignore) {
            }
            // Storing the error and adding the history entry under one lock keeps getHistory from
            // seeing one without the other.
            synchronized (AutoJsTool.this) {
                mLastErrorMessage = errorMsg;
                addHistory(false, "脚本执行异常: " + errorMsg);
            }
            AutoJs.Companion.getInstance().getGlobalConsole().error("脚本执行异常: " + execution.getSource().toString(), e);
        }
    };

    /**
     * Read and written only under the AutoJsTool.class lock, and set to true only after the
     * reflective call returns, so each instance registers its own listener once.
     */
    private boolean mListenerRegistered = false;

    /**
     * Like runScriptFile, but first writes the "params" object to a fixed-name file next to the
     * script and records its JSON. Here a missing file is also stored as the last error and added
     * to history.
     */
    @JSMethod(uiThread = true)
    public void runScriptFileWithParams(final JSONObject json, final JSCallback callback) {
        final String scriptPath = json == null ? null : json.getString("scriptPath");
        // A missing or non-object "params" key yields null, which makes the params file contain
        // "{}".
        final JSONObject params = json == null ? null : json.getJSONObject("params");
        if (TextUtils.isEmpty(scriptPath)) {
            if (callback != null) {
                JSONObject data = new JSONObject();
                data.put("msg", "scriptPath 不能为空");
                data.put("code", 0);
                callback.invoke(data);
            }
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!ensurePreconditions(callback)) {
                        return;
                    }
                    File file = new File(scriptPath);
                    if (!file.exists() || !file.isFile()) {
                        if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity && callback != null) {
                            ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject data = new JSONObject();
                                    data.put("msg", "脚本文件不存在: " + scriptPath);
                                    data.put("code", 0);
                                    callback.invoke(data);
                                }
                            });
                        }
                        // The message is set after the reply is posted. The UI-thread task builds
                        // its own text, so the order does not affect what the caller sees.
                        mLastErrorMessage = "脚本文件不存在: " + scriptPath;
                        addHistory(false, mLastErrorMessage);
                        return;
                    }

                    // 停掉正在运行的脚本
                    if (mScriptExecution != null && mScriptExecution.getEngine() != null && !mScriptExecution.getEngine().isDestroyed()) {
                        // Stopped before the params file is written, so the old run is not still
                        // going when the file is replaced.
                        mScriptExecution.getEngine().forceStop();
                        mScriptExecution = null;
                    }

                    // 写入参数文件到脚本所在目录（固定文件名）
                    File parentDir = file.getParentFile();
                    // Written before execute, so the file already holds this run's values when the
                    // script starts. A write failure aborts the launch through the catch below.
                    writeParamsToFile(parentDir, params);

                    JavaScriptFileSource source = new JavaScriptFileSource(file.getName(), file);
                    ExecutionConfig config = new ExecutionConfig();
                    // Using the same directory as the params file lets the script open it by its
                    // bare file name.
                    if (parentDir != null) {
                        config.setWorkingDirectory(parentDir.getAbsolutePath());
                    }
                    config.setIntentFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                    mScriptExecution = AutoJs.Companion.getInstance().getScriptEngineService().execute(source, config);
                    synchronized (AutoJsTool.class) {
                        if (!mListenerRegistered) {
                            try {
                                AutoJs.Companion.getInstance().getScriptEngineService().getClass()
                                        .getMethod("registerGlobalScriptExecutionListener", ScriptExecutionListener.class)
                                        .invoke(AutoJs.Companion.getInstance().getScriptEngineService(), mScriptExecutionListener);
                                mListenerRegistered = true;
                            } catch (Exception e) {
                                AutoJs.Companion.getInstance().getGlobalConsole().error("注册脚本执行监听器失败: " + e.getMessage());
                            }
                        }
                    }

                    mLastScriptName = file.getName();
                    mLastScriptPath = file.getAbsolutePath();
                    // Stored as text so each history entry keeps the params of its own launch.
                    mLastParamsJson = params == null ? null : params.toJSONString();
                    mLastErrorMessage = null;
                    addHistory(true, "启动成功（带参数）");

                    if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity && callback != null) {
                        ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject data = new JSONObject();
                                data.put("msg", "成功");
                                data.put("code", 1);
                                callback.invoke(data);
                            }
                        });
                    }
                } catch (Exception e) {
                    AutoJs.Companion.getInstance().getGlobalConsole().error(e);
                    mLastErrorMessage = e.getLocalizedMessage();
                    addHistory(false, mLastErrorMessage);
                    if (mWXSDKInstance != null && mWXSDKInstance.getContext() instanceof Activity && callback != null) {
                        ((Activity) mWXSDKInstance.getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JSONObject data = new JSONObject();
                                // The reply reads mLastErrorMessage when the UI task runs, the
                                // same as in restartLast.
                                data.put("msg", mLastErrorMessage);
                                data.put("code", 0);
                                callback.invoke(data);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public void destroy() {
        AutoJs.Companion.getInstance().getScriptEngineService().unregisterGlobalScriptExecutionListener(mScriptExecutionListener);
    }
}
