package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.GetDataModes;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.Manufacturer;

public class CommandsV25 extends AbstractAkisCommands
{
	private static final String[] messages;
	
	@Override
	public byte[] getData(byte mode) throws AkisException, CardException
	{
        byte[] arrCmd = new byte[] { 0x00, (byte) 0xca, 0x01, 0x00, 0x00 };
        int le = 0;

        if (mode == GetDataModes.copyright){
        	le = 28;
        } else if (mode == GetDataModes.chip){
        	le = 2;
        } else if (mode == GetDataModes.atr){
        	le = 0x17;
        } else if (mode == GetDataModes.memory){
        	le = 0x07;
        } else if (mode == GetDataModes.cardType){
        	le = 0x01;
        } else if (mode == GetDataModes.cardLabel){
        	le = 0x20;
        } else if (mode == GetDataModes.romCheckSum){
        	le = 0x02;
        } else if (mode == GetDataModes.userInfo){
        	le = 0x10;
        } else if (mode == GetDataModes.versionInfo){
        	// The version block length depends on the chip maker, so the manufacturer must be
        	// known before this call.
        	if (manufacturer == Manufacturer.INF) {
        		le = 0x1F;
        	} else if (manufacturer == Manufacturer.NXP){
        		le = 0x18;
        	} else {
        		le = 0x1B;
        	}
        } else if (mode == GetDataModes.serialNumber){
        	le = 0x08;
        } else if (mode == GetDataModes.oaoaPublicKey){
        	// The cast keeps le as the signed value -121, yet the final byte cast still writes
        	// 0x87 into the command.
        	le = (byte) 0x87;
        } else if (mode == GetDataModes.company){
        	le = 0x10;
        } else if (mode == GetDataModes.applicationUnit){
        	le = 0x08;
        } else if (mode == GetDataModes.cardSerialNumber){
        	le = 0x08;
        } else if (mode == GetDataModes.currentDate){
        	le = 0x04;
        } else if (mode == GetDataModes.atrOptionalBytes){
        	le = 0x02;
        } else if (mode == GetDataModes.gemKeySeeds){
        	le = (byte) 80;
        }
        // The mode byte is P2, so each GetDataModes value selects the data object on the card.
        arrCmd[3] = mode;
        // Le is the last byte of the case-2 APDU; a mode not listed leaves it 0, which ISO 7816
        // reads as up to 256 bytes.
        arrCmd[(arrCmd.length) - 1] = (byte) le;
        return sendCommand(arrCmd).getData();
    }
	
    @Override
    public byte[] getSerial() throws AkisException, CardException {
    	// In the activation life cycle the serial is read with the proprietary 0x80 0x1B command
    	// instead of GET DATA.
    	if (getLifeCycle() == LifeCycle.ACTIVATION){
		
    		return getSerialByKartTest();
		}else{
			return getData(GetDataModes.serialNumber);
		}
    	
	}
    
    @Override
    public byte[] getSerialForActivation()
		throws AkisException, CardException {
		
    	return getSerialByKartTest();
	}

    @Override
    protected byte[] getSerialByKartTest()
		throws AkisException, CardException {
    	byte[] arrCmd = null;
    	// Le of 0x00 lets the card return up to 256 bytes of serial.
    	arrCmd = new byte[]{(byte) 0x80,0x1B, 0x00, 0x11,0x00};
		return sendCommand(arrCmd).getData();
	}

    @Override
    protected byte[] getSerialGetData() throws AkisException, CardException {
    	
		return getData(GetDataModes.serialNumber);
	}

    @Override
    protected byte[] getSerialGetDataForActivation() throws AkisException, CardException {
    	if (getLifeCycle() == LifeCycle.ACTIVATION){
		
    		return getSerialByKartTest();
		}else{
			return getData(GetDataModes.serialNumber);
		}
	}


    @Override
    public int getEmptyMemory() throws AkisException, CardException {
    	byte[] data = getData(GetDataModes.memory);
    	int returnValue = 0;
    	// The free size is the big-endian 24-bit value in bytes 4..6 of the memory block, e.g.
    	// 0x01 0x00 0x00 gives 65536.
    	if(data.length < 7) throw new RuntimeException(messages[11]);
    	
    	returnValue += 0xFF & data[4];
    	returnValue = returnValue << 8;
    	returnValue += 0xFF & data[5];
    	returnValue = returnValue << 8;
    	returnValue += 0xFF & data[6];
    	return returnValue;
    } 

