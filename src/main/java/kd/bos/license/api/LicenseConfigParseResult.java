/*
 * Immutable outcome of parsing a license control list, built only through success(), whose message
 * is null, or fail(message); callers check isSuccess() and read getMessage() for the reason on
 * failure.
 */
package kd.bos.license.api;

/**
 * 许可控制清单的解析结果
 */
public class LicenseConfigParseResult {

    private final boolean success;

    private final String message;

    private LicenseConfigParseResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public static LicenseConfigParseResult success() {
        return new LicenseConfigParseResult(true, null);
    }

    public static LicenseConfigParseResult fail(String message) {
        return new LicenseConfigParseResult(false, message);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }
}
