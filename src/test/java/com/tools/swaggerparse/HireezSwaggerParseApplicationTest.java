/*
 * Tests the command-line entry point from outside and inside. The first test launches it in a
 * separate JVM on a small YAML spec and reads back the JSON report, while the other two call run
 * directly with a bad argument count or a missing input file. Each test gets its own temporary
 * directory, so an empty listing or an absent report file shows that nothing was written.
 */
package com.tools.swaggerparse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HireezSwaggerParseApplicationTest {

	/**
	 * /Pets has an uppercase path and a query parameter with no description, while /clean has
	 * summary, tags and a response and nothing else, so only /Pets is expected in the report.
	 */
	private static final String SPEC = """
			openapi: 3.0.1
			info: {title: t, version: "1"}
			paths:
			  /Pets:
			    get:
			      summary: s
			      tags: [t]
			      parameters:
			        - {name: limit, in: query, schema: {type: integer}}
			      responses: {"200": {description: ok}}
			  /clean:
			    get:
			      summary: s
			      tags: [t]
			      responses: {"200": {description: ok}}
			""";

	@TempDir
	Path dir;

	@Test
	void commandWritesReportOfOperationsWithIssues() throws Exception {
		Path spec = Files.writeString(dir.resolve("spec.yaml"), SPEC);
		Path report = dir.resolve("report.json");
		// The child uses the same java executable and classpath as the test run, so the main class
		// resolves exactly as it does here.
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Output goes to a file rather than a pipe, so a chatty child cannot stall on a full pipe
		// buffer while waitFor blocks.
		Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				HireezSwaggerParseApplication.class.getName(), spec.toString(), report.toString())
				.redirectErrorStream(true).redirectOutput(dir.resolve("log.txt").toFile()).start();
		assertEquals(0, process.waitFor());

		JsonNode root = new ObjectMapper().readTree(report.toFile());
		assertFalse(root.has("/clean"));
		JsonNode entry = root.get("/Pets").get(0);
		assertEquals("GET", entry.get("method").asText());
		assertTrue(entry.get("officialErrors").isArray());
		// Index 1 is the parameter issue; /Pets also draws an issue for its uppercase path.
		JsonNode issue = entry.get("message").get(1);
		assertEquals("Error", issue.get("level").asText());
		// The trailing space is part of the parameter message and must match exactly.
		assertEquals("Description is missing ", issue.get("message").asText());
		assertEquals("limit", issue.get("name").asText());
	}

	@Test
	void wrongArgumentCountPrintsUsageAndWritesNothing() throws IOException {
		// The real stream is restored in finally so that later tests print normally even if run
		// throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			new HireezSwaggerParseApplication().run(dir.resolve("report.json").toString());
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().startsWith("Usage: java -jar example-swagger-parse.jar"));
		assertEquals(0, dir.toFile().list().length);
	}

	@Test
	void unreadableInputThrowsAndWritesNothing() {
		File report = dir.resolve("report.json").toFile();
		// A missing input file must fail with IOException before any report file is created.
		assertThrows(IOException.class, () -> new HireezSwaggerParseApplication()
				.run(dir.resolve("missing.yaml").toString(), report.toString()));
		assertFalse(report.exists());
	}
}
