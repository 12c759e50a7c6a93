/*
 * Encrypts and decrypts strings with AES-256 in the RNCryptor format, either through the native
 * RNCryptorNative library or the pure-Java AES256JNCryptor, and sends each result to a method on
 * Constants.mapsAct. useJN chooses the backend again on every call. On the Java path the work runs
 * synchronously on the caller's thread; on the native path the result comes later through a
 * callback. The decrypt wrappers pass Base64 ciphertext, and the encrypt wrappers encrypt the
 * string's raw bytes and return Base64. Constants.mapsAct must be set before any wrapper is
 * called.
 */
package com.zaltarix.takara;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

import tgio.rncryptor.RNCryptorNative;

public class Crypty {

    /**
     * On the Java path a failed decryption still forwards the string "ee". On the native path an
     * error is only logged, and continueMapsLoad1 is never called.
     */
    public static void mapsLoad1(String theString,String theKey)
    {
        if (useJN()) {
            Constants.mapsAct.continueMapsLoad1(Crypty.decryptJN(theString, theKey, true));
        }
        else
        {
            RNCryptorNative.decryptAsync(theString, theKey, new RNCryptorNative.RNCryptorNativeCallback() {
                public void done(String data, Exception error) {
                    if (error != null) {
                        Log.e("TAG", "errordecr " + error);
                        return;
                    }
                    Constants.mapsAct.continueMapsLoad1(data);
                }
            });
        }
    }
    /**
     * Same flow as mapsLoad1, but the plaintext goes to distanceThresholdFunc.
     */
    public static void distanceThreshold1(final String theString,String theKey)
    {
        if (useJN()) {

            Constants.mapsAct.distanceThresholdFunc(Crypty.decryptJN(theString, theKey, true));
        }
        else
        {
            RNCryptorNative.decryptAsync(theString, theKey, new RNCryptorNative.RNCryptorNativeCallback() {
                public void done(String data, Exception error) {

                    if (error != null) {
                        Log.e("TAG", "errordecr " + error);
                        return;
                    }
                    Constants.mapsAct.distanceThresholdFunc(data);
                }
            });
        }

    }


    /**
     * Same flow as mapsLoad1, but the plaintext goes to askFunc.
     */
    public static void ask1(final String theString,String theKey)
    {
        if (useJN()) {
            Constants.mapsAct.askFunc(Crypty.decryptJN(theString, theKey, true));
        }
        else
        {
            RNCryptorNative.decryptAsync(theString, theKey, new RNCryptorNative.RNCryptorNativeCallback() {
                public void done(String data, Exception error) {
                    if (error != null) {
                        Log.e("TAG", "errordecr " + error);
                        return;
                    }
                    Constants.mapsAct.askFunc(data);
                }
            });
        }

    }
    /**
     * Encrypts and forwards to encryptClaim1. The native callback forwards data without checking
     * error, and the Java path forwards "ese" when encryption fails.
     */
    public static void claimTakara1(final String theString,String theKey)
    {
        if (useJN()) {
            Constants.mapsAct.encryptClaim1(Crypty.encryptJN(theString, theKey, false));
        }
        else
        {
            RNCryptorNative.encryptAsync(theString, theKey, new RNCryptorNative.RNCryptorNativeCallback() {
                public void done(String data, Exception error) {
                    Constants.mapsAct.encryptClaim1(data);
                }
            });
        }

    }

    /**
     * Same as claimTakara1, but the result goes to encryptClaim2.
     */
    public static void claimTakara2(final String theString,String theKey)
    {
        if (useJN()) {
            Constants.mapsAct.encryptClaim2(Crypty.encryptJN(theString, theKey, false));
        }
        else
        {
            RNCryptorNative.encryptAsync(theString, theKey, new RNCryptorNative.RNCryptorNativeCallback() {
                public void done(String data, Exception error) {
                    Constants.mapsAct.encryptClaim2(data);
                }
            });
        }

    }
    /**
     * Same encrypt-and-forward flow, with the result sent to mapsAct.claimTakaraMap.
     */
    public static void claimTakaraMap(final String theString, String theKey)
    {
        if (useJN()) {
            Constants.mapsAct.claimTakaraMap(Crypty.encryptJN(theString, theKey, false));
        }
        else
        {
            RNCryptorNative.encryptAsync(theString, theKey, new RNCryptorNative.RNCryptorNativeCallback() {
                public void done(String data, Exception error) {
                    Constants.mapsAct.claimTakaraMap(data);
                }
            });
        }

    }
    /**
     * Same encrypt-and-forward flow, with the result sent to mapsAct.getTakaraMapEnc.
     */
    public static void getTakaraMapEnc(String theString,String theKey)
    {
        if (useJN()) {
            Constants.mapsAct.getTakaraMapEnc(Crypty.encryptJN(theString, theKey, false));
        }
        else
        {
            RNCryptorNative.encryptAsync(theString, theKey, new RNCryptorNative.RNCryptorNativeCallback() {
                public void done(String data, Exception error) {
                    Constants.mapsAct.getTakaraMapEnc(data);
                }
            });
        }

    }
    // Falls back to the pure-Java cryptor when the native library can't be loaded
    public static boolean useJN()
    {
        // Creating an RNCryptorNative is the probe: if the native library or class cannot load,
        // one of the two caught errors is thrown, and true means the Java backend is used.
        boolean slowMode = true;
        try {
            RNCryptorNative testEnc = new RNCryptorNative();
            slowMode=false;
            Log.e("TAG","fast mode");

        }
        catch (UnsatisfiedLinkError e) {
            slowMode=true;
            Log.e("TAG","slow mode");
        }
        catch (NoClassDefFoundError e2) {
            slowMode=true;
            Log.e("TAG","slow mode");
        }
        return slowMode;
    }

