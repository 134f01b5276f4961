/*
 * Checks the card-side cryptography of both command sets. Keys go in through the command set, and
 * each signature, plaintext, ciphertext, MAC and digest the card returns is checked against the
 * standard Java providers over the same data. V25 covers PKCS#1 v1.5, PSS and ECDSA signing with
 * four hashes, OAEP and PKCS#1 decryption, AES and 3DES in ECB and CBC, AES-CMAC and hashing. The
 * Gezgin set is tested for PKCS#1 and PSS with SHA-1 and SHA-256 and for its refusals. Helpers and
 * key pairs come from KeyJobsTest.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.KeyJobsTest.DATA;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.KeyJobsTest.EC;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.KeyJobsTest.concat;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.KeyJobsTest.RSA;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.KeyJobsTest.header;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.KeyJobsTest.open;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.KeyJobsTest.refused;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.KeyJobsTest.verifies;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import smartcardstub.StubCard;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SymmetricKey;

/** Card-side cryptography through CIFFactory over the stand-in reader. */
public class CryptoJobsTest
{
    /**
     * Parallel to NAMES: index i pairs the library's hash with its Java algorithm name.
     */
    static final Algorithm[] HASHES = { Algorithm.SHA_1, Algorithm.SHA_256, Algorithm.SHA_384, Algorithm.SHA_512 };
    static final String[] NAMES = { "SHA-1", "SHA-256", "SHA-384", "SHA-512" };
    /** 2048 bits: PSS and OAEP with SHA-512 fit, and the cryptograms and the modulus go chained. */
    static final KeyPair RSA2048 = KeyJobsTest.pair("RSA", "");

    /**
     * sign takes this precomputed digest of DATA, while the Java verifiers hash DATA themselves.
     */
    static byte[] digest(int i) throws Exception
    {
        return MessageDigest.getInstance(NAMES[i]).digest(DATA);
    }

    /** PSS over DATA with the hash NAMES[i] and a salt of the hash's length. */
    static boolean verifiesPss(int i, PublicKey key, byte[] signature) throws Exception
    {
        java.security.Signature verifier = java.security.Signature.getInstance("RSASSA-PSS");
        MGF1ParameterSpec mgf = new MGF1ParameterSpec(NAMES[i]);
        // MGF1 uses the same hash as the message, with trailer field 1.
        verifier.setParameter(new PSSParameterSpec(NAMES[i], "MGF1", mgf, digest(i).length, 1));
        verifier.initVerify(key);
        verifier.update(DATA);
        return verifier.verify(signature);
    }

    @Test
    public void v25SignsWithEachSchemeAndHashAndTheKeyReadBackVerifies() throws Exception
    {
        // RSA private and public keys go to slot 1, an EC private key to slot 2.
        AbstractAkisCommands commands = open(StubCard.V25);
        commands.writePrivateKey(KeyJobsTest.rsaPrivate(1, RSA2048));
        commands.writePublicKey(KeyJobsTest.rsaPublic(1, RSA2048, KeyJobsTest.CHR, (byte) 1));
        commands.writePrivateKey(KeyJobsTest.eccPrivate(2));
        RSAKey read = commands.readPublicKey((byte) 1);
        // Signum 1 reads modulus and exponent as unsigned, so a leading byte of 0x80 or more does
        // not turn them negative.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(1, read.getModulus()), new BigInteger(1, read.getPublicExponent())));
        for (int i = 0; i < HASHES.length; i++) {
            // "SHA-256" becomes "SHA256" to form names such as SHA256withRSA.
            String hash = NAMES[i].replace("-", "");
            assertTrue(verifies(hash + "withRSA", key, DATA,
                    commands.sign(Algorithm.PKCS_1_5, HASHES[i], (byte) 1, digest(i))));
            assertTrue(verifiesPss(i, key, commands.sign(Algorithm.PKCS_PSS, HASHES[i], (byte) 1, digest(i))));
            // P1363 format expects r and s simply concatenated, not a DER sequence.
            assertTrue(verifies(hash + "withECDSAinP1363Format", EC.getPublic(), DATA,
                    commands.sign(Algorithm.ECC, HASHES[i], (byte) 2, digest(i))));
        }
    }

