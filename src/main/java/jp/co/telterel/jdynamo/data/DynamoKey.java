package jp.co.telterel.jdynamo.data;

/**
 * The primary key of an item: a partition key and, for tables that have one, a sort key.
 */
public class DynamoKey {

    private Object partitionKey;
    private Object sortKey;

    /**
     * @param partitionKey
     */
    public DynamoKey(Object partitionKey) {
        this.partitionKey = partitionKey;
    }

    /**
     * @param partitionKey
     * @param sortKey
     */
    public DynamoKey(Object partitionKey, Object sortKey) {
        this.partitionKey = partitionKey;
        this.sortKey = sortKey;
    }

    public Object getPartitionKey() {
        return partitionKey;
    }

    /**
     * @return the sort key, null for a partition-only key
     */
    public Object getSortKey() {
        return sortKey;
    }
}
