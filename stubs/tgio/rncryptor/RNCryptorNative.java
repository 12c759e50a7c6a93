/*
 * Stand-in for tgio.rncryptor.RNCryptorNative, the RNCryptor JNI library, which no public registry serves.
 * Like the library it loads its native code when the class is first used; that code is not here, so the
 * load fails as on a device without it, and Crypty falls back to JNCryptor.
 */
package tgio.rncryptor;

public class RNCryptorNative {

    static {
        System.loadLibrary("rncryptor-native");
    }

    public native byte[] encrypt(String raw, String password);

    public native String decrypt(String encrypted, String password);

    public static void encryptAsync(final String raw, final String password, final RNCryptorNativeCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                callback.done(new String(new RNCryptorNative().encrypt(raw, password)), null);
            }
        }).start();
    }

    public static void decryptAsync(final String encrypted, final String password, final RNCryptorNativeCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                callback.done(new RNCryptorNative().decrypt(encrypted, password), null);
            }
        }).start();
    }

    public interface RNCryptorNativeCallback {
        void done(String data, Exception error);
    }
}
