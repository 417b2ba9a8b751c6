/*
 * Library entry point that runs card and payment requests through an Api object and reports each
 * outcome to a caller-supplied callback. The constructor builds the Session, a NetDevice with a
 * 20-second timeout, and an Api whose events pass straight to the caller's listener. Each request
 * method first refuses to run after destroy(), then validates its arguments, starts an Api request
 * and records the request's thread so destroy() can join it. Flows that need confirmation hand the
 * caller an OTP listener. When a response carries a URL, BrowserActivity opens it and mReceiver is
 * registered for the matching action; the token-checked result broadcast is routed through
 * BROAD_CAST_ACTION to the stored payment or add-card callback.
 */
package ua.renlalix.payoneclicklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import ua.renlalix.framework.api.Api.ApiEventListener;
import ua.renlalix.framework.api.Message;
import ua.renlalix.framework.api.Response;
import ua.renlalix.framework.api.ResponseListener;
import ua.renlalix.framework.network.NetDevice;
import ua.renlalix.framework.utils.SerialUtils;
import ua.renlalix.payoneclicklib.api.ResponseStub;
import ua.renlalix.payoneclicklib.api.nano.add_card;
import ua.renlalix.payoneclicklib.api.nano.get_card_list;
import ua.renlalix.payoneclicklib.api.nano.history;
import ua.renlalix.payoneclicklib.api.nano.otp_confirm;
import ua.renlalix.payoneclicklib.api.nano.pay;
import ua.renlalix.payoneclicklib.model.Card;
import ua.renlalix.payoneclicklib.model.PayData;
import ua.renlalix.payoneclicklib.model.Session;
import ua.renlalix.payoneclicklib.model.Transaction;

@SuppressWarnings({"unused", "unchecked"})
public final class Pay {


    // onPaymentSuccess comes from a "success" status, from an OTP confirmation with no URL, or
    // from the browser result. onPaymentProcessing comes from a "send" status. onPaymentFailed
    // comes from a request error or a failed browser result. onBackPressed comes from the
    // browser's back button.
    public interface PaymentCallBack {
        public void onPaymentSuccess();

        public void onReceiveOtpSend(Pay.OtpCheckListener otpListener);

        public void onPaymentFailed();

        public void onPaymentProcessing();

        public void onBackPressed();
    }

    // Add-card always goes through an OTP step. Success or failure arrives either directly after
    // the OTP confirmation or from the browser page the confirmation opens.
    public interface AddCardCallBack {
        public void onAddCardSuccess();

        public void onReceiveOtpSend(Pay.OtpCheckListener otpListener);

        public void onAddCardFailed();

        public void onBackPressed();
    }

    public interface CardListCallBack {
        public void onGetCardListSuccess(List<Card> cardList);

        public void onGetCardListFailed();
    }

    public interface SetDefaultCardCallBack {
        public void onSetDefCardSuccess();

        public void onSetDefCardFailed();
    }

    public interface GetHistoryCallBack {
        public void onGetHistorySuccess(List<Transaction> transactionsList);

        public void onGetHistoryFailed();
    }

    // Delete-link confirmation uses OTPListener, which takes only the code and no phone number.
    public interface DelLinkCallBack {
        public void onDelLinkSuccess();

        public void onReceiveOtpSend(Pay.OTPListener otpListener);

        public void onDelLinkFailed();
    }

    public interface OtpCallBack {
        public void onOtpSuccess();

        public void onOtpFailed();
    }

    public interface OtpCheckListener {
        public void onOtpCheck(String phone, String otp, Pay.OtpCallBack otpCallBack);
    }

    public interface OTPListener {
        public void onOtpCheck(String otp, Pay.OtpCallBack otpCallBack);
    }

    // Constant names serve only as NullArgumentException messages; an enum's toString() returns
    // the constant name.
    private enum FieldException {
        amount_is_null, ccy_is_null, description_is_null, phone_is_null, cardId_is_null, callBack_is_null, payDada_object_is_null, otpCode_is_null
    }

