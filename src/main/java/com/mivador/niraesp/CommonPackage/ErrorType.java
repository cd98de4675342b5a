/*
 * Maps one-byte error codes from a board reply to error kinds. Each constant holds its character
 * as a byte, so it compares directly with received bytes.
 */
package com.mivador.niraesp.CommonPackage;

public enum ErrorType {
    //Error Type
    None(' '),
    SerialNumberWrong('w'),
    UserNameWrong('u'),
    BoardControlWrong('b'),
    UserNameNotUnique('q'),
    AccessDenied('a'),
    Unknown('U');

    public final byte value;

    ErrorType(int value) {
        this.value = (byte) value;
    }

    /**
     * Walks the constants in declaration order. A byte with no matching code does not throw; it
     * yields null, which callers such as AnswerPacket store as is.
     */
    public static ErrorType getErrorType(byte value) {
        if (None.value == value)
            return None;
        else if (SerialNumberWrong.value == value)
            return SerialNumberWrong;
        else if (UserNameWrong.value == value)
            return UserNameWrong;
        else if (BoardControlWrong.value == value)
            return BoardControlWrong;
        else if (UserNameNotUnique.value == value)
            return UserNameNotUnique;
        else if (AccessDenied.value == value)
            return AccessDenied;
        else if (Unknown.value == value)
            return Unknown;
        else
            return null;
    }
}
