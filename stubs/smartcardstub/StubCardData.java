/*
 * Stand-in for a PC/SC reader and card: the card's own data and the commands of activation,
 * personalisation and authentication. It answers GET DATA and PUT DATA of card data (00 CA / 00 DA
 * with P1 01), the activation-phase serial (80 1B), GET CHALLENGE, MSE SET of the authentication
 * template (A4), INTERNAL, EXTERNAL and MUTUAL AUTHENTICATE, the activation data (80 86) and the
 * init and perso key checks (80 02 / 80 08). It is not a real card.
 */
package smartcardstub;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

public class StubCardData implements StubCard.Handler
{
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The card's device authentication key: INTERNAL AUTHENTICATE signs with it (SHA256withRSA). */
    public static final KeyPair DEVICE_KEY = deviceKey();

    /** Card data objects by the P2 of GET DATA and PUT DATA. */
    private final Map<Integer, byte[]> values = new HashMap<>();

    public StubCardData()
    {
        values.put(0x0B, random(8)); // serial number
        values.put(0x04, new byte[] { 0, 0, 0, 0, 0x01, 0x00, 0x00 }); // memory: 64 KB free, bytes 4 to 6
    }

    private static KeyPair deviceKey()
    {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] random(int length)
    {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    @Override
    public byte[] handle(CommandAPDU c)
    {
        int command = c.getCLA() << 8 | c.getINS();
        int p1p2 = c.getP1() << 8 | c.getP2();
        byte[] data = c.getData();
        switch (command) {
        case 0x00CA:
            if (c.getP1() != 0x01)
                return null;
            // the card's own value of an object not yet read is as long as the first read asks
            byte[] value = values.computeIfAbsent(c.getP2(), p2 -> random(c.getNe()));
            return StubCard.ok(Arrays.copyOf(value, Math.min(value.length, c.getNe())));
        case 0x00DA:
            if (c.getP1() != 0x01)
                return null;
            if (data.length == 0)
                throw new StubCard.Refusal(0x6700);
            values.put(c.getP2(), data);
            return StubCard.sw(0x9000);
        case 0x801B:
            form(p1p2 == 0x0011, data.length == 0);
            return StubCard.ok(values.get(0x0B));
        case 0x0084:
            form(p1p2 == 0, data.length == 0);
            return StubCard.ok(random(c.getNe()));
        case 0x0022:
            if (c.getP2() != 0xA4)
                return null;
            // the algorithm reference 80 comes first
            form(c.getP1() == 0x41 || c.getP1() == 0x81, data.length >= 3 && data[0] == (byte) 0x80 && data[1] == 1);
            return StubCard.sw(0x9000);
        case 0x0088:
            form(p1p2 == 0, data.length == 16);
            return StubCard.ok(sign(data));
        case 0x0082:
            form(p1p2 == 0, data.length > 0);
            // a definite Le (mutual authentication) asks for the card's part; Le 00 asks nothing
            return StubCard.ok(c.getNe() == 256 ? new byte[0] : random(c.getNe()));
        case 0x8086:
            form(c.getP1() == 0 && (c.getP2() == 0 || c.getP2() == 1), data.length > 0);
            return StubCard.sw(0x9000);
        case 0x8002:
        case 0x8008:
            form(p1p2 == 0xFFFF, data.length == 32);
            return StubCard.sw(0x9000);
        default:
            return null;
        }
    }

    /** Refuses a command whose parameters (6A 86) or data length (67 00) do not fit it. */
    private static void form(boolean parameters, boolean length)
    {
        if (!parameters)
            throw new StubCard.Refusal(0x6A86);
        if (!length)
            throw new StubCard.Refusal(0x6700);
    }

    private static byte[] sign(byte[] challenge)
    {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(DEVICE_KEY.getPrivate());
            signature.update(challenge);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
