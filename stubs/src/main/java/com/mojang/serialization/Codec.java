// Stand-in for com.mojang.serialization.Codec: decodes a value from Gson JSON and encodes it back (the plain JSON path of DFU's codecs).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import java.util.function.Function;

public interface Codec<A> {
    /** Decodes a value from JSON. */
    DataResult<A> parse(JsonElement input);

    /** Encodes a value to JSON. */
    DataResult<JsonElement> encodeStart(A value);

    Codec<String> STRING = primitive("string", e -> e.getAsJsonPrimitive().isString(), JsonElement::getAsString,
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

    /** This codec as the value of the named field of a JSON object. */
    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this);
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
}
