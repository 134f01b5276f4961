package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Algorithm;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.AuthenticationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PIN;

/**
 * AKIS card commands: builds and sends PIN, authentication and MSE command APDUs.
 */
public class CommandsV25 extends AbstractAkisCommands {

	// Error messages used in the exceptions thrown below
	private static final String[] messages;
		
	/**
	 * In OPERATION life cycle the card verifies the old PIN with CHANGE REFERENCE DATA (INS 0x24);
	 * in any other life cycle the old PIN is not used and only the new PIN is written as an SDO.
	 */
	protected void changePIN(byte pinNo, byte[] oldPIN, byte[] newPIN, boolean isMF) throws AkisException, CardException, UnsupportedVersionException{
		LifeCycle lifeCycle = getLifeCycle();
		if (lifeCycle == LifeCycle.OPERATION) {
			if (oldPIN == null || newPIN == null) {
				throw new RuntimeException(messages[3]);
			}

			byte[] cmd = new byte[5 + oldPIN.length + newPIN.length];
			// Lc is one byte, so oldPIN.length + newPIN.length above 255 is truncated by the cast
			// and no longer matches the data sent.
			byte[] header = new byte[] {0x00, 0x24, 0x00, pinNo, (byte) (oldPIN.length + newPIN.length)};
			// Setting bit 0x80 of P2 selects the PIN of the current DF rather than the MF PIN with
			// the same number.
			if (!isMF)
				header[3] |= (byte)0x80;

			int offset = 0;
			System.arraycopy(header, 0, cmd, offset, header.length);
			offset += header.length;
			System.arraycopy(oldPIN, 0, cmd, offset, oldPIN.length);
			offset += oldPIN.length;
			System.arraycopy(newPIN, 0, cmd, offset, newPIN.length);
			sendCommand(cmd);
		} else {
			if (newPIN == null) {
				throw new RuntimeException(messages[4]);
			}
			byte usedPinNo = pinNo;
			if(!isMF)
				usedPinNo = (byte)(usedPinNo | (byte)0x80);
			byte[] data = PIN.UpdatePIN(usedPinNo, newPIN);
			putDataSDO(data);
		}
	}

	@Override
	public void unlockDFPIN(byte[] fid,byte[] PUK, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void unlockMFPIN(byte[] PUK, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}

	@Override
	public void unlockDFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
		unlockPIN(pukNo, PUK, pinNo, newPIN, false);
	}

