/*
 * Keeps one static client connection to the device server and builds and sends its requests.
 * Callers either set the request fields through the trimming setters and then call a no-argument
 * Send method, or call an overloaded Send method that sets them and then calls SendPacket.
 * SendPacket copies the fields, builds the packet on a new thread and hands it to the shared
 * SocketHandler. Socket callbacks come back through socketEvents and are forwarded to the
 * NetworkEvents listener given to Init. Connect must have produced a connected socket before
 * sending, or the listener gets onSendingError with a null exception.
 */
package com.mivador.niraesp;

import com.mivador.niraesp.CommonPackage.MessageType;
import com.mivador.niraesp.CommonPackage.PacketHandler;
import com.mivador.niraesp.CommonPackage.SocketEvents;
import com.mivador.niraesp.CommonPackage.SocketHandler;

import java.io.IOException;

public class NetworkHandler
{
    /**
     * Built-in server address, used only when the system property niraesp.ServerIP is not set; see
     * getServerIP.
     */
    private static final String ServerIP = "192.168.1.1";
    private static final int ServerPort = 8585;

    /**
     * These static fields hold the values for the next request and are shared by every caller, so
     * values set for one call stay in place for later no-argument Send calls. The last fields name
     * an existing account to edit or look up, and the new fields carry the account or Wi-Fi values
     * to add, change or remove.
     */
    private static String lastUsername;
    private static String lastPassword;
    private static String Username;
    private static String Password;
    private static String newUsername;
    private static String newPassword;
    private static String newDesc;
    private static String newWifiSSID;
    private static String newWifiPass;

    /**
     * May stay null; every forwarding site checks it before use.
     */
    private static NetworkEvents networkEvents;

    /**
     * Created by the first Connect and then reused for every reconnect, send and disconnect.
     */
    private static SocketHandler socket;

    /**
     * Callbacks the UI implements. Each IOException wraps the error text the socket reported,
     * except in onSendingError, which gets null when there is no connected socket.
     */
    public interface NetworkEvents
    {
        void onConnect();

        void onDisconnect();

        void onStartReceiverError();

        void onPreparePacketError();

        void onReceivePacket(byte[] Packet);

        void onSendingError(IOException ex);

        void onConnectingError(IOException ex);

        void onReceiverError(IOException ex);

        void onDisconnectingError(IOException ex);
    }

    /**
     * Only stores the listener; opening the connection is left to Connect.
     */
    public static void Init(NetworkEvents networkEvents)
    {
        setNetworkEvents(networkEvents);
    }

    public static boolean isConnected()
    {
        // False before the first Connect, because the socket is only created there.
        return socket != null ? socket.isConnected() : false;
    }

    public static NetworkEvents getNetworkEvents()
    {
        return networkEvents;
    }

    public static void setNetworkEvents(NetworkEvents networkEvent)
    {
        networkEvents = networkEvent;
    }

    public static String getUsername()
    {
        return Username;
    }

    public static String getPassword()
    {
        return Password;
    }

    public static String getNewUsername()
    {
        return newUsername;
    }

    public static String getNewPassword()
    {
        return newPassword;
    }

    public static String getNewWifiSSID()
    {
        return newWifiSSID;
    }

    public static String getNewWifiPass()
    {
        return newWifiPass;
    }

    public static String getServerIP()
    {
        // When the niraesp.ServerIP system property is set, it overrides the built-in address.
        // Connect reads it each time it creates or reconnects the socket, so a change takes effect
        // on the next such call.
        return System.getProperty("niraesp.ServerIP", ServerIP);
    }

    public static int getServerPort()
    {
        return ServerPort;
    }

    /**
     * Cuts names to at most 7 characters, so "operator1" becomes "operato"; shorter names pass
     * unchanged, and null throws NullPointerException.
     */
    private static String fitUser(String name)
    {
        return name.length() >= 7 ? name.substring(0, 7) : name;
    }

    /**
     * Stored as given, without the length limit the other setters apply, so null is accepted here.
     */
    public static void setNewDesc(String desc)
    {
        newDesc = desc;
    }

    public static void setUsername(String name)
    {
        Username = fitUser(name);
    }

    public static void setNewUsername(String name)
    {
        newUsername = fitUser(name);
    }

    public static void setLastUsername(String name)
    {
        lastUsername = fitUser(name);
    }