    @Override
    public byte[] getFID(byte[] AID) throws AkisException, CardException {
    	this.selectMF();
    	// Tag 0x83 in the select reply carries the file identifier; the MF is selected first so
    	// the name lookup starts from the root.
    	byte[] fid = this.selectDFByName(AID).getTagValue((byte)0x83);
		if(fid == null) throw new RuntimeException(messages[0]);
    	return fid;
    }

    @Override
    public void format(byte[] encrypted_ba, boolean toInitialization) throws AkisException, CardException, UnsupportedVersionException {
    	throw new UnsupportedVersionException();
    }
    
	@Override
	public void format(byte[] arrMF) throws AkisException, CardException, UnsupportedVersionException {
    	byte arrMFFormatCommand[] = new byte[]{   
    			(byte) 0x80, 0x40, ( byte ) 0x00, (byte) 0x00, (byte) (0x18 & 0xFF), (byte)0x62, (byte)0x16, //64 - 18
    			(byte)0x82, (byte)0x01, (byte)0x38, (byte)0x83, (byte)0x02, (byte)0x3F, (byte)0x00, (byte)0x8A, (byte)0x01, (byte)0x05,
    			(byte)0xA1, (byte)0x0A, (byte)0xCB, (byte)0x03, (byte)0x2F, (byte)0x00, (byte)0x01,
    			(byte)0xCC, (byte)0x03, (byte)0x2F, (byte)0x00, (byte)0x01   			
                };

        // Indexes 21-22 and 26-27 are the two bytes after the 0x03 length in the CB and CC
        // objects, so the MF access rule is written into both the create-file and delete-file
        // conditions; arrMF must hold at least two bytes.
        arrMFFormatCommand [21] = arrMF [0];
        arrMFFormatCommand [22] = arrMF [1];
        arrMFFormatCommand [26] = arrMF [0];
        arrMFFormatCommand [27] = arrMF [1];
        
        sendCommand(arrMFFormatCommand);
    }

	@Override
	public void format(byte[] arrMF, byte recordNo)
			throws AkisException, CardException, UnsupportedVersionException {
		
		byte[] arrMFFormatCommand = new byte[] {   
					        (byte) 0x80, 0x40, (byte) 0x00, 0x00, 0x18, (byte) 0x62, 0x16,
					        (byte) 0x82, 0x01, 0x38, // File Descriptor Byte
					        (byte) 0x83, 0x02, 0x3F,
					        0x00, // FID (MF)
					        (byte) 0x8A, 0x01, 0x05, //Life Cycle Status Byte
					        (byte) 0xA1, 0x0A,
					        // Security attribute tag, length
					        (byte) 0xCB, 0x03, 0x2F, 0x00, 0x01, // Create File data object tag, length
					        (byte) 0xCC, 0x03, 0x2F, 0x00, 0x01 // Delete File data object tag, length
					        
		                };

        arrMFFormatCommand[21] = arrMF[0];
        arrMFFormatCommand[22] = arrMF[1];
        // Index 23 and 28 are the third byte of the CB and CC values, overwriting the default 0x01
        // with the caller's record number.
        arrMFFormatCommand[23] = recordNo;
        arrMFFormatCommand[26] = arrMF[0];
        arrMFFormatCommand[27] = arrMF[1];
        arrMFFormatCommand[28] = recordNo;
        
        sendCommand(arrMFFormatCommand);
	}
    
    @Override
    public void changePhaseToAdmin(byte[] adminPIN) throws AkisException, CardException, UnsupportedVersionException {
    	throw new UnsupportedVersionException();
    }

	@Override
	public void changePhaseToOperation() throws AkisException, CardException, UnsupportedVersionException {
		throw new UnsupportedVersionException();
	}        
    
	@Override
	public void terminateCardUsage() throws AkisException, CardException {
		// The plain 4-byte case-1 APDU carries no data and no Le.
		byte[] arrCmd = new byte[]{(byte) 0x00, (byte) 0xFE, (byte) 0x00, 0x00};
		sendCommand(arrCmd);
		
	} 
	
