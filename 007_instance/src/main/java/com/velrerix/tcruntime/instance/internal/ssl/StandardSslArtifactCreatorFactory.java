/*
 * Returns a creator that, when called, reads the distinguished name, key size and validity from
 * ssl.properties. It then generates an RSA key pair and signs a certificate for it with its own
 * private key. Nothing is read or generated until createArtifacts runs, so each call yields a
 * fresh key.
 */
package com.velrerix.tcruntime.instance.internal.ssl;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.velrerix.tcruntime.instance.internal.properties.PropertiesSource;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderReplacer;
import com.velrerix.tcruntime.instance.internal.properties.PropertyPlaceholderResolver;
import com.velrerix.tcruntime.instance.internal.util.IndentingPrintStream;

/**
 * Makes an RSA key and a self-signed certificate for it (SHA256withRSA).
 */
public final class StandardSslArtifactCreatorFactory implements SslArtifactCreatorFactory {

    private final PropertyPlaceholderReplacer replacer;
    private final PropertyPlaceholderResolver resolver;
    private final IndentingPrintStream out;

    public StandardSslArtifactCreatorFactory(PropertyPlaceholderReplacer replacer, PropertyPlaceholderResolver resolver,
            IndentingPrintStream out, KeyStoreManager keyStoreManager) {
        this.replacer = replacer;
        this.resolver = resolver;
        this.out = out;
    }

    @Override
    public SslArtifactCreator create(Properties sslProperties, PropertiesSource propertiesSource) {
        SslProperties properties = new SslProperties(sslProperties, replacer, resolver, propertiesSource);
        return () -> {
            // This is read outside the try, so a resolution failure here propagates unchanged.
            // CN=localhost is used when certificate.dn is absent.
            String dn = properties.get("certificate.dn", "CN=localhost");
            out.println(String.format("Creating a key and a self-signed certificate for '%s'", dn));
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // A non-numeric key.size throws NumberFormatException, which the catch below wraps
                // like any other failure.
                generator.initialize(Integer.parseInt(properties.get("key.size", "2048")), new SecureRandom());
                KeyPair keyPair = generator.generateKeyPair();
                long now = System.currentTimeMillis();
                long days = Long.parseLong(properties.get("certificate.validity.days", "365"));
                X500Name name = new X500Name(dn);
                // Issuer and subject are the same name, which makes the certificate self-signed,
                // and the serial number is the current time in milliseconds. With the default of
                // 365 days, the certificate ends 31,536,000,000 ms after it starts.
                JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now),
                        new Date(now + TimeUnit.DAYS.toMillis(days)), name, keyPair.getPublic());
                return new SslArtifactHolder(keyPair.getPrivate(), new JcaX509CertificateConverter()
                        .getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()))));
            } catch (Exception e) {
                // Wraps every failure from generation, parsing or signing in the exception the
                // creator interface declares.
                throw new SslArtifactCreationFailedException(e);
            }
        };
    }
}
