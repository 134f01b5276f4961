package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * This class represents the p1p2 values of a generic PSO command
 */
public class PSOParameters {
	/**
	* P1 and P2 values of a PSO: Compute Digital Signature*/
	public P1P2 cds=null;//Compute Digital Signature
	/**P1 and P2 values of a PSO:	Verify Digital Signature*/
	public P1P2 vds=null;//Verify Digital Signature
	/**P1 and P2 values of a PSO: Encipher-Asymmetric*/
	public P1P2 enc=null;//Encipher-Asymmetric
	/**P1 and P2 values of a PSO: Decipher-Asymmetric*/
	public P1P2 dec=null;//Decipher-Asymetric
	/**P1 and P2 values of a PSO: Compute Cryptographic Checksum*/
	public P1P2 ccc=null;//Compute Cryptographic Checksum
	/**P1 and P2 values of a PSO: Verify Cryptographic Checksum*/
	public P1P2 vcc=null;//Verify Cryptographic Checksum
	/**P1 and P2 values of a PSO: Hash*/
	public P1P2 hash=null;//Hash
	/**P1 and P2 values of a PSO: Certificate Verification*/
	public P1P2 cer=null; //Certificate Verification
}
