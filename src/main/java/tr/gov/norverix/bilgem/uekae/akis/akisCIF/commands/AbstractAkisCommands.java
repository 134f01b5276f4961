/*
 * Holds the state shared by the card command sets and gives them their send path. sendCommand
 * turns raw command bytes into a CommandAPDU, passes them through the subclass's
 * createEncryptedCommand and createDecryptedCommand while isSecureMessagingActive is true, and
 * turns any status word other than 90 00 into an AkisException. Reader-level commands go through
 * sendCommandWithControl instead, and getLifeCycle reads the phase from the ATR historical byte at
 * phaseBytePosition. The rest is the command surface: abstract declarations that every concrete
 * set must implement, and overloads whose base body throws UnsupportedVersionException until a set
 * overrides them. The constructor stores only the transmitter and version, so subclasses must
 * assign any other protected field they read.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ActivationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AuthenticationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.DF_EF;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.DiffieHellmanKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCKeyGezgin;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCParams;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCPoint;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileAccessRules;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileTypes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Manufacturer;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PIN;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PSOParameters;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PutDataParameters;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyGezgin;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SymmetricKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

/**
 * The base of the card command sets: sends the commands they build and holds what they share.
 * A command that a card version lacks throws UnsupportedVersionException.
 */
public abstract class AbstractAkisCommands
{
    public static boolean b;

    /**
     * Every exchange in this class goes through it: transmit for card commands, control for reader
     * commands and atr for the life cycle byte.
     */
    protected ICommandTransmitter transmitter;
    /**
     * Set once by the constructor.
     */
    protected Version version;
    /**
     * This field, fileAccessRules and fileTypes are left null by the constructor; a subclass that
     * reads them must assign them first.
     */
    protected Manufacturer manufacturer;
    /**
     * Index into the ATR historical bytes that getLifeCycle reads; it stays 0, the first
     * historical byte, unless a subclass sets it.
     */
    protected int phaseBytePosition;
    protected FileAccessRules fileAccessRules;
    protected FileTypes fileTypes;
    /**
     * This field, pso_param and lastFCI start as fresh objects, so they are non-null for every
     * instance until reassigned.
     */
    protected PutDataParameters putDataParam = new PutDataParameters();
    protected PSOParameters pso_param = new PSOParameters();
    protected FCI lastFCI = new FCI();
    /**
     * sendCommand reads this flag on the way out and on the way back; nothing in this class sets
     * it to true, so switching secure messaging on and off is up to the subclasses.
     */
    protected boolean isSecureMessagingActive = false;

    /**
     * Only these two fields are filled here; the rest keep their declared defaults.
     */
    public AbstractAkisCommands(ICommandTransmitter transmitter, Version version)
    {
        this.transmitter = transmitter;
        this.version = version;
    }

    /**
     * Sends a command, wrapped for secure messaging while it is active, and returns the answer;
     * any status word but 90 00 is thrown as an AkisException.
     */
    protected ResponseAPDU sendCommand(byte[] command) throws AkisException, CardException
    {
        // The transform runs before CommandAPDU parses the bytes, so createEncryptedCommand must
        // return a well-formed APDU or the CommandAPDU constructor throws
        // IllegalArgumentException.
        byte[] apdu = isSecureMessagingActive ? createEncryptedCommand(command) : command;
        ResponseAPDU response = transmitter.transmit(new CommandAPDU(apdu));
        // The whole response, data and status word, goes through createDecryptedCommand, and the
        // status check below sees only the decrypted result; it must return at least two bytes, as
        // ResponseAPDU rejects shorter arrays.
        if (isSecureMessagingActive)
            response = new ResponseAPDU(createDecryptedCommand(response.getBytes()));
        // getSW joins SW1 and SW2 as an unsigned int, so success compares equal to 0x9000; any
        // other word, e.g. 0x6300, becomes an AkisException whose message is the four hex digits
        // 6300.
        if (response.getSW() != 0x9000)
            throw new AkisException(response.getSW());
        // On success the caller gets the whole ResponseAPDU and reads any answer data from it.
        return response;
    }

