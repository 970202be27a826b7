/*
 * basedata ILicenseGrayService implementation that hands straight to
 * LicenseGrayConfigHelper.getLicenseGrayConfigImpl and lets its exceptions propagate.
 */
package kd.bos.license.service;

import java.util.Map;

import kd.bos.license.config.gray.LicenseGrayConfigHelper;

/**
 * 灰度许可控制服务实现
 */
public class LicenseGrayServiceImpl implements ILicenseGrayService {

    @Override
    public Map<String, String> getLicenseGrayConfig() throws Exception {
        return LicenseGrayConfigHelper.getLicenseGrayConfigImpl();
    }
}
