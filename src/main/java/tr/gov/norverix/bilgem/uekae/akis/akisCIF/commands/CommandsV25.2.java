package tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands;

import javax.smartcardio.CardException;
import javax.smartcardio.ResponseAPDU;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.UnsupportedVersionException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;

/**
 * Card commands for this card version. Every select stores the returned FCI in lastFCI, and the
 * reads that take no file identifier size themselves from it, so a select must come before them.
 */
public class CommandsV25 extends AbstractAkisCommands
{
	/**
	 * Error texts indexed by position; index 22 is thrown when readBinaryFile is given an
	 * identifier that is not a short one.
	 */
	private static final String[] messages;

	/**
	 * This version has no delete by name path, so this always throws.
	 */
	@Override
	public void deleteByNamePathFromMF(byte[] path, FileLevel lev)
		throws AkisException, CardException, UnsupportedVersionException
	{
		throw new UnsupportedVersionException();
	}

	/**
	 * Always throws: this version has no delete by name path relative to a DF.
	 */
	@Override
	public void deleteByNamePathFromDF(byte[] path, FileLevel lev)
		throws AkisException, CardException, UnsupportedVersionException
	{
		throw new UnsupportedVersionException();
	}

	@Override
	public void deleteParentDF()
		throws AkisException, CardException, UnsupportedVersionException
	{
		// DELETE FILE (E4) with P1 = 03: the parent DF
		byte[] command = { 0x00, (byte)0xE4, 0x03, 0x00, 0x00 };
		sendCommand(command);
	}

    /**
     * Selecting the MF also replaces lastFCI, so later reads use the MF's FCI.
     */
    @Override
    public FCI selectMF() throws AkisException, CardException
    {
		// 00 A4 00 00 00
		byte[] command = { 0x00, (byte)0xA4, 0x00, 0x00, 0 };

		byte[] ret = sendCommand(command).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }
	
    /**
     * FID must hold at least two bytes; only the first two are sent.
     */
    @Override
    public FCI selectFileUnderMF(byte[] FID) throws AkisException, CardException
    {
		// 00 A4 00 00 02 FID1 FID2 00
		byte[] command = { 0x00, (byte)0xA4, 0x00, 0x00, 2, FID[0], FID[1], 0 };

		byte[] ret = sendCommand(command).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }
	
    @Override
    public FCI selectChildDF(byte[] FID) throws AkisException, CardException
    {
		// 00 A4 01 00 02 FID1 FID2 00
		byte[] command = { 0x00, (byte)0xA4, 0x01, 0x00, 2, FID[0], FID[1], 0 };

		byte[] ret = sendCommand(command).getData();
		lastFCI.setFCI(ret);
    	
    	return new FCI(ret);
    }

	@Override
	public FCI selectEFUnderDF(byte[] FID) throws AkisException, CardException
    {
		// 00 A4 02 00 02 FID1 FID2 00
    	byte[] command = { 0x00, (byte)0xA4, 0x02, 0x00, 2, FID[0], FID[1], 0 };

		byte[] ret = sendCommand(command).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }

    @Override
    public FCI selectParentDF() throws AkisException, CardException
    {
		// 00 A4 03 00 00
		byte[] command = { 0x00, (byte)0xA4, 0x03, 0x00, 0 };

		byte[] ret = sendCommand(command).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }

    /**
     * Lc is the name length cast to a byte, so a name must be 1 to 255 bytes long. The final byte
     * is Le = 00, which asks for the FCI.
     */
    @Override
    public FCI selectDFByName(byte[] name) throws AkisException, CardException
    {
		// 00 A4 04 00 Lc name 00
    	byte[] command = { 0x00, (byte)0xA4, 0x04, 0x00, 0 };
    	command[4] = (byte)name.length;
    	byte[] cmd = new byte[command.length + name.length + 1];
		System.arraycopy(command, 0, cmd, 0, command.length);
		System.arraycopy(name, 0, cmd, command.length, name.length);
		cmd[cmd.length-1] = 0;

		byte[] ret = sendCommand(cmd).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }

    /**
     * Same layout as selectDFByName, with P1 = 08: the path starts at the MF and excludes the MF's
     * own identifier.
     */
    @Override
    public FCI selectFromMFByPath(byte[] path) throws AkisException, CardException
    {
		// 00 A4 08 00 Lc path 00
    	byte[] command = { 0x00, (byte)0xA4, 0x08, 0x00, 0 };
		command[4] = (byte)path.length;
		byte[] cmd = new byte[command.length + path.length + 1];
		System.arraycopy(command, 0, cmd, 0, command.length);
		System.arraycopy(path, 0, cmd, command.length, path.length);
		cmd[cmd.length-1] = 0;

		byte[] ret = sendCommand(cmd).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }

