/*
 * Checked exception from RSAUtil.verify for a blank or non-Base64 signature.
 */
package kd.bos.license.exception;

/**
 * 签名无效：为空或不是Base64
 */
public class InvalidSignException extends Exception {

    public InvalidSignException(String message) {
        super(message);
    }
}
