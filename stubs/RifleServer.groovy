/*
 * Stand-in for the Rifle server, which can't be had here. It listens on 127.0.0.1, takes the one
 * app id and key it is started with, and answers POST /auth, /mapping and /symbols with 200, or
 * 403 for any other pair; an upload is stored as DIR/appId/versionName/(mapping|symbols)/name.
 * Start: RifleServer PORT APP_ID APP_KEY DIR
 */
import com.sun.net.httpserver.HttpServer

class RifleServer {

    static HttpServer start(int port, String appId, String appKey, File dir) {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { exchange ->
            Map<String, String> query = exchange.requestURI.rawQuery.split("&").collectEntries {
                it.split("=", 2).collect { URLDecoder.decode(it, "UTF-8") }
            }
            String kind = exchange.requestURI.path.substring(1)
            byte[] body = exchange.requestBody.bytes
            int status = query.appId == appId && query.appKey == appKey ? 200 : 403
            if (status == 200 && kind != "auth") {
                File target = new File(dir, "${query.appId}/${query.versionName}/${kind}/${query.name}")
                target.parentFile.mkdirs()
                target.bytes = body
            }
            println "${kind} ${query.name} of ${query.appId} ${query.versionName}: ${status}"
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
        return server
    }

    static void main(String[] args) {
        start(args[0] as int, args[1], args[2], new File(args[3]))
    }
}
