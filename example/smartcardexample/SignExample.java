/*
 * Example: signing through PKCS11Functions on the stand-in reader and card (stubs/). The host puts
 * a blank card into the stand-in reader and personalizes it through the library: the PKCS#15
 * application DF, the user PIN, an RSA key and a self-signed certificate in EF 2F10. Then, as a
 * caller would, it lists the slots, opens a session, logs in, lists the signing certificates and
 * signs a text.
 *
 * Run: mvn -q -ntp test-compile exec:java -Dexec.mainClass=smartcardexample.SignExample
 *      -Dexec.args=V25 -Dexec.classpathScope=test      (or -Dexec.args=GEZGIN10)
 */
package smartcardexample;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Date;
import java.util.List;

import javax.smartcardio.TerminalFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import smartcardstub.StubCard;
import smartcardstub.StubPins;
import smartcardstub.StubProvider;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CIFFactory;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.PKCS11Functions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PIN;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyGezgin;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SDOHeader;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SDOHeaderGezgin;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;

public class SignExample
{
    /**
     * Passed to file() under tag 0x84 as the name of the application DF 5015 that personalize
     * creates under the MF.
     */
    static final byte[] APPLICATION = { (byte) 0xA0, 0, 0, 0, 0x63, 0x50, 0x4B, 0x43, 0x53, 0x2D, 0x31, 0x35 };
    /**
     * Copied into every control parameter template file() builds, under tag A1, and wrapped in an
     * ARR for the V25 PIN and key headers.
     */
    static final byte[] ACCESS = { (byte) 0xCB, 3, 0x2F, 0x06, 1 };
    /**
     * Written to the card as PIN 0x81 and used for the second, accepted login; the first login
     * sends a different value so that the card refuses it.
     */
    static final String USER_PIN = "123456";

