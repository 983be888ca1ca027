/*
 * Parses a DER certificate from a test resource and checks its version, serial number, signature
 * and key algorithm identifiers, issuer and subject names, validity times, and the start of the
 * public key dump.
 */
package com.prinonia.asn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;

public class X509CertificateTest {

    @Test
    public void readsTheFieldsOfARealCertificate () throws Exception {
        byte[] der;
        // getResourceAsStream looks the file up in this class's package, and try-with-resources
        // closes the stream once readAllBytes returns.
        try (InputStream in = getClass().getResourceAsStream("certificate.der")) {
            der = in.readAllBytes();
        }
        X509Certificate cert = new X509Certificate(der);
        assertEquals(3, cert.getVersionNumber());
        assertEquals(0x1234, cert.getSerialNumber());
        assertEquals("1.2.840.10045.4.3.2", cert.getAlgorithmId().toString());
        assertEquals("C=GB, O=Example, CN=Test Server", cert.getIssuer());
        assertEquals("C=GB, O=Example, CN=Test Server", cert.getSubject());
        assertEquals("18-Dec-2026 00:30:04", cert.getNotBefore());
        assertEquals("15-Dec-2036 00:30:04", cert.getNotAfter());
        assertEquals("1.2.840.10045.2.1", cert.getPkiAlgorithmId().toString());
        // the BIT STRING's unused-bits byte, then the uncompressed EC point
        assertTrue(cert.getSubjectPublicKey(), cert.getSubjectPublicKey().contains("0000 : 00  04  EA  88  AB  29"));
    }
}
