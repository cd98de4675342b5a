/*
 * Runs one TCP connection over a non-blocking SocketChannel on a dedicated thread and reports each
 * stage through SocketEvents. Callers queue packets with Send and ask for closing with Disconnect.
 * The thread loops: it reads into a 1024-byte buffer, writes at most one queued packet and checks
 * the disconnect flag. It stops on interruption, end of stream or a read error. Each constructor
 * and Connect call creates a fresh Attachment and a new thread and interrupts the previous thread,
 * which closes and releases its own channel and attachment.
 */
package com.mivador.niraesp.CommonPackage;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 *  Класс работы с сокетом
 *  Позволяет открывать и закрывать сокеты, отправлять и получать пакеты
 *  Вызывает обработчики событий
 */
public final class SocketHandler
{
    /**
     *  Данные сокета
     *  Поля, которые пишет вызывающий поток, а читает поток соединения, volatile
     */
    private static class Attachment
    {
        public volatile SocketChannel channel; //канал связи
        public SocketAddress address; //адрес целевого хоста
        public final ConcurrentLinkedQueue<ByteBuffer> sendPacket = new ConcurrentLinkedQueue<>(); //очередь пакетов для отправки
        public ByteBuffer   receivePacket; //пакет для приема
        public volatile SocketEvents events; //обработчики событий сокета
        public volatile boolean tryDisconnect = false; //поднимаеться если пытаемся отключиться

        //освобожадет ссылки
        public void release()
        {
            // Called by the connection thread as it ends, on the attachment it started with, which
            // after a reconnect is no longer the one the SocketHandler holds.
            channel = null;
            address = null;
            receivePacket = null;
            sendPacket.clear();
            tryDisconnect = false;
        }
    }

    private volatile Attachment attach = null; //данные о соединении
    /**
     * A finishing thread resets this to null only if no newer thread has replaced it.
     */
    private volatile Thread     handler = null; //поток соединения

    /**
     * Поток выполнения передачи данных через сокет
     */
    private static class HandlerThread implements Runnable
    {
        private SocketHandler socket; //данные сокета
        /**
         * Kept apart from socket.attach because Init replaces that field on reconnect. The thread
         * keeps using and finally releases the attachment it started with.
         */
        private Attachment    attach; //шорткат

        /**
         * Each constructor writes the address or channel into the SocketHandler's current
         * attachment before the thread is started.
         */
        public HandlerThread(SocketHandler socket, SocketAddress remote)
        {
            this.socket = socket;
            this.socket.attach.address = remote;
            this.attach = socket.attach;
        }

        public HandlerThread(SocketHandler socket, String host, int port){
            this.socket = socket;
            this.socket.attach.address = new InetSocketAddress(host, port);
            this.attach = socket.attach;
        }

        public HandlerThread(SocketHandler socket, SocketChannel channel){
            this.socket = socket;
            this.socket.attach.channel = channel;
            this.attach = socket.attach;
        }

        //проверяет доступность обработчиков событий
        private boolean checkEvents(){
            // Checks the SocketHandler's current attachment, which after a reconnect is the newer
            // one, while the callbacks themselves go to this thread's attach.events.
            return this.socket != null && this.socket.attach != null && this.socket.attach.events != null;}

