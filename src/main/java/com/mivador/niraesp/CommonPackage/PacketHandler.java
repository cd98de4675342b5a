/*
 * Builds and parses the byte packets exchanged with the board. Each request starts with an 18-byte
 * common header holding a type byte and a zero-padded name and password. getPacket then appends
 * one fixed-size section chosen by the message type. The per-command getXxxPacket methods only
 * decide which strings fill getPacket's slots. The field readers decode names, passwords and the
 * two-byte description encoding that getNewChangeHeader writes. Answer packets are five bytes of
 * enum values.
 */
package com.mivador.niraesp.CommonPackage;

public class PacketHandler
{
    //клиент -> сервер: начальное сообщение
    //1 - тип команды. 8 - имя администратора. 9 - пароль администратора.
    //Длина пакета (клиент -> сервер) = (8 + 9 = 17) + 1
    public static final int CommonHeader_Size = 18;

    //клиент -> сервер: начальное сообщение добавления/удаления
    //8 - имя администратор/пользователя на удаление/добавление.
    //9 - пароль пользователя на удаление/добавление.
    //Длина пакета (клиент -> сервер) = (8 + 9 = 17)
    public static final int OldChangeHeader_Size = 17;

    //клиент -> сервер: начальное сообщение добавление
    //8 - имя администратора/пользователя на удаление/добавление.
    //9 - пароль пользователя на удаление/добавление.
    //239 (с учетом utf-16) - описание пользователя.
    public static final int NewChangeHeader_Size = 256;

    //клиент -> сервер: сообщение изменения WiFi
    //17 - имя WiFi сети.
    //25 - пароль WiFi сети.
    public static final int ChangeWiFiHeader_Size = 42;

    //клиент -> сервер: сообщение управления платой
    //1 - Размер
    public static final int BoardControlHeader_Size = 1;

    //сервер -> клиент: сообщение-ответ от сервера
    //5. Длина пакета (сервер -> клиент)
    public static final int AnswerHeader_Size = 5;

    //клиент -> сервер: данные пользователя и WiFi
    public static final int UserName_Size = 8;
    public static final int UserPass_Size = 9;
    public static final int UserDesc_Size = 239;
    public static final int WiFiName_Size = 17;
    public static final int WiFiPass_Size = 25;

    public static final int MaxPacket_Size = 60;

    static String Tag = "ESPP";

    /**
     * Reads the name from index 0, which is the layout getOldChangeHeader and getNewChangeHeader
     * write, not the common header, whose byte 0 is the type. It stops at the first zero byte or
     * after 8 bytes, and each byte maps to a char from 0 to 255. For example, "bob" followed by
     * zeros gives "bob", and a full 8-byte name has no terminator.
     */
    public static String getUserName(byte[] Packet)
    {
        String name = "";
        for(int i = 0; i < UserName_Size && Packet[i] != 0; ++i)
            name += (char)(Packet[i] & 0xff);
        return name;
    }

    /**
     * Same rule for the password at indexes 8 to 16, so a 9-byte password is read whole without a
     * trailing zero.
     */
    public static String getUserPass(byte[] Packet)
    {
        String pass = "";
        for(int i = UserName_Size; i < UserPass_Size + UserName_Size && Packet[i] != 0; ++i)
            pass += (char)(Packet[i] & 0xff);
        return pass;
    }

    /**
     * Decodes byte pairs starting at index 17: the first byte is the low half of the char and the
     * second the high half, and 0xfe in either position is read as zero. A zero first byte ends
     * the text. For example, 0x41,0xfe gives 'A' and 0x16,0x04 gives U+0416.
     */
    public static String getUserDesc(byte[] Packet)
    {
        String pass = "";
        for(int i = UserPass_Size + UserName_Size; i < UserPass_Size + UserName_Size + UserDesc_Size && Packet[i] != 0; i += 2)
        {
            int Lb, Rb;
            //0xfe обозначает нулевой байт символа
            Lb = Packet[i] == (byte) 0xfe ? 0 : Packet[i] & 0xff;
            Rb = Packet[i + 1] == (byte) 0xfe ? 0 : Packet[i + 1] & 0xff;
            pass += (char)( (Lb) | (Rb << 8) );
        }
        return pass;
    }

