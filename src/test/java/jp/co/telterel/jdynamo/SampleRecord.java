/*
 * Holds one test item with a partition key, a sort key and one field for each attribute type that
 * SampleTable declares; it is compared whole through reflection, so a read-back can be checked
 * against what was put.
 */
package jp.co.telterel.jdynamo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Set;

import jp.co.telterel.jdynamo.annotation.PartitionKey;
import jp.co.telterel.jdynamo.annotation.SortKey;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A test record with a field of every supported type.
 */
public class SampleRecord {
    @PartitionKey
    private String userId;
    @SortKey
    private Long seq;
    private String category;
    private String body;
    /**
     * A primitive, so it reads as 0 when unset and never as null, unlike the boxed fields.
     */
    private int score;
    private BigDecimal price;
    private Boolean active;
    private LocalDate born;
    private LocalDateTime created;
    /**
     * The sets and the list stay null when unset; tests expect null after a REMOVE.
     */
    private Set<String> tags;
    private Set<Long> ids;
    private Set<Integer> points;
    private List<Long> history;

    public SampleRecord() {
    }

    /**
     * Sets only the keys and category, leaving the rest null and score at 0.
     */
    public SampleRecord(String userId, Long seq, String category) {
        this.userId = userId;
        this.seq = seq;
        this.category = category;
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public Long getSeq() { return seq; }
    public void setSeq(Long seq) { this.seq = seq; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }
    public int getScore() { return score; }
    public void setScore(int score) { this.score = score; }
    public BigDecimal getPrice() { return price; }
    public void setPrice(BigDecimal price) { this.price = price; }
    public Boolean getActive() { return active; }
    public void setActive(Boolean active) { this.active = active; }
    public LocalDate getBorn() { return born; }
    public void setBorn(LocalDate born) { this.born = born; }
    public LocalDateTime getCreated() { return created; }
    public void setCreated(LocalDateTime created) { this.created = created; }
    public Set<String> getTags() { return tags; }
    public void setTags(Set<String> tags) { this.tags = tags; }
    public Set<Long> getIds() { return ids; }
    public void setIds(Set<Long> ids) { this.ids = ids; }
    public Set<Integer> getPoints() { return points; }
    public void setPoints(Set<Integer> points) { this.points = points; }
    public List<Long> getHistory() { return history; }
    public void setHistory(List<Long> history) { this.history = history; }

    @Override
    public boolean equals(Object obj) {
        // Compares every field by reflection, so a stored record and the one read back match only
        // if every set, list and number came through unchanged.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public int hashCode() {
        // Hashes userId alone, which agrees with equals because equal records share userId; userId
        // must not be null here.
        return userId.hashCode();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
