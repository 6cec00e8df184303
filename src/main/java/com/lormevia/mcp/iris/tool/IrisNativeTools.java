/*
 * Exposes an InterSystems IRIS database as Spring AI tools. Each @Tool method takes JSON-encoded
 * string parameters and opens its own JDBC connection from the injected properties. It then
 * performs one operation (a class-method call, a global read, write, existence check or child
 * listing, or a SQL query) and closes the connection before returning. Arguments and subscripts
 * pass through parseArgs, global names through normalizeGlobal, and results through
 * normalizeResult. Every exception, including JSON and validation errors, is caught and returned
 * as an ok=false map, so a tool never throws to its caller.
 */
package com.lormevia.mcp.iris.tool;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.intersystems.jdbc.IRIS;
import com.intersystems.jdbc.IRISConnection;
import com.lormevia.mcp.iris.IrisConnectionProperties;

import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.stereotype.Component;

/**
 * Spring-managed bean with no mutable state; concurrent tool calls share only the two final
 * collaborators.
 */
@Component
public class IrisNativeTools {

    /**
     * Supplies the JDBC URL, user name and password, read afresh on every openConnection call.
     */
    private final IrisConnectionProperties properties;
    /**
     * Parses the JSON argument, subscript and value strings.
     */
    private final ObjectMapper objectMapper;

    public IrisNativeTools(IrisConnectionProperties properties, ObjectMapper objectMapper) {
        this.properties = properties;
        this.objectMapper = objectMapper;
    }

    /**
     * A null or blank argsJson means no arguments, while JSON that is not an array makes parseArgs
     * throw and the tool return a fail map; the raw result is passed through normalizeResult so
     * byte arrays come back as UTF-8 text.
     */
    @Tool(name = "iris_class_method", description = "Execute any IRIS class method. argsJson must be a JSON array.")
    public Map<String, Object> irisClassMethod(
            @ToolParam(description = "Class name, e.g. src.Tools.NativeBridge") String className,
            @ToolParam(description = "Method name") String methodName,
            @ToolParam(description = "JSON array of arguments, e.g. [\"x\",1]", required = false) String argsJson
    ) {
        try {
            Object[] args = parseArgs(argsJson);
            try (IRISConnection conn = openConnection()) {
                IRIS iris = IRIS.createIRIS(conn);
                Object result = normalizeResult(iris.classMethodObject(className, methodName, args));
                // The IRIS handle is closed here, while try-with-resources closes the connection;
                // if the call throws, this line is skipped and only the connection is closed.
                iris.close();

                Map<String, Object> out = ok();
                out.put("className", className);
                out.put("methodName", methodName);
                out.put("result", result);
                return out;
            }
        } catch (Exception ex) {
            return fail(ex);
        }
    }

    /**
     * For globalName "^A" and subscripts ["A",1] the lookup is on A with subscripts "A" and 1, and
     * the echoed global name also drops the caret.
     */
    @Tool(name = "iris_global_get", description = "Read a global node value.")
    public Map<String, Object> irisGlobalGet(
            @ToolParam(description = "Global name, with or without leading ^") String globalName,
            @ToolParam(description = "JSON array subscripts, e.g. [\"A\",1]", required = false) String subscriptsJson
    ) {
        try {
            Object[] subscripts = parseArgs(subscriptsJson);
            try (IRISConnection conn = openConnection()) {
                IRIS iris = IRIS.createIRIS(conn);
                Object value = normalizeResult(iris.getObject(normalizeGlobal(globalName), subscripts));
                iris.close();

                Map<String, Object> out = ok();
                out.put("global", normalizeGlobal(globalName));
                out.put("subscripts", List.of(subscripts));
                out.put("value", value);
                return out;
            }
        } catch (Exception ex) {
            return fail(ex);
        }
    }

