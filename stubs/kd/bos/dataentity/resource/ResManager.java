// 平台类 kd.bos.dataentity.resource.ResManager 的替身（stand-in）：只有默认语言，返回传入的文本。
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
