package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * A point of an elliptic curve, as its two coordinates.
 */
public class ECCPoint {
	private final byte[] x;
	private final byte[] y;

	public ECCPoint(byte[] x, byte[] y) {
		this.x = x;
		this.y = y;
	}

	public byte[] getX() {
		return x;
	}

	public byte[] getY() {
		return y;
	}
}
