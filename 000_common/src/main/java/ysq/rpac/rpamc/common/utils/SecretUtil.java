/*
 * Decrypts stored asset passwords. The base64 text is trimmed and decoded, then DES-decrypted with
 * a key built from the fixed constant, and the plain bytes are read back as UTF-8.
 */
package ysq.rpac.rpamc.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import kd.bos.exception.KDException;

/**
 * 资产密码加解密工具。
 * 密码以 DES/ECB/PKCS5Padding 加密后 base64 存放；密钥为 {@link #DEFAULT_KEY}（UTF-8 前 8 字节有效）。
 */
public class SecretUtil {

    /** 默认密钥 */
    public static final String DEFAULT_KEY = "ysq-rpac";

    /**
     * 解密存放的密码
     * @param cipherText base64 密文
     * @return 明文，无法解密时抛出 KDException
     */
    public static String desDecrypt(String cipherText) {
        try {
            byte[] key = DEFAULT_KEY.getBytes(StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key)));
            return new String(cipher.doFinal(Base64.getDecoder().decode(cipherText.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure is rethrown as KDException with the original message, so callers
            // handle one exception type. This covers null input, bad base64, bad padding and a
            // wrong key.
            throw new KDException("密码解密失败：" + e.getMessage());
        }
    }
}
