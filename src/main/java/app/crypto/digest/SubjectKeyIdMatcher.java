/*
 * Decides whether a certificate or raw identifier bytes match the key identity held in three final
 * fields, for Bouncy Castle selectors. With a serial number set, a certificate must have the same
 * algorithm and serial. Otherwise its subject key identifier extension must equal expectedDigest,
 * or, when that extension is absent, a SHA-1 digest of its encoded public key info computed inline
 * with Sha1Digest. equals and hashCode use all three fields, with null equal only to null, so
 * equal matchers hash alike.
 */
package app.crypto.digest;

import algorithms.PublicKeyAlgorithm;

import asn1.Asn1Value;
import asn1.OctetStringParser;
import asn1.SubjectPublicKeyInfo;

import certificates.CertificateStructure;
import certificates.Extensions;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Selector;
import org.bouncycastle.util.d_2;

/**
 * Selector that matches a certificate by algorithm and serial number when serialNumber is set,
 * otherwise by key identifier bytes. A byte[] input is compared directly to expectedDigest.
 */
public final class SubjectKeyIdMatcher implements Selector {
    public final PublicKeyAlgorithm algorithm;
    public final BigInteger serialNumber;
    public final byte[] expectedDigest;

    public SubjectKeyIdMatcher(PublicKeyAlgorithm algorithm, BigInteger serialNumber, byte[] expectedDigest) {
        this.algorithm = algorithm;
        this.serialNumber = serialNumber;
        this.expectedDigest = expectedDigest;
    }

    @Override
    public final Object clone() {
        // The copy shares the same expectedDigest array, so changes to its contents show in both.
        return new SubjectKeyIdMatcher(this.algorithm, this.serialNumber, this.expectedDigest);
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof SubjectKeyIdMatcher)) {
            return false;
        }
        SubjectKeyIdMatcher other = (SubjectKeyIdMatcher) obj;
        if (!Arrays.equals(this.expectedDigest, other.expectedDigest)) {
            return false;
        }
        BigInteger otherSerialNumber = other.serialNumber;
        BigInteger ownSerialNumber = this.serialNumber;
        if (ownSerialNumber != null) {
            if (!ownSerialNumber.equals(otherSerialNumber)) {
                return false;
            }
        } else if (otherSerialNumber != null) {
            return false;
        }
        PublicKeyAlgorithm otherAlgorithm = other.algorithm;
        PublicKeyAlgorithm ownAlgorithm = this.algorithm;
        if (ownAlgorithm != null) {
            return ownAlgorithm.equals(otherAlgorithm);
        }
        return otherAlgorithm == null;
    }

    @Override
    public final int hashCode() {
        // Each non-null field is XORed in and a null one leaves the hash unchanged, keeping
        // matchers that equals accepts, null fields included, at equal hashes.
        int hash = d_2.j(this.expectedDigest);
        BigInteger serialNumber = this.serialNumber;
        if (serialNumber != null) {
            hash ^= serialNumber.hashCode();
        }
        PublicKeyAlgorithm publicKeyAlgorithm = this.algorithm;
        return publicKeyAlgorithm != null ? hash ^ publicKeyAlgorithm.hashCode() : hash;
    }

    @Override
    public final boolean match(Object input) {
        byte[] expected = this.expectedDigest;
        if (input instanceof X509CertificateHolder) {
            X509CertificateHolder cert = (X509CertificateHolder) input;
            BigInteger serialNumber = this.serialNumber;
            // serialNumber takes precedence: when it is set, expectedDigest is ignored for
            // certificates, and a different algorithm gives false.
            if (serialNumber != null) {
                CertificateStructure certStructure = cert.toASN1Structure().structure;
                PublicKeyAlgorithm algorithm = certStructure.algorithm;
                Asn1Value certSerial = certStructure.serialNumber;
                if (algorithm.equals(this.algorithm)) {
                    // Differing ints reject at once; equal ones still need the BigInteger
                    // comparison below, since intValue keeps only the low 32 bits of serialNumber.
                    int certSerialInt = Asn1Value.decodeInt(certSerial.contents, certSerial.start, -1);
                    if (certSerialInt != serialNumber.intValue()) {
                        return false;
                    }
                    return certSerial.toBigInteger().equals(serialNumber);
                }
            } else if (expected != null) {
                Extensions subjectKeyInfo = cert.getExtension(Extensions.subjectKeyIdentifier);
                if (subjectKeyInfo == null) {
                    // Without the extension, compare against the SHA-1 hash of the encoded public key info.
                    SubjectPublicKeyInfo spki = cert.getSubjectPublicKeyInfo();
                    // The digester is built by hand: a 4-byte buffer, an 80-word schedule, then
                    // reset to load the initial chaining values.
                    Sha1Digest digester = new Sha1Digest();
                    digester.buffer = new byte[4];
                    digester.bufferPos = 0;
                    digester.schedule = new int[80];
                    digester.reset();
                    byte[] digest = new byte[20];
                    try {
                        byte[] encoded = spki.getEncoded();
                        int len = encoded.length;
                        int idx = 0;
                        int remaining = len;
                        while (remaining > 0 && digester.bufferPos != 0) {
                            digester.update(encoded[idx]);
                            idx++;
                            remaining--;
                        }
                        // Whole words bypass the byte buffer, so totalBytes is raised by hand.
                        // Using > 4 leaves 1 to 4 bytes for the byte loop: a 294-byte encoding
                        // sends 73 words (292 bytes) here and 2 bytes below.
                        while (remaining > 4) {
                            digester.appendBigEndianWord(idx, encoded);
                            idx += 4;
                            remaining -= 4;
                            digester.totalBytes += 4;
                        }
                        while (remaining > 0) {
                            digester.update(encoded[idx]);
                            idx++;
                            remaining--;
                        }
                        // Length is taken before the padding bytes raise totalBytes; 294 bytes
                        // give 2352 bits.
                        long totalBits = digester.totalBytes << 3;
                        // A 0x80 marker byte, then zeros until the buffer flushes, so the marker's
                        // word reaches schedule.
                        digester.update((byte) -128);
                        while (digester.bufferPos != 0) {
                            digester.update((byte) 0);
                        }
                        int[] sched = digester.schedule;
                        // Words 14 and 15 must be free for the length. With 15 words used, this
                        // block is processed first and the length goes into a fresh block that
                        // processBlock left zeroed. A 56-byte key reaches 15 words and takes the
                        // extra block; 294 bytes end at 10.
                        if (digester.wordCount > 14) {
                            digester.processBlock();
                        }
                        sched[14] = (int) (totalBits >>> 32);
                        sched[15] = (int) totalBits;
                        digester.processBlock();
                        d_2.o(digest, digester.hash0, 0);
                        d_2.o(digest, digester.hash1, 4);
                        d_2.o(digest, digester.hash2, 8);
                        d_2.o(digest, digester.hash3, 12);
                        d_2.o(digest, digester.hash4, 16);
                        digester.reset();
                    } catch (IOException e) {
                        // If the public key info cannot be encoded, only an empty expectedDigest
                        // matches.
                        return Arrays.equals(expected, new byte[0]);
                    }
                    return Arrays.equals(expected, digest);
                }
                return Arrays.equals(expected, OctetStringParser.parse(subjectKeyInfo.getValue()).octets);
            }
        } else if (input instanceof byte[]) {
            // A byte array is compared with expectedDigest alone; serial number and algorithm play
            // no part.
            return Arrays.equals(this.expectedDigest, (byte[]) input);
        }
        // Reached for other input types, for a certificate whose algorithm differs, and when both
        // serialNumber and expectedDigest are null.
        return false;
    }
}
