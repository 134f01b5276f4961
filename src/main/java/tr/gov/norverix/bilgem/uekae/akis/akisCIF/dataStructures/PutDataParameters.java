/*
 * Holds one public, mutable P1P2 reference per put data target, each starting as null until a
 * caller assigns the parameter values for that target.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * PutDataParameters class represents p1p2 values of a put data command to the card
 */
public class PutDataParameters {
	public P1P2 flag1=null;
	public P1P2 flag2=null;
	public P1P2 cardTag =null;
	public P1P2 configuration1 = null;
	public P1P2 configuration2 = null;
	public P1P2 flag3=null;
	public P1P2 bacErrorInfo=null;
	public P1P2 userInfo=null;
	public P1P2 AtsPrivateSpaceInfo=null;
	/**
	 * Kept apart from configuration1 and configuration2; each of the three is a separate
	 * reference, and setting one leaves the others null.
	 */
	public P1P2 configuration=null;
	public P1P2 cardType=null;
	public P1P2 applicationConfig=null;
	public P1P2 copyright=null;
	public P1P2 company=null;
	public P1P2 applicationUnit=null;
	public P1P2 configBytes=null;
	public P1P2 setBaudRate=null;
	public P1P2 cardSerialNumber=null;
	public P1P2 cardRole=null;
	public P1P2 currentDate=null;
	public P1P2 atrOptionalBytes=null;
	public P1P2 cardLabel=null;
}
