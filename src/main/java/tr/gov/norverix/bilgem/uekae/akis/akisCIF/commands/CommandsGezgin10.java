/*
 * Builds command APDUs for a smart card as raw byte arrays and passes each to the inherited
 * sendCommand. The commands cover file selection and management, binary and record access, key
 * objects, PIN verification, authentication, signing and certificate checks. Every select stores
 * the returned FCI in the shared lastFCI, and readBinaryFile(offset, len) and ReadRecord read the
 * file length from it, so a select must come first. Signing, authentication and certificate checks
 * set a security environment with mseSet before the operation itself. Secure-messaging state
 * (K_SM_ENC, K_SM_MAC, SSC) is filled by generateSecureMessagingKey and then used and advanced by
 * createEncryptedCommand and createDecryptedCommand.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ActivationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AuthenticationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.DF_EF;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.DiffieHellmanKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCKeyGezgin;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileAccessRules;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileDescriptor;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileTypes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Manufacturer;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyGezgin;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SDOHeaderGezgin;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SymmetricKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Tags;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.ICommandTransmitter;

/**
 * Implements the abstract command set for this card. Where an operation has no counterpart here,
 * the override throws UnsupportedVersionException. Bad arguments raise RuntimeException with a
 * message taken from STRINGS by index.
 */
public class CommandsGezgin10 extends AbstractAkisCommands {


	protected byte deletableKeyType = (byte)0x00;
	protected byte undeletableKeyType = (byte)0x01;
	/**
	 * Session encryption key. It starts as 32 zero bytes and is replaced by a hash output in
	 * generateSecureMessagingKey. It keys the AES-CBC encryption of DO 87 and the AES step that
	 * turns SSC into the IV. deactivateSecureMsging zero-fills it.
	 */
	protected byte[] K_SM_ENC = new byte[32];
	/**
	 * Session MAC key. It is set with K_SM_ENC and is the key given to Crypto.retailMacAes, both
	 * when a command MAC is built and when a response MAC is checked.
	 */
	protected byte[] K_SM_MAC = new byte[32]; 
	/**
	 * Send sequence counter of 16 bytes, made from 8 bytes of the card's random and 8 of the
	 * host's. It is incremented as a big-endian number before each command is wrapped and before
	 * each response is unwrapped. It is prefixed to every MAC input, and once AES-encrypted under
	 * K_SM_ENC it serves as the CBC IV.
	 */
	protected byte[] SSC = new byte[16];
	/**
	 * Looked up only by index. Entries 17 and 18 are passed as the algorithm argument of
	 * Crypto.computeHashValue; every other index used in this class becomes a RuntimeException
	 * message.
	 */
	private static final String[] STRINGS;

