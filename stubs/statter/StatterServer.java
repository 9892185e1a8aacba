package statter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Plain stand-in for the game's stats server (not had here): an HTTP server on a free port of
 * localhost that answers /statter/logout with "ok", and prints and keeps the parameters it
 * received. Any other path is answered 404.
 */
public class StatterServer {

    /** The decoded parameters of each report, oldest first. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    private final HttpServer server;

    public StatterServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/statter/logout", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String parameters = URLDecoder.decode(body, StandardCharsets.UTF_8);
                System.out.println("statter: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + parameters);
                received.add(parameters);
                byte[] bytes = "ok".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    /** The address to store as the "url" preference. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
