/*
 * Base type for feed entries read from JSON, carrying the start time in seconds and a time zone
 * offset. Jackson reads each entry's "type" property, passes it to
 * FeedItemTypeIdResolver.typeFromId and builds the matching subclass before filling its fields;
 * unknown JSON properties are skipped. The resolver supports reading only: its id-from-value
 * methods throw, so writing feed items through Jackson with type information fails.
 */
package com.torbetec.android.basis.peak.data.api.v1;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonTypeIdResolver;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.type.TypeFactory;

@JsonTypeInfo(
        use = JsonTypeInfo.Id.CUSTOM,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonTypeIdResolver(FeedItem.FeedItemTypeIdResolver.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedItem {

    @JsonProperty("start_time")
    public long startTimeSeconds;

    public float tzoffset;

    public static class FeedItemTypeIdResolver implements TypeIdResolver {

        /**
         * Shared factory, used only to build JavaType objects for the fixed subclasses below.
         */
        private static final TypeFactory typeFactory = (new ObjectMapper()).getTypeFactory();

        /**
         * No setup is needed, because the id-to-class mapping does not depend on the declared base
         * type.
         */
        @Override
        public void init(JavaType javaType) {}

        @Override
        public String idFromValue(Object o) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String idFromValueAndType(Object o, Class<?> aClass) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String idFromBaseType() {
            throw new UnsupportedOperationException();
        }

        @Override
        public JavaType typeFromId(String typeName) {
            final JavaType resultType;

            // Each id maps to one non-generic subclass, hence the empty type-parameter arrays;
            // walk, run, bike and sleep match the ActivityConstants strings, while exercise, day
            // and notification exist only here.
            switch (typeName) {

                case "walk": {
                    resultType = typeFactory.constructSimpleType(WalkFeedItem.class, new JavaType[0]);
                    break;
                }
                case "run": {
                    resultType = typeFactory.constructSimpleType(RunFeedItem.class, new JavaType[0]);
                    break;
                }
                case "bike": {
                    resultType = typeFactory.constructSimpleType(BikeFeedItem.class, new JavaType[0]);
                    break;
                }
                case "exercise": {
                    resultType = typeFactory.constructSimpleType(ExerciseFeedItem.class, new JavaType[0]);
                    break;
                }
                case "day": {
                    resultType = typeFactory.constructSimpleType(DaySummaryFeedItem.class, new JavaType[0]);
                    break;
                }
                case "sleep": {
                    resultType = typeFactory.constructSimpleType(SleepFeedItem.class, new JavaType[0]);
                    break;
                }
                case "notification": {
                    resultType = typeFactory.constructSimpleType(NotificationFeedItem.class, new JavaType[0]);
                    break;
                }
                // An unrecognized type id throws instead of falling back to FeedItem, so reading
                // that item fails.
                default:
                    throw new IllegalArgumentException("Unknown feed item type: " + typeName);
            }

            return resultType;
        }

        /**
         * Reports CUSTOM to match the use setting on FeedItem's JsonTypeInfo annotation.
         */
        @Override
        public JsonTypeInfo.Id getMechanism() {
            return JsonTypeInfo.Id.CUSTOM;
        }
    }
}