	/**
	 * P1 = 09: the path starts from the current DF.
	 */
	@Override
	public FCI selectFromDFByPath(byte[] path) throws AkisException, CardException
    {
		// 00 A4 09 00 Lc path 00
    	byte[] command = { 0x00, (byte)0xA4, 0x09, 0x00, 0 };
		command[4] = (byte)path.length;
		byte[] cmd = new byte[command.length + path.length + 1];
		System.arraycopy(command, 0, cmd, 0, command.length);
		System.arraycopy(path, 0, cmd, command.length, path.length);
		cmd[cmd.length-1] = 0;
		
		byte[] ret = sendCommand(cmd).getData();
		lastFCI.setFCI(ret);
    	return new FCI(ret);
    }

	/**
	 * Returns null when the selected EF reports a length of 0 or less. Otherwise it reads the
	 * whole file using the FCI that the select has just stored.
	 */
	@Override
	public byte[] readFileBySelectingUnderActiveDF(byte fid[]) throws AkisException, CardException
    {
    	FCI fcireturn = selectEFUnderDF(fid);
        int length = fcireturn.getFileLength();
        byte[] toreturn=null;
        if ( length > 0 )
        {
            byte buf [] = new byte[length];
            toreturn = readBinaryFile(length);
        }
        return toreturn;
    }

	@Override
	public byte[] readBinaryFile(int len) throws AkisException, CardException
    {
        return readBinaryFile(0, len);
    }

	/**
	 * Reads from the file selected last. The length is clamped to the bytes left after offset
	 * according to lastFCI. Example: file length 300, offset 100, len 500 reads 200 bytes. Returns
	 * null when nothing is left to read.
	 */
	@Override
	public byte[] readBinaryFile(int offset, int len) throws AkisException, CardException
    {
        byte[] result=null;

        int fileld = lastFCI.getFileLength();
        int currentLen = fileld - offset;   // Baslangictan dosyanin sonuna kadarki byte
        int havale = 208;
        boolean flag = AbstractAkisCommands.b;

        
        if(currentLen < len)
            len = currentLen;
        int copyOffset = 0;
        
        // Lengths of 0x8000 or more use B1, where the offset travels in a 54 tag. With B0, the
        // P1-P2 offset is limited to 15 bits because bit 8 of P1 marks an SFI.
        if (len >= 0x8000)
        {
        	result = new byte[len];
        	// READ BINARY (B1) with the offset given in a 54 tag
    		byte[] command = new byte[] { (byte)0x00, (byte)0xB1, (byte)0x00, (byte)0x00, (byte)0x04, (byte)0x54, (byte)0x02, (byte)0x00, (byte)0x00, (byte)0x0a };
    		
    		do
        	{
    			command[7] = (byte)(offset >> 8);
    			command[8] = (byte)offset;
    			// Each command asks for at most 208 bytes. Example: 500 bytes are read as 208, 208
    			// and 84.
    			byte hv = (byte) (len > havale ? havale : len);
    			
    			hv = (byte) (flag ? len : hv);
    			command[command.length-1] = hv;
    			
            	ResponseAPDU resp = sendCommand(command);

                byte bin[] = new byte[resp.getData().length];
                
                bin= resp.getData();

        		if(len > bin.length)
        		{
        			System.arraycopy(bin, 0, result, copyOffset, bin.length);
        		}
        		if(flag || len <= bin.length)
        		{
        			System.arraycopy(bin, 0, result, copyOffset, len);
        		}
        		
        		// The loop advances by the bytes actually returned, so a short answer is followed
        		// by another command for the rest.
        		len -= bin.length;
                copyOffset += bin.length;
                offset += bin.length;
            } while(len > 0);
    	}
        else if (len >0)
        {
    		result = new byte[len];

    		// READ BINARY (B0) with the offset in P1-P2
    		byte[] command = new byte[]{(byte)0x00, (byte)0xB0, (byte)0x00, (byte)0x00, (byte)0x00};
            do
            {
            	command[2] = (byte)((offset & 0xFF00) >> 8);
            	command[3] = (byte)(offset & 0x00FF);

                    byte hv = (byte) (len > havale ? havale : len);
                    
                    hv = (byte) (flag ? len : hv);
                    command[command.length-1] = hv;
                	ResponseAPDU resp = sendCommand(command);

                    byte bin[] = new byte[resp.getData().length];
                    
                    bin= resp.getData();

            		if(len > bin.length)
            		{
            			System.arraycopy(bin, 0, result, copyOffset, bin.length);
            		}
            		if(flag || len <= bin.length)
            		{
            			System.arraycopy(bin, 0, result, copyOffset, len);
            		}
            		
            		len -= bin.length;
                    copyOffset += bin.length;
                    offset += bin.length;
            } while(len > 0);
        }

        return result;
    }
           
