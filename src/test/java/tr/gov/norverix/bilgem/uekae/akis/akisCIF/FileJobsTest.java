/*
 * Drives card file commands through the factory-built command set against a StubCard installed as
 * the only PC/SC reader, once for each card version in the parameter list. Before each test a
 * fresh card is installed and a DF is created. Later commands act on whatever that DF or the last
 * created file left current, so the call order inside each test matters. The helpers build
 * creation templates as nested tag-length-value bytes, make repeatable data and check the status a
 * refusal carries. Expected contents live in a local array that mirrors each write and erase, and
 * that array is compared with what the card reads back.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import javax.smartcardio.TerminalFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

import smartcardstub.StubCard;
import smartcardstub.StubProvider;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions.AkisException;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.AbstractAkisCommands;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.commands.CIFFactory;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.ARR;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FCI;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.FileLevel;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures.LifeCycle;
import tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions.CommandTransmitterPCSC;

/** Files on the card through CIFFactory over the stand-in reader. */
@RunWith(Parameterized.class)
public class FileJobsTest
{
    /**
     * Access rule bytes shared by every created file; the selection test reads FID 2F00 and record
     * 1 back out of an EF's ARR.
     */
    static final byte[] ACCESS = new ARR(false, new byte[] { 0x2F, 0x00 }, (byte) 1).toByteArray();
    static final byte[] NAME = "files app".getBytes();
    /**
     * FIDs of the test DF and of the binary and record EFs created inside it; the delete test
     * reuses the EF FIDs inside a second DF.
     */
    static final byte[] DF = { 0x50, 0x00 }, EF = { 0x50, 0x01 }, RECORDS = { 0x50, 0x02 };

    /** A template 62 for createFile: descriptor, FID, then name, SFI and size where given. */
    static FCI fcp(int fdb, byte[] fid, byte[] name, int sfi, int size)
    {
        // Inner tags go into their own buffer first, because the outer 62 header needs their total
        // length before it can be written.
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        tlv(t, 0x82, new byte[] { (byte) fdb });
        tlv(t, 0x83, fid);
        if (name != null)
            tlv(t, 0x84, name);
        if (sfi > 0)
            tlv(t, 0x88, new byte[] { (byte) sfi });
        // Size goes out big-endian in two bytes, so 300 becomes 01 2C and 40000 becomes 9C 40; a
        // negative size leaves the tag out, as the DF and record file calls do.
        if (size >= 0)
            tlv(t, 0x81, new byte[] { (byte) (size >> 8), (byte) size });
        tlv(t, 0xA1, ACCESS);
        ByteArrayOutputStream fcp = new ByteArrayOutputStream();
        tlv(fcp, 0x62, t.toByteArray());
        return new FCI(fcp.toByteArray());
    }

