package com.ralvolix.rattib;

import android.content.Context;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** شهادة موقّعة ذاتياً لعنوان الشاشة في الشبكة، تُصنع مرة وتُحفظ. */
final class Cert {

    private Cert() {}

    /** The key store in app storage; its one entry is named after the address it was made for. */
    static final String FILE = "share-cert.p12";
    private static final char[] PW = "rattib".toCharArray();

    static synchronized SSLContext context(Context c) throws Exception {
        String ip = ShareServer.ip(c);
        String alias = ip.isEmpty() ? "rattib" : ip;
        File f = new File(c.getFilesDir(), FILE);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        boolean have = false;
        if (f.exists()) {
            try (FileInputStream in = new FileInputStream(f)) {
                ks.load(in, PW);
                have = ks.isKeyEntry(alias);
            } catch (Exception e) {
                have = false;   // a damaged file is made again below
            }
        }
        // Made again only when the TV's address changed: the browser checks the address in it.
        if (!have) {
            ks.load(null, null);
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            KeyPair kp = g.generateKeyPair();
            X500Name name = new X500Name("CN=" + alias + ",O=Rattib");
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name,
                    new BigInteger(64, new SecureRandom()), new Date(now - 86_400_000L),
                    new Date(now + 3650L * 86_400_000L), name, kp.getPublic());
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            if (!ip.isEmpty())
                b.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.iPAddress, ip)));
            Certificate cert = new JcaX509CertificateConverter().getCertificate(
                    b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
            ks.setKeyEntry(alias, kp.getPrivate(), PW, new Certificate[]{cert});
            // Written to a side file first, so a crash mid-write leaves no half key store.
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) { ks.store(o, PW); }
            if (!tmp.renameTo(f)) throw new IllegalStateException("cert");
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PW);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }
}
