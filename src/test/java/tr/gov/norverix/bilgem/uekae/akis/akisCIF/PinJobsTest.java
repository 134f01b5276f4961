/*
 * Exercises PIN reading, verification, PIN pad verification, change and unblocking through the
 * command class CIFFactory picks, mostly on version 2.5 cards. open() installs a card in the given
 * life-cycle phase and writes two PINs holding 1111, reference 81 under the DF and 01 under the
 * MF; verify and the change and unlock calls choose between them by the MF flag or method. Each
 * PIN gets 3 tries, so block() uses them all up with wrong values.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.FileJobsTest.refused;

import org.junit.Test;

import smartcardstub.StubCard;
import smartcardstub.StubProvider;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PIN;

/** PIN objects and PIN checks through CIFFactory over the stand-in reader. */
public class PinJobsTest
{
    /**
     * OLD equals the value that open() writes; PUK is the value the tests later give the PINs with
     * references 82 and 02.
     */
    static final byte[] OLD = "1111".getBytes(), NEW = "2222".getBytes(), PUK = "87654321".getBytes();
    StubCard card;

    /** A card in the given phase with the DF PIN 1 (81) and the MF PIN 1 (01), both OLD. */
    AbstractAkisCommands open(byte[] version, LifeCycle phase) throws Exception
    {
        // card is kept in the field so that tests can set the PIN pad input or add PINs after
        // open().
        card = StubProvider.install(new StubCard(version, phase.getValue()));
        AbstractAkisCommands commands = PKCS11FunctionsTest.open();
        PKCS11FunctionsTest.pin(commands, card, 0x81, "1111");
        PKCS11FunctionsTest.pin(commands, card, 0x01, "1111");
        return commands;
    }

    /**
     * Three wrong tries with NEW take a PIN with 3 tries through 63C2, 63C1 and 63C0, which blocks
     * it; the PIN's value must not be NEW, and isMF picks the MF PIN over the DF PIN.
     */
    static void block(AbstractAkisCommands commands, boolean isMF) throws Exception
    {
        for (int left = 2; left >= 0; left--)
            refused(0x63C0 | left, () -> commands.verify((byte) 1, NEW, isMF));
    }

    @Test
    public void pinIsWrittenAndReadBackWithItsTriesLeft() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25, LifeCycle.OPERATION);
        PIN pin = commands.readPIN((byte) 0x81);
        assertArrayEquals("pin".getBytes(), pin.header.name);
        assertArrayEquals(PKCS11FunctionsTest.ACCESS, pin.header.access.toByteArray());
        assertEquals(3, pin.header.maxTryCount);
        assertEquals(3, pin.header.remTryCount);
        // One wrong try lowers the tries left that are read back from 3 to 2.
        refused(0x63C2, () -> commands.verify((byte) 1, NEW, false));
        assertEquals(2, commands.readPIN((byte) 0x81).header.remTryCount);
    }

    @Test
    public void verifyChecksTheDFOrTheMFPinAsTheReferenceBitSays() throws Exception
    {
        for (byte[] version : new byte[][] { StubCard.V25, StubCard.GEZGIN10 }) {
            AbstractAkisCommands commands = open(version, LifeCycle.OPERATION);
            // The MF PIN is rewritten to 2222, so the two references hold different values and
            // checking the wrong one would show.
            PKCS11FunctionsTest.pin(commands, card, 0x01, "2222");
            commands.verify((byte) 1, OLD, false);
            commands.verify((byte) 1, NEW, true);
            // NEW fails against the DF PIN, which shows that the false flag did not reach the MF
            // PIN.
            refused(0x63C2, () -> commands.verify((byte) 1, NEW, false));
        }
    }

    @Test
    public void pinPadVerifiesThePinTypedOnTheReader() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25, LifeCycle.OPERATION);
        // The stub pad sends the typed PIN to the card as the VERIFY data; here the DF PIN and the
        // MF PIN both hold 1111.
        card.typedPin = "1111";
        commands.verifyWithPinPad((byte) 1, false);
        commands.verifyWithPinPad((byte) 1, true);
        card.typedPin = "2222";
        refused(0x63C2, () -> commands.verifyWithPinPad((byte) 1, true));
    }

    @Test
    public void inOperationAPinIsChangedOnlyWithTheRightOldPin() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25, LifeCycle.OPERATION);
        commands.changeDFPIN((byte) 1, OLD, NEW);
        commands.verify((byte) 1, NEW, false);
        // A change with a wrong old PIN is refused with 63C2, which costs the MF PIN a try.
        refused(0x63C2, () -> commands.changeMFPIN((byte) 1, NEW, NEW));
        commands.changeMFPIN((byte) 1, OLD, NEW);
        commands.verify((byte) 1, NEW, true);
    }

    @Test
    public void outsideOperationAPinIsRewrittenWithoutTheOldPin() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25, LifeCycle.ACTIVATION);
        // In the activation phase the change goes through with null as the old PIN, and for the MF
        // PIN an old value NEW that does not match OLD is still accepted.
        commands.changeDFPIN((byte) 1, null, NEW);
        commands.verify((byte) 1, NEW, false);
        commands.changeMFPIN((byte) 1, NEW, NEW);
        commands.verify((byte) 1, NEW, true);
    }

    @Test
    public void aBlockedPinIsUnlockedWithThePukWithOrWithoutANewPin() throws Exception
    {
        AbstractAkisCommands commands = open(StubCard.V25, LifeCycle.OPERATION);
        // Unblock PINs with reference 82 under the DF and 02 under the MF, both 87654321, each
        // with 3 tries.
        PKCS11FunctionsTest.pin(commands, card, 0x82, "87654321");
        PKCS11FunctionsTest.pin(commands, card, 0x02, "87654321");
        block(commands, false);
        // A wrong PUK is refused with 63C2 and leaves PIN 1 blocked, as the 6983 that follows
        // shows.
        refused(0x63C2, () -> commands.unlockDFPIN((byte) 2, OLD, (byte) 1, null));
        refused(0x6983, () -> commands.verify((byte) 1, OLD, false));
        // The right PUK with a new PIN sets PIN 1 to NEW and makes it usable again.
        commands.unlockDFPIN((byte) 2, PUK, (byte) 1, NEW);
        commands.verify((byte) 1, NEW, false);

        block(commands, true);
        // With null as the new PIN, the MF PIN is unblocked and keeps its old value, OLD.
        commands.unlockMFPIN((byte) 2, PUK, (byte) 1, null);
        commands.verify((byte) 1, OLD, true);
    }
}
