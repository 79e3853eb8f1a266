/*
 * Defines the fixed catalogue of auditable service actions; each constant bundles a severity
 * Level, a functional Type, an operation Subtype and a human-readable description. The three
 * nested enums each map their constants to int codes through a constructor and a package-private
 * getter. Each outer constant passes its four values to the private constructor when the enum
 * class is initialized, and the public getters then return them unchanged. The constant list has
 * no behaviour of its own, so adding an auditable action means adding one constant with its four
 * arguments.
 */
package com.ibm.sifs.services.common.audit;

/*
 * Class Name 	: 	SIAuditParams 
 * Purpose		:	Define audit level, type, subtype 
 */

public enum SIAuditParams {
	// global settings
	INVALID_ACTION(Level.CONFIG, Type.NA, Subtype.NA,"An invalid audtiAction was configured"),
	// Alert controller
	GET_ALERT_BY_ID(Level.INFO, Type.ALERT, Subtype.READ,"Get Alert by Id"),
	/**
	 * The constant's name and its Subtype are chosen separately: the HTTP-style prefix of the name
	 * does not decide the Subtype, so code that needs the kind of operation must read getSubtype()
	 * rather than parse name().
	 */
	PUT_UPDATE_ALERT_STATUS(Level.INFO, Type.ALERT, Subtype.UPDATE,"Update Alert Status"),
	GET_TOP_ALERTS(Level.INFO, Type.ALERT, Subtype.READ,"Get Top Alerts"),
	GET_ALERT_TYPES(Level.INFO, Type.ALERT, Subtype.READ,"Get Alert Types"),
	GET_PRINT_PRIVIEW(Level.INFO, Type.ALERT, Subtype.READ,"Get Print Preview"),
	/**
	 * An example of prefix and Subtype differing: POST_UPDATE_ALERT is a POST whose name says
	 * update, yet it carries Subtype.CREATE, while PUT_UPDATE_ALERT_STATUS above carries
	 * Subtype.UPDATE.
	 */
	POST_UPDATE_ALERT(Level.INFO, Type.ALERT, Subtype.CREATE,"Update Alert"),
	POST_CREATE_EVIDENCE(Level.INFO, Type.ALERT, Subtype.CREATE,"Create Evidence"),
	POST_CREATE_ALERT(Level.INFO, Type.ALERT, Subtype.CREATE,"Create Alert"),
	GET_COMMUNICATION_EVIDENCE(Level.INFO, Type.ALERT, Subtype.READ,"Get Communication Evidence"),
	GET_NETWORK_DETAILS(Level.INFO, Type.ALERT, Subtype.READ,"Get Network Details"),
	GET_ALL_FEATURE_TAGS(Level.INFO, Type.ALERT, Subtype.READ,"Get All Feature Tags"),
	PUT_UPDATE_ALERT_ACTION(Level.INFO, Type.ALERT, Subtype.UPDATE,"Update Alert Action"),
	PUT_UPDATE_COMMUNICATION_TAGS(Level.INFO, Type.ALERT, Subtype.UPDATE,"Update Communication Tags"),
	GET_ALL_ENTITY_TYPES(Level.INFO, Type.ALERT, Subtype.READ,"Get All Feature Tags"),
	GET_ALL_RISK_ENTITY_DETAILS(Level.INFO, Type.ALERT, Subtype.READ,"Get All Risk Entity Details"),
	GET_INVOLVED_EMPLOYEES_FOR_ALERT(Level.INFO, Type.ALERT, Subtype.READ,"Get Involved Employees for Alert"),
	// Party controller
	GET_PARTY_ANOMALY_DETAILS(Level.INFO, Type.PARTY, Subtype.READ,"Get party anomaly details"),
	GET_PARTY_PROFILE_DETAILS(Level.INFO, Type.PARTY, Subtype.READ,"Get party profile details"),
	GET_TOP_PARTIES_DETAILS(Level.INFO, Type.PARTY, Subtype.READ,"Get top parties details"),
	GET_EVIDENCE_DETAILS(Level.INFO, Type.PARTY, Subtype.READ,"Get evidence details"),
	GET_BEHAVIOUR_PROFILE_DETAILS(Level.INFO, Type.PARTY, Subtype.READ,"Get behaviour profile details"),
	GET_PARTY_SUMMARY_DETAILS(Level.INFO, Type.PARTY, Subtype.READ,"Get party summary details"),
	GET_PARTY_ID_FOR_EMPLOYEE_ID(Level.INFO, Type.PARTY, Subtype.READ,"Get party id for employee id"),
	GET_PARTY_ID_FOR_A_GIVEN_PARTY_ATTRIBUTE_VALUE(Level.INFO, Type.PARTY, Subtype.READ,"Get party id for a given party attribute value"),
	// Trade Controller
	GET_TRADE_CHART_DETAILS(Level.INFO, Type.TRADE, Subtype.READ,"Get trade chart details"),
	GET_TRADE_REPORT_DETAILS(Level.INFO, Type.TRADE, Subtype.READ,"Get trade report details"),
	// Solr Search API
	GET_SEARCH_INDEXED_OBJECTS(Level.INFO, Type.SEARCH_API, Subtype.READ,"Get Search Objects"),
	/**
	 * Constants are grouped by the controller named in the comment above each block, but the
	 * grouping is only textual; the Type argument alone records the group, and one Type may appear
	 * under several headings.
	 */
	POST_INDEX_ECOMM_AND_ALERT_DOCUMENTS(Level.INFO, Type.SEARCH_API, Subtype.CREATE,"Index Ecomm and Alert Documents"),
	// Comm Edit controller
	POST_CREATE_REVIEW_LOCK_ON_A_VOICE_COMMUNICATION(Level.INFO, Type.COMM_EDIT, Subtype.CREATE,"Create review lock on a voice communication"),
	POST_UPDATE_REVIEW_STATUS_FOR_A_VOICE_COMMUNICATION(Level.INFO, Type.COMM_EDIT, Subtype.CREATE,"Update review status for a voice communication"),
	POST_CREATE_ANNOTATION_FOR_A_VOICE_COMMUNICATION(Level.INFO, Type.COMM_EDIT, Subtype.CREATE,"Create annotation for a voice communication"),
	GET_ALL_EDITS_FOR_A_VOICE_COMMUNICATION(Level.INFO, Type.COMM_EDIT, Subtype.READ,"Get all edits for a voice communication"),
	/**
	 * This is one of two constants here declared at Level.WARNING; Level is not derived from
	 * Subtype, since DELETE_UNREGISTER_JOB and POST_ATTACHMENT_REMOVE_ANNOTATION are also DELETE
	 * yet stay at INFO.
	 */
	POST_ANNOTATION_FOR_A_VOICE_COMMUNICATION(Level.WARNING, Type.COMM_EDIT, Subtype.DELETE,"Remove annotation for a communication"),
	// Communication controller
	POST_CREATE_COMMUNICATION_AND_IF_ENTITIES_EXIST_THEN_CREATE_THEM_TOO(Level.INFO, Type.COMMUNICATION, Subtype.CREATE,"Create Communication and if entities exist then create them too"),
	GET_COMMUNICATION_DETAILS(Level.INFO, Type.COMMUNICATION, Subtype.READ,"Get Communication details"),
	POST_UPDATE_TAGS_FOR_COMMUNICATION(Level.INFO, Type.COMMUNICATION, Subtype.CREATE,"Update tags for communication"),
	GET_ALL_TAGS(Level.INFO, Type.COMMUNICATION, Subtype.READ,"Get all tags"),
	// Case Manager controller
	POST_REGISTER_CASE(Level.INFO, Type.CASE_MANAGER, Subtype.CREATE,"Register case"),
	/**
	 * Although listed under the case manager heading, these ingestion and text-resource actions
	 * use Type.ECOMM, the same Type as the attachment actions at the end of the list.
	 */
	POST_CHAT_INGESTION(Level.INFO, Type.ECOMM, Subtype.CREATE,"Chat Ingestion"),
	POST_EMAIL_INGESTION(Level.INFO, Type.ECOMM, Subtype.CREATE,"Email Ingestion"),
	GET_EMAIL_TEXT_RESOURCE(Level.INFO, Type.ECOMM, Subtype.READ,"Email Text Resource"),
	GET_CHAT_TEXT_RESOURCE(Level.INFO, Type.ECOMM, Subtype.READ,"Chat Text Resource"),
	// PolicyController
	POST_CREATE_POLICY(Level.INFO, Type.POLICY, Subtype.CREATE,"Create Policy"),
	PUT_UPDATE_POLICY(Level.INFO, Type.POLICY, Subtype.UPDATE,"Update Policy"),
	GET_ALL_POLICIES(Level.INFO, Type.POLICY, Subtype.READ,"Get all Policy"),
	PUT_DEACTIVATE_POLICY(Level.INFO, Type.POLICY, Subtype.UPDATE,"Deactivate Policy"),
	PUT_ACTIVATE_POLICY(Level.INFO, Type.POLICY, Subtype.UPDATE,"Activate Policy"),
	GET_POLICY_BY_CODE(Level.INFO, Type.POLICY, Subtype.READ, "Get Policy by code"),
	// MLNlcController
	POST_CREATE_NLC_MODEL(Level.INFO, Type.ML_NLC, Subtype.CREATE,"Create NLC Model"),
	GET_ALL_NLC_MODELS(Level.INFO, Type.ML_NLC, Subtype.READ, "Get all NLC Model"),
	GET_NLC_MODEL_DETAILS(Level.INFO, Type.ML_NLC, Subtype.READ, "Get NLC Model details"),
	POST_UPLOAD_NLC_DATASET(Level.INFO, Type.ML_NLC, Subtype.CREATE,"Upload NLC Dataset"),
	POST_TRAIN_NLC_MODEL(Level.INFO, Type.ML_NLC, Subtype.CREATE,"Train NLC Model"),
	POST_PUBLISH_NLC_MODEL(Level.INFO, Type.ML_NLC, Subtype.CREATE,"Publish NLC Model"),
	POST_CLASSIFY_DOCUMENT(Level.INFO, Type.ML_NLC, Subtype.CREATE, "Classify Document"),
	// MLNluController
	POST_CREATE_NLU_MODEL(Level.INFO, Type.ML_NLU, Subtype.CREATE,"Create NLU Model"),
	GET_ALL_NLU_MODELS(Level.INFO, Type.ML_NLU, Subtype.READ, "Get all NLU Model"),
	GET_NLU_MODEL_DETAILS(Level.INFO, Type.ML_NLU, Subtype.READ, "Get NLU Model details"),
	POST_UPLOAD_NLU_DATASET(Level.INFO, Type.ML_NLU, Subtype.CREATE,"Upload NLU Dataset"),
	POST_TRAIN_NLU_MODEL(Level.INFO, Type.ML_NLU, Subtype.CREATE,"Train NLU Model"),
	POST_PUBLISH_NLU_MODEL(Level.INFO, Type.ML_NLU, Subtype.CREATE,"Publish NLU Model"),
	POST_ANALYZE_TEXT_USING_NLU_MODEL(Level.INFO, Type.ML_NLU, Subtype.CREATE, "Analyze test using NLU Model"),
	// ML Inference Engine
	POST_UPLOAD_DATA_SET(Level.INFO, Type.ML_INFERENCE, Subtype.CREATE, "Upload inference dataset"),
	/**
	 * Similar names map to different Types: POST_TRAIN_THE_INFERENCE_MODEL here is ML_INFERENCE,
	 * while POST_TRAIN_INFERENCE_MODEL further down is INFERENCE, and both have the description
	 * "Train the Inference Model", so descriptions cannot serve as unique keys.
	 */
	POST_TRAIN_THE_INFERENCE_MODEL(Level.INFO, Type.ML_INFERENCE, Subtype.CREATE, "Train the Inference Model"),
	POST_RUN_INFERENCE_MODEL(Level.INFO, Type.ML_INFERENCE, Subtype.CREATE, "Run Inference Model"),	
	// ML Entity Extraction
	POST_EXTRACT_NAMED_ENTITY_FROM_INPUT_TEXT(Level.INFO, Type.ML_ENTITY_EXTRACTION, Subtype.CREATE, "Extract named entity from input text"),
	// ML On-demand trend detection
	POST_ON_DEMAND_TREND_DETECTION(Level.INFO, Type.ML_ON_DEMAND_TREND_DETECTION, Subtype.CREATE, "On demand trend detection"),
	// Complaints Controller
	GET_TREND_DETAILS(Level.INFO, Type.COMPLAINTS, Subtype.READ, "Get Trend Details"),
	GET_TRENDS_DASHBOARD(Level.INFO, Type.COMPLAINTS, Subtype.READ, "Get Trends Dashboard Details"),
	PUT_UPDATE_TAGS_ON_COMPLAINTS(Level.INFO, Type.COMPLAINTS, Subtype.UPDATE, "Update tags on complaints"),
	GET_QUERY_RESULT_FROM_SOLR_COMPLAINTS_DATA(Level.INFO, Type.COMPLAINTS, Subtype.READ, "Get Query result from Solr complaints data"),
	POST_UNIQUE_CUSTOMER_COUNT_FOR_INSIGHTS_PAGE(Level.INFO, Type.COMPLAINTS, Subtype.CREATE, "Get Unique customer count for insights page"),
	POST_COMPLAINT_DETAILS_FOR_GIVEN_COMPLAINTIDS(Level.INFO, Type.COMPLAINTS, Subtype.READ, "Get complaint narratives for given complaint ids list"),
	// Risk Model Controller
	GET_NON_DERIVED_RISK_INDICATORS(Level.INFO, Type.RISK_MODEL, Subtype.READ, "Get non derived Risk Indicators"),
	GET_ALL_DERIVED_RISK_INDICATORS(Level.INFO, Type.RISK_MODEL, Subtype.READ, "Get all derived Risk Indicators"),
	POST_CREATE_RISK_INDICATORS(Level.INFO, Type.RISK_MODEL, Subtype.CREATE, "Create Risk Indicators"),
	GET_RISK_INDICATOR_DETAIL(Level.INFO, Type.RISK_MODEL, Subtype.READ, "Get Risk Indicator detail"),
	PUT_SET_STATUS_OF_RISK_MODEL(Level.INFO, Type.RISK_MODEL, Subtype.UPDATE, "Set status of risk model"),
	GET_ALL_RISK_MODEL_TYPES(Level.INFO, Type.RISK_MODEL, Subtype.READ, "Get all Risk Model types"),
	GET_A_PARTICULAR_RISK_MODEL_DETAILS_FOR_GIVEN_RMLOOKUPCODE(Level.INFO, Type.RISK_MODEL, Subtype.READ, "Get a particular Risk Model details for given rmlookupcode and rmversion"),
	GET_ALL_SELECTED_RISK_MODELS(Level.INFO, Type.RISK_MODEL, Subtype.READ, "Get all selected Risk Models"),
	GET_ALL_RISK_MODELS_FOR_GIVEN_STATUS(Level.INFO, Type.RISK_MODEL, Subtype.READ, "Get all Risk Models for given status"),
	GET_RISK_MODELS_VERSIONS(Level.INFO, Type.RISK_MODEL, Subtype.READ, "Get Risk Model Versions"),
	POST_CREATE_NEW_VERSION_OF_RISK_MODEL(Level.INFO, Type.RISK_MODEL, Subtype.CREATE, "Create new version of Risk Model"),
	GET_ALL_RISK_MODELS(Level.INFO, Type.RISK_MODEL, Subtype.READ, "Get all Risk Models"),
	GET_A_PARTICULAR_RISK_MODEL_DETAILS(Level.INFO, Type.RISK_MODEL, Subtype.READ, "Get a particular Risk Model detail"),
	/**
	 * The second WARNING constant; its name begins with DELETE_, and its Subtype matches that
	 * prefix.
	 */
	DELETE_MODEL_IN_DRAFT_STATE(Level.WARNING, Type.RISK_MODEL, Subtype.DELETE, "Delete model in draft state"),
	POST_CREATE_RISK_MODEL(Level.INFO, Type.RISK_MODEL, Subtype.CREATE, "Create Risk Model"),
	PUT_UPDATE_RISK_MODEL_FOR_GIVEN_JSON_CONTENT(Level.INFO, Type.RISK_MODEL, Subtype.UPDATE, "Update Risk Model for given JSON content"),
	PUT_SET_STATUS_OF_RISK_MODEL_PUBLISH(Level.INFO, Type.RISK_MODEL, Subtype.UPDATE, "Set Status of Risk Model"),
	// Inference Engine Controller
	POST_UPLOAD_DATASET(Level.INFO, Type.INFERENCE, Subtype.CREATE, "Upload Dataset"),
	GET_DOWNLOAD_GENERATED_SEED_DATA_FILE(Level.INFO, Type.INFERENCE, Subtype.READ, "Download generated seed data file"),
	/**
	 * Distinct from POST_TRAIN_THE_INFERENCE_MODEL in the ML inference block only by its constant
	 * name and its Type value 18 against 13; choose the constant whose Type matches the controller
	 * being audited.
	 */
	POST_TRAIN_INFERENCE_MODEL(Level.INFO, Type.INFERENCE, Subtype.CREATE, "Train the Inference Model"),
	POST_RUN_THE_INFERENCE_MODEL(Level.INFO, Type.INFERENCE, Subtype.CREATE, "Run the Inference Model"),
	// ModelController
	GET_ALL_MODELS(Level.INFO, Type.MODEL, Subtype.READ, "Get all models"),
	GET_MODEL_DETAILS_FOR_A_GIVEN_MODELID(Level.INFO, Type.MODEL, Subtype.READ, "Get model details for a given modelid"),
	GET_ALL_MODELS_FOR_A_GIVEN_MODELTYPEID(Level.INFO, Type.MODEL, Subtype.READ, "Get all models for a given modeltypeid"),
	POST_CREATE_A_MODEL(Level.INFO, Type.MODEL, Subtype.CREATE, "Create a model"),
	// DatasetController
	GET_ALL_DATASETS(Level.INFO, Type.DATASET, Subtype.READ, "Get all Datasets"),
	GET_DATASET_DETAILS_FOR_A_GIVEN_DATASETID(Level.INFO, Type.DATASET, Subtype.READ, "Get Dataset details for a given datasetid"),
	POST_CREATE_A_DATASET(Level.INFO, Type.DATASET, Subtype.CREATE, "Create a Dataset"),
	GET_LIST_OF_DATASETFILES_FOR_A_GIVEN_DATASETID(Level.INFO, Type.DATASET, Subtype.READ, "Get the list of Datasetfiles for a given datasetid"),
	// iteration Controller
	GET_ALL_ITERATIONS(Level.INFO, Type.ITERATION, Subtype.READ, "Get all Iterations"),
	GET_ITERATION_DETAILS_FOR_A_GIVEN_ITERATIONID(Level.INFO, Type.ITERATION, Subtype.READ, "Get Iteration details for a given iterationid"),
	POST_CREATE_AN_ITERATION(Level.INFO, Type.ITERATION, Subtype.CREATE, "Create an Iterations"),
	// VoiceModelController
	POST_CREATE_VOICE_LM_MODEL(Level.INFO,Type.VOICE_MODEL, Subtype.CREATE,"Create Voice LM model"),
	GET_ALL_VOICE_MODELS_FOR_A_GIVEN_MODELTYPEID(Level.INFO,Type.VOICE_MODEL, Subtype.READ,"Get all Voice Models for a given modeltypeid"),
	GET_VOICE_MODEL_DETAILS_FOR_A_GIVEN_MODELID(Level.INFO,Type.VOICE_MODEL, Subtype.READ,"Get Voice Model detail for a given modelid"),
	// VoiceDatasetController
	POST_CREATE_A_VOICE_DATASET(Level.INFO,Type.VOICE_MODEL, Subtype.CREATE, "Create a Voice Dataset"),
	/**
	 * The voice dataset and voice iteration blocks reuse Type.VOICE_MODEL rather than a Type of
	 * their own, so filtering by Type alone groups all three voice model controllers together.
	 */
	GET_ALL_VOICE_DATASETS_FOR_VOICE_MODEL(Level.INFO,Type.VOICE_MODEL, Subtype.READ, "Get all Voice Datasets for Voice Model"),
	GET_VOICE_DATASET_DETAILS_FOR_A_GIVEN_DATASETID(Level.INFO,Type.VOICE_MODEL, Subtype.READ, "Get Voice Datasets details for a given datasetid"),
	GET_THE_LIST_OF_DATASETFILES_FOR_A_GIVEN_DATASETID(Level.INFO,Type.VOICE_MODEL, Subtype.READ, "Get the list of voice datasetfiles for a given datasetid"),
	// VoiceIterationController
	POST_CREATE_A_ITERATION_FOR_VOICE_MODEL(Level.INFO,Type.VOICE_MODEL, Subtype.CREATE, "Create an Iteration for voice model"),
	GET_ALL_VOICE_ITERATIONS(Level.INFO,Type.VOICE_MODEL, Subtype.READ, "Get all Voice Iterations"),
	GET_ALL_ITERATIONS_FOR_A_MODEL(Level.INFO,Type.VOICE_MODEL, Subtype.READ, "Get all Iterations for a model"),
	GET_VOICE_ITERATION_DETAILS_FOR_A_GIVEN_ITERATIONID(Level.INFO,Type.VOICE_MODEL, Subtype.READ, "Get voice Iteration details for a iterationid"),
	POST_VOICE_DATA(Level.INFO,Type.VOICE_MODEL, Subtype.CREATE, "Post Voice data"),
	PUT_UPDATE_DATASET_FILE_STATUS(Level.INFO,Type.VOICE_MODEL, Subtype.UPDATE, "Update dataset file status"),
	POST_SAVE_MANUAL_SCRIPT(Level.INFO,Type.VOICE_MODEL, Subtype.CREATE, "Save manual Transcripts"),
	GET_TRANSCRIPTS(Level.INFO,Type.VOICE_MODEL, Subtype.READ, "Read Transcripts"),
	PUT_EXECUTE_ITERATION(Level.INFO,Type.VOICE_MODEL, Subtype.UPDATE, "Execute Iteration"),
	//LexiconController
	POST_CREATE_ENTITY_TYPE(Level.INFO,Type.LEXICON, Subtype.CREATE, "Create Entity type"),
	GET_USER_CREATED_ENTITY_TYPE_DETAILS_BY_ID(Level.INFO,Type.LEXICON, Subtype.READ, "Get User Created Entity Type Details By Id"),
	GET_ALL_USER_CREATED_ENTITY_TYPE_DETAILS(Level.INFO,Type.LEXICON, Subtype.READ, "Get All User Created Entity Type Details"),
	POST_SAVE_LEXICON_JSON(Level.INFO,Type.LEXICON, Subtype.CREATE, "Post save lexicon JSON"),
	POST_PUBLISH_LEXICON_STATUS(Level.INFO,Type.LEXICON, Subtype.CREATE, "publish lexicon JSON"),
	POST_FORM_DATA(Level.INFO,Type.LEXICON, Subtype.CREATE, "post form data"),
	POST_ADD_LEXICONS(Level.INFO,Type.LEXICON, Subtype.CREATE, "add lexicon"),
	//DiscoveryController
	POST_CREATE_DISCOVERY_MODEL(Level.INFO,Type.DISCOVERY_MODEL, Subtype.CREATE, "Create discovery model"),
	GET_ALL_DISCOVERY_MODEL_FOR_A_GIVEN_MODELTYPEID(Level.INFO,Type.DISCOVERY_MODEL, Subtype.READ, "Get all discovery models for a given modeltypeid"),
	GET_DISCOVERY_MODEL_DETAILS_FOR_A_GIVEN_MODELID(Level.INFO,Type.DISCOVERY_MODEL, Subtype.READ, "Get discovery model details for a given modelid"),
	POST_CREATE_A_DISCOVERY_DATASET(Level.INFO,Type.DISCOVERY_MODEL, Subtype.CREATE, "Create a dataset for discovery model"),
	GET_ALL_DISCOVERY_DATASETS(Level.INFO,Type.DISCOVERY_MODEL, Subtype.READ, "Create all dataset for discovery model"),
	GET_DISCOVERY_DATASET_DETAILS_FOR_A_GIVEN_DATASETID(Level.INFO,Type.DISCOVERY_MODEL, Subtype.READ, "Get dataset details for a given datasetid for discovery model"),
	POST_CREATE_AN_DISCOVERY_ITERATION(Level.INFO,Type.DISCOVERY_MODEL, Subtype.CREATE, "Create an iteration for discovery model"),
	GET_ALL_DISCOVERY_ITERATIONS(Level.INFO,Type.DISCOVERY_MODEL, Subtype.READ, "Get all iteration for discovery model"),
	GET_ALL_DISCOVERY_ITERATIONS_FOR_A_MODEL(Level.INFO,Type.DISCOVERY_MODEL, Subtype.READ, "Get all iteration for a given model for discovery model"),
	GET_DISCOVERY_ITERATION_DETAILS_FOR_A_GIVEN_ITERATIONID(Level.INFO,Type.DISCOVERY_MODEL, Subtype.READ, "Get iteration details for a given iteraionid for discovery model"),
	PUT_UPDATE_DISCOVERY_ITERATIONPOST_DISCOVERY_RESULTS(Level.INFO,Type.DISCOVERY_MODEL, Subtype.UPDATE, "Update iteration for discovery model"),
	POST_DISCOVERY_RESULTS(Level.INFO,Type.DISCOVERY_MODEL, Subtype.CREATE, "Tag discovery results"),
	//VoiceController
	GET_VERIFIES_IF_SERVICE_IS_ALIVE_FOR_VOICE(Level.INFO,Type.VOICE ,Subtype.READ,"Verifies if the service is alive"),
	//VoiceIngestionController
	POST_INGEST_VOICE_DATA(Level.INFO,Type.VOICE_INGESTION ,Subtype.CREATE,"Ingest voice data"),
	//VoiceDataController
	POST_EXPORT_VOICE_METADATA_AUDIO_TRANSCRIPT(Level.INFO,Type.VOICE_DATA ,Subtype.CREATE,"Export voice metadata, audio and transcript"),
	GET_RETRIEVE_VOICE_METADATA_TRANSCRIPT(Level.INFO,Type.VOICE_DATA ,Subtype.READ,"Retrieve voice metadata and transcript."),
	GET_RETRIEVE_AUDIO_STREAMING_DATA(Level.INFO,Type.VOICE_DATA ,Subtype.READ,"Retrieve audio streaming data"),
	POST_EXPORT_VOICE_METADATA_AUDIO_TRANSCRIPT_FOR_MULTIPLE_COMMUNICATIONS(Level.INFO,Type.VOICE_DATA ,Subtype.CREATE,"Export voice metadata, audio and transcript for multiple communications in archive format tar.gz"),
	//Cloud9Controller
	GET_VERIFIES_IF_THE_SERVICE_IS_ALIVE_FOR_CLOUD9_ADAPTOR(Level.INFO,Type.VOICE_CLOUD9_ADAPTOR ,Subtype.READ,"Verifies if the service is alive"),
	POST_INGEST_PBX_CALL_RECORD(Level.INFO,Type.VOICE_CLOUD9_ADAPTOR ,Subtype.CREATE,"Ingest pbx call record"),
	POST_INGEST_SHOUTDOWN_CALL_RECORD(Level.INFO,Type.VOICE_CLOUD9_ADAPTOR ,Subtype.CREATE,"Ingest shoutdown call record"),
	POST_INGEST_RINGDOWN_CALL_RECORD(Level.INFO,Type.VOICE_CLOUD9_ADAPTOR ,Subtype.CREATE,"Ingest ringdown call record"),
	//Job controller
	GET_DEFAULT_CONFIG(Level.INFO, Type.JOB, Subtype.READ, "Get default Job config"),
	GET_ALL_JOBS(Level.INFO, Type.JOB, Subtype.READ, "Get all jobs"),
	POST_REGISTER_JOB(Level.INFO, Type.JOB, Subtype.CREATE, "Register job"),
	DELETE_UNREGISTER_JOB(Level.INFO, Type.JOB, Subtype.DELETE, "Unregister job"),
	POST_EDIT_JOB(Level.INFO, Type.JOB, Subtype.UPDATE, "Edit job config"),
	/**
	 * POST_START_JOB and POST_STOP_JOB are the only constants that carry Subtype.EXECUTE.
	 */
	POST_START_JOB(Level.INFO, Type.JOB, Subtype.EXECUTE, "Start job"),
	POST_STOP_JOB(Level.INFO, Type.JOB, Subtype.EXECUTE, "Stop job"),
	GET_JOB_STATE(Level.INFO, Type.JOB, Subtype.READ, "Get job state"),
	//Actuator
	GET_HEALTHCHECK_SERVICE_URL(Level.INFO, Type.HEALTHCHECK, Subtype.READ, "Healthcheck Service URL"),
	//RTF
	PUT_RTF_URL(Level.INFO, Type.RTF, Subtype.DELETE, "Right to forget Service URL"),
	//Attachment controller
	GET_ATTACHMENT_RAW_CONTENT(Level.INFO, Type.ECOMM, Subtype.READ, "Get raw content of attachment"),
	GET_ATTACHMENT_CONTENT(Level.INFO, Type.ECOMM, Subtype.READ, "Get binary content of attachment"),
	POST_CREATE_ATTACHMENT_CREATE(Level.INFO, Type.ECOMM, Subtype.CREATE, "Create attachment"),
	POST_ATTACHMENT_UPDATE_TAG(Level.INFO, Type.ECOMM, Subtype.CREATE, "Update attachment tags"),
	POST_ATTACHMENT_CREATE_ANNOTATION(Level.INFO, Type.ECOMM, Subtype.CREATE, "Add annotations to attachment"),
	/**
	 * The semicolon closes the constant list; Java requires every enum constant to be declared
	 * before the fields, constructor and nested types that follow.
	 */
	POST_ATTACHMENT_REMOVE_ANNOTATION(Level.INFO, Type.ECOMM, Subtype.DELETE, "Remove annotations from attachment");
		

