package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ActivationType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCParams;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ECCPoint;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.P1P2;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.PIN;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.RSAKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SDOHeader;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.SymmetricKey;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;

public class CommandsV25 extends AbstractAkisCommands
{
	private static final String[] messages;
	
	@Override
	public void updatePrivateKey(RSAKey privateKey) throws AkisException, CardException, UnsupportedVersionException {
		readPrivateKey(privateKey.header.keyID);
		// Same order as writePrivateKey, but the first header list (false) is left out. The
		// readPrivateKey call before this fails with a card error if the key does not exist.
		putDataSDO(privateKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, true));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x92));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x93));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x94));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x95));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x96));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x81));
		
	}
	
	@Override
	public void writePrivateKey(RSAKey privateKey) throws AkisException, CardException, UnsupportedVersionException {
		// The BER-TLV info is cleared before the header lists are built. The false header list is
		// sent first, then the true one, then each component tag in a fixed order.
		privateKey.header.berTLVInfo = null;
		putDataSDO(privateKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, false));
		putDataSDO(privateKey.CreateSDOHeaderList(KeyType.PRIVATE_RSA, true));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x92));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x93));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x94));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x95));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x96));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_RSA, 0x81));
	}

	@Override
	public void updatePrivateKey(ECCKey privateKey) throws AkisException, CardException, UnsupportedVersionException {
		readPrivateKeyECC(privateKey.header.keyID);
		putDataSDO(privateKey.CreateSDOHeaderList(KeyType.PRIVATE_ECC, true));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0x92));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0xC7));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0x93));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0x94));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0x95));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0xC3));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0xC4));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0x97));
	}

	@Override
	public void writePrivateKey(ECCKey privateKey) throws AkisException, CardException, UnsupportedVersionException {
		putDataSDO(privateKey.CreateSDOHeaderList(KeyType.PRIVATE_ECC, false));
		putDataSDO(privateKey.CreateSDOHeaderList(KeyType.PRIVATE_ECC, true));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0x92));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0xC7));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0x93));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0x94));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0x95));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0xC3));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0xC4));
		putDataSDO(privateKey.SDOUpdate(KeyType.PRIVATE_ECC, 0x97));
	}

	@Override
	public void updateSymmetricKey(SymmetricKey symmetricKey) throws AkisException, CardException, UnsupportedVersionException {
		// readSymmetricKey is called with only a keyID here, which is a different overload from
		// the two-argument one below.
		readSymmetricKey(symmetricKey.header.keyID);
		putDataSDO(symmetricKey.CreateSDOHeaderList(true));
		putDataSDO(symmetricKey.SDOUpdate());
	}

	@Override
	public void writeSymmetricKey(SymmetricKey symmetricKey) throws AkisException, CardException, UnsupportedVersionException {
		putDataSDO(symmetricKey.CreateSDOHeaderList(false));
		putDataSDO(symmetricKey.CreateSDOHeaderList(true));
		putDataSDO(symmetricKey.SDOUpdate());
	}

	@Override
	public void writePIN(PIN pin) throws AkisException, CardException, UnsupportedVersionException {
		// As with the RSA private key, the BER-TLV info is cleared before the header lists are
		// built.
		pin.header.berTLVInfo = null;
		putDataSDO(pin.CreateSDOHeaderList(false));
		putDataSDO(pin.CreateSDOHeaderList(true));
		putDataSDO(pin.SDOUpdate());
	}

	@Override
	public RSAKey readPublicKey(byte keyID) throws AkisException, CardException, UnsupportedVersionException {
		
		byte[] readPublicKeyInfo = { (byte) 0x4D, // MS
				(byte) 0x06, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0xA0, // Tag
				keyID, // KeyID  
				(byte) 0x02, // sub MS Len
				(byte) 0xA0, (byte) 0x80 }; // Tag
		byte[] readPublicKeyModulus = { (byte) 0x4D, // MS
				(byte) 0x09, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0xA0, // Tag
				keyID, // KeyID
				(byte) 0x05, // sub MS Len
				(byte) 0x7f, (byte) 0x49, // Tag
				(byte) 0x02, // Len
				(byte) 0x81, (byte) 0x80 }; // Tag
		byte[] readPublicKeyCert = { (byte) 0x4D, // MS
				(byte) 0x0A, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0xA0, // Tag
				keyID, // KeyID
				(byte) 0x06, // sub MS Len
				(byte) 0x7f, (byte) 0x49, // Tag
				(byte) 0x03, // Len
				(byte) 0x5F, (byte) 0x4C, // Tag
				(byte) 0x80 }; // Tag
		byte[] readPublicKeyCert2 = { (byte) 0x4D, // MS
				(byte) 0x0A, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0xA0, // Tag
				keyID, // KeyID
				(byte) 0x06, // sub MS Len
				(byte) 0x7f, (byte) 0x49, // Tag
				(byte) 0x03, // Len
				(byte) 0x5f, (byte) 0x20, // Tag
				(byte) 0x80 }; // Tag
		RSAKey key = new RSAKey();
		key.header.keyID = keyID;
		// Each GET DATA result is merged into the same key, in this order: header info, the two
		// modulus halves, then the two certificate-related tags.
		key.CreateKeyFromSDO(getDataSDO(readPublicKeyInfo));
		key.CreateKeyFromSDO(getDataSDO(readPublicKeyModulus));
		// get other part of the modulus as well and add
		readPublicKeyModulus[9] = (byte) 0x82;
		key.CreateKeyFromSDO(getDataSDO(readPublicKeyModulus));
		key.CreateKeyFromSDO(getDataSDO((readPublicKeyCert)));
		key.CreateKeyFromSDO(getDataSDO((readPublicKeyCert2)));
		return key;
	}

	@Override
	public RSAKey readPrivateKey(byte keyID)	throws AkisException, CardException, UnsupportedVersionException {
		RSAKey key = new RSAKey();
		key.header = readHeader(keyID, (byte)0x90);
		return key; 
	}

	@Override
	public ECCKey readPrivateKeyECC(byte keyID)	throws AkisException, CardException, UnsupportedVersionException {
		ECCKey key = new ECCKey();
		key.header = readHeader(keyID, (byte)0x91);
		return key; 
	}

	protected SDOHeader readHeader(byte keyID, byte keyType)	throws AkisException, CardException {
		byte[] readKeyInfo = {
				(byte) 0x4D, // MS
				(byte) 0x06, // MS Len (len(sub MS) + 4
				(byte) 0xBF, keyType, 	 // Tag
				keyID, // KeyID  
				(byte) 0x02, // sub MS Len
				(byte) 0xa0, (byte) 0x80}; // Tag
		SDOHeader header = new SDOHeader();
		header.keyID = keyID;
		header.CreateHeaderFromSDO(getDataSDO(readKeyInfo));
		return header;
	}
	
	@Override
	public SymmetricKey readSymmetricKey(byte keyID,	byte SymmetricKeyType)	throws AkisException, CardException, UnsupportedVersionException	{
		// Only the types 0x8A and 0x8B are accepted. Anything else raises an unchecked exception
		// instead of sending a command.
		if (!(SymmetricKeyType == (byte) 0x8B
				|| SymmetricKeyType == (byte) 0x8A))
			throw new RuntimeException( messages[23]);
		SymmetricKey key = new SymmetricKey();
		key.header = readHeader(keyID, SymmetricKeyType);
		return key;
	}

	@Override
	public PIN readPIN(byte pinID) throws AkisException, CardException,	UnsupportedVersionException {
		byte[] readPINInfo = {
				(byte) 0x4D, // MS
				(byte) 0x0B, // MS Len (len(sub MS) + 4
				(byte) 0xBF, (byte) 0x81, // Tag
				pinID, // KeyID  
				(byte) 0x07, // sub MS Len
				(byte) 0x7f, 0x41, // Tag
				0x04, // Len
				(byte) 0x80, 
				(byte) 0x80,
				(byte) 0x81,
				(byte) 0x80}; // Tag
		PIN pin = new PIN();
		// The header is read with the same tag 0x81 that the later GET DATA uses. Both calls must
		// succeed for a PIN to be returned.
		pin.header = readHeader(pinID, (byte) 0x81);
		pin.CreateKeyFromSDO(getDataSDO(readPINInfo));
		return pin;
	}

	@Override
	public void deactivateObject(int Type, byte objectID)	throws AkisException, CardException	{
		// Throws only when queryObject reports the object absent. Otherwise no command is sent.
		if (!queryObject(Type, objectID))
			throw new RuntimeException(messages[1]);
	}
	
	@Override
	public boolean queryObject(int Type, byte objectID) throws AkisException, CardException {
		boolean present = true;
		// GET DATA with an Le of zero that asks only for the object header. Type fills the second
		// tag byte, as the key type does in readHeader.
		byte[] readObjectInfo = {0x00, (byte) 0xCB,	(byte) 0x3F, (byte) 0xFF, 0x08, 
				(byte) 0x4D, (byte) 0x06, (byte) 0xBF, (byte) Type, objectID, (byte) 0x02, (byte) 0xA0, (byte) 0x80, 0x00};
		// Whether the object is present is taken only from the status word. The response data is
		// ignored.
		try {
			sendCommand(readObjectInfo);
		}
		catch(AkisException ex){
			// 0x6A88: referenced data not found, so the object is absent
			int dataNotFoundErrorCode = 27272;
			if(ex.mAkisErrorCode == dataNotFoundErrorCode)
			{
				return false;
			}
			// 0x6982: security status not satisfied, so the object exists but may not be read
			int securityStatusErrorCode = 27010;
			if(ex.mAkisErrorCode != securityStatusErrorCode)
			{
				throw ex;
			}
		}
		// Reached on success, or when the card reports the security status error.
		return present;
	}

	 /**
	  * Sends an SDO using PUT DATA with P1P2 = 3FFF (CLA 00, INS DB).
	  */
	 protected void putDataSDO(byte sdoData[])
	        throws AkisException, CardException
	    {
	        byte putSDOData[] = {
	            (byte)0, (byte)-37, (byte)63, (byte)-1
	        };
	        // Data longer than 196 bytes is split into 196-byte blocks, each sent as its own PUT
	        // DATA with a one-byte Lc. For example, 450 bytes go out as 196, 196 and 58.
	        if(sdoData.length > 196)
	        {
	            int bytesToSend = sdoData.length;
	            for(int bytesSent = 0; bytesToSend > 0; bytesSent += 196)
	            {
	                int nBytesToBeSent;
	                if(bytesToSend > 196)
	                    nBytesToBeSent = 196;
	                else
	                    nBytesToBeSent = bytesToSend;
	                byte putDataCommand[] = new byte[putSDOData.length + 1 + nBytesToBeSent];
	                System.arraycopy(putSDOData, 0, putDataCommand, 0, putSDOData.length);
	                putDataCommand[putSDOData.length] = (byte)nBytesToBeSent;
	                System.arraycopy(sdoData, bytesSent, putDataCommand, putSDOData.length + 1, nBytesToBeSent);
	                // command chaining: every block but the last sets bit 0x10 of CLA
	                if(bytesToSend > 196)
	                {
	                    putDataCommand[0] |= 16;
	                }
	                sendCommand(putDataCommand);
	                // This can go negative on the last block, which ends the loop. bytesSent
	                // advances by 196 in step with it.
	                bytesToSend -= 196;
	            }

	        } else
	        {
	        	byte putDataCommand[];
	            // Command layout: the four header bytes, then Lc as one byte holding the data
	            // length, then the data. sdoData must not exceed 196 bytes here, so the length
	            // fits in one byte.
	            putDataCommand = new byte[putSDOData.length + 1 + sdoData.length];
	            putDataCommand[putSDOData.length] = (byte)sdoData.length;
	            System.arraycopy(putSDOData, 0, putDataCommand, 0, putSDOData.length);
	            System.arraycopy(sdoData, 0, putDataCommand, putSDOData.length + 1, sdoData.length);
	            sendCommand(putDataCommand);
	        }
	    }

	    protected byte[] getDataSDO(byte listInfo[])
	        throws AkisException, CardException
	    {
	        // GET DATA with CLA 00, INS CB and P1P2 3FFF. Lc is the list length, which has to fit
	        // in one byte, and it is followed by an Le of zero.
	        byte getDataSDO[] = {
	            (byte)0, (byte)-53, (byte)63, (byte)-1, (byte)listInfo.length
	        };
	        byte command[] = new byte[getDataSDO.length + listInfo.length + 1];
	        int index = 0;
	        System.arraycopy(getDataSDO, 0, command, index, getDataSDO.length);
	        index += getDataSDO.length;
	        System.arraycopy(listInfo, 0, command, index, listInfo.length);
	        index += listInfo.length;
	        command[index] = 0;
	        ResponseAPDU response = sendCommand(command);
	        return response.getData();
	    }

	    @Override
	    public RSAKey genKeyPair(int modulusLength, byte publicExponent[], ARR arr, byte keyID)
	        throws AkisException, CardException
	    {
	        // Fixed 512-byte buffer for the tag prefix, the BER length and the response data. A
	        // response that needs more room than this makes arraycopy throw.
	        byte response[] = new byte[512];
	        byte mod0[] = new byte[modulusLength];
	        byte mod1[] = new byte[modulusLength / 2];
	        byte genKeyPairCommand[] = {
	            (byte)0, (byte)71, (byte)0, (byte)0, (byte)5, (byte)77, (byte)3, (byte)-65, (byte)-112, keyID, 
	            (byte)0
	        };
	        SDOHeader sdoHeader = new SDOHeader(keyID, null, 0, 0, 0, 0, arr, null, null);
	        RSAKey rsaKey = new RSAKey(sdoHeader, mod0, publicExponent, null, (byte)0);
	        // Template for the private key: five fields of half the modulus length, plus one of
	        // the full length. Before generating, the key headers are written for both the public
	        // and private objects, and the public template is written as well.
	        RSAKey privateKeyTemplate = new RSAKey(sdoHeader, mod1, mod1, mod1, mod1, mod1, mod0);
	        putDataSDO(rsaKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, false));
	        putDataSDO(rsaKey.CreateSDOHeaderList(KeyType.PUBLIC_RSA, true));
	        putDataSDO(rsaKey.SDOUpdate(KeyType.PUBLIC_RSA, 130));
	        putDataSDO(privateKeyTemplate.CreateSDOHeaderList(KeyType.PRIVATE_RSA, false));
	        putDataSDO(privateKeyTemplate.CreateSDOHeaderList(KeyType.PRIVATE_RSA, true));
	        ResponseAPDU responseAPDU = sendCommand(genKeyPairCommand);
	        // The raw response is wrapped as BF A0 keyID, then a BER length, then the data, so
	        // that CreateKeyFromSDO can parse it like a GET DATA public-key result.
	        byte lBer[] = Conversions.GetBerLen(responseAPDU.getData().length);
	        int responseLength = 0;
	        response[responseLength++] = (byte)-65;
	        response[responseLength++] = (byte)-96;
	        response[responseLength++] = keyID;
	        System.arraycopy(lBer, 0, response, responseLength, lBer.length);
	        responseLength += lBer.length;
	        System.arraycopy(responseAPDU.getData(), 0, response, responseLength, responseAPDU.getData().length);
	        responseLength += responseAPDU.getData().length;
	        byte tmp[] = new byte[responseLength];
	        System.arraycopy(response, 0, tmp, 0, responseLength);
	        rsaKey.CreateKeyFromSDO(tmp);
	        return rsaKey;
	    }

	    @Override
	    public ECCPoint genKeyPairECC(ECCParams eccParams, ARR arr, byte keyID)
	        throws AkisException, CardException
	    {
	        byte genKeyPairECCCommand[] = {
	            (byte)0, (byte)71, (byte)0, (byte)0, (byte)5, (byte)77, (byte)3, (byte)-65, (byte)-111, keyID, 
	            (byte)0
	        };
	        SDOHeader sdoHeader = new SDOHeader(keyID, null, 0, 0, 0, 0, arr, null, null);
	        // Every coordinate and the private key are sized to the curve modulus length. For
	        // example, a 32-byte modulus gives 32-byte x and y.
	        int bLen = eccParams.getModulus().length;
	        byte privateKey[] = new byte[bLen];
	        ECCKey eccKey = new ECCKey(sdoHeader, privateKey, eccParams);
	        putDataSDO(eccKey.CreateSDOHeaderList(KeyType.PRIVATE_ECC, false));
	        putDataSDO(eccKey.CreateSDOHeaderList(KeyType.PRIVATE_ECC, true));
	        // The decimal tags are the same as in writePrivateKey(ECCKey): 199=0xC7, 147=0x93,
	        // 148=0x94, 149=0x95, 195=0xC3, 196=0xC4 and 151=0x97. Unlike there, 0x92 is not sent.
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, 199));
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, 147));
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, 148));
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, 149));
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, 195));
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, 196));
	        putDataSDO(eccKey.SDOUpdate(KeyType.PRIVATE_ECC, 151));
	        ResponseAPDU response = sendCommand(genKeyPairECCCommand);
	        byte x[] = new byte[bLen];
	        byte y[] = new byte[bLen];
	        byte genKeyPairResponseData[] = Conversions.parseGenerateKeyPairResponse(response.getData());
	        // The parsed response holds x followed by y, each bLen bytes long. Shorter data makes
	        // arraycopy throw.
	        System.arraycopy(genKeyPairResponseData, 0, x, 0, bLen);
	        System.arraycopy(genKeyPairResponseData, bLen, y, 0, bLen);
	        return new ECCPoint(x, y);
	    }

	    @Override
	    public void activate(byte sdoData[])
	        throws AkisException, CardException, UnsupportedVersionException
	    {
	        throw new UnsupportedVersionException();
	    }

	    @Override
	    public void activate(byte sdoData[], ActivationType type)
	        throws AkisException, CardException, UnsupportedVersionException
	    {
	        throw new UnsupportedVersionException();
	    }

	    @Override
	    public void activate(byte sdoData[], byte certificate[])
	        throws CardException, UnsupportedVersionException
	    {
	        pso(pso_param.cer, certificate);
	        sendActivationData(sdoData, (byte)0);
	    }

	    @Override
	    public void activate(byte sdoData[], byte certificate[], ActivationType type)
	        throws CardException, UnsupportedVersionException
	    {
	        pso(pso_param.cer, certificate);
	        // Option 1 is used only for GEM activation. Every other type sends 0.
	        int option = 0;
	        if(type == ActivationType.GEM)
	            option = 1;
	        sendActivationData(sdoData, (byte)option);
	    }

	    @Override
	    public void verifyInit(byte initKeyHash[])
	        throws AkisException, CardException
	    {
	        // 5-byte header, a 32-byte hash and an Le of zero, for 38 bytes in total. initKeyHash
	        // must have at least 32 bytes.
	        byte verifyInitCommand[] = new byte[38];
	        byte verifyInitHeader[] = {
	            Byte.MIN_VALUE, (byte)2, (byte)-1, (byte)-1, (byte)32
	        };
	        System.arraycopy(verifyInitHeader, 0, verifyInitCommand, 0, verifyInitHeader.length);
	        System.arraycopy(initKeyHash, 0, verifyInitCommand, verifyInitHeader.length, 32);
	        verifyInitCommand[37] = 0;
	        sendCommand(verifyInitCommand);
	    }

	    @Override
	    public void verifyPerso(byte persoKeyHash[])
	        throws AkisException, CardException
	    {
	        // Same layout as verifyInit, but with INS 08.
	        byte verifyPersoCommand[] = new byte[38];
	        byte verifyPersoHeader[] = {
	            Byte.MIN_VALUE, (byte)8, (byte)-1, (byte)-1, (byte)32
	        };
	        System.arraycopy(verifyPersoHeader, 0, verifyPersoCommand, 0, verifyPersoHeader.length);
	        System.arraycopy(persoKeyHash, 0, verifyPersoCommand, verifyPersoHeader.length, 32);
	        verifyPersoCommand[37] = 0;
	        sendCommand(verifyPersoCommand);
	    }

	    @Override
	    public void putData(P1P2 p12, byte data[])
	        throws CardException
	    {
	        // Null and empty input are rejected before anything is sent. Lc is a single byte, so
	        // lengths above 255 wrap around.
	        if(p12 == null || data == null || data.length == 0)
	            throw new RuntimeException(messages[20]);
	        byte putDataCommand[] = (byte[])null;
	        putDataCommand = new byte[5 + data.length];
	        byte putDataHeader[] = {
	            (byte)0, (byte)-38, p12.getp1(), p12.getp2()
	        };
	        System.arraycopy(putDataHeader, 0, putDataCommand, 0, putDataHeader.length);
	        putDataCommand[4] = (byte) data.length;
	        System.arraycopy(data, 0, putDataCommand, 5, data.length);
	        sendCommand(putDataCommand);
	    }

}
