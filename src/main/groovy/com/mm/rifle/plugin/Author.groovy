package com.mm.rifle.plugin

/**
 * Talks to the Rifle server at config.serverUrl: every request is a POST to serverUrl/path that
 * names the app and version in its query, and the server answers 200 when it takes it.
 */
class Author {

    static boolean authSync(RifleConfig config) {
        return send(config, "auth", "", new byte[0])
    }

    static boolean send(RifleConfig config, String path, String name, byte[] body) {
        String query = [appId: config.appId, appKey: config.appKey, versionName: config.versionName, name: name]
                .collect { key, value -> key + "=" + URLEncoder.encode(value, "UTF-8") }.join("&")
        HttpURLConnection connection = (HttpURLConnection) new URL("${config.serverUrl}/${path}?${query}").openConnection()
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.withStream { it.write(body) }
        return connection.responseCode == 200
    }
}
