// Stand-in for com.mojang.serialization.DataResult: a decoded/encoded value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public final class DataResult<R> {
    private final R result;
    private final Supplier<String> errorMessage;
    private final R partialResult;

    private DataResult(R result, Supplier<String> errorMessage, R partialResult) {
        this.result = result;
        this.errorMessage = errorMessage;
        this.partialResult = partialResult;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message, null);
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (errorMessage == null) return success(function.apply(result));
        return new DataResult<>(null, errorMessage, partialResult == null ? null : function.apply(partialResult));
    }

    public <R2> DataResult<R2> flatMap(Function<? super R, ? extends DataResult<R2>> function) {
        if (errorMessage == null) return function.apply(result);
        // An error drops its partial value here, unlike DataFixerUpper, which applies the function
        // to the partial value and joins both errors.
        return new DataResult<>(null, errorMessage, null);
    }

    public DataResult<R> mapError(UnaryOperator<String> function) {
        if (errorMessage == null) return this;
        Supplier<String> old = errorMessage;
        return new DataResult<>(null, () -> function.apply(old.get()), partialResult);
    }

    /** The value, or (reporting the error to {@code onError}) the partial value if any. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (errorMessage == null) return Optional.ofNullable(result);
        onError.accept(errorMessage.get());
        return Optional.ofNullable(partialResult);
    }

    @Override
    public String toString() {
        return errorMessage == null ? "DataResult.Success[" + result + "]" : "DataResult.Error['" + errorMessage.get() + "']";
    }
}