    /**
     * Sends a command to the reader itself (its PIN pad); the status word ends the reader's answer.
     */
    protected byte[] sendCommandWithControl(byte[] command) throws Exception
    {
        // No secure messaging wrapping is applied on this path, and the reply comes back as raw
        // bytes rather than a ResponseAPDU.
        byte[] response = transmitter.control(command);
        // Masking with 0xFF undoes sign extension: for a reply ending 0x90 0x00, (0x90 & 0xFF) <<
        // 8 | 0x00 is 0x9000, whereas the signed byte -112 shifted would give a negative value. A
        // reply shorter than two bytes makes the index throw ArrayIndexOutOfBoundsException.
        int sw = ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
        if (sw != 0x9000)
            throw new AkisException(sw);
        // The returned array still ends with the two status bytes, so callers that want only the
        // data must strip them.
        return response;
    }

    /**
     * The life cycle phase that the card's ATR reports.
     */
    public LifeCycle getLifeCycle()
    {
        // Historical bytes fewer than phaseBytePosition + 1 make this throw
        // ArrayIndexOutOfBoundsException; the raw byte is handed to LifeCycle.valueOf, so the
        // mapping from phase value to LifeCycle lives there.
        return LifeCycle.valueOf(transmitter.atr().getHistoricalBytes()[phaseBytePosition]);
    }

    /**
     * Takes a ready-made FCI, so the caller builds the whole control parameter template itself, as
     * SignExample.file does; the create variants below take file type and access rule values
     * instead.
     */
    public abstract void createFile(FCI fci) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void createBinaryEFbyFID(byte[] FID, FileTypes.FileType fileType, FileAccessRules.FileAccessRule rule) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void createBinaryEFbySFI(byte[] FID, byte SFI, FileTypes.FileType fileType, FileAccessRules.FileAccessRule rule) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void createDFbyFID(byte[] FID, FileTypes.FileType fileType, FileAccessRules.FileAccessRule rule) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void createDFbyName(byte[] FID, byte[] name, FileTypes.FileType fileType, FileAccessRules.FileAccessRule rule) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteCurrent() throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteByFIDUnderMF(byte[] FID, FileLevel fileLevel) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteByFIDUnderDF(byte[] FID, FileLevel fileLevel) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteDFByName(byte[] dfName) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteByFIDPathFromMF(byte[] FIDs, FileLevel fileLevel) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteByFIDPathFromDF(byte[] FIDs, FileLevel fileLevel) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteByNamePathFromMF(byte[] path, FileLevel lev) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteByNamePathFromDF(byte[] path, FileLevel lev) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteParentDF() throws AkisException, CardException, UnsupportedVersionException;

    /**
     * The select methods return an FCI and, unlike the create, delete and update methods, do not
     * declare UnsupportedVersionException, so every command set must provide them without that
     * escape.
     */
    public abstract FCI selectMF() throws AkisException, CardException;

    public abstract FCI selectFileUnderMF(byte[] FID) throws AkisException, CardException;

    public abstract FCI selectChildDF(byte[] FID) throws AkisException, CardException;

    public abstract FCI selectEFUnderDF(byte[] FID) throws AkisException, CardException;

    public abstract FCI selectParentDF() throws AkisException, CardException;

    public abstract FCI selectDFByName(byte[] name) throws AkisException, CardException;

    public abstract FCI selectFromMFByPath(byte[] path) throws AkisException, CardException;

    public abstract FCI selectFromDFByPath(byte[] path) throws AkisException, CardException;

    public abstract byte[] readFileBySelectingUnderActiveDF(byte[] fid) throws AkisException, CardException;

    public abstract byte[] readBinaryFile(int len) throws AkisException, CardException;

    public abstract byte[] readBinaryFile(int offset, int len) throws AkisException, CardException;

    public abstract byte[] readBinaryFile(int offset, int len, byte SFI) throws AkisException, CardException;

    public abstract byte[] readBinaryFile(int offset, int len, byte[] fid) throws AkisException, CardException;

