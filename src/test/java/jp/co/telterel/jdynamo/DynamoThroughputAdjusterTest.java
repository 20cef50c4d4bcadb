/*
 * Exercises DynamoClient's throughput-adjusting and batch-splitting calls against the shared test
 * server, and DynamoThroughputAdjuster's retry on ProvisionedThroughputExceededException. The
 * nested ThrottledClient sits under the DynamoClient, so every SDK call the library makes passes
 * through it. It counts batch requests and can refuse a set number of puts. JUnit builds a new
 * instance for each test, so each test gets fresh counters and, through MotoServer.newClient, a
 * table prefix of its own.
 */
package jp.co.telterel.jdynamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchGetItemResult;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ProvisionedThroughputExceededException;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.telterel.jdynamo.PlainTable.PlainRecord;
import jp.co.telterel.jdynamo.core.DynamoThroughputAdjuster;
import jp.co.telterel.jdynamo.data.DynamoKey;

import org.junit.Test;

public class DynamoThroughputAdjusterTest {

    /** An SDK client that refuses its first puts for throughput, and counts its batch calls. */
    static class ThrottledClient extends AmazonDynamoDBClient {
        /**
         * Decremented on every putItem call, refused or not, so after n refusals and one success
         * it ends at -1; tests may reset it between calls.
         */
        int refusals;
        int batchWrites;
        int batchGets;

        /**
         * Subclassing needs a constructor rather than the SDK builder; it is pointed at
         * MotoServer's endpoint and credentials so its calls reach the same server as the tables
         * the test creates.
         */
        @SuppressWarnings("deprecation")
        ThrottledClient(int refusals) {
            super(MotoServer.CREDENTIALS, new ClientConfiguration());
            setEndpoint(MotoServer.ENDPOINT.getServiceEndpoint());
            this.refusals = refusals;
        }

        @Override
        public PutItemResult putItem(PutItemRequest request) {
            // Post-decrement: with refusals 3 the first three calls throw (3 to 2 to 1 to 0), and
            // the fourth meets the check with 0, leaves -1 and goes through.
            if (refusals-- > 0) {
                throw new ProvisionedThroughputExceededException("throttled");
            }
            return super.putItem(request);
        }

        @Override
        public BatchWriteItemResult batchWriteItem(BatchWriteItemRequest request) {
            // Counts requests, not the items inside them.
            batchWrites++;
            return super.batchWriteItem(request);
        }

        @Override
        public BatchGetItemResult batchGetItem(BatchGetItemRequest request) {
            batchGets++;
            return super.batchGetItem(request);
        }
    }

    private final PlainTable plain = new PlainTable();
    /**
     * With zero refusals this client only counts batch calls; it is also the client that creates
     * the plain table through newClient.
     */
    private final ThrottledClient raw = new ThrottledClient(0);
    private final DynamoClient client = MotoServer.newClient(raw, plain);

    private static List<Object> records(int count) {
        List<Object> records = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            records.add(new PlainRecord("p" + i, "label" + i));
        }
        return records;
    }

    @Test
    public void adjustedCallsStoreAndRead() {
        client.putWithAdjustThroughput(plain, new PlainRecord("a", "A"));
        client.batchPutWithAdjustThroughput(plain, Arrays.asList(new PlainRecord("b", "B"), new PlainRecord("c", "C")));
        // a came from a single put and b and c from one batch put; the three-key batch get must
        // find all three.
        assertEquals(3, client.batchGetWithAdjustThroughput(plain, Arrays.asList(new DynamoKey("a"), new DynamoKey("b"), new DynamoKey("c"))).size());

        assertEquals("B", client.query(plain).key("b").withAdjustThroughput().getAsList().get(0).getLabel());
        assertEquals("C", client.query(plain).key("c").withAdjustThroughput(1000).getAsList().get(0).getLabel());
        // The scan sees exactly these three records because the table prefix is new for this test.
        assertEquals(3, client.scan(plain).withAdjustThroughput().getAsList().size());
    }

    @Test
    public void splitAndManyCoverEveryRecord() {
        // 60 records take three BatchWriteItem calls, which matches chunks of at most 25 items,
        // DynamoDB's per-call limit: 25 + 25 + 10.
        client.batchPutWithSplit(plain, records(60));
        assertEquals(3, raw.batchWrites);

        // Of these 110 keys only p0 to p59 exist, so the checks expect two BatchGetItem calls (100
        // + 10, with 100 keys per call at most), 60 records and no duplicate codes.
        List<DynamoKey> keys = new ArrayList<>();
        for (int i = 0; i < 110; i++) {
            keys.add(new DynamoKey("p" + i));
        }
        List<PlainRecord> found = client.batchGetMany(plain, keys);
        assertEquals(2, raw.batchGets);
        assertEquals(60, found.size());
        assertEquals(60, found.stream().map(PlainRecord::getCode).distinct().count());
    }

    @Test
    public void backoffRetriesUntilTheLimit() {
        // A raw SDK request on the prefixed table name, read back through describeTable, so the
        // put goes straight to the adjuster without DynamoClient.
        PutItemRequest request = new PutItemRequest(client.describeTable(plain).getTable().getTableName(),
                Collections.singletonMap("code", new AttributeValue("a")));
        ThrottledClient throttled = new ThrottledClient(3);
        // waits 50 + 100 + 200 ms, within 1000
        new DynamoThroughputAdjuster(throttled, 1000).put(request);
        // -1 means four calls: three refused, the fourth stored.
        assertEquals(-1, throttled.refusals);

        throttled.refusals = 10;
        try {
            // waits 50 + 100 ms, and 200 more would pass 300
            new DynamoThroughputAdjuster(throttled, 300).put(request);
            fail("the refusals outlast the retry limit");
        } catch (DynamoRuntimeException e) {
            assertTrue(e.getCause() instanceof ProvisionedThroughputExceededException);
            // 7 means three calls (10 to 9 to 8 to 7): the adjuster gave up after the third
            // refusal and kept the SDK exception as the cause.
            assertEquals(7, throttled.refusals);
        }
    }
}
