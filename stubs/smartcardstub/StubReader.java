/*
 * Stand-in for a PC/SC reader: holds one StubCard and has a PIN pad whose "typed" PIN is set by
 * the caller. It is not a real device.
 */
package smartcardstub;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A single shared reader: connect opens a session that passes APDUs and control commands to the
 * inserted StubCard until disconnect.
 */
public class StubReader extends CardTerminal
{
    public static final StubReader INSTANCE = new StubReader();

    private StubCard card;
    private boolean connected;

    public void insert(StubCard card)
    {
        this.card = card;
    }

    public StubCard card()
    {
        return card;
    }

    public boolean isConnected()
    {
        return connected;
    }

    @Override
    public String getName()
    {
        return "Stand-in Reader 0";
    }

    @Override
    public Card connect(String protocol) throws CardException
    {
        if (card == null)
            throw new CardException("no card present");
        connected = true;
        return new Connection();
    }

    @Override
    public boolean isCardPresent()
    {
        return card != null;
    }

    @Override
    public boolean waitForCardPresent(long timeout)
    {
        // Returns at once and ignores the timeout, while a real reader waits up to that long.
        return isCardPresent();
    }

    @Override
    public boolean waitForCardAbsent(long timeout)
    {
        return !isCardPresent();
    }

    private class Connection extends Card
    {
        private final CardChannel channel = new CardChannel() {
            @Override
            public Card getCard()
            {
                return Connection.this;
            }

            @Override
            public int getChannelNumber()
            {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) throws CardException
            {
                check();
                return new ResponseAPDU(card.process(command.getBytes()));
            }

            @Override
            public int transmit(java.nio.ByteBuffer command, java.nio.ByteBuffer response) throws CardException
            {
                byte[] apdu = new byte[command.remaining()];
                command.get(apdu);
                byte[] answer = transmit(new CommandAPDU(apdu)).getBytes();
                response.put(answer);
                return answer.length;
            }

            @Override
            public void close()
            {
            }
        };

        private void check()
        {
            if (!connected)
                throw new IllegalStateException("card disconnected");
        }

        @Override
        public ATR getATR()
        {
            return new ATR(card.atr());
        }

        @Override
        public String getProtocol()
        {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel()
        {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException
        {
            throw new CardException("no logical channels");
        }

        @Override
        public void beginExclusive()
        {
        }

        @Override
        public void endExclusive()
        {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException
        {
            check();
            return card.pinPad(command);
        }

        @Override
        public void disconnect(boolean reset)
        {
            // The reset flag is ignored, so the card is not reset.
            connected = false;
        }
    }
}
