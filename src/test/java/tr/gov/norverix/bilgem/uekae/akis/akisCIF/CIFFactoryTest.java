/*
 * Checks which command set CIFFactory returns for each known card, that it refuses an unknown one,
 * and that closing the transmitter disconnects the reader. Each test installs a StubCard through
 * StubProvider before a transmitter is built on the reader.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.Test;

import smartcardstub.StubCard;
import smartcardstub.StubProvider;
import smartcardstub.StubReader;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnrecognizedCardException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CIFFactory;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CommandsGezgin10;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CommandsV25;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;

public class CIFFactoryTest
{
    /**
     * The card is installed before the terminal is listed and the transmitter built, so CIFFactory
     * reads this card's ATR.
     */
    private static AbstractAkisCommands commandsFor(byte[] historicalBytes, byte phase) throws Exception
    {
        StubProvider.install(new StubCard(historicalBytes, phase));
        CardTerminal terminal = TerminalFactory.getDefault().terminals().list().get(0);
        return CIFFactory.getAkisCIFInstance(new CommandTransmitterPCSC(terminal, false));
    }

    @Test
    public void picksTheCommandSetOfEachKnownVersionWhateverThePhase() throws Exception
    {
        // Each call uses a different phase byte (1 to 4), showing the phase never affects the
        // choice; both V22 cards get CommandsV25, and only GEZGIN10 gets CommandsGezgin10.
        assertEquals(CommandsV25.class, commandsFor(StubCard.V25, (byte) 0x01).getClass());
        assertEquals(CommandsV25.class, commandsFor(StubCard.V22_INF, (byte) 0x02).getClass());
        assertEquals(CommandsV25.class, commandsFor(StubCard.V22_NXP, (byte) 0x03).getClass());
        assertEquals(CommandsGezgin10.class, commandsFor(StubCard.GEZGIN10, (byte) 0x04).getClass());
    }

    @Test(expected = UnrecognizedCardException.class)
    public void refusesAnUnknownCard() throws Exception
    {
        // Differs from the V25 table row only in its last byte, 0x06 against 0x05, so no row
        // matches.
        commandsFor(new byte[] { (byte) 0x80, 0x31, (byte) 0xA0, 0x00, 0x02, 0x06 }, (byte) 0x01);
    }

    @Test
    public void closeCardTerminalDisconnects() throws Exception
    {
        StubProvider.install(new StubCard(StubCard.V25, (byte) 0x01));
        // Built straight on StubReader.INSTANCE, so the assertion reads the very reader the
        // transmitter was given.
        CommandTransmitterPCSC transmitter = new CommandTransmitterPCSC(StubReader.INSTANCE, false);
        transmitter.closeCardTerminal();
        assertFalse(StubReader.INSTANCE.isConnected());
    }
}
