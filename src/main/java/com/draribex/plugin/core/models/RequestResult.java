package com.draribex.plugin.core.models;

/**
 * Holds the bytes a request returned and the server type that served them; exception is a public
 * field with no accessor.
 */
public class RequestResult{

    public byte[] data;
    public Exception exception;
    public String serverType;



    public RequestResult(byte[] data,String serverType){
        this.data = data;
        this.serverType = serverType;
    }

    public byte[] getData() {
        return data;
    }

    public String getServerType() {
        return serverType;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
