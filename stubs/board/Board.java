/*
 * Runs a TCP server on the loopback address whose accept loop gives each connection its own
 * thread. serve reads a type byte, skips it if the type is unknown or has no header size, reads
 * the rest of the request and writes back the single packet handle builds. The accounts, Wi-Fi
 * name and password and relay byte live in the instance; handle and the account and Wi-Fi
 * accessors are synchronized on it. start must run before stop, which closes the socket start
 * creates.
 */
package board;

import com.mivador.niraesp.CommonPackage.AnswerType;
import com.mivador.niraesp.CommonPackage.BoardControler;
import com.mivador.niraesp.CommonPackage.ErrorType;
import com.mivador.niraesp.CommonPackage.MessageType;
import com.mivador.niraesp.CommonPackage.PacketHandler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the door board, a Wi-Fi device that cannot be had here: a TCP server on 127.0.0.1
 * that speaks the app's protocol (CommonPackage). It keeps the accounts (one MasterAdmin, Admins,
 * Users), the board's Wi-Fi name and password and the relay bits in memory, reads each request by
 * MessageType.getHeaderSize and PacketHandler's field layout, and answers it with one packet in the
 * layout that AnswerPacket reads.
 * Start it by hand with: java -cp target/classes board.Board [port] [masterName] [masterPass]
 */
public class Board {

    public enum Kind {MasterAdmin, Admin, User}

    public static class Account {
        public String Name, Pass, Desc;
        public Kind kind;

        Account(String Name, String Pass, String Desc, Kind kind) {
            this.Name = Name;
            this.Pass = Pass;
            this.Desc = Desc;
            this.kind = kind;
        }
    }

    // Backup records (17 bytes from byte 7) that fit in the app's 1024-byte receive buffer
    public static final int Capacity = (1024 - 7) / 17;

    private final int port;
    private final List<Account> accounts = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private String wifiName = "", wifiPass = "";
    private byte relays;
    private ServerSocket server;
    private boolean verbose;

    public Board(int port, String masterName, String masterPass) {
        this.port = port;
        accounts.add(new Account(masterName, masterPass, "", Kind.MasterAdmin));
    }

    public static void main(String[] args) throws IOException {
        Board board = new Board(args.length > 0 ? Integer.parseInt(args[0]) : 8585,
                args.length > 1 ? args[1] : "admin", args.length > 2 ? args[2] : "1234");
        board.verbose = true;
        board.start();
        System.out.println("Board listening on 127.0.0.1:" + board.port);
    }