    public abstract byte[] readRecordFile(byte recNo) throws AkisException, CardException, UnsupportedVersionException;

    public abstract byte[] readRecordFile(byte recNo, byte SFI) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Takes no file argument, so the target is whatever the card holds as current; SignExample
     * calls it right after createFile to fill the new EF.
     */
    public abstract void updateBinaryFile(byte[] content) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void updateBinaryFile(byte[] content, int offset) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void updateBinaryFile(byte[] content, int offset, byte SFI) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void updateBinaryFile(byte[] data, int start, byte[] FID) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void updateRecordFile(byte recNo, byte[] record) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void updateRecordFile(byte recNo, byte[] record, byte SFI) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void appendRecordFile(byte[] record) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void appendRecordFile(byte[] record, byte SFI) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void eraseBinaryFile() throws AkisException, CardException, UnsupportedVersionException;

    public abstract void eraseBinaryFile(int start) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void eraseBinaryFile(int start, int len) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void eraseBinaryFile(int start, int len, byte SFI) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void eraseBinaryFile(int start, int len, byte[] FID) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Declares no AkisException, but since AkisException extends CardException an implementation
     * may still throw one under this signature.
     */
    public abstract void closeEF() throws CardException, UnsupportedVersionException;

    public abstract List<DF_EF> dir() throws AkisException, CardException, UnsupportedVersionException;

    public abstract int getMaxKeyID() throws AkisException, CardException, UnsupportedVersionException;

    public abstract AkisKey[] getKeyInfos() throws AkisException, CardException, UnsupportedVersionException;

    public abstract byte[] getPublicExponent(byte keyID) throws AkisException, CardException, UnsupportedVersionException;

