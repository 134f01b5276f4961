package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Chip makers of the known cards.
 */
public enum Manufacturer {
	INF, NXP
}
