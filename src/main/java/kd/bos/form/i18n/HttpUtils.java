/*
 * Performs an HTTP GET through the platform HTTP client and parses the response body as JSON.
 * Along the way it logs the request, the elapsed time and a sanitised copy of the response. get
 * delegates to HttpClientUtils with fixed timeouts and passes the response text through validLog
 * before logging it.
 */
package kd.bos.form.i18n;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;

/**
 * @Description: HTTP请求工具类
 */
public class HttpUtils {
    private static final Log logger = LogFactory.getLog(HttpUtils.class);

    /**
     * Both timeouts passed to HttpClientUtils are 1500 ms. Returns null when the client yields no
     * text, and a body that is not valid JSON makes readValue throw IOException to the caller.
     */
    public static JsonNode get(String url, Map<String, String> header, Map<String, Object> body)
            throws IOException {
        JsonNode resultObj = null;
        logger.info("HttpUtils.get: url = " + url + ",bodyMap = " + body);
        long start = System.currentTimeMillis();
        logger.info("HttpClientUtils get start:" + start);
        String responseStr = HttpClientUtils.get(url, header, body, 1500, 1500);
        long end = System.currentTimeMillis();
        // Elapsed milliseconds are divided by 1000 to four places, rounding down, so 1234 ms logs
        // as 1.2340.
        logger.info("HttpClientUtils get execute，超时时间设置1500毫秒，实际耗时（秒） = " + new BigDecimal(end - start).divide(new BigDecimal(1000), 4, BigDecimal.ROUND_DOWN));
        if (responseStr != null) {
            ObjectMapper objectMapper = new ObjectMapper();
            resultObj = objectMapper.readValue(responseStr, JsonNode.class);
            logger.info("HttpUtils.get: url = " + url + ",bodyMap = " + body + ",responseStr = " + validLog(responseStr));
        }
        return resultObj;
    }

    /**
     * Replacement is literal and case-sensitive, so only the spellings listed are removed. NFKC
     * runs first so compatibility characters fold to their plain forms before stripping.
     */
    private static String validLog(String logs){
        List<String> list = new ArrayList<>();
        list.add("%0a");
        list.add("%0b");
        list.add("%0c");
        list.add("%0d");
        list.add("%7f");
        list.add("%08");
        list.add("%0A");
        list.add("%0D");
        list.add("\r");
        list.add("\n");
        String normalize = Normalizer.normalize(logs, Normalizer.Form.NFKC);
        for (String str : list){
            normalize = normalize.replace(str,"");
        }
        return normalize;
    }
}
