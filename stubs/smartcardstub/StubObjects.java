/*
 * Stand-in for a PC/SC reader and card: the card's secure data objects (keys) and the cryptography
 * done with them. It answers PUT DATA and GET DATA of objects (00 DB / 00 CB with P1P2 3FFF),
 * DELETE KEY (80 1E), GENERATE KEY PAIR (00 47), MSE SET of the signature, confidentiality,
 * checksum and hash templates, and PSO, from the objects kept in StubCard.objects, doing the
 * cryptography through java.security and javax.crypto. It is not a real card.
 *
 * An object is kept as its BER-TLV (BF class id, then its templates A0, 7F48, 7F49, 7F41, A2, each
 * holding its components as PUT DATA sent them); a later PUT DATA replaces components by tag.
 */
package smartcardstub;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CommandAPDU;

public class StubObjects implements StubCard.Handler
{
    private static final String[] HASHES = { null, "SHA-1", "SHA-256", "SHA-384", "SHA-512" };
    /** DER DigestInfo of each hash above, up to the hash value. */
    private static final String[] DIGEST_INFO = { null, "3021300906052b0e03021a05000414",
            "3031300d060960864801650304020105000420", "3041300d060960864801650304020205000430",
            "3051300d060960864801650304020305000440" };

    private final StubCard card;
    /** The data of the last MSE SET by control reference template (B6, B8, B4, AA): tag to value. */
    private final Map<Integer, Map<Integer, byte[]>> environments = new HashMap<>();

    public StubObjects(StubCard card)
    {
        this.card = card;
    }

    @Override
    public byte[] handle(CommandAPDU c)
    {
        int p1p2 = c.getP1() << 8 | c.getP2();
        try {
            switch (c.getINS()) {
            case 0xDB:
                return p1p2 == 0x3FFF ? putData(c.getData()) : null;
            case 0xCB:
                return p1p2 == 0x3FFF ? getData(c.getData()) : null;
            case 0x1E:
                if (card.objects.remove(tag(c.getData(), new int[1])) == null)
                    throw new StubCard.Refusal(0x6A88);
                return StubCard.sw(0x9000);
            case 0x47:
                return generate(tag(c.getData(), new int[] { 2 }));
            case 0x22:
                if (c.getP2() != 0xB6 && c.getP2() != 0xB8 && c.getP2() != 0xB4 && c.getP2() != 0xAA)
                    return null;
                // P1 is not checked, so any P1 with one of these P2 values replaces the stored
                // template. Under ISO 7816-4, the low bits of P1 tell SET from STORE, RESTORE and
                // ERASE, and the high bits say which operations the template is for.
                environments.put(c.getP2(), parse(c.getData(), 0, c.getNc()));
                return StubCard.sw(0x9000);
            case 0x2A:
                return pso(p1p2, c.getData());
            default:
                return null;
            }
        } catch (GeneralSecurityException e) {
            throw new StubCard.Refusal(0x6A80);
        }
    }

    // ---- secure data objects

    private byte[] putData(byte[] data)
    {
        // 4D (header list): create the object, with room for the components the list names
        boolean create = (data[0] & 0xFF) == 0x4D;
        int[] at = { create ? 2 : 0 };
        int key = tag(data, at);
        if (key >> 16 != 0xBF)
            throw new StubCard.Refusal(0x6A80);
        length(data, at);
        Map<Integer, Map<Integer, byte[]>> templates = create ? new LinkedHashMap<>() : templates(key);
        for (Map.Entry<Integer, Map<Integer, byte[]>> t : templates(data, at[0], create).entrySet())
            templates.computeIfAbsent(t.getKey(), k -> new LinkedHashMap<>()).putAll(t.getValue());
        card.objects.put(key, object(key, templates));
        return StubCard.sw(0x9000);
    }

    /** Answers the parts a 4D list asks for: a template whole (tag 80) or some of its components. */
    private byte[] getData(byte[] list)
    {
        int[] at = { 2 };
        int key = tag(list, at);
        int end = length(list, at);
        end += at[0];
        Map<Integer, Map<Integer, byte[]>> templates = templates(key);
        if (card.guarded.contains(key))
            throw new StubCard.Refusal(0x6982);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        while (at[0] < end) {
            int t = tag(list, at);
            Map<Integer, byte[]> components = templates.getOrDefault(t, new HashMap<>());
            ByteArrayOutputStream part = new ByteArrayOutputStream();
            if ((list[at[0]] & 0xFF) == 0x80) {
                at[0]++;
                components.values().forEach(part::writeBytes);
            } else {
                int partEnd = length(list, at) + at[0];
                while (at[0] < partEnd) {
                    byte[] component = components.get(tag(list, at));
                    at[0]++;
                    if (component != null)
                        part.writeBytes(component);
                }
            }
            if (part.size() > 0)
                answer.writeBytes(tlv(t, part.toByteArray()));
        }
        if (answer.size() == 0)
            throw new StubCard.Refusal(0x6A88);
        return StubCard.ok(tlv(key, answer.toByteArray()));
    }

