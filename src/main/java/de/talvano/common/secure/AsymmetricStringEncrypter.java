/*
 * Recovers a plain-text string from Base64 text by RSA-decrypting it with a public key held in the
 * code, so it can only read data produced with the matching private key. Loading the class
 * registers the BouncyCastle provider first, because decrypt asks for its cipher from provider
 * "BC" by name. Every failure is logged and turned into a null result, so callers test the result
 * instead of catching exceptions.
 */
package de.talvano.common.secure;

import de.talvano.common.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class AsymmetricStringEncrypter {

    private static final Logger LOG = Logger.getLogger(AsymmetricStringEncrypter.class);

    /**
     * Registers the BouncyCastle provider when this class is loaded.
     */
    static {
        Security.addProvider(new BouncyCastleProvider());
    }

    public static String decrypt(String encrypted) {
        try {
            // The key is a DER-encoded X.509 public key structure in Base64, decoded and parsed
            // again on every call.
            byte[] derPublicKeyBytes = Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCW0smghr6iNR2XXBm6zyDi2kMpn7lxkmMXC1CqbhFHtXzPI63pQrsHhOZWTd2Xkc3B7OiBhNEMAgs30L9rHvQ+G7B4ilYy83sUh3gIH0qzjbJcnDHuzlwvT2OTh0U130AUzTIauhwQx+JL3IGYH0DVHIARf7+vT0iF862eiYjp7wIDAQAB");
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey key = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(derPublicKeyBytes));

            // Naming "BC" throws NoSuchProviderException unless the static block above has
            // registered the provider.
            Cipher cipher = Cipher.getInstance("RSA", "BC");
            cipher.init(Cipher.DECRYPT_MODE, key);

            // Text that is not valid Base64 fails here and ends in the catch below.
            byte[] encryptedBytes = Base64.decode(encrypted);

            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            return new String(decryptedBytes, "UTF8");
        } catch (IllegalArgumentException
                | ArrayIndexOutOfBoundsException
                | NoSuchProviderException
                | BadPaddingException
                | NoSuchAlgorithmException
                | IOException
                | IllegalBlockSizeException
                | InvalidKeyException
                | NoSuchPaddingException
                | InvalidKeySpecException e) {
            LOG.error("Error while decrypting", e);
            // Null stands for any failure: bad Base64, wrong padding, wrong length or a missing
            // algorithm.
            return null;
        }
    }

}