    @Test
    public void gezginSignsWithPkcs1AndPss() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.GEZGIN10);
        // The Gezgin set takes its private key in the layout that rsaPrivateGezgin builds.
        commands.writePrivateKey(KeyJobsTest.rsaPrivateGezgin(1, RSA));
        // no hash is named for PKCS#1 v1.5: the card takes it from the hash's length
        assertTrue(verifies("SHA256withRSA", RSA.getPublic(), DATA,
                commands.sign(Algorithm.PKCS_1_5, Algorithm.SHA_512, (byte) 1, digest(1))));
        // Only the first two hashes, SHA-1 and SHA-256.
        for (int i = 0; i < 2; i++)
            assertTrue(verifiesPss(i, RSA.getPublic(), commands.sign(Algorithm.PKCS_PSS, HASHES[i], (byte) 1, digest(i))));
        // PSS with SHA-384 and any ECC signature are refused on this set.
        refused(() -> commands.sign(Algorithm.PKCS_PSS, Algorithm.SHA_384, (byte) 1, digest(2)));
        refused(() -> commands.sign(Algorithm.ECC, Algorithm.SHA_256, (byte) 1, digest(1)));
    }

    @Test
    public void v25DecryptsOaepWithEachHashAndPkcs1() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25);
        KeyPair pair = RSA2048;
        commands.writePrivateKey(KeyJobsTest.rsaPrivate(1, pair));
        for (int i = 0; i < HASHES.length; i++) {
            // MGF1 uses the same hash as OAEP, with the default empty label.
            Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPPadding");
            oaep.init(Cipher.ENCRYPT_MODE, pair.getPublic(), new OAEPParameterSpec(NAMES[i], "MGF1",
                    new MGF1ParameterSpec(NAMES[i]), PSource.PSpecified.DEFAULT));
            // Each OAEP hash must round-trip DATA.
            assertArrayEquals(DATA, commands.decrypt(Algorithm.OAEP, HASHES[i], (byte) 1, oaep.doFinal(DATA)));
        }
        Cipher pkcs1 = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        pkcs1.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        // A hash is still passed for PKCS#1 v1.5, here SHA_1.
        assertArrayEquals(DATA, commands.decrypt(Algorithm.PKCS_1_5, Algorithm.SHA_1, (byte) 1, pkcs1.doFinal(DATA)));
    }

    @Test
    public void v25CiphersWithAesAnd3desInEcbAndCbcBothWays() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25);
        // AES key bytes are 0 to 31; the 3DES key is bytes 3 to 18 of it.
        byte[] aes = new byte[32], des = new byte[16];
        for (int i = 0; i < 32; i++)
            aes[i] = (byte) i;
        System.arraycopy(aes, 3, des, 0, 16);
        commands.writeSymmetricKey(new SymmetricKey(header(1), aes, KeyType.SYMMETRIC_AES));
        commands.writeSymmetricKey(new SymmetricKey(header(2), des, KeyType.SYMMETRIC_3DES));
        byte[] data = new byte[48];
        data[5] = 7;
        Algorithm[] modes = { Algorithm.AES_ECB, Algorithm.AES_CBC, Algorithm.DES3_ECB, Algorithm.DES3_CBC };
        for (int i = 0; i < 4; i++) {
            String name = i < 2 ? "AES" : "DESede";
            Cipher cipher = Cipher.getInstance(name + (i % 2 == 1 ? "/CBC" : "/ECB") + "/NoPadding");
            // DESede takes 24 bytes, so the 16-byte key is extended with its first 8 as K1 K2 K1;
            // CBC gets a zero IV of one block, ECB no parameters.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(i < 2 ? aes : concat(des, Arrays.copyOf(des, 8)), name),
                    i % 2 == 1 ? new IvParameterSpec(new byte[cipher.getBlockSize()]) : null);
            // Slot i / 2 + 1 is 1 for the AES modes and 2 for 3DES; 48 bytes are a whole number of
            // 16- and 8-byte blocks, as NoPadding needs.
            byte[] encrypted = commands.symmetricOperation(modes[i], (byte) (i / 2 + 1), data, true);
            assertArrayEquals(cipher.doFinal(data), encrypted);
            // Decrypting the card's ciphertext must give back data.
            assertArrayEquals(data, commands.symmetricOperation(modes[i], (byte) (i / 2 + 1), encrypted, false));
        }
    }

    @Test
    public void v25ComputesTheChecksumWithTheStoredKey() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25);
        // RFC 4493 example 2
        byte[] key = new BigInteger("2b7e151628aed2a6abf7158809cf4f3c", 16).toByteArray();
        commands.writeSymmetricKey(new SymmetricKey(header(3), key, KeyType.SYMMETRIC_AES));
        assertArrayEquals(new BigInteger("070a16b46b4d4144f79bdd9dd04a287c", 16).toByteArray(),
                commands.cryptographicChecksum(Algorithm.AES_CMac, (byte) 3,
                        new BigInteger("6bc1bee22e409f96e93d7e117393172a", 16).toByteArray()));
    }

    @Test
    public void v25HashesWithEachAlgorithm() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25);
        for (int i = 0; i < HASHES.length; i++)
            assertArrayEquals(digest(i), commands.hash(HASHES[i], DATA));
    }

    @Test
    public void certificatesAreTakenByReferenceOfOneOrTwelveBytesOnBothCommandSets() throws Exception
    {
        // The same certificate checks run on both command sets.
        for (byte[] version : new byte[][] { StubCard.V25, StubCard.GEZGIN10 }) {
            AbstractAkisCommands commands = open(version);
            // Forms without a reference and with a 12-byte one are accepted, while an 11-byte
            // reference is refused.
            commands.verifyCertificate(Algorithm.ISO_9796_2_S_1, Algorithm.SHA_256, new byte[64]);
            commands.verifyCertificate(Algorithm.ISO_9796_2_S_2, Algorithm.SHA_1, new byte[12], new byte[64]);
            refused(() -> commands.verifyCertificate(Algorithm.ISO_9796_2_S_1, Algorithm.SHA_256, new byte[11],
                    new byte[64]));
        }
        AbstractAkisCommands gezgin = open(StubCard.GEZGIN10);
        // The Gezgin set also refuses PKCS_1_5 and SHA_512 for certificate checks.
        refused(() -> gezgin.verifyCertificate(Algorithm.PKCS_1_5, Algorithm.SHA_256, new byte[64]));
        refused(() -> gezgin.verifyCertificate(Algorithm.ISO_9796_2_S_1, Algorithm.SHA_512, new byte[64]));
    }

    @Test
    public void unknownAlgorithmsAreRefusedBeforeAnythingIsSent() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25);
        // Each call names an algorithm of the wrong kind for its operation, such as a cipher mode
        // given as a hash, and must be refused.
        refused(() -> commands.sign(Algorithm.OAEP, Algorithm.SHA_256, (byte) 1, new byte[32]));
        refused(() -> commands.sign(Algorithm.PKCS_1_5, Algorithm.AES_ECB, (byte) 1, new byte[32]));
        refused(() -> commands.decrypt(Algorithm.PKCS_PSS, Algorithm.SHA_256, (byte) 1, new byte[128]));
        refused(() -> commands.decrypt(Algorithm.OAEP, Algorithm.AES_ECB, (byte) 1, new byte[128]));
        refused(() -> commands.symmetricOperation(Algorithm.SHA_1, (byte) 1, new byte[16], true));
        refused(() -> commands.cryptographicChecksum(Algorithm.AES_ECB, (byte) 1, new byte[16]));
        refused(() -> commands.hash(Algorithm.AES_ECB, new byte[16]));
    }
}
