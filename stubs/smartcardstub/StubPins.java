/*
 * Stand-in for a PC/SC reader and card: the card's PINs. It answers VERIFY (00 20), CHANGE
 * REFERENCE DATA (00 24) and RESET RETRY COUNTER (00 2C) from the PIN objects kept in
 * StubCard.objects under BF 81 and the reference of P2 (bit 80: a PIN of the current DF), as PUT
 * DATA stored them: the PIN in 7F41 82, the try limit in A0 9A and the tries left in A0 9B. A
 * wrong PIN answers 63 Cx with the tries left, a PIN with none left 69 83. It checks no access
 * rule. It is not a real card.
 */
package smartcardstub;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

public class StubPins implements StubCard.Handler
{
    private final StubCard card;

    public StubPins(StubCard card)
    {
        this.card = card;
    }

    /** Gives the card a PIN as PUT DATA would store it (for a command set that cannot write one). */
    public static void setPin(StubCard card, int reference, byte[] pin, int tries)
    {
        Map<Integer, Map<Integer, byte[]>> templates = new LinkedHashMap<>();
        templates.put(0xA0, new LinkedHashMap<>(Map.of(0x9A, StubObjects.tlv(0x9A, new byte[] { (byte) tries }))));
        templates.put(0x7F41, new LinkedHashMap<>(Map.of(0x82, StubObjects.tlv(0x82, pin))));
        card.objects.put(0xBF8100 | reference, StubObjects.object(0xBF8100 | reference, templates));
    }

    @Override
    public byte[] handle(CommandAPDU c)
    {
        int key = 0xBF8100 | c.getP2();
        byte[] data = c.getData();
        switch (c.getINS()) {
        case 0xCB:
            // GET DATA of a PIN, answered by StubObjects: its header reports the tries left
            if (c.getP1() == 0x3F && c.getP2() == 0xFF && data.length > 4 && (data[0] & 0xFF) == 0x4D) {
                int object = (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | data[4] & 0xFF;
                if (object >> 8 == 0xBF81 && card.objects.containsKey(object))
                    put(object, 0xA0, 0x9B, new byte[] { (byte) left(object) });
            }
            return null;
        case 0x20:
            if (c.getP1() != 0)
                return null;
            check(key, data);
            return StubCard.sw(0x9000);
        case 0x24: {
            // the old PIN, as long as the stored one, then the new PIN
            if (c.getP1() != 0)
                return null;
            int n = Math.min(value(key, 0x7F41, 0x82).length, data.length);
            check(key, Arrays.copyOf(data, n));
            if (n == data.length)
                throw new StubCard.Refusal(0x6700);
            put(key, 0x7F41, 0x82, Arrays.copyOfRange(data, n, data.length));
            return StubCard.sw(0x9000);
        }
        case 0x2C:
            // 02: a new PIN and a full counter, 03: a full counter only
            if (c.getP1() != 2 && c.getP1() != 3)
                return null;
            value(key, 0x7F41, 0x82);
            if (c.getP1() == 2)
                put(key, 0x7F41, 0x82, data);
            put(key, 0xA0, 0x9B, value(key, 0xA0, 0x9A));
            return StubCard.sw(0x9000);
        default:
            return null;
        }
    }

    private void check(int key, byte[] pin)
    {
        int left = left(key);
        if (left == 0)
            throw new StubCard.Refusal(0x6983);
        if (!Arrays.equals(pin, value(key, 0x7F41, 0x82))) {
            put(key, 0xA0, 0x9B, new byte[] { (byte) --left });
            throw new StubCard.Refusal(0x63C0 | left);
        }
        put(key, 0xA0, 0x9B, value(key, 0xA0, 0x9A));
    }

    /** The tries left: 9B, or the try limit 9A while no wrong PIN was given. */
    private int left(int key)
    {
        boolean counted = templates(key).getOrDefault(0xA0, Map.of()).containsKey(0x9B);
        return value(key, 0xA0, counted ? 0x9B : 0x9A)[0] & 0xFF;
    }

    private Map<Integer, Map<Integer, byte[]>> templates(int key)
    {
        byte[] object = card.objects.get(key);
        if (object == null)
            throw new StubCard.Refusal(0x6A88);
        // the tag is BF 81 and the reference, whose bit 80 does not mean that more tag bytes follow
        int[] at = { 3 };
        StubObjects.length(object, at);
        return StubObjects.templates(object, at[0], false);
    }

    private byte[] value(int key, int template, int component)
    {
        byte[] tlv = templates(key).getOrDefault(template, Map.of()).get(component);
        if (tlv == null)
            throw new StubCard.Refusal(0x6A88);
        int[] at = { 0 };
        StubObjects.tag(tlv, at);
        StubObjects.length(tlv, at);
        return Arrays.copyOfRange(tlv, at[0], tlv.length);
    }

    private void put(int key, int template, int component, byte[] value)
    {
        Map<Integer, Map<Integer, byte[]>> templates = templates(key);
        templates.computeIfAbsent(template, t -> new LinkedHashMap<>()).put(component, StubObjects.tlv(component, value));
        card.objects.put(key, StubObjects.object(key, templates));
    }
}
