package com.tools.swaggerparse.tools;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.parser.OpenAPIV3Parser;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Static checks over an OpenAPI 3 document. Each reported issue is tied to a path and an HTTP
 * method.
 */
public class ApiParseTools {

    /**
     *  In this method, we will check the swagger file and return the non-compliant API endpoints
     * @param swaggerContent: the content of the swagger file
     * @param msgType: 1 to record only operations with issues, any other value to record every operation
     * @return the issues of each non-compliant path, keyed by path
     * @throws IllegalArgumentException with the parser messages when the content has no readable paths
     */
    public static Map<String, List<Map<String,Object>>> nonCompliantEndpoints(String swaggerContent,Integer msgType) {
        // parse the Swagger content
        SwaggerParseResult result = new OpenAPIV3Parser().readContents(swaggerContent, null, null);
        // Parser messages cover the whole document. Each operation later takes the ones whose text
        // mentions it.
        List<String> officialErrors = result.getMessages();
        OpenAPI openAPI = result.getOpenAPI();
        if (openAPI == null || openAPI.getPaths() == null) {
            throw new IllegalArgumentException("No paths to check: " + officialErrors);
        }

        // Map to hold non-compliant endpoints and their issues
        Map<String, List<Map<String,Object>>> nonCompliantEndpoints = new HashMap<>();

        // Iterate over all paths
        for (Map.Entry<String, PathItem> entry : openAPI.getPaths().entrySet()) {
            String path = entry.getKey();
            PathItem pathItem = entry.getValue();

            // List to hold issues for the current path
            List<Map<String,Object>> methodIssuesList = new ArrayList<>();

            // Check each operation for issues and add them to methodIssuesList
            checkOperationIssues(pathItem.getGet(), "GET", path, methodIssuesList, openAPI,officialErrors,msgType);
            // Together with GET above, only these five methods are checked, so HEAD, OPTIONS and
            // TRACE operations never appear.
            checkOperationIssues(pathItem.getPost(), "POST", path, methodIssuesList, openAPI,officialErrors,msgType);
            checkOperationIssues(pathItem.getPut(), "PUT", path, methodIssuesList, openAPI,officialErrors,msgType);
            checkOperationIssues(pathItem.getDelete(), "DELETE", path, methodIssuesList, openAPI,officialErrors,msgType);
            checkOperationIssues(pathItem.getPatch(), "PATCH", path, methodIssuesList, openAPI,officialErrors,msgType);

            // If there are any issues, add the path to nonCompliantEndpoints
            if (!methodIssuesList.isEmpty()) {
                // Drops entries whose two lists are both empty. With a msgType other than 1 every
                // operation is recorded, so this filter makes the result match msgType 1.
                List<Map<String,Object>> filteredMethodIssuesList = new ArrayList<>();
                for (Map<String, Object> map : methodIssuesList) {
                    if (map.containsKey("message") && map.containsKey("officialErrors")) {
                        List<?> messageList = (List<?>) map.get("message");
                        List<?> officialErrorsList = (List<?>) map.get("officialErrors");
                        if (messageList.size() == 0 && officialErrorsList.size() == 0) {
                            continue;
                        }
                        filteredMethodIssuesList.add(map);
                    }
                }

                // Add the path to nonCompliantEndpoints if there are any issues
                if (filteredMethodIssuesList.size() > 0) {
                    // Paths with no remaining entries are left out. The HashMap gives no order for
                    // the paths.
                    nonCompliantEndpoints.put(path, filteredMethodIssuesList);
                }
            }
        }

        return nonCompliantEndpoints;
    }

