/*
 * Stand-in for a smart card: answers command APDUs by ISO 7816-4 from plain in-memory state. It
 * is not a real card; each area of commands is answered by one handler class beside this one.
 */
package smartcardstub;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.smartcardio.CommandAPDU;

public class StubCard
{
    /** Historical bytes of the card versions the library knows; byte 3 is the phase byte. */
    public static final byte[] V25 = { (byte) 0x80, 0x31, (byte) 0xA0, 0x00, 0x02, 0x05 };
    public static final byte[] V22_INF = { (byte) 0x80, 0x31, (byte) 0xA0, 0x00, 0x02, 0x02 };
    public static final byte[] V22_NXP = { (byte) 0x80, 0x31, (byte) 0xA0, 0x00, 0x02, 0x12 };
    public static final byte[] GEZGIN10 = { (byte) 0x80, 0x31, (byte) 0xA0, 0x00, 0x10, 0x10 };
    public static final int PHASE_POSITION = 3;

    /** A command the card refuses: its status word. */
    public static class Refusal extends RuntimeException
    {
        public final int sw;

        public Refusal(int sw)
        {
            super(String.format("%04X", sw));
            this.sw = sw;
        }
    }

    /** Answers the commands of one area, or returns null for a command it does not know. */
    public interface Handler
    {
        byte[] handle(CommandAPDU command);
    }

    private final byte[] historical;
    /** Secure data objects (keys, PINs) by class and id, e.g. 0xBF8101 for PIN 1. */
    public final Map<Integer, byte[]> objects = new HashMap<>();
    /** Objects whose access rule the session does not meet: GET DATA of them is refused (69 82). */
    public final Set<Integer> guarded = new HashSet<>();
    /** The card's side of a secure messaging session, once one is set up (commands with CLA bits 0C). */
    public StubSecureMessaging secureMessaging;
    protected final List<Handler> handlers = new ArrayList<>();
    private final ByteArrayOutputStream chain = new ByteArrayOutputStream();

    public StubCard(byte[] historicalBytes, byte phase)
    {
        historical = historicalBytes.clone();
        historical[PHASE_POSITION] = phase;
        // one handler per area of commands
        handlers.add(new StubPins(this)); // first: it fills in a PIN's tries left before GET DATA reads it
        handlers.add(new StubFiles(this));
        handlers.add(new StubObjects(this));
        handlers.add(new StubCardData());
    }

    public void setPhase(byte phase)
    {
        historical[PHASE_POSITION] = phase;
    }

    public byte[] atr()
    {
        byte[] atr = new byte[2 + historical.length];
        atr[0] = 0x3B;
        atr[1] = (byte) historical.length;
        System.arraycopy(historical, 0, atr, 2, historical.length);
        return atr;
    }

    /** Answers one command APDU; chained commands (CLA bit 10) are joined first. */
    public byte[] process(byte[] apdu)
    {
        try {
            if (secureMessaging != null && (apdu[0] & 0x0C) == 0x0C)
                return secureMessaging.process(apdu);
            CommandAPDU command = new CommandAPDU(apdu);
            if ((command.getCLA() & 0x10) != 0) {
                chain.write(command.getData(), 0, command.getNc());
                return sw(0x9000);
            }
            if (chain.size() > 0) {
                chain.write(command.getData(), 0, command.getNc());
                command = new CommandAPDU(command.getCLA(), command.getINS(), command.getP1(), command.getP2(),
                        chain.toByteArray(), command.getNe());
                chain.reset();
            }
            for (Handler handler : handlers) {
                byte[] answer = handler.handle(command);
                if (answer != null)
                    return answer;
            }
            return sw(0x6D00);
        } catch (Refusal e) {
            return sw(e.sw);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            return sw(0x6700);
        }
    }

    /** The PIN "typed" on the reader's PIN pad; null lets the pad time out (64 00). */
    public String typedPin;

    /**
     * The reader's PIN pad: answers a PIN verify block (PC/SC part 10) by sending the card the
     * VERIFY command at its byte 19 with the typed PIN, in ASCII, as its data, and answers the
     * card's status word.
     */
    public byte[] pinPad(byte[] block)
    {
        if (typedPin == null)
            return sw(0x6400);
        byte[] typed = typedPin.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        byte[] command = new byte[5 + typed.length];
        System.arraycopy(block, 19, command, 0, 4);
        command[4] = (byte) typed.length;
        System.arraycopy(typed, 0, command, 5, typed.length);
        byte[] answer = process(command);
        return new byte[] { answer[answer.length - 2], answer[answer.length - 1] };
    }

    public static byte[] sw(int sw)
    {
        return new byte[] { (byte) (sw >> 8), (byte) sw };
    }

    public static byte[] ok(byte[] data)
    {
        byte[] answer = new byte[data.length + 2];
        System.arraycopy(data, 0, answer, 0, data.length);
        answer[data.length] = (byte) 0x90;
        return answer;
    }
}
