/*
 * Stand-in for a PC/SC reader and card: the card's side of secure messaging. Handed the four values
 * the caller gives activateSecureMsgingDeviceAuth, it derives the session keys (SHA-256 of the
 * XOR of KICC and KIFD with the counter 1 or 2) and the send sequence counter (RICC then RIFD, 8
 * bytes each). For each command sent with CLA bits 0C it checks the MAC (8E), deciphers the data
 * (87), has the card answer the plain command, and wraps the answer in 87, 99 and 8E objects.
 * It is not a real card.
 */
package smartcardstub;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.smartcardio.CommandAPDU;

public class StubSecureMessaging
{
    private final StubCard card;
    private final SecretKeySpec enc;
    private final SecretKeySpec mac;
    private final byte[] ssc = new byte[16];

    public StubSecureMessaging(StubCard card, byte[] kicc, byte[] ricc, byte[] kifd, byte[] rifd)
            throws GeneralSecurityException
    {
        this.card = card;
        byte[] seed = new byte[36];
        for (int i = 0; i < 32; i++)
            seed[i] = (byte) (kicc[i] ^ kifd[i]);
        seed[35] = 1;
        enc = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed), "AES");
        seed[35] = 2;
        mac = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed), "AES");
        System.arraycopy(ricc, 0, ssc, 0, 8);
        System.arraycopy(rifd, 0, ssc, 8, 8);
    }

    /** Answers one command sent with CLA bits 0C; a wrong MAC is answered 69 88 in the clear. */
    public byte[] process(byte[] apdu)
    {
        try {
            return answer(apdu);
        } catch (GeneralSecurityException e) {
            return StubCard.sw(0x6988);
        }
    }

    private byte[] answer(byte[] apdu) throws GeneralSecurityException
    {
        CommandAPDU c = new CommandAPDU(apdu);
        byte[] body = c.getData();
        // each object by tag: its start in the body, then the start and end of its value
        Map<Integer, int[]> objects = new HashMap<>();
        for (int at = 0; at < body.length;) {
            int start = at, tag = body[at++] & 0xFF, length = body[at++] & 0xFF;
            if (length > 0x80) {
                int n = length & 0x7F;
                length = 0;
                while (n-- > 0)
                    length = length << 8 | body[at++] & 0xFF;
            }
            objects.put(tag, new int[] { start, at, at + length });
            at += length;
        }
        increment();
        int[] cc = objects.get(0x8E);
        if (cc == null || !Arrays.equals(Arrays.copyOfRange(body, cc[1], cc[2]),
                mac(StubObjects.concat(pad(Arrays.copyOf(apdu, 4)), Arrays.copyOf(body, cc[0])))))
            return StubCard.sw(0x6988);
        int[] d = objects.get(0x87);
        byte[] data = d == null ? new byte[0]
                : unpad(cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(body, d[1] + 1, d[2])));
        int[] le = objects.get(0x97);
        int ne = le == null ? 0 : body[le[1]] == 0 ? 256 : body[le[1]] & 0xFF;
        byte[] answer = card.process(new CommandAPDU(c.getCLA() & ~0x0C, c.getINS(), c.getP1(), c.getP2(), data, ne)
                .getBytes());

        increment();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (answer.length > 2) {
            byte[] cryptogram = cipher(Cipher.ENCRYPT_MODE, pad(Arrays.copyOf(answer, answer.length - 2)));
            out.write(0x87);
            int length = cryptogram.length + 1;
            if (length >= 0x100)
                out.write(new byte[] { (byte) 0x82, (byte) (length >> 8) }, 0, 2);
            else if (length >= 0x80)
                out.write(0x81);
            out.write(length);
            out.write(0x01);
            out.write(cryptogram, 0, cryptogram.length);
        }
        out.write(new byte[] { (byte) 0x99, 2, answer[answer.length - 2], answer[answer.length - 1] }, 0, 4);
        byte[] checksum = mac(out.toByteArray());
        out.write(0x8E);
        out.write(16);
        out.write(checksum, 0, 16);
        return StubCard.ok(out.toByteArray());
    }

    private void increment()
    {
        for (int i = ssc.length - 1; i >= 0 && ++ssc[i] == 0; i--)
            ;
    }

    /** AES-CBC with the encryption key; the IV is the counter enciphered with that key. */
    private byte[] cipher(int mode, byte[] data) throws GeneralSecurityException
    {
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, enc);
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(mode, enc, new IvParameterSpec(ecb.doFinal(ssc)));
        return cbc.doFinal(data);
    }

    /**
     * The MAC over the counter and the data: padded, the last block XORed with the subkey K1 of
     * CMAC (the key's encipherment of zeros doubled), then AES-CBC from a zero IV.
     */
    private byte[] mac(byte[] data) throws GeneralSecurityException
    {
        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, mac);
        byte[] l = ecb.doFinal(new byte[16]);
        byte[] k1 = new byte[16];
        for (int i = 0; i < 16; i++)
            k1[i] = (byte) (l[i] << 1 | (i < 15 ? (l[i + 1] & 0xFF) >> 7 : 0));
        if (l[0] < 0)
            k1[15] ^= (byte) 0x87;
        byte[] m = pad(StubObjects.concat(ssc, data));
        for (int i = 0; i < 16; i++)
            m[m.length - 16 + i] ^= k1[i];
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, mac, new IvParameterSpec(new byte[16]));
        byte[] out = cbc.doFinal(m);
        return Arrays.copyOfRange(out, out.length - 16, out.length);
    }

    /** ISO 7816-4 padding: 80, then zeros up to a whole 16-byte block. */
    private static byte[] pad(byte[] data)
    {
        byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        padded[data.length] = (byte) 0x80;
        return padded;
    }

    private static byte[] unpad(byte[] data)
    {
        int end = data.length - 1;
        while (data[end] == 0)
            end--;
        if (data[end] != (byte) 0x80)
            throw new StubCard.Refusal(0x6988);
        return Arrays.copyOf(data, end);
    }
}
