/*
 * Writes, updates and reads key objects on a StubCard through the factory-built command set. The
 * V25 card gets the plain header and key classes, and the GEZGIN10 card gets the Gezgin ones. Each
 * test calls open first, which installs a new card and keeps it in the static card field, so
 * assertions can look into its stored objects and guarded set. RSA and EC key pairs are made once
 * when the class loads and turned into the fixed-width unsigned byte arrays the key classes take.
 * Keys generated on the card are checked by verifying the card's signatures with the JDK Signature
 * classes.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.smartcardio.TerminalFactory;

import org.junit.Test;

import smartcardstub.StubCard;
import smartcardstub.StubProvider;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CIFFactory;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.DiffieHellmanKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCKeyGezgin;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCParams;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCPoint;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyGezgin;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SDOHeader;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SDOHeaderGezgin;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SymmetricKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;

/** Keys on the card through CIFFactory over the stand-in reader. */
public class KeyJobsTest
{
    /**
     * A null curve gives 1024-bit RSA, so the modulus is 128 bytes and each CRT part 64.
     */
    static final KeyPair RSA = pair("RSA", null);
    /**
     * P-256 pair; every coordinate and parameter taken from it below is padded to 32 bytes.
     */
    static final KeyPair EC = pair("EC", "secp256r1");
    static final ARR ACCESS = new ARR(false, new byte[] { 0x2F, 0x06 }, (byte) 1);
    static final byte[] NAME = "key".getBytes(), CHR = "TRCVCA000001".getBytes(), DATA = "text".getBytes();
    /**
     * Set by open and read by tests that inspect stored objects, so it refers to the card of the
     * latest open call.
     */
    static StubCard card;

