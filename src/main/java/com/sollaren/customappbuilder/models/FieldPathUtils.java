/*
 * Builds and parses string paths that address a page, field, repeat instance, section field and
 * section field instance within a form, such as "[P:0;F:3;I:1;SF:2;SI:0]". Parts given as -1 are
 * left out when building, and a part missing while parsing reads back as -1, so -1 means "absent"
 * throughout. Parsing finds each part by its prefix text and reads the digits after it without
 * needing the brackets, so the bracketless strings from buildPath(int, String) parse the same way.
 */
package com.sollaren.customappbuilder.models;

public class FieldPathUtils {
    private static final String PREFIX_PAGE = "P:";
    private static final String PREFIX_FIELD = "F:";
    private static final String PREFIX_INSTANCE = "I:";
    private static final String PREFIX_SECTION_FIELD = "SF:";
    private static final String PREFIX_SECTION_FIELD_INSTANCE = "SI:";
    /**
     * Selectors for getPathValue(String, int); each one maps to one prefix above.
     */
    public static int PATH_PAGE_INDEX = 0;
    public static int PATH_FIELD_INDEX = 1;
    public static int PATH_INSTANCE_NUM = 2;
    public static int PATH_SECTION_FIELD_INDEX = 3;
    public static int PATH_SECTION_FIELD_INSTANCE_NUM = 4;

    private FieldPathUtils() {}

    /**
     * The short overloads pass -1 for the parts they omit, so buildPath(2) gives "[P:2]".
     */
    public static String buildPath(int pageIndex) {
        return buildPath(pageIndex, -1, -1, -1, -1);
    }

    public static String buildPath(int pageIndex, int fieldIndex) {
        return buildPath(pageIndex, fieldIndex, -1, -1, -1);
    }

    /**
     * Leaves out the instance number, so buildPath(1, 4, 0) yields "[P:1;F:4;SF:0]".
     */
    public static String buildPath(int pageIndex, int fieldIndex, int sectionFieldIndex) {
        return buildPath(pageIndex, fieldIndex, -1, sectionFieldIndex, -1);
    }

    /**
     * Appends each present part with its prefix and a ';' separator, always in the order page,
     * field, instance, section field, section instance.
     */
    public static String buildPath(int pageIndex, int fieldIndex, int instanceNum, int sectionFieldIndex, int sectionFieldInstanceNum) {
        StringBuilder builder = new StringBuilder("[");

        if (pageIndex != -1) {
            builder.append(PREFIX_PAGE).append(pageIndex).append(';');
        }

        if (fieldIndex != -1) {
            builder.append(PREFIX_FIELD).append(fieldIndex).append(';');
        }

        if (instanceNum != -1) {
            builder.append(PREFIX_INSTANCE).append(instanceNum).append(';');
        }

        if (sectionFieldIndex != -1) {
            builder.append(PREFIX_SECTION_FIELD).append(sectionFieldIndex).append(';');
        }

        if (sectionFieldInstanceNum != -1) {
            // The last part gets no separator, so nothing needs trimming after it.
            builder.append(PREFIX_SECTION_FIELD_INSTANCE).append(sectionFieldInstanceNum);
        }

        // Drops the separator left after the last present part. When all parts are -1 the result
        // is "[]". lastIndex is at least 0 here because the builder starts with '['.
        int lastIndex = builder.length() - 1;
        if (lastIndex >= 0 && builder.charAt(lastIndex) == ';') {
            builder.setLength(lastIndex);
        }

        builder.append(']');

        return builder.toString();
    }

    /**
     * Takes the SF: index from another path and passes it as the field index, then strips the
     * brackets. For example, (2, "[P:0;F:1;SF:5]") gives "P:2;F:5", and a source path with no SF:
     * part gives "P:2".
     */
    public static String buildPath(int pageIndex, String sectionFieldPath) {
        int sectionFieldIndex = getPathValue(sectionFieldPath, PATH_SECTION_FIELD_INDEX);
        return buildPath(pageIndex, sectionFieldIndex).replace("[", "").replace("]", "");
    }

