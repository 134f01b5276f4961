/*
 * Sends one 16-byte block through the AES, AES-CBC, triple DES, triple-DES-CBC and DES helpers in
 * Crypto. For each cipher the encrypted bytes must differ from the plaintext, and decrypting with
 * the same key must give the plaintext back.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;

public class CryptoTest
{
    /**
     * Exactly 16 bytes, a whole number of blocks for both AES (16) and DES (8).
     */
    private static final byte[] DATA = "sixteen byte blk".getBytes();
    private static final byte[] KEY16 = "0123456789abcdef".getBytes();
    /**
     * 24 bytes for the triple DES calls; the 16-byte key serves both aes and des.
     */
    private static final byte[] KEY24 = "0123456789abcdefghijklmn".getBytes();

    private static void assertTurnsBack(byte[] encrypted, byte[] decrypted)
    {
        assertFalse(Arrays.equals(DATA, encrypted));
        assertArrayEquals(DATA, decrypted);
    }

    @Test
    public void theSecureMessagingCiphersTurnDataBackWithTheSameKey() throws Exception
    {
        // aesCBC uses this same iv array in both directions, while triDesCBC takes no IV argument.
        byte[] iv = new byte[16];
        assertTurnsBack(Crypto.aes(KEY16, DATA, true), Crypto.aes(KEY16, Crypto.aes(KEY16, DATA, true), false));
        byte[] aesCBC = Crypto.aesCBC(KEY16, iv, DATA, true);
        assertTurnsBack(aesCBC, Crypto.aesCBC(KEY16, iv, aesCBC, false));
        assertTurnsBack(Crypto.triDes(KEY24, DATA, true), Crypto.triDes(KEY24, Crypto.triDes(KEY24, DATA, true), false));
        byte[] triDesCBC = Crypto.triDesCBC(KEY24, DATA, true);
        assertTurnsBack(triDesCBC, Crypto.triDesCBC(KEY24, triDesCBC, false));
        assertTurnsBack(Crypto.des(KEY16, DATA, true), Crypto.des(KEY16, Crypto.des(KEY16, DATA, true), false));
    }
}
