/*
 * Overrides two parts of package-manager behaviour for tests. signInstalled stamps the app's own
 * package info with a certificate loaded from a PKCS12 keystore file. getPackageArchiveInfo fills
 * in signers from an archive's JAR signature when GET_SIGNING_CERTIFICATES is asked for. Both
 * paths end in signing, which wraps a set of Signature objects in a SigningInfo, so the installed
 * app's signers and an archive's signers can be compared.
 */
package io.sellanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The host's part of PackageManager for signers: the installed app is this build, signed with the
 * build's release key (target/stubs/release.p12), and an archive's signers are read from the file
 * the way Android reads a JAR-signed APK, since Robolectric parses its manifest but cannot open its
 * signature (native zip). A test takes it with @Config(shadows = Packages.class).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class Packages extends ShadowApplicationPackageManager {
    /**
     * Must run before code reads the app's signing info. It changes the package info Robolectric
     * holds for this package in place, and the keystore must have a "release" alias, or
     * getCertificate returns null and the call fails.
     */
    static void signInstalled(Context context) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/stubs/release.p12")) { keys.load(in, "sellanor".toCharArray()); }
        // Only the certificate's encoded bytes are kept, as the single signer.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signingInfo
                = signing(Collections.singleton(new Signature(keys.getCertificate("release").getEncoded())));
    }

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        // The superclass is asked without the signing flag; signers are added below from the file,
        // and only when the caller asked for them.
        PackageInfo info = super.getPackageArchiveInfo(path, flags & ~PackageManager.GET_SIGNING_CERTIFICATES);
        if (info == null || (flags & PackageManager.GET_SIGNING_CERTIFICATES) == 0) return info;
        Set<Signature> signers = signers(path);
        // An archive without one consistent signer set yields null, as a failed parse would.
        if (signers == null) return null;
        info.signingInfo = signing(signers);
        return info;
    }

    /**
     * Every entry outside META-INF/ must verify against the JAR signature and carry the same signers,
     * else the archive has none (Android then fails to parse it).
     */
    private static Set<Signature> signers(String path) {
        Set<Signature> signers = null;
        // Opening with verify set to true makes JarFile check each entry's digest as the entry is
        // read.
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading to the end is required: getCodeSigners stays null until the entry's
                // bytes have been consumed and checked.
                try (InputStream in = jar.getInputStream(entry)) { in.readAllBytes(); }
                Set<Signature> these = new HashSet<>();
                if (entry.getCodeSigners() != null) for (CodeSigner signer : entry.getCodeSigners())
                    these.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                // Example: if a.dex is signed by key A and b.png by A and B, the sets differ and
                // the archive gets no signers; an unsigned entry gives an empty set, with the same
                // result.
                if (these.isEmpty() || signers != null && !signers.equals(these)) return null;
                signers = these;
            }
        } catch (Exception error) {
            // A digest mismatch surfaces as a SecurityException while reading, and an unreadable
            // file as an IOException; both end here as no signers.
            return null;
        }
        // Also null when every entry is a directory or lies under META-INF/, since the loop never
        // set it.
        return signers;
    }

    private static SigningInfo signing(Set<Signature> signers) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signers.toArray(new Signature[0]));
        return info;
    }
}
