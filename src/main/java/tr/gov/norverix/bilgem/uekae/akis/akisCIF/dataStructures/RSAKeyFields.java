package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * This class represents an RSA Key object that can be kept on the card and can be sent from the card.
 * The class holds all type of RSA public, private or secret keys inside it's parameters.
 */
public class RSAKeyFields {

    /**Key id of this key object*/
    public int keyID;
    /**Byte array which contains the modulus length in bytes defined as 0x81 */
    public byte[] modBytes;
    /**Boolean value which is true if the derivation function is allowed for this key*/
    public boolean derivation;
    /**Date field of the start date for this key*/
    public DateFields startDate;
    /**Date field of the end date for this key*/
    public DateFields endDate;
    /**Boolean value which is true if the decryption is allowed with this key */
    public boolean decrypt;
    /**Boolean value which is true if the signature is allowed with this key */
    public boolean signature;
    public boolean signRecover;
    /**Boolean value which is true if the key unwraps another key*/
    public boolean unwrap;
    /**Boolean value which is true if the key was generated in the card*/
    public boolean local;
    /**Boolean value which is true if the new key can be created from this key*/
    public boolean sensitive;
    /**Boolean vlue which is true if this key can be extracted from the card*/
    public boolean extractable;
    /**Boolean vlue which is true if this key can never be extracted from the card */
    public boolean neverExtractable;
    public boolean encryption;
    public boolean verification;
    public boolean verifyRecover;
    public boolean wrap;
    /**Byte array which contains the private exponent for the private keys*/
    public byte[] private_Exponent;
    /**Byte array which contains the public exponent for the public keys*/
    public byte[] public_Exponent;
    /**Byte array which contains the prime number for private keys*/
    public byte[] prime_1;
    /**Byte array which contains the prime number for private keys*/
    public byte[] prime_2;
    /**Byte array which contains the CRT exponent for private keys*/
    public byte[] exponent_1;
    /**Byte array which contains the CRT exponent for private keys*/
    public byte[] exponent_2;
    /**Byte array which contains the CRT coefficient for private keys*/
    public byte[] coefficient;
    /**Long number which contains the modulus bit for the key*/
    public long modulusBit;

    /**
     * Constructs a new RSAKeyFields with empty fields
     */
    public RSAKeyFields(){
    startDate=new DateFields();
    endDate=new DateFields();
    }

    /**
     * This class contains year,month and day values of a date object
     */
    public class DateFields{
        public char[] day=new char[2];
        public char[] month=new char[2];
        public char[] year=new char[4];
    }
}