    /**
     * Writes the tag, a single length byte, then the value; one byte is enough for every value
     * built here, including the whole inner template.
     */
    static void tlv(ByteArrayOutputStream out, int tag, byte[] value)
    {
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    static byte[] random(int n)
    {
        byte[] data = new byte[n];
        // Seeding with the length makes the data the same on every run, and arrays of different
        // lengths get different bytes.
        new Random(n).nextBytes(data);
        return data;
    }

    static void refused(int sw, Call call) throws Exception
    {
        try {
            call.run();
            fail("no refusal");
        } catch (AkisException e) {
            // Both codes are compared as hex text, so a mismatch prints in the same form as the
            // expected value, e.g. 6a82.
            assertEquals(Integer.toHexString(sw), Long.toHexString(e.getErrorCode()));
        }
    }

    interface Call
    {
        void run() throws Exception;
    }

    @Parameters(name = "{0}")
    public static Object[][] versions()
    {
        // Each test runs once per row; the first column only names the run.
        return new Object[][] { { "V25", StubCard.V25 }, { "GEZGIN10", StubCard.GEZGIN10 } };
    }

    @Parameter(0)
    public String label;
    @Parameter(1)
    public byte[] version;

    AbstractAkisCommands cmd;

    @Before
    public void open() throws Exception
    {
        // A new card per test means no file survives from an earlier test.
        StubProvider.install(new StubCard(version, LifeCycle.OPERATION.getValue()));
        cmd = CIFFactory.getAkisCIFInstance(
                new CommandTransmitterPCSC(TerminalFactory.getDefault().terminals().list().get(0), false));
        // The new DF is left current, so files created in the tests land inside it, as the path
        // 5000 5002 in the selection test shows.
        cmd.createFile(fcp(0x38, DF, NAME, 0, -1));
    }

    @Test
    public void createsAndSelectsFilesEveryWay() throws Exception
    {
        cmd.createFile(fcp(0x01, EF, null, 1, 300));
        cmd.createFile(fcp(0x04, RECORDS, null, 2, -1));

        assertArrayEquals(new byte[] { 0x3F, 0x00 }, cmd.selectMF().getFID());
        FCI df = cmd.selectFileUnderMF(DF);
        assertArrayEquals(DF, df.getFID());
        assertArrayEquals(NAME, df.getDFName());
        FCI ef = cmd.selectEFUnderDF(EF);
        assertArrayEquals(EF, ef.getFID());
        assertEquals(300, ef.getFileLength());
        assertEquals(1, ef.getSFI());
        assertArrayEquals(new byte[] { 0x2F, 0x00 }, ef.getARR().getContactBasedFID());
        assertEquals(1, ef.getARR().getContactBasedRecordNo());
        // The EF is current here, yet the parent selection returns the MF, which is the parent of
        // the current DF 5000 rather than of the EF.
        assertArrayEquals(new byte[] { 0x3F, 0x00 }, cmd.selectParentDF().getFID());
        assertArrayEquals(DF, cmd.selectChildDF(DF).getFID());
        cmd.selectMF();
        assertArrayEquals(DF, cmd.selectDFByName(NAME).getFID());
        assertArrayEquals(RECORDS, cmd.selectFromMFByPath(new byte[] { 0x50, 0x00, 0x50, 0x02 }).getFID());
        cmd.selectMF();
        assertEquals(2, cmd.selectFromDFByPath(new byte[] { 0x50, 0x00, 0x50, 0x02 }).getSFI());
        // FID 5009 was never created, so the card answers with the same status the later
        // missing-file checks expect.
        refused(0x6A82, () -> cmd.selectEFUnderDF(new byte[] { 0x50, 0x09 }));
    }

    @Test
    public void writesReadsAndErasesBinaryFiles() throws Exception
    {
        cmd.createFile(fcp(0x01, EF, null, 1, 300));
        byte[] data = random(300);
        cmd.updateBinaryFile(data);
        assertArrayEquals(data, cmd.readFileBySelectingUnderActiveDF(EF));
        cmd.updateBinaryFile(new byte[] { 1, 2, 3 }, 250);
        cmd.updateBinaryFile(new byte[] { 4, 5 }, 10, (byte) 1);
        System.arraycopy(new byte[] { 1, 2, 3 }, 0, data, 250, 3);
        System.arraycopy(new byte[] { 4, 5 }, 0, data, 10, 2);
        // Asking for 500 bytes from offset 240 returns only the 60 bytes up to the end of the
        // 300-byte file.
        assertArrayEquals(Arrays.copyOfRange(data, 240, 300), cmd.readBinaryFile(240, 500));
        assertArrayEquals(Arrays.copyOfRange(data, 5, 20), cmd.readBinaryFile(5, 15, (byte) 1));

        // One argument erases from that offset to the end; two arguments erase a count from an
        // offset, so 10, 20 clears bytes 10 to 29.
        cmd.eraseBinaryFile(280);
        cmd.eraseBinaryFile(10, 20);
        cmd.eraseBinaryFile(0, 2, (byte) 1);
        Arrays.fill(data, 280, 300, (byte) 0);
        Arrays.fill(data, 10, 30, (byte) 0);
        Arrays.fill(data, 0, 2, (byte) 0);
        assertArrayEquals(data, cmd.readBinaryFile(300));
        // With no arguments the whole file is zeroed.
        cmd.eraseBinaryFile();
        assertArrayEquals(new byte[300], cmd.readBinaryFile(300));
    }

    @Test
    public void largeBinaryFilesGoThroughTheOffsetObjectForms() throws Exception
    {
        // At 40000 bytes the file reaches past offsets the short forms carry, so these calls must
        // use the offset-object forms.
        cmd.createFile(fcp(0x01, EF, null, 1, 40000));
        byte[] data = random(40000);
        cmd.updateBinaryFile(data, 0);
        assertArrayEquals(data, cmd.readFileBySelectingUnderActiveDF(EF));

        byte[] other = random(33000);
        // 7000 plus 33000 ends exactly at the file's end; here the target is named by its full
        // FID.
        cmd.updateBinaryFile(other, 7000, EF);
        System.arraycopy(other, 0, data, 7000, other.length);
        assertArrayEquals(data, cmd.readBinaryFile(0, 40000, EF));

        cmd.eraseBinaryFile(35000, 100);
        cmd.eraseBinaryFile(39000);
        cmd.eraseBinaryFile(33000, 10, EF);
        Arrays.fill(data, 35000, 35100, (byte) 0);
        Arrays.fill(data, 39000, 40000, (byte) 0);
        Arrays.fill(data, 33000, 33010, (byte) 0);
        assertArrayEquals(data, cmd.readBinaryFile(40000));
    }

    @Test
    public void offsetsTheShortFormsCannotCarryGoThroughTheOffsetObjectForms() throws Exception
    {
        cmd.createFile(fcp(0x01, EF, null, 1, 40000));
        byte[] data = random(500);
        // The offset 36000 alone is past the short-form reach, even though only 500 bytes are
        // written.
        cmd.updateBinaryFile(data, 36000);
        cmd.selectEFUnderDF(EF);
        assertArrayEquals(data, cmd.readBinaryFile(36000, 500));

        // The same bytes go in again at offset 0 through SFI 1, so the expected array stays as it
        // is until the erase.
        cmd.updateBinaryFile(data, 0, (byte) 1);
        cmd.eraseBinaryFile(300, 10, (byte) 1);
        Arrays.fill(data, 300, 310, (byte) 0);
        assertArrayEquals(data, cmd.readBinaryFile(0, 500, (byte) 1));
    }

    @Test
    public void writesAppendsAndReadsRecords() throws Exception
    {
        cmd.createFile(fcp(0x04, RECORDS, null, 2, -1));
        cmd.appendRecordFile(new byte[] { 1, 1 });
        cmd.appendRecordFile(new byte[] { 2, 2, 2 }, (byte) 2);
        cmd.appendRecordFile(new byte[] { 3 });
        // An update replaces a whole record and may change its length: record 2 goes from 2 2 2 to
        // 4 4 4, record 3 from 3 to 5.
        cmd.updateRecordFile((byte) 2, new byte[] { 4, 4, 4 });
        cmd.updateRecordFile((byte) 3, new byte[] { 5 }, (byte) 2);
        assertArrayEquals(new byte[] { 4, 4, 4 }, cmd.readRecordFile((byte) 2));
        assertArrayEquals(new byte[] { 1, 1 }, cmd.readRecordFile((byte) 1, (byte) 2));

        // The reported length is the sum of the record lengths, 2 + 3 + 1 = 6.
        assertEquals(6, cmd.selectEFUnderDF(RECORDS).getFileLength());
        // Record number 0 reads every record joined in order: 1 1, 4 4 4, 5.
        assertArrayEquals(new byte[] { 1, 1, 4, 4, 4, 5 }, cmd.readRecordFile((byte) 0));
        refused(0x6A83, () -> cmd.readRecordFile((byte) 4));
    }

    @Test
    public void deletesFilesEveryWay() throws Exception
    {
        byte[] inner = { 0x51, 0x00 };
        // Builds EF and RECORDS under 5000, then DF 5100 named inner with its own EF and RECORDS;
        // inner's RECORDS ends up current.
        cmd.createFile(fcp(0x01, EF, null, 1, 10));
        cmd.createFile(fcp(0x01, RECORDS, null, 2, 10));
        cmd.createFile(fcp(0x38, inner, "inner".getBytes(), 0, -1));
        cmd.createFile(fcp(0x01, EF, null, 1, 10));
        cmd.createFile(fcp(0x01, RECORDS, null, 2, 10));

        // The last created file, inner's RECORDS, is the one removed, and the check that follows
        // runs inside inner.
        cmd.deleteCurrent();
        refused(0x6A82, () -> cmd.selectEFUnderDF(RECORDS));
        cmd.deleteByFIDPathFromMF(new byte[] { 0x50, 0x00, 0x51, 0x00, 0x50, 0x01 }, FileLevel.EF);
        refused(0x6A82, () -> cmd.selectEFUnderDF(EF));
        cmd.selectMF();
        // Starting at the MF, the DF path form still needs the full 5000 5001 path to reach the
        // outer EF.
        cmd.deleteByFIDPathFromDF(new byte[] { 0x50, 0x00, 0x50, 0x01 }, FileLevel.EF);
        cmd.selectChildDF(DF);
        cmd.deleteByFIDUnderDF(RECORDS, FileLevel.EF);
        refused(0x6A82, () -> cmd.selectEFUnderDF(RECORDS));
        refused(0x6A82, () -> cmd.selectEFUnderDF(EF));
        cmd.deleteDFByName("inner".getBytes());
        refused(0x6A82, () -> cmd.selectChildDF(inner));

        // The recreated inner DF becomes current; deleting its parent removes 5000, so that DF's
        // name can no longer be found.
        cmd.createFile(fcp(0x38, inner, null, 0, -1));
        cmd.deleteParentDF();
        refused(0x6A82, () -> cmd.selectDFByName(NAME));
        // 5000 is free after that deletion, so the same FID can be created again before the
        // MF-level delete.
        cmd.createFile(fcp(0x38, DF, null, 0, -1));
        cmd.selectMF();
        cmd.deleteByFIDUnderMF(DF, FileLevel.DF);
        refused(0x6A82, () -> cmd.selectFileUnderMF(DF));
    }

    @Test
    public void formatLeavesAnEmptyMF() throws Exception
    {
        cmd.format(new byte[] { 0x2F, 0x01 });
        refused(0x6A82, () -> cmd.selectDFByName(NAME));
        // The record number shows up as record 3 in the MF's ARR, and FID 2F02 comes back through
        // getContactlessFID.
        cmd.format(new byte[] { 0x2F, 0x02 }, (byte) 3);
        FCI mf = cmd.selectMF();
        assertArrayEquals(new byte[] { 0x2F, 0x02 }, mf.getARR().getContactlessFID());
        assertEquals(3, mf.getARR().getContactBasedRecordNo());
    }

    @Test
    public void sfiFormsRefuseAFullFID() throws Exception
    {
        cmd.createFile(fcp(0x01, EF, null, 1, 10));
        // The same overloads accepted the EF FID for the large ranges in the 40000-byte test;
        // here, at offset 0 for 5 bytes, each must throw an unchecked exception.
        for (Call call : new Call[] { () -> cmd.readBinaryFile(0, 5, EF),
                () -> cmd.updateBinaryFile(new byte[5], 0, EF), () -> cmd.eraseBinaryFile(0, 5, EF) })
            KeyJobsTest.refused(call);
    }

    @Test
    public void emptyOrMissingFiles() throws Exception
    {
        cmd.createFile(fcp(0x01, EF, null, 1, 0));
        // A zero-size EF reads as null, not as an empty array.
        assertNull(cmd.readFileBySelectingUnderActiveDF(EF));
        assertNull(cmd.readBinaryFile(10));
        refused(0x6A82, () -> cmd.readFileBySelectingUnderActiveDF(RECORDS));
        // No file carries SFI 7, so the SFI forms fail with the same status as a missing FID.
        refused(0x6A82, () -> cmd.readBinaryFile(0, 5, (byte) 7));
        refused(0x6A82, () -> cmd.appendRecordFile(new byte[1], (byte) 7));
    }
}
