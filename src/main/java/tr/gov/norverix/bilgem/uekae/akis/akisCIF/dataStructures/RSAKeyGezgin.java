/*
 * Holds the parts of an RSA key and converts them to and from tag-length-value byte sequences. A
 * public key has a modulus, a public exponent and an optional 12-byte CHR; a private key has P, Q,
 * DP, DQ, the coefficient and the modulus. The two data constructors left-pad odd-length parts
 * with a zero byte. The no-argument constructor instead leaves everything null for
 * CreateKeyFromSDO to fill by parsing. CreateSDOHeaderList emits component tags and lengths
 * without values (or a printable header with values), and SDOUpdate emits one component with its
 * value; both read header, so header must be set first.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.Conversions;

/**
 * Gezgin E represents a RSA key structure in which the key can be  either public or private.
 * The public and private key information is represented by one single class
 *
 */
public class RSAKeyGezgin
{
  //Public key component tags
  private static final short   CHR       = 0x0020;
  /**
   * Each tag is written as its low byte through a (byte) cast. CHR (0x20) is always written after
   * a 0x5F byte, so it forms the two-byte tag 5F20.
   */
  private static final short   MODULUS   = 0x0081;
  private static final short   PUBEXP    = 0x0082;

  //Private key component tags
  private static final short PRIME_VALUE_P           = 0x0092;
  private static final short PRIME_VALUE_Q           = 0x0093;
  private static final short COEFFICIENT             = 0x0094;
  private static final short EXPONENT_DP             = 0x0095;
  private static final short EXPONENT_DQ             = 0x0096;

  //Error messages, stored encoded
  private static final String[] MESSAGES = {
    decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
  };

  //The header
  public SDOHeaderGezgin header;
  
  //Private key components
  private byte[] primeP;
  private byte[] primeQ;
  private byte[] exponentDP;
  private byte[] exponentDQ;
  private byte[] coefficient;

  //Both public and private key components
  private byte[] modulus;

  //Public key component
  private byte[] publicExponent;

  private byte[] chr;

