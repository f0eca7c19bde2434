package com.pridavo.autojs.execution;

import com.pridavo.autojs.engine.ScriptEngine;
import com.pridavo.autojs.script.JavaScriptFileSource;

/**
 * One run of a source, on the engine made for it.
 */
public class ScriptExecution {

    private final ScriptEngine mEngine;
    private final JavaScriptFileSource mSource;

    public ScriptExecution(ScriptEngine engine, JavaScriptFileSource source) {
        mEngine = engine;
        mSource = source;
    }

    public ScriptEngine getEngine() {
        return mEngine;
    }

    public JavaScriptFileSource getSource() {
        return mSource;
    }
}