    /**
     * Writes the type at index 0, the name into 1 to 8 and the password into 9 to 17. Each char is
     * cast to byte, keeping only its low 8 bits. Longer strings are cut, so a 10-char name keeps
     * 8, and shorter ones are zero-padded. UserName and Pass must not be null.
     */
    public static byte[] getCommonHeader(MessageType messageType, String UserName, String Pass)
    {
        byte[] Packet = new byte[CommonHeader_Size];
        int offset = 0;

        //для авторизации
        Packet[offset++] = messageType.value;//Тип команды
        for(int i = 0; i < PacketHandler.UserName_Size; ++i) //имя пользователя
            Packet[offset++] = i < UserName.length() ? (byte)UserName.charAt(i) : 0;
        for(int i = 0; i < PacketHandler.UserPass_Size; ++i) //пароль пользователя
            Packet[offset++] = i < Pass.length() ? (byte)Pass.charAt(i) : 0;
        return Packet;
    }

    /**
     * 17-byte identity section with the name in 0 to 7 and the password in 8 to 16, cut or
     * zero-padded like the common header but with no type byte. Both strings must be non-null.
     */
    public static byte[] getOldChangeHeader(String newUserName, String newPass)
    {
        byte[] Packet = new byte[OldChangeHeader_Size];
        int offset = 0;
        for(int i = 0; i < PacketHandler.UserName_Size; ++i) //имя пользователя/администратора
            Packet[offset++] = i < newUserName.length() ? (byte)newUserName.charAt(i) : 0;
        for(int i = 0; i < PacketHandler.UserPass_Size; ++i) //пароль пользователя/администратора
            Packet[offset++] = i < newPass.length() ? (byte)newPass.charAt(i) : 0;
        return Packet;
    }

    /**
     * Same 17-byte identity layout followed by the description, in a 256-byte array whose unused
     * tail stays zero.
     */
    public static byte[] getNewChangeHeader(String newUserName, String newPass, String newDesc)
    {
        byte[] Packet = new byte[NewChangeHeader_Size];
        int offset = 0;
        for(int i = 0; i < PacketHandler.UserName_Size; ++i) //имя пользователя/администратора
            Packet[offset++] = i < newUserName.length() ? (byte)newUserName.charAt(i) : 0;
        for(int i = 0; i < PacketHandler.UserPass_Size; ++i) //пароль пользователя/администратора
            Packet[offset++] = i < newPass.length() ? (byte)newPass.charAt(i) : 0;
        // A null description writes the marker 0xff,0xff,0x00 instead, which getUserDesc reads as
        // the single char U+FFFF.
        if(newDesc != null)
            for(int i = 0; i * 2 + 1 < PacketHandler.UserDesc_Size; ++i) //описание пользователя/администратора, нулевые байты заменяются на 0xfe
            {
                // Each char becomes two bytes, low then high, and a zero half is replaced by 0xfe,
                // so a real 0 byte appears only after the text, where getUserDesc stops. The loop
                // runs for i = 0..118, so at most 119 chars are kept, and each slot past the text
                // writes a single zero. For example, "Hi" gives 0x48,0xfe,0x69,0xfe and then
                // zeros.
                if(i < newDesc.length())
                {
                    Packet[offset++] = newDesc.charAt(i) == 0 ? (byte) 0xfe : (byte) newDesc.charAt(i);
                    Packet[offset++] = newDesc.charAt(i) >> 8 == 0 ? (byte) 0xfe : (byte) (newDesc.charAt(i) >> 8);
                }
                else
                    Packet[offset++] = 0;
            }
        else
        {
            //описание отсутствует
            Packet[offset++] = (byte)0xff;
            Packet[offset++] = (byte)0xff;
            Packet[offset++] = (byte)0x00;
        }
        return Packet;
    }

    /**
     * 42-byte Wi-Fi section with the network name in 0 to 16 and the password in 17 to 41. Each is
     * cut to its size or zero-padded, keeping the low 8 bits per char.
     */
    public static byte[] getChangeWiFiHeader(String newName, String newPass)
    {
        byte[] Packet = new byte[ChangeWiFiHeader_Size];
        int offset = 0;
        for(int i = 0; i < PacketHandler.WiFiName_Size; ++i) //имя wifi сети
            Packet[offset++] = i < newName.length() ? (byte)newName.charAt(i) : 0;
        for(int i = 0; i < PacketHandler.WiFiPass_Size; ++i) //пароль wifi сети
            Packet[offset++] = i < newPass.length() ? (byte)newPass.charAt(i) : 0;
        return Packet;
    }

