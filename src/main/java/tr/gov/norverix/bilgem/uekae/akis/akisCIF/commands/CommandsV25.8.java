package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Crypto;

public class CommandsV25 extends AbstractAkisCommands {
	
	protected byte[] K_SM_ENC = new byte[32];
	protected byte[] K_SM_MAC = new byte[32];
	protected byte[] SSC = new byte[16];
	
	@Override
	public void activateSecureMsgingDeviceAuth(byte[] KICC, byte[] RICC, byte[] KIFD, byte[] RIFD) throws CardException, UnsupportedVersionException {
		generateSecureMessagingKey(KICC,RICC,KIFD,RIFD);	
		isSecureMessagingActive = true;

	}
	
	@Override
	public void deactivateSecureMsging() throws CardException, UnsupportedVersionException {
		// Keys and counter are zeroed so no material from the ended session stays in memory.
		isSecureMessagingActive = false;
		
		for(int i=0; i<K_SM_ENC.length; i++)
			K_SM_ENC[i] = K_SM_MAC[i] = 0;
		for(int i=0; i<SSC.length; i++)
			SSC[i] = 0;
	}
	
	/**
	 * Calculates K_SM_ENC, K_SM_MAC and SSC
	 */
	protected void generateSecureMessagingKey(byte[] KICC, byte[] RICC, byte[] KIFD, byte[] RIFD) throws AkisException, CardException, UnsupportedVersionException{
		byte xoredKey[] = new byte[32];
	
		// Both key halves must be at least 32 bytes; their XOR is the shared secret seed.
		for (int i =0 ; i < 32; i++)
			xoredKey[i] = (byte)(KIFD[i] ^ KICC[i]);
				
		// The big-endian counter 1 derives the encryption key and 2 the MAC key from the same
		// seed.
		byte[] counter =  new byte[]{0,0,0,1};
		//hash input is xoredKey followed by counter
		byte[] hashInput = new byte[xoredKey.length + counter.length];
		System.arraycopy(xoredKey, 0, hashInput, 0, xoredKey.length);
		System.arraycopy(counter, 0, hashInput, xoredKey.length, counter.length);
		K_SM_ENC = Crypto.computeHashValue(hashInput, strings[10]);
		
		counter[3] = 2;		
		System.arraycopy(xoredKey, 0, hashInput, 0, xoredKey.length);
		System.arraycopy(counter, 0, hashInput, xoredKey.length, counter.length);
		K_SM_MAC = Crypto.computeHashValue(hashInput, strings[9]);
		
		// SSC is the two 8-byte nonces concatenated, ICC first, and starts each session from
		// there.
		SSC = new byte[16];
		System.arraycopy(RICC, 0, SSC, 0, 8);
		System.arraycopy(RIFD, 0, SSC, 8, 8);	
	}
	
	@Override
	protected void decideSecureMessageKeyGeneratingKey() throws AkisException, CardException {
		//Nothing to do here
	}
	
