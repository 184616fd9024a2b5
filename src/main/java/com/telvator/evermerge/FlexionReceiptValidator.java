/*
 * Verifies a purchase receipt's RSA signature, choosing between two embedded public keys by the
 * receipt's signedByFlexion field. A process-wide toggle inverts that choice for every later call
 * until it is toggled back.
 */
package com.telvator.evermerge;

import android.util.Log;

import com.telvator.bfglib.bfgpurchase.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public class FlexionReceiptValidator {
    /**
     * Static, so the inversion applies to all validations until toggleSwapRSAKeys is called again.
     */
    private static boolean swapRSAKeys=false;

    public static boolean getSwapRSAKeys(){
        return swapRSAKeys;
    }
    public static void toggleSwapRSAKeys() { swapRSAKeys=!swapRSAKeys; }

    public static boolean verifyPurchaseData(String receiptData, String signature) throws Exception {
        JSONObject obj = new JSONObject(receiptData);
        // A receipt without this field selects the Google Play key.
        boolean bFlexion = obj.optBoolean("signedByFlexion", false);
        if(getSwapRSAKeys()) {
            Log.e("FlexionReceiptValidator", "SWAPPING RSA KEYS - GOOGLE PLAY WILL BE VALIDATED BY FLEXION RSA AND VICE VERSA");
            bFlexion=!bFlexion;
        }
        String base64Key;
        if(bFlexion) {
            Log.i("FlexionReceiptValidator", "Validating with Flexion key.");
            base64Key = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQClcJYJpiMx4r8ks8J2ih8aWTlls5D+vC7OMJlXpYBscYVAwGaxriHrvwl5fS+xwqlHOI5D99YjxIzfuMdpPej0DwPhlFFajeqH8I98wypnTXFn+scntbc4+vFSMKmm7mvARpaj5gGzeJ4vRQs9HSjjSFkXCVp26FvDEyx+bNyS5QIDAQAB";
        }else{
            Log.i("FlexionReceiptValidator", "Validating with Google Play key.");
            base64Key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjTmzep0+++g2ISgLTQnySkBd/8Sbc8X84zADeOWEEaixP09hJTx1NAlOa4hIbjpRgV2+uVoumJ7A0Y8pQ48CPx34zsQeYrPA+DJOx8mBJQSdRPJ1nNS3giVwacUWzWIBMwaPySvtFOjX/Zo13XJncmbpDhKAvHBeJ+0Jp2yM1mSXVqhvAz29e6Gn+/OMz2FvTv5QBclQUHtlQv0vuHW7O9KkBA2qqzGGWAqcQFcvruCgxKht3yTfPc4TrrjT2uDYgkHC5abqFDQq2e+3LIjsozBu4nYLym+MRzbpr6Z6tHKud45Eh8XPEWReBhox6DbZ5jWxxwwUnUXmk7rfPQbzzwIDAQAB";
        }

        byte[] decodedKey = Base64.decode(base64Key);

        // The decoded bytes must be an X.509 public key encoding; generatePublic throws otherwise,
        // and the exception propagates to the caller.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));

        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(key);
        // The signature covers the exact receipt text in the default charset, so the string must
        // not be reformatted before this call.
        sig.update(receiptData.getBytes());

        // Remove JSON escaping from the signature before decoding it
        String unescaped = signature.replace("\\n", "");
        // For example, a signature passed as ab\/cd\n becomes ab/cd before Base64 decoding.
        unescaped = unescaped.replace("\\/", "/");
        byte[] decodedSignature = Base64.decode(unescaped);

        // Returns false on a mismatch rather than throwing.
        return sig.verify(decodedSignature);
    }
}
