/*
 * IOException carrying an HTTP status code and an optional reason, both of which setters can
 * change after construction.
 */
package ru.drarilix.jetty.http;

import java.io.IOException;

public class HttpException extends IOException {

    int status;
    String reason;
    
    public HttpException(int status) {
        this.status = status;
        this.reason = null;
    }

    public HttpException(int status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    public HttpException(int status, String reason, Throwable cause) {
        this.status = status;
        this.reason = reason;
        // The cause is attached here because the implicit IOException constructor takes none.
        initCause(cause);
    }

    public String getReason() {
        return reason;
    }

    public int getStatus() {
        return status;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // getMessage stays null, since no message reaches IOException, so status and reason show
        // only here.
        return "HttpException(" + status + "," + reason + "," + getCause() + ")";
    }
}