    // Helper methods to check for issues in various parts of the Swagger API definition
    private static void checkOperationIssues(Operation operation,
                                             String methodType,
                                             String path,
                                             List<Map<String,Object>> methodIssuesList,
                                             OpenAPI openAPI,
                                             List<String> officialErrors,
                                             Integer msgType) {
        // A null operation is a method the path does not define, and nothing is recorded for it.
        if (operation != null) {
            List<ApiErrorEntity> pathIssues = new ArrayList<>();
            List<String> operationErrors = new ArrayList<>();
            // Schemas being checked further up, so that a schema referring to itself ends the walk
            Set<Schema<?>> visiting = Collections.newSetFromMap(new IdentityHashMap<>());

            // Rule 1: Check deprecated tag
            if (operation.getDeprecated() != null && operation.getDeprecated()) {
                // Returns before anything is recorded, so deprecated operations never appear, not
                // even with parser messages, whatever msgType is.
                return; // Skip deprecated operations
            }

            // Rule 2: Check if path contains uppercase letters
            if (path.matches(".*[A-Z].*")) {
                // Any uppercase letter inside braces suppresses the warning for the whole path:
                // "/Users/{userId}" gets none, while "/Users/{id}" gets one.
                if (!path.matches(".*\\{[^}]*[A-Z]+[^}]*}.*")) { // Skip paths with uppercase letters inside curly braces
                    pathIssues.add(new ApiErrorEntity("Warning", "Path contains uppercase letters"));
                }
            }

            // Rule 3: Check if summary is missing
            if (StringUtils.isEmpty(operation.getSummary())) {
                // Null and empty count as missing, but a whitespace-only summary passes.
                pathIssues.add(new ApiErrorEntity("Error", "Summary is missing in API"));
            }

            // Rule 4: Check if tags are missing
            if (operation.getTags() == null || operation.getTags().isEmpty()) {
                pathIssues.add(new ApiErrorEntity("Error", "Tags is missing in API"));
            }

            // Rule 5: Look at response codes (not reported)
            ApiResponses apiResponses = operation.getResponses();
            if (apiResponses != null) {
                boolean has200 = false;
                boolean hasNot200 = false;
                for (Map.Entry<String, ApiResponse> responseEntry : apiResponses.entrySet()) {
                    String responseCode = responseEntry.getKey();
                    if ("200".equals(responseCode)) {
                        has200 = true;
                    } else {
                        hasNot200 = true;
                    }
                }
            }

            // Rule 6: Check parameters
            List<Parameter> parameters = operation.getParameters();
            if (parameters != null) {
                for (Parameter parameter : parameters) {
                    // A description on the parameter or on its array items clears it.
                    boolean descriptionMissing = true;
                    if (StringUtils.isNotEmpty(parameter.getDescription())) {
                        descriptionMissing = false;
                    }
                    if (parameter.getSchema() != null) {
                        Schema<?> schema = parameter.getSchema();
                        String ref = schema.get$ref();
                        Schema<?> refSchema = null;
                        if (StringUtils.isNotEmpty(ref)) {
                            refSchema = resolveRef(ref, openAPI);
                            if (refSchema != null) {
                                // Only the resolved target's contents are checked, under the
                                // parameter name. An unresolved $ref adds nothing here.
                                checkSchema(refSchema, openAPI, path, pathIssues, parameter.getName(), visiting);
                            }
                        }

                        // A resolved $ref stands in for the type, so only a schema with neither a
                        // resolvable $ref nor a type is flagged.
                        if (refSchema == null && StringUtils.isEmpty(schema.getType())) {
                            pathIssues.add(new ApiErrorEntity("Error", "Type is missing", parameter.getName()));
                        } else if ("array".equals(schema.getType())) {
                            if (schema.getItems() == null) {
                                pathIssues.add(new ApiErrorEntity("Error", "Items is missing", parameter.getName()));
                            } else {
                                Schema<?> items = schema.getItems();
                                if (StringUtils.isNotEmpty(items.getDescription())) {
                                    descriptionMissing = false;
                                }
                                if (items.getType() == null || items.getType().isEmpty()) {
                                    pathIssues.add(new ApiErrorEntity("Error", "Type is missing", parameter.getName()));
                                }
                            }
                        }
                    }
                    if (descriptionMissing) {
                        pathIssues.add(new ApiErrorEntity("Error", "Description is missing ", parameter.getName()));
                    }
                }
            }

            // Rule 7: Check request body schema
            if (operation.getRequestBody() != null && operation.getRequestBody().getContent() != null) {
                Content content = operation.getRequestBody().getContent();
                for (Map.Entry<String, MediaType> contentEntry : content.entrySet()) {
                    MediaType mediaType = contentEntry.getValue();
                    if (mediaType.getSchema() != null) {
                        // Each media type is checked on its own, so a schema shared by JSON and
                        // XML bodies reports its issues once per media type.
                        checkSchema(mediaType.getSchema(), openAPI, path, pathIssues, null, visiting);
                    }
                }
            }

            // Collect the parser messages that refer to this operation
            String operationId = operation.getOperationId();
            // Operations without an operationId receive no parser messages, even ones that name
            // their path.
            if (operationId != null) {
                for (String error : officialErrors) {
                    StringBuffer errorPath = new StringBuffer();
                    errorPath.append("'").append(path).append("'(").append(methodType.toLowerCase()).append(")");
                    // These are plain substring matches. "GET" alone matches any message
                    // containing it, so one message can attach to many operations. For path /pets
                    // and POST, the path form is "'/pets'(post)".
                    if (error.contains(operationId) ||
                            error.contains(methodType) ||
                            error.contains(errorPath.toString())) {
                        operationErrors.add(error);
                    }
                } // end for loop of getMessages
            } // end if operationId is not null

            // The three keys here are the ones nonCompliantEndpoints reads when filtering.
            // Renaming "message" or "officialErrors" silently drops every entry.
            if (msgType == 1) {
                if (!pathIssues.isEmpty() || !operationErrors.isEmpty()) {
                    // Add the issues to methodIssuesList
                    Map<String, Object> methodIssues = new HashMap<>();
                    methodIssues.put("method", methodType);
                    methodIssues.put("message", pathIssues);
                    methodIssues.put("officialErrors", operationErrors);
                    methodIssuesList.add(methodIssues);
                }
            } else {
                // Add the issues to methodIssuesList
                Map<String, Object> methodIssues = new HashMap<>();
                methodIssues.put("method", methodType);
                methodIssues.put("message", pathIssues);
                methodIssues.put("officialErrors", operationErrors);
                methodIssuesList.add(methodIssues);
            }

        }
    }