	/**
	 * These four fields are written only by the constructor below, and the enum has no setters, so
	 * each constant's values stay as declared for the life of the class.
	 */
	private Level level;
	private Type type;
	private Subtype subtype;
	private String description;

	/**
	 * Severity scale whose int codes run from 1 to 4; a lower code means a more severe entry.
	 */
	public enum Level {
		/**
		 * The int codes differ from ordinal() by one, for example WARNING has ordinal 1 but
		 * getLevelValue() returns 2, so callers comparing severities must use one or the other
		 * consistently.
		 */
		SEVER(1), WARNING(2), INFO(3), CONFIG(4);

		private Level(int level) {
			this.level = level;
		}

		/**
		 * Package-private, so only classes in the same audit package can read the numeric code;
		 * other callers get the Level constant itself through getLevel().
		 */
		int getLevelValue() {
			return level;
		}

		private int level;
	}

	/**
	 * Functional area of an audited action, each with an int code returned by getTypeValue().
	 */
	public enum Type {
		/**
		 * Codes are explicit rather than ordinal-based: ALERT is code 1 and ordinal 1, but PARTY
		 * has ordinal 2 and code 3, so every later constant's code is one above its ordinal, and
		 * reordering or inserting constants changes ordinals without changing codes.
		 */
		NA(0), ALERT(1), PARTY(3), TRADE(4), SEARCH_API(5), COMM_EDIT(6), COMMUNICATION(
				7), CASE_MANAGER(8), ECOMM(9), POLICY(10), ML_NLC(11), ML_NLU(
				12), ML_INFERENCE(13), ML_ENTITY_EXTRACTION(14), ML_ON_DEMAND_TREND_DETECTION(15),
				COMPLAINTS(16), RISK_MODEL(17), INFERENCE(18), MODEL(19), DATASET(20),
				ITERATION(21), VOICE_MODEL(22), LEXICON(23), DISCOVERY_MODEL(24), VOICE_INGESTION(25), VOICE_DATA(26), 
				VOICE_CLOUD9_ADAPTOR(27), JOB(28), HEALTHCHECK(29), VOICE(30), RTF(31); 

