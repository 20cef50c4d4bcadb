/*
 * Forwards the given attribute definition to DynamoAttributeSupport unchanged; it declares no
 * fields and overrides no behaviour of its own.
 */
package jp.co.telterel.jdynamo.data.attr;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;

/**
 * A BigDecimal attribute.
 */
public class DynamoDecimalAttribute extends DynamoAttributeSupport {

    public DynamoDecimalAttribute(DynamoAttributeDefinition attributeDefinition) {
        super(attributeDefinition);
    }
}
