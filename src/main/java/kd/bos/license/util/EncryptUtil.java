/*
 * Key lookup and decoding steps for encrypted license lists. decryptString turns Base64 text into
 * bytes by AES/ECB decryption with the module key, and unzipString gunzips the result. Together
 * they undo a list that was gzipped, encrypted and Base64-encoded, in that order. getKey returns
 * null for every name.
 */
package kd.bos.license.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 许可加解密工具
 */
public class EncryptUtil {

    // 加密控制清单所用的本模块AES密钥（AES/ECB/PKCS5Padding）
    private static final byte[] AES_KEY = "LicGrayCtrl@2026".getBytes(StandardCharsets.UTF_8);

    /**
     * 按名称取密钥。灰度许可控制清单的验签公钥属于清单签发方，不在本源码中，
     * 这里不持有任何这样的密钥，返回 null，因此所有清单都验签失败。
     */
    public static String getKey(String name) {
        return null;
    }

    /**
     * 解密：Base64文本经AES解密为字节
     */
    public static byte[] decryptString(String encry) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY, "AES"));
        // Decoding runs first, so text that is not Base64 throws IllegalArgumentException; wrong
        // or corrupt ciphertext usually fails the padding check in doFinal.
        return cipher.doFinal(Base64.getDecoder().decode(encry));
    }

    /**
     * 解压：gzip字节还原为清单内容
     */
    public static byte[] unzipString(byte[] zipped) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read on a non-empty buffer returns at least one byte or -1, so the loop ends only at
            // end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
