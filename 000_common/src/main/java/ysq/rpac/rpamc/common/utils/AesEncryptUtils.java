package ysq.rpac.rpamc.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密工具
 */
public class AesEncryptUtils {

    /**
     * AES/ECB/PKCS7Padding 解密（Java 中即 PKCS5Padding）
     * @param cipherText base64 密文
     * @param key 密钥文本，其 UTF-8 字节须为 16、24 或 32 字节，否则抛出异常
     * @return 明文
     * @throws Exception 密钥或密文不合法
     */
    public static String aes256ECBPkcs7PaddingDecrypt(String cipherText, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(cipherText.trim()));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
