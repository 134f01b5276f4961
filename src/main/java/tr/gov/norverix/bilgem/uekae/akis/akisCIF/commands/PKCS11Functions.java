package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

public class PKCS11Functions {

    protected TerminalFactory terminalFact = TerminalFactory.getDefault();

    protected AbstractAkisCommands commands;

    protected Hashtable<String, Integer> serialCertID; // <cert_serial, cert_id>

    protected Hashtable<String, Integer> serialKeyID;

    protected ICommandTransmitter card;

    private static final String signatureAlgPart1;
    private static final String signatureAlgPart2;
    private static final String charsetName;
    private static final String dfName;
    private static final String certificateType;
    static {
        String encodedStr[] = new String[5];
        String encoded = "\u0019$c8";
        char[] data = encoded.toCharArray();
        for (int j=0,length=data.length; j<length;j++){
            switch (j%5){
                case 0:
                    data[j]^=0x6e;
                    break;
                case 1:
                    data[j]^=0x4d;
                    break;
                case 2:
                    data[j]^=0x17;
                    break;
                case 3:
                    data[j]^=0x50;
                    break;
                default:
                    data[j]^=0x36;
            }
        }
        encodedStr[0] = new String(data).intern();
        encoded = "<\u001EV";
        data = encoded.toCharArray();
        for (int j=0,length=data.length; j<length;j++){
            switch (j%5){
                case 0:
                    data[j]^=0x6e;
                    break;
                case 1:
                    data[j]^=0x4d;
                    break;
                case 2:
                    data[j]^=0x17;
                    break;
                case 3:
                    data[j]^=0x50;
                    break;
                default:
                    data[j]^=0x36;
            }
        }
        encodedStr[1] = new String(data).intern();
        encoded = "'\u001EX}\u000EVx.}\u0007";
        data = encoded.toCharArray();
        for (int j=0,length=data.length; j<length;j++){
            switch (j%5){
                case 0:
                    data[j]^=0x6e;
                    break;
                case 1:
                    data[j]^=0x4d;
                    break;
                case 2:
                    data[j]^=0x17;
                    break;
                case 3:
                    data[j]^=0x50;
                    break;
                default:
                    data[j]^=0x36;
            }
        }
        encodedStr[2] = new String(data).intern();
        encoded = "\u00CEM\u0017PU>\u0006T\u0003\u001B_x";
        data = encoded.toCharArray();
        for (int j=0,length=data.length; j<length;j++){
            switch (j%5){
                case 0:
                    data[j]^=0x6e;
                    break;
                case 1:
                    data[j]^=0x4d;
                    break;
                case 2:
                    data[j]^=0x17;
                    break;
                case 3:
                    data[j]^=0x50;
                    break;
                default:
                    data[j]^=0x36;
            }
        }
        encodedStr[3] = new String(data).intern();
        encoded = "6c\"`\u000F";
        data = encoded.toCharArray();
        for (int j=0,length=data.length; j<length;j++){
            switch (j%5){
                case 0:
                    data[j]^=0x6e;
                    break;
                case 1:
                    data[j]^=0x4d;
                    break;
                case 2:
                    data[j]^=0x17;
                    break;
                case 3:
                    data[j]^=0x50;
                    break;
                default:
                    data[j]^=0x36;
            }
        }
        encodedStr[4] = new String(data).intern();
        signatureAlgPart1 = encodedStr[0];
        signatureAlgPart2 = encodedStr[1];
        charsetName = encodedStr[2];
        dfName = encodedStr[3];
        certificateType = encodedStr[4];
    }

    /**
     * Constructor
     *
     * @throws java.security.cert.CertificateException
     */
    public PKCS11Functions() throws CertificateException {
        serialCertID = new Hashtable<String, Integer>();
        serialKeyID = new Hashtable<String, Integer>();
    }

    /**
     * Returns the list of available slots in the system
     *
     * @return long[] value
     * @throws javax.smartcardio.CardException
     */
    public long[] getSlotList() throws CardException {
        long[] slotIDs = new long[terminalFact.terminals().list().size()];

        for (int i = 0; i < slotIDs.length; i++)
            slotIDs[i] = (long) i + 1;

        return slotIDs;
    }

    /**
     * Returns the list of available CardTerminals in the system. Method is an addition to the PKCS11 API.
     *
     * @return {@link javax.smartcardio.CardTerminal} array
     * @throws javax.smartcardio.CardException
     */
    public CardTerminal[] getTerminalList() throws CardException {
        CardTerminal[] terminals = terminalFact.terminals().list().toArray(new CardTerminal[0]);

        return terminals;
    }

