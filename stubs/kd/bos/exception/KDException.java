// 平台类 kd.bos.exception.KDException 的替身（stand-in）：消息带上错误码及其参数。
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.code + ": " + String.format(errorCode.message, args));
    }
}
