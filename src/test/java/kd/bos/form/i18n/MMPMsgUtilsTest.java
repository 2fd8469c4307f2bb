/*
 * Checks how MMPMsgUtils.getMessageInfo attaches a help link to a message code. With hot tips on
 * and a request context, a link stored in T_MMP_MESSAGEEXT is used directly. A missing link is
 * fetched from the hot tips URL, served here by a local HttpServer, and written back. A code with
 * no row, hot tips off, or no context gives the plain message. Each test clears the context and
 * both properties afterwards.
 */
package kd.bos.form.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class MMPMsgUtilsTest {
    /**
     * Parses the JSON string that getMessageInfo returns into a map.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @AfterEach
    void clear() {
        RequestContext.set(null);
        // Both switches are system properties, so they are cleared after every test.
        System.clearProperty("bos.hottips.on");
        System.clearProperty("bos.hottips.url");
    }

    private static void setContext() {
        // Sets a context with a user and a tenant; without one, the message comes back unchanged.
        RequestContext rc = new RequestContext();
        rc.setUserId("1001");
        rc.setTenantId("t1");
        RequestContext.set(rc);
    }

    @Test
    void messagesWithAndWithoutHelpLink() throws Exception {
        AtomicReference<String> query = new AtomicReference<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/solutions", ex -> {
            query.set(ex.getRequestURI().getQuery());
            // The reply carries the link under content.entityUrl.
            byte[] out = "{\"content\":{\"entityUrl\":\"https://help.local/e2\"}}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        try {
            DB.update(DBRoute.base, "insert into T_MMP_MESSAGEEXT (FNUMBER,FSOLUTION) values (?,?)", new Object[]{"mmp.e1", "https://help.local/e1"});
            // mmp.e2 has no stored solution, so its link has to come from the server.
            DB.update(DBRoute.base, "insert into T_MMP_MESSAGEEXT (FNUMBER,FSOLUTION) values (?,?)", new Object[]{"mmp.e2", null});
            System.setProperty("bos.hottips.on", "TRUE");
            System.setProperty("bos.hottips.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/solutions");
            setContext();

            Map<?, ?> e2 = JSON.readValue(MMPMsgUtils.getMessageInfo("m2", "mmp.e2"), Map.class);
            assertEquals("https://help.local/e2", e2.get("href"));
            // The server is queried with errcode set to the message code.
            assertEquals("errcode=mmp.e2", query.get());
            // The fetched link is written back to the mmp.e2 row.
            assertEquals("https://help.local/e2", DB.query(DBRoute.base, "select FSOLUTION from T_MMP_MESSAGEEXT where FNUMBER = ?",
                    new Object[]{"mmp.e2"}, rs -> rs.next() ? rs.getString(1) : null));

            // mmp.e1 already has its link stored; the JSON holds msgcode, href and msg.
            Map<?, ?> e1 = JSON.readValue(MMPMsgUtils.getMessageInfo("m1", "mmp.e1"), Map.class);
            assertEquals("mmp.e1", e1.get("msgcode"));
            assertEquals("https://help.local/e1", e1.get("href"));
            assertEquals("m1", e1.get("msg"));
            // A code with no row gives back the plain message, not JSON.
            assertEquals("m9", MMPMsgUtils.getMessageInfo("m9", "mmp.e9"));
        } finally {
            server.stop(0);
            // Deletes every mmp. row inserted above, even after a failed assertion.
            DB.update(DBRoute.base, "delete from T_MMP_MESSAGEEXT where FNUMBER like ?", new Object[]{"mmp.%"});
        }
    }

    @Test
    void hotTipsOffOrNoContextReturnsMessage() {
        // No context has been set yet, so the message comes back as given.
        assertEquals("m", MMPMsgUtils.getMessageInfo("m", "mmp.e1"));
        setContext();
        // With a context but hot tips off, the message also comes back unchanged.
        System.setProperty("bos.hottips.on", "false");
        assertEquals("m", MMPMsgUtils.getMessageInfo("m", "mmp.e1"));
    }
}
