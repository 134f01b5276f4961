/*
 * Checked exception that reports one class-wide message: the static block restores it by XORing
 * each character with a key that cycles through five values by position, and getMessage returns it
 * in place of any message Throwable would hold.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions;

public class UnsupportedVersionException extends Exception{
     private static final String message;
    static {
        String encoded = ""
+"";
        char[] data = encoded.toCharArray();
        // Positions 0, 5, 10 use the first key, positions 1, 6, 11 the second, and so on.
        for (int j=0,length=data.length; j<length;j++){
            switch (j%5){
                case 0:
                    data[j]^=0x39;
                    break;
                case 1:
                    data[j]^=0x38;
                    break;
                case 2:
                    data[j]^=0x23;
                    break;
                case 3:
                    data[j]^=0x61;
                    break;
                default:
                    data[j]^=0x4d;
            }
        }
        message =new String(data).intern();
    }

    @Override
    public String getMessage() {
        return message;
    }

}