    public static byte[] getBoardControlHeader(BoardControler boardControler)
    {
        return new byte[]{boardControler.value};
    }

    /**
     * Five bytes in fixed order: message type, outgoing message type, answer type, error type,
     * board state.
     */
    public static byte[] getAnswerPacket(MessageType messageType, MessageType outgoingMessageType, AnswerType answerType, ErrorType errorType, BoardControler board)
    {
        byte[] Packet = {messageType.value, outgoingMessageType.value, answerType.value, errorType.value, board.value};
        return Packet;
    }

    public static AnswerPacket ProcessAnswerPacket(byte[] Packet)
    {
        // Arrays longer than 5 bytes are rejected with null; arrays of 5 bytes or fewer are handed
        // to AnswerPacket as they are.
        if(Packet.length > AnswerHeader_Size)
        {
            return null;
        }
        return new AnswerPacket(Packet);
    }

    /**
     * Writes the common header first, then the type's section at offset 18. Login, UserBackup and
     * AdminBackup carry only the header. Add types carry the 256-byte new section, and remove and
     * info types the 17-byte identity section. EditWifi adds 42 bytes and BoardControl 1 byte.
     * Edit types carry the old identity followed by the new section. Unused arguments may be null,
     * but the ones the chosen case reads must not be.
     */
    public static byte[] getPacket(
            MessageType messageType,
            String Name, //имя нашего пользователя
            String Pass, //пароль нашего пользователя
            String newName1, //имя первого пользователя/администратора/wifi на удаление/добавление/редактирование
            String newPass1, //пароль первого пользователя/администратора/wifi на удаление/добавление/редактирование
            String newName2, //имя второго пользователя/администратора на редактирование
            String newPass2, //пароль второго пользователя/администратора на редактирование
            String newDesc, //описание пользователя/админ на добавление/редактирование
            BoardControler boardControler //состояние платы
    )
    {
        // The length comes from MessageType.getHeaderSize and must cover 18 plus the section
        // bytes, or the copy loops run past the end. For example, EditUser needs 18 + 17 + 256 =
        // 291 bytes.
        byte[] Packet = new byte[MessageType.getHeaderSize(messageType)];

        int offset = 0;

        byte[] temp = getCommonHeader(messageType, Name, Pass);
        for(int i = 0; i < CommonHeader_Size; ++i)
            Packet[offset++] = temp[i];

        switch (messageType)
        {
            case Login:
                break;
            case UserBackup:
                break;
            case AdminBackup:
                break;

            case AddAdmin:
            case AddUser:
                temp = getNewChangeHeader(newName1, newPass1, newDesc);
                for(int i = 0; i < NewChangeHeader_Size; ++i)
                    Packet[offset++] = temp[i];
                break;

            case RemoveAdmin:
            case RemoveUser:
                temp = getOldChangeHeader(newName1, newPass1);
                for(int i = 0; i < OldChangeHeader_Size; ++i)
                    Packet[offset++] = temp[i];
                break;

            case EditWifi:
                temp = getChangeWiFiHeader(newName1, newPass1);
                for(int i = 0; i < ChangeWiFiHeader_Size; ++i)
                    Packet[offset++] = temp[i];
                break;

            case BoardControl:
                temp = getBoardControlHeader(boardControler);
                for(int i = 0; i < BoardControlHeader_Size; ++i)
                    Packet[offset++] = temp[i];
                break;

            // The first section holds the existing account to change (newName1/newPass1). The
            // second holds its replacement name, password and description.
            case EditAdmin:
            case EditUser:
                temp = getOldChangeHeader(newName1, newPass1);
                for(int i = 0; i < OldChangeHeader_Size; ++i)
                    Packet[offset++] = temp[i];
                temp = getNewChangeHeader(newName2, newPass2, newDesc);
                for(int i = 0; i < NewChangeHeader_Size; ++i)
                    Packet[offset++] = temp[i];
                break;

            case GetAdminInfo:
            case GetUserInfo:
                temp = getOldChangeHeader(newName1, newPass1);
                for(int i = 0; i < OldChangeHeader_Size; ++i)
                    Packet[offset++] = temp[i];
                break;

            default:
                break;
        }
        return Packet;
    }

