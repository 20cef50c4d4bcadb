/*
 * Shared state and expression builders for table actions. Each action holds the client, the table,
 * a target index (the table's main index unless one is given), projection names, filter terms and
 * an optional limit. Subclasses fill these, render projection and filter text with the make
 * methods, and fill the placeholder value map with the append methods. Filter text numbers each
 * top-level term from 1, and names and values must be appended with that same numbering.
 */
package jp.co.telterel.jdynamo.action;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.co.telterel.jdynamo.DynamoClient;
import jp.co.telterel.jdynamo.data.DynamoIndex;
import jp.co.telterel.jdynamo.data.DynamoMappingAttributeType;
import jp.co.telterel.jdynamo.data.DynamoMetaTable;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeWithValue;

public class DynamoBaseAction {
	protected DynamoClient.DynamoClientPrivate client;
	protected DynamoMetaTable table;
	protected DynamoIndex index;
	/**
	 * Joined with ", " into the projection expression, and an empty list means no projection.
	 */
	protected List<String> projectionNames = new ArrayList<>();
	protected List<DynamoCondExpression> filterValues = new ArrayList<>();
	protected Integer limit;

	public DynamoBaseAction(DynamoClient.DynamoClientPrivate client, DynamoMetaTable table) {
		this.client = client;
		this.table = table;
		this.index = table.getMainIndex();
	}

	public DynamoBaseAction(DynamoClient.DynamoClientPrivate client, DynamoMetaTable table, DynamoIndex index) {
		this.client = client;
		this.table = table;
		this.index = index;
	}

	/**
	 * True when the index defines no sort key, so only a partition-key condition applies.
	 */
	protected boolean isTargetIndexPartition() {
		return index.getSortKeyDynamoName() == null;
	}

	protected String getIndexName() {
		return index.getIndexName();
	}

	protected String makeProjectionExpression() {
		if (projectionNames.isEmpty()) {
			// Null rather than an empty string, so callers can tell that no projection was set and
			// select all attributes.
			return null;
		}
		return projectionNames.stream().collect(Collectors.joining(", "));
	}

	protected String makeFilterExpression() {
		StringBuilder sb = new StringBuilder();

		// Terms are numbered from 1 in list order. For example, two filters render as text for [1]
		// AND text for [2], which matches the indexes later used for their names and values.
		int idx = 1;
		for (DynamoCondExpression expression : filterValues) {
			if (sb.length() > 0) {
				sb.append(" AND ");
			}

			sb.append(expression.getExpressionText(Arrays.asList(idx)));
			
			idx++;
		}
		// Null rather than empty when there are no filters.
		return (sb.length() > 0) ? sb.toString() : null;
	}

	protected static class RangeValue {

		protected Object from;
		protected Object to;

		RangeValue(Object from, Object to) {
			this.from = from;
			this.to = to;
		}
	}

	protected void appendValue(Map<String, AttributeValue> results, DynamoMappingAttributeType attrType, String key,
			Object value) {
		// A null value adds no placeholder entry.
		if (value == null) {
			return;
		}

		attrType.appendValue(results, key, value);
	}

	protected void appendKeyValue(Map<String, AttributeValue> results, DynamoMappingAttributeType attrType, int idx,
			Object keyValue) {
		appendValue(results, attrType, ":kvalue" + idx, keyValue);
	}

	protected void appendFilterValue(Map<String, AttributeValue> results, DynamoMappingAttributeType attrType, int idx,
			Object filterValue) {
		// Only a DynamoAttributeWithValue contributes, with its target value under :fvalue plus
		// the index, and any other object adds nothing.
		if (filterValue instanceof DynamoAttributeWithValue) {
			appendValue(results, attrType, ":fvalue" + idx, ((DynamoAttributeWithValue)filterValue).getTargetValue());
		}
	}

	protected void appendFilterValue(Map<String, AttributeValue> results, DynamoCondExpression expression,
			List<Integer> indexes) {
		expression.appendValues(indexes, results);
	}

}
