package com.ibm.sifs.services.common.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.github.fge.jsonschema.main.JsonValidator;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JSON validation based on the json-schema-validator library.
 */
public class JSONSchemaValidator {

  private static final String CLASS_NAME = JSONSchemaValidator.class.getName();
  private static final Logger LOG = Logger.getLogger(CLASS_NAME);

  /**
   * JSON Validator initialization
   */
  private static final JsonValidator validator = JsonSchemaFactory
			.byDefault().getValidator();

  /**
   * Private constructor
   */
	private JSONSchemaValidator() {

	}

  /**
   * Validates a JSON document against a JSON schema.
   * @param jsonSchemaStr - JSON schema in String format
   * @param jsonToBeValidateStr - JSON to be validated in String format
   * @throws SIException - thrown when the JSON does not match the schema
   * @throws IOException - thrown while processing the validation 
   * @throws ProcessingException - thrown while processing the validation
   */
  public static void validate(String jsonSchemaStr,
      String jsonToBeValidateStr) throws SIException, IOException, ProcessingException {

    LOG.entering(CLASS_NAME, "validate");
		// The first message is prefixed "- " and later ones "\r- ". Two messages give " JSON
		// validation failed: \n- m1\r- m2".
		String delimeter = "- ";
		try {
      final JsonNode jsonSchema = JsonLoader.fromString(jsonSchemaStr); // schema
      final JsonNode jsonToBeValidate = JsonLoader.fromString(jsonToBeValidateStr); // JSON to be validated

      final ProcessingReport report = validator.validate(jsonSchema, jsonToBeValidate); // validate

			// Success returns normally. Any failure throws a single SIException that carries every
			// message.
			if (!report.isSuccess()) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" JSON validation failed: ").append("\n");

				List<ProcessingMessage> messages = Lists.newArrayList(report);

				for (ProcessingMessage processingMessage : messages) {

          stringBuilder.append(delimeter);
          stringBuilder.append(processingMessage.toString());
					delimeter = "\r- ";

        }

        throw new SIException(stringBuilder.toString());

      }

    } catch (IOException | ProcessingException e) {

      LOG.log(Level.SEVERE, e.getMessage(), e);

      throw e;

    }

  }

}
