package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * This class represents file ids of the files present in an AKIS card.
 */
public class FileIDs {

    /**The file id of the card root's MF*/
    public static final byte[] MF = new byte[]{0x3F,0x00};
    /**The file id of the PKCS#15 directory*/
    public static final byte[] PKCS15 = new byte[]{0x3D,0x00};
    /**The file id of the page holding private keys' DF*/
    public static final byte[] PrKDF = new byte[] {(byte)0x2F,0x01};
    /**The file id of the page holding public keys' DF*/
    public static final byte[] PuKDF = new byte[] {(byte)0x2F,0x02};
    /**The file id of the page holding certificates' DF*/
    public static final byte[] CDF = new byte[] {(byte)0x2F,0x04};
}
