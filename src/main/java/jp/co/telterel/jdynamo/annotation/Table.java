package jp.co.telterel.jdynamo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the DynamoDB table of a meta table subclass. The real name comes from the client's
 * table name resolver.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    /**
     * @return the base table name, before the resolver's prefix
     */
    String baseName();
}
