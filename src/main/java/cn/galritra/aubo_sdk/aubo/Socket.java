/*
 * Forwards socket operations through the Rpc.RpcRemote supplied at construction, using method
 * names under the Socket prefix. Each method copies its parameters into an Object array in
 * declaration order and returns the request result. That result is an Integer everywhere except
 * socketHasConnected, which returns Boolean. Every method takes socket_name, the same kind of
 * value socketOpen receives; it is the last argument except in socketReadString. This class holds
 * no socket state of its own.
 */
package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class Socket {
    /**
     * Set once in the constructor and used by every method.
     */
    private Rpc.RpcRemote rpcClient;

    public Socket(Rpc.RpcRemote client) {
        rpcClient = client;
    }

    /**
     * address, port and socket_name fill slots 0 to 2; port is an Integer with no range check
     * here.
     */
    public Integer socketOpen(String address, Integer port, String socket_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[3];
        os[0] = address;
        os[1] = port;
        os[2] = socket_name;
        return rpcClient.request("Socket.socketOpen",os,Integer.class);
    }

    public Integer socketClose(String socket_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = socket_name;
        return rpcClient.request("Socket.socketClose",os,Integer.class);
    }

    /**
     * socketReadAsciiFloat, socketReadBinaryInteger and socketReadByteList share one layout,
     * number then variable then socket_name, and differ only in the remote name.
     */
    public Integer socketReadAsciiFloat(Integer number, String variable, String socket_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[3];
        os[0] = number;
        os[1] = variable;
        os[2] = socket_name;
        return rpcClient.request("Socket.socketReadAsciiFloat",os,Integer.class);
    }

    public Integer socketReadBinaryInteger(Integer number, String variable, String socket_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[3];
        os[0] = number;
        os[1] = variable;
        os[2] = socket_name;
        return rpcClient.request("Socket.socketReadBinaryInteger",os,Integer.class);
    }

    public Integer socketReadByteList(Integer number, String variable, String socket_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[3];
        os[0] = number;
        os[1] = variable;
        os[2] = socket_name;
        return rpcClient.request("Socket.socketReadByteList",os,Integer.class);
    }

    /**
     * socket_name is second here rather than last, followed by prefix, suffix and
     * interpret_escape; keeping this order matters because the slots are positional.
     */
    public Integer socketReadString(String variable, String socket_name,String prefix,String suffix,Boolean interpret_escape) throws ExecutionException, InterruptedException {
        Object[] os = new Object[5];
        os[0] = variable;
        os[1] = socket_name;
        os[2] = prefix;
        os[3] = suffix;
        os[4] = interpret_escape;
        return rpcClient.request("Socket.socketReadString",os,Integer.class);
    }

    /**
     * Sends only variable and socket_name; the text read is not returned, just the Integer from
     * request.
     */
    public Integer socketReadAllString(String variable, String socket_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = variable;
        os[1] = socket_name;
        return rpcClient.request("Socket.socketReadAllString",os,Integer.class);
    }

    /**
     * The value is a Character, so its conversion to a byte is left to request's encoding.
     */
    public Integer socketSendByte(Character value, String socket_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = value;
        os[1] = socket_name;
        return rpcClient.request("Socket.socketSendByte",os,Integer.class);
    }

    public Integer socketSendInt(Integer value, String socket_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = value;
        os[1] = socket_name;
        return rpcClient.request("Socket.socketSendInt",os,Integer.class);
    }

    public Integer socketSendLine(String str, String socket_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = str;
        os[1] = socket_name;
        return rpcClient.request("Socket.socketSendLine",os,Integer.class);
    }

    public Integer socketSendString(String str, String socket_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = str;
        os[1] = socket_name;
        return rpcClient.request("Socket.socketSendString",os,Integer.class);
    }

    /**
     * The character list is stored in slot 1 after is_check as the same reference, not a copy.
     */
    public Integer socketSendAllString(Boolean is_check, List<Character> str, String socket_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[3];
        os[0] = is_check;
        os[1] = str;
        os[2] = socket_name;
        return rpcClient.request("Socket.socketSendAllString",os,Integer.class);
    }

    /**
     * The only method in this class decoded as Boolean rather than Integer.
     */
    public Boolean socketHasConnected(String socket_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = socket_name;
        return rpcClient.request("Socket.socketHasConnected",os,Boolean.class);
    }
}
