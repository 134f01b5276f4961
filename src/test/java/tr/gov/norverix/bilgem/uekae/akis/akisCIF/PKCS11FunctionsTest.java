/*
 * Runs the PKCS11Functions session, login, certificate listing and signing paths against a
 * StubCard, once for each card version row that FileJobsTest.versions() gives. Before each test,
 * application() installs a card in the operation phase, creates the application DF and sets its
 * user PIN 1 (reference 81) to PIN, keeping the commands object connected. Helpers then add
 * certificate EFs and private keys through that same commands object before a new PKCS11Functions
 * opens its own session on slot 1. Expected refusals are checked with FileJobsTest.refused against
 * the status word the card should answer.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static tr.gov.norverix.bilgem.uekae.akis.akisCIF.FileJobsTest.refused;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.util.Date;
import java.util.List;

import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import smartcardstub.StubCard;
import smartcardstub.StubPins;
import smartcardstub.StubProvider;
import smartcardstub.StubReader;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CIFFactory;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CommandsV25;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.PKCS11Functions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PIN;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SDOHeader;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;

/** Sessions, login, signing certificates and signing through PKCS11Functions. */
@RunWith(Parameterized.class)
public class PKCS11FunctionsTest
{
    /**
     * DF name that application() gives the application DF under tag 84.
     */
    static final byte[] APPLICATION = { (byte) 0xA0, 0, 0, 0, 0x63, 0x50, 0x4B, 0x43, 0x53, 0x2D, 0x31, 0x35 };
    /**
     * Security attribute bytes placed after tag A1 in each FCI that file() builds and in each PIN
     * header that pin() writes; PinJobsTest reads them back to check the header.
     */
    static final byte[] ACCESS = { (byte) 0xCB, 3, 0x2F, 0x06, 1 };
    static final String PIN = "1234";
    /**
     * Two RSA pairs built once for the whole class; OTHER is put on the card where a key must fail
     * to match a certificate made from KEY.
     */
    static final KeyPair KEY = KeyJobsTest.pair("RSA", null), OTHER = KeyJobsTest.pair("RSA", null);
    static final byte[] TEXT = "text to sign".getBytes();
    /**
     * Key usage that counts as signing; onlyCertificatesWhoseKeyUsageAllowsSigningAreListed also
     * lists a certificate with digitalSignature alone and leaves out one with only
     * keyEncipherment.
     */
    static final int SIGNING = KeyUsage.digitalSignature | KeyUsage.nonRepudiation;

    /**
     * Each test runs once per row, and the name template shows the row's first element, the
     * version label.
     */
    @Parameters(name = "{0}")
    public static Object[][] versions()
    {
        return FileJobsTest.versions();
    }

    @Parameter(0)
    public String name;
    @Parameter(1)
    public byte[] version;
    /**
     * Both are set afresh by application() before each test: card is the installed stub and
     * commands is the connection used to fill it.
     */
    StubCard card;
    AbstractAkisCommands commands;

    /**
     * Connects to the first terminal in the default TerminalFactory's list and lets CIFFactory
     * pick the command class for the card it finds there; the false flag goes to
     * CommandTransmitterPCSC as it stands.
     */
    static AbstractAkisCommands open() throws Exception
    {
        return CIFFactory.getAkisCIFInstance(
                new CommandTransmitterPCSC(TerminalFactory.getDefault().terminals().list().get(0), false));
    }

    /** A card holding the application DF and the user PIN 1 of the DF. */
    @Before
    public void application() throws Exception
    {
        // The stub is installed before open() so that the terminal list can reach this card; the
        // phase value is written into its historical bytes.
        card = StubProvider.install(new StubCard(version, LifeCycle.OPERATION.getValue()));
        commands = open();
        // File descriptor byte 38 with a DF name under tag 84 creates the application DF, before
        // any EF that certificate() later creates.
        commands.createFile(file(0x38, 0x5015, 0x84, APPLICATION));
        pin(commands, card, 0x81, PIN);
    }

