/*
 * Process-wide map of gray feature info, concurrent so clearAllGrayFeatureInfo can empty it while
 * other threads use it.
 */
package kd.bos.license.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 灰度特性信息的进程内缓存
 */
public class LicenseGrayCache {

    private static final Map<String, Object> GRAY_FEATURE_INFO = new ConcurrentHashMap<>(16);

    /**
     * 清除全部灰度特性缓存
     */
    public static void clearAllGrayFeatureInfo() {
        GRAY_FEATURE_INFO.clear();
    }
}
