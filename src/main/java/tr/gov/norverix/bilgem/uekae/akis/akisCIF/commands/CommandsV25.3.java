package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import java.util.List;

import javax.smartcardio.CardException;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AkisKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.DF_EF;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKeyFields;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Version;

public class CommandsV25 extends AbstractAkisCommands {

	private static final String[] MESSAGES;

    @Override
	public void updateBinaryFile(byte[] data, int start, byte[] FID) throws AkisException, CardException,
			UnsupportedVersionException {
		boolean flag = AbstractAkisCommands.b;
		int leftSize = data.length;
		int filePointer = start;
		int dataPointer = 0;
		try {
			// Data of 32768 bytes or more goes through the D7 branch below; any smaller non-empty
			// data must use a short EF identifier, and empty data sends nothing.
			if (leftSize >= 32768) { // extended apdu format
				final byte[] localBuffer = new byte[] { 0x00, (byte) 0xD7, 0x00,
						0x00, 0x07, 0x54, 0x02, 0x00, 0x00, 0x53, 0x00 };
				while (leftSize > 0) {
					localBuffer[2] = FID[0];
					localBuffer[3] = FID[1];
					// Only the low 16 bits of the file offset are sent, so offsets past 65535
					// wrap.
					localBuffer[7] = (byte) (filePointer >> 8);
					localBuffer[8] = (byte) filePointer;
					// Each chunk holds at most 190 bytes unless flag is set, in which case the
					// whole remainder goes in one command. Example: 400 bytes go as 190, 190 and
					// 20.
					int size = (leftSize > 190) ? (flag ? leftSize : 190)
							: leftSize;
					localBuffer[10] = (byte) size;
					// The length byte counts everything after the 5-byte header, so the 6 fixed
					// bytes plus the data. For 190 bytes that is 11 + 190 - 5 = 196.
					localBuffer[4] = (byte) (localBuffer.length + size - 5);
					final byte[] sendBuffer = new byte[localBuffer.length + size];
					System.arraycopy(localBuffer, 0, sendBuffer, 0,
							localBuffer.length);
					System.arraycopy(data, dataPointer, sendBuffer,
							localBuffer.length, size);
					this.sendCommand(sendBuffer);
					dataPointer += size;
					leftSize -= size;
					filePointer += size;
				}
			} else if (leftSize > 0) {
				final byte[] localBuffer = new byte[] { 0x00, (byte) 0xD6,
						0x00, 0x00, 0x00 };
				// Short EF identifier addressing needs FID[0] to be zero and the identifier to fit
				// in the low 5 bits of FID[1].
				if (FID[0] == 0x00 && (FID[1] & 0xE0) == 0x00) {
					while (leftSize > 0) {
						// Setting bit 0x80 in P1 marks the low bits as a short EF identifier, and
						// P2 then carries only one byte of offset.
						localBuffer[2] = (byte) (0x80 | (FID[1]));
						// Only the low 8 bits of the offset fit here, so offsets above 255 wrap.
						localBuffer[3] = (byte) filePointer;
						// Chunks hold at most 196 bytes unless flag is set, which keeps the Lc
						// byte within one byte.
						int size = (leftSize > 196) ? (flag ? leftSize : 196)
								: leftSize;
						localBuffer[4] = (byte) size;
						final byte[] sendBuffer = new byte[localBuffer.length
								+ size];
						System.arraycopy(localBuffer, 0, sendBuffer, 0,
								localBuffer.length);
						System.arraycopy(data, dataPointer, sendBuffer,
								localBuffer.length, size);
						this.sendCommand(sendBuffer);
						dataPointer += size;
						leftSize -= size;
						filePointer += size;
					}
				} else {
					throw new RuntimeException(MESSAGES[5]);
				}
			}
		} catch (AkisException e) {
			throw e;
		}
	}
    
    @Override
	public void updateRecordFile(byte recNo, byte[] record) throws AkisException, CardException,
			UnsupportedVersionException {
		UpdateRecord(recNo, record, (byte) 0);
	}

    @Override
	public void updateRecordFile(byte recNo, byte[] record, byte SFI) throws AkisException, CardException,
			UnsupportedVersionException {
		UpdateRecord(recNo, record, SFI);
	}

    protected void UpdateRecord(byte recNo, byte[] record, byte SFI) throws AkisException, CardException {
		byte[] localBuffer = new byte[] { (byte) 0x00, (byte) 0xDC, 0x00, 0x00,
				0x00 };
		if (record == null)
			throw new RuntimeException(MESSAGES[26]);
		localBuffer[2] = recNo;
		// P2 places the SFI in its upper five bits and sets 0x04, so the record number in P1 is
		// taken as absolute. An SFI of 0 leaves the upper bits clear.
		localBuffer[3] = (byte) (SFI << 3 | 0x04);
		// The record length goes into a single Lc byte, so records longer than 255 bytes wrap.
		localBuffer[4] = (byte) record.length;
		final byte[] sendBuffer = new byte[localBuffer.length
				+ record.length];
		System.arraycopy(localBuffer, 0, sendBuffer, 0, localBuffer.length);
		System.arraycopy(record, 0, sendBuffer, localBuffer.length,
				record.length);
		this.sendCommand(sendBuffer);
	}

