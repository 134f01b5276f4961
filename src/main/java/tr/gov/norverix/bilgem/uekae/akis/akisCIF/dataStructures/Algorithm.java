package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Signature paddings, hashes and symmetric modes that the card commands name.
 */
public enum Algorithm {
	PKCS_1_5, PKCS_PSS, OAEP, ISO_9796_2_S_1, ISO_9796_2_S_2, ECC,
	SHA_1, SHA_256, SHA_384, SHA_512,
	AES_ECB, AES_CBC, AES_Mac, AES_CMac, DES3_ECB, DES3_CBC, DES3_Mac, DES3_CMac, DES3_RetailMac
}
