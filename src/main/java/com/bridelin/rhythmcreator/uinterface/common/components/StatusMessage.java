/*
 * Holds a status code and message, starting as code -1 with an empty message until the setters
 * change them.
 */
package com.bridelin.rhythmcreator.uinterface.common.components;

public class StatusMessage {
    String message = "";
    int code = -1;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
