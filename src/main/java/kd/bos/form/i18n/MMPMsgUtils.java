/*
 * Turns a prompt message into a JSON payload with a help link when the tenant enables hot tips,
 * and otherwise returns the message unchanged. Links come from a cache filled once from
 * T_MMP_MESSAGEEXT. Rows without a link hold the URL_DEFAULT placeholder, which updateUrl replaces
 * by querying a remote service at most once per day per code, writing hits back to the table. Once
 * per day batchUpdateUrl queues the same refresh for every other cached entry on a pool of ten
 * threads. A thread-local flag keeps a thread from re-entering the load it is already performing.
 */
package kd.bos.form.i18n;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;

/**
 * 获取MMP提示信息内容及对应URL地址
 */
public class MMPMsgUtils {
    private static final Log logger = LogFactory.getLog(MMPMsgUtils.class);
    /**
     * Maps message code to link or placeholder. It also holds the LOADED_KEY marker and a "date"
     * entry recording the day of the last batch refresh.
     */
    private static final Map<String, String> kDMsgInfoMap = new ConcurrentHashMap<String, String>();
    private static final String LOADED_KEY = "__LOADED__";
    private static final String URL_DEFAULT = "URL_DEFAULT";
    /**
     * Set while this thread runs initKDMessageInfo, so getMessageInfo returns the plain message
     * instead of waiting for a load the thread is itself doing.
     */
    private static final ThreadLocal<Boolean> threadLoadingBarrier = ThreadLocals.create();

    /**
     * close is redeclared without throws, so method references and lambdas can serve as the
     * resource returned by readyQuery.
     */
    private interface Queriable extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Holder class: the pool is created only when batchUpdateUrl first touches it.
     */
    private static class MmpUrlThreadPool {
        private static final ExecutorService executorService = ThreadPools.newExecutorService("mmpUrlThreadPool",10);
    }

    /**
     * 获取MMP提示信息内容及对应URL地址
     * @param msg 提示语
     * @param msgCode 提示语对应的code
     */
    public static String getMessageInfo(String msg, String msgCode) {
        RequestContext rc = RequestContext.get();
        if (rc == null) {
            return msg;
        }
        String tenantId = RequestContext.get().getTenantId();
        String tipsOn = SystemPropertyUtils.getProptyByTenant("bos.hottips.on", tenantId);
        if (!"TRUE".equalsIgnoreCase(tipsOn)) {
            return msg;
        }

        // Double-checked on LOADED_KEY. If loading fails the marker stays unset and the next call
        // tries again.
        if (kDMsgInfoMap.get(LOADED_KEY) == null) {
            synchronized (kDMsgInfoMap) {
                if (kDMsgInfoMap.get(LOADED_KEY) == null) {
                    if (threadLoadingBarrier.get() != null) {
                        return msg;
                    }
                    initKDMessageInfo();
                }
            }
        }
        String url = kDMsgInfoMap.get(msgCode);
        //资料库url有效期一天
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String today = sdf.format(new Date());
        // Runs before the lookup's own refresh. The current code is excluded from the batch and
        // refreshed synchronously below.
        batchUpdateUrl(today, msgCode);
        if (StringUtils.isNotEmpty(url)) {
            url = updateUrl(today, msgCode, url);
            Map<String, String> param = new HashMap<>();
            param.put("msgcode", msgCode);
            param.put("href", url);
            param.put("msg", msg);
            // Reached only with a real link, since updateUrl returns null for any placeholder; the
            // payload carries the keys msgcode, href and msg.
            return SerializationUtils.toJsonString(param);
        }
        return msg;
    }

    private static void batchUpdateUrl(String today, String msgCode){
        String date = kDMsgInfoMap.get("date");
        // On the first call of a new day, every other entry gets an asynchronous updateUrl, and
        // the day is stored after queuing.
        if (!today.equals(date)){
            for(Map.Entry<String, String> entry : kDMsgInfoMap.entrySet()){
                if (!msgCode.equals(entry.getKey())) {
                    MmpUrlThreadPool.executorService.submit(() -> {
                        updateUrl(today, entry.getKey(), entry.getValue());
                    });
                }
            }
            kDMsgInfoMap.put("date", today);
        }
    }

    private static void initKDMessageInfo(){
        String sql = "SELECT FNUMBER,FSOLUTION FROM T_MMP_MESSAGEEXT";
        // The barrier is active for the whole query and is cleared by close even if the query
        // throws.
        try(Queriable q = readyQuery()) {
            DB.query(DBRoute.base, sql, null, rs -> {
                while (rs.next()) {
                    String url = rs.getString("FSOLUTION");
                    if (StringUtils.isEmpty(url)) {
                        url = URL_DEFAULT;
                    }
                    kDMsgInfoMap.put(rs.getString("FNUMBER"), url);
                }
                return null;
            });
            kDMsgInfoMap.put(LOADED_KEY, LOADED_KEY);
        }catch (Exception e){
            logger.error("initKDMessageInfo error", e);
        }

    }

    private static Queriable readyQuery(){
        threadLoadingBarrier.set(Boolean.TRUE);
        // In an already managed thread, closing only clears the flag. Otherwise a
        // ManagedThreadFeature wraps the query and is ended on close.
        if(ManagedThreadFeature.isManaged()){
            return threadLoadingBarrier::remove;
        }
        ManagedThreadFeature mt = new ManagedThreadFeature(false);
        mt.start();
        return () -> {
            mt.end();
            threadLoadingBarrier.remove();
        };
    }

    private static String getUrl(String msgCode){
        Map<String, String> header = new HashMap<String,String>();
        header.put("Content-type", "application/json;charset=UTF-8");
        // The endpoint comes from the JVM property bos.hottips.url. Any exception is logged and
        // yields null.
        String url = System.getProperty("bos.hottips.url", "https://knowledge.example/product/3/error-solutions");
        Map<String, Object> body = new HashMap<>();
        body.put("errcode", msgCode);
        JsonNode jsonNode = null;
        String res = null;
        try {
            jsonNode = HttpUtils.get(url, header, body);
            res = checkAndFormatResult(jsonNode);
        }catch (Exception e){
            logger.error("MMPMsgUtils.getSolutionUrl error", e);
        }
        return res;
    }

    /**
     * Requires a top-level content node, then returns the text of the first entityUrl found
     * beneath it, or null.
     */
    private static String checkAndFormatResult(JsonNode resultObj) {
        if (resultObj != null && resultObj.get("content") != null) {
            JsonNode content = resultObj.findValue("content");
            if (content != null && content.findValue("entityUrl") != null) {
                return content.findValue("entityUrl").asText();
            }
        }
        return null;
    }

    private static String updateUrl(String today, String msgCode, String url){
        //资料库url有效期一天，且如果已经更新需跳过
        if (url.contains(URL_DEFAULT) && !url.contains(today)) {
            url = getUrl(msgCode);
            if (StringUtils.isNotEmpty(url)) {
                kDMsgInfoMap.put(msgCode, url);
                //更新对应的url并且同步到库中
                String updateSql = "UPDATE T_MMP_MESSAGEEXT SET FSOLUTION = ? WHERE FNUMBER = ?";
                DB.update(DBRoute.basedata, updateSql, new Object[]{url, msgCode});
            } else {
                kDMsgInfoMap.put(msgCode, URL_DEFAULT + today);
            }
        }
        // Placeholders, including a freshly stored failure marker, are reported as null so callers
        // show no link.
        return url != null && url.contains(URL_DEFAULT) ? null : url;
    }

}