		private Type(int type) {
			this.type = type;
		}

		/**
		 * Package-private, like the other numeric getters, so the int code is visible only inside
		 * this package.
		 */
		int getTypeValue() {
			return type;
		}

		private int type;
	}

	/**
	 * Kind of operation performed, from NA (0) through EXECUTE (5); the codes here equal each
	 * constant's ordinal, since they are numbered 0 to 5 in declaration order.
	 */
	public enum Subtype {
		NA(0), DELETE(1), CREATE(2), UPDATE(3), READ(4), EXECUTE(5);

		private Subtype(int subtype) {
			this.subtype = subtype;
		}

		/**
		 * Returns the explicit code, which stays fixed even if the constants are reordered;
		 * ordinal() would not.
		 */
		int getSubtypeValue() {
			return subtype;
		}

		private int subtype;
	}

	/**
	 * Returns the Level given at construction; no shown constant passes null, so for these
	 * constants the result is non-null.
	 */
	public Level getLevel() {
		return level;
	}

	/**
	 * Returns the functional area; INVALID_ACTION is the only constant whose Type is NA.
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Returns the operation kind; INVALID_ACTION is also the only constant with Subtype.NA.
	 */
	public Subtype getSubtype() {
		return subtype;
	}

	/**
	 * Free text for display or logging; it is not unique across constants and is not used anywhere
	 * in this enum to look a constant up.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Enum constructors are implicitly private and run once per constant while the class is
	 * initialized; the arguments are stored as given without checks, so a null argument would be
	 * stored as null and returned by the getters.
	 */
	private SIAuditParams(Level level, Type type, Subtype subtype,
			String description) {
		this.level = level;
		this.type = type;
		this.subtype = subtype;
		this.description = description;
	}

}
