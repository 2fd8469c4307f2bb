/*
 * Checks HttpUtils.get against a local HttpServer on a free port. The handler records the raw
 * query and the X-Test header, then answers a small JSON body, which the call must return parsed.
 */
package kd.bos.form.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

class HttpUtilsTest {

    @Test
    void getSendsQueryAndHeadersAndParsesJson() throws Exception {
        AtomicReference<String> query = new AtomicReference<>();
        AtomicReference<String> header = new AtomicReference<>();
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/q", ex -> {
            query.set(ex.getRequestURI().getRawQuery());
            header.set(ex.getRequestHeaders().getFirst("X-Test"));
            byte[] out = "{\"ok\":1}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            JsonNode node = HttpUtils.get("http://127.0.0.1:" + server.getAddress().getPort() + "/q",
                    Collections.singletonMap("X-Test", "yes"), Collections.singletonMap("errcode", "a&b c"));
            assertEquals(1, node.get("ok").asInt());
            // The raw query shows that the parameter is form-encoded: & becomes %26 and the space
            // becomes +.
            assertEquals("errcode=a%26b+c", query.get());
            assertEquals("yes", header.get());
        } finally {
            // The server stops with no delay, which frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
