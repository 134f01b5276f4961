/*
 * Turns one ECC key held in memory into two kinds of tagged byte sequences: CreateSDOHeaderList
 * emits a header list whose key-template entries carry tags and lengths but no values, and
 * SDOUpdate emits one template element with its value, wrapped under the key's type tag and keyID.
 * One constructor prepares a private key with curve parameters, another a public point with curve
 * parameters and an optional CHR, and the no-argument one leaves key material unset. Both builders
 * read the shared header and the curve parameters, build into a fixed scratch array and return
 * only the bytes written. Failed checks raise a RuntimeException whose text comes from MESSAGES,
 * decoded once when the class loads.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;

/**
 * Instances are filled by a constructor and then only read by the two builders, which assign no
 * field.
 */
public class ECCKeyGezgin
{
    /**
     * Public and mutable; both builders read keyID from it, and the header list also reads name,
     * effectiveDate, expirationDate and usageOID, so changes made between calls show up in the
     * next output.
     */
    public SDOHeaderGezgin header;
    /**
     * Set only by the private-key constructor: an odd-length input is stored as an even-length
     * copy, an even-length one as the caller's array; while null, a PRIVATE_ECC header list with
     * op false throws MESSAGES[3].
     */
    private byte[] privateKey;
    /**
     * The key constructors build a new ECCParams instance from the argument's getter values
     * instead of keeping the argument object itself.
     */
    private ECCParams params;
    /**
     * Set only by the public-key constructor; a null point or coordinate makes a PUBLIC_ECC header
     * list with op false throw MESSAGES[1].
     */
    private ECCPoint publicPoint;
    /**
     * Optional; when set it is exactly 12 bytes, as the public-key constructor enforces, and when
     * null the CHR entry is left out of both builders' output.
     */
    private byte[] chr;
    /**
     * Exception texts indexed by the failing check: 0 wrong CHR length, 1 missing public point, 2
     * key type not handled by the header list, 3 missing private key, 4 incomplete curve
     * parameters, 5 key type not handled by SDOUpdate.
     */
    private static final String[] MESSAGES = {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode("")
    };

