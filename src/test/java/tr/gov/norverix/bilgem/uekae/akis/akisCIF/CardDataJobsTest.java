/*
 * Runs the card data, activation and authentication commands of whatever set CIFFactory returns,
 * once per version row from FileJobsTest.versions(), against a StubCard subclass that logs every
 * APDU it receives. Assertions check both results and the APDUs themselves: since(from) summarizes
 * what a call sent after a noted log size, and last() exposes the newest command's INS, P2 or Ne.
 * The v25 flag, set per run from the returned class, branches the expectations where CommandsV25
 * and CommandsGezgin10 differ.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.FileJobsTest.random;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.KeyJobsTest.concat;

import java.lang.reflect.Field;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import smartcardstub.StubCard;
import smartcardstub.StubCardData;
import smartcardstub.StubProvider;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CIFFactory;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CommandsGezgin10;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CommandsV25;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ActivationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AuthenticationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PutDataParameters;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;

/** Card data, activation and authentication through CIFFactory over the stand-in reader. */
@RunWith(Parameterized.class)
public class CardDataJobsTest
{
    /**
     * Short aliases for the two ISO 9796-2 schemes and the two hashes most calls name.
     */
    static final Algorithm S1 = Algorithm.ISO_9796_2_S_1, S2 = Algorithm.ISO_9796_2_S_2;
    static final Algorithm SHA1 = Algorithm.SHA_1, SHA256 = Algorithm.SHA_256;
    /** A 12-byte public key reference. */
    static final byte[] IFD = "TRCVCA000001".getBytes();

    /** The stand-in card, keeping every APDU it is given; tamper spoils the MAC of wrapped answers. */
    static class Card extends StubCard
    {
        /**
         * In send order; tests read sent.size() before a call and pass it to since to isolate that
         * call's commands.
         */
        final List<byte[]> sent = new ArrayList<>();
        boolean tamper;

        Card(byte[] version)
        {
            super(version, LifeCycle.OPERATION.getValue());
        }

        @Override
        public byte[] process(byte[] apdu)
        {
            // Logged before the card answers, so a command the card rejects still appears in the
            // log.
            sent.add(apdu);
            byte[] answer = super.process(apdu);
            // Only answers to APDUs whose CLA has both the 0x08 and 0x04 bits set are altered, by
            // flipping the low bit of the byte three from the end.
            if (tamper && (apdu[0] & 0x0C) == 0x0C)
                answer[answer.length - 3] ^= 1;
            return answer;
        }

        /** CLA, INS and Nc of each APDU given since from, e.g. "1082:196". */
        List<String> since(int from)
        {
            List<String> list = new ArrayList<>();
            for (byte[] apdu : sent.subList(from, sent.size())) {
                CommandAPDU c = new CommandAPDU(apdu);
                // %02X pads, so CLA 0 prints as "00"; a command with no data gives Nc 0, as in
                // "0084:0".
                list.add(String.format("%02X%02X:%d", c.getCLA(), c.getINS(), c.getNc()));
            }
            return list;
        }

        CommandAPDU last()
        {
            // Throws IndexOutOfBoundsException when nothing has been sent yet.
            return new CommandAPDU(sent.get(sent.size() - 1));
        }
    }

    /**
     * The card is installed before the terminal is listed and the transmitter built; CIFFactory
     * then picks the set from this card's historical bytes.
     */
    static AbstractAkisCommands open(Card card) throws Exception
    {
        StubProvider.install(card);
        return CIFFactory.getAkisCIFInstance(
                new CommandTransmitterPCSC(TerminalFactory.getDefault().terminals().list().get(0), false));
    }

    /** A protected field of the command set (a caller in the library's own package sees it). */
    static Object field(Object o, String name) throws Exception
    {
        // Walks from the runtime class up through its superclasses and returns the first
        // declaration of the name, so a subclass field hides one of the same name higher up.
        for (Class<?> k = o.getClass();; k = k.getSuperclass())
            try {
                Field f = k.getDeclaredField(name);
                // Needed because the test sits outside the commands package, where a protected
                // field is not visible.
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            }
    }

    /**
     * fail throws AssertionError, an Error rather than an Exception, so a call that does not throw
     * escapes the catch and fails the test; any Exception at all counts as refused.
     */
    static void refused(FileJobsTest.Call call)
    {
        try {
            call.run();
            fail("not refused");
        } catch (Exception e) {
        }
    }

