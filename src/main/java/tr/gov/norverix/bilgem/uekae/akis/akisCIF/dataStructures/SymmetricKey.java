/*
 * Builds the byte sequences for a symmetric-key secure data object, tags and lengths in a
 * tag-length-value layout, from an SDOHeader plus either one key with a KeyType or a 16-byte
 * MAC/encryption key pair. The pair constructor goes with CreateSDOHeaderList(KeyType, boolean)
 * and SDOUpdate(int); the single-key constructor goes with CreateSDOHeaderList(boolean) and
 * SDOUpdate(). Each builder fills a fixed scratch buffer, patches length bytes once the content is
 * known, and returns a copy trimmed to the bytes written. Errors are reported as RuntimeExceptions
 * whose text comes from the messages table.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class SymmetricKey {
	/**
	 * Supplies keyID, name, access, counters, len and info fields; -1 in maxTryCount,
	 * maxUsageCount or len marks a value as unset.
	 */
	public SDOHeader header;

	/**
	 * Set only by the pair constructor; both builders for the pair path throw or fail while these
	 * are null.
	 */
	private byte[] macKey;
	private byte[] encKey;
	
	
	/**
	 * Set only by the single-key constructor, together with type.
	 */
	public byte[] key;
	public KeyType type;

	
	/**
	 * Leaves both key paths unset, so every builder fails on this object until the public fields
	 * are filled in.
	 */
	public SymmetricKey()
	{
		this.header=new SDOHeader();
		this.key=null;
		this.type=null;
		this.macKey=null;
		this.encKey=null;
		
	}
	
	/**
	 * Both keys must be non-null and exactly 16 bytes long; key and type stay null, so the
	 * single-key builders cannot be used on this object.
	 */
	public SymmetricKey(SDOHeader mHdr, byte[] kmac, byte[] kenc)
	{
		this.header=mHdr;
		if(kmac==null || kenc==null)
			throw new RuntimeException(messages[5]);
		if(kmac.length!=16 || kenc.length!=16)
			throw new RuntimeException(messages[4]);
		
		this.macKey=kmac;
		this.encKey=kenc;
	}
	
	
	/**
	 * Length checks apply only to 3DES (16 bytes) and AES (16, 24 or 32 bytes); any other type is
	 * stored without a length check.
	 */
	public SymmetricKey(SDOHeader mHdr, byte[] key, KeyType type)
	{
		    if(mHdr==null)
	       		 throw new RuntimeException(messages[2]);

		 	if(key==null)
		 		throw new RuntimeException(messages[0]);
		 	
			if(type == KeyType.SYMMETRIC_3DES && key.length != 16)
				throw new RuntimeException(messages[1]);
			if(type == KeyType.SYMMETRIC_AES && ((key.length != 16)
										    &&(key.length != 24)
									        &&(key.length != 32)))
				throw new RuntimeException(messages[3]);

            this.header=mHdr;
            this.type=type;
            this.key=key;

	}
	/**
	 * With Op true it writes the full entries with values; with Op false it writes tags and
	 * lengths only, wrapped in an outer 0x4D entry and followed by a key-value template. Only
	 * KeyType.SYMMETRIC is accepted.
	 */
	public byte[] CreateSDOHeaderList(KeyType keyType, boolean Op)
	{
		int i=0;
		int len_pos_begin=0;
		byte[] tmp=new byte[256];
		
        // Both keys are checked even with Op false, since the template writes their lengths.
        if(this.encKey==null || this.macKey==null)
       		 throw new RuntimeException(messages[8]);
        if(header.access==null)
       		 throw new RuntimeException(messages[8]);
        if(header.maxTryCount==-1)
       		 throw new RuntimeException(messages[7]);
        
		 // The outer 0x4D entry shifts every later offset by two bytes, which the final length
		 // patches depend on.
		 if(!Op)
		 {
	        tmp[i++]=0x4D;  // header
	        tmp[i++]=0; //headerLen

	     }

		 if(keyType == KeyType.SYMMETRIC)
		 {
		        tmp[i++]= (byte)(0xBF);  // typeSDO
		        tmp[i++]= (byte)(0x8A);  // tag
		 }
		 else
			 throw new RuntimeException(messages[6]);

		tmp[i++]=header.keyID;                                            // keyID
        tmp[i++]=0x00;                                            // keyIDLen
        tmp[i++]=(byte)0xA0;                                        //STags.ACCESS	        
        // The position of the access-group length byte is kept so it can be filled in once every
        // entry inside that group has been written.
        len_pos_begin=i;
        tmp[i++]=0; //lenAccess

		if(header.name!=null)
		{
			tmp[i++]=(byte)0x84;        //SDOTags.DFNAME
			tmp[i++]=(byte) header.name.length;

	        // Without Op only the tag and declared length of the name are written, not its bytes.
	        if(Op)
			{
	        	System.arraycopy(this.header.name, 0, tmp, i, header.name.length);
				i += header.name.length;
			}
		}                                                                          
        // -(byte)0x66 is -102, which is stored as the byte 0x9A.
        tmp[i++]=-(byte)0x66;                                                   //SDOTags.UNBLOCK (try count tag)
        tmp[i++]=(byte)0x01;                                                    // tag len
        // maxTryCount is checked as set even when Op is false, though only Op true writes its
        // value.
        if(Op)
            tmp[i++]=new Integer(header.maxTryCount).byteValue();                 // tag val

        // The usage count is written as two bytes, high then low, so values above 0xFFFF lose
        // their upper bits.
        if(header.maxUsageCount!=-1)
        {
            tmp[i++]=(byte)(0x9C);       //SDOTags.MUSAGE
            tmp[i++]=(byte)0x02;         // tag len

            if(Op)
    		{
            	tmp[i++]=(byte) (header.maxUsageCount >> 8);                         // tag val
    	        tmp[i++]=(byte) (header.maxUsageCount & 0xFF);                       // tag val
    		}
        }
        if(header.len!=-1)
        {
            tmp[i++]=(byte)(0x80);       //SDOTags.LEN
            tmp[i++]=(byte)0x02;         // tag len

            if(Op)
    		{
    	        tmp[i++]=(byte) (header.len>> 8);                                  // tag val
    	        tmp[i++]=(byte) (header.len & 0xFF);                                // tag val
    		}
        }
        tmp[i++]=(byte)(0xA1);                               //STags.KEYPERM	
        if(Op)
		{
	    	int keyPermLen=header.access.toByteArray().length;  // keyperm len
	    	tmp[i++]= (byte)keyPermLen;                                                             // keyperm len
	        System.arraycopy(header.access.toByteArray(), 0, tmp, i, keyPermLen);    // keyperm value                  
	        i+=keyPermLen;
		}
        else
     	{
        	// Without Op, the permission entry is one of two fixed byte sequences, chosen by
        	// whether the access bytes are exactly five long.
        	if(header.access.toByteArray().length ==5)
	        {
	        	tmp[i++]=(byte)(0x02);        	
		    	tmp[i++]= header.access.toByteArray()[0]; 	
		        tmp[i++]=(byte)(0x03);
	        } 	
        	else
        	{
            	tmp[i++]=(byte)(0x04);              			                             
            	tmp[i++]=(byte)(0xCB);        	
                tmp[i++]=(byte)(0x03);
            	tmp[i++]=(byte)(0xCC);
            	tmp[i++]=(byte)(0x03);
        	}
        	

     	}
		
        if(header.berTLVInfo!=null)
        {
        	tmp[i++]=(byte)0xA5;  //SDOTags.INFO                
            tmp[i++]=(byte)header.berTLVInfo.length;                             // tag len 
            if(Op)
    		{            
                System.arraycopy(header.berTLVInfo, 0, tmp, i, header.berTLVInfo.length);    // tag val                
                i+=header.berTLVInfo.length;
    		}
        }      

        if(header.info!=null)
        {
        	tmp[i++]=(byte)0x85;  //SDOTags.INFO                
            tmp[i++]=(byte)header.info.length;                             // tag len                               
            if(Op)
    		{
                System.arraycopy(header.info, 0, tmp, i, header.info.length);                 
                i+=header.info.length;
    		}
        }    
		        
		// Example: with Op true, no optional fields and 5 access bytes, the group starts at index
		// 5 and ends at 16, giving 16-5-1 = 10.
		tmp[len_pos_begin]=(byte)(i-len_pos_begin-1);
        // The writes so far must fit in the 256-byte buffer; longer names or info overflow it with
        // an ArrayIndexOutOfBoundsException.
        if(!Op)
        {
	        tmp[i++]=(byte)0xA2;        //SDOTags.SDOKEYVAL
	        tmp[i++]=(byte)4;         // tag len
	        tmp[i++]=(byte)0x91;
            tmp[i++]=(byte) encKey.length;
	        tmp[i++]=(byte)0x90;        
            tmp[i++]=(byte) macKey.length;
            // Index 1 gets the length of everything after the 0x4D entry's tag and length bytes.
            tmp[1]=(byte)(i-2);
	        // Index 5 gets the length of everything after it, which is the outer length minus the
	        // four bytes before it.
	        tmp[4+1]=(byte)(tmp[1]-4);
	     }
        else
        	tmp[2+1]=(byte)(i-4);

		byte[] p=new byte[i];
		System.arraycopy(tmp, 0, p, 0, i);
		return p;        
	}

	/**
	 * Same layout as the pair overload, but the object tag comes from type (0x8B for 3DES, 0x8A
	 * for AES), no try-count entry is written, and the template lists only the single key's
	 * length.
	 */
	public byte[] CreateSDOHeaderList(boolean Op)
	{
		int i=0;
		int len_pos_begin=0;
		byte[] tmp=new byte[256];
		
        // maxTryCount must still be set here, although this overload writes no try-count entry.
        if(header.access==null)
       		 throw new RuntimeException(messages[10]);
        if(header.maxTryCount==-1)
       		 throw new RuntimeException(messages[9]);
        
		 if(!Op)
		 {
	        tmp[i++]=0x4D;  // header
	        tmp[i++]=0; //headerLen

	     }

		 if(type == KeyType.SYMMETRIC_3DES)
		 {
		        tmp[i++]=(byte)(0xBF);  // typeSDO
		        tmp[i++]=(byte)(0x8B);  // tag
		 }
		 else if(type == KeyType.SYMMETRIC_AES)
		 {
		        tmp[i++]=(byte)(0xBF);  // typeSDO
		        tmp[i++]=(byte)(0x8A);  // tag
		 }
		 else
			 throw new RuntimeException(messages[11]);

		tmp[i++]=header.keyID;                                            // keyID
        tmp[i++]=0x00;                                            // keyIDLen
        tmp[i++]=(byte)0xA0;                                        //SDOTags.ACCESS	        
        len_pos_begin=i;
        tmp[i++]=0; //lenAccess

		if(header.name!=null)
		{
			tmp[i++]=(byte)0x84;        //SDOTags.DFNAME
			tmp[i++]=(byte) header.name.length;

	        if(Op)
			{
	        	System.arraycopy(this.header.name, 0, tmp, i, header.name.length);
				i += header.name.length;
			}
		}                                                                          

        if(header.maxUsageCount!=-1)
        {
            tmp[i++]=(byte)(0x9C);       //SDOTags.MUSAGE
            tmp[i++]=(byte)0x02;         // tag len

            if(Op)
    		{
            	tmp[i++]=(byte) (header.maxUsageCount >> 8);                         // tag val
    	        tmp[i++]=(byte) (header.maxUsageCount & 0xFF);                       // tag val
    		}
        }
        if(header.len!=-1)
        {
            tmp[i++]=(byte)(0x80);       //SDOTags.LEN
            tmp[i++]=(byte)0x02;         // tag len

            if(Op)
    		{
    	        tmp[i++]=(byte) (header.len>> 8);                                  // tag val
    	        tmp[i++]=(byte) (header.len & 0xFF);                                // tag val
    		}
        }
        tmp[i++]=(byte)(0xA1);                               //SDOTags.KEYPERM	
        if(Op)
		{
	    	int keyPermLen=header.access.toByteArray().length;  // keyperm len
	    	tmp[i++]= (byte)keyPermLen;                                                             // keyperm len
	        System.arraycopy(header.access.toByteArray(), 0, tmp, i, keyPermLen);    // keyperm value                  
	        i+=keyPermLen;
		}
        else
     	{
        	if(header.access.toByteArray().length ==5)
	        {
	        	tmp[i++]=(byte)(0x02);        	
		    	tmp[i++]= header.access.toByteArray()[0]; 	
		        tmp[i++]=(byte)(0x03);
	        } 	
        	else
        	{
            	tmp[i++]=(byte)(0x04);              			                             
            	tmp[i++]=(byte)(0xCB);        	
                tmp[i++]=(byte)(0x03);
            	tmp[i++]=(byte)(0xCC);
            	tmp[i++]=(byte)(0x03);
        	}
        	

     	}
		
        if(header.berTLVInfo!=null)
        {
        	tmp[i++]=(byte)0xA5;  //SDOTags.INFO                
            tmp[i++]=(byte)header.berTLVInfo.length;                             // tag len 
            if(Op)
    		{            
                System.arraycopy(header.berTLVInfo, 0, tmp, i, header.berTLVInfo.length);    // tag val                
                i+=header.berTLVInfo.length;
    		}
        }      

        if(header.info!=null)
        {
        	tmp[i++]=(byte)0x85;  //SDOTags.INFO                
            tmp[i++]=(byte)header.info.length;                             // tag len                               
            if(Op)
    		{
                System.arraycopy(header.info, 0, tmp, i, header.info.length);                 
                i+=header.info.length;
    		}
        }    
		        
		// Same patching rule as the pair overload: the group length excludes its own length byte.
		tmp[len_pos_begin]=(byte)(i-len_pos_begin-1);
        if(!Op)
        {
	        tmp[i++]=(byte)0xA2;        //SDOTags.SDOKEYVAL
	        // The key-value template here holds one tag-length pair, so its declared length is 2
	        // rather than 4.
	        tmp[i++]=(byte)2;         // tag len
	        tmp[i++]=(byte)0x91;
            tmp[i++]=(byte) key.length;
            tmp[1]=(byte)(i-2);
	        tmp[4+1]=(byte)(tmp[1]-4);
	     }
        else
        	tmp[2+1]=(byte)(i-4);

		byte[] p=new byte[i];
		System.arraycopy(tmp, 0, p, 0, i);
		return p;        
	}
	
	
	
	/**
	 * Produces the key value itself for the single-key path; any type other than 3DES gets the
	 * 0x8A tag, including a null type.
	 */
	public byte[] SDOUpdate() 
	{
		int i = 0;
		byte[] b=new byte[512];

		 b[i++]=(byte)(0xBF);  // typeSDO
		 if(type == KeyType.SYMMETRIC_3DES)
		 {
		        b[i++]=(byte)(0x8B);  // tag
		 }
		 else
		 {
		        b[i++]=(byte)(0x8A);  // tag
		 }

		b[i++]=(byte)(header.keyID&0xFF);                                            // keyID
        b[i++]=0x00;                                            // keyIDLen
        b[i++]=(byte)0xA2;                                        //SDOTags.SDOKEYVAL	        
        // Filled after the key is copied, as are the keyIDLen byte at index 3 and this byte at
        // index 5.
        b[i++]=0;                                        // value len	        

	    b[i++]=(byte)0x91;
        b[i++]=(byte) key.length;             // tag len            
        System.arraycopy(key, 0, b, i, key.length);         // tag val
        i+=key.length;
        
        // Example: a 16-byte key ends at i = 24, so index 5 gets 18 and index 3 gets 20.
        b[4+1]=(byte)(i-6); //SAM value len
        b[2+1]=(byte)(i-4); //SDOUpdate len
        
           
        
		byte[] p=new byte[i];
		System.arraycopy(b, 0, p, 0, i);

		return p;        	
	}
	
	
	// tag is the signed byte value of 0x90 (MAC key) or 0x91 (encryption key)
	public byte[] SDOUpdate(int tag) 
	{
		// Writes at most one of the two keys per call; a tag matching neither leaves only the
		// six-byte frame, with index 5 set to 0 and index 3 to 2.
		int i = 0;
		byte[] b=new byte[512];

		 b[i++]=(byte)(0xBF);  // typeSDO
		 b[i++]=(byte)(0x8A);  // tag
		 
		 b[i++]=(byte)(header.keyID&0xFF);                                            // keyID
     b[i++]=0x00;                                            // keyIDLen
     b[i++]=(byte)0xA2;                                        //SDOTags.SDOKEYVAL	        
     b[i++]=0;                                        // value len	        

 		// Comparison is against the signed byte value, so callers must pass -112 here, not 144.
 		if(tag==(byte)0x90)
 		{
 			b[i++]=(byte)0x90;
 	        b[i++]=(byte) macKey.length;             // tag len            
 	        System.arraycopy(macKey, 0, b, i, macKey.length);         // tag val
 	        i+=macKey.length;
 		}
    		
         if(tag==(byte)0x91)
         {
     		b[i++]=(byte)0x91;
 	        b[i++]=(byte) encKey.length;             // tag len            
 	        System.arraycopy(encKey, 0, b, i, encKey.length);         // tag val
 	        i+=encKey.length;
         }
        
        b[4+1]=(byte)(i-6); //SAM value len
        b[2+1]=(byte)(i-4); //SDOUpdate len
        
           
        
		byte[] p=new byte[i];
		System.arraycopy(b, 0, p, 0, i);

		return p;        	
	}
	
	
	/**
	 * XORs each character with a key that repeats every five positions and returns the interned
	 * result.
	 */
	private static String decode(String s) {
		char[] e = s.toCharArray();
		for (int i = 0; i < e.length; i++) {
			int k = 0;
			switch (i % 5) {
				case 0: k = 28; break;
				case 1: k = 20; break;
				case 2: k = 27; break;
				case 3: k = 57; break;
				default: k = 46; break;
			}
			e[i] ^= k;
		}
		return (new String(e)).intern();
	}

	/**
	 * Indexed directly by the constructors and builders to pick their exception text.
	 */
	private static final String[] messages = { 
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode(""),
};

}
