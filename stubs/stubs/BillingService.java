/*
 * Stand-in for the rewards and billing service, which is not rebuilt: a small HTTP server on the
 * loopback address. It records each request it gets and answers every purchase unpaid (402), and
 * every other event with 200. Only a test's own call to setPaid(true) makes it confirm purchases.
 * GET /rewards serves a plain page whose buttons call the app's "rewardPage" interface.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingService {
    private static final String PAGE = "<html><body>"
            + "<button onclick='rewardPage.purchase()'>Buy</button>"
            + "<button onclick='rewardPage.close()'>Close</button></body></html>";

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean paid;

    /** Starts the service on a free loopback port and points the app's setting at it. */
    public BillingService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        System.setProperty("getjar.service.url", "http://localhost:" + server.getAddress().getPort());
    }

    private void answer(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
        requests.add(request);
        byte[] body = new byte[0];
        int status = 200;
        if (exchange.getRequestURI().getPath().equals("/rewards")) {
            body = PAGE.getBytes("UTF-8");
        } else if (request.contains("eventType=PURCHASE") && !paid) {
            status = 402;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
