package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * GetDataModes class represents cla and ins values of a get data command to the card
 */
public class GetDataModes {
	
	/*
	 * Bits b4,b3,b2 of cla byte are SharingModes
	 */
	/**
	* CLA value of a get data command*/
	public static byte copyright	    = 0x01;
	/**INS value of a get data command, gets chip type information */
	public static byte chip 	    = 0x02;
	/**INS value of a get data command, gets ATR information */
	public static byte atr		    = 0x03;
	/**INS value of a get data command, gets the information which flashing procedure been used.
	* WriteMemory (0x02) or DEEPFLASH (0x03) */
	public static byte memory 	    = 0x04;
	/**INS value of a get data command, important if sharingmode is 1 or 5. Gets tge ATS History Bytes information */
	public static byte cardType	    = 0x05;
	/**INS value of a get data command, important if sharingmode is 0 or 4. Gets specified slots of the system setting area information */
	public static byte system	    = 0x06;
	/**INS value of a get data command, important if sharingmode is 0 or 4. Gets card label information */
	public static byte cardLabel    = 0x06;
	/**INS value of a get data command, gets ROM checksum information */
	public static byte romCheckSum  = 0x07;
	/**INS value of a get data command, important if sharingmode is 0 or 1. Gets MAC ROM checksum information */
	public static byte macRomCheckSum=0x08;
	/**INS value of a get data command, important if sharingmode is 4 or 5. Gets card role information */
	public static byte cardRole	    = 0x08;
	public static byte userInfo	    = 0x09;
	public static byte versionInfo  = 0x0A;
	public static byte serialNumber = 0x0B;
	public static byte oaoaPublicKey= 0x0C;
	public static byte company 	= 0x0D;
	public static byte applicationUnit= 0x0E;
	/**INS value of a get data command, important if sharingmode is 4 or 5. Gets card serial number information */
	public static byte cardSerialNumber= 0x0F;
	/**INS value of a get data command, important if sharingmode is 4 or 5. Gets current date information */
	public static byte currentDate	= 0x10;
	/**INS value of a get data command, important if sharingmode is 4 or 5. Gets ATR optional bytes information */
	public static byte atrOptionalBytes=0x11;
	/**INS value of a get data command, important if sharingmode is 4 or 5. Gets gemkey seeds information */
	public static byte gemKeySeeds = (byte)0x12;

}
