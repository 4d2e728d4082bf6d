/*
 * Signs UTF-8 content with SHA1withRSA using an RSA private key given as PKCS#8 Base64, and
 * returns the signature as unwrapped Base64.
 */
package com.belnedor.sdk.alipay;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class SignUtils {

	/**
	 * SHA1withRSA 签名，私钥为 PKCS#8 的 Base64；私钥无法读取时返回空串
	 */
	public static String sign(String content, String privateKey) {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA")
					.generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP keeps the signature on one line; any failure below, including null content,
			// gives an empty string instead of an exception.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			return "";
		}
	}
}
