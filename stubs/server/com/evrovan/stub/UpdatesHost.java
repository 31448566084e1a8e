package com.evrovan.stub;

import org.json.JSONObject;

/**
 * updates.example (https): the upgrade config that UpgradeUtils reads, from stubs/data/update.json, with
 * the download link on this host (the app hands it to a browser).
 */
class UpdatesHost implements StubServer.Host {

    @Override
    public void handle(StubServer.Request request) throws Exception {
        JSONObject release = new JSONObject(StubServer.data("update.json"));
        if (request.path.equals("/update_config/update.json")) {
            JSONObject data = new JSONObject()
                    .put("version_code", release.getInt("version_code"))
                    .put("download_url1", "https://" + request.host + release.getString("apk"))
                    .put("description", release.getString("description"));
            request.json(new JSONObject().put("data", data).toString());
        } else {
            request.notFound();
        }
    }
}
