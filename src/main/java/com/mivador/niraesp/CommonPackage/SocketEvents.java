/*
 * Callbacks that SocketHandler's connection thread calls for each stage: channel creation,
 * connecting, each read, each queued write and closing. Each stage has a success and an error
 * variant, and the error variant receives an exception message or a fixed text.
 */
package com.mivador.niraesp.CommonPackage;

/**
 * События сокета
 */

public interface SocketEvents
{
    public void onBuild(SocketHandler socket);
    public void onBuildError(SocketHandler socket, String message);

    public void onConnect(SocketHandler socket);
    public void onConnectError(SocketHandler socket, String message);

    public void onReadComplete(SocketHandler socket, byte[] Packet);
    public void onReadError(SocketHandler socket, String message);

    public void onWriteComplete(SocketHandler socket);
    public void onWriteError(SocketHandler socket, String message);

    public void onDisconnect(SocketHandler socket);
    public void onDisconnectError(SocketHandler socket, String message);
}
