/*
 * Loads error messages from the classpath resource /errorinfo.json into a static map shared across
 * instances, and looks them up by key. Each constructor call re-reads the file and puts the
 * entries again, so a repeated key keeps the latest value.
 */
package cn.galritra.aubo_sdk.aubo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorInfo {
    private static final Logger log = LoggerFactory.getLogger(ErrorInfo.class);

    public static Map<String, String> ERROR_MAP = new TreeMap<>();

    public ErrorInfo() {
        try {
            init();
        } catch (IOException e) {
            log.warn("Load error info json failed.");
            e.printStackTrace();
        }
    }

    public void init() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = ErrorInfo.class.getResourceAsStream("/errorinfo.json")) {
            // Properties.load reads key and value lines split at '=', ':' or whitespace, not JSON
            // structure. The quotes are stripped from each side below.
            properties.load(in);
        }
        properties.forEach((keyObj, valueObj) -> {
            String key = keyObj.toString();
            String value = valueObj.toString();
            if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(value)) {
                String cleanKey = key.replaceAll("\"", "");
                String cleanValue = value.replaceAll("\"", "");
                ERROR_MAP.put(cleanKey, cleanValue);
            }
        });
        log.info("Load error info map total size: " + ERROR_MAP.size());
    }

    /**
     * A missing key is logged and yields null.
     */
    public static String getError(String key) {
        if (ERROR_MAP.containsKey(key)){
            return ERROR_MAP.get(key);
        }
        log.warn("Not found error info by: " + key);
        return ERROR_MAP.get(key);
    }
}
