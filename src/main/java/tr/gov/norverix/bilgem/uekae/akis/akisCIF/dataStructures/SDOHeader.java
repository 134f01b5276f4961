/*
 * Decodes a secure data object held as a byte array into this header's public fields.
 * CreateHeaderFromSDO picks a key kind from byte 1 and requires byte 4 to equal the key-header
 * tag. It then takes the key ID from byte 2 and walks tag/length/value entries from offset 6,
 * copying each recognized value into a field. tlvLength bounds-checks every entry before it is
 * read. Try counts and the non-repudiation flag are stored only for the key kinds that carry them.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

public class SDOHeader
{
	public static boolean b;
	public byte keyID;
    public byte[] name;
    public int maxTryCount;
    public int remTryCount;
    public int maxUsageCount;
    public int remUsageCount;
    public int nonRepFlag;
    public int len;
    public ARR access;
    public byte[] berTLVInfo;
    public byte[] info;
    
    public SDOHeader() {
        keyID = 0;
        name = null;
        maxTryCount = 0;
        remTryCount = 0;
        maxUsageCount = 0;
        remUsageCount = 0;
        // nonRepFlag and len start at -1 and keep that value when the parsed object has no
        // matching entry.
        nonRepFlag = -1;
        len = -1;
        access = null;
        berTLVInfo = null;
        info = null;
    }
    
    /**
     * remTryCount and remUsageCount are not parameters here, so they stay at Java's default of 0.
     */
    public SDOHeader(final byte keyID, final byte[] name, final int maxTryCount, final int maxUsageCount, final int nonRepFlag, final int len, final ARR access, final byte[] berTLVInfo, final byte[] info) {
        this.keyID = keyID;
        this.name = name;
        this.maxTryCount = maxTryCount;
        this.maxUsageCount = maxUsageCount;
        this.nonRepFlag = nonRepFlag;
        this.len = len;
        this.access = access;
        this.berTLVInfo = berTLVInfo;
        this.info = info;
    }
    
    /**
     * sdo must hold at least five bytes, or the fixed-index reads throw
     * ArrayIndexOutOfBoundsException. An object of six bytes or fewer sets only keyID, because the
     * entry loop never runs.
     */
    public void CreateHeaderFromSDO(final byte[] sdo) {
        KeyType keyType;
        // An unrecognized object tag throws with messages[1] before any field is assigned.
        if (sdo[1] == (byte) Tags.SymmKey) {
            keyType = KeyType.SYMMETRIC;
        }
        else {
            if (sdo[1] == (byte) Tags.SymmKeyAES) {
                keyType = KeyType.SYMMETRIC_AES;
            }
            else {
                if (sdo[1] == (byte) Tags.SymmKey3DES) {
                    keyType = KeyType.SYMMETRIC_3DES;
                }
                else {
                    if (sdo[1] == (byte) Tags.AsymmPriKey) {
                        keyType = KeyType.PRIVATE_RSA;
                    }
                    else {
                        if (sdo[1] == (byte) Tags.AsymmPubKey) {
                            keyType = KeyType.PUBLIC_RSA;
                        }
                        else {
                            if (sdo[1] == (byte) Tags.PinObj) {
                                keyType = KeyType.PIN;
                            }
                            else {
                                if (sdo[1] == (byte) Tags.AsymmPriKeyECC) {
                                    keyType = KeyType.PRIVATE_ECC;
                                }
                                else {
                                    throw new RuntimeException(SDOHeader.messages[1]);
                                }
                            }
                        }
                    }
                }
            }
        }
        // This check also runs before keyID is set, so a rejected object leaves the header
        // unchanged.
        if (sdo[4] != (byte) Tags.KeyHeader) {
            throw new RuntimeException(SDOHeader.messages[0]);
        }
        this.keyID = sdo[2];
        // Walk the tag/length/value entries that follow the header
        for (int offset = 6; offset < sdo.length; offset += tlvLength(sdo, offset) + 2) {
            final int length = tlvLength(sdo, offset);
            switch (sdo[offset]) {
                case (byte) Tags.ObjLen: {
                    // Two-byte big-endian value: bytes 0x01 0x2C give 1*256 + 44 = 300.
                    this.len = (sdo[offset + 2] & 0xFF) * 256 + (sdo[offset + 3] & 0xFF);
                    continue;
                }
                case (byte) Tags.Info: {
                    this.info = new byte[length];
                    System.arraycopy(sdo, offset + 2, this.info, 0, length);
                    continue;
                }
                case (byte) Tags.MaxTryCount: {
                    // Try counts apply only to symmetric keys and PINs. For RSA and ECC objects
                    // the entry is read past and ignored.
                    if (keyType == KeyType.SYMMETRIC || keyType == KeyType.SYMMETRIC_3DES || keyType == KeyType.SYMMETRIC_AES || keyType == KeyType.PIN) {
                        // The value is a signed byte, so 0x80 to 0xFF are stored as negative ints.
                        this.maxTryCount = sdo[offset + 2];
                        continue;
                    }
                    continue;
                }
                case (byte) Tags.RemTryCount: {
                    if (keyType == KeyType.SYMMETRIC || keyType == KeyType.SYMMETRIC_3DES || keyType == KeyType.SYMMETRIC_AES || keyType == KeyType.PIN) {
                        this.remTryCount = sdo[offset + 2];
                        continue;
                    }
                    continue;
                }
                case (byte) Tags.MaxUsageCount: {
                    this.maxUsageCount = (sdo[offset + 2] & 0xFF) * 256 + (sdo[offset + 3] & 0xFF);
                    continue;
                }
                case (byte) Tags.RemUsageCount: {
                    this.remUsageCount = (sdo[offset + 2] & 0xFF) * 256 + (sdo[offset + 3] & 0xFF);
                    continue;
                }
                case (byte) Tags.Access: {
                    final byte[] rules = new byte[length];
                    System.arraycopy(sdo, offset + 2, rules, 0, length);
                    // The access rules are copied into their own array before ARR is built from
                    // them.
                    this.access = new ARR(rules);
                    continue;
                }
                case (byte) Tags.BerTLVInfo: {
                    this.berTLVInfo = new byte[length];
                    System.arraycopy(sdo, offset + 2, this.berTLVInfo, 0, length);
                    continue;
                }
                case (byte) Tags.ObjName: {
                    this.name = new byte[length];
                    System.arraycopy(sdo, offset + 2, this.name, 0, length);
                    continue;
                }
                case (byte) Tags.NonRepFlag: {
                    // Only private RSA or ECC keys take the non-repudiation flag. Other kinds keep
                    // the previous value.
                    if (keyType == KeyType.PRIVATE_RSA || keyType == KeyType.PRIVATE_ECC) {
                        this.nonRepFlag = sdo[offset + 2];
                        continue;
                    }
                    continue;
                }
            }
        }
    }
    
    /**
     * Returns the value length at offset + 1 after confirming the whole value fits. For example,
     * with a 10-byte array, offset 6 and length byte 5, 6 + 2 + 5 = 13 > 10, so it throws.
     */
    private static int tlvLength(final byte[] sdo, final int offset) {
        if (offset + 1 >= sdo.length) {
            throw new RuntimeException(SDOHeader.messages[0]);
        }
        final int length = sdo[offset + 1] & 0xFF;
        if (offset + 2 + length > sdo.length) {
            throw new RuntimeException(SDOHeader.messages[0]);
        }
        return length;
    }
    
    /**
     * Index 0 is used for malformed or truncated data and index 1 for an unsupported object tag.
     */
    private static final String[] messages = { "", "" };
}
