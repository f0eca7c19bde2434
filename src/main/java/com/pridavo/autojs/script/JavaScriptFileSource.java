package com.pridavo.autojs.script;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A script read from a file: its text is the file's content in UTF-8.
 */
public class JavaScriptFileSource {

    private final String mName;
    private final File mFile;

    public JavaScriptFileSource(String name, File file) {
        mName = name;
        mFile = file;
    }

    public String getName() {
        return mName;
    }

    public String getScript() throws IOException {
        return new String(Files.readAllBytes(mFile.toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return mName + " (" + mFile.getPath() + ")";
    }
}
