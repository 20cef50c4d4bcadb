package jp.co.telterel.jdynamo.util;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.Map;

import jp.co.telterel.jdynamo.data.DynamoMappingAttributeType;

/**
 * Converts Java values to DynamoDB values through their mapping type.
 */
public class DynamoAttributeUtil {

	private DynamoAttributeUtil() {
	}

	/**
	 * @param type the mapping type of the attribute
	 * @param value the Java value
	 * @return the DynamoDB value, null for a null value
	 */
	public static AttributeValue createAttributeValue(DynamoMappingAttributeType type, Object value) {
		return type.createAttributeValue(value);
	}

	/**
	 * Puts the DynamoDB value of the given Java value under key.
	 *
	 * @param results the map to put into
	 * @param type the mapping type of the attribute
	 * @param key the map key, such as a placeholder
	 * @param value the Java value
	 */
	public static void appendValue(Map<String, AttributeValue> results, DynamoMappingAttributeType type, String key, Object value) {
		type.appendValue(results, key, value);
	}
}
