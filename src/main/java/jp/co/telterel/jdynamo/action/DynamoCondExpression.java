/*
 * One filter term that renders its expression text and fills the attribute-name and value
 * placeholder maps, all keyed by the same index path.
 */
package jp.co.telterel.jdynamo.action;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.List;
import java.util.Map;

import jp.co.telterel.jdynamo.data.DynamoMappingAttributeType;

interface DynamoCondExpression {

	String getExpressionText(List<Integer> indexes);

	String getDynamoAttrName();

	Object getTargetValue();

	DynamoMappingAttributeType getMappingType();

	void appendNames(List<Integer> indexes, Map<String,String> results);

	void appendValues(List<Integer> indexes, Map<String,AttributeValue> results);

}
