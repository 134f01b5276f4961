package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * PIN is a class that represents a SDO of type PIN. It is used to generate
 * create or update pin APDU's.
 */
public class PIN {
	public SDOHeader header; /*		PIN SDO header is kept here*/	
	byte minLen=4, maxLen=16; /*	Minimum and Maximum lengths of the pin are kept here*/
	byte[] pin=null, pen=null;/*	Current and New PIN is kept here*/
	
	/**
	* This constructs a new PIN object with empty fields.*/
    public PIN()
    {/*	PIN constructor, initializes the class	*/
        header = new SDOHeader();
    }/*	PIN constructor ends			*/

    /**
    * Constructs a new PIN object with the supplied parameters
    *
    * @param header headers of the SDO,consists of information about the access condition to the SDO etc.
    * @param minPinLen minimum length of the pin
    * @param maxPinLen maximum length of the pin
    * @param pin current pin
    * @param pen new pin
    * @throws RuntimeException If pin is null, or pin length is bigger than 16, or pen length is bigger than 32
    * */
   public PIN(SDOHeader header, byte minPinLen, byte maxPinLen, byte[] pin, byte[] pen)
    {/*	PIN constructor, initializes the class			*/
        this.header = header;	this.minLen=minPinLen;	this.maxLen=maxPinLen;
        if ( pin==null ) throw new RuntimeException(PIN.messages[3]);
        if ( pin.length>16 || (pen != null && pen.length> 32) ) throw new RuntimeException(PIN.messages[4]);
        this.pin = pin; this.pen=pen;
    }/*	PIN constructor ends				*/
	
	/**
	* Returns a byte array that includes create APDU data. 
	* The byte array consists of the data of an apdu which creates a SDO of type PIN
	*
	* @param op true to write the header values, false to build a 0x4D header list holding only tags and lengths
	* @return the create pin apdu's byte stream 
	* @throws RuntimeException If access conditions are null, or pin is null, or the config parameters are undefined
	* */
	public byte[] CreateSDOHeaderList(boolean op)
	{ /*	Creates the APDU and returns it to the calling procedure. Apdu is created with respect to the input parameter	*/
		int i=0;
		byte[] t = new byte[256];	byte offset=0;
		if (header.access==null || pin == null) throw new RuntimeException(PIN.messages[2]);
		if (header.maxTryCount==-1 || this.maxLen==-1 || this.minLen==-1) throw new RuntimeException(PIN.messages[1]);
		
		if(!op){ /*	A header list is wrapped in a 0x4D object	*/
			t[i++]=(byte)0x4D;		t[i++]=(byte)0x00;
		}/*	End of if !op	*/			
		t[i++]=(byte)0xBF;	t[i++]=(byte)0x81;	t[i++]=header.keyID;  	t[i++]=(byte)0x00;
		t[i++]=(byte)0xA0;	offset=(byte)i; 	t[i++]=(byte)0x00;		
		
		if (header.name!=null){
			t[i++]=(byte)0x84;	t[i++]=(byte)header.name.length;
			if (op==true) { /*	The name itself is only written when values are requested, a header list only needs its length	*/
				System.arraycopy(header.name,0,t,i,header.name.length); i+=header.name.length;}
		}
		/* HEADEROPTIONAL ELEMENTS CONTD.	*/
		t[i++]=(byte)0x9A;		t[i++]=(byte)0x01;
		if (op==true) t[i++]=(byte)header.maxTryCount;/*	The value is only written when values are requested	*/
		if (header.maxUsageCount!=-1){
			t[i++]=(byte)0x9C;		t[i++]=(byte)0x02;
			if (op==true){
				t[i++]=(byte)(header.maxUsageCount>>8);
				t[i++]=(byte)header.maxUsageCount;		}/*	endif op==true	*/
		}/*	endif maxUsageCount!=-1	*/
		if (header.len!=-1){
			t[i++]=(byte)0x80;		t[i++]=(byte)0x02;
			if (op==true)	{
				t[i++]=(byte)(header.len>>8);
				t[i++]=(byte)header.len;		}/*	endif op==true	*/
		}/*	end if header.len!=-1	*/

		t[i++]=(byte)0xA1; /*	PIN access conditions may be sent as direct ACByte or a BER_TLV	*/
		if (op==true){
			t[i++]=(byte)header.access.toByteArray().length;
			System.arraycopy(header.access.toByteArray(),0,t,i,header.access.toByteArray().length);
			i+=header.access.toByteArray().length;	
		} else if (header.access.toByteArray().length==5){
			t[i++]=(byte)0x02;	t[i++]=header.access.toByteArray()[0];	t[i++]=(byte)0x03;	
		} else {
			t[i++]=(byte)0x04;	t[i++]=(byte)0xCB;	t[i++]=(byte)0x03;
			t[i++]=(byte)0xCC;	t[i++]=(byte)0x03;
		}/*	endif op==true	*/
			
		if (header.berTLVInfo!=null){
			t[i++]=(byte)0xA5; t[i++]=(byte)header.berTLVInfo.length;
			if (op==true)
			{	System.arraycopy(header.berTLVInfo,0,t,i,header.berTLVInfo.length);
				i+=header.berTLVInfo.length;}
		} /*	end if header.berTLVInfo!=null	*/
		if (header.info!=null){
			t[i++]=(byte)0x85; t[i++]=(byte)header.info.length; /* IF INFO NOT NULL ADD IT TO THE COMMAND ALSO */
			if (op==true)
			{	System.arraycopy(header.info,0,t,i,header.info.length);		i+=header.info.length;}
		} /*	end if header.info!=null	*/
		t[offset]=(byte)(i-offset-1); /*	Point the offset byte to write the size of the data to be sent	*/
			
		/*	Complete the other fields of the command	*/	
		if (op==false){ /*	Concatenate 7F41 object to the pin objects	*/	
			t[i++]=(byte)0x7f; t[i++]=0x41;
			offset=(byte)i;t[i++]=(byte)0x00;
			t[i++]=(byte)0x80; t[i++]=(byte)0x01;
			t[i++]=(byte)0x81; t[i++]=(byte)0x01;
			t[i++]=(byte)0x82; t[i++]=(byte)pin.length;
			if (pen!=null){
				t[i++]=(byte)0xc0; t[i++]=(byte)pen.length;
			}/*	end if pen!=null	*/
			t[1]=(byte)(i-2);	/*	Fix the size of the BF81 object	*/
			t[5]=(byte)(t[1]-4);	/*	Write size of the pin object	*/
			t[offset]=(byte)(i-offset-1); /*	Write the size of 7F41 object	*/
		} else t[3]=(byte)(i-4);	/*	If there is only one object to be created, fix the size of that object	*/
		
		byte[] newT=new byte[i];
		System.arraycopy(t,0,newT,0,i);
		return newT;
	} /*	End of CommandList	*/
	
