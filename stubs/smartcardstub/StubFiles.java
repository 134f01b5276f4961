/*
 * Stand-in for a PC/SC reader and card: the card's file tree. It answers SELECT, CREATE FILE,
 * DELETE FILE, the binary and record commands, FORMAT and TERMINATE by ISO 7816-4 from an
 * in-memory tree that starts as an empty MF 3F00. It is not a real card.
 */
package smartcardstub;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CommandAPDU;

public class StubFiles implements StubCard.Handler
{
    private static class Node
    {
        int fid;
        byte[] fdb;
        byte[] name;
        byte[] arr;
        int sfi;
        byte[] body = new byte[0];
        final List<byte[]> records = new ArrayList<>();
        Node parent;
        final List<Node> children = new ArrayList<>();

        boolean isDF()
        {
            return (fdb[0] & 0x38) == 0x38;
        }

        boolean isRecord()
        {
            return !isDF() && (fdb[0] & 0x07) >= 2;
        }

        int size()
        {
            if (!isRecord())
                return body.length;
            int size = 0;
            for (byte[] record : records)
                size += record.length;
            return size;
        }
    }

    private final StubCard card;
    private Node mf;
    private Node currentDF;
    private Node currentEF;
    private int currentRecord;

    public StubFiles(StubCard card)
    {
        this.card = card;
        format(null);
    }

    @Override
    public byte[] handle(CommandAPDU c)
    {
        int p1 = c.getP1(), p2 = c.getP2();
        byte[] data = c.getData();
        switch (c.getINS()) {
            case 0xA4:
                // P2 is ignored here, so SELECT always answers the FCP template 62. Under ISO
                // 7816-4, P2 chooses the response: FCI, FCP, FMD, or no response data for 0C.
                return select(p1, data);
            case 0xE0:
                return create(data);
            case 0xE4:
                return delete(p1, data);
            case 0xB0:
                return read(shortRef(p1), (p1 & 0x80) != 0 ? p2 : p1 << 8 | p2, c.getNe());
            case 0xB1:
                return read(oddRef(p1, p2), number(object(data, 0, 0x54)), c.getNe());
            case 0xD6:
                write(shortRef(p1), (p1 & 0x80) != 0 ? p2 : p1 << 8 | p2, data);
                return StubCard.sw(0x9000);
            case 0xD7: {
                byte[] offset = object(data, 0, 0x54);
                byte[] content = object(data, 2 + offset.length, 0x53);
                if (4 + offset.length + content.length != data.length)
                    throw new StubCard.Refusal(0x6A80);
                write(oddRef(p1, p2), number(offset), content);
                return StubCard.sw(0x9000);
            }
            case 0x0E:
                return erase(shortRef(p1), (p1 & 0x80) != 0 ? p2 : p1 << 8 | p2, data.length == 0 ? -1 : number(data));
            case 0x0F: {
                byte[] start = object(data, 0, 0x54);
                return erase(oddRef(p1, p2), number(start),
                        data.length > 2 + start.length ? number(object(data, 2 + start.length, 0x54)) : -1);
            }
            case 0xB2: {
                Node ef = recordFile(p2);
                return StubCard.ok(ef.records.get(recordNumber(ef, p1, p2) - 1));
            }
            case 0xDC: {
                Node ef = recordFile(p2);
                ef.records.set(recordNumber(ef, p1, p2) - 1, data);
                return StubCard.sw(0x9000);
            }
            case 0xE2: {
                if (p1 != 0 || (p2 & 0x07) != 0)
                    throw new StubCard.Refusal(0x6A86);
                Node ef = recordFile(p2);
                ef.records.add(data);
                currentRecord = ef.records.size();
                return StubCard.sw(0x9000);
            }
            case 0x40:
                format(value(data, 2, 0xA1));
                return StubCard.sw(0x9000);
            case 0xFE:
                // the life cycle status byte of ISO 7816-4 for a terminated card
                card.setPhase((byte) 0x0C);
                return StubCard.sw(0x9000);
            default:
                return null;
        }
    }

    private void format(byte[] arr)
    {
        mf = new Node();
        mf.fid = 0x3F00;
        mf.fdb = new byte[] { 0x38 };
        mf.arr = arr;
        currentDF = mf;
        currentEF = null;
        card.objects.clear();
    }

    // ---- files ----

    private byte[] select(int p1, byte[] data)
    {
        Node file;
        if (p1 == 0x00) {
            file = data.length == 0 || fid(data, 0) == 0x3F00 ? mf : child(currentDF, fid(data, 0));
            if (file == null)
                file = child(mf, fid(data, 0));
        } else
            file = addressed(p1, data);
        makeCurrent(found(file));
        return StubCard.ok(fcp(file));
    }

