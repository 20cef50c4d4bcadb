/*
 * Wraps one attribute and a value so that a query key and a scan filter share the
 * DynamoCondExpression interface. For a filter, DynamoScan.filter stores the
 * DynamoAttributeWithValue itself as the value. The expression text then comes from that object,
 * and appendNames and appendValues fill the maps under the same index path.
 */
package jp.co.telterel.jdynamo.action;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.List;
import java.util.Map;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;
import jp.co.telterel.jdynamo.data.DynamoMappingAttributeType;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeWithValue;
import jp.co.telterel.jdynamo.util.DynamoAttributeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * A key value of a query, or a filter when the value is a DynamoAttributeWithValue. As a filter,
 * it follows the "#fname"/":fvalue" path scheme of DynamoFilterOr.
 */
class DynamoQueryValue implements DynamoCondExpression {

	private DynamoAttributeDefinition attributeDefinition;
	private Object value;

	DynamoQueryValue(DynamoAttributeDefinition attributeDefinition, Object value) {
		this.attributeDefinition = attributeDefinition;
		this.value = value;
	}

	/**
	 * @return the key value (or RangeValue), or the filter's DynamoAttributeWithValue
	 */
	Object getValue() {
		return value;
	}

	DynamoAttributeDefinition getAttributeDefinition() {
		return attributeDefinition;
	}

	@Override
	public String getExpressionText(List<Integer> indexes) {
		// The cast only works for the filter form; a plain key value here throws
		// ClassCastException.
		return ((DynamoAttributeWithValue) value).getExpression(indexes);
	}

	@Override
	public String getDynamoAttrName() {
		return attributeDefinition.getDynamoAttrName();
	}

	@Override
	public Object getTargetValue() {
		// Unwraps a filter to its raw target, so appendValues binds the value itself rather than
		// the wrapper; a key value is returned as is.
		return (value instanceof DynamoAttributeWithValue) ? ((DynamoAttributeWithValue) value).getTargetValue() : value;
	}

	@Override
	public DynamoMappingAttributeType getMappingType() {
		return attributeDefinition.getMappingType();
	}

	@Override
	public void appendNames(List<Integer> indexes, Map<String, String> results) {
		// With the path [1] from DynamoScan this puts "#fname1", the name that getExpressionText
		// writes as "#fname1 = :fvalue1".
		results.put("#fname" + StringUtils.join(indexes, "_"), getDynamoAttrName());
	}

	@Override
	public void appendValues(List<Integer> indexes, Map<String, AttributeValue> results) {
		// The value is converted by this attribute's mapping type, so it reaches DynamoDB in the
		// same form used to store the field.
		DynamoAttributeUtil.appendValue(results, getMappingType(), ":fvalue" + StringUtils.join(indexes, "_"), getTargetValue());
	}

}