    /**
     * The identifier becomes 00 hKod. On the short path hKod must be below 0x20, or the call
     * throws.
     */
    @Override
    public byte[] readBinaryFile(int offset, int len, byte hKod) throws AkisException, CardException
    {
        byte[] fid = new byte[2];
        fid[0] = 0x00;
        fid[1] = hKod;

        return readBinaryFile(offset, len, fid);
    }

	/**
	 * Unlike the two-argument form, this does not clamp len to lastFCI. It reads the file named by
	 * fid instead of the current one.
	 */
	@Override
	public byte[] readBinaryFile(int offset, int len, byte[] fid) throws AkisException, CardException
    {
        byte[] result =null;
        boolean flag = AbstractAkisCommands.b;
        int havale = 208;
        int copyOffset = 0;
        
        if (len >= 0x8000)
        {
        	result = new byte[len];
        	// READ BINARY (B1) of the given file, offset given in a 54 tag
        	byte[] command = new byte[] { (byte)0x00, (byte)0xB1, (byte)0x00, (byte)0x00, (byte)0x04, (byte)0x54, (byte)0x02, (byte)0x00, (byte)0x00, (byte)0x0a };
        	
        	// For B1, P1-P2 carry the full file identifier.
        	command[2] = fid[0];
        	command[3] = fid[1];

        	do
        	{
        		command[7] = (byte)(offset >> 8);
        		command[8] = (byte)offset;

        		byte hv = (byte) (len > havale ? havale : len);
        		
        		hv = (byte) (flag ? len : hv);
        		command[command.length-1] = hv;
        		
            	ResponseAPDU resp = sendCommand(command);

                byte bin[] = new byte[resp.getData().length];
                
                bin= resp.getData();

        		if(len > bin.length)
        		{
        			System.arraycopy(bin, 0, result, copyOffset, bin.length);
        		}
        		if(flag || len <= bin.length)
        		{
        			System.arraycopy(bin, 0, result, copyOffset, len);
        		}

            	len -= bin.length;
                offset += bin.length;
                copyOffset += bin.length;
        	} while(len > 0);
        }
        else
        {
        	if (len > 0)
        	{
            	result = new byte[len];

                // only a short file identifier (00 xx with xx below 0x20) is accepted here
                if (fid[0] != 0x00 
        				|| (fid[1] & 0xE0) != 0) {
        			throw new RuntimeException(messages[22]);
        		}
            	
            	// READ BINARY (B0): SFI in P1 with bit 8 set, offset in P2
            	byte[] command = new byte[]{(byte)0x00, (byte)0xB0, (byte)((fid[1]|0x80) & 0xFF), (byte)(offset & 0x00FF), (byte)0x00};
            	do
            	{
                    // With an SFI in P1, only P2 holds the offset, so only the low byte of offset
                    // is sent and offsets above 255 are not reachable here.
                    command[3] = (byte)offset;

                    byte hv = (byte) (len > havale ? havale : len);
                    
                    hv = (byte) (flag ? len : hv);
                    command[command.length-1] = hv;
                    
                	ResponseAPDU resp = sendCommand(command);

                    byte bin[] = new byte[resp.getData().length];
                    
                    bin= resp.getData();

            		if(len > bin.length)
            		{
            			System.arraycopy(bin, 0, result, copyOffset, bin.length);
            		}
            		if(flag || len <= bin.length)
            		{
            			System.arraycopy(bin, 0, result, copyOffset, len);
            		}
            		
            		len -= bin.length;
                    offset += bin.length;
                    copyOffset += bin.length;

                } while(len > 0);
            }
        }
        return result;
    }
    
    @Override
    public byte[] readRecordFile(byte recNo) throws AkisException, CardException, UnsupportedVersionException
    {
        return ReadRecord(recNo, (byte) 0);
    }

    @Override
    public byte[] readRecordFile(byte recNo, byte SFI) throws AkisException, CardException, UnsupportedVersionException
    {
        return ReadRecord(recNo, SFI);
    }

    /**
     * P2 = SFI << 3 | 4 selects record recNo by absolute number in the file given by SFI. Example:
     * SFI 1 gives P2 = 0x0C, and SFI 0 means the current file. A nonzero recNo reads that one
     * record. Record 0 reads records from number 0 upward until lastFCI's file length is filled.
     */
    protected byte[] ReadRecord(byte recNo,byte SFI) throws AkisException, CardException
    {
        boolean	flag		= AbstractAkisCommands.b;
        int i			= 0;
        int len			= 0;
        byte[] result	= null;

        if (recNo != 0)
        {
            result = A_ReadRecord(recNo, (byte)((SFI << 3) | 0x04));

            if (!flag)	return result;
        }

        // read the records one after another until the file length is filled
            int	maxsize = (int)(lastFCI.getFileLength());
            
            byte[] data = new byte[maxsize];
            // Records are appended in order, so their total size must not exceed the file length
            // in lastFCI.
            while((flag && i == 0) || (len < maxsize))
            {
            	result = A_ReadRecord((byte)i++, (byte)((SFI << 3) | 0x04));
                System.arraycopy(result, 0, data, len, result.length);
                len += result.length;
            }
            
            result = data;

        return result;
    }