    private static void checkSchema(Schema<?> schema, OpenAPI openAPI, String path, List<ApiErrorEntity> pathIssues, String name,
                                    Set<Schema<?>> visiting) {
        if (!visiting.add(schema)) {
            return;
        }
        // Only the first matching branch runs, in this order: $ref, properties, enum, bare object.
        // A schema with both properties and enum never gets the enum type check.
        if (schema.get$ref() != null) {
            Schema<?> refSchema = resolveRef(schema.get$ref(), openAPI);
            if (refSchema != null) {
                checkSchema(refSchema, openAPI, path, pathIssues, name, visiting);
            }
        } else if (schema.getProperties() != null) {
            // An explicitly empty properties map is reported, and the loop below then does
            // nothing.
            if (schema.getProperties().size() == 0) {
                pathIssues.add(new ApiErrorEntity("Error", "Properties is missing", name));
            }

            for (Map.Entry<String, Schema> propertyEntry : schema.getProperties().entrySet()) {
                String propertyName = propertyEntry.getKey();
                Schema<?> propertySchema = propertyEntry.getValue();

                // Check for references in properties
                if (propertySchema.get$ref() != null) {
                    // For a $ref property, its own description and type are not checked. Issues
                    // from the target are reported under the property name.
                    Schema<?> refPropertySchema = resolveRef(propertySchema.get$ref(), openAPI);
                    if (refPropertySchema != null) {
                        checkSchema(refPropertySchema, openAPI, path, pathIssues, propertyName, visiting);
                    }
                } else {
                    if (StringUtils.isEmpty(propertySchema.getDescription())) {
                        pathIssues.add(new ApiErrorEntity("Error", "Description is missing", propertyName));
                    }

                    if (StringUtils.isEmpty(propertySchema.getType())) {
                        pathIssues.add(new ApiErrorEntity("Error", "Type is missing", propertyName));
                    }

                    // Recursive check for nested properties
                    if (propertySchema.getProperties() != null) {
                        // Issues found inside carry the inner property names, with no outer name
                        // as prefix.
                        checkSchema(propertySchema, openAPI, path, pathIssues, propertyName, visiting);
                    }

                    if (propertySchema.getProperties() == null &&
                            propertySchema.getType() != null &&
                            propertySchema.getType().equals("object")
                    ) {
                        pathIssues.add(new ApiErrorEntity("Error", "Properties is missing", propertyName));
                    }

                    if ("array".equals(propertySchema.getType())) {
                        if (propertySchema.getItems() != null) {
                            // Items go through checkSchema, so a $ref item is resolved, while
                            // inline primitive items add no issue.
                            checkSchema(propertySchema.getItems(), openAPI, path, pathIssues, propertyName, visiting);
                        }
                    }
                }
            }
        } else if (schema.getEnum() != null) {
            if (StringUtils.isEmpty(schema.getType())) {
                pathIssues.add(new ApiErrorEntity("Error", "Type is missing", name));
            }
        } else if (schema.getType() != null && schema.getType().equals("object")
                && schema.getProperties() == null) {
            pathIssues.add(new ApiErrorEntity("Error", "Properties is missing", name));
        }
        visiting.remove(schema);
    }


    /**
     * Only the "#/components/schemas/" prefix is stripped, so "#/components/schemas/Pet" looks up
     * "Pet". Any other reference form is used unchanged as the key, and a missing key, like a
     * document without components or schemas, returns null, which callers skip.
     */
    private static Schema<?> resolveRef(String ref, OpenAPI openAPI) {
        // Resolve the reference to the actual schema
        String refKey = ref.replace("#/components/schemas/", "");
        if (openAPI.getComponents() == null || openAPI.getComponents().getSchemas() == null) {
            return null;
        }
        return openAPI.getComponents().getSchemas().get(refKey);
    }
}
