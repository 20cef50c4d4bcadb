/*
 * Runs query and scan builders against seven SampleRecords loaded before each test: u1 with seq 1
 * to 5 and u2 with seq 1 and 2, with category even or odd by seq parity and score equal to seq.
 * Covers key and range conditions, descending order, counts, the byCategory index, AND and OR
 * filters, projections, paging via isMoreRecords, request logging and conditional delete.
 */
package jp.co.telterel.jdynamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import jp.co.telterel.jdynamo.action.DynamoQuery;
import jp.co.telterel.jdynamo.action.DynamoScan;
import jp.co.telterel.jdynamo.data.DynamoKey;

import org.junit.Before;
import org.junit.Test;

public class DynamoQueryTest {

    private final SampleTable sample = new SampleTable();
    private final PlainTable plain = new PlainTable();
    private final DynamoClient client = MotoServer.newClient(sample, plain);

    @Before
    public void putItems() {
        List<Object> records = new ArrayList<>();
        for (long seq = 1; seq <= 5; seq++) {
            records.add(record("u1", seq));
        }
        records.add(record("u2", 1));
        records.add(record("u2", 2));
        client.batchPut(sample, records);
    }

    private static SampleRecord record(String userId, long seq) {
        // The category follows seq parity, for example seq 3 gives odd, so each filter result can
        // be worked out from seq alone.
        SampleRecord rec = new SampleRecord(userId, seq, (seq % 2 == 0) ? "even" : "odd");
        rec.setScore((int) seq);
        return rec;
    }

    private static List<String> ids(List<SampleRecord> records) {
        // Joins userId and seq, so u1 with seq 4 becomes u14.
        return records.stream().map(r -> r.getUserId() + r.getSeq()).collect(Collectors.toList());
    }

    /** Reads every page of the query or scan through isMoreRecords. */
    private static List<String> allPages(Supplier<List<SampleRecord>> page, Supplier<Boolean> more) {
        List<SampleRecord> all = new ArrayList<>(page.get());
        while (more.get()) {
            all.addAll(page.get());
        }
        // Sorted so that page and scan order do not matter to the assertions.
        return ids(all).stream().sorted().collect(Collectors.toList());
    }

    @Test
    public void queryByKeysInSortKeyOrder() {
        assertEquals(Arrays.asList("u11", "u12", "u13", "u14", "u15"), ids(client.query(sample).key("u1").getAsList()));
        assertEquals(Arrays.asList("u15", "u14", "u13", "u12", "u11"), ids(client.query(sample).key("u1").getAsListDesc()));
        assertEquals(Arrays.asList("u13"), ids(client.query(sample).key("u1", 3L).getAsList()));
        // Both range bounds are inclusive: 2 to 4 gives seq 2, 3 and 4.
        assertEquals(Arrays.asList("u12", "u13", "u14"), ids(client.query(sample).keyRange("u1", 2L, 4L).getAsList()));
        assertEquals(Integer.valueOf(2), client.query(sample).key("u2").getCount());
        // Ordered by seq, the index's sort key: u12 (2), u22 (2), u14 (4).
        assertEquals(Arrays.asList("u12", "u22", "u14"), ids(client.query(sample, sample.byCategory).key("even").getAsList()));
    }

    @Test
    public void countAfterAProjectionSendsNoProjection() {
        List<QueryRequest> sent = new ArrayList<>();
        // An anonymous subclass records each QueryRequest before delegating, so the test can
        // inspect what was sent.
        DynamoClient recording = MotoServer.newClient(new DynamoThroughputAdjusterTest.ThrottledClient(0) {
            @Override
            public QueryResult query(QueryRequest request) {
                sent.add(request);
                return super.query(request);
            }
        }, plain);
        recording.put(plain, new PlainTable.PlainRecord("p1", "A"));
        // The count is still 1 although a projection was set on the builder.
        assertEquals(Integer.valueOf(1), recording.query(plain).key("p1").projection(plain.label).getCount());
        // DynamoDB refuses a ProjectionExpression with Select COUNT
        assertNull(sent.get(0).getProjectionExpression());
    }

