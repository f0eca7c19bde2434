package com.pridavo.autojs.engine;

import android.content.Context;
import android.widget.Toast;

import com.pridavo.autojs.console.GlobalConsole;
import com.pridavo.autojs.execution.ExecutionConfig;
import com.pridavo.autojs.execution.ScriptExecution;
import com.pridavo.autojs.execution.ScriptExecutionListener;
import com.pridavo.autojs.script.JavaScriptFileSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts each script on a thread of its own with an engine made for that run, keeps the live
 * runs so that they can all be stopped, and tells every registered listener how each run goes.
 */
public class ScriptEngineService {

    private final Context mContext;
    private final GlobalConsole mGlobalConsole;
    private final List<ScriptExecution> mExecutions = new CopyOnWriteArrayList<>();
    private final List<ScriptExecutionListener> mGlobalListeners = new CopyOnWriteArrayList<>();

    public ScriptEngineService(Context context, GlobalConsole globalConsole) {
        mContext = context;
        mGlobalConsole = globalConsole;
    }

    public void registerGlobalScriptExecutionListener(ScriptExecutionListener listener) {
        mGlobalListeners.add(listener);
    }

    public void unregisterGlobalScriptExecutionListener(ScriptExecutionListener listener) {
        mGlobalListeners.remove(listener);
    }

    /**
     * Starts the run and returns its execution at once; the listeners hear onStart, then onSuccess
     * or onException once the engine has been destroyed.
     */
    public ScriptExecution execute(final JavaScriptFileSource source, ExecutionConfig config) {
        final ScriptEngine engine = new ScriptEngine(mGlobalConsole, config.getWorkingDirectory());
        final ScriptExecution execution = new ScriptExecution(engine, source);
        mExecutions.add(execution);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result = null;
                Throwable error = null;
                try {
                    engine.init();
                    for (ScriptExecutionListener listener : mGlobalListeners) {
                        listener.onStart(execution);
                    }
                    result = engine.execute(source);
                } catch (Throwable e) {
                    error = e;
                } finally {
                    engine.destroy();
                    mExecutions.remove(execution);
                }
                for (ScriptExecutionListener listener : mGlobalListeners) {
                    if (error == null) {
                        listener.onSuccess(execution, result);
                    } else {
                        listener.onException(execution, error);
                    }
                }
            }
        }, "Script-" + source.getName()).start();
        return execution;
    }

    /**
     * Force-stops every live run and returns how many there were.
     */
    public int stopAll() {
        int stopped = 0;
        for (ScriptExecution execution : mExecutions) {
            if (!execution.getEngine().isDestroyed()) {
                execution.getEngine().forceStop();
                stopped++;
            }
        }
        return stopped;
    }

    public void stopAllAndToast() {
        int n = stopAll();
        Toast.makeText(mContext, "已停止运行 " + n + " 个脚本", Toast.LENGTH_SHORT).show();
    }
}