    // Each constant's name is both the broadcast action given to BrowserActivity and the
    // IntentFilter action, and the receiver maps it back with valueOf. pay_need_check routes the
    // status to the payment callback and add_card_otp_sent routes it to the add-card callback. For
    // error or send, the "error" extra (possibly null for send) is stored as the API's last server
    // fail code, and the listener gets CODE_SERVER_ERROR.
    protected enum BROAD_CAST_ACTION {
        pay_need_check {
            @Override
            protected void process(BrowserActivity.BrowsStatus browsStatus, PaymentCallBack paymentCallBack, AddCardCallBack addCardCallBack, ApiEventListener<Api> apiEventListener, Api api, Intent intent) {
                browsStatus.process(paymentCallBack);
                if (browsStatus == BrowserActivity.BrowsStatus.error || browsStatus == BrowserActivity.BrowsStatus.send) {
                    api.setLastServerFailCode(intent.getStringExtra("error"));
                    apiEventListener.onApiError(api, Message.ErrorCode.CODE_SERVER_ERROR);
                }
            }
        },
        add_card_otp_sent {
            @Override
            protected void process(BrowserActivity.BrowsStatus browsStatus, Pay.PaymentCallBack paymentCallBack, Pay.AddCardCallBack addCardCallBack, ApiEventListener<Api> apiEventListener, Api api, Intent intent) {
                browsStatus.process(addCardCallBack);
                if (browsStatus == BrowserActivity.BrowsStatus.error || browsStatus == BrowserActivity.BrowsStatus.send) {
                    api.setLastServerFailCode(intent.getStringExtra("error"));
                    apiEventListener.onApiError(api, Message.ErrorCode.CODE_SERVER_ERROR);
                }
            }
        };

        protected abstract void process(BrowserActivity.BrowsStatus browsStatus, Pay.PaymentCallBack paymentCallBack, Pay.AddCardCallBack addCardCallBack, ApiEventListener<Api> apiEventListener, Api api, Intent intent);
    }


    private final Context mContext;
    private final Session mSession;
    private final Api mApi;
    // Synchronized because request methods add while destroy() removes. Each entry is the thread
    // returned for one top-level request. OTP-confirm requests are not added, so destroy() does
    // not wait for them.
    private final List<Thread> mThreads = Collections.synchronizedList(new LinkedList<Thread>());
    private boolean mFlagDestroyed = false;
    // The receiver reads these two fields when a browser result arrives, so each pay or addCard
    // call replaces the callback that a later result reaches.
    private Pay.PaymentCallBack mPaymentCallBack;
    private Pay.AddCardCallBack mAddCardCallBack;
    private ApiEventListener<Api> mApiEventListener;
    // 130 random bits written in base 32, up to 26 characters. The token is passed to
    // BrowserActivity, returned in its broadcast, and compared in mReceiver.
    private final String mBroadcastToken = new BigInteger(130, new SecureRandom()).toString(32);

    public Pay(Context context, final ApiEventListener<Api> apiEventListener, String UUID, String merch_id) {

        mApiEventListener = apiEventListener;
        mContext = context;
        // The session's debug flag comes from the host app's FLAG_DEBUGGABLE. If the package
        // lookup throws, the flag stays false.
        boolean isDebug = false;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            isDebug = 0 != (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE);
        } catch (Exception ignore) {
        }

