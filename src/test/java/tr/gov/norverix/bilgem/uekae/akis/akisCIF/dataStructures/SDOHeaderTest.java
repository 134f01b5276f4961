package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Parsing the headers of secure data objects as the card answers them. */
public class SDOHeaderTest
{
    @Test
    public void lengthBytesOf80OrMoreAreReadUnsigned()
    {
        SDOHeader header = new SDOHeader();
        header.CreateHeaderFromSDO(new byte[] { (byte) 0xBF, (byte) 0x90, 2, 6, (byte) 0xA0, 4, (byte) 0x9D, 2, 0,
                (byte) 200 });
        assertEquals(200, header.remUsageCount);

        // a tag the parser passes over, with a one-byte length of 144, before the name
        byte[] sdo = new byte[6 + 2 + 144 + 4];
        System.arraycopy(new byte[] { (byte) 0xBF, (byte) 0xA0, 3, (byte) 154, (byte) 0xA0, (byte) 152,
                (byte) 0xC0, (byte) 144 }, 0, sdo, 0, 8);
        System.arraycopy(new byte[] { (byte) 0x84, 2, 'n', 'm' }, 0, sdo, 152, 4);
        SDOHeaderGezgin gezgin = new SDOHeaderGezgin();
        gezgin.CreateHeaderFromSDO(sdo);
        assertArrayEquals("nm".getBytes(), gezgin.name);
    }
}