  /**
   * XORs each character with a mask picked by its position modulo 5, so positions 0 and 5 share
   * one mask. For example, position 7 gives 7 % 5 = 2 and is XORed with 8. XOR is its own inverse,
   * so running the method twice returns the input. The result is interned.
   */
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int index = 0; index < chars.length; index++)
    {
      int mask;
      switch (index % 5)
      {
        case 0:
          mask = 113;
          break;
        case 1:
          mask = 1;
          break;
        case 2:
          mask = 8;
          break;
        case 3:
          mask = 63;
          break;
        default:
          mask = 58;
          break;
      }
      chars[index] = (char)(chars[index] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * Leaves every part null, so calling CreateSDOHeaderList without print in this state throws,
   * until CreateKeyFromSDO or the caller fills the fields.
   */
  public RSAKeyGezgin()
  {
    header = new SDOHeaderGezgin();
    primeP = null;
    primeQ = null;
    exponentDP = null;
    exponentDQ = null;
    coefficient = null;
    modulus = null;
    publicExponent = null;
    chr = null;
  }

  /**
   * True only after the public constructor got a non-null CHR or CreateKeyFromSDO read a 5F20
   * element.
   */
  public boolean isCHRExists()
  {
    if (chr == null)
      return false;
    else
      return true;
  }
  
  /**
   * Constructor to be used when public key is in SDO format.
   * @param _sdoHeader Header of public SDO file.
   * @param _modulus Modulus of public key.
   * @param _publicExponent Public exponent of public key.
   * @param CHR Certificate holder reference part of public key.
   */
  public RSAKeyGezgin(SDOHeaderGezgin _sdoHeader, byte[] _modulus, byte[] _publicExponent, byte[] CHR)
  {
    // The header is stored by reference, so later changes the caller makes to it show up in this
    // key's output.
    header = _sdoHeader;
    
    // A zero byte is prepended to odd-length values so that every stored part has even length. As
    // an unsigned big-endian number its value is unchanged: a 129-byte modulus becomes 130 bytes
    // starting 0x00. An even-length array is kept as the caller's own array, not a copy.
    if (_modulus.length % 2 != 0)
    {
      modulus = new byte[_modulus.length+1];
      modulus[0] = 0;
      System.arraycopy(_modulus, 0, modulus, 1, _modulus.length);
    }
    else
      modulus = _modulus;
      
    // Same padding; a three-byte exponent 01 00 01 is stored as 00 01 00 01.
    if (_publicExponent.length % 2 != 0)
    {
      publicExponent = new byte[_publicExponent.length+1];
      publicExponent[0] = 0;
      System.arraycopy(_publicExponent, 0, publicExponent, 1, _publicExponent.length);
    }
    else
      publicExponent = _publicExponent;

    // A null CHR leaves chr null, so the 5F20 element is omitted later. Any non-null length other
    // than 12 throws MESSAGES[4].
    if (CHR == null)
      return;
    else if (CHR.length != 12)
      throw new RuntimeException(MESSAGES[4]);

    chr = CHR;
  }

  /**
   * Constructor to be used when private key is in SDO format.
   * @param _sdoHeader Header of private SDO file.
   * @param _primeP Prime value of P of private key.
   * @param _primeQ Prime value of Q of private key.
   * @param _exponentDP Exponent DP of private key.
   * @param _exponentDQ Exponent DQ of private key.
   * @param _coefficient Coefficient of private key.
   * @param _modulus Modulus of private key.
   */
  public RSAKeyGezgin(SDOHeaderGezgin _sdoHeader, byte[] _primeP, byte[] _primeQ, byte[] _exponentDP,
                byte[] _exponentDQ, byte[] _coefficient, byte[] _modulus)
  {
    header = _sdoHeader;
    
    // Each of the six parts is padded the same way. There are no null checks, so a null argument
    // fails at its length read.
    if (_primeP.length % 2 != 0)
    {
      primeP = new byte[_primeP.length+1];
      primeP[0] = 0;
      System.arraycopy(_primeP, 0, primeP, 1, _primeP.length);
    }
    else
      primeP = _primeP;
      
    if (_primeQ.length % 2 != 0)
    {
      primeQ = new byte[_primeQ.length+1];
      primeQ[0] = 0;
      System.arraycopy(_primeQ, 0, primeQ, 1, _primeQ.length);
    }
    else
      primeQ = _primeQ;
    
    if (_exponentDP.length % 2 != 0)
    {
      exponentDP = new byte[_exponentDP.length+1];
      exponentDP[0] = 0;
      System.arraycopy(_exponentDP, 0, exponentDP, 1, _exponentDP.length);
    }
    else
      exponentDP = _exponentDP;
    
    if (_exponentDQ.length % 2 != 0)
    {
      exponentDQ = new byte[_exponentDQ.length+1];
      exponentDQ[0] = 0;
      System.arraycopy(_exponentDQ, 0, exponentDQ, 1, _exponentDQ.length);
    }
    else
      exponentDQ = _exponentDQ;
    
    if (_coefficient.length % 2 != 0)
    {
      coefficient = new byte[_coefficient.length+1];
      coefficient[0] = 0;
      System.arraycopy(_coefficient, 0, coefficient, 1, _coefficient.length);
    }
    else
      coefficient = _coefficient;
    
    if (_modulus.length % 2 != 0)
    {
      modulus = new byte[_modulus.length+1];
      modulus[0] = 0;
      System.arraycopy(_modulus, 0, modulus, 1, _modulus.length);
    }
    else
      modulus = _modulus;
  }
  
  /**
   * Creates standard Gezgin E header list from a key with given type.
   * @param keyType Type of the key.
   * @param print true if method is to be called from print method.
   * @return byte array containing the Gezgin E header correspondend for the key.
   */
  public byte[] CreateSDOHeaderList(KeyType keyType, boolean print)
  {
    // Every length in this list is written as a single byte, and the scratch buffer is 256 bytes.
    byte [] temp = new byte[256];
    int offset = 0;
    int beginOffset;
    
    //Gezgin SDO list tag and length
    if (!print)
    {
      // The 4D list tag and its length placeholder are written only outside print mode. This
      // shifts later positions by two, which is why the final patch writes to index 1 and 5 here
      // but to index 3 in print mode.
      temp[offset++] = 0x4D;
      temp[offset++] = (byte)0x00; //length of the objectlist
    }
    
    //object tag and length
    if (keyType == KeyType.PRIVATE_RSA)
    {
      temp[offset++] = (byte)0xBF;
      temp[offset++] = (byte)0x90;
    }
    else if (keyType == KeyType.PUBLIC_RSA)
    {
      temp[offset++] = (byte)0xBF;
      temp[offset++] = (byte)0xA0;
    }
    else
      throw new RuntimeException(MESSAGES[1]);

    // Key ID after the two-byte object tag, then a placeholder object length patched at the end,
    // then the A0 header tag.
    temp[offset++] = header.keyID;
    temp[offset++] = 0;   //object length, set below
    temp[offset++] = (byte)0xA0;

    //header length
    beginOffset = offset;
    // Placeholder for the header length; beginOffset keeps its index for the patch below.
    temp[offset++] = 0;

    //Description; values are only included when printing
    if (header.name != null)
    {
      // The tag and length are always written, but the value bytes only in print mode, so in the
      // list form the header length counts tags and lengths only.
      temp[offset++] = (byte)0x84;
      temp[offset++] = (byte)header.name.length;
      if (print)
      {
        System.arraycopy(header.name, 0, temp, offset, header.name.length);
        offset += header.name.length;
      }
    }

    //Effective and expiration dates and usage OID
    if (keyType == KeyType.PUBLIC_RSA)
    {
      // Dates are always six bytes: a 06 length is written and exactly six bytes are copied.
      if (header.effectiveDate != null)
      {
        temp[offset++] = (byte)0x5F;
        temp[offset++] = (byte)0x25;
        temp[offset++] = (byte)0x06;
        if (print)
        {
          System.arraycopy(header.effectiveDate, 0, temp, offset, 6);
          offset += 6;
        }
      }
      if (header.expirationDate != null)
      {
        temp[offset++] = (byte)0x5F;
        temp[offset++] = (byte)0x24;
        temp[offset++] = (byte)0x06;
        if (print)
        {
          System.arraycopy(header.expirationDate, 0, temp, offset, 6);
          offset += 6;
        }
      }
      if (header.usageOID != null)
      {
        temp[offset++] = (byte)0x06;
        temp[offset++] = (byte)header.usageOID.length;
        if (print)
        {
          System.arraycopy(header.usageOID, 0, temp, offset, header.usageOID.length);
          offset += header.usageOID.length;
        }
      }
    }

    // Header length is the count of bytes after the placeholder. For example, a non-print public
    // key with a name and both dates writes 2 + 3 + 3 = 8, so 8 is stored.
    temp[beginOffset] = (byte)(offset-beginOffset-1);
    
    //Public or Private Key
    if (keyType == KeyType.PRIVATE_RSA && !print)
    {
      // All six private parts are required, or MESSAGES[2] is thrown. Each is written as a tag
      // plus the BER length of the padded array, with no value bytes.
      if (primeP != null && primeQ != null && exponentDP != null &&
          exponentDQ != null && coefficient != null && modulus != null)
      {
        // 7F48 opens the private-key container; the public branch uses 7F49.
        temp[offset++] = 0x7F;
        temp[offset++] = 0x48;
        beginOffset = offset;
        temp[offset++] = 0x0;

        temp[offset++] = (byte)PRIME_VALUE_P;
        byte [] berLen = Conversions.GetBerLen(primeP.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;

        temp[offset++] = (byte)PRIME_VALUE_Q;
        berLen = Conversions.GetBerLen(primeQ.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;

        temp[offset++] = (byte)EXPONENT_DP;
        berLen = Conversions.GetBerLen(exponentDP.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;

        temp[offset++] = (byte)EXPONENT_DQ;
        berLen = Conversions.GetBerLen(exponentDQ.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;

        temp[offset++] = (byte)COEFFICIENT;
        berLen = Conversions.GetBerLen(coefficient.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;

        temp[offset++] = (byte)MODULUS;
        berLen = Conversions.GetBerLen(modulus.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;
        // Patches the container length with the bytes written after its placeholder.
        temp[beginOffset] = (byte)(offset-beginOffset-1);
      }
      else
        throw new RuntimeException(MESSAGES[2]);
    }
    else if (keyType == KeyType.PUBLIC_RSA && !print)
    {
      if (modulus != null && publicExponent != null)
      {
        temp[offset++] = 0x7F;
        temp[offset++] = 0x49;
        beginOffset = offset;
        temp[offset++] = 0x0;

        temp[offset++] = (byte)MODULUS;
        byte [] berLen = Conversions.GetBerLen(modulus.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;
        
        temp[offset++] = (byte)PUBEXP;
        berLen = Conversions.GetBerLen(publicExponent.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;
        
        // The CHR element is added only when chr is set, as tag 5F20 and its length.
        if (chr != null)
        {
          temp[offset++] = 0x5F;
          temp[offset++] = (byte)CHR;
          berLen = Conversions.GetBerLen(chr.length);
          System.arraycopy(berLen, 0, temp, offset, berLen.length);
          offset += berLen.length;
        }
        
        temp[beginOffset] = (byte)(offset-beginOffset-1);
      }
      else
        throw new RuntimeException(MESSAGES[3]);
    }

    if (!print)
    {
      // The list length excludes the 4D tag and this byte itself. The object length then subtracts
      // the BF, second tag byte, key ID and object length byte, four bytes in all. Example: offset
      // 30 gives 28 and 24. In print mode the object starts at index 0, so its length is offset
      // minus 4.
      temp[1] = (byte)(offset-2);               //SDOList length
      temp[5] = (byte)(temp[1]-(byte)4);       //object length
    }
    else
      temp[3] = (byte)(offset-4);               //object length

    //create byte array with correct size
    byte [] b = new byte[offset];
    // Trims the scratch buffer to exactly the bytes written.
    System.arraycopy(temp, 0, b, 0, offset);
    return b;
  }
  
  /**
   * Builds a single-component object: BF, 90 or A0, key ID, BER length, then a 7F48 or 7F49
   * container holding one tag, length and value. subTag must equal one of the tag constants, for
   * example 0x81 for the modulus, and the chosen part must be non-null.
   */
  public byte[] SDOUpdate(KeyType keyType, int subTag)
  {
    byte [] result;
    byte [] temp = new byte[512];
    byte [] temp2 = new byte[512];
    int offset = 0;
    
    // temp2 receives the object tag and key ID now; its second tag byte is set per key type, and
    // the container built in temp is appended at the end.
    temp2[0] = (byte)0xBF;
    temp2[2] = header.keyID;
    
    if (keyType == KeyType.PRIVATE_RSA)
    {
      temp2[1] = (byte)0x90;

      temp[offset++] = 0x7F;
      temp[offset++] = 0x48;
      if (subTag == PRIME_VALUE_P)
      {
        // The container length covers the value, one tag byte and the size of the value's own
        // length field. If GetBerLen(128) yields two bytes, a 128-byte P gives 128 + 1 + 2 = 131.
        byte [] berLen = Conversions.GetBerLen(primeP.length + 1 + Conversions.GetBerLen(primeP.length).length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;
        
        temp[offset++] = (byte)PRIME_VALUE_P;
        berLen = Conversions.GetBerLen(primeP.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;

        System.arraycopy(primeP, 0, temp, offset, primeP.length);
        offset += primeP.length;
      }
      else if (subTag == PRIME_VALUE_Q)
      {
        // Same layout as P, using Q.
        byte [] berLen = Conversions.GetBerLen(primeQ.length + 1 + Conversions.GetBerLen(primeQ.length).length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;
        
        temp[offset++] = (byte)PRIME_VALUE_Q;
        berLen = Conversions.GetBerLen(primeQ.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;

        System.arraycopy(primeQ, 0, temp, offset, primeQ.length);
        offset += primeQ.length;
      }
      else if (subTag == EXPONENT_DP)
      {
        // Same layout, using DP.
        byte [] berLen = Conversions.GetBerLen(exponentDP.length + 1 + Conversions.GetBerLen(exponentDP.length).length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;
        
        temp[offset++] = (byte)EXPONENT_DP;
        berLen = Conversions.GetBerLen(exponentDP.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;

        System.arraycopy(exponentDP, 0, temp, offset, exponentDP.length);
        offset += exponentDP.length;
      }
      else if (subTag == EXPONENT_DQ)
      {
        // Same layout, using DQ.
        byte [] berLen = Conversions.GetBerLen(exponentDQ.length + 1 + Conversions.GetBerLen(exponentDQ.length).length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;
        
        temp[offset++] = (byte)EXPONENT_DQ;
        berLen = Conversions.GetBerLen(exponentDQ.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;

        System.arraycopy(exponentDQ, 0, temp, offset, exponentDQ.length);
        offset += exponentDQ.length;
      }
      else if (subTag == COEFFICIENT)
      {
        // Same layout, using the coefficient.
        byte [] berLen = Conversions.GetBerLen(coefficient.length + 1 + Conversions.GetBerLen(coefficient.length).length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;
        
        temp[offset++] = (byte)COEFFICIENT;
        berLen = Conversions.GetBerLen(coefficient.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;

        System.arraycopy(coefficient, 0, temp, offset, coefficient.length);
        offset += coefficient.length;
      }
      else if (subTag == MODULUS)
      {
        // Same layout, using the modulus of a private key.
        byte [] berLen = Conversions.GetBerLen(modulus.length + 1 + Conversions.GetBerLen(modulus.length).length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;
        
        temp[offset++] = (byte)MODULUS;
        berLen = Conversions.GetBerLen(modulus.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;

        System.arraycopy(modulus, 0, temp, offset, modulus.length);
        offset += modulus.length;
      }
    }
    else if (keyType == KeyType.PUBLIC_RSA)
    {
      temp2[1] = (byte)0xA0;
      
      temp[offset++] = 0x7F;
      temp[offset++] = 0x49;
      if (subTag == MODULUS)
      {
        // Public container with the modulus only, laid out as in the private branch.
        byte [] berLen = Conversions.GetBerLen(modulus.length + 1 + Conversions.GetBerLen(modulus.length).length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;
        
        temp[offset++] = (byte)MODULUS;
        berLen = Conversions.GetBerLen(modulus.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;

        System.arraycopy(modulus, 0, temp, offset, modulus.length);
        offset += modulus.length;
      }
      else if (subTag == PUBEXP)
      {
        // Public exponent element with its BER length.
        byte [] berLen = Conversions.GetBerLen(publicExponent.length + 1 + Conversions.GetBerLen(publicExponent.length).length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;
        
        temp[offset++] = (byte)PUBEXP;
        berLen = Conversions.GetBerLen(publicExponent.length);
        System.arraycopy(berLen, 0, temp, offset, berLen.length);
        offset += berLen.length;
        
        System.arraycopy(publicExponent, 0, temp, offset, publicExponent.length);
        offset += publicExponent.length;
      }
      else if (subTag == CHR)
      {
        // The CHR branch uses single-byte lengths. The container length is chr.length plus 5F, 20
        // and the length byte, so a 12-byte CHR gives 15.
        temp[offset++] = (byte)(chr.length+3);

        temp[offset++] = 0x5F;
        temp[offset++] = (byte)CHR;
        temp[offset++] = (byte)chr.length;
        System.arraycopy(chr, 0, temp, offset, chr.length);
        offset += chr.length;
      }
    }
    else
      throw new RuntimeException(MESSAGES[0]);
    
    // The object length counts the whole container, including its 7F48 or 7F49 tag.
    byte [] berLen = Conversions.GetBerLen(offset);
    System.arraycopy(berLen, 0, temp2, 3, berLen.length);
    System.arraycopy(temp, 0, temp2, 3+berLen.length, offset);
    
    // Result size is three header bytes plus the length field plus the container.
    result = new byte[offset+3+berLen.length];
    System.arraycopy(temp2, 0, result, 0, offset+3+berLen.length);
    
    return result;
  }

  /**
   * Creates Gezgin E key information from a sdo.
   * @param sdo sdo from which the key will be obtained
   */
  public void CreateKeyFromSDO(byte[] sdo)
  {
    int offset = 0;
    
    if (sdo[0] != (byte)0xBF && sdo[1] != (byte)0x90)
    {
      if (sdo[1] == (byte)0xA0)
      {
      }
      else
        throw new RuntimeException(MESSAGES[5]);
    }

    // Reads the object length field at index 3. If the high bit is set, the low seven bits count
    // the extra length bytes, so 0x82 means a three-byte field. offset then points past BF, the
    // second tag byte, the key ID and the whole field.
    int tempLen = 1;
    if (sdo[3] < 0)
      tempLen = (sdo[3]&0x7F) + 1;

    offset += (3+tempLen);
    
    // A0 content means a header object: the whole sdo goes to the header parser and no key part is
    // read.
    if (sdo[offset] == (byte)0xA0)
    {
      header.CreateHeaderFromSDO(sdo);
      return;
    }
    
    //Only the first public key component found is read
    if (sdo[offset+1] == 0x49)
    {
      // Skips the two-byte 7F49 tag and its length field, however wide, to reach the first
      // element.
      tempLen = 1;
      if (sdo[offset+2] < 0)
        tempLen = (sdo[offset+2]&0x7F) + 1;
      offset += (2+tempLen);
      
      // Only the first element is read. A modulus or exponent value is taken as every byte to the
      // end of sdo, not as many bytes as its encoded length.
      if (sdo[offset] == (byte)MODULUS)
      {
        tempLen = 1;
        if (sdo[offset+1] < 0)
          tempLen = (sdo[offset+1]&0x7F) + 1;
          
        offset += (1+tempLen);
        // For example, sdo of length 140 with offset 12 yields a 128-byte modulus.
        modulus = new byte[sdo.length-offset];
        System.arraycopy(sdo, offset, modulus, 0, modulus.length);
      }
      else if (sdo[offset] == (byte)PUBEXP)
      {
        tempLen = 1;
        if (sdo[offset+1] < 0)
          tempLen = (sdo[offset+1]&0x7F) + 1;
          
        offset += (1+tempLen);
        publicExponent = new byte[sdo.length-offset];
        System.arraycopy(sdo, offset, publicExponent, 0, publicExponent.length);
      }
      else if (sdo[offset] == (byte)0x5F && sdo[offset+1] == (byte)CHR)
      {
        // The CHR length is read from one byte at offset+2, and that many bytes are copied after
        // it.
        chr = new byte[sdo[offset+2]];
        System.arraycopy(sdo, offset+3, chr, 0, sdo[offset+2]);
      }
    }
    else
      return;
    
  }
  
}