        mSession = new Session(isDebug, UUID, merch_id);
        NetDevice netDevice = new NetDevice(context);
        netDevice.setTimeout(20 * 1000);
        // The wrapper forwards each event unchanged to the caller's listener.
        mApi = new Api(mContext, netDevice, mSession, new ApiEventListener<Api>() {
            @Override
            public void onApiStartRequest() {
                apiEventListener.onApiStartRequest();
            }

            @Override
            public void onApiFinishRequest() {
                apiEventListener.onApiFinishRequest();
            }

            @Override
            public void onApiError(Api api, Message.ErrorCode errorCode) {
                apiEventListener.onApiError(api, errorCode);
            }

        });

    }

    // Uses SerialUtils.getPhoneSerial(context) as the UUID.
    public Pay(Context context, ApiEventListener<Api> apiEventListener, String merch_id) {
        this(context, apiEventListener, SerialUtils.getPhoneSerial(context), merch_id);
    }

    public void reset() {
        this.mSession.reset();
    }

    public Session getSession() {
        return mSession;
    }

    // The extra keys must match what BrowserActivity.onCreate reads. FLAG_ACTIVITY_NEW_TASK is
    // required because mContext may be a non-Activity context.
    private void startActivity(String url, String broad_cast_Action) {
        Intent intent = new Intent(mContext, BrowserActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("broad_cast_action", broad_cast_Action);
        intent.putExtra("broad_cast_token", mBroadcastToken);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public void getCards(final CardListCallBack callBack) {
        checkDestroy();

        if (callBack == null) {
            throw new NullArgumentException(FieldException.callBack_is_null.toString());
        }

        // getCurrentThread() on the started request returns the thread that destroy() will later
        // join.
        this.mThreads.add(mApi.get_card_list(new ResponseListener<get_card_list.CardListResponse>() {
            @Override
            public void onResponseOk(get_card_list.CardListResponse responce) {
                // The response is passed where a List<Card> is expected, so CardListResponse is
                // itself such a list.
                callBack.onGetCardListSuccess(responce);
            }

            @Override
            public void onResponseError() {
                callBack.onGetCardListFailed();
            }
        }).getCurrentThread());
    }

    public void getHistory(final GetHistoryCallBack callBack) {
        checkDestroy();

        if (callBack == null) {
            throw new NullArgumentException(FieldException.callBack_is_null.toString());
        }

        this.mThreads.add(mApi.history(new ResponseListener<history.ArchivResponse>() {
            @Override
            public void onResponseOk(history.ArchivResponse responce) {
                callBack.onGetHistorySuccess(responce);
            }

            @Override
            public void onResponseError() {
                callBack.onGetHistoryFailed();
            }
        }).getCurrentThread());

    }

    // Stores the callback before validating, so even a call that then throws replaces the callback
    // the receiver will use. The checks run in a fixed order and the first null found is reported.
    public void pay(PayData payData, final PaymentCallBack callBack) {
        checkDestroy();
        mPaymentCallBack = callBack;

        if (callBack == null) {
            throw new NullArgumentException(FieldException.callBack_is_null.toString());
        }

        if (payData == null) {
            throw new NullArgumentException(FieldException.payDada_object_is_null.toString());
        }

        if (payData.getAmount() == null) {
            throw new NullArgumentException(FieldException.amount_is_null.toString());
        }

        if (payData.getCcy() == null) {
            throw new NullArgumentException(FieldException.ccy_is_null.toString());
        }

        if (payData.getDescription() == null) {
            throw new NullArgumentException(FieldException.description_is_null.toString());
        }

        this.mThreads.add(mApi.pay(payData, new ResponseListener<pay.PayResponce>() {
            @Override
            public void onResponseOk(pay.PayResponce responce) {
                // The payment status selects the path. Any status other than the four listed
                // produces no callback at all.
                if (responce.getPaymentStatus().equals("success"))
                    callBack.onPaymentSuccess();
                else if (responce.getPaymentStatus().equals("send"))
                    callBack.onPaymentProcessing();
                else if (responce.getPaymentStatus().equals("OTP_send"))
                    callBack.onReceiveOtpSend(new OtpCheckListener() {
                        // The caller invokes this after collecting the code. Nulls are rejected
                        // here on the caller's thread before any request starts.
                        @Override
                        public void onOtpCheck(String phone, String otp, final OtpCallBack otpCallBack) {
                            if (otpCallBack == null) {
                                throw new NullArgumentException(FieldException.callBack_is_null.toString());
                            }

                            if (phone == null) {
                                throw new NullArgumentException(FieldException.phone_is_null.toString());
                            }

                            if (otp == null) {
                                throw new NullArgumentException(FieldException.otpCode_is_null.toString());
                            }

                            // Confirms with the "pay" type. On success the OTP callback fires
                            // first; then a non-empty URL opens the browser step, and an empty or
                            // missing URL counts as immediate payment success.
                            mApi.otp_confirm("pay", phone, otp, new ResponseListener<otp_confirm.OtpResponse>() {
                                @Override
                                public void onResponseOk(otp_confirm.OtpResponse responce) {
                                    otpCallBack.onOtpSuccess();
                                    if (responce.getUrl() != null && responce.getUrl().length() != 0) {
                                        startActivity(responce.getUrl(), BROAD_CAST_ACTION.pay_need_check.toString());
                                        // Registered under the same action passed to the activity,
                                        // so its result broadcast is delivered to mReceiver.
                                        mContext.registerReceiver(mReceiver, new IntentFilter(BROAD_CAST_ACTION.pay_need_check.toString()));
                                    } else {
                                        callBack.onPaymentSuccess();
                                    }
                                }

                                @Override
                                public void onResponseError() {
                                    otpCallBack.onOtpFailed();
                                }
                            });
                        }
                    });
                else if (responce.getPaymentStatus().equals("need_check")) {
                    // need_check opens the browser with the URL from the pay response itself, with
                    // no OTP step.
                    startActivity(responce.getUrl(), BROAD_CAST_ACTION.pay_need_check.toString());
                    mContext.registerReceiver(mReceiver, new IntentFilter(BROAD_CAST_ACTION.pay_need_check.toString()));
                }
            }

            @Override
            public void onResponseError() {
                callBack.onPaymentFailed();
            }
        }).getCurrentThread());
    }

    // Stores the callback before validating, just as pay does.
    public void addCard(String phone, final AddCardCallBack callBack) {
        checkDestroy();
        mAddCardCallBack = callBack;

        if (callBack == null) {
            throw new NullArgumentException(FieldException.callBack_is_null.toString());
        }

        if (phone == null) {
            throw new NullArgumentException(FieldException.phone_is_null.toString());
        }

        this.mThreads.add(mApi.add_card(phone, new ResponseListener<add_card.CardResponse>() {
            @Override
            public void onResponseOk(add_card.CardResponse responce) {
                // A successful add_card response always leads to an OTP step; its content is not
                // inspected.
                callBack.onReceiveOtpSend(new OtpCheckListener() {
                    @Override
                    public void onOtpCheck(String phone, String otp, final OtpCallBack otpCallBack) {
                        if (otpCallBack == null) {
                            throw new NullArgumentException(FieldException.callBack_is_null.toString());
                        }

                        if (phone == null) {
                            throw new NullArgumentException(FieldException.phone_is_null.toString());
                        }

                        if (otp == null) {
                            throw new NullArgumentException(FieldException.otpCode_is_null.toString());
                        }

                        // Same confirmation flow as pay but with type "add_card". A returned URL
                        // routes the browser result to the add-card callback.
                        mApi.otp_confirm("add_card", phone, otp, new ResponseListener<otp_confirm.OtpResponse>() {
                            @Override
                            public void onResponseOk(otp_confirm.OtpResponse responce) {
                                otpCallBack.onOtpSuccess();
                                if (responce.getUrl() != null && responce.getUrl().length() != 0) {
                                    startActivity(responce.getUrl(), BROAD_CAST_ACTION.add_card_otp_sent.toString());
                                    mContext.registerReceiver(mReceiver, new IntentFilter(BROAD_CAST_ACTION.add_card_otp_sent.toString()));
                                } else {
                                    callBack.onAddCardSuccess();
                                }
                            }

                            @Override
                            public void onResponseError() {
                                otpCallBack.onOtpFailed();
                            }
                        });
                    }
                });


            }

            @Override
            public void onResponseError() {
                callBack.onAddCardFailed();
            }
        }).getCurrentThread());
    }

    public void setDefaultCard(String cardId, final SetDefaultCardCallBack callBack) {
        checkDestroy();

        if (callBack == null) {
            throw new NullArgumentException(FieldException.callBack_is_null.toString());
        }

        if (cardId == null) {
            throw new NullArgumentException(FieldException.cardId_is_null.toString());
        }

        // ResponseStub carries nothing used here; only success or failure is reported.
        this.mThreads.add(mApi.set_default_card(cardId, new ResponseListener<ResponseStub>() {
            @Override
            public void onResponseOk(ResponseStub responce) {
                callBack.onSetDefCardSuccess();
            }

            @Override
            public void onResponseError() {
                callBack.onSetDefCardFailed();
            }
        }).getCurrentThread());

    }

    public void delLink(final DelLinkCallBack callBack) {
        checkDestroy();

        if (callBack == null) {
            throw new NullArgumentException(FieldException.callBack_is_null.toString());
        }

        this.mThreads.add(mApi.del_link(new ResponseListener<Response>() {
            @Override
            public void onResponseOk(Response responce) {
                // A successful del_link response leads to an OTP step that needs only the code.
                callBack.onReceiveOtpSend(new OTPListener() {
                    @Override
                    public void onOtpCheck(String otp, final OtpCallBack otpCallBack) {
                        if (otpCallBack == null) {
                            throw new NullArgumentException(FieldException.callBack_is_null.toString());
                        }

                        if (otp == null) {
                            throw new NullArgumentException(FieldException.otpCode_is_null.toString());
                        }

                        // Confirms with type "delete_user" and no phone number. Success completes
                        // the unlink directly, with no browser step.
                        mApi.otp_confirm("delete_user", otp, new ResponseListener<otp_confirm.OtpResponse>() {
                            @Override
                            public void onResponseOk(otp_confirm.OtpResponse responce) {
                                otpCallBack.onOtpSuccess();
                                callBack.onDelLinkSuccess();
                            }

                            @Override
                            public void onResponseError() {
                                otpCallBack.onOtpFailed();
                            }
                        });
                    }
                });


            }

            @Override
            public void onResponseError() {
                callBack.onDelLinkFailed();
            }
        }).getCurrentThread());

    }

    // Locks on Pay.class, so destroy() calls on all Pay instances run one at a time. A second call
    // on the same instance throws from checkDestroy.
    public void destroy() {
        synchronized (Pay.class) {

            checkDestroy();
            mFlagDestroyed = true;
            try {
                // unregisterReceiver throws IllegalArgumentException when no registration is
                // active, for example when no browser step was started or its result was already
                // handled.
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException notRegistered) {
            }

            // wait for every pending request thread to finish
            while (!mThreads.isEmpty()) {
                Thread t = mThreads.get(0);
                try {
                    // On interruption the thread stays at index 0 and the loop joins it again, so
                    // an interrupt does not cut the wait short.
                    t.join();
                    mThreads.remove(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Called first by every request method and by destroy(); throws IllegalStateException once
    // mFlagDestroyed is set.
    private final void checkDestroy() {
        if (mFlagDestroyed)
            throw new IllegalStateException("Pay already destroyed");
    }

    public void dropErrorFlags() {
        // Delegates to Api.wakeNetMsg().
        mApi.wakeNetMsg();
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with a different or missing token returns before unregistering, so the
            // registration stays active for the real result.
            if (!mBroadcastToken.equals(intent.getStringExtra("broad_cast_token"))) {
                return;
            }
            // each page sends one result and closes, so its registration ends here
            mContext.unregisterReceiver(this);
            // The action name selects the BROAD_CAST_ACTION constant. The "enum" extra is the
            // BrowsStatus the activity serialized, and it is passed on with the stored callbacks
            // and the intent holding any "error" extra.
            BROAD_CAST_ACTION.valueOf(intent.getAction()).process((BrowserActivity.BrowsStatus) intent.getSerializableExtra("enum"), mPaymentCallBack, mAddCardCallBack, mApiEventListener, mApi, intent);
        }
    };
}
