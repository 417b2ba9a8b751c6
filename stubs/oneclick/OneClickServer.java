/*
 * Serves every path from one handler on the loopback interface. The page path returns HTML with
 * confirm and cancel links. Every other request is read as a JSON body whose action field picks
 * the reply, and otp_confirm takes its flow from the request path. handle and the setters are
 * synchronized on the instance, so holding its lock stalls all answers. Records, codes and ids
 * live only in fields and are lost with the object.
 */
package oneclick;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the one-click payment server, which can't be had here. It keeps each device's
 * phone, cards and payments in memory, answers the library's requests, "sends" one-time codes by
 * printing them (codeFor reads them) and serves a plain card and payment page. It bills nothing:
 * pay is declined unless a test's own call to setPayAnswer says otherwise.
 * Alone: java -cp target/test-classes:ANDROID_ALL_JAR oneclick.OneClickServer [port]
 */
public final class OneClickServer {

    private static final class Device {
        String phone;
        final List<JSONObject> cards = new ArrayList<JSONObject>();
        final List<JSONObject> payments = new ArrayList<JSONObject>();
    }

    private static final class Code {
        final String code;
        final String device;

        Code(String code, String device) {
            this.code = code;
            this.device = device;
        }
    }

    private final HttpServer mServer;
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Device> mDevices = new HashMap<String, Device>();
    /** Codes waiting for otp_confirm, keyed by "flow:phone" or "flow:hash_device". */
    private final Map<String, Code> mCodes = new HashMap<String, Code>();
    private int mLastId;
    private long mLastDate;
    private String mPayAnswer = "declined";
    private boolean mCardPage = true;

    private OneClickServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            }
        });
        mServer.start();
    }

    public static OneClickServer start(int port) throws IOException {
        return new OneClickServer(port);
    }

    public static void main(String[] args) throws IOException {
        OneClickServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("one-click stand-in at " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The answer pay gives: declined, success, send, OTP_send or need_check. */
    public synchronized void setPayAnswer(String answer) {
        mPayAnswer = answer;
    }

    /** Whether a confirmed card is checked on its page first (need_check) or linked at once. */
    public synchronized void setCardPage(boolean cardPage) {
        mCardPage = cardPage;
    }

    /** The last code "sent" to a phone or device, or null. */
    public synchronized String codeFor(String phoneOrDevice) {
        for (Map.Entry<String, Code> entry : mCodes.entrySet()) {
            if (entry.getKey().endsWith(":" + phoneOrDevice)) {
                return entry.getValue().code;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.equals("page")) {
            String trans = exchange.getRequestURI().getQuery().replace("trans=", "");
            send(exchange, 200, "text/html", "<html><head><title>Confirm</title></head><body>"
                    + "<a href=\"paypb://status=success&trans=" + trans + "\">Confirm</a> "
                    + "<a href=\"paypb://status=failed&trans=" + trans + "\">Cancel</a></body></html>");
            return;
        }
        InputStream input = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1; ) {
            body.write(buffer, 0, read);
        }
        JSONObject request = new JSONObject(body.toString("UTF-8"));
        String action = request.getString("action");
        String deviceId = request.optString("hash_device", null);
        Device device = deviceId == null ? null : device(deviceId);
        JSONObject answer;
        switch (action) {
            case "get_card_list":
                answer = status("success").put("card_list", new JSONArray(device.cards));
                break;
            case "history":
                answer = status("success").put("transactions", new JSONArray(device.payments));
                break;
            case "add_card":
                device.phone = request.getString("phone");
                makeCode("add_card", device.phone, deviceId);
                answer = status("OTP_send").put("transaction_id", String.valueOf(++mLastId));
                break;
            case "del_link":
                makeCode("delete_user", deviceId, deviceId);
                answer = status("OTP_send");
                break;
            case "set_default_card":
                answer = setDefaultCard(device, request.getString("card_id"));
                break;
            case "pay":
                answer = pay(deviceId, device, request, base);
                break;
            case "otp_confirm":
                answer = confirm(path, request, base);
                break;
            default:
                answer = error("unknown action " + action);
        }
        send(exchange, 200, "text/json", answer.toString());
    }

    private JSONObject confirm(String flow, JSONObject request, String base) throws JSONException {
        String key = flow + ":" + request.optString("phone", request.optString("hash_device"));
        Code code = mCodes.get(key);
        if (code == null || !code.code.equals(request.getString("otp"))) {
            return error("wrong otp code");
        }
        mCodes.remove(key);
        Device device = device(code.device);
        switch (flow) {
            case "add_card":
                String cardId = String.valueOf(++mLastId);
                device.cards.add(new JSONObject().put("card_id", cardId)
                        .put("default_card", device.cards.isEmpty()).put("is_verify", true));
                return mCardPage ? status("need_check").put("url", base + "page?trans=" + cardId) : status("success");
            case "pay":
                device.payments.get(device.payments.size() - 1).put("dt_status", "success");
                return status("success");
            default:
                mDevices.remove(code.device);
                return status("success");
        }
    }

    private JSONObject setDefaultCard(Device device, String cardId) throws JSONException {
        if (card(device, cardId) == null) {
            return error("unknown card " + cardId);
        }
        for (JSONObject card : device.cards) {
            card.put("default_card", card.getString("card_id").equals(cardId));
        }
        return status("success");
    }

    private JSONObject pay(String deviceId, Device device, JSONObject request, String base) throws JSONException {
        if (device.cards.isEmpty()) {
            return error("no card linked");
        }
        if (request.has("card_id") && card(device, request.getString("card_id")) == null) {
            return error("unknown card " + request.getString("card_id"));
        }
        String id = String.valueOf(++mLastId);
        // Each payment gets its own second, so the history's order is the order of payment.
        mLastDate = Math.max(System.currentTimeMillis(), mLastDate + 1000);
        device.payments.add(new JSONObject().put("id", id)
                .put("amount", request.getString("amount")).put("ccy", request.getString("ccy"))
                .put("description", request.getString("description"))
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(mLastDate)))
                .put("dt_status", mPayAnswer));
        switch (mPayAnswer) {
            case "OTP_send":
                makeCode("pay", request.optString("phone", device.phone), deviceId);
                // fall through
            case "success":
            case "send":
                return status(mPayAnswer).put("transaction_id", id);
            case "need_check":
                return status(mPayAnswer).put("transaction_id", id).put("url", base + "page?trans=" + id);
            default:
                return error("payment declined");
        }
    }

    private Device device(String deviceId) {
        Device device = mDevices.get(deviceId);
        if (device == null) {
            device = new Device();
            mDevices.put(deviceId, device);
        }
        return device;
    }

    private static JSONObject card(Device device, String cardId) throws JSONException {
        for (JSONObject card : device.cards) {
            if (card.getString("card_id").equals(cardId)) {
                return card;
            }
        }
        return null;
    }

    private void makeCode(String flow, String phoneOrDevice, String deviceId) {
        String code = String.format("%06d", mRandom.nextInt(1000000));
        mCodes.put(flow + ":" + phoneOrDevice, new Code(code, deviceId));
        System.out.println("one-click stand-in: code " + code + " sent to " + phoneOrDevice);
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static JSONObject error(String description) throws JSONException {
        return status("error").put("description", description);
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream output = exchange.getResponseBody();
        output.write(bytes);
        output.close();
    }
}