    @Override
	public void appendRecordFile(byte[] record) throws AkisException, CardException, UnsupportedVersionException {
		AppendRecord(record, (byte) 0);
	}

    @Override
	public void appendRecordFile(byte[] record, byte SFI) throws AkisException, CardException,
			UnsupportedVersionException {
		AppendRecord(record, SFI);
	}
    
    protected void AppendRecord(byte[] record, byte SFI) throws AkisException, CardException {
		byte[] localBuffer = new byte[] { (byte) 0x00, (byte) 0xE2, 0x00, 0x00,
				0x00 };
		if (record == null)
			throw new RuntimeException(MESSAGES[27]);
		// The SFI is shifted into the upper five bits of P2, and the low bits stay zero.
		localBuffer[3] = (byte) (SFI << 3);
		localBuffer[4] = (byte) record.length;
        final byte[] sendBuffer = new byte[localBuffer.length + record.length];
		System.arraycopy(localBuffer, 0, sendBuffer, 0, localBuffer.length);
		System.arraycopy(record, 0, sendBuffer, localBuffer.length,
				record.length);
		this.sendCommand(sendBuffer);
	}

    @Override
	public void eraseBinaryFile() throws AkisException, CardException, UnsupportedVersionException {
		eraseBinaryFile(0);
	}

    @Override
	public void eraseBinaryFile(int start) throws AkisException, CardException, UnsupportedVersionException {
		eraseBinaryFile(start, 0);
	}

    @Override
	public void eraseBinaryFile(int start, int len) throws AkisException, CardException,
			UnsupportedVersionException {
		boolean flag = AbstractAkisCommands.b;
		// totalSize is the end offset. Example: start 10 with len 5 gives 15.
		int totalSize = start + len;
		try {
			// Offsets of 32768 or more use the 0F command with a 0x54 offset tag. With len 0 only
			// the start is sent; otherwise both start and end are sent.
			if (start >= 32768) {
				final byte[] localBuffer = new byte[] { 0x00, 0x0F, 0x00, 0x00,
						0x04, 0x54, 0x02, 0x00, 0x00 };
				final byte[] localBuffer2 = new byte[] { 0x00, 0x0F, 0x00, 0x00,
						0x04, 0x54, 0x02, 0x00, 0x00, 0x54, 0x02, 0x00, 0x00, 0x00 };
				if (version == Version.V22_UEKAE_INF
						|| version == Version.V22_UEKAE_NXP) {
					localBuffer[0] = (byte) 0x80;
					localBuffer2[0] = (byte) 0x80;
				}
				if (len == 0) {
					localBuffer[7] = (byte) (start >> 8);
					localBuffer[8] = (byte) start;
					sendCommand(localBuffer);
					// Without flag, the single-offset command is the last one sent. With flag set,
					// execution goes on to the ranged command and then to the 0E path as well.
					if (!flag) {
						return;
					}
				}
				localBuffer2[7] = (byte) (start >> 8);
				localBuffer2[8] = (byte) start;
				localBuffer2[11] = (byte) (totalSize >> 8);
				localBuffer2[12] = (byte) totalSize;
				sendCommand(localBuffer2);
				if (!flag) {
					return;
				}
			}
		} catch (AkisException e) {
			throw e;
		}
		// A negative start sends nothing further.
		if (start < 0) {
			return;
		}
		final byte[] localBuffer = new byte[] { (byte) 0x80, 0x0E, 0x00, 0x00, 0x00 };
		final byte[] localBuffer2 = new byte[] { (byte) 0x80, 0x0E, 0x00, 0x00, 0x00,
				0x00, 0x00 };
		if (version == Version.V22_UEKAE_INF
				|| version == Version.V22_UEKAE_NXP) {
			localBuffer[0] = (byte) 0x80;
			localBuffer2[0] = (byte) 0x80;
		}
		// With len 0 only the start offset is sent, in P1 and P2.
		if (len == 0) {
			localBuffer[2] = (byte) ((start & 0xFF00) >> 8);
			localBuffer[3] = (byte) (start & 0xFF);
			sendCommand(localBuffer);
			if (!flag) {
				return;
			}
		}
		localBuffer2[2] = (byte) ((start & 0xFF00) >> 8);
		localBuffer2[3] = (byte) (start & 0xFF);
		// When the end offset fits in a byte and flag is clear, a 1-byte length field is used.
		// Otherwise a 2-byte big-endian field is used. Example: an end of 300 gives 01 2C.
		if (totalSize <= 255 && !flag) {
			localBuffer2[4] = 0x01;
			localBuffer2[5] = (byte) totalSize;
		} else {
			localBuffer2[4] = 0x02;
			localBuffer2[5] = (byte) (totalSize >> 8);
			localBuffer2[6] = (byte) totalSize;
		}
		sendCommand(localBuffer2);
	}

    @Override
	public void eraseBinaryFile(int start, int len, byte SFI) throws AkisException, CardException,
			UnsupportedVersionException {
		// A bare SFI is placed in FID[1] with FID[0] set to zero, so it follows the short EF
		// identifier path.
		final byte[] FID = new byte[2];
        FID[1] = SFI;
        eraseBinaryFile(start, len, FID);
	}

