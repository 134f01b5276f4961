/*
 * Defines the integer tag numbers that mark each field of card data records, grouped by record
 * kind: file records, keys, key headers, DH, RSA and ECC keys, cardholder data, symmetric keys and
 * PINs. Each value is a plain int, so one-byte and two-byte tags share one type. Several groups
 * reuse the same number, so a tag identifies a field only within the group its reader expects.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Holds only static constants and keeps no state.
 */
public class Tags 
{

	// TFile Record
	public static final int HeaderList        = 0x4D;
	public static final int Key               = 0xBF;

	// AKIS Keys
	public static final int SymmKey           = 0x8A;
	/**
	 * Same value as SymmKey, so a check against either name matches the same byte.
	 */
	public static final int SymmKeyAES        = 0x8A; // 138
	public static final int SymmKey3DES       = 0x8B; // 139
	/**
	 * Private and public asymmetric tags sit 0x10 apart (0x90 and 0xA0), and the ECC pair keeps
	 * that spacing (0x91 and 0xA1).
	 */
	public static final int AsymmPriKey       = 0x90; // 144
	public static final int AsymmPubKey       = 0xA0; // 160
	public static final int AsymmPriKeyECC    = 0x91; // 145
	public static final int AsymmPubKeyECC    = 0xA1; // 161
	public static final int PinObj            = 0x81;
	/**
	 * Equal to AsymmPubKey, so the two can be told apart only by where in a record the tag is
	 * read.
	 */
	public static final int KeyHeader         = 0xA0;

	// KeyHeader Definition
	public static final int ObjName           = 0x84;
	/**
	 * The four counters take consecutive values 0x9A to 0x9D, and NonRepFlag follows at 0x9E.
	 */
	public static final int MaxTryCount		  = 0x9A;              
	public static final int RemTryCount		  = 0x9B;             
	public static final int MaxUsageCount	  = 0x9C;           
	public static final int RemUsageCount	  = 0x9D;                    
	public static final int NonRepFlag		  = 0x9E;       
	public static final int ObjLen			  = 0x80;
	/**
	 * Shares 0xA1 with AsymmPubKeyECC.
	 */
	public static final int Access           = 0xA1;
	public static final int ContactAccess     = 0xCB;  // 203
	public static final int ContactlessAccess = 0xCC;  // 204
	public static final int BerTLVInfo        = 0xA5;
	public static final int Info              = 0x85;
	public static final int PriKeyDH          = 0x92;
	public static final int PubKeyDH          = 0xA2;
	/**
	 * The two date tags need two bytes, and their high byte 0x5F equals CHTag.
	 */
	public static final int EffectiveDate     = 0x5F25;
	public static final int ExpirationDate    = 0x5F24;
	public static final int UsageOID          = 0x06;
	
	// DH Key Definition
    public static final int DHPrvKey		  = 0x48;              
    public static final int DHPubKey		  = 0x49;              
    
    /**
     * These coincide with Info (0x85), ObjName (0x84) and PinObj (0x81).
     */
    public static final int DHpri			  = 0x85;
    public static final int DHpub			  = 0x84;
    public static final int DHmodulus		  = 0x81;
	
    // Private Key Definition
    public static final int PrivateKeyIndicator	= 0x7F;
    /**
     * Repeats DHPrvKey, as PubKey repeats DHPubKey.
     */
    public static final int PriKey		        = 0x48;
    /**
     * The RSA components run consecutively from 0x92 to 0x96. P shares 0x92 with PriKeyDH and
     * ECC_Private.
     */
    public static final int P				    = 0x92;     
    public static final int Q				    = 0x93;     
    public static final int QInv				= 0x94;           
    public static final int DP				    = 0x95;         
    public static final int DQ				    = 0x96;         
    
	
	// Public Key Definition    
    public static final int PubKey			  = 0x49;    
	/**
	 * 0x81 and 0x82 are also taken by DHmodulus and by the ECC public modulus and coefficient A.
	 */
	public static final int N				  = 0x81;
	public static final int E				  = 0x82;
	
	// Card Holder Definition
	public static final int CHTag	   			= 0x5F;	  			
    public static final int CHR					= 0x20;			 
    public static final int CHA             	= 0x4C;             

    // ECC PRIVATE
    public static final int ECC_Private                     = 0x92; //146;
    /**
     * The private-key ECC fields mix the 0x9x range with the 0xCx point tags, and 0x96 is skipped
     * before the basepoint order.
     */
    public static final int ECC_Characteristic              = 0xC7; //199;
    public static final int ECC_PRK_Modulus              	= 0x93; //147;
    public static final int ECC_PRK_CoefficientA        	= 0x94; //148;
    public static final int ECC_PRK_CoefficientB        	= 0x95; //149;
    public static final int ECC_BasepointX              	= 0xC3; //195;
    public static final int ECC_BasepointY				   	= 0xC4; //196;
    public static final int ECC_PRK_BasepointOrder        	= 0x97; //151;
    // ECC PUBLIC			
    public static final int ECC_PUK_PubX					= 0xC5; //197;  
    /**
     * Continues the 0xC3 to 0xC7 run shared with the basepoint and characteristic tags.
     */
    public static final int ECC_PUK_PubY					= 0xC6; //198;
    public static final int ECC_PUK_PublicPoint				= 0x86; //134;
    public static final int ECC_PUK_Modulus					= 0x81; // 129;
    public static final int ECC_PUK_CoefficientA			= 0x82; // 130;
    public static final int ECC_PUK_CoefficientB			= 0x83; // 131;
    public static final int ECC_PUK_BasepointOrder			= 0x85; // 133;
   
	
    // Symmetric Key Definition
    public static final int SymKeyTag                       = 0xA2;
    /**
     * SymDesKey equals SymKeyTag, and KeyTag equals KEnc.
     */
    public static final int SymDesKey	    	 	        = 0xA2;
    public static final int KeyTag                          = 0x91; 	
    public static final int KMac              			    = 0x90; 		   				
	public static final int KEnc              	            = 0x91; 			   				
	
	// Pin Constants	
	public static final int Pin	 						    = 0x41;
	/**
	 * The PIN sub-tags count up from 0x80: maximum length, then minimum length, then value.
	 */
	public static final int MaxPinLen 		  				= 0x80;
	public static final int MinPinLen 		  				= 0x81;
	public static final int PinVal			  				= 0x82;  

    // PEN
    public static final int Pen                             = 0xC0; 
    
    
}
