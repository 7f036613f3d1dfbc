package jp.lanmezo.android.freeml.common.api.volley.Response;

/**
 * The result handed to the listeners. On success responseObject holds the decoded body (String,
 * byte[] or the parsed object); on failure it is null.
 */
public class Response<T> {

    public T responseObject;

    public Response(T responseObject) {
        this.responseObject = responseObject;
    }
}
