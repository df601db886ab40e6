// Stand-in for the sdktoken licence server (RYMeetingUtils posts to the system property ry.server):
// a loopback HTTP server that refuses every request.
// Start: SdkTokenServer <port>
package sdktoken;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Drains each request and answers every path with HTTP 200 and the same JSON refusal body.
 */
public class SdkTokenServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"status\":false,\"code\":403,\"msg\":\"您未注册sdktoken平台应用, 请先开通\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("ry.server=http://127.0.0.1:" + server.getAddress().getPort());
    }
}