    private byte[] create(byte[] data)
    {
        Node file = new Node();
        file.fdb = value(data, 2, 0x82);
        byte[] fid = value(data, 2, 0x83);
        if (file.fdb == null || fid == null || fid.length != 2)
            throw new StubCard.Refusal(0x6A80);
        file.fid = fid(fid, 0);
        file.name = value(data, 2, 0x84);
        file.arr = value(data, 2, 0xA1);
        byte[] sfi = value(data, 2, 0x88);
        file.sfi = sfi == null || sfi.length == 0 ? 0 : sfi[0] & 0x1F;
        byte[] size = value(data, 2, 0x81);
        if (!file.isDF() && !file.isRecord() && size != null)
            file.body = new byte[number(size)];
        if (child(currentDF, file.fid) != null || file.sfi != 0 && bySfi(file.sfi) != null)
            throw new StubCard.Refusal(0x6A89);
        if (file.name != null && byName(mf, file.name) != null)
            throw new StubCard.Refusal(0x6A8A);
        file.parent = currentDF;
        currentDF.children.add(file);
        makeCurrent(file);
        return StubCard.sw(0x9000);
    }

    private byte[] delete(int p1, byte[] data)
    {
        Node file = p1 == 0x00 ? (currentEF != null ? currentEF : currentDF) : addressed(p1, data);
        if (found(file) == mf)
            throw new StubCard.Refusal(0x6986);
        file.parent.children.remove(file);
        for (Node n = currentEF != null ? currentEF : currentDF; n != null; n = n.parent) {
            if (n == file) {
                currentDF = file.parent;
                currentEF = null;
            }
        }
        return StubCard.sw(0x9000);
    }

    // the file that P1 01 to 09 of SELECT and DELETE FILE names, or null
    private Node addressed(int p1, byte[] data)
    {
        Node file;
        switch (p1) {
            case 0x01:
            case 0x02:
                file = child(currentDF, fid(data, 0));
                if (file != null && file.isDF() != (p1 == 0x01))
                    file = null;
                break;
            case 0x03:
                file = currentDF.parent;
                break;
            case 0x04:
                file = byName(mf, data);
                break;
            case 0x08:
            case 0x09:
                file = path(p1 == 0x08 ? mf : currentDF, data);
                break;
            default:
                throw new StubCard.Refusal(0x6A86);
        }
        return file;
    }

    private void makeCurrent(Node file)
    {
        currentDF = file.isDF() ? file : file.parent;
        currentEF = file.isDF() ? null : file;
        currentRecord = 0;
    }

    private static Node found(Node file)
    {
        if (file == null)
            throw new StubCard.Refusal(0x6A82);
        return file;
    }

    private static Node child(Node df, int fid)
    {
        for (Node n : df.children)
            if (n.fid == fid)
                return n;
        return null;
    }

