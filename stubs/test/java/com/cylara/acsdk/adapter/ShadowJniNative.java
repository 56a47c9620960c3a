// Stand-in for the engine's key store behind JniNative.getKeyStore (native wssKeyStore, library "acsplayer"): a PKCS12 store under the given root path with one self-signed key for 127.0.0.1, made by the JDK's keytool at first use.
package com.cylara.acsdk.adapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JniNative.class)
public class ShadowJniNative {
    /** The password TelriBexMessenger opens the engine's store with. */
    private static final String PASSWORD = "keypassword";

    @Implementation
    protected static KeyStore wssKeyStore(String path) {
        try {
            File dir = path != null ? new File(path) : Files.createTempDirectory("wss").toFile();
            File file = new File(dir, "wss.p12");
            if (!file.exists()) {
                dir.mkdirs();
                String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
                Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "wss", "-keyalg", "RSA",
                        "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                        "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", PASSWORD,
                        "-keypass", PASSWORD).inheritIO().start();
                if (p.waitFor() != 0)
                    return null;
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            return ks;
        } catch (Exception e) {
            return null;
        }
    }
}
