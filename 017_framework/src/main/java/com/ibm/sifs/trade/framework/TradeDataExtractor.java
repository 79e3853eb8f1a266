/*
 * Turns rows from the order, execution, cancel-ratio, quote, transaction-cycle, trade and FX feeds
 * into TradeEvidence beans, with one static mapper per feed. Each mapper runs a Spark map over the
 * input Dataset<Row>, reads columns by name with Row.getAs, fills a new TradeEvidence and encodes
 * the result with a bean encoder, so the output holds one evidence object per input row. The
 * order, execution, cancel-ratio, transaction-cycle and trade mappers fill either the buy or the
 * sell fields, depending on whether the side column equals "BUY". The quote and FX mappers fill
 * both sides. The mappers share no state and can be called in any order.
 */
package com.ibm.sifs.trade.framework;

import com.ibm.sifs.trade.framework.types.TradeEvidence;

import java.sql.Timestamp;

import org.apache.spark.api.java.function.MapFunction;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Encoders;
import org.apache.spark.sql.Row;

	/**
	 * This class provides functionality to convert Order, Execution, Quote, Trade and FX data from the
	 * standard data sources into TradeEvidence datasets.
	 */
	public class TradeDataExtractor {
		
		public Dataset<TradeEvidence> getTradeEvidence(Timestamp startTime, Timestamp endTime, Dataset<Row> input) {
			return null;
		}
		
		/**
		 * Converts the Orders feed into TradeEvidence objects.
		 * @param ds The dataset containing the orders data.
		 * @return A dataset of TradeEvidence objects.
		 */
		public static Dataset<TradeEvidence> getOrderTradeEvidence(Dataset<Row> ds) {
			// Spark serializes this anonymous MapFunction to the executors and calls it once per
			// row; no row is filtered out, so the output count equals the input count.
			Dataset<TradeEvidence> tradeEvidences = ds.map(new MapFunction<Row, TradeEvidence>() {
				private static final long serialVersionUID = -8940709795225426457L;
	
				@Override
				public TradeEvidence call(Row r) throws Exception {
					{
						TradeEvidence trdevdc = new TradeEvidence();
						
						// The id is read with toString, so any column type works, but a null id
						// throws NullPointerException inside the task.
						trdevdc.setTradeEvidenceid(r.getAs("id").toString());
						trdevdc.setType("Order");
						trdevdc.setTicker((String)r.getAs("symbol"));
						trdevdc.setTraderId((String)r.getAs("partyId"));
						// Trade volume and price are zeroed here; the order's quantity and price
						// go only into the side-specific fields below.
						trdevdc.setTradeVolume(0L);
						String direction = (String)r.getAs("side");

						String currency = (String)r.getAs("currency");
						trdevdc.setTradePrice(0.0);
						trdevdc.setCounterPartyName("Trade");
						// Any side other than exactly "BUY", including "buy" in lowercase, is
						// treated as a sell, and a null side throws NullPointerException.
						if (direction.equals("BUY"))
						{
							// The quantity goes through toString and Long.parseLong, so both
							// integer and long columns work; for example, an Integer 500 becomes
							// 500L.
							trdevdc.setBuyVolume(Long.parseLong(r.getAs("orderQty").toString()));
							trdevdc.setBuyCC(currency);
							// The price may come back as Float or Double, depending on the schema:
							// a Float is parsed from its string form and widened to double, and
							// anything else is cast to Double, which throws ClassCastException for
							// other types; a null price throws at getClass.
							if(r.getAs("price").getClass().getName().contains("Float"))
								trdevdc.setBuyPrice(new Float(r.getAs("price").toString()).doubleValue());
							else
								trdevdc.setBuyPrice((Double)r.getAs("price"));
						}
						else 
						{
							trdevdc.setSellCC(currency);
							trdevdc.setSellVolume(Long.parseLong(r.getAs("orderQty").toString()));
							
							if(r.getAs("price").getClass().getName().contains("Float"))
								trdevdc.setSellPrice(new Float(r.getAs("price").toString()).doubleValue());
							else
								trdevdc.setSellPrice((Double)r.getAs("price"));
						}
						// The datetime column must hold a Timestamp and transactionId a Long, or
						// the casts fail at runtime.
						trdevdc.setDateTime((Timestamp)r.getAs("datetime"));
						trdevdc.setTransactId((Long)r.getAs("transactionId"));
						return trdevdc;
					}
				}
	
			}, Encoders.bean(TradeEvidence.class));
	
			return tradeEvidences;
		}
		
		/**
		 * Takes the Executions feed from FTR and converts this to TradeEvidence objects for processing with RiskIndicators.
		 * @param ds The dataset containing the executions data.
		 * @return A dataset of TradeEvidence objects.
		 */
		public static Dataset<TradeEvidence> getExecutionTradeEvidence(Dataset<Row> ds) {
			Dataset<TradeEvidence> tradeEvidences = ds.map(new MapFunction<Row, TradeEvidence>() {
				private static final long serialVersionUID = -8940709795225426457L;
	
				@Override
				public TradeEvidence call(Row r) throws Exception {
					{
						TradeEvidence trdevdc = new TradeEvidence();
						trdevdc.setTradeEvidenceid(r.getAs("id").toString());
						trdevdc.setType("Execution");
						trdevdc.setTicker((String)r.getAs("symbol"));
						// Executions take the trader from traderId, where the order mapper reads
						// partyId.
						trdevdc.setTraderId((String)r.getAs("traderId"));
						trdevdc.setTradeVolume(0L);
						trdevdc.setCounterPartyName("Trade");
						
						trdevdc.setTradePrice(0.0);
						String direction = (String)r.getAs("side");
						String currency = (String)r.getAs("currency");
						
						if (direction.equals("BUY"))
						{
							// Unlike the order mapper, orderQty must be an Integer here;
							// Integer.toUnsignedLong keeps non-negative values as they are but
							// maps -1 to 4294967295.
							trdevdc.setBuyVolume(Integer.toUnsignedLong((Integer)r.getAs("orderQty")));
							trdevdc.setBuyCC(currency);
							if(r.getAs("price").getClass().getName().contains("Float"))
								trdevdc.setBuyPrice(new Float(r.getAs("price").toString()).doubleValue());
							else
								trdevdc.setBuyPrice((Double)r.getAs("price"));
						}
						else 
						{
							trdevdc.setSellCC(currency);
							trdevdc.setSellVolume(Integer.toUnsignedLong((Integer)r.getAs("orderQty")));
							
							if(r.getAs("price").getClass().getName().contains("Float"))
								trdevdc.setSellPrice(new Float(r.getAs("price").toString()).doubleValue());
							else
								trdevdc.setSellPrice((Double)r.getAs("price"));
						}
						
						trdevdc.setDateTime((Timestamp)r.getAs("datetime"));
						trdevdc.setTransactId((Long)r.getAs("transactionId"));
						
						return trdevdc;
					}
				}
	
			}, Encoders.bean(TradeEvidence.class));
	
			return tradeEvidences;
		}
		
		/**
		 * Maps order-style rows for the cancel-ratio calculation: orderQty must already be a Long
		 * and price a Double with no Float branch, the type is lowercase "trade", and the
		 * counterparty is a single space.
		 */
		public static Dataset<TradeEvidence> getCancelRatioTradeEvidence(Dataset<Row> ds) {
			Dataset<TradeEvidence> tradeEvidences = ds.map(new MapFunction<Row, TradeEvidence>() {
				private static final long serialVersionUID = -8940709795225426457L;
	
				@Override
				public TradeEvidence call(Row r) throws Exception {
					{
						TradeEvidence trdevdc = new TradeEvidence();
						trdevdc.setTradeEvidenceid(r.getAs("id").toString());
						trdevdc.setType("trade");
						trdevdc.setTicker((String)r.getAs("symbol"));
						trdevdc.setTraderId((String)r.getAs("partyId"));
						trdevdc.setTradeVolume(1000000000L);
						String direction = (String)r.getAs("side");
						String currency = (String)r.getAs("currency");
						trdevdc.setTradePrice(0.0);
						trdevdc.setCounterPartyName(" ");
						if (direction.equals("BUY"))
						{
							trdevdc.setBuyVolume((Long)r.getAs("orderQty"));
							trdevdc.setBuyCC(currency);
							trdevdc.setBuyPrice((Double)r.getAs("price"));
						}
						else 
						{
							trdevdc.setSellCC(currency);
							trdevdc.setSellVolume((Long)r.getAs("orderQty"));
							trdevdc.setSellPrice((Double)r.getAs("price"));
						}
						
						trdevdc.setDateTime((Timestamp)r.getAs("datetime"));
						trdevdc.setTransactId((Long)r.getAs("transactionId"));
						return trdevdc;
					}
				}
	
			}, Encoders.bean(TradeEvidence.class));
	
			return tradeEvidences;
		}
		
		/**
		 * Converts the input table for Quotes (from FTR) into TradeEvidence objects
		 * to be processed by the RiskIndicator calculation.
		 * 
		 * @param quoteDS The dataset containing the input quotes data.
		 * @return A dataset of TradeEvidence objects.
		 */
		public static Dataset<TradeEvidence> getQuotePriceMovementTradeEvidence(Dataset<Row> quoteDS) {
			// Each quote row fills both sides, with bid size and price as the buy fields and offer
			// size and price as the sell fields, both in the row's currency, so no side test is
			// needed.
			Dataset<TradeEvidence> tradeEvidences = quoteDS.map(new MapFunction<Row, TradeEvidence>() {
				private static final long serialVersionUID = -8940709795225426457L;
	
				@Override
				public TradeEvidence call(Row r) throws Exception {
					{
						TradeEvidence trdevdc = new TradeEvidence();
						trdevdc.setTradeEvidenceid(r.getAs("id").toString());
						trdevdc.setType("Quote");
						trdevdc.setTicker((String)r.getAs("symbol"));
						// The trader id is set to the empty string rather than left unset.
						trdevdc.setTraderId("");
						trdevdc.setTradeVolume(1000000000L);
						trdevdc.setTradePrice(0.0);
						trdevdc.setCounterPartyName(" ");
						String currency = (String)r.getAs("currency");
						trdevdc.setTradePrice(0.0);
						trdevdc.setCounterPartyName(" ");
						// bidSize and offerSize must be Integer columns; each is widened through
						// Integer.toUnsignedLong.
						trdevdc.setBuyVolume(Integer.toUnsignedLong((Integer)r.getAs("bidSize")));
						trdevdc.setBuyCC(currency);
						if(r.getAs("bidPrice").getClass().getName().contains("Float"))
							trdevdc.setBuyPrice(new Float(r.getAs("bidPrice").toString()).doubleValue());
						else
							trdevdc.setBuyPrice((Double)r.getAs("bidPrice"));						
						trdevdc.setSellCC(currency);
						trdevdc.setTransactId((Long)r.getAs("transactionId"));
						trdevdc.setSellVolume(Integer.toUnsignedLong((Integer)r.getAs("offerSize")));
						
						if(r.getAs("offerPrice").getClass().getName().contains("Float"))
							trdevdc.setSellPrice(new Float(r.getAs("offerPrice").toString()).doubleValue());
						else
							trdevdc.setSellPrice((Double)r.getAs("offerPrice"));						
						trdevdc.setDateTime((Timestamp)r.getAs("datetime"));

						return trdevdc;
					}
				}
	
			}, Encoders.bean(TradeEvidence.class));
	
			return tradeEvidences;
		}
		
		/**
		 * Follows the cancel-ratio mapping, but the trader comes from traderId, both currency
		 * fields and the type are set to null, and the price is assigned in a second side test
		 * after the transaction id.
		 */
		public static Dataset<TradeEvidence> getTransactionCylceTradeEvidence(Dataset<Row> ds) {
			Dataset<TradeEvidence> tradeEvidences = ds.map(new MapFunction<Row, TradeEvidence>() {
				private static final long serialVersionUID = -8940709795225426457L;
	
				@Override
				public TradeEvidence call(Row r) throws Exception {
					{
						TradeEvidence trdevdc = new TradeEvidence();
						trdevdc.setTradeEvidenceid(r.getAs("id").toString());
						trdevdc.setType(null);
						trdevdc.setTicker((String)r.getAs("symbol"));
						trdevdc.setTraderId((String)r.getAs("traderId"));
						trdevdc.setTradeVolume(1000000000L);
						trdevdc.setTradePrice(0.0);
						trdevdc.setCounterPartyName("Trade");
						String direction = (String)r.getAs("side");
						trdevdc.setCounterPartyName(" ");
						if (direction.equals("BUY"))
						{
							trdevdc.setBuyVolume((Long)r.getAs("orderQty"));
							trdevdc.setBuyCC(null);
						}
						else 
						{
							trdevdc.setSellCC(null);
							trdevdc.setSellVolume((Long)r.getAs("orderQty"));
						}
						trdevdc.setTransactId((Long)r.getAs("transactionId"));
						if (direction.equals("BUY"))
							trdevdc.setBuyPrice((Double)r.getAs("price"));
						else
							trdevdc.setSellPrice((Double)r.getAs("price"));
						trdevdc.setDateTime((Timestamp)r.getAs("datetime"));
						return trdevdc;
					}
				}
	
			}, Encoders.bean(TradeEvidence.class));
	
			return tradeEvidences;
		}
		
		
		/**
		 * Sets both the overall trade volume and price and the matching side fields from the
		 * volume and price columns; price must be a Float, and trader, counterparty and currencies
		 * are not set.
		 */
		public static Dataset<TradeEvidence> getTradeEvidence(Dataset<Row> ds) {
			Dataset<TradeEvidence> tradeEvidences = ds.map(new MapFunction<Row, TradeEvidence>() {
				private static final long serialVersionUID = -8940709795225426451L;
	
				@Override
				public TradeEvidence call(Row r) throws Exception {
					{
						TradeEvidence trdevdc = new TradeEvidence();
						trdevdc.setTradeEvidenceid(r.getAs("id").toString());
						trdevdc.setType("Trade");
						trdevdc.setTicker((String)r.getAs("symbol"));
						// The volume parses through toString, so an Integer 250 becomes 250L; the
						// same value is written again to the buy or sell volume below.
						trdevdc.setTradeVolume(Long.parseLong(r.getAs("volume").toString()));
						String direction = (String)r.getAs("side");
						trdevdc.setTradePrice(((Float)r.getAs("price")).doubleValue());
						if (direction.equals("BUY"))
						{
							trdevdc.setBuyVolume(Long.parseLong(r.getAs("volume").toString()));
							trdevdc.setBuyPrice(((Float)r.getAs("price")).doubleValue());
						}
						else 
						{
							trdevdc.setSellVolume(Long.parseLong(r.getAs("volume").toString()));
							trdevdc.setSellPrice(((Float)r.getAs("price")).doubleValue());
						}

						
						trdevdc.setDateTime((Timestamp)r.getAs("datetime"));
						trdevdc.setTransactId((Long)r.getAs("transactionId"));
						return trdevdc;
					}
				}
	
			}, Encoders.bean(TradeEvidence.class));
	
			return tradeEvidences;
		}
		/**
		 * Fills both sides from buyCCY/sellCCY and their amounts, uses dealRate as the trade, buy
		 * and sell price, and takes the timestamp from tradedatetime rather than datetime.
		 */
		public static Dataset<TradeEvidence> getFXTradeEvidence(Dataset<Row> fxTransactions) {
			Dataset<TradeEvidence> tradeEvidence = fxTransactions.map(new MapFunction<Row, TradeEvidence>() {

				@Override
				public TradeEvidence call(Row r) throws Exception {
					long tradeVolume;

					// the trade volume is taken from the USD side of the transaction
					{
						// Float amounts are truncated toward zero by longValue: for example,
						// buyCCY "USD" with buyCCYAmount 1500.75 gives a tradeVolume of 1500;
						// otherwise the sell amount is used, even when neither currency is USD,
						// and a null buyCCY throws NullPointerException.
						if(r.getAs("buyCCY").equals("USD"))
							tradeVolume=((Float)r.getAs("buyCCYAmount")).longValue();
						else
							tradeVolume=((Float)r.getAs("sellCCYAmount")).longValue();
							

						TradeEvidence trdevdc = new TradeEvidence();
						trdevdc.setTradeEvidenceid(r.getAs("id").toString());
						trdevdc.setType("Transaction");
						trdevdc.setTicker((String)r.getAs("symbol"));
						trdevdc.setTraderId((String)r.getAs("traderId"));
						trdevdc.setTradeVolume(tradeVolume);
						trdevdc.setTradePrice(((Float)r.getAs("dealRate")).doubleValue());
						trdevdc.setCounterPartyName((String)r.getAs("counterpartyName"));
						
						trdevdc.setBuyVolume(((Float)r.getAs("buyCCYAmount")).longValue());
						trdevdc.setBuyCC((String)r.getAs("buyCCY"));
						trdevdc.setBuyPrice(((Float)r.getAs("dealRate")).doubleValue());
						
						trdevdc.setSellCC((String)r.getAs("sellCCY"));
						trdevdc.setSellVolume(((Float)r.getAs("sellCCYAmount")).longValue());
						trdevdc.setSellPrice(((Float)r.getAs("dealRate")).doubleValue());
						
						trdevdc.setDateTime((Timestamp)r.getAs("tradedatetime"));
						trdevdc.setTransactId((Long)r.getAs("transactionId"));
						return trdevdc;
					}
				}

			}, Encoders.bean(TradeEvidence.class));

			return tradeEvidence;
		}
}
