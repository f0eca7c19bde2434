package com.pridavo.autojs.project;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A project's config: a JSON file whose "main" names the main script, relative to the project
 * folder.
 */
public class ProjectConfig {

    private final String mMainScriptFile;

    private ProjectConfig(String mainScriptFile) {
        mMainScriptFile = mainScriptFile;
    }

    /**
     * Throws when the file can't be read or is no JSON object.
     */
    public static ProjectConfig fromFile(String path) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JSONObject json = JSON.parseObject(text);
        return new ProjectConfig(json.getString("main"));
    }

    public String getMainScriptFile() {
        return mMainScriptFile;
    }
}