    /** The templates of a stored object, refused with 6A88 when there is none. */
    private Map<Integer, Map<Integer, byte[]>> templates(int key)
    {
        byte[] object = card.objects.get(key);
        if (object == null)
            throw new StubCard.Refusal(0x6A88);
        int[] at = { 0 };
        tag(object, at);
        length(object, at);
        return templates(object, at[0], false);
    }

    /**
     * Template tag to its components (tag to whole TLV), in order; a component that runs past its
     * template is refused. lengthsOnly reads a header list, whose components get zero values.
     */
    static Map<Integer, Map<Integer, byte[]>> templates(byte[] b, int pos, boolean lengthsOnly)
    {
        Map<Integer, Map<Integer, byte[]>> templates = new LinkedHashMap<>();
        int[] at = { pos };
        while (at[0] < b.length) {
            int t = tag(b, at);
            int end = at[0] < b.length ? length(b, at) + at[0] : at[0];
            if (lengthsOnly && t == 0xA0) {
                at[0] = end;
                continue;
            }
            Map<Integer, byte[]> components = templates.computeIfAbsent(t, k -> new LinkedHashMap<>());
            while (at[0] < end) {
                int start = at[0];
                int c = tag(b, at);
                int n = length(b, at);
                if (lengthsOnly) {
                    components.put(c, tlv(c, new byte[n]));
                    continue;
                }
                at[0] += n;
                if (at[0] > b.length)
                    throw new StubCard.Refusal(0x6A80);
                components.put(c, Arrays.copyOfRange(b, start, at[0]));
            }
            if (at[0] != end)
                throw new StubCard.Refusal(0x6A80);
        }
        return templates;
    }

