/*
 * Picks the command set for a card by matching its ATR historical bytes against a fixed table,
 * after zeroing the life cycle byte so a card matches whatever its phase. The GEZGIN10 row yields
 * CommandsGezgin10, and every other row yields CommandsV25 built with that row's Version. The
 * row's Manufacturer is then stored on the result, and no match throws UnrecognizedCardException.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.util.Arrays;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnrecognizedCardException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Manufacturer;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

/**
 * Picks the command set for a card from the historical bytes of its ATR.
 */
public class CIFFactory
{
    /** Byte of the historical bytes that holds the life cycle phase; it is not compared. */
    private static final int PHASE_BYTE_POSITION = 3;

    /**
     * Rows are tried in order and the first whose bytes equal the masked historical bytes wins;
     * each row keeps 0x00 at the phase position.
     */
    private static final Object[][] KNOWN_CARDS = {
        // historical bytes, version, chip maker
        { new byte[] { (byte) 0x80, 0x31, (byte) 0xA0, 0x00, 0x02, 0x05 }, Version.V25, Manufacturer.NXP },
        { new byte[] { (byte) 0x80, 0x31, (byte) 0xA0, 0x00, 0x02, 0x02 }, Version.V22_UEKAE_INF, Manufacturer.INF },
        { new byte[] { (byte) 0x80, 0x31, (byte) 0xA0, 0x00, 0x02, 0x12 }, Version.V22_UEKAE_NXP, Manufacturer.NXP },
        { new byte[] { (byte) 0x80, 0x31, (byte) 0xA0, 0x00, 0x10, 0x10 }, Version.GEZGIN10, Manufacturer.INF },
    };

    public static AbstractAkisCommands getAkisCIFInstance(ICommandTransmitter transmitter) throws UnrecognizedCardException
    {
        // The copy is masked, not the array the ATR handed back.
        byte[] historical = transmitter.atr().getHistoricalBytes().clone();
        if (historical.length > PHASE_BYTE_POSITION)
            historical[PHASE_BYTE_POSITION] = 0x00;
        for (Object[] card : KNOWN_CARDS) {
            if (!Arrays.equals(historical, (byte[]) card[0]))
                continue;
            Version version = (Version) card[1];
            AbstractAkisCommands commands = version == Version.GEZGIN10
                    ? new CommandsGezgin10(transmitter, version)
                    : new CommandsV25(transmitter, version);
            commands.manufacturer = (Manufacturer) card[2];
            return commands;
        }
        // Also reached for historical bytes of any other length, since Arrays.equals compares
        // lengths too.
        throw new UnrecognizedCardException();
    }
}
