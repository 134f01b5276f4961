/*
 * Stand-in for a PC/SC reader and card: a javax.smartcardio provider whose TerminalFactory lists
 * one stand-in reader (StubReader) holding one stand-in card (StubCard). It is not a real device.
 */
package smartcardstub;

import java.security.Provider;
import java.security.Security;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public class StubProvider extends Provider
{
    public static final String TYPE = "StubReader";

    public StubProvider()
    {
        super("StubPCSC", "1.0", "Stand-in PC/SC reader and card");
        put("TerminalFactory." + TYPE, Factory.class.getName());
    }

    /**
     * Installs the provider as the default TerminalFactory type (before TerminalFactory is first
     * used) and puts the card into the stand-in reader.
     */
    public static StubCard install(StubCard card)
    {
        if (Security.getProvider("StubPCSC") == null) {
            Security.addProvider(new StubProvider());
            // TerminalFactory reads its default type from this system property
            System.setProperty("javax.smartcardio.TerminalFactory.DefaultType", TYPE);
        }
        StubReader.INSTANCE.insert(card);
        return card;
    }

    public static class Factory extends TerminalFactorySpi
    {
        public Factory(Object params)
        {
        }

        @Override
        protected CardTerminals engineTerminals()
        {
            return new CardTerminals() {
                @Override
                public List<CardTerminal> list(State state)
                {
                    return Collections.singletonList(StubReader.INSTANCE);
                }

                @Override
                public boolean waitForChange(long timeout)
                {
                    return false;
                }
            };
        }
    }
}
