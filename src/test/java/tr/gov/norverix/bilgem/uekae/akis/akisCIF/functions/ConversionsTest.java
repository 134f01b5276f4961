/*
 * Checks that asn1BerTlvDecoder returns the same 200-byte value whichever length form follows the
 * tag, and that padLeft and padRight return a string already longer than the target length
 * unchanged.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConversionsTest
{
    @Test
    public void theTlvDecoderTakesTheValueAfterEachLengthForm()
    {
        byte[] value = new byte[200];
        value[0] = 1;
        value[199] = 2;
        byte[] oneByte = new byte[3 + 200];
        // Tag 04, then 51 followed by a single length byte of 200, then the value.
        System.arraycopy(new byte[] { 0x04, 0x51, (byte) 200 }, 0, oneByte, 0, 3);
        System.arraycopy(value, 0, oneByte, 3, 200);
        assertArrayEquals(value, Conversions.asn1BerTlvDecoder(oneByte, (byte) 0x04));
        byte[] twoBytes = new byte[4 + 200];
        // The same value behind 52 and a two-byte length 00 C8; both forms must give back all 200
        // bytes, including the marked first and last ones.
        System.arraycopy(new byte[] { 0x04, 0x52, 0, (byte) 200 }, 0, twoBytes, 0, 4);
        System.arraycopy(value, 0, twoBytes, 4, 200);
        assertArrayEquals(value, Conversions.asn1BerTlvDecoder(twoBytes, (byte) 0x04));
    }

    @Test
    public void paddingLeavesAStringLongerThanTheLengthAsItIs()
    {
        // ab is padded on the left to 4 characters, giving 00ab.
        assertEquals("00ab", Conversions.padLeft("ab", '0', 4));
        assertEquals("abcdef", Conversions.padLeft("abcdef", '0', 4));
        assertEquals("abcdef", Conversions.padRight("abcdef", 'F', 4));
    }
}
