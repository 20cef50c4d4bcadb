package jp.co.telterel.jdynamo.data.attr;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

import java.util.List;
import java.util.Map;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;
import jp.co.telterel.jdynamo.data.DynamoMappingAttributeType;
import jp.co.telterel.jdynamo.util.DynamoAttributeUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * An attribute and its target value, meaning "attribute = value". Its placeholders are "#fname"
 * and ":fvalue" followed by the index path joined with "_".
 */
public class DynamoAttributeWithValue {

    private DynamoAttributeDefinition attributeDefinition;
    private Object targetValue;

    /**
     * @param attributeDefinition
     * @param targetValue
     */
    public DynamoAttributeWithValue(DynamoAttributeDefinition attributeDefinition, Object targetValue) {
        this.attributeDefinition = attributeDefinition;
        this.targetValue = targetValue;
    }

    /**
     * @param indexes the placeholder path, so [2,1] gives "#fname2_1 = :fvalue2_1"
     */
    public String getExpression(List<Integer> indexes) {
        String path = StringUtils.join(indexes, "_");
        return "#fname" + path + " = :fvalue" + path;
    }

    /**
     * Puts "#fname" + idx.
     */
    public void appendAttributeNames(Map<String, String> names, int idx) {
        names.put("#fname" + idx, getDynamoAttrName());
    }

    /**
     * Puts ":fvalue" + idx.
     */
    public void appendAttributeValues(Map<String, AttributeValue> values, int idx) {
        DynamoAttributeUtil.appendValue(values, getAttributeType(), ":fvalue" + idx, targetValue);
    }

    public String getDynamoAttrName() {
        return attributeDefinition.getDynamoAttrName();
    }

    public DynamoMappingAttributeType getAttributeType() {
        return attributeDefinition.getMappingType();
    }

    public Object getTargetValue() {
        return targetValue;
    }

    public DynamoAttributeDefinition getAttributeDefinition() {
        return attributeDefinition;
    }
}
