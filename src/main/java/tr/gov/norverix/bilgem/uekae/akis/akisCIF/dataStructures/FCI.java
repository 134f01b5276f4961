package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

import java.util.HashMap;
import java.util.Map;

/**
 * The file control parameters of a file (template 62): parsed from a select answer, or given to
 * createFile. Each tag is one byte; a length is one byte, or 81 or 82 followed by one or two.
 */
public class FCI {
	public static final byte FCP_62 = 0x62;

	private final Map<Byte, byte[]> tags = new HashMap<Byte, byte[]>();

	public FCI() {
	}

	public FCI(byte[] fci) {
		setFCI(fci);
	}

	/**
	 * Replaces the parameters with those of the template (with or without its 62 tag and length).
	 */
	public void setFCI(byte[] fci) {
		tags.clear();
		if (fci == null || fci.length == 0)
			return;
		int index = 0;
		int end = fci.length;
		if (fci[0] == FCP_62) {
			int[] length = readLength(fci, 1);
			index = length[1];
			end = Math.min(fci.length, index + length[0]);
		}
		while (index < end) {
			byte tag = fci[index];
			int[] length = readLength(fci, index + 1);
			byte[] value = new byte[length[0]];
			System.arraycopy(fci, length[1], value, 0, value.length);
			tags.put(tag, value);
			index = length[1] + length[0];
		}
	}

	// the length at offset, and the offset of the value after it
	private static int[] readLength(byte[] data, int offset) {
		int first = data[offset] & 0xFF;
		if (first == 0x81)
			return new int[] { data[offset + 1] & 0xFF, offset + 2 };
		if (first == 0x82)
			return new int[] { ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF), offset + 3 };
		return new int[] { first, offset + 1 };
	}

	/** The value of a tag, or null when the template lacks it. */
	public byte[] getTagValue(byte tag) {
		return tags.get(tag);
	}

	/** File descriptor bytes (82). */
	public byte[] getFDB() {
		return getTagValue((byte) 0x82);
	}

	/** File identifier (83). */
	public byte[] getFID() {
		return getTagValue((byte) 0x83);
	}

	/** DF name (84). */
	public byte[] getDFName() {
		return getTagValue((byte) 0x84);
	}

	/** Size of the file (80, else 81), or -1 when the template has neither. */
	public int getFileLength() {
		byte[] size = getTagValue((byte) 0x80);
		if (size == null)
			size = getTagValue((byte) 0x81);
		if (size == null)
			return -1;
		int length = 0;
		for (byte b : size)
			length = (length << 8) | (b & 0xFF);
		return length;
	}

	/** Short file identifier (88), or 0 when absent. */
	public byte getSFI() {
		byte[] sfi = getTagValue((byte) 0x88);
		return sfi == null || sfi.length == 0 ? 0 : sfi[0];
	}

	/** FCI file identifier (87). */
	public byte[] getFCI_FID() {
		return getTagValue((byte) 0x87);
	}

	/** Access rule reference (A1), or null when absent. */
	public ARR getARR() {
		byte[] arr = getTagValue((byte) 0xA1);
		return arr == null ? null : new ARR(arr);
	}
}
