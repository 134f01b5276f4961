/*
 * Binds each file kind to one fixed descriptor byte, set in the constructor and returned by
 * getValue.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * File descriptor bytes (tag 82) of ISO 7816-4.
 */
public enum FileDescriptor {
	DedicatedFile((byte) 0x38), Binary((byte) 0x01), FixedRecord((byte) 0x02), VarRecord((byte) 0x04),
	FixedCycRecord((byte) 0x06);

	private final byte value;

	FileDescriptor(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}
}
