package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * Activation types that need their own activation option.
 */
public enum ActivationType {
	GEM
}