    public static void main(String[] args) throws Exception
    {
        // No argument, or any argument other than GEZGIN10 in any letter case, selects the V25
        // card.
        boolean v25 = args.length == 0 || !args[0].equalsIgnoreCase("GEZGIN10");
        StubCard card = StubProvider.install(new StubCard(v25 ? StubCard.V25 : StubCard.GEZGIN10,
                LifeCycle.OPERATION.getValue()));
        // Personalization runs before PKCS11Functions is created, so the slot, key and certificate
        // found below are the ones written there.
        personalize(card, v25);

        PKCS11Functions p11 = new PKCS11Functions();
        // slots[0] and getTerminalList()[0] assume at least one slot and one reader; an empty
        // array throws ArrayIndexOutOfBoundsException.
        long[] slots = p11.getSlotList();
        System.out.println("slots: " + slots.length + ", reader: " + p11.getTerminalList()[0].getName());
        p11.openSession(slots[0]);
        try {
            // The refusal arrives as an AkisException whose message is the status word in four hex
            // digits; catching it lets the run go on to the real login.
            p11.login("000000");
        } catch (AkisException e) {
            System.out.println("wrong PIN refused by the card: " + e.getMessage());
        }
        p11.login(USER_PIN);
        List<byte[]> certificates = p11.getSignatureCertificates();
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificates.get(0)));
        System.out.println("signing certificates: " + certificates.size() + ", first: "
                + certificate.getSubjectX500Principal());
        byte[] text = "text to sign".getBytes();
        byte[] signature = p11.sign(text, certificates.get(0), "SHA-256");
        System.out.println("signature: " + Conversions.hexBytetoHexString(signature));
        // Verification uses only the certificate's public key, so true shows that the card signed
        // with the private half of the pair generated in personalize.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(certificate);
        verifier.update(text);
        System.out.println("verified with the certificate: " + verifier.verify(signature));
        p11.closeSession();
    }

    /** The issuer's part: application DF, user PIN, RSA key 1 and its certificate in EF 2F10. */
    static void personalize(StubCard card, boolean v25) throws Exception
    {
        // Opens the first reader of the default TerminalFactory on its own transmitter, which is
        // closed again at the end of this method.
        CommandTransmitterPCSC transmitter = new CommandTransmitterPCSC(
                TerminalFactory.getDefault().terminals().list().get(0), false);
        AbstractAkisCommands commands = CIFFactory.getAkisCIFInstance(transmitter);
        // The MF is selected first so that the DF created next goes under it.
        commands.selectMF();
        // In ISO 7816-4, descriptor 0x38 marks a DF, and tag 0x84 carries its name.
        commands.createFile(file(0x38, 0x5015, 0x84, APPLICATION));
        if (v25)
            commands.writePIN(new PIN(new SDOHeader((byte) 0x81, "user".getBytes(), 3, -1, -1, -1, new ARR(ACCESS),
                    null, null), (byte) 4, (byte) 16, USER_PIN.getBytes(), null));
        else
            // the GEZGIN10 command set cannot write a PIN: the stand-in card is given one
            StubPins.setPin(card, 0x81, USER_PIN.getBytes(), 3);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
        // The order P, Q, dP, dQ, qInv, modulus matches the six key arguments below; for a
        // 2048-bit key the five CRT parts are fixed at 128 bytes and the modulus at 256.
        byte[][] c = new byte[6][];
        BigInteger[] v = { k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(),
                k.getCrtCoefficient(), k.getModulus() };
        for (int i = 0; i < 6; i++)
            c[i] = unsigned(v[i], i == 5 ? 256 : 128);
        if (v25)
            commands.writePrivateKey(new RSAKey(new SDOHeader((byte) 1, "sign".getBytes(), 0, -1, 1, -1,
                    new ARR(ACCESS), null, null), c[0], c[1], c[2], c[3], c[4], c[5]));
        else
            commands.writePrivateKey(new RSAKeyGezgin(new SDOHeaderGezgin((byte) 1, "sign".getBytes(), null, null,
                    null), c[0], c[1], c[2], c[3], c[4], c[5]));

        X500Name subject = new X500Name("CN=Example Signer");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 365L * 86400000L), subject, pair.getPublic());
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
        byte[] certificate = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(k)).getEncoded();
        int n = certificate.length;
        // Descriptor 0x01 is a transparent EF, and tag 0x81 holds the size in two big-endian
        // bytes; a 900-byte certificate, for example, gives 0x03 0x84.
        commands.createFile(file(0x01, 0x2F10, 0x81, new byte[] { (byte) (n >> 8), (byte) n }));
        commands.updateBinaryFile(certificate);
        transmitter.closeCardTerminal();
    }

    /** File control parameters for createFile: descriptor, FID, access rule and a name or size. */
    static FCI file(int fdb, int fid, int tag, byte[] value)
    {
        // The layout is 82 01 descriptor, 83 02 FID, A1 with the access rule, then tag, length and
        // value; with the 5-byte ACCESS and a 2-byte value that is 9 + 5 + 2 + 2 = 18 bytes.
        byte[] fcp = new byte[9 + ACCESS.length + 2 + value.length];
        byte[] head = { (byte) 0x82, 1, (byte) fdb, (byte) 0x83, 2, (byte) (fid >> 8), (byte) fid, (byte) 0xA1,
                (byte) ACCESS.length };
        System.arraycopy(head, 0, fcp, 0, 9);
        System.arraycopy(ACCESS, 0, fcp, 9, ACCESS.length);
        fcp[9 + ACCESS.length] = (byte) tag;
        // There is a single length byte, so value must be shorter than 256 bytes.
        fcp[10 + ACCESS.length] = (byte) value.length;
        System.arraycopy(value, 0, fcp, 11 + ACCESS.length, value.length);
        return new FCI(fcp);
    }

    static byte[] unsigned(BigInteger v, int size)
    {
        // toByteArray gives minimal two's complement, so a value with its top bit set gains a
        // leading zero byte, e.g. 257 bytes for a 2048-bit modulus.
        byte[] b = v.toByteArray();
        byte[] out = new byte[size];
        int n = Math.min(b.length, size);
        // Right-aligns the low n bytes: the 257-byte modulus is copied from index 1, dropping the
        // sign byte, while a 127-byte qInv lands at out[1] with out[0] left zero.
        System.arraycopy(b, b.length - n, out, size - n, n);
        return out;
    }
}