        @Override
        public void run()
        {
            //если соединения еще нет
            if(attach.channel == null || !attach.channel.isConnected())
            {
                //пытаемся создать соединение с хостом
                try //далее по тексту - аналогично
                {
                    // Runs when there is no channel or the given one is not connected. A newly
                    // opened non-blocking channel then replaces any given one.
                    attach.channel = SocketChannel.open();
                    attach.channel.configureBlocking(false);
                    // Each read delivers at most 1024 bytes to onReadComplete.
                    attach.receivePacket = ByteBuffer.allocate(1024);
                    if(checkEvents()) attach.events.onBuild(socket);
                }
                catch (Exception ex)
                {
                    if(checkEvents()) attach.events.onBuildError(socket, ex.getMessage());
                }

                //пытаемся создать подключение к хосту
                try
                {
                    // If opening failed, the channel is null and this call throws, so the failure
                    // reaches onConnectError. finishConnect is polled in a tight loop until it
                    // returns true or throws, for example when the host refuses.
                    attach.channel.connect(attach.address);
                    while(!attach.channel.finishConnect());
                    if(checkEvents()) attach.events.onConnect(socket);
                }
                catch (Exception ex)
                {
                    if(checkEvents()) attach.events.onConnectError(socket, ex.getMessage());
                }
            }

            // Without a channel the thread ends here without releasing anything. Inside,
            // Thread.interrupted clears the flag, so an interrupt from InitConnection is seen once
            // and sends the thread to the closing code.
            if(socket != null && attach != null && attach.channel != null)
            {
                //Если сокет ожил
                if(attach.channel.isConnected())
                {
                    //бесконечный цикл
                    while(true)
                    {
                        //проверяем на прерывания установлено ли соединение
                        work:
                        if(!Thread.interrupted() && attach.channel.isConnected())
                        {
                            //Попытка чтения
                            try
                            {
                                //очистка буфера
                                attach.receivePacket.clear();
                                //чтение из сокета
                                int size = attach.channel.read(attach.receivePacket);
                                //если все нормально
                                if(size > 0)
                                {
                                    // Reached only for size > 0. A non-blocking read returns 0
                                    // when nothing is waiting, and the loop then repeats without
                                    // pausing.
                                    if(checkEvents())
                                    {
                                        // flip sets the limit to this read's byte count, so the
                                        // copy holds only new bytes while the buffer is reused on
                                        // the next pass.
                                        attach.receivePacket.flip();
                                        //передаем копию только принятых байтов
                                        attach.events.onReadComplete(socket, Arrays.copyOf(attach.receivePacket.array(), attach.receivePacket.limit()));
                                    }
                                }
                                else if(size < 0)
                                {
                                    if(checkEvents()) attach.events.onReadError(socket, "No more socket available!");
                                    // Leaves the labelled block and falls into the close code
                                    // below, whose break ends the while loop.
                                    break work;
                                }
                            }
                            catch (IOException ex)
                            {
                                if(checkEvents()) attach.events.onReadError(socket, ex.getMessage());
                                //соединение потеряно - закрываем сокет
                                break work;
                            }

                            //если что то на запись
                            ByteBuffer sendPacket = attach.sendPacket.peek();
                            // peek keeps the packet queued during the write. poll removes it
                            // afterwards whether the write succeeded or threw, so a failed packet
                            // is not sent again.
                            if(sendPacket != null)
                            {
                                try
                                {
                                    //неблокирующая запись может отправить часть пакета - дописываем остаток
                                    while(sendPacket.hasRemaining())
                                        attach.channel.write(sendPacket);

                                    if (attach.events != null)
                                        attach.events.onWriteComplete(socket);
                                }
                                catch (IOException ex)
                                {
                                    if(attach.events != null)
                                        attach.events.onWriteError(socket, ex.getMessage());
                                }
                                attach.sendPacket.poll();
                            }

                            //если не надо отключаться - продолжаем
                            if(!attach.tryDisconnect)
                                continue;

                            //пытаемся отключиться
                            try
                            {
                                // Reached only after Disconnect. Closing here leaves the channel
                                // closed, so the close code below skips its own onDisconnect and
                                // its break ends the loop.
                                if(attach.channel.isOpen())
                                {
                                    attach.channel.close();
                                    if(checkEvents()) attach.events.onDisconnect(socket);
                                }
                            }
                            catch (IOException ex)
                            {
                                if(checkEvents())
                                    attach.events.onDisconnectError(socket, ex.getMessage());
                            }
                        }

                        //закрываем сокет
                        try
                        {
                            if(attach.channel.isOpen())
                            {
                                attach.channel.close();
                                if(checkEvents()) attach.events.onDisconnect(socket);
                            }
                            break;
                        }
                        catch (IOException ex)
                        {
                            if(checkEvents()) attach.events.onDisconnectError(socket, ex.getMessage());
                            break;
                        }
                    }
                }

                //освобождаем эти данные
                attach.release();
                //при переподключении здесь уже новый поток
                if(socket.handler == Thread.currentThread()) socket.handler = null;
                attach = null;
                socket = null;
            }
        }
    }