    // Messages are stored masked with a repeating five-value XOR key.
    private static String decode(final String masked) {
        // toCharArray gives a fresh array, so the argument string is untouched; since XOR is its
        // own inverse, passing a decoded result through again gives back the masked text.
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            // The position modulo 5 picks the mask, so the key repeats every five characters; for
            // example index 7 takes the case-2 mask and index 10 the case-0 mask.
            switch (i % 5) {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 38;
                    break;
                case 2:
                    mask = 19;
                    break;
                case 3:
                    mask = 122;
                    break;
                default:
                    mask = 78;
                    break;
            }
            // Every mask is below 128, so only the low seven bits of a character can change and
            // its higher bits pass through as they are.
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    /**
     * Leaves privateKey, publicPoint and chr null, so a header list with op false for either ECC
     * key type ends in a throw: MESSAGES[4] if the parameters are incomplete, otherwise
     * MESSAGES[3] or MESSAGES[1].
     */
    public ECCKeyGezgin() {
        this.header = new SDOHeaderGezgin();
        this.privateKey = null;
        this.params = new ECCParams();
        this.publicPoint = null;
        this.chr = null;
    }

    /**
     * Reports whether a CHR was accepted by the public-key constructor; the catch rethrows the
     * same exception, so the result is simply whether chr is non-null.
     */
    public boolean isCHRExists() {
        try {
            if (this.chr != null) {
                return true;
            }
        }
        catch (RuntimeException ex) {
            throw ex;
        }
        return false;
    }

    /**
     * The header is kept by reference and publicPoint and chr stay null, so PUBLIC_ECC header
     * lists with op false throw MESSAGES[1]; a null privateKey or params argument throws
     * NullPointerException when its length or getters are read.
     */
    public ECCKeyGezgin(final SDOHeaderGezgin header, final byte[] privateKey, final ECCParams params) {
        this.header = header;
        try {
            padded: {
                // odd-length keys get a leading zero byte
                if (privateKey.length % 2 != 0) {
                    try {
                        // For example a 31-byte key becomes 32 bytes, with zero at index 0 and the
                        // input at indexes 1 to 31, so a value read most-significant byte first
                        // keeps its numeric value.
                        this.privateKey = new byte[privateKey.length + 1];
                        this.privateKey[0] = 0;
                        System.arraycopy(privateKey, 0, this.privateKey, 1, privateKey.length);
                        if (!SDOHeader.b) {
                            break padded;
                        }
                    }
                    catch (RuntimeException ex) {
                        throw ex;
                    }
                }
                // Even-length keys are kept as the caller's array, so later writes to that array
                // change the stored key.
                this.privateKey = privateKey;
            }
            // All seven getter values go into the new ECCParams; a null params argument throws
            // NullPointerException here.
            this.params = new ECCParams(params.getCharacteristic(), params.getModulus(), params.getCoefficientA(), params.getCoefficientB(), params.getBasepointX(), params.getBasepointY(), params.getBasepointOrder());
        }
        catch (RuntimeException ex2) {
            throw ex2;
        }
    }

    /**
     * privateKey stays null, so PRIVATE_ECC header lists with op false throw MESSAGES[3]; a null
     * ecc or publicPoint argument throws NullPointerException when its getters are read.
     */
    public ECCKeyGezgin(final SDOHeaderGezgin header, final ECCParams ecc, final ECCPoint publicPoint, final byte[] chr) {
        this.header = header;
        this.params = new ECCParams(ecc.getCharacteristic(), ecc.getModulus(), ecc.getCoefficientA(), ecc.getCoefficientB(), ecc.getBasepointX(), ecc.getBasepointY(), ecc.getBasepointOrder());
        // A new ECCPoint is built from the argument's coordinates instead of keeping the argument
        // object.
        this.publicPoint = new ECCPoint(publicPoint.getX(), publicPoint.getY());
        // A null chr is accepted and leaves the field null; a non-null one must be exactly 12
        // bytes, so an 11- or 13-byte array throws MESSAGES[0] and no object is created.
        if (chr != null) {
            try {
                if (chr.length != 12) {
                    throw new RuntimeException(ECCKeyGezgin.MESSAGES[0]);
                }
            }
            catch (RuntimeException ex) {
                throw ex;
            }
            // Stored by reference, not copied.
            this.chr = chr;
        }
    }

    /**
     * With op false the output starts with a HeaderList tag and length, lists header entries as
     * tag and length only, and appends the key template as tag and BER length per curve element
     * (plus the CHR for public keys), never the values. With op true the prefix and template are
     * omitted and header values are copied in.
     */
    public byte[] CreateSDOHeaderList(final KeyType keyType, final boolean op) {
        // Read once; each labeled-block exit guarded by this value below is taken only when it is
        // false.
        final boolean flag = SDOHeader.b;
        int pos = 0;
        // Fixed at 256 bytes: longer output throws ArrayIndexOutOfBoundsException, and each
        // single-byte length written below keeps only the low eight bits of its count.
        final byte[] buffer = new byte[256];
        keyTag: {
            try {
                // The HeaderList prefix shifts every later index by two, which is why the
                // placeholders used later sit at different indexes for the two op values.
                if (!op) {
                    buffer[pos++] = (byte) Tags.HeaderList;
                    buffer[pos++] = 0;
                }
                // Key tag, then the key type tag; the throw below is reached for any other key
                // type, including null.
                if (keyType == KeyType.PRIVATE_ECC) {
                    buffer[pos++] = (byte) Tags.Key;
                    buffer[pos++] = (byte) Tags.AsymmPriKeyECC;
                    if (!flag) {
                        break keyTag;
                    }
                }
                if (keyType == KeyType.PUBLIC_ECC) {
                    buffer[pos++] = (byte) Tags.Key;
                    buffer[pos++] = (byte) Tags.AsymmPubKeyECC;
                    if (!flag) {
                        break keyTag;
                    }
                }
                throw new RuntimeException(ECCKeyGezgin.MESSAGES[2]);
            }
            catch (RuntimeException ex) {
                throw ex;
            }
        }
        // keyID, then a zero placeholder that lands at index 5 with op false or index 3 with op
        // true, the positions the final length step overwrites.
        buffer[pos++] = this.header.keyID;
        buffer[pos++] = 0;
        // lengthIndex marks the KeyHeader length byte, index 7 with op false or 5 with op true, to
        // be patched after the header entries.
        buffer[pos++] = (byte) Tags.KeyHeader;
        int lengthIndex = pos;
        buffer[pos++] = 0;
        // Each header entry writes its tag and single-byte length; the value bytes are copied only
        // when op is true, so with op false the list gives sizes without content.
        if (this.header.name != null) {
            buffer[pos++] = (byte) Tags.ObjName;
            buffer[pos++] = (byte)this.header.name.length;
            if (op) {
                System.arraycopy(this.header.name, 0, buffer, pos, this.header.name.length);
                pos += this.header.name.length;
            }
        }
        // Dates and usage OID appear only for public keys; each date is written with a fixed
        // length of 6 and copies exactly 6 bytes, so a shorter date array throws when op is true.
        if (keyType == KeyType.PUBLIC_ECC) {
            if (this.header.effectiveDate != null) {
                buffer[pos++] = 95;
                buffer[pos++] = 37;
                buffer[pos++] = 6;
                if (op) {
                    System.arraycopy(this.header.effectiveDate, 0, buffer, pos, 6);
                    pos += 6;
                }
            }
            if (this.header.expirationDate != null) {
                buffer[pos++] = 95;
                buffer[pos++] = 36;
                buffer[pos++] = 6;
                if (op) {
                    System.arraycopy(this.header.expirationDate, 0, buffer, pos, 6);
                    pos += 6;
                }
            }
            if (this.header.usageOID != null) {
                buffer[pos++] = (byte) Tags.UsageOID;
                buffer[pos++] = (byte)this.header.usageOID.length;
                if (op) {
                    System.arraycopy(this.header.usageOID, 0, buffer, pos, this.header.usageOID.length);
                    pos += this.header.usageOID.length;
                }
            }
        }
        // Counts the bytes after the placeholder: with op true and only a 4-byte name, tag at 6,
        // length at 7 and value at 8 to 11 leave pos at 12, so index 5 becomes 12 - 5 - 1 = 6.
        buffer[lengthIndex] = (byte)(pos - lengthIndex - 1);
        keyTemplate: {
            // The key template is built only when op is false.
            if (op) {
                break keyTemplate;
            }
            // The characteristic must be 0 or 1 and all six curve arrays non-null; otherwise
            // MESSAGES[4] is thrown before any template byte is written.
            if (this.params == null || (this.params.getCharacteristic() != 0 && this.params.getCharacteristic() != 1)
                    || this.params.getModulus() == null || this.params.getCoefficientA() == null || this.params.getCoefficientB() == null
                    || this.params.getBasepointX() == null || this.params.getBasepointY() == null || this.params.getBasepointOrder() == null) {
                try {
                    throw new RuntimeException(ECCKeyGezgin.MESSAGES[4]);
                }
                catch (RuntimeException ex3) {
                    throw ex3;
                }
            }
            this.params.getCharacteristic();
            final byte[] modulus = this.params.getModulus();
            final byte[] coefficientA = this.params.getCoefficientA();
            final byte[] coefficientB = this.params.getCoefficientB();
            final byte[] basepointX = this.params.getBasepointX();
            final byte[] basepointY = this.params.getBasepointY();
            final byte[] basepointOrder = this.params.getBasepointOrder();
            // Private template: PrivateKeyIndicator and PriKey, a length placeholder, then for the
            // private value and each curve element its tag followed by the BER length of that
            // element without the value; the characteristic entry always gets length 1.
            if (keyType == KeyType.PRIVATE_ECC) {
                if (this.privateKey == null) {
                    throw new RuntimeException(ECCKeyGezgin.MESSAGES[3]);
                }
                buffer[pos++] = (byte) Tags.PrivateKeyIndicator;
                buffer[pos++] = (byte) Tags.PriKey;
                lengthIndex = pos;
                buffer[pos++] = 0;
                buffer[pos++] = (byte) Tags.ECC_Private;
                // GetBerLen's output size can vary with the length, so pos advances by the
                // returned array's length rather than a fixed count.
                final byte[] privateKeyLen = Conversions.GetBerLen(this.privateKey.length);
                System.arraycopy(privateKeyLen, 0, buffer, pos, privateKeyLen.length);
                pos += privateKeyLen.length;
                buffer[pos++] = (byte) Tags.ECC_Characteristic;
                buffer[pos++] = 1;
                buffer[pos++] = (byte) Tags.ECC_PRK_Modulus;
                final byte[] modulusLen = Conversions.GetBerLen(modulus.length);
                System.arraycopy(modulusLen, 0, buffer, pos, modulusLen.length);
                pos += modulusLen.length;
                buffer[pos++] = (byte) Tags.ECC_PRK_CoefficientA;
                final byte[] coefficientALen = Conversions.GetBerLen(coefficientA.length);
                System.arraycopy(coefficientALen, 0, buffer, pos, coefficientALen.length);
                pos += coefficientALen.length;
                buffer[pos++] = (byte) Tags.ECC_PRK_CoefficientB;
                final byte[] coefficientBLen = Conversions.GetBerLen(coefficientB.length);
                System.arraycopy(coefficientBLen, 0, buffer, pos, coefficientBLen.length);
                pos += coefficientBLen.length;
                buffer[pos++] = (byte) Tags.ECC_BasepointX;
                final byte[] basepointXLen = Conversions.GetBerLen(basepointX.length);
                System.arraycopy(basepointXLen, 0, buffer, pos, basepointXLen.length);
                pos += basepointXLen.length;
                buffer[pos++] = (byte) Tags.ECC_BasepointY;
                final byte[] basepointYLen = Conversions.GetBerLen(basepointY.length);
                System.arraycopy(basepointYLen, 0, buffer, pos, basepointYLen.length);
                pos += basepointYLen.length;
                buffer[pos++] = (byte) Tags.ECC_PRK_BasepointOrder;
                final byte[] basepointOrderLen = Conversions.GetBerLen(basepointOrder.length);
                System.arraycopy(basepointOrderLen, 0, buffer, pos, basepointOrderLen.length);
                pos += basepointOrderLen.length;
                // Template length covers the bytes after its placeholder; a total over 255 keeps
                // only its low eight bits.
                buffer[lengthIndex] = (byte)(pos - lengthIndex - 1);
                if (!flag) {
                    break keyTemplate;
                }
            }
            // Same layout as the private template but opened by the 0x7F and PubKey tag pair, with
            // X and Y lengths first and the PUK variants of the modulus, coefficient and order
            // tags.
            if (keyType == KeyType.PUBLIC_ECC) {
                if (this.publicPoint == null || this.publicPoint.getX() == null || this.publicPoint.getY() == null) {
                    throw new RuntimeException(ECCKeyGezgin.MESSAGES[1]);
                }
                buffer[pos++] = 0x7F;
                buffer[pos++] = (byte) Tags.PubKey;
                lengthIndex = pos;
                buffer[pos++] = 0;
                buffer[pos++] = (byte) Tags.ECC_PUK_PubX;
                final byte[] xLen = Conversions.GetBerLen(this.publicPoint.getX().length);
                System.arraycopy(xLen, 0, buffer, pos, xLen.length);
                pos += xLen.length;
                buffer[pos++] = (byte) Tags.ECC_PUK_PubY;
                final byte[] yLen = Conversions.GetBerLen(this.publicPoint.getY().length);
                System.arraycopy(yLen, 0, buffer, pos, yLen.length);
                pos += yLen.length;
                buffer[pos++] = (byte) Tags.ECC_Characteristic;
                buffer[pos++] = 1;
                buffer[pos++] = (byte) Tags.ECC_PUK_Modulus;
                final byte[] modulusLen = Conversions.GetBerLen(modulus.length);
                System.arraycopy(modulusLen, 0, buffer, pos, modulusLen.length);
                pos += modulusLen.length;
                buffer[pos++] = (byte) Tags.ECC_PUK_CoefficientA;
                final byte[] coefficientALen = Conversions.GetBerLen(coefficientA.length);
                System.arraycopy(coefficientALen, 0, buffer, pos, coefficientALen.length);
                pos += coefficientALen.length;
                buffer[pos++] = (byte) Tags.ECC_PUK_CoefficientB;
                final byte[] coefficientBLen = Conversions.GetBerLen(coefficientB.length);
                System.arraycopy(coefficientBLen, 0, buffer, pos, coefficientBLen.length);
                pos += coefficientBLen.length;
                buffer[pos++] = (byte) Tags.ECC_BasepointX;
                final byte[] basepointXLen = Conversions.GetBerLen(basepointX.length);
                System.arraycopy(basepointXLen, 0, buffer, pos, basepointXLen.length);
                pos += basepointXLen.length;
                buffer[pos++] = (byte) Tags.ECC_BasepointY;
                final byte[] basepointYLen = Conversions.GetBerLen(basepointY.length);
                System.arraycopy(basepointYLen, 0, buffer, pos, basepointYLen.length);
                pos += basepointYLen.length;
                buffer[pos++] = (byte) Tags.ECC_PUK_BasepointOrder;
                final byte[] basepointOrderLen = Conversions.GetBerLen(basepointOrder.length);
                System.arraycopy(basepointOrderLen, 0, buffer, pos, basepointOrderLen.length);
                pos += basepointOrderLen.length;
                buffer[lengthIndex] = (byte)(pos - lengthIndex - 1);
            }
        }
        try {
            // The CHR tag pair and its BER length follow the public template, and the template
            // length is recomputed so it also covers the CHR entry; with no CHR the recomputed
            // value is unchanged.
            if (keyType == KeyType.PUBLIC_ECC && !op) {
                if (this.chr != null) {
                    buffer[pos++] = (byte) Tags.CHTag;
                    buffer[pos++] = (byte) Tags.CHR;
                    final byte[] chrLen = Conversions.GetBerLen(this.chr.length);
                    System.arraycopy(chrLen, 0, buffer, pos, chrLen.length);
                    pos += chrLen.length;
                }
                buffer[lengthIndex] = (byte)(pos - lengthIndex - 1);
            }
            outerLength: {
                // With op false, index 1 counts everything from index 2 onward and index 5 that
                // count minus 4, i.e. everything after index 5: 40 bytes written give 38 and 34.
                // With op true, index 3 gets pos - 4, so 12 bytes give 8.
                if (!op) {
                    buffer[1] = (byte)(pos - 2);
                    buffer[5] = (byte)(buffer[1] - 4);
                    if (!flag) {
                        break outerLength;
                    }
                }
                buffer[3] = (byte)(pos - 4);
            }
            // Copies only the written prefix so the caller gets exactly pos bytes.
            final byte[] result = new byte[pos];
            System.arraycopy(buffer, 0, result, 0, pos);
            return result;
        }
        catch (RuntimeException ex4) {
            throw ex4;
        }
    }

    /**
     * Output is the Key tag, the key type tag, keyID, the BER length of the body, then the body;
     * the body holds the template tag pair, the template length and one element chosen by tag as
     * tag, BER length and value.
     */
    public byte[] SDOUpdate(final KeyType keyType, final int tag) {
        final boolean flag = SDOHeader.b;
        int length = 0;
        // The body is built separately because its length must be known before its BER length goes
        // at sdo[3]; it is then copied in after that length.
        final byte[] body = new byte[512];
        final byte[] sdo = new byte[512];
        final byte characteristic = this.params.getCharacteristic();
        final byte[] modulus = this.params.getModulus();
        final byte[] coefficientA = this.params.getCoefficientA();
        final byte[] coefficientB = this.params.getCoefficientB();
        final byte[] basepointX = this.params.getBasepointX();
        final byte[] basepointY = this.params.getBasepointY();
        final byte[] basepointOrder = this.params.getBasepointOrder();
        done: {
            try {
                sdo[0] = (byte) Tags.Key;
                sdo[2] = this.header.keyID;
                if (keyType == KeyType.PRIVATE_ECC) {
                    sdo[1] = (byte) Tags.AsymmPriKeyECC;
                    body[length++] = (byte) Tags.PrivateKeyIndicator;
                    body[length++] = (byte) Tags.PriKey;
                    if (tag == Tags.ECC_Private) {
                        // Template length is the value length plus one tag byte plus the size of
                        // the value's BER length: a 32-byte key whose BER length takes one byte
                        // gives 32 + 1 + 1 = 34.
                        final byte[] templateLen = Conversions.GetBerLen(this.privateKey.length + 1 + Conversions.GetBerLen(this.privateKey.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_Private;
                        final byte[] valueLen = Conversions.GetBerLen(this.privateKey.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(this.privateKey, 0, body, length, this.privateKey.length);
                        length += this.privateKey.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_Characteristic) {
                        // The characteristic entry is fixed: template length 3 covers its tag, the
                        // length byte 1 and the single characteristic byte.
                        body[length++] = 3;
                        body[length++] = (byte) Tags.ECC_Characteristic;
                        body[length++] = 1;
                        body[length++] = characteristic;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_PRK_Modulus) {
                        final byte[] templateLen = Conversions.GetBerLen(modulus.length + 1 + Conversions.GetBerLen(modulus.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_PRK_Modulus;
                        final byte[] valueLen = Conversions.GetBerLen(modulus.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(modulus, 0, body, length, modulus.length);
                        length += modulus.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_PRK_CoefficientA) {
                        final byte[] templateLen = Conversions.GetBerLen(coefficientA.length + 1 + Conversions.GetBerLen(coefficientA.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_PRK_CoefficientA;
                        final byte[] valueLen = Conversions.GetBerLen(coefficientA.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(coefficientA, 0, body, length, coefficientA.length);
                        length += coefficientA.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_PRK_CoefficientB) {
                        final byte[] templateLen = Conversions.GetBerLen(coefficientB.length + 1 + Conversions.GetBerLen(coefficientB.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_PRK_CoefficientB;
                        final byte[] valueLen = Conversions.GetBerLen(coefficientB.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(coefficientB, 0, body, length, coefficientB.length);
                        length += coefficientB.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_BasepointX) {
                        final byte[] templateLen = Conversions.GetBerLen(basepointX.length + 1 + Conversions.GetBerLen(basepointX.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_BasepointX;
                        final byte[] valueLen = Conversions.GetBerLen(basepointX.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(basepointX, 0, body, length, basepointX.length);
                        length += basepointX.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_BasepointY) {
                        final byte[] templateLen = Conversions.GetBerLen(basepointY.length + 1 + Conversions.GetBerLen(basepointY.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_BasepointY;
                        final byte[] valueLen = Conversions.GetBerLen(basepointY.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(basepointY, 0, body, length, basepointY.length);
                        length += basepointY.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    // A private-key tag matching none of the cases leaves the body holding only
                    // the two template tag bytes.
                    if (tag != Tags.ECC_PRK_BasepointOrder) {
                        break done;
                    }
                    final byte[] templateLen = Conversions.GetBerLen(basepointOrder.length + 1 + Conversions.GetBerLen(basepointOrder.length).length);
                    System.arraycopy(templateLen, 0, body, length, templateLen.length);
                    length += templateLen.length;
                    body[length++] = (byte) Tags.ECC_PRK_BasepointOrder;
                    final byte[] valueLen = Conversions.GetBerLen(basepointOrder.length);
                    System.arraycopy(valueLen, 0, body, length, valueLen.length);
                    length += valueLen.length;
                    System.arraycopy(basepointOrder, 0, body, length, basepointOrder.length);
                    length += basepointOrder.length;
                    if (!flag) {
                        break done;
                    }
                }
                // Mirrors the private branch with the 0x7F and PubKey tag pair, PUK tag variants,
                // and extra cases for X, Y and the CHR.
                if (keyType == KeyType.PUBLIC_ECC) {
                    sdo[1] = (byte) Tags.AsymmPubKeyECC;
                    body[length++] = 0x7F;
                    body[length++] = (byte) Tags.PubKey;
                    // Both coordinates are read before the tag is checked, so a null publicPoint
                    // throws NullPointerException for every public-key tag.
                    final byte[] x = this.publicPoint.getX();
                    final byte[] y = this.publicPoint.getY();
                    if (tag == Tags.ECC_PUK_PubX) {
                        final byte[] templateLen = Conversions.GetBerLen(x.length + 1 + Conversions.GetBerLen(x.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_PUK_PubX;
                        final byte[] valueLen = Conversions.GetBerLen(x.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(x, 0, body, length, x.length);
                        length += x.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_PUK_PubY) {
                        final byte[] templateLen = Conversions.GetBerLen(y.length + 1 + Conversions.GetBerLen(y.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_PUK_PubY;
                        final byte[] valueLen = Conversions.GetBerLen(y.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(y, 0, body, length, y.length);
                        length += y.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_Characteristic) {
                        body[length++] = 3;
                        body[length++] = (byte) Tags.ECC_Characteristic;
                        body[length++] = 1;
                        body[length++] = characteristic;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_PUK_Modulus) {
                        final byte[] templateLen = Conversions.GetBerLen(modulus.length + 1 + Conversions.GetBerLen(modulus.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_PUK_Modulus;
                        final byte[] valueLen = Conversions.GetBerLen(modulus.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(modulus, 0, body, length, modulus.length);
                        length += modulus.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_PUK_CoefficientA) {
                        final byte[] templateLen = Conversions.GetBerLen(coefficientA.length + 1 + Conversions.GetBerLen(coefficientA.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_PUK_CoefficientA;
                        final byte[] valueLen = Conversions.GetBerLen(coefficientA.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(coefficientA, 0, body, length, coefficientA.length);
                        length += coefficientA.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_PUK_CoefficientB) {
                        final byte[] templateLen = Conversions.GetBerLen(coefficientB.length + 1 + Conversions.GetBerLen(coefficientB.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_PUK_CoefficientB;
                        final byte[] valueLen = Conversions.GetBerLen(coefficientB.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(coefficientB, 0, body, length, coefficientB.length);
                        length += coefficientB.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_BasepointX) {
                        final byte[] templateLen = Conversions.GetBerLen(basepointX.length + 1 + Conversions.GetBerLen(basepointX.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_BasepointX;
                        final byte[] valueLen = Conversions.GetBerLen(basepointX.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(basepointX, 0, body, length, basepointX.length);
                        length += basepointX.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_BasepointY) {
                        final byte[] templateLen = Conversions.GetBerLen(basepointY.length + 1 + Conversions.GetBerLen(basepointY.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_BasepointY;
                        final byte[] valueLen = Conversions.GetBerLen(basepointY.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(basepointY, 0, body, length, basepointY.length);
                        length += basepointY.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    if (tag == Tags.ECC_PUK_BasepointOrder) {
                        final byte[] templateLen = Conversions.GetBerLen(basepointOrder.length + 1 + Conversions.GetBerLen(basepointOrder.length).length);
                        System.arraycopy(templateLen, 0, body, length, templateLen.length);
                        length += templateLen.length;
                        body[length++] = (byte) Tags.ECC_PUK_BasepointOrder;
                        final byte[] valueLen = Conversions.GetBerLen(basepointOrder.length);
                        System.arraycopy(valueLen, 0, body, length, valueLen.length);
                        length += valueLen.length;
                        System.arraycopy(basepointOrder, 0, body, length, basepointOrder.length);
                        length += basepointOrder.length;
                        if (!flag) {
                            break done;
                        }
                    }
                    // The CHR entry is written only when requested and present; otherwise, as with
                    // any unmatched public-key tag, the body keeps just the two template tag
                    // bytes.
                    if (tag != Tags.CHR || this.chr == null) {
                        break done;
                    }
                    // Adds 2 rather than 1 because the CHR carries two tag bytes before its BER
                    // length: a 12-byte CHR with a one-byte length gives 12 + 2 + 1 = 15.
                    final byte[] templateLen = Conversions.GetBerLen(this.chr.length + 2 + Conversions.GetBerLen(this.chr.length).length);
                    System.arraycopy(templateLen, 0, body, length, templateLen.length);
                    length += templateLen.length;
                    body[length++] = (byte) Tags.CHTag;
                    body[length++] = (byte) Tags.CHR;
                    final byte[] valueLen = Conversions.GetBerLen(this.chr.length);
                    System.arraycopy(valueLen, 0, body, length, valueLen.length);
                    length += valueLen.length;
                    System.arraycopy(this.chr, 0, body, length, this.chr.length);
                    length += this.chr.length;
                    if (!flag) {
                        break done;
                    }
                }
                // Reached for any key type other than PRIVATE_ECC and PUBLIC_ECC, including null.
                try {
                    throw new RuntimeException(ECCKeyGezgin.MESSAGES[5]);
                }
                catch (RuntimeException ex) {
                    throw ex;
                }
            }
            catch (RuntimeException ex2) {
                throw ex2;
            }
        }
        // The header is 3 fixed bytes plus the BER length of the body: a 36-byte body with a
        // one-byte length gives a 4-byte header and a 40-byte result.
        final int bodyLength = length;
        final byte[] berLen = Conversions.GetBerLen(bodyLength);
        System.arraycopy(berLen, 0, sdo, 3, berLen.length);
        final int headerLength = berLen.length + 3;
        System.arraycopy(body, 0, sdo, headerLength, bodyLength);
        // Trims to header plus body so the caller gets no trailing scratch bytes.
        final byte[] result = new byte[bodyLength + headerLength];
        System.arraycopy(sdo, 0, result, 0, bodyLength + headerLength);
        return result;
    }
}
