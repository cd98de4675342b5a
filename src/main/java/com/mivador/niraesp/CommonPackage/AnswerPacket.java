/*
 * Decodes a board reply buffer. Bytes 0 to 3 go through the MessageType, AnswerType and ErrorType
 * lookups, which give null for unknown codes, and byte 4 becomes a BoardControler relay mask.
 */
package com.mivador.niraesp.CommonPackage;

public class AnswerPacket {

    public MessageType messageType;

    public MessageType outgoingMessageType;

    public AnswerType answerType;

    public ErrorType errorType;

    public BoardControler board;


    public int MaxUsers;

    public int NumOfUsers;


    public AnswerPacket(byte[] ReceiveBuffer) {
        messageType = MessageType.getMessageType(ReceiveBuffer[0]);
        outgoingMessageType = MessageType.getMessageType(ReceiveBuffer[1]);
        answerType = AnswerType.getAnswerType(ReceiveBuffer[2]);
        errorType = ErrorType.getErrorType(ReceiveBuffer[3]);
        board = new BoardControler(ReceiveBuffer[4]);
        // MaxUsers and NumOfUsers are read only when the buffer holds at least eight bytes;
        // otherwise both keep their default of 0.
        if (ReceiveBuffer.length > 7) {
            MaxUsers = ReceiveBuffer[5];
            NumOfUsers = ReceiveBuffer[6];
        }

    }
}
