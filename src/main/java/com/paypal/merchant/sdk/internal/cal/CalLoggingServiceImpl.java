package com.paypal.merchant.sdk.internal.cal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.paypal.merchant.sdk.domain.Merchant;
import com.paypal.merchant.sdk.domain.credentials.Credentials;
import com.paypal.merchant.sdk.internal.SdkCore;
import com.paypal.merchant.sdk.internal.logging.SdkLogger;
import com.paypal.merchant.sdk.internal.network.HttpResponseData;
import com.paypal.merchant.sdk.internal.network.RequestExecutor;
import com.paypal.merchant.sdk.internal.network.ResponseListener;
import com.paypal.merchant.sdk.internal.network.ServiceRequest;
import com.paypal.merchant.sdk.internal.network.ServiceResponse;
import com.paypal.merchant.sdk.internal.network.VolleyServiceImpl;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Process-wide singleton that queues CAL messages in memory. Each new message rewrites the
 * persisted queue, and a timer sends batches. initialize must run before any log call, because
 * mainQueue is null until then.
 */
public class CalLoggingServiceImpl implements CalLoggingService {
	// Local storage
	public static final String LOCAL_PERSISTENCE_FILE = "CalLoggingLocalPersistence";
	public static final String LOCAL_CACHE_FILE = "CalLoggingLocalCache";
	public static final String HISTORY_PERSISTENCE_FILE = "CalLoggingHistoryLocalPesistence";
	public static final String HISTORY_CACHE_FILE = "CalLoggingHistoryLocalCache";

	/**
	 * Each timer tick sends at most this many messages, even when more are queued.
	 */
	public static final int BATCH_SIZE = 5;
	public static final int MAIN_QUEUE_CAPACITY = 25;
	public static final int HISTORY_QUEUE_CAPACITY = 100;
	/**
	 * A message is requeued at most this many times after an auth failure. Its errorCode goes 0,
	 * 1, 2, 3, and it stops at 3.
	 */
	public static final int MAX_RETRIES = 3;

	// Minimum number of queued messages before the timer task sends a batch.
	private int minQueueSize = 5;
	// Sets the number of milliseconds between queue status checks
    private int checkIntervalMillis = 30000;

	private Context context;

	protected CalConfig settings = new CalConfig();
	// Not final because it gets loaded from file storage
	protected LinkedBlockingQueue<CalMessage> mainQueue;
	protected LinkedBlockingQueue<CalMessage> historyQueue;


	private CalQueueStore queueStore;
	private Timer statusTimer;


	
	private boolean ready = false;

	// Counters shared with the requests for debug output
	private AtomicLong totalBytesSent = new AtomicLong(0);
	private AtomicLong totalSendAttempts = new AtomicLong(0);
	private AtomicLong totalRequestsSent = new AtomicLong(0);
	private AtomicLong totalMessagesSent = new AtomicLong(0);

	private static CalLoggingService INSTANCE = new CalLoggingServiceImpl();
	private static RequestExecutor requestSender;

	//static configuration stuff
	private String packageName =  null;
	public String appVersion =  null;

	/**
	 * Shared by all instances. The first number handed out is 1.
	 */
	private  static AtomicInteger sequenceCounter = new AtomicInteger(0);

	public static CalLoggingService getInstance(){
		return INSTANCE;
	}

	protected CalLoggingServiceImpl() {
		// The initialization is done in initialize, which sets up the
		// timer task that drains the main queue at the set interval.
	}

	@Override
	public void initialize(Context context) {
		// The sender must be set before the timer can fire, since every send path goes through it.
		requestSender = VolleyServiceImpl.getInstance();

		// Clear the local cache store
		context.deleteFile(LOCAL_CACHE_FILE);
		// Only the cache files are removed here. The persistence files are loaded below.
		context.deleteFile(HISTORY_CACHE_FILE);

		// Set the context used for file storage
		setContext(context);

		packageName = context.getPackageName();

		// If the package lookup fails, appVersion stays null and client info messages carry a null
		// app version.
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			this.appVersion = pInfo.versionName;
		} catch (Exception e) {}
		logDebug("Initializing the CalLoggingServiceImpl.");
		
