/*
 * Implements JsonNames as a plain class that holds the alternative names array, so the annotation
 * can be handed around as a value. Equality, hash code, string form and annotationType follow the
 * java.lang.annotation.Annotation rules.
 */
package ua.fenvovan.mp.data.profile.workspace;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import kotlinx.serialization.json.JsonNames;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runtime instance of the {@link JsonNames} annotation used by the serializer of ProfileWorkspaceWindowDto.
 */
public final class ProfileWorkspaceWindowDto$$serializer$annotationImpl$kotlinx_serialization_json_JsonNames$0
        implements JsonNames {
    private final String[] names;

    public ProfileWorkspaceWindowDto$$serializer$annotationImpl$kotlinx_serialization_json_JsonNames$0(@NotNull String[] names) {
        // The array is stored as given, and names() returns that same array, so changes made by a
        // caller show up in this instance.
        this.names = names;
    }

    @Override
    public final String[] names() {
        return names;
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        // This accepts any JsonNames, not only this class, and compares only the names contents.
        if (!(other instanceof JsonNames)) {
            return false;
        }
        JsonNames otherNames = (JsonNames) other;
        if (!Arrays.equals(names(), otherNames.names())) {
            return false;
        }
        return true;
    }

    // Follows the java.lang.annotation.Annotation hash code contract.
    @Override
    public final int hashCode() {
        // Multiplication binds tighter than XOR, so this is (127 × hash of "names") ^ content
        // hash. With a single member, that is the whole hash.
        return "names".hashCode() * 127 ^ Arrays.hashCode(names);
    }

    @Override
    @NotNull
    public final String toString() {
        // For example, names ["a","b"] give "@kotlinx.serialization.json.JsonNames(names=[a, b])".
        return "@kotlinx.serialization.json.JsonNames(names=" + Arrays.toString(names) + ")";
    }

    @Override
    public final Class<? extends Annotation> annotationType() {
        return JsonNames.class;
    }
}
