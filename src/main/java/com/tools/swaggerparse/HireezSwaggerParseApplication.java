package com.tools.swaggerparse;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tools.swaggerparse.tools.ApiParseTools;
import com.tools.swaggerparse.tools.FileUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class HireezSwaggerParseApplication implements CommandLineRunner {

	public static void main(String[] args) {
		SpringApplication.run(HireezSwaggerParseApplication.class, args);
	}

	@Override
	public void run(String... args) throws IOException {
		// Check if the correct number of arguments is provided
		if (args.length != 2) {
			// A wrong argument count prints the usage line and returns without writing any output
			// file.
			System.out.println("Usage: java -jar example-swagger-parse.jar <path-to-swagger.json> <output-file-path>");
			return;
		}

		// Get the file paths from command line arguments
		String swaggerFilePath = args[0];
		String outputFilePath = args[1];

		// Read the content of the Swagger JSON file
		String content = FileUtil.readFileContent(swaggerFilePath);

		// Parse the Swagger content and collect non-compliant endpoints
		Map<String, List<Map<String, Object>>> nonCompliantEndpoints = ApiParseTools.nonCompliantEndpoints(content,2);

		// Serialize non-compliant endpoints as pretty JSON
		try {
			// The 2 above records every operation, but the parser tools then drop operations with
			// no issues, so the output still lists only operations that have some.
			ObjectMapper mapper = new ObjectMapper();
			String jsonOutput = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(nonCompliantEndpoints);

			// write to output file path
			try (FileWriter fileWriter = new FileWriter(new File(outputFilePath))) {
				fileWriter.write(jsonOutput);
			}

		} catch (Exception e) {
			// Serialization or write failures are printed, and the process exits with status 1. A
			// read failure above propagates instead.
			e.printStackTrace();
			System.exit(1);
		}

		// Exit the application
		System.exit(0);

	}
}
