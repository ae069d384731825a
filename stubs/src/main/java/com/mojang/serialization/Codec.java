// Stand-in for com.mojang.serialization.Codec: decodes a value from Gson JSON and encodes it back (the plain JSON path of DFU's codecs).
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public interface Codec<A> {
    /** Decodes a value from JSON. */
    DataResult<A> parse(JsonElement input);

    /** Encodes a value to JSON. */
    DataResult<JsonElement> encodeStart(A value);

    Codec<String> STRING = primitive("string", e -> e.getAsJsonPrimitive().isString(), JsonElement::getAsString,
            JsonPrimitive::new);
    Codec<Boolean> BOOL = primitive("boolean", e -> e.getAsJsonPrimitive().isBoolean(), JsonElement::getAsBoolean,
            JsonPrimitive::new);
    Codec<Integer> INT = primitive("number", e -> e.getAsJsonPrimitive().isNumber(), JsonElement::getAsInt,
            JsonPrimitive::new);
    Codec<Long> LONG = primitive("number", e -> e.getAsJsonPrimitive().isNumber(), JsonElement::getAsLong,
            JsonPrimitive::new);
    Codec<Float> FLOAT = primitive("number", e -> e.getAsJsonPrimitive().isNumber(), JsonElement::getAsFloat,
            JsonPrimitive::new);
    Codec<Double> DOUBLE = primitive("number", e -> e.getAsJsonPrimitive().isNumber(), JsonElement::getAsDouble,
            JsonPrimitive::new);

    private static <A> Codec<A> primitive(String what, java.util.function.Predicate<JsonElement> isKind,
                                          Function<JsonElement, A> read, Function<A, JsonElement> write) {
        return new Codec<>() {
            @Override
            public DataResult<A> parse(JsonElement input) {
                if (input == null || !input.isJsonPrimitive() || !isKind.test(input)) {
                    return DataResult.error(() -> "Not a " + what + ": " + input);
                }
                return DataResult.success(read.apply(input));
            }

            @Override
            public DataResult<JsonElement> encodeStart(A value) {
                return DataResult.success(write.apply(value));
            }

            @Override
            public String toString() {
                return what;
            }
        };
    }

    /** A codec that always decodes to {@code value} and encodes to an empty object. */
    static <A> Codec<A> unit(A value) {
        return new Codec<>() {
            @Override
            public DataResult<A> parse(JsonElement input) {
                return DataResult.success(value);
            }

            @Override
            public DataResult<JsonElement> encodeStart(A v) {
                return DataResult.success(new com.google.gson.JsonObject());
            }
        };
    }

    /** This codec as the value of the named field of a JSON object. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public DataResult<S> parse(JsonElement input) {
                return self.parse(input).map(to);
            }

            @Override
            public DataResult<JsonElement> encodeStart(S value) {
                return self.encodeStart(from.apply(value));
            }
        };
    }

    /** Decoding may fail (the function's DataResult); encoding always works. */
    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
                                      Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            @SuppressWarnings("unchecked")
            public DataResult<S> parse(JsonElement input) {
                return self.parse(input).flatMap(a -> (DataResult<S>) to.apply(a));
            }

            @Override
            public DataResult<JsonElement> encodeStart(S value) {
                return self.encodeStart(from.apply(value));
            }
        };
    }

    /** A JSON array of values of this codec. */
    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public DataResult<List<A>> parse(JsonElement input) {
                if (input == null || !input.isJsonArray()) return DataResult.error(() -> "Not a list: " + input);
                List<A> out = new ArrayList<>();
                for (JsonElement e : input.getAsJsonArray()) {
                    DataResult<A> r = self.parse(e);
                    if (r.error().isPresent()) return DataResult.error(() -> r.error().get().message());
                    out.add(r.result().orElseThrow());
                }
                return DataResult.success(out);
            }

            @Override
            public DataResult<JsonElement> encodeStart(List<A> value) {
                JsonArray array = new JsonArray();
                for (A a : value) {
                    DataResult<JsonElement> r = self.encodeStart(a);
                    if (r.error().isPresent()) return DataResult.error(() -> r.error().get().message());
                    array.add(r.result().orElseThrow());
                }
                return DataResult.success(array);
            }
        };
    }
}
