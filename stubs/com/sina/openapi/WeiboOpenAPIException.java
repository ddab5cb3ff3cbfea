// Stand-in for the service maker's Open API client (no registry serves it): a refusal by the
// service; the message is meant for the user.
package com.sina.openapi;

import java.io.IOException;

public class WeiboOpenAPIException extends IOException {

    private static final long serialVersionUID = 1L;

    public WeiboOpenAPIException(String message) {
        super(message);
    }
}