    /**
     * Returns -1 both for an unknown selector and for a part that is missing.
     */
    public static int getPathValue(String path, int pathType) {
        if (pathType == PATH_PAGE_INDEX) return getPathValue(path, PREFIX_PAGE);
        if (pathType == PATH_FIELD_INDEX) return getPathValue(path, PREFIX_FIELD);
        if (pathType == PATH_INSTANCE_NUM) return getPathValue(path, PREFIX_INSTANCE);
        if (pathType == PATH_SECTION_FIELD_INDEX) return getPathValue(path, PREFIX_SECTION_FIELD);
        if (pathType == PATH_SECTION_FIELD_INSTANCE_NUM) return getPathValue(path, PREFIX_SECTION_FIELD_INSTANCE);
        return -1;
    }

    /**
     * Checks only the first occurrence of the prefix and accepts it only at the start or after
     * ';', ':' or '['. This rejects "F:" inside "SF:", and buildPath puts F: before SF:, so a real
     * field part is found first. If no digits follow the prefix, as in "F:;", a trailing "F:" or
     * "F:-1", Integer.parseInt throws NumberFormatException.
     */
    private static int getPathValue(String path, String prefix) {
        int prefixLength = prefix.length();
        int index = path.indexOf(prefix);
        if (index != -1 && (index == 0 || path.charAt(index - 1) == ';' || path.charAt(index - 1) == ':' || path.charAt(index - 1) == '[')) {
            int valueIndex = index + prefixLength;
            int nonDigitIndex = nextNonDigit(path, valueIndex);
            String valueStr = nonDigitIndex != -1 ? path.substring(valueIndex, nonDigitIndex) : path.substring(valueIndex);
            return Integer.parseInt(valueStr);
        }
        return -1;
    }

    public static boolean isFieldPath(String path) {
        return getPathValue(path, PATH_FIELD_INDEX) != -1;
    }

    public static boolean isSectionFieldPath(String path) {
        return getPathValue(path, PATH_SECTION_FIELD_INDEX) != -1;
    }

    /**
     * Returns the index of the first non-digit at or after startIndex, or -1 when digits run to
     * the end of the string, as in a bracketless path.
     */
    private static int nextNonDigit(String path, int startIndex) {
        int length = path.length();
        for (int i = startIndex; i < length; i++) {
            if (!Character.isDigit(path.charAt(i))) return i;
        }
        return -1;
    }

    /**
     * Parses all five parts in one pass; any absent part stays -1.
     */
    public static PathValues parsePath(String path) {
        PathValues values = new PathValues();
        values.pageIndex = getPathValue(path, PREFIX_PAGE);
        values.fieldIndex = getPathValue(path, PREFIX_FIELD);
        values.instanceNum = getPathValue(path, PREFIX_INSTANCE);
        values.sectionFieldIndex = getPathValue(path, PREFIX_SECTION_FIELD);
        values.sectionFieldInstanceNum = getPathValue(path, PREFIX_SECTION_FIELD_INSTANCE);
        return values;
    }

    /**
     * Holds the parsed parts and is filled only by parsePath; each part defaults to -1, meaning
     * absent.
     */
    public static class PathValues {
        private int pageIndex = -1;
        private int fieldIndex = -1;
        private int instanceNum = -1;
        private int sectionFieldIndex = -1;
        private int sectionFieldInstanceNum = -1;

        public int getFieldIndex() {
            return fieldIndex;
        }

        public int getInstanceNum() {
            return instanceNum;
        }

        public int getPageIndex() {
            return pageIndex;
        }

        public int getSectionFieldIndex() {
            return sectionFieldIndex;
        }

        public int getSectionFieldInstanceNum() {
            return sectionFieldInstanceNum;
        }

        /**
         * True whenever an SF: part was parsed, whatever the other parts are.
         */
        public boolean isSectionFieldPath() {
            return sectionFieldIndex != -1;
        }
    }
}
