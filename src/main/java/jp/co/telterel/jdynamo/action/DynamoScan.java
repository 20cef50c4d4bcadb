/*
 * Builds and sends DynamoDB Scan requests for one table, collecting filters, a projection and a
 * limit through chained calls, then turning each page of items into records. getAsList reads that
 * builder state plus lastScanResult, so repeated calls walk the table page by page, each request
 * starting from the previous page's LastEvaluatedKey. isMoreRecords tells whether another page
 * remains. After withAdjustThroughput, scans are sent through the backoff adjuster instead of the
 * plain client call.
 */
package jp.co.telterel.jdynamo.action;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.telterel.jdynamo.DynamoClient;
import jp.co.telterel.jdynamo.core.DynamoThroughputAdjuster;
import jp.co.telterel.jdynamo.data.DynamoMetaTable;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeSupport;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeWithValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A fluent scan builder, the scan counterpart of DynamoQuery. Each fetch starts from the previous
 * result's LastEvaluatedKey.
 */
public class DynamoScan<T> extends DynamoBaseAction {
	private static final Logger log = LoggerFactory.getLogger(DynamoScan.class);
	private DynamoThroughputAdjuster throughputAdjuster;
	/**
	 * The previous page's result; null before the first getAsList, so the first request has no
	 * start key and begins at the table's start.
	 */
	private ScanResult lastScanResult;

	public DynamoScan(DynamoClient.DynamoClientPrivate client, DynamoMetaTable table) {
		super(client, table);
	}

	public DynamoScan<T> filter(DynamoAttributeWithValue cond) {
		filterValues.add(new DynamoQueryValue(cond.getAttributeDefinition(), cond));
		return this;
	}

	public DynamoScan<T> filterOr(DynamoAttributeWithValue ...conditions) {
		filterValues.add(new DynamoFilterOr(Arrays.asList(conditions)));
		return this;
	}

	/**
	 * Replaces any earlier projection.
	 */
	public DynamoScan<T> projection(DynamoAttributeSupport ...attrs) {
		projectionNames = Arrays.stream(attrs).map(DynamoAttributeSupport::getDynamoAttrName).collect(Collectors.toList());
		return this;
	}

	/**
	 * DynamoDB applies the limit to items evaluated per request, before filtering, so a page can
	 * hold fewer records than the limit while more remain.
	 */
	public DynamoScan<T> limit(Integer limit) {
		this.limit = limit;
		return this;
	}

	public DynamoScan<T> withAdjustThroughput() {
		// Scans then go through the adjuster (Exponential Backoff).
		this.throughputAdjuster = new DynamoThroughputAdjuster(client.getRawDynamoClient());
		return this;
	}

	public List<T> getAsList() {
		ScanRequest scanRequest = new ScanRequest()
				.withTableName(client.getRealTableName(table))
				.withIndexName(getIndexName())
				.withFilterExpression(makeFilterExpression())
				.withProjectionExpression(makeProjectionExpression())
				.withLimit(limit)
				.withExclusiveStartKey((lastScanResult != null) ? lastScanResult.getLastEvaluatedKey() : null);

		// DynamoDB refuses empty names and values maps, so they are set only with filters.
		if (!filterValues.isEmpty()) {
			Map<String, String> names = new HashMap<>();
			Map<String, AttributeValue> values = new HashMap<>();
			int idx = 1;
			for (DynamoCondExpression expression : filterValues) {
				// Each filter gets its own one-element index path, e.g. the second filter uses
				// [2]; names and values take the same path so their placeholders match.
				expression.appendNames(Arrays.asList(idx), names);
				appendFilterValue(values, expression, Arrays.asList(idx));
				idx++;
			}
			scanRequest.withExpressionAttributeNames(names).withExpressionAttributeValues(values);
		}

		if (log.isDebugEnabled()) {
			log.debug(scanRequest.toString());
		}

		ScanResult scanResult = (throughputAdjuster != null)
				? client.rawScan(scanRequest, throughputAdjuster)
				: client.rawScan(scanRequest);
		// Storing the result is what lets the next call continue and isMoreRecords answer.
		this.lastScanResult = scanResult;

		return client.toRecords(table, scanResult.getItems());
	}

	public boolean isMoreRecords() {
		// DynamoDB leaves LastEvaluatedKey unset on the final page, so null means the scan is
		// finished.
		return (lastScanResult != null) && (lastScanResult.getLastEvaluatedKey() != null);
	}

}
