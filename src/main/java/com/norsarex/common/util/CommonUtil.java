/*
 * Holds a shared date format and builds the signature used for key-based login.
 */
package com.norsarex.common.util;

import org.apache.commons.codec.binary.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;

/**
 * 公共工具
 */
public class CommonUtil {
    /**
     * A single public formatter for the pattern yyyy-MM-dd HH:mm:ss; because it is not final,
     * reassigning it changes the format for every user of CommonUtil.sdf.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * 密钥登录签名：用私钥以 SHA256withRSA 对 name + timestamp 签名，网关用帐号的公钥验签
     *
     * @param name       帐号
     * @param timestamp  时间戳
     * @param privateKey Base64 编码的 PKCS#8 私钥
     * @return Base64 编码的签名
     */
    public static String createSignature(String name, String timestamp, String privateKey) {
        try {
            // The key must be PKCS#8 bytes encoded in Base64, and RSA is the only key type
            // accepted here.
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            // name and timestamp are joined with no separator, so "demo" and "123" sign the UTF-8
            // bytes of "demo123".
            signature.update((name + timestamp).getBytes("UTF-8"));
            return Base64.encodeBase64String(signature.sign());
        } catch (Exception e) {
            // Any exception inside the try, such as one from a malformed key or a missing
            // algorithm, becomes an unchecked IllegalArgumentException that keeps the cause.
            throw new IllegalArgumentException("Create signature failed", e);
        }
    }
}