    static byte[] object(int key, Map<Integer, Map<Integer, byte[]>> templates)
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<Integer, Map<Integer, byte[]>> t : templates.entrySet()) {
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            t.getValue().values().forEach(value::writeBytes);
            body.writeBytes(tlv(t.getKey(), value.toByteArray()));
        }
        return tlv(key, body.toByteArray());
    }

    /** The value of a component of a stored object, refused with 6A88 when absent. */
    private byte[] value(int key, int template, int component)
    {
        byte[] tlv = templates(key).getOrDefault(template, new HashMap<>()).get(component);
        if (tlv == null)
            throw new StubCard.Refusal(0x6A88);
        int[] at = { 0 };
        tag(tlv, at);
        length(tlv, at);
        return Arrays.copyOfRange(tlv, at[0], tlv.length);
    }

    private BigInteger number(int key, int template, int component)
    {
        return new BigInteger(1, value(key, template, component));
    }

    // ---- key pairs

    private byte[] generate(int key) throws GeneralSecurityException
    {
        Map<Integer, Map<Integer, byte[]>> add = new HashMap<>();
        if ((key >> 8 & 0xFF) == 0x91) {
            int size = value(key, 0x7F48, 0x93).length;
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(curve(key));
            KeyPair pair = generator.generateKeyPair();
            ECPoint w = ((ECPublicKey) pair.getPublic()).getW();
            BigInteger s = ((ECPrivateKey) pair.getPrivate()).getS();
            add.put(0x7F48, Map.of(0x92, tlv(0x92, unsigned(s, size))));
            merge(key, add);
            byte[] point = concat(new byte[] { 4 }, unsigned(w.getAffineX(), size), unsigned(w.getAffineY(), size));
            return StubCard.ok(tlv(0x7F49, tlv(0x86, point)));
        }
        if ((key >> 8 & 0xFF) != 0x90)
            throw new StubCard.Refusal(0x6A80);
        int size = value(key, 0x7F48, 0x81).length;
        int publicKey = 0xBFA000 | key & 0xFF;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(new RSAKeyGenParameterSpec(size * 8, number(publicKey, 0x7F49, 0x82)));
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        byte[] modulus = unsigned(k.getModulus(), size);
        Map<Integer, byte[]> parts = new LinkedHashMap<>();
        BigInteger[] values = { k.getPrimeP(), k.getPrimeQ(), k.getCrtCoefficient(), k.getPrimeExponentP(),
                k.getPrimeExponentQ() };
        for (int i = 0; i < values.length; i++)
            parts.put(0x92 + i, tlv(0x92 + i, unsigned(values[i], size / 2)));
        parts.put(0x81, tlv(0x81, modulus));
        add.put(0x7F48, parts);
        merge(key, add);
        add.clear();
        add.put(0x7F49, Map.of(0x81, tlv(0x81, modulus)));
        merge(publicKey, add);
        return StubCard.ok(tlv(0x7F49, tlv(0x81, modulus)));
    }

    private void merge(int key, Map<Integer, Map<Integer, byte[]>> add)
    {
        Map<Integer, Map<Integer, byte[]>> templates = templates(key);
        add.forEach((t, c) -> templates.computeIfAbsent(t, k -> new LinkedHashMap<>()).putAll(c));
        card.objects.put(key, object(key, templates));
    }

    private ECParameterSpec curve(int key)
    {
        EllipticCurve curve = new EllipticCurve(new ECFieldFp(number(key, 0x7F48, 0x93)),
                number(key, 0x7F48, 0x94), number(key, 0x7F48, 0x95));
        return new ECParameterSpec(curve, new ECPoint(number(key, 0x7F48, 0xC3), number(key, 0x7F48, 0xC4)),
                number(key, 0x7F48, 0x97), 1);
    }

    // ---- PSO

    private Map<Integer, byte[]> environment(int template, int keyTag)
    {
        Map<Integer, byte[]> environment = environments.get(template);
        if (environment == null || !environment.containsKey(0x80) || !environment.containsKey(keyTag))
            throw new StubCard.Refusal(0x6985);
        return environment;
    }

    private byte[] pso(int p1p2, byte[] data) throws GeneralSecurityException
    {
        switch (p1p2) {
        case 0x9E9A:
            return StubCard.ok(sign(environment(0xB6, 0x84), data));
        case 0x8082:
            if (environments.containsKey(0xB8) && environments.get(0xB8).containsKey(0x84))
                return StubCard.ok(decipher(environment(0xB8, 0x84), data));
            return StubCard.ok(symmetric(environment(0xB8, 0x83), data, false));
        case 0x8280:
            return StubCard.ok(symmetric(environment(0xB8, 0x83), data, true));
        case 0x8E80:
            return StubCard.ok(checksum(environment(0xB4, 0x83), data));
        case 0x9080:
            int hash = environment(0xAA, 0x80).get(0x80)[0] & 0xFF;
            return StubCard.ok(MessageDigest.getInstance(hash(Integer.numberOfTrailingZeros(hash) + 1)).digest(data));
        case 0x00AE:
        case 0x00BE:
            // Verify certificate (00AE, 00BE) succeeds here as soon as the B6 environment names an
            // algorithm (80) and a key (83), and the data is never read. Under ISO 7816-8 the card
            // verifies the certificate and refuses the command when the check fails.
            environment(0xB6, 0x83);
            return StubCard.sw(0x9000);
        default:
            return null;
        }
    }

    private static String hash(int index)
    {
        if (index < 1 || index >= HASHES.length)
            throw new StubCard.Refusal(0x6A80);
        return HASHES[index];
    }

    /** Signs the given hash: PKCS#1 v1.5 (82), PSS (81) or ECDSA (83); the hash in bits 3 to 5. */
    private byte[] sign(Map<Integer, byte[]> environment, byte[] digest) throws GeneralSecurityException
    {
        int algorithm = environment.get(0x80)[0] & 0xFF;
        int id = environment.get(0x84)[0] & 0xFF;
        if ((algorithm & 7) == 3) {
            int key = 0xBF9100 | id;
            PrivateKey k = KeyFactory.getInstance("EC").generatePrivate(
                    new ECPrivateKeySpec(number(key, 0x7F48, 0x92), curve(key)));
            Signature signature = Signature.getInstance("NONEwithECDSAinP1363Format");
            signature.initSign(k);
            signature.update(digest);
            return signature.sign();
        }
        int index = algorithm >> 3 & 7;
        // no hash named: the one whose length the given hash has
        for (int i = 1; index == 0 && i < HASHES.length; i++)
            if (MessageDigest.getInstance(HASHES[i]).getDigestLength() == digest.length)
                index = i;
        MessageDigest md = MessageDigest.getInstance(hash(index));
        if (md.getDigestLength() != digest.length)
            throw new StubCard.Refusal(0x6A80);
        int key = 0xBF9000 | id;
        if ((algorithm & 7) == 2) {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, rsa(key));
            return cipher.doFinal(concat(new BigInteger(DIGEST_INFO[index], 16).toByteArray(), digest));
        }
        if ((algorithm & 7) != 1)
            throw new StubCard.Refusal(0x6A80);
        // EMSA-PSS (RFC 8017 9.1.1) with a salt as long as the hash
        RSAPrivateKey k = rsa(key);
        int bits = k.getModulus().bitLength() - 1, emLength = (bits + 7) / 8, h = digest.length;
        byte[] salt = new byte[h];
        new SecureRandom().nextBytes(salt);
        md.update(new byte[8]);
        md.update(digest);
        byte[] hashOfM = md.digest(salt);
        byte[] db = new byte[emLength - h - 1];
        db[db.length - h - 1] = 1;
        System.arraycopy(salt, 0, db, db.length - h, h);
        for (int counter = 0, i = 0; i < db.length; counter++) {
            md.update(hashOfM);
            byte[] mask = md.digest(new byte[] { (byte) (counter >> 24), (byte) (counter >> 16), (byte) (counter >> 8),
                    (byte) counter });
            for (int j = 0; j < mask.length && i < db.length; j++)
                db[i++] ^= mask[j];
        }
        db[0] &= 0xFF >> (8 * emLength - bits);
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, k);
        return cipher.doFinal(concat(db, hashOfM, new byte[] { (byte) 0xBC }));
    }

    /** The private RSA key of an object (7F48: 92 p, 93 q, 95 dP, 96 dQ), d solved from dP and dQ. */
    private RSAPrivateKey rsa(int key) throws GeneralSecurityException
    {
        BigInteger p = number(key, 0x7F48, 0x92), q = number(key, 0x7F48, 0x93);
        BigInteger dp = number(key, 0x7F48, 0x95), dq = number(key, 0x7F48, 0x96);
        BigInteger p1 = p.subtract(BigInteger.ONE), q1 = q.subtract(BigInteger.ONE), g = p1.gcd(q1);
        BigInteger t = dq.subtract(dp).divide(g).multiply(p1.divide(g).modInverse(q1.divide(g))).mod(q1.divide(g));
        return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(p.multiply(q), dp.add(p1.multiply(t))));
    }

    /** OAEP (C0) or PKCS#1 v1.5 (A0); the OAEP hash in bits 2 and 3: 1 SHA-1, 2 SHA-256, 0 SHA-384, 3 SHA-512. */
    private byte[] decipher(Map<Integer, byte[]> environment, byte[] data) throws GeneralSecurityException
    {
        int algorithm = environment.get(0x80)[0] & 0xFF;
        Cipher cipher;
        if ((algorithm & 0xE0) == 0xC0) {
            String hash = HASHES[new int[] { 3, 1, 2, 4 }[algorithm >> 2 & 3]];
            cipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            cipher.init(Cipher.DECRYPT_MODE, rsa(0xBF9000 | environment.get(0x84)[0] & 0xFF), new OAEPParameterSpec(hash,
                    "MGF1", new MGF1ParameterSpec(hash), PSource.PSpecified.DEFAULT));
        } else if ((algorithm & 0xE0) == 0xA0) {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, rsa(0xBF9000 | environment.get(0x84)[0] & 0xFF));
        } else
            throw new StubCard.Refusal(0x6A80);
        return cipher.doFinal(data);
    }

    /** The secret key named by 83: AES (bit 1, object BF 8A) or 3DES (bit 0, object BF 8B). */
    private SecretKeySpec secret(Map<Integer, byte[]> environment)
    {
        int algorithm = environment.get(0x80)[0] & 0xFF;
        boolean aes = (algorithm & 2) != 0;
        byte[] key = value((aes ? 0xBF8A00 : 0xBF8B00) | environment.get(0x83)[0] & 0xFF, 0xA2, 0x91);
        if (!aes && key.length == 16)
            key = concat(key, Arrays.copyOf(key, 8));
        return new SecretKeySpec(key, aes ? "AES" : "DESede");
    }

    /** AES or 3DES, ECB (bit 2) or CBC (bit 3) with a zero IV, no padding; 10 enciphers, 80 deciphers. */
    private byte[] symmetric(Map<Integer, byte[]> environment, byte[] data, boolean encipher)
            throws GeneralSecurityException
    {
        int algorithm = environment.get(0x80)[0] & 0xFF;
        if ((algorithm & (encipher ? 0x10 : 0x80)) == 0)
            throw new StubCard.Refusal(0x6985);
        SecretKeySpec key = secret(environment);
        boolean cbc = (algorithm & 8) != 0;
        Cipher cipher = Cipher.getInstance(key.getAlgorithm() + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
        int mode = encipher ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (cbc)
            cipher.init(mode, key, new IvParameterSpec(new byte[cipher.getBlockSize()]));
        else
            cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    /** CBC-MAC (1x), retail MAC (2x, 3DES) or CMAC (4x), the first two over ISO 9797-1 method 2 padding. */
    private byte[] checksum(Map<Integer, byte[]> environment, byte[] data) throws GeneralSecurityException
    {
        int kind = (environment.get(0x80)[0] & 0xFF) >> 4;
        SecretKeySpec key = secret(environment);
        Cipher cbc = Cipher.getInstance(key.getAlgorithm() + "/CBC/NoPadding");
        int size = cbc.getBlockSize();
        byte[] padded = Arrays.copyOf(data, (data.length / size + 1) * size);
        padded[data.length] = (byte) 0x80;
        if (kind == 4) {
            Cipher ecb = Cipher.getInstance(key.getAlgorithm() + "/ECB/NoPadding");
            ecb.init(Cipher.ENCRYPT_MODE, key);
            byte[] sub = ecb.doFinal(new byte[size]);
            boolean whole = data.length > 0 && data.length % size == 0;
            for (int i = whole ? 1 : 2; i > 0; i--)
                sub = unsigned(new BigInteger(1, sub).shiftLeft(1).xor(BigInteger.valueOf(sub[0] < 0 ? size == 16 ? 0x87 : 0x1B : 0)), size);
            if (whole)
                padded = data.clone();
            for (int i = 0; i < size; i++)
                padded[padded.length - size + i] ^= sub[i];
        } else if (kind == 2 && key.getAlgorithm().equals("DESede")) {
            SecretKeySpec k1 = new SecretKeySpec(key.getEncoded(), 0, 8, "DES");
            Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, k1, new IvParameterSpec(new byte[8]));
            byte[] mac = Arrays.copyOfRange(des.doFinal(padded), padded.length - 8, padded.length);
            Cipher single = Cipher.getInstance("DES/ECB/NoPadding");
            single.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getEncoded(), 8, 8, "DES"));
            mac = single.doFinal(mac);
            single.init(Cipher.ENCRYPT_MODE, k1);
            return single.doFinal(mac);
        } else if (kind != 1)
            throw new StubCard.Refusal(0x6A80);
        cbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[size]));
        return Arrays.copyOfRange(cbc.doFinal(padded), padded.length - size, padded.length);
    }

    // ---- BER-TLV

    /** Reads a tag of one or more bytes at at[0] and moves past it. */
    static int tag(byte[] b, int[] at)
    {
        int tag = b[at[0]++] & 0xFF;
        // a secure data object's tag is BF, its class and its id, whatever the id's top bit
        if (tag == 0xBF) {
            tag = 0xBF0000 | (b[at[0]] & 0xFF) << 8 | b[at[0] + 1] & 0xFF;
            at[0] += 2;
            return tag;
        }
        if ((tag & 0x1F) == 0x1F)
            do
                tag = tag << 8 | b[at[0]] & 0xFF;
            while ((b[at[0]++] & 0x80) != 0);
        return tag;
    }

    static int length(byte[] b, int[] at)
    {
        int first = b[at[0]++] & 0xFF;
        if (first < 0x80)
            return first;
        int length = 0;
        for (int i = 0; i < (first & 0x7F); i++)
            length = length << 8 | b[at[0]++] & 0xFF;
        return length;
    }

    static byte[] tlv(int tag, byte[] value)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int shift = tag > 0xFFFF ? 16 : tag > 0xFF ? 8 : 0; shift >= 0; shift -= 8)
            out.write(tag >> shift);
        int n = value.length;
        if (n >= 0x100)
            out.writeBytes(new byte[] { (byte) 0x82, (byte) (n >> 8), (byte) n });
        else if (n >= 0x80)
            out.writeBytes(new byte[] { (byte) 0x81, (byte) n });
        else
            out.write(n);
        out.writeBytes(value);
        return out.toByteArray();
    }

    private static Map<Integer, byte[]> parse(byte[] b, int pos, int end)
    {
        Map<Integer, byte[]> values = new HashMap<>();
        int[] at = { pos };
        while (at[0] < end) {
            int t = tag(b, at);
            int n = length(b, at);
            values.put(t, Arrays.copyOfRange(b, at[0], at[0] += n));
        }
        return values;
    }

    private static byte[] unsigned(BigInteger v, int size)
    {
        byte[] b = v.toByteArray();
        byte[] out = new byte[size];
        int n = Math.min(b.length, size);
        System.arraycopy(b, b.length - n, out, size - n, n);
        return out;
    }

    static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.writeBytes(part);
        return out.toByteArray();
    }
}
