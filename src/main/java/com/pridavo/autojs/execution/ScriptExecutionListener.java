package com.pridavo.autojs.execution;

/**
 * Hears a run start, then end with its result or with what it threw.
 */
public interface ScriptExecutionListener {

    void onStart(ScriptExecution execution);

    void onSuccess(ScriptExecution execution, Object result);

    void onException(ScriptExecution execution, Throwable e);
}
