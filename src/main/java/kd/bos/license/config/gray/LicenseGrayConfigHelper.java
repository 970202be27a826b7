/*
 * Loads signed XML gray-control lists from classpath resources and verifies each file's RSA
 * signature over a concatenation of scheme and entry attributes before parsing it. It then either
 * builds an in-memory map from entity number to feature number, or writes the schemes into four
 * tables and the gray blacklists. Both paths share readLicenseConfig, verifySign and
 * createSafeReader. parseLicenseGrayControlFile clears the gray cache before persisting.
 * Persistence runs in a new transaction that deletes rows of already-known schemes before
 * inserting fresh ones. getLicenseGrayConfig obtains the same kind of map from the remote basedata
 * service instead of reading files.
 */
package kd.bos.license.config.gray;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.config.RSAUtil;
import kd.bos.license.exception.InvalidSignException;
import kd.bos.license.gray.UpdateGrayBlackList;
import kd.bos.license.gray.UpdateGrayFeature;
import kd.bos.license.service.cache.LicenseGrayCache;
import kd.bos.license.util.EncryptUtil;
import kd.bos.license.util.LicenseDefauleDataUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayAppBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayCloudBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayEntityBLInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.runmode.GrayBlackListServiceHelper;
import kd.bos.util.CollectionUtils;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class LicenseGrayConfigHelper {

    private static final Log logger = LogFactory.getLog(LicenseGrayConfigHelper.class);

    // xml中申请包(新组件)组与业务对象关系集合子节点名称
    private static final String SUBELEMENT_APPBIZOBJGROUPMAPS = "featureBizObjMaps";

    // 申请包(新组件)组与业务对象映射元素名称
    private static final String APPBIZOBJGROUPMAP = "featureBizObjMap";

    // 申请包(新组件)组标识
    private static final String MAP_FEATURE_ID = "feature";

    // 业务对象编号
    private static final String MAP_BIZNUM = "bizObj";

    // 通过基础数据服务读取灰度控制清单
    public static Map<String, String> getLicenseGrayConfig(){
        Object licenseConfig =
                DispatchServiceHelper.invokeBOSService("basedata", "ILicenseGrayService", "getLicenseGrayConfig");
        // A null reply also fails instanceof, so callers get null both when the service returns
        // nothing and when it returns another type.
        if(licenseConfig instanceof Map) {
            return (Map<String, String>)licenseConfig;
        } else {
            logger.error("getLicenseGrayConfig error. licenseConfig not instanceof Map");
            return null;
        }
    }

    /**
     * 读入灰度控制总清单
     */
    public static Map<String,String> getLicenseGrayConfigImpl() throws Exception {
        logger.info("LicenseGrayConfigHelper getLicenseGrayConfigImpl()");
        // The mode type selects the resource list: 2 or 4 gives the single galaxy file, any other
        // value gives the default list from LicenseDefauleDataUtil.
        int modeType = LicenseServiceHelper.getModeType();
        List<String> fileNames = getLicenseGrayControlListFileName(modeType);
        // Keys are trimmed entity numbers and values are trimmed feature numbers, and all files
        // write into this one map, so a later file overwrites an earlier file's entry for the same
        // entity.
        Map<String,String> grayLicCtrl = new HashMap<>(16);
        for (String fileName: fileNames) {
            try {
                String fileContent = readLicenseConfig(fileName);
                // 验签
                verifySign(fileName, fileContent);
                getAppAndObjFromXml(fileContent.getBytes(), grayLicCtrl,fileName);
            } catch (Exception e) {
                // Only an InvalidSignException aborts the whole load. Any other exception,
                // including the KDBizException that verifySign throws on a failed check, is
                // logged, that file is skipped, and the remaining files still contribute.
                if (e instanceof InvalidSignException) {
                    throw e;
                }
                logger.error("LicenseGrayConfigHelper.getLicenseGrayConfigImpl: Can't parse license configfile,please check!"+
                        e);
            }
        }
        return grayLicCtrl;

    }

    /**
     * 校验签名
     * @param fileName 文件名
     * @param fileContent 内容
     * @throws Exception 异常
     */
    private static void verifySign(String fileName, String fileContent) throws Exception {
        // Element 0 is the signed payload rebuilt from the document, and element 1 is the
        // signature text taken from the sign element.
        String[] Data_Sign = getData_SignFromData(fileContent);
        // The SHA-256 checksum of the rebuilt payload is checked against the signature using the
        // public key loaded at class initialization.
        boolean verify = RSAUtil.verify(RSAUtil.getSHA256Checksum(Data_Sign[0]),
                INSTASNCE_PUBLIC_KEY, Data_Sign[1]);
        if(!verify) {
            logger.info("LicenseGrayConfigHelper.verifySign:灰度许可控制清单“{}”验签失败。", fileName);
            throw new KDBizException(String.format(
                    ResManager.loadKDString("灰度许可控制清单“%s”验签失败。", "LicenseGrayConfigHelper_0", "bos-license-business", new Object[0]),
                    fileName));
        }
    }

    /**
     * 创建禁用外部实体的xml读取器
     */
    private static SAXReader createSafeReader() {
        // Turns off external general entities, external parameter entities and external DTD
        // loading. If the parser rejects a feature, only a warning is logged and the reader is
        // returned with its defaults, so parsing still proceeds.
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            logger.warn("LicenseGrayConfigHelper.createSafeReader: can't disable external entities.", e);
        }
        return reader;
    }


    /**
     * Builds the payload by appending scheme attributes, then each configEntry's attributes, in
     * document order with no separators. A missing attribute appends the text null, so any change
     * in attribute order or presence changes the checksum. A missing sign or grayFeatureSchemes
     * element throws NullPointerException, which callers handle like any other parse failure.
     */
    private static String[] getData_SignFromData(String data) throws DocumentException {
        InputStream inputStream = new ByteArrayInputStream(data.getBytes());
        SAXReader reader = createSafeReader();
        Document doc = reader.read(inputStream);
        Element rootElement = doc.getRootElement();

        // 获取sign内容
        Element signElement = rootElement.element("sign");
        // The signature is the sign attribute of the sign element, not the element's text.
        String sign = signElement.attributeValue("sign");

        // 获取data内容
        Element appBizobjGroupsMapElement = rootElement.element("grayFeatureSchemes");
        List<Element> children = appBizobjGroupsMapElement.elements("grayFeatureScheme");
        StringBuilder sb = new StringBuilder();
        if (children != null && !children.isEmpty()) {
            for (Element child : children) {
                sb.append(child.attributeValue("number"));
                sb.append(child.attributeValue("name"));
                sb.append(child.attributeValue("introduction"));
                sb.append(child.attributeValue("detailurl"));
                sb.append(child.attributeValue("minversion"));
                sb.append(child.attributeValue("expiredate"));
                sb.append(child.attributeValue("comment"));
                List<Element> configElements = child.elements("configEntry");
                for (Element configElement : configElements) {
                    sb.append(configElement.attributeValue("cloudid"));
                    sb.append(configElement.attributeValue("cloudnumber"));
                    sb.append(configElement.attributeValue("cloudname"));
                    sb.append(configElement.attributeValue("appid"));
                    sb.append(configElement.attributeValue("appnumber"));
                    sb.append(configElement.attributeValue("appname"));
                    sb.append(configElement.attributeValue("entitynumber"));
                    sb.append(configElement.attributeValue("entityname"));
                    sb.append(configElement.attributeValue("controltype"));
                    sb.append(configElement.attributeValue("onsale"));
                }

            }
        }
        return new String[]{sb.toString(), sign};
    }


    /**
     * Resolved once from EncryptUtil by key name when the class initializes, and shared by every
     * verifySign call.
     */
    private static final String INSTASNCE_PUBLIC_KEY = EncryptUtil.getKey("LicenseGrayConfigPublicKey");

    /**
     * 从xml中读取数据至灰度控制清单
     */
    private static void getAppAndObjFromXml(byte[] xml, @NotNull Map<String,String> grayLicCtrl,String fileName) throws DocumentException {
        // Skips schemes with a blank number and entries with a blank entitynumber, logging a
        // warning for each. An entity listed under several schemes keeps the last one. Example: F1
        // with entries E1 and E2, then F2 with E2, gives {E1=F1, E2=F2}.
        InputStream inputStream = new ByteArrayInputStream(xml);
        SAXReader reader = createSafeReader();
        Document doc = reader.read(inputStream);
        Element rootElement = doc.getRootElement();
        Element appBizobjGroupsMapElement = rootElement.element("grayFeatureSchemes");
        List<Element> children = appBizobjGroupsMapElement.elements("grayFeatureScheme");
        if (children != null && !children.isEmpty()) {
            for (Element child : children) {
                String featureNum = child.attributeValue("number");
                if (StringUtils.isBlank(featureNum)) {
                    logger.warn("getLicenseGrayConfigImpl --warn continue. fileName : " + fileName +
                            "feature: " + featureNum);
                    continue;
                }
                String bizObjNum = "";
                List<Element> configElements = child.elements("configEntry");
                for (Element configElement : configElements) {
                    bizObjNum = configElement.attributeValue("entitynumber");
                    if (StringUtils.isBlank(bizObjNum)) {
                        logger.warn("getLicenseGrayConfigImpl --warn continue. fileName : " + fileName +
                                "feature: " + featureNum + " bizObj: " + bizObjNum);
                        continue;
                    }
                    grayLicCtrl.put(bizObjNum.trim(), featureNum.trim());
                }
            }
        }
    }

    private static List<String> getLicenseGrayControlListFileName(int modeType) {
        // Any mode other than 2 or 4 returns the shared default list, so callers must not modify
        // the returned list.
        if (2 == modeType
                || 4 == modeType )
        {
            logger.info("LicenseGrayConfigHelper#getLicenseGrayControlListFileName:xkqj");
            return Collections.singletonList("/licenseGrayControl_galaxy.config");
        }
        return LicenseDefauleDataUtil.cosmicConstellationGrayControlFileList;
    }

    /**
     * 从类路径资源读入灰度控制总清单
     */
    private static String readLicenseConfig(String fileName){

        // Names begin with a slash, so they resolve from the classpath root. A missing resource
        // yields a null stream, the reader constructor then fails, and the catch turns that into a
        // configNotFound KDException.
        try(InputStream in = LicenseGrayConfigHelper.class.getResourceAsStream(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))){
            StringBuilder builder = new StringBuilder();
            String s;
            // Lines are joined with no separator, so both the signature payload and the parsers
            // see the file with its line breaks removed.
            while ((s = reader.readLine()) != null) {
                builder.append(s);
            }
            return  builder.toString() ;
        }catch (Exception e){
            logger.error("读取灰度许可控制清单文件失败，文件名为:"+fileName,e);
            throw new KDException(BosErrorCode.configNotFound,fileName+" not found ");
        }
    }

    /**
     * 灰度解密，解压
     */
    public static byte[] EncryStringToByte(String encry){
        try {
            // Decrypts first and then unzips. Any failure in either step is logged and rethrown
            // unchecked.
            return EncryptUtil.unzipString(EncryptUtil.decryptString(encry));
        }catch (Exception e) {
            logger.error("许可控制清单解密失败",e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 解析灰度控制许可文件
     */
    public static LicenseConfigParseResult parseLicenseGrayControlFile(String fileName){
        // 解析异常时返回失败结果
        try{
            // The steps run in a fixed order: read, verify signature, clear the gray cache,
            // persist. Any exception on the way, including a missing file, a failed signature or a
            // KDException from persistence, becomes a failed result rather than being thrown.
            logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile fileName={}", fileName);

            String fileContent = readLicenseConfig(fileName);
            logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile readLicenseConfig");

            // 验签
            verifySign(fileName, fileContent);
            logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile verifySign");

            // 清除老缓存
            LicenseGrayCache.clearAllGrayFeatureInfo();
            // The cache is emptied before persistence starts, so it stays cleared even when the
            // save below fails and is rolled back.
            logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile clearAllGrayFeatureInfo");

            // 解析并保存灰度特性方案
            parseAndSaveGrayFeatureScheme(fileName, fileContent.getBytes());
        }catch (Exception e){
            logger.error("LicenseGrayConfigHelper.parseLicenseGrayControlFile: Can't parse license configfile,please check!"
                    +e);
            // The exception message becomes the failure reason. For a failed signature this is the
            // localized text naming the file.
            return LicenseConfigParseResult.fail(e.getMessage());
        }

        return LicenseConfigParseResult.success();
    }

    /**
     * 解析并保存灰度特性方案
     *
     */
    private static void parseAndSaveGrayFeatureScheme(String fileName, byte[] xml) throws DocumentException {
        // Collects every row and blacklist entry in memory first, then applies them in a single
        // transaction. Child rows for clouds, apps and entities are deduplicated across the whole
        // file, not per scheme.
        logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile parseAndSaveGrayFeatureScheme");
        InputStream inputStream = new ByteArrayInputStream(xml);
        SAXReader reader = createSafeReader();
        Document doc = reader.read(inputStream);
        Element rootElement = doc.getRootElement();
        Element element = rootElement.element("grayFeatureSchemes");
        // 灰度特性方案
        List<Element> grayFeatureSchemeElements = element.elements("grayFeatureScheme");
        // 主表及子表插入语句
        String insertMainTable =
                "insert into t_lic_grayfeaturescheme (fid,fnumber,fname,fdetailurl,fintroduction,fminversion) " +
                        "values(?,?,?,?,?,?)";
        String insertCloudTable =
                "insert into t_lic_grayfeatschecld (fid,fentryid,fcloudid,fcloudnum,fproduct,fisblack) values(?,?,?,?,?,?)";
        String insertAppTable =
                "insert into t_lic_grayfeatscheapp (fid,fentryid,fappid,fappnum,fproduct,fisblack) values(?,?,?,?,?,?)";
        String insertEntityTable =
                "insert into  t_lic_grayfeatscheobj (fid,fentryid,fappid,fappnum,fentityid,fentitynum,fproduct,fisblack,fonsale) values(?,?,?,?,?,?,?,?,?)";
        // There is one main-table row per grayFeatureScheme element, in document order, each
        // paired with ids[i].
        List<Object[]> insertMainTableParams = new ArrayList<>(grayFeatureSchemeElements.size());
        List<Object[]> insertCloudTableParams = new ArrayList<>();
        List<Object[]> insertAppTableParams = new ArrayList<>();
        List<Object[]> insertEntityTableParams = new ArrayList<>();

        // 灰度特性方案
        long[] ids = ID.genLongIds(grayFeatureSchemeElements.size());
        logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile getModeType start");
        // The product type is computed once and stamped on every child row and every blacklist
        // entry from this file.
        int product = getProductType();
        logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile getModeType end");
        // 云
        List<GrayCloudBLInfo> grayCloudInfos = new ArrayList<>(3);
        // Keyed by cloud number across all schemes, so a cloud gets exactly one row, owned by the
        // first scheme that mentions it. Later mentions can only raise its black flag.
        Map<String, Object[]> cloudNumber2InsertCloudTableParam = new HashMap<>(16);
        Set<String> grayCloudNumbers = new HashSet<>();
        // app
        List<GrayAppBLInfo> grayAppInfos = new ArrayList<>(3);
        Map<String, Object[]> appNumber2InsertAppTableParam = new HashMap<>(16);
        Set<String> grayAppNumbers = new HashSet<>();
        // 功能点
        List<GrayEntityBLInfo> grayEntityInfos = new ArrayList<>(3);
        // Entity numbers are deduplicated across the file. A missing entitynumber counts as a
        // single null key.
        Set<String> entityNumbers = new HashSet<>();
        // 已存在的灰度特性方案id
        Map<String, Long> existGrayFeatureNumber2ID = queryExistGrayFeature();
        // 当前有效的灰度特性方案
        Map<String, Long> validGrayFeatureNumber2ID = queryValidGrayFeatures();
        // 可删除的灰度特性方案id
        List<Object> deleteGrayFeatureIds = new ArrayList<>();
        // 可释放功能点黑名单的灰度特性方案id
        List<Object> releaseBlackFeatureIds = new ArrayList<>();
        logger.info("LicenseGrayConfigHelper.parseLicenseGrayControlFile forEach");
        // The lists below stay empty when the file has no schemes, so the transaction then only
        // logs.
        if (grayFeatureSchemeElements != null && !grayFeatureSchemeElements.isEmpty()) {
            for (int i = 0; i < grayFeatureSchemeElements.size(); i++) {
                // A freshly generated id is used unless a scheme with this number already exists.
                long grayFeatureId = ids[i];
                Element grayFeatureSchemeElement = grayFeatureSchemeElements.get(i);
                String number = grayFeatureSchemeElement.attributeValue("number");
                // A known number reuses its stored id, and that id is queued for deletion so the
                // reinsert replaces the old rows. If the scheme also has an active feature, the id
                // is queued for blacklist release too. Example: F1 stored as 100 with an active
                // feature gives id 100, delete=[100], release=[100].
                if (existGrayFeatureNumber2ID.containsKey(number)) {
                    grayFeatureId = existGrayFeatureNumber2ID.get(number);
                    deleteGrayFeatureIds.add(grayFeatureId);
                    if (validGrayFeatureNumber2ID.containsKey(number)) {
                        releaseBlackFeatureIds.add(grayFeatureId);
                    }
                }
                Object[] param = new Object[6];
                param[0] = grayFeatureId;
                param[1] = number;
                param[2] = grayFeatureSchemeElement.attributeValue("name");
                param[3] = grayFeatureSchemeElement.attributeValue("detailurl");
                param[4] = grayFeatureSchemeElement.attributeValue("introduction");
                param[5] = grayFeatureSchemeElement.attributeValue("minversion");
                insertMainTableParams.add(param);
                // 子表
                List<Element> configEntryElements = grayFeatureSchemeElement.elements("configEntry");
                // 每个配置条目最多需要云、应用、功能点三条子表记录的id
                long[] entryIds = ID.genLongIds(configEntryElements.size() * 3);
                // useEntryId advances only when a child row is actually created. Each entry
                // creates at most three rows, so 3 × entries ids always suffice. Example: two
                // entries sharing a cloud and an app but with different entities use 4 of 6 ids.
                int useEntryId = 0;
                for (int j = 0; j < configEntryElements.size(); j++) {
                    Element configElement = configEntryElements.get(j);
                    // "cloud" or "app" or "entity"
                    String controlType = configElement.attributeValue("controltype");
                    // 云
                    String cloudNumber = configElement.attributeValue("cloudnumber");
                    String cloudID = configElement.attributeValue("cloudid");
                    if (!cloudNumber2InsertCloudTableParam.containsKey(cloudNumber)) {
                        Object[] insertCloudTableParam = new Object[6];
                        insertCloudTableParam[0] = grayFeatureId;
                        insertCloudTableParam[1] = entryIds[useEntryId++];
                        insertCloudTableParam[2] = configElement.attributeValue("cloudid");
                        insertCloudTableParam[3] = cloudNumber;
                        insertCloudTableParam[4] = product;
                        // The flag is 1 only when this first-seen entry is itself
                        // cloud-controlled.
                        insertCloudTableParam[5] = "cloud".equals(controlType)?"1" : "0";
                        insertCloudTableParams.add(insertCloudTableParam);
                        cloudNumber2InsertCloudTableParam.put(cloudNumber, insertCloudTableParam);
                    } else {
                        // 更新黑名单
                        Object[] insertCloudTableParam = cloudNumber2InsertCloudTableParam.get(cloudNumber);
                        if ("cloud".equals(controlType)) {
                            // A later cloud-controlled entry raises the flag to 1 on the existing
                            // row, even when that row was created under an earlier scheme's id. A
                            // flag is never lowered back to 0.
                            insertCloudTableParam[5] = "1";
                        }
                    }
                    // HashSet.add is true only on first insertion, so each cloud number adds one
                    // blacklist entry, carrying the cloudid of its first cloud-controlled entry.
                    if ("cloud".equals(controlType) && grayCloudNumbers.add(cloudNumber)) {
                        GrayCloudBLInfo grayCloudBLInfo = new GrayCloudBLInfo(cloudNumber, product);
                        grayCloudBLInfo.setId(cloudID);
                        grayCloudInfos.add(grayCloudBLInfo);
                    }

                    String appNumber = configElement.attributeValue("appnumber");
                    String appID = configElement.attributeValue("appid");
                    // Apps follow the same first-row-wins and flag-raising rules as clouds, keyed
                    // by app number across the whole file.
                    if (!appNumber2InsertAppTableParam.containsKey(appNumber)) {
                        Object[] insertAppTableParam = new Object[6];
                        insertAppTableParam[0] = grayFeatureId;
                        insertAppTableParam[1] = entryIds[useEntryId++];
                        insertAppTableParam[2] = configElement.attributeValue("appid");
                        insertAppTableParam[3] = configElement.attributeValue("appnumber");
                        insertAppTableParam[4] = product;
                        insertAppTableParam[5] =  "app".equals(controlType)? "1" : "0";
                        insertAppTableParams.add(insertAppTableParam);
                        appNumber2InsertAppTableParam.put(appNumber, insertAppTableParam);
                    } else {
                        Object[] insertAppTableParam = appNumber2InsertAppTableParam.get(appNumber);
                        if ("app".equals(controlType)) {
                            insertAppTableParam[5] = "1";
                        }
                    }
                    // Each app number adds at most one blacklist entry, using the appid of its
                    // first app-controlled entry.
                    if ("app".equals(controlType) && grayAppNumbers.add(appNumber)) {
                        GrayAppBLInfo grayAppBLInfo = new GrayAppBLInfo(appNumber, product);
                        grayAppBLInfo.setId(appID);
                        grayAppInfos.add(grayAppBLInfo);
                    }

                    // Unlike clouds and apps, a repeated entity neither creates a row nor changes
                    // the first row's flag. It is blacklisted only if its first occurrence is
                    // entity-controlled.
                    if (entityNumbers.add(configElement.attributeValue("entitynumber"))) {
                        Object[] insertEntityTableParam = new Object[9];
                        insertEntityTableParam[0] = grayFeatureId;
                        insertEntityTableParam[1] = entryIds[useEntryId++];
                        insertEntityTableParam[2] = configElement.attributeValue("appid");
                        insertEntityTableParam[3] = configElement.attributeValue("appnumber");
                        insertEntityTableParam[4] = configElement.attributeValue("entitynumber");
                        // Both the entity id column and the entity number column receive the
                        // entitynumber attribute.
                        insertEntityTableParam[5] = configElement.attributeValue("entitynumber");
                        insertEntityTableParam[6] = product;
                        insertEntityTableParam[7] = "entity".equals(controlType) ? "1" : "0";
                        // parseBoolean is true only for "true" in any letter case, so a missing or
                        // other value stores 0.
                        insertEntityTableParam[8] = Boolean.parseBoolean(configElement.attributeValue("onsale")) ? "1" : "0";
                        insertEntityTableParams.add(insertEntityTableParam);
                        // 灰度特性方案中的功能点，自动添加黑名单
                        if ("entity".equals(controlType)) {
                            GrayEntityBLInfo grayEntityBLInfo = new GrayEntityBLInfo(configElement.attributeValue("entitynumber"), product
                                    , configElement.attributeValue("appnumber"));
                            grayEntityBLInfo.setId(configElement.attributeValue("entitynumber"));
                            grayEntityInfos.add(grayEntityBLInfo);
                        }
                    }
                }
            }
        }

        // 执行sql，同一个业务流程放在一个事务
        try (TXHandle h = TX.requiresNew()){
            // Deletes, inserts, blacklist saves and the release all share one new transaction, so
            // a failure in any step undoes all of them.
            try {
                logger.info(
                        "LicenseGrayConfigHelper#parseAndSaveGrayFeatureScheme:insertMainTableParams={},insertCloudTableParams={},insertAppTableParams={},insertEntityTableParams={},grayCloudInfos={},grayAppInfos={},grayEntityInfos={},deleteGrayFeatureParams={}",
                        JSONObject.toJSONString(insertMainTableParams),
                        JSONObject.toJSONString(insertCloudTableParams),
                        JSONObject.toJSONString(insertAppTableParams),
                        JSONObject.toJSONString(insertEntityTableParams),
                        JSONObject.toJSONString(grayCloudInfos),
                        JSONObject.toJSONString(grayAppInfos),
                        JSONObject.toJSONString(grayEntityInfos),
                        JSONObject.toJSONString(deleteGrayFeatureIds)
                );

                // 根据灰度方案id删除黑名单及旧的灰度特性
                if (deleteGrayFeatureIds.size() > 0) {
                    // beforeSaveGrayFeature hands the reused ids to the deletion helpers before
                    // the same ids are inserted again, so the new rows replace the old ones
                    // instead of sitting beside them.
                    beforeSaveGrayFeature(deleteGrayFeatureIds);
                }
                if (insertMainTableParams.size() > 0) {
                    // Each batch runs only when it has rows. The main table is written before its
                    // child tables.
                    DB.executeBatch(DBRoute.basedata, insertMainTable, insertMainTableParams);
                }
                if (insertCloudTableParams.size() > 0) {
                    DB.executeBatch(DBRoute.basedata, insertCloudTable, insertCloudTableParams);
                }
                if (insertAppTableParams.size() > 0) {
                    DB.executeBatch(DBRoute.basedata, insertAppTable, insertAppTableParams);
                }
                if (insertEntityTableParams.size() > 0) {
                    DB.executeBatch(DBRoute.basedata, insertEntityTable, insertEntityTableParams);
                }
                // 新建立的灰度控制清单中的诸如黑名单，系统会自动添加至功能点黑名单中 不需要进行鉴权
                if (grayCloudInfos.size() > 0) {
                    GrayBlackListServiceHelper.saveCloudBlackListNoCheck(grayCloudInfos);
                }
                if (grayAppInfos.size() > 0) {
                    GrayBlackListServiceHelper.saveAppBlackListNoCheck(grayAppInfos);
                }
                if (grayEntityInfos.size() > 0) {
                    GrayBlackListServiceHelper.saveEntityBlackListNoCheck(grayEntityInfos);
                }

                if (releaseBlackFeatureIds.size() > 0) {
                    // Runs last, after the new blacklists are saved, and only for reused ids of
                    // schemes that had an active feature.
                    afterSaveGrayFeature(releaseBlackFeatureIds);
                }
            } catch (Exception e) {
                logger.error("灰度特性方案解析失败。", e);
                // The rollback mark must be set before throwing so that closing the handle
                // discards the whole transaction. The KDException names the file and reaches
                // parseLicenseGrayControlFile as a failed result.
                h.markRollback();
                throw new KDException(BosErrorCode.configParseException, String.format(ResManager.loadKDString("文件“%s”解析灰度特性方案失败。"
                , "LicenseGrayConfigHelper_1", "bos-license-business", new Object[0]), fileName));
            }
        }
    }

    /**
     * 释放当前有效的灰度特性方案的黑名单
     * @param releaseBlackFeatureIds 当前有效的已存在灰度特性方案id
     */
    private static void afterSaveGrayFeature(List<Object> releaseBlackFeatureIds) {
        // Does nothing for an empty list, removing blacklist rows only for schemes that had an
        // active feature.
        if (CollectionUtils.isNotEmpty(releaseBlackFeatureIds)) {
            UpdateGrayBlackList updateGrayBlackList = new UpdateGrayBlackList();
            updateGrayBlackList.deleteBlackListByFeatureIds(releaseBlackFeatureIds);
        }
    }

    /**
     * 灰度特性方案保存前，需要更新黑名单
     * @param deleteGrayFeatureIds 需要删除的灰度特性方案id
     */
    private static void beforeSaveGrayFeature(List<Object> deleteGrayFeatureIds) {
        // 根据灰度方案id删除灰度特性黑名单
        UpdateGrayBlackList updateGrayBlackList = new UpdateGrayBlackList();
        // Blacklist rows are removed before the feature rows for the same scheme ids.
        updateGrayBlackList.deleteBlackListByFeatureIds(deleteGrayFeatureIds);
        // 删除灰度特性
        UpdateGrayFeature updateGrayFeature = new UpdateGrayFeature();
        updateGrayFeature.deleteGrayFeatureByIds(deleteGrayFeatureIds);
    }

    /**
     * 查询已存在的灰度特性方案
     * @return 已存在的灰度特性方案key:number,value:id
     */
    private static Map<String, Long> queryExistGrayFeature() {
        Map<String, Long> existGrayFeatureNumber2ID = new HashMap<>(16);
        // Reads every stored scheme. If two rows share a number, the one read last wins.
        DB.query(DBRoute.basedata, "select fid,fnumber from t_lic_grayfeaturescheme", resultSet -> {
            while (resultSet.next()) {
                existGrayFeatureNumber2ID.put(resultSet.getString("fnumber"), resultSet.getLong("fid"));
            }
            return null;
        });
        return existGrayFeatureNumber2ID;
    }

    /**
     * 查询当前有效灰度特性方案
     * @return 当前有效灰度特性方案，key:number,value:id
     */
    private static Map<String, Long> queryValidGrayFeatures() {
        // Keeps only features with status '10' and keys them by scheme number with the scheme's
        // own id (b.fid), so the values line up with queryExistGrayFeature.
        return DB.query(DBRoute.basedata, "select a.fbegindate,a.fenddate,a.fstatus,b.fnumber,b.fid " +
                "from t_lic_grayfeature a " +
                "inner join t_lic_grayfeaturescheme b on a.fschemeid = b.fid " +
                "where a.fstatus = '10';", resultSet -> {
                    Map<String, Long> validGrayFeatures = new HashMap<>(16);
                    while (resultSet.next()) {
                        validGrayFeatures.put(resultSet.getString("fnumber"), resultSet.getLong("fid"));
                    }
                    return validGrayFeatures;
        });
    }

    /**
     * 查询产品类型
     * @return 产品类型
     */
    private static int getProductType() {
        // Returns 2 whenever the enablemultiorg parameter loads as non-null. A load failure is
        // only logged and falls through to the license-table check.
        Object enableMultiOrg = null;
        try {
            enableMultiOrg =
                    SystemParamServiceHelper.loadPublicParameterFromCache("enablemultiorg");
        } catch (Exception e) {
            logger.warn("获取‘启用多组织’参数异常。", e);
        }
        if (enableMultiOrg != null) {
            return 2;
        } else {
            String sql = "select fprodid from t_lic_license;";
            // Returns 2 on the first license row whose product id equals either listed value. With
            // no rows or no match, it returns 1.
            return DB.query(DBRoute.base, sql, resultSet -> {
                while (resultSet.next()) {
                    String prodID = resultSet.getString("fprodid");
                    if ("2D3=SA5XL/93".equals(prodID) || "2D3=SA5XL/92".equals(prodID)) {
                        return 2;
                    }
                }
                return 1;
            });
        }
    }
}