		try {					
			this.queueStore = new CalQueueStore(this.context);
			this.queueStore.setMainQueueName(LOCAL_PERSISTENCE_FILE);
			this.queueStore.setHistoryQueueName(HISTORY_PERSISTENCE_FILE);
		
			// Load the queued up messages from file store
			Collection<CalMessage> fileMessages = this.queueStore.loadMainQueue();
			Collection<CalMessage> historyMessages = this.queueStore.loadHistoryQueue();
		
			// Create empty blocking queue
			this.mainQueue = new LinkedBlockingQueue<CalMessage>(MAIN_QUEUE_CAPACITY);

			// addAll throws IllegalStateException when the file holds more than 25 entries. The
			// catch below then starts both queues empty and drops the loaded messages.
			if (fileMessages != null) {
				this.mainQueue.addAll(fileMessages);
			}		
			logDebug("Concurrent queue populated for main queue.");		

			// Also init the history queue
			this.historyQueue = new LinkedBlockingQueue<CalMessage>(HISTORY_QUEUE_CAPACITY);
			if (historyMessages != null) {
				this.historyQueue.addAll(historyMessages);
			}		
			logDebug("Concurrent queue populated for history queue.");		
		} catch (Exception ex) {
			// Since we have an error, fallback to creating
			// new unbacked queue
			mainQueue = new LinkedBlockingQueue<CalMessage>(MAIN_QUEUE_CAPACITY);
			historyQueue = new LinkedBlockingQueue<CalMessage>(HISTORY_QUEUE_CAPACITY);
		}
		this.statusTimer = new Timer("CheckStatusTimer");
		// The first check runs 30000 ms after initialize and then every 30000 ms on the timer's
		// own thread.
		this.statusTimer.schedule(new StatusCheckTask(), this.checkIntervalMillis, this.checkIntervalMillis);

	}

	private static int nextSequenceNumber() {
		return sequenceCounter.addAndGet(1);
	}


	// Context used for persisting the message queues.
	public void setContext(Context context) {
		this.context = context;
	}

	// Settings whose values are copied into the messages.
	public void setSettings(CalConfig settings) {
		this.settings = settings;
	}

	// Minimum number of queued messages before the timer task sends a batch.
	public void setMinQueueSize(int minQueueSize) {
		this.minQueueSize = minQueueSize;
	}



	// These values are stored on the settings object.
	public void setReaderName(String readerName) {
		// logMessage later copies the settings' reader name into each message's dongle type
		// value.
		if (this.settings != null) {
			this.settings.setReaderName(readerName);
		}
	}
	/**
	 * The session id is stored in the settings, and getSessionId reads it back from there.
	 */
	public void setSessionId(String sessionId) {
		if (this.settings != null) {
			this.settings.setSessionId(sessionId);
		}
	}

	// Returns the session id held by the settings, or null.
	public String getSessionId() {
		if (this.settings != null && settings.getSessionId() != null) {			
			return settings.getSessionId();
		}

		return null;
	}

	// Same as logClientInfoMessage.
	public void logClientInfo() {		
		this.logClientInfoMessage();
	}

	// Queues a message with the client and device information.
	public void logClientInfoMessage() {
		CalMessage message;		
		CalMessage.Builder builder = new CalMessage.Builder();
		builder.withActionId("ClientInfo");
		builder.withLevel(CalLoggingService.LogLevel.INFO);
		builder.withStatus(CalLoggingService.AckStatus.SUCCESS);
		message = builder.build();
		// Set the client specific info from the settings
		message.setCarrier(this.settings.getCarrierName());
		message.setDeviceType(this.settings.getDeviceId());
		message.setDongleType(this.settings.getReaderName());
		message.setModelNo(this.settings.getModelNo());
		message.setOsVersion(this.settings.getOsVersion());
		message.setSdkVersion(SdkCore.getSdkVersion());
		message.setAppVersion(this.appVersion);
		message.setAppName(this.packageName);
		Merchant activeMerchant = SdkCore.getActiveMerchant();
		if(activeMerchant != null){
			message.setMerchantName(activeMerchant.getBusinessName());
		}
		this.logMessage(message);
	}

	// Queues a failure message built from the first stack frame of the throwable.
	@Override
	public void logException(String actionId, LogLevel level, String body, Throwable e) {
		// Construct the reason/details entry
		StringBuilder reason = new StringBuilder();
		StringBuilder stackTrace = new StringBuilder();

		// Only the top stack frame is recorded. The rest of the trace is not sent.
		StackTraceElement frame = e.getStackTrace()[0];
		if (frame != null) {
			reason.append(frame.getClassName())
			.append(": ")
			.append(e.getMessage())
			.append("\n");

			stackTrace.append("at ").append(frame.getClassName()).append(".").append(frame.getMethodName()).append("(")
			.append(frame.getFileName()).append(":").append(frame.getLineNumber()).append(")");
		}

		CalMessage message = new CalMessage.Builder()
		.withActionId(actionId)
		.withLevel(level)
		.withStatus(CalLoggingService.AckStatus.FAIL)
		.withReason(reason.toString())
		.withDetails(stackTrace.toString())
		.build();

		this.logMessage(message);
	}

	// Parses the response body as XML or JSON and queues a success or
	// failure message for it.
	public void logResponse(String actionId, LogLevel level, String body, Long duration, Header[] headers) {
		try {
			// The response is treated as XML when the data format header
			// says so or when the body contains an XML declaration.
			boolean isXmlResponse = false;

			// A null headers array or null body throws here, and the catch below logs a general
			// parse failure in its place.
			for (Header header : headers) {
				if ((header.getName().equalsIgnoreCase("X-PAYPAL-RESPONSE-DATA-FORMAT")) && (header.getValue().equalsIgnoreCase("XML"))) {
					isXmlResponse = true;
					break;
				}
			}
			// A body containing "?xml" is parsed as XML even when no format header is present.
			if(body.indexOf("?xml")> -1){
				isXmlResponse = true;
			}

			if (isXmlResponse) {
				logXmlResponse(actionId,level, body, duration);
				return;
			} else {
				logJsonResponse(actionId,level, body, duration);
				return;
			}			
		} catch (Exception ex) {
			CalMessage message = new CalMessage.Builder()
			.withActionId(actionId)
			.withLevel(CalLoggingService.LogLevel.ERROR)
			.withStatus(CalLoggingService.AckStatus.FAIL)
			.withReason("General exception parsing response.")
			.withData("RESPONSE: " + body)
			.build();

			this.logMessage(message);
		}
	}



	private void logJsonResponse(String actionId, LogLevel level, String responseString, Long duration) {

		try {
			JSONObject response = new JSONObject(responseString);
			JSONObject envelope = response.getJSONObject("responseEnvelope");
			String ack = envelope.getString("ack");
			// The comparison is case-sensitive, so "SUCCESS" counts as a failure. A failure needs
			// an "error" array with at least one entry. Without one, the JSONException branch logs
			// the raw body.
			if (!ack.equals("Success")) {
				JSONObject respEnv = response.getJSONObject("responseEnvelope");
				JSONArray outerErrorArray = response.getJSONArray("error");
				JSONObject firstError = outerErrorArray.getJSONObject(0);

				// Create the CalMessage for the log
				CalMessage message = new CalMessage.Builder()
				.withActionId(actionId)
				.withLevel(level)
				.withStatus(CalLoggingService.AckStatus.FAIL)
				.withReason(firstError.optString("errorId", "Cannot parse errorId."))
				.withDetails(firstError.optJSONArray("parameter") != null ? firstError.optJSONArray("parameter").get(0).toString() : null)
				.withCorrelationId(respEnv.optString("correlationId"))
				.withDuration(duration)
				.withData("ERRORS: " + outerErrorArray.toString())
				.build();

				this.logMessage(message);
			} else {
				JSONObject respEnv = response.getJSONObject("responseEnvelope");

				// Create the CalMessage for the log
				CalMessage message = new CalMessage.Builder()
				.withActionId(actionId)
				.withLevel(level)
				.withStatus(CalLoggingService.AckStatus.SUCCESS)
				.withCorrelationId(respEnv.optString("correlationId"))
				.withDuration(duration)
				.build();

				this.logMessage(message);
			}
		} catch (JSONException e) {
			CalMessage message = new CalMessage.Builder()
			.withActionId(actionId)
			.withLevel(CalLoggingService.LogLevel.ERROR)
			.withStatus(CalLoggingService.AckStatus.FAIL)
			.withReason("Error parsing json.")
			.withData("RESPONSE: " + responseString)
			.build();

			this.logMessage(message);
		}
	}

	private void logXmlResponse(String actionId, LogLevel level, String responseString, Long duration) { 
		try {
			// Create the xml document
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or document type declarations
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException unsupported) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The string is encoded with the platform default charset before parsing.
			Document document = builder.parse(new ByteArrayInputStream(responseString.getBytes()));

			// Check if there is an error somewhere in the xml
			if (hasXmlError(document, responseString)) {
				// Create the CalMessage for the log
				CalMessage message = new CalMessage.Builder()
				.withActionId(actionId)
				.withLevel(level)
				.withStatus(CalLoggingService.AckStatus.FAIL)
				.withReason("Error found in XML respnose string.")
				.withDuration(duration)
				.build();

				this.logMessage(message);
			} else  {
				CalMessage message = new CalMessage.Builder()
				.withActionId(actionId)
				.withLevel(level)
				.withStatus(CalLoggingService.AckStatus.SUCCESS)
				.withDuration(duration)
				.build();

				this.logMessage(message);
			} 
		} catch(ParserConfigurationException e){
			e.printStackTrace();
			// Create the CalMessage for the log
			CalMessage message = new CalMessage.Builder()
			.withActionId(actionId)
			.withLevel(CalLoggingService.LogLevel.ERROR)
			.withStatus(CalLoggingService.AckStatus.FAIL)
			.withReason("Error parsing XML.")
			.withDuration(duration)
			.build();

			this.logMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
			// Create the CalMessage for the log
			CalMessage message = new CalMessage.Builder()
			.withActionId(actionId)
			.withLevel(CalLoggingService.LogLevel.ERROR)
			.withStatus(CalLoggingService.AckStatus.FAIL)
			.withReason("General exception parsing XML.")
			.withDuration(duration)
			.build();

			this.logMessage(message);
		}
	}

	// Check the xml document for errors
	private boolean hasXmlError(Document document, String responseString) {
		boolean hasError = false;
		
		
		NodeList nodes = null;
		// Tag names are case-sensitive, so both spellings of the ack tag are tried
		nodes = document.getElementsByTagName("Ack");		
		
		if((nodes == null) || (nodes.getLength() == 0)){
			nodes = document.getElementsByTagName("ack"); 
		}
		if((nodes != null) && (nodes.getLength() != 0)){
			// Reads the first child of the first ack element. An empty ack element has no child,
			// so this throws and the caller logs a general exception.
			Node ackNode = nodes.item(0).getChildNodes().item(0); // Text node of the ack element
			String ackValue = ackNode.getNodeValue(); // Value of the ack element
			// Anything other than Success counts as an error
			if(!ackValue.equals("Success")){
				hasError = true;
			}
		}
		else{
			// A document with no Ack or ack element counts as an error.
			hasError = true;
		}
		
		return hasError;

	}

	// Stamps the message and adds it to the main queue.
	public void logMessage(CalMessage message) {		
		// The merchant id from the settings becomes the message's session id. The timestamp
		// records when the message was queued, not when it is sent.
		message.setSessionId(this.settings.getMerchantId());
		message.setTimestamp(new Date());

		message.setDongleType(this.settings.getReaderName());



		// Log the resulting incoming raw CalMessage (queue contents)
		if (SdkCore.isSupported()) {
			String json = null;
			try {
				JSONObject calMessageJson = message.toJson();
				if (calMessageJson != null)
					json = calMessageJson.toString();
			} catch (Exception e) {
			}
			logDebug("NEW MESSAGE: " + json);
		}

		// Save to the main queue
		this.enqueueMainQueue(message);
	}

	// private methods
	private void enqueueMainQueue(CalMessage message) {
		// A requeued message gets a new sequence number, so the debug output shows the latest one.
		message.setSequenceNumber(nextSequenceNumber());

		// When the queue is full, drop the oldest message and add this one.
		if(mainQueue.offer(message) == false){
			// With the queue at its 25-message capacity, the oldest message is dropped to make
			// room for the new one.
			mainQueue.poll();
			mainQueue.offer(message);//add to the end
		}

		// Persist the entire queue each time a message is queued.
		if (context != null && queueStore != null) {
			this.queueStore.saveMainQueue(this.mainQueue);	
		}	

	}
	private void enqueueHistoryQueue(CalMessage message) {

		// Same drop-oldest rule as the main queue, with room for 100 messages.
		if(historyQueue.offer(message) == false){
			historyQueue.poll();
			historyQueue.offer(message);//add to the end
		}

		// Persist the entire queue each time a message is queued.
		if (context != null && queueStore != null) {
			this.queueStore.saveHistoryQueue(this.historyQueue);	
		}	
	}

	// Removes and returns up to the given number of messages from the history queue.
	public List<CalMessage> pollHistory(int count) {
		List<CalMessage> content = new ArrayList<CalMessage>();

		// A count of zero or less returns an empty list. The loop stops early once the queue is
		// empty.
		for (int i = 0; i <= count - 1; i++) {
			CalMessage message = historyQueue.poll();
			if (message != null) {
				content.add(message);
			} else {
				break;
			}
		}

		return content;
	}

	// Sends the messages right away, bypassing the timer task checks.
	public void sendMessages(List<CalMessage> messages) {
		this.sendMessagesByAuthMethod(messages);


	}
	public void sendRequest(ServiceRequest request, ResponseListener<ServiceResponse> handler) {
		requestSender.execute(request, handler);
	}
	// Bypasses all checks
	protected void sendMessagesByAuthMethod(List<CalMessage> messages) {

		Credentials credentials = SdkCore.getCredentials(); 

		// Only OAUTH and GMADAPTER send anything. With any other auth method, the messages passed
		// in are neither sent nor requeued.
		if (credentials.getAuthMethod() == Credentials.AuthMethod.OAUTH) {
			final CalLoggingRequest request = new CalLoggingRequest(this.settings);


			//debug helpers
			request.setMessages(messages);
			request.setCounters(this.totalBytesSent, this.totalRequestsSent, this.totalMessagesSent);

			final CalOAuthResponseHandler handler = new CalOAuthResponseHandler(messages);
			// Retry the messages when the request fails
			requestSender.execute(request, new ResponseListener<CalOAuthResponseHandler>() {
				@Override
				public CalOAuthResponseHandler getResponse() {
					return handler;
				}

				@Override
				public void deliver(final CalOAuthResponseHandler response) {
					// Determine if the request was successful.
					if (response.isSuccess() == false) {
						// Successful sends are not kept anywhere. Only failed ones reach the retry
						// check.
						retryFailedMessages(response.getResult(), response.getEvents());
					}	
				}
			});
		} else if (credentials.getAuthMethod() == Credentials.AuthMethod.GMADAPTER) {
			final CalAddEventRequest request = new CalAddEventRequest(this.settings);
			request.setEvents(messages);

			//debug helper
			request.setCounters(this.totalBytesSent, this.totalRequestsSent, this.totalMessagesSent);

			final CalGmAdapterResponseHandler handler = new CalGmAdapterResponseHandler(messages);
			// Retry the messages when the request fails
			requestSender.execute(request, new ResponseListener<CalGmAdapterResponseHandler>() {
				@Override
				public CalGmAdapterResponseHandler getResponse() {
					return handler;
				}

				@Override
				public void deliver(final CalGmAdapterResponseHandler response) {
					// Determine if the request was successful.
					if (response.isSuccess() == false) {
						retryFailedMessages(response.getResult(), response.getEvents());
					}	
				}
			});
		}




	}



	/**
	 * Polls without blocking, so the list can be shorter than size.
	 */
	private List<CalMessage> drainMainQueue(int size) {
		// Drain the queue
		List<CalMessage> content = new ArrayList<CalMessage>();

		for (int i = 0; i <= size - 1; i++) {
			CalMessage message = mainQueue.poll();
			if (message != null) {
				content.add(message);
			} else {
				break;
			}
		}		

		return content;
	}

	// Requeues the messages when the request failed with an auth error (401 or 403),
	// up to MAX_RETRIES times per message. Other failures drop the messages.
	private void retryFailedMessages(HttpResponseData result, List<CalMessage> events) {
		// A missing result leaves status at 0, which never matches, so those messages are dropped.
		int status = 0; 

		if (result != null) {
			status = result.statusCode; 
		
		}
		for (CalMessage event : events) {
			// For example, with 401 and errorCode 2 the message is requeued with errorCode 3.
			// After its next 401 failure it is dropped.
			if ((status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN)&& event.getErrorCode() < MAX_RETRIES) {
				event.errorCode++;
				this.enqueueMainQueue(event);
				logDebug("Retrying CAL message seqNum = " + event.getSequenceNumber());
			}
		}		
	}



	// Checks the current state of connectivity for whole device.
	private boolean isNetworkAvailable() {
		int count = 0;
		// Needs the context from initialize or setContext. A null context throws, and the timer
		// task catches it.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] infos = cm.getAllNetworkInfo();		
		for (NetworkInfo info : infos) {
			// Count the networks that are connected or connecting
			NetworkInfo.State state = info.getState();

			// CONNECTING also counts, so a batch can be sent before the link is fully up.
			if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
				count++;
			}
		}

		if (count == 0) {
			logDebug("No network available");
		}

		return count > 0;

	}

	@Override
	protected void finalize() throws Throwable {
		// Stop the status timer
		if (this.statusTimer != null) {
			// The timer thread would otherwise keep running its task.
			this.statusTimer.cancel();
		}

		super.finalize();
	}

	// Debug output is disabled
	private void logDebug(String message) {
	}

	private class StatusCheckTask extends TimerTask {
		@Override
		public void run() {
			try {

				// Tick logic: a batch is sent only when the network is up, at least minQueueSize
				// messages are queued and a non-empty merchant id is set. With the defaults of 5
				// and 5, a tick sends once 5 messages are waiting.
				boolean available = isNetworkAvailable();

				// Send a batch only with a network, enough queued messages and a merchant id
				if (available == true &&
						mainQueue.size() >= minQueueSize &&
						settings.getMerchantId() != null &&
						settings.getMerchantId().length() > 0) {
					// Add to a list to be sent
					sendMessagesByAuthMethod(drainMainQueue(BATCH_SIZE));
				}
			} catch (Exception e) {
				// The catch keeps the timer alive, since an exception escaping a TimerTask cancels
				// the whole Timer.
				SdkLogger.logError(LOG_TAG, e.getMessage());
			}
		}
	}

}
