package cn.galritra.util;

import com.google.gson.Gson;

/**
 * The app's one Gson, for the bridge, the config files and the discovery and socket messages.
 */
public final class GsonUtil {

    private static final Gson GSON = new Gson();

    private GsonUtil() {
    }

    /** The shared Gson instance. */
    public static Gson getGsonInstance() {
        return GSON;
    }

    /** {@code src} as JSON ("null" for null). */
    public static String toJson(Object src) {
        return GSON.toJson(src);
    }

    /**
     * {@code json} read as a {@code classOfT}; null when {@code json} is null or empty. Malformed
     * JSON throws JsonSyntaxException.
     */
    public static <T> T fromJson(String json, Class<T> classOfT) {
        return GSON.fromJson(json, classOfT);
    }
}
