package tr.gov.norverix.bilgem.uekae.akis.akisCIF.akisExceptions;

import javax.smartcardio.CardException;

/**
 * The card's refusal of a command: carries the status word it answered with.
 */
public class AkisException extends CardException{

    public long mAkisErrorCode;

    public AkisException(long errorCode) {
        super(String.format("%04X", errorCode));
        mAkisErrorCode = errorCode;
    }

    public long getErrorCode() {
        return mAkisErrorCode;
    }
}
