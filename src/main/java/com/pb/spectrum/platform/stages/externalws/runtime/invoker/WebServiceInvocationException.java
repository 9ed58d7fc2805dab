package com.pb.spectrum.platform.stages.externalws.runtime.invoker;

import org.springframework.web.client.HttpClientErrorException;

/**
 * Runtime exceptions surfaced from interactions with a web service from within stage execution are surfaced using this exception. This contains string codes in addition to the normal exception info.
 *
 */
public class WebServiceInvocationException extends Exception {

    // Exception codes
    private String status;
    private String statusCode; // String error code or number
    private String statusDescription;
    
    // Handle status conversion
    public WebServiceInvocationException(HttpClientErrorException cause) {
        super(cause);
        // An HTTP client error always maps to status "F".
        status = "F"; // Fail
        // The code is the HTTP status object's string form. The description is the response's
        // status text.
        this.statusCode = cause.getStatusCode().toString();
        this.statusDescription = cause.getStatusText();
    }

    public WebServiceInvocationException(String message, String status, String statusCode) {
        super(message);
        this.status = status;
        this.statusCode = statusCode;
        // The message doubles as the status description.
        this.statusDescription = message;
    }

    public WebServiceInvocationException(Throwable cause, String status, String statusCode) {
        super(cause);
        this.status = status;
        this.statusCode = statusCode;
        // The description is the cause's message, which can be null.
        this.statusDescription = cause.getMessage();
    }

    public String getStatus() {
        return status;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }
    
}
