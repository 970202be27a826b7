// 平台类 GrayCloudBLInfo 的替身（stand-in）：云黑名单条目。
package kd.bos.metadata.devportal.grayblacklist.bean;

public class GrayCloudBLInfo extends GrayBLInfo {

    public GrayCloudBLInfo(String number, int product) {
        super(number, product);
    }
}
