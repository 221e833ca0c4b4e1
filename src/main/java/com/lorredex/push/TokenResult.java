/*
 * Carries the outcome of a token request: the token, a status string and, for failures, an error
 * message and code, plus a caller ID and a force-update flag that are set after construction.
 */
package com.lorredex.push;

public final class TokenResult {

    private String callerId;
    private String token;
    private String tokenStatus;

    private int tokenErrCode;
    private String tokenErr;
    private boolean forceUpdate;

    public TokenResult(String token) {
        this.token = token;
    }

    public TokenResult(String token, String tokenStatus) {
        this.token = token;
        this.tokenStatus = tokenStatus;
    }

    /**
     * Error form: the status is forced to "ERR", while the other constructors leave the error code
     * at 0 and the error text null.
     */
    public TokenResult(String token, String err, int code) {
        this.token = token;
        this.tokenStatus = "ERR";
        this.tokenErrCode = code;
        this.tokenErr = err;
    }

    public final void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public final String getCallerId() {
        return callerId;
    }

    public final void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public final boolean isForceUpdate() {
        return forceUpdate;
    }

    public final String getToken() {
        return token;
    }

    public final String getTokenStatus() {
        return tokenStatus;
    }

    public final String getTokenErr() {
        return tokenErr;
    }

    public final int getTokenErrCode() {
        return tokenErrCode;
    }

}
