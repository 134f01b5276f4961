/*
 * Holds a Diffie-Hellman private key, public key and modulus together with an SDO header, and
 * converts between them and card byte structures. The constructors pad odd-length values with a
 * leading zero. CreateSDOHeaderList writes a tag-and-length header list, and SDOUpdate writes one
 * component with its value inside a 7F48 template. CreateKeyFromSDO parses a returned structure
 * back into the header, the public key or the modulus. All three read the shared header for the
 * key ID, and the two builders reject any key type other than PRIVATE_DH.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;

/**
 * Diffie-Hellman key kept as SDO components, with builders for SDO header lists and update data.
 */

public class  DiffieHellmanKey
{
    /**
     * Public and shared: its keyID, name and dates feed both builders, and CreateKeyFromSDO hands
     * A0 blocks to it for parsing.
     */
    public SDOHeaderGezgin header;
    //tag 85
    private byte[] privateKey;
    //tag 84
    private byte[] publicKey;
    //tag 81
    private byte[] modulus;

    /**
     * Constructor
     */

    public DiffieHellmanKey()
    {
        // Components start null, so the non-template header list throws until a private key and
        // modulus are set.
        this.header = new SDOHeaderGezgin();
        privateKey = null;
        publicKey = null;
        modulus = null;
    }

    /**
     * Public-key form: privateKey is left null, so a later non-template CreateSDOHeaderList fails
     * its null check. publicKey and modulus must be non-null because their lengths are read.
     */
    public DiffieHellmanKey( SDOHeaderGezgin header,byte[] publicKey, byte[] modulus, byte[] p, byte[] q )
    {
        this.header = header;

        try
        {
            // An odd-length value gets one leading zero byte so its stored length is even, e.g. 0A
            // 0B 0C becomes 00 0A 0B 0C. An even-length array is kept as the caller's reference,
            // not copied.
            if (publicKey.length % 2 != 0)
            {
                this.publicKey = new byte[ publicKey.length + 1 ];
                this.publicKey[ 0 ] = 0;
                System.arraycopy( publicKey, 0, this.publicKey, 1, publicKey.length );
            }
            else
                this.publicKey = publicKey;

            if (modulus .length % 2 != 0)
            {
                this.modulus = new byte[ modulus.length + 1 ];
                this.modulus[ 0 ] = 0;
                System.arraycopy( modulus , 0, this.modulus, 1, modulus.length );
            }
            else
                this.modulus = modulus;
        }
        catch (RuntimeException e)
        {
            throw e;
        }
    }

    /**
     * Full form: privateKey and modulus must be non-null because their lengths are read. A null
     * publicKey is stored as null and later left out of the header list and of public-key updates.
     */
    public DiffieHellmanKey( SDOHeaderGezgin header, byte[] privateKey, byte[] publicKey, byte[] modulus, byte[] p, byte[] q )
    {
        this.header = header;

        try
        {
            if (privateKey.length % 2 != 0)
            {
                this.privateKey = new byte[ privateKey.length + 1 ];
                this.privateKey[ 0 ] = 0;
                System.arraycopy( privateKey, 0, this.privateKey, 1, privateKey.length );
            }
            else
                this.privateKey = privateKey;

            if (publicKey != null)
            {
                if (publicKey.length % 2 != 0)
                {
                    this.publicKey = new byte[ publicKey.length + 1 ];
                    this.publicKey[ 0 ] = 0;
                    System.arraycopy( publicKey, 0, this.publicKey, 1, publicKey.length );
                }
                else
                    this.publicKey = publicKey;
            }
            else
                this.publicKey = publicKey;

            if (modulus.length % 2 != 0)
            {
                this.modulus = new byte[ modulus.length + 1 ];
                this.modulus[ 0 ] = 0;
                System.arraycopy( modulus, 0, this.modulus, 1, modulus.length );
            }
            else
                this.modulus = modulus;

        }
        catch (RuntimeException e)
        {
            throw e;
        }
    }

    private static final String[] messages;

