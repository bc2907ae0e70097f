/*
 * Holds a non-null array of alternative JSON names and exposes it through the JsonNames annotation
 * interface. Equality, hash and string forms follow the shape of an annotation instance.
 */
package ua.fenvovan.mp.data.profile;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import kotlinx.serialization.json.JsonNames;

public final class ProfilePrefsDto$$serializer$annotationImpl$kotlinx_serialization_json_JsonNames$0
        implements JsonNames {
    private final String[] namesValue;

    public ProfilePrefsDto$$serializer$annotationImpl$kotlinx_serialization_json_JsonNames$0(String[] names) {
        if (names == null) {
            throw new NullPointerException("names");
        }
        // The array is kept and returned as is, so later changes made through the caller's
        // reference show up in names().
        namesValue = names;
    }

    @Override
    public final String[] names() {
        return namesValue;
    }

    @Override
    public final boolean equals(Object other) {
        // Any JsonNames instance with element-wise equal names counts as equal, whatever its
        // class.
        if (!(other instanceof JsonNames otherNames)) {
            return false;
        }
        if (!Arrays.equals(names(), otherNames.names())) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        // This follows the annotation hash rule: 127 times the member name's hash, XORed with the
        // array hash. Here * binds tighter than ^.
        return "names".hashCode() * 127 ^ Arrays.hashCode(namesValue);
    }

    @Override
    public final String toString() {
        return "@kotlinx.serialization.json.JsonNames(names=" + Arrays.toString(namesValue) + ")";
    }

    @Override
    public final Class<? extends Annotation> annotationType() {
        return JsonNames.class;
    }
}
