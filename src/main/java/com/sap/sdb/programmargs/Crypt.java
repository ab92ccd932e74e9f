package com.sap.sdb.programmargs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption of short texts keyed by a password. The cipher comes from the security
 * provider named by its class (e.g. com.sun.crypto.provider.SunJCE) or by its name (SunJCE).
 * Encrypted texts are hex strings. Without a provider, SunJCE is used.
 */
public class Crypt {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final String DEFAULT_PROVIDER = "com.sun.crypto.provider.SunJCE";

    private final Cipher m_encrypt;
    private final Cipher m_decrypt;

    public Crypt(String key, String provider) throws Exception {
        Provider prov = findProvider(provider == null ? DEFAULT_PROVIDER : provider);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        SecretKeySpec keySpec = new SecretKeySpec(digest, 0, 16, "AES");
        m_encrypt = Cipher.getInstance(TRANSFORMATION, prov);
        m_encrypt.init(Cipher.ENCRYPT_MODE, keySpec);
        m_decrypt = Cipher.getInstance(TRANSFORMATION, prov);
        m_decrypt.init(Cipher.DECRYPT_MODE, keySpec);
    }

    public String crypt(String text) throws Exception {
        return Convert.bytesToHexStr(m_encrypt.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String text) throws Exception {
        return new String(m_decrypt.doFinal(Convert.hexStrToBytes(text)), StandardCharsets.UTF_8);
    }

    private static Provider findProvider(String provider) throws Exception {
        Provider[] installed = Security.getProviders();
        for (int i = 0; i < installed.length; i++) {
            if (installed[i].getClass().getName().equals(provider) || installed[i].getName().equals(provider))
                return installed[i];
        }
        return (Provider) Class.forName(provider).getDeclaredConstructor().newInstance();
    }
}
