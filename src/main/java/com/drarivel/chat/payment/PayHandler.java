/*
 * Turns a channel kind into the server calls that create and check an order. pay picks the create
 * endpoint by channelType and hands the answer to an OrderCallback, whose open hook launches the
 * pay screen and reports whether it could. checkOrder likewise pairs each kind's status endpoint
 * with a CheckCallback, whose isPaid hook reads that kind's answer. Both callbacks fold every
 * failure, from transport errors to missing fields, into the single failure method of the caller's
 * callback.
 */
package com.drarivel.chat.payment;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;

import com.drarivel.chat.network.RetrofitClient;
import com.drarivel.chat.network.api.PayApi;
import com.drarivel.chat.network.model.AuthUrlInfo;
import com.drarivel.chat.network.model.ChatStatusInfo;
import com.drarivel.chat.network.model.GenericResponse;
import com.drarivel.chat.network.model.OnlineStatus;
import com.drarivel.chat.network.model.PaymentOrder;
import com.drarivel.chat.network.model.StateInfo;
import com.drarivel.chat.network.model.StateResult;
import com.drarivel.chat.ui.my.CPCherryActivity;
import com.drarivel.chat.ui.my.DPCherryActivity;
import com.drarivel.video.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One third-party pay channel (PayChannel.payKind). pay() creates the order on the server and
 * opens its pay page: PAY_MYCARD answers an AuthUrlInfo and opens CPCherryActivity with the
 * authCode; the others answer a PaymentOrder and open DPCherryActivity with merTransNo when the
 * server set one, else CPCherryActivity with tradeNo. That id is what checkOrder later asks about.
 * The gateway hands the user back to the app's backend at RETURN_PATH, which isPayUrl spots.
 */
public class PayHandler implements PayInterface {

    public static final String PAY_MYCARD = "PAY_MYCARD";
    public static final String PAY_CODA = "PAY_CODA";
    public static final String PAY_MIDDLE_EAST = "PAY_MIDDLE_EAST";
    public static final String PAY_PAYSSION = "PAY_PAYSSION";

    /** Path on the backend that the gateways return to once the user has paid. */
    public static final String RETURN_PATH = "ch/pay/return";

    /**
     * Fixed for the handler's lifetime. It picks the endpoints in pay and checkOrder and is passed
     * on to the pay screen.
     */
    private final String channelType;

    /**
     * PayConfigs.handlerFor creates handlers only for the four kinds above; the constructor itself
     * checks nothing.
     */
    PayHandler(String channelType) {
        this.channelType = channelType;
    }

    public String getChannelType() {
        return channelType;
    }

    /** Placeholder shown until the channel icon from PayConfigs.getPayIconUrl() loads. */
    @DrawableRes
    public int getIconRes() {
        // Any kind other than the first three, PAY_PAYSSION included, gets the default icon.
        switch (channelType) {
            case PAY_MYCARD:
                return R.drawable.meet_pay_type_mycard;
            case PAY_CODA:
                return R.drawable.meet_pay_type_coda;
            case PAY_MIDDLE_EAST:
                return R.drawable.meet_pay_type_payshare;
            default:
                return R.drawable.meet_pay_type_payssion;
        }
    }

