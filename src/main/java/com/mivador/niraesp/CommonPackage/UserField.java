/*
 * Holds a user's name, password and optional description, either given as strings or decoded by
 * PacketHandler from bytes whose name starts at index 0.
 */
package com.mivador.niraesp.CommonPackage;

/**
 * Поля пользователя.
 */

public class UserField {
    public String Name;
    public String Pass;
    public String Desc;

    public UserField(String Name, String Pass, String Desc)
    {
        this.Name = Name;
        this.Pass = Pass;
        this.Desc = Desc;
    }

    public UserField(byte[] Packet)
    {
        this.Name = PacketHandler.getUserName(Packet);
        this.Pass = PacketHandler.getUserPass(Packet);
        // The description is decoded only when the array extends past the 17 name and password
        // bytes.
        this.Desc = Packet.length > PacketHandler.UserName_Size + PacketHandler.UserPass_Size ?
                PacketHandler.getUserDesc(Packet) : null;
    }

    public boolean equals(UserField user)
    {
        return user.Name.equals(this.Name) && user.Pass.equals(this.Pass)
                && (user.Desc == null ? this.Desc == null : user.Desc.equals(this.Desc));
    }
}
