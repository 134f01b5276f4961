/*
 * Checks how FCI reads a select answer's 62 template: each parameter by its tag, both the short
 * and the 81 length forms, and the defaults used when a tag is missing.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Parsing the file control parameters a select answers with. */
public class FCITest
{
    @Test
    public void readsEachParameterAndItsLengthForms()
    {
        byte[] longName = new byte[130];
        ByteArrayOutputStream fcp = new ByteArrayOutputStream();
        fcp.write(0x62);
        fcp.write(0x81);
        // The body is 151 bytes, more than 127, so it takes the 81 form: tag 83 (4 bytes), 88 (3),
        // 80 (4), 84 with the 130-byte name (3 + 130) and A1 (7).
        fcp.write(4 + 3 + 4 + 130 + 3 + 7);
        fcp.writeBytes(new byte[] { (byte) 0x83, 2, 0x50, 0x01, (byte) 0x88, 1, 3, (byte) 0x80, 2, 0x01, 0x2C });
        // The 130-byte DF name also needs the 81 length form.
        fcp.writeBytes(new byte[] { (byte) 0x84, (byte) 0x81, (byte) 130 });
        fcp.writeBytes(longName);
        // Tag CC inside A1 is read by ARR as the contactless reference: file 2F05, record 2.
        fcp.writeBytes(new byte[] { (byte) 0xA1, 5, (byte) 0xCC, 3, 0x2F, 0x05, 2 });
        FCI fci = new FCI(fcp.toByteArray());
        assertArrayEquals(new byte[] { 0x50, 0x01 }, fci.getFID());
        assertEquals(3, fci.getSFI());
        assertEquals(300, fci.getFileLength());
        assertArrayEquals(longName, fci.getDFName());
        assertArrayEquals(new byte[] { 0x2F, 0x05 }, fci.getARR().getContactlessFID());
        assertEquals(2, fci.getARR().getContactlessRecordNo());
    }

    @Test
    public void missingParametersAndTheAlternativeSizeTag()
    {
        // Only tag 81 with the value 01 00 is present, which gives a size of 256, while the
        // missing FID, SFI and ARR come back as null, 0 and null.
        FCI fci = new FCI(new byte[] { 0x62, 4, (byte) 0x81, 2, 0x01, 0x00 });
        assertEquals(256, fci.getFileLength());
        assertEquals(0, fci.getSFI());
        assertNull(fci.getFID());
        assertNull(fci.getARR());
        // After setFCI with a zero-length SFI tag and no size tag, the SFI reads 0 and the file
        // length reads -1.
        fci.setFCI(new byte[] { (byte) 0x88, 0 });
        assertEquals(0, fci.getSFI());
        assertEquals(-1, fci.getFileLength());
    }
}