	static {
		// Messages and algorithm names are stored XOR-encoded and decoded once at class load.
		String[] encoded = {
				"", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "$t<\u0012!B\n",
				"$t<\u0012!B\n", "", "", "", "", "", "", "", ""
		};
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			// The decoded array keeps the order of the encoded list, so every STRINGS index
			// matches its position there.
			STRINGS[i] = decode(encoded[i]);
		}
	}

	/**
	 * XORs each character with one of five fixed key values chosen by position modulo 5, so
	 * characters 0 and 5 share a key. XOR undoes itself, so the same routine also reverses itself.
	 * The result is interned, so equal texts share one String instance.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 119;
				break;
			case 1:
				key = 60;
				break;
			case 2:
				key = 125;
				break;
			case 3:
				key = 63;
				break;
			default:
				key = 19;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Fills the inherited parameter tables for this card: the access-rule and file-type bytes, one
	 * P1/P2 pair per putData item (all with P1 01 and a P2 that names the item), and the P1/P2
	 * pairs for PERFORM SECURITY OPERATION. Of these, sign uses pso_param.cds, while activate and
	 * VerifyCertificate use pso_param.cer.
	 */
	public CommandsGezgin10(ICommandTransmitter transmitter, Version vers) {
		super(transmitter, vers);
		phaseBytePosition = 3;

		fileAccessRules               = new FileAccessRules((byte)0x30, (byte)0x30, (byte)0x30, (byte)0x00);
		fileTypes                     = new FileTypes((byte)0x01, (byte)0x01, (byte)0x01, (byte)0x01);

		putDataParam.cardLabel        = new P1P2((byte)0x01, (byte)0x06);
		putDataParam.userInfo         = new P1P2((byte)0x01, (byte)0x09);
		
		putDataParam.setBaudRate      = new P1P2((byte)0x01, (byte)0x0A);
		putDataParam.company          = new P1P2((byte)0x01, (byte)0x0D);
		putDataParam.applicationUnit  = new P1P2((byte)0x01, (byte)0x0E);
		putDataParam.cardSerialNumber = new P1P2((byte)0x01, (byte)0x0F);
		putDataParam.currentDate      = new P1P2((byte)0x01, (byte)0x10);
		putDataParam.atrOptionalBytes = new P1P2((byte)0x01, (byte)0x11);

		// pso copies these pairs into the INS 2A header unchanged, so each pair fully decides
		// which security operation the card performs.
		pso_param.cds = new P1P2((byte)0x9E, (byte)0x9A);
		pso_param.vds = new P1P2((byte)0x00, (byte)0xA8);
		pso_param.ccc = new P1P2((byte)0x8E, (byte)0x80);
		pso_param.vcc = new P1P2((byte)0x00, (byte)0xA2);
		pso_param.enc = new P1P2((byte)0x86, (byte)0x80);
		pso_param.dec = new P1P2((byte)0x80, (byte)0x82);
		pso_param.hash = new P1P2((byte)0x90, (byte)0x80);
		pso_param.cer = new P1P2((byte)0x00, (byte)0xBE);

	}





	@Override
	public void createFile(FCI fci)	throws AkisException, CardException,
	UnsupportedVersionException {
		// Header is CLA 00, INS E0, P1 and P2 00. header[4] becomes Lc once the template length is
		// known.
		byte[] header = new byte[5];
		header[1] = (byte)0xE0;
		try{
			// Both a file descriptor and access rules are required. A null fci, or one without
			// either of them, raises RuntimeException and nothing is sent.
			if(fci != null && fci.getFDB() != null && fci.getARR() != null)
			{
				byte fileType = fci.getFDB()[0];
				// Fixed 100-byte work buffer. The whole template must fit, or an index or
				// arraycopy write past its end throws. Byte 1 is a placeholder for the template
				// length and is patched after all tags are written.
				byte[] FCIdata = new byte[100];
				int i=0;
				FCIdata[i++] = FCI.FCP_62;
				FCIdata[i++] = (byte) 0;
				FCIdata[i++] = (byte) 0x82;
				// Each TLV here uses a single length byte, and the descriptor's first byte
				// (fileType) later decides which optional tags are added.
				FCIdata[i++] = (byte) fci.getFDB().length;
				System.arraycopy(fci.getFDB(), 0, FCIdata, i, fci.getFDB().length);
				i += fci.getFDB().length;
				if(fci.getFID() != null){
					FCIdata[i++] = (byte) 0x83;
					FCIdata[i++] = (byte) 2;
					FCIdata[i++] = fci.getFID()[0];
					FCIdata[i++] = fci.getFID()[1];
				}

				if(fci.getFCI_FID() != null){
					FCIdata[i++] = (byte) 0x87;
					FCIdata[i++] = (byte) 2;
					FCIdata[i++] = fci.getFCI_FID()[0];
					FCIdata[i++] = fci.getFCI_FID()[1];
				}

				// The access rules go under tag A1. fci.getARR().toByteArray() is called twice,
				// once for the length and once for the copy.
				FCIdata[i++] = (byte) 0xA1;
				int arrlen = fci.getARR().toByteArray().length;
				FCIdata[i++] = (byte)arrlen;
				System.arraycopy(fci.getARR().toByteArray(), 0, FCIdata, i, arrlen);
				i += arrlen;

				// A DF name (tag 84) is added only for dedicated files, and only when one is set.
				if((fileType == FileDescriptor.DedicatedFile.getValue()) ){
					if(fci.getDFName() != null){
						FCIdata[i++] = (byte) 0x84;
						FCIdata[i++] = (byte)fci.getDFName().length;
						System.arraycopy(fci.getDFName(), 0, FCIdata, i, fci.getDFName().length);
						i += fci.getDFName().length;
					}
				}
				// For binary and record EFs, tag 88 is always written: with the SFI as its
				// one-byte value, or with length 0 when getSFI() returns 0.
				if((fileType == FileDescriptor.Binary.getValue()) ||
						(fileType == FileDescriptor.FixedRecord.getValue()) ||
						(fileType == FileDescriptor.VarRecord.getValue()) ||
						(fileType == FileDescriptor.FixedCycRecord.getValue())){
						
						if(fci.getSFI() != 0){
							FCIdata[i++] = (byte) 0x88;
							FCIdata[i++] = (byte) 1;
							FCIdata[i++] = fci.getSFI();
						}
						else
						{
							FCIdata[i++] = (byte) 0x88;
							FCIdata[i++] = (byte) 0; 
							
						}
					// A size of -1 leaves out tag 81. Any other size is written as two big-endian
					// bytes, so only its low 16 bits are kept.
					if(fci.getFileLength() != -1){
						FCIdata[i++] = (byte) 0x81;
						FCIdata[i++] = (byte) 2;
						FCIdata[i++] = (byte)(fci.getFileLength()>> 8);
						FCIdata[i++] = (byte)fci.getFileLength();
					}

				}

				// FCIdata[1] counts the bytes after the 62 tag and its own length byte. Example: a
				// 1-byte FDB, a FID, a 3-byte ARR, an SFI and a size give i = 2+3+4+5+3+4 = 21.
				// The template length is then 19 and Lc is 21, for a 26-byte APDU with no Le.
				FCIdata[1] = (byte) (i - 2);
				byte[] data = new byte[header.length + i];
				System.arraycopy(header, 0, data, 0, header.length);
				data[header.length - 1] = (byte) i;
				System.arraycopy(FCIdata, 0, data, header.length, i);

				sendCommand(data);
			}
			else 
			{
				throw new RuntimeException(STRINGS[22]);
			}	
		}
		catch (AkisException e) {
			throw e;
		}
	}

	@Override
	public void createBinaryEFbyFID(byte[] FID,
			FileTypes.FileType type,
			FileAccessRules.FileAccessRule access) 
	throws AkisException, CardException,
	UnsupportedVersionException {
		// Only createFile(FCI) creates files in this class; these fixed-shape shortcuts throw
		// instead.
		throw new UnsupportedVersionException();
	}

	@Override
	public void createBinaryEFbySFI(byte[] FID,
			byte SFI,
			FileTypes.FileType type,
			FileAccessRules.FileAccessRule access) 
	throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void createDFbyFID(byte[] FID,
			FileTypes.FileType type,
			FileAccessRules.FileAccessRule access) 
	throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void createDFbyName(byte[] FID,
			byte[] name,
			FileTypes.FileType type, 
			FileAccessRules.FileAccessRule access) 
	throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}



	@Override
	public void deleteCurrent() throws AkisException, CardException,
	UnsupportedVersionException {
		// DELETE FILE (INS E4) with P1 and P2 00 and no data acts on the currently selected file.
		// The fifth byte stays 00.
		byte[] data = new byte[5];
		data[1] = (byte)0xE4;
		sendCommand(data);
	}

	@Override
	public void deleteByFIDUnderMF(byte[] FID, FileLevel fl)
	throws AkisException, CardException,
	UnsupportedVersionException {	
		// The MF form sends exactly the APDU of the DF form, so both resolve the FID relative to
		// the current DF.
		deleteByFIDUnderDF(FID, fl);
	}

	@Override
	public void deleteByFIDUnderDF(byte[] FID, FileLevel fl)
	throws AkisException, CardException,
	UnsupportedVersionException {
		// The selector goes into byte 2, the P1 position: 01 for a DF, 02 for anything else, the
		// same codes selectChildDF and selectEFUnderDF use. Layout is 00 E4 P1 00 02 FID0 FID1 00,
		// so FID needs at least two bytes.
		byte P2 = fl == FileLevel.DF ? (byte)0x01 : (byte)0x02;
		byte[] delete = new byte[8];
		delete[1] = (byte)0xE4;
		delete[2] = P2;
		delete[4] = (byte)2;
		delete[5] = FID[0];
		delete[6] = FID[1];
		sendCommand(delete);
	}

	@Override
	public void deleteDFByName(byte[] name) 
	throws AkisException, CardException,
	UnsupportedVersionException {
		byte[] data = new byte[5];
		data[1] = (byte)0xE4;
		// P1 04 names the DF by its name. The name length must fit the single Lc byte, and a
		// trailing 00 is appended after the data.
		data[2] = 4;
		data[4] = (byte)name.length;
		byte[] APDU = new byte[data.length + name.length + 1];
		System.arraycopy(data, 0, APDU, 0, data.length);
		System.arraycopy(name, 0, APDU, data.length, name.length);
		APDU[APDU.length - 1] = 0;
		sendCommand(APDU);
	}

	@Override
	public void deleteByFIDPathFromMF(byte[] path, FileLevel fl)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		byte[] data = new byte[5];
		data[1] = (byte)0xE4;
		// P1 08 takes a path from the MF, and the next method uses P1 09 for a path from the
		// current DF. The path bytes are copied as given.
		data[2] = 8;
		data[4] = (byte)path.length;
		byte[] APDU = new byte[data.length + path.length + 1];
		System.arraycopy(data, 0, APDU, 0, data.length);
		System.arraycopy(path, 0, APDU, data.length, path.length);
		APDU[APDU.length - 1] = 0;
		sendCommand(APDU);
	}

	@Override
	public void deleteByFIDPathFromDF(byte[] path, FileLevel fl)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		byte[] data = new byte[5];
		data[1] = (byte)0xE4;
		data[2] = 9;
		data[4] = (byte)path.length;
		byte[] APDU = new byte[data.length + path.length + 1];
		System.arraycopy(data, 0, APDU, 0, data.length);
		System.arraycopy(path, 0, APDU, data.length, path.length);
		APDU[APDU.length - 1] = 0;
		sendCommand(APDU);
	}

	@Override
	public void deleteByNamePathFromMF(byte[] path, FileLevel fl)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void deleteByNamePathFromDF(byte[] path, FileLevel fl)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void deleteParentDF() throws AkisException, CardException,
	UnsupportedVersionException {
		byte[] data = new byte[5];
		data[1] = (byte)0xE4;
		// P1 03 targets the parent of the current DF; no data field is sent.
		data[2] = 3;
		sendCommand(data);
	}	



  	@Override
	public FCI selectMF() throws AkisException, CardException {

  		// SELECT (INS A4) with P1 and P2 00 and no data selects the MF. Like every select here, it
  		// stores the response in lastFCI and also returns a new FCI built from the same bytes.
  		byte[] data = new byte[5];
		data[1] = (byte)0xA4;
		byte response [] = sendCommand(data).getData();
		// readBinaryFile(offset, len) and ReadRecord take the file length from lastFCI, so the
		// most recent select decides how much they read.
		lastFCI.setFCI(response);
		return new FCI(response);
	}

	@Override
	public FCI selectFileUnderMF (byte[] FID) throws AkisException, CardException {	
  		// Layout is 00 A4 00 00 02 FID0 FID1 00; P1 00 selects by file identifier.
  		byte[] data = new byte[8];
		data[1] = (byte)0xA4;
		data[4] = (byte)2;
		data[5] = FID[0];
		data[6] = FID[1];
		byte response [] = sendCommand(data).getData();
		lastFCI.setFCI(response);
		return new FCI(response);
	}

	@Override
	public FCI selectChildDF (byte[] FID) throws AkisException, CardException {

  		byte[] data = new byte[8];
		data[1] = (byte)0xA4;
		// P1 01 selects a child DF of the current DF by its two-byte FID.
		data[2] = 1;
		data[4] = (byte)2;
		data[5] = FID[0];
		data[6] = FID[1];
		byte response [] = sendCommand(data).getData();
		lastFCI.setFCI(response);
		return new FCI(response);
	}

	@Override
	public FCI selectEFUnderDF(byte[] FID) throws AkisException, CardException {

  		byte[] data = new byte[8];
		data[1] = (byte)0xA4;
		// P1 02 selects an EF under the current DF. readFileBySelectingUnderActiveDF relies on
		// this to get both the file and its size.
		data[2] = 2;
		data[4] = (byte)2;
		data[5] = FID[0];
		data[6] = FID[1];
		byte response [] = sendCommand(data).getData();
		lastFCI.setFCI(response);
		return new FCI(response);

	}

	@Override
	public FCI selectParentDF() throws AkisException, CardException {
  		byte[] data = new byte[5];
		data[1] = (byte)0xA4;
		// P1 03 selects the parent DF and carries no data field.
		data[2] = 3;
		byte response [] = sendCommand(data).getData();
		lastFCI.setFCI(response);
		return new FCI(response);
	}

	@Override
	public FCI selectDFByName(byte[] name) throws AkisException, CardException {
  		byte[] data = new byte[5];
		data[1] = (byte)0xA4;
		// P1 04 selects by DF name. getFID calls this right after selectMF to find an application
		// and read its FID.
		data[2] = 4;
		data[4] = (byte)name.length;
		byte[] APDU = new byte[data.length + name.length + 1];
		System.arraycopy(data, 0, APDU, 0, data.length);
		System.arraycopy(name, 0, APDU, data.length, name.length);
		APDU[APDU.length - 1] = 0;
		byte[] response = sendCommand(APDU).getData();
		lastFCI.setFCI(response);
		return new FCI(response);
	}

	@Override
	public FCI selectFromMFByPath(byte[] path) throws AkisException, CardException {

  		byte[] data = new byte[5];
		data[1] = (byte)0xA4;
		// P1 08 means the path is interpreted from the MF; selectFromDFByPath uses P1 09 for a
		// path from the current DF.
		data[2] = 8;
		data[4] = (byte)path.length;
		byte[] APDU = new byte[data.length + path.length + 1];
		System.arraycopy(data, 0, APDU, 0, data.length);
		System.arraycopy(path, 0, APDU, data.length, path.length);
		APDU[APDU.length - 1] = 0;
		byte[] response = sendCommand(APDU).getData();
		lastFCI.setFCI(response);
		return new FCI(response);
	}

	@Override
	public FCI selectFromDFByPath(byte[] path) throws AkisException, CardException {

 		byte[] data = new byte[5];
		data[1] = (byte)0xA4;
		data[2] = 9;
		data[4] = (byte)path.length;
		byte[] APDU = new byte[data.length + path.length + 1];
		System.arraycopy(data, 0, APDU, 0, data.length);
		System.arraycopy(path, 0, APDU, data.length, path.length);
		APDU[APDU.length - 1] = 0;
		byte[] response = sendCommand(APDU).getData();
		lastFCI.setFCI(response);
		return new FCI(response);
	}




	@Override
	public byte[] readFileBySelectingUnderActiveDF(byte[] FID)
	throws AkisException, CardException {

		// The select updates lastFCI, and the length it reports both sizes the request and caps it
		// inside readBinaryFile. A size of 0, or an FCI without a size, returns null and nothing
		// is read.
		FCI fci = selectEFUnderDF(FID);
		byte[] content = null;
		int length = fci.getFileLength();
		if(length > 0)
		{
			content = readBinaryFile(length);

		}
		return content;
	}

	@Override
	public byte[] readBinaryFile(int len) throws AkisException, CardException {
		return readBinaryFile(0, len);
	}

	@Override
	public byte[] readBinaryFile(int offset, int len) 
	throws AkisException, CardException {
		byte[] content = null;
		// The request is cut to what lastFCI says is left in the file. Example: with size 500,
		// offset 0 and len 1000, len becomes 500. An offset at or past the end gives len ≤ 0 and a
		// null result.
		int nFileLen = lastFCI.getFileLength();
		if (nFileLen < offset + len)
			len = nFileLen - offset;
		// An offset in P1P2 is limited to 15 bits, because setting the top bit of P1 would switch
		// to SFI addressing. Any range reaching past 32768 therefore uses INS B1 with the offset
		// inside a data object.
		if (len >= 32768 || len > 0 && offset + len > 32768)
		{
			byte[] readData = new byte[len];
			int curPos = 0;
			int readLen = 0;
			int curOffset = offset;
			// Offsets beyond 15 bits are passed in a 'T' (0x54) data object
			byte[] APDUData2 = new byte[10];
			// Layout is 00 B1 00 00 04 54 02 offHi offLo Le, and P1P2 00 00 keeps the current EF.
			// Example: offset 32700 and len 200 send 00 B1 00 00 04 54 02 7F BC C8.
			APDUData2[1] = (byte)0xB1;
			APDUData2[4] = 4;
			APDUData2[5] = (byte)'T';
			APDUData2[6] = 0x02;
			byte[] pAPDU = APDUData2;
			do
			{
				pAPDU[7] = (byte)(curOffset >> 8);
				pAPDU[8] = (byte)curOffset; 
				int nLen = 0;
				// Each APDU asks for at most 208 bytes. The loop advances by the count the card
				// actually returned, so a short answer simply leads to another request for the
				// rest.
				if (len > 208)
					nLen = 208;
				else
					nLen = len;
				pAPDU[pAPDU.length - 1] = (byte)nLen;
				ResponseAPDU response = sendCommand(pAPDU);
				readLen = response.getData().length;
				byte[] pReadData = response.getData();
				// If the card returns more than is still wanted, only len bytes are copied, and
				// len dropping to zero or below ends the loop.
				if (len > readLen)
				{
					System.arraycopy(pReadData, 0, readData, curPos, readLen);
				}
				else
					System.arraycopy(pReadData, 0, readData, curPos, len);
				len -= readLen;
				curPos += readLen;
				curOffset += readLen;
			}
			while (len > 0);
			return readData;
		}
		if (len > 0)
		{	
			byte[] readData = new byte[len];
			int curPos = 0;
			int readLen = 0;
			int curOffset = offset;
			byte[] APDUData = new byte[5];
			APDUData[1] = (byte)0xB0;
			byte[] pAPDU = APDUData;
			do
			{
				// Example: a 500-byte file read from 0 takes three APDUs: P1P2 0000 with Le D0,
				// 00D0 with Le D0, and 01A0 with Le 54, for 208 + 208 + 84 bytes.
				pAPDU[2] = (byte)((curOffset & 0xFF00) >> 8);
				pAPDU[3] = (byte)(curOffset & 0xFF); 
				int nLen = 0;
				if (len > 208)
					nLen = 208;
				else
					nLen = len;
				pAPDU[4] = (byte)nLen;
				ResponseAPDU response = sendCommand(pAPDU);
				readLen = response.getData().length;
				byte[] pReadData = response.getData();
				if (len > readLen)
				{
					System.arraycopy(pReadData, 0, readData, curPos, readLen);
				}
				else
					System.arraycopy(pReadData, 0, readData, curPos, len);
				len -= readLen;
				curPos += readLen;
				curOffset += readLen;
			}
			while (len > 0);
			return readData;
		}
		return content;
	}

	@Override
	public byte[] readBinaryFile(int offset, int len, byte sfi) 
	throws AkisException, CardException {
		// The SFI becomes the identifier {00, sfi}, which passes the short-identifier check in the
		// FID form when sfi is below 32.
		byte[] FID = new byte[2];
		FID[1] = sfi;
		return this.readBinaryFile(offset, len, FID);
	}	

	@Override
	public byte[] readBinaryFile(int offset, int len, byte[] FID)
	throws AkisException, CardException {
		byte[] content = null;
		// P2 alone carries the offset beside a short EF identifier, so reads past 255 use B1
		if (len >= 32768 || len > 0 && offset + len > 256)
		{
			// Unlike the two-argument form, no cap from lastFCI applies here; len is used as
			// passed. In this branch P1P2 carry the full FID. Example: FID 2F 01 at offset 256
			// sends 00 B1 2F 01 04 54 02 01 00 Le.
			byte[] readData = new byte[len];
			int curPos = 0;
			int readLen = 0;
			int curOffset = offset;
			byte[] APDUData = new byte[10];
			APDUData[1] = (byte)0xB1;
			APDUData[4] = 4;
			APDUData[5] = (byte)'T';
			APDUData[6] = 0x02;
			APDUData[2] = FID[0];
			APDUData[3] = FID[1];
			byte[] pAPDU = APDUData;
			do
			{
				pAPDU[7] = (byte)(curOffset >> 8);
				pAPDU[8] = (byte)curOffset; 
				int nLen = 0;
				if (len > 208)
					nLen = 208;
				else
					nLen = len;
				pAPDU[pAPDU.length - 1] = (byte)nLen;
				ResponseAPDU response = sendCommand(pAPDU);
				readLen = response.getData().length;
				byte[] pReadData = response.getData();
				if (len > readLen)
				{
					System.arraycopy(pReadData, 0, readData, curPos, readLen);
				}
				else
					System.arraycopy(pReadData, 0, readData, curPos, len);
				len -= readLen;
				curPos += readLen;
				curOffset += readLen;
			}
			while (len > 0);
			return readData;
		}
		if (len > 0)
		{	
			byte[] readData = null;
			// The short form needs an SFI: FID[0] zero and FID[1] below 32, with its top three
			// bits clear. A full FID whose range stays within 256 bytes is rejected here with
			// RuntimeException before anything is sent.
			if (FID[0] != 0 || ((FID[1] & (byte)0xE0) != 0))
				throw new RuntimeException(STRINGS[13]);
			else{
				readData = new byte[len];
			
				int curPos = 0;
				int readLen = 0;
				int curOffset = offset;
				byte[] APDUData = new byte[5];
				APDUData[1] = (byte)0xB0;
				// Short EF identifier addressing: P1 = 0x80 | SFI
				APDUData[2] = (byte)(FID[1] | (byte)0x80);
				byte[] pAPDU = APDUData;
				do
				{
					// P2 holds the offset alone, which is why this branch runs only while offset +
					// len stays within 256. Example: sfi 5, offset 16 and len 40 give 00 B0 85 10
					// 28.
					pAPDU[3] = (byte)curOffset; 
					int nLen = 0;
					if (len > 208)
						nLen = 208;
					else
						nLen = len;
					pAPDU[4] = (byte)nLen;
					ResponseAPDU response = sendCommand(pAPDU);
					readLen = response.getData().length;
					byte[] pReadData = response.getData();
					if (len > readLen)
					{
						System.arraycopy(pReadData, 0, readData, curPos, readLen);
					}
					else
						System.arraycopy(pReadData, 0, readData, curPos, len);
					len -= readLen;
					curPos += readLen;
					curOffset += readLen;
				}
				while (len > 0);
				return readData;
			}
				
		}
		return content;
	}	

	@Override
	public byte[] readRecordFile(byte rec)
	throws AkisException, CardException, UnsupportedVersionException {
		return ReadRecord(rec, (byte)0);
	}

	@Override
	public byte[] readRecordFile(byte rec, byte sfi)
	throws AkisException, CardException, UnsupportedVersionException {
		return ReadRecord(rec, sfi);
	}

	protected byte[] ReadRecord(byte rec, byte sfi)
	throws AkisException, CardException
	{
		byte[] content = null;
		// A non-zero rec reads just that record. P2 = (sfi << 3) | 04 puts the SFI in the top five
		// bits, and the low bits 100 say P1 is a record number. sfi 0 means the current EF, and
		// sfi 3 gives 1C.
		if (rec != 0)
			return A_ReadRecord(rec, (byte)(((sfi << 3) | 0x04)));
		// rec 0 reads the whole file. Records 1, 2, ... are fetched until their total reaches the
		// size in lastFCI, so the matching file must have been selected first. Example: size 30
		// with 10-byte records takes three reads.
		int nFileLen = lastFCI.getFileLength();
		int nCurLen = 0;
		int nCurRec = 0;
		content = new byte[nFileLen];
		while (nCurLen < nFileLen)
		{
			byte[] recordData = A_ReadRecord((byte)++nCurRec, (byte)(((sfi << 3) | 0x04)));
			// The records must add up exactly to the recorded size; a record that runs past it
			// makes arraycopy throw.
			System.arraycopy(recordData, 0, content, nCurLen, recordData.length);
			nCurLen += recordData.length;		
		}
		return content;
	}
	protected byte[] A_ReadRecord(byte rec, byte p2)
	throws AkisException, CardException
	{
		// READ RECORD is 00 B2 rec p2 with Le 00, and the response data is returned unparsed.
		byte[] APDUData = new byte[5];
		APDUData[1] = (byte)0xB2;
		APDUData[2] = rec;
		APDUData[3] = p2;
		ResponseAPDU response = sendCommand(APDUData);
		return response.getData();
	}




	@Override
	public void updateBinaryFile(byte[] data)
	throws AkisException, CardException,
	UnsupportedVersionException {
		updateBinaryFile(data, 0);
	}

	@Override
	public void updateBinaryFile(byte[] data, int offset)
	throws AkisException, CardException,
	UnsupportedVersionException {
		// No cap from lastFCI applies here; the whole array is written. An empty array sends
		// nothing.
		int nLen = data.length;
		int nCurPos = 0;
		int nCurOffset = offset;
		// As with reading, offsets beyond 15 bits need the data-object form INS D7, with the
		// offset in tag 54 and the data in tag 53.
		if (nLen >= 32768 || nLen > 0 && offset + nLen > 32768)
		{
			// Offset in a 'T' (0x54) object, data in an 'S' (0x53) object
			byte[] APDUData = new byte[11];
			APDUData[1] = (byte)0xD7;
			APDUData[5] = 0x54;
			APDUData[6] = 0x02;
			APDUData[9] = 0x53;
			byte[] pAPDU = APDUData;
			do
			{	
				pAPDU[7] = (byte)(nCurOffset >> 8);
				pAPDU[8] = (byte)nCurOffset;
				int nCurLen = 0;
				if (nLen > 190)
					nCurLen = 190;
				else
					nCurLen = nLen;
				pAPDU[10] = (byte)nCurLen;
				// Lc counts the six bytes of the two object headers plus the chunk: 11 + chunk -
				// 5. A full 190-byte chunk gives Lc 196, the same payload limit as the D6 form.
				pAPDU[4] = (byte)(pAPDU.length + nCurLen - 5);
				// A new APDU is allocated for every chunk, so the reused header array never
				// carries data from an earlier chunk.
				byte[] APDUData2 = new byte[pAPDU.length + nCurLen];
				System.arraycopy(pAPDU, 0, APDUData2, 0, pAPDU.length);
				System.arraycopy(data, nCurPos, APDUData2, pAPDU.length, nCurLen);
				sendCommand(APDUData2);
				nLen -= nCurLen;
				nCurPos += nCurLen;
				nCurOffset += nCurLen;
			}
			while (nLen > 0);
			return;
		}
		if (nLen > 0)
		{	
			byte[] APDUData = new byte[5];
			APDUData[1] = (byte)0xD6;
			byte[] pAPDU = APDUData;
			do
			{	
				// Example: 400 bytes from offset 0 go out as 196 bytes at 0000, 196 at 00C4 and 8
				// at 0188, each as 00 D6 P1 P2 Lc data with no Le.
				pAPDU[2] = (byte)((nCurOffset & 0xFF00) >> 8);
				pAPDU[3] = (byte)(nCurOffset & 0xFF);
				int nCurLen = 0;
				if (nLen > 196)
					nCurLen = 196;
				else
					nCurLen = nLen;
				pAPDU[4] = (byte)nCurLen;
				byte[] APDUData2 = new byte[pAPDU.length + nCurLen];
				System.arraycopy(pAPDU, 0, APDUData2, 0, pAPDU.length);
				System.arraycopy(data, nCurPos, APDUData2, pAPDU.length, nCurLen);
				sendCommand(APDUData2);
				nLen -= nCurLen;
				nCurPos += nCurLen;
				nCurOffset += nCurLen;
			}
			while (nLen > 0);
		}
	}

	@Override
	public void updateBinaryFile(byte[] data, int offset, byte sfi)
	throws AkisException, CardException,
	UnsupportedVersionException {
		// The SFI is wrapped as {00, sfi} before the FID form is called.
		byte[] FID = new byte[2];
		FID[1] = sfi;
		updateBinaryFile(data, offset, FID);
	}

	@Override
	public void updateBinaryFile(byte[] data, int offset, byte[] FID)
	throws AkisException, CardException,
	UnsupportedVersionException {
		int nLen = data.length;
		int nCurPos = 0;
		int nCurOffset = offset;

		// P2 alone carries the offset beside a short EF identifier, so writes past 255 use D7
		if (nLen >= 32768 || nLen > 0 && offset + nLen > 256)
		{
			byte[] APDUData = new byte[11];
			APDUData[1] = (byte)0xD7;
			APDUData[5] = 0x54;
			APDUData[6] = 0x02;
			APDUData[9] = 0x53;
			byte[] pAPDU = APDUData;
			do
			{	
				// P1P2 carry the FID bytes as given, so FID must have two bytes; the offset
				// travels only in the 54 object.
				pAPDU[2] = FID[0];
				pAPDU[3] = FID[1];
				pAPDU[7] = (byte)(nCurOffset >> 8);
				pAPDU[8] = (byte)nCurOffset;
				int nCurLen = 0;

				if (nLen > 190) 
					nCurLen = 190;
				else
					nCurLen = nLen;
				pAPDU[10] = (byte)nCurLen;
				pAPDU[4] = (byte)(pAPDU.length + nCurLen - 5);
				byte[] APDUData2 = new byte[pAPDU.length + nCurLen];
				System.arraycopy(pAPDU, 0, APDUData2, 0, pAPDU.length);
				System.arraycopy(data, nCurPos, APDUData2, pAPDU.length, nCurLen);
				sendCommand(APDUData2);
				nLen -= nCurLen;
				nCurPos += nCurLen;
				nCurOffset += nCurLen;
			}
			while (nLen > 0);
			return;
		}
		if (nLen > 0)
		{	

			byte[] APDUData = new byte[5];
			APDUData[1] = (byte)0xD6;
			byte[] pAPDU = APDUData;
			// Same rule as for reading: FID[0] must be zero and FID[1] below 32, otherwise
			// RuntimeException is raised before anything is sent.
			if (FID[0] != 0 || ((FID[1] & (byte)0xE0) != 0))
				throw new RuntimeException(STRINGS[11]);
			else{
			do
			{	
				// P1 = 0x80 | SFI and P2 = offset. Example: sfi 2 writing 10 bytes at offset 16
				// sends 00 D6 82 10 0A followed by the data.
				pAPDU[2] = (byte)(FID[1] | (byte)0x80);
				pAPDU[3] = (byte)nCurOffset;
				int nCurLen = 0;
				if (nLen > 196)
					nCurLen = 196;
				else
					nCurLen = nLen;
				pAPDU[4] = (byte)nCurLen;
				byte[] APDUData2 = new byte[pAPDU.length + nCurLen];
				System.arraycopy(pAPDU, 0, APDUData2, 0, pAPDU.length);
				System.arraycopy(data, nCurPos, APDUData2, pAPDU.length, nCurLen);
				sendCommand(APDUData2);
				nLen -= nCurLen;
				nCurPos += nCurLen;
				nCurOffset += nCurLen;
			}
			while (nLen > 0);
			}		
		}
	}

	@Override
	public void updateRecordFile(byte rec, byte[] data)
	throws AkisException, CardException,
	UnsupportedVersionException {
		UpdateRecord(rec, data, (byte)0);
	}	

	@Override
	public void updateRecordFile(byte rec, byte[] data, byte sfi)
	throws AkisException, CardException,
	UnsupportedVersionException {
		UpdateRecord(rec, data, sfi);
	}

	protected void UpdateRecord(byte rec, byte[] data, byte sfi)
	throws AkisException, CardException
	{
		// UPDATE RECORD is 00 DC rec P2 Lc data with no Le. P2 uses the same (sfi << 3) | 04 form
		// as reading. Null data is rejected before sending, and the data must fit the one-byte Lc.
		byte[] APDUData = new byte[5];
		APDUData[1] = (byte)0xDC;
		if(data == null)
		{
			throw new RuntimeException(STRINGS[10]);
		}
		APDUData[2] = rec;
		APDUData[3] = (byte)(((sfi << 3) | 0x04));
		APDUData[4] = (byte)(data.length);	
		byte[] APDUData2 = new byte[APDUData.length + data.length];
		System.arraycopy(APDUData, 0, APDUData2, 0, APDUData.length);
		System.arraycopy(data, 0, APDUData2, APDUData.length, data.length);
		sendCommand(APDUData2);
	}




	@Override
	public void appendRecordFile(byte[] data)
	throws AkisException, CardException,
	UnsupportedVersionException {
		AppendRecord(data, (byte)0);
	}	

	@Override
	public void appendRecordFile(byte[] data, byte sfi)
	throws AkisException, CardException,
	UnsupportedVersionException {
		AppendRecord(data, sfi);
	}

	protected void AppendRecord(byte[] data, byte sfi)
	throws AkisException, CardException
	{
		byte[] APDUData = new byte[5];
		APDUData[1] = (byte)0xE2;
		if(data == null)
		{
			throw new RuntimeException(STRINGS[12]);
		}
		// APPEND RECORD uses P1 00 and P2 = sfi << 3 with low bits 000, so sfi 0 targets the
		// current EF. Data must fit the one-byte Lc.
		APDUData[3] = (byte)(((sfi << 3)));
		APDUData[4] = (byte)(data.length);	
		byte[] APDUData2 = new byte[APDUData.length + data.length];
		System.arraycopy(APDUData, 0, APDUData2, 0, APDUData.length);
		System.arraycopy(data, 0, APDUData2, APDUData.length, data.length);
		sendCommand(APDUData2);
	}




	@Override
	public void eraseBinaryFile()
	throws AkisException, CardException,
	UnsupportedVersionException {
		// Uses offset 0 and length 0, so the offset-and-length overload sends a start offset only.
		eraseBinaryFile(0);
	}

	@Override
	public void eraseBinaryFile(int offset)
	throws AkisException, CardException,
	UnsupportedVersionException {
		// A length of 0 makes the next overload send only the start offset, with no end offset.
		eraseBinaryFile(offset, 0);
	}

	@Override
	public void eraseBinaryFile(int offset, int len) 
	throws AkisException, CardException,
	UnsupportedVersionException {
		// nEndOffset is the value sent as end offset when len is not 0. Example: offset 10 and len
		// 20 give 30.
		int nEndOffset = offset + len;
		// Offsets of 32768 and above use INS 0F with 54 02 offset objects. When len is 0 the APDU
		// is 9 bytes with the start only; otherwise it is 14 bytes with start and end, Lc 08 and a
		// final 00.
		if (offset >= 32768)
		{
			byte[] APDUData = new byte[9];
			APDUData[1] = (byte)0x0F;
			APDUData[4] = 4;
			APDUData[5] = 0x54;
			APDUData[6] = 0x02;
			byte[] APDUData2 = new byte[14];
			APDUData2[1] = (byte)0x0F;
			APDUData2[4] = 8;
			APDUData2[5] = 0x54;
			APDUData2[6] = 0x02;
			APDUData2[9] = 0x54;
			APDUData2[10] = 0x02;
			byte[] pAPDU = APDUData2;
			// In this branch CLA stays 00 unless the version is one of the two listed, where it
			// becomes 80.
			if (version == Version.V22_UEKAE_INF || version == Version.V22_UEKAE_NXP)
			{
				APDUData[0] = (byte)0x80;
				APDUData2[0] = (byte)0x80;
			}
			if (len == 0)
			{
				pAPDU = APDUData;
				pAPDU[7] = (byte)(offset >> 8);
				pAPDU[8] = (byte)offset;
				sendCommand(pAPDU); 
				return;
			}
			pAPDU = APDUData2;
			pAPDU[7] = (byte)(offset >> 8);
			pAPDU[8] = (byte)offset; 
			pAPDU[11] = (byte)(nEndOffset >> 8);
			pAPDU[12] = (byte)nEndOffset;
			sendCommand(pAPDU); 
			return;
		}
		else if (offset < 0)
			return;
		// A negative offset has already returned without sending anything. Below 32768 the offset
		// goes in P1P2 of INS 0E, and CLA 80 is set here in every case.
		byte[] APDUData = new byte[5];
		APDUData[0] = (byte)0x80;
		APDUData[1] = 0x0e;
		byte[] APDUData2 = new byte[7];
		APDUData2[0] = (byte)0x80;
		APDUData2[1] = 0x0e;
		byte[] pAPDU = APDUData2;
		if (version == Version.V22_UEKAE_INF || version == Version.V22_UEKAE_NXP)
		{
			APDUData[0] = (byte)0x80;
			APDUData2[0] = (byte)0x80;
		}
		// With len 0 the 5-byte 80 0E P1 P2 00 is sent, carrying no end offset.
		if (len == 0)
			{
				pAPDU = APDUData;
				pAPDU[2] = (byte)((offset & 0xFF00) >> 8);
				pAPDU[3] = (byte)(offset & 0xFF);
				sendCommand(pAPDU);
				return;
			}
		pAPDU = APDUData2;
		pAPDU[2] = (byte)((offset & 0xFF00) >> 8);
		pAPDU[3] = (byte)(offset & 0xFF);
		// The end offset takes one data byte up to 255 and two above it; the last byte of the
		// 7-byte array stays 00. Example: offset 100 with len 300 sends end 400 as 02 01 90, and
		// offset 10 with len 20 sends 80 0E 00 0A 01 1E 00.
		if (nEndOffset > 255)
		{
			APDUData2[4] = 0x02;
			APDUData2[5] = (byte)(nEndOffset >> 8);
			APDUData2[6] = (byte)nEndOffset;
		}
		else
		{
			APDUData2[4] = 0x01;
			APDUData2[5] = (byte)nEndOffset;
		}
		sendCommand(pAPDU); 
		return;
	}	

	@Override
	public void eraseBinaryFile(int offset, int len, byte sfi)
	throws AkisException, CardException,
	UnsupportedVersionException {
		// The SFI is wrapped as {00, sfi} for the FID form, which then takes the SFI path for
		// offsets up to 255.
		byte[] FID = new byte[2];
		FID[1] = sfi;
		eraseBinaryFile(offset, len, FID);
	}

	@Override
	public void eraseBinaryFile(int offset, int len, byte[] FID)
	throws AkisException, CardException,
	UnsupportedVersionException {
		// Unlike the offset-only overload, len 0 gets no special handling here; the end offset
		// then equals the start.
		int nEndOffset = offset + len;

		// A null FID raises RuntimeException before anything is built.
		if(FID == null)
		{
				throw new RuntimeException(STRINGS[1]);
		}
		// P2 alone carries the offset beside a short EF identifier
		if (offset > 255)
		{
			// Above 255 the 14-byte INS 0F form is used, with CLA 80, P1P2 = FID, Lc 08, and start
			// and end offsets in two 54 02 objects.
			byte[] APDUData2 = new byte[14];
			APDUData2[0] = (byte)0x80;
			APDUData2[1] = (byte)0x0F;
			APDUData2[2] = FID[0];
			APDUData2[3] = FID[1];
			APDUData2[4] = 8;
			APDUData2[5] = 0x54;
			APDUData2[6] = 0x02;
			APDUData2[9] = 0x54;
			APDUData2[10] = 0x02;
			byte[] pAPDU = APDUData2;
			if (version == Version.V22_UEKAE_INF || version == Version.V22_UEKAE_NXP)
				APDUData2[0] = (byte)0x80;
			pAPDU[7] = (byte)(offset >> 8);
			pAPDU[8] = (byte)offset; 
			pAPDU[11] = (byte)(nEndOffset >> 8);
			pAPDU[12] = (byte)nEndOffset;
			sendCommand(pAPDU); 
			return;
		}
		if (offset < 0)
			return;
		// SFI addressing puts 0x80 | SFI in P1 and the start offset in P2, and the end is encoded
		// as in the offset-only overload. Example: sfi 4, offset 8 and len 8 send 80 0E 84 08 01
		// 10 00.
		if (FID[0] == 0 && ((FID[1] & (byte)0xE0) == 0))
		{
			byte[] APDUData2 = new byte[7];
			APDUData2[0] = (byte)0x80;
			APDUData2[1] = 0x0e;
			byte[] pAPDU = APDUData2;
			if (version == Version.V22_UEKAE_INF || version == Version.V22_UEKAE_NXP)
				APDUData2[0] = (byte)0x80;
			pAPDU[2] = (byte)(FID[1] | (byte)0x80);
			pAPDU[3] = (byte)(offset & 0xFF);
			if (nEndOffset > 255)
				{
				APDUData2[4] = 0x02;
				APDUData2[5] = (byte)(nEndOffset >> 8);
				APDUData2[6] = (byte)nEndOffset;
				}
			else
			{
				APDUData2[4] = 0x01;
				APDUData2[5] = (byte)nEndOffset;
			}
			sendCommand(pAPDU);
			return;
		}
		// A full FID combined with an offset of 255 or less reaches this point and is refused.
		throw new RuntimeException(STRINGS[2]);
	}	



	
	@Override
	public void closeEF() throws CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}



	
	@Override
	public List<DF_EF> dir()
	throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}



	
	@Override
	public int getMaxKeyID() throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public AkisKey[] getKeyInfos() throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public byte[] getPublicExponent(byte keyID) throws AkisException,
	CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public byte[] getModulus(byte keyID) throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void writePrivateKey(RSAKeyFields rsa, int keyID)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void writePublicKey(RSAKeyFields rsa, int keyID)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void writeBACKey(byte[] bac, byte usageProperties, byte keyID)
	throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void deleteKey(int keyID) 
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}


	@Override
	public void deleteKey(int keyType, byte keyID)
	throws AkisException, CardException, 
	UnsupportedVersionException
	{
		// Only the four key families 90, A0, 91 and 92 are accepted. These are the same family
		// bytes that the read methods below place after BF in their templates.
		if(!(keyType == 0x90 || keyType == 0xA0 || keyType == 0x91 || keyType == 0x92))
		{		
			throw new RuntimeException(STRINGS[14]);
		}
		// Sends 80 1E 00 00 03 BF type id with no Le, so the object is named by the tag BF type
		// followed by its ID.
		byte[] APDUData = new byte[8];
		APDUData[0] = (byte)0x80;
		APDUData[1] = (byte)0x1E;
		APDUData[4] = 3;
		APDUData[5] = (byte)0xBF;
		APDUData[6] = (byte)keyType;
		APDUData[7] = keyID;
		sendCommand(APDUData);
	}


	
	@Override
	public void writePublicKey(RSAKeyGezgin rsaPublicKey) 
		throws AkisException, CardException, UnsupportedVersionException{
		// The key is sent as a series of PUT DATA commands through putDataSDO: two header lists
		// (false, then true), then the components N and E, and CHR only when the key has one. Each
		// call sends one APDU, so if one throws, the APDUs before it have already been sent.
		this.putDataSDO(rsaPublicKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, false));
		this.putDataSDO(rsaPublicKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, true));
		this.putDataSDO(rsaPublicKey.SDOUpdate(KeyType.PUBLIC_RSA, Tags.N));
		this.putDataSDO(rsaPublicKey.SDOUpdate(KeyType.PUBLIC_RSA, Tags.E));
		if (rsaPublicKey.isCHRExists())
			this.putDataSDO(rsaPublicKey.SDOUpdate(KeyType.PUBLIC_RSA, Tags.CHR));
	}

	@Override
	public void writePrivateKey(RSAKeyGezgin rsaPrivateKey)
		throws AkisException, CardException, UnsupportedVersionException{
		// RSA private key in the same pattern: two header lists, then P, Q, QInv, DP, DQ and N,
		// one putDataSDO each in this order.
		this.putDataSDO(rsaPrivateKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, false));
		this.putDataSDO(rsaPrivateKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, true));
		this.putDataSDO(rsaPrivateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.P));
		this.putDataSDO(rsaPrivateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.Q));
		this.putDataSDO(rsaPrivateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.QInv));			
		this.putDataSDO(rsaPrivateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.DP));
		this.putDataSDO(rsaPrivateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.DQ));
		this.putDataSDO(rsaPrivateKey.SDOUpdate(KeyType.PRIVATE_RSA, Tags.N));	
	}

	@Override
	public void writePrivateKey(ECCKeyGezgin EccPrivateKey) 
		throws AkisException, CardException, UnsupportedVersionException{
		// ECC private key: two header lists, then the private value, the curve fields
		// (characteristic, modulus, coefficients A and B, base point X and Y, base point order),
		// one APDU each.
		this.putDataSDO(EccPrivateKey.CreateSDOHeaderList(KeyType.PRIVATE_ECC, false));
		this.putDataSDO(EccPrivateKey.CreateSDOHeaderList(KeyType.PRIVATE_ECC, true));
		this.putDataSDO(EccPrivateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_Private));
		this.putDataSDO(EccPrivateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_Characteristic));
		this.putDataSDO(EccPrivateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_Modulus));			
		this.putDataSDO(EccPrivateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_CoefficientA));
		this.putDataSDO(EccPrivateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_CoefficientB));
		this.putDataSDO(EccPrivateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_BasepointX));
		this.putDataSDO(EccPrivateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_BasepointY));
		this.putDataSDO(EccPrivateKey.SDOUpdate(KeyType.PRIVATE_ECC, Tags.ECC_PRK_BasepointOrder));	
	}

	@Override
	public void writePublicKey(ECCKeyGezgin EccPublicKey) 
		throws AkisException, CardException, UnsupportedVersionException{
		// ECC public key: two header lists, the public point X and Y, the same curve fields, and
		// CHR only when present.
		this.putDataSDO(EccPublicKey.CreateSDOHeaderList(KeyType.PUBLIC_ECC, false));
		this.putDataSDO(EccPublicKey.CreateSDOHeaderList(KeyType.PUBLIC_ECC, true));
		this.putDataSDO(EccPublicKey.SDOUpdate(KeyType.PUBLIC_ECC, Tags.ECC_PUK_PubX));
		this.putDataSDO(EccPublicKey.SDOUpdate(KeyType.PUBLIC_ECC, Tags.ECC_PUK_PubY));
		this.putDataSDO(EccPublicKey.SDOUpdate(KeyType.PUBLIC_ECC, Tags.ECC_Characteristic));
		this.putDataSDO(EccPublicKey.SDOUpdate(KeyType.PUBLIC_ECC, Tags.ECC_PUK_Modulus));
		this.putDataSDO(EccPublicKey.SDOUpdate(KeyType.PUBLIC_ECC, Tags.ECC_PUK_CoefficientA));	
		this.putDataSDO(EccPublicKey.SDOUpdate(KeyType.PUBLIC_ECC, Tags.ECC_PUK_CoefficientB));	
		this.putDataSDO(EccPublicKey.SDOUpdate(KeyType.PUBLIC_ECC, Tags.ECC_BasepointX));
		this.putDataSDO(EccPublicKey.SDOUpdate(KeyType.PUBLIC_ECC, Tags.ECC_BasepointY));	
		this.putDataSDO(EccPublicKey.SDOUpdate(KeyType.PUBLIC_ECC, Tags.ECC_PUK_BasepointOrder));
		if (EccPublicKey.isCHRExists())
			this.putDataSDO(EccPublicKey.SDOUpdate(KeyType.PUBLIC_ECC, Tags.CHR));
	}

	@Override
	public void writePrivateKey(DiffieHellmanKey dhPrivateKey) 
		throws AkisException, CardException, UnsupportedVersionException{
		// Diffie-Hellman private key: two header lists, then the private value, the public value
		// and the modulus.
		this.putDataSDO(dhPrivateKey.CreateSDOHeaderList(KeyType.PRIVATE_DH, false));
		this.putDataSDO(dhPrivateKey.CreateSDOHeaderList(KeyType.PRIVATE_DH, true));
		this.putDataSDO(dhPrivateKey.SDOUpdate(KeyType.PRIVATE_DH, Tags.DHpri));
		this.putDataSDO(dhPrivateKey.SDOUpdate(KeyType.PRIVATE_DH, Tags.DHpub));
		this.putDataSDO(dhPrivateKey.SDOUpdate(KeyType.PRIVATE_DH, Tags.DHmodulus));
	}

	@Override
	public RSAKeyGezgin readPublicKeyGezgin(byte keyID) 
		throws AkisException, CardException, UnsupportedVersionException
	{	
		// Each template is an extended header list (tag 4D) naming object BF A0 keyID and the
		// element wanted. The byte after 4D counts the bytes that follow it: this template is 9
		// bytes long, so it holds 07, and the 11-byte check template holds 09.
		byte[] PUB_KEY_RSA_VALUE = { (byte) 0x4D, // MS
				(byte) 0x07, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0xA0, // Tag
				keyID, // KeyID
				(byte) 0x03, // sub MS Len
				(byte) 0x7F, (byte) 0x49, // Tag
				(byte) 0x80 }; // Tag
		byte[] PUB_KEY_CHECK_VALUE = { (byte) 0x4D, // MS
				(byte) 0x09, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0xA0, // Tag
				keyID, // KeyID
				(byte) 0x05, // sub MS Len
				(byte) 0x7F, (byte) 0x49, // Tag
				(byte) 0x02, // Len
				(byte) 0x81, (byte) 0x80 }; // Tag
		byte[] PUB_KEY_CHR_VALUE = { (byte) 0x4D, // MS
				(byte) 0x0A, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0xA0, // Tag
				keyID, // KeyID
				(byte) 0x06, // sub MS Len
				(byte) 0x7F, (byte) 0x49, // Tag
				(byte) 0x03, // Len
				(byte) 0x5F, (byte) 0x20, // Tag
				(byte) 0x80 }; // Tag
		byte[] PUB_KEY_HEADER = { (byte) 0x4D, // MS
				(byte) 0x06, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0xA0, // Tag
				keyID, // KeyID
				(byte) 0x02, // sub MS Len
				(byte) 0xA0, (byte) 0x80 }; // Tag
		RSAKeyGezgin rsaPublicKey = new RSAKeyGezgin();
		// The key ID is set first. Each GET DATA response is then handed in turn to
		// CreateKeyFromSDO, which fills the key from it; the five reads run in a fixed order.
		rsaPublicKey.header.keyID = keyID;

		rsaPublicKey.CreateKeyFromSDO(this.getDataSDO(PUB_KEY_RSA_VALUE));
		rsaPublicKey.CreateKeyFromSDO(this.getDataSDO(PUB_KEY_CHECK_VALUE));
		// Index 9 is the tag byte after 7F 49 02. Changing it from 81 to 82 reuses the same
		// template to request the next element.
		PUB_KEY_CHECK_VALUE[9] = (byte) 0x82; 
		rsaPublicKey.CreateKeyFromSDO(this.getDataSDO(PUB_KEY_CHECK_VALUE));
		rsaPublicKey.CreateKeyFromSDO(this.getDataSDO(PUB_KEY_CHR_VALUE ));
		rsaPublicKey.CreateKeyFromSDO(this.getDataSDO(PUB_KEY_HEADER));
		
		return rsaPublicKey;
	}	
	
	@Override	
	public RSAKeyGezgin readPrivateKeyGezgin(byte keyID) 
		throws AkisException, CardException, UnsupportedVersionException{
		RSAKeyGezgin rsaPrivateKey = new RSAKeyGezgin();
		// Only the header of the private object is fetched, through readHeaderGezgin with family
		// 90. The ECC and DH readers use 91 and 92.
		rsaPrivateKey.header = readHeaderGezgin(keyID, (byte)0x90);
		return rsaPrivateKey;
	}
	@Override	
	public ECCKeyGezgin readPrivateKeyECCGezgin(byte keyID)
		throws AkisException, CardException, UnsupportedVersionException{                     
		ECCKeyGezgin eccKey = new ECCKeyGezgin();
		eccKey.header = readHeaderGezgin(keyID, (byte)0x91);
		return eccKey;
	}
	@Override	
	public DiffieHellmanKey readPrivateKeyDH(byte keyID)
		throws AkisException, CardException, UnsupportedVersionException{  
		DiffieHellmanKey dhKey = new DiffieHellmanKey();
		dhKey.header = readHeaderGezgin(keyID, (byte)0x92);
		return dhKey;
	}
	
	protected SDOHeaderGezgin readHeaderGezgin(byte keyID, byte keyFamily ) 
		throws AkisException, CardException{
		// The template 4D 06 BF family id 02 A0 80 requests the A0 header of object BF family id;
		// queryObject sends the same eight bytes.
		byte[] HEADER_template = 
		{
				0x4d,
				0x06,
				(byte)0xBF,
				keyFamily, 
				keyID,
				0x02,
				(byte)0xA0,
				(byte)0x80
		};
		SDOHeaderGezgin headerGezginRsa = new SDOHeaderGezgin();
		headerGezginRsa.keyID = keyID;
		// CreateHeaderFromSDO fills the header from the raw GET DATA response; the key ID is set
		// beforehand.
		headerGezginRsa.CreateHeaderFromSDO(this.getDataSDO(HEADER_template));
		return headerGezginRsa;
	}
	@Override
	public SymmetricKey readSymmetricKey(byte keyID)
		throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
		
	}

	@Override
	public void deactivateObject(int keyType, byte keyID)
		throws AkisException, CardException{
		// Only the GET DATA from queryObject is sent here; an object that does not exist becomes a
		// RuntimeException.
		boolean isKeyValid = queryObject(keyType, keyID);
		if(!isKeyValid){
			throw new RuntimeException(STRINGS[23]);
		}
	}
	
	@Override
	public boolean queryObject(int keyType, byte keyID) 
		throws AkisException, CardException{	  
			// The APDU is 14 bytes: 00 CB 3F FF 08, the eight-byte header template, then a final
			// 00 as Le.
			byte [] APDUData = new byte[14]; 
			APDUData[1] = (byte) 0xCB;
			APDUData[2] = (byte) 0x3F;
			APDUData[3] = (byte) 0xFF;
			APDUData[4] = (byte) 8;
			APDUData[5] = (byte) 0x4D;
			APDUData[6] = (byte) 0x06;
			APDUData[7] = (byte) 0xBF;
			APDUData[8] = (byte) keyType;
			APDUData[9] = keyID;
			APDUData[10] = (byte) 0x02;
			APDUData[11] = (byte) 0xA0;
			APDUData[12] = (byte) 0x80;
			
			try{ 
				sendCommand(APDUData);
			}catch(AkisException ae){
				// 6A88: referenced data not found
				if(ae.mAkisErrorCode == 0x6A88){
					return false;
				}
				throw ae;
			}
			// Any other card error propagates. A successful GET DATA is taken as proof that the
			// object exists.
			return true;

	}

	protected void putDataSDO(byte[] data)
		throws AkisException, CardException{
		// PUT DATA with odd INS DB and P1P2 3F FF, the same as getDataSDO and queryObject use, and
		// no Le.
		byte[] dataSend = new byte[4];
		dataSend[1] = (byte) 0xDB;
		dataSend[2] = (byte) 0x3F;
		dataSend[3] = (byte) 0xFF;
		// Extended length: 00 LcHigh LcLow
		byte[] APDU = new byte[dataSend.length + 3 + data.length];
		APDU[4] = (byte) 0x00;
		// Example: a 300-byte object gives Lc bytes 00 01 2C and an APDU of 7 + 300 bytes.
		APDU[5] = (byte) (data.length >> 8);
		APDU[6] = (byte) (data.length & 0xFF);
		System.arraycopy(dataSend, 0, APDU, 0, dataSend.length);
		System.arraycopy(data, 0, APDU, dataSend.length + 3, data.length);
		sendCommand(APDU);
	}

	protected byte[] getDataSDO(byte[] dataTemplate)
		throws AkisException, CardException{
		// GET DATA with odd INS CB: 00 CB 3F FF Lc template 00. The template length is a single
		// byte, so it must stay under 256. The response data is returned without parsing.
		byte[] dataSend = new byte[5];
		dataSend[1] = (byte) 0xCB;
		dataSend[2] = (byte) 0x3F;
		dataSend[3] = (byte) 0xFF;
		byte[] APDU = new byte[dataSend.length + dataTemplate.length + 1];
		System.arraycopy(dataSend, 0, APDU, 0, dataSend.length);
		APDU[dataSend.length - 1] = (byte) dataTemplate.length;
		System.arraycopy(dataTemplate, 0, APDU, dataSend.length, dataTemplate.length);
		APDU[dataSend.length + dataTemplate.length] = (byte) 0x00;
		return sendCommand(APDU).getData();
	}
	

	
	@Override
	public void activate(byte[] external_secret) 
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void activate(byte[] external_secret, ActivationType at)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void activate(byte[] initKey, byte[] certificate) 
	throws CardException, 
	UnsupportedVersionException {
		// The certificate goes through PSO with pso_param.cer (P1P2 00 BE) first, then initKey is
		// sent by exchangeData with P2 00.
		pso(pso_param.cer, certificate);
		exchangeData(initKey,(byte)0x00);

	}
	
	@Override
	public int getPersoKeyLength() {
		// 32 matches the number of bytes verifyInit and verifyPerso copy from their argument.
		return 32;
	};
	
	
	@Override
	public void verifyInit(byte[] randomnumber) 
	throws AkisException, CardException {
		// Sends 80 02 FF FF 20, 32 bytes, then Le 00. Only the first 32 bytes of randomnumber are
		// sent, and a shorter array makes System.arraycopy throw.
		byte[] dataSend = new byte[5+32+1];
		byte[] apdu = { (byte) 0x80, (byte) 0x02, (byte) 0xFF, (byte) 0xFF, (byte) 0x20 };
		System.arraycopy(apdu, 0, dataSend, 0, apdu.length);
		System.arraycopy(randomnumber, 0, dataSend, apdu.length, 32);
		dataSend[dataSend.length - 1] = (byte) 0x00;
		sendCommand(dataSend);
	}

	@Override
	public void verifyPerso(byte[] randomnumber) 
	throws AkisException, CardException {
		byte[] dataSend = new byte[5+32+1];
		// Same layout and 32-byte rule as verifyInit, with INS 08.
		byte[] apdu = { (byte) 0x80, (byte) 0x08, (byte) 0xFF, (byte) 0xFF, (byte) 0x20 };
		System.arraycopy(apdu, 0, dataSend, 0, apdu.length);
		System.arraycopy(randomnumber, 0, dataSend, apdu.length, 32);
		dataSend[dataSend.length - 1] = (byte) 0x00;
		sendCommand(dataSend);
	}




	@Override
	public void putData(P1P2 p1p2, byte[] value)
	throws CardException {
		// A null P1P2, a null value or an empty value raises RuntimeException before anything is
		// sent.
		if(p1p2 == null || value == null || value.length == 0 )
		{
				throw new RuntimeException(STRINGS[3]);
		}
		// Layout is 00 DA P1 P2 Lc value with no Le. P1P2 come from putDataParam entries, such as
		// 01 06 for cardLabel.
		byte[] apdu = new byte[5+value.length];
		byte[] data = new byte[4];
		data[1] = (byte)0xDA;
		data[2] = p1p2.getp1();
		data[3] = p1p2.getp2();
		System.arraycopy(data, 0, apdu, 0, data.length);
		// Lc is made by parsing the decimal text of the length as a byte, so only lengths 1 to 127
		// pass; longer values make Byte.valueOf throw NumberFormatException.
		apdu[4] = Byte.valueOf(Integer.toString(value.length));
		System.arraycopy(value, 0, apdu, 0 + 5, value.length);
		sendCommand(apdu);
	}

	
	@Override
	public byte[] getData(byte dataType) 
		throws AkisException, CardException {
			byte[] dataSend = new byte[5];
			dataSend[1] = (byte)0xCA;
			// GET DATA is 00 CA 01 type Le: P1 is fixed at 01 and P2 is the data type, the same P1
			// the putDataParam pairs use.
			dataSend[2] = 0x01; 
			int le = 0;
			// Le is the expected size for each type; a type not listed keeps Le 00.
			if (dataType == GetDataModes.copyright)
				le = 28;
			else if (dataType == GetDataModes.chip)
				le = 2;
			else if (dataType == GetDataModes.atr)
				le = 23;
			else if (dataType == GetDataModes.memory )
				le = 7;
			else if (dataType == GetDataModes.cardType )
				le = 1;
			else if (dataType == GetDataModes.cardLabel)
				le = 32;
			else if (dataType == GetDataModes.romCheckSum)
				le = 2;
			else if (dataType == GetDataModes.userInfo)
				le = 16;
			else if (dataType == GetDataModes.versionInfo)
			{
				// The length of the version record depends on the manufacturer: 31, 24, or 27 for
				// any other.
				if (manufacturer == Manufacturer.INF)
					le = 31;
				else if (manufacturer == Manufacturer.NXP)
					le = 24;
				else
					le = 27;
			}
			else if (dataType == GetDataModes.serialNumber)
				le = 8;
			else if (dataType == GetDataModes.oaoaPublicKey)
				le = 0x87;
			else if (dataType == GetDataModes.company)
				le = 16;
			else if (dataType == GetDataModes.applicationUnit ||
					 dataType == GetDataModes.cardSerialNumber) 
				le = 8;
			else if (dataType == GetDataModes.currentDate )
				le = 4; 
			else if (dataType == GetDataModes.atrOptionalBytes )
				le = 2;
			else if (dataType == GetDataModes.gemKeySeeds )
				le = 80;
			dataSend[3] = dataType; 
			dataSend[dataSend.length - 1] = (byte) le;
			// The data is returned as the card sent it, with no length check here.
			byte[] data = sendCommand(dataSend).getData();
			return data;
	}

	@Override
	public byte[] getSerial()
	throws AkisException, CardException{
		// During the ACTIVATION life cycle the proprietary 80 1B command is used; otherwise GET
		// DATA with the serial-number type and Le 8.
		if(this.getLifeCycle() == LifeCycle.ACTIVATION)
			return getSerialByKartTest();
		return this.getData(GetDataModes.serialNumber);
	}

	@Override
	public byte[] getSerialForActivation()
	throws AkisException, CardException{
		return getSerialByKartTest();
	}

	@Override
	protected byte[] getSerialByKartTest()
		throws AkisException, CardException{
			// Sends the proprietary 80 1B 00 11 00. getSerialForActivation uses it regardless of
			// life cycle.
			byte[] dataSend = new byte[5];
			dataSend[0] = (byte)0x80;
			dataSend[1] = (byte)0x1B;
			dataSend[3] = (byte)0x11;
			byte[] data = sendCommand(dataSend).getData();
			return data;
	}

	@Override
	protected byte[] getSerialGetData()
	throws AkisException, CardException{
		return getData(GetDataModes.serialNumber);
	}

	@Override
	protected byte[] getSerialGetDataForActivation()
	throws AkisException, CardException{
		// Makes the same life-cycle choice as getSerial.
		if(this.getLifeCycle() == LifeCycle.ACTIVATION)
			return getSerialByKartTest();
		return getData(GetDataModes.serialNumber);
	}

	@Override
	public int getEmptyMemory()
	throws AkisException, CardException{
		byte[] data = getData(GetDataModes.memory);
		// The free size sits in bytes 4 to 6 as an unsigned big-endian 24-bit number, and shorter
		// responses throw. Example: 00 00 00 00 01 86 A0 gives 0x0186A0 = 100000.
		if(data.length < 7)
		{
			throw new RuntimeException(STRINGS[6]);
		}
		return ((((0xFF & data[4])<<8) + (0xFF & data[5]))<<8) + (0xFF & data[6]);
	}

	@Override
	public byte[] getFID(byte[] AID) 
		throws AkisException, CardException{
		// Selecting the MF and then the DF by name leaves that DF current and lastFCI holding its
		// FCI. The FID is tag 83 of that FCI, and if it is missing RuntimeException is thrown.
		selectMF();
		FCI app = selectDFByName(AID);
		byte []result =  app.getTagValue((byte)0x83);
		if(result != null)
		{
			return result;
		}		
		throw new RuntimeException(STRINGS[21]);
	}
	
	@Override
	public void format(byte[] arrMF, boolean deprecated) 
		throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}
	
	@Override
	public void format(byte[] arrMF) 
		throws AkisException, CardException, UnsupportedVersionException {
		// A single command 80 40 00 00 with Lc 24: a 62 template of 22 bytes with FDB 38, FID
		// 3F00, tag 8A with value 05, and an A1 block of 10 bytes holding CB and CC entries of
		// three bytes each. That makes 29 bytes with no Le.
		byte[] dataSend = {
				(byte) 0x80, (byte) 0x40, 
				(byte) 0x00, (byte) 0x00,
				18 + 3 + 3, 
				(byte) 0x62,
				22,
				(byte) 0x82,
				1,
				(byte) 0x38,
				(byte) 0x83,
				2,
				(byte) 0x3f, 0,
				(byte) 0x8a,
				1,
				(byte) 0x05,
				(byte) 0xa1,
				10,
				(byte) 0xcb, 3, 0x2f, 0, 1,
				(byte) 0xcc, 3, 0x2f, 0, 1
		};
		// Bytes 21-22 and 26-27 take the two arrMF bytes. The third byte of each entry (23 and 28)
		// stays 01, and the next overload replaces it with recordNo.
		dataSend[21] = arrMF[0];
		dataSend[22] = arrMF[1];
		dataSend[26] = arrMF[0];
		dataSend[27] = arrMF[1];
		sendCommand(dataSend);
	}
	
	@Override
	public void format(byte[] arrMF, byte recordNo) 
		throws AkisException, CardException, UnsupportedVersionException {
		byte[] dataSend = {
				(byte) 0x80, (byte) 0x40, 
				(byte) 0x00, (byte) 0x00,
				18 + 3 + 3,
				(byte) 0x62,
				22,
				(byte) 0x82,
				1,
				(byte) 0x38,
				(byte) 0x83,
				2,
				(byte) 0x3f, 0,
				(byte) 0x8a,
				1,
				(byte) 0x05,
				(byte) 0xa1,
				10,
				(byte) 0xcb, 3, 0x2f, 0, 1,
				(byte) 0xcc, 3, 0x2f, 0, 1
		};
		dataSend[21] = arrMF[0];
		dataSend[22] = arrMF[1];
		dataSend[23] = recordNo;
		dataSend[26] = arrMF[0];
		dataSend[27] = arrMF[1];
		dataSend[28] = recordNo;
		sendCommand(dataSend);
	}
	
	@Override
	public void changePhaseToAdmin(byte[] adminPIN)
	throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void changePhaseToOperation() 
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void terminateCardUsage() 
	throws AkisException, CardException {
		// Header only: 00 FE 00 00, with no Lc or Le byte.
		byte[] data = new byte[4];
		data[1] = (byte)0xFE;
		sendCommand(data);
	}


	
	
	@Override
	public byte[] getChallenge(int sizeToRead) 
	throws AkisException, CardException, UnsupportedVersionException {
		byte[] content = null;
		// Sizes of zero or less return null without a command. GET CHALLENGE (00 84 00 00 Le) asks
		// for at most 196 bytes per APDU and advances by what came back; when the card returns
		// what was asked, 200 bytes take 196 then 4.
		if(sizeToRead > 0)
		{
			content = new byte[sizeToRead];
			byte[] data = new byte[5];
			data[1] = (byte)0x84;
			byte[] APDUData = data;
			int nCurPos = 0;
			int nLen = sizeToRead;

			do
			{
				int nCurLen = 0;
				if (nLen < 196 )
					nCurLen = nLen;
				else
					nCurLen = 196;
				APDUData[4] = (byte)nCurLen;
				ResponseAPDU response = sendCommand(APDUData);
				nCurLen = response.getData().length;
				System.arraycopy(response.getData(), 0, content, nCurPos, nCurLen);
				nCurPos += nCurLen;
				nLen -= nCurLen;
			}
			while (nLen > 0);
		}
		return content;
	}	

	@Override
	public void verify(byte[] pin, boolean isMF)
	throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void verify(byte pinNo, byte[] pin, boolean isMF) 
	throws AkisException, CardException, 
	UnsupportedVersionException {
		byte[] data = new byte[4];
		data[1] = (byte)0x20;
		data[3] = pinNo;
		// P2 holds the PIN number, with bit 80 set when isMF is false; PIN 1 for a DF gives P2 81.
		// Layout is 00 20 00 P2 Lc PIN with no Le, and a null PIN raises RuntimeException.
		if(isMF == false) data[3] |= 0x80;
		if(pin != null){
			byte[] SendData = new byte[data.length + pin.length + 1];
			System.arraycopy(data, 0, SendData, 0, data.length);
			SendData[4] = (byte) pin.length;
			System.arraycopy(pin, 0, SendData, 5, pin.length);
			sendCommand(SendData);
		}
		else{
			throw new RuntimeException(STRINGS[0]);
		}
	}

	
	@Override
	public void verifyWithPinPad(byte pinNo, boolean isMF)
	throws Exception {
		throw new UnsupportedVersionException();
	}

	
	@Override
	public void logout() 
	throws CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	@Override
	@Deprecated
	public void changeDFPIN(byte[] appID, byte[] oldPIN, byte[] newPIN)
	throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	@Override
	public void changeDFPUK(byte[] appID, byte[] PUK, byte[] newPUK)
	throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	
	@Override
	public void changeMFPIN(byte[] oldPIN, byte[] newPIN)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	@Override
	public void changeMFPUK(byte[] appID, byte[] PUK, byte[] newPUK)
	throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	
	@Override
	public void changeDFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	
	@Override
	public void changeMFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	protected void changePIN(byte pinNo, byte[] oldPIN, byte[] newPIN, boolean mode) 		
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	
	@Override
	public void unlockDFPIN(byte[] appID, byte[] PUK, byte[] newPIN)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	
	@Override
	public void unlockMFPIN(byte[] PUK, byte[] newPIN) 
	throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	
	@Override
	public void unlockDFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN) 
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	
	@Override
	public void unlockMFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	protected void unlockPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN, boolean mode) 		
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	public byte[] mutualAuthenticate(byte[] Encrypted_R2) 
	throws AkisException, CardException{
		// Sends 00 82 00 00 28, 40 bytes, then Le 28. Encrypted_R2 is copied from byte 5, so 40
		// bytes are expected; a shorter one leaves zeros in the rest.
		byte[] dataSend = new byte[5];
		dataSend[1] = (byte)0x82;
		dataSend[4] = 0x28;

		byte[] SendData = new byte[5+40+1];
		SendData[45] = (byte)0x28;
		System.arraycopy(dataSend, 0, SendData, 0, dataSend.length);
		System.arraycopy(Encrypted_R2, 0, SendData, dataSend.length, Encrypted_R2.length);
		ResponseAPDU response = sendCommand(SendData); 
		return response.getData();
}
	@Override
	public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] ifdPublicKey, byte idICC, byte randomNumber[])
		throws AkisException, CardException, UnsupportedVersionException{
		byte[] dataSend = new byte[5];
		dataSend[1] = (byte)0x88; 
		dataSend[4] = (byte)0x10;
		// The challenge must be exactly 16 bytes; any other size throws before any APDU is sent.
		if(randomNumber.length != 0x10){
			throw new RuntimeException(STRINGS[4]);
		}
		
		// MSE SET with P1 41 and template A4 must come before INTERNAL AUTHENTICATE. ifdPublicKey
		// becomes the 12-byte identifier under tag 83, so it must be 12 bytes or null.
		byte []data = generateMseData(signAlg, hashAlg, ifdPublicKey, idICC, AuthenticationType.ASYM_DEVICE_AUTH_SM);
		mseSet((byte)0x41, (byte)0xA4, data);

		// Sends 00 88 00 00 10, the 16-byte challenge and Le 00; the card's answer data is
		// returned.
		byte[] SendData = new byte[5+0x10+1];
		System.arraycopy(dataSend, 0, SendData, 0, dataSend.length);
		System.arraycopy(randomNumber, 0, SendData, dataSend.length, 0x10);
		SendData[SendData.length - 1] = 0x00;
		ResponseAPDU response = sendCommand(SendData); 
		return response.getData();
	}


	@Override
	public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte idICC, byte[] randomNumber)
	throws AkisException, CardException, UnsupportedVersionException{
		byte[] dataSend = new byte[5];
		dataSend[1] = (byte)0x88;
		dataSend[4] = (byte)0x10;
		if(randomNumber.length != 0x10){
			throw new RuntimeException(STRINGS[24]);
		}

		// Same sequence as the overload above, but with no identifier object and usage
		// ASYM_DEVICE_AUTH_CDS.
		byte []data = generateMseData(signAlg, hashAlg, null, idICC , AuthenticationType.ASYM_DEVICE_AUTH_CDS);
		mseSet((byte)0x41, (byte)0xA4, data);

		byte[] SendData = new byte[5+0x10+1];
		System.arraycopy(dataSend, 0, SendData, 0, dataSend.length);
		System.arraycopy(randomNumber, 0, SendData, dataSend.length, 0x10);
		SendData[SendData.length - 1] = 0x00;
		ResponseAPDU response = sendCommand(SendData); 
		return response.getData();
	}

	@Override
	public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] publicKey, byte idICC,  byte[] Randomipksignature)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		byte[] dataSend = new byte[4];
		dataSend[1] = (byte)0x82;

		byte []data = generateMseData(signAlg, hashAlg, publicKey, idICC, AuthenticationType.ASYM_DEVICE_AUTH_SM);
		// EXTERNAL AUTHENTICATE uses MSE P1 81, where INTERNAL AUTHENTICATE uses 41; both use
		// template A4.
		mseSet((byte)0x81, (byte)0xA4, data);


		// The signature is sent in chained blocks of at most 196 bytes, each as 00 82 00 00 Lc
		// data 00. Example: 400 bytes go as 196 and 196 with CLA 10, then 8 with CLA 00.
		int put_len =  Randomipksignature.length;
		int cur_put = 0;
		do{
			int temp = 0;
			if(put_len > 196 )
				temp = 196;
			else
				temp = put_len;

			// The array length is the 4 header bytes, the Lc byte, the data and the Le byte:
			// dataSend.length + temp + 2.
			byte[] SendData = new byte[dataSend.length + temp + 2];
			System.arraycopy(dataSend, 0, SendData, 0, dataSend.length);
			SendData[4] = (byte)temp;
			System.arraycopy(Randomipksignature, cur_put, SendData, 5, temp);
			SendData[SendData.length - 1] = (byte)0x00;
			// Command chaining bit for all but the last block
			if(put_len > 196 ){
				SendData[0] |= (byte)0x10;
			}
			sendCommand(SendData);

			put_len -= temp;
			cur_put += temp;

		}
		while(put_len > 0);
	}

	@Override
	public void externalAuthenticatePure(Algorithm signAlg, Algorithm hashAlg, byte[] publicKey, byte idICC,  byte[] Randomipksignature)
	throws Exception{
		byte[] dataSend = new byte[4];
		dataSend[1] = (byte)0x82;

		// No MSE is sent here, so whatever environment an earlier mseSet established stays in
		// force; the chaining is otherwise the same as in externalAuthenticate.
		int put_len =  Randomipksignature.length;
		int cur_put = 0;
		do{
			int temp = 0;
			if(put_len > 196 )
				temp = 196;
			else
				temp = put_len;

			byte[] SendData = new byte[dataSend.length + temp + 2];
			System.arraycopy(dataSend, 0, SendData, 0, dataSend.length);
			SendData[4] = (byte)temp;
			System.arraycopy(Randomipksignature, cur_put, SendData, 5, temp);
			SendData[SendData.length - 1] = (byte)0x00;
			if(put_len > 196 ){
				SendData[0] |= (byte)0x10;
			}
			sendCommand(SendData);

			put_len -= temp;
			cur_put += temp;
		}
		while(put_len > 0);
	
	}

	@Override
	public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] idCVCA, byte[] Randomipksignature)
		throws AkisException, CardException,
		UnsupportedVersionException {
		byte[] dataSend = new byte[4];
		dataSend[1] = (byte)0x82;

		// Role authentication: idCVCA becomes the 12-byte identifier, and key ID 0 leaves out the
		// 84 object.
		byte []data = generateMseData(signAlg, hashAlg, idCVCA, (byte)0, AuthenticationType.ROLE_AUTH_SM);
		mseSet((byte)0x81, (byte)0xA4, data);

		int put_len =  Randomipksignature.length;
		int cur_put = 0;
		do{
			int temp = 0;
			if(put_len > 196 )
				temp = 196;
			else
				temp = put_len;

			byte[] SendData = new byte[dataSend.length + temp + 2];
			System.arraycopy(dataSend, 0, SendData, 0, dataSend.length);
			SendData[4] = (byte)temp;
			System.arraycopy(Randomipksignature, cur_put, SendData, 5, temp);
			SendData[SendData.length - 1] = (byte)0x00;
			if(put_len > 196 ){
				SendData[0] |= (byte)0x10;
			}
			sendCommand(SendData);
			put_len -= temp;
			cur_put += temp;
		}
		while(put_len > 0);
	}
	@Override
	public byte[] externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte idICC, byte[] Randomipksignature)
	throws AkisException, CardException,
	UnsupportedVersionException {
		byte[] dataSend = new byte[4];
		dataSend[1] = (byte)0x82;

		byte []data = generateMseData(signAlg, hashAlg, null, idICC ,AuthenticationType.ASYM_DEVICE_AUTH_SM_CDS);
		mseSet((byte)0x81, (byte)0xA4, data);

		// A GET CHALLENGE for 8 bytes is sent between the MSE and EXTERNAL AUTHENTICATE; its
		// result is not kept here.
		getChallenge(8);
		int put_len =  Randomipksignature.length;
		int cur_put = 0;
		ResponseAPDU response = null;
		do{
			int temp = 0;
			if(put_len > 196 )
				temp = 196;
			else
				temp = put_len;

			byte[] SendData = new byte[dataSend.length + temp + 2];
			System.arraycopy(dataSend, 0, SendData, 0, dataSend.length);
			SendData[4] = (byte)temp;
			System.arraycopy(Randomipksignature, cur_put, SendData, 5, temp);
			SendData[SendData.length - 1] = (byte)0x00;
			if(put_len > 196 ){
				SendData[0] |= (byte)0x10;
			}
			response = sendCommand(SendData);

			put_len -= temp;
			cur_put += temp;
		}
		while(put_len > 0);
		// Only the last chained response is returned; when there are several blocks, the data of
		// the earlier responses is not kept.
		return response.getData();
	}
	
	@Override
	public byte[] generateMseData(Algorithm signAlg, Algorithm hashAlg, byte[] AID, byte gezginId, AuthenticationType authType)
	{
		// Result layout: 80 01 algUsage, then 84 01 id when the id is non-zero, then 83 0C with
		// the 12 AID bytes when AID is given. That is at most 3 + 3 + 14 = 20 bytes, the size of
		// the work buffer.
		byte []data = new byte[3];
		data[0] = (byte)0x80;
		data[1] = (byte)0x01;
		byte []idf = new byte[14];
		idf[0] = (byte)0x83;
		idf[1] = 12;
		byte []ksid = new byte[3];
		ksid[0] = (byte)0x84;
		ksid[1] = (byte)1;

		int alg;
		try {
			// AID must be null or exactly 12 bytes; anything else throws before any bytes are
			// built.
			if(AID != null && AID.length != 12){
				throw new RuntimeException(STRINGS[25]);
			}

			// Algorithm identifier in the low nibble, usage in the high nibble
			if(signAlg == Algorithm.ISO_9796_2_S_1 && hashAlg == Algorithm.SHA_1)
				alg = 0x09;
			else if(signAlg == Algorithm.ISO_9796_2_S_1 && hashAlg == Algorithm.SHA_256)
				alg = 0x0A;
			else if(signAlg == Algorithm.ISO_9796_2_S_2 && hashAlg == Algorithm.SHA_1)
				alg = 0x0D;
			else if(signAlg == Algorithm.ISO_9796_2_S_2 && hashAlg == Algorithm.SHA_256)
				alg = 0x0E;
			else{
				throw new RuntimeException(STRINGS[26]);
			}
			// Example: ISO_9796_2_S_2 with SHA_256 gives 0E, which ASYM_DEVICE_AUTH_SM turns into
			// EE and ROLE_AUTH_SM would turn into 6E.
			if(authType == AuthenticationType.ASYM_DEVICE_AUTH_SM){
				data[2] = (byte)(0xE0 | alg);
			} else if(authType == AuthenticationType.ROLE_AUTH_SM){
				data[2] = (byte)(0x60 | alg);
			}else if(authType == AuthenticationType.ASYM_DEVICE_AUTH_CDS){
				data[2] = (byte)(0xD0 | alg);
			}else if(authType == AuthenticationType.ASYM_DEVICE_AUTH_SM_CDS){
				data[2] = (byte)(0xF0 | alg);
			}	

			byte [] result = new byte[20];
			byte id = gezginId;
			int i = 0;
			System.arraycopy(data, 0, result, i, data.length);
			i+=data.length;
			if(id != 0){
				ksid[2] = id;
				System.arraycopy(ksid, 0, result, i, ksid.length);
				i+=ksid.length;
			}
			if(AID != null){
				System.arraycopy(AID, 0, idf, 2, 12);
				System.arraycopy(idf, 0, result, i, idf.length);
				i+=idf.length;
			}
			// The result is cut to the bytes written. Example: EE with id 3 and no AID gives 80 01
			// EE 84 01 03.
			byte []realResult = new byte[i];
			System.arraycopy(result, 0, realResult, 0, i);
			return realResult;
		}catch (RuntimeException aks) {
			throw aks;
		}
	}
	
	@Override
	public void mse(byte keyID) 
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	@Override
	public void mseSet(byte p1, byte p2, byte[] data)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		// MANAGE SECURITY ENVIRONMENT is 00 22 p1 p2 Lc data with no Le. The one-byte Lc limits
		// data to 255 bytes.
		byte[] dataSend = new byte[5];
		dataSend[1] = (byte)0x22;
		dataSend[2] = p1;
		dataSend[3] = p2;
		byte[] SendData = new byte[dataSend.length + data.length];
		System.arraycopy(dataSend, 0, SendData, 0, dataSend.length);
		SendData[dataSend.length-1] = (byte) data.length;
		System.arraycopy(data, 0, SendData, dataSend.length, data.length);
		sendCommand(SendData);
	}
	
	@Override
	public byte[] pso(P1P2 pso, byte[] chl)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		// PSO is 00 2A P1 P2 with extended lengths: Lc as 00 hi lo and two zero Le bytes. Example:
		// 300 data bytes give 00 01 2C and a 309-byte APDU.
		byte[] dataSend = new byte[4];
		dataSend[1] = (byte)0x2A;
		dataSend[2] = pso.getp1();
		dataSend[3] = pso.getp2();
		byte[] lc = new byte[3];
		lc[1] = (byte) (chl.length >> 8);
		lc[2] = (byte) (chl.length & (byte)0xFF);
		byte[] SendData = new byte[dataSend.length+lc.length+chl.length+2];

		System.arraycopy(dataSend, 0, SendData, 0, dataSend.length);
		System.arraycopy(lc, 0, SendData, dataSend.length, lc.length);
		System.arraycopy(chl, 0, SendData, dataSend.length+lc.length, chl.length);
		SendData[SendData.length - 1] = 0x00;
		SendData[SendData.length - 2] = 0x00;

		ResponseAPDU res = sendCommand(SendData);
		return res.getData();
	}
	
	
	@Override
	public byte[] sign(byte[] challenge, byte keyID)
	throws AkisException, CardException,
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	@Override
	public byte[] sign(Algorithm signAlg, Algorithm hashAlg, byte keyID, byte[] challenge)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		// The MSE data is 80 01 alg 84 01 keyID; dataSend[2] and dataSend[5] are filled below.
		byte[] dataSend = new byte[6];
		dataSend[0] = (byte)0x80;
		dataSend[1] = (byte)0x01;
		dataSend[3] = (byte)0x84;
		dataSend[4] = (byte)0x01;

		try{
			byte algByte = 0;
			// PKCS_1_5 gives 82 and ignores hashAlg. PKCS_PSS gives 81 plus 08 for SHA_1 or 10 for
			// SHA_256, so PSS with SHA_256 is 91. Any other choice throws before anything is sent.
			if(signAlg == Algorithm.PKCS_1_5)
				algByte = (byte)(0x82);
			else if(signAlg == Algorithm.PKCS_PSS)
				algByte = (byte)(0x81);
			else{
				throw new RuntimeException(STRINGS[20]);
			}
			if(signAlg == Algorithm.PKCS_PSS){
				if(hashAlg == Algorithm.SHA_1)
					algByte |= (byte)0x08;
				else if(hashAlg == Algorithm.SHA_256)
					algByte |= (byte)0x10;
				else {
					throw new RuntimeException(STRINGS[19]);
				}
			}
			dataSend[2] = algByte;
			dataSend[5] = keyID;

			// MSE SET 41 B6 (digital signature template), then PSO with pso_param.cds, whose
			// response data is returned as the signature.
			mseSet((byte)0x41, (byte)0xB6, dataSend);
			return pso(pso_param.cds, challenge);
		}catch (AkisException ake) {
			throw ake;
		}
	}
	
	@Override
	public byte[] decrypt(Algorithm decAlg, Algorithm hashAlg, byte keyID, byte[] challenge)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	@Override
	public void verifyCertificate(Algorithm signAlg, Algorithm hashAlg, byte[] signature)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		// A one-byte key reference 01 takes the short form in VerifyCertificate.
		byte[] keyRole = {(byte)0x01};
		this.VerifyCertificate(signAlg, hashAlg, keyRole, signature);
	}
	
	@Override
	public void verifyCertificate(Algorithm signAlg, Algorithm hashAlg, byte[] keyRole, byte[] signature)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		// The public key-role form needs exactly 12 bytes, so only the one-byte default overload
		// reaches the short form.
		if(keyRole.length != 12){
			throw new RuntimeException(STRINGS[5]);
		}
		this.VerifyCertificate(signAlg, hashAlg, keyRole, signature);
	}
	
	protected void VerifyCertificate(Algorithm signAlg, Algorithm hashAlg, byte[] keyID, byte[] signature)
	throws AkisException, CardException, 
	UnsupportedVersionException {
		byte[] dataSend = new byte[6];
		dataSend[0] = (byte)0x80;
		dataSend[1] = (byte)0x01;
		dataSend[3] = (byte)0x83;
		dataSend[4] = (byte)0x01;
		// alg is the scheme (05 for ISO_9796_2_S_1, 06 for S_2) combined with the hash (08 for
		// SHA_1, 10 for SHA_256); S_2 with SHA_256 gives 16. Other values throw.
		byte algByte = 0;
		if(signAlg == Algorithm.ISO_9796_2_S_1)
			algByte |= 0x05;
		else if(signAlg == Algorithm.ISO_9796_2_S_2)
			algByte |= 0x06;
		else{
			throw new RuntimeException(STRINGS[15]);
		}
		if(hashAlg == Algorithm.SHA_1)
			algByte |= 0x08;
		else if(hashAlg == Algorithm.SHA_256)
			algByte |= 0x10;
		else{
			throw new RuntimeException(STRINGS[16]);
		}
		dataSend[2] = algByte;

		byte[] mse;
		// A one-byte key ID gives 80 01 alg 83 01 id (6 bytes). Otherwise tag 83 gets length 12
		// and the first 12 bytes of keyID (17 bytes).
		if(keyID.length == 1){
			dataSend[5] = keyID[0];
			mse = new byte[6];
			System.arraycopy(dataSend, 0, mse, 0, 6);
		}
		else{
			dataSend[4] = 12;
			mse = new byte[17];
			System.arraycopy(dataSend, 0, mse, 0, 5);
			System.arraycopy(keyID, 0, mse, 5, 12);
		}
		// MSE SET 81 B6, then PSO with pso_param.cer hands the signature to the card; nothing is
		// returned.
		mseSet((byte)0x81, (byte)0xB6, mse);
		pso(pso_param.cer, signature);
	}
	
	@Override
	public long[] getMechanisms()
	{
		long[] res = {13, 1};
		return res;
	}


	@Override
	public void activateSecureMsgingDeviceAuth(byte[] encryptedKICC, byte[] encryptedRICC, byte[] KIFD, byte[] RIFD)
	throws CardException, UnsupportedVersionException{
		// The flag is set only after key derivation returns, so a failure there leaves it
		// unchanged.
		this.generateSecureMessagingKey(encryptedKICC, encryptedRICC, KIFD, RIFD);
		this.isSecureMessagingActive = true;
	}

	@Override
	public void deactivateSecureMsging()
	throws CardException, UnsupportedVersionException{
		// Clears the flag first, then zero-fills the key arrays and SSC in place.
		this.isSecureMessagingActive = false;
		for(int i=0; i < this.K_SM_ENC.length; i++){
			K_SM_ENC[i] = 0x00;
			K_SM_MAC[i] = 0x00;
		}
		for(int i=0; i < this.SSC.length; i++)
			SSC[i] = 0x00;
	}

	protected void generateSecureMessagingKey(byte[] encryptedKICC, byte[] encryptedRICC, byte[] KIFD, byte[] RIFD)
	throws AkisException, CardException, UnsupportedVersionException{
		// Shared seed = KIFD xor KICC; session keys = hash(seed || counter)
		byte []Kseed = new byte[32];
		// KIFD and encryptedKICC must each have at least 32 bytes.
		for(int i=0;i<32;i++){
			Kseed[i] = (byte)(KIFD[i]^encryptedKICC[i]);
		}

		// The counter 00000001 is appended for the encryption key and changed to 00000002 for the
		// MAC key. The same concStr buffer is refilled, and STRINGS[18] and STRINGS[17] name the
		// hash used for each.
		byte[] SSCONTStr = new byte[] {0x00, 0x00, 0x00, 0x01};
		byte[] concStr = new byte[Kseed.length+SSCONTStr.length];
    	System.arraycopy(Kseed, 0, concStr, 0, Kseed.length);
    	System.arraycopy(SSCONTStr, 0, concStr, Kseed.length, SSCONTStr.length);
		this.K_SM_ENC = Crypto.computeHashValue(concStr, STRINGS[18]);

		SSCONTStr[3] = 0x02;
		System.arraycopy(Kseed, 0, concStr, 0, Kseed.length);
    	System.arraycopy(SSCONTStr, 0, concStr, Kseed.length, SSCONTStr.length);
		this.K_SM_MAC = Crypto.computeHashValue(concStr, STRINGS[17]);

		// A new 16-byte SSC is built from the first 8 bytes of encryptedRICC followed by the first
		// 8 of RIFD.
		SSC = new byte[16];
		System.arraycopy(encryptedRICC, 0, SSC, 0, 8);
		System.arraycopy(RIFD, 0, SSC, 8, 8);
	}

	@Override
	protected void decideSecureMessageKeyGeneratingKey()
	throws AkisException, CardException{
	}

	@Override
	protected void generateSecureMessagingKey()
	throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}

	@Override
	protected void generateSecureMessagingKey(String mrz_documentNr, String dateOfBirth, String dateOfExpiration)
	throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}

	@Override
	protected byte[] exchangeChallenge(byte[] data)
	throws AkisException, CardException{
		// Delegates to exchangeData with P2 00, the same call activate makes.
		return this.exchangeData(data,(byte)0x00);
	}

	private byte[] exchangeData(byte[] data, byte p2)
	throws AkisException, CardException{
		// Proprietary 80 86 00 p2 with extended Lc (00 hi lo) and no Le; the data length must fit
		// in 16 bits.
		byte[] dataSend = new byte[4];
		dataSend[0] = (byte)0x80;
		dataSend[1] = (byte)0x86;
		dataSend[3] = p2;
		byte[] APDU = new byte[dataSend.length + 3 + data.length];
		APDU[4] = (byte) 0x00;
		APDU[5] = (byte) (data.length >> 8);
		APDU[6] = (byte) (data.length & (byte)0xFF);
		System.arraycopy(dataSend, 0, APDU, 0, dataSend.length);
		System.arraycopy(data, 0, APDU, dataSend.length+3, data.length);

		ResponseAPDU res = sendCommand(APDU);
		return res.getData();
	}

	@Override
	protected byte[] createEncryptedCommand(byte[] dataSend)
	throws AkisException{

		// Wraps a plain APDU into: header, new Lc, DO 87 (encrypted data), DO 97 (Le), DO 8E
		// (MAC), then Le 00.
		int newCmdLen = 0;
		int do97Datalen = 0;
		int do87Datalen = 0;
		// A 16-byte MAC plus its tag and length byte makes 18.
		int do8EDatalen = (128/8 + 2);
		byte[] do87 = null;
		byte[] do97 = null;
		if(dataSend.length > 5){
			int lc = dataSend[4]&0xFF;
			// Padding always adds 1 to 16 bytes to reach a multiple of 16, plus one indicator
			// byte, and that total picks a 1-, 2- or 3-byte BER length. Example: Lc 20 pads to 32,
			// and 33 < 128, so DO 87 is 87 21 01 plus 32 bytes = 35.
			int firstDo87DatalenEstimate = 16 - (lc%16) + lc + 1;
			if(firstDo87DatalenEstimate >=256){
				do87Datalen = 16 - (lc%16) + lc + 5;
			}else if(firstDo87DatalenEstimate >=128){
				do87Datalen = 16 - (lc%16) + lc + 4;
			}else{
				do87Datalen = 16 - (lc%16) + lc + 3;
			}

		}
		// DO 97 is added when the APDU ends in Le: either a header plus Le only (5 bytes), or
		// header, Lc, data and Le.
		if(dataSend.length >= 5 && (dataSend.length == 5 || dataSend.length == 6+(dataSend[4]&0xFF))){
			do97Datalen = 3;
		}
		// Example: Lc 20 with Le gives a new Lc of 35 + 3 + 18 = 56 and 62 bytes in all.
		newCmdLen = 4 + 1 + do87Datalen + do97Datalen + do8EDatalen + 1;

		byte[] newCmd = new byte[newCmdLen];
		int currentNewCmdPos = 0;
		// CLA with bits 0C set marks secure messaging with the header covered by the MAC.
		newCmd[currentNewCmdPos++] = (byte) (dataSend[0] | 0x0C);
		System.arraycopy(dataSend, 1, newCmd, currentNewCmdPos, 3);

		currentNewCmdPos += 3;
		newCmd[currentNewCmdPos++] = (byte) 0x00;
		// SSC is incremented once before the IV and MAC are computed. This matches the increment
		// in createDecryptedCommand, so each command-response pair moves it by two.
		this.incrementSSC();
		if(do87Datalen > 0){
			do87 = this.createDataBlock87(dataSend);
			System.arraycopy(do87, 0, newCmd, currentNewCmdPos, do87Datalen);
			currentNewCmdPos += do87Datalen;
		}

		if(do97Datalen > 0){
			do97 = this.createDataBlock97(dataSend);
			System.arraycopy(do97, 0, newCmd, currentNewCmdPos, do97Datalen);
			currentNewCmdPos += do97Datalen;
		}

		byte[] headerCopy = new byte[4];
		System.arraycopy(newCmd, 0, headerCopy, 0, 4);
		// The MAC covers the new header padded to 16 bytes, followed by DO 87 and DO 97.
		byte[] paddedCmdHeader = Crypto.padData(headerCopy, 16);
		if(do8EDatalen > 0){
			byte[] do8e = this.createDataBlock8E(paddedCmdHeader, do87, do97);
			System.arraycopy(do8e, 0, newCmd, currentNewCmdPos, do8EDatalen);
			currentNewCmdPos += do8EDatalen;
		}

		// Lc is written after the objects, once their total length is known.
		newCmd[4] = (byte)(do87Datalen+do97Datalen+do8EDatalen);
		newCmd[newCmdLen-1] = 0x00;
		return newCmd;
	}

	protected byte[] createDataBlock87(byte[] dataSend)
	throws AkisException{
		// The data is the Lc bytes after the header. It is padded to 16 and AES-CBC encrypted
		// under K_SM_ENC, with the IV being SSC encrypted by AES under the same key.
		int dataLen = dataSend[4] & 0xFF;
		byte[] data = new byte[dataLen];
		System.arraycopy(dataSend, 5, data, 0, data.length);
		byte[] data31 = null;

		data31 = Crypto.padData(data, 16);
		byte[] encyptedIV = Crypto.aes(this.K_SM_ENC, this.SSC, true);
		byte[] encryptedData = Crypto.aesCBC(this.K_SM_ENC, encyptedIV, data31, true);
		int do87DataLen = 0;
		// The object size mirrors the estimate in createEncryptedCommand (cryptogram + 3, 4 or 5
		// by BER length size), and both must agree for the copy there to fit.
		if(encryptedData.length >= 256){
			do87DataLen = 5+encryptedData.length;
		}else if(encryptedData.length >= 128){
			do87DataLen = 4+encryptedData.length;
		}else{
			do87DataLen = 3+encryptedData.length;
		}
		byte[] do87 = new byte[do87DataLen];
		System.arraycopy(encryptedData, 0, do87, do87DataLen-encryptedData.length, encryptedData.length);
		do87[0] = (byte)0x87;
		byte[] BERLength = Conversions.GetBerLen(encryptedData.length+1);
		System.arraycopy(BERLength, 0, do87, 1, BERLength.length);
		// The indicator 01 follows the length, and the cryptogram fills the rest of the array up
		// to its end.
		do87[1+BERLength.length] = (byte) 0x01;
		return do87;
	}

	protected byte[] createDataBlock97(byte[] dataSend)
	throws AkisException{
		// Le is taken from the last byte of the plain APDU.
		byte leq = dataSend[dataSend.length - 1];
		byte[] do97Data = new byte[3];
		do97Data[0] = (byte) 0x97;
		do97Data[1] = (byte) 0x01;
		do97Data[2] = leq;
		return do97Data;
	}

	protected byte[] createDataBlock8E(byte[] paddedCmdHeader, byte[] do87, byte[] do97)
	throws AkisException{
		byte[] do8edata;
		int do8EDataLen = paddedCmdHeader.length;
		if(do87 != null)
			do8EDataLen += do87.length;
		if(do97 != null)
			do8EDataLen += do97.length;
		do8edata = new byte[do8EDataLen];
		int do8EDatePos = 0;
		System.arraycopy(paddedCmdHeader, 0, do8edata, do8EDatePos, paddedCmdHeader.length);
		do8EDatePos += paddedCmdHeader.length;
		if(do87 != null){
			System.arraycopy(do87, 0, do8edata, do8EDatePos, do87.length);
			do8EDatePos += do87.length;
		}
		if(do97 != null){
			System.arraycopy(do97, 0, do8edata, do8EDatePos, do97.length);
			do8EDatePos += do97.length;
		}

		// The MAC input is SSC, padded header, DO 87 and DO 97 in that order, passed to
		// Crypto.retailMacAes with K_SM_MAC. The caller reserves 18 bytes, so a 16-byte MAC is
		// expected.
		byte[] cc = new byte[SSC.length+do8edata.length];
		System.arraycopy(this.SSC, 0, cc, 0, this.SSC.length);
		System.arraycopy(do8edata, 0, cc, this.SSC.length, do8edata.length);
		byte[] macData = Crypto.retailMacAes(cc, this.K_SM_MAC);

		byte[] do8EData = new byte[macData.length+2];
		do8EData[0] = (byte)0x8E;
		do8EData[1] = (byte)macData.length;
		System.arraycopy(macData, 0, do8EData, 2, macData.length);
		return do8EData;
	}

	@Override
	protected	byte[] createDecryptedCommand(byte[] response)
	throws AkisException{
		int responseLen = response.length;

		byte[] sw = new byte[2];

		// Response layout: an optional 87 object, then 99 02 SW1 SW2, then 8E 10 and 16 MAC bytes,
		// then two trailing bytes.
		byte[] sm8E = new byte[16];

		byte[] do87Data = null;

		// Positions of the 99 (status word) and 8E (MAC) values when no 87 object precedes them
		int swPos = 2;
		int sm8EPos = 6;
		try{
			// SSC is incremented before the IV and the MAC check, so responses must be unwrapped
			// in the same order as their commands were wrapped.
			this.incrementSSC();
			if(responseLen > 16 && response[0] == (byte)0x87){
				int do87Len = 0;
				int dataPos = 0;
				// do87Len is the full object size and dataPos the first cryptogram byte after the
				// indicator: for 82 form value+4 and 5, for 81 form value+3 and 4, for the short
				// form value+2 and 3. Example: 87 21 01 plus 32 bytes gives 35 and 3.
				if(response[1] == (byte)0x82){
					do87Len = (response[2]&0xFF)*256 + (response[3]&0xFF) + 4;
					dataPos = 5;
				}else if(response[1] == (byte)0x81){
					do87Len = (response[2]&0xFF) + 3;
					dataPos = 4;
				}else{
					do87Len = (response[1]&0xFF) + 2;
					dataPos = 3;
				}
				// The later objects shift by the whole 87 object; for that 35-byte example swPos
				// becomes 37 and sm8EPos 41.
				swPos += do87Len;
				sm8EPos += do87Len;

				byte[] encryptedData = new byte[do87Len-dataPos];
				System.arraycopy(response, dataPos, encryptedData, 0, do87Len-dataPos);
				byte[] IV = Crypto.aes(this.K_SM_ENC, this.SSC, true);
				do87Data = Crypto.unPadData(Crypto.aesCBC(this.K_SM_ENC, IV, encryptedData, false));
			}

			if(response[swPos-2] == (byte) 0x99){
				System.arraycopy(response, swPos, sw, 0, 2);
			}else{
				throw new RuntimeException(STRINGS[8]);
			}

			if(response[sm8EPos-2] == (byte) 0x8E){
				System.arraycopy(response, sm8EPos, sm8E, 0, 16);
			}else{
				throw new RuntimeException(STRINGS[7]);
			}

			// The MAC input is SSC followed by the response without its last 20 bytes (the 18-byte
			// 8E object and the two bytes after it). Example: 99 02 90 00 8E 10 mac 90 00 (24
			// bytes) gives SSC followed by 99 02 90 00.
			byte[] tempResponse = new byte[16+response.length-20];
			System.arraycopy(this.SSC, 0, tempResponse, 0, 16);
			System.arraycopy(response, 0, tempResponse, 16, response.length-20);
			byte[] checksum = Crypto.retailMacAes(tempResponse, K_SM_MAC);

			// Any MAC byte that differs raises RuntimeException, so no data is returned from a
			// response that fails the check.
			for(int i=0;i<16;i++){
				if(checksum[i] != sm8E[i])
					 throw new RuntimeException(STRINGS[9]);
			}

		}catch (AkisException ake) {
			throw ake;
		}
		byte []result = null;
		// The output is the decrypted data followed by the status word, or only the status word
		// when there was no 87 object.
		if(do87Data != null){
			result = new byte[do87Data.length + 2];
			System.arraycopy(do87Data, 0, result, 0, do87Data.length);
			System.arraycopy(sw, 0, result, do87Data.length, 2);
		}else{
			result = new byte[2];
			System.arraycopy(sw, 0, result, 0, 2);
		}
		return result;
	}

	/**
	 * Big-endian increment with carry that stops at the first byte not wrapping to 0. Example: a
	 * counter ending 00 FF becomes one ending 01 00, and all FF bytes wrap to all zeros.
	 */
	protected void incrementSSC() {
	  	int offset = 0;
	  	for(int i=0,len=SSC.length;i<len;i++) {
	  		offset=i;
	  		SSC[len-1-offset]++;
	  		if (SSC[len-1-offset]!=0) 
	  			break;
	  	}
	}

	
}