    public void start() throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = server.accept();
                        synchronized (clients) {
                            clients.add(client);
                        }
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }).start();
                    }
                } catch (IOException ex) {
                    // the server socket was closed by stop()
                }
            }
        }).start();
    }

    public void stop() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients)
                client.close();
            clients.clear();
        }
    }

    public synchronized void addAccount(String Name, String Pass, String Desc, Kind kind) {
        accounts.add(new Account(Name, Pass, Desc, kind));
    }

    public synchronized void removeAccount(String Name) {
        accounts.remove(find(Name));
    }

    public synchronized Account find(String Name) {
        for (Account account : accounts)
            if (account.Name.equals(Name))
                return account;
        return null;
    }

    public synchronized String getWifiName() {
        return wifiName;
    }

    public synchronized String getWifiPass() {
        return wifiPass;
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            int first;
            while ((first = in.read()) != -1) {
                MessageType type = MessageType.getMessageType((byte) first);
                int size = type == null ? 0 : MessageType.getHeaderSize(type);
                if (size == 0)
                    continue;
                byte[] request = new byte[size];
                request[0] = (byte) first;
                in.readFully(request, 1, size - 1);
                out.write(handle(type, request));
                out.flush();
            }
        } catch (IOException ex) {
            // the phone or stop() closed the connection
        }
    }

    private synchronized byte[] handle(MessageType type, byte[] request) {
        byte[] login = field(request, 1, PacketHandler.OldChangeHeader_Size);
        Account sender = find(PacketHandler.getUserName(login));
        if (verbose)
            System.out.println(type + " from " + PacketHandler.getUserName(login));
        if (sender == null || !sender.Pass.equals(PacketHandler.getUserPass(login)))
            return answer(type, AnswerType.Failed, ErrorType.UserNameWrong);

        // Requests that name an account carry it from byte 18: name, password, description
        byte[] record = request.length > 18 ? field(request, 18, request.length - 18) : new byte[0];
        Kind kind = type == MessageType.AddAdmin || type == MessageType.EditAdmin || type == MessageType.RemoveAdmin
                || type == MessageType.AdminBackup || type == MessageType.GetAdminInfo ? Kind.Admin : Kind.User;
        boolean mayManage = sender.kind == Kind.MasterAdmin || (kind == Kind.User && sender.kind == Kind.Admin);

        switch (type) {
            case Login:
                return answer(type, sender.kind == Kind.MasterAdmin ? AnswerType.MasterAdminLoggedin
                        : sender.kind == Kind.Admin ? AnswerType.AdminLoggedin : AnswerType.UserLoggedin, ErrorType.None);
            case BoardControl:
                relays = record[0];
                return answer(type, AnswerType.Done, ErrorType.None);
            case EditWifi:
                if (sender.kind != Kind.MasterAdmin)
                    return answer(type, AnswerType.Failed, ErrorType.AccessDenied);
                wifiName = text(record, 0, PacketHandler.WiFiName_Size);
                wifiPass = text(record, PacketHandler.WiFiName_Size, PacketHandler.WiFiPass_Size);
                return answer(type, AnswerType.Done, ErrorType.None);
            case AddAdmin:
            case AddUser: {
                if (!mayManage)
                    return answer(type, AnswerType.Failed, ErrorType.AccessDenied);
                String Name = PacketHandler.getUserName(record);
                if (find(Name) != null)
                    return answer(type, AnswerType.Failed, ErrorType.UserNameNotUnique);
                String Desc = description(record);
                accounts.add(new Account(Name, PacketHandler.getUserPass(record), Desc == null ? "" : Desc, kind));
                return answer(type, AnswerType.Done, ErrorType.None);
            }
            case RemoveAdmin:
            case RemoveUser: {
                if (!mayManage)
                    return answer(type, AnswerType.Failed, ErrorType.AccessDenied);
                Account target = find(record, kind);
                if (target == null)
                    return answer(type, AnswerType.Failed, ErrorType.UserNameWrong);
                accounts.remove(target);
                return answer(type, AnswerType.Done, ErrorType.None);
            }
            case EditAdmin:
            case EditUser: {
                Account target = find(record, kind);
                // An account may always edit itself, whatever its kind
                if (target == null && sender == find(record, sender.kind))
                    target = sender;
                if (target == null)
                    return answer(type, AnswerType.Failed, ErrorType.UserNameWrong);
                if (target != sender && !mayManage)
                    return answer(type, AnswerType.Failed, ErrorType.AccessDenied);
                byte[] changed = field(record, PacketHandler.OldChangeHeader_Size, PacketHandler.NewChangeHeader_Size);
                String Name = PacketHandler.getUserName(changed);
                Account holder = find(Name);
                if (holder != null && holder != target)
                    return answer(type, AnswerType.Failed, ErrorType.UserNameNotUnique);
                target.Name = Name;
                target.Pass = PacketHandler.getUserPass(changed);
                String Desc = description(changed);
                if (Desc != null)
                    target.Desc = Desc;
                return answer(type, AnswerType.Done, ErrorType.None);
            }
            case AdminBackup:
            case UserBackup: {
                if (!mayManage)
                    return answer(type, AnswerType.Failed, ErrorType.AccessDenied);
                List<Account> listed = new ArrayList<>();
                for (Account account : accounts)
                    if (account.kind == kind && listed.size() < Capacity)
                        listed.add(account);
                byte[] answer = Arrays.copyOf(answer(type, AnswerType.Done, ErrorType.None), 7 + 17 * listed.size());
                answer[5] = (byte) Capacity;
                answer[6] = (byte) listed.size();
                for (int i = 0; i < listed.size(); i++)
                    System.arraycopy(PacketHandler.getOldChangeHeader(listed.get(i).Name, listed.get(i).Pass), 0, answer, 7 + 17 * i, 17);
                return answer;
            }
            case GetAdminInfo:
            case GetUserInfo: {
                if (!mayManage)
                    return answer(type, AnswerType.Failed, ErrorType.AccessDenied);
                Account target = find(PacketHandler.getUserName(record));
                if (target == null || target.kind != kind)
                    return answer(type, AnswerType.Failed, ErrorType.UserNameWrong);
                byte[] answer = Arrays.copyOf(answer(type, AnswerType.Done, ErrorType.None), 5 + PacketHandler.NewChangeHeader_Size);
                System.arraycopy(PacketHandler.getNewChangeHeader(target.Name, target.Pass, target.Desc), 0, answer, 5, PacketHandler.NewChangeHeader_Size);
                return answer;
            }
            default:
                return answer(type, AnswerType.Failed, ErrorType.Unknown);
        }
    }

    // The account of this kind with the record's name, and its password when the record gives one
    private Account find(byte[] record, Kind kind) {
        String Name = PacketHandler.getUserName(record), Pass = PacketHandler.getUserPass(record);
        Account account = find(Name);
        return account != null && account.kind == kind && (Pass.isEmpty() || Pass.equals(account.Pass)) ? account : null;
    }

    private byte[] answer(MessageType type, AnswerType answerType, ErrorType errorType) {
        return PacketHandler.getAnswerPacket(MessageType.BoardAnswer, type, answerType, errorType, new BoardControler(relays));
    }

    // Bytes 0xff 0xff at the description's start stand for no description
    private static String description(byte[] record) {
        int at = PacketHandler.UserName_Size + PacketHandler.UserPass_Size;
        return record[at] == (byte) 0xff && record[at + 1] == (byte) 0xff ? null : PacketHandler.getUserDesc(record);
    }

    private static String text(byte[] bytes, int from, int size) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < from + size && bytes[i] != 0; i++)
            out.append((char) bytes[i]);
        return out.toString();
    }

    private static byte[] field(byte[] bytes, int from, int size) {
        return Arrays.copyOfRange(bytes, from, from + size);
    }
}
