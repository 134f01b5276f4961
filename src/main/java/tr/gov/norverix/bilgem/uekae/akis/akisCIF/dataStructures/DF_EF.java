package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * An entry of a directory listing: a dedicated or an elementary file.
 */
public class DF_EF {
}