    /**
     * Конструктор с хостом, портом и событиями
     */
    public SocketHandler(String host, int port, SocketEvents events){
        Init(host, port, events);}

    public SocketHandler(SocketChannel socket, SocketEvents events){
        Init(socket, events);}

    public void setEvents(SocketEvents events){
        this.attach.events = events;}

    /**
     * ByteBuffer.wrap shares the array, so changing it before the connection thread writes it
     * changes what is sent. Queued packets go out in order, one per loop pass.
     */
    public void Send(byte[] Packet){
        this.attach.sendPacket.add(ByteBuffer.wrap(Packet));}

    /**
     * Sent from its current position to its limit, and the write advances that position.
     */
    public void Send(ByteBuffer Packet){
        this.attach.sendPacket.add(Packet);}

    /**
     * Keeps the current event handlers but starts over with a fresh attachment, so packets queued
     * on the previous one are not carried over.
     */
    public void Connect(String host, int port){
        if(attach != null) Init(host, port, attach.events);
        else Init(host, port, null);}

    public void Connect(String host, int port, SocketEvents events){
            Init(host, port, events);}

    public void Connect(SocketAddress remote){
        if(attach != null) Init(remote, attach.events);
        else Init(remote, null);}

    public void Connect(SocketChannel socket){
        if(attach != null) Init(socket, attach.events);
        else Init(socket, null);}

    public void Connect(SocketChannel socket, SocketEvents events){
        Init(socket, events);}

    /**
     * Only sets a flag. The thread closes the channel after its current read and write step and
     * then exits.
     */
    public void Disconnect(){
        this.attach.tryDisconnect = true;}

    public boolean isConnected(){
        // Reads attach once so a concurrent Connect cannot swap it between the null check and its
        // use.
        Attachment attach = this.attach;
        SocketChannel channel = attach != null ? attach.channel : null;
        return channel != null ? channel.isConnected() : false;}

    public InetSocketAddress getLocalAddress()
    {
        return null;
    }

    /**
     * Null for a handler built from a SocketChannel, since only the address constructors fill
     * address.
     */
    public InetSocketAddress getRemoteAddress(){
        return (InetSocketAddress)this.attach.address;}

    //старое соединение закрывает и освобождает свой поток, прерванный в InitConnection
    private void InitAttachment(SocketEvents events)
    {
        // Must run before InitConnection, because the HandlerThread constructor writes the address
        // or channel into this new attachment.
        attach = new Attachment();
        attach.events = events;
    }

    private void InitConnection(SocketAddress remote)
    {
        // The old thread is interrupted but not joined, so it may still be closing its channel
        // when the new one starts.
        if(handler != null) this.handler.interrupt();
        handler = new Thread(new HandlerThread(this, remote));
        handler.start();
    }

    private void InitConnection(String host, int port)
    {
        // InetSocketAddress resolves the host name here, on the calling thread.
        InitConnection(new InetSocketAddress(host, port));
    }

    private void InitConnection(SocketChannel channel)
    {
        if(handler != null) this.handler.interrupt();
        handler = new Thread(new HandlerThread(this, channel));
        handler.start();
    }

    private void Init(SocketAddress remote, SocketEvents events){
        InitAttachment(events);
        InitConnection(remote);}

    private void Init(String host, int port, SocketEvents events){
        InitAttachment(events);
        InitConnection(host, port);}

    private void Init(SocketChannel channel, SocketEvents events){
        InitAttachment(events);
        InitConnection(channel);}
}
