var params = JSON.parse(files.read("__autojs_params__.json"));
log("你好，" + params.name);
params.name.length;
