/*
 * Stores a String field as a DynamoDB binary value holding the gzip of its UTF-8 bytes, and
 * reverses that on read. toAttributeValue compresses into an in-memory buffer. toFieldValue copies
 * the binary out, inflates it chunk by chunk and decodes it as UTF-8. Because its key type is B,
 * such a field may serve as a key, compared by its compressed bytes. Any IOException on either
 * path is rethrown as DynamoRuntimeException.
 */
package jp.co.telterel.jdynamo.data.mapper;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jp.co.telterel.jdynamo.DynamoRuntimeException;

/**
 * A String field stored compressed: binary (B), the gzip of its UTF-8 bytes.
 */
public class DynamoCompressStringMapper extends DynamoMapperSupport {

    public DynamoCompressStringMapper() {
        super(ScalarAttributeType.B, String.class);
    }

    @Override
    protected AttributeValue toAttributeValue(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try-with-resources closes the gzip stream before toByteArray runs below; closing
        // writes the gzip trailer, so reading the buffer inside the block would yield a truncated
        // stream.
        try (OutputStream out = new GZIPOutputStream(bytes)) {
            // The field type is String, so toString returns the value itself.
            out.write(value.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new DynamoRuntimeException(e);
        }
        return new AttributeValue().withB(ByteBuffer.wrap(bytes.toByteArray()));
    }

    @Override
    protected Object toFieldValue(AttributeValue value) {
        // duplicate gives its own position and limit, so copying the bytes out leaves the
        // AttributeValue's buffer position as it was for any later reader.
        ByteBuffer buffer = value.getB().duplicate();
        byte[] compressed = new byte[buffer.remaining()];
        buffer.get(compressed);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            byte[] chunk = new byte[4096];
            // Copies 4096-byte chunks until read returns -1, so the uncompressed size need not be
            // known in advance.
            for (int n = in.read(chunk); n >= 0; n = in.read(chunk)) {
                bytes.write(chunk, 0, n);
            }
        } catch (IOException e) {
            // Binary that is not valid gzip data raises an IOException (such as ZipException) and
            // surfaces here as DynamoRuntimeException.
            throw new DynamoRuntimeException(e);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
