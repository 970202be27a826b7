package kd.bos.license.util;

import java.util.Collections;
import java.util.List;

/**
 * 许可默认数据
 */
public class LicenseDefauleDataUtil {

    /**
     * 公共灰度许可控制清单（类路径资源）。清单由签发方签名提供，不随本源码发布。
     */
    public static final List<String> cosmicConstellationGrayControlFileList =
            Collections.singletonList("/licenseGrayControl.config");
}
