/*
 * Extends the SDO header with effective date, expiration date and usage OID fields, set directly
 * by a constructor or filled by CreateHeaderFromSDO from a tag-length-value byte array. Parsing
 * picks a key type from byte 1, checks byte 4, takes the key ID from byte 2, then walks tagged
 * items from offset 6, throwing exceptions with the messages decoded at class load.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class SDOHeaderGezgin extends SDOHeader {
	public byte[] effectiveDate = null;
	public byte[] expirationDate = null;
	public byte[] usageOID = null;
	
	// Encoded exception messages, decoded once at class load
	private static final String[] MESSAGES = { decode(""), decode("") };
	
	/**
	 * Each character is XORed with a key chosen by its index modulo 5, so the key sequence repeats
	 * every five characters; the result is interned.
	 */
	private static String decode(String encoded)
	{
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int key;
			switch (i % 5)
			{
			case 0:
				key = 76;
				break;
			case 1:
				key = 83;
				break;
			case 2:
				key = 5;
				break;
			case 3:
				key = 2;
				break;
			default:
				key = 124;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	/**
	 * Constructor.
	 */
	public SDOHeaderGezgin()
	{
		super();
	}
	
	/**
	 * Header Constructor.
	 **/
	public SDOHeaderGezgin(byte aKeyID,
							byte[] aName,
							int aMaxTryCount,
							int aMaxUsageCount,
							int anNonRepFlag,
							int aLen,
							ARR aAccess,
							byte[] aBERTLVInfo2,
							byte[] aBERTLVInfo1) 
	{
		super(aKeyID, aName, aMaxTryCount, aMaxUsageCount, anNonRepFlag, aLen, aAccess, aBERTLVInfo2, aBERTLVInfo1);
	}
	
	/**
	 * Fields this form of header does not carry are set to -1 or null; only the ID, name, dates
	 * and usage OID take given values.
	 */
	public SDOHeaderGezgin(byte aKeyID, byte[] aName, byte[] aEffectiveDate, byte[] aExpirationDate, byte[] aUsageOID) {
		super();
		this.keyID          = aKeyID;
		this.name           = aName;
		this.maxTryCount    = -1;
		this.maxUsageCount  = -1;
		this.nonRepFlag     = -1;
		this.len            = -1;
		this.access         = null;
		this.berTLVInfo = null;
		this.info = null;
		this.effectiveDate  = aEffectiveDate;
		this.expirationDate = aExpirationDate;
		this.usageOID       = aUsageOID;
	}
	
	/**
	 * SDO dosyasindan SDO Header olusturur...
	 **/
	@Override
	public void CreateHeaderFromSDO(byte[] temp)
	{	
                KeyType keyType;
                // Byte 1 selects the key type; any value other than the five listed throws with
                // the first message.
                if(temp[1] == (byte)0x90)
                        keyType = KeyType.PRIVATE_RSA;
                else if(temp[1] == (byte)0xA0)
                        keyType = KeyType.PUBLIC_RSA;
                else if(temp[1] == (byte)0x91)
                        keyType = KeyType.PRIVATE_ECC;
                else if(temp[1] == (byte)0xA1)
                        keyType = KeyType.PUBLIC_ECC;
                else if(temp[1] == (byte)0x92)
                        keyType = KeyType.PRIVATE_DH;
                else
                        throw new RuntimeException(MESSAGES[0]);
                
                
		if(temp[4]!=(byte)0xA0)
			throw new RuntimeException(MESSAGES[1]);
		
		keyID = temp[2];
		// Items start at offset 6, each as a one-byte tag, one length byte and that many value
		// bytes.
		int offset = 6;
		while(offset < temp.length) 
		{
			switch(temp[offset])
			{
			case 0x5F:
				// first byte of the two-byte date tags 5F24 and 5F25
				offset++;
				continue;
			case 0x06:
				// The usage OID and both dates are kept only for public RSA or ECC keys; for other
				// types the item is just stepped over.
				if(keyType == KeyType.PUBLIC_ECC || keyType == KeyType.PUBLIC_RSA) {
					try
					{	
						usageOID = new byte[temp[offset+1]];
						System.arraycopy(temp , offset + 2, usageOID, 0, temp[offset+1]);
					}
					catch(RuntimeException ex){
						throw ex;
					}
				}
				break;
			case 0x24:
				if(keyType == KeyType.PUBLIC_ECC || keyType == KeyType.PUBLIC_RSA) {
					try
					{	
						expirationDate = new byte[temp[offset+1]];
						System.arraycopy(temp , offset + 2, expirationDate, 0, temp[offset+1]);
					}
					catch(RuntimeException ex){
						throw ex;
					}
				}
				break;
			case 0x25:
				if(keyType == KeyType.PUBLIC_ECC || keyType == KeyType.PUBLIC_RSA) {
					try
					{	
						effectiveDate = new byte[temp[offset+1]];
						System.arraycopy(temp , offset + 2, effectiveDate, 0, temp[offset+1]);
					}
					catch(RuntimeException ex){
						throw ex;
					}
				}
				break;
			case (byte)0x84:
				try
				{	
					name = new byte[temp[offset+1]];
					System.arraycopy(temp , offset + 2, name, 0, temp[offset+1]);
				}
				catch(RuntimeException ex){
					throw ex;
				}
				break;
			}
			// Skips tag, length byte and value, reading the length as unsigned, so a length of
			// 0x10 advances offset by 18.
			offset += (temp[offset+1] & 0xFF) + 2;
		}
	}
	
}