    private static Node byName(Node df, byte[] name)
    {
        if (df.name != null && Arrays.equals(df.name, name))
            return df;
        for (Node n : df.children) {
            Node found = n.isDF() ? byName(n, name) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    private static Node path(Node from, byte[] path)
    {
        if (path.length == 0 || path.length % 2 != 0)
            throw new StubCard.Refusal(0x6A80);
        Node n = from;
        for (int i = 0; i < path.length; i += 2) {
            if (n == null || !n.isDF())
                return null;
            n = child(n, fid(path, i));
        }
        return n;
    }

    private Node bySfi(int sfi)
    {
        for (Node n : currentDF.children)
            if (!n.isDF() && n.sfi == sfi)
                return n;
        return null;
    }

    /** The EF that P1 of B0/D6/0E names: an SFI when bit 8 is set, else the current EF. */
    private Node shortRef(int p1)
    {
        return (p1 & 0x80) != 0 ? efBySfi(p1 & 0x1F) : current();
    }

    /** The EF that P1-P2 of an odd instruction names: 0000 current, 00 0x an SFI, else a FID. */
    private Node oddRef(int p1, int p2)
    {
        if (p1 == 0 && p2 == 0)
            return current();
        if (p1 == 0 && (p2 & 0xE0) == 0)
            return efBySfi(p2);
        Node ef = child(currentDF, p1 << 8 | p2);
        if (ef == null || ef.isDF())
            throw new StubCard.Refusal(0x6A82);
        makeCurrent(ef);
        return ef;
    }

    private Node efBySfi(int sfi)
    {
        Node ef = found(bySfi(sfi));
        if (ef != currentEF)
            makeCurrent(ef);
        return ef;
    }

    private Node current()
    {
        if (currentEF == null)
            throw new StubCard.Refusal(0x6986);
        return currentEF;
    }

    private static byte[] fcp(Node n)
    {
        ByteArrayOutputStream fcp = new ByteArrayOutputStream();
        tlv(fcp, 0x82, n.fdb);
        tlv(fcp, 0x83, new byte[] { (byte) (n.fid >> 8), (byte) n.fid });
        if (n.name != null)
            tlv(fcp, 0x84, n.name);
        if (!n.isDF())
            tlv(fcp, 0x80, new byte[] { (byte) (n.size() >> 8), (byte) n.size() });
        if (n.sfi != 0)
            tlv(fcp, 0x88, new byte[] { (byte) n.sfi });
        if (n.arr != null)
            tlv(fcp, 0xA1, n.arr);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        tlv(answer, 0x62, fcp.toByteArray());
        return answer.toByteArray();
    }

    // ---- transparent files ----

    private static Node transparent(Node ef)
    {
        if (ef.isRecord())
            throw new StubCard.Refusal(0x6981);
        return ef;
    }

    private static byte[] read(Node ef, int offset, int ne)
    {
        byte[] body = transparent(ef).body;
        if (offset > body.length)
            throw new StubCard.Refusal(0x6B00);
        int n = Math.min(ne, body.length - offset);
        byte[] answer = Arrays.copyOfRange(body, offset, offset + n + 2);
        answer[n] = (byte) (n < ne ? 0x62 : 0x90);
        answer[n + 1] = (byte) (n < ne ? 0x82 : 0x00);
        return answer;
    }

    private static void write(Node ef, int offset, byte[] data)
    {
        byte[] body = transparent(ef).body;
        if (offset > body.length)
            throw new StubCard.Refusal(0x6B00);
        if (offset + data.length > body.length)
            throw new StubCard.Refusal(0x6A84);
        System.arraycopy(data, 0, body, offset, data.length);
    }

    private static byte[] erase(Node ef, int start, int end)
    {
        byte[] body = transparent(ef).body;
        if (end < 0)
            end = body.length;
        if (start > end || end > body.length)
            throw new StubCard.Refusal(0x6B00);
        Arrays.fill(body, start, end, (byte) 0);
        return StubCard.sw(0x9000);
    }

    // ---- record files ----

    /** The record file that P2 names: an SFI in bits 8-4, or the current EF for 0. */
    private Node recordFile(int p2)
    {
        Node ef = p2 >> 3 != 0 ? efBySfi(p2 >> 3) : current();
        if (!ef.isRecord())
            throw new StubCard.Refusal(0x6981);
        return ef;
    }

    /** The number of record P1 (00: the current record) of the file; it becomes the current record. */
    private int recordNumber(Node ef, int p1, int p2)
    {
        // Only P2 bits 3-1 = 100 (record number in P1) are served, and anything else is refused
        // with 6A86. ISO 7816-4 also defines P2 values that address a record by identifier and
        // that read every record from P1 to the last, or from the last back to P1.
        if ((p2 & 0x07) != 0x04)
            throw new StubCard.Refusal(0x6A86);
        int number = p1 == 0 ? currentRecord : p1;
        if (number < 1 || number > ef.records.size())
            throw new StubCard.Refusal(0x6A83);
        currentRecord = number;
        return number;
    }

    // ---- TLV ----

    private static int fid(byte[] b, int i)
    {
        if (b.length < i + 2)
            throw new StubCard.Refusal(0x6700);
        return (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
    }

    /** The value of the object at index i, which must have the given one-byte tag. */
    private static byte[] object(byte[] data, int i, int tag)
    {
        if (data.length < i + 2 || (data[i] & 0xFF) != tag || data.length < i + 2 + (data[i + 1] & 0xFF))
            throw new StubCard.Refusal(0x6A80);
        return Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xFF));
    }

    private static int number(byte[] value)
    {
        int n = 0;
        for (byte b : value)
            n = n << 8 | b & 0xFF;
        return n;
    }

    /** The value of the first object with the given tag inside data from index start, or null. */
    private static byte[] value(byte[] data, int start, int tag)
    {
        for (int i = start; i + 1 < data.length; i += 2 + (data[i + 1] & 0xFF))
            if ((data[i] & 0xFF) == tag)
                return Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xFF));
        return null;
    }

    private static void tlv(ByteArrayOutputStream out, int tag, byte[] value)
    {
        out.writeBytes(StubObjects.tlv(tag, value));
    }
}
