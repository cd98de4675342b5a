/*
 * Holds the state of two relays as bits of one byte: bit 0 for Relay_1 and bit 1 for Relay_2. For
 * example, (true, false) gives value 1, and setRelay(true, Relay_2) then gives 3.
 */
package com.mivador.niraesp.CommonPackage;

public class BoardControler {
    public static final int Relay_1 = 0;
    public static final int Relay_2 = 1;
    public byte value = 0;

    public BoardControler(boolean Relay1, boolean Relay2) {
        value = 0;
        if (Relay1)
            value |= (1 << Relay_1);
        if (Relay2)
            value |= (1 << Relay_2);
    }

    public BoardControler(byte b) {
        this.value = b;
    }

    /**
     * Tests any bit index, not just the two relay constants.
     */
    public boolean getRelay(int Relay_num) {
        return ((value & (1 << Relay_num)) != 0);
    }

    /**
     * Relay numbers other than Relay_1 and Relay_2 leave value unchanged.
     */
    public void setRelay(boolean state, int Relay_num) {
        switch (Relay_num) {
            case Relay_1:
                if (state)
                    value |= (1 << Relay_1);
                else
                    value &= ~(1 << Relay_1);
                break;
            case Relay_2:
                if (state)
                    value |= (1 << Relay_2);
                else
                    value &= ~(1 << Relay_2);
                break;
        }
    }
}