    /**
     * subscriptsJson is a required tool parameter here, yet parseArgs still maps null or blank to
     * an empty array, which addresses the global with no subscripts.
     */
    @Tool(name = "iris_global_set", description = "Set a global node value. Delete is not supported.")
    public Map<String, Object> irisGlobalSet(
            @ToolParam(description = "Global name, with or without leading ^") String globalName,
            @ToolParam(description = "JSON array subscripts") String subscriptsJson,
            @ToolParam(description = "JSON value or plain string") String value
    ) {
        try {
            Object[] subscripts = parseArgs(subscriptsJson);
            // Decides the stored type: "42" becomes an Integer, "\"42\"" the string 42, and abc
            // stays the string abc because it is not valid JSON.
            Object parsedValue = parseValue(value);
            try (IRISConnection conn = openConnection()) {
                IRIS iris = IRIS.createIRIS(conn);
                // The value comes first in set, ahead of the global name and subscripts, unlike
                // the argument order of getObject.
                iris.set(parsedValue, normalizeGlobal(globalName), subscripts);
                iris.close();

                Map<String, Object> out = ok();
                out.put("global", normalizeGlobal(globalName));
                out.put("subscripts", List.of(subscripts));
                // Echoes the parsed value, so the response shows which type the input string was
                // converted to.
                out.put("value", parsedValue);
                return out;
            }
        } catch (Exception ex) {
            return fail(ex);
        }
    }

    /**
     * Returns the raw integer from isDefined as the defined entry, without turning it into a
     * boolean.
     */
    @Tool(name = "iris_global_defined", description = "Check whether a global node exists.")
    public Map<String, Object> irisGlobalDefined(
            @ToolParam(description = "Global name") String globalName,
            @ToolParam(description = "JSON array subscripts", required = false) String subscriptsJson
    ) {
        try {
            Object[] subscripts = parseArgs(subscriptsJson);
            try (IRISConnection conn = openConnection()) {
                IRIS iris = IRIS.createIRIS(conn);
                int defined = iris.isDefined(normalizeGlobal(globalName), subscripts);
                iris.close();

                Map<String, Object> out = ok();
                out.put("global", normalizeGlobal(globalName));
                out.put("subscripts", List.of(subscripts));
                out.put("defined", defined);
                return out;
            }
        } catch (Exception ex) {
            return fail(ex);
        }
    }

    @Tool(name = "iris_global_list", description = "List direct child subscripts under a global node.")
    public Map<String, Object> irisGlobalList(
            @ToolParam(description = "Global name") String globalName,
            @ToolParam(description = "JSON array subscripts", required = false) String subscriptsJson,
            @ToolParam(description = "Max children to return", required = false) Integer max
    ) {
        try {
            // A missing, zero or negative max falls back to 100; max=5 stops after at most five
            // children.
            int limit = (max == null || max < 1) ? 100 : max;
            Object[] base = parseArgs(subscriptsJson);
            try (IRISConnection conn = openConnection()) {
                IRIS iris = IRIS.createIRIS(conn);
                List<Object> children = new ArrayList<>();
                // Walk the child subscripts in order, starting from "" until an empty subscript is returned
                Object cursor = "";
                for (int i = 0; i < limit; i++) {
                    // With base ["A"] and cursor "", the probe is A("A",""), which yields the
                    // first child under A("A"); each later pass uses the last child as the cursor.
                    Object[] all = append(base, cursor);
                    // false selects forward order; normalizeGlobal runs on every pass, so a blank
                    // name throws on the first one.
                    Object next = iris.nextSubscript(false, normalizeGlobal(globalName), all);
                    // String.valueOf makes any non-null result whose text is empty count as the
                    // end marker, whatever its type.
                    if (next == null || "".equals(String.valueOf(next))) {
                        break;
                    }
                    children.add(next);
                    cursor = next;
                }
                iris.close();

                Map<String, Object> out = ok();
                out.put("global", normalizeGlobal(globalName));
                out.put("subscripts", List.of(base));
                out.put("children", children);
                out.put("count", children.size());
                out.put("max", limit);
                return out;
            }
        } catch (Exception ex) {
            return fail(ex);
        }
    }

