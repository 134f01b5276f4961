package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * The card versions CIFFactory knows.
 */
public enum Version {
	V25, V22_UEKAE_INF, V22_UEKAE_NXP, GEZGIN10
}
