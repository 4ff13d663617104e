/*
 * Forwards serial-port operations through the Rpc.RpcRemote given at construction, using method
 * names under the Serial prefix. Each method builds an Object array whose slots follow its
 * parameter order, then returns the request result decoded as Integer. Every method takes
 * serial_name, which serialOpen also receives; it is the last argument everywhere except
 * serialReadString. The class keeps no record of which names are open.
 */
package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class Serial {
    /**
     * Set once by the constructor and shared by every call.
     */
    private Rpc.RpcRemote rpcClient;

    public Serial(Rpc.RpcRemote client) {
        rpcClient = client;
    }

    /**
     * Five slots in fixed order: device, baud, stop_bits, even, serial_name. stop_bits is a Float
     * while even is an Integer.
     */
    public Integer serialOpen(String device, Integer baud, Float stop_bits, Integer even, String serial_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[5];
        os[0] = device;
        os[1] = baud;
        os[2] = stop_bits;
        os[3] = even;
        os[4] = serial_name;
        return rpcClient.request("Serial.serialOpen",os,Integer.class);
    }

    public Integer serialClose(String serial_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = serial_name;
        return rpcClient.request("Serial.serialClose",os,Integer.class);
    }

    /**
     * variable is only a String name handed to the remote side; the data read is not returned
     * here, only the Integer result of request.
     */
    public Integer serialReadByte(String variable, String serial_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = variable;
        os[1] = serial_name;
        return rpcClient.request("Serial.serialReadByte",os,Integer.class);
    }

    public Integer serialReadByteList(Integer number, String variable, String serial_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[3];
        os[0] = number;
        os[1] = variable;
        os[2] = serial_name;
        return rpcClient.request("Serial.serialReadByteList",os,Integer.class);
    }

    /**
     * serial_name is second here, followed by prefix, suffix and interpret_escape; putting them
     * out of order would shift every later remote parameter.
     */
    public Integer serialReadString(String variable, String serial_name,String prefix,String suffix,Boolean interpret_escape) throws ExecutionException, InterruptedException {
        Object[] os = new Object[5];
        os[0] = variable;
        os[1] = serial_name;
        os[2] = prefix;
        os[3] = suffix;
        os[4] = interpret_escape;
        return rpcClient.request("Serial.serialReadString",os,Integer.class);
    }

    /**
     * The value is a Character, so how it turns into a byte on the wire is left to request.
     */
    public Integer serialSendByte(Character value, String serial_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = value;
        os[1] = serial_name;
        return rpcClient.request("Serial.serialSendByte",os,Integer.class);
    }

    public Integer serialSendInt(Integer value, String serial_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = value;
        os[1] = serial_name;
        return rpcClient.request("Serial.serialSendInt",os,Integer.class);
    }

    public Integer serialSendLine(String str, String serial_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = str;
        os[1] = serial_name;
        return rpcClient.request("Serial.serialSendLine",os,Integer.class);
    }

    public Integer serialSendString(String str, String serial_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = str;
        os[1] = serial_name;
        return rpcClient.request("Serial.serialSendString",os,Integer.class);
    }

    /**
     * The character list goes into slot 1 after is_check as the same reference; it is not copied
     * here.
     */
    public Integer serialSendAllString(Boolean is_check, List<Character> str, String serial_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[3];
        os[0] = is_check;
        os[1] = str;
        os[2] = serial_name;
        return rpcClient.request("Serial.serialSendAllString",os,Integer.class);
    }
}
