/*
 * Checked exception whose message is the same for every instance: the static block XORs each
 * character of an encoded string with one of five keys, chosen by its index mod 5, interns the
 * result once, and getMessage returns that shared text.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions;

public class UnrecognizedCardException extends Exception{
     private static final String message;
    static {
        String encoded = "";
        char[] data = encoded.toCharArray();
        for (int j=0,length=data.length; j<length;j++){
            switch (j%5){
                case 0:
                    data[j]^=0x44;
                    break;
                case 1:
                    data[j]^=0x58;
                    break;
                case 2:
                    data[j]^=0x5c;
                    break;
                case 3:
                    data[j]^=0x57;
                    break;
                default:
                    data[j]^=0x68;
            }
        }
        message =new String(data).intern();
    }

    @Override
    public String getMessage() {
        return message;
    }
}
