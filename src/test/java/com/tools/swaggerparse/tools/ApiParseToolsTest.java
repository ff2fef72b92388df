/*
 * Tests nonCompliantEndpoints on YAML strings built from a shared header plus generated
 * operations. Each result map is turned into a JSON tree, and issues flattens the first entry
 * reported for a path into "name: message" strings. Each test covers one rule group: path case,
 * summary and tags, parameter schemas, request body schemas, and parser messages with a missing
 * paths section.
 */
package com.tools.swaggerparse.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ApiParseToolsTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The header ends at paths:, so each op block is indented two spaces to sit under it.
     */
    private static final String HEAD = """
            openapi: 3.0.1
            info: {title: t, version: "1"}
            paths:
            """;

    /** An operation with summary, tags and a response, so that only what a test adds is reported. */
    private static String op(String path, String extra) {
        // extra is appended verbatim, so callers indent it themselves: six spaces for more fields
        // of the get, four for another method on the same path, and none for top-level components.
        return "  " + path + ":\n    get:\n      summary: s\n      tags: [t]\n"
                + "      responses: {\"200\": {description: ok}}\n" + extra;
    }

    /** The issues of the one operation reported for a path, as "name: message", or null when the path is not reported. */
    private static List<String> issues(String spec, String path) {
        // Message type 2 is used throughout; the first test shows it gives the same result as type
        // 1.
        JsonNode entries = JSON.valueToTree(ApiParseTools.nonCompliantEndpoints(spec, 2)).get(path);
        // A path that has no issues is absent from the map entirely.
        if (entries == null) {
            return null;
        }
        List<String> issues = new ArrayList<>();
        // Operation-level issues have a null name, which asText renders as the text null, hence
        // expectations such as "null: Summary is missing in API".
        entries.get(0).get("message").forEach(m -> issues.add(m.get("name").asText() + ": " + m.get("message").asText()));
        return issues;
    }

    @Test
    void publicCallGivesTheSameResultForBothMessageTypes() {
        // Both operations are otherwise complete, so /Faulty is reported only for its uppercase
        // path.
        String spec = HEAD + op("/clean", "") + op("/Faulty", "");
        JsonNode onlyIssues = JSON.valueToTree(ApiParseTools.nonCompliantEndpoints(spec, 1));
        assertEquals(1, onlyIssues.size());
        assertTrue(onlyIssues.has("/Faulty"));
        // The whole trees are compared, so both message types must agree on keys, order and every
        // field.
        assertEquals(onlyIssues, JSON.valueToTree(ApiParseTools.nonCompliantEndpoints(spec, 2)));
    }

    @Test
    void pathCase() {
        // Only /Users/{id} is expected to be reported; /Users/{userId}, which has the same
        // uppercase segment, and /users are expected to pass.
        String spec = HEAD + op("/Users/{id}", "") + op("/Users/{userId}", "") + op("/users", "");
        assertEquals(List.of("null: Path contains uppercase letters"), issues(spec, "/Users/{id}"));
        assertEquals(null, issues(spec, "/Users/{userId}"));
        assertEquals(null, issues(spec, "/users"));
    }

    @Test
    void summaryAndTagsMissingAndDeprecatedSkipped() {
        // The closing quotes sit two columns left of the content, so every line keeps two leading
        // spaces and nests under paths:.
        String spec = HEAD + """
                  /none:
                    get:
                      responses: {"200": {description: ok}}
                  /empty:
                    get:
                      summary: ""
                      tags: []
                      responses: {"200": {description: ok}}
                  /old:
                    get:
                      deprecated: true
                      responses: {"200": {description: ok}}
                """;
        // An empty summary and an empty tag list count the same as missing ones.
        List<String> expected = List.of("null: Summary is missing in API", "null: Tags is missing in API");
        assertEquals(expected, issues(spec, "/none"));
        assertEquals(expected, issues(spec, "/empty"));
        // The deprecated operation lacks summary and tags too, yet it is not reported at all.
        assertEquals(null, issues(spec, "/old"));
    }

    @Test
    void parameters() {
        // Each parameter exercises one rule; itemDescription has a description only on its items
        // and is absent from the expected list.
        String spec = HEAD + op("/p", """
                      parameters:
                        - {name: noType, in: query, description: d, schema: {format: x}}
                        - {name: noItems, in: query, description: d, schema: {type: array}}
                        - {name: untypedItems, in: query, description: d, schema: {type: array, items: {format: x}}}
                        - {name: itemDescription, in: query, schema: {type: array, items: {type: string, description: d}}}
                        - {name: noDescription, in: query, schema: {type: string}}
                        - {name: filter, in: query, description: d, schema: {$ref: "#/components/schemas/Filter"}}
                components:
                  schemas:
                    Filter: {type: object}
                """);
        // Issues come out in parameter declaration order, and the parameter description message
        // carries a trailing space.
        assertEquals(List.of("noType: Type is missing", "noItems: Items is missing", "untypedItems: Type is missing",
                "noDescription: Description is missing ", "filter: Properties is missing"), issues(spec, "/p"));
        // Here the $ref cannot be resolved because there are no components, and the parameter is
        // reported as untyped instead of lacking properties.
        String noComponents = HEAD + op("/q", "      parameters: [{name: f, in: query, description: d, schema: {$ref: F}}]\n");
        assertEquals(List.of("f: Type is missing"), issues(noComponents, "/q"));
    }

    @Test
    void requestBodySchemas() {
        // The extra text adds a post to /b beside the clean get, with one JSON schema given by
        // $ref and one inline XML object schema whose properties map is empty.
        String spec = HEAD + op("/b", """
                    post:
                      summary: s
                      tags: [t]
                      requestBody:
                        content:
                          application/json:
                            schema: {$ref: "#/components/schemas/Body"}
                          application/xml:
                            schema: {type: object, properties: {}}
                      responses: {"200": {description: ok}}
                components:
                  schemas:
                    Body:
                      type: object
                      properties:
                        bare: {format: x}
                        outer: {type: object, description: d, properties: {inner: {type: string}}}
                        loose: {type: object, description: d}
                        pet: {$ref: "#/components/schemas/Pet"}
                        pets: {type: array, description: d, items: {$ref: "#/components/schemas/Tag"}}
                        parent: {$ref: "#/components/schemas/Body"}
                    Pet:
                      type: object
                      properties:
                        age: {description: d}
                    Tag:
                      type: object
                      properties:
                        label: {description: d}
                """);
        // pet and parent are $ref properties with no description and draw no issue of their own;
        // parent points back to Body and adds nothing further. Issues from the referenced Pet and
        // Tag follow Body's own properties, and the XML schema's issue comes last.
        assertEquals(List.of("bare: Description is missing", "bare: Type is missing", "inner: Description is missing",
                "loose: Properties is missing", "age: Type is missing", "label: Type is missing",
                "null: Properties is missing"), issues(spec, "/b"));
    }

    @Test
    void parserMessagesAttachOnlyToOperationsWithAnOperationId() {
        // foo is an unknown field that makes the parser emit a message; only /pets has an
        // operationId.
        String spec = HEAD + op("/pets", "      operationId: listPets\n      foo: bar\n") + op("/cats", "      foo: bar\n");
        Map<String, List<Map<String, Object>>> result = ApiParseTools.nonCompliantEndpoints(spec, 2);
        // officialErrors holds the parser's message text unchanged.
        assertEquals(List.of("attribute paths.'/pets'(get).foo is unexpected"), result.get("/pets").get(0).get("officialErrors"));
        assertFalse(result.containsKey("/cats"));
        // /pets is reported with an empty message list, so a parser message alone is enough to
        // report an operation.
        assertTrue(((List<?>) result.get("/pets").get(0).get("message")).isEmpty());
        String noPaths = "openapi: 3.0.1\ninfo: {title: t, version: \"1\"}\n";
        // A spec without paths is rejected, and the parser's messages are appended to the
        // exception text.
        assertEquals("No paths to check: [attribute paths is missing]",
                assertThrows(IllegalArgumentException.class, () -> ApiParseTools.nonCompliantEndpoints(noPaths, 2)).getMessage());
    }
}
