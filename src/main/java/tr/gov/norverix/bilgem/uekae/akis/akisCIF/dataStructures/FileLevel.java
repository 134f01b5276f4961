package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Whether a file is a dedicated or an elementary file.
 */
public enum FileLevel {
	DF, EF
}