    public abstract byte[] getModulus(byte keyID) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * This RSAKeyFields overload is abstract, while the RSAKey, ECCKey, RSAKeyGezgin, ECCKeyGezgin
     * and DiffieHellmanKey overloads have throwing defaults; which one runs is fixed at compile
     * time by the static type of the argument.
     */
    public abstract void writePrivateKey(RSAKeyFields fields, int keyID) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void writePublicKey(RSAKeyFields fields, int keyID) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void writeBACKey(byte[] key, byte passportKeyProp, byte passportKeyId) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteKey(int keyID) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void deleteKey(int keyType, byte keyID) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * From here on, overloads with a body only throw UnsupportedVersionException, so a command set
     * supports such an operation only by overriding it; nothing is sent to the card before the
     * throw.
     */
    public void writePublicKey(RSAKey publicKey) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public void updatePublicKey(RSAKey publicKey) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public void updatePrivateKey(RSAKey privateKey) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    /**
     * SignExample's V25 path lands on this overload by passing an RSAKey; a command set that does
     * not override it fails here with UnsupportedVersionException.
     */
    public void writePrivateKey(RSAKey privateKey) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public void updatePrivateKey(ECCKey privateKey) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public void writePrivateKey(ECCKey privateKey) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public void updateSymmetricKey(SymmetricKey symmetricKey) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public void writeSymmetricKey(SymmetricKey symmetricKey) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public void writePIN(PIN pin) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public RSAKey readPublicKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public RSAKey readPrivateKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public ECCKey readPrivateKeyECC(byte keyID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    /**
     * This overload and the one-argument readSymmetricKey further down each throw on their own, so
     * overriding one leaves the other throwing.
     */
    public SymmetricKey readSymmetricKey(byte keyID, byte SymmetricKeyType) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public PIN readPIN(byte pinID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    /**
     * Neither this nor queryObject declares UnsupportedVersionException, so every command set must
     * implement both.
     */
    public abstract void deactivateObject(int Type, byte objectID) throws AkisException, CardException;

    public abstract boolean queryObject(int Type, byte objectID) throws AkisException, CardException;

    /**
     * The generated key comes back as an RSAKey, and the base body throws before any command is
     * built.
     */
    public RSAKey genKeyPair(int modulusLength, byte[] publicExponent, ARR arr, byte keyID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public ECCPoint genKeyPairECC(ECCParams eccParams, ARR arr, byte keyID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public abstract void activate(byte[] sdoData) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void activate(byte[] sdoData, ActivationType type) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Declares only CardException and UnsupportedVersionException; an AkisException can still pass
     * through as a CardException subclass.
     */
    public abstract void activate(byte[] sdoData, byte[] certificate) throws CardException, UnsupportedVersionException;

    /**
     * The only activate overload with a throwing default; the three above are abstract.
     */
    public void activate(byte[] sdoData, byte[] certificate, ActivationType type) throws CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public abstract void verifyInit(byte[] initKeyHash) throws AkisException, CardException;

    public abstract void verifyPerso(byte[] persoKeyHash) throws AkisException, CardException;

    /**
     * Declares only CardException, which again still admits an AkisException.
     */
    public abstract void putData(P1P2 p12, byte[] data) throws CardException;

    public abstract byte[] getData(byte mode) throws AkisException, CardException;

    public abstract byte[] getSerial() throws AkisException, CardException;

    public abstract byte[] getSerialForActivation() throws AkisException, CardException;

    /**
     * This and the two helpers below are protected and abstract, so each command set supplies them
     * and outside code reaches them only from subclasses or this package.
     */
    protected abstract byte[] getSerialByKartTest() throws AkisException, CardException;

    protected abstract byte[] getSerialGetData() throws AkisException, CardException;

    protected abstract byte[] getSerialGetDataForActivation() throws AkisException, CardException;

    public abstract int getEmptyMemory() throws AkisException, CardException;

    public abstract byte[] getFID(byte[] AID) throws AkisException, CardException;

    /**
     * Three format overloads with different arguments; each is abstract and each declares
     * UnsupportedVersionException.
     */
    public abstract void format(byte[] encrypted_ba, boolean toInitialization) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void format(byte[] arrMF) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void format(byte[] arrMF, byte recordNo) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void changePhaseToAdmin(byte[] adminPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void changePhaseToOperation() throws AkisException, CardException, UnsupportedVersionException;

    public abstract void terminateCardUsage() throws AkisException, CardException;

    public abstract byte[] getChallenge(int len) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void verify(byte[] pin, boolean isMF) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void verify(byte pinNo, byte[] pin, boolean isMF) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Declares plain Exception, the same as sendCommandWithControl.
     */
    public abstract void verifyWithPinPad(byte pinNo, boolean isMF) throws Exception;

    /**
     * Declares no AkisException, though it may still throw one as a CardException.
     */
    public abstract void logout() throws CardException, UnsupportedVersionException;

    public abstract void changeDFPUK(byte[] fid, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void changeMFPIN(byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void changeMFPUK(byte[] mfPIN, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void changeDFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void changeMFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void unlockDFPIN(byte[] fid, byte[] PUK, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void unlockMFPIN(byte[] PUK, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void unlockDFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void unlockMFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException;

    public abstract byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, byte[] data) throws AkisException, CardException, UnsupportedVersionException;

    public abstract byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte privateKeyICC, byte[] data) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, byte[] data) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Declares plain Exception, unlike the other authenticate variants, which list AkisException,
     * CardException and UnsupportedVersionException.
     */
    public abstract void externalAuthenticatePure(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, byte[] data) throws Exception;

    public abstract void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyRole, byte[] data) throws AkisException, CardException, UnsupportedVersionException;

    public abstract byte[] externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte privateKeyICC, byte[] data) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Declares no checked exceptions, so an implementation cannot throw CardException or
     * AkisException from it.
     */
    public abstract byte[] generateMseData(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, AuthenticationType authType);

    public abstract void mse(byte keyID) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void mseSet(byte P1, byte P2, byte[] data) throws AkisException, CardException, UnsupportedVersionException;

    public abstract byte[] pso(P1P2 psoMode, byte[] data) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Two abstract sign overloads: one takes only data and a key ID, the other adds signature and
     * hash algorithms.
     */
    public abstract byte[] sign(byte[] data, byte keyID) throws AkisException, CardException, UnsupportedVersionException;

    public abstract byte[] sign(Algorithm signAlg, Algorithm hashAlg, byte keyID, byte[] data) throws AkisException, CardException, UnsupportedVersionException;

    public abstract byte[] decrypt(Algorithm decAlg, Algorithm hashAlg, byte keyID, byte[] data) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * This method, cryptographicChecksum and hash have throwing defaults, so only command sets
     * that override them offer these operations.
     */
    public byte[] symmetricOperation(Algorithm alg, byte keyID, byte[] data, boolean encryption) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public byte[] cryptographicChecksum(Algorithm alg, byte keyID, byte[] data) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public byte[] hash(Algorithm alg, byte[] data) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public abstract void verifyCertificate(Algorithm signAlg, Algorithm hashAlg, byte[] cvCert) throws AkisException, CardException, UnsupportedVersionException;

    public abstract void verifyCertificate(Algorithm signAlg, Algorithm hashAlg, byte[] keyref, byte[] cvCert) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Declares no exceptions and returns a long array; every command set must implement it.
     */
    public abstract long[] getMechanisms();

    /**
     * Neither this nor deactivateSecureMsging is given a body here, and isSecureMessagingActive is
     * set nowhere in this class.
     */
    public abstract void activateSecureMsgingDeviceAuth(byte[] KICC, byte[] RICC, byte[] KIFD, byte[] RIFD) throws CardException, UnsupportedVersionException;

    public abstract void deactivateSecureMsging() throws CardException, UnsupportedVersionException;

    protected abstract void decideSecureMessageKeyGeneratingKey() throws AkisException, CardException;

    protected abstract void generateSecureMessagingKey() throws AkisException, CardException, UnsupportedVersionException;

    protected abstract void generateSecureMessagingKey(String documentNumber, String dateOfBirth, String expireDate) throws AkisException, CardException, UnsupportedVersionException;

    /**
     * Protected and abstract, like the key-generating helpers above it, so only subclasses and
     * this package can call it.
     */
    protected abstract byte[] exchangeChallenge(byte[] encryptedRandomNumber) throws AkisException, CardException;

    /**
     * sendCommand calls this only while isSecureMessagingActive is true, passing the plain command
     * bytes; the result is parsed as a CommandAPDU.
     */
    protected abstract byte[] createEncryptedCommand(byte[] command) throws AkisException;

    /**
     * sendCommand passes the full response bytes, status word included, and checks the status word
     * of what this returns.
     */
    protected abstract byte[] createDecryptedCommand(byte[] command) throws AkisException;

    /**
     * The Gezgin overloads from here on default to UnsupportedVersionException, just like the
     * RSAKey and ECCKey ones above.
     */
    public void writePublicKey(RSAKeyGezgin rsaPublicKey) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public void writePrivateKey(RSAKeyGezgin rsaPrivateKey) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public void writePrivateKey(ECCKeyGezgin EccPrivateKey) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public void writePublicKey(ECCKeyGezgin EccPublicKey) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public void writePrivateKey(DiffieHellmanKey dhPrivateKey) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    /**
     * The Gezgin and DH read methods likewise throw unless overridden.
     */
    public RSAKeyGezgin readPublicKeyGezgin(byte keyID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public RSAKeyGezgin readPrivateKeyGezgin(byte keyID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public ECCKeyGezgin readPrivateKeyECCGezgin(byte keyID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public DiffieHellmanKey readPrivateKeyDH(byte keyID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    public SymmetricKey readSymmetricKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    /**
     * Declares only UnsupportedVersionException, which the base body always throws.
     */
    public int getPersoKeyLength() throws UnsupportedVersionException
    {
        throw new UnsupportedVersionException();
    }

    /**
     * Marked deprecated yet still abstract, so every command set must implement it; it differs
     * from the changeDFPIN above only by taking a byte array fid instead of a pinNo byte.
     */
    @Deprecated
    public abstract void changeDFPIN(byte[] fid, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException;
}