	public byte[] SDOUpdate()
	{ /*	Creates the APDU for updating the PIN object and returns it to the calling procedure.*/
		int i=0;	byte[] t = new byte[512];	
		t[i++]=(byte)0xBF; t[i++]=(byte)0x81;
		t[i++]=header.keyID;t[i++]=(byte)0x00;
		t[i++]=(byte)0x7F; t[i++]=(byte)0x41;
		t[i++]=(byte)0x00;t[i++]=(byte)0x80;t[i++]=(byte)0x01;t[i++]=maxLen;
		t[i++]=(byte)0x81;t[i++]=(byte)0x01; t[i++]=minLen;
		t[i++]=(byte)0x82;t[i++]=(byte)pin.length;
		System.arraycopy(pin,0,t,i,pin.length);	i+=pin.length;
		if (pen!=null){
			t[i++]=(byte)0xc0; t[i++]=(byte)pen.length;	
			System.arraycopy(pen,0,t,i,pen.length);	i+=(byte)pen.length;}
		t[6]=(byte)(i-7);	t[3]=(byte)(i-4);	byte[] newT=new byte[i];
		System.arraycopy(t,0,newT,0,i);	return newT;
	} /*	End of SDOUpdate() for PIN	*/
	
	public void CreateKeyFromSDO(byte[] sdo)
	{ /*	Create PIN Object from SDO taken from card	*/
        if ( sdo[0] != (byte) 0xBF || sdo[1] != (byte) 0x81) throw new RuntimeException(PIN.messages[0]);

		// Get the information about the object from SDO
		int i = 4;
		if ( sdo[i] == (byte)0xA0 ){
            header.CreateHeaderFromSDO(sdo); return;}
		if ( sdo[i+1] != 0x41) return;	i+=3;
		if ( sdo[i] == (byte)0x80 ) {
			maxLen=sdo[i+2]; i+=sdo[i+1]+2;   }
		if ( sdo[i] == (byte)0x81 ){
			minLen=sdo[i+2];	i+=sdo[i+1];    }
		return;
	}/*	End of CreateKeyFromSDO	*/
	
	public static byte[] UpdatePIN(byte pinNo, byte[] newPIN) {
	/*	This function creates the data for a PIN update command*/
		byte[] t = {(byte)0xBF,(byte)0x81,pinNo,(byte)0x00,(byte)0x7F,(byte)0x41,(byte)0x00,(byte)0x82,(byte)0x00};
		byte[] newT = new byte[t.length+newPIN.length];
		System.arraycopy(t,0,newT,0,t.length);
		System.arraycopy(newPIN,0,newT,t.length,newPIN.length);
		newT[8]=(byte)newPIN.length;	newT[6]=(byte)(newPIN.length+2);	newT[3]=(byte)(newPIN.length+5);
		return(newT);
	}

    private static final String[] messages;
    static
    {
        String[] decoded = new String[5];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        decoded[4] = decode("");
        messages = decoded;
    }

    /* Undoes the cyclic XOR key applied to the message strings */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 0x5a;
                break;

            case 1:
                key = 0x47;
                break;

            case 2:
                key = 0x7a;
                break;

            case 3:
                key = 0x6b;
                break;

            default:
                key = 0x65;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
