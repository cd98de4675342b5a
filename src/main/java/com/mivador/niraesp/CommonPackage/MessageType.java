/*
 * Names the one-byte message codes exchanged with the board and gives the header size of each
 * kind. getMessageType turns a received byte into a constant. getHeaderSize reports how many bytes
 * a message of that kind takes: it uses the sizes defined in PacketHandler for answers, logins and
 * backups, and fixed numbers for the rest.
 */
package com.mivador.niraesp.CommonPackage;

public enum MessageType {
    //Received message
    BoardAnswer('Z'),
    //administrative messages
    Login('L'),
    AddAdmin('A'),
    AddUser('a'),
    EditAdmin('E'),
    EditUser('e'),
    RemoveAdmin('R'),
    RemoveUser('r'),
    EditWifi('W'),
    BoardControl('X'),
    ErrorMessage('F'),
    //Backup and get info message
    AdminBackup('B'),
    UserBackup('b'),
    GetAdminInfo('G'),
    GetUserInfo('g'),
    /**
     * The (byte) cast in the constructor turns these codes above 0x7F into negative bytes.
     * getMessageType compares byte with byte, so they still match bytes read from a buffer.
     */
    ManageAdmin(0x82),
    ManageUser(0x8C);

    public final byte value;

    MessageType(int value) {
        this.value = (byte) value;
    }

    /**
     * Answer and error messages share PacketHandler.AnswerHeader_Size, while login and both backup
     * kinds share CommonHeader_Size. Kinds with no case, such as ManageAdmin and ManageUser, give
     * 0. A null argument makes the switch throw a NullPointerException.
     */
    public static int getHeaderSize(MessageType messageType) {
        int size = 0;
        switch (messageType) {
            case BoardAnswer:
                size = PacketHandler.AnswerHeader_Size;
                break;
            case ErrorMessage:
                size = PacketHandler.AnswerHeader_Size;
                break;
            case AdminBackup:
            case UserBackup:
            case Login:
                size = PacketHandler.CommonHeader_Size;
                break;
            case AddAdmin:
            case AddUser:
                size = 274;
                break;
            case EditAdmin:
            case EditUser:
                size = 291;
                break;
            case EditWifi:
                size = 60;
                break;
            case BoardControl:
                size = 19;
                break;
            case RemoveAdmin:
                size = 35;
                break;
            case RemoveUser:
                size = 35;
                break;

            case GetAdminInfo:
                size = 35;
                break;
            case GetUserInfo:
                size = 35;
                break;
        }
        return size;
    }

    /**
     * Returns null for a byte that matches no constant, for example an unknown code in a received
     * packet.
     */
    public static MessageType getMessageType(byte value) {
        if (BoardAnswer.value == value)
            return BoardAnswer;
        else if (Login.value == value)
            return Login;
        else if (AddAdmin.value == value)
            return AddAdmin;
        else if (AddUser.value == value)
            return AddUser;
        else if (EditAdmin.value == value)
            return EditAdmin;
        else if (EditUser.value == value)
            return EditUser;
        else if (RemoveAdmin.value == value)
            return RemoveAdmin;
        else if (RemoveUser.value == value)
            return RemoveUser;
        else if (EditWifi.value == value)
            return EditWifi;
        else if (BoardControl.value == value)
            return BoardControl;
        else if (ErrorMessage.value == value)
            return ErrorMessage;
        else if (ManageAdmin.value == value)
            return ManageAdmin;
        else if (ManageUser.value == value)
            return ManageUser;
        else if (AdminBackup.value == value)
            return AdminBackup;
        else if (UserBackup.value == value)
            return UserBackup;
        else if (GetAdminInfo.value == value)
            return GetAdminInfo;
        else if (GetUserInfo.value == value)
            return GetUserInfo;
        else
            return null;
    }


}
