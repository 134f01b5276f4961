/*
 * Repeats file, record, key and data commands over secure messaging, and checks the session
 * counter, the answer MAC check and deactivation, once for each card version. Each test builds a
 * Card and opens commands on it. activate() then gives the same two keys and two randoms to the
 * library and to the card's StubSecureMessaging so that both sides work from the same inputs.
 * card.sent is read as the list of APDUs the card received, and wrapped() counts the secured ones
 * in it; field() reads the library's session arrays by name.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.CardDataJobsTest.field;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.FileJobsTest.DF;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.FileJobsTest.EF;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.FileJobsTest.NAME;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.FileJobsTest.RECORDS;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.FileJobsTest.fcp;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.FileJobsTest.random;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import smartcardstub.StubSecureMessaging;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.CardDataJobsTest.Card;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CommandsV25;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;

/** Secure messaging through CIFFactory over the stand-in reader. */
@RunWith(Parameterized.class)
public class SecureMessagingTest
{
    /**
     * Fresh random values for each run: two keys of 32 and 33 bytes and the card's 8-byte random,
     * handed unchanged to both sides.
     */
    static final byte[] KICC = random(32), KIFD = random(33), RICC = random(8);
    /** The counter's low half is about to wrap, so the second exchange carries into RICC's half. */
    static final byte[] RIFD = { -1, -1, -1, -1, -1, -1, -1, -2 };

    @Parameters(name = "{0}")
    public static Object[][] versions()
    {
        return FileJobsTest.versions();
    }

    @Parameter(0)
    public String label;
    @Parameter(1)
    public byte[] version;

    Card card;
    AbstractAkisCommands cmd;
    boolean v25;

    @Before
    public void open() throws Exception
    {
        card = new Card(version);
        cmd = CardDataJobsTest.open(card);
        // Tests branch on this because version 2.5 and the other versions take different key
        // commands.
        v25 = cmd instanceof CommandsV25;
    }

    void activate() throws Exception
    {
        cmd.activateSecureMsgingDeviceAuth(KICC, RICC, KIFD, RIFD);
        // The card's side is set only after the library's activation call, so the card still
        // answers that call in the clear.
        card.secureMessaging = new StubSecureMessaging(card, KICC, RICC, KIFD, RIFD);
    }

    /** The APDUs given since from that came wrapped (CLA bits 0C). */
    long wrapped(int from)
    {
        // Counts the APDUs from index from onward whose CLA has both bits of 0C set; CLA 0C
        // counts, while CLA 00 and CLA 04 do not.
        return card.sent.subList(from, card.sent.size()).stream().filter(a -> (a[0] & 0x0C) == 0x0C).count();
    }

    @Test
    public void fileRecordKeyAndDataJobsGiveTheSameResultsWrapped() throws Exception
    {
        // written in the clear: GEZGIN10 sends keys with extended lengths, which its wrapping does not handle
        if (!v25)
            cmd.writePrivateKey(KeyJobsTest.rsaPrivateGezgin(4, KeyJobsTest.RSA));
        activate();
        // Only APDUs sent after activation are counted at the end.
        int from = card.sent.size();
        cmd.createFile(fcp(0x38, DF, NAME, 0, -1));
        cmd.createFile(fcp(0x01, EF, null, 1, 300));
        byte[] data = random(300);
        cmd.updateBinaryFile(data);
        assertArrayEquals(data, cmd.readFileBySelectingUnderActiveDF(EF));
        cmd.createFile(fcp(0x04, RECORDS, null, 2, -1));
        cmd.appendRecordFile(new byte[] { 1, 2, 3 });
        assertArrayEquals(new byte[] { 1, 2, 3 }, cmd.readRecordFile((byte) 1));
        if (v25) {
            RSAKey key = KeyJobsTest.rsaPublic(1, CryptoJobsTest.RSA2048, KeyJobsTest.CHR, (byte) 5);
            cmd.writePublicKey(key);
            assertArrayEquals(key.getModulus(), cmd.readPublicKey((byte) 1).getModulus());
        } else {
            assertArrayEquals(KeyJobsTest.NAME, cmd.readPrivateKeyGezgin((byte) 4).header.name);
        }
        byte[] label = random(32);
        cmd.putData(new P1P2((byte) 1, GetDataModes.cardLabel), label);
        assertArrayEquals(label, cmd.getData(GetDataModes.cardLabel));
        // 500 bytes is more than a short Le can ask for (256).
        assertEquals(500, cmd.getChallenge(500).length);
        // A refusal, 6A82 (file not found), must also come back through the wrapping.
        FileJobsTest.refused(0x6A82, () -> cmd.selectEFUnderDF(new byte[] { 0x50, 0x09 }));
        // each wrapped command reached the card's handlers as one plain command
        assertEquals(card.sent.size() - from, 2 * wrapped(from));
    }

    @Test
    public void anAnswerOf256BytesComesInTheTwoByteLengthForm() throws Exception
    {
        activate();
        // 256 is the first length beyond what a single length byte after 81 can hold, so it needs
        // the 82 form with two length bytes.
        assertEquals(256, cmd.getData(GetDataModes.cardRole).length);
    }

    @Test
    public void theCounterAdvancesSoTheSameCommandGoesDifferentlyEachTime() throws Exception
    {
        activate();
        int from = card.sent.size();
        byte[] serial = cmd.getSerial();
        assertArrayEquals(serial, cmd.getSerial());
        // Entries from and from + 2 are the two wrapped getSerial commands, each followed in the
        // list by its plain form; they differ because the counter has moved on.
        assertFalse(Arrays.equals(card.sent.get(from), card.sent.get(from + 2)));
        // two commands, each counted for itself and for its answer, carried into RICC's half
        byte[] ssc = (byte[]) field(cmd, "SSC");
        // Starting from RICC followed by RIFD (low half FF..FE), four increments give FF..FF, then
        // 00..00 with a carry into RICC's half, then 00..01 and 00..02.
        byte[] expected = new byte[16];
        System.arraycopy(RICC, 0, expected, 0, 8);
        // Adds one to the copy of RICC, starting at the last byte and moving left only while a
        // byte wraps to 0.
        for (int i = 7; i >= 0 && ++expected[i] == 0; i--)
            ;
        expected[15] = 2;
        assertArrayEquals(expected, ssc);
    }

    @Test
    public void anAnswerWithAWrongMacIsRefused() throws Exception
    {
        activate();
        // With tamper set, the card corrupts its answer's MAC, and getSerial must throw instead of
        // returning the serial.
        card.tamper = true;
        KeyJobsTest.refused(() -> cmd.getSerial());
    }

    @Test
    public void deactivationReturnsToTheClearAndWipesTheKeys() throws Exception
    {
        activate();
        cmd.getSerial();
        cmd.deactivateSecureMsging();
        for (String name : new String[] { "K_SM_ENC", "K_SM_MAC", "SSC" })
            assertArrayEquals(new byte[((byte[]) field(cmd, name)).length], (byte[]) field(cmd, name));
        // After deactivation the next serial goes out in the clear and comes back as its 8 bytes.
        int from = card.sent.size();
        assertEquals(8, cmd.getSerial().length);
        assertEquals(0, wrapped(from));
    }
}
