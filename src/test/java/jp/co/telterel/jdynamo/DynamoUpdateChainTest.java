/*
 * Checks DynamoClient's update paths on the sample table. simpleUpdate rewrites a record at a
 * given key. The updateChain builder gathers SET, REMOVE, ADD and DELETE actions and an optional
 * condition into one update run by execute. Each test starts from the same stored record, u1/1
 * from DynamoClientTest.fullRecord, and reads it back with get to check the outcome.
 */
package jp.co.telterel.jdynamo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import jp.co.telterel.jdynamo.data.DynamoKey;

import org.junit.Test;

public class DynamoUpdateChainTest {

    private final SampleTable sample = new SampleTable();
    private final DynamoClient client = MotoServer.newClient(sample);
    private final SampleRecord stored = DynamoClientTest.fullRecord("u1", 1);
    private final DynamoKey key = new DynamoKey("u1", 1L);

    @Test
    public void simpleUpdateOverwritesAllButTheKey() {
        client.put(sample, stored);
        SampleRecord changed = new SampleRecord("u9", 9L, "music");
        changed.setScore(3);
        client.simpleUpdate(sample, key, changed);

        SampleRecord expected = new SampleRecord("u1", 1L, "music");
        expected.setScore(3);
        assertEquals(expected, client.get(sample, "u1", 1L));
        // No item appears under the record's own key.
        assertNull(client.get(sample, "u9", 9L));
    }

    @Test
    public void chainSetsRemovesAddsAndDeletesInOneUpdate() {
        client.put(sample, stored);
        client.updateChain(sample, key)
                .set(sample.category, "music")
                .remove(sample.body)
                .add(sample.score, 10)
                .add(sample.tags, Collections.singleton("c"))
                .delete(sample.ids, Collections.singleton(1L))
                .execute();

        // Score 3 is the stored score plus the added 10; tags are the stored ones with c added;
        // ids lost 1 through the DELETE.
        SampleRecord rec = client.get(sample, "u1", 1L);
        assertEquals("music", rec.getCategory());
        assertNull(rec.getBody());
        assertEquals(3, rec.getScore());
        assertEquals(new HashSet<>(Arrays.asList("a", "b", "c")), rec.getTags());
        assertEquals(Collections.singleton(9000000000L), rec.getIds());

        // Here the chain is keyed by a record, and ALL_NEW returns the item after the update, with
        // price as the DynamoDB number string 1.5.
        assertEquals("1.5", client.updateChain(sample, rec).set(sample.price, new BigDecimal("1.5"))
                .execute(ReturnValue.ALL_NEW).getAttributes().get("price").getN());
    }

    @Test
    public void failedConditionLeavesTheItem() {
        client.put(sample, stored);
        try {
            // The category condition fails, so neither update applies; the test expects the
            // library's exception from execute(ReturnValue) and the SDK's
            // ConditionalCheckFailedException from the no-argument execute.
            client.updateChain(sample, key).set(sample.score, 1).condition(sample.category.withValue("music")).execute(ReturnValue.ALL_NEW);
            fail("the condition does not hold");
        } catch (DynamoConditionalCheckFailedException expected) {
            assertEquals(stored, client.get(sample, "u1", 1L));
        }
        try {
            client.updateChain(sample, key).remove(sample.tags).condition(sample.category.withValue("music")).execute();
            fail("the condition does not hold");
        } catch (ConditionalCheckFailedException expected) {
            assertEquals(stored, client.get(sample, "u1", 1L));
        }
        // The condition holds for the stored category books, so the tags are removed.
        client.updateChain(sample, key).remove(sample.tags).condition(sample.category.withValue("books")).execute();
        assertNull(client.get(sample, "u1", 1L).getTags());
    }
}