    /**
     * Filled once at class load by passing each entry through decode; entries 0 to 5 serve as
     * exception text in the methods below.
     */
    static
    {
        String[] encoded = new String[]{ "", "", "", "", "", "" };
        messages = new String[ encoded.length ];
        for (int i = 0; i < encoded.length; i++)
            messages[ i ] = decode( encoded[ i ] );
    }

    // messages are stored XOR-masked with a repeating five-value key
    private static String decode( String s )
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 115;
                    break;
                case 1:
                    mask = 119;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 15;
                    break;
                default:
                    mask = 53;
                    break;
            }
            chars[ i ] = (char) (chars[ i ] ^ mask);
        }
        return new String( chars ).intern();
    }

    /**
     * Builds a list of tags with their lengths but no component values. With onlyTemplate it
     * returns BF 92 keyID len A0 len, then the 84 name entry with the name bytes. Otherwise it
     * wraps that in 4D len, writes only the tag and length of the name, and adds a 7F48 template
     * listing the lengths of the private key, the optional public key and the modulus.
     */
    public byte[] CreateSDOHeaderList( KeyType keyType, boolean onlyTemplate )
    {
        try
        {
            // Dates, when present, must be six bytes; they are checked here but not written into
            // the list.
            if (header.effectiveDate != null && header.effectiveDate.length != 6)
                throw new RuntimeException( messages[ 4 ] );
            if (header.expirationDate != null && header.expirationDate.length != 6)
                throw new RuntimeException( messages[ 3 ] );
        } catch (RuntimeException e1)
        {
            throw e1;
        }

        int offset = 0;
        // Fixed 256-byte buffer; every length below is stored as a single cast byte, so the layout
        // assumes short content.
        byte[] sdo = new byte[ 256 ];

        try
        {
            if (!onlyTemplate)
            {
                // sdo header
                sdo[ offset++ ] = 0x4D;
                sdo[ offset++ ] = 0x00; // place holder for len
            }
        } catch (RuntimeException e)
        {
            throw e;
        }
        try
        {
            if ( keyType == KeyType.PRIVATE_DH )
            {
                sdo[ offset++ ] = (byte) 0xBF;
                sdo[ offset++ ] = (byte) 0x92;
            } else throw new RuntimeException( messages[ 1 ] );
        } catch (RuntimeException ex)
        {
            throw ex;
        }


        // The 00 after the key ID is the length byte of the BF92 object, patched at the end.
        sdo[ offset++ ] = header.keyID;
        sdo[ offset++ ] = 0x00;
        sdo[ offset++ ] = (byte) 0xA0;
        int tmpLenOffset = offset;
        sdo[ offset++ ] = 0x00;// place holder for len
        if ( header.name != null )
        {
            sdo[ offset++ ] = (byte) 0x84; // dfname flag
            sdo[ offset++ ] = (byte) header.name.length; // df name length
            if (onlyTemplate)
            {
                System.arraycopy( header.name, 0, sdo, offset, header.name.length );
                offset += header.name.length;
            }
        }
        try
        {
            // fill sdo len
            sdo[ tmpLenOffset ] = (byte) (offset - tmpLenOffset - 1);

            if ( keyType == KeyType.PRIVATE_DH && !onlyTemplate )
            {
                // Only reached outside template mode, where the private key and modulus lengths
                // are required.
                if (privateKey == null || modulus == null)
                    throw new RuntimeException( messages[ 2 ] );
                sdo[ offset++ ] = 0x7F;
                sdo[ offset++ ] = 0x48; // parameters template
                tmpLenOffset = offset;
                sdo[ offset++ ] = 0x00;// place holder for len;
                sdo[ offset++ ] = (byte) 0x85; // private key tag

                byte[] berLen = Conversions.GetBerLen( privateKey.length );
                System.arraycopy( berLen, 0, sdo, offset, berLen.length );
                offset += berLen.length;

                if ( publicKey != null )
                {
                    sdo[ offset++ ] = (byte) 0x84; // primitive public
                    // key value
                    berLen = Conversions.GetBerLen( publicKey.length );
                    System.arraycopy( berLen, 0, sdo, offset, berLen.length );
                    offset += berLen.length;

                }

                sdo[ offset++ ] = (byte) 0x81; // modulus
                berLen = Conversions.GetBerLen( modulus.length );
                System.arraycopy( berLen, 0, sdo, offset, berLen.length );
                offset += berLen.length;
                // fill sdo len
                sdo[ tmpLenOffset ] = (byte) (offset - tmpLenOffset - 1);
            }

            if (!onlyTemplate)
            {
                // Outside template mode the 4D length covers everything after its two header
                // bytes, and the BF92 length at index 5 is four less, i.e. offset minus 6. In
                // template mode index 3 gets offset minus 4, which is 7 for the 11-byte example
                // above.
                sdo[ 1 ] = (byte) ((offset - 2));
                sdo[ 5 ] = (byte) (sdo[ 1 ] - 4);
            } else
                sdo[ 3 ] = (byte) ((offset - 4));
            // Trimmed copy so the caller receives exactly offset bytes.
            byte[] sdoTemp = new byte[ offset];
            System.arraycopy( sdo, 0, sdoTemp, 0, offset );
            return sdoTemp;
        } catch (RuntimeException e)
        {
            throw e;
        }

    }


    /**
     * Returns BF 92 keyID and a length, then 7F 48 with a length and one tagged component chosen
     * by sdoTag. The component is the public key (84), the private key (85) or the modulus (81),
     * each with its length and value.
     */
    public byte[] SDOUpdate( KeyType keyType, int sdoTag )
    {
        int offset = 0;
        byte[] first = new byte[ 512 ];
        byte[] sec = new byte[ 512 ];

        try
        {
            sec[ 0 ] = (byte) 0xBF;
            sec[ 2 ] = header.keyID;

            if ( keyType == KeyType.PRIVATE_DH )
            {
                sec[ 1 ] = (byte) 0x92;

                first[ offset++ ] = 0x7F;
                first[ offset++ ] = 0x48; // parameters template

                // A null public key writes nothing after 7F 48 here. An sdoTag matching none of
                // the three constants also leaves the template as just those two bytes.
                if ( sdoTag == Tags.DHpub && publicKey != null )
                {
                    // The template length covers the tag byte, the component's own length bytes
                    // and its value. E.g. a 4-byte public key whose length encodes as one byte
                    // gives 4 + 1 + 1 = 6, so first becomes 7F 48 06 84 04 plus four bytes and
                    // offset is 9.
                    byte[] berLen = Conversions.GetBerLen( publicKey.length + 1 + Conversions.GetBerLen(publicKey.length).length );
                    System.arraycopy( berLen, 0, first, offset, berLen.length );
                    offset += berLen.length;
                    first[ offset++ ] = (byte) 0x84; // primitive public key
                    // value
                    berLen = Conversions.GetBerLen( publicKey.length );
                    System.arraycopy( berLen, 0, first, offset, berLen.length );
                    offset += berLen.length;
                    System.arraycopy( publicKey, 0, first, offset, publicKey.length );
                    offset += publicKey.length;
                }
                if ( sdoTag == Tags.DHpri )
                {
                    // Same layout as the public key, with tag 85; privateKey must be non-null here
                    // because its length is read unconditionally.
                    byte[] berLen = Conversions.GetBerLen( privateKey.length + 1 + Conversions.GetBerLen(privateKey.length).length );
                    System.arraycopy( berLen, 0, first, offset, berLen.length );
                    offset += berLen.length;
                    first[ offset++ ] = (byte) 0x85; // private key tag
                    berLen = Conversions.GetBerLen( privateKey.length );
                    System.arraycopy( berLen, 0, first, offset, berLen.length );
                    offset += berLen.length;
                    System.arraycopy( privateKey, 0, first, offset, privateKey.length );
                    offset += privateKey.length;
                }
                if ( sdoTag == Tags.DHmodulus )
                {
                    byte[] berLen = Conversions.GetBerLen( modulus.length + 1 + Conversions.GetBerLen(modulus.length).length );
                    System.arraycopy( berLen, 0, first, offset, berLen.length );
                    offset += berLen.length;
                    first[ offset++ ] = (byte) 0x81; // modulus tag
                    berLen = Conversions.GetBerLen( modulus.length );
                    System.arraycopy( berLen, 0, first, offset, berLen.length );
                    offset += berLen.length;
                    System.arraycopy( modulus, 0, first, offset, modulus.length );
                    offset += modulus.length;
                }
            } else throw new RuntimeException( messages[ 0 ] );

            // BER length of the parameters template follows the SDO tag and key id
            byte[] totalLen = Conversions.GetBerLen( offset );
            // The outer header is three fixed bytes plus the length bytes. With the 9-byte
            // template above and a one-byte length 09, the result is BF 92 id 09 followed by the
            // template, 13 bytes in all.
            System.arraycopy( totalLen, 0, sec, 3, totalLen.length );
            int headerLen = totalLen.length + 3;

            System.arraycopy( first, 0, sec, headerLen, offset );

            byte[] sdoTemp = new byte[ headerLen + offset];
            System.arraycopy( sec, 0, sdoTemp, 0, headerLen + offset );
            return sdoTemp;
        } catch (RuntimeException e)
        {
            throw e;
        }
    }

    /**
     * Parses a card response into this object. An A0 block goes to header, while a 49 block
     * updates either publicKey (tag 84) or modulus (tag 81); any other shape leaves the object
     * unchanged.
     */
    public void CreateKeyFromSDO( byte[] sdo )
    {
        int tmp = 0;
        if (sdo[ 0 ] != (byte) 0xbf && sdo[ 1 ] != (byte) 0x92 && sdo[ 1 ] != (byte) 0xa2)
            throw new RuntimeException( messages[ 5 ] );

        try
        {

            // Skips the tag and ID in bytes 0 to 2 and the length field starting at index 3. A
            // byte below 0x80 is a one-byte length, while 0x8n adds n more bytes, e.g. 0x81 skips
            // two bytes so tmp becomes 5.
            tmp = 3 + ((sdo[ 3 ] < 0) ? (1 + (sdo[ 3 ] & 0x7F)) : 1);
        } catch (RuntimeException e)
        {
            throw e;
        }

        // The post-increment means the 49 check below looks one byte past the tested tag, so a
        // two-byte 7F 49 tag at tmp is matched by its second byte.
        if ( sdo[ tmp++ ] == (byte) 0xA0 )
        {
            header.CreateHeaderFromSDO( sdo );
            return;
        } else if (sdo[tmp] == (byte) 0x49)
        {
            // Skips the 49 byte and its length field in the same way, to land on the component
            // tag.
            tmp += 1 + ((sdo[tmp+1] < 0) ? (1 + (sdo[tmp+1] & 0x7F) ) : 1);

            if (sdo[tmp] == (byte) 0x84)
            {
                tmp += 1 +  ((sdo[ tmp + 1 ] < 0) ? (1 + (sdo[ tmp + 1 ] & 0x7F) ): 1);

                // The value runs from after its length field to the end of the array, not by the
                // encoded length. E.g. BF 92 id 05 7F 49 03 84 01 xx yields a one-byte public key
                // xx.
                this.publicKey = new byte[ sdo.length - tmp ];
                System.arraycopy( sdo, tmp , this.publicKey, 0, this.publicKey.length );
                return;
            } else if (sdo[tmp] == (byte) 0x81)
            {
                tmp += 1 + ((sdo[ tmp + 1 ] < 0) ? (1 + (sdo[ tmp + 1 ] & 0x7F)) : 1);

                this.modulus = new byte[ sdo.length - tmp ];
                System.arraycopy( sdo, tmp, this.modulus, 0, this.modulus.length );
                return;
            }
        }

    }


}
