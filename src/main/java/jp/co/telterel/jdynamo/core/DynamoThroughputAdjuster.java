package jp.co.telterel.jdynamo.core;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;

import java.util.function.Supplier;

import jp.co.telterel.jdynamo.DynamoRuntimeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends requests with exponential backoff: on ProvisionedThroughputExceededException it waits,
 * doubling the wait each time, and sends again until the time waited would pass the retry limit.
 */
public class DynamoThroughputAdjuster {

	private static final Logger log = LoggerFactory.getLogger(DynamoThroughputAdjuster.class);

	/** 既定のリトライ上限 (ミリ秒) */
	public static final long DEFAULT_RETRY_LIMIT_MILLISECOND = 60000L;

	/** 最初の待ち時間 (ミリ秒) */
	private static final long FIRST_WAIT_MILLISECOND = 50L;

	private final AmazonDynamoDBClient client;

	private final long retryLimitMillisecond;

	/**
	 * Constructor with the default retry limit.
	 *
	 * @param client the SDK client
	 */
	public DynamoThroughputAdjuster(AmazonDynamoDBClient client) {
		this(client, DEFAULT_RETRY_LIMIT_MILLISECOND);
	}

	/**
	 * @param client the SDK client
	 * @param retryLimitMillisecond the longest total wait before giving up
	 */
	public DynamoThroughputAdjuster(AmazonDynamoDBClient client, long retryLimitMillisecond) {
		this.client = client;
		this.retryLimitMillisecond = retryLimitMillisecond;
	}

	/**
	 * PutItem with backoff.
	 *
	 * @param request
	 */
	public void put(PutItemRequest request) {
		retry(() -> client.putItem(request));
	}

	/**
	 * BatchWriteItem with backoff.
	 *
	 * @param request
	 * @return
	 */
	public BatchWriteItemResult batchPut(BatchWriteItemRequest request) {
		return retry(() -> client.batchWriteItem(request));
	}

	/**
	 * BatchGetItem with backoff.
	 *
	 * @param request
	 * @return
	 */
	public BatchGetItemResult batchGet(BatchGetItemRequest request) {
		return retry(() -> client.batchGetItem(request));
	}

	/**
	 * Query with backoff.
	 *
	 * @param request
	 * @return
	 */
	public QueryResult query(QueryRequest request) {
		return retry(() -> client.query(request));
	}

	/**
	 * Scan with backoff.
	 *
	 * @param request
	 * @return
	 */
	public ScanResult scan(ScanRequest request) {
		return retry(() -> client.scan(request));
	}

	private <R> R retry(Supplier<R> call) {
		long waited = 0;
		for (long wait = FIRST_WAIT_MILLISECOND; ; wait *= 2) {
			try {
				return call.get();
			} catch (ProvisionedThroughputExceededException e) {
				// 上限を超える場合は諦める
				if (waited + wait > retryLimitMillisecond) {
					throw new DynamoRuntimeException(e);
				}
				log.info("throughput exceeded. retry after " + wait + " ms.");
				try {
					Thread.sleep(wait);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw new DynamoRuntimeException(ie);
				}
				waited += wait;
			}
		}
	}
}
