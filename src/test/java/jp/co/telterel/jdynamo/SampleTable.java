/*
 * Declares typed attribute handles for SampleRecord's fields and the index byCategory under
 * baseName sample; tests pass these handles to update chains and conditions, as in sample.score or
 * sample.category.withValue.
 */
package jp.co.telterel.jdynamo;

import jp.co.telterel.jdynamo.annotation.Table;
import jp.co.telterel.jdynamo.data.DynamoIndex;
import jp.co.telterel.jdynamo.data.DynamoMetaTable;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeSupport;

import org.apache.commons.lang3.reflect.FieldUtils;

/**
 * The meta table of SampleRecord: a partition and a sort key, and the index byCategory.
 */
@Table(baseName = "sample")
public class SampleTable extends DynamoMetaTable<SampleRecord> {
    /**
     * Built from SampleRecord's private category and seq fields, fetched by reflection with forced
     * access.
     */
    public final DynamoIndex byCategory = new DynamoIndex(this, "byCategory",
            FieldUtils.getField(SampleRecord.class, "category", true), FieldUtils.getField(SampleRecord.class, "seq", true));
    public final DynamoAttributeSupport userId = createStringAttribute("userId");
    public final DynamoAttributeSupport seq = createLongAttribute("seq");
    public final DynamoAttributeSupport category = createStringAttribute("category");
    /**
     * body uses the compressing string factory, unlike category.
     */
    public final DynamoAttributeSupport body = createCompressStringAttribute("body");
    public final DynamoAttributeSupport score = createIntegerAttribute("score");
    public final DynamoAttributeSupport price = createDecimalAttribute("price");
    public final DynamoAttributeSupport active = createBooleanAttribute("active");
    public final DynamoAttributeSupport born = createDateAttribute("born");
    public final DynamoAttributeSupport created = createDateTimeAttribute("created");
    public final DynamoAttributeSupport tags = createStringSetAttribute("tags");
    public final DynamoAttributeSupport ids = createLongSetAttribute("ids");
    public final DynamoAttributeSupport points = createIntegerSetAttribute("points");
    public final DynamoAttributeSupport history = createLongListAttribute("history");

    /**
     * Field initializers run before this body, so byCategory already exists when it is registered.
     */
    public SampleTable() {
        addIndex(byCategory);
    }
}
