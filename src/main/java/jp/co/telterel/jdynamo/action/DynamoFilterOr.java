/*
 * Joins several attribute conditions with OR into one parenthesised filter term. Each condition
 * gets an index path made of the caller's indexes plus its own position counted from 0. That same
 * path is passed for its expression text and, joined with underscores, forms its #fname name key
 * and its :fvalue value key, so all three line up.
 */
package jp.co.telterel.jdynamo.action;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.telterel.jdynamo.data.DynamoMappingAttributeType;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeWithValue;
import jp.co.telterel.jdynamo.util.DynamoAttributeUtil;

import org.apache.commons.lang3.StringUtils;

class DynamoFilterOr implements DynamoCondExpression {

	private List<DynamoAttributeWithValue> conditions;

	public DynamoFilterOr(List<DynamoAttributeWithValue> conditions) {
		this.conditions = conditions;
	}

	@Override
	public String getExpressionText(List<Integer> indexes) {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		int sidx = 0;
		for (DynamoAttributeWithValue cond : conditions) {
			List<Integer> subIndex = new ArrayList<> (indexes);
			subIndex.add(sidx);
			sb.append(cond.getExpression(subIndex));
			sb.append(" OR ");
			sidx++;
		}
		// Removes the trailing " OR ", which is four characters, so two conditions A and B render
		// as (A OR B).
		sb.setLength(sb.length() - 4);
		sb.append(')');
		
		return sb.toString();
	}

	@Override
	public String getDynamoAttrName() {
		// The term spans several attributes, so there is no single name, value or mapping type to
		// return.
		return null;
	}

	@Override
	public Object getTargetValue() {
		return null;
	}

	@Override
	public DynamoMappingAttributeType getMappingType() {
		return null;
	}

	@Override
	public void appendNames(List<Integer> indexes, Map<String, String> results) {
		int sidx = 0;
		for (DynamoAttributeWithValue cond : conditions) {
			List<Integer> subIndex = new ArrayList<> (indexes);
			subIndex.add(sidx);
			// For example, indexes [2] and position 1 give the key #fname2_1.
			results.put("#fname" + StringUtils.join(subIndex, "_"), cond.getDynamoAttrName());
			sidx++;
		}
	}

	@Override
	public void appendValues(List<Integer> indexes, Map<String, AttributeValue> results) {
		int sidx = 0;
		for (DynamoAttributeWithValue cond : conditions) {
			List<Integer> subIndex = new ArrayList<> (indexes);
			subIndex.add(sidx);
			
			// Uses the same underscore-joined path as the name key, so the value lines up with its
			// name.
			DynamoAttributeUtil.appendValue(results,
					cond.getAttributeType(),
					":fvalue" + StringUtils.join(subIndex, "_"),
					cond.getTargetValue());
			sidx++;
		}
	}

}
