package jp.co.telterel.jdynamo.data.attr;

import jp.co.telterel.jdynamo.data.DynamoAttributeDefinition;
import jp.co.telterel.jdynamo.data.DynamoMappingAttributeType;

/**
 * A String attribute stored compressed. A String field maps to STRING by its type, so this
 * switches its definition to COMPRESS_STRING.
 */
public class DynamoCompressStringAttribute extends DynamoAttributeSupport {

    public DynamoCompressStringAttribute(DynamoAttributeDefinition attributeDefinition) {
        super(attributeDefinition);
        attributeDefinition.setMappingType(DynamoMappingAttributeType.COMPRESS_STRING);
    }
}
