// 平台类 GrayEntityBLInfo 的替身（stand-in）：功能点黑名单条目。
package kd.bos.metadata.devportal.grayblacklist.bean;

public class GrayEntityBLInfo extends GrayBLInfo {

    private final String appNumber;

    public GrayEntityBLInfo(String number, int product, String appNumber) {
        super(number, product);
        this.appNumber = appNumber;
    }

    public String getAppNumber() {
        return appNumber;
    }
}
