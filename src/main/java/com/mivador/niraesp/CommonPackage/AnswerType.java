/*
 * Maps one-byte answer codes to answer kinds. Each constant stores its character code as a byte,
 * so it compares directly with bytes read from a received packet.
 */
package com.mivador.niraesp.CommonPackage;

public enum AnswerType {
    Failed(' '),
    Done('D'),
    MasterAdminLoggedin('M'),
    AdminLoggedin('A'),
    UserLoggedin('U'),
    Answering('a');
    public final byte value;

    AnswerType(int value) {
        this.value = (byte) value;
    }

    /**
     * Tests each constant in turn and returns null when no code matches, so callers must be ready
     * for null.
     */
    public static AnswerType getAnswerType(byte value) {
        if (Failed.value == value)
            return Failed;
        else if (Done.value == value)
            return Done;
        else if (MasterAdminLoggedin.value == value)
            return MasterAdminLoggedin;
        else if (AdminLoggedin.value == value)
            return AdminLoggedin;
        else if (UserLoggedin.value == value)
            return UserLoggedin;
        else if (Answering.value == value)
            return Answering;
        else return null;
    }
}
