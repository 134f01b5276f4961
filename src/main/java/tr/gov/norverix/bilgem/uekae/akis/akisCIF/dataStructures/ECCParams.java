package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * The domain parameters of an elliptic curve: the field's characteristic (0 or 1), its modulus,
 * the coefficients a and b, the base point and its order.
 */
public class ECCParams {
	private byte characteristic;
	private byte[] modulus;
	private byte[] coefficientA;
	private byte[] coefficientB;
	private byte[] basepointX;
	private byte[] basepointY;
	private byte[] basepointOrder;

	public ECCParams() {
	}

	public ECCParams(byte characteristic, byte[] modulus, byte[] coefficientA, byte[] coefficientB,
			byte[] basepointX, byte[] basepointY, byte[] basepointOrder) {
		this.characteristic = characteristic;
		this.modulus = modulus;
		this.coefficientA = coefficientA;
		this.coefficientB = coefficientB;
		this.basepointX = basepointX;
		this.basepointY = basepointY;
		this.basepointOrder = basepointOrder;
	}

	public byte getCharacteristic() {
		return characteristic;
	}

	public byte[] getModulus() {
		return modulus;
	}

	public byte[] getCoefficientA() {
		return coefficientA;
	}

	public byte[] getCoefficientB() {
		return coefficientB;
	}

	public byte[] getBasepointX() {
		return basepointX;
	}

	public byte[] getBasepointY() {
		return basepointY;
	}

	public byte[] getBasepointOrder() {
		return basepointOrder;
	}
}
