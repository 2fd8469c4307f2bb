/*
 * Checks KingScriptStore against rows inserted directly into t_meta_pluginscript in the meta
 * database. exists, load and listModuleTypes find stored scripts only while a request context is
 * set. The AfterEach deletes every row whose fid starts with "kst" and clears the context, so
 * tests do not see each other's rows.
 */
package kd.bos.form.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.sdk.kingscript.lib.ScriptInfo;

class KingScriptStoreTest {
    /**
     * Parameters follow the column order: id, class name, script, modify date, engine type.
     */
    private static final String INSERT = "insert into t_meta_pluginscript (fid,fclassname,fscriptcontext_tag,fmodifydate,fenginetype) values (?,?,?,?,?)";
    private final KingScriptStore store = new KingScriptStore();

    @AfterEach
    void clear() {
        RequestContext.set(null);
        DB.update(DBRoute.meta, "delete from t_meta_pluginscript where fid like ?", new Object[]{"kst%"});
    }

    @Test
    void existsLoadAndListStoredScripts() {
        Timestamp modified = Timestamp.valueOf("2024-01-02 10:00:00.123");
        DB.update(DBRoute.meta, INSERT, new Object[]{"kst1", "kst.a", "export default 1", modified, "1"});
        DB.update(DBRoute.meta, INSERT, new Object[]{"kst2", "kst.b", "export default 2", null, "1"});
        // Engine type "2" instead of "1"; kst.c is expected to be missing from the listing below.
        DB.update(DBRoute.meta, INSERT, new Object[]{"kst3", "kst.c", "export default 3", modified, "2"});
        RequestContext rc = new RequestContext();
        rc.setUserId("1001");
        RequestContext.set(rc);

        // exists gives the index of the first argument that is stored: kst.none at 0 is not, kst.b
        // at 1 is, so 1, although kst.a at 2 is stored too. When none is stored, it gives -1.
        assertEquals(1, store.exists("kst.none", "kst.b", "kst.a"));
        assertEquals(-1, store.exists("kst.none"));
        ScriptInfo info = store.load("kst.a");
        assertEquals("export default 1", info.getScript());
        // The version is the modify date in epoch milliseconds, as text.
        assertEquals(String.valueOf(modified.getTime()), info.getVersion());
        assertNull(store.load("kst.none"));
        // A name gets "&v=" and its version only when a modify date is stored, so kst.b has none.
        // kst.c is left out of the listing.
        assertEquals(new HashSet<>(Arrays.asList("kst.a&v=" + modified.getTime(), "kst.b")),
                new HashSet<>(store.listModuleTypes()));
    }

    @Test
    void lookupsWithoutRequestContextAreEmpty() {
        DB.update(DBRoute.meta, INSERT, new Object[]{"kst1", "kst.a", "export default 1", null, "1"});
        // With no request context set, even a stored row is not found.
        assertEquals(-1, store.exists("kst.a"));
        assertNull(store.load("kst.a"));
        assertTrue(store.listModuleTypes().isEmpty());
    }
}
