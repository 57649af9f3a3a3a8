/*
 * Encrypts and decrypts strings with Triple DES (DESede) under a key held in the class, exchanging
 * ciphertext as Base64 text. The static block builds one shared encrypting and one decrypting
 * cipher from the key bytes, and every call reuses them. Both methods return their input unchanged
 * when the cipher step fails, so the result alone does not show whether a string was transformed.
 * Setup errors are printed, not rethrown, so the class still loads but the cipher fields may stay
 * null.
 */
package de.talvano.common.secure;

import de.talvano.common.Base64;
import de.talvano.common.Stuff;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.log4j.Logger;

public class StringEncrypter {
    private static final Logger LOG = Logger.getLogger(StringEncrypter.class);

    /**
     * Changing this value makes strings encrypted under the old key come back unchanged from
     * decrypt.
     */
    private static final String key = "PLACEHOLDER_ENCRYPTION_KEY_AT_LEAST_24_CHARS";
    private static KeySpec keySpec;
    private static SecretKeyFactory keyFactory;
    private static Cipher enCrypter, deCrypter;

    static {
        try {
            final String uKey = key.trim();
            // DESedeKeySpec uses the first 24 bytes of the key; UTF-8 never gives fewer bytes than
            // characters, so 24 characters are enough.
            if (uKey.length() < 24)
                throw new IllegalArgumentException("encryption key was less than 24 characters");
            try {
                byte[] key_bytes = key.getBytes("UTF8");
                keySpec = new DESedeKeySpec(key_bytes);
                keyFactory = SecretKeyFactory.getInstance("DESede");

                enCrypter = Cipher.getInstance("DESede");
                deCrypter = Cipher.getInstance("DESede");
                // This local key shadows the static string field of the same name.
                SecretKey key = keyFactory.generateSecret(keySpec);

                enCrypter.init(Cipher.ENCRYPT_MODE, key);
                deCrypter.init(Cipher.DECRYPT_MODE, key);
            }
            catch (InvalidKeyException ike) {
                // Each checked setup exception is wrapped so that the single outer catch handles
                // them all.
                throw new EncryptionException(ike);
            }
            catch (UnsupportedEncodingException uee) {
                throw new EncryptionException(uee);
            }
            catch (NoSuchAlgorithmException nsae) {
                throw new EncryptionException(nsae);
            }
            catch (NoSuchPaddingException npe) {
                throw new EncryptionException(npe);
            }
            catch (InvalidKeySpecException ikse) {
                throw new EncryptionException(ikse);
            }
        }
        catch (EncryptionException ee) {
            // The error goes to standard error, not to LOG, and the class keeps loading.
            ee.printStackTrace();
        }
    }

    public static String encrypt(String unencrypted_string) {
        /* Checking for empty string */
        if (unencrypted_string.trim().length() == 0) return "";

        try {
            byte[] clearText = unencrypted_string.getBytes("UTF8");
            byte[] cipherText = enCrypter.doFinal(clearText);
            return Base64.encodeBytes(cipherText);
        } catch (BadPaddingException bpe) {
            LOG.debug("Error happened on decryption. Returning undecrypted input. " + bpe);
        } catch (IOException ioe) {
            LOG.debug("Error happened on decryption. Returning undecrypted input. " + ioe);
        } catch (IllegalBlockSizeException ibse) {
            LOG.debug("Error happened on decryption. Returning undecrypted input. " + ibse);
        }
        // On a cipher failure the plain text itself is returned.
        return unencrypted_string;


    }

    public static String decrypt(String encrypted_string) {
        return decrypt(encrypted_string, false);
    }

    public static String decrypt(String encrypted_string, boolean null_allowed) {


        // With null_allowed, null passes through; without it, input that Stuff.isEmptyString
        // reports as empty returns "".
        if (null_allowed && encrypted_string == null) return null;

        /* Checking for encrypted, empty (or) null string */
        if (Stuff.isEmptyString(encrypted_string, true)) return "";

        try {

            // Input that is not Base64 or not a valid ciphertext ends in a catch below, so plain
            // text such as "hello" comes back as itself.
            byte[] input_bytes = Base64.decode(encrypted_string);
            byte[] desencypted_bytes = deCrypter.doFinal(input_bytes);
            return bytes2String(desencypted_bytes);

        } catch (IllegalArgumentException iae) {
            LOG.debug("Error argument happened on decryption. Returning undecrypted input. " + iae);
        } catch (BadPaddingException bpe) {
            LOG.debug("Error happened on decryption. Returning undecrypted input. " + bpe);
        } catch (IllegalBlockSizeException ibse) {
            LOG.debug("Error happened on decryption. Returning undecrypted input. " + ibse);
        } catch (IOException ioe) {
            LOG.debug("Error happened on decryption. Returning undecrypted input. " + ioe);
        }

        return encrypted_string;
    }

    private static String bytes2String(byte[] bytes) {
        try {
            // The platform always supports UTF-8, so the empty-string branch is not reached in
            // practice.
            return new String(bytes, "UTF8");
        } catch (UnsupportedEncodingException e) {
            LOG.error("bad encoding", e);
            return "";
        }
    }

    /**
     * Within this class it funnels the setup exceptions of the static block into one catch.
     */
    public static final class EncryptionException extends Exception {
        public EncryptionException(Throwable t) {
            super(t);
        }
    }

}
