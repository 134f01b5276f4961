/*
 * Pairs a one-byte key ID with a KeyType; the no-argument constructor leaves the ID at 0 and the
 * type null.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class AkisKey {
    
    protected byte mKeyID;
    protected KeyType mkeyType;

    public AkisKey() {
    }

    public AkisKey(byte aKeyID, KeyType aKeyType) {
        mKeyID = aKeyID;
        mkeyType = aKeyType;
    }

    public byte getKeyID() {
        return mKeyID;
    }

    public KeyType getKeyType() {
        return mkeyType;
    }
    
}