	@Override
	protected void generateSecureMessagingKey() throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	@Override
	protected void generateSecureMessagingKey(String documentNumber, String dateOfBirth, String expireDate)  throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}
	
	@Override
	protected byte[] exchangeChallenge(byte[] encryptedRandomNumber) throws AkisException, CardException{
		return sendGeneralAuthenticate(encryptedRandomNumber, (byte)0);
	}

	private byte[] sendGeneralAuthenticate(byte data[], byte p2) throws AkisException, CardException{
		ResponseAPDU response = null;
		byte[] APDU = new byte[] { (byte) 0x80, (byte) 0x86, 0, 0};
		APDU[3] = p2;

		int numberOfBytesLeft = data.length;

		// 0xf8 bytes is the largest chunk per APDU; longer data goes out in chained commands.
		if(numberOfBytesLeft > 0xf8){
			int offset = 0;

			while(numberOfBytesLeft > 0){
				int numberOfBytesSent;
				if(numberOfBytesLeft > 0xf8){
					numberOfBytesSent = 0xf8;
				}
				else
					numberOfBytesSent = numberOfBytesLeft;
				
				byte optimaleCommand[] = new byte[APDU.length + 1 + numberOfBytesSent];
				System.arraycopy(APDU, 0, optimaleCommand, 0, APDU.length);
				optimaleCommand[APDU.length] = (byte)numberOfBytesSent;
				System.arraycopy(data, offset, optimaleCommand, APDU.length + 1, numberOfBytesSent);
				
				//command chaining for all but the last block
				if(numberOfBytesLeft > 0xf8)
					optimaleCommand[0] = (byte)(optimaleCommand[0] | 0x10);

				response = sendCommand(optimaleCommand);	
							
				numberOfBytesLeft -= numberOfBytesSent;
				offset += numberOfBytesSent;
			}
		}
		else{
			byte optimaleCommand[] = new byte[APDU.length + 1 + numberOfBytesLeft];
			optimaleCommand[APDU.length] = (byte)numberOfBytesLeft;
			
			System.arraycopy(APDU, 0, optimaleCommand, 0, APDU.length);
			System.arraycopy(data, 0, optimaleCommand, APDU.length + 1, numberOfBytesLeft);			
			
     		response = sendCommand(optimaleCommand);		
		}

		// Only the last response is returned; intermediate chained replies are ignored.
		return response.getData();
	}

	@Override
	protected byte[] createEncryptedCommand(byte[] command) throws AkisException{
		//do we have DOB87 and how long
		int dob87Len = 0;
		if(command.length > 5){
			int Le = command[4] & 0xFF;
					
			// Encrypted length is Le padded up to the next multiple of 16 plus the 01 indicator
			// byte; at 0x100 and above the BER length takes two extra bytes, at 0x80 and above
			// one. Example: Le 20 gives 32+1=33, header 3, dob87Len 35.
			if(16 - Le % 16 + Le + 1 >= 0x100){
				dob87Len = 16 - Le % 16 + Le + 5;				
			}
			else if(16 - Le % 16 + Le + 1 >= 0x80){
				dob87Len = 16 - Le % 16 + Le + 4;
			}
			else{
				dob87Len = 16 - Le % 16 + Le + 3;
			}
		}

		//do we have DOB97 and how long
		int dob97Len = 0;
		// DOB97 is added only for a header-only command or one whose length ends with a single
		// trailing Le byte after the data.
		if(command.length >= 5){
			if(command.length==5)
				dob97Len = 3;
			else if(command.length==(5+(command[4] & 0xFF) + 1))
				dob97Len = 3;
		}
		
		//do we have DOB8E and how long
		boolean ProtectLe = true;
		int dob8ELen = 18;

		byte[] padedCommand = new byte[5 + dob87Len + dob97Len + (ProtectLe ? (dob8ELen + 1) : 0)];
			
			byte[] dob87 = null;
			byte[] dob97 = null;
			int copyIndex = 0;
			
			//Calculate CLA
			padedCommand[0] = (byte)(command[0] | 0x0C);
			copyIndex++;
			
			//Copy INS and P1-P2
			System.arraycopy(command, 1, padedCommand, copyIndex, 3);
			copyIndex += 3;
			
			//Lc placeholder
			padedCommand[copyIndex++] = (byte)(0x00);			
			
			//Incerement SSC
			incrementSSC();
			
			//prepare DOB87
			if(dob87Len > 0){
				dob87 = createDataBlock87(command);			
				//Copy dob87 to padded command
				System.arraycopy(dob87, 0, padedCommand, copyIndex, dob87Len);	
				copyIndex += dob87Len;
			}
			
			//prepare DOB97
			if(dob97Len > 0){
				dob97 = createDataBlock97(command);		
				//Copy dob97 to padded command
				System.arraycopy(dob97, 0, padedCommand, copyIndex, dob97Len);	
				copyIndex += dob97Len;
			}
			
			//prepare DOB8E
			//Copy dob8e to padded command
			byte[] headerToPad = new byte[4];
			System.arraycopy(padedCommand, 0, headerToPad, 0, 4);
			
			// The MAC covers the first four header bytes padded to a 16-byte block, so Lc is
			// excluded.
			byte[] paddedHeader = Crypto.padData(headerToPad,16);
			
			if(dob8ELen > 0){
				byte[] dob8e = createDataBlock8E(paddedHeader, dob87, dob97);	
				System.arraycopy(dob8e, 0, padedCommand, copyIndex, dob8ELen);	
				copyIndex += dob8ELen;
			}
			
			//Set Lc
			padedCommand[4] = (byte)(dob87Len + dob97Len + dob8ELen);
			//Set Le
			padedCommand[padedCommand.length -1] = 0x00;
			
		return padedCommand;
	}
	
	protected byte[] createDataBlock87(byte command[]) throws AkisException{		
		//cut header
		byte[] CDBytes = new byte[command[4] & 0xFF];
		System.arraycopy(command, 5, CDBytes, 0, CDBytes.length);
		
		//pad data
		byte[] paddedCDBytes = Crypto.padData(CDBytes, 16);
		
		//encrypt data
		byte[] iv = Crypto.aes(K_SM_ENC, SSC, true);
		byte[] paddedEncryptedCDBytes = Crypto.aesCBC(K_SM_ENC, iv, paddedCDBytes, true);	
		
		//prepare data block
		byte headerSize;
		// BER length form depends on padded ciphertext length: two bytes after 0x82 from 0x100,
		// one after 0x81 from 0x80, otherwise a single byte.
		if(paddedEncryptedCDBytes.length >= 0x100){
			headerSize = 5;
		}
		else if(paddedEncryptedCDBytes.length >= 0x80){
			headerSize = 4;
		}
		else{
			headerSize = 3;
		}
		
		byte[] DOB87 = new byte[paddedEncryptedCDBytes.length + headerSize];
		
		//copy padded cd bytes to apdu
		System.arraycopy(paddedEncryptedCDBytes, 0, DOB87, headerSize, paddedEncryptedCDBytes.length);	
		DOB87[0] = (byte)0x87;
		
		//set cd length
		byte[] DOBLen = Conversions.GetBerLen(paddedEncryptedCDBytes.length + 1);
		System.arraycopy(DOBLen, 0, DOB87, 1, DOBLen.length);
		// Padding-content indicator 01 sits right after the length bytes, before the ciphertext at
		// headerSize.
		DOB87[DOBLen.length + 1] = 1;
		return DOB87;
	}
	
	protected byte[] createDataBlock97(byte command[]) throws AkisException{
		//set Le value
		byte[] DOB97 = new byte[3];
		DOB97[0] = (byte)0x97;
		DOB97[1] = 1;
		DOB97[2] = command[command.length-1];
		
		return DOB97;	
	}	
	
	protected byte[] createDataBlock8E(byte paddedHeader[], byte DOB87[], byte DOB97[]) throws AkisException	{	
		int desLength = paddedHeader.length + (DOB87 == null ? 0 : DOB87.length) + (DOB97 == null ? 0 : DOB97.length);
		
		//prepare desired command for integrity
		byte[] temp = new byte[desLength];
		int copyIndex = 0;
		
		System.arraycopy(paddedHeader, 0, temp, copyIndex, paddedHeader.length);
		copyIndex += paddedHeader.length;
		if(DOB87 != null){
			System.arraycopy(DOB87, 0, temp, copyIndex, DOB87.length);
			copyIndex += DOB87.length;
			}
		if(DOB97 != null){
			System.arraycopy(DOB97, 0, temp, copyIndex, DOB97.length);
			copyIndex += DOB97.length;				
		}
		
		//calculate integrity
		byte[] tempSSC = new byte[SSC.length + temp.length];
		System.arraycopy(SSC, 0, tempSSC, 0, SSC.length);
		System.arraycopy(temp, 0, tempSSC, SSC.length, temp.length);

		byte[] CC = Crypto.retailMacAes(tempSSC, K_SM_MAC);
		
		byte[] DOB8E = new byte[2 + CC.length];
		DOB8E[0] = (byte)0x8E;
		DOB8E[1] = (byte)CC.length;
		System.arraycopy(CC, 0, DOB8E, 2, CC.length);

		return DOB8E;
	}	
		
	@Override
	protected byte[] createDecryptedCommand(byte command[]) throws AkisException{	

		int index = 0;
		//total length of DOB87 (tag, length bytes and value)
		int dob87Len = 0;
		int dob8ELen = 16;
		
		//calculate current SSC
			incrementSSC();
		
		//see if data exist or not
		byte[] encryptedChallange = null;
		// A 16-byte DOB8E alone plus DOB99 makes the response longer than 16 bytes, so the 0x87
		// tag check decides whether encrypted data is present.
		if(command.length > 16 && command[0] == (byte)0x87){
			if(command[1] == (byte)0x82){
				// Tag 87 with 82 form: two length bytes follow; the value starts after tag, length
				// bytes and the 01 indicator, so index is one past the header. Example: 87 82 01
				// 01 gives 257+4=261.
				dob87Len = (command[2] & 0xFF)*256 + (command[3] & 0xFF) + 4;
				index = 5;
			}
			else if(command[1] == (byte)0x81){
				dob87Len = (command[2] & 0xFF) + 3;
				index = 4;
			}
			else{
				dob87Len = (command[1] & 0xFF) + 2;
				index = 3;
			}
			
			//get encrypted chal	
			encryptedChallange =  new byte[dob87Len - index];
			System.arraycopy(command, index, encryptedChallange, 0, dob87Len - index);
			
			//decrypt chal
			byte[] iv = Crypto.aes(K_SM_ENC, SSC, true);
			encryptedChallange = Crypto.aesCBC(K_SM_ENC, iv, encryptedChallange, false);
			//unpad chal
			encryptedChallange = Crypto.unPadData(encryptedChallange);
		}		
		
		//DOB99 (99 02 SW1 SW2) follows DOB87, then DOB8E (8E 10 checksum)
		byte[] DB99 = new byte[2];
		byte[] DB8E = new byte[16];
		if(command[dob87Len] == (byte)0x99){
			System.arraycopy(command, dob87Len + 2, DB99, 0, 2);			
		}
		else
			throw new RuntimeException(strings[30]);  
		if(command[dob87Len + 4] == (byte)0x8E){
			System.arraycopy(command, dob87Len + 6, DB8E, 0, dob8ELen);		
		}
		else
			throw new RuntimeException(strings[31]); 
		
		//checksum covers the response without DOB8E and the trailing status word
		byte[] tempForCheckSum = new byte[SSC.length + (command.length - 20)];
		System.arraycopy(SSC, 0, tempForCheckSum, 0, SSC.length);
		System.arraycopy(command, 0, tempForCheckSum, SSC.length, command.length - 20);
				
		byte checkSum[] = Crypto.retailMacAes(tempForCheckSum, K_SM_MAC);
		
		// Only the first 16 MAC bytes are compared, matching the 16-byte DOB8E value.
		for (int i = 0; i < dob8ELen; i++){
			if(checkSum[i] != DB8E[i]){
				throw new RuntimeException(strings[29]); 
			}
		}

		byte[] resp = null;
		if(encryptedChallange != null){
			resp = new byte[encryptedChallange.length + 2];
			System.arraycopy(encryptedChallange, 0, resp, 0, encryptedChallange.length);
			System.arraycopy(DB99, 0, resp, encryptedChallange.length, 2);
		}
		else{
			resp = new byte[2];
			System.arraycopy(DB99, 0, resp, 0, 2);
		}
		return resp;
	}
	
	/**
	 * Big-endian increment over all 16 bytes: carries into the next byte only while a byte wraps
	 * to zero.
	 */
	protected void incrementSSC(){
		int sscSize = SSC.length;
		for(int i =0; i < sscSize; i++){
			SSC[sscSize - 1 - i] += 1;
			if(SSC[sscSize - 1 - i] != 0){
				break;
			}
		}
	}
	
	/**
	 * Indexed 9, 10, 29, 30 and 31 in this class: hash algorithm names for key derivation and
	 * messages for malformed or unauthenticated responses.
	 */
	private static final String[] strings;

}
