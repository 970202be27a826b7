// 平台类 kd.bos.exception.KDBizException 的替身（stand-in）：业务异常。
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