    /**
     * "{0}" names each run by its label.
     */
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
        // A fresh card per test starts with an empty log and in OPERATION, since some tests switch
        // the phase to ACTIVATION.
        card = new Card(version);
        cmd = open(card);
        // True for every version CIFFactory maps to CommandsV25, not only the V25 card.
        v25 = cmd instanceof CommandsV25;
    }

    // ---- card data

    @Test
    public void getDataAsksEachModeForItsLength() throws Exception
    {
        // Each pair is a mode and its expected length; 0x87 does not fit a positive byte, so it is
        // stored negative and read back through & 0xFF as 135.
        byte[][] modes = { { GetDataModes.copyright, 28 }, { GetDataModes.chip, 2 }, { GetDataModes.atr, 23 },
                { GetDataModes.memory, 7 }, { GetDataModes.cardType, 1 }, { GetDataModes.cardLabel, 32 },
                { GetDataModes.romCheckSum, 2 }, { GetDataModes.userInfo, 16 }, { GetDataModes.serialNumber, 8 },
                { GetDataModes.oaoaPublicKey, (byte) 0x87 }, { GetDataModes.company, 16 },
                { GetDataModes.applicationUnit, 8 }, { GetDataModes.cardSerialNumber, 8 },
                { GetDataModes.currentDate, 4 }, { GetDataModes.atrOptionalBytes, 2 }, { GetDataModes.gemKeySeeds, 80 },
                // the version block's length follows the chip maker: NXP for V25, INF for GEZGIN10
                { GetDataModes.versionInfo, (byte) (v25 ? 24 : 31) } };
        for (byte[] mode : modes) {
            // The result length and the Ne of the GET DATA just sent must both equal the expected
            // length.
            assertEquals(mode[1] & 0xFF, cmd.getData(mode[0]).length);
            assertEquals(mode[1] & 0xFF, card.last().getNe());
        }
        // a mode the code does not size asks for up to 256 bytes
        assertEquals(256, cmd.getData(GetDataModes.cardRole).length);
        // V22_INF also yields CommandsV25, yet its table row names INF, so its version block is 31
        // bytes as on GEZGIN10.
        if (v25)
            assertEquals(31, open(new Card(StubCard.V22_INF)).getData(GetDataModes.versionInfo).length);
    }

    @Test
    public void putDataIsReadBackByGetData() throws Exception
    {
        // putDataParam holds the P1P2 each writable item needs; it is read by reflection because
        // it is protected.
        PutDataParameters p = (PutDataParameters) field(cmd, "putDataParam");
        // Rows: P1P2 for the write, GET DATA mode for the read-back, value length.
        Object[][] entries = { { p.cardLabel, GetDataModes.cardLabel, 32 }, { p.userInfo, GetDataModes.userInfo, 16 },
                { p.company, GetDataModes.company, 16 }, { p.applicationUnit, GetDataModes.applicationUnit, 8 },
                { p.cardSerialNumber, GetDataModes.cardSerialNumber, 8 },
                { p.currentDate, GetDataModes.currentDate, 4 }, { p.atrOptionalBytes, GetDataModes.atrOptionalBytes, 2 } };
        for (Object[] e : entries) {
            // Random values make a read-back that ignored the write unlikely to match.
            byte[] value = random((Integer) e[2]);
            cmd.putData((P1P2) e[0], value);
            assertArrayEquals(value, cmd.getData((Byte) e[1]));
        }
        // An empty value must be refused.
        refused(() -> cmd.putData(p.cardLabel, new byte[0]));
    }

    @Test
    public void serialIsReadByGetDataInOperationAndByTheActivationCommandInActivation() throws Exception
    {
        // In OPERATION getSerial uses GET DATA (INS CA) while getSerialForActivation uses INS 1B;
        // once the phase becomes ACTIVATION, getSerial itself moves to 1B and still returns the
        // same 8 bytes.
        byte[] serial = cmd.getSerial();
        assertEquals(8, serial.length);
        assertEquals(0xCA, card.last().getINS());
        assertArrayEquals(serial, cmd.getSerialForActivation());
        assertEquals(0x1B, card.last().getINS());
        card.setPhase(LifeCycle.ACTIVATION.getValue());
        assertArrayEquals(serial, cmd.getSerial());
        assertEquals(0x1B, card.last().getINS());
    }

    @Test
    public void emptyMemoryIsTheLastThreeBytesOfTheMemoryBlock() throws Exception
    {
        // 0x010000 is 65536 bytes.
        assertEquals(0x010000, cmd.getEmptyMemory());
    }

    @Test
    public void fidOfAnApplicationIsFoundByItsName() throws Exception
    {
        // 0x38 is the DedicatedFile descriptor; the DF must exist under NAME before getFID can
        // find it.
        cmd.createFile(FileJobsTest.fcp(0x38, FileJobsTest.DF, FileJobsTest.NAME, 0, -1));
        assertArrayEquals(FileJobsTest.DF, cmd.getFID(FileJobsTest.NAME));
        refused(() -> cmd.getFID("none".getBytes()));
    }

    @Test
    public void challengeOfManyBlocksIsFreshAndAskedAtMost196BytesAtATime() throws Exception
    {
        // Log size before the call, so only this call's GET CHALLENGE commands are read.
        int from = card.sent.size();
        byte[] challenge = cmd.getChallenge(500);
        assertEquals(500, challenge.length);
        List<Integer> asked = new ArrayList<>();
        for (byte[] apdu : card.sent.subList(from, card.sent.size()))
            asked.add(new CommandAPDU(apdu).getNe());
        // 500 bytes are asked as 196 + 196 + 108, never more than 196 per command.
        assertEquals(Arrays.asList(196, 196, 108), asked);
        assertFalse(Arrays.equals(challenge, cmd.getChallenge(500)));
        // A length of zero returns null, not an empty array.
        assertNull(cmd.getChallenge(0));
    }

    @Test
    public void mechanismsLifeCycleAndPersoKeyLength() throws Exception
    {
        // V25 sets report five mechanism values, the Gezgin set two.
        assertArrayEquals(v25 ? new long[] { 13, 1, 9, 544, 592 } : new long[] { 13, 1 }, cmd.getMechanisms());
        assertEquals(LifeCycle.OPERATION, cmd.getLifeCycle());
        card.setPhase(LifeCycle.ACTIVATION.getValue());
        assertEquals(LifeCycle.ACTIVATION, cmd.getLifeCycle());
        if (v25)
            refused(() -> cmd.getPersoKeyLength());
        else
            assertEquals(32, cmd.getPersoKeyLength());
    }

    // ---- activation and personalisation

    @Test
    public void activatesWithACertificateChecksTheKeysAndEndsTheCard() throws Exception
    {
        // the key that checks the certificate, as verifyCertificate names it
        cmd.mseSet((byte) 0x81, (byte) 0xB6, concat(new byte[] { (byte) 0x80, 1, 0x45, (byte) 0x83, 12 }, IFD));
        // This two-argument form ends with a command of CLA 80, INS 86 and P2 0.
        cmd.activate(random(300), random(200));
        // CLA and INS packed as CLA << 8 | INS, so 0x80 and 0x86 give 0x8086.
        assertEquals(0x8086, card.last().getCLA() << 8 | card.last().getINS());
        assertEquals(0, card.last().getP2());
        if (v25) {
            // GEM sends option 1; 300 bytes go as 248 and 52, chained
            int from = card.sent.size();
            cmd.activate(random(300), random(100), ActivationType.GEM);
            // The 100-byte array goes first in its own INS 2A command; CLA 90 carries the chaining
            // bit on the first 248 bytes, and CLA 80 ends with the remaining 52.
            assertEquals(Arrays.asList("002A:100", "9086:248", "8086:52"), card.since(from));
            assertEquals(1, card.last().getP2());
            // A null type behaves as the two-argument form, giving P2 0.
            cmd.activate(random(10), random(100), null);
            assertEquals(0, card.last().getP2());
        }
        // A single array is refused.
        refused(() -> cmd.activate(random(10)));
        cmd.verifyInit(random(32));
        cmd.verifyPerso(random(32));
        cmd.terminateCardUsage();
        // Exactly four header bytes: no data field and no Le.
        assertArrayEquals(new byte[] { 0, (byte) 0xFE, 0, 0 }, card.last().getBytes());
    }

    // ---- device and role authentication

    @Test
    public void internalAuthenticationReturnsTheCardsSignatureOfTheChallenge() throws Exception
    {
        byte[] challenge = random(16);
        // Verifier on the public half of DEVICE_KEY, fed the raw challenge.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(StubCardData.DEVICE_KEY.getPublic());
        verifier.update(challenge);
        assertTrue(verifier.verify(cmd.internalAuthenticate(S1, SHA256, IFD, (byte) 1, challenge)));
        // The log size minus two points at the second-last command: the 20-byte MSE SET that the
        // form with a key reference sends first.
        assertEquals("0022:20", card.since(card.sent.size() - 2).get(0));
        verifier.update(challenge);
        // verify resets the verifier, so the challenge is fed again; the SHA_1 call is still
        // checked as SHA256withRSA.
        assertTrue(verifier.verify(cmd.internalAuthenticate(S1, SHA1, (byte) 1, challenge)));
        int from = card.sent.size();
        // A 15-byte challenge is refused, and the unchanged log shows the check comes before any
        // command is sent.
        refused(() -> cmd.internalAuthenticate(S1, SHA1, (byte) 1, random(15)));
        assertEquals(from, card.sent.size());
    }

    @Test
    public void externalAndMutualAuthenticationEveryForm() throws Exception
    {
        int from = card.sent.size();
        cmd.externalAuthenticate(S1, SHA256, IFD, (byte) 1, random(400));
        // MSE SET, then 196, 196 and 8 bytes, the chaining bit on all but the last
        assertEquals(Arrays.asList("0022:20", "1082:196", "1082:196", "0082:8"), card.since(from));
        from = card.sent.size();
        // The Pure form sends no MSE SET; 392 bytes split evenly into two 196-byte blocks.
        cmd.externalAuthenticatePure(S1, SHA256, IFD, (byte) 1, random(392));
        assertEquals(Arrays.asList("1082:196", "0082:196"), card.since(from));
        from = card.sent.size();
        cmd.externalAuthenticate(S1, SHA256, IFD, random(100));
        // Without a key number the MSE SET carries 17 bytes, not 20, and 100 bytes fit in one
        // unchained command.
        assertEquals(Arrays.asList("0022:17", "0082:100"), card.since(from));
        from = card.sent.size();
        // Without a reference the call returns an empty array; the 200 bytes split as 196 + 4.
        assertEquals(0, cmd.externalAuthenticate(S1, SHA256, (byte) 1, random(200)).length);
        // a challenge of 8 bytes comes between the MSE SET and the data
        assertEquals(Arrays.asList("0022:6", "0084:0", "1082:196", "0082:4"), card.since(from));
        byte[] r = random(40);
        // mutualAuthenticate is declared on each set, not on AbstractAkisCommands, hence the cast
        // per set; the answer is as long as the 40-byte input.
        assertEquals(40, (v25 ? ((CommandsV25) cmd).mutualAuthenticate(r)
                : ((CommandsGezgin10) cmd).mutualAuthenticate(r)).length);
    }

    @Test
    public void mseDataNamesTheAlgorithmAndTheKeysAndRefusedPairsSendNothing() throws Exception
    {
        // The whole MSE data is compared byte for byte; the reference follows its length 12, which
        // is IFD's length.
        assertArrayEquals(concat(new byte[] { (byte) 0x80, 1, (byte) 0xEA, (byte) 0x84, 1, 5, (byte) 0x83, 12 }, IFD),
                cmd.generateMseData(S1, SHA256, IFD, (byte) 5, AuthenticationType.ASYM_DEVICE_AUTH_SM));
        assertArrayEquals(new byte[] { (byte) 0x80, 1, 0x69 },
                cmd.generateMseData(S1, SHA1, null, (byte) 0, AuthenticationType.ROLE_AUTH_SM));
        assertArrayEquals(new byte[] { (byte) 0x80, 1, (byte) 0xDA, (byte) 0x84, 1, 2 },
                cmd.generateMseData(S1, SHA256, null, (byte) 2, AuthenticationType.ASYM_DEVICE_AUTH_CDS));
        assertArrayEquals(new byte[] { (byte) 0x80, 1, (byte) 0xF9 },
                cmd.generateMseData(S1, SHA1, null, (byte) 0, AuthenticationType.ASYM_DEVICE_AUTH_SM_CDS));
        // V25 refuses ISO 9796-2 scheme 2 with SHA-1 here, while the Gezgin set accepts scheme 2
        // with SHA-256 and refuses SHA-384 for role authentication.
        if (v25) {
            refused(() -> cmd.generateMseData(S2, SHA1, null, (byte) 1, AuthenticationType.ASYM_DEVICE_AUTH_SM));
        } else {
            assertEquals((byte) 0xEE,
                    cmd.generateMseData(S2, SHA256, null, (byte) 1, AuthenticationType.ASYM_DEVICE_AUTH_SM)[2]);
            refused(() -> cmd.generateMseData(S1, Algorithm.SHA_384, null, (byte) 1, AuthenticationType.ROLE_AUTH_SM));
        }
        int from = card.sent.size();
        // PKCS_1_5 for internal authentication and an 11-byte reference are both refused before
        // any APDU, as the equal log sizes show.
        refused(() -> cmd.internalAuthenticate(Algorithm.PKCS_1_5, SHA1, (byte) 1, random(16)));
        refused(() -> cmd.externalAuthenticate(S1, SHA1, new byte[11], random(16)));
        assertEquals(from, card.sent.size());
    }
}