    @Test(expected = IllegalStateException.class)
    public void sortKeyOnAPartitionOnlyIndexIsRefused() {
        // PlainTable has only a partition key, so passing a sort key value throws
        // IllegalStateException.
        client.query(plain).key("p1", "x");
    }

    @Test
    public void queryFiltersProjectsAndPages() {
        assertEquals(Arrays.asList("u12", "u14"), ids(client.query(sample).key("u1").filter(sample.category.withValue("even")).getAsList()));
        // Score 4 or score 1 among u1 gives u11 and u14.
        assertEquals(Arrays.asList("u11", "u14"), ids(client.query(sample).key("u1")
                .filterOr(sample.score.withValue(4), sample.score.withValue(1)).getAsList()));
        // The OR group is ANDed with the category filter: of u11 and u14, only u14 is even.
        assertEquals(Arrays.asList("u14"), ids(client.query(sample).key("u1")
                .filterOr(sample.score.withValue(4), sample.score.withValue(1)).filter(sample.category.withValue("even")).getAsList()));

        SampleRecord projected = client.query(sample).key("u1", 2L).projection(sample.userId, sample.score).getAsList().get(0);
        assertEquals(2, projected.getScore());
        assertNull(projected.getCategory());
        // seq is a key, yet it stays null because it was not in the projection.
        assertNull(projected.getSeq());

        DynamoQuery<SampleRecord> paged = client.query(sample).key("u1").limit(2);
        // isMoreRecords is false before any page has been read.
        assertFalse(paged.isMoreRecords());
        // With limit 2, the five u1 items arrive over several pages, which allPages joins.
        assertEquals(Arrays.asList("u11", "u12", "u13", "u14", "u15"), allPages(paged::getAsList, paged::isMoreRecords));

        String log = MotoServer.stderrOf(() -> client.query(sample).key("u2").withLoggingInfo().getAsList());
        // The logged key condition uses the placeholders #kname1 and :kvalue1, not the attribute
        // name and value.
        assertTrue(log, log.contains("KeyConditionExpression: #kname1 = :kvalue1"));
    }

    @Test
    public void scanFiltersProjectsAndPages() {
        // A scan with no filter returns all seven items from both users.
        assertEquals(7, client.scan(sample).getAsList().size());
        assertEquals(Arrays.asList("u12", "u14", "u22"), ids(client.scan(sample).filter(sample.category.withValue("even")).getAsList())
                .stream().sorted().collect(Collectors.toList()));
        // Score 2 or 5 matches u12, u22 and u15, listed here sorted.
        assertEquals(Arrays.asList("u12", "u15", "u22"), ids(client.scan(sample)
                .filterOr(sample.score.withValue(2), sample.score.withValue(5)).getAsList()).stream().sorted().collect(Collectors.toList()));

        SampleRecord projected = client.scan(sample).filter(sample.userId.withValue("u2")).projection(sample.category).getAsList().get(0);
        // Only category was projected, so userId is null even though the filter tested it.
        assertNull(projected.getUserId());
        assertTrue(projected.getCategory() != null);

        // Limit 3 splits the seven items into pages; allPages reads them all.
        DynamoScan<SampleRecord> paged = client.scan(sample).limit(3);
        assertEquals(Arrays.asList("u11", "u12", "u13", "u14", "u15", "u21", "u22"), allPages(paged::getAsList, paged::isMoreRecords));
    }

    @Test
    public void conditionalDeleteOnlyWhenTheConditionHolds() {
        try {
            // Item u1/2 is even, so the odd condition fails and DynamoDB throws
            // ConditionalCheckFailedException; the next line fails the test if nothing is thrown.
            client.delete(sample, new DynamoKey("u1", 2L), sample.category.withValue("odd"));
            throw new AssertionError("the condition does not hold");
        } catch (ConditionalCheckFailedException expected) {
            // The failed delete left the item in place.
            assertEquals("even", client.get(sample, "u1", 2L).getCategory());
        }
        // Here the condition holds, so the item is removed.
        client.delete(sample, new DynamoKey("u1", 2L), sample.category.withValue("even"));
        assertNull(client.get(sample, "u1", 2L));
    }
}
