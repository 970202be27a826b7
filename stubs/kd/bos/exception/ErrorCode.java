// 平台类 kd.bos.exception.ErrorCode 的替身（stand-in）：错误码与消息格式。
package kd.bos.exception;

public class ErrorCode {

    final String code;

    final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }
}
