/*
 * Fetches the session's transaction archive and turns each JSON entry into a Transaction. It then
 * sorts the array newest first and copies it into an ArchivResponse, which is both a list and a
 * Response. All the decoding happens in decodeJSON, which returns the list already in sorted
 * order.
 */
package ua.renlalix.payoneclicklib.api.nano;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.renlalix.framework.api.Response;
import ua.renlalix.payoneclicklib.Api;
import ua.renlalix.payoneclicklib.api.JSONNanoMessage;
import ua.renlalix.payoneclicklib.model.Session;
import ua.renlalix.payoneclicklib.model.Transaction;

public final class history extends JSONNanoMessage {

    public history(final Api api, final Session session) {
        super(api, session);
    }

    @Override
    public String getUrl() {
        return super.getUrl() + "archiv";
    }


    @Override
    public ArchivResponse decodeJSON(final JSONObject jsonObject) throws JSONException {
        ArchivResponse tlist = new ArchivResponse();

        final JSONArray jsonList = jsonObject.getJSONArray(F_TRANSACTIONS);
        // The array is sized from the JSON array, so entry i maps to slot i. Every slot is filled
        // before sorting, so the comparator never receives a null Transaction.
        final Transaction[] trArray = new Transaction[jsonList.length()];
        for (int i = 0; i < jsonList.length(); ++i) {
            final JSONObject jsonTransaction = jsonList.getJSONObject(i);
            final Transaction transaction = new Transaction();
            // Currency, date, status, description and id use getString, so one entry missing any
            // of them aborts the whole decode with JSONException. Only the amount is optional,
            // through optString.
            transaction.setCcy(jsonTransaction.getString(F_CCY));
            transaction.setDate(jsonTransaction.getString(F_DATE));
            transaction.setAmount(jsonTransaction.optString(F_AMOUNT));
            transaction.setDtStatus(jsonTransaction.getString(F_DT_STATUS));
            transaction.setDesription(jsonTransaction.getString(F_DESCRIPTION));
            transaction.setId(jsonTransaction.getString(F_ID));
            trArray[i] = transaction;
        }

        // newest transactions first
        final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Sorts newest first by parsing dates as year-month-day hour:minute:second. A date that
        // fails to parse counts as the oldest instead of aborting the decode. The
        // SimpleDateFormat isn't thread-safe, so it stays local to this call.
        Arrays.sort(trArray, new Comparator<Transaction>() {
            @Override
            public int compare(Transaction lhs, Transaction rhs) {
                try {
                    Date dl = dateFormatter.parse(lhs.getDate(), new ParsePosition(0));
                    Date dr = dateFormatter.parse(rhs.getDate(), new ParsePosition(0));
                    // The operands are swapped (rhs compared to lhs) to give descending order. A
                    // null parse result is replaced by the earliest representable Date, so that
                    // entry sorts last.
                    return (dr == null ? new Date(Long.MIN_VALUE) : dr).compareTo(dl == null ? new Date(Long.MIN_VALUE) : dl);
                } catch (Exception e) {
                    return 0;
                }

            }
        });

        // The copy happens after sorting, so the returned list keeps the newest-first order.
        for (Transaction transaction : trArray) {
            tlist.add(transaction);
        }

        return tlist;
    }

    /**
     * Because it is both a list and a Response, the decoded archive can be returned directly as
     * the call's result.
     */
    public static class ArchivResponse extends ArrayList<Transaction> implements Response {
    }
}
