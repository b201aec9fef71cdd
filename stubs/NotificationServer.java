import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the install-notification server, a billing service that this machine cannot
 * reach. It listens on this machine only, answers every POST with 200 and prints the request
 * line, the X-Online-Host header and the body. The start points the game's HTTP at it through
 * the JVM's http.proxyHost and http.proxyPort.
 */
public class NotificationServer {

    public static HttpServer start(int port, final PrintStream log) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            synchronized (log) {
                log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol());
                log.println("X-Online-Host: " + exchange.getRequestHeaders().getFirst("X-Online-Host"));
                log.println(body.toString("UTF-8"));
                log.flush();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), System.out);
        System.out.println("notification stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }
}
