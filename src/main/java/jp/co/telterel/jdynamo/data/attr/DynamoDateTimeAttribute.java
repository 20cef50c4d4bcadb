/*
 * Only forwards the attribute definition to DynamoAttributeSupport, keeping whatever mapping type
 * the definition already holds, with no state.
 */
package jp.co.telterel.jdynamo.data.attr;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;

/**
 * A LocalDateTime attribute.
 */
public class DynamoDateTimeAttribute extends DynamoAttributeSupport {

    public DynamoDateTimeAttribute(DynamoAttributeDefinition attributeDefinition) {
        super(attributeDefinition);
    }
}
