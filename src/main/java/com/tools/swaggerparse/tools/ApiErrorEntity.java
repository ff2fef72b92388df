package com.tools.swaggerparse.tools;

/**
 * One issue found in an operation, written to the report as level, message and name.
 */
public class ApiErrorEntity {

    // "Error" or "Warning"
    private final String level;
    private final String message;
    // the parameter or property the issue is about, null for issues of the whole operation
    private final String name;

    public ApiErrorEntity(String level, String message) {
        this(level, message, null);
    }

    public ApiErrorEntity(String level, String message, String name) {
        this.level = level;
        this.message = message;
        this.name = name;
    }

    public String getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }

    public String getName() {
        return name;
    }
}
