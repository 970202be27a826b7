package kd.bos.license.service;

import java.util.Map;

/**
 * 灰度许可控制服务，由基础数据应用（basedata）提供
 */
public interface ILicenseGrayService {

    /**
     * 读入灰度控制总清单
     * @return key:业务对象编号,value:灰度特性编号
     */
    Map<String, String> getLicenseGrayConfig() throws Exception;
}
