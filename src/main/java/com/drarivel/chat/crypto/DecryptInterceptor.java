/*
 * OkHttp interceptor that replaces each successful response's body with its AES-decrypted text,
 * keeping the original content type. Non-successful responses, and successful ones whose
 * decryption throws, are closed and turned into an IOException carrying the status code.
 */
package com.drarivel.chat.crypto;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;

public final class DecryptInterceptor implements Interceptor {

    public static final DecryptInterceptor INSTANCE = new DecryptInterceptor();

    private DecryptInterceptor() {

    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.isSuccessful()) {
            try {
                ResponseBody responseBody = response.body();
                MediaType contentType;
                // A successful response with no body or no content type is returned unchanged.
                if (responseBody != null && (contentType = responseBody.contentType()) != null) {
                    // string() reads and consumes the whole body, so a new body has to be built
                    // for the returned response.
                    String bodyContent = responseBody.string();
                    ResponseBody newResponseBody = ResponseBody.create(contentType, AesCrypto.INSTANCE.decryptText(bodyContent));
                    Response.Builder builder = response.newBuilder();
                    builder.body(newResponseBody);
                    return builder.build();
                }
                return response;
            } catch (Exception ex) {
                // a failed decryption is reported by the IOException below
            }
        }
        // Reached for codes outside 200 to 299 and after any exception in the block above.
        // Example: a 404 gives "decrypt error404".
        response.close();
        throw new IOException("decrypt error" + response.code());
    }
}
