/*
 * Starts the whole server on a random port, connects one MCP client over SSE for all the tests,
 * and drives each tool through real tool calls, checking the JSON that each call returns. The
 * tests share the server's global and SQL state, so each test writes under its own global name.
 * The call helper packs the arguments, sends the request and parses the first text reply as a JSON
 * map, and every success and error case goes through it.
 */
package com.lormevia.mcp.iris.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class IrisNativeToolsTest {

    @LocalServerPort
    private int port;

    private McpSyncClient client;

    @BeforeAll
    void connect() {
        client = McpClient.sync(HttpClientSseClientTransport.builder("http://localhost:" + port).build()).build();
        // Runs the MCP initialize handshake once, before any test sends a request.
        client.initialize();
    }

    @AfterAll
    void disconnect() {
        client.closeGracefully();
    }

    /**
     * keyValues alternates names and values, so ("max", 2) becomes {max=2}; an odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private Map<?, ?> call(String tool, Object... keyValues) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            arguments.put((String) keyValues[i], keyValues[i + 1]);
        }
        McpSchema.CallToolResult result = client.callTool(new McpSchema.CallToolRequest(tool, arguments));
        // Takes only the first content item and treats it as text holding a JSON object; results
        // and refusals such as {ok=false, error=...} parse the same way.
        return new ObjectMapper().readValue(((McpSchema.TextContent) result.content().get(0)).text(), Map.class);
    }

    @Test
    void listsAllSixTools() {
        // Sorting the names makes the check independent of the order in which the server lists its
        // tools.
        assertEquals(List.of("iris_class_method", "iris_global_defined", "iris_global_get", "iris_global_list",
                        "iris_global_set", "iris_sql_query"),
                client.listTools().tools().stream().map(McpSchema.Tool::name).sorted().toList());
    }

    @Test
    void globalSetThenGetParsesJsonAndKeepsPlainText() throws Exception {
        // The writes and reads below mix the spellings with and without the caret, so the test
        // expects "^SetGet" and "SetGet" to name one global, which is reported back without the
        // caret.
        call("iris_global_set", "globalName", "^SetGet", "subscriptsJson", "[\"a\",1]", "value", "{\"n\":1}");
        call("iris_global_set", "globalName", "SetGet", "subscriptsJson", "[\"a\",2]", "value", "not json");
        Map<?, ?> got = call("iris_global_get", "globalName", "SetGet", "subscriptsJson", "[\"a\",1]");
        // A value that parses as JSON comes back as the parsed object, here {n=1}, while "not
        // json" comes back as the same string.
        assertEquals(Map.of("n", 1), got.get("value"));
        assertEquals("SetGet", got.get("global"));
        assertEquals("not json", call("iris_global_get", "globalName", "^SetGet",
                "subscriptsJson", "[\"a\",2]").get("value"));
    }

    @Test
    void globalDefinedTellsChildrenFromValue() throws Exception {
        call("iris_global_set", "globalName", "Defined", "subscriptsJson", "[\"a\",1]", "value", "x");
        // Only ("a",1) was set, so ("a") has children but no value and gives 10, ("a",1) has a
        // value and no children and gives 1, and ("b") does not exist and gives 0.
        assertEquals(10, call("iris_global_defined", "globalName", "Defined", "subscriptsJson", "[\"a\"]")
                .get("defined"));
        assertEquals(1, call("iris_global_defined", "globalName", "Defined", "subscriptsJson", "[\"a\",1]")
                .get("defined"));
        assertEquals(0, call("iris_global_defined", "globalName", "Defined", "subscriptsJson", "[\"b\"]")
                .get("defined"));
    }

    @Test
    void globalListGivesChildrenInOrderUpToMax() throws Exception {
        // Writing 3, 2, 1 in that order shows that the listing follows subscript order, not
        // insertion order.
        for (int i = 3; i >= 1; i--) {
            call("iris_global_set", "globalName", "List", "subscriptsJson", "[\"a\"," + i + "]", "value", "x");
        }
        assertEquals(List.of(1, 2, 3), call("iris_global_list", "globalName", "List", "subscriptsJson", "[\"a\"]")
                .get("children"));
        Map<?, ?> cut = call("iris_global_list", "globalName", "List", "subscriptsJson", "[\"a\"]", "max", 2);
        assertEquals(List.of(1, 2), cut.get("children"));
        // A max of 0 is not taken as zero: the tool reports its fallback of 100 in the max field.
        // Leaving out subscriptsJson lists the top level of the global.
        assertEquals(100, call("iris_global_list", "globalName", "List", "max", 0).get("max"));
    }

    @Test
    void classMethodRunsWithJsonArgs() throws Exception {
        // With the stub IRIS class, the class name is a Java class and the method runs by
        // reflection; among the Math.max overloads only the int one takes both Integer arguments
        // exactly, which gives 9.
        assertEquals(9, call("iris_class_method", "className", "java.lang.Math", "methodName", "max",
                "argsJson", "[3,9]").get("result"));
    }

    @Test
    void sqlQueryFlagsTruncationPastMaxRows() throws Exception {
        String sql = "WITH t(n) AS (VALUES 1,2,3) SELECT n FROM t";
        // maxRows 2 on three rows returns the first two and sets truncated; the column key is N
        // because H2 upper-cases the unquoted name n.
        Map<?, ?> cut = call("iris_sql_query", "sql", sql, "maxRows", 2);
        assertEquals(List.of(Map.of("N", 1), Map.of("N", 2)), cut.get("rows"));
        assertEquals(true, cut.get("truncated"));
        // maxRows 0 falls back to 200, so all three rows come back and truncated stays false.
        Map<?, ?> all = call("iris_sql_query", "sql", sql, "maxRows", 0);
        assertEquals(3, all.get("rowCount"));
        assertEquals(200, all.get("maxRows"));
        assertEquals(false, all.get("truncated"));
    }

    @Test
    void badInputIsRefused() throws Exception {
        // Refusals come back as an ok=false map with a message rather than as a failed call, so
        // the call helper parses them like any other result.
        assertEquals(Map.of("ok", false, "error", "Only SELECT/WITH query is allowed"),
                call("iris_sql_query", "sql", "DELETE FROM t"));
        assertEquals(Map.of("ok", false, "error", "sql must not be empty"), call("iris_sql_query", "sql", " "));
        assertEquals(Map.of("ok", false, "error", "globalName must not be empty"),
                call("iris_global_get", "globalName", ""));
        // Both an unclosed JSON array and an object where an argument array is expected are
        // refused; only ok is checked, not the message.
        assertEquals(false, call("iris_global_get", "globalName", "X", "subscriptsJson", "[").get("ok"));
        assertEquals(false, call("iris_class_method", "className", "java.lang.Math", "methodName", "max",
                "argsJson", "{}").get("ok"));
    }
}
