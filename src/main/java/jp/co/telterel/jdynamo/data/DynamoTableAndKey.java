/*
 * Pairs a table description with the key of one item in it; the overloads build the key from a
 * single partition key value or from a partition and sort key pair.
 */
package jp.co.telterel.jdynamo.data;

public class DynamoTableAndKey {

    private DynamoMetaTable table;
    private DynamoKey key;

    public DynamoTableAndKey(DynamoMetaTable table, DynamoKey key) {
        this.table = table;
        this.key = key;
    }

    public DynamoTableAndKey(DynamoMetaTable table, Object partitionKey, Object sortKey) {
        this.table = table;
        this.key = new DynamoKey(partitionKey, sortKey);
    }

    public DynamoTableAndKey(DynamoMetaTable table, Object partitionKey) {
        this.table = table;
        this.key = new DynamoKey(partitionKey);
    }

    public DynamoMetaTable getTable() {
        return table;
    }

    public DynamoKey getKey() {
        return key;
    }
}
