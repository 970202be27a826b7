// 平台类 kd.bos.exception.BosErrorCode 的替身（stand-in）：本模块用到的错误码。
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode configNotFound = new ErrorCode("configNotFound", "配置文件未找到：%s");

    public static final ErrorCode configParseException = new ErrorCode("configParseException", "配置解析异常：%s");
}