    @Tool(name = "iris_sql_query", description = "Execute SQL query (SELECT/WITH only) and return rows as JSON-like structure.")
    public Map<String, Object> irisSqlQuery(
            @ToolParam(description = "SQL query string. Must start with SELECT or WITH") String sql,
            @ToolParam(description = "Max rows to return", required = false) Integer maxRows
    ) {
        try {
            // Validation runs before any connection is opened, so an empty or non-SELECT/WITH
            // statement fails without touching the database.
            ensureReadonlySql(sql);
            // Defaults to 200 rows when maxRows is missing or not positive.
            int limit = (maxRows == null || maxRows < 1) ? 200 : maxRows;

            try (IRISConnection conn = openConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                // One extra row lets us detect truncation
                ps.setMaxRows(limit + 1);
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData meta = rs.getMetaData();
                    int colCount = meta.getColumnCount();

                    List<String> columns = new ArrayList<>();
                    for (int i = 1; i <= colCount; i++) {
                        // Column labels become row keys, so two columns with the same label
                        // collapse into one map entry, with the later column winning.
                        columns.add(meta.getColumnLabel(i));
                    }

                    List<Map<String, Object>> rows = new ArrayList<>();
                    boolean truncated = false;
                    while (rs.next()) {
                        // With limit 3, the driver returns up to 4 rows; the fourth row reaches
                        // this check with three already collected, sets truncated and is
                        // discarded.
                        if (rows.size() >= limit) {
                            truncated = true;
                            break;
                        }
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= colCount; i++) {
                            row.put(columns.get(i - 1), normalizeResult(rs.getObject(i)));
                        }
                        rows.add(row);
                    }

                    Map<String, Object> out = ok();
                    out.put("columns", columns);
                    out.put("rows", rows);
                    out.put("rowCount", rows.size());
                    out.put("maxRows", limit);
                    out.put("truncated", truncated);
                    return out;
                }
            }
        } catch (Exception ex) {
            return fail(ex);
        }
    }

    /**
     * Loads the IRIS driver class before asking DriverManager, then casts to IRISConnection, the
     * type IRIS.createIRIS takes. Each call returns a fresh connection that the caller must close.
     */
    private IRISConnection openConnection() throws SQLException, ClassNotFoundException {
        Class.forName("com.intersystems.jdbc.IRISDriver");
        return (IRISConnection) DriverManager.getConnection(
                properties.jdbcUrl(),
                properties.getUsername(),
                properties.getPassword()
        );
    }

    /**
     * Non-blank text must be a JSON array; its elements arrive as Jackson's default Java types,
     * such as String, Integer, Double, Boolean, null, or a nested List or Map.
     */
    private Object[] parseArgs(String argsJson) throws Exception {
        if (argsJson == null || argsJson.isBlank()) {
            return new Object[0];
        }
        List<Object> list = objectMapper.readValue(argsJson, new TypeReference<List<Object>>() {});
        return list.toArray(new Object[0]);
    }

    /**
     * Null stays null, and any text Jackson can read as JSON returns its parsed value; everything
     * else is handed back unchanged.
     */
    private Object parseValue(String value) {
        if (value == null) {
            return null;
        }
        try {
            return objectMapper.readValue(value, Object.class);
        } catch (Exception ignored) {
            // Not valid JSON: keep it as a plain string
            return value;
        }
    }

    /**
     * Checks only the first keyword after leading whitespace, case-insensitively: "  Select 1"
     * passes, while "insert ..." throws IllegalArgumentException, which the calling tool turns
     * into a fail map.
     */
    private void ensureReadonlySql(String sql) {
        if (sql == null || sql.isBlank()) {
            throw new IllegalArgumentException("sql must not be empty");
        }
        String trimmed = sql.stripLeading().toLowerCase(Locale.ROOT);
        if (!trimmed.startsWith("select") && !trimmed.startsWith("with")) {
            throw new IllegalArgumentException("Only SELECT/WITH query is allowed");
        }
    }

    /**
     * Strips one leading caret, so "^Foo" and "Foo" both become "Foo" and "^^Foo" becomes "^Foo";
     * null or blank input throws.
     */
    private String normalizeGlobal(String globalName) {
        if (globalName == null || globalName.isBlank()) {
            throw new IllegalArgumentException("globalName must not be empty");
        }
        return globalName.startsWith("^") ? globalName.substring(1) : globalName;
    }

    /**
     * Builds a new array one longer than base with value last and leaves base unchanged, so the
     * listing loop can reuse base on every pass.
     */
    private Object[] append(Object[] base, Object value) {
        Object[] out = new Object[base.length + 1];
        System.arraycopy(base, 0, out, 0, base.length);
        out[base.length] = value;
        return out;
    }

    /**
     * LinkedHashMap keeps ok as the first key, followed by each tool's fields in the order they
     * are put.
     */
    private Map<String, Object> ok() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("ok", true);
        return map;
    }

    /**
     * Reports only the exception message, which may be null; the exception type and stack trace
     * are not included.
     */
    private Map<String, Object> fail(Exception ex) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("ok", false);
        map.put("error", ex.getMessage());
        return map;
    }

    /**
     * Only byte arrays are changed, decoded as UTF-8; every other value, null included, is
     * returned as is.
     */
    private Object normalizeResult(Object value) {
        if (value instanceof byte[] bytes) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return value;
    }
}
