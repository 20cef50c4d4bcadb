/*
 * Runs the library's basic calls end to end as a standalone main. It builds an SDK client for the
 * endpoint in jdynamo.endpoint and wraps it in a DynamoClient whose table names get the prefix
 * example_. It then creates the books table if missing, puts two books, reads one by key, queries
 * a shelf and applies an update. Each result is printed through Book.toString.
 */
package jp.co.telterel.jdynamo.example;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.ResourceInUseException;

import jp.co.telterel.jdynamo.DynamoClient;
import jp.co.telterel.jdynamo.annotation.PartitionKey;
import jp.co.telterel.jdynamo.annotation.SortKey;
import jp.co.telterel.jdynamo.annotation.Table;
import jp.co.telterel.jdynamo.core.DynamoAppEnvirionment;
import jp.co.telterel.jdynamo.data.DynamoKey;
import jp.co.telterel.jdynamo.data.DynamoMetaTable;
import jp.co.telterel.jdynamo.data.attr.DynamoAttributeSupport;
import jp.co.telterel.jdynamo.util.DynamoTableNameResolver;

/**
 * The library's example: maps Book onto the table example_books at the endpoint that the system
 * property jdynamo.endpoint names, then puts, gets, queries and updates.
 */
public class Example {

    /**
     * The mapped item: shelf is the partition key and no the sort key, so gets and keys take both,
     * as in get(books, "novel", 1L).
     */
    public static class Book {
        @PartitionKey
        private String shelf;
        @SortKey
        private Long no;
        private String title;
        private Long stock;

        public Book() {
        }

        public Book(String shelf, Long no, String title, Long stock) {
            this.shelf = shelf;
            this.no = no;
            this.title = title;
            this.stock = stock;
        }

        public String getShelf() { return shelf; }
        public void setShelf(String shelf) { this.shelf = shelf; }
        public Long getNo() { return no; }
        public void setNo(Long no) { this.no = no; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public Long getStock() { return stock; }
        public void setStock(Long stock) { this.stock = stock; }

        @Override
        public String toString() {
            // Prints as shelf/no "title" stock=n, for example novel/1 "Kokoro" stock=3.
            return shelf + "/" + no + " \"" + title + "\" stock=" + stock;
        }
    }

    @Table(baseName = "books")
    public static class BookTable extends DynamoMetaTable<Book> {
        public final DynamoAttributeSupport shelf = createStringAttribute("shelf");
        public final DynamoAttributeSupport no = createLongAttribute("no");
        public final DynamoAttributeSupport title = createStringAttribute("title");
        public final DynamoAttributeSupport stock = createLongAttribute("stock");
    }

    public static void main(String[] args) {
        // The endpoint comes only from the system property; the credentials are fixed static keys.
        AmazonDynamoDBClient amazonClient = (AmazonDynamoDBClient) AmazonDynamoDBClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(System.getProperty("jdynamo.endpoint"), "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("dummy", "dummy")))
                .build();
        DynamoClient client = new DynamoClient(amazonClient, DynamoAppEnvirionment.LOCAL);
        client.setTableNameResolver(new DynamoTableNameResolver.TableNamePrefixResolver("example_"));
        BookTable books = new BookTable();
        // Creating a table that exists throws ResourceInUseException, so a second run against the
        // same server goes on with the table it left.
        try {
            client.useAdminClient().createTable(books);
        } catch (ResourceInUseException e) {
            System.out.println("table example_books exists already");
        }

        // Puts replace items with the same key, so every run starts from stock 3 and 5.
        client.put(books, new Book("novel", 1L, "Kokoro", 3L));
        client.put(books, new Book("novel", 2L, "Botchan", 5L));
        System.out.println("get:    " + client.get(books, "novel", 1L));
        // Querying by the partition key alone returns both books on the novel shelf.
        System.out.println("query:  " + client.query(books).key("novel").getAsList());

        // One update sets the title and adds 10 to stock, so book 2 prints stock 15 on every run,
        // because the put above has just reset it to 5.
        client.updateChain(books, new DynamoKey("novel", 2L))
                .set(books.title, "Botchan (new edition)")
                .add(books.stock, 10L)
                .execute();
        System.out.println("update: " + client.get(books, "novel", 2L));
    }
}