    static KeyPair pair(String algorithm, String curve)
    {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            // Null picks RSA 1024 and an empty string RSA 2048; any other value is taken as an EC
            // curve name.
            if (curve == null || curve.isEmpty())
                generator.initialize(curve == null ? 1024 : 2048);
            else
                generator.initialize(new ECGenParameterSpec(curve));
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Wrapping the checked exception lets the static fields call this when the class
            // loads.
            throw new IllegalStateException(e);
        }
    }

    static AbstractAkisCommands open(byte[] version) throws Exception
    {
        // Each call replaces the installed card, so a loop over versions starts each pass on an
        // empty card.
        card = StubProvider.install(new StubCard(version, (byte) 0x01));
        return CIFFactory.getAkisCIFInstance(
                new CommandTransmitterPCSC(TerminalFactory.getDefault().terminals().list().get(0), false));
    }

    static byte[] concat(byte[] a, byte[] b)
    {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    static byte[] unsigned(BigInteger v, int size)
    {
        // toByteArray is signed and minimal, so a 1024-bit modulus comes out as 129 bytes with a
        // leading 00, and a small value as fewer than size bytes.
        byte[] b = v.toByteArray();
        int n = Math.min(b.length, size);
        byte[] out = new byte[size];
        // Copies the low n bytes right-aligned: 129 bytes into 128 drops the sign byte, and 31
        // bytes into 32 leaves out[0] as 0.
        System.arraycopy(b, b.length - n, out, size - n, n);
        return out;
    }

    static SDOHeader header(int id)
    {
        // The V25 read-back test finds 1000 as maxUsageCount, 1 as nonRepFlag and 200 as len, with
        // ACCESS as the access rule.
        return new SDOHeader((byte) id, NAME, 0, 1000, 1, 200, ACCESS, null, null);
    }

    /** p, q, dP, dQ, qInv and the modulus, as the key classes take them. */
    static byte[][] crt(KeyPair pair)
    {
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
        BigInteger[] v = { k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(),
                k.getCrtCoefficient(), k.getModulus() };
        byte[][] c = new byte[6][];
        for (int i = 0; i < 6; i++)
            c[i] = unsigned(v[i], k.getModulus().bitLength() / (i == 5 ? 8 : 16));
        return c;
    }

    static RSAKey rsaPrivate(int id, KeyPair pair)
    {
        byte[][] c = crt(pair);
        return new RSAKey(header(id), c[0], c[1], c[2], c[3], c[4], c[5]);
    }

    static RSAKeyGezgin rsaPrivateGezgin(int id, KeyPair pair)
    {
        byte[][] c = crt(pair);
        return new RSAKeyGezgin(new SDOHeaderGezgin((byte) id, NAME, null, null, null), c[0], c[1], c[2], c[3], c[4],
                c[5]);
    }

    static RSAKey rsaPublic(int id, KeyPair pair, byte[] chr, byte cha)
    {
        RSAPublicKey k = (RSAPublicKey) pair.getPublic();
        // The exponent keeps toByteArray's own length, three bytes 01 00 01 for 65537, while the
        // modulus is padded to its full width.
        return new RSAKey(header(id), unsigned(k.getModulus(), k.getModulus().bitLength() / 8),
                k.getPublicExponent().toByteArray(), chr, cha);
    }

    static ECCParams params()
    {
        ECParameterSpec s = ((ECPublicKey) EC.getPublic()).getParams();
        // The leading 0 is passed as given, then the field prime, a, b, generator x and y and the
        // order, each 32 bytes.
        return new ECCParams((byte) 0, unsigned(((ECFieldFp) s.getCurve().getField()).getP(), 32),
                unsigned(s.getCurve().getA(), 32), unsigned(s.getCurve().getB(), 32),
                unsigned(s.getGenerator().getAffineX(), 32), unsigned(s.getGenerator().getAffineY(), 32),
                unsigned(s.getOrder(), 32));
    }

    static ECCKey eccPrivate(int id)
    {
        return new ECCKey(header(id), unsigned(((ECPrivateKey) EC.getPrivate()).getS(), 32), params());
    }

    static byte[] sha256() throws Exception
    {
        // The card's sign call gets this digest while the JDK verifier hashes DATA itself, so the
        // two agree only if the card signs the digest as given.
        return MessageDigest.getInstance("SHA-256").digest(DATA);
    }

    static boolean verifies(String algorithm, PublicKey key, byte[] data, byte[] signature)
            throws Exception
    {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    @Test
    public void rsaPublicKeyIsWrittenUpdatedAndReadBackOnV25() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25);
        RSAKey written = rsaPublic(1, RSA, CHR, (byte) 0x05);
        commands.writePublicKey(written);
        RSAKey read = commands.readPublicKey((byte) 1);
        assertArrayEquals(written.getModulus(), read.getModulus());
        // Written as three bytes, the exponent reads back as four with a leading 00.
        assertArrayEquals(new byte[] { 0, 1, 0, 1 }, read.getPublicExponent());
        assertTrue(read.isCHRExists() && read.isCHAExists());
        assertArrayEquals(NAME, read.header.name);
        // A fresh RSA key under the same id; reading back the new modulus shows the update
        // replaced the stored key.
        written = rsaPublic(1, pair("RSA", null), CHR, (byte) 0x05);
        commands.updatePublicKey(written);
        assertArrayEquals(written.getModulus(), commands.readPublicKey((byte) 1).getModulus());
    }

    @Test
    public void rsaPrivateKeyIsWrittenUpdatedAndItsHeaderReadOnV25() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25);
        commands.writePrivateKey(rsaPrivate(2, RSA));
        // Updating with identical values must succeed on an existing key before its header is read
        // back.
        commands.updatePrivateKey(rsaPrivate(2, RSA));
        SDOHeader read = commands.readPrivateKey((byte) 2).header;
        assertEquals(2, read.keyID);
        assertArrayEquals(NAME, read.name);
        assertEquals(1000, read.maxUsageCount);
        assertEquals(1, read.nonRepFlag);
        assertEquals(200, read.len);
        assertArrayEquals(ACCESS.toByteArray(), read.access.toByteArray());
    }

    @Test
    public void anUpdateOfAMissingKeyIsRefusedBeforeAnythingIsWritten() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25);
        try {
            // Key 3 was never written; the update fails with 6A88, and the empty card.objects
            // afterwards shows nothing was stored.
            commands.updatePublicKey(rsaPublic(3, RSA, null, (byte) -1));
            fail();
        } catch (AkisException e) {
            assertEquals(0x6A88, e.mAkisErrorCode);
        }
        assertTrue(card.objects.isEmpty());
    }

    @Test
    public void rsaKeysAreWrittenAndReadBackOnGezgin() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.GEZGIN10);
        RSAPublicKey pub = (RSAPublicKey) RSA.getPublic();
        // These header values are passed as raw bytes and must come back unchanged.
        byte[] effective = "261218".getBytes(), expiration = "311218".getBytes(), oid = { 0x2B, 6, 1 };
        SDOHeaderGezgin header = new SDOHeaderGezgin((byte) 4, NAME, effective, expiration, oid);
        commands.writePublicKey(new RSAKeyGezgin(header, unsigned(pub.getModulus(), 128),
                pub.getPublicExponent().toByteArray(), CHR));
        RSAKeyGezgin read = commands.readPublicKeyGezgin((byte) 4);
        assertTrue(read.isCHRExists());
        assertArrayEquals(NAME, read.header.name);
        assertArrayEquals(effective, read.header.effectiveDate);
        assertArrayEquals(expiration, read.header.expirationDate);
        assertArrayEquals(oid, read.header.usageOID);
        commands.writePrivateKey(rsaPrivateGezgin(4, RSA));
        assertArrayEquals(NAME, commands.readPrivateKeyGezgin((byte) 4).header.name);
    }

    @Test
    public void eccPrivateKeyIsWrittenUpdatedAndItsHeaderReadOnV25() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25);
        commands.writePrivateKey(eccPrivate(5));
        commands.updatePrivateKey(eccPrivate(5));
        SDOHeader read = commands.readPrivateKeyECC((byte) 5).header;
        assertArrayEquals(NAME, read.name);
        assertEquals(1, read.nonRepFlag);
    }

    @Test
    public void eccKeysAreWrittenOnGezginAndThePrivateHeaderReadBack() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.GEZGIN10);
        ECPoint w = ((ECPublicKey) EC.getPublic()).getW();
        SDOHeaderGezgin header = new SDOHeaderGezgin((byte) 6, NAME, null, null, null);
        ECCPoint point = new ECCPoint(unsigned(w.getAffineX(), 32), unsigned(w.getAffineY(), 32));
        commands.writePublicKey(new ECCKeyGezgin(header, params(), point, CHR));
        commands.writePrivateKey(new ECCKeyGezgin(header, unsigned(((ECPrivateKey) EC.getPrivate()).getS(), 32),
                params()));
        assertArrayEquals(NAME, commands.readPrivateKeyECCGezgin((byte) 6).header.name);
        // ISO-8859-1 maps each byte to one character, so contains works here as a byte-sequence
        // search in the stored object.
        String stored = new String(card.objects.get(0xBFA106), StandardCharsets.ISO_8859_1);
        // X and Y must each appear in the stored object, tagged C5 and C6 with length 32.
        for (byte[] c : new byte[][] { concat(new byte[] { (byte) 0xC5, 32 }, point.getX()),
                concat(new byte[] { (byte) 0xC6, 32 }, point.getY()) })
            assertTrue(stored.contains(new String(c, StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void anEccPublicKeyKeepsTheGivenOrderOnGezgin() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.GEZGIN10);
        ECPoint w = ((ECPublicKey) EC.getPublic()).getW();
        commands.writePublicKey(new ECCKeyGezgin(new SDOHeaderGezgin((byte) 6, NAME, null, null, null), params(),
                new ECCPoint(unsigned(w.getAffineX(), 32), unsigned(w.getAffineY(), 32)), CHR));
        // Tag 85, length 32 and the curve order from params must appear in the stored public
        // object.
        byte[] order = concat(new byte[] { (byte) 0x85, 32 }, params().getBasepointOrder());
        assertTrue(new String(card.objects.get(0xBFA106), StandardCharsets.ISO_8859_1)
                .contains(new String(order, StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void symmetricKeysAreWrittenUpdatedAndReadOnV25() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25);
        byte[] data = new byte[16];
        for (KeyType type : new KeyType[] { KeyType.SYMMETRIC_AES, KeyType.SYMMETRIC_3DES }) {
            // Kind byte given to readSymmetricKey to pick the key type: 8A with AES, 8B with 3DES.
            byte kind = (byte) (type == KeyType.SYMMETRIC_AES ? 0x8A : 0x8B);
            Algorithm ecb = type == KeyType.SYMMETRIC_AES ? Algorithm.AES_ECB : Algorithm.DES3_ECB;
            // Both types are written as a 16-byte all-zero key under id 7.
            commands.writeSymmetricKey(new SymmetricKey(header(7), new byte[16], type));
            assertArrayEquals(NAME, commands.readSymmetricKey((byte) 7, kind).header.name);
            // A zero block is encrypted before and after the update; with the key's first byte
            // changed to 10 the outputs must differ, showing the new key is used.
            byte[] before = commands.symmetricOperation(ecb, (byte) 7, data, true);
            byte[] key = new byte[16];
            key[0] = 0x10;
            commands.updateSymmetricKey(new SymmetricKey(header(7), key, type));
            assertFalse(Arrays.equals(before, commands.symmetricOperation(ecb, (byte) 7, data, true)));
        }
    }

    @Test
    public void diffieHellmanKeyIsWrittenAndItsHeaderReadOnGezgin() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.GEZGIN10);
        SDOHeaderGezgin header = new SDOHeaderGezgin((byte) 8, NAME, null, null, null);
        commands.writePrivateKey(new DiffieHellmanKey(header, new byte[32], new byte[256], new byte[256], null, null));
        assertArrayEquals(NAME, commands.readPrivateKeyDH((byte) 8).header.name);
    }

    @Test
    public void rsaKeyPairGeneratedOnTheCardSignsForTheReturnedPublicKey() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25);
        // 128 is the modulus length in bytes, checked on the returned key; exponent 01 00 01 is
        // 65537, which the verifier key below assumes.
        RSAKey generated = commands.genKeyPair(128, new byte[] { 1, 0, 1 }, ACCESS, (byte) 9);
        assertEquals(128, generated.getModulus().length);
        assertArrayEquals(new byte[] { 0, 1, 0, 1 }, generated.getPublicExponent());
        byte[] signature = commands.sign(Algorithm.PKCS_1_5, Algorithm.SHA_256, (byte) 9, sha256());
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(new BigInteger(1, generated.getModulus()), BigInteger.valueOf(65537)));
        assertTrue(verifies("SHA256withRSA", key, DATA, signature));
    }

    @Test
    public void eccKeyPairGeneratedOnTheCardLiesOnTheCurveAndSigns() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25);
        ECCPoint point = commands.genKeyPairECC(params(), ACCESS, (byte) 10);
        ECParameterSpec s = ((ECPublicKey) EC.getPublic()).getParams();
        BigInteger p = ((ECFieldFp) s.getCurve().getField()).getP();
        BigInteger x = new BigInteger(1, point.getX()), y = new BigInteger(1, point.getY());
        // Checks y^2 = x^3 + ax + b mod p, so the returned point must lie on the curve.
        assertEquals(y.pow(2).mod(p), x.pow(3).add(s.getCurve().getA().multiply(x)).add(s.getCurve().getB()).mod(p));
        byte[] signature = commands.sign(Algorithm.ECC, Algorithm.SHA_256, (byte) 10, sha256());
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), s));
        // The P1363 format takes r and s as raw concatenated values, so the card's ECC signature
        // has to come in that form to verify.
        assertTrue(verifies("SHA256withECDSAinP1363Format", key, DATA, signature));
    }

    @Test
    public void keysAreQueriedDeactivatedAndDeletedOnBothCommandSets() throws Exception
    {
        for (byte[] version : new byte[][] { StubCard.V25, StubCard.GEZGIN10 }) {
            AbstractAkisCommands commands = open(version);
            // Each version takes its own private key class; both use id 11 and type 0x90 in the
            // calls that follow.
            if (version == StubCard.V25)
                commands.writePrivateKey(rsaPrivate(11, RSA));
            else
                commands.writePrivateKey(rsaPrivateGezgin(11, RSA));
            assertTrue(commands.queryObject(0x90, (byte) 11));
            commands.deactivateObject(0x90, (byte) 11);
            // Id 12 was never written, so its query is false.
            assertFalse(commands.queryObject(0x90, (byte) 12));
            // 0xBF900B ends in 0B, id 11; while it sits in the guarded set only the V25 query is
            // checked, and it must still report the key.
            card.guarded.add(0xBF900B);
            if (version == StubCard.V25)
                assertTrue(commands.queryObject(0x90, (byte) 11));
            card.guarded.clear();
            commands.deleteKey(0x90, (byte) 11);
            assertFalse(commands.queryObject(0x90, (byte) 11));
            // Once the key is deleted, deactivating it must throw an unchecked exception.
            refused(() -> commands.deactivateObject(0x90, (byte) 11));
        }
    }

    @Test
    public void wrongKeyTypesAndReferencesAreRefusedBeforeAnythingIsSent() throws Exception
    {
        for (byte[] version : new byte[][] { StubCard.V25, StubCard.GEZGIN10 }) {
            AbstractAkisCommands commands = open(version);
            // Type 0x81 is refused for deletion on both command sets.
            refused(() -> commands.deleteKey(0x81, (byte) 1));
        }
        AbstractAkisCommands commands = open(StubCard.V25);
        refused(() -> commands.readSymmetricKey((byte) 1, (byte) 0x90));
        // The last two fail in constructors alone, an 11-byte CHR and an 8-byte 3DES key, so no
        // card command is involved.
        refused(() -> rsaPublic(1, RSA, new byte[11], (byte) -1));
        refused(() -> new SymmetricKey(header(1), new byte[8], KeyType.SYMMETRIC_3DES));
    }

    /** The library itself refuses (an unchecked exception), not the card (an AkisException). */
    static void refused(FileJobsTest.Call call) throws Exception
    {
        // Only unchecked exceptions count as a refusal; a checked one passes out of this method
        // and the test errors.
        try {
            call.run();
            fail();
        } catch (RuntimeException e) {
        }
    }
}
