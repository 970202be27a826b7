// 平台类 kd.bos.servicehelper.license.LicenseServiceHelper 的替身（stand-in）：
// 部署的模式类型取系统属性 kd.license.modetype，默认 1。
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {

    public static int getModeType() {
        return Integer.getInteger("kd.license.modetype", 1);
    }
}