    public void pay(Activity activity, String productId, String currency, String afId, String sessionId,
            PayChannelCallback callback) {
        PayApi api = RetrofitClient.createService(PayApi.class);
        // PAY_MYCARD is the one kind whose create call answers an AuthUrlInfo, so it gets its own
        // callback type and returns before the shared PaymentOrder path.
        if (PAY_MYCARD.equals(channelType)) {
            api.createMycardOrder(productId, currency, afId, sessionId).enqueue(
                    new OrderCallback<AuthUrlInfo>(callback) {
                        @Override
                        boolean open(AuthUrlInfo info) {
                            // Both the auth code and the page URL are needed. If either is
                            // missing, open returns false, which OrderCallback turns into
                            // onPayFailed.
                            if (TextUtils.isEmpty(info.authCode) || TextUtils.isEmpty(info.url)) {
                                return false;
                            }
                            CPCherryActivity.launcher.start(activity, info.authCode, info.url, channelType);
                            return true;
                        }
                    });
            return;
        }
        Call<GenericResponse<PaymentOrder>> call;
        // The remaining kinds all answer a PaymentOrder. Any kind other than PAY_CODA and
        // PAY_MIDDLE_EAST goes to createPayssionOrder through the final else.
        if (PAY_CODA.equals(channelType)) {
            call = api.createCodaOrder(productId, currency, afId, sessionId);
        } else if (PAY_MIDDLE_EAST.equals(channelType)) {
            call = api.createMepOrder(productId, currency, afId, sessionId);
        } else {
            call = api.createPayssionOrder(productId, currency, afId, sessionId);
        }
        call.enqueue(new OrderCallback<PaymentOrder>(callback) {
            @Override
            boolean open(PaymentOrder order) {
                if (TextUtils.isEmpty(order.url)) {
                    return false;
                }
                // merTransNo wins when both ids are set: an order with merTransNo "M1" and tradeNo
                // "T1" opens DPCherryActivity with "M1".
                if (!TextUtils.isEmpty(order.merTransNo)) {
                    DPCherryActivity.start(activity, order.merTransNo, order.url, channelType);
                } else if (!TextUtils.isEmpty(order.tradeNo)) {
                    CPCherryActivity.launcher.start(activity, order.tradeNo, order.url, channelType);
                } else {
                    // With neither id there is nothing for checkOrder to ask about later, so the
                    // order counts as failed and no screen opens.
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Paid means state "success" (mycard, payssion) or status 1 (middle east, coda).
     */
    @Override
    public void checkOrder(String orderNo, PayCallback callback) {
        PayApi api = RetrofitClient.createService(PayApi.class);
        // Each kind reads its own answer type. The default branch serves PAY_CODA and any kind not
        // listed.
        switch (channelType) {
            case PAY_MYCARD:
                api.getMycardOrder(orderNo).enqueue(new CheckCallback<StateInfo>(callback) {
                    @Override
                    boolean isPaid(StateInfo info) {
                        // Calling equalsIgnoreCase on the literal accepts any letter case and
                        // turns a null state into not paid.
                        return "success".equalsIgnoreCase(info.state);
                    }
                });
                break;
            case PAY_PAYSSION:
                api.getPayssionOrder(orderNo).enqueue(new CheckCallback<StateResult>(callback) {
                    @Override
                    boolean isPaid(StateResult result) {
                        return "success".equalsIgnoreCase(result.state);
                    }
                });
                break;
            case PAY_MIDDLE_EAST:
                api.getMiddleEastOrder(orderNo).enqueue(new CheckCallback<OnlineStatus>(callback) {
                    @Override
                    boolean isPaid(OnlineStatus status) {
                        // Only status 1 counts as paid; any other value, 0 included, leads to
                        // onFailed.
                        return status.status == 1;
                    }
                });
                break;
            default:
                api.getCodaOrder(orderNo).enqueue(new CheckCallback<ChatStatusInfo>(callback) {
                    @Override
                    boolean isPaid(ChatStatusInfo status) {
                        return status.status == 1;
                    }
                });
                break;
        }
    }

    @Override
    public boolean isPayUrl(String urlOrTitle) {
        // Takes either a URL or a page title. A match needs the whole of BASE_URL plus RETURN_PATH
        // as a prefix, so BASE_URL + "ch/pay/return?order=1" matches and anything shorter does
        // not.
        return urlOrTitle != null && urlOrTitle.startsWith(RetrofitClient.BASE_URL + RETURN_PATH);
    }

    /** Opens the pay page from a successful order answer; anything else is onPayFailed. */
    private abstract static class OrderCallback<T> implements Callback<GenericResponse<T>> {
        private final PayChannelCallback callback;

        OrderCallback(PayChannelCallback callback) {
            this.callback = callback;
        }

        abstract boolean open(T order);

        @Override
        public void onResponse(Call<GenericResponse<T>> call, Response<GenericResponse<T>> response) {
            GenericResponse<T> body = response.body();
            // The short-circuit order matters: open runs, and may launch a screen, only once the
            // answer is successful with a non-null result. A false from open still ends in
            // onPayFailed.
            if (body != null && body.isSuccess() && body.result != null && open(body.result)) {
                callback.onPayFinished();
            } else {
                callback.onPayFailed();
            }
        }

        @Override
        public void onFailure(Call<GenericResponse<T>> call, Throwable t) {
            // A transport error is reported the same way as a refused order.
            callback.onPayFailed();
        }
    }

    /** Any answer other than a successful, paid one is onFailed. */
    private abstract static class CheckCallback<T> implements Callback<GenericResponse<T>> {
        private final PayCallback callback;

        CheckCallback(PayCallback callback) {
            this.callback = callback;
        }

        abstract boolean isPaid(T result);

        @Override
        public void onResponse(Call<GenericResponse<T>> call, Response<GenericResponse<T>> response) {
            GenericResponse<T> body = response.body();
            // Uses the same gate as OrderCallback: isPaid sees only a non-null result from a
            // successful answer.
            if (body != null && body.isSuccess() && body.result != null && isPaid(body.result)) {
                callback.onSucceeded();
            } else {
                callback.onFailed();
            }
        }

        @Override
        public void onFailure(Call<GenericResponse<T>> call, Throwable t) {
            callback.onFailed();
        }
    }
}
