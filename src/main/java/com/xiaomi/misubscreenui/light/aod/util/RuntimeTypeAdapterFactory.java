/*
 * Gives Gson polymorphic reading and writing for one base type. Subtypes are registered under
 * labels. When Gson asks for exactly the base type, create builds an adapter that reads the whole
 * JSON value into a tree, looks up the label stored under the configured field, and hands the tree
 * to that subtype's delegate adapter. Writing picks the delegate by the value's runtime class.
 * create copies the registrations into its own maps, so later registrations do not reach adapters
 * it has already built.
 */
package com.xiaomi.misubscreenui.light.aod.util;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads a value declared as the base type into the registered subtype named by its type field.
 * Only the base type itself is handled: a request for a concrete subclass gets Gson's own
 * adapter, so JSON read that way keeps every field, the type field included.
 */
public class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {
    private final Class<?> mBaseType;
    private final String mTypeFieldName;
    /**
     * The LinkedHashMap keeps registration order. Registering the same label again replaces its
     * subtype.
     */
    private final Map<String, Class<?>> mLabelToSubtype = new LinkedHashMap<>();

    private RuntimeTypeAdapterFactory(Class<?> baseType, String typeFieldName) {
        mBaseType = baseType;
        mTypeFieldName = typeFieldName;
    }

    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    /**
     * Returns this so registrations can be chained, as in of(Base.class,
     * "type").registerSubtype(A.class, "a").
     */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> type, String label) {
        mLabelToSubtype.put(label, type);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // The match is on the exact class: subclasses and unrelated types get null, so Gson tries
        // its other factories.
        if (type.getRawType() != mBaseType) {
            return null;
        }
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        final Map<String, TypeAdapter<?>> labelToDelegate = new LinkedHashMap<>();
        final Map<Class<?>, TypeAdapter<?>> subtypeToDelegate = new LinkedHashMap<>();
        for (Map.Entry<String, Class<?>> entry : mLabelToSubtype.entrySet()) {
            // getDelegateAdapter skips this factory, so each subtype gets Gson's own adapter and
            // reading never loops back here.
            TypeAdapter<?> delegate = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            labelToDelegate.put(entry.getKey(), delegate);
            subtypeToDelegate.put(entry.getValue(), delegate);
        }
        // The adapter is wrapped in nullSafe, so a JSON null reads as null and a null value writes
        // as null without reaching read or write.
        return new TypeAdapter<R>() {
            @Override
            public void write(JsonWriter out, R value) throws IOException {
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToDelegate.get(value.getClass());
                if (delegate == null) {
                    throw new JsonParseException("cannot serialize " + value.getClass().getName()
                            + "; did you forget to register a subtype?");
                }
                // The subtypes carry the type field themselves, so their JSON is written as is.
                delegate.write(out, value);
            }

            @Override
            public R read(JsonReader in) throws IOException {
                // The whole value is buffered first because the label field may come after other
                // fields.
                JsonElement element = elementAdapter.read(in);
                // A value that is not an object, such as an array or a primitive, has no label and
                // fails the same way as a missing field.
                JsonElement label = element.isJsonObject()
                        ? element.getAsJsonObject().get(mTypeFieldName) : null;
                if (label == null) {
                    throw new JsonParseException("cannot deserialize " + mBaseType
                            + " because it does not define a field named " + mTypeFieldName);
                }
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) labelToDelegate.get(label.getAsString());
                if (delegate == null) {
                    throw new JsonParseException("cannot deserialize " + mBaseType + " subtype named "
                            + label.getAsString() + "; did you forget to register a subtype?");
                }
                // fromJsonTree reads the buffered tree, the type field included, with the
                // subtype's own adapter.
                return delegate.fromJsonTree(element);
            }
        }.nullSafe();
    }
}
