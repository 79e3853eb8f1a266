/*
 * Flattens each Kafka record to a one-element iterator holding only its byte[] value, dropping the
 * key.
 */
package com.ibm.sifs.ecomm.spark;

import java.util.Arrays;
import java.util.Iterator;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.spark.api.java.function.FlatMapFunction;

public class KafkaReaderFunction implements FlatMapFunction<ConsumerRecord<String,byte[]>, byte[]>{
	
	private static final long serialVersionUID = 1L;

	@Override
	public Iterator<byte[]>
      call(ConsumerRecord<String, byte[]> data) throws Exception {
	    // A byte[] is not an Object array, so asList wraps it as a single element.
	    return Arrays.asList(data.value()).iterator();

    }
}
