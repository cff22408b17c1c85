/*
 * Checks the wire format of the app's HTTP client against a JDK HttpServer on loopback. Each test
 * sets the bytes the server answers with and calls through the app's OkHttp client or through a
 * Retrofit built on it. It then inspects the raw query the server recorded. setUp starts the
 * server on a free port before each test and tearDown stops it. The fields rawQuery and reply are
 * the state shared between the handler thread and the test.
 */
package com.drarivel.chat.network;

import android.provider.Settings;

import com.drarivel.chat.LoopbackApp;
import com.drarivel.chat.MeetCherryApp;
import com.drarivel.chat.crypto.AesCrypto;
import com.drarivel.chat.network.info.UserApi;
import com.drarivel.chat.network.model.SimpleUser;
import com.drarivel.chat.ui.BaseCherryActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import okhttp3.Request;
import retrofit2.Retrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The app's request protocol, seen from a server on loopback that records what arrives. */
@RunWith(RobolectricTestRunner.class)
public class RequestProtocolTest {

    private HttpServer http;
    private String rawQuery;
    private byte[] reply;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port, which getAddress() reads back when the URLs
        // are built.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            // Only the query of the latest request is kept, because each request replaces it.
            rawQuery = ex.getRequestURI().getRawQuery();
            ex.getResponseHeaders().set("Content-Type", "application/json");
            // reply must be set before the request arrives; Content-Length is its exact byte
            // count.
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        http.start();
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    private String get(String pathAndQuery) throws IOException {
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/" + pathAndQuery;
        // Uses the app's configured okHttpClient directly, so its interceptors encrypt the query
        // and decrypt the body before string() returns.
        return RetrofitClient.getDefault().okHttpClient.newCall(new Request.Builder().url(url).build())
                .execute().body().string();
    }

    @Test
    public void queryIsEncryptedAndBodyDecrypted() throws Exception {
        String json = "{\"message\":{\"code\":200}}";
        // The server answers in the backend's form: the JSON is encrypted with AesCrypto and then
        // encoded in standard Base64.
        reply = Base64.getEncoder().encode(AesCrypto.INSTANCE.encryptBytes(json.getBytes(StandardCharsets.UTF_8)));

        assertEquals(json, get("ch/user/getMsg?babyId=7&originalVc=1068"));

        // The whole query must be replaced by one parameter with that name and no others.
        assertTrue(rawQuery, rawQuery.startsWith("cherrylivechat=") && !rawQuery.contains("&"));
        String value = java.net.URLDecoder.decode(rawQuery.substring("cherrylivechat=".length()), "UTF-8");
        // The value is URL-decoded, then decoded with the URL-safe Base64 alphabet, then decrypted
        // back to the plain parameter string.
        String params = new String(AesCrypto.INSTANCE.decryptBytes(Base64.getUrlDecoder().decode(value)), StandardCharsets.UTF_8);
        // The app adds its own fields, h first and pkg and the device's ANDROID_ID in between, and
        // keeps the caller's parameters at the end in their order.
        assertTrue(params, params.startsWith("h=") && params.contains("&pkg=com.drarivel.video&")
                && params.contains("&aid=" + Settings.Secure.getString(MeetCherryApp.getContext().getContentResolver(), Settings.Secure.ANDROID_ID) + "&") && params.endsWith("&babyId=7&originalVc=1068"));

        // what the app encrypts, in the URL-safe alphabet, its own decryption reads back
        String plain = "babyId=7", encrypted;
        // Appends a character until the ciphertext contains '-' or '_', so the round trip covers
        // the URL-safe characters. Each step lengthens the input and so changes the ciphertext.
        while (!(encrypted = AesCrypto.INSTANCE.encryptText(plain)).contains("-") && !encrypted.contains("_")) {
            plain += "7";
        }
        assertEquals(plain, AesCrypto.INSTANCE.decryptText(encrypted));
    }

    @Test
    public void anAnswerWithoutAMessageReachesTheCallbackAsAnError() throws Exception {
        // The reply decrypts to JSON that has a result but no message object.
        reply = Base64.getEncoder().encode(AesCrypto.INSTANCE.encryptBytes("{\"result\":[]}".getBytes(StandardCharsets.UTF_8)));
        // This Retrofit is built on the app's client but pointed at the loopback server.
        // GsonConverterFactory resolves from this package, so the app's own converter handles the
        // answer.
        UserApi api = new Retrofit.Builder().client(RetrofitClient.getDefault().okHttpClient)
                .baseUrl("http://127.0.0.1:" + http.getAddress().getPort() + "/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(UserApi.class);
        Throwable[] error = new Throwable[1];
        BaseCherryActivity.enqueueRequest(api.getLikeMeList(), new ResultCallback<List<SimpleUser>>() {
            @Override
            public void onSuccess(List<SimpleUser> value) {
                fail("an answer without a message succeeded");
            }

            @Override
            public void onError(Throwable th) {
                error[0] = th;
            }
        });
        LoopbackApp.idleUntil(() -> error[0] != null);
        // The missing message reaches onError as a ServerException rather than calling onSuccess.
        assertTrue(error[0] instanceof ServerException);
    }

    @Test
    public void aBodyThatDoesNotDecryptFailsTheCall() {
        // The body is plain JSON, not encrypted and Base64-encoded.
        reply = "{\"message\":{\"code\":200}}".getBytes(StandardCharsets.UTF_8);
        try {
            get("ch/config/common");
            fail("a plain body was accepted");
        } catch (IOException expected) {
            // The client's decryption failure surfaces from execute() as an IOException whose
            // message starts with "decrypt error".
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("decrypt error"));
        }
    }
}
