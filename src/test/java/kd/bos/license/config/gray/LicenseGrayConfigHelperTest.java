/*
 * Exercises LicenseGrayConfigHelper, mostly its private static methods through reflection via
 * call, against the tables those methods write. Each test starts with empty scheme, feature,
 * license and blacklist tables and with the mode and multi-org properties cleared, so no test sees
 * another's rows or settings. Query results are compared as lists of comma-joined row strings
 * built by rows.
 */
package kd.bos.license.config.gray;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.license.api.LicenseConfigParseResult;
import kd.bos.license.exception.InvalidSignException;
import kd.bos.license.service.ILicenseGrayService;
import kd.bos.license.service.LicenseGrayServiceImpl;
import kd.bos.license.util.EncryptUtil;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LicenseGrayConfigHelperTest {

    // 两个方案共用云c1：s1按云、应用控制，s2按功能点控制
    private static final String LIST = "<licenseGrayControl><grayFeatureSchemes>"
            + "<grayFeatureScheme number='s1' name='S1'>"
            + "<configEntry cloudid='c1id' cloudnumber='c1' appid='a1id' appnumber='a1' entitynumber='e1' controltype='cloud'/>"
            + "<configEntry cloudid='c1id' cloudnumber='c1' appid='a2id' appnumber='a2' entitynumber='e2' controltype='app'/>"
            + "</grayFeatureScheme><grayFeatureScheme number='s2' name='S2'>"
            + "<configEntry cloudid='c1id' cloudnumber='c1' appid='a3id' appnumber='a3' entitynumber='e3' controltype='entity' onsale='TRUE'/>"
            + "</grayFeatureScheme></grayFeatureSchemes></licenseGrayControl>";

    @BeforeEach
    void clean() {
        // Child tables and blacklist are emptied too because one parse writes all of them;
        // t_lic_license feeds getProductType.
        for (String table : asList("t_lic_grayfeaturescheme", "t_lic_grayfeatschecld", "t_lic_grayfeatscheapp",
                "t_lic_grayfeatscheobj", "t_lic_grayfeature", "t_lic_license", "t_gray_blacklist")) {
            update("delete from " + table);
        }
        // Both settings are read from system properties, which would otherwise carry over between
        // tests in the same JVM.
        System.clearProperty("kd.license.modetype");
        System.clearProperty("kd.param.enablemultiorg");
    }

    @Test
    void grayConfigMapsEntityToFeatureOfItsLastScheme() throws Exception {
        // Expected result traced: ' f1 ' and ' e1 ' are trimmed, giving e1→f1. e2 first maps to
        // f1, then to f2 from the later scheme, so the last scheme wins. The blank entity is
        // skipped, and every entry under the blank scheme number (e3) is dropped.
        String xml = "<r><grayFeatureSchemes>"
                + "<grayFeatureScheme number=' f1 '><configEntry entitynumber=' e1 '/><configEntry entitynumber='e2'/>"
                + "<configEntry entitynumber=' '/></grayFeatureScheme>"
                + "<grayFeatureScheme number=' '><configEntry entitynumber='e3'/></grayFeatureScheme>"
                + "<grayFeatureScheme number='f2'><configEntry entitynumber='e2'/></grayFeatureScheme>"
                + "</grayFeatureSchemes></r>";
        Map<String, String> map = new HashMap<>();
        call("getAppAndObjFromXml", xml.getBytes(UTF_8), map, "test");
        Map<String, String> expected = new HashMap<>();
        expected.put("e1", "f1");
        expected.put("e2", "f2");
        assertEquals(expected, map);
    }

    @Test
    void signCheckSkipsUnverifiableListAndRejectsMalformedSign() throws Exception {
        // /licenseGrayControl.config 的签名是Base64但验签失败：跳过该文件
        assertEquals(emptyMap(), LicenseGrayConfigHelper.getLicenseGrayConfigImpl());
        // 模式2、4只读 /licenseGrayControl_galaxy.config，其签名不是Base64
        for (String mode : asList("2", "4")) {
            System.setProperty("kd.license.modetype", mode);
            // Unlike the default list, a non-Base64 signature is not skipped: InvalidSignException
            // escapes getLicenseGrayConfigImpl.
            assertThrows(InvalidSignException.class, LicenseGrayConfigHelper::getLicenseGrayConfigImpl);
        }
    }

    @Test
    void grayConfigGoesThroughRegisteredService() {
        DispatchServiceHelper.registerService("basedata", "ILicenseGrayService", new LicenseGrayServiceImpl());
        assertEquals(emptyMap(), LicenseGrayConfigHelper.getLicenseGrayConfig());
        System.setProperty("kd.license.modetype", "2");
        // Going through the dispatcher, the checked InvalidSignException arrives wrapped in a
        // RuntimeException and is seen only as its cause.
        RuntimeException e = assertThrows(RuntimeException.class, LicenseGrayConfigHelper::getLicenseGrayConfig);
        assertInstanceOf(InvalidSignException.class, e.getCause());
        // With a service returning null the helper returns null too, so it passes on the
        // registered service's answer rather than an earlier result.
        DispatchServiceHelper.registerService("basedata", "ILicenseGrayService", (ILicenseGrayService) () -> null);
        assertNull(LicenseGrayConfigHelper.getLicenseGrayConfig());
    }

    @Test
    void parseSavesSchemesAndBlackList() throws Exception {
        // Parses unencrypted list bytes; the first argument is the file name that error messages
        // carry.
        call("parseAndSaveGrayFeatureScheme", "list", LIST.getBytes(UTF_8));
        // Later asserts expect fproduct 1, the product type given with default properties and an
        // empty t_lic_license.
        assertEquals(asList("s1,S1", "s2,S2"), rows("select fnumber, fname from t_lic_grayfeaturescheme order by fnumber"));
        // 共用的云只有一行，挂在第一个方案下
        assertEquals(asList("s1,c1,1,1"), rows("select s.fnumber, c.fcloudnum, c.fproduct, c.fisblack"
                + " from t_lic_grayfeatschecld c join t_lic_grayfeaturescheme s on s.fid = c.fid"));
        // An app is black only when its entry's controltype is app (a2); a1 under a
        // cloud-controlled entry and a3 stay 0.
        assertEquals(asList("s1,a1,0", "s1,a2,1", "s2,a3,0"), rows("select s.fnumber, a.fappnum, a.fisblack"
                + " from t_lic_grayfeatscheapp a join t_lic_grayfeaturescheme s on s.fid = a.fid order by a.fappnum"));
        // fentityid equals the entity number; only the entity-controlled e3 is black, and
        // onsale='TRUE' gives fonsale 1.
        assertEquals(asList("s1,e1,e1,0,0", "s1,e2,e2,0,0", "s2,e3,e3,1,1"), rows("select s.fnumber, o.fentityid,"
                + " o.fentitynum, o.fisblack, o.fonsale from t_lic_grayfeatscheobj o"
                + " join t_lic_grayfeaturescheme s on s.fid = o.fid order by o.fentitynum"));
        // The blacklist holds each item whose controltype names its level: cloud c1 and app a2
        // with their ids and no app number, and entity e3 with its number as id and app a3.
        assertEquals(asList("app,a2id,a2,null", "cloud,c1id,c1,null", "entity,e3,e3,a3"), blackList());
    }

    @Test
    void reloadKeepsIdsAndReleasesBlackListOfValidSchemes() throws Exception {
        call("parseAndSaveGrayFeatureScheme", "list", LIST.getBytes(UTF_8));
        List<String> schemes = rows("select fnumber, fid from t_lic_grayfeaturescheme order by fnumber");
        // Gives only s1 a t_lic_grayfeature row with status 10, so the reload treats s1 and s2
        // differently.
        update("insert into t_lic_grayfeature (fschemeid, fstatus) select fid, '10' from t_lic_grayfeaturescheme"
                + " where fnumber = 's1'");
        call("parseAndSaveGrayFeatureScheme", "list", LIST.getBytes(UTF_8));
        // Reparsing the same list reuses the scheme ids matched by number instead of adding rows.
        assertEquals(schemes, rows("select fnumber, fid from t_lic_grayfeaturescheme order by fnumber"));
        // s1's cloud c1 and app a2 leave the blacklist on reload; s2, with no feature row, keeps
        // e3.
        assertEquals(asList("entity,e3,e3,a3"), blackList());
    }

    @Test
    void failureInsideTransactionLeavesNothingBehind() throws Exception {
        call("parseAndSaveGrayFeatureScheme", "list", LIST.getBytes(UTF_8));
        String entities = "select fid, fentitynum from t_lic_grayfeatscheobj order by fentitynum";
        List<String> before = rows(entities);
        // 功能点编号超出列长，在保存的后段失败
        String tooLong = LIST.replace("entitynumber='e3'", "entitynumber='" + String.join("", Collections.nCopies(101, "x")) + "'");
        // The error message names the file that failed.
        KDException e = assertThrows(KDException.class,
                () -> call("parseAndSaveGrayFeatureScheme", "broken.config", tooLong.getBytes(UTF_8)));
        assertTrue(e.getMessage().contains("broken.config"));
        // Entity rows keep their old fids, so every earlier write of the failed parse was rolled
        // back, not just the failing insert.
        assertEquals(before, rows(entities));
        // The blacklist is unchanged as well, so its writes share the parse's transaction.
        assertEquals(asList("app,a2id,a2,null", "cloud,c1id,c1,null", "entity,e3,e3,a3"), blackList());
    }

    @Test
    void parseRefusesMissingAndUnverifiedLists() {
        // A missing resource and the default list whose signature fails both give a failed result
        // naming the file, not an exception.
        for (String fileName : asList("/missing.config", "/licenseGrayControl.config")) {
            LicenseConfigParseResult result = LicenseGrayConfigHelper.parseLicenseGrayControlFile(fileName);
            assertFalse(result.isSuccess());
            assertTrue(result.getMessage().contains(fileName), result.getMessage());
        }
        // Neither attempt wrote a scheme.
        assertEquals(asList(), rows("select fid from t_lic_grayfeaturescheme"));
    }

    @Test
    void productTypeIsTwoForMultiOrgOrListedProduct() throws Exception {
        // With no property and no license row the type is 1.
        assertEquals(1, call("getProductType"));
        // An enablemultiorg value of false raises the type to 2.
        System.setProperty("kd.param.enablemultiorg", "false");
        assertEquals(2, call("getProductType"));
        System.clearProperty("kd.param.enablemultiorg");
        // A license row with this product id also gives 2, independent of the property.
        update("insert into t_lic_license (fprodid) values ('2D3=SA5XL/92')");
        assertEquals(2, call("getProductType"));
    }

    @Test
    void decryptUnzipsEncryptedList() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write(LIST.getBytes(UTF_8));
        }
        // Reads the private key by reflection so the test encrypts with exactly the bytes the
        // helper decrypts with.
        Field key = EncryptUtil.class.getDeclaredField("AES_KEY");
        key.setAccessible(true);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((byte[]) key.get(null), "AES"));
        // Builds input in the order EncryStringToByte undoes: gzip, then AES, then Base64.
        String text = Base64.getEncoder().encodeToString(cipher.doFinal(zipped.toByteArray()));
        assertArrayEquals(LIST.getBytes(UTF_8), LicenseGrayConfigHelper.EncryStringToByte(text));
        // Text not produced by that chain must fail with an unchecked exception.
        assertThrows(RuntimeException.class, () -> LicenseGrayConfigHelper.EncryStringToByte("bm90IGEgbGlzdA=="));
    }

    /**
     * Invokes the first declared method with this name, whatever its parameters, on no instance,
     * so only static methods work. It unwraps InvocationTargetException so tests can assert the
     * helper's own exception type.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method method : LicenseGrayConfigHelper.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    return method.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static List<String> blackList() {
        return rows("select ftype, fid, fnumber, fappnum from t_gray_blacklist order by ftype, fnumber");
    }

    /**
     * Each row becomes its columns joined by commas, with SQL null written as null by
     * String.valueOf and append.
     */
    private static List<String> rows(String sql) {
        return DB.query(DBRoute.basedata, sql, resultSet -> {
            List<String> rows = new ArrayList<>();
            while (resultSet.next()) {
                StringBuilder row = new StringBuilder(String.valueOf(resultSet.getObject(1)));
                for (int i = 2; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    row.append(',').append(resultSet.getObject(i));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }

    private static void update(String sql) {
        // Runs a statement with no parameters as a batch holding one empty parameter set.
        DB.executeBatch(DBRoute.basedata, sql, singletonList(new Object[0]));
    }
}