    /**
     * Only the common header is filled, so every other slot can be null.
     */
    public static byte[] getLoginPacket(String Name, String Pass)
    {
        return getPacket(
                MessageType.Login,
                Name,
                Pass,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Name and Pass identify the sender, and adminName, adminPass and adminDesc fill the 256-byte
     * new section. A null adminDesc yields the 0xff,0xff,0x00 marker.
     */
    public static byte[] getAddAdminPacket(String Name, String Pass, String adminName, String adminPass, String adminDesc)
    {
        return getPacket(
                MessageType.AddAdmin,
                Name,
                Pass,
                adminName,
                adminPass,
                null,
                null,
                adminDesc,
                null);
    }

    public static byte[] getAddUserPacket(String adminName, String adminPass, String userName, String userPass, String userDesc)
    {
        return getPacket(
                MessageType.AddUser,
                adminName,
                adminPass,
                userName,
                userPass,
                null,
                null,
                userDesc,
                null);
    }

    /**
     * userName/userPass name the admin to change and go into the 17-byte section.
     * newName/newPass/newDesc go into the following 256-byte section.
     */
    public static byte[] getEditAdminPacket(String Name, String Pass, String userName, String userPass, String newName, String newPass, String newDesc)
    {
        return getPacket(
                MessageType.EditAdmin,
                Name,
                Pass,
                userName,
                userPass,
                newName,
                newPass,
                newDesc,
                null);
    }

    public static byte[] getEditUserPacket(String Name, String Pass, String userName, String userPass, String newName, String newPass, String newDesc)
    {
        return getPacket(
                MessageType.EditUser,
                Name,
                Pass,
                userName,
                userPass,
                newName,
                newPass,
                newDesc,
                null);
    }

    public static byte[] getRemoveAdminPacket(String Name, String Pass, String removeName, String removePass)
    {
        return getPacket(
                MessageType.RemoveAdmin,
                Name,
                Pass,
                removeName,
                removePass,
                null,
                null,
                null,
                null);
    }

    public static byte[] getRemoveUserPacket(String Name, String Pass, String removeName, String removePass)
    {
        return getPacket(
                MessageType.RemoveUser,
                Name,
                Pass,
                removeName,
                removePass,
                null,
                null,
                null,
                null);
    }

    public static byte[] getEditWiFiPacket(String adminName, String adminPass, String newWiFiName, String newWiFIPass)
    {
        return getPacket(
                MessageType.EditWifi,
                adminName,
                adminPass,
                newWiFiName,
                newWiFIPass,
                null,
                null,
                null,
                null);
    }

    /**
     * The relay flags go to a new BoardControler, whose value byte is the single byte after the
     * header.
     */
    public static byte[] getBoardControlPacket(String Name, String Pass, boolean Relay1, boolean Relay2)
    {
        return getPacket(
                MessageType.BoardControl,
                Name,
                Pass,
                null,
                null,
                null,
                null,
                null,
                new BoardControler(Relay1, Relay2));
    }

    public static byte[] getAdminBackupPacket(String Name, String Pass)
    {
        return getPacket(
                MessageType.AdminBackup,
                Name,
                Pass,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    public static byte[] getUserBackupPacket(String Name, String Pass)
    {
        return getPacket(
                MessageType.UserBackup,
                Name,
                Pass,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * The target's name and password go into the 17-byte identity section after the header, as for
     * removal.
     */
    public static byte[] getGetAdminInfoPacket(String Name, String Pass, String adminName, String adminPass)
    {
        return getPacket(
                MessageType.GetAdminInfo,
                Name,
                Pass,
                adminName,
                adminPass,
                null,
                null,
                null,
                null);
    }

    public static byte[] getGetUserInfoPacket(String Name, String Pass, String userName, String userPass)
    {
        return getPacket(
                MessageType.GetUserInfo,
                Name,
                Pass,
                userName,
                userPass,
                null,
                null,
                null,
                null);
    }
}