    /**
     * Version 2.5 commands write the PIN as a secure data object with a header allowing 3 tries,
     * and the values 4 and 16 go to PIN as they stand; for every other command class the PIN is
     * set straight into the stub with 3 tries.
     */
    static void pin(AbstractAkisCommands commands, StubCard card, int reference, String pin) throws Exception
    {
        if (commands instanceof CommandsV25)
            commands.writePIN(new PIN(new SDOHeader((byte) reference, "pin".getBytes(), 3, -1, -1, -1,
                    new ARR(ACCESS), null, null), (byte) 4, (byte) 16, pin.getBytes(), null));
        else
            StubPins.setPin(card, reference, pin.getBytes(), 3);
    }

    /**
     * Builds the FCP body without an outer 62 tag: tag 82 (file descriptor byte), 83 (file ID,
     * high byte first), A1 (ACCESS), then the caller's tag with a one-byte length, so value must
     * be under 128 bytes. For example, file(0x01, 0x2F11, 0x81, {01, 2C}) gives 82 01 01 83 02 2F
     * 11 A1 05 CB 03 2F 06 01 81 02 01 2C.
     */
    static FCI file(int fdb, int fid, int tag, byte[] value)
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.writeBytes(new byte[] { (byte) 0x82, 1, (byte) fdb, (byte) 0x83, 2, (byte) (fid >> 8), (byte) fid,
                (byte) 0xA1, (byte) ACCESS.length });
        b.writeBytes(ACCESS);
        b.write(tag);
        b.write(value.length);
        b.writeBytes(value);
        return new FCI(b.toByteArray());
    }

    /** Writes a certificate EF 2F10, 2F11, ... under the application DF. */
    void certificate(int index, byte[] certificate) throws Exception
    {
        // The EF size goes after tag 81 as two bytes, high byte first; a 700-byte certificate
        // gives 02 BC.
        int n = certificate.length;
        commands.createFile(file(0x01, 0x2F10 + index, 0x81, new byte[] { (byte) (n >> 8), (byte) n }));
        // The write relies on the EF that was just created being the current file.
        commands.updateBinaryFile(certificate);
    }

    /**
     * Self-signed: subject and issuer are the same name, which the serial also sets. The
     * certificate is valid from now for one day (86,400,000 ms) and has a critical key usage
     * extension carrying usage.
     */
    static byte[] certificate(KeyPair pair, int usage, int serial) throws Exception
    {
        X500Name subject = new X500Name("CN=Signer " + serial);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(serial),
                new Date(), new Date(System.currentTimeMillis() + 86400000L), subject, pair.getPublic());
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
    }

    void key(int id, KeyPair pair) throws Exception
    {
        // This compares array identity, not content, so version must be the very StubCard.V25
        // array to pick the rsaPrivate form; any other array gets the Gezgin form.
        if (version == StubCard.V25)
            commands.writePrivateKey(KeyJobsTest.rsaPrivate(id, pair));
        else
            commands.writePrivateKey(KeyJobsTest.rsaPrivateGezgin(id, pair));
    }

    /** A session logged in with the user PIN, on a card that holds the keys as key IDs 1, 2, ... */
    PKCS11Functions loggedInWithKeys(KeyPair... keys) throws Exception
    {
        // Key IDs start at 1, so keys[0] becomes key 1.
        for (int i = 0; i < keys.length; i++)
            key(i + 1, keys[i]);
        PKCS11Functions p11 = new PKCS11Functions();
        // Slot 1 is the only slot that getSlotList reports.
        p11.openSession(1);
        p11.login(PIN);
        return p11;
    }

    @Test
    public void slotsAreListedAndSessionsOpenOnTheApplicationAndClose() throws Exception
    {
        certificate(0, certificate(KEY, SIGNING, 1));
        PKCS11Functions p11 = new PKCS11Functions();
        assertArrayEquals(new long[] { 1 }, p11.getSlotList());
        assertSame(StubReader.INSTANCE, p11.getTerminalList()[0]);
        p11.openSession(1);
        // the certificate EF is found under the application DF that the session selected
        assertEquals(1, p11.getSignatureCertificates().size());
        // Closing the session disconnects the reader, so the second session below connects again,
        // this time through a transmitter that is passed in instead of a slot number.
        p11.closeSession();
        assertFalse(StubReader.INSTANCE.isConnected());

        p11 = new PKCS11Functions();
        p11.openSession(new CommandTransmitterPCSC(StubReader.INSTANCE, false));
        assertEquals(1, p11.getSignatureCertificates().size());
    }

    @Test
    public void loginTakesTheUserPinAndTheCardRefusesAWrongThenABlockedOne() throws Exception
    {
        PKCS11Functions p11 = new PKCS11Functions();
        p11.openSession(1);
        p11.login(PIN);
        // A wrong PIN with 3 tries gives 63C2 (two left). The correct login that follows brings
        // the count back to 3, so the loop then sees 63C2, 63C1 and 63C0.
        refused(0x63C2, () -> p11.login("0000"));
        p11.login(PIN);
        for (int left = 2; left >= 0; left--) {
            int sw = 0x63C0 | left;
            refused(sw, () -> p11.login("0000"));
        }
        // After the third wrong try the PIN is blocked, and even the right PIN is refused with
        // 6983.
        refused(0x6983, () -> p11.login(PIN));
    }

    @Test
    public void onlyCertificatesWhoseKeyUsageAllowsSigningAreListed() throws Exception
    {
        // Serials 1 to 3 keep the three subject names apart. The middle certificate allows only
        // key encipherment and must be left out, and the listed order follows the EF order 2F10,
        // 2F12.
        byte[] first = certificate(KEY, SIGNING, 1), last = certificate(KEY, KeyUsage.digitalSignature, 3);
        certificate(0, first);
        certificate(1, certificate(KEY, KeyUsage.keyEncipherment, 2));
        certificate(2, last);
        PKCS11Functions p11 = new PKCS11Functions();
        p11.openSession(1);
        List<byte[]> listed = p11.getSignatureCertificates();
        assertEquals(2, listed.size());
        assertArrayEquals(first, listed.get(0));
        assertArrayEquals(last, listed.get(1));
    }

    @Test
    public void aCardWithNoCertificateFilesListsNone() throws Exception
    {
        PKCS11Functions p11 = new PKCS11Functions();
        p11.openSession(1);
        // With no EF 2F10 the result is an empty list, not null.
        assertTrue(p11.getSignatureCertificates().isEmpty());
    }

    @Test
    public void signingPassesOverAKeyWhoseSignatureDoesNotVerifyAndRemembersTheOneThatDoes() throws Exception
    {
        byte[] certificate = certificate(KEY, SIGNING, 1);
        // Key 1 holds OTHER and key 2 holds KEY, so a signature made with key 1 does not verify
        // against KEY's certificate, and signing moves on to key 2.
        PKCS11Functions p11 = loggedInWithKeys(OTHER, KEY);
        assertTrue(KeyJobsTest.verifies("SHA256withRSA", KEY.getPublic(), TEXT, p11.sign(TEXT, certificate, "SHA-256")));
        // key 1 gone: only a remembered key 2 can sign now
        commands.deleteKey(0x90, (byte) 1);
        assertTrue(KeyJobsTest.verifies("SHA1withRSA", KEY.getPublic(), TEXT, p11.sign(TEXT, certificate, "SHA-1")));
    }

    @Test
    public void signingPassesOverAKeyOfAnotherSize() throws Exception
    {
        // large is the key of another size that the test name refers to; KEY, as key 1, must be
        // passed over before large, as key 2, signs.
        KeyPair large = KeyJobsTest.pair("RSA", "");
        byte[] certificate = certificate(large, SIGNING, 1);
        PKCS11Functions p11 = loggedInWithKeys(KEY, large);
        assertTrue(KeyJobsTest.verifies("SHA256withRSA", large.getPublic(), TEXT, p11.sign(TEXT, certificate, "SHA-256")));
    }

    @Test
    public void aCertificateWithoutAKeyOnTheCardEndsInTheCardsRefusal() throws Exception
    {
        // The only key on the card is OTHER and there is no login; with no key matching KEY's
        // certificate, sign ends with the card's refusal 6A88 (referenced data not found).
        key(1, OTHER);
        PKCS11Functions p11 = new PKCS11Functions();
        p11.openSession(1);
        refused(0x6A88, () -> p11.sign(TEXT, certificate(KEY, SIGNING, 1), "SHA-256"));
    }
}
