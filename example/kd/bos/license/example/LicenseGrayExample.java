/*
 * Runs the gray license helper from the command line. It first registers a LicenseGrayServiceImpl
 * as the basedata service ILicenseGrayService, because the config call is answered by whatever
 * service is registered under that name. Then, depending on the first argument, it prints the gray
 * config map, parses the named control list and prints success or the failure message, or decrypts
 * text and prints it.
 */
package kd.bos.license.example;

import java.nio.charset.StandardCharsets;

import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.config.gray.LicenseGrayConfigHelper;
import kd.bos.license.service.LicenseGrayServiceImpl;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 示例：代平台注册灰度许可控制服务，再按参数调用 config、parse NAME 或 decrypt TEXT
 */
public class LicenseGrayExample {

    public static void main(String[] args) {
        DispatchServiceHelper.registerService("basedata", "ILicenseGrayService", new LicenseGrayServiceImpl());
        switch (args[0]) {
            case "config":
                System.out.println(LicenseGrayConfigHelper.getLicenseGrayConfig());
                break;
            case "parse":
                LicenseConfigParseResult result = LicenseGrayConfigHelper.parseLicenseGrayControlFile(args[1]);
                System.out.println(result.isSuccess() ? "success" : "fail: " + result.getMessage());
                break;
            case "decrypt":
                // The helper returns plain list bytes, which are printed as UTF-8; the test builds
                // such input by gzipping, then AES-encrypting, then Base64-encoding, so TEXT must
                // be in that form.
                System.out.println(new String(LicenseGrayConfigHelper.EncryStringToByte(args[1]), StandardCharsets.UTF_8));
                break;
            default:
                System.out.println("usage: config | parse NAME | decrypt TEXT");
        }
    }
}
