/*
 * Holds the code and message of a REST error body; getMessage never returns null, giving ""
 * instead, so callers can show or concatenate it directly.
 */
package mbti.kickinglettuce.com.mbtidatabase.rest;

/**
 * Error body of a failed REST call: {"code":400,"message":"..."}.
 */
public class ApiError {
    private int code;
    private String message = "";

    public ApiError() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message == null ? "" : message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
