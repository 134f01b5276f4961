/*
 * Declares the card link: APDU exchange, raw reader control, closing the terminal, the command
 * buffer size, and the ATR that CIFFactory matches to pick a command set.
 */
package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import javax.smartcardio.ATR;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Carries command APDUs to a card and its reader.
 */
public interface ICommandTransmitter
{
    ResponseAPDU transmit(CommandAPDU commandAPDU) throws CardException;

    byte[] control(byte[] command) throws Exception;

    void closeCardTerminal();

    int getCommandBufferSize();

    ATR atr();
}
