// 平台类 kd.bos.servicehelper.parameter.SystemParamServiceHelper 的替身（stand-in）：
// 公共参数 NAME 取系统属性 kd.param.NAME，未设置为 null。
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {

    public static Object loadPublicParameterFromCache(String name) {
        return System.getProperty("kd.param." + name);
    }
}
