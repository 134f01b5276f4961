package tr.gov.norverix.bilgem.uekae.akis.akisCIF.functions;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class CommandTransmitterPCSC implements ICommandTransmitter
{
    private final CardTerminal terminal;
    private final boolean      exclusive;
    public Card                card;
    public CardChannel         channel;
    Thread                     thread;
    private static final String[] strings;
    static {
        final String[] encoded = new String[] { "\u0009\u0014}B@\u000B\u0002", "=I\u000Cq", "*\u000E=YY", "\u000C\u0006%M\u000F\u0010\u0002!_H\u0009\u0009", "L", "\u0011\u000E=HN\u0011\u0014", "\u0009\u0014}B@\u000B\u0002", "\n\u000E=YY", "\u0015\u0012=\u0002R\u0003\u0004&^H\u0012\u001E}_L\u0007\u0015'O@\u0014\u0003:C\u000F6$\u0000od\u001E\u00046\\U\u000F\u0008=\u0016\u00015$\u0012~e90\u000C~d5\"\u0007sb'5\u0017", "%\u0006!H\u0001\u000E\u0006 \u000CC\u0003\u0002=\u000CE\u000F\u00140CO\u0008\u00020XD\u0002", "%\u0006!H\u0001\u000E\u0006 \u000CC\u0003\u0002=\u000CS\u0003\n<ZD\u0002" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; ++i) {
            strings[i] = decode(encoded[i]);
        }
    }

    // XOR-decodes an obfuscated string constant with a repeating 5-value key
    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 44;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    public CommandTransmitterPCSC(final CardTerminal terminal, final boolean exclusive) throws CardException {
        super();
        this.terminal = terminal;
        this.exclusive = exclusive;
        if (this.channel == null) {
            this.connect();
        }
    }
    
    private void connect() throws CardException {
        try {
            this.closeCardTerminal();
            this.card = this.terminal.connect(CommandTransmitterPCSC.strings[4]);
            if (this.exclusive) {
                this.card.beginExclusive();
            }
        }
        catch (CardException e) {
            throw e;
        }
        this.channel = this.card.getBasicChannel();
    }
    
    @Override
    public void closeCardTerminal() {
        if (this.card == null) {
            return;
        }
        try {
            if (this.exclusive) {
                try {
                    this.card.endExclusive();
                }
                catch (CardException ex) {}
            }
        }
        catch (IllegalStateException e) {
            throw e;
        }
        try {
            this.card.disconnect(this.needsReset());
        }
        catch (CardException ex2) {}
    }
    
    // Decides from system properties whether the card is reset on disconnect
    private boolean needsReset() {
        final String property = System.getProperty(CommandTransmitterPCSC.strings[0]);
        final String property2 = System.getProperty(CommandTransmitterPCSC.strings[3]);
        try {
            if (!CommandTransmitterPCSC.strings[2].equalsIgnoreCase(property)) {
                return false;
            }
            if (property2.isEmpty()) {
                return true;
            }
        }
        catch (IllegalStateException e) {
            throw e;
        }
        final String[] split = property2.split(CommandTransmitterPCSC.strings[1]);
        try {
            if (split.length < 4) {
                return true;
            }
        }
        catch (IllegalStateException e2) {
            throw e2;
        }
        final int int1 = Integer.parseInt(split[0]);
        final int int2 = Integer.parseInt(split[1]);
        final int int3 = Integer.parseInt(split[3]);
        try {
            if (int1 > 1) {
                return true;
            }
        }
        catch (IllegalStateException e3) {
            throw e3;
        }
        try {
            try {
                if (int2 == 7 && int3 >= 72) {
                    return false;
                }
            }
            catch (IllegalStateException e4) {
                throw e4;
            }
        }
        catch (IllegalStateException e5) {
            throw e5;
        }
        try {
            try {
                if (int2 == 8 && int3 >= 20) {
                    return true;
                }
            }
            catch (IllegalStateException e6) {
                throw e6;
            }
        }
        catch (IllegalStateException e7) {
            throw e7;
        }
        return false;
    }
    
    // The control code depends on a system property value
    @Override
    public byte[] control(final byte[] command) throws Exception {
        byte[] response = null;
        final String lowerCase = System.getProperty(CommandTransmitterPCSC.strings[6]).toLowerCase();
        try {
            if (lowerCase.indexOf(CommandTransmitterPCSC.strings[7]) >= 0) {
                response = this.card.transmitControlCommand(1107299331, command);
            }
            else if (lowerCase.indexOf(CommandTransmitterPCSC.strings[5]) >= 0) {
                response = this.card.transmitControlCommand(3223564, command);
            }
            else {
                response = this.card.transmitControlCommand(3223564, command);
            }
        }
        catch (CardException ex) {
            throw ex;
        }
        catch (Exception ex2) {
            throw ex2;
        }
        catch (Throwable t) {
            throw new CardException(t);
        }
        return response;
    }
    
    // On known connection errors with the card still present, reconnects and retries once
    @Override
    public ResponseAPDU transmit(final CommandAPDU commandAPDU) throws CardException {
        ResponseAPDU response;
        try {
            response = this.channel.transmit(commandAPDU);
        }
        catch (CardException ex) {
            try {
                if (!CommandTransmitterPCSC.strings[8].equals(ex.getMessage())) {
                    throw ex;
                }
                try {
                    if (this.terminal.isCardPresent()) {
                        try {
                            if (this.exclusive) {
                                try {
                                    this.card.endExclusive();
                                }
                                catch (CardException ex3) {}
                            }
                        }
                        catch (IllegalStateException cause) {
                            throw cause;
                        }
                        this.connect();
                        response = this.channel.transmit(commandAPDU);
                    }
                    else {
                        throw ex;
                    }
                }
                catch (CardException ex2) {
                    throw ex2;
                }
            }
            catch (CardException ex4) {
                throw ex4;
            }
        }
        catch (IllegalStateException ex5) {
            try {
                if (!CommandTransmitterPCSC.strings[9].equals(ex5.getMessage())
                        && !CommandTransmitterPCSC.strings[10].equals(ex5.getMessage())) {
                    throw ex5;
                }
                try {
                    if (this.terminal.isCardPresent()) {
                        if (this.exclusive) {
                            try {
                                this.card.endExclusive();
                            }
                            catch (Exception ex7) {}
                        }
                        this.connect();
                        response = this.channel.transmit(commandAPDU);
                    }
                    else {
                        throw ex5;
                    }
                }
                catch (CardException ex6) {
                    throw ex6;
                }
            }
            catch (CardException ex9) {
                throw ex9;
            }
        }
        return response;
    }
    
    @Override
    public int getCommandBufferSize() {
        return 244;
    }
    
    @Override
    public ATR atr() {
        return this.card.getATR();
    }
}