    @Override
	public void eraseBinaryFile(int start, int len, byte[] FID) throws AkisException, CardException,
			UnsupportedVersionException {
		boolean flag = AbstractAkisCommands.b;
		int totalSize = start + len;
		if (FID == null) {
			throw new RuntimeException(MESSAGES[8]);
		}
		try {
			// Offsets of 32768 or more address the file by its full FID in P1 and P2, with start
			// and end given as 0x54 tags.
			if (start >= 32768) {
				final byte[] localBuffer = new byte[] { (byte) 0x80, 0x0F,
						FID[0], FID[1], 0x04, 0x54, 0x02, 0x00, 0x00, 0x54,
						0x02, 0x00, 0x00, 0x00 };
				if (version == Version.V22_UEKAE_INF
						|| version == Version.V22_UEKAE_NXP) {
					localBuffer[0] = (byte) 0x80;
				}
				localBuffer[7] = (byte) (start >> 8);
				localBuffer[8] = (byte) start;
				localBuffer[11] = (byte) (totalSize >> 8);
				localBuffer[12] = (byte) totalSize;
				sendCommand(localBuffer);
				if (!flag) {
					return;
				}
			}
		} catch (AkisException e) {
			throw e;
		}
		if (start < 0) {
			return;
		}
		// short EF identifier addressing
		if (FID[0] == 0x00 && (FID[1] & 0xE0) == 0x00) {
			final byte[] localBuffer = new byte[] { (byte) 0x80, 0x0E,
					(byte) (0x80 | FID[1]), (byte) (start & 0xFF), 0x00,
					0x00, 0x00 };
			if (version == Version.V22_UEKAE_INF
					|| version == Version.V22_UEKAE_NXP) {
				localBuffer[0] = (byte) 0x80;
			}
			if (totalSize <= 255 && !flag) {
				localBuffer[4] = 1;
				localBuffer[5] = (byte) totalSize;
			}
			else {
				localBuffer[4] = 2;
				localBuffer[5] = (byte) (totalSize >> 8);
				localBuffer[6] = (byte) totalSize;
			}
			sendCommand(localBuffer);
			return;
		}
		throw new RuntimeException(MESSAGES[7]);
	}

    @Override
	public void closeEF() throws CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public List<DF_EF> dir() throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public int getMaxKeyID() throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public AkisKey[] getKeyInfos() throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public byte[] getPublicExponent(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public byte[] getModulus(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public void writePrivateKey(RSAKeyFields fields, int keyID) throws AkisException, CardException,
			UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public void writePublicKey(RSAKeyFields fields, int keyID) throws AkisException, CardException,
			UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

    @Override
	public void writeBACKey(byte[] key, byte passportKeyProp, byte passportKeyId) throws AkisException, CardException,
			UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
    @Override
	public void deleteKey(int keyID) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
    
    @Override
	public void deleteKey(int keyType, byte keyID) throws AkisException, CardException,
			UnsupportedVersionException {
		final int private_rsa = 0x90;
		final int private_ec = 0xA0;
		final int secret_Key = 0x8A;
		final int secret_Key_replace = 0x8B;
		final int public_rsa = 0x91;
		// Only these five key type tags are accepted, and any other value throws before anything
		// is sent.
		if (keyType != private_rsa && keyType != private_ec
				&& keyType != secret_Key && keyType != secret_Key_replace
				&& keyType != public_rsa) {
			throw new RuntimeException(MESSAGES[2]);
		}
		final byte[] localBuffer = new byte[] { (byte) 0x80, 0x1e, 0x00, 0x00,
				0x03, (byte) 0xbf, 0x00, 0x00 };
		localBuffer[6] = (byte) keyType;
		localBuffer[7] = (byte) keyID;
		sendCommand(localBuffer);
	}
    
    @Override
	public void writePublicKey(RSAKey publicKey) throws AkisException, CardException, UnsupportedVersionException {
		// The BER-TLV info is cleared before the SDO headers are built from this key.
		publicKey.header.berTLVInfo = null;
        // The header without its flag set is written first, and then the header with it set. After
        // that come the 0x81 and 0x82 fields, and the 0x20 and 0x4C fields only when present.
        putDataSDO(publicKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, false));
		putDataSDO(publicKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, true));
		putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x81));
		putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x82));
		if(publicKey.isCHRExists())
			putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x20));
		if(publicKey.isCHAExists())
			putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x4C));
	}
	
    @Override
	public void updatePublicKey(RSAKey publicKey) throws AkisException, CardException, UnsupportedVersionException {
        // Reading the existing public key comes first, so a missing key fails before any update is
        // written.
        readPublicKey(publicKey.header.keyID);
		putDataSDO(publicKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, true));
		putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x81));
		putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x82));
		if(publicKey.isCHRExists())
			putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x20));
		if(publicKey.isCHAExists())
			putDataSDO(publicKey.SDOUpdate(KeyType.PUBLIC_RSA, 0x4C));
	}
}
