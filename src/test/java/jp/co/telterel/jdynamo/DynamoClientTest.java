/*
 * Runs DynamoClient end to end against the DynamoDB endpoint that MotoServer supplies: table
 * creation with keys and a secondary index, put/get round trips of every mapped type, single and
 * batch deletes and reads across tables, table name prefixing, and the warning for stored
 * attributes no field declares. JUnit makes a new instance per test method, so each test gets its
 * own client from MotoServer.newClient over SampleTable and PlainTable.
 */
package jp.co.telterel.jdynamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.TableDescription;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jp.co.telterel.jdynamo.PlainTable.PlainRecord;
import jp.co.telterel.jdynamo.core.DynamoAppEnvirionment;
import jp.co.telterel.jdynamo.data.DynamoKey;
import jp.co.telterel.jdynamo.data.DynamoMetaTable;
import jp.co.telterel.jdynamo.data.DynamoTableAndKey;
import jp.co.telterel.jdynamo.util.DynamoTableNameResolver;

import org.junit.Test;

public class DynamoClientTest {

    private final SampleTable sample = new SampleTable();
    private final PlainTable plain = new PlainTable();
    private final DynamoClient client = MotoServer.newClient(sample, plain);

    /**
     * Fills every field so that one round trip exercises each mapper. The ids set holds
     * 9000000000, beyond int range, so Long must be kept, and history repeats 5, so the list must
     * keep both order and duplicates, which a set could not.
     */
    static SampleRecord fullRecord(String userId, long seq) {
        SampleRecord rec = new SampleRecord(userId, seq, "books");
        rec.setBody("長い本文 long body");
        rec.setScore(-7);
        rec.setPrice(new BigDecimal("12.34"));
        rec.setActive(true);
        rec.setBorn(LocalDate.of(1990, 2, 3));
        rec.setCreated(LocalDateTime.of(2020, 1, 2, 3, 4, 5));
        rec.setTags(new HashSet<>(Arrays.asList("a", "b")));
        rec.setIds(new HashSet<>(Arrays.asList(1L, 9000000000L)));
        rec.setPoints(new HashSet<>(Arrays.asList(3, 4)));
        rec.setHistory(Arrays.asList(5L, 1L, 5L));
        return rec;
    }

    @Test
    public void createTableMakesTheRealTableWithItsKeysAndIndex() {
        TableDescription table = client.describeTable(sample).getTable();
        // The real name is t, some digits, then _sample, so this client's table names differ from
        // the base name.
        assertTrue(table.getTableName().matches("t\\d+_sample"));
        // Key schema order is checked: hash key first, then range key.
        assertEquals(Arrays.asList(new KeySchemaElement("userId", KeyType.HASH), new KeySchemaElement("seq", KeyType.RANGE)), table.getKeySchema());
        assertEquals("byCategory", table.getGlobalSecondaryIndexes().get(0).getIndexName());
        assertEquals(Arrays.asList(new KeySchemaElement("category", KeyType.HASH), new KeySchemaElement("seq", KeyType.RANGE)),
                table.getGlobalSecondaryIndexes().get(0).getKeySchema());
        // Long.valueOf is needed because getReadCapacityUnits returns a Long and assertEquals
        // compares objects.
        assertEquals(Long.valueOf(1), client.getProvisionedThroughput(sample).getReadCapacityUnits());
    }

    @Test(expected = IllegalStateException.class)
    public void adminClientIsRefusedOutsideLocal() {
        // The admin client is refused when the environment is PRODUCTION.
        new DynamoClient(MotoServer.dynamo(), DynamoAppEnvirionment.PRODUCTION).useAdminClient();
    }

    @Test
    public void putThenGetGivesBackEveryAttributeType() {
        SampleRecord rec = fullRecord("u1", 1);
        client.put(sample, rec);
        // A full round trip compares equal through SampleRecord's equals; a key that was never put
        // reads back as null.
        assertEquals(rec, client.get(sample, "u1", 1L));
        assertNull(client.get(sample, "u1", 2L));

        // the compressed string is stored as binary
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("userId", new AttributeValue("u1"));
        key.put("seq", new AttributeValue().withN("1"));
        // Reads the raw item through the SDK, bypassing the mappers, to see that body holds a
        // binary value.
        assertNotNull(MotoServer.dynamo().getItem(client.describeTable(sample).getTable().getTableName(), key).getItem().get("body").getB());

        // null fields are left out and read back as null
        SampleRecord bare = new SampleRecord("u1", 2L, null);
        client.put(sample, bare);
        assertEquals(bare, client.get(sample, "u1", 2L));

        client.put(plain, new PlainRecord("p1", "first"));
        assertEquals("first", client.get(plain, "p1").getLabel());
        assertNull(client.get(plain, "p2"));
    }

