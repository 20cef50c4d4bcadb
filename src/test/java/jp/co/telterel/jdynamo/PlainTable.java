/*
 * Maps PlainRecord, a record keyed by its code alone, onto a table with baseName plain; tests use
 * it wherever a single-value key is enough.
 */
package jp.co.telterel.jdynamo;

import jp.co.telterel.jdynamo.annotation.PartitionKey;
import jp.co.telterel.jdynamo.annotation.Table;
import jp.co.telterel.jdynamo.data.DynamoMetaTable;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeSupport;

/**
 * A test table with a partition key only.
 */
@Table(baseName = "plain")
public class PlainTable extends DynamoMetaTable<PlainTable.PlainRecord> {
    /**
     * The partition key attribute, so a key for this table holds one value, as in new
     * DynamoKey("a").
     */
    public final DynamoAttributeSupport code = createStringAttribute("code");
    public final DynamoAttributeSupport label = createStringAttribute("label", "lbl");

    public static class PlainRecord {
        @PartitionKey
        private String code;
        private String label;

        public PlainRecord() {
        }

        public PlainRecord(String code, String label) {
            this.code = code;
            this.label = label;
        }

        public String getCode() { return code; }
        public void setCode(String code) { this.code = code; }
        public String getLabel() { return label; }
        public void setLabel(String label) { this.label = label; }
    }
}
