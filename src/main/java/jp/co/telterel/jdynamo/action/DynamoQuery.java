/*
 * Builds and runs a DynamoDB query on a table or index through a fluent API. Callers add key
 * conditions, filters, a projection and a limit, then call getAsList or getAsListDesc. These
 * render the key condition, filter, name and value maps and projection into one QueryRequest, then
 * run it directly or with backoff when an adjuster is set. The last result is kept so the next
 * fetch starts from its last evaluated key, giving page-by-page reads. Key placeholders (#kname,
 * :kvalue) and filter placeholders (#fname, :fvalue) use separate counters that the builders must
 * keep in step.
 */
package jp.co.telterel.jdynamo.action;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ReturnConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.Select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.telterel.jdynamo.DynamoClient;
import jp.co.telterel.jdynamo.core.DynamoThroughputAdjuster;
import jp.co.telterel.jdynamo.data.DynamoIndex;
import jp.co.telterel.jdynamo.data.DynamoMetaTable;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeSupport;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeWithValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamoQuery<T> extends DynamoBaseAction {
	private static final Logger log = LoggerFactory.getLogger(DynamoQuery.class);
	private static final String KNAME = "#kname";
	/**
	 * Key conditions in the order they were added, where a range entry takes two value slots, from
	 * and to.
	 */
	private List<DynamoQueryValue> keyValues = new ArrayList<>();
	private DynamoThroughputAdjuster throughputAdjuster;
	/**
	 * Result of the last list fetch, whose last evaluated key becomes the start key of the next
	 * request.
	 */
	private QueryResult lastQueryResult;
	private boolean enableLoggingInfo = false;

	public DynamoQuery(DynamoClient.DynamoClientPrivate client, DynamoMetaTable table) {
		super(client, table);
	}

	public DynamoQuery(DynamoClient.DynamoClientPrivate client, DynamoMetaTable table, DynamoIndex index) {
		super(client, table, index);
	}

	public DynamoQuery<T> key(Object partitionKey) {
		// Adds an equality condition on the index's partition key, and a second call adds another
		// entry rather than replacing the first.
		keyValues.add(new DynamoQueryValue(index.getPartitionAttributeDefinition(), partitionKey));
		return this;
	}

	public DynamoQuery<T> key(Object partitionKey, Object sortKey) {
		// Rejects a sort key when the index defines none.
		if (isTargetIndexPartition()) {
			throw new IllegalStateException("can't use sort-key. Because current context use partition-key index (not define sort-key)");
		}
		
		keyValues.add(new DynamoQueryValue(index.getPartitionAttributeDefinition(), partitionKey));
		keyValues.add(new DynamoQueryValue(index.getSortAttributeDefinition(), sortKey));
		return this;
	}

	public DynamoQuery<T> keyRange(Object partitionKey, Object sortKeyFrom, Object sortKeyTo) {
		keyValues.add(new DynamoQueryValue(index.getPartitionAttributeDefinition(), partitionKey));
		// Both bounds go into one RangeValue, later rendered as BETWEEN over two value
		// placeholders.
		keyValues.add(new DynamoQueryValue(index.getSortAttributeDefinition(), new RangeValue(sortKeyFrom, sortKeyTo)));
		return this;
	}

	/**
	 * Each call adds one term to the AND-joined filter.
	 */
	public DynamoQuery<T> filter(DynamoAttributeWithValue cond) {
		filterValues.add(new DynamoQueryValue(cond.getAttributeDefinition(), cond));
		return this;
	}

	public DynamoQuery<T> filterOr(DynamoAttributeWithValue ...conditions) {
		// All given conditions become one parenthesised OR term inside the AND-joined filter.
		filterValues.add(new DynamoFilterOr(Arrays.asList(conditions)));
		return this;
	}

	public DynamoQuery<T> projection(DynamoAttributeSupport ...attrs) {
		List<String> names = Arrays.stream(attrs)
				.map(attr -> attr.getDynamoAttrName())
				.collect(Collectors.toList());

		// Replaces any earlier projection rather than adding to it.
		projectionNames = names;
		
		return this;
	}

	public DynamoQuery<T> limit(Integer limit) {
		// Null leaves the request without a limit.
		this.limit = limit;
		
		return this;
	}

	public DynamoQuery<T> withAdjustThroughput() {
		// Later fetches go through backoff retries on the raw client, and the overload below also
		// passes a retry limit in milliseconds to the adjuster.
		this.throughputAdjuster = new DynamoThroughputAdjuster(client.getRawDynamoClient());
		return this;
	}

	public DynamoQuery<T> withAdjustThroughput(long retryLimitMillisecond) {
		this.throughputAdjuster = new DynamoThroughputAdjuster(client.getRawDynamoClient(), retryLimitMillisecond);
		return this;
	}

	public DynamoQuery<T> withLoggingInfo() {
		this.enableLoggingInfo = true;
		return this;
	}

	public List<T> getAsList() {
		// Ascending sort-key order. Each call continues from the previous call's last key, so
		// repeated calls walk through the pages.
		QueryRequest queryRequest = makeQueryRequest(true);
		QueryResult queryResult = innerExecuteQuery(queryRequest);
		
		this.lastQueryResult = queryResult;
		
		// The client converts the raw items into records of T for this table.
		return client.toRecords(table, queryResult.getItems());
	}

	public List<T> getAsListDesc() {
		// Same as getAsList, but in descending sort-key order.
		QueryRequest queryRequest = makeQueryRequest(false);
		QueryResult queryResult = innerExecuteQuery(queryRequest);

		this.lastQueryResult = queryResult;

		return client.toRecords(table, queryResult.getItems());
	}

	public boolean isMoreRecords() {
		// False before any fetch, and false after a result that has no last evaluated key.
		return (lastQueryResult != null) && (lastQueryResult.getLastEvaluatedKey() != null);
	}

	public Integer getCount() {
		// Does not update lastQueryResult. After an earlier fetch, the count starts from that
		// fetch's last key. A projection can't go with COUNT, so it is dropped here.
		QueryResult queryResult = client.rawQuery(makeQueryRequest(true).withSelect(Select.COUNT).withProjectionExpression(null));
		return queryResult.getCount();
	}

	private QueryRequest makeQueryRequest(boolean scanIndexForward) {
		String keyConditionExpression = makeKeyConditionExpression();
		String filterExpression = makeFilterExpression();
		Map<String, String> expressionAttributeNames = makeExpressionAttributeNames();
		Map<String, AttributeValue> expressionAttributeValues = makeExpressionAttributeValues();
		String projectionExpression = makeProjectionExpression();
		// Asks for specific attributes only when a projection was set.
		Select select = (projectionExpression != null) ? Select.SPECIFIC_ATTRIBUTES : Select.ALL_ATTRIBUTES;
		ReturnConsumedCapacity returnConsumedCapacity = ReturnConsumedCapacity.TOTAL;
		String realTableName = client.getRealTableName(table);
		
		if (log.isDebugEnabled()) {
			log.debug("new QueryRequest()."
					+ "\nrealTableName = " + realTableName
					+ "\nkeyConditionExpression = " + keyConditionExpression
					+ "\nfilterExpression = " + filterExpression
					+ "\nexpressionAttributeNames = " + expressionAttributeNames
					+ "\nexpressionAttributeValues = " + expressionAttributeValues
					+ "\nprojectionExpression = " + projectionExpression);
		}
		
		return new QueryRequest()
				.withTableName(realTableName)
				.withIndexName(getIndexName())
				.withKeyConditionExpression(keyConditionExpression)
				.withFilterExpression(filterExpression)
				.withExpressionAttributeNames(expressionAttributeNames)
				.withExpressionAttributeValues(expressionAttributeValues)
				.withSelect(select)
				.withProjectionExpression(projectionExpression)
				.withReturnConsumedCapacity(returnConsumedCapacity)
				.withLimit(limit)
				.withExclusiveStartKey((lastQueryResult != null) ? lastQueryResult.getLastEvaluatedKey() : null)
				.withScanIndexForward(scanIndexForward);
	}

	/**
	 * For example, a partition key followed by a range renders as #kname1 = :kvalue1 AND #kname2
	 * BETWEEN :kvalue2 AND :kvalue3, because the range uses two value slots.
	 */
	private String makeKeyConditionExpression() {
		StringBuilder sb = new StringBuilder();
		int idx = 1;
		for (DynamoQueryValue keyValue : keyValues) {

			if (sb.length() > 0) {
				sb.append(" AND ");
			}
			
			if (keyValue.getValue() instanceof RangeValue) {
				sb.append(KNAME + idx + " BETWEEN :kvalue" + idx + " AND :kvalue" + (idx + 1));
				// Skips the second value slot, so the next key's value number moves past both
				// bounds.
				idx++;
			} else {
				sb.append(KNAME + idx + " = :kvalue" + idx);
			}
			
			idx++;
		}
		return sb.toString();
	}

	private Map<String, String> makeExpressionAttributeNames() {
		Map<String, String> results = new HashMap<>();

		int idx = 1;
		for (DynamoQueryValue keyValue : keyValues) {
			
			// Names are numbered by entry while values are numbered by slot. The two agree because
			// keyRange adds the range as the last entry.
			results.put(KNAME + idx, keyValue.getAttributeDefinition().getDynamoAttrName());

			idx++;
			if (idx > keyValues.size()) {
				break;
			}
		}

		// Filter names restart at 1 under the #fname prefix, matching the numbering in
		// makeFilterExpression.
		idx = 1;
		for (DynamoCondExpression expression : filterValues) {
			expression.appendNames(Arrays.asList(idx), results);
			idx++;
		}

		return results;
	}

	private Map<String, AttributeValue> makeExpressionAttributeValues() {
		Map<String, AttributeValue> results = new HashMap<>();

		int idx = 1;
		for (DynamoQueryValue keyValue : keyValues) {
			Object value = keyValue.getValue();

			// A range fills two consecutive slots, from then to. As the second entry it fills
			// :kvalue2 and :kvalue3, and a null bound adds no entry.
			if (value instanceof RangeValue) {
				Object subKeyValue = ((RangeValue)value).from;
				appendKeyValue(results, keyValue.getAttributeDefinition().getMappingType(), idx, subKeyValue);
				idx++;

				subKeyValue = ((RangeValue)value).to;
				appendKeyValue(results, keyValue.getAttributeDefinition().getMappingType(), idx, subKeyValue);
			} else {
				appendKeyValue(results, keyValue.getAttributeDefinition().getMappingType(), idx, value);
			}

			idx++;
		}

		// Filter values restart at 1, in step with the filter text and the filter names.
		idx = 1;
		for (DynamoCondExpression expression : filterValues) {
			appendFilterValue(results, expression, Arrays.asList(idx));
			idx++;
		}
	
		return results;
	}

	private QueryResult innerExecuteQuery(QueryRequest queryRequest) {
		// Logs the whole request at info level only after withLoggingInfo was called.
		if (enableLoggingInfo) {
			log.info(queryRequest.toString());
		}

		QueryResult queryResult;
		// With an adjuster the query goes through the client's exponential-backoff path, and
		// otherwise it uses the plain raw query.
		if (throughputAdjuster != null) {
			queryResult = client.rawQueryExponentialBackoff(queryRequest, throughputAdjuster);
		} else {
			queryResult = client.rawQuery(queryRequest);
		}
		return queryResult;
	}

}