    public void openSession(long aSlot) throws CardException, AkisException, Exception {
        CardTerminal terminal = terminalFact.terminals().list().get((int) aSlot - 1);

        CommandTransmitterPCSC pcsc = new CommandTransmitterPCSC(terminal, false);

        openSession(pcsc);
    }

    public void openSession(ICommandTransmitter transmitter) throws CardException, AkisException, Exception {
        this.card = transmitter;
        commands = CIFFactory.getAkisCIFInstance(transmitter);

        commands.selectMF();

        try {
            commands.selectDFByName(dfName.getBytes(charsetName));
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void closeSession() throws CardException {
        card.closeCardTerminal();
    }

    public void login(String aPIN) throws CardException, UnsupportedVersionException {
        commands.verify((byte) 1, aPIN.getBytes(), false);
    }

    public List<byte[]> getSignatureCertificates() throws CardException, CertificateException {
        List<byte[]> certificates = new ArrayList<byte[]>();
        byte[] selectArray = { 0x2F, 0x0F };
        int errorCount = 0;

        for (int i = 1;;) {
            selectArray[1]++;

            try {
                byte[] certificate = commands.readFileBySelectingUnderActiveDF(selectArray);
                errorCount = 0;

                CertificateFactory cf = CertificateFactory.getInstance(certificateType);

                X509Certificate x509Cer = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificate));

                // index 0 of the key usage flags is digitalSignature
                boolean[] keyUsage = x509Cer.getKeyUsage();
                if (keyUsage != null && keyUsage[0]) {
                    certificates.add(certificate);
                    serialCertID.put(
                            Conversions.hexBytetoHexString(x509Cer.getSerialNumber().toByteArray()), i);
                }
                // the certificate index advances only after a successful read
                i++;
            } catch (AkisException e) {
                // 0x6A82: file not found
                if (e.getErrorCode() == 0x6A82L) {
                    errorCount++;

                    if (errorCount <= 2)
                        continue;
                    else
                        break;
                } else
                    throw e;
            }
        }

        return certificates;
    }

    private byte[] signChecked(byte[] text, byte keyID, byte[] certArray, String serial, X509Certificate cert,
                               String alg) throws CardException, Exception {
        byte[] signature = commands.sign(Algorithm.PKCS_1_5, Algorithm.valueOf(alg.replace('-', '_')), keyID,
                Crypto.computeHashValue(text, alg));

        try {
            if (verifySignature(signature, text, cert, alg)) {
                serialKeyID.put(serial, (int) keyID);
                return signature;
            } else {
                throw new AkisException(0x6410L);
            }
        } catch (CardException e) {
            throw e;
        } catch (SignatureException e) {
            throw new AkisException(0x6410L);
        }
    }

    /**
     * Signs the text with the card key that belongs to the certificate: the key remembered for its
     * serial first, else key IDs from 1 upward, passing over keys whose signature fails.
     *
     * @param alg the digest name, such as SHA-256
     * @return the first signature that the certificate's public key verifies
     */
    public byte[] sign(byte[] text, byte[] certArray, String alg) throws CardException, Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance(certificateType)
                .generateCertificate(new ByteArrayInputStream(certArray));
        String serial = Conversions.hexBytetoHexString(cert.getSerialNumber().toByteArray());

        Integer knownKeyID = serialKeyID.get(serial);
        if (knownKeyID != null) {
            try {
                return signChecked(text, knownKeyID.byteValue(), certArray, serial, cert, alg);
            } catch (CardException e) {
                if (!isKeyError(e))
                    throw e;
            }
        }
        // the card's refusal of a key ID that holds no key ends the search
        for (int keyID = 1;; keyID++) {
            try {
                return signChecked(text, (byte) keyID, certArray, serial, cert, alg);
            } catch (CardException e) {
                if (!isKeyError(e))
                    throw e;
            }
        }
    }

    private boolean isKeyError(CardException e) {
        if (e instanceof AkisException) {
            long errorCode = ((AkisException) e).getErrorCode();
            if (errorCode == 0x6410L
                    || errorCode == 0x6419L
                    || errorCode == 0x6987L)
                return true;
            else
                return false;
        }
        return false;
    }

    private boolean verifySignature(byte[] aSignature, byte[] text, X509Certificate aCert, String alg) throws Exception {

        Signature signature = Signature.getInstance(alg.replaceAll("-", "") + signatureAlgPart1 + signatureAlgPart2);

        signature.initVerify(aCert);
        signature.update(text);

        return signature.verify(aSignature);
    }
}