    /**
     * Returns a copy of the response data; the caller owns the array.
     */
    protected byte[] A_ReadRecord(byte recNo, byte P2) throws AkisException, CardException
    {
    	// READ RECORD (B2)
    	byte[] command = new byte[]{(byte)0x00, 
    								(byte)0xB2, 
									(byte)0x00, 
									(byte)0x00, 
									(byte)0x00};
        
        command[2] = recNo;
        command[3] = P2;

        ResponseAPDU ret = sendCommand(command);
        byte	   bin[] = new byte[ret.getData().length];

        System.arraycopy(ret.getData(),0,bin,0,bin.length);
        
        return bin;
    }

  	/**
  	 * Writes content from the start of the current file.
  	 */
  	@Override
  	public void updateBinaryFile(byte[] content)
  		throws AkisException, CardException, UnsupportedVersionException
  	{
  	    updateBinaryFile(content, 0);
  	}

    /**
     * Writes into the current file at offset. Empty content sends nothing. Content of 0x8000 bytes
     * or more uses D7 with the offset in a 54 tag and the data in a 53 tag, at most 190 bytes per
     * command. Shorter content uses D6 with the offset in P1-P2, at most 196 bytes per command.
     * Example: 400 bytes with D6 go out as 196, 196 and 8.
     */
    @Override
    public void updateBinaryFile(byte[] content, int offset)
    	throws AkisException, CardException, UnsupportedVersionException
	{
	    boolean		flag			= AbstractAkisCommands.b;
	    byte[]			command		= null;
	    byte[] cmd         = null;

	    int totalBytes = content.length;
	    
	    int writeOffset	= 0;
	    
	    if (totalBytes >= 0x8000)
	    {
	    	// UPDATE BINARY (D7): offset in a 54 tag, data in a 53 tag
		    command = new byte[]{	(byte)0x00, (byte)0xD7,
		                             (byte)0x00, (byte)0x00, (byte)0x00,
		                             (byte)0x54, (byte)0x02, (byte)0x00,
		                             (byte)0x00, (byte)0x53, (byte)0x00   };
		    
	        do
	        {
	            command[7] = (byte)(offset >> 8);
	            command[8] = (byte)offset;

	            int toWriteBytes = totalBytes > 190 ? 190: totalBytes;
	            if (flag) toWriteBytes = totalBytes;
	            command[0xA] = (byte) toWriteBytes;
	            command[4] =(byte)(toWriteBytes + command.length);
	            
	            cmd = new byte[((byte)command.length + toWriteBytes)];
	            
	            System.arraycopy(command, 0, cmd, 0, command.length);
	            System.arraycopy(content, writeOffset, cmd, command.length, toWriteBytes);
	
	            sendCommand(cmd);
	
	            // The source position, the remaining count and the card offset advance together,
	            // so each chunk continues where the last one ended.
	            writeOffset += toWriteBytes;
	            totalBytes  -= toWriteBytes;
	            offset += toWriteBytes;
	            
	        } while (totalBytes > 0);
	    }
	    else if (totalBytes > 0)
	    {
	        // UPDATE BINARY (D6) with the offset in P1-P2
	        command = new byte[]{(byte)0x00, 
	        					(byte)0xD6, 
	        					(byte)0x00, 
	        					(byte)0x00, 
	        					(byte)0x00};

	        do
	        {
	            command[2] = (byte)((offset & 0xFF00) >> 8);
	            command[3] = (byte)((byte)offset & 0x00FF);

	            int toWriteBytes = totalBytes > 196 ? 196: totalBytes;
	            if (flag) toWriteBytes = totalBytes;
	            command[command.length-1] = (byte) toWriteBytes;
                    
                cmd = new byte[command.length + toWriteBytes];

                System.arraycopy(command, 0, cmd, 0, command.length);
                System.arraycopy(content, writeOffset, cmd, command.length, toWriteBytes);

                sendCommand(cmd);                

                writeOffset += toWriteBytes;
	            totalBytes  -= toWriteBytes;
                offset      += toWriteBytes;
            } while (totalBytes > 0);
	    }
	}

    
    /**
     * Identifier 00 hKod, as in the matching readBinaryFile.
     */
    @Override
    public void updateBinaryFile(byte[] content, int offset, byte hKod) throws AkisException, CardException, UnsupportedVersionException
    {
        byte[] fid = new byte[2];
        fid[0] = 0x00;
        fid[1] = hKod;

        updateBinaryFile(content, offset, fid);
    }

}