	@Override
	public void unlockMFPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
		unlockPIN(pukNo, PUK, pinNo, newPIN, true);
	}

	/**
	 * RESET RETRY COUNTER (INS 0x2C): if PUK is given it is verified first, so a wrong PUK fails
	 * before the reset is sent. P1 0x02 resets and sets newPIN; P1 0x03 only resets the counter
	 * and sends a 4-byte case 1 command.
	 */
	protected void unlockPIN(byte pukNo, byte[] PUK, byte pinNo, byte[] newPIN, boolean isMF) throws AkisException, CardException,
			UnsupportedVersionException {
		byte[] cmd = null;
		byte[] header = new byte[] {0x00, 0x2C, 0x00, pinNo};
		if (PUK != null)
			verify(pukNo, PUK, isMF);
		
		if (!isMF)
			header[3] |= (byte)0x80;
		
		if (newPIN != null) {
			header[2] = 0x02;
			cmd = new byte[5+newPIN.length];
			cmd[4] = (byte)newPIN.length;
			int offset = 0;
			System.arraycopy(header, 0, cmd, offset, header.length);
			// Skips the Lc byte that was already written at index 4.
			offset += header.length + 1; // 1 is for data length
			System.arraycopy(newPIN, 0, cmd, offset, newPIN.length);
		}
		else {
			header[2] = 0x03;
			cmd = header;
		}
		
		sendCommand(cmd);
	}

	/**
	 * data must be exactly 40 bytes: a shorter array leaves trailing zero bytes inside the fixed
	 * Lc of 0x28, and a longer one overflows the 46-byte buffer.
	 */
	public byte[] mutualAuthenticate(byte[] data) throws AkisException, CardException {
		// Cls, Ins, P1, P2 and Lc for mutual authenticate command
		byte[] header = new byte[] { 0x00, (byte) 0x82, 0x00, 0x00, 0x28 };
		byte[] command = new byte[5 + 40 + 1];
		// The last byte is Le, requesting 40 response bytes; it is written before the header and
		// data copies, which never reach it.
		command[command.length-1] = 40;
		System.arraycopy(header, 0, command, 0, header.length);
		System.arraycopy(data, 0, command, header.length, data.length);
		ResponseAPDU response = sendCommand(command);
		return response.getData();
	}

	/**
	 * The MSE SET for the key and algorithm must be sent before the command, since the card signs
	 * with the environment it set up.
	 */
	@Override
	public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
		byte[] header = new byte[] {0x00, (byte)0x88, 0x00, 0x00, 0x10};

		if (data.length != 16)
			throw new RuntimeException(messages[15]);

		byte[] mseData = generateMseData(signAlg, hashAlg, publicKeyIFD, privateKeyICC, AuthenticationType.ASYM_DEVICE_AUTH_SM);
		// P1 0x41 with CRT tag 0xA4 sets the authentication template for internal authentication;
		// external authentication below uses P1 0x81.
		mseSet((byte)0x41, (byte)0xA4, mseData);

		byte[] command = new byte[5 + 16+ 1];
		System.arraycopy(header, 0, command, 0, header.length);
		System.arraycopy(data, 0, command, header.length, data.length);
		// Le 0x00 asks for up to 256 response bytes.
		command[command.length-1] = 0;
		ResponseAPDU response = sendCommand(command);

		return response.getData();

	}

	@Override
	public byte[] internalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte privateKeyICC, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
		byte[] header = new byte[] {0x00, (byte)0x88, 0x00, 0x00, 0x10};

		if (data.length != 16)
			throw new RuntimeException(messages[25]);

		byte[] mseData = generateMseData(signAlg, hashAlg, null, privateKeyICC, AuthenticationType.ASYM_DEVICE_AUTH_CDS);
		mseSet((byte)0x41, (byte)0xA4, mseData);

		byte[] command = new byte[5 + 16+ 1];
		System.arraycopy(header, 0, command, 0, header.length);
		System.arraycopy(data, 0, command, header.length, data.length);
		command[command.length-1] = 0;
		ResponseAPDU response = sendCommand(command);

		return response.getData();

	}

	/**
	 * Data longer than 196 bytes is sent with command chaining; only the last command in the chain
	 * is sent without the chaining bit.
	 */
	@Override
	public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
		byte[] header = new byte[] {0x00, (byte)0x82, 0x00, 0x00};
		byte[] command;

		byte[] mseData = generateMseData(signAlg, hashAlg, publicKeyIFD, privateKeyICC, AuthenticationType.ASYM_DEVICE_AUTH_SM);
		mseSet((byte)0x81, (byte)0xA4, mseData);

		int maxDataLen = 196;

		if (data.length > maxDataLen) {

			int length = data.length;
			int offset = 0;
			int chunkSize = 0;

			// Worked example: 400 bytes go out as chunks of 196, 196 and 8; the first two carry
			// the 0x10 chaining bit in CLA and the last does not.
			do {
				chunkSize = length > maxDataLen ? maxDataLen : length;

				command = new byte[header.length+chunkSize + 1+ 1];
				System.arraycopy(header, 0, command, 0, header.length);
				command[header.length] = (byte)chunkSize;	// lc (length command)
				System.arraycopy(data, offset,
						command, header.length + 1, chunkSize);
				command[command.length-1] = 0;

				if (length > maxDataLen) // not last block
					command[0] |= 0x10;

				sendCommand(command);

				// length is reduced by the full maxDataLen, not chunkSize; on the last pass it may
				// go negative, which also ends the loop.
				length -= maxDataLen;
				offset += chunkSize;
			} while (length > 0);

		} else {
			command = new byte[header.length+data.length + 1+ 1];
			command[header.length] = (byte)data.length; // Lc
			System.arraycopy(header, 0, command, 0, header.length);
			System.arraycopy(data, 0, command, header.length + 1, data.length);
			command[command.length-1] = 0;

			sendCommand(command);

		}
	}

	/**
	 * Same chained EXTERNAL AUTHENTICATE as above, but no MSE SET is sent, so the card uses
	 * whatever security environment is already active; the algorithm and key parameters are not
	 * used.
	 */
	@Override
	public void externalAuthenticatePure(Algorithm signAlg,
			Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC,
			byte[] data) throws Exception {

		byte cla_byte = 0x00;
		byte ins_byte = (byte)0x82; // external auth
		byte p1_byte = 0x00;
		byte p2_byte = 0x00;

		byte[] header = new byte[] {cla_byte, ins_byte, p1_byte, p2_byte};
		byte[] command;

		int maxDataLen = 196;

		if (data.length > maxDataLen) {

			int length = data.length;
			int offset = 0;
			int chunkSize = 0;

			do {
				chunkSize = length > maxDataLen ? maxDataLen : length;

				command = new byte[header.length+chunkSize + 1+ 1];
				System.arraycopy(header, 0, command, 0, header.length);
				command[header.length] = (byte)chunkSize;	// lc (length command)
				System.arraycopy(	data, offset,
							command, header.length + 1, chunkSize);
				command[command.length-1] = 0;

				if (length > maxDataLen) // not last block
					command[0] |= 0x10;

				sendCommand(command);

				length -= maxDataLen;
				offset += chunkSize;
			} while (length > 0);

		} else {
			command = new byte[header.length+data.length + 1+ 1];
			command[header.length] = (byte)data.length; // Lc
			System.arraycopy(header, 0, command, 0, header.length);
			System.arraycopy(data, 0, command, header.length + 1, data.length);
			command[command.length-1] = 0;

			sendCommand(command);
		}
	}

	@Override
	public void externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyRole, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
		byte[] header = new byte[] {0x00, (byte)0x82, 0x00, 0x00};
		byte[] command;

		byte[] mseData = generateMseData(signAlg, hashAlg, publicKeyRole, (byte)0, AuthenticationType.ROLE_AUTH_SM);
		mseSet((byte)0x81, (byte)0xA4, mseData);


		int maxDataLen =  196;

		if (data.length > maxDataLen) {

			int length = data.length;
			int offset = 0;
			int chunkSize = 0;

			do {
				chunkSize = length > maxDataLen ? maxDataLen : length;

				command = new byte[header.length+chunkSize + 1+ 1];
				System.arraycopy(header, 0, command, 0, header.length);
				command[header.length] = (byte)chunkSize;	// lc (length command)
				System.arraycopy(data, offset,
						command, header.length + 1, chunkSize);
				command[command.length-1] = 0;

				if (length > maxDataLen) // not last block
					command[0] |= 0x10;

				sendCommand(command);

				length -= maxDataLen;
				offset += chunkSize;
			} while (length > 0);

		} else {
			command = new byte[header.length+data.length + 1+ 1];
			command[header.length] = (byte)data.length; // Lc
			System.arraycopy(header, 0, command, 0, header.length);
			System.arraycopy(data, 0, command, header.length + 1, data.length);
			command[command.length-1] = 0;

			sendCommand(command);
		}
	}

	/**
	 * The 8-byte challenge fetched after MSE SET must come before the signed data, because the
	 * signature the card checks covers that challenge. Only the response of the last chained
	 * command is returned.
	 */
	@Override
	public byte[] externalAuthenticate(Algorithm signAlg, Algorithm hashAlg, byte privateKeyICC, byte[] data) throws AkisException, CardException, UnsupportedVersionException {
		byte[] header = new byte[] {0x00, (byte)0x82, 0x00, 0x00};
		byte[] command;

		byte[] mseData = generateMseData(signAlg, hashAlg, null, privateKeyICC, AuthenticationType.ASYM_DEVICE_AUTH_SM_CDS);
		mseSet((byte)0x81, (byte)0xA4, mseData);

		getChallenge(8);

		ResponseAPDU response=null;


		int maxDataLen = 196;

		if (data.length > maxDataLen) {

			int length = data.length;
			int offset = 0;
			int chunkSize = 0;

			do {
				chunkSize = length > maxDataLen ? maxDataLen : length;

				command = new byte[header.length+chunkSize + 1+ 1];
				System.arraycopy(header, 0, command, 0, header.length);
				command[header.length] = (byte)chunkSize;	// lc (length command)
				System.arraycopy(data, offset,
						command, header.length + 1, chunkSize);
				command[command.length-1] = 0;

				if (length > maxDataLen) // not last block
					command[0] |= 0x10;

				response = sendCommand(command);

				length -= maxDataLen;
				offset += chunkSize;
			} while (length > 0);

		} else {
			command = new byte[header.length+data.length + 1+ 1];
			command[header.length] = (byte)data.length; // Lc
			System.arraycopy(header, 0, command, 0, header.length);
			System.arraycopy(data, 0, command, header.length + 1, data.length);
			command[command.length-1] = 0;

			response = sendCommand(command);
		}
		return response.getData();
	}

	/**
	 * Builds the MSE data: tag 0x80 algorithm reference (always), then tag 0x84 private key
	 * reference if privateKeyICC is nonzero, then tag 0x83 with a 12-byte public key reference if
	 * one is given.
	 */
	@Override
	public byte[] generateMseData(Algorithm signAlg, Algorithm hashAlg, byte[] publicKeyIFD, byte privateKeyICC, AuthenticationType authType) {
		byte[] byte1 = new byte[] {(byte)0x80, (byte)0x01, 0x00};
		byte[] byte2 = new byte[14];
		byte2[0] = (byte)0x83;
		byte2[1] = (byte)0x0C;
		byte[] byte3 = new byte[] {(byte)0x84, (byte)0x01, 0x00};

		int index = 0;
		
		if (publicKeyIFD != null) {
			// The public key reference must be exactly 12 bytes, matching the 0x0C length already
			// written into byte2.
			if (publicKeyIFD.length != 12)
				throw new RuntimeException(messages[13]);
		}
		
		byte sigAlgo = 0;
		
		// Only ISO 9796-2 scheme 1 is accepted; the hash picks the low nibble of the algorithm
		// reference.
		if ( (signAlg == Algorithm.ISO_9796_2_S_1) && (hashAlg == Algorithm.SHA_1)) {
			sigAlgo = 0x09;
		} else if ( (signAlg == Algorithm.ISO_9796_2_S_1) && (hashAlg == Algorithm.SHA_256)) {
			sigAlgo = 0x0a;
		} else if ( (signAlg == Algorithm.ISO_9796_2_S_1) && (hashAlg == Algorithm.SHA_384)) {
			sigAlgo = 0x08;
		} else if ( (signAlg == Algorithm.ISO_9796_2_S_1) && (hashAlg == Algorithm.SHA_512)) {
			sigAlgo = 0x0b;
		} else {
			throw new RuntimeException(messages[14]);
		}

		// The high nibble encodes the authentication type; for example SHA-256 with
		// ASYM_DEVICE_AUTH_SM gives 0x0A | 0xE0 = 0xEA. Any other type leaves the reference byte
		// at 0.
		if (authType == AuthenticationType.ASYM_DEVICE_AUTH_SM)
			byte1[2] = (byte) (sigAlgo | 0xE0);
		else if (authType == AuthenticationType.ROLE_AUTH_SM)
			byte1[2] = (byte) (sigAlgo | 0x60);
		else if (authType == AuthenticationType.ASYM_DEVICE_AUTH_CDS)
			byte1[2] = (byte) (sigAlgo | 0xD0);
		else if (authType == AuthenticationType.ASYM_DEVICE_AUTH_SM_CDS)
			byte1[2] = (byte) (sigAlgo | 0xF0);
		
		byte[] mseData = new byte[20];
		System.arraycopy(byte1, 0, mseData, 0, 3); // tag 0x80, length, algorithm reference
		index = 3;
		
		// Key reference 0 means no 0x84 object is added at all.
		if (privateKeyICC != 0) {
			byte3[2] = privateKeyICC;
			System.arraycopy(byte3, 0, mseData, index, 3);
			index += 3;
		}
		
		if (publicKeyIFD != null) {
			System.arraycopy(publicKeyIFD, 0, byte2, 2, 12);
			System.arraycopy(byte2, 0, mseData, index, 14);
			index += 14;
		}
		
		byte[] finalMseData = new byte[index];
		// Only the first index bytes are returned, so the result is 3, 6, 17 or 20 bytes depending
		// on which optional objects were added.
		System.arraycopy(mseData, 0, finalMseData, 0, index);
		return finalMseData;
	}

}
