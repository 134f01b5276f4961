package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * The device and role authentications the card offers.
 */
public enum AuthenticationType {
	ASYM_DEVICE_AUTH_CDS, ASYM_DEVICE_AUTH_SM, ASYM_DEVICE_AUTH_SM_CDS, ROLE_AUTH_SM
}
