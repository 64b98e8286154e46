/*
 * Checks SHA1withRSA signatures over strings with an RSA public key given as Base64 X.509 text.
 * parsePublicKey turns that text into a key, verify checks one Base64 signature against the data's
 * bytes in the platform's default charset, and verifyIfPresent chains the two after its null and
 * empty checks.
 */
package dyna.logix.bookmarkbubbles.util;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class RsaSignatureVerifier {

    /**
     * A missing RSA provider becomes a RuntimeException; bad key bytes or bad Base64 become an
     * IllegalArgumentException, which verifyIfPresent passes on to its caller.
     */
    public static PublicKey parsePublicKey(String publicKeyData) {
        try {
            final byte[] data = Base64Codec.decode(publicKeyData);
            final X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
            final KeyFactory factory = KeyFactory.getInstance("RSA");
            return factory.generatePublic(spec);
        } catch (NoSuchAlgorithmException error) {
            throw new RuntimeException(error);
        } catch (InvalidKeySpecException error) {
            throw new IllegalArgumentException(error);
        } catch (StoreException error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * Every checked failure (unknown algorithm, unusable key, malformed signature, undecodable
     * Base64) yields false instead of an exception; true comes only from a successful verify.
     */
    public static boolean verify(PublicKey key, String data, String signature) {
        try {
            final Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(data.getBytes());
            if (!sig.verify(Base64Codec.decode(signature)))
                return false;
        } catch (NoSuchAlgorithmException error) {
            return false;
        } catch (InvalidKeyException error) {
            return false;
        } catch (SignatureException error) {
            return false;
        } catch (StoreException error) {
            return false;
        }
        return true;
    }

    public static boolean verifyIfPresent(String publicKeyData, String data, String signature) {
        // Null data always fails.
        if (data == null)
            return false;
        // An empty signature is accepted without verification.
        if (TextUtils.isEmpty(signature))
            return true;
        // Otherwise verify the signature.
        return verify(parsePublicKey(publicKeyData), data, signature);
    }

}