    @Override
    public byte[] getChallenge(int len) throws AkisException,CardException, UnsupportedVersionException {
        
    	byte[] baChallenge = null;
        if (len>0){
        	baChallenge = new byte[ len ];
            int nGotChallengeSize = 0;
            byte[] arrGetChallengeCommand = new byte[] { 0x00, (byte)0x84, 0x00, 0x00, 0x00 };
            // Each round asks for at most MAX_LE_VALUE bytes and advances by what the card
            // actually returned; a request for 500 bytes goes as 196, 196, 108 if the card answers
            // in full.
            while (true) {
                if(len <= 0) break;
                int MAX_LE_VALUE = 0x00c4;
                // request at most MAX_LE_VALUE bytes per command
                if (len >= MAX_LE_VALUE) {
                    arrGetChallengeCommand [4] = (byte) MAX_LE_VALUE;
                } else {
                    arrGetChallengeCommand [4] = (byte)(len & 0xff );
                }          
                ResponseAPDU resp = sendCommand(arrGetChallengeCommand);
                
                // A reply longer than the bytes still wanted would overrun baChallenge and throw;
                // an empty reply leaves len unchanged and the loop repeats.
                System.arraycopy( resp.getData(), 0, baChallenge, nGotChallengeSize , resp.getData().length );
                nGotChallengeSize += resp.getData().length; 
                len -= resp.getData().length;
            }
        }

        // Null is returned when len is zero or negative.
        return baChallenge;        
    }

    @Override
    public void verify(byte[] pin, boolean isMF) throws AkisException, CardException, UnsupportedVersionException {
    	throw new UnsupportedVersionException();
    }
    
	@Override
	public void verify(byte pinNo, byte[] pin, boolean isMF)
			throws AkisException, CardException, UnsupportedVersionException {
        byte[] arrVerifyCommand  = new byte[]{ 0x00, 0x20, 0x00, pinNo };
        // Setting bit 0x80 of P2 selects the PIN by its local (DF) reference rather than the
        // MF-level one; isMF true leaves pinNo unchanged.
        if(!isMF) arrVerifyCommand[3] |= 0x80; 
	    if(pin != null){
	    	// The new buffer is 4 header bytes, one Lc byte at index 4, then the PIN; the Lc byte
	    	// holds pin.length truncated to a byte, so a PIN over 255 bytes gets a wrong length.
	    	byte[] newCommand = new byte[arrVerifyCommand.length + pin.length + 1];
	    	System.arraycopy(arrVerifyCommand, 0, newCommand, 0, arrVerifyCommand.length);
	    	newCommand[4] = (byte) pin.length;
	    	System.arraycopy(pin, 0, newCommand, 5, pin.length);
	        sendCommand(newCommand);
	    } else {
	    	throw new RuntimeException(messages[32]);
	    }    	
	}
	
	@Override
	public void verifyWithPinPad(byte pinNo, boolean isMF) throws Exception {
		byte[] arrVerifyCommand  = new byte[]{(byte) 0x1E, 0x00, (byte) 0x82, 0x00, 0x00, 0x10, 0x06, 0x02, 0x01, 0x04, 0x09, 0x00, 0x00, 0x00, 0x00, 0x05, 0x00, 0x00, 0x00, 0x00, 0x20, 0x00, pinNo, 0x00 };
        
        // Index 22 is the P2 byte of the embedded VERIFY header (0x00 0x20 0x00 pinNo), so this
        // sets the same 0x80 local-reference bit as the plain verify.
        if(!isMF) arrVerifyCommand[22] |= 0x80;
       
        byte[] template = {  0x4d, 0x0a, (byte)0xbf, (byte)0x81, 0x01, 0x06, (byte)0xa0, 0x04, (byte)0x9b, (byte)0x80, (byte)0x9d, (byte)0x80  };
		
        byte[] response = getDataSDO(template);
        // The data object fetched here decides the two bytes at index 5 and 6 of the pinpad block;
        // when byte 8 of the reply is 0x01 they become 0x16 and 0x0C, otherwise 0x10 and 0x06
        // stay.
        if (response[8] == 0x01){
        	arrVerifyCommand[5] = 0x16;
            arrVerifyCommand[6] = 0x0C;
        }
        sendCommandWithControl(arrVerifyCommand);
	}  
        
    @Override
    public void logout() throws CardException, UnsupportedVersionException{
    	throw new UnsupportedVersionException();
    }
    
    @Override
    @Deprecated
	public void changeDFPIN(byte[] fid,byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}
	
	@Override
	public void changeDFPUK(byte[] fid, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}
	
	@Override
	public void changeMFPIN(byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException{
		throw new UnsupportedVersionException();
	}

    @Override
    public void changeMFPUK (byte[] mfPIN, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException
    {
    	throw new UnsupportedVersionException();
    }
       
    @Override
    public void changeDFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
    	changePIN(pinNo, oldPIN, newPIN, false);
    }  
    
    @Override
    public void changeMFPIN(byte pinNo, byte[] oldPIN, byte[] newPIN) throws AkisException, CardException, UnsupportedVersionException {
    	changePIN(pinNo, oldPIN, newPIN, true);
    } 
}
