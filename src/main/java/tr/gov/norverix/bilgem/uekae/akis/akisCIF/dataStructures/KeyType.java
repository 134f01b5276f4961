package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * The kinds of secure data objects a card holds.
 */
public enum KeyType {
	PIN, PRIVATE_RSA, PUBLIC_RSA, PRIVATE_ECC, PUBLIC_ECC, PRIVATE_DH, SYMMETRIC, SYMMETRIC_AES, SYMMETRIC_3DES;

	public static int b;
}
