package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;

/**
 * This class implements the contents of an asymmetric ECC key in
 * object representation.
 *
 *@see SDOHeader
 */
public class ECCKey {
	public SDOHeader header;
	protected byte[] private_ecc;
	protected ECCParams eccParams;

	// error messages, kept in encoded form
	private static final String[] MESSAGES = {
	    decode(""),
	    decode(""),
	    decode(""),
	    decode(""),
	    decode("")
	};

	/**
	 * Decodes a message by XOR-ing each character with a rolling five-value key.
	 */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int key;
			switch (k % 5) {
				case 0:
					key = 47;
					break;
				case 1:
					key = 14;
					break;
				case 2:
					key = 35;
					break;
				case 3:
					key = 2;
					break;
				default:
					key = 19;
					break;
			}
			chars[k] = (char) (chars[k] ^ key);
		}
		return new String(chars).intern();
	}

	/**
	 * Default Constructor for class ECCKey
	 */
	public ECCKey() {
		header = new SDOHeader();
		eccParams = new ECCParams();
		private_ecc = null;
	}

	/**
	 * Constructor for class ECCKey with parameters.
	 * A private value of odd length is padded with a leading zero byte.
	 *
	 *@param header		a SDO header which defines general properties of the key
	 *@param private_ecc	the ECC parameter "d" (private key) which lies in the range 0..n-1 for <br>
	 *					the parameter "n" which is equivalent to the specification of "n"<br>
	 *					in the eccParams-instance<br>
	 *@param eccParams	all essential parameters of the ECC system and the corresponding<br>
	 *             		ECC Base Point for this asymmetric key
	 *
	 *@see SDOHeader
	 *@see ECCParams
	 */
	public ECCKey(SDOHeader header, byte[] private_ecc, ECCParams eccParams) {
		this.header = header;
		// pad odd-length values to an even length with a leading zero byte
		if ((private_ecc.length % 2) != 0) {
			this.private_ecc = new byte[private_ecc.length + 1];
			this.private_ecc[0] = 0;
			System.arraycopy(private_ecc, 0, this.private_ecc, 1, private_ecc.length);
		} else
			this.private_ecc = private_ecc;
		this.eccParams = new ECCParams(eccParams.getCharacteristic(),
		                               eccParams.getModulus(),
		                               eccParams.getCoefficientA(),
		                               eccParams.getCoefficientB(),
		                               eccParams.getBasepointX(),
		                               eccParams.getBasepointY(),
		                               eccParams.getBasepointOrder());
	}

    /**
     * CreateSDOHeaderList creates a BER TLV-structure containing the
     * header information of this key: the key tag, the SDO header (A0)
     * and, when values are hidden, the lengths of the ECC private key
     * elements (7F48).<br>
     * In the case of hidden values, only the tags and lengths of the fields
     * are written, the dimension information of this object is preserved.
     *
     *@param type			{@link KeyType} of the key; only PRIVATE_ECC is supported
     *@param header_values	flag, if false is set, the values are hidden and only tags and lengths are written
     *
     *@return byte[] containing all B(asic)E(ncoding)R(ules)-TLV-styled information
     */
    public byte[] CreateSDOHeaderList(KeyType type, boolean header_values) {
        int i = 0;
        byte[] temp = new byte[256];
        if (header.access == null)
            throw new RuntimeException(MESSAGES[1]);
        if (header_values == false) {
            temp[i++] = 0x4d; // CONSTRUCTED_TAG
            temp[i++] = 0x00; // len
        }
        if (type == KeyType.PRIVATE_ECC) {
            temp[i++] = (byte) 0xbf; // TAG_KEY_ECC
            temp[i++] = (byte) 0x91;
            temp[i++] = header.keyID;
            temp[i++] = (byte) 0x00;
            temp[i++] = (byte) 0xa0; // TAG_SDO_HEADER
            int len_pos = i;
            temp[i++] = (byte) 0x00;
            if (header.name != null) {
                temp[i++] = (byte) 0x84; // TAG_KEY_NAME
                temp[i++] = (byte) header.name.length;
                if (header_values) {
                    System.arraycopy(header.name, 0, temp, i, header.name.length);
                    i += header.name.length;
                }
            }
            if (header.maxUsageCount != -1) {
                temp[i++] = (byte) 0x9c; // TAG_MAX_USAGE_COUNT
                temp[i++] = (byte) 0x02;
                if (header_values) {
                    temp[i++] = (byte) (header.maxUsageCount >> 8);
                    temp[i++] = (byte) header.maxUsageCount;
                }
            }
            if (type == KeyType.PRIVATE_ECC) {
                if (header.nonRepFlag == -1)
                    throw new
                            RuntimeException(MESSAGES[0]);
                temp[i++] = (byte) 0x9e; // TAG_NONREPUDIATION_FLAG
                temp[i++] = (byte) 0x01;
                if (header_values)
                    temp[i++] = (byte) header.nonRepFlag;
            }
            if (header.len != -1) {
                temp[i++] = (byte) 0x80; // TAG_MAX_DATA_LEN
                temp[i++] = (byte) 0x02;
                if (header_values) {
                    temp[i++] = (byte) (header.len >> 8);
                    temp[i++] = (byte) header.len;
                }
            }

            temp[i++] = (byte) 0xa1; // TAG_KEY_ACCESS
            if (header_values) {
                temp[i++] = (byte) header.access.toByteArray().length;
                System.arraycopy(header.access.toByteArray(), 0, temp, i, header.access.toByteArray().length);
                i += header.access.toByteArray().length;
            }
            else if (header.access.toByteArray().length == 5) {
                temp[i++] = (byte) 0x02;
                temp[i++] = header.access.toByteArray()[0];
                temp[i++] = (byte) 0x03;
            }
            else {
                temp[i++] = (byte) 0x04;
                temp[i++] = (byte) 0xcb;
                temp[i++] = (byte) 0x03;
                temp[i++] = (byte) 0xcc;
                temp[i++] = (byte) 0x03;
            }
            if (header.info != null) {
                temp[i++] = (byte) 0x85; // TAG_ADD_INFO
                temp[i++] = (byte) header.info.length;
                if (header_values) {
                    System.arraycopy(header.info, 0, temp, i, header.info.length);
                    i += header.info.length;
                }
            }
            temp[len_pos] = (byte) (i - len_pos - 1);
            if (type == KeyType.PRIVATE_ECC && header_values == false) {
                if (private_ecc == null || eccParams == null || (eccParams.getCharacteristic() !=
                                                                 0 && eccParams.getCharacteristic() != 1) ||
                    eccParams.getModulus() == null || eccParams.getCoefficientA() == null ||
                    eccParams.getCoefficientB() == null || eccParams.getBasepointX() == null ||
                    eccParams.getBasepointY() == null || eccParams.getBasepointOrder() == null) {
                    throw new RuntimeException(MESSAGES[3]);
                }
                eccParams.getCharacteristic();
                byte[] modulus = eccParams.getModulus();
                byte[] coefficienta = eccParams.getCoefficientA();
                byte[] coefficientb = eccParams.getCoefficientB();
                byte[] basepointx = eccParams.getBasepointX();
                byte[] basepointy = eccParams.getBasepointY();
                byte[] bo = eccParams.getBasepointOrder();
                temp[i++] = (byte) 0x7f; //TAG_EC_PRIV
                temp[i++] = (byte) 0x48;
                len_pos = i;
                temp[i++] = (byte) 0x00;

                temp[i++] = (byte) 0x92;
                byte[] ptemp = Conversions.GetBerLen(private_ecc.length);
                System.arraycopy(ptemp, 0, temp, i, ptemp.length);
                i += ptemp.length;
                temp[i++] = (byte) 0xc7; //TAG_EC_CHARACTERISTIC
                temp[i++] = (byte) 0x01;
                temp[i++] = (byte) 0x93; //TAG_EC_MODULUS
                ptemp = Conversions.GetBerLen(modulus.length);
                System.arraycopy(ptemp, 0, temp, i, ptemp.length);
                i += ptemp.length;
                temp[i++] = (byte) 0x94; //TAG_EC_COEFFICIENTA
                ptemp = Conversions.GetBerLen(coefficienta.length);
                System.arraycopy(ptemp, 0, temp, i, ptemp.length);
                i += ptemp.length;
                temp[i++] = (byte) 0x95; //TAG_EC_COEFFICIENTB
                ptemp = Conversions.GetBerLen(coefficientb.length);
                System.arraycopy(ptemp, 0, temp, i, ptemp.length);
                i += ptemp.length;
                temp[i++] = (byte) 0xc3; //TAG_EC_BASEPOINTX
                ptemp = Conversions.GetBerLen(basepointx.length);
                System.arraycopy(ptemp, 0, temp, i, ptemp.length);
                i += ptemp.length;
                temp[i++] = (byte) 0xc4; //TAG_EC_BASEPOINTY
                ptemp = Conversions.GetBerLen(basepointy.length);
                System.arraycopy(ptemp, 0, temp, i, ptemp.length);
                i += ptemp.length;
                temp[i++] = (byte) 0x97; //TAG_EC_BASEPOINTORDER
                ptemp = Conversions.GetBerLen(bo.length);
                System.arraycopy(ptemp, 0, temp, i, ptemp.length);
                i += ptemp.length;
                temp[len_pos] = (byte) (i - len_pos - 1);
            }
        } else
            throw new RuntimeException(MESSAGES[2]);
        if (header_values == false) {
            temp[1] = (byte) (i - 2);
            temp[5] = (byte) (temp[1] - 4);
        } else
            temp[3] = (byte) (i - 4);
        byte[] p = new byte[i];
        System.arraycopy(temp, 0, p, 0, i);
        return p;
    }

    /**
     * SDOUpdate can be used to update all selectable information of the crypto-object
     * this class represents and returns a fully BER-compliant TLV-structure
     * assembled in a byte-array.
     *
     *@param type	a {@link KeyType}; only PRIVATE_ECC is supported
     *@param tag	defines the Tag which has to be updated in the asymmetric key file
     *@return byte-array containing the BER-TLV-encoded update-request
     */
    public byte[] SDOUpdate(KeyType type, int tag) {
        int i = 0, length = 0;
        byte[] res = new byte[512], temp = new byte[512];

        byte characteristic = eccParams.getCharacteristic();
        byte[] modulus = eccParams.getModulus();
        byte[] coefficienta = eccParams.getCoefficientA();
        byte[] coefficientb = eccParams.getCoefficientB();
        byte[] basepointx = eccParams.getBasepointX();
        byte[] basepointy = eccParams.getBasepointY();
        byte[] bo = eccParams.getBasepointOrder();

        res[0] = (byte) 0xbf;
        res[2] = header.keyID;
        if (type == KeyType.PRIVATE_ECC) {
            res[1] = (byte) 0x91;
        } else
            throw new RuntimeException(MESSAGES[4]);

        byte[] ptemp;

        temp[i++] = 0x7f;
        temp[i++] = 0x48;
        if (tag == Tags.ECC_Private) {
            ptemp = Conversions.GetBerLen(private_ecc.length + 1 + Conversions.GetBerLen(private_ecc.length).length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            temp[i++] = (byte) 0x92;
            ptemp = Conversions.GetBerLen(private_ecc.length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            System.arraycopy(private_ecc, 0, temp, i, private_ecc.length);
            i += private_ecc.length;
        }
        if (tag == Tags.ECC_Characteristic) {
            temp[i++] = 0x03;
            temp[i++] = (byte) 0xc7;
            temp[i++] = 0x01;
            temp[i++] = characteristic;
        }
        if (tag == Tags.ECC_PRK_Modulus) {
            ptemp = Conversions.GetBerLen(modulus.length + 1 + Conversions.GetBerLen(modulus.length).length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            temp[i++] = (byte) 0x93;
            ptemp = Conversions.GetBerLen(modulus.length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            System.arraycopy(modulus, 0, temp, i, modulus.length);
            i += modulus.length;
        }
        if (tag == Tags.ECC_PRK_CoefficientA) {
            ptemp = Conversions.GetBerLen(coefficienta.length + 1 + Conversions.GetBerLen(coefficienta.length).length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            temp[i++] = (byte) 0x94;
            ptemp = Conversions.GetBerLen(coefficienta.length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            System.arraycopy(coefficienta, 0, temp, i, coefficienta.length);
            i += coefficienta.length;
        }
        if (tag == Tags.ECC_PRK_CoefficientB) {
            ptemp = Conversions.GetBerLen(coefficientb.length + 1 + Conversions.GetBerLen(coefficientb.length).length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            temp[i++] = (byte) 0x95;
            ptemp = Conversions.GetBerLen(coefficientb.length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            System.arraycopy(coefficientb, 0, temp, i, coefficientb.length);
            i += coefficientb.length;
        }
        if (tag == Tags.ECC_BasepointX) {
            ptemp = Conversions.GetBerLen(basepointx.length + 1 + Conversions.GetBerLen(basepointx.length).length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            temp[i++] = (byte) 0xc3;
            ptemp = Conversions.GetBerLen(basepointx.length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            System.arraycopy(basepointx, 0, temp, i, basepointx.length);
            i += basepointx.length;
        }
        if (tag == Tags.ECC_BasepointY) {
            ptemp = Conversions.GetBerLen(basepointy.length + 1 + Conversions.GetBerLen(basepointy.length).length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            temp[i++] = (byte) 0xc4;
            ptemp = Conversions.GetBerLen(basepointy.length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            System.arraycopy(basepointy, 0, temp, i, basepointy.length);
            i += basepointy.length;
        }
        if (tag == Tags.ECC_PRK_BasepointOrder) {
            ptemp = Conversions.GetBerLen(bo.length + 1 + Conversions.GetBerLen(bo.length).length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            temp[i++] = (byte) 0x97;
            ptemp = Conversions.GetBerLen(bo.length);
            System.arraycopy(ptemp, 0, temp, i, ptemp.length);
            i += ptemp.length;
            System.arraycopy(bo, 0, temp, i, bo.length);
            i += bo.length;
        }
        length = i;
        ptemp = Conversions.GetBerLen(length);
        System.arraycopy(ptemp, 0, res, 3, ptemp.length);
        i = ptemp.length + 3;
        System.arraycopy(temp, 0, res, i, length);
        i += length;
        byte[] p = new byte[i];
        System.arraycopy(res, 0, p, 0, i);
        return p;
    }
}