    /**
     * Cuts passwords to at most 8 characters: "123456789" becomes "12345678", and a 5-character
     * password is kept whole.
     */
    private static String fitPass(String pass)
    {
        String temp;
        if (pass.length() < 8)
            temp = pass;
        else
            temp = pass.substring(0, 8);
        return temp;
    }

    public static void setPassword(String pass)
    {
        Password = fitPass(pass);
    }

    public static void setNewPassword(String pass)
    {
        newPassword = fitPass(pass);
    }

    public static void setLastPassword(String pass)
    {
        lastPassword = fitPass(pass);
    }

    /**
     * SSIDs of 16 characters or more keep only their first 16; shorter ones are kept whole.
     */
    public static void setNewWifiSSID(String ssid)
    {
        if (ssid.length() < 16)
            newWifiSSID = ssid;
        else
            newWifiSSID = ssid.substring(0, 16);
    }

    /**
     * Wi-Fi passwords are cut to 24 characters in the same way.
     */
    public static void setNewWifiPass(String pass)
    {
        if (pass.length() < 24)
            newWifiPass = pass;
        else
            newWifiPass = pass.substring(0, 24);
    }

    /**
     * Bridges SocketHandler callbacks to the NetworkEvents listener and turns each error string
     * into an IOException; build and write-complete events are ignored.
     */
    private static SocketEvents socketEvents = new SocketEvents()
    {
        @Override
        public void onBuild(SocketHandler socket)
        {
        }

        @Override
        public void onBuildError(SocketHandler socket, String ex)
        {
        }

        @Override
        public void onConnect(SocketHandler socket)
        {
            if (networkEvents != null)
                networkEvents.onConnect();
        }

        @Override
        public void onConnectError(SocketHandler socket, String ex)
        {
            if (networkEvents != null)
                networkEvents.onConnectingError(new IOException(ex));
        }

        @Override
        public void onWriteComplete(SocketHandler socket)
        {
        }

        @Override
        public void onWriteError(SocketHandler socket, String ex)
        {
            if (networkEvents != null)
                networkEvents.onSendingError(new IOException(ex));
        }

        @Override
        public void onReadComplete(SocketHandler socket, byte[] Packet)
        {
            // The raw packet bytes are passed on without parsing; decoding is left to the
            // listener.
            if (networkEvents != null)
                networkEvents.onReceivePacket(Packet);
        }

        @Override
        public void onReadError(SocketHandler socket, String ex)
        {
            if (networkEvents != null)
                networkEvents.onReceiverError(new IOException(ex));
        }

        @Override
        public void onDisconnect(SocketHandler socket)
        {
            if (networkEvents != null)
                networkEvents.onDisconnect();
        }

        @Override
        public void onDisconnectError(SocketHandler socket, String ex)
        {
            if (networkEvents != null)
                networkEvents.onDisconnectingError(new IOException(ex));
        }
    };

    /**
     * The first call creates the SocketHandler with the current address, port and callbacks. Later
     * calls reconnect the same handler only when it is not connected, and do nothing while it is.
     */
    public static void Connect()
    {
        if (socket == null)
            socket = new SocketHandler(getServerIP(), getServerPort(), socketEvents);
        else if (!socket.isConnected())
            socket.Connect(getServerIP(), getServerPort());
    }

    /**
     * Does nothing when no socket exists or it is already disconnected, so no disconnect callback
     * fires in that case.
     */
    public static void Disconnect()
    {
        if (socket != null && socket.isConnected())
            socket.Disconnect();
    }

