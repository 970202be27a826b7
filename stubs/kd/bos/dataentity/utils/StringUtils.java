// 平台类 kd.bos.dataentity.utils.StringUtils 的替身（stand-in）。
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
