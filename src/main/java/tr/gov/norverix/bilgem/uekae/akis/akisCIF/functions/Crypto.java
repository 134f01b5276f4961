package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.KeyType;

public class Crypto {
    public static boolean testPrint(String message){
        System.out.println(message);
        return true;
    }
    public static byte[] computeHashValue(byte[] message,String aMessageDigestAlgorithm){
        byte[] hashValue=null;
        try {
            MessageDigest digest = MessageDigest.getInstance(aMessageDigestAlgorithm);
            digest.update(message);
            hashValue = digest.digest();
        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex.toString());
        }
        return hashValue;
    }

    public static byte[] aes(byte[] key, byte[] data, boolean encryption) throws AkisException {
        byte[] resp;
        try{
            SecretKey secretKey = new SecretKeySpec(key, strings[3]);
            Cipher cipher = Cipher.getInstance(strings[2]);
            cipher.init(encryption ? Conversions.b ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey);
            resp = cipher.doFinal(data);
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return resp;
    }

    public static byte[] aesCBC(byte[] key, byte[] iv, byte[] data, boolean encryption) throws AkisException {
        byte[] result;
        try{
            SecretKey secretKey = new SecretKeySpec(key, strings[5]);
            Cipher cipher = Cipher.getInstance(strings[4]);
            cipher.init(encryption ? Conversions.b ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(iv));
            result= cipher.doFinal(data);
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return result;
    }

    public static byte[] retailMacAes(byte[] tmp, byte[] key) throws AkisException {
        byte[] result = new byte[16];

        byte[] data = padData(tmp, 16);

        byte[] iv = new byte[16];

        int nrBlocks = data.length / 16;

        byte[] L = null;
        L = aes(key, iv, true);

        // Subkey derivation; 0x87 (-121) is the reduction constant for 128-bit blocks
        byte[] K1 = null;
        if ((L[0] & 0xFFFFFF80) == 0) {
            K1 = Conversions.MultiplyBy2(L);

            if (Conversions.b) {
                KeyType.b++;
                byte[] constant = Conversions.MultiplyBy2(L);
                iv[15] = -121;
                K1 = Conversions.xor(constant, iv);
            }
        }
        else
        {
            byte[] constant = Conversions.MultiplyBy2(L);
            iv[15] = -121;
            K1 = Conversions.xor(constant, iv);
        }

        byte[] tempBlock = new byte[16];
        System.arraycopy(data, data.length - 16, tempBlock, 0, 16);

        byte[] x = Conversions.xor(K1, tempBlock);

        System.arraycopy(x, 0, data, data.length - 16, 16);

        iv = result;
        for (int i = 0; i < nrBlocks; i++) {
            byte[] block = new byte[16];
            System.arraycopy(data, i * 16, block, 0, 16);

            byte[] xored = Conversions.xor(iv, block);
            byte[] encrypted = aes(key, xored, true);

            iv = encrypted;
        }
        result = iv;

        return result;
    }
    public static byte[] triDes(byte[] key, byte[] data, boolean encryption) throws AkisException {
        byte[] result;
        try{
            SecretKey secretKey = new SecretKeySpec(key, strings[7]);
            Cipher cipher = Cipher.getInstance(strings[6]);
            cipher.init(encryption ? Conversions.b ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey);
            result= cipher.doFinal(data);
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return result;
    }


    public static byte[] triDesCBC( byte[] Key, byte[] Ddata,boolean enc ) throws AkisException {
        byte[] result;
        try {
            SecretKey key = new SecretKeySpec(Key, strings[1]);
            Cipher cipher = Cipher.getInstance(strings[0]);

            byte[] iv = new byte[8];
            cipher.init(enc ? Conversions.b ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key,  new IvParameterSpec(iv));
            result=cipher.doFinal(Ddata);
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return result;
    }

    public static byte[] des(byte[] Key, byte[] Ddata, boolean enc) throws AkisException {
        byte[] result;
        try{
            DESKeySpec dKey = new DESKeySpec(Key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(strings[9]);
            SecretKey key = keyFactory.generateSecret(dKey);

            Cipher cipher = Cipher.getInstance(strings[8]);
            cipher.init(enc ? Conversions.b ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);
            result=cipher.doFinal(Ddata);
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
        return result;
    }

    public static byte[] retailMacDes(byte[] tmp, byte[] key) throws AkisException {
        byte[] key1 = new byte[8];
        byte[] key2 = new byte[8];
        byte[] result = new byte[8];
        System.arraycopy(key, 0, key1, 0, 8);
        System.arraycopy(key, 8, key2, 0, 8);


        byte[] data = padData(tmp, 8);
        for (int i = 0; i < data.length / 8; i++) {
            byte[] temp = new byte[8];
            System.arraycopy(data, i * 8, temp, 0, 8);
            byte[] xor = Conversions.xor(result, temp);
            result = des(key1, xor, true);
        }

        result = des(key2, result, false);
        result = des(key1, result, true);
        if (KeyType.b != 0) {
            Conversions.b = !Conversions.b;
        }
        return result;
    }

    public static byte[] padData(byte[] tmp, int divider) {
        byte[] data = new byte[tmp.length + (divider - tmp.length % divider)];
        System.arraycopy(tmp, 0, data, 0, tmp.length);
        data[tmp.length] = -128;
        for (int i = 0; (Conversions.b && i == 0) || (i < data.length - tmp.length - 1); i++) {
            data[(tmp.length + 1 + i)] = 0;
        }
        return data;
    }

    public static byte[] unPadData(byte[] tmp) {
        byte[] data = null;

        int i = tmp.length - 1;

        while ((Conversions.b && i == tmp.length - 1) || (i > 0) && (tmp[i] == 0)) {
            i--;
            if (tmp[i] == -128 && !Conversions.b) break;
        }
        if (tmp[i] == -128) {
            data = new byte[i];
            System.arraycopy(tmp, 0, data, 0, i);
        } else {
            data = new byte[tmp.length];
            System.arraycopy(tmp, 0, data, 0, tmp.length);
        }
        return data;
    }

    // String table, each entry decoded by XOR with a repeating 5-char key
    private static final String[] strings;
    static {
        String[] sss=new String[10];
        String[] ss2=sss;
        int current_str=0;
        String current_entity="y\u00176O\u000BX}&h,\u0012\u001C\nz\u000EY6\u000CD\u0008";
        int v=-1;
        char[] cc;
        int l,i,s;
        decode:
        while (true) {
            v++;

            cc = current_entity.toCharArray();
            l = cc.length;
            i=0;
            s = l <= 1 ? 0 : 1;
            while (s < 255) {
                if (s == 0) {
                    do {
                        cc[i] = (char) (cc[i] ^ (i % 5 == 0 ? (char) 0x3d : i % 5 == 1 ? (char) 0x52 : i % 5 == 2 ? (char) 0x65 : i % 5 == 3 ? (char) 0x2a : (char) 0x6f));
                        i++;
                    } while (l == 0);
                    s = 1;
                } else {
                    l = l;
                    if (l > i) {
                        s = 0;
                    } else {
                        s = 255;
                    }
                }
            };
            String ds = new String(cc).intern();
            switch (v) {
                case 0:
                    ss2[current_str]=ds;
                    ss2=sss;
                    current_str=1;
                    current_entity="y\u00176O\u000BX";
                    v=0;
                    break;

                case 1:
                    ss2[current_str]=ds;
                    ss2=sss;
                    current_str=2;
                    current_entity="|\u00176\u0005*~\u0010Jd\u0000m3\u0001N\u0006S5";
                    v=1;
                    break;

                case 2:
                    ss2[current_str]=ds;
                    ss2=sss;
                    current_str=3;
                    current_entity="|\u00176";
                    v=2;
                    break;

                case 3:
                    ss2[current_str]=ds;
                    ss2=sss;
                    current_str=4;
                    current_entity="|\u00176\u0005,\u007F\u0011Jd\u0000m3\u0001N\u0006S5";
                    v=3;
                    break;

                case 4:
                    ss2[current_str]=ds;
                    ss2=sss;
                    current_str=5;
                    current_entity="|\u00176";
                    v=4;
                    break;

                case 5:
                    ss2[current_str]=ds;
                    ss2=sss;
                    current_str=6;
                    current_entity="y\u00176O\u000BX} i-\u0012\u001C\nz\u000EY6\u000CD\u0008";
                    v=5;
                    break;

                case 6:
                    ss2[current_str]=ds;
                    ss2=sss;
                    current_str=7;
                    current_entity="y\u00176O\u000BX";
                    v=6;
                    break;

                case 7:
                    ss2[current_str]=ds;
                    ss2=sss;
                    current_str=8;
                    current_entity="y\u00176\u0005*~\u0010Jd\u0000m3\u0001N\u0006S5";
                    v=7;
                    break;

                case 8:
                    ss2[current_str]=ds;
                    ss2=sss;
                    current_str=9;
                    current_entity="y\u00176";
                    v=8;
                    break;
                default:
                    ss2[current_str]=ds;
                    strings=sss;
                    break decode;
            }
        }
    }


}
