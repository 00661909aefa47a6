/*
 * Builds record-style toString text and field-by-field hash codes for the hand-written value
 * classes.
 */
package cz.welvavik.pos;

import java.util.Objects;

final class RecordSupport {
    private RecordSupport() {
    }

    /**
     * Names come from splitting fieldNames on ';' and pair with fieldValues by position, so
     * fieldValues needs at least as many entries. An empty string yields just "Name[]", because
     * splitting "" would give one empty name.
     */
    static String describe(Object[] fieldValues, Class<?> recordClass, String fieldNames) {
        StringBuilder sb = new StringBuilder();
        String[] names = fieldNames.isEmpty() ? new String[0] : fieldNames.split(";");
        sb.append(recordClass.getSimpleName()).append("[");
        for (int i = 0; i < names.length; i++) {
            sb.append(names[i]).append("=").append(fieldValues[i]);
            if (i != names.length - 1) {
                sb.append(", ");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    static int hash(Object field0, Object field1) {
        // Uses the usual 31-multiplier chain with null counting as 0, so hash("a", null) is 97 ×
        // 31 + 0 = 3007.
        return (Objects.hashCode(field0) * 31) + Objects.hashCode(field1);
    }

    static int hash(Object field0, Object field1, Object field2) {
        return ((Objects.hashCode(field0) * 31) + Objects.hashCode(field1)) * 31 + Objects.hashCode(field2);
    }

    /**
     * Uses the same chain with the primitives folded in directly; a null f3 or f4 contributes 0.
     */
    static int hash(boolean f0, int f1, int f2, Object f3, Object f4) {
        return ((((Boolean.hashCode(f0) * 31) + f1) * 31 + f2) * 31 + Objects.hashCode(f3)) * 31
                + Objects.hashCode(f4);
    }
}
