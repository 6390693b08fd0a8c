/*
 * Receives a response body as text and, through a separate call, a numeric status code.
 */
package callback;

public interface Callback {
    void onResult(String data);
    void onStatus(int statusCode);
}
