// 平台类 GrayAppBLInfo 的替身（stand-in）：应用黑名单条目。
package kd.bos.metadata.devportal.grayblacklist.bean;

public class GrayAppBLInfo extends GrayBLInfo {

    public GrayAppBLInfo(String number, int product) {
        super(number, product);
    }
}