    @Test
    public void deleteAndBatchCalls() {
        List<Object> records = Arrays.asList(fullRecord("u1", 1), fullRecord("u1", 2), fullRecord("u2", 1));
        assertEquals(0, client.batchPut(sample, records));
        List<DynamoKey> keys = Arrays.asList(new DynamoKey("u1", 1L), new DynamoKey("u1", 2L), new DynamoKey("u2", 1L));
        // Compared as sets, since the order batchGet returns is not asserted.
        assertEquals(new HashSet<>(records), new HashSet<>(client.batchGet(sample, keys)));

        client.put(plain, new PlainRecord("p1", "first"));
        // Keys for two tables go in one call, and the results come back grouped by table: two
        // sample records and one plain record.
        Map<DynamoMetaTable, List<Object>> both = client.batchGetMultiTable(Arrays.asList(
                new DynamoTableAndKey(sample, "u1", 2L), new DynamoTableAndKey(sample, "u2", 1L), new DynamoTableAndKey(plain, "p1")));
        assertEquals(2, both.get(sample).size());
        assertEquals("first", ((PlainRecord) both.get(plain).get(0)).getLabel());

        client.delete(sample, new DynamoKey("u2", 1L));
        assertNull(client.get(sample, "u2", 1L));
        // The key list still includes u2/1, which is already deleted, and the call still reports
        // 0; afterwards none of the three keys remain.
        assertEquals(0, client.batchDelete(sample, keys));
        assertTrue(client.batchGet(sample, keys).isEmpty());
    }

    @Test
    public void prefixResolverNamesEveryCall() {
        // LOCAL is used because useAdminClient is refused outside it; the prefix turns plain into
        // dev_plain.
        DynamoClient dev = new DynamoClient(MotoServer.dynamo(), DynamoAppEnvirionment.LOCAL);
        dev.setTableNameResolver(new DynamoTableNameResolver.TableNamePrefixResolver("dev_"));
        dev.useAdminClient().createTable(plain);
        dev.put(plain, new PlainRecord("p1", "dev"));
        assertEquals("dev_plain", dev.describeTable(plain).getTable().getTableName());
        Map<String, AttributeValue> key = new HashMap<>();
        key.put("code", new AttributeValue("p1"));
        // The raw item shows the label field stored under the DynamoDB attribute name lbl.
        assertEquals("dev", MotoServer.dynamo().getItem("dev_plain", key).getItem().get("lbl").getS());
        assertEquals("dev", dev.get(plain, "p1").getLabel());
        // The shared client names its tables differently, so it cannot see the item written to
        // dev_plain.
        assertNull(client.get(plain, "p1"));
        // Dropping the table lets later runs create dev_plain again.
        MotoServer.dynamo().deleteTable("dev_plain");
    }

    @Test
    public void unregisteredAttributeIsSkippedWithAWarning() {
        Map<String, AttributeValue> item = new HashMap<>();
        item.put("code", new AttributeValue("p1"));
        item.put("extra", new AttributeValue("x"));
        // Writes an item straight through the SDK with an extra attribute that PlainRecord does
        // not declare.
        MotoServer.dynamo().putItem(client.describeTable(plain).getTable().getTableName(), item);
        // The read still succeeds; stderrOf captures the warning printed for the undeclared
        // attribute.
        assertTrue(MotoServer.stderrOf(() -> assertEquals("p1", client.get(plain, "p1").getCode())).contains("extra is not define."));
        // After this setting the same read prints nothing about extra.
        client.getClientSetting().setNoWarnUnknownDynamoAttr(true);
        assertFalse(MotoServer.stderrOf(() -> assertEquals("p1", client.get(plain, "p1").getCode())).contains("extra"));
    }
}
