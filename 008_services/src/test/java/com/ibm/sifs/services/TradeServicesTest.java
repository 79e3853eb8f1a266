/*
 * Tests the trade service's chart and report for an alert, checked against rows inserted straight
 * into the trade tables. Each test creates a party, posts one trade evidence and one or two alerts
 * through the alert service, and links a trade to that evidence through evidence_trade_rel. It
 * then reads back both endpoints by alert id. Fresh tickers, trade ids and alert ids keep reruns
 * on the same database from matching each other's rows. The spoofing case expects a narrow market
 * window around the trade, and the Off-Market case expects whole alert days and FX transaction
 * fields.
 */
package com.ibm.sifs.services;

import static com.ibm.sifs.services.Calls.array;
import static com.ibm.sifs.services.Calls.freshInt;
import static com.ibm.sifs.services.Calls.freshLong;
import static com.ibm.sifs.services.Calls.get;
import static com.ibm.sifs.services.Calls.name;
import static com.ibm.sifs.services.Calls.ok;
import static com.ibm.sifs.services.Calls.party;
import static com.ibm.sifs.services.Calls.phone;
import static com.ibm.sifs.services.Calls.post;
import static com.ibm.sifs.services.Calls.sql;
import static com.ibm.sifs.services.Calls.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * tradeservice: the trade chart and report of an alert, from the trade evidences, intra-day
 * summaries and FX transactions the trade jobs write.
 */
class TradeServicesTest {

    @Test
    void chartAndReportOfASpoofingAlertShowItsTradesInTheAlertWindow() {
        // The returned party id is used as the evidence's involved party, and with a "T" prefix as
        // the trader id in the trade rows; both endpoints report it back in that prefixed form.
        int trader = party("Tina", "Trades", null, 1, 0.7);
        String ticker = "TK" + freshInt();
        long evidence = tradeEvidence(trader, ticker, "04/09/2017 10:00:00");
        // Two alerts share the same trader and evidence. The spoofing alert is the one under test.
        // The earlier one, dated 03/01/2017, must show up in the report's trader history but not
        // in its alert details.
        long alertId = alert(trader, ticker, "spoofing", evidence, "04/09/2017", "04/09/2017");
        long earlier = alert(trader, ticker, "pump and dump", evidence, "03/01/2017", "03/01/2017");
        String trade = "TX" + freshLong();
        sql("INSERT INTO trade_evidence VALUES (?, 'BUY', ?, '2017-04-09 10:00:00.250', ?, 100, 10.5, 'Counterparty A', 100, 10.5, 'USD', 0, 0, 'EUR')",
                trade, ticker, "T" + trader);
        // The chart's evidenceType, Spoofing, can only come from this link row, because the trade
        // row itself holds no evidence type.
        sql("INSERT INTO evidence_trade_rel VALUES (?, ?, 'Spoofing', '2017-04-09 10:00:00')", evidence, trade);
        // The chart shows the market two minutes either side of the alert's trades.
        for (String time : List.of("09:57:30", "09:58:30", "10:01:30", "10:02:30")) {
            sql("INSERT INTO intra_day_trade_summary VALUES (?, ?, 1000, 10.4, 10.45, 10.6, 10.3, 10.4, 10.5)", "2017-04-09 " + time, ticker);
        }

        JSONObject chart = ok(get("/tradeservice/tradechart/" + alertId));
        JSONObject shown = chart.getJSONArray("tradeevidence").getJSONObject(0);
        assertEquals(ticker, shown.getString("ticker"));
        assertEquals("BUY", shown.getString("side"));
        assertEquals("Spoofing", shown.getString("evidenceType"));
        assertEquals("T" + trader, shown.getString("traderid"));
        // Worked window: the trade is at 10:00, so two minutes either side runs from 09:58 to
        // 10:02. That keeps 09:58:30 and 10:01:30 and drops 09:57:30 and 10:02:30, which lie two
        // and a half minutes out. The dates come back in MM/dd/yyyy form.
        assertEquals(List.of("04/09/2017 09:58:30", "04/09/2017 10:01:30"), values(chart.getJSONArray("marketdata"), "datetime"));
        // The sixth value of each summary row, 10.6, is the one the chart reports as high.
        assertEquals(List.of("10.6", "10.6"), values(chart.getJSONArray("marketdata-price"), "high"));

        JSONObject report = ok(get("/tradeservice/tradereport/" + alertId)).getJSONObject("alert");
        JSONObject traderDetail = report.getJSONArray("traderDetails").getJSONObject(0);
        assertEquals("T" + trader, traderDetail.getString("traderid"));
        assertEquals(name(trader), traderDetail.getString("traderName"));
        assertEquals(phone(trader), traderDetail.getString("contactNumber"));
        // Alert details list only the alert that was asked for. The other alert of the same trader
        // appears under traderHistory, together with its type.
        assertEquals(List.of("" + alertId), values(report.getJSONArray("alertDetails"), "alertid"));
        assertEquals(List.of(ticker), values(report.getJSONArray("alertDetails"), "assetTicker"));
        JSONObject transaction = report.getJSONArray("transactionDetails").getJSONObject(0);
        assertEquals(trade, transaction.getString("id"));
        assertEquals("Counterparty A", transaction.getString("cpname"));
        // sellCCY is the last value of the trade_evidence row, EUR, not the USD in the earlier
        // currency column.
        assertEquals("EUR", transaction.getString("sellCCY"));
        assertEquals(List.of("" + earlier), values(report.getJSONArray("traderHistory"), "alertid"));
        assertEquals(List.of("pump and dump"), values(report.getJSONArray("traderHistory"), "alertType"));
        assertEquals(alertId, report.getLong("alertId"));
    }

