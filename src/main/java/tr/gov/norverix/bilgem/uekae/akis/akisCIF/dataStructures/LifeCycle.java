package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Life cycle phases of a card, each with the phase byte its ATR carries.
 */
public enum LifeCycle {
	ACTIVATION((byte) 0x03), OPERATION((byte) 0x05);

	private final byte value;

	LifeCycle(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}

	/** The phase a phase byte stands for, or null for a byte no phase has. */
	public static LifeCycle valueOf(byte value) {
		for (LifeCycle phase : values())
			if (phase.value == value)
				return phase;
		return null;
	}
}
