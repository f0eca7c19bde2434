package com.pridavo.autojs.execution;

/**
 * How one run is started: the folder that relative paths in the script resolve against, and the
 * intent flags for what the script opens.
 */
public class ExecutionConfig {

    private String mWorkingDirectory;
    private int mIntentFlags;

    public void setWorkingDirectory(String workingDirectory) {
        mWorkingDirectory = workingDirectory;
    }

    public String getWorkingDirectory() {
        return mWorkingDirectory;
    }

    public void setIntentFlags(int intentFlags) {
        mIntentFlags = intentFlags;
    }
}
