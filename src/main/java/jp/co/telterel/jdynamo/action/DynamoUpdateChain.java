package jp.co.telterel.jdynamo.action;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.UpdateItemRequest;
import com.amazonaws.services.dynamodbv2.model.UpdateItemResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.telterel.jdynamo.DynamoClient;
import jp.co.telterel.jdynamo.data.DynamoAttributeUpdateValue;
import jp.co.telterel.jdynamo.data.DynamoKey;
import jp.co.telterel.jdynamo.data.DynamoMetaTable;
import jp.co.telterel.jdynamo.data.DynamoUpdateValue;
import jp.co.telterel.jdynamo.data.DynamoUpdateValue.UpdateCategory;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeSupport;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeWithValue;

/**
 * A composite update of one item: the updates and an optional condition, sent in one UpdateItem
 * by execute().
 */
public class DynamoUpdateChain<T> {
	private DynamoClient.DynamoClientPrivate client;
	private DynamoMetaTable table;
	private DynamoKey key;
	private List<DynamoUpdateValue> values = new ArrayList<>();
	private DynamoAttributeWithValue condition;

	public DynamoUpdateChain(DynamoClient.DynamoClientPrivate client, DynamoMetaTable table, DynamoKey key) {
		this.client = client;
		this.table = table;
		this.key = key;
	}

	public DynamoMetaTable getTable() {
		return table;
	}

	public DynamoKey getKey() {
		return key;
	}

	/**
	 * SET the attribute to the value.
	 */
	public DynamoUpdateChain<T> set(DynamoAttributeSupport attr, Object value) {
		return append(UpdateCategory.SET, attr, value);
	}

	/**
	 * REMOVE the attribute.
	 */
	public DynamoUpdateChain<T> remove(DynamoAttributeSupport attr) {
		return append(UpdateCategory.REMOVE, attr, null);
	}

	/**
	 * ADD the value to a number, or its elements to a set.
	 */
	public DynamoUpdateChain<T> add(DynamoAttributeSupport attr, Object value) {
		return append(UpdateCategory.ADD, attr, value);
	}

	/**
	 * DELETE the value's elements from a set.
	 */
	public DynamoUpdateChain<T> delete(DynamoAttributeSupport attr, Object value) {
		return append(UpdateCategory.DELETE, attr, value);
	}

	/**
	 * The update is made only when the condition holds.
	 */
	public DynamoUpdateChain<T> condition(DynamoAttributeWithValue condition) {
		this.condition = condition;
		return this;
	}

	/**
	 * Sends the update. A failed condition is the SDK's ConditionalCheckFailedException.
	 */
	public void execute() {
		client.executeUpdate(this);
	}

	/**
	 * Sends the update. A failed condition is DynamoConditionalCheckFailedException.
	 */
	public UpdateItemResult execute(ReturnValue returnValue) {
		return client.executeUpdate(this, returnValue);
	}

	/**
	 * Adds the update expression, its names and values, and the condition to the request.
	 */
	public UpdateItemRequest makeUpdateItemRequest(UpdateItemRequest request) {
		Map<String, String> names = new HashMap<>();
		Map<String, AttributeValue> attributeValues = new HashMap<>();
		// The placeholder index is the 1-based position, as in createUpdateExpression.
		int idx = 1;
		for (DynamoUpdateValue value : values) {
			names.put("#uname" + idx, value.getName());
			if (value.hasAttributeValue()) {
				attributeValues.put(":uvalue" + idx, value.getAttributeValue().getValue());
			}
			value.appendAdditionalAttributeValues(attributeValues);
			idx++;
		}

		if (condition != null) {
			request.withConditionExpression(condition.getExpression(Arrays.asList(1)));
			condition.appendAttributeNames(names, 1);
			condition.appendAttributeValues(attributeValues, 1);
		}

		// DynamoDB refuses an empty values map (REMOVE alone binds none).
		return request.withUpdateExpression(table.createUpdateExpression(values))
				.withExpressionAttributeNames(names)
				.withExpressionAttributeValues(attributeValues.isEmpty() ? null : attributeValues);
	}

	private DynamoUpdateChain<T> append(UpdateCategory category, DynamoAttributeSupport attr, Object value) {
		values.add(new DynamoAttributeUpdateValue(category, attr.withValue(value)));
		return this;
	}

}
