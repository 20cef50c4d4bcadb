package jp.co.telterel.jdynamo.data.mapper;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Shared part of the collection mappers: a field matches by its collection type and its element
 * type, and the elements are read from their strings.
 */
public abstract class DynamoCollectionMapperSupport extends DynamoMapperSupport {

    private final Class<?> elementType;
    private final Function<String, Object> parser;

    /**
     * @param collectionType Set or List
     * @param elementType
     * @param parser reads an element from its string
     */
    protected DynamoCollectionMapperSupport(Class<?> collectionType, Class<?> elementType, Function<String, Object> parser) {
        super(null, collectionType);
        this.elementType = elementType;
        this.parser = parser;
    }

    @Override
    public boolean isMatch(Field field) {
        Type type = field.getGenericType();
        return super.isMatch(field) && (type instanceof ParameterizedType)
                && ((ParameterizedType) type).getActualTypeArguments()[0] == elementType;
    }

    /**
     * @return the elements' strings
     */
    protected List<String> toStrings(Object value) {
        return ((Collection<?>) value).stream().map(Object::toString).collect(Collectors.toList());
    }

    /**
     * @return the elements read from their strings
     */
    protected Stream<Object> parse(Stream<String> strings) {
        return strings.map(parser);
    }
}
