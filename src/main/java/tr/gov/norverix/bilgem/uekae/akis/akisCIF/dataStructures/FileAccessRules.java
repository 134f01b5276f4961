package tr.gov.norverix.bilgem.uekae.akis.akisCIF.dataStructures;

/**
 * The file access rules a card version offers, one byte each.
 */
public class FileAccessRules {
	private final byte[] rules;

	public FileAccessRules(byte rule1, byte rule2, byte rule3, byte rule4) {
		rules = new byte[] { rule1, rule2, rule3, rule4 };
	}

	public class FileAccessRule {
	}
}
