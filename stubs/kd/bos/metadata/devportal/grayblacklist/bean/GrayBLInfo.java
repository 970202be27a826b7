// 平台灰度黑名单条目的替身（stand-in）：云、应用、功能点条目的共同部分。
package kd.bos.metadata.devportal.grayblacklist.bean;

public abstract class GrayBLInfo {

    private final String number;

    private final int product;

    private String id;

    GrayBLInfo(String number, int product) {
        this.number = number;
        this.product = product;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public int getProduct() {
        return product;
    }
}
