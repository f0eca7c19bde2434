package com.pridavo.autojs.engine;

import com.pridavo.autojs.console.GlobalConsole;
import com.pridavo.autojs.script.JavaScriptFileSource;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The Rhino engine of one run, interpreted as on Android. It gives the script log(...) and
 * files.read(path), with relative paths resolved against the working directory. forceStop ends
 * the script at its next instruction check, a busy loop included.
 */
public class ScriptEngine {

    private final GlobalConsole mConsole;
    private final String mWorkingDirectory;
    private volatile boolean mDestroyed = false;
    private ScriptableObject mScope;

    private final ContextFactory mContextFactory = new ContextFactory() {
        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            if (mDestroyed) throw new ScriptInterruptedException();
        }
    };

    public ScriptEngine(GlobalConsole console, String workingDirectory) {
        mConsole = console;
        mWorkingDirectory = workingDirectory;
    }

    /**
     * Makes the script's global scope. It, execute and destroy run on the run's own thread.
     */
    public void init() {
        Context cx = mContextFactory.enterContext();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setInstructionObserverThreshold(1000);
        mScope = cx.initSafeStandardObjects();
        ScriptableObject.putProperty(mScope, "log", new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                Object[] data = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    data[i] = Context.toString(args[i]);
                }
                mConsole.log(data);
                return Undefined.instance;
            }
        });
        NativeObject files = new NativeObject();
        ScriptableObject.putProperty(files, "read", new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                String path = Context.toString(args.length > 0 ? args[0] : Undefined.instance);
                File file = new File(path).isAbsolute() ? new File(path) : new File(mWorkingDirectory, path);
                try {
                    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw Context.reportRuntimeError("无法读取文件: " + file.getPath());
                }
            }
        });
        ScriptableObject.putProperty(mScope, "files", files);
    }

    /**
     * Runs the source and returns its completion value.
     */
    public Object execute(JavaScriptFileSource source) throws IOException {
        if (mDestroyed) throw new ScriptInterruptedException();
        Object result = Context.getCurrentContext().evaluateString(mScope, source.getScript(), source.getName(), 1, null);
        return result instanceof Undefined ? null : Context.jsToJava(result, Object.class);
    }

    public void destroy() {
        mDestroyed = true;
        if (Context.getCurrentContext() != null) Context.exit();
    }

    public boolean isDestroyed() {
        return mDestroyed;
    }

    public void forceStop() {
        mDestroyed = true;
    }

    /**
     * What a stopped script ends with. An Error, so that no try/catch in the script can hold it.
     */
    public static class ScriptInterruptedException extends Error {
        public ScriptInterruptedException() {
            super("脚本已被停止");
        }
    }
}