    /**
     * Synchronous. The base flag affects only the Java path, and native output bytes are turned
     * into text with the platform default charset.
     */
    public static String encrypt(String theString, String theKey,boolean base)
    {
        String s;
        if (useJN()) {
            s = encryptJN(theString,theKey,base);
        }
        else
        {
            RNCryptorNative rncryptor = new RNCryptorNative();
            s = new String(rncryptor.encrypt(theString,theKey));
        }
        return s;
    }
    /**
     * Synchronous. The base flag is ignored when the native backend is chosen.
     */
    public static String decrypt(String theString,String theKey,boolean base)
    {
        String s;
        if (useJN()) {
            s = decryptJN(theString,theKey,base);
        }
        else
        {
            RNCryptorNative rncryptor = new RNCryptorNative();
            s = rncryptor.decrypt(theString,theKey);
        }
        return s;
    }
    /**
     * When base is true, the input is Base64 text decoded to ciphertext, and the plaintext bytes
     * become text in the platform default charset. When false, the string's own UTF-8 bytes are
     * used as the ciphertext and the result is read as UTF-8.
     */
    public static String decryptJN(String theString, String theKey, boolean base)
    {
        if (base) {

            final JNCryptor cryptor = new AES256JNCryptor();
            // Android's Base64.decode throws IllegalArgumentException on bad input, and that
            // exception is not caught here.
            byte[] ciphertext = Base64.decode(theString, Base64.DEFAULT);
            try {
                return new String(cryptor.decryptData(ciphertext, theKey.toCharArray()));
            } catch (CryptorException e) {

                Log.e("TAG", "errordecr "+e.toString());
            }
        }
        else
        {
            final JNCryptor cryptor = new AES256JNCryptor();
            try {
                byte[] ciphertext = theString.getBytes("UTF-8");

                try {
                    return new String(cryptor.decryptData(ciphertext, theKey.toCharArray()),"UTF-8");
                } catch (CryptorException e) {

                    Log.e("TAG", "errordecr "+e.toString());
                }

            } catch (UnsupportedEncodingException e) {
                System.out.println("Unsupported character set");
            }
        }
        // Reached only after a caught failure, so "ee" is what callers get in place of plaintext.
        return "ee";
    }
    /**
     * When base is true, the input is itself Base64 and is decoded to the plaintext bytes. When
     * false, the string's bytes in the platform default charset are used. Output is always Base64
     * with DEFAULT flags, which wrap lines every 76 characters.
     */
    public static String encryptJN(String theString, String theKey,Boolean base)
    {
        if(base) {
            final JNCryptor cryptor = new AES256JNCryptor();
            byte[] plaintext = Base64.decode(theString, Base64.DEFAULT);

            try {
                return Base64.encodeToString(cryptor.encryptData(plaintext, theKey.toCharArray()), Base64.DEFAULT);
            } catch (CryptorException e) {

                Log.e("TAG", "errorenc "+e.toString());
            }
        }
        else
        {
            final JNCryptor cryptor = new AES256JNCryptor();
            byte[] plaintext = theString.getBytes();

            try {
                return Base64.encodeToString(cryptor.encryptData(plaintext, theKey.toCharArray()), Base64.DEFAULT);
            } catch (CryptorException e) {
                Log.e("TAG", "errorenc "+e.toString());
            }
        }
        // Reached only after a CryptorException, so "ese" is what callers get in place of
        // ciphertext.
        return "ese";
    }
}