    @Test
    void chartAndReportOfAnOffMarketAlertShowTheAlertDaysAndItsFxTransactions() {
        int trader = party("Otto", "Offmarket", null, 1, 0.7);
        String ticker = "TK" + freshInt();
        long evidence = tradeEvidence(trader, ticker, "04/09/2017 10:00:00");
        // This alert spans two days, 04/09 to 04/10, and here the market data is expected to cover
        // those whole days rather than a two-minute window.
        long alertId = alert(trader, ticker, "Off-Market", evidence, "04/09/2017", "04/10/2017");
        String trade = "FX" + freshLong();
        sql("INSERT INTO trade_evidence VALUES (?, 'SELL', ?, '2017-04-09 10:00:00', ?, 50, 1.1, 'Counterparty B', 0, 0, 'USD', 50, 1.1, 'EUR')",
                trade, ticker, "T" + trader);
        sql("INSERT INTO evidence_trade_rel VALUES (?, ?, 'Off-Market', '2017-04-09 10:00:00')", evidence, trade);
        sql("INSERT INTO fx_transaction VALUES (?, 'ORD-1', '2017-04-09', '10:00:00', '2017-04-11', 'Spot', 'D1', 'P1', 'CP1',"
                + " 'Counterparty B', 'London', 'Voice', 'B1', 'USD', 'EUR', 1.1, 55, 50, 'Done', ?, ?)", trade, "T" + trader, ticker);
        // These rows fall on the day before, the two alert days and the day after. Only 04/09
        // 09:00 and 04/10 15:00 lie on the alert's start and end days, so the rows on 04/08 and
        // 04/11 must be left out.
        for (String time : List.of("2017-04-08 16:00:00", "2017-04-09 09:00:00", "2017-04-10 15:00:00", "2017-04-11 09:00:00")) {
            sql("INSERT INTO intra_day_trade_summary VALUES (?, ?, 500, 1.1, 1.1, 1.2, 1.0, 1.05, 1.15)", time, ticker);
        }

        JSONObject chart = ok(get("/tradeservice/tradechart/" + alertId));
        assertEquals(List.of("04/09/2017 09:00:00", "04/10/2017 15:00:00"), values(chart.getJSONArray("marketdata"), "datetime"));
        JSONArray trades = chart.getJSONArray("tradeevidence");
        assertEquals(1, trades.length());
        // The trade's ISO timestamp comes back as MM/dd/yyyy HH:mm:ss.
        assertEquals("04/09/2017 10:00:00", trades.getJSONObject(0).getString("datetime"));
        assertEquals("Off-Market", trades.getJSONObject(0).getString("evidenceType"));

        // For this alert the transaction details carry the fx_transaction row's fields, under
        // other keys than the spoofing report used. Its separate date and time columns come back
        // joined as tradeDate.
        JSONObject transaction = ok(get("/tradeservice/tradereport/" + alertId)).getJSONObject("alert")
                .getJSONArray("transactionDetails").getJSONObject(0);
        assertEquals(trade, transaction.getString("transactionNumber"));
        assertEquals("04/09/2017 10:00:00", transaction.getString("tradeDate"));
        assertEquals(1.1, transaction.getDouble("dealRate"));
        assertEquals(ticker, transaction.getString("symbol"));
        assertEquals("T" + trader, transaction.getString("traderId"));
    }

    /**
     * Posts one trade evidence for the trader and returns the id the service assigned, read from
     * the evidences array in the reply's message. The timestamp uses the MM/dd/yyyy HH:mm:ss form.
     */
    private static long tradeEvidence(int trader, String ticker, String time) {
        JSONObject trade = new JSONObject().put("type", "Trade").put("riskscore", 0.7).put("description", "trade in " + ticker)
                .put("riskindicatorid", 18).put("timestamp", time).put("tickers", ticker).put("side", "BUY")
                .put("involvedparties", array(new JSONObject().put("partyid", trader).put("role", "primary")));
        return post("/alertservice/v1/alert/createEvidence", new JSONObject().put("alert", new JSONObject().put("evidences", array(trade))))
                .message().getJSONArray("evidences").getJSONObject(0).getLong("evidenceid");
    }

    /**
     * Registers an alert with a fresh id, linked to the given evidence and trader and stamped at
     * noon of its start day. It returns that id because both endpoints are looked up by it.
     */
    private static long alert(int trader, String ticker, String type, long evidence, String start, String end) {
        long alertId = freshLong();
        JSONObject alert = new JSONObject().put("alertid", alertId).put("modelid", 1).put("type", type).put("source", "SIFS")
                .put("alertscore", 0.5).put("timestamp", start + " 12:00:00").put("startdate", start).put("enddate", end)
                .put("ticker", ticker).put("evidences", array(new JSONObject().put("evidenceid", evidence)))
                .put("involvedparties", array(new JSONObject().put("partyid", trader).put("role", "primary")));
        ok(post("/alertservice/v1/alert/createAlert", new JSONObject().put("alert", alert)));
        return alertId;
    }
}
