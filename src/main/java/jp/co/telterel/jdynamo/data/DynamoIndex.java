package jp.co.telterel.jdynamo.data;

import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * An index of a table: the main index (no name) or a secondary index, which the meta table adds
 * with addIndex.
 */
public class DynamoIndex {

    private DynamoMetaTable table;
    private String indexName;
    private String partitionKeyFieldName;
    private String sortKeyFieldName;

    /**
     * @param table the table of the index
     * @param indexName null for the main index
     * @param partitionKeyField
     * @param sortKeyField null when the index has no sort key
     */
    public DynamoIndex(DynamoMetaTable table, String indexName, Field partitionKeyField, Field sortKeyField) {
        this.table = table;
        this.indexName = indexName;
        this.partitionKeyFieldName = (partitionKeyField != null) ? partitionKeyField.getName() : null;
        this.sortKeyFieldName = (sortKeyField != null) ? sortKeyField.getName() : null;
    }

    public String getIndexName() {
        return indexName;
    }

    public String getPartitionKeyFieldName() {
        return partitionKeyFieldName;
    }

    /**
     * @return null when the index has no sort key
     */
    public String getSortKeyFieldName() {
        return sortKeyFieldName;
    }

    public DynamoAttributeDefinition getPartitionAttributeDefinition() {
        return table.getAttributeDefinition(partitionKeyFieldName);
    }

    public DynamoAttributeDefinition getSortAttributeDefinition() {
        return table.getAttributeDefinition(sortKeyFieldName);
    }

    /**
     * @return the DynamoDB name of the sort key, null when the index has none
     */
    public String getSortKeyDynamoName() {
        return (sortKeyFieldName != null) ? getSortAttributeDefinition().getDynamoAttrName() : null;
    }

    /**
     * The HASH element, then the RANGE element, named by field as addIndex names their
     * attribute definitions.
     */
    public List<KeySchemaElement> getKeySchema() {
        List<KeySchemaElement> keySchema = new ArrayList<>();
        keySchema.add(new KeySchemaElement(partitionKeyFieldName, KeyType.HASH));
        if (sortKeyFieldName != null) {
            keySchema.add(new KeySchemaElement(sortKeyFieldName, KeyType.RANGE));
        }
        return keySchema;
    }
}
