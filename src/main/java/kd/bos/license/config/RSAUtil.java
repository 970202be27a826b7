/*
 * Hashing and signature checks for license text. getSHA256Checksum gives the SHA-256 of the text's
 * UTF-8 bytes as 64 lowercase hex digits. verify throws for a signature that is blank or not
 * Base64. It returns false for a missing or malformed key or a failed check, so callers can tell a
 * corrupt signature from an unverifiable one.
 */
package kd.bos.license.config;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.exception.InvalidSignException;

/**
 * RSA签名与摘要工具
 */
public class RSAUtil {

    /**
     * 文本UTF-8字节的SHA-256摘要，小写十六进制
     */
    public static String getSHA256Checksum(String text) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        // %064x pads with leading zeros, which BigInteger would otherwise drop, e.g. a digest
        // starting with byte 0x00 would print only 62 digits; signum 1 keeps a high first bit from
        // making the value negative.
        return String.format("%064x", new BigInteger(1, digest));
    }

    /**
     * 以Base64(X.509)公钥按SHA256withRSA验证Base64签名
     * @return 验签通过为true；不通过或没有公钥为false
     * @throws InvalidSignException 签名为空或不是Base64
     */
    public static boolean verify(String data, String publicKey, String sign) throws InvalidSignException {
        if (StringUtils.isBlank(sign)) {
            throw new InvalidSignException("签名为空。");
        }
        byte[] signBytes;
        try {
            signBytes = Base64.getDecoder().decode(sign);
        } catch (IllegalArgumentException e) {
            throw new InvalidSignException("签名不是Base64格式。");
        }
        // Checked only after the signature is decoded, so a bad signature is reported by exception
        // even when no key is available.
        if (StringUtils.isBlank(publicKey)) {
            return false;
        }
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return signature.verify(signBytes);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }
}