    /**
     * Returns at once, and each call starts its own thread. Requests from quick successive calls
     * may therefore reach the socket in any order, and the connection check happens on that
     * thread, not on the caller's.
     */
    public static void SendPacket(final MessageType messageType)
    {
        // The request's fields are taken here, on the caller's thread, so that a later Send call
        // cannot change them before the sending thread reads them.
        final String Username = NetworkHandler.Username, Password = NetworkHandler.Password,
                lastUsername = NetworkHandler.lastUsername, lastPassword = NetworkHandler.lastPassword,
                newUsername = NetworkHandler.newUsername, newPassword = NetworkHandler.newPassword,
                newDesc = NetworkHandler.newDesc, newWifiSSID = NetworkHandler.newWifiSSID,
                newWifiPass = NetworkHandler.newWifiPass;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // A missing socket and a disconnected one both report onSendingError with null,
                // because there is no IOException to pass.
                if (socket != null)
                {
                    if (socket.isConnected())
                    {
                        byte[] Packet;
                        // The message type decides which copied fields go into the packet. Login
                        // and the backups use only the caller's credentials, edit and info
                        // requests add the last account, add and remove requests add the new
                        // account, and EditWifi adds the Wi-Fi values.
                        switch (messageType)
                        {
                            case Login:
                                Packet = PacketHandler.getLoginPacket(Username, Password);
                                break;
                            case AddAdmin:
                                Packet = PacketHandler.getAddAdminPacket(Username, Password, newUsername, newPassword, newDesc);
                                break;
                            case AddUser:
                                Packet = PacketHandler.getAddUserPacket(Username, Password, newUsername, newPassword, newDesc);
                                break;
                            case EditAdmin:
                                Packet = PacketHandler.getEditAdminPacket(Username, Password, lastUsername, lastPassword, newUsername, newPassword, newDesc);
                                break;
                            case EditUser:
                                Packet = PacketHandler.getEditUserPacket(Username, Password, lastUsername, lastPassword, newUsername, newPassword, newDesc);
                                break;
                            case RemoveAdmin:
                                Packet = PacketHandler.getRemoveAdminPacket(Username, Password, newUsername, newPassword);
                                break;
                            case RemoveUser:
                                Packet = PacketHandler.getRemoveUserPacket(Username, Password, newUsername, newPassword);
                                break;
                            case EditWifi:
                                Packet = PacketHandler.getEditWiFiPacket(Username, Password, newWifiSSID, newWifiPass);
                                break;
                            case BoardControl:
                                // BoardControl always sends the fixed flags true and false; no
                                // field supplies them.
                                Packet = PacketHandler.getBoardControlPacket(Username, Password, true, false);
                                break;
                            case AdminBackup:
                                Packet = PacketHandler.getAdminBackupPacket(Username, Password);
                                break;
                            case UserBackup:
                                Packet = PacketHandler.getUserBackupPacket(Username, Password);
                                break;
                            case GetAdminInfo:
                                Packet = PacketHandler.getGetAdminInfoPacket(Username, Password, lastUsername, lastPassword);
                                break;
                            case GetUserInfo:
                                Packet = PacketHandler.getGetUserInfoPacket(Username, Password, lastUsername, lastPassword);
                                break;
                            // Any other message type has no builder here, so the listener is told
                            // and nothing is sent.
                            default:
                                if (networkEvents != null)
                                    networkEvents.onPreparePacketError();
                                return;
                        }
                        // Reached only after a packet was built; success or failure of the write
                        // comes back through socketEvents.
                        socket.Send(Packet);
                    }
                    else
                    {
                        if (networkEvents != null)
                            networkEvents.onSendingError(null);
                    }
                }
                else
                {
                    if (networkEvents != null)
                        networkEvents.onSendingError(null);
                }
            }
        }).start();
    }

    /**
     * The no-argument variants send whatever earlier setters or overloads stored; fields that were
     * never set are passed to PacketHandler as null.
     */
    public static void SendLogin()
    {
        SendPacket(MessageType.Login);
    }

    /**
     * The overloads with arguments store their values through the trimming setters before sending,
     * so they also change what later no-argument calls send.
     */
    public static void SendLogin(String Username, String Password)
    {
        setUsername(Username);
        setPassword(Password);
        SendPacket(MessageType.Login);
    }

    public static void SendAddAdmin()
    {
        SendPacket(MessageType.AddAdmin);
    }

    public static void SendAddAdmin(String Username, String Password, String adminName, String adminPassword, String adminDesc)
    {
        setUsername(Username);
        setPassword(Password);
        setNewUsername(adminName);
        setNewPassword(adminPassword);
        setNewDesc(adminDesc);
        SendPacket(MessageType.AddAdmin);
    }

    public static void SendAddUser()
    {
        SendPacket(MessageType.AddUser);
    }

    public static void SendAddUser(String Username, String Password, String userName, String userPassword, String userDesc)
    {
        setUsername(Username);
        setPassword(Password);
        setNewUsername(userName);
        setNewPassword(userPassword);
        setNewDesc(userDesc);
        SendPacket(MessageType.AddUser);
    }

    public static void SendEditAdmin()
    {
        SendPacket(MessageType.EditAdmin);
    }

    /**
     * The order of the setters does not matter, because all values are stored before SendPacket
     * copies them.
     */
    public static void SendEditAdmin(String Username, String Password, String lastAdminName, String lastAdminPassword, String newAdminName, String newAdminPassword, String newAdminDesc)
    {
        setUsername(Username);
        setPassword(Password);
        setLastUsername(lastAdminName);
        setLastPassword(lastAdminPassword);
        setNewUsername(newAdminName);
        setNewPassword(newAdminPassword);
        setNewDesc(newAdminDesc);
        SendPacket(MessageType.EditAdmin);
    }

    public static void SendEditUser()
    {
        SendPacket(MessageType.EditUser);
    }

    public static void SendEditUser(String Username, String Password, String lastUserName, String lastUserPassword, String newUserName, String newUserPassword, String newUserDesc)
    {
        setUsername(Username);
        setPassword(Password);
        setLastUsername(lastUserName);
        setLastPassword(lastUserPassword);
        setNewUsername(newUserName);
        setNewPassword(newUserPassword);
        setNewDesc(newUserDesc);
        SendPacket(MessageType.EditUser);
    }

    public static void SendEditWifi()
    {
        SendPacket(MessageType.EditWifi);
    }

    public static void SendEditWifi(String Username, String Password, String newWifiSSID, String newWifiPass)
    {
        setUsername(Username);
        setPassword(Password);
        setNewWifiSSID(newWifiSSID);
        setNewWifiPass(newWifiPass);
        SendPacket(MessageType.EditWifi);
    }

    public static void SendRemoveAdmin()
    {
        SendPacket(MessageType.RemoveAdmin);
    }

    /**
     * Removal puts the target account in the new fields, not in the last ones.
     */
    public static void SendRemoveAdmin(String Username, String Password, String adminName, String adminPassword)
    {
        setUsername(Username);
        setPassword(Password);
        setNewUsername(adminName);
        setNewPassword(adminPassword);
        SendPacket(MessageType.RemoveAdmin);
    }

    public static void SendRemoveUser()
    {
        SendPacket(MessageType.RemoveUser);
    }

    public static void SendRemoveUser(String Username, String Password, String userName, String userPassword)
    {
        setUsername(Username);
        setPassword(Password);
        setNewUsername(userName);
        setNewPassword(userPassword);
        SendPacket(MessageType.RemoveUser);
    }

    /**
     * Opening the door is sent as the BoardControl message.
     */
    public static void SendOpenDoor()
    {
        SendPacket(MessageType.BoardControl);
    }

    public static void SendOpenDoor(String Username, String Password)
    {
        setUsername(Username);
        setPassword(Password);
        SendPacket(MessageType.BoardControl);
    }

    public static void SendAdminsBackup()
    {
        SendPacket(MessageType.AdminBackup);
    }

    public static void SendAdminsBackup(String Username, String Password)
    {
        setUsername(Username);
        setPassword(Password);
        SendPacket(MessageType.AdminBackup);
    }

    public static void SendUsersBackup()
    {
        SendPacket(MessageType.UserBackup);
    }

    public static void SendUsersBackup(String Username, String Password)
    {
        setUsername(Username);
        setPassword(Password);
        SendPacket(MessageType.UserBackup);
    }

    public static void SendGetAdminInfo()
    {
        SendPacket(MessageType.GetAdminInfo);
    }

    /**
     * Info lookups put the target account in the last fields, unlike removal.
     */
    public static void SendGetAdminInfo(String Username, String Password, String adminName, String adminPassword)
    {
        setUsername(Username);
        setPassword(Password);
        setLastUsername(adminName);
        setLastPassword(adminPassword);
        SendPacket(MessageType.GetAdminInfo);
    }

    public static void SendGetUserInfo()
    {
        SendPacket(MessageType.GetUserInfo);
    }

    public static void SendGetUserInfo(String Username, String Password, String userName, String userPassword)
    {
        setUsername(Username);
        setPassword(Password);
        setLastUsername(userName);
        setLastPassword(userPassword);
        SendPacket(MessageType.GetUserInfo);
    }
}
